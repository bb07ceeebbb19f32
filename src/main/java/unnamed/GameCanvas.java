package unnamed;

import com.nokia.mid.ui.DeviceControl;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static Font font;
   public static Font largeFont;
   public static final int lineHeight;
   public Main game;
   public boolean paused;
   public boolean paused2;
   public boolean isOver;
   public boolean dirty;
   public boolean inBattle;
   public boolean exiting;
   public static int currentScreen;
   public static int maxLevel;
   public Reserve[] heroes = new Reserve[3];
   public static int frameCounter;
   public static int lastKeys;
   public static int[] keyStates;
   public static int[] cachedIds;
   public int menuState;
   public static int coins;
   public static int gold;
   public static int reserveTroops;
   public static boolean inputLocked;
   public static boolean keyLock;
   public static int cursorIndex;
   public static int cursorY;
   public static boolean battleWon;
   public static int selectedIndex;
   public static int centerX;
   public String[] labels;
   public static int cursorX;
   public static int lastAction;
   public static boolean autoSave;
   public static boolean battleFlag;
   public static int currentStage;
   public static int sceneMode;
   public static int baseX;
   public static int baseY;
   public static boolean confirmPending;
   public static final String[] tabNames;
   public static int animFrame2;
   public static int fadeAlpha;
   public static int fadeLimit;
   public static int gridH;
   public static String[] itemNames;
   public int battleTurn;
   public int itemCount = itemNames.length;
   public boolean confirmExit;
   public static int[][] levelMonsters;
   public static int[][] levelTable;
   public static int[][] costTable;
   public static int pendingStep;
   public static int mapWidth;
   public static boolean sceneLoaded;
   public static boolean cutsceneOn;
   public static String[] optionNames;
   public static int boxY2;
   public static GeneralPool generalPool;
   public int confirmedCount;
   public static String[] noteTexts;
   public int bottomBarHeight = largeFont.getHeight();
   public static int bgIndex;
   public int itemKindCount = noteTexts.length;
   public int[][] grid = new int[100][2];
   public static int mapWidth2;
   public static int hitCount;
   public static int debugLevel;
   public int boxX = 240 - boxWidth >> 1;
   public int boxY = 320 - boxHeight >> 1;
   public int halfWidth = boxWidth / 2;
   public int anchorY = 63;
   public int anchorScreenX = halfWidth + boxX;
   public int anchorScreenY = anchorY + boxY;
   public static int cameraX;
   public static int lastTick;
   public static boolean hasSavedGame;
   public static final short[] flags;
   public static boolean blackout;
   public static int eventId;
   public static ItemList shopList;
   public static Record[] missions;
   public static Stats[] generalTable;
   public static int effectTargetX;
   public static int spriteCount;
   public static short[] eventList;
   public static int[] eventTimers;
   public static int[] eventDelays;
   public static boolean battleActive;
   public static Actor[] actorCache;
   public static int triggerCount;
   public static int activeCount;
   public static boolean audioReady;
   public static int currentSong;
   public static int currentLoops;

   // Restores the saved game from the "ZTS2" record store.
   private void loadSaveRecord() {
      DataInputStream input = null;

      try {
         RecordStore store = RecordStore.openRecordStore("ZTS2", false);
         byte[] record = store.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         input = new DataInputStream(bytes);
         currentScreen = input.readInt();
         reserveTroops = input.readInt();
         gold = input.readInt();
         frameCounter = input.readInt();
         lastKeys = input.readInt();
         sceneMode = input.readInt();
         baseY = input.readInt();
         currentStage = input.readInt();
         baseX = input.readInt();

         for(int index = 0; index <= baseX; ++index) {
            generalPool.kinds[index] = input.readByte();
            generalPool.counts[index] = input.readInt();
         }

         generalPool.kinds[generalPool.currentIndex] = input.readByte();
         generalPool.counts[generalPool.currentIndex] = input.readInt();
         battleFlag = input.readBoolean();
         autoSave = input.readBoolean();
         coins = input.readInt();

         for(int index = 0; index < generalTable.length; ++index) {
            generalTable[index].level = input.readByte();
            generalTable[index].element = input.readByte();
            generalTable[index].flags = input.readByte();
            generalTable[index].unlocked = input.readBoolean();
            applyStats(generalTable[index]);
            generalTable[index].hp = input.readInt();
            generalTable[index].mp = input.readInt();
            generalTable[index].exp = input.readInt();
         }

         for(int index = 0; index < heroes.length; ++index) {
            heroes[index] = new Reserve();
            heroes[index].equipSlots[0] = input.readByte();
            heroes[index].equipSlots[1] = input.readByte();
            heroes[index].equipSlots[2] = input.readByte();
            heroes[index].recalc();
            heroes[index].value = input.readInt();
         }

         shopList.clear();
         shopList = new ItemList();
         int itemTypeCount = input.readShort();

         for(int index = 0; index < itemTypeCount; ++index) {
            short itemId = input.readShort();
            int amount = input.readByte();

            for(int copy = 0; copy < amount; ++copy) {
               shopList.addById(itemId);
            }
         }

         int missionCount = input.readShort();

         for(int index = 0; index < missionCount; ++index) {
            Record mission;
            (mission = missions[index]).selected = input.readBoolean();
            mission.hidden = input.readBoolean();
            mission.kind = input.readByte();
            mission.count = input.readInt();
            mission.level = input.readShort();
         }

         eventId = input.readInt();
         hasSavedGame = input.readBoolean();
         int flagCount = input.readShort();

         for(int index = 0; index < flagCount; ++index) {
            flags[index] = input.readShort();
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (IOException e) {
               ;
            }
         }

      }

   }

   private static void initFlags() {
      flags[0] = 1;
      flags[1] = 1;
      flags[2] = 0;

      for(int index = 3; index < flags.length; ++index) {
         flags[index] = 0;
      }

   }

   private void handleCommand(byte command) {
      switch(command) {
      case 1:
         loadImage(74);
         break;
      case 3:
         showStartup();
         break;
      case 4:
      case 40:
         enterTitle();
         initBubbles(1);
         break;
      case 5:
         this.showMessage(readTextLines("/help.txt")[1], false, false, null);
         break;
      case 6:
         this.showMessage(readTextLines("/help.txt")[0], false, false, null);
         break;
      case 7:
         loadImage(80);
         break;
      case 10:
         this.updateGame();
         break;
      case 13:
         this.menuState = 0;
         loadImage(28);
         initBubbles(0);
         break;
      case 14:
         this.menuState = 0;
         break;
      case 28:
         this.initGoods();
         break;
      case 31:
         bgIndex = 0;
         break;
      case 32:
         loadImage(42);
         loadImage(43);
         loadImage(84);
         loadImage(41);
         loadImage(77);
         break;
      case 43:
         loadImage(25);
         break;
      default:
         break;
      }

   }

   private void endCommand(int command) {
      switch(command) {
      case 1:
         clearImageSlot(74);
         break;
      case 3:
         hideStartup();
         break;
      case 4:
      case 40:
         leaveTitle();
         break;
      case 5:
      case 6:
         clearMessage();
         break;
      case 7:
         clearImageSlot(80);
         break;
      case 10:
         resetGameState();
         break;
      case 13:
         clearImageSlot(28);
         break;
      case 32:
         clearImageSlot(42);
         clearImageSlot(43);
         clearImageSlot(84);
         clearImageSlot(41);
         clearImageSlot(77);
         break;
      case 43:
         clearImageSlot(25);
         break;
      default:
         break;
      }

      System.gc();
   }

   private static void showStartup() {
      playSound(0, -1);
      loadImage(30);
      loadImage(29);
   }

   private static void hideStartup() {
      clearImageSlot(30);
      clearImageSlot(29);
   }

   private void drawSplash(Graphics graphics) {
      fillScreen(graphics, 0);
      ++animFrame2;
      if (animFrame2 > 20 && animFrame2 < 60) {
         drawString(graphics, tabNames[0], (240 - graphics.getFont().stringWidth(tabNames[0])) / 2, (320 - graphics.getFont().getHeight()) / 2, 0, 16777215);
      } else if (animFrame2 > 80 && animFrame2 < 110) {
         drawString(graphics, tabNames[1], (240 - graphics.getFont().stringWidth(tabNames[1])) / 2, (320 - graphics.getFont().getHeight()) / 2, 0, 16777215);
      } else {
         if (animFrame2 > 140 && animFrame2 < 177) {
            DeviceControl.setLights(0, 100);
            fillScreen(graphics, 16777215);
            graphics.drawImage(loadImage(29), 0, 22, 20);
            if (animFrame2 > 142 && animFrame2 < 145) {
               fillRectColored(graphics, 0, 0, 240, 320, 16777215, 16777215);
            } else if (animFrame2 > 160) {
               fadeAlpha = fadeAlpha < 241 ? fadeAlpha + 15 : fadeAlpha;
               // the alpha goes into the top byte of the ARGB fill colour
               gridH = 0 & 16777215 | (fadeAlpha << 24 & -16777216);
               fillRectTiled(graphics, 0, 0, 240, 320, gridH);
            }
         } else if (animFrame2 > 180 && animFrame2 < 196) {
            clearImageSlot(29);
            graphics.drawImage(loadImage(30), 0, 0, 20);
            if (animFrame2 > 180) {
               fadeAlpha -= 8;
               gridH = 0 & 16777215 | (fadeAlpha << 24 & -16777216);
               fillRectTiled(graphics, 0, 0, 240, 320, gridH);
            }
         } else if (animFrame2 >= 196 && animFrame2 < 205) {
            graphics.drawImage(loadImage(30), 0, 0, 20);
            fadeLimit = fadeLimit < 236 ? fadeLimit + 20 : fadeLimit;
            gridH = 16777215 & 16777215 | (fadeLimit << 24 & -16777216);
            fillRectTiled(graphics, 0, 0, 240, 320, gridH);
         } else if (animFrame2 >= 205) {
            fillScreen(graphics, 16777215);
            Display.getDisplay(this.game).vibrate(200);
            hideStartup();
            this.enter((byte)4, 6, null);
         }
      }

   }

   private void checkKeyExit() {
      if (isKeyPressedNow(65536)) {
         hideStartup();
         this.enter((byte)40, 4, null);
      }

   }

   private static void enterTitle() {
      loadImage(20);
      loadImage(22);
      loadImage(23);
      playSound(0, -1);
   }

   private static void leaveTitle() {
      clearImageSlot(20);
      clearImageSlot(22);
      clearImageSlot(23);
      clearAnimCache();
   }

   private static void drawPressAnyKey(Graphics graphics) {
      fillScreen(graphics, 0);
      animFrame2++;
      graphics.drawImage(loadImage(20), 0, 0, 20);
      if (animFrame2 % 8 >= 0 && animFrame2 % 8 < 4) {
         drawString(graphics, "按任意键继续", (240 - graphics.getFont().stringWidth("按任意键继续")) / 2, 320 - graphics.getFont().getHeight() * 3, 0, 16777215);
      }

      gridH = 16777215 & 16777215 | (fadeLimit << 24 & -16777216);
      fillRectTiled(graphics, 0, 0, 240, 320, gridH);
      if (fadeLimit > 16) {
         fadeLimit -= 20;
      }

   }

   private void checkMenuExit() {
      if (anyKeyPressed()) {
         this.enter((byte)40, 4, null);
      }

   }

   private void drawMainMenu(Graphics graphics) {
      fillScreen(graphics, 0);
      graphics.drawImage(loadImage(20), 0, 0, 20);
      drawTile(graphics, this.battleTurn, loadImage(22), 81, 259, 0, 20, 77, 175 / itemNames.length);
      graphics.drawImage(loadImage(23), 54, 252, 20);
   }

   private void handleMainMenuKeys() {
      if (isKeyPressedNow(773)) {
         if (this.battleTurn > 0) {
            --this.battleTurn;
         }
      } else if (isKeyPressedNow(3082)) {
         if (this.battleTurn < this.itemCount - 1) {
            ++this.battleTurn;
         }
      } else if (isKeyPressedNow(176)) {
         switch(this.battleTurn) {
         case 0:
            this.dirty = true;
            this.inBattle = true;
            this.enter((byte)10, 7, null);
            break;
         case 1:
            if (hasSaveRecord()) {
               this.isOver = true;
            } else {
               this.dirty = true;
            }

            this.inBattle = true;
            this.enter((byte)10, 7, null);
            break;
         case 2:
            this.requestContinue();
            break;
         case 3:
            this.requestQuit();
            break;
         case 4:
            this.enter((byte)6, 4, null);
            break;
         case 5:
            this.enter((byte)5, 4, null);
            break;
         case 6:
            this.setConfirmExit(true);
         }
      }

   }

   private void requestNewGame() {
      this.enter((byte)45, 4, null);
   }

   private static void drawMoreGamesPage(Graphics graphics) {
      fillRectColored(graphics, 0, 0, 240, 320, 0, 0);
      graphics.drawImage(loadImage(51), 0, 0, 20);
      drawString(graphics, "更多精彩游戏", 240 - largeFont.stringWidth("更多精彩游戏") >> 1, (320 - largeFont.getHeight() >> 1) - largeFont.getHeight() - 5, 0, 16777215);
      drawString(graphics, "尽在游戏频道", 240 - largeFont.stringWidth("尽在游戏频道") >> 1, 320 - largeFont.getHeight() >> 1, 0, 16777215);
      drawString(graphics, "wap.games.example", 240 - largeFont.stringWidth("wap.games.example") >> 1, (320 - largeFont.getHeight() >> 1) + largeFont.getHeight() + 5, 0, 16777215);
      drawString(graphics, "确定", 0, 320 - graphics.getFont().getHeight(), 0, 16777215);
      drawString(graphics, "退出", 240 - largeFont.stringWidth("退出"), 320 - graphics.getFont().getHeight(), 0, 16777215);
   }

   private void handleMoreGames() {
      if (isKeyPressedNow(64)) {
         this.paused2 = true;
      } else if (isKeyPressedNow(32)) {
         openWebsite();
         stopSound(currentSong, true);
         this.game.releaseResources();
         this.paused2 = true;
      }

   }

   private static void openWebsite() {
      try {
         Main.midlet.platformRequest("http://games.example/gamecms/go/jpgd");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void requestContinue() {
      this.enter((byte)46, 4, null);
   }

   private void requestBack() {
      this.enter((byte)40, 6, null);
   }

   private static void drawExitConfirm(Graphics graphics) {
      fillRectColored(graphics, 0, 0, 240, 320, 0, 0);
      graphics.drawImage(loadImage(51), 0, 0, 20);
      drawString(graphics, "你确认访问游戏频道", 240 - largeFont.stringWidth("你确认访问游戏频道") >> 1, (320 - largeFont.getHeight() >> 1) - largeFont.getHeight() - 5, 0, 16777215);
      drawString(graphics, "并退出游戏么？", 240 - largeFont.stringWidth("并退出游戏么？") >> 1, 320 - largeFont.getHeight() >> 1, 0, 16777215);
      drawString(graphics, "确定", 0, 320 - graphics.getFont().getHeight(), 0, 16777215);
      drawString(graphics, "返回", 240 - largeFont.stringWidth("返回"), 320 - graphics.getFont().getHeight(), 0, 16777215);
   }

   private void handleExitConfirm() {
      if (isKeyPressedNow(64)) {
         this.requestBack();
      } else if (isKeyPressedNow(32)) {
         openWebsite();
         this.paused2 = true;
      }

   }

   private void setConfirmExit(boolean confirmExit) {
      this.confirmExit = confirmExit;
      this.enter((byte)42, 4, null);
   }

   private void handleConfirmKeys() {
      if (this.confirmExit) {
         this.enter((byte)40, 6, null);
      } else {
         this.cancelConfirm();
      }

   }

   private void drawConfirmBox(Graphics graphics) {
      fillScreen(graphics, 0);
      if (this.confirmExit) {
         drawString(graphics, "确定退出", (240 - largeFont.stringWidth("确定退出？")) / 2, (320 - largeFont.getHeight()) / 2, 0, 16777215);
      } else {
         drawString(graphics, "是否返回主菜单", (240 - largeFont.stringWidth("是否返回主菜单")) / 2, (320 - largeFont.getHeight()) / 2, 0, 16777215);
      }

      drawString(graphics, "是", 0, 320 - largeFont.getHeight(), 0, 16777215);
      drawString(graphics, "否", 240 - largeFont.stringWidth("否"), 320 - largeFont.getHeight(), 0, 16777215);
   }

   private void handleReturnKeys() {
      if (isKeyPressedNow(64)) {
         this.handleConfirmKeys();
      } else if (isKeyPressedNow(32)) {
         if (this.confirmExit) {
            this.requestNewGame();
         } else {
            this.acceptConfirm();
            this.enter((byte)40, 7, null);
            resetGameState();
         }
      }

   }

   private void requestQuit() {
      this.enter((byte)7, 4, null);
   }

   private void requestMenuReturn() {
      this.enter((byte)40, 6, null);
   }

   private void drawSoundSettings(Graphics graphics) {
      fillScreen(graphics, 0);
      drawString(graphics, "声音", (240 - largeFont.stringWidth("声音")) / 2 - 15, (320 - largeFont.getHeight()) / 2, 0, 16777215);
      drawString(graphics, audioReady ? "开" : "关", (240 - largeFont.stringWidth("声音")) / 2 + 50, (320 - largeFont.getHeight()) / 2, 0, 16777215);
      drawUpArrow(graphics, 0, 320);
      drawDownArrow(graphics, 240, 320);
   }

   private void handleSoundKeys() {
      if (isKeyPressedNow(176)) {
         audioReady = !audioReady;
         if (audioReady) {
            if (currentSong == -1) {
               currentSong = 0;
            }

            stopCurrentSound();
            playSound(0, currentLoops);
         } else {
            stopCurrentSound();
         }
      } else if (isKeyPressedNow(64)) {
         this.requestMenuReturn();
      }

   }

   private void updateGame() {
      if (this.inBattle) {
         this.loadGoods();
         this.loadTasks();
         this.loadSkills();
         this.loadNpcSkills();
         this.loadGeneralData();
      }

      if (this.isOver) {
         this.loadSaveRecord();
         if (autoSave) {
            initPetals();
         }
      }

      if (this.dirty) {
         eventId = -1;
         hasSavedGame = false;
         sceneMode = 0;
         currentStage = 0;
         battleFlag = false;
         autoSave = false;
         lastAction = -1;
         baseX = 0;
         baseY = 0;
         currentScreen = 53;
         frameCounter = -1;
         lastKeys = -1;
         initFlags();
         shopList.clear();
         obtainItem(0, false);
         obtainItem(1, false);
         obtainItem(2, false);
         coins = 0;

         for(int index = 0; index < this.heroes.length; ++index) {
            this.heroes[index] = new Reserve();
            if (index == 0) {
               this.heroes[0].equipSlots[0] = 0;
            }

            this.heroes[index].recalc();
         }
      }

      initObjectPool();
      loadScene(currentScreen);
      loadAnimTables(lookupAnimSet(readSceneHeader()));

      for(int index = 0; index < eventList.length; ++index) {
         loadAnim(eventList[index]);
      }

      for(int index = 0; index < eventList.length; ++index) {
         loadAnimImages(eventList[index], false);
      }

      loadLevelData(0, currentScreen);
      initLevelGraphics();
      triggerCount = 0;
      activeCount = 0;
      eventTimers = new int[spriteCount];
      eventDelays = new int[spriteCount];

      for(int index = 0; index < spriteCount; ++index) {
         eventTimers[index] = -1;
         eventDelays[index] = 0;
      }

      for(int index = 0; index < spriteCount; ++index) {
         actorCache[index].loadFromData(index);
         actorCache[index].onStart();
         if (eventTimers[index] != -1 && actorCache[index].kind != 2) {
            actorCache[index].flags = eventTimers[index];
            actorCache[index].homeX = keyStates[index];
            actorCache[index].homeY = cachedIds[index];
            actorCache[index].posY = actorCache[index].homeY;
         }

         this.collectActiveAt(index);
         ++activeCount;
      }

      if (frameCounter != -1 && lastKeys != -1) {
         Actor.player.homeX = frameCounter;
         Actor.player.posY = lastKeys;
      }

      followTarget(Actor.player, true);
      blackout = true;
      this.dirty = false;
      this.isOver = false;
      this.inBattle = false;
      if (this.labels == null) {
         this.labels = readTextLines("/ScreenNote.txt");
      }

      openItemPage(shopList.filterByTypes(new int[]{0, 1}), 3, 25);
      updateMapCamera();
      if (sceneMode == 0) {
         confirmPending = false;
      } else if (sceneMode == 1) {
         confirmPending = true;
      }

   }

   private static void resetGameState() {
      battleActive = false;
      Actor.player = null;
      clearImageSlot(27);
      clearImageSlot(44);
      clearImageSlot(47);
      clearImageSlot(75);
      clearImageSlot(76);
      clearImageSlot(78);
      clearImageSlot(87);
      clearImageSlot(81);
      clearImageSlot(82);
      clearImageSlot(38);
      clearImageSlot(39);
      clearImageSlot(16);
      clearImageSlot(62);
      clearOptions();
      resetCamera();
      clearSpriteTables();
      clearAnimTables();
      clearAnimCache();
      resetObjects();
      clearLevelData();
      releaseLevelGraphics();
      stopScript();
      System.gc();
   }

   private static void updateMapCamera() {
      Actor actor = findObjectByKind(27);
      if (actor.homeX < effectTargetX / 2) {
         actor.facing = Actor.DIR_RIGHT;
      } else if (actor.homeX > effectTargetX / 2) {
         actor.facing = Actor.DIR_LEFT;
      }

   }

   private static void clearLevelLists() {
      levelMonsters[currentScreen] = new int[0];
      levelTable[currentScreen] = new int[0];
      costTable[currentScreen] = new int[0];
   }
}
