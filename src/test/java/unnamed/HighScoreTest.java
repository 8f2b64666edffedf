/*
 * Drives the score table on the emulated phone: a game is played to its end with a chosen score,
 * the row is saved, and the table is then reset, uploaded and checked across relaunches. Each test
 * starts from an emptied record store through Phone.startEnglish. Menu item 5 followed by
 * Phone.start(false) quits and relaunches without clearing the store. The upload tests redirect
 * Config's static uploadUrl to a loopback port, where nothing listens, a score server process
 * answers, or a bound socket never replies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The score table: from the menu, Reset, and the upload through Config to the score server. */
public class HighScoreTest {

	/**
	 * Reads entry i of the score screen's entries vector by reflection; in these tests row 0 holds
	 * the one score just saved.
	 */
	private static Object row(int i) {
		return ((Vector<?>) Phone.get(Phone.scores(), "entries")).elementAt(i);
	}

	/**
	 * The 70 still at row 0 after a relaunch shows the table outlived the restart. No on the
	 * confirm form keeps it, Yes sets it to 0 and removes Reset, and a second relaunch shows the
	 * zero was kept as well.
	 */
	@Test
	public void tableFromTheMenuResetsWithYesAndIsKeptAcrossStarts() throws Exception {
		Phone.startEnglish();
		PlayTest.gameOver(70);
		Phone.command("Save");
		Phone.command("Back");
		Phone.choose(5);

		Phone.start(false);
		// Item 3 opens the table, which draws on the game canvas itself rather than on a form.
		Phone.choose(3);
		assertSame(Phone.get(Phone.midlet, "game"), Phone.current());
		assertEquals("kept", 70, Phone.get(row(0), "score"));
		Phone.command("Reset");
		assertEquals("Reset scores", Phone.current().getTitle());
		Phone.command("No");
		assertEquals(70, Phone.get(row(0), "score"));
		Phone.command("Reset");
		Phone.command("Yes");
		// The row is still there after Yes, so Reset zeroes the score without emptying the vector.
		assertEquals(0, Phone.get(row(0), "score"));
		assertFalse("nothing left to reset", Phone.hasCommand("Reset"));
		Phone.command("Back");
		Phone.choose(5);

		Phone.start(false);
		assertEquals(0, Phone.get(row(0), "score"));
	}

	/** Fills the login form and presses OK; the answer shows in the result form. */
	private static String upload(String user, String password) throws InterruptedException {
		Object screen = Phone.scores();
		((TextField) Phone.get(screen, "userNameField")).setString(user);
		((TextField) Phone.get(screen, "passwordField")).setString(password);
		// Config posts from its own thread, so OK returns before any answer arrives.
		Phone.command("OK");
		// Polls the score screen's state until it reaches 6, the state this helper takes as the
		// answer being shown, within Phone.waitFor's 20-second limit.
		Phone.waitFor("the answer", () -> Phone.getInt(screen, "state") == 6);
		return Phone.formText(Phone.current());
	}

	@Test
	public void uploadThroughTheLoginForm() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once gives a free loopback port that nothing
		// listens on yet, which the first upload needs in order to fail.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String url = "http://localhost:" + port + "/highscore";
		Phone.startEnglish();
		PlayTest.gameOver(120);
		Phone.command("Save");
		// Config opens serverUrl when it is set and uploadUrl otherwise, so with serverUrl still
		// null this sends the upload to the test port.
		Phone.set("unnamed.Config", "uploadUrl", url);
		Phone.command("Upload");
		Form login = (Form) Phone.current();
		assertEquals("Login", login.getTitle());
		Phone.command("About");
		assertTrue(Phone.formText(Phone.current()).contains(Phone.text(48)));
		Phone.command("Back");
		assertSame(login, Phone.current());

		// With no listener, opening the connection or writing throws, Config.run reports 1, and
		// the form titled Upload failed appears.
		assertTrue("no server", upload("alice", "secret").startsWith("Upload failed\n"));
		Phone.command("OK");
		assertTrue("the table again", Phone.hasCommand("Upload"));

		// Starts the server as a separate Java process on that port, given one user:password pair;
		// the test then treats only that password as correct.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ScoreServer.java", Integer.toString(port), "alice:secret").inheritIO().start();
		try {
			// The child process needs time to start and bind, so the test retries a plain socket
			// connect until one succeeds.
			Phone.waitFor("the server", () -> {
				try (Socket s = new Socket("localhost", port)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			Phone.command("Upload");
			String answer = upload("alice", "wrong");
			assertTrue(answer, answer.startsWith("Wrong login\n"));
			// Yes after a wrong login returns to the same login form with the password field
			// cleared.
			Phone.command("Yes");
			assertSame(login, Phone.current());
			assertEquals("", ((TextField) Phone.get(Phone.scores(), "passwordField")).getString());
			upload("alice", "wrong");
			Phone.command("No");
			assertTrue(Phone.hasCommand("Upload"));
			assertNull(Phone.get("unnamed.Config", "serverUrl"));

			Phone.command("Upload");
			answer = upload("alice", "secret");
			assertTrue(answer, answer.startsWith("Scores sent\n"));
			// The answer text reports one score, the best being 120, which matches the single row
			// saved.
			assertTrue(answer, answer.contains("1 scores, the best: 120"));
			Phone.command("OK");
			assertFalse("uploaded once", Phone.hasCommand("Upload"));
		} finally {
			// Runs in finally, so the server process ends even when an assertion fails.
			server.destroy();
		}
		Phone.command("Back");
		Phone.choose(5);

		// After the relaunch, serverUrl equals the upload URL, and the greeting header shows in
		// the login and status forms.
		Phone.start(false);
		assertEquals(url, Phone.get("unnamed.Config", "serverUrl"));
		assertEquals("Hello alice", ((String[]) Phone.get(Phone.scores(), "headers"))[0]);
		assertTrue(Phone.formText((Form) Phone.get(Phone.scores(), "loginForm")).contains("Hello alice"));
		assertTrue(Phone.formText((Form) Phone.get(Phone.scores(), "statusForm")).contains("Test score server"));
	}

	/**
	 * The socket is bound but never accepts or answers, so the upload stalls on the Sending form
	 * long enough for Cancel. Config.cancel reports 2 and the Cancelled form appears.
	 */
	@Test
	public void cancelWhileSendingShowsTheCancelledForm() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Phone.startEnglish();
			PlayTest.gameOver(90);
			Phone.command("Save");
			Phone.set("unnamed.Config", "uploadUrl", "http://localhost:" + silent.getLocalPort() + "/highscore");
			Phone.command("Upload");
			Phone.command("OK");
			assertEquals("Sending", Phone.current().getTitle());
			Phone.command("Cancel");
			assertEquals("Cancelled", Phone.current().getTitle());
			Phone.command("OK");
			assertTrue(Phone.hasCommand("Upload"));
		}
	}
}
