import static org.junit.Assert.*;

import org.junit.Test;

/** Pausing a level: the pause menu on the left soft key, screen 50 on the right soft key or when hidden. */
public class PauseTest {
    @Test
    public void leftSoftKeyOpensThePauseMenuWhosePagesComeBackToIt() {
        GameCanvas game = MenuTest.level();
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(20, 2000);
        assertEquals("it returns to the level", 6, game.gameState[7]);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(6, 2000);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(20, 2000);
        // sound, help and about come back to the pause menu
        for (int item = 2; item <= 4; item++) {
            pick(game, item);
            GameHost.waitForScreen(item + 5, 2000);
            GameHost.press(GameHost.SOFT_LEFT);
            GameHost.waitForScreen(20, 2000);
        }
        pick(game, 0);
        GameHost.waitForScreen(6, 2000);
        pause(game, 1);
        GameHost.waitForScreen(3, 2000);
    }

    @Test
    public void rightSoftKeyAndHidingOpenScreen50WhichResumesOnRightSoft() {
        GameCanvas game = MenuTest.level();
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(50, 2000);
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals("only the right soft key resumes", 50, game.gameState[0]);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(6, 2000);
        game.hideNotify();
        assertEquals(50, game.gameState[0]);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(6, 2000);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(20, 2000);
        game.hideNotify();
        assertEquals("hiding leaves the pause menu as it is", 20, game.gameState[0]);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(6, 2000);
    }

    /** Opens the pause menu from the level and chooses item. */
    static void pause(GameCanvas game, int item) {
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(20, 2000);
        pick(game, item);
    }

    /** Steps the pause menu down to item, then chooses it with the right soft key. */
    static void pick(GameCanvas game, int item) {
        for (int i = 0; i < 6 && game.gameState[6] != item; i++) GameHost.press(GameHost.DOWN);
        assertEquals(item, game.gameState[6]);
        GameHost.press(GameHost.SOFT_RIGHT);
    }
}
