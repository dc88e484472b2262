/*
 * Runs a 320x240 racing game on a MIDP GameCanvas. A minimum-priority main thread in run feeds key
 * masks to advanceSimulation in 40 ms steps and draws with flushFrame, while a loader thread from
 * beginLoadThread runs runLoadJob. Menus and the race HUD are int display lists built by
 * buildLayout and the append helpers and played back by renderCommands, whose scene records reach
 * renderFrame, the M3G road drawn from buildSegment's segmentRing. setState only queues a packed
 * state word, which run commits through enterState once no loader is alive. Physics, track
 * decoding, PNG assembly and sound slots share static fields, so loadLevel must fill them before
 * tick runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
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
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas fixed at 320x240 that plays display lists of int commands. It builds each menu screen as
 * records appended to screenRecords and resolves label ids to text through the midlet. It keeps
 * its image and font tables in static fields, so every instance shares them.
 * <p>
 * Record arrays keep their end of use in slot 0. Each record is a header, whose upper 16 bits give
 * its length in ints, followed by x at +1, y at +2, flags at +4, parent entry at +5 and type
 * fields after that.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
	/**
	 * Record type words. Their upper 16 bits give the length that appendEntry reserves and
	 * releaseRecords clears: 9 for COMMAND_NOP and COMMAND_CLIP, 10 for COMMAND_RECT and
	 * COMMAND_SCENE, and 14 for the image, frame and text types. COMMAND_JUMP's header says 5, but
	 * renderCommands and releaseRecords take its real span from its +9 word. renderCommands
	 * switches on the whole word, so types of equal length still differ by their low bits.
	 */
	private static final int COMMAND_JUMP = 327936;
	private static final int COMMAND_NOP = 590080;
	private static final int COMMAND_CLIP = 590085;
	private static final int COMMAND_RECT = 655618;
	private static final int COMMAND_SCENE = 655680;
	private static final int COMMAND_IMAGE = 917761;
	private static final int COMMAND_FRAME = 917762;
	private static final int COMMAND_TEXT = 917764;
	/**
	 * Element type tested in loadElement. With element flag 256 it loads glyph images plus a
	 * charset string; without it, it builds a system Font and stores the font's index in +1.
	 */
	private static final int IMAGE_FONT = 655873;
	/**
	 * Used only by crc32, which builds its 256-entry table in the right-shifting form (mask >>>
	 * 1), so bytes are fed low bit first.
	 */
	private static final int CRC32_POLYNOMIAL = -306674912;
	/**
	 * Resource id that initGame reads into screenTable. readScreenDef treats a screen id as an
	 * offset into that array, so screen ids are positions in this table, not indices of a list.
	 */
	private static final int SCREEN_TABLE_ID = 230;
	/** size of one soft key's slot in softKeys */
	static final int SOFT_KEY_LENGTH = 4;
	/** index of the count of soft keys set */
	static final int SOFT_KEY_COUNT_INDEX = 2;
	/** index of the first slot */
	static final int SOFT_KEY_FIRST = 4;
	/** offset of the command within a slot */
	static final int SOFT_KEY_COMMAND = 3;

	/**
	 * 0 when graphics3D has no target and 1 while it is bound to a Graphics. bindRenderTarget
	 * compares against it, so a second bind or release in a row does nothing.
	 */
	public static int renderTargetState;
	/**
	 * loadLevel sets it through enableMeshes and unloadLevel clears it. renderFrame draws
	 * non-sprite objects only while it is true.
	 */
	public static boolean meshesEnabled; // Флаг отрисовки моделей
	/**
	 * renderFrame indexes this with the low 4 bits of an object's flag word times 2, so only the
	 * first 16 pairs are reachable. A sprite pair at slot 0 is never drawn.
	 */
	public static int[] objectTypes; // Пары [тип, id]: тип 0 — спрайт, иначе — модель
	/**
	 * Four ints per entry, rebuilt from scratch every frame: renderFrame sets drawListLength to 0
	 * and then appends each live object slot of the 31 rows.
	 */
	public static int[] drawList; // Объекты к отрисовке: флаги, x, y, z
	public static int drawListLength; // Число заполненных элементов drawList
	/**
	 * Read by drawSprite with a frame offset: each five-int record holds a node index and the crop
	 * corners x0, y0, x1, y1.
	 */
	public static int[] spriteFrames; // Таблица спрайтов: узел и рамка кадра
	public static Texture2D mainTexture; // Текстура спрайтов и моделей
	/**
	 * Obtained once in initScene. bindRenderTarget binds and releases it around each 3D frame,
	 * because 2D drawing must not happen while it holds the target.
	 */
	public static Graphics3D graphics3D; // Графический объект
	/**
	 * Set up in initScene with a 90-degree perspective over 4:3 and a depth range of 1 to 5200.
	 * updateTransform places it each frame.
	 */
	public static Camera camera; // Камера
	public Appearance appearance; // Внешний вид дороги и объектов
	public Appearance appearance2;
	public static Background background; // Задний фон
	public static TriangleStripArray stripArray; // Массив полигона для прямоугольников сегмента
	public static VertexArray vertexArray; // Массив вершин сетки полигонов для прямоугольников сегмента
	public static VertexArray colorArray; // Массив цветов сетки полигонов для прямоугольников сегмента
	/**
	 * Created in initScene with positions scaled by 1/256, so the shorts written to vertexArray
	 * act as 8.8 fixed point relative to renderOrigin.
	 */
	public VertexBuffer vertexBuffer; // Буфер вершин
	/**
	 * Holds three slots, but initScene creates only nodes[0]. drawSprite reads the node index from
	 * spriteFrames, so that index must point at a filled slot.
	 */
	public Node[] nodes; // Узлы спрайтов
	public static PolygonMode polygonMode;
	public static CompositingMode compositingMode;
	/**
	 * Six slots. initScene fills 0 to 4 from resources 12 to 16; drawMesh skips any slot that is
	 * still null.
	 */
	public Mesh[] meshes; // Массив моделей
	/**
	 * Rebuilt by updateTransform each frame and passed to graphics3D.setCamera.
	 */
	public static Transform cameraTransform; // Трансформация камеры
	public int renderOriginX; // Смещение изображения по оси X
	public int renderOriginY; // Смещение изображения по оси Y
	public int renderOriginZ; // Смещение изображения по оси Z
	/**
	 * 78 shorts, which is 26 vertices of x, y, z: the first 13 come from the newer segment of a
	 * row and the next 13, starting at index 39, from the older one.
	 */
	public static final short[] vertexPositions; // Массив вершин сетки полигонов для прямоугольников сегмента
	/**
	 * 104 bytes, which is 26 vertices of RGBA. The second half starts at index 52 and repeats the
	 * colour of the first half.
	 */
	public static final byte[] vertexColors; // Массив цветов сетки полигонов для прямоугольников сегмента
	/**
	 * Texture coordinates for 26 vertices, filled in initScene. u runs 0 to 256 over 13 columns;
	 * the first 13 keep v at 0 and the next 13 use v 15.
	 */
	public static final short[] uvShorts;
	public static int brightness; // Яркость сцены (128..255)
	/**
	 * Ticks left after a tyre force passes twice maxGrip. updatePhysics sets it to 12 and counts
	 * it down once per call. While it is nonzero the pedal stops ramping up unless it is negative,
	 * and tick keeps the smoke animation running.
	 */
	public static int skidTimer;
	/**
	 * Record indices in raceRecords of the checkpoint and off-road banner images. tick toggles
	 * their visibility word at +4.
	 */
	public static int checkpointBanner;
	public static int offRoadBanner;
	/**
	 * Track positions, in the same record-offset units as cameraTrackPosition. tick shows the
	 * checkpoint banner for 3000 ms while the camera is within 120 of one, which is 10 records.
	 */
	public static int[] checkpoints;
	public static int checkpointBannerTimer;
	public static boolean offRoadWarning;
	/**
	 * Set when progress or settings change. When a results or menu screen on the save list is
	 * entered with it set, processInput runs load job 2, which saves and clears it.
	 */
	public static boolean needsSave;
	/**
	 * -1 while no save runs. Load job 2 sets 0 around saveProgress so processInput animates the
	 * bar, then sets -1 again.
	 */
	public static int saveAnimationStep;
	/**
	 * The display list that was active before the last state entry with no transition. Load job 2
	 * draws its save bar over it.
	 */
	public static int[] previousDisplayList;
	/**
	 * True shows values in mph; formatValue converts to the other unit otherwise. It is saved with
	 * progress and flipped by setting 15.
	 */
	public static boolean imperialUnits;
	/**
	 * Latched once a page of levels has every unlocked level medalled. It opens game mode 2 and
	 * menu items whose command is 1073743618.
	 */
	public static boolean recordsOpen;
	/**
	 * Rows of levelData owned by each game mode, in order: 12, 12 and 6. A mode's first row is the
	 * sum of the earlier counts, as the loops in tick, processInput and handleCommand compute.
	 */
	public static final int[] levelCounts;
	/**
	 * Maps a car menu position to a car type, used by label ids -140 to -145 and by command
	 * 0x40000600.
	 */
	public static int[] carMenuOrder;
	/**
	 * -1 until loadMenuConfig runs. It then holds the low nibble of url.dat's first byte after the
	 * remapping switch, or 0 when HO-BuySetup lacks "menu". getLabel hides -1000-range labels
	 * while it is 0 or less.
	 */
	public static int menuFlag;
	/**
	 * Three strings: menu text, info text and URL, from url.dat or the per-country app properties.
	 * getLabel maps ids -1000, -1001 and -1002 to them, and command 0x40000D00 opens the third.
	 */
	public static String[] buyLinkTexts;
	public static String[] menuUrls;
	/**
	 * Two-letter codes built from resource 205. Their indices match the language byte kept in
	 * record 4, and "en" selects imperial units.
	 */
	public static String[] languageCodes;
	/**
	 * 0, 1 or 2. Selects the levelData block, the result screen, the sounds and the result text
	 * set.
	 */
	public static int gameMode;
	/**
	 * A car type index. It picks names 280+, the car image and, through playerState[7], the
	 * physics stats.
	 */
	public static int selectedCar;
	/**
	 * Row of levelData, which has 10 shorts per row. Rows from 12 on are game mode 1, the mode
	 * with a rival script.
	 */
	public static int levelIndex;
	/**
	 * Fields used beyond the loadLevel list: 1 to 4 are medal thresholds read by getTierIndex, 6
	 * selects the track image (9 also picks music 211 and moves the finish one segment earlier),
	 * and 9 is the off-road limit in ms.
	 */
	public static short[] levelData;
	/**
	 * One short per level for 30 levels. Until a result exists it holds -1 for higher-is-better
	 * levels and 32767 for lower-is-better ones; formatValue prints both as "---".
	 */
	public static short[] bestValues;
	public static boolean[] carUnlocked;
	/**
	 * The last race's result in the level's unit; -1 when the off-road limit was broken.
	 */
	public static int raceResult;
	public static int previousBest;
	/**
	 * Low 3 bits of field 0: 0 is average speed (higher is better), while 1 and 2 are time in
	 * whole seconds (lower is better).
	 */
	public static int raceType;
	/**
	 * True when this race turned an incomplete page into a complete one. The result text then adds
	 * the page message, and command 0x40000900 opens screen 0x240.
	 */
	public static boolean allMedalsJustWon;
	public static boolean goalReached;
	public static boolean recordsJustOpened;
	public static int startSegment; // Сегмент, подсвечиваемый белым, если cheatFinish не установлен
	/**
	 * playerState[5] must pass this for the finish to count. loadLevel takes it from field 5 and
	 * lowers it by one when field 6 is 9.
	 */
	public static int finishSegment;
	/**
	 * finishSegment from the level, wrapped into 0 to 10947. renderFrame highlights the strip at
	 * this segment plus 2.
	 */
	public static int finishLineSegment; // Сегмент, подсвечиваемый белым
	/**
	 * loadLevel seeds speedSum with the level's pace value and speedSampleCount with 1, so the
	 * average never divides by zero and starts at the pace value.
	 */
	public static int speedSum;
	public static int speedSampleCount;
	/**
	 * Milliseconds spent off the road this race. It stops growing after the finish and shrinks the
	 * HUD bar toward 0 as it nears the level's limit.
	 */
	public static int offRoadTime;
	/**
	 * Set by the constructor. Static helpers such as buildLayout reach midlet, getLabel and the
	 * sound methods through it.
	 */
	public static GameScreen instance;
	/**
	 * Makes the next race tick end the race with a result chosen from cheatFlags instead of the
	 * measured one.
	 */
	public static boolean cheatFinish;
	public static boolean offRoadExceeded;
	/**
	 * Milliseconds left after offRoadExceeded is set to 3000. tick counts it down and ends the
	 * race once it drops below 0.
	 */
	public static int failCountdown;
	/**
	 * Once set, updatePhysics forces the pedal to full brake and the race clock and averages stop.
	 */
	public static boolean crossedFinish;
	/**
	 * drawScreen skips raceRecords until the first race tick sets this, so a half-built race list
	 * is never drawn. returnToMenu does nothing before it.
	 */
	public static boolean raceStarted;
	/**
	 * Record indices in raceRecords for the car and its effect sprites: frame at +9, visibility at
	 * +4 and position at +1/+2. brakeLightSprite is -1 when the car type has no brake-light image.
	 */
	public static int carSprite;
	public static int offRoadSprite;
	public static int leftSmokeSprite;
	public static int rightSmokeSprite;
	public static int brakeLightSprite;
	/**
	 * -1 hidden, 0 to 3 while animating, and 4 as the one closing frame after movement stops.
	 */
	public static int offRoadFrame;
	/**
	 * -1 hidden, 0 at the start and then 1 to 3 cycling; tick adds 4 for the mirrored smoke
	 * sprite.
	 */
	public static int smokeFrame;
	/**
	 * Accumulates speed each tick. Its bits from 17 up count bump phases, and it resets at phase
	 * 3.
	 */
	public static int bumpPhase;
	/**
	 * Six ints per car frame: x, y and a mirror flag for each smoke sprite. runLoadJob scales the
	 * x and y parts by 145/289 at load.
	 */
	public static int[] smokeOffsets;
	/**
	 * One vertical offset per car type, added to both smoke sprites; the first six are scaled by
	 * 145/289 at load.
	 */
	public static int[] smokeYOffsets;
	/**
	 * True when smoothedTurn exceeds 1820 units, about 2.5 degrees. It hides the off-road dust
	 * sprite.
	 */
	public static boolean carTurned;
	/**
	 * Index of the bar rectangle whose width setLoadPercent sets. enterState resets it to -1, and
	 * 0 or less disables the update.
	 */
	public static int progressBarRecord;
	/**
	 * Keeps layoutScreen from restarting the menu sound on every layout of screen 536. Races and
	 * turning music on clear it.
	 */
	public static boolean menuMusicStarted;
	/**
	 * Milliseconds into the current second plus the four digit counters shown by the HUD clock as
	 * minutes and seconds.
	 */
	public static int clockMillis;
	public static int clockMinuteTens;
	public static int clockMinuteUnits;
	public static int clockSecondTens;
	public static int clockSecondUnits;
	/**
	 * Race time in ms. It drives the time results and the first 2000 ms of start smoke.
	 */
	public static int raceTimeMillis;
	/**
	 * The standing-start light panel: its running flag, the ms since it began (-1 before the first
	 * tick), and the three record indices from layout 221.
	 */
	public static boolean startPanelRunning;
	public static int startPanelTime;
	public static int startPanel;
	public static int startLights;
	public static int startPanelText;
	/**
	 * True when the level's pace value is 0 or less, so the race starts held behind the start
	 * lights instead of under the autopilot.
	 */
	public static boolean standingStart;
	/**
	 * While set together with standingStart, drive and brake are zeroed and the clock stops. The
	 * light sequence or the end of the ready countdown clears it.
	 */
	public static boolean heldAtStart;
	/**
	 * Records of layout 228, the ready panel shown during an autopilot start: slot 3 text and slot
	 * 0 box with two frame records 10 and 20 ints after it.
	 */
	public static int readyText;
	public static int readyBox;
	/**
	 * Ticks counted down from 75 by tick. The autopilot hands over at 0 or less, and the ready
	 * panel hides once it is negative.
	 */
	public static int startCountdown;
	public static boolean hasReadyPanel;
	/**
	 * The car: 0 x, 1 ground height, 2 z, 3 track record index, 4 speed, 5 segments passed,
	 * 6 heading, 7 car type, 8 road base height.
	 */
	public static final int[] playerState;
	/**
	 * playerState[4] after the last physics step. When something else changes the speed, the
	 * mismatch makes updatePhysics rebuild the velocity vector from speed and heading.
	 */
	public static int lastSpeed;
	/**
	 * Speed magnitude from the velocity vector, kept at 25 times the playerState[4] scale: a speed
	 * of 100 gives 2500.
	 */
	public static int fineSpeed;
	/**
	 * Per car type: the car image element and the brake-light element, -1 when there is none.
	 */
	public static int[] carImageIds;
	public static int[] brakeLightImageIds;
	/**
	 * Chase camera settings passed to positionCamera: 614 up and 396 back. cameraTilt 13107 is
	 * about 18 degrees of downward pitch, since a full turn is 262144 units.
	 */
	public static int chaseHeight;
	public static int cameraTilt;
	public static int chaseDistance;
	/**
	 * Eleven degree values, one per car frame. They must be sorted, because updatePhysics stops at
	 * the first entry that is no closer.
	 */
	public static int[] carFrameAngles;
	/**
	 * The race state left behind when leaveState moves away from type 0x2000. Command 0x40000300
	 * restores it to resume.
	 */
	public static int savedRaceState;
	/**
	 * Pedal from -256 to 256: positive is engine drive, negative is brake. Drive ramps by 10 per
	 * step and stops at 250.
	 */
	public static int pedal;
	/**
	 * Steering tables. steerRateTable and steerReturnTable are indexed by steering magnitude 0 to
	 * 16; steerSpeedTable is indexed by speed as a share of topSpeed.
	 */
	public static int[] steerRateTable;
	public static int[] steerReturnTable;
	public static int[] steerSpeedTable;
	/**
	 * Steering input from -256 to 256, scaled by steerLock into steerAngle.
	 */
	public static int steering;
	/**
	 * Heading at the start of the race tick. The second physics half-step compares against it to
	 * measure this tick's turn.
	 */
	public static int tickStartHeading;
	/**
	 * Record bounds of the HUD in raceRecords. renderCommands skips hudStart up to hudEnd while
	 * the HUD is hidden, and up to hudRedrawEnd while it is not dirty. Equal hudStart and hudEnd
	 * mean no HUD.
	 */
	public static int hudStart;
	public static int hudRedrawEnd;
	public static int hudEnd;
	/**
	 * Splits a time in seconds into the four HUD digits: 754 gives 754/600 = 1, 154/60 = 2, 34/10
	 * = 3 and 4, shown as 12:34.
	 */
	public static final int[] digitDivisors;
	/**
	 * Drives the car along the track records at autopilotSpeed, overriding physics position and
	 * heading, until startCountdown runs out.
	 */
	public static boolean autopilot;
	/**
	 * Per-segment deltas in x, z and heading, spread linearly over segmentDuration ms of autopilot
	 * time.
	 */
	public static int stepX;
	public static int stepZ;
	public static int autopilotSegment;
	public static int stepHeading;
	public static int autopilotCarFrame;
	public static int autopilotTime;
	public static int autopilotStartSegment;
	public static int autopilotSpeed;
	/**
	 * Milliseconds per track segment under the autopilot, 496000 / (25 × autopilotSpeed).
	 */
	public static int segmentDuration;
	/**
	 * loadLevel sets 1000 ms between rival targets.
	 */
	public static int rivalSampleInterval;
	/**
	 * Packed 6-bit segment deltas for game mode 1, copied from rivalScripts by loadLevel. Decoding
	 * starts at byte 2.
	 */
	public static final byte[] rivalScript;
	/**
	 * Bit position, 0 to 7, of the next 6-bit delta within rivalScript[rivalScriptPos].
	 */
	public static int rivalBitOffset;
	public static int rivalScriptPos;
	public static int rivalSampleCount;
	/**
	 * rivalSampleTime is the rivalTime when the current target was read, and -1 until the first
	 * race tick starts rival timing. rivalTime is the ms since then.
	 */
	public static long rivalSampleTime;
	public static long rivalTime;
	public static int rivalSegmentSum;
	public static int rivalMode; // При значении 1 сегмент rivalSegment подсвечивается красным
	public static int rivalFromSegment;
	public static int rivalToSegment;
	public static int rivalSegment;
	public static int rivalStartSegment;
	public static int rivalScriptLength;
	/**
	 * Rival marker offset from the map record. It moves by mapStepDeltas as rivalMapStep walks
	 * mapPath, 8 segments per step.
	 */
	public static int rivalMapX;
	public static int rivalMapY;
	public static int rivalMapStep;
	public static byte[] rivalScripts;
	public static int[] rivalScriptOffsets;
	/**
	 * Maps a race-state command to a load job. Command 0 maps to job 257, which is loadLevel; a
	 * negative entry would skip loading and call finishLoad.
	 */
	public static final int[] commandMap;
	/**
	 * menuRecords (1024 ints) holds menus, raceRecords (2500) the race, and loadingScreenRecords
	 * (64) the race loading bar. screenRecords points at whichever one menus build into, and
	 * displayList is the one drawn.
	 */
	public static int[] menuRecords;
	public static int[] raceRecords;
	public static int[] loadingScreenRecords;
	public static int[] screenRecords;
	public static int[] displayList;
	/**
	 * Record index where the current screen's layout begins. layoutScreen releases everything from
	 * here before appending.
	 */
	public static int layoutBase;
	/**
	 * Start of the menu records. In a pause menu it lies above the race records, so leaving the
	 * menu releases only the menu.
	 */
	public static int menuBase;
	/**
	 * Heights in pixels of the menu content and of its panel. scrollOffset and appliedScroll are
	 * in 1/256 pixel.
	 */
	public static int contentHeight;
	public static int visibleHeight;
	public static int scrollOffset;
	public static int appliedScroll;
	/**
	 * Milliseconds before auto-scroll resumes on text screens; a manual scroll sets it to 2000.
	 */
	public static int autoScrollDelay;
	/**
	 * Record offset of the screen title. layoutScreen first uses it as a slot number.
	 */
	public static int titleRecord;
	/**
	 * Milliseconds since the soft-key bar was built. The race bar slides between 3000 and 5000 ms.
	 */
	public static int softKeyBarTime;
	/**
	 * Milliseconds since the last layout, driving the title and row scroll cycle of 3500 ms.
	 */
	public static int marqueeTime;
	/**
	 * The map position for which tiles were last loaded. loadLevel sets Integer.MAX_VALUE so the
	 * first map draw loads tiles.
	 */
	public static int lastMapX;
	public static int lastMapY;
	/**
	 * The map viewport rectangle, copied from HUD slot 4. drawScene loads only tiles that touch
	 * it.
	 */
	public static int mapViewX;
	public static int mapViewY;
	public static int mapViewWidth;
	public static int mapViewHeight;
	/**
	 * A 4 x 7 grid of 121 x 51 map tile images, loaded and dropped by drawScene as they enter and
	 * leave the view.
	 */
	public static Image[][] mapTiles;
	/**
	 * Twenty-eight tile resource ids in row-major order, four per row.
	 */
	public static int[] mapTileIds;
	/**
	 * One direction index per map step of 8 segments. mapStepDeltas holds a (dx, dy) byte pair for
	 * each direction, at index direction × 2.
	 */
	public static byte[] mapPath;
	public static byte[] mapStepDeltas;
	/**
	 * Two angle bytes per level, for the start and finish markers.
	 */
	public static byte[] mapMarkerAngles;
	/**
	 * Start and finish marker positions in map pixels, found by loadLevel walking mapPath.
	 */
	public static int startMarkerX;
	public static int startMarkerY;
	public static int finishMarkerX;
	public static int finishMarkerY;
	public static Image hudImage;
	/**
	 * End offsets from the gauge pivot for the speed needle, the average-speed needle and the
	 * level-target needle.
	 */
	public static int needleDx;
	public static int needleDy;
	public static int averageNeedleDx;
	public static int averageNeedleDy;
	public static int targetNeedleDx;
	public static int targetNeedleDy;
	/**
	 * Six ints per car type: 0 gauge element (-1 for none), 1 zero angle, 2 full-scale angle, 3
	 * needle colour, 4 shadow colour, 5 stop angle.
	 */
	public static int[] gaugeSpecs;
	public static Image gaugeImage;
	public static int gaugeCenterX;
	public static int gaugeCenterY;
	public static int needleColor;
	public static int needleShadowColor;
	/**
	 * Gauge angles in degrees: the needle at 0 speed, at 150 speed units and its maximum. tick
	 * converts them to 262144-unit angles.
	 */
	public static int gaugeZeroAngle;
	public static int gaugeFullScaleAngle;
	public static int gaugeStopAngle;
	/**
	 * 7/20 of the gauge image width.
	 */
	public static int needleLength;
	public static int[] languageElementIds;
	/**
	 * Sound ids for medal tiers 0 to 2, played after a race in modes other than 1.
	 */
	public static int[] medalSoundIds;
	public static int[] curveTable; // Пары [центр изгиба, тип изгиба]
	public static int[] curveWidths; // Ширина изгиба по его типу
	public static int curveIndex; // Индекс текущего изгиба в curveTable
	public static int curveCenter; // Центральная точка изгиба трассы
	public static int curveWidth; // Ширина текущего изгиба трассы
	public static boolean inCurve; // Состояние игрока на изгибе трассы
	/**
	 * Set by sizeChanged when the width is not 320. drawScreen then shows only the message lines,
	 * and advanceSimulation does nothing.
	 */
	public boolean tooSmall;
	public String tooSmallText;
	public String[] tooSmallLines;
	/**
	 * Milliseconds not yet spent on 40 ms simulation steps.
	 */
	public static int accumulator;
	/**
	 * Keys seen in frames shorter than one step. They are merged into the next step so quick
	 * presses are not lost.
	 */
	public static int carriedHeldKeys;
	public static int carriedPressedKeys;
	/**
	 * Cleared by state changes and handleCommand. advanceSimulation runs a second catch-up step
	 * only while it is still set.
	 */
	public static boolean catchUpAllowed;
	/**
	 * Set when the menu cursor moved or on a fresh layout. processInput then recolours the rows
	 * and scrolls to the selection.
	 */
	public static boolean cursorMoved;
	public boolean secondSplashShown;
	/**
	 * Road pitch from the last ground sample. tick subtracts cameraTilt from it for the camera.
	 */
	public static int roadPitch;
	/**
	 * 0 on the road, 1 or 2 by distance past the edge, plus 2 when the track record flags that
	 * side.
	 */
	public static int offRoadLevel;
	/**
	 * Autobrake limits by speed share of topSpeed, scaled by autoBrakeFactor/256.
	 */
	public static int[] autoBrakeTable;
	/**
	 * Milliseconds that steering has been held at speed 227 or more; autobrake starts after
	 * autoBrakeDelay.
	 */
	public static int steerHoldTime;
	public static int autoBrakeDelay;
	public static int autoBrakeFactor;
	/**
	 * Turn per tick, smoothed as three quarters old plus one quarter new. It chooses the car
	 * frame.
	 */
	public static int smoothedTurn;
	/**
	 * Record indices of the current screen layout's numbered slots, returned by buildLayout.
	 */
	public static int[] layoutSlots;
	/**
	 * Record indices of the soft-key bar from layout 218, using slots 0 to 5. It is null while no
	 * bar is built; loadLevel clears it so the first race tick builds one.
	 */
	public static int[] softKeySlots;
	/**
	 * Fixed at -1. getTierIndex treats this value as "use the level's stored best".
	 */
	public static int storedBest;
	/**
	 * Pixel width of "888kmph " in font 621, so every value fits the right column of the result
	 * rows.
	 */
	public static int valueColumnWidth;
	/**
	 * On exit screen 228, marks that the 6000 ms timer has started.
	 */
	public boolean exitTimerStarted;
	public static int carImageId;
	/**
	 * Slots of HUD layout 223: 0 first clock digit, 1 to 3 target digits (2 is the separator), 4
	 * map view, 5 map, 6 rival marker, 7 map anchor, 8 redraw end, 9 to 11 off-road bar parts, 12
	 * and 13 gauge frame and needle scene.
	 */
	public static int[] hudGroup;
	public static int musicId;
	/**
	 * Ten ints per car: 0 traction table id, 1 top speed, 2 drag, 3 rolling resistance, 4 grip, 5
	 * steer lock in degrees, 6 and 7 axle distances, 8 mass, 9 rollback drive.
	 */
	public static int[] carStats;
	/**
	 * Physics constants derived from carStats by loadLevel; the stiffnesses are fixed at -41 and
	 * -40.
	 */
	public static int rollingResistance;
	public static int airDrag;
	public static int rearStiffness;
	public static int frontStiffness;
	public static int maxGrip;
	public static int steerLock;
	public static int wheelbase;
	public static int frontAxleDistance;
	public static int rearAxleDistance;
	public static int mass;
	public static int inertia;
	public static int rollbackDrive;
	public static int topSpeed;
	/**
	 * Position with 9 more fraction bits than playerState[0] and [2]; updatePhysics rebuilds it
	 * from them each call.
	 */
	public static long worldX;
	public static long worldZ;
	/**
	 * World velocity in the same scale as worldX, per second.
	 */
	public static long velocityX;
	public static long velocityZ;
	/**
	 * Heading and yaw rate in 262144-unit angles. Heading is folded back into playerState[6] after
	 * each step.
	 */
	public static int heading;
	public static int yawRate;
	public static int steerAngle;
	/**
	 * Engine and brake drive for this step, derived from the pedal.
	 */
	public static long engineDrive;
	public static long brakeDrive;
	/**
	 * Body slip angle, from lateral over forward velocity.
	 */
	public static int sideSlip;
	/**
	 * Traction by fineSpeed/512, loaded per car from carStats field 0.
	 */
	public static int[] tractionTable;
	/**
	 * Record indices of the ground rectangle and the horizon layers (fill, far and near) that
	 * layoutHorizon positions.
	 */
	public static int farLayerNode;
	public static int nearLayerNode;
	public static int fillNode;
	public static int groundNode;
	/**
	 * Track record offset, a multiple of 12, of the record the camera is at; it wraps at 131376.
	 */
	public static int cameraTrackPosition;
	/**
	 * Offset of the next track record to turn into a segment. It stays 360 (30 records) ahead of
	 * cameraTrackPosition.
	 */
	public static int nextBuildPosition;
	public static int[] profileOffsets; // Поперечные смещения точек профиля сегмента
	public static int[] profileColors; // Цвета точек профиля сегмента
	public static int[] profileHeights; // Высоты точек профиля сегмента
	/**
	 * raceRecords while a race is loaded, otherwise null. layoutHorizon writes through it, and
	 * drawScreen clears the HUD flags only while it is set.
	 */
	public static int[] currentElements;
	/**
	 * floor(16 × sqrt(i)) for i from 0 to 255, filled by load job -2. isqrt scales its index to
	 * the input's range.
	 */
	public static final short[] sqrtTable;
	/**
	 * Sine and cosine of camera yaw and pitch with 8 fraction bits, shifted down from sinCos's 16
	 * by updateCameraAngles.
	 */
	public static int sinPitch;
	public static int sinYaw;
	public static int cosPitch;
	public static int cosYaw;
	/**
	 * Camera position in world units and camera angles in 262144-unit angles.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	public static int cameraPitch;
	public static int cameraYaw;
	/**
	 * 84 ints per segment: 13 profile points of [colour with flag, x, y, z], then eight object
	 * slots of [flags, x, y, z]. So 2688 ints hold 32 segments.
	 */
	public static int[] segmentRing; // Кольцевой буфер точек и объектов сегментов
	public static int segmentRingHead; // Позиция записи в кольцевом буфере segmentRing
	public static int segmentRingLength; // Заполненная длина кольцевого буфера segmentRing
	public static int newestSegment; // Текущий сегмент трассы
	/**
	 * Off-track heading in degrees from the previous physics step, and the latched side (-1 or 1)
	 * on which rotation past 55 degrees is blocked.
	 */
	public static int lastOffTrackDegrees;
	public static int blockedTurnDirection;
	/**
	 * Quarter sine wave in 2049 unsigned 16-bit entries. Entry 2048 is the peak, stored as -1 so
	 * that masking with 0xffff reads 65535.
	 */
	public static final short[] trigTable;
	public static int cosValue; // Множитель поперечного смещения по оси X
	public static int sinValue; // Множитель поперечного смещения по оси Z
	/**
	 * A 992-int window onto the 131376-int ring of track records, starting at ring index dataBase.
	 */
	public static int[] trackData; // Данные трассы
	/**
	 * Number of valid ints in trackData from its start.
	 */
	public static int decodedCount;
	public static int dataBase; // Начальный индекс данных в trackData
	public static boolean wrapped; // Индексы трассы переходят через начало
	/**
	 * Values of row 0, read from resource 87. The decoder restarts from them.
	 */
	public static int[] firstRowValues;
	/**
	 * Last decoded value of each of the 12 columns. Each code is a delta added to it.
	 */
	public static final int[] prevValues;
	/**
	 * Per column, the delta value for each code. bitWidths gives the code width in bits.
	 */
	public static int[][] columnDeltaTables;
	public static final int[][] modelPoints;
	public static short[] trackStreamIds;
	public static int[] bitWidths;
	/**
	 * The compressed track stream. It is read cyclically, and reaching its end restarts at row 0.
	 */
	public static byte[] streamData;
	/**
	 * rowOffset is added to every decoded row's index. resumed makes row 0 decode from the stream
	 * instead of firstRowValues.
	 */
	public static int rowOffset;
	public static boolean resumed;
	/**
	 * Bit reader state: the next row number, buffered bits, bits used, bits held and the byte
	 * position.
	 */
	public static int decodeRow;
	public static int bitBuffer;
	public static int bitsConsumed;
	public static int bitCount;
	public static int streamPos;
	/**
	 * HUD drawing flags. hudFirstDraw forces redraws until the first frame is drawn, hudDirty
	 * requests one redraw, and hudHidden skips the whole HUD.
	 */
	public static boolean hudFirstDraw;
	public static boolean hudDirty;
	public static boolean hudHidden;
	/**
	 * Screen point from the last project call, also reused by layoutHorizon for the horizon line.
	 */
	public static int projectedX;
	public static int projectedY;
	/**
	 * Position of a point in the frame of a track record, set by toTrackSpace: across and along
	 * the record's heading.
	 */
	public static int lateralOffset;
	public static int forwardOffset;
	/**
	 * Outputs of sampleGroundHeight: road angle, profile height and base height at the sampled
	 * point.
	 */
	public static int samplePitch;
	public static int sampleHeight;
	public static int sampleBase;
	/**
	 * Shared pool of text lines. A text record keeps its first line and line count at +11 and +12;
	 * a null slot is free.
	 */
	public static String[] textLines;
	/**
	 * Per element: +0 type, +1 file id or font index, +2 palette id, +3 flags (1 loaded, 4 kept,
	 * 0x80 proportional, 0x100 image font), +4 width | height << 16, +5 frame count, +6 charset
	 * index, +7 image slot or line height in the upper half, +8 glyph slot, +9 reference count.
	 */
	public static int[] elementData; // Описания изображений: ресурс палитры, размеры
	/**
	 * Seventy image slots. loadImages takes the first null slot; frameOffsets holds an (x, y) pair
	 * per frame of each slot.
	 */
	public static Image[][] imageFrames;
	public static int[][] frameOffsets;
	/** fonts */
	private static Font[] fonts;
	/** next free slot in fonts */
	private static int fontCount;
	/**
	 * Charset strings of image fonts; a character's index in its string picks its glyph image.
	 */
	private static String[] fontCharsets;
	/** next free slot in fontCharsets */
	private static int charsetCount;
	/**
	 * Size of sqrtTable's filled range and the bound of its build loop.
	 */
	public static int lutSize;
	/**
	 * Fixed PNG pieces used by createPngTexture: a 29-byte header whose size and depth bytes are
	 * patched at 18 to 24, a 12-byte end chunk, and a complete 13-byte chunk copied after the
	 * palette.
	 */
	public static final byte[] pngHeader;
	public static final byte[] pngEndChunk;
	public static final byte[] pngTransparencyChunk;
	/**
	 * Built on the first crc32 call and reused afterwards.
	 */
	public static int[] crcTable;
	/**
	 * Copy of the screen definition: 0 title label, 1 flags, 2 item count, 3 initial cursor, then
	 * four ints per item (label, kind and flags, record reference, command) and, with flag 0x200,
	 * two soft-key definitions.
	 */
	public int[] currentMenu;
	public int screenId;
	public int menuCursor;
	/**
	 * The screen ids opened with push allowed and the item chosen on each; stackDepth is the
	 * number in use.
	 */
	public int[] screenStack;
	public int[] selectionStack;
	public int stackDepth;
	public int[] screenTable;
	/**
	 * 12 ints: word 2 counts setSoftKey calls, words 4 to 7 are slot 0 and words 8 to 11 are slot
	 * 1, each holding label, side, parameter and command.
	 */
	public int[] softKeys;
	/**
	 * Tried in order when a sound is not packed. Index 6, "bin", is handled as a tone sequence;
	 * indices 0 to 5 pair with mediaMimeTypes.
	 */
	public static final String[] fileExtensions;
	public static final String[] mediaMimeTypes;
	/**
	 * Eight player slots keyed by the sound id in playerSoundIds, where 0 marks a slot never used.
	 * The stream is kept for reuse and useCounts ranks slots for eviction.
	 */
	private Player[] players;
	private InputStream[] inputStreams;
	private int[] sourceKinds;
	private short[] playerSoundIds;
	private short[] useCounts;
	private boolean[] loopFlags;
	/**
	 * Players in PREFETCHED or STARTED state. preparePlayer closes others once it reaches 6.
	 */
	private int prefetchedCount;
	/**
	 * Bytes of sound data read into streams. Above 32768 preparePlayer closes players before
	 * prefetching.
	 */
	private int bufferedBytes;
	public int soundVolume;
	/**
	 * Loops left for the current looping sound; -1 keeps it going on endOfMedia.
	 */
	private int loopsRemaining;
	public int previousState;
	private long lastTickMillis;
	/**
	 * Milliseconds since it was last reset. Splash and exit screens wait on it.
	 */
	public long screenTimeMillis;
	/**
	 * Set when the race state is entered. initMenuRecords then builds menus on top of raceRecords,
	 * which keeps the paused race under a pause menu.
	 */
	public boolean raceLoaded;
	/**
	 * Set by hideNotify. run then calls checkPendingAction instead of a step.
	 */
	public boolean pausePending;
	public boolean hidden;
	private int loadJob;
	public Thread loaderThread;
	public Object loadLock;
	/**
	 * The loader thread is created by beginLoadThread but started by run only after the state it
	 * queued has been committed.
	 */
	public boolean loaderStartPending;
	/**
	 * A state queued by setState and not yet applied by run.
	 */
	private int pendingState;
	private boolean statePending;
	/**
	 * bitMasks[n] is 1 << n for n from 0 to 25, the same 26 entries that keyCodes holds.
	 */
	private static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
			65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432 };
	/**
	 * Device key codes. A match at index i sets bitMasks[i], and a code listed twice sets two
	 * bits. Checks such as 65552 test the bits of indices 4 and 16.
	 */
	private int[] keyCodes;
	/**
	 * Key bit masks: pressed since the last frame, released since the last frame, and currently
	 * held.
	 */
	public long pressedKeys;
	public long releasedKeys;
	public long heldKeys;
	/**
	 * The digits typed so far, four bits per digit, compared against cheatCodes.
	 */
	private int typedCode;
	private int[] cheatCodes;
	private int cheatCodeCount;
	/**
	 * Bit j is set when cheat code j was typed. enterState clears it, so a code acts on the screen
	 * where it was typed.
	 */
	public int cheatFlags;
	/**
	 * Last percentage passed to setLoadPercent; the loader thread sets 100 when its job completes.
	 */
	public int loadPercent;
	public boolean softKeysEnabled;
	/**
	 * Set by cancelLoad while a loader is alive. The loader then skips finishLoad, and
	 * beginLoadThread refuses to start until it is cleared.
	 */
	public boolean loadAborted;
	/**
	 * encodePng copies bytes 0 to 28 as the file start and bytes 29 to 40 as the file end.
	 */
	public static final byte[] pngTemplate = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0,
			0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83,
			0, 64, -26, -40, 102 };
	/**
	 * Top nibble is the transition (0 just entered, 1 loading, 2 running), bits 12 to 15 the type
	 * (0 boot, 0x1000 menu, 0x2000 race), and the low 12 bits the command or screen id.
	 */
	public int gameState;
	public ResourceLoader midlet;
	/**
	 * The GameCanvas off-screen Graphics that drawScreen draws into before flushGraphics.
	 */
	private Graphics backBuffer;
	public int viewWidth;
	public int viewHeight;

	static {
		fileExtensions = new String[] { "mid", "wav", "amr", "mmf", "spf", "mp3", "bin" };
		mediaMimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg" };
		pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0,
				0, 0 };
		pngEndChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		pngTransparencyChunk = new byte[] { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
		// Size of the square-root table; sqrtTable gets one extra entry.
		lutSize = 256;
		cameraTrackPosition = 0;
		nextBuildPosition = 0;
		sqrtTable = new short[lutSize + 1];
		// 32 segments of 84 ints.
		segmentRing = new int[2688];
		segmentRingHead = 0;
		segmentRingLength = 0;
		lastOffTrackDegrees = 0;
		blockedTurnDirection = 0;
		trigTable = new short[2049];
		// 992 ints, which leaves room for 980 decoded ints plus a little slack.
		trackData = new int[992];
		// Far below any track position, so the first fillTrackBuffer call restarts the stream.
		dataBase = -10000;
		prevValues = new int[12];
		columnDeltaTables = new int[12][];
		modelPoints = new int[1][];
		hudFirstDraw = false;
		hudDirty = false;
		hudHidden = false;
		samplePitch = 0;
		sampleHeight = 0;
		sampleBase = 0;
		saveAnimationStep = -1;
		imperialUnits = true;
		levelCounts = new int[] { 12, 12, 6 };
		menuFlag = -1;
		bestValues = new short[30];
		carUnlocked = new boolean[6];
		offRoadExceeded = false;
		crossedFinish = false;
		raceStarted = false;
		menuMusicStarted = false;
		// x, ground height, z, record index, speed, segments passed, heading, car type and road
		// base height.
		playerState = new int[9];
		chaseHeight = 614;
		cameraTilt = 13107;
		chaseDistance = 396;
		digitDivisors = new int[] { 600, 60, 10, 1 };
		rivalScript = new byte[1000];
		rivalMode = 0;
		commandMap = new int[] { 257 };
		// Only large enough for the loading screen's clip, background and three bar records.
		loadingScreenRecords = new int[64];
		layoutBase = 0;
		cursorMoved = false;
		storedBest = -1;
		musicId = -1;
		drawList = new int[512];
		drawListLength = 0;
		cameraTransform = new Transform();
		// 26 vertices × 3 positions, 26 × 4 colours and 26 × 2 texture coordinates.
		vertexPositions = new short[78];
		vertexColors = new byte[104];
		uvShorts = new short[52];
	}

	/**
	 * Loads an M3G file from a resource and returns the last object in it that casts to Mesh, with
	 * appearance set on submesh 0. It returns null when loading throws, so this.appearance must
	 * exist before the call.
	 */
	private Mesh loadMesh(final int resourceIndex)
	{
		Object3D[] objects;
		Mesh mesh;
		int n;
		try
		{
			// Loader.load parses the bytes from offset 0 into the file's root objects.
			objects = Loader.load(ResourceLoader.readByteArray(resourceIndex), 0);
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
				// A failed cast is caught, so non-mesh objects leave mesh unchanged.
				mesh = (Mesh) objects[n];
			}
			catch (Exception ex2) {}
		}
		mesh.setAppearance(0, this.appearance);
		return mesh;
	}

	/**
	 * A scaled Sprite3D (true) sharing the texture's image; drawSprite sets its crop and scale for
	 * each draw.
	 */
	private static Node createSprite(final Texture2D texture2D, final Appearance appearance) {
		return new Sprite3D(true, texture2D.getImage(), appearance);
	}

	/**
	 * Only allocates per-instance arrays and publishes instance. The scene, tables and elements
	 * are built later by load jobs -1 and -2 on the loader thread.
	 */
	public GameScreen(final ResourceLoader midlet) throws IOException
	{
		// GameCanvas(false) keeps key events flowing to keyPressed and keyReleased.
		super(false);
		this.midlet = midlet;
		this.loadLock = new Object();
		// The order matters: index i maps to bitMasks[i], and the mask tests throughout the class
		// assume these positions.
		this.keyCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48, 35, 0 };
		this.soundVolume = 100;
		this.players = new Player[8];
		this.playerSoundIds = new short[8];
		this.loopFlags = new boolean[8];
		this.useCounts = new short[8];
		this.inputStreams = new InputStream[8];
		this.sourceKinds = new int[8];
		this.screenStack = new int[8];
		this.selectionStack = new int[8];
		// Two soft-key slots of four words after a four-word header.
		this.softKeys = new int[SOFT_KEY_FIRST + 2 * SOFT_KEY_LENGTH];
		this.tooSmall = false;
		this.secondSplashShown = false;
		this.exitTimerStarted = false;
		instance = this;
		this.nodes = new Node[3];
		this.meshes = new Mesh[6];
	}

	/**
	 * Builds the M3G state for the road and objects: vertex arrays for 832 vertices (32 rows of
	 * 26), camera, modes, the palette texture from element 11, both appearances, five meshes, one
	 * sprite node and the strip indices. Load job -2 runs it after job -1 has loaded elementData.
	 */
	private void initScene() {
	    GameScreen.objectTypes = ResourceLoader.readIntArray(19);
	    // Three shorts per vertex for positions and four bytes per vertex for colours.
	    GameScreen.vertexArray = new VertexArray(832, 3, 2);
	    GameScreen.colorArray = new VertexArray(832, 4, 1);
	    this.vertexBuffer = new VertexBuffer();
	    // Scale 1/256, so position shorts act as 8.8 fixed point.
	    this.vertexBuffer.setPositions(GameScreen.vertexArray, 0.00390625f, null);
	    this.vertexBuffer.setColors(GameScreen.colorArray);

	    final float n = 320.0f; // screen width
	    final float n2 = 240.0f; // screen height
	    GameScreen.graphics3D = Graphics3D.getInstance();
	    GameScreen.background = new Background();
	    // Colour clearing is off, so graphics3D.clear only resets depth and the ground and horizon
	    // drawn earlier stay visible behind the road.
	    GameScreen.background.setColorClearEnable(false);
	    GameScreen.camera = new Camera();
	    // 90-degree field of view, aspect 320/240, near plane 1, far plane 5200.
	    GameScreen.camera.setPerspective(90.0f, n / n2, 1.0f, 5200.0f);
	    final Transform transform = new Transform();
	    // The perspective matrix is copied out and set back as a generic projection, which leaves
	    // the camera with the same projection in generic form.
	    GameScreen.camera.getProjection(transform);
	    GameScreen.camera.setGeneric(transform);

	    GameScreen.compositingMode = new CompositingMode();
	    // 68 is CompositingMode.REPLACE. With an alpha threshold of 1.0, only fully opaque
	    // fragments are written, so texture cutouts vanish instead of blending.
	    GameScreen.compositingMode.setBlending(68);
	    GameScreen.compositingMode.setAlphaThreshold(1.0f);

	    GameScreen.polygonMode = new PolygonMode();
	    GameScreen.polygonMode.setPerspectiveCorrectionEnable(true);
	    // 162 is PolygonMode.CULL_NONE, so both windings draw, and 164 is SHADE_FLAT.
	    GameScreen.polygonMode.setCulling(162);
	    GameScreen.polygonMode.setShading(164);

	    GameScreen.mainTexture = this.createPngTexture(11);
	    // 227 is Texture2D.FUNC_MODULATE. It replaces the FUNC_REPLACE set inside
	    // createPngTexture, so texels are tinted by the vertex colour.
	    GameScreen.mainTexture.setBlending(227);

	    this.appearance = new Appearance();
	    this.appearance.setMaterial(null);
	    this.appearance.setPolygonMode(GameScreen.polygonMode);
	    this.appearance.setTexture(0, GameScreen.mainTexture);
	    this.appearance.setCompositingMode(GameScreen.compositingMode);

	    this.appearance2 = new Appearance();
	    this.appearance2.setMaterial(null);
	    this.appearance2.setPolygonMode(GameScreen.polygonMode);
	    this.appearance2.setTexture(0, GameScreen.mainTexture);
	    this.appearance2.setCompositingMode(GameScreen.compositingMode);

	    // Mesh resources 12 to 16 go to slots 0 to 4; drawMesh scales slot 0 by 40 and the others
	    // by 25.
	    this.meshes[0] = this.loadMesh(12);
	    this.meshes[1] = this.loadMesh(13);
	    this.meshes[2] = this.loadMesh(14);
	    this.meshes[3] = this.loadMesh(15);
	    this.meshes[4] = this.loadMesh(16);
	    this.nodes[0] = createSprite(GameScreen.mainTexture, this.appearance);

	    GameScreen.spriteFrames = ResourceLoader.readIntArray(11);
	    // Indices are built once for the 31 rows renderFrame fills each frame.
	    buildTriangleStrips(0);

	    // u steps 0, 21, 42 up to 256 across 13 columns. Vertices 13 to 25 repeat u with v 15, and
	    // the first 13 keep v 0.
	    for (int i = 0; i < 13; ++i) {
	        GameScreen.uvShorts[i * 2] = (short)(256 * i / 12);
	        GameScreen.uvShorts[(i + 13) * 2] = GameScreen.uvShorts[i * 2];
	        GameScreen.uvShorts[(i + 13) * 2 + 1] = 15;
	    }
	}

    // Two triangles per quad between neighbouring rows of 13 vertices, wrapping at 832 vertices
    private static void buildTriangleStrips(int i) {
        // Each row block holds 26 vertices: 13 of one segment at i and the matching 13 at n = i +
        // 13. Each strip length of 3 makes every index triple a separate triangle.
        final int[] indices = new int[4464];
        final int[] stripLengths = new int[1488];
        int n = i + 13;
        int idx = 0;
        for (int j = 0; j < 31; ++j) {
            // Wraps indices at 832 vertices, the size of vertexArray. With a start of 0 the 31
            // blocks end at vertex 806 and never wrap.
            if (i >= 832) {
                i -= 832;
            }
            if (n >= 832) {
                n -= 832;
            }
            for (int k = 0; k < 12; ++k) {
                // Two triangles per quad, (i+1, n+1, i) and (n+1, n, i), with the same winding.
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
            // The ++ steps past the thirteenth vertex and += 13 skips the other edge, which moves
            // i and n by 26 to the next block.
            i += 13;
            n += 13;
        }
        for (int k = 0; k < stripLengths.length; ++k) {
            stripLengths[k] = 3;
        }
        GameScreen.stripArray = new TriangleStripArray(indices, stripLengths);
    }

	/**
	 * Binds graphics3D to graphics for state 1 and releases it for state 0. Errors from bind or
	 * release are dropped, but renderTargetState still changes.
	 */
	private static void bindRenderTarget(final Graphics graphics, final int newState) {
	    if (GameScreen.renderTargetState == newState) {
	        return;
	    }
	    if (GameScreen.renderTargetState == 1) {
	        try {
	            GameScreen.graphics3D.releaseTarget();
	        }
	        catch (Exception ex) {}
	    }
	    GameScreen.renderTargetState = newState;
	    if (GameScreen.renderTargetState == 1) {
	        try {
	            GameScreen.graphics3D.bindTarget(graphics);
	            // The viewport starts 52 rows down and is 240 tall, so it runs past the screen
	            // bottom. drawScene paints rows from 240 down black afterwards.
	            GameScreen.graphics3D.setViewport(0, 52, 320, 240);
	        }
	        catch (Exception ex2) {}
	    }
	}

	private void updateTransform() {
	    // Vertices are already relative to the camera position (renderOrigin), so the transform
	    // has only rotations and a scale and no translation.
	    GameScreen.cameraTransform.setIdentity();
	    this.renderOriginX = (int)(GameScreen.cameraX / 1.0f);
	    this.renderOriginY = (int)(GameScreen.cameraY / 1.0f);
	    this.renderOriginZ = (int)(GameScreen.cameraZ / 1.0f);
	    // Angle units are scaled so that 65536 becomes 90 degrees (65536 × 0.001373291 ≈ 90),
	    // making a full turn 262144 units; cameraYaw supplies the yaw about +Y.
	    final float n = GameScreen.cameraYaw * 0.001373291f;
	    GameScreen.cameraTransform.postRotate(n, 0.0f, 1.0f, 0.0f);
	    // The value in cameraPitch is used as pitch, with the same unit scale, rotating about -X.
	    final float n2 = GameScreen.cameraPitch * 0.001373291f;
	    GameScreen.cameraTransform.postRotate(n2, -1.0f, 0.0f, 0.0f);
	    // The negative Z scale turns the view axis, -Z in M3G, toward world +Z at yaw 0.
	    GameScreen.cameraTransform.postScale(0.17089844f, 0.17089844f, -0.17089844f);
	}

  /**
   * Draws the 3D view. It builds 31 road rows from segmentRing into the vertex arrays, collects
   * live object slots into drawList, renders the road untextured in one call, then draws each
   * object as a sprite or mesh with the texture. Any exception ends the application.
   */
  private void renderFrame(Graphics graphics) {
    int column, colorIndex, color, row, prevPos, posIndex, fade, red, green, blue, objectPos;
    // The whole screen is opened, because the 3D target draws through this Graphics.
    graphics.setClip(0, 0, 320, 240);
    try {
      // Дорога рисуется без текстуры
      appearance.setTexture(0, null);
      bindRenderTarget(graphics, 1);
      // Clears only depth (see initScene), so the 2D ground and horizon drawn earlier remain.
      graphics3D.clear(background);
      // Настраиваем камеру
      updateTransform();
      graphics3D.setCamera(camera, cameraTransform);
      drawListLength = 0;
      // row counts from 1. newestSegment - row is the segment whose colour the row's strip takes,
      // and it is compared against the highlight segments.
      row = 1;
      // Rows are built walking back from the newest segment, just before segmentRingHead. Each row
      // joins a segment to the one before it, giving 31 rows of 26 vertices.
      int rowPos = (segmentRingHead - 84);
      if (rowPos < 0) {
        rowPos += 2688;
      }
      // prevRowPos is one segment older than rowPos; both wrap at 2688.
      int prevRowPos = (rowPos - 84);
      if (prevRowPos < 0) {
        prevRowPos += 2688;
      }
      // Each row adds 26 vertices, so 31 rows fill vertices 0 to 805.
      int vertexOffset = 0;
      // fade starts at brightness − 120 and grows by 4 per row, up to 255. With brightness 255 it
      // runs 135, 139, … and reaches 255 on row 31.
      if ((fade = (brightness - 120)) < 0) {
        // A brightness below 120 would make fade negative, so it is clamped at 0.
        fade = 0;
      }
      do {
        column = 0;
        prevPos = prevRowPos;
        posIndex = 0;
        colorIndex = 0;
        while (column < 13) {
          // The colour comes from the older segment's point word. Masking each channel with 0xFF
          // drops the flag bits that buildSegment ORs into the word.
          red = segmentRing[prevPos] >> 16 & 0xFF;
          green = segmentRing[prevPos] >> 8 & 0xFF;
          blue = segmentRing[prevPos] & 0xFF;
          // Each channel is scaled by fade/256: red 200 with fade 135 gives 200 × 135 >> 8 = 105.
          color = red * fade >> 8 << 16
              | green * fade >> 8 << 8
              | blue * fade >> 8;
          // Points 5 and 6 are the middle of the 13-point profile. newestSegment − row is the
          // segment whose colour this strip takes. White is set after red, so white wins.
          if (column >= 5 && column < 7) {
            if (rivalMode == 1 && newestSegment - row == rivalSegment) {
              color = 0xFF0000;
            }
            if (newestSegment - row == finishLineSegment + 2 || newestSegment - row == startSegment + 2 && !cheatFinish) {
              color = 0xFFFFFF;
            }
          }
          // The colour words are skipped, then x, y and z of the newer point go to vertices 0 to
          // 12, and the older point goes to 13 to 25 at offset 39.
          ++rowPos;
          ++prevPos;
          // Positions are made relative to renderOrigin, matching the untranslated camera
          // transform, and cast to short for vertexArray.
          vertexPositions[posIndex] = (short) (segmentRing[rowPos++] - renderOriginX);
          vertexPositions[39 + posIndex] = (short) (segmentRing[prevPos++] - renderOriginX);
          // Both edges of the strip get the same colour, so each strip is flat-coloured along its
          // length.
          vertexColors[colorIndex] = (byte) (color >> 16);
          vertexColors[52 + colorIndex] = (byte) (color >> 16);
          ++posIndex;
          ++colorIndex;
          vertexPositions[posIndex] = (short) (segmentRing[rowPos++] - renderOriginY);
          vertexPositions[39 + posIndex] = (short) (segmentRing[prevPos++] - renderOriginY);
          vertexColors[colorIndex] = (byte) (color >> 8);
          vertexColors[52 + colorIndex] = (byte) (color >> 8);
          ++posIndex;
          ++colorIndex;
          vertexPositions[posIndex] = (short) (segmentRing[rowPos++] - renderOriginZ);
          vertexPositions[39 + posIndex] = (short) (segmentRing[prevPos++] - renderOriginZ);
          vertexColors[colorIndex] = (byte) color;
          vertexColors[52 + colorIndex] = (byte) color;
          ++posIndex;
          ++colorIndex;
          // Alpha 255 (byte -1), so road fragments pass the alpha threshold of 1.0.
          vertexColors[colorIndex] = -1;
          vertexColors[52 + colorIndex] = -1;
          ++colorIndex;
          ++column;
        }
        // Writes this row's 26 vertices at vertexOffset; the index list built by
        // buildTriangleStrips assumes this order.
        vertexArray.set(vertexOffset, 26, vertexPositions);
        colorArray.set(vertexOffset, 26, vertexColors);
        vertexOffset += 26;
        // rowPos has moved 52 ints into the newer segment, to its first object slot.
        objectPos = rowPos;
        // Собираем видимые объекты сегмента
        for (++column; column < 21; ++column) {
          // Bit 0x8000000 marks a live slot (buildSegment sets it in 0x48000000 object words), and
          // bit 0x10000000 excludes it. Empty slots hold 0.
          if (((color = segmentRing[objectPos]) & 0x8000000) != 0 && (color & 0x10000000) == 0) {
            drawList[drawListLength++] = color;
            // Object positions are stored relative to the camera, like the road vertices.
            drawList[drawListLength++] = segmentRing[objectPos + 1] - renderOriginX;
            drawList[drawListLength++] = segmentRing[objectPos + 2] - renderOriginY;
            drawList[drawListLength++] = segmentRing[objectPos + 3] - renderOriginZ;
          }
          objectPos += 4;
        }
        // Older rows are brighter by 4 per row, up to 255.
        if ((fade += 4) > 255) {
          fade = 255;
        }
        rowPos = prevRowPos;
        prevRowPos -= 84;
        ++row;
        if (prevRowPos < 0) {
          prevRowPos += 2688;
        }
      } while (row < 32);
      // One draw call renders all 31 rows using the strip list built at start-up.
      graphics3D.render(vertexBuffer, stripArray, appearance, null);
      // Рисуем собранные объекты: спрайты и модели
      appearance.setTexture(0, mainTexture);
      int objectIndex = 0;
      while (objectIndex < drawListLength) {
        int flags = drawList[objectIndex++];
        // Координаты объекта
        int x = drawList[objectIndex++];
        int y = drawList[objectIndex++];
        int z = drawList[objectIndex++];
        // The low 4 bits pick a [type, id] pair in objectTypes. The remaining bits, shifted by 6,
        // give the mesh angle.
        int objectValue = flags >> 4;
        int slot = (flags & 0xF) << 1;
        if (objectTypes[slot] == 0) {
          // The default sprite size is 12 × 254 = 3048 per side, and ids 0 and 15 use 60 × 254 =
          // 15240. drawSprite then scales these by the crop size over 256.
          int width = 12 * 254;
          int height = 12 * 254;
          if (objectTypes[slot + 1] == 0 || objectTypes[slot + 1] == 15) {
            width = 60 * 254;
            height = 60 * 254;
          }
          // Увеличиваем спрайт типа 50
          if (objectTypes[slot + 1] == 50) {
            // Id 50 is enlarged by 153600/65536, about 2.34: 3048 becomes 7143.
            width = 153600 * width >> 16;
            height = 153600 * height >> 16;
          }
          // Sprites from objectTypes slot 0 are never drawn.
          if (slot != 0)
          drawSprite(graphics3D, x, y, z, width, height, objectTypes[slot + 1], 1);
        } else if (meshesEnabled) {
          // The angle is the flag bits above 4 shifted left by 6. Mesh id 4 adds 128 << 10 =
          // 131072, which is half a turn.
          int angle = objectValue << 6;
          if (objectTypes[slot + 1] == 4) {
            angle += 128 << 10;
          }
          drawMesh(graphics3D, x, y, z, angle, objectTypes[slot + 1]);
        }
      }
    } catch (Exception exception) {
      // A rendering failure ends the MIDlet instead of continuing with a broken 3D state.
      midlet.notifyDestroyed();
      System.exit(-1);
    }
    // Releases the target so later 2D drawing can use graphics.
    bindRenderTarget(graphics, 0);
  }

  /**
   * frameIndex is an offset into spriteFrames, not a frame number. Each five-int record there holds a
   * node index and the crop corners x0, y0, x1, y1.
   */
  private void drawSprite(Graphics3D graphics3D, int x, int y, int z, int spriteWidth, int spriteHeight, int frameIndex, int scaleToCrop)
  {
    // Получаем id спрайта из таблицы спрайтов
    int spriteId = spriteFrames[frameIndex];
    // Масштабируем размер по размеру кадра спрайта
    if ((scaleToCrop & 0x1) != 0)
    {
      // Bit 0 of scaleToCrop scales the size by the crop size over 256. A 64-pixel-wide crop turns
      // 3048 into 762.
      spriteWidth = spriteWidth * (spriteFrames[frameIndex + 3] - spriteFrames[frameIndex + 1]) >> 8;
      // Only bit 0 of scaleToCrop is tested; renderFrame passes 1.
      spriteHeight = spriteHeight * (spriteFrames[frameIndex + 4] - spriteFrames[frameIndex + 2]) >> 8;
    }
    // Получаем половину размера спрайта
    int halfWidth = (int)(spriteWidth * 0.5F);
    int halfHeight = (int)(spriteHeight * 0.5F);
    // Масштабируем
    float scaleX = halfWidth / 256.0F;
    float scaleY = halfHeight / 256.0F;
    // Переводим из фиксированной точки (разделить, а не сдвиг)
    float translateX = x / 256.0F;
    float translateY = y / 256.0F;
    float translateZ = z / 256.0F;

    // A new Transform is built per draw, so no state carries over between objects.
    Transform transform = new Transform();
    ((Sprite3D)nodes[spriteId]).setCrop(spriteFrames[frameIndex + 1], spriteFrames[frameIndex + 2], spriteFrames[frameIndex + 3] - spriteFrames[frameIndex + 1], spriteFrames[frameIndex + 4] - spriteFrames[frameIndex + 2]);
    // Поднимаем спрайт над точкой опоры
    transform.postTranslate(translateX, translateY + scaleY / 2.0F, translateZ);
    // Z scale 0 flattens the sprite.
    transform.postScale(scaleX, scaleY, 0.0F);
    graphics3D.render(nodes[spriteId], transform);
  }

  private void drawMesh(Graphics3D graphics3D, int x, int y, int z, int angle, int meshIndex)
  {
    // Slots that never loaded, and slot 5, are skipped silently.
    if (meshes[meshIndex] == null)
      return;
    Transform transform = new Transform();

    // Угол в градусах из фиксированной точки
    float rotation = angle * 0.001373291F;

    // Позиция и поворот модели
    transform.postTranslate(x / 256.0F, y / 256.0F, z / 256.0F);

    // The factor converts angle units to degrees, with 65536 as 90 degrees.
    transform.postRotate(rotation, 0.0F, 1.0F, 0.0F);

    // Масштаб модели с отражением по оси X
    if (meshIndex == 0) {
      // The negative X scale mirrors the model. Mesh 0 is drawn at 40 and the others at 25.
      transform.postScale(-40.0F, 40.0F, 40.0F);
    } else {
      transform.postScale(-25.0F, 25.0F, 25.0F);
    }
    graphics3D.render(meshes[meshIndex], transform);
  }

  // Собирает в памяти палитровый PNG (данные без сжатия) и создаёт из него текстуру
  private Texture2D createPngTexture(int elementId) {
    // Element fields: +2 palette resource, and +4 with the width in the low 16 bits and the height
    // in the high 16.
    int resourceId = elementData[elementId + 2];
    int width = elementData[elementId + 4] & '\uffff';
    int height = elementData[elementId + 4] >> 16;
    byte[] loaded;
    loadPalette:
    {
      if (resourceId < 0) {
        loaded = null;
      } else {
        DataInputStream stream = new DataInputStream(ResourceLoader.openStream(resourceId));
        byte[] data;
        try {
          // The first palette byte is the colour count minus 1, followed by three bytes per
          // colour.
          data = new byte[(stream.read() + 1) * 3];
          stream.read(data, 0, data.length);
        } catch (Exception exception) {
          loaded = null;
          break loadPalette;
        }

        try {
          stream.close();
        } catch (Exception exception) {
        }

        loaded = data;
      }
    }
    byte[] palette = loaded;
    // One byte per pixel, filled from frame 0 of the element by readFrame.
    byte[] pixels = new byte[width * height];
    readFrame(elementId, 0, pixels, 0, null);
    // At 8 bits per pixel a row is width bytes, plus one filter byte in dataSize. Width 64 and
    // height 32 give 65 × 32 = 2080.
    int rowBytes = width * 8 + 7 >> 3;
    int dataSize = (rowBytes + 1) * height;
    // The largest multiple of the row length that fits 64000, so rows never straddle blocks and a
    // block length fits in 16 bits. Rows of 65 give 984 × 65 = 63960.
    int blockSize = 64000 / (rowBytes + 1) * (rowBytes + 1);
    // Total size: the 29-byte header plus its CRC, the palette chunk, the copied 13-byte chunk,
    // the data chunk with 5 header bytes per block plus 18 framing bytes, and the 12-byte end
    // chunk.
    byte[] png = new byte[33 + (12 + palette.length) + 13 + (18 + 5 * ((dataSize + blockSize - 1) / blockSize) + dataSize) + 12];
    System.arraycopy(pngHeader, 0, png, 0, 29);
    // Width and height are patched big-endian into the header's size fields, using only their low
    // 16 bits, and the bit depth byte is set to 8.
    png[18] = (byte) (width >> 8);
    png[19] = (byte) width;
    png[22] = (byte) (height >> 8);
    png[23] = (byte) height;
    png[24] = 8;
    // crc32 covers the length bytes that end at its offset, so this is the CRC of the 17 bytes
    // before 29. The palette length and the chunk type then follow.
    int pos = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
    System.arraycopy(palette, 0, png, pos, palette.length);
    int paletteEnd = pos + palette.length;
    // The CRC covers the type word and the palette, palette.length + 4 bytes ending at paletteEnd.
    pos = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
    System.arraycopy(pngTransparencyChunk, 0, png, pos, 13);
    pos += 13;
    // The data length is 2 stream-header bytes, 5 per block, the data and 4 checksum bytes, which
    // is dataSize + 6 + 5 × blocks.
    pos = writeInt(png, writeInt(png, pos, dataSize + 6 + 5 * ((dataSize + blockSize - 1) / blockSize)), 1229209940);
    png[pos++] = 120;
    png[pos++] = -38;

    // Несжатые блоки deflate, в каждой строке байт фильтра 0
    for (int offset = 0; offset < dataSize; offset += blockSize) {
      // Each block holds whole rows, and only the last block has the final flag.
      int length;
      if ((length = dataSize - offset) > blockSize) {
        length = blockSize;
      }

      // A stored-block header: final flag, LEN little-endian, then LEN's one's complement.
      png[pos++] = (byte) (length + offset == dataSize ? 1 : 0);
      png[pos++] = (byte) length;
      png[pos++] = (byte) (length >> 8);
      png[pos++] = (byte) ~length;
      png[pos++] = (byte) (~length >> 8);

      // Each row gets filter byte 0 and then its pixels from the packed array.
      for (int line = offset / (rowBytes + 1); line < (offset + length) / (rowBytes + 1); line++) {
        png[pos++] = 0;
        System.arraycopy(pixels, line * rowBytes, png, pos, rowBytes);
        pos += rowBytes;
      }
    }

    // Контрольная сумма Adler-32, заголовки блоков пропускаются
    int dataEnd = pos;
    // The checksum covers the data plus the interior block headers, (dataSize - 1) / blockSize of
    // them. One block of 2080 bytes checks exactly 2080.
    int checkedLength = dataSize + 5 * ((dataSize - 1) / blockSize);
    int sumA = 1;
    int sumB = 0;
    int remaining = blockSize;
    // The first block's header lies before the start. After each blockSize bytes, k skips the next
    // 5-byte header.
    for (int k = pos - checkedLength; k < pos; k++) {
      sumA = (sumA + (png[k] & 255)) % 65521;
      sumB = (sumB + sumA) % 65521;
      if (--remaining == 0) {
        k += 5;
        remaining = blockSize;
      }
    }

    // Written big-endian as sumB << 16 plus sumA.
    pos = writeInt(png, dataEnd, (sumB << 16) + sumA);
    // The CRC covers the type, the stream header, the block headers, the data and the checksum: 15
    // + dataSize + 5 × (blocks - 1) bytes.
    pos = writeInt(png, pos, crc32(png, pos, 15 + dataSize + 5 * ((dataSize - 1) / blockSize)));
    System.arraycopy(pngEndChunk, 0, png, pos, 12);
    Image image = Image.createImage(png, 0, png.length);
    Texture2D texture;
    (texture = new Texture2D(new Image2D(100, image))).setBlending(228);
    // The temporary PNG array and pixels become garbage here.
    System.gc();
    return texture;
  }

  // Вычисляет яркость сцены и ограничивает её диапазоном 128..255
  private static void computeBrightness(int value) {
    // Uses the top byte of value times 356/256, clamped to 128..255. 0xFFFFFF gives 354, which
    // becomes 255, and a top byte of 128 gives 178.
    int val = (brightness = (value >> 16) * 356 >> 8);
    if (val < 128) {
      brightness = 128;
    } else if (val >= 255) {
      brightness = 255;
    }
  }

  // Включает отрисовку моделей
  private static void enableMeshes() {
    meshesEnabled = true;
  }

  // Отключает отрисовку моделей
  private static void disableMeshes() {
    meshesEnabled = false;
  }

  // Заполняет в кольцевом буфере точки профиля и объекты одного сегмента трассы
  private void buildSegment(int trackPos, int direction) {
    // Track records are 12 ints long, so the record offset divided by 12 is the segment number.
    int segment = trackPos / 12;
    newestSegment = segment;

    int index = (trackPos + 0);
    // Every field read below maps a ring index before dataBase past the ring's end while the
    // window wraps, then indexes trackData relative to dataBase. Fields used: 0 to 2 position, 4
    // heading, 5 to 8 objects, 9 flags, 10 and 11 edge heights.
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    // Track coordinates are shifted left by 4 into world units.
    int baseX = trackData[index - dataBase] << 4;
    index = (trackPos + 1);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    int baseY = trackData[index - dataBase] << 4;
    index = (trackPos + 2);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    int baseZ = trackData[index - dataBase] << 4;
    index = (trackPos + 4);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    // The 16-bit heading shifted left by 3 gives a 262144-unit angle. sinCos then leaves the
    // cosValue and sinValue used for every lateral offset below.
    int angle = (trackData[index - dataBase] & '\uffff') << 3;
    sinCos(angle);
    int writePos;
    // Direction 0 appends at the head: the filled length grows by one segment until the buffer is
    // full, and the head wraps at 2688.
    if (direction == 0) {
      if (segmentRingLength < 2688) {
        segmentRingLength += 84;
      }

      writePos = segmentRingHead;
      segmentRingHead += 84;
      if (segmentRingHead >= 2688) {
        segmentRingHead -= 2688;
      }
    } else {
      // Steps back from segmentRingHead by the filled length plus one segment, wrapped into
      // 0..2687. When the buffer is full this is the newest slot (segmentRingHead 168 gives 84).
      // That slot then becomes the oldest as segmentRingHead moves back.
      for (writePos = segmentRingHead - segmentRingLength - 84; writePos < 0; writePos += 2688) {
      }

      // Moving the head back only when full keeps the newest-first order that renderFrame walks.
      if (segmentRingLength >= 2688) {
        segmentRingHead -= 84;
        if (segmentRingHead < 0) {
          segmentRingHead += 2688;
        }
      }
    }

    index = (trackPos + 9);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    // The low 5 bits choose the profile; bit 4096 and bit 8192 enable the extra left and right
    // objects.
    int segmentFlags = trackData[index - dataBase];
    // The low 5 bits choose one of 32 thirteen-point profiles, so profileOffsets, profileHeights and
    // profileColors need 416 entries.
    int profile = 13 * (segmentFlags & 31);

    for (int point = 0; point < 13; ++point) {
      int offset = profileOffsets[profile + point];
      int height = profileHeights[profile + point];
      int color = profileColors[profile + point];
      if (point == 1) {
        index = (trackPos + 10);
        if (wrapped && index < dataBase) {
          index += 131376;
        }
        // Point 1 takes its height from field 10 and point 11 from field 11; the other points use
        // the profile heights.
        height = trackData[index - dataBase] << 4;
      }

      if (point == 0) {
        index = (trackPos + 10);
        if (wrapped && index < dataBase) {
          index += 131376;
        }
        // Point 0 extends the rise from point 2 to the field-10 edge by the offset ratio (off2 -
        // off0)/(off2 - off1). Offsets 0, 100 and 200 with a rise of 50 give 50 × 200/100 = 100.
        height = (profileOffsets[profile + 2] - profileOffsets[profile + 0]) * ((trackData[index - dataBase] << 4) - profileHeights[profile + 2]) / (profileOffsets[profile + 2] - profileOffsets[profile + 1]);
      }

      if (point == 11) {
        index = (trackPos + 11);
        if (wrapped && index < dataBase) {
          index += 131376;
        }
        height = trackData[index - dataBase] << 4;
      }

      if (point == 12) {
        index = (trackPos + 11);
        if (wrapped && index < dataBase) {
          index += 131376;
        }
        // Point 12 mirrors point 0 on the other edge, using points 10 and 11 and field 11.
        height = (profileOffsets[profile + 13 - 3] - profileOffsets[profile + 13 - 1]) * ((trackData[index - dataBase] << 4) - profileHeights[profile + 13 - 3]) / (profileOffsets[profile + 13 - 3] - profileOffsets[profile + 13 - 2]);
      }

      // Profile colour 15021888 stays on odd segments and becomes 13228251 on even ones, giving
      // stripes. Other opaque colours, except 4480827, are darkened by 13 per channel on even
      // segments.
      if (color == 15021888) {
        if ((segment & 1) != 1) {
          color = 13228251;
        }
      } else if ((color & -16777216) == 0 && (segment & 1) == 0 && color != 4480827) {
        color = darken(color, 13);
      }

      // The flag bit 0x8000000 is set in point colour words too. renderFrame masks each channel,
      // so the flag does not tint.
      segmentRing[writePos++] = 134217728 | color;
      // cosValue and sinValue are multipliers with 65536 as one, so 2700 × 65536 >> 16 stays 2700.
      segmentRing[writePos++] = baseX - (offset * cosValue >> 16);
      segmentRing[writePos++] = baseY + height;
      // A profile offset moves along the axis perpendicular to the heading: x minus offset × cos
      // and z plus offset × sin.
      segmentRing[writePos++] = baseZ + (offset * sinValue >> 16);
    }

    boolean inCurveZone = false;
    boolean curveTypeOne = false;
    // Moves to the next [center, type] pair once the segment passes the end of the current curve.
    // Only one pair advances per call, with wrap-around, so curveTable needs an even length.
    if (inCurve && segment > curveCenter + (curveWidth >> 1)) {
      curveIndex = (curveIndex + 2) % curveTable.length;
      curveCenter = curveTable[curveIndex + 0];
      curveWidth = curveWidths[curveTable[curveIndex + 1]];
      inCurve = false;
    }

    // Inside the current curve zone the right-side scenery is dropped, and for curve type 1 the
    // left-side scenery too.
    if (segment >= curveCenter - (curveWidth >> 1) && segment <= curveCenter + (curveWidth >> 1)) {
      inCurveZone = true;
      if (curveTable[curveIndex + 1] == 1) {
        curveTypeOne = true;
      }

      inCurve = true;
    }

    index = (trackPos + 5);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    int objectType;
    // The type is masked to 16 bits, so it cannot touch the 0x48000000 flag bits. Its low 4 bits
    // later pick the objectTypes pair.
    if ((objectType = trackData[index - dataBase] & '\uffff') != 0) {
      index = (trackPos + 6);
      if (wrapped && index < dataBase) {
        index += 131376;
      }

      // Objects use the opposite sign from profile offsets, with x plus side × cos and z minus
      // side × sin.
      int side = trackData[index - dataBase];
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * sinValue >> 16);
      // sampleGroundHeight runs sinCos for this same record's heading, so cosValue and sinValue
      // stay correct for the placements that follow. It does overwrite lateralOffset,
      // forwardOffset and the sample fields.
      int objectY = sampleGroundHeight(objectX, objectZ, trackPos);
      // 0x48000000 marks a live object, and the type's low 4 bits pick the objectTypes pair.
      segmentRing[writePos++] = 1207959552 | objectType;
      segmentRing[writePos++] = objectX;
      segmentRing[writePos++] = objectY;
      segmentRing[writePos++] = objectZ;
    } else {
      // Only the flag word of an empty slot is cleared, because renderFrame reads nothing else of
      // it.
      segmentRing[writePos] = 0;
      writePos += 4;
    }

    index = (trackPos + 7);
    if (wrapped && index < dataBase) {
      index += 131376;
    }
    if ((objectType = trackData[index - dataBase] & '\uffff') != 0) {
      index = (trackPos + 8);
      if (wrapped && index < dataBase) {
        index += 131376;
      }

      int side = trackData[index - dataBase];
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * sinValue >> 16);
      int objectY = sampleGroundHeight(objectX, objectZ, trackPos);
      segmentRing[writePos++] = 1207959552 | objectType;
      segmentRing[writePos++] = objectX;
      segmentRing[writePos++] = objectY;
      segmentRing[writePos++] = objectZ;
    } else {
      segmentRing[writePos] = 0;
      writePos += 4;
    }

    // Псевдослучайный разброс объектов по сторонам дороги
    int spread = (segment & 1023) * (segment & 1023) * 1761;
    if (spread < 0) {
      spread = -spread;
    }

    spread %= 6000;
    if (!curveTypeOne) {
      // Scenery sits 2700 to 8699 units from the centre. 1207959553 is a live object of type 1.
      int side = -2700 - spread;
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * sinValue >> 16);
      segmentRing[writePos++] = 1207959553;
      segmentRing[writePos++] = objectX;
      segmentRing[writePos++] = sampleGroundHeight(objectX, objectZ, trackPos);
      segmentRing[writePos++] = objectZ;
    } else {
      segmentRing[writePos] = 0;
      writePos += 4;
    }

    if (!inCurveZone) {
      int side = 2700 + spread;
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * sinValue >> 16);
      segmentRing[writePos++] = 1207959553;
      segmentRing[writePos++] = objectX;
      segmentRing[writePos++] = sampleGroundHeight(objectX, objectZ, trackPos);
      segmentRing[writePos++] = objectZ;
    } else {
      segmentRing[writePos] = 0;
      writePos += 4;
    }

    // A second spread with factor 1343 places the flagged objects independently of the first pair.
    spread = (segment & 1023) * (segment & 1023) * 1343;
    if (spread < 0) {
      spread = -spread;
    }

    spread %= 6000;
    // Type 8 objects stand on the left every third segment (segment % 3 == 1) when flag 4096 is
    // set, and on the right at segment % 3 == 0 with flag 8192.
    if ((segmentFlags & 4096) != 0 && segment % 3 == 1) {
      int side = -2700 - spread;
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * sinValue >> 16);
      segmentRing[writePos++] = 1207959560;
      segmentRing[writePos++] = objectX;
      segmentRing[writePos++] = sampleGroundHeight(objectX, objectZ, trackPos);
      segmentRing[writePos++] = objectZ;
    } else {
      segmentRing[writePos] = 0;
      writePos += 4;
    }

    if ((segmentFlags & 8192) != 0 && segment % 3 == 0) {
      int side = 2700 + spread;
      int objectX = baseX + (side * cosValue >> 16);
      int objectZ = baseZ - (side * sinValue >> 16);
      segmentRing[writePos++] = 1207959560;
      segmentRing[writePos++] = objectX;
      segmentRing[writePos++] = sampleGroundHeight(objectX, objectZ, trackPos);
      segmentRing[writePos++] = objectZ;
    } else {
      segmentRing[writePos] = 0;
      writePos += 4;
    }

    // Two empty slots complete the 84 ints: 52 for points and 8 × 4 for object slots.
    segmentRing[writePos++] = 0;
    segmentRing[writePos++] = 0;
    segmentRing[writePos++] = 0;
    segmentRing[writePos++] = 0;
    segmentRing[writePos++] = 0;
    segmentRing[writePos++] = 0;
    segmentRing[writePos++] = 0;
    segmentRing[writePos++] = 0;
  }

  private void openUrl(String url) {
    // platformRequest asks the device to open the URL, and the MIDlet then ends itself; any
    // exception is dropped and the game keeps running.
    try {
      ((MIDlet) midlet).platformRequest(url);
      ((MIDlet) midlet).notifyDestroyed();
    } catch (Exception e) {
    }
  }

    /**
     * Reports whether the HO-BuySetup property is present.
     */
    private boolean hasBuySetup() {
        return ((MIDlet) midlet).getAppProperty("HO-BuySetup") != null;
    }

    /**
     * Does its work only while menuFlag is -1. handleCommand 0x40000500 sets -1 again after a
     * language change, so the link texts are reloaded for the new language.
     */
    private void loadMenuConfig() {
        // Record 4's first byte is the language index; a missing record or -1 means index 0.
        byte[] persistedLangData = instance.midlet.readRecord(4);
        byte lg = persistedLangData == null ? (byte) -1 : persistedLangData[0];

        if (lg == -1) {
            lg = 0;
        }

        if (menuFlag == -1) {
            menuFlag = 0;
            buyLinkTexts = new String[3];

            if (menuUrls == null) {
                try {
                    Class destClass = getClass();
                    InputStream is = destClass.getResourceAsStream("/url.dat");
                    if (is != null) {
                        // url.dat's first byte: bit 7 means one URL per country, bits 4 to 6 the
                        // entry count, and the low nibble the raw menuFlag.
                        int fileVersion = is.read();
                        int isForeign = (fileVersion & 0x80) >> 7;
                        int urlNum = (fileVersion & 0x70) >> 4;
                        menuFlag = (byte) (fileVersion & 0xF);
                        if (urlNum > 0) {
                            for (int i = 0; i < urlNum; i++) {
                                // Two-character country code. The strings that follow carry a
                                // length byte because readString is passed -1.
                                String mCountryID = readString(is, 2);
                                // The first entry is always taken as the default. A later entry
                                // whose code matches languageCodes[lg], compared case-insensitively,
                                // overwrites it.
                                boolean isNowUrl = (i == 0)
                                        || (languageCodes != null && mCountryID.toUpperCase()
                                        .equals(languageCodes[lg].toUpperCase()));
                                String menuText = readString(is, -1);
                                String mURLMenu = null;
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
                                // Per-country files carry a URL in each entry. Otherwise a single
                                // URL follows all entries and HO-URL-en can override it.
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

            // menuFlag falls back to 0 unless HO-BuySetup exists and contains "menu".
            if (!hasBuySetup()
                    || (((MIDlet) midlet).getAppProperty("HO-BuySetup") == null)
                    || (((MIDlet) midlet).getAppProperty("HO-BuySetup")
                    .indexOf("menu") == -1)) {
                menuFlag = 0;
            }

            // Remaps the raw flag: 3 becomes 1, 4, 5 and 8 become 2, and 6 and 7 become 0. Every
            // other value, including 2, is kept.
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

        // The output is never longer than the input, since each escape shrinks six characters to
        // one.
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
        // A len of 0 or less reads the length from the next byte.
        if (len <= 0) {
            len = is.read();
        }
        int n = 0;
        int offset = 0;
        byte[] dat = new byte[len];

        while (offset != len && n != -1) {
            n = is.read(dat, offset, dat.length - offset);
            offset += n;
        }
        // ISO8859_1 maps each byte to exactly one character.
        String str = new String(dat, "ISO8859_1");
        return str;
    }

    /**
     * setState calls this with the current state and the queued one, before run commits the
     * change.
     */
    private void leaveState(int oldState, int newState) {
        int oldType = oldState & 0xF000;
        int newType = newState & 0xF000;

        // Acts only when the type (bits 12..15) of newState differs from oldState's, so moving
        // between states of one type does nothing here.
        if (newType != oldType) {
            if (oldType == 0x1000) {
                // Menu records are released only from menuBase, so race records beneath a pause
                // menu stay intact.
                releaseRecords(screenRecords, menuBase, false);
                setHudVisible(true);
                clearSoftKeys();
            } else if (oldType == 0x2000) {
                // Saving the race state lets command 0x40000300 resume the exact race state later.
                savedRaceState = oldState;
            }
        }

        // Clearing catchUpAllowed stops advanceSimulation from running a second catch-up step after
        // a screen change.
        catchUpAllowed = false;
    }

    /**
     * run calls this once the pending state has been committed as gameState.
     */
    private void enterState(int oldState, int newState) {
        int newTransition = newState & 0xF0000000;
        int newType = newState & 0xF000;
        int oldType = oldState & 0xF000;

        // Clearing cheatFlags on every entry makes a code act only on the screen where it was
        // typed.
        cheatFlags = 0;

        if (newType == 0x2000) {
            if (oldType == 0x1000) {
                // The menu elements loaded by initMenuRecords through group 201 are force-released
                // when a race starts from a menu.
                releaseGroup(201, true);
            }

            clearSoftKeys();
        } else if ((newTransition == 0) && (newType == 0x1000)
                && (oldType != 0x1000)) {

            // A menu entered fresh, with no transition and from a non-menu type, gets its record
            // array prepared.
            initMenuRecords();
        }
        // With no transition (top nibble 0), displayList moves to previousDisplayList and nothing
        // stays active until a new one is set.
        if (newTransition == 0) {
            progressBarRecord = -1;
            previousDisplayList = displayList;
            displayList = null;
        }

        // Top nibble 0x2 enables the soft keys. Any other nonzero top nibble disables them. Zero
        // leaves them as they are.
        if ((newState & 0xF0000000) != 0) {
            // Top nibble 0x2 enables the soft keys, and any other nonzero top nibble disables
            // them.
            setSoftKeysEnabled((newState & 0xF0000000) == 0x20000000);
        }

        catchUpAllowed = false;
    }

    /**
     * Runs on the loader thread. Job -1 boots (elements, fonts, settings, progress), -2 builds the
     * scene and lookup tables, 2 saves with an animated bar, 3 ends a race and opens the main
     * menu, and 257 builds a race.
     */
    private void runLoadJob(int job) throws IOException {
        switch (job) {
            case -2: {
                // The splash layout 217 is drawn with a loading bar at y 224 while the rest loads.
                releaseRecords(menuRecords, 0, true);
                buildLayout(menuRecords, 217);
                buildLoadingScreen(menuRecords, false, 0xE0, 13209, -1);
                raceRecords = null;
                screenTimeMillis = 0L;
                initScene();
                setLoadPercent(0xA);
                loadGroup(200);
                carImageIds = ResourceLoader.readIntArray(64);
                brakeLightImageIds = ResourceLoader.readIntArray(65);
                setLoadPercent(0x1E);
                // integer square roots of (entry << 8)
                short entry = 0;
                // root and entry together walk the table once, so building it costs about 512
                // iterations.
                int root = 0;

                // root only moves forward: it climbs while its square fits, then steps back one
                // when entry advances. So each entry is floor(16 * sqrt(entry)). For example, entry
                // 4 gives sqrt(1024) = 32, and entry 255 gives 255.
                while (entry < lutSize) {
                    if (root * root <= (entry << 8)) {
                        sqrtTable[entry] = (short) root;
                        root++;
                    } else {
                        entry++;
                        root--;
                    }
                }
                setLoadPercent(60);
                // Only the first model id is loaded, into modelPoints[0].
                short[] modelIds = ResourceLoader.readShortArray(88);
                for (int i = 0; i < 1; i++) {
                    modelPoints[i] = ResourceLoader.readIntArray(modelIds[i]);
                }

                ResourceLoader.readIntArray(89);

                trackStreamIds = ResourceLoader.readShortArray(86);
                // One delta table per column of the track stream, 12 in all.
                int[] deltaTableIds = ResourceLoader.readIntArray(83);
                for (int i = 0; i < 12; i++) {
                    columnDeltaTables[i] = ResourceLoader.readIntArray(deltaTableIds[i]);
                }
                bitWidths = ResourceLoader.readIntArray(84);

                setLoadPercent(0x4B);

                mapPath = ResourceLoader.readByteArray(149);
                mapStepDeltas = ResourceLoader.readByteArray(148);
                mapMarkerAngles = ResourceLoader.readByteArray(93);
                checkpoints = ResourceLoader.readIntArray(94);

                steerRateTable = ResourceLoader.readIntArray(35);
                steerReturnTable = ResourceLoader.readIntArray(36);
                steerSpeedTable = ResourceLoader.readIntArray(37);
                autoBrakeTable = ResourceLoader.readIntArray(38);

                carFrameAngles = ResourceLoader.readIntArray(39);
                carStats = ResourceLoader.readIntArray(69);
                carMenuOrder = ResourceLoader.readIntArray(63);
                medalSoundIds = ResourceLoader.readIntArray(214);
                gaugeSpecs = ResourceLoader.readIntArray(116);

                // Scales the x and y fields of every six-int group by 145/289 (100 becomes 50).
                // Fields 2 and 5 are mirror flags and stay unchanged.
                smokeOffsets = ResourceLoader.readIntArray(40);
                for (int i = 0; i < smokeOffsets.length; i++) {
                    if (((i % 6) != 2) && ((i % 6) != 5)) {
                        smokeOffsets[i] = (smokeOffsets[i] * 145) / 289;
                    }
                }

                smokeYOffsets = ResourceLoader.readIntArray(70);
                // Only the first six entries, one per car type, are scaled.
                for (int i = 0; i < 6; i++) {
                    smokeYOffsets[i] = (smokeYOffsets[i] * 145) / 289;
                }

                profileOffsets = ResourceLoader.readIntArray(24);
                profileColors = ResourceLoader.readIntArray(26);
                profileHeights = ResourceLoader.readIntArray(25);
                curveTable = ResourceLoader.readIntArray(18);
                curveWidths = ResourceLoader.readIntArray(17);
                rivalScripts = ResourceLoader.readByteArray(91);
                rivalScriptOffsets = ResourceLoader.readIntArray(90);
                mapTiles = new Image[4][7];

                setLoadPercent(85);

                // fixed-point sine table from a Taylor series
                for (int ix = 0; ix < 0x800; ix++) {
                    // The Taylor terms use 16.16 fixed point. The cube is divided by 6 and shifted
                    // back by 32, and the higher terms are pre-shifted by 18 and 29 before their
                    // final shifts, so the products stay within a long.
                    long angle = ix * 12868 >> 8;
                    long cube = angle * angle * angle / 6;
                    long fifth = (cube >> 18) * angle * angle / 20;
                    long seventh = (fifth >> 29) * angle * angle / 42;
                    trigTable[ix] = (short) ((int) (angle - (cube >> 32) + (fifth >> 46) - (seventh >> 49))
                            & 0xffff);
                }
                // The quarter-turn entry is stored as -1 so that sinCos, which masks with 0xffff,
                // reads 65535.
                trigTable[0x800] = -1;

                setLoadPercent(90);
                setLoadPercent(100);

                break;
            }
            case -1:
                // initGame must run before anything touches screenTable or the Graphics.
                initGame();

                // Seventy image slots, which loadImages fills in order.
                frameOffsets = new int[70][];
                imageFrames = new Image[70][];

                // elementData must be loaded before any loadElement or buildLayout call.
                elementData = ResourceLoader.readIntArray(231);
                fonts = new Font[2];
                fontCharsets = new String[2];
                fontCount = 0;
                charsetCount = 0;
                // Index 0 holds the end of use, so the first record goes at 1.
                menuRecords = new int[1024];
                menuRecords[0] = 1;
                buildLoadingScreen(menuRecords, false, 116, 13209, 0xFFFFFF);
                setLoadPercent(0x21);
                midlet.loadSettings();
                levelData = ResourceLoader.readShortArray(92);
                // When no valid saved progress exists, defaults are set.
                if (!loadProgress(0)) {
                    initTrackState();
                }
                for (int i = 0; i < 6; i++) {
                    carUnlocked[i] = true;
                }
                System.gc();

                setLoadPercent(50);
                // Fonts 1 and 621 are the two fonts menus use.
                loadElement(1, 0);
                setLoadPercent(75);
                loadElement(621, 0);
                setLoadPercent(100);

                // Measured after font 621 is loaded, because getStringWidth reads its elements.
                valueColumnWidth = getStringWidth(621, "888kmph ");

                break;
            case 2:
                // Forces both soft-key groups hidden while saving.
                updateSoftKeys(previousDisplayList, true, false);
                // The save bar goes at y 60 on most screens and at y 222 on screens 536 and 48.
                buildLoadingScreen(previousDisplayList, false,
                        screenId != 536 && screenId != 48 ? 60 : 222,
                        255 << 16, -1);
                // A step other than -1 makes processInput animate the bar during the blocking
                // save.
                saveAnimationStep = 0;
                saveProgress(0);
                saveAnimationStep = -1;
                displayList = null;
                needsSave = false;
                // After saving, the screen is laid out again, now with needsSave cleared.
                layoutScreen(screenId, currentMenu);
                break;
            case 3:
                setLoadPercent(0);
                // endRace unloads the race before the main menu is built.
                endRace();
                setLoadPercent(20);

                openScreen(536);

                setLoadPercent(100);

                break;
            case 257:
                // loadLevel builds raceRecords. It is shown once the state reaches running and
                // raceStarted is set.
                loadLevel();
                displayList = raceRecords;
                break;
            default:
                break;
        }
    }

    private void initTrackState() {
        for (int i = 0; i < bestValues.length; i++) {
            // Higher-is-better levels (type 0) start at -1 and the others at 32767; formatValue
            // prints both as "---".
            bestValues[i] = (short) ((levelData[(i * 10 + 0)] & 0x7) == 0 ? -1 : 32767);
        }
        // Cars 0 and 1 keep their current state and every other car is set unlocked.
        boolean keep0 = carUnlocked[0];
        boolean keep1 = carUnlocked[1];
        for (int i = 0; i < 6; i++) {
            carUnlocked[i] = true;
        }
        carUnlocked[0] = keep0;
        carUnlocked[1] = keep1;
        recordsOpen = false;
        if (languageCodes != null) {
            byte[] persistedLangData = instance.midlet.readRecord(4);
            // Units follow the stored language: imperial only for "en".
            imperialUnits = languageCodes[persistedLangData == null ? 0 : persistedLangData[0]]
                    .equals("en");
        }
        midlet.setSetting(2, 1);
    }

    /**
     * Synchronized with advanceSimulation, so a frame is never drawn halfway through a step.
     */
    private synchronized void drawScreen(Graphics g) {
        if (tooSmall) {
            // The message is drawn on white, centred vertically one line per font height, in place
            // of the game.
            g.setClip(0, 0, 500, 500);
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            if ((this.tooSmallLines != null)) {
                int starty = (getHeight() - tooSmallLines.length
                        * g.getFont().getHeight()) / 2;

                for (int i = 0; i < tooSmallLines.length; i++) {
                    g.drawString(tooSmallLines[i], getWidth() / 2, starty + i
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

        // The race list is drawn only after the first race tick, so loadLevel's half-built records
        // never reach the screen.
        if ((displayList != null)
                && ((displayList != raceRecords) || (raceStarted))) {
            renderCommands(g, displayList);
        }
        // After a race frame the HUD counts as clean, so following frames skip hudStart to
        // hudRedrawEnd until tick marks it dirty again.
        if (currentElements != null) {
            hudFirstDraw = false;
            hudDirty = false;
        }
    }

    public final void sizeChanged(int w, int h) {
        // Only a width of exactly 320 is accepted; the height is not checked.
        if (w != 320) {
            tooSmall = true;

            tooSmallText = getLabel(402);
            tooSmallLines = ResourceLoader.readLines(tooSmallText);
        } else {
            tooSmall = false;
        }
    }

    /**
     * Draws built-in scenes for negative ids: -4 HUD image, -2 gauge and needles, -1 the 3D view,
     * -3 the map. It is reached from COMMAND_SCENE records and from image records whose image slot
     * is negative.
     */
    private void drawScene(Graphics g, int positionX, int positionY, int sceneId) {
        switch (sceneId) {
            case -4:
                if (hudImage != null) {
                    g.drawImage(hudImage, positionX, positionY,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
            case -2: {
                if (gaugeImage == null) {
                    break;
                }
                // The position is the gauge's bottom-right corner: the image is drawn at position
                // minus size and the needle pivot sits at its centre.
                int j = positionX + gaugeCenterX - gaugeImage.getWidth();
                int i = positionY + gaugeCenterY - gaugeImage.getHeight();
                g.drawImage(gaugeImage, positionX - gaugeImage.getWidth(),
                        positionY - gaugeImage.getHeight(), Graphics.TOP
                                | Graphics.LEFT);
                // Target and average needles exist only for average-speed races.
                if (raceType == 0) {
                    g.setColor(0x01e97f);
                    g.drawLine(j, i, j + targetNeedleDx, i + targetNeedleDy);
                    g.setColor(0x016ee9);
                    g.drawLine(j, i, j + averageNeedleDx, i + averageNeedleDy);
                }
                g.setColor(needleShadowColor);
                // Drawing the same line several times one pixel apart gives a thicker needle over a
                // shadow one pixel lower.
                g.drawLine(j - 1, i, j + needleDx, i + needleDy + 1);
                // Two shadow lines one pixel lower and three needle lines one pixel apart make the
                // needle about three pixels thick.
                g.drawLine(j, i + 1, j + needleDx, i + needleDy + 1);
                g.setColor(needleColor);
                g.drawLine(j, i, j + needleDx, i + needleDy);
                g.drawLine(j + 1, i, j + needleDx, i + needleDy);
                g.drawLine(j, i - 1, j + needleDx, i + needleDy);
                break;
            }
            case -1:
                // After the 3D frame, rows below 240 are blacked out, since the viewport extends
                // past the screen.
                renderFrame(g);
                g.setColor(0);
                g.fillRect(0, 240, 320, 300);
                break;
            default:
                break;
        }
        if (sceneId == -3) {
            // The map is handled apart from the switch: it fills its view, manages its tiles,
            // draws them and then adds the markers.
            g.setColor(0x1e1e2a);
            g.fillRect(mapViewX, mapViewY, mapViewWidth, mapViewHeight);

            // load the map tiles in view, drop the rest
            int j = positionY;
            // Tiles are loaded or dropped only when the map has moved since the last check.
            if ((positionX != lastMapX) || (positionY != lastMapY)) {
                if (mapTiles != null) {
                    for (int sy = 0; sy < 7; sy++) {
                        int i = positionX;
                        for (int sx = 0; sx < 4; sx++) {
                            // The grid is 4 columns by 7 rows of 121 x 51 px tiles. Tiles fully
                            // outside the view are freed; tiles inside it are loaded on demand.
                            if ((i + 121 < mapViewX)
                                    || (i > mapViewX + mapViewWidth)
                                    || (j + 51 < mapViewY)
                                    || (j > mapViewY + mapViewHeight)) {
                                // Tiles wholly outside the view are dropped to save memory, and a
                                // load failure leaves the slot empty until the next move.
                                mapTiles[sx][sy] = null;
                            } else if (mapTiles[sx][sy] == null) {
                                try {
                                    mapTiles[sx][sy] = ResourceLoader.readImage(mapTileIds[(sy * 4 + sx)]);
                                } catch (Exception ee) {
                                }
                            }
                            i += 121;
                        }
                        j += 51;
                    }
                }
                lastMapX = positionX;
                lastMapY = positionY;
            }

            j = positionY;
            if (mapTiles != null) {
                for (int sy = 0; sy < 7; sy++) {
                    int i = positionX;
                    for (int sx = 0; sx < 4; sx++) {
                        if (mapTiles[sx][sy] != null) {
                            g.drawImage(mapTiles[sx][sy], i, j,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        i += 121;
                    }
                    j += 51;
                }
            }
            g.setColor(0, 255, 0);
            // Two bytes per level. Each is shifted by 10 to form the angle passed to sinCos.
            int startAngle = (mapMarkerAngles[(levelIndex * 2 + 0)] & 0xff) << 10;
            // Each marker is a line of ±3 pixels through its point, along (sin, -cos) of its
            // angle.
            int finishAngle = (mapMarkerAngles[(levelIndex * 2 + 1)] & 0xff) << 10;
            sinCos(startAngle);
            int markerDx = ((3 * sinValue) >> 16);
            int markerDy = ((-3 * cosValue) >> 16);
            g.drawLine(positionX + startMarkerX - markerDx, positionY + startMarkerY - markerDy,
                    positionX + startMarkerX + markerDx, positionY + startMarkerY + markerDy);
            sinCos(finishAngle);
            markerDx = ((3 * sinValue) >> 16);
            markerDy = ((-3 * cosValue) >> 16);
            g.drawLine(positionX + finishMarkerX - markerDx, positionY + finishMarkerY - markerDy,
                    positionX + finishMarkerX + markerDx, positionY + finishMarkerY + markerDy);
        }
        // Drawn after every scene, so nothing remains below row 240.
        g.setColor(0);
        g.fillRect(0, 240, 320, 300);
    }

    /**
     * Turns variable frame times into 40 ms steps. Frames shorter than a step only bank their time
     * and keys. Synchronized with drawScreen.
     */
    private synchronized void advanceSimulation(long frameMillis, int stateWord,
                                                long held, long pressed) {
        if (tooSmall) {
            return;
        }

        accumulator += frameMillis;
        // Two 25 ms frames: the first banks 25, the second reaches 50 and runs one step, leaving
        // 10.
        if (accumulator < 40) {
            carriedHeldKeys |= held;
            carriedPressedKeys |= pressed;
            return;
        }

        held |= carriedHeldKeys;
        pressed |= carriedPressedKeys;
        // Banked keys are spent once, so they are cleared before the steps run.
        carriedHeldKeys = 0;
        carriedPressedKeys = 0;

        int count = 0;

        catchUpAllowed = true;
        // At most two processInput calls run per frame. Remaining whole steps are drained from the
        // accumulator unprocessed. For example, frameMillis 100 with an empty accumulator runs a
        // step at 100 -> 60 and another at 60 -> 20, leaving 20 for the next call. The second step
        // runs only if catchUpAllowed is still true; leaveState and enterState clear it.
        do {
            accumulator -= 40;
            if ((count == 0) || (catchUpAllowed && (count <= 1))) {
                processInput(40, stateWord, held, pressed);
                // pressed is passed on the first step only, so a press acts once. Held keys repeat
                // on the second step.
                pressed = 0;
            }
            ++count;
        } while (accumulator >= 40);
    }

    // stateWord packs a transition (top nibble), a type (0xf000) and a command (0xfff)
    private void processInput(long stepMillis, int stateWord, long held, long pressed) {
        int skipItem;
        // Masks split stateWord: 0xF0000000 is the transition nibble, so 268435456 is transition 1
        // and 536870912 is transition 2, 0xF000 is the type and 0xFFF the command.
        int transition = stateWord & (-268435456);
        int stateType = stateWord & 0xf000;
        int command = stateWord & 0xfff;
        // While saveAnimationStep is not -1, every transition-1 step only advances the progress
        // counter and returns. It cycles 0..10, so progress runs 0, 10, … 100 and then wraps back
        // to 0.
        if (saveAnimationStep != -1 && transition == 268435456) {
            saveAnimationStep = (saveAnimationStep + 1) % 11;
            setLoadPercent(saveAnimationStep * 10);
            return;
        }
        if (stateType == 4096) {
            if ((cheatFlags & 2) != 0 && screenId == 536) {
                carUnlocked[1] = true;
                needsSave = true;
                stackDepth--;
                openScreen(screenId);
            }
            if ((cheatFlags & 1) != 0 && screenId == 536) {
                carUnlocked[0] = true;
                needsSave = true;
                stackDepth--;
                openScreen(screenId);
            }
            cheatFlags = 0;
        } else if (command == 0 && (cheatFlags & 124) != 0) {
            cheatFinish = true;
        }
        switch (stateType) {
            case 0:
                // Transition and command are OR-ed, so case 536870912 is transition 2 with command
                // 0, not a bare command.
                switch (transition | command) {
                    case 0:
                        beginLoadThread(-1);
                        return;
                    case 2:
                        releaseRecords(menuRecords, 0, true);
                        buildLayout(menuRecords, !secondSplashShown ? 216 : 215);
                        screenTimeMillis = 0L;
                        displayList = menuRecords;
                        finishLoad();
                        return;
                    case 4:
                        beginLoadThread(-2);
                        return;
                    case 536870912:
                        short[] codes = ResourceLoader.readShortArray(205);
                        languageCodes = new String[codes.length];
                        for (int i2 = 0; i2 < codes.length; i2++) {
                            // each short holds two characters, high byte first
                            char[] letters = {(char) ((codes[i2] & 0xff00) >> 8), (char) (codes[i2] & 255)};
                            languageCodes[i2] = new String(letters);
                        }
                        languageElementIds = ResourceLoader.readIntArray(170);
                        byte[] languageRecord = instance.midlet.readRecord(4);
                        // A missing record reads as -1, which skips setLanguage and opens screen
                        // 164.
                        byte language = languageRecord == null ? -1 : languageRecord[0];
                        if (language >= 0) {
                            setLanguage(language, false);
                            openScreen(196);
                            return;
                        }
                        openScreen(164);
                        return;
                    case 536870914:
                        if (screenTimeMillis > 3000) {
                            // The first time 3000 ms passes it sets secondSplashShown and goes to
                            // state 2. The next time it goes to state 4.
                            if (secondSplashShown) {
                                setState(4);
                                return;
                            } else {
                                secondSplashShown = true;
                                setState(2);
                                return;
                            }
                        }
                        return;
                    case 536870916:
                        if (screenTimeMillis > 3000) {
                            openScreen(536);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 4096:
                // On screen 228 the first step only starts the timer, and the first step more than
                // 6000 ms later calls shutdown.
                if (screenId == 228) {
                    if (exitTimerStarted && screenTimeMillis > 6000) {
                        shutdown();
                    } else if (!exitTimerStarted) {
                        screenTimeMillis = 0L;
                        exitTimerStarted = true;
                    }
                }
                switch (transition) {
                    case 0:
                        if (!needsSave || (screenId != 536 && screenId != 392 && screenId != 428 && screenId != 456 && screenId != 48)) {
                            layoutScreen(screenId, this.currentMenu);
                            finishLoad();
                            break;
                        } else {
                            beginLoadThread(2);
                            break;
                        }
                    case 536870912:
                        if (marqueeTime != -1) {
                            if (screenId == 340 || screenId == 304) {
                                int rowOverflow = screenRecords[layoutSlots[14] + 7] - screenRecords[layoutSlots[13] + 7];
                                if (rowOverflow > 0) {
                                    // 3500 ms cycle: hold at 48 for 1000 ms, slide by rowOverflow
                                    // over 1500 ms, then hold at the end. Example: rowOverflow 30
                                    // at rowPhase 1750 gives 48 - 750*30/1500 = 33.
                                    long rowPhase = marqueeTime % 3500;
                                    screenRecords[layoutSlots[14] + 1] = rowPhase < 1000 ? 48 : rowPhase < 2500 ? 48 - (((int) (rowPhase - 1000)) * rowOverflow) / 1500 : 48 - rowOverflow;
                                }
                            }
                            int titleOverflow = (screenRecords[titleRecord + 7] - screenRecords[(titleRecord - 10) + 7]) + 5;
                            if (titleOverflow > 0) {
                                long titlePhase = marqueeTime % 3500;
                                screenRecords[titleRecord + 1] = titlePhase < 1000 ? 17 : titlePhase < 2500 ? 17 - (((int) (titlePhase - 1000)) * titleOverflow) / 1500 : 17 - titleOverflow;
                            }
                            marqueeTime = (int) (marqueeTime + stepMillis);
                        }
                        int screenFlags = this.currentMenu[1];
                        if ((262144 & screenFlags) != 0 && (pressed & 196688) != 0) {
                            int pageStart = 0;
                            // pageStart is the first level index of the current page, the sum of the
                            // counts of all earlier pages.
                            for (int page = 0; page < gameMode; page++) {
                                pageStart += levelCounts[page];
                            }
                            // Steps through the page with wraparound until a level's field 7
                            // equals selectedCar. The page must hold at least one such level, or
                            // the loop never ends.
                            do {
                                if ((pressed & 65552) != 0) {
                                    levelIndex = pageStart + ((((levelIndex - pageStart) + levelCounts[gameMode]) - 1) % levelCounts[gameMode]);
                                } else {
                                    levelIndex = pageStart + (((levelIndex + 1) - pageStart) % levelCounts[gameMode]);
                                }
                            } while (levelData[(levelIndex * 10) + 7] != selectedCar);
                            stackDepth--;
                            openScreen(gameMode == 0 ? 304 : 340);
                        }
                        if ((268435456 & screenFlags) != 0) {
                            int lastCursor = this.menuCursor;
                            if ((pressed & 1048608) != 0) {
                                handleCommand(1048576);
                                return;
                            }
                            // move the cursor, skipping entries without a row
                            do {
                                skipItem = 0;
                                if ((pressed & 262148) != 0) {
                                    this.menuCursor = (this.menuCursor + this.currentMenu[2]) - 1;
                                    this.menuCursor %= this.currentMenu[2];
                                    cursorMoved = true;
                                } else if ((pressed & 524544) != 0) {
                                    this.menuCursor++;
                                    this.menuCursor %= this.currentMenu[2];
                                    cursorMoved = true;
                                }
                                if (this.currentMenu[4 + (this.menuCursor * 4) + 2] == -1) {
                                    skipItem = 1;
                                }
                            } while (skipItem != 0);
                            if (cursorMoved && screenId == 164) {
                                setText(screenRecords, softKeySlots[1], getLabel(215 + this.menuCursor), -1);
                            }
                            if (cursorMoved || (1048608 & pressed) != 0) {
                                int oldRecordCount = this.currentMenu[4 + (lastCursor * 4) + 2] >> 24;
                                // oldRowRecords is 3 when the item has an extra record 14 ints further
                                // on. That record is recoloured together with the others.
                                int oldRowRecords = (this.currentMenu[(4 + (lastCursor * 4)) + 1] & 16384) == 0 && (this.currentMenu[(4 + (lastCursor * 4)) + 3] != 1073743618 || recordsOpen) && (this.currentMenu[4 + (lastCursor * 4)] <= -146 || this.currentMenu[4 + (lastCursor * 4)] > -140) ? 2 : 3;
                                int oldBackground = this.currentMenu[4 + (lastCursor * 4) + 2] & 16777215;
                                for (int i8 = 0; i8 < oldRecordCount - oldRowRecords; i8++) {
                                    oldBackground += screenRecords[oldBackground] >> 16;
                                }
                                screenRecords[oldBackground + 9] = 10066329;
                                int oldLabel = oldBackground + (screenRecords[oldBackground] >> 16);
                                screenRecords[oldLabel + 10] = 1;
                                screenRecords[oldLabel + 9] = 0;
                                if (oldRowRecords == 3) {
                                    screenRecords[oldLabel + 14 + 10] = 1;
                                    screenRecords[oldLabel + 14 + 9] = 0;
                                }
                                int newRecordCount = this.currentMenu[4 + (this.menuCursor * 4) + 2] >> 24;
                                int newRowRecords = (this.currentMenu[(4 + (this.menuCursor * 4)) + 1] & 16384) == 0 && (this.currentMenu[(4 + (this.menuCursor * 4)) + 3] != 1073743618 || recordsOpen) && (this.currentMenu[4 + (this.menuCursor * 4)] <= -146 || this.currentMenu[4 + (this.menuCursor * 4)] > -140) ? 2 : 3;
                                int newBackground = this.currentMenu[4 + (this.menuCursor * 4) + 2] & 16777215;
                                for (int i12 = 0; i12 < newRecordCount - newRowRecords; i12++) {
                                    newBackground += screenRecords[newBackground] >> 16;
                                }
                                screenRecords[newBackground + 9] = 6710886;
                                int newLabel = newBackground + (screenRecords[newBackground] >> 16);
                                screenRecords[newLabel + 10] = 621;
                                screenRecords[newLabel + 9] = 16777215;
                                if (newRowRecords == 3) {
                                    screenRecords[newLabel + 14 + 10] = 621;
                                    screenRecords[newLabel + 14 + 9] = 16777215;
                                }
                                cursorMoved = false;
                                this.scrollOffset += ((screenRecords[newLabel + 2] + (screenRecords[newLabel + 8] >> 1)) - (this.visibleHeight >> 1)) << 8;
                            }
                        } else if ((screenFlags & 536870912) != 0) {
                            if ((1048608 & pressed) != 0) {
                                runSoftKey(1);
                            } else if ((262148 & held) != 0) {
                                // 391/256 is about 1.5 pixels per step. autoScrollDelay holds off
                                // auto-scroll for 2000 ms after a manual scroll.
                                this.scrollOffset -= 391;
                                this.autoScrollDelay = 2000;
                            } else if ((524544 & held) != 0) {
                                this.scrollOffset += 391;
                                this.autoScrollDelay = 2000;
                            } else {
                                this.autoScrollDelay = (int) (this.autoScrollDelay - stepMillis);
                                if (this.autoScrollDelay < 0) {
                                    this.autoScrollDelay = 0;
                                    this.scrollOffset += 146;
                                }
                            }
                        }
                        // Scrolling applies only when the content extends more than 3 beyond
                        // visibleHeight.
                        if (this.contentHeight - 3 > this.visibleHeight) {
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            } else if (this.scrollOffset > (this.contentHeight - this.visibleHeight) << 8) {
                                this.scrollOffset = (this.contentHeight - this.visibleHeight) << 8;
                            }
                            // Only whole pixels are applied. appliedScroll advances by exactly
                            // scrollStep << 8, so fractions carry over. Example: scrollOffset 700
                            // and appliedScroll 256 give scrollStep 1 and appliedScroll 512.
                            int scrollStep = (this.scrollOffset - this.appliedScroll) >> 8;
                            if (scrollStep != 0) {
                                for (int item = 0; item < this.currentMenu[2]; item++) {
                                    if (this.currentMenu[4 + (item * 4) + 2] != -1) {
                                        int recordCount = this.currentMenu[4 + (item * 4) + 2] >> 24;
                                        int record = this.currentMenu[4 + (item * 4) + 2] & 16777215;
                                        for (int i17 = 0; i17 < recordCount; i17++) {
                                            screenRecords[record + 2] = screenRecords[record + 2] - scrollStep;
                                            record += screenRecords[record] >> 16;
                                        }
                                    }
                                }
                                int thumbSlot = 13;
                                if ((131072 & screenFlags) != 0) {
                                    thumbSlot = 12;
                                }
                                if ((screenFlags & 262144) != 0) {
                                    thumbSlot = 20;
                                }
                                // place the scroll bar thumb in proportion to the scroll offset
                                int barY = screenRecords[layoutSlots[thumbSlot - 4] + 2] + screenRecords[layoutSlots[thumbSlot - 4] + 8];
                                screenRecords[layoutSlots[thumbSlot] + 2] = barY + 1 + (((screenRecords[layoutSlots[thumbSlot - 3] + 2] - barY) - screenRecords[layoutSlots[thumbSlot] + 8]) - 2) * this.scrollOffset / ((this.contentHeight - this.visibleHeight) << 8);
                                this.appliedScroll += scrollStep << 8;
                            }
                        }
                        break;
                }
                break;
            case 8192:
                switch (transition) {
                    case 0:
                        markRaceLoaded();
                        int idx = commandMap[command];
                        // A negative map entry means no load thread starts, only finishLoad.
                        if (idx >= 0) {
                            buildLoadingScreen(loadingScreenRecords, true, 116, 13209, 16777215);
                            beginLoadThread(idx);
                            break;
                        } else {
                            finishLoad();
                            break;
                        }
                    case 536870912:
                        tick(stepMillis, stateWord, held, pressed);
                        raceStarted = true;
                        break;
                }
        }
        if (transition == 536870912 && stateType == 8192 && softKeySlots != null) {
            // Between 3000 and 5000 ms the six soft-key nodes slide by slideDistance per second. The
            // check runs before adding stepMillis, so the last step may pass 5000.
            if (softKeyBarTime < 5000) {
                int slideBefore = softKeyBarTime - 3000;
                if (slideBefore < 0) {
                    slideBefore = 0;
                }
                softKeyBarTime = (int) (softKeyBarTime + stepMillis);
                int slideAfter = softKeyBarTime - 3000;
                if (slideAfter < 0) {
                    slideAfter = 0;
                }
                int slideDistance = displayList[softKeySlots[0] + 8];
                // Both totals are taken from the start of the window and then subtracted, so
                // rounding does not drift. Example: slideDistance 100, from 990 to 1010 ms gives
                // 101 - 99 = 2.
                int slideStep = ((slideAfter * slideDistance) / 1000) - ((slideBefore * slideDistance) / 1000);
                if (slideStep != 0) {
                    for (int node = 0; node < 6; node++) {
                        displayList[softKeySlots[node] + 2] = displayList[softKeySlots[node] + 2] + slideStep;
                    }
                }
            }
        } else {
            softKeyBarTime = (int) (softKeyBarTime + stepMillis);
        }
    }

    /**
     * clear empties records first. A backgroundColor of -1 skips the full 320x240 background. The
     * bar's two frame records at barY - 2 and barY - 1 sit behind the bar at barY.
     */
    private static void buildLoadingScreen(int[] records, boolean clear, int barY, int barColor, int backgroundColor) {
        if (clear) {
            releaseRecords(records, 0, false);
        }
        if (backgroundColor != -1) {
            appendClipRecord(records, 0, 0, 0, 320, 240, 1);
            appendRectRecord(records, 0, 0, 0, 320, 240, backgroundColor, 1);
        }
        appendRectRecord(records, 105, barY - 2, 0, 109, 11, 0, 3);
        appendRectRecord(records, 106, barY - 1, 0, 108, 10, 16777215, 1);
        // progressBarRecord keeps the record index returned for the bar, and records becomes
        // displayList.
        progressBarRecord = appendRectRecord(records, 107, barY, 0, 0, 8, barColor, 1);
        displayList = records;
    }

    // Angles are fixed point with 262144 units per full turn.
    private static void updatePhysics(long elapsed, long inputMask, boolean updateSteer) {
        int startHeading = playerState[6];
        // Speed must stay below topSpeed so that length * speed / topSpeed, which
        // indexes autoBrakeTable and steerSpeedTable, stays below the table length.
        if (playerState[4] >= topSpeed) {
            playerState[4] = topSpeed - 1;
        }
        boolean autoBrake = false;
        if ((inputMask & 131136L) != 0L || (inputMask & 65552L) != 0L) {
            autoBrake = true;
        }
        // Auto-braking needs steering input at speed 227 or more for longer than autoBrakeDelay ms.
        // The check uses steerHoldTime from before this tick is added.
        if (autoBrake && playerState[4] >= 227) {
            if (steerHoldTime > autoBrakeDelay) {
                autoBrake = true;
            } else {
                autoBrake = false;
            }
            steerHoldTime = (int)(steerHoldTime + elapsed);
        } else {
            steerHoldTime = 0;
            autoBrake = false;
        }
        if (playerState[4] < 0) {
            playerState[4] = 0;
        }
        // The pedal: positive drives, negative brakes. A positive value drops to 0 first, then
        // falls by 10 per tick while above -256.
        if ((inputMask & 525184L) != 0L) {
            if (pedal > 0) {
                pedal = 0;
            } else if (pedal > -256) {
                pedal -= 10;
            }
        } else if (!autoBrake && (skidTimer == 0 || pedal < 0) && pedal + 10 < 256) {
            pedal += 10;
        }
        // While auto-braking, the pedal goes negative but no lower than the autoBrakeTable entry
        // for this speed scaled by autoBrakeFactor/256.
        if (autoBrake && (skidTimer == 0 || pedal > 0)) {
            int maxBrake = autoBrakeFactor * autoBrakeTable[autoBrakeTable.length * playerState[4] / topSpeed] >> 8;
            if (pedal > 0) {
                pedal = 0;
            }
            pedal -= 10;
            if (pedal < -maxBrake) {
                pedal = -maxBrake;
            }
        }
        // |steering| is at most 256, so steerMag is 0..16. steerRateTable and steerReturnTable need
        // 17 entries.
        int steerMag = steering >> 4;
        if (steerMag < 0) {
            steerMag = -steerMag;
        }
        int steerSpeedFactor = steerSpeedTable[steerSpeedTable.length * playerState[4] / topSpeed];
        int steerRate = steerRateTable[steerMag];
        // The steering keys move steering by delta, twice over while it is still on the other side,
        // so reversing the steer recovers faster. The result is clamped to ±256.
        if ((inputMask & 131136L) != 0L) {
            int delta = steerRate * steerSpeedFactor * (int)elapsed / 40 >> 8;
            steering += delta;
            if (steering < 0) {
                steering += delta;
            }
            if (steering > 256) {
                steering = 256;
            }
        } else if ((inputMask & 65552L) != 0L) {
            int delta = steerRate * steerSpeedFactor * (int)elapsed / 40 >> 8;
            steering -= delta;
            if (steering > 0) {
                steering -= delta;
            }
            if (steering < -256) {
                steering = -256;
            }
        } else if (steering > 0) {
            int delta = steerReturnTable[steerMag] * (int)elapsed / 40;
            steering -= delta;
            if (steering < 0) {
                steering = 0;
            }
        } else if (steering < 0) {
            int delta = steerReturnTable[steerMag] * (int)elapsed / 40;
            steering += delta;
            if (steering > 0) {
                steering = 0;
            }
        }
        if (pedal > 0) {
            engineDrive = pedal;
        } else {
            engineDrive = 0;
        }
        if (pedal < 0) {
            brakeDrive = 256 * -pedal << 9;
        } else {
            brakeDrive = 0;
        }
        // While a standing start holds the car, neither drive nor brake acts.
        if (standingStart && heldAtStart) {
            engineDrive = 0;
            brakeDrive = 0;
        }
        steerAngle = steering * steerLock >> 8;
        worldX = playerState[0] << 9;
        worldZ = playerState[2] << 9;
        heading = playerState[6];
        if (lastSpeed != playerState[4]) {
            long velocity = (playerState[4] * 25) << 9;
            sinCos(playerState[6]);
            velocityX = sinValue * velocity >> 16;
            velocityZ = cosValue * velocity >> 16;
        }
        if (offRoadExceeded) {
            pedal = 0;
        }
        if (crossedFinish) {
            pedal = -256;
        }
        boolean rollingBack = false;
        sinCos(heading);
        // Keep the heading's trig values; the steering offset overwrites them below.
        int headingSin = sinValue;
        int headingCos = cosValue;
        // Rotates world velocity into the car frame: forwardSpeed runs along the heading and
        // lateralSpeed across it.
        long forwardScaled = headingSin * velocityX + headingCos * velocityZ;
        long lateralScaled = -(long) headingSin * velocityZ + headingCos * velocityX;
        int forwardSpeed = (int)(forwardScaled >> 16);
        int lateralSpeed = (int)(lateralScaled >> 16);
        // Rolling backward applies the fixed forward rollbackDrive and flags the tick, so that
        // leftover speed under 60000 is snapped to 0 below.
        if (forwardSpeed < 0) {
            engineDrive = rollbackDrive * 255 >> 6;
            brakeDrive = 0;
            rollingBack = true;
        }
        if (forwardSpeed == 0) {
            brakeDrive = 0;
        }
        int coarseVelocityX = (int)(velocityX >> 8);
        int coarseVelocityZ = (int)(velocityZ >> 8);
        fineSpeed = isqrt(coarseVelocityX * coarseVelocityX + coarseVelocityZ * coarseVelocityZ) >> 1;
        long driveForce = (engineDrive * tractionTable[fineSpeed / 2 >> 8]) << 9;
        long tractionForce = driveForce - brakeDrive * 200;
        long yawSpeed = (long) yawRate * wheelbase * 6434 >> 13;
        int yawSlipAngle = 0;
        if (forwardSpeed == 0) {
            sideSlip = 0;
        } else {
            yawSlipAngle = ResourceLoader.arctan(yawSpeed, forwardScaled);
            sideSlip = ResourceLoader.arctan(lateralScaled, forwardScaled);
        }
        int frontSlipAngle = sideSlip + yawSlipAngle - steerAngle;
        int rearSlipAngle = sideSlip - (yawSlipAngle >> 1);
        int axleWeight = mass * 98 / 20;
        if (skidTimer != 0) {
            skidTimer--;
        }
        // Tyre force grows with slip and forward speed and is clamped to ±maxGrip. Going past
        // twice the clamp sets skidTimer to 12 ticks, which holds back the drive ramp while the
        // pedal is not negative.
        long frontLateralForce = (int)((long)(frontSlipAngle) * frontStiffness * forwardSpeed * 6434 >> 31);
        if (frontLateralForce > maxGrip << 1 || frontLateralForce < -(maxGrip << 1)) {
            skidTimer = 12;
        }
        if (frontLateralForce > maxGrip) {
            frontLateralForce = maxGrip;
        } else if (frontLateralForce < -maxGrip) {
            frontLateralForce = -maxGrip;
        }
        frontLateralForce = frontLateralForce * axleWeight;
        long rearLateralForce = (int)((long)(rearSlipAngle) * rearStiffness * forwardSpeed * 6434 >> 31);
        if (rearLateralForce > maxGrip << 1 || rearLateralForce < -(maxGrip << 1)) {
            skidTimer = 12;
        }
        if (rearLateralForce > maxGrip) {
            rearLateralForce = maxGrip;
        } else if (rearLateralForce < -maxGrip) {
            rearLateralForce = -maxGrip;
        }
        rearLateralForce = rearLateralForce * axleWeight;
        long resistanceForward = -(
            rollingResistance * forwardSpeed
            + ((airDrag * forwardSpeed >> 4) * ((forwardSpeed < 0) ? -(long) forwardSpeed : (long) forwardSpeed) >> 17));
        long resistanceLateral = -(
            rollingResistance * lateralSpeed
            + ((airDrag * lateralSpeed >> 4) * ((lateralSpeed < 0) ? -(long) lateralSpeed : (long) lateralSpeed) >> 17));
        sinCos(steerAngle);
        long forceForward = tractionForce + resistanceForward;
        long forceLateral = (frontLateralForce * cosValue >> 16) + rearLateralForce + resistanceLateral;
        long torque = frontAxleDistance * frontLateralForce - rearAxleDistance * rearLateralForce >> 0x11;
        long accelForward = forceForward / mass;
        long accelLateral = forceLateral / mass;
        int angularAcceleration = (int)(((torque << 18) / inertia << 10) / 6434);
        int yawRateChange = angularAcceleration - yawRate;
        long accelWorldX = headingCos * accelLateral + headingSin * accelForward >> 16;
        long accelWorldZ = -(long) headingSin * accelLateral + headingCos * accelForward >> 16;
        velocityX += (elapsed * accelWorldX) / 1000;
        velocityZ += (elapsed * accelWorldZ) / 1000;
        if (rollingBack) {
            long absVelocity = (velocityX < 0) ? -velocityX : velocityX;
            if (absVelocity < 60000) {
                velocityX = 0;
            }
            absVelocity = (velocityZ < 0) ? -velocityZ : velocityZ;
            if (absVelocity < 60000) {
                velocityZ = 0;
            }
        }
        worldX += (elapsed * velocityX) / 1000;
        worldZ += (elapsed * velocityZ) / 1000;
        yawRate = (int)(yawRate + (elapsed * yawRateChange) / 1000);
        heading = (int)(heading + (elapsed * yawRate) / 1000);
        playerState[0] = (int)(worldX >> 9);
        playerState[2] = (int)(worldZ >> 9);
        playerState[4] = fineSpeed / 25;
        lastSpeed = playerState[4];
        int wrappedHeading = heading;
        while (wrappedHeading < 0) {
            wrappedHeading += 262144;
        }
        while (wrappedHeading >= 262144) {
            wrappedHeading -= 262144;
        }
        playerState[6] = wrappedHeading;
        // Track records are 12 ints long, kept in a ring of 131376 entries.
        int trackHeadingSlot = playerState[3] + 4;
        if (wrapped && trackHeadingSlot < dataBase) {
            trackHeadingSlot += 131376;
        }
        int offTrackAngle = (trackData[trackHeadingSlot - dataBase] << 3) - playerState[6];
        if (offTrackAngle < 0) {
            offTrackAngle += 262144;
        }
        if (offTrackAngle > 131072) {
            offTrackAngle -= 262144;
        }
        if (offTrackAngle < 0) {
            offTrackAngle = -offTrackAngle;
        }
        int offTrackDegrees = 360 * offTrackAngle >> 18;
        // More than 55 degrees off the track heading, further rotation the same way is undone by
        // restoring the heading from the start of this call. blockedTurnDirection latches the side on
        // which the limit was first crossed, so rotating back toward the track is still allowed.
        if (offTrackDegrees >= 55 && yawRate * blockedTurnDirection >= 0) {
            playerState[6] = startHeading;
            if (lastOffTrackDegrees < 55 && yawRate != 0) {
                blockedTurnDirection = (yawRate > 0) ? 1 : -1;
            }
        } else if (offTrackDegrees < 55) {
            blockedTurnDirection = 0;
        }
        lastOffTrackDegrees = offTrackDegrees;
        if (autopilot) {
            playerState[4] = autopilotSpeed;
            int delta = (int)elapsed;
            int oldSegment = autopilotSegment;
            // Advances autopilotSegment until autopilotTime plus this tick's elapsed time falls inside
            // the current segment. delta then becomes the offset into that segment.
            for (; autopilotTime + delta >= (autopilotSegment + 1) * segmentDuration; autopilotSegment++) {
            }
            delta = autopilotTime + delta - autopilotSegment * segmentDuration;
            int segmentRecord = (autopilotStartSegment + autopilotSegment) * 12;
            int nextSegmentRecord = (autopilotStartSegment + autopilotSegment + 1) * 12;
            for (; segmentRecord >= 131376; segmentRecord -= 131376) {
            }
            for (; nextSegmentRecord >= 131376; nextSegmentRecord -= 131376) {
            }
            if (autopilotSegment != oldSegment) {
                int nextZSlot = (nextSegmentRecord + 2);
                if (wrapped && nextZSlot < dataBase) {
                    nextZSlot += 131376;
                }
                int zSlot = (segmentRecord + 2);
                if (wrapped && zSlot < dataBase) {
                    zSlot += 131376;
                }
                stepZ = (trackData[nextZSlot - dataBase] - trackData[zSlot - dataBase]) << 4;
                int nextXSlot = (nextSegmentRecord + 0);
                if (wrapped && nextXSlot < dataBase) {
                    nextXSlot += 131376;
                }
                int xSlot = (segmentRecord + 0);
                if (wrapped && xSlot < dataBase) {
                    xSlot += 131376;
                }
                stepX = (trackData[nextXSlot - dataBase] - trackData[xSlot - dataBase]) << 4;
                int nextHeadingSlot = (nextSegmentRecord + 4);
                if (wrapped && nextHeadingSlot < dataBase) {
                    nextHeadingSlot += 131376;
                }
                int headingSlot = (segmentRecord + 4);
                if (wrapped && headingSlot < dataBase) {
                    headingSlot += 131376;
                }
                stepHeading = (trackData[nextHeadingSlot - dataBase] << 3) - (trackData[headingSlot - dataBase] << 3);
                if (stepHeading >= 65536) {
                    stepHeading -= 262144;
                }
                if (stepHeading <= -65536) {
                    stepHeading += 262144;
                }
            }
            int recordXSlot = (segmentRecord + 0);
            if (wrapped && recordXSlot < dataBase) {
                recordXSlot += 131376;
            }
            playerState[0] = (trackData[recordXSlot - dataBase] << 4) + stepX * delta / segmentDuration;
            int recordZSlot = (segmentRecord + 2);
            if (wrapped && recordZSlot < dataBase) {
                recordZSlot += 131376;
            }
            playerState[2] = (trackData[recordZSlot - dataBase] << 4) + stepZ * delta / segmentDuration;
            int recordHeadingSlot = (segmentRecord + 4);
            if (wrapped && recordHeadingSlot < dataBase) {
                recordHeadingSlot += 131376;
            }
            playerState[6] = (((trackData[recordHeadingSlot - dataBase] << 3) + stepHeading * delta / segmentDuration) & 0x3FFFF);
            autopilotTime = (int)(autopilotTime + elapsed);
            // The autopilot ends once startCountdown reaches 0 and leaves control at full drive.
            if (startCountdown <= 0) {
                autopilot = false;
                pedal = 256;
            }
        }
        // Steps to the next 12-int record, wrapping the ring, while toTrackSpace is below -512.
        // playerState[5] counts the records passed.
        while (toTrackSpace(playerState[0], playerState[2], playerState[3]) < -512) {
            playerState[3] += 12;
            if (playerState[3] >= 131376) {
                playerState[3] -= 131376;
            }
            playerState[5]++;
        }
        int roadEdgeDistance = lateralOffset;
        if (roadEdgeDistance < 0) {
            roadEdgeDistance = -roadEdgeDistance;
        }
        roadEdgeDistance >>= 1;
        offRoadLevel = 0;
        // Half of |lateralOffset| above 512 gives 1, and above 612 gives 2. Flag bit 1 on the
        // positive side or bit 2 on the negative side adds 2.
        if (roadEdgeDistance > 612) {
            offRoadLevel = 2;
        } else if (roadEdgeDistance > 512) {
            offRoadLevel = 1;
        }
        if (offRoadLevel != 0) {
            if (lateralOffset > 0) {
                int flagsSlot = (playerState[3] + 9);
                if (wrapped && flagsSlot < dataBase) {
                    flagsSlot += 131376;
                }
                if ((trackData[flagsSlot - dataBase] & 1) != 0) {
                    offRoadLevel += 2;
                }
            }
            if (lateralOffset < 0) {
                int flagsSlot = (playerState[3] + 9);
                if (wrapped && flagsSlot < dataBase) {
                    flagsSlot += 131376;
                }
                if ((trackData[flagsSlot - dataBase] & 2) != 0) {
                    offRoadLevel += 2;
                }
            }
        }
        if (offRoadLevel != 0) {
            if (!crossedFinish) {
                offRoadTime = (int)(offRoadTime + elapsed);
            }
            int fullBarWidth = raceRecords[hudGroup[10] + 7];
            // Falls linearly from fullBarWidth toward 0 as offRoadTime approaches the level's limit,
            // e.g. fullBarWidth 100 at half the limit gives 50.
            raceRecords[hudGroup[9] + 7] = fullBarWidth - fullBarWidth * offRoadTime / levelData[levelIndex * 10 + 9];
            if (fineSpeed > 512) {
                instance.vibrate(500L);
            }
        }
        if (updateSteer) {
            int slip = sideSlip;
            if (slip < -32768) {
                slip = -65536 - slip;
            }
            if (slip > 32768) {
                slip = 65536 - slip;
            }
            int frameTurn = playerState[6] - tickStartHeading;
            if (!autopilot) {
                frameTurn -= slip >> 2;
            }
            if (frameTurn >= 131072) {
                frameTurn -= 262144;
            }
            if (frameTurn <= -131072) {
                frameTurn += 262144;
            }
            int cubicGain = 640;
            if (playerState[7] == 5) {
                cubicGain = 80;
            }
            if (frameTurn != 0) {
                // Adds a cubic term, (frameTurn³>>21) * cubicGain >> 8, so large errors grow faster.
                // cubicGain drops to 80 when playerState[7] is 5.
                int turnSquared = (int) ((long) frameTurn * frameTurn >> 10);
                frameTurn += (int) (((long) turnSquared * frameTurn >> 11) * cubicGain >> 8);
            }
            smoothedTurn = (int) (smoothedTurn * 3L + frameTurn >> 2);
            int carFrame = 0;
            int bestDelta = Integer.MAX_VALUE;
            // Stops at the first angle that is no closer than the previous one.
            for (int i = 0; i < 11; i++) {
                // carFrameAngles holds degrees, and *65536*4/360 converts them to angle units, e.g.
                // 10 gives 7281. The early stop finds the nearest entry only when the 11 entries
                // are sorted.
                int angleError = (carFrameAngles[i] * 65536 * 4 / 360) - smoothedTurn;
                if (angleError < 0) {
                    angleError = -angleError;
                }
                if (angleError >= bestDelta) {
                    break;
                }
                bestDelta = angleError;
                carFrame = i;
            }
            carTurned = false;
            if ((smoothedTurn < 0 ? -smoothedTurn : smoothedTurn) > 1820) {
                carTurned = true;
            }
            if (autopilot) {
                // Under the autopilot the frame moves at most one step per tick.
                if (carFrame < autopilotCarFrame) {
                    autopilotCarFrame--;
                }
                if (carFrame > autopilotCarFrame) {
                    autopilotCarFrame++;
                }
                carFrame = autopilotCarFrame;
            }
            // At a fineSpeed of 1137 or less, the middle index 5 is used.
            if (fineSpeed * 9 >> 10 < 10) {
                carFrame = 5;
            }
            raceRecords[carSprite + 9] = carFrame;
            if (brakeLightSprite != -1) {
                raceRecords[brakeLightSprite + 9] = carFrame;
                raceRecords[brakeLightSprite + 4] = (pedal < 0 && !autopilot) ? 1 : 0;
            }
        }
        playerState[1] = sampleGroundHeight(playerState[0], playerState[2], playerState[3]);
        playerState[8] = sampleBase;
        roadPitch = samplePitch;
        int edgeOverrun = 0;
        if (lateralOffset < -1737) {
            edgeOverrun = lateralOffset + 1737 - 16;
        } else if (lateralOffset > 1737) {
            edgeOverrun = lateralOffset - 1737 + 16;
        }
        if (edgeOverrun != 0 && playerState[4] > 0) {
            int edgeHeadingSlot = playerState[3] + 4;
            if (wrapped && edgeHeadingSlot < dataBase) {
                edgeHeadingSlot += 131376;
            }
            sinCos((trackData[edgeHeadingSlot - dataBase] & 0xFFFF) << 3);
            playerState[0] += edgeOverrun * cosValue >> 16;
            playerState[2] -= edgeOverrun * sinValue >> 16;
            int carHeading = playerState[6];
            if (carHeading > 131072) {
                carHeading -= 262144;
            }
            int edgeTrackSlot = playerState[3] + 4;
            if (wrapped && edgeTrackSlot < dataBase) {
                edgeTrackSlot += 131376;
            }
            int trackHeading = (trackData[edgeTrackSlot - dataBase] & 0xFFFF) << 3;
            if (trackHeading > 131072) {
                trackHeading -= 262144;
            }
            int headingError = carHeading - trackHeading;
            if (headingError < -131072) {
                headingError += 262144;
            } else if (headingError > 131072) {
                headingError -= 262144;
            }
            int headingCorrection = -(headingError >> 1);
            if (headingCorrection < -65536) {
                headingCorrection = -65536;
            } else if (headingCorrection > 65536) {
                headingCorrection = 65536;
            }
            playerState[6] = (playerState[6] + headingCorrection & 0x3FFFF);
            int excessSpeed = playerState[4] - 45;
            if (excessSpeed > 0) {
                playerState[4] -= excessSpeed >> 2;
            }
        }
    }

	/**
	 * Per-step update, with stepMillis the time since the last call. The large block runs only
	 * when the low 12 bits of stateWord are zero. Everything after the switch runs on every call
	 * unless that block ends the race and returns.
	 */
	private void tick(long stepMillis, int stateWord, long held, long pressed) {
		int[] o = raceRecords;

		switch (stateWord & 4095) {
			case 0:
				if (rivalMode == 1 && rivalSampleTime == -1L) {
					rivalSampleTime = 0L;
					rivalTime = 0L;
				}
				if (softKeySlots == null) {
					setSoftKey(223, 2, 0, 1073742080);
					softKeySlots = buildLayout(o, 218);
					GameScreen.softKeyBarTime = 0;
					updateSoftKeys(o, false, false);
				}
				tickStartHeading = playerState[6];
				updatePhysics(stepMillis / 2L, held, false);
				// The two halves always add up to stepMillis, so no time is lost to rounding. For
				// example, 33 ms is split into 16 and 17.
				updatePhysics(stepMillis - stepMillis / 2L, held, true);

				int needleAngle = ((fineSpeed * 9 >> 10) << 10) * (gaugeFullScaleAngle - gaugeZeroAngle) / 150;
				needleAngle = needleAngle / 360 + (gaugeZeroAngle << 10) / 360;
				needleAngle <<= 8;

				// The clamp uses the same scale as needleAngle, which is a value shifted left by 10,
				// divided by 360, then shifted left by 8.
				if (needleAngle > (gaugeStopAngle << 18) / 360) {
					needleAngle = (gaugeStopAngle << 18) / 360;
				}

				sinCos(needleAngle);
				// sinCos must run first because it sets cosValue and sinValue. The right
				// shift by 16 treats them as 16.16 fixed point.
				needleDx = -(cosValue * needleLength >> 16);
				needleDy = -(sinValue * needleLength >> 16);

				if (raceType == 0) {
					// This guard stops a division by zero before any speed has been sampled.
					int average = speedSampleCount > 0 ? (speedSum / speedSampleCount) : 0;
					needleAngle = (average << 10) * (gaugeFullScaleAngle - gaugeZeroAngle) / 150;
					needleAngle = needleAngle / 360 + (gaugeZeroAngle << 10) / 360;
					needleAngle <<= 8;
					sinCos(needleAngle);
					averageNeedleDx = -(cosValue * needleLength >> 16);
					averageNeedleDy = -(sinValue * needleLength >> 16);
				}

				if (((levelData[levelIndex * 10 + 0] & 8) != 0) && offRoadTime > levelData[levelIndex * 10 + 9]) {
					if (!offRoadExceeded) {
						offRoadExceeded = true;
						// This is set once per run and then counts down in ms. When it drops below
						// zero, the race is ended further down.
						failCountdown = 3000;
					}
				}

				offRoadWarning = ((levelData[levelIndex * 10 + 0] & 8) != 0) && offRoadLevel != 0 && !crossedFinish;

				if (offRoadExceeded) {
					failCountdown = (int) (failCountdown - stepMillis);
					// Bit 512 of failCountdown toggles the blink about every 512 ms.
					offRoadWarning = (failCountdown & 512) != 0;
					playerState[4] -= 3;
				}
				if (offRoadWarning) {
					o[hudGroup[9] + 4] = 1;
					o[hudGroup[10] + 4] = 3;
					o[hudGroup[11] + 4] = 3;
					o[offRoadBanner + 4] = 1;
				} else {
					o[hudGroup[9] + 4] = 0;
					o[hudGroup[10] + 4] = 0;
					o[hudGroup[11] + 4] = 0;
					o[offRoadBanner + 4] = 0;
				}

				int checkpointIndex = 0;

				while (checkpointIndex < checkpoints.length) {
					if (cameraTrackPosition >= checkpoints[checkpointIndex]
							&& cameraTrackPosition < checkpoints[checkpointIndex] + 120) {
						checkpointBannerTimer = 3000;
					}
					checkpointIndex++;
				}

				if (checkpointBannerTimer > 0) {
					o[checkpointBanner + 4] = 1;
					checkpointBannerTimer = (int) (checkpointBannerTimer - stepMillis);
				} else {
					o[checkpointBanner + 4] = 0;
				}

				if (hasReadyPanel) {
					// Only at countdown 36, so the label is set once.
					if (startCountdown == 36) {
						setText(o, readyText, instance.getLabel(306), -1);
					}
					if (startCountdown >= 0) {
						o[readyBox + 7] = o[readyText + 7] + 10;
						o[readyBox + 7 + 10] = o[readyBox + 7] + 1;
						o[readyBox + 7 + 20] = o[readyBox + 7] + 3;
						o[readyBox + 1] = 320 - o[readyBox + 7] >> 1;
						o[readyBox + 10 + 1] = (320 - o[readyBox + 7] >> 1) - 1;
						o[20 + readyBox + 1] = (320 - o[readyBox + 7] >> 1) - 2;
						startCountdown -= 1;
					} else {
						o[4 + readyBox + 0] = 0;
						o[4 + readyBox + 10] = 0;
						o[4 + readyBox + 20] = 0;
						o[4 + readyText] = 0;
						if (standingStart) {
							heldAtStart = false;
						}
					}
				}
				cameraYaw = playerState[6];
				cameraPitch = roadPitch - cameraTilt;
				updateCameraAngles();
				positionCamera(playerState[0], playerState[8], playerState[2], chaseDistance, chaseHeight);

				o[4 + carSprite] = 1;
				while (true) {
					toTrackSpace(cameraX, cameraZ, cameraTrackPosition);
					if (forwardOffset >= -512) {
						break;
					}
					cameraTrackPosition += 12;
					buildSegment(nextBuildPosition, 0);
					nextBuildPosition += 12;
					if (cameraTrackPosition >= 131376) {
						cameraTrackPosition -= 131376;
					}
					if (nextBuildPosition >= 131376) {
						nextBuildPosition -= 131376;
					}
				}

				// This call repeats until fillTrackBuffer reports true.
				while (!fillTrackBuffer(cameraTrackPosition)) {
				}

				if ((!standingStart || !heldAtStart) && !crossedFinish) {
					// speedSum sums scaled speed and speedSampleCount counts the samples, so their
					// quotient is the average.
					speedSum += playerState[4] * 9 * 25 >> 10;
					speedSampleCount++;
				}
				if (playerState[5] > finishSegment) {
					if (finishSegment > startSegment ||
						playerState[5] < startSegment) {
						crossedFinish = true;
					}
				}
				if ((crossedFinish && playerState[4] < 5) || failCountdown < 0 || cheatFinish) {
					endRace();
					int levelBase = 0;

					for (int levelIdx = 0; levelIdx < gameMode; levelIdx++) {
						levelBase += levelCounts[levelIdx];
					}

					// pageDoneBefore is taken before bestValues changes and pageDoneAfter after.
					// Together they show whether this run completed the page.
					int pageDoneBefore = 1;

					for (int entryIdx = 0; entryIdx < levelCounts[gameMode]; entryIdx++) {
						if (carUnlocked[levelData[(levelBase + entryIdx) * 10 + 7]]) {
							pageDoneBefore &= (getTierIndex(levelBase + entryIdx, storedBest) != 3) ? 1 : 0;
						}
					}

					if (cheatFinish) {
						int inputTier = 3;

						// cheatFlags 4 maps to tier 0, 8 to tier 1, and 16 or 64 to tier 2. 32, or
						// any other value, maps to tier 3. 64 also applies the result to every
						// level.
						switch (cheatFlags) {
							case 4:
								inputTier = 0;
								break;
							case 8:
								inputTier = 1;
								break;
							case 16:
							case 64:
								inputTier = 2;
								break;
							case 32:
								inputTier = 3;
								break;
						}

						if (levelIndex >= 12 && inputTier != 3) {
							inputTier = 0;
						}

						for (int level = 0; level < 24; level++) {
							int higherIsBetter = levelData[level * 10 + 0] == 0 ? 1 : 0;
							int target;

							if (inputTier != 3) {
								target = levelData[level * 10 + 1 + inputTier];
							} else {
								target = levelData[level * 10 + 3] + (higherIsBetter != 0 ? -1 : 1);
							}

							if (((cheatFlags & 64) != 0 || (level == levelIndex)) &&
									((bestValues[level] < target && higherIsBetter != 0) ||
									(bestValues[level] > target && higherIsBetter == 0))) {
								bestValues[level] = (short) target;
							}

							if ((level == levelIndex)) {
								raceResult = (short) target;
							}
						}

						offRoadTime = 0;
						goalReached = inputTier != 3;
						cheatFlags = 0;
					}

					boolean withinOffRoadLimit = ((levelData[levelIndex * 10 + 0] & 8) == 0) ||
							offRoadTime <= levelData[levelIndex * 10 + 9];
					previousBest = bestValues[levelIndex];

					if (withinOffRoadLimit) {
						if (!cheatFinish) {
							if (raceType == 1) {
								// In race types 1 and 2 the result is elapsed ms converted to whole
								// seconds, and lower is better.
								raceResult = raceTimeMillis / 1000;
								if (raceResult < previousBest) {
									bestValues[levelIndex] = (short) raceResult;
								}
								goalReached = raceResult <= levelData[levelIndex * 10 + 3];
							} else if (raceType == 0) {
								raceResult = (speedSum / speedSampleCount);
								if (raceResult > previousBest) {
									bestValues[levelIndex] = (short)raceResult;
								}
								goalReached = raceResult >= levelData[levelIndex * 10 + 3];
							} else if (raceType == 2) {
								raceResult = raceTimeMillis / 1000;
								if (raceResult < previousBest) {
									bestValues[levelIndex] = (short)raceResult;
								}
								goalReached = raceResult <= previousBest;
							}
						}
					} else {
						raceResult = -1;
						goalReached = false;
					}

					int pageDoneAfter = 1;

					for (int entryIdx2 = 0; entryIdx2 < levelCounts[gameMode]; entryIdx2++) {
						if (carUnlocked[levelData[(levelBase + entryIdx2) * 10 + 7]]) {
							pageDoneAfter &= (getTierIndex(levelBase + entryIdx2, storedBest) != 3) ? 1 : 0;
						}
					}

					allMedalsJustWon = (pageDoneBefore == 0) && (pageDoneAfter != 0);
					// recordsJustOpened is true only on the first completion. recordsOpen stays
					// latched after that.
					recordsOpen |= recordsJustOpened = allMedalsJustWon && !recordsOpen;
					needsSave = true;

					int tier;
					if ((tier = getTierIndex(levelIndex, raceResult)) != 3) {
						if (gameMode == 1) {
							instance.playSound(0, 210, 1, false);
						} else {
							instance.playSound(0, medalSoundIds[tier], 1, false);
						}
					}

					if (gameMode == 0) {
						openScreen(392);
					} else if (gameMode == 1) {
						openScreen(428);
					} else {
						openScreen(456);
					}

					return;
				}
				break;
			default:
				break;
		}

		project(playerState[0], playerState[1], playerState[2]);
		boolean moved = false;

		if (carSprite >= 0) {
			int carFrame = o[9 + carSprite];

			switch (offRoadLevel) {
				case 1:
				case 2:
					moved = true;
					// The case falls through, so moved stops the second slowdown check below. The
					// threshold is 280 for offRoadLevel 1 and 140 for offRoadLevel 2.
					if (playerState[4] >= 140 * (3 - offRoadLevel)) {
						playerState[4] -= offRoadLevel;
					}
					// falls through
				case 3:
				case 4:
					bumpPhase += playerState[4];

					int bumpStep;
					// The reset at 3 keeps bumpStep between 0 and 2. Because of this, the test
					// holds only while bumpStep is 1.
					if (((bumpStep = bumpPhase >> 17) & 1) != 0 && (bumpStep & 2) == 0) {
						projectedY--;
					}
					if (bumpStep >= 3) {
						bumpPhase = 0;
					}
					if (!moved && playerState[4] >= 140 * (5 - offRoadLevel)) {
						playerState[4] -= offRoadLevel;
					}
					break;
				default:
					bumpPhase = 0;
					break;
			}

			if (moved) {
				// While moving, offRoadFrame runs 0, then 1, 2, 3, 1, 2, 3 and so on. When movement
				// stops, it takes the value 4 for one frame, then -1, which means off.
				if (offRoadFrame == -1 || offRoadFrame == 4) {
					offRoadFrame = 0;
				} else if (offRoadFrame == 0) {
					offRoadFrame = 1;
				} else {
					offRoadFrame++;

					if (offRoadFrame == 4) {
						offRoadFrame = 1;
					}
				}
			} else if (offRoadFrame == 4) {
				offRoadFrame = -1;
			} else if (offRoadFrame != -1) {
				offRoadFrame = 4;
			}

			o[offRoadSprite + 9] = offRoadFrame;

			o[4 + offRoadSprite] = (playerState[4] > 0) && !carTurned && offRoadFrame != -1 ? 1 : 0;

			if (autopilot && skidTimer <= 0) {
				smokeFrame = -1;
			} else if ((!autopilot && raceTimeMillis < 2000) || (skidTimer > 0)) {
				// While the effect is active, smokeFrame runs 0, then 1, 2, 3, 1 and so on. The
				// value -1 means hidden.
				if (smokeFrame == -1) {
					smokeFrame = 0;
				} else {
					smokeFrame++;

					if (smokeFrame >= 4) {
						smokeFrame = 1;
					}
				}
			} else if ((!autopilot && raceTimeMillis == 2000) || (skidTimer == 0 && smokeFrame > 0)) {
				smokeFrame = 0;
			} else {
				smokeFrame = -1;
			}

			// smokeOffsets holds 6 ints per car frame. Fields 0 to 2 are used for leftSmokeSprite and
			// fields 3 to 5 for rightSmokeSprite. A set flag adds 4 to the frame number.
			boolean leftMirrored = smokeOffsets[carFrame * 6 + 2] != 0;
			boolean rightUnmirrored = smokeOffsets[carFrame * 6 + 5] != 1;

			o[9 + leftSmokeSprite] = smokeFrame + (leftMirrored ? 4 : 0);
			o[4 + leftSmokeSprite] = (playerState[4] > 0) && smokeFrame != -1 ? 1 : 0;
			o[1 + leftSmokeSprite] = 160 - smokeOffsets[carFrame * 6 + 0];
			o[2 + leftSmokeSprite] = o[2 + carSprite] + smokeOffsets[carFrame * 6 + 1] + smokeYOffsets[playerState[7]];

			o[9 + rightSmokeSprite] = smokeFrame + (rightUnmirrored ? 0 : 4);
			o[4 + rightSmokeSprite] = (playerState[4] > 0) && smokeFrame != -1 ? 1 : 0;
			o[1 + rightSmokeSprite] = 160 - smokeOffsets[carFrame * 6 + 3];
			o[2 + rightSmokeSprite] = o[2 + carSprite] + smokeOffsets[carFrame * 6 + 4] + smokeYOffsets[playerState[7]];

			alignRecord(o, carSprite, projectedX, projectedY, 20);
		}

		if (startPanelRunning) {
			if (startPanelTime == -1) {
				startPanelTime = 0;
			} else {
				startPanelTime = (int) (startPanelTime + stepMillis);
			}

			o[startPanel + 1] = 224 - 5;

			if (startPanelTime <= 500) {
				o[1 + startPanel] = 320 - 96 * startPanelTime / 500;
			} else if (startPanelTime > 500 + 1000) {
				if (startPanelTime <= 500 + 1000 + 400) {
					o[startLights + 9] = (startPanelTime - 1500) / 100;
				} else if (startPanelTime <= 500 + 1000 + 400 + 2000) {
					o[startLights + 9] = 4;
				} else if (startPanelTime <= 500 + 1000 + 400 + 2000 + 300) {
					o[startLights + 9] = 5 + (startPanelTime - 3900) / 100;
				} else if (startPanelTime <= 500 + 1000 + 400 + 2000 + 300 + 2000) {
					heldAtStart = false;
					o[startLights + 9] = 8;
				} else if (startPanelTime <= 500 + 1000 + 400 + 2000 + 300 + 2000 + 500) {
					o[startPanel + 1] = 224 + 96 * (startPanelTime - 6200) / 500;
				} else if (startPanelTime < 500 + 1000 + 400 + 2000 + 300 + 2000 + 500 + 200 + 500) {
					o[startPanel + 1] = 320;
				} else {
					startPanelRunning = false;
				}
			}

			// small random jitter of the start lights
			int offX = ResourceLoader.randomInt(9) - 7;
			int offY = ResourceLoader.randomInt(9) - 7;
			if (offX < 0) {
				offX = 0;
			}
			if (offY < 0) {
				offY = 0;
			}
			o[startLights + 1] = 1 + offX * (ResourceLoader.randomInt(2) == 0 ? -1 : 1);
			o[startLights + 2] = 1 + offY * (ResourceLoader.randomInt(2) == 0 ? -1 : 1);
		}

		if (hudStart != hudEnd) {
			if ((!standingStart || !heldAtStart) && !crossedFinish) {
				clockMillis = (int) (clockMillis + stepMillis);
				raceTimeMillis = (int) (raceTimeMillis + stepMillis);

				// The clock rolls over once per 1000 ms of clockMillis. clockSecondUnits and
				// clockSecondTens carry at 9 and 5, so the display reads as minutes:seconds, for
				// example 9:59 becoming 10:00. clockMinuteTens has no upper limit.
				if (clockMillis >= 1000) {
					clockMillis -= 1000;
					if (clockSecondUnits >= 9) {
						clockSecondUnits = 0;
						if (clockSecondTens >= 5) {
							clockSecondTens = 0;
							if (clockMinuteUnits >= 9) {
								clockMinuteTens++;
								clockMinuteUnits = 0;
							} else {
								clockMinuteUnits++;
							}
						} else {
							clockSecondTens++;
						}
					} else {
						clockSecondUnits++;
					}
					hudDirty = true;
				}
			}

			if (standingStart) {
				if (!startPanelRunning) {
					o[startLights + 4] = 0;
					o[startPanelText + 4] = 0;
				} else {
					o[startLights + 4] = 1;
					o[startPanelText + 4] = 1;
				}
			}

			int layoutIndex = hudGroup[0];

			o[layoutIndex + 9] = clockMinuteTens;
			layoutIndex += 14;
			o[layoutIndex + 9] = clockMinuteUnits;
			layoutIndex += 28;
			o[layoutIndex + 9] = clockSecondTens;
			layoutIndex += 14;
			o[layoutIndex + 9] = clockSecondUnits;

			if (rivalMode == 1) {
				if (rivalTime >= rivalSampleCount * rivalSampleInterval) {
					// read the next 6-bit delta from the packed stream
					int bitsLeft = 8 - (rivalBitOffset + 6);
					int segmentDelta = ((rivalScript[rivalScriptPos] & 255) >> rivalBitOffset) & 63;

					if (bitsLeft <= 0) {
						rivalScriptPos++;
						if (bitsLeft < 0) {
							int extraBits = -bitsLeft;
							segmentDelta |= ((rivalScript[rivalScriptPos] & 255) & (1 << extraBits) - 1) << (6 - extraBits);
						}
					}

					rivalBitOffset += 6;

					rivalBitOffset = rivalBitOffset < 8 ? rivalBitOffset : rivalBitOffset - 8;

					if (rivalScriptPos >= rivalScriptLength) {
						rivalScriptPos = rivalScriptLength;
						segmentDelta = 0;
					}

					if (rivalSampleCount > 0) {
						rivalFromSegment = rivalToSegment;
					}
					// Decoded values are deltas. The running sum gives the target segment, and one
					// target is read every rivalSampleInterval ms.
					rivalToSegment = segmentDelta + rivalSegmentSum;
					rivalSampleTime = rivalTime;
					rivalSegmentSum = rivalToSegment;
					rivalSampleCount++;
				}
				// This interpolates linearly from rivalFromSegment to rivalToSegment, then wraps the
				// result into a ring of 10948.
				rivalSegment = rivalFromSegment + (int) (rivalTime - rivalSampleTime) * (rivalToSegment - rivalFromSegment) / rivalSampleInterval;
				if (rivalSegment >= 10948) {
					rivalSegment -= 10948;
				}
				rivalTime += stepMillis;
			}

			int mapRecord = hudGroup[5];
			int mapAnchor = hudGroup[7];
			int rivalMarker = hudGroup[6];

			int oldX = o[mapRecord + 1];
			int oldY = o[mapRecord + 2];

			// World position is scaled by 13/65536 onto the map. hudDirty is raised only when the
			// map actually moves.
			o[mapRecord + 1] = o[mapAnchor + 1] - ((playerState[0] >> 8) * 13 >> 8) - 215 + 15;
			o[mapRecord + 2] = o[mapAnchor + 2] + ((playerState[2] >> 8) * 13 >> 8) - 244 + 8;

			if (o[mapRecord + 1] != oldX || o[mapRecord + 2] != oldY) {
				hudDirty = true;
			}

			if (rivalMode == 1) {
				o[rivalMarker + 4] = 1;
				int targetSegment = rivalSegment;
				int segmentDistance;
				do {
					// Distance is measured around the 10948 ring, where 5474 is half of it. Map
					// steps of 8 segments are applied until the marker is within 8 of rivalSegment.
					if ((segmentDistance = targetSegment - 8 * (rivalMapStep + 1)) > 5474) {
						segmentDistance = 10948 - segmentDistance;
					}
					segmentDistance = segmentDistance < 0 ? -segmentDistance : segmentDistance;
					if (segmentDistance > 8) {
						rivalMapX += mapStepDeltas[mapPath[rivalMapStep] << 1];
						rivalMapY -= mapStepDeltas[(mapPath[rivalMapStep] << 1) + 1];
						rivalMapStep++;
						while (rivalMapStep >= mapPath.length) {
							rivalMapStep -= mapPath.length;
						}
					}
				} while (segmentDistance > 8);
				o[rivalMarker + 1] = o[mapRecord + 1] + rivalMapX;
				o[rivalMarker + 2] = o[mapRecord + 2] + rivalMapY;
			} else {
				o[rivalMarker + 4] = 0;
			}

		}

		layoutHorizon();
	}

	/**
	 * This does nothing when hudStart equals hudEnd. A redraw is requested only when going
	 * from hidden to visible.
	 */
	private static void setHudVisible(boolean visible) {
		if (hudStart == hudEnd)
			return;
		if (hudHidden && visible) {
			hudDirty = true;
		}
		hudHidden = !visible;
	}

	private void initMenuRecords() {
		if (raceLoaded) {
			screenRecords = raceRecords;
			menuBase = screenRecords[0];
		} else {
			releaseGroup(173, true);
			loadGroup(201);
			// menuRecords is allocated once with 1024 ints, and element 0 is set to 1 before the
			// table is used.
			if (menuRecords == null) {
				menuRecords = new int[1024];
				menuRecords[0] = 1;
			}
			screenRecords = menuRecords;
			menuBase = screenRecords[0];
			releaseRecords(screenRecords, 0, false);
		}
		layoutBase = screenRecords[0];
	}

	private String formatValue(int value, int format) {
		if (value != -1 && value != 32767) {
			if (format == 0) {
				if (imperialUnits) {
					return new StringBuffer().append(String.valueOf(value)).append(getLabel(244)).toString();
				}
				return new StringBuffer().append(String.valueOf(value * 814 / 503)).append(getLabel(245)).toString();
			}
			// minutes:seconds
			return new StringBuffer().append(String.valueOf(value / 60)).append(":").append(String.valueOf(value / 10 % 6))
					.append(String.valueOf(value % 10)).toString();
		}
		return "---";
	}

   private String getLabel(int index) {
      String text = null;
      if(index == -100) {
         int id = 280 + selectedCar;
         text = this.midlet.getText(id);
      } else if(index == 317) {
         if(((MIDlet)this.midlet).getAppProperty("HO-BuySetup") != null) {
            StringBuffer buffer = new StringBuffer();
            text = buffer.append(this.midlet.getText(317)).append(this.midlet.getText(323)).toString();
         } else {
            text = this.midlet.getText(317);
         }
      } else if(index == -101) {
         int id = 330 + selectedCar;
         text = this.midlet.getText(id);
      } else if(index == -110) {
         int id = 340 + levelIndex;
         text = this.midlet.getText(id);
      } else if(index == -120) {
         int id = 380 + levelIndex;
         String template = this.midlet.getText(id);
         String value = formatValue(levelData[levelIndex * 10 + 3], levelData[levelIndex * 10 + 0]);
         text = replaceFirst(template, "%N", value);
      } else if(index == -130) {
         if(gameMode == 0) {
            if(goalReached) {
               text = this.midlet.getText(310);
            } else {
               text = this.midlet.getText(311);
            }

            if(allMedalsJustWon) {
               StringBuffer buffer = new StringBuffer().append(text).append("\n\n");
               text = buffer.append(this.midlet.getText(314)).toString();
            }
         } else if(gameMode == 1) {
            if(goalReached) {
               text = this.midlet.getText(312);
            } else {
               text = this.midlet.getText(313);
            }

            if(allMedalsJustWon) {
               StringBuffer buffer = new StringBuffer().append(text).append("\n\n");
               text = buffer.append(this.midlet.getText(315)).toString();
            }
         } else if(goalReached) {
            text = this.midlet.getText(321);
         } else {
            text = this.midlet.getText(322);
         }

         if(recordsJustOpened) {
            StringBuffer buffer = new StringBuffer().append(text).append("\n\n");
            text = buffer.append(this.midlet.getText(320)).toString();
         }
      } else if(index > -146 && index <= -140) {
         // Ids -140 to -145 pick carMenuOrder[0] to carMenuOrder[5]; for example, -142 reads
         // carMenuOrder[2].
         int id = 280 + carMenuOrder[-140 - index];
         text = this.midlet.getText(id);
      } else if(index == -150) {
         int id = selectedCar == 1?295:296;
         text = this.midlet.getText(id);
      } else if(index <= -1000) {
         String buySetup = ((MIDlet)this.midlet).getAppProperty("HO-BuySetup");
         // Labels from the -1000 range are hidden while menuFlag <= 0. The exception is screen
         // 228 when HO-BuySetup contains "exit".
         if(menuFlag <= 0 && (this.screenId != 228 || buySetup == null || buySetup.indexOf("exit") == -1)) {
            return null;
         }

         // -1002 maps to buyLinkTexts[2].
         text = buyLinkTexts[-1000 - index];
      }

      if(text == null && index > 0) {
         text = this.midlet.getText(index);
      }

      if(text == null) {
         text = "";
      }

      return text;
   }

   // Returns the first of the level's four thresholds that the value reaches, or 3 when none;
   // passing storedBest as value uses the stored best value of the level.
   private static int getTierIndex(int level, int value) {
      if(value == storedBest) {
         value = bestValues[level];
      }

      for(int tier = 0; tier < 4; ++tier) {
         if((levelData[level * 10 + 0] & 7) == 1) {
            if(value <= levelData[level * 10 + 1 + tier]) {
               return tier;
            }
         } else if(value >= levelData[level * 10 + 1 + tier]) {
            return tier;
         }
      }

      return 3;
   }

   private void drawItemRow(int panelSlot, int y, int rowHeight, int font, int textColor, int backgroundColor, int labelId, String valueText) {
      appendRectRecord(screenRecords, 4, y, layoutSlots[panelSlot], 277 - valueColumnWidth - 1, rowHeight, backgroundColor, 1);
      appendRectRecord(screenRecords, 281 - valueColumnWidth, y, layoutSlots[panelSlot], valueColumnWidth, rowHeight, backgroundColor, 1);
      appendTextRecord(screenRecords, 8, y, layoutSlots[panelSlot], this.getLabel(labelId), textColor, font, 20, 1, 0);
      appendTextRecord(screenRecords, 281 - (valueColumnWidth >> 1), y, layoutSlots[panelSlot], valueText, textColor, font, 17, 1, 0);
   }

   private void layoutScreen(int screen, int[] menu) {
      int flags = menu[1];
      this.loadMenuConfig();
      // Records from layoutBase onward are released before the new layout is appended.
      releaseRecords(screenRecords, layoutBase, false);
      int layoutId = 225;
      int panel = 14;
      titleRecord = 6;
      if((flags & 0x20000) != 0) {
         layoutId = 227;
         panel = 13;
         titleRecord = 5;
      }

      if((flags & 0x40000) != 0) {
         layoutId = 226;
         panel = 21;
         titleRecord = 6;
      }

      layoutSlots = buildLayout(screenRecords, layoutId);
      contentHeight = 0;
      appliedScroll = 0;
      scrollOffset = 0;
      autoScrollDelay = 3000;
      // titleRecord first holds a row index and then becomes that row's record offset, so this must
      // follow buildLayout.
      titleRecord = layoutSlots[titleRecord];
      int tier;
      if(layoutId == 226 && (tier = getTierIndex(levelIndex, storedBest)) != 3) {
         screenRecords[layoutSlots[10] + 9] = ResourceLoader.readIntArray(224)[tier];
         screenRecords[layoutSlots[9] + 4] = 1;
      }

      if((flags & 0x30000000) != 0) {
         setText(screenRecords, titleRecord, this.getLabel(this.currentMenu[0]), -1);
         int group = -1;
         int lineHeight = getLineHeight(1);
         int imageBottom = 0;
         int y = -3;

         // Each menu item takes four ints in currentMenu, starting at index 4.
         for(int item = 0; item < this.currentMenu[2]; ++item) {
            int base = 4 + item * 4;
            this.currentMenu[base + 2] = screenRecords[0] | 0x1000000;
            y += 3;
            if(group == -1) {
               group = screenRecords[0];
               appendRectRecord(screenRecords, 0, y, layoutSlots[panel], 285, 0, 16777215, 1);
               y += 4;
               this.currentMenu[base + 2] += 16777216;
            }

            int record = screenRecords[0];
            int kind;
            if((kind = this.currentMenu[base + 1] & 0xfff) != 0) {
               int medalX = 281 - valueColumnWidth - 17;
               if(kind >= 150 && kind <= 152) {
                  int medal;
                  if((medal = kind - 150) != 0) {
                     y -= 3;
                  }

                  appendRectRecord(screenRecords, medalX, y, layoutSlots[panel], 17, lineHeight, ResourceLoader.readIntArray(224)[medal], 1);
                  appendRectRecord(screenRecords, medalX + 17, y, layoutSlots[panel], valueColumnWidth, lineHeight, 10066329, 1);
                  appendTextRecord(screenRecords, medalX + 17 + (valueColumnWidth >> 1), y, layoutSlots[panel], formatValue(levelData[levelIndex * 10 + 1 + medal], levelData[levelIndex * 10 + 0] & 7), 0, 1, 17, 1, 0);
                  this.currentMenu[base + 2] += 33554432;
                  y += lineHeight;
                  if(medal != 2) {
                     ++y;
                  } else {
                     screenRecords[group + 7] = medalX + 17 + valueColumnWidth + 4;
                  }
               } else if(kind == 160) {
                  this.drawItemRow(panel, y, lineHeight, 1, 0, 10066329, 243, formatValue(levelData[levelIndex * 10 + 1], 1));
                  this.currentMenu[base + 2] += 50331648;
                  y += lineHeight + 1 - 3;
               } else if(kind == 170) {
                  this.drawItemRow(panel, y, lineHeight, 1, 0, 10066329, 240, formatValue(bestValues[levelIndex], levelData[levelIndex * 10 + 0] & 7));
                  this.currentMenu[base + 2] += 50331648;
                  y += lineHeight;
               } else if(kind == 171) {
                  this.drawItemRow(panel, y, lineHeight, 1, 0, 10066329, 242, formatValue(previousBest, levelData[levelIndex * 10 + 0] & 7));
                  int nextY = y + (lineHeight + 1);
                  this.drawItemRow(panel, nextY, lineHeight, 621, 16777215, 6710886, 241, formatValue(raceResult, levelData[levelIndex * 10 + 0] & 7));
                  this.currentMenu[base + 2] += 117440512;
                  y = nextY + lineHeight;
               }

               if(kind == 100) {
                  appendImageRecord(screenRecords, ResourceLoader.readIntArray(199)[selectedCar], COMMAND_IMAGE, 1);
                  screenRecords[record + 1] = 269 - screenRecords[record + 7] >> 1;
                  screenRecords[record + 2] = y;
                  y += screenRecords[record + 8];
               }

               if(kind == 101) {
                  appendImageRecord(screenRecords, ResourceLoader.readIntArray(192)[levelData[levelIndex * 10 + 6]], COMMAND_IMAGE, 1);
                  screenRecords[record + 1] = 4;
                  screenRecords[record + 2] = y;
                  imageBottom = y + screenRecords[record + 8];
                  y -= 3;
                  screenRecords[group + 7] = screenRecords[record + 7] + 8;
               }

               screenRecords[record + 5] = layoutSlots[panel];
            } else {
               String text;
               if((text = this.getLabel(this.currentMenu[base + 0])) != null) {
                  int carType = -1;
                  int maxWidth = 269;
                  if(this.currentMenu[base + 0] > -146 && this.currentMenu[base + 0] <= -140) {
                     carType = carMenuOrder[-140 - this.currentMenu[base + 0]];
                     maxWidth = 269 - getStringWidth(1, " 8/8");
                  }

                  if((flags & 0x10000000) != 0) {
                     appendRectRecord(screenRecords, 4, y, layoutSlots[panel], 277, lineHeight, 10066329, 1);
                     this.currentMenu[base + 2] += 16777216;
                  }

                  int textRecord = appendTextRecord(screenRecords, 8, y, layoutSlots[panel], this.getLabel(this.currentMenu[base + 0]), 0, 1, 20, 1, maxWidth);
                  if((flags & 0x10000000) != 0) {
                     screenRecords[record + 8] = screenRecords[record + 10 + 8] + 2;
                  }

                  boolean locked = false;
                  if((this.currentMenu[base + 1] & 0x4000) != 0) {
                     appendTextRecord(screenRecords, 277, y, layoutSlots[panel], this.getLabel(225), 0, 1, 24, 1, 0);
                     this.currentMenu[base + 2] += 16777216;
                     this.drawToggleLabel(item);
                  } else if(this.currentMenu[base + 0] > -146 && this.currentMenu[base + 0] <= -140) {
                     if(carUnlocked[carType]) {
                        int total = 0;
                        int done = 0;
                        int firstLevel = 0;

                        for(int page = 0; page < gameMode; ++page) {
                           firstLevel += levelCounts[page];
                        }

                        for(int level = 0; level < levelCounts[gameMode]; ++level) {
                           if(levelData[(firstLevel + level) * 10 + 7] == carType) {
                              ++total;
                              if(getTierIndex(firstLevel + level, storedBest) < 3) {
                                 ++done;
                              }
                           }
                        }

                        String progress;
                        if(gameMode != 2) {
                           progress = new StringBuffer().append(String.valueOf(done)).append("/").append(String.valueOf(total)).toString();
                        } else {
                           progress = " ";
                        }

                        appendTextRecord(screenRecords, 277, y + screenRecords[record + 8] - lineHeight, layoutSlots[panel], progress, 0, 1, 24, 1, 0);
                        this.currentMenu[base + 2] += 16777216;
                     } else {
                        locked = true;
                        setText(screenRecords, textRecord, this.getLabel(286), maxWidth);
                     }
                  }

                  if(this.currentMenu[base + 3] == 1073743618 && !recordsOpen) {
                     locked = true;
                  }

                  if(locked) {
                     int lockRecord = screenRecords[0];
                     appendImageRecord(screenRecords, 451, COMMAND_IMAGE, 1);
                     screenRecords[lockRecord + 5] = layoutSlots[panel];
                     screenRecords[lockRecord + 1] = 277 - screenRecords[lockRecord + 7];
                     screenRecords[lockRecord + 2] = y + (screenRecords[record + 8] - screenRecords[lockRecord + 8] >> 1);
                     this.currentMenu[base + 2] += 16777216;
                  }

                  y += screenRecords[record + 8];
               } else {
                  this.currentMenu[base + 2] = -1;
                  y -= 3;
                  if(this.menuCursor == item) {
                     ++this.menuCursor;
                  }
               }
            }

            if((this.currentMenu[base + 1] & 0x1000) != 0 && imageBottom > y) {
               y = imageBottom;
            }

            if(item == this.currentMenu[2] - 1 || (this.currentMenu[base + 1] & 0x2000) != 0) {
               y += 4;
               screenRecords[group + 8] = y - screenRecords[group + 2];
               group = -1;
            }
         }

         contentHeight = y;
         visibleHeight = screenRecords[layoutSlots[panel] + 8];
         if(contentHeight - 3 <= visibleHeight) {
            for(int i = 0; i < 5; ++i) {
               screenRecords[layoutSlots[panel - 5 + i] + 4] &= ~1;
            }
         } else {
            screenRecords[layoutSlots[panel - 1] + 8] = screenRecords[layoutSlots[panel - 1] + 8] * visibleHeight / contentHeight;
         }
      } else if(this.screenId == 228) {
         releaseRecords(screenRecords, 0, true);
         appendClipRecord(screenRecords, 0, 0, 0, 320, 240, 1);
         appendRectRecord(screenRecords, 0, 0, 0, 320, 240, 16777215, 1);
         int splash = appendImageRecord(screenRecords, 341, COMMAND_IMAGE, 1);
         screenRecords[splash + 1] = 320 - screenRecords[splash + 7] >> 1;
         screenRecords[splash + 2] = 240 - screenRecords[splash + 8] >> 1;
      }

      cursorMoved = true;
      marqueeTime = 0;
      appendClipRecord(screenRecords, 0, 0, 0, 320, 240, 1);
      // The soft-key bar and its resets run only when both low flag bits are clear.
      if((flags & 3) == 0) {
         softKeyBarTime = 0;
         softKeySlots = buildLayout(screenRecords, 218);
         if(screen == 228 && (((MIDlet)this.midlet).getAppProperty("HO-BuySetup") == null || ((MIDlet)this.midlet).getAppProperty("HO-BuySetup").indexOf("exit") == -1)) {
            // Soft-key slots still holding -1000 are reset to -1 with zeroed fields. This is skipped
            // when HO-BuySetup contains "exit".
            if(this.softKeys[4] == -1000) {
               this.softKeys[4] = -1;
               this.softKeys[6] = 0;
               this.softKeys[7] = 0;
            }

            if(this.softKeys[8] == -1000) {
               this.softKeys[8] = -1;
               this.softKeys[10] = 0;
               this.softKeys[11] = 0;
            }
         }

         updateSoftKeys(screenRecords, false, false);
      }

      displayList = screenRecords;
      // menuMusicStarted keeps screen 536 from restarting the sound on every layout.
      if(screen == 536 && !menuMusicStarted) {
         instance.playSound(0, 206, 1, false);
         menuMusicStarted = true;
      }

   }

    /**
     * Builds a race from row levelIndex of levelData, which has 10 shorts per row: 0 (low 3 bits)
     * race type, 3 target, 4 start segment, 5 finish segment, 7 car, 8 pace speed. Progress rises
     * 5 to 100 as the stages finish.
     */
    private void loadLevel() {
        smoothedTurn = 0;
        raceStarted = false;
        offRoadTime = 0;
        failCountdown = 0;
        speedSum = levelData[levelIndex * 10 + 8];
        speedSampleCount = 1;
        checkpointBannerTimer = 0;
        clockSecondTens = 0;
        clockSecondUnits = 0;
        clockMinuteTens = 0;
        clockMinuteUnits = 0;
        clockMillis = 0;
        raceTimeMillis = 0;
        cheatFinish = false;
        raceType = levelData[levelIndex * 10 + 0] & 7;
        releaseRecords(menuRecords, 0, true);
        // menuRecords is released and dropped before the 2500-entry raceRecords is allocated, so
        // both arrays need not be held at once.
        menuRecords = null;
        setLoadPercent(5);
        stopAudio();
        releasePlayers();
        menuMusicStarted = false;
        setLoadPercent(10);
        raceRecords = new int[2500];
        releaseRecords(raceRecords, 0, false);
        currentElements = raceRecords;
        groundNode = appendEntry(currentElements, COMMAND_RECT);
        currentElements[groundNode + 7] = 320;
        currentElements[groundNode + 8] = 240;
        currentElements[groundNode + 9] = 3756108;
        currentElements[groundNode + 4] = 1;
        int[] horizonParts = buildLayout(currentElements, 222);
        fillNode = horizonParts[0];
        farLayerNode = horizonParts[1];
        nearLayerNode = horizonParts[2];
        // Minus binds tighter than the shift, so this is (154 - height) << 8: a layer 100 high
        // starts at 54 << 8 = 13824.
        currentElements[farLayerNode + 2] = 154 - currentElements[farLayerNode + 8] << 8;
        int backdrop = appendEntry(raceRecords, COMMAND_SCENE);
        raceRecords[backdrop + 1] = 0;
        raceRecords[backdrop + 2] = 0;
        raceRecords[backdrop + 5] = 0;
        raceRecords[backdrop + 7] = 0;
        raceRecords[backdrop + 8] = 0;
        raceRecords[backdrop + 9] = -1;
        raceRecords[backdrop + 4] = 1;
        startSegment = levelData[levelIndex * 10 + 4];
        finishSegment = levelData[levelIndex * 10 + 5];
        finishLineSegment = finishSegment % 10948;
        if (levelData[levelIndex * 10 + 6] == 9) {
            finishSegment--;
        }
        playerState[5] = startSegment;
        steering = 0;
        pedal = 0;
        yawRate = 0;
        velocityX = 0L;
        velocityZ = 0L;
        playerState[4] = 0;
        playerState[3] = playerState[5] * 12;
        cameraTrackPosition = playerState[3];
        carImageId = carImageIds[playerState[7]];
        carSprite = appendLinkedRecord(raceRecords, 0, 0, 0, 11, carImageId, COMMAND_IMAGE, 1);
        if (brakeLightImageIds[playerState[7]] != -1) {
            brakeLightSprite = appendLinkedRecord(raceRecords, 0, 0, carSprite, 11, brakeLightImageIds[playerState[7]], COMMAND_IMAGE, 1);
        } else {
            brakeLightSprite = -1;
        }
        offRoadSprite = appendLinkedRecord(raceRecords, 0, 0, carSprite, 0, 61, COMMAND_IMAGE, 0);
        // centred horizontally on the car, 12 pixels below the car's height
        int offRoadWidth = raceRecords[offRoadSprite + 7];
        int offRoadHeight = raceRecords[offRoadSprite + 8];
        int carWidth = raceRecords[carSprite + 7];
        int carHeight = raceRecords[carSprite + 8];
        raceRecords[offRoadSprite + 1] = carWidth - offRoadWidth >> 1;
        raceRecords[offRoadSprite + 2] = 12 + carHeight - offRoadHeight;
        leftSmokeSprite = appendLinkedRecord(raceRecords, 0, 0, 0, 0, 71, COMMAND_IMAGE, 0);
        rightSmokeSprite = appendLinkedRecord(raceRecords, 0, 0, 0, 4, 71, COMMAND_IMAGE, 0);
        loadElement(carImageId, 0);
        int car = playerState[7];
        int statsRow = car * 10;
        rearStiffness = -41;
        frontStiffness = -40;
        topSpeed = (carStats[statsRow + 1] << 10) / 9 / 25;
        rollingResistance = carStats[statsRow + 3];
        airDrag = carStats[statsRow + 2] * 16 / 100;
        maxGrip = carStats[statsRow + 4] * 131072 / 10;
        frontAxleDistance = (carStats[statsRow + 6] << 17) / 100;
        rearAxleDistance = (carStats[statsRow + 7] << 17) / 100;
        wheelbase = frontAxleDistance + rearAxleDistance;
        mass = carStats[statsRow + 8];
        inertia = mass << 17;
        rollbackDrive = carStats[statsRow + 9];
        steerLock = carStats[statsRow + 5] * 262144 / 360;
        tractionTable = ResourceLoader.readIntArray(carStats[statsRow + 0]);
        if (car == 5) {
            autoBrakeDelay = 250;
            // 204 / 256 is about 0.8, against 256 / 256 (with autoBrakeDelay 150) for the others.
            autoBrakeFactor = 204;
        } else {
            autoBrakeDelay = 150;
            autoBrakeFactor = 256;
        }
        setLoadPercent(15);
        resetTrackStream(false);
        // wait until the track data around the start position is loaded
        while (!fillTrackBuffer(playerState[3])) {}
        setLoadPercent(29);
        // track data is a ring buffer of 131376 entries
        int xOffset = cameraTrackPosition + 0;
        // When the window has wrapped, an entry that lies before dataBase belongs to the next lap
        // of the ring. Adding 131376 keeps offset - dataBase from going negative.
        if (wrapped && xOffset < dataBase) {
            xOffset += 131376;
        }
        playerState[0] = trackData[xOffset - dataBase] << 4;
        int zOffset = cameraTrackPosition + 2;
        if (wrapped && zOffset < dataBase) {
            zOffset += 131376;
        }
        playerState[2] = trackData[zOffset - dataBase] << 4;
        int headingOffset = cameraTrackPosition + 4;
        if (wrapped && headingOffset < dataBase) {
            headingOffset += 131376;
        }
        playerState[6] = (trackData[headingOffset - dataBase] & 0xffff) << 3;
        playerState[1] = sampleGroundHeight(playerState[0], playerState[2], playerState[3]);
        cameraYaw = playerState[6];
        cameraPitch = samplePitch;
        updateCameraAngles();
        positionCamera(playerState[0], playerState[1], playerState[2], chaseDistance, chaseHeight);
        curveIndex = 0;
        // curveTable holds (centre segment, width index) pairs. The first curve centred after the
        // car is chosen. If none does, curveIndex stays at the first pair.
        for (int k = 0; k < curveTable.length; k += 2) {
            if (curveTable[k + 0] > playerState[5]) {
                curveIndex = k;
                break;
            }
        }
        curveCenter = curveTable[curveIndex + 0];
        curveWidth = curveWidths[curveTable[curveIndex + 1]];
        inCurve = false;
        offRoadExceeded = false;
        crossedFinish = false;
        setLoadPercent(30);
        setLoadPercent(35);
        enableMeshes();
        setLoadPercent(40);
        if (trigTable != null) {
            updateCameraAngles();
            segmentRingHead = 0;
            segmentRingLength = 0;
            int pos;
            if ((pos = cameraTrackPosition - 24) < 0) {
                pos += 131376;
            }
            for (int k = 0; k < 32; k++) {
                buildSegment(pos, 0);
                pos += 12;
                if (pos >= 131376) {
                    pos -= 131376;
                }
            }
            // 32 segments of 12 entries cover -24 to +360, so nextBuildPosition is the first segment
            // not yet built.
            nextBuildPosition = cameraTrackPosition + 360;
            if (nextBuildPosition >= 131376) {
                nextBuildPosition -= 131376;
            }
        }
        setLoadPercent(75);
        hudStart = raceRecords[0];
        hudGroup = buildLayout(raceRecords, 223);
        int mapElement = hudGroup[4];
        mapViewX = raceRecords[mapElement + 1];
        mapViewY = raceRecords[mapElement + 2];
        mapViewWidth = raceRecords[mapElement + 7];
        mapViewHeight = raceRecords[mapElement + 8];
        lastMapX = Integer.MAX_VALUE;
        lastMapY = Integer.MAX_VALUE;
        if (mapTileIds == null) {
            mapTileIds = ResourceLoader.readIntArray(117);
        }
        int target = levelData[levelIndex * 10 + 3];
        if (raceType == 2) {
            target = bestValues[levelIndex];
        }
        // split the target value into digits for the HUD
        int digit = 0;
        // Digit elements are 14 ints apart. With race type 0, or a target of 32767, they are all
        // hidden. The element at hudGroup[2] is shown but takes no digit.
        for (int el = hudGroup[1]; el <= hudGroup[3]; el += 14) {
            if (raceType != 0 && target != 32767) {
                raceRecords[el + 4] = 1;
                if (el != hudGroup[2]) {
                    raceRecords[el + 9] = target / digitDivisors[digit];
                    target %= digitDivisors[digit];
                    digit++;
                }
            } else {
                raceRecords[el + 4] = 0;
            }
        }
        raceRecords[hudGroup[12] + 4] = 0;
        int gaugeSet;
        Image image;
        if ((gaugeSet = gaugeSpecs[playerState[7] * 6 + 0]) == -1) {
            image = null;
        } else {
            loadElement(gaugeSet, 0);
            image = imageFrames[elementData[gaugeSet + 7]][0];
        }
        gaugeImage = image;
        raceRecords[hudGroup[13] + 1] += raceRecords[hudGroup[12] + 7];
        raceRecords[hudGroup[13] + 2] += raceRecords[hudGroup[12] + 8];
        // A car with no gauge set (-1) draws no gauge.
        if (gaugeImage != null) {
            gaugeCenterX = gaugeImage.getWidth() >> 1;
            gaugeCenterY = gaugeImage.getHeight() >> 1;
            needleColor = gaugeSpecs[playerState[7] * 6 + 3];
            needleShadowColor = gaugeSpecs[playerState[7] * 6 + 4];
            needleLength = gaugeImage.getWidth() * 7 / 20;
        }
        gaugeZeroAngle = gaugeSpecs[playerState[7] * 6 + 1];
        gaugeFullScaleAngle = gaugeSpecs[playerState[7] * 6 + 2];
        gaugeStopAngle = gaugeSpecs[playerState[7] * 6 + 5];
        // walk the map path to find the start and finish marker positions
        int markX = 215;
        int markY = 244;
        int trackPos = 0;
        int step = 0;
        // Each mapPath step covers 8 segments and moves the pen by a (dx, dy) pair from
        // mapStepDeltas, with dy negated. A marker keeps the last point whose trackPos is at or
        // below its segment. For startSegment 20, points 0, 8 and 16 qualify, so the marker sits two
        // steps in.
        while (step < mapPath.length) {
            if (trackPos <= startSegment) {
                startMarkerX = markX;
                startMarkerY = markY;
            }
            if (trackPos <= finishLineSegment) {
                finishMarkerX = markX;
                finishMarkerY = markY;
            }
            markX += mapStepDeltas[mapPath[step] << 1];
            markY -= mapStepDeltas[(mapPath[step] << 1) + 1];
            step++;
            trackPos += 8;
        }
        hudHidden = false;
        hudFirstDraw = true;
        // Read before appendImageRecord, so the index points at the first element of the new group.
        checkpointBanner = raceRecords[0];
        appendImageRecord(raceRecords, 211, COMMAND_IMAGE, 0);
        raceRecords[checkpointBanner + 1] = 312 - raceRecords[checkpointBanner + 7];
        raceRecords[checkpointBanner + 2] = 60;
        offRoadBanner = raceRecords[0];
        appendImageRecord(raceRecords, 221, COMMAND_IMAGE, 0);
        raceRecords[offRoadBanner + 1] = 312 - raceRecords[offRoadBanner + 7];
        raceRecords[offRoadBanner + 2] = 60;
        hudEnd = raceRecords[0];
        hudRedrawEnd = hudGroup[8];
        setLoadPercent(90);
        offRoadFrame = -1;
        smokeFrame = 0;
        setLoadPercent(97);
        computeBrightness(16777215);
        setLoadPercent(100);
        initHud();
        hasReadyPanel = false;
        autopilot = false;
        standingStart = false;
        heldAtStart = false;
        startPanelRunning = false;
        // Same scaling as topSpeed. A positive pace speed starts the race under the autopilot. Zero
        // or less starts it held, behind the start panel.
        autopilotSpeed = (levelData[levelIndex * 10 + 8] << 10) / 9 / 25;
        if (autopilotSpeed > 0) {
            autopilotTime = 0;
            autopilotStartSegment = playerState[5];
            autopilotSegment = 0;
            autopilotCarFrame = 5;
            autopilot = true;
            hasReadyPanel = true;
            // The check above keeps this from dividing by zero. autopilotSpeed 819 gives 496000 /
            // 20475 = 24.
            segmentDuration = 496000 / (25 * autopilotSpeed);
        } else {
            int[] startPanelParts = buildLayout(raceRecords, 221);
            startPanelTime = -1;
            startPanel = startPanelParts[0];
            startLights = startPanelParts[1];
            startPanelText = startPanelParts[2];
            startPanelRunning = true;
            standingStart = true;
            heldAtStart = true;
        }
        if (hasReadyPanel) {
            int[] readyPanelParts;
            readyText = (readyPanelParts = buildLayout(raceRecords, 228))[3];
            readyBox = readyPanelParts[0];
            startCountdown = 75;
        }
        if (gameMode == 1) {
            // Game mode 1 scripts are numbered from level row 12, so levelIndex must be at least 12.
            // rivalScriptOffsets holds (start, length) pairs, and the length must fit rivalScript.
            int script = levelIndex - 12;
            int scriptStart = rivalScriptOffsets[(script << 1) + 0];
            int scriptLength = rivalScriptOffsets[(script << 1) + 1];
            for (int k = 0; k < scriptLength; k++) {
                rivalScript[k] = rivalScripts[scriptStart + k];
            }
            rivalScriptLength = scriptLength;
            rivalMode = 1;
            rivalSampleInterval = 1000;
        } else {
            rivalMode = 0;
        }
        if (raceType == 0) {
            int targetNeedleAngle = (levelData[levelIndex * 10 + 3] << 10) * (gaugeFullScaleAngle - gaugeZeroAngle) / 150 / 360 + (gaugeZeroAngle << 10) / 360 << 8;
            sinCos(targetNeedleAngle);
            targetNeedleDx = -(cosValue * needleLength >> 16);
            targetNeedleDy = -(sinValue * needleLength >> 16);
        }
        if (carSprite > 0) {
            raceRecords[carSprite + 9] = 5;
            project(playerState[0], playerState[1], playerState[2]);
            alignRecord(raceRecords, carSprite, projectedX, projectedY, 20);
        }
        rivalSampleTime = -1;
        rivalSampleCount = 0;
        rivalBitOffset = 0;
        rivalScriptPos = 2;
        if (rivalMode == 1) {
            rivalStartSegment = playerState[5];
            rivalFromSegment = rivalStartSegment;
            rivalSegmentSum = rivalFromSegment;
            rivalSegment = rivalFromSegment;
            rivalMapStep = 0;
            rivalMapX = 200;
            rivalMapY = 236;
        }
        playMusic(false);
        ResourceLoader.endLoading();
        softKeySlots = null;
    }

    // loadLevel has placed every part of the HUD by the time it calls this: the race needs
    // nothing more here.
    private void initHud() {
    }

    /**
     * Releases the race's images, elements and scene and resets state. hudStart is set to
     * hudEnd before the element array is dropped.
     */
    private void unloadLevel() {
        hudGroup = null;
        layoutSlots = null;
        releaseElement(carImageId, true);
        releaseElement(brakeLightImageIds[playerState[7]], true);
        releaseRecords(raceRecords, 0, false);
        hudStart = hudEnd;
        disableMeshes();
        releasePlayers();
        raceRecords = null;
        gaugeImage = null;
        releaseElement(gaugeSpecs[playerState[7] * 6 + 0], true);
        mapTiles = new Image[4][7];
        System.gc();
        currentElements = null;
    }

	private void drawToggleLabel(int item) {
        int base = 4 + item * 4;
        int itemRecords = currentMenu[base + 2];
        // top byte: number of records, low 24 bits: index of the first record
        int record = itemRecords & 0xFFFFFF;
        int recordCount = itemRecords >> 24;

        // skip to the last record of the item
        for (int i = 0; i < recordCount - 1; i++) {
            // The top 16 bits of a record's header give its length in ints, which is how far to
            // jump.
            record += (screenRecords[record] >> 16);
        }
        int setting = currentMenu[base + 3] & 15;

        // Setting 15 is the units toggle, which shows the unit (mph or kmph) instead of on or off.
        if (setting == 15) {
			int text = (imperialUnits ? 244 : 245);
            setText(screenRecords, record, getLabel(text), 0);
        } else {
            // on or off label for the setting
            setText(screenRecords, record, getLabel(midlet.getSetting(setting) != 0 ? 225 : 226), 0);
        }
    }

	private void handleCommand(int commandId) {
        catchUpAllowed = false;
        int idx;
        if (commandId == 0x40218 || commandId == 0x40188 || commandId == 0x401AC) {
            endRace();
        }
        if ((commandId & 0x40000000) == 0) {
            switch (commandId & 0xFFFF0000) {
                case 0x00010000:
                    midlet.setSetting(1, commandId & 1);
                    midlet.setSetting(4, 60);
                    setState(2);
                    return;

                case 0x00040000: // open another screen
                    openScreen(commandId & 0xFFFF);
                    return;

                case 0x00080000: // back
                    goBack();
                    return;

                case 0x00100000: // remember the cursor position
                    if ((commandId & 0xFFFF) > 0)
                    {
                        menuCursor = (commandId & 0xFFFF);
                    }
                    selectItem(this.menuCursor);
                    return;

                case 0x00800000:
                    selectTrack();
                    return;

                case 0x02000000:
                    initTrackState();
                    clearScreenStack();
                    needsSave = true;
                    openMainMenu();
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
                setState(savedRaceState);
                displayList = raceRecords;
                softKeySlots = null;
                playMusic(true);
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
                                menuMusicStarted = false;
                                break;
                            case 2:
                                vibrate(800);
                                break;
                            default:
                                break;
                        }
                    }
                }
                else {
                    imperialUnits = !imperialUnits;
                }
                needsSave = true;
                // redraw the label to show the new state
                drawToggleLabel(this.menuCursor);
                return;
            }

            case 0x40000500:
                setLanguage(menuCursor, true);
                menuFlag = -1;
                if(screenId == 0xA4) {
                    openScreen(0xC4);
                    return;
                }
                needsSave = true;
                goBack();
                return;

            case 0x40000600: // car select
                selectedCar = carMenuOrder[commandId & 0xFF];
                levelIndex = 0;
                // Each game mode owns a block of levelCounts[gameMode] rows, and the search starts
                // at this mode's block. A row for the selected car must exist in or after it.
                for (int i = 0; i < gameMode; i++) {
                    levelIndex += levelCounts[i];
                }
                for (;; levelIndex++) {
                    if (levelData[levelIndex * 10 + 7] == selectedCar) {
                        break;
                    }
                }

                openScreen(carUnlocked[selectedCar] ? 0x01E0 : 0x0250);
                return;

            case 0x40000700: // game mode select
                gameMode = commandId & 3;
                openScreen(gameMode == 2 && !recordsOpen ? 0x0260 : 0x01F4);
                return;

            case 0x40000800:
                if (gameMode == 0) {
                    openScreen(0x130);
                }
                else if (gameMode == 1) {
                    openScreen(0x154);
                }
                else {
                    openScreen(0x170);
                }
                return;

            case 0x40000900:
                // This reads as (gameMode is neither 0 nor 1) || !allMedalsJustWon.
                if (gameMode != 0 && gameMode != 1 || !allMedalsJustWon) {
                    screenStack[0] = 536;
                    openScreen(0x01F4);
                    return;
                }
                openScreen(0x0240);
                return;

            case 0x40000A00:
                if (menuFlag == 2) {
                    openScreen(0x110);
                }
                else {
                    openScreen(0x0120);
                }
                return;

            case 0x40000B00:
                // For any other menuFlag this command changes nothing.
                if (menuFlag == 2 || menuFlag == 4)  {
                    openScreen(0x110);
                }
                else if (menuFlag == 3) {
                    openScreen(0x0120);
                }
                return;

            case 0x40000C00:
                clearScreenStack();
                openMainMenu();
                return;

            case 0x40000D00:
                openUrl(buyLinkTexts[2]);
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
		setState(0x2000);
	}

	/**
	 * The level screens' select: races the level they show (levelIndex, of the game mode in
	 * gameMode), as the race start command does.
	 */
	private void selectTrack() {
		handleCommand(0x40000200);
	}

	private void endRace() {
		unloadLevel();
		raceLoaded = false;
		// Bits 12 to 15 of gameState equal to 1 means the tables are rebuilt too.
		if ((gameState & 0x0000F000) == 0x00001000) {
			initMenuRecords();
		}
	}

	/**
	 * Returns false when the top nibble of gameState is 0 or 1. Otherwise it returns true, and
	 * also goes back to the menu when bits 12 to 15 equal 2.
	 */
	private boolean checkPendingAction() {
        resetTimer();
		int flags = gameState;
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
		if (!raceStarted) {
			return;
		}

		stopAudio();

		clearSoftKeys();

		if (softKeySlots != null) {
			// Cuts displayList back to where the soft-key bar starts, dropping the bar.
			displayList[0] = softKeySlots[0];
			softKeySlots = null;
		}

		setHudVisible(false);
		openScreen(0x80);
	}

    private void updateSoftKeys(int[] records, boolean force, boolean visible)
    {
        if (softKeySlots != null && records[0] > 1) {
            boolean showFirst = softKeys[7] != 0 && (softKeys[4] > 0 || softKeys[4] <= -1000);
            if (force) {
                showFirst = visible;
            }
            if (showFirst) {
                setText(records, softKeySlots[4], getLabel(softKeys[4]), 0);
            }
            for (int j = 0; j < 3; j++) {
                if (showFirst) {
                    records[softKeySlots[3 + j] + 4] |= 1;
                } else {
                    records[softKeySlots[3 + j] + 4] &= ~1;
                }
            }
            boolean showSecond = softKeys[11] != 0 && (softKeys[8] > 0 || softKeys[8] <= -1000);
            if (force) {
                showSecond = visible;
            }
            if (showSecond) {
                setText(records, softKeySlots[1], getLabel(softKeys[8]), 0);
            }
            for (int j = 0; j < 3; j++) {
                if (showSecond) {
                    records[softKeySlots[0 + j] + 4] |= 1;
                } else {
                    records[softKeySlots[0 + j] + 4] &= ~1;
                }
            }
        }
        setSoftKeysEnabled(true);
    }

    /**
     * Record layout: version byte 9, bestValues as shorts, six unlock flags, then imperialUnits and
     * recordsOpen. loadProgress must read the same order.
     */
    private void saveProgress(int slot)
    {
        try {
            Thread.sleep(500);
        } catch (Exception e) {}
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).write(9);
            for (int j = 0; j < bestValues.length; j++) {
                out.writeShort(bestValues[j]);
            }
            for (int j = 0; j < 6; j++) {
                out.writeBoolean(carUnlocked[j]);
            }
            out.writeBoolean(imperialUnits);
            out.writeBoolean(recordsOpen);
            byte[] data = stream.toByteArray();
            midlet.writeRecord(slot, data, true);
            out.close();
            stream.close();
        } catch (Exception e) {
        }
    }

    private boolean loadProgress(int slot)
    {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        boolean ok = true;
        try {
            byte[] data = midlet.readRecord(slot);
            stream = new ByteArrayInputStream(data);
            if ((in = new DataInputStream(stream)).read() != 9) {
                return false;
            }
            for (int j = 0; j < bestValues.length; j++) {
                bestValues[j] = in.readShort();
            }
            for (int j = 0; j < 6; j++) {
                carUnlocked[j] = in.readBoolean();
            }
            imperialUnits = in.readBoolean();
            recordsOpen = in.readBoolean();
        } catch (Exception e) {
            ok = false;
        }
        try {
            in.close();
            stream.close();
        } catch (Exception e) {}
        return ok;
    }

    private void setLoadPercent(int percent)
    {
        if (progressBarRecord > 0 && displayList != null) {
            // Maps 0..100 % onto a bar 0..106 pixels wide, e.g. 50 gives 53.
            displayList[progressBarRecord + 7] = 106 * percent / 100;
        }
        this.loadPercent = percent;
        // Off the main thread (on the loader) the frame is drawn at once.
        if (Thread.currentThread() != ResourceLoader.mainThread) {
            flushFrame();
        }
    }

    private static void playMusic(boolean keepCurrent)
    {
        if (!keepCurrent) {
            musicId = levelData[levelIndex * 10 + 6] == 9 ? 211 : (ResourceLoader.randomInt(4) & 1) == 0 ? 212 : 213;
        }
        instance.playSound(0, musicId, -1, true);
    }

    public final void releasePlayers()
    {
        for (int j = 0; j < playerSoundIds.length; j++) {
            if (playerSoundIds[j] != 0) {
                releasePlayer(playerSoundIds[j]);
            }
        }
    }

    private void setLanguage(int languageIndex, boolean updateUnits)
    {
        midlet.loadLanguage(languageCodes[languageIndex]);
        if (updateUnits) {
            imperialUnits = languageCodes[languageIndex].equals("en");
        }
        midlet.writeRecord(4, new byte[]{(byte) languageIndex}, false);
    }

    public final void pointerPressed(int x, int y) {}

    public final void keyPressed(int keyCode)
    {
        int digit = 0;
        switch (keyCode) {
            case KEY_POUND:
                digit = 11;
                break;
            case KEY_STAR:
                digit = 10;
                break;
            case KEY_NUM0:
                digit = 0;
                break;
            case KEY_NUM1:
                digit = 1;
                break;
            case KEY_NUM2:
                digit = 2;
                break;
            case KEY_NUM3:
                digit = 3;
                break;
            case KEY_NUM4:
                digit = 4;
                break;
            case KEY_NUM5:
                digit = 5;
                break;
            case KEY_NUM6:
                digit = 6;
                break;
            case KEY_NUM7:
                digit = 7;
                break;
            case KEY_NUM8:
                digit = 8;
                break;
            case KEY_NUM9:
                digit = 9;
                break;
            default:
                typedCode = 0;
                break;
        }
        // Keypad presses are collected four bits each and compared with the cheat codes
        typedCode = typedCode << 4 | digit;
        for (int j = 0; j < cheatCodeCount; j++) {
            if (cheatCodes[j] == typedCode) {
                cheatFlags |= 1 << j;
                typedCode = 0;
                break;
            }
        }
        int keyBit = lookupKeyBits(keyCode);
        pressedKeys |= keyBit;
        heldKeys |= keyBit;
        releasedKeys &= ~keyBit;
    }

    public final void keyReleased(int keyCode)
    {
        int keyBit = lookupKeyBits(keyCode);
        releasedKeys |= keyBit;
    }

    public final void keyRepeated(int keyCode)
    {
        super.keyRepeated(keyCode);
    }

    private static void positionCamera(int x, int y, int z, int back, int up)
    {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        int backScaled = cosPitch * back;
        cameraX -= sinYaw * backScaled >> 16;
        cameraY -= sinPitch * back >> 8;
        cameraZ -= cosYaw * backScaled >> 16;
        int upScaled = up * sinPitch;
        cameraX -= sinYaw * upScaled >> 16;
        cameraY += cosPitch * up >> 8;
        cameraZ -= cosYaw * upScaled >> 16;
    }

    private static void updateCameraAngles()
    {
        int savedSin = sinValue;
        int savedCos = cosValue;
        sinCos(cameraYaw & 0x3ffff);
        sinYaw = sinValue >> 8;
        cosYaw = cosValue >> 8;
        sinCos(cameraPitch & 0x3ffff);
        sinPitch = sinValue >> 8;
        cosPitch = cosValue >> 8;
        sinValue = savedSin;
        cosValue = savedCos;
    }

    // Looks up sine and cosine of an angle (262144 units per turn) in the quarter-wave table
    private static void sinCos(int angle)
    {
        if (angle < 0) {
            angle += 262144;
        }
        if (angle >= 262144) {
            angle -= 262144;
        }
        int step;
        if ((step = angle >> 5) >= 6144) {
            int offset = 2048 + (6144 - step);
            sinValue = -(trigTable[offset] & 0xffff);
            cosValue = trigTable[2048 - offset] & 0xffff;
            return;
        }
        if (step >= 4096) {
            int offset = -(4096 - step);
            sinValue = -(trigTable[offset] & 0xffff);
            cosValue = -(trigTable[2048 - offset] & 0xffff);
            return;
        }
        if (step >= 2048) {
            int offset = 2048 + (2048 - step);
            sinValue = trigTable[offset] & 0xffff;
            cosValue = -(trigTable[2048 - offset] & 0xffff);
            return;
        }
        sinValue = trigTable[step] & 0xffff;
        cosValue = trigTable[2048 - step] & 0xffff;
    }

    // Integer square root: table estimate refined by Newton steps; -1 for negative input
    public static int isqrt(int value)
    {
        if (value >= 65536) {
            if (value >= 16777216) {
                int guess;
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        guess = sqrtTable[value >> 24] << 8;
                    } else {
                        guess = sqrtTable[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    guess = sqrtTable[value >> 20] << 6;
                } else {
                    guess = sqrtTable[value >> 18] << 5;
                }
                int first;
                int second = (first = guess + 1 + value / guess >> 1) + 1 + value / first >> 1;
                int root = second;
                if (second * second > value) {
                    root--;
                }
                return root;
            }
            int guess;
            if (value >= 1048576) {
                if (value >= 4194304) {
                    guess = sqrtTable[value >> 16] << 4;
                } else {
                    guess = sqrtTable[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                guess = sqrtTable[value >> 12] << 2;
            } else {
                guess = sqrtTable[value >> 10] << 1;
            }
            int refined = guess + 1 + value / guess >> 1;
            int root = refined;
            if (refined * refined > value) {
                root--;
            }
            return root;
        }
        if (value >= 256) {
            int root;
            if (value >= 4096) {
                if (value >= 16384) {
                    root = sqrtTable[value >> 8] + 1;
                } else {
                    root = (sqrtTable[value >> 6] >> 1) + 1;
                }
            } else if (value >= 1024) {
                root = (sqrtTable[value >> 4] >> 2) + 1;
            } else {
                root = (sqrtTable[value >> 2] >> 3) + 1;
            }
            if (root * root > value) {
                root--;
            }
            return root;
        }
        if (value >= 0) {
            return sqrtTable[value] >> 4;
        }
        return -1;
    }

    // Decodes track rows (10948 rows of 12 values, 131376 in all) into trackData so that it
    // covers the given position; returns false when the stream has just left the wrap-around
    private static boolean fillTrackBuffer(int position)
    {
        boolean valid = true;
        int requested = position;
        if (wrapped && position < 131376 >> 1) {
            position += 131376;
        }
        int missing;
        if ((missing = position + 444 - (dataBase + decodedCount)) <= 0) {
            return true;
        }
        if (position >= dataBase - 48 && position <= dataBase + decodedCount && dataBase != -1) {
            if (decodedCount + missing >= 980) {
                int shift = position - 48 - dataBase;
                for (int j = 0; j < decodedCount - shift; j++) {
                    trackData[j] = trackData[j + shift];
                }
                dataBase += shift;
                decodedCount -= shift;
            }
        } else {
            resetTrackStream(false);
            dataBase = requested - 48;
            if (dataBase < 0) {
                dataBase += 131376;
            }
        }
        if (dataBase >= 131376) {
            dataBase -= 131376;
        }
        boolean wasWrapping = wrapped;
        wrapped = dataBase < 131376 && dataBase + 992 >= 131376;
        while (decodedCount < 980) {
            if (decodeRow >= 10948 && !wrapped) {
                decodeRow -= 10948;
            }
            int rowStart = decodeRow * 12 + rowOffset;
            if (resumed) {
                rowStart += 12;
            }
            if (wrapped && rowStart < 131376 >> 1 && decodedCount > 0) {
                rowStart += 131376;
            }
            // Row 0 is never read from the stream; it takes firstRowValues and seeds the deltas for
            // row 1.
            if (decodeRow == 0 && !resumed) {
                for (int column = 0; column < 12; column++) {
                    if (rowStart + column >= dataBase) {
                        trackData[rowStart + column - dataBase] = firstRowValues[column];
                        decodedCount = rowStart + column - dataBase + 1;
                    }
                    prevValues[column] = firstRowValues[column];
                }
            } else {
                for (int column = 0; column < 12; column++) {
                    int width;
                    if ((width = bitWidths[column]) >= bitCount) {
                        bitBuffer >>= bitsConsumed;
                        bitCount -= bitsConsumed;
                        bitsConsumed = 0;
                        while (bitCount < 24) {
                            byte next = streamData[streamPos++];
                            bitBuffer |= (next & 0xff) << bitCount;
                            bitCount += 8;
                            // Running off the end of the stream sets decodeRow to -1. After the
                            // increment below, the next row is row 0 and is rebuilt from
                            // firstRowValues.
                            if (streamPos >= streamData.length) {
                                streamPos -= streamData.length;
                                decodeRow = -1;
                            }
                        }
                    }
                    int code = bitBuffer & (1 << width) - 1;
                    int value = columnDeltaTables[column][code] + prevValues[column];
                    int index = rowStart + column;
                    bitBuffer >>= width;
                    bitCount -= width;
                    if (index >= dataBase) {
                        trackData[decodedCount] = value;
                        decodedCount = index - dataBase + 1;
                    }
                    prevValues[column] = value;
                }
            }
            decodeRow++;
        }
        if (wasWrapping && !wrapped) {
            streamData = null;
            resetTrackStream(false);
            valid = false;
        }
        return valid;
    }

    private static void resetTrackStream(boolean reload)
    {
        if (streamData == null || reload) {
            streamData = null;
            System.gc();
            streamData = ResourceLoader.readByteArray(trackStreamIds[0]);
            firstRowValues = ResourceLoader.readIntArray(87);
            ResourceLoader.endLoading();
        }
        decodeRow = 0;
        streamPos = 0;
        if (!reload) {
            bitBuffer = 0;
            bitsConsumed = 0;
            bitCount = 0;
            decodedCount = 0;
            dataBase = -1;
            resumed = false;
            return;
        }
        resumed = true;
    }

    // Projects a world point to screen coordinates around the centre (160, 154)
    private static void project(int x, int y, int z)
    {
        int dx = x - cameraX;
        int dy = y - cameraY;
        int dz;
        int rotX = (dz = z - cameraZ) * sinYaw - dx * cosYaw >> 8;
        int rotZ = dz * cosYaw + dx * sinYaw >> 8;
        int scaledX = rotX * 43;
        int scaledY = (dy * cosPitch - rotZ * sinPitch >> 8) * 43;
        int depth = (dy * sinPitch + rotZ * cosPitch >> 8) * 43;
        int distance;
        if ((distance = 65280 + depth) <= 0) {
            distance = 65536 - distance;
        }
        int scale = 16777216 / distance;
        projectedX = 160 - (scaledX * scale >> 16);
        projectedY = 154 - (scaledY * scale >> 16);
    }

    private static int darken(int color, int amount)
    {
        if (amount <= 0) {
            return color;
        }
        int red;
        if ((red = ((color & 0xff0000) >> 16) - amount) < 0) {
            red = 0;
        }
        int result = red << 16;
        int green;
        if ((green = ((color & 0xff00) >> 8) - amount) < 0) {
            green = 0;
        }
        int withGreen = result | green << 8;
        int blue;
        if ((blue = (color & 0xff) - amount) < 0) {
            blue = 0;
        }
        return withGreen | blue;
    }

    private static void layoutHorizon()
    {
        projectedY = 154 + (7680 * sinPitch * 229 >> 22);
        int farY = projectedY - currentElements[farLayerNode + 8];
        int farX = currentElements[farLayerNode + 7] * (cameraYaw >> 9);
        currentElements[farLayerNode + 1] = farX >> 8;
        currentElements[farLayerNode + 2] = farY;
        int nearX = currentElements[nearLayerNode + 7] * (cameraYaw >> 9);
        int nearY = projectedY - currentElements[nearLayerNode + 8];
        currentElements[nearLayerNode + 1] = nearX >> 8;
        currentElements[nearLayerNode + 2] = nearY;
        currentElements[fillNode + 8] = nearY + (currentElements[farLayerNode + 8] >> 2);
        int horizonY = projectedY;
        currentElements[groundNode + 2] = horizonY;
        currentElements[groundNode + 8] = 240 - horizonY;
        if (hudFirstDraw) {
            hudDirty = true;
        }
    }

    // Transforms a point into the frame of the track row at the given index; returns the forward distance
    private static int toTrackSpace(int x, int z, int trackPos)
    {
        int xIndex = trackPos + 0;
        // The position must lie inside the decoded window. When wrapped, indices from the start of
        // the track are moved past its end.
        if (wrapped && xIndex < dataBase) {
            xIndex += 131376;
        }
        int dx = (trackData[xIndex - dataBase] << 4) - x;
        int zIndex = trackPos + 2;
        if (wrapped && zIndex < dataBase) {
            zIndex += 131376;
        }
        int dz = (trackData[zIndex - dataBase] << 4) - z;
        int angleIndex = trackPos + 4;
        if (wrapped && angleIndex < dataBase) {
            angleIndex += 131376;
        }
        sinCos((trackData[angleIndex - dataBase] & 0xffff) << 3);
        lateralOffset = cosValue * dx - sinValue * dz >> 16;
        forwardOffset = sinValue * dx + cosValue * dz >> 16;
        return forwardOffset;
    }

    // Interpolates the track profile between a segment and the next one (12 ints per segment,
    // ring buffer of 131376 ints) and stores base, height and angle of the sampled point.
    private static int sampleGroundHeight(int x, int z, int trackPos) {
        int nextTrackPos;
        // 131376 holds 10948 segments of 12 ints, so the segment after the one at 131364 is at 0.
        if ((nextTrackPos = trackPos + 12) >= 131376) {
            nextTrackPos = 0;
        }
        toTrackSpace(x, z, trackPos);
        int prevBaseA = 0;
        int hitBaseA = 0;
        int prevBaseB = 0;
        int hitBaseB = 0;
        int prevOffsetA = 0;
        int hitOffsetA = 0;
        int prevOffsetB = 0;
        int hitOffsetB = 0;
        int prevHeightA = 0;
        int hitHeightA = 0;
        int prevHeightB = 0;
        int hitHeightB = 0;
        int profileSlot = trackPos + 9;
        // When wrapped, ring indices below dataBase lie at the end of the window. Adding 131376
        // maps them there, and every field read repeats this mapping.
        if (wrapped && profileSlot < dataBase) {
            profileSlot += 131376;
        }
        int profileA = 13 * (trackData[profileSlot - dataBase] & 0x1f);
        int baseSlot = trackPos + 1;
        if (wrapped && baseSlot < dataBase) {
            baseSlot += 131376;
        }
        int baseA = trackData[baseSlot - dataBase] << 4;
        // Walks this segment's 13 points from the last one down, on negated offsets. It stops at
        // the first point whose offset is >= lateralOffset. If no point matches, the hit values
        // stay 0.
        for (int point = 12; point >= 0; point--) {
            int offset = profileOffsets[profileA + point];
            int height;
            // 2048 and 2049 refer to heights stored in the segment itself
            if ((height = profileHeights[profileA + point]) == 2048) {
                int valueSlot = trackPos + 10;
                if (wrapped && valueSlot < dataBase) {
                    valueSlot += 131376;
                }
                height = trackData[valueSlot - dataBase] << 4;
            } else if (height == 2049) {
                int valueSlot = trackPos + 11;
                if (wrapped && valueSlot < dataBase) {
                    valueSlot += 131376;
                }
                height = trackData[valueSlot - dataBase] << 4;
            }
            if (-offset <= -lateralOffset) {
                hitBaseA = baseA;
                hitHeightA = height;
                hitOffsetA = -offset;
                break;
            }
            prevBaseA = baseA;
            prevHeightA = height;
            prevOffsetA = -offset;
        }
        int nextProfileSlot = nextTrackPos + 9;
        if (wrapped && nextProfileSlot < dataBase) {
            nextProfileSlot += 131376;
        }
        int profileB = 13 * (trackData[nextProfileSlot - dataBase] & 0x1f);
        int nextBaseSlot = nextTrackPos + 1;
        if (wrapped && nextBaseSlot < dataBase) {
            nextBaseSlot += 131376;
        }
        int baseB = trackData[nextBaseSlot - dataBase] << 4;
        // Walks the next segment's points forward and stops at the first offset <= -lateralOffset.
        for (int point = 0; point < 13; point++) {
            int offset = profileOffsets[profileB + point];
            int height;
            if ((height = profileHeights[profileB + point]) == 2048) {
                int valueSlot = nextTrackPos + 10;
                if (wrapped && valueSlot < dataBase) {
                    valueSlot += 131376;
                }
                height = trackData[valueSlot - dataBase] << 4;
            } else if (height == 2049) {
                int valueSlot = nextTrackPos + 11;
                if (wrapped && valueSlot < dataBase) {
                    valueSlot += 131376;
                }
                height = trackData[valueSlot - dataBase] << 4;
            }
            if (offset <= -lateralOffset) {
                hitBaseB = baseB;
                hitHeightB = height;
                hitOffsetB = offset;
                break;
            }
            prevBaseB = baseB;
            prevHeightB = height;
            prevOffsetB = offset;
        }
        int baseDeltaA = hitBaseA - prevBaseA;
        int baseDeltaB = hitBaseB - prevBaseB;
        int heightDeltaA = hitHeightA - prevHeightA;
        int heightDeltaB = hitHeightB - prevHeightB;
        int offsetDeltaA = hitOffsetA - prevOffsetA;
        int offsetDeltaB = hitOffsetB - prevOffsetB;
        int baseAtA = prevBaseA + (-lateralOffset - prevOffsetA) * baseDeltaA / offsetDeltaA;
        int heightAtA = prevHeightA + (-lateralOffset - prevOffsetA) * heightDeltaA / offsetDeltaA;
        int baseAtB = prevBaseB + (-lateralOffset - prevOffsetB) * baseDeltaB / offsetDeltaB;
        int heightAtB = prevHeightB + (-lateralOffset - prevOffsetB) * heightDeltaB / offsetDeltaB;
        int baseSpan = baseAtB - baseAtA;
        int heightSpan = heightAtB - heightAtA;
        // -forwardOffset weighs the two segments out of 512, so 256 lands halfway between
        // baseAtA and baseAtB.
        sampleBase = baseAtA + -forwardOffset * baseSpan / 512;
        sampleHeight = heightAtA + -forwardOffset * heightSpan / 512;
        int result = sampleBase + sampleHeight;
        int angleWeight = -forwardOffset >> 2;
        int angleSlot = trackPos + 3;
        if (wrapped && angleSlot < dataBase) {
            angleSlot += 131376;
        }
        int angleA = (trackData[angleSlot - dataBase] & 0xffff) << 3;
        int nextAngleSlot = nextTrackPos + 3;
        if (wrapped && nextAngleSlot < dataBase) {
            nextAngleSlot += 131376;
        }
        int angleDelta;
        // take the shorter way around the 0x40000 angle circle
        if ((angleDelta = ((trackData[nextAngleSlot - dataBase] & 0xffff) << 3) - angleA) < 0) {
            if (angleDelta <= -131072) {
                angleDelta += 262144;
            }
        } else if (angleDelta >= 131072) {
            angleDelta -= 262144;
        }
        // Since + binds tighter than &, the mask wraps the whole sum into 0..0x3ffff. The weight
        // is -forwardOffset/4 out of 256, so -forwardOffset = 512 gives weight 128 and adds
        // half of angleDelta.
        samplePitch = angleA + (angleDelta * angleWeight >> 8) & 0x3ffff;
        return result;
    }

    // records[0] holds the end of the used area; the upper 16 bits of a header give the record size
    private static int appendEntry(int[] records, int header) {
        int end;
        int start = end = records[0];
        records[end++] = header;
        for (int i = 0; i < (header >> 16) - 1; i++) {
            records[end++] = 0;
        }
        records[0] = end;
        return start;
    }

    private static int[] buildLayout(int[] records, int layoutId) {
        int[] layout = ResourceLoader.readIntArray(layoutId);
        int pos = 0;
        pos++;
        int[] slots = new int[layout[0]];
        while (pos < layout.length) {
            int slot;
            if ((slot = layout[pos++]) >= 0) {
                slots[slot] = records[0];
            }
            int type;
            if ((type = layout[pos++]) == 0) {
                break;
            }
            int entry = appendEntry(records, type);
            records[entry + 1] = layout[pos++];
            records[entry + 2] = layout[pos++];
            int parent;
            if ((parent = layout[pos++]) >= 0) {
                records[entry + 5] = slots[parent];
            } else {
                records[entry + 5] = 0;
            }
            records[entry + 4] = layout[pos++];
            switch (type) {
                case COMMAND_CLIP:
                    records[entry + 7] = layout[pos++];
                    records[entry + 8] = layout[pos++];
                    continue;
                case COMMAND_RECT:
                    records[entry + 7] = layout[pos++];
                    records[entry + 8] = layout[pos++];
                    records[entry + 9] = layout[pos++];
                    continue;
                case COMMAND_IMAGE:
                case COMMAND_FRAME: {
                    pos++;
                    int element = layout[pos++];
                    if (layoutId == 217 && element == 411) {
                        byte[] saved;
                        // For layout 217, element 411 is replaced by the element that the first
                        // byte of record 4 selects, the first one while there is no record 4.
                        byte option = (saved = instance.midlet.readRecord(4)) == null ? 0 : saved[0];
                        element = languageElementIds[option];
                    }
                    loadElement(element, 0);
                    records[entry + 6] = element;
                    records[entry + 9] = layout[pos++];
                    records[entry + 7] = elementData[element + 4] & 0xffff;
                    records[entry + 8] = elementData[element + 4] >> 16;
                    records[entry + 12] = elementData[element + 5];
                    records[entry + 13] = elementData[element + 7];
                    records[entry + 10] = 256;
                    if (layoutId == 223) {
                        if (entry == slots[5]) {
                            records[entry + 13] = -3;
                        }
                        if (entry == slots[13]) {
                            records[entry + 13] = -2;
                        }
                    }
                    continue;
                }
                case COMMAND_TEXT:
                    records[entry + 9] = layout[pos++];
                    records[entry + 10] = layout[pos++];
                    loadElement(records[entry + 10], 0);
                    setText(records, entry, instance.getLabel(layout[pos]), 0);
                    pos++;
                    records[entry + 13] |= layout[pos++];
                    continue;
                default:
                    continue;
            }
        }
        return slots;
    }

    private static int appendRectRecord(int[] records, int x, int y, int parent, int width, int height, int color, int flags) {
        int entry = appendEntry(records, COMMAND_RECT);
        records[entry + 1] = x;
        records[entry + 2] = y;
        records[entry + 5] = parent;
        records[entry + 7] = width;
        records[entry + 8] = height;
        records[entry + 9] = color;
        records[entry + 4] = flags;
        return entry;
    }

    private static int appendClipRecord(int[] records, int x, int y, int parent, int width, int height, int flags) {
        int entry = appendEntry(records, COMMAND_CLIP);
        records[entry + 1] = x;
        records[entry + 2] = y;
        records[entry + 5] = parent;
        records[entry + 7] = width;
        records[entry + 8] = height;
        records[entry + 4] = flags;
        return entry;
    }

    private static int appendTextRecord(int[] records, int x, int y, int parent, String text, int color, int font, int align, int flags, int wrapWidth) {
        int entry = appendEntry(records, COMMAND_TEXT);
        records[entry + 1] = x;
        records[entry + 2] = y;
        records[entry + 5] = parent;
        records[entry + 9] = color;
        records[entry + 10] = font;
        records[entry + 13] = align;
        records[entry + 4] = flags;
        loadElement(font, 0);
        setText(records, entry, text, wrapWidth);
        return entry;
    }

    // Stores the (optionally wrapped) lines in free slots of textLines and records their size and position
    private static void setText(int[] records, int entry, String text, int wrapWidth) {
        int font = records[entry + 10];
        String[] lines;
        if (wrapWidth > 0) {
            lines = wrapText(text, font, wrapWidth);
        } else {
            (lines = new String[1])[0] = unescape(text);
        }
        int maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            int width;
            if ((width = getStringWidth(font, lines[i])) > maxWidth) {
                maxWidth = width;
            }
        }
        records[entry + 7] = maxWidth;
        records[entry + 8] = getLineHeight(font) * lines.length;
        int oldStart = records[entry + 11];
        int oldCount = records[entry + 12];
        if (oldCount > 0) {
            for (int i = 0; i < oldCount; i++) {
                textLines[oldStart + i] = null;
            }
        }
        int index = 0;
        int length;
        if (textLines != null) {
            length = textLines.length;
            do {
                if (textLines[index] == null) {
                    int free;
                    for (free = 0; free < lines.length && index + free < length && textLines[index + free] == null; free++) {}
                    if (free == lines.length) {
                        for (int i = 0; i < lines.length; i++) {
                            textLines[index + i] = lines[i];
                        }
                        records[entry + 11] = index;
                        records[entry + 12] = lines.length;
                        return;
                    }
                    index += free;
                } else {
                    index++;
                }
            } while (index < length);
        } else {
            length = 0;
        }
        int growth = 16;
        if (lines.length > 16) {
            growth = 16 + lines.length;
        }
        String[] grown = new String[length + growth];
        if (textLines != null) {
            System.arraycopy(textLines, 0, grown, 0, length);
        }
        textLines = grown;
        for (int i = 0; i < lines.length; i++) {
            textLines[length + i] = lines[i];
        }
        records[entry + 11] = length;
        records[entry + 12] = lines.length;
    }

    // First pass counts the lines, second pass fills them in
    private static String[] wrapText(String text, int font, int maxWidth) {
        String[] lines = null;
        if (text.indexOf('\n') == -1 && getStringWidth(font, text) <= maxWidth) {
            String[] single;
            (single = new String[1])[0] = unescape(text);
            return single;
        }
        char[] chars = text.toCharArray();
        int spaceWidth = getCharWidth(font, ' ');
        int dashWidth = getCharWidth(font, '-');
        for (int pass = 0; pass < 2; pass++) {
            int count = 0;
            int breakPos = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int lineWidth = 0;
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] != ' ' && chars[i] != '\n' && chars[i] != '_') {
                    wordWidth += getCharWidth(font, chars[i]);
                }
                if (i == chars.length - 1 || chars[i] == ' ' || chars[i] == '\n' || chars[i] == '_'
                        && (chars[i - 1] == '-' || chars[i - 1] == '@' || chars[i - 1] == '/' || lineWidth + dashWidth < maxWidth)) {
                    int widthBefore;
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        for (; breakPos < chars.length && (chars[breakPos] == ' ' || chars[breakPos] == '_'); breakPos++) {}
                        if (lineWidth != 0) {
                            StringBuffer buffer = new StringBuffer().append(new String(chars, lineStart, breakPos - 1 - lineStart));
                            if (breakPos > 2 && chars[breakPos - 1] == '_' && chars[breakPos - 2] != '-' && chars[breakPos - 2] != '@'
                                    && chars[breakPos - 2] != '/') {
                                buffer.append("-");
                            }
                            String line = buffer.toString();
                            if (getStringWidth(font, line) > maxWidth) {
                                String[] parts = wrapText(line, font, maxWidth);
                                for (int k = 0; k < parts.length; k++) {
                                    if (k == parts.length - 1) {
                                        if (parts[k].indexOf("-", parts[k].length() - 2) != -1) {
                                            parts[k] = parts[k].substring(0, parts[k].length() - 1);
                                        }
                                        breakPos -= parts[k].length() + 1;
                                        wordWidth += getStringWidth(font, parts[k]);
                                    } else {
                                        if (pass == 1) {
                                            lines[count] = parts[k];
                                        }
                                        count++;
                                    }
                                }
                            } else {
                                if (pass == 1) {
                                    lines[count] = line;
                                }
                                count++;
                            }
                        }
                        lineStart = breakPos;
                        widthBefore = 0;
                    } else {
                        widthBefore = lineWidth + spaceWidth;
                    }
                    lineWidth = widthBefore + wordWidth;
                    wordWidth = 0;
                    breakPos = i;
                    if (i == chars.length - 1 || chars[i] == '\n') {
                        if (pass == 1) {
                            lines[count] = new String(chars, lineStart, i - lineStart + (i == chars.length - 1 ? 1 : 0));
                        }
                        lineStart = i + 1;
                        breakPos = i + 1;
                        count++;
                        lineWidth = 0;
                    }
                }
            }
            if (pass == 0) {
                lines = new String[count];
            }
        }
        for (int i = 0; i < lines.length; i++) {
            lines[i] = unescape(lines[i]);
        }
        return lines;
    }

    // '~' is a hard space, '_' a possible break point
    private static String unescape(String s) {
        while (s.indexOf('~') != -1) {
            s = replaceFirst(s, "~", " ");
        }
        while (s.indexOf('_') != -1) {
            s = replaceFirst(s, "_", "");
        }
        return s;
    }

    private static String replaceFirst(final String text, final String target, final String replacement) {
        final int index;
        if ((index = text.indexOf(target)) == -1) {
            return text;
        }
        String result = new StringBuffer().append(text.substring(0, index)).append(replacement).toString();
        if (index != text.length() - target.length()) {
            result = new StringBuffer().append(result).append(text.substring(index + target.length())).toString();
        }
        return result;
    }

    private static void alignRecord(final int[] records, int entry, final int x, final int y, final int anchor) {
        int left = records[entry + 1];
        int top = records[entry + 2];
        final int width = records[entry + 7];
        final int height = records[entry + 8];
        switch (anchor & 0x7) {
            case 2: {
                left = x - width;
                break;
            }
            case 4: {
                left = x - (width >> 1);
                break;
            }
            default:
                break;
        }
        switch (anchor & 0x38) {
            case 16: {
                top = y - height;
                break;
            }
            case 32: {
                top = (240 - height >> 1);
                break;
            }
            default:
                break;
        }
        records[entry + 1] = left;
        records[entry + 2] = top;
    }

    private static int appendImageRecord(final int[] records, final int element, final int type, final int flags) {
        if (element < 0) {
            return -1;
        }
        loadElement(element, 0);
        final int entry = appendEntry(records, type);
        records[entry + 6] = element;
        switch (type) {
            case COMMAND_IMAGE:
            case COMMAND_FRAME: {
                records[entry] = type;
                records[entry + 4] = flags;
                records[entry + 7] = (elementData[element + 4] & 0xFFFF);
                records[entry + 8] = elementData[element + 4] >> 16;
                records[entry + 12] = elementData[element + 5];
                records[entry + 13] = elementData[element + 7];
                records[entry + 10] = 256;
                break;
            }
            case 852256: {
                records[entry] = 852256;
                records[entry + 4] = flags;
                records[entry + 7] = elementData[element + 4] >> 16;
                records[entry + 8] = elementData[element + 6] >> 16;
                records[entry + 11] = elementData[element + 7];
                break;
            }
            default:
                break;
        }
        return entry;
    }

    private static int appendLinkedRecord(final int[] records, final int x, final int y, final int parent, final int frame, final int element, final int type, final int flags) {
        final int entry = appendImageRecord(records, element, type, flags);
        records[entry + 1] = x;
        records[entry + 2] = y;
        records[entry + 9] = frame;
        records[entry + 5] = parent;
        return entry;
    }

    // Clears all records from the given position on and releases the elements they reference
    private static void releaseRecords(final int[] records, int start, final boolean unload) {
        if (records == null) {
            return;
        }
        if (start < 1) {
            start = 1;
        }
        int pos = start;
        int size;
        while (pos < records.length && (size = records[pos] >> 16) > 0) {
            switch (records[pos]) {
                case COMMAND_JUMP: {
                    size = records[pos + 9];
                    break;
                }
                case 852256:
                case COMMAND_IMAGE:
                case COMMAND_FRAME: {
                    releaseElement(records[pos + 6], unload);
                    break;
                }
                case COMMAND_TEXT: {
                    final int lineStart = records[pos + 11];
                    final int lineCount = records[pos + 12];
                    if (lineCount > 0) {
                        for (int j = 0; j < lineCount; ++j) {
                            textLines[lineStart + j] = null;
                        }
                    }
                    releaseElement(records[pos + 10], unload);
                    break;
                }
                default:
                    break;
            }
            for (; size > 0; size--) {
                records[pos++] = 0;
            }
        }
        records[0] = start;
    }

    /** Interprets a display list of drawing commands. */
    private void renderCommands(Graphics g, int[] commands) {
        if (commands == null) {
            return;
        }
        boolean running = true;
        int c = 1;
        while (running) {
            // Once c reaches groundNode, later drawing is clipped to start 52 rows down.
            if (raceRecords != null) {
                if (c == groundNode) {
                    g.setClip(0, 52, 320, 240);
                }
            }
            // While the HUD is hidden or not dirty, the section starting at hudStart is skipped and
            // the clip is reset to the full screen. The skip goes to hudEnd when hidden and to
            // hudRedrawEnd otherwise. Equal hudStart and hudEnd disable the skip.
            if (hudHidden || !hudDirty) {
                if (c == hudStart && hudStart != hudEnd) {
                    if (hudHidden) {
                        c = hudEnd;
                    } else {
                        c = hudRedrawEnd;
                    }
                    g.setClip(0, 0, 320, 240);
                }
            }
            int cmd;
            cmd = commands[c++];
            if (cmd == 0) {
                return;
            }
            int x = commands[c++];
            int y = commands[c++];
            // unused
            c++;
            int flags = commands[c++];
            // optional reference to an x/y offset pair
            int ref = commands[c++] + 1;
            if (ref > 1) {
                x += commands[ref++];
                y += commands[ref];
            }
            // unused
            c++;
            int w = commands[c++];
            int h = commands[c++];

            switch (cmd) {
                case COMMAND_NOP:
                    break;

                case COMMAND_CLIP:
                    g.setClip(x, y, w, h);
                    break;

                case COMMAND_JUMP:
                    c += commands[c] - 9;
                    break;

                case COMMAND_RECT: {
                    int colour = commands[c++];
                    if ((flags & 0x1) == 0) {
                        break;
                    }
                    g.setColor(colour);
                    if ((flags & 4) != 0) {
                        g.drawLine(x, y, x + w, y + h);
                        break;
                    }
                    if ((flags & 2) != 0) {
                        g.drawRect(x, y, w, h);
                        break;
                    }
                    g.fillRect(x, y, w, h);
                    break;
                }

                case COMMAND_SCENE: {
                    // The scene word is consumed before the visibility test, as in COMMAND_RECT.
                    int sceneRef = c++;
                    if ((flags & 0x1) == 0) {
                        break;
                    }
                    drawScene(g, x, y, commands[sceneRef]);
                    break;
                }

                case COMMAND_IMAGE: {
                    int frameBase = commands[c++];
                    int progress = commands[c++];
                    int frameShift = commands[c++];
                    int numFrames = commands[c++];
                    int imgId = commands[c++];
                    int frameIndex = frameBase + (numFrames - (progress * numFrames >> 8));
                    if (frameIndex >= numFrames) {
                        frameIndex = numFrames - 1;
                    }
                    int sx = x >> frameShift;
                    int sy = y >> frameShift;
                    if ((flags & 0x1) != 0) {
                        if (imgId < 0) {
                            drawScene(g, sx, sy, imgId);
                            break;
                        }
                        // The frame's stored offset is added to the position.
                        g.drawImage(imageFrames[imgId][frameIndex], sx + frameOffsets[imgId][
                                frameIndex << 1], sy + frameOffsets[imgId][(frameIndex << 1) + 1], Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }

                case COMMAND_FRAME: {
                    int frame = commands[c++];
                    c++;
                    int shift = commands[c++];
                    c++;
                    int imgId = commands[c++];
                    int sx = x >> shift;
                    int sy = y >> shift;
                    if ((flags & 0x1) != 0) {
                        if ((flags & 32) != 0) {
                            // tile horizontally across the screen
                            int x3 = -sx;
                            if (x3 > 0) {
                                x3 = -x3;
                            }
                            do {
                                g.drawImage(imageFrames[imgId][frame], x3 + frameOffsets[imgId][frame << 1], sy +
                                        frameOffsets[imgId][(frame << 1) + 1], Graphics.TOP | Graphics.LEFT);
                            } while ((x3 += w) < 320);
                        } else {
                            g.drawImage(imageFrames[imgId][frame], sx + frameOffsets[imgId][frame << 1], sy +
                                    frameOffsets[imgId][(frame << 1) + 1], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                }

                case COMMAND_TEXT: {
                    if ((flags & 0x1) == 0) {
                        c += 5;
                        break;
                    }
                    int colour = commands[c++];
                    int fontId = commands[c++];
                    int ptr = commands[c++];
                    int lines = commands[c++];
                    int align = commands[c++];
                    g.setColor(colour);
                    int lineHeight = getLineHeight(fontId);
                    do {
                        String str = textLines[ptr++];
                        if (str != null) {
                            if (y > -lineHeight && y < 240 + lineHeight) {
                                int x3 = x;
                                int align2 = align & 0x3f;
                                if (fontId <= 0) {
                                    g.drawString(str, x3, y, align2);
                                } else if ((elementData[fontId + 3] & 0x100) == 0) {
                                    g.setFont(fonts[elementData[fontId + 1]]);
                                    g.drawString(str, x3, y, align2);
                                } else {
                                    int imgId = elementData[fontId + 8];
                                    int fontflags = elementData[fontId + 3];
                                    int charspacing = elementData[fontId + 5] & 0xffff;
                                    int spacewidth = (elementData[fontId + 7] & 0xffff) >> 1;
                                    Image[] glyphs = imageFrames[imgId];
                                    int[] glyphOffsets = frameOffsets[imgId];
                                    String charset = fontCharsets[elementData[fontId + 6]];
                                    if ((align2 & 1) != 0) {
                                        x3 -= getStringWidth(fontId, str) >> 1;
                                    }
                                    if ((align2 & 8) != 0) {
                                        x3 -= getStringWidth(fontId, str);
                                    }
                                    for (int i = 0; i < str.length(); i++) {
                                        int cw;
                                        if (str.charAt(i) == ' ') {
                                            cw = spacewidth;
                                        } else {
                                            int idx = charset.indexOf(str.charAt(i));
                                            g.drawImage(glyphs[idx], x3, y + glyphOffsets[(idx
                                                    << 1) + 1] + 1, Graphics.TOP | Graphics.LEFT);
                                            cw = glyphs[idx].getWidth();
                                        }
                                        if ((fontflags & 0x80) != 0) {
                                            x3 += cw + charspacing;
                                        } else {
                                            x3 += charspacing;
                                        }
                                    }
                                }
                            }
                        }
                        y += lineHeight;
                        lines--;
                    } while (lines > 0);
                    break;
                }
                default:
                    running = false;
                    break;
            }
        }
    }

    /**
     * Loads an element and counts one more reference to it; bit 1 of the flags
     * marks the element as already loaded.
     */
    private static void loadElement(int elementId, int flags) {
        if (elementId < 0) {
            return;
        }
        int type = elementData[elementId];
        int id = elementData[elementId + 1];
        int flags2 = elementData[elementId + 3] | flags;
        elementData[elementId + 9]++;
        if ((flags2 & 1) != 0) {
            return;
        }
        switch (type) {
            case IMAGE_FONT: {
                if (elementId < 0) {
                    break;
                }
                int fileId = elementData[elementId + 1];
                flags2 = elementData[elementId + 3] | flags;
                if ((flags2 & 256) != 0) {
                    int idx = loadImages(fileId, elementData[elementId + 2], 1, flags2);
                    elementData[elementId + 8] = idx;
                    // The charset is one UTF string in the file just before the glyph images. On
                    // failure the exception is dropped, charsetCount does not advance and +6 keeps
                    // its old value.
                    DataInputStream dis = ResourceLoader.openStream(fileId - 1);
                    try {
                        fontCharsets[charsetCount] = dis.readUTF();
                        elementData[elementId + 6] = charsetCount++;
                    } catch (Exception _ex) {
                    }
                    try {
                        dis.close();
                    } catch (Exception _ex) {
                    }
                } else {
                    fonts[fontCount] = Font.getFont(fileId & 0x60, fileId & 7, fileId & 0x18);
                    elementData[elementId + 1] = fontCount++;
                }
                elementData[elementId + 3] |= 1;
                break;
            }
            case 655872: {
                int charset = elementData[elementId + 6];
                int idx = loadImages(id, elementData[elementId + 2], charset, flags2);
                elementData[elementId + 3] |= 1;
                elementData[elementId + 7] = idx;
                elementData[elementId + 8] = idx;
                break;
            }
            default:
                break;
        }
        System.gc();
    }

    /**
     * Drops one reference to an element and frees its images once none remain,
     * unless bit 4 keeps it loaded.
     */
    private static void releaseElement(int elementId, boolean force) {
        if (elementId <= 0) {
            return;
        }
        int type = elementData[elementId];
        int index = elementData[elementId + 3];
        if (elementData[elementId + 9] < 1) {
            return;
        }
        elementData[elementId + 9]--;
        if (force) {
            elementData[elementId + 9] = 0;
        }
        if (elementData[elementId + 9] > 0) {
            return;
        }
        if ((index & 1) == 0) {
            return;
        }
        if ((index & 4) != 0) {
            return;
        }

        switch (type) {
            case 655872:
                index = elementData[elementId + 7];
                if (index >= 0) {
                    Image[] images = imageFrames[index];
                    for (int idx = 0; idx < images.length; idx++) {
                        images[idx] = null;
                    }
                    imageFrames[index] = null;
                    frameOffsets[index] = null;
                }
                elementData[elementId + 7] = 0;
                elementData[elementId + 8] = 0;
                elementData[elementId + 3] = elementData[elementId + 3] & ~1;
                break;
            default:
                break;
        }
    }

    private static int loadGroup(int groupId) {
        int[] ids = ResourceLoader.readIntArray(groupId);
        for (int idx = 0; idx < ids.length; idx++) {
            loadElement(ids[idx], 0);
        }
        System.gc();
        return ids.length;
    }

    private static int releaseGroup(int groupId, boolean force) {
        int[] ids = ResourceLoader.readIntArray(groupId);
        for (int idx = 0; idx < ids.length; idx++) {
            releaseElement(ids[idx], force);
        }
        System.gc();
        return ids.length;
    }

    private static byte[] readFrame(int elementId, int index, byte[] pixels, int offset, int[] points) {
        byte[] data = null;
        if (elementId < 0) {
            return null;
        }
        int fileId = elementData[elementId + 1];
        DataInputStream dis = new DataInputStream(ResourceLoader.openStream(fileId));
        try {
            // unused
            dis.read();
            dis.read();
            int fw = (dis.read() << 8) | dis.read();
            int fh = (dis.read() << 8) | dis.read();
            // unused
            dis.read();
            dis.read();
            int numFrames = dis.read();
            // unused
            dis.read();
            dis.read();
            dis.read();
            dis.read();
            for (int i = 0; i < numFrames; i++) {
                int offsetX = dis.read();
                int offsetY = dis.read();
                int dx = fw - dis.read();
                int dy = fh - dis.read();
                // unused
                dis.read();
                dis.read();
                int rleSize = (dis.read() << 8) | dis.read();
                if (points != null) {
                    points[0] = offsetX;
                    points[1] = offsetY;
                }
                if (i == index) {
                    if (pixels == null) {
                        data = new byte[2 + 2 + (dx * dy)];
                        offset = 2 + 2;
                    } else {
                        data = pixels;
                    }
                    byte[] rleData = new byte[rleSize];
                    dis.read(rleData, 0, rleSize);
                    unpackRle(data, offset, rleData);
                    if (pixels == null) {
                        int pos = 0;
                        data[pos++] = (byte) dx;
                        data[pos++] = (byte) (dx >> 8);
                        data[pos++] = (byte) dy;
                        data[pos++] = (byte) (dy >> 8);
                    }
                    break;
                }
                ResourceLoader.skip(dis, rleSize);
            }
        } catch (Exception _ex) {
            return null;
        }
        try {
            dis.close();
        } catch (Exception _ex) {
        }
        return data;
    }

    /**
     * @return width of character
     */
    private static int getCharWidth(int fontId, char ch) {
        if (ch == '_') {
            return 0;
        }
        if (ch == '~') {
            ch = ' ';
        }
        int w = 0;
        int fontFlags = elementData[fontId + 3];
        if ((fontFlags & 0x100) != 0) {
            int charspacing = elementData[fontId + 5] & 0xffff;
            if ((fontFlags & 0x80) != 0) {
                Image[] glyphs = imageFrames[elementData[fontId + 8]];
                w += (ch == ' ') ? ((elementData[fontId + 7] & 0xffff) >> 1) : glyphs[fontCharsets[elementData[fontId
                        + 6]] .indexOf(ch)] .getWidth();
                w += charspacing;
            } else {
                w += elementData[fontId + 5] & 0xffff;
            }
        } else {
            Font font = fonts[elementData[fontId + 1]];
            w += font.charWidth(ch);
        }
        return w;
    }

    private static int getStringWidth(int fontId, String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += getCharWidth(fontId, s.charAt(i));
        }
        return w;
    }

    private static int getLineHeight(int fontId) {
        Font font;
        int height;
        if ((elementData[fontId + 3] & 0x100) == 0) {
            height = elementData[fontId + 7] >> 16;
            if (height < 0) {
                font = fonts[elementData[fontId + 1]];
                height = font.getHeight();
            }
        } else {
            height = elementData[fontId + 7] >> 16;
        }
        return height;
    }

    private static int loadImages(int imageId, int paletteId, int nf, int flags2) {
        int count = 0;
        byte[] data = null;
        byte[] palData = null;
        if ((flags2 & 65536) == 0) {
            nf = 1;
        }
        Image[] ai = null;
        if (imageId < 0) {
            return -1;
        }
        if (paletteId >= 0) {
            DataInputStream dis = new DataInputStream(ResourceLoader.openStream(paletteId));
            try {
                int numColors = dis.read() + 1;
                palData = new byte[numColors * 3];
                dis.read(palData, 0, palData.length);
            } catch (Exception _ex) {
            }
            try {
                dis.close();
            } catch (Exception _ex) {
            }
        }
        int dx;
        int dy;
        int rleMode;
        int rleSize;
        DataInputStream dis = new DataInputStream(ResourceLoader.openStream(imageId));
        int[] points;
        try {
            flags2 = (dis.read() << 8) | dis.read();
            dx = (dis.read() << 8) | dis.read();
            dy = (dis.read() << 8) | dis.read();
            rleMode = dis.read();
            // unused
            dis.read();
            int numImages = dis.read();
            // unused
            dis.read();
            dis.read();
            dis.read();
            dis.read();
            if ((flags2 & 65536) == 0) {
                ai = new Image[numImages * nf];
            }
            points = new int[ai.length << 1];
            byte[] rawData = new byte[dx * dy];
            for (int i = 0; i < numImages; i++) {
                switch (rleMode & 240) {
                    case 16: {
                        int offsetX = dis.read();
                        int offsetY = dis.read();
                        int right = dx - dis.read();
                        int bottom = dy - dis.read();
                        int flags = dis.read();
                        // unused
                        dis.read();
                        int rleSize2 = (dis.read() << 8) | dis.read();
                        if (data == null || data.length < rleSize2) {
                            data = new byte[rleSize2];
                        }
                        dis.read(data, 0, rleSize2);
                        unpackRle(rawData, 0, data);
                        if (nf > 1) {
                            continue;
                        }
                        points[count << 1] = offsetX;
                        points[(count << 1) + 1] = offsetY;
                        if (flags != i) {
                            break;
                        }

                        ai[count] = encodePng(right, bottom, 8, rawData, right * bottom, palData, 255, flags2);
                        break;
                    }
                    case 32: {
                        rleSize = dis.readInt();
                        points[count << 1] = 0;
                        points[(count << 1) + 1] = 0;
                        if (data == null || data.length < rleSize) {
                            data = new byte[rleSize];
                        }
                        dis.read(data, 0, rleSize);
                        ai[count] = Image.createImage(data, 0, rleSize);
                        break;
                    }
                    default:
                        continue;
                }
                count++;
            }
        } catch (Exception _ex) {
            return -1;
        }
        try {
            dis.close();
        } catch (Exception _ex) {
        }
        int i;
        for (i = 0; i < imageFrames.length; i++) {
            if (imageFrames[i] == null) {
                break;
            }
        }
        imageFrames[i] = ai;
        frameOffsets[i] = points;
        return i;
    }

    private static void unpackRle(byte[] imageData, int imagePtr, byte[] rleData) {
        int rleRun = 2 + ((0xff & rleData[0]) << 8 | 0xff & rleData[1]);
        int rleValue = rleRun + ((0xff & rleData[0]) << 8 | 0xff & rleData[1]);
        int rlePtr = 2;
        int rleMode;
        int rleSize;
        while (true) {
            rleMode = rleData[rlePtr++] & 0xff;
            rleSize = rleData[rleRun++] & 0xff;
            if (rleSize <= 0) {
                return;
            }
            switch (rleMode) {
                case 0: {
                    for (int ix = 0; ix < rleSize; ix++) {
                        imageData[imagePtr++] = rleData[rleValue++];
                    }
                    break;
                }
                case 1: {
                    int pixel = rleData[rleValue++] & 0xff;
                    for (rleMode = 0; rleMode < rleSize; rleMode++) {
                        imageData[imagePtr++] = (byte) pixel;
                    }
                    break;
                }
            }
        }
    }

    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int mask = i;
                for (int bit = 0; bit < 8; bit++) {
                    if ((mask & 1) == 1) {
                        mask = CRC32_POLYNOMIAL ^ mask >>> 1;
                    } else {
                        mask >>>= 1;
                    }
                }
                crcTable[i] = mask;
            }
        }
        for (int i = offset - length; i < offset; i++) {
            int index = (crc ^ data[i]) & 0xff;
            crc = crcTable[index] ^ crc >>> 8;
        }
        return ~crc;
    }

    private void setSoftKeysEnabled(boolean enabled) {
        if (this.softKeysEnabled == enabled) {
            return;
        }
        this.softKeysEnabled = enabled;

    }

    private void initGame() {
        setFullScreenMode(true);
        setSize(0, 0, 320, 240);
        backBuffer = getGraphics();

        ResourceLoader.seedRandom(1);
        cheatCodeCount = 0;

        // Seven fixed cheat codes leave cheatCodeCount at 7, with three spare entries.
        cheatCodes = new int[10];
        cheatCodes[cheatCodeCount++] = 685187;
        cheatCodes[cheatCodeCount++] = 660372;
        cheatCodes[cheatCodeCount++] = 669526;
        cheatCodes[cheatCodeCount++] = 669272;
        cheatCodes[cheatCodeCount++] = 660117;
        cheatCodes[cheatCodeCount++] = 681013;
        cheatCodes[cheatCodeCount++] = 688934;

        pendingState = 0;

        statePending = false;
        loaderStartPending = false;
        screenTable = ResourceLoader.readIntArray(SCREEN_TABLE_ID);
        // clearSoftKeys sets softKeysEnabled to false, so setSoftKeysEnabled(true) must come after
        // it.
        clearSoftKeys();

        setSoftKeysEnabled(true);
    }

    private void setSoftKey(int labelId, int side, int param, int command) {
        setSoftKeysEnabled(false);
        // The slot follows the parity of side: even at words 4..7, odd at 8..11, overwriting
        // whatever is there. The count at word 2 rises on every call, even on an overwrite.
        int slot = SOFT_KEY_FIRST + (side & 1) * SOFT_KEY_LENGTH;
        softKeys[slot++] = labelId;
        softKeys[slot++] = side;
        softKeys[slot++] = param;
        softKeys[slot] = command;
        softKeys[SOFT_KEY_COUNT_INDEX]++;
    }

    private void clearSoftKeys() {
        setSoftKeysEnabled(false);
        if (softKeys == null) {
            softKeys = new int[SOFT_KEY_FIRST + 2 * SOFT_KEY_LENGTH];
        } else {
            for (int i = 0; i < softKeys.length; i++) {
                softKeys[i] = 0;
            }
        }
    }

    private boolean runSoftKey(int slot) {
        // Runs only when the top nibble of gameState is 2. The slot is not cleared, so the same
        // command runs again on each call until the slot is overwritten or cleared.
        if ((gameState & 0xf0000000) != 0x20000000) {
            return false;
        }
        // The command is the slot's fourth word, setSoftKey's command.
        int command = softKeys[SOFT_KEY_FIRST + slot * SOFT_KEY_LENGTH + SOFT_KEY_COMMAND];
        if (command == 0) {
            return false;
        }
        handleCommand(command);
        return true;
    }

    public final void commandAction(Command cmd, Displayable displayable) {
    }

    private int restoreScreen(int screen, int cursor) {
        // The screen is opened before menuCursor is set, and screen is returned unchanged.
        openScreen(screen);
        this.menuCursor = cursor;
        return screen;
    }

    private int openScreen(int screenId) {
        pressedKeys = 0L;
        releasedKeys = 0L;
        heldKeys = 0L;
        if ((gameState & 0xf000) != 4096) {
            clearScreenStack();
        }
        setState(0x1000 | screenId & 0xfff);
        this.screenId = screenId;
        currentMenu = readScreenDef(screenId);
        menuCursor = currentMenu[3];
        int screenFlags = currentMenu[1];
        int itemCount = currentMenu[2];
        if ((screenFlags & 0x1000) == 0) {
            screenStack[stackDepth++] = screenId;
        }
        clearSoftKeys();
        if ((screenFlags & 0xf00) == 256) {
            switch (screenFlags & 0xff) {
                case 3:
                    setSoftKey(12, 2, 0, 524288);
                    break;
                default:
                    // a back key only when there is a screen to go back to
                    if (stackDepth > 1) {
                        setSoftKey(44, 1, 0, 1048576);
                        setSoftKey(12, 2, 0, 524288);
                        break;
                    }
                    setSoftKey(44, 1, 0, 1048576);
                    break;
            }
        } else if ((screenFlags & 0xf00) == 512) {
            // two soft key definitions follow the item entries
            int firstKey;
            int secondKey = (firstKey = 4 + itemCount * 4) + 4;
            setSoftKey(currentMenu[firstKey + 0], currentMenu[firstKey + 1], currentMenu[firstKey + 2], currentMenu[firstKey + 3]);
            setSoftKey(currentMenu[secondKey + 0], currentMenu[secondKey + 1], currentMenu[secondKey + 2], currentMenu[secondKey + 3]);
        }
        if ((gameState & 0xf0000000) == 536870912) {
            setSoftKeysEnabled(true);
        }
        return screenId;
    }

    private void goBack() {
        if (stackDepth > 1) {
            stackDepth--;
            stackDepth--;
            restoreScreen(screenStack[stackDepth], selectionStack[stackDepth]);
        }
    }

    private void clearScreenStack() {
        stackDepth = 0;
    }

    private void selectItem(int item) {
        if ((currentMenu[1] & 0x1000) == 0) {
            selectionStack[stackDepth - 1] = item;
        }
        handleCommand(currentMenu[4 + item * 4 + 3]);
    }

    // header of 4 ints, 4 ints per item, plus 8 ints of soft keys when flagged
    private int[] readScreenDef(int offset) {
        int length = screenTable[offset + 2] * 4 + 4;
        if ((screenTable[offset + 1] & 0x200) != 0) {
            length += 8;
        }
        int[] def = new int[length];
        System.arraycopy(screenTable, offset, def, 0, Math.min(length, screenTable.length - offset));
        return def;
    }

    private void openMainMenu() {
        openScreen(536);
    }

    private void vibrate(long duration) {
        try {
            if (!midlet.vibrationEnabled) {
                return;
            }
            Display.getDisplay(midlet).vibrate((int) duration);
        } catch (Exception e) {
        }
    }

    // builds an indexed PNG; the pixel data is either already zlib data or stored in uncompressed deflate blocks
    private static Image encodePng(int width, int height, int bitDepth, byte[] pixels, int dataLength, byte[] palette, int alpha, int flags) {
        int unfilteredRowBytes = width * bitDepth + 7 >> 3;
        int rawDataLength = (flags & 0x01) != 0 ? dataLength : (unfilteredRowBytes + 1) * height;
        int blockSize = 64000 / (unfilteredRowBytes + 1) * (unfilteredRowBytes + 1);
        int paletteEntries = palette.length / 3;

        byte[] output = new byte[33 + (12 + palette.length) + (12 + paletteEntries)
                + (18 + 5 * ((rawDataLength + blockSize - 1) / blockSize) + rawDataLength) + 12];
        System.arraycopy(pngTemplate, 0, output, 0, 29);

        output[18] = (byte) (width >> 8);
        output[19] = (byte) width;
        output[22] = (byte) (height >> 8);
        output[23] = (byte) height;
        output[24] = (byte) bitDepth;

        int p = writeInt(output, writeInt(output, writeInt(output, 29, crc32(output, 29, 17)), palette.length), 0x504c5445);
        System.arraycopy(palette, 0, output, p, palette.length);
        p += palette.length;

        p = writeInt(output, writeInt(output, writeInt(output, p, crc32(output, p, palette.length + 4)), paletteEntries), 0x74524e53);
        if ((flags & 0x04) != 0) {
            output[p++] = 0;
        } else {
            output[p++] = (byte) alpha;
        }
        for (int i = 1; i < paletteEntries; i++) {
            output[p++] = (byte) alpha;
        }
        p = writeInt(output, p, crc32(output, p, paletteEntries + 4));

        if ((flags & 0x01) != 0) {
            p = writeInt(output, writeInt(output, p, dataLength), 0x49444154);
            System.arraycopy(pixels, 0, output, p, dataLength);
            p += dataLength;
            // The CRC ends at p and covers the chunk type and the data.
            p = writeInt(output, p, crc32(output, p, 4 + rawDataLength));
        } else {
            p = writeInt(output, writeInt(output, p, rawDataLength + 6 + 5 * ((rawDataLength + blockSize - 1) / blockSize)), 0x49444154);

            output[p++] = 0x78;
            output[p++] = -38;

            for (int b = 0; b < rawDataLength; b += blockSize) {
                int n;
                if ((n = rawDataLength - b) > blockSize) {
                    n = blockSize;
                }

                output[p++] = (byte) (n + b == rawDataLength ? 1 : 0);
                output[p++] = (byte) n;
                output[p++] = (byte) (n >> 8);
                output[p++] = (byte) ~n;
                output[p++] = (byte) (~n >> 8);

                for (int y = b / (unfilteredRowBytes + 1); y < (b + n) / (unfilteredRowBytes + 1); y++) {
                    output[p++] = 0;
                    System.arraycopy(pixels, y * unfilteredRowBytes, output, p, unfilteredRowBytes);
                    p += unfilteredRowBytes;
                }
            }

            // Adler-32 over the stored data, skipping the 5-byte block headers
            int checkedLength = rawDataLength + 5 * ((rawDataLength - 1) / blockSize);
            int sum1 = 1;
            int sum2 = 0;
            int count = blockSize;
            for (int i = p - checkedLength; i < p; i++) {
                sum1 = (sum1 + (output[i] & 0xff)) % 65521;
                sum2 = (sum2 + sum1) % 65521;
                if (--count == 0) {
                    i += 5;
                    count = blockSize;
                }
            }
            p = writeInt(output, p, (sum2 << 16) + sum1);
            p = writeInt(output, p, crc32(output, p, 15 + rawDataLength + 5 * ((rawDataLength - 1) / blockSize)));
        }

        System.arraycopy(pngTemplate, 29, output, p, 12);

        Image image = Image.createImage(output, 0, output.length);
        return image;
    }

    private void playSound(int soundType, int soundIndex, int loops, boolean loopKey) {
        playSoundAtVolume(soundType, soundIndex, loops, loopKey, soundVolume);
    }

    private void playSoundAtVolume(int soundType, int soundIndex, int loops, boolean loopKey, int volume) {

        if (soundType == 0 && !midlet.musicEnabled || soundType >= 1 && !midlet.soundEnabled || !midlet.musicEnabled && !midlet.soundEnabled) return;
        if (hidden) return;
        if (volume <= 0) return;
        try {
            stopAudio();
            int key = preparePlayer(soundIndex);
            loopFlags[key] = loopKey;
            loopsRemaining = loops;
            players[key].setLoopCount(loops);

            if (volume < 100) {
                try {
                    VolumeControl volumeControl = (VolumeControl) players[key].getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                } catch (Exception ex) {
                }
            }
            try {
                players[key].setMediaTime(0);
            } catch (Exception ex) {
            }
            players[key].start();
            useCounts[key]++;
        } catch (Exception ex) {
        }
    }

    public final void stopAllSounds() {
        loopsRemaining = 0;

        for (int i = 0; i < 8; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception ex) {
                }
            }
        }
    }

    public final void stopAudio() {
        stopAllSounds();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        int key = -1;
        for (int i = 0; i < 8; i++) {
            if (players[i] == player) {
                key = i;
                break;
            }
        }

        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
            if (key != -1 && loopFlags[key]) {
                if (event.equals("endOfMedia") && loopsRemaining == -1) {
                    return;
                }
                if (--loopsRemaining > 0) {
                    return;
                }

                loopFlags[key] = false;
                releasePlayer(playerSoundIds[key]);
            }
        }
    }

    private int preparePlayer(int soundIndex) throws IOException {
        int key = -1;
        for (int i = 0; i < 8; i++) {
            if (playerSoundIds[i] == soundIndex) {
                key = i;
                break;
            }
        }

        if (key == -1) {
            for (int i = 0; i < 8; i++) {
                if (playerSoundIds[i] == 0) {
                    key = i;
                    break;
                }
            }
        }

        if (players[key] == null) {
            useCounts[key] = 0;
            InputStream inputStream = inputStreams[key];
            if (inputStream == null) {
                byte[] data = null;
                int sourceKind;

                if ((data = ResourceLoader.readPackedResource(soundIndex)) != null) {
                    sourceKind = ResourceLoader.lastPackedType() - 3;
                } else {

                    for (sourceKind = 0; sourceKind < fileExtensions.length; sourceKind++) {
                        String fileName = ResourceLoader.resourceName(soundIndex, fileExtensions[sourceKind]);
                        if ((data = ResourceLoader.readResource(fileName)) != null) {
                            break;
                        }
                    }

                    if (data == null) {
                        throw new IOException();
                    }
                }
                int length = data.length;
                inputStream = new ByteArrayInputStream(data);
                sourceKinds[key] = sourceKind;
                bufferedBytes += length;
            }

            inputStream.reset();
            try {
                if (sourceKinds[key] == 6) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int nextByte;

                    while ((nextByte = inputStream.read()) != -1) {
                        baos.write(nextByte);
                    }
                    players[key] = Manager.createPlayer("device://tone");
                    players[key].realize();
                    ToneControl toneControl = (ToneControl) players[key].getControl("ToneControl");
                    toneControl.setSequence(baos.toByteArray());
                } else {
                    players[key] = Manager.createPlayer(inputStream, mediaMimeTypes[sourceKinds[key]]);
                }
            } catch (MediaException ex) {
                throw new IOException(ex.toString());
            }
            inputStreams[key] = inputStream;
            players[key].addPlayerListener(this);
        }

        playerSoundIds[key] = (short) soundIndex;
        int state = players[key].getState();
        boolean available = state == Player.PREFETCHED || state == Player.STARTED;
        if (!available) {
            // free the least used players while too many are prefetched or too much data is held
            boolean overBudget = true;
            while (overBudget) {
                overBudget = false;
                if (prefetchedCount >= 6 || bufferedBytes > 32768) {
                    overBudget = true;
                }

                if (overBudget) {
                    int leastUsedSlot = -1;
                    int leastUses = Integer.MAX_VALUE;

                    for (int i = 0; i < 8; i++) {
                        if (key != i && players[i] != null) {

                            state = players[i].getState();
                            boolean prefetched = state == Player.PREFETCHED || state == Player.STARTED || bufferedBytes > 32768;

                            if (prefetched && useCounts[i] < leastUses) {
                                leastUsedSlot = i;
                                leastUses = useCounts[i];
                            }
                        }
                    }

                    if (leastUsedSlot == -1) {
                        break;
                    }

                    Player player1;
                    if ((player1 = players[leastUsedSlot]) != null) {
                        state = player1.getState();
                        boolean wasAvailable = state == Player.PREFETCHED || state == Player.STARTED;
                        player1.close();
                        // Only a close that reaches CLOSED frees the slot and lowers the prefetched
                        // count.
                        if (player1.getState() == Player.CLOSED) {
                            if (wasAvailable) {
                                state = player1.getState();
                                available = state == Player.PREFETCHED || state == Player.STARTED;
                                if (!available) {
                                    prefetchedCount--;
                                }
                            }
                            players[leastUsedSlot] = null;
                            useCounts[leastUsedSlot] = 0;
                        }
                    }
                }
            }
            try {
                players[key].prefetch();
                prefetchedCount++;
            } catch (Exception ex) {
            }
        }

        resetTimer();
        return key;
    }

    private void releasePlayer(int soundIndex) {
        int key = -1;

        for (int i = 0; i < 8; i++) {
            if (playerSoundIds[i] == soundIndex) {
                key = i;
                break;
            }
        }

        if (key != -1) {
            try {
                Player player;
                if ((player = players[key]) == null) {
                    return;
                }

                int state = player.getState();
                boolean available = state == Player.PREFETCHED || state == Player.STARTED;
                player.close();
                if (player.getState() != Player.CLOSED) {
                    return;
                }

                if (available) {
                    state = player.getState();
                    available = state == Player.PREFETCHED || state == Player.STARTED;
                    if (!available) {
                        prefetchedCount--;
                    }
                }
                players[key] = null;
                useCounts[key] = 0;
            } catch (Exception ex) {
            }
        }
    }

    public final void startThread() {
        if (ResourceLoader.mainThread == null) {
            ResourceLoader.mainThread = new Thread(this);
            ResourceLoader.mainThread.setPriority(1);
            ResourceLoader.mainThread.start();
        }
    }

    public static void stopThread() {
        ResourceLoader.mainThread = null;
    }

    public final void run() {
        if (Thread.currentThread() == ResourceLoader.mainThread) {
            try {
                lastTickMillis = System.currentTimeMillis();

                while (ResourceLoader.mainThread == Thread.currentThread()) {
                    long now = System.currentTimeMillis();
                    long frameMillis = (int) (now - lastTickMillis);
                    lastTickMillis = now;
                    screenTimeMillis += frameMillis;

                    // The pending state is only committed once the loader has ended.
                    if (!isLoaderAlive() && statePending) {
                        previousState = gameState;
                        gameState = pendingState;
                        statePending = false;
                        enterState(previousState, gameState);

                        if (loaderStartPending) {
                            loaderStartPending = false;
                            loaderThread.start();
                        }
                    }

                    heldKeys &= ~releasedKeys;
                    releasedKeys = 0L;

                    if (pausePending && checkPendingAction()) {
                        pausePending = false;
                    } else {
                        if (frameMillis >= 0L && frameMillis < 9999) {
                            try {
                                long held = heldKeys;
                                long pressed = pressedKeys;
                                pressedKeys = 0L;

                                if (checkSoftKeys(pressed)) {
                                    continue;
                                }

                                if (!hidden) {
                                    advanceSimulation(frameMillis, gameState, held, pressed);
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }

                        if (!hidden) {
                            flushFrame();
                        }

                        sleepMillis(5L);
                    }
                }
            } catch (Throwable e) {
                flushFrame();
                return;
            }
        } else {
            pausePending = false;
            try {
                runLoadJob(loadJob);
            } catch (Throwable e) {
            }
            if (loadAborted) {
                loadAborted = false;
            } else {
                loadPercent = 100;
                loaderThread = null;
                finishLoad();
            }
        }
    }

    private boolean checkSoftKeys(long pressed) {
        if ((pressed & 16384) != 0L && softKeysEnabled) {
            return runSoftKey(0);
        }
        if ((pressed & 0x8000L) != 0L && softKeysEnabled) {
            return runSoftKey(1);
        }
        return false;
    }

    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    private void resetTimer() {
        lastTickMillis = System.currentTimeMillis();
    }

    public final void setState(int newState) {
        // States are compared on their low 16 bits (type and command); a change clears the soft
        // keys.
        int stateCode = gameState & 0xFFFF;
        int newStateCode = newState & 0xFFFF;

        if (stateCode != newStateCode) {
            clearSoftKeys();
        }

        if (statePending) {
            previousState = pendingState;
            gameState = pendingState;
        }

        int oldTransition = gameState & 0xF0000000;
        if (oldTransition == 0x10000000) {
            cancelLoad();
        }

        pendingState = newState;
        statePending = true;
        leaveState(gameState, pendingState);
    }

    private final void switchState(int transition) {
        if (statePending) {
            previousState = pendingState;
            gameState = pendingState;
        } else {
            previousState = gameState;
        }
        setState(gameState & 0x0FFFFFFF | transition);
    }

    private void finishLoad() {
        resetKeys();
        switchState(0x20000000);
    }

    /**
     * ORs the mask of every key code equal to keyCode. keyCodes must not be longer than bitMasks
     * (26 entries).
     */
    private int lookupKeyBits(int keyCode) {
        int r = 0;

        for (int i = keyCodes.length - 1; i >= 0; --i) {
            if (keyCode == keyCodes[i]) {
                r |= bitMasks[i];
            }
        }
        return r;
    }

    private void resetKeys() {
        releasedKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    private void shutdown() {
        raceLoaded = false;
        setSoftKeysEnabled(raceLoaded);
        midlet.destroyApp(true);
    }

    private void markRaceLoaded() {
        raceLoaded = true;
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void hideNotify() {
        if (hidden) {
            return;
        }

        hidden = true;

        stopAudio();

        pausePending = true;
    }

    private void beginLoadThread(int job) {
        synchronized (loadLock) {
            if (loadAborted) {
                return;
            }

            loadJob = job;
            loadPercent = 0;
            switchState(0x10000000);

            loaderThread = new Thread(this);
            loaderThread.setPriority(5);
            loaderStartPending = true;
        }
    }

    private void cancelLoad() {
        synchronized (loadLock) {
            if (isLoaderAlive()) {
                loadAborted = true;
            }

            loaderStartPending = false;
        }
    }

    private boolean isLoaderAlive() {
        if (loaderThread != null && loaderThread.isAlive()) {
            return true;
        }
        return false;
    }

    private static int writeInt(byte[] dest, int pos, int value) {
        dest[pos++] = (byte) (value >> 24);
        dest[pos++] = (byte) (value >> 16);
        dest[pos++] = (byte) (value >> 8);
        dest[pos++] = (byte) value;
        return pos;
    }

    public final void setFullScreenMode(boolean fullscreen) {
        super.setFullScreenMode(fullscreen);
    }

    private void flushFrame() {
        try {
            drawScreen(backBuffer);
            flushGraphics();
        } catch (Exception e) {
            backBuffer = getGraphics();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    private void setSize(int w, int h, int screenw, int screenh) {
        this.viewWidth = screenw;
        this.viewHeight = screenh;
    }
}
