package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static Font titleFont; // 标题字体
	public static Font largeFont; // 大字体
	public static final int lineHeight; // 行高
	public Main game; // 主类引用
	public boolean paused;
	public boolean paused2;
	public boolean dirty;
	public boolean inBattle;
	public boolean exiting;
	public static int currentScreen;
	public static int frameCounter;
	public static int pathTargetX;
	public static int pathTargetY;
	public static int[] savedXs;
	public static int[] savedGroundYs;
	public int menuState;
	public static int score;
	public static int hitCount;
	public static boolean debug;
	public static int focusX;
	public static int focusY;
	public static boolean followFocus;
	public static int cameraX;
	public static int cameraY;
	public static Scene scene;
	public static Vector eventQueue;
	public String[] menuItems;
	public static int curtainType;
	public static int curtainSpeed;
	public static int curtainPos;
	public static int curtainWidth;
	public static boolean particlesOn;
	public static boolean overlayOn;
	public static int formType;
	public static int formIndex;
	public static int skillType;
	public static int skillIndex;
	public static Actor linkSource;
	public static Actor linkTarget;
	public static boolean linkActive;
	public static final String[] labels;
	public static int cursorX;
	public static int cursorY;
	public static int cursorIndex;
	public static int battleMode;
	public static int[] battleParams;
	public static int animFrame3;
	public static int animSpeed;
	public static int animPhase;
	public static boolean playerControl;
	public static boolean musicOn;
	public static boolean soundOn;
	public static boolean panelOpen;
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
	public static int colorR;
	public static int colorG;
	public static int colorB;
	public int contentTop = headerHeight + marginTop;
	public static int colorMode;
	public static int colorTimer;
	public static final short[] flags; // 脚本变量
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
	public byte currentScene;
	private byte encounterRate;
	private byte moveSpeed;
	public static int statusCode;
	public int transitionFlags;
	public boolean isEnemyTurn;
	public boolean introOn;
	public boolean animated;
	public int roundIndex = 0;
	public int roundStep = 1;
	public static String[] helpTexts;
	public static int helpIndex;
	public static int helpScroll;
	public static boolean helpVisible;
	public static Image messageImage;
	public static boolean talkDone;
	public static boolean isFrameReady;
	public static boolean choiceDone;
	public static boolean captionDone;
	public static boolean selectionDone;
	public static boolean effectDone;
	public static boolean fadeDone;
	public static boolean flashDone;
	public static boolean quakeDone;
	public static boolean timerDone;
	public static boolean cameraMoving;
	public static Stats[] generalTable;
	public static boolean actorMoveDone;
	public static byte[] paletteBytes;
	public static int actorCount;
	public static Actor[] actors;
	public static int tickCount;
	public static int currentSong;
	public static int currentLoops;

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
					startTalk(getText(cmd[1]), getText(cmd[2]), cmd[3]);
					break;
				case 1:
					startChoice(getText(cmd[2]));
					break;
				case 2:
					startCaption(getText(cmd[2]));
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
					endTalk();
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
					endCaption();
					advance();
				}
				return;
			default:
				break;
			}
			return;
		}
		case 10: // 等待按键
			if (isKeyPressed(1 << cmd[1])) {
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
				startActorMove(getActor(cmd[1]), cmd[2] == 1);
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
					startFlash(cmd[2]);
					break;
				case 2:
					startQuake(cmd[2]);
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
					endFlash();
					advance();
				}
				return;
			case 2:
				if (quakeDone) {
					endQuake();
					advance();
				}
				return;
			default:
				break;
			}
			return;
		}
		case 14:
			if (checkRange(cmd[1], cmd[2], cmd[3])) {
				advance();
			}
			return;
		case 15:
			if (checkEvent(cmd[1])) {
				advance();
			}
			return;
		case 16:
			if (obtainItem(cmd[1], true)) {
				advance();
			}
			return;
		case 17:
			if (isOwned(cmd[1])) {
				advance();
			}
			return;
		case 18:
			if (isInventoryOpen) {
				startTimer(cmd[2], cmd[3]);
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
			placeObject(cmd[1], cmd[2], cmd[3]);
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
			pathTargetX = -1;
			pathTargetY = -1;
			savedXs = new int[actorCount];
			savedGroundYs = new int[actorCount];
			for (int i = 0; i < actorCount; i++) {
				savedXs[i] = actors[i].x;
				savedGroundYs[i] = actors[i].groundY;
			}
			battleMode = cmd[2];
			initBattle();
			if (battleMode != 0) {
				battleParams = new int[cmd[3]];
				for (int i = 0; i < battleParams.length; i++) {
					battleParams[i] = cmd[4 + i];
				}
				return;
			}
			Actor.player.partner.setFlag(16, true);
			return;
		case 23:
			frameCounter = cmd[1];
			for (int i = 0; i < actorCount; i++) {
				actors[i].refresh();
			}
			advance();
			return;
		case 24: {
			Actor actor = getActor(cmd[1]);
			if (isInventoryOpen) {
				actor.setFlag(8, cmd[2] != 0);
				actor.setFlag(128, cmd[2] != 0);
				actor.setFlag(16, cmd[3] == 0);
				if (cmd[4] == 0) {
					focusX = Actor.player.x;
					focusY = Actor.player.y;
				}
				isInventoryOpen = false;
				return;
			}
			advance();
			return;
		}
		case 25: {
			Actor actor = getActor(cmd[1]);
			actor.setFlag(8, cmd[2] != 0);
			actor.setFlag(128, cmd[2] != 0);
			actor.setFlag(16, cmd[3] == 0);
			advance();
			return;
		}
		case 26: {
			Actor first = getActor(cmd[1]);
			Actor second = getActor(cmd[2]);
			first.setFlag(8, cmd[3] != 0);
			first.setFlag(128, cmd[3] != 0);
			if (first.y > second.y) {
				first.setFlag(16, cmd[4] == 0);
				second.setFlag(8, cmd[5] != 0);
				advance();
				return;
			}
			return;
		}
		case 27:
			if (Actor.player != null && pathTargetX == -1 && pathTargetY == -1) {
				Actor.player.x = cmd[1];
				Actor.player.groundY = cmd[2];
				Actor.player.y = Actor.player.groundY;
			}
			advance();
			return;
		case 28:
			generalTable[cmd[1]].formation = (byte) cmd[2];
			getInstance().refreshGeneral((byte) cmd[1]);
			advance();
			return;
		case 29: {
			short index = cmd[1];
			generalTable[index].rank = (byte) cmd[2];
			try {
				loadGeneral(generalTable[index]);
			} catch (DataException e) {
			}
			generalTable[index].setHp(generalTable[index].maxHp);
			generalTable[index].setMp(generalTable[index].maxMp);
			generalTable[index].exp = 0;
			break;
		}
		case 30:
			if (isInventoryOpen) {
				openPanel();
				isInventoryOpen = false;
				return;
			}
			if (!panelOpen) {
				break;
			}
			return;
		case 31:
			advance();
			Main.canvas.enter((byte) 14, 7, null);
			return;
		case 32:
			if (isInventoryOpen) {
				showSelection(cmd[1], cmd[2] == 0, getText(cmd[3]));
				isInventoryOpen = false;
				return;
			}
			if (selectionDone) {
				break;
			}
			return;
		case 33: { // 重复动作
			Actor actor = getActor(cmd[1]);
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
				if (actor.animDone) {
					loopCount++;
					return;
				}
				return;
			}
			advance();
			return;
		}
		case 34:
			playerControl = cmd[1] == 0;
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
				Main.canvas.startCamera(cmd[1], cmd[2], cmd[3]);
				isInventoryOpen = false;
				return;
			}
			if (!cameraMoving) {
				break;
			}
			return;
		case 38: {
			int amount = cmd[2] == 0 ? (int) cmd[3] : -cmd[3];
			switch (cmd[1]) {
			case 0:
				addExperience(amount);
				advance();
				return;
			case 1:
				score += amount;
				advance();
				return;
			default:
				advance();
				return;
			}
		}
		case 39: {
			Actor actor = getActor(cmd[1]);
			if (actor.getType() == 2) {
				actor.setFlag(8, cmd[2] != 0);
			}
			advance();
			return;
		}
		case 40: { // 拾取物品
			Actor actor = getActor(cmd[1]);
			actor.setFlag(8, false);
			if (cmd[2] == 0) {
				switch (actor.getType()) {
				case 1:
					obtainItem(0, false);
					showNotice("拾取1血瓶");
					break;
				case 2:
					obtainItem(1, false);
					showNotice("拾取1魔瓶");
					break;
				case 3:
					showNotice("拾取" + cmd[3] + "金");
					addGold(cmd[3]);
					break;
				case 4:
					showNotice("拾取" + cmd[4] + "金");
					addGold(cmd[4]);
					break;
				case 5:
					showNotice("拾取" + cmd[5] + "金");
					addGold(cmd[5]);
					break;
				case 9:
					obtainItem(2, false);
					showNotice("拾取1复活药瓶");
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
			curtainPos = 0;
			curtainWidth = 240;
			curtainType = cmd[1];
			curtainSpeed = cmd[2];
			advance();
			return;
		case 42:
			overlayOn = cmd[1] == 0;
			particlesOn = cmd[2] == 0;
			if (particlesOn) {
				initParticles();
			}
			advance();
			return;
		case 43:
			colorMode = cmd[1];
			colorR = cmd[2];
			colorG = cmd[3];
			colorB = cmd[4];
			advance();
			return;
		case 44:
			formType = cmd[1];
			if (cmd[2] == 0) {
				Actor hero = getActorByKind(27);
				if (formType == 0) {
					formIndex = 0;
				} else if (formType == 1) {
					formIndex = 1;
				}
				applyForm(hero);
			}
			skillType = cmd[3];
			if (cmd[4] == 0 && formIndex == 0) {
				if (skillType == 0) {
					skillIndex = 0;
				} else if (skillType == 1) {
					skillIndex = 1;
				} else if (skillType == 2) {
					skillIndex = 2;
				}
			}
			advance();
			return;
		case 45: {
			Entity target = getActor(cmd[1]);
			followFocus = cmd[2] == 0;
			Actor hero = getActorByKind(27);
			hero.setState(24, true);
			focusX = target.x;
			focusY = target.y;
			advance();
			return;
		}
		case 46:
			linkSource = getActor(cmd[1]);
			linkTarget = getActor(cmd[2]);
			linkActive = cmd[3] == 0;
			advance();
			return;
		case 47: {
			Actor actor = getActor(cmd[1]);
			if (actor.kind == 27) {
				if (cmd[3] == 0) {
					actor.facing = Actor.FACING_LEFT;
				} else if (cmd[3] == 1) {
					actor.facing = Actor.FACING_RIGHT;
				}
				if (cmd[2] == 0) {
					if (formIndex == 0) {
						actor.setState(0, true);
					} else if (formIndex == 1) {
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
			Actor a = getActor(hoveredItem);
			a.engage(instr[1]);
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

	public final void showNotify() {
		hidden = false;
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
}
