import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** How keys become the game's key mask bounds[0], and the key code conversions in Game. */
public class KeysTest {
    @Test
    public void keyPressedPutsEachKeysMaskInBounds0() {
        GameCanvas game = GameHost.start();
        GameHost.waitForScreen(6, 30000);
        Game.frameTimer.cancel(); // the game stands still, so bounds[0] keeps what the keys put there
        GameHost.waitFor("the last frame", 1000, () -> !Game.repainting);
        game.gameState[8] = 0; // the demo: only the left soft key gets through, and a release keeps it
        game.bounds[0] = 0x1000;
        game.keyPressed(GameHost.FIRE);
        assertEquals(0, game.bounds[0]);
        game.keyPressed(GameHost.SOFT_LEFT);
        game.keyReleased(GameHost.SOFT_LEFT);
        assertEquals(0x20000, game.bounds[0]);

        game.gameState[8] = 1; // a level: every key counts, a release clears them all
        game.keyReleased(GameHost.SOFT_LEFT);
        assertEquals(0, game.bounds[0]);
        // arrow and digit together, as the screens test them
        int[][] keys = {{GameHost.UP, '2', GameCanvas.UP}, {GameHost.DOWN, '8', GameCanvas.DOWN},
            {GameHost.LEFT, '4', GameCanvas.LEFT}, {GameHost.RIGHT, '6', GameCanvas.RIGHT},
            {GameHost.FIRE, GameHost.KEY_5, GameCanvas.SELECT}, {GameHost.SOFT_LEFT, 0, 0x20000},
            {GameHost.SOFT_RIGHT, 0, 0x10000}, {GameHost.KEY_STAR, 0, GameCanvas.STAR}, {'#', 0, 0x800}};
        for (int[] k : keys) {
            game.keyPressed(k[0]);
            if (k[1] != 0) game.keyPressed(k[1]);
            assertEquals("key " + k[0], k[2], game.bounds[0]);
            game.keyReleased(k[0]);
        }
    }

    @Test
    public void gameKeyCodesAndActionsMatchTheHostsKeys() {
        int[][] keys = {{GameHost.UP, -1, Canvas.UP}, {GameHost.DOWN, -6, Canvas.DOWN},
            {GameHost.LEFT, -2, Canvas.LEFT}, {GameHost.RIGHT, -5, Canvas.RIGHT},
            {GameHost.FIRE, -20, Canvas.FIRE}, {GameHost.SOFT_LEFT, -21, 0}, {GameHost.SOFT_RIGHT, -22, 0},
            {Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.UP}, {Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.DOWN},
            {Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.LEFT}, {Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.RIGHT},
            {Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.FIRE}, {Canvas.KEY_NUM1, Canvas.KEY_NUM1, 0}};
        for (int[] k : keys) {
            assertEquals("host key " + k[0], k[1], Game.minisoyoKeyConvert(k[0]));
            assertEquals("game key " + k[1], k[2], Game.minisoyoGameAction(k[1]));
        }
        int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE,
            Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D};
        for (int action : actions) {
            assertEquals("action " + action, action, Game.minisoyoGameAction(Game.minisoyoKeyCode(action)));
        }
        assertEquals("no key for no action", 0, Game.minisoyoKeyCode(0));
    }
}
