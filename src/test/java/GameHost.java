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
                return canvas.flags2[0] == screen;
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
