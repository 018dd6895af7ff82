import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that keeps two singly linked lists, each behind a head node: sprites hanging off effects
 * through linked, and projectiles hanging off effectRoot through next.
 */
public class GameCanvas extends Canvas implements GameHandler, PlayerListener {

  private final byte configCode;
  private final int configValue;
  private int tempValue;
  byte[] animFrames;  // Animation sequence map frame
  byte[] animFrames2;  // Animation sequence map frame2
  byte[][] frameTable;      // Animation frame sequence list
  int[] dirDx;       // Direction x
  int[] dirDy;       // Direction y
  int[] bounds;
  boolean running;
  public Sprite effects;
  public Sprite currentEffect;
  /**
   * updateActors2 uses this as the node before currentEffect.
   */
  public Sprite helpMenu;
  /**
   * Holds the sprite being built by the spawn methods; set to null when linking fails.
   */
  public Sprite pauseMenu;
  public SpriteState actorRoot;
  public SpriteState activeNode;
  public Projectile effectRoot;
  public Projectile currentShot;
  /**
   * Counts sprites in the effects list: incremented per link, decremented per removal.
   */
  int actorCount;
  /**
   * Incremented per linked projectile.
   */
  int effectCount;
  int minDistSq;
  byte[][] doorGrid;
  int counter;

  /**
   * Pushes node right after the head sentinel, so the newest node comes first; effects must be
   * non-null. Always returns true.
   */
  boolean linkEffect(Sprite node) {
    node.linked = this.effects.linked;
    this.effects.linked = node;
    return true;
  }

