/**
 * Runs the player actor one tick at a time. update calls Scene.commitPending, runs updateFrame,
 * moves the actor with step, then aims the camera and tallies combo hits. updateFrame dispatches
 * on subState to one handler per mode: walking, running, jumping, bar and rope swings, climbing,
 * grabs, attacks and death. Each handler either writes nextState, which updateFrame applies after
 * the switch, or calls setSubState, which installs a new mode with its starting nextState, camera
 * hint and collision bits. Targets and contacts are filled in between ticks and cleared here after
 * use, and statics hold per-level state such as the shared projectile, combo counters, arena lock
 * and level completion.
 */
public class Player extends Actor {
   /**
    * Neighbours on each side used by grabs and hits; update clears them after the camera is set,
    * so only values assigned since then reach the next updateFrame.
    */
   public Actor nearestLeft;
   public Actor nearestRight;
   /**
    * Feed the camera midpoint and hasTarget, and decide which side is "ahead" in updateWalk;
    * cleared at the end of update.
    */
   public Actor leftTarget;
   public Actor rightTarget;
   /**
    * Last actor struck by hitTargetNearby; updateAttacking reads it to place the impact effect, so
    * it is only meaningful right after a hit returns true.
    */
   public Actor hitTarget;
   /**
    * Six grab zones of four shorts each, read at offset slot * 4 by findCollidingSprite and tested
    * against the player's hitbox expressed relative to the target's x and hitbox bottom; slot 0,
    * for example, spans -104..104 across and -1..0 vertically.
    */
   public static final short[] hitBoxes = {-104, -1, 104, 0, -136, -1, 136, 0, -48, -128, 48, -64, -16, -96, 16, 0, -56, -80,
         56, 0, -80, 8, 80, 80};
   /**
    * Inner zones used only for slots 0 and 1: an overlap with one of these cancels the grab, so
    * for slot 0 a player hitbox reaching within 24 units of the target's x fails.
    */
   public static final short[] hitBoxesAlt = {-24, -1, 24, 1, -32, -1, 32, 1};
   public static short[] emptyBoxes = new short[0];
   /**
    * Bar touched this tick; cleared at the end of updateFrame, except in sub-state 25, which
    * returns before that point.
    */
   public Actor grabbed;
   public boolean hanging;
   public int grabOffset;
   /**
    * Copied from the bar's var 16399 in setSubState(19); when true the release is scheduled at
    * swing tick 3 and keys no longer request release or drop off the bar.
    */
   public boolean autoLetGo;
   /**
    * Direction captured when a bar release is requested; a value of 1 is turned into 32 or 64 by
    * the facing flag when the release fires.
    */
   public int pendingDir;
   public Actor ropeNear;
   /**
    * Horizontal bounds, in whole units, that updateSwing clamps to in sub-state 34.
    */
   public int ropeLeft;
   public int ropeRight;
   /**
    * Whole-unit y that updateSwing pins the player to while on a horizontal rope.
    */
   public int anchorY;
   public Actor grabTarget;
   /**
    * Bit position in the mask given to tryGrab that found the target; setSubState(23) picks the
    * grab sequence from it.
    */
   public int grabSlot;
   /**
    * Ticks left in the chain window opened by resetAttackTimer; a key 16384 press inside it sets
    * this to -1, which stops the countdown, and raises flag 1082130432.
    */
   public int chainTimer;
   /**
    * Bits read after each sub-state handler in updateFrame: 1 and 2 test wallLeft and wallRight, 8
    * enables the blocker push; setSubState resets it to 15 before any mode override.
    */
   public int collisionFlags;
   /**
    * posY recorded when a jump or fall starts; landing in sub-state 22 measures the drop from it
    * for fall damage.
    */
   public int fallStartY;
   public Actor grappleTarget;
   /**
    * Single actor shared by aiming, holding and the level-complete marker; spawned anew in every
    * init.
    */
   public static Actor projectile;
   /**
    * Every comboWindow hits raise comboLevel by one up to comboMax; at the cap comboIdle counts
    * calls to updateCombo and after comboResetTicks both level and hits return to zero.
    */
   public static int comboLevel;
   public static int comboMax = 6;
   public static int comboHits;
   public static int comboWindow = 4;
   public static int comboResetTicks = 130;
   public static int comboIdle;
   public static boolean arenaLocked;
   public static boolean levelComplete;
   public short maxHealth;
   public static int upgradeLevel;
   /**
    * When set, the walk, run, crouch, block, push and hurt handlers do not start a fall even with
    * no solid ground near.
    */
   public static boolean airborne;
   /**
    * Whether either target was present during the last update, kept after the target fields are
    * wiped.
    */
   public static boolean hasTarget;
   /**
    * One-tick camera override read and zeroed by updateCamera: low byte sets the vertical offset,
    * second byte the horizontal one, bit 24 holds x, bit 25 holds y, and bit 31 caps y at the
    * current target; an empty byte falls back to defaultHint.
    */
   public int cameraHint;
   public int defaultHint;
   /**
    * Kept within 0..maxThrowCharge by updateAimingThrow and reset to 0 whenever aiming ends or the
    * player is hit while aiming.
    */
   public int throwCharge;
   /**
    * Lowered by 10 on entering sub-state 23 and restored to Game.kindEnergy[kind] when a slot 2 or
    * slot 4 grab completes.
    */
   public int energy;
   public static int maxThrowCharge = 40;
   /**
    * Set to flashDuration by every hit that reaches the health deduction in hurt.
    */
   public static int flashTimer;
   public static int flashDuration = 20;

   /**
    * Positions come from spawn vars 16392 and 16393 in whole units, shifted left 8 into the 8-bit
    * fractional format used by posX and posY.
    */
   public void init() {
      this.statusFlags = 12;
      this.posX = this.readVar(16392) << 8;
      this.posY = this.readVar(16393) << 8;
      this.frameSet = Game.typeSprite[this.kind];
      this.state = this.readVar(16391);
      // Contacts and targets from a previous life would otherwise reach the first tick's grab,
      // rope and camera checks.
      this.grabbed = this.ropeNear = this.leftTarget = this.rightTarget = this.nearestLeft = this.nearestRight = this.grappleTarget = null;
      super.init();
      this.dropBy(TileMap.tileHeight << 8);
      // setSubState(0) sets nextState to 1 and the next line applies it, so the player starts in
      // state 1 whatever var 16391 supplied.
      this.setSubState(0);
      this.setState(this.nextState);
      // A new projectile is spawned per init and starts with flag -2147483640 cleared; sub-states
      // 30 and 31 and level completion set that flag again.
      projectile = Actor.spawn(7, 6, 0, 0, false);
      projectile.clearFlag(-2147483640);
      comboLevel = 0;
      comboHits = 0;
      comboIdle = 0;
      flashTimer = 0;
      arenaLocked = false;
      levelComplete = false;
      // Each upgrade level adds 16 to the base 100, so upgrade level 2 gives 132 health.
      this.maxHealth = (short)(100 + upgradeLevel * 16);
      this.health = this.maxHealth;
      this.throwCharge = 0;
      // Aims the camera before the first update so the first frame already follows the player.
      this.updateCamera();
   }

   public void update() {
      // Sub-state 25 skips commitPending and step, so position changes only by the fixed steps
      // taken in updateFrame.
      if (this.subState != 25) {
         Scene.commitPending(0);
      }

      this.updateFrame();
      if (this.subState != 25) {
         this.step();
      }

      // Arena lock snaps x back when the hitbox leaves a fixed range: on level 6 a left edge past
      // 384 resets x to 374 units (95744 >> 8); elsewhere a left edge below 2816 resets it to 2826
      // units (723456 >> 8). updateCamera clamps the camera to matching ranges.
      if (arenaLocked) {
         this.getHitbox(1, rectA);
         int minX = Math.min(rectA[0], rectA[2]);
         if (Game.level == 6) {
            if (minX > 384) {
               this.posX = 95744;
            }
         } else if (minX < 2816) {
            this.posX = 723456;
         }
      }

      // Runs before the targets are cleared below, so the camera still sees this tick's targets.
      this.updateCamera();
      this.nearestLeft = null;
      this.nearestRight = null;
      // hasTarget keeps the presence of either target because both fields are wiped right after.
      if (this.leftTarget == null && this.rightTarget == null) {
         hasTarget = false;
      } else {
         hasTarget = true;
      }

      this.leftTarget = null;
      this.rightTarget = null;
      // Runs once per update, so comboIdle counts update calls.
      this.updateCombo();
   }

