import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FlightTest {
    /**
     * Level 2, joined as the program does: the saved level and the main menu's Continue. The hero
     * flies (state 2) and fires three-way volleys by itself while updateLevel loads the maps as
     * the view scrolls to 0: entries 1 and 2 alternate until blocksLoaded reaches 20, then entry 3, then entry 4,
     * whose missing upper neighbour stops the scroll. The player only steers clear of enemy fire
     * (the enemies' aimed shots and cross bombs would end the flight long before its exit); dialog
     * 18 opens near the end and 5 closes it; the exit clears the level (screen 13).
     */
    @Test
    public void flightScrollsThroughItsMapsToTheExit() throws Exception {
        final GameCanvas game = GameHost.start();
        GameHost.waitForScreen(6, 30000);
        GameHost.continueAt(2);
        assertEquals("setupWeapon starts level 2 in flight", 2, game.hero.state);
        List<Integer> entries = new ArrayList<Integer>();
        entries.add(game.currentBlock);
        int patterns = 0, held = 0;
        boolean dialog = false;
        long end = System.currentTimeMillis() + 90000;
        while (game.gameState[0] == 6 && System.currentTimeMillis() < end) {
            if (game.currentBlock != entries.get(entries.size() - 1)) entries.add(game.currentBlock);
            for (Sprite s = game.effectRoot.linked; s != null; s = s.linked) {
                if (s.group == 1 && s.dx == 0) patterns |= 1;
                if (s.group == 1 && s.dx == 5) patterns |= 2;
                if (s.group == 1 && s.dx == -5) patterns |= 4;
            }
            if (game.textState[0] == 1) {
                assertEquals("dialog 18", GameHost.text(18), game.dialogText.toString());
                held = steer(game, held, 0);
                dialog = true;
                GameHost.press(GameHost.KEY_5);
            } else if (game.hero.arrived) {
                held = steer(game, held, dodge(game));
            }
            GameHost.sleep(20);
        }
        steer(game, held, 0);
        assertEquals("the flight ends cleared, health " + game.hero.health, 13, game.gameState[0]);
        assertEquals("straight, right and left shots", 7, patterns);
        assertTrue("dialog 18 opened", dialog);
        List<Integer> expected = new ArrayList<Integer>();
        for (int loaded = 0; loaded < 20; loaded++) expected.add(loaded == 0 ? 0 : 2 - loaded % 2);
        expected.add(3);
        // the exit, in entry 4's map, is reached while entry 3 scrolls or once entry 4 has stopped it
        if (entries.get(entries.size() - 1) == 4) entries.remove(entries.size() - 1);
        assertEquals("entries loaded as the view scrolls", expected, entries);
    }

    /**
     * The arrow (or 0) to hold now: of the plans "hold one arrow for n frames, then stay", the one
     * whose path meets the fewest shots, beams and landed bombs over the next frames, ending
     * nearest the bottom right corner (out of reach of the bombs' rows and columns).
     */
    private static int dodge(GameCanvas game) {
        PlayerController h = game.hero;
        int[] keys = {0, GameHost.UP, GameHost.RIGHT, GameHost.DOWN, GameHost.LEFT};
        int[] dx = {0, 0, 1, 0, -1}, dy = {0, -1, 0, 1, 0};
        int best = 0, bestCost = Integer.MAX_VALUE;
        for (int k = 0; k < 5; k++) {
            for (int n = 1; n <= (k == 0 ? 1 : 8); n++) {
                int x = h.posX, y = h.posY, cost = 0;
                for (int t = 1; t <= 8; t++) {
                    if (t <= n) {
                        x = Math.max(h.halfWidth, Math.min(176 - h.halfWidth, x + dx[k] * h.speed));
                        y = Math.max(h.halfHeight, Math.min(176 - h.halfHeight, y + dy[k] * h.speed));
                    }
                    cost += 1000 * danger(game, x, y, t) / t;
                }
                cost += (176 - x) + (176 - y) + n;
                if (cost < bestCost) {
                    bestCost = cost;
                    best = keys[k];
                }
            }
        }
        return best;
    }

    /** What hurts a hero at (x, y) t frames from now. */
    private static int danger(GameCanvas game, int x, int y, int t) {
        int d = 0;
        for (Sprite s = game.effectRoot.linked; s != null; s = s.linked) {
            if (s.state != 1 || s.group == 1) continue;
            if (s.kind == 7 && s.mode > 0) {
                // a bomb: its row and column hurt once it lands on its target
                boolean landed = s.mode == 2 || t >= (s.aimY - s.y) / 4;
                int row = s.mode == 2 ? Math.abs(y - s.y) : Math.abs(y - s.aimY) - 5;
                if (landed && (Math.abs(x - s.aimX) <= 12 || row <= 12)) d++;
            } else if (s.kind == 9) {
                if (t <= s.life && near(x, y, s.originX, s.originY, s.hitWidth, s.hitHeight)) d++;
            } else if (s.kind >= 4 && s.kind <= 8 && s.kind != 7) {
                int[] at = GameHost.shotAfter(s, t);
                if (near(x, y, at[0], at[1], s.hitWidth, s.hitHeight)) d++;
            }
        }
        return d;
    }

    private static boolean near(int x, int y, int sx, int sy, int w, int h) {
        return Math.abs(x - sx) <= w / 2 + 11 && Math.abs(y - sy) <= h / 2 + 11;
    }

    /** Holds the arrow key, letting go of the one held before. */
    private static int steer(GameCanvas game, int held, int key) {
        if (key != held) {
            if (held != 0) game.keyReleased(held);
            if (key != 0) game.keyPressed(key);
        }
        return key;
    }
}
