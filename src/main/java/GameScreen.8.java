import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public static int state;
	public static boolean isRendering;
	public static int[] menuOptions;
	public static int[] frameBuffer;
	public static int frameCounter;
	public static int[] carData;
	public static Graphics3D graphics3D;
	public static Background background;
	public VertexBuffer vertexBuffer;
	public Mesh[] meshes;
	public static Transform cameraTransform;
	public int frameCount;
	public int cursor;
	public static int activeCount;
	public static int bannerIndex;
	public static int bannerAltIndex;
	public static int[] checkpoints;
	public static int crashTimer;
	public static boolean needsRedraw;
	public static int eventCode;
	public static boolean englishLanguage;
	public static boolean hasExtraLevels;
	public static final int[] levelCounts;
	public static int[] carTypes;
	public static int lastEvent;
	public static String[] labels;
	public static int gameMode;
	public static int selectedCar;
	public static int levelRow;
	public static short[] levelData;
	public static short[] bestValues;
	public static boolean[] unlocked;
	public static int ammo2;
	public static int energy2;
	public static int raceType;
	public static boolean canContinue;
	public static int startSegment;
	public static int finishSegment;
	public static int finishPosition;
	public static int levelSpeed;
	public static int direction;
	public static int cameraX2;
	public static boolean gameOver;
	public static boolean bonusActive;
	public static int cameraY2;
	public static boolean reversing;
	public static boolean inGame;
	public static int carSprite;
	public static int carBaseSprite;
	public static int overlaySprite;
	public static int overlaySpriteAlt;
	public static int carDetailSprite;
	public static int altIndex;
	public static int gear;
	public static int flashState;
	public static boolean musicPlaying;
	public static int angle;
	public static int digitA;
	public static int digitB;
	public static int ammo;
	public static int digitD;
	public static int energy;
	public static boolean ended;
	public static int bonusTimer;
	public static int bonusIndexP;
	public static int bonusIndexQ;
	public static int bonusIndexR;
	public static boolean finishing;
	public static boolean finished;
	public static int panelLast;
	public static int panelFirst;
	public static int countdown;
	public static boolean hasItems;
	public static final int[] playerState;
	public static int[] playerModels;
	public static int[] carMeshIds;
	public static int focusX;
	public static int curveValue;
	public static int lastCommand;
	public static int comboCount;
	public static int fuel;
	public static int clipStart;
	public static int clipEnd;
	public static int clipLimit;
	public static final int[] digitDivisors;
	public static boolean replaying;
	public static boolean showPace;
	public static int segmentIndex;
	public static int lastSegmentSteer;
	public static int distance;
	public static int baseSegment;
	public static int savedSpeed;
	public static int segmentLength;
	public static int bonusTime;
	public static final byte[] decodeBuffer;
	public static int bitOffset;
	public static int blinkTimer;
	public static int pauseTimer;
	public static long lastTick;
	public static int prevSample;
	public static int scriptState;
	public static int prevPhase;
	public static int endPos;
	public static int currentPos;
	public static int dataLength;
	public static int offsetX;
	public static int offsetY;
	public static int offsetZ;
	public static byte[] levelBytes;
	public static int[] scriptOffsets;
	public static int[] introFrames;
	public static int[] raceElements;
	public static int[] activeTable;
	public static int[] activeMenu;
	public static int lastX;
	public static int lastY;
	public static int mapX;
	public static int mapY;
	public static int mapWidth;
	public static int mapHeight;
	public static Image[][] frameImages;
	public static int[] tileOffsets;
	public static byte[] mapData;
	public static byte[] deltaTable;
	public static int startMarkerX;
	public static int startMarkerY;
	public static int finishMarkerX;
	public static int finishMarkerY;
	public static int needleDx;
	public static int needleDy;
	public static int[] gaugeInfo;
	public static Image gaugeImage;
	public static int gaugeCenterX;
	public static int gaugeCenterY;
	public static int gaugeX;
	public static int gaugeY;
	public static int gaugeMinAngle;
	public static int gaugeMaxAngle;
	public static int gaugeStyle;
	public static int needleLength;
	public static int[] curveTable;
	public static int[] curveWidths;
	public static int curveIndex;
	public static int nextCurveStart;
	public static int curveWidth;
	public static boolean inCurve;
	public static boolean commandPending;
	public static int gaugeMax;
	public static int gaugeScale;
	public static int gaugeValue;
	public static int[] rowOffsets;
	public static int[] dialogNodes;
	public static int carImageSet;
	public static int[] hudGroup;
	public static int[] carStats;
	public static int accelRate;
	public static int brakeRate;
	public static int offsetStart;
	public static int offsetEnd;
	public static int gripFactor;
	public static int steerRate;
	public static int dragTotal;
	public static int dragLinear;
	public static int dragQuad;
	public static int gravity;
	public static int gravityScaled;
	public static int frictionScale;
	public static int maxSpeed;
	public static long lastTickTime;
	public static long lastFrameTime;
	public static int sampleCount;
	public static int[] speedLut;
	public static int loadingBar;
	public static int loadingBarEnd;
	public static int loadingGroup;
	public static int loadingScreen;
	public static int carPosition;
	public static int buildPosition;
	public static int[] colorTable;
	public static int[] currentElements;
	public static int activeStyle;
	public static int headingTarget;
	public static int visibleStart;
	public static int visibleEnd;
	public static final short[] segmentTable;
	public static int cosValue;
	public static int sinValue;
	public static int[] trackData;
	public static int trackBase;
	public static boolean wrapped;
	public static boolean dirtyFlag;
	public static boolean cameraLocked;
	public static int projectedX;
	public static int projectedY;
	public static int defaultStyle;
	public static int[] imageSetInfo;
	public static Image[][] imageFrames;
	public int[] currentMenu;
	public int screenId;
	public int menuCursor;
	public int[] menuCommands;
	public boolean levelLoaded;
	public int statusFlags;
	public ResourceLoader midlet;

    /**
     * Builds a race from row levelRow of levelData, which has 10 shorts per row: 0 (low 3 bits)
     * race type, 3 target, 4 start segment, 5 finish segment, 7 car, 8 pace speed. Progress rises
     * 5 to 100 as the stages finish.
     */
    private void loadLevel() {
        gaugeValue = 0;
        inGame = false;
        cameraX2 = 0;
        cameraY2 = 0;
        levelSpeed = levelData[levelRow * 10 + 8];
        direction = 1;
        crashTimer = 0;
        ammo = 0;
        digitD = 0;
        digitA = 0;
        digitB = 0;
        angle = 0;
        energy = 0;
        gameOver = false;
        // Only the low 3 bits of column 0 give the race type, 0 to 7.
        raceType = levelData[levelRow * 10 + 0] & 7;
        resetElements(introFrames, 0, true);
        // The intro elements are reset and their reference dropped before the 2500-entry race
        // array is allocated, so both arrays need not be held at once.
        introFrames = null;
        setLoadingProgress(5);
        stopAudio();
        resetState();
        musicPlaying = false;
        setLoadingProgress(10);
        raceElements = new int[2500];
        resetElements(raceElements, 0, false);
        currentElements = raceElements;
        loadingScreen = addElement(currentElements, 655618);
        currentElements[loadingScreen + 7] = 320;
        currentElements[loadingScreen + 8] = 240;
        currentElements[loadingScreen + 9] = 3756108;
        currentElements[loadingScreen + 4] = 1;
        int[] loadingParts = findGroup(currentElements, 222);
        loadingGroup = loadingParts[0];
        loadingBar = loadingParts[1];
        loadingBarEnd = loadingParts[2];
        // Minus binds tighter than the shift, so this is (154 - width) << 8: a bar 100 wide starts
        // at 54 << 8 = 13824.
        currentElements[loadingBar + 2] = 154 - currentElements[loadingBar + 8] << 8;
        int backdrop = addElement(raceElements, 655680);
        raceElements[backdrop + 1] = 0;
        raceElements[backdrop + 2] = 0;
        raceElements[backdrop + 5] = 0;
        raceElements[backdrop + 7] = 0;
        raceElements[backdrop + 8] = 0;
        raceElements[backdrop + 9] = -1;
        raceElements[backdrop + 4] = 1;
        startSegment = levelData[levelRow * 10 + 4];
        finishSegment = levelData[levelRow * 10 + 5];
        // The ring holds 131376 / 12 = 10948 segments of 12 entries, so this folds the finish
        // segment into that range. It is taken before the decrement below, so the map marker uses
        // the undecremented value.
        finishPosition = finishSegment % 10948;
        if (levelData[levelRow * 10 + 6] == 9) {
            finishSegment--;
        }
        playerState[5] = startSegment;
        fuel = 0;
        comboCount = 0;
        sampleCount = 0;
        lastTickTime = 0L;
        lastFrameTime = 0L;
        playerState[4] = 0;
        // Each segment has 12 track entries, so segment 100 starts at entry 1200.
        playerState[3] = playerState[5] * 12;
        carPosition = playerState[3];
        carImageSet = playerModels[playerState[7]];
        carSprite = addSprite(raceElements, 0, 0, 0, 11, carImageSet, 917761, 1);
        if (carMeshIds[playerState[7]] != -1) {
            carDetailSprite = addSprite(raceElements, 0, 0, carSprite, 11, carMeshIds[playerState[7]], 917761, 1);
        } else {
            carDetailSprite = -1;
        }
        carBaseSprite = addSprite(raceElements, 0, 0, carSprite, 0, 61, 917761, 0);
        // centred horizontally on the car, 12 pixels below the car's height
        int baseWidth = raceElements[carBaseSprite + 7];
        int baseHeight = raceElements[carBaseSprite + 8];
        int carWidth = raceElements[carSprite + 7];
        int carHeight = raceElements[carSprite + 8];
        raceElements[carBaseSprite + 1] = carWidth - baseWidth >> 1;
        raceElements[carBaseSprite + 2] = 12 + carHeight - baseHeight;
        overlaySprite = addSprite(raceElements, 0, 0, 0, 0, 71, 917761, 0);
        overlaySpriteAlt = addSprite(raceElements, 0, 0, 0, 4, 71, 917761, 0);
        loadImageSet(carImageSet, 0);
        int car = playerState[7];
        int statsRow = car * 10;
        offsetStart = -41;
        offsetEnd = -40;
        // With stat 180: (180 << 10) = 184320, / 9 = 20480, / 25 = 819.
        maxSpeed = (carStats[statsRow + 1] << 10) / 9 / 25;
        accelRate = carStats[statsRow + 3] * 1;
        brakeRate = carStats[statsRow + 2] * 16 / 100;
        // 131072 is 1 << 17, so a stat of 5 becomes 65536, which is 0.5 with 17 fractional bits.
        gripFactor = carStats[statsRow + 4] * 131072 / 10;
        // A percentage in the same 17-bit format: 50 becomes 65536.
        dragLinear = (carStats[statsRow + 6] << 17) / 100;
        dragQuad = (carStats[statsRow + 7] << 17) / 100;
        dragTotal = dragLinear + dragQuad;
        gravity = carStats[statsRow + 8];
        gravityScaled = gravity << 17;
        frictionScale = carStats[statsRow + 9];
        // A full turn is 262144 units, so 90 becomes 65536.
        steerRate = carStats[statsRow + 5] * 262144 / 360;
        speedLut = ResourceLoader.loadTable(carStats[statsRow + 0]);
        if (car == 5) {
            gaugeMax = 250;
            // 204 / 256 is about 0.8, against 256 / 256 for the 150 gauge.
            gaugeScale = 204;
        } else {
            gaugeMax = 150;
            gaugeScale = 256;
        }
        setLoadingProgress(15);
        prepareTrack(false);
        // wait until the track data around the start position is loaded
        while (!loadTrackChunk(playerState[3])) {}
        setLoadingProgress(29);
        // track data is a ring buffer of 131376 entries
        int xOffset = carPosition + 0;
        // When the window has wrapped, an entry that lies before trackBase belongs to the next lap
        // of the ring. Adding 131376 keeps offset - trackBase from going negative.
        if (wrapped && xOffset < trackBase) {
            xOffset += 131376;
        }
        playerState[0] = trackData[xOffset - trackBase] << 4;
        int zOffset = carPosition + 2;
        if (wrapped && zOffset < trackBase) {
            zOffset += 131376;
        }
        playerState[2] = trackData[zOffset - trackBase] << 4;
        int headingOffset = carPosition + 4;
        if (wrapped && headingOffset < trackBase) {
            headingOffset += 131376;
        }
        // Masking to 16 bits first stops a negative stored value from sign-extending before the
        // shift. 65535 becomes 524280.
        playerState[6] = (trackData[headingOffset - trackBase] & 0xffff) << 3;
        playerState[1] = trackHeight(playerState[0], playerState[2], playerState[3]);
        headingTarget = playerState[6];
        activeStyle = defaultStyle;
        updateCamera();
        placeCamera(playerState[0], playerState[1], playerState[2], curveValue, focusX);
        curveIndex = 0;
        // curveTable holds (start segment, width index) pairs. The first curve starting after the
        // car is chosen. If none does, curveIndex stays at the first pair.
        for (int k = 0; k < curveTable.length; k += 2) {
            if (curveTable[k + 0] > playerState[5]) {
                curveIndex = k;
                break;
            }
        }
        nextCurveStart = curveTable[curveIndex + 0];
        curveWidth = curveWidths[curveTable[curveIndex + 1]];
        inCurve = false;
        bonusActive = false;
        reversing = false;
        setLoadingProgress(30);
        setLoadingProgress(35);
        buildScene();
        setLoadingProgress(40);
        if (segmentTable != null) {
            updateCamera();
            visibleStart = 0;
            visibleEnd = 0;
            int pos;
            // The build starts two segments (24 entries) behind the car, wrapping below zero back
            // into the ring.
            if ((pos = carPosition - 24) < 0) {
                pos += 131376;
            }
            for (int k = 0; k < 32; k++) {
                buildSegment(pos, 0);
                pos += 12;
                if (pos >= 131376) {
                    pos -= 131376;
                }
            }
            // 32 segments of 12 entries cover -24 to +360, so buildPosition is the first segment
            // not yet built.
            buildPosition = carPosition + 360;
            if (buildPosition >= 131376) {
                buildPosition -= 131376;
            }
        }
        setLoadingProgress(75);
        // Slot 0 of an element array holds the next free offset. It is read here before more
        // elements are added.
        clipStart = raceElements[0];
        hudGroup = findGroup(raceElements, 223);
        int mapElement = hudGroup[4];
        mapX = raceElements[mapElement + 1] + 0;
        mapY = raceElements[mapElement + 2] + 0;
        mapWidth = raceElements[mapElement + 7];
        mapHeight = raceElements[mapElement + 8];
        // A sentinel no map position equals, so the first comparison always counts as a move.
        lastX = Integer.MAX_VALUE;
        lastY = Integer.MAX_VALUE;
        if (tileOffsets == null) {
            tileOffsets = ResourceLoader.loadTable(117);
        }
        int target = levelData[levelRow * 10 + 3];
        if (raceType == 2) {
            target = bestValues[levelRow];
        }
        // split the target value into digits for the HUD
        int digit = 0;
        // Digit elements are 14 ints apart. With raceType 0, or a target of 32767, they are all
        // hidden. The element at hudGroup[2] is shown but takes no digit.
        for (int el = hudGroup[1]; el <= hudGroup[3]; el += 14) {
            if (raceType != 0 && target != 32767) {
                raceElements[el + 4] = 1;
                if (el != hudGroup[2]) {
                    raceElements[el + 9] = target / digitDivisors[digit];
                    target %= digitDivisors[digit];
                    digit++;
                }
            } else {
                raceElements[el + 4] = 0;
            }
        }
        raceElements[hudGroup[12] + 4] = 0;
        int gaugeSet;
        Image image;
        if ((gaugeSet = gaugeInfo[playerState[7] * 6 + 0]) == -1) {
            image = null;
        } else {
            loadImageSet(gaugeSet, 0);
            image = imageFrames[imageSetInfo[gaugeSet + 7]][0];
        }
        gaugeImage = image;
        raceElements[hudGroup[13] + 1] += raceElements[hudGroup[12] + 7];
        raceElements[hudGroup[13] + 2] += raceElements[hudGroup[12] + 8];
        gaugeCenterX = gaugeImage.getWidth() >> 1;
        gaugeCenterY = gaugeImage.getWidth() >> 1;
        gaugeX = gaugeInfo[playerState[7] * 6 + 3];
        gaugeY = gaugeInfo[playerState[7] * 6 + 4];
        // 7/20 of the gauge width: 100 pixels gives 35.
        needleLength = gaugeImage.getWidth() * 7 / 20;
        gaugeMinAngle = gaugeInfo[playerState[7] * 6 + 1];
        gaugeMaxAngle = gaugeInfo[playerState[7] * 6 + 2];
        gaugeStyle = gaugeInfo[playerState[7] * 6 + 5];
        // walk the map path to find the start and finish marker positions
        int markX = 215;
        int markY = 244;
        int trackPos = 0;
        int step = 0;
        // Each mapData step covers 8 segments and moves the pen by a (dx, dy) pair from
        // deltaTable, with dy negated. A marker keeps the last point whose trackPos is at or below
        // its segment. For startSegment 20, points 0, 8 and 16 qualify, so the marker sits two
        // steps in.
        while (step < mapData.length) {
            if (trackPos <= startSegment) {
                startMarkerX = markX;
                startMarkerY = markY;
            }
            if (trackPos <= finishPosition) {
                finishMarkerX = markX;
                finishMarkerY = markY;
            }
            markX += deltaTable[mapData[step] << 1];
            markY += -deltaTable[(mapData[step] << 1) + 1];
            step++;
            trackPos += 8;
        }
        cameraLocked = false;
        dirtyFlag = true;
        // Read before addGroup, so the index points at the first element of the new group.
        bannerIndex = raceElements[0];
        addGroup(raceElements, 211, 917761, 0);
        raceElements[bannerIndex + 1] = 312 - raceElements[bannerIndex + 7];
        raceElements[bannerIndex + 2] = 60;
        bannerAltIndex = raceElements[0];
        addGroup(raceElements, 221, 917761, 0);
        raceElements[bannerAltIndex + 1] = 312 - raceElements[bannerIndex + 7];
        raceElements[bannerAltIndex + 2] = 60;
        clipLimit = raceElements[0];
        clipEnd = hudGroup[8];
        setLoadingProgress(90);
        altIndex = -1;
        gear = -1;
        flashState = 0;
        setLoadingProgress(97);
        setClearColor(16777215);
        setLoadingProgress(100);
        initHud();
        hasItems = false;
        showPace = false;
        replaying = false;
        finishing = false;
        finished = false;
        ended = false;
        // Same scaling as maxSpeed. A positive pace sets up pace mode. Zero or less marks the race
        // as already ended and finished.
        savedSpeed = (levelData[levelRow * 10 + 8] << 10) / 9 / 25;
        if (savedSpeed > 0) {
            distance = 0;
            baseSegment = playerState[5];
            segmentIndex = 0;
            lastSegmentSteer = 5;
            replaying = true;
            showPace = true;
            hasItems = true;
            savedSpeed = (levelData[levelRow * 10 + 8] << 10) / 9 / 25;
            // The check above keeps this from dividing by zero. savedSpeed 819 gives 496000 /
            // 20475 = 24.
            segmentLength = 496000 / (25 * savedSpeed);
        } else {
            int[] bonusParts = findGroup(raceElements, 221);
            bonusTimer = -1;
            bonusIndexP = bonusParts[0];
            bonusIndexQ = bonusParts[1];
            bonusIndexR = bonusParts[2];
            ended = true;
            finishing = true;
            finished = true;
        }
        if (hasItems) {
            int[] panelParts;
            panelLast = (panelParts = findGroup(raceElements, 228))[3];
            panelFirst = panelParts[0];
            if (showPace) {}
            countdown = 75;
        }
        if (gameMode == 1) {
            // Mode 1 scripts are numbered from level row 12, so levelRow must be at least 12.
            // scriptOffsets holds (start, length) pairs, and the length must fit decodeBuffer.
            int script = levelRow - 12;
            int scriptStart = scriptOffsets[(script << 1) + 0];
            int scriptLength = scriptOffsets[(script << 1) + 1];
            for (int k = 0; k < scriptLength; k++) {
                decodeBuffer[k] = levelBytes[scriptStart + k];
            }
            dataLength = scriptLength;
            scriptState = 1;
            bonusTime = 1000;
        } else {
            scriptState = 0;
        }
        if (raceType == 0) {
            // The target is mapped linearly across the gauge sweep, taking 150 as full scale, in
            // 1024 units per turn. The closing << 8 applies to the whole sum and gives 262144
            // units per turn. With target 75, min 0 and max 270: 76800 * 270 / 150 / 360 = 384,
            // then << 8 = 98304, which is half the sweep.
            int heading = (levelData[levelRow * 10 + 3] << 10) * (gaugeMaxAngle - gaugeMinAngle) / 150 / 360 + (gaugeMinAngle << 10) / 360 << 8;
            setHeading(heading);
            needleDx = -(cosValue * needleLength >> 16);
            needleDy = -(sinValue * needleLength >> 16);
        }
        if (carSprite > 0) {
            raceElements[carSprite + 9] = 5;
            projectPoint(playerState[0], playerState[1], playerState[2]);
            moveElement(raceElements, carSprite, projectedX, projectedY, 20);
        }
        lastTick = -1;
        pauseTimer = 0;
        bitOffset = 0;
        blinkTimer = 2;
        if (scriptState == 1) {
            currentPos = playerState[5];
            prevPhase = currentPos;
            prevSample = prevPhase;
            endPos = prevPhase;
            offsetZ = 0;
            offsetX = 200;
            offsetY = 236;
        }
        showMessage(false);
        ResourceLoader.finishLoading();
        dialogNodes = null;
    }

    /**
     * Releases the race's images, elements and scene and resets state. clipStart is set to
     * clipLimit before the element array is dropped.
     */
    private void unloadLevel() {
        hudGroup = null;
        rowOffsets = null;
        releaseImageSet(carImageSet, true);
        releaseImageSet(carMeshIds[playerState[7]], true);
        resetElements(raceElements, 0, false);
        clipStart = clipLimit;
        releaseScene();
        resetState();
        raceElements = null;
        gaugeImage = null;
        releaseImageSet(gaugeInfo[playerState[7] * 6 + 0], true);
        frameImages = new Image[4][7];
        System.gc();
        colorTable = null;
        currentElements = null;
        hudGroup = null;
    }

	private void drawToggleLabel(int modIdx) {
        // Menu entries take 4 ints each after a 4-int header.
        int idx = 4 + modIdx * 4;
        int scs = currentMenu[idx + 2];
        // top byte: number of strings, low 24 bits: address of the first string
        int addr = scs & 0xFFFFFF;
        int len = scs >> 24;

        // skip to the last string of the entry
        for (int i = 0; i < len - 1; i++) {
            // The top 16 bits of a string's first entry give its length in entries, which is how
            // far to jump.
            addr += (activeTable[addr] >> 16);
        }
        int ga = currentMenu[idx + 3] & 15;

        // Setting 15 is the language toggle, which shows a language label instead of on or off.
        if (ga == 15) {
			int text = (englishLanguage ? 244 : 245);
            setText(activeTable, addr, getLabel(text), 0);
        } else {
            // on or off label for the setting
            setText(activeTable, addr, getLabel(midlet.getSetting(ga) != 0 ? 225 : 226), 0);
        }
    }

	/**
	 * Commands with bit 30 clear are dispatched on their high 16 bits, with the low 16 bits as the
	 * argument. Commands with bit 30 set are dispatched on everything but the low byte. The two
	 * break cases fall through to start a race with selectedCar.
	 */
	private void handleCommand(int commandId) {
        commandPending = false;
        int idx;
        // These three ids unload the level first, then go on through the normal dispatch.
        if (commandId == 0x40218 || commandId == 0x40188 || commandId == 0x401AC) {
            restartLevel();
        }
        if ((commandId & 0x40000000) == 0) {
            switch (commandId & 0xFFFF0000) {
                case 0x00010000:
                    // The low bit of the command gives the value of setting 1.
                    midlet.setSetting(1, commandId & 1);
                    midlet.setSetting(4, 60);
                    setMode(2);
                    return;

                case 0x00040000: // open another screen
                    setScene(commandId & 0xFFFF);
                    return;

                case 0x00080000: // back
                    popState();
                    return;

                case 0x00100000: // remember the cursor position
                    if ((commandId & 0xFFFF) > 0)
                    {
                        menuCursor = (commandId & 0xFFFF);
                    }
                    applyEntry(this.menuCursor);
                    return;

                case 0x00800000:
                    selectTrack();
                    return;

                case 0x02000000:
                    initTrackState();
                    resetStack();
                    needsRedraw = true;
                    restart();
                    return;
            }
        }
        switch (commandId & 0xFFFFFF00) {
            case 0x40000100:
                returnToMenu();
                return;

            case 0x40000200:
                break;

            case 0x40000300:
                setMode(lastCommand);
                activeMenu = raceElements;
                dialogNodes = null;
                showMessage(true);
                return;

            case 0x40000400: { // toggle a setting
                idx = commandId & 0xFF;
                if (idx != 15) {
                    if(midlet.getSetting(idx) > 0) {
                        midlet.setSetting(idx, 0);
                    }
                    else {
                        midlet.setSetting(idx, 1);
                        switch (idx) {
                            case 1:
                                musicPlaying = false;
                                break;
                            case 2:
                                vibrate((long) 800);
                                break;
                            default:
                                break;
                        }
                    }
                }
                else {
                    englishLanguage = !englishLanguage;
                }
                needsRedraw = true;
                // redraw the label to show the new state
                drawToggleLabel(this.menuCursor);
                return;
            }

            case 0x40000500:
                setLanguage(menuCursor, true);
                lastEvent = -1;
                if(screenId == 0xA4) {
                    setScene(0xC4);
                    return;
                }
                needsRedraw = true;
                popState();
                return;

            case 0x40000600: // car select
                selectedCar = carTypes[commandId & 0xFF];
                levelRow = 0;
                // Each game mode owns a block of levelCounts[mode] rows, and the search starts at
                // this mode's block. A row for the selected car must exist in or after it.
                for (int i = 0; i < gameMode; i++) {
                    levelRow += levelCounts[i];
                }
                for (;; levelRow++) {
                    if (levelData[levelRow * 10 + 7] == selectedCar) {
                        break;
                    }
                }

                setScene(unlocked[selectedCar] ? 0x01E0 : 0x0250);
                return;

            case 0x40000700: // game mode select
                // Only the low 2 bits are used, giving modes 0 to 3.
                gameMode = commandId & 3;
                setScene(gameMode == 2 && !hasExtraLevels ? 0x0260 : 0x01F4);
                return;

            case 0x40000800:
                if (gameMode == 0) {
                    setScene(0x130);
                }
                else if (gameMode == 1) {
                    setScene(0x154);
                }
                else {
                    setScene(0x170);
                }
                return;

            case 0x40000900:
                // This reads as (mode is neither 0 nor 1) || !canContinue.
                if (gameMode != 0 && gameMode != 1 || !canContinue) {
                    menuCommands[0] = 536;
                    setScene(0x01F4);
                    return;
                }
                setScene(0x0240);
                return;

            case 0x40000A00:
                if (lastEvent == 2) {
                    setScene(0x110);
                }
                else {
                    setScene(0x0120);
                }
                return;

            case 0x40000B00:
                // For any other lastEvent this command changes nothing.
                if (lastEvent == 2 || lastEvent == 4)  {
                    setScene(0x110);
                }
                else if (lastEvent == 3) {
                    setScene(0x0120);
                }
                return;

            case 0x40000C00:
                resetStack();
                restart();
                return;

            case 0x40000D00:
                openUrl(labels[2]);
                return;

            case 0x40000E00:
                unloadLevel();
                break;

			case 0x40000F00:
                beginLoadThread(3);
                return;

            default:
                return;
        }
		playerState[7] = selectedCar;
		setMode(0x2000);
	}

	private void restartLevel() {
		unloadLevel();
		levelLoaded = false;
		// Bits 12 to 15 of statusFlags equal to 1 means the tables are rebuilt too.
		if ((statusFlags & 0x0000F000) == 0x00001000) {
			initTables();
		}
		return;
	}

	/**
	 * Returns false when the top nibble of statusFlags is 0 or 1. Otherwise it returns true, and
	 * also goes back to the menu when bits 12 to 15 equal 2.
	 */
	private boolean checkPendingAction() {
        resetTimers();
		int flags = statusFlags;
		int masked = flags & 0xF0000000;
		if (masked == 0 || masked == 0x10000000) {
			return false;
		}
		if ((flags & 0x0000F000) == 0x00002000) {
			returnToMenu();
		}
		return true;
	}

	private void returnToMenu() {
		// Does nothing outside a race, so it can be called whatever the state.
		if (!inGame) {
			return;
		}

		stopAudio();

		clearQueue();

		if (dialogNodes != null) {
			// The saved first node goes back into activeMenu before the saved copy is dropped.
			activeMenu[0] = dialogNodes[0];
			dialogNodes = null;
		}

		updateSoundState(false);
		setScene(0x80);
		return;
	}
}
