import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements GameHandler, PlayerListener {

    final byte colCount;
    final byte cellSize;
    final byte rowCount;
    private final byte stage;
    private int phase;
    int frameIndex;
    int bestScore;
    int[] bounds;
    boolean running;
    DataInputStream reader;

    public Sprite effects;
    public Sprite currentEffect;
    public Sprite helpMenu;
    public Sprite pauseMenu;
    public SpriteState actorRoot;
    public SpriteState activeNode;
    public SpriteState actorHead;
    public Projectile effectRoot;
    public Projectile currentSprite;
    public Projectile effectHead;
    int actorCount;
    int actorCount2;
    int effectCount;
    PlayerController p1;
    byte[][] tileFlags;
    byte[][] tileMap;
    byte[][] collisionGrid;
    int viewX;
    int viewY;
    int nextX;
    int nextY;
    int probeX;
    int probeY;
    int frameCount;
    Image[] images;
    int animTime;
    int counter;
    StringBuffer byteBuffer;
    byte[] headerBytes;
    byte[] pngTrailer;

    boolean tryMove(SpriteState actor, int direction) {
        // Actors with posX from 5 to 9 skip every check below and always move.
        if (actor.posX > 4 && actor.posX < 10) return true;
        // Tested on the actor's current box, not the target one, so an actor already touching the
        // player or another actor cannot move in any direction.
        if (boxesOverlap(actor.radius, actor.pivotX, actor.anchor, actor.owner, p1.posX, p1.posY, p1.hitboxH, p1.hitboxW)) return false;
        for (SpriteState other = actorRoot.linked; other != null; other = other.linked) {
            // The equals test keeps an actor from colliding with itself.
            if (!other.equals(actor)) if (boxesOverlap(actor.radius, actor.pivotX, actor.anchor, actor.owner, other.radius, other.pivotX, other.anchor, other.owner)) return false;
        }
        // Each direction probes the leading edge one variant step ahead in map coordinates (view
        // offset plus actor position). A step that would pass gravity from the top or bottom map
        // edge, or mirror from the left or right one, is refused. nextX, nextY, probeX and probeY
        // stay in the fields after the call.
        switch (direction) {
            case 0:
                nextY = actor.pivotX - actor.variant;
                probeY = viewY + nextY;
                probeX = actor.radius + viewX;
                if (probeY < actor.gravity) return false;
                switch (tileType(probeX, probeY, actor.anchor, actor.owner, direction)) {
                    // 0 means nothing open, 2 only the middle, 5 both corners but not the middle;
                    // none of these is passable.
                    case 0:
                    case 2:
                    case 5:
                        return false;
                    // Only the right-hand part of the edge is open. If the edge one step to that
                    // side is fully open, the actor is slid there, yet this call still returns
                    // false, so the move succeeds on a later try.
                    case 1:
                    case 3:
                        if (tileType(probeX + actor.variant, actor.pivotX + viewY, actor.anchor, actor.owner, 1) == 7) actor.radius += actor.variant;
                        return false;
                    // Mirror of the case above, sliding toward the left-hand side.
                    case 4:
                    case 6:
                        if (tileType(probeX - actor.variant, actor.pivotX + viewY, actor.anchor, actor.owner, 1) == 7) actor.radius -= actor.variant;
                        return false;
                    case 7:
                        return true;
                    default:
                        return true;
                }
            case 1:
                nextX = actor.radius + actor.variant;
                probeX = viewX + nextX;
                probeY = viewY + actor.pivotX;
                if (probeX > 528 - actor.mirror) return false;
                switch (tileType(probeX, probeY, actor.anchor, actor.owner, direction)) {
                    case 0:
                    case 2:
                    case 5:
                        return false;
                    case 1:
                    case 3:
                        if (tileType(viewX + actor.radius, probeY + actor.variant, actor.anchor, actor.owner, 1) == 7) actor.pivotX += actor.variant;
                        return false;
                    case 4:
                    case 6:
                        if (tileType(viewX + actor.radius, probeY - actor.variant, actor.anchor, actor.owner, 1) == 7) actor.pivotX -= actor.variant;
                        return false;
                    case 7:
                        return true;
                    default:
                        return true;
                }
            case 2:
                nextY = actor.pivotX + actor.variant;
                probeY = viewY + nextY;
                probeX = actor.radius + viewX;
                if (probeY > 528 - actor.gravity) return false;
                switch (tileType(probeX, probeY, actor.anchor, actor.owner, direction)) {
                    case 0:
                    case 2:
                    case 5:
                        return false;
                    case 1:
                    case 3:
                        if (tileType(probeX - actor.variant, actor.pivotX + viewY, actor.anchor, actor.owner, 1) == 7) actor.radius -= actor.variant;
                        return false;
                    case 4:
                    case 6:
                        if (tileType(probeX + actor.variant, actor.pivotX + viewY, actor.anchor, actor.owner, 1) == 7) actor.radius += actor.variant;
                        return false;
                    case 7:
                        return true;
                    default:
                        return true;
                }
            case 3:
                nextX = actor.radius - actor.variant;
                probeX = viewX + nextX;
                probeY = viewY + actor.pivotX;
                if (probeX < actor.mirror) return false;
                switch (tileType(probeX, probeY, actor.anchor, actor.owner, direction)) {
                    case 0:
                    case 2:
                    case 5:
                        return false;
                    case 1:
                    case 3:
                        if (tileType(actor.radius + viewX, probeY + actor.variant, actor.anchor, actor.owner, 1) == 7) actor.pivotX -= actor.variant;
                        return false;
                    case 4:
                    case 6:
                        if (tileType(actor.radius + viewX, probeY - actor.variant, actor.anchor, actor.owner, 1) == 7) actor.pivotX += actor.variant;
                        return false;
                    case 7:
                        return true;
                    default:
                        return true;
                }
            default:
                break;
        }
        return true;
    }

    // Marks the blocked tiles on the side facing dir and packs them into three bits.
    int tileType(int x, int y, int width, int height, int dir) {
        // A set bit means a tile from 1 to 20. Tile 0, tiles from 21 up and anything outside the
        // map leave it clear, and tryMove lets a move through only on 7. Bit 2 is always the
        // corner on the mover's left when facing dir and bit 0 the corner on its right, e.g.
        // facing 2 (down) bit 2 is the bottom-right probe.
        int result = 0;
        // The probes below only ever set cells, so the grid must be cleared first or bits from an
        // earlier call would carry over.
        clearCollisionGrid();
        int tile;
        switch (dir) {
            case 0:
                tile = tileAt(x - width / 2, y - height / 2);
                if (tile < 21 && tile != 0) collisionGrid[0][0] = 1;
                tile = tileAt(x, y - height / 2);
                if (tile < 21 && tile != 0) collisionGrid[0][1] = 1;
                tile = tileAt(x + width / 2, y - height / 2);
                if (tile < 21 && tile != 0) collisionGrid[0][2] = 1;
                result = result | collisionGrid[0][0] << 2 | collisionGrid[0][1] << 1 | collisionGrid[0][2];
                break;
            case 1:
                tile = tileAt(x + width / 2, y - height / 2);
                if (tile < 21 && tile != 0) collisionGrid[0][2] = 1;
                tile = tileAt(x + width / 2, y);
                if (tile < 21 && tile != 0) collisionGrid[1][2] = 1;
                tile = tileAt(x + width / 2, y + height / 2);
                if (tile < 21 && tile != 0) collisionGrid[2][2] = 1;
                result = result | collisionGrid[0][2] << 2 | collisionGrid[1][2] << 1 | collisionGrid[2][2];
                break;
            case 2:
                tile = tileAt(x - width / 2, y + height / 2);
                if (tile < 21 && tile != 0) collisionGrid[2][0] = 1;
                tile = tileAt(x, y + height / 2);
                if (tile < 21 && tile != 0) collisionGrid[2][1] = 1;
                tile = tileAt(x + width / 2, y + height / 2);
                if (tile < 21 && tile != 0) collisionGrid[2][2] = 1;
                result = result | collisionGrid[2][2] << 2 | collisionGrid[2][1] << 1 | collisionGrid[2][0];
                break;
            case 3:
                tile = tileAt(x - width / 2, y - height / 2);
                if (tile < 21 && tile != 0) collisionGrid[0][0] = 1;
                tile = tileAt(x - width / 2, y);
                if (tile < 21 && tile != 0) collisionGrid[1][0] = 1;
                tile = tileAt(x - width / 2, y + height / 2);
                if (tile < 21 && tile != 0) collisionGrid[2][0] = 1;
                result = result | collisionGrid[2][0] << 2 | collisionGrid[1][0] << 1 | collisionGrid[0][0];
                break;
            default:
                break;
        }
        return result;
    }

    int tileAt(int x, int y) {
        // Pixels map to 16-pixel cells, so the 528-pixel map is 33 by 33 tiles. & 0xFF reads the
        // byte unsigned, so a stored 200 comes back as 200, not -56. Points outside the 528 box
        // centred on 264,264 read as 0.
        if (!isPointInBox(x, y, 264, 264, 528, 528)) return 0; else return tileMap[y / 16][x / 16] & 0xFF;
    }

    boolean setTileFlag(int row, int col, int flag) {
        // Takes a row and column directly, not pixels as setTile does, and does no range check.
        tileFlags[row][col] = (byte) flag;
        return true;
    }

    boolean setTile(int x, int y, int tile) {
        // Writes outside the map are dropped and reported with false.
        if (isPointInBox(x, y, 264, 264, 528, 528)) {
            tileMap[y / 16][x / 16] = (byte) tile;
            return true;
        } else
            return false;
    }

    void clearCollisionGrid() {
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++)
            collisionGrid[i][j] = 0;

    }

    void shiftAll(int direction, int amount) {
        // Walks start after each list's root node, so the roots are never shifted. Directions 0
        // and 3 add amount, 1 and 2 subtract it, and any other direction moves nothing. All three
        // cursors are left null.
        activeNode = actorRoot.linked;
        currentSprite = effectRoot.next;
        currentEffect = effects.linked;
        switch (direction) {
            case 0:
            case 2:
                for (; activeNode != null; activeNode = activeNode.linked)
                    activeNode.pivotX += direction != 0 ? -amount : amount;

                for (; currentSprite != null; currentSprite = currentSprite.next) {
                    currentSprite.offsetX += direction != 0 ? -amount : amount;
                    currentSprite.mode += direction != 0 ? -amount : amount;
                    currentSprite.lifetime += direction != 0 ? -amount : amount;
                }

                // For a Sprite, offsetY, lifetime and width carry y while elapsed, speed and
                // offsetX carry x, matching how spawnSprite fills them; a position field added
                // there needs shifting here too.
                for (; currentEffect != null; currentEffect = currentEffect.linked) {
                    currentEffect.offsetY += direction != 0 ? -amount : amount;
                    currentEffect.lifetime += direction != 0 ? -amount : amount;
                    currentEffect.width += direction != 0 ? -amount : amount;
                }

                break;

            case 1:
            case 3:
                for (; activeNode != null; activeNode = activeNode.linked)
                    activeNode.radius += direction != 3 ? -amount : amount;

                for (; currentSprite != null; currentSprite = currentSprite.next) {
                    currentSprite.width += direction != 3 ? -amount : amount;
                    currentSprite.timeLeft += direction != 3 ? -amount : amount;
                    currentSprite.maxX += direction != 3 ? -amount : amount;
                }

                for (; currentEffect != null; currentEffect = currentEffect.linked) {
                    currentEffect.elapsed += direction != 3 ? -amount : amount;
                    currentEffect.speed += direction != 3 ? -amount : amount;
                    currentEffect.offsetX += direction != 3 ? -amount : amount;
                }

                break;
        }
    }

    boolean spawnSprite(SpriteState alpha, int actorType, int subType) {
        // The new Sprite stays in pauseMenu only when isValidSprite accepts it; otherwise
        // pauseMenu is set to null and actorCount is unchanged.
        pauseMenu = new Sprite(actorType);
        pauseMenu.owner = alpha;
        pauseMenu.animFrame = (byte) subType;
        switch (actorType) {
            default:
                break;

            case 20:
                pauseMenu.timeLeft = 1;
                break;

            case 4:
                pauseMenu.height = 5;
                pauseMenu.slot = 4;
                pauseMenu.health = 4;
                pauseMenu.priority = 0;
                // animFrame 0 to 3 fire up, right, down, left. frameIndex and direction are the x
                // and y signs, team 0 means vertical and 1 horizontal, and height is the signed
                // step on that axis. Any other value keeps height 5 with no direction set.
                switch (pauseMenu.animFrame) {
                    case 0:
                        pauseMenu.speed = pauseMenu.elapsed = alpha.radius;
                        pauseMenu.lifetime = pauseMenu.offsetY = alpha.pivotX - alpha.gravity;
                        pauseMenu.frameIndex = 0;
                        pauseMenu.direction = -1;
                        pauseMenu.team = 0;
                        pauseMenu.height = -6;
                        break;

                    case 1:
                        pauseMenu.speed = pauseMenu.elapsed = alpha.radius + alpha.mirror;
                        pauseMenu.lifetime = pauseMenu.offsetY = alpha.pivotX + 2;
                        pauseMenu.frameIndex = 1;
                        pauseMenu.direction = 0;
                        pauseMenu.team = 1;
                        pauseMenu.height = 6;
                        break;

                    case 2:
                        pauseMenu.speed = pauseMenu.elapsed = alpha.radius - 5;
                        pauseMenu.lifetime = pauseMenu.offsetY = alpha.pivotX + alpha.gravity;
                        pauseMenu.frameIndex = 0;
                        pauseMenu.direction = 1;
                        pauseMenu.team = 0;
                        pauseMenu.height = 6;
                        break;

                    case 3:
                        pauseMenu.speed = pauseMenu.elapsed = alpha.radius - alpha.mirror;
                        pauseMenu.lifetime = pauseMenu.offsetY = alpha.pivotX + 2;
                        pauseMenu.frameIndex = -1;
                        pauseMenu.direction = 0;
                        pauseMenu.team = 1;
                        pauseMenu.height = -6;
                        break;
                }
                break;

            case 5:
                pauseMenu.slot = 4;
                pauseMenu.health = 4;
                pauseMenu.priority = 0;
                pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                pauseMenu.frameIndex = p1.posX - pauseMenu.elapsed;
                pauseMenu.direction = p1.posY - pauseMenu.offsetY;
                // The larger offset picks the axis, with ties going vertical. For example, the
                // player 30 right and 10 down gives team 1 and height 4; an offset of zero on the
                // chosen axis gives -4.
                pauseMenu.team = (byte) (Math.abs(pauseMenu.frameIndex) <= Math.abs(pauseMenu.direction) ? 0 : 1);
                if (pauseMenu.team == 0) pauseMenu.height = pauseMenu.direction <= 0 ? -4 : 4; else
                    pauseMenu.height = pauseMenu.frameIndex <= 0 ? -4 : 4;
                break;

            case 6:
                pauseMenu.slot = 6;
                pauseMenu.health = 12;
                pauseMenu.priority = 0;
                pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                if (randomBelow(1) == 0) {
                    // The target is clamped to stay at least slot (or health, on the y branch)
                    // inside the bounds, e.g. p1.posX 2 with a -30 offset gives max(6, -28) = 6.
                    pauseMenu.offsetX = Math.min(bounds[4] - pauseMenu.slot, Math.max(pauseMenu.slot, p1.posX + (randomBelow(2) != 0 ? -1 : 1) * (randomBelow(3) + 1) * 10));
                    pauseMenu.width = p1.posY;
                } else {
                    pauseMenu.width = Math.min(bounds[5] - pauseMenu.health, Math.max(pauseMenu.health, p1.posY + (randomBelow(2) != 0 ? -1 : 1) * (randomBelow(3) + 1) * 10));
                    pauseMenu.offsetX = p1.posX;
                }
                pauseMenu.frameIndex = pauseMenu.offsetX - pauseMenu.elapsed;
                pauseMenu.direction = pauseMenu.width - pauseMenu.offsetY;
                pauseMenu.team = (byte) (Math.abs(pauseMenu.frameIndex) <= Math.abs(pauseMenu.direction) ? 0 : 1);
                if (pauseMenu.team == 0) pauseMenu.height = pauseMenu.direction <= 0 ? -4 : 4; else
                    pauseMenu.height = pauseMenu.frameIndex <= 0 ? -4 : 4;
                break;

            case 7:
                pauseMenu.layer = 0;
                pauseMenu.flags = (byte) randomBelow(2);
                pauseMenu.animFrame = 0;
                pauseMenu.slot = 4;
                pauseMenu.health = 4;
                pauseMenu.priority = 0;
                pauseMenu.height = 8;
                pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX - alpha.gravity;
                pauseMenu.timeLeft = 1;
                break;

            case 8:
                pauseMenu.slot = 4;
                pauseMenu.health = 4;
                // subType 1 to 8 run clockwise from up; on diagonals team picks which axis height
                // moves along. Other values leave position and direction unset.
                switch (subType) {
                    case 1:
                        pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                        pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                        pauseMenu.frameIndex = 0;
                        pauseMenu.direction = -1;
                        pauseMenu.team = 0;
                        pauseMenu.height = -6;
                        break;

                    case 2:
                        pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                        pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                        pauseMenu.frameIndex = 1;
                        pauseMenu.direction = -1;
                        pauseMenu.team = 0;
                        pauseMenu.height = -6;
                        break;

                    case 3:
                        pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                        pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                        pauseMenu.frameIndex = 1;
                        pauseMenu.direction = 0;
                        pauseMenu.team = 1;
                        pauseMenu.height = 6;
                        break;

                    case 4:
                        pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                        pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                        pauseMenu.frameIndex = 1;
                        pauseMenu.direction = 1;
                        pauseMenu.team = 1;
                        pauseMenu.height = 6;
                        break;

                    case 5:
                        pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                        pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                        pauseMenu.frameIndex = 0;
                        pauseMenu.direction = 1;
                        pauseMenu.team = 0;
                        pauseMenu.height = 6;
                        break;

                    case 6:
                        pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                        pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                        pauseMenu.frameIndex = -1;
                        pauseMenu.direction = 1;
                        pauseMenu.team = 0;
                        pauseMenu.height = 6;
                        break;

                    case 7:
                        pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                        pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                        pauseMenu.frameIndex = -1;
                        pauseMenu.direction = 0;
                        pauseMenu.team = 1;
                        pauseMenu.height = -6;
                        break;

                    case 8:
                        pauseMenu.elapsed = pauseMenu.speed = alpha.radius;
                        pauseMenu.offsetY = pauseMenu.lifetime = alpha.pivotX;
                        pauseMenu.frameIndex = -1;
                        pauseMenu.direction = -1;
                        pauseMenu.team = 0;
                        pauseMenu.height = -6;
                        break;
                }
                break;

            case 9:
                pauseMenu.alive = 6;
                pauseMenu.elapsed = alpha.radius;
                pauseMenu.offsetY = alpha.pivotX;
                pauseMenu.timeLeft = 2;
                // 0 and 2 extend the box above and below by bounds[5], 1 and 3 to the right and
                // left by bounds[4].
                switch (pauseMenu.animFrame) {
                    case 0:
                        pauseMenu.offsetX = pauseMenu.elapsed;
                        pauseMenu.width = pauseMenu.offsetY - bounds[5];
                        pauseMenu.slot = 2;
                        pauseMenu.health = bounds[5];
                        pauseMenu.speed = pauseMenu.offsetX;
                        pauseMenu.lifetime = pauseMenu.offsetY - bounds[11];
                        break;

                    case 1:
                        pauseMenu.width = pauseMenu.offsetY;
                        pauseMenu.offsetX = pauseMenu.elapsed + bounds[4];
                        pauseMenu.slot = bounds[4];
                        pauseMenu.health = 2;
                        pauseMenu.speed = pauseMenu.offsetX + bounds[8];
                        pauseMenu.lifetime = pauseMenu.offsetY;
                        break;

                    case 2:
                        pauseMenu.offsetX = pauseMenu.elapsed;
                        pauseMenu.width = pauseMenu.offsetY + bounds[5];
                        pauseMenu.slot = 2;
                        pauseMenu.health = bounds[5];
                        pauseMenu.speed = pauseMenu.offsetX;
                        pauseMenu.lifetime = pauseMenu.offsetY + bounds[11];
                        break;

                    case 3:
                        pauseMenu.width = pauseMenu.offsetY;
                        pauseMenu.offsetX = pauseMenu.elapsed - bounds[4];
                        pauseMenu.slot = bounds[4];
                        pauseMenu.health = 2;
                        pauseMenu.speed = pauseMenu.offsetX - bounds[8];
                        pauseMenu.lifetime = pauseMenu.offsetY;
                        break;
                }
                break;

            case 10:
                pauseMenu.slot = 20;
                pauseMenu.health = 4;
                pauseMenu.alpha = 22;
                pauseMenu.mode = 5;
                pauseMenu.height = 4;
                pauseMenu.elapsed = alpha.radius;
                pauseMenu.offsetY = alpha.pivotX;
                pauseMenu.layer = 0;
                pauseMenu.timeLeft = 2;
                break;
        }
        if (isValidSprite(pauseMenu)) {
            actorCount++;
            return true;
        } else {
            pauseMenu = null;
            return false;
        }
    }

    void resetAll() {
        // Each loop unlinks the first node after the root until the root is alone; the roots
        // themselves are kept for reuse.
        for (effectHead = effectRoot, currentSprite = effectHead.next; currentSprite != null; currentSprite = effectHead.next) {
            effectHead.next = currentSprite.next;
            currentSprite = null;
        }

        effectCount = 0;
        for (actorHead = actorRoot, activeNode = actorHead.linked; activeNode != null; activeNode = actorHead.linked) {
            actorHead.linked = activeNode.linked;
            activeNode = null;
        }

        actorCount2 = 0;
        for (helpMenu = effects, currentEffect = helpMenu.linked; currentEffect != null; currentEffect = helpMenu.linked) {
            helpMenu.linked = currentEffect.linked;
            currentEffect = null;
        }

        // actorCount counts the Sprite list, the one spawnSprite increments.
        actorCount = 0;
    }

    // Images in /p.dat are stored without their first 8 and last 12 bytes, which are added back here.
    Image loadFrame(int i) {
        // Layout of /p.dat: an int count, one int offset per entry measured from the end of that
        // table, then each entry as an int length followed by length bytes. The file is reopened
        // on every call, and any failure, including a missing resource, gives null.
        try {
            reader = new DataInputStream(getClass().getResourceAsStream("/p.dat"));
            frameCount = reader.readInt();
            reader.skipBytes(i * 4);
            int offset = reader.readInt();
            reader.skipBytes((frameCount - i - 1) * 4);
            reader.skipBytes(offset);
            int length = reader.readInt();
            // 20 extra bytes hold the restored 8 at the front and 12 at the end, e.g. length 300
            // gives a 320-byte array with the trailer at 308.
            byte data[] = new byte[length + 20];
            System.arraycopy(headerBytes, 0, data, 0, 8);
            reader.read(data, 8, length);
            System.arraycopy(pngTrailer, 0, data, length + 8, 12);
            reader.close();
            reader = null;
            return Image.createImage(data, 0, data.length);
        } catch (Exception exception) {
            return null;
        }
    }

    void loadFrames() {
        try {
            reader = new DataInputStream(getClass().getResourceAsStream("/p.dat"));
            frameCount = reader.readInt();
            // Skips the offset table and reads entries back to back, so this relies on them being
            // stored in index order. images must hold at least frameCount slots. On a failure the
            // loop stops silently and later slots keep whatever they held.
            reader.skipBytes(frameCount * 4);
            for (frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                int length = reader.readInt();
                byte data[] = new byte[length + 20];
                System.arraycopy(headerBytes, 0, data, 0, 8);
                reader.read(data, 8, length);
                System.arraycopy(pngTrailer, 0, data, length + 8, 12);
                images[frameIndex] = Image.createImage(data, 0, data.length);
                // Repaints after each image so loading shows progress.
                advanceAnimation();
            }

            reader.close();
            reader = null;
        } catch (Exception exception) {
        }
    }

    void advanceAnimation() {
        animTime += randomBelow(3) + 1;
        repaint();
        // Blocks until the pending paint has run, so each step is drawn before the next image is
        // read.
        serviceRepaints();
    }

}
