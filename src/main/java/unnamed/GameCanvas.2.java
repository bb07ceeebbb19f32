package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font altFont;
    public static Font font;
    public static final int SETTING;
    public Main midlet;
    public boolean paused;
    public boolean hidden;
    public boolean started;
    public boolean running;
    public boolean endScreenShown;
    public static int sceneId;
    public Reserve[] heroes = new Reserve[3];
    public static int viewX;
    public static int viewY;
    public static int[] keyMap;
    public static int[] keyFlags;
    public int tick;
    public static int money;
    public static int worldWidth;
    public static int worldHeight;
    public static boolean musicOn;
    public static boolean vibrationOn;
    public static int volume;
    public static int difficulty;
    public static boolean saveExists;
    public static int chapter;
    public static int stage;
    public static Overlay overlay;
    public static Vector effects;
    public static Vector bullets;
    public static Vector drops;
    public static Vector pickups;
    public String[] messages;
    public static int messageCount;
    public static int messageRepeatLimit;
    public static int messageRepeats;
    public static int messageX;
    public static boolean hintVisible;
    public static boolean hintPending;
    public static int maxForm;
    public static int form;
    public static int maxWeapon;
    public static int weapon;
    public static Sprite focusSprite;
    public static Sprite targetSprite;
    public static boolean bossFight;
    public static int hpBarColor;
    public static int mpBarColor;
    public static boolean autoPlay;
    public static final String[] TEXTS;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int menuPage;
    public static String[] menuLabels;
    public boolean confirmed;
    public static int[][] grid;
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
    public static int fadeAlpha;
    public static int fadePhase;
    public static int fadeHold;
    public static boolean fadeStopOnOut;
    public static boolean fadeStopOnIn;
    public static boolean cameraLocked;
    public static boolean overlayVisible;
    public static boolean bossDefeated;
    public static boolean menuOverlayOpen;
    public static int score;
    public static boolean inMenu;
    public static int combo;
    public Sprite[] partySprites = new Sprite[3];
    public int selection;
    public int maxSelection = 3;
    public int scroll;
    public static int killCount;
    public int lineHeight = font.getHeight() + 2;
    public int pageIndex;
    public static String[] pageLines;
    public static int lineCount;
    public static int firstLine;
    public int[] prices = {1000, 1000, 5000, 10000};
    public int priceIndex;
    public Slot[] slots;
    public int slotCount = 4;
    public int panelWidth = 176;
    public static int waveCount;
    public static int frameCount;
    public static boolean inputLocked;
    public byte state;
    public boolean loading;
    public static boolean sparkActive;
    public static boolean dialogActive;
    public static boolean tipActive;
    public static boolean particleActive;
    public static boolean transitionActive;
    public static boolean weatherActive;
    public static int darkLevel;
    public static boolean screenBlack;
    public static boolean bannerActive;
    public static boolean mapLayerVisible;
    public static boolean vibrating;
    public static boolean stageCleared;
    public static boolean retreating;
    public static boolean cutscenePlaying;
    public static boolean eventActive;
    public static ItemBag quickItems;
    public static Unit[] party;
    public static Image background;
    public static boolean battlePaused;
    public static Sprite[] allSprites;
    public static Sprite[] visibleSprites;
    public static int visibleCount;
    public static int spriteCount;
    public static int spriteCursor;
    public static int pendingSpriteCount;
    public static boolean soundEnabled;
    public static int resumeState;
    public static int resumeParam;

    // Dispatches key handling to the handler of the current state.
    private void updateInput() {
        if (paused) {
            if (isKeyPressed(64)) {
                paused = false;
                resumeGame(resumeState, resumeParam);
                return;
            }
        } else {
            if (dialogActive) {
                updateDialog();
                return;
            }
            if (menuOverlayOpen) {
                updateMenuOverlay();
                return;
            }
            if (transitionActive) {
                updateTransition();
                return;
            }
            if (eventActive) {
                return;
            }
            if (!loading) {
                switch (state) {
                    case 1:
                        return;
                    case 2:
                        if (isKeyPressed(32)) {
                            changeState((byte) 3, 7, null);
                            soundEnabled = true;
                            return;
                        }
                        if (isKeyPressed(64)) {
                            changeState((byte) 3, 7, null);
                            soundEnabled = false;
                            return;
                        }
                        break;
                    case 3:
                        updateState3();
                        return;
                    case 4:
                        updateState4();
                        return;
                    case 5:
                    case 6:
                        if (isKeyPressed(64)) {
                            if (inMenu) {
                                changeState((byte) 31, 2, null);
                                return;
                            }
                            changeState((byte) 40, 2, null);
                            return;
                        }
                        break;
                    case 7:
                        updateState7();
                        return;
                    case 10:
                        updateBattle();
                        return;
                    case 12:
                        updateState12();
                        return;
                    case 13:
                    case 14:
                        if (anyKeyPressed()) {
                            clearEndScreen();
                            changeState((byte) 40, 7, null);
                            endScreenShown = false;
                            return;
                        }
                        break;
                    case 15:
                        updateState15();
                        return;
                    case 16:
                        updateState16();
                        return;
                    case 17:
                        updateState17();
                        return;
                    case 18:
                        updateState18();
                        return;
                    case 19:
                        updateState19();
                        return;
                    case 20:
                        updateState20();
                        return;
                    case 21:
                        updateState21();
                        return;
                    case 22:
                        updateState22();
                        return;
                    case 23:
                        updateState23();
                        return;
                    case 24:
                        updateState24();
                        return;
                    case 25:
                        updateState25();
                        return;
                    case 26:
                        updateState26();
                        return;
                    case 28:
                        updateState28();
                        return;
                    case 31:
                        updateGameMenu();
                        return;
                    case 32:
                        updateState32();
                        return;
                    case 33:
                        updateState33();
                        return;
                    case 34:
                        updateState34();
                        return;
                    case 35:
                        return;
                    case 36:
                        updateState36();
                        return;
                    case 37:
                        updateState37();
                        return;
                    case 38:
                        updateState38();
                        return;
                    case 39:
                        updateState39();
                        return;
                    case 40:
                        updateMainMenu();
                        return;
                    case 41:
                        updateStatus();
                        return;
                    case 42:
                        updateState42();
                        return;
                    case 43:
                        updateState43();
                        break;
                    case 44:
                        updateState44();
                        return;
                    case 45:
                        updateState45();
                        return;
                    case 46:
                        updateState46();
                        return;
                    case 100:
                        updateState100();
                        return;
                    default:
                        break;
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        graphics.drawImage(getImage(0), 0, 0, 20);
        if (getWidth() == 360 && getHeight() == 360) {
            graphics.translate(60, 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.setFont(font);
            if (loading) {
                drawBackground(graphics, 0);
                drawLoading(graphics);
                return;
            }
            if (paused) {
                drawBackground(graphics, 0);
                graphics.setColor(16777215);
                graphics.drawString("\u6682\u505c", 240 - graphics.getFont().stringWidth("\u6682\u505c") >> 1, 160, 20);
                drawSoftKeys(graphics, 240, 320);
                drawPausedState(resumeState, false);
                return;
            }
            if (menuOverlayOpen) {
                drawMenuOverlay(graphics);
                return;
            }
            switch (state) {
                case 1:
                    drawSplash(graphics);
                    break;
                case 2:
                    drawBackground(graphics, 0);
                    drawSoundPrompt(graphics);
                    drawFooter(graphics, 0, 320);
                    drawSoftKeys(graphics, 240, 320);
                    break;
                case 3:
                    drawState3(graphics);
                    break;
                case 4:
                    drawState4(graphics);
                    drawBorder(graphics, 1);
                    break;
                case 5:
                case 6:
                    drawBackground(graphics, 0);
                    graphics.setColor(0);
                    layoutTextPage();
                    drawTextPage(graphics);
                    drawSoftKeys(graphics, 240, 320);
                    break;
                case 7:
                    drawState7(graphics);
                    break;
                case 10:
                    drawBattle(graphics);
                    break;
                case 12:
                    drawState12(graphics);
                    break;
                case 13:
                    endScreenShown = true;
                    tick++;
                    graphics.drawImage(getImage(28), 0, 0, 20);
                    // blink the prompt: visible for half of every 8 frames
                    if (tick % 8 >= 0 && tick % 8 < 4) {
                        drawOutlinedString(graphics, "\u4efb\u610f\u952e\u8fd4\u56de",
                                (240 - font.stringWidth("\u4efb\u610f\u952e\u8fd4\u56de")) / 2, 320 - font.getHeight() * 3,
                                9991485, 16777215);
                    }
                    drawBorder(graphics, 0);
                    break;
                case 14:
                    if (tick < 120) {
                        tick++;
                    }
                    break;
                case 15:
                    drawState15(graphics);
                    break;
                case 16:
                    drawState16(graphics);
                    break;
                case 17:
                    drawState17(graphics);
                    break;
                case 18:
                    drawState18(graphics);
                    break;
                case 19:
                    drawState19(graphics);
                    break;
                case 20:
                    drawState20(graphics);
                    break;
                case 21:
                    drawState21(graphics);
                    break;
                case 22:
                    drawState22(graphics);
                    break;
                case 23:
                    drawState23(graphics);
                    break;
                case 24:
                    drawState24(graphics);
                    break;
                case 25:
                    drawState25(graphics);
                    break;
                case 26:
                    drawState26(graphics);
                    break;
                case 28:
                    drawState28(graphics);
                    break;
                case 31:
                    drawGameMenu(graphics);
                    break;
                case 32:
                    drawState32(graphics);
                    break;
                case 33:
                    drawState33(graphics);
                    break;
                case 34:
                    drawState34(graphics);
                    break;
                case 36:
                    drawState36(graphics);
                    break;
                case 37:
                    drawState37(graphics);
                    break;
                case 38:
                    drawState38(graphics);
                    break;
                case 39:
                    drawState39(graphics);
                    break;
                case 40:
                    drawMainMenu(graphics);
                    drawBorder(graphics, 1);
                    break;
                case 41:
                    drawStatus(graphics, getUnit(27));
                    break;
                case 42:
                    drawState42(graphics);
                    break;
                case 43:
                    drawState43(graphics);
                    break;
                case 44:
                    drawState44(graphics);
                    break;
                case 45:
                    drawState45(graphics);
                    break;
                case 46:
                    drawState46(graphics);
                    break;
                case 100:
                    drawState100(graphics);
                    break;
                default:
                    break;
            }
            if (!inMenu) {
                if (weatherActive) {
                    updateWeather();
                    drawWeather(graphics);
                }
                if (screenBlack || darkLevel >= 10) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if (sparkActive) {
                    updateSparks();
                    drawSparks(graphics);
                }
                if (particleActive) {
                    updateParticles();
                    drawParticles(graphics);
                }
                if (transitionActive) {
                    drawTransition(graphics);
                }
                if (bannerActive) {
                    drawBanner(graphics);
                }
                if (vibrating) {
                    updateVibration();
                }
                if (eventActive) {
                    drawEvent(graphics);
                }
            }
            if (dialogActive) {
                drawDialog(graphics);
            }
            if (tipActive) {
                drawTip(graphics);
            }
            if (fadeActive) {
                drawFade(graphics);
            }
            drawNotices(graphics);
            drawPrompts(graphics);
            drawTopLayer(graphics);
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
                fillBox(graphics, 0, 0, 240, 320, flashColor, flashColor);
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
        fadeAlpha = alpha;
        fadePhase = phase;
        fadeStopOnOut = stopOnOut;
        fadeStopOnIn = stopOnIn;
        fadeActive = true;
    }

    private static void stopFade() {
        fadeStep = 0;
        fadeColor = 0;
        fadeMaxAlpha = 0;
        fadeAlpha = 0;
        fadePhase = 0;
        fadeStopOnOut = false;
        fadeStopOnIn = false;
        fadeActive = false;
    }

    // Phase 0 raises the alpha up to the maximum, phase 1 lowers it back to zero;
    // each end is held for a few frames before switching.
    private static void drawFade(Graphics graphics) {
        if (fadePhase == 0) {
            fadeAlpha += fadeStep;
            if (fadeAlpha >= fadeMaxAlpha - fadeStep) {
                fadeAlpha = fadeMaxAlpha;
                if (fadeHold++ >= 5) {
                    fadePhase = 1;
                    fadeHold = 0;
                    if (fadeStopOnIn) {
                        stopFade();
                    }
                }
            }
        } else if (fadePhase == 1) {
            fadeAlpha -= fadeStep - 5;
            if (fadeAlpha <= fadeStep - 5) {
                fadeAlpha = 0;
                if (fadeHold++ >= 5) {
                    fadePhase = 0;
                    fadeHold = 0;
                    if (fadeStopOnOut) {
                        stopFade();
                    }
                }
            }
        }
        fadeColor = fadeColor & 0xffffff | fadeAlpha << 24;
        fillAlphaRect(graphics, 0, 0, 240, 320, fadeColor);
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
        if (mapLayerVisible) {
            drawMapLayer(graphics);
        }
        if (pendingSpriteCount > 0) {
            for (int i = 0; i < pendingSpriteCount; i++) {
                int index = i + spriteCount;
                placeSprite(allSprites, index, spriteCursor);
                allSprites[index].index = index;
                allSprites[spriteCursor].reset();
                registerSprite(index);
                spriteCursor++;
            }
            spriteCount += pendingSpriteCount;
            pendingSpriteCount = 0;
        }
        for (int i = 0; i < spriteCount; i++) {
            allSprites[i].update();
        }
        sortSprites(visibleSprites, visibleCount);
        refreshView(false);
        updateView();
        graphics.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0, 0, 0);
        if (overlayVisible) {
            overlay.draw(graphics);
        }
        if (flashActive) {
            drawFlash(graphics);
        }
        for (int i = 0; i < visibleCount; i++) {
            if (visibleSprites[i].kind != 28) {
                visibleSprites[i].draw(graphics);
            }
        }
        drawBattleEffects(graphics);
        if (hintVisible) {
            drawHint(graphics);
        }
        autoUseItems();
        if (sceneId != 53 && sceneId != 50) {
            if (endScreenShown) {
                return;
            }
            drawHud(graphics);
        }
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
        if (quickItems != null) {
            Unit player;
            if ((player = getUnit(27)).hp <= 0) {
                if (!inMenu && !stageCleared && !retreating && !cutscenePlaying && !bossDefeated) {
                    player.dead = true;
                    onPlayerDeath();
                    return;
                }
                return;
            }
            if (player.hp > 0 || player.mp > 0) {
                if (player.hp < player.maxHp / 4) {
                    if (quickItems.getItem(0) != null) {
                        useItem(quickItems.getItem(0), new Unit[]{party[0]});
                        showMessage("\u81ea\u52a8\u56de\u8840");
                        Sprite sprite;
                        (sprite = getSprite(58)).setFlag(8, false);
                        sprite.setFlag(16, false);
                        sprite.effectLevel = 2;
                        return;
                    }
                } else if (player.mp < player.maxMp / 4 && quickItems.getItem(1) != null) {
                    useItem(quickItems.getItem(1), new Unit[]{party[0]});
                    showMessage("\u81ea\u52a8\u56de\u9b54");
                }
            }
        }
    }

    private void drawHud(Graphics graphics) {
        graphics.drawImage(getImage(47), 10, 5, 20);
        graphics.drawImage(getImage(75), 171, 10, 20);
        drawDigits(graphics, getImage(76), new StringBuffer().append(money).toString(), 188, 15, 8, 0);
        Unit player = getUnit(27);
        // bars blink when low and no quick item is left
        if (quickItems.getItem(0) == null && player.hp <= player.maxHp / 2) {
            hpBarColor = frameCount % 6 > 2 && frameCount % 6 < 6 ? 16711680 : 5185840;
        } else {
            hpBarColor = 16711680;
        }
        fillBox(graphics, 55, 15, 85, 5, 0, 0);
        graphics.setClip(55, 15,
                85 - 85 * ((player == null ? 1 : player.maxHp) - (player == null ? 0 : player.hp)) / (player == null ? 1 : player.maxHp), 5);
        fillBox(graphics, 55, 15, 85, 5, hpBarColor, hpBarColor);
        graphics.setClip(0, 0, 240, 320);
        if (quickItems.getItem(1) == null && player.mp <= player.maxMp / 2) {
            mpBarColor = frameCount % 6 > 2 && frameCount % 6 < 6 ? 40447 : 5185840;
        } else {
            mpBarColor = 40447;
        }
        fillBox(graphics, 55, 24, 85, 5, 0, 0);
        graphics.setClip(55, 24,
                85 - 85 * ((player == null ? 1 : player.maxMp) - (player == null ? 0 : player.mp)) / (player == null ? 1 : player.maxMp), 5);
        fillBox(graphics, 55, 24, 85, 5, mpBarColor, mpBarColor);
        graphics.setClip(0, 0, 240, 320);
        fillBox(graphics, 60, 32, 81, 3, 0, 0);
        graphics.setClip(60, 32,
                81 - 81 * ((player == null ? 1 : player.maxExp) - (player == null ? 0 : player.exp)) / (player == null ? 1 : player.maxExp), 3);
        fillBox(graphics, 60, 32, 81, 3, 16777215, 16777215);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(getImage(44), 63, 37, 20);
        drawDigits(graphics, getImage(76), new StringBuffer().append(padNumber(player.level, 2)).toString(), 90, 41, 8, 0);
        // skill icons are lit when there is enough MP for them
        if (form == 0) {
            drawTile(graphics, 5, getImage(87), 55, 294, 0, 20, 29, 26);
            if (player.mp >= 70 + 5 * (player.level - 1)) {
                drawTile(graphics, 0, getImage(81), 84, 296, 0, 20, 24, 24);
            } else {
                drawTile(graphics, 0, getImage(82), 84, 296, 0, 20, 24, 24);
            }
            if (player.mp >= 30 + 3 * (player.level - 1)) {
                drawTile(graphics, 2, getImage(81), 132, 296, 0, 20, 24, 24);
            } else {
                drawTile(graphics, 2, getImage(82), 132, 296, 0, 20, 24, 24);
            }
        } else if (form == 1) {
            drawTile(graphics, 6, getImage(87), 55, 294, 0, 20, 29, 26);
            if (player.mp >= 100 + 12 * (player.level - 1)) {
                drawTile(graphics, 3, getImage(81), 84, 296, 0, 20, 24, 24);
            } else {
                drawTile(graphics, 3, getImage(82), 84, 296, 0, 20, 24, 24);
            }
            if (player.mp >= 50 + 10 * (player.level - 1)) {
                drawTile(graphics, 4, getImage(81), 132, 296, 0, 20, 24, 24);
            } else {
                drawTile(graphics, 4, getImage(82), 132, 296, 0, 20, 24, 24);
            }
        }
        if (weapon != -1) {
            drawTile(graphics, weapon, getImage(87), 156, 294, 0, 20, 29, 26);
        } else if (weapon == -1) {
            drawTile(graphics, 4, getImage(87), 156, 294, 0, 20, 29, 26);
        }
        graphics.drawImage(getImage(42), 0, 289, 20);
        drawTile(graphics, 0, getImage(42), 205, 289, 2, 20, 35, 31);
        drawTile(graphics, 2, getImage(43), 0, 309, 0, 20, 23, 11);
        drawTile(graphics, 3, getImage(43), 217, 309, 0, 20, 23, 11);
        if (messageRepeats >= messageRepeatLimit) {
            return;
        }
        // scroll the latest message from right to left
        if (messageX > -font.stringWidth(messages[messageCount - 1])) {
            messageX -= 5;
        } else {
            messageRepeats++;
            messageX = 240;
        }
        fillBox(graphics, 0, 50, 240, font.getHeight(), 2832743, 2832743);
        drawOutlinedString(graphics, messages[messageCount - 1], messageX, 50, 1783400, 16777215);
    }

    private void updateBattle() {
        if (!battlePaused && !inputLocked) {
            Sprite playerSprite = getSprite(27);
            Unit player = getUnit(27);
            if (isKeyPressed(64)) {
                handleBattleBack();
                resetKeys();
                return;
            }
            if (!inputLocked) {
                if (isKeyPressed(32)) {
                    handleBattleConfirm();
                    resetKeys();
                } else if (isKeyPressed(1048576)) {
                    if (form == 1) {
                        showMessage("\u5ba1\u5224\u4e4b\u62f3");
                        return;
                    }
                    weapon = weapon < maxWeapon ? weapon + 1 : 0;
                    switch (weapon) {
                        case 0:
                            showMessage("\u6df7\u6c8c\u4e4b\u5203");
                            break;
                        case 1:
                            showMessage("\u653e\u9010\u4e4b\u65a7");
                            break;
                        case 2:
                            showMessage("\u6b32\u671b\u4e4b\u67aa");
                            break;
                        default:
                            break;
                    }
                } else if (isKeyPressed(524288)) {
                    form = form < maxForm ? form + 1 : 0;
                    resetPlayerAction(playerSprite);
                    switch (form) {
                        case 0:
                            showMessage("\u666e\u901a\u72b6\u6001");
                            break;
                        case 1:
                            showMessage("\u5929\u4f7f\u72b6\u6001");
                            break;
                        default:
                            break;
                    }
                }
                if (form == 1) {
                    if (isKeyPressed(16384)) {
                        useAngelSkill(player);
                        return;
                    }
                    if (isKeyPressed(32768)) {
                        if (playerSprite.getAction() == 35) {
                            return;
                        }
                        if (player.mp >= 50 + 10 * (player.level - 1)) {
                            playerSprite.setAction(35, true);
                            player.addMp(-(50 + 10 * (player.level - 1)));
                            return;
                        }
                        showMessage("\u7f6a\u503c\u4e0d\u8db3");
                        return;
                    }
                } else if (form == 0) {
                    if (isKeyPressed(16384)) {
                        if (playerSprite.getAction() == 32) {
                            return;
                        }
                        if (player.mp >= 70 + 5 * (player.level - 1)) {
                            playerSprite.setAction(32, true);
                            player.addMp(-(70 + 5 * (player.level - 1)));
                            return;
                        }
                        showMessage("\u7f6a\u503c\u4e0d\u8db3");
                        return;
                    }
                    if (isKeyPressed(32768)) {
                        if (playerSprite.getAction() == 34) {
                            return;
                        }
                        if (player.mp >= 30 + 3 * (player.level - 1)) {
                            playerSprite.setAction(34, true);
                            player.addMp(-(30 + 3 * (player.level - 1)));
                            return;
                        }
                        showMessage("\u7f6a\u503c\u4e0d\u8db3");
                        return;
                    }
                    if (isKeyPressed(65536)) {
                        if (playerSprite.getAction() == 33) {
                            return;
                        }
                        if (player.mp >= 100 + 8 * (player.level - 1)) {
                            playerSprite.setAction(33, true);
                            player.addMp(-(100 + 8 * (player.level - 1)));
                            return;
                        }
                        showMessage("\u7f6a\u503c\u4e0d\u8db3");
                    }
                }
            }
            return;
        }
    }

    // Puts the player sprite back into the idle action of the current form.
    private static void resetPlayerAction(Sprite sprite) {
        if (form == 1) {
            sprite.setAction(27, true);
            return;
        }
        if (form == 0) {
            if (sprite.getAction() == 4 || sprite.getAction() == 7 || sprite.getAction() == 3 || sprite.getAction() == 20 || sprite.getAction() == 1) {
                return;
            }
            sprite.setAction(0, true);
        }
    }
}