  void updateActors2() {
    this.helpMenu = this.effects;

    this.currentEffect = this.effects.linked;
    // helpMenu trails one node behind currentEffect so a finished node can be unlinked in place.
    // Nodes linked during the walk go in right after the head, behind the cursor, so they are
    // first updated on the next call.
    while (this.currentEffect != null) {
      // effects outside the play area are dropped, except kind 7
      if (!isPointInBox(this.currentEffect.elapsed, this.currentEffect.offsetY, this.bounds[4] / 2, this.bounds[5] / 2, this.bounds[4],
          this.bounds[5]) && this.currentEffect.kind != 7) {
        // Kind 7 is exempt because it leaves through the top edge on purpose and comes back in
        // from offsetY -10.
        this.currentEffect.state = 0;
      }
      // State 0 means finished. The node is unlinked, helpMenu stays as the predecessor, and
      // actorCount drops by one, floored at 0.
      if (this.currentEffect.state == 0) {
        this.helpMenu.linked = this.currentEffect.linked;
        this.currentEffect = null;
        this.currentEffect = this.helpMenu.linked;
        this.actorCount = Math.max(0, this.actorCount - 1);
        continue;
      }

      switch (this.currentEffect.kind) {
        case 1:
        case 4:
        case 5:
        case 8:
          {
            // (speed, lifetime) is a point on the line and frameIndex:direction is its x:y slope.
            // Dividing by the longer axis keeps the derived step no larger than height. Example:
            // speed 100, lifetime 50, frameIndex 20, direction 10, height 4, team 1 moves x from
            // 100 to 104 and sets y = 50 + 4*10/20 = 52. Integer division truncates toward zero.
            if (this.currentEffect.state == 1) {
              // move along the line from (speed, lifetime), stepping on the longer axis
              if (this.currentEffect.team == 1) {
                this.currentEffect.elapsed += this.currentEffect.height;
                this.currentEffect.offsetY = this.currentEffect.lifetime + (this.currentEffect.elapsed - this.currentEffect.speed) * this.currentEffect.direction / this.currentEffect.frameIndex;
              } else {
                this.currentEffect.offsetY += this.currentEffect.height;
                this.currentEffect.elapsed = this.currentEffect.speed + (this.currentEffect.offsetY - this.currentEffect.lifetime) * this.currentEffect.frameIndex / this.currentEffect.direction;
              }
              applySkill(this.currentEffect);
            } else if (this.currentEffect.state == 2) {
              this.currentEffect.priority = (byte) (this.currentEffect.priority + 1);
              if (this.currentEffect.priority > 2) {
                this.currentEffect.state = 0;
              }
            }
            break;
          }
        case 6:
          {
            if (this.currentEffect.state == 1) {
              if (this.currentEffect.team == 1) {
                this.currentEffect.elapsed += this.currentEffect.height;
                this.currentEffect.offsetY = this.currentEffect.lifetime + (this.currentEffect.elapsed - this.currentEffect.speed) * this.currentEffect.direction / this.currentEffect.frameIndex;
              } else {
                this.currentEffect.offsetY += this.currentEffect.height;
                this.currentEffect.elapsed = this.currentEffect.speed + (this.currentEffect.offsetY - this.currentEffect.lifetime) * this.currentEffect.frameIndex / this.currentEffect.direction;
              }
              // bursts when it reaches its target
              if (isPointInBox(this.currentEffect.offsetX, this.currentEffect.width, this.currentEffect.elapsed, this.currentEffect.offsetY,
                  this.currentEffect.slot, this.currentEffect.health)) {
                // Here the target point (offsetX, width) is tested against a slot × health box at
                // the effect's own position. Kind 7 passes the two the other way round.
                spawnBurst(this.currentEffect.elapsed, this.currentEffect.offsetY);
                this.currentEffect.state = 2;
              }
            } else if (this.currentEffect.state == 2) {
              this.currentEffect.priority = (byte) (this.currentEffect.priority + 1);
              if (this.currentEffect.priority > 2) {
                this.currentEffect.state = 0;
              }
            }
            break;
          }
        case 2:
          {
            if (this.currentEffect.state == 1) {
              // animFrame picks the direction: 0 up, 1 right, 2 down, 3 left, the same offsets
              // spawnBurst uses. The hit box runs from the origin out along that direction. Its
              // length is frameTable[animFrames[priority]][1], its thickness is 12, and its center
              // sits half the length ahead. Example: length 40, animFrame 0, offsetY 100 gives
              // center y 80 and box height 40. priority must index animFrames, and that entry must
              // index frameTable.
              switch (this.currentEffect.animFrame) {
                case 0: {
                  this.currentEffect.health = this.frameTable[this.animFrames[this.currentEffect.priority]][1];
                  this.currentEffect.slot = 12;
                  this.currentEffect.offsetX = this.currentEffect.elapsed;
                  this.currentEffect.width = this.currentEffect.offsetY - this.currentEffect.health / 2;
                  break;
                }
                case 1:
                  this.currentEffect.slot = this.frameTable[this.animFrames[this.currentEffect.priority]][1];
                  this.currentEffect.health = 12;
                  this.currentEffect.width = this.currentEffect.offsetY;
                  this.currentEffect.offsetX = this.currentEffect.elapsed + this.currentEffect.slot / 2;
                  break;
                case 2:
                  this.currentEffect.health = this.frameTable[this.animFrames[this.currentEffect.priority]][1];
                  this.currentEffect.slot = 12;
                  this.currentEffect.offsetX = this.currentEffect.elapsed;
                  this.currentEffect.width = this.currentEffect.offsetY + this.currentEffect.health / 2;
                  break;
                case 3:
                  this.currentEffect.slot = this.frameTable[this.animFrames[this.currentEffect.priority]][1];
                  this.currentEffect.health = 12;
                  this.currentEffect.width = this.currentEffect.offsetY;
                  this.currentEffect.offsetX = this.currentEffect.elapsed - this.currentEffect.slot / 2;
                  break;
              }
              applySkill(this.currentEffect);
            }
            break;
          }
        case 3: // homes in on the nearest active actor
          {
            if (this.currentEffect.state == 1) {
              // Layer 0 slows down while steering; layer 1 speeds up and chases.
              switch (this.currentEffect.layer) {
                case 0: {
                  // actorRoot is a head node and layer is the next link. Only the first actor's
                  // state decides whether there is a target at all.
                  this.activeNode = this.actorRoot.layer;
                  if (this.activeNode == null || this.activeNode.state != 1) {
                    // With no active first actor the effect flies straight at |height| and height
                    // is not reduced, so it keeps going until the bounds check removes it.
                    this.currentEffect.elapsed += Math.abs(this.currentEffect.height) * this.dirDx[this.currentEffect.animFrame];
                    this.currentEffect.offsetY += Math.abs(this.currentEffect.height) * this.dirDy[this.currentEffect.animFrame];
                  } else {
                    // Squared distances avoid a square root. A later actor replaces the choice
                    // only when strictly closer, so ties keep the earlier one. Products are int,
                    // so axis gaps up to 32767 keep the sum in range.
                    this.minDistSq = (this.activeNode.radius - this.currentEffect.elapsed) * (this.activeNode.radius - this.currentEffect.elapsed) + (this.activeNode.pivotX - this.currentEffect.offsetY)
                        * (this.activeNode.pivotX - this.currentEffect.offsetY);
                    this.currentEffect.offsetX = this.activeNode.radius;
                    this.currentEffect.width = this.activeNode.pivotX;
                    while (this.activeNode != null) {
                      if ((this.activeNode.radius - this.currentEffect.elapsed) * (this.activeNode.radius - this.currentEffect.elapsed) + (this.activeNode.pivotX - this.currentEffect.offsetY) * (this.activeNode.pivotX - this.currentEffect.offsetY) < this.minDistSq) {
                        this.minDistSq = (this.activeNode.radius - this.currentEffect.elapsed) * (this.activeNode.radius - this.currentEffect.elapsed) + (this.activeNode.pivotX - this.currentEffect.offsetY)
                            * (this.activeNode.pivotX - this.currentEffect.offsetY);
                        this.currentEffect.offsetX = this.activeNode.radius;
                        this.currentEffect.width = this.activeNode.pivotX;
                      }
                      this.activeNode = this.activeNode.layer;
                    }
                    // Slows by 2 per tick, floored at 0. height is a byte.
                    this.currentEffect.height = (byte) Math.max(0, this.currentEffect.height - 2);
                    // Moving vertically (0, 2) nudges x by 2 toward the target; moving
                    // horizontally (1, 3) nudges y. The main axis keeps stepping by height.
                    switch (this.currentEffect.animFrame) {
                      case 0:
                      case 2:
                        this.currentEffect.elapsed = this.currentEffect.elapsed > this.currentEffect.offsetX
                            ? this.currentEffect.elapsed - 2
                            : this.currentEffect.elapsed + 2;
                        this.currentEffect.offsetY = this.currentEffect.offsetY + this.currentEffect.height * this.dirDy[this.currentEffect.animFrame];
                        break;
                      case 1:
                      case 3:
                        this.currentEffect.elapsed = this.currentEffect.elapsed + this.currentEffect.height * this.dirDx[this.currentEffect.animFrame];
                        this.currentEffect.offsetY = this.currentEffect.offsetY > this.currentEffect.width
                            ? this.currentEffect.offsetY - 2
                            : this.currentEffect.offsetY + 2;
                        break;
                    }
                    // stopped: store the line towards the target and switch to chasing
                    if (this.currentEffect.height == 0) {
                      this.currentEffect.speed = this.currentEffect.elapsed;
                      this.currentEffect.lifetime = this.currentEffect.offsetY;
                      this.currentEffect.frameIndex = this.currentEffect.elapsed - this.currentEffect.offsetX;
                      this.currentEffect.direction = this.currentEffect.offsetY - this.currentEffect.width;
                      // frameIndex and direction hold position minus target. team is 1 when the x
                      // gap is longer, matching the line stepping used by kinds 1, 4, 5, 6 and 8.
                      this.currentEffect.team = (byte) (Math.abs(this.currentEffect.frameIndex) > Math.abs(this.currentEffect.direction) ? 1 : 0);
                      this.currentEffect.layer = 1;
                    }
                  }
                  break;
                }
                case 1: {
                  // Speeds up by 2 per tick, capped at 6.
                  this.currentEffect.height = (byte) Math.min(6, this.currentEffect.height + 2);
                  this.activeNode = this.actorRoot.layer;
                  if (this.activeNode == null || this.activeNode.state != 1) {
                    this.currentEffect.elapsed += Math.abs(this.currentEffect.height) * this.dirDx[this.currentEffect.animFrame];
                    this.currentEffect.offsetY += Math.abs(this.currentEffect.height) * this.dirDy[this.currentEffect.animFrame];
                  } else {
                    this.minDistSq = (this.activeNode.radius - this.currentEffect.elapsed) * (this.activeNode.radius - this.currentEffect.elapsed) + (this.activeNode.pivotX - this.currentEffect.offsetY)
                        * (this.activeNode.pivotX - this.currentEffect.offsetY);
                    this.currentEffect.offsetX = this.activeNode.radius;
                    this.currentEffect.width = this.activeNode.pivotX;
                    while (this.activeNode != null) {
                      if ((this.activeNode.radius - this.currentEffect.elapsed) * (this.activeNode.radius - this.currentEffect.elapsed) + (this.activeNode.pivotX - this.currentEffect.offsetY) * (this.activeNode.pivotX - this.currentEffect.offsetY) < this.minDistSq) {
                        this.minDistSq = (this.activeNode.radius - this.currentEffect.elapsed) * (this.activeNode.radius - this.currentEffect.elapsed) + (this.activeNode.pivotX - this.currentEffect.offsetY)
                            * (this.activeNode.pivotX - this.currentEffect.offsetY);
                        this.currentEffect.offsetX = this.activeNode.radius;
                        this.currentEffect.width = this.activeNode.pivotX;
                      }
                      this.activeNode = this.activeNode.layer;
                    }
                    this.currentEffect.frameIndex = this.currentEffect.elapsed - this.currentEffect.offsetX;
                    this.currentEffect.direction = this.currentEffect.offsetY - this.currentEffect.width;
                    // A positive gap means the target is left or above, so the step is negative.
                    // Each axis moves at most height and at most the remaining gap, so it lands on
                    // the target instead of overshooting. Example: height 6 with an x gap of 4
                    // moves x by 4 onto the target.
                    this.currentEffect.elapsed += this.currentEffect.frameIndex > 0 ? -Math.min(this.currentEffect.height, Math.abs(this.currentEffect.frameIndex)) : Math.min(this.currentEffect.height, Math.abs(this.currentEffect.frameIndex));
                    this.currentEffect.offsetY += this.currentEffect.direction > 0 ? -Math.min(this.currentEffect.height, Math.abs(this.currentEffect.direction)) : Math.min(this.currentEffect.height, Math.abs(this.currentEffect.direction));
                  }
                  break;
                }
              }
              applySkill(this.currentEffect);
            } else if (this.currentEffect.state == 2) {
              this.currentEffect.priority = (byte) (this.currentEffect.priority + 1);
              if (this.currentEffect.priority > 2) {
                this.currentEffect.state = 0;
              }
            }
            break;
          }

        case 7:
          {
            switch (this.currentEffect.state) {
              case 1:
                {
                  switch (this.currentEffect.layer) {
                    case 0:
                      this.currentEffect.offsetY = this.currentEffect.offsetY + this.currentEffect.height * this.dirDy[this.currentEffect.animFrame];
                      // left the top edge: pick a random target and drop in from above
                      if (this.currentEffect.offsetY < 0) {
                        // Direction 2 is down, so the effect drops in from above.
                        this.currentEffect.animFrame = 2;
                        this.currentEffect.offsetX = 15 + this.randomBelow(this.bounds[4] - 40);
                        this.currentEffect.width = 15 + this.randomBelow(this.bounds[5] - 40);
                        this.currentEffect.health = 10;
                        this.currentEffect.slot = 13;
                        // elapsed equals the target x, so the drop is straight down at 4 per tick.
                        this.currentEffect.elapsed = this.currentEffect.offsetX;
                        this.currentEffect.offsetY = -10;
                        this.currentEffect.height = 4;
                        this.currentEffect.layer = 1;
                      }
                      break;
                    case 1:
                      this.currentEffect.offsetY = this.currentEffect.offsetY + this.currentEffect.height * this.dirDy[this.currentEffect.animFrame];
                      if (isPointInBox(this.currentEffect.elapsed, this.currentEffect.offsetY, this.currentEffect.offsetX, this.currentEffect.width,
                          this.currentEffect.slot, this.currentEffect.health)) {
                        // Landed inside the 13 × 10 box around the target; priority becomes a
                        // countdown from 15.
                        this.currentEffect.priority = 15;
                        this.currentEffect.layer = 2;
                      }
                      break;
                    case 2:
                      // Counts down before testing, so the skill applies for 14 ticks before the
                      // state 2 ending run.
                      this.currentEffect.priority = (byte) Math.max(0, this.currentEffect.priority - 1);
                      if (this.currentEffect.priority > 0) {
                        applySkill(this.currentEffect);
                      } else {
                        this.currentEffect.state = 2;
                      }
                      break;
                  }
                  break;
                }
              case 2:
                {
                  this.currentEffect.priority = (byte) (this.currentEffect.priority + 1);
                  if (this.currentEffect.priority > 2) {
                    this.currentEffect.state = 0;
                  }
                  break;
                }
              default:
                break;
            }
            break;
          }

        case 9: // follows its owner for a limited time
          {
            if (this.currentEffect.state == 1) {
              if (this.currentEffect.owner == null) {
                this.currentEffect.state = 0;
              } else {
                // score is the remaining lifetime; reaching 0 ends the effect, as does a null
                // owner.
                this.currentEffect.score = Math.max(0, this.currentEffect.score - 1);
                if (this.currentEffect.score == 0) {
                  this.currentEffect.state = 0;
                } else {
                  // The box is rebuilt from the owner's position every tick so it follows the
                  // owner; animFrame picks which side it extends to.
                  this.currentEffect.elapsed = this.currentEffect.owner.radius;
                  this.currentEffect.offsetY = this.currentEffect.owner.pivotX;
                  switch (this.currentEffect.animFrame) {
                    case 0: {
                      this.currentEffect.offsetX = this.currentEffect.elapsed;
                      this.currentEffect.width = this.currentEffect.offsetY - this.bounds[5];
                      this.currentEffect.slot = 2;
                      this.currentEffect.health = this.bounds[5];
                      this.currentEffect.speed = this.currentEffect.offsetX;
                      this.currentEffect.lifetime = this.currentEffect.offsetY - this.bounds[11];
                      break;
                    }
                    case 1:
                      this.currentEffect.width = this.currentEffect.offsetY;
                      this.currentEffect.offsetX = this.currentEffect.elapsed + this.bounds[4];
                      this.currentEffect.slot = this.bounds[4];
                      this.currentEffect.health = 2;
                      this.currentEffect.speed = this.currentEffect.offsetX + this.bounds[8];
                      this.currentEffect.lifetime = this.currentEffect.offsetY;
                      break;
                    case 2:
                      this.currentEffect.offsetX = this.currentEffect.elapsed;
                      this.currentEffect.width = this.currentEffect.offsetY + this.bounds[5];
                      this.currentEffect.slot = 2;
                      this.currentEffect.health = this.bounds[5];
                      this.currentEffect.speed = this.currentEffect.offsetX;
                      this.currentEffect.lifetime = this.currentEffect.offsetY + this.bounds[11];
                      break;
                    case 3:
                      this.currentEffect.width = this.currentEffect.offsetY;
                      this.currentEffect.offsetX = this.currentEffect.elapsed - this.bounds[4];
                      this.currentEffect.slot = this.bounds[4];
                      this.currentEffect.health = 2;
                      this.currentEffect.speed = this.currentEffect.offsetX - this.bounds[8];
                      this.currentEffect.lifetime = this.currentEffect.offsetY;
                      break;
                  }
                  applySkill(this.currentEffect);
                }
              }
            }
            break;
          }
        case 10:
          {
            if (this.currentEffect.state == 1) {
              // priority alternates 0, 1 on every tick.
              this.currentEffect.priority = (byte) ((this.currentEffect.priority + 1) & 1);
              switch (this.currentEffect.layer) {
                case 0: {
                  // slide vertically to the row picked by animFrame
                  switch (this.currentEffect.animFrame) {
                    case 0: {
                      // Target rows are bounds[11]/2 for animFrame 0, bounds[11]*3/2 for 2 and
                      // bounds[11] for 3. The min/max clamp stops exactly on the row, which lets
                      // the equality test switch to layer 1. Example: bounds[11] 40, offsetY 55,
                      // height 4, animFrame 3 goes 51, 47, 43, 40, then layer 1.
                      if (this.currentEffect.offsetY > this.bounds[11] / 2) {
                        this.currentEffect.offsetY = Math.max(this.currentEffect.offsetY - this.currentEffect.height,
                            this.bounds[11] / 2);
                      } else {
                        this.currentEffect.offsetY = Math.min(this.currentEffect.offsetY + this.currentEffect.height,
                            this.bounds[11] / 2);
                      }
                      if (this.currentEffect.offsetY == this.bounds[11] / 2) {
                        this.currentEffect.layer = 1;
                      }
                      break;
                    }
                    case 2:
                      if (this.currentEffect.offsetY > this.bounds[11] * 3 / 2) {
                        this.currentEffect.offsetY = Math.max(this.currentEffect.offsetY - this.currentEffect.height,
                            this.bounds[11] * 3
                                / 2);
                      } else {
                        this.currentEffect.offsetY = Math.min(this.currentEffect.offsetY + this.currentEffect.height,
                            this.bounds[11] * 3
                                / 2);
                      }
                      if (this.currentEffect.offsetY == this.bounds[11] * 3 / 2) {
                        this.currentEffect.layer = 1;
                      }
                      break;
                    case 3:
                      if (this.currentEffect.offsetY > this.bounds[11]) {
                        this.currentEffect.offsetY = Math.max(this.currentEffect.offsetY - this.currentEffect.height,
                            this.bounds[11]);
                      } else {
                        this.currentEffect.offsetY = Math.min(this.currentEffect.offsetY + this.currentEffect.height,
                            this.bounds[11]);
                      }
                      if (this.currentEffect.offsetY == this.bounds[11]) {
                        this.currentEffect.layer = 1;
                      }
                      break;
                  }
                  break;
                }
                case 1:
                  // 开始执行直线运动
                  this.currentEffect.elapsed = this.currentEffect.elapsed + this.currentEffect.height * this.dirDx[3];
                  this.currentEffect.offsetY = this.currentEffect.offsetY + this.currentEffect.height * this.dirDy[3];
                  break;
              }
              applySkill(this.currentEffect);
            }
            break;
          }

        case 11:
          {
            if (this.currentEffect.state == 1) {
              switch (this.currentEffect.animFrame) {
                // Same beam layout as kind 2, with thickness 8.
                case 0: {
                  this.currentEffect.health = this.frameTable[this.animFrames[this.currentEffect.priority]][1];
                  this.currentEffect.slot = 8;
                  this.currentEffect.offsetX = this.currentEffect.elapsed;
                  this.currentEffect.width = this.currentEffect.offsetY - this.currentEffect.health / 2;
                  break;
                }
                case 1:
                  this.currentEffect.slot = this.frameTable[this.animFrames[this.currentEffect.priority]][1];
                  this.currentEffect.health = 8;
                  this.currentEffect.width = this.currentEffect.offsetY;
                  this.currentEffect.offsetX = this.currentEffect.elapsed + this.currentEffect.slot / 2;
                  break;
                case 2:
                  this.currentEffect.health = this.frameTable[this.animFrames[this.currentEffect.priority]][1];
                  this.currentEffect.slot = 8;
                  this.currentEffect.offsetX = this.currentEffect.elapsed;
                  this.currentEffect.width = this.currentEffect.offsetY + this.currentEffect.health / 2;
                  break;
                case 3:
                  this.currentEffect.slot = this.frameTable[this.animFrames[this.currentEffect.priority]][1];
                  this.currentEffect.health = 8;
                  this.currentEffect.width = this.currentEffect.offsetY;
                  this.currentEffect.offsetX = this.currentEffect.elapsed - this.currentEffect.slot / 2;
                  break;
              }
              applySkill(this.currentEffect);
            }
            break;
          }

        case 12:
          switch (this.currentEffect.state) {
            case 1: {
              // Kind 12 applies its skill in states 1 and 2 and never changes state here.
              applySkill(this.currentEffect);
              break;
            }
            case 2: {
              applySkill(this.currentEffect);
              break;
            }
            default:
              break;
          }
          break;

        case 20:
        case 21:
          {
            if (this.currentEffect.state == 1) {
              // Same beam layout as kind 2, but priority indexes frameTable directly, without
              // animFrames.
              switch (this.currentEffect.animFrame) {
                case 0: {
                  this.currentEffect.health = this.frameTable[this.currentEffect.priority][1];
                  this.currentEffect.slot = 12;
                  this.currentEffect.offsetX = this.currentEffect.elapsed;
                  this.currentEffect.width = this.currentEffect.offsetY - this.currentEffect.health / 2;
                  break;
                }
                case 1:
                  this.currentEffect.slot = this.frameTable[this.currentEffect.priority][1];
                  this.currentEffect.health = 12;
                  this.currentEffect.width = this.currentEffect.offsetY;
                  this.currentEffect.offsetX = this.currentEffect.elapsed + this.currentEffect.slot / 2;
                  break;
                case 2:
                  this.currentEffect.health = this.frameTable[this.currentEffect.priority][1];
                  this.currentEffect.slot = 12;
                  this.currentEffect.offsetX = this.currentEffect.elapsed;
                  this.currentEffect.width = this.currentEffect.offsetY + this.currentEffect.health / 2;
                  break;
                case 3:
                  this.currentEffect.slot = this.frameTable[this.currentEffect.priority][1];
                  this.currentEffect.health = 12;
                  this.currentEffect.width = this.currentEffect.offsetY;
                  this.currentEffect.offsetX = this.currentEffect.elapsed - this.currentEffect.slot / 2;
                  break;
              }
              applySkill(this.currentEffect);
            }
            break;
          }
        case 55:
        case 56:
          {
            // This method never advances priority for kinds 55 and 56; they are removed once it
            // exceeds 2.
            if (this.currentEffect.priority > 2) {
              this.currentEffect.state = 0;
            }
            break;
          }
      }
      // Advance the predecessor. This is skipped after a removal, so helpMenu always sits right
      // before currentEffect.
      this.helpMenu = this.currentEffect;
      this.currentEffect = this.currentEffect.linked;
    }
  }

