/*
 * Runs a side-scrolling action game with menus on a MIDP Canvas. A thread started from showNotify
 * loops over key sampling, the current screen's key handler and a repaint. Every screen change
 * goes through enter(), which records the target screen and lets updateTransition run the leave
 * and enter hooks before screenState switches. updateInput and paint both dispatch on screenState,
 * so each screen is a handle/update method paired with a draw method, while toasts, dialogs, fades
 * and other overlays are static flags checked before or after that dispatch. prepareGame loads the
 * data tables, the save record and a scene's bytes, builds the actor pool and tile map, and
 * scripts parsed from the scene then drive dialogs, items and scene changes through runInstruction
 * and advance. Resources come from archive files whose index openResourceEntry reads, and images
 * live in one cache indexed by slot number.
 */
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static, and static helpers reach instance methods through Main.core, so the
 * running canvas must be that object for script opcodes such as 28, 31, 36 and 37 to reach it.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Small system font; lineHeight, the talk box height and the message page layout in the static
    * block are derived from its height.
    */
   public static Font font;
   /**
    * Medium system font that paint sets on the Graphics, so most stringWidth calls use it to
    * centre text on the 240-pixel-wide play area.
    */
   public static Font largeFont;
   public static final int lineHeight;
   public Main game;
   /**
    * Set by hideNotify; while true, updateInput reacts only to the 64 key (resume) and paint shows
    * nothing but the pause screen.
    */
   public boolean paused;
   /**
    * Ends the loop in run(), which then stops and closes the current song and calls game.quit().
    */
   public boolean quitRequested;
   /**
    * Game-loop thread; showNotify creates it only once, so later show events after a hide reuse
    * the same running loop.
    */
   private Thread loop;
   /**
    * restoreSave, newGame and reloadTables are one-shot requests: the main menu sets them before
    * entering screen 10, prepareGame acts on them and clears all three at its end.
    */
   public boolean restoreSave;
   public boolean newGame;
   public boolean reloadTables;
   /**
    * Set on every paint of screen 13; drawBattle skips the HUD while it is true, and any key on
    * screens 13 or 14 clears it after resetting the game state.
    */
   public boolean gameOver;
   /**
    * Scene archive entry loaded by prepareGame; its range also picks the background image group in
    * initLevelGraphics, drawBackground and releaseLevelGraphics, and a new game starts at 53.
    */
   public static int sceneId;
   /**
    * Written by script opcode 23, after which every actor in the scene is told to apply it through
    * applyEnemyTier.
    */
   public static int enemyTier;
   /**
    * Three squads whose equipSlots hold general indexes or -1; slot 0 is the leader, and the order
    * here is the order saveGame writes them.
    */
   public Reserve[] squads = new Reserve[3];
   /**
    * Position to place the hero at after a scene loads; -1 in either coordinate keeps the position
    * from the scene data, and opcode 27 only moves the hero while both are -1.
    */
   public static int entryX;
   public static int entryY;
   /**
    * Actor positions captured by script opcode 22 and written back in prepareGame to actors whose
    * savedFlags entry is no longer -1 after they load.
    */
   public static int[] savedOffsetX;
   public static int[] savedGroundY;
   /**
    * Per-screen frame count: on screen 13 it times the blinking prompt, on screen 14 it counts up
    * to 120 and stops.
    */
   public int endScreenTimer;
   /**
    * Changed only by script opcode 38 and stored in the save record; unlike gold it has no
    * clamping.
    */
   public static int coins;
   /**
    * Money shown on the HUD and spent in the shop and barracks; addGold clamps it to 0..99999999.
    */
   public static int gold;
   /**
    * Troops held back for refilling squads; addReserveTroops clamps it to 0..maxReserveTroops
    * (999999).
    */
   public static int reserveTroops;
   /**
    * While true, handleBattleKeys ignores all keys, including the menu keys.
    */
   public static boolean inputLocked;
   public static boolean keyLock;
   /**
    * Target position copied from the hero by opcode 24 or from another actor by opcode 45;
    * warpToGoal is set by opcode 45 alongside it.
    */
   public static int goalX;
   public static int goalY;
   public static boolean warpToGoal;
   public static int effectMarkX;
   public static int centerX;
   /**
    * Lines of /ScreenNote.txt read once by prepareGame; the HUD ticker shows labels[tickerLabel -
    * 1], so tickerLabel counts from 1.
    */
   public String[] labels;
   public static int tickerLabel;
   /**
    * Number of passes the ticker makes across the HUD; drawHud stops once tickerCount reaches it,
    * and a new game sets -1 so no ticker shows.
    */
   public static int tickerTimes;
   /**
    * rainInFront draws rain over the actors in drawBattle; rainBehind draws it inside the
    * background between the sky and parallax layers. Both come from opcode 42 and the save record.
    */
   public static boolean rainInFront;
   public static boolean rainBehind;
   /**
    * form selects the hero's skill set, idle animation and HUD icons (0 or 1); maxForm caps the
    * GAME_A cycle, so with maxForm 0 the form never changes.
    */
   public static int maxForm;
   public static int form;
   /**
    * weapon indexes weaponTable and the HUD tile for form 0; drawBattle forces it to -1 while form
    * is 1 and back to 0 when form returns to 0.
    */
   public static int maxWeapon;
   public static int weapon;
   /**
    * Set by prepareGame from the form: false for form 0, true for form 1.
    */
   public static boolean confirmPending;
   public static final String[] noticeLines;
   /**
    * Frame counter shared by drawSplash and drawPressAnyKey; it is not reset between them, so the
    * press-any-key blink continues from where the splash stopped.
    */
   public static int splashFrame;
   /**
    * Alpha values 0..255 put into the top byte of ARGB colours passed to fillRectTiled; fadeAlpha
    * darkens the splash, whiteAlpha whitens it and fades away on the title.
    */
   public static int fadeAlpha;
   public static int whiteAlpha;
   public static String[] mainMenuItems;
   /**
    * Main menu row, clamped to 0..mainMenuCount-1 without wrapping.
    */
   public int mainMenuCursor;
   /**
    * Instance initializers run after the static block, which is why mainMenuItems, largeFont and
    * settingsLabels can already be read here.
    */
   public int mainMenuCount = mainMenuItems.length;
   /**
    * Chooses the text and the answers of the yes/no screen 42: true is the quit prompt, false the
    * return-to-main-menu prompt.
    */
   public boolean confirmExit;
   /**
    * Per-scene lists indexed by sceneId; clearLevelLists replaces the current scene's three
    * entries with empty arrays.
    */
   public static int[][] levelMonsters;
   public static int[][] levelTable;
   public static int[][] costTable;
   public static int pendingStep;
   public static int mapWidth;
   public static boolean sceneLoaded;
   /**
    * True while a pause menu, settings or board is open; paint then skips the in-scene overlays
    * and updateInput sends the help page's back key to settings instead of the main menu.
    */
   public static boolean inMenu;
   public static String[] menuTabNames;
   public static int lastMenuTab;
   /**
    * Per-weapon levels, experience and attack values; entries 0..maxWeapon are form-0 weapons and
    * angelSlot is the single weapon used in form 1.
    */
   public static GeneralPool weaponTable;
   public int skillCursor;
   public static String[] settingsLabels;
   public int settingsRowHeight = largeFont.getHeight();
   public static int settingsCursor;
   public int settingsCount = settingsLabels.length;
   /**
    * Marker positions on the board images, up to 100 pairs of x and y relative to the image's
    * top-left corner.
    */
   public int[][] boardMarkers = new int[100][2];
   public static int boardMarker;
   public static int boardMarkerX;
   public static int boardMarkerY;
   /**
    * Board panel geometry: a 176x208 box centred in 240x320, which puts boxX at 32 and boxY at 56;
    * because of operator precedence boxX is (240 - boxWidth) >> 1.
    */
   public int boxWidth = 176;
   public int boxHeight = 208;
   public int boxX = 240 - boxWidth >> 1;
   public int boxY = 320 - boxHeight >> 1;
   public int halfWidth = boxWidth / 2;
   public int anchorY = 63;
   /**
    * Screen position of the board image's top-left corner, starting at (120, 119); openBoard
    * shifts it horizontally and the arrow keys pan it by 3 pixels per frame.
    */
   public int anchorScreenX = halfWidth + boxX;
   public int anchorScreenY = anchorY + boxY;
   /**
    * Board image chosen by opcode 43; openBoard copies it to shownBoardMap so closeBoard releases
    * the same image even if a script changes boardMap meanwhile.
    */
   public static int boardMap;
   public static int shownBoardMap;
   public static boolean missionActive;
   /**
    * 100 script variables, read and written by instructions 0 and 1 and saved and restored in
    * full; calculate keeps each within short range.
    */
   public static final short[] flags;
   /**
    * Set by prepareGame so the freshly loaded scene stays hidden under black until startFade(int)
    * clears it.
    */
   public static boolean blackout;
   /**
    * Index into missions, or -1 when no mission is running; saved and restored with missionActive.
    */
   public static int currentMission;
   public static ItemList inventory;
   public static Record[] missions;
   public static Stats[] generalTable;
   /**
    * Map width in pixels (layer 0 columns times tile width); the camera clamp, parallax repeat
    * counts and hero facing use it.
    */
   public static int mapPixelWidth;
   /**
    * Number of actor records in the loaded scene, which fill actorCache from index 0.
    */
   public static int spriteCount;
   /**
    * Animation archive entries listed in the scene header; prepareGame loads each one and then its
    * images before actors are created.
    */
   public static short[] preloadAnimIds;
   public static int[] savedFlags;
   public static int[] eventDelays;
   public static boolean fireRainActive;
   /**
    * Pool of poolSize (80) actors: indexes below activeCount are the scene's actors and spawned
    * ones in use, and pooled spawns are taken from the top end downwards.
    */
   public static Actor[] actorCache;
   /**
    * Count of entries in activeObjects, the subset of the pool that is sorted and drawn each
    * frame.
    */
   public static int activeObjectCount;
   public static int activeCount;
   /**
    * Sound preference; playSound still records the song and loop count while it is false, so
    * turning sound back on can resume the right song.
    */
   public static boolean soundEnabled;
   /**
    * Song index last requested (-1 after stopSound closes a player) and its loop count, used to
    * resume playback after pause, menus and the board.
    */
   public static int currentSong;
   public static int currentLoops;

   // Restores the saved game from the "ZTS2" record store.
   private void loadSaveRecord() {
      // Fields are read in exactly the order saveGame writes them; any exception stops the read
      // part-way and is only printed, leaving the fields read so far in place.
      DataInputStream input = null;
      RecordStore store = null;

      try {
         // Passing false means the store is not created when missing, so the call throws and
         // nothing is restored; the main menu checks hasSaveRecord before asking for a restore.
         store = RecordStore.openRecordStore("ZTS2", false);
         input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         sceneId = input.readInt();
         reserveTroops = input.readInt();
         gold = input.readInt();
         entryX = input.readInt();
         entryY = input.readInt();
         form = input.readInt();
         weapon = input.readInt();
         maxForm = input.readInt();
         maxWeapon = input.readInt();

         // Only weapons 0..maxWeapon are stored, so maxWeapon must already be read; the form-1
         // weapon at angelSlot follows as a separate pair.
         for(int index = 0; index <= maxWeapon; ++index) {
            weaponTable.levels[index] = input.readByte();
            weaponTable.exp[index] = input.readInt();
         }

         weaponTable.levels[weaponTable.angelSlot] = input.readByte();
         weaponTable.exp[weaponTable.angelSlot] = input.readInt();
         rainBehind = input.readBoolean();
         rainInFront = input.readBoolean();
         coins = input.readInt();

         for(int index = 0; index < generalTable.length; ++index) {
            generalTable[index].level = input.readByte();
            generalTable[index].faction = input.readByte();
            generalTable[index].flags = input.readByte();
            generalTable[index].unlocked = input.readBoolean();
            // applyStats recomputes the maxima and resets hp and mp to them, so the saved hp and
            // mp are read after it; reading them first would lose the saved values.
            applyStats(generalTable[index]);
            generalTable[index].hp = input.readInt();
            generalTable[index].mp = input.readInt();
            generalTable[index].exp = input.readInt();
         }

         for(int index = 0; index < squads.length; ++index) {
            // Each squad is rebuilt from scratch; troops is assigned after recalc(), so the saved
            // value is the last write to that field here.
            squads[index] = new Reserve();
            squads[index].equipSlots[0] = input.readByte();
            squads[index].equipSlots[1] = input.readByte();
            squads[index].equipSlots[2] = input.readByte();
            squads[index].recalc();
            squads[index].troops = input.readInt();
         }

         // The inventory is replaced by a new list and refilled one copy at a time, so stacking
         // follows addById's rules rather than the saved slot layout.
         inventory.clear();
         inventory = new ItemList();
         int itemTypeCount = input.readShort();

         // Each saved slot is a type id (short) and a count (byte); a slot with id 0 and count 3
         // becomes three addById(0) calls.
         for(int index = 0; index < itemTypeCount; ++index) {
            short itemId = input.readShort();
            int amount = input.readByte();

            for(int copy = 0; copy < amount; ++copy) {
               inventory.addById(itemId);
            }
         }

         int missionCount = input.readShort();

         // Mission records are updated in place, so the task table must already be loaded
         // (reloadTables) and hold at least missionCount entries.
         for(int index = 0; index < missionCount; ++index) {
            Record mission = missions[index];
            mission.selected = input.readBoolean();
            mission.hidden = input.readBoolean();
            mission.kind = input.readByte();
            mission.count = input.readInt();
            mission.level = input.readShort();
         }

         currentMission = input.readInt();
         missionActive = input.readBoolean();
         int flagCount = input.readShort();

         // flags has 100 entries; saveGame always writes flags.length, so a record written by this
         // code restores every variable.
         for(int index = 0; index < flagCount; ++index) {
            flags[index] = input.readShort();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // The stream and the store are closed separately so that a failure closing one still lets
         // the other close.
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

   /**
    * Flags 0 and 1 start at 1 and every other flag at 0; a new game calls this before any script
    * runs.
    */
   private static void initFlags() {
      flags[0] = 1;
      flags[1] = 1;
      flags[2] = 0;

      for(int index = 3; index < flags.length; ++index) {
         flags[index] = 0;
      }

   }

   /**
    * Called by updateTransition when the options passed to enter() include 0x4, before screenState
    * switches; mostly it loads the images the screen draws. Entering screen 10 this way runs
    * prepareGame and so rebuilds the whole scene, which is why menus return to 10 with options 2
    * instead.
    */
   private void onEnterScreen(byte screen) {
      switch(screen) {
      case 1:
         loadImage(74);
         break;
      case 3:
         // The splash starts song 0 looping forever (-1) and loads the two splash images.
         showStartup();
         break;
      case 4:
      case 40:
         enterTitle();
         // Screens 4 and 40 share the title images; initBubbles(1) makes the bubbles drift left as
         // well as rise.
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
         this.prepareGame();
         break;
      case 13:
         this.endScreenTimer = 0;
         loadImage(28);
         // initBubbles(0) gives zero horizontal speed, so on the defeat screen bubbles only rise.
         initBubbles(0);
         break;
      case 14:
         this.endScreenTimer = 0;
         break;
      case 28:
         // Rebuilding the shop stock each time screen 28 is entered restarts it from the goods
         // table.
         this.initShopStock();
         break;
      case 31:
         // The settings cursor is static and reset here, so settings always opens on its first
         // row.
         settingsCursor = 0;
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

   /**
    * Counterpart of onEnterScreen, run when the options include 0x2; leaving screen 10 this way
    * calls resetGameState and drops the whole scene. System.gc runs after every leave so freed
    * images can be reclaimed before the next screen loads its own.
    */
   private void onLeaveScreen(int screen) {
      switch(screen) {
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
      // Song 0 is started with -1 loops, which a MIDP Player treats as playing until stopped.
      playSound(0, -1);
      loadImage(30);
      loadImage(29);
   }

   private static void hideStartup() {
      clearImageSlot(30);
      clearImageSlot(29);
   }

   /**
    * Paints one frame of the start-up sequence and advances splashFrame; the whole run takes 205
    * frames before moving to screen 4 on its own.
    */
   private void drawSplash(Graphics graphics) {
      fillScreen(graphics, 0);
      ++splashFrame;
      // Frames 21-59 and 81-109 show the two notice lines centred on black; the gaps between
      // ranges stay plain black.
      if (splashFrame > 20 && splashFrame < 60) {
         drawOutlinedString(graphics, noticeLines[0], (240 - graphics.getFont().stringWidth(noticeLines[0])) / 2, (320 - graphics.getFont().getHeight()) / 2, 0, 16777215);
      } else if (splashFrame > 80 && splashFrame < 110) {
         drawOutlinedString(graphics, noticeLines[1], (240 - graphics.getFont().stringWidth(noticeLines[1])) / 2, (320 - graphics.getFont().getHeight()) / 2, 0, 16777215);
      } else {
         if (splashFrame > 140 && splashFrame < 177) {
            // DeviceControl.setLights switches the display light on at level 100 for the logo
            // part.
            DeviceControl.setLights(0, 100);
            fillScreen(graphics, 16777215);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor used for almost every image in
            // this class.
            graphics.drawImage(loadImage(29), 0, 22, 20);
            if (splashFrame > 142 && splashFrame < 145) {
               // A full white frame on frames 143 and 144 flashes the logo.
               fillAndFrameRect(graphics, 0, 0, 240, 320, 16777215, 16777215);
            } else if (splashFrame > 160) {
               // From frame 161 fadeAlpha climbs 0, 15, 30 ... 240, 255 and then holds, since 255
               // is not below 241.
               fadeAlpha = fadeAlpha < 241 ? fadeAlpha + 15 : fadeAlpha;
               // the alpha goes into the top byte of the ARGB fill colour
               fillRectTiled(graphics, 0, 0, 240, 320, fadeAlpha << 24);
            }
         } else if (splashFrame > 180 && splashFrame < 196) {
            // The first logo image is released as soon as the second part starts, so only one
            // splash image is drawn per frame.
            clearImageSlot(29);
            graphics.drawImage(loadImage(30), 0, 0, 20);
            if (splashFrame > 180) {
               // fadeAlpha drops by 8 each frame over frames 181-195, uncovering image 30 from the
               // black left by the earlier fade.
               fadeAlpha -= 8;
               fillRectTiled(graphics, 0, 0, 240, 320, fadeAlpha << 24);
            }
         } else if (splashFrame >= 196 && splashFrame < 205) {
            graphics.drawImage(loadImage(30), 0, 0, 20);
            // whiteAlpha rises 0, 20 ... 240 and holds at 240, because 240 is not below 236;
            // drawPressAnyKey fades it back from there.
            whiteAlpha = whiteAlpha < 236 ? whiteAlpha + 20 : whiteAlpha;
            fillRectTiled(graphics, 0, 0, 240, 320, whiteAlpha << 24 | 16777215);
         } else if (splashFrame >= 205) {
            fillScreen(graphics, 16777215);
            // Display.vibrate runs for 200 ms; it is called on every frame from 205 until the
            // transition takes over.
            Display.getDisplay(this.game).vibrate(200);
            hideStartup();
            // Options 6 run onLeaveScreen(3), which hides the splash images again, and
            // onEnterScreen(4), which loads the title and bubbles; no progress bar is shown.
            this.enter((byte)4, 6, null);
         }
      }

   }

   private void handleSplashKeys() {
      // 65536 (0x10000) is the bit mapKeyCode gives the 0 key, so that key skips straight to the
      // main menu.
      if (isKeyPressedNow(65536)) {
         hideStartup();
         this.enter((byte)40, 4, null);
      }

   }

   private static void enterTitle() {
      loadImage(20);
      loadImage(22);
      loadImage(23);
      // playSound stops a song already playing before starting, so song 0 restarts on the title.
      playSound(0, -1);
   }

   private static void leaveTitle() {
      clearImageSlot(20);
      clearImageSlot(22);
      clearImageSlot(23);
      // Leaving the title also drops the animation cache, since the next screen is usually a scene
      // that reloads it.
      clearAnimCache();
   }

   /**
    * Title with a blinking prompt: the text is drawn while splashFrame % 8 is 0..3 and hidden for
    * the next four frames.
    */
   private static void drawPressAnyKey(Graphics graphics) {
      fillScreen(graphics, 0);
      splashFrame++;
      graphics.drawImage(loadImage(20), 0, 0, 20);
      if (splashFrame % 8 >= 0 && splashFrame % 8 < 4) {
         drawOutlinedString(graphics, "按任意键继续", (240 - graphics.getFont().stringWidth("按任意键继续")) / 2, 320 - graphics.getFont().getHeight() * 3, 0, 16777215);
      }

      // The white overlay left by the splash fades 20 per frame: 240, 220 ... 20, then 0, after
      // which whiteAlpha is no longer above 16 and stays 0 so fillRectTiled draws nothing.
      fillRectTiled(graphics, 0, 0, 240, 320, whiteAlpha << 24 | 16777215);
      if (whiteAlpha > 16) {
         whiteAlpha -= 20;
      }

   }

   private void handlePressAnyKey() {
      // Any newly pressed key moves on; anyKeyPressed only sees keys pressed this frame, not keys
      // held from the splash.
      if (anyKeyPressed()) {
         this.enter((byte)40, 4, null);
      }

   }

   private void drawMainMenu(Graphics graphics) {
      fillScreen(graphics, 0);
      graphics.drawImage(loadImage(20), 0, 0, 20);
      // Image 22 is a vertical strip of menu labels; the row height is 175 / 7 = 25 pixels, and
      // the highlighted label is the tile at mainMenuCursor.
      drawTile(graphics, this.mainMenuCursor, loadImage(22), 81, 259, 0, 20, 77, 175 / mainMenuItems.length);
      graphics.drawImage(loadImage(23), 54, 252, 20);
   }

   private void handleMainMenuKeys() {
      // 773 is 0x305: the bits mapKeyCode gives the 2 and 4 keys plus UP and LEFT; 3082 (0xC0A) is
      // the 8 and 6 keys plus DOWN and RIGHT.
      if (isKeyPressedNow(773)) {
         if (this.mainMenuCursor > 0) {
            --this.mainMenuCursor;
         }
      } else if (isKeyPressedNow(3082)) {
         if (this.mainMenuCursor < this.mainMenuCount - 1) {
            ++this.mainMenuCursor;
         }
      } else if (isKeyPressedNow(176)) {
         switch(this.mainMenuCursor) {
         case 0:
            this.newGame = true;
            this.reloadTables = true;
            // Options 7 (0x1 | 0x2 | 0x4) show the progress bar, run onLeaveScreen(40) and then
            // onEnterScreen(10), which is where prepareGame reads these flags.
            this.enter((byte)10, 7, null);
            break;
         case 1:
            // Continue falls back to a new game when the store holds no record.
            if (hasSaveRecord()) {
               this.restoreSave = true;
            } else {
               this.newGame = true;
            }

            this.reloadTables = true;
            this.enter((byte)10, 7, null);
            break;
         case 2:
            this.openChannelConfirm();
            break;
         case 3:
            this.openSoundSettings();
            break;
         case 4:
            this.enter((byte)6, 4, null);
            break;
         case 5:
            this.enter((byte)5, 4, null);
            break;
         case 6:
            // The last menu row opens screen 42 in quit mode; confirming there leads to the
            // channel page rather than quitting at once.
            this.setConfirmExit(true);
         }
      }

   }

   private void openMoreGamesPage() {
      // Options 4 only run onEnterScreen, which does nothing for screen 45, so the title images
      // stay loaded underneath.
      this.enter((byte)45, 4, null);
   }

   private static void drawMoreGamesPage(Graphics graphics) {
      fillAndFrameRect(graphics, 0, 0, 240, 320, 0, 0);
      graphics.drawImage(loadImage(51), 0, 0, 20);
      // Anchors here use the shift form (240 - width) >> 1 to centre text on the 240-pixel area.
      drawOutlinedString(graphics, "更多精彩游戏", 240 - largeFont.stringWidth("更多精彩游戏") >> 1, PROMPT_TEXT_Y - largeFont.getHeight() - 5, 0, 16777215);
      drawOutlinedString(graphics, "尽在游戏频道", 240 - largeFont.stringWidth("尽在游戏频道") >> 1, PROMPT_TEXT_Y, 0, 16777215);
      drawOutlinedString(graphics, "wap.games.example", 240 - largeFont.stringWidth("wap.games.example") >> 1, PROMPT_TEXT_Y + largeFont.getHeight() + 5, 0, 16777215);
      drawOutlinedString(graphics, "确定", 0, 320 - graphics.getFont().getHeight(), 0, 16777215);
      drawOutlinedString(graphics, "退出", 240 - largeFont.stringWidth("退出"), 320 - graphics.getFont().getHeight(), 0, 16777215);
   }

   /**
    * 64 quits at once; 32 asks the platform to open the channel page, stops and closes the song,
    * calls game.quit() and also ends the loop.
    */
   private void handleMoreGames() {
      if (isKeyPressedNow(64)) {
         this.quitRequested = true;
      } else if (isKeyPressedNow(32)) {
         openWebsite();
         stopSound(currentSong, true);
         this.game.quit();
         this.quitRequested = true;
      }

   }

   private static void openWebsite() {
      try {
         // platformRequest may fail on some devices; the failure is only printed and the caller
         // still quits.
         Main.midlet.platformRequest("http://games.example/gamecms/go/jpgd");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void openChannelConfirm() {
      this.enter((byte)46, 4, null);
   }

   private void requestBack() {
      // Options 6 run onLeaveScreen for the current screen and onEnterScreen(40), which reloads
      // the title images and bubbles.
      this.enter((byte)40, 6, null);
   }

   private static void drawChannelConfirm(Graphics graphics) {
      fillAndFrameRect(graphics, 0, 0, 240, 320, 0, 0);
      graphics.drawImage(loadImage(51), 0, 0, 20);
      drawOutlinedString(graphics, "你确认访问游戏频道", 240 - largeFont.stringWidth("你确认访问游戏频道") >> 1, PROMPT_TEXT_Y - largeFont.getHeight() - 5, 0, 16777215);
      drawOutlinedString(graphics, "并退出游戏么？", 240 - largeFont.stringWidth("并退出游戏么？") >> 1, PROMPT_TEXT_Y, 0, 16777215);
      drawOutlinedString(graphics, "确定", 0, 320 - graphics.getFont().getHeight(), 0, 16777215);
      drawOutlinedString(graphics, "返回", 240 - largeFont.stringWidth("返回"), 320 - graphics.getFont().getHeight(), 0, 16777215);
   }

   private void handleChannelConfirm() {
      if (isKeyPressedNow(64)) {
         this.requestBack();
      } else if (isKeyPressedNow(32)) {
         // Confirming on screen 46 opens the page and ends the loop; run() then stops the song and
         // calls game.quit().
         openWebsite();
         this.quitRequested = true;
      }

   }

   private void setConfirmExit(boolean confirmExit) {
      // The flag is stored before the screen change so drawConfirmBox and handleConfirmBoxKeys
      // pick the right variant on the first frame.
      this.confirmExit = confirmExit;
      this.enter((byte)42, 4, null);
   }

   private void declineConfirm() {
      // The quit prompt came from the main menu, so declining returns there; the return-to-menu
      // prompt came from settings and reopens it.
      if (this.confirmExit) {
         this.enter((byte)40, 6, null);
      } else {
         this.openSettingsMenu();
      }

   }

   /**
    * The question text depends on confirmExit; the left label answers yes and the right label no,
    * matching keys 32 and 64 in handleConfirmBoxKeys.
    */
   private void drawConfirmBox(Graphics graphics) {
      fillScreen(graphics, 0);
      if (this.confirmExit) {
         drawOutlinedString(graphics, "确定退出", (240 - largeFont.stringWidth("确定退出？")) / 2, PROMPT_TEXT_Y, 0, 16777215);
      } else {
         drawOutlinedString(graphics, "是否返回主菜单", (240 - largeFont.stringWidth("是否返回主菜单")) / 2, PROMPT_TEXT_Y, 0, 16777215);
      }

      drawOutlinedString(graphics, "是", 0, 320 - largeFont.getHeight(), 0, 16777215);
      drawOutlinedString(graphics, "否", 240 - largeFont.stringWidth("否"), 320 - largeFont.getHeight(), 0, 16777215);
   }

   private void handleConfirmBoxKeys() {
      if (isKeyPressedNow(64)) {
         this.declineConfirm();
      } else if (isKeyPressedNow(32)) {
         // Yes to quit shows the channel page before exiting; yes to leaving the game closes the
         // menu and asks for the main menu.
         if (this.confirmExit) {
            this.openMoreGamesPage();
         } else {
            this.closeMenu();
            // This second enter replaces the screen-10 transition that closeMenu just requested,
            // since the transition has not run yet; options 7 then show progress and load the
            // title.
            this.enter((byte)40, 7, null);
            // The scene is released directly here because the transition leaves screen 42, whose
            // onLeaveScreen does nothing.
            resetGameState();
         }
      }

   }

   private void openSoundSettings() {
      this.enter((byte)7, 4, null);
   }

   private void requestMenuReturn() {
      this.enter((byte)40, 6, null);
   }

   /**
    * Both labels are placed relative to the width of the same word, so the on/off text sits 65
    * pixels right of the label.
    */
   private void drawSoundSettings(Graphics graphics) {
      fillScreen(graphics, 0);
      drawOutlinedString(graphics, "声音", (240 - largeFont.stringWidth("声音")) / 2 - 15, PROMPT_TEXT_Y, 0, 16777215);
      drawOutlinedString(graphics, soundEnabled ? "开" : "关", (240 - largeFont.stringWidth("声音")) / 2 + 50, PROMPT_TEXT_Y, 0, 16777215);
      drawUpArrow(graphics, 0, 320);
      drawDownArrow(graphics, 240, 320);
   }

   private void handleSoundKeys() {
      if (isKeyPressedNow(176)) {
         // The flag flips first so playSound, which returns early when sound is off, can start
         // again when it is turned back on.
         soundEnabled = !soundEnabled;
         if (soundEnabled) {
            // A stopped-and-closed player leaves currentSong at -1; song 0 is chosen so there is
            // something to resume.
            if (currentSong == -1) {
               currentSong = 0;
            }

            stopCurrentSound();
            // Song 0 is always the one resumed here, using the last loop count requested.
            playSound(0, currentLoops);
         } else {
            stopCurrentSound();
         }
      } else if (isKeyPressedNow(64)) {
         this.requestMenuReturn();
      }

   }

   /**
    * Builds a scene from nothing, so the order is fixed: data tables, then the save or new-game
    * defaults, then the scene bytes, animations, tile map, actors and camera. It runs inside
    * onEnterScreen(10) during a transition, and every later step relies on sceneId, entryX and
    * entryY set by the steps before.
    */
   private void prepareGame() {
      if (this.reloadTables) {
         // The tables must load before the save is read, because loadSaveRecord writes into
         // missions and generalTable entries that these loads create.
         this.loadGoods();
         this.loadTasks();
         this.loadSkills();
         this.loadNpcSkills();
         this.loadGeneralData();
      }

      if (this.restoreSave) {
         this.loadSaveRecord();
         // Rain in front keeps its drops in a list that is not saved, so a restored game builds
         // new drops.
         if (rainInFront) {
            initRain();
         }
      }

      if (this.newGame) {
         // New-game defaults; sceneId 53 is the starting scene and -1 entry coordinates keep the
         // hero where the scene data places it.
         currentMission = -1;
         missionActive = false;
         form = 0;
         maxForm = 0;
         rainBehind = false;
         rainInFront = false;
         tickerTimes = -1;
         maxWeapon = 0;
         weapon = 0;
         sceneId = 53;
         entryX = -1;
         entryY = -1;
         initFlags();
         inventory.clear();
         // The starting inventory holds one each of items 0, 1 and 2: the quick heal, quick mana
         // and revive items that autoUseItems and the revive prompt look up.
         obtainItem(0, false);
         obtainItem(1, false);
         obtainItem(2, false);
         coins = 0;

         for(int index = 0; index < this.squads.length; ++index) {
            this.squads[index] = new Reserve();
            // Only squad 0 gets a leader, general 0; the other slots keep whatever a new Reserve
            // starts with.
            if (index == 0) {
               this.squads[0].equipSlots[0] = 0;
            }

            this.squads[index].recalc();
         }
      }

      // The pool is rebuilt before the scene is parsed, since readSceneHeader sets activeCount and
      // actor loading fills actorCache.
      initObjectPool();
      loadScene(sceneId);
      // Header, scripts and timelines are laid out back to back in the scene bytes, so each reader
      // returns the offset where the next one starts.
      readTimelines(readScripts(readSceneHeader()));

      for(int index = 0; index < preloadAnimIds.length; ++index) {
         loadAnim(preloadAnimIds[index]);
      }

      for(int index = 0; index < preloadAnimIds.length; ++index) {
         loadAnimImages(preloadAnimIds[index], false);
      }

      // Tile layers come from entry sceneId of /p0.bin; initLevelGraphics then reads layer sizes
      // from them, so this order is required.
      loadLevelData(0, sceneId);
      initLevelGraphics();
      activeObjectCount = 0;
      activeCount = 0;
      savedFlags = new int[spriteCount];
      eventDelays = new int[spriteCount];

      for(int index = 0; index < spriteCount; ++index) {
         // -1 marks an actor with no saved state; only entries changed during loading get the
         // saved position restored below.
         savedFlags[index] = -1;
         eventDelays[index] = 0;
      }

      for(int index = 0; index < spriteCount; ++index) {
         actorCache[index].loadFromData(index);
         actorCache[index].onStart();
         // Actors of kind 2 always keep the position from the scene data.
         if (savedFlags[index] != -1 && actorCache[index].kind != 2) {
            actorCache[index].flags = savedFlags[index];
            actorCache[index].offsetX = savedOffsetX[index];
            actorCache[index].groundY = savedGroundY[index];
            actorCache[index].offsetY = actorCache[index].groundY;
         }

         // activeCount grows with each actor, so after the loop it equals spriteCount again, as
         // readSceneHeader had set it.
         this.collectActiveAt(index);
         ++activeCount;
      }

      if (entryX != -1 && entryY != -1) {
         Actor.player.offsetX = entryX;
         Actor.player.offsetY = entryY;
      }

      // true snaps the camera onto the hero at once instead of easing towards it.
      followTarget(Actor.player, true);
      // The scene starts covered by black; a script fade (startFade(int)) clears blackout.
      blackout = true;
      this.newGame = false;
      this.restoreSave = false;
      this.reloadTables = false;
      if (this.labels == null) {
         this.labels = readTextLines("/ScreenNote.txt");
      }

      // The item page starts on consumables (types 0 and 1) so the item menu and autoUseItems have
      // a current list.
      openItemPage(inventory.filterByTypes(new int[]{0, 1}), 3, 25);
      faceHeroToMapCentre();
      if (form == 0) {
         confirmPending = false;
      } else if (form == 1) {
         confirmPending = true;
      }

   }

   /**
    * Releases everything a scene loaded: overlays, camera, sprite tables, timelines, animations,
    * actors, tile data and the scene's images, and stops any script. Called when leaving screen 10
    * with options 0x2 and when returning to the title.
    */
   private static void resetGameState() {
      fireRainActive = false;
      // Clearing Actor.player means code that reads the hero position, such as saveGame and
      // storeMapPosition, must not run until a scene is loaded again.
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
      clearTimelines();
      clearAnimCache();
      resetObjects();
      clearLevelData();
      releaseLevelGraphics();
      stopScript();
      System.gc();
   }

   private static void faceHeroToMapCentre() {
      // findObjectByKind returns the last actor of kind 27 in the pool, or null when the scene has
      // none.
      Actor actor = findObjectByKind(27);
      // The hero faces towards the middle of the map; standing exactly on the middle keeps the
      // facing from the scene data.
      if (actor.offsetX < mapPixelWidth / 2) {
         actor.facing = Actor.FACE_RIGHT;
      } else if (actor.offsetX > mapPixelWidth / 2) {
         actor.facing = Actor.FACE_LEFT;
      }

   }

   private static void clearLevelLists() {
      levelMonsters[sceneId] = new int[0];
      levelTable[sceneId] = new int[0];
      costTable[sceneId] = new int[0];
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
    public static Spawner fireRain;
    public static Vector effects;
    public static Vector bullets;
    public static Vector orbs;
    public static Vector pickups;
    public static int tickerCount;
    public static int tickerX;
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
    public static boolean heroFrozen;
    public static boolean revivePromptOpen;
    public static boolean saveDialogOpen;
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
    public byte screenState;
    public boolean loading;
    public static boolean talkOn;
    public static boolean toastOn;
    public static boolean bannerOn;
    public static boolean captionOn;
    public static boolean hintOpen;
    public static boolean fading;
    public static int fadeLevel;
    public static boolean strobeOn;
    public static boolean quakeOn;
    public static boolean timerOn;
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
        // Order sets priority: a pause waits only for the 64 key and resumes the song, then a
        // toast, the save dialog or a hint panel takes all input, an event blocks everything, and
        // only then does the current screen's handler run. Nothing screen-specific runs while a
        // transition is loading.
        if (paused) {
            if (isKeyPressedNow(64)) {
                paused = false;
                playSound(currentSong, currentLoops);
                return;
            }
        } else {
            if (toastOn) {
                updateToast();
                return;
            }
            if (saveDialogOpen) {
                handleSaveDialog();
                return;
            }
            if (hintOpen) {
                updateHintPanel();
                return;
            }
            if (eventActive) {
                return;
            }
            if (!loading) {
                switch (screenState) {
                    // Screen 1 is the timed intro; it moves on by itself from drawIntroFade.
                    case 1:
                        return;
                    case 2:
                        // The sound question: 32 turns sound on and 64 off, and both go to the
                        // splash with options 7.
                        if (isKeyPressedNow(32)) {
                            enter((byte) 3, 7, null);
                            soundEnabled = true;
                            return;
                        }
                        if (isKeyPressedNow(64)) {
                            enter((byte) 3, 7, null);
                            soundEnabled = false;
                            return;
                        }
                        break;
                    case 3:
                        handleSplashKeys();
                        return;
                    case 4:
                        handlePressAnyKey();
                        return;
                    case 5:
                    case 6:
                        // Help and about pages go back to settings when opened from a menu,
                        // otherwise to the main menu.
                        if (isKeyPressedNow(64)) {
                            if (inMenu) {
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
                        handleBattleKeys();
                        return;
                    case 12:
                        handleRefillConfirm();
                        return;
                    case 13:
                    case 14:
                        // On the end screens any key drops the scene, clears gameOver and returns
                        // to the main menu with a progress bar.
                        if (anyKeyPressed()) {
                            resetGameState();
                            enter((byte) 40, 7, null);
                            gameOver = false;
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
                        handleStatsPageKeys();
                        return;
                    case 24:
                        handleAssignConfirm();
                        return;
                    case 25:
                        handleSkillListKeys();
                        return;
                    case 26:
                        updateScoutResult();
                        return;
                    case 28:
                        updateShopMenu();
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
                        handleUseItemConfirm();
                        return;
                    case 40:
                        handleMainMenuKeys();
                        return;
                    case 41:
                        handleRevivePrompt();
                        return;
                    case 42:
                        handleConfirmBoxKeys();
                        return;
                    case 43:
                        handleBoardKeys();
                        break;
                    case 44:
                        handleWeaponPanelKeys();
                        return;
                    case 45:
                        handleMoreGames();
                        return;
                    case 46:
                        handleChannelConfirm();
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

    /**
     * Draws the whole frame for the current screen, then the overlays. The 240x320 play area is
     * only drawn on a 360x360 canvas, translated by (60, 20) to centre it; other sizes get a
     * message only. Image 0 is drawn first at the canvas origin as the backdrop around the play
     * area.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(loadImage(0), 0, 0, 20);
        if (getWidth() == 360 && getHeight() == 360) {
            graphics.translate(60, 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(largeFont);
            // During a transition only the progress bar is shown; drawProgressBar draws nothing
            // when the transition has no bar, leaving a black frame.
            if (loading) {
                fillScreen(graphics, 0);
                drawProgressBar(graphics);
                return;
            }
            if (paused) {
                fillScreen(graphics, 0);
                graphics.setColor(16777215);
                graphics.drawString("\u6682\u505c", 240 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 160, 20);
                drawDownArrow(graphics, 240, 320);
                // The song is stopped without closing it on every pause frame, so resuming can
                // start it again.
                stopSound(currentSong, false);
                return;
            }
            if (saveDialogOpen) {
                drawSaveDialog(graphics);
                return;
            }
            switch (screenState) {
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
                    // Setting gameOver here stops drawBattle from drawing the HUD on screens that
                    // draw the battle under them.
                    gameOver = true;
                    endScreenTimer++;
                    graphics.drawImage(loadImage(28), 0, 0, 20);
                    // blink the prompt: visible for half of every 8 frames
                    if (endScreenTimer % 8 >= 0 && endScreenTimer % 8 < 4) {
                        drawOutlinedString(graphics, "\u4efb\u610f\u952e\u8fd4\u56de",
                                (240 - largeFont.stringWidth("\u4efb\u610f\u952e\u8fd4\u56de")) / 2, 320 - largeFont.getHeight() * 3,
                                9991485, 16777215);
                    }
                    drawBubbles(graphics, 0);
                    break;
                case 14:
                    if (endScreenTimer < 120) {
                        endScreenTimer++;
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
                    drawStatsPage(graphics);
                    break;
                case 24:
                    drawAssignConfirm(graphics);
                    break;
                case 25:
                    drawSkillList(graphics);
                    break;
                case 26:
                    drawScoutResult(graphics);
                    break;
                case 28:
                    drawShopMenu(graphics);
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
                    drawUseItemConfirm(graphics);
                    break;
                case 40:
                    drawMainMenu(graphics);
                    drawBubbles(graphics, 1);
                    break;
                case 41:
                    drawRevivePrompt(graphics, findGeneralByActorKind(27));
                    break;
                case 42:
                    drawConfirmBox(graphics);
                    break;
                case 43:
                    drawBoardScene(graphics);
                    break;
                case 44:
                    drawWeaponPanel(graphics);
                    break;
                case 45:
                    drawMoreGamesPage(graphics);
                    break;
                case 46:
                    drawChannelConfirm(graphics);
                    break;
                case 100:
                    drawMissionPanel(graphics);
                    break;
                default:
                    break;
            }
            // In-scene overlays (fade, black cover, dialogs, captions, hints, strobe, timer,
            // flash) are skipped while a menu is open, so their timers pause with the menu.
            if (!inMenu) {
                if (fading) {
                    updateFade();
                    drawFadeMosaic(graphics);
                }
                // fadeLevel 10 is the fully faded state, so a finished fade-out keeps the screen
                // black until a fade-in lowers it.
                if (blackout || fadeLevel >= 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if (talkOn) {
                    advanceTextDialog();
                    drawTextDialog(graphics);
                }
                if (captionOn) {
                    updateScrollText();
                    drawScrollText(graphics);
                }
                if (hintOpen) {
                    drawHintPanel(graphics);
                }
                if (strobeOn) {
                    drawStrobe(graphics);
                }
                // The script timer only advances while this is painted, so it counts painted
                // frames, not time.
                if (timerOn) {
                    updateTimer();
                }
                if (eventActive) {
                    drawFlashScreen(graphics);
                }
            }
            // Toasts, banners and the tint fade are drawn last, over menus as well.
            if (toastOn) {
                drawToast(graphics);
            }
            if (bannerOn) {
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
        // The message is centred with a width measured on a slightly different text, so it is only
        // approximately centred.
        graphics.drawString("\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6b64\u6a21\u5f0f",
                (360 - graphics.getFont().stringWidth("\u6b64\u6e38\u620f\u4e0d\u652f\u6301\u672c\u6a21\u5f0f")) / 2,
                (getHeight() - graphics.getFont().getHeight()) / 2, 0);
    }

    // Starts a full-screen color flash that repeats the given number of times.
    public static void startFlash(int times, int color) {
        // Each flash takes three frames: colour on two frames, then one counted frame;
        // startFlash(2, c) therefore lasts six frames.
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
        // frameCount % 3 of 1 or 2 paints the colour; 0 counts one finished flash; after
        // flashTotal counts the flash stops itself.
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

    /**
     * Starts a colour tint over the play area. Phase 0 raises tintAlpha by step up to maxAlpha,
     * phase 1 lowers it by step - 5 to 0; stopOnIn ends the effect after the rise, stopOnOut after
     * the fall, and with both false it pulses until stopped.
     */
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
            // The test stops one step early and clamps: with step 20 and max 200 the alpha goes
            // 20, 40 ... 180, then jumps to 200.
            if (tintAlpha >= fadeMaxAlpha - fadeStep) {
                tintAlpha = fadeMaxAlpha;
                // fadeHold counts 0..5, so each end is held for six frames before the phase turns.
                if (fadeHold++ >= 5) {
                    fadePhase = 1;
                    fadeHold = 0;
                    if (fadeStopOnIn) {
                        stopFade();
                    }
                }
            }
        } else if (fadePhase == 1) {
            // The fall uses step - 5, so it is slower than the rise; a step of 5 or less never
            // lowers the alpha.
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
        // The RGB of fadeColor is kept and tintAlpha replaces its alpha byte; fillRectTiled skips
        // drawing when the alpha is 0.
        fadeColor = fadeColor & 0xffffff | tintAlpha << 24;
        fillRectTiled(graphics, 0, 0, 240, 320, fadeColor);
    }

    // Left-pads the number with zeros to the given length.
    private static String padNumber(int value, int length) {
        String text;
        int missing;
        // With value 7 and length 2 one zero is added, giving "07"; a number already as long or
        // longer is returned unchanged.
        if ((missing = length - (text = String.valueOf(value)).length()) > 0) {
            for (int i = 0; i < missing; i++) {
                text = new StringBuffer("0").append(text).toString();
            }
            return text;
        }
        return text;
    }

    /**
     * One battle frame: place newly spawned actors, update every actor, sort for depth, move the
     * camera, draw the background into backBuffer and copy it out, then fire rain, flash, actors,
     * effects, front rain and the HUD. Menu screens call it too, so the scene keeps running under
     * them.
     */
    private void drawBattle(Graphics graphics) {
        if (quakeOn) {
            // applyQuake translates the Graphics, so everything drawn after it in this frame is
            // shifted.
            applyQuake(graphics);
        }
        // Pooled spawns sit at the top of actorCache (spriteCursor counts down from 80). Each is
        // swapped down to activeCount + i and its old slot reset; with two spawns in slots 79 and
        // 78, slot 78 moves to activeCount and slot 79 to activeCount + 1, leaving spriteCursor
        // back at 80.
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
        // Sorting activeObjects sets the draw order, so actors further down the screen are drawn
        // over those above.
        sortSprites(activeObjects, activeObjectCount);
        updateCamera(false);
        drawBackground();
        // The background is rendered into the 240x320 backBuffer by drawBackground and copied out
        // whole, untransformed.
        graphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
        if (fireRainActive) {
            fireRain.render(graphics);
        }
        if (flashActive) {
            drawFlash(graphics);
        }
        for (int i = 0; i < activeObjectCount; i++) {
            // Kind 28 actors are only templates for the fire rain; fireRain.render draws their
            // copies.
            if (activeObjects[i].kind != 28) {
                activeObjects[i].draw(graphics);
            }
        }
        drawBattleEffects(graphics);
        if (rainInFront) {
            drawRain(graphics);
        }
        // Runs every battle frame, including frames drawn under menus, so quick items can trigger
        // while a menu is open.
        autoUseItems();
        // Scenes 53 and 50 show no HUD; after a defeat the HUD and the form check below are
        // skipped.
        if (sceneId != 53 && sceneId != 50) {
            if (gameOver) {
                return;
            }
            drawHud(graphics);
        }
        // The form-1 weapon is not a cycle entry, so weapon is set to -1 (the HUD shows tile 4)
        // and put back to 0 when form 0 returns.
        if (form == 1) {
            weapon = -1;
            return;
        }
        if (weapon == -1) {
            weapon = 0;
        }
    }

    // Handles player death and uses the quick items when HP or MP drops below a quarter.
    private void autoUseItems() {
        if (inventory != null) {
            // The hero's stats are the general whose actor kind is 27; inventory is checked first
            // because it exists before any scene loads.
            Stats player = findGeneralByActorKind(27);
            if (player.hp <= 0) {
                // Death only opens the revive prompt outside menus, stage clear, retreat,
                // cutscenes and an already open prompt; otherwise the frame waits.
                if (!inMenu && !stageCleared && !retreating && !cutscenePlaying && !revivePromptOpen) {
                    player.dead = true;
                    openRevivePrompt();
                    return;
                }
                return;
            }
            if (player.hp > 0 || player.mp > 0) {
                // Thresholds are a quarter of the maximum: with maxHp 400 item 0 is used once hp
                // falls below 100. Health is checked first, so mana is only refilled on a frame
                // where health is fine.
                if (player.hp < player.maxHp / 4) {
                    if (inventory.findById(0) != null) {
                        useItem(inventory.findById(0), new Stats[]{generalTable[0]});
                        showBanner("\u81ea\u52a8\u56de\u8840");
                        Actor sprite = findObjectByKind(58);
                        // The actor of kind 58 is switched on with variant 2 when health is
                        // refilled; it is not touched for mana.
                        sprite.setFlag(8, false);
                        sprite.setFlag(16, false);
                        sprite.variant = 2;
                        return;
                    }
                } else if (player.mp < player.maxMp / 4 && inventory.findById(1) != null) {
                    useItem(inventory.findById(1), new Stats[]{generalTable[0]});
                    showBanner("\u81ea\u52a8\u56de\u9b54");
                }
            }
        }
    }

    /**
     * Draws the HUD over the battle: status frame, gold, three bars, level, skill icons, weapon
     * icon, the corner images and the scrolling ticker.
     */
    private void drawHud(Graphics graphics) {
        graphics.drawImage(loadImage(47), 10, 5, 20);
        graphics.drawImage(loadImage(75), 171, 10, 20);
        drawText(graphics, loadImage(76), String.valueOf(gold), 188, 15, 8, 0);
        Stats player = findGeneralByActorKind(27);
        // bars blink when low and no quick item is left
        if (inventory.findById(0) == null && player.hp <= player.maxHp / 2) {
            hpBarColor = frameCount % 6 > 2 && frameCount % 6 < 6 ? 16711680 : 5185840;
        } else {
            hpBarColor = 16711680;
        }
        fillAndFrameRect(graphics, 55, 15, 85, 5, 0, 0);
        // Bar width is 85 - 85 * (max - current) / max, drawn by clipping a full-width fill; with
        // maxHp 400 and hp 100 that is 85 - 63 = 22 pixels.
        graphics.setClip(55, 15,
                85 - 85 * ((player == null ? 1 : player.maxHp) - (player == null ? 0 : player.hp)) / (player == null ? 1 : player.maxHp), 5);
        fillAndFrameRect(graphics, 55, 15, 85, 5, hpBarColor, hpBarColor);
        // Each bar clips the Graphics, so the clip is restored after each before anything else is
        // drawn.
        graphics.setClip(0, 0, 240, 320);
        if (inventory.findById(1) == null && player.mp <= player.maxMp / 2) {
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
        // The thin third bar shows exp against expToNext the same way, 81 pixels wide.
        graphics.setClip(60, 32,
                81 - 81 * ((player == null ? 1 : player.expToNext) - (player == null ? 0 : player.exp)) / (player == null ? 1 : player.expToNext), 3);
        fillAndFrameRect(graphics, 60, 32, 81, 3, 16777215, 16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(loadImage(44), 63, 37, 20);
        drawText(graphics, loadImage(76), padNumber(player.level, 2), 90, 41, 8, 0);
        // skill icons are lit when there is enough MP for them
        if (form == 0) {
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
        } else if (form == 1) {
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
        // weapon -1 (form 1) shows tile 4 of image 87, the same tile the form-1 label uses in the
        // weapon cycle order.
        if (weapon != -1) {
            drawTile(graphics, weapon, loadImage(87), 156, 294, 0, 20, 29, 26);
        } else if (weapon == -1) {
            drawTile(graphics, 4, loadImage(87), 156, 294, 0, 20, 29, 26);
        }
        graphics.drawImage(loadImage(42), 0, 289, 20);
        drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
        drawTile(graphics, 2, loadImage(43), 0, 309, 0, 20, 23, 11);
        drawTile(graphics, 3, loadImage(43), 217, 309, 0, 20, 23, 11);
        // The ticker is skipped once it has made tickerTimes passes; a tickerTimes of -1 means it
        // never draws.
        if (tickerCount >= tickerTimes) {
            return;
        }
        // scroll the latest message from right to left
        if (tickerX > -largeFont.stringWidth(labels[tickerLabel - 1])) {
            tickerX -= 5;
        } else {
            tickerCount++;
            tickerX = 240;
        }
        fillAndFrameRect(graphics, 0, 50, 240, largeFont.getHeight(), 2832743, 2832743);
        drawOutlinedString(graphics, labels[tickerLabel - 1], tickerX, 50, 1783400, 16777215);
    }

    /**
     * Battle keys: 64 opens settings, 32 the pause menu, GAME_D cycles weapons, GAME_A cycles
     * forms, and GAME_B, GAME_C and 0 cast the form's skills. Nothing reacts while fire rain runs
     * or input is locked.
     */
    private void handleBattleKeys() {
        if (!fireRainActive && !inputLocked) {
            Actor playerSprite = findObjectByKind(27);
            Stats player = findGeneralByActorKind(27);
            if (isKeyPressedNow(64)) {
                openSettingsMenu();
                // clearInput empties the key state so the key that opened the menu is not read
                // again by the menu's first frame.
                clearInput();
                return;
            }
            if (!inputLocked) {
                if (isKeyPressedNow(32)) {
                    openMenu();
                    clearInput();
                } else if (isKeyPressedNow(1048576)) {
                    // Form 1 has a single fixed weapon, so the cycle key only shows its name.
                    if (form == 1) {
                        showBanner("\u5ba1\u5224\u4e4b\u62f3");
                        return;
                    }
                    // Wraps 0..maxWeapon: with maxWeapon 2 the order is 0, 1, 2, 0.
                    weapon = weapon < maxWeapon ? weapon + 1 : 0;
                    switch (weapon) {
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
                    form = form < maxForm ? form + 1 : 0;
                    // The sprite is put into the new form's idle action so no animation of the old
                    // form keeps playing.
                    resetPlayerAction(playerSprite);
                    switch (form) {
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
                if (form == 1) {
                    // In form 1, GAME_B (16384) fires triggerSpecialAttack, which checks and
                    // spends its own mp.
                    if (isKeyPressedNow(16384)) {
                        triggerSpecialAttack(player);
                        return;
                    }
                    if (isKeyPressedNow(32768)) {
                        // A skill whose animation is already playing is not started again and
                        // costs nothing.
                        if (playerSprite.getAnimation() == 35) {
                            return;
                        }
                        // The cost grows with level: 50 + 10 * (level - 1), so 90 at level 5; the
                        // mp is only spent when enough is available.
                        if (player.mp >= 50 + 10 * (player.level - 1)) {
                            playerSprite.setState(35, true);
                            player.changeMp(-(50 + 10 * (player.level - 1)));
                            return;
                        }
                        showBanner("\u7f6a\u503c\u4e0d\u8db3");
                        return;
                    }
                } else if (form == 0) {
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
                        // The 0-key skill costs 100 + 8 * (level - 1); it has no HUD icon, unlike
                        // the two GAME_B and GAME_C skills.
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
        // Form 1 always switches to action 27. Form 0 leaves the sprite alone while it plays
        // animation 4, 7, 3, 20 or 1 and otherwise switches to action 0.
        if (form == 1) {
            sprite.setState(27, true);
            return;
        }
        if (form == 0) {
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
    /**
     * Offset of the 170x185 menu panel inside the play area, (35, 67); drawMenuFrame applies it
     * with translate and each menu draw removes it again.
     */
    public static int menuOffsetX;
    public static int menuOffsetY;
    /**
     * Index of the open menu tab, 0..lastMenuTab, matching openMenuPage's cases: team, items,
     * generals, quests, stats, skills.
     */
    public static int menuTab;
    /**
     * One-frame flags that nudge the matching tab arrow 5 pixels outward; drawMenuFrame clears
     * them after drawing.
     */
    public static boolean nextTabFlash;
    public static boolean prevTabFlash;
    public Actor[] leaderActors = new Actor[3];
    /**
     * Row cursor shared by the team menu and the stats page, both of which reset it when opened.
     */
    public int squadCursor = 0;
    public int animCounter;
    public int selectedSquad;
    public int slotCursor;
    public int pickerRows = 3;
    public int pickerTop;
    public int pickerCursor;
    public int targetCursor;
    /**
     * Geometry of the yes/no panel: full width, two text lines plus 20 pixels tall, centred
     * vertically.
     */
    public static int confirmWidth;
    public static int confirmHeight;
    public static int confirmX;
    public static int confirmY;
    /**
     * Quest text scroll in lines, always 0 or a negative multiple of questRows.
     */
    public int questScroll;
    public int questRows = 5;
    public int visibleRows = 3;
    public int listTop;
    public int listCursor;
    public Stats selectedGeneral;
    /**
     * X position of the scrolling description line; it moves left 3 pixels per frame and restarts
     * at descriptionScrollStart (150).
     */
    public static int marqueeX;
    public static int marqueeY;
    public int tickCounter;
    public static String[] questLines;
    /**
     * Save dialog panel three medium lines tall and centred; its question sits one line below the
     * panel top.
     */
    public static final int SAVE_DIALOG_HEIGHT;
    public static final int SAVE_DIALOG_Y;
    public static final int SAVE_DIALOG_TEXT_Y;
    public static String marqueeText;
    /**
     * The list the item menu or shop is currently showing; openItemPage sets it, and
     * updateSelectedItem reads its current entry.
     */
    public static ItemList activeList;
    /**
     * Generals offered by the picker or the use-item target list; null when the picker is closed
     * or no general qualifies.
     */
    public static Stats[] candidates;
    /**
     * Faction value marking a general as the player's, 1 from the static block; general 0 gets it
     * when the table loads.
     */
    public static byte playerSide;
    /**
     * Hero position saved when a menu opens and restored when it closes.
     */
    public static int savedX;
    public static int savedY;

    /**
     * Spends 100 + 12 * (level - 1) mp to start the fire rain, or shows a banner when mp is short.
     * When every spawner entry is marked removed, the list is emptied and the rain counts as
     * finished, so a new rain can start; a rain still running is not restarted or charged.
     */
    private static void triggerSpecialAttack(Stats general) {
        if (general.mp >= 100 + 12 * (general.level - 1)) {
            if (Spawner.removed == Spawner.entries.size()) {
                Spawner.entries.removeAllElements();
                fireRainActive = false;
            }
            if (!fireRainActive) {
                // The rain slots copy the frames and images of the scene's kind-28 template actor;
                // if the pool holds several, the last one found wins.
                for (int i = 0; i < actorCache.length; i++) {
                    if (actorCache[i].kind == 28) {
                        for (int slot = 0; slot < fireRain.slots.length; slot++) {
                            fireRain.slots[slot] = new Actor();
                            fireRain.slots[slot].frames = actorCache[i].frames;
                            fireRain.slots[slot].images = actorCache[i].images;
                            fireRain.slots[slot].setState(0, true);
                            fireRain.slots[slot].kind = 28;
                        }
                    }
                }
                playSound(3, 1);
                fireRain.spawnGrid(5);
                general.changeMp(-(100 + 12 * (general.level - 1)));
            }
            // Set even when a rain was already running, which keeps handleBattleKeys ignoring keys
            // until the rain ends.
            fireRainActive = true;
            return;
        }
        showBanner("\u7f6a\u503c\u4e0d\u8db3");
    }

    private void openRevivePrompt() {
        revivePromptOpen = true;
        // Options 4 keep screen 10's scene alive, since onLeaveScreen(10) is not called.
        enter((byte) 41, 4, null);
    }

    private void drawRevivePrompt(Graphics graphics, Stats general) {
        // The battle keeps updating under the prompt, so the prompt disappears if hp rises above 0
        // while it is open.
        drawBattle(graphics);
        if (general.hp <= 0) {
            int promptHeight = largeFont.getHeight() * 2;
            int promptY = (320 - promptHeight) / 2;
            drawNineSlice(graphics, loadImage(25), 0, promptY, 240, promptHeight, 0);
            // Offer to buy a revive item when none is carried
            if (inventory.findById(2) == null) {
                drawOutlinedString(graphics, "\u662f\u5426\u8d2d\u4e70\u9053\u5177\u590d\u6d3b\uff1f",
                        (240 - largeFont.stringWidth("\u662f\u5426\u8d2d\u4e70\u9053\u5177\u590d\u6d3b\uff1f")) / 2,
                        promptY + largeFont.getHeight() / 2, 9991485, 16777215);
            } else {
                drawOutlinedString(graphics, "\u662f\u5426\u4f7f\u7528\u9053\u5177\u590d\u6d3b\uff1f",
                        (240 - largeFont.stringWidth("\u662f\u5426\u4f7f\u7528\u9053\u5177\u590d\u6d3b\uff1f")) / 2,
                        promptY + largeFont.getHeight() / 2, 9991485, 16777215);
            }
            graphics.drawImage(loadImage(42), 0, 289, 20);
            drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
            drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
            drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
        }
    }

    private void handleRevivePrompt() {
        // Refusing leads to the defeat screen 13.
        if (isKeyPressedNow(64)) {
            revivePromptOpen = false;
            enter((byte) 13, 4, null);
            return;
        }
        if (isKeyPressedNow(32)) {
            revivePromptOpen = false;
            // Without a revive item the shop opens; with one the pause menu opens directly on its
            // item tab.
            if (inventory.findById(2) == null) {
                openShop(0, 0);
                return;
            }
            openMenu();
            openMenuPage(1);
        }
    }

    /**
     * The dialog's panel and corner images are loaded here and released by closeSaveDialog; while
     * saveDialogOpen is true, updateInput and paint handle nothing else.
     */
    private static void openSaveDialog() {
        loadImage(25);
        loadImage(42);
        loadImage(43);
        saveDialogOpen = true;
    }

    private static void closeSaveDialog() {
        clearImageSlot(25);
        clearImageSlot(42);
        clearImageSlot(43);
        saveDialogOpen = false;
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
            // The dialog closes whether or not the save worked, and a toast reports the result.
            boolean saved = saveGame();
            closeSaveDialog();
            showToast(saved ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25");
            return;
        }
        if (isKeyPressedNow(64)) {
            closeSaveDialog();
        }
    }

    /**
     * Opens a menu tab by entering its screen with options 4, so the battle scene under the menu
     * stays loaded.
     */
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
                // The skill list shows every loaded skill, the same array for every general.
                skillList = skills;
                skillListSize = skillList.length;
                enter((byte) 25, 4, null);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the menu images, remembers the hero position and opens the team tab.
     */
    private void openMenu() {
        inMenu = true;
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

    /**
     * Releases the menu images, puts the hero back where the menu opened, and returns to screen 10
     * with options 2: onLeaveScreen runs for the menu screen but onEnterScreen(10) does not, so
     * prepareGame is not run and the scene continues.
     */
    private void closeMenu() {
        inMenu = false;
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

    /**
     * Draws the soft-key corners and the menu panel, then applies translate(menuOffsetX,
     * menuOffsetY) and leaves it in place; every caller must translate back after drawing its
     * content.
     */
    private static void drawMenuFrame(Graphics graphics) {
        graphics.drawImage(loadImage(42), 0, 289, 20);
        drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
        drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
        drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
        fillAndFrameRect(graphics, 3, 4, 234, 312, 4536399, 9467251);
        fillAndFrameRect(graphics, 12, 12, 216, 296, 9467251, 4536399);
        graphics.translate(menuOffsetX, menuOffsetY);
        // Each tab label in image 85 is 52 / 6 = 8 pixels tall (integer division), and the current
        // tab's label is shown.
        drawTile(graphics, menuTab, loadImage(85), 73, 22, 0, 20, 31, 52 / menuTabNames.length);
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
        // The highlight bar sits under the selected squad row; rows start at y 71 and are one
        // medium line apart.
        fillAndFrameRect(graphics, 22, 71 + squadCursor * height, 118, height, 4536399, 9467251);
        for (int i = 0; i < squads.length; i++) {
            Stats leader = generalAt(squads[i].equipSlots[0]);
            drawOutlinedString(graphics, new StringBuffer("\u7b2c").append(i + 1).append("\u961f").toString(), 33, 71 + i * height, 9467251, 16777215);
            drawOutlinedString(graphics, leader == null ? "\u65e0" : leader.name, 75, 71 + i * height, 9467251, 16777215);
        }
        // drawScrollThumb divides by the entry count, so it needs a non-zero count.
        drawScrollThumb(graphics, squads.length, squadCursor);
        drawOutlinedString(graphics, new StringBuffer("\u5175\u529b:").append(squads[squadCursor].troops).append("/").append(squads[squadCursor].maxTroops).toString(),
                22, marqueeY, 4536399, 16777215);
        graphics.translate(-menuOffsetX, -menuOffsetY);
        // animCounter runs 0..100 and wraps; only the team and stats pages touch it.
        if (animCounter++ > 99) {
            animCounter = 0;
        }
    }

    private void handleTeamMenu() {
        // 513 is the 4 key plus LEFT and 1026 the 6 key plus RIGHT; tabs wrap around at both ends.
        if (isKeyPressedNow(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = lastMenuTab;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(1026)) {
            menuTab++;
            if (menuTab > lastMenuTab) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        // 260 is the 2 key plus UP and 2056 the 8 key plus DOWN; the squad cursor wraps over the
        // three squads.
        if (isKeyPressedNow(260)) {
            squadCursor--;
            if (squadCursor < 0) {
                squadCursor = squads.length - 1;
                return;
            }
        } else if (isKeyPressedNow(2056)) {
            squadCursor++;
            if (squadCursor > squads.length - 1) {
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
        // The slot cursor starts on the leader row.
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
        Reserve squad = squads[selectedSquad];
        fillAndFrameRect(graphics, 22, 71 + slotCursor * height, 118, height, 4536399, 9467251);
        // Three member rows, then a fourth row for refilling troops, which is why the scroll thumb
        // counts four entries.
        for (int slot = 0; slot < 3; slot++) {
            Stats member = generalAt(squad.equipSlots[slot]);
            drawOutlinedString(graphics, slot == 0 ? "\u4e3b\u5c06" : "\u526f\u5c06", 33, 71 + slot * height, 9467251, 16777215);
            drawOutlinedString(graphics, member == null ? "\u65e0" : member.name, 75, 71 + slot * height, 9467251, 16777215);
        }
        drawOutlinedString(graphics, "\u8865\u5145\u5175\u529b", 33, 71 + 3 * height, 9467251, 16777215);
        drawScrollThumb(graphics, 4, slotCursor);
        drawOutlinedString(graphics, new StringBuffer("\u5175\u529b:").append(squad.troops).append("/").append(squad.maxTroops).toString(),
                22, marqueeY, 4536399, 16777215);
        graphics.translate(-menuOffsetX, -menuOffsetY);
    }

    private void handleSquadMenu() {
        if (isKeyPressedNow(176)) {
            if (slotCursor < 3) {
                // The lock tests squadCursor, the team menu's row, so only squad 0's leader slot
                // cannot be changed.
                if (slotCursor == 0 && squadCursor == 0) {
                    showToast("\u672c\u961f\u4e3b\u5c06\u65e0\u6cd5\u53d8\u66f4");
                    return;
                }
                openGeneralPicker();
                return;
            }
            // Row 3 is the troop refill row.
            openRefillConfirm();
            return;
        }
        if (isKeyPressedNow(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = lastMenuTab;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(1026)) {
            menuTab++;
            if (menuTab > lastMenuTab) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        // The slot cursor wraps over rows 0..3.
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
        // true skips general 0, so the hero is never offered as a squad member.
        candidates = listPlayerGenerals(true);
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
            // Shows pickerRows rows starting at pickerTop, stopping early at the end of the list.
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
                // Moving above the first visible row scrolls the window up one row; moving up from
                // row 0 wraps to the last candidate and scrolls the window to show it.
                if (pickerCursor > 0) {
                    pickerCursor--;
                    if (pickerCursor < pickerTop) {
                        pickerTop--;
                        return;
                    }
                } else {
                    pickerCursor = candidates.length - 1;
                    // With 5 candidates and 3 visible rows the window starts at row 2; with fewer
                    // candidates than rows it stays at 0.
                    pickerTop = candidates.length - visibleRows;
                    if (pickerTop < 0) {
                        pickerTop = 0;
                        return;
                    }
                }
            } else if (isKeyPressedNow(2056)) {
                // Moving down from the last candidate wraps to the top and resets the window.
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
            // The target slot is the team menu's squad row and the squad screen's slot row;
            // equipGeneral first removes the general from any slot it held.
            equipGeneral((byte) candidates[pickerCursor].id, new int[]{squadCursor, slotCursor});
            // Rebuild the leader sprites of all squads
            for (int i = 0; i < squads.length; i++) {
                if (squads[i].equipSlots[0] != -1) {
                    // spawnObject with pooled false creates a standalone actor that is not placed
                    // in actorCache.
                    leaderActors[i] = spawnObject(generalAt(squads[i].equipSlots[0]).actorKind, 0, false);
                } else {
                    leaderActors[i] = null;
                }
            }
            // The picker closes to the squad screen, dropping the candidate list.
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
        // The reserve count is shown under the question so the player sees what a refill can take.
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
            // The screen is switched before refilling so the toast the refill shows appears over
            // the squad screen.
            closeRefillConfirm();
            refillSquad(squads[selectedSquad]);
        }
    }

    private static void refillSquad(Reserve squad) {
        // Fills from the reserve as far as it goes: missing 50 with 80 in reserve leaves 30 in
        // reserve, missing 50 with 30 adds 30 and empties the reserve.
        int missing = squad.missingTroops();
        if (reserveTroops >= missing) {
            squad.addTroops(missing);
            reserveTroops -= missing;
            showToast("\u961f\u4f0d\u5175\u529b\u5df2\u52a0\u6ee1");
            return;
        }
        squad.addTroops(reserveTroops);
        reserveTroops = 0;
        showToast("\u540e\u5907\u5175\u6570\u91cf\u4e0d\u8db3");
    }

    private void openItemMenu() {
        // The item menu lists only types 0 and 1 of the inventory, the consumables.
        openItemPage(inventory.filterByTypes(new int[]{0, 1}), 3, 25);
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
            // The highlight bar is placed by the cursor's row inside the visible window (cursor -
            // top).
            fillAndFrameRect(graphics, 22, 71 + (cursor - top) * height, 118, graphics.getFont().getHeight(), 4536399, 9467251);
            int index;
            for (int row = 0; row < pageSize && (index = top + row) < count; row++) {
                if (cursor == index) {
                    // Scroll the description of the selected item
                    if (marqueeX > 22 - graphics.getFont().stringWidth(marqueeText)) {
                        marqueeX -= 3;
                    } else {
                        marqueeX = descriptionScrollStart;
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
                    PROMPT_TEXT_Y, 9467251, 16777215);
        }
        // If the hero is down and no revive item is left, the menu gives up: a toast is shown and
        // the defeat screen is entered.
        if (inventory.findById(2) == null && findGeneralByActorKind(27).hp <= 0) {
            showToast("\u6ca1\u6709\u53ef\u590d\u6d3b\u836f\u54c1");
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
                menuTab = lastMenuTab;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(1026)) {
            menuTab++;
            if (menuTab > lastMenuTab) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (!activeList.isEmpty()) {
            // step() handles the list's own cursor keys; when it reports a move the description
            // marquee restarts with the new item.
            if (activeList.step()) {
                updateSelectedItem();
                return;
            }
            if (isKeyPressedNow(176)) {
                // Only items whose slot is 0 can be used from this menu; others show a cannot-use
                // toast.
                if (activeList.current().slot == 0) {
                    openUseItemConfirm();
                    return;
                }
                showToast("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
            }
        }
    }

    private void openUseItemConfirm() {
        targetCursor = 0;
        // false includes general 0, so the hero is among the targets.
        candidates = listPlayerGenerals(false);
        enter((byte) 39, 4, null);
    }

    private void closeUseItemConfirm() {
        candidates = null;
        enter((byte) 17, 4, null);
    }

    private void drawUseItemConfirm(Graphics graphics) {
        drawItemMenu(graphics);
        drawNineSlice(graphics, loadImage(25), confirmX, confirmY, confirmWidth, confirmHeight, 0);
        drawOutlinedString(graphics, "\u662f\u5426\u4f7f\u7528\uff1f", 240 - largeFont.stringWidth("\u662f\u5426\u4f7f\u7528\uff1f") >> 1,
                confirmY + 10, 9991485, 16777215);
    }

    private void handleUseItemConfirm() {
        if (!isKeyPressedNow(64)) {
            if (candidates == null || !isKeyPressedNow(176)) {
                return;
            }
            // The target is the candidate at targetCursor, which openUseItemConfirm sets to 0.
            Goods item = activeList.current();
            // Revive items work only on fallen generals, the others only on living ones
            if (candidates[targetCursor].dead) {
                if (item.subType == 2) {
                    useItem(item, new Stats[]{candidates[targetCursor]});
                    showToast(new StringBuffer(String.valueOf(candidates[targetCursor].name)).append("\u590d\u6d3b\u4e86").toString());
                } else {
                    showToast("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
                }
            } else if (item.subType == 2) {
                showToast("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
            } else if (item.hp > 0 && item.mp > 0) {
                useItem(item, new Stats[]{candidates[targetCursor]});
                showToast("\u56de\u590d\u8840\u548c\u9b54");
            } else if (item.hp > 0) {
                useItem(item, new Stats[]{candidates[targetCursor]});
                showToast(new StringBuffer("\u56de\u590d\u751f\u547d\u529b ").append(item.hp).toString());
            } else if (item.mp > 0) {
                useItem(item, new Stats[]{candidates[targetCursor]});
                showToast(new StringBuffer("\u56de\u590d\u9b54\u529b ").append(item.mp).toString());
            }
        }
        // Reached after a confirm or with the 64 key; either way the confirm screen returns to the
        // item menu.
        closeUseItemConfirm();
    }

    private void exitQuestMenu() {
        questLines = null;
        closeMenu();
    }

    private void drawQuestMenu(Graphics graphics) {
        drawBattle(graphics);
        drawMenuFrame(graphics);
        // The quest text is clipped to questRows lines below y 62; questScroll shifts all lines up
        // by whole rows.
        graphics.setClip(33, 62, 176, rowHeight * questRows);
        if (questLines != null) {
            for (int i = 0; i < questLines.length; i++) {
                drawOutlinedString(graphics, questLines[i], 33, 62 + i * rowHeight + questScroll * rowHeight, 9467251, 16777215);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Pages are rounded up: 12 lines in rows of 5 make 3 pages, and the thumb is placed on
        // page -questScroll / questRows.
        int pages = questLines.length / questRows;
        if (questLines.length % questRows != 0) {
            pages++;
        }
        drawScrollThumb(graphics, pages, -questScroll / questRows);
        // With no current mission the name line is empty.
        String label = currentMission < 0 ? "" : missions[currentMission].label;
        if (marqueeX > 22 - largeFont.stringWidth(new StringBuffer("\u4efb\u52a1\u540d\u79f0:").append(label).toString())) {
            marqueeX -= 3;
        } else {
            marqueeX = descriptionScrollStart;
        }
        graphics.setClip(22, marqueeY, 130, 20);
        drawOutlinedString(graphics, new StringBuffer("\u4efb\u52a1\u540d\u79f0:").append(label).toString(), marqueeX, marqueeY, 4536399,
                16777215);
        graphics.setClip(0, 0, 240, 320);
    }

    private void handleQuestMenu() {
        if (isKeyPressedNow(260)) {
            // Scrolling up moves one page of questRows lines until questScroll reaches 0.
            if (questScroll <= -1) {
                questScroll += questRows;
                return;
            }
        } else if (isKeyPressedNow(2056)) {
            // The lower bound lets the last partial page show: with 12 lines the bound is -12 + 2
            // + 1 = -9, so questScroll goes 0, -5, -10 and stops.
            if (questScroll >= -questLines.length + questLines.length % questRows + 1) {
                questScroll -= questRows;
                return;
            }
        } else {
            if (isKeyPressedNow(513)) {
                menuTab--;
                if (menuTab < 0) {
                    menuTab = lastMenuTab;
                }
                prevTabFlash = true;
                openMenuPage(menuTab);
                return;
            }
            if (isKeyPressedNow(1026)) {
                menuTab++;
                if (menuTab > lastMenuTab) {
                    menuTab = 0;
                }
                nextTabFlash = true;
                openMenuPage(menuTab);
                return;
            }
            if (isKeyPressedNow(64)) {
                exitQuestMenu();
            } else if (isKeyPressedNow(176)) {
                // Confirming on the quest page opens the map board, centred on the marker the
                // scripts last set.
                openBoard();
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
        // Unlike the picker, this list shows every general, including those of other factions.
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
                menuTab = lastMenuTab;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressedNow(1026)) {
            menuTab++;
            if (menuTab > lastMenuTab) {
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
                // Up from the first row wraps to the last general, with the window scrolled so it
                // shows on the bottom row.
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
            if (isKeyPressedNow(176) && generalTable[listCursor].faction == playerSide) {
                showGeneralDetail(generalTable[listCursor]);
            }
        }
    }

    private void showGeneralDetail(Stats selectedGeneral) {
        this.selectedGeneral = selectedGeneral;
        // A standalone actor of the general's kind is spawned, which loads its animation and
        // images; the returned actor is not kept.
        spawnObject(this.selectedGeneral.actorKind, 0, false);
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
        // Shows name, level, hp, the second resource (the same mp the skills spend) and attack;
        // experience goes on the bottom line.
        drawOutlinedString(graphics, selectedGeneral.name, 33, 63, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u7b49\u7ea7 ").append(selectedGeneral.level).toString(), 33, 63 + height, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u751f\u547d ").append(selectedGeneral.hp).append("/").append(selectedGeneral.maxHp).toString(),
                33, 63 + 2 * height, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u7f6a\u503c ").append(selectedGeneral.mp).append("/").append(selectedGeneral.maxMp).toString(),
                33, 63 + 3 * height, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u653b\u51fb ").append(selectedGeneral.attackPower).toString(), 33, 63 + 4 * height, 9467251, 16777215);
        drawOutlinedString(graphics, new StringBuffer("\u7ecf\u9a8c ").append(selectedGeneral.exp).append("/").append(selectedGeneral.expToNext).toString(),
                22, marqueeY, 4536399, 16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.translate(-menuOffsetX, -menuOffsetY);
    }

    private void handleGeneralDetail() {
        if (isKeyPressedNow(64)) {
            closeGeneralDetail();
        } else if (isKeyPressedNow(176)) {
            // Confirming on a general's details opens the weapon panel.
            openWeaponPanel();
        }
    }

    private void openTeamMenu() {
        squadCursor = 0;
        // Opening the team tab resets the row cursor and the animation counter.
        animCounter = 0;
        enter((byte) 18, 4, null);
    }

    private void leaveMenu() {
        closeMenu();
    }

   // ---- submenus, weapon panel, settings, map board, mission panel, intro, the game loop ----

  public static boolean missionPanelOpen;

  /**
   * Labels and descriptions of the stats page rows, five of each; statRowCount is their count.
   */
  public static String[] statLabels;
  public static String[] statDescs;
  public static int statRowCount;
  /**
   * Height of the medium font, the row pitch of the stats page and the skill list.
   */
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
  /**
   * Upgrade costs indexed by weapon level; the trailing 0 is shown at level 4, which limits levels
   * to 0..4.
   */
  public int[] upgradeCosts = {1000, 1000, 5000, 10000, 0};
  public byte weaponLevel;
  public int weaponAttack;
  public int weaponExp;
  public int upgradeCost;
  public static boolean boardOpen;
  public static int[] boardImageIds;
  public static long startTime;
  public static int introTimer;
  public static int skillMarqueeX;
  public static int skillMarqueeStart;
  
  /**
  * Draws the stats page: the highlight bar behind the selected row, the hero's values (the general of actor kind 27),
  * the row labels, the scroll thumb and the scrolling description line.
  * @param g - the root graphics context for the current Canvas
  */
  private void drawStatsPage(Graphics g) {
    // If no general has actor kind 27 the page fails on the first value read.
    Stats stats = findGeneralByActorKind(27);
    
    //bg
    drawBattle(g);
    drawMenuFrame(g);
    //end of bg
    
    //textHeight == the font's height
    int textHeight = g.getFont().getHeight();

    //below line makes box behind whichever stats we're showing
    fillAndFrameRect(g, 22, 61 + squadCursor * fontHeight, 118, textHeight - 3, 4536399, 9467251);
    
    //below lines draw the stats themselves at the appropriate 'spots'
    drawText(g, loadImage(77), stats.level + "", 133, 66, 5, 1);
    // Values are drawn with the digit strip of image 77, 5 pixels per digit with 1 pixel spacing.
    drawText(g, loadImage(77), stats.hp + "", 133, 61 + fontHeight + 5, 5, 1);
    drawText(g, loadImage(77), stats.mp + "", 133, 61 + 2 * fontHeight + 5, 5, 1);
    drawText(g, loadImage(77), stats.speed + "", 133, 61 + 3 * fontHeight + 5, 5, 1);
    drawText(g, loadImage(77), stats.cooldown + "", 133, 61 + 4 * fontHeight + 5, 5, 1);
    
    //below for loop draws the stats labels 
    for(int row = 0; row < statLabels.length; ++row) {
      drawOutlinedString(g, statLabels[row], 33, 61 + row * fontHeight, 9467251, 16777215);
    }

    // The thumb counts five entries and follows the shared squadCursor.
    drawScrollThumb(g, statRowCount, squadCursor);
    
    //below lines scroll the description of the selected row across the bottom line,
    //restarting from the right once it has left the box
    if (marqueeX > 22 - g.getFont().stringWidth(statDescs[squadCursor])) {
      marqueeX -= 3;
    } else {
      marqueeX = descriptionScrollStart;
    }

    g.setClip(22, marqueeY, 130, fontHeight);
    drawOutlinedString(g, statDescs[squadCursor], marqueeX, marqueeY, 4536399, 16777215);
    g.setClip(0, 0, 240, 320);
    // tickCounter runs 0..100 and wraps.
    if (tickCounter++ > 99) {
      tickCounter = 0;
    }

  }
  
  /**
  * Basic key input handling for the stats portion of the game.
  * 513 and 1026 switch tabs, 260 and 2056 move the cursor, 64 leaves the page.
  */
  private void handleStatsPageKeys() {
    if (isKeyPressedNow(513)) {
      menuTab--;
      if (menuTab < 0) {
        menuTab = lastMenuTab;
      }

      prevTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(1026)) {
      menuTab++;
      if (menuTab > lastMenuTab) {
        menuTab = 0;
      }

      nextTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(260)) {        //direction key scroll up
      // The cursor wraps over the five rows.
      squadCursor--;
      if (squadCursor < 0) {
        squadCursor = statRowCount - 1;
      } 
    } else if (isKeyPressedNow(2056)) {       //direction key scroll down
      squadCursor++;
      if (squadCursor > statRowCount - 1) {
        squadCursor = 0;
      }
    } else if (isKeyPressedNow(64)) {
      // The 64 key closes the whole menu from this page.
      closeMenu();
    }

  }

  private void openWeaponPanel() {
    this.enter((byte)44, 4, null);
  }

  private void closeWeaponPanel() {
    this.closeMenu();
  }

  //weapon names
  public String[] weaponNames = new String[]{
    "混沌之刃","放逐之斧","欲望之枪", "审判之拳"
  };

  /**
  * Draws the weapon panel: in normal form the current weapon (up/down switch it), in angel form the angel weapon,
  * with its level, attack, experience and upgrade cost.
  */
  private void drawWeaponPanel(Graphics g) {
    drawBattle(g);
    drawMenuFrame(g);
    // The returned attack value is not used here; the panel reads weaponTable.attacks directly.
    weaponTable.currentAttack();
  
        
    fillAndFrameRect(g, 21, 156, 131, 22, 9467251, 9467251);
    
    // In form 0 the panel follows the weapon currently selected, in form 1 the fixed angelSlot
    // weapon.
    if (form == 0) {
      weaponLevel = weaponTable.levels[weapon];
      weaponAttack = weaponTable.attacks[weapon];
      weaponExp = weaponTable.exp[weapon];
      // The upgrade cost is upgradeCosts at the weapon's level, so level 0 costs 1000 and level 3
      // costs 10000.
      upgradeCost = upgradeCosts[weaponLevel];
      // The weapon image is one of four 52-pixel-wide tiles (208 / 4) in image 86, one per entry
      // of weaponNames.
      fillAndFrameRect(g, 15 + 3, 63, 208 / weaponNames.length - 6, 110, 4536399, 4536399);
      drawTile(g, weapon, loadImage(86), 15, 63, 0, 20, 208 / weaponNames.length, 110);
      drawOutlinedString(g, weaponNames[weapon], 15 + 208 / weaponNames.length, 63 + 3, 9467251, 16777215);
      // The thumb counts maxWeapon + 1 weapons, those the player can cycle through.
      drawScrollThumb(g, maxWeapon + 1, weapon);
    } else if (form == 1) {
      weaponLevel = weaponTable.levels[weaponTable.angelSlot];
      weaponAttack = weaponTable.attacks[weaponTable.angelSlot];
      weaponExp = weaponTable.exp[weaponTable.angelSlot];
      upgradeCost = upgradeCosts[weaponLevel];
      fillAndFrameRect(g, 15 + 3, 63, 208 / weaponNames.length - 6, 110, 4536399, 4536399);
      drawTile(g, weaponTable.angelSlot, loadImage(86), 15, 63, 0, 20, 208 / weaponNames.length, 110);
      drawOutlinedString(g, weaponNames[weaponTable.angelSlot], 15 + 208 / weaponNames.length - 5, 63 + 10, 9467251, 16777215);
      drawScrollThumb(g, 1, 0);
    }
 
    for(int row = 0; row < statNames.length; ++row) {
      // Row labels sit right of the weapon image, one small line plus one pixel apart.
      drawOutlinedString(g, statNames[row], 15 + 208 / weaponNames.length, 63 + 10 + lineHeight + row * (lineHeight + 1), 9467251, 16777215);
    }
    drawText(g, loadImage(77), weaponLevel + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + lineHeight, 5, 1);
    drawText(g, loadImage(77), weaponAttack + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + 2 * lineHeight + 2, 5, 1);
    drawText(g, loadImage(77), weaponExp + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + 3 * lineHeight + 4, 5, 1);
    drawText(g, loadImage(77), upgradeCost + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + 4 * lineHeight + 6, 5, 1);
  }

  private void handleWeaponPanelKeys() {
    if (isKeyPressedNow(513)) {
      menuTab--;
      if (menuTab < 0) {
        menuTab = lastMenuTab;
      }

      prevTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(1026)) {
      menuTab++;
      if (menuTab > lastMenuTab) {
        menuTab = 0;
      }

      nextTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(260)) {       //direction key scroll up
      // In form 1 there is only one weapon, so up and down do nothing.
      if (form == 1) {
        return;
      }
      // Up steps back and wraps to maxWeapon; this changes the battle weapon directly.
      weapon = weapon > 0 ? weapon - 1 : maxWeapon;
    } else if (isKeyPressedNow(2056)) {       //direction key scroll down
      if (form == 1) {
        return;
      }
      weapon = weapon < maxWeapon ? weapon + 1 : 0;
    } else if (isKeyPressedNow(64)) {
      closeWeaponPanel();
    }

  }

  /**
   * Skill rows shown on the skill tab (name and scrolling text), set from skills by openMenuPage.
   */
  public Marker[] skillList;        
  public int skillListSize;
  public int skillRows = 4;
  public int skillTop;         //first row shown

  private void closeSkillList() {
    // Dropping the list before returning to the team tab means it is rebuilt from skills the next
    // time the tab opens.
    skillList = null;
    skillListSize = 0;

    this.enter((byte) 18, 4, null);
  }

  /**
  * Skill list page: draws the background and the visible rows; the selected row scrolls its text.
  * @param g - the root graphics context for the current Canvas
  */
  private void drawSkillList(Graphics g) {
    drawBattle(g);
    drawMenuFrame(g);

    if (skillListSize != 0) {
      // skillRows rows from skillTop are drawn; the method returns as soon as the list runs out.
      for(int position = skillTop; position < skillTop + skillRows; position++) {
        if (position >= skillList.length) {
          return;
        }

        //selected row
        if (position == skillCursor) {
          fillAndFrameRect(g, 22, 61 + (position - skillTop) * fontHeight, 118, fontHeight - 3, 4536399, 9467251);
          // The selected skill's text scrolls left 3 pixels per frame and restarts at
          // skillMarqueeStart (150) once it has fully passed x 22.
          if (skillMarqueeX < 22 - g.getFont().stringWidth(skillList[position].text)) {
            skillMarqueeX = skillMarqueeStart;
          }
          g.setClip(22, marqueeY, 130, fontHeight);
          drawOutlinedString(g, skillList[position].text, skillMarqueeX, marqueeY, 4536399, 16777215);
          g.setColor(1159654);
          g.setClip(0, 0, 240, 320);
          skillMarqueeX -= 3;
        }
        drawOutlinedString(g, skillList[position].name, 33, 61 + (position - skillTop) * fontHeight, 9467251, 16777215);
      }
    }
  }

  private void handleSkillListKeys() {
    if (isKeyPressedNow(513)) {
      menuTab--;
      if (menuTab < 0) {
        menuTab = lastMenuTab;
      }

      prevTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(1026)) {
      menuTab++;
      if (menuTab > lastMenuTab) {
        menuTab = 0;
      }

      nextTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(64)) {
      closeSkillList();
    } else if (skillListSize > 0) {
      //below are scroll checks to update the selection and the first visible row,
      //wrapping around at both ends of the list
      if (isKeyPressedNow(260)) {        //direction key scroll up
        if (skillCursor > 0) {
          skillCursor--;
          if (skillCursor < skillTop) {
            skillTop--;
          }
        } else {
          skillCursor = skillListSize - 1;
          skillTop = skillListSize - skillRows;
          if (skillTop < 0)
          {
            skillTop = 0;
          }
        }

        skillMarqueeX = skillMarqueeStart;
      } else if (isKeyPressedNow(2056)) {                  //direction key scroll down
        if (skillCursor < skillListSize - 1) {
          skillCursor++;
          if (skillCursor > skillTop + skillRows - 1) {
            skillTop++;
          }
        } else {
          skillCursor = 0;
          skillTop = 0;
        }

        skillMarqueeX = skillMarqueeStart;
      }
    }

  }

  /*
  ====================================================SETTINGS===========================================================
  */

  private void openSettingsMenu() {
    // Settings is a menu screen too: inMenu is set and the hero position stored, so closing it
    // restores both through closeMenu.
    inMenu = true;
    storeMapPosition();
    this.enter((byte)31, 4, null);
  }

  private void closeSettingsMenu() {
    this.closeMenu();
  }

  private void drawSettingsMenu(Graphics g) {
    drawBattle(g);
    drawMenuFrame(g);
    
    //highlight bar behind the selected option
    fillAndFrameRect(g, 22, 68 + settingsCursor * settingsRowHeight, 118, g.getFont().getHeight(), 4536399, 9467251);
    
    //one label per option
    for(int row = 0; row < settingsCount; ++row) {
      drawOutlinedString(g, settingsLabels[row], 33, 68 + row * settingsRowHeight, 9467251, 16777215);
    }
    
    //on/off state of the second option
    drawOutlinedString(g, soundEnabled ? "开" : "关", 113, 68 + settingsRowHeight, 9467251, 16777215);
     
    //scroll thumb for settings menu
    drawScrollThumb(g, settingsCount, settingsCursor);
  }

  private void handleSettingsKeys() {
    if (isKeyPressedNow(513)) {
      menuTab--;
      if (menuTab < 0) {
        menuTab = lastMenuTab;
      }

      prevTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(1026)) {
      menuTab++;
      if (menuTab > lastMenuTab) {
        menuTab = 0;
      }

      nextTabFlash = true;
      openMenuPage(menuTab);
    } else if (isKeyPressedNow(260)) {        //direction key scroll up
      settingsCursor--;
      if (settingsCursor < 0) {
        settingsCursor = settingsCount - 1;
        return;
      }
    } else if (isKeyPressedNow(2056)) {       //direction key scroll down
      settingsCursor++;
      if (settingsCursor > settingsCount - 1) {
        settingsCursor = 0;
        return;
      }
    } else if (isKeyPressedNow(176)) { 
      // Rows: resume, sound toggle, help page, return to main menu (screen 42 with confirmExit
      // false).
      switch (settingsCursor)
      {
      case 0:
        closeSettingsMenu();
        break;
      case 1:
        soundEnabled = !soundEnabled;
        if (soundEnabled) {
          // Turning sound on resumes the last requested song and loop count.
          playSound(currentSong, currentLoops);
        } else {
          stopCurrentSound();
        }
        break;
      case 2:
        this.enter((byte)6, 4, null);
        break;
      case 3:
        setConfirmExit(false);
      }
    } else if (isKeyPressedNow(64)) {
      closeSettingsMenu();
    }

  }

  /**
  * Stores the current marker, centres the board horizontally on it and opens the board screen.
  */
  private void openBoard() {
    // The marker from the last opcode 43 is stored in its slot before the board opens.
    boardMarkers[boardMarker][0] = boardMarkerX;
    boardMarkers[boardMarker][1] = boardMarkerY;

    // The anchor is shifted so the marker lands on the box's horizontal centre (x 120): with the
    // anchor at 120 and a marker at x 50 the sum is 170, so the anchor moves left by 50 to 70.
    if (anchorScreenX + boardMarkers[boardMarker][0] < boxX + boxWidth / 2) {
      anchorScreenX += boxX + boxWidth / 2 - (anchorScreenX + boardMarkers[boardMarker][0]);
    } else if (anchorScreenX + boardMarkers[boardMarker][0] > boxX + boxWidth / 2) {
      anchorScreenX -= anchorScreenX + boardMarkers[boardMarker][0] - (boxX + boxWidth / 2);
    }

    shownBoardMap = boardMap;
    boardOpen = true;

    loadImage(boardImageIds[shownBoardMap]);
    // Music stops while the board is open and closeBoard resumes it.
    stopCurrentSound();

    this.enter((byte)43, 4, null);
  }

  /**
  * Closes the board screen and releases its image.
  */
  private void closeBoard() {
    clearImageSlot(boardImageIds[shownBoardMap]);
    boardOpen = false;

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
    g.drawImage(loadImage(boardImageIds[shownBoardMap]), anchorScreenX, anchorScreenY, 20);
    g.setColor(16711680);
    // The marker dot shows while frameCount % 6 is 3..5, a 6-pixel circle centred on the marker.
    if (frameCount % 6 > 2 && frameCount % 6 < 6) {
      g.fillArc(anchorScreenX + boardMarkers[boardMarker][0] - 3, anchorScreenY + boardMarkers[boardMarker][1] - 3, 6, 6, 0, 360);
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
    // These test held keys, not presses, so the board pans 3 pixels every frame a direction is
    // held.
    if (isKeyHeld(513)) {
      anchorScreenX -= 3;
    } else if (isKeyHeld(1026)) {
      anchorScreenX += 3;
    } else if (isKeyHeld(260)) {
      anchorScreenY -= 3;
    } else if (isKeyHeld(2056)) {
      anchorScreenY += 3;
    } else if (isKeyPressedNow(64)) {
      closeBoard();
    }
  }

  /**
  * Draws the scroll thumb on the right side of a menu, sized by the number of entries
  * and placed at the current entry.
  * @param g - the root graphics context for the current Canvas
  */
  private static void drawScrollThumb(Graphics g, int entryCount, int current) {
    // The thumb's height is the 89-pixel track split by entry count: with 5 entries it is 17
    // pixels, entry 2 sits at y 97.
    final int trackHeight = 89;
    int thumbHeight = trackHeight / entryCount;
    int thumbY = 63 + current * thumbHeight;
    final int trackX = 145;

    final int thumbWidth = 7;

    //last entry: pin the thumb to the bottom of the track
    if (entryCount - 1 == current) {
      // The last entry is pinned to the track bottom (y 134 for 5 entries) so rounding in the
      // division does not leave a gap.
      fillAndFrameRect(g, trackX, 63 + trackHeight - thumbHeight - 1, thumbWidth, thumbHeight, 9467251, 4536399);
    }
    else {
      fillAndFrameRect(g, trackX, thumbY, thumbWidth, thumbHeight, 9467251, 4536399);
    }
  }

  private void closeMissionPanel() {
    missionPanelOpen = false;
    // Options 2 return to the scene without reloading it.
    this.enter((byte)10, 2, null);
  }

  //mission panel
  private void drawMissionPanel(Graphics g) {
    drawBattle(g);
    missions[currentMission].getClass();          //throws when there is no current mission
  }

  private void handleMissionKeys() {
    if (isKeyPressedNow(64)) {
      closeMissionPanel();
      // Input is cleared so the 64 press is not read again by the battle handler on the next
      // frame.
      clearInput();
    }
  }
  
  //the introduction
  private void drawIntroFade(Graphics g) {
    // Shows image 74 centred (anchor 3, HCENTER | VCENTER) on white for frames 1-44; frame 46
    // enters screen 2, and frame 45 is plain white.
    ++introTimer;
    if (introTimer > 45) {
      this.enter((byte)2, 6, null);
    } else {
      fillScreen(g, 16777215);
      if (introTimer < 45) {
        g.drawImage(loadImage(74), 120, 160, 3);
      }
    }
  }

  /**
   * One frame per pass: sample keys, run the screen's key handler, then either advance a pending
   * transition or repaint synchronously and sleep the rest of the frame. Exceptions are printed
   * and the loop goes on with the next frame.
   */
  public final void run() {
    while(!this.quitRequested) {
      try {
        updateKeyStates();
        updateInput();
        // The frame timer starts after input handling, so limitFrameRate times the paint and the
        // sleep only.
        startTime = System.currentTimeMillis();
        // frameCount wraps to 0 after 5000; blink effects only use it modulo small numbers, so the
        // wrap causes at most one uneven blink.
        frameCount = frameCount + 1 > 5000 ? 0 : frameCount + 1;

        if (loading) {
          updateTransition();
        } else {
          repaint();
          serviceRepaints();
          // 60 is in milliseconds, so frames last at least 60 ms.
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
  * @param frameMillis - target frame duration in milliseconds
  */
  private static void limitFrameRate(int frameMillis) {
    // Sleeps the rest of the frame: a paint that took 25 ms leads to a 35 ms sleep; a slow frame
    // only yields.
    long elapsed = System.currentTimeMillis() - startTime;

    //frame finished early: sleep for the remaining time
    if (elapsed < frameMillis) {
      try {
        Thread.sleep(frameMillis - elapsed);
      } catch (InterruptedException e) {
        e.printStackTrace();
      } 
    } else {
      Thread.yield();
    }
  }

   // ---- scripts, screen states and transitions, message pages ----

	public static Font titleFont;
	/**
	 * debug is set nowhere in the code shown.
	 */
	public static boolean debug;
	public static Spawner scene;
	public static Vector eventQueue;
	public static Actor linkSource;
	public static Actor linkTarget;
	public static boolean linkActive;
	/**
	 * Arguments for a battle set by opcode 22: cmd[3] values copied from cmd[4] onward.
	 */
	public static int[] battleParams;
	public static int stripCount;
	public static int stripHeight;
	/**
	 * Portrait reveal: each strip of the portrait is shown stripReveal pixels tall, growing one
	 * pixel per frame up to stripHeight.
	 */
	public static int stripReveal;
	public static boolean timelinePaused;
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
	public static int scriptCount; // 脚本条数
	public static int currentScript; // 当前脚本
	public static int currentInstruction; // 当前指令
	/**
	 * Parsed scripts: scripts[script][instruction] is a short array whose element 0 is the opcode
	 * and the rest are its parameters.
	 */
	public static short[][][] scripts; // [脚本][指令][参数]
	public static short[] scriptIds;
	public static boolean scriptRunning; // 脚本运行中
	/**
	 * True on the first call of the current instruction; instructions that span frames start their
	 * effect on that call and poll a done flag on later calls.
	 */
	public static boolean firstRun; // 指令首次执行
	public static int loopLimit;
	public static int loopCount;
	public static boolean hidden;
	/**
	 * The screen being left and the screen to show, held while updateTransition runs the hooks.
	 */
	private byte leavingScreen;
	private byte nextScreen;
	/**
	 * Option bits given to enter(): 0x1 progress bar, 0x2 onLeaveScreen, 0x4 onEnterScreen, 0x8
	 * stop the song first, 0x10 resume the song afterwards.
	 */
	public int transitionFlags;
	public boolean commandsDone;
	public boolean showProgress;
	/**
	 * Progress bar width in pixels, 0..168; the bar thread increases it by progressStep every 30
	 * ms.
	 */
	public int progressWidth = 0;
	public int progressStep = 1;
	public static String[] helpTexts;
	/**
	 * Help page layout: wrapped lines, their total height, and the scroll position that starts at
	 * 320 and moves up.
	 */
	public static int helpHeight;
	public static int helpScroll;
	public static boolean helpOnBlack;
	public static Image messageImage;
	/**
	 * Done flags polled by script instructions: each overlay or effect sets its flag when it ends,
	 * and the waiting instruction then advances.
	 */
	public static boolean talkDone;
	public static boolean toastDone;
	public static boolean captionDone;
	public static boolean hintDone;
	public static boolean fireRainDone;
	public static boolean fadeDone;
	public static boolean strobeDone;
	public static boolean quakeDone;
	public static boolean timerDone;
	public static boolean cameraMoving;
	public static boolean actorMoveDone;
	public static byte[] sceneData;
	/**
	 * tickCount is not read in the code shown.
	 */
	public static int tickCount;

	/**
	 * Runs an instruction with opcode 9 or above. Single-frame opcodes act and call advance, which
	 * runs the next instruction at once; multi-frame opcodes start on the firstRun call, return,
	 * and advance on a later frame once their done flag is set. Cases that break out of the switch
	 * reach the advance() at the end.
	 */
	private static void runOpcode(short[] cmd) {
		// No instruction runs while a toast shows, so script toasts hold the script until they
		// close.
		if (toastOn) {
			return;
		}
		switch (cmd[0]) {
		// cmd[4] picks the kind: 0 a talk dialog with speaker cmd[1], text cmd[2] and portrait
		// side cmd[3]; 1 a toast; 2 full-screen scroll text.
		case 9: { // 对话
			short kind = cmd[4];
			if (firstRun) {
				switch (kind) {
				case 0:
					openTextDialog(loadString(cmd[1]), loadString(cmd[2]), cmd[3]);
					break;
				case 1:
					showToast(loadString(cmd[2]));
					break;
				case 2:
					openScrollText(loadString(cmd[2]));
					break;
				default:
					break;
				}
				firstRun = false;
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
				if (toastDone) {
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
			// cmd[1] is a bit number: 7 waits for 1 << 7 = 0x80, the bit of the 5 key.
			if (isKeyPressedNow(1 << cmd[1])) {
				advance();
			}
			return;
		case 11:
			if (firstRun) {
				startFireRain(cmd[1]);
				firstRun = false;
				return;
			}
			if (fireRainDone) {
				advance();
			}
			return;
		case 12:
			if (firstRun) {
				// cmd[2] of 1 snaps the camera onto the actor at once, otherwise it eases there.
				followTarget(getObject(cmd[1]), cmd[2] == 1);
				firstRun = false;
				return;
			}
			if (actorMoveDone) {
				advance();
			}
			return;
		case 13: {
			short kind = cmd[1];
			if (firstRun) {
				switch (kind) {
				case 0:
					// cmd[1] picks the effect: 0 a mosaic fade with kind cmd[2], 1 a strobe for
					// cmd[2] frames, 2 a quake for cmd[2] frames.
					startFade(cmd[2]);
					break;
				case 1:
					startStrobe(cmd[2]);
					break;
				case 2:
					startQuake(cmd[2]);
					break;
				default:
					break;
				}
				firstRun = false;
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
				if (strobeDone) {
					stopStrobe();
					advance();
				}
				return;
			case 2:
				if (quakeDone) {
					stopQuake();
					advance();
				}
				return;
			default:
				break;
			}
			return;
		}
		case 14:
			// claimMission and releaseMission always return true, so these instructions never
			// wait.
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
			// obtainItem returns addById's result, so the script waits on this instruction for as
			// long as the item cannot be added.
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
			if (firstRun) {
				// The timer ends after cmd[2] painted frames; cmd[1] is not used.
				startTimer(cmd[2]);
				firstRun = false;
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
			// advance runs first, so the instructions that follow up to the next waiting one
			// execute before the scene change starts.
			advance();
			requestScene(cmd[1], cmd[2], cmd[3]);
			return;
		case 21: { // 播放音乐
			short song = cmd[1];
			// cmd[2] of 0 starts song cmd[1] looping forever; any other value only stops the
			// current song.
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
			// The scene's actor positions are stored so prepareGame can restore them for actors
			// whose saved flags it finds when the scene loads again; entry coordinates are cleared
			// at the same time.
			advance();
			entryX = -1;
			entryY = -1;
			savedOffsetX = new int[spriteCount];
			savedGroundY = new int[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				savedOffsetX[i] = actorCache[i].offsetX;
				savedGroundY[i] = actorCache[i].groundY;
			}
			int battleKind = cmd[2];
			initBattle();
			if (battleKind != 0) {
				battleParams = new int[cmd[3]];
				for (int i = 0; i < battleParams.length; i++) {
					battleParams[i] = cmd[4 + i];
				}
				return;
			}
			// With battle kind 0 the actor of kind 10 gets flag 16 set instead of receiving
			// parameters.
			findObjectByKind(10).setFlag(16, true);
			return;
		case 23:
			enemyTier = cmd[1];
			for (int i = 0; i < spriteCount; i++) {
				actorCache[i].applyEnemyTier();
			}
			advance();
			return;
		case 24: {
			Actor actor = getObject(cmd[1]);
			if (firstRun) {
				// Flags 8 and 128 follow cmd[2], flag 16 is set when cmd[3] is 0; with cmd[4] 0
				// the goal is also moved to the hero's position. The instruction advances on the
				// next frame.
				actor.setFlag(8, cmd[2] != 0);
				actor.setFlag(128, cmd[2] != 0);
				actor.setFlag(16, cmd[3] == 0);
				if (cmd[4] == 0) {
					goalX = Actor.player.offsetX;
					goalY = Actor.player.offsetY;
				}
				firstRun = false;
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
			// Waits until the first actor is below the second on screen (larger offsetY), then
			// applies the rest of the flags and advances.
			if (first.offsetY > second.offsetY) {
				first.setFlag(16, cmd[4] == 0);
				second.setFlag(8, cmd[5] != 0);
				advance();
				return;
			}
			return;
		}
		case 27:
			// Positions the hero from the scene script only when no entry point was given, so
			// loading a save or a scene change with coordinates keeps those.
			if (Actor.player != null && entryX == -1 && entryY == -1) {
				Actor.player.offsetX = cmd[1];
				Actor.player.groundY = cmd[2];
				Actor.player.offsetY = Actor.player.groundY;
			}
			advance();
			return;
		case 28:
			generalTable[cmd[1]].faction = (byte) cmd[2];
			// Changing a general's side also removes them from any squad slot.
			Main.core.unequipGeneral((byte) cmd[1]);
			advance();
			return;
		case 29: {
			short index = cmd[1];
			generalTable[index].level = (byte) cmd[2];
			try {
				// applyStats can throw for a bad formula; the level change stays and the hp, mp
				// refill below still runs.
				applyStats(generalTable[index]);
			} catch (GameException e) {
			}
			generalTable[index].changeHp(generalTable[index].maxHp);
			generalTable[index].changeMp(generalTable[index].maxMp);
			generalTable[index].exp = 0;
			// break here falls through to the advance() after the switch.
			break;
		}
		case 30:
			if (firstRun) {
				openSaveDialog();
				firstRun = false;
				return;
			}
			// Waits while the save dialog is open and advances once it closes.
			if (!saveDialogOpen) {
				break;
			}
			return;
		case 31:
			advance();
			// advance runs first, then screen 14 is entered with options 7, which drops the scene
			// through onLeaveScreen(10).
			Main.core.enter((byte) 14, 7, null);
			return;
		case 32:
			if (firstRun) {
				// Hint image id cmd[1] (-1 for none), text shown when cmd[2] is 0, text string
				// cmd[3].
				openHintPanel(cmd[1], cmd[2] == 0, loadString(cmd[3]));
				firstRun = false;
				return;
			}
			if (hintDone) {
				break;
			}
			return;
		case 33: { // 重复动作
			Actor actor = getObject(cmd[1]);
			if (firstRun) {
				// Plays action cmd[2] and counts frames on which the actor reports finished; the
				// instruction ends once that count exceeds cmd[3].
				loopLimit = cmd[3];
				loopCount = 0;
				actor.setState(cmd[2], true);
				firstRun = false;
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
			// heroFrozen is true when cmd[1] is 0.
			heroFrozen = cmd[1] == 0;
			break;
		case 35: { // 金钱增减
			short amount = cmd[2];
			// cmd[1] of 0 adds cmd[2] gold, any other value removes it; addGold keeps the result
			// in range.
			if (cmd[1] == 0) {
				addGold(amount);
			} else {
				addGold(-amount);
			}
			advance();
			return;
		}
		case 36:
			if (firstRun) {
				Main.core.startCamera(cmd[1], cmd[2], cmd[3]);
				firstRun = false;
				return;
			}
			if (!cameraMoving) {
				break;
			}
			return;
		case 37:
			if (cmd[1] == 0) {
				// cmd[1] 0 opens the shop, otherwise the barracks with scout cost cmd[3] and rest
				// cost cmd[4]. Both only switch screens, so the script advances at once.
				openShop(cmd[2], cmd[3]);
			} else {
				Main.core.openBarracks(cmd[2], cmd[3], cmd[4]);
			}
			advance();
			return;
		case 38: {
			// cmd[2] of 0 gains cmd[3], otherwise loses it; cmd[1] 0 applies it as hero experience
			// and 1 as coins.
			int amount = cmd[2] == 0 ? cmd[3] : -cmd[3];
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
			// Flag 8 is cleared on the picked-up actor.
			actor.setFlag(8, false);
			if (cmd[2] == 0) {
				// What is picked up depends on the actor's current animation: 1 a heal item, 2 a
				// mana item, 9 a revive item, 3 to 5 gold amounts taken from cmd[3] to cmd[5].
				switch (actor.getAnimation()) {
				case 1:
					obtainItem(0, false);
					showToast("拾取1血瓶");
					break;
				case 2:
					obtainItem(1, false);
					showToast("拾取1魔瓶");
					break;
				case 3:
					showToast("拾取" + cmd[3] + "金");
					addGold(cmd[3]);
					break;
				case 4:
					showToast("拾取" + cmd[4] + "金");
					addGold(cmd[4]);
					break;
				case 5:
					showToast("拾取" + cmd[5] + "金");
					addGold(cmd[5]);
					break;
				case 9:
					obtainItem(2, false);
					showToast("拾取1复活药瓶");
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
			// Restarts the HUD ticker from the right edge with label cmd[1] for cmd[2] passes.
			tickerCount = 0;
			tickerX = 240;
			tickerLabel = cmd[1];
			tickerTimes = cmd[2];
			advance();
			return;
		case 42:
			// A value of 0 turns the rain layer on; new front rain gets fresh drops.
			rainBehind = cmd[1] == 0;
			rainInFront = cmd[2] == 0;
			if (rainInFront) {
				initRain();
			}
			advance();
			return;
		case 43:
			boardMap = cmd[1];
			boardMarker = cmd[2];
			boardMarkerX = cmd[3];
			boardMarkerY = cmd[4];
			advance();
			return;
		case 44:
			// cmd[1] sets the highest form; with cmd[2] 0 the hero switches to that form and its
			// idle action. cmd[3] and cmd[4] do the same for weapons, only in form 0.
			maxForm = cmd[1];
			if (cmd[2] == 0) {
				Actor hero = findObjectByKind(27);
				if (maxForm == 0) {
					form = 0;
				} else if (maxForm == 1) {
					form = 1;
				}
				resetPlayerAction(hero);
			}
			maxWeapon = cmd[3];
			if (cmd[4] == 0 && form == 0) {
				if (maxWeapon == 0) {
					weapon = 0;
				} else if (maxWeapon == 1) {
					weapon = 1;
				} else if (maxWeapon == 2) {
					weapon = 2;
				}
			}
			advance();
			return;
		case 45: {
			Actor target = getObject(cmd[1]);
			warpToGoal = cmd[2] == 0;
			// The hero plays action 24 towards the target's position; warpToGoal is true when
			// cmd[2] is 0.
			findObjectByKind(27).setState(24, true);
			goalX = target.offsetX;
			goalY = target.offsetY;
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
			// Only the hero is turned: cmd[3] 0 faces left, 1 right, and cmd[2] 0 also resets the
			// form's idle action.
			if (actor.kind == 27) {
				if (cmd[3] == 0) {
					actor.facing = Actor.FACE_LEFT;
				} else if (cmd[3] == 1) {
					actor.facing = Actor.FACE_RIGHT;
				}
				if (cmd[2] == 0) {
					if (form == 0) {
						actor.setState(0, true);
					} else if (form == 1) {
						actor.setState(28, true);
					}
				}
			}
			advance();
			return;
		}
		default:
			// Unknown opcodes return without advancing, so the script stops at them.
			return;
		}
		advance();
	}

	/**
	 * Parses the scripts block of the scene bytes from offset p and returns the offset after it; p
	 * 0 skips parsing and returns 1.
	 */
	private static int readScripts(int p) { // 返回读取后的位置
		if (p == 0) {
			return p + 1;
		}
		scriptCount = readByte(sceneData, p);
		p++;
		scripts = new short[scriptCount][][];
		scriptIds = new short[scriptCount];
		for (int i = 0; i < scripts.length; i++) {
			scriptIds[i] = readShort(sceneData, p);
			p += 2;
			short count = readShort(sceneData, p); // 指令条数
			p += 2;
			scripts[i] = new short[count][];
			for (int j = 0; j < count; j++) {
				byte opcode = readByte(sceneData, p);
				p++;
				// The byte holds the parameter count; one is added for the opcode slot, so an
				// opcode with 2 parameters becomes a 3-element array [opcode, p1, p2].
				int numParams = readByte(sceneData, p) + 1;
				p++;
				scripts[i][j] = new short[numParams];
				scripts[i][j][0] = opcode;
				for (int k = 1; k < numParams; k++) {
					scripts[i][j][k] = readShort(sceneData, p);
					p += 2;
				}
			}
		}
		return p;
	}

	/**
	 * Scripts are selected by position in scripts, not by the id read from the file.
	 */
	public static void startScript(int scriptIndex) {
		scriptRunning = true;
		currentScript = scriptIndex;
		currentInstruction = 0;
		firstRun = true;
	}

	private static void stopScript() {
		scriptRunning = false;
		currentInstruction = -1;
		currentScript = -1;
		firstRun = false;
	}

	/**
	 * Runs the current instruction once; instructions that finish call advance, which keeps
	 * running the following ones in the same call until one waits or the script ends.
	 */
	public static void runCurrent() {
		if (!scriptRunning) {
			return;
		}
		runInstruction(scripts[currentScript][currentInstruction]);
	}

	/**
	 * Opcodes -1 to 8 are control flow: -1 and 3 to 4 do nothing, 0 assigns a flag, 1 tests one,
	 * 2, 5 and 6 jump, 7 stops and 8 triggers an actor. Everything else goes to runOpcode.
	 */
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
				// instr[3] chooses the operand: 0 the constant instr[4], 1 the flag indexed by
				// instr[5].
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
			// A false test jumps: the last parameter is stored and advance adds 1, so a target of
			// 5 runs instruction 6 next.
			currentInstruction = instr[instr.length - 1]; // 为假
			advance();
			return;
		}
		case 2: // Jump.目标指令
			// Jump targets work the same way: the instruction executed next is target + 1.
			currentInstruction = instr[1];
			advance();
			return;
		case 3:
			advance();
			return;
		case 4:
			advance();
			return;
		case 5:
			currentInstruction = instr[1];
			advance();
			return;
		case 6:
			currentInstruction = instr[1];
			advance();
			return;
		case 7: // 停止
			stopScript();
			return;
		case 8: { // 触发
			// The actor in the pool at the current script's index is asked to trigger its linked
			// action; the script does not advance here.
			getObject(currentScript).triggerLinked(instr[1]);
			return;
		}
		default:
			runOpcode(instr);
			return;
		}
	}

	/**
	 * Moves to the next instruction and runs it at once, recursively, so a run of immediate
	 * instructions finishes in one frame. The script stops when the index reaches the last entry,
	 * so the last instruction of a script is never executed.
	 */
	private static void advance() {
		firstRun = true;
		currentInstruction++;

		if (currentInstruction < (scripts[currentScript].length - 1)) {
			runInstruction(scripts[currentScript][currentInstruction]);
			return;
		}
		stopScript();
	}

	/**
	 * Types 0-5 are <, <=, >, >=, == and !=; an unknown type is false, which makes instruction 1
	 * jump.
	 */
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

	/**
	 * Applies operation type to v1 and v2 and returns a short: 0 assigns, 1 and 6 add, 2
	 * subtracts, 3 multiplies, 4 divides, 5 takes the remainder, 7 absolute value of v2, 8 to 10
	 * and, or, xor, 11 not v2, 12 and 13 shifts. Division and remainder by 0 throw
	 * ArithmeticException.
	 */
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
		// Results above 32767 throw; smaller results are cast to short, so values below -32768
		// wrap around.
		if (ret > 0x7fff) {
			throw new NumberFormatException("数据溢出");
		}
		return (short) ret;
	}

	/**
	 * Called when the canvas is hidden: pauses the game and stops the song without closing it;
	 * hidden also makes playSound do nothing until shown again.
	 */
	public final void hideNotify() {
		hidden = true;
		paused = true;
		stopSound(currentSong, false);
	}

	/**
	 * Synchronized so that two show events cannot start two game loops.
	 */
	public final synchronized void showNotify() {
		hidden = false;
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	/**
	 * Requests a screen change; the change itself happens in updateTransition on later frames, so
	 * code after this call still runs on the old screen. Key state is cleared so the triggering
	 * key is not read by the new screen.
	 */
	private void enter(byte screen, int options, Object[] list) {
		clearInput();
		transitionFlags = options;
		// Bit 0x8 stops the song before leaving, as options 7 never do and 8 | 7 would.
		if ((options & 0x8) != 0) {
			stopCurrentSound();
		}
		// Resetting introTimer also restarts drawIntroFade's count whenever any screen change
		// begins.
		introTimer = 0;

		nextScreen = screen; // 将要进行显示的界面
		leavingScreen = screenState;
		// Bit 0x1 asks for the progress bar; without it the transition completes on its first
		// updateTransition call.
		showProgress = (options & 0x1) != 0;
		startTransition();
	}

	/**
	 * Puts run() into loading mode; with a progress bar it starts a thread that grows the bar
	 * while updateTransition does the work.
	 */
	private void startTransition() {
		commandsDone = false;
		loading = true;

		progressWidth = 0;
		progressStep = 1;
		if (showProgress) {
			loadImage(48); // 进度条图片
			// 启动进度条线程
			new Thread() {
				public final void run() {
					// The bar grows by progressStep every 30 ms; once the hooks are done the step
					// is raised to 8 (adding 8 and capping at 8) so the bar finishes quickly, and
					// it stops exactly at 168.
					while (progressWidth != 168) {
						progressWidth += progressStep;
						if (commandsDone) {
							if (showProgress) {
								progressStep += 8;
								if (progressStep > 8) {
									progressStep = 8;
								}
							} else {
								progressWidth = 168;
							}
						}
						if (progressWidth > 168) {
							progressWidth = 168;
						}
						try {
							// The thread also repaints, so the bar shows while the run loop is
							// busy running the screen hooks.
							if (Runtime.getRuntime().freeMemory() < 10000) {
								System.gc();
							}
							repaint();
							serviceRepaints();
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

	/**
	 * Called by run() while loading: the first call runs the leave hook (bit 0x2) and the enter
	 * hook (bit 0x4) once, then the switch happens on the call where the bar is full or when there
	 * is no bar.
	 */
	private void updateTransition() {
		if (!commandsDone) {
			if ((transitionFlags & 0x2) != 0) { // 清理场景
				onLeaveScreen(leavingScreen);
			}
			if ((transitionFlags & 0x4) != 0) {
				onEnterScreen(nextScreen);
			}
			if (showProgress == false) {
				// Without a bar the width is set near full; the condition below still ends the
				// transition on this same call.
				progressWidth = 166;
			}
			commandsDone = true;
		}

		if ((commandsDone && progressWidth >= 168) || !showProgress) {
			loading = false;
			clearInput();
			// screenState changes only here, after both hooks have run, so a screen's draw method
			// never sees its images before onEnterScreen loaded them.
			screenState = nextScreen;
			progressWidth = 168;

			// Resets the general list cursor on every screen change.
			resetList();
			fadeOut();
			// Bit 0x10 restarts the song recorded in currentSong with currentLoops.
			if ((transitionFlags & 0x10) != 0) {
				playSound(currentSong, currentLoops); // 如果需要,恢复播放音乐
			}
		}
	}

	private void drawProgressBar(Graphics g) { // 进度条绘制
		if (!showProgress) {
			return;
		}
		g.setColor(0xba1a1a);
		// The red fill is drawn under image 48, which frames it; the fill is 12 pixels tall and up
		// to 168 wide.
		g.fillRect(31 + 4, 290 + 4, progressWidth, 12);
		g.drawImage(loadImage(48), 16 + 0, 277, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Prepares a scrolling message page: text wrapped at '^' and at 240 pixels, starting just
	 * below the screen. halt is not used here.
	 */
	private static void showMessage(String str, boolean onBlack, boolean halt,
			Image image) {
		helpTexts = wrapText(str, largeFont, 240, '^');
		helpHeight = helpTexts.length * lineHeight;
		helpScroll = 320;
		helpOnBlack = onBlack;
		messageImage = image;
	}

	private static void scrollMessage() {
		// The page scrolls up 2 pixels per frame and starts again from the bottom once its last
		// line has passed the top.
		helpScroll -= 2;
		if (helpScroll + helpHeight < 0) {
			helpScroll = 320;
		}
	}

	private static void clearMessage() {
		helpTexts = null;
		releaseImage(messageImage);
		messageImage = null;
	}

	private static void drawMessage(Graphics g) {
		if (helpOnBlack) {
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

	/**
	 * Reveals the portrait in horizontal strips that grow one pixel per frame until each is
	 * stripHeight (6) tall, then draws the whole image.
	 */
	private static void drawPortraitReveal(Graphics g, Image image, int x, int y) {
		if (stripReveal < stripHeight) {
			stripReveal++;

			// The loop starts at stripCount - 2 because i is decremented before its first use, so
			// the strip with index stripCount - 1 is not drawn during the reveal.
			int i = stripCount - 1;

			while (--i >= 0) {
				drawImageClipped(g, image, x, y + (i * stripHeight), 0,
						i * stripHeight, image.getWidth(), stripReveal);
			}
			return;
		}
		g.drawImage(image, x, y, 0);
	}

	/**
	 * Draws the part of the image at (ax, ay) sized w by h at screen position (x, y) by clipping,
	 * then restores the full-screen clip.
	 */
	private static void drawImageClipped(Graphics g, Image image, int x, int y,
			int ax, int ay, int w, int h) {
		g.setClip(x, y, w, h);
		g.drawImage(image, x - ax, y - ay, 0);
		g.setClip(0, 0, 240, 320);
	}

   // ---- text dialog, toasts, banners, floating texts, hints, fades and flashes, missions ----
	public static final int chineseCharWidth;
	public static Vector bubbles;
	public static Vector floatTexts;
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

	/**
	 * Dialog text split by splitTextLines: element 0 is the visible text, element 1 holds
	 * highlighted characters at the same positions.
	 */
	public static String[] talkText;
	public static char[][] pageChars;
	/**
	 * Characters per dialog line, (240 - 36) / chineseCharWidth; a 12-pixel character gives 17,
	 * and a page holds two lines.
	 */
	public static final int charsPerLine;
	public static int pageStart;
	public static int pageEnd;
	public static int charsShown;
	public static int charDelay;
	public static int charTick;
	public static boolean lastPage;

	
	
	/**
	 * Talk box is three small lines plus 16 pixels, placed at the bottom of the screen; text
	 * starts 6 pixels below its top.
	 */
	public static final int talkBoxHeight;
	public static final int talkBoxY;
	public static final int talkTextY;
	public static Image portrait;
	public static int[] portraitImageIds;
    public static String toastText;
    public static int toastTimer;
    public static int toastX;
    
    public static final int toastHeight;
    public static final int toastY;
    public static final int toastTextY;
	public static String bannerText;
	public static int bannerOffset;
	public static boolean hurtFlash;
	/**
	 * Alpha of the red border drawn when the hero is hurt, falling 10 per frame from 250.
	 */
	public int hurtFlashAlpha = 250;

	/**
	 * Vertical rise of floating numbers over ten steps, easing from 0 up to 20 pixels.
	 */
	public int[][] riseOffsets;

	public int riseStep;
	public static int heroDamage;
	/**
	 * Combo display state: 1 starts it (frame counter reset), 2 shows it until the counter passes
	 * 25, 0 is idle.
	 */
	public static byte comboState;
	public static int comboCount;
	public int comboDigits;
	public static int flashTick;
	public static int captionReveal;
	public static String[] captionLines;
	public static int captionLineCount;
	public static int captionHeight;
    public static int captionTop;
	public static String[] hintLines;
    public static int hintTimer;
    public static boolean hintHasText;
    public static Image hintImage;
    public static int hintTextY;
    public static int hintImageX;
    public static int hintImageY;
    public static int fadeKind;
    public static int strobeStep;
    public static int strobeEnd;
    public static int shakeStep;
    public static int quakeEnd;
    public static final int[] shakeDx;
    public static final int[] shakeDy;
    public static int timerTick;
    public static int timerEnd;
    public static int cameraX;
    public static int cameraY;
    
	
	
	/**
	 * Opens a talk dialog: side 0 has no portrait, 1 to 6 pick portraitImageIds[side - 1]. The
	 * speaker is only measured, not drawn. Text is split into pages and the first page starts
	 * revealing.
	 */
	private static void openTextDialog(String speaker, String text, int side) {
		if (side != 0) {
			portrait = loadImage(portraitImageIds[side - 1]);
		}
		talkOn = true;
		talkDone = false;
		portraitSide = side;
		// This measurement's result is not used.
		largeFont.stringWidth(speaker);
		talkText = new String[2];
		pageChars = new char[2][];
		pageStart = 0;
		pageEnd = 0;
		lastPage = false;
		splitTextLines(text);
		loadNextTextPage();
		if (portrait != null) {
			stripHeight = 6;
			// The portrait is split into strips every 5 pixels of its height for the reveal;
			// stripCount must be set before the first draw.
			stripCount = portrait.getHeight() / 5;
			stripReveal = 0;
		}
		clearInput();
	}


	/**
	 * Releases the dialog images and marks the dialog done; a script waiting on opcode 9 kind 0
	 * advances once talkDone is set.
	 */
	private static void closeTextDialog() {
		clearImageSlot(25);
		talkOn = false;
		talkDone = true;
		portrait = null;
		if (portraitSide != 0) {
			clearImageSlot(portraitImageIds[portraitSide - 1]);
		}
		talkText = null;
		pageChars = null;
	}


	/**
	 * Draws the box, the portrait above it (left for side 1, right otherwise), and the first
	 * charsShown characters of the page in fixed cells, then reveals one more character every
	 * charDelay + 2 frames.
	 */
	private static void drawTextDialog(Graphics graphics) {
		if (talkOn) {
			drawNineSlice(graphics, loadImage(25), 0, talkBoxY, 240,
					talkBoxHeight, 0);
			if (portraitSide != 0) {
				if (portraitSide == 1) {

					drawPortraitReveal(graphics, portrait, 0, talkBoxY - portrait.getHeight());
				} else {
					drawPortraitReveal(graphics, portrait, 240 - portrait.getWidth(),
							talkBoxY - portrait.getHeight());
				}
			}

			for (int i = 0; i < charsShown; i++) {
				// '&' marks a highlighted character whose glyph is in the second row
				if (pageChars[0][i] == '&') {
					// Cell position: character i goes to column i % charsPerLine and row i /
					// charsPerLine, each row lineHeight apart.
					drawOutlinedChar(graphics, pageChars[1][i], 18 + i
							% charsPerLine * chineseCharWidth, talkTextY
							+ i / charsPerLine * lineHeight + 2, 9991485,
							16776960);
				} else {
					drawOutlinedChar(graphics, pageChars[0][i], 18 + i
							% charsPerLine * chineseCharWidth, talkTextY
							+ i / charsPerLine * lineHeight + 2, 9991485,
							16777215);
				}
			}
			// charTick counts 0..charDelay + 1, so the next character appears every charDelay + 2
			// frames; with charDelay 0 that is every other frame.
			if (charTick++ > charDelay && charsShown < pageChars[0].length) {
				charsShown++;
				charTick = 0;
			}
		}
	}


	/**
	 * Keys 144 (the 5 key and the 16 bit) first reveal the whole page, then turn to the next page,
	 * and on the last page mark the dialog done.
	 */
	private static void advanceTextDialog() {
		if (isKeyPressedNow(144)) {
			clearInput();
			if (charsShown < pageChars[0].length) {
				charsShown = pageChars[0].length;
			} else if (lastPage) {
				talkDone = true;
			} else {
				loadNextTextPage();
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
		talkText[0] = textBuffer.toString();
		talkText[1] = markBuffer.toString();
	}


	/**
	 * Cuts the next page of up to charsPerLine * 2 characters from both text lines; reaching the
	 * end of the text marks the last page.
	 */
	private static void loadNextTextPage() {
		charsShown = 0;
		// This array is only used for its length, which sets the page size; it is replaced by the
		// substring just below.
		pageChars[0] = new char[charsPerLine * 2];
		pageStart = pageEnd;
		pageEnd += pageChars[0].length;
		if (pageEnd >= talkText[0].length()) {
			pageEnd = talkText[0].length();
			lastPage = true;
		}
	    pageChars[0] = talkText[0].substring(pageStart, pageEnd).toCharArray();
	    pageChars[1] = talkText[1].substring(pageStart, pageEnd).toCharArray();
	}


	/**
	 * Draws the character four times in the shadow colour offset one pixel each way, then once in
	 * the fill colour, giving a one-pixel outline.
	 */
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


	/**
	 * The frame is drawn one pixel inside the fill's right and bottom edges, so the whole shape is
	 * exactly w by h.
	 */
	private static void fillAndFrameRect(Graphics graphics, int x, int y, int w,
			int h, int fillColor, int frameColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(frameColor);
		graphics.drawRect(x, y, w - 1, h - 1);
	}


	/**
	 * Stretches a 3x3 cell image over a box: the middle cell is tiled inside (mode 0), corners and
	 * edges are clipped from the outer cells. Mode -1 leaves the inside undrawn and any other mode
	 * fills it with that colour. The image's width and height should divide by 3.
	 */
	private static void drawNineSlice(Graphics graphics, Image image, int x,
			int y, int w, int h, int mode) {
		int[] cell = new int[] { image.getWidth() / 3, image.getHeight() / 3 };
		if (mode == 0) {
			for (int rowY = y + cell[1]; rowY < y + h - cell[1]; rowY += cell[1]) {
				int rowH = cell[1];
				// The last row and column of tiles are cut short so nothing spills past the bottom
				// and right borders.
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
			// The bottom edge draws the image three cells up so its bottom row of cells falls
			// inside the clip: with 8-pixel cells and a box from y 0 to 40, the image is drawn at
			// y 16 and its rows 16..24 show at 32..40.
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
		// All drawing above changes the clip, so it is reset to the whole play area.
		graphics.setClip(0, 0, 240, 320);
	}


	/**
	 * Shows a toast and clears key state; while toastOn is set, updateInput only serves the toast
	 * and scripts wait.
	 */
	private static void showToast(String text) {
		loadImage(25);
		toastOn = true;
		toastText = text;
		toastDone = false;
		toastTimer = 0;
		// Centres the text assuming every character is one CJK cell wide: 5 characters of 12
		// pixels give x (240 - 60) >> 1 = 90.
		toastX = 240 - chineseCharWidth * text.length() >> 1;
		clearInput();
	}


	private static void hideToast() {
		clearImageSlot(25);
		toastOn = false;
		toastText = null;
		toastDone = true;
		toastTimer = 0;
	}


	private static void drawToast(Graphics graphics) {
		drawNineSlice(graphics, loadImage(25), 0, toastY, 240, toastHeight, 0);
		drawOutlinedString(graphics, toastText, toastX, toastTextY, 9991485, 16777215);
	}


	/**
	 * A toast closes on keys 144 or by itself after 31 frames.
	 */
	private static void updateToast() {
		if (isKeyPressedNow(144)) {
			clearInput();
			hideToast();
		} else if (toastTimer++ > 30) {
			hideToast();
		}
	}


	/**
	 * Banners rise from near the bottom 4 pixels per frame and vanish after 10 frames; a new
	 * banner restarts the rise and replaces the text.
	 */
	public static void showBanner(String message) {
		bannerOn = true;
		bannerOffset = 0;
		bannerText = message;
	}


	private static void hideBanner() {
		bannerOn = false;
		bannerText = null;
	}


	private static void drawBanner(Graphics graphics) {
		if (bannerOffset > -40) {
			bannerOffset -= 4;
			drawOutlinedString(graphics, bannerText, 20, 320 - largeFont.getHeight() * 2
					+ bannerOffset, 5185840, 16760832);
		} else {
			hideBanner();
		}
	}


	 /**
	  * Draws the red hurt border fading 10 alpha per frame, then the hero's damage number (or
	  * image 27 when the damage is 0) rising along riseOffsets. heroDamage -1 means nothing to
	  * show.
	  */
	 private void drawHurtEffects(Graphics graphics) {
         if (hurtFlash) {
        	 if (this.hurtFlashAlpha>= 10) {
        		 this.hurtFlashAlpha-= 10;
        	 } else {
        		 this.hurtFlashAlpha= 0;
        		 hurtFlash= false;
        	 }
        	 // The alpha is placed in the top byte of a red colour so fillRectTiled blends the
        	 // four border strips.
        	 int color = 14091520 | this.hurtFlashAlpha << 24;
             fillRectTiled(graphics, 0, 0, 240, 20, color);
             fillRectTiled(graphics, 0, 300, 240, 20, color);
             fillRectTiled(graphics, 0, 20, 20, 280, color);
             fillRectTiled(graphics, 220, 20, 20, 280, color);
         } else {
        	 this.hurtFlashAlpha= 250;
         }

         if (heroDamage > 0) {
             int offX = Actor.player.offsetX - cameraX;
             int offY = Actor.player.offsetY - cameraY;
             drawText(graphics, loadImage(62), String.valueOf(heroDamage),
                     offX + riseOffsets[riseStep][0] - 10,
                     offY - 55 + riseOffsets[riseStep][1], 8, 0);
             riseStep++;
         } else if (heroDamage == 0) {
             int offX = Actor.player.offsetX - cameraX;
             int offY = Actor.player.offsetY - cameraY;
             graphics.drawImage(loadImage(27), offX - 15 + riseOffsets[riseStep][0],
                     offY - 50 + riseOffsets[riseStep][1], 20);
             riseStep++;
         }
         // After nine of the ten rise steps the number is cleared and the step resets.
         if (riseStep == riseOffsets.length - 1) {
        	 heroDamage = -1;
        	 riseStep = 0;
         }

     }

    /**
     * Queues a number 45 pixels above a map position; large picks the larger digit image (16
     * pixels per digit) over the small one (8 pixels).
     */
    public static void queueFloatText(int x, int y, int amount, boolean large) {
        FloatingText floatText  = new FloatingText();
        floatText.posX = x;
        floatText.posY = y - 45;
        floatText.amount = amount;
        floatText.active = true;
        floatText.large = large;
        floatTexts.addElement(floatText);
    }

	 /**
	  * Floating numbers share one riseStep, so each active number drawn in a frame advances it;
	  * the number being drawn when it reaches the end is removed and the step resets.
	  */
	 private   void drawFloatingTexts(Graphics graphics) {
		     for (int i = 0; i < floatTexts.size(); i++) {
		        FloatingText floatText = (FloatingText) floatTexts.elementAt(i);
		         if (floatText.active) {
		             if (floatText.large) {
		                 drawText(graphics, loadImage(16), String.valueOf(floatText.amount),
		                         floatText.posX - cameraX + riseOffsets[riseStep][0] - 15,
		                         floatText.posY - cameraY + riseOffsets[riseStep][1], 16, 0);
		             } else {

		                 drawText(graphics, loadImage(62), String.valueOf(floatText.amount),
		                         floatText.posX - cameraX + riseOffsets[riseStep][0],
		                         floatText.posY - cameraY + riseOffsets[riseStep][1], 8, 0);
		             }
		             riseStep++;
		         }
		         if (riseStep == riseOffsets.length - 1) {
		             floatTexts.removeElementAt(i);
		             floatText.active = false;
		             floatText.large = false;
		             riseStep = 0;
		         }
		     }
		 }
	 
	 /**
	  * Shows the combo counter for about 26 frames after comboState is set to 1, only when at
	  * least 2 hits are counted; the image and digits shake through the four shakeDx/shakeDy
	  * offsets.
	  */
	 private   void drawCombo(Graphics graphics) {
		 if (this.comboState == 2) {
	            // This uses the shared frameCount as its timer, setting it back to 0 when the
	            // display starts.
	            if (this.frameCount++ > 25)
	            {
	                this.comboCount = 0;
	                this.comboState = 0;
	                this.shakeStep = 0;
	                return;
	            }
	            if ((this.comboCount >= 2) )
	                {
	                    if ((this.comboCount >= 0) && (this.comboCount < 10))
	                    {
	                        this.comboDigits = 1;
	                    }
	                    else
	                    {
	                        if ((this.comboCount >= 10) && (this.comboCount < 100))
	                        {
	                            this.comboDigits = 2;
	                        }
	                        else
	                        {
	                            if ((this.comboCount >= 100) && (this.comboCount < 1000))
	                            {
	                                this.comboDigits = 3;
	                            }
	                        }
	                    }
	                    this.shakeStep++;
	                    graphics.drawImage(loadImage(38), 163 + shakeDx[(this.shakeStep % 4)], 93 + shakeDy[(this.shakeStep % 4)], 20);
	                    // Digits are right-aligned: 46 pixels per digit, so a two-digit count
	                    // starts at 240 - 92 - 15 = 133.
	                    drawText(graphics, loadImage(39), String.valueOf(this.comboCount), 240 - 46 * this.comboDigits - 15+ shakeDx[(this.shakeStep % 4)], 140 + shakeDy[(this.shakeStep % 4)], 46, 0);
	                    return;
	                }
	        }
	        else if (this.comboState == 1)
	        {
	            this.frameCount = 0;
	            this.comboState = 2;
	        }
	 }
	 
	/**
	 * A lightning-style flash: the screen is filled on ticks 1-7 and 11-12 of every 50, and on
	 * random frames; white is chosen only when frameCount % 3 is 1, otherwise the last colour set
	 * is used.
	 */
	private static void drawFlashScreen(Graphics graphics) {
		if (((flashTick % 50 > 0) && (flashTick % 50 < 8)) || ((flashTick % 50 > 10) && (flashTick % 50 < 13))  || ((randomInRange(0, 0, 100) % 20 > 0) && (randomInRange(0, 0, 100) % 20 < 3))) {
			if ((frameCount % 3 > 0) && (frameCount % 3 < 2)) {
				graphics.setColor(16777215);
			}
			graphics.fillRect(0, 0, 240, 320);
		}
		flashTick++;
	}

	/**
	 * Full-screen caption: lines wrapped to 214 pixels and centred vertically as a block, revealed
	 * from the top down by growing a clip.
	 */
	private static void openScrollText(String text) {
		captionLines = wrapText(text, largeFont, 214, '^');
		captionTop = 320 - captionLines.length * (lineHeight + 2) >> 1;
		captionHeight = captionLines.length * (lineHeight + 2);
		captionLineCount = captionLines.length;
		captionReveal = 0;
		captionOn = true;
		captionDone = false;
		clearInput();
	}

	private static void closeScrollText() {
		captionOn = false;
		captionDone = true;
		captionReveal = 0;
		captionLines = null;
		captionTop = 0;
	}
	
	private static void drawScrollText(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.setClip(0, captionTop, 240, captionReveal);
		for (int i = 0; i < captionLineCount; i++) {
			graphics.drawString(captionLines[i], 12, captionTop + (lineHeight + 2) * i, 0);
		}
		graphics.setClip(0, 0, 240, 320);
	}
	/**
	 * The reveal grows one pixel per frame; keys 144 show all lines at once and then mark the
	 * caption done for the waiting script.
	 */
	private static void updateScrollText() {
		if (isKeyPressedNow(144)) {
			if (captionReveal < captionHeight) {
				captionReveal = captionHeight;
			} else {
				captionDone = true;
			}
			clearInput();
		} else {
			if (captionReveal < captionHeight) {
				captionReveal++;
			}
		}
	}
	/**
	 * Opens a hint page with an optional image /hint<id>.png and optional text; a missing image is
	 * left null. Text goes 5 pixels below the image, or is centred when there is no image.
	 */
	private static void openHintPanel(int imageId, boolean withText, String text) {
		hintOpen = true;
		hintDone = false;
		hintTimer = 0;
		if (imageId != -1) {
			hintImage = null;
			try {
				hintImage = Image.createImage((new StringBuffer("/hint")).append(imageId).append(".png").toString());
			} catch (IOException e) {
			}
			if (hintImage != null) {
				hintImageX = 240 - hintImage.getWidth() >> 1; 
				hintImageY = 320 - hintImage.getHeight() >> 1; 
			}
		}

		hintHasText = withText;
		if (hintHasText) {
			hintLines = wrapText(text, largeFont, 214, '^');
            if (hintImage != null)
            {
            	hintTextY = hintImageY + hintImage.getHeight() + 5;
            }
            else
            {
            	hintTextY = 320 - hintLines.length * (lineHeight + 2) >> 1;
            }
		}
	}

	private static void closeHintPanel() {
		// Closing a hint after a fade to black resets the fade level so the black cover from paint
		// does not stay.
		if (fadeLevel >= 10) {
			fadeLevel = 0;
		}
		hintImage = null;
		hintTextY = 0;
		hintImageX = 0;
		hintImageY = 0;
		hintLines = null;
		hintDone = true;
		hintOpen = false;
	}

	private static void drawHintPanel(Graphics graphics) {
		fillScreen(graphics, 0);
        if (hintImage != null) {
        	graphics.drawImage(hintImage, hintImageX, hintImageY, 20);
        }
        if (hintHasText) {
        	graphics.setColor(0xffffff);
            for (int i = 0; i < hintLines.length; i++) {
            	graphics.drawString(hintLines[i], 10, hintTextY + (lineHeight + 2) * i, 20);
            }
        }
        // A hint closes by itself after 61 painted frames.
        hintTimer++;
        if (hintTimer > 60) {
        	closeHintPanel();
        }
	}

	private static void updateHintPanel() {
		// Keys 144 close the hint only after its first 21 frames, so a key pressed just before it
		// opened cannot dismiss it.
		if (hintTimer > 20) {
			if (isKeyPressedNow(144)) {
				closeHintPanel();
			}
		}
	}
	
	private static void resetFade() {
		fadeKind = -1;
		fadeLevel = 0;
		fading = true;
		fadeDone = false;
	}

	/**
	 * Odd kinds fade out (level 0 to 10, covering the screen with black), even kinds fade in (10
	 * to 0). Starting a fade also lifts the blackout set when a scene loads.
	 */
	private static void startFade(int kind) {
		blackout = false;
		fadeKind = kind;
		fadeLevel = 10;
		if (kind % 2 == 1) {
			fadeLevel = 0;
		}
		fading = true;
		fadeDone = false;
	}

	/**
	 * Moves the level one step per painted frame; a finished fade-out holds level 10, which paint
	 * turns into a full black cover.
	 */
	private static void updateFade() {
		if (fading) {
			if (fadeKind % 2 == 1) {
				fadeLevel++;
				if (fadeLevel >= 10) {
					fadeDone = true;
					fading = false;
					fadeLevel = 10;
				}
			} else {
				fadeLevel--;
				if (fadeLevel < 0) {
					fadeDone = true;
					fading = false;
					fadeLevel = 0;
				}
			}
		}
	}
	/**
	 * Covers the screen with a 20 by 15 grid of black rectangles growing from each cell's
	 * top-left. Coverage is the level in 1/65536 units; cells further right and down grow faster,
	 * so at level 5 the cell in row 2, column 4 covers 32768 + 2 * 32768 * 8 / 64 = 40960, about
	 * 62 percent of its width and height.
	 */
	private static void drawFadeMosaic(Graphics graphics) {
		if (fadeKind == -1) {
	            return;
	        }
	       graphics.setColor(0);// 黑色
	        int coverage = Math.min((fadeLevel * 65536) / 10, 65536);
	        if (!fadeDone) {
	            for (int row = 0; row < 15; row++) {
	                for (int col = 0; col <20; col++) {
	                    int x0 = col * 240 / 20;
	                    int y0 = row * 320 / 15;
	                    int w0 = (col + 1) * 240 / 20 - x0;
	                    int h0 = (row + 1) * 320 / 15 - y0;
	                    int cellCoverage = Math.min(coverage + (2 * coverage * (row * col))/ 64, 65536);
	                    graphics.fillRect(x0 + 0, y0 + 0, w0 * cellCoverage / 65536, h0 * cellCoverage / 65536);
	                }
	            }
	        } else {
	            if (fadeKind % 2 == 1) {
	            	graphics.fillRect(0, 0, 240, 320);
	            }
	        }
    }
	private static void startStrobe(int count) {
		strobeOn = true;
		strobeDone = false;
		strobeStep = 0;
		strobeEnd = count;
	}

	private static void stopStrobe() {
		strobeOn = false;
		strobeDone = true;
		strobeStep = -1;
		strobeEnd = -1;
	}
	/**
	 * Alternates black and white full-screen frames, ending after strobeEnd + 2 frames.
	 */
	private static void drawStrobe(Graphics graphics) {
		if (strobeStep % 2 == 0) {
			graphics.setColor(0);
		} else {
			graphics.setColor(16777215);
		}
		graphics.fillRect(0, 0, 240, 320);
		if (strobeStep++ > strobeEnd) {
			strobeDone = true;
			stopStrobe();
		}
	}
	public static void startQuake(int doneAt) {
		quakeOn = true;
		quakeDone = false;
		shakeStep = 0;
		quakeEnd = doneAt;
	}
	private static void stopQuake() {
		quakeOn = false;
		quakeDone = true;
		shakeStep = -1;
		quakeEnd = -1;
	}
	/**
	 * Shifts all later drawing of this frame by the next of four offsets; after quakeEnd + 2
	 * frames the quake stops. translate(0, 0) adds nothing, so the last shift still applies to
	 * that frame.
	 */
	private static void applyQuake(Graphics graphics) {
		graphics.translate(shakeDx[shakeStep % 4], shakeDy[shakeStep % 4]);
		if (shakeStep++ > quakeEnd) {
			quakeDone = true; 
			stopQuake(); 
			graphics.translate(0, 0);
		}
	}
	private static void startTimer(int endAt) {
		timerDone = false;
		timerOn = true;
		timerTick = 0;
		timerEnd = endAt;
	}
	private static void stopTimer() {
		timerDone = true;
		timerOn = false;
		timerTick = -1;
		timerEnd = -1;
	}
	private static void updateTimer() {
		// Counts painted frames; it ends after timerEnd + 2 of them.
		if (timerTick++ > timerEnd) {
			stopTimer();
			timerDone = true;
		}
	}
	/**
	 * A mission can be taken only once: a selected or hidden record is left alone. The call always
	 * returns true so the script continues.
	 */
	private static boolean claimMission(int id, int kind, int level) {
		if (!missions[id].selected && !missions[id].hidden) {
			missions[id].selected = true;
			missions[id].kind = (byte)kind;
			missions[id].level = (short)level;
			currentMission = id;
			missionActive = true;
		}
		return true;
	}

	/**
	 * Ending a selected mission hides it and clears the current mission.
	 */
	private static boolean releaseMission(int id) {
		if (missions[id].selected && !missions[id].hidden) {
			missionActive = false;
			currentMission = -1;
			missions[id].hidden = true;
		}
		return true;
	}
	/**
	 * Loads another scene: the new scene id and entry point are set, then screen 10 is entered
	 * with options 7, which drops the current scene and runs prepareGame for the new one.
	 */
	private static void requestScene(int targetScene, int x, int y) {
		                heroFrozen= false;
		                sceneId= targetScene;
		                entryX= x;
		                entryY= y;
		                Main.core.enter((byte) 10, 7, null);
		
	}

	// A number floating above a map position, queued by queueFloatText.
	private static class FloatingText {
		/**
		 * Position, number and style of one floating damage or gain number; drawFloatingTexts
		 * removes it when the shared rise ends.
		 */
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
   /**
    * Cap on reserveTroops, 999999, also the largest number the six-digit barracks input can form.
    */
   public static int maxReserveTroops;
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
   /**
    * Y position that centres one medium-font line vertically, shared by prompt texts.
    */
   public static String[] hintTexts;
   public static final int PROMPT_TEXT_Y;
   public static boolean shopFinished;
   public ItemList shopStock;
   /**
    * Shop tab: 0 buys from shopStock, 1 sells from the inventory.
    */
   public static byte shopMode;
   public static boolean shopOpen;
   public String[] shopMenuLabels;
   public static boolean shopListOpen;
   public Goods purchaseItem;
   /**
    * Purchase dialog amount (at least 1) and the price of one unit, full cost when buying and half
    * when selling.
    */
   public static int purchaseCount;
   public static int unitPrice;
   public static boolean purchaseOpen;
   public int scoutCost;
   public int restCost;
   public int barracksIndex;
   public static boolean barracksOpen;
   public String[] barracksOptions;
   /**
    * Six-digit input for buying reserve troops, first digit worth 100000; digitIndex is the
    * selected digit.
    */
   public int[] digits;
   public int digitIndex;
   public String[] scoutPromptLines;
   public String[] scoutResultLines;
   public boolean scoutSuccess;
   public Stats scoutedGeneral;
   public String[] restPromptLines;
   public int chestCount;
   public int chestIndex;
   /**
    * X where scrolling descriptions restart, 150.
    */
   public static int descriptionScrollStart;
   /**
    * Goods table loaded from /goods.bin; entry i has typeId i.
    */
   public static Goods[] goods;
   public static byte freeFaction;

   /**
    * Applies an item and removes one from the inventory. A revive item (subType 2) clears dead on
    * the first target and adds hp and mp. Other items add hp and mp to living targets, and an
    * attack value adds reserve troops. The item page is rebuilt afterwards and true is always
    * returned.
    */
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
               // With one target only a living one is healed; with several, the first target gets
               // the item whether dead or alive.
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
            addReserveTroops(item.attack);
         }
      }

      inventory.remove(item);
      // The consumable page is rebuilt so the menu does not show the used stack.
      Main.core.openItemPage(inventory.filterByTypes(new int[]{0, 1}), 3, 25);
      return true;
   }

   /**
    * With notify the toast shows the name of a fresh Goods for the id.
    */
   private static boolean obtainItem(int id, boolean notify) {
      if (notify) {
         showToast(new StringBuffer("获得").append(new Goods(id).name).toString());
      }

      return inventory.addById(id);
   }

   /**
    * findById may return null when the item is absent; the result is whatever remove returns for
    * it.
    */
   private static boolean discardItem(int id) {
      return inventory.remove(inventory.findById(id));
   }

   /**
    * Example: adding 50 to 99999990 clamps to 99999999, and removing more than held leaves 0.
    */
   private static void addGold(int delta) {
      gold += delta;
      if (gold > 99999999) {
         gold = 99999999;
      }

      if (gold < 0) {
         gold = 0;
      }

   }

   private static void addReserveTroops(int delta) {
      reserveTroops += delta;
      if (reserveTroops > maxReserveTroops) {
         reserveTroops = maxReserveTroops;
      }

      if (reserveTroops < 0) {
         reserveTroops = 0;
      }

   }

   /**
    * The shop sells tier-0 goods, copied so that buying does not change the table entries.
    */
   private void initShopStock() {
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
      // The shop is entered with options 4, so the battle scene stays loaded underneath.
      Main.core.enter((byte)28, 4, null);
   }

   private void closeShop() {
      shopOpen = false;
      finishShop();
      // Options 2 return to the battle without reloading the scene.
      enter((byte)10, 2, null);
   }

   private void drawShopMenu(Graphics graphics) {
      drawBattle(graphics);
      int panelHeight = largeFont.getHeight() * 4;
      int panelY = (320 - panelHeight) / 2;
      drawNineSlice(graphics, loadImage(25), 60, panelY, 120, panelHeight, 0);
      int labelX = (240 - largeFont.stringWidth(shopMenuLabels[0])) / 2;
      int labelY = panelY + 10;

      for(int i = 0; i < shopMenuLabels.length; ++i) {
         drawOutlinedString(graphics, shopMenuLabels[i], labelX + 10, labelY + i * rowHeight, 9991485, 16777215);
         if (shopMode == i) {
            graphics.drawImage(loadImage(75), labelX - 15, labelY + 2 + i * rowHeight, 20);
         }
      }

      graphics.drawImage(loadImage(42), 0, 289, 20);
      drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
      drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
      drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
   }

   private void updateShopMenu() {
      // 2316 is the 2 and 8 keys plus UP and DOWN, so any vertical key flips between the two tabs.
      if (isKeyPressedNow(2316)) {
         if (shopMode == 0) {
            shopMode = 1;
         } else {
            shopMode = 0;
         }
      } else if (isKeyPressedNow(64)) {
         closeShop();
      } else if (isKeyPressedNow(176)) {
         openShopList();
      }

   }

   private void openShopList() {
      shopListOpen = true;
      switch (shopMode) {
         case 0:
            // Buying lists the shop stock, selling lists the whole inventory.
            openItemPage(shopStock, 3, 25);
            break;
         case 1:
            openItemPage(inventory, 3, 25);
      }

      enter((byte)32, 4, null);
   }

   private void closeShopList() {
      shopListOpen = false;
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
      this.drawText(graphics, loadImage(77), String.valueOf(gold), 105, 15, 5, 0);
      Goods[] slots = activeList.slots;
      int top = activeList.top;
      int count = activeList.count;
      int window = activeList.window;
      int index = activeList.index;
      if (count > 0) {
         // The highlight uses the raw index times 22, not the row inside the window, so it only
         // lines up while top is 0.
         fillAndFrameRect(graphics, 22, 71 + index * 22, 118, graphics.getFont().getHeight(), 4536399, 9467251);

         int slot;
         for(int row = 0; row < window && (slot = top + row) < count; ++row) {
            if (index == slot) {
               // scroll the selected item's description leftwards, restarting once it has fully passed
               if (marqueeX > 22 - graphics.getFont().stringWidth(marqueeText)) {
                  marqueeX -= 3;
               } else {
                  marqueeX = descriptionScrollStart;
               }

               graphics.setClip(22, marqueeY, 130, 20);
               drawOutlinedString(graphics, marqueeText, marqueeX, marqueeY, 4536399, 16777215);
               graphics.setClip(0, 0, 240, 320);
            }

            slots[slot].drawIcon(graphics, 33, 71 + row * 22);
            drawOutlinedString(graphics, slots[slot].name, 52, 71 + row * 22, 9467251, 16777215);
            short held = 0;
            // The count held is looked up by type; when selling it is drawn next to the name.
            if (inventory.findById(slots[slot].typeId) != null) {
               held = inventory.findById(slots[slot].typeId).count;
            }

            if (shopMode != 0) {
               drawOutlinedString(graphics, padNumber(held, 2), 113, 71 + row * 22, 9467251, 16777215);
            }
         }

         drawScrollThumb(graphics, count, index);
      } else {
         graphics.translate(-menuOffsetX, -menuOffsetY);
         drawOutlinedString(graphics, "无道具", 240 - largeFont.stringWidth("无道具") >> 1, PROMPT_TEXT_Y, 9467251, 16777215);
      }

      graphics.translate(-menuOffsetX, -menuOffsetY);
   }

   private void updateShop() {
      if (isKeyPressedNow(64)) {
         this.closeShopList();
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
      drawTextRight(graphics, loadImage(77), String.valueOf(unitPrice), 160, panelY + 8, 5, 1);
      drawOutlinedString(graphics, "数量", 80, panelY + 10 + largeFont.getHeight(), 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), padNumber(purchaseCount, 2), 160, panelY + 13 + largeFont.getHeight(), 5, 1);
      drawOutlinedString(graphics, "总价", 80, panelY + 15 + 2 * largeFont.getHeight(), 9991485, 16777215);
      drawTextRight(graphics, loadImage(77), String.valueOf(purchaseCount * unitPrice), 160, panelY + 18 + 2 * largeFont.getHeight(), 5, 1);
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
               // Buying is capped so the held count plus the amount stays under 99; with 95 held
               // the amount stops at 3.
               if (inventory.findById(purchaseItem.typeId) == null) {
                  if (purchaseCount < 99) {
                     ++purchaseCount;
                  }
               } else if (purchaseCount + inventory.findById(purchaseItem.typeId).count < 99) {
                  ++purchaseCount;
               }
               break;
            case 1:
               // Selling is capped at the number held.
               if (purchaseCount < inventory.findById(purchaseItem.typeId).count) {
                  ++purchaseCount;
               }
         }
      } else if (isKeyPressedNow(176)) {
         int total = purchaseCount * unitPrice;
         switch (shopMode) {
            case 0:
               // A full stack of 99 refuses any purchase before the money is checked.
               if (inventory.findById(purchaseItem.typeId) != null && inventory.findById(activeList.current().typeId).count >= 99) {
                  showToast("已经持有最大数量");
                  return;
               }

               if (gold >= total) {
                  // One add per unit bought, then the total is taken from gold.
                  for(int i = 0; i < purchaseCount; ++i) {
                     inventory.add(purchaseItem);
                  }

                  showToast(new StringBuffer("获得 ").append(purchaseItem.name).append("×").append(purchaseCount).toString());
                  addGold(-total);
                  this.closePurchase();
               } else {
                  showToast("金钱不足");
               }
               break;
            case 1:
               // Each unit sold is discarded by type, then the total is added to gold.
               for(int i = 0; i < purchaseCount; ++i) {
                  discardItem(purchaseItem.typeId);
               }

               showToast(new StringBuffer("金钱增加").append(total).toString());
               addGold(total);
               this.closePurchase();
         }
      } else if (isKeyPressedNow(64)) {
         this.closePurchase();
      }

   }

   /**
    * The first argument is not used; the costs come from script opcode 37.
    */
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
      // The panel is three rows taller than the option list to fit the money line and margins.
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
      drawTextRight(graphics, loadImage(77), String.valueOf(gold), 180, labelY + 3 + barracksOptions.length * rowHeight, 5, 1);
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
               // The rest option has no return; the default case ends the switch.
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
      // A new six-digit input starts at 000000 with the last digit selected.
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
      drawTextRight(graphics, loadImage(77), String.valueOf(reserveTroops), 170, panelY + 8, 5, 1);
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
      drawTextRight(graphics, loadImage(77), String.valueOf(gold), 170, panelY + 18 + 2 * largeFont.getHeight(), 5, 1);
      graphics.drawImage(loadImage(42), 0, 289, 20);
      drawTile(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
      drawTile(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
      drawTile(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
   }

   private void updateNumberInput() {
      if (isKeyPressedNow(176)) {
         int amount = this.digitsToValue(digits);
         // Buying troops costs one gold each: entering 001200 needs 1200 gold and room for 1200
         // more troops under the cap.
         if (gold >= amount) {
            if (amount + reserveTroops <= maxReserveTroops) {
               addGold(-amount);
               addReserveTroops(amount);
               // The screen returns to the barracks before the toast appears over it.
               enter((byte)34, 4, null);
               showToast(new StringBuffer("后备兵增加").append(amount).toString());
            } else {
               showToast("超出最大后备兵数量");
            }
         } else {
            showToast("金钱不足");
         }
      } else if (isKeyPressedNow(64)) {
         this.cancelNumberInput();
      } else if (isKeyPressedNow(513)) {
         // Left and right select the digit with wrap-around; up and down change it 0..9 with
         // wrap-around.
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
         // With digits [0,0,1,2,0,0] the terms are 1 * 1000 and 2 * 100, giving 1200; the array
         // must have at most six digits for the place values to hold.
         result += values[i] * (100000 / powerOfTen(i));
      }

      return result;
   }

   /**
    * Returns 10 to the given power by repeated multiplication; exponent 0 gives 1.
    */
   private static int powerOfTen(int exponent) {
      int result = 1;

      for(int i = 0; i < exponent; ++i) {
         result *= 10;
      }

      return result;
   }

   private void openScoutConfirm() {
      // The prompt is wrapped to 140 pixels for the prompt panel.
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
      // The panel is one line taller than the text and centred vertically; lines start half a line
      // below its top.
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
            // The cost is paid before the search, so a failed search still costs money.
            addGold(-scoutCost);
            this.scoutGeneral();
         } else {
            showToast("金钱不足");
         }
      } else if (isKeyPressedNow(64)) {
         this.closeScoutConfirm();
      }

   }

   private void scoutGeneral() {
      // A random general index in 0..length-1 is drawn, so generalAt always returns an entry here.
      scoutedGeneral = generalAt(randomInRange(0, 0, generalTable.length));
      if (scoutedGeneral != null) {
         // Success needs a general of freeFaction, with a required level no higher than general
         // 0's level, and of kind 1.
         if (scoutedGeneral.faction == freeFaction && scoutedGeneral.requiredLevel <= generalTable[0].level && scoutedGeneral.kind == 1) {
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
         // Accepting moves the general to the player's side; only then is it offered in the squad
         // picker.
         generalTable[scoutedGeneral.id].faction = playerSide;
         enter((byte)34, 4, null);
         showToast(new StringBuffer("招募到").append(scoutedGeneral.name).toString());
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
            // Resting revives and refills every player-side general, hero included; with none, no
            // gold is taken.
            Stats[] generals = listPlayerGenerals(false);
            if (generals != null) {
               for(int i = 0; i < generals.length; ++i) {
                  generals[i].dead = false;
                  generals[i].changeHp(generals[i].maxHp);
                  generals[i].changeMp(generals[i].maxMp);
               }

               addGold(-restCost);
               showToast("休息完成");
            } else {
               showToast("没有将领");
            }
         } else {
            showToast("金钱不足");
         }
      } else if (isKeyPressedNow(64)) {
         this.cancelRest();
      }

   }

   private void closeChestList() {
      enter((byte)10, 2, null);
   }

   /**
    * The chest list screen shows only the battle; its handler moves chestIndex over chestCount
    * entries.
    */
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

   /**
    * Makes list the active list and, when it has entries, positions it at (x, y) on its first
    * entry and starts that item's description marquee.
    */
   private void openItemPage(ItemList list, int x, int y) {
      activeList = list;
      if (!activeList.isEmpty()) {
         activeList.setPosition(0, x, y);
         activeList.index = 0;
         updateSelectedItem();
      }

   }

   /**
    * Restarts the description marquee for the list's current entry; the list must be non-empty.
    */
   private static void updateSelectedItem() {
      marqueeX = descriptionScrollStart;
      marqueeText = activeList.slots[activeList.index].description;
   }

   /**
    * Reads the goods table: a header of N bytes skipped, an unsigned count, then one record per
    * item. Each record is read field by field in file order, so fields cannot be skipped or
    * reordered. Errors are printed and leave goods partly filled.
    */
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
            Goods item = new Goods();
            item.typeId = (short)i;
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
            // Each table entry holds one unit; counts grow as copies are added to lists.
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

   /**
    * Reads the task table in the same header-count-record layout; the third text and the last byte
    * of each record are read only to keep the stream aligned.
    */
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
            Record task = new Record();
            task.label = stream.readUTF();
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

		/**
		 * Skill names and texts from /Skill.bin, shown in the skill tab.
		 */
		public static Marker[] skills;
		/**
		 * NPC skill masks from /NpcSkill.bin; only the mask bytes are kept.
		 */
		public static Mask[] npcSkillTable;

		/**
		 * cameraBounds holds minX, minY, maxX and maxY for the camera when hasBounds is true;
		 * otherwise the map size limits it.
		 */
		public static boolean hasBounds; // 是否设置了边界框
		public static short[] cameraBounds;

		public static int focusX;
		public static int focusY;

		/**
		 * Frames of vertical camera shake left; updateCamera moves the camera 4 pixels up or down
		 * on each.
		 */
		public static int shakeFrames; // 屏幕震动倒计时

		/**
		 * Actor the camera follows; null means it heads for focusX and focusY as set by
		 * startCamera.
		 */
		public static Actor cameraTarget;
		public static boolean cameraSettled;

		/**
		 * Shifts converting pixel positions to tile indexes and back: 4 means 16-pixel tiles, and
		 * the isometric map uses 3 for 8-pixel rows.
		 */
		public static int tileShiftX; // 地形网格右移位数
		public static int tileShiftY; // 地形网格下移位数

		/**
		 * levelTiles[layer][row][col] holds tile values: the low 12 bits are the tile number plus
		 * one (0 empty), the top 4 bits the drawRegion transform. Layers 0 and 1 are drawn behind
		 * actors, 2 in front, 3 is the collision grid.
		 */
		public static short levelTiles[][][], layerCols[], layerRows[];
		public static byte layerFlags[], layerTileWidths[], layerTileHeights[];
		public static byte tilesetColumns[];
		public static int layerCount;

		public static Image tileImages[];
		public static boolean isometric;

		/**
		 * Size of the tile buffer in pixels and tiles, one tile larger than the screen in each
		 * direction.
		 */
		public static int bufferHeight;
		public static int bufferWidth;
		public static int mapRowCount;
		public static int mapCols;
		public static int tileWidth;
		public static int tileHeight;
		public static int bufferRows;
		public static int bufferCols;
		public static int mapPixelHeight;
		public static int collisionRows,collisionCols,cellWidth,cellHeight,effectLimit;
		public static Graphics screenGraphics;

		/**
		 * 读取技能数据表
		 */
		private static void loadSkills() {
			// Same header-count-record layout as the goods table; only the name and text of each
			// skill are kept, the other fields are read to skip them.
			DataInputStream reader = openResource("/Skill.bin");
			Marker skill;
			try {
				// 跳过头部字节
				int headerCount = reader.readUnsignedByte();
				for (int i = 0; i < headerCount; i++) {
					reader.readByte();
				}
				int skillCount = reader.readUnsignedShort();
				skills = new Marker[skillCount];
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
					skills[i] = skill;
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
					// The mask length comes from the Mask object, so it must match the file's
					// record layout.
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
         * 根据角色种类获取将领数据
         */
		public static Stats findGeneralByActorKind(int actorKind) {
            // Returns the first general with the given actor kind, or null; kind 27 is looked up
            // throughout as the hero.
            for (int i = 0; i < generalTable.length; i++)
				if (generalTable[i].actorKind == actorKind)
					return generalTable[i];
			return null;
		}

        /**
         * 从General.bin文件加载所有将领数据
         */
		private static void loadGeneralData() {
			// Each general record holds text formulas for its values, then its required level,
			// kind and actor kind; applyStats evaluates the formulas right after reading.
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
					card.maxHpFormula = reader.readUTF();
					card.maxMpFormula = reader.readUTF();
					card.expFormula = reader.readUTF();
					card.costFormula = reader.readUTF();
					card.attackPowerFormula = reader.readUTF();
					card.powerFormula = reader.readUTF();
					card.speedFormula = reader.readUTF();
					card.durationFormula = reader.readUTF();
					card.cooldownFormula = reader.readUTF();
					card.delayFormula = reader.readUTF();
					card.requiredLevel = reader.readShort();
					card.kind = reader.readByte();
					card.actorKind = reader.readByte();
					applyStats(card);
					if (i == 0) {
						// General 0 always starts on the player's side with flags 10, which
						// equipGeneral's encoding reads as squad 0 slot 0.
						card.faction = playerSide;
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
			// Evaluates each formula with a calculator built on the general itself, so formulas
			// can use values such as its level. Order matters: hp and mp are reset to their new
			// maxima, and callers that restore saved hp and mp must do so afterwards.
			StatCalculator evaluator = new StatCalculator(source);
			source.cost = evaluator.evaluate(source.costFormula);
			source.maxHp = evaluator.evaluate(source.maxHpFormula);
			source.hp = source.maxHp;
			source.maxMp = evaluator.evaluate(source.maxMpFormula);
			source.mp = source.maxMp;
			source.expToNext = evaluator.evaluate(source.expFormula);
			source.speed = evaluator.evaluate(source.speedFormula);
			source.duration = evaluator.evaluate(source.durationFormula);
			source.cooldown = evaluator.evaluate(source.cooldownFormula);
			source.delay = evaluator.evaluate(source.delayFormula);
			source.attackPower = evaluator.evaluate(source.attackPowerFormula);
			source.power = evaluator.evaluate(source.powerFormula);
		}

        /**
         * 根据索引获取将领
         */
		public static Stats generalAt(int index) {

            // -1 marks an empty slot; indexes past the table also give null, but negative values
            // other than -1 are not guarded.
            if (index == -1 || index >= generalTable.length) {
				return null;
			}
            return generalTable[index];
		}

        /**
         * 列出玩家一方的所有将领
         */
		private static Stats[] listPlayerGenerals(boolean skipFirst) {
			// Collects player-side generals, optionally skipping general 0; returns null rather
			// than an empty array when none match, so callers test for null.
			Vector matches = new Vector();
            int startIndex = 0;

			if (skipFirst) {
				startIndex++;
			}
			for (int i = startIndex; i < generalTable.length; i++) {
				if (generalTable[i].faction == playerSide) {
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
		private void equipGeneral(byte generalIndex, int[] selection) {
			// The general is first removed from any slot it held, so one general never fills two
			// slots.
			unequipGeneral(generalIndex); // 先从原槽位卸下
			squads[selection[0]].equipSlots[selection[1]] = generalIndex;
			// The flag encodes squad and slot plus one: squad 1 slot 2 gives 13, and 0 means not
			// assigned.
			generalAt(generalIndex).flags = (byte) (selection[0] * 10 + selection[1] + 1);
			squads[selection[0]].recalc();
		}

		/**
		 * 从所有槽位中卸下指定将领
		 * 输入为将领索引
		 */
		private void unequipGeneral(byte generalIndex) {
			// Only the first slot holding the general is cleared before returning, which is enough
			// since equipGeneral keeps one slot per general.
			for (int i = 0; i < squads.length; i++) {
				for (int m = 0; m < squads[i].equipSlots.length; m++) {
					if (squads[i].equipSlots[m] == generalIndex) {
						generalAt(squads[i].equipSlots[m]).flags = 0;
						squads[i].equipSlots[m] = -1;
						squads[i].recalc();
						return;
					}
				}
			}
		}

        /**
         * 将摄影机重置为默认位置
         */
		private static void resetCamera() {
			cameraX = 0;
			cameraY = 0;
			cameraTarget = null;
		}

		/**
		 * 平移摄影机以跟随目标
		 */
		public static void followTarget(Actor source, boolean immediate) {
			// cameraSettled starts as immediate and is then recomputed by updateCamera.
			cameraTarget = source;
			cameraSettled = immediate;

			updateCamera(immediate);
		}
		
		/**
		 * Centres the camera on the target, clamps it to the map or the bounds, applies shake,
		 * then either jumps (ignoreEase) or moves half of a step towards the target. A large move
		 * is limited to 16 pixels on its longer axis with the other axis scaled by the 8.8
		 * fixed-point slope, so the camera moves at most about 8 pixels per frame.
		 */
		private static void updateCamera(boolean ignoreEase) {
			int verticalStep = 0;
			if (form == 0) {
				verticalStep = 16;
			} else if (form == 1) {
				verticalStep = 16;
			}

			if (cameraTarget != null) {
				focusX = cameraTarget.offsetX;
				focusY = cameraTarget.offsetY;
			}

			int targetX = focusX - 240 / 2;
			int minX = hasBounds ? cameraBounds[0] : 0;
			int maxX = hasBounds ? cameraBounds[2] : mapPixelWidth - 240;
			
			// The camera may reach maxX - 1 at most; a map exactly as wide as the screen has maxX
			// 0, so the camera stays at -1 there.
			if (targetX < minX) {
				targetX = minX;
			} else if (targetX >= maxX) {
				targetX = maxX - 1;
			}

			int targetY = focusY - 320 / 2;
			int minY = hasBounds ? cameraBounds[1] : 0;
			int maxY = hasBounds ? cameraBounds[3] : mapPixelHeight - 320;
			
			if (targetY < minY) {
				targetY = minY;
			} else if (targetY >= maxY) {
				targetY = maxY - 1;
			}

			if (shakeFrames > 0) {
				cameraY += shakeFrames % 2 == 1 ? 4 : -4;
				shakeFrames--;
			}

			if (ignoreEase) {
				cameraX = targetX;
				cameraY = targetY;
				focusX = targetX + 240 / 2;
				focusY = targetY + 320 / 2;
			} else {
				int deltaX = targetX - cameraX;
				int deltaY = targetY - cameraY;

				int absDx = Math.abs(deltaX);
				int absDy = Math.abs(deltaY);
				
				if (absDx > absDy) {
					if (absDx > 10) {
						// Example: dx 100 and dy 30 give slope (30 << 8) / 100 = 76, so the step
						// becomes 16 by (16 * 76) >> 8 = 4 and the camera moves 8 right and 2
						// down.
						int slope = (deltaY << 8) / deltaX;
						deltaX = deltaX > 0 ? 16 : -16;
						deltaY = (deltaX * slope) >> 8;
					}
				} else if (absDx < absDy) {
					if (absDy > 10) {
						int slope = (deltaX << 8) / deltaY;
						// Moving down uses verticalStep (16 in both forms), moving up always 16.
						deltaY = deltaY > 0 ? verticalStep : -16;
						deltaX = (deltaY * slope) >> 8;
					}
				}

				cameraX += deltaX / 2;
				cameraY += deltaY / 2;
			}

			// The camera counts as settled once it is in the same 4-pixel column as the target;
			// only the X axis is compared, and cameraMoving is its inverse.
			cameraSettled = targetX >> 2 == cameraX >> 2;
			cameraMoving = !cameraSettled;
		}

        /**
         * 清除所有关卡数据
         */
		private static void clearLevelData() {
			tilesetColumns = null;
			layerRows = null;
			layerCols = null;
			layerTileWidths = null;
			layerTileHeights = null;
			levelTiles = null;
		}

        /**
         * 加载指定层级的关卡数据
         */
		private static void loadLevelData(int level, int levelId) {
			// Layers come from entry levelId of /p<level>.bin: a layer count, then per layer its
			// flag, columns, rows, tile width and height, and the tile grid.
			DataInputStream reader = null;
			try {
				reader = openResourceEntry("/p" + level + ".bin", levelId);
				layerCount = reader.readUnsignedByte();
				layerFlags = new byte[layerCount];
				layerRows = new short[layerCount];
				layerCols = new short[layerCount];
				layerTileWidths = new byte[layerCount];
				layerTileHeights = new byte[layerCount];
				levelTiles = new short[layerCount][][];
				for (int i = 0; i < layerCount; i++) {
					layerFlags[i] = reader.readByte();
					layerCols[i] = reader.readShort();
					layerRows[i] = reader.readShort();
					layerTileWidths[i] = reader.readByte();
					layerTileHeights[i] = reader.readByte();
					levelTiles[i] = new short[layerRows[i]][layerCols[i]];
					// 最后一层按字节存储，其余层按短整型存储
					if (i + 1 == layerCount) {
						for (int m = 0; m < layerRows[i]; m++) {
							for (int m2 = 0; m2 < layerCols[i]; m2++) {
								levelTiles[i][m][m2] = reader.readByte();
							}
						}
					} else {
						for (int m = 0; m < layerRows[i]; m++) {
							for (int m2 = 0; m2 < layerCols[i]; m2++) {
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
			// Images are loaded only once per scene; releaseLevelGraphics clears them.
			if (tileImages != null) {
				return;
			}
			tileImages = new Image[Assets.sceneTilesets[sceneId].length];
			tilesetColumns = new byte[tileImages.length];
			for (int i = 0; i < tileImages.length; i++) {
				try {
					int imageId = Assets.sceneTilesets[sceneId][i];
					// A tileset listed twice in a row reuses the image already loaded.
					if (i > 0 && Assets.sceneTilesets[sceneId][i - 1] == imageId) {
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
					logError("!!! /" + Assets.bgImageNames[Assets.sceneTilesets[sceneId][i]]);
				}
				// The tiles per row of each tileset come from its width and the tile width of the
				// layer with the same index, which drawTileRegion uses to find a tile's source
				// position.
				tilesetColumns[i] = (byte) (tileImages[i].getWidth() / layerTileWidths[i]);
			}
		}

        /**
         * 初始化关卡图形资源
         */
		private static void initLevelGraphics() {
			// The back buffer is created per scene; drawBackground renders into it through
			// screenGraphics.
			backBuffer = Image.createImage(240, 320);
			screenGraphics = backBuffer.getGraphics();
			
			// Each scene range uses one group of three background images (sky, near and far
			// layers); the other groups' slots are released before the group is loaded, so only
			// one group is in memory.
			if (sceneId >= 29 && sceneId <= 38) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
				loadImage(4);loadImage(5);loadImage(6);
			} else if (sceneId >= 0 && sceneId <= 15 || sceneId >= 51 && sceneId <= 52) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
				loadImage(7);loadImage(8);loadImage(9);
			} else if (sceneId == 53) {
				clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
				loadImage(1);loadImage(2);loadImage(3);
			} else if (sceneId >= 39 && sceneId <= 48) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
				loadImage(10);loadImage(11);loadImage(12);
			} else if (sceneId >= 16 && sceneId <= 28 || sceneId >= 49 && sceneId <= 50) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);
				loadImage(13);loadImage(14);loadImage(15);
			}

			// The flag of the last layer decides isometric mode, which changes the row shift, the
			// collision lookup and sprite sorting.
			isometric = layerFlags[layerCount - 1] == 1;
			mapRowCount = layerRows[0];
			mapCols = layerCols[0];
			tileWidth = layerTileWidths[0];
			tileHeight = layerTileHeights[0];

			mapPixelWidth = mapCols * tileWidth;
			mapPixelHeight = mapRowCount * tileHeight;
			// The collision grid is layer 3, with its own cell size, so layerCount must be at
			// least 4.
			collisionRows = layerRows[3];
			collisionCols = layerCols[3];
			cellWidth = layerTileWidths[3];
			cellHeight = layerTileHeights[3];
			effectLimit = collisionRows * cellWidth;
			// Buffer sizes round up to whole tiles plus one tile: with 16-pixel tiles the width is
			// 240 / 16 * 16 + 16 = 256 and the height 336.
			bufferWidth = 240+(240 % tileWidth);
			bufferWidth = (bufferWidth / tileWidth) * tileWidth + tileWidth;
			bufferHeight=320+(320 % tileHeight);
			bufferHeight = (bufferHeight / tileHeight) * tileHeight + tileHeight;
			bufferRows = bufferHeight / tileHeight;
			bufferCols = bufferWidth / tileWidth;

			// false loads tilesets as separate image resources rather than from the /bi.bin
			// archive.
			loadLevelImages(false);

			if (isometric) {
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
			// Releases the same image group initLevelGraphics loaded for this sceneId, so sceneId
			// must not change between the two calls.
			if (sceneId >= 29 && sceneId <= 38) {
				clearImageSlot(4);clearImageSlot(5);clearImageSlot(6);
			} else if (sceneId >= 0 && sceneId <= 15 || sceneId >= 51 && sceneId <= 52) {
				clearImageSlot(7);clearImageSlot(8);clearImageSlot(9);
			} else if (sceneId == 53) {
				clearImageSlot(1);clearImageSlot(2);clearImageSlot(3);
			} else if (sceneId >= 39 && sceneId <= 48) {
				clearImageSlot(10);clearImageSlot(11);clearImageSlot(12);
			} else if (sceneId >= 16 && sceneId <= 28 || sceneId >= 49 && sceneId <= 50) {
				clearImageSlot(13);clearImageSlot(14);clearImageSlot(15);
			}

			levelTiles = null;
			tileImages = null;
			layerRows = null;
			layerCols = null;
			layerTileWidths = null;
			layerTileHeights = null;

			System.gc();
		}

        /**
         * 绘制游戏背景
         */
		private void drawBackground() {
			// Draws the backdrop colour, the scene's sky image, optional rain behind, two
			// repeating parallax layers, then tile layers 0 and 1, all into the back buffer.
			if (tileImages == null) {
				return;
			}
			int clipW = screenGraphics.getClipWidth();
			int clipH = screenGraphics.getClipHeight();
			int camX = cameraX;
			int camY = cameraY;
			// Visible tile range from the camera, clamped to the map; columns use the shift, the
			// first row uses a division by the tile height.
			int tileX0 = camX >> tileShiftX;
			int tileX1 = (camX + 240) >> tileShiftX;
			int tileY0 = camY / tileHeight;
			int tileY1 = (camY + 320) >> tileShiftY;
			if (tileY0 < 0) {
				tileY0 = 0;
			}
			if (tileY1 >= mapRowCount) {
				tileY1 = mapRowCount - 1;
			}
			if (tileX0 < 0) {
				tileX0 = 0;
			}
			if (tileX1 >= mapCols) {
				tileX1 = mapCols - 1;
			}
			// The two layers scroll at a fifth and half of the camera speed: at camera x 100 they
			// are shifted 20 and 50 pixels left.
			int nearParallax = -camX / 5;
			int midParallax = -camX / 2;
			screenGraphics.setColor(71 << 16 | 89 << 8 | 161);
			screenGraphics.fillRect(0, 0, 240, 320);
			if (sceneId >= 29 && sceneId <= 38) {
				screenGraphics.drawImage(loadImage(4), 0, 126, Graphics.TOP | Graphics.LEFT);
				if (rainBehind) {
					drawRainBehind(screenGraphics);
				}
				// Enough copies are drawn side by side to cover the map width, one image width
				// apart.
				for (int i = 0; i < mapPixelWidth / 320 + 1; i++) {
					screenGraphics.drawImage(loadImage(5), nearParallax + i * 320, 126, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < mapPixelWidth / 240 + 1; i++) {
					screenGraphics.drawImage(loadImage(6), midParallax + i * 240, 0, Graphics.TOP | Graphics.LEFT);
				}
			} else if (sceneId >= 0 && sceneId <= 15 || sceneId >= 51 && sceneId <= 52) {
				screenGraphics.drawImage(loadImage(7), 0, 0, Graphics.TOP | Graphics.LEFT);
				if (rainBehind) {
					drawRainBehind(screenGraphics);
				}
				for (int i = 0; i < mapPixelWidth / 205 + 1; i++) {
					screenGraphics.drawImage(loadImage(8), nearParallax + i * 205, 93, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < mapPixelWidth / 340 + 1; i++) {
					screenGraphics.drawImage(loadImage(9), midParallax + i * 340, 87, Graphics.TOP | Graphics.LEFT);
				}
			} else if (sceneId == 53) {
				screenGraphics.drawImage(loadImage(1), 0, 0, Graphics.TOP | Graphics.LEFT);
				if (rainBehind) {
					drawRainBehind(screenGraphics);
				}
				for (int i = 0; i < mapPixelWidth / 205 + 1; i++) {
					screenGraphics.drawImage(loadImage(2), nearParallax + i * 205, 93, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < mapPixelWidth / 340 + 1; i++) {
					screenGraphics.drawImage(loadImage(3), midParallax + i * 340, 87, Graphics.TOP | Graphics.LEFT);
				}
			} else if (sceneId >= 39 && sceneId <= 48) {
				fillAndFrameRect(screenGraphics, 0, 0, 240, 320, 255 << 16 | 255 << 8, 255 << 16 | 255 << 8);
				screenGraphics.drawImage(loadImage(10), 0, 0, Graphics.TOP | Graphics.LEFT);
				if (rainBehind) {
					drawRainBehind(screenGraphics);
				}
				for (int i = 0; i < mapPixelWidth / 198 + 1; i++) {
					screenGraphics.drawImage(loadImage(11), nearParallax + i * 198, 43, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < mapPixelWidth / 240 + 1; i++) {
					screenGraphics.drawImage(loadImage(12), midParallax + i * 240, 49, Graphics.TOP | Graphics.LEFT);
				}
			} else if (sceneId >= 16 && sceneId <= 28 || sceneId >= 49 && sceneId <= 50) {
				fillAndFrameRect(screenGraphics, 0, 0, 240, 320, 252 << 16 | 246 << 8 | 236, 252 << 16
						| 246 << 8 | 236);
				screenGraphics.drawImage(loadImage(13), 0, 0, Graphics.TOP | Graphics.LEFT);
				if (rainBehind) {
					drawRainBehind(screenGraphics);
				}
				for (int i = 0; i < mapPixelWidth / 304 + 1; i++) {
					screenGraphics.drawImage(loadImage(14), nearParallax + i * 304, 140, Graphics.TOP
							| Graphics.LEFT);
				}
				for (int i = 0; i < mapPixelWidth / 396 + 1; i++) {
					screenGraphics.drawImage(loadImage(15), midParallax + i * 396, 50, Graphics.TOP | Graphics.LEFT);
				}
			}
			// false draws tiles at screen positions relative to the camera rather than into the
			// wrapped buffer.
			drawTileRegion(tileX0, tileY0, tileX1, tileY1, false, camX, camY);

			// The clip saved before drawing is restored, since tile drawing may change it.
			screenGraphics.setClip(0, 0, clipW, clipH);
		}

   // ---- tile map, text drawing, scene and animation loading, images, the object pool, resource files ----
   public static int effectMarkY;
   public static Random random;
   public static String[] labelTexts;
   public static int paletteCount;
   public static byte[] iconBytes;
   public static int preloadCount;
   public static int[] actorRecordOffsets;
   public static short[] localBoxes;
   public static short[] clipBoxes;
   public static int timelineCount;
   public static short[] timelineLengths;
   public static short[] trackCounts;
   public static short[][] trackSlots;
   public static byte[][][] trackKeys;
   public static Image[] animImages;
   public static SpriteData[] anims;
   public static int animTotal;
   public static int[] animTraits;
   public static final Object[] imageCache = new Object[ResourcePaths.imagePaths.length];
   public static int poolSize;
   public static byte[] archiveIndex;
   public static int archiveEntryCount;

   /**
    * Draws tile layer 2 over the actors from the camera's tile range; the end of the range is
    * exclusive here and not clamped to the map.
    */
   private static void drawForegroundTiles(Graphics g) {
      if (tileImages == null) {
         return;
      }
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int camX = cameraX;
      int camY = cameraY;
      int startX = camX >> tileShiftX;
      int endX = camX + 240 >> tileShiftX;
      int startY = camY / tileHeight;
      int endY = camY + 320 >> tileShiftY;

      for (int y = startY; y < endY; ++y) {
         for (int x = startX; x < endX; ++x) {
            int idx = levelTiles[2][y][x];
            // Tile value 0x2005 gives tile 4 (0x005 - 1) with transform 2; a value of 0 gives -1
            // and is skipped.
            int tile = (idx & 0xFFF) - 1;
            int transform = (idx & 61440) >> 12;
            int destX = (x << tileShiftX) - camX;
            int destY = (y << tileShiftY) - camY;
            int tileX = tile % tilesetColumns[2] << tileShiftX;
            int tileY = tile / tilesetColumns[2] << tileShiftY;
            if (tile >= 0) {
               drawRegionAnchored(g, tileImages[2], tileX, tileY, tileWidth, tileHeight, transform, destX, destY, 0);
            }
         }
      }

      g.setClip(0, 0, clipW, clipH);
   }

   /**
    * Draws layers 0 and 1 for tiles startX..endX and startY..endY, both ends inclusive. With
    * wrapToBuffer tiles go to positions modulo the buffer size, otherwise to screen positions
    * relative to the camera.
    */
   private static void drawTileRegion(int startX, int startY, int endX, int endY, boolean wrapToBuffer, int camX, int camY) {
      if (wrapToBuffer) {
         for (int y = startY; y <= endY; ++y) {
            for (int x = startX; x <= endX; ++x) {
               int idx = levelTiles[0][y][x];
               int tile = (idx & 0xFFF) - 1;
               int transform = (idx & 61440) >> 12;
               int destX = x % bufferCols << tileShiftX;
               int destY = y % bufferRows << tileShiftY;
               int tileX = tile % tilesetColumns[0] << tileShiftX;
               int tileY = tile / tilesetColumns[0] << tileShiftY;
               if (tile >= 0) {
                  screenGraphics.drawRegion(tileImages[0], tileX, tileY, tileWidth, tileHeight, transform, destX, destY, 0);
               }

               idx = levelTiles[1][y][x];
               tile = (idx & 0xFFF) - 1;
               transform = (idx & 61440) >> 12;
               destX = x % bufferCols << tileShiftX;
               destY = y % bufferRows << tileShiftY;
               tileX = tile % tilesetColumns[1] << tileShiftX;
               tileY = tile / tilesetColumns[1] << tileShiftY;
               if (tile >= 0) {
                  screenGraphics.drawRegion(tileImages[1], tileX, tileY, tileWidth, tileHeight, transform, destX, destY, 0);
               }
            }
         }
         return;
      }

      for (int y = startY; y <= endY; ++y) {
         for (int x = startX; x <= endX; ++x) {
            int idx = levelTiles[0][y][x];
            int tile = (idx & 0xFFF) - 1;
            int transform = (idx & 61440) >> 12;
            // Layer 0 places tiles by multiplying by the tile size, layer 1 by shifting; the two
            // agree when the tile size is 1 << tileShift.
            int destX = x * tileWidth - camX;
            int destY = y * tileHeight - camY;
            int tileX = tile % tilesetColumns[0] << tileShiftX;
            int tileY = tile / tilesetColumns[0] << tileShiftY;
            if (tile >= 0) {
               screenGraphics.drawRegion(tileImages[0], tileX, tileY, tileWidth, tileHeight, transform, destX, destY, 0);
            }

            idx = levelTiles[1][y][x];
            tile = (idx & 0xFFF) - 1;
            transform = (idx & 61440) >> 12;
            destX = (x << tileShiftX) - camX;
            destY = (y << tileShiftY) - camY;
            tileX = tile % tilesetColumns[1] << tileShiftX;
            tileY = tile / tilesetColumns[1] << tileShiftY;
            if (tile >= 0) {
               screenGraphics.drawRegion(tileImages[1], tileX, tileY, tileWidth, tileHeight, transform, destX, destY, 0);
            }
         }
      }
   }

   /**
    * Finds the diamond cell holding a pixel in the collision grid: inside the central diamond of
    * its rectangle it is on an even row, otherwise it belongs to the offset grid on an odd row.
    * With 32x16 cells, (16, 8) is column 0 row 0 and (0, 0) is column 0 row 1. Returns col << 16 |
    * row.
    */
   private static int diamondCellKey(int px, int py) {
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

   /**
    * Maps a pixel to rotated isometric coordinates by adding and subtracting half of x, shifted by
    * the map size so values stay positive, and divides by half a cell width. Returns the first
    * value shifted left 16 plus the second.
    */
   private static int isoCellKey(int px, int py) {
      int wx = px + mapPixelWidth;
      int wy = py + (mapPixelHeight + (cellHeight >> 1));
      int size = cellWidth >> 1;
      int hash = (wx >> 1) + wy;
      int hash2 = wy - (wx >> 1);
      int cx = hash / size << 16;
      int cy = hash2 / size;
      return cx + cy;
   }

   /**
    * Example: with 16-pixel tiles, pixel (40, 20) is column 2 row 1, packed as 0x20001.
    */
   private static int gridCellKey(int px, int py) {
      return px / tileWidth << 16 | py / tileHeight;
   }

   /**
    * Returns the tile number at a position in a layer, or -1 outside the map or for an empty cell.
    * With useCurrent the position is already in tile units; layer 3 uses the collision grid and
    * the diamond lookup when iso is true.
    */
   public static int tileAt(int px, int py, int layer, boolean iso, boolean useCurrent) {
      if (useCurrent) {
         if (px >= 0 && py >= 0 && px < mapCols && py < mapRowCount) {
            return levelTiles[layer][py][px] - 1;
         }

         return -1;
      }

      if (layer == 3) {
         int key = gridCellKey(px, py);
         if (iso) {
            key = diamondCellKey(px, py);
         }

         // Column is unpacked from the high 16 bits and row from the low 16 bits of the key.
         int col = (key & -65536) >> 16;
         int row = key & '\uffff';
         if (col >= 0 && row >= 0 && col < collisionCols && row < collisionRows) {
            return levelTiles[layer][row][col] - 1;
         }

         return -1;
      }

      int key = gridCellKey(px, py);
      int col = (key & -65536) >> 16;
      int row = key & '\uffff';
      if (col >= 0 && row >= 0 && col < mapCols && row < mapRowCount) {
         return levelTiles[layer][row][col] - 1;
      }

      return -1;
   }

   /**
    * Draws a string with a bitmap font image: each character is clipped from a strip ordered '0'
    * to '9', then '/', '+', '-' and '%'. Other characters give offsets outside that strip. Each
    * glyph takes charWidth plus spacing pixels.
    */
   private static void drawText(Graphics g, Image img, String text, int x, int y, int charWidth, int spacing) {
      int glyphX = 0;
      int glyph = 0;

      for (int i = 0; i < text.length(); ++i) {
         glyph = text.charAt(i);
         int destX = i * (charWidth + spacing) + x;
         // '/', '+', '-' and '%' are mapped to the codes after '9' so the subtraction of '0' puts
         // them at positions 10 to 13 of the strip.
         if (glyph == 47) {
            glyph = 58;
         } else if (glyph == 43) {
            glyph = 59;
         } else if (glyph == 45) {
            glyph = 60;
         } else if (glyph == 37) {
            glyph = 61;
         }

         glyph -= 48;
         glyphX = glyph * charWidth;
         g.setClip(destX, y, charWidth, img.getHeight());
         g.drawImage(img, destX - glyphX, y, 20);
      }

      g.setClip(0, 0, 240, 320);
   }

   private void drawTextRight(Graphics g, Image img, String text, int x, int y, int charWidth, int spacing) {
      // Right-aligns at x: "123" with 5-pixel digits and spacing 1 starts at 160 - 18 = 142.
      drawText(g, img, text, x - text.length() * (charWidth + spacing), y, charWidth, spacing);
   }

   /**
    * Mode 0 returns a value in [min, max) from a non-negative random number; mode 1 returns -(r %
    * (max - min)) - min; modes 2 and 3 take the sign from the random value. When min and max are
    * both 0 or less it returns 0, and max equal to min throws ArithmeticException.
    */
   public static int randomInRange(int mode, int min, int max) {
      if (min <= 0 & max <= 0) {
         return 0;
      } else {
         int val = random.nextInt() >>> 1;

         return switch (mode) {
            // Example: mode 0 with 6 and 10 gives 6..9; mode 1 with 3 and 5 gives -3 or -4.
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

   /**
    * Returns text number index from /s.bin by skipping that many strings, unless labelTexts is
    * already filled; an error leaves the empty string.
    */
   private static String loadString(int index) {
      if (labelTexts != null) {
         return labelTexts[index];
      }

      // The first two bytes are read and dropped; the strings follow as modified UTF-8 entries.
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
            archiveIndex = null;
            System.gc();
         } catch (IOException e) {
         }
      }

      return text;
   }

   /**
    * Reads the scene's bytes whole into sceneData; getEntrySize must run before the stream is
    * closed, since closing clears the archive index.
    */
   private static void loadScene(int index) {
      DataInputStream stream = null;

      try {
         stream = openResourceEntry("/c.bin", index);
         sceneData = new byte[getEntrySize(index)];
         stream.readFully(sceneData, 0, sceneData.length);
      } catch (Exception e) {
         logError( "scene");
      } finally {
         if (stream != null) {
            try {
               stream.close();
                archiveIndex = null;
                System.gc();
            } catch (IOException e) {
            }
         }
      }
   }

   /**
    * Reads the scene header from offset 0 and returns the offset after the actor records: palette
    * bytes, preload animation ids, then one record per actor. For each actor the local and clip
    * boxes are read from fixed offsets inside its record.
    */
   private static int readSceneHeader() {
      int offset = 0;
      paletteCount = readByte(sceneData, offset);
      ++offset;
      iconBytes = new byte[paletteCount];

      for(int i = 0; i < paletteCount; ++i) {
         iconBytes[i] = readByte(sceneData, offset);
         ++offset;
      }

      preloadCount = readUnsigned(sceneData, offset, 2);
      offset += 2;
      preloadAnimIds = new short[preloadCount];

      for(int i = 0; i < preloadCount; ++i) {
         preloadAnimIds[i] = (short)readUnsigned(sceneData, offset, 2);
         offset += 2;
      }

      spriteCount = readUnsigned(sceneData, offset, 2);
      offset += 2;
      actorRecordOffsets = new int[spriteCount];
      localBoxes = new short[spriteCount * 4];
      clipBoxes = new short[spriteCount * 4];

      for(int i = 0; i < spriteCount; ++i) {
         actorRecordOffsets[i] = offset;
         localBoxes[i * 4] = (short)readUnsigned(sceneData, offset + 10 + 3 + 1, 2);
         localBoxes[i * 4 + 1] = (short)readUnsigned(sceneData, offset + 12 + 3 + 1, 2);
         localBoxes[i * 4 + 2] = (short)readUnsigned(sceneData, offset + 14 + 3 + 1, 2);
         localBoxes[i * 4 + 3] = (short)readUnsigned(sceneData, offset + 16 + 3 + 1, 2);
         clipBoxes[i * 4] = (short)readUnsigned(sceneData, offset + 18 + 3 + 1, 2);
         clipBoxes[i * 4 + 1] = (short)readUnsigned(sceneData, offset + 20 + 3 + 1, 2);
         clipBoxes[i * 4 + 2] = (short)readUnsigned(sceneData, offset + 22 + 3 + 1, 2);
         clipBoxes[i * 4 + 3] = (short)readUnsigned(sceneData, offset + 24 + 3 + 1, 2);
         // the record's first two bytes hold its length past a 14-byte header
         offset += 14 + readUnsigned(sceneData, offset, 2);
      }

      // activeCount starts as the number of scene actors; prepareGame rebuilds it while creating
      // them.
      activeCount = spriteCount;
      return offset;
   }

   private static void clearSpriteTables() {
      paletteCount = 0;
      iconBytes = null;
      spriteCount = 0;
      preloadCount = 0;
      preloadAnimIds = null;
      actorRecordOffsets = null;
      localBoxes = null;
   }

   private static void clearTimelines() {
      timelineCount = 0;
      timelineLengths = null;
      trackCounts = null;
      trackSlots = null;
      trackKeys = null;
   }

   /**
    * Reads the timeline block at offset and returns the offset after it; a count of 0 takes one
    * byte. Each track has an actor slot and keys of 10 bytes each, copied as raw bytes.
    */
   private static int readTimelines(int offset) {
      timelineCount = readByte(sceneData, offset);
      if (timelineCount == 0) {
         return ++offset;
      } else {
         ++offset;
         timelineLengths = new short[timelineCount];
         trackCounts = new short[timelineCount];
         trackSlots = new short[timelineCount][];
         trackKeys = new byte[timelineCount][][];

         for(int timeline = 0; timeline < timelineCount; ++timeline) {
            timelineLengths[timeline] = readShort(sceneData, offset);
            offset += 2;
            byte trackCount = readByte(sceneData, offset);
            ++offset;
            trackCounts[timeline] = trackCount;
            trackSlots[timeline] = new short[trackCount];
            trackKeys[timeline] = new byte[trackCount][];

            for(int track = 0; track < trackCount; ++track) {
               trackSlots[timeline][track] = readShort(sceneData, offset);
               offset += 2;
               byte keyCount = readByte(sceneData, offset);
               ++offset;
               trackKeys[timeline][track] = new byte[keyCount * 10];
               copyBytes(sceneData, offset, trackKeys[timeline][track]);
               offset += trackKeys[timeline][track].length;
            }
         }

         return offset;
      }
   }

   private static void clearAnimCache() {
      animImages = null;
      anims = null;
      animTotal = 0;
      animTraits = null;
   }

   /**
    * Returns animation index from /a.bin, loading it on first use. The first call also reads the
    * archive's entry count to size the cache. Errors leave the entry null.
    */
   private static SpriteData loadAnim(int index) {
      DataInputStream stream = null;
      if (anims == null) {
         try {
            stream = openResource("/a.bin");
            animTotal = stream.readShort();
            anims = new SpriteData[animTotal];
            animTraits = new int[animTotal];
         } catch (Exception e) {
         } finally {
            if (stream != null) {
               try {
                  stream.close();
                  stream = null;
                   archiveIndex = null;
                   System.gc();
               } catch (IOException e) {
               }
            }

         }
      }

      try {
         if (anims[index] == null) {
            stream = openResourceEntry("/a.bin", index);
            // The entry's length prefix is skipped; SpriteData.load reads the rest.
            stream.readUnsignedShort();
            SpriteData anim = new SpriteData();
            anim.load(stream);
            anims[index] = anim;
            animTraits[index] = anim.traits;
         }
      } catch (Exception e) {
         logError( "anim");
      } finally {
         if (stream != null) {
            try {
               stream.close();
                archiveIndex = null;
                System.gc();
            } catch (IOException e) {
            }
         }

      }

      return anims[index];
   }

   /**
    * Loads the images an animation uses, once each, from the /ai.bin archive or as separate
    * resources. The images are then handed to every pool actor of that kind that has frames.
    * Animations with trait bit 1 set are skipped.
    */
   private static void loadAnimImages(int index, boolean fromArchive) {
      if (animImages == null) {
         animImages = new Image[Assets.imageNames.length];
      }

      SpriteData anim = anims[index];
      if ((anim.traits & 1) == 0) {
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
                            archiveIndex = null;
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

         // Only actors below activeCount are updated, so actors spawned later get their images
         // through their own spawn.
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

   /**
    * Returns the cached image for a slot, loading it from ResourcePaths on first use; a failed
    * load is logged and null is returned, and the next call tries again.
    */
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

   /**
    * Clears the cache slot holding this image object, if any, so a later loadImage for that slot
    * reloads it.
    */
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

   /**
    * Returns every pool actor to an unused state and drops their images, leaving the pool itself
    * for reuse.
    */
   private static void resetObjects() {
      activeObjectCount = 0;
      activeCount = 0;

      for(int i = 0; i < poolSize; ++i) {
         actorCache[i].reset();
         actorCache[i].images = null;
         actorCache[i].slotIndex = -1;
      }
   }

   /**
    * Creates the pool of poolSize empty actors, with slotIndex -1 marking unused ones;
    * spriteCursor at the end means no pooled spawns are pending.
    */
   private static void initObjectPool() {
      activeObjectCount = 0;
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

   /**
    * Loads the animation and its images, then creates an actor from them. Pooled actors come from
    * the top of actorCache and are counted as pending, so drawBattle moves them into the active
    * range on the next frame. Unpooled ones are new objects outside the pool.
    */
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

   /**
    * Scans the whole pool and returns the last actor of the kind, or null when none; unused slots
    * are scanned too.
    */
   public static Actor findObjectByKind(int kind) {
      Actor found = null;

      for(int i = 0; i < actorCache.length; ++i) {
         if (actorCache[i].kind == kind) {
            found = actorCache[i];
         }
      }

      return found;
   }

   /**
    * Adds the actor to activeObjects when it has a slot, neither flag bit of 80 (16 and 64),
    * frames loaded and trait bit 1 clear.
    */
   private static void collectActiveAt(int index) {
      Actor actor = actorCache[index];
      if (actor.slotIndex > -1 && !actor.hasFlag(80) && actor.frames != null && (actor.frames.traits & 1) == 0) {
         activeObjects[activeObjectCount] = actor;
         ++activeObjectCount;
      }
   }

   public static void collectActiveObjects() {
      activeObjectCount = 0;

      for(int i = 0; i < activeCount; ++i) {
         collectActiveAt(i);
      }

   }

   private static void logError(String message) {
      System.out.println(message);
   }

   private static DataInputStream openResource(String name) {
      return new DataInputStream(GameCanvas.class.getResourceAsStream(name));
   }

   /**
    * Opens an archive and skips to the data of entry index. The header is a count and 6 bytes per
    * entry: a 4-byte end offset and a 2-byte index of an entry whose data it shares, -1 for its
    * own. The start is the previous entry's end, counted from just after the table; entries ending
    * at -1 are passed over. Example: ends 100 and 250 put entry 1 at 100 with 150 bytes.
    */
   private static DataInputStream openResourceEntry(String name, int index) throws Exception {
      DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
      archiveEntryCount = stream.readUnsignedShort();
      archiveIndex = new byte[archiveEntryCount * 6];
      stream.readFully(archiveIndex, 0, archiveIndex.length);
      // each 6-byte entry: 4-byte end offset, then 2-byte index of an entry whose data it shares (-1 for its own)
      short shared = (short)readUnsigned(archiveIndex, index * 6 + 4, 2);
      int offset;
      if (shared == -1) {
         offset = 0;
         if (index > 0) {
            offset = readUnsigned(archiveIndex, (index - 1) * 6, 4);
         }

         // Walks back over earlier entries until one has an end offset other than -1, and uses
         // that as the start.
         for(int entry = index - 1; offset == -1; offset = readUnsigned(archiveIndex, entry-- * 6, 4)) {
         }
      } else {
         offset = 0;
         if (shared > 0) {
            offset = readUnsigned(archiveIndex, (shared - 1) * 6, 4);
         }

         for(int entry = shared - 1; offset == -1; offset = readUnsigned(archiveIndex, entry-- * 6, 4)) {
         }
      }

      stream.skipBytes(offset);
      return stream;
   }

   /**
    * Reads the size from archiveIndex, which holds the table of the archive opened last, so it
    * must follow openResourceEntry for the same archive and come before the stream is closed.
    */
   private static int getEntrySize(int index) {
      int start = 0;
      if (index > 0) {
         start = readUnsigned(archiveIndex, (index - 1) * 6, 4);
      }

      return readUnsigned(archiveIndex, index * 6, 4) - start;
   }

   /**
    * Reads length bytes big-endian as an unsigned value: bytes 0x01 0x02 give 258. With 4 bytes
    * the top bit becomes the sign, so 0xFFFFFFFF reads as -1.
    */
   public static final int readUnsigned(byte[] data, int offset, int length) {
      int value = 0;

      for(int i = 0; i < length; ++i) {
         value <<= 8;
         value |= data[offset + i] & 255;
      }

      return value;
   }

   /**
    * Reads a big-endian signed short: 0xFF 0xFE gives -2.
    */
   public static short readShort(byte[] data, int offset) {
      return (short)((data[offset] << 8) + (data[offset + 1] & 255));
   }

   public static byte readByte(byte[] data, int offset) {
      return data[offset];
   }

   // ---- sound, keys, drawing helpers, text wrapping, sprite sorting, rain and bubbles ----
    public static Vector raindrops;
    /**
     * One Player per /sd.bin entry, created on demand by loadSoundEntry; the array is sized from
     * the archive's entry count on the first playSound.
     */
    public static Player[] audioPlayers;
    /**
     * Time of the last sound start or stop; playSound waits 100 ms when a new start comes sooner.
     */
    public static long lastSoundTime;
    /**
     * Key bit masks: held this frame, newly pressed, newly released, and pressed twice within 8
     * frames.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int keysDoubleTapped;
    public static int firstTapKeys;
    public static int framesSinceTap;
    /**
     * Key bits currently down, updated by keyPressed and keyReleased on the event thread and
     * sampled once per frame.
     */
    public static int pendingKeys;
    private static final int KEY_QUEUE_SIZE = 32;
    public static int keyQueueTail;
    public static int keyQueueHead;
    /**
     * Circular queue of key states; when it is empty, nextKeyEvent returns pendingKeys.
     */
    public static int[] keyQueue;

    private static byte[] copyBytes(byte[] src, int srcOffset, byte[] dst) {
        System.arraycopy(src, srcOffset, dst, 0x0, dst.length);
        return dst;
    }

    /**
     * Creates and realizes a MIDI player for a sound entry, once per entry, at volume 80. Failures
     * are printed and leave the entry null.
     */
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
            VolumeControl volumeControl = (VolumeControl) audioPlayers[index].getControl("VolumeControl");
            volumeControl.setLevel(80);
            byteStream.close();
        } catch (Exception outerEx) {
            outerEx.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    archiveIndex = null;
                    System.gc();
                } catch (IOException ioEx) { /* ignored */ }
            }
        }
        lastSoundTime = System.currentTimeMillis();
    }

    /**
     * Records the song and loop count first, so later resumes know what to play even while sound
     * is off or the canvas is hidden. Then it creates the player array on first use, loads the
     * entry, stops what is playing, waits 100 ms if the last sound change was very recent, and
     * starts the song.
     */
    private static void playSound(int songIndex, int loops) {
        if (songIndex < 0) {
            return;
        }
        currentLoops = loops;
        currentSong = songIndex;
        if (!soundEnabled || hidden) {
            return;
        }
        if (audioPlayers == null) {
            try {
                DataInputStream probe = openResourceEntry("/sd.bin", 0);
                probe.close();
                audioPlayers = new Player[archiveEntryCount];
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        loadSoundEntry(songIndex);
        // The current song is stopped before a new start, which also covers restarting a song that
        // is already playing.
        if (audioPlayers[songIndex] == null || audioPlayers[songIndex].getState() == Player.STARTED) {
            stopCurrentSound();
        }
        try {
            if (System.currentTimeMillis() - lastSoundTime < 100L) {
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

    /**
     * Stops a song; with close the player is also closed and currentSong and currentLoops go to
     * -1, so later resumes do nothing until a song is requested again.
     */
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
            lastSoundTime = System.currentTimeMillis();
        } catch (Exception e) {
            logError("sSd");
        }
    }

    private static void stopCurrentSound() {
        stopSound(currentSong, false);
    }

    /**
     * Forgets all key state so the next frame starts with nothing pressed; keys pressed this frame
     * are moved to released.
     */
    public static void clearInput() {
        keysReleased |= keysPressed;
        firstTapKeys = 0;
        keysDoubleTapped = 0;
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

    /**
     * Samples the keys once per frame: pressed is what is down now but was not last frame,
     * released the opposite. Example: held 0x4 and now 0x6 gives pressed 0x2.
     */
    private static void updateKeyStates() {
        final int FRAME_THRESHOLD = 8;
        int currentKeys = nextKeyEvent();
        keysPressed = ~keysHeld & currentKeys;
        keysReleased = keysHeld & ~currentKeys;
        keysHeld = currentKeys;
        ++framesSinceTap;
        if (keysPressed != 0) {
            // The same keys pressed again within 8 frames of the first tap count as a double tap;
            // any other press starts a new first tap.
            if (firstTapKeys != 0 && framesSinceTap < FRAME_THRESHOLD && firstTapKeys == keysPressed) {
                keysDoubleTapped = keysPressed;
                firstTapKeys = 0;
                return;
            }
            framesSinceTap = 0;
            keysDoubleTapped = 0;
            firstTapKeys = keysPressed;
            return;
        }
        if (keysDoubleTapped != 0) {
            keysDoubleTapped = 0;
        }
    }

    public static boolean isKeyHeld(int keyMask) {
        return (keysHeld & keyMask) != 0;
    }

    private static boolean anyKeyPressed() {
        return keysPressed != 0;
    }

    public static boolean isKeyDoubleTapped(int keyMask) {
        return (keysDoubleTapped & keyMask) != 0;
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

    /**
     * Maps a key code to the bit mask the rest of the class tests: number keys first, then game
     * actions, then raw codes 5, 20, 7, 22, 6 and 21 to 16, 64 and 32. Unknown keys give 0. Keys 7
     * and 9 have no number mapping and fall through to the game action check.
     */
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
                        case Canvas.UP: {
                            return 4;
                        }
                        case Canvas.LEFT: {
                            return 1;
                        }
                        case Canvas.DOWN: {
                            return 8;
                        }
                        case Canvas.RIGHT: {
                            return 2;
                        }
                        case Canvas.GAME_A: {
                            return 0x80000;
                        }
                        case Canvas.GAME_C: {
                            return 0x8000;
                        }
                        case Canvas.GAME_B: {
                            return 0x4000;
                        }
                        case Canvas.GAME_D: {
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

    /**
     * Position, speed and image choice of one raindrop or bubble; drawRain and drawBubbles move it
     * each frame and replace it once it leaves the screen.
     */
    private static final class Piece {
        public int x;
        public int y;
        public int kind;
        public int dx;
        public int dy;
    }

    /**
     * Draws a region so that the anchor point of the transformed region lands on (destX, destY),
     * by subtracting the anchor offset and drawing with TOP | LEFT.
     */
    public static void drawRegionAnchored(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        int offset = anchorOffset(anchor, transform, width, height);
        int x = destX - ((short) (offset >> 16) & '\uffff');
        int y = destY - (short) (offset & '\uffff');
        g.drawRegion(img, srcX, srcY, width, height, transform, x, y, 20);
    }

    public static void drawTile(Graphics g, int index, Image img, int destX, int destY, int transform, int anchor, int tileW, int tileH) {
        if (index == -1) {
            return;
        }
        // Tiles are numbered row by row: in a 72-pixel-wide image of 18-pixel tiles, tile 5 comes
        // from (18, 18).
        int tilesPerRow = img.getWidth() / tileW;
        drawRegionAnchored(g, img, index % tilesPerRow * tileW, index / tilesPerRow * tileH, tileW, tileH, transform, destX, destY, anchor);
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Returns the anchor point of a region as hotX << 16 | hotY, using the Graphics anchor bits
     * (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32). Width and height are swapped for transforms with
     * bit 4 set, the quarter-turn ones among the Sprite constants. BASELINE (64) throws. Example:
     * anchor 3 on an 18x18 tile gives (9, 9).
     */
    private static int anchorOffset(int anchor, int transform, int width, int height) {
        int hotX = 0;
        int hotY = 0;
        if ((transform & 4) != 0) {
            int k = width;
            width = height;
            height = k;
        }
        if ((anchor & 64) != 0) {
            throw new IllegalArgumentException();
        }
        if ((anchor & 1) != 0) {
            hotX = width >> 1;
        } else if ((anchor & 8) != 0) {
            hotX = width;
        }
        if ((anchor & 2) != 0) {
            hotY = height >> 1;
        } else if ((anchor & 32) != 0) {
            hotY = height;
        }
        return hotX << 16 | hotY;
    }

    /**
     * Splits text into lines at the separator and where a line would grow wider than maxWidth; an
     * overflow always ends the line just before the character that overflowed. A separator is
     * appended so the last line is also emitted: "ab^cd" with '^' gives "ab" and "cd".
     */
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
                    // At a separator the next line starts after it, so the separator itself is
                    // never shown.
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

    /**
     * Reads a resource as two-byte chars after skipping its first two bytes; each '\n' ends a line
     * and the character before it is dropped. Reading ends at EOFException, and text after the
     * last newline becomes a final line.
     */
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

    /**
     * Sorts actors for drawing. Outside isometric mode it is a merge sort on offsetY * phase, with
     * the smaller value drawn first. In isometric mode the sorted halves are not written back; the
     * order comes from a pairwise pass that swaps actors whose boxes overlap in the wrong order.
     */
    private void sortSprites(Actor[] actors, int count) {
        if (count > 1) {
            Actor[] firstHalf = new Actor[count >> 1];
            Actor[] secondHalf = new Actor[count - (count >> 1)];
            for (int i = 0; i < count >> 1; ++i) {
                firstHalf[i] = actors[i];
            }
            for (int i = count >> 1; i < count; ++i) {
                secondHalf[i - (count >> 1)] = actors[i];
            }
            this.sortSprites(firstHalf, count >> 1);
            this.sortSprites(secondHalf, count - (count >> 1));
            if (isometric) {
                for (int i = 0; i < count; ++i) {
                    for (int j = i + 1; j < count; ++j) {
                        Actor temp;
                        int cellKey = GameCanvas.isoCellKey(actors[i].offsetX, actors[i].groundY * actors[i].phase);
                        int left1 = (short) (cellKey >> 16 & '\uffff');
                        int top1 = (short) (cellKey & '\uffff');
                        int right1 = left1 + actors[i].edgeBox[2];
                        int bottom1 = top1 + actors[i].edgeBox[3];
                        cellKey = GameCanvas.isoCellKey(actors[j].offsetX, actors[j].groundY * actors[j].phase);
                        int left2 = (short) (cellKey >> 16 & '\uffff');
                        int top2 = (short) (cellKey & '\uffff');
                        int right2 = left2 + actors[j].edgeBox[2];
                        int bottom2 = top2 + actors[j].edgeBox[3];
                        if (bottom1 <= top2 || right1 <= left2 || top1 < bottom2 && left1 < right2) continue;
                        temp = actors[j];
                        actors[j] = actors[i];
                        actors[i] = temp;
                    }
                }
            } else {
                this.mergeSprites(actors, firstHalf, secondHalf, count >> 1, count - (count >> 1));
            }
        }
    }

    private void mergeSprites(Actor[] out, Actor[] first, Actor[] second, int firstCount, int secondCount) {
        int i = 0;
        int j = 0;
        for (int k = 0; k < firstCount + secondCount; ++k) {
            // Ties take from the first half, since isBefore uses <=, so equal actors keep their
            // order.
            if (i < firstCount && j < secondCount && isBefore(first[i], second[j])) {
                out[k] = first[i];
                ++i;
                continue;
            }
            if (i < firstCount && j < secondCount && !isBefore(first[i], second[j])) {
                out[k] = second[j];
                ++j;
                continue;
            }
            // Once one half is used up the rest come from the other half.
            if (i >= firstCount) {
                out[k] = second[j];
                ++j;
                continue;
            }
            if (j < secondCount) continue;
            out[k] = first[i];
            ++i;
        }
    }

    private static boolean isBefore(Actor a, Actor b) {
        return a.offsetY * a.phase <= b.offsetY * b.phase;
    }

    /**
     * Fills a rectangle with an ARGB colour: alpha 0xFF draws a plain fill, alpha 0 draws nothing,
     * and any other alpha builds a buffer of the colour and blends it with drawRGB.
     */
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
            // The buffer is filled by doubling the copied run each pass: a 240x320 buffer (76800
            // ints) takes 17 copies.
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

    /**
     * Creates 50 to 69 drops spread across x 25..289; the y call returns 0 because both bounds are
     * negative, so all drops start at the top edge.
     */
    private static void initRain() {
        GameCanvas.raindrops.removeAllElements();
        int n = randomInRange(0, 50, 70);
        for (int i = 0; i < n; ++i) {
            Piece drop = new Piece();
            drop.x = randomInRange(0, 25, 290);
            drop.y = randomInRange(0, -10, -20);
            // Horizontal speed is 6..9 plus -3 or -4, so drops drift 2 to 6 pixels left per frame
            // while falling 6 to 29.
            drop.dx = randomInRange(0, 6, 10) + randomInRange(1, 3, 5);
            drop.dy = randomInRange(0, 6, 30);
            drop.kind = randomInRange(0, 0, 3);
            raindrops.addElement(drop);
        }
    }

    private static void drawRain(Graphics g) {
        for (int i = 0; i < raindrops.size(); ++i) {
            Piece drop = (Piece) raindrops.elementAt(i);
            drop.x -= drop.dx;
            drop.y += drop.dy;
            // A drop below y 361 is replaced by a new one at the top, so the count stays the same.
            if (drop.y <= 361) continue;
            raindrops.removeElementAt(i);
            Piece newDrop = new Piece();
            newDrop.x = randomInRange(0, 25, 290);
            newDrop.y = randomInRange(0, 0, 10);
            newDrop.dx = randomInRange(0, 8, 12) + randomInRange(1, 3, 5);
            newDrop.dy = randomInRange(0, 8, 14);
            newDrop.kind = randomInRange(0, 0, 3);
            raindrops.addElement(newDrop);
        }
        for (int i = 0; i < raindrops.size(); ++i) {
            Piece drop = (Piece) raindrops.elementAt(i);
            if (drop.kind == 0) {
                GameCanvas.drawTile(g, 0, loadImage(78), drop.x, drop.y, 0, 0x14, 22, 41);
                continue;
            }
            if (drop.kind == 1) {
                GameCanvas.drawTile(g, 0, loadImage(78), drop.x + 22, drop.y, 0, 0x14, 44, 41);
                continue;
            }
            if (drop.kind != 2) continue;
            GameCanvas.drawTile(g, 0, loadImage(78), drop.x + 66, drop.y, 0, 0x14, 16, 41);
        }
    }

    /**
     * With drift 0 bubbles start anywhere in x 0..269 and only rise; with drift 1 they start at
     * 250..269 and also move 2 to 6 pixels left per frame.
     */
    private static void initBubbles(int drift) {
        GameCanvas.bubbles.removeAllElements();
        int n = randomInRange(0, 15, 20);
        for (int i = 0; i < n; ++i) {
            Piece bubble = new Piece();
            bubble.x = randomInRange(0, 250 * drift, 270);
            bubble.y = randomInRange(0, 192, 420);
            bubble.dx = (randomInRange(0, 6, 10) + randomInRange(1, 3, 5)) * drift;
            bubble.dy = randomInRange(0, 3, 6);
            bubble.kind = randomInRange(0, 0, 3);
            bubbles.addElement(bubble);
        }
    }

    private static void drawBubbles(Graphics g, int drift) {
        for (int i = 0; i < bubbles.size(); ++i) {
            Piece bubble = (Piece) bubbles.elementAt(i);
            bubble.x -= bubble.dx;
            bubble.y -= bubble.dy;
            // A bubble above y -10 is replaced by a new one below the screen.
            if (bubble.y >= -10) continue;
            bubbles.removeElementAt(i);
            Piece newBubble = new Piece();
            newBubble.x = randomInRange(0, 250 * drift, 270);
            newBubble.y = randomInRange(0, 192, 420);
            newBubble.dx = (randomInRange(0, 6, 10) + randomInRange(1, 3, 5)) * drift;
            newBubble.dy = randomInRange(0, 3, 6);
            newBubble.kind = randomInRange(0, 0, 3);
            bubbles.addElement(newBubble);
        }
        for (int i = 0; i < bubbles.size(); ++i) {
            Piece bubble = (Piece) bubbles.elementAt(i);
            if (bubble.kind == 0) {
                g.drawImage(GameCanvas.loadImage(17), bubble.x, bubble.y, 0);
                continue;
            }
            if (bubble.kind == 1) {
                g.drawImage(GameCanvas.loadImage(18), bubble.x, bubble.y, 0);
                continue;
            }
            if (bubble.kind != 2) continue;
            g.drawImage(GameCanvas.loadImage(19), bubble.x, bubble.y, 0);
        }
    }

   // ---- the constructor, the values of the static fields, the save writer ----
   static {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      lineHeight = font.getHeight();
      noticeLines = new String[]{"抵制不良游戏，拒绝盗版游戏", "适度游戏益脑，沉迷游戏伤身"};
      flags = new short[100];
      SAVE_DIALOG_HEIGHT = largeFont.getHeight() * 3;
      // Example with a 16-pixel medium font: the save dialog is 48 tall at y 136 with its text at
      // 152, and PROMPT_TEXT_Y is 152.
      SAVE_DIALOG_Y = 320 - SAVE_DIALOG_HEIGHT >> 1;
      SAVE_DIALOG_TEXT_Y = SAVE_DIALOG_Y + largeFont.getHeight();
      PROMPT_TEXT_Y = 320 - largeFont.getHeight() >> 1;
      chineseCharWidth = largeFont.stringWidth("中");
      // (240 - 36) leaves 18 pixels of margin on each side of the talk box; a 12-pixel character
      // gives 17 per line.
      charsPerLine = (240 - 36) / chineseCharWidth;
      talkBoxHeight = lineHeight * 3 + 16;
      talkBoxY = 320 - talkBoxHeight;
      talkTextY = talkBoxY + 6;
      toastHeight = largeFont.getHeight() * 2;
      toastY = 320 - toastHeight >> 1;
      toastTextY = toastY + (toastHeight - largeFont.getHeight() >> 1);
      portraitImageIds = new int[]{31, 32, 33, 34, 35, 36};
      shakeDx = new int[]{2, -2, 2, -2};
      shakeDy = new int[]{2, -2, -2, 2};
      mainMenuItems = new String[]{"新游戏", "继续游戏", "游戏频道", "声音", "帮助", "关于", "退出"};
      settingsLabels = new String[]{"继续游戏", "声音", "帮助", "返回主菜单"};
      menuTabNames = new String[]{"队伍", "物品", "武将", "任务", "状态", "技能"};
      statLabels = new String[]{"等级", "生命", "罪值", "速度", "冷却"};
      statDescs = new String[]{"升级时生命和罪值回满", "降为零时倒下", "施放技能时消耗", "行走的快慢", "技能再次施放前的等待"};
      statRowCount = statLabels.length;
      fontHeight = largeFont.getHeight();
      skillMarqueeStart = 150;
      // The last tab index, 5, is where tab cycling wraps.
      lastMenuTab = menuTabNames.length - 1;
      // Menu offsets: (240 - 170) >> 1 = 35 and (320 - 185) >> 1 = 67.
      menuOffsetX = 240 - 170 >> 1;
      menuOffsetY = 320 - 185 >> 1;
      marqueeY = 156;
      confirmWidth = 240;
      confirmHeight = largeFont.getHeight() * 2 + 20;
      confirmX = 0;
      confirmY = 320 - confirmHeight >> 1;
      boardImageIds = new int[]{63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73};
      inventory = new ItemList();
      weaponTable = new GeneralPool();
      fireRain = new Spawner();
      random = new Random();
      // Pool size 80; pooled spawns and scene actors together must fit in it.
      poolSize = 80;
      raindrops = new Vector();
      bubbles = new Vector();
      orbs = new Vector();
      floatTexts = new Vector();
      keyQueue = new int[KEY_QUEUE_SIZE];
      maxReserveTroops = 999999;
      descriptionScrollStart = 150;
      playerSide = 1;
   }

   /**
    * Requests screen 1 with options 4; the transition completes only once run() calls
    * updateTransition, after showNotify has started the thread.
    */
   public GameCanvas(Main game) {
      this.game = game;
      // Ten rise offsets shared by damage and floating numbers, easing up to 20 pixels.
      this.riseOffsets = new int[][]{{0, 0}, {0, -4}, {0, -8}, {0, -11}, {0, -14}, {0, -16}, {0, -18}, {0, -19}, {0, -20}, {0, -20}};
      this.shopMenuLabels = new String[]{"购买", "售出"};
      this.barracksOptions = new String[]{"购买后备兵", "打探将领", "休息"};
      this.setFullScreenMode(true);
      this.enter((byte)1, 4, null);
   }

   /**
    * Opens without creating the store; a missing store or any other error counts as no save.
    */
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
         output.writeInt(sceneId);
         output.writeInt(reserveTroops);
         output.writeInt(gold);
         output.writeInt(Actor.player.offsetX);
         output.writeInt(Actor.player.offsetY);
         output.writeInt(form);
         output.writeInt(weapon);
         output.writeInt(maxForm);
         output.writeInt(maxWeapon);

         // Only weapons 0..maxWeapon are written, matching loadSaveRecord, which reads maxWeapon
         // first.
         for(int index = 0; index <= maxWeapon; ++index) {
            output.writeByte(weaponTable.levels[index]);
            output.writeInt(weaponTable.exp[index]);
         }

         output.writeByte(weaponTable.levels[weaponTable.angelSlot]);
         output.writeInt(weaponTable.exp[weaponTable.angelSlot]);
         output.writeBoolean(rainBehind);
         output.writeBoolean(rainInFront);
         output.writeInt(coins);

         for(int index = 0; index < generalTable.length; ++index) {
            output.writeByte(generalTable[index].level);
            output.writeByte(generalTable[index].faction);
            output.writeByte(generalTable[index].flags);
            output.writeBoolean(generalTable[index].unlocked);
            output.writeInt(generalTable[index].hp);
            output.writeInt(generalTable[index].mp);
            output.writeInt(generalTable[index].exp);
         }

         for(int index = 0; index < squads.length; ++index) {
            output.writeByte(squads[index].equipSlots[0]);
            output.writeByte(squads[index].equipSlots[1]);
            output.writeByte(squads[index].equipSlots[2]);
            output.writeInt(squads[index].troops);
         }

         // Each inventory slot is written as a type id and a one-byte count, which the loader
         // expands back into that many items.
         output.writeShort(inventory.count);

         for(int index = 0; index < inventory.count; ++index) {
            output.writeShort(inventory.slots[index].typeId);
            output.writeByte(inventory.slots[index].count);
         }

         output.writeShort(missions.length);

         for(int index = 0; index < missions.length; ++index) {
            output.writeBoolean(missions[index].selected);
            output.writeBoolean(missions[index].hidden);
            output.writeByte(missions[index].kind);
            output.writeInt(missions[index].count);
            output.writeShort(missions[index].level);
         }

         output.writeInt(currentMission);
         output.writeBoolean(missionActive);
         output.writeShort(flags.length);

         for(int index = 0; index < flags.length; ++index) {
            output.writeShort(flags[index]);
         }

         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("ZTS2", true);
         // An empty store gets its first record by addRecord; later saves overwrite record 1.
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

   /**
    * The camera shakes for the given number of frames, alternating 4 pixels up and down.
    */
   public static void shakeScreen(int frames) {
      shakeFrames = frames;
   }

   public static boolean timelinePlaying;
   public static boolean timelineSkipping;
   public static boolean spawnDone;
   public static boolean transformPending;
   public static boolean damageDisabled;
   public static int timelineFrame;
   public static int timelineIndex;
   public static int blockTimer;

   /**
    * Closes every script overlay so no dialog, toast, caption or hint survives a scene change.
    */
   private static void clearOptions() {
      hideToast();
      closeTextDialog();
      closeScrollText();
      closeHintPanel();
   }

   // The battle layer drawn over the actors: the foreground tiles, the floating numbers, the combo and the hurt border.
   private void drawBattleEffects(Graphics graphics) {
      // Order sets layering: foreground tiles first, then floating numbers, combo counter and the
      // hurt border on top.
      drawForegroundTiles(graphics);
      drawFloatingTexts(graphics);
      drawCombo(graphics);
      drawHurtEffects(graphics);
   }

   private static void drawRainBehind(Graphics graphics) {
      drawRain(graphics);
   }

   private void openGeneralList() {
      // Resetting the list cursor before entering makes the generals tab open at the top.
      this.resetList();
      this.enter((byte)20, 4, null);
   }

   private void openQuestLog() {
      questScroll = 0;
      // Mission text is wrapped to 110 pixels for the quest page; with no mission one empty line
      // keeps the page count at 1.
      questLines = currentMission < 0 ? new String[]{""} : wrapText(missions[currentMission].text, largeFont, 110, '^');
      this.enter((byte)19, 4, null);
   }

   /**
    * Called when a menu opens; closeMenu puts the hero back here, so positions changed by the
    * scene under the menu are undone.
    */
   private static void storeMapPosition() {
      savedX = Actor.player.offsetX;
      savedY = Actor.player.offsetY;
   }

   private static void restoreMapPosition(int x, int y) {
      Actor.player.offsetX = x;
      Actor.player.offsetY = y;
   }

   /**
    * Builds size * size rain actors from the scene's kind-28 template; fireRainDone is cleared so
    * the waiting script instruction advances only when the rain ends.
    */
   private static void startFireRain(int size) {
      Actor source = findObjectByKind(28);
      for (int slot = 0; slot < size * size; slot++) {
         fireRain.slots[slot] = new Actor();
         fireRain.slots[slot].frames = source.frames;
         fireRain.slots[slot].images = source.images;
         fireRain.slots[slot].setState(0, true);
         fireRain.slots[slot].kind = 28;
      }
      fireRainDone = false;
      fireRain.spawnGrid(size);
      fireRainActive = true;
   }

   private static void endFade() {
      fading = false;
   }

   private static void initBattle() {
      battleParams = null;
   }

   /**
    * The camera stops following any actor and heads for the point; updateCamera then eases towards
    * it and clears cameraMoving when it settles.
    */
   private static void startCamera(int x, int y, int speed) {
      cameraTarget = null;
      focusX = x;
      focusY = y;
      cameraMoving = true;
   }

   private static void addExperience(int amount) {
      // Experience goes to the hero's general; it must exist.
      findGeneralByActorKind(27).gainExp(amount);
   }

   private void resetList() {
      listTop = 0;
      listCursor = 0;
   }
}
