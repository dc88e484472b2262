/*
 * Runs the main menu's jobs in name order on one game started in start(), and each test relies on
 * the settings and screen that the one before it left; z_ comes last because the exit screen ends
 * the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, each from the main menu and back to it, on one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int OPTIONS = 624;
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.toMainMenu();
    }

    @Test
    public void a_optionsToggleMusicSoundVibrationAndUnits() throws Exception {
        Emulator.openFromMainMenu(1, OPTIONS);
        // toMainMenu answered the sound question with its first item, so the music is on and this
        // press turns setting 1 to 0; the next presses toggle sound, vibration and units.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, screen.midlet.getSetting(1));
        assertFalse(screen.midlet.musicEnabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, screen.midlet.getSetting(3));
        assertTrue(screen.midlet.soundEnabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse("vibration was on since the first start", screen.midlet.vibrationEnabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse("the units toggle turns to km/h", GameScreen.imperialUnits);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(536);
    }

    @Test
    public void b_languageChangeGoesBackToTheOptions() throws Exception {
        Emulator.openFromMainMenu(1, OPTIONS);
        // Item 4 opens language screen 696, where FIRE chooses the language under the cursor,
        // returns to the options and keeps its index in record slot 4.
        Emulator.press(Emulator.DOWN, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(696);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(OPTIONS);
        assertTrue("English chosen: miles again", GameScreen.imperialUnits);
        assertEquals(0, screen.midlet.readRecord(4)[0]);
        // There is no wait here, because the next test's openFromMainMenu waits for screen 536
        // itself.
        Emulator.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void c_helpScrollsAndAboutShowsItsText() throws Exception {
        Emulator.openFromMainMenu(2, 664);
        // Only content taller than its panel lets the four DOWN presses give a positive
        // scrollOffset.
        assertTrue("the help text is longer than its panel", GameScreen.contentHeight > GameScreen.visibleHeight);
        Emulator.press(Emulator.DOWN, 4);
        assertTrue(GameScreen.scrollOffset > 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.openFromMainMenu(3, 680);
        assertTrue(String.join("|", GameScreen.textLines).contains("version 1.0"));
        Emulator.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void d_resetProgressErasesTheResults() throws Exception {
        // Set here so that the reset has a value to erase.
        GameScreen.bestValues[0] = 120;
        Emulator.openFromMainMenu(1, OPTIONS);
        Emulator.press(Emulator.DOWN, 5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(652);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(536);
        assertEquals("no average speed yet", -1, GameScreen.bestValues[0]);
        assertEquals(1, screen.stackDepth);
        // Byte 2 of slot 0 is the first best value, after the version byte.
        assertEquals("the erased progress is saved", -1, screen.midlet.readRecord(0)[2]);
    }

    @Test
    public void z_exitScreenShutsDownAfterSixSeconds() throws Exception {
        // Item 5 opens exit screen 228; the loop must still run after five seconds, and mainThread
        // must be cleared within three seconds more.
        Emulator.openFromMainMenu(5, 228);
        Emulator.sleep(5000);
        assertTrue(ResourceLoader.mainThread != null);
        assertTrue(Emulator.await(() -> ResourceLoader.mainThread == null, 3000));
    }
}
