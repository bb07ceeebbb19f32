/*
 * Runs every scene object of the game: the hero, enemies, scripted triggers, cutscene timelines,
 * platforms, pickups and effects all share this one class and are told apart by kind. Scene setup
 * fills an actor with loadFromData or spawn, and onStart then attaches stats. Each tick, update
 * advances the animation and dispatches on kind to a behaviour method, and most of these end in
 * moveAndCollide for tile and object physics. Behaviours are small state machines keyed on the
 * current animation index; the two members of a pair n and n+1 are usually chosen by whether the
 * player or attacker lies left or right. Actors interact through bits in flags, the links table
 * into GameCanvas.actorCache, the static player reference, and GameCanvas globals such as the
 * running timeline, the running script and the effect mark position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Main;

public final class Actor extends Geometry {
	public Actor lastTarget;
	public Actor attacker;
	/**
	 * Facing bits that are OR-ed into facing. setState reads FACE_LEFT for the mirror flag in side
	 * view and FACE_RIGHT and FACE_ALT in isometric mode, and applyMotion reads FACE_INVERT to
	 * flip vertical motion.
	 */
	public static int FACE_NONE = 0;
	public static int FACE_INVERT = 1;
	public static int FACE_ALT = 2;
	public static int FACE_LEFT = 4;
	public static int FACE_RIGHT = 8;
	/**
	 * Behaviour selector: update, onStart, applyEnemyTier and moveAndCollide switch on it, and
	 * getStats uses it to find the per-kind stats record.
	 */
	public int kind;
	/**
	 * Bit set read through hasFlag and written through setFlag. In this class bit 1 mirrors
	 * drawing and motion, 8 suspends behaviour while the animation keeps running, 64 skips update
	 * altogether, 16 or 64 hides the actor from draw, and 128 freezes the animation.
	 */
	public int flags = 0;
	/**
	 * Slot numbers into GameCanvas.actorCache, where a negative entry means no link. Link 0 is
	 * usually the activator or follow target and link 1 the actor started on completion; link 3
	 * serves both as a death follow-up and, in trigger mode 3, as a bit number.
	 */
	public short[] links;
	/**
	 * Position read from the scene record. The clipBox limits in moveAndCollide are relative to
	 * it, so the movement window stays fixed while offsetX and groundY change.
	 */
	public int baseX;
	public int baseY;
	public int slotIndex;
	public int facing;
	public int phase = 1;
	/**
	 * Slot of the actor this trigger already started, or -1 while armed. Trigger mode 3 stores the
	 * animation index here instead, and flag 32 lets a trigger re-arm by resetting it to -1.
	 */
	public int lockedIndex = -1;
	/**
	 * Scratch box arrays. computeBodyBox and computeWorldBox overwrite bodyBox and worldBox on
	 * every call and return the same array, so a caller must finish with one result before asking
	 * the same actor again.
	 */
	public short[] edgeBox = new short[4];
	public short[] bodyBox = new short[4];
	public short[] localBox = new short[4];
	public short[] clipBox = new short[4];
	public short[] worldBox = new short[4];
	/**
	 * Per-tick motion terms. velX is the horizontal speed and velY the vertical speed, with
	 * gravity added to velY; biasY is an extra vertical step, driftX is added into velX after each
	 * move, and offsetZ is added to the groundY target in moveAndCollide.
	 */
	public int velX;
	public int biasY;
	public int velY;
	public int driftX;
	public int gravity;
	public int offsetZ;
	/**
	 * Hero jump and combo state. canDoubleJump allows one extra jump per take-off, directionalJump
	 * gives a fixed sideways push in jump animations 2 to 4, and comboStep picks which attack of
	 * the weapon's chain the next press starts.
	 */
	public boolean canDoubleJump = true;
	public boolean directionalJump;
	public int comboStep;
	/**
	 * Set while the hero rides a platform. The platform's own copy tells it to carry the player,
	 * and a grounded hero skips the falling branch of handleVerticalCollision.
	 */
	public boolean grounded;
	/**
	 * Free-running counter used for throttles such as tick % 8, so a reaction fires on every
	 * eighth call rather than on every call.
	 */
	public int tick;
	/**
	 * Index of the current 10-byte keyframe in this actor's timeline track; startTimeline zeroes
	 * it for every member.
	 */
	public int segIndex = 0;
	/**
	 * Hit hand-off. detectHit sets wasHit and attacker for the first overlapping striker; the
	 * kind's update method reacts and then clears both.
	 */
	public boolean wasHit;
	public boolean critical;
	/**
	 * Per-actor copy made by initStats, where enemy damage lands. getStats(kind) instead returns
	 * the record shared by every actor of that kind, which is where the hero's hit points are
	 * kept.
	 */
	public Stats stats;
	public boolean enraged;
	/**
	 * Teleport distances used by teleportNearPlayer; nearDist also bounds the close-range check in
	 * tryShootRange.
	 */
	public int nearDist = 70;
	public int farDist = 120;
	public boolean spawned;
	/**
	 * Landing rounds counted by updateSpawnAI.
	 */
	public int roundCount;
	/**
	 * Travel window of a moving platform, filled by initBounds from clipBox and walked by
	 * updateMovingPlatform.
	 */
	public int areaW;
	public int areaH;
	public int areaLeft;
	public int areaRight;
	public int areaTop;
	public int areaBottom;
	public boolean moveReverse;
	/**
	 * Actor that inherits this one's hide bits 16 and 64 in setFlag.
	 */
	public Actor held;
	/**
	 * The hero, which onStart sets to the first kind-27 actor that starts; many behaviours measure
	 * their distances to it.
	 */
	public static Actor player;
	/**
	 * Placement mode for the kind-58 effect in updateEffect; it is also the animation the effect
	 * switches to.
	 */
	public int variant;
	/**
	 * Actor paired with this one that moveAndCollide and detectHit skip, so the two neither block
	 * nor hit each other.
	 */
	public Actor leader;

	/**
	 * Reads this actor's scene record, starting two bytes after the offset table's entry. In order
	 * it reads the kind, the start animation, four flag bytes, one skipped byte, a count byte, x,
	 * y, sixteen skipped bytes, and then the two-byte links.
	 */
	public final void loadFromData(int slotIndex) {
		this.slotIndex = slotIndex;
		byte[] data = GameCanvas.sceneData;
		int pos = GameCanvas.actorRecordOffsets[slotIndex] + 2;
		kind = data[pos++];
		// Resolves this kind's animation set; images[i] is the shared image for entry i of that
		// set.
		frames = GameCanvas.anims[kind];
		images = new Image[frames.indices.length];
		for (int i = 0; i < frames.indices.length; i++) {
			images[i] = GameCanvas.animImages[frames.indices[i]];
		}
		byte animIndex = data[pos++];
		flags = GameCanvas.readUnsigned(data, pos, 4);
		pos += 4;
		pos++;
		// The count byte is halved, so a byte of 8 yields four links.
		int count = data[pos++] >> 1;
		offsetX = GameCanvas.readUnsigned(data, pos, 2);
		// The start position also becomes baseX/baseY, so clip limits stay relative to where the
		// actor was placed; y also becomes groundY.
		baseX = offsetX;
		pos += 2;
		groundY = GameCanvas.readUnsigned(data, pos, 2);
		offsetY = groundY;
		baseY = offsetY;
		pos += 2;
		pos += 16;
		links = new short[count];
		for (int k = 0; k < count; k++) {
			links[k] = (short) GameCanvas.readUnsigned(data, pos, 2);
			pos += 2;
		}
		// The per-slot box tables hold four shorts per slot, hence the shift by 2.
		System.arraycopy(GameCanvas.localBoxes, slotIndex << 2, localBox, 0, 4);
		System.arraycopy(GameCanvas.clipBoxes, slotIndex << 2, clipBox, 0, 4);
		lockedIndex = -1;
		super.setAnimation(animIndex, true, true);
		// Frames with trait 0x2 get a fixed one-unit edgeBox. The same trait makes moveAndCollide
		// stop this actor when its body box overlaps another active actor.
		if ((frames.traits & 0x2) != 0) {
			edgeBox[0] = 0;
			edgeBox[1] = 0;
			edgeBox[2] = 1;
			edgeBox[3] = 1;
		}
	}

	/**
	 * Builds an actor at run time without a scene record and returns it. Every link and box entry
	 * is -1, so getLinkedActor returns null for all four links. The clip check in moveAndCollide
	 * still runs, because its guard skips clamping only when all four clip values are 0.
	 */
	public final Actor spawn(int slotIndex, int kind, int animation) {
		this.slotIndex = slotIndex;
		this.kind = kind;
		frames = GameCanvas.anims[kind];
		images = new Image[frames.indices.length];
		for (int i = 0; i < frames.indices.length; i++) {
			images[i] = GameCanvas.animImages[frames.indices[i]];
		}
		links = new short[] {-1, -1, -1, -1};
		localBox = new short[] {-1, -1, -1, -1};
		clipBox = new short[] {-1, -1, -1, -1};
		lockedIndex = -1;
		super.setAnimation(animation, true, true);
		if ((frames.traits & 0x2) != 0) {
			edgeBox[0] = 0;
			edgeBox[1] = 0;
			edgeBox[2] = 1;
			edgeBox[3] = 1;
		}
		return this;
	}

	/**
	 * 循环中可复用的对象存在残留的情况
	 */
	public final void reset() {
		// References are cleared first so a reused actor starts without a former target or held
		// actor.
		this.lastTarget = null;
		this.held = null;
		// The box arrays are zeroed in place, so any array previously returned by computeWorldBox
		// or computeBodyBox now reads as zeros.
		for (int i = 0; i < this.localBox.length; i++) {
			this.localBox[i] = 0;
			this.clipBox[i] = 0;
			this.worldBox[i] = 0;
			this.edgeBox[i] = 0;
			this.bodyBox[i] = 0;
		}
		this.slotIndex = 0;
		this.kind = 0;
		this.driftX = 0;
		this.gravity = 0;
		this.offsetZ = 0;
		this.segIndex = 0;
		this.facing = FACE_NONE;
		this.flags = 0;
		this.leader = null;
		this.phase = 1;
		this.baseX = 0;
		this.baseY = 0;
		this.links = null;
		this.lockedIndex = 0;
		this.finished = false;
		// resetAnimation runs while frames is still set; frames and images are dropped only
		// afterwards.
		resetAnimation();
		this.frames = null;
		this.images = null;
		this.looping = true;
		this.collisionDisabled = false;
		this.offsetX = 0;
		this.groundY = 0;
		this.offsetY = 0;
		this.velX = 0;
		this.biasY = 0;
		this.velY = 0;
	}

	/**
	 * True when any bit of mask is set, so hasFlag(80) holds for either 16 or 64.
	 */
	public final boolean hasFlag(int mask) {
		return 0 != (this.flags & mask);
	}

	/**
	 * A mask that touches 16 or 64 has extra effects. Those bits are also set on the held actor
	 * whether on is true or false, held is dropped when 64 is included, and GameCanvas rebuilds
	 * the active object list that the collision and hit loops iterate.
	 */
	public final void setFlag(int mask, boolean on) {
		if (on) {
			this.flags |= mask;
		} else {
			this.flags &= ~mask;
		}
		if (0 != (mask & 16) || 0 != (mask & 64)) {
			if (held != null) {
				held.setFlag(mask, true);
				if (0 != (mask & 64)) {
					held = null;
				}
			}
			GameCanvas.collectActiveObjects();
		}
	}

	/**
	 * Entry used when another actor starts a kind-2 trigger; it does nothing while the player
	 * carries flag 4.
	 */
	private void updateInteraction() {
		if (player.hasFlag(4)) {
			return;
		}
		updateTrigger();
	}

	/**
	 * The trigger's own animation index picks its mode. Mode 0 fires on overlap, modes 1 and 4
	 * need overlap plus a key press, mode 2 fires right away, and mode 3 fires when a flag bit on
	 * link 0 is set. Firing starts link 1 and records it in lockedIndex, so the trigger fires once
	 * until it is re-armed.
	 */
	private void updateTrigger() {
		switch (this.getAnimation()) {
		case 0: {
			// Without a link 0, the player is the activator.
			Actor activator = this.getLinkedActor(0);
			if (activator == null) {
				activator = Actor.player;
			}
			if (this.lockedIndex == -1) {
				Actor target;
				// The target must be suspended (flag 8) to be started, so the trigger does not
				// restart an actor that is already running.
				if (this.overlaps(this.computeWorldBox(), activator.computeWorldBox())
						&& (target = this.getLinkedActor(1)).hasFlag(8) && this.lockedIndex == -1) {
					// A target lifted off its groundY is dropped to this trigger's groundY and
					// stopped horizontally before it starts.
					if (target.offsetY != target.groundY) {
						target.offsetY = this.groundY;
						target.velX = 0;
					}
					target.startInteraction();
					this.lockedIndex = target.slotIndex;
					return;
				}
				break;
			}
			// Once fired, a trigger with flag 32 re-arms only after the activator leaves its world
			// box, so standing inside it does not fire it twice.
			if (this.hasFlag(32) && !this.overlaps(this.computeWorldBox(), activator.computeWorldBox())) {
				this.lockedIndex = -1;
				return;
			}
			break;
		}
		case 1: {
			Actor activator = this.getLinkedActor(0);
			if (activator == null) {
				activator = Actor.player;
			}
			// Input is cleared after firing, so the same key press is not seen again.
			if (this.overlaps(this.computeWorldBox(), activator.computeWorldBox()) && GameCanvas.isKeyPressedNow(144)) {
				Actor target = this.getLinkedActor(1);
				if (target.hasFlag(8) && this.lockedIndex == -1) {
					target.startInteraction();
					if (target.offsetY != target.groundY) {
						target.offsetY = this.groundY;
						target.velX = 0;
					}
					this.lockedIndex = target.slotIndex;
					GameCanvas.clearInput();
					return;
				}
				// When a press finds the target busy or the trigger already locked, flag 32
				// unlocks it so the next press can fire.
				if (this.hasFlag(32)) {
					this.lockedIndex = -1;
					return;
				}
			}
			break;
		}
		case 2: {
			// lockedIndex is set to -1 here, which never equals 2, so this mode fires every time
			// it runs. It stops only because setting its own flag 8 makes update skip behaviour
			// until something starts the trigger again.
			if (this.lockedIndex != this.getAnimation()) {
				this.setFlag(8, true);
				this.getLinkedActor(1).startInteraction();
				this.lockedIndex = -1;
				return;
			}
			break;
		}
		case 3: {
			final Actor linkedActor = this.getLinkedActor(0);
			if (linkedActor != null) {
				if (this.lockedIndex != this.getAnimation()) {
					Actor target;
					// Fires when link 0's flags hold bit links[3]; for example, links[3] = 5 tests
					// mask 32. Locking stores the mode number 3, which is the value the check
					// above compares against.
					if ((linkedActor.flags & 1 << this.links[3]) != 0
							&& (target = this.getLinkedActor(1)) != null) {
						if (target.offsetY != target.groundY) {
							target.offsetY = this.groundY;
							target.velX = 0;
						}
						target.startInteraction();
						this.lockedIndex = this.getAnimation();
						return;
					}
					break;
				}
				if (this.hasFlag(32)) {
					this.lockedIndex = -1;
				}
			}
			break;
		}
		case 4: {
			Actor activator = this.getLinkedActor(0);
			if (activator == null) {
				activator = Actor.player;
			}
			// Same as mode 1, but reads key mask 65536.
			if (this.overlaps(this.computeWorldBox(), activator.computeWorldBox()) && GameCanvas.isKeyPressedNow(65536)) {
				Actor target = this.getLinkedActor(1);
				if (target.hasFlag(8) && this.lockedIndex == -1) {
					target.startInteraction();
					if (target.offsetY != target.groundY) {
						target.offsetY = this.groundY;
						target.velX = 0;
					}
					this.lockedIndex = target.slotIndex;
					GameCanvas.clearInput();
					return;
				}
				if (this.hasFlag(32)) {
					this.lockedIndex = -1;
					return;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Side wall for the player. A player up to 30 pixels outside either edge of localBox is pulled
	 * onto that edge, while a player inside the span or farther away is left alone. With edges at
	 * 100 and 200, a player at 80 moves to 100 and a player at 60 stays.
	 */
	private void pushPlayerHorizontal() {
		if (player.offsetX > this.localBox[0] + this.offsetX - 30
				&& player.offsetX < this.localBox[2] + this.offsetX + 30) {
			if (player.offsetX < this.localBox[0] + this.offsetX) {
				player.offsetX = this.localBox[0] + this.offsetX;
			} else if (player.offsetX > this.localBox[2] + this.offsetX) {
				player.offsetX = this.localBox[2] + this.offsetX;
			}
		}
	}

	/**
	 * Solid block for the player. A player point inside localBox is pushed out to the nearer side
	 * edge, with the box split at half its width. For a box from 100 to 200, a player at 140 moves
	 * to 100, one at 170 moves to 200, and one at exactly 150 stays.
	 */
	private void pushPlayerOutside() {
		if (player.offsetY > this.localBox[1] + this.offsetY
				&& player.offsetY < this.localBox[3] + this.offsetY
				&& player.offsetX > this.localBox[0] + this.offsetX
				&& player.offsetX < this.localBox[2] + this.offsetX) {
			if (player.offsetX > this.localBox[0] + this.offsetX
					&& player.offsetX < this.localBox[0] + this.offsetX
						+ (this.localBox[2] - this.localBox[0]) / 2) {
				// 将角色挤出去
				player.offsetX = this.localBox[0] + this.offsetX;
			} else if (player.offsetX < this.localBox[2] + this.offsetX
					&& player.offsetX > this.localBox[2] + this.offsetX
						- (this.localBox[2] - this.localBox[0]) / 2) {
				player.offsetX = this.localBox[2] + this.offsetX;
			}
		}
	}

	/**
	 * Starts the cutscene timeline that lists this actor's slot. Playback globals are reset to
	 * frame 0, and a timeline whose tracks include this slot becomes current (the last one found
	 * if several do). Every track member of every timeline has its motion and segment index
	 * cleared, and link 0, if present, becomes the camera target.
	 */
	private void startTimeline() {
		this.setFlag(8, false);
		GameCanvas.timelinePlaying = true;
		GameCanvas.timelinePaused = false;
		GameCanvas.timelineSkipping = false;
		GameCanvas.timelineFrame = 0;
		for (int i = 0; i < GameCanvas.timelineCount; i++) {
			for (int j = 0; j < GameCanvas.trackCounts[i]; j++) {
				if (GameCanvas.trackSlots[i][j] == this.slotIndex && GameCanvas.timelineIndex != i) {
					GameCanvas.timelineIndex = i;
				}
				this.gravity = 0;
				this.velY = 0;
				this.biasY = 0;
				this.velX = 0;
				Actor member = GameCanvas.getObject(GameCanvas.trackSlots[i][j]);
				member.segIndex = 0;
				member.gravity = 0;
				member.velY = 0;
				member.biasY = 0;
				member.velX = 0;
			}
		}
		Actor other = this.getLinkedActor(0);
		if (other != null) {
			GameCanvas.followTarget(other, true);
		}
	}

	/**
	 * Driven once per tick by a kind-1 actor, the only kind update lets run while a timeline
	 * plays. In skip mode all remaining frames are applied at once and the camera snaps to this
	 * actor. When the frame count reaches the timeline length, this actor suspends itself,
	 * playback stops and link 1 is started.
	 */
	private void updateTimeline() {
		if (GameCanvas.timelinePaused) {
			return;
		}
		if (GameCanvas.timelineSkipping) {
			while (GameCanvas.timelineFrame < GameCanvas.timelineLengths[GameCanvas.timelineIndex]) {
				this.applyTimelineFrame(GameCanvas.timelineFrame);
				++GameCanvas.timelineFrame;
			}
			GameCanvas.followTarget(this, true);
		} else {
			this.applyTimelineFrame(GameCanvas.timelineFrame);
			++GameCanvas.timelineFrame;
		}
		// 确定动作是否结束
		if (GameCanvas.timelineFrame >= GameCanvas.timelineLengths[GameCanvas.timelineIndex]) {
			this.setFlag(8, true);
			GameCanvas.timelinePlaying = false;
			GameCanvas.timelineSkipping = false;
			this.biasY = 0;
			this.velX = 0;
			Actor other = this.getLinkedActor(1);
			if (other != null) {
				other.startInteraction();
				this.setFlag(8, true);
			}
		}
		// 强制跳过动作
		if (GameCanvas.isKeyPressedNow(64)) {
			// Skipping takes effect on the next tick, when the remaining frames are replayed in
			// one loop.
			GameCanvas.timelineSkipping = true;
		}
	}

	/**
	 * Applies one frame to every track of the current timeline. Each key is 10 bytes: frame number
	 * at 0, animation at 2, x at 5, y at 7, and a flag byte at 9 whose bit 1 sets mirror flag 1
	 * and bit 2 sets flag 16. A key whose frame matches is applied exactly; between keys the
	 * object moves by a fixed step toward the next key.
	 */
	private void applyTimelineFrame(int frame) {
		for (int i = 0; i < GameCanvas.trackCounts[GameCanvas.timelineIndex]; i++) {
			final Actor object = GameCanvas.getObject(GameCanvas.trackSlots[GameCanvas.timelineIndex][i]);
			if (object != null) {
				object.advanceAnim();
				final byte[] keys = GameCanvas.trackKeys[GameCanvas.timelineIndex][i];
				// 每段关键帧占10字节
				final int keyCount = keys.length / 10;
				while (true) {
					final int key = object.segIndex * 10;
					// On a key frame the key's values are applied, and control then also falls
					// into the interpolation step below, so the object ends one step past the key.
					if (frame == GameCanvas.readShort(keys, key + 0)) {
						final byte keyFlags = GameCanvas.readByte(keys, key + 9);
						object.setFlag(1, (keyFlags & 1) != 0);
						object.setFlag(16, (keyFlags & 2) != 0);
						object.setAnimation(GameCanvas.readShort(keys, key + 2), true, true);
						object.offsetX = GameCanvas.readShort(keys, key + 5);
						object.offsetY = GameCanvas.readShort(keys, key + 7);
						object.groundY = object.offsetY;
					} else if (frame <= GameCanvas.readShort(keys, keys.length - 10 + 0)
							&& (frame <= GameCanvas.readShort(keys, key + 0)
								|| frame >= GameCanvas.readShort(keys, key + 0 + 10))) {
						// For a frame outside the current segment, a frame at or past the next key
						// advances segIndex and retries, while a frame before the current key
						// leaves the object untouched.
						if (frame >= GameCanvas.readShort(keys, key + 0 + 10)) {
							++object.segIndex;
							continue;
						}
						break;
					}
					// 在两个关键帧之间插值
					if (object.segIndex < keyCount - 1) {
						final short nextX = GameCanvas.readShort(keys, key + 5 + 10);
						final short nextY = GameCanvas.readShort(keys, key + 7 + 10);
						final int span = GameCanvas.readShort(keys, key + 0 + 10) - GameCanvas.readShort(keys, key + 0);
						final short keyX = GameCanvas.readShort(keys, key + 5);
						final short keyY = GameCanvas.readShort(keys, key + 7);
						// Integer division keeps the step constant per frame. Keys at frames 0 and
						// 10 with x 0 and 25 give a span of 10 and a step of 2, so x reaches 20
						// before the key at frame 10 sets it to 25.
						final int stepX = (nextX - keyX) / span;	// 步长
						final int stepY = (nextY - keyY) / span;	// 步长
						object.offsetX += stepX;
						object.offsetY += stepY;
						object.groundY = keyY;
						// When this actor is on its own track, the step is also recorded as its
						// velocity.
						if (object == this) {
							this.velX = stepX;
							this.biasY = stepY;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Starts the script whose id equals this actor's slot, unless another script is already
	 * running. Clearing its own flag 8 lets update call updateScript each tick, and updateScript
	 * sets the flag again when the script ends.
	 */
	private void startOwnScript() {
		if (GameCanvas.scriptRunning) {
			return;
		}
		this.setFlag(8, false);
		GameCanvas.scriptRunning = true;
		GameCanvas.currentInstruction = 0;
		for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
			if (GameCanvas.scriptIds[i] == this.slotIndex) {
				GameCanvas.currentScript = i;
				break;
			}
		}
		if (GameCanvas.currentScript >= 0) {
			GameCanvas.startScript(GameCanvas.currentScript);
		}
	}

	/**
	 * Steps the running script once per tick. When GameCanvas reports it finished, link 0 is
	 * started unless it is the player (the default), the trigger unlocks, and the actor suspends
	 * itself.
	 */
	private void updateScript() {
		GameCanvas.runCurrent();
		if (!GameCanvas.scriptRunning) {
			Actor other = this.getLinkedActor(0);
			if (other == null) {
				other = Actor.player;
			}
			if (other != Actor.player) {
				other.startInteraction();
			}
			this.lockedIndex = -1;
			this.setFlag(8, true);
		}
	}

	/**
	 * Starts the actor at objectId together with the script registered under that id. This actor
	 * suspends itself and locks to that actor meanwhile.
	 */
	public final void triggerLinked(int objectId) {
		this.setFlag(8, true);
		for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
			if (GameCanvas.scriptIds[i] == objectId) {
				GameCanvas.currentScript = i;
				break;
			}
		}
		Actor linked = GameCanvas.getObject(objectId);
		linked.startInteraction();
		GameCanvas.scriptRunning = true;
		GameCanvas.currentInstruction = 0;
		this.lockedIndex = linked.slotIndex;
		if (GameCanvas.currentScript >= 0) {
			GameCanvas.startScript(GameCanvas.currentScript);
		}
	}

	/**
	 * Translates localBox into world coordinates in the shared worldBox array; the cast to short
	 * wraps values beyond 32767.
	 */
	private short[] computeWorldBox() {
		this.worldBox[0] = (short)(this.localBox[0] + this.offsetX);
		this.worldBox[1] = (short)(this.localBox[1] + this.offsetY);
		this.worldBox[2] = (short)(this.localBox[2] + this.offsetX);
		this.worldBox[3] = (short)(this.localBox[3] + this.offsetY);
		return this.worldBox;
	}

	/**
	 * Body box of the current frame in world coordinates. When mirrored (flag 1), the frame's
	 * entries 3 and 2 are read for the right and bottom sides instead of 2 and 3.
	 */
	private short[] computeBodyBox() {
		this.bodyBox[0] = (short)(this.frames.getBodyBox(this.getFrame(), 0, false) + this.offsetX);
		this.bodyBox[1] = (short)(this.frames.getBodyBox(this.getFrame(), 1, false) + this.offsetY);
		if (this.hasFlag(1)) {
			this.bodyBox[2] = (short)(this.frames.getBodyBox(this.getFrame(), 3, false) + this.offsetX);
			this.bodyBox[3] = (short)(this.frames.getBodyBox(this.getFrame(), 2, false) + this.offsetY);
		}
		else {
			this.bodyBox[2] = (short)(this.frames.getBodyBox(this.getFrame(), 2, false) + this.offsetX);
			this.bodyBox[3] = (short)(this.frames.getBodyBox(this.getFrame(), 3, false) + this.offsetY);
		}
		return this.bodyBox;
	}

	/**
	 * Unpacks two four-entry boxes, laid out as x, y, x, y, for the inherited overlap test.
	 */
	public final boolean overlaps(final short[] first, final short[] second) {
		return this.overlaps(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
	}

	/**
	 * Inclusive box test around this actor. For example, isNear(player, 40, 10) holds at a
	 * horizontal gap of 40 and a vertical gap of 10, but not at 41.
	 */
	private boolean isNear(Geometry other, int width, int height) {
		int dX = Math.abs(other.offsetX - this.offsetX);
		int dY = Math.abs(other.offsetY - this.offsetY);
		if (dY <= height && dX <= width) {
			return true;
		}
		return false;
	}

	/**
	 * Tile type on layer 3 at a world point, using the isometric lookup when the map is isometric.
	 */
	private static int tileTypeAt(int x, int y) {
		if (GameCanvas.isometric) {
			return GameCanvas.tileAt(x, y, 3, true, false);
		} else {
			return GameCanvas.tileAt(x, y, 3, false, false);
		}
	}

	/**
	 * Switches animation and, when force is set or the animation changes, reloads motion from the
	 * frame data. In isometric mode FACE_ALT selects the odd member of a pair (index 4 becomes 5),
	 * and the mirror flag follows FACE_RIGHT unless facing is FACE_NONE. In side view the mirror
	 * flag follows FACE_LEFT.
	 */
	public final void setState(int index, boolean force) {
		if (GameCanvas.isometric) {
			if ((this.facing & FACE_ALT) != 0) {
				index |= 1;
			}
			super.setAnimation(index, force, true);
			if (!(!force && this.getAnimation() == index)) {
				if (this.facing != FACE_NONE) {
					this.setFlag(1, (this.facing & FACE_RIGHT) != 0);
				}
				this.applyMotion();
			}
		} else {
			super.setAnimation(index, force, true);
			if (!(!force && this.getAnimation() == index)) {
				this.setFlag(1, (this.facing & FACE_LEFT) != 0);
				this.applyMotion();
			}
		}
	}

	/**
	 * The motion table has five bytes per animation: a mask, then velX, biasY, velY and gravity.
	 * Each mask bit (1, 2, 4, 8) lets its byte overwrite the current value, so animation 3 reads
	 * bytes 15 to 19 and unset bits keep the old motion. Mirroring negates velX, and in side view
	 * FACE_INVERT negates biasY and gravity.
	 */
	private void applyMotion() {
		final byte[] motion = this.frames.motion;
		final int base = this.getAnimation() * 5;
		final byte mask = motion[base + 0];
		if ((mask & 1) != 0x0) {
			this.velX = motion[base + 1];
			if (this.hasFlag(1)) {
				this.velX = -this.velX;
			}
		}
		if ((mask & 2) != 0x0) {
			this.biasY = motion[base + 2];
		}
		if ((mask & 4) != 0x0) {
			this.velY = motion[base + 3];
		}
		if ((mask & 8) != 0x0) {
			this.gravity = motion[base + 4];
		}
		if (!GameCanvas.isometric && (this.facing & FACE_INVERT) != 0x0) {
			if ((mask & 2) != 0x0) {
				this.biasY = -this.biasY;
			}
			if ((mask & 8) != 0x0) {
				this.gravity = -this.gravity;
			}
		}
	}

	/**
	 * @param index 第index个子对象
	 * @return 子对象, 未设置时为null
	 */
	private Actor getLinkedActor(int index) {
		// index must lie within links, and a loaded record can hold any number of them.
		index = this.links[index];
		if (index >= 0) {
			return GameCanvas.actorCache[index];
		}
		return null;
	}

	/**
	 * Physics step. It builds the proposed position, then zeroes move terms that would leave the
	 * clip window or run into another solid actor. Actors with trait 0x20 then push and carry the
	 * player, vertical motion is resolved by tile type according to kind, and horizontal moves
	 * into wall-type tiles are blocked. Vertical motion is applied inside the tile handlers; x is
	 * applied at the end.
	 */
	private void moveAndCollide() {
		final int startX = this.offsetX;
		final int startZ = this.groundY;
		int moveX = this.velX;
		int moveZ = this.biasY;
		int drift = this.driftX;
		int gravityStep = this.gravity;
		int nextX = this.offsetX + moveX + drift;
		int nextY = this.offsetY + this.velY + gravityStep;
		int nextZ = this.groundY + moveZ + this.offsetZ;
		// Snaps the proposed y down to the top of its tile row; with tileHeight 16, a nextY of 37
		// gives 32. The landing code moves actors onto this row.
		int tileY = nextY / GameCanvas.tileHeight * GameCanvas.tileHeight;

		// 限制在活动范围内
		if ((clipBox[0] != clipBox[1] || clipBox[2] != clipBox[3] || clipBox[1] != clipBox[2] || clipBox[0] != 0)
			&& kind != 27) {
			// The guard above skips clamping only when all four clip entries are 0, and never
			// applies to the hero (kind 27). Limits are relative to baseX/baseY: with baseX 100
			// and clipBox[0] at -40, a move ending left of 60 is cancelled for this tick.
			if (nextX < clipBox[0] + baseX) {
				drift = 0;
				moveX = 0;
			}
			else if (nextX > clipBox[2] + baseX) {
				drift = 0;
				moveX = 0;
			}
			if (nextZ < clipBox[1] + baseY) {
				gravityStep = 0;
				moveZ = 0;
			}
			else if (nextZ > clipBox[3] + baseY) {
				gravityStep = 0;
				moveZ = 0;
			}
		}

		// 对象与对象之间的移动限制
		if ((frames.traits & 0x2) != 0) {
			// Solid actors are moved to the proposal so that computeBodyBox measures there, and
			// are restored afterwards. Overlap with another active actor cancels movement, unless
			// the other is the leader, this actor is suspended, hidden or has flag 4, or both
			// actors carry trait 0x4.
			offsetX = nextX;
			groundY = nextZ;
			for (int i = 0; i < GameCanvas.activeObjectCount; i++) {
				Actor other = GameCanvas.activeObjects[i];
				if (other != this && other.slotIndex > -1 && leader != other
						&& !hasFlag(8)
						&& ((frames.traits & 0x4) == 0 || (other.frames.traits & 0x4) == 0)
						&& overlaps(computeBodyBox(), other.computeBodyBox())
						&& !hasFlag(16) && !hasFlag(4)) {
					moveZ = 0;
					drift = 0;
					moveX = 0;
				}
			}
			offsetX = startX;
			groundY = startZ;
		}

		if ((frames.traits & 0x20) != 0) {
			blockPlayerWall();
			handlePlatformRide();
		}

		// Tiles are probed at the proposal, four tiles above it, and one tile to each side.
		int tileHere = tileTypeAt(nextX, nextY);
		int tileUp = tileTypeAt(nextX, nextY - GameCanvas.tileHeight * 4);
		int tileRight = tileTypeAt(nextX + GameCanvas.tileWidth, nextY);
		int tileLeft = tileTypeAt(nextX - GameCanvas.tileWidth, nextY);
		// Hero tile handling. In animations 0 and 1, FACE_LEFT tests tileRight and FACE_RIGHT
		// tests tileLeft. Jump animations 2 and 3 test the tile above with only the ceiling
		// branch, and 29 tests it with all branches. The tile underfoot is then always resolved
		// with every branch.
		if (kind == 27) {
			if (getAnimation() != 0 && getAnimation() != 1) {
				if (getAnimation() != 2 && getAnimation() != 3) {
					if (getAnimation() == 29) {
						handleVerticalCollision(tileUp, tileY, false, true, true, true);
					}
				} else {
					handleVerticalCollision(tileUp, tileY, false, false, false, true);
				}
			} else if (facing == FACE_LEFT) {
				handleVerticalCollision(tileRight, tileY, false, true, true, true);
			} else if (facing == FACE_RIGHT) {
				handleVerticalCollision(tileLeft, tileY, false, true, true, true);
			}
			handleVerticalCollision(tileHere, tileY, true, true, true, true);
		}

		// The listed ground enemies use the simpler applyVerticalStep. Kinds 5, 7, 8 and 45 below
		// fall freely with no tile check.
		if (kind == 4 || kind == 6 || kind == 9 || kind == 34 || kind == 11 || kind == 12 || kind == 3
			|| kind == 24 || kind == 18 || kind == 17 || kind == 16 || kind == 26 || kind == 28 || kind == 46
			|| kind == 47 || kind == 44 || kind == 38 || kind == 49 || kind == 48 || kind == 51) {
			applyVerticalStep(tileHere, tileY);
		}
		if (kind == 5 || kind == 7 || kind == 8 || kind == 45) {
			velY += gravityStep;
			offsetY += velY + moveZ;
		}

		// Horizontal moves are cancelled on tile -1, 3 or 8 underfoot, or on tile 3 or 8 four
		// tiles up; kind 45 is exempt.
		if ((tileHere == -1 || tileHere == 3 || tileUp == 3 || tileHere == 8 || tileUp == 8)
				&& kind != 45
				&& (moveX != 0 || drift != 0)) {
			drift = 0;
			moveX = 0;
		}

		// driftX accumulates into velX, while offsetX moves only by the possibly cancelled moveX.
		velX += drift;
		offsetX += moveX;
	}

	/**
	 * Resolves one tile type for the hero; the boolean arguments switch off the fall, landing,
	 * slope and ceiling branches for probes that should not use them. Types -1 and 3 take the
	 * ceiling branch, 0 falls, and 1, 2 and 4 land on tileY. Types 5 and 6 slide along slopes, and
	 * 7 and 8 run shared landing code after the switch.
	 */
	private void handleVerticalCollision(int tile, int tileY, boolean allowGravity, boolean allowLanding, boolean allowSide, boolean allowCeil) {
		settle: {
			switch (tile) {
			case -1:
			case 3: {
				if (!allowCeil) {
					return;
				}
				if (getTileHere() == 3) {
					offsetY += 16;
				}
				// Outside animations 2 to 5 the actor keeps moving vertically, while animation 29
				// stops instead. Inside them, y is snapped to tileY when offsetY is at most tileY,
				// and the state switches to 5 for tile 3 or 4 for tile -1.
				if (getAnimation() != 2 && getAnimation() != 3
						&& getAnimation() != 4 && getAnimation() != 5) {
					if (getAnimation() == 29) {
						velY = 0;
						gravity = 0;
						return;
					}
					velY += gravity;
					offsetY += velY + this.biasY;
					return;
				}
				if (offsetY <= tileY) {
					offsetY += tileY - offsetY;
					if (tile == 3) {
						setState(5, true);
						return;
					}
					if (tile == -1) {
						setState(4, true);
						return;
					}
					return;
				}
				if (tile == 3) {
					setState(5, true);
					return;
				}
				if (tile == -1) {
					setState(4, true);
					return;
				}
				return;
			}
			case 0: {
				if (!allowGravity) {
					return;
				}
				// Fall-speed cap for fall animations. With tileHeight 16, a velY of 10 gets
				// gravity 4, 13 gets 1, and 16 or more gets 0, so velY settles near one tile per
				// tick.
				if (!grounded) {
					if (getAnimation() == 4
							|| getAnimation() == 5
							|| getAnimation() == 19
							|| getAnimation() == 26) {
						if (velY >= GameCanvas.tileHeight - 4) {
							if (velY >= GameCanvas.tileHeight) {
								gravity = 0;
							} else {
								gravity = 1;
							}
						} else {
							gravity = 4;
						}
					}
					velY += gravity;
					offsetY += velY + biasY;
					// A jump whose vertical speed reaches 0 turns into fall state 4, and walking
					// or idling over tile 0 also starts the fall.
					if ((getAnimation() == 2 || getAnimation() == 3) && velY + biasY == 0) {
						setState(4, true);
					}
					if (getAnimation() != 1 && getAnimation() != 0) {
						return;
					}
					setState(4, true);
					return;
				}
				return;
			}
			// Ground tiles clear grounded and snap y to tileY. Fall animations 4, 5 and 19 also
			// switch to landing state 6, while jumps keep moving until their vertical speed
			// reaches 0.
			case 1:
			case 2:
			case 4: {
				grounded = false;
				if (!allowLanding) {
					return;
				}
				if (getAnimation() != 4 && getAnimation() != 5 && getAnimation() != 19) {
					if (getAnimation() != 2 && getAnimation() != 3) {
						if (getAnimation() != 29 && getAnimation() != 26) {
							if (offsetY <= tileY) {
								offsetY += tileY - offsetY;
							} else if (offsetY > tileY) {
								offsetY -= offsetY - tileY;
							}
						} else {
							this.velY = 0;
							this.gravity = 0;
						}
					} else {
						velY += gravity;
						offsetY += velY + biasY;
						if (velY + biasY == 0) {
							setState(4, true);
						}
					}
				} else if (offsetY <= tileY) {
					setState(6, true);
					offsetY += tileY - offsetY;
				} else if (offsetY > tileY) {
					setState(6, true);
					offsetY -= offsetY - tileY;
				}
				// 踩到伤害地块
				if (this.getTileLeft() != 4 && this.getTileRight() != 4) {
					return;
				}
				// Standing beside tile 4 takes 15 hit points from the hero's shared stats every
				// eighth tick, with a hurt pose chosen by form, unless damage is disabled.
				if (GameCanvas.damageDisabled) {
					return;
				}
				if (this.tick % 8 == 0) {
					if (GameCanvas.form == 0) {
						this.setState(23, true);
					} else if (GameCanvas.form == 1) {
						this.setState(31, true);
					}
					getStats(this.kind).changeHp(-15);
					return;
				}
				return;
			}
			case 5:
			case 6: {
				if (!allowSide) {
					return;
				}
				// Slopes move x back by half the horizontal speed and shift y by the same amount,
				// with the sign of the y shift set by tile type and facing; a velX of 8 moves x
				// back 4 and y by 4.
				if ((getAnimation() == 1 || getAnimation() == 7) && this.facing == FACE_RIGHT
						|| getAnimation() == 22 && this.facing == FACE_LEFT) {
					if (tile == 5) {
						offsetX -= velX / 2;
						offsetY -= Math.abs(velX) / 2;
					}
					else if (tile == 6) {
						offsetX -= velX / 2;
						offsetY += Math.abs(velX) / 2;
					}
				}
				if ((getAnimation() != 1 && getAnimation() != 7 || this.facing != FACE_LEFT)
						&& (getAnimation() != 22 || this.facing != FACE_RIGHT)) {
					break;
				}
				if (tile == 6) {
					offsetX -= velX / 2;
					offsetY -= Math.abs(velX) / 2;
					break;
				}
				if (tile == 5) {
					offsetX -= velX / 2;
					offsetY += Math.abs(velX) / 2;
				}
				break;
			}
			case 7:
				break;
			// Tile 8 skips the gravity cap below and goes straight to the shared landing code.
			case 8:
				break settle;
			default:
				return;
			}
			// Only tiles 5, 6 and 7 reach here. Fall states 4 and 5 stop accelerating once velY is
			// within 4 of a tile height.
			if (getAnimation() == 5) {
				if (velY >= GameCanvas.tileHeight - 4) {
					gravity = 0;
				}
			} else if (getAnimation() == 4 && velY >= GameCanvas.tileHeight - 4) {
				gravity = 0;
			}
		}
		// Shared landing: fall animations 4, 5, 19 and 26 snap to tileY and enter landing state 6;
		// velY and gravity are still applied afterwards.
		if (getAnimation() != 4
				&& getAnimation() != 5
				&& getAnimation() != 19
				&& getAnimation() != 26) {
			if (getAnimation() == 29) {
				velY = 0;
				gravity = 0;
			}
		} else if (offsetY <= tileY) {
			setState(6, true);
			offsetY += tileY - offsetY;
		} else if (offsetY > tileY) {
			setState(6, true);
			offsetY -= offsetY - tileY;
		}
		velY += gravity;
		offsetY += velY + biasY;
	}

	/**
	 * Ground enemy vertical step. Tile 0 falls with gravity 3 until velY reaches tileHeight - 1,
	 * tiles 1 and 2 snap y to tileY, tile 3 keeps the current motion, and other types leave y
	 * unchanged. Kinds 4, 6 and 9 set gravity 3 only in animations 0 to 3 and otherwise keep their
	 * current gravity.
	 */
	private void applyVerticalStep(int tile, int tileY) {
		switch (tile) {
		case 0: {
			if (kind != 6 && kind != 9 && kind != 4) {
				gravity = 3;
				if (velY >= GameCanvas.tileHeight - 1) {
					gravity = 0;
				}
			} else if (getAnimation() == 0 || getAnimation() == 1
					|| getAnimation() == 2 || getAnimation() == 3) {
				gravity = 3;
				if (velY >= GameCanvas.tileHeight - 1) {
					gravity = 0;
				}
			}
			velY += gravity;
			offsetY += velY + this.biasY;
			return;
		}
		case 1:
		case 2: {
			if (offsetY <= tileY) {
				offsetY += tileY - offsetY;
				gravity = 0;
				return;
			}
			offsetY -= offsetY - tileY;
			return;
		}
		case 3: {
			velY += gravity;
			offsetY += velY + this.biasY;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * @return 下一步位置的地块类型
	 */
	public final int probeFloorTile() {
		return tileTypeAt(this.offsetX + this.velX + this.driftX, this.offsetY + this.velY + this.gravity);
	}

	private int getTileHere() {
		return tileTypeAt(this.offsetX, this.offsetY);
	}

	/**
	 * The side probes look one tile width beyond that step.
	 */
	private int getTileRight() {
		return tileTypeAt(this.offsetX + this.velX + this.driftX + GameCanvas.tileWidth, this.offsetY + this.velY + this.gravity);
	}

	private int getTileLeft() {
		return tileTypeAt(this.offsetX + this.velX + this.driftX - GameCanvas.tileWidth, this.offsetY + this.velY + this.gravity);
	}

	/**
	 * Combat kinds get a private Stats copy, the first hero becomes Actor.player, and kind 50 also
	 * computes its travel window before its stats.
	 */
	public final void onStart() {
		switch (this.kind) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 11:
		case 12:
		case 13:
		case 34:
		case 44:
		case 45:
		case 46:
		case 47:
		case 51:
			initStats();
			return;
		case 27:
			if (Actor.player == null) {
				Actor.player = this;
			}
			return;
		case 50:
			initBounds();
			initStats();
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the current enemy tier into this kind's shared stats and lets GameCanvas recompute
	 * them; a GameException is printed and the method returns.
	 */
	public final void applyEnemyTier() {
		switch (this.kind) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
		case 11:
		case 12:
		case 13:
		case 34:
		case 44:
		case 45:
		case 46:
		case 47:
		case 51:
			try {
				getStats(this.kind).tier = (byte) GameCanvas.enemyTier;
				GameCanvas.applyStats(getStats(this.kind));
				return;
			} catch (GameException e) {
				e.printStackTrace();
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Clears flags 4, 8, 16 and 64 (together 92), which makes the actor drawable again and resumes
	 * its behaviour. It then starts script, timeline or trigger work for kinds 0, 1 and 2.
	 */
	private void startInteraction() {
		setFlag(92, false);
		switch (this.kind) {
		case 0:
			startOwnScript();
			return;
		case 1:
			startTimeline();
			break;
		case 2:
			updateInteraction();
			return;
		default:
			break;
		}
	}

	/**
	 * Per-tick entry. Open overlays freeze every actor and pose the hero: idle or defeated in form
	 * 0, state 28 in form 1. A playing timeline lets only kind-1 actors run. Flag 64 skips
	 * everything, flag 128 holds the animation, and flag 8 lets the animation run but skips
	 * behaviour.
	 */
	public final void update() {
		if (Main.core.gameOver) {
			return;
		}
		if (GameCanvas.inMenu || GameCanvas.missionPanelOpen || GameCanvas.barracksOpen
				|| GameCanvas.boardOpen || GameCanvas.saveDialogOpen || GameCanvas.shopOpen) {
			if (this.kind == 27) {
				if (GameCanvas.form == 0) {
					if (getStats(27).hp > 0) {
						this.setState(0, true);
					}
					else {
						this.setState(41, true);
					}
				}
				else if (GameCanvas.form == 1) {
					this.setState(28, true);
				}
			}
			return;
		}
		if (GameCanvas.timelinePlaying && this.kind != 1) {
			return;
		}
		if (this.hasFlag(64)) {
			return;
		}
		if (!this.hasFlag(128)) {
			this.advanceAnim();
		}
		if (this.hasFlag(0x8)) {
			return;
		}

		// 行为执行
		switch (this.kind) {
		case 0:
			this.updateScript();
			break;
		case 1:
			this.updateTimeline();
			break;
		case 2:
			this.updateTrigger();
			break;
		case 3:
			// Kind 3 runs only while input is locked, which updateRangedAI does while it waits for
			// its spawn rounds.
			if (!GameCanvas.inputLocked) {
				return;
			}
			this.updateIdleStance();
			break;
		case 4:
			this.updateMeleeAI();
			break;
		case 5:
		case 7:
			this.updateWalkAI();
			break;
		case 6:
		case 9:
		case 34:
		case 46:
			this.chargeAtPlayer();
			break;
		case 8:
			this.updateWalkAI();
			break;
		case 10:
			this.updateFollower();
			break;
		case 11:
		case 12:
			this.updateSeekAI();
			break;
		case 13:
			this.updateRangedAI();
			break;
		case 15:
			this.updateAttackState();
			break;
		case 16:
		case 17:
		case 18:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
			this.updateAdvancedAI();
			break;
		case 19:
			this.updateHitState();
			break;
		case 20:
			this.updateStrikeAI();
			break;
		case 22:
			this.updateBlockAI();
			break;
		case 23:
			this.updateSpecial();
			break;
		case 24:
			this.updateJumpAI();
			break;
		case 26:
			this.updateChest();
			break;
		case 27:
			if (GameCanvas.fireRainActive) {
				return;
			}
			if (GameCanvas.heroFrozen) { // opcode 34: a script holds the hero
				this.setState(0, true);
				return;
			}
			this.updateHero();
			break;
		case 29:
			this.pushPlayerOutside();
			break;
		case 30:
			this.pushPlayerHorizontal();
			break;
		case 37:
			this.updateProjectile();
			break;
		case 38:
		case 48:
		case 49:
			this.updateDashAI();
			break;
		case 40:
		case 41:
		case 42:
		case 43:
		case 54:
			this.moveAndCollide();
			break;
		case 44:
			this.updateGuardAI();
			break;
		case 45:
			this.updateFlyerAI();
			break;
		case 47:
			this.updateJumperAI();
			break;
		case 50:
			this.updateMovingPlatform();
			break;
		case 51:
			this.updateBossAI();
			break;
		case 52:
			this.updateChargeAI();
			break;
		case 58:
			this.updateEffect();
			break;
		case 60:
		case 61:
			this.updateTrainingDummy();
			break;
		default:
			break;
		}
		// While a link is active, linkSource copies linkTarget's x after each actor's update.
		if (GameCanvas.linkActive) {
			GameCanvas.linkSource.offsetX = GameCanvas.linkTarget.offsetX;
		}
	}

	/**
	 * Kind 23 moves from 0 to 1 or from 2 to 3 when the player overlaps it and presses key mask
	 * 144. In states 1 and 3 it fires link 1 once, like trigger mode 1, and marks its position for
	 * effects.
	 */
	private void updateSpecial() {
		if (this.overlaps(this.computeWorldBox(), Actor.player.computeWorldBox()) && GameCanvas.isKeyPressedNow(144)
				&& (this.getAnimation() == 0 || this.getAnimation() == 2)) {
			this.setState(this.getAnimation() + 1, true);
			return;
		}
		if (this.getAnimation() == 1 || this.getAnimation() == 3) {
			this.markEffectPosition();
			Actor target = this.getLinkedActor(1);
			if (target.hasFlag(8) && this.lockedIndex == -1) {
				target.startInteraction();
				if (target.offsetY != target.groundY) {
					target.offsetY = this.groundY;
					target.velX = 0;
				}
				this.lockedIndex = target.slotIndex;
				GameCanvas.clearInput();
				return;
			}
			if (this.hasFlag(32)) {
				this.lockedIndex = -1;
			}
		}
	}

	/**
	 * Kind 15 plays 0, then 1, then 2. The step from 1 waits while the actor is suspended, and the
	 * end of 2 hides it with flag 16.
	 */
	private void updateAttackState() {
		switch (getAnimation()) {
		case 0: {
			if (finished) {
				setState(1, true);
			}
			break;
		}
		case 1: {
			if (!hasFlag(8) && finished) {
				setState(2, true);
			}
			break;
		}
		case 2: {
			if (finished) {
				setFlag(16, true);
			}
			break;
		}
		default:
			break;
		}
		moveAndCollide();
	}

	/**
	 * Records at most one attacker per tick. The attacker is the first active actor whose hit box
	 * overlaps this actor's body box, provided this actor's frames carry trait 0x8, neither is the
	 * other's leader, and trait 0x4 is not shared across the pair or their leaders. A pending hit
	 * blocks further detection until its owner clears wasHit.
	 */
	private void detectHit() {
		for (int i = 0; i < GameCanvas.activeObjectCount; i++) {
			Actor other = GameCanvas.activeObjects[i];
			if (other != this
					&& other.leader != this
					&& this.leader != other
					&& !this.hasFlag(8)
					&& (this.frames.traits & 0x8) != 0
					&& ((other.frames.traits & 0x4) == 0 || (this.frames.traits & 0x4) == 0)
					&& (this.leader == null || (this.leader.frames.traits & 0x4) == 0 || (other.frames.traits & 0x4) == 0)
					&& (other.leader == null || other.leader.frames == null
						|| (other.leader.frames.traits & 0x4) == 0 || (this.frames.traits & 0x4) == 0)
					&& this.overlaps(other.getHitBounds(other.hasFlag(1)), this.getBodyBounds(this.hasFlag(1)))
					&& !wasHit) {
				wasHit = true;
				attacker = other;
				return;
			}
		}
	}

	/**
	 * Stats record shared by all actors of a kind, so a change here affects every such actor.
	 */
	private static Stats getStats(int kind) {
		return GameCanvas.findGeneralByActorKind(kind);
	}

	private void initStats() {
		this.stats = new Stats();
		this.stats.copyFrom(GameCanvas.findGeneralByActorKind(this.kind));
	}

	private void finishAndTrigger(int index) {
		this.setFlag(8, true);
		Actor other = this.getLinkedActor(index);
		if (other != null) {
			other.startInteraction();
		}
	}

	/**
	 * Unless this actor is the hero or the hero is dead, the hero gains this kind's exp, capped at
	 * 100 by writing the cap into the shared record. The actor then hides and releases orbs.
	 */
	private void handleDeath() {
		if (this.kind != 27 && getStats(27).hp > 0) {
			if (getStats(this.kind).exp >= 100) {
				getStats(this.kind).exp = 100;
			}
			getStats(player.kind).gainExp(getStats(this.kind).exp);
		}
		this.setFlag(64, true);
		this.spawnDeathEffect();
	}

	/**
	 * Hides this actor, wakes the kind-36 orb drawer by clearing its flags 8 and 16, and adds two
	 * orbs at the effect mark.
	 */
	private void spawnDeathEffect() {
		this.setFlag(64, true);
		Actor effect = GameCanvas.findObjectByKind(36);
		effect.setFlag(8, false);
		effect.setFlag(16, false);
		spawnParticles(2);
	}

	/**
	 * Screen-clearing attack. Every cached actor of an enemy kind is sent to a hurt or death
	 * state, and kinds 11, 12, 13, 34 and 51 also take a forced critical hit from the hero.
	 */
	private void hitAllEnemies() {
		for (int i = 0; i < GameCanvas.actorCache.length; i++) {
			switch (GameCanvas.actorCache[i].kind) {
			case 4:
			case 6:
			case 9:
			case 46: {
				GameCanvas.actorCache[i].setState(6, true);
				break;
			}
			case 5:
			case 7:
			case 8: {
				GameCanvas.actorCache[i].setState(6, true);
				break;
			}
			case 11:
			case 12: {
				GameCanvas.actorCache[i].setState(17, true);
				GameCanvas.actorCache[i].attacker = this;
				GameCanvas.actorCache[i].critical = true;
				GameCanvas.actorCache[i].takeHeroDamage();
				break;
			}
			case 13: {
				GameCanvas.actorCache[i].setState(4, true);
				GameCanvas.actorCache[i].attacker = this;
				GameCanvas.actorCache[i].critical = true;
				GameCanvas.actorCache[i].takeHeroDamage();
				break;
			}
			case 34: {
				GameCanvas.actorCache[i].setState(8, true);
				GameCanvas.actorCache[i].attacker = this;
				GameCanvas.actorCache[i].critical = true;
				GameCanvas.actorCache[i].takeHeroDamage();
				break;
			}
			case 44: {
				GameCanvas.actorCache[i].setState(8, true);
				break;
			}
			case 45: {
				GameCanvas.actorCache[i].setState(GameCanvas.randomInRange(0, 60, 119) / 10, true);
				break;
			}
			case 47: {
				GameCanvas.actorCache[i].setState(8, true);
				break;
			}
			case 51: {
				GameCanvas.actorCache[i].setState(4, true);
				GameCanvas.actorCache[i].attacker = this;
				GameCanvas.actorCache[i].critical = true;
				GameCanvas.actorCache[i].takeHeroDamage();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Records where hit and death effects appear. Kinds 51 and 47 use the same offsets as their
	 * damage numbers: x + 125 and y - 100.
	 */
	private void markEffectPosition() {
		if (this.kind == 51) {
			GameCanvas.effectMarkX = this.offsetX + 125;
			GameCanvas.effectMarkY = this.offsetY;
			return;
		}
		if (this.kind == 47) {
			GameCanvas.effectMarkX = this.offsetX;
			GameCanvas.effectMarkY = this.offsetY - 100;
			return;
		}
		GameCanvas.effectMarkX = this.offsetX;
		GameCanvas.effectMarkY = this.offsetY;
	}

	/**
	 * Called on the hero. Damage is the attacker's attackPower minus the hero's speed / 10, so 50
	 * and 100 give 40. It lands only if a draw from randomInRange(0, 1, 100) is below the hero's
	 * cooldown value; otherwise 0 is reported through heroDamage.
	 */
	private void takeEnemyDamage() {
		int damage = getStats(this.attacker.kind).attackPower - getStats(this.kind).speed / 10;
		if (GameCanvas.randomInRange(0, 1, 100) < getStats(this.kind).cooldown) {
			GameCanvas.hurtFlash = true;
			getStats(this.kind).changeHp(-damage);
		}
		else {
			damage = 0;
		}
		GameCanvas.heroDamage = damage;
	}

	/**
	 * Damage to an enemy. Hero attacks in animations 32, 33 and 34 deal fixed damage that grows
	 * with this enemy's level; animation 32 at level 3 gives 250 + 16 = 266. Other hero attacks go
	 * through takeHeroDamage, a kind-28 attacker deals its kind's attack power, and every hero hit
	 * bumps the combo counter.
	 */
	private void takeHit() {
		if (this.attacker.kind == 27) {
			GameCanvas.comboState = 1;
			++GameCanvas.comboCount;
			if (this.attacker.getAnimation() == 32) {
				final int damage = 250 + 8 * (this.stats.level - 1);
				if (this.kind == 47) {
					GameCanvas.queueFloatText(this.offsetX, this.offsetY - 100, damage, false);
				}
				else if (this.kind == 51) {
					GameCanvas.queueFloatText(this.offsetX + 125, this.offsetY, damage, false);
				}
				else {
					GameCanvas.queueFloatText(this.offsetX, this.offsetY, damage, false);
				}
				this.stats.changeHp(-damage);
				return;
			}
			if (this.attacker.getAnimation() == 33) {
				final int damage = 430 + 13 * (this.stats.level - 1);
				if (this.kind == 47) {
					GameCanvas.queueFloatText(this.offsetX, this.offsetY - 100, damage, false);
				}
				else if (this.kind == 51) {
					GameCanvas.queueFloatText(this.offsetX + 125, this.offsetY, damage, false);
				}
				else {
					GameCanvas.queueFloatText(this.offsetX, this.offsetY, damage, false);
				}
				this.stats.changeHp(-damage);
				return;
			}
			if (this.attacker.getAnimation() == 34) {
				final int damage = 220 + 5 * (this.stats.level - 1);
				if (this.kind == 47) {
					GameCanvas.queueFloatText(this.offsetX, this.offsetY - 100, damage, false);
				}
				else if (this.kind == 51) {
					GameCanvas.queueFloatText(this.offsetX + 125, this.offsetY, damage, false);
				}
				else {
					GameCanvas.queueFloatText(this.offsetX, this.offsetY, damage, false);
				}
				this.stats.changeHp(-damage);
				return;
			}
			this.takeHeroDamage();
			return;
		}
		if (this.attacker.kind == 28) {
			this.stats.changeHp(-getStats(28).attackPower);
		}
	}

	/**
	 * Normal hero hit: hero attack plus weapon attack, raised by half on a critical (100 becomes
	 * 150). A critical also shows the kind-58 burst and a banner, then clears the pending
	 * critical. The number is shown before the roll against this kind's cooldown value decides
	 * whether hit points actually drop.
	 */
	private void takeHeroDamage() {
		this.rollCrit();
		int damage = getStats(27).attackPower + GameCanvas.weaponTable.currentAttack();
		if (this.attacker.getAnimation() == 36 || this.attacker.getAnimation() == 37) {
			this.critical = true;
		}
		if (this.critical) {	// 暴击
			damage += damage / 2;
			if (this.kind == 47) {
				GameCanvas.queueFloatText(this.offsetX, this.offsetY - 100, damage, true);
			}
			else if (this.kind == 51) {
				GameCanvas.queueFloatText(this.offsetX + 125, this.offsetY, damage, true);
			}
			else {
				GameCanvas.queueFloatText(this.offsetX, this.offsetY, damage, true);
			}
			final Actor effect = GameCanvas.findObjectByKind(58);
			effect.setFlag(8, false);
			effect.setFlag(16, false);
			effect.variant = 1;
			GameCanvas.showBanner("！！暴击 ！！");
			this.critical = false;
		}
		else if (this.kind == 47) {
			GameCanvas.queueFloatText(this.offsetX, this.offsetY - 100, damage, false);
		}
		else if (this.kind == 51) {
			GameCanvas.queueFloatText(this.offsetX + 125, this.offsetY, damage, false);
		}
		else {
			GameCanvas.queueFloatText(this.offsetX, this.offsetY, damage, false);
		}
		if (GameCanvas.randomInRange(0, 1, 100) < getStats(this.kind).cooldown) {	// 命中判定
			this.stats.changeHp(-damage);
		}
	}

	/**
	 * A pending critical, set by hitAllEnemies or an earlier roll, stays. Otherwise a draw below
	 * the attacker's delay value makes this hit critical.
	 */
	private void rollCrit() {
		if (this.critical || GameCanvas.randomInRange(0, 1, 100) < getStats(this.attacker.kind).delay) {
			this.critical = true;
			return;
		}
		this.critical = false;
	}

	/**
	 * Hero controller. It takes pending hits first, then runs the form-0 state machine or the
	 * form-1 one, handles the transform and warp states, and ends with moveAndCollide.
	 */
	private void updateHero() {
		this.detectHit();
		this.tick++;
		if (this.wasHit) {
			// The hero reacts only to attackers whose frames carry trait 0x4, the reverse of the
			// enemy handlers. It turns toward the attacker, always taking FACE_RIGHT against kind
			// 51. Kind-19 attackers change the hero's pose only every eighth tick, but damage is
			// taken on every hit.
			if ((this.attacker.frames.traits & 0x4) == 0x4) {
				this.facing = (this.attacker.kind == 51) ? FACE_RIGHT : ((this.attacker.offsetX < this.offsetX) ? FACE_LEFT : FACE_RIGHT);
				if (getStats(27).hp > 0) {
					if (this.attacker.kind != 19) {
						if (GameCanvas.form == 0) {
							this.setState(22, true);
						} else if (GameCanvas.form == 1) {
							this.setState(31, true);
						}
					}
					else if (this.tick % 8 == 0) {
						if (GameCanvas.form != 0) {
							if (GameCanvas.form == 1) {
								this.setState(31, true);
							}
						} else {
							this.setState(23, true);
						}
					}
				}
				else {
					this.setState(23, true);
				}
				this.takeEnemyDamage();
			}
			this.attacker = null;
			this.wasHit = false;
		}

		handled: {
			if (GameCanvas.form == 0) {
				switch (getAnimation()) {
				case 0: {
					// In idle, the combo resets to its first step every fifth tick, so a chain
					// continues only if the next attack comes within four updates after the
					// previous one ends.
					if (this.tick % 5 == 0) {
						this.comboStep = 1;
					}
					// Key masks 4096 and 8192 jump with a fixed sideways push to one side, and 260
					// jumps without that push; each jump restores the double jump.
					if (GameCanvas.isKeyPressedNow(4096)) {
						this.facing = FACE_LEFT;
						this.directionalJump = true;
						this.grounded = false;
						this.setState(2, true);
						this.canDoubleJump = true;
						GameCanvas.clearInput();
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(260)) {
						this.setState(2, true);
						this.canDoubleJump = true;
						this.grounded = false;
						GameCanvas.clearInput();
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(8192)) {
						this.facing = FACE_RIGHT;
						this.directionalJump = true;
						this.grounded = false;
						this.setState(2, true);
						this.canDoubleJump = true;
						GameCanvas.clearInput();
						break handled;
					}
					// Holding 2056 enters state 20 when the tile ahead is not type 0. A double tap
					// of a direction dashes (state 7), and holding it walks (state 1).
					if (GameCanvas.isKeyHeld(2056)) {
						if (this.probeFloorTile() != 0) {
							this.setState(20, true);
						}
						break handled;
					}
					if (GameCanvas.isKeyDoubleTapped(513)) {
						this.facing = FACE_LEFT;
						this.setState(7, true);
						GameCanvas.clearInput();
						break handled;
					}
					if (GameCanvas.isKeyHeld(513)) {
						this.facing = FACE_LEFT;
						this.setState(1, true);
						break handled;
					}
					if (GameCanvas.isKeyDoubleTapped(1026)) {
						this.facing = FACE_RIGHT;
						this.setState(7, true);
						GameCanvas.clearInput();
						break handled;
					}
					if (GameCanvas.isKeyHeld(1026)) {
						this.facing = FACE_RIGHT;
						this.setState(1, true);
						break handled;
					}
					// Key mask 144 picks the chain step for the current weapon. Weapon 0 uses 8, 9
					// and 10 and weapon 1 uses 11, 12 and 13, each shaking the screen on the third
					// hit; weapon 2 has only 14 and 15.
					if (GameCanvas.isKeyPressedNow(144)) {
						switch (GameCanvas.weapon) {
						case 0: {
							if (this.comboStep == 1) {
								this.setState(8, true);
								break;
							}
							if (this.comboStep == 2) {
								this.setState(9, true);
								break;
							}
							if (this.comboStep == 3) {
								this.setState(10, true);
								GameCanvas.shakeScreen(3);
							}
							break;
						}
						case 1: {
							if (this.comboStep == 1) {
								this.setState(11, true);
								break;
							}
							if (this.comboStep == 2) {
								this.setState(12, true);
								break;
							}
							if (this.comboStep == 3) {
								this.setState(13, true);
								GameCanvas.shakeScreen(3);
							}
							break;
						}
						case 2: {
							if (this.comboStep == 1) {
								this.setState(14, true);
								break;
							}
							if (this.comboStep == 2) {
								this.setState(15, true);
							}
							break;
						}
						default:
							break;
						}
					}
					break handled;
				}
				case 1: {
					// Walking sets the combo to step 2 on every fourth tick, so an attack from a
					// walk can start mid-chain.
					if (this.tick % 4 == 0) {
						this.comboStep = 2;
					}
					if (GameCanvas.isKeyPressedNow(4096)) {
						this.facing = FACE_LEFT;
						this.directionalJump = true;
						this.grounded = false;
						this.setState(2, true);
						this.canDoubleJump = true;
						GameCanvas.clearInput();
					}
					else if (GameCanvas.isKeyPressedNow(260)) {
						this.grounded = false;
						this.setState(2, true);
						this.canDoubleJump = true;
						GameCanvas.clearInput();
					}
					else if (GameCanvas.isKeyPressedNow(8192)) {
						this.facing = FACE_RIGHT;
						this.directionalJump = true;
						this.grounded = false;
						this.setState(2, true);
						this.canDoubleJump = true;
						GameCanvas.clearInput();
					} else if (GameCanvas.isKeyPressedNow(1026)) {
						if (this.facing != FACE_RIGHT) {
							this.facing = FACE_RIGHT;
							this.setState(0, true);
						}
					} else if (GameCanvas.isKeyPressedNow(513)) {
						if (this.facing != FACE_LEFT) {
							this.facing = FACE_LEFT;
							this.setState(0, true);
						}
					} else if (GameCanvas.isKeyPressedNow(144)) {
						switch (GameCanvas.weapon) {
						case 0: {
							if (this.comboStep == 1) {
								this.setState(8, true);
								break;
							}
							if (this.comboStep == 2) {
								this.setState(9, true);
								break;
							}
							if (this.comboStep == 3) {
								this.setState(10, true);
								GameCanvas.shakeScreen(3);
							}
							break;
						}
						case 1: {
							if (this.comboStep == 1) {
								this.setState(11, true);
								break;
							}
							if (this.comboStep == 2) {
								this.setState(12, true);
								break;
							}
							if (this.comboStep == 3) {
								this.setState(13, true);
								GameCanvas.shakeScreen(3);
							}
							break;
						}
						case 2: {
							if (this.comboStep == 1) {
								this.setState(14, true);
								break;
							}
							if (this.comboStep == 2) {
								this.setState(15, true);
							}
							break;
						}
						default:
							break;
						}
					}
					// 1539 is 513 | 1026, so releasing either walking mask returns to idle.
					if (GameCanvas.isKeyReleasedNow(1539)) {
						this.setState(0, true);
					}
					break handled;
				}
				case 2: case 3: case 4: {
					// A directional jump sets a fixed horizontal speed for each jump animation (6,
					// 4 or 7) unless the side tile ahead is type 3.
					if (this.directionalJump) {
						if (this.facing == FACE_RIGHT) {
							if (this.getTileRight() != 3) {
								if (this.getAnimation() == 2) {
									this.velX = 6;
								}
								else if (this.getAnimation() == 3) {
									this.velX = 4;
								}
								else if (this.getAnimation() == 4) {
									this.velX = 7;
								}
							}
						} else if (this.facing == FACE_LEFT && this.getTileLeft() != 3) {
							if (this.getAnimation() == 2) {
								this.velX = -6;
							}
							else if (this.getAnimation() == 3) {
								this.velX = -4;
							}
							else if (this.getAnimation() == 4) {
								this.velX = -7;
							}
						}
					}
					if (GameCanvas.isKeyDoubleTapped(1026)) {
						this.facing = FACE_RIGHT;
						this.setState(7, true);
						GameCanvas.clearInput();
						break handled;
					}
					// A held direction steers in the air by 2 per tick while the speed is below
					// 10, so 8 becomes 10 and 9 becomes 11.
					if (GameCanvas.isKeyHeld(1026)) {
						this.facing = FACE_RIGHT;
						if (this.velX < 10) {
							this.velX += 2;
						}
						break handled;
					}
					if (GameCanvas.isKeyDoubleTapped(513)) {
						this.facing = FACE_LEFT;
						this.setState(7, true);
						GameCanvas.clearInput();
						break handled;
					}
					if (GameCanvas.isKeyHeld(513)) {
						this.facing = FACE_LEFT;
						if (this.velX > -10) {
							this.velX -= 2;
						}
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(144)) {
						this.setState(19, true);
						break handled;
					}
					// 空中再跳一次
					if (!GameCanvas.isKeyHeld(260) && !GameCanvas.isKeyHeld(8192) && !GameCanvas.isKeyHeld(4096) || !this.canDoubleJump) {
						break handled;
					}
					this.canDoubleJump = false;
					this.setState(3, true);
					break handled;
				}
				case 6: {
					if (finished) {
						this.directionalJump = false;
						setState(0, true);
					}
					break handled;
				}
				case 7: {
					if (finished) {
						this.grounded = false;
						this.setState(4, true);
					}
					break handled;
				}
				case 8: case 9: case 10: case 11: case 12: case 13: {
					if (finished) {
						this.tick = 0;
						// Chain steps run 1, 2, 3, 4 and back to 1. Step 4 matches no attack, so a
						// press at that point does nothing until idle resets the step.
						this.comboStep = ((this.comboStep > 3) ? 1 : (this.comboStep + 1));
						this.setState(0, true);
					}
					// Pressing away from the facing during an attack starts the 44, 45, 46
					// sequence, and in its last part key mask 144 starts state 36.
					if (GameCanvas.isKeyPressedNow(513) && this.facing == FACE_RIGHT) {
						this.setState(44, true);
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(1026) && this.facing == FACE_LEFT) {
						this.setState(44, true);
					}
					break handled;
				}
				case 14: case 15: {
					if (finished) {
						this.tick = 0;
						// Weapon 2 chains steps 1, 2, 3 and back to 1; step 3 has no attack.
						this.comboStep = ((this.comboStep > 2) ? 1 : (this.comboStep + 1));
						this.setState(0, true);
					}
					if (GameCanvas.isKeyPressedNow(513) && this.facing == FACE_RIGHT) {
						this.setState(44, true);
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(1026) && this.facing == FACE_LEFT) {
						this.setState(44, true);
					}
					break handled;
				}
				case 19: {
					if (finished) {
						this.setState(0, true);
					}
					break handled;
				}
				// In state 20, mask 144 goes to 21 and back, 260 returns to idle, and a direction
				// re-faces. Mask 2056 over tile 1 drops the hero one tile into fall state 4.
				case 20: {
					if (GameCanvas.isKeyPressedNow(144)) {
						this.setState(21, true);
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(260)) {
						this.setState(0, true);
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(513)) {
						this.facing = FACE_LEFT;
						this.setState(20, true);
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(1026)) {
						this.facing = FACE_RIGHT;
						this.setState(20, true);
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(2056) && this.probeFloorTile() == 1) {
						this.offsetY += GameCanvas.tileHeight;
						this.setState(4, true);
					}
					break handled;
				}
				case 21: {
					if (finished) {
						this.setState(20, true);
					}
					break handled;
				}
				// Hurt states return to idle when the animation ends with hit points left; at 0 or
				// below the hero goes to 26 and then 41.
				case 22: case 23: {
					if (finished && getStats(this.kind).hp > 0) {
						this.setState(0, true);
					}
					if (getStats(this.kind).hp <= 0) {
						this.setState(26, true);
					}
					break handled;
				}
				case 26: {
					if (finished) {
						this.setState(41, true);
					}
					break handled;
				}
				// Flash and shake are keyed to absolute frame numbers, so they depend on the frame
				// layout of the animation data.
				case 32: {
					if (this.getFrame() == 158) {
						GameCanvas.startFlash(2, 16777215);
					}
					if (this.getFrame() == 160) {
						GameCanvas.shakeScreen(2);
					}
					if (finished) {
						this.setState(0, true);
					}
					break handled;
				}
				case 33: {
					// Cases 33 and 34 leave with a plain break, so they reach the shared check
					// after the switch that returns to idle when the animation ends; the other
					// cases skip that check.
					if (this.getFrame() != 172 && this.getFrame() != 178 && this.getFrame() != 184) {
						break;
					}
					GameCanvas.startFlash(2, 16777215);
					break;
				}
				case 34: {
					break;
				}
				case 36: {
					if (this.getFrame() == 210) {
						GameCanvas.startFlash(2, 0);
					}
					if (finished) {
						this.setState(0, true);
					}
					break handled;
				}
				case 37: {
					if (this.getFrame() == 239) {
						GameCanvas.startFlash(2, 0);
					}
					if (finished) {
						this.setState(0, true);
					}
					break handled;
				}
				case 41: {
					if (finished && getStats(this.kind).hp > 0) {
						this.setState(0, true);
					}
					break handled;
				}
				case 44: case 45: case 46: {
					if (this.getAnimation() == 44) {
						if (finished) {
							this.setState(45, true);
						}
						break handled;
					}
					if (this.getAnimation() == 45) {
						if (finished) {
							this.setState(46, true);
						}
						break handled;
					}
					if (this.getAnimation() == 46) {
						if (GameCanvas.isKeyPressedNow(144)) {
							this.setState(36, true);
						}
						if (finished) {
							this.setState(0, true);
						}
					}
					break handled;
				}
				default: {
					if (finished) {
						this.probeFloorTile();
					}
					break handled;
				}
				}
				if (finished) {
					this.setState(0, true);
				}
			} else if (GameCanvas.form == 1) {
				switch (getAnimation()) {
				case 27: case 30: {
					if (finished) {
						this.setState(28, true);
					}
					break;
				}
				case 28: {
					if (GameCanvas.isKeyHeld(1026)) {
						this.facing = FACE_RIGHT;
						this.setState(29, true);
						this.velX = 8;
					} else if (GameCanvas.isKeyHeld(513)) {
						this.facing = FACE_LEFT;
						this.setState(29, true);
						this.velX = -8;
					} else if (GameCanvas.isKeyHeld(260)) {
						this.setState(29, true);
						this.velY = -8;
					} else if (GameCanvas.isKeyHeld(2056)) {
						this.setState(29, true);
						this.velY = 8;
					} else if (GameCanvas.isKeyHeld(144)) {
						this.setState(30, true);
					}
					break;
				}
				case 29: {
					// 3855 combines 513, 1026, 260 and 2056, so releasing any movement mask
					// returns to rest.
					if (GameCanvas.isKeyReleasedNow(3855)) {
						this.setState(28, true);
					}
					break;
				}
				case 31: {
					if (finished && getStats(this.kind).hp > 0) {
						this.setState(28, true);
					}
					// Defeat in form 1 switches back to form 0 before entering state 26.
					if (getStats(this.kind).hp <= 0) {
						GameCanvas.form = 0;
						this.setState(26, true);
					}
					break;
				}
				// Timed flash, fade and shake, then hitAllEnemies when the animation ends.
				case 35: {
					if (this.getFrame() == 201) {
						GameCanvas.startFlash(2, 16777215);
					}
					if (this.getFrame() == 205) {
						GameCanvas.startFade(20, 16777215, 255, 0, 0, false, true);
					}
					if (this.getFrame() == 206) {
						GameCanvas.shakeScreen(20);
					}
					if (finished) {
						this.hitAllEnemies();
						this.setState(28, true);
					}
					break;
				}
				case 36: {
					if (this.getFrame() == 209) {
						GameCanvas.startFlash(2, 0);
					}
					if (finished) {
						this.setState(28, true);
					}
					break;
				}
				case 37: {
					if (this.getFrame() == 239) {
						GameCanvas.startFlash(2, 0);
					}
					if (finished) {
						this.setState(28, true);
					}
					break;
				}
				default:
					break;
				}
			}
		}
		// A pending transform takes effect at the end of the current animation.
		if (GameCanvas.transformPending && finished) {
			this.setState(28, true);
			GameCanvas.transformPending = false;
		}
		// The warp states run in either form. State 24 moves the hero to the goal point when
		// warpToGoal is set, and 25 keeps grounded cleared until it ends in the form's rest state.
		switch (this.getAnimation()) {
		case 24: {
			if (finished) {
				if (GameCanvas.warpToGoal) {
					this.offsetX = GameCanvas.goalX;
					this.offsetY = GameCanvas.goalY;
				}
				this.setState(25, true);
			}
			break;
		}
		case 25: {
			this.grounded = false;
			if (finished) {
				if (GameCanvas.form == 0) {
					this.setState(0, true);
					break;
				}
				if (GameCanvas.form == 1) {
					this.setState(28, true);
				}
			}
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	private void updateFollower() {
		if (this.getAnimation() == 0) {
			this.moveTowardPlayer();
		}
	}

	/**
	 * The target is 20 pixels to the side away from the player's facing (left of the player when
	 * it faces right or has no facing) and 53 less in y. Horizontal speed depends on the gap: 180
	 * or more jumps straight there, 20 to 179 moves 6, 10 to 19 moves 3, and below 10 moves 1
	 * every other tick. A gap of 50 therefore closes at 6 per tick.
	 */
	private void moveTowardPlayer() {
		++this.tick;
		final int leftX = Actor.player.offsetX - 20;
		final int rightX = Actor.player.offsetX + 20;
		final int targetY = Actor.player.offsetY - 53;
		final int targetX = (Actor.player.facing != FACE_RIGHT && Actor.player.facing != FACE_NONE) ? rightX : leftX;
		if (targetX > this.offsetX) {
			if (targetX - this.offsetX >= 180) {
				this.offsetX = targetX;
			}
			else if (targetX - this.offsetX >= 20 && targetX - this.offsetX < 180) {
				this.offsetX += 6;
			}
			else if (targetX - this.offsetX >= 10 && targetX - this.offsetX < 20) {
				this.offsetX += 3;
			}
			else if (targetX - this.offsetX >= 0 && targetX - this.offsetX < 10 && this.tick % 2 == 0) {
				++this.offsetX;
			}
		}
		else if (targetX < this.offsetX) {
			if (this.offsetX - targetX >= 180) {
				this.offsetX = targetX;
			}
			else if (this.offsetX - targetX >= 20 && this.offsetX - targetX < 180) {
				this.offsetX -= 6;
			}
			else if (this.offsetX - targetX >= 10 && this.offsetX - targetX < 20) {
				this.offsetX -= 3;
			}
			else if (this.offsetX - targetX >= 0 && this.offsetX - targetX < 10 && this.tick % 2 == 0) {
				--this.offsetX;
			}
		}
		// Vertical catch-up: a gap under 5 moves 1 every other tick, 5 to 24 moves 2, and 25 or
		// more moves 5. A gap still 160 or more after the step snaps to the target.
		if (targetY > this.offsetY) {
			if (targetY - this.offsetY >= 0 && targetY - this.offsetY < 5) {
				if (this.tick % 2 == 0) {
					++this.offsetY;
				}
			}
			else if (targetY - this.offsetY >= 5 && targetY - this.offsetY < 25) {
				this.offsetY += 2;
			}
			else if (targetY - this.offsetY >= 25) {
				this.offsetY += 5;
			}
			if (targetY - this.offsetY >= 160) {
				this.offsetY = targetY;
			}
		}
		else if (targetY < this.offsetY) {
			if (this.offsetY - targetY >= 0 && this.offsetY - targetY < 5) {
				if (this.tick % 2 == 0) {
					--this.offsetY;
				}
			}
			else if (this.offsetY - targetY >= 5 && this.offsetY - targetY < 25) {
				this.offsetY -= 2;
			}
			else if (this.offsetY - targetY >= 25) {
				this.offsetY -= 5;
			}
			if (this.offsetY - targetY >= 160) {
				this.offsetY = targetY;
			}
		}
	}

	/**
	 * Melee enemy. A hit from an actor without trait 0x4 sends it to hurt state 8 or 9 by attacker
	 * side and applies damage. Idle states 0 and 1 attack when the player is within 40 by 10 and
	 * otherwise try to move. Walk 2/3, attack 4/5, death 6/7 and hurt 8/9 return to idle or
	 * progress when their animations finish.
	 */
	private void updateMeleeAI() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (this.attacker.offsetX > this.offsetX) {
					this.setState(9, true);
				}
				else {
					this.setState(8, true);
				}
				this.takeHit();
			}
			this.wasHit = false;
			this.attacker = null;
		}
		switch (this.getAnimation()) {
		case 0:
		case 1: {
			if (this.isNear(Actor.player, 40, 10)) {
				this.tryAttackRange();
				break;
			}
			this.tryApproach();
			break;
		}
		case 2:
		case 3: {
			if (finished) {
				this.setState(this.getAnimation() - 2, true);
			}
			break;
		}
		case 4:
		case 5: {
			if (!this.isNear(Actor.player, 40, 10)) {
				if (finished) {
					this.setState(this.getAnimation() - 2, true);
				}
				break;
			}
			if (finished) {
				this.setState(this.getAnimation() - 4, true);
			}
			break;
		}
		case 6:
		case 7: {
			if (finished) {
				this.markEffectPosition();
				// On death it marks effects, grants exp and hides, then starts link 3.
				this.handleDeath();
				this.finishAndTrigger(3);
			}
			break;
		}
		case 8:
		case 9: {
			this.markEffectPosition();
			if (finished) {
				if (this.stats.hp <= 0) {
					this.setState(this.getAnimation() - 2, true);
					break;
				}
				this.setState(this.getAnimation() - 8, true);
			}
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	/**
	 * When the tile here is not type 0, the actor moves to the walk state two on. If the next step
	 * is tile 3 it adds four more, so idle 0 becomes 2 and then 6.
	 */
	private void tryApproach() {
		if (this.getTileHere() != 0) {
			this.setState(this.getAnimation() + 2, true);
			if (this.probeFloorTile() == 3) {
				this.setState(this.getAnimation() + 4, true);
			}
		}
	}

	/**
	 * Every eighth tick, when the tile here is not type 0, it attacks toward the player: state 5
	 * when the player is to the right, otherwise 4.
	 */
	private void tryAttackRange() {
		++this.tick;
		if (this.getTileHere() != 0 && this.tick % 8 == 0) {
			if (Actor.player.offsetX > this.offsetX) {
				this.setState(5, true);
				return;
			}
			this.setState(4, true);
		}
	}

	/**
	 * Used by kinds 6, 9, 34 and 46. Hurt and death handling match the melee enemy, but the reach
	 * is wider: within 60 by 10 it faces or attacks, within 120 by 10 it steps closer, and farther
	 * away it wanders.
	 */
	private void chargeAtPlayer() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (this.attacker.offsetX > this.offsetX) {
					this.setState(9, true);
				}
				else {
					this.setState(8, true);
				}
				this.takeHit();
			}
			this.wasHit = false;
			this.attacker = null;
		}
		switch (this.getAnimation()) {
		case 0: case 1: {
			if (this.isNear(Actor.player, 120, 10)) {
				if (this.isNear(Actor.player, 60, 10)) {
					this.faceOrCharge();
					break;
				}
				this.stepTowardPlayer();
				break;
			}
			this.maybeRandomMove();
			break;
		}
		case 2: case 3: {
			if (finished) {
				this.setState(this.getAnimation() - 2, true);
			}
			break;
		}
		case 4: case 5: {
			if (!this.isNear(Actor.player, 60, 10)) {
				if (finished) {
					this.setState(this.getAnimation() - 2, true);
				}
				break;
			}
			if (finished) {
				this.setState(this.getAnimation() - 4, true);
			}
			break;
		}
		case 6: case 7: {
			if (finished) {
				this.markEffectPosition();
				this.handleDeath();
				// All four kinds start link 3 on death.
				switch (this.kind) {
				case 6:
					this.finishAndTrigger(3);
					break;
				case 9:
					this.finishAndTrigger(3);
					break;
				case 34:
					this.finishAndTrigger(3);
					break;
				case 46:
					this.finishAndTrigger(3);
					break;
				default:
					break;
				}
			}
			break;
		}
		case 8: case 9: {
			this.markEffectPosition();
			if (finished) {
				if (this.stats.hp <= 0) {
					this.setState(this.getAnimation() - 2, true);
					break;
				}
				this.setState(this.getAnimation() - 8, true);
			}
			break;
		}
		default: {
			break;
		}
		}
		this.moveAndCollide();
	}

	/**
	 * Every twelfth tick the enemy attacks toward the player (5 to the right, 4 to the left); on
	 * other ticks it only faces the player (1 or 0).
	 */
	private void faceOrCharge() {
		++this.tick;
		if (Actor.player.offsetX > this.offsetX) {
			if (this.tick % 12 == 0) {
				this.setState(5, true);
				return;
			}
			this.setState(1, true);
			return;
		}
		if (this.tick % 12 == 0) {
			this.setState(4, true);
			return;
		}
		this.setState(0, true);
	}

	/**
	 * A first draw below 20 starts a move. A second draw above 50 then picks a random state;
	 * otherwise the actor takes the walk state two on.
	 */
	private void maybeRandomMove() {
		if (this.getTileHere() == 0) {
			return;
		}
		if (GameCanvas.randomInRange(0, 0, 100) < 20) {
			if (GameCanvas.randomInRange(0, 0, 100) > 50) {
				this.randomWalk();
				return;
			}
			this.setState(this.getAnimation() + 2, true);
		}
	}

	private void randomWalk() {
		// Integer division by 100 turns the draw into a state index.
		this.setState(0 + GameCanvas.randomInRange(0, 0, 399) / 100, true);
	}

	/**
	 * Steps only when the horizontal gap is at least the vertical one and nonzero: state 2 when
	 * the player is to the left, 3 when to the right.
	 */
	private void stepTowardPlayer() {
		if (this.getTileHere() == 0) {
			return;
		}
		int dX = Math.abs(this.offsetX - Actor.player.offsetX);
		if (dX >= Math.abs(this.offsetY - Actor.player.offsetY) && dX > 0) {
			if (this.offsetX > Actor.player.offsetX) {
				this.setState(2, true);
				return;
			}
			this.setState(3, true);
		}
	}

	/**
	 * Kinds 5, 7 and 8 take no damage here. States 0/1 lead into 2/3, which head for the goal
	 * point. A hit, reaching the goal, or open air sends them to 4/5 and then to death states 6/7.
	 */
	private void updateWalkAI() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (this.attacker.offsetX > this.offsetX) {
					this.setState(5, true);
				}
				else {
					this.setState(4, true);
				}
			}
			this.wasHit = false;
			this.attacker = null;
		}
		switch (this.getAnimation()) {
		case 0:
		case 1: {
			if (finished) {
				this.setState(this.getAnimation() + 2, true);
			}
			break;
		}
		case 2:
		case 3: {
			this.faceAndMove();
			break;
		}
		case 4:
		case 5: {
			this.markEffectPosition();
			if (finished) {
				this.setState(this.getAnimation() + 2, true);
			}
			break;
		}
		case 6:
		case 7: {
			if (finished) {
				this.markEffectPosition();
				this.handleDeath();
				this.finishAndTrigger(3);
			}
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	/**
	 * Moves 10 pixels per tick along the line to the goal point, plus 2 in y. dx keeps its sign
	 * but dy is absolute, so y only grows; dx 30 and dy 40 give a distance of 50, moving x by -6
	 * and y by 10. A zero distance, or an approximation below a component, switches four states
	 * on.
	 */
	private void faceAndMove() {
		final float dx = this.offsetX - GameCanvas.goalX;
		final float dy = Math.abs(GameCanvas.goalY - this.offsetY);
		final float distance = sqrt(dy * dy + dx * dx);
		if (distance > 0 && !(dx > distance) && !(dy > distance)) {
			final float unitX = dx / distance;
			final float unitY = dy / distance;
			this.offsetX = (int)(this.offsetX - unitX * 10.0f);
			this.offsetY = (int)(this.offsetY + (unitY * 10.0f + 2.0f));
		}
		else {
			this.setState(this.getAnimation() + 4, true);
		}
		if (this.probeFloorTile() == -1) {
			this.setState(this.getAnimation() + 4, true);
		}
	}

	/**
	 * Kinds 11 and 12 shoot when the player is within 140 by 100 and blink next to the player
	 * otherwise. A hit while not enraged resets its clock. Surviving a hurt state makes it
	 * enraged, and while enraged it attacks toward the player at random ticks.
	 */
	private void updateSeekAI() {
		++this.tick;
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (!this.enraged) {
					this.tick = 0;
				}
				if (this.attacker.offsetX > this.offsetX) {
					this.setState(17, true);
				}
				else {
					this.setState(16, true);
				}
				this.takeHit();
			}
			this.wasHit = false;
			this.attacker = null;
		}
		switch (this.getAnimation()) {
		case 0:
		case 1: {
			if (this.isNear(Actor.player, 140, 100)) {
				this.turnToPlayer();
				this.tryShootRange();
				break;
			}
			this.teleportNearPlayer();
			break;
		}
		case 2: case 3: {
			if (finished) {
				this.setState(this.getAnimation() + 16, true);
			}
			break;
		}
		case 4: case 5: {
			if (finished) {
				this.setState(this.getAnimation() - 4, true);
			}
			break;
		}
		case 12: case 13: {
			if (finished) {
				this.setState(this.getAnimation() - 12, true);
				this.teleportNearPlayer();
			}
			break;
		}
		case 14: case 15: {
			if (finished) {
				this.setState(this.getAnimation() - 14, true);
			}
			break;
		}
		case 16: case 17: {
			if (finished) {
				if (this.stats.hp > 0) {
					this.enraged = true;
					this.setState(this.getAnimation() - 16, true);
					break;
				}
				this.setState(20, true);
			}
			break;
		}
		case 18: case 19: {
			if (finished) {
				this.enraged = false;
				this.teleportNearPlayer();
			}
			break;
		}
		case 20: {
			if (finished) {
				this.handleDeath();
				this.finishAndTrigger(3);
			}
			break;
		}
		default: {
			break;
		}
		}
		// The divisor is drawn anew every tick, so enraged attacks come at irregular intervals
		// rather than on a fixed period.
		if (this.enraged && this.tick % GameCanvas.randomInRange(0, 25, 45) == 0) {
			if (Actor.player.offsetX > this.offsetX) {
				this.setState(3, true);
			}
			else {
				this.setState(2, true);
			}
		}
		this.moveAndCollide();
	}

	/**
	 * Blinks next to the player when the tick divides by a random divisor. A draw below 80 uses
	 * nearDist and the rest use farDist, then a second draw picks the side, and a landing tile of
	 * 3 or -1 flips to the other side. Left of the player gives state 5 and right gives 4, so a
	 * player at x 300 with nearDist 70 puts it at 230 or 370.
	 */
	private void teleportNearPlayer() {
		if (this.getTileHere() == 0) {
			return;
		}
		if (this.tick % GameCanvas.randomInRange(0, 30, 50) == 0) {
			// 根据概率随机到近,否则远
			int distance = (GameCanvas.randomInRange(0, 0, 100) < 80) ? this.nearDist : this.farDist;
			if (GameCanvas.randomInRange(0, 0, 100) < 50) {
				this.offsetX = Actor.player.offsetX - distance;
				if (this.getTileHere() == 3 || this.getTileHere() == -1) {
					this.offsetX = Actor.player.offsetX + distance;
					this.setState(4, true);
					return;
				}
				this.setState(5, true);
				return;
			}
			this.offsetX = Actor.player.offsetX + distance;
			if (this.getTileHere() != 3 && this.getTileHere() != -1) {
				this.setState(4, true);
				return;
			}
			this.offsetX = Actor.player.offsetX - distance;
			this.setState(5, true);
		}
	}

	/**
	 * From state 0 or 1, adds 14 when the player is within nearDist by 100, otherwise adds 12.
	 */
	private void tryShootRange() {
		if (this.getTileHere() == 0) {
			return;
		}
		if (this.isNear(Actor.player, this.nearDist, 100)) {
			this.setState(this.getAnimation() + 14, true);
			return;
		}
		this.setState(this.getAnimation() + 12, true);
	}

	private void turnToPlayer() {
		if (this.getTileHere() == 0) {
			return;
		}
		if (Actor.player.offsetX > this.offsetX) {
			this.setState(1, true);
			return;
		}
		this.setState(0, true);
	}

	/**
	 * Kind 13 enters hurt state 4 on hits, and state 0 picks an action. State 2 leads to state 5,
	 * which locks input, and locked input lets kind-3 actors run until they report spawnDone.
	 * Death is checked every tick.
	 */
	private void updateRangedAI() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				this.setState(4, true);
				this.takeHit();
			}
			this.attacker = null;
			this.wasHit = false;
		}
		switch (this.getAnimation()) {
		case 0: {
			this.pickRangedAction();
			break;
		}
		case 1:
		case 3: {
			if (finished) {
				this.setState(0, true);
			}
			break;
		}
		case 2: {
			if (finished) {
				this.setState(5, true);
			}
			break;
		}
		case 4: {
			if (finished) {
				this.setState(0, true);
			}
			break;
		}
		case 5: {
			if (GameCanvas.spawnDone) {
				this.setState(this.getAnimation() - 5, true);
				GameCanvas.spawnDone = false;
				break;
			}
			GameCanvas.inputLocked = true;
			break;
		}
		default: {
			break;
		}
		}
		if (this.stats.hp <= 0) {
			this.handleDeath();
			this.finishAndTrigger(3);
		}
	}

	/**
	 * Uses separate draws: a close player gives 3; otherwise a draw below 20 gives 1, then a draw
	 * above 70 gives 2, and if neither hits it stays in 0.
	 */
	private void pickRangedAction() {
		if (this.isNear(Actor.player, 60, 100)) {
			this.setState(3, true);
			return;
		}
		if (GameCanvas.randomInRange(0, 0, 100) < 20) {
			this.setState(1, true);
			return;
		}
		if (GameCanvas.randomInRange(0, 0, 100) > 70) {
			this.setState(2, true);
		}
	}

	/**
	 * Kind 3: state 0 places the unit and waits for ground, and state 1 counts landing rounds.
	 */
	private void updateIdleStance() {
		this.detectHit();
		switch (this.getAnimation()) {
		case 0:
			this.idleSpawn();
			break;
		case 1:
			this.updateSpawnAI();
			break;
		default:
			break;
		}
		this.moveAndCollide();
	}

	/**
	 * The first call of each round places the unit at the player's x and at y 106. It waits until
	 * the tile underfoot is 1 or 2 or the next step is tile 3, falling with gravity 3 over tiles 3
	 * or -1.
	 */
	private void idleSpawn() {
		this.setFlag(16, false);
		if (!this.spawned) {
			this.offsetX = Actor.player.offsetX;
			this.offsetY = 106;
			this.spawned = true;
		}
		if (this.getTileHere() != 2 && this.getTileHere() != 1
				&& this.probeFloorTile() != 3) {
			if (this.getTileHere() == 3 || this.getTileHere() == -1) {
				this.gravity = 3;
			}
			return;
		}
		this.setState(1, true);
	}

	/**
	 * Each finished landing hides the unit, and rounds repeat while roundCount is below 2:
	 * starting from 0 gives three landings, and from the -1 left afterwards gives four. The last
	 * round unlocks input and sets spawnDone for the summoner.
	 */
	private void updateSpawnAI() {
		if (finished) {
			this.setFlag(16, true);
			if (this.roundCount < 2) {
				++this.roundCount;
				this.spawned = false;
				this.setState(0, true);
				return;
			}
			this.roundCount = -1;
			GameCanvas.inputLocked = false;
			GameCanvas.spawnDone = true;
		}
	}

	/**
	 * Kinds 16 to 18 and 62 to 67 react to a hit only in idle state 0 and take no damage. They go
	 * 1/2 to 3/4 and then mark effects and start link 1.
	 */
	private void updateAdvancedAI() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0 && this.getAnimation() == 0) {
				if (this.attacker.offsetX > this.offsetX) {
					this.setState(2, true);
				} else {
					this.setState(1, true);
				}
			}
			this.attacker = null;
			this.wasHit = false;
		}
		switch (this.getAnimation()) {
		case 1: case 2: {
			if (finished) {
				this.setState(this.getAnimation() + 2, true);
			}
			break;
		}
		case 3: case 4: {
			if (finished) {
				this.markEffectPosition();
				this.finishAndTrigger(1);
			}
			break;
		}
		default: {
			break;
		}
		}
		this.moveAndCollide();
	}

	/**
	 * Kind 24 takes two hits. From 0 or 1 a hit leads through a transition into 2 or 3, and a hit
	 * there leads to 8 to 11, which end with the death effect and link 1.
	 */
	private void updateJumpAI() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (this.getAnimation() == 0) {
					if (this.attacker.offsetX > this.offsetX) {
						this.setState(6, true);
					} else {
						this.setState(4, true);
					}
				}
				if (this.getAnimation() == 1) {
					if (this.attacker.offsetX > this.offsetX) {
						this.setState(5, true);
					} else {
						this.setState(7, true);
					}
				}
				if (this.getAnimation() == 2) {
					if (this.attacker.offsetX > this.offsetX) {
						this.setState(10, true);
					} else {
						this.setState(8, true);
					}
				}
				if (this.getAnimation() == 3) {
					if (this.attacker.offsetX > this.offsetX) {
						this.setState(9, true);
					} else {
						this.setState(11, true);
					}
				}
			}
			this.attacker = null;
			this.wasHit = false;
		}
		switch (this.getAnimation()) {
		case 4: case 6: {
			if (finished) {
				this.setState(2, true);
			}
			break;
		}
		case 5: case 7: {
			if (finished) {
				this.setState(3, true);
			}
			break;
		}
		case 8: case 9: case 10: case 11: {
			if (finished) {
				this.markEffectPosition();
				this.spawnDeathEffect();
				this.finishAndTrigger(1);
			}
			break;
		}
		default: {
			break;
		}
		}
		this.moveAndCollide();
	}

	private void updateBlockAI() {
		this.detectHit();
	}

	/**
	 * Kind 19: near the player (30 by 10), state 4 restarts at 1, which leads to 2. Away from the
	 * player, state 2 moves to 3 and at once to 4.
	 */
	private void updateHitState() {
		this.detectHit();
		switch (this.getAnimation()) {
		case 1: {
			if (finished) {
				this.setState(2, true);
			}
			break;
		}
		case 2: case 4: {
			this.checkPlayerRange();
			break;
		}
		case 3: {
			this.setState(4, true);
			break;
		}
		default: {
			break;
		}
		}
		this.moveAndCollide();
	}

	private void checkPlayerRange() {
		if (this.isNear(Actor.player, 30, 10)) {
			if (this.getAnimation() == 4) {
				this.setState(1, true);
			}
		}
		else if (this.getAnimation() == 2) {
			this.setState(3, true);
		}
	}

	/**
	 * Kind 20 loops 0, 3, 1, 2. The ends of 0 and 1 also suspend it, so the loop waits there until
	 * another actor starts it again.
	 */
	private void updateStrikeAI() {
		switch (this.getAnimation()) {
		case 0: {
			if (finished) {
				this.setState(3, true);
				this.setFlag(8, true);
			}
			break;
		}
		case 1: {
			if (finished) {
				this.setState(2, true);
				this.setFlag(8, true);
				return;
			}
			break;
		}
		case 2: {
			if (finished) {
				this.setState(0, true);
				return;
			}
			break;
		}
		case 3: {
			this.setState(1, true);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Kind 26: state 0 rolls a reward state from 1 to 5 through independent draws, where a later
	 * branch overrides an earlier one, and moves to the effect mark. If no branch hits it stays in
	 * 0 and rolls again next tick. States 1 to 5 and 9 wait for the player to touch them, and 6
	 * follows the player and hides at its end.
	 */
	private void updateChest() {
		switch (this.getAnimation()) {
		case 0: {
			int randomState = 0;
			if (GameCanvas.randomInRange(0, 0, 100) < 10) {
				randomState = 1;
			}
			if (GameCanvas.randomInRange(0, 0, 100) > 10
					&& GameCanvas.randomInRange(0, 0, 100) < 20) {
				randomState = 2;
			}
			if (GameCanvas.randomInRange(0, 0, 100) > 20
					&& GameCanvas.randomInRange(0, 0, 100) < 55) {
				randomState = 3;
			}
			if (GameCanvas.randomInRange(0, 0, 100) > 55
					&& GameCanvas.randomInRange(0, 0, 100) < 75) {
				randomState = 4;
			}
			if (GameCanvas.randomInRange(0, 0, 100) > 75
					&& GameCanvas.randomInRange(0, 0, 100) < 100) {
				randomState = 5;
			}
			this.setState(randomState, true);
			this.moveToEffectMark();
			break;
		}
		case 1: {
			this.openOnTouch();
			break;
		}
		case 2: {
			this.openOnTouch();
			break;
		}
		case 3: {
			this.openOnTouch();
			break;
		}
		case 4: {
			this.openOnTouch();
			break;
		}
		case 5: {
			this.openOnTouch();
			break;
		}
		case 6: {
			this.offsetX = Actor.player.offsetX;
			this.offsetY = Actor.player.offsetY - 65;
			if (finished) {
				this.setFlag(16, true);
				this.setFlag(8, true);
			}
			break;
		}
		case 9: {
			this.openOnTouch();
			break;
		}
		default: {
			break;
		}
		}
		this.moveAndCollide();
	}

	private void moveToEffectMark() {
		this.offsetX = GameCanvas.effectMarkX;
		this.offsetY = GameCanvas.effectMarkY - 45;
	}

	/**
	 * A touch completes the drop by suspending it and starting link 1.
	 */
	private void openOnTouch() {
		if (this.overlaps(this.computeWorldBox(), Actor.player.computeWorldBox()) &&
				(this.getAnimation() == 1 || this.getAnimation() == 2 || this.getAnimation() == 3
					|| this.getAnimation() == 4 || this.getAnimation() == 5 || this.getAnimation() == 9)) {
			this.finishAndTrigger(1);
		}
	}

	/**
	 * Orbs fan out from the effect mark: two orbs start at (x, y - 60) with step 8 and (x - 15, y
	 * - 75) with step 4.
	 */
	private static void spawnParticles(int count) {
		for (int i = 0; i < count; i++) {
			final Particle particle = new Particle();
			particle.x = GameCanvas.effectMarkX - i * 15;
			particle.y = GameCanvas.effectMarkY - 60 - i * 15;
			particle.stepX = 8 - i * 4;
			particle.stepY = 8 - i * 4;
			GameCanvas.orbs.addElement(particle);
		}
	}

	/**
	 * Kind 37 alternates 0 and 1 until the player is within 50 by 100. It then launches from 0
	 * with velX -6 or from 1 with +6, changing y by -7 per tick, and is hidden once y falls below
	 * -20. It moves without any tile checks.
	 */
	private void updateProjectile() {
		switch (this.getAnimation()) {
		case 0: {
			if (finished) {
				this.setState(1, true);
			}
			if (this.isNear(Actor.player, 50, 100)) {
				this.setState(2, true);
			}
			break;
		}
		case 1: {
			if (finished) {
				this.setState(0, true);
			}
			if (this.isNear(Actor.player, 50, 100)) {
				this.setState(3, true);
			}
			break;
		}
		case 2: {
			this.velX = -6;
			this.biasY = -3;
			this.velY = -4;
			break;
		}
		case 3: {
			this.velX = 6;
			this.biasY = -3;
			this.velY = -4;
			break;
		}
		default:
			break;
		}

		// 超出范围后移除
		if (this.offsetY < -20) {
			this.setFlag(8, true);
			this.setFlag(16, true);
		}

		this.velX += this.driftX;
		this.offsetX += this.velX;
		this.offsetY += this.velY + this.biasY;
	}

	/**
	 * Kind 38 survives one hit through states 3/4, while 48 and 49 are destroyed at the end of
	 * their first hit. Destruction marks effects, releases orbs and starts link 2; no damage or
	 * exp is applied.
	 */
	private void updateDashAI() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (this.attacker.offsetX > this.offsetX) {
					this.setState(2, true);
				}
				else {
					this.setState(1, true);
				}
			}
			this.wasHit = false;
			this.attacker = null;
		}
		switch (this.getAnimation()) {
		case 1: case 2: {
			if (finished) {
				switch (this.kind) {
				case 38: {
					this.setState(this.getAnimation() + 2, true);
					break;
				}
				case 48: {
					this.markEffectPosition();
					this.spawnDeathEffect();
					this.finishAndTrigger(2);
					break;
				}
				case 49: {
					this.markEffectPosition();
					this.spawnDeathEffect();
					this.finishAndTrigger(2);
					break;
				}
				default:
					break;
				}
			}
			break;
		}
		case 3: case 4: {
			if (finished) {
				this.markEffectPosition();
				this.spawnDeathEffect();
				this.finishAndTrigger(2);
			}
			break;
		}
		default: {
			break;
		}
		}
		this.moveAndCollide();
	}

	/**
	 * Pushes the player out of this body box sideways. Only a player inside the box, with the
	 * vertical range shifted 16 down, counts. Only a player within 16 of either side of offsetX ±
	 * half the box width is moved; a player in the middle stays.
	 */
	private void blockPlayerWall() {
		if (Actor.player.offsetY <= this.computeBodyBox()[1] + 16
				|| Actor.player.offsetY >= this.computeBodyBox()[3] + 16
				|| Actor.player.offsetX <= this.computeBodyBox()[0]
				|| Actor.player.offsetX >= this.computeBodyBox()[2]) {
			return;
		}
		if (Actor.player.offsetX < this.offsetX - (this.computeBodyBox()[2] - this.computeBodyBox()[0]) / 2 + 16) {
			Actor.player.offsetX = this.computeBodyBox()[0];
		}
		else if (Actor.player.offsetX > this.offsetX + (this.computeBodyBox()[2] - this.computeBodyBox()[0]) / 2 - 16) {
			Actor.player.offsetX = this.computeBodyBox()[2];
		}
	}

	// 角色站到平台上
	private void handlePlatformRide() {
		// Landing needs the player within 16 of the top edge in fall animation 4, 5 or 19; it
		// grounds both actors and snaps the player to the top. An idle or walking player inside
		// the box is also held on top. Leaving the box sideways or vertically ungrounds both.
		if (!this.grounded) {
			if (Actor.player.offsetY >= this.computeBodyBox()[1]
					&& Actor.player.offsetY < this.computeBodyBox()[3] + 16
					&& Actor.player.offsetX > this.computeBodyBox()[0]
					&& Actor.player.offsetX < this.computeBodyBox()[2]) {
				if (Actor.player.offsetY >= this.computeBodyBox()[1]
						&& Actor.player.offsetY <= this.computeBodyBox()[1] + 16
						&& (Actor.player.getAnimation() == 5
							|| Actor.player.getAnimation() == 4
							|| Actor.player.getAnimation() == 19)) {
					Actor.player.grounded = true;
					this.grounded = true;
					Actor.player.offsetY = this.computeBodyBox()[1];
					Actor.player.setState(6, true);
				}
				if (Actor.player.getAnimation() == 0 || Actor.player.getAnimation() == 1) {
					Actor.player.offsetY = this.computeBodyBox()[1];
				}
			}
		}

		if (!this.grounded) {
			return;
		}
		if (Actor.player.offsetX <= this.computeBodyBox()[0]
				|| Actor.player.offsetX >= this.computeBodyBox()[2]) {
			Actor.player.grounded = false;
			this.grounded = false;
		}
		if (Actor.player.offsetY < this.computeBodyBox()[1]
				|| Actor.player.offsetY >= this.computeBodyBox()[3] + 16) {
			Actor.player.grounded = false;
			this.grounded = false;
		}
	}

	/**
	 * Kind 52 loops 0, 1, 2; the end of 1 suspends it until it is started again.
	 */
	private void updateChargeAI() {
		switch (this.getAnimation()) {
		case 0: {
			if (finished) {
				this.setState(1, true);
			}
			break;
		}
		case 1: {
			if (finished) {
				this.setState(2, true);
				this.setFlag(8, true);
			}
			break;
		}
		case 2: {
			this.setState(0, true);
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	/**
	 * Kind 45: hurt states 4/5 apply damage. Survivors return to 2/3, while a killed one picks
	 * among three death animations by adding 2, 4 or 6. It hides once x leaves the range 0 to
	 * mapPixelWidth, and returns from 2/3 to 0/1 when the player is within 240 by 320.
	 */
	private void updateFlyerAI() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (this.attacker.offsetX > this.offsetX) {
					this.setState(5, true);
				}
				else {
					this.setState(4, true);
				}
				this.takeHit();
			}
			this.wasHit = false;
			this.attacker = null;
		}
		switch (this.getAnimation()) {
		case 0:
		case 1: {
			if (finished) {
				this.setState(this.getAnimation() + 2, true);
			}
			if (this.offsetX >= 0 && this.offsetX <= GameCanvas.mapPixelWidth) {
				break;
			}
			this.setFlag(16, true);
			break;
		}
		case 2:
		case 3: {
			if (this.isNear(Actor.player, 240, 320)) {
				this.setState(this.getAnimation() - 2, true);
			}
			break;
		}
		case 4:
		case 5: {
			this.markEffectPosition();
			if (finished) {
				if (this.stats.hp > 0) {
					this.setState(this.getAnimation() - 2, true);
					break;
				}
				this.setState(this.getAnimation() + GameCanvas.randomInRange(0, 100, 399) / 100 * 2, true);
			}
			break;
		}
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11: {
			if (finished) {
				this.markEffectPosition();
				this.handleDeath();
				this.finishAndTrigger(3);
			}
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	/**
	 * Kind 47 faces the player and jumps when the player is 91 to 120 away horizontally and within
	 * 320 vertically. When the next step is tile 3, -1, 5 or 6 it picks a random state of the
	 * pair. Hurt states 6/7 return to 0/1 or die through 8/9.
	 */
	private void updateJumperAI() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (this.attacker.offsetX > this.offsetX) {
					this.setState(7, true);
				}
				else {
					this.setState(6, true);
				}
				this.takeHit();
			}
			this.wasHit = false;
			this.attacker = null;
		}
		switch (this.getAnimation()) {
		case 0:
		case 1: {
			this.faceTowardPlayer();
			break;
		}
		case 2:
		case 3: {
			if (finished && this.isNear(Actor.player, 120, 320) && !this.isNear(Actor.player, 90, 320)) {
				this.faceTowardPlayer();
				this.setState(this.getAnimation() + 2, true);
			}
			if (this.probeFloorTile() != 3 && this.probeFloorTile() != -1
					&& this.probeFloorTile() != 5 && this.probeFloorTile() != 6) {
				break;
			}
			this.setState(this.getAnimation() + GameCanvas.randomInRange(0, 0, 199) / 100, true);
			break;
		}
		case 4:
		case 5: {
			if (finished) {
				this.setState(this.getAnimation() - 2, true);
			}
			break;
		}
		case 6:
		case 7: {
			this.markEffectPosition();
			if (finished) {
				if (this.stats.hp > 0) {
					this.setState(this.getAnimation() - 6, true);
					break;
				}
				this.setState(this.getAnimation() + 2, true);
			}
			break;
		}
		case 8:
		case 9: {
			if (finished) {
				this.markEffectPosition();
				this.handleDeath();
				this.finishAndTrigger(3);
			}
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	/**
	 * Equal x keeps the current state; otherwise it picks 2 when the player is to the left and 3
	 * when to the right.
	 */
	private void faceTowardPlayer() {
		if (Math.abs(this.offsetX - Actor.player.offsetX) > 0) {
			if (this.offsetX > Actor.player.offsetX) {
				this.setState(2, true);
				return;
			}
			this.setState(3, true);
		}
	}

	/**
	 * Kind 44 does not call handleDeath. At zero hit points it rests in 12/13 while blockTimer
	 * counts up to a random 100 to 150, then 10/11 refill its hit points and return to idle.
	 * Within 40 by 50 it attacks every eighth tick, otherwise it walks. blockTimer is a GameCanvas
	 * global, so resting guards advance it together.
	 */
	private void updateGuardAI() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (this.attacker.offsetX > this.offsetX) {
					this.setState(7, true);
				}
				else {
					this.setState(6, true);
				}
				this.takeHit();
			}
			this.wasHit = false;
			this.attacker = null;
		}
		switch (this.getAnimation()) {
		case 0:
		case 1: {
			if (this.isNear(Actor.player, 40, 50)) {
				++this.tick;
				if (this.tick % 8 == 0) {
					this.setState(this.getAnimation() + 4, true);
				}
				break;
			}
			if (this.getTileHere() != 0) {
				this.setState(this.getAnimation() + 2, true);
				if (this.probeFloorTile() != 3 && this.probeFloorTile() != -1
						&& this.probeFloorTile() != 5 && this.probeFloorTile() != 6) {
					break;
				}
				this.setState(this.getAnimation() + GameCanvas.randomInRange(0, 0, 199) / 100, true);
			}
			break;
		}
		case 2:
		case 3: {
			if (finished) {
				this.setState(this.getAnimation() - 2, true);
			}
			break;
		}
		case 4:
		case 5: {
			if (finished) {
				this.setState(this.getAnimation() - 4, true);
			}
			break;
		}
		case 6:
		case 7: {
			this.markEffectPosition();
			if (finished) {
				if (this.stats.hp > 0) {
					this.setState(this.getAnimation() - 6, true);
					break;
				}
				this.setState(this.getAnimation() + 2, true);
			}
			break;
		}
		case 8:
		case 9: {
			if (finished) {
				this.setState(this.getAnimation() + 4, true);
				GameCanvas.blockTimer = 0;
			}
			break;
		}
		case 10:
		case 11: {
			if (finished) {
				this.stats.hp = this.stats.maxHp;
				this.setState(this.getAnimation() - 10, true);
			}
			break;
		}
		case 12:
		case 13: {
			++GameCanvas.blockTimer;
			if (finished && GameCanvas.blockTimer >= GameCanvas.randomInRange(0, 100, 150)) {
				this.setState(this.getAnimation() - 2, true);
			}
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	/**
	 * Builds a travel window centred on the start from the clipBox width and height. The longer
	 * axis becomes the travel axis, and the platform starts at its left or top end. A width of 200
	 * and height of 20 give a run from offsetX - 100 to offsetX + 100 starting at the left; equal
	 * sides give no travel.
	 */
	private void initBounds() {
		this.areaW = Math.abs(this.clipBox[2] - this.clipBox[0]);
		this.areaH = Math.abs(this.clipBox[3] - this.clipBox[1]);
		this.areaLeft = this.offsetX - this.areaW / 2;
		this.areaRight = this.offsetX + this.areaW / 2;
		this.areaTop = this.offsetY - this.areaH / 2;
		this.areaBottom = this.offsetY + this.areaH / 2;
		if (this.areaW < this.areaH) {
			this.offsetY = this.areaTop;
		}
		else if (this.areaW > this.areaH) {
			this.offsetX = this.areaLeft;
		}
	}

	/**
	 * Moves 2 pixels per tick and reverses on exact arrival. Both ends come from the same half
	 * extent, so the run length is even and, with no other motion, 2-pixel steps land on the ends
	 * exactly. A grounded platform carries the player by the same 2 pixels on horizontal runs
	 * only.
	 */
	private void updateMovingPlatform() {
		switch (this.getAnimation()) {
		case 0: {
			if (finished) {
				this.setState(0, true);
			}
			break;
		}
		case 1: {
			if (finished) {
				this.setState(1, true);
			}
			break;
		}
		default:
			break;
		}
		// 在活动范围内往返移动
		if (this.areaW < this.areaH) {
			if (this.offsetY >= this.areaTop && !this.moveReverse) {
				this.offsetY += 2;
				if (this.offsetY == this.areaBottom) {
					this.moveReverse = true;
				}
			}
			else if (this.offsetY <= this.areaBottom && this.moveReverse) {
				this.offsetY -= 2;
				if (this.offsetY == this.areaTop) {
					this.moveReverse = false;
				}
			}
		}
		if (this.areaW > this.areaH) {
			if (this.offsetX >= this.areaLeft && !this.moveReverse) {
				this.offsetX += 2;
				if (this.grounded) {
					Actor.player.offsetX += 2;
				}
				if (this.offsetX == this.areaRight) {
					this.moveReverse = true;
				}
			}
			else if (this.offsetX <= this.areaRight && this.moveReverse) {
				this.offsetX -= 2;
				if (this.grounded) {
					Actor.player.offsetX -= 2;
				}
				if (this.offsetX == this.areaLeft) {
					this.moveReverse = false;
				}
			}
		}
		this.moveAndCollide();
	}

	/**
	 * Kind 51 measures the player from offsetX + 130. When its idle animation ends with the player
	 * within 150, it attacks at random ticks: closer than 90 it draws a state from 1 to 4, and
	 * farther away from 2 to 4. It does not call moveAndCollide.
	 */
	private void updateBossAI() {
		++this.tick;
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				this.setState(4, true);
				this.takeHit();
			}
			this.attacker = null;
			this.wasHit = false;
		}
		switch (this.getAnimation()) {
		case 0: {
			if (finished && Math.abs(this.offsetX + 130 - Actor.player.offsetX) < 150) {
				if (Math.abs(this.offsetX + 130 - Actor.player.offsetX) < 90) {
					if (this.tick % GameCanvas.randomInRange(0, 2, 7) == 0) {
						this.setState(0 + GameCanvas.randomInRange(0, 1, 4), true);
						return;
					}
					break;
				}
				if (Math.abs(this.offsetX + 130 - Actor.player.offsetX) >= 90
						&& this.tick % GameCanvas.randomInRange(0, 4, 8) == 0) {
					this.setState(0 + GameCanvas.randomInRange(0, 2, 4), true);
					return;
				}
			}
			break;
		}
		case 1:
		case 2:
		case 3: {
			// Attacks 1 to 3 shake the screen on frame 21.
			if (this.getFrame() == 21) {
				GameCanvas.shakeScreen(3);
			}
			if (finished) {
				this.setState(0, true);
				return;
			}
			break;
		}
		case 4: {
			this.markEffectPosition();
			if (finished) {
				if (this.stats.hp > 0) {
					this.setState(0, true);
					return;
				}
				this.setState(5, true);
				return;
			}
			break;
		}
		case 5: {
			if (finished) {
				this.handleDeath();
				this.finishAndTrigger(3);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Kind 60 breaks only under weapon 1's attacks 11 to 13, and kind 61 only under weapon 2's
	 * attacks 14 and 15; other hits play state 2. Breaking marks effects, releases orbs and starts
	 * link 2.
	 */
	private void updateTrainingDummy() {
		this.detectHit();
		if (this.wasHit) {
			if ((this.attacker.frames.traits & 0x4) == 0x0) {
				if (GameCanvas.weapon == 1
						&& (this.attacker.getAnimation() == 11 || this.attacker.getAnimation() == 12 || this.attacker.getAnimation() == 13)
						&& this.kind == 60) {
					this.setState(3, true);
				} else if (GameCanvas.weapon == 2
						&& (this.attacker.getAnimation() == 14 || this.attacker.getAnimation() == 15)
						&& this.kind == 61) {
					this.setState(3, true);
				} else {
					this.setState(2, true);
				}
			}
			this.attacker = null;
			this.wasHit = false;
		}
		switch (this.getAnimation()) {
		case 0: {
			if (finished) {
				this.setState(1, true);
			}
			break;
		}
		case 2: {
			if (finished) {
				this.setState(1, true);
			}
			break;
		}
		case 3: {
			if (finished) {
				this.markEffectPosition();
				this.spawnDeathEffect();
				this.finishAndTrigger(2);
			}
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	/**
	 * Kind 58: state 0 places the effect by variant (1 at the effect mark, 2 and 3 relative to the
	 * player) and switches to the state equal to variant, so variant 0 stays in 0. The end of 1, 2
	 * or 3 hides and suspends it and resets it to 0.
	 */
	private void updateEffect() {
		switch (this.getAnimation()) {
		case 0: {
			switch (this.variant) {
			case 1:
				this.offsetX = GameCanvas.effectMarkX;
				this.offsetY = GameCanvas.effectMarkY - 45;
				break;
			case 2:
				this.offsetX = Actor.player.offsetX;
				this.offsetY = Actor.player.offsetY - 45;
				break;
			case 3:
				this.offsetX = Actor.player.offsetX;
				this.offsetY = Actor.player.offsetY + 1;
				break;
			default:
				break;
			}
			this.setState(this.variant, true);
			return;
		}
		case 1: {
			if (finished) {
				this.setFlag(16, true);
				this.setFlag(8, true);
				this.setState(0, true);
				return;
			}
			break;
		}
		case 2: {
			if (finished) {
				this.setFlag(16, true);
				this.setFlag(8, true);
				this.setState(0, true);
				return;
			}
			break;
		}
		case 3: {
			if (finished) {
				this.setFlag(16, true);
				this.setFlag(8, true);
				this.setState(0, true);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Newton's method starting from value / 2. It stops when the square is within 1 of value or
	 * the guess stops changing, so 0 returns 0 at once and 2500 converges toward 50.
	 */
	private static float sqrt(float value) {
		float guess = value / 2.0f;
		float previous = 0.0f;
		while (Math.abs(guess * guess - value) > 1.0f && previous != guess) {
			previous = guess;
			guess = (guess + value / guess) / 2.0f;
		}
		return guess;
	}

	/**
	 * Actors with flag 16 or 64 draw nothing. Flags 1 and 2 are passed as the draw call's two
	 * boolean arguments.
	 */
	public final void draw(Graphics g) {
		if (hasFlag(80)) {
			return;
		}
		// The kind-36 actor draws each orb with its own frame and flies it toward the kind-10
		// actor by the orb's per-axis step; an orb at x 200 with step 8 and a target at 100 moves
		// to 192. Within 10 pixels on both axes the orb is removed, adds 10 weapon exp and shows a
		// banner. The i-- keeps the next orb from being skipped after a removal.
		if (this.kind == 36) {
			final Geometry target = GameCanvas.findObjectByKind(10);
			for (int i = 0; i < GameCanvas.orbs.size(); i++) {
				final Particle particle = (Particle) GameCanvas.orbs.elementAt(i);
				this.draw(g, particle.x - GameCanvas.cameraX, particle.y - GameCanvas.cameraY, this.hasFlag(1), this.hasFlag(2));
				// 向目标飞去
				if (particle.x > target.offsetX) {
					particle.x -= particle.stepX;
				} else if (particle.x < target.offsetX) {
					particle.x += particle.stepX;
				}
				if (particle.y > target.offsetY) {
					particle.y -= particle.stepY;
				}
				else if (particle.y < target.offsetY) {
					particle.y += particle.stepY;
				}
				if (particle.x < target.offsetX + 10 && particle.x > target.offsetX - 10
					&& particle.y < target.offsetY + 10 && particle.y > target.offsetY - 10) {
					GameCanvas.orbs.removeElementAt(i--);
					GameCanvas.weaponTable.addExp(10);
					GameCanvas.showBanner("吸收魔力");
				}
			}
			return;
		}
		this.draw(g, this.offsetX - GameCanvas.cameraX, this.offsetY - GameCanvas.cameraY, this.hasFlag(1), this.hasFlag(2));
	}
}
