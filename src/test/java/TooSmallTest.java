/*
 * A 240-wide canvas must raise tooSmall, show the too-small text, and keep screenId at 0 even a
 * second later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TooSmallTest {
    @Test
    public void aCanvasThatIsNot320WideShowsLabel402AndGoesNoFurther() throws Exception {
        GameScreen screen = Emulator.start("game.jad", 240);
        assertTrue(Emulator.await(() -> GameScreen.instance.tooSmall, 3000));
        assertEquals("The screen is too small.", screen.tooSmallLines[0]);
        Emulator.sleep(1000);
        assertEquals("the language screen does not open", 0, screen.screenId);
    }
}
