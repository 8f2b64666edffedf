/*
 * A moving object in the play area whose behaviour is picked by an integer kind. The constructor
 * maps the kind to a sprite type. resetState sets health and any kind-specific start state when
 * the object is put into play. update then advances it one tick by the rule of its kind and
 * returns false when it has left the area or finished. sway and animate hold the longer rules for
 * kinds 1 and 5. saveState and loadState write it as 12 ints and rebuild it from them, recomputing
 * the type, which isn't stored.
 */
package unnamed;

public class Enemy extends Sprite {

	private int horizontalSpeed;
	private int fallSpeed;
	private int kind;
	private boolean exploding;
	private int frameCounter;
	public int row;
	private int pathStep;

	/**
	 * The kind selects the sprite type and the movement pattern.
	 */
	public Enemy(int kind) {
		this.kind = kind;
		// Kinds 5, 7, 8 and unknown kinds leave type at 0 here; resetState sets the type for 5, 7
		// and 8.
		switch (kind) {
		case 0:
			this.type = 21;
			break;
		case 1:
			this.type = 20;
			break;
		case 2:
			this.type = 22;
			break;
		case 3:
			this.type = 2;
			break;
		case 4:
			this.type = 19;
			break;
		case 5:
		default:
			break;
		case 6:
			this.type = 3;
			break;
		}
	}

	public void resetState() {
		// Every kind starts at health 10 except 5 (128) and 6 (100); displayHealth gets a per-kind
		// start value, which kind 2 uses as a countdown in update.
		this.health = 10;
		switch (this.kind) {
		case 0:
		case 1:
			this.displayHealth = 30;
			break;
		case 2:
			this.displayHealth = 60;
			break;
		case 3:
			this.displayHealth = this.health;
			break;
		case 4:
			this.displayHealth = 16;
			break;
		case 5:
			this.health = 128;
			this.displayHealth = 128;
			this.exploding = true;
			this.type = 4;
			this.frame = 0;
			this.frameCounter = 0;
			break;
		case 6:
			this.health = 100;
			this.displayHealth = 100;
			break;
		case 7:
			this.displayHealth = this.health;
			// Kinds 7 and 8 take their type from row, so row must be set before this call, as
			// ShotPool.fireOfKind does.
			this.type = 27 + this.row;
			break;
		case 8:
			// Starting at -1 makes the first update show frame 0.
			this.pathStep = -1;
			this.frame = 0;
			this.type = 23 + (this.row - 1);
		}
	}

	/**
	 * true sends the sprite left at 2 per tick with frame 2, false sends it right with frame 1;
	 * fallSpeed 0 puts it in the sideways phase of sway.
	 */
	public void setFacing(boolean turnRight) {
		if (turnRight) {
			this.horizontalSpeed = -2;
			this.frame = 2;
		} else {
			this.horizontalSpeed = 2;
			this.frame = 1;
		}
		this.fallSpeed = 0;
	}

	public boolean update() {
		boolean isAlive = true;
		switch (this.kind) {
		case 0:
			this.y += 4;
			// The object is finished once y exceeds 180 plus the height of its type.
			if (this.y > 180 + Resources.frameBounds[this.type][1]) {
				isAlive = false;
				this.health = 0;
			}
			break;
		case 1:
			isAlive = this.sway();
			break;
		case 2:
			int h = Resources.frameBounds[this.type][1];
			if (this.y < 166 - h) {
				this.y += 4;
			} else {
				this.y = 166 - h;
				// Once it rests at 166 minus its height, displayHealth drops by 1 per tick: from
				// 60 it falls below 10 after 51 ticks, and health becomes 0 while update still
				// returns true.
				if (--this.displayHealth < 10) {
					this.health = 0;
				}
			}
			break;
		case 3:
			this.y -= 10;
			if (this.y < 0) {
				isAlive = false;
				this.health = 0;
			}
			break;
		case 4:
			this.y += 6;
			if (this.y > 180 + Resources.frameBounds[this.type][1]) {
				isAlive = false;
				this.health = 0;
			}
			break;
		case 5:
			isAlive = this.animate();
			break;
		case 6:
			this.y -= 8;
			if (this.y < 0) {
				// A mine counts as missed only if the sprite still has full health when it
				// leaves the top.
				if (this.health == 100) {
					AlienGame.shotsMissed++;
				}
				isAlive = false;
			}
			break;
		case 7:
			this.y += 4;
			if (this.y > 180 + Resources.frameBounds[this.type][1]) {
				isAlive = false;
				this.health = 0;
			}
			break;
		case 8:
			this.pathStep += 1;
			// Each tick shows the next frame of the type. With row 1, type 23 has six frames that
			// last six ticks, and on the seventh tick health goes to 0.
			if (this.pathStep >= Resources.frameCoords[this.type].length) {
				this.health = 0;
				isAlive = false;
			} else {
				this.frame = this.pathStep;
			}
		}
		return isAlive;
	}

