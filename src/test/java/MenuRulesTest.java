/*
 * Uses plain.jad, where the buy item is hidden, to check that the cursor skips that item both ways
 * and that the right soft key pops the screen stack back to each earlier screen with its cursor.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuRulesTest {
    @Test
    public void theStackGoesBackWithTheCursorAndHiddenItemsAreSkipped() throws Exception {
        GameScreen screen = Emulator.toMainMenu("src/test/resources/plain.jad");
        Emulator.press(Emulator.DOWN, 3);
        // From cursor 3, one press down reaches 5 because it skips the hidden item 4, and one
        // press up goes from 5 back to 3.
        Emulator.press(Emulator.DOWN);
        assertEquals("without HO-BuySetup the buy item is hidden and skipped", 5, screen.menuCursor);
        Emulator.press(Emulator.UP);
        assertEquals(3, screen.menuCursor);

        Emulator.press(Emulator.UP, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(624);
        Emulator.press(Emulator.DOWN, 4);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(696);
        assertEquals(3, screen.stackDepth);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(624);
        assertEquals("back restores the cursor", 4, screen.menuCursor);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitScreen(536);
        assertEquals(1, screen.menuCursor);
        assertEquals("no back key on the first screen", 0, screen.softKeys[7]);
    }
}
