import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 14, 16 and 17: damage and lives, the two bosses and chapter 2, to both result screens. */
public class BossTest extends Handset {
    /** Puts the hero one step above the chapter 1 trigger tile (27, 11) and walks onto it. */
    private static void enterBossFight() {
        pause();
        set("offsetX", -352);
        set("offsetY", -64);
        putHero(440, 168);
        resume();
        hold(DOWN, 1);
        waitFor("the boss fight", 1000, () -> flag("bossActive"));
        waitFor("the boss entrance", 6000, () -> flag("inputEnabled") && num("offsetY") == 0);
    }

    /** Leaves the boss one hit point and keeps the hero on it with the fire ring until it falls. */
    private static void killBoss() {
        int[] boss = pool("enemies")[0];
        boss[2] = 1;
        waitFor("the boss to fall", 8000, () -> {
            putHero(boss[3], boss[4]);
            if (liveBullets(3) == 0) {
                press('7');
            }
            return boss[2] <= 0;
        });
    }

    /** The placeholder art is one flat colour a file, so one pixel tells which file an image is. */
    private static void assertShows(String resource, String field) {
        try {
            int[] expected = new int[1];
            int[] actual = new int[1];
            Image.createImage(resource).getRGB(expected, 0, 1, 0, 0, 1, 1);
            ((Image) get(field)).getRGB(actual, 0, 1, 0, 0, 1, 1);
            assertEquals(resource, expected[0], actual[0]);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void damageHurtsThenKillsRespawnsBlinkingAndTheLastLifeEndsTheGame() {
        newGame();
        enterBossFight();
        pause();
        set("lives", 2);
        set("health", 3);
        resume();
        int[] boss = pool("enemies")[0];
        waitFor("a hurt tick", 3000, () -> {
            putHero(boss[3], boss[4]);
            return num("heroAction") == 1 && num("health") < 3;
        });
        waitFor("a death", 3000, () -> {
            putHero(boss[3], boss[4]);
            return num("lives") == 1 && num("heroAction") >= 2 && num("heroAction") <= 14;
        });
        assertEquals(20, num("health"));
        waitFor("the respawn blink", 3000, () -> num("heroAction") >= 15);
        waitFor("the result screen", 10000, () -> {
            putHero(boss[3], boss[4]);
            return state() == RESULT;
        });
        assertEquals(0, num("lives"));
        assertShows("/image/over.png", "resultImage");
        press('0');
        assertEquals(MAIN_MENU, state());
    }

    @Test
    public void chapterOneBossEntersBouncesBombsHurtsAndItsDeathStartsChapterTwo() {
        newGame();
        enterBossFight();
        int[][] enemies = pool("enemies");
        assertEquals(1, enemies.length);
        int[] boss = enemies[0];
        assertEquals(4, boss[1]);
        assertShows("/image/bossBlood1.png", "bossBloodImage");
        int x = boss[3];
        int y = boss[4];
        waitFor("the boss to move", 1000, () -> boss[3] != x && boss[4] != y);
        waitFor("a bomb", 3000, () -> liveBullets(9) > 0);
        waitFor("contact damage", 3000, () -> {
            putHero(boss[3], boss[4]);
            return num("health") < 20;
        });

        killBoss();
        waitFor("the map to shake", 3000, () -> num("shakeTick") > 20);
        waitFor("chapter 2", 8000, () -> num("chapter") == 2);
        assertTrue(flag("chapterIntro"));
        assertEquals(GAME, state());
    }

    @Test
    public void chapterTwoScrollsBringsLightningAndItsBossEndsTheGameEvenWithTheHeroAtTheTop() {
        newGame();
        enterBossFight();
        killBoss();
        waitFor("chapter 2", 8000, () -> num("chapter") == 2);
        skipTitle();
        assertShows("/image/hero2.png", "heroImage");
        int offsetY = num("offsetY");
        waitFor("the map to scroll", 1000, () -> num("offsetY") > offsetY + 3);
        waitFor("lightning", 25000, () -> liveBullets(7) > 0);
        for (int[] enemy : pool("enemies")) {
            assertTrue(enemy[0] == 0 || enemy[0] == 2 || enemy[1] == 1 || enemy[1] == 2);
        }

        // The end of the map is two minutes away: skip to four ticks before it, with the hero at
        // the top edge, where holding up stops him.
        pause();
        set("offsetY", -164);
        set("heroY", 16);
        resume();
        waitFor("the boss fight", 2000, () -> flag("bossActive"));
        waitFor("the boss entrance", 6000, () -> flag("inputEnabled") && num("offsetY") == 0);
        assertEquals(5, pool("enemies")[0][1]);
        waitFor("the beam", 4000, () -> liveBullets(10) > 0);
        killBoss();
        waitFor("the result screen", 8000, () -> state() == RESULT);
        assertShows("/image/pass.png", "resultImage");
        press('0');
        assertEquals(MAIN_MENU, state());
    }
}
