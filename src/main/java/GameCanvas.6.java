import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that keeps a linked list of map effects, a wrapping back buffer of 16-pixel tiles, and
 * per-frame update and paint passes over both.
 */
public class GameCanvas extends Canvas implements GameHandler, PlayerListener {

    private final byte stage;
    private int phase;
    int blinkTimer;
    /**
     * bounds[4] and bounds[5] are used as the visible width and height in pixels. bounds[8] and
     * bounds[11] serve as the center point for several overlap tests.
     */
    int[] bounds;
    byte[] flags2;
    char[] hintText;
    boolean running;
    ByteArrayInputStream dataStream;
    /**
     * Sentinel head of the effect list. Real entries start at effectRoot.next, so the list may be
     * empty but effectRoot is never null.
     */
    public Projectile effectRoot;
    public Projectile currentSprite;
    public Projectile effectHead;
    int effectCount;
    PlayerController hero;
    /**
     * Indexed [row][col]. Cells are read with & 255, so byte values up to 255 count as positive
     * tile numbers.
     */
    byte[][] tileGrid;
    boolean bossAlive;
    boolean[] keyDown;
    /**
     * viewWidth and viewHeight act as the scroll position in pixels. They are passed as x and y to
     * paintScrolledMap and added to sprite positions to get map positions.
     */
    int viewWidth;
    int viewHeight;
    Image[] images;
    Image backImage;
    boolean isReady;
    /**
     * boardWidth and boardHeight hold the first and last tile column currently in the back buffer.
     * cachedMinY and cachedMaxY hold the first and last row.
     */
    int boardWidth;
    int boardHeight;
    int cachedMinY;
    int cachedMaxY;
    int bufferWidth;
    int bufferHeight;

