import javax.microedition.lcdui.Graphics;

public class Actor
{
	// Positions and velocities are fixed point values with 8 fraction bits.
	public int poolSlot;
	/**
	 * Index of the actor's record in Scene's object data, or negative when it has none; readVar,
	 * writeVar, inZone and the camera zone go through it.
	 */
	public int objectIndex;
	/**
	 * Selects the branch in init, update, hurt and paint, and indexes Game's per-kind tables.
	 */
	public int kind;
	public int posX;
	public int posY;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int drawOrder;
	/**
	 * Advanced by tickStep, 3 per call normally and 1 in slow motion, so a threshold of 36 is 12
	 * normal calls. A few places add 1 per call instead.
	 */
	public int stateTimer;
	/**
	 * Scratch for the state machines: copied from state at the top of an update, possibly changed,
	 * and applied with setState only when it differs.
	 */
	public int nextState;
	/**
	 * Higher-level mode used by kinds 1, 29 and 30 next to state. setSubState records the old
	 * value in prevSubState; direct assignments do not.
	 */
	public int subState;
	public int prevSubState;
	public short health;
	public boolean invulnerable;
	/**
	 * Pixel offsets from the position, rebuilt by updateHitbox. Entries 0 to 3 are the body box
	 * (left, top, right, bottom), 4 to 7 the attack box, 8 the body edge on the facing side and 9
	 * the edge behind.
	 */
	public short[] hitbox = new short[10];
	public short knockX;
	public short knockY;
	/**
	 * For kind 27, keeps the bullet alive off screen; a gunner sets it on shots aimed at its
	 * partner.
	 */
	public boolean carried;
	public boolean childSpawned;
	public boolean attacking;
	/**
	 * For kinds 26 and 27, the only actor the hook or bullet can hit; with null they look for
	 * other victims.
	 */
	public Actor target;
	public Actor parent;
	public boolean hidden;
	public short boundLeft;
	public short boundRight;
	/**
	 * Static goal flags raised by updateTrigger on certain levels; goalByTime also starts the
	 * kind-30 entrance.
	 */
	public static boolean goalByDistance;
	public static boolean goalByTime;
	public boolean lostTarget;
	public boolean counterReady;
	/**
	 * Shared by all kind-30 actors: finished attacks counted by updateBoss, with -1 marking a leap
	 * the combo started.
	 */
	public static int comboCount;
	/**
	 * Counts hits taken by kind 30 while cooldownTimer stays positive; each hit reloads the timer
	 * to cooldownMax and four hits in a row arm counterReady.
	 */
	public static int hitCount;
	public static int cooldownTimer;
	public static int cooldownMax = 40;
	public Actor spawnedChild;
	public Actor secondChild;
	/**
	 * System.currentTimeMillis when the kind-31 fight started; paint and updateBossController
	 * measure timeLimit, 120000 ms or two minutes, from it.
	 */
	public static long phaseStart;
	public static long timeLimit = 120000L;
	public int spawnTimer;
	public boolean retreating;
	public Actor partner;
	/**
	 * Index into Game.sprites, or negative for an actor that is never animated or drawn.
	 */
	public int frameSet;
	public int state;
	public int frameIndex;
	public int frameTick;
	public static boolean goalByHeight;
	/**
	 * When positive, paint shows a ten-minute countdown measured from it.
	 */
	public static long levelStart;
	/**
	 * Pushback left by resolveCollision, in fixed point.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Scratch rectangles shared by all actors and helpers. inZone, overlaps, getLinked and others
	 * write rectA and rectB, so a value there is only good until the next such call.
	 */
	public static short[] rectA = new short[4];
	public static short[] rectB = new short[4];
	public static short[] spareRect = new short[4];
	public static short[] clipRect = new short[4];
	public static short[] movedRect = new short[4];
	/**
	 * Inputs for scanTiles, filled by resolveCollision: the start cell, the cell step from one
	 * tile line to the next, the step along a line, the cells per line and the lines to test.
	 */
	public static int sweepDir;
	public static int sweepStep;
	public static int sweepCount;
	public static int sweepLength;
	public static int sweepStart;
	/**
	 * Results of the last probe call, shared by every actor and cleared at the start of each
	 * probe.
	 */
	public static boolean deadlyGround;
	public static boolean wallLeft;
	public static boolean wallRight;
	public static boolean ceilingHit;
	public static boolean solidNear;
	public static boolean groundAtCenter;
	public static boolean edgeLeft;
	public static boolean edgeRight;
	public static boolean wallAtFeet;
	public static boolean ledgeUp;
	public static boolean ceilingAhead;
	/**
	 * Ledge and ladder coordinates are fixed point world positions.
	 */
	public static int ledgeX;
	public static int ledgeY;
	public static boolean ledgeDown;
	public static int ledgeStopX;
	public static int ledgeStopY;
	public static int ledgeDir;
	public static int ceilingY;
	public static boolean ladderFound;
	public static int ladderX;
	public static boolean hazardBelow;
	public static boolean ladderAhead;
	/**
	 * Bit set read through hasFlag, setFlag and clearFlag. Bits used here: 0x1 faces left, 0x2
	 * removed, 0x8 set by spawn and by bind without an object, 0x10 removed permanently, 0x80
	 * blocks detach, 0x02000000 lets setState load animation velocity, 0x04000000 holds the last
	 * frame, 0x08000000 means the animation finished.
	 */
	public int statusFlags;

