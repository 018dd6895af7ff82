/*
 * Checks that the host's start ends in the self-playing demo (screen 6, level 0) with every image
 * and the menu texts loaded, and that the demo moves by itself.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void splashHandsOverToTheLoadedSelfPlayingDemo() {
        final GameCanvas game = GameHost.start();
        GameHost.waitForScreen(6, 30000);
        assertEquals("the demo is level 0", 0, game.gameState[8]);
        // firstMissing gives the first null image's index, or null when all are loaded, so a
        // failure names the image.
        assertEquals("images are loaded", null, firstMissing(game));
        assertTrue("menu texts are loaded", game.charTable.length > 0);
        // the demo plays itself: the hero moves without a key pressed
        final int x = game.hero.posX, y = game.hero.posY;
        GameHost.waitFor("the hero to move", 20000, new GameHost.Condition() {
            public boolean holds() {
                // Scrolling counts too: the view leaving 176 on either axis shows movement even
                // when the hero's coordinates stay put.
                return game.hero.posX != x || game.hero.posY != y || game.viewY != 176 || game.viewX != 176;
            }
        });
    }

    private static Integer firstMissing(GameCanvas game) {
        for (int i = 0; i < game.images.length; i++) {
            if (game.images[i] == null) return i;
        }
        return null;
    }
}
