package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    public boolean paused;
    public boolean paused2;
    public boolean dirty;
    public boolean inBattle;
    public boolean exiting;
    public Main game;
    public static int frameCounter;
    public static Spawner battleScene;
    public static Vector effectList;        // petal effect pieces (Piece type)
    public static Vector bubbles;
    public static Vector drops;
    public static Vector dropList;
    public String[] labels;
    public static int fadeLimit;
    public static int gridH;
    public static final int lineHeight;
    public static Font titleFont;
    public static Font largeFont;
    public int[] costTable2 = {1000, 1000, 5000, 10000};
    public int centerY = boxOffset + boxY;
    public static boolean isPlaying;
    public static int[] keyEvents;
    public static int cameraX;
    public static int lastTick;
    public static boolean isDirty;
    public boolean animated;
    public static boolean isRawLoaded;
    public static byte[] midiBuffer;
    public static int playerCount;
    public static Player[] audioPlayers;
    public static boolean audioReady;
    public static int currentSong;
    public static int currentLoops;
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
        if (!audioReady || isDirty) {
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
        try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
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
        GameCanvas.drawText(g, "<\u5173\u95ed\u58f0\u97f3\u66f4\u6d41\u7545>", (240 - largeFont.stringWidth("<\u5173\u95ed\u58f0\u97f3\u66f4\u6d41\u7545>")) / 2, 180, 0, 16766216);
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
                        int xori_z1 = GameCanvas.isoCellKey(left[i].worldX, left[i].frameHeight * left[i].phase);
                        int x_1 = (short) (xori_z1 >> 16 & '\uffff');
                        int y_1 = (short) (xori_z1 & '\uffff');
                        int w_1 = x_1 + left[i].edgeBox[2];
                        int h_1 = y_1 + left[i].edgeBox[3];
                        xori_z1 = GameCanvas.isoCellKey(left[j].worldX, left[j].frameHeight * left[j].phase);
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
        return a.depth * a.phase <= b.depth * b.phase;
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
}
