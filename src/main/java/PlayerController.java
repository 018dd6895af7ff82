/**
 * Drives the player each frame in two modes: a walking mode that scrolls a tile map in 176-pixel
 * steps, and a mode in which the player climbs to a set height, fires a three-way spread every six
 * frames and the view scrolls upward by itself. update is the per-frame entry; it ticks the weapon
 * and hurt timers, then in state 1 reads the key bits in canvas.bounds[0] to fire, switch weapon
 * or walk, calling canMove before each moveUp, moveRight, moveDown or moveLeft. canMove checks
 * actors, map objects and tile codes, and can itself nudge the player sideways through the move
 * methods. The move methods either move the player on screen or, when the player sits on the
 * centre point and that side may scroll, change canvas.viewX/viewY and shift everything else by
 * the same amount. setState has to run before update does useful work, because it sets the body,
 * hitbox and speed values that every check uses.
 */
public class PlayerController {
   /**
    * 1 is the walking mode and 2 the climbing, shooting mode; any other value makes update only
    * tick its timers. Set it through setState so the sizes and speed match.
    */
   byte state;
   byte extra1;
   byte extra2;
   /**
    * Screen position of the player's centre; adding canvas.viewX/viewY gives the world point used
    * for tile and edge checks.
    */
   int posX;
   int posY;
   /**
    * Written by canMove as the screen position one speed step ahead, and used there for the actor
    * and object overlap tests.
    */
   int nextX;
   int nextY;
   /**
    * World coordinates of the probed point, also written by canMove and passed to canvas.tileType.
    */
   int worldX;
   int worldY;
   /**
    * Full body size; the move methods clamp the on-screen position to half of it.
    */
   byte bodyWidth;
   byte halfWidth;
   byte bodyHeight;
   byte halfHeight;
   /**
    * Collision box for every overlap and tile probe; it is smaller than the body in both states
    * (12 against 16, 18 against 20 or 22).
    */
   byte hitboxW;
   byte hitboxH;
   /**
    * Copy of the last state-1 shot's start point, written in fireShot.
    */
   int shotStartX;
   int shotStartY;
   byte extra3;
   byte extra4;
   /**
    * Toggles between 0 and 1 on each frame a direction key is pressed in state 1, whether or not
    * the move succeeds.
    */
   byte phase;
   /**
    * 0 up, 1 right, 2 down, 3 left; it also picks the camera catch-up branch and the travel
    * direction of state-1 shots.
    */
   byte direction;
   byte extra5;
   /**
    * Set to 100 by the constructor and again whenever canMove touches a type 37 object.
    */
   int health;
   int extra6;
   /**
    * Pixels per step; the camera catch-up moves up to three times this per frame.
    */
   byte speed;
   /**
    * Counted down to 0 by update, which then clears hurt.
    */
   byte hurtTimer;
   byte extra7;
   /**
    * 1, 2 or 3; STAR cycles it in state 1, and setState(2) forces it back to 1.
    */
   byte weaponType;
   boolean active;
   boolean hurt = false;
   /**
    * Set once the state-2 climb reaches bounds[13]; until then update does nothing else in state
    * 2.
    */
   boolean arrived = false;
   byte extra8;
   /**
    * fired1 to fired3 keep a weapon from firing again; each is set on a successful shot and
    * cleared by update when that weapon's cooldown reaches 0.
    */
   boolean fired2;
   boolean fired3;
   boolean shotFired;
   boolean fired1;
   /**
    * Frames left until the next state-2 spread; because it starts at 0, the first spread fires on
    * the first call after arrival.
    */
   int shootDelay;
   /**
    * Per-weapon cooldowns in frames, set by fireShot: 2 for weapon 1, 35 for weapon 2 and 25 for
    * weapon 3.
    */
   int cooldown2;
   int cooldown3;
   int cooldown1;
   /**
    * True when the camera catch-up moved this frame; update then skips input movement, so the two
    * never happen in the same frame.
    */
   boolean moved;
   /**
    * Flips between 0 and 1 on every update call, in every state.
    */
   int frameParity;
   GameCanvas canvas;
   static final byte STATE_ACTIVE = 1;
   static final byte STATE_PAUSED = 2;
   static final byte FLAG_BURST = 4;
   static final byte FLAG_HOMING = 5;
   static final int TARGET_TWO = 2;
   static final int COOLDOWN_LONG = 35;
   static final int COOLDOWN_MEDIUM = 25;
   static final int DEFAULT_RESET = 100;

   /**
    * Starts the player on the screen point bounds[8], bounds[11], which update treats as the
    * centre that the camera pulls the player back to. state and all sizes stay 0 until setState is
    * called.
    */
   public PlayerController(GameCanvas canvas) {
      this.posX = canvas.bounds[8];
      this.posY = canvas.bounds[11];
      this.direction = 0;
      this.weaponType = 1;
      this.health = 100;
      this.canvas = canvas;
   }

