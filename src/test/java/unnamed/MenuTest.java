/*
 * Checks the main menu on the emulated phone: the language list on a first start, the Options
 * choices for language, sound and vibration, and the About form. A relaunch through
 * Phone.start(false) keeps the record store, so it shows which choices were stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The menus: the first language choice, Options, About and Exit. */
public class MenuTest {

	@Test
	public void firstStartAsksTheLanguageAndKeepsIt() {
		Phone.start(true);
		// Mode 2 is the language list; DOWN and FIRE pick the second entry, after which the mode
		// is 0 and texts and commands are French.
		assertEquals("the language list comes first", 2, Phone.getInt(Phone.menu(), "mode"));
		assertFalse("no Back before the choice", Phone.hasCommand("Back"));
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		assertEquals(0, Phone.getInt(Phone.menu(), "mode"));
		assertEquals("Nouvelle partie", Phone.text(1));
		assertTrue(Phone.hasCommand("Retour"));

		// Quits and relaunches on the same store; the mode stays 0, so the saved language skips
		// the list.
		Phone.choose(5);
		Phone.start(false);
		assertEquals("no second language choice", 0, Phone.getInt(Phone.menu(), "mode"));
		assertEquals("Nouvelle partie", Phone.text(1));
	}

	@Test
	public void optionsChangeLanguageSoundAndVibration() {
		Phone.startEnglish();
		Phone.choose(2);
		// Item 0 of Options opens the language list and item 1 picks French, and the About form's
		// title follows at once.
		Phone.choose(0);
		Phone.choose(1);
		assertEquals("French menus", "Langue", Phone.text(6));
		assertTrue("French commands", Phone.hasCommand("Retour"));
		assertEquals("the About form follows", "\u00c0 propos", ((Form) Phone.get(Phone.menu(), "form")).getTitle());

		Phone.choose(1);
		// soundDisabled is still 0 after this first choice; both flags are 1 only after the next
		// three.
		assertEquals(0, Phone.get("unnamed.GameData", "soundDisabled"));
		Phone.choose(1);
		Phone.choose(2);
		Phone.choose(1);
		assertEquals(1, Phone.get("unnamed.GameData", "soundDisabled"));
		assertEquals(1, Phone.get("unnamed.GameData", "vibrationDisabled"));

		// Two Retour presses leave Options and the menu, and the relaunch reads the language index
		// and both flags back as 1.
		Phone.command("Retour");
		Phone.command("Retour");
		Phone.start(false);
		assertEquals(1, Phone.get("unnamed.GameData", "languageIndex"));
		assertEquals(1, Phone.get("unnamed.GameData", "soundDisabled"));
		assertEquals(1, Phone.get("unnamed.GameData", "vibrationDisabled"));
	}

	@Test
	public void aboutShowsItsFormAndBackReturns() {
		Phone.startEnglish();
		Phone.choose(4);
		String about = Phone.formText(Phone.current());
		assertTrue(about, about.startsWith("About\n"));
		assertTrue(about, about.contains("Fire: rocket"));
		Phone.command("Back");
		assertSame(Phone.get(Phone.midlet, "game"), Phone.current());
		// Back from About returns to the game canvas with no menu action left pending.
		assertEquals(0, Phone.getInt(Phone.menu(), "pendingAction"));
	}
}
