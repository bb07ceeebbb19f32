/*
 * Holds a growable list of Goods in which items sharing a typeId form one stack, plus a cursor for
 * a scrolling menu. index marks the selection, top the first visible row and window the number of
 * visible rows. step moves index and top together on keys and returns whether it handled one.
 */
package unnamed;

public final class ItemList{ public Goods[] slots=new Goods[10]; public int count, index, top, window;

	public final boolean addById(int id)
	{
		return add(new Goods(id));
	}

	public final boolean add(Goods goods)
	{
		if(goods==null)
		{
			return false;
		}

		// When the typeId is already present, the existing stack grows by one and the passed
		// object is dropped, whatever its own count.
		Goods target=findById(goods.typeId);
		if(target!=null)
		{
			target.count++;
			return true;
		}

		ensureCapacity(count+1);
		slots[count++]=goods;
		return true;
	}

	public final boolean remove(Goods goods)
	{
		if(goods==null)
		{
			return false;
		}

		for(int i=0; i<count; i++)
		{
			if(slots[i].typeId==goods.typeId)
			{
				removeAt(i);

				// Removing the last entry pulls the cursor back one, so count 3 with index 2
				// becomes count 2 with index 1.
				if(index>=count && index>0)
				{
					index--;
					if(index<top)
					{
						top--;
					}
				}

				return true;
			}
		}

		return false;
	}

	private void removeAt(int pos)
	{
		if(slots[pos]!=null && slots[pos].count>1)
		{
			slots[pos].count--;
			return;
		}

		// On the last unit of a stack the tail shifts left: with count 5 and pos 1, slots 2–4 move
		// to 1–3 and slot 4 is cleared.
		int tail=count-1-pos;
		System.arraycopy(slots, pos+1, slots, pos, tail);
		slots[--count]=null;
	}

	public final boolean isEmpty()
	{
		return count==0;
	}

	public final Goods findById(int id)
	{
		for(int i=0; i<count; i++)
		{
			if(id==slots[i].typeId)
			{
				return slots[i];
			}
		}

		return null;
	}

	public final ItemList filterByTypes(int[] types)
	{
		ItemList result=new ItemList();
		for(int i=0; i<count; i++)
		{
			for(int j=0; j<types.length; j++)
			{
				if(types[j]==slots[i].slot)
				{
					// The result holds these same Goods objects, not copies.
					result.add(slots[i]);
				}
			}
		}

		return result;
	}

	public final Goods current()
	{
		// Returns null on an empty list, because unused slots hold null.
		return slots[index];
	}

	public final void clear()
	{
		for(int i=0; i<count; i++)
		{
			slots[i]=null;
		}

		count=0;
		index=0;
		top=0;
	}

	public final void setPosition(int index, int window, int bottom)
	{
		setIndex(index);
		this.window=window;
	}

	private void setIndex(int idx)
	{
		this.index=idx;
		// The chosen entry becomes the first visible row.
		this.top=idx;
	}

	public final boolean step()
	{
		// previous entry, wrapping to the last one
		if(GameCanvas.isKeyPressedNow(260))
		{
			if(index>0)
			{
				index--;
				if(index<top)
				{
					top--;
				}
			}
			else
			{
				// Wraps to the end and shows the final page: count 10 and window 4 give index 9
				// and top 6.
				index=count-1;
				if(count>window)
				{
					top=count-window;
				}
			}

			return true;
		}

		// next entry, wrapping to the first one
		if(GameCanvas.isKeyPressedNow(2056))
		{
			if(index<count-1)
			{
				index++;
				if(index>top+window-1)
				{
					top++;
				}
			}
			else
			{
				index=0;
				top=0;
			}

			return true;
		}

		// one page back
		if(GameCanvas.isKeyPressedNow(524288))
		{
			if(index>window-1)
			{
				index-=window;
				if(index<0)
					index=0;
				if(index<top)
				{
					top-=window;
					if(top<0)
						top=0;
				}
			}

			return true;
		}

		// one page forward
		if(GameCanvas.isKeyPressedNow(1048576))
		{
			// Pages forward only when a full window of entries lies past index, so with count 10
			// and window 4, index 5 jumps to 9.
			if(index<=count-1-window)
			{
				index+=window;
				if(index>top+window-1)
				{
					top+=window;
				}
			}

			return true;
		}

		return false;
	}

	private void ensureCapacity(int needed)
	{
		int length=slots.length;
		if(needed>length)
		{
			Goods[] old=slots;
			int newCap=length*2;
			if(newCap<needed)
			{
				newCap=needed;
			}

			slots=new Goods[newCap];
			System.arraycopy(old, 0, slots, 0, count);
		}
	}
}
