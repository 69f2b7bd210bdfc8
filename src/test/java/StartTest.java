/*
 * Drives the game from its start through both splash screens and the scrolling story into the main
 * menu, each step relying on the state that the previous Handset call left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2: the splash screens and the intro, from the MIDlet's start. */
public class StartTest extends Handset {
    @Test
    public void splashesMoveOnByTimeOrKeyThenIntroSkipsAndOpensMenu() {
        start();
        assertEquals(SPLASH, state());
        assertNotNull(get("moveImage"));
        // Timed from when the first splash is confirmed, so waited covers only that screen's stay.
        long shown = System.currentTimeMillis();
        awaitState(SPLASH_SCREEN);
        long waited = System.currentTimeMillis() - shown;
        assertTrue("the first splash moved on after " + waited + " ms", waited > 1000);
        assertNotNull(get("splashImage"));

        press(FIRE);
        assertEquals(LOGO, state());
        waitFor("the story text to scroll", 2000, () -> num("cursor") > 5);
        press('7');
        // The last argument is a tolerance of 2, so a cursor from 998 to 1002 passes.
        assertEquals("the first key skips to the end", 1000, num("cursor"), 2);
        assertEquals(LOGO, state());
        // With the story already at its end, the next key leaves the intro.
        press('7');
        assertEquals(MAIN_MENU, state());
    }
}
