import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Perseus in MicroEmulator with no window, once per JVM, and plays it as a person would:
 * keys go through the emulator's display, and the game's fields are read through reflection.
 * Each test class runs in a JVM of its own (Surefire's reuseForks false) and extends this.
 */
abstract class Handset {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int SPLASH = 0, SPLASH_SCREEN = 1, LOGO = 2, MAIN_MENU = 3, GAME = 4, SETTINGS = 5, STORY = 6,
            ABOUT = 7, RESULT = 8, PAUSE = 9;

    static MIDlet midlet;
    static Object canvas;

    static synchronized void start() {
        if (canvas != null) {
            return;
        }
        Thread emulator = new Thread(() -> Headless.main(new String[]{
                "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "176", "208", "Perseus"}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the canvas on the display", 20000, () -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            return current != null && current.getClass().getName().equals("Perseus")
                    && display(current).getCurrent() != null;
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = display(midlet).getCurrent();
    }

    static Display display(MIDlet m) {
        return MIDletBridge.getMIDletAccess(m).getDisplayAccess().getDisplay();
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int key) {
        keys().keyPressed(key);
        keys().keyReleased(key);
        settle();
    }

    /** Waits until the emulator's event thread has handed every queued key to the game. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        display(midlet).callSerially(done::countDown);
        try {
            assertTrue("the event thread is stuck", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for about the given number of 100 ms ticks. */
    static void hold(int key, int ticks) {
        keys().keyPressed(key);
        sleep(ticks * 100L);
        keys().keyReleased(key);
        settle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    private static Field field(String name) {
        try {
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean flag(String name) {
        return (Boolean) get(name);
    }

    static int[][] pool(String name) {
        return (int[][]) get(name);
    }

    static void set(String name, Object value) {
        try {
            Field f = field(name);
            if (f.getType() == byte.class) {
                f.setByte(canvas, ((Number) value).byteValue());
            } else {
                f.set(canvas, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of the game's own methods on the test thread, for the rules that need no tick. */
    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = canvas.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(canvas, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads the state under the canvas's lock, so a setState under way has run its init. */
    static int state() {
        synchronized (canvas) {
            return num("state");
        }
    }

    static void awaitState(int state) {
        waitFor("state " + state, 5000, () -> state() == state);
    }

    /** Brings the game to the main menu from whatever screen it shows, with the keys alone. */
    static void toMenu() {
        start();
        for (int tries = 0; state() != MAIN_MENU; tries++) {
            assertTrue("no way to the main menu from state " + state(), tries < 20);
            switch (state()) {
                case GAME:
                    waitFor("keys in play", 8000, () -> flag("inputEnabled") && (!flag("chapterIntro") || num("cursor") > 15));
                    press(SOFT_LEFT);
                    break;
                case PAUSE:
                    press(DOWN, 3);
                    press(FIRE);
                    break;
                case SETTINGS:
                case STORY:
                case ABOUT:
                    press(SOFT_RIGHT);
                    break;
                default:
                    press('5');
                    break;
            }
        }
    }

    /** Starts a new game from the main menu and plays past the chapter title. */
    static void newGame() {
        toMenu();
        press(FIRE);
        awaitState(GAME);
        skipTitle();
    }

    static void skipTitle() {
        waitFor("the chapter title", 5000, () -> flag("chapterIntro") && num("cursor") > 15);
        press('0');
        waitFor("play", 2000, () -> !flag("chapterIntro"));
    }

    /** Opens the pause menu, where no tick moves the game, so fields can be set together. */
    static void pause() {
        press(SOFT_LEFT);
        awaitState(PAUSE);
    }

    static void resume() {
        press(SOFT_RIGHT);
        awaitState(GAME);
    }

    /** Counts the live shots of one type (its row in bulletSpecs). */
    static int liveBullets(int type) {
        int count = 0;
        for (int[] slot : pool("bullets")) {
            if (slot[0] == 1 && slot[1] == type) {
                count++;
            }
        }
        return count;
    }

    /** Waits for a spawned enemy in a walk frame and returns its slot. */
    static int awaitWalkingEnemy(long ms) {
        int[] found = {-1};
        waitFor("an enemy in a walk frame", ms, () -> {
            int[][] enemies = pool("enemies");
            for (int i = 0; i < enemies.length && enemies[i][0] != 2; i++) {
                if (enemies[i][0] < 0) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Replaces the item pool with items of the given kinds, all at map point (x, y). */
    static void putItems(int x, int y, int... kinds) {
        int[][] items = new int[10][5];
        for (int i = 0; i < kinds.length; i++) {
            items[i] = new int[]{-90, kinds[i], x, y, 0};
        }
        items[kinds.length][0] = 2;
        set("items", items);
        set("itemEnd", kinds.length);
    }

    /** Puts the hero on the screen point where map point (x, y) shows. */
    static void putHero(int x, int y) {
        set("heroX", x + num("offsetX"));
        set("heroY", y + num("offsetY"));
    }
}
