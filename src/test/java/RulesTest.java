import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Rules level play rests on, called on the running game while it sits in the main menu, whose
 * frames touch neither the map, the actors, the map objects nor the hero.
 */
public class RulesTest {
    private static GameCanvas menu() {
        GameCanvas g = GameHost.start();
        if (g.gameState[0] != 3) {
            GameHost.waitForScreen(6, 30000);
            GameHost.press(GameHost.SOFT_LEFT);
            GameHost.waitForScreen(3, 5000);
        }
        return g;
    }

    @Test
    public void tileTypeLetsFloorOneToTwentyPassAndBlocksWallsObjectsAndTheMapEdge() {
        GameCanvas g = menu();
        for (int r = 10; r < 15; r++) for (int c = 10; c < 15; c++) g.tileGrid[r][c] = 1;
        g.tileGrid[11][13] = 20;
        // a 32 px box at (200,200) probes cells 11 to 13 on each side
        for (int dir = 0; dir < 4; dir++) assertEquals("floor on side " + dir, 7, g.tileType(200, 200, 32, 32, dir));
        g.tileGrid[11][11] = 21; // wall, top left
        assertEquals("facing up, the left corner is bit 2", 3, g.tileType(200, 200, 32, 32, 0));
        assertEquals("facing left, the top corner is bit 0", 6, g.tileType(200, 200, 32, 32, 3));
        g.tileGrid[11][12] = 0;
        assertEquals(1, g.tileType(200, 200, 32, 32, 0));
        g.tileGrid[13][13] = 37; // an object cell, bottom right
        assertEquals("facing down, the right corner is bit 2", 3, g.tileType(200, 200, 32, 32, 2));
        assertEquals("facing right, the bottom corner is bit 0", 6, g.tileType(200, 200, 32, 32, 1));
        g.tileGrid[12][13] = (byte) 200;
        assertEquals(4, g.tileType(200, 200, 32, 32, 1));
        // the 528 px map: its edge lines and anything beyond read as nothing, which blocks
        for (int r = 0; r < 3; r++) g.tileGrid[r][0] = 1;
        assertEquals(7, g.tileType(8, 24, 12, 12, 3));
        assertEquals(0, g.tileType(6, 24, 12, 12, 3));
        assertEquals(0, g.tileType(8, 6, 12, 12, 0));
        g.tileGrid[32][32] = 1;
        assertEquals(1, g.tileAt(527, 527));
        assertEquals(0, g.tileAt(528, 527));
        assertEquals(0, g.tileAt(-5, 600));
    }

    @Test
    public void aMoverBlockedAtOneCornerOfItsLeftEdgeSlidesTowardTheOpenCorner() {
        GameCanvas g = menu();
        g.actorRoot.linked = null;
        g.objectRoot.next = null;
        for (int r = 10; r < 16; r++) for (int c = 10; c < 16; c++) g.tileGrid[r][c] = 1;
        g.tileGrid[12][12] = g.tileGrid[12][13] = 21; // walls at the top left and above to the right
        g.viewX = g.viewY = 176;
        // at (210,210) a 12 px box facing left meets the wall with its top corner only: free below
        PlayerController hero = g.hero;
        hero.setState(1);
        hero.posX = hero.posY = 34;
        assertFalse(hero.canMove(3));
        assertEquals("the hero slides down", 38, hero.posY);
        hero.posX = hero.posY = 150; // out of the actor's way
        SpriteState actor = new SpriteState(2);
        actor.x = actor.y = 34;
        actor.hitWidth = actor.hitHeight = 12;
        actor.speed = 4;
        assertFalse(g.tryMove(actor, 3));
        assertEquals("the actor slides down", 38, actor.y);
    }

