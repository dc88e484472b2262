import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
	public static int state;
	public static boolean isRendering;
	public static int[] menuOptions;
	public static int[] frameBuffer;
	public static int frameCounter;
	public static int[] carData;
	public static Texture2D mainTexture;
	public static Graphics3D graphics3D;
	public static Camera camera;
	public Appearance appearance;
	public Appearance appearance2;
	public static Background background;
	public static TriangleStripArray stripArray;
	public static VertexArray vertexArray;
	public static VertexArray colorArray;
	public VertexBuffer vertexBuffer;
	public Node[] nodes;
	public static PolygonMode polygonMode;
	public static CompositingMode compositingMode;
	public Mesh[] meshes;
	public static Transform cameraTransform;
	public int offsetX2;
	public int frameCount;
	public int cursor;
	public static final short[] vertexPositions;
	public static final byte[] vertexBytes;
	public static final short[] uvShorts;
	public static int activeCount;
	public static int timer;
	public static int playerIndex;
	public static int brakeIndex;
	public static int[] checkpoints;
	public static int crashTimer;
	public static boolean blinking;
	public static boolean needsRedraw;
	public static int lastEvent;
	public static int[] prevStack;
	public static boolean englishLanguage;
	public static boolean hasExtraLevels;
	public static final int[] levelCounts;
	public static int[] carTypes;
	public static int levelIndex;
	public static String[] labels;
	public static String[] menuUrls;
	public static String[] labels2;
	public static int currentPage;
	public static int currentLevel;
	public static int levelIndex2;
	public static short[] levelData;
	public static short[] bestValues;
	public static boolean[] unlocked;
	public static int ammo2;
	public static int energy2;
	public static int mode;
	public static boolean canContinue;
	public static boolean musicOn;
	public static boolean newBestFlag;
	public static int pendingIndex;
	public static int endValue;
	public static int columnOffset;
	public static int scrollX;
	public static int direction;
	public static int cameraX2;
	public static GameScreen instance;
	public static boolean gameOver;
	public static boolean bonusActive;
	public static int cameraY2;
	public static boolean reversing;
	public static boolean inGame;
	public static int playerIndex2;
	public static int gearIndex;
	public static int cursorIndex;
	public static int focusIndex;
	public static int altIndex;
	public static int gear;
	public static int flashState;
	public static int hitCount;
	public static int[] carSpecs;
	public static int[] bumpTable;
	public static boolean braking;
	public static int headerId;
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
	public static int lapCount;
	public static boolean finishing;
	public static boolean finished;
	public static int itemX;
	public static int itemY;
	public static int countdown;
	public static boolean hasItems;
	public static final int[] playerState;
	public static int lastSpeed;
	public static int speedIndex;
	public static int[] playerModels;
	public static int[] carMeshIds;
	public static int focusX;
	public static int posOffset;
	public static int curveValue;
	public static int[] steerAngles;
	public static int comboCount;
	public static int[] slipTable;
	public static int[] cornerIds;
	public static int[] accelTable;
	public static int fuel;
	public static int driftOffset;
	public static int clipStart;
	public static int clipEnd;
	public static int clipLimit;
	public static int clipOffset;
	public static final int[] levelBonus;
	public static boolean replaying;
	public static boolean pausedFlag;
	public static int stepX;
	public static int stepZ;
	public static int segmentIndex;
	public static int stepHeading;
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
	public static long elapsedMillis;
	public static int prevSample;
	public static int audioState;
	public static int prevPhase;
	public static int nextPhase;
	public static int endPos;
	public static int currentPos;
	public static int dataLength;
	public static int offsetX;
	public static int offsetY;
	public static int offsetZ;
	public static byte[] levelBytes;
	public static int[] tileIndices;
	public static final int[] commandMap;
	public static int[] introFrames;
	public static int[] clipTable;
	public static int[] popupMenu;
	public static int[] activeTable;
	public static int[] activeMenu;
	public static int firstValue;
	public static int cachedValue;
	public static int contentBottom;
	public static int contentTop;
	public static int scrollOffset;
	public static int lastScroll;
	public static int scrollLimit;
	public static int lastPanel;
	public static int elapsedMs;
	public static int animTime;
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
	public static int[] trackHeights;
	public static Image buttonImage;
	public static int buttonX;
	public static int buttonY;
	public static int anchorX;
	public static int anchorY;
	public static int boxLeft;
	public static int boxRight;
	public static int boxTop;
	public static int hitRadius;
	public static int[] lapTimes;
	public static int[] animFrames;
	public static int[] bitmapOffsets;
	public static int[] curveWidths;
	public static int curveIndex;
	public static int curveCenter;
	public static int curveHalfWidth;
	public static boolean inCurve;
	public boolean tooSmall;
	public String playerName;
	public String[] sizeLines;
	public static int accumulator;
	public static int pendingKeys;
	public static int pendingKeysAlt;
	public static boolean frameBusy;
	public static boolean cursorMoved;
	public boolean secondPressed;
	public static int renderMode;
	public static int throttle;
	public static int[] sfxIds;
	public static int slideTime;
	public static int gaugeMax;
	public static int brakeForce;
	public static int gaugeValue;
	public static int[] rowOffsets;
	public static int[] dialogNodes;
	public static int currentLap;
	public static int rowSpan;
	public boolean introDone;
	public static int mapIndex;
	public static int[] layoutIndices;
	public static int helpMessage;
	public static int[] cornerIds2;
	public static int dragLinear;
	public static int dragQuad;
	public static int offsetStart;
	public static int offsetEnd;
	public static int boostStrength;
	public static int steerScale;
	public static int engineForce;
	public static int accelX;
	public static int accelY;
	public static int gravity;
	public static int gravityScaled;
	public static int drag;
	public static int frictionScale;
	public static long worldX;
	public static long worldZ;
	public static long lastTickTime;
	public static long lastFrameTime;
	public static int heading;
	public static int sampleCount;
	public static int steerOffset;
	public static long engineDrive;
	public static long brakeDrive;
	public static int sideSlip;
	public static int[] speedLut;
	public static int leftIndex;
	public static int rightIndex;
	public static int seatTop;
	public static int bottomMarker;
	public static int carPosition;
	public static int cameraPosition;
	public static int[] colorTable;
	public static int[] edgeStart;
	public static int[] colors;
	public static int[] edgeFlags;
	public static int[] activeData;
	public static final short[] sqrtTable;
	public static int sinPitch;
	public static int cosYaw;
	public static int sinYaw;
	public static int cosPitch;
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	public static int groundColor;
	public static int headingTarget;
	public static int[] lookupA;
	public static int fogStart;
	public static int fogEnd;
	public static int segmentIndex2;
	public static int lastTurn;
	public static int turnDirection;
	public static final short[] trigTable;
	public static int cosValue;
	public static int cosCache;
	public static int[] trackData;
	public static int decodedCount;
	public static int dataBase;
	public static boolean wrapped;
	public static int shiftBits;
	public static int blockSize;
	public static int[] initialDeltas;
	public static final int[] prevValues;
	public static int[][] huffmanLengths;
	public static final int[][] modelPoints;
	public static short[] segmentFlags;
	public static int[] bitWidths;
	public static byte[] streamData;
	public static int frameOffset;
	public static boolean streamEnded;
	public static int blockIndex;
	public static int bitBuffer;
	public static int bitsConsumed;
	public static int bitCount;
	public static int streamPos;
	public static int[] lookupC;
	public static int tempA;
	public static int tempB;
	public static int tempC;
	public static boolean dirtyFlag;
	public static boolean loadAborted;
	public static boolean cameraLocked;
	public static int cameraMode;
	public static int rightX;
	public static int cameraZoom;
	public static int zoomTarget;
	public static int zoomStep;
	public static int panX;
	public static int panY;
	public static String[] textLines;
	public static int[] elementData;
	public static Image[][] imageFrames;
	public static int[][] frameOffsets;
	private static Font[] fonts;
	private static int fontCount;
	private static String[] fontCharsets;
	private static int labelIndex;
	public static int lutSize;
	public static final byte[] pngHeader;
	public static final byte[] pngEndChunk;
	public static final byte[] pngChunkBytes;
	public static int[] crcTable;
	public int[] currentMenu;
	public int screenId;
	public int cursorIndex2;
	public int[] menuCommands;
	public int[] returnTargets;
	public int actionCount;
	public int[] resourceIds;
	public int[] eventQueue;
	public static final String[] fileExtensions;
	public static final String[] mediaMimeTypes;
	private Player[] players;
	private InputStream[] inputStreams;
	private int[] sourceKinds;
	private short[] keyHoldTimes;
	private short[] useCounts;
	private boolean[] loopFlags;
	private int preparedCount;
	private int bufferedBytes;
	public int frameRate;
	private int loopsRemaining;
	public int pendingCount;
	public int previousState;
	private long pausedAt;
	public long elapsedMillis2;
	public boolean dirty2;
	public boolean pausePending;
	public boolean hidden;
	private int loadIndex;
	public Thread gameThread;
	public Object loadLock;
	public boolean initialized;
	private int lastIndex;
	private boolean loading;
	/**
	 * bitMasks[n] is 1 << n for n from 0 to 25, the same 26 entries that flagCodes holds.
	 */
	private static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
			65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432 };
	private int[] flagCodes;
	public long pendingKeys2;
	public long clearedKeys;
	public long heldKeys;
	private int keyBuffer;
	private int[] keyCodes;
	private int keyCount;
	public int keyFlags;
	public int loadProgress;
	public boolean dirty3;
	public boolean loadAborted2;
	public static final byte[] pngFooter = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0,
			0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83,
			0, 64, -26, -40, 102 };
	private static int[] crcTable2;
	public int statusFlags;
	public ResourceLoader loader;
	private Graphics backBuffer;
	public int viewWidth;
	public int viewHeight;

	static {
		fileExtensions = new String[] { "mid", "wav", "amr", "mmf", "spf", "mp3", "bin" };
		// Entries line up by index with fileExtensions. "bin" has no MIME type, so extension index
		// 6 has no counterpart here.
		mediaMimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg" };
		pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0,
				0, 0 };
		pngEndChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		pngChunkBytes = new byte[] { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
		lutSize = 256;
		carPosition = 0;
		cameraPosition = 0;
		// The table has one more entry than lutSize (256), so index 256 is in range. trigTable
		// likewise has 2049 entries, so index 2048 is valid.
		sqrtTable = new short[257];
		lookupA = new int[2688];
		fogStart = 0;
		fogEnd = 0;
		lastTurn = 0;
		turnDirection = 0;
		trigTable = new short[2049];
		trackData = new int[992];
		dataBase = -10000;
		shiftBits = 2;
		// 1 << 2 = 4.
		blockSize = 1 << shiftBits;
		prevValues = new int[12];
		huffmanLengths = new int[12][];
		modelPoints = new int[1][];
		lookupC = new int[10752];
		tempA = 0;
		tempB = 0;
		tempC = 0;
		dirtyFlag = false;
		loadAborted = false;
		cameraLocked = false;
		zoomStep = 0;
		panX = 0;
		panY = 0;
		lastEvent = -1;
		englishLanguage = true;
		// 12 + 12 + 6 = 30, the length of bestValues.
		levelCounts = new int[] { 12, 12, 6 };
		levelIndex = -1;
		bestValues = new short[30];
		unlocked = new boolean[6];
		bonusActive = false;
		reversing = false;
		inGame = false;
		musicPlaying = false;
		playerState = new int[9];
		focusX = 614;
		posOffset = 13107;
		curveValue = 396;
		levelBonus = new int[] { 600, 60, 10, 1 };
		decodeBuffer = new byte[1000];
		audioState = 0;
		commandMap = new int[] { 257 };
		popupMenu = new int[64];
		firstValue = 0;
		cursorMoved = false;
		currentLap = -1;
		helpMessage = -1;
		// tuningLabels and tuningSteps both have 12 entries and pair up by index.
		String[] tuningLabels = { "Vert angle", "Chase dist", "Mass", "Resist", "Drag", "Grip", "SteerLock", "StiffFront",
				"StiffRear", "Hill height %", "AutoBrake Grace MS", "AutoBrake Factor" };
		int[] tuningSteps = { 35, 1, 10, 655360, 13107, 13107, 35, 1, 1, 10, 10, 10 };
		frameBuffer = new int[512];
		frameCounter = 0;
		cameraTransform = new Transform();
		// 78, 104 and 52 are 26 × 3, 26 × 4 and 26 × 2. They hold the same 26 vertices (two rows
		// of 13) as positions, color bytes and texture coordinates.
		vertexPositions = new short[78];
		vertexBytes = new byte[104];
		uvShorts = new short[52];
		new Transform();
	}

	/**
	 * Returns null when the resource cannot be read or parsed. The caller stores that result as
	 * is.
	 */
	private Mesh loadMesh(final int resourceIndex)
	{
		Object3D[] objects;
		Mesh mesh;
		int n;
		try
		{
			objects = Loader.load(ResourceLoader.loadBytes(resourceIndex), 0);
			mesh = null;
			n = 0;
		}
		catch (Exception ex)
		{
			return null;
		}

		// the last object that is a Mesh wins
		for (; n < objects.length; ++n)
		{
			try
			{
				// Objects that are not a Mesh throw ClassCastException here and are skipped.
				mesh = (Mesh) objects[n];
			}
			catch (Exception ex2) {}
		}
		// At least one loaded object must be a Mesh; otherwise mesh is still null at this call.
		mesh.setAppearance(0, this.appearance);
		return mesh;
	}

	/**
	 * The sprite is scaled (true) and takes the texture's image, with the default crop covering
	 * the whole image.
	 */
	private static Node createSprite(final Texture2D texture2D, final Appearance appearance) {
		return new Sprite3D(true, texture2D.getImage(), appearance);
	}

	public GameScreen(final ResourceLoader loader) throws IOException
	{
		// Passing false keeps keyPressed and keyReleased events delivered alongside the polled key
		// state.
		super(false);
		this.loader = loader;
		this.loadLock = new Object();
		this.flagCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48, 35, 0 };
		final int[] codeMasks = { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216 };
		this.frameRate = 100;
		this.loader = loader;
		// The per-slot arrays are all sized 8, so any slot index must stay below 8.
		this.players = new Player[8];
		this.keyHoldTimes = new short[8];
		this.loopFlags = new boolean[8];
		this.useCounts = new short[8];
		this.inputStreams = new InputStream[8];
		this.sourceKinds = new int[8];
		final int[] unitFlags = { 1, 1, 1, 1 };
		this.menuCommands = new int[8];
		this.returnTargets = new int[8];
		this.eventQueue = new int[12];
		this.tooSmall = false;
		this.secondPressed = false;
		this.introDone = false;
		// Constructing another GameScreen overwrites this static reference.
		instance = this;
		this.nodes = new Node[3];
		this.meshes = new Mesh[6];
	}

	private void initScene() {
	    GameScreen.menuOptions = ResourceLoader.loadInts(19);
	    // 832 vertices of 3 shorts each. 832 = 64 rows of 13, the layout buildTriangleStrips
	    // indexes.
	    GameScreen.vertexArray = new VertexArray(832, 3, 2);
	    new VertexArray(832, 2, 2);
	    // Each vertex gets four byte components, read as RGBA colors.
	    GameScreen.colorArray = new VertexArray(832, 4, 1);
	    this.vertexBuffer = new VertexBuffer();
	    // Positions are scaled by 1/256 with no bias, so a stored coordinate of 512 becomes 2.0.
	    this.vertexBuffer.setPositions(GameScreen.vertexArray, 0.00390625f, null);
	    this.vertexBuffer.setColors(GameScreen.colorArray);

	    final float n = 320.0f; // screen width
	    final float n2 = 240.0f; // screen height
	    GameScreen.graphics3D = Graphics3D.getInstance();
	    GameScreen.background = new Background();
	    // Color clearing is off, so whatever was drawn into the target before the 3D pass stays
	    // behind the scene.
	    GameScreen.background.setColorClearEnable(false);
	    GameScreen.camera = new Camera();
	    // The camera has a 90 degree field of view, aspect 320/240 ≈ 1.333, near plane 1 and far
	    // plane 5200. The aspect matches the 320×240 viewport set in bindRenderTarget.
	    GameScreen.camera.setPerspective(90.0f, n / n2, 1.0f, 5200.0f);
	    final Transform transform = new Transform();
	    GameScreen.camera.getProjection(transform);
	    // Copying the projection into generic mode keeps the same matrix while letting it be
	    // replaced later as a plain Transform.
	    GameScreen.camera.setGeneric(transform);

	    GameScreen.compositingMode = new CompositingMode();
	    // 68 is CompositingMode.REPLACE, so surviving fragments overwrite the color buffer without
	    // blending.
	    GameScreen.compositingMode.setBlending(68);
	    // With an alpha threshold of 1.0 only fully opaque fragments are written, so texture alpha
	    // acts as a cut-out mask.
	    GameScreen.compositingMode.setAlphaThreshold(1.0f);

	    GameScreen.polygonMode = new PolygonMode();
	    GameScreen.polygonMode.setPerspectiveCorrectionEnable(true);
	    // 162 is CULL_NONE and 164 (next line) is SHADE_FLAT, so both faces of every triangle are
	    // drawn with flat shading.
	    GameScreen.polygonMode.setCulling(162);
	    GameScreen.polygonMode.setShading(164);

	    GameScreen.mainTexture = this.createPngTexture(11);
	    // 227 is FUNC_MODULATE, so texel colors are multiplied by the incoming fragment color,
	    // which comes from colorArray because no material is set.
	    GameScreen.mainTexture.setBlending(227);

	    this.appearance = new Appearance();
	    this.appearance.setMaterial(null);
	    this.appearance.setPolygonMode(GameScreen.polygonMode);
	    this.appearance.setTexture(0, GameScreen.mainTexture);
	    this.appearance.setCompositingMode(GameScreen.compositingMode);

	    // Both appearances share the same PolygonMode, CompositingMode and texture objects, so
	    // changing any of those alters both.
	    this.appearance2 = new Appearance();
	    this.appearance2.setMaterial(null);
	    this.appearance2.setPolygonMode(GameScreen.polygonMode);
	    this.appearance2.setTexture(0, GameScreen.mainTexture);
	    this.appearance2.setCompositingMode(GameScreen.compositingMode);

	    this.meshes[0] = this.loadMesh(12);
	    this.meshes[1] = this.loadMesh(13);
	    this.meshes[2] = this.loadMesh(14);
	    this.meshes[3] = this.loadMesh(15);
	    this.meshes[4] = this.loadMesh(16);
	    this.nodes[0] = createSprite(GameScreen.mainTexture, this.appearance);

	    GameScreen.carData = ResourceLoader.loadInts(11);
	    buildTriangleStrips(0);

	    for (int i = 0; i < 13; ++i) {
	        // u runs from 0 to 256 across the 13 columns; for example, column 6 gets 128. The
	        // second row copies u and takes v = 15, while the first row's v is not written here.
	        GameScreen.uvShorts[i * 2] = (short)(256 * i / 12);
	        GameScreen.uvShorts[(i + 13) * 2] = GameScreen.uvShorts[i * 2];
	        GameScreen.uvShorts[(i + 13) * 2 + 1] = 15;
	    }
	}

    // Two triangles per quad between neighbouring rows of 13 vertices, wrapping at 832 vertices
    private static void buildTriangleStrips(int i) {
        // The loop fills 31 rows × 12 quads × 6 indices = 2232 entries. stripLengths has one entry
        // per three indices.
        final int[] indices = new int[4464];
        final int[] stripLengths = new int[1488];
        int n = i + 13;
        int idx = 0;
        for (int j = 0; j < 31; ++j) {
            // Wrapping is checked only at a row start, so the start index must be a multiple of
            // 13. Since 832 = 64 × 13, a row then never crosses the wrap and n + 12 stays below
            // 832.
            if (i >= 832) {
                i -= 832;
            }
            if (n >= 832) {
                n -= 832;
            }
            for (int k = 0; k < 12; ++k) {
                // The triangles are (i+1, n+1, i) and (n+1, n, i). initScene turns culling off, so
                // neither face is hidden by this winding.
                indices[idx++] = i + 1;
                indices[idx++] = n + 1;
                indices[idx++] = i;
                indices[idx++] = n + 1;
                indices[idx++] = n;
                indices[idx++] = i;
                ++i;
                ++n;
            }
            ++i;
            ++n;
            // The inner loop advances i by 12, and the ++i above reaches the next row start. This
            // +13 skips one more row, so each pass moves 26 vertices and joins only rows 2j and
            // 2j+1.
            i += 13;
            n += 13;
        }
        for (int k = 0; k < stripLengths.length; ++k) {
            // Every strip has length 3, so each strip is one separate triangle rather than a
            // continuous strip.
            stripLengths[k] = 3;
        }
        GameScreen.stripArray = new TriangleStripArray(indices, stripLengths);
    }

	private static void bindRenderTarget(final Graphics graphics, final int state2) {
	    // When the state is unchanged this returns early, so a different Graphics passed in while
	    // in state 1 is not rebound.
	    if (GameScreen.state == state2) {
	        return;
	    }
	    // State 1 means a target is bound. Graphics3D must release it before bindTarget can be
	    // called again.
	    if (GameScreen.state == 1) {
	        try {
	            GameScreen.graphics3D.releaseTarget();
	        }
	        catch (Exception ex) {}
	    }
	    GameScreen.state = state2;
	    if (GameScreen.state == 1) {
	        try {
	            GameScreen.graphics3D.bindTarget(graphics);
	            final int viewportOffset = 0;
	            // The 3D viewport starts 52 pixels down and is 320×240, matching the aspect given
	            // to the camera.
	            GameScreen.graphics3D.setViewport(0, 52, 320, 240);
	            return;
	        }
	        catch (Exception ex2) {
	            return;
	        }
	    }
	}

	private void updateTransform() {
	    GameScreen.cameraTransform.setIdentity();
	    // Camera coordinates pass through float here, so magnitudes above 2^24 lose their lowest
	    // bits.
	    this.offsetX2 = (int)(GameScreen.cameraX / 1.0f);
	    this.frameCount = (int)(GameScreen.cameraY / 1.0f);
	    this.cursor = (int)(GameScreen.cameraZ / 1.0f);
	    final float yaw;
	    // Angle units are scaled so that 65536 becomes 90 degrees (65536 × 0.001373291 ≈ 90),
	    // making a full turn 262144 units; headingTarget supplies the yaw about +Y.
	    final float n = (yaw = GameScreen.headingTarget) * 0.001373291f;
	    GameScreen.cameraTransform.postRotate(n, 0.0f, 1.0f, 0.0f);
	    final float pitch;
	    // The value in groundColor is used as pitch, with the same unit scale, rotating about -X.
	    final float n2 = (pitch = GameScreen.groundColor) * 0.001373291f;
	    GameScreen.cameraTransform.postRotate(n2, -1.0f, 0.0f, 0.0f);
	    // 0.17089844 is 175/1024, and the negative Z flips handedness. postRotate and postScale
	    // multiply on the right, so points are scaled first, then pitched, then yawed.
	    GameScreen.cameraTransform.postScale(0.17089844f, 0.17089844f, -0.17089844f);
	}
}
