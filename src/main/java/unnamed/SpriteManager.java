/*
 * updateSprites drops sprites whose update returns false, while removeExpired drops those with
 * health at or below zero and may spawn explosions through the shared static game; both report
 * whether any sprites remain. Collisions trade displayHealth between pairs. saveState and
 * loadState pass sprites as one state object each, and loadState takes its sprites from
 * obtainSprite.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps the live sprites and a pool to recycle from. Subclasses create sprites and may make dead
 * sprites leave an explosion.
 */
public abstract class SpriteManager {
	public static AlienGame game;
	public Vector sprites;
	public Vector pool;

	public static void setGame(AlienGame alienGame) {
		game = alienGame;
	}

	public boolean updateSprites() {
		for (int i = sprites.size() - 1; i >= 0; --i) {
			if (!((Sprite) sprites.elementAt(i)).update()) {
				sprites.removeElementAt(i);
			}
		}
		return sprites.size() > 0;
	}

	public boolean removeExpired() {
		for (int i = sprites.size() - 1; i >= 0; --i) {
			Sprite s = (Sprite) sprites.elementAt(i);
			if (s.health <= 0) {
				int level = getExplosionKind();
				if (level > 0) {
					game.addExplosion(s.x, s.y, level);
				}
				sprites.removeElementAt(i);
			}
		}
		return sprites.size() > 0;
	}

	public void killAll() {
		for (int i = sprites.size() - 1; i >= 0; --i) {
			Sprite s = (Sprite) sprites.elementAt(i);
			s.health = 0;
			int level = getExplosionKind();
			if (level > 0) {
				game.addExplosion(s.x, s.y, level);
			}
			sprites.removeElementAt(i);
		}
	}

	public void drawSprites(Graphics g) {
		int size = sprites.size();
		for (int i = 0; i < size; ++i) {
			((Sprite) sprites.elementAt(i)).draw(g);
		}
	}

	public Sprite obtainSprite() {
		Sprite sprite = null;
		// reuse a dead sprite from the pool before creating a new one
		for (int i = pool.size() - 1; i >= 0; --i) {
			Sprite s = (Sprite) pool.elementAt(i);
			// Only a health of exactly 0 marks a pooled sprite as free; killAll and clearSprites
			// set health to exactly 0.
			if (s.health == 0) {
				sprite = s;
				break;
			}
		}
		if (sprite == null) {
			sprite = createSprite();
		}
		return sprite;
	}

	public Vector getSprites() {
		return sprites;
	}

	public void resolveCollisions(Sprite s) {
		if (s.displayHealth <= 0) {
			return;
		}
		for (int i = sprites.size() - 1; i >= 0; --i) {
			Sprite t = (Sprite) sprites.elementAt(i);
			if (t.collidesWith(s)) {
				// s's displayHealth is saved before s is damaged, so t takes what s had at the
				// start of the hit; with s at 3 and t at 5, s takes 5 and t takes 3.
				int h = s.displayHealth;
				s.damage(t.displayHealth);
				t.damage(h);
				// Once s is destroyed it hits no further sprites.
				if (s.health <= 0) {
					return;
				}
			}
		}
	}

	public void resolveAll(Vector others) {
		for (int i = others.size() - 1; i >= 0; --i) {
			resolveCollisions((Sprite) others.elementAt(i));
		}
	}

	public abstract Sprite createSprite();

	/**
	 * 0 means no explosion; only a positive kind makes removeExpired and killAll call
	 * addExplosion.
	 */
	public int getExplosionKind() {
		return 0;
	}

	public Vector saveState() {
		int n = sprites.size();
		Vector large = new Vector(n);
		for (int i = 0; i < n; ++i) {
			large.addElement(((Sprite) sprites.elementAt(i)).saveState());
		}
		return large;
	}

	public void loadState(Vector large) {
		int n = large.size();
		for (int i = 0; i < n; ++i) {
			// Each element must be the int array that a sprite's saveState produced.
			int[] fields = (int[]) large.elementAt(i);
			Sprite s = obtainSprite();
			s.loadState(fields);
			sprites.addElement(s);
		}
	}

	public void clearSprites() {
		for (int i = sprites.size() - 1; i >= 0; --i) {
			((Sprite) sprites.elementAt(i)).health = 0;
			sprites.removeElementAt(i);
		}
	}
}
