import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void startAppRunsTheLoopAndTheLoader() throws Exception {
        GameScreen screen = Emulator.start();
        assertTrue("the loop leaves state 0", Emulator.await(() -> screen.statusFlags != 0, 5000));
        assertTrue("the loader reads the element table", Emulator.await(() -> GameScreen.elementData != null, 5000));
        assertNotNull(ResourceLoader.mainThread);
    }
}
