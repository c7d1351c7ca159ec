/*
 * Answering the sound prompt with the right soft key opens the main menu with sound off and item 0
 * selected.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest extends GameTest {

    @Test
    public void soundPromptLeadsToTheMainMenu() throws Exception {
        awaitState(2);
        key(SOFT_RIGHT);
        awaitState(4);
        assertFalse((Boolean) stat("GameCanvas", "soundOn"));
        assertEquals(0, num(canvas(), "menuSelection"));
    }
}
