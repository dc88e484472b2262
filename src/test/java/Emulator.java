import java.io.File;
import java.util.concurrent.Callable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator, as the README's headless command does (with its
 * records in files under user.home, so that a restart keeps them), and presses its keys.
 */
final class Emulator {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private Emulator() {
    }

    /** A first start: no records kept. */
    static GameScreen start(String jad, int width) throws Exception {
        stop();
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return launch(jad, width);
    }

    static GameScreen start() throws Exception {
        return start("game.jad", 320);
    }

    /** Ends the MIDlet as the platform does and starts it again with the records kept. */
    static GameScreen restart() throws Exception {
        stop();
        return launch("game.jad", 320);
    }

    private static void stop() throws Exception {
        if (GameScreen.instance != null) {
            GameScreen.instance.midlet.destroyApp(true);
            if (!await(() -> ResourceLoader.mainThread == null, 2000)) {
                throw new IllegalStateException("the loop did not end");
            }
            sleep(200);
        }
    }

    private static GameScreen launch(String jad, int width) throws Exception {
        GameScreen.instance = null;
        Headless.main(new String[] { "--resizableDevice", String.valueOf(width), "240", "--rms", "file",
                "--appclassloader", "system", "--propertiesjad", jad, "ResourceLoader" });
        if (!await(() -> GameScreen.instance != null, 10000)) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        return GameScreen.instance;
    }

    /** From a first start through the language and sound questions and the intro to the main menu. */
    static GameScreen toMainMenu() throws Exception {
        return toMainMenu("game.jad");
    }

    static GameScreen toMainMenu(String jad) throws Exception {
        GameScreen screen = start(jad, 320);
        waitScreen(164);
        press(FIRE);
        waitScreen(196);
        press(FIRE);
        waitScreen(536);
        return screen;
    }

    /**
     * From the main menu: the mode, the first car of the list, its level screen, levels to the
     * right, and select; returns once the race has loaded.
     */
    static void startRace(int mode, int levelsRight) throws Exception {
        chooseMode(mode);
        waitScreen(500);
        press(FIRE);
        waitScreen(480);
        press(LEFT_SOFT);
        waitScreen(mode == 0 ? 304 : mode == 1 ? 340 : 368);
        press(RIGHT, levelsRight);
        press(LEFT_SOFT);
        waitRace();
    }

    /** From the main menu, the item at this place, and waits for its screen. */
    static void openFromMainMenu(int item, int offset) throws Exception {
        waitScreen(536);
        press(UP, GameScreen.instance.menuCursor);
        press(DOWN, item);
        press(FIRE);
        waitScreen(offset);
    }

    /** From the main menu: Play, then the mode. */
    static void chooseMode(int mode) throws Exception {
        openFromMainMenu(0, 48);
        press(DOWN, mode);
        press(FIRE);
    }

    /** Waits until the race runs and its pause key is set. */
    static void waitRace() throws Exception {
        if (!await(() -> GameScreen.instance.gameState == 0x20002000 && GameScreen.instance.softKeys[7] == 0x40000100
                && GameScreen.instance.softKeysEnabled, 15000)) {
            throw new AssertionError("the race did not start");
        }
    }

    /** Keys typed on the keypad, after a key that clears the typed sequence. */
    static void type(String keys) throws Exception {
        press(UP);
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Waits until the screen at this offset is shown and takes keys. */
    static void waitScreen(int offset) throws Exception {
        if (!await(() -> GameScreen.instance.screenId == offset && GameScreen.instance.gameState == (0x20001000 | offset & 0xfff), 15000)) {
            throw new AssertionError("screen " + offset + " did not open; state "
                    + Integer.toHexString(GameScreen.instance.gameState) + ", screen " + GameScreen.instance.screenId);
        }
    }

    /** A key pressed and let go through the emulator's display, as a user presses it; it waits until the game takes it. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        await(() -> GameScreen.instance.pressedKeys == 0, 3000);
        sleep(100);
        display.keyReleased(keyCode);
        sleep(100);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** A key held down for a while. */
    static void hold(int keyCode, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(millis);
        display.keyReleased(keyCode);
    }

    static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