    @Test
    public void theMapPaintsTheRightAndLowerNeighbourBlocksWhenTheViewScrollsIntoThem() {
        GameCanvas g = menu();
        for (int i = 0; i < 33; i++) g.tileGrid[16][i] = g.tileGrid[i][16] = 1; // floor
        g.tileGrid[16][28] = g.tileGrid[28][16] = 21; // walls in the right and lower blocks
        Graphics screen = Image.createImage(176, 176).getGraphics();
        int wall = pixel(g.images[19], 0, 0);
        assertNotEquals(pixel(g.images[18], 0, 0), wall);
        g.rebuildBuffer = true;
        g.paintScrolledMap(screen, 176, 176); // the middle block fills the back buffer
        g.paintScrolledMap(screen, 300, 176); // scrolled right: column 28 comes into view
        assertEquals(wall, pixel(g.backImage, 28 * 16 % g.bufferWidth, 16 * 16 % g.bufferHeight));
        g.paintScrolledMap(screen, 176, 176);
        g.paintScrolledMap(screen, 176, 300); // scrolled down: row 28
        assertEquals(wall, pixel(g.backImage, 16 * 16 % g.bufferWidth, 28 * 16 % g.bufferHeight));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x + 4, y + 4, 1, 1);
        return rgb[0];
    }

    @Test
    public void boxesOverlapOnTouchingEdgesButPointsOnABoxEdgeAreOutside() {
        GameCanvas g = menu();
        // a 4x4 box at (10,10) against an 8x4 box: edges meet at 12, at 8, and the same on y
        assertTrue(g.isOverlapping(10, 10, 4, 4, 16, 10, 8, 4));
        assertFalse(g.isOverlapping(10, 10, 4, 4, 17, 10, 8, 4));
        assertTrue(g.isOverlapping(10, 10, 4, 4, 4, 10, 8, 4));
        assertFalse(g.isOverlapping(10, 10, 4, 4, 3, 10, 8, 4));
        assertTrue(g.isOverlapping(10, 10, 4, 4, 10, 16, 4, 8));
        assertFalse(g.isOverlapping(10, 10, 4, 4, 10, 17, 4, 8));
        assertTrue(g.isOverlapping(10, 10, 4, 4, 10, 4, 4, 8));
        assertFalse(g.isOverlapping(10, 10, 4, 4, 10, 3, 4, 8));
        // a 10x10 box around (50,50) holds 46..54; odd sizes round the half down
        assertTrue(g.isPointInBox(46, 54, 50, 50, 10, 10));
        assertTrue(g.isPointInBox(54, 46, 50, 50, 10, 10));
        assertFalse(g.isPointInBox(45, 50, 50, 50, 10, 10));
        assertFalse(g.isPointInBox(55, 50, 50, 50, 10, 10));
        assertFalse(g.isPointInBox(50, 45, 50, 50, 10, 10));
        assertFalse(g.isPointInBox(50, 55, 50, 50, 10, 10));
        assertFalse(g.isPointInBox(45, 50, 50, 50, 11, 11));
    }

    @Test
    public void shotsTakeAnEnemysHealthByTheirWeaponAndKillItAtZero() {
        GameCanvas g = menu();
        try {
            g.spawnEnemy(2, 100, 100); // the level 1 enemy: 100 health, bullet 30, flame 10, homing 50
            SpriteState enemy = g.newActor;
            Sprite bullet = shot(1, 108, 100); // touching edges hit
            assertTrue(g.applyHit(bullet));
            assertEquals(70, enemy.health);
            assertEquals("a bullet ends on a hit", 2, bullet.state);
            assertTrue(enemy.hurt);
            assertFalse("a miss", g.applyHit(shot(1, 109, 100)));
            Sprite flame = shot(2, 0, 0);
            flame.aimX = flame.aimY = 100; // a flame hits at the middle of its beam
            assertTrue(g.applyHit(flame));
            assertEquals(60, enemy.health);
            assertEquals("the flame goes on", 1, flame.state);
            assertTrue(g.applyHit(shot(3, 100, 100)));
            assertEquals(10, enemy.health);
            assertEquals(1, enemy.state);
            assertTrue(g.applyHit(shot(1, 100, 100)));
            assertEquals("clamped at 0", 0, enemy.health);
            assertEquals("dead", 5, enemy.state);
            assertEquals(0, enemy.frame);
            assertFalse("the dead take no hits", g.applyHit(shot(1, 100, 100)));
            g.spawnEnemy(8, 100, 100); // a boss gets 50 frames to explode
            g.newActor.health = 4;
            g.applyHit(shot(1, 100, 100));
            assertEquals(5, g.newActor.state);
            assertEquals(50, g.newActor.countdown);
        } finally {
            g.actorRoot.linked = null;
            g.actorCount = 0;
        }
    }

    @Test
    public void enemyShotsTakeFiveHealthEvenWhileTheHeroBlinksAndKillAtZero() {
        GameCanvas g = menu();
        PlayerController hero = g.hero;
        hero.setState(1);
        hero.posX = hero.posY = 60;
        hero.health = 100;
        hero.hurt = false;
        Sprite shot = shot(4, 60, 68);
        assertTrue(g.applyHit(shot));
        assertEquals(95, hero.health);
        assertTrue(hero.hurt);
        assertEquals(2, shot.state);
        assertTrue(g.applyHit(shot(4, 60, 68)));
        assertEquals(90, hero.health);
        assertFalse(g.applyHit(shot(4, 60, 69)));
        hero.health = 3;
        g.applyHit(shot(4, 60, 60));
        assertEquals(0, hero.health);
        assertEquals("the hero is down", 5, hero.state);
        hero.setState(1);
        hero.health = 100;
    }

    @Test
    public void theType9BossHitsWithEitherOfItsTwoBeamRows() {
        GameCanvas g = menu();
        PlayerController hero = g.hero;
        hero.setState(1);
        try {
            g.spawnEnemy(9, 162, 100); // in place at bounds[4] - halfWidth, beams at rows 100 and 96
            g.newActor.step = 2;
            hero.posX = 60;
            hero.posY = 96 - 1 - hero.hitboxH / 2; // touches row 96 only
            hero.health = 100;
            hero.hurt = false;
            g.updateActors();
            assertEquals(95, hero.health);
            assertTrue(hero.hurt);
        } finally {
            g.actorRoot.linked = null;
            g.actorCount = 0;
            hero.health = 100;
        }
    }

    @Test
    public void anAimedType6ShotTargetsBesideTheHeroOnEitherAxis() {
        GameCanvas g = menu();
        g.hero.posX = g.hero.posY = 88;
        SpriteState node = new SpriteState(2);
        node.x = node.y = -100; // off the play area, so the menu's frames drop its shots
        int beside = 0, aboveOrBelow = 0;
        for (int i = 0; i < 40; i++) {
            g.spawnSprite(node, 6, 0);
            Sprite shot = g.newEffect;
            if (shot.aimY == 88) beside++;
            if (shot.aimX == 88) aboveOrBelow++;
        }
        assertEquals(40, beside + aboveOrBelow);
        assertTrue(beside > 0);
        assertTrue(aboveOrBelow > 0);
    }

    @Test
    public void aDyingEnemyMayLeaveAPickupOnlyWhileTheHeroIsLow() {
        GameCanvas g = menu();
        byte level = g.gameState[8];
        g.gameState[8] = 1;
        try {
            assertEquals("never at 50 or more", 0, pickupsFromDying(g, 100, 30));
            assertTrue("about one in four under 30", pickupsFromDying(g, 10, 60) > 0);
        } finally {
            g.gameState[8] = level;
            g.hero.health = 100;
            g.objectRoot.next = null;
            g.objectCount = 0;
        }
    }

    /** Lets `times` level 1 enemies finish dying next to a hero of the given health. */
    private static int pickupsFromDying(GameCanvas g, int health, int times) {
        g.hero.health = health;
        int pickups = 0;
        for (int i = 0; i < times; i++) {
            g.objectRoot.next = null;
            g.spawnEnemy(2, 40, 50);
            g.newActor.state = 5;
            g.newActor.frame = 3;
            g.updateActors();
            assertEquals(0, g.newActor.state);
            Projectile p = g.objectRoot.next;
            assertEquals("an explosion", 30, p.type);
            if (p.next != null) {
                assertEquals(37, p.next.type);
                assertEquals("where it died", 40, p.next.x);
                pickups++;
            }
            g.updateActors();
            assertNull(g.actorRoot.linked);
        }
        return pickups;
    }

    private static Sprite shot(int kind, int x, int y) {
        Sprite s = new Sprite(kind);
        s.x = x;
        s.y = y;
        s.hitWidth = s.hitHeight = 4;
        return s;
    }
}
