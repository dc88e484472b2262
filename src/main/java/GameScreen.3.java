import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
        implements PlayerListener, Runnable, CommandListener {
    public static int mainState;
    public static int[] stateData;
    public static int[] stateBuffer;
    public static int stateCount;
    public static int[] auxData;
    public static Graphics3D graphics3D;
    public static Camera camera;
    public Appearance appearance;
    public static VertexArray firstVertexArray;
    public static VertexArray secondVertexArray;
    public VertexBuffer vertexBuffer;
    public Node[] nodes;
    public static CompositingMode compositingMode;
    public Mesh[] meshes;
    public int stateValue;
    public static int timerValue;
    public static int scoreValue;
    public static int speedValue;
    public static int positionValue;
    public static int[] checkpoints;
    public static int levelValue;
    public static boolean needsRedraw;
    public static int lastEvent;
    public static int[] prevStack;
    public static boolean englishLanguage;
    public static boolean hasExtraLevels;
    public static int[] carTypes;
    public static int menuFlag;
    public static String[] buyLinkTexts;
    public static String[] menuUrls;
    public static String[] backGround;
    public static int menuIndex;
    public static int levelIndex2;
    public static short[] levelData;
    public static short[] bestValues;
    public static boolean[] unlocked;
    public static int viewMode;
    public static int selectionIndex;
    public static int textIndex;
    public static GameScreen instance;
    public static boolean inGame;
    public static int[] carSpecs;
    public static int[] bumpTable;
    public static int headerId;
    public static int[] playerModels;
    public static int[] carMeshIds;
    public static int[] steerAngles;
    public static int lastCommand;
    public static int[] slipTable;
    public static int[] cornerIds;
    public static int[] accelTable;
    public static byte[] levelBytes;
    public static int[] lampIds;
    public static int[] introFrames;
    public static int[] clipTable;
    public static int[] activeTable;
    public static int[] activeMenu;
    public static int cachedValue;
    public static int lastX;
    public static int lastY;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static Image[][] frameImages;
    public static int[] tileOffsets;
    public static byte[] mapData;
    public static byte[] deltaTable;
    public static byte[] steerData;
    public static int frontWheelX;
    public static int frontWheelY;
    public static int exitX;
    public static int exitY;
    public static Image hudImage;
    public static int hoodWidth;
    public static int hoodHeight;
    public static int camOffsetX;
    public static int camOffsetY;
    public static int shadow2Dx;
    public static int shadow2Dy;
    public static int[] spriteInfo;
    public static Image buttonImage;
    public static int in_pic_buf_x_pos;
    public static int in_pic_buf_y_pos;
    public static int anchorX;
    public static int anchorY;
    public static int[] animFrames;
    public static int[] bitmapOffsets;
    public static int[] curveWidths;
    public boolean tooSmall;
    public String playerName;
    public String[] sizeLines;
    public static int accumulator;
    public static int pendingKeys;
    public static int pendingKeysAlt;
    public static boolean frameBusy;
    public static int[] sfxIds;
    public static int speedLabelWidth;
    public static int[] cornerIds2;
    public static int[] edgeStart;
    public static int[] colors;
    public static int[] edgeFlags;
    public static int[] activeData;
    public static final short[] sqrtTable;
    public static final short[] trigTable;
    public static int sinValue;
    public static int cosValue;
    public static int[][] vertexTables;
    public static final int[][] modelPoints;
    public static short[] segmentFlags;
    public static int[] bitWidths;
    public static boolean dirtyFlag;
    public static boolean dirty;
    public static int[] elementData;
    public static Image[][] imageFrames;
    public static int[][] imageFrameData;
    private static Font[] fonts;
    private static int fontCount;
    private static String[] fontCharsets;
    private static int labelIndex;
    public int[] currentMenu;
    public int screenId;
    public long elapsedMillis2;
    public int keyFlags;
    public GameMIDlet midlet;

    private boolean hasBuySetup() {
        return ((MIDlet) midlet).getAppProperty("HO-BuySetup") != null;
    }

    private void loadMenuConfig() {
        byte[] persistedLangData = instance.midlet.readBytes(4);
        byte lg = persistedLangData == null ? (byte) -1 : persistedLangData[0];

        // A missing or -1 language byte falls back to index 0.
        if (lg == -1) {
            lg = 0;
        }

        // Runs only once, while menuFlag is still -1.
        if (menuFlag == -1) {
            menuFlag = 0;
            buyLinkTexts = new String[3];

            if (menuUrls == null) {
                try {
                    Class destClass = getClass();
                    InputStream is = destClass.getResourceAsStream("/url.dat");
                    if (is != null) {
                        // Header byte layout: bit 7 selects per-country URLs, bits 6..4 give the
                        // entry count (0..7), and bits 3..0 give the raw menu flag. For example,
                        // 0x93 gives per-country URLs, 1 entry, and flag 3.
                        int fileVersion = is.read();
                        int isForeign = (fileVersion & 0x80) >> 7;
                        int urlNum = (fileVersion & 0x70) >> 4;
                        menuFlag = (byte) (fileVersion & 0xF);
                        if (urlNum > 0) {
                            for (int i = 0; i < urlNum; i++) {
                                // Each entry holds a 2-char country code, then a length-prefixed
                                // menu text and info text, plus its own URL when bit 7 is set.
                                String mCountryID = readString(is, 2);
                                // The first entry is always taken as the default. A later entry
                                // whose code matches backGround[lg], compared case-insensitively,
                                // overwrites it.
                                boolean isNowUrl = (i == 0)
                                        || (backGround != null && mCountryID.toUpperCase()
                                        .equals(backGround[lg].toUpperCase()));
                                String menuText = readString(is, -1);
                                String mURLMenu = null;
                                // A matching app property replaces the file text even for entries
                                // that are not selected. This keeps the stream position the same
                                // either way.
                                if ((mURLMenu = unescapeUnicode(((MIDlet) midlet)
                                        .getAppProperty("HO-MENU-" + mCountryID.toLowerCase()))) != null) {
                                    menuText = mURLMenu;
                                }
                                if (isNowUrl) {
                                    buyLinkTexts[0] = menuText;
                                }
                                String infoText = readString(is, -1);
                                String mURLInfo = null;
                                if ((mURLInfo = unescapeUnicode(((MIDlet) midlet)
                                        .getAppProperty("HO-TEXT-" + mCountryID.toLowerCase()))) != null) {
                                    infoText = mURLInfo;
                                }
                                if (isNowUrl) {
                                    buyLinkTexts[1] = infoText;
                                }
                                if (isForeign == 0x01) {
                                    String mURL = readString(is, -1);
                                    String mURLTemp = null;
                                    if ((mURLTemp = unescapeUnicode(((MIDlet) midlet)
                                            .getAppProperty("HO-URL-"
                                                    + mCountryID.toLowerCase()))) != null) {
                                        mURL = mURLTemp;
                                    }

                                    if (isNowUrl) {
                                        buyLinkTexts[2] = mURL;
                                    }
                                }
                            }

                            // Without per-country URLs, a single shared URL follows all entries.
                            if (isForeign == 0x00) {
                                String mURL = readString(is, -1);
                                String mURLTemp = null;

                                if ((mURLTemp = unescapeUnicode(((MIDlet) midlet)
                                        .getAppProperty("HO-URL-en"))) != null) {
                                    mURL = mURLTemp;
                                }
                                buyLinkTexts[2] = mURL;
                            }
                        }
                        is.close();
                    }
                } catch (Exception ee) {
                }
            }

            // The menu entry stays enabled only when the HO-BuySetup property exists and contains
            // "menu".
            if (!hasBuySetup()
                    || (((MIDlet) midlet).getAppProperty("HO-BuySetup") == null)
                    || (((MIDlet) midlet).getAppProperty("HO-BuySetup")
                    .indexOf("menu") == -1)) {
                menuFlag = 0;
            }

            // Maps raw file codes to 0, 1 or 2. Case 2 is kept as is. Codes 0, 1 and 9..15 pass
            // through unchanged.
            switch (menuFlag) {
                case 2:
                    return;
                case 3:
                    menuFlag = 1;
                    return;
                case 4:
                    menuFlag = 2;
                    return;
                case 5:
                    menuFlag = 2;
                    return;
                case 6:
                    menuFlag = 0;
                    return;
                case 7:
                    menuFlag = 0;
                    return;
                case 8:
                    menuFlag = 2;
                    break;
                default:
                    break;
            }
        }
    }

    private static String unescapeUnicode(String s) {
        if (s == null) {
            return null;
        }

        // Escapes only shrink the text, so the input length is always enough.
        char[] r = new char[s.length()];
        int p = 0;
        int i = 0;
        int l = s.length();

        try {
            while (i < l) {
                char c = s.charAt(i);
                if ((c == '\\') && (i + 6 <= l) && (s.charAt(i + 1) == 'u')) {
                    c = (char) Integer.parseInt(s.substring(i + 2, i + 6), 16);
                    r[p++] = c;
                    i += 6;
                } else {
                    r[p++] = c;
                    ++i;
                }
            }
        } catch (Exception e) {
            r = null;
        }

        if (r != null) {
            s = new String(r, 0, p);
        } else {
            s = null;
        }

        return s;
    }

    private static String readString(InputStream is, int len)
            throws IOException {
        // A length of 0 or less means a one-byte length prefix, 0..255, is read first. An empty
        // stream makes read return -1, so the array allocation throws.
        if (len <= 0) {
            len = is.read();
        }
        int n = 0;
        int offset = 0;
        byte[] dat = new byte[len];

        // If the stream ends early, read returns -1 and the loop stops. Unfilled bytes stay zero
        // and are still part of the string.
        while (offset != len && n != -1) {
            n = is.read(dat, offset, dat.length - offset);
            offset += n;
        }
        // ISO8859_1 maps each byte to exactly one char.
        String str = new String(dat, "ISO8859_1");
        return str;
    }

    private void handleScreenChange(int cmd, int last_cmd) {
        int performLayout = cmd & 0xF000;
        int tmpScreenType = last_cmd & 0xF000;

        // Acts only when bits 12..15 of cmd differ from those of the previous command, so
        // repeating a command of the same screen type does nothing here.
        if (tmpScreenType != performLayout) {
            if (performLayout == 0x1000) {
                releaseRecords(activeTable, cachedValue, false);
                updateSoundState(true);
                clearQueue();
            } else if (performLayout == 0x2000) {
                lastCommand = cmd;
            }
        }

        // Clearing frameBusy stops advanceSimulation from running a second catch-up step after a
        // screen change.
        frameBusy = false;
    }

    private void applyStateFlags(int last_cmd, int cmd) {
        // Shift binds tighter than &, so this is cmd & 0xF0000000, the top nibble. It is nonzero
        // whenever any of the top four bits is set.
        int tmpStateFlags = cmd & 0xFF << 0x1C;
        int screenType = cmd & 0xF000;
        int tmpScreenType = last_cmd & 0xF000;

        keyFlags = 0;

        if (screenType == 0x2000) {
            if (tmpScreenType == 0x1000) {
                releaseGroup(201, true);
            }

            clearQueue();
        } else if ((tmpStateFlags == 0) && (screenType == 0x1000)
                && (tmpScreenType != 0x1000)) {

            initTables();
        }
        // With no state flags, the current menu moves to prevStack and nothing stays active until
        // a new menu is set.
        if (tmpStateFlags == 0) {
            headerId = -1;
            prevStack = activeMenu;
            activeMenu = null;
        }

        // Top nibble 0x2 sets the dirty state. Any other nonzero top nibble clears it. Zero leaves
        // it as is.
        if ((cmd & 0xF0000000) != 0) {
            setDirty((cmd & 0xF0000000) == 0x20000000);
        }

        frameBusy = false;
    }

    private void processCommand(int cmd) throws IOException {
        switch (cmd) {
            case -2: {
                releaseRecords(introFrames, 0, true);
                buildObjectTable(introFrames, 217);
                buildMenu(introFrames, false, 0xE0, 13209, -1);
                clipTable = null;
                elapsedMillis2 = 0L;
                initScene();
                setLoadProgress(0xA);
                loadGroup(200);
                playerModels = GameMIDlet.readIntArray(64);
                carMeshIds = GameMIDlet.readIntArray(65);
                setLoadProgress(0x1E);
                // integer square roots of (i << 8)
                short i_sqr_root = 0;
                int pos_sqr_root = 0;

                // pos only moves forward: it climbs while its square fits, then steps back one
                // when i advances. So each entry is floor(16 * sqrt(i)). For example, i = 4 gives
                // sqrt(1024) = 32, and i = 255 gives 255.
                while (i_sqr_root < 256) {
                    if (pos_sqr_root * pos_sqr_root <= (i_sqr_root << 8)) {
                        sqrtTable[i_sqr_root] = (short) pos_sqr_root;
                        pos_sqr_root++;
                    } else {
                        i_sqr_root++;
                        pos_sqr_root--;
                    }
                }
                setLoadProgress(60);
                short[] degreesSin = GameMIDlet.readShortArray(88);
                for (int i = 0; i < 1; i++) {
                    modelPoints[i] = GameMIDlet.readIntArray(degreesSin[i]);
                }

                GameMIDlet.readIntArray(89);

                segmentFlags = GameMIDlet.readShortArray(86);
                int[] temp_int = GameMIDlet.readIntArray(83);
                for (int i = 0; i < 12; i++) {
                    vertexTables[i] = GameMIDlet.readIntArray(temp_int[i]);
                }
                bitWidths = GameMIDlet.readIntArray(84);

                setLoadProgress(0x4B);

                mapData = GameMIDlet.readByteArray(149);
                deltaTable = GameMIDlet.readByteArray(148);
                steerData = GameMIDlet.readByteArray(93);
                checkpoints = GameMIDlet.readIntArray(94);

                slipTable = GameMIDlet.readIntArray(35);
                cornerIds = GameMIDlet.readIntArray(36);
                accelTable = GameMIDlet.readIntArray(37);
                sfxIds = GameMIDlet.readIntArray(38);

                steerAngles = GameMIDlet.readIntArray(39);
                cornerIds2 = GameMIDlet.readIntArray(69);
                carTypes = GameMIDlet.readIntArray(63);
                animFrames = GameMIDlet.readIntArray(214);
                spriteInfo = GameMIDlet.readIntArray(116);

                carSpecs = GameMIDlet.readIntArray(40);
                for (int i = 0; i < carSpecs.length; i++) {
                    // Scales every field except columns 2 and 5 of each 6-value record by 145/289,
                    // truncating. For example, 289 becomes 145, and 100 becomes 50.
                    if (((i % 6) != 2) && ((i % 6) != 5)) {
                        carSpecs[i] = (carSpecs[i] * 145) / 289;
                    }
                }

                bumpTable = GameMIDlet.readIntArray(70);
                for (int i = 0; i < 6; i++) {
                    bumpTable[i] = (bumpTable[i] * 145) / 289;
                }

                edgeStart = GameMIDlet.readIntArray(24);
                colors = GameMIDlet.readIntArray(26);
                edgeFlags = GameMIDlet.readIntArray(25);
                bitmapOffsets = GameMIDlet.readIntArray(18);
                curveWidths = GameMIDlet.readIntArray(17);
                levelBytes = GameMIDlet.readByteArray(91);
                lampIds = GameMIDlet.readIntArray(90);
                frameImages = new Image[4][7];

                setLoadProgress(85);

                // fixed-point sine table from a Taylor series
                for (int ix = 0; ix < 0x800; ix++) {
                    // Angle is Q16 fixed-point radians. ix = 2048 gives 2048 * 12868 >> 8 =
                    // 102944, which is about 1.5708 * 65536, so indices 0..0x800 span a quarter
                    // turn. The partial terms are pre-shifted (>> 18, >> 29) so the long products
                    // stay in range. The final shifts (32, 46, 49) bring each term back to Q16.
                    long angle = ix * 12868 >> 8;
                    long cube = angle * angle * angle / 6;
                    long fifth = (cube >> 18) * angle * angle / 20;
                    long seventh = (fifth >> 29) * angle * angle / 42;
                    // Entries are stored as the low 16 bits of an unsigned value. Results above
                    // 32767 become negative shorts, so readers must mask with 0xffff.
                    trigTable[ix] = (short) ((int) (angle - (cube >> 32) + (fifth >> 46) - (seventh >> 49))
                            & 0xffff);
                }
                // The last entry would be about 65536, which masks to 0. Setting -1 stores 0xFFFF,
                // the largest value that fits. The table needs at least 0x801 slots.
                trigTable[0x800] = (short) -1;

                setLoadProgress(90);
                setLoadProgress(100);

                break;
            }
            case -1:
                initGame();

                imageFrameData = new int[70][];
                imageFrames = new Image[70][];

                elementData = GameMIDlet.readIntArray(231);
                fonts = new Font[2];
                fontCharsets = new String[2];
                fontCount = 0;
                labelIndex = 0;
                introFrames = new int[1024];
                introFrames[0] = 1;
                buildMenu(introFrames, false, 116, 13209, 0xFFFFFF);
                setLoadProgress(0x21);
                midlet.startLoading();
                levelData = GameMIDlet.readShortArray(92);
                // initTrackState runs only when no saved progress could be restored.
                if (!restoreProgress(0)) {
                    initTrackState();
                }
                for (int i = 0; i < 6; i++) {
                    unlocked[i] = true;
                }
                System.gc();

                setLoadProgress(50);
                loadElement(1, 0);
                setLoadProgress(75);
                loadElement(621, 0);
                setLoadProgress(100);

                // Measured with font 621, so it must follow loadElement(621, 0).
                speedLabelWidth = textWidth(621, "888kmph ");

                break;
            case 2:
                updateMenuFlags(prevStack, true, false);
                buildMenu(prevStack, false,
                        screenId != 536 && screenId != 48 ? 60 : 222,
                        255 << 16, -1);
                lastEvent = 0;
                saveProgress(0);
                lastEvent = -1;
                activeMenu = null;
                needsRedraw = false;
                layoutScreen(screenId, currentMenu);
                break;
            case 3:
                setLoadProgress(0);
                restartLevel();
                setLoadProgress(20);

                setScene(536);

                setLoadProgress(100);

                break;
            case 257:
                initLevel();
                activeMenu = clipTable;
                break;
            default:
                break;
        }
    }

    private void initTrackState() {
        for (int i = 0; i < bestValues.length; i++) {
            // levelData holds 10 shorts per level. When the low 3 bits of the first short are
            // zero, the best value starts at -1; otherwise it starts at 32767.
            bestValues[i] = (short) ((levelData[(i * 10 + 0)] & 0x7) == 0 ? -1 : 32767);
        }
        // Entries 0 and 1 keep their state; entries 2..5 are set to true.
        boolean keep0 = unlocked[0];
        boolean keep1 = unlocked[1];
        for (int i = 0; i < 6; i++) {
            unlocked[i] = true;
        }
        unlocked[0] = keep0;
        unlocked[1] = keep1;
        hasExtraLevels = false;
        if (backGround != null) {
            byte[] persistedLangData = instance.midlet.readBytes(4);
            englishLanguage = backGround[persistedLangData == null ? (byte) -1 : persistedLangData[0]]
                    .equals("en");
        }
        midlet.setFlag(2, 1);
    }

    private synchronized void renderFrame2(Graphics g) {
        if (tooSmall) {
            g.setClip(0, 0, 500, 500);
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            if ((this.sizeLines != null)) {
                // Centres the text block vertically. For example, height 240 with 3 lines of 16 px
                // starts at 96.
                int starty = (getHeight() - sizeLines.length
                        * g.getFont().getHeight()) / 2;

                for (int i = 0; i < sizeLines.length; i++) {
                    g.drawString(sizeLines[i], getWidth() / 2, starty + i
                            * g.getFont().getHeight(), Graphics.TOP
                            | Graphics.HCENTER);
                }
            }
            g.clipRect(0, 0, getHeight(), getWidth());
            return;
        }
        if (g == null) {
            return;
        }

        if ((activeMenu != null)
                && ((activeMenu != clipTable) || (inGame))) {
            renderCommands(g, activeMenu);
        }
        if (activeData != null) {
            dirtyFlag = false;
            dirty = false;
        }
    }

    public final void sizeChanged(int w, int h) {
        // Only a width of exactly 320 is accepted. Any other width shows text label 402 instead of
        // the game.
        if (w != 320) {
            tooSmall = true;

            playerName = getLabel(402);
            sizeLines = GameMIDlet.readLines(playerName);
        } else {
            tooSmall = false;
        }
    }

    private void drawScene(Graphics g, int positionX, int positionY, int cmd) {
        switch (cmd) {
            case -4:
                if (hudImage != null) {
                    g.drawImage(hudImage, positionX, positionY,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -2: {
                int j = positionX + in_pic_buf_x_pos - buttonImage.getWidth();
                int i = positionY + in_pic_buf_y_pos - buttonImage.getHeight();
                g.drawImage(buttonImage, positionX - buttonImage.getWidth(),
                        positionY - buttonImage.getHeight(), Graphics.TOP
                                | Graphics.LEFT);
                if (viewMode == 0) {
                    g.setColor(0x01e97f);
                    g.drawLine(j, i, j + shadow2Dx, i + shadow2Dy);
                    g.setColor(0x016ee9);
                    g.drawLine(j, i, j + camOffsetX, i + camOffsetY);
                }
                g.setColor(anchorY);
                // Drawing the same line several times one pixel apart gives a thicker hood line
                // over an offset shadow.
                g.drawLine(j - 1, i, j + hoodWidth, i + hoodHeight + 1);
                g.drawLine(j, i + 1, j + hoodWidth, i + hoodHeight + 1);
                g.setColor(anchorX);
                g.drawLine(j, i, j + hoodWidth, i + hoodHeight);
                g.drawLine(j + 1, i, j + hoodWidth, i + hoodHeight);
                g.drawLine(j, i - 1, j + hoodWidth, i + hoodHeight);
                break;
            }
            case -1:
                renderFrame(g);
                g.setColor(0);
                g.fillRect(0, 240, 320, 300);
                break;
            default:
                break;
        }
        if (cmd == -3) {
            g.setColor(0x1e1e2a);
            g.fillRect(cameraMinX, cameraMinY, cameraMaxX, cameraMaxY);

            // load the map tiles in view, drop the rest
            int j = positionY;
            // Tiles are reloaded only when the position changes. A failed read leaves the slot
            // null until the next move.
            if ((positionX != lastX) || (positionY != lastY)) {
                if (frameImages != null) {
                    for (int sy = 0; sy < 7; sy++) {
                        int i = positionX;
                        for (int sx = 0; sx < 4; sx++) {
                            // The grid is 4 columns by 7 rows of 121 x 51 px tiles. cameraMaxX/Y
                            // act as width and height here. Tiles fully outside the view are
                            // freed; tiles inside it are loaded on demand.
                            if ((i + 121 < cameraMinX)
                                    || (i > cameraMinX + cameraMaxX)
                                    || (j + 51 < cameraMinY)
                                    || (j > cameraMinY + cameraMaxY)) {
                                frameImages[sx][sy] = null;
                            } else if (frameImages[sx][sy] == null) {
                                try {
                                    frameImages[sx][sy] = GameMIDlet.readImage(tileOffsets[(sy * 4 + sx)]);
                                } catch (Exception ee) {
                                }
                            }
                            i += 121;
                        }
                        j += 51;
                    }
                }
                lastX = positionX;
                lastY = positionY;
            }

            j = positionY;
            if (frameImages != null) {
                for (int sy = 0; sy < 7; sy++) {
                    int i = positionX;
                    for (int sx = 0; sx < 4; sx++) {
                        if (frameImages[sx][sy] != null) {
                            g.drawImage(frameImages[sx][sy], i, j,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        i += 121;
                    }
                    j += 51;
                }
            }
            g.setColor(0, 255, 0);
            // Two bytes per level. Each is shifted by 10 to form the angle passed to computeTrig.
            int ax1 = (steerData[(levelIndex2 * 2 + 0)] & 0xff) << 10;
            int ax2 = (steerData[(levelIndex2 * 2 + 1)] & 0xff) << 10;
            computeTrig(ax1);
            int i5 = ((3 * cosValue) >> 16);
            // Negated because screen y grows downward.
            int k7 = ((-3 * sinValue) >> 16);
            g.drawLine(positionX + frontWheelX - i5, positionY + frontWheelY - k7,
                    positionX + frontWheelX + i5, positionY + frontWheelY + k7);
            computeTrig(ax2);
            i5 = ((3 * cosValue) >> 16);
            k7 = ((-3 * sinValue) >> 16);
            g.drawLine(positionX + exitX - i5, positionY + exitY - k7,
                    positionX + exitX + i5, positionY + exitY + k7);
        }
        g.setColor(0);
        g.fillRect(0, 240, 320, 300);
    }

    private synchronized void advanceSimulation(long tick, int delta,
                                                long keys, long flags) {
        if (tooSmall) {
            return;
        }

        // Fixed 40 ms steps. Calls shorter than that only collect key bits, which are OR'ed
        // together so no press is lost before the next step.
        accumulator += tick;
        if (accumulator < 40) {
            pendingKeys |= keys;
            pendingKeysAlt |= flags;
            return;
        }

        keys |= pendingKeys;
        flags |= pendingKeysAlt;
        pendingKeys = 0;
        pendingKeysAlt = 0;

        int count = 0;

        frameBusy = true;
        // At most two processInput calls run per frame. Remaining whole steps are drained from the
        // accumulator unprocessed. For example, tick 100 from 0 runs a step at 100 -> 60 and
        // another at 60 -> 20, leaving 20 for the next call. The second step runs only if
        // frameBusy is still true; handleScreenChange and applyStateFlags clear it.
        do {
            accumulator -= 40;
            if ((count == 0) || (frameBusy && (count <= 1))) {
                processInput(40, delta, keys, flags);
                // Flags are delivered on the first step only, so one-shot events fire once. Held
                // keys repeat on the second step.
                flags = 0;
            }
            ++count;
        } while (accumulator >= 40);
    }
}
