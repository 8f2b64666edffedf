/*
 * Adds to Sprite a bit-flag word plus movement, damage and counter fields, which subclasses drive
 * through reset, onHit and animate. writeState and readState handle six of these fields after
 * Sprite's own, in the same order, so the two methods must change together.
 */
package unnamed;

public abstract class ActorSprite extends Sprite {
	public int flags;
	public int speed;
	public int speedY;
	public int damage;
	public int timer;
	public int[][] path;
	public int pathStep;
	public int phase;

	public void reverseDirection() {
		speed = -speed;
	}

	/**
	 * Tests the x the sprite would reach after one more step of speed; with x 170, speed 4 and
	 * frame width 10, 174 + 10 = 184 exceeds 176, so it returns true.
	 */
	public boolean isOutOfBounds() {
		int x0 = x + speed;
		int w = Resources.frameBounds[type][0];
		return x0 < 0 || x0 + w > 176;
	}

	public boolean collidesWith(Sprite other) {
		boolean hit = false;
		// While bit 0x100 is set no collision is reported; a detected hit sets bit 0x80.
		if ((flags & 0x100) == 0x0) {
			hit = super.collidesWith(other);
			if (hit) {
				flags |= 0x80;
			}
		}
		return hit;
	}

	public int getFlags() {
		return flags;
	}

	public void addFlags(int mask) {
		flags |= mask;
	}

	public void clearFlags(int mask) {
		flags &= ~mask;
	}

	public void resetCounters() {
		timer = 0;
		pathStep = 0;
		phase = 0;
	}

	public abstract void reset();

	public abstract void onHit();

	public abstract void animate();

	public int[] saveState(int lane) {
		return null;
	}

	public int writeState(int[] data, int offset) {
		offset = super.writeState(data, offset);
		data[offset++] = flags;
		data[offset++] = speed;
		data[offset++] = damage;
		data[offset++] = timer;
		data[offset++] = pathStep;
		data[offset++] = phase;
		return offset;
	}

	public int readState(int[] data, int offset) {
		offset = super.readState(data, offset);
		flags = data[offset++];
		speed = data[offset++];
		damage = data[offset++];
		timer = data[offset++];
		pathStep = data[offset++];
		phase = data[offset++];
		return offset;
	}
}
