package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends Geometry {
	public Actor lastTarget;
	public Actor contact;
	public static int FACE_NONE = 0;
	public static int FACE_INVERT = 1;
	public static int FACE_ALT = 2;
	public static int FACE_LEFT = 4;
	public static int FACE_RIGHT = 8;
	public int kind;
	public int flags = 0;
	public short[] slots;
	public int baseX;
	public int baseY;
	public int slotIndex;
	public int facing;
	public int phase = 1;
	public int lockedIndex = -1;
	public short[] edgeBox = new short[4];
	public short[] attackBox = new short[4];
	public short[] localBox = new short[4];
	public short[] clipBox = new short[4];
	public short[] worldBox = new short[4];
	public int velX;
	public int biasY;
	public int velY;
	public int offsetX;
	public int gravity;
	public int offsetZ;
	public boolean ready = true;
	public boolean attacking;
	public int comboStep;
	public boolean grounded;
	public int tick;
	public int segIndex = 0;
	public boolean engaged;
	public boolean finisher;
	public Stats stats;
	public boolean enraged;
	public int nearDist = 70;
	public int farDist = 120;
	public boolean spawned;
	public int roundCount;
	public int areaW;
	public int areaH;
	public int areaLeft;
	public int areaRight;
	public int areaTop;
	public int areaBottom;
	public boolean moveReverse;
	public Actor held;
	public static Actor player;
	public int variant;
	public Actor leader;

	public final void loadFromData(int slotIndex) {
		this.slotIndex = slotIndex;
		byte[] data = GameCanvas.paletteBytes;
		int pos = GameCanvas.animIds[slotIndex];
		pos += 2;
		kind = data[pos++];
		anim = GameCanvas.anims[kind];
		frameImages = new Image[anim.indices.length];
		for (int i = 0; i < anim.indices.length; i++) {
			frameImages[i] = GameCanvas.animImages[anim.indices[i]];
		}
		byte animIndex = data[pos++];
		flags = GameCanvas.readUnsigned(data, pos, 4);
		pos += 4;
		pos++;
		int count = data[pos++] >> 1;
		posX = GameCanvas.readUnsigned(data, pos, 2);
		baseX = posX;
		pos += 2;
		posZ = GameCanvas.readUnsigned(data, pos, 2);
		posY = posZ;
		baseY = posY;
		pos += 2;
		pos += 16;
		slots = new short[count];
		for (int k = 0; k < count; k++) {
			slots[k] = (short) GameCanvas.readUnsigned(data, pos, 2);
			pos += 2;
		}
		System.arraycopy(GameCanvas.portraitIds, slotIndex << 2, localBox, 0, 4);
		System.arraycopy(GameCanvas.spriteBounds, slotIndex << 2, clipBox, 0, 4);
		lockedIndex = -1;
		super.setAction(animIndex, true, true);
		if ((anim.version & 0x2) != 0) {
			edgeBox[0] = 0;
			edgeBox[1] = 0;
			edgeBox[2] = 1;
			edgeBox[3] = 1;
		}
	}

	public final Actor spawn(int slotIndex, int animIndex, int index) {
		this.slotIndex = slotIndex;
		this.kind = animIndex;
		anim = GameCanvas.anims[animIndex];
		frameImages = new Image[anim.indices.length];
		for (int i = 0; i < anim.indices.length; i++) {
			frameImages[i] = GameCanvas.animImages[anim.indices[i]];
		}
		slots = new short[] {-1, -1, -1, -1};
		localBox = new short[] {-1, -1, -1, -1};
		clipBox = new short[] {-1, -1, -1, -1};
		lockedIndex = -1;
		super.setAction(index, true, true);
		if ((anim.version & 0x2) != 0) {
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
		this.lastTarget = null;
		this.held = null;
		for (int i = 0; i < this.localBox.length; i++) {
			this.localBox[i] = 0;
			this.clipBox[i] = 0;
			this.worldBox[i] = 0;
			this.edgeBox[i] = 0;
			this.attackBox[i] = 0;
		}
		this.slotIndex = 0;
		this.kind = 0;
		this.offsetX = 0;
		this.gravity = 0;
		this.offsetZ = 0;
		this.segIndex = 0;
		this.facing = 0;
		this.flags = 0;
		this.leader = null;
		this.phase = 1;
		this.baseX = 0;
		this.baseY = 0;
		this.slots = null;
		this.lockedIndex = 0;
		this.animDone = false;
		resetAnimation();
		this.anim = null;
		this.frameImages = null;
		this.enabled = true;
		this.alive = false;
		this.posX = 0;
		this.posZ = 0;
		this.posY = 0;
		this.velX = 0;
		this.biasY = 0;
		this.velY = 0;
	}

	public final boolean hasFlag(int mask) {
		return 0 != (this.flags & mask);
	}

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

	private void updateInteraction() {
		if (player.hasFlag(4)) {
			return;
		}
		updateAiAttack();
	}

	private void updateAiAttack() {
		switch (this.getState()) {
		case 0: {
			Actor other;
			if ((other = this.getLinkedActor(0)) == null) {
				other = Actor.player;
			}
			if (this.lockedIndex == -1) {
				Actor other2;
				if (this.overlaps(this.computeWorldBox(), other.computeWorldBox())
						&& (other2 = this.getLinkedActor(1)).hasFlag(8) && this.lockedIndex == -1) {
					if (other2.posY != other2.posZ) {
						other2.posY = this.posZ;
						other2.velX = 0;
					}
					other2.startInteraction();
					this.lockedIndex = other2.slotIndex;
					return;
				}
				break;
			}
			if (this.hasFlag(32) && !this.overlaps(this.computeWorldBox(), other.computeWorldBox())) {
				this.lockedIndex = -1;
				return;
			}
			break;
		}
		case 1: {
			Actor other;
			if ((other = this.getLinkedActor(0)) == null) {
				other = Actor.player;
			}
			if (this.overlaps(this.computeWorldBox(), other.computeWorldBox()) && GameCanvas.isKeyPressedNow(144)) {
				Actor other2;
				if ((other2 = this.getLinkedActor(1)).hasFlag(8) && this.lockedIndex == -1) {
					other2.startInteraction();
					if (other2.posY != other2.posZ) {
						other2.posY = this.posZ;
						other2.velX = 0;
					}
					this.lockedIndex = other2.slotIndex;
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
		case 2: {
			if (this.lockedIndex != this.getState()) {
				this.setFlag(8, true);
				final Actor linkedActor = this.getLinkedActor(1);
				linkedActor.startInteraction();
				this.lockedIndex = -1;
				return;
			}
			break;
		}
		case 3: {
			final Actor linkedActor = this.getLinkedActor(0);
			if (linkedActor != null) {
				if (this.lockedIndex != this.getState()) {
					Actor linkedActor2;
					if ((linkedActor.flags & 1 << this.slots[3]) != 0
							&& (linkedActor2 = this.getLinkedActor(1)) != null) {
						if (linkedActor2.posY != linkedActor2.posZ) {
							linkedActor2.posY = this.posZ;
							linkedActor2.velX = 0;
						}
						linkedActor2.startInteraction();
						this.lockedIndex = this.getState();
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
			Actor other;
			if ((other = this.getLinkedActor(0)) == null) {
				other = Actor.player;
			}
			if (this.overlaps(this.computeWorldBox(), other.computeWorldBox()) && GameCanvas.isKeyPressedNow(65536)) {
				Actor other2;
				if ((other2 = this.getLinkedActor(1)).hasFlag(8) && this.lockedIndex == -1) {
					other2.startInteraction();
					if (other2.posY != other2.posZ) {
						other2.posY = this.posZ;
						other2.velX = 0;
					}
					this.lockedIndex = other2.slotIndex;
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

	private void pushPlayerHorizontal() {
		if (player.posX > this.localBox[0] + this.posX - 30
				&& player.posX < this.localBox[2] + this.posX + 30) {
			if (player.posX < this.localBox[0] + this.posX) {
				player.posX = this.localBox[0] + this.posX;
			} else if (player.posX > this.localBox[2] + this.posX) {
				player.posX = this.localBox[2] + this.posX;
			}
		}
	}

	private void pushPlayerOutside() {
		if (player.posY > this.localBox[1] + this.posY
				&& player.posY < this.localBox[3] + this.posY
				&& player.posX > this.localBox[0] + this.posX
				&& player.posX < this.localBox[2] + this.posX) {
			if (player.posX > this.localBox[0] + this.posX
					&& player.posX < this.localBox[0] + this.posX
						+ (this.localBox[2] - this.localBox[0]) / 2) {
				// 将角色挤出去
				player.posX = this.localBox[0] + this.posX;
			} else if (player.posX < this.localBox[2] + this.posX
					&& player.posX > this.localBox[2] + this.posX
						- (this.localBox[2] - this.localBox[0]) / 2) {
				player.posX = this.localBox[2] + this.posX;
			}
		}
	}

	private void resetRound() {
		this.setFlag(8, false);
		GameCanvas.bitmapReady = true;
		GameCanvas.musicOn = false;
		GameCanvas.sfxOn = false;
		GameCanvas.bitmapCount = 0;
		for (int i = 0; i < GameCanvas.animCount; i++) {
			for (int j = 0; j < GameCanvas.animFrameCount[i]; j++) {
				if (GameCanvas.animFrameSlots[i][j] == this.slotIndex && GameCanvas.bitmapIndex != i) {
					GameCanvas.bitmapIndex = i;
				}
				this.gravity = 0;
				this.velY = 0;
				this.biasY = 0;
				this.velX = 0;
				Actor member;
				(member = GameCanvas.getObject(GameCanvas.animFrameSlots[i][j])).segIndex = 0;
				member.gravity = 0;
				member.velY = 0;
				member.biasY = 0;
				member.velX = 0;
			}
		}
		Actor other;
		if ((other = this.getLinkedActor(0)) != null) {
			GameCanvas.followTarget(other, true);
		}
	}

	private void updateTimeline() {
		if (GameCanvas.musicOn) {
			return;
		}
		if (GameCanvas.sfxOn) {
			while (GameCanvas.bitmapCount < GameCanvas.animFrameIndex[GameCanvas.bitmapIndex]) {
				this.applyFrame(GameCanvas.bitmapCount);
				++GameCanvas.bitmapCount;
			}
			GameCanvas.followTarget(this, true);
		} else {
			this.applyFrame(GameCanvas.bitmapCount);
			++GameCanvas.bitmapCount;
		}
		// 确定动作是否结束
		if (GameCanvas.bitmapCount >= GameCanvas.animFrameIndex[GameCanvas.bitmapIndex]) {
			this.setFlag(8, true);
			GameCanvas.bitmapReady = false;
			GameCanvas.sfxOn = false;
			this.biasY = 0;
			this.velX = 0;
			Actor other;
			if ((other = this.getLinkedActor(1)) != null) {
				other.startInteraction();
				this.setFlag(8, true);
			}
		}
		// 强制跳过动作
		if (GameCanvas.isKeyPressedNow(64)) {
			GameCanvas.sfxOn = true;
		}
	}

	private void applyFrame(int frame) {
		for (int i = 0; i < GameCanvas.animFrameCount[GameCanvas.bitmapIndex]; i++) {
			final short n;
			final Actor object;
			if ((object = GameCanvas.getObject(n = GameCanvas.animFrameSlots[GameCanvas.bitmapIndex][i])) != null) {
				object.resetFrame();
				final byte[] array;
				// 每段关键帧占10字节
				final int n2 = (array = GameCanvas.animFrameData[GameCanvas.bitmapIndex][i]).length / 10;
				while (true) {
					final int n3 = object.segIndex * 10;
					if (frame == GameCanvas.readShort2(array, n3 + 0)) {
						final byte b = GameCanvas.readByte(array, n3 + 9);
						object.setFlag(1, (b & 1) != 0);
						object.setFlag(16, (b & 2) != 0);
						object.setAction(GameCanvas.readShort2(array, n3 + 2), true, true);
						object.posX = GameCanvas.readShort2(array, n3 + 5);
						object.posY = GameCanvas.readShort2(array, n3 + 7);
						object.posZ = object.posY;
					} else if (frame <= GameCanvas.readShort2(array, array.length - 10 + 0)
							&& (frame <= GameCanvas.readShort2(array, n3 + 0)
								|| frame >= GameCanvas.readShort2(array, n3 + 0 + 10))) {
						if (frame >= GameCanvas.readShort2(array, n3 + 0 + 10)) {
							++object.segIndex;
						}
						continue;
					}
					// 在两个关键帧之间插值
					if (object.segIndex < n2 - 1) {
						final short n5 = GameCanvas.readShort2(array, n3 + 5 + 10);
						final short n6 = GameCanvas.readShort2(array, n3 + 7 + 10);
						final int n7 = GameCanvas.readShort2(array, n3 + 0 + 10) - GameCanvas.readShort2(array, n3 + 0);
						final short n8 = GameCanvas.readShort2(array, n3 + 5);
						final short n9 = GameCanvas.readShort2(array, n3 + 7);
						final int n10 = (n5 - n8) / n7;	// 步长
						final int n11 = (n6 - n9) / n7;	// 步长
						object.posX += n10;
						object.posY += n11;
						object.posZ = n9;
						if (object == this) {
							this.velX = n10;
							this.biasY = n11;
						}
					}
					break;
				}
			}
		}
	}

	private void enterStage() {
		if (GameCanvas.endingOn) {
			return;
		}
		this.setFlag(8, false);
		GameCanvas.endingOn = true;
		GameCanvas.hoveredSlot = 0;
		for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
			if (GameCanvas.scriptIds[i] == this.slotIndex) {
				GameCanvas.hoveredItem = i;
				break;
			}
		}
		if (GameCanvas.hoveredItem >= 0) {
			GameCanvas.startScript(GameCanvas.hoveredItem);
		}
	}

	private void exitStage() {
		GameCanvas.runCurrent();
		if (!GameCanvas.endingOn) {
			Actor other;
			if ((other = this.getLinkedActor(0)) == null) {
				other = Actor.player;
			}
			if (other != Actor.player) {
				other.startInteraction();
			}
			this.lockedIndex = -1;
			this.setFlag(8, true);
		}
	}

	public final void triggerLinked(int objectId) {
		this.setFlag(8, true);
		for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
			if (GameCanvas.scriptIds[i] == objectId) {
				GameCanvas.hoveredItem = i;
				break;
			}
		}
		Actor linked;
		(linked = GameCanvas.getObject(objectId)).startInteraction();
		GameCanvas.endingOn = true;
		GameCanvas.hoveredSlot = 0;
		this.lockedIndex = linked.slotIndex;
		if (GameCanvas.hoveredItem >= 0) {
			GameCanvas.startScript(GameCanvas.hoveredItem);
		}
	}

	private short[] computeWorldBox() {
		this.worldBox[0] = (short)(this.localBox[0] + this.posX);
		this.worldBox[1] = (short)(this.localBox[1] + this.posY);
		this.worldBox[2] = (short)(this.localBox[2] + this.posX);
		this.worldBox[3] = (short)(this.localBox[3] + this.posY);
		return this.worldBox;
	}

	private short[] computeAttackBox() {
		this.attackBox[0] = (short)(this.anim.getBoxCoord(this.getFrame(), 0, false) + this.posX);
		this.attackBox[1] = (short)(this.anim.getBoxCoord(this.getFrame(), 1, false) + this.posY);
		if (this.hasFlag(1)) {
			this.attackBox[2] = (short)(this.anim.getBoxCoord(this.getFrame(), 3, false) + this.posX);
			this.attackBox[3] = (short)(this.anim.getBoxCoord(this.getFrame(), 2, false) + this.posY);
		}
		else {
			this.attackBox[2] = (short)(this.anim.getBoxCoord(this.getFrame(), 2, false) + this.posX);
			this.attackBox[3] = (short)(this.anim.getBoxCoord(this.getFrame(), 3, false) + this.posY);
		}
		return this.attackBox;
	}

	public final boolean overlaps(final short[] array, final short[] array2) {
		return this.overlapsRect(array[0], array[1], array[2], array[3], array2[0], array2[1], array2[2], array2[3]);
	}

	private boolean isNear(Geometry other, int width, int height) {
		int dX = Math.abs(other.posX - this.posX);
		int dY = Math.abs(other.posY - this.posY);
		if (dY <= height && dX <= width) {
			return true;
		}
		return false;
	}

	private static int isWalkable(int x, int y) {
		if (GameCanvas.isRawLoaded) {
			return GameCanvas.tileAt(x, y, 3, true, false);
		} else {
			return GameCanvas.tileAt(x, y, 3, false, false);
		}
	}

	public final void setState(int index, boolean force) {
		if (GameCanvas.isRawLoaded) {
			if ((this.facing & FACE_ALT) != 0) {
				index |= 1;
			}
			super.setAction(index, force, true);
			if (!(!force && this.getState() == index)) {
				if (this.facing != 0) {
					this.setFlag(1, (this.facing & FACE_RIGHT) != 0);
				}
				this.applyFrameData();
			}
		} else {
			super.setAction(index, force, true);
			if (!(!force && this.getState() == index)) {
				this.setFlag(1, (this.facing & FACE_LEFT) != 0);
				this.applyFrameData();
			}
		}
	}

	private void applyFrameData() {
		final byte[] flags = this.anim.flags;
		final int n = this.getState() * 5;
		final byte b;
		if (((b = flags[n + 0]) & 1) != 0x0) {
			this.velX = flags[n + 1];
			if (this.hasFlag(1)) {
				this.velX = -this.velX;
			}
		}
		if ((b & 2) != 0x0) {
			this.biasY = flags[n + 2];
		}
		if ((b & 4) != 0x0) {
			this.velY = flags[n + 3];
		}
		if ((b & 8) != 0x0) {
			this.gravity = flags[n + 4];
		}
		if (!GameCanvas.isRawLoaded && (this.facing & FACE_INVERT) != 0x0) {
			if ((b & 2) != 0x0) {
				this.biasY = -this.biasY;
			}
			if ((b & 8) != 0x0) {
				this.gravity = -this.gravity;
			}
		}
	}

	/**
	 * @param index 第index个子对象
	 * @return 子对象, 未设置时为null
	 */
	private Actor getLinkedActor(int index) {
		index = this.slots[index];
		if (index >= 0) {
			return GameCanvas.actorCache[index];
		}
		return null;
	}

	private void moveAndCollide() {
		final int startX = this.posX;
		final int startZ = this.posZ;
		int x = this.velX;
		int vy = this.velY;
		int z = this.biasY;
		int offX = this.offsetX;
		int offZ = this.offsetZ;
		int offGrv = this.gravity;
		int nextX = this.posX + x + offX;
		int nextY = this.posY + vy + offGrv;
		int nextZ = this.posZ + z + offZ;
		int tileY = nextY / GameCanvas.tileHeight * GameCanvas.tileHeight;

		// 限制在活动范围内
		if ((clipBox[0] != clipBox[1] || clipBox[2] != clipBox[3] || clipBox[1] != clipBox[2] || clipBox[0] != 0)
			&& kind != 27) {
			if (nextX < clipBox[0] + baseX) {
				offX = 0;
				x = 0;
			}
			else if (nextX > clipBox[2] + baseX) {
				offX = 0;
				x = 0;
			}
			if (nextZ < clipBox[1] + baseY) {
				offGrv = 0;
				z = 0;
			}
			else if (nextZ > clipBox[3] + baseY) {
				offGrv = 0;
				z = 0;
			}
		}

		// 对象与对象之间的移动限制
		if ((anim.version & 0x2) != 0) {
			posX = nextX;
			posZ = nextZ;
			for (int i = 0; i < GameCanvas.activeCount; i++) {
				Actor other;
				if ((other = GameCanvas.activeObjects[i]) != this && other.slotIndex > -1 && leader != other
						&& !hasFlag(8)
						&& ((anim.version & 0x4) == 0 || (other.anim.version & 0x4) == 0)
						&& overlaps(computeAttackBox(), other.computeAttackBox())
						&& !hasFlag(16) && !hasFlag(4)) {
					z = 0;
					offX = 0;
					x = 0;
				}
			}
			posX = startX;
			posZ = startZ;
		}

		if ((anim.version & 0x20) != 0) {
			blockPlayerWall();
			handlePlatformRide();
		}

		int tileHere = isWalkable(nextX, nextY);
		int tileUp = isWalkable(nextX, nextY - GameCanvas.tileHeight * 4);
		int tileRight = isWalkable(nextX + GameCanvas.tileWidth, nextY);
		int tileLeft = isWalkable(nextX - GameCanvas.tileWidth, nextY);
		if (kind == 27) {
			if (getState() != 0 && getState() != 1) {
				if (getState() != 2 && getState() != 3) {
					if (getState() == 29) {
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

		if (kind == 4 || kind == 6 || kind == 9 || kind == 34 || kind == 11 || kind == 12 || kind == 3
			|| kind == 24 || kind == 18 || kind == 17 || kind == 16 || kind == 26 || kind == 28 || kind == 46
			|| kind == 47 || kind == 44 || kind == 38 || kind == 49 || kind == 48 || kind == 51) {
			applyVerticalStep(tileHere, tileY);
		}
		if (kind == 5 || kind == 7 || kind == 8 || kind == 45) {
			velY += offGrv;
			posY += velY + z;
		}

		if ((tileHere == -1 || tileHere == 3 || tileUp == 3 || tileHere == 8 || tileUp == 8)
				&& kind != 45
				&& (x != 0 || offX != 0)) {
			offX = 0;
			x = 0;
		}

		velX += offX;
		posX += x;
	}

	private void handleVerticalCollision(int mode, int a, boolean allowGravity, boolean allowLanding, boolean allowSide, boolean allowCeil) {
		settle: {
			switch (mode) {
			case -1:
			case 3: {
				if (!allowCeil) {
					return;
				}
				if (getTileHere() == 3) {
					posY += 16;
				}
				if (getState() != 2 && getState() != 3
						&& getState() != 4 && getState() != 5) {
					if (getState() == 29) {
						velY = 0;
						gravity = 0;
						return;
					}
					velY += gravity;
					posY += velY + this.biasY;
					return;
				}
				if (posY <= a) {
					posY += a - posY;
					if (mode == 3) {
						setState(5, true);
						return;
					}
					if (mode == -1) {
						setState(4, true);
						return;
					}
					return;
				}
				if (mode == 3) {
					setState(5, true);
					return;
				}
				if (mode == -1) {
					setState(4, true);
					return;
				}
				return;
			}
			case 0: {
				if (!allowGravity) {
					return;
				}
				if (!grounded) {
					if (getState() == 4
							|| getState() == 5
							|| getState() == 19
							|| getState() == 26) {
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
					posY += velY + biasY;
					if ((getState() == 2 || getState() == 3) && velY + biasY == 0) {
						setState(4, true);
					}
					if (getState() != 1 && getState() != 0) {
						return;
					}
					setState(4, true);
					return;
				}
				return;
			}
			case 1:
			case 2:
			case 4: {
				grounded = false;
				if (!allowLanding) {
					return;
				}
				if (getState() != 4 && getState() != 5 && getState() != 19) {
					if (getState() != 2 && getState() != 3) {
						if (getState() != 29 && getState() != 26) {
							if (posY <= a) {
								posY += a - posY;
							} else if (posY > a) {
								posY -= posY - a;
							}
						} else {
							this.velY = 0;
							this.gravity = 0;
						}
					} else {
						velY += gravity;
						posY += velY + biasY;
						if (velY + biasY == 0) {
							setState(4, true);
						}
					}
				} else if (posY <= a) {
					setState(6, true);
					posY += a - posY;
				} else if (posY > a) {
					setState(6, true);
					posY -= posY - a;
				}
				// 踩到伤害地块
				if (this.getTileLeft() != 4 && this.getTileRight() != 4) {
					return;
				}
				if (GameCanvas.damageDisabled) {
					return;
				}
				if (this.tick % 8 == 0) {
					if (GameCanvas.gameMode == 0) {
						this.setState(23, true);
					} else if (GameCanvas.gameMode == 1) {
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
				if ((getState() == 1 || getState() == 7) && this.facing == FACE_RIGHT
						|| getState() == 22 && this.facing == FACE_LEFT) {
					if (mode == 5) {
						posX -= velX / 2;
						posY -= Math.abs(velX) / 2;
					}
					else if (mode == 6) {
						posX -= velX / 2;
						posY += Math.abs(velX) / 2;
					}
				}
				if ((getState() != 1 && getState() != 7 || this.facing != FACE_LEFT)
						&& (getState() != 22 || this.facing != FACE_RIGHT)) {
					break;
				}
				if (mode == 6) {
					posX -= velX / 2;
					posY -= Math.abs(velX) / 2;
					break;
				}
				if (mode == 5) {
					posX -= velX / 2;
					posY += Math.abs(velX) / 2;
				}
				break;
			}
			case 7:
				break;
			case 8:
				break settle;
			default:
				return;
			}
			if (getState() == 5) {
				if (velY >= GameCanvas.tileHeight - 4) {
					gravity = 0;
				}
			} else if (getState() == 4 && velY >= GameCanvas.tileHeight - 4) {
				gravity = 0;
			}
		}
		if (getState() != 4
				&& getState() != 5
				&& getState() != 19
				&& getState() != 26) {
			if (getState() == 29) {
				velY = 0;
				gravity = 0;
			}
		} else if (posY <= a) {
			setState(6, true);
			posY += a - posY;
		} else if (posY > a) {
			setState(6, true);
			posY -= posY - a;
		}
		velY += gravity;
		posY += velY + biasY;
	}

	private void applyVerticalStep(int mode, int a) {
		switch (mode) {
		case 0: {
			if (kind != 6 && kind != 9 && kind != 4) {
				gravity = 3;
				if (velY >= GameCanvas.tileHeight - 1) {
					gravity = 0;
				}
			} else if (getState() == 0 || getState() == 1
					|| getState() == 2 || getState() == 3) {
				gravity = 3;
				if (velY >= GameCanvas.tileHeight - 1) {
					gravity = 0;
				}
			}
			velY += gravity;
			posY += velY + this.biasY;
			return;
		}
		case 1:
		case 2: {
			if (posY <= a) {
				posY += a - posY;
				gravity = 0;
				return;
			}
			posY -= posY - a;
			return;
		}
		case 3: {
			velY += gravity;
			posY += velY + this.biasY;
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
		return isWalkable(this.posX + this.velX + this.offsetX, this.posY + this.velY + this.gravity);
	}

	private int getTileHere() {
		return isWalkable(this.posX, this.posY);
	}

	private int getTileRight() {
		return isWalkable(this.posX + this.velX + this.offsetX + GameCanvas.tileWidth, this.posY + this.velY + this.gravity);
	}

	private int getTileLeft() {
		return isWalkable(this.posX + this.velX + this.offsetX - GameCanvas.tileWidth, this.posY + this.velY + this.gravity);
	}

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

	public final void onUse() {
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
				getStats(this.kind).tier = (byte) GameCanvas.mapIndex;
				GameCanvas.registerStats(getStats(this.kind));
				return;
			} catch (GameException e) {
				e.printStackTrace();
				break;
			}
		default:
			break;
		}
	}

	private void startInteraction() {
		setFlag(92, false);
		switch (this.kind) {
		case 0:
			enterStage();
			return;
		case 1:
			resetRound();
			break;
		case 2:
			updateInteraction();
			return;
		default:
			break;
		}
	}

	public final void update() {
		if (GameCanvas.getInstance().exiting) {
			return;
		}
		if (GameCanvas.cutsceneOn || GameCanvas.isWaiting || GameCanvas.barracksOpen
				|| GameCanvas.isPlaying || GameCanvas.dialogOpen4 || GameCanvas.isShopEmpty
				|| GameCanvas.lockedC) {
			if (this.kind == 27) {
				if (GameCanvas.gameMode == 0) {
					if (getStats(27).hp > 0) {
						this.setState(0, true);
					}
					else {
						this.setState(41, true);
					}
				}
				else if (GameCanvas.gameMode == 1) {
					this.setState(28, true);
				}
			}
			return;
		}
		if (GameCanvas.bitmapReady && this.kind != 1) {
			return;
		}
		if (this.hasFlag(64)) {
			return;
		}
		if (!this.hasFlag(128)) {
			this.resetFrame();
		}
		if (this.hasFlag(0x8)) {
			return;
		}

		// 行为执行
		switch (this.kind) {
		case 0:
			this.exitStage();
			break;
		case 1:
			this.updateTimeline();
			break;
		case 2:
			this.updateAiAttack();
			break;
		case 3:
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
			this.updateRandomAction();
			break;
		case 27:
			if (GameCanvas.battleActive) {
				return;
			}
			this.updateCombatAI();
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
			this.updateSummonAI();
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
		if (GameCanvas.syncPosition) {
			GameCanvas.currentActor.posX = GameCanvas.nextSkill.posX;
		}
	}

	private void updateSpecial() {
		Actor other = Actor.player;
		if (this.overlaps(this.computeWorldBox(), other.computeWorldBox()) && GameCanvas.isKeyPressedNow(144)
				&& (this.getState() == 0 || this.getState() == 2)) {
			this.setState(this.getState() + 1, true);
			return;
		}
		if (this.getState() == 1 || this.getState() == 3) {
			this.markEffectPosition();
			Actor linkedActor2;
			if ((linkedActor2 = this.getLinkedActor(1)).hasFlag(8) && this.lockedIndex == -1) {
				linkedActor2.startInteraction();
				if (linkedActor2.posY != linkedActor2.posZ) {
					linkedActor2.posY = this.posZ;
					linkedActor2.velX = 0;
				}
				this.lockedIndex = linkedActor2.slotIndex;
				GameCanvas.clearInput();
				return;
			}
			if (this.hasFlag(32)) {
				this.lockedIndex = -1;
			}
		}
	}

	private void updateAttackState() {
		switch (getState()) {
		case 0: {
			if (animDone) {
				setState(1, true);
			}
			break;
		}
		case 1: {
			if (!hasFlag(8) && animDone) {
				setState(2, true);
			}
			break;
		}
		case 2: {
			if (animDone) {
				setFlag(16, true);
			}
			break;
		}
		default:
			break;
		}
		moveAndCollide();
	}

	private void findNearbyTarget() {
		for (int i = 0; i < GameCanvas.activeCount; i++) {
			Actor other;
			if ((other = GameCanvas.activeObjects[i]) != this
					&& other.leader != this
					&& this.leader != other
					&& !this.hasFlag(8)
					&& (this.anim.version & 0x8) != 0
					&& ((other.anim.version & 0x4) == 0 || (this.anim.version & 0x4) == 0)
					&& (this.leader == null || (this.leader.anim.version & 0x4) == 0 || (other.anim.version & 0x4) == 0)
					&& (other.leader == null || other.leader.anim == null
						|| (other.leader.anim.version & 0x4) == 0 || (this.anim.version & 0x4) == 0)
					&& this.overlaps(other.getDefenseBox(other.hasFlag(1)), this.getStrikeBox(this.hasFlag(1)))
					&& !engaged) {
				engaged = true;
				contact = other;
				return;
			}
		}
	}

	private static Stats getStats(int animIndex) {
		return GameCanvas.findGeneralById(animIndex);
	}

	private void initStats() {
		this.stats = new Stats();
		this.stats.copyFrom(GameCanvas.findGeneralById(this.kind));
	}

	private void finishAndTrigger(int index) {
		this.setFlag(8, true);
		Actor other;
		if ((other = this.getLinkedActor(index)) != null) {
			other.startInteraction();
		}
	}

	private void handleDeath() {
		if (this.kind != 27 && getStats(27).hp > 0) {
			if (getStats(this.kind).exp >= 100) {
				getStats(this.kind).exp = 100;
			}
			getStats(player.kind).addExp(getStats(this.kind).exp);
		}
		this.setFlag(64, true);
		this.spawnDeathEffect();
	}

	private void spawnDeathEffect() {
		this.setFlag(64, true);
		Actor effect;
		(effect = GameCanvas.findObjectByKind(36)).setFlag(8, false);
		effect.setFlag(16, false);
		spawnParticles(2);
	}

	private void triggerAreaEffects() {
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
				this.finisher = true;
				GameCanvas.actorCache[i].dealDamage();
				break;
			}
			case 13: {
				GameCanvas.actorCache[i].setState(4, true);
				this.finisher = true;
				GameCanvas.actorCache[i].dealDamage();
				break;
			}
			case 34: {
				GameCanvas.actorCache[i].setState(8, true);
				this.finisher = true;
				GameCanvas.actorCache[i].dealDamage();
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
				this.finisher = true;
				GameCanvas.actorCache[i].dealDamage();
				break;
			}
			default:
				break;
			}
		}
	}

	private void markEffectPosition() {
		if (this.kind == 51) {
			GameCanvas.selectedIndex = this.posX + 125;
			GameCanvas.currentMenu = this.posY;
			return;
		}
		if (this.kind == 47) {
			GameCanvas.selectedIndex = this.posX;
			GameCanvas.currentMenu = this.posY - 100;
			return;
		}
		GameCanvas.selectedIndex = this.posX;
		GameCanvas.currentMenu = this.posY;
	}

	private void applyDamage() {
		int n = getStats(this.contact.kind).range - getStats(this.kind).speed / 10;
		if (GameCanvas.randomInRange(0, 1, 100) < getStats(this.kind).cooldown) {
			GameCanvas.messageDone = true;
			getStats(this.kind).changeHp(-n);
		}
		else {
			n = 0;
		}
		GameCanvas.focusedButton = n;
	}

	private void handleRangedHit() {
		if (this.contact.kind == 27) {
			GameCanvas.battleMode = 1;
			++GameCanvas.battleTurn2;
			if (this.contact.getState() == 32) {
				final int n = 250 + 8 * (this.stats.level - 1);
				if (this.kind == 47) {
					GameCanvas.showDamage(this.posX, this.posY - 100, n, false);
				}
				else if (this.kind == 51) {
					GameCanvas.showDamage(this.posX + 125, this.posY, n, false);
				}
				else {
					GameCanvas.showDamage(this.posX, this.posY, n, false);
				}
				this.stats.changeHp(-n);
				return;
			}
			if (this.contact.getState() == 33) {
				final int n2 = 430 + 13 * (this.stats.level - 1);
				if (this.kind == 47) {
					GameCanvas.showDamage(this.posX, this.posY - 100, n2, false);
				}
				else if (this.kind == 51) {
					GameCanvas.showDamage(this.posX + 125, this.posY, n2, false);
				}
				else {
					GameCanvas.showDamage(this.posX, this.posY, n2, false);
				}
				this.stats.changeHp(-n2);
				return;
			}
			if (this.contact.getState() == 34) {
				final int n3 = 220 + 5 * (this.stats.level - 1);
				if (this.kind == 47) {
					GameCanvas.showDamage(this.posX, this.posY - 100, n3, false);
				}
				else if (this.kind == 51) {
					GameCanvas.showDamage(this.posX + 125, this.posY, n3, false);
				}
				else {
					GameCanvas.showDamage(this.posX, this.posY, n3, false);
				}
				this.stats.changeHp(-n3);
				return;
			}
			this.dealDamage();
			return;
		}
		if (this.contact.kind == 28) {
			final int n = getStats(28).range;
			this.stats.changeHp(-n);
		}
	}

	private void dealDamage() {
		this.rollCrit();
		final int n;
		int n2 = (n = getStats(27).range) + GameCanvas.generalPool.getBonus();
		if (this.contact.getState() == 36 || this.contact.getState() == 37) {
			this.finisher = true;
		}
		if (this.finisher) {	// 暴击
			n2 += n2 / 2;
			if (this.kind == 47) {
				GameCanvas.showDamage(this.posX, this.posY - 100, n2, true);
			}
			else if (this.kind == 51) {
				GameCanvas.showDamage(this.posX + 125, this.posY, n2, true);
			}
			else {
				GameCanvas.showDamage(this.posX, this.posY, n2, true);
			}
			final Actor object;
			(object = GameCanvas.findObjectByKind(58)).setFlag(8, false);
			object.setFlag(16, false);
			object.variant = 1;
			GameCanvas.showBanner("！！暴击 ！！");
			this.finisher = false;
		}
		else if (this.kind == 47) {
			GameCanvas.showDamage(this.posX, this.posY - 100, n2, false);
		}
		else if (this.kind == 51) {
			GameCanvas.showDamage(this.posX + 125, this.posY, n2, false);
		}
		else {
			GameCanvas.showDamage(this.posX, this.posY, n2, false);
		}
		if (GameCanvas.randomInRange(0, 1, 100) < getStats(this.kind).cooldown) {	// 命中判定
			this.stats.changeHp(-n2);
		}
	}

	private void rollCrit() {
		if (GameCanvas.randomInRange(0, 1, 100) < getStats(this.contact.kind).delay) {
			this.finisher = true;
			return;
		}
		this.finisher = false;
	}

	private void updateCombatAI() {
		this.findNearbyTarget();
		this.tick++;
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x4) {
				this.facing = (this.contact.kind == 51) ? FACE_RIGHT : ((this.contact.posX < this.posX) ? FACE_LEFT : FACE_RIGHT);
				if (getStats(27).hp > 0) {
					if (this.contact.kind != 19) {
						if (GameCanvas.gameMode == 0) {
							this.setState(22, true);
						} else if (GameCanvas.gameMode == 1) {
							this.setState(31, true);
						}
					}
					else if (this.tick % 8 == 0) {
						if (GameCanvas.gameMode != 0) {
							if (GameCanvas.gameMode == 1) {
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
				this.applyDamage();
			}
			this.contact = null;
			this.engaged = false;
		}

		handled: {
			if (GameCanvas.gameMode == 0) {
				switch (getState()) {
				case 0: {
					if (this.tick % 5 == 0) {
						this.comboStep = 1;
					}
					if (GameCanvas.isKeyPressedNow(4096)) {
						this.facing = FACE_LEFT;
						this.attacking = true;
						this.grounded = false;
						this.setState(2, true);
						this.ready = true;
						GameCanvas.clearInput();
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(260)) {
						this.setState(2, true);
						this.ready = true;
						this.grounded = false;
						GameCanvas.clearInput();
						break handled;
					}
					if (GameCanvas.isKeyPressedNow(8192)) {
						this.facing = FACE_RIGHT;
						this.attacking = true;
						this.grounded = false;
						this.setState(2, true);
						this.ready = true;
						GameCanvas.clearInput();
						break handled;
					}
					if (GameCanvas.isKeyHeld(2056)) {
						if (this.probeFloorTile() != 0) {
							this.setState(20, true);
						}
						break handled;
					}
					if (GameCanvas.isKeyTapped(513)) {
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
					if (GameCanvas.isKeyTapped(1026)) {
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
					if (GameCanvas.isKeyPressedNow(144)) {
						switch (GameCanvas.baseY) {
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
					if (this.tick % 4 == 0) {
						this.comboStep = 2;
					}
					if (GameCanvas.isKeyPressedNow(4096)) {
						this.facing = FACE_LEFT;
						this.attacking = true;
						this.grounded = false;
						this.setState(2, true);
						this.ready = true;
						GameCanvas.clearInput();
					}
					else if (GameCanvas.isKeyPressedNow(260)) {
						this.grounded = false;
						this.setState(2, true);
						this.ready = true;
						GameCanvas.clearInput();
					}
					else if (GameCanvas.isKeyPressedNow(8192)) {
						this.facing = FACE_RIGHT;
						this.attacking = true;
						this.grounded = false;
						this.setState(2, true);
						this.ready = true;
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
						switch (GameCanvas.baseY) {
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
					if (GameCanvas.isKeyReleasedNow(1539)) {
						this.setState(0, true);
					}
					break handled;
				}
				case 2: case 3: case 4: {
					if (this.attacking) {
						if (this.facing == FACE_RIGHT) {
							if (this.getTileRight() != 3) {
								if (this.getState() == 2) {
									this.velX = 6;
								}
								else if (this.getState() == 3) {
									this.velX = 4;
								}
								else if (this.getState() == 4) {
									this.velX = 7;
								}
							}
						} else if (this.facing == FACE_LEFT && this.getTileLeft() != 3) {
							if (this.getState() == 2) {
								this.velX = -6;
							}
							else if (this.getState() == 3) {
								this.velX = -4;
							}
							else if (this.getState() == 4) {
								this.velX = -7;
							}
						}
					}
					if (GameCanvas.isKeyTapped(1026)) {
						this.facing = FACE_RIGHT;
						this.setState(7, true);
						GameCanvas.clearInput();
						break handled;
					}
					if (GameCanvas.isKeyHeld(1026)) {
						this.facing = FACE_RIGHT;
						if (this.velX < 10) {
							this.velX += 2;
						}
						break handled;
					}
					if (GameCanvas.isKeyTapped(513)) {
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
					if (!GameCanvas.isKeyHeld(260) && !GameCanvas.isKeyHeld(8192) && !GameCanvas.isKeyHeld(4096) || !this.ready) {
						break handled;
					}
					this.ready = false;
					this.setState(3, true);
					break handled;
				}
				case 6: {
					if (animDone) {
						this.attacking = false;
						setState(0, true);
					}
					break handled;
				}
				case 7: {
					if (animDone) {
						this.grounded = false;
						this.setState(4, true);
					}
					break handled;
				}
				case 8: case 9: case 10: case 11: case 12: case 13: {
					if (animDone) {
						this.tick = 0;
						this.comboStep = ((this.comboStep > 3) ? 1 : (this.comboStep + 1));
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
				case 14: case 15: {
					if (animDone) {
						this.tick = 0;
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
					if (animDone) {
						this.setState(0, true);
					}
					break handled;
				}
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
						this.posY += GameCanvas.tileHeight;
						this.setState(4, true);
					}
					break handled;
				}
				case 21: {
					if (animDone) {
						this.setState(20, true);
					}
					break handled;
				}
				case 22: case 23: {
					if (animDone && getStats(this.kind).hp > 0) {
						this.setState(0, true);
					}
					if (getStats(this.kind).hp <= 0) {
						this.setState(26, true);
					}
					break handled;
				}
				case 26: {
					if (animDone) {
						this.setState(41, true);
					}
					break handled;
				}
				case 32: {
					if (this.getFrame() == 158) {
						GameCanvas.startFlash(2, 16777215);
					}
					if (this.getFrame() == 160) {
						GameCanvas.shakeScreen(2);
					}
					if (animDone) {
						this.setState(0, true);
					}
					break handled;
				}
				case 33: {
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
					if (animDone) {
						this.setState(0, true);
					}
					break handled;
				}
				case 37: {
					if (this.getFrame() == 239) {
						GameCanvas.startFlash(2, 0);
					}
					if (animDone) {
						this.setState(0, true);
					}
					break handled;
				}
				case 41: {
					if (animDone && getStats(this.kind).hp > 0) {
						this.setState(0, true);
					}
					break handled;
				}
				case 44: case 45: case 46: {
					if (this.getState() == 44) {
						if (animDone) {
							this.setState(45, true);
						}
						break handled;
					}
					if (this.getState() == 45) {
						if (animDone) {
							this.setState(46, true);
						}
						break handled;
					}
					if (this.getState() == 46) {
						if (GameCanvas.isKeyPressedNow(144)) {
							this.setState(36, true);
						}
						if (animDone) {
							this.setState(0, true);
						}
					}
					break handled;
				}
				default: {
					if (animDone) {
						this.probeFloorTile();
					}
					break handled;
				}
				}
				if (animDone) {
					this.setState(0, true);
				}
			} else if (GameCanvas.gameMode == 1) {
				switch (getState()) {
				case 27: case 30: {
					if (animDone) {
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
					if (GameCanvas.isKeyReleasedNow(3855)) {
						this.setState(28, true);
					}
					break;
				}
				case 31: {
					if (animDone && getStats(this.kind).hp > 0) {
						this.setState(28, true);
					}
					if (getStats(this.kind).hp <= 0) {
						GameCanvas.gameMode = 0;
						this.setState(26, true);
					}
					break;
				}
				case 35: {
					if (this.getFrame() == 201) {
						GameCanvas.startFlash(2, 16777215);
					}
					if (this.getFrame() == 205) {
						GameCanvas.startTint(20, 16777215, 255, 0, 0, false, true);
					}
					if (this.getFrame() == 206) {
						GameCanvas.shakeScreen(20);
					}
					if (animDone) {
						this.triggerAreaEffects();
						this.setState(28, true);
					}
					break;
				}
				case 36: {
					if (this.getFrame() == 209) {
						GameCanvas.startFlash(2, 0);
					}
					if (animDone) {
						this.setState(28, true);
					}
					break;
				}
				case 37: {
					if (this.getFrame() == 239) {
						GameCanvas.startFlash(2, 0);
					}
					if (animDone) {
						this.setState(28, true);
					}
					break;
				}
				default:
					break;
				}
			}
		}
		if (GameCanvas.transformPending && animDone) {
			this.setState(28, true);
			GameCanvas.transformPending = false;
		}
		switch (this.getState()) {
		case 24: {
			if (animDone) {
				if (GameCanvas.battleWon) {
					this.posX = GameCanvas.cursorIndex;
					this.posY = GameCanvas.cursorY;
				}
				this.setState(25, true);
			}
			break;
		}
		case 25: {
			this.grounded = false;
			if (animDone) {
				if (GameCanvas.gameMode == 0) {
					this.setState(0, true);
					break;
				}
				if (GameCanvas.gameMode == 1) {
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
		if (this.getState() == 0) {
			this.moveTowardPlayer();
		}
	}

	private void moveTowardPlayer() {
		++this.tick;
		final int leftX = Actor.player.posX - 20;
		final int rightX = Actor.player.posX + 20;
		final int n3 = Actor.player.posY - 53;
		final int n = (Actor.player.facing != FACE_RIGHT && Actor.player.facing != FACE_NONE) ? rightX : leftX;
		if (n > this.posX) {
			if (n - this.posX >= 180) {
				this.posX = n;
			}
			else if (n - this.posX >= 20 && n - this.posX < 180) {
				this.posX += 6;
			}
			else if (n - this.posX >= 10 && n - this.posX < 20) {
				this.posX += 3;
			}
			else if (n - this.posX >= 0 && n - this.posX < 10 && this.tick % 2 == 0) {
				++this.posX;
			}
		}
		else if (n < this.posX) {
			if (this.posX - n >= 180) {
				this.posX = n;
			}
			else if (this.posX - n >= 20 && this.posX - n < 180) {
				this.posX -= 6;
			}
			else if (this.posX - n >= 10 && this.posX - n < 20) {
				this.posX -= 3;
			}
			else if (this.posX - n >= 0 && this.posX - n < 10 && this.tick % 2 == 0) {
				--this.posX;
			}
		}
		if (n3 > this.posY) {
			if (n3 - this.posY >= 0 && n3 - this.posY < 5) {
				if (this.tick % 2 == 0) {
					++this.posY;
				}
			}
			else if (n3 - this.posY >= 5 && n3 - this.posY < 25) {
				this.posY += 2;
			}
			else if (n3 - this.posY >= 25) {
				this.posY += 5;
			}
			if (n3 - this.posY >= 160) {
				this.posY = n3;
			}
		}
		else if (n3 < this.posY) {
			if (this.posY - n3 >= 0 && this.posY - n3 < 5) {
				if (this.tick % 2 == 0) {
					--this.posY;
				}
			}
			else if (this.posY - n3 >= 5 && this.posY - n3 < 25) {
				this.posY -= 2;
			}
			else if (this.posY - n3 >= 25) {
				this.posY -= 5;
			}
			if (this.posY - n3 >= 160) {
				this.posY = n3;
			}
		}
	}

	private void updateMeleeAI() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (this.contact.posX > this.posX) {
					this.setState(9, true);
				}
				else {
					this.setState(8, true);
				}
				this.handleRangedHit();
			}
			this.engaged = false;
			this.contact = null;
		}
		switch (this.getState()) {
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
			if (animDone) {
				this.setState(this.getState() - 2, true);
			}
			break;
		}
		case 4:
		case 5: {
			if (!this.isNear(Actor.player, 40, 10)) {
				if (animDone) {
					this.setState(this.getState() - 2, true);
				}
				break;
			}
			if (animDone) {
				this.setState(this.getState() - 4, true);
			}
			break;
		}
		case 6:
		case 7: {
			if (animDone) {
				this.markEffectPosition();
				this.handleDeath();
				this.finishAndTrigger(3);
			}
			break;
		}
		case 8:
		case 9: {
			this.markEffectPosition();
			if (animDone) {
				if (this.stats.hp <= 0) {
					this.setState(this.getState() - 2, true);
					break;
				}
				this.setState(this.getState() - 8, true);
			}
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	private void tryApproach() {
		if (this.getTileHere() != 0) {
			this.setState(this.getState() + 2, true);
			if (this.probeFloorTile() == 3) {
				this.setState(this.getState() + 4, true);
			}
		}
	}

	private void tryAttackRange() {
		++this.tick;
		if (this.getTileHere() != 0 && this.tick % 8 == 0) {
			if (Actor.player.posX > this.posX) {
				this.setState(5, true);
				return;
			}
			this.setState(4, true);
		}
	}

	private void chargeAtPlayer() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (this.contact.posX > this.posX) {
					this.setState(9, true);
				}
				else {
					this.setState(8, true);
				}
				this.handleRangedHit();
			}
			this.engaged = false;
			this.contact = null;
		}
		switch (this.getState()) {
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
			if (animDone) {
				this.setState(this.getState() - 2, true);
			}
			break;
		}
		case 4: case 5: {
			if (!this.isNear(Actor.player, 60, 10)) {
				if (animDone) {
					this.setState(this.getState() - 2, true);
				}
				break;
			}
			if (animDone) {
				this.setState(this.getState() - 4, true);
			}
			break;
		}
		case 6: case 7: {
			if (animDone) {
				this.markEffectPosition();
				this.handleDeath();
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
			if (animDone) {
				if (this.stats.hp <= 0) {
					this.setState(this.getState() - 2, true);
					break;
				}
				this.setState(this.getState() - 8, true);
			}
			break;
		}
		default: {
			break;
		}
		}
		this.moveAndCollide();
	}

	private void faceOrCharge() {
		++this.tick;
		if (Actor.player.posX > this.posX) {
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

	private void maybeRandomMove() {
		if (this.getTileHere() == 0) {
			return;
		}
		if (GameCanvas.randomInRange(0, 0, 100) < 20) {
			if (GameCanvas.randomInRange(0, 0, 100) > 50) {
				this.randomWalk();
				return;
			}
			this.setState(this.getState() + 2, true);
		}
	}

	private void randomWalk() {
		this.setState(0 + GameCanvas.randomInRange(0, 0, 399) / 100, true);
	}

	private void stepTowardPlayer() {
		if (this.getTileHere() == 0) {
			return;
		}
		int dX = Math.abs(this.posX - Actor.player.posX);
		if (dX >= Math.abs(this.posY - Actor.player.posY) && dX > 0) {
			if (this.posX > Actor.player.posX) {
				this.setState(2, true);
				return;
			}
			this.setState(3, true);
		}
	}

	private void updateWalkAI() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (this.contact.posX > this.posX) {
					this.setState(5, true);
				}
				else {
					this.setState(4, true);
				}
			}
			this.engaged = false;
			this.contact = null;
		}
		switch (this.getState()) {
		case 0:
		case 1: {
			if (animDone) {
				this.setState(this.getState() + 2, true);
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
			if (animDone) {
				this.setState(this.getState() + 2, true);
			}
			break;
		}
		case 6:
		case 7: {
			if (animDone) {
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

	private void faceAndMove() {
		final float n = this.posX - GameCanvas.cursorIndex;
		final float n3;
		final float sqrt = sqrt((n3 = Math.abs(GameCanvas.cursorY - this.posY)) * n3 + n * n);
		if (!(n > sqrt) && !(n3 > sqrt)) {
			final float n4 = n / sqrt;
			final float n5 = n3 / sqrt;
			this.posX = (int)(this.posX - n4 * 10.0f);
			this.posY = (int)(this.posY + (n5 * 10.0f + 2.0f));
		}
		else {
			this.setState(this.getState() + 4, true);
		}
		if (this.probeFloorTile() == -1) {
			this.setState(this.getState() + 4, true);
		}
	}

	private void updateSeekAI() {
		++this.tick;
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (!this.enraged) {
					this.tick = 0;
				}
				if (this.contact.posX > this.posX) {
					this.setState(17, true);
				}
				else {
					this.setState(16, true);
				}
				this.handleRangedHit();
			}
			this.engaged = false;
			this.contact = null;
		}
		switch (this.getState()) {
		case 0:
		case 1: {
			if (this.isNear(Actor.player, 140, 100)) {
				this.tryShootLeft();
				this.tryShootRange();
				break;
			}
			this.teleportNearPlayer();
			break;
		}
		case 2: case 3: {
			if (animDone) {
				this.setState(this.getState() + 16, true);
			}
			break;
		}
		case 4: case 5: {
			if (animDone) {
				this.setState(this.getState() - 4, true);
			}
			break;
		}
		case 12: case 13: {
			if (animDone) {
				this.setState(this.getState() - 12, true);
				this.teleportNearPlayer();
			}
			break;
		}
		case 14: case 15: {
			if (animDone) {
				this.setState(this.getState() - 14, true);
			}
			break;
		}
		case 16: case 17: {
			if (animDone) {
				if (this.stats.hp > 0) {
					this.enraged = true;
					this.setState(this.getState() - 16, true);
					break;
				}
				this.setState(20, true);
			}
			break;
		}
		case 18: case 19: {
			if (animDone) {
				this.enraged = false;
				this.teleportNearPlayer();
			}
			break;
		}
		case 20: {
			if (animDone) {
				this.handleDeath();
				this.finishAndTrigger(3);
			}
			break;
		}
		default: {
			break;
		}
		}
		if (this.enraged && this.tick % GameCanvas.randomInRange(0, 25, 45) == 0) {
			if (Actor.player.posX > this.posX) {
				this.setState(3, true);
			}
			else {
				this.setState(2, true);
			}
		}
		this.moveAndCollide();
	}

	private void teleportNearPlayer() {
		if (this.getTileHere() == 0) {
			return;
		}
		if (this.tick % GameCanvas.randomInRange(0, 30, 50) == 0) {
			// 根据概率随机到近,否则远
			int n = (GameCanvas.randomInRange(0, 0, 100) < 80) ? this.nearDist : this.farDist;
			if (GameCanvas.randomInRange(0, 0, 100) < 50) {
				this.posX = Actor.player.posX - n;
				if (this.getTileHere() == 3 || this.getTileHere() == -1) {
					this.posX = Actor.player.posX + n;
					this.setState(4, true);
					return;
				}
				this.setState(5, true);
				return;
			}
			this.posX = Actor.player.posX + n;
			if (this.getTileHere() != 3 && this.getTileHere() != -1) {
				this.setState(4, true);
				return;
			}
			this.posX = Actor.player.posX - n;
			this.setState(5, true);
		}
	}

	private void tryShootRange() {
		if (this.getTileHere() == 0) {
			return;
		}
		if (this.isNear(Actor.player, this.nearDist, 100)) {
			this.setState(this.getState() + 14, true);
			return;
		}
		this.setState(this.getState() + 12, true);
	}

	private void tryShootLeft() {
		if (this.getTileHere() == 0) {
			return;
		}
		if (Actor.player.posX > this.posX) {
			this.setState(1, true);
			return;
		}
		this.setState(0, true);
	}

	private void updateRangedAI() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				this.setState(4, true);
				this.handleRangedHit();
			}
			this.contact = null;
			this.engaged = false;
		}
		switch (this.getState()) {
		case 0: {
			this.pickRangedAction();
			break;
		}
		case 1:
		case 3: {
			if (animDone) {
				this.setState(0, true);
			}
			break;
		}
		case 2: {
			if (animDone) {
				this.setState(5, true);
			}
			break;
		}
		case 4: {
			if (animDone) {
				this.setState(0, true);
			}
			break;
		}
		case 5: {
			if (GameCanvas.spawnDone) {
				this.setState(this.getState() - 5, true);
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

	private void updateIdleStance() {
		this.findNearbyTarget();
		switch (this.getState()) {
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

	private void idleSpawn() {
		this.setFlag(16, false);
		if (!this.spawned) {
			this.posX = Actor.player.posX;
			this.posY = 106;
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

	private void updateSpawnAI() {
		if (animDone) {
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

	private void updateAdvancedAI() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0 && this.getState() == 0) {
				if (this.contact.posX > this.posX) {
					this.setState(2, true);
				} else {
					this.setState(1, true);
				}
			}
			this.contact = null;
			this.engaged = false;
		}
		switch (this.getState()) {
		case 1: case 2: {
			if (animDone) {
				this.setState(this.getState() + 2, true);
			}
			break;
		}
		case 3: case 4: {
			if (animDone) {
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

	private void updateJumpAI() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (this.getState() == 0) {
					if (this.contact.posX > this.posX) {
						this.setState(6, true);
					} else {
						this.setState(4, true);
					}
				}
				if (this.getState() == 1) {
					if (this.contact.posX > this.posX) {
						this.setState(5, true);
					} else {
						this.setState(7, true);
					}
				}
				if (this.getState() == 2) {
					if (this.contact.posX > this.posX) {
						this.setState(10, true);
					} else {
						this.setState(8, true);
					}
				}
				if (this.getState() == 3) {
					if (this.contact.posX > this.posX) {
						this.setState(9, true);
					} else {
						this.setState(11, true);
					}
				}
			}
			this.contact = null;
			this.engaged = false;
		}
		switch (this.getState()) {
		case 4: case 6: {
			if (animDone) {
				this.setState(2, true);
			}
			break;
		}
		case 5: case 7: {
			if (animDone) {
				this.setState(3, true);
			}
			break;
		}
		case 8: case 9: case 10: case 11: {
			if (animDone) {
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
		this.findNearbyTarget();
	}

	private void updateHitState() {
		this.findNearbyTarget();
		switch (this.getState()) {
		case 1: {
			if (animDone) {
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
			if (this.getState() == 4) {
				this.setState(1, true);
			}
		}
		else if (this.getState() == 2) {
			this.setState(3, true);
		}
	}

	private void updateStrikeAI() {
		switch (this.getState()) {
		case 0: {
			if (animDone) {
				this.setState(3, true);
				this.setFlag(8, true);
			}
			break;
		}
		case 1: {
			if (animDone) {
				this.setState(2, true);
				this.setFlag(8, true);
				return;
			}
			break;
		}
		case 2: {
			if (animDone) {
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

	private void updateRandomAction() {
		switch (this.getState()) {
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
			this.snapToSpawn();
			break;
		}
		case 1: {
			this.followAndEngage();
			break;
		}
		case 2: {
			this.followAndEngage();
			break;
		}
		case 3: {
			this.followAndEngage();
			break;
		}
		case 4: {
			this.followAndEngage();
			break;
		}
		case 5: {
			this.followAndEngage();
			break;
		}
		case 6: {
			this.posX = Actor.player.posX;
			this.posY = Actor.player.posY - 65;
			if (animDone) {
				this.setFlag(16, true);
				this.setFlag(8, true);
			}
			break;
		}
		case 9: {
			this.followAndEngage();
			break;
		}
		default: {
			break;
		}
		}
		this.moveAndCollide();
	}

	private void snapToSpawn() {
		this.posX = GameCanvas.selectedIndex;
		this.posY = GameCanvas.currentMenu - 45;
	}

	private void followAndEngage() {
		Actor other = Actor.player;
		if (this.overlaps(this.computeWorldBox(), other.computeWorldBox()) &&
				(this.getState() == 1 || this.getState() == 2 || this.getState() == 3
					|| this.getState() == 4 || this.getState() == 5 || this.getState() == 9)) {
			this.finishAndTrigger(1);
		}
	}

	private static void spawnParticles(int count) {
		for (int i = 0; i < count; i++) {
			final Particle particle = new Particle();
			particle.x = GameCanvas.selectedIndex - i * 15;
			particle.y = GameCanvas.currentMenu - 60 - i * 15;
			particle.stepX = 8 - i * 4;
			particle.stepY = 8 - i * 4;
			GameCanvas.drops.addElement(particle);
		}
	}

	private void updateProjectile() {
		switch (this.getState()) {
		case 0: {
			if (animDone) {
				this.setState(1, true);
			}
			if (this.isNear(Actor.player, 50, 100)) {
				this.setState(2, true);
			}
			break;
		}
		case 1: {
			if (animDone) {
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
		if (this.posY < -20) {
			this.setFlag(8, true);
			this.setFlag(16, true);
		}

		this.velX += this.offsetX;
		this.posX += this.velX;
		this.posY += this.velY + this.biasY;
	}

	private void updateDashAI() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (this.contact.posX > this.posX) {
					this.setState(2, true);
				}
				else {
					this.setState(1, true);
				}
			}
			this.engaged = false;
			this.contact = null;
		}
		switch (this.getState()) {
		case 1: case 2: {
			if (animDone) {
				switch (this.kind) {
				case 38: {
					this.setState(this.getState() + 2, true);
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
			if (animDone) {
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

	private void blockPlayerWall() {
		if (Actor.player.posY <= this.computeAttackBox()[1] + 16
				|| Actor.player.posY >= this.computeAttackBox()[3] + 16
				|| Actor.player.posX <= this.computeAttackBox()[0]
				|| Actor.player.posX >= this.computeAttackBox()[2]) {
			return;
		}
		if (Actor.player.posX < this.posX - (this.computeAttackBox()[2] - this.computeAttackBox()[0]) / 2 + 16) {
			Actor.player.posX = this.computeAttackBox()[0];
		}
		else if (Actor.player.posX > this.posX + (this.computeAttackBox()[2] - this.computeAttackBox()[0]) / 2 - 16) {
			Actor.player.posX = this.computeAttackBox()[2];
		}
	}

	// 角色站到平台上
	private void handlePlatformRide() {
		if (!this.grounded) {
			if (Actor.player.posY >= this.computeAttackBox()[1]
					&& Actor.player.posY < this.computeAttackBox()[3] + 16
					&& Actor.player.posX > this.computeAttackBox()[0]
					&& Actor.player.posX < this.computeAttackBox()[2]) {
				if (Actor.player.posY >= this.computeAttackBox()[1]
						&& Actor.player.posY <= this.computeAttackBox()[1] + 16
						&& (Actor.player.getState() == 5
							|| Actor.player.getState() == 4
							|| Actor.player.getState() == 19)) {
					Actor.player.grounded = true;
					this.grounded = true;
					Actor.player.posY = this.computeAttackBox()[1];
					Actor.player.setState(6, true);
				}
				if (Actor.player.getState() == 0 || Actor.player.getState() == 1) {
					Actor.player.posY = this.computeAttackBox()[1];
				}
			}
		}

		if (!this.grounded) {
			return;
		}
		if (Actor.player.posX <= this.computeAttackBox()[0]
				|| Actor.player.posX >= this.computeAttackBox()[2]) {
			Actor.player.grounded = false;
			this.grounded = false;
		}
		if (Actor.player.posY < this.computeAttackBox()[1]
				|| Actor.player.posY >= this.computeAttackBox()[3] + 16) {
			Actor.player.grounded = false;
			this.grounded = false;
		}
	}

	private void updateChargeAI() {
		switch (this.getState()) {
		case 0: {
			if (animDone) {
				this.setState(1, true);
			}
			break;
		}
		case 1: {
			if (animDone) {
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

	private void updateFlyerAI() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (this.contact.posX > this.posX) {
					this.setState(5, true);
				}
				else {
					this.setState(4, true);
				}
				this.handleRangedHit();
			}
			this.engaged = false;
			this.contact = null;
		}
		switch (this.getState()) {
		case 0:
		case 1: {
			if (animDone) {
				this.setState(this.getState() + 2, true);
			}
			if (this.posX >= 0 && this.posX <= GameCanvas.mapWidth) {
				break;
			}
			this.setFlag(16, true);
			break;
		}
		case 2:
		case 3: {
			if (this.isNear(Actor.player, 240, 320)) {
				this.setState(this.getState() - 2, true);
			}
			break;
		}
		case 4:
		case 5: {
			this.markEffectPosition();
			if (animDone) {
				if (this.stats.hp > 0) {
					this.setState(this.getState() - 2, true);
					break;
				}
				this.setState(this.getState() + GameCanvas.randomInRange(0, 100, 399) / 100 * 2, true);
			}
			break;
		}
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11: {
			if (animDone) {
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

	private void updateJumperAI() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (this.contact.posX > this.posX) {
					this.setState(7, true);
				}
				else {
					this.setState(6, true);
				}
				this.handleRangedHit();
			}
			this.engaged = false;
			this.contact = null;
		}
		switch (this.getState()) {
		case 0:
		case 1: {
			this.faceTowardPlayer();
			break;
		}
		case 2:
		case 3: {
			if (animDone && this.isNear(Actor.player, 120, 320) && !this.isNear(Actor.player, 90, 320)) {
				this.faceTowardPlayer();
				this.setState(this.getState() + 2, true);
			}
			if (this.probeFloorTile() != 3 && this.probeFloorTile() != -1
					&& this.probeFloorTile() != 5 && this.probeFloorTile() != 6) {
				break;
			}
			this.setState(this.getState() + GameCanvas.randomInRange(0, 0, 199) / 100, true);
			break;
		}
		case 4:
		case 5: {
			if (animDone) {
				this.setState(this.getState() - 2, true);
			}
			break;
		}
		case 6:
		case 7: {
			this.markEffectPosition();
			if (animDone) {
				if (this.stats.hp > 0) {
					this.setState(this.getState() - 6, true);
					break;
				}
				this.setState(this.getState() + 2, true);
			}
			break;
		}
		case 8:
		case 9: {
			if (animDone) {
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

	private void faceTowardPlayer() {
		if (Math.abs(this.posX - Actor.player.posX) > 0) {
			if (this.posX > Actor.player.posX) {
				this.setState(2, true);
				return;
			}
			this.setState(3, true);
		}
	}

	private void updateGuardAI() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (this.contact.posX > this.posX) {
					this.setState(7, true);
				}
				else {
					this.setState(6, true);
				}
				this.handleRangedHit();
			}
			this.engaged = false;
			this.contact = null;
		}
		switch (this.getState()) {
		case 0:
		case 1: {
			if (this.isNear(Actor.player, 40, 50)) {
				++this.tick;
				if (this.tick % 8 == 0) {
					this.setState(this.getState() + 4, true);
				}
				break;
			}
			if (this.getTileHere() != 0) {
				this.setState(this.getState() + 2, true);
				if (this.probeFloorTile() != 3 && this.probeFloorTile() != -1
						&& this.probeFloorTile() != 5 && this.probeFloorTile() != 6) {
					break;
				}
				this.setState(this.getState() + GameCanvas.randomInRange(0, 0, 199) / 100, true);
			}
			break;
		}
		case 2:
		case 3: {
			if (animDone) {
				this.setState(this.getState() - 2, true);
			}
			break;
		}
		case 4:
		case 5: {
			if (animDone) {
				this.setState(this.getState() - 4, true);
			}
			break;
		}
		case 6:
		case 7: {
			this.markEffectPosition();
			if (animDone) {
				if (this.stats.hp > 0) {
					this.setState(this.getState() - 6, true);
					break;
				}
				this.setState(this.getState() + 2, true);
			}
			break;
		}
		case 8:
		case 9: {
			if (animDone) {
				this.setState(this.getState() + 4, true);
				GameCanvas.blockTimer = 0;
			}
			break;
		}
		case 10:
		case 11: {
			if (animDone) {
				this.stats.hp = this.stats.maxHp;
				this.setState(this.getState() - 10, true);
			}
			break;
		}
		case 12:
		case 13: {
			if (animDone && GameCanvas.blockTimer >= GameCanvas.randomInRange(0, 100, 150)) {
				this.setState(this.getState() - 2, true);
			}
			break;
		}
		default:
			break;
		}
		this.moveAndCollide();
	}

	private void initBounds() {
		this.areaW = Math.abs(this.clipBox[2] - this.clipBox[0]);
		this.areaH = Math.abs(this.clipBox[3] - this.clipBox[1]);
		this.areaLeft = this.posX - this.areaW / 2;
		this.areaRight = this.posX + this.areaW / 2;
		this.areaTop = this.posY - this.areaH / 2;
		this.areaBottom = this.posY + this.areaH / 2;
		if (this.areaW < this.areaH) {
			this.posY = this.areaTop;
		}
		else if (this.areaW > this.areaH) {
			this.posX = this.areaLeft;
		}
	}

	private void updateSummonAI() {
		switch (this.getState()) {
		case 0: {
			if (animDone) {
				this.setState(0, true);
			}
			break;
		}
		case 1: {
			if (animDone) {
				this.setState(1, true);
			}
			break;
		}
		default:
			break;
		}
		// 在活动范围内往返移动
		if (this.areaW < this.areaH) {
			if (this.posY >= this.areaTop && !this.moveReverse) {
				this.posY += 2;
				if (this.posY == this.areaBottom) {
					this.moveReverse = true;
				}
			}
			else if (this.posY <= this.areaBottom && this.moveReverse) {
				this.posY -= 2;
				if (this.posY == this.areaTop) {
					this.moveReverse = false;
				}
			}
		}
		if (this.areaW > this.areaH) {
			if (this.posX >= this.areaLeft && !this.moveReverse) {
				this.posX += 2;
				if (this.grounded) {
					Actor.player.posX += 2;
				}
				if (this.posX == this.areaRight) {
					this.moveReverse = true;
				}
			}
			else if (this.posX <= this.areaRight && this.moveReverse) {
				this.posX -= 2;
				if (this.grounded) {
					Actor.player.posX -= 2;
				}
				if (this.posX == this.areaLeft) {
					this.moveReverse = false;
				}
			}
		}
		this.moveAndCollide();
	}

	private void updateBossAI() {
		++this.tick;
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				this.setState(4, true);
				this.handleRangedHit();
			}
			this.contact = null;
			this.engaged = false;
		}
		switch (this.getState()) {
		case 0: {
			if (animDone && Math.abs(this.posX + 130 - Actor.player.posX) < 150) {
				if (Math.abs(this.posX + 130 - Actor.player.posX) < 90) {
					if (this.tick % GameCanvas.randomInRange(0, 2, 7) == 0) {
						this.setState(0 + GameCanvas.randomInRange(0, 1, 4), true);
						return;
					}
					break;
				}
				if (Math.abs(this.posX + 130 - Actor.player.posX) >= 90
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
			if (this.getFrame() == 21) {
				GameCanvas.shakeScreen(3);
			}
			if (animDone) {
				this.setState(0, true);
				return;
			}
			break;
		}
		case 4: {
			this.markEffectPosition();
			if (animDone) {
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
			if (animDone) {
				this.handleDeath();
				this.finishAndTrigger(3);
			}
			break;
		}
		default:
			break;
		}
	}

	private void updateTrainingDummy() {
		this.findNearbyTarget();
		if (this.engaged) {
			if ((this.contact.anim.version & 0x4) == 0x0) {
				if (GameCanvas.baseY == 1
						&& (this.contact.getState() == 11 || this.contact.getState() == 12 || this.contact.getState() == 13)
						&& this.kind == 60) {
					this.setState(3, true);
				} else if (GameCanvas.baseY == 2
						&& (this.contact.getState() == 14 || this.contact.getState() == 15)
						&& this.kind == 61) {
					this.setState(3, true);
				} else {
					this.setState(2, true);
				}
			}
			this.contact = null;
			this.engaged = false;
		}
		switch (this.getState()) {
		case 0: {
			if (animDone) {
				this.setState(1, true);
			}
			break;
		}
		case 2: {
			if (animDone) {
				this.setState(1, true);
			}
			break;
		}
		case 3: {
			if (animDone) {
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

	private void updateEffect() {
		switch (this.getState()) {
		case 0: {
			switch (this.variant) {
			case 1:
				this.posX = GameCanvas.selectedIndex;
				this.posY = GameCanvas.currentMenu - 45;
				break;
			case 2:
				this.posX = Actor.player.posX;
				this.posY = Actor.player.posY - 45;
				break;
			case 3:
				this.posX = Actor.player.posX;
				this.posY = Actor.player.posY + 1;
				break;
			default:
				break;
			}
			this.setState(this.variant, true);
			return;
		}
		case 1: {
			if (animDone) {
				this.setFlag(16, true);
				this.setFlag(8, true);
				this.setState(0, true);
				return;
			}
			break;
		}
		case 2: {
			if (animDone) {
				this.setFlag(16, true);
				this.setFlag(8, true);
				this.setState(0, true);
				return;
			}
			break;
		}
		case 3: {
			if (animDone) {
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

	private static float sqrt(float n) {
		float n2 = n / 2.0f;
		float n3 = 0.0f;
		while (Math.abs(n2 * n2 - n) > 1.0f && n3 != n2) {
			n3 = n2;
			n2 = (n2 + n / n2) / 2.0f;
		}
		return n2;
	}

	public final void draw(Graphics g) {
		if (hasFlag(80)) {
			return;
		}
		if (this.kind == 36) {
			final Geometry target = GameCanvas.findObjectByKind(10);
			for (int i = 0; i < GameCanvas.drops.size(); i++) {
				final Particle particle = (Particle) GameCanvas.drops.elementAt(i);
				this.drawAt(g, particle.x - GameCanvas.cameraX2, particle.y - GameCanvas.cameraY, this.hasFlag(1), this.hasFlag(2));
				// 向目标飞去
				if (particle.x > target.posX) {
					particle.x -= particle.stepX;
				} else if (particle.x < target.posX) {
					particle.x += particle.stepX;
				}
				if (particle.y > target.posY) {
					particle.y -= particle.stepY;
				}
				else if (particle.y < target.posY) {
					particle.y += particle.stepY;
				}
				if (particle.x < target.posX + 10 && particle.x > target.posX - 10
					&& particle.y < target.posY + 10 && particle.y > target.posY - 10) {
					GameCanvas.drops.removeElementAt(i);
					GameCanvas.generalPool.add(10);
					GameCanvas.showBanner("吸收魔力");
				}
			}
			return;
		}
		this.drawAt(g, this.posX - GameCanvas.cameraX2, this.posY - GameCanvas.cameraY, this.hasFlag(1), this.hasFlag(2));
	}
}
