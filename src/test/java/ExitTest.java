import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: the menu's last entry ends the game. */
public class ExitTest extends Handset {
    @Test
    public void exitStopsTheTickLoopAndDestroysTheMidlet() {
        toMenu();
        Thread ticks = (Thread) get("gameThread");
        press(LEFT);
        assertEquals(4, num("cursor"));
        // No settle: the destroyed MIDlet's event thread runs nothing more.
        keys().keyPressed(FIRE);
        waitFor("the tick loop to end", 2000, () -> !ticks.isAlive());
        assertFalse(flag("running"));
        waitFor("the MIDlet to be destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
