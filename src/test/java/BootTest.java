/*
 * Checks a first start: Emulator.start deletes the kept records and launches the MIDlet, the loop
 * must leave state 0 and set mainThread, and once language screen 164 opens, the tables read while
 * loading must be in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void startAppRunsTheLoopAndTheLoaderUpToTheLanguageScreen() throws Exception {
        GameScreen screen = Emulator.start();
        assertTrue("the loop leaves state 0", Emulator.await(() -> screen.gameState != 0, 5000));
        assertNotNull(ResourceLoader.mainThread);
        // waitScreen needs screenId 164 and gameState 0x20001000 | 164 at the same moment.
        Emulator.waitScreen(164);
        // runLoadJob(-1) read the element table, the two fonts, the screen table and the levels
        assertEquals(1, GameScreen.elementData[1 + 3] & 1);
        assertEquals(1, GameScreen.elementData[621 + 3] & 1);
        assertEquals(300, GameScreen.levelData.length);
        assertTrue(screen.screenTable.length > 608);
        assertTrue("the value column is measured with font 621", GameScreen.valueColumnWidth > 0);
    }
}
