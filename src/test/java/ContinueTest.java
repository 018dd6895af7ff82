import static org.junit.Assert.*;


import org.junit.Test;

public class ContinueTest {
    /**
     * Continue (main menu item 1) loads the level saved in the record store shenfa: on a fresh
     * store, rmsRead adds the default record and level 1 starts; after writeSavedValue(7) it is
     * level 7. setupHero places the hero by level: level 1 at (25, 151) facing up, level 7 at
     * the left edge facing right.
     */
    @Test
    public void continueStartsTheSavedLevel() throws Exception {
        GameCanvas game = GameHost.start();
        GameHost.waitForScreen(6, 30000);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(3, 5000);
        continueFromMenu(game);
        assertEquals("nothing saved yet: level 1", 1, game.gameState[8]);
        assertEquals(1, game.hero.state);
        assertEquals(25, game.hero.posX);
        assertEquals(151, game.hero.posY);
        assertEquals(0, game.hero.direction);

        // back to the menu through the pause menu's second item
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(20, 5000);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(3, 5000);
        GameHost.save(7);
        continueFromMenu(game);
        assertEquals("the saved level", 7, game.gameState[8]);
        assertEquals(1, game.hero.state);
        assertEquals(16, game.hero.posX);
        assertEquals(160, game.hero.posY);
        assertEquals(1, game.hero.direction);
    }

    private static void continueFromMenu(GameCanvas game) {
        GameHost.press(GameHost.RIGHT);
        assertEquals("Continue is item 1", 1, game.gameState[5]);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(6, 5000);
    }
}
