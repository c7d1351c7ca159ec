import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

	/**
	 * Pending start behaviour read from stats[1]; runPendingAction turns it into a start state,
	 * and a successful setState resets it to -1.
	 */
	public byte action = -1;
	/**
	 * Initialised from action's starting value of -1; activate copies the loaded action here so
	 * reset can restore it and later states can branch on it.
	 */
	public byte baseAction = action;
	public int posX;
	/**
	 * Drawn height of the actor; smaller than groundY while in the air, and landing code snaps it
	 * back once posY >= groundY with velZ falling.
	 */
	public int posY;
	/**
	 * Depth line the actor stands on; collisions, terrain checks and the shadow use this rather
	 * than posY.
	 */
	public int groundY;
	public SpriteSheet spriteDef;
	/**
	 * When not -1, drawAt paints this frame instead of the animation's current frame; setAnimation
	 * clears it.
	 */
	private int forcedFrame = -1;
	/**
	 * Animation cursor handed to SpriteSheet.advanceFrame: [0] sprite frame id, [1] sequence
	 * number (getAnimState), [2] frame index inside the sequence, [3] zeroed together with [2] on
	 * every restart.
	 */
	private int[] animData = new int[4];
	/**
	 * Suppresses both drawing and box collisions (rectsCollide) for this actor.
	 */
	private boolean hidden;
	public boolean animDone;
	public Image[] images;
	/**
	 * While true, pointInBox and rectsCollide always answer false for this actor, so it can
	 * neither touch triggers nor collide.
	 */
	private boolean blocked;
	public boolean loopAnim = true;
	/**
	 * Set on an attacker when it lands a hit; several update routines clear it once the current
	 * animation ends.
	 */
	public boolean engaged;
	/**
	 * Pending hit delivered by another actor; the victim's own update consumes it, applies the
	 * reaction and clears it together with attacker.
	 */
	public boolean wasHit;
	/**
	 * Hits taken in the current juggle; checkCollisions stops registering hits once it reaches 8.
	 */
	public byte hitCount;
	public short savedHp;
	/**
	 * Set by setAnimation so the next updateAnimation skips one advance and the first frame is
	 * shown for a full tick.
	 */
	public boolean skipAnim;
	public boolean blinking = false;
	public boolean walking;
	/**
	 * Slot of the actor whose script waits for this actor's scripted walk to finish; update calls
	 * that actor's stepScript on arrival and resets this to -1.
	 */
	private short waiterSlot = -1;
	private byte walkAnim;
	/**
	 * Pixels per tick for scripted walks: the remaining distance divided by speed gives the number
	 * of steps left.
	 */
	public byte speed = 4;
	private short targetX;
	private short targetY;
	/**
	 * The player actor, set by initHero; during a stage change it still points at the previous
	 * stage's hero until the new one copies its stats.
	 */
	public static Actor hero;
	/**
	 * Follower that mirrors the hero's animation and facing; its stepCount holds the remaining
	 * attack charges (20 or 12 when picked up).
	 */
	public static Actor companion;
	/**
	 * Actors already struck by this actor's current move; setState clears it, so a new move can
	 * hit the same target again.
	 */
	public ObjectList hitVictims = new ObjectList();
	public Actor owner;
	public Actor attacker;
	/**
	 * Direction bits combined in moveDir; directionTo and the input handlers set at most one
	 * horizontal and one vertical bit.
	 */
	public static byte dirUp = 1;
	public static byte dirDown = 2;
	public static byte dirLeft = 4;
	public static byte dirRight = 8;
	public int kind;
	/**
	 * Starts with bits 4 and 64, so a bare actor counts as dead and inactive until readFromStream
	 * replaces the flags or applySpawnBehavior clears bits 92 (64, 16, 8 and 4).
	 */
	public int flags = 68;
	public int baseFlags;
	/**
	 * While above zero, checkCollisions will not register hits on this actor; hero and enemy state
	 * machines set it after getting up.
	 */
	public byte cooldown;
	public short startX;
	public short startY;
	public short startGroundY;
	public byte startState;
	public short startAnim;
	/**
	 * Index into GameCanvas.actors; readFromStream also uses it to locate this actor's four shorts
	 * in GameCanvas.triggerBoxes.
	 */
	public short slot;
	public int moveDir;
	/**
	 * General per-state counter whose meaning depends on state and kind: jump-curve index, patrol
	 * bounce count, dash steps left, companion charges.
	 */
	public short stepCount;
	/**
	 * Ticks since the current state began; update increments it once per tick and setState resets
	 * it.
	 */
	public short stateTimer;
	/**
	 * Per-actor parameters from level data; depending on kind, entries are hp (0), start action
	 * (1), drop settings, child slots read by getChild, or trigger camera settings (12, 13, 15).
	 */
	private short[] stats;
	/**
	 * Reused buffers returned by getAttackBox and getDefenseBox; each call overwrites the previous
	 * result for this actor.
	 */
	private short[] spriteBoxA = new short[4];
	private short[] spriteBoxB = new short[4];
	/**
	 * Solid box relative to the actor; in non-isometric maps getSolidBox multiplies each entry by
	 * 4.
	 */
	public short[] solidBoxOffset = new short[4];
	public short[] solidBox = new short[4];
	/**
	 * Trigger box relative to posX and groundY, copied from GameCanvas.triggerBoxes or set
	 * directly for spawned items.
	 */
	public short[] collisionBox = new short[4];
	/**
	 * Shared output of getCollisionBox and getPointBox, so calling both on the same actor leaves
	 * only the second result.
	 */
	public short[] tempBox = new short[4];
	/**
	 * velX moves along x, velY along the depth line (groundY), velZ vertically with negative
	 * meaning up; the accel fields are added to them each integration step.
	 */
	public int velX;
	public int velY;
	public int velZ;
	public int accelX;
	public int accelZ;
	public int accelY;
	/**
	 * Five bytes per state: column 0 animation (negative means the state is unavailable and
	 * setState ignores it), 1 hit type, 2 an attack-reach flag, 3 reach in tens of pixels, 4 loop
	 * flag (1 loops).
	 */
	public byte[] actionTable;
	public byte state;
	public int volleyCount;
	/**
	 * Which punch state (3 to 6) the attack key starts next; updateHero advances it while a combo
	 * is active and drops it back to 3 otherwise.
	 */
	public byte comboState;
	/**
	 * Horizontal push per frame for the four punch states, indexed by comboState - 3 and frame
	 * index; frames past the row's end keep the last value.
	 */
	public static final byte[][] stepTable = {
		{ 0, 0, 2, 0, 0, 0 }, { 0, 0, 8, 2, 0, 0 }, { 0, 0, 8, 3, 1, 0 }, { 0, 0, 8, 2, 0, 0 }
	};
	/**
	 * Screen position of the shooter-mode hero (kind 35), kept inside fixed limits by
	 * updateSpecial and used by draw.
	 */
	public static short scrollX;
	public static short scrollY;
	/**
	 * Actor whose script started this cinematic; its script resumes through nextCommand when the
	 * cinematic ends.
	 */
	public Actor caller;
	/**
	 * Current keyframe index of this actor within a cinematic track; startCinematic resets it.
	 */
	public int keyIndex = 0;
	/**
	 * Hero punch animation per wrist level and punch state; for example wrist level 1 and state 5
	 * gives animation 22 instead of 5.
	 */
	public static final byte[][] variantTable;
	/**
	 * Action table used by kind-8 heroes; row n starts at n*5, so state 3 reads 3, 0, ... meaning
	 * animation 3 with hit type 0 and no loop.
	 */
	public static byte[] heroActionTable;
	/**
	 * Shorter action table for the kind-35 hero, which uses only the first states.
	 */
	public static byte[] altHeroActionTable;
	/**
	 * While true, hits this actor lands are not added to its hitVictims list.
	 */
	public boolean frozen = false;
	/**
	 * Lets checkCollisions treat this actor as attacking even when its action row does not mark an
	 * attack.
	 */
	public boolean guarding = false;
	/**
	 * Attack state chosen by pickAction and started later by engageAction.
	 */
	public byte nextAction = -1;
	/**
	 * AI phase read by updateAI: 0 idle wait, 1 wander wait, 2 planning an attack, 3 attacking, 4
	 * after reset, 5 returning home, 6 walking to a target.
	 */
	public byte aiMode;
	public short rank = 1;
	public short hp = 0;
	public short maxHp = 1;
	public short energy = 0;
	public short maxEnergy = 1;
	/**
	 * Per-kind completion or arming flag: triggers use it for "objective met", turrets for
	 * "firing", carriers for "arrived".
	 */
	public boolean done;
	/**
	 * Moving vehicle whose velX is added to the shooter-mode hero's motion; cleared when it
	 * reaches its stop point.
	 */
	public static Actor carrier;
	public int scriptId = -1;
	public int scriptPc = -1;
	public boolean scriptRunning = false;
	/**
	 * When true, executeCommand does nothing until stepScript or nextCommand clears it.
	 */
	public boolean scriptWaiting;
	/**
	 * Return frames pushed by script calls, each an int pair of script id and resume position.
	 */
	public Stack scriptStack = new Stack<>();
	/**
	 * Tick counter for the script wait command.
	 */
	public short waitCounter;
	/**
	 * Remembers that the hero is inside this actor's trigger box, so a script starts once per
	 * entry.
	 */
	public boolean nearPlayer;
	/**
	 * Hit-stop flag: freezes animation and vertical motion for a few ticks after a hit lands.
	 */
	public boolean hitPause;

	static {
		byte[] unusedTable = {
			0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1,
			-1, 0, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, 0, 0, -1,
			-1, -1, 0, 2, -1, -1, -1, 0, 2, -1, -1, -1, -2, -1, -1, -1, -1, -1, -1
		};
		variantTable = new byte[][] {
			{ 3, 4, 5, 6 }, { 3, 4, 22, 6 }, { 3, 4, 22, 23 }
		};
		heroActionTable = new byte[] {
			0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 3, 0, -1, -1, -1, 4, 0, -1, -1, -1, 5, 1,
			-1, -1, -1, 6, 2, -1, -1, -1, 7, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1,
			-1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, 2, -1, -1, -1, 15, 2, -1, -1, -1,
			16, 2, -1, -1, -1, 17, 2, -1, -1, -1, 18, 1, -1, -1, -1, 19, 1, -1, -1, -1, 20, 1, -1, -1, -1, 21, 1,
			-1, -1, -1, 22, 1, -1, -1, -1, 23, 2, -1, -1, -1, 24, 2, -1, -1, -1, 25, 2, -1, -1, -1, 26, -1, -1, -1,
			-1, 27, -1, -1, -1, -1, 29, -1, -1, -1, -1
		};
		altHeroActionTable = new byte[] {
			0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 3, 0, -1, -1, -1, 4, 0, -1, -1, -1, 5, 1,
			-1, -1, -1, 6, 2, -1, -1, -1
		};
		byte[] unusedTable2 = {
			0, 2, -1, -1, 1, 0, 2, -1, -1, 1, 0, 2, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 2, -1, -1, 1, 0, 2, -1, -1, 1, 0, 2,
			-1, -1, 1, 0, 2, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1
		};
	}

	/**
	 * Loads the sprite sheet for the given kind and resolves its image ids into the shared image
	 * cache, so images[j] matches sheet.imageIds[j].
	 */
	private void loadImages(int sheetIndex) {
		GameCanvas.loadSprite(sheetIndex);
		SpriteSheet sheet = GameCanvas.spriteSheets[sheetIndex];
		images = new Image[sheet.imageIds.length];
		for (int j = 0; j < sheet.imageIds.length; j++) {
			images[j] = GameCanvas.sheetImages[sheet.imageIds[j]];
		}
	}

	/**
	 * Reads one actor record from level data; the read order defines the layout and must not
	 * change: an ignored short, kind, start animation, flags, ground level, stat byte count, x, y,
	 * four trigger-box shorts, then the stats.
	 */
	public final void readFromStream(DataInputStream stream, short index) throws Exception {
		state = 0;
		slot = index;
		stream.readShort();
		kind = stream.readUnsignedByte();
		// A placeholder hero kind in the level is replaced by the currently selected hero kind
		// before its sprite is loaded.
		if (kind == 8 && GameCanvas.heroKind != kind) {
			kind = GameCanvas.heroKind;
		}
		spriteDef = GameCanvas.loadSprite(kind);
		loadImages(kind);
		startAnim = (short) stream.readUnsignedByte();
		flags = stream.readInt();
		baseFlags = flags;
		// Actors with flag 0x100 are collected as bosses; AI and the shooter-mode hero query the
		// first entry's hp.
		if ((flags & 0x100) != 0) {
			GameCanvas.bossList.add(this);
		}
		byte groundLevel = stream.readByte();
		// The stored count is in bytes, so halving gives the number of shorts; for example 32
		// bytes become 16 stats, enough for the trigger settings at index 15.
		int statCount = stream.readByte() >> 1;
		posX = stream.readShort();
		startX = (short) posX;
		posY = stream.readShort();
		startY = (short) posY;
		// Ground level 10 means "stand at the given y"; any other value places the floor at level
		// * 10, so level 12 gives groundY 120.
		if (groundLevel == 10) {
			startGroundY = (short) posY;
			groundY = posY;
		} else {
			groundY = groundLevel * 10;
			startGroundY = (short) groundY;
		}
		GameCanvas.triggerBoxes[index * 4] = stream.readShort();
		GameCanvas.triggerBoxes[index * 4 + 1] = stream.readShort();
		GameCanvas.triggerBoxes[index * 4 + 2] = stream.readShort();
		GameCanvas.triggerBoxes[index * 4 + 3] = stream.readShort();
		stats = new short[statCount];
		for (int k = 0; k < statCount; k++) {
			stats[k] = stream.readShort();
		}
		// Keeps a relative copy of the trigger box; triggerBoxes[index * 4] is the same slot as
		// index << 2.
		System.arraycopy(GameCanvas.triggerBoxes, index << 2, collisionBox, 0, 4);
		setAnimation(startAnim, true, true);
		// Sprites flagged 2 take part in solid-body collision and get a unit solid box that
		// getSolidBox scales up.
		if ((spriteDef.flags & 2) != 0) {
			solidBoxOffset[0] = 0;
			solidBoxOffset[1] = 0;
			solidBoxOffset[2] = 1;
			solidBoxOffset[3] = 1;
		}
		// state is still 0 here, because setAnimation does not touch state, so reset later returns
		// such actors to state 0.
		startState = state;
	}

	/**
	 * Prepares an actor spawned at run time: it has no level record, so stats are four -1 entries
	 * (getChild then returns null) and the trigger box is a fixed -1 box.
	 */
	public final Actor initSprite(int index, int kindId, int anim) {
		slot = (short) index;
		kind = kindId;
		spriteDef = GameCanvas.loadSprite(kindId);
		loadImages(kindId);
		stats = new short[] { -1, -1, -1, -1 };
		collisionBox = new short[] { -1, -1, -1, -1 };
		setAnimation(anim, true, true);
		if ((spriteDef.flags & 2) != 0) {
			solidBoxOffset[0] = 0;
			solidBoxOffset[1] = 0;
			solidBoxOffset[2] = 1;
			solidBoxOffset[3] = 1;
		}
		state = 0;
		return this;
	}

	public final boolean hasFlag(int mask) {
		if ((flags & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Bits 0x10 and 0x40 decide whether an actor is drawn and updated, so changing either rebuilds
	 * the draw list; kill (76) and applySpawnBehavior (92) both include them.
	 */
	public final void setFlag(int mask, boolean on) {
		if (on) {
			flags |= mask;
		} else {
			flags &= ~mask;
		}
		if ((mask & 0x10) != 0 || (mask & 0x40) != 0) {
			GameCanvas.rebuildDrawList();
		}
	}

	/**
	 * Reads one column of this actor's action-table row for a state; the table must be set, as it
	 * is after activate.
	 */
	private int actionField(int state, int column) {
		return actionTable[state * 5 + column];
	}

	/**
	 * Builds the direction from this actor toward the other: if this actor is at or right of it
	 * the left bit is set, and if its ground line is at or below the other's the up bit is set, so
	 * ties pick left and up.
	 */
	private byte directionTo(Actor other) {
		byte dir = 0;
		if (posX >= other.posX) {
			dir = (byte) (0 | dirLeft);
		} else if (posX < other.posX) {
			dir = (byte) (0 | dirRight);
		}
		if (groundY >= other.groundY) {
			dir |= dirUp;
		} else if (groundY < other.groundY) {
			dir |= dirDown;
		}
		return dir;
	}

	/**
	 * Sets up the hero on activation; on a fresh start it gets 200 hp, while after a stage or
	 * scene change or a load it keeps its stats and, on scene changes, its companion.
	 */
	private void initHero() {
		comboState = 3;
		setState(0);
		solidBoxOffset[0] = -1;
		solidBoxOffset[1] = -1;
		solidBoxOffset[2] = 1;
		solidBoxOffset[3] = 1;
		GameCanvas.comboCount = 0;
		GameCanvas.hitLanded = false;
		// None of the transition requests is pending, so this is a new game.
		if (!GameCanvas.nextStageRequested && !GameCanvas.nextSceneRequested && !GameCanvas.getInstance().loadRequested) {
			hero = this;
			rank = 1;
			hp = 200;
			maxHp = hp;
			restoreHp();
		} else {
			// enterStage stores the entry point; -1 means keep the level's own position.
			if (GameCanvas.savedPosX != -1) {
				posX = GameCanvas.savedPosX;
				groundY = GameCanvas.savedPosY;
				posY = groundY;
			}
			if (GameCanvas.getInstance().loadRequested) {
				System.out.println("Game.getInstance().loadRequested");
				rank = GameCanvas.loadedRank;
				hp = GameCanvas.loadedHp;
				energy = GameCanvas.loadedEnergy;
				maxEnergy = GameCanvas.loadedMaxEnergy;
				maxHp = GameCanvas.loadedMaxHp;
			} else {
				// hero still refers to the previous scene's hero here, so stats are copied before
				// hero is switched to this actor at the end.
				rank = hero.rank;
				hp = hero.hp;
				energy = hero.energy;
				maxEnergy = hero.maxEnergy;
				maxHp = hero.maxHp;
				if (companion != null) {
					Actor pet;
					(pet = GameCanvas.spawnSprite(companion.kind, getAnimState(), this)).applySpawnBehavior();
					pet.copyPosition(this);
					pet.stepCount = companion.stepCount;
					companion = null;
					companion = pet;
				}
			}
			setFlag(1, GameCanvas.entryFacing);
			if (GameCanvas.getInstance().loadRequested) {
				restoreHp();
			}
			if (GameCanvas.nextStageRequested) {
				GameCanvas.maxCombo = 0;
				restoreHp();
			}
			hero = this;
		}
		// Clears the transition requests so later activations take the new-game path only if a new
		// request is made.
		GameCanvas.nextSceneRequested = false;
		GameCanvas.nextStageRequested = false;
		GameCanvas.savedPosX = -1;
		GameCanvas.savedPosY = -1;
		scrollX = 0;
		scrollY = (short) groundY;
	}

	/**
	 * Turns held keys into walking: left/right set facing and horizontal speed, up/down set depth
	 * speed, releases stop an axis and return to idle once both are still, and fresh presses start
	 * jump, push, pick-up, companion or punch states.
	 */
	private void handleInput() {
		if (GameCanvas.inputLocked) {
			return;
		}
		if (GameCanvas.isKeyHeld(1)) {
			moveDir &= ~dirRight;
			moveDir |= dirLeft;
			// Facing must be set before loadMotion, which flips velX when facing left.
			setFlag(1, true);
			loadMotion(1);
			setAnimation(1, false, true);
			if (companion != null) {
				companion.setAnimation(1, false, true);
				companion.setFlag(1, hero.hasFlag(1));
			}
		} else if (GameCanvas.isKeyHeld(2)) {
			moveDir &= ~dirLeft;
			moveDir |= dirRight;
			setFlag(1, false);
			setAnimation(1, false, true);
			if (companion != null) {
				companion.setAnimation(1, false, true);
				companion.setFlag(1, hero.hasFlag(1));
			}
			loadMotion(1);
		}
		if (GameCanvas.isKeyHeld(4)) {
			moveDir &= ~dirDown;
			moveDir |= dirUp;
			loadMotion(2);
			setAnimation(1, false, true);
			if (companion != null) {
				companion.setAnimation(1, false, true);
				companion.setFlag(1, hero.hasFlag(1));
			}
		} else if (GameCanvas.isKeyHeld(8)) {
			moveDir &= ~dirUp;
			moveDir |= dirDown;
			loadMotion(2);
			if (companion != null) {
				companion.setAnimation(1, false, true);
				companion.setFlag(1, hero.hasFlag(1));
			}
			setAnimation(1, false, true);
		}
		if (GameCanvas.isKeyReleased(4)) {
			moveDir &= ~dirUp;
			velY = 0;
			// Only when the other axis is also stopped does releasing a key return the hero to
			// idle.
			if (velX == 0) {
				moveDir = 0;
				setState(0, true);
			}
		}
		if (GameCanvas.isKeyReleased(8)) {
			moveDir &= ~dirDown;
			velY = 0;
			if (velX == 0) {
				moveDir = 0;
				setState(0, true);
			}
		}
		if (GameCanvas.isKeyReleased(1)) {
			moveDir &= ~dirLeft;
			velX = 0;
			if (velY == 0) {
				moveDir = 0;
				setState(0, true);
			}
		}
		if (GameCanvas.isKeyReleased(2)) {
			moveDir &= ~dirRight;
			velX = 0;
			if (velY == 0) {
				moveDir = 0;
				setState(0, true);
			}
		}
		// The jump attack state rises with the turbo level, states 14 to 17.
		if (GameCanvas.isKeyPressed(12288)) {
			setState(GameCanvas.turboLevel + 14);
		} else if (GameCanvas.isKeyPressed(32768)) {
			setState(GameCanvas.armLevel + 18);
		} else if (GameCanvas.isKeyPressed(16)) {
			// Pick-up wins when an item actor (kind 31) in its resting state 2 covers the hero's
			// position; otherwise a companion with charges attacks, else the next punch of the
			// combo starts.
			int itemNearby = 0;
			for (int i = 0; i < GameCanvas.drawCount; i++) {
				Actor other;
				if ((other = GameCanvas.drawList[i]) != this && pointInBox(posX, posY, other.getCollisionBox()) && other.state == 2 && other.kind == 31) {
					itemNearby = 1;
					break;
				}
			}
			if (itemNearby != 0) {
				setState(27);
			} else if (companion != null && companion.stepCount > 0) {
				setState(28);
			} else {
				setState(comboState);
			}
		}
		checkSkill();
	}

	/**
	 * The skill key starts skill state 24 + energyLevel; it spends one ammo if any is left,
	 * otherwise costs 10 hp and is refused at 0 hp, so 15 hp becomes 5.
	 */
	private void checkSkill() {
		if (GameCanvas.inputLocked) {
			return;
		}
		if (GameCanvas.isKeyPressed(65536)) {
			if (GameCanvas.ammoCount > 0) {
				setState(24 + GameCanvas.energyLevel);
				GameCanvas.ammoCount--;
				return;
			}
			if (hp > 0) {
				setState(24 + GameCanvas.energyLevel);
				takeDamage(10);
			}
		}
	}

	private boolean hasHitVictims() {
		if (hitVictims.size > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Order matters: incoming hits are registered first, combo bookkeeping runs, a pending hit
	 * picks the reaction state, input and the state machine run, and integrate moves the hero
	 * last.
	 */
	private void updateHero() {
		if (GameCanvas.cinematicActive) {
			return;
		}
		checkCollisions();
		// Having victims this tick restarts the combo window; a combo lapses after 20 idle ticks
		// (checked below), resetting the count and the next punch.
		if (hasHitVictims()) {
			GameCanvas.comboTimer = 0;
			GameCanvas.comboActive = true;
		} else {
			if (animDone) {
				comboState = 3;
			}
		}
		if (GameCanvas.hitLanded) {
			GameCanvas.hitLanded = false;
			GameCanvas.comboCount++;
			GameCanvas.getInstance().comboSprite.applyState(2, true);
			if (GameCanvas.comboCount > GameCanvas.maxCombo) {
				GameCanvas.maxCombo = GameCanvas.comboCount;
			}
		}
		if (GameCanvas.comboActive) {
			GameCanvas.comboTimer++;
			if (GameCanvas.comboTimer > 20) {
				GameCanvas.comboCount = 0;
				GameCanvas.comboActive = false;
				GameCanvas.comboTimer = 0;
				comboState = 3;
			}
		}
		if (wasHit) {
			// Hits from the hero's own projectiles are ignored.
			if (attacker.owner != this) {
				comboState = 3;
				if (attacker.actionTable != null) {
					// Hit type 2 or being airborne knocks the hero down (9), 1 gives the heavy
					// flinch (8), anything else the light flinch (7); some attacker kinds always
					// knock down.
					byte hitType = attacker.actionTable[attacker.state * 5 + 1];
					moveDir = attacker.hasFlag(1) ? dirRight : dirLeft;
					// Turns the hero to face the attacker.
					setFlag(1, !attacker.hasFlag(1));
					int airborne = state != 9 && state != 10 && posY == groundY ? 0 : 1;
					if (attacker.kind == 34 || attacker.kind == 53 || attacker.kind == 54 || attacker.kind == 59) {
						setState(9);
					} else if (airborne == 0 && hitType != 2) {
						if (hitType == 1) {
							setState(8);
						} else {
							setState(7);
						}
					} else {
						setState(9);
					}
				} else {
					setState(9);
				}
				GameCanvas.comboCount = 0;
				playHitReaction(this);
				stateTimer = 0;
				stepCount = 0;
				checkDeath();
				// A hit that empties hp forces the knock-down path so the death sequence follows.
				if (hasFlag(4)) {
					setState(9);
				}
			}
			wasHit = false;
			attacker = null;
		}
		// Animation 26 is entered without its state; setting posY to the camera top and state 26
		// makes the hero drop in from above.
		if (getAnimState() == 26 && state != 26) {
			posY = GameCanvas.cameraY;
			setState(26);
		}
		if (cooldown > 0) {
			cooldown--;
		}
		// In idle, horizontal and vertical speed are cleared before input so a released key cannot
		// leave drift.
		if (state == 0) {
			velZ = 0;
			velX = 0;
			handleInput();
		}
		switch (state) {
		case 0:
			break;
		case 1:
		case 2:
			handleInput();
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			// Example: comboState 4 uses row {0, 0, 8, 2, 0, 0}; on frame 2 velX is 8, or -8 when
			// facing left.
			if (getFrameIndex() < stepTable[comboState - 3].length) {
				velX = stepTable[comboState - 3][getFrameIndex()];
				if (hasFlag(1)) {
					velX = -velX;
				}
			}
			checkSkill();
			// During an active combo the finished punch advances comboState, wrapping 6 back to 3,
			// so the next attack press continues the chain.
			if (GameCanvas.comboActive) {
				if (animDone) {
					if (comboState + 1 > 6) {
						comboState = 3;
					} else {
						comboState++;
					}
					setState(0);
					handleInput();
				}
				break;
			}
			if (animDone) {
				setState(0);
				handleInput();
			}
			break;
		case 7:
		case 8:
			if (animDone) {
				setState(0);
			}
			break;
		// Knock-down sequence: fall (9), bounce (10), lie (11), then getting up (12) with short
		// immunity, or death animation (13) which requests game over.
		case 9:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				setState(10);
			}
			break;
		case 10:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				setState(11);
			}
			break;
		case 11:
			hitCount = 0;
			if (animDone) {
				if (hasFlag(4)) {
					setState(13);
					break;
				}
				cooldown = 10;
				setState(12);
			}
			break;
		case 12:
			if (animDone) {
				setState(0);
				cooldown = 4;
			}
			break;
		case 13:
			if (animDone) {
				GameCanvas.getInstance().gameOverRequested = true;
			}
			break;
		case 14:
		case 15:
		case 16:
		// Jump attacks: after four crouch ticks velZ follows the curve (-20 up, then slowing and
		// falling) indexed by stepCount, with 3 px of forward speed from setMotion.
		case 17: {
			if (state != 14 && state != 15) {
				if (state == 16 || state == 17) {
					int[] jumpCurve = { 0, 0, 0, 0, -20, -17, -14, -8, -2, 1, 4, 12, 14, 16, 21 };
					setMotion(3, 0, 0, 0, 0);
					if (stepCount < jumpCurve.length) {
						velZ = jumpCurve[stepCount];
					} else {
						velZ = 21;
						velZ = 3;
					}
				}
			} else {
				int[] jumpCurve = { 0, 0, 0, 0, -20, -17, -14, -8, -2, 1, 4, 12, 14, 16, 21 };
				setMotion(3, 0, 0, 0, 0);
				if (stepCount < jumpCurve.length) {
					velZ = jumpCurve[stepCount];
				} else {
					velZ = 21;
					velZ = 3;
				}
			}
			// stepCount stops while hit-stop lasts, so the jump curve pauses at the moment of
			// impact.
			if (!hitPause) {
				stepCount++;
			}
			if (hitVictims.size > 0 && !hitPause) {
				hitPause = true;
				stateTimer = 0;
			}
			if (hitVictims.size > 0) {
				for (int i = 0; i < hitVictims.size; i++) {
					Actor other;
					// Enemy-flagged victims ride along with the jump at the hero's height; in
					// state 17 from frame 19 they get extra downward acceleration.
					if (((other = (Actor) hitVictims.get(i)).spriteDef.flags & 4) != 0 && other.kind != 45 && other.kind != 53 && other.kind != 54) {
						other.velZ = velZ;
						other.posY = posY;
						if (getFrameIndex() >= 19 && state == 17 && other.accelZ != 8) {
							other.accelZ = 8;
						}
					}
				}
			}
			// Hit-stop started with stateTimer 0 ends on a later multiple of 3; clearing
			// hitVictims lets the same jump hit again.
			if (hitPause && stateTimer > 0 && stateTimer % 3 == 0) {
				hitPause = false;
				hitVictims.clear();
			}
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				hitPause = false;
				setState(0);
			}
			break;
		}
		case 18:
		case 19:
		case 20:
		case 21: {
			// Push attacks slide the hero by a per-frame curve, for example 16 px on frames 5 and
			// 6, mirrored when facing left.
			int push = 0;
			byte[] pushCurve = { 0, 0, 0, 6, 10, 16, 16, 8, 0, 0 };
			if (getFrameIndex() < pushCurve.length) {
				push = pushCurve[getFrameIndex()];
				if (hasFlag(1)) {
					push = -push;
				}
			}
			hero.velX = push;
			if (hitVictims.size > 0 && !hitPause) {
				hitPause = true;
				// Starting at 1 means the first release, at stateTimer 3, comes two ticks later;
				// released victims are shoved by the current push value if terrain allows.
				stateTimer = 1;
			}
			if (hitPause) {
				hero.velX = 0;
				if (stateTimer % 3 == 0) {
					hitPause = false;
					for (int i = 0; i < hitVictims.size; i++) {
						Actor other;
						if (((other = (Actor) hitVictims.get(i)).spriteDef.flags & 4) != 0) {
							other.tryMoveTo(other.posX + push, other.groundY);
						}
					}
					hitVictims.clear();
				}
			}
			if (animDone) {
				hitPause = false;
				setState(0);
			}
			break;
		}
		case 24:
		case 25:
			// The skill sound plays when the frame index reaches three frames before the sequence
			// end.
			if (animData[2] == spriteDef.sequenceLengths[animData[1]] - 3) {
				GameCanvas.playSound(3, GameCanvas.sfxLoopCount);
			}
			// From frame 8 the skill hits every living enemy-flagged actor whose position lies in
			// the hero's attack box, registering the hit directly rather than through
			// checkCollisions.
			if (getFrameIndex() > 7) {
				for (int i = 0; i < GameCanvas.drawCount; i++) {
					Actor other;
					if ((other = GameCanvas.drawList[i]) != this && other.hp > 0 && !hasFlag(8) && (other.spriteDef.flags & 4) != 0
							&& pointInBox(other.posX, other.posY, getAttackBox(hasFlag(1))) && hitVictims.indexOf(other) == -1) {
						other.wasHit = true;
						other.attacker = this;
						hitVictims.add(other);
						GameCanvas.hitLanded = true;
						engaged = true;
						if (GameCanvas.hudList.indexOf(other) == -1) {
							GameCanvas.hudList.add(other);
						}
					}
				}
			}
			if (animDone) {
				cooldown = 6;
				setState(0);
			}
			break;
		case 26:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				setState(0);
			}
			break;
		case 28:
			// stateTimer is 0 only on the tick the state was entered, before update has counted
			// it, so one projectile fires per activation and one charge is used.
			if (stateTimer == 0) {
				if (companion.kind == 61) {
					spawnAttack(this, null, 19, 0, 20, -30);
				} else if (companion.kind == 62) {
					spawnAttack(this, null, 18, 0, 20, -30);
				}
				companion.stepCount--;
				// With the last charge gone the follower is thrown upward and released; its own
				// update then lets it fall and removes it.
				if (companion.stepCount <= 0) {
					companion.stateTimer = 0;
					companion.velX = 0;
					companion.velZ = -12;
					companion.accelZ = 4;
					companion = null;
				}
				break;
			}
			if (animDone) {
				setState(0);
			}
			break;
		default:
			if (animDone) {
				posY = groundY;
				setState(0);
			}
			break;
		}
		integrate();
	}

	/**
	 * Shooter-mode hero (kind 35): keys move a screen position kept within fixed limits, hero.posX
	 * follows with any carrier's speed, and it fires automatically every 6 ticks while no carrier
	 * is set and the first boss lives.
	 */
	private void updateSpecial() {
		if (GameCanvas.inputLocked) {
			return;
		}
		if (GameCanvas.bossList.size > 0 && GameCanvas.bossList.getActor(0).hp <= 0) {
			blocked = true;
		}
		checkCollisions();
		if (wasHit) {
			playHitReaction(this);
			checkDeath();
			if (hasFlag(4)) {
				spawnPuff();
				setAnimation(5, false, true);
			} else {
				setAnimation(4, false, true);
			}
			hitVictims.clear();
			attacker = null;
			wasHit = false;
		}
		// Animation 5 is the death animation; once it ends game over is requested and nothing else
		// runs.
		if (getAnimState() == 5) {
			if (animDone) {
				GameCanvas.getInstance().gameOverRequested = true;
			}
			return;
		}
		if (engaged && animDone) {
			engaged = false;
			setState(1);
			hitVictims.clear();
		}
		if (GameCanvas.isKeyHeld(4)) {
			velY = -4;
		} else if (GameCanvas.isKeyHeld(8)) {
			velY = 4;
		} else {
			velY = 0;
		}
		if (GameCanvas.isKeyHeld(1)) {
			velX = -4;
		} else if (GameCanvas.isKeyHeld(2)) {
			velX = 4;
		} else {
			velX = 0;
		}
		if (carrier == null && stateTimer % 6 == 0 && GameCanvas.bossList.getActor(0).hp > 0) {
			setAnimation(3, false, true);
			spawnAttack(this, null, 18, 0, 20, -30);
			blocked = true;
		}
		if (GameCanvas.isKeyReleased(4)) {
			moveDir &= ~dirUp;
			velY = 0;
		}
		if (GameCanvas.isKeyReleased(8)) {
			moveDir &= ~dirDown;
			velY = 0;
		}
		if (GameCanvas.isKeyReleased(1)) {
			moveDir &= ~dirLeft;
			velX = 0;
		}
		if (GameCanvas.isKeyReleased(2)) {
			moveDir &= ~dirRight;
			velX = 0;
		}
		// Moves that would leave the limits are cancelled, not clamped: at scrollX 116 with velX 4
		// the target 120 exceeds 118, so the hero stays at 116.
		if (scrollX + velX < 0) {
			velX = 0;
		} else if (scrollX + velX > 118) {
			velX = 0;
		}
		if (scrollY + velY < 114) {
			velY = 0;
		} else if (scrollY + velY > 188) {
			velY = 0;
		}
		scrollX += velX;
		scrollY += velY;
		// Riding a carrier adds its speed to world movement only; the screen position is
		// unchanged.
		if (carrier != null && !carrier.done) {
			velX += carrier.velX;
		}
		hero.posX += velX;
		hero.groundY = scrollY;
		hero.posY = scrollY;
		switch (getAnimState()) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			if (animDone) {
				setAnimation(1, false, true);
				return;
			}
			break;
		case 4:
			if (animDone) {
				setAnimation(1, false, true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * stats entries hold actor slots; a negative entry means no child and gives null.
	 */
	public final Actor getChild(int i) {
		short index;
		if ((index = stats[i]) >= 0) {
			return GameCanvas.actors[index];
		}
		return null;
	}

	/**
	 * Starts the cutscene driven by this actor: records the caller to resume, enables updates,
	 * publishes global cinematic state, finds the track group that lists this actor and freezes
	 * every listed actor's motion with keyframe index 0.
	 */
	private void startCinematic(Actor caller, Actor focus) {
		this.caller = caller;
		setFlag(8, false);
		GameCanvas.focusActor = this;
		GameCanvas.cinematicActive = true;
		GameCanvas.cinematicDone = false;
		GameCanvas.skipRequested = false;
		GameCanvas.cinematicStep = 0;
		if (focus != null) {
			GameCanvas.beginScene(focus, true);
		}
		for (int i = 0; i < GameCanvas.cinematicCount; i++) {
			for (int j = 0; j < GameCanvas.cinematicGroupSizes[i]; j++) {
				if (GameCanvas.cinematicTargets[i][j] == slot && GameCanvas.cinematicGroup != i) {
					GameCanvas.cinematicGroup = i;
				}
				accelZ = 0;
				velZ = 0;
				velY = 0;
				velX = 0;
				Actor member;
				(member = GameCanvas.getActor(GameCanvas.cinematicTargets[i][j])).keyIndex = 0;
				member.accelZ = 0;
				member.velZ = 0;
				member.velY = 0;
				member.velX = 0;
			}
		}
	}

	/**
	 * Advances the cutscene one frame per tick, or all remaining frames at once after skip; at the
	 * end it disables itself again, clears cinematic state and resumes the caller's script.
	 */
	private void stepCinematic() {
		if (GameCanvas.cinematicDone) {
			return;
		}
		if (GameCanvas.skipRequested) {
			while (GameCanvas.cinematicStep < GameCanvas.cinematicSteps[GameCanvas.cinematicGroup]) {
				applyKeyframe(GameCanvas.cinematicStep);
				GameCanvas.cinematicStep++;
			}
			GameCanvas.beginScene(this, true);
			GameCanvas.redrawAll = true;
		} else {
			applyKeyframe(GameCanvas.cinematicStep);
			GameCanvas.cinematicStep++;
		}
		if (GameCanvas.cinematicStep >= GameCanvas.cinematicSteps[GameCanvas.cinematicGroup]) {
			setFlag(8, true);
			GameCanvas.cinematicActive = false;
			GameCanvas.skipRequested = false;
			GameCanvas.focusActor = null;
			velY = 0;
			velX = 0;
			caller.nextCommand();
			caller = null;
		}
		// A skip press is only recorded here and takes effect on the next tick.
		if (GameCanvas.isKeyPressed(64)) {
			GameCanvas.skipRequested = true;
		}
	}

	// Moves every actor of the current cinematic group to its keyframe, interpolating between keys.
	private void applyKeyframe(int frame) {
		// Each track is a byte record list, 10 bytes per key: frame short at 0, animation short at
		// 2, x short at 5, y short at 7, and flag bits at 9 (bit 0 facing, bit 1 hidden).
		for (int j = 0; j < GameCanvas.cinematicGroupSizes[GameCanvas.cinematicGroup]; j++) {
			short targetSlot;
			Actor actor;
			if ((actor = GameCanvas.getActor(targetSlot = GameCanvas.cinematicTargets[GameCanvas.cinematicGroup][j])) != null) {
				byte[] keys;
				int keyCount = (keys = GameCanvas.cinematicData[GameCanvas.cinematicGroup][j]).length / 10;
				while (true) {
					int offset = actor.keyIndex * 10;
					// An exact key frame snaps facing, visibility, animation and position; flow
					// then continues to the interpolation step below.
					if (frame == GameCanvas.readShortAt(keys, offset + 0)) {
						byte bits = GameCanvas.readByteAt(keys, offset + 9);
						actor.setFlag(1, (bits & 1) != 0);
						actor.setFlag(16, (bits & 2) != 0);
						actor.setAnimation(GameCanvas.readShortAt(keys, offset + 2), true, true);
						actor.posX = GameCanvas.readShortAt(keys, offset + 5);
						actor.posY = GameCanvas.readShortAt(keys, offset + 7);
						actor.groundY = actor.posY;
						if (actor == this && frame == 0) {
							GameCanvas.beginScene(GameCanvas.focusActor, true);
							GameCanvas.redrawAll = true;
						}
					} else if (frame <= GameCanvas.readShortAt(keys, keys.length - 10 + 0)
							&& (frame <= GameCanvas.readShortAt(keys, offset + 0) || frame >= GameCanvas.readShortAt(keys, offset + 0 + 10))) {
						// Before the current key's frame nothing changes; past the next key's
						// frame keyIndex advances and the loop retries with that key.
						if (frame < GameCanvas.readShortAt(keys, offset + 0)) {
							break;
						}
						actor.keyIndex++;
						continue;
					}
					if (actor.keyIndex < keyCount - 1) {
						short nextX = GameCanvas.readShortAt(keys, offset + 5 + 10);
						short nextY = GameCanvas.readShortAt(keys, offset + 7 + 10);
						int span = GameCanvas.readShortAt(keys, offset + 0 + 10) - GameCanvas.readShortAt(keys, offset + 0);
						short curX = GameCanvas.readShortAt(keys, offset + 5);
						short curY = GameCanvas.readShortAt(keys, offset + 7);
						// Per-frame step in fixed point: keys at frames 0 and 10 with x 100 and
						// 150 give 5.0 px; after the snap the actor moves one step each tick, so
						// it shows 105 on frame 0 and reaches 150 on frame 9.
						int stepX = FixedMath.divide(FixedMath.toFixed(nextX - curX), FixedMath.toFixed(span));
						int stepY = FixedMath.divide(FixedMath.toFixed(nextY - curY), FixedMath.toFixed(span));
						actor.posX = FixedMath.toIntRounded(FixedMath.add(FixedMath.toFixed(actor.posX), stepX));
						actor.posY = FixedMath.toIntRounded(FixedMath.add(FixedMath.toFixed(actor.posY), stepY));
						actor.groundY = curY;
						if (actor == this) {
							// The driving actor copies the rounded step into its own velocity.
							velX = FixedMath.toIntRounded(stepX);
							velY = FixedMath.toIntRounded(stepY);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Spawns a kind-46 puff at this actor; kind 46 removes itself when its animation ends.
	 */
	private void spawnPuff() {
		Actor puff;
		(puff = GameCanvas.spawnSprite(46, 0, this)).copyPosition(this);
		puff.applySpawnBehavior();
	}

	private void spawnPuffAt(int x, int y) {
		Actor puff;
		(puff = GameCanvas.spawnSprite(46, 0, this)).copyPosition(this);
		puff.posX = x;
		puff.groundY = groundY;
		puff.posY = y;
		puff.applySpawnBehavior();
		GameCanvas.playSound(2, 0);
	}

	/**
	 * Lobs a shot from 40 px above the source toward aimX: it rises at 18 px per tick slowed by 3,
	 * with horizontal speed |dx / 18| + 4, so dx 120 gives 10 px per tick, negated when the target
	 * is to the left.
	 */
	private static void spawnProjectile(Actor source, int kindId, int anim, int aimX) {
		Actor shot;
		(shot = GameCanvas.spawnSprite(kindId, anim, source)).rank = source.rank;
		shot.posX = source.posX;
		shot.posY = source.posY - 40;
		shot.groundY = source.groundY;
		shot.startX = (short) source.posX;
		shot.startY = (short) (source.posY - 40);
		shot.startGroundY = (short) source.groundY;
		shot.setState(3);
		shot.applySpawnBehavior();
		int dx = aimX - shot.posX;
		shot.velZ = -18;
		shot.velX = Math.abs(dx / -shot.velZ) + 4;
		shot.accelZ = 3;
		shot.setFlag(1, source.hasFlag(1));
		if (aimX < shot.posX) {
			shot.velX = -shot.velX;
		}
	}

	/**
	 * Drops a shot from an explicit position with a small upward kick (velZ -2) and gravity 3.
	 */
	private static void spawnShot(Actor source, int kindId, int anim, int x, int y, int ground) {
		Actor shot;
		(shot = GameCanvas.spawnSprite(kindId, anim, source)).rank = source.rank;
		shot.posX = x;
		shot.posY = y;
		shot.groundY = ground;
		shot.startX = (short) source.posX;
		shot.startY = (short) (source.posY - 40);
		shot.startGroundY = (short) source.groundY;
		shot.setState(3);
		shot.applySpawnBehavior();
		shot.velZ = -2;
		shot.accelZ = 3;
		shot.setFlag(1, source.hasFlag(1));
	}

	/**
	 * Falling bombs (kinds 20 and 28): in animation 0 they explode on hitting something or
	 * reaching the ground, stopping dead in state 14; after the blast animation they remove
	 * themselves. Movement ignores terrain and stage limits.
	 */
	private void updateBomb() {
		if (getAnimState() == 0) {
			if (engaged || posY >= groundY) {
				GameCanvas.playSound(2, GameCanvas.sfxLoopCountAlt);
				setState(14);
				accelZ = 0;
				velZ = 0;
				velX = 0;
			}
		} else if (animDone) {
			kill();
		}
		velX += accelX;
		posX += velX;
		velZ += accelZ;
		posY += velZ + velY;
		groundY += velY;
		if (posY >= groundY && velZ > 0) {
			posY = groundY;
		}
	}

	/**
	 * Fires a straight shot at 8 px per tick from offsetY above the source; with an aim actor to
	 * the left it flies left and starts offsetX further left, and without one its direction and
	 * offset follow the source's copied facing.
	 */
	private static void spawnAttack(Actor source, Actor aim, int kindId, int anim, int offsetX, int offsetY) {
		Actor shot;
		(shot = GameCanvas.spawnSprite(kindId, anim, source)).rank = source.rank;
		shot.posX = source.posX;
		shot.posY = source.posY + offsetY;
		shot.groundY = source.groundY;
		shot.startX = (short) source.posX;
		shot.startY = (short) (source.posY + offsetY);
		shot.startGroundY = (short) source.groundY;
		shot.applySpawnBehavior();
		shot.setFlag(1, source.hasFlag(1));
		shot.applyState(anim, true);
		shot.setState(3);
		shot.velX = 8;
		if (aim != null) {
			if (aim.posX < source.posX) {
				shot.velX = -shot.velX;
				shot.posX -= offsetX;
				return;
			}
		} else {
			if (shot.hasFlag(1)) {
				shot.velX = -shot.velX;
				shot.posX -= offsetX;
				return;
			}
			shot.posX += offsetX;
		}
	}

	/**
	 * Straight shots (kinds 18 and 19): a landed hit or blocked terrain just ahead switches to
	 * impact state 14, which ends in kill; shots 20 px beyond the camera view in their travel
	 * direction are removed.
	 */
	private void updateBullet() {
		if (engaged) {
			engaged = false;
			setState(14);
		}
		switch (state) {
		case 14:
			if (animDone) {
				kill();
			}
			break;
		default:
			if (terrainAt(posX + velX, groundY) == -1) {
				setState(14);
				break;
			}
			if (velX > 0) {
				if (posX > GameCanvas.cameraX + GameCanvas.viewWidth + 20) {
					kill();
				}
				break;
			}
			if (posX < GameCanvas.cameraX - 20) {
				kill();
			}
			break;
		}
		velX += accelX;
		posX += velX;
		velZ += accelZ;
		posY += velZ + velY;
		groundY += velY;
		if (posY >= groundY && velZ > 0) {
			posY = groundY;
		}
	}

	/**
	 * Marks the actor dead and sends it into the knock-down fall.
	 */
	public final void stun() {
		setFlag(4, true);
		setState(9);
	}

	/**
	 * Returns the actor to its level start: flags, position, action and counters come back, the
	 * start animation and state are applied, bits 84 are cleared to revive it, and
	 * activate/applySpawnBehavior rerun initialisation and refill hp and energy.
	 */
	private void reset() {
		engaged = false;
		wasHit = false;
		hitCount = 0;
		walking = false;
		hitVictims.clear();
		attacker = null;
		flags = baseFlags;
		posX = startX;
		posY = startY;
		groundY = startGroundY;
		action = baseAction;
		stepCount = 0;
		stateTimer = 0;
		aiMode = 4;
		accelX = 0;
		accelZ = 0;
		accelY = 0;
		attacker = null;
		engaged = false;
		wasHit = false;
		keyIndex = 0;
		moveDir = 0;
		comboState = 0;
		applyState(startAnim, true);
		// Enemy-flagged sprites use their start animation number as the start state; others use
		// the recorded start state.
		if ((spriteDef.flags & 4) != 0) {
			setState((byte) startAnim);
		} else {
			setState(startState);
		}
		setFlag(84, false);
		activate();
		applySpawnBehavior();
		// Start actions 11 and 12 begin hidden (bit 16); their entry states 41 and 42 clear it
		// after 11 ticks.
		if (baseAction == 11 || baseAction == 12) {
			setFlag(16, true);
		}
		restoreHp();
		restoreEnergy();
	}

	/**
	 * Spawns a hit spark (kind 5, animation 4) at the given point; its spawn behaviour then picks
	 * the animation matching the hit.
	 */
	private static Actor spawnEffect(Actor source, int x, int y, int ground) {
		Actor effect;
		(effect = GameCanvas.spawnSprite(5, 4, source)).posX = x;
		effect.posY = y;
		effect.groundY = ground;
		effect.applySpawnBehavior();
		return effect;
	}

	/**
	 * Faces the spark like its owner and chooses its animation from the state of the actor that
	 * hit the owner: hero punch states 3, 4, 5/6 give animations 0, 1, 2, skill states 24/25 give
	 * 3, anything else 4.
	 */
	private void alignHitEffect() {
		moveDir |= owner.hasFlag(1) ? dirLeft : dirRight;
		setFlag(1, owner.hasFlag(1));
		if (owner.attacker != null) {
			byte targetState = owner.attacker.state;
			if (owner.attacker == hero) {
				if (targetState == 3) {
					applyState(0, true);
					return;
				}
				if (targetState == 4) {
					applyState(1, true);
					return;
				}
				if (targetState == 5) {
					applyState(2, true);
					return;
				}
				if (targetState == 6) {
					applyState(2, true);
					return;
				}
				if (targetState != 24 && targetState != 25) {
					applyState(4, true);
					return;
				}
				applyState(3, true);
				return;
			}
			applyState(4, true);
		}
	}

	/**
	 * When its animation ends the spark sets bits 64 and 4 and stops updating.
	 */
	private void updateHitEffect() {
		if (animDone) {
			setFlag(68, true);
		}
	}

	/**
	 * Spawns a damage number holding the amount in hp, placed over its owner when the owner's body
	 * box edges are within 80 px, otherwise 30 px ahead of the hero, and always spawns a spark at
	 * its position.
	 */
	private static Actor spawnDamageNumber(Actor source, int amount, boolean flag) {
		Actor number;
		(number = GameCanvas.spawnSprite(6, 0, source)).hp = (short) amount;
		number.wasHit = flag;
		number.applySpawnBehavior();
		int left = number.owner.boxOffsetB(0, false);
		int right = number.owner.boxOffsetB(2, false);
		int top = number.owner.boxOffsetB(1, false);
		int bottom = number.owner.boxOffsetB(3, false);
		if (left < 0) {
			left = -left;
		}
		if (right < 0) {
			right = -right;
		}
		if (left <= 80 && right <= 80 && top <= 80 && bottom <= 80) {
			number.copyPosition(number.owner);
		} else {
			number.copyPosition(hero);
			if (hero.hasFlag(1)) {
				number.posX -= 30;
			} else {
				number.posX += 30;
			}
		}
		number.moveDir |= number.owner.hasFlag(1) ? dirLeft : dirRight;
		number.setFlag(1, number.owner.hasFlag(1));
		number.groundY += 10;
		number.applyState(number.getAnimState(), true);
		number.posY -= 46;
		// Numbers only stay while the combo count is 8 or more, each paying 10 coins up to 999999;
		// at 7 the number is removed at once and only the spark remains.
		if (GameCanvas.comboCount < 8) {
			number.kill();
		} else {
			GameCanvas.coins += 10;
			if (GameCanvas.coins > 999999) {
				GameCanvas.coins = 999999;
			}
		}
		spawnEffect(source, number.posX, number.posY, number.groundY);
		return number;
	}

	/**
	 * A damage number lives until it falls back to its ground line.
	 */
	private void updateDamageNumber() {
		if (posY >= groundY) {
			posY = groundY;
			velX = 0;
			velZ = 0;
			kill();
		}
		integrate();
	}

	/**
	 * Records the entry point and facing for initHero, then asks the canvas for a transition:
	 * stage 1000 or above opens screen state 8, a different non-negative stage loads a new stage,
	 * and otherwise only the map changes, as when the target stage equals the current one.
	 */
	public static void enterStage(short stage, short map, int x, int y, boolean faceLeft) {
		GameCanvas.savedPosX = x;
		GameCanvas.savedPosY = y;
		GameCanvas.nextMapIndex = map;
		GameCanvas.nextStageNumber = stage;
		GameCanvas.entryFacing = faceLeft;
		GameCanvas.clearKeys();
		if (stage >= 1000) {
			GameCanvas.getInstance().setState(8, true, true, false, new Object[] { new Integer(4) });
			return;
		}
		if (GameCanvas.stageNumber != stage && stage >= 0) {
			GameCanvas.nextStageRequested = true;
			GameCanvas.getInstance().setState(10, true, true, true, null);
			return;
		}
		GameCanvas.mapIndex = map;
		GameCanvas.nextSceneRequested = true;
		GameCanvas.getInstance().setState(10, true, true, true, null);
	}

	/**
	 * Changes state only when the row's animation is not negative; otherwise the call is ignored
	 * and the old state continues. A real change clears the pending action, counters, hit-stop and
	 * victims.
	 */
	private void setState(int newState, boolean restart) {
		hitPause = false;
		byte anim;
		if ((anim = actionTable[newState * 5 + 0]) >= 0) {
			action = -1;
			stepCount = 0;
			stateTimer = 0;
			// The hero's punch animations depend on the wrist upgrade level through variantTable.
			if (newState >= 3 && newState <= 6 && kind == 8) {
				anim = variantTable[GameCanvas.wristLevel][newState - 3];
			}
			applyState(anim, restart);
			this.loopAnim = actionTable[newState * 5 + 4] == 1;
			state = (byte) newState;
			// The follower mirrors each hero state change with the same animation, loop mode and
			// facing.
			if (this == hero && companion != null) {
				companion.loopAnim = this.loopAnim;
				companion.applyState(anim, restart);
				companion.setFlag(1, hasFlag(1));
				companion.hitVictims.clear();
			}
			hitVictims.clear();
		}
	}

	public final void setState(int newState) {
		setState(newState, true);
	}

	/**
	 * Sets the animation and loads its per-sequence motion from loadMotion.
	 */
	public final void applyState(int anim, boolean restart) {
		setAnimation(anim, restart, true);
		if (restart || getAnimState() != anim) {
			loadMotion(anim);
		}
	}

	/**
	 * Sets velocities for a facing-right actor; facing left mirrors the horizontal speed and
	 * acceleration.
	 */
	private void setMotion(int vx, int ax, int vy, int vz, int az) {
		velX = vx;
		accelX = ax;
		velZ = vz;
		accelZ = az;
		velY = vy;
		if (hasFlag(1)) {
			velX = -velX;
			accelX = -accelX;
		}
	}

	/**
	 * Each sequence has a five-byte motion row: a mask, then vx, vy, vz, az. Mask bits 1, 2, 4, 8
	 * choose which to apply; mask 5 with vx 6 and vz -10 sets velX 6 (-6 when moving or facing
	 * left) and velZ -10 and leaves velY and accelZ.
	 */
	private void loadMotion(int anim) {
		byte[] motion = spriteDef.sequenceMotion;
		int base = anim * 5;
		byte mask;
		if (((mask = motion[0 + base]) & 1) != 0) {
			velX = motion[1 + base];
			if ((moveDir & dirLeft) != 0 || hasFlag(1)) {
				velX = -velX;
			}
		}
		if ((mask & 2) != 0) {
			velY = motion[2 + base];
		}
		if ((mask & 4) != 0) {
			velZ = motion[3 + base];
		}
		if ((mask & 8) != 0) {
			accelZ = motion[4 + base];
		}
		// Depth speed is stored positive and flipped when moving up.
		if ((moveDir & dirUp) != 0 && (mask & 2) != 0) {
			velY = -velY;
		}
		accelX = 0;
		accelY = 0;
	}

	/**
	 * Returns vx, vy, vz, az of a sequence's motion row; index 2 (vz) tells whether that animation
	 * launches the actor upward.
	 */
	private byte[] getFrameData(int anim) {
		byte[] motion = spriteDef.sequenceMotion;
		int base = anim * 5;
		return new byte[] { motion[1 + base], motion[2 + base], motion[3 + base], motion[4 + base] };
	}

	/**
	 * Registers at most one incoming hit per tick: for each drawn actor within 216 by 208 px it
	 * tests the other's attack box against this actor's body box, and stops scanning entirely if
	 * that actor already holds this one as a victim.
	 */
	private void checkCollisions() {
		for (int i = 0; i < GameCanvas.drawCount; i++) {
			Actor other;
			if (boxesOverlap((other = GameCanvas.drawList[i]).posX, other.groundY, posX, groundY, 216, 208) && hitCount < 8) {
				if (other.hitVictims.indexOf(this) != -1) {
					return;
				}
				boolean hit = overlaps(other.getAttackBox(other.hasFlag(1)), getDefenseBox(hasFlag(1)));
				boolean counter = overlaps(other.getAttackBox(other.hasFlag(1)), getAttackBox(hasFlag(1)));
				// A hit needs an actor that is not itself, its owner or its own shot, that is
				// enabled, visible and hittable (sprite flag 8), with the attacker marked as
				// attacking, guarding or within 12 px of depth, not both enemy-flagged, and with
				// no cooldown or pending hit.
				if (hit && other != this && other.owner != this && owner != other && !hasFlag(8) && !hasFlag(16) && (spriteDef.flags & 8) != 0
						&& (other.actionTable != null && other.actionField(other.state, 2) == 1 || nearY(other, 12) || other.guarding)
						&& ((other.spriteDef.flags & 4) == 0 || (spriteDef.flags & 4) == 0) && cooldown == 0 && !wasHit) {
					// When both attack boxes clash, a non-hero attacker is also hit back.
					if (counter && other != hero) {
						other.engage(this);
					}
					engage(other);
					return;
				}
			}
		}
	}

	/**
	 * Records the hit on this actor, adds it to the attacker's victims unless the attacker is
	 * frozen, flags a hero hit for combo counting and puts enemy-flagged victims on the HUD list.
	 */
	private void engage(Actor attacker) {
		wasHit = true;
		this.attacker = attacker;
		if (!attacker.frozen) {
			attacker.hitVictims.add(this);
		}
		GameCanvas.bossList.indexOf(this);
		if (attacker == hero) {
			GameCanvas.hitLanded = true;
		}
		attacker.engaged = true;
		if (GameCanvas.hudList.indexOf(this) == -1 && (spriteDef.flags & 4) != 0) {
			GameCanvas.hudList.add(this);
		}
	}

	private void resetAI() {
		stateTimer = 0;
		stepCount = 0;
		nextAction = -1;
		aiMode = 0;
	}

	private void idleWait() {
		stateTimer = 0;
		aiMode = 0;
	}

	private void wanderWait() {
		stateTimer = 0;
		aiMode = 1;
	}

	/**
	 * Picks the next attack from punches 3 to 6, dash 37 and leap 30; dash and leap are swapped
	 * for a punch 30% of the time, and a pick is kept only if this actor's table has that state,
	 * retrying up to about a hundred times.
	 */
	private void pickAction() {
		aiMode = 2;
		stateTimer = 0;
		nextAction = 3;
		byte[] choices = { 3, 4, 5, 6, 37, 30 };
		int tries = 0;
		do {
			nextAction = choices[GameCanvas.randomInRange(0, choices.length - 1)];
			if (nextAction == 37 && GameCanvas.randomInRange(0, 99) < 30) {
				nextAction = choices[GameCanvas.randomInRange(0, 3)];
			} else if (nextAction == 30 && GameCanvas.randomInRange(0, 99) < 30) {
				nextAction = choices[GameCanvas.randomInRange(0, 3)];
			}
			if (actionField(nextAction, 0) != -1) {
				return;
			}
		} while (tries++ <= 100);
	}

	/**
	 * Faces the hero and starts the planned attack unless the hero is lying down (state 11).
	 */
	private void engageAction() {
		if (hero.state != 11) {
			setFlag(1, posX > hero.posX);
			setState(nextAction, true);
			aiMode = 3;
		}
	}

	/**
	 * Starts walking toward a point; updateAI's mode 6 steers there.
	 */
	private void moveTo(int x, int y) {
		setState(1);
		stateTimer = 0;
		aiMode = 6;
		targetX = (short) x;
		targetY = (short) y;
	}

	/**
	 * True when within 16 px of the start point on both axes.
	 */
	private boolean nearHome() {
		int dx = posX - startX;
		int dy = groundY - startGroundY;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dy < 16 && dx < 16) {
			return true;
		}
		return false;
	}

	/**
	 * Enemy decisions run only while idle or walking (states 0 to 2); difficulty setting 0 is
	 * slower and setting 2 faster, and bosses (flag 256) attack sooner.
	 */
	private void updateAI() {
		if (state == 0 || state == 1 || state == 2) {
			int idleDelay = 6;
			if (GameCanvas.settingValues[1] == 0) {
				idleDelay = 10;
			}
			// After the idle delay: 20% go wandering; otherwise the enemy plans an attack when it
			// is a boss, the hero has no victims, or a 20% roll passes, waiting a few ticks
			// instead while the hero is down; failing all of these it wanders.
			if (aiMode == 0 && stateTimer >= idleDelay) {
				int roll;
				if ((roll = GameCanvas.randomInRange(0, 99)) >= 80) {
					wanderWait();
					return;
				}
				if (hasFlag(256) || hero.hitVictims.size <= 0 || GameCanvas.randomInRange(0, 99) >= 80) {
					if (hero.state == 11 || hero.state == 12 || hero.state == 10) {
						stateTimer = (short) GameCanvas.randomInRange(0, 4);
						return;
					}
					pickAction();
					return;
				}
			} else {
				if (aiMode == 1) {
					if (GameCanvas.settingValues[1] == 0) {
						if (hasFlag(256)) {
							if (stateTimer >= 16) {
								pickAction();
								return;
							}
							return;
						}
						if (stateTimer >= 20) {
							idleWait();
							return;
						}
						return;
					}
					if (GameCanvas.settingValues[1] == 1) {
						if (hasFlag(256)) {
							if (stateTimer >= 14) {
								pickAction();
								return;
							}
							return;
						}
						if (stateTimer >= 18) {
							idleWait();
							return;
						}
						return;
					}
					if (hasFlag(256)) {
						if (stateTimer >= 8) {
							pickAction();
							return;
						}
						return;
					}
					if (stateTimer >= 14) {
						idleWait();
						return;
					}
					return;
				}
				if (aiMode == 2) {
					// Reach comes from column 3 in tens of pixels, so 4 means 40 px; depth reach
					// equals it for moves flagged in column 2, else 14 px.
					int range = actionField(nextAction, 3) * 10;
					int depth = actionField(nextAction, 2) == 1 ? range : 14;
					int roll = GameCanvas.randomInRange(0, 99);
					if (overlapsWith(hero, range, depth)) {
						// In reach, 85% attack (10% of those back off first when very close);
						// otherwise the enemy repositions around the hero or waits.
						if (roll < 85) {
							if (overlapsWith(hero, 40, 10) && GameCanvas.randomInRange(0, 99) < 10) {
								if (posX > hero.posX) {
									moveTo(hero.posX + range, hero.groundY + GameCanvas.randomInRange(-5, 5));
									return;
								}
								moveTo(hero.posX - range, hero.groundY + GameCanvas.randomInRange(-5, 5));
								return;
							}
							engageAction();
							return;
						}
						moveDir = directionTo(hero);
						if (GameCanvas.randomInRange(0, 99) < 20) {
							moveTo(posX + GameCanvas.randomInRange(4, 12), groundY + GameCanvas.randomInRange(4, 12));
							return;
						}
						if (GameCanvas.randomInRange(0, 99) < 50) {
							moveTo(hero.posX + GameCanvas.randomInRange(-40, 40), hero.groundY + GameCanvas.randomInRange(-20, 20));
							return;
						}
						if (GameCanvas.randomInRange(0, 99) < 70) {
							if (posX > hero.posX) {
								moveTo(hero.posX + range + GameCanvas.randomInRange(-10, 10), hero.groundY + GameCanvas.randomInRange(-10, 10));
								return;
							}
							moveTo(hero.posX - range + GameCanvas.randomInRange(-10, 10), hero.groundY + GameCanvas.randomInRange(-10, 10));
							return;
						}
						idleWait();
						return;
					}
					// Out of reach, close enemies 40% of the time move to the attack distance,
					// otherwise 90% approach or circle the hero, and the rest wait.
					int roll2 = GameCanvas.randomInRange(0, 99);
					if (overlapsWith(hero, 30, 12) && roll2 < 40) {
						if (GameCanvas.randomInRange(0, 99) < 20) {
							moveDir ^= 0xf;
							moveTo(hero.posX + range + GameCanvas.randomInRange(-20, 20), hero.groundY + GameCanvas.randomInRange(-5, 5));
							return;
						}
						moveTo(hero.posX + range + GameCanvas.randomInRange(-20, 20), hero.groundY + GameCanvas.randomInRange(-5, 5));
						return;
					}
					if (roll2 < 90) {
						moveDir = directionTo(hero);
						if (GameCanvas.randomInRange(0, 99) < 40) {
							if (posX > hero.posX) {
								moveTo(hero.posX + range + GameCanvas.randomInRange(-20, 20), hero.groundY + GameCanvas.randomInRange(-20, 20));
								return;
							}
							moveTo(hero.posX - range + GameCanvas.randomInRange(-20, 20), hero.groundY + GameCanvas.randomInRange(-20, 20));
							return;
						}
						if (GameCanvas.randomInRange(0, 99) < 80) {
							if (posX > hero.posX) {
								moveTo(hero.posX - range + GameCanvas.randomInRange(-10, 10), hero.groundY + GameCanvas.randomInRange(-10, 10));
								return;
							}
							moveTo(hero.posX + range + GameCanvas.randomInRange(-10, 10), hero.groundY + GameCanvas.randomInRange(-10, 10));
							return;
						}
						moveTo(hero.posX + GameCanvas.randomInRange(-30, 30), hero.groundY + GameCanvas.randomInRange(-15, 15));
						return;
					}
					idleWait();
					return;
				}
				if (aiMode == 3) {
					if (state == 0) {
						idleWait();
						return;
					}
					return;
				}
				if (aiMode == 4) {
					if (state == 0) {
						idleWait();
						return;
					}
					return;
				}
				if (aiMode == 5) {
					boolean heroNearHome;
					if (heroNearHome = boxesOverlap(startX, startGroundY, hero.posX, hero.groundY, 196, 208)) {
						idleWait();
						return;
					}
					if (nearHome()) {
						setState(0);
						stepCount = 0;
						idleWait();
						return;
					}
					setState(0);
					stepCount = 0;
					idleWait();
					return;
				}
				if (aiMode != 6) {
					return;
				}
				if (animDone) {
					moveDir = hero.posX - posX < 0 ? dirLeft : dirRight;
					setFlag(1, moveDir == dirLeft);
					idleWait();
					return;
				}
				// Walks straight at speed px per step: with a target 30 px across and 40 px deep
				// and speed 4, the distance 50 gives 12 steps, so velX 2 and velY 3 (integer
				// division).
				int dx = Math.abs(targetX - posX);
				int dy = Math.abs(targetY - groundY);
				int steps;
				if ((steps = FixedMath.hypot(dx, dy) / speed) > 0) {
					moveDir = hero.posX - posX < 0 ? dirLeft : dirRight;
					setFlag(1, moveDir == dirLeft);
					velX = (targetX - posX) / steps;
					velY = (targetY - groundY) / steps;
					// Blocked terrain on the next step cancels the walk.
					if (terrainAt(posX + velX, groundY + velY) == -1) {
						setState(0);
						stepCount = 0;
						idleWait();
						return;
					}
					return;
				}
				// On arrival the enemy faces the hero; on the hardest setting or as a boss it
				// idles, otherwise 70% idle and 30% wander.
				moveDir = hero.posX - posX < 0 ? dirLeft : dirRight;
				setFlag(1, moveDir == dirLeft);
				setState(0);
				stepCount = 0;
				if (GameCanvas.settingValues[1] == 2) {
					idleWait();
					return;
				}
				if (hasFlag(256)) {
					idleWait();
					return;
				}
				if (GameCanvas.randomInRange(0, 99) < 70) {
					idleWait();
					return;
				}
			}
			wanderWait();
		}
	}

	/**
	 * Common enemy update: cooldown, incoming hits, the hit reaction and then the state machine
	 * through updateStates.
	 */
	private void updateEnemy() {
		// In shooter mode, active enemies left 30 px behind the camera are removed.
		if (hero.kind == 35 && posX < GameCanvas.cameraX - 30 && !hasFlag(64)) {
			kill();
		}
		if (cooldown > 0) {
			cooldown--;
		}
		checkCollisions();
		if (engaged && animDone) {
			engaged = false;
		}
		if (wasHit) {
			savedHp = hp;
			// The full reaction needs both flinch rows; enemies without them only take damage and
			// fall when dead.
			if (actionField(7, 0) != -1 && actionField(8, 0) != -1) {
				// Hit type comes from the attacker's action row (1 without a table); kinds 53, 54
				// and 18 always count as 2 and kind 19 as 0.
				byte hitType = attacker.actionTable != null ? attacker.actionTable[attacker.state * 5 + 1] : (byte) 1;
				if (attacker.kind != 53 && attacker.kind != 54 && attacker.kind != 18) {
					if (attacker.kind == 19) {
						hitType = 0;
					}
				} else {
					hitType = 2;
				}
				moveDir = attacker.hasFlag(1) ? dirRight : dirLeft;
				if (attacker.state != 24 && attacker.state != 25) {
					setFlag(1, !attacker.hasFlag(1));
				} else {
					// Against the skill states the enemy faces by position rather than by the
					// attacker's facing.
					setFlag(1, attacker.posX <= posX);
				}
				int airborne = state != 11 && state != 9 && state != 10 && posY == groundY ? 0 : 1;
				// A light hit (type 0 or 1) on a grounded, idle enemy that has a block state 40,
				// while the hero is not jumping or pushing, is blocked with a spark and no damage;
				// every other case takes damage.
				if (hitType != 0 && hitType != 1 || actionField(40, 0) == -1 || airborne != 0 || hero.state == 18 || hero.state == 19 || hero.state == 20
						|| hero.state == 21 || hero.state == 18 || hero.state == 14 || hero.state == 14 || hero.state == 15 || hero.state == 16
						|| hero.state == 17 || state == 3 || state == 4 || state == 5 || state == 6) {
					playHitReaction(this);
					checkDeath();
					if (attacker == hero || attacker.owner == hero) {
						GameCanvas.addScore(10);
					}
					if (hasFlag(4)) {
						if (state != 9) {
							hitCount++;
							setState(9);
						}
					} else if (airborne != 0) {
						hitCount++;
						if (attacker == hero || attacker.owner == hero) {
							GameCanvas.addScore(10);
						}
						setState(9);
						// Punches and pushes juggle an airborne enemy upward (push 21 much higher)
						// until it has taken 8 hits.
						if ((attacker.state >= 3 && attacker.state <= 6 || attacker.state >= 18 && attacker.state <= 21) && hitCount < 8) {
							if (attacker.state == 21) {
								velZ = -32;
								accelZ = 4;
							} else {
								velZ = -10;
								accelZ = 4;
							}
						}
					} else if (hitType == 2) {
						// A knock-down whose animation has no upward launch becomes the heavy
						// flinch instead.
						if (getFrameData(actionField(9, 0))[2] == 0) {
							setState(8);
							if (attacker == hero || attacker.owner == hero) {
								GameCanvas.addScore(20);
							}
						} else {
							setState(9);
							if (attacker == hero || attacker.owner == hero) {
								GameCanvas.addScore(30);
							}
						}
					} else if (hitType == 1) {
						setState(8);
						if (attacker == hero || attacker.owner == hero) {
							GameCanvas.addScore(20);
						}
					} else {
						setState(7);
						if (attacker == hero || attacker.owner == hero) {
							GameCanvas.addScore(10);
						}
					}
				} else {
					setState(40);
					spawnEffect(this, posX, posY - 40, groundY);
				}
			} else {
				playHitReaction(this);
				checkDeath();
				if (attacker == hero || attacker.owner == hero) {
					GameCanvas.addScore(10);
				}
				if (hasFlag(4)) {
					hitCount++;
					setState(9);
				}
			}
			attacker = null;
			wasHit = false;
		}
		updateStates();
	}

	/**
	 * Enemy state machine; each state ends with integrate so motion set here applies the same
	 * tick.
	 */
	private void updateStates() {
		updateAI();
		switch (state) {
		case 0:
			break;
		case 1:
		case 2:
			if (posX >= hero.posX) {
				setFlag(1, true);
				break;
			}
			if (posX < hero.posX) {
				setFlag(1, false);
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			// stateTimer is 1 on the first full tick of an attack, so projectile-firing kinds fire
			// once per attack.
			if (stateTimer == 1) {
				if (kind == 17) {
					spawnAttack(this, null, 18, 0, 20, -30);
				} else if (kind == 24) {
					if (getAnimState() == 4) {
						spawnAttack(this, null, 19, 0, 20, -30);
					}
				} else if (kind == 25) {
					if (getAnimState() == 4) {
						spawnAttack(this, null, 19, 0, 20, -30);
					} else if (getAnimState() == 13) {
						if (hasFlag(1)) {
							spawnProjectile(this, 20, 0, posX - GameCanvas.viewWidth / 3);
						} else {
							spawnProjectile(this, 20, 0, posX + GameCanvas.viewWidth / 3);
						}
					}
				} else if (kind == 55 && getAnimState() == 3) {
					GameCanvas.playSound(4, GameCanvas.sfxLoopCountAlt);
					// The shot's start y is random near the top edge, from -40 to 40, and it falls
					// on or near the hero's ground line.
					spawnShot(this, 20, 0, hero.posX, -GameCanvas.randomInRange(-40, 40), hero.groundY);
					spawnShot(this, 20, 0, hero.posX + GameCanvas.randomInRange(-40, 40), -GameCanvas.randomInRange(-40, 40), hero.groundY + GameCanvas.randomInRange(-40, 40));
				}
			}
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				setState(0);
				stepCount = 0;
				break;
			}
			if (animDone && posY == groundY) {
				setState(0);
				stepCount = 0;
			}
			break;
		case 7:
		case 8:
			// A flinch that leaves the ground turns into the knock-down fall.
			if (posY != groundY) {
				setState(9);
				break;
			}
			if (animDone) {
				resetAI();
				stepCount = 0;
				stateTimer = 0;
				// Start actions 6 and 34 return to their walk-off or exit states after a flinch.
				if (baseAction == 6) {
					if (posX < startX) {
						setFlag(1, false);
					} else {
						setFlag(1, true);
					}
					setState(29);
					break;
				}
				if (baseAction == 34) {
					setState(36);
					break;
				}
				if (hasFlag(256)) {
					pickAction();
				}
				setState(0);
			}
			break;
		case 9:
		case 11:
			if (hasFlag(256) && hasFlag(4)) {
				// A dead boss knocked out of view has its horizontal speed turned back toward the
				// screen.
				if (posX + 30 < GameCanvas.cameraX) {
					velX = Math.abs(velX);
				} else if (posX - 30 > GameCanvas.cameraX + GameCanvas.viewWidth) {
					velX = -Math.abs(velX);
				}
			}
			// Landing, or a knock-down animation that never launches, moves on to the bounce.
			if (posY >= groundY && velZ > 0 || getFrameData(actionField(state, 0))[2] == 0) {
				posY = groundY;
				setState(10);
				GameCanvas.playSound(1, GameCanvas.sfxLoopCount);
			}
			break;
		case 10:
			if (posY >= groundY && velZ > 0 || getFrameData(actionField(state, 0))[2] == 0 || animDone) {
				posY = groundY;
				stepCount = 0;
				stateTimer = 0;
				setState(13);
			}
			break;
		case 12:
			if (animDone) {
				resetAI();
				attacker = null;
				setState(0);
				if (hasFlag(256)) {
					cooldown = 20;
					pickAction();
					break;
				}
				cooldown = 6;
			}
			break;
		case 13:
			// After lying down: dead enemies puff, enter dying state 14 and count as kills,
			// special start actions resume their routines, and others face the hero and get up.
			if (animDone) {
				if (hitCount >= 8) {
					hitCount = 0;
				}
				if (hasFlag(4)) {
					spawnPuff();
					setState(14);
					GameCanvas.killCounts[kind]++;
					break;
				}
				if (baseAction == 6) {
					setState(29);
					break;
				}
				if (baseAction == 34) {
					setState(36);
					break;
				}
				if (baseAction == 7) {
					setState(23);
					break;
				}
				if (posX >= hero.posX) {
					setFlag(1, true);
				} else if (posX < hero.posX) {
					setFlag(1, false);
				}
				setState(12);
			}
			break;
		case 14:
			if (animDone) {
				// Drops: with a configured item (stats[2]) the chance is stats[3] percent; kinds
				// 24 to 26 otherwise have 10% for items 3 to 8; start actions 6, 7 and 9 have 40%
				// for items 0 to 2. Bit 64 then stops updates.
				if (stats.length >= 4 && stats[2] != -1) {
					if (GameCanvas.randomInRange(0, 99) < stats[3]) {
						dropItem(this, stats[2]);
					}
				} else if (baseAction != 6 && baseAction != 9 && baseAction != 7) {
					if ((kind == 24 || kind == 25 || kind == 26) && GameCanvas.randomInRange(0, 99) < 10) {
						dropItem(this, GameCanvas.randomInRange(3, 8));
					}
				} else if (GameCanvas.randomInRange(0, 99) < 40) {
					dropItem(this, GameCanvas.randomInRange(0, 2));
				}
				setFlag(64, true);
			}
			break;
		case 16:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				setState(0);
				GameCanvas.playSound(1, GameCanvas.sfxLoopCount);
			}
			break;
		case 17:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				GameCanvas.playSound(1, GameCanvas.sfxLoopCount);
				setState(0);
			}
			break;
		case 18:
			if (stateTimer >= 8) {
				setState(0);
			}
			break;
		case 19:
			if (stateTimer >= 10) {
				setState(0);
			}
			break;
		case 20:
			if (stateTimer >= 30) {
				setState(0);
			}
			break;
		case 21:
			// Volley: after a short hover the shot fires when state 22's animation ends; counting
			// from state 21 gives five shots before the enemy leaves.
			if (stateTimer > 10) {
				volleyCount++;
				setState(22);
			}
			break;
		case 22:
			if (animDone) {
				spawnShot(this, 20, 0, posX, posY, groundY);
				if (volleyCount > 4) {
					setState(23);
					volleyCount = 0;
					break;
				}
				setState(21);
			}
			break;
		case 23:
			// Rises 6 px per tick up to 80 px above its ground line, then hides once more than 30
			// px outside the camera rectangle.
			if (posY > groundY - 80) {
				posY -= 6;
			} else {
				posY = groundY - 80;
			}
			if (posX >= GameCanvas.cameraRect[0] - 30 && posX <= GameCanvas.cameraRect[2] + 30) {
				break;
			}
			setFlag(84, true);
			break;
		case 24:
			if (stateTimer >= 30) {
				setState(25);
				velX = 2;
				if (hasFlag(1)) {
					velX = -2;
				}
			}
			break;
		case 25:
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				GameCanvas.playSound(1, GameCanvas.sfxLoopCount);
				setState(26);
			}
			break;
		case 26:
			if (animDone) {
				setState(0);
			}
			break;
		case 27:
			// Walks in until 40 px inside the camera edge in its facing, then throws.
			if (hasFlag(1)) {
				if (posX < GameCanvas.cameraRect[2] - 40) {
					setState(28);
				}
				break;
			}
			if (posX > GameCanvas.cameraRect[0] + 40) {
				setState(28);
			}
			break;
		case 28:
			// stepCount 0 to 1 marks the single throw; 30 ticks later it turns around and walks
			// off (29).
			if (animDone && stepCount == 0) {
				stepCount = 1;
				if (hasFlag(1)) {
					spawnProjectile(this, 20, 0, posX - GameCanvas.viewWidth / 3);
				} else {
					spawnProjectile(this, 20, 0, posX + GameCanvas.viewWidth / 3);
				}
				stateTimer = 0;
				applyState(0, true);
				break;
			}
			if (stepCount == 1 && stateTimer > 30) {
				setFlag(1, !hasFlag(1));
				setState(29);
			}
			break;
		case 29:
			if (posX >= GameCanvas.cameraRect[0] - 30 && posX <= GameCanvas.cameraRect[2] + 30) {
				break;
			}
			setFlag(84, true);
			break;
		case 30:
			if (animDone) {
				setState(31);
				setFlag(1, hero.posX < posX);
				targetX = (short) hero.posX;
				targetY = (short) hero.groundY;
			}
			break;
		case 31: {
			// Leap toward the position locked when state 30 ended, at 8 px per step (14 for
			// bosses); accelZ grows each falling tick so the drop steepens.
			int dx = Math.abs(targetX - posX + velX);
			int dy = Math.abs(targetY - groundY + velY);
			int stepSize = 8;
			if (hasFlag(256)) {
				stepSize = 14;
			}
			int steps = FixedMath.hypot(dx, dy) / stepSize;
			if (velZ > 0) {
				accelZ++;
			}
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				GameCanvas.playSound(1, GameCanvas.sfxLoopCount);
				setState(32);
				break;
			}
			if (steps > 0) {
				velX = (targetX - posX) / steps;
				velY = (targetY - groundY) / steps;
				int terrainY = terrainAt(posX, groundY + velY);
				int terrainX = terrainAt(posX + velX, groundY);
				// Terrain blocks each axis of the leap separately.
				if (terrainY == -1) {
					velY = 0;
				}
				if (terrainX == -1) {
					velX = 0;
				}
			}
			break;
		}
		case 32:
			if (animDone) {
				posY = groundY;
				setState(0);
				GameCanvas.playSound(1, GameCanvas.sfxLoopCount);
			}
			break;
		case 33:
			if (animDone) {
				setState(0);
			}
			break;
		case 34:
			if (animDone) {
				setState(35);
			}
			break;
		case 35:
			if (stepCount == 0) {
				spawnAttack(this, null, 19, 0, 0, -30);
				stepCount = 1;
			}
			if (animDone && stepCount == 1) {
				stepCount = 2;
				stateTimer = 0;
				applyState(0, true);
				break;
			}
			if (stateTimer > 30) {
				setState(36);
			}
			break;
		case 36:
			if (animDone) {
				kill();
			}
			break;
		case 37:
			setFlag(1, posX > hero.posX);
			if (animDone) {
				setState(38);
				// Dash target lies 20 to 40 px beside the hero and 20 to 40 px away in depth, on
				// this enemy's side; stepCount holds the distance over 7 as the step budget.
				targetX = (short) (hero.posX + (hasFlag(1) ? -GameCanvas.randomInRange(20, 40) : GameCanvas.randomInRange(20, 40)));
				targetY = (short) (hero.groundY + (groundY > hero.groundY ? -GameCanvas.randomInRange(20, 40) : GameCanvas.randomInRange(20, 40)));
				stepCount = (short) (FixedMath.hypot(Math.abs(targetX - posX), Math.abs(targetY - groundY)) / 7);
			}
			break;
		case 38: {
			// Velocity is recomputed each step from the remaining distance, so rounding errors do
			// not build up.
			int steps = FixedMath.hypot(Math.abs(targetX - posX), Math.abs(targetY - groundY)) / 7;
			stepCount--;
			if (stepCount > 0) {
				velX = (targetX - posX) / steps;
				velY = (targetY - groundY) / steps;
				break;
			}
			setState(39);
			break;
		}
		case 39:
			if (animDone) {
				setState(0);
			}
			break;
		case 40:
			if (animDone) {
				resetAI();
				if (getAnimState() == -1) {
					setState(0);
					break;
				}
				setState(3);
			}
			break;
		case 41:
			// Emerging: hidden for 11 ticks, then the ground line moves 6 px per tick with 100
			// ticks of immunity until tick 21 releases it to idle.
			velX = 0;
			velY = 0;
			if (stateTimer < 11) {
				setFlag(16, true);
				break;
			}
			setFlag(16, false);
			groundY += 6;
			posY = groundY;
			cooldown = 100;
			if (stateTimer > 20) {
				cooldown = 0;
				setState(0);
			}
			break;
		case 42:
			// Drop-in from above: hidden for 11 ticks, then falls with depth speed 4, initial
			// vertical speed 16 and gravity 3 until it lands.
			if (stateTimer < 11) {
				setFlag(16, true);
			} else if (stateTimer == 11) {
				setMotion(0, 0, 4, 16, 3);
				setFlag(16, false);
			}
			if (posY >= groundY && velZ > 0) {
				posY = groundY;
				GameCanvas.playSound(1, GameCanvas.sfxLoopCount);
				setState(0);
			}
			break;
		default:
			if (animDone) {
				setState(0);
			}
			break;
		}
		integrate();
	}

	private void checkDeath() {
		if (hp <= 0) {
			setFlag(4, true);
		}
	}

	/**
	 * Every hit costs a fixed 10 hp and shows a damage number, except on kind 36.
	 */
	private static void playHitReaction(Actor victim) {
		if (victim != hero) {
			victim.takeDamage(10);
			if (victim.kind != 36) {
				spawnDamageNumber(victim, 10, false);
				return;
			}
		} else {
			victim.takeDamage(10);
			spawnDamageNumber(victim, 10, false);
		}
	}

	private void restoreHp() {
		hp = maxHp;
	}

	private void restoreEnergy() {
		energy = maxEnergy;
	}

	private void addHp(int amount) {
		hp += amount;
		if (hp >= maxHp) {
			hp = maxHp;
		}
	}

	/**
	 * hp never goes below 0.
	 */
	private void takeDamage(int amount) {
		hp -= amount;
		if (hp < 0) {
			hp = 0;
		}
	}

	/**
	 * True within 10 px of the camera rectangle's left edge; isRightOfStage mirrors it on the
	 * right edge.
	 */
	private static boolean isLeftOfStage(int x) {
		if (x < GameCanvas.cameraRect[0] + 10) {
			return true;
		}
		return false;
	}

	private static boolean isRightOfStage(int x) {
		if (x > GameCanvas.cameraRect[2] - 10) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a scripted walk; update moves the actor toward the target each tick at moveSpeed with
	 * the given walk animation.
	 */
	public final void setMoveTarget(int x, int y, int moveSpeed, int mode) {
		targetX = (short) x;
		targetY = (short) y;
		walking = true;
		speed = (byte) moveSpeed;
		walkAnim = (byte) mode;
		stepCount = 0;
	}

	/**
	 * Moves the hero only within the camera margins; other actors move only if the target tile is
	 * not blocked (-1), otherwise stay put.
	 */
	private void tryMoveTo(int x, int ground) {
		if (isLeftOfStage(x) && this == hero) {
			posX = GameCanvas.cameraRect[0] + 10;
			return;
		}
		if (isRightOfStage(ground) && this == hero) {
			posX = GameCanvas.cameraRect[2] - 10;
			return;
		}
		int terrain;
		if ((terrain = terrainAt(x, ground)) == -1) {
			return;
		}
		posX = x;
		groundY = ground;
	}

	/**
	 * Moves the actor one tick: candidate positions are tested against stage margins (hero only),
	 * solid bodies (sprite flag 2) and terrain, each axis is blocked separately, and vertical
	 * motion is skipped during hit-stop.
	 */
	private void integrate() {
		int oldX = posX;
		int oldGround = groundY;
		int nextX = posX + velX + accelX;
		int nextGround = groundY + velY + accelY;
		int moveX = 1;
		int moveY = 1;
		if (this == hero) {
			if (isLeftOfStage(nextX)) {
				posX = GameCanvas.cameraRect[0] + 10;
				moveX = 0;
			} else if (isRightOfStage(nextX)) {
				posX = GameCanvas.cameraRect[2] - 10;
				moveX = 0;
			}
		}
		if ((spriteDef.flags & 2) != 0) {
			// The candidate position is set only to test solid boxes, then restored.
			posX = nextX;
			groundY = nextGround;
			for (int i = 0; i < GameCanvas.drawCount; i++) {
				Actor other;
				if ((other = GameCanvas.drawList[i]) != this && other.slot > -1 && owner != other && !hasFlag(8) && overlaps(getSolidBox(), other.getSolidBox()) && !hasFlag(16) && !hasFlag(4)) {
					// Against a solid body, moving in depth blocks the depth axis; purely
					// horizontal movement blocks x.
					if ((moveDir & dirUp) == 0 && (moveDir & dirDown) == 0) {
						if ((moveDir & dirLeft) != 0 || (moveDir & dirRight) != 0) {
							moveX = 0;
						}
					} else {
						moveY = 0;
					}
				}
			}
			posX = oldX;
			groundY = oldGround;
		}
		int terrainY = terrainAt(posX, nextGround);
		int terrainX = terrainAt(nextX, groundY);
		// Blocked terrain stops an axis only when there is motion on it.
		if (terrainY == -1 && (velY != 0 || accelY != 0)) {
			moveY = 0;
		}
		if (terrainX == -1 && (velX != 0 || accelX != 0)) {
			moveX = 0;
		}
		if (moveX != 0) {
			velX += accelX;
			posX += velX;
		}
		if (!hitPause) {
			velZ += accelZ;
		}
		// posY follows both height and depth changes; when depth is blocked an airborne actor
		// still moves vertically.
		if (moveY != 0) {
			if (!hitPause) {
				posY += velZ + velY;
			}
			groundY += velY;
		} else if (posY != groundY) {
			posY += velZ;
		}
		if (posY >= groundY && velZ > 0) {
			posY = groundY;
		}
	}

	/**
	 * Trigger logic (kind 3), chosen by animation: 0 hero steps into the box, 1 all children 0..5
	 * dead and hidden, 2 every drawn enemy dead or disabled, 3/5/7 at least 1/2/3 children dead,
	 * 4/6/8 at least 1/2/3 drawn enemies dead, 9 immediately.
	 */
	private void checkObjective() {
		switch (getAnimState()) {
		case 0:
			if (!done && overlaps(getCollisionBox(), hero.getPointBox())) {
				done = true;
			}
			break;
		case 1:
			if (!done) {
				int dead = 0;
				int total = 0;
				for (int i = 0; i <= 5; i++) {
					Actor child;
					if ((child = getChild(i)) != null) {
						total++;
						if (child.hasFlag(4) && child.hasFlag(16)) {
							dead++;
						}
					}
				}
				done = total == dead;
			}
			break;
		case 2:
			if (!done) {
				int dead = 0;
				int total = 0;
				ObjectList enemies = new ObjectList();
				ObjectList cleared = new ObjectList();
				for (int i = 0; i < GameCanvas.drawCount; i++) {
					Actor other;
					if ((other = GameCanvas.drawList[i]) != null && (other.spriteDef.flags & 4) != 0) {
						enemies.add(other);
						if (other.hasFlag(4) || other.hasFlag(8)) {
							cleared.add(other);
						}
					}
				}
				if (enemies.size == cleared.size) {
					done = true;
				}
			}
			break;
		case 3:
		case 5:
		case 7:
			if (!done) {
				int dead = 0;
				int total = 0;
				for (int i = 0; i <= 5; i++) {
					Actor child;
					if ((child = getChild(i)) != null && child.hasFlag(4) && child.hasFlag(16)) {
						dead++;
					}
				}
				if (getAnimState() == 3) {
					done = dead != 0;
				} else if (getAnimState() == 5) {
					done = dead >= 2;
				} else if (getAnimState() == 7) {
					done = dead >= 3;
				}
			}
			break;
		case 4:
		case 6:
		case 8:
			if (!done) {
				int dead = 0;
				int total = 0;
				for (int i = 0; i < GameCanvas.drawCount; i++) {
					Actor other;
					if ((other = GameCanvas.drawList[i]) != null && (other.spriteDef.flags & 4) != 0 && other.hasFlag(4) && other.hasFlag(16)) {
						dead++;
					}
				}
				if (getAnimState() == 4) {
					done = dead != 0;
				} else if (getAnimState() == 6) {
					done = dead >= 2;
				} else if (getAnimState() == 8) {
					done = dead >= 3;
				}
			}
			break;
		case 9:
			done = true;
			break;
		default:
			break;
		}
		if (done) {
			// A met objective sets the camera mode from stats[15] (-1 keeps it) and on its first
			// tick focuses the camera as stats[13] selects.
			byte previousMode = GameCanvas.cameraMode;
			GameCanvas.cameraMode = (byte) stats[15];
			if (GameCanvas.cameraMode == -1) {
				GameCanvas.cameraMode = previousMode;
			}
			if (GameCanvas.cameraMode != 0 && GameCanvas.cameraMode == 2) {
				GameCanvas.cameraRect[3] = GameCanvas.layer2PixelH;
			}
			if (stepCount == 0 && (!GameCanvas.useCameraBounds || stats[13] != -1)) {
				if (stats[13] == 0) {
					GameCanvas.focusOnHero();
				} else if (stats[13] == 1) {
					GameCanvas.focusOnHeroHorizontal();
				} else if (stats[13] == 2) {
					GameCanvas.focusOnHeroAll();
				}
			}
			stepCount++;
			// After stats[12] further ticks it fires: with stats[12] 5 that is the sixth done
			// tick. The trigger disables itself unless flag 32 is set and resets children 6 to 11.
			if (stepCount > stats[12]) {
				done = false;
				stepCount = 0;
				if (!hasFlag(32)) {
					setFlag(8, true);
				}
				for (int i = 6; i <= 11; i++) {
					Actor child;
					if ((child = getChild(i)) != null) {
						child.reset();
					}
				}
			}
		}
	}

	/**
	 * Initialises behaviour: enemies and the hero take their start action from stats[1], the actor
	 * binds the script whose owner is its slot, kind-specific setup runs, and any pending start
	 * action is applied.
	 */
	public final void activate() {
		nearPlayer = false;
		if ((spriteDef.flags & 4) != 0 || this == hero) {
			if (stats.length > 1) {
				action = (byte) stats[1];
			}
			baseAction = action;
		}
		scriptPc = 0;
		for (int i = 0; i < GameCanvas.scriptOwners.length; i++) {
			if (GameCanvas.scriptOwners[i] == slot) {
				scriptId = i;
				break;
			}
		}
		if (this != hero) {
			// The hero's table is set per kind below; the later assignment is skipped for the hero
			// only because initHero has already made this actor the hero.
			actionTable = spriteDef.actionTable;
		}
		switch (kind) {
		case 1:
		case 3:
		case 5:
		case 6:
		case 34:
			break;
		case 2:
			if (getAnimState() == 2) {
				velX = 12;
				carrier = this;
			}
			break;
		case 8:
			// The table must be set before initHero, whose setState(0) reads it.
			actionTable = heroActionTable;
			initHero();
			break;
		case 12:
			resetHp();
			break;
		case 30:
			setHpFromStats();
			break;
		case 33:
			posX += 63;
			velX = 2;
			velZ = 1;
			break;
		case 35:
			actionTable = altHeroActionTable;
			initHero();
			break;
		case 59:
			initSpecial();
			break;
		default:
			if ((spriteDef.flags & 4) != 0) {
				if (stats.length > 0) {
					hp = stats[0];
					// Enemy hp comes from stats[0], raised by a third on the hardest setting, so
					// 90 becomes 120.
					if (GameCanvas.settingValues[1] == 2) {
						hp += hp / 3;
					}
				}
				maxHp = hp;
				restoreHp();
			}
			break;
		}
		if (this != hero) {
			actionTable = spriteDef.actionTable;
		}
		runPendingAction();
	}

	/**
	 * Maps start actions to entry states: 0 idle, 1 and 2 timed waits, 3 and 4 jump or drop from
	 * above the camera, 5 and 7 start 80 px higher, 6 walk-in, 8 and 9 appear routines, 10 dash,
	 * 11 emerge, 12 drop from 60 px hidden.
	 */
	private void runPendingAction() {
		if (action != -1) {
			if (action == 0) {
				setState(0);
				action = -1;
				return;
			}
			if (action == 1) {
				setState(19);
				action = -1;
				return;
			}
			if (action == 2) {
				setState(20);
				action = -1;
				return;
			}
			if (action == 4) {
				posY = GameCanvas.cameraY - GameCanvas.randomInRange(0, 50);
				setState(16);
				action = -1;
				return;
			}
			if (action == 3) {
				setState(17);
				action = -1;
				return;
			}
			if (action == 5) {
				posY -= 80;
				setState(24);
				action = -1;
				return;
			}
			if (action == 6) {
				setState(27);
				action = -1;
				return;
			}
			if (action == 7) {
				posY -= 80;
				setState(21);
				action = -1;
				return;
			}
			if (action == 8) {
				setState(33);
				action = -1;
				return;
			}
			if (action == 9) {
				setState(34);
				action = -1;
				return;
			}
			if (action == 10) {
				setState(37);
				action = -1;
				return;
			}
			if (action == 11) {
				setState(41);
				action = -1;
				return;
			}
			if (action == 12) {
				setState(42);
				action = -1;
				posY -= 60;
				resetVelocity();
				setFlag(16, true);
			}
		}
	}

	/**
	 * Clearing bits 92 makes the actor active, visible and alive again before kind-specific setup.
	 */
	private void applySpawnBehavior() {
		setFlag(92, false);
		switch (kind) {
		case 3:
			return;
		case 5:
			alignHitEffect();
			return;
		case 6:
			return;
		case 36:
			velY = 6;
			applyState(0, true);
			this.loopAnim = true;
			// The tank's parts live in child slots 2 and up and are initialised with it.
			for (int i = 2; i < stats.length; i++) {
				Actor part;
				(part = getChild(i)).applySpawnBehavior();
			}
			break;
		case 52:
			syncChildren();
			break;
		default:
			break;
		}
	}

	/**
	 * Per-tick entry; nothing runs after game over or for inactive actors (bit 64).
	 */
	public final void update() {
		if (!GameCanvas.getInstance().gameOverRequested && !hasFlag(64)) {
			if (walking) {
				int dx = Math.abs(targetX - posX);
				int dy = Math.abs(targetY - groundY);
				// Scripted walk: arrival zeroes speed, returns to idle and wakes any waiting
				// script.
				if (dx <= 0 && dy <= 0) {
					velX = 0;
					velY = 0;
					walking = false;
					setState(0);
					if (waiterSlot != -1) {
						GameCanvas.actors[waiterSlot].stepScript();
						waiterSlot = -1;
					}
				} else {
					if (stepCount == 0) {
						applyState(walkAnim, true);
						moveDir = targetX - posX < 0 ? dirLeft : dirRight;
						setFlag(1, moveDir == dirLeft);
						stepCount = 1;
					}
					int steps;
					// Moves straight at speed px per step; when fewer than speed px remain the
					// division gives 0 steps and the walk ends as if arrived.
					if ((steps = FixedMath.hypot(dx, dy) / speed) > 0) {
						velX = (targetX - posX) / steps;
						velY = (targetY - groundY) / steps;
						posX += velX;
						groundY += velY;
						posY = groundY;
					} else {
						velY = 0;
						velY = 0;
						walking = false;
						setState(0);
						if (waiterSlot != -1) {
							GameCanvas.actors[waiterSlot].stepScript();
							waiterSlot = -1;
						}
					}
					// The follower is placed on the hero each step of a scripted walk.
					if (this == hero && companion != null) {
						companion.applyState(walkAnim, false);
						companion.setFlag(1, hero.hasFlag(1));
						companion.copyPosition(hero);
					}
				}
				// A disabled actor on a scripted walk still runs its script and animation but no
				// behaviour.
				if (hasFlag(8)) {
					runScript();
					stateTimer++;
					updateAnimation();
					return;
				}
			}
			updateAnimation();
			// Disabled actors (bit 8) only animate.
			if (hasFlag(8)) {
				return;
			}
			runScript();
			stateTimer++;
			switch (kind) {
			case 1:
				stepCinematic();
				return;
			case 2:
				if (getAnimState() == 2) {
					integrate();
					return;
				}
				// The carrier stops once the camera reaches its 16-px column, releasing the hero
				// and scrolling the camera onward.
				if (getAnimState() == 3 && GameCanvas.cameraX / 16 >= posX / 16 && !done) {
					done = true;
					GameCanvas.transitionMode = 1;
					velX = 0;
					carrier.velX = 0;
					carrier = null;
					GameCanvas.scrollCamera(true);
					return;
				}
				break;
			case 3:
				checkObjective();
				return;
			case 4:
				// Solid blocker: the hero's step into this box is undone.
				if (pointInBox(hero.posX + hero.velX, hero.groundY + hero.velY, getCollisionBox())) {
					hero.posX -= hero.velX;
					hero.groundY -= hero.velY;
					hero.posY -= hero.velY;
					return;
				}
				break;
			case 5:
				updateHitEffect();
				return;
			case 6:
				updateDamageNumber();
				return;
			case 8:
				updateHero();
				return;
			case 12:
				updateCollect();
				return;
			case 18:
			case 19:
				updateBullet();
				return;
			case 20:
			case 28:
				updateBomb();
				return;
			case 30:
				updateSeek();
				return;
			case 31:
				updateItem();
				return;
			case 33:
				posX += velX;
				if (stats[0] == 0) {
					posY += velZ;
				}
				// Moving platform: swings 63 px either side of its start on x and, when stats[0]
				// is 0, 31 px on y.
				if (velX < 0 && posX <= startX - 63 || velX > 0 && posX >= startX + 63) {
					velX = -velX;
				}
				if (velZ < 0 && posY <= startY - 31 || velZ > 0 && posY >= startY + 31) {
					velZ = -velZ;
					return;
				}
				break;
			case 34:
				updatePatrol();
				return;
			case 35:
				updateSpecial();
				return;
			case 36:
				updateTank();
				return;
			case 40:
				// Tank turrets break as the tank's hp falls: this one at a quarter; with maxHp 400
				// that is 100, kind 42 at 200 and kind 43 at 300, while kind 41 breaks only when
				// the tank dies.
				if (owner.hp <= owner.maxHp / 4 * 1 && getAnimState() != 3) {
					applyState(3, true);
					spawnPuff();
				}
				if (getAnimState() == 3) {
					if (animDone) {
						kill();
					}
					return;
				}
				if (getAnimState() == 3) {
					if (animDone) {
						kill();
						return;
					}
					break;
				}
				if (done && stateTimer > 20) {
					done = false;
					applyState(0, true);
					return;
				}
				break;
			case 41:
				if (owner.hp <= 0 && getAnimState() != 3) {
					applyState(3, true);
					spawnPuff();
				}
				if (getAnimState() == 3) {
					if (animDone) {
						kill();
					}
					return;
				}
				if (getAnimState() == 3) {
					if (animDone) {
						kill();
						return;
					}
					break;
				}
				if (done) {
					// While armed this turret fires at the hero every 6 ticks, stopping once the
					// tank's bounce count (stepCount) reaches 2.
					if (owner.stepCount >= 2) {
						done = false;
						applyState(0, true);
						return;
					}
					if (stateTimer % 6 == 0) {
						spawnAttack(this, hero, 37, 0, 0, 0);
						return;
					}
				}
				break;
			case 42:
				if (owner.hp <= owner.maxHp / 4 * 2 && getAnimState() != 3) {
					applyState(3, true);
					spawnPuff();
				}
				if (getAnimState() == 3) {
					if (animDone) {
						kill();
					}
					return;
				}
				// With a 10% chance per tick, when on the hero's 16-px depth band, this turret
				// plays its attack animation for 40 ticks.
				if (GameCanvas.randomInRange(0, 99) < 10 && groundY >> 4 == hero.groundY >> 4 && !done) {
					applyState(1, true);
					done = true;
					stateTimer = 0;
					return;
				}
				if (done && stateTimer > 40) {
					done = false;
					applyState(0, true);
					return;
				}
				break;
			case 43: {
				if (owner.hp <= owner.maxHp / 4 * 3 && getAnimState() != 3) {
					applyState(3, true);
					spawnPuff();
				}
				if (getAnimState() == 3) {
					if (animDone) {
						kill();
					}
					return;
				}
				if (getAnimState() == 2 && animDone) {
					applyState(0, true);
				}
				Actor partner;
				// Lobs a bomb near the hero every 7 ticks while the turret in the tank's child
				// slot 3 is armed.
				if ((partner = owner.getChild(3)).done && stateTimer % 7 == 0) {
					spawnProjectile(this, 28, 0, hero.posX + GameCanvas.randomInRange(30, 50));
					return;
				}
				break;
			}
			case 46:
				if (animDone) {
					kill();
					return;
				}
				break;
			case 49:
				// Animations 5, 7, 9 and 14 play once and step to the next one; animation 13 plays
				// once and disables the actor.
				if (getAnimState() != 5 && getAnimState() != 9 && getAnimState() != 7 && getAnimState() != 14) {
					if (getAnimState() == 13) {
						this.loopAnim = false;
						if (animDone) {
							setFlag(8, true);
							return;
						}
					}
					break;
				}
				this.loopAnim = false;
				if (animDone) {
					applyState(getAnimState() + 1, true);
					this.loopAnim = false;
					return;
				}
				break;
			case 51:
				if (getAnimState() == 17) {
					applyState(18, true);
					this.loopAnim = false;
				} else if (getAnimState() == 18) {
					this.loopAnim = false;
				}
				if (getAnimState() == 13) {
					applyState(14, true);
					return;
				}
				if (getAnimState() == 14) {
					this.loopAnim = false;
					// Animation 14 lasts 900 ticks before removal.
					if (stateTimer > 900) {
						kill();
						return;
					}
				}
				break;
			case 52:
				updateDuo();
				return;
			case 53:
			case 54:
				updateGrab();
				return;
			case 59:
				updateSpecialFall();
				return;
			case 61:
			case 62:
				// A follower with charges sticks to its owner just in front of its ground line;
				// without charges it falls and is removed 40 px below the ground, releasing its
				// sprite.
				if (stepCount <= 0) {
					velZ += accelZ;
					posY += velZ;
					if (posY > groundY + 40) {
						kill();
						GameCanvas.releaseSprite(kind);
						return;
					}
					break;
				}
				copyPosition(owner);
				groundY = owner.groundY + 1;
				setFlag(1, owner.hasFlag(1));
				return;
			default:
				if ((spriteDef.flags & 4) != 0) {
					updateEnemy();
				}
				break;
			}
		}
	}

	/**
	 * Tank boss (kind 36): pins itself to the right edge of the view, bounces in depth, picks its
	 * damage animation from hp quarters and arms its turrets after every 8 bounces.
	 */
	private void updateTank() {
		// While dying it smokes every 6 ticks and drives left until 200 px behind the camera.
		if (getAnimState() == 5) {
			if (stateTimer % 6 == 0) {
				spawnPuffAt(posX + GameCanvas.randomInRange(-20, 20), posY + GameCanvas.randomInRange(-20, 20));
			}
			posX -= 4;
			if (posX < GameCanvas.cameraX - 200) {
				kill();
			}
			return;
		}
		checkCollisions();
		if (engaged && animDone) {
			engaged = false;
		}
		if (wasHit) {
			playHitReaction(this);
			checkDeath();
			if (hasFlag(4)) {
				spawnPuff();
				applyState(5, true);
			} else if (getAnimState() != 4) {
				applyState(4, true);
				for (int i = 2; i < stats.length; i++) {
					Actor part;
					if (!(part = getChild(i)).hasFlag(4)) {
						part.applyState(2, true);
					}
				}
			}
			attacker = null;
			wasHit = false;
		}
		if (getAnimState() == 4 && animDone) {
			// Example: maxHp 400 and hp 250 fall in the second band (at most 300), so animation 1.
			if (hp <= maxHp / 4) {
				applyState(3, true);
			} else if (hp <= maxHp / 4 * 2) {
				applyState(2, true);
			} else if (hp <= maxHp / 4 * 3) {
				applyState(1, true);
			} else {
				applyState(0, true);
			}
			for (int i = 2; i < stats.length; i++) {
				Actor part;
				(part = getChild(i)).applyState(0, true);
				part.hitVictims.clear();
			}
			hitVictims.clear();
		}
		if (posX < GameCanvas.cameraX + GameCanvas.viewWidth) {
			posX += 10;
		} else {
			posX = GameCanvas.cameraX + GameCanvas.viewWidth;
		}
		// Depth bounces at 5 px between 114 and 188: groundY 186 with velY 5 would reach 191, so
		// velY becomes -5. Below three quarters hp each bounce counts double.
		if (groundY + velY < 114) {
			velY = 5;
			if (hp <= maxHp / 4 * 3) {
				stepCount += 2;
			} else {
				stepCount++;
			}
		} else if (groundY + velY > 188) {
			velY = -5;
			if (hp <= maxHp / 4 * 3) {
				stepCount += 2;
			} else {
				stepCount++;
			}
		}
		groundY += velY;
		posY = groundY;
		// Parts keep the offset they had at level start relative to the tank.
		for (int j = 2; j < stats.length; j++) {
			Actor part;
			(part = getChild(j)).owner = this;
			part.groundY = groundY + 1;
			part.posY = groundY - (startGroundY - part.startGroundY);
			part.posX = posX - (startX - part.startX);
		}
		if (stepCount >= 8) {
			stepCount = 0;
			for (int j = 2; j < stats.length; j++) {
				Actor part;
				if ((part = getChild(j)).kind == 41 && !part.done) {
					part.applyState(1, true);
					part.done = true;
					part.stateTimer = 0;
				} else if (part.kind == 40 && !part.done) {
					part.applyState(1, true);
					part.done = true;
					part.stateTimer = 0;
				}
			}
		}
	}

	/**
	 * Two-armed boss setup: both arms (children 2 and 3) get this actor's hp as current and
	 * maximum.
	 */
	private void syncChildren() {
		Actor left;
		(left = getChild(2)).applySpawnBehavior();
		left.hp = hp;
		left.maxHp = hp;
		Actor right;
		(right = getChild(3)).applySpawnBehavior();
		right.hp = hp;
		right.maxHp = hp;
		applyState(0, true);
	}

	/**
	 * Two-armed boss (kind 52): each arm reaches 74 px out from its body; it tracks the hero with
	 * the nearer living arm, slams when the hero is in the strike window, bosses also fire
	 * barrages, and it dies once both arms are dead.
	 */
	private void updateDuo() {
		Actor left = getChild(2);
		Actor right = getChild(3);
		int leftX = left.posX - 74;
		int rightX = right.posX + 74;
		int leftDist = Math.abs(leftX - hero.posX);
		int rightDist = Math.abs(rightX - hero.posX);
		if (left.hasFlag(4) && right.hasFlag(4) && state != 7) {
			state = 7;
			applyState(8, true);
			GameCanvas.playSound(100, 2);
		}
		switch (state) {
		case 0:
			// Strike window runs from 20 px before to 40 px past an arm's reach point; the delay
			// is re-rolled each tick (8 to 20 for bosses, 30 to 60 otherwise), so the wait varies.
			if (!left.hasFlag(4) && hero.posX >= leftX - 20 && hero.posX <= leftX + 40) {
				int delay;
				if (hasFlag(256)) {
					delay = GameCanvas.randomInRange(8, 20);
				} else {
					delay = GameCanvas.randomInRange(30, 60);
				}
				if (stateTimer > delay) {
					left.applyState(3, true);
					right.applyState(0, true);
					applyState(3, true);
					state = 2;
					stateTimer = 0;
					stepCount = 0;
					return;
				}
				break;
			}
			if (!right.hasFlag(4) && hero.posX > rightX - 20 && hero.posX < rightX + 40) {
				int delay;
				if (hasFlag(256)) {
					delay = GameCanvas.randomInRange(8, 20);
				} else {
					delay = GameCanvas.randomInRange(30, 60);
				}
				if (stateTimer > delay) {
					right.applyState(3, true);
					left.applyState(0, true);
					applyState(3, true);
					state = 2;
					stateTimer = 0;
					stepCount = 0;
					return;
				}
				break;
			}
			stateTimer = 0;
			state = 1;
			resetVelocity();
			applyState(1, true);
			left.applyState(1, true);
			right.applyState(1, true);
			return;
		case 1:
			// Bosses switch to a barrage after 16 to 20 tracking steps.
			if (stepCount > GameCanvas.randomInRange(16, 20) && hasFlag(256)) {
				state = 3;
				stateTimer = 0;
				stepCount = 0;
				left.applyState(4, true);
				right.applyState(4, true);
				applyState(4, true);
				return;
			}
			if (!left.hasFlag(4) && leftDist < rightDist) {
				if (hero.posX >= leftX - 20 && hero.posX <= leftX + 40) {
					int delay;
					if (hasFlag(256)) {
						delay = GameCanvas.randomInRange(8, 20);
					} else {
						delay = GameCanvas.randomInRange(30, 60);
					}
					if (stateTimer > delay) {
						left.applyState(3, true);
						right.applyState(0, true);
						applyState(3, true);
						state = 2;
						stateTimer = 0;
						stepCount = 0;
						return;
					}
					break;
				}
				// Tracking moves the body 6 px per step toward the hero on the nearer arm's side.
				if (leftX < hero.posX) {
					posX += 6;
					stepCount++;
					left.applyState(1, false);
					right.applyState(1, false);
					return;
				}
				if (leftX > hero.posX) {
					posX -= 6;
					stepCount++;
					left.applyState(1, false);
					right.applyState(1, false);
					return;
				}
				break;
			}
			if (!right.hasFlag(4)) {
				if (hero.posX > rightX - 20 && hero.posX < rightX + 40) {
					int delay;
					if (hasFlag(256)) {
						delay = GameCanvas.randomInRange(8, 20);
					} else {
						delay = GameCanvas.randomInRange(30, 60);
					}
					if (stateTimer > delay) {
						right.applyState(3, true);
						left.applyState(0, true);
						applyState(3, true);
						state = 2;
						stateTimer = 0;
						stepCount = 0;
						return;
					}
					break;
				}
				if (rightX < hero.posX) {
					posX += 6;
					stepCount++;
					left.applyState(1, false);
					right.applyState(1, false);
					return;
				}
				if (rightX > hero.posX) {
					posX -= 6;
					stepCount++;
					left.applyState(1, false);
					right.applyState(1, false);
					return;
				}
				break;
			}
			stepCount++;
			return;
		case 2: {
			stepCount = 0;
			Actor attacker;
			// The arm not in idle animation 0 is the one striking; if it became inactive the slam
			// is abandoned.
			if ((attacker = left.getAnimState() != 0 ? left : right).hasFlag(64)) {
				state = 0;
				stateTimer = 0;
				hitVictims.clear();
				return;
			}
			if (getAnimState() == 6) {
				int aimX;
				if ((aimX = attacker == left ? leftX : rightX) < hero.posX) {
					posX += 4;
				} else {
					posX -= 4;
				}
				if (posX < 0) {
					posX = 0;
				}
				if (posX > GameCanvas.mapPixelW - 0) {
					posX = GameCanvas.mapPixelW - 0;
				}
				if (stateTimer > 30) {
					stateTimer = 0;
					applyState(7, true);
					return;
				}
				break;
			}
			if (getAnimState() == 5) {
				if (animDone) {
					stateTimer = 0;
					applyState(6, true);
					return;
				}
				break;
			}
			if (getAnimState() == 7) {
				if (animDone) {
					applyState(0, true);
					state = 0;
					stateTimer = 0;
					hitVictims.clear();
					return;
				}
				break;
			}
			if (getAnimState() == 3) {
				// Six ticks into a slam, non-boss versions drop an item at the strike point.
				if (stateTimer == 6) {
					GameCanvas.playSound(6, 0);
					if (!hasFlag(256)) {
						Actor drop;
						(drop = GameCanvas.spawnSprite(51, 14, this)).spriteDef.flags = 0;
						drop.posX = attacker == left ? leftX : rightX;
						drop.posY = this.posY + 10;
						drop.groundY = this.posY;
						drop.applySpawnBehavior();
					}
				}
				if (animDone) {
					hitVictims.clear();
					if (hasFlag(256)) {
						// Bosses usually follow the slam with a drag (5 then 6 for 30 ticks)
						// before recovering; others recover at once.
						if (GameCanvas.randomInRange(0, 99) < 90) {
							applyState(5, true);
							attacker.applyState(5, true);
							attacker.stateTimer = 0;
							stateTimer = 0;
							return;
						}
						break;
					}
					attacker.applyState(7, true);
					attacker.stateTimer = 0;
					applyState(7, true);
					stateTimer = 0;
					return;
				}
			}
			break;
		}
		case 3:
			// Barrage: a falling shot every 6 ticks until 60 ticks have passed.
			if (stateTimer % 6 == 0) {
				spawnShot(this, 20, 0, hero.posX, -GameCanvas.randomInRange(-40, 40), hero.groundY);
				return;
			}
			if (stateTimer > 60) {
				state = 0;
				stateTimer = 0;
				stepCount = 0;
			}
			break;
		case 7:
			if (animDone) {
				kill();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Boss arm (kinds 53 and 54) attached to its body in child slot 2: the hero can damage it only
	 * while the body has flag 256, it hits any actor its attack box touches once per swing, and it
	 * always follows the body's position.
	 */
	private void updateGrab() {
		Actor body = getChild(2);
		Actor player = hero;
		if (body.hasFlag(256) && nearY(hero, 208) && overlaps(player.getAttackBox(player.hasFlag(1)), getDefenseBox(hasFlag(1))) && player.hitVictims.indexOf(this) == -1 && !wasHit) {
			wasHit = true;
			attacker = player;
			if (GameCanvas.hudList.indexOf(this) == -1) {
				GameCanvas.hudList.add(this);
			}
			if (!player.frozen) {
				player.hitVictims.add(this);
			}
			GameCanvas.hitLanded = true;
			player.engaged = true;
		}
		if (engaged && animDone) {
			engaged = false;
		}
		if (wasHit) {
			playHitReaction(this);
			checkDeath();
			if (hasFlag(4)) {
				applyState(8, true);
			}
			attacker = null;
			wasHit = false;
		}
		if (hasFlag(4)) {
			if (animDone) {
				kill();
			}
		} else {
			for (int i = 0; i < GameCanvas.drawCount; i++) {
				Actor other;
				if ((other = GameCanvas.drawList[i]) != this && overlaps(getAttackBox(hasFlag(1)), other.getDefenseBox(other.hasFlag(1))) && hitVictims.indexOf(other) == -1) {
					other.wasHit = true;
					other.attacker = this;
					GameCanvas.hitLanded = false;
					hitVictims.add(other);
				}
			}
			// Swing sequence: 3 strikes, then 5 (if the body is in animation 5) or straight to 7;
			// 5 leads to 6 held for 30 ticks, then 7 and back to 0.
			if (getAnimState() == 6) {
				if (stateTimer > 30) {
					applyState(7, true);
					hitVictims.clear();
				}
			} else if (getAnimState() == 5) {
				if (animDone) {
					stateTimer = 0;
					hitVictims.clear();
					applyState(6, true);
				}
			} else if (getAnimState() == 3) {
				if (animDone) {
					hitVictims.clear();
					if (body.getAnimState() == 5) {
						applyState(5, true);
					} else {
						applyState(7, true);
					}
				}
			} else if (getAnimState() == 7 && animDone) {
				hitVictims.clear();
				applyState(0, true);
			}
		}
		posX = body.posX;
		posY = body.posY;
		groundY = body.groundY;
	}

	/**
	 * Patrolling hazard (kind 34): after its intro it moves 2 px per tick between startX and
	 * startX + stats[0], hurting the hero on contact and then returning to its start after 20
	 * ticks.
	 */
	private void updatePatrol() {
		switch (getAnimState()) {
		case 0:
			if (animDone) {
				applyState(1, true);
				velX = 2;
				return;
			}
			break;
		case 1: {
			posX += velX;
			if (velX < 0 && posX <= startX || velX > 0 && posX >= startX + stats[0]) {
				velX = -velX;
			}
			int frame = animData[0];
			short[][] segments = new short[4][];
			// The hazard covers four copies of the attack box, each 30 px further right and down.
			for (int j = 0; j < 4; j++) {
				segments[j] = new short[] { (short) (spriteDef.getAttackBoxEdge(frame, 0, hasFlag(1)) + posX + j * 30),
						(short) (spriteDef.getAttackBoxEdge(frame, 1, hasFlag(1)) + posY + j * 30), (short) (spriteDef.getAttackBoxEdge(frame, 2, hasFlag(1)) + posX + j * 30),
						(short) (spriteDef.getAttackBoxEdge(frame, 3, hasFlag(1)) + posY + j * 30) };
			}
			short[] heroPoint = hero.getPointBox();
			if (!overlaps(segments[0], heroPoint) && !overlaps(segments[1], heroPoint) && !overlaps(segments[2], heroPoint) && !overlaps(segments[3], heroPoint)
					|| hitVictims.indexOf(hero) != -1 || hero.wasHit) {
				break;
			}
			hero.wasHit = true;
			hero.attacker = this;
			GameCanvas.hitLanded = false;
			hitVictims.add(hero);
			applyState(2, true);
			velX = 0;
			return;
		}
		case 2:
			if (stateTimer >= 20) {
				hitVictims.clear();
				applyState(0, true);
				posX = startX;
				posY = startY;
				stateTimer = 0;
			}
			break;
		default:
			break;
		}
	}

	private void setHpFromStats() {
		hp = stats[0];
		maxHp = hp;
	}

	/**
	 * Breakable object (kind 30): any actor within 12 px of depth whose attack box reaches it
	 * deals a hit; when destroyed it may drop an item and is removed.
	 */
	private void updateSeek() {
		int i = 0;
		while (i < GameCanvas.drawCount) {
			Actor other;
			if ((other = GameCanvas.drawList[i]) == null || !nearY(other, 12) || !overlaps(other.getAttackBox(other.hasFlag(1)), getDefenseBox(hasFlag(1)))
					|| other.hitVictims.indexOf(this) != -1 || wasHit) {
				i++;
				continue;
			}
			wasHit = true;
			attacker = other;
			if (!other.frozen) {
				other.hitVictims.add(this);
			}
			GameCanvas.hitLanded = true;
			other.engaged = true;
			break;
		}
		if (engaged && animDone) {
			engaged = false;
		}
		if (wasHit) {
			playHitReaction(this);
			checkDeath();
			if (hasFlag(4)) {
				applyState(2, true);
			}
			attacker = null;
			wasHit = false;
		}
		switch (getAnimState()) {
		case 2:
			if (animDone) {
				dropRandomItem(this);
				kill();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Falling object (kind 59): hp from stats, starts up to 50 px above the camera top and falls
	 * with gravity 4.
	 */
	private void initSpecial() {
		state = 0;
		hp = stats[0];
		maxHp = hp;
		posY = GameCanvas.cameraY - GameCanvas.randomInRange(0, 50);
		setMotion(0, 0, 0, -1, 4);
	}

	/**
	 * Once landed, the object rolls at 7 px per tick in the direction chosen by stats[4] until it
	 * is 30 px out of view; hitting it destroys it and may drop an item.
	 */
	private void updateSpecialFall() {
		Actor player = hero;
		if (nearY(hero, 20) && overlaps(player.getAttackBox(player.hasFlag(1)), getDefenseBox(hasFlag(1))) && player.hitVictims.indexOf(this) == -1 && !wasHit) {
			wasHit = true;
			attacker = player;
			if (!player.frozen) {
				player.hitVictims.add(this);
			}
			GameCanvas.hitLanded = true;
			player.engaged = true;
		}
		if (engaged && animDone) {
			engaged = false;
		}
		if (wasHit) {
			playHitReaction(this);
			checkDeath();
			if (hasFlag(4)) {
				state = 2;
				dropRandomItem(this);
				applyState(1, true);
			}
			attacker = null;
			wasHit = false;
		}
		switch (state) {
		case 0:
			if (posY >= groundY) {
				posY = groundY;
				GameCanvas.playSound(2, GameCanvas.sfxLoopCount);
				state = 1;
				resetVelocity();
			}
			break;
		case 1:
			if (stats[4] == 1) {
				velX = 7;
				if (posX + velX > GameCanvas.cameraX + GameCanvas.viewWidth + 30) {
					kill();
				}
				break;
			}
			velX = -7;
			if (posX < GameCanvas.cameraX - 30) {
				kill();
			}
			break;
		case 2:
			if (animDone) {
				kill();
			}
			break;
		default:
			break;
		}
		integrate();
	}

	private void resetHp() {
		hp = stats[0];
		maxHp = hp;
	}

	/**
	 * Breakable container (kind 12): hits show the lighter damage animation at half hp or more,
	 * and when broken it removes the actors in child slots 1 and up.
	 */
	private void updateCollect() {
		Actor player = hero;
		if (overlaps(player.getAttackBox(player.hasFlag(1)), getDefenseBox(hasFlag(1))) && player.hitVictims.indexOf(this) == -1 && !wasHit) {
			wasHit = true;
			attacker = player;
			if (!player.frozen) {
				player.hitVictims.add(this);
			}
			GameCanvas.hitLanded = true;
			player.engaged = true;
		}
		if (engaged && animDone) {
			engaged = false;
		}
		if (wasHit) {
			playHitReaction(this);
			checkDeath();
			if (hasFlag(4)) {
				applyState(3, true);
			} else if (hp < maxHp / 2) {
				applyState(1, true);
			} else {
				applyState(2, true);
			}
			attacker = null;
			wasHit = false;
		}
		switch (getAnimState()) {
		case 3:
			if (animDone) {
				for (int i = 1; i < stats.length; i++) {
					Actor child;
					if ((child = getChild(i)) != null) {
						child.kill();
					}
				}
				applyState(4, true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Negative ids mean no script, so the call does nothing.
	 */
	private void startScript(int id) {
		if (id < 0) {
			return;
		}
		scriptRunning = true;
		this.scriptId = id;
		scriptPc = 0;
		scriptWaiting = false;
	}

	/**
	 * Called when an awaited action finishes: advances past the waiting command, which then runs
	 * on the next runScript tick, or leaves the script when past its end.
	 */
	public final void stepScript() {
		scriptWaiting = false;
		scriptPc++;
		// The last entry of each script is never executed; reaching it counts as the end.
		if (scriptPc < GameCanvas.scripts[scriptId].length - 1) {
			return;
		}
		returnFromScript();
	}

	/**
	 * Ends the current script: resumes the caller saved by a call command at its saved position,
	 * or stops and sets scriptWaiting so nothing further runs.
	 */
	private void returnFromScript() {
		if (!scriptStack.empty()) {
			int[] frame = (int[]) scriptStack.pop();
			startScript(frame[0]);
			scriptPc = frame[1];
			return;
		}
		scriptRunning = false;
		scriptWaiting = true;
	}

	/**
	 * Scripts of kind-0 actors start whenever they are enabled; other actors start theirs each
	 * time the hero's ground point enters their trigger box. Execution pauses while a message is
	 * shown.
	 */
	private void runScript() {
		if (!scriptRunning) {
			if (kind == 0) {
				if (!hasFlag(8) && !scriptRunning) {
					startScript(scriptId);
				}
			} else if (pointInBox(hero.posX, hero.groundY, getCollisionBox()) && !nearPlayer) {
				nearPlayer = true;
				startScript(scriptId);
			} else if (nearPlayer && !pointInBox(hero.posX, hero.groundY, getCollisionBox())) {
				nearPlayer = false;
			}
		}
		if (!scriptRunning) {
			return;
		}
		if (GameCanvas.getInstance().messageVisible) {
			return;
		}
		executeCommand(GameCanvas.scripts[scriptId][scriptPc]);
	}

	/**
	 * Runs one script command; cmd[0] is the opcode. Instant commands call nextCommand, which runs
	 * the following command in the same tick, while commands that open a screen or wait set
	 * scriptWaiting and return.
	 */
	private void executeCommand(short[] cmd) {
		if (scriptWaiting) {
			return;
		}
		switch (cmd[0]) {
		case -1:
			nextCommand();
			return;
		case 0:
			// Waits cmd[1] ticks: with 3, the counter reads 0, 1, 2 on three waiting ticks and the
			// fourth tick continues.
			if (waitCounter++ >= cmd[1]) {
				waitCounter = 0;
				nextCommand();
				return;
			}
			break;
		case 1:
			if (GameCanvas.isKeyPressed(1 << cmd[1])) {
				nextCommand();
				return;
			}
			break;
		case 2: {
			short index = cmd[1];
			short op = cmd[2];
			// Variable update: cmd[3] 0 uses the literal cmd[4], 1 uses variable cmd[5].
			switch (cmd[3]) {
			case 0:
				GameCanvas.scriptVars[index] = compute(GameCanvas.scriptVars[index], op, cmd[4]);
				break;
			case 1:
				GameCanvas.scriptVars[index] = compute(GameCanvas.scriptVars[index], op, GameCanvas.scriptVars[cmd[5]]);
				break;
			default:
				break;
			}
			nextCommand();
			return;
		}
		case 3: {
			boolean passed = false;
			short index = cmd[1];
			short op = cmd[2];
			switch (cmd[3]) {
			case 0:
				passed = compare(GameCanvas.scriptVars[index], op, cmd[4]);
				break;
			case 1:
				passed = compare(GameCanvas.scriptVars[index], op, GameCanvas.scriptVars[cmd[5]]);
				break;
			default:
				break;
			}
			if (passed) {
				nextCommand();
				return;
			}
			// On failure the last element is a jump target; nextCommand increments it, so a target
			// of 7 continues at command 8.
			scriptPc = cmd[cmd.length - 1];
			nextCommand();
			return;
		}
		case 4:
			scriptPc = cmd[1];
			nextCommand();
			return;
		case 5:
			nextCommand();
			return;
		case 6:
			nextCommand();
			return;
		case 7:
			scriptPc = cmd[1];
			nextCommand();
			return;
		case 8:
			scriptPc = cmd[1];
			nextCommand();
			return;
		case 9:
			returnFromScript();
			return;
		case 10:
			// Calls the script owned by actor slot cmd[1], saving the return position after this
			// command.
			for (int i = 0; i < GameCanvas.scriptOwners.length; i++) {
				if (GameCanvas.scriptOwners[i] == cmd[1]) {
					scriptStack.push(new int[] { scriptId, scriptPc + 1 });
					scriptId = i;
					break;
				}
			}
			if (scriptId >= 0) {
				startScript(scriptId);
				return;
			}
			break;
		case 11:
			MenuScreens.showPagedText(GameCanvas.getInstance(), GameCanvas.levelTexts[cmd[1]], GameCanvas.levelTexts[cmd[2]], cmd[3], this, null);
			scriptWaiting = true;
			return;
		case 12: {
			scriptWaiting = true;
			ObjectList lines;
			(lines = new ObjectList()).add("");
			// Up to nine text indexes, each -1 for none; blank lines pad the text top and bottom.
			for (int i = 1; i <= 9; i++) {
				if (cmd[i] != -1) {
					lines.add(GameCanvas.levelTexts[cmd[i]]);
				}
			}
			lines.add("");
			String[] text = new String[lines.size];
			lines.copyTo(text);
			MenuScreens.showScrollingText(GameCanvas.getInstance(), text, cmd[12] == 1, this, null);
			return;
		}
		case 13:
			scriptWaiting = true;
			MenuScreens.showConfirmDialog(GameCanvas.getInstance(), "\u786e\u8ba4\u5417?", cmd[1], 0, false, this, null);
			return;
		case 14:
			scriptWaiting = true;
			GameCanvas.getInstance().connection.showScreen(1, this);
			return;
		case 15:
			nextCommand();
			return;
		case 16:
			scriptWaiting = true;
			MenuScreens.showScoreScreen(GameCanvas.getInstance(), this, null);
			return;
		case 17:
			scriptWaiting = true;
			MenuScreens.showTutorial(GameCanvas.getInstance(), this, "");
			return;
		case 18:
			if (GameCanvas.getInstance().topWidget() != null) {
				GameCanvas.getInstance().topWidget().remove();
			}
			nextCommand();
			return;
		case 19: {
			Actor actor;
			// Stops an actor for a cutscene: the hero loses input, others are disabled, and it is
			// put on the ground in idle.
			if ((actor = GameCanvas.actors[cmd[1]]) == hero) {
				GameCanvas.inputLocked = true;
			} else {
				actor.setFlag(8, true);
			}
			actor.posY = actor.groundY;
			actor.setState(0);
			nextCommand();
			return;
		}
		case 20: {
			Actor actor;
			if ((actor = GameCanvas.actors[cmd[1]]) == hero) {
				GameCanvas.inputLocked = false;
			}
			actor.flags &= ~8;
			nextCommand();
			return;
		}
		case 21: {
			Actor actor;
			(actor = GameCanvas.actors[cmd[1]]).setAnimation(cmd[2], true, true);
			nextCommand();
			return;
		}
		case 22: {
			Actor actor;
			(actor = GameCanvas.actors[cmd[1]]).posX = cmd[2];
			actor.posY = cmd[3];
			actor.groundY = actor.posY;
			nextCommand();
			return;
		}
		case 23: {
			Actor actor;
			(actor = GameCanvas.actors[cmd[1]]).setFlag(1 << cmd[2], cmd[3] == 1);
			nextCommand();
			return;
		}
		case 24: {
			Actor actor = GameCanvas.spawnSprite(cmd[2], 0, null);
			if (cmd[1] != -1) {
				actor.owner = GameCanvas.actors[cmd[1]];
			}
			actor.posX = cmd[3];
			actor.posY = cmd[4];
			actor.groundY = actor.posY;
			actor.reset();
			nextCommand();
			return;
		}
		case 25: {
			GameCanvas.scriptVars[cmd[3]] = 0;
			Actor actor;
			if ((actor = GameCanvas.actors[cmd[1]]).hasFlag(1 << cmd[2])) {
				GameCanvas.scriptVars[cmd[3]] = 1;
			}
			nextCommand();
			return;
		}
		case 26: {
			// Scripted walk; -9999 keeps the current coordinate on that axis, and cmd[6] 1 makes
			// this script wait until the walker arrives.
			Actor actor;
			(actor = GameCanvas.actors[cmd[1]]).targetX = cmd[4];
			if (actor.targetX == -9999) {
				actor.targetX = (short) actor.posX;
			}
			actor.targetY = cmd[5];
			if (actor.targetY == -9999) {
				actor.targetY = (short) actor.groundY;
			}
			actor.walking = true;
			actor.speed = (byte) cmd[3];
			actor.walkAnim = (byte) cmd[2];
			actor.stepCount = 0;
			if (cmd[6] == 1) {
				scriptWaiting = true;
				actor.waiterSlot = slot;
				return;
			}
			nextCommand();
			return;
		}
		case 27: {
			Actor actor;
			(actor = GameCanvas.actors[cmd[1]]).reset();
			actor.setFlag(8, cmd[2] != 1);
			nextCommand();
			return;
		}
		case 28:
			scriptWaiting = true;
			// Starts the cinematic driven by actor cmd[1], optionally focusing on actor cmd[2];
			// the script resumes when it ends.
			GameCanvas.actors[cmd[1]].startCinematic(this, cmd[2] >= 0 ? GameCanvas.actors[cmd[2]] : null);
			return;
		case 29:
			if (cmd[2] == -1) {
				GameCanvas.playSound(cmd[1], cmd[2]);
			}
			nextCommand();
			return;
		case 30:
			GameCanvas.stopAllSounds();
			nextCommand();
			return;
		case 31:
			GameCanvas.resumeSound();
			nextCommand();
			return;
		case 32:
			scriptWaiting = true;
			GameCanvas.fadeOutTo(this);
			return;
		case 33:
			scriptWaiting = true;
			GameCanvas.fadeInTo(this);
			return;
		case 34:
			GameCanvas.letterbox = true;
			nextCommand();
			return;
		case 35:
			GameCanvas.letterbox = false;
			nextCommand();
			return;
		case 36: {
			enterStage(cmd[3], cmd[4], cmd[5], cmd[6], cmd[7] == 1);
			nextCommand();
			return;
		}
		case 37:
			// Focus mode 0 passes true to beginScene, other modes false; a missing actor falls
			// back to the hero.
			if (cmd[2] == 0) {
				GameCanvas.focusActor = GameCanvas.actors[cmd[1]];
				if (GameCanvas.focusActor == null) {
					GameCanvas.focusActor = hero;
				}
				GameCanvas.beginScene(GameCanvas.focusActor, true);
				nextCommand();
				return;
			}
			GameCanvas.focusActor = GameCanvas.actors[cmd[1]];
			if (GameCanvas.focusActor == null) {
				GameCanvas.focusActor = hero;
			}
			GameCanvas.beginScene(GameCanvas.focusActor, false);
			nextCommand();
			return;
		case 38: {
			// Sets the last argument's variable to 1 when every listed actor that exists is dead;
			// an empty list also counts as all dead.
			int dead = 0;
			int total = 0;
			GameCanvas.scriptVars[cmd[cmd.length - 1]] = 0;
			for (int i = 1; i <= cmd.length - 2; i++) {
				Actor actor;
				if (cmd[i] != -1 && (actor = GameCanvas.actors[cmd[i]]) != null) {
					total++;
					if (actor.hasFlag(4)) {
						dead++;
					}
				}
			}
			int allDead;
			if ((allDead = total == dead ? 1 : 0) != 0) {
				GameCanvas.scriptVars[cmd[cmd.length - 1]] = 1;
			}
			nextCommand();
			return;
		}
		case 39: {
			GameCanvas.scriptVars[cmd[cmd.length - 1]] = 0;
			int dead = 0;
			int total = 0;
			GameCanvas.scriptVars[cmd[cmd.length - 1]] = 0;
			// Checks actor slots 1 to actorTotal: the variable becomes 1 when every enemy-flagged
			// actor is dead or hidden.
			for (int i = 1; i <= GameCanvas.actorTotal; i++) {
				Actor actor;
				if ((actor = GameCanvas.actors[i]) != null && actor.spriteDef != null && (actor.spriteDef.flags & 4) != 0) {
					total++;
					if (actor.hasFlag(4) || actor.hasFlag(16)) {
						dead++;
					}
				}
			}
			int allDead;
			if ((allDead = total == dead ? 1 : 0) != 0) {
				GameCanvas.scriptVars[cmd[cmd.length - 1]] = 1;
			}
			nextCommand();
			return;
		}
		case 40:
			GameCanvas.stunEnemies(false, cmd[1] != 1);
			nextCommand();
			return;
		case 41:
			GameCanvas.freezeEnemies();
			nextCommand();
			return;
		case 42:
			GameCanvas.unfreezeEnemies();
			nextCommand();
			return;
		case 43:
			GameCanvas.playSound(cmd[1], cmd[2]);
			nextCommand();
			return;
		case 45:
			GameCanvas.releaseImage(cmd[1]);
			nextCommand();
			return;
		case 47:
			scriptWaiting = true;
			MenuScreens.showUpgradeMenu(GameCanvas.getInstance(), this, null);
			return;
		case 48:
			GameCanvas.transitionMode = cmd[1] == 1 ? 2 : 4;
			GameCanvas.redrawAll = true;
			GameCanvas.focusOnHeroHorizontal();
			nextCommand();
			return;
		case 49:
			GameCanvas.transitionMode = 3;
			GameCanvas.redrawAll = true;
			GameCanvas.focusOnHeroHorizontal();
			nextCommand();
			return;
		case 50:
		case 51: {
			scriptWaiting = true;
			// Builds a preview of sprite kind 60 and rewrites each frame shape before showing it;
			// the script waits for the screen to close.
			Actor preview = new Actor().initSprite(-1, 60, 0);
			for (int i = 0; i < preview.spriteDef.frameShapes.length; i++) {
				short[] element;
				(element = preview.spriteDef.frameShapes[i])[9] = (short) (cmd[1] + 1);
				if (51 == cmd[0]) {
					element[5] = 10;
				}
			}
			MenuScreens.showSpriteScreen(GameCanvas.getInstance(), preview, true, this, null);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Advances to the next command and runs it at once, so a chain of instant commands completes
	 * in one tick; past the end the script returns.
	 */
	private void nextCommand() {
		scriptWaiting = false;
		scriptPc++;
		if (scriptPc < GameCanvas.scripts[scriptId].length - 1) {
			executeCommand(GameCanvas.scripts[scriptId][scriptPc]);
			return;
		}
		returnFromScript();
	}

	/**
	 * Comparison opcodes 0 to 5 are <, <=, >, >=, == and !=; any other opcode is false.
	 */
	private static boolean compare(int value, int op, int operand) {
		switch (op) {
		case 0:
			if (value < operand) {
				return true;
			}
			return false;
		case 1:
			if (value <= operand) {
				return true;
			}
			return false;
		case 2:
			if (value > operand) {
				return true;
			}
			return false;
		case 3:
			if (value >= operand) {
				return true;
			}
			return false;
		case 4:
			if (value == operand) {
				return true;
			}
			return false;
		case 5:
			if (value != operand) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Arithmetic on script variables; opcodes 1 and 6 both add, 7 takes the operand's absolute
	 * value and 11 its complement. Opcodes 4 and 5 throw ArithmeticException for a zero operand.
	 */
	private static short compute(int value, int op, int operand) {
		int result = value;
		switch (op) {
		case 0:
			result = operand;
			break;
		case 1:
			result = value + operand;
			break;
		case 2:
			result = value - operand;
			break;
		case 3:
			result = value * operand;
			break;
		case 4:
			result = value / operand;
			break;
		case 5:
			result = value % operand;
			break;
		case 6:
			result = value + operand;
			break;
		case 7:
			result = Math.abs(operand);
			break;
		case 8:
			result = value & operand;
			break;
		case 9:
			result = value | operand;
			break;
		case 10:
			result = value ^ operand;
			break;
		case 11:
			result = ~operand;
			break;
		case 12:
			result = value << operand;
			break;
		case 13:
			result = value >> operand;
			break;
		default:
			break;
		}
		// Results above 32767 throw; results below -32768 wrap in the cast, so -30000 - 5000
		// stores 30536.
		if (result > 32767) {
			throw new NumberFormatException("script");
		}
		return (short) result;
	}

	public final void draw(Graphics graphics) {
		// Blinking hides the actor on even ticks.
		if (blinking && stateTimer % 2 == 0) {
			return;
		}
		// Nothing is drawn when bit 64 or 16 is set or the sprite has flag 1; screen position is
		// world position minus camera plus shake.
		if (!hasFlag(80) && (spriteDef.flags & 1) == 0) {
			int screenX = posX - GameCanvas.cameraX + GameCanvas.shakeOffsetX;
			int screenY = posY - GameCanvas.cameraY + GameCanvas.shakeOffsetY;
			switch (kind) {
			case 5:
			case 6:
			case 40:
			case 41:
			case 42:
			case 43:
			case 51:
			case 61:
			case 62:
				drawAt(graphics, screenX, screenY, hasFlag(1), false);
				return;
			case 33:
				drawAt(graphics, screenX, screenY, hasFlag(1), false);
				// The platform also draws frame 0 at its start point.
				drawFrame(graphics, startX - GameCanvas.cameraX, startY - GameCanvas.cameraY, 0, false, false);
				return;
			case 35:
				if (GameCanvas.mapIndex != 1) {
					// Outside map 1 the shooter hero is drawn at its screen position instead of
					// its world position.
					drawAt(graphics, scrollX, scrollY, hasFlag(1), false);
					return;
				}
				drawAt(graphics, screenX, screenY, hasFlag(1), false);
				return;
			default:
				if (posY != groundY) {
					// shadow under an airborne actor
					graphics.setColor(2236962);
					graphics.fillRoundRect(screenX - 15, groundY - GameCanvas.cameraY - 4, 30, 8, 8, 8);
				}
				drawAt(graphics, screenX, screenY, hasFlag(1), false);
				break;
			}
		}
	}

	/**
	 * stats[2] is the percent chance of dropping stats[1], otherwise stats[3]; with stats 2, 30,
	 * -1 that is a 30% chance of item 2 and otherwise nothing.
	 */
	private short pickDropAnim() {
		int roll;
		if ((roll = GameCanvas.randomInRange(0, 99)) < stats[2]) {
			return stats[1];
		}
		return stats[3];
	}

	private static void dropRandomItem(Actor source) {
		short anim;
		if ((anim = source.pickDropAnim()) < 0) {
			return;
		}
		dropItem(source, anim);
	}

	/**
	 * Spawns a pickup (kind 31) at the source with a 16 by 16 trigger box, kept 10 px inside the
	 * camera edges.
	 */
	private static void dropItem(Actor source, int anim) {
		Actor item;
		(item = GameCanvas.spawnSprite(31, anim, source)).owner = source;
		item.copyPosition(source);
		item.state = 0;
		item.spriteDef.flags = 0;
		item.applySpawnBehavior();
		item.collisionBox = new short[] { -8, -8, 8, 8 };
		if (isLeftOfStage(item.posX)) {
			item.posX = GameCanvas.cameraRect[0] + 10;
			return;
		}
		if (isRightOfStage(item.posX)) {
			item.posX = GameCanvas.cameraRect[2] - 10;
		}
	}

	/**
	 * Pickup life cycle: 0 pops it up, 1 falls to the ground, 2 waits for collection and blinks
	 * after 300 ticks, vanishing at 380, 3 removes it, 4 plays its collect effect.
	 */
	private void updateItem() {
		switch (state) {
		case 0:
			velZ = -20;
			accelZ = 3;
			state = 1;
			break;
		case 1:
			if (posY >= groundY && velZ > 0) {
				stopFalling();
				state = 2;
			}
			break;
		case 2: {
			// The shooter hero collects by touching; the normal hero must also be in pick-up state
			// 27.
			boolean touching = hero.kind == 35 ? overlaps(hero.getCollisionBox(), getCollisionBox()) : pointInBox(hero.posX, hero.posY, getCollisionBox());
			int canPick = hero.kind == 35 ? 1 : hero.state == 27 ? 1 : 0;
			if (touching) {
				if (canPick != 0) {
					blinking = false;
					if (hero.kind != 35) {
						hero.cooldown = 8;
					}
					state = 4;
					stateTimer = 0;
					switch (getAnimState()) {
					// Items 0 to 2 heal a quarter, half or all of max hp, and score a bonus when
					// hp is already full; 3 to 5 add score and 6 to 8 coins, popping upward.
					case 0:
						if (hero.hp == hero.maxHp) {
							GameCanvas.score += 100;
						}
						hero.addHp(hero.maxHp / 4);
						break;
					case 1:
						if (hero.hp == hero.maxHp) {
							GameCanvas.score += 500;
						}
						hero.addHp(hero.maxHp / 2);
						break;
					case 2:
						if (hero.hp == hero.maxHp) {
							GameCanvas.score += 1000;
						}
						hero.addHp(hero.maxHp);
						break;
					case 3:
						velZ = -20;
						accelZ = 3;
						GameCanvas.score += 100;
						break;
					case 4:
						velZ = -20;
						accelZ = 3;
						GameCanvas.score += 200;
						break;
					case 5:
						velZ = -20;
						accelZ = 3;
						GameCanvas.score += 500;
						break;
					case 6:
						velZ = -20;
						accelZ = 3;
						GameCanvas.coins += 50;
						break;
					case 7:
						velZ = -20;
						accelZ = 3;
						GameCanvas.coins += 80;
						break;
					case 8:
						velZ = -20;
						accelZ = 3;
						GameCanvas.coins += 100;
						break;
					case 9:
					case 10: {
						// Items 9 and 10 replace any follower with a new one of kind 61 or 62
						// holding 20 or 12 charges.
						if (companion != null) {
							companion.stateTimer = 0;
							companion.velX = 0;
							companion.velZ = -12;
							companion.accelZ = 4;
							companion.stepCount = 0;
							companion.kill();
							GameCanvas.releaseSprite(companion.kind);
						}
						int petKind;
						companion = GameCanvas.spawnSprite(petKind = getAnimState() == 9 ? 61 : 62, hero.getAnimState(), hero);
						companion.applySpawnBehavior();
						companion.copyPosition(hero);
						state = 3;
						if (getAnimState() == 9) {
							companion.stepCount = 20;
						} else {
							companion.stepCount = 12;
						}
						GameCanvas.clearKeys();
						break;
					}
					default:
						break;
					}
				}
				break;
			}
			if (stateTimer > 300) {
				blinking = true;
			}
			if (stateTimer > 380) {
				stateTimer = 0;
				state = 3;
			}
			break;
		}
		case 3:
			kill();
			break;
		case 4:
			// Healing items vanish at once; others stay 6 ticks to show their pop.
			if (getAnimState() != 0 && getAnimState() != 1 && getAnimState() != 2) {
				if (stateTimer > 6) {
					kill();
				}
				break;
			}
			kill();
			break;
		default:
			break;
		}
		velX += accelX;
		posX += velX;
		velZ += accelZ;
		posY += velZ + velY;
		groundY += velY;
		if (posY >= groundY && velZ > 0) {
			posY = groundY;
		}
	}

	private void resetVelocity() {
		accelY = 0;
		velY = 0;
		accelZ = 0;
		velZ = 0;
		accelX = 0;
		velX = 0;
	}

	private void stopFalling() {
		accelZ = 0;
		velZ = 0;
	}

	/**
	 * Sets bits 64, 8 and 4: no more updates or drawing, disabled and dead.
	 */
	public final void kill() {
		setFlag(76, true);
	}

	/**
	 * Trigger box in world coordinates, built in the shared tempBox.
	 */
	private short[] getCollisionBox() {
		tempBox[0] = (short) (collisionBox[0] + posX);
		tempBox[1] = (short) (collisionBox[1] + groundY);
		tempBox[2] = (short) (collisionBox[2] + posX);
		tempBox[3] = (short) (collisionBox[3] + groundY);
		return tempBox;
	}

	/**
	 * A 2 by 2 box around the actor's ground point, also built in tempBox.
	 */
	private short[] getPointBox() {
		tempBox[0] = (short) (-1 + posX);
		tempBox[1] = (short) (-1 + groundY);
		tempBox[2] = (short) (1 + posX);
		tempBox[3] = (short) (1 + groundY);
		return tempBox;
	}

	/**
	 * In isometric maps the box is built around the packed screen tile key, x in the high half and
	 * y in the low half, and facing left swaps the right and bottom offsets. Otherwise offsets are
	 * scaled by 4, so {-1, -1, 1, 1} gives an 8 by 8 box centred on the ground point.
	 */
	private short[] getSolidBox() {
		if (GameCanvas.isometricMap) {
			int packed;
			short screenX = (short) ((packed = GameCanvas.screenTileKey(posX, groundY)) >> 16 & 0xffff);
			short screenY = (short) (packed & 0xffff);
			solidBox[0] = (short) (solidBoxOffset[0] + screenX);
			solidBox[1] = (short) (solidBoxOffset[1] + screenY);
			if (hasFlag(1)) {
				solidBox[2] = (short) (solidBoxOffset[3] + screenX);
				solidBox[3] = (short) (solidBoxOffset[2] + screenY);
			} else {
				solidBox[2] = (short) (solidBoxOffset[2] + screenX);
				solidBox[3] = (short) (solidBoxOffset[3] + screenY);
			}
		} else {
			solidBox[0] = (short) ((solidBoxOffset[0] << 2) + posX);
			solidBox[1] = (short) ((solidBoxOffset[1] << 2) + groundY);
			solidBox[2] = (short) ((solidBoxOffset[2] << 2) + posX);
			solidBox[3] = (short) ((solidBoxOffset[3] << 2) + groundY);
		}
		return solidBox;
	}

	private boolean overlaps(short[] boxA, short[] boxB) {
		return rectsCollide(boxA[0], boxA[1], boxA[2], boxA[3], boxB[0], boxB[1], boxB[2], boxB[3]);
	}

	/**
	 * Compares this actor's drawn height with the other's ground line, inclusive of both ranges.
	 */
	private boolean overlapsWith(Actor other, int rangeX, int rangeY) {
		return boxesOverlap(posX, posY, other.posX, other.groundY, rangeX, rangeY);
	}

	private static boolean boxesOverlap(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dy <= rangeY && dx <= rangeX) {
			return true;
		}
		return false;
	}

	/**
	 * Edges count as inside; a blocked actor or a null box always gives false.
	 */
	private boolean pointInBox(int x, int y, short[] box) {
		if (!blocked && box != null && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1]) {
			return true;
		}
		return false;
	}

	private boolean nearY(Actor other, int range) {
		int dy;
		if ((dy = groundY - other.groundY) < 0) {
			dy = -dy;
		}
		if (dy <= range) {
			return true;
		}
		return false;
	}

	/**
	 * Queries layer 2 of the map; callers treat -1 as impassable.
	 */
	private static int terrainAt(int x, int y) {
		if (GameCanvas.isometricMap) {
			return GameCanvas.tileAt(x, y, 2, true, false);
		}
		return GameCanvas.tileAt(x, y, 2, false, false);
	}

	/**
	 * Also copies the start position, so a later reset returns to the copied point.
	 */
	private void copyPosition(Actor other) {
		posX = other.posX;
		groundY = other.groundY;
		posY = other.posY;
		startX = other.startX;
		startY = other.startY;
		startGroundY = other.startGroundY;
	}

	/**
	 * The non-short-circuit | restarts either on request or when the sequence differs; a restart
	 * rewinds to the first frame, clears animDone and forcedFrame and skips one advance.
	 */
	private void setAnimation(int anim, boolean restart, boolean loop) {
		if (restart | anim != this.animData[1]) {
			this.animData[1] = anim;
			int[] data = this.animData;
			this.animData[3] = 0;
			data[2] = 0;
			this.animData[0] = spriteDef.getSequenceFrame(this.animData[1], this.animData[2]);
			animDone = false;
			forcedFrame = -1;
			this.loopAnim = loop;
			skipAnim = true;
		}
	}

	public final void updateAnimation() {
		// Hit-stop freezes the animation.
		if (hitPause) {
			return;
		}
		if (skipAnim) {
			skipAnim = false;
			return;
		}
		animDone = spriteDef.advanceFrame(animData, loopAnim);
	}

	public final void drawAt(Graphics graphics, int x, int y, boolean flipX, boolean flipY) {
		if (!hidden) {
			drawFrame(graphics, x, y, forcedFrame != -1 ? forcedFrame : animData[0], flipX, flipY);
		}
	}

	/**
	 * A nonzero anchor shifts the draw point by the packed offset from SpriteSheet.computeAnchor:
	 * the high half, sign-extended, moves x and the low half moves y.
	 */
	public final void drawFrameWithOffset(Graphics graphics, int x, int y, int anim, int anchor, boolean flipX, boolean flipY) {
		setAnimation(anim, false, true);
		if (anchor != 0) {
			int packed = SpriteSheet.computeAnchor(anchor, 0, spriteDef.sequenceMotion[1 + anim * 5] & 0xff, 1);
			x -= (packed & ~0xffff) >> 16;
			y -= packed & 0xffff;
		}
		drawAt(graphics, x, y, flipX, flipY);
	}

	public final void drawFrame(Graphics graphics, int x, int y, int frame, boolean flipX, boolean flipY) {
		if (!hidden) {
			spriteDef.paint(graphics, images, x, y, frame, flipX, flipY);
		}
	}

	public final int getAnimState() {
		return animData[1];
	}

	private int getFrameIndex() {
		return animData[2];
	}

	private int boxOffsetB(int i, boolean flip) {
		return spriteDef.getBodyBoxEdge(animData[0], i, flip);
	}

	/**
	 * Attack and body boxes use posY, so they rise with jumps while trigger boxes stay on the
	 * ground line.
	 */
	private short[] getAttackBox(boolean flip) {
		int frame = animData[0];
		spriteBoxA[0] = (short) (spriteDef.getAttackBoxEdge(frame, 0, flip) + posX);
		spriteBoxA[1] = (short) (spriteDef.getAttackBoxEdge(frame, 1, flip) + posY);
		spriteBoxA[2] = (short) (spriteDef.getAttackBoxEdge(frame, 2, flip) + posX);
		spriteBoxA[3] = (short) (spriteDef.getAttackBoxEdge(frame, 3, flip) + posY);
		return spriteBoxA;
	}

	private short[] getDefenseBox(boolean flip) {
		int frame = animData[0];
		spriteBoxB[0] = (short) (spriteDef.getBodyBoxEdge(frame, 0, flip) + posX);
		spriteBoxB[1] = (short) (spriteDef.getBodyBoxEdge(frame, 1, flip) + posY);
		spriteBoxB[2] = (short) (spriteDef.getBodyBoxEdge(frame, 2, flip) + posX);
		spriteBoxB[3] = (short) (spriteDef.getBodyBoxEdge(frame, 3, flip) + posY);
		return spriteBoxB;
	}

	// Boxes given as left, top, right, bottom; empty boxes never collide.
	private boolean rectsCollide(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Edges must cross strictly: boxes {0, 0, 10, 10} and {10, 0, 20, 10} only touch, so they
		// do not collide.
		if (!blocked && !hidden) {
			if (left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
				return false;
			}
			if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
				return true;
			}
			return false;
		}
		return false;
	}

	// Rectangles given as x, y, width, height.
	public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges are inclusive here, so rectangles that only touch count as intersecting.
		if (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1) {
			return true;
		}
		return false;
	}
}
