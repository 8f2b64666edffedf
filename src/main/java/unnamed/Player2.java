/*
 * The player's craft at the bottom of the play area. Lives, ammunition counts and speed limits are
 * static, so every instance shares them; pickups, launch and resetGame change them, and saveState
 * stores them alongside the instance fields. launch starts a countdown that update runs down
 * before placing the craft at x 80, y 180 and letting it rise to 152, while flapTimer drives a
 * two-type flap. A nonzero respawnTimer blocks moving and firing. respawn, rise and flyOff move
 * the craft into and out of the area, and shots go out through world.addShot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Player2 extends Sprite {

	private int velocity;
	private int flapTimer;
	private int launchFrames;
	private boolean rising;
	private boolean spawned;
	private int flyOffFrames;
	private int fireCooldown;
	private int respawnTimer;
	private int maxX;

	public static int maxSpeed;
	public static int minSpeed;

	public static int lives;
	public static int mines;
	public static int bombs;
	public static int rockets;

	public Player2() {
		maxSpeed = 4;
		minSpeed = -4;
		this.type = 0; //Player sprite
		this.maxX = 176 - Resources.frameBounds[this.type][0];
		this.health = 10;
		this.displayHealth = 10;
		lives = 2;
		this.launchFrames = -1;
		this.spawned = true;
	}

	/**
	 * Each call first zeroes a rightward velocity, then subtracts 2 until minSpeed is reached:
	 * from 0 it gives -2, then -4, and stays at -4 while minSpeed is -4. x is clamped at 0.
	 */
	public void moveLeft() {
		if (this.respawnTimer != 0) {
			return;
		}

		this.frame = 2;
		if (this.velocity > minSpeed) {
			if (this.velocity > 0) {
				this.velocity = 0;
			}
			this.velocity -= 2;
		}

		this.x += this.velocity;
		if (this.x < 0) {
			this.x = 0;
		}
	}

	/**
	 * Mirror of moveLeft, clamped at maxX, which is the play width less the sprite width.
	 */
	public void moveRight() {
		if (this.respawnTimer != 0) {
			return;
		}

		this.frame = 1;
		if (this.velocity < maxSpeed) {
			if (this.velocity < 0) {
				this.velocity = 0;
			}
			this.velocity += 2;
		}

		this.x += this.velocity;
		if (this.x > this.maxX) {
			this.x = this.maxX;
		}
	}

	/**
	 * The turn frame set by a move call shows for one paint only, then resets to the level frame
	 * 0.
	 */
	public void draw(Graphics g) {
		super.draw(g);
		this.frame = 0;
	}

	/**
	 * While launchFrames is above 0 this only counts down. At 0 it returns false if lives are
	 * below 0, and otherwise places the craft for another life. flapTimer drops by 1 on each tick
	 * of the rise: from launch's 30, the 14 steps from y 180 to 154 plus the stop tick leave 15.
	 * After the rise, the type alternates 0 and 1 while flapTimer is above 1, and the cooldown and
	 * respawnTimer count down, so respawnTimer 1 keeps input blocked until the first tick after
	 * the rise.
	 */
	public boolean update() {
		if (this.launchFrames > 0) {
			this.launchFrames--;
			return true;
		}
		if (this.launchFrames == 0) {
			this.launchFrames = -1;

			if (lives < 0) {
				return false;
			}

			this.spawned = true;
			this.x = 80;
			this.y = 180;
			this.rising = true;
			this.health = 10;
			this.displayHealth = 10;
			this.respawnTimer = 1;
		}

		if (this.rising) {
			if (this.y > 152) {
				this.flapTimer--;
				this.y -= 2;
			} else {
				this.flapTimer--;
				this.rising = false;
			}
		} else {
			if (this.flapTimer > 1) {
				this.flapTimer--;
				if ((this.flapTimer & 0x1) == 0) {
					this.type = 1;
				} else {
					this.type = 0;
				}
			} else if (this.flapTimer == 1) {
				this.flapTimer = 0;
				this.type = 0;
			}

			if (this.fireCooldown > 0) {
				this.fireCooldown--;
			}
			if (this.respawnTimer > 0) {
				this.respawnTimer--;
			}
		}
		return true;
	}

	public boolean fireRocket(int inFlight) {
		boolean fired = false;
		if (this.respawnTimer != 0) {
			return fired;
		}
		// Firing needs inFlight to be below the rocket count. inFlight 0 skips the 5-tick cooldown.
		if (inFlight < rockets && (this.fireCooldown == 0 || inFlight == 0)) {
			// Each shot restarts a 5-tick wait. For example, with rockets 2 and one in flight, a
			// shot 3 ticks after the last one is refused.
			this.fireCooldown = 5;
			world.addShot(this.x, this.y - 4, 3);
			fired = true;
			GameData.playTrack(0);
		}
		return fired;
	}

	public boolean fireMine(int inFlight) {
		boolean fired = false;
		if (this.respawnTimer != 0) {
			return fired;
		}
		// Only one mine may be in flight, and each shot uses one from the shared count.
		if (inFlight < 1 && mines > 0) {
			world.addShot(this.x, this.y - 4, 6);
			mines--;
			fired = true;
			GameData.playTrack(1);
		}
		return fired;
	}

	public boolean fireBomb(int inFlight) {
		boolean fired = false;
		if (this.respawnTimer != 0) {
			return fired;
		}
		this.respawnTimer = 5;
		// Up to four bombs may be in flight; each starts 20 above the craft and uses one bomb.
		if (inFlight < 4 && bombs > 0) {
			world.addShot(this.x, this.y - 20, 5);
			bombs--;
			fired = true;
			GameData.playTrack(2);
		}
		return fired;
	}

	/**
	 * Needs the hit boxes to overlap. The item's row picks the reward, and a reward already at its
	 * cap is refused, leaving the item undamaged: bombs, mines and lives stop at 99, rockets stop
	 * at 3, and maxSpeed goes from 4 to 6 and no higher.
	 */
	public boolean collectPickup(Enemy item) {
		boolean taken = false;
		taken = this.collidesWith(item);
		if (taken) {
			int s = item.row;
			taken = false;
			int t;

			switch (s) {
			case 0:
				// Bombs
				t = bombs;
				if (t < 99) {
					t++;
					taken = true;
					bombs = t;
				}
				break;
			case 1:
				// Mines
				t = mines;
				if (t < 99) {
					t++;
					taken = true;
					mines = t;
				}
				break;
			case 2:
				// Rockets
				t = rockets;
				if (t < 3) {
					t++;
					taken = true;
					rockets = t;
				}
				break;
			case 3:
				// Increased speed
				t = maxSpeed;
				if (t < 6) {
					t += 2;
					maxSpeed = t;
					minSpeed = -maxSpeed;
					taken = true;
				}
				break;
			case 4:
				// Additional lives
				t = lives;
				if (t < 99) {
					t++;
					taken = true;
					lives = t;
				}
				break;
			default:
				break;
			}
			if (taken) {
				// Damages the item by the player's displayHealth, which at the full 10 takes an
				// item with 10 health to 0.
				item.damage(this.displayHealth);
				GameData.playTrack(5);
			}
		}
		return taken;
	}

	public boolean hasLives() {
		// Lives start at 2, so the third lost life makes this false.
		return lives >= 0;
	}

	public void launch(int length) {
		this.launchFrames = length;
		this.spawned = false;
		this.health = 10;
		this.flapTimer = 30;

		// Each launch halves maxSpeed with a floor of 4, so 6 becomes 4, and costs one rocket,
		// down to a floor of 1.
		maxSpeed >>= 1;
		if (maxSpeed < 4) {
			maxSpeed = 4;
		}
		minSpeed = -maxSpeed;
		this.velocity = 0;

		rockets -= 1;
		if (rockets < 1) {
			rockets = 1;
		}
	}

	public boolean isSpawned() {
		return this.spawned;
	}

	public boolean isReady() {
		return this.flapTimer <= 0;
	}

	/**
	 * Puts the craft below the area for rise and flyOff; respawnTimer 1 blocks moves and shots
	 * until rise finishes.
	 */
	public void respawn() {
		this.x = 80;
		this.y = 180;
		this.respawnTimer = 1;
		// Starting at -1 makes the first flyOff call use step 0.
		this.flyOffFrames = -1;
		this.velocity = 0;
		this.fireCooldown = 0;
	}

	public boolean rise() {
		if (this.y > 152) {
			this.y -= 2;
			return true;
		}

		this.respawnTimer = 0;
		return false;
	}

	/**
	 * Climbs faster in stages: 2 per call for calls 0-4, 4 for calls 5-6, 6 for calls 7-8, then
	 * 12. Starting from y 152, the craft is at 122 after nine calls. Once y is -14 or less it is
	 * parked at -20 and false is returned.
	 */
	public boolean flyOff() {
		this.flyOffFrames += 1;

		if (this.flyOffFrames < 5) {
			this.frame = 0;
			this.y -= 2;
		} else if (this.flyOffFrames < 7) {
			this.y -= 4;
		} else if (this.flyOffFrames < 9) {
			this.y -= 6;
		} else if (this.y > -20) {
			this.y -= 12;
		}

		if (this.y <= -14) {
			this.y = -20;
			return false;
		}

		return true;
	}

	/**
	 * Writes the five Sprite fields then 14 of its own, 19 in all, including the shared statics;
	 * loadState reads them back in this order.
	 */
	public int[] saveState() {
		int[] out = new int[19];
		int w = super.writeState(out, 0);
		out[w++] = rockets;
		out[w++] = maxSpeed;
		out[w++] = minSpeed;
		out[w++] = bombs;
		out[w++] = mines;
		out[w++] = lives;
		out[w++] = this.velocity;
		out[w++] = this.flapTimer;
		out[w++] = this.launchFrames;
		out[w++] = GameData.boolToInt(this.rising);
		out[w++] = GameData.boolToInt(this.spawned);
		out[w++] = this.flyOffFrames;
		out[w++] = this.fireCooldown;
		out[w++] = this.respawnTimer;
		return out;
	}

	public void loadState(int[] bf) {
		int r = super.readState(bf, 0);
		rockets = bf[r++];
		maxSpeed = bf[r++];
		minSpeed = bf[r++];
		bombs = bf[r++];
		mines = bf[r++];
		lives = bf[r++];
		this.velocity = bf[r++];
		this.flapTimer = bf[r++];
		this.launchFrames = bf[r++];
		this.rising = GameData.isPositive(bf[r++]);
		this.spawned = GameData.isPositive(bf[r++]);
		this.flyOffFrames = bf[r++];
		this.fireCooldown = bf[r++];
		this.respawnTimer = bf[r++];
	}

	public void resetGame() {
		maxSpeed = 4;
		minSpeed = -4;
		this.velocity = 0;
		this.health = 10;
		this.displayHealth = 10;
		lives = 2;
		this.launchFrames = -1;
		this.spawned = true;
		bombs = 2;
		mines = 1;
		rockets = 1;
	}

	/**
	 * When health reaches 0, a life is lost, spawned is cleared, respawnTimer blocks input, and
	 * the sound and vibration play.
	 */
	public void damage(int dmg) {
		super.damage(dmg);
		if (this.health <= 0) {
			lives--;
			this.spawned = false;
			this.respawnTimer = 1;
			GameData.playTrack(3);
			GameData.vibrate();
		}
	}
}