   public void updateCamera() {
      // A nonzero hint with nothing above bit 23 is used whole; otherwise its top bits are kept
      // and each low byte comes from cameraHint when nonzero, else from defaultHint. Example:
      // 0x03000000 from updateHurt with defaultHint 1548 (0x060C) becomes 0x0300060C.
      int hintHigh = this.cameraHint & ~16777215;
      int hint;
      if (this.cameraHint != 0 && hintHigh == 0) {
         hint = this.cameraHint;
      } else {
         hint = hintHigh | ((this.cameraHint & 255) != 0 ? this.cameraHint : this.defaultHint) & 255 | ((this.cameraHint & '\uff00') != 0 ? this.cameraHint : this.defaultHint) & '\uff00';
      }

      // With bit 25 the current target y is kept; otherwise each step of the low byte away from 8
      // moves the target 20 units, so the default byte 12 gives a target y 80 units less than the
      // player's.
      int cameraY;
      if ((hint & 33554432) != 0) {
         cameraY = Scene.targetY;
      } else {
         cameraY = (this.posY >> 8) - ((hint & 255) - 8) * 20;
         if ((hint & 0x80000000) != 0 && Scene.targetY < cameraY) {
            cameraY = Scene.targetY;
         }
      }

      int cameraX;
      // With a target of a kind other than 3 present, x is the midpoint of the player and the one
      // target, since (a + b) >> 9 averages two 8-bit fixed values into whole units; when both
      // sides are set, the player's own x is used.
      if (this.leftTarget != null && this.leftTarget.kind != 3 || this.rightTarget != null && this.rightTarget.kind != 3) {
         if (this.leftTarget == null) {
            cameraX = this.rightTarget.posX + this.posX >> 9;
         } else if (this.rightTarget == null) {
            cameraX = this.leftTarget.posX + this.posX >> 9;
         } else {
            cameraX = this.posX >> 8;
         }

         Scene.setCameraTarget(cameraX, cameraY);
      } else {
         // Bit 24 makes the offset equal to the distance to the current target, which leaves the
         // camera x unchanged; otherwise each step of the second byte from 8 gives 15 units, so
         // the default 0x06 yields -30 and a target 30 units greater than the player's x.
         if ((hint & 16777216) != 0) {
            cameraX = (this.posX >> 8) - Scene.targetX;
         } else {
            cameraX = ((hint & '\uff00') - 2048 >> 8) * 15;
         }

         // The offset is mirrored by the facing flag only when it came from defaultHint, so an
         // explicit horizontal byte in cameraHint is not flipped.
         if ((hint & 16777216) == 0 && (this.cameraHint & '\uff00') == 0 && this.hasFlag(-2147483647)) {
            cameraX = -cameraX;
         }

         Scene.setCameraTarget((this.posX >> 8) - cameraX, cameraY);
      }

      // Hints last one call; handlers must set them again each tick to keep them.
      this.cameraHint = 0;
      // While the arena is locked, the camera X is clamped to a fixed range per game mode, matching
      // the position clamps in update.
      if (arenaLocked) {
         if (Game.level == 6) {
            if (Scene.targetX > 264) {
               Scene.targetX = 264;
            }
         } else {
            if (Scene.targetX < 2936) {
               Scene.targetX = 2936;
            }

            if (Scene.targetX > 3080) {
               Scene.targetX = 3080;
            }
         }
      }

   }

   /**
    * Installs a mode: resets defaultHint to 1548 and collisionFlags to 15, then sets the mode's
    * starting nextState and side effects. Callers that need the state at once follow with
    * setState(nextState).
    */
   public void setSubState(int subState) {
      super.setSubState(subState);
      this.defaultHint = 1548;
      this.collisionFlags = 15;
      switch(subState) {
      case 0:
         this.nextState = 1;
         break;
      case 2:
         Actor target;
         // Attack on the facing side: a kind 2 target not in state 22 or 23 opens with state 64,
         // anything else with 58; updateAttacking chains onward from these.
         if (this.hasFlag(-2147483647)) {
            target = this.leftTarget;
         } else {
            target = this.rightTarget;
         }

         if (target != null && target.kind == 2 && target.state != 22 && target.state != 23) {
            this.nextState = 64;
         } else {
            this.nextState = 58;
         }

         // Opens the 6-tick window in which a key 16384 press allows the next attack in the chain.
         this.resetAttackTimer();
         break;
      case 4:
         this.nextState = 4;
         this.fallStartY = this.posY;
         break;
      case 5:
         this.nextState = 8;
         break;
      case 6:
         this.nextState = 9;
         this.fallStartY = this.posY;
         break;
      case 12:
         this.nextState = 30;
         break;
      case 19:
         // Hanging from the bar in grabbed, snapped to its position; the later clearFlag calls
         // reset the turn and release requests that updateBarSwing reads.
         this.hanging = true;
         this.defaultHint = 1545;
         this.grabOffset = this.grabbed.objectIndex;
         this.clearFlag(1140850688);
         this.setFlag(1107296256);
         this.nextState = 34;
         this.posX = this.grabbed.posX;
         this.posY = this.grabbed.posY;
         this.clearFlag(1073742336);
         this.clearFlag(1073872896);
         this.autoLetGo = false;
         // Bar var 16399 == 1 makes the release automatic; flag 1073742336, the turn request in
         // updateBarSwing, is then preset when var 16398 == 1 disagrees with the facing flag and
         // var 16401 is 0.
         if (this.grabbed.readVar(16399) == 1) {
            if (this.grabbed.readVar(16398) == 1 != this.hasFlag(-2147483647) && this.grabbed.readVar(16401) == 0) {
               this.setFlag(1073742336);
            } else {
               this.clearFlag(1073742336);
            }

            this.autoLetGo = true;
         }

         // Var 16400 allows the early release into state 36 at swing tick 9.
         if (this.grabbed.readVar(16400) == 1) {
            this.setFlag(1073750016);
         } else {
            this.clearFlag(1073750016);
         }

         // No wall or blocker response while hanging from the bar.
         this.collisionFlags = 0;
         break;
      case 20:
         Scene.readBounds(this.ropeNear.objectIndex, rectA);
         this.ropeLeft = rectA[1];
         this.hanging = true;
         this.collisionFlags = 0;
         // The climb starts in state 19, where updateClimbing waits for input.
         this.changeStateAnchored(19, (short)-1, (short)1);
         this.defaultHint = 2055;
         this.clearFlag(1073742336);
         break;
      case 21:
         this.hanging = true;
         this.nextState = 21;
         break;
      case 22:
         // Landing: spawns effect kind 8, then measures the drop from fallStartY. Because hurt
         // returns before changing mode in sub-state 22, the 10 damage here only lowers health.
         Actor.spawn(8, 1, this.posX, this.posY, this.facing() == -1);
         // More than 160 units (40960 >> 8) costs 10 health and more than 192 units kills: a
         // 170-unit drop costs 10 and continues in state 7, while a 200-unit drop costs 10 and
         // then zeroes health.
         if (this.posY > this.fallStartY + 40960) {
            this.hurt(this, 10);
         }

         if (this.posY > this.fallStartY + 49152 || this.health <= 0) {
            this.health = 0;
            this.setSubState(12);
            this.setFlag(1140850688);
            break;
         }

         this.nextState = 7;
         this.clearFlag(1090519040);
         break;
      case 23:
         this.collisionFlags = 0;
         // Costs 10 energy per grab, whatever the slot.
         this.energy -= 10;
         // tryGrab records the slot; the calls in this class pass masks 1, 4 and 16, giving slots
         // 0, 2 and 4, and any other slot leaves nextState unchanged.
         switch(this.grabSlot) {
         case 0:
            this.nextState = 53;
            return;
         case 2:
            this.hanging = true;
            this.nextState = 50;
            this.setState(this.nextState);
            // Slot 2 leaps onto the target: the velocities are a quarter of the gap, the vertical
            // one aiming the player's hitbox bottom at the target's hitbox top;
            // updateGrabbingAttack lands the player after 4 ticks scaled by tickStep.
            this.velX = (this.grabTarget.posX - this.posX) / 4;
            this.velY = (this.grabTarget.posY - this.posY + (this.grabTarget.hitbox[1] - this.hitbox[3] << 8)) / 4;
            return;
         case 4:
            // Slot 4 starts state 56 with flag 1140850688 set in place of flag 1107296256.
            this.nextState = 56;
            this.clearFlag(1107296256);
            this.setFlag(1140850688);
            return;
         default:
            return;
         }
      case 27:
         this.defaultHint = 1538;
         this.nextState = 39;
         this.clearFlag(1140850688);
         break;
      case 28:
         this.clearFlag(1140850688);
         this.nextState = 40;
         break;
      case 29:
         this.nextState = 23;
         this.clearFlag(1140850688);
         this.clearFlag(1074266112);
         break;
      case 30:
         // Makes the projectile visible 25 pixels above the hitbox top. Needs grappleTarget to be set,
         // which updateWalk checks before entering 30.
         this.projectile.setFlag(-2147483640);
         this.projectile.posY = this.posY + (this.hitbox[1] - 25 << 8);
         this.projectile.posX = this.posX;
         this.projectile.state = 16;
         this.nextState = 38;
         // The grapple target enters state 5 with attacking cleared; updateAimingThrow ends aiming
         // once that target has spawned its child.
         this.grappleTarget.setState(5);
         this.grappleTarget.attacking = false;
         break;
      case 32:
         this.changeStateAnchored(9, (short)8, (short)3);
         break;
      case 34:
         this.nextState = 44;
         this.clearFlag(1140850688);
         this.defaultHint = 1542;
         break;
      default:
         break;
      }
   }

   /**
    * Sub-state 29: the same ledge and edge checks as walking, then the block holds in state 23
    * while key 1 stays held, and in other states until flag 1207959552 is set. While this
    * sub-state is active, hurt turns a hit into state 24 without damage.
    */
   public void updateBlocking() {
      if (Actor.ledgeDown && !Actor.groundAtCenter) {
         this.setFacing(Actor.ledgeDir);
         this.posX = Actor.ledgeStopX;
         this.posY = Actor.ledgeStopY;
         this.nextState = 13;
         this.setSubState(15);
         this.setFlag(1140850688);
         this.setFlag(1073774592);
         return;
      }

      // Stepping 16 units in the facing direction before falling moves the player off the edge.
      if (!Actor.solidNear && !airborne) {
         this.setSubState(6);
         this.setState(9);
         this.posX += 16 * this.facing() << 8;
      } else {
         if (this.state == 23) {
            if (!Effects.held(1)) {
               this.setSubState(0);
            }
         } else if (this.hasFlag(1207959552)) {
            this.setSubState(0);
         }

      }
   }

