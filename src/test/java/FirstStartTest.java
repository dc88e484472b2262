/*
 * Drives a first start through language screen 164, the sound question 196 and the intro to main
 * menu 536, then restarts twice: with the records kept the language screen is skipped, and after
 * Emulator.start deletes them the language is asked again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void languageSoundIntroAndMainMenuThenALaterStartSkipsTheLanguage() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.waitScreen(164);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(196);
        // readRecord(4) reads store record 5, and index 0 selects the first code of table 205 when
        // startApp loads the language.
        assertEquals("the language is kept in record 4", 0, screen.midlet.readRecord(4)[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("No turns the music off", 0, screen.midlet.getSetting(1));
        assertEquals(60, screen.midlet.getSetting(4));
        assertTrue("the intro's states 2 and 4",
                Emulator.await(() -> (GameScreen.instance.gameState & 0xffff) == 2, 2000));
        assertTrue(Emulator.await(() -> (GameScreen.instance.gameState & 0xffff) == 4, 8000));
        Emulator.waitScreen(536);
        assertNotNull("runLoadJob(-2) made the texture of element 11", GameScreen.mainTexture);
        assertEquals((short) -1, GameScreen.trigTable[2048]);
        assertTrue(GameScreen.menuMusicStarted);

        // destroyApp closes the store and restart keeps the record files, so music setting 0 must
        // survive.
        screen = Emulator.restart();
        Emulator.waitScreen(196);
        assertEquals(0, screen.midlet.getSetting(1));

        // started again in the same emulator after its records were cleared: the language is asked again
        Emulator.start();
        Emulator.waitScreen(164);
    }
}
