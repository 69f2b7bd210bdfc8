/*
 * Drives a top-down action game on a full-screen canvas. Every screen is a state code: setState
 * runs that screen's init, while keyPressed, updateState and paint each switch on the same code to
 * route input, per-tick logic and drawing. In play, startChapter builds a chapter, then each tick
 * updateWorld moves the hero and scrolls the map, updateEnemies spawns and steers foes, and
 * updateBullets resolves hits before paintGame draws the layers. Pool entries hold map coordinates
 * and the hero holds screen coordinates; offsetX and offsetY convert between them. Reaching a
 * chapter's trigger swaps in a one-slot boss pool, and killing the boss shakes the map, then loads
 * the next chapter or the result screen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Runs every screen of the game from one thread. run() ticks every 100 ms: updateState() advances
 * the current state, then requestRender() paints it before the next tick. Gameplay objects live in
 * fixed int pools (bullets, enemies, explosions, items). Slot field 0 holds a status code,
 * and a marker slot closes each pool's used range.
 */
public class MainGameCanvas extends FullCanvas implements Runnable {
    /**
     * Screen codes shared by setState, keyPressed, updateState and paint. STATE_SPLASH paints
     * moveImage, STATE_LOGO runs the scrolling intro and title, and STATE_STORY shows the help
     * text with item icons. STATE_RESULT has no case in updateState, so that screen changes only
     * on a key press.
     */
    private static final byte STATE_SPLASH = 0;
    private static final byte STATE_SPLASH_SCREEN = 1;
    private static final byte STATE_LOGO = 2;
    private static final byte STATE_MAIN_MENU = 3;
    private static final byte STATE_GAME = 4;
    private static final byte STATE_SETTINGS = 5;
    private static final byte STATE_STORY = 6;
    private static final byte STATE_ABOUT = 7;
    private static final byte STATE_RESULT = 8;
    private static final byte STATE_PAUSE = 9;

    /**
     * Weapon codes index itemCounts for charges and pick a 12-px cell of magicImage in the HUD.
     * Keys '1' and '3' cycle weapon through 0..2 with wrap-around.
     */
    private static final byte WEAPON_MAGIC_RING = 0;
    private static final byte WEAPON_HOLY_LIGHT = 1;
    private static final byte WEAPON_PETRIFY = 2;

    /**
     * Bullet type codes index the rows of bulletSpecs. Types 0 to 2 are the hero's normal shots:
     * each equals a heroPower value and also indexes attackImages. Types 3 and 4 come from the
     * ring and holy light magic. Types 5 to 10 are enemy and boss shots, which can only hurt the
     * hero.
     */
    private static final byte BULLET_SWORD_WAVE = 0;
    private static final byte BULLET_THUNDERBOLT = 1;
    private static final byte BULLET_FIREBALL = 2;
    private static final byte BULLET_FIRE = 3;
    private static final byte BULLET_SWORD = 4;
    private static final byte BULLET_ENEMY_SHOT1 = 5;
    private static final byte BULLET_ENEMY_SHOT2 = 6;
    private static final byte BULLET_LIGHTNING = 7;
    private static final byte BULLET_BOMB = 8;
    private static final byte BULLET_SMALL_BOMB = 9;
    private static final byte BULLET_BEAM = 10;

    /**
     * startGame resets chapter to this value. chapter - 1 then indexes bossTriggers, and chapter +
     * 3 picks the boss row of enemySpecs.
     */
    private static final byte FIRST_CHAPTER = 1;

    /**
     * Game-action codes compared directly with keyCode for the navigation and soft keys. Number
     * keys are matched elsewhere by their character codes, such as '5'.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    // Movement directions; negating one gives the opposite direction
    private static final int DIR_UP = -2;
    /**
     * directionTo returns one of these values. Negating heroDirection gives the backward sword
     * wave and the fallback direction when an enemy shares a row or column with the hero.
     */
    private static final int DIR_LEFT = -1;
    private static final int DIR_RIGHT = 1;
    private static final int DIR_DOWN = 2;

    /**
     * Screen size as reported by the canvas. playHeight, fixed at 176, is the height of the
     * scrolling play area. The HUD strip fills the rows below it, with positions such as 184 and
     * 190 hard-coded in paintHud.
     */
    private int screenWidth;
    private int screenHeight;
    private int playHeight;

    /**
     * Owning midlet; onMenuKey uses it only to shut the application down.
     */
    private Perseus midlet;

    /**
     * Every setState call writes previousState. startGame reads it to tell a fresh start from the
     * main menu apart from a return from the pause menu. The settings and help screens also return
     * to it.
     */
    private byte state;
    private byte previousState;

    /**
     * Tile grid of the current chapter, indexed [row][column] by map pixel / 16. Each value is a
     * tile index that paintMap draws from mapTiles and that isSolid tests.
     */
    private byte[][] mapData;

    private Random random;

    /**
     * The init and start methods of each screen load these images, and releaseImages drops most of
     * them again, so they are held mainly while their screen needs them and the System.gc in run
     * can reclaim the rest.
     */
    private Image logoImage;
    private Image splashImage;
    private Image cursorImage;
    private Image menuImage;
    private Image titleImage;
    private Image moveImage;

    private Image heroImage;
    private Image godImage;
    private Image hudImage;
    private Image[] attackImages = new Image[3];
    private Image fireImage;
    private Image swordImage;
    private Image magicImage;
    private Image digitImage;

    private Image mapTiles;
    private Image lightImage;
    private Image resultImage;
    private Image[] enemyImages = new Image[2];
    private Image bulletImage;
    private Image bossBloodImage;
    private Image[] itemImages = new Image[8];
    private Image effectImage;

    /**
     * Maps heroFrame to a 32-px row of the hero sheet. Walking cycles heroFrame 0..3, giving rows
     * 1, 0, 2, 0. Idle outside chapter 2 holds frame 1, which is row 0. The attack steps through
     * frames 3, 4 and 5, giving rows 0, 3 and 4.
     */
    private byte[] frameOrder = new byte[]{1, 0, 2, 0, 3, 4};

    /**
     * musicOn is toggled in settings and gates playMusic. inputEnabled is false while the boss
     * scrolls into view, so onGameKey ignores keys then. swordActive stops a second holy light
     * from starting while one is still on screen.
     */
    private boolean musicOn;
    private boolean inputEnabled;
    private boolean swordActive;

    /**
     * While chapterIntro is true, paintGame shows the chapter title and updateGame only counts
     * cursor up. A key press ends it once cursor passes 15. bossActive switches enemies to a
     * single boss slot and stops spawning, edge scrolling and the chapter 2 auto-scroll.
     */
    private boolean chapterIntro;
    private boolean bossActive;

    /**
     * Charges per weapon, indexed by the WEAPON_ codes. useWeapon spends one and pickups add one.
     * spawnItem drops health instead once a count reaches 99, the largest two-digit value
     * drawNumber shows.
     */
    private byte[] itemCounts = new byte[3];

    /**
     * One row per BULLET_ type: {speed per tick, damage, size in px}. Size is both the square hit
     * box and the frame width in the sprite strip. Example: THUNDERBOLT moves 16 px a tick and
     * deals 2 damage.
     */
    private byte[][] bulletSpecs = new byte[][]{
            {12, 1, 8},
            {16, 2, 8},
            {8, 3, 8},
            {0, 5, 40},
            {16, 5, 20},
            {10, 1, 8},
            {10, 1, 8},
            {10, 3, 16},
            {12, 5, 25},
            {12, 5, 25},
            {0, 1, 34}
    };
    /**
     * One row per enemy type: {hit points, step in px per tick, touch damage, width, height, ticks
     * between attacks}. Regular enemies use type chapter-1 or chapter. Rows 4 and 5 are the bosses
     * of chapters 1 and 2, read as chapter + 3. Example: type 0 has 2 hp, walks 6 px a tick and
     * attacks every 20 ticks, which is every 2 s at the 100 ms tick.
     */
    private byte[][] enemySpecs = new byte[][]{
            {2, 6, 1, 23, 32, 20},
            {2, 8, 2, 46, 32, 20},
            {3, 6, 3, 25, 32, 20},
            new byte[0],
            {80, 8, 1, 50, 50, 15},
            {80, 6, 1, 73, 58, 20}
    };
    /**
     * Boss trigger tile per chapter as {column, row}, read at chapter - 1. In chapters 1 and 3 the
     * boss starts when the hero's map tile is on that row, in that column or the next. Chapter 2
     * ignores this table and starts the boss when offsetY reaches -160. Example: chapter 1
     * triggers on tiles (27, 11) and (28, 11).
     */
    private int[][] bossTriggers = new int[][]{{27, 11}, {0, 11}, {26, 9}};
    /**
     * Fixed pools. explosions holds {frames left, x, y}, with -1 as its end marker. bullets holds
     * {status, type, x, y, direction or counter}. items holds {status, kind, x, y}, and an item is
     * live while its status is negative. enemies holds {status, type, hp, x, y, direction, attack
     * countdown}. Pool x and y are map coordinates; add offsetX and offsetY to get screen
     * positions.
     */
    private int[][] explosions;
    private int[][] bullets;
    private int[][] items;
    private int[][] enemies;

    /**
     * initMusic creates this MIDI player once. It is null if creation failed, and playMusic and
     * stopMusic check for that.
     */
    private Player player;
    /**
     * Clock time of the last regular spawn, so spawn pacing follows real time rather than the tick
     * count.
     */
    long lastSpawnTime;
    /**
     * Every screen shares cursor. It is the selected entry on the main and pause menus, the first
     * visible line on the help screen, and a tick counter on the splash screens, the intro and the
     * chapter title. Most inits reset it to 0.
     */
    private int cursor;
    /**
     * Hero centre in screen coordinates. The hero's hit box is 18 by 32 px around it. Subtract
     * offsetX and offsetY to get the map position that pools and tiles use.
     */
    private int heroX;
    private int heroY;

    /**
     * Map scroll, where screen = map + offset, so the offsets go negative as the view moves right
     * or down. Example: offsetX -32 puts map column 2 at the left screen edge.
     */
    private int offsetX;
    private int offsetY;

    /**
     * health runs 0..20, and the HUD bar spends 3 px per point. lives starts at 30, and losing the
     * last one ends the game. chapter selects the map, images, enemy types and boss.
     */
    private byte health;
    private byte lives;
    private byte chapter;

    private byte stage;
    /**
     * Picks one of four diagonal directions for the boss: 0 right-down, 1 left-down, 2 right-up, 3
     * left-up.
     */
    private byte bossPhase;
    /**
     * fireCooldown also holds the fire ring's remaining life. useWeapon sets it to 54, and
     * paintBullets lowers it by one per paint. In updateBullets each enemy the ring touches costs
     * 9 more. A new ring can start only at 0 or below.
     */
    private byte fireCooldown;
    /**
     * Shifts every map tile by (shakeTick % 5 - 2, shakeTick % 7 - 2) px. startChapter sets 2,
     * which gives (0, 0). After the boss dies, it climbs by 0..6 each tick, and at 100 the next
     * chapter begins.
     */
    private byte shakeTick;
    /**
     * Ticks of petrify left; useWeapon sets 60, which is 6 s at the 100 ms tick. While it is above
     * 0, enemies stop moving and attacking, and hero shots can hit them in any status except free.
     */
    private byte petrifyTimer;
    private byte weapon;

    /**
     * Holds a DIR_ value. It decides movement, the sprite column, the shot direction and the
     * fallback in directionTo.
     */
    private byte heroDirection;
    /**
     * Values 0..2 choose the normal shot type (sword wave, thunderbolt, fireball) and the god
     * effect row. Items 5..7 set it, and losing a life resets it to 0.
     */
    private byte heroPower;
    private byte heroFrame;
    /**
     * Drives hit and death. At 0 the hero is normal, and only then can the hero be hurt. 1 marks a
     * hit for one tick. 2..14 is the death sequence, which blocks movement. 15..20 blinks while
     * the hero can move again, and then it returns to 0.
     */
    private byte heroAction;
    /**
     * Pixels per tick: startChapter sets 8 in chapter 1 and 12 in chapter 2.
     */
    private byte heroSpeed;

    /**
     * heroIdle is set by any key release in play, so the hero walks only while a key stays down.
     * attacking runs the four-tick attack in updateWorld, and the hero does not move during it.
     */
    private boolean heroIdle;
    private boolean attacking;

    /**
     * animFrame cycles -2, -1, 0, 1, 2, one step per tick in updateWorld, and bobs the god effect.
     * flashMode 0 draws the map; 1, 2 and 3 fill the play area red, white or black during the holy
     * light.
     */
    private byte animFrame;
    private byte flashMode;

    /**
     * One past the last used slot of each pool. While there is room, the pool keeps a marker slot
     * at this index.
     */
    private byte enemyEnd;
    private byte bulletEnd;
    private byte explosionEnd;
    private byte itemEnd;

    /**
     * Main menu arrow highlight. A left or right press sets it and a release clears it, and
     * paintMainMenu uses it to choose the arrow cell.
     */
    private boolean leftHeld;
    private boolean rightHeld;

    /**
     * Fetched again from the Graphics of each paint. It draws the horizontally mirrored hero and
     * enemy sprites onto the same surface.
     */
    private DirectGraphics directGraphics;

    /**
     * running ends the run loop; onMenuKey clears it on exit.
     */
    private Thread gameThread;
    private boolean running;

