import java.util.concurrent.Callable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game headless in MicroEmulator, as the README's headless command does, and presses its keys. */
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

    static GameScreen start() throws Exception {
        GameScreen.instance = null;
        Headless.main(new String[] { "--resizableDevice", "320", "240", "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "game.jad", "ResourceLoader" });
        if (!await(() -> GameScreen.instance != null, 10000)) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        return GameScreen.instance;
    }

    /** A key pressed and let go through the emulator's display, as a user presses it. */
    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(120);
        display.keyReleased(keyCode);
        sleep(120);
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
}
