/*
 * Plays real rounds on the emulated phone and forces events by reading and overwriting game state
 * through Phone's reflection helpers. Score, lives, mines and bombs are static fields on Stage and
 * Player2, so a test can set them directly. The game loop runs on its own thread, so the tests
 * poll with Phone.waitFor rather than expecting immediate effects. When they move sprites by hand
 * they pause the game first. gameOver is also used by HighScoreTest to reach the initials form
 * with a chosen score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** A game from the menu: weapons, hits, lives, levels, pause, Back, Continue and Exit. */
public class PlayTest {

	private static int points() {
		// The score is static on Stage, so this reads the running score of whichever game is live.
		return Phone.getInt("unnamed.Stage", "points");
	}

	private static Object layer(Object game, String name) {
		return Phone.get(game, name);
	}

	private static int count(Object game, String layer) {
		// activeCount is called by reflection on the named layer object of the game.
		return (Integer) Phone.call(layer(game, layer), "activeCount");
	}

	/** Pauses the game and waits until its thread is parked, as a player's Resume would find it. */
	private static void pause(Object game) throws InterruptedException {
		Phone.command("Pause");
		// frameWaiting turns true once the game thread is parked for the pause. The extra sleep
		// gives it more time before the test changes sprites that the loop would otherwise move.
		Phone.waitFor("the pause", () -> (Boolean) Phone.get(game, "frameWaiting"));
		Thread.sleep(200);
	}

	@Test
	public void shipMovesAndItsWeaponsFireAndScore() throws Exception {
		Phone.startEnglish();
		Object game = Phone.newGame();
		// newGame timed how long the banner showed; it must last more than 600 ms.
		assertTrue("the level banner shows while the ship rises", Phone.bannerMillis > 600);
		Object ship = Phone.get(game, "player");
		int x = Phone.getInt(ship, "x");
		Phone.hold(Canvas.LEFT, 200);
		assertTrue("moved left", Phone.getInt(ship, "x") < x);

		Phone.hold(Canvas.DOWN, 150);
		// DOWN fires a mine, leaving the mines counter at 0, and UP drops a bomb, raising bombs to
		// 1 with one sprite in the bomb layer.
		assertEquals("a mine is fired", 0, Phone.get("unnamed.Player2", "mines"));
		Phone.hold(Canvas.UP, 150);
		assertEquals("a bomb is dropped", 1, Phone.get("unnamed.Player2", "bombs"));
		assertEquals(1, count(game, "bombLayer"));

		Phone.hold(Canvas.RIGHT, 150);
		// Eight seconds of FIRE give rockets time to reach the units scrolling in.
		Phone.hold(Canvas.FIRE, 8000);
		assertTrue("rockets hit units and score", points() > 0);
	}

	@Test
	public void aMineHitsTheUnitAboveIt() throws Exception {
		Phone.startEnglish();
		Object game = Phone.newGame();
		Object unit = ((Vector<?>) Phone.get(layer(game, "unitLayer"), "pool")).elementAt(19);
		// Unit 19 of the pool counts as on screen once both its x and y are positive.
		Phone.waitFor("a unit on screen", () -> Phone.getInt(unit, "y") > 0 && Phone.getInt(unit, "x") > 0);
		int health = Phone.getInt(unit, "health");
		// Adds a shot of type 6, the type this test uses as a mine, 14 pixels below the unit; it
		// must lower the unit's health and score.
		Phone.call(game, "addShot", Phone.getInt(unit, "x"), Phone.getInt(unit, "y") + 14, 6);
		Phone.waitFor("the score", () -> points() > 0);
		assertTrue("the unit above is hit", Phone.getInt(unit, "health") < health);
	}

	@Test
	public void hitsOnTheAlienDropPickups() throws Exception {
		Phone.startEnglish();
		Object game = Phone.newGame();
		// Pausing first keeps the game thread from moving the rocket between the test's edits and
		// the hit check.
		pause(game);
		Object stage = layer(game, "unitLayer");
		Object alien = Phone.get(stage, "activeUnit");
		Phone.set("unnamed.Alien", "stepTarget", 1);
		// Adds a type 3 shot, which lands in the rocket layer, moves it onto the alien, and runs
		// applyHits directly. One hit then leaves health at 50, drops one pickup and scores 10.
		Phone.call(game, "addShot", 0, 0, 3);
		Object rocket = ((Vector<?>) Phone.get(layer(game, "rocketLayer"), "sprites")).elementAt(0);
		Phone.set(rocket, "x", Phone.get(alien, "x"));
		Phone.set(rocket, "y", Phone.get(alien, "y"));
		Phone.call(stage, "applyHits", Phone.get(layer(game, "rocketLayer"), "sprites"));
		assertEquals(50, Phone.getInt(alien, "health"));
		assertEquals("a pickup falls", 1, count(game, "pickupLayer"));
		assertEquals(10, points());

		Object pickup = ((Vector<?>) Phone.get(layer(game, "pickupLayer"), "sprites")).elementAt(0);
		Object ship = Phone.get(game, "player");
		Phone.set(pickup, "x", Phone.get(ship, "x"));
		// Placing the pickup 4 pixels above the ship lets the resumed loop collect it, which
		// brings lives to 3.
		Phone.set(pickup, "y", Phone.getInt(ship, "y") - 4);
		Phone.command("Resume");
		Phone.waitFor("the ship takes the extra life", () -> Phone.getInt("unnamed.Player2", "lives") == 3);
	}

