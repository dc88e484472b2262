/*
 * Turns on the sound effects in the options, writes a progress record of another version into slot
 * 0, and restarts to check that the setting survives while that progress is ignored.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeptRecordsTest {
    @Test
    public void aToggledSettingIsKeptAndARecordOfAnotherVersionIsRefused() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(624);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, screen.midlet.getSetting(3));
        // a progress record as saveProgress writes it, but of version 8, with 7 as the first best value
        byte[] progress = new byte[1 + 60 + 8];
        progress[0] = 8;
        progress[2] = 7;
        screen.midlet.writeRecord(0, progress, true);

        screen = Emulator.restart();
        Emulator.waitScreen(196);
        assertEquals("the sound effects stay on", 1, screen.midlet.getSetting(3));
        assertEquals("version 8 is not read", -1, GameScreen.bestValues[0]);
    }
}