	/**
	 * Resets motion and per-kind fields from the current kind and state. It runs after bind or
	 * spawn has set kind, state and position, and again from updateDropper after a kind change.
	 */
	public void init()
	{
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.drawOrder = Game.typeDrawOrder[this.kind];
		this.stateTimer = 0;
		this.spawnTimer = 0;
		// Setting bit 0x02000000 makes the setState below load the animation's velocities.
		this.setFlag(1107296256);
		this.invulnerable = false;
		this.knockX = 0;
		this.knockY = 0;
		// goalByHeight is static, so initializing any actor clears it for all.
		goalByHeight = false;
		this.setState(this.state);
		switch (this.kind) {
		case 1:
			this.setSubState(1);
			// Health comes from entry 14 of the object record; dropBy(15360) moves the actor down
			// by up to 60 pixels through tile collision.
			this.health = readVar(16398);
			dropBy(15360);
			this.partner = null;
			this.retreating = false;
			break;
		case 2:
			this.health = readVar(16398);
			dropBy(15360);
			break;
		case 3:
			this.health = readVar(16398);
			dropBy(15360);
			this.partner = null;
			break;
		case 4:
			// Health is in entry 16 for this kind, and entry 14 names the object whose rectangle
			// limits the drop.
			this.health = readVar(16400);
			// Kind 4 keeps its object rectangle's bottom in boundRight; updateDropper compares posY
			// against it.
			Scene.readBounds(readVar(16398), rectA);
			this.boundRight = rectA[3];
			break;
		case 5:
			// Health is in entry 15; entry 14 names the object whose left and right edges become
			// the patrol range.
			this.health = readVar(16399);
			Scene.readBounds(readVar(16398), rectA);
			this.boundLeft = rectA[0];
			this.boundRight = rectA[2];
			break;
		case 9:
			this.childSpawned = false;
			this.attacking = false;
			break;
		case 19:
		case 35:
			// Kinds 19 and 35 write tile 11 under their body box, a type that probe and scanTiles
			// treat as blocking; updateBlock clears it later.
			getHitbox(1, rectA);
			fillTiles(rectA, 11, true);
			break;
		case 22:
			lostTarget = false;
			break;
		case 25:
			health = readVar(16398);
			break;
		case 26:
			target = null;
			parent = null;
			break;
		case 27:
			target = null;
			carried = false;
			break;
		case 28:
			health = readVar(16398);
			break;
		case 29:
			setSubState(1);
			health = readVar(16398);
			dropBy(15360);
			break;
		case 30:
			// Kind 30 starts in subState 13, waiting for goalByTime, and resets the static
			// counters shared by all kind-30 actors.
			this.setSubState(13);
			comboCount = 0;
			hitCount = 0;
			cooldownTimer = 0;
			this.health = readVar(16398);
			break;
		case 31:
			spawnedChild = null;
			secondChild = null;
			health = readVar(16398);
			phaseStart = 0;
			break;
		case 32:
		case 33:
		case 34:
			goalByDistance = false;
			goalByTime = false;
			levelStart = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Writes a rectangle into entries 10 to 13 of the object record; getLinked uses it to place an
	 * object it loads.
	 */
	public void storeRect(short[] rect)
	{
		writeVar((short) 16394, rect[0]);
		writeVar((short) 16395, rect[1]);
		writeVar((short) 16396, rect[2]);
		writeVar((short) 16397, rect[3]);
	}

	/**
	 * Returns the actor for a world object, loading it first if it has no actor slot. On load it
	 * can be placed relative to this actor's object rectangle. Returns null for a negative index or
	 * a failed load.
	 */
	public Actor getLinked(int index, boolean reposition)
	{
		if (index < 0) {
			return null;
		}
		// A negative slotIndex means the object has no actor yet, so it is loaded and placed; an
		// actor already loaded is returned without moving it.
		if (Scene.slotIndex[index] < 0) {
			Actor linked = Scene.get(index);
			if (linked == null) {
				return null;
			}
			Scene.readBounds(index, rectA);
			if (reposition) {
				Scene.readBounds(objectIndex, rectB);
				Scene.unionInto(rectA, rectB);
				linked.storeRect(rectA);
			}
			// The visibility mask is recomputed from the final rectangle.
			Scene.visibleMask[linked.objectIndex] = Scene.computeCellMask(rectA);
		}
		return Scene.slots[Scene.slotIndex[index]];
	}

	/**
	 * Takes the actor out of the pool by setting poolSlot to -1, without calling Scene. It refuses
	 * when already unpooled or when bit 0x80 is set, which blocks and checkpoints set.
	 */
	public boolean detach()
	{
		if (poolSlot < 0) {
			return false;
		}
		if (hasFlag(-2147483520)) {
			return false;
		}
		poolSlot = -1;
		return true;
	}

	/**
	 * Drops the player's nearestLeft and nearestRight links to this actor so they do not point at
	 * a freed one; trackNearest refills them.
	 */
	public void clearPlayerRefs()
	{
		if (Scene.player.nearestLeft == this) {
			Scene.player.nearestLeft = null;
		}
		if (Scene.player.nearestRight == this) {
			Scene.player.nearestRight = null;
		}
	}

	public void remove(boolean permanent)
	{
		if (poolSlot < 0) {
			return;
		}
		// Bit 0x2 makes bind refuse the record unless forced; bit 0x10 is added only for a
		// permanent removal.
		setFlag(-2147483646);
		if (permanent) {
			setFlag(-2147483632);
		}
		velX = 0;
		if (objectIndex >= 0) {
			// Stores the flags back into entry 2, keeping bits 0 to 11 and 28 to 29 (mask
			// 0x30000fff); bind reads them as the starting flags.
			writeVar((short) 16386, statusFlags & 0x30000fff);
		}
		// The next slot is read before free, so if Scene.cursor was on this slot it moves to the
		// following one instead of a freed entry.
		int index = poolSlot;
		int next = Scene.nextSlot[index];
		if (Scene.free(poolSlot) != null) {
			clearPlayerRefs();
			if (Scene.cursor == index) {
				Scene.cursor = next;
			}
		}
	}

	/**
	 * Runs one step of the kind's behaviour. Kinds without a case, such as 0, do nothing here.
	 */
	public void update()
	{
		switch (kind) {
		case 1:
			updateSoldier();
			break;
		case 2:
			updateGrunt();
			break;
		case 3:
			updateGunner();
			break;
		case 4:
			updateDropper();
			break;
		case 5:
			updatePatroller();
			break;
		case 7:
			updateCheckpoint();
			break;
		case 8:
			updateItem();
			break;
		case 9:
			updateGrapplePoint();
			break;
		case 10:
			updateBreakable();
			break;
		case 12:
			// Kind 12 lives for one pass of its animation and is removed when the finished bit
			// appears.
			if (hasFlag(1207959552)) {
				remove(false);
			}
			break;
		case 13:
			// Kind 13 sets itself as the player's grabbed actor while their bodies overlap;
			// nothing here clears it.
			if (Scene.player.grabbed != this && overlaps(Scene.player)) {
				Scene.player.grabbed = this;
			}
			break;
		case 14:
			// True only while the animation is on frame 0.
			Scene.signalOn = frameIndex < 1;
			if (hasFlag(1207959552)) {
				remove(false);
			}
			break;
		case 15:
			updateCameraZone();
			break;
		case 19:
		case 35:
			updateBlock();
			break;
		case 21:
			// Kind 21 offers itself as ropeNear while the player's body is inside its object
			// rectangle.
			if (inZone(Scene.player)) {
				Scene.player.ropeNear = this;
			}
			break;
		case 22:
			updateCrusher();
			break;
		case 24:
			updateHazard();
			break;
		case 25:
			// Kinds 25 and 28 share a loop: state 1 is a hit reaction that returns to 0 after its
			// animation, and state 2, set by hurt on death, removes the actor after its animation.
			if (health > 0) {
				trackNearest();
			}
			if (state == 1) {
				if (hasFlag(1207959552)) {
					state = 0;
				}
				break;
			}
			if (state == 2 && hasFlag(1207959552)) {
				remove(false);
			}
			break;
		case 26:
			updateHook();
			break;
		case 27:
			updateBullet();
			break;
		case 28:
			if (health > 0) {
				trackNearest();
			}
			if (state == 1) {
				if (hasFlag(1207959552)) {
					state = 0;
				}
				break;
			}
			if (state == 2 && hasFlag(1207959552)) {
				remove(false);
			}
			break;
		case 29:
			updateBrute();
			break;
		case 30:
			updateBoss();
			break;
		case 31:
			updateBossController();
			break;
		case 32:
		case 33:
		case 34:
			updateTrigger();
			break;
		default:
			break;
		}
	}

	/**
	 * While the player's position is inside the object rectangle, steers the camera and packs
	 * settings into player.cameraHint. Bit 1 of state locks the camera's x to this actor,
	 * otherwise entry 14 goes into bits 8 and up; bit 2 does the same for y, otherwise entry 15
	 * goes into the low bits. state itself lands in bits 24 and up, so state 3 locks both axes and
	 * adds 0x03000000.
	 */
	public void updateCameraZone()
	{
		Scene.readBounds(objectIndex, rectA);
		if (!Scene.containsPoint(rectA, Scene.player.posX >> 8, Scene.player.posY >> 8)) {
			return;
		}
		if ((state & 1) != 0) {
			Scene.setCameraTarget(posX >> 8, Scene.targetY);
		} else {
			Scene.player.cameraHint |= readVar(16398) << 8;
		}
		if ((state & 2) != 0) {
			Scene.setCameraTarget(Scene.targetX, posY >> 8);
		} else {
			Scene.player.cameraHint |= readVar(16399);
		}
		Scene.player.cameraHint |= state << 24;
	}

	/**
	 * Kind 27: with a target it can hit only that actor, otherwise only the player, for 10 damage,
	 * and it is removed on the hit.
	 */
	public void updateBullet()
	{
		if (target != null) {
			if (overlaps(target)) {
				target.hurt(this, 10);
				remove(false);
				return;
			}
		} else if (touchesPlayer()) {
			Scene.player.hurt(this, 10);
			remove(false);
			return;
		}
		// Leaving the screen removes the bullet unless carried is set.
		if (!onScreen() && !carried) {
			remove(false);
			return;
		}
		// Position moves by the velocity before acceleration is added, without tile collision.
		posX += scaled(velX);
		velX += scaled(accelX);
		posY += scaled(velY);
		velY += scaled(accelY);
		// Once acceleration turns velX against the facing, it is held at 0 instead of reversing.
		// Example: facing right, velX 256 and accelX -512 give -256, which is reset to 0.
		if (facing() * velX < 0) {
			velX = 0;
		}
	}

	/**
	 * Kind 8 covers short-lived effects and pickups. States 0, 1, 2, 6 and 7 are removed after one
	 * animation pass; states 3 and 4 wait for the player's body and act on touch.
	 */
	public void updateItem()
	{
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 7:
			if (hasFlag(1207959552)) {
				remove(false);
			}
			break;
		case 3:
			if (overlaps(Scene.player)) {
				spawn(8, 6, posX, posY, facing() == -1);
				// State 3 refills health to the maximum and leaves a kind-8 effect in state 6.
				Scene.player.health = Scene.player.maxHealth;
				remove(false);
			}
			break;
		case 4:
			if (overlaps(Scene.player)) {
				spawn(8, 6, posX, posY, facing() == -1);
				// State 4 raises upgradeLevel by one up to 5 and sets maxHealth to 100 plus 16 per
				// level, so level 5 gives 180.
				Player.upgradeLevel = Math.min(Player.upgradeLevel + 1, 6 - 1);
				Scene.player.maxHealth = (short) (100 + Player.upgradeLevel * 16);
				remove(false);
			}
			break;
		case 6:
			if (hasFlag(1207959552)) {
				remove(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Kind 9: while the player is in its rectangle it offers itself as grappleTarget, shows
	 * throwCharge as its frame and, once frame 4 has been held long enough, launches a kind-26
	 * hook.
	 */
	public void updateGrapplePoint()
	{
		// After a launch the point stays in state 4; updateHook clears childSpawned when entry 14
		// is nonzero, so that point can fire again.
		if (childSpawned) {
			setState(4);
			return;
		}
		if (inZone(Scene.player)) {
			Scene.player.grappleTarget = this;
			if (!attacking) {
				// Example: throwCharge 35 shows frame 3, and 40 to 49 gives frame 4, which starts
				// the launch.
				frameIndex = Scene.player.throwCharge / 10;
				updateHitbox();
			} else {
				frameIndex = 4;
			}
			if (frameIndex == 4) {
				attacking = true;
				// The launch waits until stateTimer reaches 21, seven normal calls or 21 in slow
				// motion; dropping below frame 4 resets it.
				stateTimer += tickStep();
				if (stateTimer >= 21) {
					// The hook starts 50 pixels ahead in the facing and 50 pixels up, facing the
					// same way.
					Actor hook = spawn(26, 6, posX + (50 * facing() << 8), posY - 12800, facing() == -1);
					if (hook != null) {
						childSpawned = true;
						setState(4);
						attacking = false;
						// Entry 15 names the object the hook must hit; it is loaded next to this
						// point if it has no actor.
						hook.target = getLinked(readVar(16399), true);
						hook.parent = this;
						// Entry 14 picks the throw: 0 gives 15 pixels per call across, 12 up and
						// gravity 3; anything else gives 9 across, 21 up and gravity 2.
						if (readVar(16398) == 0) {
							hook.velX = 3840 * facing();
							hook.velY = -3072;
							hook.accelY = 768;
						} else {
							hook.velX = 2304 * facing();
							hook.velY = -5376;
							hook.accelY = 512;
						}
						// Clearing the velocity bit keeps the hook's next setState from overwriting
						// the throw set above.
						hook.clearFlag(1107296256);
					}
				}
			} else {
				stateTimer = 0;
			}
		}
	}

	/**
	 * Kind 26 flies in state 6 and settles in state 7. Each call points the camera at it and sets
	 * cameraHint to 3 << 24, the value updateCameraZone writes for a zone with both axes locked.
	 */
	public void updateHook()
	{
		Scene.setCameraTarget(posX >> 8, posY >> 8);
		Scene.player.cameraHint = 50331648;
		// Bit 0x8 is cleared once state 7 has finished with a target; from then on the hook goes
		// as soon as the target leaves the pool.
		if (!hasFlag(-2147483640) && target != null && target.poolSlot == -1) {
			remove(false);
			target = null;
			if (parent.readVar(16398) != 0) {
				parent.childSpawned = false;
			}
		}
		if (state == 6) {
			if (target != null) {
				// With a target only that actor is hit: kinds 28 and 10 take 1000 damage, kind 10
				// also leaves a kind-10 effect in state 3 with the target's facing, and any target
				// shakes the screen 4 steps at amplitude 3.
				if (target.overlaps(this) && state == 6) {
					if (target.kind == 28) {
						target.hurt(this, 1000);
					} else if (target.kind == 10) {
						target.hurt(this, 1000);
						spawn(10, 3, posX, posY, target.hasFlag(-2147483647));
					}
					Scene.shakeSteps = 4;
					Scene.shakeAmp = 3;
					setState(7);
					return;
				}
			} else {
				// Without a target, the nearest actor matching typeMask[1] within two tile heights
				// is hit if the bodies overlap, unless it is another hook.
				Actor hit = findNearest(-1, Game.typeMask[1], TileMap.tileHeight * 2, 0, 0);
				if (hit != null && hit.kind != 26 && overlaps(hit)) {
					hit.hurt(this, 1000);
					if (hit.kind == 10) {
						spawn(10, 3, posX, posY, hit.hasFlag(-2147483647));
					}
					setState(7);
				}
			}
			Scene.commitPending(0);
			// The hook stops in state 7 when solidNear or wallLeft is set.
			if (solidNear | wallLeft) {
				setState(7);
				return;
			}
			posX += scaled(velX);
			velX += scaled(accelX);
			posY += scaled(velY);
			velY += scaled(accelY);
			// Falling speed is capped at 15 pixels per call.
			if (velY > 3840) {
				velY = 3840;
			}
		} else if (state == 7) {
			Actor hit = findNearest(-1, Game.typeMask[1], TileMap.tileHeight * 2, 0, 0);
			if (hit != null && hit.kind != 26 && overlaps(hit)) {
				hit.hurt(this, 1000);
				if (hit.kind == 10) {
					spawn(10, 3, posX, posY, hit.hasFlag(-2147483647));
				}
			}
			// At the end of the settle animation a hook without a target is removed; one with a
			// target clears bit 0x8 and waits for the target to go.
			if (hasFlag(1207959552)) {
				if (target == null) {
					remove(false);
					if (parent != null && parent.readVar(16398) != 0) {
						parent.childSpawned = false;
					}
					return;
				}
				clearFlag(-2147483640);
				return;
			}
		}
	}

	/**
	 * Kind 24 alternates on stateTimer: state 0 hurts an overlapping player for 30 units (10
	 * normal calls), then state 1 stays harmless and hidden for 150 units (50 normal calls).
	 */
	public void updateHazard()
	{
		stateTimer += tickStep();
		if (state == 1) {
			if (stateTimer >= 150) {
				setState(0);
				stateTimer = 0;
			}
		} else if (state == 0) {
			if (overlaps(Scene.player)) {
				Scene.player.hurt(this, 10);
				hidden = false;
			}
			if (stateTimer >= 30) {
				setState(1);
				stateTimer = 0;
				hidden = true;
			}
		}
	}

	/**
	 * Kind 10: hurt puts it in state 1; after that animation it plays state 2, and at the end of
	 * state 2 it clears the tiles under its body box and is removed. State 3 is removed after its
	 * animation.
	 */
	public void updateBreakable()
	{
		if (state == 1) {
			if (hasFlag(1207959552)) {
				setState(2);
			}
		} else if (state == 2) {
			if (hasFlag(1207959552)) {
				getHitbox(1, rectA);
				// fillTiles converts rectA to tile units in place, so rectA no longer holds pixels
				// after this.
				fillTiles(rectA, 10, false);
				remove(false);
			}
		} else if (state == 3 && hasFlag(1207959552)) {
			remove(false);
		}
	}

	/**
	 * Kinds 19 and 35. State 0, and for kind 19 states 2, 6 and 10, wait for the player to enter
	 * the rectangle and step on. State 1, and for kind 19 states 3, 7 and 11, set bit 0x80, count
	 * 18 calls, clear the tiles under the body box and step on. The last branch clears bits 0x8
	 * and 0x80 when the animation of state 2 (reached here only by kind 35) or of kind 19's states
	 * 4, 8 and 12 ends.
	 */
	public void updateBlock()
	{
		if ((state != 2 && state != 6 && state != 10 || kind != 19) && state != 0) {
			if ((state != 3 && state != 7 && state != 11 || kind != 19) && state != 1) {
				if (((state == 4 || state == 8 || state == 12) && kind == 19 || state == 2) && hasFlag(1207959552)) {
					clearFlag(-2147483640);
					clearFlag(-2147483520);
				}
			} else {
				setFlag(-2147483520);
				// The pre-increment counts 1 per call, so this takes 18 calls at any speed.
				if (++stateTimer >= 18) {
					stateTimer = 0;
					getHitbox(1, rectA);
					fillTiles(rectA, 11, false);
					setState(state + 1);
				}
			}
		} else if (inZone(Scene.player)) {
			setState(state + 1);
		}
	}

	/**
	 * Kind 2 state machine. A case may set nextState, which is applied once at the end and resets
	 * stateTimer; the actor then moves by its velocity without tile collision, after the terrain
	 * flags may have stopped it.
	 */
	public void updateGrunt()
	{
		stateTimer += tickStep();
		if (health > 0) {
			trackNearest();
			if (canSeePlayer()) {
				trackVisible();
			}
		}
		Player player = Scene.player;
		nextState = state;
		switch (state) {
		case 21:
			// State 21 starts an approach after more than 3 timer units once the player is
			// visible, alive and not in state 12.
			if (stateTimer > 3 && canSeePlayer() && player.state != 12 && player.health > 0) {
				nextState = 22;
			}
			break;
		case 22:
			if (canSeePlayer() && player.health > 0) {
				// The grab needs the bodies at most 1 pixel apart and the very same fixed point y;
				// a different y falls back to state 21.
				if (player.health > 0 && gapTo(player) <= 1) {
					if (posY == player.posY) {
						nextState = 23;
						invulnerable = true;
						// Clearing bit 0x04000000 lets the grab animation loop instead of holding
						// its last frame, so state 23 sees the finished bit once per loop.
						clearFlag(1140850688);
						// The player is turned toward this actor, put in state 57, and given this
						// actor as grabTarget.
						player.setFacing(hasFlag(-2147483647) ? 1 : -1);
						player.setSubState(31);
						player.setState(57);
						player.grabTarget = this;
						break;
					}
					nextState = 21;
				}
				break;
			}
			nextState = 21;
			break;
		case 23:
			// Each finished loop costs the player 2 health. The finished bit is cleared by hand
			// because state stays 23 and no setState clears it. Math.abs(nextInt() % 100) gives 0
			// to 99, so values above 85, about 14 in 100, break off into state 25.
			if (hasFlag(1207959552)) {
				player.health -= 2;
				clearFlag(1207959552);
				if (Math.abs(Scene.random.nextInt() % 100) > 85) {
					nextState = 25;
				}
			}
			// Losing sight ends the grab and releases the player's grabTarget.
			if (!canSeePlayer()) {
				nextState = 21;
				player.grabTarget = null;
			}
			break;
		case 25:
			if (touchesPlayer()) {
				player.hurt(this, 10);
			}
			if (hasFlag(1207959552)) {
				nextState = 21;
			}
			break;
		case 26:
			if (stateTimer > 45) {
				nextState = 21;
			}
			break;
		case 27:
			if (hasFlag(1207959552)) {
				nextState = 21;
			}
			break;
		case 29:
			if (hasFlag(1207959552)) {
				remove(false);
				return;
			}
			break;
		case 31:
			if (hasFlag(1207959552)) {
				invulnerable = false;
				nextState = 21;
			}
			break;
		case 32:
			if (frameIndex == 3) {
				spawn(8, 1, posX, posY, facing() == -1);
			}
			if (hasFlag(1207959552)) {
				nextState = 33;
			}
			break;
		case 33:
			// At the end of state 33 a grunt with health left recovers in state 31 while
			// invulnerable; one without is removed.
			if (hasFlag(1207959552)) {
				if (health > 0) {
					nextState = 31;
					invulnerable = true;
					break;
				}
				remove(false);
				return;
			}
			break;
		default:
			break;
		}
		if (nextState != state) {
			setState(nextState);
			stateTimer = 0;
		}
		// wallLeft and edgeLeft below are the shared statics, read straight after this call.
		Scene.commitPending(0);
		// Motion stops when wallLeft is set or edgeLeft is clear.
		if (wallLeft || !edgeLeft) {
			accelX = 0;
			velX = 0;
		}
		posX += scaled(velX);
		velX += scaled(accelX);
		posY += scaled(velY);
		velY += scaled(accelY);
	}

	/**
	 * Kind 5: state 17 watches, 18 closes in while the gap exceeds 30 pixels, 19 attacks, and 20,
	 * set by hurt, falls until it meets solid ground or leaves the screen.
	 */
	public void updatePatroller()
	{
		stateTimer += tickStep();
		Player player = Scene.player;
		nextState = state;
		if (health > 0) {
			trackNearest();
			if (canSeePlayer()) {
				trackVisible();
			}
		}
		switch (state) {
		case 17:
			// An overlapping player behind the patroller makes it turn around.
			if (overlaps(player) && !isFacing(player)) {
				turnAround();
			}
			if (!canSeePlayer()) {
				break;
			}
			if (gapTo(player) > 30) {
				nextState = 18;
				break;
			}
			// An attack needs more than 36 timer units in state 17 and the player within 15 pixels
			// of height (3840 in fixed point) or in subState 16.
			if (stateTimer > 36 && (Math.abs(posY - player.posY) < 3840 || player.subState == 16)) {
				nextState = 19;
			}
			break;
		case 18:
			if (!canSeePlayer()) {
				nextState = 17;
				break;
			}
			if (gapTo(player) < 30) {
				nextState = 17;
			}
			break;
		case 19:
			if (touchesPlayer()) {
				player.faceToward(this);
				player.hurt(this, 10);
			}
			if (hasFlag(1207959552)) {
				nextState = 17;
			}
			break;
		case 20:
			// Health is forced to 0 so trackNearest no longer runs for it.
			health = 0;
			Scene.commitPending(0);
			if (solidNear) {
				remove(false);
				return;
			}
			if (!onScreen()) {
				remove(false);
				return;
			}
			break;
		default:
			break;
		}
		if (nextState != state) {
			setState(nextState);
			stateTimer = 0;
		}
		posX += scaled(velX);
		velX += scaled(accelX);
		posY += scaled(velY);
		velY += scaled(accelY);
		// Patrol range comes from the object rectangle stored in init. It is checked after the move,
		// so the actor never ends a tick outside.
		int minX = boundLeft << 8;
		int maxX = boundRight << 8;
		if (posX < minX) {
			posX = minX;
		} else if (posX > maxX) {
			posX = maxX;
		}
	}

	/**
	 * Kind 4: waits in state 12 until the player enters its rectangle, falls in state 13, and on
	 * reaching the rectangle's bottom switches to 15 keeping its fall speed.
	 */
	public void updateDropper()
	{
		stateTimer += tickStep();
		Player player = Scene.player;
		nextState = state;
		if (health > 0) {
			trackNearest();
		}
		switch (state) {
		case 12:
			if (inZone(Scene.player)) {
				nextState = 13;
			}
			break;
		case 13:
			if (touchesPlayer()) {
				player.hurt(this, 10);
			}
			// boundRight holds the bottom of the object rectangle for this kind.
			if (posY >= boundRight << 8) {
				nextState = 15;
				// Holding the last frame and clearing bit 0x02000000 make the setState(15) below
				// keep the current velocity instead of loading the animation's.
				setFlag(1140850688);
				clearFlag(1107296256);
			}
			break;
		case 14:
			if (hasFlag(1207959552)) {
				remove(false);
			}
			break;
		case 15:
			Scene.commitPending(0);
			// With entry 15 nonzero the dropper lands and turns into a walker through state 16;
			// otherwise it is removed on touching ground or leaving the screen.
			if (readVar(16399) != 0) {
				if (solidNear) {
					nextState = 16;
				}
				break;
			}
			if (onScreen() && !solidNear) {
				break;
			}
			remove(false);
			return;
		// Turns into a kind 2 walker in place. init runs after setState so the kind-2 setup
		// applies, and health is set again from variable 16.
		case 16:
			if (hasFlag(1207959552)) {
				kind = 2;
				faceToward(player);
				setState(21);
				init();
				health = readVar(16400);
				return;
			}
			break;
		default:
			break;
		}
		if (nextState != state) {
			setState(nextState);
		}
		posX += scaled(velX);
		velX += scaled(accelX);
		posY += scaled(velY);
		velY += scaled(accelY);
	}

	/**
	 * Kind 3 aims and fires kind-27 bullets. Without a partner it falls back to state 34 whenever
	 * the line from its body top to the player's position, raised by half the player's top offset,
	 * is blocked. With a partner, the kind-31 controller, it fires state 36 shots at that partner
	 * every 60 units.
	 */
	public void updateGunner()
	{
		stateTimer += tickStep();
		nextState = state;
		Actor player = Scene.player;
		int playerX = player.posX >> 8;
		int playerY = player.posY >> 8;
		int x = posX >> 8;
		int y = posY >> 8;
		if (health > 0) {
			trackNearest();
			if (canSeePlayer()) {
				trackVisible();
			}
		}
		if (!Scene.isPathClear(x, y + hitbox[1], playerX, playerY + Scene.player.hitbox[1] / 2) && partner == null) {
			nextState = 34;
		} else {
			switch (state) {
			case 34:
				if (partner != null) {
					if (stateTimer >= 60) {
						if (Player.levelComplete) {
							break;
						}
						nextState = 36;
					}
					break;
				}
				if (!isFacing(player)) {
					turnAround();
				}
				if (stateTimer < 60) {
					break;
				}
				// Shot choice after 60 units: within 15 pixels across, state 39 if the player's
				// body is wholly above this body's top and 40 if the player's top is below this y;
				// otherwise within 40 pixels of height gives 36, a lower player 38 and a higher
				// one 37.
				if (Math.abs(playerX - x) < 15) {
					if (playerY + Scene.player.hitbox[3] < y + hitbox[1]) {
						nextState = 39;
						break;
					}
					if (playerY + Scene.player.hitbox[1] > y) {
						nextState = 40;
					}
					break;
				}
				if (Math.abs(playerY - y) < 40) {
					nextState = 36;
					break;
				}
				if (playerY > y) {
					nextState = 38;
					break;
				}
				nextState = 37;
				break;
			case 35:
				// State 35 walks until x is at or left of pixel 3104 (794624 in fixed point) and
				// then settles in 34; the controller spawns gunners in this state at pixel 3200.
				if (posX <= 794624) {
					nextState = 34;
				}
				break;
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
				// States 36 to 40 fire one bullet whose state is 0 to 4, placed at the attack
				// box's left and bottom offsets, on the update where frame 11 has frameTick 1.
				if (frameIndex == 11 && frameTick == 1) {
					Actor bullet = spawn(27, state - 36, posX + (hitbox[4] << 8), posY + (hitbox[7] << 8), facing() == -1);
					if (bullet != null) {
						// Bullets hold their last frame; aimed at the partner they are also
						// carried, so they survive off screen.
						bullet.setFlag(1140850688);
						if (partner != null) {
							bullet.target = partner;
							bullet.carried = true;
						}
					}
					break;
				}
				if (hasFlag(1207959552)) {
					nextState = 34;
				}
				break;
			case 41:
				if (hasFlag(1207959552)) {
					if (state == 47) {
						nextState = 48;
						break;
					}
					nextState = 34;
				}
				break;
			case 42:
				if (hasFlag(1207959552)) {
					if (partner != null) {
						// Restarts the partner's stateTimer.
						partner.stateTimer = 0;
					}
					remove(false);
				}
				break;
			case 45:
				if (hasFlag(1207959552)) {
					nextState = 34;
					invulnerable = false;
				}
				break;
			case 47:
				if (frameIndex == 2) {
					spawn(8, 1, posX, posY, facing() == -1);
				}
				if (hasFlag(1207959552)) {
					nextState = 48;
				}
				break;
			case 48:
				if (hasFlag(1207959552)) {
					if (health > 0) {
						nextState = 45;
						// Recovery state 45 is invulnerable until its animation ends.
						invulnerable = true;
						break;
					}
					if (partner != null) {
						// Clearing secondChild lets the controller spawn a new gunner once its
						// stateTimer passes 135 again.
						partner.stateTimer = 0;
						partner.secondChild = null;
					}
					remove(false);
				}
				break;
			default:
				break;
			}
		}
		if (nextState != state) {
			setState(nextState);
			stateTimer = 0;
		}
		Scene.commitPending(0);
		// Horizontal motion stops when moving along the facing with wallLeft set or edgeLeft
		// clear, or against it with wallRight set or edgeRight clear.
		if ((wallLeft || !edgeLeft) && velX * facing() > 0 || (wallRight || !edgeRight) && velX * facing() < 0) {
			accelX = 0;
			velX = 0;
		}
		posX += scaled(velX);
		velX += scaled(accelX);
		posY += scaled(velY);
		velY += scaled(accelY);
	}

	/**
	 * Kinds 32 to 34 fire once: entry 17 arms the trigger and is zeroed here, which also releases
	 * a kind-31 controller waiting on it. When the player, not in subState 12, enters the
	 * rectangle, the player drops up to 80 pixels, turns toward the trigger and is set to subState
	 * 0, state 1, and a cutscene starts with entries 14 to 16 copied into Game.
	 */
	public void updateTrigger()
	{
		if (frameTick != 1 && inZone(Scene.player) && readVar(16401) != 0) {
			if (Scene.player.subState != 12) {
				Scene.player.dropBy(20480);
				Scene.player.faceToward(this);
				Scene.player.setSubState(0);
				Scene.player.setState(1);
				Game.changeState(14);
				Game.dialogFirst = readVar(16398);
				Game.dialogLast = readVar(16399);
				Game.dialogSpeaker = readVar(16400);
				Cutscene.begin();
				writeVar((short) 16401, 0);
				// Some levels also raise a goal flag from the trigger's position: level 2 beyond
				// 200 tile heights across, level 3 below 48, level 5 left of 15; on level 6
				// goalByTime is set.
				if (Game.level == 2 && posX > 200 * TileMap.tileHeight << 8) {
					goalByDistance = true;
				} else if (Game.level == 3 && posY > 48 * TileMap.tileHeight << 8) {
					goalByHeight = true;
				} else if (Game.level == 5 && posX < 15 * TileMap.tileHeight << 8) {
					goalByHeight = true;
				}
				if (Game.level == 6) {
					goalByTime = true;
				}
			}
		}
	}

	public void updateCrusher()
	{
		stateTimer += tickStep();
		switch (state) {
		case 0:
			// State 0 replays from the start while the player is outside; once the player has left
			// at least once and is inside when the animation ends, it moves to state 1.
			if (!inZone(Scene.player)) {
				lostTarget = true;
				setState(0);
				break;
			}
			if (lostTarget && hasFlag(1207959552)) {
				setState(1);
			}
			break;
		case 1:
			if (hasFlag(1207959552)) {
				setState(2);
			}
			break;
		case 2:
			if (overlaps(Scene.player)) {
				Scene.player.hurt(this, 3);
				stateTimer = 0;
				// Entry 7 is the state bind loads, so the record now starts in state 2.
				writeVar((short) 16391, 2);
			}
			break;
		case 3:
			// In state 3 a crusher at rest waits for the player; while falling it hurts an
			// overlapping player for 10 and on solid ground switches to state 5.
			if (velY == 0) {
				if (inZone(Scene.player)) {
					setState(4);
					stateTimer = 0;
				}
				break;
			}
			if (velY > 0) {
				Scene.commitPending(0);
				if (overlaps(Scene.player)) {
					Scene.player.hurt(this, 10);
					stateTimer = 0;
				}
				if (solidNear) {
					setState(5);
				}
			}
			break;
		case 4:
			// After 60 units (20 normal calls) it drops at 12 pixels per call with 1 pixel per
			// call of gravity, set after setState so they replace any animation velocity.
			if (stateTimer > 60) {
				setState(3);
				velY = 3072;
				accelY = 256;
			}
			break;
		case 5:
			if (overlaps(Scene.player)) {
				Scene.player.hurt(this, 10);
				stateTimer = 0;
			}
			if (hasFlag(1207959552)) {
				remove(false);
			}
			break;
		default:
			break;
		}
		posX += scaled(velX);
		velX += scaled(accelX);
		posY += scaled(velY);
		velY += scaled(accelY);
	}

	/**
	 * Kind 29 runs on subStates: 1 idle, 4 chasing, 5 a charging leap, 6 an attack, 7 a hit
	 * reaction set by hurt, 8 a follow-up move, 10 death. A subState change resets stateTimer at
	 * the end, and entering state 1 spawns a kind-8 effect.
	 */
	public void updateBrute()
	{
		stateTimer += tickStep();
		nextState = state;
		Player player = Scene.player;
		int prevSub = this.subState;
		if (health > 0) {
			trackNearest();
			// While charging (subState 5) it keeps registering as a visible target even when it
			// cannot see the player.
			if (canSeePlayer() || this.subState == 5) {
				trackVisible();
			}
		}
		switch (this.subState) {
		case 1:
			if (!canSeePlayer() && !overlaps(player)) {
				break;
			}
			this.subState = 4;
			break;
		case 4:
			Scene.commitPending(0);
			if (hasFlag(1207959552) && !isFacing(player)) {
				turnAround();
			}
			if (canSeePlayer() && player.subState != 15 && player.subState != 12) {
				// Beyond 50 pixels, facing the player with edgeLeft set, it moves in state 1;
				// beyond 30 pixels about 14 in 100 calls start the invulnerable charge.
				if (gapTo(player) > 50 && isFacing(player) && edgeLeft) {
					nextState = 1;
					break;
				}
				if (gapTo(player) > 30 && isFacing(player)) {
					if (Math.abs(Scene.random.nextInt() % 100) < 14) {
						this.subState = 5;
						nextState = 4;
						invulnerable = true;
					}
					break;
				}
				if (stateTimer > 36) {
					this.subState = 6;
					// After 36 units it takes the attack subState, but enters attack state 2 only
					// when its body top is above the player's position or the player is in
					// subState 16; otherwise it waits for the current animation to end.
					if ((posY >> 8) + hitbox[1] >= player.posY >> 8 && player.subState != 16) {
						break;
					}
					nextState = 2;
				}
				break;
			}
			nextState = 0;
			break;
		case 5:
			if (touchesPlayer()) {
				player.hurt(this, 10);
			}
			Scene.commitPending(0);
			if (state == 4 && hasFlag(1207959552)) {
				nextState = 5;
				setState(5);
				// The leap covers a sixteenth of the horizontal distance to the player per call:
				// 160 pixels away gives 10 pixels per call.
				velX = (player.posX - posX) / 16;
				setFlag(1140850688);
				break;
			}
			// Landing ends the leap in state 6 with a kind-8 effect and a shake of 4 steps at
			// amplitude 2.
			if (state == 5 && solidNear) {
				nextState = 6;
				clearFlag(1140850688);
				spawn(8, 1, posX, posY, facing() == -1);
				Scene.shakeSteps = 4;
				Scene.shakeAmp = 2;
				break;
			}
			if (state == 6 && hasFlag(1207959552)) {
				this.subState = 4;
				nextState = 0;
				setState(nextState);
				invulnerable = false;
			}
			break;
		case 6:
			if (frameIndex == 6) {
				Scene.shakeSteps = 4;
				Scene.shakeAmp = 3;
			}
			if (touchesPlayer()) {
				player.hurt(this, 10);
			}
			if (hasFlag(1207959552)) {
				Scene.commitPending(0);
				// After an attack, about 70 in 100 lead to follow-up subState 8 in state 3, if the
				// player is within 50 pixels, wallRight is clear and edgeRight and solidNear are
				// set.
				if (Math.abs(Scene.random.nextInt() % 100) < 70 && gapTo(player) < 50 && state == 2 && !wallRight && edgeRight && solidNear) {
					this.subState = 8;
					nextState = 3;
					invulnerable = true;
					break;
				}
				this.subState = 4;
				nextState = 0;
			}
			break;
		case 7:
			if (hasFlag(1207959552)) {
				Scene.commitPending(0);
				// counterReady, set by hurt for one attack frame, answers the hit with attack
				// state 7; otherwise about 39 in 100 pick the follow-up.
				if (counterReady) {
					this.subState = 6;
					nextState = 7;
					counterReady = false;
					break;
				}
				if (Math.abs(Scene.random.nextInt() % 100) > 60 && gapTo(player) < 50 && !wallRight && edgeRight && solidNear) {
					this.subState = 8;
					nextState = 3;
					invulnerable = true;
					break;
				}
				this.subState = 4;
				nextState = 0;
			}
			break;
		case 8:
			Scene.commitPending(0);
			if (wallRight || !edgeRight) {
				velX = 0;
			}
			if (hasFlag(1207959552)) {
				this.subState = 4;
				nextState = 0;
				invulnerable = false;
			}
			break;
		case 10:
			if (hasFlag(1207959552)) {
				if (state == 9) {
					nextState = 10;
					break;
				}
				// The end of state 10 completes the level: entry 15 of the object named by this
				// brute's entry 15 is set to 1, which opens a kind-7 exit, and the brute is
				// removed.
				if (state == 10) {
					Player.levelComplete = true;
					Actor exit = getLinked(readVar(16399), true);
					if (exit != null) {
						exit.writeVar((short) 16399, 1);
					} else {
						System.out.println("Can't load levelClear !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					}
					remove(false);
				}
			}
			break;
		default:
			break;
		}
		if (prevSub != this.subState) {
			stateTimer = 0;
		}
		if (nextState != state) {
			setState(nextState);
			if (state == 1) {
				spawn(8, 2, posX, posY, facing() == -1);
			}
		}
		Scene.commitPending(0);
		if (wallLeft) {
			accelX = 0;
			velX = 0;
		}
		posX += scaled(velX);
		velX += scaled(accelX);
		posY += scaled(velY);
		velY += scaled(accelY);
	}

	/**
	 * Kind 30 runs only in game state 6. It uses fixed arena points in pixels: a lower level at y
	 * 288 (73728 fixed point), an upper one at y 144 (36864), and leap targets at x 96 and 160.
	 * Leaps set velocity to a seventh of the distance to the target, so it is reached in about
	 * seven normal calls, and subStates 5, 9 and 10 then wait for the y threshold.
	 */
	private void updateBoss()
	{
		if (Game.gameState != 6) {
			return;
		}
		stateTimer += tickStep();
		// cooldownTimer drops by 1 per call, not by tickStep; reaching 0 forgets the hits counted
		// so far.
		if (cooldownTimer > 0) {
			cooldownTimer--;
			if (cooldownTimer <= 0) {
				hitCount = 0;
				cooldownTimer = 0;
			}
		}
		nextState = state;
		Player player = Scene.player;
		int prevSub = this.subState;
		if (health > 0) {
			trackNearest();
		}
		int x = posX >> 8;
		int y = posY >> 8;
		int playerX = player.posX >> 8;
		int playerY = player.posY >> 8;
		switch (this.subState) {
		case 3:
			if (state == 4) {
				if (stateTimer > 60) {
					this.subState = 4;
				}
				break;
			}
			if (stateTimer > 36) {
				this.subState = 4;
			}
			break;
		case 4:
			if (hasFlag(1207959552) && !isFacing(player)) {
				turnAround();
			}
			// With the player out of range it first rests in subState 3, unless it just came from
			// there; after that the choice depends on the player's subState and height.
			if (!playerInRange()) {
				nextState = 0;
				// prevSubState is set at the end of each call that changes subState, so after
				// subState 3 returns to 4 this test fails and the branches below run.
				if (prevSubState != 3) {
					this.subState = 3;
					if (isFacing(player)) {
						nextState = 4;
					}
					break;
				}
				if (player.subState == 20) {
					if (playerY > 7 * TileMap.tileHeight) {
						if (Math.abs(y - 288) < 5) {
							if (x > 96) {
								nextState = 1;
								break;
							}
							this.subState = 6;
							nextState = 8;
							break;
						}
						if (player.health > 0) {
							this.subState = 5;
							nextState = 2;
							setState(2);
							// Example: from x 160, y 144 the velocity becomes (96 - 160) / 7 and
							// (288 - 144) / 7 pixels, about -9.1 and 20.6 per call.
							velX = (24576 - posX) / 7;
							velY = (73728 - posY) / 7;
							setFacing(-1);
							spawn(8, 1, posX, posY, facing() == -1);
						}
						break;
					}
					if (Math.abs(y - 288) < 5) {
						this.subState = 10;
						nextState = 2;
						setState(2);
						velX = (40960 - posX) / 7;
						velY = (36864 - posY) / 7;
						if ((40960 - posX) * facing() < 0) {
							setFacing(-facing());
						}
						spawn(8, 1, posX, posY, facing() == -1);
						break;
					}
					if (x > 112) {
						nextState = 1;
						break;
					}
					this.subState = 6;
					nextState = 8;
					break;
				}
				if (player.subState == 34) {
					if (Math.abs(y - 288) < 5) {
						this.subState = 10;
						nextState = 2;
						setState(2);
						velX = (40960 - posX) / 7;
						velY = (36864 - posY) / 7;
						if ((40960 - posX) * facing() < 0) {
							setFacing(-facing());
						}
						spawn(8, 1, posX, posY, facing() == -1);
						break;
					}
					if (!isFacing(player)) {
						turnAround();
					}
					this.subState = 6;
					nextState = 6;
					break;
				}
				if (playerY <= 160) {
					if (y == 288) {
						this.subState = 10;
						nextState = 2;
						setState(2);
						velX = (40960 - posX) / 7;
						velY = (36864 - posY) / 7;
						if ((40960 - posX) * facing() < 0) {
							setFacing(-facing());
						}
						spawn(8, 1, posX, posY, facing() == -1);
					}
					break;
				}
				if (player.subState != 6 && y == 144) {
					this.subState = 9;
					nextState = 2;
					setState(2);
					// The x target is the middle of the viewport, capped at 20 tile heights in
					// pixels.
					velX = (Math.min(Scene.viewport[0] + Scene.viewport[2] << 7, 20 * TileMap.tileHeight << 8) - posX) / 7;
					velY = (73728 - posY) / 7;
					if (((Scene.viewport[0] + Scene.viewport[2] << 7) - posX) * facing() < 0) {
						setFacing(-facing());
					}
					spawn(8, 1, posX, posY, facing() == -1);
				}
				break;
			}
			if (player.subState != 4 && player.state != 36 && player.subState != 19) {
				// In range: more than 95 pixels away (24320 fixed point) it moves in state 1;
				// otherwise after 36 units it attacks in state 5.
				if (Math.abs(posX - player.posX) > 24320 && player.subState != 34 && player.subState != 19) {
					nextState = 1;
					break;
				}
				if (stateTimer > 36) {
					this.subState = 6;
					nextState = 5;
				}
			}
			break;
		case 5:
			invulnerable = true;
			if (y >= 288) {
				this.subState = 12;
				nextState = 3;
				setState(3);
				invulnerable = false;
				spawn(8, 1, posX, posY, facing() == -1);
			}
			break;
		case 6:
			if (touchesPlayer()) {
				player.hurt(this, 10);
			}
			if (hasFlag(1207959552)) {
				comboCount++;
				// Every seventh finished attack at the lower level sends it up to the upper level,
				// with comboCount -1 marking that leap so it rests afterwards.
				if (comboCount >= 7 && Math.abs(y - 288) < 5) {
					this.subState = 10;
					nextState = 2;
					setState(2);
					velX = (40960 - posX) / 7;
					velY = (36864 - posY) / 7;
					if ((40960 - posX) * facing() < 0) {
						setFacing(-facing());
					}
					spawn(8, 1, posX, posY, facing() == -1);
					comboCount = -1;
					break;
				}
				this.subState = 4;
				nextState = 0;
			}
			break;
		case 7:
			getHitbox(1, rectA);
			probe(rectA, facing(), 0);
			if (!edgeRight) {
				velX = 0;
			}
			if (hasFlag(1207959552)) {
				if (counterReady) {
					this.subState = 6;
					if (Math.abs(Scene.random.nextInt()) % 100 > 50) {
						nextState = 9;
					} else {
						nextState = 7;
					}
					counterReady = false;
					break;
				}
				this.subState = 4;
				nextState = 0;
			}
			break;
		case 8:
			if (hasFlag(1207959552)) {
				if (state == 11 && health <= 0) {
					nextState = 12;
					break;
				}
				if (state == 12) {
					getLinked(readVar(16399), false).writeVar((short) 16399, 1);
					remove(false);
				}
			}
			break;
		case 9:
			invulnerable = true;
			if (y >= 288) {
				this.subState = 12;
				nextState = 3;
				setState(3);
				invulnerable = false;
				spawn(8, 1, posX, posY, facing() == -1);
			}
			break;
		case 10:
			invulnerable = true;
			if (y <= 144) {
				// A combo leap ends in subState 11, resting in state 4 for 210 units with the
				// animation looping; other leaps land in state 3.
				if (comboCount == -1) {
					comboCount = 0;
					this.subState = 11;
					nextState = 4;
					setState(4);
					clearFlag(1140850688);
				} else {
					this.subState = 12;
					nextState = 3;
					setState(3);
				}
				invulnerable = false;
				spawn(8, 1, posX, posY, facing() == -1);
			}
			break;
		case 11:
			if (stateTimer > 210) {
				nextState = 0;
				this.subState = 4;
			}
			break;
		case 12:
			if (hasFlag(1207959552)) {
				nextState = 0;
				this.subState = 4;
			}
			break;
		case 13:
			if (goalByTime) {
				// The entrance waits for goalByTime, then jumps left and up under gravity, with
				// bit 0x02000000 cleared so setState(2) keeps this velocity.
				this.subState = 14;
				nextState = 2;
				velX = -2048;
				velY = -768;
				accelY = 512;
				clearFlag(1107296256);
			}
			break;
		case 14:
			invulnerable = true;
			// Landing at y 288 snaps posY, locks the arena and starts the fight.
			if (posY >= 73728) {
				this.subState = 12;
				nextState = 3;
				setFlag(1107296256);
				setState(3);
				posY = 73728;
				invulnerable = false;
				spawn(8, 1, posX, posY, facing() == -1);
				Player.arenaLocked = true;
			}
			break;
		default:
			break;
		}
		if (prevSub != this.subState) {
			prevSubState = prevSub;
			stateTimer = 0;
		}
		if (nextState != state) {
			setState(nextState);
		}
		// With the arena locked, a body box wholly right of pixel 369 is pulled back to x 369 and
		// stopped.
		if (Player.arenaLocked) {
			getHitbox(1, rectA);
			if (Math.min(rectA[0], rectA[2]) > 384 - 15) {
				posX = 384 - 15 << 8;
				velX = 0;
			}
		}
		posX += scaled(velX);
		velX += scaled(accelX);
		posY += scaled(velY);
		velY += scaled(accelY);
	}

	/**
	 * Kind 31 runs the timed fight. State 0 waits until the object named by entry 15 has its entry
	 * 17 cleared, which updateTrigger does when it fires; state 1 times the fight and spawns
	 * helpers; state 2, set by hurt, plays a hit and either returns to 1 or ends the fight.
	 */
	public void updateBossController()
	{
		if (Game.gameState != 6) {
			return;
		}
		if (Player.levelComplete) {
			return;
		}
		stateTimer += tickStep();
		spawnTimer += tickStep();
		switch (state) {
		case 0:
			if (getLinked(readVar(16399), false).readVar(16401) == 0) {
				setState(1);
				Player.arenaLocked = true;
				phaseStart = System.currentTimeMillis();
			}
			break;
		case 1:
			// If more than 120000 ms pass with health left, the level is complete and entry 15 of
			// the object named by this controller's entry 16 is set to 1.
			if (System.currentTimeMillis() - phaseStart > timeLimit && health > 0) {
				setState(0);
				invulnerable = true;
				Player.levelComplete = true;
				Actor exit = getLinked(readVar(16400), false);
				if (exit != null) {
					exit.writeVar((short) 16399, 1);
				}
			}
			// A kind-1 soldier is spawned when none is alive and spawnTimer passes 165 (55 normal
			// calls); its death clears spawnedChild through partner.
			if (spawnedChild == null && spawnTimer > 165) {
				Actor soldier = spawn(1, 2, 2816 << 8, 69632, false);
				if (soldier != null) {
					soldier.health = 30;
					spawnTimer = 0;
					spawnedChild = soldier;
					soldier.partner = this;
				}
			}
			// A kind-3 gunner in walking state 35 follows when none exists and stateTimer passes
			// 135; its shots target this controller.
			if (secondChild == null && stateTimer > 135) {
				Actor gunner = spawn(3, 35, 3200 << 8, 36864, true);
				if (gunner != null) {
					gunner.health = 1;
					stateTimer = 0;
					secondChild = gunner;
					gunner.partner = this;
				}
			}
			break;
		case 2:
			if (hasFlag(1207959552)) {
				// Losing all health removes the controller, forces the player into subState 12 and
				// state 29 with 0 health, and sets Game.bossDefeated.
				if (health <= 0) {
					remove(false);
					Scene.player.setSubState(12);
					Scene.player.setState(29);
					Scene.player.health = 0;
					Game.bossDefeated = true;
					break;
				}
				setState(1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Kind 1 runs on subStates: 1 idle, 3 alerted, 4 chasing, 5 getting up, 6 attacking, 7 a hit
	 * reaction set by hurt, 10 dying. A subState change resets stateTimer at the end.
	 */
	public void updateSoldier()
	{
		stateTimer += tickStep();
		nextState = state;
		Player player = Scene.player;
		int prevSub = this.subState;
		if (health > 0) {
			trackNearest();
			if (canSeePlayer()) {
				trackVisible();
			}
		}
		boolean touching = overlaps(player);
		switch (this.subState) {
		case 1:
			// An idle soldier without a partner falls back to state 0; a controller's soldier
			// keeps its state.
			if (!canSeePlayer() && !touching) {
				if (partner == null) {
					nextState = 0;
				}
				break;
			}
			this.subState = 3;
			break;
		case 3:
			// stateTimer runs 0, 3, 6, 9 at normal speed and 1 per call in slow motion, so the
			// equality is met exactly once; the effect appears 15 pixels above the body top.
			if (stateTimer == 9) {
				spawn(8, 7, posX, posY + (hitbox[1] - 15 << 8), false);
			}
			if (stateTimer >= 18) {
				this.subState = 4;
				nextState = 0;
			}
			if (!isFacing(Scene.player)) {
				turnAround();
			}
			break;
		case 4:
			Scene.commitPending(0);
			if (!canSeePlayer()) {
				this.subState = 1;
				break;
			}
			// Farther than 35 pixels with edgeLeft set it moves in state 2. Otherwise it waits 36
			// units unless retreating asks for an immediate attack, then enters attack state 3
			// only when its body top is above the player's position or the player is in subState
			// 16.
			if (gapTo(player) > 35 && edgeLeft) {
				nextState = 2;
				break;
			}
			if (stateTimer <= 36 && !retreating) {
				nextState = 0;
				break;
			}
			this.subState = 6;
			if ((posY >> 8) + hitbox[1] >= player.posY >> 8 && player.subState != 16) {
				break;
			}
			nextState = 3;
			retreating = false;
			break;
		case 5:
			if (hasFlag(1207959552)) {
				// Knocked down: state 11 leads to invulnerable state 9, and the end of 9 returns
				// to the chase with retreating set.
				if (state == 11) {
					nextState = 9;
					invulnerable = true;
					break;
				}
				if (state == 9) {
					this.subState = 4;
					nextState = 0;
					retreating = true;
					invulnerable = false;
				}
			}
			break;
		case 6:
			if (hasFlag(1207959552)) {
				nextState = 3;
				this.subState = 4;
				nextState = 0;
				break;
			}
			if (touchesPlayer()) {
				player.hurt(this, 15);
			}
			break;
		case 7:
			if (state == 10 && frameIndex == 2) {
				spawn(8, 1, posX, posY, facing() == -1);
			}
			if (hasFlag(1207959552)) {
				// At the end of a hit animation, state 5 turns into dying with health 0, state 10
				// into getting up through state 11, and any other state back to the chase.
				if (state == 5) {
					this.subState = 10;
					health = 0;
					break;
				}
				if (state == 10) {
					this.subState = 5;
					nextState = 11;
					break;
				}
				this.subState = 4;
				nextState = 0;
			}
			break;
		case 10:
			if (hasFlag(1207959552)) {
				if (state == 10) {
					nextState = 11;
					break;
				}
				// On removal the partner controller forgets this soldier and restarts its
				// spawnTimer.
				if (partner != null) {
					partner.spawnTimer = 0;
					partner.spawnedChild = null;
				}
				remove(false);
			}
			break;
		default:
			break;
		}
		if (prevSub != this.subState) {
			stateTimer = 0;
		}
		if (nextState != state) {
			setState(nextState);
		}
		Scene.commitPending(0);
		if ((wallLeft || !edgeLeft) && velX * facing() > 0 || (wallRight || !edgeRight) && velX * facing() < 0) {
			accelX = 0;
			velX = 0;
		}
		posX += scaled(velX);
		velX += scaled(accelX);
		posY += scaled(velY);
		velY += scaled(accelY);
	}

	/**
	 * Returns a posX for this actor that puts its hitbox edge own on the other's edge otherIndex.
	 * Example: other at 100 pixels with edge +10 and own edge -4 gives 100 + 14 = 114 pixels.
	 */
	public int alignX(short own, Actor other, short otherIndex)
	{
		return other.posX + (other.hitbox[otherIndex] - hitbox[own] << 8);
	}

	/**
	 * Lines up this actor's front edge with the other's back edge when both face the same way, or
	 * with its front edge otherwise.
	 */
	public int alignFrontX(Actor other)
	{
		return alignX((short) 8, other, facing() == other.facing() ? (short) 9 : (short) 8);
	}

	/**
	 * Lines up this actor's back edge with the other's back edge when their facings differ, or
	 * with its front edge when they match.
	 */
	public int alignBackX(Actor other)
	{
		return alignX((short) 9, other, facing() != other.facing() ? (short) 9 : (short) 8);
	}

	// Horizontal gap in pixels between the body boxes of the two actors.
	public int gapTo(Actor other)
	{
		// Negative when the boxes overlap; positions are cut to whole pixels first.
		int gap;
		if (posX < other.posX) {
			gap = (other.posX >> 8) + other.hitbox[0] - ((posX >> 8) + hitbox[2]);
		} else {
			gap = (posX >> 8) + hitbox[0] - ((other.posX >> 8) + other.hitbox[2]);
		}
		return gap;
	}

	/**
	 * Kind 7. State 22 is the level exit: once entry 15 is set and the player enters, it changes
	 * game state, to 16 on the last level and 10 otherwise. Other states activate on entry: state
	 * 19 writes its position, the player's flags and kind into the player's record, removes itself
	 * and saves; the rest only set bit 0x8.
	 */
	public void updateCheckpoint()
	{
		if (objectIndex < 0) {
			return;
		}
		if (state == 22) {
			if (readVar(16399) != 0 && inZone(Scene.player)) {
				if (Game.level == Game.levelCount - 1) {
					Game.changeState(16);
				} else {
					Game.changeState(10);
				}
			}
			return;
		}
		// When an animation ends it restarts and clears bits 0x80 and 0x8, so it can activate
		// again.
		if (hasFlag(1207959552)) {
			stateTimer++;
			setState(state);
			clearFlag(-2147483520);
			clearFlag(-2147483640);
		}
		if (!hasFlag(-2147483640) && inZone(Scene.player)) {
			if (state == 19) {
				// Entries 8, 9, 2 and 0 are what bind reads for position, flags and kind.
				Scene.player.writeVar((short) 16392, posX >> 8);
				Scene.player.writeVar((short) 16393, posY >> 8);
				Scene.player.writeVar((short) 16386, Scene.player.statusFlags & 0x30000fff);
				Scene.player.writeVar((short) 16384, Scene.player.kind);
				remove(false);
				Scene.save();
			} else {
				setFlag(-2147483640);
			}
			stateTimer = 0;
			setState(state);
			setFlag(-2147483520);
		}
	}

	/**
	 * Unlike the direct assignments in the state machines, this also records prevSubState and
	 * resets stateTimer.
	 */
	public void setSubState(int subState)
	{
		prevSubState = this.subState;
		this.subState = subState;
		stateTimer = 0;
	}

	/**
	 * True when the player is in front or at the same x, within two tile heights vertically and
	 * 240 pixels across, and a clear line runs from this body's top to the player's body bottom or
	 * top. A kind-2 actor never sees a player in state 11.
	 */
	public boolean canSeePlayer()
	{
		Actor player = Scene.player;
		int x = posX >> 8;
		int y = posY >> 8;
		int playerX = player.posX >> 8;
		int playerY = player.posY >> 8;
		if (player.state == 11 && kind == 2) {
			return false;
		}
		if ((playerX - x) * facing() >= 0 && Math.abs(playerY - y) < TileMap.tileHeight * 2) {
			if (Math.abs(playerX - x) > 240) {
				return false;
			}
			if (!Scene.isPathClear(x, y + hitbox[1], playerX, playerY + player.hitbox[3]) && !Scene.isPathClear(x, y + hitbox[1], playerX, playerY + player.hitbox[1])) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Used by updateBoss: the player must be in front, the vertical span of this body box trimmed
	 * 10 pixels at the top and 15 at the bottom must overlap the player's body box, and the
	 * distance across must be at most 240 pixels.
	 */
	public boolean playerInRange()
	{
		Actor player = Scene.player;
		int x = posX >> 8;
		int y = posY >> 8;
		int playerX = player.posX >> 8;
		int playerY = player.posY >> 8;
		if ((playerX - x) * facing() < 0) {
			return false;
		}
		getHitbox(1, rectA);
		// rectA is a scratch copy, so the trim leaves hitbox unchanged.
		rectA[1] += 10;
		rectA[3] -= 15;
		player.getHitbox(1, rectB);
		if (rectA[1] <= rectB[3] && rectA[3] >= rectB[1]) {
			if (Math.abs(playerX - x) > 240) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Tests this actor's attack box, not its body, against the player's body box.
	 */
	public boolean touchesPlayer()
	{
		getHitbox(2, rectA);
		Scene.player.getHitbox(1, rectB);
		return Scene.intersects(rectA, rectB);
	}

	/**
	 * Offers this actor as the player's nearest actor on its side. Sides come from box centres:
	 * (left + right) << 7 is half the sum shifted to fixed point.
	 */
	public void trackNearest()
	{
		Player player = Scene.player;
		boolean leftOfPlayer = posX + (hitbox[2] + hitbox[0] << 7) < player.posX + (player.hitbox[2] + player.hitbox[0] << 7);
		Actor current;
		if (leftOfPlayer) {
			current = player.nearestLeft;
		} else {
			current = player.nearestRight;
		}
		// A current entry at the same or a smaller distance stays, so ties keep the earlier actor.
		if (current != null && Scene.approxDistance(player.posX - current.posX, player.posY - current.posY) <= Scene.approxDistance(player.posX - posX, player.posY - posY)) {
			return;
		}
		if (leftOfPlayer) {
			player.nearestLeft = this;
		} else {
			player.nearestRight = this;
		}
	}

	/**
	 * Works like trackNearest for leftTarget and rightTarget, but only while the position lies
	 * inside the viewport rectangle, and sides come from positions rather than box centres.
	 */
	public void trackVisible()
	{
		int x = posX >> 8;
		int y = posY >> 8;
		if (x >= Scene.viewport[0] && x <= Scene.viewport[2] && y >= Scene.viewport[1] && y <= Scene.viewport[3]) {
			Player player = Scene.player;
			Actor current;
			if (posX < Scene.player.posX) {
				current = player.leftTarget;
			} else {
				current = player.rightTarget;
			}
			if (current != null && Scene.approxDistance(player.posX - current.posX, player.posY - current.posY) <= Scene.approxDistance(player.posX - posX, player.posY - posY)) {
				return;
			}
			if (posX < Scene.player.posX) {
				player.leftTarget = this;
			} else {
				player.rightTarget = this;
			}
		}
	}

	/**
	 * Registers this actor as Scene.active, which the tile checks read, then moves it down by dy
	 * fixed point units through collision.
	 */
	public void dropBy(int dy)
	{
		Scene.setActive(this);
		move(0, dy);
	}

	/**
	 * Draws the current frame at the world pixel position minus the camera. Kind 0 also draws the
	 * grapple overlay and the level timer and can skip its frame to blink; kind 31 draws its
	 * health bar and the fight timer.
	 */
	public void paint(Graphics graphics)
	{
		if (frameSet < 0) {
			return;
		}
		Sprite sprite = Game.sprites[frameSet];
		switch (kind) {
		case 0:
			if (Scene.player.state == 38 && !Scene.player.grappleTarget.attacking) {
				graphics.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);
				graphics.setColor(255);
				// Blue bar: an outline of height maxThrowCharge and a fill of height throwCharge,
				// both ending at screen y 160.
				graphics.drawRect(120, 160 - Player.maxThrowCharge, 10, Player.maxThrowCharge);
				graphics.fillRect(120, 160 - Scene.player.throwCharge, 10, Scene.player.throwCharge);
				graphics.setColor(16711680);
				// Red line from this actor's attack box corner to the grapple point's, drawn again
				// one pixel lower.
				graphics.drawLine((posX >> 8) + hitbox[4] - Scene.cameraX, (posY >> 8) + hitbox[5] - Scene.cameraY,
						(Scene.player.grappleTarget.posX >> 8) + Scene.player.grappleTarget.hitbox[4] - Scene.cameraX, (Scene.player.grappleTarget.posY >> 8) + Scene.player.grappleTarget.hitbox[5] - Scene.cameraY);
				graphics.drawLine((posX >> 8) + hitbox[4] - Scene.cameraX, (posY >> 8) + hitbox[5] - Scene.cameraY + 1,
						(Scene.player.grappleTarget.posX >> 8) + Scene.player.grappleTarget.hitbox[4] - Scene.cameraX, (Scene.player.grappleTarget.posY >> 8) + Scene.player.grappleTarget.hitbox[5] - Scene.cameraY + 1);
				graphics.drawLine((posX >> 8) + hitbox[4] - Scene.cameraX, (posY >> 8) + hitbox[5] - Scene.cameraY + 1,
						(Scene.player.grappleTarget.posX >> 8) + Scene.player.grappleTarget.hitbox[4] - Scene.cameraX, (Scene.player.grappleTarget.posY >> 8) + Scene.player.grappleTarget.hitbox[5] - Scene.cameraY + 1);
			}
			// grappleTarget is cleared on every paint, so it stays set only while
			// updateGrapplePoint keeps setting it.
			Scene.player.grappleTarget = null;
			graphics.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);
			if (health > 0 && Game.gameState == 6) {
				graphics.setColor(16711680);
				if (levelStart > 0L) {
					// Ten minutes (600000 ms) counted down from levelStart, shown as
					// minutes:seconds without zero padding, so 65000 ms left shows 1:5. Anchor 24
					// is Graphics.TOP | Graphics.RIGHT at x 240.
					long remaining = 600000L - (System.currentTimeMillis() - levelStart);
					graphics.drawString(new StringBuffer().append(remaining / 60000L).append(":").append(remaining % 60000L / 1000L)
							.toString(), 240, 0, 24);
				}
				if (Scene.player.invulnerable) {
					// flashTimer falls once per paint while the player is invulnerable; on even
					// values the frame is skipped, which makes it blink, and reaching 0 ends the
					// invulnerability.
					Player.flashTimer--;
					if (Player.flashTimer <= 0) {
						Scene.player.invulnerable = false;
						Player.flashTimer = 0;
					}
					if (Player.flashTimer % 2 == 0) {
						return;
					}
				}
			}
			break;
		case 31:
			graphics.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);
			if (state != 1 && state != 2) {
				break;
			}
			graphics.setColor(16711680);
			graphics.drawRect((posX >> 8) - 20 - Scene.cameraX, (posY >> 8) + 15 - Scene.cameraY, 40, 6);
			// The width divides before multiplying: health 100 fills the 40-pixel frame, and 57
			// gives 11 * 2 = 22 pixels.
			graphics.fillRect((posX >> 8) - 20 - Scene.cameraX, (posY >> 8) + 15 - Scene.cameraY, health / 5 * 2, 6);
			long remaining = timeLimit - (System.currentTimeMillis() - phaseStart);
			graphics.drawString(new StringBuffer().append(remaining / 60000L).append(":").append(remaining % 60000L / 1000L)
					.toString(), 240, 0, 24);
			break;
		default:
			break;
		}
		// Drawing errors are printed and swallowed so one bad frame does not stop painting.
		try {
			sprite.draw(graphics, state, frameIndex, (posX >> 8) - Scene.cameraX, (posY >> 8) - Scene.cameraY, hasFlag(-2147483647));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no actor slot is free. A state of -1 keeps the slot's state. Facing is set
	 * before setState so the animation velocity is mirrored. Flag 0x8 marks the actor as spawned.
	 */
	public static Actor spawn(int kind, int state, int x, int y, boolean flipped)
	{
		Actor actor = Scene.allocate(-1, true);
		if (actor == null) {
			return null;
		}
		actor.posX = x;
		actor.posY = y;
		actor.kind = kind;
		if (state != -1) {
			actor.state = state;
		}
		// A negative kind gets frameSet -1, so it is neither animated nor drawn.
		actor.frameSet = kind < 0 ? -1 : Game.typeSprite[actor.kind];
		actor.init();
		actor.setFacing(flipped ? -1 : 1);
		// With state -1 this call is skipped, so the velocities init loaded stay unmirrored.
		if (state != -1) {
			actor.setState(state);
		}
		actor.setFlag(-2147483640);
		return actor;
	}

	/**
	 * Advances frameTick against the frame's duration. Past the last frame it sets the finished
	 * bit, then stays on the last frame when the hold bit 0x04000000 is set, or loops to frame 0.
	 */
	public void animate()
	{
		if (frameSet >= 0 && state >= 0) {
			Sprite sprite = Game.sprites[frameSet];
			frameTick++;
			short start = sprite.animStart[state];
			// Each frame takes two entries, hence frameIndex << 1; bits 10 to 14 of the first are
			// the duration in calls, 0 to 31, tripled in slow motion. Example: entry 0x0C00 lasts
			// 3 calls.
			int duration = sprite.frameData[start + (frameIndex << 1)] >> 10 & 0x1f;
			if (frameTick < (Scene.slowMotion ? duration * 3 : duration)) {
				return;
			}
			frameTick = 0;
			frameIndex++;
			if (frameIndex < sprite.frameCount[state]) {
				updateHitbox();
				return;
			}
			setFlag(1207959552);
			if (hasFlag(1140850688)) {
				frameIndex--;
				return;
			}
			frameIndex = 0;
			updateHitbox();
		}
	}

	/**
	 * Rebuilds hitbox from the sprite's body (1) and attack (2) boxes for the current state and
	 * frame. Facing left mirrors x: each left edge becomes minus the old right edge. Example: body
	 * x from -5 to 10 becomes -10 to 5.
	 */
	public void updateHitbox()
	{
		short[] body = null;
		short[] attack = null;
		try {
			Sprite sprite = Game.sprites[frameSet];
			body = sprite.getBox(1, state, frameIndex);
			attack = sprite.getBox(2, state, frameIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setHitbox(1, body[1]);
		setHitbox(3, body[3]);
		setHitbox(5, attack[1]);
		setHitbox(7, attack[3]);
		if (hasFlag(-2147483647)) {
			setHitbox(0, -body[2]);
			setHitbox(2, -body[0]);
			setHitbox(4, -attack[2]);
			setHitbox(6, -attack[0]);
			setHitbox(8, -body[2]);
			setHitbox(9, -body[0]);
		} else {
			setHitbox(0, body[0]);
			setHitbox(2, body[2]);
			setHitbox(4, attack[0]);
			setHitbox(6, attack[2]);
			setHitbox(8, body[2]);
			setHitbox(9, body[0]);
		}
	}

	/**
	 * kind -1 matches by mask only. A range of 0 or less means unlimited. A positive dirX or dirY
	 * limits the search to actors strictly on that side; 0 allows both sides. The distance is in
	 * pixels, and the actor itself is skipped by poolSlot.
	 */
	public Actor findNearest(int kind, int mask, int range, int dirX, int dirY)
	{
		Actor nearest = null;
		// Only distances strictly below range count, and among equal ones the first in list order
		// wins.
		int best = range > 0 ? range : Integer.MAX_VALUE;
		int minX = 0;
		int maxX = 0;
		int minY = 0;
		int maxY = 0;
		// Example: dirX 1 leaves minX 0 and maxX MAX_VALUE, so only actors with dx > 0 pass.
		if (dirX >= 0) {
			maxX = Integer.MAX_VALUE;
		}
		if (dirX <= 0) {
			minX = Integer.MIN_VALUE;
		}
		if (dirY >= 0) {
			maxY = Integer.MAX_VALUE;
		}
		if (dirY <= 0) {
			minY = Integer.MIN_VALUE;
		}
		for (int index = Scene.head; index >= 0; index = Scene.nextSlot[index]) {
			Actor other = Scene.slots[index];
			try {
				if ((other.kind == kind || (mask & Game.typeMask[other.kind]) != 0) && other.poolSlot != poolSlot) {
					int dx = other.posX - posX;
					int dy = other.posY - posY;
					if (dx > minX && dx < maxX && dy > minY && dy < maxY) {
						// Offsets are shifted to pixels before measuring.
						int dist = Scene.approxDistance(dx >> 8, dy >> 8);
						if (dist < best) {
							nearest = other;
							best = dist;
						}
					}
				}
			} catch (Exception e) {
				// An actor that throws is printed and skipped, so the scan goes on.
				e.printStackTrace();
			}
		}
		return nearest;
	}

	// Copies the body box (1) or the attack box into out, in world pixels.
	public void getHitbox(int box, short[] out)
	{
		int start = box == 1 ? 0 : 4;
		System.arraycopy(hitbox, start, out, 0, 4);
		Scene.translate(out, posX >> 8, posY >> 8);
	}

	/**
	 * Tests the other actor's body box against this actor's object rectangle.
	 */
	public boolean inZone(Actor other)
	{
		other.getHitbox(1, rectA);
		Scene.readBounds(objectIndex, rectB);
		return Scene.intersects(rectA, rectB);
	}

	/**
	 * Tests the body box against Scene.viewport.
	 */
	public boolean onScreen()
	{
		getHitbox(1, rectA);
		return Scene.intersects(rectA, Scene.viewport);
	}

	public void setHitbox(int index, int value)
	{
		hitbox[index] = (short) value;
	}

	// Moves the box from one rectangle to the other through the tile map and stores the pushback in offsetX and offsetY.
	public static void resolveCollision(short[] from, short[] to, boolean shift)
	{
		if (to == null) {
			return;
		}
		// Without a start box, a point on the top edge of to is used: its middle when both top
		// corners are equally solid, otherwise the corner that is not solid.
		if (from == null) {
			from = clipRect;
			boolean leftSolid = TileMap.tileAt(to[0] / TileMap.tileWidth, to[1] / TileMap.tileHeight) >= 10;
			if (leftSolid == (TileMap.tileAt(to[2] / TileMap.tileWidth, to[1] / TileMap.tileHeight) >= 10)) {
				from[0] = from[2] = (short) ((to[0] + to[2]) / 2);
				from[1] = from[3] = (short) ((to[1] + to[3]) / 2);
			} else if (leftSolid) {
				from[0] = from[2] = to[2];
				from[1] = from[3] = to[1];
			} else {
				from[0] = from[2] = to[0];
				from[1] = from[3] = to[1];
			}
		}
		offsetX = 0;
		offsetY = 0;
		// A box past the map's left or right border is shifted back inside, and the shift is
		// counted in offsetX.
		if (to[0] < 1) {
			offsetX += 1 - to[0];
			to[0] = 0;
			to[2] += offsetX;
		} else if (to[2] >= TileMap.mapWidth - 1) {
			offsetX += TileMap.mapWidth - 2 - to[2];
			to[2] = (short) (TileMap.mapWidth - 2);
			to[0] += offsetX;
		}
		boolean checkUp = true;
		boolean checkDown = true;
		int fromLeft = from[0] / TileMap.tileWidth;
		int fromRight = from[2] / TileMap.tileWidth;
		int fromTop = from[1] / TileMap.tileHeight;
		int fromBottom = from[3] / TileMap.tileHeight;
		// Start rows outside the map are clamped, and the sweep toward that border is skipped.
		if (fromTop < 0) {
			checkUp = false;
			fromTop = 0;
		}
		if (fromBottom >= TileMap.rows) {
			checkDown = false;
			fromBottom = TileMap.rows - 1;
		}
		if (fromTop > fromBottom) {
			return;
		}
		int toLeft = to[0] / TileMap.tileWidth;
		int toRight = to[2] / TileMap.tileWidth;
		int toTop = to[1] / TileMap.tileHeight;
		int toBottom = to[3] / TileMap.tileHeight;
		if (toTop < 0) {
			toTop = 0;
		}
		if (toBottom >= TileMap.rows) {
			toBottom = TileMap.rows - 1;
		}
		// Horizontal sweeps scan the start box's rows column by column; vertical sweeps scan the
		// target columns row by row. Each compares the free lines from scanTiles with the lines
		// the move needs.
		if (toLeft < fromLeft) {
			sweepDir = -1;
			sweepStep = TileMap.columns;
			sweepCount = fromLeft - toLeft;
			sweepLength = fromBottom - fromTop + 1;
			sweepStart = fromTop * TileMap.columns + fromLeft;
			int free = scanTiles();
			if (free < sweepCount) {
				int edge = (fromLeft - free) * TileMap.tileWidth;
				offsetX += edge - to[0];
				if (shift) {
					toRight += sweepCount - free;
					toLeft = fromLeft - free;
				}
			}
		}
		if (toRight > fromRight) {
			sweepDir = 1;
			sweepStep = TileMap.columns;
			sweepCount = toRight - fromRight;
			sweepLength = fromBottom - fromTop + 1;
			sweepStart = fromTop * TileMap.columns + fromRight;
			int free = scanTiles();
			if (free < sweepCount) {
				// Example with 16-pixel tiles: from column 5 to target column 8 needs 3 lines; if
				// column 7 blocks, free is 1, the edge is (5 + 1) * 16 + 15 = 111 and offsetX
				// becomes 111 minus to[2].
				int edge = (fromLeft + free) * TileMap.tileWidth + TileMap.tileWidth - 1;
				offsetX += edge - to[2];
				// With shift, the column range for the vertical sweeps moves back to the columns
				// the horizontal sweep reached.
				if (shift) {
					toLeft -= sweepCount - free;
					toRight = fromRight + free;
				}
			}
		}
		if (toTop < fromTop && checkUp) {
			sweepDir = -TileMap.columns;
			sweepStep = 1;
			sweepCount = fromTop - toTop;
			sweepLength = toRight - toLeft + 1;
			sweepStart = fromTop * TileMap.columns + toLeft;
			int free = scanTiles();
			if (free < sweepCount) {
				int edge = (fromTop - free) * TileMap.tileHeight;
				offsetY += edge - to[1];
			}
		}
		if (toBottom > fromBottom && checkDown) {
			sweepDir = TileMap.columns;
			sweepStep = 1;
			sweepCount = toBottom - fromBottom;
			sweepLength = toRight - toLeft + 1;
			sweepStart = fromBottom * TileMap.columns + toLeft;
			int free = scanTiles();
			if (free < sweepCount) {
				int edge = (fromBottom + free) * TileMap.tileHeight + TileMap.tileHeight - 1;
				offsetY += edge - to[3];
			}
		}
		// Pixel offsets become fixed point.
		offsetX <<= 8;
		offsetY <<= 8;
	}

	// Returns how many tile lines of the current sweep can be crossed before a blocking tile.
	public static int scanTiles()
	{
		// Starts at sweepStart and, for each of sweepCount lines, steps sweepDir and walks
		// sweepLength cells by sweepStep. Returns the lines crossed before the first blocking
		// line, or sweepCount when none blocks.
		int cell = sweepStart;
		int step;
		for (step = 0; step < sweepCount; step++) {
			cell += sweepDir;
			int tile = cell;
			int count = 0;
			while (true) {
				count++;
				if (count > sweepLength) {
					break;
				}
				int type = TileMap.tiles[tile] & 0x4f;
				// A cell type (tile & 0x4f) of 10 or more blocks; type 9 blocks only a downward
				// sweep by an actor that is not kind 27 and not rising. Scene.active must be the
				// moving actor; dropBy sets it.
				if (type >= 10 || Scene.active.kind != 27 && Scene.active.velY >= 0 && type == 9 && sweepDir == TileMap.columns) {
					break;
				}
				tile += sweepStep;
			}
			if (count <= sweepLength) {
				return step;
			}
		}
		return step;
	}

	// Scans the tiles around the rectangle and sets the static terrain flags.
	public static void probe(short[] rect, int dir, int dirY)
	{
		deadlyGround = false;
		wallLeft = false;
		wallRight = false;
		ceilingHit = false;
		solidNear = false;
		groundAtCenter = false;
		edgeLeft = false;
		edgeRight = false;
		wallAtFeet = false;
		ledgeDown = false;
		ledgeUp = false;
		ladderFound = false;
		hazardBelow = false;
		ladderAhead = false;
		ceilingAhead = false;
		// A box whose bottom is outside pixel rows 1 to mapHeight - 2 gets only deadlyGround.
		// rect[1] is raised to 1 in place.
		if (rect[3] < TileMap.mapHeight - 1 && rect[3] >= 1) {
			if (rect[1] < 1) {
				rect[1] = 1;
			}
			// In this method wallLeft marks a wall on the side dir points to and wallRight one
			// behind; the map borders count as walls.
			if (rect[0] <= 1) {
				if (dir > 0) {
					wallRight = true;
				} else {
					wallLeft = true;
				}
			}
			if (rect[2] >= TileMap.mapWidth - 2) {
				if (dir < 0) {
					wallRight = true;
				} else {
					wallLeft = true;
				}
			}
			int left = rect[0] / TileMap.tileWidth;
			int right = rect[2] / TileMap.tileWidth;
			int top = rect[1] / TileMap.tileWidth;
			int bottom = rect[3] / TileMap.tileWidth;
			int centerX = (rect[0] + rect[2]) / (TileMap.tileWidth << 1);
			int centerY = (rect[1] + rect[3]) / (TileMap.tileHeight << 1);
			int outerLeft = (rect[0] - 1) / TileMap.tileWidth;
			int outerRight = (rect[2] + 1) / TileMap.tileWidth;
			int outerTop = (rect[1] - 1) / TileMap.tileWidth;
			int outerBottom = (rect[3] + 1) / TileMap.tileWidth;
			int front;
			int back;
			int outerFront;
			int outerBack;
			int edgePixel;
			// front and back are the columns on the dir side and the opposite side; edgePixel is
			// the last pixel of the front tile moving right and the first moving left.
			if (dir > 0) {
				front = right;
				back = left;
				outerFront = outerRight;
				outerBack = outerLeft;
				edgePixel = TileMap.tileWidth - 1;
			} else {
				front = left;
				back = right;
				outerFront = outerLeft;
				outerBack = outerRight;
				edgePixel = 0;
			}
			int topRow = top * TileMap.columns;
			int bottomRow = bottom * TileMap.columns;
			if ((TileMap.tiles[bottomRow + centerX] & 0xf) == 1) {
				hazardBelow = true;
			}
			int cell = bottomRow + front;
			// A type-7 cell at the front of the bottom row with a blocking cell beyond it sets
			// ladderFound and ladderX in fixed point.
			if ((TileMap.tiles[cell] & 0xf) == 7 && (TileMap.tiles[cell + dir] & 0x4f) >= 10) {
				ladderFound = true;
				ladderX = front * TileMap.tileWidth + edgePixel << 8;
			}
			int wallCell = topRow + outerFront;
			int wallRow = top - 1;
			// Scans the column just past the front edge from top to bottom row: blocking cells set
			// wallLeft, plus wallAtFeet on the bottom row, and a type-11 cell with a free cell
			// above sets ledgeUp.
			while (wallRow != bottom) {
				wallRow++;
				byte tile = TileMap.tiles[wallCell];
				if ((tile & 0xf) == 11 && (TileMap.tiles[wallCell - TileMap.columns] & 0x4f) < 10) {
					ledgeUp = true;
					ledgeX = front * TileMap.tileWidth + edgePixel << 8;
					ledgeY = wallRow * TileMap.tileHeight - 1 << 8;
				}
				if ((tile & 0x4f) >= 10) {
					wallLeft = true;
					if (wallRow == bottom) {
						wallAtFeet = true;
					}
				}
				wallCell += TileMap.columns;
			}
			// The floor row is the bottom row, or the one below when the box ends on a tile's last
			// pixel. Solid cells set solidNear, edgeLeft at the front column, edgeRight at the
			// back one and groundAtCenter at the centre; type 9 counts as floor except for kind
			// 27.
			int floorCell = bottomRow + front;
			if (outerBottom > bottom) {
				floorCell += TileMap.columns;
			}
			int floorCol = front + dir;
			// floorCol starts one past front and is stepped before use, so the loop covers front
			// through back inclusive.
			while (floorCol != back) {
				floorCol -= dir;
				byte tile = TileMap.tiles[floorCell];
				if ((tile & 0xf) == 11) {
					ledgeDown = true;
					// ledgeDir points away from a neighbour of type below 9, and ledgeStopX is the
					// pixel just outside the tile on the side opposite ledgeDir.
					ledgeDir = (TileMap.tiles[floorCell + dir] & 0xf) < 9 ? -dir : dir;
					ledgeStopY = outerBottom * TileMap.tileHeight - 1 << 8;
					ledgeStopX = floorCol * TileMap.tileWidth + (ledgeDir > 0 ? -1 : TileMap.tileWidth) << 8;
				}
				if ((tile & 0x4f) >= (Scene.active.kind != 27 ? 9 : 10)) {
					solidNear = true;
					if (floorCol == front) {
						edgeLeft = true;
					}
					if (floorCol == back) {
						edgeRight = true;
					}
					if (floorCol == centerX) {
						groundAtCenter = true;
					}
					if ((tile & 0xf) == 14) {
						deadlyGround = true;
					}
					if ((tile & 0xf) == 12) {
						ladderAhead = true;
					}
				}
				floorCell -= dir;
			}
			// Blocking cells in the column behind the back edge set wallRight.
			int backCell = topRow + outerBack;
			int backRow = top - 1;
			while (backRow != bottom) {
				backRow++;
				if ((TileMap.tiles[backCell] & 0x4f) >= 10) {
					wallRight = true;
				}
				backCell += TileMap.columns;
			}
			// The ceiling row, or the one above when the box starts on a tile's first pixel, is
			// scanned front to back: blocking cells set ceilingHit, and a type-9 cell over the
			// centre column sets ceilingAhead with ceilingY at the box's top row.
			int ceilCell = topRow + front;
			if (outerTop < top) {
				ceilCell -= TileMap.columns;
			}
			int ceilCol = front + dir;
			while (ceilCol != back) {
				ceilCol -= dir;
				byte tile = TileMap.tiles[ceilCell];
				if ((tile & 0xf) == 11 && (TileMap.tiles[ceilCell + dir] & 0xf) >= 10 && ceilCol != back) {
					ledgeUp = true;
					ledgeY = outerTop * TileMap.tileHeight - 1 << 8;
					ledgeX = ceilCol * TileMap.tileWidth + (dir > 0 ? -1 : TileMap.tileWidth) << 8;
				}
				if ((tile & 0x4f) >= 10) {
					ceilingHit = true;
				}
				if ((tile & 0x4f) == 9 && ceilCol == centerX) {
					ceilingAhead = true;
					ceilingY = top * TileMap.tileHeight;
				}
				ceilCell -= dir;
			}
			return;
		}
		deadlyGround = true;
	}

	/**
	 * Moves by the current velocity through tile collision, then adds acceleration; the update
	 * methods move without collision instead.
	 */
	public void step()
	{
		move(scaled(velX), scaled(velY));
		velX += scaled(accelX);
		velY += scaled(accelY);
	}

	/**
	 * clipRect keeps the pre-move body box, narrowed to its horizontal centre line. movedRect is
	 * the box after the move. Any pushback snaps the position to a whole pixel, and a vertical
	 * push also stops vertical speed.
	 */
	public void move(int dx, int dy)
	{
		getHitbox(1, clipRect);
		posX += dx;
		posY += dy;
		getHitbox(1, movedRect);
		// The start box collapses to one x so the sideways sweep starts from a single column.
		clipRect[0] = clipRect[2] = (short) ((clipRect[0] + clipRect[2]) / 2);
		resolveCollision(clipRect, movedRect, true);
		if (offsetX != 0) {
			posX += offsetX;
			// Example: posX 0x1280 pushed by 0x0300 gives 0x1580, snapped down to 0x1500.
			posX &= ~0xff;
		}
		if (offsetY != 0) {
			posY += offsetY;
			posY &= ~0xff;
			velY = 0;
		}
	}

	/**
	 * Returns the first actor in pool order, not the nearest, whose kind has typeMask bit 2, that
	 * has bit 0x8, lies on the dx side, and whose body meets this body stretched by dx pixels. dx
	 * 0 returns null.
	 */
	public Actor findBlocker(int dx)
	{
		if (dx == 0) {
			return null;
		}
		for (int index = Scene.head; index >= 0; index = Scene.nextSlot[index]) {
			Actor other = Scene.slots[index];
			if (0 != (2 & Game.typeMask[other.kind]) && other != this && (dx ^ other.posX - posX) >= 0 && other.hasFlag(-2147483640)) {
				getHitbox(1, rectA);
				other.getHitbox(1, rectB);
				if (dx > 0) {
					rectA[2] += dx;
				} else {
					rectA[0] += dx;
				}
				if (Scene.intersects(rectA, rectB)) {
					return other;
				}
			}
		}
		return null;
	}

	// Converts the rectangle to tile units and fills it with the given tile, or clears it.
	public static void fillTiles(short[] rect, int tile, boolean fill)
	{
		// rect is changed in place to tile units. The end column and row are excluded: with
		// 16-pixel tiles, x 32 to 80 covers columns 2 to 4. Clearing writes tile 0.
		rect[0] /= TileMap.tileWidth;
		rect[2] /= TileMap.tileWidth;
		rect[1] /= TileMap.tileHeight;
		rect[3] /= TileMap.tileHeight;
		int rowStart = TileMap.columns * rect[1] + rect[0];
		for (int row = rect[1]; row < rect[3]; row++) {
			int cell = rowStart;
			for (int col = rect[0]; col < rect[2]; col++) {
				if (fill) {
					TileMap.tiles[cell] = (byte) tile;
				} else {
					TileMap.tiles[cell] = 0;
				}
				cell++;
			}
			rowStart += TileMap.columns;
		}
	}

	/**
	 * Uses the front edge (8) of each actor that faces the other and the back edge (9) otherwise.
	 */
	public int alignFacing(Actor other)
	{
		return alignX(isFacing(other) ? (short) 8 : (short) 9, other, other.isFacing(this) ? (short) 8 : (short) 9);
	}

	// The two top bits of a flag argument are ignored.
	public boolean hasFlag(int flags)
	{
		int mask = flags & 0x3fffffff;
		// Every bit of the mask must be set, not just one.
		return (statusFlags & mask) == mask;
	}

	public void setFlag(int flags)
	{
		statusFlags |= flags & 0x3fffffff;
	}

	public void clearFlag(int flags)
	{
		statusFlags &= ~(flags & 0x3fffffff);
	}

	/**
	 * Only the low byte of var selects the entry in the actor's block: 16398 is 0x400E, so entry
	 * 14. Without an object, writes are dropped and reads return 0.
	 */
	public void writeVar(short var, int value)
	{
		if (objectIndex >= 0) {
			Scene.data[(var & 0xff) + Scene.offsets[objectIndex]] = (short) value;
		}
	}

	public short readVar(int var)
	{
		if (objectIndex < 0) {
			return 0;
		}
		return Scene.data[(var & 0xff) + Scene.offsets[objectIndex]];
	}

	/**
	 * Mirrors hitbox and facing while keeping the body box in place: posX moves by left + right.
	 * Example: body -5 to 15 shifts posX by 10 pixels and becomes -15 to 5, covering the same
	 * world pixels. Velocity and acceleration flip too.
	 */
	public void turnAround()
	{
		short left = hitbox[0];
		short right = hitbox[2];
		posX += left + right << 8;
		setHitbox(0, -right);
		setHitbox(2, -left);
		short front = hitbox[8];
		short back = hitbox[9];
		setHitbox(8, -front);
		setHitbox(9, -back);
		short attackLeft = hitbox[4];
		short attackRight = hitbox[6];
		setHitbox(4, -attackRight);
		setHitbox(6, -attackLeft);
		setFacing(-facing());
		velX = -velX;
		accelX = -accelX;
	}

	/**
	 * Body box against body box, through the shared rectA and rectB.
	 */
	public boolean overlaps(Actor other)
	{
		getHitbox(1, rectA);
		other.getHitbox(1, rectB);
		return Scene.intersects(rectA, rectB);
	}

	/**
	 * Restarts the animation at frame 0, clears the finished bit and rebuilds hitbox; with no
	 * sprite or a negative state only the field changes.
	 */
	public void setState(int state)
	{
		this.state = state;
		if (frameSet >= 0 && state >= 0) {
			frameIndex = 0;
			frameTick = 0;
			clearFlag(1207959552);
			updateHitbox();
			// The animation's built-in velocity is applied only when bit 0x02000000 was already
			// set. The bit is set again right after, so only the first setState after
			// clearFlag(1107296256) keeps the caller's velocities.
			if (hasFlag(1107296256)) {
				applyAnimVelocity();
			}
			setFlag(1107296256);
		}
	}

	/**
	 * Each motion entry takes five bytes; the first four are velocity and acceleration in whole
	 * pixels, shifted to fixed point and mirrored when facing left.
	 */
	public void applyAnimVelocity()
	{
		Sprite sprite = Game.sprites[frameSet];
		byte[] motion = sprite.motionData;
		int base = sprite.motionIndex[state] * 5;
		velX = motion[base + 0] << 8;
		velY = motion[base + 1] << 8;
		accelX = motion[base + 2] << 8;
		accelY = motion[base + 3] << 8;
		if (hasFlag(-2147483647)) {
			velX = -velX;
			accelX = -accelX;
		}
	}

	/**
	 * A dir of 0 keeps the current facing, so faceToward an actor at the same x changes nothing.
	 */
	public void setFacing(int dir)
	{
		if (dir < 0) {
			setFlag(-2147483647);
		} else if (dir > 0) {
			clearFlag(-2147483647);
		}
	}

	public void faceToward(Actor other)
	{
		setFacing(other.posX - posX);
	}

	public int facing()
	{
		return hasFlag(-2147483647) ? -1 : 1;
	}

	public boolean isFacing(Actor other)
	{
		// XOR with 1 keeps the sign of posX - other.posX and XOR with -1 inverts it: facing right
		// the other must be further right, facing left it must be left or at the same x.
		return (posX - other.posX ^ facing()) < 0;
	}

	/**
	 * In slow motion motion values are a third, divided toward 0: 256 becomes 85.
	 */
	public int scaled(int value)
	{
		if (Scene.slowMotion) {
			return value / 3;
		}
		return value;
	}

	/**
	 * Timers count 3 per call normally and 1 in slow motion, so a threshold takes three times as
	 * many calls in slow motion.
	 */
	public int tickStep()
	{
		if (Scene.slowMotion) {
			return 1;
		}
		return 3;
	}

	/**
	 * With an object, the stored flags are loaded first, and an actor with flag 0x2 stays unbound
	 * unless forced. Without an object, it starts with flag 0x8 only.
	 */
	public boolean bind(int poolSlot, int objectIndex, boolean force)
	{
		this.objectIndex = objectIndex;
		if (this.objectIndex >= 0) {
			statusFlags = readVar(16386);
			if (!force && hasFlag(-2147483646)) {
				return false;
			}
			// Entries 0, 8, 9, 6 and 7 hold kind, position in pixels, sprite set and state.
			kind = readVar(16384);
			posX = readVar(16392) << 8;
			posY = readVar(16393) << 8;
			frameSet = readVar(16390);
			state = readVar(16391);
		} else {
			statusFlags = -2147483640;
		}
		// poolSlot is set only on success; a refused record leaves the old value.
		this.poolSlot = poolSlot;
		return true;
	}

	/**
	 * Changes state while keeping the point at hitbox[anchor] fixed in the world; -1 skips an
	 * axis. Example: an anchorY offset of 0 before and -10 after moves posY down 10 pixels, so the
	 * new offset lands on the old point.
	 */
	public void changeStateAnchored(int newState, short anchorX, short anchorY)
	{
		if (anchorX != -1) {
			posX += hitbox[anchorX] << 8;
		}
		if (anchorY != -1) {
			posY += hitbox[anchorY] << 8;
		}
		this.nextState = newState;
		setState(newState);
		if (anchorX != -1) {
			posX -= hitbox[anchorX] << 8;
		}
		if (anchorY != -1) {
			posY -= hitbox[anchorY] << 8;
		}
	}

	/**
	 * Applies damage by kind and picks the reaction state. Returns false only when invulnerable,
	 * for kind 1 in subState 10, and for kind 2 while the player is in state 58 or 59; kinds
	 * without a case, kind 1 in state 10 and kind 3 in state 47 return true with no effect.
	 */
	public boolean hurt(Actor attacker, int damage)
	{
		if (invulnerable) {
			return false;
		}
		switch (kind) {
		case 1:
			if (subState == 10) {
				return false;
			}
			if (state == 10) {
				break;
			}
			health -= damage;
			// The actor turns to the opposite of the player's facing.
			setFacing(-Scene.player.facing());
			if (health <= 0) {
				setSubState(10);
				setState(10);
			} else {
				setSubState(7);
				// An attacker in state 65 on frame 5 selects state 10 instead of 4.
				if (attacker.state == 65 && attacker.frameIndex == 5) {
					setState(10);
				} else {
					setState(4);
				}
			}
			return true;
		case 2:
			if (Scene.player.state != 58 && Scene.player.state != 59) {
				health -= damage;
				setFacing(-Scene.player.facing());
				if (health <= 0) {
					setSubState(10);
					setState(32);
				} else if (attacker.state == 65 && attacker.frameIndex == 5) {
					setState(32);
				} else {
					setState(27);
				}
				return true;
			}
			// A kind-2 actor hit while the player is in state 58 or 59 takes no damage and resets
			// to state 21.
			setState(21);
			return false;
		case 3:
			if (state == 47) {
				break;
			}
			health -= damage;
			setFacing(-Scene.player.facing());
			if (health <= 0) {
				setState(47);
				break;
			}
			if (attacker.state == 65 && attacker.frameIndex == 5) {
				setState(47);
				break;
			}
			setState(41);
			break;
		case 5:
			setState(20);
			break;
		case 10:
			setState(1);
			break;
		case 25:
			health -= damage;
			if (health <= 0) {
				setState(2);
				// Kind 25 drops a kind-8 pickup 8 pixels lower: state 3, the health refill, when
				// entry 15 is nonzero, otherwise state 4, the upgrade.
				spawn(8, readVar(16399) != 0 ? 3 : 4, posX, posY + 2048, facing() == -1);
				break;
			}
			setState(1);
			break;
		case 28:
			health -= damage;
			if (health <= 0) {
				setState(2);
				break;
			}
			setState(1);
			break;
		case 29:
			health -= damage;
			setFacing(-Scene.player.facing());
			if (health <= 0) {
				setSubState(10);
				setState(9);
				break;
			}
			setSubState(7);
			setState(8);
			// counterReady makes the brute answer with an attack when the reaction ends.
			if (attacker.state == 65 && attacker.frameIndex == 5) {
				counterReady = true;
			}
			break;
		case 30:
			health -= damage;
			setFacing(-Scene.player.facing());
			if (health <= 0) {
				setSubState(8);
				setState(11);
				break;
			}
			setSubState(7);
			setState(10);
			// Four hits while the cooldown window stays open arm counterReady and reset the count.
			hitCount++;
			cooldownTimer = cooldownMax;
			if (hitCount >= 4) {
				counterReady = true;
				hitCount = 0;
				cooldownTimer = 0;
			}
			break;
		case 31:
			health -= damage;
			// Kind 31 reacts in state 2; updateBossController ends the fight there once health is
			// gone.
			setState(2);
			break;
		default:
			break;
		}
		return true;
	}
}