	/** Drops an alien bomb on the ship and waits for the life it costs. */
	private static void hitShip(Object game, int livesLeft) throws InterruptedException {
		Object ship = Phone.get(game, "player");
		// Aims only at a ship that is both ready and spawned, so the bomb meets a live ship.
		Phone.waitFor("the ship", () -> (Boolean) Phone.call(ship, "isReady") && (Boolean) Phone.call(ship, "isSpawned"));
		// Type 0 is the shot kind this helper uses as an alien bomb, placed 4 pixels above the
		// ship.
		Phone.call(game, "addShot", Phone.get(ship, "x"), Phone.getInt(ship, "y") - 4, 0);
		Phone.waitFor("the lost life", () -> Phone.getInt("unnamed.Player2", "lives") == livesLeft);
	}

	/** Plays a game to its end with that score; game over then asks for initials. */
	static void gameOver(int score) throws InterruptedException {
		Object game = Phone.newGame();
		// The score is set directly, so the game ends with exactly that value.
		Phone.set("unnamed.Stage", "points", score);
		// The first hit leaves 1 life. After a new ship spawns, lives is forced to 0, so the
		// second hit brings it to -1 and ends the game.
		hitShip(game, 1);
		Phone.waitFor("a new ship", () -> (Boolean) Phone.call(Phone.get(game, "player"), "isSpawned"));
		Phone.set("unnamed.Player2", "lives", 0);
		hitShip(game, -1);
		// drawFlags 8 is the value this helper waits on for game over, before the initials form
		// replaces the canvas.
		Phone.waitFor("game over", () -> Phone.getInt(game, "drawFlags") == 8);
		Phone.waitFor("the initials", () -> Phone.current() instanceof Form);
	}

	@Test
	public void lostLivesEndTheGameAndARankingScoreTakesInitials() throws Exception {
		Phone.startEnglish();
		gameOver(120);
		Form form = (Form) Phone.current();
		assertEquals("Name", form.getTitle());
		((TextField) form.get(2)).setString("ABC");
		Phone.command("Save");
		assertSame("the table shows", Phone.get(Phone.midlet, "game"), Phone.current());
		Object first = ((Vector<?>) Phone.get(Phone.scores(), "entries")).elementAt(0);
		assertEquals("ABC", Phone.get(first, "name"));
		assertEquals(120, Phone.get(first, "score"));
		// The game's level field is 0 during the first level, yet the row stores 1.
		assertEquals(1, Phone.get(first, "level"));
		assertTrue(Phone.hasCommand("Upload"));
	}

	@Test
	public void aClearedLevelCountsTheBonusFireCutsItShortAndTheNextLevelStarts() throws Exception {
		Phone.startEnglish();
		Object game = Phone.newGame();
		Phone.hold(Canvas.FIRE, 200);
		int before = points();
		Object stage = layer(game, "unitLayer");
		// 100 shots fired with none missed sets the accuracy the bonus counts up to, so percent
		// ends above 90.
		Phone.set("unnamed.AlienGame", "shotsFired", 100);
		Phone.set("unnamed.AlienGame", "shotsMissed", 0);
		// Zeroing health for every unit in each lane and for the active unit clears the level.
		for (Object lane : (Vector<?>[]) Phone.get(stage, "lanes")) {
			for (Object unit : (Vector<?>) lane) {
				Phone.set(unit, "health", 0);
			}
		}
		Phone.set(Phone.get(stage, "activeUnit"), "health", 0);
		Phone.waitFor("the bonus count", () -> (Boolean) Phone.get(game, "countingBonus"));
		long start = System.currentTimeMillis();
		// A short FIRE cuts the count short. The next level must start within 2 seconds and still
		// pay percent times 5; at 100 percent that adds 500 to the score taken before.
		Phone.hold(Canvas.FIRE, 100);
		Phone.waitFor("the next level", () -> Phone.getInt(game, "level") == 1);
		assertTrue("cut short", System.currentTimeMillis() - start < 2000);
		int percent = Phone.getInt(game, "percent");
		assertTrue("a long count", percent > 90);
		assertEquals("the whole bonus is paid", before + percent * 5, points());
		// drawFlags 1 with no message is the play state.
		Phone.waitFor("play", () -> Phone.getInt(game, "drawFlags") == 1 && Phone.get(game, "message") == null);
	}

