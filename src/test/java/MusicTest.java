/*
 * Reads the Player's state from the game's player field to follow the background music through the
 * chapter title, play, the pause menu and the settings switch. The second test empties the player
 * field while paused and puts it back in a finally block, because later tests in this JVM use the
 * same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 18: the background music follows play, the pause menu and the settings switch. */
public class MusicTest extends Handset {
    private static int music() {
        return ((Player) get("player")).getState();
    }

    @Test
    public void musicPlaysInPlayButNotInTheTitleStopsInPauseAndFollowsTheSwitch() {
        toMenu();
        press(FIRE);
        // Gives the tick loop half a second in which to start the music, so the check below means
        // something.
        sleep(500);
        assertNotEquals("silent during the chapter title", Player.STARTED, music());
        skipTitle();
        waitFor("the music", 1000, () -> music() == Player.STARTED);
        pause();
        assertNotEquals(Player.STARTED, music());

        // Pause entry 1 opens the settings, the left soft key flips the music switch, and the
        // right soft key goes back to the pause menu.
        press(DOWN);
        press(FIRE);
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        resume();
        sleep(500);
        assertNotEquals("switched off in the settings", Player.STARTED, music());

        pause();
        press(DOWN);
        press(FIRE);
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        resume();
        waitFor("the music back on", 1000, () -> music() == Player.STARTED);
        assertEquals(GAME, state());
    }

    @Test
    public void playGoesOnWhenTheHandsetGaveNoPlayer() {
        newGame();
        Object player = get("player");
        pause();
        set("player", null);
        try {
            resume();
            sleep(500);
            assertTrue("the tick thread runs on", ((Thread) get("gameThread")).isAlive());
        } finally {
            set("player", player);
        }
    }
}
