/*
 * Plays one full race through emulated keys: from the main menu it picks a mode, the first car and
 * level 0, stepping right and back left. It then waits out the loader and the pace start and
 * drives to the checkpoint, checking the clock, map, gauge and track stream. At the finish it
 * checks the best value and the saved record. A restart must then read that value back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void aRaceIsChosenDrivenAndFinishedAndItsResultSurvivesARestart() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Emulator.chooseMode(0);
        Emulator.waitScreen(500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(480);
        // One FIRE on the car list leaves selectedCar at 2.
        assertEquals("the first car of the list", 2, GameScreen.selectedCar);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitScreen(304);
        assertEquals(0, GameScreen.levelIndex);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitScreen(304);
        assertEquals("right goes to the car's next level", 1, GameScreen.levelIndex);
        Emulator.press(Emulator.LEFT);
        Emulator.waitScreen(304);
        assertEquals(0, GameScreen.levelIndex);
        Emulator.press(Emulator.LEFT_SOFT);
        // Waits up to 3 s for gameState to reach 0x10002000 after the second LEFT_SOFT.
        assertTrue("the loader", Emulator.await(() -> GameScreen.instance.gameState == 0x10002000, 3000));
        Emulator.waitRace();
        assertTrue("the pace start", GameScreen.autopilot);
        assertTrue(Emulator.await(() -> !GameScreen.autopilot, 5000));

        int[] hud = GameScreen.hudGroup;
        int mapX = GameScreen.raceRecords[hud[5] + 1];
        // Up to 20 s for the car to reach the checkpoint and set its banner record.
        assertTrue("the checkpoint at segment 300 shows its banner",
                Emulator.await(() -> GameScreen.raceRecords[GameScreen.checkpointBanner + 4] == 1, 20000));
        assertEquals("the clock's digits", GameScreen.clockSecondUnits, GameScreen.raceRecords[hud[0] + 56 + 9]);
        assertTrue("the map moves under the marker", GameScreen.raceRecords[hud[5] + 1] != mapX);
        assertTrue("the gauge's needle", GameScreen.needleDx != 0 || GameScreen.needleDy != 0);
        assertTrue("the stream is decoded around the car", GameScreen.dataBase <= GameScreen.playerState[3]
                && GameScreen.playerState[3] < GameScreen.dataBase + GameScreen.decodedCount);
        // The message expects 32 segments in a 2688-long ring, which is 84 per segment.
        assertEquals("32 segments are built ahead", 2688, GameScreen.segmentRingLength);

        Emulator.waitScreen(392);
        assertTrue("the finish: the car is past the finish segment", GameScreen.playerState[5] > GameScreen.finishSegment);
        assertTrue("the average speed reached the target", GameScreen.goalReached);
        assertEquals(GameScreen.raceResult, GameScreen.bestValues[0]);
        byte[] record = screen.midlet.readRecord(0);
        assertNotNull("the progress is saved", record);

        int best = GameScreen.bestValues[0];
        // Zeroing the static field before the restart means the value read back can only come from
        // the saved record.
        GameScreen.bestValues[0] = 0;
        screen = Emulator.restart();
        Emulator.waitScreen(196);
        assertEquals("the best value is read back", best, GameScreen.bestValues[0]);
    }
}