  /**
   * Size fields default to 16 and are then overridden per kind. On success the shot is linked at
   * the front of the effectRoot list and counted in effectCount.
   */
  boolean spawnShot(int kind, int startX, int ownerId, int targetY, int animFrame, int direction,
      int speedX) {
    this.currentShot = new Projectile(kind);
    this.currentShot.frameIndex = 16;
    this.currentShot.damage = 16;
    this.currentShot.health = 16;
    this.currentShot.gravity = 16;
    this.currentShot.width = startX;
    this.currentShot.offsetX = ownerId;
    this.currentShot.hitBox = 0;
    this.currentShot.animFrame = animFrame;
    this.currentShot.flags = direction;
    this.currentShot.height = speedX;
    switch (kind) {
      case 30:
        this.currentShot.frameIndex = 32;
        this.currentShot.damage = 32;
        this.currentShot.health = 32;
        this.currentShot.gravity = 32;
        this.currentShot.phase = 20;
        break;
      case 31:
      case 37:
      case 55:
      case 56:
      case 99:
      case 100:
        // These kinds keep the 16 defaults and leave speed unset here.
        break;
      case 32:
        // alpha = 30 + 25*r with r from randomBelow(3); r 2 gives 80. phase is drawn from
        // randomBelow(alpha).
        this.currentShot.alpha = this.randomBelow(3) * 25 + 30;
        this.currentShot.phase = this.randomBelow(this.currentShot.alpha);
        // targetY packs the owner in its low two bits and a 4-bit value above them
        this.currentShot.owner = (byte) (targetY & 3);
        // Shift binds tighter than &, so this is (targetY >> 2) & 0xf. Example: targetY 45 gives
        // owner 1 and elapsed 11.
        this.currentShot.elapsed = targetY >> 2 & 0xf;
        this.currentShot.alive = false;
        break;
      case 33:
        this.currentShot.alpha = this.randomBelow(3) * 20 + 25;
        this.currentShot.phase = this.randomBelow(this.currentShot.alpha);
        // Kind 33 reads only the owner bits; the higher bits of targetY are ignored.
        this.currentShot.owner = (byte) (targetY & 3);
        this.currentShot.alive = false;
        break;
      case 34:
        this.currentShot.damage = 31;
        this.currentShot.frameIndex = 25;
        this.currentShot.gravity = 37;
        this.currentShot.health = 32;
        this.currentShot.speed = 20;
        break;
      case 35:
        this.currentShot.frameIndex = 22;
        this.currentShot.damage = 22;
        this.currentShot.health = 20;
        this.currentShot.gravity = 20;
        this.currentShot.speed = 20;
        break;
      case 36:
        this.currentShot.damage = 29;
        this.currentShot.frameIndex = 25;
        this.currentShot.gravity = 22;
        this.currentShot.health = 18;
        this.currentShot.speed = 20;
        break;
      default:
        this.currentShot.speed = 20;
        break;
    }
    if (linkProjectile(this.currentShot)) {
      this.effectCount += 1;
      return true;
    }
    this.currentShot = null;
    return false;
  }