    /**
     * One logic step for every effect entry. effectHead trails one node behind currentSprite so an
     * entry can be unlinked in place. An entry whose speed is set to 0 here stays linked until the
     * next call, because the removal check runs before the switch.
     */
    void updateSprites() {
        effectHead = effectRoot;
        currentSprite = effectHead.next;
        while (currentSprite != null) {
            // entries whose state dropped to 0 are unlinked from the list
            if (currentSprite.speed == 0) {
                // effectHead is deliberately not advanced after an unlink, so it remains the
                // predecessor of the new currentSprite.
                effectHead.next = currentSprite.next;
                currentSprite = null;
                currentSprite = effectHead.next;
                // Clamped so that a count out of step with the list can never go negative.
                effectCount = Math.max(0, effectCount - 1);
            } else {
                switch (currentSprite.timer) {
                    case 30:
                        // phase counts down here, while paintSprites bumps hitBox and reloads
                        // phase to 20 when it reaches 0. The entry therefore advances one 32-pixel
                        // frame every 20 steps and is dropped once hitBox passes 2.
                        if (currentSprite.speed == 1) {
                            currentSprite.phase = Math.max(0, currentSprite.phase - 1);
                            if (currentSprite.hitBox > 2) {
                                currentSprite.speed = 0;
                            }
                        }
                        break;
                    case 31:
                        if (currentSprite.speed == 5) {
                            if (currentSprite.hitBox > 2) {
                                currentSprite.speed = 0;
                            }
                            // Map index is height * 11 + flags, so height 2 and flags 3 give 25.
                            // The same tile value is then written at the sprite position plus the
                            // scroll offset.
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 7);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 7);
                        }
                        break;
                    case 32:
                        // Toggles alive every time phase runs out, then reloads phase from alpha.
                        // If alpha is 0, phase stays 0 and alive flips on every step.
                        currentSprite.phase = Math.max(0, currentSprite.phase - 1);
                        if (currentSprite.phase == 0) {
                            currentSprite.alive = !currentSprite.alive;
                            currentSprite.phase = currentSprite.alpha;
                        }
                        break;
                    case 33:
                        currentSprite.phase = Math.max(0, currentSprite.phase - 1);
                        if (currentSprite.phase == 0) {
                            currentSprite.alive = !currentSprite.alive;
                            // The pulse is spawned on every toggle, both on and off.
                            spawnPulse(currentSprite.width, currentSprite.offsetX, currentSprite.owner);
                            currentSprite.phase = currentSprite.alpha;
                        }
                        break;
                    case 34:
                    case 35:
                    case 36:
                        // Activates the entry (speed 20 to 1) once it overlaps an area 32 pixels
                        // larger than the screen around bounds[8], bounds[11].
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[8], bounds[11], bounds[4] + 32, bounds[5] + 32)) {
                            currentSprite.speed = 1;
                        }
                        break;
                    case 38:
                        // Cases 38 to 49 fire once, when the entry touches an area 32 pixels
                        // larger than the screen centred on the screen middle. Even cases write
                        // tile 1 and odd cases tile 6. Setting speed to 0 removes the entry on the
                        // next pass, so the bullet is spawned only once.
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(2, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 1);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 1);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 39:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(2, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 6);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 6);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 40:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(3, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 1);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 1);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 41:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(3, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 6);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 6);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 42:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(4, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 1);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 1);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 43:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(4, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 6);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 6);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 44:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(5, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 1);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 1);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 45:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(5, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 6);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 6);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 46:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(6, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 1);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 1);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 47:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(6, currentSprite.width, currentSprite.offsetX);
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 6);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 6);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 48:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            spawnBullet(9, currentSprite.width, currentSprite.offsetX);
                            // These two cases also clear a keyDown slot when they fire.
                            keyDown[3] = false;
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 6);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 6);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 49:
                        if (currentSprite.speed == 20 && isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[4] / 2, bounds[5] / 2, bounds[4] + 32, bounds[5] + 32)) {
                            // The bullet spawns 25 pixels above the entry.
                            spawnBullet(8, currentSprite.width, currentSprite.offsetX - 25);
                            keyDown[2] = false;
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 6);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 6);
                            currentSprite.speed = 0;
                        }
                        break;
                    case 99:
                        // Triggers against the player's screen area. The dialog depends on
                        // flags2[8] and animFrame, but the entry is consumed and its tile written
                        // whether or not a dialog was shown.
                        if (isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[8], bounds[11], bounds[4], bounds[5])) {
                            switch (flags2[8]) {
                                case 1:
                                    switch (currentSprite.animFrame) {
                                        case 1:
                                            showDialog(1, 14);
                                            break;
                                        case 2:
                                            showDialog(1, 15);
                                            break;
                                        case 3:
                                            showDialog(1, 16);
                                            break;
                                        case 8:
                                            showDialog(1, 17);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    if (currentSprite.animFrame == 4) {
                                        showDialog(1, 18);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            currentSprite.speed = 0;
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 1);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 1);
                        }
                        break;
                    case 100:
                        if (isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, bounds[8], bounds[11], bounds[4], bounds[5])) {
                            switch (flags2[8]) {
                                case 3:
                                    if (currentSprite.animFrame == 1) {
                                        showDialog(1, 19);
                                    }
                                    break;
                                case 4:
                                    if (currentSprite.animFrame == 1) {
                                        showDialog(1, 20);
                                    }
                                    break;
                                case 5:
                                    if (currentSprite.animFrame == 2) {
                                        showDialog(1, 21);
                                    } else if (currentSprite.animFrame == 5) {
                                        showDialog(1, 22);
                                    }
                                    break;
                                case 8:
                                    showDialog(1, 23);
                                    break;
                                default:
                                    break;
                            }
                            currentSprite.speed = 0;
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 6);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 6);
                        }
                        break;
                    case 101:
                        // Cases 101 and 102 test against the hero position, not the screen, and
                        // set bossAlive when touched.
                        if (isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, hero.posX, hero.posY, bounds[4], bounds[5])) {
                            currentSprite.speed = 0;
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 1);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 1);
                            bossAlive = true;
                        }
                        break;
                    case 102:
                        if (isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.damage, currentSprite.gravity, hero.posX, hero.posY, bounds[4], bounds[5])) {
                            currentSprite.speed = 0;
                            setTileFlag(currentSprite.animFrame, currentSprite.height * 11 + currentSprite.flags, 6);
                            setTile(currentSprite.width + viewWidth, currentSprite.offsetX + viewHeight, 6);
                            bossAlive = true;
                        }
                        break;
                    default:
                        break;
                }
                effectHead = currentSprite;
                currentSprite = currentSprite.next;
            }
        }
    }

    void paintMap(Graphics graphics) {
        paintScrolledMap(graphics, viewWidth, viewHeight);
    }

    /**
     * Draws the map scrolled to pixel (x, y). The end tile is one past the visible span to cover a
     * partly shown tile and is capped at index 23. For example, x = 40 with a 176-pixel view gives
     * columns 2 to 14.
     */
    void paintScrolledMap(Graphics graphics, int x, int y) {
        int tileX = x / 16;
        int endTileX = Math.min(23, tileX + bounds[4] / 16 + 1);
        int tileY = y / 16;
        int endTileY = Math.min(23, tileY + bounds[5] / 16 + 1);
        Graphics bufferGraphics = backImage.getGraphics();
        // isReady forces a full repaint of the visible tile range and reseeds the cached range.
        if (isReady) {
            isReady = false;
            paintTileRange(bufferGraphics, tileX, tileY, endTileX, endTileY);
            boardWidth = tileX;
            boardHeight = endTileX;
            cachedMinY = tileY;
            cachedMaxY = endTileY;
        }
        // only the newly exposed tile columns and rows are redrawn into the wrapping back buffer
        if (boardWidth != tileX) {
            int fromX, toX;
            // Scrolling right paints from the old last column + 1 to the new end. Scrolling left
            // paints from the new start to the old start - 1. Columns are done before rows, and
            // each uses the other axis's current range.
            if (boardWidth < tileX) {
                fromX = boardHeight + 1;
                toX = endTileX;
            } else {
                fromX = tileX;
                toX = boardWidth - 1;
            }
            paintTileRange(bufferGraphics, fromX, tileY, toX, endTileY);
            boardWidth = tileX;
            boardHeight = endTileX;
        }
        if (cachedMinY != tileY) {
            int fromY, toY;
            if (cachedMinY < tileY) {
                fromY = cachedMaxY + 1;
                toY = endTileY;
            } else {
                fromY = tileY;
                toY = cachedMinY - 1;
            }
            paintTileRange(bufferGraphics, tileX, fromY, endTileX, toY);
            cachedMinY = tileY;
            cachedMaxY = endTileY;
        }
        // Buffer positions are pixel positions modulo the buffer size, matching where
        // paintTileRange placed each tile.
        int clipX = x % bufferWidth;
        int clipY = y % bufferHeight;
        int clipX2 = (x + bounds[4]) % bufferWidth;
        int clipY2 = (y + bounds[5]) % bufferHeight;
        // copy the buffer to the screen in up to four pieces where it wraps around
        if (clipX2 > clipX) {
            if (clipY2 > clipY) {
                paintImageAt(graphics, 0, 0, bounds[4], bounds[5], clipX, clipY);
            } else {
                paintImageAt(graphics, 0, 0, bounds[4], bounds[5] - clipY2, clipX, clipY);
                paintImageAt(graphics, 0, bounds[5] - clipY2, bounds[4], clipY2, clipX, 0);
            }
        } else if (clipY2 > clipY) {
            paintImageAt(graphics, 0, 0, bounds[4] - clipX2, bounds[5], clipX, clipY);
            paintImageAt(graphics, bounds[4] - clipX2, 0, clipX2, bounds[5], 0, clipY);
        } else {
            paintImageAt(graphics, 0, 0, bounds[4] - clipX2, bounds[5] - clipY2, clipX, clipY);
            paintImageAt(graphics, 0, bounds[5] - clipY2, bounds[4] - clipX2, clipY2, clipX, 0);
            paintImageAt(graphics, bounds[4] - clipX2, 0, clipX2, bounds[5] - clipY2, 0, clipY);
            paintImageAt(graphics, bounds[4] - clipX2, bounds[5] - clipY2, clipX2, clipY2, 0, 0);
        }
    }

    /**
     * Paints tiles from (startX, startY) to (endX, endY) inclusive into the wrapping buffer. Each
     * cell is clipped to 16x16, so only one frame of a tile strip lands in it. Anchor 20 is TOP |
     * LEFT.
     */
    void paintTileRange(Graphics graphics, int startX, int startY, int endX, int endY) {
        int y = startY * 16 % bufferHeight;
        for (int row = startY; row <= endY; row++) {
            int x = startX * 16 % bufferWidth;
            for (int col = startX; col <= endX; col++) {
                // Tile 0 draws nothing into its cell.
                int tile = tileGrid[row][col] & 255;
                graphics.setClip(x, y, 16, 16);
                if (tile > 0) {
                    if (tile < 6) {
                        // Values 1 to 5 pick frame (tile - 1) of images[18], and 6 to 30 pick
                        // frame (tile - 6) of images[19]. Tile 7, for example, draws the strip
                        // shifted 16 pixels left.
                        graphics.drawImage(images[18], x - (tile - 1) * 16, y, 20);
                    } else {
                        if (tile < 31) {
                            graphics.drawImage(images[19], x - (tile - 6) * 16, y, 20);
                        } else if (tile >= 34) {
                            if (tile < 37) {
                                graphics.drawImage(images[18], x, y, 20);
                            } else if (tile == 37) {
                                graphics.drawImage(images[19], x, y, 20);
                            } else if (tile == 38 || tile == 40 || tile == 42 || tile == 44 || tile == 46 || tile == 99 || tile == 101) {
                                graphics.drawImage(images[18], x, y, 20);
                            } else if (tile == 31 || tile == 37 || tile == 39 || tile == 41 || tile == 43 || tile == 45 || tile == 47 || tile == 100 || tile == 102) {
                                graphics.drawImage(images[19], x, y, 20);
                            }
                        }
                    }
                }
                x += 16;
                // Wrapping by one subtraction relies on the 16-pixel step being smaller than the
                // buffer size.
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            y += 16;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }

    /**
     * Shifts the back buffer so that buffer point (srcX, srcY) lands at screen point (clipX,
     * clipY), and shows only a width x height window.
     */
    void paintImageAt(Graphics graphics, int clipX, int clipY, int width, int height, int srcX, int srcY) {
        graphics.setClip(clipX, clipY, width, height);
        graphics.drawImage(backImage, clipX - srcX, clipY - srcY, 20);
    }

    /**
     * Layers are drawn back to front, so a later call paints over an earlier one.
     */
    void paintAll(Graphics graphics) {
        paintSprites(graphics);
        drawSprites(graphics);
        drawPlayer(graphics);
        drawEffects(graphics);
        drawHud(graphics);
        if (flags2[8] == 0) {
            // blinkTimer runs from 50 down to 1 and restarts at 0. The hint appears only while the
            // timer is 4 to 1, which is 4 calls out of every 50. The colors are 0xFF0000 and
            // 0x00FF00.
            blinkTimer = Math.max(0, blinkTimer - 1);
            if (blinkTimer == 0) {
                blinkTimer = 50;
            } else if (blinkTimer < 5) {
                drawOutlinedChars(graphics, hintText, bounds[8], bounds[5] - 15, 17, 16711680, 65280);
            }
        }
    }

    /**
     * Draws each effect entry. Cases narrow the clip, so it is reset to the full screen before
     * every entry and again at the end, keeping later layers from being cut off.
     */
    void paintSprites(Graphics graphics) {
        currentSprite = effectRoot.next;
        while (currentSprite != null) {
            graphics.setClip(0, 0, bounds[4], bounds[5]);
            switch (currentSprite.timer) {
                case 30:
                    if (currentSprite.speed == 1) {
                        graphics.setClip(currentSprite.width - 16, currentSprite.offsetX - 16, 32, 32);
                        // Frame hitBox of a strip of 32-pixel frames, drawn centred on the entry.
                        graphics.drawImage(images[16], currentSprite.width - 16 - currentSprite.hitBox * 32, currentSprite.offsetX - 16, 20);
                        if (currentSprite.phase == 0) {
                            // The frame advances here, during painting, whenever updateSprites has
                            // run phase down to 0.
                            currentSprite.hitBox++;
                            currentSprite.phase = 20;
                        }
                    }
                    break;
                case 31:
                    if (currentSprite.speed == 1) {
                        graphics.setClip(currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 16, 16);
                        // The -400, -416 and -432 offsets pick frames 25, 26 and 27 of images[19].
                        // By the (tile - 6) * 16 rule in paintTileRange these are the cells for
                        // tile values 31, 32 and 33.
                        graphics.drawImage(images[19], currentSprite.width - currentSprite.damage / 2 - 400, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    } else if (currentSprite.speed == 5) {
                        graphics.setClip(currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 16, 16);
                        graphics.drawImage(images[19], currentSprite.width - currentSprite.damage / 2 - 16, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                        // hitBox rises once per paint. updateSprites drops the entry once hitBox
                        // passes 2.
                        drawHitEffect(graphics, 2, currentSprite.width, currentSprite.offsetX, currentSprite.hitBox);
                        currentSprite.hitBox++;
                    } else {
                        graphics.setClip(currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 16, 16);
                        graphics.drawImage(images[19], currentSprite.width - currentSprite.damage / 2 - 16, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    }
                    break;
                case 32:
                    graphics.setClip(currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 16, 16);
                    graphics.drawImage(images[19], currentSprite.width - currentSprite.damage / 2 - 416, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    if (currentSprite.alive) {
                        graphics.setClip(0, 0, bounds[4], bounds[5]);
                        // Draws a beam of length (elapsed + 1) * 16 in the direction given by
                        // owner: 0 up, 1 right, 2 down, 3 left. Only the right and down beams test
                        // against the hero.
                        switch (currentSprite.owner) {
                            case 0:
                                graphics.setColor(65535);
                                graphics.drawLine(currentSprite.width, currentSprite.offsetX, currentSprite.width, currentSprite.offsetX - (currentSprite.elapsed + 1) * 16);
                                break;
                            case 1:
                                graphics.setColor(65535);
                                graphics.drawLine(currentSprite.width, currentSprite.offsetX, currentSprite.width + (currentSprite.elapsed + 1) * 16, currentSprite.offsetX);
                                // The overlap box is centred on the beam midpoint. Because * binds
                                // before /, elapsed 2 gives a length of 48 and a centre offset of
                                // 24.
                                if (isOverlapping(currentSprite.width + (currentSprite.elapsed + 1) * 16 / 2, currentSprite.offsetX, (currentSprite.elapsed + 1) * 16, 2, hero.posX, hero.posY, hero.hitboxH, hero.hitboxW) && !hero.reloading) {
                                    // hero.reloading blocks another hit until it is cleared. Each
                                    // hit takes 10 from resetDelay, clamped at 0, and reaching 0
                                    // sets hero state 5.
                                    hero.reloading = true;
                                    hero.reloadTimer = 6;
                                    hero.resetDelay = Math.max(0, hero.resetDelay - 10);
                                    if (hero.resetDelay == 0) {
                                        hero.state = 5;
                                        hero.phase = 0;
                                    }
                                }
                                break;
                            case 2:
                                graphics.setColor(65535);
                                graphics.drawLine(currentSprite.width, currentSprite.offsetX, currentSprite.width, currentSprite.offsetX + (currentSprite.elapsed + 1) * 16);
                                if (isOverlapping(currentSprite.width, currentSprite.offsetX + (currentSprite.elapsed + 1) * 16 / 2, 2, (currentSprite.elapsed + 1) * 16, hero.posX, hero.posY, hero.hitboxH, hero.hitboxW) && !hero.reloading) {
                                    hero.reloading = true;
                                    hero.reloadTimer = 6;
                                    hero.resetDelay = Math.max(0, hero.resetDelay - 10);
                                    if (hero.resetDelay == 0) {
                                        hero.state = 5;
                                        hero.phase = 0;
                                    }
                                }
                                break;
                            case 3:
                                graphics.setColor(65535);
                                graphics.drawLine(currentSprite.width, currentSprite.offsetX, currentSprite.width - (currentSprite.elapsed + 1) * 16, currentSprite.offsetX);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 33:
                    graphics.setClip(currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 16, 16);
                    graphics.drawImage(images[19], currentSprite.width - currentSprite.damage / 2 - 432, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    break;
                case 34:
                    if (currentSprite.speed == 1) {
                        // No clip is narrowed here, so the whole image is drawn, unlike case 35,
                        // which shows only its first 16x16 cell.
                        graphics.drawImage(images[20], currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    }
                    break;
                case 35:
                    if (currentSprite.speed == 1) {
                        graphics.setClip(currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 16, 16);
                        graphics.drawImage(images[17], currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    }
                    break;
                case 36:
                    if (currentSprite.speed == 1) {
                        graphics.drawImage(images[21], currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    }
                    break;
                case 37:
                    if (currentSprite.speed == 1) {
                        graphics.drawImage(images[15], currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    }
                    break;
                case 99:
                case 101:
                    // First frame of images[18] or images[19], the same cells paintTileRange uses
                    // for these tile values.
                    graphics.setClip(currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 16, 16);
                    graphics.drawImage(images[18], currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    break;
                case 100:
                case 102:
                    graphics.setClip(currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 16, 16);
                    graphics.drawImage(images[19], currentSprite.width - currentSprite.damage / 2, currentSprite.offsetX - currentSprite.gravity / 2, 20);
                    break;
                default:
                    break;
            }
            currentSprite = currentSprite.next;
        }
        graphics.setClip(0, 0, bounds[4], bounds[5]);
    }
}
