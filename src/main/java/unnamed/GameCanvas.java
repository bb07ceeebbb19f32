package unnamed;

import com.nokia.mid.ui.DeviceControl;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static Font font;
   public static Font largeFont;
   public static final int lineHeight;
   public Main game;
   public boolean paused;
   public boolean paused2;
   private Thread loop;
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
   public int boxWidth = 176;
   public int boxHeight = 208;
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
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("ZTS2", false);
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
            generalPool.stages[index] = input.readByte();
            generalPool.accumulated[index] = input.readInt();
         }

         generalPool.stages[generalPool.slotCount] = input.readByte();
         generalPool.accumulated[generalPool.slotCount] = input.readInt();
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
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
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
         drawOutlinedString(graphics, tabNames[0], (240 - graphics.getFont().stringWidth(tabNames[0])) / 2, (320 - graphics.getFont().getHeight()) / 2, 0, 16777215);
      } else if (animFrame2 > 80 && animFrame2 < 110) {
         drawOutlinedString(graphics, tabNames[1], (240 - graphics.getFont().stringWidth(tabNames[1])) / 2, (320 - graphics.getFont().getHeight()) / 2, 0, 16777215);
      } else {
         if (animFrame2 > 140 && animFrame2 < 177) {
            DeviceControl.setLights(0, 100);
            fillScreen(graphics, 16777215);
            graphics.drawImage(loadImage(29), 0, 22, 20);
            if (animFrame2 > 142 && animFrame2 < 145) {
               fillAndFrameRect(graphics, 0, 0, 240, 320, 16777215, 16777215);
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
         drawOutlinedString(graphics, "按任意键继续", (240 - graphics.getFont().stringWidth("按任意键继续")) / 2, 320 - graphics.getFont().getHeight() * 3, 0, 16777215);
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
      fillAndFrameRect(graphics, 0, 0, 240, 320, 0, 0);
      graphics.drawImage(loadImage(51), 0, 0, 20);
      drawOutlinedString(graphics, "更多精彩游戏", 240 - largeFont.stringWidth("更多精彩游戏") >> 1, (320 - largeFont.getHeight() >> 1) - largeFont.getHeight() - 5, 0, 16777215);
      drawOutlinedString(graphics, "尽在游戏频道", 240 - largeFont.stringWidth("尽在游戏频道") >> 1, 320 - largeFont.getHeight() >> 1, 0, 16777215);
      drawOutlinedString(graphics, "wap.games.example", 240 - largeFont.stringWidth("wap.games.example") >> 1, (320 - largeFont.getHeight() >> 1) + largeFont.getHeight() + 5, 0, 16777215);
      drawOutlinedString(graphics, "确定", 0, 320 - graphics.getFont().getHeight(), 0, 16777215);
      drawOutlinedString(graphics, "退出", 240 - largeFont.stringWidth("退出"), 320 - graphics.getFont().getHeight(), 0, 16777215);
   }

   private void handleMoreGames() {
      if (isKeyPressedNow(64)) {
         this.paused2 = true;
      } else if (isKeyPressedNow(32)) {
         openWebsite();
         stopSound(currentSong, true);
         this.game.quit();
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
      fillAndFrameRect(graphics, 0, 0, 240, 320, 0, 0);
      graphics.drawImage(loadImage(51), 0, 0, 20);
      drawOutlinedString(graphics, "你确认访问游戏频道", 240 - largeFont.stringWidth("你确认访问游戏频道") >> 1, (320 - largeFont.getHeight() >> 1) - largeFont.getHeight() - 5, 0, 16777215);
      drawOutlinedString(graphics, "并退出游戏么？", 240 - largeFont.stringWidth("并退出游戏么？") >> 1, 320 - largeFont.getHeight() >> 1, 0, 16777215);
      drawOutlinedString(graphics, "确定", 0, 320 - graphics.getFont().getHeight(), 0, 16777215);
      drawOutlinedString(graphics, "返回", 240 - largeFont.stringWidth("返回"), 320 - graphics.getFont().getHeight(), 0, 16777215);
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
         this.openStatsPage();
      }

   }

   private void drawConfirmBox(Graphics graphics) {
      fillScreen(graphics, 0);
      if (this.confirmExit) {
         drawOutlinedString(graphics, "确定退出", (240 - largeFont.stringWidth("确定退出？")) / 2, (320 - largeFont.getHeight()) / 2, 0, 16777215);
      } else {
         drawOutlinedString(graphics, "是否返回主菜单", (240 - largeFont.stringWidth("是否返回主菜单")) / 2, (320 - largeFont.getHeight()) / 2, 0, 16777215);
      }

      drawOutlinedString(graphics, "是", 0, 320 - largeFont.getHeight(), 0, 16777215);
      drawOutlinedString(graphics, "否", 240 - largeFont.stringWidth("否"), 320 - largeFont.getHeight(), 0, 16777215);
   }

   private void handleReturnKeys() {
      if (isKeyPressedNow(64)) {
         this.handleConfirmKeys();
      } else if (isKeyPressedNow(32)) {
         if (this.confirmExit) {
            this.requestNewGame();
         } else {
            this.closeMenu();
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
      drawOutlinedString(graphics, "声音", (240 - largeFont.stringWidth("声音")) / 2 - 15, (320 - largeFont.getHeight()) / 2, 0, 16777215);
      drawOutlinedString(graphics, audioReady ? "开" : "关", (240 - largeFont.stringWidth("声音")) / 2 + 50, (320 - largeFont.getHeight()) / 2, 0, 16777215);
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
      readAnimTables(readScripts(readSceneHeader()));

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
            actorCache[index].offsetX = keyStates[index];
            actorCache[index].zOrder = cachedIds[index];
            actorCache[index].offsetY = actorCache[index].zOrder;
         }

         this.collectActiveAt(index);
         ++activeCount;
      }

      if (frameCounter != -1 && lastKeys != -1) {
         Actor.player.offsetX = frameCounter;
         Actor.player.offsetY = lastKeys;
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
      if (actor.offsetX < effectTargetX / 2) {
         actor.facing = Actor.FACE_RIGHT;
      } else if (actor.offsetX > effectTargetX / 2) {
         actor.facing = Actor.FACE_LEFT;
      }

   }

   private static void clearLevelLists() {
      levelMonsters[currentScreen] = new int[0];
      levelTable[currentScreen] = new int[0];
      costTable[currentScreen] = new int[0];
   }

   // ---- input and paint dispatch, flash and fade, the battle view and HUD ----
    public boolean started;
    public boolean running;
    public static int viewX;
    public static int viewY;
    public static int[] keyMap;
    public static int[] keyFlags;
    public static int worldWidth;
    public static int worldHeight;
    public static boolean vibrationOn;
    public static int volume;
    public static int difficulty;
    public static boolean saveExists;
    public static int chapter;
    public static int stage;
    public static Spawner battleScene;
    public static Vector effects;
    public static Vector bullets;
    public static Vector drops;
    public static Vector pickups;
    public static int messageRepeats;
    public static int messageX;
    public static boolean hintPending;
    public static Actor focusSprite;
    public static Actor targetSprite;
    public static boolean bossFight;
    public static int hpBarColor;
    public static int mpBarColor;
    public static boolean autoPlay;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int menuPage;
    public boolean confirmed;
    public static int gridRows;
    public static int gridCols;
    public static boolean flashActive;
    public static int flashTotal;
    public static int flashCount;
    public static int flashColor;
    public static boolean fadeActive;
    public static int fadeStep;
    public static int fadeColor;
    public static int fadeMaxAlpha;
    public static int tintAlpha;
    public static int fadePhase;
    public static int fadeHold;
    public static boolean fadeStopOnOut;
    public static boolean fadeStopOnIn;
    public static boolean cameraLocked;
    public static boolean bossDefeated;
    public static boolean menuOverlayOpen;
    public static int combo;
    public Actor[] partySprites = new Actor[3];
    public int selection;
    public int maxSelection = 3;
    public int scroll;
    public static int killCount;
    public int rowHeight = largeFont.getHeight() + 2;
    public int pageIndex;
    public static String[] pageLines;
    public static int lineCount;
    public static int firstLine;
    public int[] prices = {1000, 1000, 5000, 10000};
    public int priceIndex;
    public int slotCount = 4;
    public static int waveCount;
    public static int frameCount;
    public byte currentScene;
    public boolean introOn;
    public static boolean effectOn;
    public static boolean isFrameReady;
    public static boolean isButtonPressed;
    public static boolean bannerOn;
    public static boolean eventDone;
    public static boolean isSpecialEvent;
    public static int dimCount;
    public static boolean infoOn;
    public static boolean dialogOpen3;
    public static boolean flickerOn;
    public static boolean stageCleared;
    public static boolean retreating;
    public static boolean cutscenePlaying;
    public static boolean eventActive;
    public static Image backBuffer;
    public static Actor[] activeObjects;
    public static int spriteCursor;
    public static int pendingSpriteCount;

    // Dispatches key handling to the handler of the current state.
    private void updateInput() {
        if (paused) {
            if (isKeyPressedNow(64)) {
                paused = false;
                playSound(currentSong, currentLoops);
                return;
            }
        } else {
            if (isFrameReady) {
                updateNameInput();
                return;
            }
            if (menuOverlayOpen) {
                handleSaveDialog();
                return;
            }
            if (eventDone) {
                updateHintPanel();
                return;
            }
            if (eventActive) {
                return;
            }
            if (!introOn) {
                switch (currentScene) {
                    case 1:
                        return;
                    case 2:
                        if (isKeyPressedNow(32)) {
                            enter((byte) 3, 7, null);
                            audioReady = true;
                            return;
                        }
                        if (isKeyPressedNow(64)) {
                            enter((byte) 3, 7, null);
                            audioReady = false;
                            return;
                        }
                        break;
                    case 3:
                        checkKeyExit();
                        return;
                    case 4:
                        checkMenuExit();
                        return;
                    case 5:
                    case 6:
                        if (isKeyPressedNow(64)) {
                            if (cutsceneOn) {
                                enter((byte) 31, 2, null);
                                return;
                            }
                            enter((byte) 40, 2, null);
                            return;
                        }
                        break;
                    case 7:
                        handleSoundKeys();
                        return;
                    case 10:
                        updateBattle();
                        return;
                    case 12:
                        handleRefillConfirm();
                        return;
                    case 13:
                    case 14:
                        if (anyKeyPressed()) {
                            resetGameState();
                            enter((byte) 40, 7, null);
                            exiting = false;
                            return;
                        }
                        break;
                    case 15:
                        updateChestList();
                        return;
                    case 16:
                        handleSquadMenu();
                        return;
                    case 17:
                        handleItemMenu();
                        return;
                    case 18:
                        handleTeamMenu();
                        return;
                    case 19:
                        handleQuestMenu();
                        return;
                    case 20:
                        handleGeneralList();
                        return;
                    case 21:
                        handleGeneralPicker();
                        return;
                    case 22:
                        handleGeneralDetail();
                        return;
                    case 23:
                        handleSubmenuKeys();
                        return;
                    case 24:
                        handleAssignConfirm();
                        return;
                    case 25:
                        handleSlotKeys();
                        return;
                    case 26:
                        updateScoutResult();
                        return;
                    case 28:
                        updateMenu();
                        return;
                    case 31:
                        handleSettingsKeys();
                        return;
                    case 32:
                        updateShop();
                        return;
                    case 33:
                        updatePurchase();
                        return;
                    case 34:
                        updateBarracks();
                        return;
                    case 35:
                        return;
                    case 36:
                        updateNumberInput();
                        return;
                    case 37:
                        updateScoutConfirm();
                        return;
                    case 38:
                        updateRest();
                        return;
                    case 39:
                        handleItemTargetPicker();
                        return;
                    case 40:
                        handleMainMenuKeys();
                        return;
                    case 41:
                        handleRevivePrompt();
                        return;
                    case 42:
                        handleReturnKeys();
                        return;
                    case 43:
                        handleBoardKeys();
                        break;
                    case 44:
                        handleInventoryKeys();
                        return;
                    case 45:
                        handleMoreGames();
                        return;
                    case 46:
                        handleExitConfirm();
                        return;
                    case 100:
                        handleMissionKeys();
                        return;
                    default:
                        break;
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        graphics.drawImage(loadImage(0), 0, 0, 20);
        if (getWidth() == 360 && getHeight() == 360) {
            graphics.translate(60, 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(largeFont);
            if (introOn) {
                fillScreen(graphics, 0);
                drawProgressBar(graphics);
                return;
            }
            if (paused) {
                fillScreen(graphics, 0);
                graphics.setColor(16777215);
                graphics.drawString("\u6682\u505c", 240 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 160, 20);
                drawDownArrow(graphics, 240, 320);
                stopSound(currentSong, false);
                return;
            }
            if (menuOverlayOpen) {
                drawSaveDialog(graphics);
                return;
            }
            switch (currentScene) {
                case 1:
                    drawIntroFade(graphics);
                    break;
                case 2:
                    fillScreen(graphics, 0);
                    drawSoundOffPanel(graphics);
                    drawUpArrow(graphics, 0, 320);
                    drawDownArrow(graphics, 240, 320);
                    break;
                case 3:
                    drawSplash(graphics);
                    break;
                case 4:
                    drawPressAnyKey(graphics);
                    drawBubbles(graphics, 1);
                    break;
                case 5:
                case 6:
                    fillScreen(graphics, 0);
                    graphics.setColor(0);
                    scrollMessage();
                    drawMessage(graphics);
                    drawDownArrow(graphics, 240, 320);
                    break;
                case 7:
                    drawSoundSettings(graphics);
                    break;
                case 10:
                    drawBattle(graphics);
                    break;
                case 12:
                    drawRefillConfirm(graphics);
                    break;
                case 13:
                    exiting = true;
                    menuState++;
                    graphics.drawImage(loadImage(28), 0, 0, 20);
                    // blink the prompt: visible for half of every 8 frames
                    if (menuState % 8 >= 0 && menuState % 8 < 4) {
                        drawOutlinedString(graphics, "\u4efb\u610f\u952e\u8fd4\u56de",
                                (240 - largeFont.stringWidth("\u4efb\u610f\u952e\u8fd4\u56de")) / 2, 320 - largeFont.getHeight() * 3,
                                9991485, 16777215);
                    }
                    drawBubbles(graphics, 0);
                    break;
                case 14:
                    if (menuState < 120) {
                        menuState++;
                    }
                    break;
                case 15:
                    drawChestList(graphics);
                    break;
                case 16:
                    drawSquadMenu(graphics);
                    break;
                case 17:
                    drawItemMenu(graphics);
                    break;
                case 18:
                    drawTeamMenu(graphics);
                    break;
                case 19:
                    drawQuestMenu(graphics);
                    break;
                case 20:
                    drawGeneralList(graphics);
                    break;
                case 21:
                    drawGeneralPicker(graphics);
                    break;
                case 22:
                    drawGeneralDetail(graphics);
                    break;
                case 23:
                    drawPanelStats(graphics);
                    break;
                case 24:
                    drawAssignConfirm(graphics);
                    break;
                case 25:
                    drawItemSlots(graphics);
                    break;
                case 26:
                    drawScoutResult(graphics);
                    break;
                case 28:
                    drawMenu(graphics);
                    break;
                case 31:
                    drawSettingsMenu(graphics);
                    break;
                case 32:
                    drawShop(graphics);
                    break;
                case 33:
                    drawPurchase(graphics);
                    break;
                case 34:
                    drawBarracks(graphics);
                    break;
                case 36:
                    drawNumberInput(graphics);
                    break;
                case 37:
                    drawScoutConfirm(graphics);
                    break;
                case 38:
                    drawRest(graphics);
                    break;
                case 39:
                    drawItemTargetPicker(graphics);
                    break;
                case 40:
                    drawMainMenu(graphics);
                    drawBubbles(graphics, 1);
                    break;
                case 41:
                    drawRevivePrompt(graphics, findGeneralById(27));
                    break;
                case 42:
                    drawConfirmBox(graphics);
                    break;
                case 43:
                    drawBoardScene(graphics);
                    break;
                case 44:
                    drawInventoryMenu(graphics);
                    break;
                case 45:
                    drawMoreGamesPage(graphics);
                    break;
                case 46:
                    drawExitConfirm(graphics);
                    break;
                case 100:
                    drawMissionPanel(graphics);
                    break;
                default:
                    break;
            }
            if (!cutsceneOn) {
                if (isSpecialEvent) {
                    updateFade();
                    drawFadeMosaic(graphics);
                }
                if (blackout || dimCount >= 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if (effectOn) {
                    advanceTextDialog();
                    drawTextDialog(graphics);
                }
                if (bannerOn) {
                    updateScrollText();
                    drawScrollText(graphics);
                }
                if (eventDone) {
                    drawHintPanel(graphics);
                }
                if (infoOn) {
                    drawInfoFlash(graphics);
                }
                if (flickerOn) {
                    updateTileFlicker();
                }
                if (eventActive) {
                    drawFlashScreen(graphics);
                }
            }
            if (isFrameReady) {
                drawNameInput(graphics);
            }
            if (isButtonPressed) {
                drawBanner(graphics);
            }
            if (fadeActive) {
                drawFade(graphics);
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        graphics.drawString("\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6b64\u6a21\u5f0f",
                (360 - graphics.getFont().stringWidth("\u6b64\u6e38\u620f\u4e0d\u652f\u6301\u672c\u6a21\u5f0f")) / 2,
                (getHeight() - graphics.getFont().getHeight()) / 2, 0);
    }

    // Starts a full-screen color flash that repeats the given number of times.
    public static void startFlash(int times, int color) {
        flashColor = color;
        flashCount = 0;
        frameCount = 0;
        flashTotal = times;
        flashActive = true;
    }

    private static void stopFlash() {
        flashCount = 0;
        flashTotal = 0;
        flashActive = false;
    }

    private static void drawFlash(Graphics graphics) {
        if (flashCount < flashTotal) {
            if (frameCount % 3 > 0 && frameCount % 3 < 3) {
                fillAndFrameRect(graphics, 0, 0, 240, 320, flashColor, flashColor);
                return;
            }
            if (frameCount % 3 == 0) {
                flashCount++;
                return;
            }
        } else {
            stopFlash();
        }
    }

    public static void startFade(int step, int color, int maxAlpha, int alpha, int phase, boolean stopOnIn, boolean stopOnOut) {
        fadeStep = step;
        fadeColor = color;
        fadeMaxAlpha = maxAlpha;
        tintAlpha = alpha;
        fadePhase = phase;
        fadeStopOnOut = stopOnOut;
        fadeStopOnIn = stopOnIn;
        fadeActive = true;
    }

    private static void stopFade() {
        fadeStep = 0;
        fadeColor = 0;
        fadeMaxAlpha = 0;
        tintAlpha = 0;
        fadePhase = 0;
        fadeStopOnOut = false;
        fadeStopOnIn = false;
        fadeActive = false;
    }

    // Phase 0 raises the alpha up to the maximum, phase 1 lowers it back to zero;
    // each end is held for a few frames before switching.
    private static void drawFade(Graphics graphics) {
        if (fadePhase == 0) {
            tintAlpha += fadeStep;
            if (tintAlpha >= fadeMaxAlpha - fadeStep) {
                tintAlpha = fadeMaxAlpha;
                if (fadeHold++ >= 5) {
                    fadePhase = 1;
                    fadeHold = 0;
                    if (fadeStopOnIn) {
                        stopFade();
                    }
                }
            }
        } else if (fadePhase == 1) {
            tintAlpha -= fadeStep - 5;
            if (tintAlpha <= fadeStep - 5) {
                tintAlpha = 0;
                if (fadeHold++ >= 5) {
                    fadePhase = 0;
                    fadeHold = 0;
                    if (fadeStopOnOut) {
                        stopFade();
                    }
                }
            }
        }
        fadeColor = fadeColor & 0xffffff | tintAlpha << 24;
        fillRectTiled(graphics, 0, 0, 240, 320, fadeColor);
    }

    // Left-pads the number with zeros to the given length.
    private static String padNumber(int value, int length) {
        String text;
        int missing;
        if ((missing = length - (text = String.valueOf(value)).length()) > 0) {
            for (int i = 0; i < missing; i++) {
                text = new StringBuffer("0").append(text).toString();
            }
            return text;
        }
        return text;
    }

    private void drawBattle(Graphics graphics) {
        if (dialogOpen3) {
            drawCursorAnim(graphics);
        }
        if (pendingSpriteCount > 0) {
            for (int i = 0; i < pendingSpriteCount; i++) {
                int index = i + activeCount;
                swapObjects(actorCache, index, spriteCursor);
                actorCache[index].slotIndex = index;
                actorCache[spriteCursor].reset();
                collectActiveAt(index);
                spriteCursor++;
            }
            activeCount += pendingSpriteCount;
            pendingSpriteCount = 0;
        }
        for (int i = 0; i < activeCount; i++) {
            actorCache[i].update();
        }
        sortSprites(activeObjects, triggerCount);
        updateCamera(false);
        drawBackground();
        graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
        if (battleActive) {
            battleScene.render(graphics);
        }
        if (flashActive) {
            drawFlash(graphics);
        }
        for (int i = 0; i < triggerCount; i++) {
            if (activeObjects[i].kind != 28) {
                activeObjects[i].draw(graphics);
            }
        }
        drawBattleEffects(graphics);
        if (autoSave) {
            drawPetals(graphics);
        }
        autoUseItems();
        if (currentScreen != 53 && currentScreen != 50) {
            if (exiting) {
                return;
            }
            drawHud(graphics);
        }
        if (sceneMode == 1) {
            baseY = -1;
            return;
        }
        if (baseY == -1) {
            baseY = 0;
        }
    }

    // Handles player death and uses the quick items when HP or MP drops below a quarter.
    private void autoUseItems() {
        if (shopList != null) {
            Stats player;
            if ((player = findGeneralById(27)).hp <= 0) {
                if (!cutsceneOn && !stageCleared && !retreating && !cutscenePlaying && !bossDefeated) {
                    player.dead = true;
                    openRevivePrompt();
                    return;
                }
                return;
            }
            if (player.hp > 0 || player.mp > 0) {
                if (player.hp < player.maxHp / 4) {
                    if (shopList.findById(0) != null) {
                        useItem(shopList.findById(0), new Stats[]{generalTable[0]});
                        showBanner("\u81ea\u52a8\u56de\u8840");
                        Actor sprite;
                        (sprite = findObjectByKind(58)).setFlag(8, false);
                        sprite.setFlag(16, false);
                        sprite.variant = 2;
                        return;
                    }
                } else if (player.mp < player.maxMp / 4 && shopList.findById(1) != null) {
                    useItem(shopList.findById(1), new Stats[]{generalTable[0]});
                    showBanner("\u81ea\u52a8\u56de\u9b54");
                }
            }
        }
    }

    private void drawHud(Graphics graphics) {
        graphics.drawImage(loadImage(47), 10, 5, 20);
        graphics.drawImage(loadImage(75), 171, 10, 20);
        drawText(graphics, loadImage(76), new StringBuffer().append(gold).toString(), 188, 15, 8, 0);
        Stats player = findGeneralById(27);
        // bars blink when low and no quick item is left
        if (shopList.findById(0) == null && player.hp <= player.maxHp / 2) {
            hpBarColor = frameCount % 6 > 2 && frameCount % 6 < 6 ? 16711680 : 5185840;
        } else {
            hpBarColor = 16711680;
        }
        fillAndFrameRect(graphics, 55, 15, 85, 5, 0, 0);
        graphics.setClip(55, 15,
                85 - 85 * ((player == null ? 1 : player.maxHp) - (player == null ? 0 : player.hp)) / (player == null ? 1 : player.maxHp), 5);
        fillAndFrameRect(graphics, 55, 15, 85, 5, hpBarColor, hpBarColor);
        graphics.setClip(0, 0, 240, 320);
        if (shopList.findById(1) == null && player.mp <= player.maxMp / 2) {
            mpBarColor = frameCount % 6 > 2 && frameCount % 6 < 6 ? 40447 : 5185840;
        } else {
            mpBarColor = 40447;
        }
        fillAndFrameRect(graphics, 55, 24, 85, 5, 0, 0);
        graphics.setClip(55, 24,
                85 - 85 * ((player == null ? 1 : player.maxMp) - (player == null ? 0 : player.mp)) / (player == null ? 1 : player.maxMp), 5);
        fillAndFrameRect(graphics, 55, 24, 85, 5, mpBarColor, mpBarColor);
        graphics.setClip(0, 0, 240, 320);
        fillAndFrameRect(graphics, 60, 32, 81, 3, 0, 0);
        graphics.setClip(60, 32,
                81 - 81 * ((player == null ? 1 : player.expToNext) - (player == null ? 0 : player.exp)) / (player == null ? 1 : player.expToNext), 3);
        fillAndFrameRect(graphics, 60, 32, 81, 3, 16777215, 16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(loadImage(44), 63, 37, 20);
        drawText(graphics, loadImage(76), new StringBuffer().append(padNumber(player.level, 2)).toString(), 90, 41, 8, 0);
        // skill icons are lit when there is enough MP for them
        if (sceneMode == 0) {
            drawTile(graphics, 5, loadImage(87), 55, 294, 0, 20, 29, 26);
            if (player.mp >= 70 + 5 * (player.level - 1)) {
                drawTile(graphics, 0, loadImage(81), 84, 296, 0, 20, 24, 24);
            } else {
                drawTile(graphics, 0, loadImage(82), 84, 296, 0, 20, 24, 24);
            }
            if (player.mp >= 30 + 3 * (player.level - 1)) {
                drawTile(graphics, 2, loadImage(81), 132, 296, 0, 20, 24, 24);
            } else {
                drawTile(graphics, 2, loadImage(82), 132, 296, 0, 20, 24, 24);
            }
        } else if (sceneMode == 1) {
            drawTile(graphics, 6, loadImage(87), 55, 294, 0, 20, 29, 26);
            if (player.mp >= 100 + 12 * (player.level - 1)) {
                drawTile(graphics, 3, loadImage(81), 84, 296, 0, 20, 24, 24);
            } else {
                drawTile(graphics, 3, loadImage(82), 84, 296, 0, 20, 24, 24);
            }
            if (player.mp >= 50 + 10 * (player.level - 1)) {
                drawTile(graphics, 4, loadImage(81), 132, 296, 0, 20, 24, 24);
            } else {
                drawTile(graphics, 4, loadImage(82), 132, 296, 0, 20, 24, 24);
            }
        }
        if (baseY != -1) {
            drawTile(graphics, baseY, loadImage(87), 156, 294, 0, 20, 29, 26);
        } else if (baseY == -1) {
            drawTile(graphics, 4, loadImage(87), 156, 294, 0, 20, 29, 26);
        }
        graphics.drawImage(loadImage(42), 0, 289, 20);
        drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
        drawTile(graphics, 2, loadImage(43), 0, 309, 0, 20, 23, 11);
        drawTile(graphics, 3, loadImage(43), 217, 309, 0, 20, 23, 11);
        if (messageRepeats >= lastAction) {
            return;
        }
        // scroll the latest message from right to left
        if (messageX > -largeFont.stringWidth(labels[cursorX - 1])) {
            messageX -= 5;
        } else {
            messageRepeats++;
            messageX = 240;
        }
        fillAndFrameRect(graphics, 0, 50, 240, largeFont.getHeight(), 2832743, 2832743);
        drawOutlinedString(graphics, labels[cursorX - 1], messageX, 50, 1783400, 16777215);
    }

    private void updateBattle() {
        if (!battleActive && !inputLocked) {
            Actor playerSprite = findObjectByKind(27);
            Stats player = findGeneralById(27);
            if (isKeyPressedNow(64)) {
                openStatsPage();
                clearInput();
                return;
            }
            if (!inputLocked) {
                if (isKeyPressedNow(32)) {
                    openMenu();
                    clearInput();
                } else if (isKeyPressedNow(1048576)) {
                    if (sceneMode == 1) {
                        showBanner("\u5ba1\u5224\u4e4b\u62f3");
                        return;
                    }
                    baseY = baseY < baseX ? baseY + 1 : 0;
                    switch (baseY) {
                        case 0:
                            showBanner("\u6df7\u6c8c\u4e4b\u5203");
                            break;
                        case 1:
                            showBanner("\u653e\u9010\u4e4b\u65a7");
                            break;
                        case 2:
                            showBanner("\u6b32\u671b\u4e4b\u67aa");
                            break;
                        default:
                            break;
                    }
                } else if (isKeyPressedNow(524288)) {
                    sceneMode = sceneMode < currentStage ? sceneMode + 1 : 0;
                    resetPlayerAction(playerSprite);
                    switch (sceneMode) {
                        case 0:
                            showBanner("\u666e\u901a\u72b6\u6001");
                            break;
                        case 1:
                            showBanner("\u5929\u4f7f\u72b6\u6001");
                            break;
                        default:
                            break;
                    }
                }
                if (sceneMode == 1) {
                    if (isKeyPressedNow(16384)) {
                        triggerSpecialAttack(player);
                        return;
                    }
                    if (isKeyPressedNow(32768)) {
                        if (playerSprite.getAnimation() == 35) {
                            return;
                        }
                        if (player.mp >= 50 + 10 * (player.level - 1)) {
                            playerSprite.setState(35, true);
                            player.changeMp(-(50 + 10 * (player.level - 1)));
                            return;
                        }
                        showBanner("\u7f6a\u503c\u4e0d\u8db3");
                        return;
                    }
                } else if (sceneMode == 0) {
                    if (isKeyPressedNow(16384)) {
                        if (playerSprite.getAnimation() == 32) {
                            return;
                        }
                        if (player.mp >= 70 + 5 * (player.level - 1)) {
                            playerSprite.setState(32, true);
                            player.changeMp(-(70 + 5 * (player.level - 1)));
                            return;
                        }
                        showBanner("\u7f6a\u503c\u4e0d\u8db3");
                        return;
                    }
                    if (isKeyPressedNow(32768)) {
                        if (playerSprite.getAnimation() == 34) {
                            return;
                        }
                        if (player.mp >= 30 + 3 * (player.level - 1)) {
                            playerSprite.setState(34, true);
                            player.changeMp(-(30 + 3 * (player.level - 1)));
                            return;
                        }
                        showBanner("\u7f6a\u503c\u4e0d\u8db3");
                        return;
                    }
                    if (isKeyPressedNow(65536)) {
                        if (playerSprite.getAnimation() == 33) {
                            return;
                        }
                        if (player.mp >= 100 + 8 * (player.level - 1)) {
                            playerSprite.setState(33, true);
                            player.changeMp(-(100 + 8 * (player.level - 1)));
                            return;
                        }
                        showBanner("\u7f6a\u503c\u4e0d\u8db3");
                    }
                }
            }
            return;
        }
    }

    // Puts the player sprite back into the idle action of the current form.
    private static void resetPlayerAction(Actor sprite) {
        if (sceneMode == 1) {
            sprite.setState(27, true);
            return;
        }
        if (sceneMode == 0) {
            if (sprite.getAnimation() == 4 || sprite.getAnimation() == 7 || sprite.getAnimation() == 3 || sprite.getAnimation() == 20 || sprite.getAnimation() == 1) {
                return;
            }
            sprite.setState(0, true);
        }
    }

   // ---- revive prompt, save dialog, the party menus: team, squad, generals, items, quests ----
    public static int lastClock;
    public static int[] keyHistory;
    public static int turn;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean scrolling;
    public static boolean shaking;
    public static int cursorCol;
    public static int cursorRow;
    public static Actor playerActor;
    public static Actor targetActor;
    public static boolean battleOver;
    public static int battleResult;
    public static int battleReward;
    public static boolean victory;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static String[] menuItems;
    public int menuCursor;
    public boolean menuVisible;
    public static int[][] mapData;
    public static int[][] unitMap;
    public static int[][] terrainMap;
    public static int mapColumns;
    public static int[] rowOffsets;
    public static int mapRows;
    public static int selectedX;
    public static int selectedY;
    public static int menuOffsetX;
    public static int menuOffsetY;
    public static int menuTab;
    public static boolean nextTabFlash;
    public static boolean prevTabFlash;
    public Actor[] leaderActors = new Actor[3];
    public int squadCursor = 0;
    public int animCounter;
    public int selectedSquad;
    public int slotCursor;
    public int pickerRows = 3;
    public int pickerTop;
    public int pickerCursor;
    public int targetCursor;
    public static int confirmWidth;
    public static int confirmHeight;
    public static int confirmX;
    public static int confirmY;
    public int questScroll;
    public int questRows = 5;
    public int visibleRows = 3;
    public int listTop;
    public int listCursor;
    public Stats selectedGeneral;
    public static int marqueeX;
    public static int marqueeY;
    public int tickCounter;
    public static String[] questLines;
    public static final int SAVE_DIALOG_HEIGHT;
    public static final int SAVE_DIALOG_Y;
    public static final int SAVE_DIALOG_TEXT_Y;
    public static String marqueeText;
    public static ItemList activeList;
    public static Stats[] candidates;
    public static byte currentKind;
    public static int savedX;
    public static int savedY;

    private static void triggerSpecialAttack(Stats general) {
        if (general.mp >= 100 + 12 * (general.level - 1)) {
            if (Spawner.removed == Spawner.entries.size()) {
                Spawner.entries.removeAllElements();
                battleActive = false;
            }
            if (!battleActive) {
                for (int i = 0; i < actorCache.length; i++) {
                    if (actorCache[i].kind == 28) {
                        for (int slot = 0; slot < battleScene.slots.length; slot++) {
                            battleScene.slots[slot] = new Actor();
                            battleScene.slots[slot].frames = actorCache[i].frames;
                            battleScene.slots[slot].images = actorCache[i].images;
                            battleScene.slots[slot].setState(0, true);
                            battleScene.slots[slot].kind = 28;
                        }
                    }
                }
                playSound(3, 1);
                battleScene.spawnGrid(5);
                general.changeMp(-(100 + 12 * (general.level - 1)));
            }
            battleActive = true;
            return;
        }
        showBanner("\u7f6a\u503c\u4e0d\u8db3");
    }

    private void openRevivePrompt() {
        bossDefeated = true;
        enter((byte) 41, 4, null);
    }

    private void drawRevivePrompt(Graphics graphics, Stats general) {
        drawBattle(graphics);
        if (general.hp <= 0) {
            int boxHeight = largeFont.getHeight() * 2;
            int boxY = (320 - boxHeight) / 2;
            drawNineSlice(graphics, loadImage(25), 0, boxY, 240, boxHeight, 0);
            // Offer to buy a revive item when none is carried
            if (shopList.findById(2) == null) {
                drawOutlinedString(graphics, "\u662f\u5426\u8d2d\u4e70\u9053\u5177\u590d\u6d3b\uff1f",
                        (240 - largeFont.stringWidth("\u662f\u5426\u8d2d\u4e70\u9053\u5177\u590d\u6d3b\uff1f")) / 2,
                        boxY + largeFont.getHeight() / 2, 9991485, 16777215);
            } else {
                drawOutlinedString(graphics, "\u662f\u5426\u4f7f\u7528\u9053\u5177\u590d\u6d3b\uff1f",
                        (240 - largeFont.stringWidth("\u662f\u5426\u4f7f\u7528\u9053\u5177\u590d\u6d3b\uff1f")) / 2,
                        boxY + largeFont.getHeight() / 2, 9991485, 16777215);
            }
            graphics.drawImage(loadImage(42), 0, 289, 20);
            drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
            drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
            drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
        }
    }

    private void handleRevivePrompt() {
        if (isKeyPressedNow(64)) {
            bossDefeated = false;
            enter((byte) 13, 4, null);
            return;
        }
        if (isKeyPressedNow(32)) {
            bossDefeated = false;
            if (shopList.findById(2) == null) {
                openShop(0, 0);
                return;
            }
            openMenu();
            openMenuPage(1);
        }
    }

    private static void openSaveDialog() {
        loadImage(25);
        loadImage(42);
        loadImage(43);
        menuOverlayOpen = true;
    }

    private static void closeSaveDialog() {
        clearImageSlot(25);
        clearImageSlot(42);
        clearImageSlot(43);
        menuOverlayOpen = false;
    }

    private static void drawSaveDialog(Graphics graphics) {
        drawNineSlice(graphics, loadImage(25), 0, SAVE_DIALOG_Y, 240, SAVE_DIALOG_HEIGHT, 0);
        drawOutlinedString(graphics, "\u662f\u5426\u4fdd\u5b58?", 240 - largeFont.stringWidth("\u662f\u5426\u4fdd\u5b58?") >> 1,
                SAVE_DIALOG_TEXT_Y, 9991485, 16777215);
        graphics.drawImage(loadImage(42), 0, 289, 20);
        drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
        drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
        drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
    }

    private void handleSaveDialog() {
        if (isKeyPressedNow(176)) {
            boolean saved = saveGame();
            closeSaveDialog();
            openNameInput(saved ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25");
            return;
        }
        if (isKeyPressedNow(64)) {
            closeSaveDialog();
        }
    }

    private void openMenuPage(int page) {
        switch (page) {
            case 0:
                openTeamMenu();
                return;
            case 1:
                openItemMenu();
                return;
            case 2:
                openGeneralList();
                return;
            case 3:
                openQuestLog();
                break;
            case 4:
                squadCursor = 0;
                enter((byte) 23, 4, null);
                break;
            case 5:
                monsterList = monsterTemplates;
                monsterCount = monsterList.length;
                enter((byte) 25, 4, null);
                break;
            default:
                break;
        }
    }

    private void openMenu() {
        cutsceneOn = true;
        loadImage(84);
        loadImage(85);
        loadImage(42);
        loadImage(77);
        loadImage(43);
        loadImage(26);
        loadImage(86);
        storeMapPosition();
        menuTab = 0;
        openMenuPage(menuTab);
    }

    private void closeMenu() {
        cutsceneOn = false;
        clearImageSlot(84);
        clearImageSlot(42);
        clearImageSlot(43);
        clearImageSlot(77);
        clearImageSlot(85);
        clearImageSlot(26);
        clearImageSlot(86);
        restoreMapPosition(savedX, savedY);
        enter((byte) 10, 2, null);
    }

    private static void drawMenuFrame(Graphics graphics) {
        graphics.drawImage(loadImage(42), 0, 289, 20);
        drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
        drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
        drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
        fillAndFrameRect(graphics, 3, 4, 234, 312, 4536399, 9467251);
        fillAndFrameRect(graphics, 12, 12, 216, 296, 9467251, 4536399);
        graphics.translate(menuOffsetX, menuOffsetY);
        drawTile(graphics, menuTab, loadImage(85), 73, 22, 0, 20, 31, 52 / optionNames.length);
        int rightShift = 0;
        int leftShift = 0;
        // The arrow of the tab switched to is nudged outwards for one frame
        if (nextTabFlash) {
            rightShift = 5;
            nextTabFlash = false;
        }
        if (prevTabFlash) {
            leftShift = 5;
            prevTabFlash = false;
        }
        int leftArrowX = 40 - leftShift;
        int rightArrowX = 119 + rightShift;
        drawTile(graphics, 0, loadImage(26), leftArrowX, 18, 0, 20, 18, 20);
        drawTile(graphics, 0, loadImage(26), rightArrowX, 18, 2, 20, 18, 20);
    }

    private void exitTeamMenu() {
        closeMenu();
    }

    private void drawTeamMenu(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        int height = largeFont.getHeight();
        fillAndFrameRect(graphics, 22, 71 + squadCursor * height, 118, height, 4536399, 9467251);
        for (int i = 0; i < heroes.length; i++) {
            Stats leader = generalAt(heroes[i].equipSlots[0]);
            drawOutlinedString(graphics, new StringBuffer("\u7b2c").append(i + 1).append("\u961f").toString(), 33, 71 + i * height, 9467251, 16777215);
            drawOutlinedString(graphics, leader == null ? "\u65e0" : leader.name, 75, 71 + i * height, 9467251, 16777215);
        }
        drawScrollThumb(graphics, heroes.length, squadCursor);
        drawOutlinedString(graphics, new StringBuffer("\u5175\u529b:").append(heroes[squadCursor].value).append("/").append(heroes[squadCursor].maxValue).toString(),
                22, marqueeY, 4536399, 16777215);
        graphics.translate(-menuOffsetX, -menuOffsetY);
        if (animCounter++ > 99) {
            animCounter = 0;
        }
    }

    private void handleTeamMenu() {
        if (isKeyPressedNow(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = boxY2;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(1026)) {
            menuTab++;
            if (menuTab > boxY2) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(260)) {
            squadCursor--;
            if (squadCursor < 0) {
                squadCursor = heroes.length - 1;
                return;
            }
        } else if (isKeyPressedNow(2056)) {
            squadCursor++;
            if (squadCursor > heroes.length - 1) {
                squadCursor = 0;
                return;
            }
        } else {
            if (isKeyPressedNow(64)) {
                exitTeamMenu();
                return;
            }
            if (isKeyPressedNow(176)) {
                openSquad(squadCursor);
            }
        }
    }

    private void openSquad(int squadIndex) {
        this.selectedSquad = squadIndex;
        slotCursor = 0;
        enter((byte) 16, 4, null);
    }

    private void backToTeamMenu() {
        enter((byte) 18, 4, null);
    }

    private void drawSquadMenu(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        graphics.setColor(1159654);
        int height = largeFont.getHeight();
        Reserve squad = heroes[selectedSquad];
        fillAndFrameRect(graphics, 22, 71 + slotCursor * height, 118, height, 4536399, 9467251);
        for (int slot = 0; slot < 3; slot++) {
            Stats member = generalAt(squad.equipSlots[slot]);
            drawOutlinedString(graphics, slot == 0 ? "\u4e3b\u5c06" : "\u526f\u5c06", 33, 71 + slot * height, 9467251, 16777215);
            drawOutlinedString(graphics, member == null ? "\u65e0" : member.name, 75, 71 + slot * height, 9467251, 16777215);
        }
        drawOutlinedString(graphics, "\u8865\u5145\u5175\u529b", 33, 71 + 3 * height, 9467251, 16777215);
        drawScrollThumb(graphics, 4, slotCursor);
        drawOutlinedString(graphics, new StringBuffer("\u5175\u529b:").append(squad.value).append("/").append(squad.maxValue).toString(),
                22, marqueeY, 4536399, 16777215);
        graphics.translate(-menuOffsetX, -menuOffsetY);
    }

    private void handleSquadMenu() {
        if (isKeyPressedNow(176)) {
            if (slotCursor < 3) {
                if (slotCursor == 0 && squadCursor == 0) {
                    openNameInput("\u672c\u961f\u4e3b\u5c06\u65e0\u6cd5\u53d8\u66f4");
                    return;
                }
                openGeneralPicker();
                return;
            }
            openRefillConfirm();
            return;
        }
        if (isKeyPressedNow(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = boxY2;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(1026)) {
            menuTab++;
            if (menuTab > boxY2) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(260)) {
            slotCursor--;
            if (slotCursor < 0) {
                slotCursor = 3;
                return;
            }
        } else if (isKeyPressedNow(2056)) {
            slotCursor++;
            if (slotCursor > 3) {
                slotCursor = 0;
                return;
            }
        } else if (isKeyPressedNow(64)) {
            backToTeamMenu();
        }
    }

    private void openGeneralPicker() {
        pickerTop = 0;
        pickerCursor = 0;
        candidates = listGeneralsOfKind(true);
        enter((byte) 21, 4, null);
    }

    private void closeGeneralPicker() {
        candidates = null;
        enter((byte) 16, 4, null);
    }

    private void drawGeneralPicker(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        int height = largeFont.getHeight();
        if (candidates != null) {
            for (int index = this.pickerTop; index < this.pickerTop + pickerRows && index < candidates.length; index++) {
                int y = 71 + (index - pickerTop) * height;
                if (index == pickerCursor) {
                    graphics.setColor(1159654);
                    fillAndFrameRect(graphics, 22, y, 118, height, 4536399, 9467251);
                }
                drawOutlinedString(graphics, candidates[index].name, 33, y, 9467251, 16777215);
                drawOutlinedString(graphics, new StringBuffer("Lv").append(candidates[index].level).toString(), 100, y, 9467251, 16777215);
            }
            if (candidates.length > 0) {
                drawScrollThumb(graphics, candidates.length, pickerCursor);
            } else {
                drawOutlinedString(graphics, "\u65e0\u6b66\u5c06", 33, 71, 9467251, 16777215);
            }
        }
        graphics.translate(-menuOffsetX, -menuOffsetY);
    }

    private void handleGeneralPicker() {
        if (isKeyPressedNow(64)) {
            closeGeneralPicker();
            return;
        }
        if (candidates != null) {
            if (isKeyPressedNow(260)) {
                if (pickerCursor > 0) {
                    pickerCursor--;
                    if (pickerCursor < pickerTop) {
                        pickerTop--;
                        return;
                    }
                } else {
                    pickerCursor = candidates.length - 1;
                    pickerTop = candidates.length - visibleRows;
                    if (pickerTop < 0) {
                        pickerTop = 0;
                        return;
                    }
                }
            } else if (isKeyPressedNow(2056)) {
                if (pickerCursor >= candidates.length - 1) {
                    pickerCursor = 0;
                    pickerTop = 0;
                    return;
                }
                pickerCursor++;
                if (pickerCursor > pickerTop + visibleRows - 1) {
                    pickerTop++;
                    return;
                }
            } else if (isKeyPressedNow(176)) {
                openAssignConfirm();
            }
        }
    }

    private void openAssignConfirm() {
        enter((byte) 24, 4, null);
    }

    private void closeAssignConfirm() {
        enter((byte) 21, 4, null);
    }

    private void drawAssignConfirm(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        graphics.translate(-menuOffsetX, -menuOffsetY);
        String question = new StringBuffer("\u662f\u5426\u4efb\u547d").append(candidates[pickerCursor].name).append("\uff1f").toString();
        drawNineSlice(graphics, loadImage(25), confirmX, confirmY, confirmWidth, confirmHeight, 0);
        drawOutlinedString(graphics, question, 240 - largeFont.stringWidth(question) >> 1, confirmY + 10, 9991485, 16777215);
    }

    private void handleAssignConfirm() {
        if (isKeyPressedNow(64)) {
            closeAssignConfirm();
            return;
        }
        if (isKeyPressedNow(176)) {
            equipSkill((byte) candidates[pickerCursor].id, new int[]{squadCursor, slotCursor});
            // Rebuild the leader sprites of all squads
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].equipSlots[0] != -1) {
                    leaderActors[i] = spawnObject(generalAt(heroes[i].equipSlots[0]).rarity, 0, false);
                } else {
                    leaderActors[i] = null;
                }
            }
            closeGeneralPicker();
        }
    }

    private void openRefillConfirm() {
        enter((byte) 12, 4, null);
    }

    private void closeRefillConfirm() {
        enter((byte) 16, 4, null);
    }

    private void drawRefillConfirm(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        graphics.translate(-menuOffsetX, -menuOffsetY);
        String reserve = new StringBuffer("\u540e\u5907\u5175\u529b:").append(reserveTroops).toString();
        drawNineSlice(graphics, loadImage(25), confirmX, confirmY, confirmWidth, confirmHeight, 0);
        drawOutlinedString(graphics, "\u662f\u5426\u8865\u5145\u5175\u529b\uff1f", 240 - largeFont.stringWidth("\u662f\u5426\u8865\u5145\u5175\u529b\uff1f") >> 1,
                confirmY + 10, 9991485, 16777215);
        drawOutlinedString(graphics, reserve, 240 - largeFont.stringWidth(reserve) >> 1, confirmY + 10 + largeFont.getHeight(), 9991485, 16777215);
    }

    private void handleRefillConfirm() {
        if (isKeyPressedNow(64)) {
            closeRefillConfirm();
            return;
        }
        if (isKeyPressedNow(176)) {
            closeRefillConfirm();
            refillSquad(heroes[selectedSquad]);
        }
    }

    private static void refillSquad(Reserve squad) {
        int missing = squad.remaining();
        if (reserveTroops >= missing) {
            squad.addValue(missing);
            reserveTroops -= missing;
            openNameInput("\u961f\u4f0d\u5175\u529b\u5df2\u52a0\u6ee1");
            return;
        }
        squad.addValue(reserveTroops);
        reserveTroops = 0;
        openNameInput("\u540e\u5907\u5175\u6570\u91cf\u4e0d\u8db3");
    }

    private void openItemMenu() {
        openItemPage(shopList.filterByTypes(new int[]{0, 1}), 3, 25);
        enter((byte) 17, 4, null);
    }

    private void exitItemMenu() {
        closeMenu();
    }

    private void drawItemMenu(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        Goods[] items = activeList.slots;
        int top = activeList.top;
        int count = activeList.count;
        int pageSize = activeList.window;
        int cursor = activeList.index;
        int height = largeFont.getHeight();
        if (count > 0) {
            fillAndFrameRect(graphics, 22, 71 + (cursor - top) * height, 118, graphics.getFont().getHeight(), 4536399, 9467251);
            int index;
            for (int row = 0; row < pageSize && (index = top + row) < count; row++) {
                if (cursor == index) {
                    // Scroll the description of the selected item
                    if (marqueeX > 22 - graphics.getFont().stringWidth(marqueeText)) {
                        marqueeX -= 3;
                    } else {
                        marqueeX = 150;
                    }
                    graphics.setClip(22, marqueeY, 130, height);
                    drawOutlinedString(graphics, marqueeText, marqueeX, marqueeY, 4536399, 16777215);
                    graphics.setClip(0, 0, 240, 320);
                }
                items[index].drawIcon(graphics, 33, 71 + row * height);
                drawOutlinedString(graphics, items[index].name, 52, 71 + row * height, 9467251, 16777215);
                drawOutlinedString(graphics, padNumber(items[index].count, 2), 113, 71 + row * height, 9467251, 16777215);
            }
            drawScrollThumb(graphics, count, cursor);
        } else {
            graphics.translate(-menuOffsetX, -menuOffsetY);
            drawOutlinedString(graphics, "\u65e0\u9053\u5177", 240 - largeFont.stringWidth("\u65e0\u9053\u5177") >> 1,
                    320 - largeFont.getHeight() >> 1, 9467251, 16777215);
        }
        if (shopList.findById(2) == null && findGeneralById(27).hp <= 0) {
            openNameInput("\u6ca1\u6709\u53ef\u590d\u6d3b\u836f\u54c1");
            enter((byte) 13, 4, null);
        }
        graphics.translate(-menuOffsetX, -menuOffsetY);
    }

    private void handleItemMenu() {
        if (isKeyPressedNow(64)) {
            exitItemMenu();
            return;
        }
        if (isKeyPressedNow(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = boxY2;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(1026)) {
            menuTab++;
            if (menuTab > boxY2) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (!activeList.isEmpty()) {
            if (activeList.step()) {
                updateSelectedItem();
                return;
            }
            if (isKeyPressedNow(176)) {
                if (activeList.current().slot == 0) {
                    openItemTargetPicker();
                    return;
                }
                openNameInput("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
            }
        }
    }

    private void openItemTargetPicker() {
        targetCursor = 0;
        candidates = listGeneralsOfKind(false);
        enter((byte) 39, 4, null);
    }

    private void closeItemTargetPicker() {
        candidates = null;
        enter((byte) 17, 4, null);
    }

    private void drawItemTargetPicker(Graphics graphics) {
        drawItemMenu(graphics);
        drawNineSlice(graphics, loadImage(25), confirmX, confirmY, confirmWidth, confirmHeight, 0);
        drawOutlinedString(graphics, "\u662f\u5426\u4f7f\u7528\uff1f", 240 - largeFont.stringWidth("\u662f\u5426\u4f7f\u7528\uff1f") >> 1,
                confirmY + 10, 9991485, 16777215);
    }

    private void handleItemTargetPicker() {
        if (!isKeyPressedNow(64)) {
            if (candidates == null || !isKeyPressedNow(176)) {
                return;
            }
            Goods item = activeList.current();
            // Revive items work only on fallen generals, the others only on living ones
            if (candidates[targetCursor].dead) {
                if (item.subType == 2) {
                    useItem(item, new Stats[]{candidates[targetCursor]});
                    openNameInput(new StringBuffer(String.valueOf(candidates[targetCursor].name)).append("\u590d\u6d3b\u4e86").toString());
                } else {
                    openNameInput("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
                }
            } else if (item.subType == 2) {
                openNameInput("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
            } else if (item.hp > 0 && item.mp > 0) {
                useItem(item, new Stats[]{candidates[targetCursor]});
                openNameInput("\u56de\u590d\u8840\u548c\u9b54");
            } else if (item.hp > 0) {
                useItem(item, new Stats[]{candidates[targetCursor]});
                openNameInput(new StringBuffer("\u56de\u590d\u751f\u547d\u529b ").append(item.hp).toString());
            } else if (item.mp > 0) {
                useItem(item, new Stats[]{candidates[targetCursor]});
                openNameInput(new StringBuffer("\u56de\u590d\u9b54\u529b ").append(item.mp).toString());
            }
        }
        closeItemTargetPicker();
    }

    private void exitQuestMenu() {
        questLines = null;
        closeMenu();
    }

    private void drawQuestMenu(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        graphics.setClip(33, 62, 176, rowHeight * questRows);
        if (questLines != null) {
            for (int i = 0; i < questLines.length; i++) {
                drawOutlinedString(graphics, questLines[i], 33, 62 + i * rowHeight + questScroll * rowHeight, 9467251, 16777215);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        int pages = questLines.length / questRows;
        if (questLines.length % questRows != 0) {
            pages++;
        }
        drawScrollThumb(graphics, pages, -questScroll / questRows);
        String label = eventId < 0 ? "" : missions[eventId].label;
        if (marqueeX > 22 - largeFont.stringWidth(new StringBuffer("\u4efb\u52a1\u540d\u79f0:").append(label).toString())) {
            marqueeX -= 3;
        } else {
            marqueeX = 150;
        }
        graphics.setClip(22, 156, 130, 20);
        drawOutlinedString(graphics, new StringBuffer("\u4efb\u52a1\u540d\u79f0:").append(label).toString(), marqueeX, marqueeY, 4536399,
                16777215);
        graphics.setClip(0, 0, 240, 320);
    }

    private void handleQuestMenu() {
        if (isKeyPressedNow(260)) {
            if (questScroll <= -1) {
                questScroll += 5;
                return;
            }
        } else if (isKeyPressedNow(2056)) {
            if (questScroll >= -questLines.length + questLines.length % questRows + 1) {
                questScroll -= 5;
                return;
            }
        } else {
            if (isKeyPressedNow(513)) {
                menuTab--;
                if (menuTab < 0) {
                    menuTab = boxY2;
                }
                prevTabFlash = true;
                openMenuPage(menuTab);
                return;
            }
            if (isKeyPressedNow(1026)) {
                menuTab++;
                if (menuTab > boxY2) {
                    menuTab = 0;
                }
                nextTabFlash = true;
                openMenuPage(menuTab);
                return;
            }
            if (isKeyPressedNow(64)) {
                exitQuestMenu();
            } else if (isKeyPressedNow(176)) {
                confirmBoardPoint();
            }
        }
    }

    private void exitGeneralList() {
        closeMenu();
    }

    private void drawGeneralList(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        int height = largeFont.getHeight();
        for (int index = this.listTop; index < this.listTop + visibleRows && index < generalTable.length; index++) {
            int y = 71 + (index - listTop) * height;
            if (index == listCursor) {
                graphics.setColor(1159654);
                fillAndFrameRect(graphics, 22, y, 118, height, 4536399, 9467251);
            }
            drawOutlinedString(graphics, generalTable[index].name, 33, y, 9467251, 16777215);
            drawOutlinedString(graphics, new StringBuffer("Lv").append(generalTable[index].level).toString(), 100, y, 9467251, 16777215);
        }
        drawScrollThumb(graphics, generalTable.length, listCursor);
        graphics.translate(-menuOffsetX, -menuOffsetY);
    }

    private void handleGeneralList() {
        if (isKeyPressedNow(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = boxY2;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(1026)) {
            menuTab++;
            if (menuTab > boxY2) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(260)) {
            if (listCursor > 0) {
                listCursor--;
                if (listCursor < listTop) {
                    listTop--;
                    return;
                }
            } else {
                listCursor = generalTable.length - 1;
                listTop = generalTable.length - visibleRows;
                if (listTop < 0) {
                    listTop = 0;
                    return;
                }
            }
        } else if (isKeyPressedNow(2056)) {
            if (listCursor >= generalTable.length - 1) {
                listCursor = 0;
                listTop = 0;
                return;
            }
            listCursor++;
            if (listCursor > listTop + visibleRows - 1) {
                listTop++;
                return;
            }
        } else {
            if (isKeyPressedNow(64)) {
                exitGeneralList();
                return;
            }
            // Only generals of the player's own side can be inspected
            if (isKeyPressedNow(176) && generalTable[listCursor].element == currentKind) {
                showGeneralDetail(generalTable[listCursor]);
            }
        }
    }

    private void showGeneralDetail(Stats selectedGeneral) {
        this.selectedGeneral = selectedGeneral;
        spawnObject(this.selectedGeneral.rarity, 0, false);
        enter((byte) 22, 4, null);
    }

    private void closeGeneralDetail() {
        selectedGeneral = null;
        enter((byte) 20, 4, null);
    }

    private void drawGeneralDetail(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        int height = largeFont.getHeight();
        drawOutlinedString(graphics, selectedGeneral.name, 33, 63, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u7b49\u7ea7 ").append(selectedGeneral.level).toString(), 33, 63 + height, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u751f\u547d ").append(selectedGeneral.hp).append("/").append(selectedGeneral.maxHp).toString(),
                33, 63 + 2 * height, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u7f6a\u503c ").append(selectedGeneral.mp).append("/").append(selectedGeneral.maxMp).toString(),
                33, 63 + 3 * height, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u653b\u51fb ").append(selectedGeneral.range).toString(), 33, 63 + 4 * height, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u7ecf\u9a8c ").append(selectedGeneral.exp).append("/").append(selectedGeneral.expToNext).toString(),
                22, marqueeY, 4536399, 16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.translate(-menuOffsetX, -menuOffsetY);
    }

    private void handleGeneralDetail() {
        if (isKeyPressedNow(64)) {
            closeGeneralDetail();
        } else if (isKeyPressedNow(176)) {
            confirmOption();
        }
    }

    private void openTeamMenu() {
        squadCursor = 0;
        animCounter = 0;
        enter((byte) 18, 4, null);
    }

    private void leaveMenu() {
        closeMenu();
    }

   // ---- submenus, weapon panel, settings, map board, mission panel, intro, the game loop ----

  public static boolean recordPanelOpen;

  public static String[] goodsLabels;
  public static String[] statDescs;
  public static int helpCount;
  public static int fontHeight;

  public static int stateTimer;
  public static int stateCounter;
  public static int[] stateValues;
  public static boolean stateFlag;
  public static boolean stateLocked;
  public static boolean cursorVisible;
  public static Actor currentEntity;
  public static boolean messageShown;
  public static int messageTimer;
  public static int messageY;
  public static int dialogColor;
  public static int dialogTimer;
  public static boolean dialogCentered;
  public static boolean dialogModal;
  public static boolean dialogVisible;
  public static int transitionStep;

  //labels of the weapon panel
  public String[] statNames = new String[]{
    "等级", "攻击力", "经验", "升级"
  };
  public int[] costTable2 = {1000, 1000, 5000, 10000, 0};
  public byte terrainType;
  public int pendingCount;
  public int hitX;
  public int hitY;
  public static boolean isPlaying;
  public static int[] keyEvents;
  public static long startTime;
  public static int statusCode;
  public static int scrollTick;
  public static int baseRow;
  
  /**
  * Draws the stats page: the highlight bar behind the selected row, the values of entry 27,
  * the row labels, the scroll thumb and the scrolling description line.
  * @param g - the root graphics context for the current Canvas
  */
  private void drawPanelStats(Graphics g) {
    Stats stats = findGeneralById(27);
    
    //bg
    drawBattle(g);
    drawMenuFrame(g);
    //end of bg
    
    //textHeight == the font's height
    int textHeight = g.getFont().getHeight();

    //below line makes box behind whichever stats we're showing
    fillAndFrameRect(g, 22, 61 + squadCursor * fontHeight, 118, textHeight - 3, 4536399, 9467251);
    
    //below lines draw the stats themselves at the appropriate 'spots'
    drawText(g, loadImage('M'), stats.level + "", 133, 66, 5, 1);
    drawText(g, loadImage('M'), stats.hp + "", 133, 61 + fontHeight + 5, 5, 1);
    drawText(g, loadImage('M'), stats.mp + "", 133, 61 + 2 * fontHeight + 5, 5, 1);
    drawText(g, loadImage('M'), stats.speed + "", 133, 61 + 3 * fontHeight + 5, 5, 1);
    drawText(g, loadImage('M'), stats.cooldown + "", 133, 61 + 4 * fontHeight + 5, 5, 1);
    
    //below for loop draws the stats labels 
    for(int row = 0; row < goodsLabels.length; ++row) {
      drawOutlinedString(g, goodsLabels[row], 33, 61 + row * fontHeight, 9467251, 16777215);
    }

    drawScrollThumb(g, helpCount, squadCursor);
    
    //below lines scroll the description of the selected row across the bottom line,
    //restarting from the right once it has left the box
    if (marqueeX > 22 - g.getFont().stringWidth(statDescs[squadCursor])) {
      marqueeX -= 3;
    } else {
      marqueeX = 150;
    }

    g.setClip(22, marqueeY, 130, fontHeight);
    drawOutlinedString(g, statDescs[squadCursor], marqueeX, marqueeY, 4536399, 16777215);
    g.setClip(0, 0, 240, 320);
    if (tickCounter++ > 99) {
      tickCounter = 0;
    }

  }
  
  /**
  * Basic key input handling for the stats portion of the game.
  * 513 and 1026 switch tabs, 260 and 2056 move the cursor, 64 leaves the page.
  */
  private void handleSubmenuKeys() {
    if (isKeyPressedNow(513)) {
      menuTab--;
      if (menuTab < 0) {
        menuTab = boxY2;
      }

      prevTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(1026)) {
      menuTab++;
      if (menuTab > boxY2) {
        menuTab = 0;
      }

      nextTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(260)) {        //direction key scroll up
      squadCursor--;
      if (squadCursor < 0) {
        squadCursor = helpCount - 1;
      } 
    } else if (isKeyPressedNow(2056)) {       //direction key scroll down
      squadCursor++;
      if (squadCursor > helpCount - 1) {
        squadCursor = 0;
      }
    } else if (isKeyPressedNow(64)) {
      closeMenu();
    }

  }

  private void confirmOption() {
    this.enter((byte)44, 4, (Object[])null);
  }

  private void cancelOption() {
    this.closeMenu();
  }

  //weapon names
  public String[] weaponNames = new String[]{
    "混沌之刃","放逐之斧","欲望之枪", "审判之拳"
  };

  /**
  * Draws the weapon panel: the browsed weapon (tab 0) or the selected one (tab 1)
  * with its level, attack, experience and upgrade cost.
  */
  private void drawInventoryMenu(Graphics g) {
    drawBattle(g);
    drawMenuFrame(g);
    generalPool.currentValue();
  
        
    fillAndFrameRect(g, 21, 156, 131, 22, 9467251, 9467251);
    
    if (sceneMode == 0) {
      terrainType = generalPool.stages[baseY];
      pendingCount = generalPool.values[baseY];
      hitX = generalPool.accumulated[baseY];
      hitY = costTable2[terrainType];
      fillAndFrameRect(g, 15 + 3, 63, 208 / weaponNames.length - 6, 110, 4536399, 4536399);
      drawTile(g, baseY, loadImage(86), 15, 63, 0, 20, 208 / weaponNames.length, 110);
      drawOutlinedString(g, weaponNames[baseY], 15 + 208 / weaponNames.length, 63 + 3, 9467251, 16777215);
      drawScrollThumb(g, baseX + 1, baseY);
    } else if (sceneMode == 1) {
      terrainType = generalPool.stages[generalPool.slotCount];
      pendingCount = generalPool.values[generalPool.slotCount];
      hitX = generalPool.accumulated[generalPool.slotCount];
      hitY = costTable2[terrainType];
      fillAndFrameRect(g, 15 + 3, 63, 208 / weaponNames.length - 6, 110, 4536399, 4536399);
      drawTile(g, generalPool.slotCount, loadImage(86), 15, 63, 0, 20, 208 / weaponNames.length, 110);
      drawOutlinedString(g, weaponNames[generalPool.slotCount], 15 + 208 / weaponNames.length - 5, 63 + 10, 9467251, 16777215);
      drawScrollThumb(g, 1, 0);
    }
 
    for(int row = 0; row < statNames.length; ++row) {
      drawOutlinedString(g, statNames[row], 15 + 208 / weaponNames.length, 63 + 10 + lineHeight + row * (lineHeight + 1), 9467251, 16777215);
    }
    drawText(g, loadImage('M'), terrainType + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + lineHeight, 5, 1);
    drawText(g, loadImage('M'), pendingCount + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + 2 * lineHeight + 2, 5, 1);
    drawText(g, loadImage('M'), hitX + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + 3 * lineHeight + 4, 5, 1);
    drawText(g, loadImage('M'), hitY + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + 4 * lineHeight + 6, 5, 1);
  }

  private void handleInventoryKeys() {
    if (isKeyPressedNow(513)) {
      menuTab--;
      if (menuTab < 0) {
        menuTab = boxY2;
      }

      prevTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(1026)) {
      menuTab++;
      if (menuTab > boxY2) {
        menuTab = 0;
      }

      nextTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(260)) {       //direction key scroll up
      if (sceneMode == 1) {
        return;
      }
      baseY = baseY > 0 ? --baseY : baseX;
    } else if (isKeyPressedNow(2056)) {       //direction key scroll down
      if (sceneMode == 1) {
        return;
      }
      baseY = baseY < baseX ? ++baseY : 0;
    } else if (isKeyPressedNow(64)) {
      cancelOption();
    }

  }

  public Marker[] monsterList;        
  public int monsterCount;
  public int maxItems = 4;
  public int attackPower;         //selected row of the list

  private void clearItemList() {
    monsterList = null;
    monsterCount = 0;

    this.enter((byte) 18, 4, (Object[]) null);
  }

  /**
  * Item list page: draws the background and walks the visible rows up to the selected one.
  * @param g - the root graphics context for the current Canvas
  */
  private void drawItemSlots(Graphics g) {
    drawBattle(g);
    drawMenuFrame(g);

    if (monsterCount != 0) {
      for(int position = attackPower; position < attackPower + maxItems; position++) {
        if (position >= monsterList.length) {
          return;
        }

        //selected row
        if (position == confirmedCount) {
          fillAndFrameRect(g, 22, 61 + (position - attackPower) * fontHeight, 118, fontHeight - 3, 4536399, 9467251);
          if (scrollTick < 22 - g.getFont().stringWidth(monsterList[position].text)) {
            scrollTick = baseRow;
          }
          g.setClip(22, marqueeY, 130, fontHeight);
          drawOutlinedString(g, monsterList[position].text, scrollTick, marqueeY, 4536399, 16777215);
          g.setColor(1159654);
          g.setClip(0, 0, 240, 320);
          scrollTick -= 3;
        }
        drawOutlinedString(g, monsterList[position].name, 33, 61 + (position - attackPower) * fontHeight, 9467251, 16777215);
      }
    }
  }

  private void handleSlotKeys() {
    if (isKeyPressedNow(513)) {
      menuTab--;
      if (menuTab < 0) {
        menuTab = boxY2;
      }

      prevTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(1026)) {
      menuTab++;
      if (menuTab > boxY2) {
        menuTab = 0;
      }

      nextTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(64)) {
      clearItemList();
    } else if (monsterCount > 0) {
      //below are scroll checks to update the selection and the first visible row,
      //wrapping around at both ends of the list
      if (isKeyPressedNow(260)) {        //direction key scroll up
        if (confirmedCount > 0) {
          confirmedCount--;
          if (confirmedCount < attackPower) {
            attackPower--;
          }
        } else {
          confirmedCount = monsterCount - 1;
          attackPower = monsterCount - maxItems;
          if (attackPower < 0)
          {
            attackPower = 0;
          }
        }

        scrollTick = baseRow;
      } else if (isKeyPressedNow(2056)) {                  //direction key scroll down
        if (confirmedCount < monsterCount - 1) {
          confirmedCount++;
          if (confirmedCount > attackPower + maxItems - 1) {
            attackPower++;
          }
        } else {
          confirmedCount = 0;
          attackPower = 0;
        }

        scrollTick = baseRow;
      }
    }

  }

  /*
  ====================================================SETTINGS===========================================================
  */

  private void openStatsPage() {
    cutsceneOn = true;
    storeMapPosition();
    this.enter((byte)31, 4, (Object[])null);
  }

  private void cancelStatsPage() {
    this.closeMenu();
  }               //marker offsets on the board

  private void drawSettingsMenu(Graphics g) {
    drawBattle(g);
    drawMenuFrame(g);
    
    //highlight bar behind the selected option
    fillAndFrameRect(g, 22, 68 + bgIndex * bottomBarHeight, 118, g.getFont().getHeight(), 4536399, 9467251);
    
    //one label per option
    for(int row = 0; row < itemKindCount; ++row) {
      drawOutlinedString(g, noteTexts[row], 33, 68 + row * bottomBarHeight, 9467251, 16777215);
    }
    
    //on/off state of the second option
    drawOutlinedString(g, audioReady ? "开" : "关", 113, 68 + bottomBarHeight, 9467251, 16777215);
     
    //scroll thumb for settings menu
    drawScrollThumb(g, itemKindCount, bgIndex);
  }

  private void handleSettingsKeys() {
    if (isKeyPressedNow(513)) {
      menuTab--;
      if (menuTab < 0) {
        menuTab = boxY2;
      }

      prevTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(1026)) {
      menuTab++;
      if (menuTab > boxY2) {
        menuTab = 0;
      }

      nextTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(260)) {        //direction key scroll up
      bgIndex--;
      if (bgIndex < 0) {
        bgIndex = itemKindCount - 1;
        return;
      }
    } else if (isKeyPressedNow(2056)) {       //direction key scroll down
      bgIndex++;
      if (bgIndex > itemKindCount - 1) {
        bgIndex = 0;
        return;
      }
    } else if (isKeyPressedNow(176)) { 
      switch (bgIndex)
      {
      case 0:
        cancelStatsPage();
        break;
      case 1:
        audioReady = !audioReady;
        if (audioReady) {
          playSound(currentSong, currentLoops);
        } else {
          stopCurrentSound();
        }
        break;
      case 2:
        this.enter((byte)6, 4, (Object[])null);
        break;
      case 3:
        setConfirmExit(false);
      }
    } else if (isKeyPressedNow(64)) {
      cancelStatsPage();
    }

  }

  /**
  * Stores the current marker, centres the board horizontally on it and opens the board screen.
  */
  private void confirmBoardPoint() {
    grid[mapWidth2][0] = hitCount;
    grid[mapWidth2][1] = debugLevel;

    if (anchorScreenX + grid[mapWidth2][0] < boxX + boxWidth / 2) {
      anchorScreenX += boxX + boxWidth / 2 - (anchorScreenX + grid[mapWidth2][0]);
    } else if (anchorScreenX + grid[mapWidth2][0] > boxX + boxWidth / 2) {
      anchorScreenX -= anchorScreenX + grid[mapWidth2][0] - (boxX + boxWidth / 2);
    }

    lastTick = cameraX;
    isPlaying = true;

    loadImage(keyEvents[lastTick]);
    stopCurrentSound();

    this.enter((byte)43, 4, (Object[])null);
  }

  /**
  * Closes the board screen and releases its image.
  */
  private void cancelBoardPoint() {
    clearImageSlot(keyEvents[lastTick]);
    isPlaying = false;

    playSound(currentSong, currentLoops);
    this.closeMenu();
  }

  //____________________________________board__________________________________
   

  private void drawBoardScene(Graphics g) {
    drawBattle(g);
    g.drawImage(loadImage(42), 0, 289, 20);
    drawTile(g, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
    drawTile(g, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
    drawTile(g, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
    drawNineSlice(g, loadImage(25), boxX, boxY, boxWidth, boxHeight, 0);
    fillAndFrameRect(g, boxX + 15, boxY + 15, boxWidth - 30, boxHeight - 30, 0, 0);
    g.setClip(boxX + 16, boxY + 16, boxWidth - 32, boxHeight - 32);
    g.drawImage(loadImage(keyEvents[lastTick]), anchorScreenX, anchorScreenY, 20);
    g.setColor(16711680);
    if (frameCount % 6 > 2 && frameCount % 6 < 6) {
      g.fillArc(anchorScreenX + grid[mapWidth2][0] - 3, anchorScreenY + grid[mapWidth2][1] - 3, 6, 6, 0, 360);
    }
    //legend below the board
    fillAndFrameRect(g, boxX + 25, boxY + boxHeight - largeFont.getHeight() * 4, 8, 8, 16776960, 16777215);
    fillAndFrameRect(g, boxX + 25, boxY + boxHeight - largeFont.getHeight() * 3, 8, 8, 16711680, 16777215);
    fillAndFrameRect(g, boxX + 25, boxY + boxHeight - largeFont.getHeight() * 2, 8, 8, 255, 16777215);
    drawOutlinedString(g, "出口", boxX + 25 + 10, boxY + boxHeight - largeFont.getHeight() * 4 - 6, 0, 16777215);
    drawOutlinedString(g, "关底", boxX + 25 + 10, boxY + boxHeight - largeFont.getHeight() * 3 - 6, 0, 16777215);
    drawOutlinedString(g, "记录点", boxX + 25 + 10, boxY + boxHeight - largeFont.getHeight() * 2 - 6, 0, 16777215);
    g.setClip(0, 0, 240, 320);
  }

  private void handleBoardKeys() {
    if (isKeyHeld(513)) {
      anchorScreenX -= 3;
    } else if (isKeyHeld(1026)) {
      anchorScreenX += 3;
    } else if (isKeyHeld(260)) {
      anchorScreenY -= 3;
    } else if (isKeyHeld(2056)) {
      anchorScreenY += 3;
    } else if (isKeyPressedNow(64)) {
      cancelBoardPoint();
    }
  }

  /**
  * Draws the scroll thumb on the right side of a menu, sized by the number of entries
  * and placed at the current entry.
  * @param g - the root graphics context for the current Canvas
  */
  private static void drawScrollThumb(Graphics g, int countInMenu, int currentPos) {
    final int frameH = 89;
    int sectionHeight = frameH / countInMenu;
    int newFrameY = 63 + currentPos * sectionHeight;
    final int frameX = 145;

    final int frameW = 7;

    //last entry: pin the thumb to the bottom of the track
    if (countInMenu - 1 == currentPos) {
      fillAndFrameRect(g, frameX, 63 + frameH - sectionHeight - 1, frameW, sectionHeight, 9467251, 4536399);
    }
    else {
      fillAndFrameRect(g, frameX, newFrameY, frameW, sectionHeight, 9467251, 4536399);
    }
  }

  private void closeRecordPanel() {
    recordPanelOpen = false;
    this.enter((byte)10, 2, (Object[])null);
  }

  //record panel
  private void drawMissionPanel(Graphics g) {
    drawBattle(g);
    Record record = missions[eventId];
    record.getClass();          //throws when no record is loaded for the event
  }

  private void handleMissionKeys() {
    if (isKeyPressedNow(64)) {
      closeRecordPanel();
      clearInput();
    }
  }
  
  //the introduction
  private void drawIntroFade(Graphics g) {
    ++statusCode;
    if (statusCode > 45) {
      this.enter((byte)2, 6, (Object[])null);
    } else {
      fillScreen(g, 16777215);
      if (statusCode < 45) {
        g.drawImage(loadImage(74), 120, 160, 3);
      }
    }
  }

  public final void run() {
    while(!this.paused2) {
      try {
        updateKeyStates();
        updateInput();
        startTime = System.currentTimeMillis();
        frameCount = frameCount + 1 > 5000 ? 0 : frameCount + 1;

        if (introOn) {
          updateTransition();
        } else {
          repaint();
          serviceRepaints();
          limitFrameRate(60);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    stopSound(currentSong, true);
    this.game.quit();
  }
  
  /**
  * Sleeps away the rest of the frame so that each frame lasts at least the given time.
  * @param desiredFPS - target frame duration in milliseconds
  */
  private static void limitFrameRate(int desiredFPS) {
    startTime = System.currentTimeMillis() - startTime;

    //frame finished early: sleep for the remaining time
    if (startTime < desiredFPS) {
      try {
        Thread.sleep((long) (desiredFPS - startTime));
      } catch (InterruptedException e) {
        e.printStackTrace();
      } 
    } else {
      Thread.yield();
    }
  }

   // ---- scripts, screen states and transitions, message pages ----

	public static Font titleFont;
	public static boolean debug;
	public static Spawner scene;
	public static Vector eventQueue;
	public static Actor linkSource;
	public static Actor linkTarget;
	public static boolean linkActive;
	public static int[] battleParams;
	public static int animFrame3;
	public static int animSpeed;
	public static int animPhase;
	public static boolean musicOn;
	public static boolean soundOn;
	public static int panelCursor;
	public static int panelTop;
	public static int panelSize;
	public static boolean panelDirty;
	public static String[] panelLines;
	public int selectX;
	public int selectY;
	public int selectIndex;
	public static int scrollX;
	public static int scrollY;
	public static int colorTimer; // 脚本变量
	public static int itemCursor2; // 脚本条数
	public static int hoveredItem; // 当前脚本
	public static int hoveredSlot; // 当前指令
	public static short[][][] mapTiles; // [脚本][指令][参数]
	public static short[] scriptIds;
	public static boolean isDirty; // 脚本运行中
	public static boolean isInventoryOpen; // 指令首次执行
	public static int loopLimit;
	public static int loopCount;
	public static boolean hidden;
	private byte encounterRate;
	private byte moveSpeed;
	public int transitionFlags;
	public boolean isEnemyTurn;
	public boolean animated;
	public int roundIndex = 0;
	public int roundStep = 1;
	public static String[] helpTexts;
	public static int helpIndex;
	public static int helpScroll;
	public static boolean helpVisible;
	public static Image messageImage;
	public static boolean talkDone;
	public static boolean choiceDone;
	public static boolean captionDone;
	public static boolean selectionDone;
	public static boolean effectDone;
	public static boolean fadeDone;
	public static boolean flashDone;
	public static boolean quakeDone;
	public static boolean timerDone;
	public static boolean cameraMoving;
	public static boolean actorMoveDone;
	public static byte[] paletteBytes;
	public static int tickCount;

	private static void runOpcode(short[] cmd) {
		if (isFrameReady) {
			return;
		}
		switch (cmd[0]) {
		case 9: { // 对话
			short kind = cmd[4];
			if (isInventoryOpen) {
				switch (kind) {
				case 0:
					openTextDialog(loadString(cmd[1]), loadString(cmd[2]), cmd[3]);
					break;
				case 1:
					openNameInput(loadString(cmd[2]));
					break;
				case 2:
					openScrollText(loadString(cmd[2]));
					break;
				default:
					break;
				}
				isInventoryOpen = false;
				return;
			}
			switch (kind) {
			case 0:
				if (talkDone) {
					closeTextDialog();
					advance();
				}
				return;
			case 1:
				if (choiceDone) {
					advance();
				}
				return;
			case 2:
				if (captionDone) {
					closeScrollText();
					advance();
				}
				return;
			default:
				break;
			}
			return;
		}
		case 10: // 等待按键
			if (isKeyPressedNow(1 << cmd[1])) {
				advance();
			}
			return;
		case 11:
			if (isInventoryOpen) {
				startEffect(cmd[1]);
				isInventoryOpen = false;
				return;
			}
			if (effectDone) {
				advance();
			}
			return;
		case 12:
			if (isInventoryOpen) {
				followTarget(getObject(cmd[1]), cmd[2] == 1);
				isInventoryOpen = false;
				return;
			}
			if (actorMoveDone) {
				advance();
			}
			return;
		case 13: {
			short kind = cmd[1];
			if (isInventoryOpen) {
				switch (kind) {
				case 0:
					startFade(cmd[2]);
					break;
				case 1:
					startInfoFlash(cmd[2]);
					break;
				case 2:
					startCursorAnim(cmd[2]);
					break;
				default:
					break;
				}
				isInventoryOpen = false;
				return;
			}
			switch (kind) {
			case 0:
				if (fadeDone) {
					endFade();
					advance();
				}
				return;
			case 1:
				if (flashDone) {
					stopInfoFlash();
					advance();
				}
				return;
			case 2:
				if (quakeDone) {
					stopCursorAnim();
					advance();
				}
				return;
			default:
				break;
			}
			return;
		}
		case 14:
			if (claimMission(cmd[1], cmd[2], cmd[3])) {
				advance();
			}
			return;
		case 15:
			if (releaseMission(cmd[1])) {
				advance();
			}
			return;
		case 16:
			if (obtainItem(cmd[1], true)) {
				advance();
			}
			return;
		case 17:
			if (discardItem(cmd[1])) {
				advance();
			}
			return;
		case 18:
			if (isInventoryOpen) {
				startTileFlicker(cmd[2]);
				isInventoryOpen = false;
				return;
			}
			if (timerDone) {
				advance();
			}
			return;
		case 19:
			advance();
			return;
		case 20:
			advance();
			requestScreen(cmd[1], cmd[2], cmd[3]);
			return;
		case 21: { // 播放音乐
			short song = cmd[1];
			if (cmd[2] == 0) {
				stopCurrentSound();
				playSound(song, -1);
			} else {
				stopCurrentSound();
			}
			advance();
			return;
		}
		case 22:
			advance();
			frameCounter = -1;
			lastKeys = -1;
			keyStates = new int[spriteCount];
			cachedIds = new int[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				keyStates[i] = actorCache[i].offsetX;
				cachedIds[i] = actorCache[i].zOrder;
			}
			gridH = cmd[2];
			initBattle();
			if (gridH != 0) {
				battleParams = new int[cmd[3]];
				for (int i = 0; i < battleParams.length; i++) {
					battleParams[i] = cmd[4 + i];
				}
				return;
			}
			findObjectByKind(10).setFlag(16, true);
			return;
		case 23:
			maxLevel = cmd[1];
			for (int i = 0; i < spriteCount; i++) {
				actorCache[i].onUse();
			}
			advance();
			return;
		case 24: {
			Actor actor = getObject(cmd[1]);
			if (isInventoryOpen) {
				actor.setFlag(8, cmd[2] != 0);
				actor.setFlag(128, cmd[2] != 0);
				actor.setFlag(16, cmd[3] == 0);
				if (cmd[4] == 0) {
					cursorIndex = Actor.player.offsetX;
					cursorY = Actor.player.offsetY;
				}
				isInventoryOpen = false;
				return;
			}
			advance();
			return;
		}
		case 25: {
			Actor actor = getObject(cmd[1]);
			actor.setFlag(8, cmd[2] != 0);
			actor.setFlag(128, cmd[2] != 0);
			actor.setFlag(16, cmd[3] == 0);
			advance();
			return;
		}
		case 26: {
			Actor first = getObject(cmd[1]);
			Actor second = getObject(cmd[2]);
			first.setFlag(8, cmd[3] != 0);
			first.setFlag(128, cmd[3] != 0);
			if (first.offsetY > second.offsetY) {
				first.setFlag(16, cmd[4] == 0);
				second.setFlag(8, cmd[5] != 0);
				advance();
				return;
			}
			return;
		}
		case 27:
			if (Actor.player != null && frameCounter == -1 && lastKeys == -1) {
				Actor.player.offsetX = cmd[1];
				Actor.player.zOrder = cmd[2];
				Actor.player.offsetY = Actor.player.zOrder;
			}
			advance();
			return;
		case 28:
			generalTable[cmd[1]].element = (byte) cmd[2];
			Main.core.unequipSkill((byte) cmd[1]);
			advance();
			return;
		case 29: {
			short index = cmd[1];
			generalTable[index].level = (byte) cmd[2];
			try {
				applyStats(generalTable[index]);
			} catch (GameException e) {
			}
			generalTable[index].changeHp(generalTable[index].maxHp);
			generalTable[index].changeMp(generalTable[index].maxMp);
			generalTable[index].exp = 0;
			break;
		}
		case 30:
			if (isInventoryOpen) {
				openSaveDialog();
				isInventoryOpen = false;
				return;
			}
			if (!menuOverlayOpen) {
				break;
			}
			return;
		case 31:
			advance();
			Main.core.enter((byte) 14, 7, null);
			return;
		case 32:
			if (isInventoryOpen) {
				openHintPanel(cmd[1], cmd[2] == 0, loadString(cmd[3]));
				isInventoryOpen = false;
				return;
			}
			if (selectionDone) {
				break;
			}
			return;
		case 33: { // 重复动作
			Actor actor = getObject(cmd[1]);
			if (isInventoryOpen) {
				loopLimit = cmd[3];
				loopCount = 0;
				actor.setState(cmd[2], true);
				isInventoryOpen = false;
				return;
			}
			if (actor != null) {
				if (loopCount > loopLimit) {
					break;
				}
				if (actor.finished) {
					loopCount++;
					return;
				}
				return;
			}
			advance();
			return;
		}
		case 34:
			cameraLocked = cmd[1] == 0;
			break;
		case 35: { // 金钱增减
			short amount = cmd[2];
			if (cmd[1] == 0) {
				addGold(amount);
			} else {
				addGold(-amount);
			}
			advance();
			return;
		}
		case 36:
			if (isInventoryOpen) {
				Main.core.startCamera(cmd[1], cmd[2], cmd[3]);
				isInventoryOpen = false;
				return;
			}
			if (!cameraMoving) {
				break;
			}
			return;
		case 37:
			if (cmd[1] == 0) {
				openShop(cmd[2], cmd[3]);
			} else {
				Main.core.openBarracks(cmd[2], cmd[3], cmd[4]);
			}
			advance();
			return;
		case 38: {
			int amount = cmd[2] == 0 ? (int) cmd[3] : -cmd[3];
			switch (cmd[1]) {
			case 0:
				addExperience(amount);
				advance();
				return;
			case 1:
				coins += amount;
				advance();
				return;
			default:
				advance();
				return;
			}
		}
		case 39: {
			Actor actor = getObject(cmd[1]);
			if (actor.kind == 2) {
				actor.setFlag(8, cmd[2] != 0);
			}
			advance();
			return;
		}
		case 40: { // 拾取物品
			Actor actor = getObject(cmd[1]);
			actor.setFlag(8, false);
			if (cmd[2] == 0) {
				switch (actor.getAnimation()) {
				case 1:
					obtainItem(0, false);
					openNameInput("拾取1血瓶");
					break;
				case 2:
					obtainItem(1, false);
					openNameInput("拾取1魔瓶");
					break;
				case 3:
					openNameInput("拾取" + cmd[3] + "金");
					addGold(cmd[3]);
					break;
				case 4:
					openNameInput("拾取" + cmd[4] + "金");
					addGold(cmd[4]);
					break;
				case 5:
					openNameInput("拾取" + cmd[5] + "金");
					addGold(cmd[5]);
					break;
				case 9:
					obtainItem(2, false);
					openNameInput("拾取1复活药瓶");
					break;
				default:
					break;
				}
				if (actor.kind == 26) { // 宝箱
					actor.setState(6, true);
				}
			}
			advance();
			return;
		}
		case 41:
			messageRepeats = 0;
			messageX = 240;
			cursorX = cmd[1];
			lastAction = cmd[2];
			advance();
			return;
		case 42:
			battleFlag = cmd[1] == 0;
			autoSave = cmd[2] == 0;
			if (autoSave) {
				initPetals();
			}
			advance();
			return;
		case 43:
			cameraX = cmd[1];
			mapWidth2 = cmd[2];
			hitCount = cmd[3];
			debugLevel = cmd[4];
			advance();
			return;
		case 44:
			currentStage = cmd[1];
			if (cmd[2] == 0) {
				Actor hero = findObjectByKind(27);
				if (currentStage == 0) {
					sceneMode = 0;
				} else if (currentStage == 1) {
					sceneMode = 1;
				}
				resetPlayerAction(hero);
			}
			baseX = cmd[3];
			if (cmd[4] == 0 && sceneMode == 0) {
				if (baseX == 0) {
					baseY = 0;
				} else if (baseX == 1) {
					baseY = 1;
				} else if (baseX == 2) {
					baseY = 2;
				}
			}
			advance();
			return;
		case 45: {
			Actor target = getObject(cmd[1]);
			battleWon = cmd[2] == 0;
			Actor hero = findObjectByKind(27);
			hero.setState(24, true);
			cursorIndex = target.offsetX;
			cursorY = target.offsetY;
			advance();
			return;
		}
		case 46:
			linkSource = getObject(cmd[1]);
			linkTarget = getObject(cmd[2]);
			linkActive = cmd[3] == 0;
			advance();
			return;
		case 47: {
			Actor actor = getObject(cmd[1]);
			if (actor.kind == 27) {
				if (cmd[3] == 0) {
					actor.facing = Actor.FACE_LEFT;
				} else if (cmd[3] == 1) {
					actor.facing = Actor.FACE_RIGHT;
				}
				if (cmd[2] == 0) {
					if (sceneMode == 0) {
						actor.setState(0, true);
					} else if (sceneMode == 1) {
						actor.setState(28, true);
					}
				}
			}
			advance();
			return;
		}
		default:
			return;
		}
		advance();
	}

	private static int readScripts(int p) { // 返回读取后的位置
		if (p == 0) {
			return p + 1;
		}
		itemCursor2 = readByte(paletteBytes, p);
		p++;
		mapTiles = new short[itemCursor2][][];
		scriptIds = new short[itemCursor2];
		for (int i = 0; i < mapTiles.length; i++) {
			scriptIds[i] = readShort2(paletteBytes, p);
			p += 2;
			short count = readShort2(paletteBytes, p); // 指令条数
			p += 2;
			mapTiles[i] = new short[count][];
			for (int j = 0; j < count; j++) {
				byte opcode = readByte(paletteBytes, p);
				p++;
				int numParams = readByte(paletteBytes, p) + 1;
				p++;
				mapTiles[i][j] = new short[numParams];
				mapTiles[i][j][0] = opcode;
				for (int k = 1; k < numParams; k++) {
					mapTiles[i][j][k] = readShort2(paletteBytes, p);
					p += 2;
				}
			}
		}
		return p;
	}

	public static void startScript(int scriptIndex) {
		isDirty = true;
		hoveredItem = scriptIndex;
		hoveredSlot = 0;
		isInventoryOpen = true;
	}

	private static void stopScript() {
		isDirty = false;
		hoveredSlot = -1;
		hoveredItem = -1;
		isInventoryOpen = false;
	}

	public static void runCurrent() {
		if (!isDirty) {
			return;
		}
		runInstruction(mapTiles[hoveredItem][hoveredSlot]);
	}

	private static void runInstruction(short[] instr) {
		switch (instr[0]) {
		case -1: // 空语句
			advance();
			return;
		case 0: { // 赋值.变量.运算.来源.来源值
			short property = instr[1];
			short type = instr[2];
			switch (instr[3]) {
			case 0: // 常量
				flags[property] = calculate(flags[property], type, instr[4]);
				break;
			case 1: // 变量
				flags[property] = calculate(flags[property], type, flags[instr[5]]);
				break;
			default:
				break;
			}
			advance();
			return;
		}
		case 1: { // 条件判断
			boolean result = false;
			short property = instr[1];
			short type = instr[2];
			switch (instr[3]) {
			case 0: // 常量
				result = compare(flags[property], type, instr[4]);
				break;
			case 1: // 变量
				result = compare(flags[property], type, flags[instr[5]]);
				break;
			default:
				break;
			}
			if (result) { // 为真
				advance();
				return;
			}
			hoveredSlot = instr[instr.length - 1]; // 为假
			advance();
			return;
		}
		case 2: // Jump.目标指令
			hoveredSlot = instr[1];
			advance();
			return;
		case 3:
			advance();
			return;
		case 4:
			advance();
			return;
		case 5:
			hoveredSlot = instr[1];
			advance();
			return;
		case 6:
			hoveredSlot = instr[1];
			advance();
			return;
		case 7: // 停止
			stopScript();
			return;
		case 8: { // 触发
			Actor a = getObject(hoveredItem);
			a.triggerLinked(instr[1]);
			return;
		}
		default:
			runOpcode(instr);
			return;
		}
	}

	private static void advance() {
		isInventoryOpen = true;
		hoveredSlot++;

		if (hoveredSlot < (mapTiles[hoveredItem].length - 1)) {
			runInstruction(mapTiles[hoveredItem][hoveredSlot]);
			return;
		}
		stopScript();
	}

	private static boolean compare(int v1, int type, int v2) {
		switch (type) {
		case 0: // 小于<
			return v1 < v2;
		case 1: // 小于等于<=
			return v1 <= v2;
		case 2: // 大于>
			return v1 > v2;
		case 3: // 大于等于>=
			return v1 >= v2;
		case 4: // 等于==
			return v1 == v2;
		case 5: // 不等于!=
			return v1 != v2;
		default:
			return false;
		}
	}

	private static short calculate(int v1, int type, int v2) {
		int ret = v1;
		switch (type) {
		case 0: // 赋值
			ret = v2;
			break;
		case 1: // 加
			ret = v1 + v2;
			break;
		case 2: // 减
			ret = v1 - v2;
			break;
		case 3: // 乘
			ret = v1 * v2;
			break;
		case 4: // 除
			ret = v1 / v2;
			break;
		case 5: // 求余
			ret = v1 % v2;
			break;
		case 6:
			ret = v1 + v2;
			break;
		case 7: // 绝对值
			ret = Math.abs(v2);
			break;
		case 8: // and
			ret = v1 & v2;
			break;
		case 9: // OR
			ret = v1 | v2;
			break;
		case 10: // 异或
			ret = v1 ^ v2;
			break;
		case 11: // 取反
			ret = ~v2;
			break;
		case 12: // 左移
			ret = v1 << v2;
			break;
		case 13: // 右移
			ret = v1 >> v2;
			break;
		default:
			break;
		}
		if (ret > 0x7fff) {
			throw new NumberFormatException("数据溢出");
		}
		return (short) ret;
	}

	public final void hideNotify() {
		hidden = true;
		paused = true;
		stopSound(currentSong, false);
	}

	public final synchronized void showNotify() {
		hidden = false;
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	private void enter(byte b, int kind, Object[] list) {
		clearInput();
		transitionFlags = kind;
		if ((kind & 0x8) != 0) {
			stopCurrentSound();
		}
		statusCode = 0;

		moveSpeed = b; // 将要进行显示的界面
		encounterRate = currentScene;
		animated = (kind & 0x1) != 0;
		startTransition();
	}

	private void startTransition() {
		isEnemyTurn = false;
		introOn = true;

		roundIndex = 0;
		roundStep = 1;
		if (animated) {
			loadImage(48); // 进度条图片
			// 启动进度条线程
			new Thread() {
				public final GameCanvas owner;

				{
					this.owner = GameCanvas.this;
				}

				public final void run() {
					while (owner.roundIndex != 168) {
						owner.roundIndex += owner.roundStep;
						if (owner.isEnemyTurn) {
							if (owner.animated) {
								owner.roundStep += 8;
								if (owner.roundStep > 8) {
									owner.roundStep = 8;
								}
							} else {
								owner.roundIndex = 168;
							}
						}
						if (owner.roundIndex > 168) {
							owner.roundIndex = 168;
						}
						try {
							if (Runtime.getRuntime().freeMemory() < 10000) {
								System.gc();
							}
							owner.repaint();
							owner.serviceRepaints();
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	private static void fadeOut() {
		clearImageSlot(48);
	}

	private void updateTransition() {
		if (!isEnemyTurn) {
			if ((transitionFlags & 0x2) != 0) { // 清理场景
				endCommand(encounterRate);
			}
			if ((transitionFlags & 0x4) != 0) {
				handleCommand(moveSpeed);
			}
			if (animated == false) {
				roundIndex = 166;
			}
			isEnemyTurn = true;
		}

		if ((isEnemyTurn && roundIndex >= 168) || !animated) {
			introOn = false;
			clearInput();
			currentScene = moveSpeed;
			roundIndex = 168;

			resetList();
			fadeOut();
			if ((transitionFlags & 0x10) != 0) {
				playSound(currentSong, currentLoops); // 如果需要,恢复播放音乐
			}
		}
	}

	private void drawProgressBar(Graphics g) { // 进度条绘制
		if (!animated) {
			return;
		}
		g.setColor(0xba1a1a);
		g.fillRect(31 + 4, 290 + 4, roundIndex, 12);
		g.drawImage(loadImage(48), 16 + 0, 277, Graphics.TOP | Graphics.LEFT);
	}

	private static void showMessage(String str, boolean clear, boolean halt,
			Image image) {
		helpTexts = wrapText(str, largeFont, 240, '^');
		helpIndex = helpTexts.length * lineHeight;
		helpScroll = 320;
		helpVisible = clear;
		messageImage = image;
	}

	private static void scrollMessage() {
		helpScroll -= 2;
		if (helpScroll + helpIndex < 0) {
			helpScroll = 320;
		}
	}

	private static void clearMessage() {
		helpTexts = null;
		releaseImage(messageImage);
		messageImage = null;
	}

	private static void drawMessage(Graphics g) {
		if (helpVisible) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		}
		if (messageImage != null) {
			g.drawImage(messageImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
		for (int i = 0; i < helpTexts.length; i++) {
			g.setColor(0xffffff);
			g.drawString(helpTexts[i], 120, i * lineHeight + helpScroll, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void drawTiledImage(Graphics g, Image image, int x, int y) {
		if (animPhase < animSpeed) {
			animPhase++;

			int i = animFrame3 - 1;

			while (--i >= 0) {
				drawImageClipped(g, image, x, y + (i * animSpeed), 0,
						i * animSpeed, image.getWidth(), animPhase);
			}
			return;
		}
		g.drawImage(image, x, y, 0);
	}

	private static void drawImageClipped(Graphics g, Image i, int x, int y,
			int ax, int ay, int w, int h) {
		g.setClip(x, y, w, h);
		g.drawImage(i, x - ax, y - ay, 0);
		g.setClip(0, 0, 240, 320);
	}

   // ---- text dialog, name input, banners, floating texts, hints, fades and flashes, missions ----
	public static final int chineseCharWidth;
	public static Vector bubbles;
	public static Vector dropList;
	public static int listSize;	
	public static int screenHeight;
	public static int spareValue;
	public static int bossTimer;
	public static boolean highlightUp;
	public static boolean hasSound; 
    public Actor[] partyMembers = new Actor[3];
    public int partyCursor = 0;
    public int animFrame;
    public int cardCursor;
    public int menuWidth;
    public int cardLimit = 3;
    public int cardCount;
    public int itemCursor;
    public static int dialogBoxHeight;
    public static int dialogBoxWidth;
    public static int battleTick;
    public static int portraitSide;

	public static String[] messageLines;
	public static char[][] glyphRows;
	public static final int glyphWidthLimit;
	public static int stageIndex;
	public static int enemyCount;
	public static int enemyIndex;
	public static int bossFlag;
	public static int shopIndex;
	public static boolean isShopReady;

	
	
	public static final int panelInnerWidth;
	public static final int panelX;
	public static final int rightPanelX;
	public static Image portrait;
	public static int[] frameIds;
    public static String playerName;
    public static int playerIndex;
    public static int nameCursor;
    
    public static final int buttonWidth;
    public static final int buttonX;
    public static final int buttonTextX;
	public static String lastMessage;
	public static int messageIndex;
	public static boolean messageDone;
	public int cooldownMax = 250;

	public int[][] statBonuses;

	public int bonusIndex;
	public static int focusedButton;
	public static byte battleMode;
	public static int battleTurn2;
	public int dropChance;
	public static int goldDrop;
	public static int eventIndex;
	public static String[] eventNames;
	public static int eventStep;
	public static int eventCount;
    public static int eventTimer;
	public static String[] eventTexts;
    public static int eventTarget;
    public static boolean eventFinished;
    public static Image eventImage;
    public static int eventX;
    public static int eventY;
    public static int eventWidth;
    public static int overlayAlpha;
    public static int dialogIndex;
    public static int dialogCount;
    public static int cursorStep;
    public static int cursorDir;
    public static final int[] dirDx;
    public static final int[] dirDy;
    public static int tileX;
    public static int tileY;
    public static int cameraX2;
    public static int cameraY;
    
	
	
	private static void openTextDialog(String text, String fullText, int side) {
		if (side != 0) {
			portrait = loadImage(frameIds[side - 1]);
		}
		effectOn = true;
		talkDone = false;
		portraitSide = side;
		largeFont.stringWidth(text);
		messageLines = new String[2];
		glyphRows = new char[2][];
		stageIndex = 0;
		enemyCount = 0;
		isShopReady = false;
		splitTextLines(fullText);
		loadNextTextLine();
		if (portrait != null) {
			animSpeed = 6;
			animFrame3 = portrait.getHeight() / 5;
			animPhase = 0;
		}
		clearInput();
	}


	private static void closeTextDialog() {
		clearImageSlot(25);
		effectOn = false;
		talkDone = true;
		portrait = null;
		if (portraitSide != 0) {
			clearImageSlot(frameIds[portraitSide - 1]);
		}
		messageLines = null;
		glyphRows = null;
	}


	private static void drawTextDialog(Graphics graphics) {
		if (effectOn) {
			drawNineSlice(graphics, loadImage(25), 0, panelX, 240,
					panelInnerWidth, 0);
			if (portraitSide != 0) {
				if (portraitSide == 1) {

					drawTiledImage(graphics, portrait, 0, panelX - portrait.getHeight());
				} else {
					drawTiledImage(graphics, portrait, 240 - portrait.getWidth(),
							panelX - portrait.getHeight());
				}
			}

			for (int i = 0; i < enemyIndex; i++) {
				char ch; // '&' marks a highlighted character whose glyph is in the second row
				if ((ch = glyphRows[0][i]) == '&') {
					drawOutlinedChar(graphics, glyphRows[1][i], 18 + i
							% glyphWidthLimit * chineseCharWidth, rightPanelX
							+ i / glyphWidthLimit * lineHeight + 2, 9991485,
							16776960);
				} else {
					drawOutlinedChar(graphics, glyphRows[0][i], 18 + i
							% glyphWidthLimit * chineseCharWidth, rightPanelX
							+ i / glyphWidthLimit * lineHeight + 2, 9991485,
							16777215);
				}
			}
			if (shopIndex++ > bossFlag && enemyIndex < glyphRows[0].length) {
				enemyIndex++;
				shopIndex = 0;
			}
		}
	}


	private static void advanceTextDialog() {
		if (isKeyPressedNow(144)) {
			clearInput();
			if (enemyIndex < glyphRows[0].length) {
				enemyIndex = glyphRows[0].length;
			} else if (isShopReady) {
				talkDone = true;
			} else {
				loadNextTextLine();
			}
		}
	}


	// '\u2227' starts and '\u2228' ends a highlighted run; highlighted characters
	// go to the second line behind an '&' placeholder in the first.
	private static void splitTextLines(String source) {
		StringBuffer buffer = new StringBuffer(source);
		StringBuffer textBuffer = new StringBuffer();
		StringBuffer markBuffer = new StringBuffer();
		int flag = 1;
		for (int i = 0; i < buffer.length(); i++) {
			char ch;
			if ((ch = buffer.charAt(i)) == '\u2227') {
				flag = 0;
			} else if (ch == '\u2228') {
				flag = 1;
			} else if (flag != 0) {
				textBuffer.append(ch);
				markBuffer.append(' ');
			} else {
				textBuffer.append('&');
				markBuffer.append(ch);
			}
		}
		messageLines[0] = textBuffer.toString();
		messageLines[1] = markBuffer.toString();
	}


	private static void loadNextTextLine() {
		enemyIndex = 0;
		glyphRows[0] = new char[glyphWidthLimit * 2];
		stageIndex = enemyCount;
		enemyCount += glyphRows[0].length;
		if (enemyCount >= messageLines[0].length()) {
			enemyCount = messageLines[0].length();
			isShopReady = true;
		}
	    glyphRows[0] = messageLines[0].substring(stageIndex, enemyCount).toCharArray();
	    glyphRows[1] = messageLines[1].substring(stageIndex, enemyCount).toCharArray();
	}


	private static void drawOutlinedChar(Graphics graphics, char ch, int x,
			int y, int shadowColor, int fillColor) {
		graphics.setColor(shadowColor);
		graphics.drawChar(ch, x - 1, y, 20);
		graphics.drawChar(ch, x + 1, y, 20);
		graphics.drawChar(ch, x, y - 1, 20);
		graphics.drawChar(ch, x, y + 1, 20);
		graphics.setColor(fillColor);
		graphics.drawChar(ch, x, y, 20);
	}


	private static void drawOutlinedString(Graphics graphics, String text,
			int x, int y, int shadowColor, int fillColor) {
		graphics.setColor(shadowColor);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, 20);
	}


	private static void fillAndFrameRect(Graphics graphics, int x, int y, int w,
			int h, int fillColor, int frameColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(frameColor);
		graphics.drawRect(x, y, w - 1, h - 1);
	}


	private static void drawNineSlice(Graphics graphics, Image image, int x,
			int y, int w, int h, int mode) {
		int[] cell = new int[] { image.getWidth() / 3, image.getHeight() / 3 };
		int unusedX = 0;
		int unusedY = 0;
		if (mode == 0) {
			for (int rowY = y + cell[1]; rowY < y + h - cell[1]; rowY += cell[1]) {
				int rowH = cell[1];
				if (rowY > y + h - 2 * cell[1]) {
					rowH = y + h - cell[1] - rowY;
				}
				for (int colX = x + cell[0]; colX < x + w - cell[0]; colX += cell[0]) {
					int colW = cell[0];
					if (colX > x + w - 2 * cell[0]) {
						colW = x + w - cell[0] - colX;
					}
					graphics.setClip(colX, rowY, colW, rowH);
					graphics.drawImage(image, colX - cell[0],
							rowY - cell[1], 20);
				}
			}
		} else if (mode != -1) {
			graphics.setColor(mode);
			graphics.setClip(x, y, w, h);
			graphics.fillRect(x, y, w, h);
		}

		int edgeW = cell[0];
		for (int colX = x + cell[0]; colX < x + w - cell[0]; colX += cell[0]) {
			if (colX > x + w - 2 * cell[0]) {
				edgeW = x + w - cell[0] - colX;
			}
			graphics.setClip(colX, y, edgeW, cell[1]);
			graphics.drawImage(image, colX - cell[0], y, 20);
			graphics.setClip(colX, y + h - cell[1], edgeW, cell[1]);
			graphics.drawImage(image, colX - cell[0], y + h - cell[1] - 2 * cell[1], 20);
		}

		int edgeH = cell[1];
		for (int rowY = y + cell[1]; rowY < y + h - cell[1]; rowY += cell[1]) {
			if (rowY > y + h - 2 * cell[1]) {
				edgeH = y + h - cell[1] - rowY;
			}

			graphics.setClip(x, rowY, cell[0], edgeH);
			graphics.drawImage(image, x, rowY - cell[1], 20);
			graphics.setClip(x + w - cell[0], rowY, cell[0],
					edgeH);
			graphics.drawImage(image, x + w - cell[0] - 2 * cell[0], rowY - cell[1], 20);
		}

		graphics.setClip(x, y, cell[0], cell[1]);
		graphics.drawImage(image, x, y, 20);
		graphics.setClip(x + w - cell[0], y, cell[0], cell[1]);
		graphics.drawImage(image, x + w - cell[0] - 2 * cell[0], y, 20);
		graphics.setClip(x, y + h - cell[1], cell[0], cell[1]);
		graphics.drawImage(image, x, y + h - cell[1] - 2 * cell[1], 20);
		graphics.setClip(x + w - cell[0], y + h - cell[1], cell[0], cell[1]);
		graphics.drawImage(image, x + w - cell[0] - 2 * cell[0], y + h - cell[1] - 2 * cell[1], 20);
		graphics.setClip(0, 0, 240, 320);
	}


	private static void openNameInput(String name) {
		loadImage(25);
		isFrameReady = true;
		playerName = name;
		choiceDone = false;
		playerIndex = 0;
		nameCursor = 240 - chineseCharWidth * name.length() >> 1;
		clearInput();
	}


	private static void closeNameInput() {
		clearImageSlot(25);
		isFrameReady = false;
		playerName = null;
		choiceDone = true;
		playerIndex = 0;
	}


	private static void drawNameInput(Graphics graphics) {
		drawNineSlice(graphics, loadImage(25), 0, buttonX, 240, buttonWidth, 0);
		drawOutlinedString(graphics, playerName, nameCursor, buttonTextX, 9991485, 16777215);
	}


	private static void updateNameInput() {
		if (isKeyPressedNow(144)) {
			clearInput();
			closeNameInput();
		} else if (playerIndex++ > 30) {
			closeNameInput();
		}
	}


	public static void showBanner(String message) {
		isButtonPressed = true;
		messageIndex = 0;
		lastMessage = message;
	}


	private static void hideBanner() {
		isButtonPressed = false;
		lastMessage = null;
	}


	private static void drawBanner(Graphics graphics) {
		if (messageIndex > -40) {
			messageIndex -= 4;
			drawOutlinedString(graphics, lastMessage, 20, 320 - largeFont.getHeight() * 2
					+ messageIndex, 5185840, 16760832);
		} else {
			hideBanner();
		}
	}


	 private void drawFadeOverlay(Graphics graphics) {
         if (messageDone) {
        	 if (this.cooldownMax>= 10) {
        		 this.cooldownMax-= 10;
        	 } else {
        		 this.cooldownMax= 0;
        		 messageDone= false;
        	 }
        	 gridH = 14091520;
        	 gridH = (gridH & 16777215) | (this.cooldownMax<< 24);
             fillRectTiled(graphics, 0, 0, 240, 20, gridH);
             fillRectTiled(graphics, 0, 300, 240, 20, gridH);
             fillRectTiled(graphics, 0, 20, 20, 280, gridH);
             fillRectTiled(graphics, 220, 20, 20, 280, gridH);
         } else {
        	 this.cooldownMax= 250;
         }

         if (focusedButton > 0) {
             int offX = Actor.player.offsetX - cameraX2;
             int offY = Actor.player.offsetY - cameraY;
             drawText(graphics, loadImage(62), (new StringBuffer(String.valueOf(focusedButton))).toString(),
                     offX + statBonuses[bonusIndex][0] - 10,
                     offY - 55 + statBonuses[bonusIndex][1], 8, 0);
             bonusIndex++;
         } else if (focusedButton == 0) {
             int offX = Actor.player.offsetX - cameraX2;
             int offY = Actor.player.offsetY - cameraY;
             graphics.drawImage(loadImage(27), offX - 15 + statBonuses[bonusIndex][0],
                     offY - 50 + statBonuses[bonusIndex][1], 20);
             bonusIndex++;
         }
         if (bonusIndex == statBonuses.length - 1) {
        	 focusedButton = -1;
        	 bonusIndex = 0;
         }

     }

    public static void queueFloatText(int x, int y, int amount, boolean large) {
        FloatingText o1  = new FloatingText();
        o1.posX = x;
        o1.posY = y - 45;
        o1.amount = amount;
        o1.active = true;
        o1.large = large;
        dropList.addElement(o1);
    }

	 private   void drawFloatingTexts(Graphics graphics) {
		     for (int i = 0; i < dropList.size(); i++) {
		        FloatingText o1 = (FloatingText) dropList.elementAt(i);
		         if (o1.active) {
		             if (o1.large) {
		                 drawText(graphics, loadImage(16), (new StringBuffer(String.valueOf(o1.amount))).toString(),
		                         o1.posX - cameraX2 + statBonuses[bonusIndex][0] - 15,
		                         o1.posY - cameraY + statBonuses[bonusIndex][1], 16, 0);
		             } else {

		                 drawText(graphics, loadImage(62), (new StringBuffer(String.valueOf(o1.amount))).toString(),
		                         o1.posX - cameraX2 + statBonuses[bonusIndex][0],
		                         o1.posY - cameraY + statBonuses[bonusIndex][1], 8, 0);
		             }
		             bonusIndex++;
		         }
		         if (bonusIndex == statBonuses.length - 1) {
		             dropList.removeElementAt(i);
		             o1.active = false;
		             o1.large = false;
		             bonusIndex = 0;
		         }
		     }
		 }
	 
	 private   void drawBattleBonus(Graphics graphics) {
		 if (this.battleMode == 2) {
	            if (this.frameCount++ > 25)
	            {
	                this.battleTurn2 = 0;
	                this.battleMode = (byte)0;
	                this.cursorStep = 0;
	                return;
	            }
	            if ((this.battleTurn2 >= 2) )
	                {
	                    if ((this.battleTurn2 >= 0) && (this.battleTurn2 < 10))
	                    {
	                        this.dropChance = 1;
	                    }
	                    else
	                    {
	                        if ((this.battleTurn2 >= 10) && (this.battleTurn2 < 100))
	                        {
	                            this.dropChance = 2;
	                        }
	                        else
	                        {
	                            if ((this.battleTurn2 >= 100) && (this.battleTurn2 < 1000))
	                            {
	                                this.dropChance = 3;
	                            }
	                        }
	                    }
	                    this.cursorStep++;
	                    graphics.drawImage(loadImage(38), 163 + dirDx[(this.cursorStep % 4)], 93 + dirDy[(this.cursorStep % 4)], 20);
	                    drawText(graphics, loadImage(39), (new StringBuffer(String.valueOf(this.battleTurn2))).toString(), 240 - 46 * this.dropChance - 15+ dirDx[(this.cursorStep % 4)], 140 + dirDy[(this.cursorStep % 4)], 46, 0);
	                    return;
	                }
	        }
	        else if (this.battleMode == 1)
	        {
	            this.frameCount = 0;
	            this.battleMode = (byte)2;
	        }
	 }
	 
	private static void drawFlashScreen(Graphics graphics) {
		if (((goldDrop % 50 > 0) && (goldDrop % 50 < 8)) || ((goldDrop % 50 > 10) && (goldDrop % 50 < 13))  || ((randomInRange(0, 0, 100) % 20 > 0) && (randomInRange(0, 0, 100) % 20 < 3))) {
			if ((frameCount % 3 > 0) && (frameCount % 3 < 2)) {
				graphics.setColor(16777215);
			}
			graphics.fillRect(0, 0, 240, 320);
		}
		goldDrop++;
	}

	private static void openScrollText(String text) {
		eventNames = wrapText(text, largeFont, 214, '^');
		eventTimer = 320 - eventNames.length * (lineHeight + 2) >> 1;
		eventCount = eventNames.length * (lineHeight + 2);
		eventStep = eventNames.length;
		eventIndex = 0;
		bannerOn = true;
		captionDone = false;
		clearInput();
	}

	private static void closeScrollText() {
		bannerOn = false;
		captionDone = true;
		eventIndex = 0;
		eventNames = null;
		eventTimer = 0;
	}
	
	private static void drawScrollText(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.setClip(0, eventTimer, 240, eventIndex);
		for (int i = 0; i < eventStep; i++) {
			graphics.drawString(eventNames[i], 12, eventTimer + (lineHeight + 2) * i, 0);
		}
		graphics.setClip(0, 0, 240, 320);
	}
	private static void updateScrollText() {
		if (isKeyPressedNow(144)) {
			if (eventIndex < eventCount) {
				eventIndex = eventCount;
			} else {
				captionDone = true;
			}
			clearInput();
		} else {
			if (eventIndex < eventCount) {
				eventIndex++;
			}
		}
	}
	private static void openHintPanel(int imageId, boolean withText, String text) {
		eventDone = true;
		selectionDone = false;
		eventTarget = 0;
		if (imageId != -1) {
			eventImage = null;
			try {
				eventImage = Image.createImage((new StringBuffer("/hint")).append(imageId).append(".png").toString());
			} catch (IOException e) {
			}
			if (eventImage != null) {
				eventY = 240 - eventImage.getWidth() >> 1; 
				eventWidth = 320 - eventImage.getHeight() >> 1; 
			}
		}

		eventFinished = withText;
		if (eventFinished) {
			eventTexts = wrapText(text, largeFont, 214, '^');
            if (eventImage != null)
            {
            	eventX = eventWidth + eventImage.getHeight() + 5;
            }
            else
            {
            	eventX = 320 - eventTexts.length * (lineHeight + 2) >> 1;
            }
		}
	}

	private static void closeHintPanel() {
		if (dimCount >= 10) {
			dimCount = 0;
		}
		eventImage = null;
		eventX = 0;
		eventY = 0;
		eventWidth = 0;
		eventTexts = null;
		selectionDone = true;
		eventDone = false;
	}

	private static void drawHintPanel(Graphics graphics) {
		fillScreen(graphics, 0);
        if (eventImage != null) {
        	graphics.drawImage(eventImage, eventY, eventWidth, 20);
        }
        if (eventFinished) {
        	graphics.setColor(0xffffff);
            for (int i = 0; i < eventTexts.length; i++) {
            	graphics.drawString(eventTexts[i], 10, eventX + (lineHeight + 2) * i, 20);
            }
        }
        eventTarget++;
        if (eventTarget > 60) {
        	closeHintPanel();
        }
	}

	private static void updateHintPanel() {
		if (eventTarget > 20) {
			if (isKeyPressedNow(144)) {
				closeHintPanel();
			}
		}
	}
	
	private static void resetFade() {
		overlayAlpha = -1;
		dimCount = 0;
		isSpecialEvent = true;
		fadeDone = false;
	}

	private static void startFade(int target) {
		blackout = false;
		overlayAlpha = target;
		dimCount = 10;
		if (target % 2 == 1) {
			dimCount = 0;
		}
		isSpecialEvent = true;
		fadeDone = false;
	}

	private static void updateFade() {
		if (isSpecialEvent) {
			if (overlayAlpha % 2 == 1) {
				dimCount++;
				if (dimCount >= 10) {
					fadeDone = true;
					isSpecialEvent = false;
					dimCount = 10;
				}
			} else {
				dimCount--;
				if (dimCount < 0) {
					fadeDone = true;
					isSpecialEvent = false;
					dimCount = 0;
				}
			}
		}
	}
	private static void drawFadeMosaic(Graphics graphics) {
		if (overlayAlpha == -1) {
	            return;
	        }
	       graphics.setColor(0);// 黑色
	        int alphaMin = Math.min((dimCount * 65536) / 10, 65536);
	        if (!fadeDone) {
	            for (int row = 0; row < 15; row++) {
	                for (int col = 0; col <20; col++) {
	                    int x0 = col * 240 / 20;
	                    int y0 = row * 320 / 15;
	                    int w0 = (col + 1) * 240 / 20 - x0;
	                    int h0 = (row + 1) * 320 / 15 - y0;
	                    int scaledMin = Math.min(alphaMin + (2 * alphaMin * (row * col))/ 64, 65536);
	                    graphics.fillRect(x0 + 0, y0 + 0, w0 * scaledMin / 65536, h0 * scaledMin / 65536);
	                }
	            }
	        } else {
	            if (overlayAlpha % 2 == 1) {
	            	graphics.fillRect(0, 0, 240, 320);
	            }
	        }
    }
	private static void startInfoFlash(int count) {
		infoOn = true;
		flashDone = false;
		dialogIndex = 0;
		dialogCount = count;
	}

	private static void stopInfoFlash() {
		infoOn = false;
		flashDone = true;
		dialogIndex = -1;
		dialogCount = -1;
	}
	private static void drawInfoFlash(Graphics graphics) {
		if (dialogIndex % 2 == 0) {
			graphics.setColor(0);
		} else {
			graphics.setColor(16777215);
		}
		graphics.fillRect(0, 0, 240, 320);
		if (dialogIndex++ > dialogCount) {
			flashDone = true;
			stopInfoFlash();
		}
	}
	public static void startCursorAnim(int doneAt) {
		dialogOpen3 = true;
		quakeDone = false;
		cursorStep = 0;
		cursorDir = doneAt;
	}
	private static void stopCursorAnim() {
		dialogOpen3 = false;
		quakeDone = true;
		cursorStep = -1;
		cursorDir = -1;
	}
	private static void drawCursorAnim(Graphics graphics) {
		graphics.translate(dirDx[cursorStep % 4], dirDy[cursorStep % 4]);
		if (cursorStep++ > cursorDir) {
			quakeDone = true; 
			stopCursorAnim(); 
			graphics.translate(0, 0);
		}
	}
	private static void startTileFlicker(int endAt) {
		timerDone = false;
		flickerOn = true;
		tileX = 0;
		tileY = endAt;
	}
	private static void stopTileFlicker() {
		timerDone = true;
		flickerOn = false;
		tileX = -1;
		tileY = -1;
	}
	private static void updateTileFlicker() {
		if (tileX++ > tileY) {
			stopTileFlicker();
			timerDone = true;
		}
	}
	private static boolean claimMission(int id, int kind, int level) {
		if (!missions[id].selected && !missions[id].hidden) {
			missions[id].selected = true;
			missions[id].kind = (byte)kind;
			missions[id].level = (short)level;
			eventId = id;
			hasSavedGame = true;
		}
		return true;
	}

	private static boolean releaseMission(int id) {
		if (missions[id].selected && !missions[id].hidden) {
			hasSavedGame = false;
			eventId = -1;
			missions[id].hidden = true;
		}
		return true;
	}
	private static void requestScreen(int screen, int frame, int keys) {
		                cameraLocked= false;
		                currentScreen= screen;
		                frameCounter= frame;
		                lastKeys= keys;
		                Main.core.enter((byte) 10, 7, null);
		
	}

	// A number floating above a map position, queued by queueFloatText.
	private static class FloatingText {
		public int posX;
		public int posY;
		public int  amount= -1;
		public boolean active;
		public  boolean large;
	}

   // ---- items and gold, the shop, the barracks, chests, goods and task tables ----
   public boolean initialized;
   public boolean repaintPending;
   public static int previousState;
   public static int[] counters;
   public static int maxSpareTroops;
   public static Actor playerSprite;
   public static Actor cursorSprite;
   public static int turnCount;
   public int panelIndex;
   public int columns = 3;
   public int listIndex;
   public static String[] helpLines;
   public static int messageCount;
   public byte direction;
   public Particle[] pieces;
   public int pieceCount;
   public int maxPieces = 4;
   public int pieceIndex;
   public int pieceTimer;
   public static String[] hintTexts;
   public static final int PROMPT_TEXT_Y;
   public static boolean shopFinished;
   public ItemList shopStock;
   public static byte shopMode;
   public static boolean shopOpen;
   public String[] menuLabels;
   public static boolean itemListOpen;
   public Goods purchaseItem;
   public static int purchaseCount;
   public static int unitPrice;
   public static boolean purchaseOpen;
   public int scoutCost;
   public int restCost;
   public int barracksIndex;
   public static boolean barracksOpen;
   public String[] barracksOptions;
   public int[] digits;
   public int digitIndex;
   public String[] scoutPromptLines;
   public String[] scoutResultLines;
   public boolean scoutSuccess;
   public Stats scoutedGeneral;
   public String[] restPromptLines;
   public int chestCount;
   public int chestIndex;
   public static int descriptionScrollStart;
   public static Goods[] goods;
   public static byte freeFaction;

   private static boolean useItem(Goods item, Stats[] targets) {
      if (item.subType == 2) {
         if (targets != null) {
            targets[0].dead = false;
            targets[0].changeHp(item.hp);
            targets[0].changeMp(item.mp);
         }
      } else {
         if (targets != null) {
            if (item.hp > 0) {
               if (targets.length <= 1) {
                  for(int i = 0; i < targets.length; ++i) {
                     if (!targets[i].dead) {
                        targets[i].changeHp(item.hp);
                     }
                  }
               } else {
                  targets[0].changeHp(item.hp);
               }
            }

            if (item.mp > 0) {
               if (targets.length <= 1) {
                  for(int i = 0; i < targets.length; ++i) {
                     if (!targets[i].dead) {
                        targets[i].changeMp(item.mp);
                     }
                  }
               } else {
                  targets[0].changeMp(item.mp);
               }
            }
         }

         if (item.attack > 0) {
            addSpareTroops(item.attack);
         }
      }

      shopList.remove(item);
      Main.core.openItemPage(shopList.filterByTypes(new int[]{0, 1}), 3, 25);
      return true;
   }

   private static boolean obtainItem(int id, boolean notify) {
      if (notify) {
         openNameInput(new StringBuffer("获得").append(new Goods(id).name).toString());
      }

      return shopList.addById(id);
   }

   private static boolean discardItem(int id) {
      return shopList.remove(shopList.findById(id));
   }

   private static void addGold(int delta) {
      gold += delta;
      if (gold > 99999999) {
         gold = 99999999;
      }

      if (gold < 0) {
         gold = 0;
      }

   }

   private static void addSpareTroops(int delta) {
      reserveTroops += delta;
      if (reserveTroops > maxSpareTroops) {
         reserveTroops = maxSpareTroops;
      }

      if (reserveTroops < 0) {
         reserveTroops = 0;
      }

   }

   private void initGoods() {
      shopFinished = false;
      shopStock = new ItemList();

      for(int i = 0; i < goods.length; ++i) {
         if (goods[i].tier == 0) {
            shopStock.add(goods[i].copy());
         }
      }

      shopMode = 0;
   }

   private static void finishShop() {
      shopFinished = true;
   }

   private static void openShop(int unusedX, int unusedY) {
      shopOpen = true;
      Main.core.enter((byte)28, 4, null);
   }

   private void closeShop() {
      shopOpen = false;
      finishShop();
      enter((byte)10, 2, null);
   }

   private void drawMenu(Graphics graphics) {
      drawBattle(graphics);
      int panelHeight = largeFont.getHeight() * 4;
      int panelY = (320 - panelHeight) / 2;
      drawNineSlice(graphics, loadImage(25), 60, panelY, 120, panelHeight, 0);
      int labelX = (240 - largeFont.stringWidth(menuLabels[0])) / 2;
      int labelY = panelY + 10;

      for(int i = 0; i < menuLabels.length; ++i) {
         drawOutlinedString(graphics, menuLabels[i], labelX + 10, labelY + i * rowHeight, 9991485, 16777215);
         if (shopMode == i) {
            graphics.drawImage(loadImage(75), labelX - 15, labelY + 2 + i * rowHeight, 20);
         }
      }

      graphics.drawImage(loadImage(42), 0, 289, 20);
      drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
      drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
      drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
   }

   private void updateMenu() {
      if (isKeyPressedNow(2316)) {
         if (shopMode == 0) {
            shopMode = 1;
         } else {
            shopMode = 0;
         }
      } else if (isKeyPressedNow(64)) {
         closeShop();
      } else if (isKeyPressedNow(176)) {
         confirmMenu();
      }

   }

   private void confirmMenu() {
      itemListOpen = true;
      switch (shopMode) {
         case 0:
            openItemPage(shopStock, 3, 25);
            break;
         case 1:
            openItemPage(shopList, 3, 25);
      }

      enter((byte)32, 4, null);
   }

   private void cancelMenu() {
      itemListOpen = false;
      enter((byte)28, 2, null);
   }

   private void drawShop(Graphics graphics) {
      this.drawBattle(graphics);
      graphics.drawImage(loadImage(42), 0, 289, 20);
      drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
      drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
      drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
      graphics.translate(menuOffsetX, menuOffsetY);
      graphics.drawImage(loadImage(84), 0, 0, 20);
      drawOutlinedString(graphics, shopMode == 0 ? "购买" : "售出", 76, 41, 9467251, 16777215);
      this.drawText(graphics, loadImage(77), (new StringBuffer()).append(gold).toString(), 105, 15, 5, 0);
      Goods[] slots = activeList.slots;
      int top = activeList.top;
      int count = activeList.count;
      int window = activeList.window;
      int index = activeList.index;
      if (count > 0) {
         fillAndFrameRect(graphics, 22, 71 + index * 22, 118, graphics.getFont().getHeight(), 4536399, 9467251);

         int slot;
         for(int row = 0; row < window && (slot = top + row) < count; ++row) {
            if (index == slot) {
               // scroll the selected item's description leftwards, restarting once it has fully passed
               if (marqueeX > 22 - graphics.getFont().stringWidth(marqueeText)) {
                  marqueeX -= 3;
               } else {
                  marqueeX = 150;
               }

               graphics.setClip(22, 156, 130, 20);
               drawOutlinedString(graphics, marqueeText, marqueeX, marqueeY, 4536399, 16777215);
               graphics.setClip(0, 0, 240, 320);
            }

            slots[slot].drawIcon(graphics, 33, 71 + row * 22);
            drawOutlinedString(graphics, slots[slot].name, 52, 71 + row * 22, 9467251, 16777215);
            short held = 0;
            if (shopList.findById(slots[slot].typeId) != null) {
               held = shopList.findById(slots[slot].typeId).count;
            }

            if (shopMode != 0) {
               drawOutlinedString(graphics, padNumber(held, 2), 113, 71 + row * 22, 9467251, 16777215);
            }
         }

         drawScrollThumb(graphics, count, index);
      } else {
         graphics.translate(-menuOffsetX, -menuOffsetY);
         drawOutlinedString(graphics, "无道具", 240 - largeFont.stringWidth("无道具") >> 1, 320 - largeFont.getHeight() >> 1, 9467251, 16777215);
      }

      graphics.translate(-menuOffsetX, -menuOffsetY);
   }

   private void updateShop() {
      if (isKeyPressedNow(64)) {
         this.cancelMenu();
         clearInput();
      } else if (!activeList.isEmpty()) {
         if (activeList.step()) {
            updateSelectedItem();
         } else if (isKeyPressedNow(176)) {
            this.openPurchase(activeList.current());
         }
      }
   }

   private void openPurchase(Goods item) {
      purchaseOpen = true;
      purchaseCount = 1;
      // items sell back for half their price
      unitPrice = shopMode == 0 ? item.cost : item.cost >> 1;
      this.purchaseItem = item;
      enter((byte)33, 4, null);
   }

   private void closePurchase() {
      purchaseOpen = false;
      purchaseCount = 0;
      purchaseItem = null;
      enter((byte)32, 4, null);
   }

   private void drawPurchase(Graphics graphics) {
      this.drawShop(graphics);
      int panelHeight = largeFont.getHeight() * 4;
      int panelY = (320 - panelHeight) / 2;
      drawNineSlice(graphics, loadImage(25), 60, panelY, 120, panelHeight, 0);
      drawOutlinedString(graphics, "单价", 80, panelY + 5, 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), (new StringBuffer()).append(unitPrice).toString(), 160, panelY + 8, 5, 1);
      drawOutlinedString(graphics, "数量", 80, panelY + 10 + largeFont.getHeight(), 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), (new StringBuffer()).append(padNumber(purchaseCount, 2)).toString(), 160, panelY + 13 + largeFont.getHeight(), 5, 1);
      drawOutlinedString(graphics, "总价", 80, panelY + 15 + 2 * largeFont.getHeight(), 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), (new StringBuffer()).append(purchaseCount * unitPrice).toString(), 160, panelY + 18 + 2 * largeFont.getHeight(), 5, 1);
   }

   private void updatePurchase() {
      if (isKeyPressedNow(260)) {
         --purchaseCount;
         if (purchaseCount < 1) {
            purchaseCount = 1;
         }
      } else if (isKeyPressedNow(2056)) {
         switch (shopMode) {
            case 0:
               if (shopList.findById(purchaseItem.typeId) == null) {
                  if (purchaseCount < 99) {
                     ++purchaseCount;
                  }
               } else if (purchaseCount + shopList.findById(purchaseItem.typeId).count < 99) {
                  ++purchaseCount;
               }
               break;
            case 1:
               if (purchaseCount < shopList.findById(purchaseItem.typeId).count) {
                  ++purchaseCount;
               }
         }
      } else if (isKeyPressedNow(176)) {
         int total = purchaseCount * unitPrice;
         switch (shopMode) {
            case 0:
               if (shopList.findById(purchaseItem.typeId) != null && shopList.findById(activeList.current().typeId).count >= 99) {
                  openNameInput("已经持有最大数量");
                  return;
               }

               if (gold >= total) {
                  for(int i = 0; i < purchaseCount; ++i) {
                     shopList.add(purchaseItem);
                  }

                  openNameInput(new StringBuffer("获得 ").append(purchaseItem.name).append("×").append(purchaseCount).toString());
                  addGold(-total);
                  this.closePurchase();
               } else {
                  openNameInput("金钱不足");
               }
               break;
            case 1:
               for(int i = 0; i < purchaseCount; ++i) {
                  discardItem(purchaseItem.typeId);
               }

               openNameInput(new StringBuffer("金钱增加").append(total).toString());
               addGold(total);
               this.closePurchase();
         }
      } else if (isKeyPressedNow(64)) {
         this.closePurchase();
      }

   }

   private void openBarracks(int unused, int scoutCost, int restCost) {
      this.scoutCost = scoutCost;
      this.restCost = restCost;
      barracksOpen = true;
      barracksIndex = 0;
      enter((byte)34, 4, null);
   }

   private void closeBarracks() {
      barracksOpen = false;
      enter((byte)10, 2, null);
   }

   private void drawBarracks(Graphics graphics) {
      this.drawBattle(graphics);
      graphics.setColor(1159654);
      int panelHeight = largeFont.getHeight() * (barracksOptions.length + 3);
      int panelY = (320 - panelHeight) / 2;
      drawNineSlice(graphics, loadImage(25), 50, panelY, 140, panelHeight, 0);
      int labelX = (240 - largeFont.stringWidth(barracksOptions[0])) / 2;
      int labelY = panelY + 10;

      for(int i = 0; i < barracksOptions.length; ++i) {
         drawOutlinedString(graphics, barracksOptions[i], labelX + 10, labelY + i * rowHeight, 9991485, 16777215);
         if (barracksIndex == i) {
            graphics.drawImage(loadImage(75), labelX - 15, labelY + 2 + i * rowHeight, 20);
         }
      }

      drawOutlinedString(graphics, "金钱", labelX + 10, labelY + barracksOptions.length * rowHeight, 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), (new StringBuffer()).append(gold).toString(), 180, labelY + 3 + barracksOptions.length * rowHeight, 5, 1);
      graphics.drawImage(loadImage(42), 0, 289, 20);
      drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
      drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
      drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
   }

   private void updateBarracks() {
      if (isKeyPressedNow(176)) {
         switch (barracksIndex) {
            case 0:
               this.openNumberInput();
               return;
            case 1:
               this.openScoutConfirm();
               return;
            case 2:
               this.openRestConfirm();
            default:
         }
      } else if (isKeyPressedNow(64)) {
         this.closeBarracks();
      } else if (isKeyPressedNow(260)) {
         --barracksIndex;
         if (barracksIndex < 0) {
            barracksIndex = barracksOptions.length - 1;
         }
      } else if (isKeyPressedNow(2056)) {
         ++barracksIndex;
         if (barracksIndex > barracksOptions.length - 1) {
            barracksIndex = 0;
         }
      }

   }

   private void openNumberInput() {
      digits = new int[6];
      digitIndex = digits.length - 1;
      enter((byte)36, 4, null);
   }

   private void cancelNumberInput() {
      enter((byte)34, 4, null);
   }

   private void drawNumberInput(Graphics graphics) {
      this.drawBattle(graphics);
      int panelHeight = largeFont.getHeight() * 4;
      int panelY = (320 - panelHeight) / 2;
      drawNineSlice(graphics, loadImage(25), 50, panelY, 140, panelHeight, 0);
      drawOutlinedString(graphics, "后备兵", 70, panelY + 5, 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), (new StringBuffer()).append(reserveTroops).toString(), 170, panelY + 8, 5, 1);
      int cellWidth = largeFont.stringWidth("0") + 8;
      int digitX = (240 - cellWidth * digits.length) / 2;
      int digitY = panelY + 10 + largeFont.getHeight();

      for(int i = 0; i < digits.length; ++i) {
         if (digitIndex == i) {
            fillAndFrameRect(graphics, digitX + i * cellWidth, digitY, cellWidth, largeFont.getHeight(), 4536399, 9467251);
         }

         drawOutlinedString(graphics, String.valueOf(digits[i]), digitX + i * cellWidth + 4, digitY, 9467251, 16777215);
      }

      drawOutlinedString(graphics, "金钱", 70, panelY + 15 + 2 * largeFont.getHeight(), 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), (new StringBuffer()).append(gold).toString(), 170, panelY + 18 + 2 * largeFont.getHeight(), 5, 1);
      graphics.drawImage(loadImage(42), 0, 289, 20);
      drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
      drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
      drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
   }

   private void updateNumberInput() {
      if (isKeyPressedNow(176)) {
         int amount = this.digitsToValue(digits);
         if (gold >= amount) {
            if (amount + reserveTroops <= maxSpareTroops) {
               addGold(-amount);
               addSpareTroops(amount);
               enter((byte)34, 4, null);
               openNameInput(new StringBuffer("后备兵增加").append(amount).toString());
            } else {
               openNameInput("超出最大后备兵数量");
            }
         } else {
            openNameInput("金钱不足");
         }
      } else if (isKeyPressedNow(64)) {
         this.cancelNumberInput();
      } else if (isKeyPressedNow(513)) {
         --digitIndex;
         if (digitIndex < 0) {
            digitIndex = digits.length - 1;
         }
      } else if (isKeyPressedNow(1026)) {
         ++digitIndex;
         if (digitIndex > digits.length - 1) {
            digitIndex = 0;
         }
      } else if (isKeyPressedNow(260)) {
         --digits[digitIndex];
         if (digits[digitIndex] < 0) {
            digits[digitIndex] = 9;
         }
      } else if (isKeyPressedNow(2056)) {
         ++digits[digitIndex];
         if (digits[digitIndex] > 9) {
            digits[digitIndex] = 0;
         }
      }

   }

   // Reads the digits as a decimal number, the first digit being the hundred-thousands place.
   private int digitsToValue(int[] values) {
      int result = 0;

      for(int i = 0; i < values.length; ++i) {
         result += values[i] * (100000 / powerOfTen(i));
      }

      return result;
   }

   private static int powerOfTen(int exponent) {
      int result = 1;

      for(int i = 0; i < exponent; ++i) {
         result *= 10;
      }

      return result;
   }

   private void openScoutConfirm() {
      scoutPromptLines = wrapText((new StringBuffer("是否花费")).append(scoutCost).append("金打探将领消息").toString(), largeFont, 140, '^');
      enter((byte)37, 4, null);
   }

   private void closeScoutConfirm() {
      scoutPromptLines = null;
      enter((byte)34, 4, null);
   }

   // The barracks' prompts: their text lines in a panel over the map, with the soft-key corners.
   private void drawPromptPanel(Graphics graphics, String[] lines) {
      this.drawBattle(graphics);
      int panelHeight = largeFont.getHeight() * (lines.length + 1);
      int panelY = (320 - panelHeight) / 2;
      drawNineSlice(graphics, loadImage(25), 40, panelY, 160, panelHeight, 0);

      for(int i = 0; i < lines.length; ++i) {
         drawOutlinedString(graphics, lines[i], 50, panelY + largeFont.getHeight() / 2 + i * largeFont.getHeight(), 9991485, 16777215);
      }

      graphics.drawImage(loadImage(42), 0, 289, 20);
      drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
      drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
      drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
   }

   private void drawScoutConfirm(Graphics graphics) {
      this.drawPromptPanel(graphics, scoutPromptLines);
   }

   private void updateScoutConfirm() {
      if (isKeyPressedNow(176)) {
         if (gold >= scoutCost) {
            addGold(-scoutCost);
            this.scoutGeneral();
         } else {
            openNameInput("金钱不足");
         }
      } else if (isKeyPressedNow(64)) {
         this.closeScoutConfirm();
      }

   }

   private void scoutGeneral() {
      scoutedGeneral = generalAt(randomInRange(0, 0, generalTable.length));
      if (scoutedGeneral != null) {
         if (scoutedGeneral.element == freeFaction && scoutedGeneral.weight <= generalTable[0].level && scoutedGeneral.kind == 1) {
            scoutResultLines = wrapText((new StringBuffer("寻找到了")).append(scoutedGeneral.name).append("其愿为您效犬马之劳，是否收纳此人？").toString(), largeFont, 140, '^');
            scoutSuccess = true;
         } else {
            scoutResultLines = wrapText("本次一无所获", largeFont, 140, '^');
            scoutSuccess = false;
         }
      }

      enter((byte)26, 4, null);
   }

   private void cancelScout() {
      enter((byte)37, 4, null);
   }

   private void drawScoutResult(Graphics graphics) {
      this.drawPromptPanel(graphics, scoutResultLines);
   }

   private void updateScoutResult() {
      if (isKeyPressedNow(176) && scoutSuccess) {
         generalTable[scoutedGeneral.id].element = currentKind;
         enter((byte)34, 4, null);
         openNameInput(new StringBuffer("招募到").append(scoutedGeneral.name).toString());
      } else if (isKeyPressedNow(64)) {
         this.cancelScout();
      }

   }

   private void openRestConfirm() {
      restPromptLines = wrapText((new StringBuffer("是否花费")).append(restCost).append("金全体将领回复体力和气力").toString(), largeFont, 140, '^');
      enter((byte)38, 4, null);
   }

   private void cancelRest() {
      restPromptLines = null;
      enter((byte)34, 4, null);
   }

   private void drawRest(Graphics graphics) {
      this.drawPromptPanel(graphics, restPromptLines);
   }

   private void updateRest() {
      if (isKeyPressedNow(176)) {
         if (gold >= restCost) {
            Stats[] generals;
            if ((generals = listGeneralsOfKind(false)) != null) {
               for(int i = 0; i < generals.length; ++i) {
                  generals[i].dead = false;
                  generals[i].changeHp(generals[i].maxHp);
                  generals[i].changeMp(generals[i].maxMp);
               }

               addGold(-restCost);
               openNameInput("休息完成");
            } else {
               openNameInput("没有将领");
            }
         } else {
            openNameInput("金钱不足");
         }
      } else if (isKeyPressedNow(64)) {
         this.cancelRest();
      }

   }

   private void closeChestList() {
      enter((byte)10, 2, null);
   }

   private void drawChestList(Graphics graphics) {
      this.drawBattle(graphics);
      graphics.setColor(1159654);
   }

   private void updateChestList() {
      if (isKeyPressedNow(176)) {
         this.closeChestList();
      } else if (isKeyPressedNow(260)) {
         --chestIndex;
         if (chestIndex < 0) {
            chestIndex = chestCount - 1;
         }
      } else if (isKeyPressedNow(2056)) {
         ++chestIndex;
         if (chestIndex > chestCount - 1) {
            chestIndex = 0;
         }
      }

   }

   private void drawChestPrompt(Graphics graphics) {
      drawOutlinedString(graphics, "宝箱有锁，是否开启", 240 - largeFont.stringWidth("宝箱有锁，是否开启") >> 1, PROMPT_TEXT_Y, 2108462, 16777215);
      drawRightArrow(graphics, 2, 318);
      this.drawLeftArrow(graphics, 238, 318);
   }

   private void openItemPage(ItemList list, int x, int y) {
      activeList = list;
      if (!activeList.isEmpty()) {
         activeList.setPosition(0, x, y);
         activeList.index = 0;
         updateSelectedItem();
      }

   }

   private static void updateSelectedItem() {
      Goods[] slots = activeList.slots;
      marqueeX = descriptionScrollStart;
      marqueeText = slots[activeList.index].description;
   }

   private static void loadGoods() {
      DataInputStream stream = openResource("/goods.bin");

      try {
         // skip the header bytes before the goods table
         int headerLength = stream.readUnsignedByte();

         for(int i = 0; i < headerLength; ++i) {
            stream.readByte();
         }

         int count = stream.readUnsignedShort();
         goods = new Goods[count];

         for(int i = 0; i < count; ++i) {
            Goods item;
            (item = new Goods()).typeId = (short)i;
            item.name = stream.readUTF();
            item.description = stream.readUTF();
            item.cost = stream.readShort();
            item.slot = stream.readByte();
            item.iconFrame = stream.readByte();
            item.maxLevel = stream.readByte();
            item.tier = stream.readByte();
            item.hp = stream.readShort();
            item.mp = stream.readShort();
            item.subType = stream.readByte();
            item.count = 1;
            goods[i] = item;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

   }

   private static void loadTasks() {
      DataInputStream stream = openResource("/task.bin");

      try {
         // skip the header bytes before the task table
         int headerLength = stream.readUnsignedByte();

         for(int i = 0; i < headerLength; ++i) {
            stream.readByte();
         }

         int count = stream.readUnsignedShort();
         missions = new Record[count];

         for(int i = 0; i < count; ++i) {
            Record task;
            (task = new Record()).label = stream.readUTF();
            task.text = stream.readUTF();
            stream.readUTF();
            stream.readByte();
            missions[i] = task;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

   }

   // ---- skills, generals, the camera, level data and background ----

        public static int stateCode;
        public static int listLength;
        public static int troopSlotX;
		public int boardWidth = 176;

		public static Marker[] monsterTemplates;
		public static Mask[] npcSkillTable;

		public static boolean hasBounds; // 是否设置了边界框
		public static short[] cameraBounds;

		public static int focusX;
		public static int focusY;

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
		public static int effectTargetY;
		public static int effectFrame,effectSpeed,cellWidth,cellHeight,effectLimit;
		public static Graphics screenGraphics;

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
					skill.name = reader.readUTF();
					skill.text = reader.readUTF();
					// 以下字段读取后未使用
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
			if (sceneMode == 0) {
				verticalStep = 16;
			} else if (sceneMode == 1) {
				verticalStep = 16;
			}

			if (highlightActor != null) {
				focusX = highlightActor.offsetX;
				focusY = highlightActor.offsetY;
			}

			int targetX = focusX - 240 / 2;
			int minX = hasBounds ? cameraBounds[0] : 0;
			int maxX = hasBounds ? cameraBounds[2] : effectTargetX - 240;
			
			if (targetX < minX) {
				targetX = minX;
			} else if (targetX >= maxX) {
				targetX = maxX - 1;
			}

			int targetY = focusY - 320 / 2;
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
				focusX = targetX + 240 / 2;
				focusY = targetY + 320 / 2;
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
			cameraMoving = !cameraSettled;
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
				fillAndFrameRect(screenGraphics, 0, 0, 240, 320, 255 << 16 | 255 << 8, 255 << 16 | 255 << 8);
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
				fillAndFrameRect(screenGraphics, 0, 0, 240, 320, 252 << 16 | 246 << 8 | 236, 252 << 16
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

   // ---- tile map, text drawing, scene and animation loading, images, the object pool, resource files ----
   public static int currentMenu;
   public static Random random;
   public static String[] labelTexts;
   public static int paletteCount;
   public static byte[] iconBytes;
   public static int iconCount;
   public static int[] animIds;
   public static short[] portraitIds;
   public static short[] spriteBounds;
   public static int animCount;
   public static short[] animFrameIndex;
   public static short[] animFrameCount;
   public static short[][] animFrameSlots;
   public static byte[][][] animFrameData;
   public static Image[] animImages;
   public static SpriteData[] anims;
   public static int animTotal;
   public static int[] animOffsets;
   public static final Object[] imageCache = new Object[ResourcePaths.imagePaths.length];
   public static int poolSize;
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
      DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/s.bin"));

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

      activeCount = spriteCount;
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

   private static SpriteData loadAnim(int index) {
      DataInputStream stream = null;
      if (anims == null) {
         try {
            stream = openResource("/a.bin");
            animTotal = stream.readShort();
            anims = new SpriteData[animTotal];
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
            SpriteData anim = new SpriteData();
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
         animImages = new Image[Assets.imageNames.length];
      }

      SpriteData anim = anims[index];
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
                     animImages[imageIndex] = Image.createImage("/" + Assets.imageNames[imageIndex]);
                  } catch (Exception e) {
                     logError( "   error animation image");
                  }
               }
            }
         }

         for(int i = 0; i < activeCount; ++i) {
            if (actorCache[i] != null && actorCache[i].frames != null && actorCache[i].kind == index) {
               actorCache[i].images = new Image[anim.indices.length];
               for (int j = 0; j < anim.indices.length; ++j) {
                  actorCache[i].images[j] = animImages[anim.indices[j]];
               }
            }
         }

      }
   }

   public static Image loadImage(int index) {
      if (imageCache[index] == null) {
         try {
            imageCache[index] = Image.createImage(ResourcePaths.imagePaths[index]);
         } catch (IOException e) {
            logError( "!!! " + ResourcePaths.imagePaths[index]);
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
      triggerCount = 0;
      activeCount = 0;

      for(int i = 0; i < poolSize; ++i) {
         actorCache[i].reset();
         actorCache[i].images = null;
         actorCache[i].slotIndex = -1;
      }
   }

   private static void initObjectPool() {
      triggerCount = 0;
      activeCount = 0;
      actorCache = new Actor[poolSize];
      activeObjects = new Actor[poolSize];

      for(int i = 0; i < poolSize; ++i) {
         actorCache[i] = new Actor();
         actorCache[i].slotIndex = -1;
      }

      spriteCursor = poolSize;
      pendingSpriteCount = 0;
   }

   private static Actor spawnObject(int animIndex, int variant, boolean pooled) {
      loadAnim(animIndex);
      loadAnimImages(animIndex, true);
      Actor actor;
      if (pooled) {
         --spriteCursor;
         actor = actorCache[spriteCursor].spawn(spriteCursor, animIndex, variant);
         actorCache[spriteCursor].onStart();
         ++pendingSpriteCount;
      } else {
         actor = new Actor();
         actor.spawn(spriteCursor, animIndex, variant);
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
      if (actor.slotIndex > -1 && !actor.hasFlag(80) && actor.frames != null && (actor.frames.version & 1) == 0) {
         activeObjects[triggerCount] = actor;
         ++triggerCount;
      }
   }

   public static void collectActiveObjects() {
      triggerCount = 0;

      for(int i = 0; i < activeCount; ++i) {
         collectActiveAt(i);
      }

   }

   private static void logError(String message) {
      System.out.println(message);
   }

   private static DataInputStream openResource(String name) {
      DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
      return stream;
   }

   private static DataInputStream openResourceEntry(String name, int index) throws Exception {
      DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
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

      stream.skipBytes(offset);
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

   // ---- sound, keys, drawing helpers, text wrapping, sprite sorting, petals and bubbles ----
    public static Vector effectList;
    public static Player[] audioPlayers;
    public static long lastSaveTime;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysTapped;
    public static int progressTick;
    public static int framesSinceTap;
    public static int pendingKeys;
    private static final int KEY_QUEUE_SIZE = 32;
    public static int keyQueueTail;
    public static int keyQueueHead;
    public static int[] keyQueue;

    private static byte[] copyBytes(byte[] src, int srcOffset, byte[] dst) {
        System.arraycopy(src, srcOffset, dst, 0x0, dst.length);
        return dst;
    }

    private static void loadSoundEntry(int index) {
        DataInputStream inputStream = null;
        if (audioPlayers[index] != null) {
            return;
        }
        try {
            inputStream = openResourceEntry("/sd.bin", index);
            byte[] buffer = new byte[getEntrySize(index)];
            inputStream.readFully(buffer);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            audioPlayers[index] = Manager.createPlayer(byteStream, "audio/midi");
            audioPlayers[index].realize();
            VolumeControl volumeControl = (VolumeControl) ((Controllable) audioPlayers[index]).getControl("VolumeControl");
            volumeControl.setLevel(80);
            byteStream.close();
        } catch (Exception outerEx) {
            outerEx.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    midiBuffer = null;
                    System.gc();
                } catch (IOException ioEx) { /* ignored */ }
            }
        }
        lastSaveTime = System.currentTimeMillis();
    }

    private static void playSound(int songIndex, int loops) {
        if (songIndex < 0) {
            return;
        }
        currentLoops = loops;
        currentSong = songIndex;
        if (!audioReady || hidden) {
            return;
        }
        if (audioPlayers == null) {
            try {
                DataInputStream probe = openResourceEntry("/sd.bin", 0);
                probe.close();
                audioPlayers = new Player[playerCount];
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        loadSoundEntry(songIndex);
        if (audioPlayers[songIndex] == null || audioPlayers[songIndex].getState() == 400) {
            stopCurrentSound();
        }
        try {
            if (System.currentTimeMillis() - lastSaveTime < 100L) {
                Thread.sleep(100L);
            }
            currentLoops = loops;
            currentSong = songIndex;
            audioPlayers[songIndex].setLoopCount(loops);
            audioPlayers[songIndex].start();
        } catch (Exception e) {
            logError("pSd");
        }
    }

    private static void stopSound(int songIndex, boolean close) {
        if (songIndex < 0 || audioPlayers == null || audioPlayers[songIndex] == null) {
            return;
        }
        try {
            audioPlayers[songIndex].stop();
            if (close) {
                audioPlayers[songIndex].close();
                currentSong = -1;
                currentLoops = -1;
                System.gc();
            }
            lastSaveTime = System.currentTimeMillis();
        } catch (Exception e) {
            logError("sSd");
        }
    }

    private static void stopCurrentSound() {
        stopSound(currentSong, false);
    }

    public static void clearInput() {
        keysReleased |= keysPressed;
        progressTick = 0;
        keysTapped = 0;
        keysPressed = 0;
        keysHeld = 0;
        framesSinceTap = 0;
        pendingKeys = 0;
        for (int i = 0; i < KEY_QUEUE_SIZE; ++i) {
            keyQueue[i] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    private static int nextKeyEvent() {
        if (keyQueueTail == keyQueueHead) {
            return pendingKeys;
        }
        int event = keyQueue[keyQueueHead];
        keyQueueHead = (keyQueueHead + 1) % KEY_QUEUE_SIZE;
        return event;
    }

    private static void updateKeyStates() {
        final int FRAME_THRESHOLD = 8;
        int currentKeys = nextKeyEvent();
        keysPressed = ~keysHeld & currentKeys;
        keysReleased = keysHeld & ~currentKeys;
        keysHeld = currentKeys;
        ++framesSinceTap;
        if (keysPressed != 0) {
            if (progressTick != 0 && framesSinceTap < FRAME_THRESHOLD && progressTick == keysPressed) {
                keysTapped = keysPressed;
                progressTick = 0;
                return;
            }
            framesSinceTap = 0;
            keysTapped = 0;
            progressTick = keysPressed;
            return;
        }
        if (keysTapped != 0) {
            keysTapped = 0;
        }
    }

    public static boolean isKeyHeld(int keyMask) {
        return (keysHeld & keyMask) != 0;
    }

    private static boolean anyKeyPressed() {
        return keysPressed != 0;
    }

    public static boolean isKeyTapped(int keyMask) {
        return (keysTapped & keyMask) != 0;
    }

    public static boolean isKeyPressedNow(int keyMask) {
        return (keysPressed & keyMask) != 0;
    }

    public static boolean isKeyReleasedNow(int keyMask) {
        return (keysReleased & keyMask) != 0;
    }

    @Override
    public final void keyPressed(int keyCode) {
        pressKey(this.mapKeyCode(keyCode));
    }

    @Override
    public final void keyReleased(int keyCode) {
        releaseKey(this.mapKeyCode(keyCode));
    }

    private static void pressKey(int mask) {
        pendingKeys |= mask;
    }

    private static void releaseKey(int mask) {
        pendingKeys = pendingKeys & ~mask;
    }

    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                return 0x10000;
            }
            case Canvas.KEY_NUM1: {
                return 0x1000;
            }
            case Canvas.KEY_NUM2: {
                return 0x100;
            }
            case Canvas.KEY_NUM3: {
                return 0x2000;
            }
            case Canvas.KEY_NUM4: {
                return 0x200;
            }
            case Canvas.KEY_NUM5: {
                return 0x80;
            }
            case Canvas.KEY_NUM6: {
                return 0x400;
            }
            case Canvas.KEY_NUM8: {
                return 0x800;
            }
            default: {
                try {
                    int action = this.getGameAction(keyCode);
                    switch (action) {
                        case 1: {
                            return 4;
                        }
                        case 2: {
                            return 1;
                        }
                        case 6: {
                            return 8;
                        }
                        case 5: {
                            return 2;
                        }
                        case 9: {
                            return 0x80000;
                        }
                        case 11: {
                            return 0x8000;
                        }
                        case 10: {
                            return 0x4000;
                        }
                        case 12: {
                            return 0x100000;
                        }
                    }
                } catch (Exception exception) { /* ignored */ }
                switch (Math.abs(keyCode)) {
                    case 5:
                    case 20: {
                        return 16;
                    }
                    case 7:
                    case 22: {
                        return 64;
                    }
                    case 6:
                    case 21: {
                        return 32;
                    }
                }
                return 0;
            }
        }
    }

    private static final class Piece {
        public int x;
        public int y;
        public int kind;
        public int dx;
        public int dy;
    }

    public static void drawRegionAnchored(Graphics g, Image img, int x_src, int y_src, int width, int height, int manipula, int x_dest, int y_dest, int anchor) {
        int offset = anchorOffset(anchor, manipula, width, height);
        int x = x_dest - ((short) (offset >> 16) & '\uffff');
        int y = y_dest - (short) (offset & '\uffff');
        g.drawRegion(img, x_src, y_src, width, height, manipula, x, y, 20);
    }

    public static void drawTile(Graphics g, int index, Image img, int x_dest, int y_dest, int manipula, int anchor, int tile_w, int tile_h) {
        if (index == -1) {
            return;
        }
        int tileSize = img.getWidth() / tile_w;
        drawRegionAnchored(g, img, index % tileSize * tile_w, index / tileSize * tile_h, tile_w, tile_h, manipula, x_dest, y_dest, anchor);
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    private static int anchorOffset(int anchor, int manipula, int width, int height) {
        int x_hs = 0;
        int y_hs = 0;
        if ((manipula & 4) != 0) {
            int k = width;
            width = height;
            height = k;
        }
        if ((anchor & 64) != 0) {
            throw new IllegalArgumentException();
        }
        if ((anchor & 1) != 0) {
            x_hs = width >> 1;
        } else if ((anchor & 8) != 0) {
            x_hs = width;
        }
        if ((anchor & 2) != 0) {
            y_hs = height >> 1;
        } else if ((anchor & 32) != 0) {
            y_hs = height;
        }
        return x_hs << 16 | y_hs;
    }

    private static String[] wrapText(String text, Font f, int maxWidth, char separator) {
        Vector lines = new Vector();
        try {
            int last;
            char ch;
            int start;
            text = new StringBuffer(String.valueOf(text)).append(separator).toString();
            start = 0;
            last = 0;
            for (int i = 0; i < text.length(); ++i) {
                boolean newLine = (ch = text.charAt(i)) == separator;
                if (ch == ' ' || ch == ',') {
                    if (isLatin1(ch)) {
                        last = i;
                    }
                } else if (newLine || !isLatin1(ch)) {
                    last = i;
                }
                boolean lineBreak = f.stringWidth(text.substring(start, i + 1)) > maxWidth;
                if (!lineBreak && !newLine) continue;
                if (lineBreak) {
                    last = i;
                }
                lines.addElement(text.substring(start, last));
                if (newLine) {
                    start = last + 1;
                    continue;
                }
                start = last;
            }
        } catch (Exception e) {
            logError("subS");
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static boolean isLatin1(char c) {
        return (short) c < 255;
    }

    private static String[] readTextLines(String path) {
        StringBuffer buffer = new StringBuffer();
        Vector lines = new Vector();
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
            stream.skip(2L);
            char ch;
            while ((ch = stream.readChar()) != -1) {
                if (ch == '\n') {
                    buffer.deleteCharAt(buffer.length() - 1);
                    lines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                    continue;
                }
                buffer.append(ch);
            }
            stream.close();
        } catch (EOFException eof) {
            // reading stops at the end of the stream
        } catch (IOException ioEx) {
            logError(path);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        if (buffer.length() > 0) {
            lines.addElement(buffer.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void drawUpArrow(Graphics gr, int x, int y) {
        GameCanvas.drawTile(gr, 1, loadImage(80), x, y - 18, 0, 0x14, 18, 18);
    }

    private static void drawLeftArrow(Graphics g, int x, int y) {
        GameCanvas.drawTile(g, 2, loadImage(80), x - 18, y - 18, 0, 0x14, 18, 18);
    }

    private static void drawRightArrow(Graphics g, int x, int y) {
        GameCanvas.drawTile(g, 3, loadImage(80), x, y - 18, 0, 0x14, 18, 18);
    }

    private static void drawDownArrow(Graphics g, int x, int y) {
        GameCanvas.drawTile(g, 4, loadImage(80), x - 18, y - 18, 0, 0x14, 18, 18);
    }

    private static void drawSoundOffPanel(Graphics g) {
        GameCanvas.drawTile(g, 5, loadImage(80), 120, 160, 0, 3, 18, 18);
        GameCanvas.drawOutlinedString(g, "<\u5173\u95ed\u58f0\u97f3\u66f4\u6d41\u7545>", (240 - largeFont.stringWidth("<\u5173\u95ed\u58f0\u97f3\u66f4\u6d41\u7545>")) / 2, 180, 0, 16766216);
    }

    private void sortSprites(Actor[] left, int n) {
        if (n > 1) {
            Actor[] split1 = new Actor[n >> 1];
            Actor[] split2 = new Actor[n - (n >> 1)];
            for (int i = 0; i < n >> 1; ++i) {
                split1[i] = left[i];
            }
            for (int i = n >> 1; i < n; ++i) {
                split2[i - (n >> 1)] = left[i];
            }
            this.sortSprites(split1, n >> 1);
            this.sortSprites(split2, n - (n >> 1));
            if (isRawLoaded) {
                for (int i = 0; i < n; ++i) {
                    for (int j = i + 1; j < n; ++j) {
                        Actor temp;
                        int xori_z1 = GameCanvas.isoCellKey(left[i].offsetX, left[i].zOrder * left[i].phase);
                        int x_1 = (short) (xori_z1 >> 16 & '\uffff');
                        int y_1 = (short) (xori_z1 & '\uffff');
                        int w_1 = x_1 + left[i].edgeBox[2];
                        int h_1 = y_1 + left[i].edgeBox[3];
                        xori_z1 = GameCanvas.isoCellKey(left[j].offsetX, left[j].zOrder * left[j].phase);
                        int x_2 = (short) (xori_z1 >> 16 & '\uffff');
                        int y_2 = (short) (xori_z1 & '\uffff');
                        int w_2 = x_2 + left[j].edgeBox[2];
                        int h_2 = y_2 + left[j].edgeBox[3];
                        if (h_1 <= y_2 || w_1 <= x_2 || y_1 < h_2 && x_1 < w_2) continue;
                        temp = left[j];
                        left[j] = left[i];
                        left[i] = temp;
                    }
                }
            } else {
                this.mergeSprites(left, split1, split2, n >> 1, n - (n >> 1));
            }
        }
    }

    private void mergeSprites(Actor[] _v, Actor[] v1, Actor[] v2, int n1, int n2) {
        int i = 0;
        int j = 0;
        for (int k = 0; k < n1 + n2; ++k) {
            if (i < n1 && j < n2 && isBefore(v1[i], v2[j])) {
                _v[k] = v1[i];
                ++i;
                continue;
            }
            if (i < n1 && j < n2 && !isBefore(v1[i], v2[j])) {
                _v[k] = v2[j];
                ++j;
                continue;
            }
            if (i >= n1) {
                _v[k] = v2[j];
                ++j;
                continue;
            }
            if (j < n2) continue;
            _v[k] = v1[i];
            ++i;
        }
    }

    private static boolean isBefore(Actor a, Actor b) {
        return a.offsetY * a.phase <= b.offsetY * b.phase;
    }

    private static void fillRectTiled(Graphics g, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if ((color & 0xFF000000) == -16777216) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        } else if ((color & 0xFF000000) != 0) {
            int[] buf = new int[width * height];
            buf[0] = color;
            int stride = 1;
            while (stride < buf.length) {
                int chunk = stride;
                if (stride + chunk > buf.length) {
                    chunk = buf.length - stride;
                }
                System.arraycopy(buf, 0, buf, stride, chunk);
                stride += chunk;
            }
            g.drawRGB(buf, 0, width, x, y, width, height, true);
        }
    }

    private static void initPetals() {
        GameCanvas.effectList.removeAllElements();
        int n = randomInRange(0, 50, 70);
        for (int i = 0; i < n; ++i) {
            Piece slot = new Piece();
            slot.x = randomInRange(0, 25, 290);
            slot.y = randomInRange(0, -10, -20);
            slot.dx = randomInRange(0, 6, 10) + randomInRange(1, 3, 5);
            slot.dy = randomInRange(0, 6, 30);
            slot.kind = randomInRange(0, 0, 3);
            effectList.addElement(slot);
        }
    }

    private static void drawPetals(Graphics g) {
        for (int i = 0; i < effectList.size(); ++i) {
            Piece slot1 = (Piece) effectList.elementAt(i);
            Piece piece = slot1;
            piece.x -= slot1.dx;
            Piece piece2 = piece;
            piece2.y += piece.dy;
            if (piece.y <= 361) continue;
            effectList.removeElementAt(i);
            Piece newSlot = new Piece();
            newSlot.x = randomInRange(0, 25, 290);
            newSlot.y = randomInRange(0, 0, 10);
            newSlot.dx = randomInRange(0, 8, 12) + randomInRange(1, 3, 5);
            newSlot.dy = randomInRange(0, 8, 14);
            newSlot.kind = randomInRange(0, 0, 3);
            effectList.addElement(newSlot);
        }
        for (int i = 0; i < effectList.size(); ++i) {
            Piece slot = (Piece) effectList.elementAt(i);
            if (slot.kind == 0) {
                GameCanvas.drawTile(g, 0, loadImage(78), slot.x, slot.y, 0, 0x14, 22, 41);
                continue;
            }
            if (slot.kind == 1) {
                GameCanvas.drawTile(g, 0, loadImage(78), slot.x + 22, slot.y, 0, 0x14, 44, 41);
                continue;
            }
            if (slot.kind != 2) continue;
            GameCanvas.drawTile(g, 0, loadImage(78), slot.x + 66, slot.y, 0, 0x14, 16, 41);
        }
    }

    private static void initBubbles(int m) {
        GameCanvas.bubbles.removeAllElements();
        int n = randomInRange(0, 15, 20);
        for (int i = 0; i < n; ++i) {
            Piece slot = new Piece();
            slot.x = randomInRange(0, 250 * m, 270);
            slot.y = randomInRange(0, 192, 420);
            slot.dx = (randomInRange(0, 6, 10) + randomInRange(1, 3, 5)) * m;
            slot.dy = randomInRange(0, 3, 6);
            slot.kind = randomInRange(0, 0, 3);
            bubbles.addElement(slot);
        }
    }

    private static void drawBubbles(Graphics g, int m) {
        for (int i = 0; i < bubbles.size(); ++i) {
            Piece slot1 = (Piece) bubbles.elementAt(i);
            Piece piece = slot1;
            piece.x -= slot1.dx;
            Piece piece2 = piece;
            piece2.y -= piece.dy;
            if (piece.y >= -10) continue;
            bubbles.removeElementAt(i);
            Piece newSlot = new Piece();
            newSlot.x = randomInRange(0, 250 * m, 270);
            newSlot.y = randomInRange(0, 192, 420);
            newSlot.dx = (randomInRange(0, 6, 10) + randomInRange(1, 3, 5)) * m;
            newSlot.dy = randomInRange(0, 3, 6);
            newSlot.kind = randomInRange(0, 0, 3);
            bubbles.addElement(newSlot);
        }
        for (int i = 0; i < bubbles.size(); ++i) {
            Piece slot = (Piece) bubbles.elementAt(i);
            if (slot.kind == 0) {
                g.drawImage(GameCanvas.loadImage(17), slot.x, slot.y, 0);
                continue;
            }
            if (slot.kind == 1) {
                g.drawImage(GameCanvas.loadImage(18), slot.x, slot.y, 0);
                continue;
            }
            if (slot.kind != 2) continue;
            g.drawImage(GameCanvas.loadImage(19), slot.x, slot.y, 0);
        }
    }

   // ---- the constructor, the values of the static fields, the save writer ----
   static {
      font = Font.getFont(0, 0, 8);
      largeFont = Font.getFont(0, 0, 0);
      lineHeight = font.getHeight();
      tabNames = new String[]{"抵制不良游戏，拒绝盗版游戏", "适度游戏益脑，沉迷游戏伤身"};
      flags = new short[100];
      SAVE_DIALOG_HEIGHT = largeFont.getHeight() * 3;
      SAVE_DIALOG_Y = 320 - SAVE_DIALOG_HEIGHT >> 1;
      SAVE_DIALOG_TEXT_Y = SAVE_DIALOG_Y + largeFont.getHeight();
      PROMPT_TEXT_Y = 320 - largeFont.getHeight() >> 1;
      chineseCharWidth = largeFont.stringWidth("中");
      glyphWidthLimit = (240 - 36) / chineseCharWidth;
      panelInnerWidth = lineHeight * 3 + 16;
      panelX = 320 - panelInnerWidth;
      rightPanelX = panelX + 6;
      buttonWidth = largeFont.getHeight() * 2;
      buttonX = 320 - buttonWidth >> 1;
      buttonTextX = buttonX + (buttonWidth - largeFont.getHeight() >> 1);
      frameIds = new int[]{31, 32, 33, 34, 35, 36};
      dirDx = new int[]{2, -2, 2, -2};
      dirDy = new int[]{2, -2, -2, 2};
      itemNames = new String[]{"新游戏", "继续游戏", "游戏频道", "声音", "帮助", "关于", "退出"};
      noteTexts = new String[]{"继续游戏", "声音", "帮助", "返回主菜单"};
      optionNames = new String[]{"队伍", "物品", "武将", "任务", "状态", "技能"};
      goodsLabels = new String[]{"等级", "生命", "罪值", "速度", "冷却"};
      statDescs = new String[]{"升级时生命和罪值回满", "降为零时倒下", "施放技能时消耗", "行走的快慢", "技能再次施放前的等待"};
      helpCount = goodsLabels.length;
      fontHeight = largeFont.getHeight();
      baseRow = 150;
      boxY2 = optionNames.length - 1;
      menuOffsetX = 240 - 170 >> 1;
      menuOffsetY = 320 - 185 >> 1;
      marqueeY = 156;
      confirmWidth = 240;
      confirmHeight = largeFont.getHeight() * 2 + 20;
      confirmX = 0;
      confirmY = 320 - confirmHeight >> 1;
      keyEvents = new int[]{63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
      shopList = new ItemList();
      generalPool = new GeneralPool();
      battleScene = new Spawner();
      random = new Random();
      poolSize = 80;
      effectList = new Vector();
      bubbles = new Vector();
      drops = new Vector();
      dropList = new Vector();
      keyQueue = new int[KEY_QUEUE_SIZE];
      maxSpareTroops = 999999;
      descriptionScrollStart = 150;
      currentKind = 1;
   }

   public GameCanvas(Main game) {
      this.game = game;
      this.statBonuses = new int[][]{{0, 0}, {0, -4}, {0, -8}, {0, -11}, {0, -14}, {0, -16}, {0, -18}, {0, -19}, {0, -20}, {0, -20}};
      this.menuLabels = new String[]{"购买", "售出"};
      this.barracksOptions = new String[]{"购买后备兵", "打探将领", "休息"};
      this.setFullScreenMode(true);
      this.enter((byte)1, 4, null);
   }

   static boolean hasSaveRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("ZTS2", false);
         boolean found = store.getNumRecords() > 0;
         store.closeRecordStore();
         return found;
      } catch (Exception e) {
         return false;
      }
   }

   // Writes record 1 of "ZTS2" in the order that loadSaveRecord reads it.
   private boolean saveGame() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeInt(currentScreen);
         output.writeInt(reserveTroops);
         output.writeInt(gold);
         output.writeInt(Actor.player.offsetX);
         output.writeInt(Actor.player.offsetY);
         output.writeInt(sceneMode);
         output.writeInt(baseY);
         output.writeInt(currentStage);
         output.writeInt(baseX);

         for(int index = 0; index <= baseX; ++index) {
            output.writeByte(generalPool.stages[index]);
            output.writeInt(generalPool.accumulated[index]);
         }

         output.writeByte(generalPool.stages[generalPool.slotCount]);
         output.writeInt(generalPool.accumulated[generalPool.slotCount]);
         output.writeBoolean(battleFlag);
         output.writeBoolean(autoSave);
         output.writeInt(coins);

         for(int index = 0; index < generalTable.length; ++index) {
            output.writeByte(generalTable[index].level);
            output.writeByte(generalTable[index].element);
            output.writeByte(generalTable[index].flags);
            output.writeBoolean(generalTable[index].unlocked);
            output.writeInt(generalTable[index].hp);
            output.writeInt(generalTable[index].mp);
            output.writeInt(generalTable[index].exp);
         }

         for(int index = 0; index < heroes.length; ++index) {
            output.writeByte(heroes[index].equipSlots[0]);
            output.writeByte(heroes[index].equipSlots[1]);
            output.writeByte(heroes[index].equipSlots[2]);
            output.writeInt(heroes[index].value);
         }

         output.writeShort(shopList.count);

         for(int index = 0; index < shopList.count; ++index) {
            output.writeShort(shopList.slots[index].typeId);
            output.writeByte(shopList.slots[index].count);
         }

         output.writeShort(missions.length);

         for(int index = 0; index < missions.length; ++index) {
            output.writeBoolean(missions[index].selected);
            output.writeBoolean(missions[index].hidden);
            output.writeByte(missions[index].kind);
            output.writeInt(missions[index].count);
            output.writeShort(missions[index].level);
         }

         output.writeInt(eventId);
         output.writeBoolean(hasSavedGame);
         output.writeShort(flags.length);

         for(int index = 0; index < flags.length; ++index) {
            output.writeShort(flags[index]);
         }

         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("ZTS2", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   public static void shakeScreen(int frames) {
      critCount = frames;
   }

   public static boolean bitmapReady;
   public static boolean sfxOn;
   public static boolean spawnDone;
   public static boolean transformPending;
   public static boolean damageDisabled;
   public static int bitmapCount;
   public static int bitmapIndex;
   public static int blockTimer;

   private static void clearOptions() {
      closeNameInput();
      closeTextDialog();
      closeScrollText();
      closeHintPanel();
   }

   // The battle layer drawn over the actors: the foreground tiles, the floating numbers, the combo and the hurt border.
   private void drawBattleEffects(Graphics graphics) {
      drawTileLayers(graphics);
      drawFloatingTexts(graphics);
      drawBattleBonus(graphics);
      drawFadeOverlay(graphics);
   }

   private static void drawBattleOverlay(Graphics graphics) {
      drawPetals(graphics);
   }

   private void openGeneralList() {
      this.resetList();
      this.enter((byte)20, 4, null);
   }

   private void openQuestLog() {
      questScroll = 0;
      questLines = eventId < 0 ? new String[]{""} : wrapText(missions[eventId].text, largeFont, 110, '^');
      this.enter((byte)19, 4, null);
   }

   private static void storeMapPosition() {
      savedX = Actor.player.offsetX;
      savedY = Actor.player.offsetY;
   }

   private static void restoreMapPosition(int x, int y) {
      Actor.player.offsetX = x;
      Actor.player.offsetY = y;
   }

   private static void startEffect(int size) {
      Actor source = findObjectByKind(28);
      for (int slot = 0; slot < size * size; slot++) {
         battleScene.slots[slot] = new Actor();
         battleScene.slots[slot].frames = source.frames;
         battleScene.slots[slot].images = source.images;
         battleScene.slots[slot].setState(0, true);
         battleScene.slots[slot].kind = 28;
      }
      effectDone = false;
      battleScene.spawnGrid(size);
      battleActive = true;
   }

   private static void endFade() {
      isSpecialEvent = false;
   }

   private static void initBattle() {
      battleParams = null;
   }

   private static void startCamera(int x, int y, int speed) {
      highlightActor = null;
      focusX = x;
      focusY = y;
      cameraMoving = true;
   }

   private static void addExperience(int amount) {
      findGeneralById(27).gainExp(amount);
   }

   private void resetList() {
      listTop = 0;
      listCursor = 0;
   }
}
