import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on: hit boxes, the pools' end markers, the item drop table, scrolling
 * limits and blocked tiles. The game's own methods run while the pause menu holds its ticks off.
 */
public class RulesTest extends Handset {
    private static final Class<?>[] NONE = {};
    private static final Class<?>[] POINT = {int.class, int.class};

    /** Hands out the given values in turn as nextInt, so randomInt gives chosen results. */
    private static final class Rolls extends Random {
        private final int[] values;
        private int next;

        Rolls(int... values) {
            this.values = values;
        }

        @Override
        public int nextInt() {
            return values[next++ % values.length];
        }
    }

    @Before
    public void pausedChapterOne() {
        newGame();
        pause();
        set("lastSpawnTime", Long.MAX_VALUE / 2);
    }

    @After
    public void realDice() {
        set("random", new Random());
    }

    /** Replaces a pool with the given slots followed by the end marker 2. */
    private static int[][] used(String pool, String end, int[][] slots, int... shape) {
        int[][] array = new int[shape[0]][shape[1]];
        System.arraycopy(slots, 0, array, 0, slots.length);
        array[slots.length][0] = 2;
        set(pool, array);
        set(end, slots.length);
        return array;
    }

    private static int[][] enemies(int[]... slots) {
        return used("enemies", "enemyEnd", slots, 7, 7);
    }

    private static int[][] bullets(int[]... slots) {
        return used("bullets", "bulletEnd", slots, 40, 5);
    }

    /** A sword wave held still (direction 3) at (x, y) against a walking type 0 enemy at (100, 100). */
    private static boolean swordWaveHits(int x, int y) {
        int[][] enemies = enemies(new int[]{-1, 0, 2, 100, 100, -2, 20});
        bullets(new int[]{1, 0, x, y, 3});
        call("updateBullets", NONE);
        return enemies[0][2] < 2;
    }

    /** Replaces the explosion pool with an empty one, its end marker -1 in slot 0. */
    private static int[][] noExplosions() {
        int[][] explosions = new int[11][3];
        explosions[0][0] = -1;
        set("explosions", explosions);
        set("explosionEnd", 0);
        return explosions;
    }

    /** Empties the explosion pool, runs the shots once and counts the explosions they leave. */
    private static int explosionsAfterShots() {
        noExplosions();
        call("updateBullets", NONE);
        return num("explosionEnd");
    }

    private static boolean taken(int x, int y) {
        int lives = num("lives");
        putItems(x, y, 0);
        call("updateWorld", NONE);
        return num("lives") > lives;
    }

    @Test
    public void shotsHitWithinHalfBothSizesAndItemsAreTakenInsideTheHeroBox() {
        // 8 px sword wave, 23 x 32 enemy: the centres must be under 15 px apart in x and 20 in y.
        assertTrue(swordWaveHits(114, 100));
        assertFalse(swordWaveHits(115, 100));
        assertTrue(swordWaveHits(86, 119));
        assertFalse(swordWaveHits(85, 100));
        assertFalse(swordWaveHits(100, 120));

        // The hero's box is 18 x 32 round his centre, edges excluded.
        set("heroX", 80);
        set("heroY", 80);
        assertTrue(taken(88, 95));
        assertFalse(taken(89, 80));
        assertFalse(taken(80, 96));
        assertFalse(taken(71, 80));
    }

    @Test
    public void eachShotKillsAnEnemyOnceAndPassesOverTheDead() {
        // Petrify running: a sword wave over a freed slot, with a live enemy after it, leaves no explosion.
        set("petrifyTimer", 60);
        enemies(new int[]{0, 0, 0, 100, 100, -2, 20}, new int[]{-1, 0, 2, 10, 10, -2, 20});
        int[][] bullets = bullets(new int[]{1, 0, 100, 100, 3});
        assertEquals(0, explosionsAfterShots());
        assertEquals("the sword wave flies on", 1, bullets[0][0]);

        // The split sword, five of its pieces over one enemy with 5 hit points: it dies once.
        set("petrifyTimer", 0);
        enemies(new int[]{-1, 0, 5, 116, 100, -2, 20});
        bullets(new int[]{1, 4, 100, 100, 8});
        assertEquals(1, explosionsAfterShots());
    }

