package unnamed;

import game.Main;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font titleFont;
	public static Font largeFont;
	public static final int chineseCharWidth;
	public static final int lineHeight;
	public  Main game;
	public boolean inBattle;
	public  static  int currentScreen;
	public static int frameCounter;
	public static int lastKeys;
	public static int[] keyStates;
	public static int[] cachedIds;
	public int menuState;
	public static int selectedIndex;
	public static Vector bubbles;
	public static Vector drops;
	public static Vector dropList;
	public String[] labels;
	public static int cursorX;
	public static int lastAction;
	public static int listSize;	
	public static int screenHeight;
	public static boolean autoSave;
	public static boolean battleFlag;
	public static int currentStage;
	public static int spareValue;
	public static int gridH;
	public static int animFrame3;
	public static int animSpeed;
	public static int animPhase;
	public static boolean battleActive;
	public static String[] optionNames;
	public static int bossTimer;
	public static boolean highlightUp;
	public static boolean hasSound; 
    public Actor[] partyMembers = new Actor[3];
    public int partyCursor = 0;
    public int animFrame;
    public int cardCursor;
    public int menuWidth;
    public int cardLimit = 3;
    public int listTop;
    public int cardCount;
    public int itemCursor;
    public static int boxHeight;
    public static int boxWidth;
    public static int battleTick;
    public static boolean hasSavedGame;
    public static int flashTick;
    public static boolean effectOn;
    public static int fadeStep;
    public static boolean isFirstRun;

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
	public static boolean isFrameReady;
    public static String playerName;
    public static int playerIndex;
    public static boolean isNameEntry;
    public static int nameCursor;
    
    public static final int buttonWidth;
    public static final int buttonX;
    public static final int buttonTextX;
    
    public static boolean isButtonPressed;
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
	public static boolean bannerOn;
	public static boolean isEventActive;
	public static int eventIndex;
	public static String[] eventNames;
	public static int eventStep;
	public static int eventCount;
    public static int eventTimer;
	public static boolean eventDone;
	public static String[] eventTexts;
    public static int eventTarget;
    public static boolean eventStarted;
    public static boolean eventFinished;
    public static Image eventImage;
    public static int eventX;
    public static int eventY;
    public static int eventWidth;
    public static boolean isSpecialEvent;
    public static boolean isOverlay;
    public static int overlayAlpha;
    public static int dimCount;
    public static boolean blackout;
    public static boolean infoOn;
    public static boolean overlayDone;
    public static int dialogIndex;
    public static int dialogCount;
    public static boolean dialogOpen3;
    public static boolean dialogDone;
    public static int cursorStep;
    public static int cursorDir;
    public static final int[] dirDx;
    public static final int[] dirDy;
    public static int tileX;
    public static int tileY;
    public static boolean flickerOn;
    public static boolean isTileBlocked;
    public static int eventId;
    public static Record[] missions;
    public static int cameraX2;
    public static int cameraY;
    
	
	
	private static void openTextDialog(String text, String fullText, int side) {
		if (side != 0) {
			portrait = loadImage(frameIds[side - 1]);
		}
		effectOn = true;
		isFirstRun = false;
		fadeStep = side;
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
		isFirstRun = true;
		portrait = null;
		if (fadeStep != 0) {
			clearImageSlot(frameIds[fadeStep - 1]);
		}
		messageLines = null;
		glyphRows = null;
	}


	private static void drawTextDialog(Graphics graphics) {
		if (effectOn) {
			drawNineSlice(graphics, loadImage(25), 0, panelX, 240,
					panelInnerWidth, 0);
			if (fadeStep != 0) {
				if (fadeStep == 1) {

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
				isFirstRun = true;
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
		isNameEntry = false;
		playerIndex = 0;
		nameCursor = 240 - chineseCharWidth * name.length() >> 1;
		clearInput();
	}


	private static void closeNameInput() {
		clearImageSlot(25);
		isFrameReady = false;
		playerName = null;
		isNameEntry = true;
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
             int offX = Actor.player.posX - cameraX2;
             int offY = Actor.player.posY - cameraY;
             drawText(graphics, loadImage(62), (new StringBuffer(String.valueOf(focusedButton))).toString(),
                     offX + statBonuses[bonusIndex][0] - 10,
                     offY - 55 + statBonuses[bonusIndex][1], 8, 0);
             bonusIndex++;
         } else if (focusedButton == 0) {
             int offX = Actor.player.posX - cameraX2;
             int offY = Actor.player.posY - cameraY;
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
	            if (this.flashTick++ > 25)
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
	            this.flashTick = 0;
	            this.battleMode = (byte)2;
	        }
	 }
	 
	private static void drawFlashScreen(Graphics graphics) {
		if (((goldDrop % 50 > 0) && (goldDrop % 50 < 8)) || ((goldDrop % 50 > 10) && (goldDrop % 50 < 13))  || ((randomInRange(0, 0, 100) % 20 > 0) && (randomInRange(0, 0, 100) % 20 < 3))) {
			if ((flashTick % 3 > 0) && (flashTick % 3 < 2)) {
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
		isEventActive = false;
		clearInput();
	}

	private static void closeScrollText() {
		bannerOn = false;
		isEventActive = true;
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
				isEventActive = true;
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
		eventStarted = false;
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
		eventStarted = true;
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
		isOverlay = false;
	}

	private static void startFade(int target) {
		blackout = false;
		overlayAlpha = target;
		dimCount = 10;
		if (target % 2 == 1) {
			dimCount = 0;
		}
		isSpecialEvent = true;
		isOverlay = false;
	}

	private static void updateFade() {
		if (isSpecialEvent) {
			if (overlayAlpha % 2 == 1) {
				dimCount++;
				if (dimCount >= 10) {
					isOverlay = true;
					isSpecialEvent = false;
					dimCount = 10;
				}
			} else {
				dimCount--;
				if (dimCount < 0) {
					isOverlay = true;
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
	        if (!isOverlay) {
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
		overlayDone = false;
		dialogIndex = 0;
		dialogCount = count;
	}

	private static void stopInfoFlash() {
		infoOn = false;
		overlayDone = true;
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
			overlayDone = true;
			stopInfoFlash();
		}
	}
	public static void startCursorAnim(int doneAt) {
		dialogOpen3 = true;
		dialogDone = false;
		cursorStep = 0;
		cursorDir = doneAt;
	}
	private static void stopCursorAnim() {
		dialogOpen3 = false;
		dialogDone = true;
		cursorStep = -1;
		cursorDir = -1;
	}
	private static void drawCursorAnim(Graphics graphics) {
		graphics.translate(dirDx[cursorStep % 4], dirDy[cursorStep % 4]);
		if (cursorStep++ > cursorDir) {
			dialogDone = true; 
			stopCursorAnim(); 
			graphics.translate(0, 0);
		}
	}
	private static void startTileFlicker(int endAt) {
		isTileBlocked = false;
		flickerOn = true;
		tileX = 0;
		tileY = endAt;
	}
	private static void stopTileFlicker() {
		isTileBlocked = true;
		flickerOn = false;
		tileX = -1;
		tileY = -1;
	}
	private static void updateTileFlicker() {
		if (tileX++ > tileY) {
			stopTileFlicker();
			isTileBlocked = true;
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
		                battleActive= false;
		                currentScreen= screen;
		                frameCounter= frame;
		                lastKeys= keys;
		                Main.canvas.enter((byte) 10, 7, null);
		
	}

	// A number floating above a map position, queued by queueFloatText.
	private static class FloatingText {
		public int posX;
		public int posY;
		public int  amount= -1;
		public boolean active;
		public  boolean large;
	}
	
}
