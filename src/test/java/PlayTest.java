/*
 * Plays chapter 1 with keys and checks the game's fields, polling with waitFor because the tick
 * thread moves the game. Setups change several fields at once only inside the pause menu, where no
 * tick runs. putHero turns map points into screen points through offsetX and offsetY. In the
 * pools, slot[0] is the state: 2 marks the end, 0 a free slot and 1 a live shot; for enemies a
 * negative value is a walk frame and 1 the attack frame, and for items a negative value counts up
 * towards vanishing. For shots and enemies slot[1] is the type, [3] and [4] hold map x and y, a
 * shot's [4] is its direction and an enemy's [2] its hit points.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 8 to 13 and 15: a game of chapter 1, started from the main menu. */
public class PlayTest extends Handset {
    @Test
    public void newGameShowsTheChapterTitleThenPlaysWithFullStock() {
        toMenu();
        press(FIRE);
        assertEquals(GAME, state());
        assertTrue(flag("chapterIntro"));
        // This '0' comes before the title has slid in (cursor still 15 or less), which skipTitle
        // waits past.
        press('0');
        assertTrue("a key before the title has slid in is ignored", flag("chapterIntro"));
        skipTitle();
        assertEquals(1, num("chapter"));
        assertEquals(30, num("lives"));
        assertEquals(20, num("health"));
        // The three counters match the three spells, which each cast lowers by one.
        assertArrayEquals(new byte[]{30, 20, 30}, (byte[]) get("itemCounts"));
    }

    @Test
    public void heroWalksFourWaysAnimatesStopsAtBlockedTilesAndScrolls() {
        newGame();
        // He starts at (10, 16): tile row 4 of his column and then tile column 6 of row 3 are blocked.
        Set<Integer> frames = new HashSet<>();
        // Holds DOWN for 1.2 s and samples heroFrame every 10 ms, so at least three distinct
        // frames show the walk animating.
        keys().keyPressed(DOWN);
        long end = System.currentTimeMillis() + 1200;
        while (System.currentTimeMillis() < end) {
            frames.add(num("heroFrame"));
            sleep(10);
        }
        keys().keyReleased(DOWN);
        settle();
        assertEquals(48, num("heroY"));
        assertTrue("walking animates, saw frames " + frames, frames.size() >= 3);

        hold(RIGHT, 2);
        int x = num("heroX");
        assertTrue(x > 10);
        sleep(300);
        assertEquals("releasing the key stops him", x, num("heroX"));
        hold(RIGHT, 12);
        // Column 6 stops him at x 90, and going left stops him at x 9.
        assertEquals(90, num("heroX"));
        hold(LEFT, 14);
        assertEquals(9, num("heroX"));
        hold(UP, 6);
        assertEquals(16, num("heroY"));

        // Near the right edge, on the open row 28, the map scrolls instead of the hero.
        pause();
        set("offsetY", -352);
        // With offsetY -352 this puts the hero at screen (136, 88); walking right then moves
        // offsetX below 0 while heroX stays 136.
        putHero(136, 440);
        resume();
        hold(RIGHT, 3);
        assertTrue(num("offsetX") < 0);
        assertEquals(136, num("heroX"));
    }

    @Test
    public void fireShootsByHeroPowerAndShotsHitEnemies() {
        newGame();
        hold(DOWN, 8);
        press(FIRE);
        // At power 0 one press gives two type 0 shots, moving in directions 2 and -2.
        waitFor("power 0 to fire forward and backward", 1000, () -> liveBullets(0) == 2);
        Set<Integer> directions = new HashSet<>();
        for (int[] shot : pool("bullets")) {
            if (shot[0] == 1 && shot[1] == 0) {
                directions.add(shot[4]);
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(2, -2)), directions);

        for (int power = 1; power <= 2; power++) {
            pause();
            // An item lying on the hero is taken on the next tick: kind 6 gives power 1 and kind 7
            // power 2, and the '5' key fires like FIRE.
            putItems(num("heroX"), num("heroY"), 5 + power);
            resume();
            int expected = power;
            waitFor("power " + power, 1000, () -> num("heroPower") == expected);
            press('5');
            waitFor("a shot of power " + power, 1000, () -> liveBullets(expected) == 1);
        }

        pause();
        putItems(num("heroX"), num("heroY"), 5);
        resume();
        waitFor("power 0", 1000, () -> num("heroPower") == 0);
        int e = awaitWalkingEnemy(8000);
        int[] enemy = pool("enemies")[e];
        int hitPoints = enemy[2];
        // Up to three tries, stopping as soon as the hit points drop; enemy is the pool's own row,
        // so ticks change it in place.
        for (int shot = 0; shot < 3 && enemy[2] == hitPoints; shot++) {
            pause();
            // In line below the enemy (or above, near the bottom), so one of the two shots meets it.
            putHero(enemy[3] + 2, enemy[4] + (enemy[4] + num("offsetY") <= 120 ? 40 : -40));
            resume();
            press(FIRE);
            sleep(600);
        }
        assertTrue("a shot hit the enemy", enemy[2] < hitPoints);
    }