    /**
     * initMusic runs first, so the player exists before any tick. The thread starts last, after
     * the splash state is set, so its first tick sees that state ready.
     */
    MainGameCanvas(Perseus midlet) {
        initMusic();
        random = new Random();
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        playHeight = 176;
        musicOn = true;
        setState(STATE_SPLASH);
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void initAboutScreen() {
        cursor = 0;
    }

    /**
     * Only the right soft key leaves the About screen.
     */
    private void onAboutKey(int keyCode) {
        if (keyCode == KEY_SOFT_RIGHT) {
            setState(STATE_MAIN_MENU);
        }
    }

    private void updateAbout() {
    }

    /**
     * Moves every live bullet, applies hits in both directions, and frees bullets that left the
     * screen. newBulletEnd trails one past the last live slot. When the old end marker is
     * reached, the marker is rewritten there, so freed tail slots shrink the range.
     */
    private void updateBullets() {
        int newBulletEnd = 0;

        for (int bulletIndex = 0; bulletIndex < bullets.length; bulletIndex++) {
            if (bullets[bulletIndex][0] == 0) {
                newBulletEnd = bulletIndex;
            } else if (bullets[bulletIndex][0] == 2) {
                // Example: live slots 0 and 2, a free slot 3 and the marker at 4. newBulletEnd is
                // 3 here, so the marker moves to slot 3 and bulletEnd becomes 3. The old marker
                // value at 4 stays, but it lies past the new marker, where the scans stop.
                bulletEnd = (byte) newBulletEnd;
                bullets[newBulletEnd][0] = 2;
                return;
            } else if (bullets[bulletIndex][0] == 1) {
                newBulletEnd = bulletIndex + 1;
                // The beam is not moved by speed; the branch below pins it under the boss. Other
                // shots step by their speed; a THUNDERBOLT facing DIR_LEFT loses 16 px of x per
                // tick.
                if (bullets[bulletIndex][1] != BULLET_BEAM) {
                    switch (bullets[bulletIndex][4]) {
                        case DIR_UP:
                            bullets[bulletIndex][3] -= bulletSpecs[bullets[bulletIndex][1]][0];
                            break;
                        case DIR_LEFT:
                            bullets[bulletIndex][2] -= bulletSpecs[bullets[bulletIndex][1]][0];
                            break;
                        case DIR_RIGHT:
                            bullets[bulletIndex][2] += bulletSpecs[bullets[bulletIndex][1]][0];
                            break;
                        case DIR_DOWN:
                            bullets[bulletIndex][3] += bulletSpecs[bullets[bulletIndex][1]][0];
                            break;
                        case 3:
                            break;
                        default:
                            // bullets without a direction use this slot as a frame counter
                            bullets[bulletIndex][4]++;
                            break;
                    }
                } else {
                    // The beam tracks slot 0 of the boss pool, 17 px left of and 16 px below the
                    // boss centre, which matches where updateEnemies spawns it. Its slot 4 starts
                    // at the boss direction DIR_DOWN (2), so the beam is freed when the count
                    // reaches 9, after seven ticks.
                    bullets[bulletIndex][2] = enemies[0][3] - 17;
                    bullets[bulletIndex][3] = enemies[0][4] + 16;
                    bullets[bulletIndex][4]++;
                    if (bullets[bulletIndex][4] > 8) {
                        bullets[bulletIndex][0] = 0;
                        newBulletEnd = bulletIndex;
                    }
                }

                // Hero shots only hit enemies in a walk frame (negative state); during a hit flash
                // or attack frame they pass through, unless petrify is running. Example: a sword
                // wave (size 8) hits a type 0 enemy (23 x 32) when the centres are less than
                // 4+11=15 px apart in x and 4+16=20 px apart in y.
                if (bullets[bulletIndex][1] >= BULLET_SWORD_WAVE && bullets[bulletIndex][1] <= BULLET_FIRE) {
                    for (int enemyIndex = 0; enemyIndex < enemies.length && enemies[enemyIndex][0] != 2; enemyIndex++) {
                        if (enemies[enemyIndex][0] < 0 || petrifyTimer != 0 && enemies[enemyIndex][0] != 0) {
                            if (bullets[bulletIndex][2] + bulletSpecs[bullets[bulletIndex][1]][2] / 2 > enemies[enemyIndex][3] - enemySpecs[enemies[enemyIndex][1]][3] / 2
                                    && bullets[bulletIndex][2] - bulletSpecs[bullets[bulletIndex][1]][2] / 2 < enemies[enemyIndex][3] + enemySpecs[enemies[enemyIndex][1]][3] / 2
                                    && bullets[bulletIndex][3] + bulletSpecs[bullets[bulletIndex][1]][2] / 2 > enemies[enemyIndex][4] - enemySpecs[enemies[enemyIndex][1]][4] / 2
                                    && bullets[bulletIndex][3] - bulletSpecs[bullets[bulletIndex][1]][2] / 2 < enemies[enemyIndex][4] + enemySpecs[enemies[enemyIndex][1]][4] / 2) {
                                // Example: a fireball deals 3, which takes a type 0 enemy from 2
                                // hp to -1 and kills it.
                                enemies[enemyIndex][2] -= bulletSpecs[bullets[bulletIndex][1]][1];
                                // The fire ring stays and loses 9 ticks of life per enemy it
                                // touches each tick. A thunderbolt keeps flying through enemies.
                                // Every other hero shot is freed on its first hit.
                                if (bullets[bulletIndex][1] == BULLET_FIRE) {
                                    fireCooldown = (byte) (fireCooldown - 9);
                                } else if (bullets[bulletIndex][1] != BULLET_THUNDERBOLT) {
                                    bullets[bulletIndex][0] = 0;
                                }

                                // A kill spawns an explosion, and maybe an item, at the enemy's
                                // spot. If the dead enemy held the last used slot, that slot
                                // becomes the new end marker at once. Otherwise the freed slot
                                // waits for the next compaction in updateEnemies.
                                if (enemies[enemyIndex][2] <= 0) {
                                    spawnExplosion(enemies[enemyIndex][3], enemies[enemyIndex][4]);
                                    enemies[enemyIndex][0] = 0;
                                    spawnItem(enemies[enemyIndex][3], enemies[enemyIndex][4]);
                                    if (enemyEnd == enemyIndex + 1) {
                                        enemyEnd = (byte) enemyIndex;
                                        enemies[enemyIndex][0] = 2;
                                    }
                                } else {
                                    // Status 3 restarts the flash that updateEnemies counts 3, 4,
                                    // 5, 6 and then -1. The enemy therefore cannot be hit again
                                    // for about four ticks unless petrify runs.
                                    enemies[enemyIndex][0] = 3;
                                }
                            }
                        }
                    }

                    // The bounds check below skips the fire ring, so the ring ends here once its
                    // life runs out.
                    if (bullets[bulletIndex][1] == BULLET_FIRE && fireCooldown <= 0) {
                        bullets[bulletIndex][0] = 0;
                    }
                } else if (bullets[bulletIndex][1] == BULLET_SWORD) {
                    for (int enemyIndex = 0; enemyIndex < enemies.length && enemies[enemyIndex][0] != 2; enemyIndex++) {
                        if (enemies[enemyIndex][0] < 0 || petrifyTimer != 0 && enemies[enemyIndex][0] != 0) {
                            if (bullets[bulletIndex][4] >= 9) {
                                // the blade has split into eight pieces flying outwards
                                for (int subIndex = 0; subIndex < 9; subIndex++) {
                                    if (subIndex != 4) {
                                        // Piece offsets are (counter - 8) x 16 px times -1, 0 or 1
                                        // on each axis, taken from subIndex % 3 and subIndex / 3.
                                        // subIndex 4 is the centre and is skipped. Example:
                                        // counter 10 with subIndex 2 puts the piece 32 px right
                                        // and 32 px up.
                                        int newX = bullets[bulletIndex][2] + (bullets[bulletIndex][4] - 8) * bulletSpecs[bullets[bulletIndex][1]][0] * (subIndex % 3 - 1);
                                        int newY = bullets[bulletIndex][3] + (bullets[bulletIndex][4] - 8) * bulletSpecs[bullets[bulletIndex][1]][0] * (subIndex / 3 - 1);

                                        if (newX + bulletSpecs[bullets[bulletIndex][1]][2] / 2 > enemies[enemyIndex][3] - enemySpecs[enemies[enemyIndex][1]][3] / 2
                                                && newX - bulletSpecs[bullets[bulletIndex][1]][2] / 2 < enemies[enemyIndex][3] + enemySpecs[enemies[enemyIndex][1]][3] / 2
                                                && newY + bulletSpecs[bullets[bulletIndex][1]][2] / 2 > enemies[enemyIndex][4] - enemySpecs[enemies[enemyIndex][1]][4] / 2
                                                && newY - bulletSpecs[bullets[bulletIndex][1]][2] / 2 < enemies[enemyIndex][4] + enemySpecs[enemies[enemyIndex][1]][4] / 2) {
                                            enemies[enemyIndex][2] -= bulletSpecs[bullets[bulletIndex][1]][1];
                                            if (enemies[enemyIndex][2] <= 0) {
                                                spawnExplosion(enemies[enemyIndex][3], enemies[enemyIndex][4]);
                                                enemies[enemyIndex][0] = 0;
                                                spawnItem(enemies[enemyIndex][3], enemies[enemyIndex][4]);
                                                if (enemyEnd == enemyIndex + 1) {
                                                    enemyEnd = (byte) enemyIndex;
                                                    enemies[enemyIndex][0] = 2;
                                                }
                                            } else {
                                                enemies[enemyIndex][0] = 3;
                                            }
                                            // the other pieces pass over an enemy already hit
                                            break;
                                        }
                                    }
                                }
                            } else if (bullets[bulletIndex][2] + bulletSpecs[bullets[bulletIndex][1]][2] / 2 > enemies[enemyIndex][3] - enemySpecs[enemies[enemyIndex][1]][3] / 2
                                    && bullets[bulletIndex][2] - bulletSpecs[bullets[bulletIndex][1]][2] / 2 < enemies[enemyIndex][3] + enemySpecs[enemies[enemyIndex][1]][3] / 2
                                    && bullets[bulletIndex][3] + bulletSpecs[bullets[bulletIndex][1]][2] / 2 > enemies[enemyIndex][4] - enemySpecs[enemies[enemyIndex][1]][4] / 2
                                    && bullets[bulletIndex][3] - bulletSpecs[bullets[bulletIndex][1]][2] / 2 < enemies[enemyIndex][4] + enemySpecs[enemies[enemyIndex][1]][4] / 2) {
                                enemies[enemyIndex][2] -= bulletSpecs[bullets[bulletIndex][1]][1];
                                if (enemies[enemyIndex][2] <= 0) {
                                    spawnExplosion(enemies[enemyIndex][3], enemies[enemyIndex][4]);
                                    enemies[enemyIndex][0] = 0;
                                    spawnItem(enemies[enemyIndex][3], enemies[enemyIndex][4]);
                                    if (enemyEnd == enemyIndex + 1) {
                                        enemyEnd = (byte) enemyIndex;
                                        enemies[enemyIndex][0] = 2;
                                    }
                                } else {
                                    enemies[enemyIndex][0] = 3;
                                }
                            }
                        }
                    }
                } else if (heroAction == 0) {
                    // Enemy shots hurt only while heroAction is 0, so the hero is immune during
                    // the hit, death and blink phases.
                    if (bullets[bulletIndex][1] >= BULLET_ENEMY_SHOT1 && bullets[bulletIndex][1] <= BULLET_BOMB) {
                        // Tests the shot's lower-right point (x + size/2, y + size/2) against the
                        // hero's 18 x 32 box, moved into map space. Example: an 8-px shot at (100,
                        // 50) with the hero at map (98, 60) gives the point (104, 54). That lies
                        // inside x 89..107 and y 44..76, so it hits.
                        if (bullets[bulletIndex][2] + bulletSpecs[bullets[bulletIndex][1]][2] / 2 > heroX - 9 - offsetX && bullets[bulletIndex][2] + bulletSpecs[bullets[bulletIndex][1]][2] / 2 < heroX + 9 - offsetX
                                && bullets[bulletIndex][3] + bulletSpecs[bullets[bulletIndex][1]][2] / 2 > heroY - 16 - offsetY
                                && bullets[bulletIndex][3] + bulletSpecs[bullets[bulletIndex][1]][2] / 2 < heroY + 16 - offsetY) {
                            damageHero(bulletSpecs[bullets[bulletIndex][1]][1]);
                            bullets[bulletIndex][0] = 0;
                        }
                    } else if (bullets[bulletIndex][1] == BULLET_SMALL_BOMB) {
                        // The bomb's reach is 9 + 12 = 21 px across and 40 px up or down from the
                        // hero centre. It is freed on contact.
                        if (Math.abs(heroX - offsetX - bullets[bulletIndex][2]) < 9 + bulletSpecs[bullets[bulletIndex][1]][2] / 2 && Math.abs(heroY - offsetY - bullets[bulletIndex][3]) < 40) {
                            damageHero(bulletSpecs[bullets[bulletIndex][1]][1]);
                            bullets[bulletIndex][0] = 0;
                        }
                    } else if (bullets[bulletIndex][1] == BULLET_BEAM) {
                        // The beam is not freed on contact. It hurts on each tick that the hero is
                        // within 9 + 17 = 26 px of its x and below its top, because a hit sets
                        // heroAction to 1 and updateWorld returns it to 0 on the next tick.
                        if (Math.abs(heroX - offsetX - bullets[bulletIndex][2]) < 9 + bulletSpecs[bullets[bulletIndex][1]][2] / 2 && heroY > bullets[bulletIndex][3] + offsetY) {
                            damageHero(bulletSpecs[bullets[bulletIndex][1]][1]);
                        }
                    }
                }

                // Leaving the play area, or a counter above 24, frees the shot. Direction values
                // stay far below 24, so only counting shots hit that limit. When the freed shot is
                // the holy light, its end also clears swordActive and the screen flash.
                if ((bullets[bulletIndex][2] + offsetX > screenWidth || bullets[bulletIndex][2] + offsetX < 0 || bullets[bulletIndex][3] + offsetY > playHeight || bullets[bulletIndex][3] + offsetY < 0 || bullets[bulletIndex][4] > 24) && bullets[bulletIndex][1] != BULLET_FIRE) {
                    if (bullets[bulletIndex][4] > 24) {
                        swordActive = false;
                        flashMode = 0;
                    }
                    bullets[bulletIndex][0] = 0;
                }
            }
        }
    }

    /**
     * Subtracts damage. At 0 or below, a life is lost, health refills to 20, power drops back to
     * the sword wave, and the death sequence starts at heroAction 2. Losing the last life opens
     * the result screen. Example: health 3 hit by a bomb (5) gives -2, so lives drops by one. The
     * method always returns true.
     */
    private boolean damageHero(int damage) {
        health = (byte) (health - damage);
        if (health <= 0) {
            lives--;
            heroAction = 2;
            health = 20;
            heroPower = 0;
            if (lives <= 0) {
                setState(STATE_RESULT);
            }
        } else {
            heroAction = 1;
        }
        return true;
    }

    /**
     * Synchronized with the tick in updateState, so an init does not run in the middle of an
     * update. previousState is taken before the switch, so setState(previousState) overwrites it.
     * Going from pause to help and back leaves previousState at STATE_STORY; resuming still skips
     * the reset in startGame, because that value is not STATE_MAIN_MENU.
     */
    private synchronized void setState(byte state) {
        previousState = this.state;
        this.state = state;
        switch (this.state) {
            case STATE_SPLASH:
                initSplash();
                break;
            case STATE_SPLASH_SCREEN:
                initSplashScreen();
                break;
            case STATE_LOGO:
                initIntro();
                break;
            case STATE_MAIN_MENU:
                initMainMenu();
                break;
            case STATE_GAME:
                startGame();
                break;
            case STATE_SETTINGS:
                initSettings();
                break;
            case STATE_STORY:
                loadItemImages();
                break;
            case STATE_ABOUT:
                initAboutScreen();
                break;
            case STATE_RESULT:
                initResult();
                break;
            case STATE_PAUSE:
                initPauseMenu();
                break;
        }
    }

    /**
     * Picks the step that brings an enemy at screen point (x, y) closer to the hero, along the
     * axis with the larger gap; a tie goes to the vertical step. Example: enemy at (120, 40), hero
     * at (60, 100): both gaps are 60, so the result is DIR_DOWN. When x or y equals the hero's, no
     * case matches, and the result is the opposite of the hero's facing.
     */
    private int directionTo(int x, int y) {
        if (x > heroX && y < heroY) {
            return x - heroX > heroY - y ? DIR_LEFT : DIR_DOWN;
        }
        if (x < heroX && y < heroY) {
            return heroX - x > heroY - y ? DIR_RIGHT : DIR_DOWN;
        }
        if (x > heroX && y > heroY) {
            return x - heroX > y - heroY ? DIR_LEFT : DIR_UP;
        }
        if (x < heroX && y > heroY) {
            return heroX - x > y - heroY ? DIR_RIGHT : DIR_UP;
        }
        return -heroDirection;
    }

    /**
     * Takes the first slot whose timer is 0 or below, which is either a free slot or the -1 marker
     * itself. Claiming a slot at or past the end moves the marker one slot on, if the pool has
     * room. Timer 5 gives five frames in paintExplosions. With all 11 slots busy, no explosion is
     * shown.
     */
    private void spawnExplosion(int x, int y) {
        int slot = 0;
        while (slot < explosions.length) {
            if (explosions[slot][0] <= 0) {
                if (slot >= explosionEnd) {
                    explosionEnd = (byte) (slot + 1);
                    if (explosionEnd < explosions.length) {
                        explosions[slot + 1][0] = -1;
                    }
                }
                explosions[slot][0] = 5;
                explosions[slot][1] = x;
                explosions[slot][2] = y;
                return;
            }
            slot++;
        }
    }

    /**
     * Claims the first slot that is not live (free or marker) and moves the marker on, as
     * spawnExplosion does. Shots 0 to 2 start 16 px ahead of (x, y) in their direction; the other
     * types start at (x, y). With all 40 slots live, the shot is dropped.
     */
    private void spawnBullet(int type, int x, int y, int direction) {
        int bulletSlot = 0;
        while (bulletSlot < bullets.length) {
            if (bullets[bulletSlot][0] == 1) {
                bulletSlot++;
            } else {
                if (bulletSlot >= bulletEnd) {
                    bulletEnd = (byte) (bulletSlot + 1);
                    if (bulletEnd < bullets.length) {
                        bullets[bulletSlot + 1][0] = 2;
                    }
                }
                bullets[bulletSlot][0] = 1;
                bullets[bulletSlot][1] = type;
                bullets[bulletSlot][4] = direction;
                switch (type) {
                    case BULLET_SWORD_WAVE:
                    case BULLET_THUNDERBOLT:
                    case BULLET_FIREBALL:
                        switch (direction) {
                            case DIR_UP:
                                bullets[bulletSlot][2] = x;
                                bullets[bulletSlot][3] = y - 16;
                                return;
                            case DIR_LEFT:
                                bullets[bulletSlot][2] = x - 16;
                                bullets[bulletSlot][3] = y;
                                return;
                            case DIR_RIGHT:
                                bullets[bulletSlot][2] = x + 16;
                                bullets[bulletSlot][3] = y;
                                return;
                            case DIR_DOWN:
                                bullets[bulletSlot][2] = x;
                                bullets[bulletSlot][3] = y + 16;
                                return;
                            default:
                                return;
                        }
                    case BULLET_FIRE:
                    case BULLET_SWORD:
                    case BULLET_ENEMY_SHOT1:
                    case BULLET_LIGHTNING:
                    case BULLET_BOMB:
                    case BULLET_SMALL_BOMB:
                    case BULLET_BEAM:
                        bullets[bulletSlot][2] = x;
                        bullets[bulletSlot][3] = y;
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Spawns one enemy of type chapter-1 or chapter at a random grid point, trying up to three
     * times. The points are x and y of 37, 87 or 137 on screen, and chapter 2 uses the top row
     * only. If every try lands on a tile where isSolid is true, no enemy appears this time.
     */
    private void spawnEnemy() {
        // Chapter 1 gives type 0 or 1, and chapter 2 gives type 1 or 2.
        int enemyType = randomInt(chapter - 1, chapter);
        int enemySlot = 0;
        while (enemySlot < enemies.length) {
            if (enemies[enemySlot][0] == 0 || enemies[enemySlot][0] == 2) {
                boolean retry = true;
                byte attempts = 0;
                while (retry) {
                    int spawnIndex = 0;
                    if (chapter != 2) {
                        spawnIndex = randomInt(0, 8);
                    } else {
                        spawnIndex = randomInt(0, 2);
                    }
                    attempts++;

                    switch (spawnIndex) {
                        case 0:
                            // Grid points are screen positions, turned into map positions by
                            // subtracting the offsets. Example: with offsetX -32, case 4 gives map
                            // (119, 87), which is tile column 7, row 5.
                            enemies[enemySlot][3] = 37 - offsetX;
                            enemies[enemySlot][4] = 37 - offsetY;
                            break;
                        case 1:
                            enemies[enemySlot][3] = 87 - offsetX;
                            enemies[enemySlot][4] = 37 - offsetY;
                            break;
                        case 2:
                            enemies[enemySlot][3] = 137 - offsetX;
                            enemies[enemySlot][4] = 37 - offsetY;
                            break;
                        case 3:
                            enemies[enemySlot][3] = 37 - offsetX;
                            enemies[enemySlot][4] = 87 - offsetY;
                            break;
                        case 4:
                            enemies[enemySlot][3] = 87 - offsetX;
                            enemies[enemySlot][4] = 87 - offsetY;
                            break;
                        case 5:
                            enemies[enemySlot][3] = 137 - offsetX;
                            enemies[enemySlot][4] = 87 - offsetY;
                            break;
                        case 6:
                            enemies[enemySlot][3] = 37 - offsetX;
                            enemies[enemySlot][4] = 137 - offsetY;
                            break;
                        case 7:
                            enemies[enemySlot][3] = 87 - offsetX;
                            enemies[enemySlot][4] = 137 - offsetY;
                            break;
                        case 8:
                            enemies[enemySlot][3] = 137 - offsetX;
                            enemies[enemySlot][4] = 137 - offsetY;
                            break;
                    }

                    // A tile where isSolid is false ends the retries. The third try ends them
                    // either way.
                    if (!isSolid(mapData[enemies[enemySlot][4] / 16][enemies[enemySlot][3] / 16])) {
                        retry = false;
                    }

                    if (attempts >= 3) {
                        break;
                    }
                }

                // retry is still true only when all three tries landed on blocked tiles. The slot
                // then keeps its old status.
                if (retry) {
                    return;
                }

                if (enemySlot >= enemyEnd) {
                    enemyEnd = (byte) (enemySlot + 1);
                    if (enemyEnd < enemies.length) {
                        enemies[enemyEnd][0] = 2;
                    }
                }

                // Status 3 starts the spawn flash. The attack countdown starts full, so a type 0
                // enemy first attacks 20 ticks after it appears.
                enemies[enemySlot][0] = 3;
                enemies[enemySlot][1] = enemyType;
                enemies[enemySlot][2] = enemySpecs[enemyType][0];
                enemies[enemySlot][5] = DIR_UP;
                enemies[enemySlot][6] = enemySpecs[enemyType][5];
                return;
            }
            enemySlot++;
        }
    }

    /**
     * Drops a random item where an enemy died. Nothing drops if isSolid is true for that tile,
     * or if the used range already spans all 10 slots; free slots inside the range are not reused
     * in that case.
     */
    private void spawnItem(int x, int y) {
        // Tile row and column from the map point; the point must lie inside the map.
        byte tile = mapData[y / 16][x / 16];

        if (itemEnd == items.length || isSolid(tile)) {
            return;
        }

        int slot = 0;
        while (slot < items.length) {
            if (items[slot][0] == 0 || items[slot][0] == 2) {
                if (slot >= itemEnd) {
                    itemEnd = (byte) (slot + 1);
                    if (itemEnd < items.length) {
                        items[slot + 1][0] = 2;
                    }
                }

                // The roll of 0..32 weights the drop. Out of 33: life 2, health 10, ring 5, holy
                // light 4, petrify 3, then power kinds 5, 6 and 7 with 4, 3 and 2. A count already
                // at 99 turns a life or charge drop into health.
                int roll = randomInt(0, 32);
                // A status of -90 gives the item a life of 90 paints. paintItems counts the status
                // up, and at 0 the slot is free again.
                items[slot][0] = -90;

                if (roll == 0 || roll == 1) {
                    items[slot][1] = lives >= 99 ? 1 : 0;
                } else if (roll >= 2 && roll <= 11) {
                    items[slot][1] = 1;
                } else if (roll >= 12 && roll <= 16) {
                    if (itemCounts[WEAPON_MAGIC_RING] >= 99) {
                        items[slot][1] = 1;
                    } else {
                        items[slot][1] = 2;
                    }
                } else if (roll >= 17 && roll <= 20) {
                    if (itemCounts[WEAPON_HOLY_LIGHT] >= 99) {
                        items[slot][1] = 1;
                    } else {
                        items[slot][1] = 3;
                    }
                } else if (roll >= 21 && roll <= 23) {
                    if (itemCounts[WEAPON_PETRIFY] >= 99) {
                        items[slot][1] = 1;
                    } else {
                        items[slot][1] = 4;
                    }
                } else if (roll >= 24 && roll <= 27) {
                    items[slot][1] = 5;
                } else if (roll >= 28 && roll <= 30) {
                    items[slot][1] = 6;
                } else {
                    items[slot][1] = 7;
                }

                items[slot][2] = x;
                items[slot][3] = y;
                return;
            }
            slot++;
        }
    }

    /**
     * Magic works only in the normal and just-hit actions, not during death or blink. A weapon
     * spends a charge only when it can start: the ring needs a cooldown of 0 or below, the holy
     * light needs no blade active, and petrify needs no petrify running. Shots start at the hero's
     * map position with direction 0, so their slot 4 counts ticks.
     */
    private void useWeapon() {
        if (heroAction != 0 && heroAction != 1) {
            return;
        }

        switch (weapon) {
            case WEAPON_MAGIC_RING:
                if (itemCounts[WEAPON_MAGIC_RING] > 0 && fireCooldown <= 0) {
                    itemCounts[WEAPON_MAGIC_RING]--;
                    fireCooldown = 54;
                    spawnBullet(BULLET_FIRE, heroX - offsetX, heroY - offsetY, 0);
                }
                break;
            case WEAPON_HOLY_LIGHT:
                if (itemCounts[WEAPON_HOLY_LIGHT] > 0 && !swordActive) {
                    itemCounts[WEAPON_HOLY_LIGHT]--;
                    swordActive = true;
                    spawnBullet(BULLET_SWORD, heroX - offsetX, heroY - offsetY, 0);
                }
                break;
            case WEAPON_PETRIFY:
                if (itemCounts[WEAPON_PETRIFY] > 0 && petrifyTimer == 0) {
                    itemCounts[WEAPON_PETRIFY]--;
                    petrifyTimer = 60;
                }
                break;
        }
    }

    /**
     * Returns a value from min to max inclusive, because the modulo gives max - min + 1 possible
     * offsets. Example: randomInt(-4, 4) gives one of 9 values from -4 to 4.
     */
    private int randomInt(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Draws a title and a fixed list of lines, centred and 18 px apart from y 40.
     */
    private void paintAbout(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("关于", screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        String[] lines = new String[]{
                "开发商：",
                "示例工作室",
                "",
                "",
                "",
                "",
                "",
                ""
        };
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int line = 0; line < lines.length; line++) {
            g.drawString(lines[line], screenWidth >> 1, 40 + line * 18, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Clips to the strip below playHeight. The white 60-px bar is drawn first, and the red part
     * over it starts 3 px further right for each missing point; hudImage then covers the strip.
     * Example: health 14 draws red from x 23, 42 px wide. The magic icon is the 12-px cell at
     * weapon x 12 of magicImage, and the two numbers are lives and the current weapon's charges.
     */
    private void paintHud(Graphics g) {
        g.setClip(0, playHeight, screenWidth, screenHeight - playHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(5, 190, 60, 8);
        g.setColor(0xFF0000);
        g.fillRect(5 + (20 - health) * 3, 190, 60 - (20 - health) * 3, 8);
        g.drawImage(hudImage, 0, playHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(136, 184, 12, 16);
        g.drawImage(magicImage, 136 - weapon * 12, 184, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, 128, 188, lives);
        drawNumber(g, 163, 188, itemCounts[weapon]);
    }

    /**
     * Walks the bullets up to the marker and draws each live one, clipped to its cell. Some cases
     * also change state: the fire ring's life ticks down, the ring and holy light are re-pinned to
     * the hero, the holy light's counter gets extra steps and sets flashMode, and enemy shots swap
     * type. These effects run once per paint.
     */
    private void paintBullets(Graphics g) {
        int bulletIndex = 0;
        while (bulletIndex < bullets.length && bullets[bulletIndex][0] != 2) {
            if (bullets[bulletIndex][0] == 1) {
                switch (bullets[bulletIndex][1]) {
                    case BULLET_SWORD_WAVE:
                    case BULLET_THUNDERBOLT:
                    case BULLET_FIREBALL:
                        // Frame chosen by direction. Because the clip starts size/2 left of the
                        // centre, the x shift of frame x size/2 exposes the cell at (frame - 1) x
                        // size/2. Example with size 8: DIR_UP uses frame 3 and shows the cell at x
                        // 8, so the cells for down, up, left and right sit at 0, 8, 16 and 24.
                        int frame = 0;
                        switch (bullets[bulletIndex][4]) {
                            case DIR_UP:
                                frame = 3;
                                break;
                            case DIR_LEFT:
                                frame = 5;
                                break;
                            case DIR_RIGHT:
                                frame = 7;
                                break;
                            case DIR_DOWN:
                                frame = 1;
                                break;
                        }
                        g.setClip(bullets[bulletIndex][2] + offsetX - bulletSpecs[0][2] / 2, bullets[bulletIndex][3] + offsetY - bulletSpecs[0][2] / 2, bulletSpecs[bullets[bulletIndex][1]][2], bulletSpecs[bullets[bulletIndex][1]][2]);
                        g.drawImage(attackImages[bullets[bulletIndex][1]], bullets[bulletIndex][2] + offsetX - frame * bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY, Graphics.LEFT | Graphics.VCENTER);
                        break;
                    case BULLET_FIRE:
                        // The ring is drawn around the hero in screen space, through a 40-px clip,
                        // with frame fireCooldown % 3. Example: fireCooldown 53 after the
                        // decrement selects the third 40-px frame, at x 80.
                        g.setClip(heroX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, heroY - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bulletSpecs[bullets[bulletIndex][1]][2], bulletSpecs[bullets[bulletIndex][1]][2]);
                        // This is the fire ring's per-tick countdown. updateBullets ends the
                        // ring once it reaches 0.
                        fireCooldown = --fireCooldown < 0 ? 0 : fireCooldown;
                        g.drawImage(fireImage, heroX - bulletSpecs[bullets[bulletIndex][1]][2] / 2 - fireCooldown % 3 * bulletSpecs[bullets[bulletIndex][1]][2], heroY - bulletSpecs[bullets[bulletIndex][1]][2] / 2, Graphics.TOP | Graphics.LEFT);
                        // Re-pins the ring to the hero in map space, so updateBullets tests hits
                        // where the ring is drawn.
                        bullets[bulletIndex][2] = heroX - offsetX;
                        bullets[bulletIndex][3] = heroY - offsetY;
                        break;
                    case BULLET_SWORD:
                        // Below 9, the blade is drawn at the hero from cells of swordImage chosen
                        // by the counter, and its slot is re-pinned to the hero in map space.
                        if (bullets[bulletIndex][4] < 9) {
                            g.setClip(heroX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, heroY - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bulletSpecs[bullets[bulletIndex][1]][2], bulletSpecs[bullets[bulletIndex][1]][2]);
                            bullets[bulletIndex][2] = heroX - offsetX;
                            bullets[bulletIndex][3] = heroY - offsetY;
                            // updateBullets also adds one each tick, so counter values 1, 2
                            // and 3 advance twice per tick.
                            if (bullets[bulletIndex][4] == 0 || bullets[bulletIndex][4] == 1 || bullets[bulletIndex][4] == 2) {
                                g.drawImage(swordImage, heroX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, heroY - bulletSpecs[bullets[bulletIndex][1]][2] / 2 - bullets[bulletIndex][4] * bulletSpecs[bullets[bulletIndex][1]][2], Graphics.TOP | Graphics.LEFT);
                                if (bullets[bulletIndex][4] == 1 || bullets[bulletIndex][4] == 2) {
                                    bullets[bulletIndex][4]++;
                                }
                            } else if (bullets[bulletIndex][4] == 3) {
                                bullets[bulletIndex][4]++;
                                g.drawImage(swordImage, heroX - bullets[bulletIndex][4] * bulletSpecs[bullets[bulletIndex][1]][2] / 2, heroY - bulletSpecs[bullets[bulletIndex][1]][2] / 2 - 2 * bulletSpecs[bullets[bulletIndex][1]][2], Graphics.TOP | Graphics.LEFT);
                            } else if (bullets[bulletIndex][4] == 4 || bullets[bulletIndex][4] == 5 || bullets[bulletIndex][4] == 6) {
                                g.drawImage(swordImage, heroX - 5 * bulletSpecs[bullets[bulletIndex][1]][2] / 2, heroY - bulletSpecs[bullets[bulletIndex][1]][2] / 2 - (6 - bullets[bulletIndex][4]) * bulletSpecs[bullets[bulletIndex][1]][2], Graphics.TOP | Graphics.LEFT);
                            } else if (bullets[bulletIndex][4] == 7) {
                                g.drawImage(swordImage, heroX - 3 * bulletSpecs[bullets[bulletIndex][1]][2] / 2, heroY - bulletSpecs[bullets[bulletIndex][1]][2] / 2, Graphics.TOP | Graphics.LEFT);
                            } else if (bullets[bulletIndex][4] == 8) {
                                g.drawImage(swordImage, heroX - 3 * bulletSpecs[bullets[bulletIndex][1]][2] / 2, heroY - 3 * bulletSpecs[bullets[bulletIndex][1]][2] / 2, Graphics.TOP | Graphics.LEFT);
                            }

                            // The flash colour cycles with the counter: remainder 0 is red, 1
                            // white and 2 black. paintMap fills that colour over the map.
                            if (bullets[bulletIndex][4] % 3 == 0) {
                                flashMode = 1;
                            } else if (bullets[bulletIndex][4] % 3 == 1) {
                                flashMode = 2;
                            } else if (bullets[bulletIndex][4] % 3 == 2) {
                                flashMode = 3;
                            }
                        } else {
                            // From counter 9 the blade splits: the flash stops, and eight pieces
                            // fly out (counter - 8) x 16 px per axis. Each piece is the matching
                            // cell of a 3 x 3 grid of 20-px cells in swordImage. The clip starts
                            // size/2 before the piece centre and the image starts (col x 2 + 1) x
                            // size/2 before it, exposing the cell at col x 20.
                            flashMode = 0;
                            for (int subIndex = 0; subIndex < 9; subIndex++) {
                                if (subIndex != 4) {
                                    g.setClip(bullets[bulletIndex][2] + offsetX + (bullets[bulletIndex][4] - 8) * bulletSpecs[bullets[bulletIndex][1]][0] * (subIndex % 3 - 1) - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY + (bullets[bulletIndex][4] - 8) * bulletSpecs[bullets[bulletIndex][1]][0] * (subIndex / 3 - 1) - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bulletSpecs[bullets[bulletIndex][1]][2], bulletSpecs[bullets[bulletIndex][1]][2]);
                                    g.drawImage(swordImage, bullets[bulletIndex][2] + offsetX + (bullets[bulletIndex][4] - 8) * bulletSpecs[bullets[bulletIndex][1]][0] * (subIndex % 3 - 1) - bulletSpecs[bullets[bulletIndex][1]][2] * (subIndex % 3 * 2 + 1) / 2, bullets[bulletIndex][3] + offsetY + (bullets[bulletIndex][4] - 8) * bulletSpecs[bullets[bulletIndex][1]][0] * (subIndex / 3 - 1) - bulletSpecs[bullets[bulletIndex][1]][2] * (subIndex / 3 * 2 + 1) / 2, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        break;
                    case BULLET_ENEMY_SHOT1:
                        g.setClip(bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bulletSpecs[bullets[bulletIndex][1]][2], bulletSpecs[bullets[bulletIndex][1]][2]);
                        g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - bulletSpecs[bullets[bulletIndex][1]][2] / 2, Graphics.LEFT | Graphics.VCENTER);
                        // Enemy shot types 5 and 6 swap on every paint to alternate their two
                        // frames. Both rows of bulletSpecs are equal, so hits are unaffected.
                        bullets[bulletIndex][1] = BULLET_ENEMY_SHOT2;
                        break;
                    case BULLET_ENEMY_SHOT2:
                        g.setClip(bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bulletSpecs[bullets[bulletIndex][1]][2], bulletSpecs[bullets[bulletIndex][1]][2]);
                        g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY + bulletSpecs[bullets[bulletIndex][1]][2] / 2, Graphics.LEFT | Graphics.VCENTER);
                        bullets[bulletIndex][1] = BULLET_ENEMY_SHOT1;
                        break;
                    // Lightning uses 16-px cells: the second cell for vertical flight and the
                    // first for horizontal.
                    case BULLET_LIGHTNING:
                        switch (bullets[bulletIndex][4]) {
                            case DIR_UP:
                            case DIR_DOWN:
                                g.setClip(bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bulletSpecs[bullets[bulletIndex][1]][2], bulletSpecs[bullets[bulletIndex][1]][2]);
                                g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX - 3 * bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY, Graphics.LEFT | Graphics.VCENTER);
                                break;
                            case DIR_LEFT:
                            case DIR_RIGHT:
                                g.setClip(bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bulletSpecs[bullets[bulletIndex][1]][2], bulletSpecs[bullets[bulletIndex][1]][2]);
                                g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY, Graphics.LEFT | Graphics.VCENTER);
                                break;
                        }
                        break;
                    case BULLET_SMALL_BOMB:
                        // the boss shot grows with the boss's attack countdown
                        switch (enemies[0][6]) {
                            // Each case shows one band of a tall strip. Countdown 14-15 shows rows
                            // 0..20, 12-13 rows 21..56, 10-11 rows 57..99, and below 10 rows
                            // 100..199. The countdown is reset to 15 when the bomb drops, so the
                            // band grows from 21 to 100 px tall as the countdown falls.
                            case 10:
                            case 11:
                                g.setClip(bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - 21, bulletSpecs[bullets[bulletIndex][1]][2], 43);
                                g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - 21 - 57, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 12:
                            case 13:
                                g.setClip(bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - 18, bulletSpecs[bullets[bulletIndex][1]][2], 36);
                                g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - 18 - 21, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 14:
                            case 15:
                                g.setClip(bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - 11, bulletSpecs[bullets[bulletIndex][1]][2], 21);
                                g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - 11, Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                g.setClip(bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - 30, bulletSpecs[bullets[bulletIndex][1]][2], 100);
                                g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2] / 2, bullets[bulletIndex][3] + offsetY - 30 - 100, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                        break;
                    // The beam is 34 px wide and 176 px tall from its top. The parity of the boss
                    // countdown alternates between two 34-px columns of bulletImage.
                    case BULLET_BEAM:
                        g.setClip(bullets[bulletIndex][2] + offsetX, bullets[bulletIndex][3] + offsetY, bulletSpecs[bullets[bulletIndex][1]][2], 176);
                        if (enemies[0][6] % 2 == 0) {
                            g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX, bullets[bulletIndex][3] + offsetY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(bulletImage, bullets[bulletIndex][2] + offsetX - bulletSpecs[bullets[bulletIndex][1]][2], bullets[bulletIndex][3] + offsetY, Graphics.TOP | Graphics.LEFT);
                        }
                        break;
                }
            }
            bulletIndex++;
        }
    }

    /**
     * Compacts the used range as updateBullets does, but with -1 as the marker. Each live timer
     * counts down before drawing, so the frame index runs 4 to 0. Frames are 30-px cells at timer
     * x 30, so an explosion plays right to left over five paints, and its slot is free once the
     * timer is 0.
     */
    private void paintExplosions(Graphics g) {
        int nextEnd = 0;
        int i = 0;
        while (i < explosions.length) {
            if (explosions[i][0] == -1) {
                explosionEnd = (byte) nextEnd;
                explosions[nextEnd][0] = -1;
                break;
            }
            if (explosions[i][0] == 0) {
                nextEnd = i;
            } else {
                nextEnd = i + 1;
                explosions[i][0]--;
                g.setClip(explosions[i][1] - 15 + offsetX, explosions[i][2] - 15 + offsetY, 30, 30);
                g.drawImage(effectImage, explosions[i][1] - 15 - explosions[i][0] * 30 + offsetX, explosions[i][2] - 15 + offsetY, Graphics.TOP | Graphics.LEFT);
            }
            i++;
        }
    }

    /**
     * Draws enemies up to the marker. Statuses 4 and 6 are skipped, so the flash after a spawn or
     * hit shows as a blink. Walk statuses -1..-3 pick sprite rows 0..2, and attack status 1 picks
     * row 3 outside a boss fight.
     */
    private void paintEnemies(Graphics g) {
        int enemy = 0;
        while (enemy < enemies.length && enemies[enemy][0] != 2) {
            switch (enemies[enemy][0]) {
                case -3:
                case -2:
                case -1:
                case 1:
                case 3:
                case 5:
                    g.setClip(enemies[enemy][3] + offsetX - enemySpecs[enemies[enemy][1]][3] / 2, enemies[enemy][4] + offsetY - enemySpecs[enemies[enemy][1]][4] / 2, enemySpecs[enemies[enemy][1]][3], enemySpecs[enemies[enemy][1]][4]);
                    int spriteRow = 0;
                    if (enemies[enemy][0] < 0) {
                        spriteRow = -1 * (enemies[enemy][0] + 1);
                    } else if (enemies[enemy][0] == 1 && !bossActive) {
                        spriteRow = 3;
                    }
                    // Outside chapter 2, each direction uses a column of the sheet, w px wide: up
                    // the second, left the third, right the first drawn mirrored, down the first.
                    // enemyImages is indexed type - chapter + 1, which gives 0 for the lower type
                    // and 1 for the higher.
                    if (chapter != 2) {
                        switch (enemies[enemy][5]) {
                            case DIR_UP:
                                g.drawImage(enemyImages[enemies[enemy][1] - chapter + 1], enemies[enemy][3] + offsetX - 3 * enemySpecs[enemies[enemy][1]][3] / 2, enemies[enemy][4] + offsetY - (2 * spriteRow + 1) * enemySpecs[enemies[enemy][1]][4] / 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case DIR_LEFT:
                                g.drawImage(enemyImages[enemies[enemy][1] - chapter + 1], enemies[enemy][3] + offsetX - 5 * enemySpecs[enemies[enemy][1]][3] / 2, enemies[enemy][4] + offsetY - (2 * spriteRow + 1) * enemySpecs[enemies[enemy][1]][4] / 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case DIR_RIGHT:
                                directGraphics.drawImage(enemyImages[enemies[enemy][1] - chapter + 1], enemies[enemy][3] + offsetX - enemySpecs[enemies[enemy][1]][3] / 2, enemies[enemy][4] + offsetY - (2 * spriteRow + 1) * enemySpecs[enemies[enemy][1]][4] / 2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                break;
                            case DIR_DOWN:
                                g.drawImage(bossActive ? enemyImages[0] : enemyImages[enemies[enemy][1] - chapter + 1], enemies[enemy][3] + offsetX - enemySpecs[enemies[enemy][1]][3] / 2, enemies[enemy][4] + offsetY - (2 * spriteRow + 1) * enemySpecs[enemies[enemy][1]][4] / 2, Graphics.TOP | Graphics.LEFT);
                                // In a boss fight, the effect sprite is overlaid just before an
                                // attack (countdown 1..3) and just after one (countdown within 2
                                // of its full period).
                                if (((enemies[enemy][6] <= 3 && enemies[enemy][6] >= 1) || (enemies[enemy][6] <= enemySpecs[enemies[enemy][1]][5] && enemies[enemy][6] >= enemySpecs[enemies[enemy][1]][5] - 2)) && bossActive) {
                                    g.drawImage(enemyImages[1], enemies[enemy][3] + offsetX + 13 - enemySpecs[enemies[enemy][1]][3] / 2, enemies[enemy][4] + offsetY + 23 - (2 * spriteRow + 1) * enemySpecs[enemies[enemy][1]][4] / 2, Graphics.TOP | Graphics.LEFT);
                                }
                                break;
                        }
                    } else {
                        g.drawImage(bossActive ? enemyImages[0] : enemyImages[enemies[enemy][1] - chapter + 1], enemies[enemy][3] + offsetX - enemySpecs[enemies[enemy][1]][3] / 2, enemies[enemy][4] + offsetY - (bossActive ? 1 : 2 * spriteRow + 1) * enemySpecs[enemies[enemy][1]][4] / 2, Graphics.TOP | Graphics.LEFT);
                        // Chapter 2's boss shows its effect for four ticks after each attack, once
                        // the entrance scroll has finished (offsetY 0). The parity of spriteRow
                        // picks one of two bands of the effect image.
                        if (enemies[enemy][6] <= enemySpecs[enemies[enemy][1]][5] && enemies[enemy][6] >= enemySpecs[enemies[enemy][1]][5] - 3 && bossActive && offsetY == 0) {
                            if (spriteRow % 2 == 0) {
                                g.setClip(enemies[enemy][3] + offsetX - 30, enemies[enemy][4] + offsetY + 16, 60, 34);
                                g.drawImage(enemyImages[1], enemies[enemy][3] + offsetX - 30, enemies[enemy][4] + offsetY + 16, Graphics.TOP | Graphics.LEFT);
                                break;
                            } else {
                                g.setClip(enemies[enemy][3] + offsetX - 30, enemies[enemy][4] + offsetY + 16, 60, 53);
                                g.drawImage(enemyImages[1], enemies[enemy][3] + offsetX - 30, enemies[enemy][4] + offsetY + 16 - 34, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                        }
                    }
                    break;

            }
            enemy++;
        }
        // Boss health bar: bossBloodImage frames a 60-px bar at x 36, and black covers the lost
        // share from the right. Example: an 80-hp boss at 40 hp gets black from x 66, 30 px wide.
        // Negative hp is clamped so the black start does not move left of x 0.
        if (bossActive && offsetY == 0) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(bossBloodImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (enemies[0][2] * 60 / enemySpecs[chapter + 3][0] <= -36) {
                enemies[0][2] = -36 * enemySpecs[chapter + 3][0] / 60;
            }
            g.setColor(0);
            g.fillRect(36 + enemies[0][2] * 60 / enemySpecs[chapter + 3][0], 4, 60 - enemies[0][2] * 60 / enemySpecs[chapter + 3][0], 5);
        }
    }

    /**
     * Layers are drawn back to front, so enemies cover the hero and explosions cover bullets. The
     * HUD clips to the strip below the play area. The final full clip leaves the next paint
     * unclipped.
     */
    private void paintGame(Graphics g) {
        if (chapterIntro) {
            paintChapterTitle(g);
        } else {
            paintMap(g);
            paintItems(g);
            paintHero(g);
            paintEnemies(g);
            paintBullets(g);
            paintExplosions(g);
            paintHud(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Four entries, 25 px apart. The cursor is the 15 x 13 cell at x 15 of cursorImage, drawn
     * beside the entry at cursor.
     */
    private void paintPauseMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("返回游戏", screenWidth >> 1, 65, Graphics.TOP | Graphics.HCENTER);
        g.drawString("游戏设置", screenWidth >> 1, 90, Graphics.TOP | Graphics.HCENTER);
        g.drawString("游戏帮助", screenWidth >> 1, 115, Graphics.TOP | Graphics.HCENTER);
        g.drawString("回主菜单", screenWidth >> 1, 140, Graphics.TOP | Graphics.HCENTER);
        g.setClip(40, 68 + cursor * 25, 15, 13);
        g.drawImage(cursorImage, 25, 68 + cursor * 25, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows whichever of the pass or over images initResult loaded.
     */
    private void paintResult(Graphics g) {
        g.drawImage(resultImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 13 x 15 cell of godImage beside the hero, placed by facing in chapters 1 and 3 and
     * at a fixed spot in chapter 2. The row is (2 - heroPower) x 15, so power 2 uses the top row
     * and power 0 the row at 30. animFrame bobs it by -2..2 px.
     */
    private void paintHeroEffect(Graphics g) {
        switch (chapter) {
            case 1:
            case 3:
                switch (heroDirection) {
                    case DIR_UP:
                        g.setClip(heroX, heroY - 8 + animFrame, 13, 15);
                        g.drawImage(godImage, heroX, heroY - 8 + animFrame - (2 - heroPower) * 15, Graphics.TOP | Graphics.LEFT);
                        break;
                    case DIR_LEFT:
                        g.setClip(heroX + 14, heroY - 24 + animFrame, 13, 15);
                        g.drawImage(godImage, heroX + 14, heroY - 24 + animFrame - (2 - heroPower) * 15, Graphics.TOP | Graphics.LEFT);
                        break;
                    case DIR_RIGHT:
                        g.setClip(heroX - 24, heroY - 24 + animFrame, 13, 15);
                        g.drawImage(godImage, heroX - 24, heroY - 24 + animFrame - (2 - heroPower) * 15, Graphics.TOP | Graphics.LEFT);
                        break;
                    case DIR_DOWN:
                        g.setClip(heroX - 14, heroY - 28 + animFrame, 13, 15);
                        g.drawImage(godImage, heroX - 14, heroY - 28 + animFrame - (2 - heroPower) * 15, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                break;
            case 2:
                g.setClip(heroX, heroY - 8 + animFrame, 13, 15);
                g.drawImage(godImage, heroX, heroY - 8 + animFrame - (2 - heroPower) * 15, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    private void paintHelpText(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("帮助", screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        String[] lines = new String[]{
                "宙斯之子珀耳修斯接受了智",
                "慧女神雅典娜的考验去取美",
                "杜莎的头颅，英勇的珀耳修",
                "斯杀死了丑陋的美杜莎，并",
                "且从海怪手上拯救了美丽的",
                "少女安德洛美达，他的壮举",
                "赢得了埃塞俄比亚国王，王",
                "后和全国人民的敬意，也赢",
                "得了安德洛美达的芳心。",
                " ",
                "操作说明：",
                "上键/2键：向上移动",
                "下键/8键：向下移动",
                "左键/4键：向左移动",
                "右键/6键：向右移动",
                "中键/5键：普通攻击",
                "1键/3键：魔法切换",
                "7键/9键：释放魔法",
                "左软键：确定/菜单",
                "右软键：取消/返回",
                " ",
                "道具说明",
                "     增加主角生命值",
                "     增加主角一半血",
                "     增加火环魔法",
                "     增加圣光魔法",
                "     增加石化魔法",
                "     主角变为剑气攻击",
                "     主角变为闪电攻击",
                "     主角变为火球攻击"
        };
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        for (int line = cursor; line < cursor + 10; line++) {
            g.drawString(lines[line], 10, 30 + (line - cursor) * 18, Graphics.TOP | Graphics.LEFT);
            if (line >= 22) {
                g.setClip(10, 30 + (line - cursor) * 18, 15, 15);
                g.drawImage(itemImages[line - 22], 10, 30 + (line - cursor) * 18, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    /**
     * Actions 0, 15, 17 and 19 draw the walking sprite, and 1, 16, 18 and 20 draw no hero, so the
     * blink alternates. Actions 2..9 show four fixed poses twice over (none in chapter 2), and
     * 10..14 show nothing. The god effect is drawn only for actions 0, 1 and 15 to 20, because the
     * other cases return early.
     */
    private void paintHero(Graphics g) {
        switch (heroAction) {
            case 0:
            case 15:
            case 17:
            case 19:
                switch (chapter) {
                    case 1:
                    case 3:
                        switch (heroDirection) {
                            case DIR_UP:
                                // Hero sheet with 18-px columns and 32-px rows, where the row
                                // comes through frameOrder. Up uses column 1 and down column 0.
                                // Left and right use 36-px-wide clips, so the side poses span two
                                // columns, and right is drawn mirrored.
                                g.setClip(heroX - 9, heroY - 16, 18, 32);
                                g.drawImage(heroImage, heroX - 9 - 18, heroY - 16 - frameOrder[heroFrame] * 32, Graphics.TOP | Graphics.LEFT);
                                break;
                            case DIR_LEFT:
                                g.setClip(heroX - 9 - 18, heroY - 16, 36, 32);
                                g.drawImage(heroImage, heroX - 9 - 54, heroY - 16 - frameOrder[heroFrame] * 32, Graphics.TOP | Graphics.LEFT);
                                break;
                            case DIR_RIGHT:
                                g.setClip(heroX - 9, heroY - 16, 36, 32);
                                directGraphics.drawImage(heroImage, heroX - 9, heroY - 16 - frameOrder[heroFrame] * 32, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                                break;
                            case DIR_DOWN:
                                g.setClip(heroX - 9, heroY - 16, 18, 32);
                                g.drawImage(heroImage, heroX - 9, heroY - 16 - frameOrder[heroFrame] * 32, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                        break;
                    case 2:
                        // Chapter 2 uses a 60 x 45 sprite with a single column of frames.
                        g.setClip(heroX - 30, heroY - 22, 60, 45);
                        g.drawImage(heroImage, heroX - 30, heroY - 22 - frameOrder[heroFrame] * 45, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                break;
            case 1:
            case 16:
            case 18:
            case 20:
                break;
            case 2:
            case 6:
                if (chapter != 2) {
                    g.setClip(heroX - 9, heroY - 16, 18, 32);
                    g.drawImage(heroImage, heroX - 9, heroY - 16, Graphics.TOP | Graphics.LEFT);
                }
                return;
            case 3:
            case 7:
                if (chapter != 2) {
                    g.setClip(heroX - 9, heroY - 16, 36, 32);
                    g.drawImage(heroImage, heroX - 9 - 54, heroY - 16, Graphics.TOP | Graphics.LEFT);
                }
                return;
            case 4:
            case 8:
                if (chapter != 2) {
                    g.setClip(heroX - 9, heroY - 16, 18, 32);
                    g.drawImage(heroImage, heroX - 27, heroY - 16, Graphics.TOP | Graphics.LEFT);
                }
                return;
            case 5:
            case 9:
                if (chapter != 2) {
                    g.setClip(heroX - 9, heroY - 16, 36, 32);
                    directGraphics.drawImage(heroImage, heroX - 9, heroY - 16, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                return;
            default:
                return;
        }
        paintHeroEffect(g);
    }

    /**
     * Draws each live item (negative status) and counts its status up, so an item's life runs out
     * after 90 paints. The life item animates through three 16-px rows using status % 3. Charges
     * bob 0..2 px using -status % 3. Power items stay still.
     */
    private void paintItems(Graphics g) {
        int itemIndex = 0;
        while (itemIndex < items.length && items[itemIndex][0] != 2) {
            if (items[itemIndex][0] < 0) {
                switch (items[itemIndex][1]) {
                    case 0:
                        g.setClip(items[itemIndex][2] - 8 + offsetX, items[itemIndex][3] - 8 + offsetY, 16, 16);
                        g.drawImage(itemImages[0], items[itemIndex][2] - 8 + offsetX, items[itemIndex][3] - 8 + offsetY + items[itemIndex][0] % 3 * 16, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        g.setClip(items[itemIndex][2] - 8 + offsetX, items[itemIndex][3] - 8 + offsetY + -items[itemIndex][0] % 3, 16, 16);
                        g.drawImage(itemImages[items[itemIndex][1]], items[itemIndex][2] - 8 + offsetX, items[itemIndex][3] - 8 + offsetY + -items[itemIndex][0] % 3, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        g.setClip(items[itemIndex][2] - 8 + offsetX, items[itemIndex][3] - 8 + offsetY, 16, 16);
                        g.drawImage(itemImages[items[itemIndex][1]], items[itemIndex][2] - 8 + offsetX, items[itemIndex][3] - 8 + offsetY, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                items[itemIndex][0]++;
            }
            itemIndex++;
        }
    }

    /**
     * Timeline in ticks of cursor, with 94 = (48 + 20 x 7) / 2. Below 94 the story scrolls up 2 px
     * per tick over a shaking logo with random light flashes. Up to 120 the title drops 3 px per
     * tick, from -48 to 30. From 121 to 123 it bounces up 2 px per tick, from 124 to 126 the logo
     * shakes, and after that a prompt blinks. The jump to 1000 in onIntroKey lands in the last
     * phase.
     */
    private void paintIntro(Graphics g) {
        String[] lines = new String[]{
                "古希腊的阿尔戈斯有一位国",
                "王，由于害怕神谕上说：自",
                "己会被孙子珀耳修斯杀死，",
                "便将珀耳修斯放进箱子投入",
                "大海，受到宙斯庇佑的他被",
                "一个岛国的国王收养，接受",
                "能人训练的珀耳修斯不出几",
                "年便成为了一位英雄！"
        };
        if (cursor < (48 + 20 * (lines.length - 1)) / 2) {
            g.drawImage(logoImage, 0, randomInt(-4, 4), Graphics.TOP | Graphics.LEFT);
            // Type 4 matches no case, so about one tick in five shows no light. direction picks
            // one of two 36-px light frames.
            byte type = (byte) randomInt(0, 4);
            byte direction = (byte) randomInt(0, 1);
            switch (type) {
                case 0:
                    g.setClip(142, -3, 36, 185);
                    g.drawImage(lightImage, 142 - direction * 36, -3, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.setClip(42, -20, 36, 185);
                    g.drawImage(lightImage, 42 - direction * 36, -20, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.setClip(102, -5, 36, 185);
                    g.drawImage(lightImage, 102 - direction * 36, -5, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.setClip(22, -40, 36, 185);
                    g.drawImage(lightImage, 22 - direction * 36, -40, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.setClip(0, 0, screenWidth, 35);
            for (int i = 0; i < lines.length; i++) {
                int color = 0;
                // Colour depends on how far a line has climbed, k = cursor x 2 - i x 20. For k
                // 0..15 the line fades in as k x 0x111111, reaching white at 15; 16..31 is white;
                // 32..47 fades back out. Lines outside that range stay black. Example: k 8 gives
                // 0x888888.
                if (200 - cursor * 2 + i * 20 <= 200 && 200 - cursor * 2 + i * 20 > 184) {
                    color += (cursor * 2 - i * 20) * 0x111111;
                } else if (200 - cursor * 2 + i * 20 <= 184 && 200 - cursor * 2 + i * 20 > 168) {
                    color = 0xFFFFFF;
                } else if (200 - cursor * 2 + i * 20 <= 168 && 200 - cursor * 2 + i * 20 > 152) {
                    color = 0xFFFFFF - (cursor * 2 - i * 20 - 32) * 0x111111;
                }
                g.setColor(color);
                g.drawString(lines[i], screenWidth >> 1, 35 - cursor * 2 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        } else if (cursor < (48 + 20 * (lines.length - 1)) / 2 + 27) {
            g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            byte type = (byte) randomInt(0, 4);
            byte direction = (byte) randomInt(0, 1);
            switch (type) {
                case 0:
                    g.setClip(142, -3, 36, 185);
                    g.drawImage(lightImage, 142 - direction * 36, -3, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.setClip(42, -20, 36, 185);
                    g.drawImage(lightImage, 42 - direction * 36, -20, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.setClip(102, -5, 36, 185);
                    g.drawImage(lightImage, 102 - direction * 36, -5, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.setClip(22, -40, 36, 185);
                    g.drawImage(lightImage, 22 - direction * 36, -40, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(titleImage, screenWidth >> 1, -48 + (cursor - (48 + 20 * (lines.length - 1)) / 2) * 3, Graphics.TOP | Graphics.HCENTER);
        } else if (cursor < (48 + 20 * (lines.length - 1)) / 2 + 30) {
            g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(titleImage, screenWidth >> 1, 30 - (cursor - (48 + 20 * (lines.length - 1)) / 2 - 27) * 2, Graphics.TOP | Graphics.HCENTER);
        } else if (cursor < (48 + 20 * (lines.length - 1)) / 2 + 33) {
            g.drawImage(logoImage, randomInt(-2, 2), randomInt(-1, 1), Graphics.TOP | Graphics.LEFT);
            g.drawImage(titleImage, screenWidth >> 1, 30, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(titleImage, screenWidth >> 1, 30, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            if (cursor % 2 == 0) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0xFF0000);
            }
            g.drawString("按任意键继续", screenWidth >> 1, 160, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Shows only the selected entry's label on the menu bar. cursorImage holds 15 x 13 cells: the
     * left arrow comes from column 0 and the right one from column 15, using row 0 while that key
     * is held and row 13 otherwise.
     */
    private void paintMainMenu(Graphics g) {
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(titleImage, screenWidth >> 1, 30, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawImage(menuImage, screenWidth >> 1, 176, Graphics.TOP | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        switch (cursor) {
            case 0:
                g.drawString("开始游戏", screenWidth >> 1, 181, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                g.drawString("游戏设置", screenWidth >> 1, 181, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                g.drawString("游戏帮助", screenWidth >> 1, 181, Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                g.drawString("游戏关于", screenWidth >> 1, 181, Graphics.TOP | Graphics.HCENTER);
                break;
            case 4:
                g.drawString("退出游戏", screenWidth >> 1, 181, Graphics.TOP | Graphics.HCENTER);
                break;
        }
        g.setClip(11, 181, 15, 13);
        g.drawImage(cursorImage, 11, 181 + (leftHeld ? 0 : -13), Graphics.TOP | Graphics.LEFT);
        g.setClip(151, 181, 15, 13);
        g.drawImage(cursorImage, 136, 181 + (rightHeld ? 0 : -13), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * When flashMode is set, the play area is one colour and no tiles are drawn. Otherwise it
     * draws 11 x 11 tiles, or 12 along an axis whose offset is not a multiple of 16, starting at
     * the tile under the top-left corner. Tile t comes from column t % 5, row t / 5 of mapTiles,
     * so tile 13 is the 16-px cell at (48, 32). shakeTick shifts every tile.
     */
    private void paintMap(Graphics g) {
        if (flashMode == 1) {
            g.setColor(0xFF0000);
            g.fillRect(0, 0, screenWidth, playHeight);
        } else if (flashMode == 2) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, playHeight);
        } else if (flashMode == 3) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, playHeight);
        } else {
            int cols = 11;
            if (offsetX % 16 != 0) {
                cols = 12;
            }
            int rows = 11;
            if (offsetY % 16 != 0) {
                rows = 12;
            }
            for (int y = -offsetY / 16; y < rows - offsetY / 16; y++) {
                for (int x = -offsetX / 16; x < cols - offsetX / 16; x++) {
                    g.setClip(offsetX + x * 16 + (shakeTick % 5 - 2), offsetY + y * 16 + (shakeTick % 7 - 2), 16, 16);
                    g.drawImage(mapTiles, offsetX + (x - mapData[y][x] % 5) * 16 + (shakeTick % 5 - 2), offsetY + (y - mapData[y][x] / 5) * 16 + (shakeTick % 7 - 2), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void paintMoveScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(moveImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws number as two 8 x 11 digit cells, units at x and tens 8 px to the left; digit d comes
     * from x d x 8 of digitImage. Example: 30 draws 0 from cell 0 and 3 from cell 24. Suited to
     * values 0..99.
     */
    private void drawNumber(Graphics g, int x, int y, int number) {
        int[] digits = new int[]{number / 10, number % 10};
        g.setClip(x, y, 8, 11);
        g.drawImage(digitImage, x - digits[1] * 8, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 8, y, 8, 11);
        g.drawImage(digitImage, x - 8 - digits[0] * 8, y, Graphics.TOP | Graphics.LEFT);
    }

    private void paintSettings(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("设置", screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawString("背景音乐：", 20, 50, Graphics.TOP | Graphics.LEFT);
        g.drawString("切换", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xFF0000);
        if (musicOn) {
            g.drawString("开", 100, 50, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("关", 100, 50, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintSplashScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The three lines slide in from the left at 9 px per tick, one every five ticks, and snap to
     * rest at x 15, 30 and 45. Example: the first line starts at x -30, reaches 6 at cursor 4,
     * then sits at 15 from cursor 5.
     */
    private void paintChapterTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String chapterTitle;
        String[] lines = new String[3];
        switch (chapter) {
            case 1:
                chapterTitle = "第一章";
                lines[0] = "使命·";
                lines[1] = "阴谋·";
                lines[2] = "毒蛇的诅咒";
                break;
            case 2:
                chapterTitle = "第二章";
                lines[0] = "归返·";
                lines[1] = "冲突·";
                lines[2] = "平静的婚礼";
                break;
            default:
                chapterTitle = "第三章";
                lines[0] = "怀疑·";
                lines[1] = "埋伏·";
                lines[2] = "破裂的盟约";
                break;
        }
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString(chapterTitle, screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
        if (cursor < 5) {
            g.drawString(lines[0], -30 + cursor * 9, 50, Graphics.TOP | Graphics.LEFT);
        } else if (cursor < 10) {
            g.drawString(lines[0], 15, 50, Graphics.TOP | Graphics.LEFT);
            g.drawString(lines[1], -60 + cursor * 9, 70, Graphics.TOP | Graphics.LEFT);
        } else if (cursor < 15) {
            g.drawString(lines[0], 15, 50, Graphics.TOP | Graphics.LEFT);
            g.drawString(lines[1], 30, 70, Graphics.TOP | Graphics.LEFT);
            g.drawString(lines[2], -90 + cursor * 9, 90, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(lines[0], 15, 50, Graphics.TOP | Graphics.LEFT);
            g.drawString(lines[1], 30, 70, Graphics.TOP | Graphics.LEFT);
            g.drawString(lines[2], 45, 90, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns isSolid for the tile at map point (x, y); true means blocked.
     */
    private boolean isBlocked(int x, int y) {
        byte tile = mapData[y / 16][x / 16];

        if (isSolid(tile)) {
            return true;
        }

        return false;
    }

    /**
     * Each tick it may spawn, then walks the pool to the marker, compacting the used range as
     * updateBullets does. For each enemy it advances the status, steers a regular enemy toward the
     * hero or bounces the boss, counts the attack timer, and frees enemies far off screen. In a
     * boss fight, a free slot 0 means the boss is dead, and this method then runs the shake and
     * the chapter change.
     */
    private void updateEnemies() {
        if (!bossActive) {
            long currentTime = System.currentTimeMillis();
            // Spawns every 4 s, or every 2.5 s in chapter 2, measured on the clock. No spawn is
            // attempted while every slot is in use.
            if (currentTime - lastSpawnTime > (chapter != 2 ? 4000 : 2500) && enemyEnd != enemies.length) {
                lastSpawnTime = currentTime;
                spawnEnemy();
            }
        }
        int slot = 0;
        for (int index = 0; index < enemies.length; index++) {
            if (enemies[index][0] == 2) {
                enemyEnd = (byte) slot;
                enemies[slot][0] = 2;
                break;
            }
            if (enemies[index][0] == 0 && !bossActive) {
                slot = index;
            } else if (enemies[index][0] != 0) {
                slot = index + 1;
                // The spawn or hit flash counts 3, 4, 5, 6; after that, walking starts at -1.
                if (enemies[index][0] == 3 || enemies[index][0] == 4 || enemies[index][0] == 5) {
                    enemies[index][0]++;
                } else if (enemies[index][0] == 6) {
                    enemies[index][0] = -1;
                }
                // petrify magic freezes all enemies
                if (petrifyTimer != 0) {
                    // Returning leaves the method, so later slots are neither advanced nor culled
                    // this tick.
                    return;
                }
                if (!bossActive) {
                    // Regular enemies re-aim every tick. They step only while farther than 32 px
                    // vertically or 18 px horizontally from the hero. Only type 0 is stopped by
                    // walls: a step whose leading edge lands on a blocked tile is undone.
                    enemies[index][5] = directionTo(enemies[index][3] + offsetX, enemies[index][4] + offsetY);
                    switch (enemies[index][5]) {
                        case DIR_UP:
                            if (heroY < enemies[index][4] + offsetY - 32) {
                                enemies[index][4] -= enemySpecs[enemies[index][1]][1];
                                if (enemies[index][1] == 0 && isBlocked(enemies[index][3], enemies[index][4] - enemySpecs[enemies[index][1]][4] / 2)) {
                                    enemies[index][4] += enemySpecs[enemies[index][1]][1];
                                }
                            }
                            break;
                        case DIR_LEFT:
                            if (heroX < enemies[index][3] + offsetX - 18) {
                                enemies[index][3] -= enemySpecs[enemies[index][1]][1];
                                if (enemies[index][1] == 0 && isBlocked(enemies[index][3] - enemySpecs[enemies[index][1]][3] / 2, enemies[index][4])) {
                                    enemies[index][3] += enemySpecs[enemies[index][1]][1];
                                }
                            }
                            break;
                        case DIR_RIGHT:
                            if (heroX > enemies[index][3] + offsetX + 18) {
                                enemies[index][3] += enemySpecs[enemies[index][1]][1];
                                if (enemies[index][1] == 0 && isBlocked(enemies[index][3] + enemySpecs[enemies[index][1]][3] / 2, enemies[index][4])) {
                                    enemies[index][3] -= enemySpecs[enemies[index][1]][1];
                                }
                            }
                            break;
                        case DIR_DOWN:
                            if (heroY > enemies[index][4] + offsetY + 32) {
                                enemies[index][4] += enemySpecs[enemies[index][1]][1];
                                if (enemies[index][1] == 0 && isBlocked(enemies[index][3], enemies[index][4] + enemySpecs[enemies[index][1]][4] / 2)) {
                                    enemies[index][4] -= enemySpecs[enemies[index][1]][1];
                                }
                            }
                            break;
                    }
                } else {
                    // the boss bounces diagonally inside the play area
                    switch (bossPhase) {
                        // Each step is half the boss's speed on both axes, 4 px for boss 4. At an
                        // edge, with the boss's half-width as the margin on both axes, one
                        // component flips: phase 0 turns to 1 at the right edge or to 2 at the
                        // bottom.
                        case 0:
                            enemies[0][3] += enemySpecs[enemies[0][1]][1] / 2;
                            enemies[0][4] += enemySpecs[enemies[0][1]][1] / 2;
                            if (enemies[0][3] + offsetX >= screenWidth - enemySpecs[enemies[0][1]][3] / 2) {
                                bossPhase = 1;
                            } else if (enemies[0][4] + offsetY >= playHeight - enemySpecs[enemies[0][1]][3] / 2) {
                                bossPhase = 2;
                            }
                            break;
                        case 1:
                            enemies[0][3] -= enemySpecs[enemies[0][1]][1] / 2;
                            enemies[0][4] += enemySpecs[enemies[0][1]][1] / 2;
                            if (enemies[0][3] + offsetX <= enemySpecs[enemies[0][1]][3] / 2) {
                                bossPhase = 0;
                            } else if (enemies[0][4] + offsetY >= playHeight - enemySpecs[enemies[0][1]][3] / 2) {
                                bossPhase = 3;
                            }
                            break;
                        case 2:
                            enemies[0][3] += enemySpecs[enemies[0][1]][1] / 2;
                            enemies[0][4] -= enemySpecs[enemies[0][1]][1] / 2;
                            if (enemies[0][3] + offsetX >= screenWidth - enemySpecs[enemies[0][1]][3] / 2) {
                                bossPhase = 3;
                            } else if (enemies[0][4] + offsetY <= enemySpecs[enemies[0][1]][3] / 2) {
                                bossPhase = 0;
                            }
                            break;
                        case 3:
                            enemies[0][3] -= enemySpecs[enemies[0][1]][1] / 2;
                            enemies[0][4] -= enemySpecs[enemies[0][1]][1] / 2;
                            if (enemies[0][3] + offsetX <= enemySpecs[enemies[0][1]][3] / 2) {
                                bossPhase = 2;
                            } else if (enemies[0][4] + offsetY <= enemySpecs[enemies[0][1]][3] / 2) {
                                bossPhase = 1;
                            }
                            break;
                    }
                    // Touching the boss costs its touch damage on every tick of overlap while
                    // heroAction is 0.
                    if (heroAction == 0 && enemies[index][3] + enemySpecs[enemies[index][1]][3] / 2 > heroX - 9 - offsetX && enemies[index][3] - enemySpecs[enemies[index][1]][3] / 2 < heroX + 9 - offsetX && enemies[index][4] + enemySpecs[enemies[index][1]][4] / 2 > heroY - 16 - offsetY && enemies[index][4] - enemySpecs[enemies[index][1]][4] / 2 < heroY + 16 - offsetY) {
                        damageHero(enemySpecs[enemies[index][1]][2]);
                    }
                }
                // When the countdown reaches 0 the enemy shows its attack frame and acts by type.
                // Type 0 shoots ENEMY_SHOT1, types 2 and 3 shoot types 7 and 8, boss 4 drops a
                // small bomb and boss 5 fires a beam. Type 1 only hurts by contact.
                enemies[index][6]--;
                // Attack: status 1 for one tick, and the countdown goes back to the full period.
                // On the next tick the countdown reaches period - 1, which sets status -1 and
                // starts walking.
                if (enemies[index][6] == 0) {
                    enemies[index][0] = 1;
                    enemies[index][6] = enemySpecs[enemies[index][1]][5];
                    if (enemies[index][1] == 0) {
                        spawnBullet(BULLET_ENEMY_SHOT1, enemies[index][3], enemies[index][4], enemies[index][5]);
                    } else if (enemies[index][1] == 2 || enemies[index][1] == 3) {
                        // Types 2 and 3 map to BULLET_LIGHTNING (7) and BULLET_BOMB (8) by adding
                        // the type to 5.
                        spawnBullet(BULLET_ENEMY_SHOT1 + enemies[index][1], enemies[index][3], enemies[index][4], enemies[index][5]);
                    } else if (enemies[index][1] == 4) {
                        spawnBullet(BULLET_SMALL_BOMB, enemies[index][3], enemies[index][4], enemies[index][5]);
                    } else if (enemies[index][1] == 5) {
                        spawnBullet(BULLET_BEAM, enemies[index][3] - 17, enemies[index][4] + 16, enemies[index][5]);
                    } else if (heroAction == 0 && enemies[index][3] + enemySpecs[enemies[index][1]][3] / 2 > heroX - 9 - offsetX && enemies[index][3] - enemySpecs[enemies[index][1]][3] / 2 < heroX + 9 - offsetX && enemies[index][4] + enemySpecs[enemies[index][1]][4] / 2 > heroY - 16 - offsetY && enemies[index][4] - enemySpecs[enemies[index][1]][4] / 2 < heroY + 16 - offsetY) {
                        damageHero(enemySpecs[enemies[index][1]][2]);
                    }
                } else if (enemies[index][6] == enemySpecs[enemies[index][1]][5] - 1) {
                    enemies[index][0] = -1;
                } else if (enemies[index][0] != 3 && enemies[index][0] != 4 && enemies[index][0] != 5 && enemies[index][0] != 6) {
                    // Walk frames step -1, -2, -3 and wrap to -1. Flash statuses are left to the
                    // count above.
                    enemies[index][0] = --enemies[index][0] < -3 ? -1 : enemies[index][0];
                }
            } else {
                if (bossActive) {
                    // Dead boss: shakeTick grows by 0..6 a tick, about 3 on average. The shake
                    // therefore lasts roughly 33 ticks before the next chapter, or before the
                    // result screen after chapter 2's boss.
                    shakeTick = (byte) (shakeTick + randomInt(0, 6));
                    if (shakeTick >= 100) {
                        chapter++;
                        if (chapter == 3) {
                            setState(STATE_RESULT);
                            return;
                        }
                        startChapter(chapter);
                        chapterIntro = true;
                    }
                }
            }
            // Enemies farther than a screen width or the play height from the hero are freed, and
            // the end is trimmed if they held the last used slot.
            if (Math.abs(enemies[index][3] + offsetX - heroX) > screenWidth || Math.abs(enemies[index][4] + offsetY - heroY) > playHeight) {
                enemies[index][0] = 0;
                if (enemyEnd == index + 1) {
                    enemyEnd = (byte) index;
                    enemies[index][0] = 2;
                }
            }
        }
    }

    /**
     * Drops references to the game and menu images, so the System.gc in run can reclaim them
     * before the next screen loads its own.
     */
    private void releaseImages() {
        logoImage = null;
        titleImage = null;
        cursorImage = null;
        menuImage = null;
        heroImage = null;
        godImage = null;
        hudImage = null;
        for (int i = 0; i < attackImages.length; i++) {
            attackImages[i] = null;
        }
        fireImage = null;
        swordImage = null;
        magicImage = null;
        mapTiles = null;
        resultImage = null;
        for (int i = 0; i < enemyImages.length; i++) {
            enemyImages[i] = null;
        }
        bulletImage = null;
        bossBloodImage = null;
        digitImage = null;
        for (int i = 0; i < itemImages.length; i++) {
            itemImages[i] = null;
        }
        effectImage = null;
    }

    /**
     * Runs the full new-game reset only when entered from the main menu. Entered from pause, it
     * changes nothing, so play resumes where it stopped. Starting stock is 30 lives and 30 ring,
     * 20 holy light and 30 petrify charges. lastSpawnTime is set after the chapter loads, so the
     * first enemy arrives at least 4 s in.
     */
    private void startGame() {
        if (previousState == STATE_MAIN_MENU) {
            releaseImages();
            cursor = 0;
            chapter = FIRST_CHAPTER;
            heroAction = 0;
            lives = 30;
            heroPower = 0;
            animFrame = 0;
            weapon = WEAPON_MAGIC_RING;
            itemCounts[WEAPON_MAGIC_RING] = 30;
            itemCounts[WEAPON_HOLY_LIGHT] = 20;
            itemCounts[WEAPON_PETRIFY] = 30;
            stage = 1;
            startChapter(chapter);
            lastSpawnTime = System.currentTimeMillis();
        }
    }

    /**
     * Keys are ignored during the boss entrance. On the chapter title, any key ends it once cursor
     * passes 15 (1.6 s). In play, a direction key sets the facing and starts walking until a key
     * is released. Fire starts the attack if none is running. '1' and '3' cycle weapons with
     * wrap-around, so 0 minus one gives 2, and '7' or '9' casts.
     */
    private void onGameKey(int keyCode) {
        if (!inputEnabled) {
            return;
        }
        if (chapterIntro) {
            if (cursor > 15) {
                chapterIntro = false;
            }
        } else {
            switch (keyCode) {
                case KEY_SOFT_LEFT:
                    setState(STATE_PAUSE);
                    break;
                case KEY_FIRE:
                case '5':
                    if (!attacking) {
                        attacking = true;
                    }
                    break;
                case KEY_RIGHT:
                case '6':
                    heroIdle = false;
                    heroDirection = DIR_RIGHT;
                    break;
                case KEY_LEFT:
                case '4':
                    heroIdle = false;
                    heroDirection = DIR_LEFT;
                    break;
                case KEY_DOWN:
                case '8':
                    heroIdle = false;
                    heroDirection = DIR_DOWN;
                    break;
                case KEY_UP:
                case '2':
                    heroIdle = false;
                    heroDirection = DIR_UP;
                    break;
                case '1':
                    weapon = --weapon < 0 ? 2 : weapon;
                    break;
                case '3':
                    weapon = ++weapon > 2 ? 0 : weapon;
                    break;
                case '7':
                case '9':
                    useWeapon();
                    break;
            }
        }
    }

    /**
     * heroIdle is set so the hero is standing when play resumes. The music stops here, and
     * playMusic restarts it on the next game tick.
     */
    private void initPauseMenu() {
        cursor = 0;
        heroIdle = true;
        cursorImage = loadImage("/image/zz.png");
        stopMusic();
    }

    /**
     * cursor stays in 0..3, one value per entry. The right soft key resumes play directly.
     */
    private void onPauseKey(int keyCode) {
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
                setState(STATE_GAME);
                break;
            case KEY_FIRE:
            case '5':
                switch (cursor) {
                    case 0:
                        setState(STATE_GAME);
                        break;
                    case 1:
                        setState(STATE_SETTINGS);
                        break;
                    case 2:
                        setState(STATE_STORY);
                        break;
                    case 3:
                        setState(STATE_MAIN_MENU);
                        break;
                }
                break;
            case KEY_DOWN:
            case '8':
                cursor = ++cursor < 3 ? cursor : 3;
                break;
            case KEY_UP:
            case '2':
                cursor = --cursor < 0 ? 0 : cursor;
                break;
        }
    }

    private void updatePauseMenu() {
    }

    /**
     * Loads the pass image while lives remain and the over image otherwise. The two callers are
     * the last boss kill and the loss of the last life.
     */
    private void initResult() {
        cursor = 0;
        releaseImages();
        if (lives > 0) {
            resultImage = loadImage("/image/pass.png");
        } else {
            resultImage = loadImage("/image/over.png");
        }
    }

    private void onResultKey(int keyCode) {
        setState(STATE_MAIN_MENU);
    }

    /**
     * The order matters: the hero moves and scrolls first, enemies then act on the new view, and
     * bullets test hits against both last. During the chapter title only cursor counts. playMusic
     * runs every tick, which restarts the tune after pause or settings.
     */
    private void updateGame() {
        if (!chapterIntro) {
            cursor = 0;
            updateWorld();
            updateEnemies();
            updateBullets();
            if (petrifyTimer != 0) {
                petrifyTimer--;
            }
        } else {
            cursor++;
        }
        playMusic();
    }

    /**
     * Init for the help screen: loads the eight item icons drawn beside the item lines and puts
     * cursor on the first line.
     */
    private void loadItemImages() {
        cursor = 0;
        for (int i = 0; i < itemImages.length; i++) {
            itemImages[i] = loadImage("/image/items" + i + ".png");
        }
    }

    /**
     * Either soft key returns to the previous screen, which runs its init again. cursor is the
     * first shown line, kept in 0..20.
     */
    private void onStoryKey(int keyCode) {
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
            case KEY_SOFT_LEFT:
                setState(previousState);
                break;
            case KEY_DOWN:
            case '8':
                cursor = ++cursor > 20 ? 20 : cursor;
                break;
            case KEY_UP:
            case '2':
                cursor = --cursor < 0 ? 0 : cursor;
                break;
        }
    }

    private void updateStory() {
    }

    /**
     * Probes the tile 12 px below the hero centre, near the feet, in map space. Example: the hero
     * at screen (90, 100) with offsetX -32 reads map point (122, 112), tile column 7, row 7.
     */
    private boolean isHeroBlocked() {
        byte tile = mapData[(heroY + 12 - offsetY) / 16][(heroX - offsetX) / 16];

        if (isSolid(tile)) {
            return true;
        }

        return false;
    }

    /**
     * Runs the hero each tick: movement and scrolling, walk and attack frames, the heroAction
     * timeline and item pickups, then the chapter 2 auto-scroll, the boss trigger and the boss
     * entrance.
     */
    private void updateWorld() {
        switch (heroAction) {
            case 0:
            case 1:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                if (!heroIdle && !attacking) {
                    switch (chapter) {
                        case 1:
                        case 3:
                            // the view scrolls when the hero gets within 32 pixels of an edge
                            switch (heroDirection) {
                                // Move, and undo the move if the new spot is blocked. Near an
                                // edge, with map left to show, the hero's move is undone and the
                                // map scrolls instead; otherwise the hero is clamped to the
                                // screen.
                                case DIR_UP:
                                    heroY -= heroSpeed;
                                    if (isHeroBlocked()) {
                                        heroY += heroSpeed;
                                    }
                                    if (heroY - 16 <= 32 && offsetY <= -heroSpeed && !bossActive) {
                                        heroY += heroSpeed;
                                        offsetY += heroSpeed;
                                    } else if (heroY <= 16) {
                                        heroY = 16;
                                    }
                                    break;
                                case DIR_LEFT:
                                    heroX -= heroSpeed;
                                    if (isHeroBlocked()) {
                                        heroX += heroSpeed;
                                    }
                                    if (heroX - 9 <= 32 && offsetX <= -heroSpeed && !bossActive) {
                                        heroX += heroSpeed;
                                        offsetX += heroSpeed;
                                    } else if (heroX <= 9) {
                                        heroX = 9;
                                    }
                                    break;
                                case DIR_RIGHT:
                                    heroX += heroSpeed;
                                    if (isHeroBlocked()) {
                                        heroX -= heroSpeed;
                                    }
                                    // Scrolling right needs one more step of map beyond the
                                    // screen. Example: chapter 1's 33 columns are 528 px, so on a
                                    // 176-px-wide screen offsetX stops at -352.
                                    if (heroX + 9 >= playHeight - 32 && offsetX >= -mapData[0].length * 16 + heroSpeed + screenWidth && !bossActive) {
                                        heroX -= heroSpeed;
                                        offsetX -= heroSpeed;
                                    } else if (heroX >= screenWidth - 9) {
                                        heroX = screenWidth - 9;
                                    }
                                    break;
                                case DIR_DOWN:
                                    heroY += heroSpeed;
                                    if (isHeroBlocked()) {
                                        heroY -= heroSpeed;
                                    }
                                    if (heroY + 16 >= playHeight - 32 && offsetY >= -mapData.length * 16 + heroSpeed + playHeight && !bossActive) {
                                        heroY -= heroSpeed;
                                        offsetY -= heroSpeed;
                                    } else if (heroY >= playHeight - 16) {
                                        heroY = playHeight - 16;
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            // Chapter 2 has no walls and no edge scrolling. The hero is only
                            // clamped to the screen while the map scrolls by itself.
                            switch (heroDirection) {
                                case DIR_UP:
                                    heroY -= heroSpeed;
                                    if (heroY <= 16) {
                                        heroY = 16;
                                    }
                                    break;
                                case DIR_LEFT:
                                    heroX -= heroSpeed;
                                    if (heroX <= 9) {
                                        heroX = 9;
                                    }
                                    break;
                                case DIR_RIGHT:
                                    heroX += heroSpeed;
                                    if (heroX >= screenWidth - 9) {
                                        heroX = screenWidth - 9;
                                    }
                                    break;
                                case DIR_DOWN:
                                    heroY += heroSpeed;
                                    if (heroY >= playHeight - 16) {
                                        heroY = playHeight - 16;
                                    }
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Walk frames 0..3 cycle while the hero moves.
                    heroFrame = ++heroFrame > 3 ? 0 : heroFrame;
                } else if (heroIdle && !attacking) {
                    if (chapter == 2) {
                        heroFrame = ++heroFrame > 3 ? 0 : heroFrame;
                    } else {
                        heroFrame = 1;
                    }
                } else if (attacking) {
                    // The attack takes four ticks: frame 3, frame 4, the shot with frame 5, then
                    // back to frame 0. Power 0 fires two sword waves, ahead and behind, or ahead
                    // and up in chapter 2. The other powers fire one shot ahead, or straight up in
                    // chapter 2.
                    if (heroFrame < 3) {
                        heroFrame = 3;
                    } else if (heroFrame == 3) {
                        heroFrame++;
                    } else if (heroFrame == 4) {
                        if (heroPower == 0) {
                            spawnBullet(heroPower, heroX - offsetX, heroY - offsetY, heroDirection);
                            spawnBullet(heroPower, heroX - offsetX, heroY - offsetY, chapter == 2 ? DIR_UP : -heroDirection);
                        } else {
                            spawnBullet(heroPower, heroX - offsetX, heroY - offsetY, chapter == 2 ? DIR_UP : heroDirection);
                        }
                        heroFrame++;
                    } else if (heroFrame >= 5) {
                        heroFrame = 0;
                        attacking = false;
                    }
                }
                // A hit (1) lasts one tick. The blink phase counts 15..20 and then ends at 0.
                if (heroAction == 1 || heroAction == 20) {
                    heroAction = 0;
                } else if (heroAction != 0) {
                    heroAction++;
                }
                // The item pass also compacts the item range as the other pools do. An item is
                // picked up when its map point lies inside the hero's 18 x 32 box.
                int itemSlot = 0;
                for (int index = 0; index < items.length; index++) {
                    if (items[index][0] == 2) {
                        itemEnd = (byte) itemSlot;
                        items[itemSlot][0] = 2;
                        break;
                    }
                    if (items[index][0] >= 0) {
                        itemSlot = index;
                    } else {
                        itemSlot = index + 1;
                        if (items[index][2] + offsetX > heroX - 9 && items[index][2] + offsetX < heroX + 9 && items[index][3] + offsetY > heroY - 16 && items[index][3] + offsetY < heroY + 16) {
                            switch (items[index][1]) {
                                case 0:
                                    lives++;
                                    break;
                                case 1:
                                    // Health refills by 10, up to 20. Kinds 2..4 add a charge to
                                    // weapon kind - 2, and kinds 5..7 set heroPower to kind - 5.
                                    health = (byte) (health + 10);
                                    if (health >= 20) {
                                        health = 20;
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    itemCounts[items[index][1] - 2]++;
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    heroPower = (byte) (items[index][1] - 5);
                                    break;
                            }
                            items[index][0] = 0;
                            // If the picked item held the last used slot, that slot becomes the
                            // marker and the scan stops. The next pass then lowers itemEnd to it.
                            if (itemEnd == index + 1) {
                                items[index][0] = 2;
                                break;
                            }
                        }
                    }
                }
                break;
            // Death sequence: counts up each tick without movement until 15 starts the blink.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                heroAction++;
                break;
        }
        // Chapter 2 moves the view 1 px per tick toward the top of its map. Starting from -1408,
        // the trigger value -160 comes after 1248 ticks, about 125 s.
        if (chapter == 2 && !bossActive) {
            offsetY++;
        }
        if (!bossActive) {
            if ((((heroX - offsetX) / 16 == bossTriggers[chapter - 1][0] || (heroX - offsetX) / 16 == bossTriggers[chapter - 1][0] + 1) && (heroY - offsetY) / 16 == bossTriggers[chapter - 1][1] && chapter != 2) || (offsetY == -10 * 16 && chapter == 2)) {
                // The boss fight replaces the enemy pool with one slot, leaving no room for an end
                // marker, so loops rely on the array length. enemyEnd 0 keeps the kill paths from
                // turning the dead boss's slot into one. Live shots are cleared, and keys are
                // ignored until the entrance ends.
                bossActive = true;
                enemies = null;
                enemies = new int[1][7];
                enemyEnd = 0;
                enemyImages[0] = null;
                enemyImages[1] = null;
                bulletImage = null;
                bulletImage = loadImage("/image/bossbullet" + chapter + ".png");
                enemyImages[0] = loadImage("/image/boss" + chapter + ".png");
                enemyImages[1] = loadImage("/image/boss" + chapter + "effect.png");
                bossBloodImage = loadImage("/image/bossBlood" + chapter + ".png");
                for (int index = 0; index < bulletEnd; index++) {
                    bullets[index][0] = 0;
                }
                inputEnabled = false;
            }
        } else if (offsetY < 0) {
            // Boss entrance: each tick clears the magic effects and scrolls the view 4 px toward
            // the map top. Outside chapter 2 it also moves the hero 4 px on screen, so the hero
            // stays put on the map. The boss is re-placed at full health at the top centre each
            // tick. Example: chapter 2 starts at -160, so the entrance takes 40 ticks.
            heroIdle = true;
            bossPhase = 0;
            fireCooldown = 0;
            swordActive = false;
            flashMode = 0;
            petrifyTimer = 0;
            offsetY = (offsetY + 4);
            if (chapter != 2) {
                heroY += 4;
            }
            enemies[0][0] = 3;
            enemies[0][1] = chapter + 3;
            enemies[0][2] = enemySpecs[chapter + 3][0];
            enemies[0][3] = screenWidth / 2 - offsetX;
            enemies[0][4] = screenWidth / 4;
            enemies[0][5] = DIR_DOWN;
            enemies[0][6] = enemySpecs[chapter + 3][5];
        } else {
            // The last step can pass 0 when offsetY is not a multiple of 4, so it is set to 0 here
            // and keys work again. This also holds offsetY at 0 on every later tick of the fight.
            offsetY = 0;
            inputEnabled = true;
        }
        // The cycle wraps from 2 to -2.
        animFrame = ++animFrame > 2 ? -2 : animFrame;
    }

    /**
     * Pauses play when the canvas is hidden, except on the chapter title, where the world does not
     * run anyway.
     */
    public void hideNotify() {
        if (state == STATE_GAME && !chapterIntro) {
            setState(STATE_PAUSE);
        }
    }

    /**
     * Only chapter 1 blocks tiles: the listed indices are walkable, and every other index returns
     * true. Chapter 2 and any other chapter block nothing.
     */
    private boolean isSolid(byte tile) {
        switch (chapter) {
            case 1:
                if (tile == 1 || tile == 8 || tile == 9 || tile == 13 || tile == 14 || tile == 20 || tile == 21 || tile == 22 ||
                        tile == 23 || tile == 25 || tile == 26 || tile == 27 || tile == 41 || tile == 42 || tile == 43 || tile == 44) {
                    return false;
                }
                return true;
            case 2:
                return false;
        }
        return false;
    }

    /**
     * Runs on the event thread while run() ticks on gameThread. Only setState and the tick's
     * update are synchronized, so a tick never sees a state whose init is still running.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
            case STATE_SPLASH:
                onSplashKey(keyCode);
                break;
            case STATE_SPLASH_SCREEN:
                onSplashScreenKey(keyCode);
                break;
            case STATE_LOGO:
                onIntroKey(keyCode);
                break;
            case STATE_MAIN_MENU:
                onMenuKey(keyCode);
                break;
            case STATE_GAME:
                onGameKey(keyCode);
                break;
            case STATE_SETTINGS:
                onSettingsKey(keyCode);
                break;
            case STATE_STORY:
                onStoryKey(keyCode);
                break;
            case STATE_ABOUT:
                onAboutKey(keyCode);
                break;
            case STATE_RESULT:
                onResultKey(keyCode);
                break;
            case STATE_PAUSE:
                onPauseKey(keyCode);
                break;
        }
    }

    /**
     * Any key release in play stops walking, not only the release of a direction key.
     */
    public void keyReleased(int keyCode) {
        switch (state) {
            case STATE_MAIN_MENU:
                leftHeld = false;
                rightHeld = false;
                break;
            case STATE_GAME:
                heroIdle = true;
                break;
        }
    }

    public void keyRepeated(int keyCode) {
    }

    /**
     * Returns null when the resource can't be read, after printing the stack trace.
     */
    private Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return image;
    }

    /**
     * Returns the tile grid for chapter 1, which is 33 by 33, or for chapter 2, which is 11 wide
     * and 99 rows tall. It also loads that chapter's tile sheet.
     */
    private byte[][] loadMapData(byte chapterToLoad) {
        byte[][] mapLayout = null;
        switch (chapterToLoad) {
            case 1:
                mapLayout = new byte[][]{
                        {25, 26, 27, 1, 1, 1, 2, 1, 28, 1, 1, 3, 18, 19, 4, 2, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 24, 1, 1},
                        {1, 1, 1, 1, 1, 24, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 24, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 29, 1, 1},
                        {1, 1, 1, 1, 1, 29, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 29, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                        {1, 1, 1, 1, 1, 1, 2, 1, 1, 41, 6, 6, 8, 9, 6, 7, 1, 1, 1, 28, 1, 2, 2, 1, 1, 1, 28, 20, 21, 22, 1, 1, 1},
                        {6, 6, 6, 8, 9, 6, 7, 1, 1, 2, 11, 11, 13, 14, 11, 12, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 43, 23, 23, 22, 1, 1},
                        {11, 11, 11, 13, 14, 11, 12, 1, 1, 2, 16, 16, 13, 14, 16, 17, 28, 1, 1, 1, 1, 2, 2, 1, 1, 24, 1, 25, 26, 26, 27, 1, 1},
                        {16, 16, 16, 13, 14, 16, 17, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 20, 21, 22, 2, 2, 1, 1, 29, 1, 1, 1, 1, 1, 1, 24},
                        {24, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 25, 26, 27, 2, 2, 1, 20, 21, 22, 1, 1, 1, 1, 1, 29},
                        {29, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 28, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 25, 26, 27, 1, 1, 1, 1, 1, 1},
                        {6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 9, 7, 2, 1, 1, 1, 1, 1, 1, 1, 28, 1, 1},
                        {11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 11, 11, 11, 11, 11, 11, 11, 11, 11, 13, 14, 12, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                        {11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 16, 16, 16, 16, 16, 16, 16, 16, 16, 13, 14, 17, 2, 5, 6, 6, 6, 8, 9, 6, 6, 6, 7},
                        {11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 1, 1, 28, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 10, 11, 11, 11, 13, 14, 11, 11, 11, 12},
                        {16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 1, 1, 1, 1, 1, 20, 21, 22, 1, 1, 1, 24, 2, 10, 11, 11, 11, 13, 14, 11, 11, 11, 12},
                        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 25, 26, 27, 1, 1, 1, 29, 2, 10, 11, 11, 11, 13, 14, 11, 11, 11, 12},
                        {8, 9, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 10, 11, 11, 11, 13, 14, 11, 11, 11, 12},
                        {13, 14, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 10, 11, 11, 11, 13, 14, 11, 11, 11, 12},
                        {13, 14, 16, 16, 24, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 10, 11, 11, 11, 13, 14, 11, 11, 11, 12},
                        {1, 1, 1, 1, 29, 1, 1, 1, 1, 1, 1, 2, 1, 28, 1, 1, 1, 1, 1, 1, 1, 1, 1, 15, 16, 16, 16, 13, 14, 16, 16, 16, 17},
                        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 28, 1, 1, 1, 24, 1, 2, 1, 1, 1, 1, 0, 1, 28},
                        {1, 1, 1, 20, 22, 1, 1, 3, 18, 19, 4, 2, 1, 1, 1, 20, 21, 22, 1, 1, 1, 1, 1, 29, 1, 2, 1, 1, 1, 1, 0, 1, 1},
                        {1, 28, 1, 25, 27, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 25, 26, 27, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 5, 42, 1},
                        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 8, 9, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 1, 1, 1, 1, 10, 5, 6},
                        {1, 1, 1, 1, 1, 1, 28, 1, 1, 1, 1, 2, 13, 14, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 1, 1, 1, 1, 15, 10, 11},
                        {6, 6, 6, 8, 9, 6, 6, 6, 6, 6, 6, 7, 13, 14, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 1, 20, 21, 22, 1, 15, 16},
                        {11, 11, 11, 13, 14, 11, 11, 11, 11, 11, 11, 12, 1, 1, 1, 1, 1, 3, 18, 19, 4, 1, 1, 1, 1, 1, 1, 25, 26, 27, 24, 1, 1},
                        {11, 11, 11, 13, 14, 11, 11, 11, 11, 11, 11, 12, 1, 1, 1, 1, 1, 1, 1, 20, 21, 21, 21, 22, 1, 1, 1, 1, 1, 1, 29, 1, 1},
                        {16, 16, 16, 13, 14, 16, 16, 16, 16, 16, 16, 17, 1, 1, 1, 1, 1, 1, 1, 43, 23, 23, 23, 44, 1, 1, 28, 1, 1, 1, 1, 1, 1},
                        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 25, 26, 26, 26, 27, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                        {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 28, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                        {30, 1, 1, 1, 1, 1, 1, 1, 24, 1, 1, 24, 1, 34, 30, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 34, 32, 32, 33, 32, 32, 32, 32},
                        {35, 31, 32, 32, 33, 30, 1, 1, 29, 1, 1, 29, 34, 39, 35, 31, 32, 32, 32, 32, 32, 32, 32, 32, 33, 39, 37, 37, 38, 36, 37, 37, 37},
                        {40, 36, 37, 37, 38, 35, 31, 32, 32, 32, 32, 33, 38, 40, 40, 36, 37, 37, 37, 37, 37, 37, 37, 37, 38, 40, 40, 40, 40, 40, 40, 40, 40},
                };
                break;
            case 2:
                mapLayout = new byte[][]{
                        {7, 8, 10, 10, 9, 10, 10, 10, 10, 1, 7},
                        {7, 13, 10, 10, 10, 10, 10, 10, 10, 6, 7},
                        {9, 10, 10, 10, 10, 10, 10, 10, 10, 11, 7},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 5, 12},
                        {10, 10, 10, 10, 10, 10, 10, 10, 0, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 0, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 1, 2, 2},
                        {10, 10, 10, 10, 10, 10, 10, 10, 6, 7, 7},
                        {10, 10, 10, 10, 10, 10, 10, 1, 7, 4, 7},
                        {2, 3, 10, 10, 10, 10, 10, 6, 7, 7, 7},
                        {7, 8, 10, 10, 10, 10, 10, 9, 12, 11, 7},
                        {7, 13, 10, 10, 10, 10, 10, 10, 10, 5, 11},
                        {12, 14, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 0, 10, 10, 10, 0, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 0, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 0, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 0, 10, 10, 10, 10, 0, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 0, 10},
                        {10, 10, 1, 2, 3, 10, 10, 10, 10, 10, 10},
                        {0, 10, 6, 7, 7, 3, 10, 10, 0, 10, 10},
                        {10, 10, 6, 4, 4, 7, 3, 10, 10, 1, 3},
                        {10, 10, 11, 7, 7, 7, 7, 3, 1, 7, 7},
                        {10, 10, 5, 9, 12, 12, 11, 7, 13, 9, 9},
                        {10, 10, 10, 10, 10, 10, 5, 9, 14, 10, 10},
                        {10, 10, 10, 10, 10, 10, 0, 10, 10, 0, 10},
                        {10, 10, 1, 2, 3, 10, 10, 10, 10, 10, 10},
                        {10, 10, 6, 7, 8, 10, 10, 10, 0, 10, 10},
                        {10, 10, 11, 7, 13, 10, 0, 10, 10, 10, 10},
                        {10, 10, 5, 12, 14, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 1, 3, 10},
                        {10, 0, 10, 10, 10, 10, 10, 10, 9, 9, 10},
                        {10, 10, 10, 0, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 0, 10, 10, 10, 10},
                        {0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 0},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {1, 2, 3, 10, 10, 0, 10, 0, 10, 10, 10},
                        {7, 4, 7, 3, 10, 10, 10, 10, 10, 10, 10},
                        {7, 7, 7, 8, 10, 10, 0, 10, 10, 10, 10},
                        {7, 7, 7, 13, 10, 10, 10, 10, 10, 10, 10},
                        {12, 12, 12, 14, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 0, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 0, 10, 10, 10, 10, 10, 10, 10, 0, 10},
                        {10, 0, 10, 10, 0, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 0, 10, 10, 1},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 6},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 6},
                        {10, 0, 10, 10, 10, 10, 10, 0, 10, 10, 11},
                        {10, 10, 10, 10, 0, 10, 10, 10, 10, 10, 5},
                        {10, 10, 0, 10, 10, 10, 10, 10, 10, 0, 10},
                        {10, 10, 10, 10, 10, 0, 0, 0, 10, 10, 10},
                        {10, 0, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {1, 2, 2, 2, 3, 10, 10, 10, 10, 10, 10},
                        {6, 7, 4, 7, 7, 2, 2, 3, 10, 10, 10},
                        {11, 7, 7, 7, 7, 4, 7, 8, 10, 10, 10},
                        {5, 12, 12, 9, 11, 7, 7, 13, 10, 10, 10},
                        {10, 10, 10, 10, 5, 12, 9, 14, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 0, 10, 10, 0, 10, 10, 10, 10, 10, 0},
                        {10, 10, 0, 10, 10, 10, 0, 10, 0, 10, 10},
                        {0, 10, 10, 0, 10, 0, 10, 10, 10, 10, 10},
                        {10, 0, 10, 10, 0, 10, 10, 0, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 0, 10},
                        {1, 2, 2, 3, 10, 10, 10, 10, 10, 10, 10},
                        {6, 7, 4, 8, 10, 10, 10, 10, 10, 10, 0},
                        {11, 7, 7, 13, 10, 10, 10, 10, 10, 10, 10},
                        {5, 9, 12, 14, 10, 10, 10, 10, 10, 1, 2},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 6, 7},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 7},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 5, 9},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 0, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 0, 10, 10, 10, 10, 10, 10, 10, 0},
                        {10, 0, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 1, 2, 2, 2, 2, 3, 10, 10},
                        {10, 10, 10, 11, 7, 7, 7, 7, 13, 10, 10},
                        {10, 10, 10, 5, 9, 12, 12, 9, 14, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                        {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10},
                };
                break;
        }
        mapTiles = loadImage("/image/map" + chapterToLoad + ".png");
        return mapLayout;
    }

    /**
     * Loads the intro's logo, title and light images and drops the splash image.
     */
    private void initIntro() {
        cursor = 0;
        logoImage = loadImage("/image/gamelogo.png");
        titleImage = loadImage("/image/title.png");
        lightImage = loadImage("/image/light.png");
        splashImage = null;
    }

    /**
     * The first key jumps cursor past every timed phase to the final prompt. A key in that phase
     * opens the main menu.
     */
    private void onIntroKey(int keyCode) {
        if (cursor < 1000) {
            cursor = 1000;
        } else {
            setState(STATE_MAIN_MENU);
        }
    }

    private void advanceIntro() {
        cursor++;
    }

    /**
     * Releases the play images first, so coming back from a game frees them before the menu images
     * load.
     */
    private void initMainMenu() {
        cursor = 0;
        releaseImages();
        logoImage = loadImage("/image/gamelogo.png");
        titleImage = loadImage("/image/title.png");
        menuImage = loadImage("/image/menu.png");
        cursorImage = loadImage("/image/zz.png");
    }

    /**
     * cursor wraps over the five entries, 0..4. Exit clears running before destroying the midlet,
     * so the run loop ends after its current tick.
     */
    private void onMenuKey(int keyCode) {
        switch (keyCode) {
            case KEY_FIRE:
            case '5':
            case KEY_SOFT_LEFT:
                switch (cursor) {
                    case 0:
                        setState(STATE_GAME);
                        break;
                    case 1:
                        setState(STATE_SETTINGS);
                        break;
                    case 2:
                        setState(STATE_STORY);
                        break;
                    case 3:
                        setState(STATE_ABOUT);
                        break;
                    case 4:
                        running = false;
                        gameThread = null;
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        break;
                }
                break;
            case KEY_RIGHT:
            case '6':
                cursor = ++cursor > 4 ? 0 : cursor;
                rightHeld = true;
                break;
            case KEY_LEFT:
            case '4':
                cursor = --cursor < 0 ? 4 : cursor;
                leftHeld = true;
                break;
        }
    }

    private void updateMainMenu() {
    }

    private void initSplash() {
        cursor = 0;
        moveImage = loadImage("/image/move.png");
    }

    private void onSplashKey(int keyCode) {
        setState(STATE_SPLASH_SCREEN);
    }

    /**
     * Moves on after 20 ticks (2 s), or earlier on any key.
     */
    private void updateSplash() {
        cursor++;
        if (cursor == 20) {
            setState(STATE_SPLASH_SCREEN);
        }
    }

    /**
     * The DirectGraphics is fetched again from this paint's Graphics before any drawing, so
     * mirrored sprites go to the current surface.
     */
    protected void paint(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        switch (state) {
            case STATE_SPLASH:
                paintMoveScreen(g);
                break;
            case STATE_SPLASH_SCREEN:
                paintSplashScreen(g);
                break;
            case STATE_LOGO:
                paintIntro(g);
                break;
            case STATE_MAIN_MENU:
                paintMainMenu(g);
                break;
            case STATE_GAME:
                paintGame(g);
                break;
            case STATE_SETTINGS:
                paintSettings(g);
                break;
            case STATE_STORY:
                paintHelpText(g);
                break;
            case STATE_ABOUT:
                paintAbout(g);
                break;
            case STATE_RESULT:
                paintResult(g);
                break;
            case STATE_PAUSE:
                paintPauseMenu(g);
                break;
        }
    }

    /**
     * Only the update holds the lock; rendering happens after the lock is released. A key handler
     * that calls setState therefore waits at most for one update.
     */
    private void updateState() {
        synchronized (this) {
            switch (state) {
                case STATE_SPLASH:
                    updateSplash();
                    break;
                case STATE_SPLASH_SCREEN:
                    updateSplashScreen();
                    break;
                case STATE_LOGO:
                    advanceIntro();
                    break;
                case STATE_MAIN_MENU:
                    updateMainMenu();
                    break;
                case STATE_GAME:
                    updateGame();
                    break;
                case STATE_SETTINGS:
                    updateSettings();
                    break;
                case STATE_STORY:
                    updateStory();
                    break;
                case STATE_ABOUT:
                    updateAbout();
                    break;
                case STATE_PAUSE:
                    updatePauseMenu();
                    break;
            }
        }
        requestRender();
    }

    /**
     * serviceRepaints blocks until the queued paint completes, so each tick normally paints once.
     * Counters advanced in the paint methods therefore move at the tick rate.
     */
    public final void requestRender() {
        repaint();
        serviceRepaints();
    }

    /**
     * Fixed 100 ms tick: the sleep covers what update and paint left of it. Example: 30 ms of work
     * sleeps 70 ms, and work over 100 ms starts the next tick at once.
     */
    public void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            updateState();
            System.gc();
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 100L) {
                try {
                    Thread.sleep(100L - elapsed);
                } catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    private void initSettings() {
        cursor = 0;
    }

    /**
     * The right soft key returns to the previous screen. The left one toggles music and stops it
     * now; playMusic restarts it in play only if musicOn is true.
     */
    private void onSettingsKey(int keyCode) {
        if (keyCode == KEY_SOFT_RIGHT) {
            setState(previousState);
        } else if (keyCode == KEY_SOFT_LEFT) {
            musicOn = !musicOn;
            stopMusic();
        }
    }

    private void updateSettings() {
    }

    public void showNotify() {
    }

    /**
     * Starts the player only when music is on, the player exists and has not started, and no
     * chapter title is showing. Start errors are ignored.
     */
    private void playMusic() {
        if (musicOn && player != null && player.getState() != Player.STARTED && !chapterIntro) {
            try {
                player.start();
            } catch (MediaException mediaException) {
            }
        }
    }

    private void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException mediaException) {
            }
        }
    }

    /**
     * Opens the MIDI resource and realizes and prefetches it, so later starts need no loading.
     * Sets the volume to 100, the top of the VolumeControl scale. A failure ends the setup early,
     * and the music stays silent.
     */
    private void initMusic() {
        InputStream musicStream = getClass().getResourceAsStream("/bgm.mid");
        try {
            player = Manager.createPlayer(musicStream, "audio/midi");
            player.realize();
            player.prefetch();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
        } catch (MediaException mediaException) {
        } catch (IOException ioException) {
        }
    }

    private void initSplashScreen() {
        cursor = 0;
        splashImage = loadImage("/image/sp.png");
        moveImage = null;
    }

    private void onSplashScreenKey(int keyCode) {
        setState(STATE_LOGO);
    }

    /**
     * Moves on to the intro after 20 ticks (2 s), or earlier on any key.
     */
    private void updateSplashScreen() {
        cursor++;
        if (cursor == 20) {
            setState(STATE_LOGO);
        }
    }

    /**
     * Resets per-chapter state and builds fresh pools of 40 bullets, 7 enemies, 11 explosions and
     * 10 items, each with its end marker in slot 0. It loads the map and the images for enemy
     * types chapter-1 and chapter, then places the hero and the view for the chapter.
     */
    private void startChapter(byte chapterToStart) {
        shakeTick = 2;
        health = 20;
        fireCooldown = 0;
        swordActive = false;
        flashMode = 0;
        petrifyTimer = 0;
        attacking = false;
        heroFrame = 0;
        heroDirection = DIR_DOWN;
        inputEnabled = true;
        bullets = null;
        bullets = new int[40][5];
        bullets[0][0] = 2;
        bulletEnd = 0;
        enemies = new int[7][7];
        enemies[0][0] = 2;
        enemyEnd = 0;
        explosions = new int[11][3];
        explosions[0][0] = -1;
        explosionEnd = 0;
        bossActive = false;
        items = new int[10][5];
        items[0][0] = 2;
        itemEnd = 0;
        chapterIntro = true;
        mapData = null;
        mapData = loadMapData(chapterToStart);
        enemyImages[0] = loadImage("/image/enemy" + (chapterToStart - 1) + ".png");
        enemyImages[1] = loadImage("/image/enemy" + chapterToStart + ".png");
        digitImage = loadImage("/image/number.png");
        godImage = loadImage("/image/god.png");
        for (int i = 0; i < itemImages.length; i++) {
            itemImages[i] = loadImage("/image/items" + i + ".png");
        }
        for (int i = 0; i < attackImages.length; i++) {
            attackImages[i] = loadImage("/image/attack" + i + ".png");
        }
        effectImage = loadImage("/image/effect.png");
        hudImage = loadImage("/image/state.png");
        fireImage = loadImage("/image/fire.png");
        swordImage = loadImage("/image/sword.png");
        magicImage = loadImage("/image/magic.png");
        switch (chapterToStart) {
            case 1:
                heroImage = loadImage("/image/hero.png");
                bulletImage = loadImage("/image/bullet0.png");
                // Chapter 1 starts in the top-left corner of the map, without scroll.
                heroX = 10;
                heroY = 16;
                offsetX = 0;
                offsetY = 0;
                heroSpeed = 8;
                break;
            case 2:
                heroImage = loadImage("/image/hero2.png");
                bulletImage = loadImage("/image/bullet1.png");
                heroX = 88;
                heroY = 160;
                offsetX = 0;
                // -1408 = 176 - 99 x 16 shows the bottom 11 rows of chapter 2's map. The hero
                // starts at the bottom centre of the play area.
                offsetY = -1408;
                heroSpeed = 12;
                break;
        }
        enemyEnd = 0;
    }
}
