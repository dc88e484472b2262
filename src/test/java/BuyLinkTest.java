/*
 * Opens the fifth item of the main menu, checks the link text that its screen 272 holds, and
 * expects the left soft key there to end the MIDlet so that the emulator's launcher becomes
 * current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class BuyLinkTest {
    @Test
    public void theMenuItemOpensTheLinkOfUrlDatAndTheRequestEndsTheMidlet() throws Exception {
        GameScreen screen = Emulator.toMainMenu();
        // Cursor 4 can be reached only while the buy item is shown.
        Emulator.press(Emulator.DOWN, 4);
        assertEquals("the item is shown when HO-BuySetup holds menu", 4, screen.menuCursor);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(272);
        assertEquals("http://localhost:8080/buy", GameScreen.buyLinkTexts[2]);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("the platform is notified and shows its launcher",
                Emulator.await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 3000));
    }
}