   /**
    * Sub-state 31: each tick re-places the projectile 10 units above the hitbox top in state 2
    * with flag -2147483640 cleared; in state 57 the flag is set again unless the throw starts on
    * that tick.
    */
   public void updateHeld() {
      this.projectile.clearFlag(-2147483640);
      this.projectile.posY = this.posY + (this.hitbox[1] - 10 << 8);
      this.projectile.posX = this.posX;
      this.projectile.state = 2;
      if (Actor.ledgeDown && !Actor.groundAtCenter) {
         this.setFacing(Actor.ledgeDir);
         this.posX = Actor.ledgeStopX;
         this.posY = Actor.ledgeStopY;
         this.nextState = 13;
         this.setSubState(15);
         this.setFlag(1140850688);
         this.setFlag(1073774592);
      } else if (this.grabTarget == null) {
         this.setSubState(0);
      } else {
         // State 63 keeps the player behind the target; the target is switched to state 26 and
         // turned while the player's hitbox strikes it, and flag 1207959552 releases it.
         if (this.state == 63) {
            this.posX = this.alignBackX(this.grabTarget);
            if (this.hitTargetNearby(0)) {
               this.grabTarget.setState(26);
               this.grabTarget.clearFlag(1140850688);
               this.grabTarget.turnAround();
            }

            if (this.hasFlag(1207959552)) {
               this.turnAround();
               // After turning, x moves by half of hitbox[8] + hitbox[9] in fixed point before
               // control returns to walking.
               this.posX += (this.hitbox[8] + this.hitbox[9] << 8) / 2;
               this.setSubState(0);
               this.grabTarget = null;
            }
         } else if (this.state == 57) {
            // State 57 keeps the target in front; with a wall on the right the target is pulled
            // flush instead, after commitPending refreshes the probes.
            this.faceToward(this.grabTarget);
            this.updateHitbox();
            this.posX = this.alignFrontX(this.grabTarget);
            Scene.commitPending(0);
            if (Actor.wallRight) {
               this.grabTarget.posX = this.grabTarget.alignFrontX(this);
            }

            // Key 1 or the forward attack key starts the throw: the target goes to state 26 with
            // its timer and invulnerability reset, and the player moves on to state 63 with no
            // collision checks.
            if (Effects.pressed(this.attackKeyMask(true) | 1)) {
               this.grabTarget.setState(26);
               this.grabTarget.stateTimer = 0;
               this.grabTarget.invulnerable = false;
               this.nextState = 63;
               this.setFlag(1140850688);
               this.collisionFlags = 0;
            } else {
               this.projectile.setFlag(-2147483640);
            }
         }

      }
   }

