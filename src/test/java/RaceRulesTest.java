/*
 * Checks GameScreen's race rules inside one shared race. start() drives the emulator from the main
 * menu into a race and waits out the pace start. Test a_ steers through emulated keys. The later
 * tests write GameScreen's static fields directly and invoke its private methods by reflection
 * through call. All tests share that static state and the running race, and JUnit runs them in
 * name order, so a_ always runs before the rest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the race rests on. Steering runs in a race as it is played; then the main loop is
 * stopped and the rules are called on the loaded race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    /**
     * Key mask passed to step in b_ while the car turns back toward the road.
     */
    static final int LEFT_KEYS = 65536;
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.toMainMenu();
        Emulator.startRace(0, 1);
        // Waits up to 5000 ms for autopilot to clear, so the steering in a_ reaches the car
        // instead of the pace start.
        assertTrue(Emulator.await(() -> !GameScreen.autopilot, 5000));
    }

    /**
     * Picks the first declared GameScreen method whose name and parameter count match, without
     * checking types, so two overloads with equal counts would be ambiguous. A null target invokes
     * a static method, and primitive arguments travel boxed.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void step(long keys) throws Exception {
        // One physics update with the given key state; 20L and true stay fixed for every caller
        // here.
        call(null, "updatePhysics", 20L, keys, true);
    }

    @Test
    public void a_steeringTurnsTheCarAndTheRoadsideSlowsItDown() throws Exception {
        int heading = GameScreen.playerState[6];
        Emulator.hold(Emulator.RIGHT, 700);
        assertTrue("right turns the car clockwise", GameScreen.playerState[6] > heading);
        // Speed is sampled before leaving the road; once offRoadLevel is nonzero it must fall by
        // more than 100 within 3 s.
        int speed = GameScreen.playerState[4];
        assertTrue("off the road", Emulator.await(() -> GameScreen.offRoadLevel != 0, 5000));
        assertTrue(Emulator.await(() -> GameScreen.playerState[4] < speed - 100, 3000));
        // Clearing mainThread stops the frame loop, so b_ onward can set state and call the rules
        // without a live frame overwriting it.
        ResourceLoader.mainThread = null;
        Emulator.sleep(300);
    }

    @Test
    public void b_theSpeedIsClampedAndTheCarTurnsNoFurtherThan55DegreesOffTheRoad() throws Exception {
        // A speed far above any top speed must be cut to topSpeed or below in one step.
        GameScreen.playerState[4] = 5000;
        step(0);
        assertTrue(GameScreen.playerState[4] <= GameScreen.topSpeed);

        // on the road's middle, 60 degrees off its heading and turning further away
        int segment = GameScreen.playerState[3] - GameScreen.dataBase;
        // Copies entries 0 and 2 of the current segment, shifted left 4, into the car's position,
        // and reads entry 4 shifted left 3 as the road's heading.
        GameScreen.playerState[0] = GameScreen.trackData[segment] << 4;
        GameScreen.playerState[2] = GameScreen.trackData[segment + 2] << 4;
        int road = GameScreen.trackData[segment + 4] << 3;
        // A quarter turn is 65536 / 90 units per degree times 90, so 60 degrees is 60 * 65536 / 90
        // = 43690.
        GameScreen.playerState[6] = road + 60 * 65536 / 90;
        GameScreen.lastOffTrackDegrees = 0;
        // A positive yaw rate turns further from the road, so the step must restore the heading
        // exactly.
        GameScreen.yawRate = 20000;
        step(0);
        assertEquals("turning further away is undone", road + 60 * 65536 / 90, GameScreen.playerState[6]);
        GameScreen.yawRate = -20000;
        // A negative yaw with the left keys turns back and must lower the heading.
        step(LEFT_KEYS);
        assertTrue("turning back is allowed", GameScreen.playerState[6] < road + 60 * 65536 / 90);
    }

    @Test
    public void c_theTrackStreamDecodesAcrossTheRingsEnd() throws Exception {
        call(null, "resetTrackStream", false);
        // Positions are absolute; trackData is indexed from dataBase, hence the subtraction.
        assertTrue((Boolean) call(null, "fillTrackBuffer", 120));
        int[] start = Arrays.copyOfRange(GameScreen.trackData, 120 - GameScreen.dataBase, 240 - GameScreen.dataBase);
        call(null, "resetTrackStream", false);
        // The window starts 120 before 131376, so it runs past that position; wrapped must be set
        // and rows from 131376 + 120 on must equal rows 120 to 239 of the first read.
        assertTrue((Boolean) call(null, "fillTrackBuffer", 131376 - 120));
        assertTrue(GameScreen.wrapped);
        int after = 131376 + 120 - GameScreen.dataBase;
        assertArrayEquals("past the end come the rows of the start", start,
                Arrays.copyOfRange(GameScreen.trackData, after, after + 120));
        // leaving a wrapped window answers false once: the position is asked for again
        call(null, "resetTrackStream", false);
        // After a reset the first fill at the car's position answers false and the repeated call
        // succeeds.
        assertFalse((Boolean) call(null, "fillTrackBuffer", GameScreen.playerState[3]));
        assertTrue((Boolean) call(null, "fillTrackBuffer", GameScreen.playerState[3]));
    }

    @Test
    public void d_tiersCountUpForSpeedsAndDownForTimes() throws Exception {
        short[] levels = GameScreen.levelData;
        // For kind 0 the thresholds sit at levelData[1] to [3]: a value equal to levelData[1] is
        // tier 0, and one below levelData[3] is tier 3.
        assertEquals(0, call(null, "getTierIndex", 0, (int) levels[1]));
        assertEquals(1, call(null, "getTierIndex", 0, levels[1] - 1));
        assertEquals(3, call(null, "getTierIndex", 0, levels[3] - 1));
        // Kind 1 mirrors kind 0 with thresholds at levelData[11] to [13], where a value one above
        // a threshold reaches the higher tier.
        assertEquals(0, call(null, "getTierIndex", 1, (int) levels[11]));
        assertEquals(1, call(null, "getTierIndex", 1, levels[11] + 1));
        assertEquals(3, call(null, "getTierIndex", 1, levels[13] + 1));
    }

    @Test
    public void e_theClockCarriesSecondsIntoMinutes() throws Exception {
        GameScreen.clockMinuteTens = 0;
        GameScreen.clockMinuteUnits = 9;
        GameScreen.clockSecondTens = 5;
        GameScreen.clockSecondUnits = 9;
        // The clock reads 09:59 plus 999 ms, so a tick of 1 ms must carry through seconds into
        // both minute digits.
        GameScreen.clockMillis = 999;
        call(screen, "tick", 1L, 1, 0L, 0L);
        assertEquals("09:59 becomes 10:00", "1000", "" + GameScreen.clockMinuteTens + GameScreen.clockMinuteUnits + GameScreen.clockSecondTens + GameScreen.clockSecondUnits);
        // After the carry the record slot at hudGroup[0] + 9 must read 1.
        assertEquals(1, GameScreen.raceRecords[GameScreen.hudGroup[0] + 9]);
    }

    @Test
    public void f_theProgressRecordReadsBackWhatItKeeps() throws Exception {
        // Each saved value is the opposite of what is written after the save, so a load that
        // changes nothing fails the asserts.
        GameScreen.bestValues[5] = 1234;
        GameScreen.carUnlocked[0] = false;
        GameScreen.recordsOpen = true;
        call(screen, "saveProgress", 0);
        GameScreen.bestValues[5] = 0;
        GameScreen.carUnlocked[0] = true;
        GameScreen.recordsOpen = false;
        assertTrue((Boolean) call(screen, "loadProgress", 0));
        assertEquals(1234, GameScreen.bestValues[5]);
        assertFalse(GameScreen.carUnlocked[0]);
        assertTrue(GameScreen.recordsOpen);
    }

    @Test
    public void g_aCodeForEveryLevelKeepsTheBetterValueInBothOrders() throws Exception {
        short[] levels = GameScreen.levelData;
        GameScreen.bestValues[0] = 30000;   // a speed above the target: kept
        GameScreen.bestValues[2] = -1;      // no speed yet: the target
        GameScreen.bestValues[1] = 1;       // a time below the target: kept
        GameScreen.bestValues[3] = 32767;   // no time yet: the target
        // cheatFlags 64 with cheatFinish set, ticked with 0x2000, makes the tick apply a code to
        // every level's best values.
        screen.cheatFlags = 64;
        GameScreen.cheatFinish = true;
        call(screen, "tick", 20L, 0x2000, 0L, 0L);
        assertEquals(30000, GameScreen.bestValues[0]);
        // A missing best takes the level's target: levelData[23] for the speed in slot 2 and
        // levelData[33] for the time in slot 3.
        assertEquals(levels[20 + 3], GameScreen.bestValues[2]);
        assertEquals(1, GameScreen.bestValues[1]);
        assertEquals(levels[30 + 3], GameScreen.bestValues[3]);
    }
}
