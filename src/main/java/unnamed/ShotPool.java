/*
 * Keeps Enemy objects of a single kind for reuse. The constructor pre-fills pool, and each fire
 * call takes an object through obtainSprite, resets and places it, then adds it to sprites, the
 * active list whose size activeCount reports.
 */
package unnamed;

import java.util.Vector;

public class ShotPool extends SpriteManager {

	private int shotType;


	/**
	 * Pre-fills the pool with poolSize sprites of the given kind.
	 */
	public ShotPool(int shotType, int poolSize) {
		this.shotType = shotType;
		this.sprites = new Vector(poolSize);
		this.pool = new Vector(poolSize);
		for (int i = poolSize - 1; i >= 0; i--) {
			this.pool.addElement(new Enemy(shotType));
		}
	}

	public Sprite createSprite() {
		Enemy shot = new Enemy(this.shotType);
		this.pool.addElement(shot);
		return shot;
	}

	public void fire(int atX, int atY, boolean turnRight) {
		Enemy shot = (Enemy) this.obtainSprite();
		shot.resetState();

		shot.x = atX;
		shot.y = atY;

		if (this.shotType == 1) {
			shot.setFacing(turnRight);
		}
		this.sprites.addElement(shot);
	}

	public void fireAt(int onX, int onY) {
		this.fire(onX, onY, false);
	}

	public void fireOfKind(int onX, int onY, int kind) {
		Enemy shot = (Enemy) this.obtainSprite();
		// row is set before resetState because kinds 7 and 8 derive their type from it.
		shot.row = kind;
		shot.x = onX;
		shot.y = onY;
		shot.resetState();
		this.sprites.addElement(shot);
	}

	public int activeCount() {
		return this.sprites.size();
	}

	public int getExplosionKind() {
		switch (this.shotType) {
		case 0:
		case 1:
		case 2:
		case 6:
			return 2;
		default:
			return 0;
		}
	}
}