   /**
    * Runs one frame. Timers tick first, so a cooldown set by fireShot is first decremented on the
    * next call. Example for weapon 1: fired with cooldown1 = 2 on frame N, it drops to 1 on N+1
    * and to 0 on N+2, where fired1 clears and the weapon may fire again in that same call.
    */
   void update() {
      if (this.cooldown1 > 0) {
         this.cooldown1 = Math.max(0, this.cooldown1 - 1);
      }

      if (this.cooldown1 == 0) {
         this.fired1 = false;
      }

      if (this.cooldown2 > 0) {
         this.cooldown2 = Math.max(0, this.cooldown2 - 1);
      }

      if (this.cooldown2 == 0) {
         this.fired2 = false;
      }

      if (this.cooldown3 > 0) {
         this.cooldown3 = Math.max(0, this.cooldown3 - 1);
      }

      if (this.cooldown3 == 0) {
         this.fired3 = false;
      }

      if (this.hurtTimer > 0) {
         // hurtTimer is a byte, so the int result of Math.max is cast back.
         this.hurtTimer = (byte)Math.max(0, this.hurtTimer - 1);
      }

      if (this.hurtTimer == 0) {
         this.hurt = false;
      }

      // Precedence makes this (frameParity + 1) & 1.
      this.frameParity = this.frameParity + 1 & 1;
      switch(this.state) {
      case 1:
         // While canvas.flags[6] is set, state 1 does no firing, weapon switching, camera catch-up
         // or walking.
         if (this.canvas.flags[6]) {
            break;
         }

         // fire key
         if ((this.canvas.bounds[0] & GameCanvas.SELECT) != 0) {
            // Firing is tested before the switch key, so a frame with both only fires. Weapons 1
            // and 3 clear the key bits even when no shot leaves, so each shot needs a new press
            // and no walking happens that frame. Weapon 2 leaves them set, so with the key held it
            // fires again each time its 35-frame cooldown runs out.
            switch(this.weaponType) {
            case 1:
               if (!this.fired1) {
                  this.fireShot(-1);
               }

               this.canvas.bounds[0] = 0;
               break;
            case 2:
               if (!this.fired2) {
                  this.fireShot(-1);
               }
               break;
            case 3:
               if (!this.fired3) {
                  this.fireShot(-1);
               }

               this.canvas.bounds[0] = 0;
               break;
            default:
               break;
            }
         } else if ((this.canvas.bounds[0] & GameCanvas.STAR) != 0) {
            // cycle through the three weapons
            this.weaponType = (byte)(this.weaponType % 3 + 1);
            // weaponType % 3 + 1 maps 1 to 2, 2 to 3 and 3 to 1; the label buffer is emptied and
            // refilled with the new weapon's name.
            this.canvas.bulletLabel.delete(0, this.canvas.bulletLabel.length());
            this.canvas.bulletLabel.append(this.weaponType == 1 ? "普通子弹" : (this.weaponType == 2 ? "火焰喷射" : "跟踪弹"));
            this.canvas.bounds[0] = 0;
         }

         // Camera catch-up. When the player is off the centre point and faces away from it with
         // scrolling enabled on that side, the view scrolls and the player slides back by the same
         // step. viewY + y stays constant, so the world position is unchanged. Example: y 60,
         // centre 88, speed 4, viewY 200 gives step = min(28, 12, 24) = 12, so viewY
         // becomes 188 and y becomes 72.
         if (this.posX == this.canvas.bounds[8] && this.posY == this.canvas.bounds[11]) {
            // On the centre point there is nothing to catch up, and moved stays false so input
            // movement can run.
            this.moved = false;
         } else if (this.direction == 0) {
            // Facing up with the player above centre, the view scrolls up and the player slides
            // down toward the centre. canMove(2) probes that downward slide, and like every
            // canMove call it may consume pickups or nudge the player.
            if (this.posY < this.canvas.bounds[11] && this.canvas.canScroll[0] && this.canMove(2)) {
               this.moved = true;
               int step;
               if (this.canvas.viewY > 176) {
                  // The step never crosses the 176 seam in one frame. From above 176 it stops at
                  // 176, otherwise at 0. Each edge then triggers its own loadBlock.
                  step = Math.min(this.canvas.bounds[11] - this.posY, Math.min(this.speed * 3, this.canvas.viewY - 176));
                  this.canvas.viewY -= step;
               } else {
                  step = Math.min(this.canvas.bounds[11] - this.posY, Math.min(this.speed * 3, this.canvas.viewY));
                  this.canvas.viewY -= step;
               }

               // Reaching the view edge at 0 passes the block above to loadBlock; landing on the
               // 176 seam passes the current block, unless an axis choice is pending.
               if (this.canvas.viewY == 0) {
                  this.canvas.loadBlock(this.canvas.blockAbove, false);
               } else if (this.canvas.viewY == 176 && !this.canvas.axisPending) {
                  this.canvas.loadBlock(this.canvas.currentBlock, false);
               }

               // The player moves by the same step as the view, and shiftAll moves the other
               // screen contents, so world positions stay fixed.
               this.posY += step;
               this.canvas.shiftAll(0, step);
            } else {
               this.moved = false;
            }
         } else if (this.direction == 1) {
            // Facing right with the player right of centre, viewX grows and the player slides
            // left, probed with canMove(3). Example: x 100, centre 88, speed 4, viewX 170 gives
            // step = min(12, 12, 6) = 6, so viewX lands on 176 and x on 94.
            if (this.posX > this.canvas.bounds[8] && this.canvas.canScroll[1] && this.canMove(3)) {
               this.moved = true;
               int step;
               if (this.canvas.viewX < 176) {
                  step = Math.min(this.posX - this.canvas.bounds[8], Math.min(this.speed * 3, 176 - this.canvas.viewX));
                  this.canvas.viewX += step;
               } else {
                  // Past the seam the limit is the far edge at 352.
                  step = Math.min(this.posX - this.canvas.bounds[8], Math.min(this.speed * 3, 176 * 2 - this.canvas.viewX));
                  this.canvas.viewX += step;
               }

               if (this.canvas.viewX == 176 * 2) {
                  this.canvas.loadBlock(this.canvas.blockRight, false);
               } else if (this.canvas.viewX == 176 && !this.canvas.axisPending) {
                  this.canvas.loadBlock(this.canvas.currentBlock, false);
               }

               this.posX -= step;
               this.canvas.shiftAll(1, step);
            } else {
               this.moved = false;
            }
         } else if (this.direction == 2) {
            // Facing down with the player below centre, viewY grows toward 176 or 352 and the
            // player slides up, probed with canMove(0).
            if (this.posY > this.canvas.bounds[11] && this.canvas.canScroll[2] && this.canMove(0)) {
               this.moved = true;
               int step;
               if (this.canvas.viewY < 176) {
                  step = Math.min(this.posY - this.canvas.bounds[11], Math.min(this.speed * 3, 176 - this.canvas.viewY));
                  this.canvas.viewY += step;
               } else {
                  step = Math.min(this.posY - this.canvas.bounds[11], Math.min(this.speed * 3, 176 * 2 - this.canvas.viewY));
                  this.canvas.viewY += step;
               }

               if (this.canvas.viewY == 176 * 2) {
                  this.canvas.loadBlock(this.canvas.blockBelow, false);
               } else if (this.canvas.viewY == 176 && !this.canvas.axisPending) {
                  this.canvas.loadBlock(this.canvas.currentBlock, false);
               }

               this.posY -= step;
               this.canvas.shiftAll(2, step);
            } else {
               this.moved = false;
            }
         } else if (this.direction == 3) {
            // Facing left with the player left of centre, viewX shrinks toward 176 or 0 and the
            // player slides right, probed with canMove(1).
            if (this.posX < this.canvas.bounds[8] && this.canvas.canScroll[3] && this.canMove(1)) {
               this.moved = true;
               int step;
               if (this.canvas.viewX > 176) {
                  step = Math.min(this.canvas.bounds[8] - this.posX, Math.min(this.speed * 3, this.canvas.viewX - 176));
                  this.canvas.viewX -= step;
               } else {
                  step = Math.min(this.canvas.bounds[8] - this.posX, Math.min(this.speed * 3, this.canvas.viewX));
                  this.canvas.viewX -= step;
               }

               if (this.canvas.viewX == 0) {
                  this.canvas.loadBlock(this.canvas.blockLeft, false);
               } else if (this.canvas.viewX == 176 && !this.canvas.axisPending) {
                  this.canvas.loadBlock(this.canvas.currentBlock, false);
               }

               this.posX += step;
               this.canvas.shiftAll(3, step);
            } else {
               this.moved = false;
            }
         }

         // canScroll works as a per-side scroll enable and is set in pairs: vertical on and
         // horizontal off, or the reverse. The view therefore scrolls along one axis at a time.
         // The choice is made once per axisPending, and then axisPending is cleared.
         if (this.canvas.viewY != 176 && this.canvas.axisPending) {
            // Vertical wins when both views are off the seam, because it is tested first.
            this.canvas.canScroll[1] = this.canvas.canScroll[3] = false;
            this.canvas.canScroll[0] = this.canvas.canScroll[2] = true;
            this.canvas.axisPending = false;
         } else if (this.canvas.viewX != 176 && this.canvas.axisPending) {
            this.canvas.canScroll[1] = this.canvas.canScroll[3] = true;
            this.canvas.canScroll[0] = this.canvas.canScroll[2] = false;
            this.canvas.axisPending = false;
         }

         // Input moves the player only when the catch-up did not. Keys are tested in the order up,
         // right, down, left, so only one direction acts per frame. direction and phase change
         // even when canMove refuses, so the player turns in place against a wall.
         if (this.canvas.bounds[0] != 0 && !this.moved) {
            if ((this.canvas.bounds[0] & GameCanvas.UP) != 0) {
               this.direction = 0;
               // canMove must come first, because the move methods do no collision checks of their
               // own.
               if (this.canMove(this.direction)) {
                  this.moveUp(this.direction);
               }

               this.phase = (byte)(this.phase + 1 & 1);
            } else if ((this.canvas.bounds[0] & GameCanvas.RIGHT) != 0) {
               this.direction = 1;
               if (this.canMove(this.direction)) {
                  this.moveRight(this.direction);
               }

               this.phase = (byte)(this.phase + 1 & 1);
            } else if ((this.canvas.bounds[0] & GameCanvas.DOWN) != 0) {
               this.direction = 2;
               if (this.canMove(this.direction)) {
                  this.moveDown(this.direction);
               }

               this.phase = (byte)(this.phase + 1 & 1);
            } else if ((this.canvas.bounds[0] & GameCanvas.LEFT) != 0) {
               this.direction = 3;
               if (this.canMove(this.direction)) {
                  this.moveLeft(this.direction);
               }

               this.phase = (byte)(this.phase + 1 & 1);
            }

            // The axis choice runs again because the move methods may have just taken a view off
            // the 176 seam.
            if (this.canvas.viewY != 176 && this.canvas.axisPending) {
               this.canvas.canScroll[1] = this.canvas.canScroll[3] = false;
               this.canvas.canScroll[0] = this.canvas.canScroll[2] = true;
               this.canvas.axisPending = false;
            } else if (this.canvas.viewX != 176 && this.canvas.axisPending) {
               this.canvas.canScroll[1] = this.canvas.canScroll[3] = true;
               this.canvas.canScroll[0] = this.canvas.canScroll[2] = false;
               this.canvas.axisPending = false;
            }
         }
         break;
      case 2:
         // On entering state 2, y first climbs 8 per frame until it reaches bounds[13]. From 170
         // to 100 that takes 9 frames. Firing starts on the frame after arrived is set.
         if (!this.arrived) {
            if (this.posY > this.canvas.bounds[13]) {
               // Math.max stops the climb exactly on bounds[13] rather than past it.
               this.posY = Math.max(this.canvas.bounds[13], this.posY - 8);
               break;
            }

            // The frame on which y is found at bounds[13] only sets arrived.
            this.arrived = true;
            break;
         }

         // Starting from 0 this fires at once and then every 6 frames: 6 is stored, counted down
         // to 0 over the next six calls, and the spread fires on the sixth.
         this.shootDelay = Math.max(this.shootDelay - 1, 0);
         if (this.shootDelay == 0) {
            this.shootDelay = 6;
            // Patterns 1, 2 and 8 give the straight, right and left shots. These calls do not
            // check the fired flags, so weapon cooldowns do not slow the spread.
            this.fireShot(1);
            this.fireShot(2);
            this.fireShot(8);
         }

         // Movement here is clamped to the screen by the half-body sizes halfWidth/halfHeight, with bounds[4]
         // and bounds[5] as the far edges.
         if (this.canvas.bounds[0] != 0) {
            if ((this.canvas.bounds[0] & GameCanvas.UP) != 0) {
               // Example: halfHeight 10, speed 6, y 13 gives max(10, 7) = 10, so y stops at 10.
               this.posY = Math.max(this.halfHeight, this.posY - this.speed);
            } else if ((this.canvas.bounds[0] & GameCanvas.RIGHT) != 0) {
               this.posX = Math.min(this.canvas.bounds[4] - this.halfWidth, this.posX + this.speed);
            } else if ((this.canvas.bounds[0] & GameCanvas.DOWN) != 0) {
               this.posY = Math.min(this.canvas.bounds[5] - this.halfHeight, this.posY + this.speed);
            } else if ((this.canvas.bounds[0] & GameCanvas.LEFT) != 0) {
               this.posX = Math.max(this.halfWidth, this.posX - this.speed);
            }
         }

         // The auto-scroll subtracts speed from viewY and adds it to each map object's
         // y. y serves as the object's screen y in the overlap tests, so y +
         // viewY stays fixed.
         if (this.canvas.canScroll[0]) {
            this.canvas.viewY = Math.max(0, this.canvas.viewY - this.speed);
            // The object walk uses canvas.currentObject as its cursor, the same field canMove
            // uses, and leaves it null.
            this.canvas.currentObject = this.canvas.objectRoot.next;

            while(this.canvas.currentObject != null) {
               this.canvas.currentObject.y += this.speed;
               this.canvas.currentObject.mode += this.speed;
               this.canvas.currentObject.lifetime += this.speed;
               this.canvas.currentObject = this.canvas.currentObject.next;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * halfWidth/halfHeight are half of bodyWidth/bodyHeight (16 → 8, 22 → 11, 20 → 10). The move methods clamp
    * with bodyWidth/2 and bodyHeight/2, so the two must stay equal.
    */
   void setState(int newState) {
      this.state = (byte)newState;
      // Values other than 1 and 2 only store the state and leave sizes and speed as they were.
      switch(this.state) {
      case 1:
         this.bodyHeight = 16;
         this.bodyWidth = 16;
         this.halfHeight = 8;
         this.halfWidth = 8;
         this.hitboxH = 12;
         this.hitboxW = 12;
         this.speed = 4;
         break;
      case 2:
         this.bodyWidth = 22;
         this.bodyHeight = 20;
         this.halfWidth = 11;
         this.halfHeight = 10;
         this.hitboxH = 18;
         this.hitboxW = 18;
         this.speed = 6;
         // The weapon switch is read only in state 1, so the state-2 spread always uses weapon 1's
         // shot size and cooldown.
         this.weaponType = 1;
         break;
      default:
         break;
      }
   }

   /**
    * Builds one shot in canvas.newEffect. If linkEffect refuses it, the field is set back to null
    * and no cooldown is started, so the next frame can try again. pattern matters only in state 2.
    */
   boolean fireShot(int pattern) {
      // The shot is built in the shared field canvas.newEffect, from new Sprite(weaponType), and
      // every field set below writes to it before linkEffect is asked to take it.
      this.canvas.newEffect = new Sprite(this.weaponType);
      this.canvas.newEffect.group = 1;
      this.canvas.newEffect.frame = 0;
      switch(this.state) {
      case 1:
         // step is set to 6 here and then given the sign of travel in each direction case:
         // negative for up and left, positive for right and down.
         this.canvas.newEffect.direction = this.direction;
         this.canvas.newEffect.step = 6;
         // Start points sit on the body edge facing the shot: top centre for up, right edge 2
         // below centre for right, bottom edge 5 left of centre for down, left edge 2 below for
         // left. Example: facing right at (100, 60) with halfWidth 8, the shot starts at (108,
         // 62).
         switch(this.direction) {
         case 0:
            // originX and x both take the start x, and originY and y the start y.
            // shotStartX/Y keep a copy.
            this.canvas.newEffect.originX = this.canvas.newEffect.x = this.shotStartX = this.posX;
            this.canvas.newEffect.originY = this.canvas.newEffect.y = this.shotStartY = this.posY - this.halfHeight;
            // dx and dy hold the x and y sign of travel: up (0,-1), right (1,0), down (0,1),
            // left (-1,0). axis is 1 only for horizontal shots.
            this.canvas.newEffect.dx = 0;
            this.canvas.newEffect.dy = -1;
            this.canvas.newEffect.axis = 0;
            this.canvas.newEffect.step = -6;
            break;
         case 1:
            this.canvas.newEffect.originX = this.canvas.newEffect.x = this.shotStartX = this.posX + this.halfWidth;
            this.canvas.newEffect.originY = this.canvas.newEffect.y = this.shotStartY = this.posY + 2;
            this.canvas.newEffect.dx = 1;
            this.canvas.newEffect.dy = 0;
            this.canvas.newEffect.axis = 1;
            this.canvas.newEffect.step = 6;
            break;
         case 2:
            this.canvas.newEffect.originX = this.canvas.newEffect.x = this.shotStartX = this.posX - 5;
            this.canvas.newEffect.originY = this.canvas.newEffect.y = this.shotStartY = this.posY + this.halfHeight;
            this.canvas.newEffect.dx = 0;
            this.canvas.newEffect.dy = 1;
            this.canvas.newEffect.axis = 0;
            this.canvas.newEffect.step = 6;
            break;
         case 3:
            this.canvas.newEffect.originX = this.canvas.newEffect.x = this.shotStartX = this.posX - this.halfWidth;
            this.canvas.newEffect.originY = this.canvas.newEffect.y = this.shotStartY = this.posY + 2;
            this.canvas.newEffect.dx = -1;
            this.canvas.newEffect.dy = 0;
            this.canvas.newEffect.axis = 1;
            this.canvas.newEffect.step = -6;
            break;
         default:
            break;
         }
         break;
      case 2:
         // three-way spread: straight, right and left
         switch(pattern) {
         case 1:
            this.canvas.newEffect.x = this.canvas.newEffect.originX = this.posX;
            this.canvas.newEffect.y = this.canvas.newEffect.originY = this.posY - this.halfHeight;
            this.canvas.newEffect.dx = 0;
            this.canvas.newEffect.dy = -1;
            this.canvas.newEffect.axis = 0;
            this.canvas.newEffect.step = -6;
            break;
         case 2:
            // The side shots start 3 pixels either side of centre with dx 5 or -5 and dy -10,
            // instead of the straight shot's dx 0 and dy -1.
            this.canvas.newEffect.x = this.canvas.newEffect.originX = this.posX + 3;
            this.canvas.newEffect.y = this.canvas.newEffect.originY = this.posY - this.halfHeight;
            this.canvas.newEffect.dx = 5;
            this.canvas.newEffect.dy = -10;
            this.canvas.newEffect.axis = 0;
            this.canvas.newEffect.step = -6;
            break;
         case 8:
            this.canvas.newEffect.x = this.canvas.newEffect.originX = this.posX - 3;
            this.canvas.newEffect.y = this.canvas.newEffect.originY = this.posY - this.halfHeight;
            this.canvas.newEffect.dx = -5;
            this.canvas.newEffect.dy = -10;
            this.canvas.newEffect.axis = 0;
            this.canvas.newEffect.step = -6;
            break;
         default:
            break;
         }
         break;
      // In any state other than 1 and 2, no position or travel fields are set before the shot is
      // linked.
      default:
         break;
      }

      // Weapons 2 and 3 double hitWidth/hitHeight/aimY over weapon 1. Only weapon 3 sets counter 10 and
      // mode 0.
      switch(this.weaponType) {
      case 1:
         this.canvas.newEffect.hitWidth = 4;
         this.canvas.newEffect.hitHeight = 4;
         this.canvas.newEffect.aimY = 1;
         break;
      case 2:
         this.canvas.newEffect.hitWidth = 8;
         this.canvas.newEffect.hitHeight = 8;
         this.canvas.newEffect.aimY = 2;
         break;
      case 3:
         this.canvas.newEffect.counter = 10;
         this.canvas.newEffect.counterStart = 10;
         this.canvas.newEffect.hitWidth = 8;
         this.canvas.newEffect.hitHeight = 8;
         this.canvas.newEffect.mode = 0;
         this.canvas.newEffect.aimY = 2;
         break;
      default:
         break;
      }

      // linkEffect decides whether the shot is added; only then are effectCount raised and the
      // weapon's cooldown and fired flag started. Example: weapon 2 sets cooldown2 to 35, so with
      // the key held the next shot comes 35 updates later.
      if (this.canvas.linkEffect(this.canvas.newEffect)) {
         this.canvas.effectCount++;
         switch(this.weaponType) {
         case 1:
            this.cooldown1 = 2;
            this.fired1 = true;
            break;
         case 2:
            this.cooldown2 = 35;
            this.fired2 = true;
            break;
         case 3:
            this.cooldown3 = 25;
            this.fired3 = true;
            break;
         default:
            break;
         }

         this.shotFired = true;
         return true;
      } else {
         this.canvas.newEffect = null;
         return false;
      }
   }

   /**
    * Probes one step toward side (0 up, 1 right, 2 down, 3 left) and is not a pure query. It
    * overwrites nextX/nextY/worldX/worldY and uses canvas.activeNode and canvas.currentObject as
    * loop cursors. It consumes any type 37 object it touches and may nudge the player sideways. It
    * returns true only when the map probe gives 7 or an unlisted code.
    */
   boolean canMove(int side) {
      switch(side) {
      case 0:
         // One speed step up: nextY is the screen y ahead, and worldX/worldY are the matching
         // world point for the tile test.
         this.nextY = this.posY - this.speed;
         this.worldY = this.canvas.viewY + this.nextY;
         this.worldX = this.posX + this.canvas.viewX;
         // World limits: halfHeight at the top and 176*3 - halfHeight at the bottom. In state 1 (halfHeight 8),
         // worldY may range from 8 to 520. The horizontal limits use halfWidth the same way.
         if (this.worldY < this.halfHeight) {
            // Example: viewY 0, y 10, speed 4 gives nextY 6 and worldY 6, which is under 8, so the
            // move is refused before any list is walked.
            return false;
         }

         // Actors are walked through the shared cursor canvas.activeNode; a refusal leaves it
         // pointing at the blocking actor.
         this.canvas.activeNode = this.canvas.actorRoot.linked;

         while(this.canvas.activeNode != null) {
            // An actor blocks only when its y is ahead of the player in the direction of
            // travel. This lets the player step away from an actor it already overlaps. The
            // horizontal sides compare the x coordinates instead.
            if (this.canvas.isOverlapping(this.posX, this.nextY, this.hitboxW, this.hitboxH, this.canvas.activeNode.x, this.canvas.activeNode.y, this.canvas.activeNode.hitWidth, this.canvas.activeNode.hitHeight) && this.canvas.activeNode.y < this.posY) {
               return false;
            }

            this.canvas.activeNode = this.canvas.activeNode.linked;
         }

         // Map objects are checked next, at the same probed screen position.
         this.canvas.currentObject = this.canvas.objectRoot.next;

         while(this.canvas.currentObject != null) {
            if (this.canvas.isOverlapping(this.posX, this.nextY, this.hitboxW, this.hitboxH, this.canvas.currentObject.x, this.canvas.currentObject.y, this.canvas.currentObject.hitWidth, this.canvas.currentObject.hitHeight)) {
               // only types 30 and 37 can be walked through; 37 is also consumed
               if (this.canvas.currentObject.type != 30 && this.canvas.currentObject.type != 37) {
                  return false;
               }

               // A type 37 object is consumed during the probe even when a later object or the map
               // check refuses the move. The loop does not stop, so several can be consumed in one
               // call.
               if (this.canvas.currentObject.type == 37) {
                  this.health = 100;
                  if (this.canvas.currentObject.block != -1) {
                     // Flat tile index with 11 cells per row; row 2, column 3 gives 25. The
                     // setTile call turns the object's screen position (x, y) into world
                     // coordinates by adding the view offsets.
                     this.canvas.setBlockCell(this.canvas.currentObject.block, this.canvas.currentObject.row * GameCanvas.MAP_COLS + this.canvas.currentObject.column, 6);
                     this.canvas.setTile(this.canvas.currentObject.x + this.canvas.viewX, this.canvas.currentObject.y + this.canvas.viewY, 6);
                  }

                  this.canvas.currentObject.status = 0;
               }
            }

            this.canvas.currentObject = this.canvas.currentObject.next;
         }

         // Tile codes at the probed world point: 0, 2 and 5 block; 1 and 3 block but try a step to
         // the right, 4 and 6 block but try a step to the left; 7 and any other code allow the
         // move.
         switch(this.canvas.tileType(this.worldX, this.worldY, this.hitboxW, this.hitboxH, side)) {
         case 0:
         case 2:
         case 5:
            return false;
         case 1:
         case 3:
            // The sideways probe tests one speed step across at the current row, not the row
            // ahead, and only a 7 there triggers the nudge. The nudge calls moveRight directly, so
            // actors and objects are not checked for it, and canMove still returns false.
            if (this.canvas.tileType(this.worldX + this.speed, this.posY + this.canvas.viewY, this.hitboxW, this.hitboxH, 1) == 7) {
               this.moveRight(1);
            }

            return false;
         case 4:
         case 6:
            if (this.canvas.tileType(this.worldX - this.speed, this.posY + this.canvas.viewY, this.hitboxW, this.hitboxH, 1) == 7) {
               this.moveLeft(3);
            }

            return false;
         case 7:
            return true;
         default:
            return true;
         }
      // Right probe: x moves by speed and the far world edge is 176*3 - halfWidth. Codes 1 and 3
      // try a step down, and 4 and 6 a step up, probed along y at the current column.
      case 1:
         this.nextX = this.posX + this.speed;
         this.worldX = this.canvas.viewX + this.nextX;
         this.worldY = this.canvas.viewY + this.posY;
         if (this.worldX > 176 * 3 - this.halfWidth) {
            return false;
         }

         this.canvas.activeNode = this.canvas.actorRoot.linked;

         while(this.canvas.activeNode != null) {
            // Only actors whose x is to the right of the player block a move to the right.
            if (this.canvas.isOverlapping(this.nextX, this.posY, this.hitboxW, this.hitboxH, this.canvas.activeNode.x, this.canvas.activeNode.y, this.canvas.activeNode.hitWidth, this.canvas.activeNode.hitHeight) && this.canvas.activeNode.x > this.posX) {
               return false;
            }

            this.canvas.activeNode = this.canvas.activeNode.linked;
         }

         this.canvas.currentObject = this.canvas.objectRoot.next;

         while(this.canvas.currentObject != null) {
            if (this.canvas.isOverlapping(this.nextX, this.posY, this.hitboxW, this.hitboxH, this.canvas.currentObject.x, this.canvas.currentObject.y, this.canvas.currentObject.hitWidth, this.canvas.currentObject.hitHeight)) {
               if (this.canvas.currentObject.type != 30 && this.canvas.currentObject.type != 37) {
                  return false;
               }

               if (this.canvas.currentObject.type == 37) {
                  this.health = 100;
                  if (this.canvas.currentObject.block != -1) {
                     this.canvas.setBlockCell(this.canvas.currentObject.block, this.canvas.currentObject.row * GameCanvas.MAP_COLS + this.canvas.currentObject.column, 6);
                     this.canvas.setTile(this.canvas.currentObject.x + this.canvas.viewX, this.canvas.currentObject.y + this.canvas.viewY, 6);
                  }

                  this.canvas.currentObject.status = 0;
               }
            }

            this.canvas.currentObject = this.canvas.currentObject.next;
         }

         switch(this.canvas.tileType(this.worldX, this.worldY, this.hitboxW, this.hitboxH, side)) {
         case 0:
         case 2:
         case 5:
            return false;
         case 1:
         case 3:
            if (this.canvas.tileType(this.canvas.viewX + this.posX, this.worldY + this.speed, this.hitboxW, this.hitboxH, 1) == 7) {
               this.moveDown(2);
            }

            return false;
         case 4:
         case 6:
            if (this.canvas.tileType(this.canvas.viewX + this.posX, this.worldY - this.speed, this.hitboxW, this.hitboxH, 1) == 7) {
               this.moveUp(0);
            }

            return false;
         case 7:
            return true;
         default:
            return true;
         }
      // Down probe, the mirror of side 0, with the far edge at 176*3 - halfHeight; codes 1 and 3
      // try a step left, and 4 and 6 a step right.
      case 2:
         this.nextY = this.posY + this.speed;
         this.worldY = this.canvas.viewY + this.nextY;
         this.worldX = this.posX + this.canvas.viewX;
         if (this.worldY > 176 * 3 - this.halfHeight) {
            return false;
         }

         this.canvas.activeNode = this.canvas.actorRoot.linked;

         while(this.canvas.activeNode != null) {
            if (this.canvas.isOverlapping(this.posX, this.nextY, this.hitboxW, this.hitboxH, this.canvas.activeNode.x, this.canvas.activeNode.y, this.canvas.activeNode.hitWidth, this.canvas.activeNode.hitHeight) && this.canvas.activeNode.y > this.posY) {
               return false;
            }

            this.canvas.activeNode = this.canvas.activeNode.linked;
         }

         this.canvas.currentObject = this.canvas.objectRoot.next;

         while(this.canvas.currentObject != null) {
            if (this.canvas.isOverlapping(this.posX, this.nextY, this.hitboxW, this.hitboxH, this.canvas.currentObject.x, this.canvas.currentObject.y, this.canvas.currentObject.hitWidth, this.canvas.currentObject.hitHeight)) {
               if (this.canvas.currentObject.type != 30 && this.canvas.currentObject.type != 37) {
                  return false;
               }

               if (this.canvas.currentObject.type == 37) {
                  this.health = 100;
                  if (this.canvas.currentObject.block != -1) {
                     this.canvas.setBlockCell(this.canvas.currentObject.block, this.canvas.currentObject.row * GameCanvas.MAP_COLS + this.canvas.currentObject.column, 6);
                     this.canvas.setTile(this.canvas.currentObject.x + this.canvas.viewX, this.canvas.currentObject.y + this.canvas.viewY, 6);
                  }

                  this.canvas.currentObject.status = 0;
               }
            }

            this.canvas.currentObject = this.canvas.currentObject.next;
         }

         switch(this.canvas.tileType(this.worldX, this.worldY, this.hitboxW, this.hitboxH, side)) {
         case 0:
         case 2:
         case 5:
            return false;
         case 1:
         case 3:
            if (this.canvas.tileType(this.worldX - this.speed, this.posY + this.canvas.viewY, this.hitboxW, this.hitboxH, 1) == 7) {
               this.moveLeft(3);
            }

            return false;
         case 4:
         case 6:
            if (this.canvas.tileType(this.worldX + this.speed, this.posY + this.canvas.viewY, this.hitboxW, this.hitboxH, 1) == 7) {
               this.moveRight(1);
            }

            return false;
         case 7:
            return true;
         default:
            return true;
         }
      // Left probe, with the world edge at halfWidth; codes 1 and 3 try a step up, and 4 and 6 a
      // step down.
      case 3:
         this.nextX = this.posX - this.speed;
         this.worldX = this.canvas.viewX + this.nextX;
         this.worldY = this.canvas.viewY + this.posY;
         if (this.worldX < this.halfWidth) {
            return false;
         }

         this.canvas.activeNode = this.canvas.actorRoot.linked;

         while(this.canvas.activeNode != null) {
            if (this.canvas.isOverlapping(this.nextX, this.posY, this.hitboxW, this.hitboxH, this.canvas.activeNode.x, this.canvas.activeNode.y, this.canvas.activeNode.hitWidth, this.canvas.activeNode.hitHeight) && this.canvas.activeNode.x < this.posX) {
               return false;
            }

            this.canvas.activeNode = this.canvas.activeNode.linked;
         }

         this.canvas.currentObject = this.canvas.objectRoot.next;

         while(this.canvas.currentObject != null) {
            if (this.canvas.isOverlapping(this.nextX, this.posY, this.hitboxW, this.hitboxH, this.canvas.currentObject.x, this.canvas.currentObject.y, this.canvas.currentObject.hitWidth, this.canvas.currentObject.hitHeight)) {
               if (this.canvas.currentObject.type != 30 && this.canvas.currentObject.type != 37) {
                  return false;
               }

               if (this.canvas.currentObject.type == 37) {
                  this.health = 100;
                  if (this.canvas.currentObject.block != -1) {
                     this.canvas.setBlockCell(this.canvas.currentObject.block, this.canvas.currentObject.row * GameCanvas.MAP_COLS + this.canvas.currentObject.column, 6);
                     this.canvas.setTile(this.canvas.currentObject.x + this.canvas.viewX, this.canvas.currentObject.y + this.canvas.viewY, 6);
                  }

                  this.canvas.currentObject.status = 0;
               }
            }

            this.canvas.currentObject = this.canvas.currentObject.next;
         }

         switch(this.canvas.tileType(this.worldX, this.worldY, this.hitboxW, this.hitboxH, side)) {
         case 0:
         case 2:
         case 5:
            return false;
         case 1:
         case 3:
            if (this.canvas.tileType(this.posX + this.canvas.viewX, this.worldY - this.speed, this.hitboxW, this.hitboxH, 1) == 7) {
               this.moveUp(0);
            }

            return false;
         case 4:
         case 6:
            if (this.canvas.tileType(this.posX + this.canvas.viewX, this.worldY + this.speed, this.hitboxW, this.hitboxH, 1) == 7) {
               this.moveDown(2);
            }

            return false;
         case 7:
            return true;
         default:
            return true;
         }
      default:
         break;
      }

      // A side outside 0..3 skips every check and allows the move.
      return true;
   }

   /**
    * Moves up one speed step. When up may scroll and the player is exactly on the centre row, the
    * view moves and the player stays put; otherwise y moves. The view never crosses the 176 seam
    * in one call. Example: viewY 178, speed 4 gives max(176, 174) = 176, so shiftAll gets 2 and
    * the current block goes to loadBlock unless axisPending is set.
    */
   void moveUp(int side) {
      if (this.canvas.canScroll[side] && this.posY == this.canvas.bounds[11]) {
         int view = this.canvas.viewY;
         if (this.canvas.viewY > 176) {
            this.canvas.viewY = Math.max(176, this.canvas.viewY - this.speed);
         } else {
            this.canvas.viewY = Math.max(0, this.canvas.viewY - this.speed);
         }

         // shiftAll gets the actual change, which is less than speed when a limit cuts the step
         // short.
         this.canvas.shiftAll(side, view - this.canvas.viewY);
         if (this.canvas.viewY == 0) {
            this.canvas.loadBlock(this.canvas.blockAbove, false);
         } else if (this.canvas.viewY == 176 && !this.canvas.axisPending) {
            this.canvas.loadBlock(this.canvas.currentBlock, false);
         }
      } else {
         // Example: bodyHeight 16, y 10, speed 4 gives max(8, 6) = 8.
         this.posY = Math.max(this.bodyHeight / 2, this.posY - this.speed);
      }

   }

   /**
    * Right counterpart of moveUp: viewX grows toward 176 and then 352, where blockRight is loaded;
    * off-centre, x is capped at bounds[4] minus half the body width.
    */
   void moveRight(int side) {
      if (this.canvas.canScroll[side] && this.posX == this.canvas.bounds[8]) {
         int view = this.canvas.viewX;
         if (this.canvas.viewX < 176) {
            this.canvas.viewX = Math.min(176, this.canvas.viewX + this.speed);
         } else {
            this.canvas.viewX = Math.min(176 * 2, this.canvas.viewX + this.speed);
         }

         this.canvas.shiftAll(side, this.canvas.viewX - view);
         if (this.canvas.viewX == 176 * 2) {
            this.canvas.loadBlock(this.canvas.blockRight, false);
         } else if (this.canvas.viewX == 176 && !this.canvas.axisPending) {
            this.canvas.loadBlock(this.canvas.currentBlock, false);
         }
      } else {
         this.posX = Math.min(this.canvas.bounds[4] - this.bodyWidth / 2, this.posX + this.speed);
      }

   }

   /**
    * Down counterpart of moveUp: viewY grows toward 176 and then 352, where blockBelow is loaded;
    * off-centre, y is capped at bounds[5] minus half the body height.
    */
   void moveDown(int side) {
      if (this.canvas.canScroll[side] && this.posY == this.canvas.bounds[11]) {
         int view = this.canvas.viewY;
         if (this.canvas.viewY < 176) {
            this.canvas.viewY = Math.min(176, this.canvas.viewY + this.speed);
         } else {
            this.canvas.viewY = Math.min(176 * 2, this.canvas.viewY + this.speed);
         }

         this.canvas.shiftAll(side, this.canvas.viewY - view);
         // The two checks cannot both hold, so their order here does not change the result.
         if (this.canvas.viewY == 176 && !this.canvas.axisPending) {
            this.canvas.loadBlock(this.canvas.currentBlock, false);
         } else if (this.canvas.viewY == 176 * 2) {
            this.canvas.loadBlock(this.canvas.blockBelow, false);
         }
      } else {
         this.posY = Math.min(this.canvas.bounds[5] - this.bodyHeight / 2, this.posY + this.speed);
      }

   }

   /**
    * Left counterpart of moveUp: viewX shrinks toward 176 and then 0, where blockLeft is loaded;
    * off-centre, x stops at half the body width.
    */
   void moveLeft(int side) {
      // side picks both the canScroll flag and the shiftAll direction; every call in this class
      // passes 3.
      if (this.canvas.canScroll[side] && this.posX == this.canvas.bounds[8]) {
         int view = this.canvas.viewX;
         if (this.canvas.viewX > 176) {
            this.canvas.viewX = Math.max(176, this.canvas.viewX - this.speed);
         } else {
            this.canvas.viewX = Math.max(0, this.canvas.viewX - this.speed);
         }

         this.canvas.shiftAll(side, view - this.canvas.viewX);
         if (this.canvas.viewX == 0) {
            this.canvas.loadBlock(this.canvas.blockLeft, false);
         } else if (this.canvas.viewX == 176 && !this.canvas.axisPending) {
            this.canvas.loadBlock(this.canvas.currentBlock, false);
         }
      } else {
         this.posX = Math.max(this.bodyWidth / 2, this.posX - this.speed);
      }

   }
}
