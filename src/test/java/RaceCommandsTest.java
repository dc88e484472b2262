/*
 * Plays race commands, cheat codes, a locked car, a duel, window pauses and a record race in name
 * order on one game started once, so each test starts where the one before it stopped. The race
 * clock is read as clockMillis plus 1000 times clockSecondUnits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Pause, resume, restart and quit, and the cheat codes, on one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceCommandsTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.toMainMenu();
    }

    @Test
    public void a_pauseKeyAndHideNotifyPauseAndResumeGoesOn() throws Exception {
        Emulator.startRace(0, 0);
        // The right soft key is the pause key that waitRace checks in softKeys[7], and it opens
        // pause screen 128.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(128);
        // Sampled while paused: the value must be unchanged half a second later, and it must move
        // within two seconds once FIRE resumes the race.
        int clock = GameScreen.clockMillis + 1000 * GameScreen.clockSecondUnits;
        Emulator.sleep(500);
        assertEquals("the clock stops", clock, GameScreen.clockMillis + 1000 * GameScreen.clockSecondUnits);
        Emulator.press(Emulator.FIRE);
        Emulator.waitRace();
        assertTrue(Emulator.await(() -> GameScreen.clockMillis + 1000 * GameScreen.clockSecondUnits != clock, 2000));

        // The Canvas hide and show callbacks, called directly, must leave the race on the pause
        // screen.
        screen.hideNotify();
        screen.showNotify();
        Emulator.waitScreen(128);
        Emulator.press(Emulator.FIRE);
        Emulator.waitRace();
    }

    @Test
    public void b_restartAndQuit() throws Exception {
        // From pause screen 128, DOWN and FIRE restart the race, and UP and FIRE quit to the main
        // menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(128);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitRace();
        assertTrue("the race starts again with its pace start", GameScreen.autopilot);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(128);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(536);
        assertNull("the race is unloaded", GameScreen.raceRecords);
    }

    @Test
    public void c_theGoldCodeEndsTheRaceWithTheFirstTierThatTheLevelScreenShows() throws Exception {
        Emulator.startRace(0, 0);
        // type presses UP first to clear the typed sequence; *3756 must end the race at result
        // screen 392 with levelData[1] as the best value and cheatFlags cleared.
        Emulator.type("*3756");
        Emulator.waitScreen(392);
        assertEquals(GameScreen.levelData[1], GameScreen.bestValues[0]);
        assertEquals(0, screen.cheatFlags);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(480);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(304);
        // These are read at the starts that layoutSlots gives for items 9 and 10 of screenRecords:
        // the test expects medal 1 in colour 0xFFD700 on level 0, and no medal one level to the
        // right.
        assertEquals("the medal", 1, GameScreen.screenRecords[GameScreen.layoutSlots[9] + 4]);
        assertEquals("in gold", 0xFFD700, GameScreen.screenRecords[GameScreen.layoutSlots[10] + 9]);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitScreen(304);
        assertEquals("level 1 has none", 0, GameScreen.screenRecords[GameScreen.layoutSlots[9] + 4]);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitRace();
    }

    @Test
    public void d_aMedalInEveryLevelOpensTheRecordsAndMenuQuits() throws Exception {
        assertFalse(GameScreen.recordsOpen);
        // Typed in the race that c_ restarted; records screen 576 follows the result screen, and
        // the right soft key goes back to the main menu with only it on the stack.
        Emulator.type("*8326");
        Emulator.waitScreen(392);
        assertTrue("every level of the challenges has a medal: the records open", GameScreen.recordsOpen);
        assertTrue(GameScreen.recordsJustOpened);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(576);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(536);
        assertEquals(1, screen.stackDepth);
    }

    @Test
    public void e_theRecordsOpenWithTheirMedalsOnly() throws Exception {
        Emulator.chooseMode(2);
        Emulator.waitScreen(500);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Mode 2 shows car list 500 while the records are open, and screen 608 once they are set
        // closed here.
        GameScreen.recordsOpen = false;
        Emulator.chooseMode(2);
        Emulator.waitScreen(608);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void f_aLockedCarShowsItsScreenUntilItsCodeIsTyped() throws Exception {
        // the start unlocks every car (runLoadJob(-1)); the test locks car 0 as a saved progress would
        GameScreen.carUnlocked[0] = false;
        Emulator.chooseMode(0);
        Emulator.waitScreen(500);
        Emulator.press(Emulator.DOWN, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(592);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(500);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(536);
        Emulator.type("*7483");
        Emulator.waitScreen(536);
        assertTrue(GameScreen.carUnlocked[0]);
    }

    @Test
    public void h_aDuelShowsItsRivalOnTheMap() throws Exception {
        Emulator.startRace(1, 0);
        // Within four seconds rivalSegment must gain more than ten, and the marker at hudGroup[6]
        // + 4 in raceRecords must be 1.
        assertEquals("the duel's script runs", 1, GameScreen.rivalMode);
        int rival = GameScreen.rivalSegment;
        assertTrue(Emulator.await(() -> GameScreen.rivalSegment > rival + 10, 4000));
        assertEquals("the rival's marker", 1, GameScreen.raceRecords[GameScreen.hudGroup[6] + 4]);
    }

    @Test
    public void i_aWindowMinimizedAndRestoredGoesOnWithTheRace() throws Exception {
        // ResourceLoader.pauseApp stops the loop, and startApp, with its screen already made, only
        // starts the thread again, as when the window is minimized and restored.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.sleep(500);
        int clock = GameScreen.clockMillis + 1000 * GameScreen.clockSecondUnits;
        assertTrue("the clock moves again", Emulator.await(() -> GameScreen.clockMillis + 1000 * GameScreen.clockSecondUnits != clock, 2000));
        assertFalse(screen.hidden);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(128);

        // back to back: the loop that was stopped ends (j_ then races on the new one)
        Thread loop = ResourceLoader.mainThread;
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("the stopped loop ends", Emulator.await(() -> !loop.isAlive(), 2000));
        Emulator.waitScreen(128);
    }

    @Test
    public void j_aRecordOnTheTracksFarSideLoadsAndItsCarDrivesOn() throws Exception {
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(536);
        // Set open here so that mode 2 reaches the car list.
        GameScreen.recordsOpen = true;
        Emulator.startRace(2, 0);
        // The test expects levelIndex 24 for the first record, which starts at segment 5000, and
        // playerState[5] must then pass its first value by more than 20 within five seconds.
        assertEquals("the first record starts at segment 5000", 24, GameScreen.levelIndex);
        int segment = GameScreen.playerState[5];
        assertTrue(Emulator.await(() -> GameScreen.playerState[5] > segment + 20, 5000));
    }
}