  /**
   * Four kind 20 pieces, one per direction 0 to 3. speed and lifetime start equal to the position.
   * Each linked piece adds to actorCount.
   */
  void spawnBurst(int centerX, int centerY) {
    // one piece per direction, each starting 8 pixels from the center
    for (int i = 0; i < 4; i++) {
      this.pauseMenu = new Sprite(20);
      this.pauseMenu.animFrame = (byte) i;
      this.pauseMenu.height = 0;
      this.pauseMenu.priority = 0;
      this.pauseMenu.timeLeft = 3;
      switch (this.pauseMenu.animFrame) {
        case 0:
          this.pauseMenu.lifetime = this.pauseMenu.offsetY = centerY - 8;
          this.pauseMenu.speed = this.pauseMenu.elapsed = centerX;
          break;
        case 1:
          this.pauseMenu.speed = this.pauseMenu.elapsed = centerX + 8;
          this.pauseMenu.offsetY = this.pauseMenu.lifetime = centerY;
          break;
        case 2:
          this.pauseMenu.lifetime = this.pauseMenu.offsetY = centerY + 8;
          this.pauseMenu.speed = this.pauseMenu.elapsed = centerX;
          break;
        case 3:
          this.pauseMenu.speed = this.pauseMenu.elapsed = centerX - 8;
          this.pauseMenu.offsetY = this.pauseMenu.lifetime = centerY;
          break;
      }
      if (linkEffect(this.pauseMenu)) {
        this.actorCount += 1;
      } else {
        this.pauseMenu = null;
      }
    }
  }

