package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
   extends Canvas
   implements Runnable
{
   public static Font titleFont;
   public static Font largeFont;
   public Main game;
   public boolean paused;
   public boolean paused2;
   public static int frameCounter;
   public static int[] keyStates;
   public static boolean keyLock;
   public static int cursorIndex;
   public static int cursorY;
   public static boolean battleWon;
   public static int selectedIndex;
   public static int currentMenu;
   public static EffectPool battleScene;
   public static int fadeAlpha;
   public int[] costTable2 = new int[] {1000, 1000, 5000, 10000};
   public int panelWidth = 208;
   public int boxX = 240 - this.boardWidth >> 1;
   public int boxY = 320 - this.panelWidth >> 1;
   public int halfWidth = this.boardWidth / 2;
   public int boxOffset = 63;
   public int centerX = this.halfWidth + this.boxX;
   public boolean animated;
   public static int cameraX2;
   public static int cameraY;
   public static int tileShiftX;
   public static int tileShiftY;
   public static short[][][] levelTiles;
   public static Image[] tileImages;
   public static byte[] rawBytes;
   public static int effectTimer;
   public static int effectX;
   public static int tileWidth;
   public static int tileHeight;
   public static int effectTargetX;
   public static int effectTargetY;
   public static int bufferRows;
   public static int bufferCols;
   public static int effectFrame;
   public static int effectSpeed;
   public static int cellWidth;
   public static int cellHeight;
   public static Graphics screenGraphics;
   public static Random random;
   public static String[] labelTexts;
   public static byte[] paletteBytes;
   public static int paletteCount;
   public static byte[] iconBytes;
   public static int spriteCount;
   public static int iconCount;
   public static short[] eventList;
   public static int[] animIds;
   public static short[] portraitIds;
   public static short[] spriteBounds;
   public static int animCount;
   public static short[] animFrameIndex;
   public static short[] animFrameCount;
   public static short[][] animFrameSlots;
   public static byte[][][] animFrameData;
   public static Image[] animImages;
   public static AnimData[] anims;
   public static int animTotal;
   public static int[] animOffsets;
   public static final Object[] imageCache = new Object[ImageNames.paths.length];
   public static Actor[] actorCache;
   public static Actor[] activeObjects;
   public static int activeCount;
   public static int enemyTurn;
   public static int poolSize;
   public static int freeIndex;
   public static int lastViewX;
   public static byte[] midiBuffer;
   public static int playerCount;

   private static void drawTileLayers(Graphics g) {
      if (tileImages == null) {
         return;
      }
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int camX = cameraX2;
      int camY = cameraY;
      int startX = camX >> tileShiftX;
      int endX = camX + 240 >> tileShiftX;
      int startY = camY / tileHeight;
      int endY = camY + 320 >> tileShiftY;
      int distToPlayer = 0;
      int obsHeadingX = 0;

      for (int y = startY; y < endY; ++y) {
         for (int x = startX; x < endX; ++x) {
            int idx = levelTiles[2][y][x];
            int tile = (idx & 0xFFF) - 1;
            int alpha = (idx & 61440) >> 12;
            int destX = (x << tileShiftX) - camX;
            int destY = (y << tileShiftY) - camY;
            int tileX = tile % rawBytes[2] << tileShiftX;
            int tileY = tile / rawBytes[2] << tileShiftY;
            if (tile >= 0) {
               drawRegionAnchored(g, tileImages[2], tileX, tileY, tileWidth, tileHeight, alpha, destX, destY, 0);
            }
         }
      }

      g.setClip(0, 0, clipW, clipH);
   }

   private static void drawTileRegion(int startX, int startY, int endX, int endY, boolean reverse, int camX, int camY) {
      if (reverse) {
         for (int y = startY; y <= endY; ++y) {
            for (int x = startX; x <= endX; ++x) {
               int idx = levelTiles[0][y][x];
               int tile = (idx & 0xFFF) - 1;
               int alpha = (idx & 61440) >> 12;
               int destX = x % bufferCols << tileShiftX;
               int destY = y % bufferRows << tileShiftY;
               int tileX = tile % rawBytes[0] << tileShiftX;
               int tileY = tile / rawBytes[0] << tileShiftY;
               if (tile >= 0) {
                  screenGraphics.drawRegion(tileImages[0], tileX, tileY, tileWidth, tileHeight, alpha, destX, destY, 0);
               }

               idx = levelTiles[1][y][x];
               tile = (idx & 0xFFF) - 1;
               alpha = (idx & 61440) >> 12;
               destX = x % bufferCols << tileShiftX;
               destY = y % bufferRows << tileShiftY;
               tileX = tile % rawBytes[1] << tileShiftX;
               tileY = tile / rawBytes[1] << tileShiftY;
               if (tile >= 0) {
                  screenGraphics.drawRegion(tileImages[1], tileX, tileY, tileWidth, tileHeight, alpha, destX, destY, 0);
               }
            }
         }
         return;
      }

      for (int y = startY; y <= endY; ++y) {
         for (int x = startX; x <= endX; ++x) {
            int idx = levelTiles[0][y][x];
            int tile = (idx & 0xFFF) - 1;
            int alpha = (idx & 61440) >> 12;
            int destX = x * tileWidth - camX;
            int destY = y * tileHeight - camY;
            int tileX = tile % rawBytes[0] << tileShiftX;
            int tileY = tile / rawBytes[0] << tileShiftY;
            if (tile >= 0) {
               screenGraphics.drawRegion(tileImages[0], tileX, tileY, tileWidth, tileHeight, alpha, destX, destY, 0);
            }

            idx = levelTiles[1][y][x];
            tile = (idx & 0xFFF) - 1;
            alpha = (idx & 61440) >> 12;
            destX = (x << tileShiftX) - camX;
            destY = (y << tileShiftY) - camY;
            tileX = tile % rawBytes[1] << tileShiftX;
            tileY = tile / rawBytes[1] << tileShiftY;
            if (tile >= 0) {
               screenGraphics.drawRegion(tileImages[1], tileX, tileY, tileWidth, tileHeight, alpha, destX, destY, 0);
            }
         }
      }
   }

   private static int tileCellKey(int px, int py) {
      int row = 0;
      int col = 0;
      int cx = px / cellWidth * cellWidth + cellWidth / 2;
      int cy = py / cellHeight * cellHeight + cellHeight / 2;
      int adjX = (px - cx) * cellHeight / 2;
      int adjY = (py - cy) * cellWidth / 2;
      if (Math.abs(adjX) + Math.abs(adjY) <= cellWidth * cellHeight / 4) {
         col = px / cellWidth;
         row = py / cellHeight * 2;
      } else {
         int ox = px - cellWidth / 2;
         int oy = py - cellHeight / 2;
         col = ox / cellWidth;
         row = oy / cellHeight * 2 + 1;
      }

      return col << 16 | row;
   }

   private static int isoCellKey(int px, int py) {
      int wx = px + effectTargetX;
      int wy = py + (effectTargetY + (cellHeight >> 1));
      int size = cellWidth >> 1;
      int hash = (wx >> 1) + wy;
      int hash2 = wy - (wx >> 1);
      int cx = hash / size << 16;
      int cy = hash2 / size;
      return cx + cy;
   }

   private static int screenCellKey(int px, int py) {
      return px / tileWidth << 16 | py / tileHeight;
   }

   public static int tileAt(int px, int py, int layer, boolean iso, boolean useCurrent) {
      if (useCurrent) {
         if (px >= 0 && py >= 0 && px < effectX && py < effectTimer) {
            int val = levelTiles[layer][py][px] - 1;
            return val;
         }

         return -1;
      }

      if (layer == 3) {
         int key = screenCellKey(px, py);
         if (iso) {
            key = tileCellKey(px, py);
         }

         int col = (key & -65536) >> 16;
         int row = key & '\uffff';
         if (col >= 0 && row >= 0 && col < effectSpeed && row < effectFrame) {
            int val = levelTiles[layer][row][col] - 1;
            return val;
         }

         return -1;
      }

      int key = screenCellKey(px, py);
      int col = (key & -65536) >> 16;
      int row = key & '\uffff';
      if (col >= 0 && row >= 0 && col < effectX && row < effectTimer) {
         int val = levelTiles[layer][row][col] - 1;
         return val;
      }

      return -1;
   }

   private static void drawText(Graphics g, Image img, String text, int x, int y, int charWidth, int charHeight) {
      String t = null;
      int tileX = 0;
      int tileY = 0;
      int off = 0;
      int val = 0;

      for (int i = 0; i < text.length(); ++i) {
         t = text.substring(i, i + 1);
         val = t.hashCode();
         int destX = i * (charWidth + charHeight) + x;
         int destY = y;
         if (val == 47) {
            val = 58;
         } else if (val == 43) {
            val = 59;
         } else if (val == 45) {
            val = 60;
         } else if (val == 37) {
            val = 61;
         }

         val -= 48;
         tileX = val * charWidth;
         g.setClip(destX, destY, charWidth, img.getHeight());
         g.drawImage(img, destX - tileX, destY, 20);
      }

      g.setClip(0, 0, 240, 320);
   }

   private void drawTextRight(Graphics g, Image img, String text, int x, int y, int charWidth, int charHeight) {
      drawText(g, img, text, x - text.length() * (charWidth + charHeight), y, charWidth, charHeight);
   }

   public static int randomInRange(int mode, int min, int max) {
      if (min <= 0 & max <= 0) {
         return 0;
      } else {
         int val = random.nextInt();
         val >>>= 1;

         return switch (mode) {
            case 0 -> val % (max - min) + min;
            case 1 -> -val % (max - min) - min;
            case 2 -> {
               int val2 = random.nextInt();
               if (val2 < 0) {
                  val2 = val2 % (max - min) - min;
               } else {
                  val2 = val2 % (max - min) + min;
               }
               yield val2;
            }
            case 3 -> {
               if (random.nextInt() < 0) {
                  yield random.nextInt() % (max - min) - min;
               } else {
                  yield random.nextInt() % (max - min) + min;
               }
            }
            default -> 0;
         };
      }
   }

   private static String loadString(int index) {
      if (labelTexts != null) {
         return labelTexts[index];
      }

      String text = "";
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));

      try {
         try {
            stream.readUnsignedShort();

             for(int i = 0; i < index; i++) {
                 stream.readUTF();
             }
            text = stream.readUTF();
         } catch (Exception e) {
            logError( "s");
         }
      } finally {
         try {
            stream.close();
            midiBuffer = null;
            System.gc();
         } catch (IOException e) {
         }
      }

      return text;
   }

   private static void loadScene(int index) {
      DataInputStream stream = null;

      try {
         stream = openResourceEntry("/c.bin", index);
         paletteBytes = new byte[getEntrySize(index)];
         stream.readFully(paletteBytes, 0, paletteBytes.length);
      } catch (Exception e) {
         logError( "scene");
      } finally {
         if (stream != null) {
            try {
               stream.close();
                midiBuffer = null;
                System.gc();
            } catch (IOException e) {
            }
         }
      }
   }

   private static int readSceneHeader() {
      int offset = 0;
      paletteCount = readByte(paletteBytes, offset);
      ++offset;
      iconBytes = new byte[paletteCount];

      for(int i = 0; i < paletteCount; ++i) {
         iconBytes[i] = readByte(paletteBytes, offset);
         ++offset;
      }

      iconCount = readUnsigned(paletteBytes, offset, 2);
      offset += 2;
      eventList = new short[iconCount];

      for(int i = 0; i < iconCount; offset += 2) {
         eventList[i] = (short)readUnsigned(paletteBytes, offset, 2);
         ++i;
      }

      spriteCount = readUnsigned(paletteBytes, offset, 2);
      offset += 2;
      animIds = new int[spriteCount];
      portraitIds = new short[spriteCount * 4];
      spriteBounds = new short[spriteCount * 4];

      for(int i = 0; i < spriteCount; ++i) {
         animIds[i] = offset;
         portraitIds[i * 4] = (short)readUnsigned(paletteBytes, offset + 10 + 3 + 1, 2);
         portraitIds[i * 4 + 1] = (short)readUnsigned(paletteBytes, offset + 12 + 3 + 1, 2);
         portraitIds[i * 4 + 2] = (short)readUnsigned(paletteBytes, offset + 14 + 3 + 1, 2);
         portraitIds[i * 4 + 3] = (short)readUnsigned(paletteBytes, offset + 16 + 3 + 1, 2);
         spriteBounds[i * 4] = (short)readUnsigned(paletteBytes, offset + 18 + 3 + 1, 2);
         spriteBounds[i * 4 + 1] = (short)readUnsigned(paletteBytes, offset + 20 + 3 + 1, 2);
         spriteBounds[i * 4 + 2] = (short)readUnsigned(paletteBytes, offset + 22 + 3 + 1, 2);
         spriteBounds[i * 4 + 3] = (short)readUnsigned(paletteBytes, offset + 24 + 3 + 1, 2);
         // the record's first two bytes hold its length past a 14-byte header
         offset += 14 + readUnsigned(paletteBytes, offset, 2);
      }

      enemyTurn = spriteCount;
      return offset;
   }

   private static void clearSpriteTables() {
      paletteCount = 0;
      iconBytes = null;
      spriteCount = 0;
      iconCount = 0;
      eventList = null;
      animIds = null;
      portraitIds = null;
   }

   private static void clearAnimTables() {
      animCount = 0;
      animFrameIndex = null;
      animFrameCount = null;
      animFrameSlots = null;
      animFrameData = null;
   }

   private static int readAnimTables(int offset) {
      animCount = readByte(paletteBytes, offset);
      if (animCount == 0) {
         return ++offset;
      } else {
         ++offset;
         animFrameIndex = new short[animCount];
         animFrameCount = new short[animCount];
         animFrameSlots = new short[animCount][];
         animFrameData = new byte[animCount][][];

         for(int anim = 0; anim < animCount; ++anim) {
            animFrameIndex[anim] = readShort2(paletteBytes, offset);
            offset += 2;
            byte frames = readByte(paletteBytes, offset);
            ++offset;
            animFrameCount[anim] = frames;
            animFrameSlots[anim] = new short[frames];
            animFrameData[anim] = new byte[frames][];

            for(int frame = 0; frame < frames; ++frame) {
               animFrameSlots[anim][frame] = readShort2(paletteBytes, offset);
               offset += 2;
               byte parts = readByte(paletteBytes, offset);
               ++offset;
               animFrameData[anim][frame] = new byte[parts * 10];
               copyBytes(paletteBytes, offset, animFrameData[anim][frame]);
               offset += animFrameData[anim][frame].length;
            }
         }

         return offset;
      }
   }

   private static void clearAnimCache() {
      animImages = null;
      anims = null;
      animTotal = 0;
      animOffsets = null;
   }

   private static AnimData loadAnim(int index) {
      DataInputStream stream = null;
      if (anims == null) {
         try {
            stream = openResource("/a.bin");
            animTotal = stream.readShort();
            anims = new AnimData[animTotal];
            animOffsets = new int[animTotal];
         } catch (Exception e) {
         } finally {
            if (stream != null) {
               try {
                  stream.close();
                  stream = null;
                   midiBuffer = null;
                   System.gc();
               } catch (IOException e) {
               }
            }

         }
      }

      try {
         if (anims[index] == null) {
            stream = openResourceEntry("/a.bin", index);
            stream.readUnsignedShort();
            AnimData anim = new AnimData();
            anim.load(stream);
            anims[index] = anim;
            animOffsets[index] = anim.version;
         }
      } catch (Exception e) {
         logError( "anim");
      } finally {
         if (stream != null) {
            try {
               stream.close();
                midiBuffer = null;
                System.gc();
            } catch (IOException e) {
            }
         }

      }

      return anims[index];
   }

   private static void loadAnimImages(int index, boolean fromArchive) {
      if (animImages == null) {
         animImages = new Image[AnimImageNames.fileNames.length];
      }

      AnimData anim = anims[index];
      if ((anim.version & 1) == 0) {
         for (int i = 0; i < anim.indices.length; ++i) {
            int imageIndex = anim.indices[i];
            if (animImages[imageIndex] == null) {
               if (fromArchive) {
                  DataInputStream stream = null;

                  try {
                     stream = openResourceEntry("/ai.bin", imageIndex);
                     int length = stream.readUnsignedShort();
                     byte[] data = new byte[length];
                     stream.read(data);
                     animImages[imageIndex] = Image.createImage(data, 0, length);
                  } catch (Exception e) {
                  } finally {
                     if (stream != null) {
                        try {
                           stream.close();
                            midiBuffer = null;
                            System.gc();
                        } catch (IOException e) {
                        }
                     }
                  }
               } else {
                  try {
                     animImages[imageIndex] = Image.createImage("/" + AnimImageNames.fileNames[imageIndex]);
                  } catch (Exception e) {
                     logError( "   error animation image");
                  }
               }
            }
         }

         for(int i = 0; i < enemyTurn; ++i) {
            if (actorCache[i] != null && actorCache[i].animData != null && actorCache[i].kind == index) {
               actorCache[i].frameImages = new Image[anim.indices.length];
               for (int j = 0; j < anim.indices.length; ++j) {
                  actorCache[i].frameImages[j] = animImages[anim.indices[j]];
               }
            }
         }

      }
   }

   public static Image loadImage(int index) {
      if (imageCache[index] == null) {
         try {
            imageCache[index] = Image.createImage(ImageNames.paths[index]);
         } catch (IOException e) {
            logError( "!!! " + ImageNames.paths[index]);
         }
      }

      return (Image)imageCache[index];
   }

   private static void releaseImage(Image image) {
      if (image != null) {
         for(int i = 0; i < imageCache.length; ++i) {
            if (image.equals(imageCache[i])) {
               imageCache[i] = null;
               break;
            }
         }

      }
   }

   private static void clearImageSlot(int index) {
      imageCache[index] = null;
   }

   private static void resetObjects() {
      activeCount = 0;
      enemyTurn = 0;

      for(int i = 0; i < poolSize; ++i) {
         actorCache[i].reset();
         actorCache[i].frameImages = null;
         actorCache[i].slotIndex = -1;
      }
   }

   private static void initObjectPool() {
      activeCount = 0;
      enemyTurn = 0;
      actorCache = new Actor[poolSize];
      activeObjects = new Actor[poolSize];

      for(int i = 0; i < poolSize; ++i) {
         actorCache[i] = new Actor();
         actorCache[i].slotIndex = -1;
      }

      freeIndex = poolSize;
      lastViewX = 0;
   }

   private static Actor spawnObject(int animIndex, int variant, boolean pooled) {
      loadAnim(animIndex);
      loadAnimImages(animIndex, true);
      Actor actor;
      if (pooled) {
         --freeIndex;
         actor = actorCache[freeIndex].spawn(freeIndex, animIndex, variant);
         actorCache[freeIndex].onStart();
         ++lastViewX;
      } else {
         actor = new Actor();
         actor.spawn(freeIndex, animIndex, variant);
         actor.onStart();
      }

      return actor;
   }

   private static void swapObjects(Actor[] actors, int first, int second) {
      Actor tmp = actors[second];
      actors[second] = actors[first];
      actors[first] = tmp;
   }

   public static Actor getObject(int index) {
      return actorCache[index];
   }

   public static Actor findObjectByKind(int kind) {
      Actor found = null;

      for(int i = 0; i < actorCache.length; ++i) {
         if (actorCache[i].kind == kind) {
            found = actorCache[i];
         }
      }

      return found;
   }

   private static void collectActiveAt(int index) {
      Actor actor = actorCache[index];
      if (actor.slotIndex > -1 && !actor.hasFlag(80) && actor.animData != null && (actor.animData.version & 1) == 0) {
         activeObjects[activeCount] = actor;
         ++activeCount;
      }
   }

   public static void collectActiveObjects() {
      activeCount = 0;

      for(int i = 0; i < enemyTurn; ++i) {
         collectActiveAt(i);
      }

   }

   private static void logError(String message) {
      System.out.println(message);
   }

   private static DataInputStream openResource(String name) {
      DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
      return stream;
   }

   private static DataInputStream openResourceEntry(String name, int index) throws Exception {
      DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
      playerCount = stream.readUnsignedShort();
      midiBuffer = new byte[playerCount * 6];
      stream.readFully(midiBuffer, 0, midiBuffer.length);
      // each 6-byte entry: 4-byte end offset, then 2-byte index of an entry whose data it shares (-1 for its own)
      short shared = (short)readUnsigned(midiBuffer, index * 6 + 4, 2);
      int offset;
      if (shared == -1) {
         offset = 0;
         if (index > 0) {
            offset = readUnsigned(midiBuffer, (index - 1) * 6, 4);
         }

         for(int entry = index - 1; offset == -1; offset = readUnsigned(midiBuffer, entry-- * 6, 4)) {
         }
      } else {
         offset = 0;
         if (shared > 0) {
            offset = readUnsigned(midiBuffer, (shared - 1) * 6, 4);
         }

         for(int entry = shared - 1; offset == -1; offset = readUnsigned(midiBuffer, entry-- * 6, 4)) {
         }
      }

      stream.skip((long)offset);
      return stream;
   }

   private static int getEntrySize(int index) {
      int start = 0;
      if (index > 0) {
         start = readUnsigned(midiBuffer, (index - 1) * 6, 4);
      }

      return readUnsigned(midiBuffer, index * 6, 4) - start;
   }

   public static final int readUnsigned(byte[] data, int offset, int length) {
      int value = 0;

      for(int i = 0; i < length; ++i) {
         value <<= 8;
         value |= data[offset + i] & 255;
      }

      return value;
   }

   public static short readShort2(byte[] data, int offset) {
      return (short)((data[offset] << 8) + (data[offset + 1] & 255));
   }

   public static byte readByte(byte[] data, int offset) {
      return data[offset];
   }
}
