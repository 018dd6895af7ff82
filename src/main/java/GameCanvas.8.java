import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements GameHandler, PlayerListener {
   final byte colCount;
   private final byte stage;
   private int phase;
   byte[] animFrames;
   byte[] animFrames2;
   byte[][] frameTable;
   byte[][] pathTable;
   int[] bounds;
   boolean[] flags;
   boolean running;
   public SpriteState actorRoot;
   public SpriteState activeNode;
   public Projectile effectRoot;
   public Projectile currentSprite;
   public Projectile effectHead;
   int effectCount;
   PlayerController hero;
   byte[][] bigTiles;
   /**
    * Indexed [row][col] up to 32 in both directions: the centre block plus four 11 by 11
    * neighbours.
    */
   byte[][] tileGrid;
   int[] packedCodes;
   int score;
   boolean isSelected;
   boolean[] keyDown;
   int comboCount;
   int shakeTimer;
   int slot1Value;
   int slot3Value;
   int spawnLimit;
   int viewWidth;
   int viewHeight;
   Image[] images;
   boolean isReady;

    /**
     * alive advances for posX 2 (toggling 0/1) and posX 3 (cycling 0, 1, 2) on every call, even
     * when tryMove refuses. Position changes by variant only on success: directions 0 and 2 lower
     * and raise pivotX, 1 and 3 raise and lower radius.
     */
    boolean moveUnit(SpriteState unit, int direction) {
        boolean moved = false;
        if (unit.posX == 2) {
            // + binds tighter than &, so this is (alive + 1) & 1: 0 becomes 1 and 1 becomes 0.
            unit.alive = (byte)(unit.alive + 1 & 1);
        } else if (unit.posX == 3) {
            unit.alive = (byte)((unit.alive + 1) % 3);
        }

        if (this.tryMove(unit, direction)) {
            switch(direction) {
                case 0:
                    unit.pivotX -= unit.variant;
                    break;
                case 1:
                    unit.radius += unit.variant;
                    break;
                case 2:
                    unit.pivotX += unit.variant;
                    break;
                case 3:
                    unit.radius -= unit.variant;
            }

            moved = true;
        }

        return moved;
    }

    /**
     * Rebuilds the board for stageIndex. It prunes effects outside the view before any block is
     * reloaded, then loads the centre block and up to four neighbours. flags[6] is true only while
     * this runs, and score rises by one per call.
     */
    void loadStage(int stageIndex, boolean fullDraw) {
        isReady = true;
        flags[6] = true;
        spawnLimit = stageIndex;
        int packed = packedCodes[stageIndex];
        slot1Value = 0;
        slot3Value = 0;
        shakeTimer = 0;
        comboCount = 0;
        // effectRoot is a sentinel that is never tested or removed. effectHead trails one node
        // behind currentSprite so a rejected node can be unlinked in place. After the loop it
        // points at the last kept effect, or at effectRoot if none remain.
        effectHead = effectRoot;

        // drop effects that lie outside the visible area
        for(currentSprite = this.effectHead.next; currentSprite != null; currentSprite = effectHead.next) {
            // The visible rectangle starts from bounds[8] and bounds[11] and uses the same
            // bounds[4] by bounds[5] size that drawHitEffect uses as the full-screen clip.
            if (this.isOverlapping(currentSprite.width, currentSprite.offsetX, currentSprite.frameIndex, currentSprite.health, this.bounds[8], this.bounds[11], this.bounds[4], this.bounds[5])) {
                effectHead = currentSprite;
                currentSprite = currentSprite.next;
            } else {
                this.effectHead.next = currentSprite.next;
                currentSprite = null;
                currentSprite = effectHead.next;
                // The clamp keeps the count from going negative if it falls out of step with the
                // list.
                this.effectCount = Math.max(this.effectCount - 1, 0);
            }
        }

        // keyDown[k] records which neighbour blocks were loaded. The four index fields were zeroed
        // above and 0 is also a valid stage, so only keyDown tells a missing neighbour apart.
        for(int k = 0; k < 4; ++k) {
            keyDown[k] = false;
        }

        // low byte is the stage's own tile block; then four 6-bit neighbour indices, 63 meaning none
        this.drawBoardRegion(packed & 255, 4, fullDraw);
        // Each neighbour index picks another packedCodes entry whose low byte fills that side's
        // block, so it must be below packedCodes.length. For example, bits 8 to 13 holding 5 set
        // comboCount to 5 and fill region 0 from packedCodes[5] & 255.
        int neighbor = packed >> 8 & 63;
        if (neighbor != 63) {
            keyDown[0] = true;
            comboCount = neighbor;
            this.drawBoardRegion(packedCodes[comboCount] & 255, 0, fullDraw);
        }

        neighbor = packed >> 14 & 63;
        if (neighbor != 63) {
            keyDown[1] = true;
            slot1Value = neighbor;
            this.drawBoardRegion(packedCodes[slot1Value] & 255, 1, fullDraw);
        }

        neighbor = packed >> 20 & 63;
        if (neighbor != 63) {
            keyDown[2] = true;
            shakeTimer = neighbor;
            this.drawBoardRegion(packedCodes[shakeTimer] & 255, 2, fullDraw);
        }

        neighbor = packed >> 26 & 63;
        if (neighbor != 63) {
            keyDown[3] = true;
            slot3Value = neighbor;
            this.drawBoardRegion(packedCodes[slot3Value] & 255, 3, fullDraw);
        }

        isSelected = true;
        // 176 is one block: 11 cells of 16 pixels.
        viewWidth = 176;
        viewHeight = 176;
        flags[6] = false;
        ++score;
    }

    /**
     * Copies one block of bigTiles[tile], read row-major (121 bytes), into an 11 by 11 part of
     * tileGrid and spawns objects for marked cells. Region 4 is the centre (rows and columns 11 to
     * 21), 0 lies above it, 1 to the right, 2 below and 3 to the left.
     */
    void drawBoardRegion(int tile, int region, boolean fullDraw) {
        int index = 0;
        switch(region) {
            case 0:
                for(int row = 0; row < 11; ++row) {
                    for(int col = 11; col < 22; ++col) {
                        tileGrid[row][col] = bigTiles[tile][index];
                        // Masking undoes Java's signed byte; without it, cells 128 to 255 would
                        // read as negative and spawn nothing. Values above 191 spawn kind 33, 128
                        // to 191 spawn kind 32, 31 to 127 spawn the cell value itself, and 0 to 30
                        // are plain tiles.
                        int cell = tileGrid[row][col] & 255;
                        if (cell > 191) {
                            // Positions are cell centres relative to the centre block, with
                            // 16-pixel cells. Column 11 gives x = 8, column 22 gives 8 + 11 * 16 =
                            // 184, just past a 176-wide view, and row 0 gives y = 8 - 176 = -168.
                            // The last two arguments are the column and row inside the block.
                            this.spawnShot(33, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        } else if (cell > 127) {
                            this.spawnShot(32, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        } else if (cell > 30) {
                            this.spawnShot(cell, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        }

                        ++index;
                    }
                }
                break;
            case 1:
                for(int row = 11; row < 22; ++row) {
                    for(int col = 22; col < 33; ++col) {
                        tileGrid[row][col] = bigTiles[tile][index];
                        int cell = tileGrid[row][col] & 255;
                        if (cell > 191) {
                            this.spawnShot(33, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        } else if (cell > 127) {
                            this.spawnShot(32, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        } else if (cell > 30) {
                            this.spawnShot(cell, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        }

                        ++index;
                    }
                }
                break;
            case 2:
                for(int row = 22; row < 33; ++row) {
                    for(int col = 11; col < 22; ++col) {
                        tileGrid[row][col] = bigTiles[tile][index];
                        int cell = tileGrid[row][col] & 255;
                        if (cell > 191) {
                            this.spawnShot(33, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        } else if (cell > 127) {
                            this.spawnShot(32, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        } else if (cell > 30) {
                            this.spawnShot(cell, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        }

                        ++index;
                    }
                }
                break;
            case 3:
                for(int row = 11; row < 22; ++row) {
                    for(int col = 0; col < 11; ++col) {
                        tileGrid[row][col] = bigTiles[tile][index];
                        int cell = tileGrid[row][col] & 255;
                        if (cell > 191) {
                            this.spawnShot(33, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        } else if (cell > 127) {
                            this.spawnShot(32, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        } else if (cell > 30) {
                            this.spawnShot(cell, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                        }

                        ++index;
                    }
                }
                break;
            case 4:
                for(int row = 11; row < 22; ++row) {
                    for(int col = 11; col < 22; ++col) {
                        this.tileGrid[row][col] = bigTiles[tile][index];
                        int cell = this.tileGrid[row][col] & 255;
                        // Only the centre block honours fullDraw; neighbour blocks always spawn
                        // their objects.
                        if (fullDraw) {
                            if (cell > 191) {
                                this.spawnShot(33, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                            } else if (cell > 127) {
                                this.spawnShot(32, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                            } else if (cell > 30) {
                                this.spawnShot(cell, 8 + (col - 11) * 16, 8 + (row - 11) * 16, cell, tile, index % 11, index / 11);
                            }
                        }

                        ++index;
                    }
                }
        }

    }

    /**
     * Resolves one shot against the targets its kind selects and returns true only when an actor
     * or the hero was hit. Striking an effect (timer 31) leaves the result false. At most one
     * actor and one effect are affected per call, the first in list order.
     */
    boolean applySkill(Sprite shot) {
        boolean hit = false;
        switch(shot.kind) {
            case 1:
                for(this.activeNode = this.actorRoot.linked; this.activeNode != null; this.activeNode = this.activeNode.linked) {
                    if ((this.activeNode.state == 1 || this.activeNode.state == 20) && this.isOverlapping(shot.elapsed, shot.offsetY, shot.slot, shot.health, this.activeNode.radius, this.activeNode.pivotX, this.activeNode.anchor, this.activeNode.owner)) {
                        // State 2 with priority 0 consumes the shot. Kinds 2, 7, 10, 11, 20 and 21
                        // never do this, so those shots stay in play after hitting.
                        shot.state = 2;
                        shot.priority = 0;
                        // unitLayer is set to 6 only on the first hit, so repeated hits leave it
                        // unchanged.
                        if (!this.activeNode.hidden) {
                            this.activeNode.hidden = true;
                            this.activeNode.unitLayer = 6;
                        }

                        // Damage comes from the actor's own field, not from the shot: health here,
                        // priority for kinds 2 and 21, gauge for kind 3. It is clamped at 0.
                        // Reaching 0 sets state 5 and alive 0, and posX 8 actors also get height
                        // 50.
                        this.activeNode.maxHealth = Math.max(0, this.activeNode.maxHealth - this.activeNode.health);
                        if (this.activeNode.maxHealth == 0) {
                            this.activeNode.state = 5;
                            this.activeNode.alive = 0;
                            if (this.activeNode.posX == 8) {
                                this.activeNode.height = 50;
                            }
                        }

                        hit = true;
                        break;
                    }
                }

                if (!hit) {
                    for(this.currentSprite = this.effectRoot.next; this.currentSprite != null; this.currentSprite = this.currentSprite.next) {
                        if (this.currentSprite.timer == 31 && this.isOverlapping(shot.elapsed, shot.offsetY, shot.slot, shot.health, this.currentSprite.width, this.currentSprite.offsetX, this.currentSprite.frameIndex, this.currentSprite.health)) {
                            shot.state = 2;
                            shot.priority = 0;
                            this.currentSprite.speed = 5;
                            this.currentSprite.hitBox = 0;
                            this.spawnRing(this.currentSprite.width, this.currentSprite.offsetX);
                            break;
                        }
                    }
                }
                break;
            case 2:
                for(this.activeNode = this.actorRoot.linked; this.activeNode != null; this.activeNode = this.activeNode.linked) {
                    // Kind 2 tests actors at shot.offsetX and shot.width, but effects at
                    // shot.elapsed and shot.offsetY.
                    if ((this.activeNode.state == 1 || this.activeNode.state == 20) && this.isOverlapping(shot.offsetX, shot.width, shot.slot, shot.health, this.activeNode.radius, this.activeNode.pivotX, this.activeNode.anchor, this.activeNode.owner)) {
                        this.activeNode.maxHealth = Math.max(0, this.activeNode.maxHealth - this.activeNode.priority);
                        if (this.activeNode.maxHealth == 0) {
                            this.activeNode.state = 5;
                            if (this.activeNode.posX == 8) {
                                this.activeNode.height = 50;
                            }

                            this.activeNode.alive = 0;
                        }

                        hit = true;
                        break;
                    }
                }

                if (!hit) {
                    for(this.currentSprite = this.effectRoot.next; this.currentSprite != null; this.currentSprite = this.currentSprite.next) {
                        if (this.currentSprite.timer == 31 && this.isOverlapping(shot.elapsed, shot.offsetY, shot.slot, shot.health, this.currentSprite.width, this.currentSprite.offsetX, this.currentSprite.frameIndex, this.currentSprite.health)) {
                            this.currentSprite.speed = 5;
                            this.currentSprite.hitBox = 0;
                            this.spawnRing(this.currentSprite.width, this.currentSprite.offsetX);
                            break;
                        }
                    }
                }
                break;
            case 3:
                for(this.activeNode = this.actorRoot.linked; this.activeNode != null; this.activeNode = this.activeNode.linked) {
                    if ((this.activeNode.state == 1 || this.activeNode.state == 20) && this.isOverlapping(shot.elapsed, shot.offsetY, shot.slot, shot.health, this.activeNode.radius, this.activeNode.pivotX, this.activeNode.anchor, this.activeNode.owner)) {
                        shot.state = 2;
                        shot.priority = 0;
                        if (!this.activeNode.hidden) {
                            this.activeNode.hidden = true;
                            this.activeNode.unitLayer = 6;
                        }

                        this.activeNode.maxHealth = Math.max(0, this.activeNode.maxHealth - this.activeNode.gauge);
                        if (this.activeNode.maxHealth == 0) {
                            this.activeNode.state = 5;
                            this.activeNode.alive = 0;
                            if (this.activeNode.posX == 8) {
                                this.activeNode.height = 50;
                            }
                        }

                        hit = true;
                        break;
                    }
                }

                if (!hit) {
                    for(this.currentSprite = this.effectRoot.next; this.currentSprite != null; this.currentSprite = this.currentSprite.next) {
                        if (this.currentSprite.timer == 31 && this.isOverlapping(shot.elapsed, shot.offsetY, shot.slot, shot.health, this.currentSprite.width, this.currentSprite.offsetX, this.currentSprite.frameIndex, this.currentSprite.health)) {
                            shot.state = 2;
                            shot.priority = 0;
                            this.currentSprite.speed = 5;
                            this.currentSprite.hitBox = 0;
                            this.spawnRing(this.currentSprite.width, this.currentSprite.offsetX);
                            break;
                        }
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 8:
                // Kinds 4, 5, 6 and 8 hurt the hero even while reloading; only the timer start is
                // skipped. For example, resetDelay 12 and timeLeft 3 give max(0, 12 - 15) = 0, so
                // the hero goes to state 5, phase 0.
                if (this.isOverlapping(shot.elapsed, shot.offsetY, shot.slot, shot.health, this.hero.posX, this.hero.posY, this.hero.hitboxH, this.hero.hitboxW)) {
                    shot.state = 2;
                    shot.priority = 0;
                    if (!this.hero.reloading) {
                        this.hero.reloading = true;
                        this.hero.reloadTimer = 6;
                    }

                    this.hero.resetDelay = Math.max(0, this.hero.resetDelay - 5 * shot.timeLeft);
                    if (this.hero.resetDelay == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                    // This break leaves the switch, so effects are checked only when the hero was
                    // missed.
                    break;
                }

                for(this.currentSprite = this.effectRoot.next; this.currentSprite != null; this.currentSprite = this.currentSprite.next) {
                    if (this.currentSprite.timer == 31 && this.isOverlapping(shot.elapsed, shot.offsetY, shot.slot, shot.health, this.currentSprite.width, this.currentSprite.offsetX, this.currentSprite.frameIndex, this.currentSprite.health)) {
                        shot.state = 2;
                        shot.priority = 0;
                        this.currentSprite.speed = 5;
                        this.currentSprite.hitBox = 0;
                        this.spawnRing(this.currentSprite.width, this.currentSprite.offsetX);
                        break;
                    }
                }
                break;
            case 7:
                // Counts only for a state 1, layer 2 shot. It tests two strips through the shot:
                // one the screen's width and 2 high at its offsetY, and one 2 wide and the
                // screen's height at its elapsed.
                if (shot.state == 1 && shot.layer == 2 && (this.isOverlapping(this.bounds[4] / 2, shot.offsetY, this.bounds[4], 2, this.hero.posX, this.hero.posY, this.hero.hitboxH, this.hero.hitboxW) || this.isOverlapping(shot.elapsed, this.bounds[5] / 2, 2, this.bounds[5], this.hero.posX, this.hero.posY, this.hero.hitboxH, this.hero.hitboxW))) {
                    if (!this.hero.reloading) {
                        this.hero.reloading = true;
                        this.hero.reloadTimer = 6;
                    }

                    this.hero.resetDelay = Math.max(0, this.hero.resetDelay - 5 * shot.timeLeft);
                    if (this.hero.resetDelay == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 9:
                // Kinds 9, 10, 11, 20 and 21 ignore a hero that is already reloading. Damage is 4
                // × timeLeft for kind 9, 5 × for kind 10 and 3 × for kinds 11, 20 and 21. Kind 9
                // alone reads its position from speed and lifetime.
                if (!this.hero.reloading && this.isOverlapping(shot.speed, shot.lifetime, shot.slot, shot.health, this.hero.posX, this.hero.posY, this.hero.hitboxH, this.hero.hitboxW)) {
                    shot.state = 2;
                    shot.priority = 0;
                    this.hero.reloading = true;
                    this.hero.reloadTimer = 6;
                    this.hero.resetDelay = Math.max(0, this.hero.resetDelay - 4 * shot.timeLeft);
                    if (this.hero.resetDelay == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 10:
                if (!this.hero.reloading && this.isOverlapping(shot.elapsed, shot.offsetY, shot.slot, shot.health, this.hero.posX, this.hero.posY, this.hero.hitboxH, this.hero.hitboxW)) {
                    this.hero.reloading = true;
                    this.hero.reloadTimer = 6;
                    this.hero.resetDelay = Math.max(0, this.hero.resetDelay - 5 * shot.timeLeft);
                    if (this.hero.resetDelay == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 11:
                if (!this.hero.reloading && this.isOverlapping(shot.offsetX, shot.width, shot.slot, shot.health, this.hero.posX, this.hero.posY, this.hero.hitboxH, this.hero.hitboxW)) {
                    this.hero.reloading = true;
                    this.hero.reloadTimer = 6;
                    this.hero.resetDelay = Math.max(0, this.hero.resetDelay - 3 * shot.timeLeft);
                    if (this.hero.resetDelay == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 20:
                if (!this.hero.reloading && this.isOverlapping(shot.offsetX, shot.width, shot.slot, shot.health, this.hero.posX, this.hero.posY, this.hero.hitboxH, this.hero.hitboxW)) {
                    this.hero.resetDelay = Math.max(0, this.hero.resetDelay - 3 * shot.timeLeft);
                    this.hero.reloading = true;
                    this.hero.reloadTimer = 6;
                    if (this.hero.resetDelay == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }

                    hit = true;
                }
                break;
            case 21:
                // Hitting the hero does not set hit; only the actor pass below does. Both can
                // happen in the same call.
                if (!this.hero.reloading && this.isOverlapping(shot.offsetX, shot.width, shot.slot, shot.health, this.hero.posX, this.hero.posY, this.hero.hitboxH, this.hero.hitboxW)) {
                    this.hero.resetDelay = Math.max(0, this.hero.resetDelay - 3 * shot.timeLeft);
                    this.hero.reloading = true;
                    this.hero.reloadTimer = 6;
                    if (this.hero.resetDelay == 0) {
                        this.hero.state = 5;
                        this.hero.phase = 0;
                    }
                }

                for(this.activeNode = this.actorRoot.linked; this.activeNode != null; this.activeNode = this.activeNode.linked) {
                    if ((this.activeNode.state == 1 || this.activeNode.state == 20) && this.isOverlapping(shot.offsetX, shot.width, shot.slot, shot.health, this.activeNode.radius, this.activeNode.pivotX, this.activeNode.anchor, this.activeNode.owner)) {
                        this.activeNode.maxHealth = Math.max(0, this.activeNode.maxHealth - this.activeNode.priority);
                        if (this.activeNode.maxHealth == 0) {
                            this.activeNode.state = 5;
                            if (this.activeNode.posX == 8) {
                                this.activeNode.height = 50;
                            }

                            this.activeNode.alive = 0;
                        }

                        hit = true;
                        break;
                    }
                }
        }

        return hit;
    }

    /**
     * Each image is a horizontal strip of square cells of 10, 18 or 24 pixels. The clip shows one
     * cell, and the image is shifted left by frame × cell size. Kind 3 sits 3 pixels higher than
     * centred. Any other kind draws nothing, but the clip is still reset to the full bounds[4] by
     * bounds[5] area.
     */
    private void drawHitEffect(Graphics g, int kind, int x, int y, int frame) {
        switch(kind) {
            case 1:
                g.setClip(x - 5, y - 5, 10, 10);
                g.drawImage(this.images[2], x - 5 - frame * 10, y - 5, 0);
                break;
            case 2:
                g.setClip(x - 9, y - 9, 18, 18);
                g.drawImage(this.images[3], x - 9 - frame * 18, y - 9, 0);
                break;
            case 3:
                g.setClip(x - 12, y - 15, 24, 24);
                g.drawImage(this.images[22], x - 12 - frame * 24, y - 15, 0);
                break;
            case 4:
                g.setClip(x - 9, y - 9, 18, 18);
                g.drawImage(this.images[3], x - 9 - frame * 18, y - 9, 0);
                break;
            default:
                break;
        }

        g.setClip(0, 0, this.bounds[4], this.bounds[5]);
    }

    /**
     * Draws a chain of pieces outward from the sprite in direction animFrame (0 up, 1 right, 2
     * down, 3 left). The frameTable row chosen by animFrames[sprite.priority] holds a starting gap
     * at [0] and piece indices from [2] on; [1] is not read here. Each piece uses images[5 +
     * piece] and size animFrames2[piece].
     */
    private void drawMapPieces(Graphics g, Sprite sprite) {
        int shiftX = 0;
        int shiftY = 0;
        int count = this.frameTable[this.animFrames[sprite.priority]].length - 2;
        switch(sprite.animFrame) {
            case 0:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.frameTable[this.animFrames[sprite.priority]][2 + k];
                    // Anchor 20 is TOP | LEFT. Going up, the size is subtracted so the piece ends
                    // at the chain position, and half the size centres it across the chain.
                    g.drawImage(this.images[5 + piece], sprite.elapsed - this.animFrames2[piece] / 2, sprite.offsetY - this.animFrames2[piece] - this.frameTable[this.animFrames[sprite.priority]][0] - shiftY, 20);
                    // Each piece advances two thirds of its size, so neighbours overlap. With
                    // integer division, a size of 10 advances 6 and a size of 12 advances 8.
                    shiftY += this.animFrames2[piece] * 2 / 3;
                }
                break;
            case 1:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.frameTable[this.animFrames[sprite.priority]][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.elapsed + this.frameTable[this.animFrames[sprite.priority]][0] + shiftX, sprite.offsetY - this.animFrames2[piece] / 2, 20);
                    shiftX += this.animFrames2[piece] * 2 / 3;
                }
                break;
            case 2:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.frameTable[this.animFrames[sprite.priority]][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.elapsed - this.animFrames2[piece] / 2, sprite.offsetY + this.frameTable[this.animFrames[sprite.priority]][0] + shiftY, 20);
                    shiftY += this.animFrames2[piece] * 2 / 3;
                }
                break;
            case 3:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.frameTable[this.animFrames[sprite.priority]][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.elapsed - this.animFrames2[piece] - this.frameTable[this.animFrames[sprite.priority]][0] - shiftX, sprite.offsetY - this.animFrames2[piece] / 2, 20);
                    shiftX += this.animFrames2[piece] * 2 / 3;
                }
        }

    }

    /**
     * Same layout as drawMapPieces, but the row is pathTable[sprite.priority] directly, without
     * the animFrames lookup.
     */
    private void drawAltMapPieces(Graphics g, Sprite sprite) {
        int shiftX = 0;
        int shiftY = 0;
        int count = this.pathTable[sprite.priority].length - 2;
        switch(sprite.animFrame) {
            case 0:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.pathTable[sprite.priority][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.elapsed - this.animFrames2[piece] / 2, sprite.offsetY - this.animFrames2[piece] - this.pathTable[sprite.priority][0] - shiftY, 20);
                    shiftY += this.animFrames2[piece] * 2 / 3;
                }
                break;
            case 1:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.pathTable[sprite.priority][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.elapsed + this.pathTable[sprite.priority][0] + shiftX, sprite.offsetY - this.animFrames2[piece] / 2, 20);
                    shiftX += this.animFrames2[piece] * 2 / 3;
                }
                break;
            case 2:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.pathTable[sprite.priority][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.elapsed - this.animFrames2[piece] / 2, sprite.offsetY + this.pathTable[sprite.priority][0] + shiftY, 20);
                    shiftY += this.animFrames2[piece] * 2 / 3;
                }
                break;
            case 3:
                for(int k = 0; k < count; ++k) {
                    byte piece = this.pathTable[sprite.priority][2 + k];
                    g.drawImage(this.images[5 + piece], sprite.elapsed - this.animFrames2[piece] - this.pathTable[sprite.priority][0] - shiftX, sprite.offsetY - this.animFrames2[piece] / 2, 20);
                    shiftX += this.animFrames2[piece] * 2 / 3;
                }
        }

    }

}
