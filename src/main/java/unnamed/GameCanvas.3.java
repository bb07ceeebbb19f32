package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Font titleFont;
    public static Font textFont;
    public static final int TICK_MS;
    public Main game;
    public boolean paused;
    public boolean inBattle;
    public boolean exiting;
    public static int frameCount;
    public static int lastClock;
    public Squad[] squads = new Squad[3];
    public static int viewX;
    public static int viewY;
    public static int[] keyStates;
    public static int[] keyHistory;
    public int tick;
    public static int gold;
    public static int reserveTroops;
    public static int turn;
    public static EffectManager effectManager;
    public String[] labels;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static boolean scrolling;
    public static boolean shaking;
    public static int cursorX;
    public static int cursorY;
    public static int cursorCol;
    public static int cursorRow;
    public static Actor playerActor;
    public static Actor targetActor;
    public static boolean battleOver;
    public static int battleResult;
    public static int battleReward;
    public static boolean victory;
    public static final String[] MESSAGES;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static String[] menuItems;
    public int menuCursor;
    public int menuItemCount = menuItems.length;
    public boolean menuVisible;
    public static int[][] mapData;
    public static int[][] unitMap;
    public static int[][] terrainMap;
    public static int mapColumns;
    public static int[] rowOffsets;
    public static int mapRows;
    public static int scrollX;
    public static int scrollY;
    public static int selectedX;
    public static int selectedY;
    public static boolean specialAttackActive;
    public static boolean revivePromptOpen;
    public static boolean saveDialogOpen;
    public static int menuOffsetX;
    public static int menuOffsetY;
    public static int menuTab;
    public static boolean menuOpen;
    public static String[] menuTabNames;
    public static int lastMenuTab;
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
    public int lineHeight = textFont.getHeight() + 2;
    public int visibleRows = 3;
    public int listTop;
    public int listCursor;
    public General selectedGeneral;
    public static int marqueeX;
    public static int marqueeY;
    public int tickCounter;
    public int panelBottom = panelTop + panelMargin;
    public static String[] questLines;
    public static final int SAVE_DIALOG_HEIGHT;
    public static final int SAVE_DIALOG_Y;
    public static final int SAVE_DIALOG_TEXT_Y;
    public static int currentQuest;
    public static String marqueeText;
    public static ItemList itemCatalog;
    public static ItemList inventory;
    public static Quest[] quests;
    public static General[] allGenerals;
    public static General[] candidates;
    public static byte playerSide;
    public static Actor[] actorPool;
    public static int savedX;
    public static int savedY;

    private static void triggerSpecialAttack(General general) {
        if (general.merit >= 100 + 12 * (general.level - 1)) {
            if (EffectManager.playIndex == EffectManager.queue.size()) {
                EffectManager.queue.removeAllElements();
                specialAttackActive = false;
            }
            if (!specialAttackActive) {
                for (int i = 0; i < actorPool.length; i++) {
                    if (actorPool[i].type == 28) {
                        for (int slot = 0; slot < effectManager.actors.length; slot++) {
                            effectManager.actors[slot] = new Actor();
                            effectManager.actors[slot].frames = actorPool[i].frames;
                            effectManager.actors[slot].animations = actorPool[i].animations;
                            effectManager.actors[slot].setAnimation(0, true);
                            effectManager.actors[slot].type = 28;
                        }
                    }
                }
                playSound(3);
                effectManager.setMode(5);
                general.addMerit(-(100 + 12 * (general.level - 1)));
            }
            specialAttackActive = true;
            return;
        }
        showWarning("\u7f6a\u503c\u4e0d\u8db3");
    }

    private void openRevivePrompt() {
        revivePromptOpen = true;
        changeState((byte) 41, 4, null);
    }

    private void drawRevivePrompt(Graphics graphics, General general) {
        drawBackground(graphics);
        if (general.hp <= 0) {
            int boxHeight = textFont.getHeight() * 2;
            int boxY = (320 - boxHeight) / 2;
            drawPanel(graphics, loadImage(25), 0, boxY, 240, boxHeight, 0);
            // Offer to buy a revive item when none is carried
            if (inventory.findByType(2) == null) {
                drawText(graphics, "\u662f\u5426\u8d2d\u4e70\u9053\u5177\u590d\u6d3b\uff1f",
                        (240 - textFont.stringWidth("\u662f\u5426\u8d2d\u4e70\u9053\u5177\u590d\u6d3b\uff1f")) / 2,
                        boxY + textFont.getHeight() / 2, 9991485, 16777215);
            } else {
                drawText(graphics, "\u662f\u5426\u4f7f\u7528\u9053\u5177\u590d\u6d3b\uff1f",
                        (240 - textFont.stringWidth("\u662f\u5426\u4f7f\u7528\u9053\u5177\u590d\u6d3b\uff1f")) / 2,
                        boxY + textFont.getHeight() / 2, 9991485, 16777215);
            }
            graphics.drawImage(loadImage(42), 0, 289, 20);
            drawImageFrame(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
            drawImageFrame(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
            drawImageFrame(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
        }
    }

    private void handleRevivePrompt() {
        if (isKeyPressed(64)) {
            revivePromptOpen = false;
            changeState((byte) 13, 4, null);
            return;
        }
        if (isKeyPressed(32)) {
            revivePromptOpen = false;
            if (inventory.findByType(2) == null) {
                openShopPrompt(0, 0);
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
        saveDialogOpen = true;
    }

    private static void closeSaveDialog() {
        releaseImage(25);
        releaseImage(42);
        releaseImage(43);
        saveDialogOpen = false;
    }

    private static void drawSaveDialog(Graphics graphics) {
        drawPanel(graphics, loadImage(25), 0, SAVE_DIALOG_Y, 240, SAVE_DIALOG_HEIGHT, 0);
        drawText(graphics, "\u662f\u5426\u4fdd\u5b58?", 240 - textFont.stringWidth("\u662f\u5426\u4fdd\u5b58?") >> 1,
                SAVE_DIALOG_TEXT_Y, 9991485, 16777215);
        graphics.drawImage(loadImage(42), 0, 289, 20);
        drawImageFrame(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
        drawImageFrame(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
        drawImageFrame(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
    }

    private void handleSaveDialog() {
        if (isKeyPressed(176)) {
            saveGame();
            closeSaveDialog();
            showToast("\u4fdd\u5b58\u6210\u529f");
            return;
        }
        if (isKeyPressed(64)) {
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
            default:
                break;
        }
    }

    private void openMenu() {
        menuOpen = true;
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
        menuOpen = false;
        releaseImage(84);
        releaseImage(42);
        releaseImage(43);
        releaseImage(77);
        releaseImage(85);
        releaseImage(26);
        releaseImage(86);
        restoreMapPosition(savedX, savedY);
        changeState((byte) 10, 2, null);
    }

    private static void drawMenuFrame(Graphics graphics) {
        graphics.drawImage(loadImage(42), 0, 289, 20);
        drawImageFrame(graphics, 0, loadImage(42), 205, 289, 2, 20, 35, 31);
        drawImageFrame(graphics, 0, loadImage(43), 0, 309, 0, 20, 23, 11);
        drawImageFrame(graphics, 1, loadImage(43), 217, 309, 0, 20, 23, 11);
        drawBox(graphics, 3, 4, 234, 312, 4536399, 9467251);
        drawBox(graphics, 12, 12, 216, 296, 9467251, 4536399);
        graphics.translate(menuOffsetX, menuOffsetY);
        drawImageFrame(graphics, menuTab, loadImage(85), 73, 22, 0, 20, 31, 52 / menuTabNames.length);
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
        drawImageFrame(graphics, 0, loadImage(26), leftArrowX, 18, 0, 20, 18, 20);
        drawImageFrame(graphics, 0, loadImage(26), rightArrowX, 18, 2, 20, 18, 20);
    }

    private void exitTeamMenu() {
        closeMenu();
    }

    private void drawTeamMenu(Graphics graphics) {
        drawBackground(graphics);
        drawMenuFrame(graphics);
        if (animCounter++ > 99) {
            animCounter = 0;
        }
    }

    private void handleTeamMenu() {
        if (isKeyPressed(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = lastMenuTab;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressed(1026)) {
            menuTab++;
            if (menuTab > lastMenuTab) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressed(260)) {
            squadCursor--;
            if (squadCursor < 0) {
                squadCursor = squads.length - 1;
                return;
            }
        } else if (isKeyPressed(2056)) {
            squadCursor++;
            if (squadCursor > squads.length - 1) {
                squadCursor = 0;
                return;
            }
        } else {
            if (isKeyPressed(64)) {
                exitTeamMenu();
                return;
            }
            if (isKeyPressed(176)) {
                openSquad(squadCursor);
            }
        }
    }

    private void openSquad(int squadIndex) {
        this.selectedSquad = squadIndex;
        slotCursor = 0;
        changeState((byte) 16, 4, null);
    }

    private void backToTeamMenu() {
        changeState((byte) 15, 4, null);
    }

    private void drawSquadMenu(Graphics graphics) {
        drawBackground(graphics);
        drawMenuFrame(graphics);
        graphics.setColor(1159654);
    }

    private void handleSquadMenu() {
        if (isKeyPressed(176)) {
            if (slotCursor < 3) {
                if (slotCursor == 0 && squadCursor == 0) {
                    showToast("\u672c\u961f\u4e3b\u5c06\u65e0\u6cd5\u53d8\u66f4");
                    return;
                }
                openGeneralPicker();
                return;
            }
            openRefillConfirm();
            return;
        }
        if (isKeyPressed(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = lastMenuTab;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressed(1026)) {
            menuTab++;
            if (menuTab > lastMenuTab) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressed(260)) {
            slotCursor--;
            if (slotCursor < 0) {
                slotCursor = 3;
                return;
            }
        } else if (isKeyPressed(2056)) {
            slotCursor++;
            if (slotCursor > 3) {
                slotCursor = 0;
                return;
            }
        } else if (isKeyPressed(64)) {
            backToTeamMenu();
        }
    }

    private void openGeneralPicker() {
        pickerTop = 0;
        pickerCursor = 0;
        candidates = listGenerals(true);
        changeState((byte) 21, 4, null);
    }

    private void closeGeneralPicker() {
        candidates = null;
        changeState((byte) 16, 4, null);
    }

    private void drawGeneralPicker(Graphics graphics) {
        drawBackground(graphics);
        drawMenuFrame(graphics);
        if (candidates != null) {
            for (int index = this.pickerTop; index < this.pickerTop + pickerRows && index < candidates.length; index++) {
                if (index == pickerCursor) {
                    graphics.setColor(1159654);
                }
            }
        }
    }

    private void handleGeneralPicker() {
        if (isKeyPressed(64)) {
            closeGeneralPicker();
            return;
        }
        if (candidates != null) {
            if (isKeyPressed(260)) {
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
            } else if (isKeyPressed(2056)) {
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
            } else if (isKeyPressed(176)) {
                openAssignConfirm();
            }
        }
    }

    private void openAssignConfirm() {
        changeState((byte) 24, 4, null);
    }

    private void closeAssignConfirm() {
        changeState((byte) 21, 4, null);
    }

    private void drawAssignConfirm(Graphics graphics) {
        drawBackground(graphics);
        drawMenuFrame(graphics);
    }

    private void handleAssignConfirm() {
        if (isKeyPressed(64)) {
            closeAssignConfirm();
            return;
        }
        if (isKeyPressed(176)) {
            assignGeneral((byte) candidates[pickerCursor].id, new int[]{squadCursor, slotCursor});
            // Rebuild the leader sprites of all squads
            for (int i = 0; i < squads.length; i++) {
                if (squads[i].memberIds[0] != -1) {
                    leaderActors[i] = createActor(getGeneral(squads[i].memberIds[0]).actorId, 0, false);
                } else {
                    leaderActors[i] = null;
                }
            }
            closeGeneralPicker();
        }
    }

    private void openRefillConfirm() {
        changeState((byte) 12, 4, null);
    }

    private void closeRefillConfirm() {
        changeState((byte) 16, 4, null);
    }

    private void drawRefillConfirm(Graphics graphics) {
        drawBackground(graphics);
        drawMenuFrame(graphics);
    }

    private void handleRefillConfirm() {
        if (isKeyPressed(64)) {
            closeRefillConfirm();
            return;
        }
        if (isKeyPressed(176)) {
            closeRefillConfirm();
            refillSquad(squads[selectedSquad]);
        }
    }

    private static void refillSquad(Squad squad) {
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
        showItemList(itemCatalog.filterByTypes(new int[]{0, 1}), 3, 25);
        changeState((byte) 17, 4, null);
    }

    private void exitItemMenu() {
        closeMenu();
    }

    private void drawItemMenu(Graphics graphics) {
        drawBackground(graphics);
        drawMenuFrame(graphics);
        Item[] items = inventory.items;
        int top = inventory.top;
        int count = inventory.count;
        int pageSize = inventory.pageSize;
        int cursor = inventory.cursor;
        int height = textFont.getHeight();
        if (count > 0) {
            drawBox(graphics, 22, 71 + cursor * height, 118, graphics.getFont().getHeight(), 4536399, 9467251);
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
                    drawText(graphics, marqueeText, marqueeX, marqueeY, 4536399, 16777215);
                    graphics.setClip(0, 0, 240, 320);
                }
                items[index].drawIcon(graphics, 33, 71 + row * height);
                drawText(graphics, items[index].name, 52, 71 + row * height, 9467251, 16777215);
                drawText(graphics, formatNumber(items[index].price, 2), 113, 71 + row * height, 9467251, 16777215);
            }
            drawScrollIndicator(graphics, count, cursor);
        } else {
            graphics.translate(-menuOffsetX, -menuOffsetY);
            drawText(graphics, "\u65e0\u9053\u5177", 240 - textFont.stringWidth("\u65e0\u9053\u5177") >> 1,
                    320 - textFont.getHeight() >> 1, 9467251, 16777215);
        }
        if (inventory.findByType(2) == null && findGeneral(27).hp <= 0) {
            showToast("\u6ca1\u6709\u53ef\u590d\u6d3b\u836f\u54c1");
            changeState((byte) 13, 4, null);
        }
        graphics.translate(-menuOffsetX, -menuOffsetY);
    }

    private void handleItemMenu() {
        if (isKeyPressed(64)) {
            exitItemMenu();
            return;
        }
        if (isKeyPressed(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = lastMenuTab;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressed(1026)) {
            menuTab++;
            if (menuTab > lastMenuTab) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (!inventory.isEmpty()) {
            if (inventory.handleNavigation()) {
                refreshItemDescription();
                return;
            }
            if (isKeyPressed(176)) {
                if (inventory.getSelected().useType == 0) {
                    openItemTargetPicker();
                    return;
                }
                showToast("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
            }
        }
    }

    private void openItemTargetPicker() {
        targetCursor = 0;
        candidates = listGenerals(false);
        changeState((byte) 39, 4, null);
    }

    private void closeItemTargetPicker() {
        candidates = null;
        changeState((byte) 17, 4, null);
    }

    private void drawItemTargetPicker(Graphics graphics) {
        drawItemMenu(graphics);
        drawPanel(graphics, loadImage(25), confirmX, confirmY, confirmWidth, confirmHeight, 0);
        drawText(graphics, "\u662f\u5426\u4f7f\u7528\uff1f", 240 - textFont.stringWidth("\u662f\u5426\u4f7f\u7528\uff1f") >> 1,
                confirmY + 10, 9991485, 16777215);
    }

    private void handleItemTargetPicker() {
        if (!isKeyPressed(64)) {
            if (candidates == null || !isKeyPressed(176)) {
                return;
            }
            Item item = inventory.getSelected();
            // Revive items work only on fallen generals, the others only on living ones
            if (candidates[targetCursor].dead) {
                if (item.effectType == 2) {
                    useItem(item, new General[]{candidates[targetCursor]});
                    showToast(new StringBuffer(String.valueOf(candidates[targetCursor].name)).append("\u590d\u6d3b\u4e86").toString());
                } else {
                    showToast("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
                }
            } else if (item.effectType == 2) {
                showToast("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
            } else if (item.hpRestore > 0 && item.mpRestore > 0) {
                useItem(item, new General[]{candidates[targetCursor]});
                showToast("\u56de\u590d\u8840\u548c\u9b54");
            } else if (item.hpRestore > 0) {
                useItem(item, new General[]{candidates[targetCursor]});
                showToast(new StringBuffer("\u56de\u590d\u751f\u547d\u529b ").append(item.hpRestore).toString());
            } else if (item.mpRestore > 0) {
                useItem(item, new General[]{candidates[targetCursor]});
                showToast(new StringBuffer("\u56de\u590d\u9b54\u529b ").append(item.mpRestore).toString());
            }
        }
        closeItemTargetPicker();
    }

    private void exitQuestMenu() {
        questLines = null;
        closeMenu();
    }

    private void drawQuestMenu(Graphics graphics) {
        drawBackground(graphics);
        drawMenuFrame(graphics);
        graphics.setClip(33, 62, 176, lineHeight * questRows);
        if (questLines != null) {
            for (int i = 0; i < questLines.length; i++) {
                drawText(graphics, questLines[i], 33, 62 + i * lineHeight + questScroll * lineHeight, 9467251, 16777215);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        int pages = questLines.length / questRows;
        if (questLines.length % questRows != 0) {
            pages++;
        }
        drawScrollIndicator(graphics, pages, -questScroll / questRows);
        if (marqueeX > 22 - textFont.stringWidth(new StringBuffer("\u4efb\u52a1\u540d\u79f0:").append(quests[currentQuest].name).toString())) {
            marqueeX -= 3;
        } else {
            marqueeX = 150;
        }
        graphics.setClip(22, 156, 130, 20);
        drawText(graphics, new StringBuffer("\u4efb\u52a1\u540d\u79f0:").append(quests[currentQuest].name).toString(), marqueeX, marqueeY, 4536399,
                16777215);
        graphics.setClip(0, 0, 240, 320);
    }

    private void handleQuestMenu() {
        if (isKeyPressed(260)) {
            if (questScroll <= -1) {
                questScroll += 5;
                return;
            }
        } else if (isKeyPressed(2056)) {
            if (questScroll >= -questLines.length + questLines.length % questRows + 1) {
                questScroll -= 5;
                return;
            }
        } else {
            if (isKeyPressed(513)) {
                menuTab--;
                if (menuTab < 0) {
                    menuTab = lastMenuTab;
                }
                prevTabFlash = true;
                openMenuPage(menuTab);
                return;
            }
            if (isKeyPressed(1026)) {
                menuTab++;
                if (menuTab > lastMenuTab) {
                    menuTab = 0;
                }
                nextTabFlash = true;
                openMenuPage(menuTab);
                return;
            }
            if (isKeyPressed(64)) {
                exitQuestMenu();
            }
        }
    }

    private void exitGeneralList() {
        closeMenu();
    }

    private void drawGeneralList(Graphics graphics) {
        drawBackground(graphics);
        drawMenuFrame(graphics);
        for (int index = this.listTop; index < this.listTop + visibleRows && index < allGenerals.length; index++) {
            if (index == listCursor) {
                graphics.setColor(1159654);
            }
        }
    }

    private void handleGeneralList() {
        if (isKeyPressed(513)) {
            menuTab--;
            if (menuTab < 0) {
                menuTab = lastMenuTab;
            }
            prevTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressed(1026)) {
            menuTab++;
            if (menuTab > lastMenuTab) {
                menuTab = 0;
            }
            nextTabFlash = true;
            openMenuPage(menuTab);
            return;
        }
        if (isKeyPressed(260)) {
            if (listCursor > 0) {
                listCursor--;
                if (listCursor < listTop) {
                    listTop--;
                    return;
                }
            } else {
                listCursor = allGenerals.length - 1;
                listTop = allGenerals.length - visibleRows;
                if (listTop < 0) {
                    listTop = 0;
                    return;
                }
            }
        } else if (isKeyPressed(2056)) {
            if (listCursor >= allGenerals.length - 1) {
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
            if (isKeyPressed(64)) {
                exitGeneralList();
                return;
            }
            // Only generals of the player's own side can be inspected
            if (isKeyPressed(176) && allGenerals[listCursor].side == playerSide) {
                showGeneralDetail(allGenerals[listCursor]);
            }
        }
    }

    private void showGeneralDetail(General selectedGeneral) {
        this.selectedGeneral = selectedGeneral;
        createActor(this.selectedGeneral.actorId, 0, false);
        changeState((byte) 22, 4, null);
    }

    private void closeGeneralDetail() {
        selectedGeneral = null;
        changeState((byte) 20, 4, null);
    }

    private void drawGeneralDetail(Graphics graphics) {
        drawBackground(graphics);
        drawMenuFrame(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
    }

    private void handleGeneralDetail() {
        if (isKeyPressed(64)) {
            closeGeneralDetail();
        }
    }

    private void openTeamMenu() {
        squadCursor = 0;
        animCounter = 0;
        changeState((byte) 18, 4, null);
    }

    private void leaveMenu() {
        closeMenu();
    }
}
