package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主画面类，负责处理用户界面交互和渲染
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Font titleFont,largeFont;
    /** 引用主游戏类 */
    public Main game;
    public boolean paused;
    public boolean inBattle;

    public static int currentScreen;
    public Reserve[] heroes = new Reserve[3];
	public static final int lineHeight;

        public static int stateCode;
        public static int cachedIds[];
        public static int reserveTroops;
        public static int listLength;
        public static boolean battleFlag;
        public static int troopSlotX;
        public static int viewMode;

        public int[] costTable2 = new int[] { 1000, 1000, 5000, 10000 };
        public int bottomBarHeight = largeFont.getHeight();

		public static int bgIndex;

        public int itemKindCount = itemKinds.length;

        public int[][] grid = new int[100][2];
        public static int mapWidth2;
        public static int hitCount;

		public static int debugLevel;
		public int boardWidth = 176;

		public static Marker[] monsterTemplates;
		public static Mask[] npcSkillTable;

		public static Stats[] generalTable; // 所有将领数据
		public static byte currentKind;

		public static boolean hasBounds; // 是否设置了边界框
		public static short[] cameraBounds;
		public static int cameraX2;
		public static int cameraY;

		public static int hitCount2;
		public static int missCount;

		public static int critCount; // 屏幕震动倒计时

		public static Actor highlightActor;
		public static boolean cameraSettled;

		public static int tileShiftX; // 地形网格右移位数
		public static int tileShiftY; // 地形网格下移位数

		public static short levelTiles[][][], dropTable[], encounterTable[];
		public static byte effectBytes[], terrainBytes[], spriteBytes[];
		public static byte rawBytes[];
		public static int layerCount;

		public static Image tileImages[];
		public static boolean isRawLoaded;

		public static int bufferHeight;
		public static int bufferWidth;
		public static int effectTimer;
		public static int effectX;
		public static int tileWidth;
		public static int tileHeight;
		public static int bufferRows;
		public static int bufferCols;
		public static int effectTargetX,effectTargetY;
		public static int effectFrame,effectSpeed,cellWidth,cellHeight,effectLimit;
		public static Graphics screenGraphics;
		public static Image backBuffer;

		/**
		 * 读取技能数据表
		 */
		private static void loadSkills() {
			DataInputStream reader = openResource("/Skill.bin");
			Marker skill;
			try {
				// 跳过头部字节
				int headerCount = reader.readUnsignedByte();
				for (int i = 0; i < headerCount; i++) {
					reader.readByte();
				}
				int skillCount = reader.readUnsignedShort();
				monsterTemplates = new Marker[skillCount];
				for (int i = 0; i < skillCount; i++) {
					skill = new Marker();
					// 以下字段读取后未使用
					reader.readUTF();
					reader.readUTF();
					reader.readByte();
					reader.readShort();
					reader.readByte();
					reader.readByte();
					reader.readByte();
					reader.readShort();
					reader.readByte();
					reader.readByte();
					reader.readShort();
					reader.readShort();
					monsterTemplates[i] = skill;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * 读取NPC技能数据表
		 */
		private static void loadNpcSkills() {
			DataInputStream reader = openResource("/NpcSkill.bin");
			Mask npcSkill;
			try {
				// 跳过头部字节
				int headerCount = reader.readUnsignedByte();
				for (int i = 0; i < headerCount; i++) {
					reader.readByte();
				}
				int skillCount = reader.readUnsignedShort();
				npcSkillTable = new Mask[skillCount];
				for (int i = 0; i < skillCount; i++) {
					npcSkill = new Mask();
					// 除掩码外的字段读取后未使用
					reader.readUTF();
					reader.readShort();
					reader.readByte();
					reader.readByte();
					for (int m = 0; m < npcSkill.mask.length; m++) {
						npcSkill.mask[m] = reader.readByte();
					}
					reader.readByte();
					reader.readByte();
					npcSkillTable[i] = npcSkill;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
        /**
         * 根据ID获取将领数据
         */
		public static Stats findGeneralById(int rarity) {
            for (int i = 0; i < generalTable.length; i++)
				if (generalTable[i].rarity == rarity)
					return generalTable[i];
			return null;
		}

        /**
         * 从General.bin文件加载所有将领数据
         */
		private static void loadGeneralData() {
			DataInputStream reader = openResource("/General.bin");
			Stats card;
			try {
				// 跳过头部字节
				int headerCount = reader.readUnsignedByte();
				for (int i = 0; i < headerCount; i++) {
					reader.readByte();
				}
				int generalCount = reader.readUnsignedShort();
				generalTable = new Stats[generalCount];
				for (int i = 0; i < generalCount; i++) {
					card = new Stats();
					card.id = i;
					card.name = reader.readUTF();
					card.description = reader.readUTF();
					card.skillName = reader.readUTF();
					card.spriteName = reader.readUTF();
					card.effectName = reader.readUTF();
					card.tip = reader.readUTF();
					card.detail = reader.readUTF();
					card.icon = reader.readUTF();
					card.extraA = reader.readUTF();
					card.extraB = reader.readUTF();
					card.extraC = reader.readUTF();
					card.weight = reader.readShort();
					card.kind = reader.readByte();
					card.rarity = reader.readByte();
					applyStats(card);
					if (i == 0) {
						card.element = currentKind;
						card.flags = 10;
					}
					generalTable[i] = card;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}

        /**
         * 应用将领属性计算
         */
		public static void applyStats(Stats source) throws GameException {
			StatCalculator evaluator = new StatCalculator(source);
			source.cost = (int) evaluator.evaluate(source.effectName);
			source.maxHp = (int) evaluator.evaluate(source.description);
			source.hp = source.maxHp;
			source.maxMp = (int) evaluator.evaluate(source.skillName);
			source.mp = source.maxMp;
			source.expToNext = (int) evaluator.evaluate(source.spriteName);
			source.speed = (int) evaluator.evaluate(source.icon);
			source.duration = (int) evaluator.evaluate(source.extraA);
			source.cooldown = (int) evaluator.evaluate(source.extraB);
			source.delay = (int) evaluator.evaluate(source.extraC);
			source.range = (int) evaluator.evaluate(source.tip);
			source.power = (int) evaluator.evaluate(source.detail);
		}

        /**
         * 根据索引获取将领
         */
		public static Stats generalAt(int index) {

            if (index == -1 || index >= generalTable.length) {
				return null;
			}
            return generalTable[index];
		}

        /**
         * 列出与当前类型相同的所有将领
         */
		private static Stats[] listGeneralsOfKind(boolean filterNone) {
			Vector matches = new Vector();
            int startIndex = 0;

			if (filterNone) {
				startIndex++;
			}
			for (int i = startIndex; i < generalTable.length; i++) {
				if (generalTable[i].element == currentKind) {
					matches.addElement(generalTable[i]);
				}
			}
			int count = matches.size();
			if (count <= 0) {
				return null;
			}
			Stats[] result = new Stats[count];
			for (int i = 0; i < count; i++) {
				result[i] = (Stats) matches.elementAt(i);
			}
			return result;
		}

		/**
		 * 将将领装入指定槽位
		 * 输入为将领索引和槽位位置（队伍索引、槽位索引）
		 */
		private void equipSkill(byte handIndex, int[] selection) {
			unequipSkill(handIndex); // 先从原槽位卸下
			heroes[selection[0]].equipSlots[selection[1]] = handIndex;
			generalAt(handIndex).flags = (byte) (selection[0] * 10 + selection[1] + 1);
			heroes[selection[0]].recalc();
		}

		/**
		 * 从所有槽位中卸下指定将领
		 * 输入为将领索引
		 */
		private void unequipSkill(byte handIndex) {
			for (int i = 0; i < heroes.length; i++) {
				for (int m = 0; m < heroes[i].equipSlots.length; m++) {
					if (heroes[i].equipSlots[m] == handIndex) {
						generalAt(heroes[i].equipSlots[m]).flags = 0;
						heroes[i].equipSlots[m] = -1;
						heroes[i].recalc();
						return;
					}
				}
			}
		}

        /**
         * 将摄影机重置为默认位置
         */
		private static void resetCamera() {
			cameraX2 = 0;
			cameraY = 0;
			highlightActor = null;
		}

		/**
		 * 平移摄影机以跟随目标
		 */
		public static void followTarget(Actor source, boolean immediate) {
			highlightActor = source;
			cameraSettled = immediate;

			updateCamera(immediate);
		}
		
		private static void updateCamera(boolean ignoreEase) {
			int verticalStep = 0;
			if (viewMode == 0) {
				verticalStep = 16;
			} else if (viewMode == 1) {
				verticalStep = 16;
			}

			if (highlightActor != null) {
				hitCount2 = highlightActor.centerX;
				missCount = highlightActor.centerY;
			}

			int targetX = hitCount2 - 240 / 2;
			int minX = hasBounds ? cameraBounds[0] : 0;
			int maxX = hasBounds ? cameraBounds[2] : effectTargetX - 240;
			
			if (targetX < minX) {
				targetX = minX;
			} else if (targetX >= maxX) {
				targetX = maxX - 1;
			}

			int targetY = missCount - 320 / 2;
			int minY = hasBounds ? cameraBounds[1] : 0;
			int maxY = hasBounds ? cameraBounds[3] : effectTargetY - 320;
			
			if (targetY < minY) {
				targetY = minY;
			} else if (targetY >= maxY) {
				targetY = maxY - 1;
			}

			if (critCount > 0) {
				cameraY += critCount % 2 == 1 ? 4 : -4;
				critCount--;
			}

			if (ignoreEase) {
				cameraX2 = targetX;
				cameraY = targetY;
				hitCount2 = targetX + 240 / 2;
				missCount = targetY + 320 / 2;
			} else {
				int deltaX = targetX - cameraX2;
				int deltaY = targetY - cameraY;

				int absDx = Math.abs(deltaX);
				int absDy = Math.abs(deltaY);
				
				if (absDx > absDy) {
					if (absDx > 10) {
						int slope = (deltaY << 8) / deltaX;
						deltaX = deltaX > 0 ? 16 : -16;
						deltaY = (deltaX * slope) >> 8;
					}
				} else if (absDx < absDy) {
					if (absDy > 10) {
						int slope = (deltaX << 8) / deltaY;
						deltaY = deltaY > 0 ? verticalStep : -16;
						deltaX = (deltaY * slope) >> 8;
					}
				}

				cameraX2 += deltaX / 2;
				cameraY += deltaY / 2;
			}

			cameraSettled = targetX >> 2 == cameraX2 >> 2;
		}

        /**
         * 清除所有关卡数据
         */
		private static void clearLevelData() {
			rawBytes = null;
			encounterTable = null;
			dropTable = null;
			terrainBytes = null;
			spriteBytes = null;
			levelTiles = null;
		}

        /**
         * 加载指定层级的关卡数据
         */
		private static void loadLevelData(int level, int levelId) {
			DataInputStream reader = null;
			try {
				reader = openResourceEntry("/p" + level + ".bin", levelId);
				layerCount = reader.readUnsignedByte();
				effectBytes = new byte[layerCount];
				encounterTable = new short[layerCount];
				dropTable = new short[layerCount];
				terrainBytes = new byte[layerCount];
				spriteBytes = new byte[layerCount];
				levelTiles = new short[layerCount][][];
				for (int i = 0; i < layerCount; i++) {
					effectBytes[i] = reader.readByte();
					dropTable[i] = reader.readShort();
					encounterTable[i] = reader.readShort();
					terrainBytes[i] = reader.readByte();
					spriteBytes[i] = reader.readByte();
					levelTiles[i] = new short[encounterTable[i]][dropTable[i]];
					// 最后一层按字节存储，其余层按短整型存储
					if (i + 1 == layerCount) {
						for (int m = 0; m < encounterTable[i]; m++) {
							for (int m2 = 0; m2 < dropTable[i]; m2++) {
								levelTiles[i][m][m2] = reader.readByte();
							}
						}
					} else {
						for (int m = 0; m < encounterTable[i]; m++) {
							for (int m2 = 0; m2 < dropTable[i]; m2++) {
								levelTiles[i][m][m2] = reader.readShort();
							}
						}
					}
				}
			} catch (Exception e) {
				logError("plfd");
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ioe) {
					}
				}
			}
		}

        /**
         * 加载关卡图片资源
         */
		private static void loadLevelImages(boolean useLevelPack) {
			if (tileImages != null) {
				return;
			}
			tileImages = new Image[Assets.frameSpecs[currentScreen].length];
			rawBytes = new byte[tileImages.length];
			for (int i = 0; i < tileImages.length; i++) {
				try {
					int imageId = Assets.frameSpecs[currentScreen][i];
					if (i > 0 && Assets.frameSpecs[currentScreen][i - 1] == imageId) {
						tileImages[i] = tileImages[i - 1];
					} else if (useLevelPack) {
						DataInputStream reader = null;
						try {
							reader = openResourceEntry("/bi.bin", imageId);
							int payloadLength = reader.readUnsignedShort();
							byte[] payload = new byte[payloadLength];
							reader.read(payload);
							tileImages[i] = Image.createImage(payload, 0, payloadLength);
						} catch (Exception e) {
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException e) {
								}
							}
						}
					} else {
						tileImages[i] = Image.createImage("/" + Assets.bgImageNames[imageId]);
					}
				} catch (IOException e) {
					logError("!!! /" + Assets.bgImageNames[Assets.frameSpecs[currentScreen][i]]);
				}
				rawBytes[i] = (byte) (tileImages[i].getWidth() / terrainBytes[i]);
			}
		}

        /**
         * 初始化关卡图形资源
         */
		private static void initLevelGraphics() {
			backBuffer = Image.createImage(240, 320);
			screenGraphics = backBuffer.getGraphics();
			
			if (currentScreen >= 29 && currentScreen <= 38) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
				loadImage(4);loadImage(5);loadImage(6);
			} else if (currentScreen >= 0 && currentScreen <= 15 || currentScreen >= 51 && currentScreen <= 52) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
				loadImage(7);loadImage(8);loadImage(9);
			} else if (currentScreen == 53) {
				clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
				loadImage(1);loadImage(2);loadImage(3);
			} else if (currentScreen >= 39 && currentScreen <= 48) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
				loadImage(10);loadImage(11);loadImage(12);
			} else if (currentScreen >= 16 && currentScreen <= 28 || currentScreen >= 49 && currentScreen <= 50) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);
				loadImage(13);loadImage(14);loadImage(15);
			}

			isRawLoaded = effectBytes[layerCount - 1] == 1;
			effectTimer = encounterTable[0];
			effectX = dropTable[0];
			tileWidth = terrainBytes[0];
			tileHeight = spriteBytes[0];

			effectTargetX = effectX * tileWidth;
			effectTargetY = effectTimer * tileHeight;
			effectFrame = encounterTable[3];
			effectSpeed = dropTable[3];
			cellWidth = terrainBytes[3];
			cellHeight = spriteBytes[3];
			effectLimit = effectFrame * cellWidth;
			bufferWidth = 240+(240 % tileWidth);
			bufferWidth = (bufferWidth / tileWidth) * tileWidth + tileWidth;
			bufferHeight=320+(320 % tileHeight);
			bufferHeight = (bufferHeight / tileHeight) * tileHeight + tileHeight;
			bufferRows = bufferHeight / tileHeight;
			bufferCols = bufferWidth / tileWidth;

			loadLevelImages(false);

			if (isRawLoaded) {
				tileShiftX = 4;
				tileShiftY = 3;
			} else {
				tileShiftX = 4;
				tileShiftY = 4;
			}
		}

        /**
         * 释放关卡图形资源
         */
		private static void releaseLevelGraphics() {
			if (currentScreen >= 29 && currentScreen <= 38) {
				clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);
			} else if (currentScreen >= 0 && currentScreen <= 15 || currentScreen >= 51 && currentScreen <= 52) {
				clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);
			} else if (currentScreen == 53) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);
			} else if (currentScreen >= 39 && currentScreen <= 48) {
				clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);
			} else if (currentScreen >= 16 && currentScreen <= 28 || currentScreen >= 49 && currentScreen <= 50) {
				clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
			}

			levelTiles = null;
			tileImages = null;
			encounterTable = null;
			dropTable = null;
			terrainBytes = null;
			spriteBytes = null;

			System.gc();
		}

        /**
         * 绘制游戏背景
         */
		private void drawBackground() {
			if (tileImages == null) {
				return;
			}
			int clipW = screenGraphics.getClipWidth();
			int clipH = screenGraphics.getClipHeight();
			int camX = cameraX2;
			int camY = cameraY;
			int tileX0 = camX >> tileShiftX;
			int tileX1 = (camX + 240) >> tileShiftX;
			int tileY0 = camY / tileHeight;
			int tileY1 = (camY + 320) >> tileShiftY;
			if (tileY0 < 0) {
				tileY0 = 0;
			}
			if (tileY1 >= effectTimer) {
				tileY1 = effectTimer - 1;
			}
			if (tileX0 < 0) {
				tileX0 = 0;
			}
			if (tileX1 >= effectX) {
				tileX1 = effectX - 1;
			}
			int nearParallax = -camX / 5;
			int midParallax = -camX / 2;
			screenGraphics.setColor(71 << 16 | 89 << 8 | 161);
			screenGraphics.fillRect(0, 0, 240, 320);
			if (currentScreen >= 29 && currentScreen <= 38) {
				screenGraphics.drawImage(loadImage(4), 0, 126, Graphics.TOP | Graphics.LEFT);
				if (battleFlag) {
					drawBattleOverlay(screenGraphics);
				}
				for (int i = 0; i < effectTargetX / 320 + 1; i++) {
					screenGraphics.drawImage(loadImage(5), nearParallax + i * 320, 126, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < effectTargetX / 240 + 1; i++) {
					screenGraphics.drawImage(loadImage(6), midParallax + i * 240, 0, Graphics.TOP | Graphics.LEFT);
				}
			} else if (currentScreen >= 0 && currentScreen <= 15 || currentScreen >= 51 && currentScreen <= 52) {
				screenGraphics.drawImage(loadImage(7), 0, 0, Graphics.TOP | Graphics.LEFT);
				if (battleFlag) {
					drawBattleOverlay(screenGraphics);
				}
				for (int i = 0; i < effectTargetX / 205 + 1; i++) {
					screenGraphics.drawImage(loadImage(8), nearParallax + i * 205, 93, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < effectTargetX / 340 + 1; i++) {
					screenGraphics.drawImage(loadImage(9), midParallax + i * 340, 87, Graphics.TOP | Graphics.LEFT);
				}
			} else if (currentScreen == 53) {
				screenGraphics.drawImage(loadImage(1), 0, 0, Graphics.TOP | Graphics.LEFT);
				if (battleFlag) {
					drawBattleOverlay(screenGraphics);
				}
				for (int i = 0; i < effectTargetX / 205 + 1; i++) {
					screenGraphics.drawImage(loadImage(2), nearParallax + i * 205, 93, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < effectTargetX / 340 + 1; i++) {
					screenGraphics.drawImage(loadImage(3), midParallax + i * 340, 87, Graphics.TOP | Graphics.LEFT);
				}
			} else if (currentScreen >= 39 && currentScreen <= 48) {
				fillGradient(screenGraphics, 0, 0, 240, 320, 255 << 16 | 255 << 8, 255 << 16 | 255 << 8);
				screenGraphics.drawImage(loadImage(10), 0, 0, Graphics.TOP | Graphics.LEFT);
				if (battleFlag) {
					drawBattleOverlay(screenGraphics);
				}
				for (int i = 0; i < effectTargetX / 198 + 1; i++) {
					screenGraphics.drawImage(loadImage(11), nearParallax + i * 198, 43, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < effectTargetX / 240 + 1; i++) {
					screenGraphics.drawImage(loadImage(12), midParallax + i * 240, 49, Graphics.TOP | Graphics.LEFT);
				}
			} else if (currentScreen >= 16 && currentScreen <= 28 || currentScreen >= 49 && currentScreen <= 50) {
				fillGradient(screenGraphics, 0, 0, 240, 320, 252 << 16 | 246 << 8 | 236, 252 << 16
						| 246 << 8 | 236);
				screenGraphics.drawImage(loadImage(13), 0, 0, Graphics.TOP | Graphics.LEFT);
				if (battleFlag) {
					drawBattleOverlay(screenGraphics);
				}
				for (int i = 0; i < effectTargetX / 304 + 1; i++) {
					screenGraphics.drawImage(loadImage(14), nearParallax + i * 304, 140, Graphics.TOP
							| Graphics.LEFT);
				}
				for (int i = 0; i < effectTargetX / 396 + 1; i++) {
					screenGraphics.drawImage(loadImage(15), midParallax + i * 396, 50, Graphics.TOP | Graphics.LEFT);
				}
			}
			drawTileRegion(tileX0, tileY0, tileX1, tileY1, false, camX, camY);

			screenGraphics.setClip(0, 0, clipW, clipH);
		}
}