	@Test
	public void pauseAndResume() throws Exception {
		Phone.startEnglish();
		Object game = Phone.newGame();
		pause(game);
		// Bit 4 of drawFlags marks the pause box.
		assertTrue("the pause box", (Phone.getInt(game, "drawFlags") & 4) != 0);
		int scroll = Phone.getInt(game, "scrollOffset");
		// An unchanged scrollOffset after 200 ms shows the paused loop has stopped.
		Thread.sleep(200);
		assertEquals("nothing moves", scroll, Phone.getInt(game, "scrollOffset"));
		Phone.command("Resume");
		Phone.waitFor("play", () -> Phone.getInt(game, "scrollOffset") != scroll);
		assertEquals(0, Phone.getInt(game, "drawFlags") & 4);
		assertTrue(Phone.hasCommand("Pause"));
	}

	@Test
	public void backToTheMenuAndContinue() throws Exception {
		Phone.startEnglish();
		Object game = Phone.newGame();
		Phone.command("Back");
		assertSame(Phone.menu(), Phone.get(Phone.get(Phone.midlet, "game"), "current"));
		// firstItem 0 means Continue is listed. UP then FIRE selects it, and scrolling resumes on
		// the same level 0.
		assertEquals("Continue is offered", 0, Phone.getInt(Phone.menu(), "firstItem"));
		int scroll = Phone.getInt(game, "scrollOffset");
		Phone.key(Canvas.UP);
		Phone.key(Canvas.FIRE);
		Phone.waitFor("play", () -> Phone.getInt(game, "scrollOffset") != scroll);
		assertEquals(0, Phone.getInt(game, "level"));
	}

	@Test
	public void backThenNewGameStartsAFreshRoundEveryTime() throws Exception {
		Phone.startEnglish();
		Object game = Phone.newGame();
		Object ship = Phone.get(game, "player");
		// Runs eight rounds of Back and New Game. Each must reuse the same game object yet reset
		// the score to 0 and the level to 0, with the ship and aliens still moving.
		for (int round = 0; round < 8; round++) {
			Phone.set("unnamed.Stage", "points", 50);
			Phone.command("Back");
			assertSame(game, Phone.newGame());
			assertEquals("score " + round, 0, points());
			assertEquals(0, Phone.getInt(game, "level"));
			int x = Phone.getInt(ship, "x");
			int scroll = Phone.getInt(game, "scrollOffset");
			Phone.hold(Canvas.LEFT, 200);
			assertTrue("the ship moves", Phone.getInt(ship, "x") < x);
			assertNotEquals("the aliens scroll", scroll, Phone.getInt(game, "scrollOffset"));
		}
	}

	@Test
	public void aNewGameDropsTheUnitsLeftMidFlash() throws Exception {
		Phone.startEnglish();
		Object game = Phone.newGame();
		Phone.command("Back");
		Object stage = layer(game, "unitLayer");
		// The pending vector is fetched once, so the test checks that New Game empties this same
		// vector.
		Vector<?> pending = (Vector<?>) Phone.get(stage, "pending");
		// Queuing a unit from the menu leaves it flashing in pending when New Game is chosen.
		Phone.call(game, "queueUnit", ((Vector<?>) Phone.get(stage, "pool")).elementAt(0));
		assertTrue("a unit flashes", pending.size() > 0);
		Phone.choose(1);
		assertEquals("none is left pending", 0, pending.size());
	}

	@Test
	public void exitSavesTheGameAndContinueAfterANewStartGoesOn() throws Exception {
		Phone.startEnglish();
		Object game = Phone.newGame();
		Phone.hold(Canvas.FIRE, 3000);
		// Waits until no rocket is in flight before Back and before the score, ship x and unit
		// count are noted.
		Phone.waitFor("no rocket in flight", () -> count(game, "rocketLayer") == 0);
		Phone.command("Back");
		int score = points();
		int x = Phone.getInt(Phone.get(game, "player"), "x");
		Object stage = layer(game, "unitLayer");
		int units = Phone.getInt(stage, "unitCount");
		Phone.choose(5);

		Phone.start(false);
		assertEquals("Continue is offered", 0, Phone.getInt(Phone.menu(), "firstItem"));
		Phone.choose(0);
		// After the relaunch, Continue builds a new game object, yet its score, ship x and unit
		// count match the values noted before Exit.
		Object restored = Phone.get(Phone.get(Phone.midlet, "game"), "game");
		assertNotEquals(game, restored);
		assertEquals(score, points());
		assertEquals(x, Phone.getInt(Phone.get(restored, "player"), "x"));
		assertEquals(units, Phone.getInt(layer(restored, "unitLayer"), "unitCount"));
		// The restored game must both run and scroll, not just show its saved state.
		Phone.waitFor("play", () -> Phone.getInt(restored, "scrollOffset") != 0 && (Boolean) Phone.get(restored, "running"));
	}
}
