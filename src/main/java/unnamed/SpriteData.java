/*
 * Parses a binary sprite description, then animates and draws it. load reads width codes and
 * counts, an index table, image rectangles, part groups with optional body and hit boxes, and
 * animations made of frame and duration pairs with motion bytes. advance steps a caller-held
 * int[4] of frame, animation, entry and tick. draw renders one group's parts with flips applied.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields must be read in exactly this order. The width codes read first (0 for byte, 1 for short,
 * anything else for int) fix how wide the later values are.
 */
public final class SpriteData { 	public int traits; public int[] indices; private short[] frameRects; private short[][] groupParts, frameData, bodyBoxes, hitBoxes; private byte[] frameCounts; public byte[] motion;  	public final void load(DataInputStream stream) throws Exception { 		traits=stream.readInt();
		int rectType, rectCount, offsetType, groupCount, partType, frameIdType, frameCount, flagType, indexCount;

		rectType=readValue(stream, 0, true);
		rectCount=readValue(stream, 1, true);

		offsetType=readValue(stream, 0, true);
		groupCount=readValue(stream, 1, true);
		partType=readValue(stream, 0, true);

		frameIdType=readValue(stream, 0, true);
		frameCount=readValue(stream, 1, true);
		flagType=readValue(stream, 0, true);

		indexCount=readValue(stream, 0, true);
		indices=new int[indexCount];
		for(int i=0; i<indexCount; i++)
		{
			indices[i]=stream.readUnsignedShort();
		}

		frameRects=new short[rectCount*5];
		for(int i=0; i<rectCount*5; i++)
		{
			frameRects[i]=(short) readValue(stream, rectType, true);
		}

		groupParts=new short[groupCount][];
		bodyBoxes=new short[groupCount][];
		hitBoxes=new short[groupCount][];
		for(int i=0; i<groupCount; i++)
		{
			int mask;
			mask=readValue(stream, 0, false);

			bodyBoxes[i]=new short[4];
			hitBoxes[i]=new short[4];
			// The mask is read signed. Its bits above the low nibble and the low nibble each
			// decide whether four box values follow, and a skipped box stays all zero.
			if(((mask>>4)&0xFF)>0)
			{
				for(int j=0; j<4; j++)
				{
					bodyBoxes[i][j]=(short) readValue(stream, offsetType, false);
				}
			}

			if((mask&0xF)>0)
			{
				for(int j=0; j<4; j++)
				{
					hitBoxes[i][j]=(short) readValue(stream, offsetType, false);
				}
			}

			int partCount;
			partCount=readValue(stream, 1, true);

			// Each part is four shorts: flip bits as an unsigned byte, then rectangle index, x
			// offset and y offset in the partType width.
			groupParts[i]=new short[partCount*4];
			for(int j=0; j<partCount*4; j++)
			{
				if(j%4==0)
				{
					groupParts[i][j]=(short) readValue(stream, 0, true);
				}
				else
				{
					groupParts[i][j]=(short) readValue(stream, partType, false);
				}
			}
		}

		frameData=new short[frameCount][];
		frameCounts=new byte[frameCount];

		motion=new byte[frameCount*5];
		for(int i=0; i<frameCount; i++)
		{
			int entryCount;

			entryCount=readValue(stream, 1, false);
			frameCounts[i]=(byte) entryCount;
			frameData[i]=new short[entryCount*2];

			for(int j=0; j<entryCount; j++)
			{
				frameData[i][j*2]=(short) readValue(stream, frameIdType, false);
				frameData[i][j*2+1]=(short) readValue(stream, 0, false);
			}

			int flagByte;
			flagByte=readValue(stream, 0, false);

			// The high nibble becomes motion byte 0. A non-zero low nibble means four more motion
			// values follow; otherwise they stay 0.
			motion[i*5+0]=(byte) ((flagByte&0xF0)>>4);
			if((flagByte&0xF)!=0)
			{
				for(int j=1; j<5; j++)
				{
					motion[i*5+j]=(byte) readValue(stream, flagType, false);
				}
			}
		}
	}

	/**
	 * Only the byte and short widths honour unsigned; every other type reads a four-byte int.
	 */
	private static int readValue(DataInputStream stream, int type, boolean unsigned) throws IOException
	{
		if(type==0)
		{
			if(unsigned)
			{
				return stream.readUnsignedByte();
			}
			else
			{
				return stream.readByte();
			}
		}
		else if(type==1)
		{
			if(unsigned)
			{
				return stream.readUnsignedShort();
			}
			else
			{
				return stream.readShort();
			}
		}
		else
		{
			return stream.readInt();
		}
	}