	/**
	 * horizontalSpeed is added to x. At a side edge the sprite drops 2 per tick until it rests at
	 * 166 minus its height, then it reverses. On that row its health is zeroed once it passes 88
	 * in its direction of travel. This method always returns true.
	 */
	public boolean sway() {
		int width = Resources.frameBounds[this.type][0];
		if (this.fallSpeed > 0) {
			this.y += this.fallSpeed;
			if (this.y >= 166 - Resources.frameBounds[this.type][1]) {
				this.fallSpeed = 0;
				if (this.horizontalSpeed > 0) {
					this.horizontalSpeed = -2;
					this.frame = 2;
				} else {
					this.horizontalSpeed = 2;
					this.frame = 1;
				}
				this.y = 166 - Resources.frameBounds[this.type][1];
			}
		} else {
			this.x += this.horizontalSpeed;
			if (this.y < 166 - Resources.frameBounds[this.type][1]) {
				if (this.x <= 0) {
					this.x = -2;
					this.frame = 0;
					this.fallSpeed = 2;
				} else if (this.x > 176 - (width + 1)) {
					this.x = 176 - width;
					this.frame = 0;
					this.fallSpeed = 2;
				}
			} else if (this.horizontalSpeed < 0
					&& this.x < 88 - (Resources.frameBounds[this.type][1] + 1)
					|| this.horizontalSpeed > 0 && this.x > 88) {
				this.health = 0;
			}
		}
		return true;
	}

	/**
	 * Used by kind 5. In the exploding phase it steps type 4 through its nine frames, then
	 * switches to type 5 with health 127. After that health falls by 1 per tick and selects a row
	 * of four frames, cycled by frameCounter: health 127..96 gives frames 0-3, 95..64 gives 4-7,
	 * 63..32 gives 8-11 and 31..1 gives 12-15. For example, health 70 gives 4 plus frameCounter
	 * mod 4. It returns false once health reaches 0.
	 */
	public boolean animate() {
		boolean alive = true;

		if (!this.exploding) {
			this.health--;
			if (this.health == 0)
				alive = false;
			else {
				this.frame = (3 - this.health / 32) * 4 + this.frameCounter % 4;
				this.frameCounter++;
			}
		} else {
			this.frame++;

			if (this.frame == Resources.frameCoords[this.type].length) {
				this.health--;
				this.frame = (3 - this.health / 32) * 4 + this.frameCounter % 4;

				this.frameCounter++;
				this.exploding = false;
				this.type = 5;
			}
		}
		return alive;
	}

	public void takeHit(int howMuch) {
		int hp = howMuch - this.health;
		this.health -= 100 + hp;
		this.displayHealth = this.health;
		if (this.health < 0) {
			this.health = 0;
			this.displayHealth = 0;
		}
	}

	/**
	 * Writes the five Sprite fields followed by seven of its own, 12 in all; loadState reads them
	 * back in the same order.
	 */
	public int[] saveState() {
		int[] out = new int[12];
		int w = super.writeState(out, 0);
		out[w++] = this.horizontalSpeed;
		out[w++] = this.fallSpeed;
		out[w++] = this.kind;
		out[w++] = GameData.boolToInt(this.exploding);
		out[w++] = this.frameCounter;
		out[w++] = this.row;
		out[w++] = this.pathStep;
		return out;
	}

	public void loadState(int[] s) {
		int r = super.readState(s, 0);
		this.horizontalSpeed = s[r++];
		this.fallSpeed = s[r++];
		this.kind = s[r++];
		this.exploding = GameData.isPositive(s[r++]);
		this.frameCounter = s[r++];
		this.row = s[r++];
		this.pathStep = s[r++];

		// The type isn't stored, so kinds 5, 7 and 8 rebuild it from exploding or row, and kind 1
		// rebuilds its frame from its motion; other kinds keep the type their constructor set.
		switch (this.kind) {
		case 1:
			if (this.fallSpeed > 0) {
				this.frame = 0;
			} else if (this.horizontalSpeed < 0) {
				this.frame = 2;
			} else {
				this.frame = 1;
			}
			break;
		case 5:
			if (this.exploding) {
				this.type = 4;
			} else {
				this.type = 5;
			}
			break;
		case 7:
			this.type = 27 + this.row;
			break;
		case 8:
			this.type = 23 + (this.row - 1);
		}
	}
}