  /**
   * Same as spawnBurst but with kind 21 pieces.
   */
  void spawnRing(int centerX, int centerY) {
    for (int i = 0; i < 4; i++) {
      this.pauseMenu = new Sprite(21);
      this.pauseMenu.animFrame = (byte) i;
      this.pauseMenu.height = 0;
      this.pauseMenu.priority = 0;
      this.pauseMenu.timeLeft = 3;
      switch (this.pauseMenu.animFrame) {
        case 0:
          this.pauseMenu.lifetime = this.pauseMenu.offsetY = centerY - 8;
          this.pauseMenu.speed = this.pauseMenu.elapsed = centerX;
          break;
        case 1:
          this.pauseMenu.speed = this.pauseMenu.elapsed = centerX + 8;
          this.pauseMenu.offsetY = this.pauseMenu.lifetime = centerY;
          break;
        case 2:
          this.pauseMenu.lifetime = this.pauseMenu.offsetY = centerY + 8;
          this.pauseMenu.speed = this.pauseMenu.elapsed = centerX;
          break;
        case 3:
          this.pauseMenu.speed = this.pauseMenu.elapsed = centerX - 8;
          this.pauseMenu.offsetY = this.pauseMenu.lifetime = centerY;
          break;
      }
      if (linkEffect(this.pauseMenu)) {
        this.actorCount += 1;
      } else {
        this.pauseMenu = null;
      }
    }
  }

