/*
 * Plays the main menu with keys alone, through Handset's press, and reads the game's cursor and
 * state fields after each key has settled. Each test starts with toMenu, because the tests of this
 * class share one running game and can find it on any screen. The helper opensFromPauseAndReturns
 * starts a game, opens the pause menu and walks down to an entry, to show that a screen also
 * returns to the pause menu that opened it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 3 to 6: the main menu and the screens it opens. */
public class MenuTest extends Handset {
    @Test
    public void arrowsAndDigitsCycleTheFiveEntriesAndFireFiveOrLeftSoftKeySelect() {
        toMenu();
        // RIGHT steps the cursor from 0 up to 4 and then wraps to 0, so there are five entries.
        for (int expected : new int[]{1, 2, 3, 4, 0}) {
            press(RIGHT);
            assertEquals(expected, num("cursor"));
        }
        press(LEFT);
        assertEquals(4, num("cursor"));
        // '4' steps back like LEFT (4 to 3), and '6' steps forward, so two presses go 3, 4, then
        // wrap to 0.
        press('4');
        assertEquals(3, num("cursor"));
        press('6');
        press('6');
        assertEquals(0, num("cursor"));

        press(RIGHT);
        press(FIRE);
        assertEquals(SETTINGS, state());
        press(SOFT_RIGHT);
        // The counts show the cursor is back at 0 when the menu returns: two RIGHT presses reach
        // entry 2, the story.
        press(RIGHT, 2);
        press('5');
        assertEquals(STORY, state());
        press(SOFT_RIGHT);
        press(RIGHT, 3);
        press(SOFT_LEFT);
        assertEquals(ABOUT, state());
    }

    @Test
    public void settingsSwitchMusicAndReturnToMenuOrPauseMenu() {
        toMenu();
        press(RIGHT);
        press(FIRE);
        assertEquals(SETTINGS, state());
        assertTrue(flag("musicOn"));
        press(SOFT_LEFT);
        assertFalse(flag("musicOn"));
        press(SOFT_LEFT);
        assertTrue(flag("musicOn"));
        press(SOFT_RIGHT);
        assertEquals(MAIN_MENU, state());

        opensFromPauseAndReturns(1, SETTINGS);
    }

    private static void opensFromPauseAndReturns(int entry, int screen) {
        newGame();
        pause();
        // The pause cursor starts at 0, so entry 1 is its settings and entry 2 its help.
        press(DOWN, entry);
        press(FIRE);
        assertEquals(screen, state());
        press(SOFT_RIGHT);
        assertEquals(PAUSE, state());
    }

    @Test
    public void helpScrollsWithinItsTextShowsItemIconsAndReturnsToItsOpener() {
        toMenu();
        press(RIGHT, 2);
        press(FIRE);
        assertEquals(STORY, state());
        for (Image icon : (Image[]) get("itemImages")) {
            assertNotNull(icon);
        }
        // '8' moves down like DOWN (3 to 4) and '2' moves up, while 20 further presses stop at 20
        // and at 0 rather than wrapping.
        press(DOWN, 3);
        press('8');
        assertEquals(4, num("cursor"));
        press(DOWN, 20);
        assertEquals(20, num("cursor"));
        press('2');
        assertEquals(19, num("cursor"));
        press(UP, 20);
        assertEquals(0, num("cursor"));
        press(SOFT_LEFT);
        assertEquals(MAIN_MENU, state());

        opensFromPauseAndReturns(2, STORY);
    }

    @Test
    public void aboutReturnsToTheMenuOnTheRightSoftKey() {
        toMenu();
        press(LEFT, 2);
        press(FIRE);
        assertEquals(ABOUT, state());
        // FIRE and the left soft key both leave About open, and only the right soft key leaves it.
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(ABOUT, state());
        press(SOFT_RIGHT);
        assertEquals(MAIN_MENU, state());
    }
}
