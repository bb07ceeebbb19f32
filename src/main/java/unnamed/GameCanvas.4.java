package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
  public Main game;
  public int partyCursor = 0;
  public boolean inBattle;
  public boolean paused2;

  public static boolean recordPanelOpen;
  public static Font titleFont;
  public static Font largeFont;

  public static String[] goodsLabels;
  public static String[] statDescs;
  public static int panelHeight;
  public static int expNeeded;
  public static int helpCount;
  public static int fontHeight;
  public static final int lineHeight;
  public int frameCounter;

  public static int stateTimer;
  public static int stateCounter;
  public static int[] stateValues;
  public static boolean stateFlag;
  public static boolean stateLocked;
  public static int cursorX;
  public static int cursorY;
  public static boolean cursorVisible;
  public static int offsetX;
  public static int offsetY;
  public static Entity currentEntity;
  public static boolean eventActive;
  public static int tabMode;
  public static int baseX;
  public static int baseY;
  public static int messageIndex;
  public static boolean messageShown;
  public static int messageX;
  public static int messageTimer;
  public static int messageY;
  public static boolean messageDone;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static int dialogColor;
  public static int dialogTimer;
  public static boolean dialogCentered;
  public static boolean dialogModal;
  public static boolean dialogVisible;
  public static int transitionStep;
  public static int bossIndex;
  public static int bossTimer;
  public static boolean highlightUp;
  public static boolean hasSound;

  //labels of the weapon panel
  public String[] statNames = new String[]{
    "等级", "攻击力", "经验", "升级"
  };
  public int[] costTable2 = {1000, 1000, 5000, 10000};
  public static WeaponStore generalPool;
  public byte terrainType;
  public int pendingCount;
  public int hitX;
  public int hitY;

  public static String[] noteTexts;
  public int bottomBarHeight = largeFont.getHeight();
  public static int bgIndex;
  public static int mapWidth2;
  public static int hitCount;
  public static int debugLevel;
  public static boolean isPlaying;
  public static int[] keyEvents;
  public static int cameraX;
  public static int lastTick;
  public static long startTime;
  public static int flashTick;
  public static int statusCode;
  public boolean isPaused;
  public static int eventId;
  public static int scrollTick;
  public static int baseRow;
  public static Record[] missions;
  public static boolean audioReady;
  public static int currentSong;
  public static int currentLoops;
  
  /**
  * Draws the stats page: the highlight bar behind the selected row, the values of entry 27,
  * the row labels, the scroll thumb and the scrolling description line.
  * @param g - the root graphics context for the current Canvas
  */
  private void drawPanelStats(Graphics g) {
    Stats stats = findGeneralById(27);
    
    //bg
    drawWorld(g);
    drawMainMenu2(g);
    //end of bg
    
    //textHeight == the font's height
    int textHeight = g.getFont().getHeight();

    //below line makes box behind whichever stats we're showing
    drawColorBox(g, 22, 61 + partyCursor * fontHeight, 118, textHeight - 3, 4536399, 9467251);
    
    //below lines draw the stats themselves at the appropriate 'spots'
    drawText(g, loadImage('M'), stats.level + "", 133, 66, 5, 1);
    drawText(g, loadImage('M'), stats.hp + "", 133, 61 + fontHeight + 5, 5, 1);
    drawText(g, loadImage('M'), stats.mp + "", 133, 61 + 2 * fontHeight + 5, 5, 1);
    drawText(g, loadImage('M'), stats.speed + "", 133, 61 + 3 * fontHeight + 5, 5, 1);
    drawText(g, loadImage('M'), stats.cooldown + "", 133, 61 + 4 * fontHeight + 5, 5, 1);
    
    //below for loop draws the stats labels 
    for(int row = 0; row < goodsLabels.length; ++row) {
      drawLabel(g, goodsLabels[row], 33, 61 + row * fontHeight, 9467251, 16777215);
    }

    drawScrollThumb(g, helpCount, partyCursor);
    
    //below lines scroll the description of the selected row across the bottom line,
    //restarting from the right once it has left the box
    if (expNeeded > 22 - g.getFont().stringWidth(statDescs[partyCursor])) {
      expNeeded -= 3;
    } else {
      expNeeded = 150;
    }

    g.setClip(22, panelHeight, 130, fontHeight);
    drawLabel(g, statDescs[partyCursor], expNeeded, panelHeight, 4536399, 16777215);
    g.setClip(0, 0, 240, 320);
    if (frameCounter++ > 99) {
      frameCounter = 0;
    }

  }
  
  /**
  * Basic key input handling for the stats portion of the game.
  * 513 and 1026 switch tabs, 260 and 2056 move the cursor, 64 leaves the page.
  */
  private void handleSubmenuKeys() {
    if (isKeyPressedNow(513)) {
      bossIndex--;
      if (bossIndex < 0) {
        bossIndex = bossTimer;
      }

      hasSound = true;
      switchTab(bossIndex);
    } else if (isKeyPressedNow(1026)) {
      bossIndex++;
      if (bossIndex > bossTimer) {
        bossIndex = 0;
      }

      highlightUp = true;
      switchTab(bossIndex);
    } else if (isKeyPressedNow(260)) {        //direction key scroll up
      partyCursor--;
      if (partyCursor < 0) {
        partyCursor = helpCount - 1;
      } 
    } else if (isKeyPressedNow(2056)) {       //direction key scroll down
      partyCursor++;
      if (partyCursor > helpCount - 1) {
        partyCursor = 0;
      }
    } else if (isKeyPressedNow(64)) {
      exitPartyScreen();
    }

  }

  private void confirmOption() {
    this.enter((byte)44, 4, (Object[])null);
  }

  private void cancelOption() {
    this.returnToMainMenu();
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
    drawWorld(g);
    drawMainMenu2(g);
    generalPool.refresh();
  
        
    drawColorBox(g, 21, 156, 131, 22, 9467251, 9467251);
    
    if (tabMode == 0) {
      terrainType = generalPool.levels[baseY];
      pendingCount = generalPool.attacks[baseY];
      hitX = generalPool.exps[baseY];
      hitY = costTable2[terrainType];
      drawColorBox(g, 15 + 3, 63, 208 / weaponNames.length - 6, 110, 4536399, 4536399);
      drawTile(g, baseY, loadImage(86), 15, 63, 0, 20, 208 / weaponNames.length, 110);
      drawLabel(g, weaponNames[baseY], 15 + 208 / weaponNames.length, 63 + 3, 9467251, 16777215);
      drawScrollThumb(g, baseX + 1, baseY);
    } else if (tabMode == 1) {
      terrainType = generalPool.levels[generalPool.equipped];
      pendingCount = generalPool.attacks[generalPool.equipped];
      hitX = generalPool.exps[generalPool.equipped];
      hitY = costTable2[terrainType];
      drawColorBox(g, 15 + 3, 63, 208 / weaponNames.length - 6, 110, 4536399, 4536399);
      drawTile(g, generalPool.equipped, loadImage(86), 15, 63, 0, 20, 208 / weaponNames.length, 110);
      drawLabel(g, weaponNames[generalPool.equipped], 15 + 208 / weaponNames.length - 5, 63 + 10, 9467251, 16777215);
      drawScrollThumb(g, 1, 0);
    }
 
    for(int row = 0; row < statNames.length; ++row) {
      drawLabel(g, statNames[row], 15 + 208 / weaponNames.length, 63 + 10 + lineHeight + row * (lineHeight + 1), 9467251, 16777215);
    }
    drawText(g, loadImage('M'), terrainType + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + lineHeight, 5, 1);
    drawText(g, loadImage('M'), pendingCount + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + 2 * lineHeight + 2, 5, 1);
    drawText(g, loadImage('M'), hitX + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + 3 * lineHeight + 4, 5, 1);
    drawText(g, loadImage('M'), hitY + "", 15 + 208 / weaponNames.length + 103, 63 + 17 + 4 * lineHeight + 6, 5, 1);
  }

  private void handleInventoryKeys() {
    if (isKeyPressedNow(513)) {
      bossIndex--;
      if (bossIndex < 0) {
        bossIndex = bossTimer;
      }

      hasSound = true;
      switchTab(bossIndex);
    } else if (isKeyPressedNow(1026)) {
      bossIndex++;
      if (bossIndex > bossTimer) {
        bossIndex = 0;
      }

      highlightUp = true;
      switchTab(bossIndex);
    } else if (isKeyPressedNow(260)) {       //direction key scroll up
      if (tabMode == 1) {
        return;
      }
      baseY = baseY > 0 ? --baseY : baseX;
    } else if (isKeyPressedNow(2056)) {       //direction key scroll down
      if (tabMode == 1) {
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
  public int attackPower;            //first visible row of the list
  public int confirmedCount;         //selected row of the list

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
    drawWorld(g);
    drawMainMenu2(g);

    if (monsterCount != 0) {
      for(int position = attackPower; position < attackPower + maxItems; position++) {
        if (position >= monsterList.length) {
          return;
        }

        //selected row
        if (position == confirmedCount) {
          g.setColor(1159654);
          g.setClip(0, 0, 240, 320);
          scrollTick -= 3;
        }
      }
    }
  }

  private void handleSlotKeys() {
    if (isKeyPressedNow(513)) {
      bossIndex--;
      if (bossIndex < 0) {
        bossIndex = bossTimer;
      }

      hasSound = true;
      switchTab(bossIndex);
    } else if (isKeyPressedNow(1026)) {
      bossIndex++;
      if (bossIndex > bossTimer) {
        bossIndex = 0;
      }

      highlightUp = true;
      switchTab(bossIndex);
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
    this.enter((byte)31, 4, (Object[])null);
  }

  private void cancelStatsPage() {
    this.returnToMainMenu();
  }

  //settings menu
  public int itemKindCount = noteTexts.length;
  public int[][] grid = new int[100][2];               //marker offsets on the board

  private void drawSettingsMenu(Graphics g) {
    drawWorld(g);
    drawMainMenu2(g);
    
    //highlight bar behind the selected option
    drawColorBox(g, 22, 68 + bgIndex * bottomBarHeight, 118, g.getFont().getHeight(), 4536399, 9467251);
    
    //one label per option
    for(int row = 0; row < itemKindCount; ++row) {
      drawLabel(g, noteTexts[row], 33, 68 + row * bottomBarHeight, 9467251, 16777215);
    }
    
    //on/off state of the second option
    drawLabel(g, audioReady ? "开" : "关", 113, 68 + bottomBarHeight, 9467251, 16777215);
     
    //scroll thumb for settings menu
    drawScrollThumb(g, itemKindCount, bgIndex);
  }

  private void handleSettingsKeys() {
    if (isKeyPressedNow(513)) {
      bossIndex--;
      if (bossIndex < 0) {
        bossIndex = bossTimer;
      }

      hasSound = true;
      switchTab(bossIndex);
    } else if (isKeyPressedNow(1026)) {
      bossIndex++;
      if (bossIndex > bossTimer) {
        bossIndex = 0;
      }

      highlightUp = true;
      switchTab(bossIndex);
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

    if (centerX + grid[mapWidth2][0] < boxX + boardWidth / 2) {
      centerX += boxX + boardWidth / 2 - (centerX + grid[mapWidth2][0]);
    } else if (centerX + grid[mapWidth2][0] > boxX + boardWidth / 2) {
      centerX -= centerX + grid[mapWidth2][0] - (boxX + boardWidth / 2);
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
    this.returnToMainMenu();
  }

  //____________________________________board__________________________________
   
  public int boardWidth = 176;
  public int panelWidth = 208;
  public int boxX = 240 - boardWidth >> 1;
  public int boxY = 320 - panelWidth >> 1;
  public int centerX = halfWidth + boxX;
  public int centerY = boxOffset + boxY;

  private void drawBoardScene(Graphics g) {
    drawWorld(g);
    g.drawImage(loadImage(42), 0, 289, 20);
    drawTile(g, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
    drawTile(g, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
    drawTile(g, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
    drawFramedImage(g, loadImage(25), boxX, boxY, boardWidth, panelWidth, 0);
    drawColorBox(g, boxX + 15, boxY + 15, boardWidth - 30, panelWidth - 30, 0, 0);
    g.setClip(boxX + 16, boxY + 16, boardWidth - 32, panelWidth - 32);
    g.drawImage(loadImage(keyEvents[lastTick]), centerX, centerY, 20);
    g.setColor(16711680);
    if (flashTick % 6 > 2 && flashTick % 6 < 6) {
      g.fillArc(centerX + grid[mapWidth2][0] - 3, centerY + grid[mapWidth2][1] - 3, 6, 6, 0, 360);
    }
    //legend below the board
    drawColorBox(g, boxX + 25, boxY + panelWidth - largeFont.getHeight() * 4, 8, 8, 16776960, 16777215);
    drawColorBox(g, boxX + 25, boxY + panelWidth - largeFont.getHeight() * 3, 8, 8, 16711680, 16777215);
    drawColorBox(g, boxX + 25, boxY + panelWidth - largeFont.getHeight() * 2, 8, 8, 255, 16777215);
    drawLabel(g, "出口", boxX + 25 + 10, boxY + panelWidth - largeFont.getHeight() * 4 - 6, 0, 16777215);
    drawLabel(g, "关底", boxX + 25 + 10, boxY + panelWidth - largeFont.getHeight() * 3 - 6, 0, 16777215);
    drawLabel(g, "记录点", boxX + 25 + 10, boxY + panelWidth - largeFont.getHeight() * 2 - 6, 0, 16777215);
    g.setClip(0, 0, 240, 320);
  }

  private void handleBoardKeys() {
    if (isKeyHeld(513)) {
      centerX -= 3;
    } else if (isKeyHeld(1026)) {
      centerX += 3;
    } else if (isKeyHeld(260)) {
      centerY -= 3;
    } else if (isKeyHeld(2056)) {
      centerY += 3;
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
      drawColorBox(g, frameX, 63 + frameH - sectionHeight - 1, frameW, sectionHeight, 9467251, 4536399);
    }
    else {
      drawColorBox(g, frameX, newFrameY, frameW, sectionHeight, 9467251, 4536399);
    }
  }

  private void closeRecordPanel() {
    recordPanelOpen = false;
    this.enter((byte)10, 2, (Object[])null);
  }

  //record panel
  private void drawMissionPanel(Graphics g) {
    drawWorld(g);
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
        stepState();
        startTime = System.currentTimeMillis();
        flashTick = flashTick + 1 > 5000 ? 0 : flashTick + 1;

        if (isPaused) {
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
}
