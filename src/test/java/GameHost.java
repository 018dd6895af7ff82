import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet Game in MicroEmulator's headless host, as a phone would, and presses keys on
 * the screen it shows. One game runs per test JVM (surefire forks one for each test class).
 */
class GameHost {
    // Key codes as the host sends them (Game.minisoyoKeyConvert turns them into the game's codes)
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_5 = '5', KEY_STAR = '*';

    interface Condition {
        boolean holds();
    }

    private static GameCanvas canvas;

    /** The running game screen, once the splash has handed over to it. */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
                }
            });
            host.setDaemon(true);
            host.start();
            waitFor("the game screen", 60000, new Condition() {
                public boolean holds() {
                    return Game.currentScreen instanceof GameCanvas;
                }
            });
            canvas = (GameCanvas) Game.currentScreen;
        }
        return canvas;
    }

    /** Text i of t.dat, as getText reads it. */
    static String text(int i) {
        return new String(canvas.charTable, canvas.charOffsets[i], canvas.charOffsets[i + 1] - canvas.charOffsets[i]);
    }

    /** The level saved in the record store, through the game's own private readSavedValue. */
    static int saved() {
        return (Integer) call("readSavedValue");
    }

    /** Saves a level through the game's own private writeSavedValue. */
    static void save(int level) {
        call("writeSavedValue", level);
    }

    private static Object call(String method, Integer... value) {
        try {
            Method m = value.length == 0 ? GameCanvas.class.getDeclaredMethod(method) : GameCanvas.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            return m.invoke(canvas, (Object[]) value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves the level, then, from the demo, opens the main menu and chooses Continue. */
    static void continueAt(int level) {
        save(level);
        press(SOFT_LEFT);
        waitForScreen(3, 5000);
        press(RIGHT);
        press(SOFT_RIGHT);
        waitForScreen(6, 5000);
        assertEquals(level, canvas.gameState[8]);
    }

    /**
     * Where an enemy shot will be t frames from now, followed along its line as
     * updateEffects moves it.
     */
    static int[] shotAfter(Sprite s, int t) {
        int x = s.x, y = s.y;
        for (int i = 0; i < t && (s.axis == 1 ? s.dx : s.dy) != 0; i++) {
            if (s.axis == 1) {
                x += s.step;
                y = s.originY + (x - s.originX) * s.dy / s.dx;
            } else {
                y += s.step;
                x = s.originX + (y - s.originY) * s.dx / s.dy;
            }
        }
        return new int[] {x, y};
    }

    static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    static void waitForScreen(final int screen, long millis) {
        waitFor("screen " + screen, millis, new Condition() {
            public boolean holds() {
                return canvas.gameState[0] == screen;
            }
        });
    }

    /** Holds a key across a few frames (the game reads the key mask once a frame), then lets go. */
    static void press(int keyCode) {
        hold(keyCode, 250);
    }

    static void hold(int keyCode, long millis) {
        canvas.keyPressed(keyCode);
        sleep(millis);
        canvas.keyReleased(keyCode);
        sleep(120);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
