import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A new game from the main menu plays level 1 (start (25,151) in block m0, up through m1 to
 * m2, right through m3 to the exit in m8). Each test starts its own new game.
 */
public class LevelOneTest {
    private static GameCanvas g;

    @Test
    public void newGameLoadsLevelOneAndTheHeroWalksStopsAndScrolls() {
        toMenu();
        g.keyPressed(GameHost.SOFT_RIGHT); // menu item 0, new game
        GameHost.waitForScreen(4, 5000);
        g.keyReleased(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(6, 5000);
        assertEquals(1, g.gameState[8]);
        assertEquals(25, g.hero.posX);
        assertEquals(151, g.hero.posY);
        assertEquals(0, g.currentBlock);
        // the start cell (9,1) has the wall on its left and below
        GameHost.press(GameHost.LEFT);
        assertEquals("a wall stops the hero", 25, g.hero.posX);
        assertEquals("but he turns", 3, g.hero.direction);
        GameHost.press(GameHost.DOWN);
        assertEquals("a wall stops the hero", 151, g.hero.posY);
        assertEquals(2, g.hero.direction);
        walk(GameHost.RIGHT, () -> g.hero.posX >= 89, 5000);
        final Projectile pickup = find(37);
        final int y = pickup.y;
        // up to the centre row, where the view starts to scroll, then back down to the seam
        walk(GameHost.UP, () -> g.viewY < 176, 5000);
        assertEquals(88, g.hero.posY);
        assertEquals(176 - g.viewY, pickup.y - y);
        walk(GameHost.DOWN, () -> g.viewY == 176, 5000);
        assertEquals("objects keep their map place", y, pickup.y);
        // scrolling on up reaches the top edge and loads the block above (entry 1) in the middle
        walk(GameHost.UP, () -> g.currentBlock == 1, 20000);
        assertEquals("block m1 (floor 2) in the middle", 2, g.tileGrid[11 + 5][11 + 5]);
        assertEquals("block m2 (wall 23) above it", 23, g.tileGrid[0][11]);
    }

    @Test
    public void fireAnd5ShootAndStarSwitchesTheWeaponShownInTheHud() {
        newGame();
        Sprite first = fireUntilShot(GameHost.FIRE, 1, null);
        assertEquals("a shot of the hero", 1, first.group);
        fireUntilShot(GameHost.KEY_5, 1, first);
        String[] names = {"\u666e\u901a\u5b50\u5f39", "\u706b\u7130\u55b7\u5c04", "\u8ddf\u8e2a\u5f39"};
        assertEquals(names[0], g.bulletLabel.toString());
        for (int weapon : new int[] {2, 3, 1}) {
            GameHost.press(GameHost.KEY_STAR);
            assertEquals(weapon, g.hero.weaponType);
            assertEquals(names[weapon - 1], g.bulletLabel.toString());
            fireUntilShot(GameHost.FIRE, weapon, null);
        }
    }

    @Test
    public void theSpawnerReleasesAnEnemyThatMovesAndShootsAndHitsTakeHealthThatAPickupRestores() {
        newGame();
        GameHost.waitFor("an enemy", 3000, () -> g.actorRoot.linked != null);
        final SpriteState enemy = g.actorRoot.linked;
        assertEquals(2, enemy.type);
        assertEquals(1, g.actorCount);
        assertNull("the spawner cell (2,8) is used up", find(38));
        assertEquals(1, g.tileGrid[11 + 2][11 + 8]);
        assertEquals(136, enemy.x);
        // it comes down column 8 firing down, and its shots break the block of cell (5,8)
        GameHost.waitFor("the block shot away", 10000, () -> find(31) == null);
        assertEquals("floor", 7, g.tileGrid[11 + 5][11 + 8]);
        // the bottom row below it is in its line of fire
        walk(GameHost.RIGHT, () -> g.hero.posX >= 129, 5000);
        GameHost.waitFor("an enemy shot", 10000, () -> shotOf(enemy) != null);
        assertNotEquals("the enemy moved", 40, enemy.y);
        GameHost.waitFor("a hit", 15000, () -> g.hero.health < 100);
        assertEquals(95, g.hero.health);
        assertTrue(hudBar() < 100);
        // one step up touches the pickup of cell (8,8)
        GameHost.press(GameHost.UP);
        assertEquals(100, g.hero.health);
        assertNull(find(37));
        assertEquals("the pickup's cell is floor now", 6, g.tileGrid[11 + 8][11 + 8]);
        assertEquals(100, hudBar());
    }

    @Test
    public void homingShotsKillTheEnemy() {
        newGame();
        GameHost.waitFor("an enemy", 3000, () -> g.actorRoot.linked != null);
        final SpriteState enemy = g.actorRoot.linked;
        GameHost.press(GameHost.KEY_STAR);
        GameHost.press(GameHost.KEY_STAR);
        assertEquals(3, g.hero.weaponType);
        long end = System.currentTimeMillis() + 20000;
        while (enemy.state == 1 && System.currentTimeMillis() < end) {
            GameHost.press(GameHost.FIRE);
        }
        assertEquals(0, enemy.health);
        GameHost.waitFor("the enemy removed", 3000, () -> g.actorRoot.linked == null);
        assertEquals(0, g.actorCount);
        Projectile blast = find(30);
        assertNotNull("an explosion where it died", blast);
        assertEquals(enemy.x, blast.x);
    }

    @Test
    public void aDialogCellOpensADialogThat5PagesAndCloses() {
        newGame();
        walk(GameHost.RIGHT, () -> g.hero.posX >= 89, 5000);
        walk(GameHost.UP, () -> g.textState[0] == 1, 15000);
        assertEquals("cell (5,2) of block 1", GameHost.text(14), g.dialogText.toString());
        final int view = g.viewY;
        GameHost.hold(GameHost.UP, 400);
        assertEquals("the game waits", view, g.viewY);
        // Level 1's texts fit on one page: lengthen the open text while the pause menu is up, a
        // line each ('^' breaks the line), so it takes more than one page in any font
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(20, 3000);
        for (int i = 0; i < 8; i++) g.dialogText.append('^').append(GameHost.text(14));
        while (g.gameState[6] != 0) GameHost.press(GameHost.UP);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(6, g.gameState[0]);
        int pages = 1;
        while (g.textState[0] == 1 && pages < 20) {
            int offset = g.textState[1];
            GameHost.press(GameHost.KEY_5);
            if (g.textState[0] == 1) {
                assertTrue("5 turns the page", g.textState[1] > offset);
                pages++;
            }
        }
        assertEquals("closed", 0, g.textState[0]);
        assertTrue(pages > 1);
        walk(GameHost.UP, () -> g.viewY < view, 3000);
    }

    @Test
    public void theExitClearsTheLevelSavesAndLoadsTheNext() throws Exception {
        newGame();
        walk(GameHost.RIGHT, () -> g.hero.posX >= 89, 5000);
        walk(GameHost.UP, () -> g.currentBlock == 2, 30000);
        walk(GameHost.RIGHT, () -> g.gameState[0] != 6, 40000);
        assertEquals(13, g.gameState[0]);
        assertEquals(3, g.currentBlock);
        GameHost.waitFor("the clear screen", 5000, () -> g.bounds[18] == g.bounds[19] / 2);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(2, GameHost.saved());
        GameHost.waitForScreen(6, 5000);
        assertEquals(2, g.gameState[8]);
        assertEquals("level 2 flies", 2, g.hero.state);
    }

    @Test
    public void healthAtZeroFailsTheLevelSavesItAndReturnsToTheMenu() throws Exception {
        newGame();
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(20, 3000);
        GameHost.save(5);
        g.hero.health = 5; // one more hit is the last
        while (g.gameState[6] != 0) GameHost.press(GameHost.UP);
        GameHost.press(GameHost.SOFT_RIGHT);
        walk(GameHost.RIGHT, () -> g.hero.posX >= 129 || g.gameState[0] != 6, 5000);
        GameHost.waitForScreen(12, 15000);
        assertEquals(0, g.hero.health);
        assertEquals(5, g.hero.state);
        GameHost.waitFor("the fail screen", 5000, () -> g.bounds[18] == g.bounds[19] / 2);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(3, 3000);
        assertEquals(1, GameHost.saved());
    }

    // ---- helpers

    /** Back to the main menu from wherever the game is: demo, level, pause menu, end screens. */
    private static void toMenu() {
        g = GameHost.start();
        long end = System.currentTimeMillis() + 60000;
        while (g.gameState[0] != 3) {
            assertTrue("reaching the menu", System.currentTimeMillis() < end);
            switch (g.gameState[0]) {
                case 6: GameHost.press(GameHost.SOFT_LEFT); break;
                case 20: GameHost.press(g.gameState[6] == 1 ? GameHost.SOFT_RIGHT : g.gameState[6] == 0 ? GameHost.DOWN : GameHost.UP); break;
                case 11: case 12: case 13: case 50: GameHost.press(GameHost.SOFT_RIGHT); break;
                default: GameHost.sleep(50);
            }
        }
    }

    private static void newGame() {
        toMenu();
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("level 1", 5000, () -> g.gameState[0] == 6 && g.gameState[8] == 1);
    }

    /** Holds key until the condition holds; a dialog on the way is closed with 5. */
    private static void walk(int key, GameHost.Condition until, long millis) {
        long end = System.currentTimeMillis() + millis;
        g.keyPressed(key);
        try {
            while (!until.holds()) {
                assertTrue("timed out walking", System.currentTimeMillis() < end);
                if (g.textState[0] == 1) {
                    g.keyReleased(key);
                    GameHost.press(GameHost.KEY_5);
                    g.keyPressed(key);
                }
                GameHost.sleep(5);
            }
        } finally {
            g.keyReleased(key);
        }
    }

    /** Presses key until a new shot of the hero (no owner) of the given kind is in flight. */
    private static Sprite fireUntilShot(int key, int kind, Sprite old) {
        final Sprite[] shot = new Sprite[1];
        g.keyPressed(key);
        GameHost.waitFor("a shot of kind " + kind, 5000, () -> {
            for (Sprite s = g.effectRoot.linked; s != null && shot[0] == null; s = s.linked) {
                if (s.kind == kind && s.state == 1 && s.owner == null && s != old) shot[0] = s;
            }
            return shot[0] != null;
        });
        g.keyReleased(key);
        GameHost.sleep(120);
        return shot[0];
    }

    private static Sprite shotOf(SpriteState owner) {
        for (Sprite s = g.effectRoot.linked; s != null; s = s.linked) {
            if (s.owner == owner && s.kind == 4) return s;
        }
        return null;
    }

    private static Projectile find(int kind) {
        for (Projectile p = g.objectRoot.next; p != null; p = p.next) {
            if (p.type == kind && p.status != 0) return p;
        }
        return null;
    }

    /** Checks the HUD's red bar against the health, read while the game sits in screen 50. */
    private static int hudBar() {
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(50, 3000);
        Image image = Image.createImage(176, 204);
        g.drawHud(image.getGraphics());
        int[] row = new int[176];
        image.getRGB(row, 0, 176, 0, 185, 176, 1);
        int red = 0; // the bar starts at x 16 (under the HUD icon); its right end gives the width
        for (int x = 16; x < 60; x++) {
            if ((row[x] & 0xFFFFFF) == 0xFF0000) red = x - 15;
        }
        int health = g.hero.health;
        assertEquals("the HUD bar", health * 29 / 100, red);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(6, 3000);
        return health;
    }
}