    @Test
    public void enemiesSpawnCloseInAttackAndDieInAnExplosion() {
        newGame();
        // Mid-screen on open ground near the map's bottom right, where no blocked tile stands
        // between a spawn point and the hero.
        pause();
        set("offsetX", -320);
        set("offsetY", -336);
        set("heroX", 88);
        set("heroY", 88);
        // Hero at screen (88, 88) with these offsets is map point (408, 424).
        resume();
        int[][] enemies = pool("enemies");
        // Neither the end marker 2 nor the free value 0 means a spawned enemy in slot 0.
        waitFor("an enemy", 6000, () -> enemies[0][0] != 2 && enemies[0][0] != 0);
        int[] enemy = enemies[0];
        assertTrue(enemy[1] == 0 || enemy[1] == 1);
        // Waits until the enemy's screen position is within 32 px of the hero's on both axes.
        waitFor("the enemy to close in", 3000, () -> Math.abs(enemy[3] + num("offsetX") - 88) <= 32
                && Math.abs(enemy[4] + num("offsetY") - 88) <= 32);
        waitFor("its attack frame", 4000, () -> enemy[0] == 1);

        pause();
        putHero(enemy[3], enemy[4]);
        resume();
        // The starting spell is the fire ring, cast with '7' over the enemy's own point.
        press('7');
        int[][] explosions = pool("explosions");
        waitFor("an explosion", 3000, () -> explosions[0][0] > 0);
        assertTrue("the enemy is gone", enemy[0] == 0 || enemy[0] == 2);
    }

    @Test
    public void itemsArePickedUpByWalkingOverThemAndVanishAfter90Ticks() {
        newGame();
        pause();
        set("health", 5);
        // Eight items, kinds 0 to 7, lie 8 px below the hero, and one step down takes them all.
        putItems(num("heroX"), num("heroY") + 8, 0, 1, 2, 3, 4, 5, 6, 7);
        resume();
        hold(DOWN, 1);
        waitFor("all eight picked up", 1000, () -> num("itemEnd") == 0);
        assertEquals(31, num("lives"));
        // Health 5 plus half of the full 20 gives 15, while lives and the three counters each rise
        // by one.
        assertEquals(15, num("health"));
        assertArrayEquals(new byte[]{31, 21, 31}, (byte[]) get("itemCounts"));
        assertEquals(2, num("heroPower"));

        pause();
        putItems(150, 150, 1);
        resume();
        long shown = System.currentTimeMillis();
        // An item starts at -90 and vanishes once slot[0] reaches 0; at about 100 ms a tick that
        // is some 9 s, hence the 7 s floor.
        waitFor("the item to vanish", 15000, () -> pool("items")[0][0] >= 0);
        assertTrue(System.currentTimeMillis() - shown > 7000);
    }

    @Test
    public void magicKeysSelectAndCastFireRingHolyLightAndPetrify() {
        newGame();
        // '3' steps the selected spell forward through 0, 1 and 2 with a wrap, and '1' steps it
        // back.
        press('3');
        assertEquals(1, num("weapon"));
        press('3', 2);
        assertEquals(0, num("weapon"));
        press('1');
        assertEquals(2, num("weapon"));

        int e = awaitWalkingEnemy(8000);
        int[] enemy = pool("enemies")[e];
        // Both '7' and '9' cast the selected spell, here spell 2, the petrify.
        press('7');
        assertTrue(num("petrifyTimer") > 50);
        int x = enemy[3];
        int y = enemy[4];
        sleep(500);
        assertEquals("petrified enemies stand still", x, enemy[3]);
        assertEquals(y, enemy[4]);

        // Spell 1 gives a type 4 shot and sets swordActive, and spell 0 gives the type 3 fire
        // ring; each of the three casts took one from its own counter.
        press('1');
        press('9');
        assertEquals(1, liveBullets(4));
        assertTrue(flag("swordActive"));
        press('1');
        press('9');
        assertEquals(1, liveBullets(3));
        assertArrayEquals(new byte[]{29, 19, 29}, (byte[]) get("itemCounts"));
    }

    @Test
    public void fireRingEndsWithNoEnemyAboutAndOnlyThenCanBeCastAgain() {
        newGame();
        pause();
        // Holds the spawn timer off so that no enemy appears.
        set("lastSpawnTime", Long.MAX_VALUE / 2);
        resume();
        assertEquals(2, pool("enemies")[0][0]);
        press('7');
        assertEquals(1, liveBullets(3));
        long cast = System.currentTimeMillis();
        press('9');
        // The second cast is refused while the first ring burns, so the count stays at 1.
        assertEquals("a second ring while the first burns", 1, liveBullets(3));
        waitFor("the ring to end", 9000, () -> liveBullets(3) == 0);
        assertTrue(System.currentTimeMillis() - cast > 4000);
        press('7');
        assertEquals(1, liveBullets(3));
        // Two rings from 30 leave 28 in counter 0, the fire ring's.
        assertEquals(28, ((byte[]) get("itemCounts"))[0]);
    }

    @Test
    public void pauseMenuOpensFromSoftKeyOrHidingAndPlayGoesOn() {
        newGame();
        hold(RIGHT, 3);
        int x = num("heroX");
        press(SOFT_LEFT);
        assertEquals(PAUSE, state());
        // The pause cursor stops at 3 and at 0 instead of wrapping, and FIRE on entry 0 resumes
        // with the hero where he stood.
        press(DOWN, 5);
        assertEquals(3, num("cursor"));
        press(UP, 5);
        assertEquals(0, num("cursor"));
        press(FIRE);
        assertEquals(GAME, state());
        assertEquals(x, num("heroX"));
        assertEquals(30, num("lives"));

        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        assertEquals(GAME, state());
        // Showing another screen hides the canvas, which opens the pause menu; bringing the canvas
        // back keeps it paused until the right soft key.
        display(midlet).setCurrent(new Form("call"));
        awaitState(PAUSE);
        display(midlet).setCurrent((Displayable) canvas);
        settle();
        press(SOFT_RIGHT);
        assertEquals(GAME, state());
        assertTrue(!flag("chapterIntro"));
    }
}