  /**
   * Only kind 20 (offset 8 toward spawnAnimFrame) and kinds 55 and 56 (on the point) get a
   * position here. timeLeft is 1, not 3.
   */
  void spawnActor(int map, int startX, int startY, int spawnAnimFrame)
  {

    this.pauseMenu = new Sprite(map);
    this.pauseMenu.animFrame = (byte) spawnAnimFrame;
    this.pauseMenu.height = 0;
    this.pauseMenu.priority = 0;
    this.pauseMenu.timeLeft = 1;
    switch (map) {
      case 20:
        switch (this.pauseMenu.animFrame) {
          case 0:
            this.pauseMenu.lifetime = this.pauseMenu.offsetY = startY - 8;
            this.pauseMenu.speed = this.pauseMenu.elapsed = startX;
            break;
          case 1:
            this.pauseMenu.speed = this.pauseMenu.elapsed = startX + 8;
            this.pauseMenu.offsetY = this.pauseMenu.lifetime = startY;
            break;
          case 2:
            this.pauseMenu.lifetime = this.pauseMenu.offsetY = startY + 8;
            this.pauseMenu.speed = this.pauseMenu.elapsed = startX;
            break;
          case 3:
            this.pauseMenu.speed = this.pauseMenu.elapsed = startX - 8;
            this.pauseMenu.offsetY = this.pauseMenu.lifetime = startY;
            break;
        }
        break;
      case 55:
      case 56:
        this.pauseMenu.offsetY = this.pauseMenu.lifetime = startY;
        this.pauseMenu.speed = this.pauseMenu.elapsed = startX;
        break;

    }
    if (linkEffect(this.pauseMenu)) {
      this.actorCount += 1;
    } else {
      this.pauseMenu = null;
    }
  }