	public final int getFrame(int anim, int entry)
	{
		// Masking limits frame ids to 0–255 even when they are stored wider.
		return frameData[anim][entry<<1]&0xFF;
	}

	/**
	 * state[3] counts ticks, so with duration 3 the first two calls return false and the third
	 * moves to the next entry. Past the last entry it wraps when looping and otherwise stays on
	 * the last entry; both cases return true.
	 */
	public final boolean advance(int[] state, boolean loop) { 		state[3]++;

		if(state[3]<frameData[state[1]][(state[2]<<1)+1])
		{
			return false;
		}
		state[2]++;
		boolean ended;
		ended=false;

		if(state[2]>frameCounts[state[1]]-1)
		{
			if(loop)
			{
				state[2]=0;
			}
			else
			{
				state[2]--;
			}
			ended=true;
		}
		state[0]=getFrame(state[1], state[2]);
		state[3]=0;

		return ended;
	} 	public final void draw(Graphics graphics, Image[] images, int x, int y, int group, boolean flipX, boolean flipY) { 		short[] parts;
		parts=groupParts[group];
				short imageIdx, srcX, srcY, frameW, frameH; 		int drawX, drawY, transform, flipFlag; 		boolean mirrorX, mirrorY, rotated; 		int px, py, boxW, boxH;
		int clipWidth=graphics.getClipWidth();
		int clipHeight=graphics.getClipHeight();

		for(int k=0; k<parts.length; k+=4)
		{
			int rectBase=parts[k+1]*5;
			int flipBits=parts[k]&0xFF;

			imageIdx=frameRects[rectBase+0];
			srcX    =frameRects[rectBase+1];
			srcY   =frameRects[rectBase+2];
			frameW    =frameRects[rectBase+3];
			frameH    =frameRects[rectBase+4];

			// Bit 0 of the part flip bits mirrors horizontally, bit 1 vertically and bit 2
			// rotates. Each mirror is XORed with the caller's flip.
			mirrorX=flipX^((flipBits&1)!=0);
			mirrorY=flipY^((flipBits&2)!=0);
			rotated=(flipBits&4)!=0;

			px=flipX?x-parts[k+2]:x+parts[k+2];
			py=flipY?y-parts[k+3]:y+parts[k+3];
			boxW=rotated?frameH:frameW;
			boxH=rotated?frameW:frameH;

			// Shifts the anchor so the box covers the same area after flipping. It moves left by
			// the width when exactly one of horizontal mirror and rotation is set, and up by the
			// height when mirrored vertically.
			drawX=px-(mirrorX^rotated?boxW:0);
			drawY=py-(mirrorY ?boxH:0);

			// Skips parts lying wholly outside 0 to clip width by 0 to clip height; the clip
			// origin is not consulted.
			if(Geometry.intersects(drawX, drawY,boxW, boxH, 0, 0, clipWidth,clipHeight))
			{
				if(rotated)
				{
					// The summed code is 0–3 for unrotated parts and 4–7 for rotated ones.
					transform=(mirrorX?0:1)+(mirrorY?2:0);
					flipFlag=4;
				}
				else
				{
					transform=mirrorX?2:0;
					flipFlag=mirrorY?1:0;
				}
				GameCanvas.drawRegionAnchored(graphics, images[imageIdx], srcX, srcY,frameW, frameH, transform+flipFlag, drawX, drawY, 0);
			}
		}
	} 	public final short getBodyBox(int group, int index, boolean mirror) { 		if(mirror)
		{
			// Mirroring reflects the box about x 0 by swapping and negating indices 0 and 2, so
			// left -5 and right 10 become -10 and 5.
			if(index==0)
			{
				return (short)-bodyBoxes[group][2];
			}
			if(index==2)
			{
				return (short)-bodyBoxes[group][0];
			}
			return bodyBoxes[group][index];
		}
		return bodyBoxes[group][index];
	} 	public final short getHitBox(int group, int index, boolean mirror) { 		if(mirror)
		{
			// Applies the same reflection as getBodyBox to the hit box.
			if(index==0)
			{
				return (short)-hitBoxes[group][2];
			}
			if(index==2)
			{
				return (short)-hitBoxes[group][0];
			}
			return hitBoxes[group][index];
		}
		return hitBoxes[group][index];
	} }