    @Test
    public void poolsKeepTheirEndMarkerOnePastTheLastUsedSlot() {
        int[][] bullets = bullets();
        for (int i = 0; i < 3; i++) {
            call("spawnBullet", new Class<?>[]{int.class, int.class, int.class, int.class}, 5, 50, 100, 3);
        }
        assertEquals(3, num("bulletEnd"));
        assertEquals(2, bullets[3][0]);
        bullets[2][0] = 0;
        call("updateBullets", NONE);
        assertEquals(2, num("bulletEnd"));
        assertEquals(2, bullets[2][0]);

        int[][] explosions = noExplosions();
        for (int i = 0; i < 12; i++) {
            call("spawnExplosion", POINT, i, 0);
        }
        assertEquals(11, num("explosionEnd"));
        assertEquals("the twelfth is dropped", 10, explosions[10][1]);

        // With the used range over all ten slots, even a free slot inside it takes no drop.
        putItems(0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        int[][] items = pool("items");
        items[9] = new int[]{-90, 1, 0, 0, 0};
        items[3][0] = 0;
        set("itemEnd", 10);
        call("spawnItem", POINT, 37, 37);
        assertEquals(0, items[3][0]);

        // An enemy more than a screen width from the hero is dropped, and being last, becomes the marker.
        int[][] enemies = enemies(new int[]{-1, 1, 2, 60, 60, -2, 20}, new int[]{-1, 1, 2, 500, 60, -2, 20});
        call("updateEnemies", NONE);
        assertTrue(enemies[0][0] < 0);
        assertEquals(2, enemies[1][0]);
    }

    private static int drop(int roll, int x, int y) {
        putItems(0, 0);
        set("random", new Rolls(roll));
        call("spawnItem", POINT, x, y);
        int[] slot = pool("items")[0];
        return slot[0] < 0 ? slot[1] : -1;
    }

    @Test
    public void dropTableSharesTheRollsOutAndDropsOnlyOnOpenTiles() {
        int[][] table = {{0, 0}, {1, 0}, {2, 1}, {11, 1}, {12, 2}, {16, 2}, {17, 3}, {20, 3}, {21, 4},
                {23, 4}, {24, 5}, {27, 5}, {28, 6}, {30, 6}, {31, 7}, {32, 7}, {33, 0}};
        for (int[] row : table) {
            assertEquals("roll " + row[0], row[1], drop(row[0], 37, 37));
        }
        // A kind whose counter already shows 99 turns into half health.
        set("lives", 99);
        assertEquals(1, drop(0, 37, 37));
        byte[] counts = (byte[]) get("itemCounts");
        counts[0] = 99;
        counts[1] = 99;
        counts[2] = 99;
        assertEquals(1, drop(12, 37, 37));
        assertEquals(1, drop(17, 37, 37));
        assertEquals(1, drop(21, 37, 37));
        // (87, 37) is tile column 5, row 2: blocked.
        assertEquals(-1, drop(2, 87, 37));
    }

    @Test
    public void scrollingStopsAtTheMapEdgeThenTheHeroStopsAtTheScreenEdge() {
        // Open row 28, four steps short of the right limit of the 33-column map.
        set("offsetY", -352);
        set("offsetX", -320);
        putHero(456, 440);
        resume();
        hold(RIGHT, 12);
        assertEquals(-352, num("offsetX"));
        assertEquals(167, num("heroX"));
    }

    @Test
    public void enemiesSpawnOnlyOnOpenGridPointsAndTypeZeroStepsBackFromBlockedTiles() {
        // Type 0, then grid points 1, 4 and 3: all blocked tiles, so no enemy comes.
        int[][] enemies = enemies();
        set("random", new Rolls(0, 1, 4, 3));
        call("spawnEnemy", NONE);
        assertEquals(2, enemies[0][0]);
        // Point 1 again, then the open point 0 at (37, 37).
        set("random", new Rolls(0, 1, 0));
        call("spawnEnemy", NONE);
        assertEquals(3, enemies[0][0]);
        assertEquals(37, enemies[0][3]);
        assertEquals(2, enemies[1][0]);

        // Walking left on row 2 into blocked column 6: type 0 steps back, type 1 goes through.
        enemies = enemies(new int[]{-1, 0, 2, 125, 37, -1, 20}, new int[]{-1, 1, 2, 125, 37, -1, 20});
        call("updateEnemies", NONE);
        assertEquals(125, enemies[0][3]);
        assertEquals(117, enemies[1][3]);
    }
}