  /**
   * Kind 11 beam at the impact point. state is set to 1 so it acts on its first update, and
   * priority 0 selects animFrames[0].
   */
  boolean spawnPulse(int impactX, int impactY, int direction)
  {
    this.pauseMenu = new Sprite(11);
    this.pauseMenu.animFrame = (byte) direction;
    this.pauseMenu.speed = this.pauseMenu.elapsed = impactX;
    this.pauseMenu.lifetime = this.pauseMenu.offsetY = impactY;
    this.pauseMenu.priority = 0;

    this.pauseMenu.state = 1;
    this.pauseMenu.slot = 8;
    this.pauseMenu.health = 8;
    this.pauseMenu.timeLeft = 1;

    if (linkEffect(this.pauseMenu)) {
      this.actorCount += 1;
      return true;
    }
    this.pauseMenu = null;
    return false;
  }

  /**
   * As spawnPulse, but priority starts at animFrame, which must be a valid animFrames index.
   */
  boolean spawnEffect(int impactX, int impactY, int direction, int animFrame)
  {
    this.pauseMenu = new Sprite(11);
    this.pauseMenu.animFrame = (byte) direction;
    this.pauseMenu.speed = this.pauseMenu.elapsed = impactX;
    this.pauseMenu.lifetime = this.pauseMenu.offsetY = impactY;
    this.pauseMenu.priority = (byte) animFrame;
    this.pauseMenu.state = 1;
    this.pauseMenu.slot = 8;
    this.pauseMenu.health = 8;
    this.pauseMenu.timeLeft = 1;

    if (linkEffect(this.pauseMenu)) {
      this.actorCount += 1;
      return true;
    }
    this.pauseMenu = null;
    return false;
  }

  /**
   * Same front insertion for projectiles, after effectRoot via next.
   */
  boolean linkProjectile(Projectile shot) {
    shot.next = this.effectRoot.next;
    this.effectRoot.next = shot;
    return true;
  }

}
