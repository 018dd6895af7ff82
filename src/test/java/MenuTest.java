/*
 * Drives the running game by key presses to check the main menu reached from the demo, its
 * wrapping item cursor, the paged help screen and the about screen. Each check reads the game's
 * arrays after a press: gameState[0] is the screen number that waitForScreen also waits on,
 * gameState[5] is the menu cursor, and gameState[8] is the level, where 0 means the demo. Tests
 * run in name order. Most begin with menu(), which presses out of the demo or a menu page until
 * screen 3. menu(), choose() and level() are reused by the other test classes.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The demo's way to the main menu, the menu itself, and the help and about pages it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_leftSoftKeyLeavesTheDemoForTheMenu() {
        GameCanvas game = GameHost.start();
        GameHost.waitForScreen(6, 30000);
        assertEquals("the demo", 0, game.gameState[8]);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(3, 2000);
        assertEquals("the menu opens on its first item", 0, game.gameState[5]);
    }

    @Test
    public void b_leftAndRightCycleTheSixItemsAndRightSoftChooses() {
        GameCanvas game = menu();
        // The menu opens on item 0, so with six items numbered 0 to 5 a left press wraps round to
        // 5.
        assertEquals("left from the first item wraps to the last", 5, step(game, GameHost.LEFT));
        assertEquals("right from the last item wraps to the first", 0, step(game, GameHost.RIGHT));
        assertEquals(1, step(game, GameHost.RIGHT));
        choose(game, 4);
        GameHost.waitForScreen(9, 2000);
    }

    @Test
    public void c_helpPagesWithUpAndDownAndGoesBackOnLeftSoft() {
        final GameCanvas game = menu();
        choose(game, 3);
        helpDrawn(game);
        // pageLengths[0] counts the characters on the first page, so equalling the whole text
        // means the help fits one page.
        assertEquals("the help text from t.dat fits its one page", game.helpText.length(), game.pageLengths[0]);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(3, 2000);
        // a help text three pages long
        for (int i = 0; i < 30; i++) game.helpText.append("^0123456789");
        // Reopening help lays out the longer text anew.
        choose(game, 3);
        helpDrawn(game);
        int first = game.pageLengths[0];
        assertTrue("the first page ends inside the text", first > 0 && first < game.helpText.length());
        GameHost.press(GameHost.DOWN);
        // textState[1] is the offset where the shown page starts, so one page down starts exactly
        // where the first page ended.
        assertEquals("down turns to the second page", first, game.textState[1]);
        GameHost.press(GameHost.DOWN);
        int last = game.textState[1];
        GameHost.press(GameHost.DOWN);
        assertEquals("no page past the last", last, game.textState[1]);
        // textState[7] is the page index, so the last page's start plus its length must reach the
        // end of the text.
        assertEquals(game.helpText.length(), last + game.pageLengths[game.textState[7]]);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(3, 2000);
        choose(game, 3);
        helpDrawn(game);
        assertEquals("help opens again on its first page", 0, game.textState[7]);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        assertEquals(last, game.textState[1]);
        GameHost.press(GameHost.UP);
        assertEquals("up turns back a page", first, game.textState[1]);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        assertEquals("up stops at the first page", 0, game.textState[1]);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(3, 2000);
    }

    @Test
    public void d_aboutGoesBackOnLeftSoft() {
        GameCanvas game = menu();
        choose(game, 4);
        GameHost.waitForScreen(9, 2000);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals("only the left soft key leaves", 9, game.gameState[0]);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(3, 2000);
    }

    private static void helpDrawn(final GameCanvas game) {
        GameHost.waitForScreen(8, 2000);
        // Page lengths are read only after redrawText clears, once the page has been drawn.
        GameHost.waitFor("the help page drawn", 2000, () -> !game.redrawText);
    }

    private static int step(GameCanvas game, int key) {
        GameHost.press(key);
        return game.gameState[5];
    }

    /** The main menu, reached from the demo with the left soft key if the game is still there. */
    static GameCanvas menu() {
        final GameCanvas game = GameHost.start();
        GameHost.waitFor("the main menu", 30000, () -> {
            // The condition is polled, so the left soft key is pressed again on each poll until
            // the menu appears. A running level, screen 6 with a nonzero level, is left alone.
            if (game.gameState[0] == 6 && game.gameState[8] == 0) GameHost.press(GameHost.SOFT_LEFT);
            if (game.gameState[0] >= 7 && game.gameState[0] <= 9) GameHost.press(GameHost.SOFT_LEFT);
            return game.gameState[0] == 3;
        });
        return game;
    }

    /** Steps the main menu the short way to item, then chooses it with the right soft key. */
    static void choose(GameCanvas game, int item) {
        // The forward distance decides the direction. From 1 to 4 it is (4-1+6)%6 = 3, so three
        // right presses. From 0 to 5 it is 5, so one left press that wraps. The loop stops after
        // six presses, and the assert then reports an item never reached.
        int key = (item - game.gameState[5] + 6) % 6 <= 3 ? GameHost.RIGHT : GameHost.LEFT;
        for (int i = 0; i < 6 && game.gameState[5] != item; i++) GameHost.press(key);
        assertEquals(item, game.gameState[5]);
        GameHost.press(GameHost.SOFT_RIGHT);
    }

    /** Level 1 on screen, started with "new game" from the menu unless a level is already on. */
    static GameCanvas level() {
        GameCanvas game = GameHost.start();
        // A level counts as on only on screen 6 with a nonzero level. Otherwise the menu's item 0
        // starts level 1.
        if (game.gameState[0] != 6 || game.gameState[8] == 0) {
            choose(menu(), 0);
            GameHost.waitForScreen(6, 10000);
            assertEquals(1, game.gameState[8]);
        }
        return game;
    }
}
