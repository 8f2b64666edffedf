/*
 * Base for every drawable object: a position, a sprite type and frame that index the Resources
 * tables, and two health counters. draw and collidesWith read the type's row of frameBounds.
 * writeState and readState store the five common fields and return the next index, so subclasses
 * can append their own fields. world is one game object shared by all sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

	public int x;
	public int y;
	public int type;
	public int frame;
	public int health;
	public int displayHealth;

	public static AlienGame world;

	public static void setWorld(AlienGame theWorld) {
		world = theWorld;
	}

	public abstract boolean update();

	public void draw(Graphics g) {
		int coordX = Resources.frameCoords[this.type][this.frame][0];
		int coordY = Resources.frameCoords[this.type][this.frame][1];
		int w = Resources.frameBounds[this.type][0];
		int h = Resources.frameBounds[this.type][1];
		// The clip is set to the 176×180 play area, then narrowed to the sprite rectangle. The
		// sheet is drawn offset so the frame's corner lands at x, y.
		g.setClip(0, 0, 176, 180);
		g.clipRect(this.x, this.y, w, h);
		g.drawImage(Resources.mainImage, -(coordX - this.x), -(coordY - this.y), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Both counters drop by d; if health goes below 0, both are set to 0.
	 */
	public void damage(int d) {
		this.health -= d;
		this.displayHealth -= d;
		if (this.health < 0) {
			this.health = 0;
			this.displayHealth = 0;
		}
	}

	public int getWidth() {
		return Resources.frameBounds[this.type][0];
	}

	/**
	 * Requires strict overlap of the two hit boxes, so boxes that only touch don't collide, as
	 * with a 12-wide box at x 0 and another at x 12.
	 */
	public boolean collidesWith(Sprite o) {
		int oX = o.x + Resources.frameBounds[o.type][4];
		int oY = o.y + Resources.frameBounds[o.type][5];
		int oW = Resources.frameBounds[o.type][2];
		int oH = Resources.frameBounds[o.type][3];

		int mX = this.x + Resources.frameBounds[this.type][4];
		int mY = this.y + Resources.frameBounds[this.type][5];
		int mW = Resources.frameBounds[this.type][2];
		int mH = Resources.frameBounds[this.type][3];
		return oW + oX > mX && oH + oY > mY && mW + mX > oX && mH + mY > oY;
	}

	public int[] saveState() {
		return null;
	}

	public void loadState(int[] state) {
	}

	public int writeState(int[] state, int ix) {
		state[ix++] = this.x;
		state[ix++] = this.y;
		state[ix++] = this.frame;
		state[ix++] = this.health;
		state[ix++] = this.displayHealth;
		return ix;
	}

	public int readState(int[] state, int ix) {
		this.x = state[ix++];
		this.y = state[ix++];
		this.frame = state[ix++];
		this.health = state[ix++];
		this.displayHealth = state[ix++];
		return ix;
	}
}
