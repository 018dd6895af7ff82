import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {
    /**
     * Level 8, joined as the program does (saved level, Continue). On its first frame
     * updateLevel opens dialog 24 (no enemy yet), but the spawners and the 100 cell's dialog 23
     * follow in the same frame, so dialog 23 is what shows; closed with enemies alive, play goes
     * on. The player then shoots the three enemies (weapon 1, stepping out of the bosses' fire);
     * with none left dialog 24 opens, 5 closes it, the final screen 11 follows and its confirm
     * goes back to the main menu.
     */
    @Test
    public void lastLevelEndsWithItsDialogAndTheFinalScreen() throws Exception {
        final GameCanvas game = GameHost.start();
        GameHost.waitForScreen(6, 30000);
        GameHost.continueAt(8);
        GameHost.waitFor("the first dialog", 3000, new GameHost.Condition() {
            public boolean holds() {
                return game.textState[0] == 1;
            }
        });
        assertEquals("dialog 23 shows first", GameHost.text(23), game.dialogText.toString());
        assertEquals("all three enemies spawned", 3, game.actorCount);
        assertEquals("setupWeapon's start for level 8", 88, game.hero.posX);
        assertEquals(160, game.hero.posY);
        closeDialog(game);
        assertEquals("closed with enemies alive, the level resumes", 6, game.gameState[0]);
        long end = System.currentTimeMillis() + 75000;
        int held = 0;
        while (game.textState[0] == 0 && game.hero.state == 1 && System.currentTimeMillis() < end) {
            int parity = game.hero.frameParity;
            while (game.hero.frameParity == parity && game.hero.state == 1 && game.textState[0] == 0
                    && System.currentTimeMillis() < end) GameHost.sleep(5);
            int key = fight(game);
            if (held != 0) game.keyReleased(held);
            game.keyPressed(key);
            held = key;
        }
        game.keyReleased(held);
        assertEquals("every enemy dead, health " + game.hero.health, 0, game.actorCount);
        assertEquals("dialog 24 once no enemy is left", GameHost.text(24), game.dialogText.toString());
        closeDialog(game);
        GameHost.waitForScreen(11, 3000);
        GameHost.waitFor("the final screen's bars to close", 5000, new GameHost.Condition() {
            public boolean holds() {
                return game.bounds[18] == game.bounds[19] / 2;
            }
        });
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(3, 3000);
    }

    /**
     * The key for this frame: fire at the target (boss 9 to the right, which keeps to the hero's
     * row, then the rest above), turn to face it, or step where fewer shots will land.
     */
    private static int fight(GameCanvas game) {
        PlayerController h = game.hero;
        SpriteState boss9 = null, idle = null;
        for (SpriteState a = game.actorRoot.linked; a != null; a = a.linked) {
            if (a.type == 9 && a.state == 1) boss9 = a;
            if (a.type == 3 && a.state == 20) idle = a;
        }
        int face = boss9 != null ? 1 : 0;
        int[] keys = {0, GameHost.UP, GameHost.RIGHT, GameHost.DOWN, GameHost.LEFT};
        int[] dx = {0, 0, 1, 0, -1}, dy = {0, -1, 0, 1, 0};
        int best = 0, bestCost = Integer.MAX_VALUE;
        for (int k = 0; k < 5; k++) {
            for (int n = 1; n <= (k == 0 ? 1 : 6); n++) {
                int x = h.posX, y = h.posY, cost = 0;
                for (int t = 1; t <= 6; t++) {
                    if (t <= n && k > 0) {
                        x = Math.max(24, Math.min(152, x + dx[k] * 4));
                        y = Math.max(24, Math.min(152, y + dy[k] * 4));
                    }
                    cost += 1000 * danger(game, x, y, t) / t;
                }
                // prefer firing facing the target, low on the screen (under the idle one while it
                // lives)
                boolean aligned = face == 1 || idle == null || Math.abs(h.posX - idle.x) < 8;
                if (k == 0) cost -= h.direction == face && aligned ? 40 : 0;
                else if (n == 1 && k - 1 == face) cost -= h.direction == face ? 0 : 30;
                cost += Math.abs(y - 140) / 4;
                cost += idle != null && face == 0 ? 3 * Math.abs(x - idle.x) : Math.abs(x - 88) / 4;
                if (cost < bestCost) {
                    bestCost = cost;
                    best = k == 0 ? (h.direction == face ? GameHost.FIRE : keys[face + 1]) : keys[k];
                }
            }
        }
        return best;
    }

    /** What hurts a hero at (x, y) t frames from now. */
    private static int danger(GameCanvas game, int x, int y, int t) {
        int d = 0;
        for (SpriteState a = game.actorRoot.linked; a != null; a = a.linked) {
            // the bosses' beams: boss 8's pair beside it, boss 9's along its row
            int off = Math.abs(x - a.x);
            if (a.type == 8 && a.state == 1 && a.step >= 1 && off > 4 && off < 30) d++;
            if (a.type == 9 && a.state == 1 && a.step >= 1 && Math.abs(y - a.y) < 10) d++;
        }
        for (Sprite s = game.effectRoot.linked; s != null; s = s.linked) {
            if (s.state != 1 || s.group == 1) continue;
            if (s.kind == 5 || s.kind == 8 || s.kind == 6) {
                int[] at = GameHost.shotAfter(s, t);
                if (near(x, y, at[0], at[1], s.hitWidth, s.hitHeight)) d++;
                // a fire ball bursts into a cross at its target
                boolean cross = near(x, y, s.aimX, s.aimY, 12, 90) || near(x, y, s.aimX, s.aimY, 90, 12);
                if (s.kind == 6 && cross) d++;
            } else if (s.kind == 10) {
                // slides to a row, then runs left along it
                if (Math.abs(y - s.y) < 14 && x < s.x + 20) d++;
            } else if (s.kind == 20) {
                if (near(x, y, s.aimX, s.aimY, s.hitWidth, s.hitHeight)) d++;
            }
        }
        return d;
    }

    private static boolean near(int x, int y, int sx, int sy, int w, int h) {
        return Math.abs(x - sx) <= w / 2 + 9 && Math.abs(y - sy) <= h / 2 + 9;
    }

    private static void closeDialog(final GameCanvas game) {
        GameHost.waitFor("the dialog to close", 5000, new GameHost.Condition() {
            public boolean holds() {
                if (game.textState[0] == 1) GameHost.press(GameHost.KEY_5);
                return game.textState[0] == 0;
            }
        });
    }
}