   /**
    * Sub-state 23 runs the grab chosen in setSubState: slot 2 goes 50, 51, 52; slot 0 goes 53, 54,
    * 55; slot 4 runs 56 and then falls.
    */
   public void updateGrabbingAttack() {
      boolean finished = this.hasFlag(1207959552);
      switch(this.state) {
      case 50:
         // Waits 4 ticks scaled by tickStep, then puts the player's y on the target's hitbox top
         // and deals 99.
         if (this.stateTimer >= 4 * this.tickStep()) {
            this.nextState = 51;
            this.setState(this.nextState);
            this.posY = this.grabTarget.posY + (this.grabTarget.hitbox[1] << 8);
            this.grabTarget.hurt(this, 99);
         }
         break;
      case 51:
         if (finished) {
            // findGrabTarget returns -3 to leap onward, -2 after it has already switched to bar
            // hanging, and an x or -1 otherwise; both of the latter finish with a 60-unit drop
            // (15360 >> 8).
            int grabResult = this.findGrabTarget();
            if (grabResult == -3) {
               this.setFlag(1073742848);
               this.setSubState(4);
               this.nextState = 5;
               break;
            }

            if (grabResult != -2) {
               this.nextState = 52;
               this.dropBy(15360);
            }
         }
         break;
      case 52:
         if (finished) {
            this.energy = Game.kindEnergy[this.kind];
            this.grabTarget = null;
            this.setSubState(0);
            this.clearFlag(1090519040);
         }
         break;
      case 53:
         if (this.hasFlag(1207959552)) {
            this.nextState = 54;
         }
         break;
      case 54:
         if (this.hasFlag(1207959552)) {
            this.nextState = 55;
            // Damage equals the target's remaining health, so the target's health reaches zero
            // whatever it was.
            this.grabTarget.hurt(this, this.grabTarget.health);
            this.setFlag(1140850688);
         }
         break;
      case 55:
         if (this.hasFlag(1207959552)) {
            this.setSubState(0);
            this.changeStateAnchored(1, (short)8, (short)3);
            this.clearFlag(1140850688);
         }
         break;
      case 56:
         boolean recovered = this.tryRecover();
         // Energy and the 99 damage apply on tick 12 only; the fall that follows is skipped when
         // tryRecover has already switched mode.
         if (this.stateTimer == 12) {
            this.energy = Game.kindEnergy[this.kind];
            this.grabTarget.hurt(this, 99);
            this.grabTarget = null;
         }

         if (finished && !recovered) {
            // falling keeps the horizontal speed the throw had
            int savedVelX = this.velX;
            this.setSubState(6);
            this.setState(this.nextState);
            this.velX = savedVelX;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Sub-state 34: the player hangs at anchorY and slides between ropeLeft and ropeRight. A move
    * that would cross a bound stops on it with velX zeroed: ropeRight 300, x 299.5 and velX 1.0
    * end at exactly 300 and still.
    */
   public void updateSwing() {
      int leftLimit = this.ropeLeft << 8;
      int rightLimit = this.ropeRight << 8;
      if (this.posX + this.velX < leftLimit) {
         this.posX = leftLimit;
         this.velX = 0;
      } else if (this.posX + this.velX > rightLimit) {
         this.posX = rightLimit;
         this.velX = 0;
      }

      this.posY = this.anchorY << 8;
      // In state 44 the forward key, pressed or held, moves to 45; backward turns; key 16384
      // attacks in 46; key 2 or a missing rope drops off; key 1 goes to 49 only while the rope is
      // present.
      if (this.state == 44) {
         if (!Effects.pressed(this.directionKey(true)) && !Effects.held(this.directionKey(true))) {
            if (Effects.pressed(this.directionKey(false))) {
               this.turnAround();
            } else if (Effects.pressed(16384)) {
               this.nextState = 46;
            } else if (!Effects.pressed(2) && this.ropeNear != null) {
               if (Effects.pressed(1)) {
                  this.nextState = 49;
               }
            } else {
               this.setSubState(6);
               this.changeStateAnchored(9, (short)-1, (short)1);
            }
         } else {
            this.nextState = 45;
         }
      } else if (this.state == 45) {
         // While moving, losing the rope contact drops the player through cancelWithoutRope.
         this.cancelWithoutRope();
         if (!Effects.held(this.directionKey(true))) {
            this.nextState = 44;
         }
      } else if (this.state == 46) {
         // Each hit for which hurt returns true counts toward the combo.
         if (this.hitTargetNearby(99)) {
            ++comboHits;
         }

         if (this.hasFlag(1207959552)) {
            this.nextState = 44;
         }
      } else if (this.state == 49 && this.hasFlag(1207959552)) {
         this.nextState = 44;
      }
   }

   /**
    * Sub-state 20: state 19 waits for input, 17 climbs, 20 descends, 18 turns and 41 attacks.
    * collisionFlags is zeroed first and only bit 8 is restored in states 17, 19 and 20.
    */
   public void updateClimbing() {
      this.collisionFlags = 0;
      switch(this.state) {
      case 17:
         // During state 17 ropeLeft holds the top Y from the rope bounds (set in sub-state 20),
         // not an X.
         int topLimit = this.ropeLeft << 8;
         if (this.posY < topLimit) {
            this.posY = topLimit;
         }

         this.collisionFlags = 8;
         if (this.hasFlag(1207959552) && !Effects.held(1)) {
            this.nextState = 19;
            return;
         }

         if (Actor.ceilingHit) {
            this.velY = 0;
         }
         break;
      case 18:
         if (this.hasFlag(1207959552)) {
            this.turnAround();
            this.nextState = 19;
         }
         break;
      case 19:
         this.collisionFlags = 8;
         if (Effects.pressed(12)) {
            this.nextState = 18;
            return;
         }

         // The backward attack key, or the flag left by the forward attack key, leaps off: the
         // player turns, jumps in sub-state 4 with state 6 and flag 1090519040 set.
         if (Effects.pressed(this.attackKeyMask(false)) || this.hasFlag(1073742336)) {
            this.clearFlag(1073742336);
            this.turnAround();
            this.setFlag(1073742848);
            this.setSubState(4);
            this.changeStateAnchored(6, (short)-1, (short)1);
            this.setFlag(1090519040);
            return;
         }

         // The forward attack key turns first through state 18; the flag then makes the next
         // state-19 tick take the leap branch above.
         if (Effects.pressed(this.attackKeyMask(true))) {
            this.nextState = 18;
            this.setFlag(1073742336);
            return;
         }

         if (Effects.pressed(1)) {
            this.nextState = 17;
            this.clearFlag(1140850688);
            return;
         }

         // Key 2 descends only while the rope contact exists; without it the player falls.
         if (Effects.pressed(2)) {
            if (this.cancelWithoutRope()) {
               return;
            }

            this.nextState = 20;
            this.clearFlag(1140850688);
            return;
         }

         if (Effects.pressed(16384)) {
            this.nextState = 41;
            return;
         }
         break;
      case 20:
         this.collisionFlags = 8;
         if (this.cancelWithoutRope()) {
            return;
         }

         if (!Effects.held(2)) {
            this.nextState = 19;
            return;
         }
         break;
      case 41:
         if (this.hitTargetNearby(-1)) {
            ++comboHits;
         }

         if (this.hasFlag(1207959552)) {
            this.nextState = 19;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Starts a fall and returns true when there is no rope contact this tick, so callers stop
    * handling input; returns false and changes nothing otherwise.
    */
   public boolean cancelWithoutRope() {
      if (this.ropeNear == null) {
         this.setSubState(6);
         this.changeStateAnchored(9, (short)8, (short)1);
         return true;
      } else {
         return false;
      }
   }

   /**
    * One tick of player logic: either the death countdown, or hazards, timers, the sub-state
    * handler, the pending state change and the collision responses, in that order.
    */
   public void updateFrame() {
      // While Game.deathTimer runs, normal logic is skipped: at 10 ticks left the actor switches
      // once to state 3 and turns so it is not facing -1, and at 0 it restarts in sub-state 0 with
      // state 1.
      if (Game.deathTimer > 0) {
         --Game.deathTimer;
         if (Game.deathTimer <= 10 && this.state != 3) {
            this.setSubState(1);
            this.setState(3);
            Scene.player.setFlag(-2147483640);
            if (this.facing() == -1) {
               this.turnAround();
            }
         }

         if (Game.deathTimer <= 0) {
            this.setSubState(0);
            this.setState(1);
         }

      } else {
         // Deadly ground leaves the level at once, before any timers or handlers run.
         if (Actor.deadlyGround) {
            this.returnToMenu();
            return;
         }

         if (Game.level == 3 && Actor.levelStart > 0L) {
            // In modes 3 and 5 a stage lasting more than 10 minutes (600000 ms) kills the player;
            // levelStart is zeroed once the hit is taken, so this happens only once.
            if (System.currentTimeMillis() - Actor.levelStart > 600000L && this.hurt(this, this.health)) {
               Actor.levelStart = 0L;
            }
         } else if (Game.level == 5 && Actor.levelStart > 0L && System.currentTimeMillis() - Actor.levelStart > 600000L && this.hurt(this, this.health)) {
            Actor.levelStart = 0L;
         }

         // hurt ignores this while invulnerable or in the sub-states it skips, so the 10 damage
         // does not land every tick.
         if (Actor.hazardBelow) {
            this.hurt(this, 10);
         }

         // With the level complete, levels 1, 2, 3 and 5 park the projectile at the camera target
         // in state 7 with flag -2147483640 set; level 3 also forces facing -1.
         if (levelComplete) {
            switch(Game.level) {
            case 0:
            case 4:
            default:
               break;
            case 1:
            case 2:
            case 5:
               this.projectile.state = 7;
               this.projectile.posX = Scene.targetX << 8;
               this.projectile.posY = Scene.targetY << 8;
               this.projectile.setFlag(-2147483640);
               break;
            case 3:
               this.projectile.state = 7;
               this.projectile.posX = Scene.targetX << 8;
               this.projectile.posY = Scene.targetY << 8;
               this.projectile.setFlag(-2147483640);
               this.projectile.setFacing(-1);
            }
         }

         if (this.chainTimer > 0) {
            --this.chainTimer;
            if (Effects.pressed(16384)) {
               this.chainTimer = -1;
               this.setFlag(1082130432);
            }
         }

         // nextState starts equal to state, so a handler that writes nothing keeps the current
         // state, and the comparison after the switch applies any change once.
         this.nextState = this.state;
         this.stateTimer += this.tickStep();
         // abs(nextInt() % 100) is below 3 for residues -2 to 2, so on level 3 a small shake
         // starts on roughly 2 to 3 percent of ticks.
         if (Game.level == 3 && Math.abs(Scene.random.nextInt() % 100) < 3) {
            Scene.shakeSteps = 4;
            Scene.shakeAmp = 1;
         }

         switch(this.subState) {
         case 0:
            this.updateWalk();
            break;
         case 1:
            this.updateRunning();
            break;
         case 2:
            this.updateAttacking();
            break;
         case 4:
            this.updateJumping();
            break;
         case 5:
            this.updateCrouching();
            break;
         case 6:
            this.checkInteractions();
            break;
         case 8:
            this.updateHurt();
            break;
         case 12:
            Scene.commitPending(0);
            // Death: a swing or rope death (states 48 and 43) switches to state 30 once ground is
            // near; state 29 loses horizontal speed unless edgeRight; state 30 leaves the level
            // only after more than 90 ticks with flag 1207959552 set.
            if (this.state != 48 && this.state != 43 || !Actor.solidNear) {
               if (this.state == 29 && !Actor.edgeRight) {
                  this.velX = 0;
               }
            } else {
               this.nextState = 30;
               this.changeStateAnchored(30, (short)-1, (short)3);
            }

            if (this.hasFlag(1207959552)) {
               if (this.state == 29) {
                  this.nextState = 30;
               } else if (this.state == 30 && this.stateTimer > 90) {
                  this.returnToMenu();
               }
            }
            break;
         case 15:
            // Ledge moves deal 10 to any overlapped neighbour each tick.
            this.hitTargetNearby(10);
            if (this.state == 13) {
               if (this.hasFlag(1207959552)) {
                  this.setSubState(16);
                  this.nextState = 11;
               }
            } else if (this.state == 12 && this.hasFlag(1207959552)) {
               this.setSubState(0);
               this.changeStateAnchored(1, (short)8, (short)-1);
            }
            break;
         case 16:
            this.updateLedgeHang();
            break;
         case 17:
            this.updateWallRun();
            break;
         case 18:
            if (this.hasFlag(1207959552)) {
               this.turnAround();
               this.setSubState(4);
               this.clearFlag(1090519040);
               // Flag 1073742080, set by the backward jump from a ledge hang, selects state 6 in
               // place of 5.
               if (this.hasFlag(1073742080)) {
                  this.clearFlag(1073742080);
                  this.nextState = 6;
               } else {
                  this.nextState = 5;
               }
            }
            break;
         case 19:
            this.updateBarSwing();
            break;
         case 20:
            this.updateClimbing();
            break;
         case 21:
            this.updateWallClimb();
            break;
         case 22:
            this.updateWalk();
            break;
         case 23:
            this.updateGrabbingAttack();
            break;
         case 25:
            // free movement mode
            if (Effects.held(4)) {
               this.posX -= 5120;
            } else if (Effects.held(8)) {
               this.posX += 5120;
            } else if (Effects.held(1)) {
               this.posY -= 5120;
            } else if (Effects.held(2)) {
               this.posY += 5120;
            }
            return;
         case 27:
            if (this.grabbed != null) {
               this.setSubState(19);
            } else if (Actor.wallLeft) {
               this.setSubState(6);
               this.nextState = 9;
               // Drops 4 tile heights before falling from the hold.
               this.posY += 4 * TileMap.tileHeight << 8;
            }
            break;
         case 28:
            // Sub-state 28 ends when flag 1207959552 is set and the backward key is no longer
            // held; the ledge check here does not return, so the edge check below still runs.
            if (this.hasFlag(1207959552) && !Effects.held(this.directionKey(false))) {
               this.setSubState(0);
            }

            if (Actor.ledgeDown && !Actor.groundAtCenter) {
               this.setFacing(Actor.ledgeDir);
               this.posX = Actor.ledgeStopX;
               this.posY = Actor.ledgeStopY;
               this.nextState = 13;
               this.setSubState(15);
               this.setFlag(1140850688);
               this.setFlag(1073774592);
            }

            // Unlike walking, this steps 16 units against the facing direction before falling.
            if (!Actor.solidNear && !airborne) {
               this.setSubState(6);
               this.setState(9);
               this.posX += -(16 * this.facing()) << 8;
               return;
            }
            break;
         case 29:
            this.updateBlocking();
            break;
         case 30:
            this.updateAimingThrow();
            break;
         case 31:
            this.updateHeld();
            break;
         case 32:
            // Waits for ground before playing the death in sub-state 12 with state 30.
            Scene.commitPending(0);
            if (Actor.solidNear) {
               this.setSubState(12);
               this.setState(30);
            }
            break;
         case 33:
            if (this.hasFlag(1207959552)) {
               this.setSubState(0);
            }
            break;
         case 34:
            this.updateSwing();
            break;
         default:
            break;
         }

         if (this.nextState != this.state) {
            this.setState(this.nextState);
         }

         // A wall contact on a checked side clears that bit and records wallHit, which changes the
         // blocker response below.
         boolean wallHit = false;
         int dir;
         if ((this.collisionFlags & 7) != 0) {
            Scene.commitPending(0);
            if ((this.collisionFlags & 1) != 0) {
               if (Actor.wallLeft) {
                  wallHit = true;
                  this.collisionFlags &= -2;
               }
            }

            if ((this.collisionFlags & 2) != 0) {
               if (Actor.wallRight) {
                  wallHit = true;
                  this.collisionFlags &= -3;
               }
            }
         }

         if ((this.collisionFlags & 8) != 0) {
            // Direction comes from velX in whole units, or from facing when the speed is under one
            // unit either way.
            dir = this.velX >> 8;
            if (dir == 0) {
               dir = this.facing();
            }

            Actor blocker = this.findBlocker(dir);
            if (blocker != null && this.state != 52) {
               // Normally the player is moved flush with the blocker; after a wall hit or in state
               // 12 the blocker is moved instead, except kinds 10, 25 and 28, which this code
               // never moves. State 52 skips the push.
               if (!wallHit && this.state != 12 || blocker.kind == 10 || blocker.kind == 25 || blocker.kind == 28) {
                  this.posX = this.alignFacing(blocker);
               } else {
                  blocker.posX = blocker.alignFacing(this);
               }
            }
         }

         // Contacts count for one tick only, so a rope or bar must be touched again to keep
         // counting.
         this.grabbed = null;
         this.ropeNear = null;
      }
   }

   /**
    * Airborne checks, in priority order: slot 2 grab, rope or bar contact, deadly ground, ledge
    * catch, ceiling, wall jump, landing. Returns false only when the actor is still airborne with
    * none of the rope, bar, deadly ground, ledge, wall-jump or landing cases taken.
    */
   public boolean checkInteractions() {
      // Flag 1073758208 lets tryGrab go ahead without a key 16384 press; it is cleared whichever
      // way the grab goes.
      this.setFlag(1073758208);
      if (this.tryGrab(4)) {
         this.clearFlag(1073758208);
         return true;
      } else {
         this.clearFlag(1073758208);
         if (this.ropeNear != null) {
            // Each contact is ignored for 9 ticks after leaving its matching sub-state, so
            // releasing does not re-catch at once. Rope state 0 starts a horizontal swing with x
            // clamped into its bounds, state 2 enters sub-state 27, and state 1 starts a climb
            // with y raised to at least var 16395.
            if (this.ropeNear.state == 0 && (this.prevSubState != 34 || this.stateTimer > 9)) {
               this.posY = this.ropeNear.posY;
               Scene.readBounds(this.ropeNear.objectIndex, rectA);
               this.ropeLeft = rectA[0];
               this.ropeRight = rectA[2];
               this.anchorY = this.ropeNear.posY >> 8;
               if (this.posX < rectA[0] << 8) {
                  this.posX = rectA[0] << 8;
               } else if (this.posX > rectA[2] << 8) {
                  this.posX = rectA[2] << 8;
               }

               this.setSubState(34);
            } else if (this.ropeNear.state == 2 && (this.prevSubState != 27 || this.stateTimer > 9)) {
               this.posX = this.ropeNear.posX;
               this.posY = this.ropeNear.posY;
               this.setFacing(this.ropeNear.facing());
               this.setSubState(27);
               this.nextState = 39;
            } else if (this.ropeNear.state == 1 && (this.prevSubState != 20 || this.stateTimer > 9)) {
               this.posX = this.ropeNear.posX;
               this.setSubState(20);
               int minY = this.ropeNear.readVar(16395) << 8;
               if (this.posY < minY) {
                  this.posY = minY;
               }
            }

            // Any rope contact returns true, even when none of the three cases matched.
            return true;
         } else if (this.grabbed != null) {
            this.setSubState(19);
            return true;
         } else {
            Scene.commitPending(0);
            if (Actor.deadlyGround) {
               this.hurt(this, this.health);
               this.nextState = 30;
               return true;
            } else if (Actor.ledgeUp && (this.prevSubState != 16 || this.stateTimer > 15) && this.velY < TileMap.tileHeight << 9) {
               this.posX = Actor.ledgeX;
               this.posY = Actor.ledgeY;
               this.nextState = 11;
               this.setSubState(16);
               return true;
            } else {
               // A ceiling ahead snaps y to Actor.ceilingY and enters sub-state 33 without
               // returning, so the checks below still run.
               if (Actor.ceilingAhead) {
                  this.setSubState(33);
                  this.nextState = 67;
                  this.changeStateAnchored(67, (short)-1, (short)1);
                  this.posY = Actor.ceilingY << 8;
               }

               if (Actor.wallLeft) {
                  this.velX = 0;
                  // A wall jump needs foot contact and either key 1, the backward attack key or
                  // flag 1090519040.
                  if ((Effects.pressed(1 | this.attackKeyMask(false)) || this.hasFlag(1090519040)) && Actor.wallAtFeet) {
                     this.setSubState(18);
                     this.changeStateAnchored(16, (short)8, (short)-1);
                     return true;
                  }
               }

               if (Actor.solidNear) {
                  // Landing beside a drop-off goes straight into the ledge-lowering sequence;
                  // otherwise sub-state 22 applies fall damage.
                  if (Actor.ledgeDown && (!Actor.edgeLeft && !Actor.groundAtCenter || !Actor.edgeRight) && this.velY < TileMap.tileHeight << 9) {
                     this.posX = Actor.ledgeStopX;
                     this.posY = Actor.ledgeStopY;
                     this.setFacing(Actor.ledgeDir);
                     this.setSubState(15);
                     this.nextState = 13;
                     this.clearFlag(1073774592);
                  } else if (Actor.solidNear) {
                     this.setSubState(22);
                  }

                  return true;
               } else {
                  if (Actor.ceilingHit && this.velY < 0) {
                     this.velY = 0;
                  }

                  return false;
               }
            }
         }
      }
   }

   /**
    * Classifies the nearest kind 13 actor. Within two tile widths and six tile heights it hangs
    * from it when flag -2147483640 is set (-2), returns its whole-unit x when it faces the
    * player's way and isFacing holds, else -1. Farther, on the side the facing flag selects and
    * within five tile heights both ways, it returns -3; otherwise -1.
    */
   public int findGrabTarget() {
      Actor target = this.findNearest(13, 0, 240, 0, -1);
      if (target != null) {
         int distX = Math.abs(target.posX - this.posX);
         int distY = Math.abs(target.posY - this.posY);
         if (distX < 2 * TileMap.tileWidth << 8 && distY < 6 * TileMap.tileHeight << 8) {
            if (target.hasFlag(-2147483640)) {
               this.grabbed = target;
               this.setSubState(19);
               return -2;
            } else if (target.facing() == this.facing() && this.isFacing(target)) {
               return target.posX >> 8;
            } else {
               return -1;
            }
         } else if (this.hasFlag(-2147483647) == target.posX < this.posX && distX < 5 * TileMap.tileHeight << 8 && distY < 5 * TileMap.tileHeight << 8) {
            return -3;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Checks the slots whose bits are set in slotMask, lowest first, and stops at the first target
    * found; slot equals the bit position, so mask 16 tests slot 4 only. A grab also needs a key
    * 16384 press or flag 1073758208.
    */
   public boolean tryGrab(int slotMask) {
      int slot = 0;

      for(; slotMask != 0; slotMask >>= 1) {
         if ((slotMask & 1) != 0) {
            // grabTarget is overwritten on every checked slot, so a failed scan leaves it null.
            this.grabTarget = this.findCollidingSprite(slot);
            if (this.grabTarget != null) {
               break;
            }
         }

         ++slot;
      }

      if (this.grabTarget == null) {
         return false;
      }

      if (!Effects.pressed(16384) && !this.hasFlag(1073758208)) {
         return false;
      } else {
         this.clearFlag(1073758208);
         // The target is put into its grabbed state by kind: 1 to 0, 3 to 34, 2 to 21; other kinds
         // keep their state.
         if (this.grabTarget.kind == 1) {
            this.grabTarget.setState(0);
         } else if (this.grabTarget.kind == 3) {
            this.grabTarget.setState(34);
         } else if (this.grabTarget.kind == 2) {
            this.grabTarget.setState(21);
         }

         this.grabTarget.setFlag(1073743872);
         this.grabSlot = slot;
         this.setSubState(23);
         return true;
      }
   }

   /**
    * Returns the facing-side neighbour when it is alive, in line of sight at hitbox-top height and
    * inside hitBoxes zone slot. Except for slot 3, it must also be kind 1 or 2, share the player's
    * facing flag, and have that flag equal to whether the player's x is greater than its x.
    */
   public Actor findCollidingSprite(int slot) {
      Actor target;
      if (this.hasFlag(-2147483647)) {
         target = this.nearestLeft;
      } else {
         target = this.nearestRight;
      }

      if (target == null) {
         return null;
      } else if (target.health <= 0) {
         return null;
      } else if (slot != 3 && (target.kind != 1 && target.kind != 2 || target.hasFlag(-2147483647) != this.hasFlag(-2147483647) || target.hasFlag(-2147483647) != this.posX > target.posX)) {
         return null;
      } else if (!Scene.isPathClear(target.posX >> 8, (target.posY >> 8) + this.hitbox[1], this.posX >> 8, (this.posY >> 8) + this.hitbox[1])) {
         return null;
      } else {
         // Player hitbox translated so the origin is the target's x and hitbox bottom, the frame
         // hitBoxes is written in.
         this.getHitbox(1, rectA);
         int targetBottom = (target.posY >> 8) + target.hitbox[3];
         rectA[0] -= target.posX >> 8;
         rectA[1] -= targetBottom;
         rectA[2] -= target.posX >> 8;
         rectA[3] -= targetBottom;
         System.arraycopy(hitBoxes, slot << 2, rectB, 0, 4);
         if (Scene.intersects(rectA, rectB)) {
            // For slots 0 and 1, a player inside the hitBoxesAlt zone turns the target around and
            // the grab fails.
            if (slot != 0 && slot != 1) {
               return target;
            } else {
               System.arraycopy(hitBoxesAlt, slot << 2, rectB, 0, 4);
               if (!Scene.intersects(rectA, rectB)) {
                  return target;
               } else {
                  target.turnAround();
                  return null;
               }
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Sub-state 19: stateTimer cycles through 0..29. State 34 hangs and swings; 35 and 36 are
    * release jumps that look for new contacts once more than 12 or 9 ticks have passed.
    */
   public void updateBarSwing() {
      this.stateTimer %= 30;
      int step;
      switch(this.state) {
      case 34:
         this.hitTargetNearby(1);
         if (this.autoLetGo) {
            if (this.stateTimer == 3 && !this.hasFlag(1073742336)) {
               this.setFlag(1073872896);
               this.pendingDir = Effects.inputDir;
            }
         } else {
            // Mask 97 covers keys 1, 32 and 64; mask 12 covers keys 4 and 8.
            if (Effects.pressed(97)) {
               this.pendingDir = Effects.inputDir;
               this.setFlag(1073872896);
            }

            if (Effects.pressed(12)) {
               this.setFlag(1073742336);
            }
         }

         if (this.hasFlag(1073872896)) {
            // Both releases need the release flag. Tick 9 with flag 1073750016 restarts the timer
            // in state 36, so the tick-12 release is not reached in that cycle.
            if (this.stateTimer == 9 && this.hasFlag(1073750016)) {
               this.stateTimer = 0;
               this.clearFlag(1140850688);
               this.nextState = 36;
            }

            if (this.stateTimer == 12) {
               this.clearFlag(1140850688);
               this.nextState = 35;
               this.stateTimer = 0;
               // A pendingDir of 1 becomes 32 with the facing flag set and 64 without; 32 moves x
               // down by one and a half tile widths and any other value moves it up, with a turn
               // first when needed.
               int dir = this.pendingDir;
               if (dir == 1) {
                  if (this.hasFlag(-2147483647)) {
                     dir = 32;
                  } else {
                     dir = 64;
                  }
               }

               if (dir == 32 != this.hasFlag(-2147483647)) {
                  this.turnAround();
               }

               this.posX += (dir == 32 ? -TileMap.tileWidth * 3 / 2 : TileMap.tileWidth * 3 / 2) << 8;
               this.setFlag(1090519040);
            }
         }

         // A pending turn at tick 18 restarts state 34 facing the other way.
         if (this.stateTimer == 18 && this.hasFlag(1073742336)) {
            this.clearFlag(1073742336);
            this.turnAround();
            this.setState(34);

            // The pose is advanced 6 animation steps, or 18 in slow motion, so the
            // turnaround frame appears at once.
            for(step = 0; step < 6 * (Scene.slowMotion ? 3 : 1); ++step) {
               this.animate();
            }
         }

         // Dropping puts the player's hitbox top one unit below the bar's hitbox bottom; with
         // autoLetGo this key is ignored.
         if (Effects.pressed(2) && !this.autoLetGo) {
            this.setSubState(6);
            this.setState(9);
            this.posY += this.grabbed.hitbox[3] + 1 - this.hitbox[1] << 8;
         }
         break;
      case 35:
         if (this.stateTimer > 12) {
            this.checkInteractions();
         }

         if (this.hasFlag(1207959552)) {
            this.setSubState(6);
            this.nextState = 10;
         }
         break;
      case 36:
         if (this.stateTimer > 9) {
            this.checkInteractions();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Sub-state 17, entered from running at a ladder: reaching a ledge starts a hang, a ceiling
    * ends in a fall, and flag 1207959552 leads to sub-state 18 with state 15.
    */
   public void updateWallRun() {
      Scene.commitPending(0);
      if (Actor.ledgeUp) {
         this.posX = Actor.ledgeX;
         this.posY = Actor.ledgeY;
         this.setSubState(16);
         this.nextState = 11;
         this.clearFlag(1073774592);
      } else if (Actor.ceilingHit) {
         this.setSubState(6);
         this.changeStateAnchored(9, (short)8, (short)-1);
      } else if (this.hasFlag(1207959552)) {
         this.setSubState(18);
         this.nextState = 15;
      }

   }

   /**
    * Sub-state 21: for the first 12 ticks scaled by tickStep a slot 4 grab is tried without a key
    * press. Otherwise tryRecover may switch to a rope, ground or fall, and failing that the player
    * falls once key 1 and the forward attack key are both released or flag 1207959552 is set.
    */
   public void updateWallClimb() {
      if (this.grabbed != null) {
         this.setSubState(19);
      } else {
         this.setFlag(1073758208);
         if (!(this.stateTimer < this.tickStep() * 12) || !this.tryGrab(16)) {
            this.clearFlag(1073758208);
            if (!this.tryRecover() && (!Effects.held(1 | this.attackKeyMask(true)) || this.hasFlag(1207959552))) {
               // velX is halved (6.0 becomes 3.0) and upward velY dropped to 0; both are saved and
               // written back after setSubState(6), so the fall starts from these values.
               int halfVelX = this.velX >>= 1;
               int fallVelY = this.velY > 0 ? this.velY : 0;
               this.setSubState(6);
               this.collisionFlags |= 8;
               this.velX = halfVelX;
               this.velY = fallVelY;
            }
         }
      }
   }

   /**
    * Returns false only when ladderFound holds without a ceiling hit or edgeLeft and no ground is
    * near, leaving the caller's mode in place. Otherwise it has switched to a rope hold (27), a
    * landing (22) or a fall with state 10.
    */
   public boolean tryRecover() {
      if (this.ropeNear != null && this.ropeNear.state == 2) {
         this.posX = this.ropeNear.posX;
         this.posY = this.ropeNear.posY;
         this.setSubState(27);
         return true;
      } else if (Actor.ladderFound && !Actor.ceilingHit && !Actor.edgeLeft) {
         if (!Actor.solidNear) {
            return false;
         } else {
            this.setSubState(22);
            this.changeStateAnchored(this.nextState, (short)-1, (short)3);
            return true;
         }
      } else {
         this.setSubState(6);
         this.nextState = 10;
         return true;
      }
   }

   /**
    * Sub-state 16: losing the ledge or key 2 falls; key 1 or a cleared flag 1073774592 climbs up
    * in state 12; the backward attack key jumps away.
    */
   public void updateLedgeHang() {
      Scene.commitPending(0);
      if (!Actor.ledgeUp) {
         this.setSubState(6);
         this.changeStateAnchored(9, (short)8, (short)3);
      } else if (Effects.pressed(2)) {
         this.setSubState(6);
         this.changeStateAnchored(9, (short)8, (short)3);
         this.clearFlag(1073774592);
      } else if (Effects.pressed(1) || !this.hasFlag(1073774592)) {
         this.setSubState(15);
         this.setFlag(1140850688);
         this.nextState = 12;
         this.clearFlag(1073774592);
      } else if (Effects.pressed(this.attackKeyMask(false))) {
         this.setSubState(18);
         this.nextState = 15;
         this.setFlag(1073742080);
         this.clearFlag(1073774592);
      }

   }

   /**
    * Leaves the level by switching the game to state 13; reached from deadly ground and at the end
    * of the death sequence.
    */
   public void returnToMenu() {
      Game.changeState(13);
   }

   /**
    * Sub-states 0 and 22. The checks run in priority order, and most return once one takes effect:
    * idle timeout, slot 0 grab, falling off, ledge drop, turn or push, run, jumps, block, throw or
    * attack, crouch, and the end of a landing.
    */
   public void updateWalk() {
      int nearTarget = this.leftTarget == null && this.rightTarget == null ? 0 : 1;
      Actor behind;
      if (this.hasFlag(-2147483647)) {
         behind = this.rightTarget;
      } else {
         behind = this.leftTarget;
      }

      Actor ahead;
      if (this.hasFlag(-2147483647)) {
         ahead = this.leftTarget;
      } else {
         ahead = this.rightTarget;
      }

      // 150 ticks with no target switch to idle state 0; the checks below can still override it.
      if (this.stateTimer >= 150 && nearTarget == 0) {
         this.nextState = 0;
      }

      if (this.tryGrab(1)) {
         return;
      }

      // With no ground near, the player steps 16 units in the direction of motion, or toward an
      // open tile when standing still, then falls.
      if (!Actor.solidNear && !airborne) {
         if (this.velX != 0) {
            this.posX += 16 * (this.velX > 0 ? 1 : -1) << 8;
         } else {
            // step off toward the side whose tile below is open
            this.getHitbox(1, rectA);
            rectA[3]++;
            int row = rectA[3] / TileMap.tileHeight;
            int column = (rectA[0] + rectA[2]) / 2 / TileMap.tileWidth;
            int tileIndex = row * TileMap.columns + column;
            // The tile right of the one below the hitbox centre decides: a value below 9 steps 16
            // units (4096 >> 8) toward positive x, else 16 units the other way.
            if (TileMap.tiles[tileIndex + 1] < 9) {
               this.posX += 4096;
            } else {
               this.posX -= 4096;
            }
         }

         this.setSubState(6);
         this.setState(9);
         return;
      }

      if (Actor.ledgeDown && !Actor.groundAtCenter) {
         this.setFacing(Actor.ledgeDir);
         this.posX = Actor.ledgeStopX;
         this.posY = Actor.ledgeStopY;
         this.nextState = 13;
         this.setSubState(15);
         this.setFlag(1140850688);
         this.setFlag(1073774592);
         return;
      }

      // The backward key pushes a target ahead in sub-state 28, or turns when there is none; a
      // landing in sub-state 22 ignores it.
      if (Effects.pressed(this.directionKey(false)) && this.subState != 22) {
         if (ahead != null) {
            this.setSubState(28);
         } else {
            this.turnAround();
         }
         return;
      }

      if (Effects.held(this.directionKey(true))) {
         this.setSubState(1);
         this.clearFlag(1140850688);
         this.nextState = 3;
         return;
      }

      if (Effects.pressed(this.attackKeyMask(false))) {
         this.setSubState(4);
         this.turnAround();
         this.setFlag(1140850688);
         return;
      }

      if (Effects.pressed(this.attackKeyMask(true))) {
         this.setSubState(4);
         this.setFlag(1140850688);
         return;
      }

      // Key 1 with a target ahead enters the block without returning, so the checks below still
      // run on this tick.
      if ((Effects.pressed(1) || Effects.held(1)) && ahead != null) {
         this.setSubState(29);
      }

      if (Effects.pressed(1) && ahead == null) {
         this.setSubState(4);
         this.setFlag(1140850688);
         return;
      }

      if (Effects.pressed(16384)) {
         // A throw needs a grapple target facing the player's way that has not yet spawned its
         // child; otherwise key 16384 starts an attack.
         if (this.grappleTarget != null && this.grappleTarget.facing() == this.facing() && !this.grappleTarget.childSpawned) {
            this.setSubState(30);
         } else {
            this.setSubState(2);
         }
         return;
      }

      if (Effects.pressed(2)) {
         // Key 2 lowers over a nearby ledge when at most one edge flag is set, and crouches
         // otherwise.
         if (Actor.ledgeDown && (!Actor.edgeLeft || !Actor.edgeRight)) {
            this.setFacing(Actor.ledgeDir);
            this.posX = Actor.ledgeStopX;
            this.posY = Actor.ledgeStopY;
            this.nextState = 13;
            this.setSubState(15);
            this.setFlag(1140850688);
            this.setFlag(1073774592);
         } else {
            this.setSubState(5);
         }
         return;
      }

      if (this.subState == 22 && this.hasFlag(1207959552)) {
         this.setSubState(0);
      }

      // State 31, the stop after a run, returns to state 1 once flag 1207959552 is set.
      if (this.state == 31 && this.hasFlag(1207959552)) {
         this.nextState = 1;
      }
   }

   /**
    * Sub-state 30: the backward key cancels and turns, the forward key cancels into a run,
    * otherwise presses build throwCharge; each exit clears throwCharge and flag -2147483640 on the
    * projectile.
    */
   public void updateAimingThrow() {
      if (Effects.pressed(this.directionKey(false))) {
         this.setSubState(0);
         this.turnAround();
         this.throwCharge = 0;
         this.projectile.clearFlag(-2147483640);
      } else if (Effects.held(this.directionKey(true))) {
         this.setSubState(1);
         this.clearFlag(1140850688);
         this.nextState = 3;
         this.projectile.clearFlag(-2147483640);
         this.throwCharge = 0;
      } else {
         // Each press adds 7 and each tick takes 1, clamped to 0..40: pressing every other tick
         // gives 6, 5, 11, 10 and so on, reaching the cap on tick 15.
         if (Effects.pressed(16384)) {
            this.throwCharge += 7;
         }

         --this.throwCharge;
         this.throwCharge = Math.max(0, this.throwCharge);
         this.throwCharge = Math.min(maxThrowCharge, this.throwCharge);
         // Aiming ends once the grapple target has spawned its child.
         if (this.grappleTarget.childSpawned) {
            this.setSubState(0);
            this.throwCharge = 0;
            this.projectile.clearFlag(-2147483640);
         }

      }
   }

   /**
    * Sub-state 5: the same ledge and edge checks as walking; in state 8, keys 1, 32 or 64 stand up
    * if no ceiling is hit, forward moves to state 14, backward turns, and key 16384 attacks if no
    * ceiling is hit.
    */
   public void updateCrouching() {
      if (Actor.ledgeDown && !Actor.groundAtCenter) {
         this.setFacing(Actor.ledgeDir);
         this.posX = Actor.ledgeStopX;
         this.posY = Actor.ledgeStopY;
         this.nextState = 13;
         this.setSubState(15);
         this.setFlag(1140850688);
         this.setFlag(1073774592);
      } else if (!Actor.solidNear && !this.airborne) {
         this.setSubState(6);
         this.setState(9);
         this.posX += 16 * this.facing() << 8;
      } else {
         if (this.state != 8) {
            // State 14 returns to state 8 once flag 1207959552 is set.
            if (this.state == 14 && this.hasFlag(1207959552)) {
               this.nextState = 8;
            }
         } else if (Effects.pressed(97)) {
            Scene.commitPending(0);
            if (!Actor.ceilingHit) {
               this.setSubState(0);
            }
         } else if (Effects.pressed(this.directionKey(true))) {
            this.nextState = 14;
         } else if (Effects.pressed(this.directionKey(false))) {
            this.turnAround();
         } else if (Effects.pressed(16384) && !Actor.ceilingHit) {
            this.setSubState(2);
         }

      }
   }

   /**
    * Sub-state 1: the ledge check comes first, then the ladder, the edge, the jump keys and
    * finally stopping when the forward key is released.
    */
   public void updateRunning() {
      if (Actor.ledgeDown && !Actor.groundAtCenter) {
         this.setFacing(Actor.ledgeDir);
         this.posX = Actor.ledgeStopX;
         this.posY = Actor.ledgeStopY;
         this.nextState = 13;
         this.setSubState(15);
         this.setFlag(1140850688);
         this.setFlag(1073774592);
      } else if (Actor.ladderAhead && Effects.held(this.directionKey(true))) {
         this.setSubState(17);
         // Lines up x so the player's x plus hitbox[8] lands on ladderX.
         this.posX = Actor.ladderX - (this.hitbox[8] << 8);
         this.changeStateAnchored(22, (short)8, (short)-1);
      } else if (!Actor.solidNear && !this.airborne) {
         this.setSubState(6);
         this.setState(9);
         this.posX += 16 * this.facing() << 8;
      } else if (Effects.pressed(1) || Effects.pressed(this.attackKeyMask(true))) {
         this.setSubState(4);
         this.setFlag(1140850688);
      } else {
         // Flag 1073807360 latches once flag 1207959552 is seen while running; stopping then plays
         // state 31, which updateWalk turns back into state 1.
         if (this.hasFlag(1207959552)) {
            this.setFlag(1073807360);
         }

         if (!Effects.held(this.directionKey(true))) {
            if (this.hasFlag(1073807360)) {
               this.setSubState(0);
               this.nextState = 31;
               this.clearFlag(1073807360);
            } else {
               this.setSubState(0);
            }

         }
      }
   }

   /**
    * Sub-state 8: states 42 and 47 return to the rope climb or the horizontal swing, and other
    * states return to crouching (from 28) or walking once flag 1207959552 is set.
    */
   public void updateHurt() {
      boolean finished = this.hasFlag(1207959552);
      switch(this.state) {
      case 42:
         if (finished) {
            this.setSubState(20);
         }
         break;
      case 47:
         if (finished) {
            this.setSubState(34);
         }
         break;
      default:
         if (Actor.ledgeDown && !Actor.groundAtCenter) {
            this.setFacing(Actor.ledgeDir);
            this.posX = Actor.ledgeStopX;
            this.posY = Actor.ledgeStopY;
            this.nextState = 13;
            this.setSubState(15);
            this.setFlag(1140850688);
            this.setFlag(1073774592);
            return;
         } else if (!Actor.solidNear && !this.airborne) {
            this.setSubState(6);
            this.setState(9);
            this.posX += 16 * this.facing() << 8;
            return;
         } else if (finished) {
            if (this.state == 28) {
               this.setSubState(5);
            } else if (this.state == 47) {
               this.setSubState(34);
            } else {
               this.setSubState(0);
            }
         }
      }

      // Bits 24 and 25 hold the camera on its current target for this tick; the early returns
      // above skip it.
      this.cameraHint |= 50331648;
   }

   /**
    * Sub-state 4: state 4 moves to 5 once flag 1207959552 is set; states 5 and 6 run the airborne
    * checks and a ladder catch.
    */
   public void updateJumping() {
      switch(this.state) {
      case 4:
         if (this.hasFlag(1207959552)) {
            this.nextState = 5;
         }

         return;
      case 5:
      case 6:
         this.setFlag(1140850688);
         if (this.checkInteractions()) {
            return;
         }

         // Holding key 1 or the forward attack key beside a ladder while not descending (velY <=
         // 0) starts a wall climb.
         if (Effects.held(1 | this.attackKeyMask(true)) && Actor.ladderFound && this.velY <= 0) {
            this.setSubState(21);
            return;
         }

         if (Actor.ceilingHit) {
            this.setSubState(6);
            this.nextState = 9;
         }

         if (Actor.solidNear) {
            this.setSubState(0);
            this.nextState = 1;
            this.clearFlag(1140850688);
         }
      default:
      }
   }

   /**
    * Returns true when the hit switched the mode; returns false when ignored (sub-states 12, 8,
    * 32, 6 and 15, or invulnerable) and when a landing in sub-state 22 only loses health.
    */
   public boolean hurt(Actor attacker, int amount) {
      if (this.subState != 12 && this.subState != 8 && this.subState != 32 && this.subState != 6 && this.subState != 15 && !this.invulnerable) {
         // Blocking takes no damage and no invulnerability, only state 24.
         if (this.subState == 29) {
            this.nextState = 24;
            this.setState(24);
            return true;
         } else {
            this.health -= amount;
            this.invulnerable = true;
            flashTimer = flashDuration;
            // Health is already lowered here, so a landing hit can leave zero or negative health;
            // setSubState(22) then checks health itself.
            if (this.subState == 22) {
               return false;
            } else if (this.health <= 0) {
               if (this.subState == 30) {
                  this.throwCharge = 0;
                  this.projectile.clearFlag(-2147483640);
               }

               // A death while hanging from a ledge waits in sub-state 32 for ground before the
               // death sequence.
               if (this.subState == 16) {
                  this.setSubState(32);
                  return true;
               } else {
                  this.setSubState(12);
                  // prevSubState is read after setSubState(12) to pick the death state: 34 gives
                  // 48 and 20 gives 43, restoring their camera hints, and anything else gives 29.
                  if (this.prevSubState == 34) {
                     this.setState(48);
                     this.defaultHint = 1542;
                  } else if (this.prevSubState == 20) {
                     this.setState(43);
                     this.defaultHint = 2055;
                  } else {
                     this.setState(29);
                  }

                  this.setFlag(1140850688);
                  return true;
               }
            } else {
               if (this.subState == 30) {
                  this.throwCharge = 0;
                  this.projectile.clearFlag(-2147483640);
               }

               // A surviving hit enters sub-state 8, with the reaction chosen from prevSubState:
               // crouch 28, ledge hang falls, swing 47, rope climb 42, jump or fall 26, others 26.
               this.setSubState(8);
               if (this.prevSubState == 5) {
                  this.setState(28);
                  return true;
               } else if (this.prevSubState == 16) {
                  this.setSubState(6);
                  this.changeStateAnchored(9, (short)8, (short)3);
                  return true;
               } else if (this.prevSubState == 34) {
                  this.setState(47);
                  return true;
               } else if (this.prevSubState == 20) {
                  this.setState(42);
                  return true;
               } else if (this.prevSubState == 4 || this.prevSubState == 6) {
                  this.clearFlag(1107296256);
                  this.setState(26);
                  return true;
               } else {
                  // A kind 22 attacker in state 2 also knocks the player 8 units per tick away
                  // from it (8 << 8 in fixed point).
                  if (attacker.kind == 22 && attacker.state == 2) {
                     if (this.prevSubState == 4 || this.prevSubState == 6) {
                        this.velX = 8 * -this.facing() << 8;
                        this.velY = -1792;
                        this.accelY = 768;
                        this.clearFlag(1107296256);
                        return true;
                     }

                     this.setState(26);
                     this.velX = 8 * (attacker.posX - this.posX > 0 ? -1 : 1) << 8;
                  } else {
                     this.setState(26);
                  }

                  return true;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Example: 4 hits raise level 0 to 1 and 24 hits reach 6; 130 calls later level and hits reset,
    * whatever hits land meanwhile, since hits at the cap do not restart comboIdle.
    */
   public void updateCombo() {
      if (comboHits >= comboWindow && comboLevel < comboMax) {
         comboHits = 0;
         comboLevel = Math.min(comboMax, comboLevel + 1);
         if (comboLevel == comboMax) {
            comboIdle = 0;
         }
      }

      if (comboLevel == comboMax) {
         ++comboIdle;
         if (comboIdle >= comboResetTicks) {
            comboLevel = 0;
            comboHits = 0;
         }

      }
   }

   /**
    * Sub-state 2: each tick can hit a neighbour for 10; when flag 1207959552 is set the chain
    * continues only with a live facing-side target and a press inside the chainTimer window, and
    * otherwise returns to walking.
    */
   public void updateAttacking() {
      Actor target;
      if (this.hasFlag(-2147483647)) {
         target = this.nearestLeft;
      } else {
         target = this.nearestRight;
      }

      if (this.hitTargetNearby(10)) {
         this.setFlag(1074266112);
         ++comboHits;
         // The effect is placed at the middle of the target's hitbox height: (top + bottom) << 7
         // is half their sum in fixed point.
         Actor.spawn(12, 0, this.hitTarget.posX, this.hitTarget.posY + (this.hitTarget.hitbox[1] + this.hitTarget.hitbox[3] << 7), this.facing() == -1);
      }

      if (this.hasFlag(1207959552)) {
         // The chain goes on only with a live target and with the action key pressed during the
         // chainTimer window (flag 1082130432).
         if (target != null && target.health > 0 && this.hasFlag(1082130432)) {
            // Against kind 2, 64 leads to 65 and puts the target in state 27; from 65 a full combo
            // throws it in state 66, otherwise the chain ends.
            if (target.kind == 2) {
               if (this.state == 64) {
                  this.nextState = this.state + 1;
                  this.resetAttackTimer();
                  target.setState(27);
               } else if (this.state == 65) {
                  if (comboLevel == comboMax) {
                     this.nextState = this.state + 1;
                     this.setFlag(1107296256);
                     this.setState(this.state + 1);
                     target.setFlag(1107296256);
                     target.changeStateAnchored(29, (short)9, (short)-1);
                     this.collisionFlags = 0;
                     this.posX = this.alignFrontX(target);
                  } else {
                     this.setSubState(0);
                  }
               }
            } else if (this.state == 58) {
               this.nextState = 59;
               this.resetAttackTimer();
            } else if (this.state == 59) {
               if (this.hasFlag(1074266112)) {
                  if (target.kind == 1) {
                     if (comboLevel == comboMax) {
                        this.nextState = 60;
                        target.setSubState(7);
                        target.setState(5);
                        target.setFlag(1140850688);
                        this.posX = this.alignFrontX(target);
                        Actor.spawn(14, 0, this.posX, this.posY, this.facing() == -1);
                     } else {
                        this.nextState = 65;
                     }
                  } else if (target.kind == 3) {
                     if (comboLevel == comboMax) {
                        this.nextState = 60;
                        target.setState(42);
                        target.setFlag(1140850688);
                        this.posX = this.alignFrontX(target);
                        Actor.spawn(14, 0, this.posX, this.posY, this.facing() == -1);
                     } else {
                        this.nextState = 65;
                     }
                  } else if (target.kind == 29 || target.kind == 28 || target.kind == 25 || target.kind == 30) {
                     this.nextState = 65;
                  }
               } else {
                  this.setSubState(0);
               }
            } else if (this.state == 65) {
               this.setSubState(0);
            }
         } else if (this.state == 66) {
            this.changeStateAnchored(1, (short)8, (short)-1);
            this.setSubState(0);
         } else {
            this.setSubState(0);
         }

         // Hit and chain flags are cleared so the next attack step starts without them.
         this.clearFlag(1074266112);
         this.clearFlag(1082130432);
      }
   }

   /**
    * Horizontal gap between the two hitboxes in whole units, negative when they overlap: this at x
    * 100 with hitbox[2] 10 and other at 150 with hitbox[0] -10 gives 140 - 110 = 30.
    */
   public int edgeBetween(Actor other) {
      return this.posX < other.posX ? (other.posX >> 8) + other.hitbox[0] - ((this.posX >> 8) + this.hitbox[2]) : (this.posX >> 8) + this.hitbox[0] - ((other.posX >> 8) + other.hitbox[2]);
   }

   /**
    * Opens a 6-tick chain window, drops any earlier chain request and restarts the state's timer.
    */
   public void resetAttackTimer() {
      this.chainTimer = 6;
      this.clearFlag(1082130432);
      this.stateTimer = 0;
   }

   /**
    * Only the first overlapping target is damaged, with the left one checked first; it is kept in
    * hitTarget.
    */
   public boolean hitTargetNearby(int damage) {
      // The player's hitbox 2 is tested against each neighbour's hitbox 1; the return value is the
      // neighbour's hurt result, not the overlap itself.
      this.getHitbox(2, rectA);
      if (this.nearestLeft != null) {
         this.nearestLeft.getHitbox(1, rectB);
         if (Scene.intersects(rectA, rectB)) {
            this.hitTarget = this.nearestLeft;
            return this.nearestLeft.hurt(this, damage);
         }
      }

      if (this.nearestRight != null) {
         this.nearestRight.getHitbox(1, rectB);
         if (Scene.intersects(rectA, rectB)) {
            this.hitTarget = this.nearestRight;
            return this.nearestRight.hurt(this, damage);
         }
      }

      return false;
   }

   /**
    * Key mask for forward or backward: forward is 8 with flag -2147483647 clear and 4 with it set,
    * and in free movement key 4 lowers x while key 8 raises it.
    */
   public int directionKey(boolean forward) {
      return forward ^ this.hasFlag(-2147483647) ? 8 : 4;
   }

   /**
    * Same mapping for the attack keys: forward is 64 with the flag clear and 32 with it set, which
    * agrees with the bar release, where 32 moves x down.
    */
   public int attackKeyMask(boolean forward) {
      return forward != this.hasFlag(-2147483647) ? 64 : 32;
   }
}
