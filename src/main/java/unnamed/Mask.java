/*
 * Four signed bytes, each set to -1 on construction.
 */
package unnamed;

public final class Mask{ public byte[] mask=new byte[4];

	public Mask()
	{
		for(int i=0; i<mask.length; i++)
		{
			mask[i]=-1;
		}
	}
}
