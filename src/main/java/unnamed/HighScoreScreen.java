/*
 * Keeps a five-row high-score table, draws it on the game canvas and drives the LCDUI forms for
 * naming a new score, resetting the table and uploading scores through Config. An int state
 * records which screen is up: commandAction dispatches shared commands on it, and paint and onTick
 * act only in state 1. addScore marks a new row, activate then shows the name form with a 300 ms
 * repeating timer, and the save command writes the name back. saveData and loadData persist the
 * table, server URL, per-language texts and user name as one record in a fixed field order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class HighScoreScreen implements Layer, CommandListener {
	/**
	 * Blink cycle for the newly added row in paint, indexed by colorIndex.
	 */
	private static final int[] colors;
	private Vector entries;
	/**
	 * Spare HighScore that addScore fills; after an insert it holds the row pushed out of the
	 * table.
	 */
	private HighScore editEntry;
	private GameCanvas display;
	/**
	 * Row being named and highlighted, or -1 when there is none.
	 */
	private int selectedIndex;
	/**
	 * 1 table, 2 reset confirmation, 3 login form, 4 status form, 5 name entry, 6 upload result, 7
	 * and 8 message form, 9 canvas with only the back command.
	 */
	private int state;
	private Command backCommand;
	private Command uploadCommand;
	private Command resetCommand;
	private Command submitCommand;
	private Command helpCommand;
	private Command confirmCommand;
	private Command cancelCommand;
	private Command okCommand;
	private Command nextCommand;
	private Command saveCommand;
	private Form loginForm;
	private Form statusForm;
	private Form editForm;
	private Form resultForm;
	private Form confirmForm;
	private Form messageForm;
	private TextField userNameField;
	private TextField passwordField;
	private TextField codeField;
	private String userName;
	private String password;
	private String serverUrl;
	private String[] headers;
	private String[] bodies;
	/**
	 * Set to 1 when addScore inserts a row and to 0 by a reset or a 200 reply; only at 1 does the
	 * table menu offer upload.
	 */
	private int rankMode;
	/**
	 * saveData writes nothing while this is false.
	 */
	private boolean dirty;
	/**
	 * Language the commands and labels were last built for; activate rebuilds them when
	 * GameData.languageIndex differs.
	 */
	private int localeIndex;
	private int colorIndex;
	private TimerAction refreshTask;
	private String successTitle;
	private String unauthorizedTitle;
	private String errorTitle;
	/**
	 * Created on the first submit and reused afterwards.
	 */
	private Config uploader;

	static {
		colors = new int[] { 0xFFFFFF, 0xFFFF00, 0xFF0000 };
	}

	public HighScoreScreen(GameCanvas display) {
		this.display = display;
		// The table always holds exactly five entries; addScore inserts one and removes one,
		// and loadData reads back five.
		entries = new Vector(5);
		for (int i = 0; i < 5; i++) {
			entries.addElement(new HighScore());
		}
		editEntry = new HighScore();
		dirty = false;
		selectedIndex = -1;
		localeIndex = GameData.languageIndex;
		headers = new String[2];
		bodies = new String[2];
		if (loginForm == null) {
			loginForm = new Form("");
			statusForm = new Form("");
			editForm = new Form("");
			resultForm = new Form("");
			confirmForm = new Form("");
			messageForm = new Form("");
			userNameField = new TextField("", "", 40, TextField.ANY);
			passwordField = new TextField("", "", 40, TextField.PASSWORD);
			codeField = new TextField("", "", 3, TextField.ANY);
		}
		// The commands must exist before attachCommands puts them on the forms.
		createCommands();
		initLabels();
		attachCommands();
	}

	/**
	 * Rebuilding the login and status forms here lets a stored header or body for the current
	 * language replace the default text.
	 */
	private void initLabels() {
		localeIndex = GameData.languageIndex;
		loginForm.setTitle(GameData.textLines[28]);
		statusForm.setTitle(GameData.textLines[4]);
		editForm.setTitle(GameData.textLines[30]);
		confirmForm.setTitle(GameData.textLines[46]);
		userNameField.setLabel(GameData.textLines[30]);
		passwordField.setLabel(GameData.textLines[31]);
		codeField.setLabel(GameData.textLines[32]);
		successTitle = trimAtFormFeed(GameData.textLines[33]);
		unauthorizedTitle = trimAtFormFeed(GameData.textLines[34]);
		errorTitle = trimAtFormFeed(GameData.textLines[35]);
		refreshLoginForm();
		refreshStatusForm();
	}

	private void createCommands() {
		// A lower priority number puts the command higher in the menu.
		backCommand = new Command(GameData.textLines[22], Command.BACK, 1);
		uploadCommand = new Command(GameData.textLines[36], Command.HELP, 4);
		resetCommand = new Command(GameData.textLines[37], Command.HELP, 6);
		confirmCommand = new Command(GameData.textLines[38], Command.SCREEN, 2);
		cancelCommand = new Command(GameData.textLines[39], Command.SCREEN, 2);
		submitCommand = new Command(GameData.textLines[43], Command.SCREEN, 2);
		helpCommand = new Command(GameData.textLines[4], Command.SCREEN, 2);
		nextCommand = new Command(GameData.textLines[41], Command.SCREEN, 2);
		saveCommand = new Command(GameData.textLines[42], Command.SCREEN, 2);
		okCommand = new Command(GameData.textLines[43], Command.SCREEN, 2);
	}

	/**
	 * score and level make a candidate entry. Where compareTo returns 2 it is inserted, and the
	 * row pushed off the end is kept as editEntry for reuse, so the table stays at five rows.
	 */
	public void addScore(int score, int level) {
		state = 5;
		int size = entries.size();
		refreshTask = null;
		// The new row starts with a null name; the save command fills it in later.
		editEntry.setEntry(null, score, level);
		// insert the new entry where it ranks and drop the last one
		for (int i = 0; i < size; ++i) {
			if (((HighScore) entries.elementAt(i)).compareTo(editEntry) == 2) {
				selectedIndex = i;
				colorIndex = 0;
				entries.insertElementAt(editEntry, i);
				editEntry = (HighScore) entries.lastElement();
				entries.removeElementAt(entries.size() - 1);
				dirty = true;
				rankMode = 1;
			}
		}
	}

	public void activate() {
		// New Command objects replace the old ones, so clearCommands must first detach the old
		// ones from the forms.
		if (localeIndex != GameData.languageIndex) {
			clearCommands();
			localeIndex = GameData.languageIndex;
			createCommands();
			initLabels();
			attachCommands();
		}
		if (selectedIndex != -1) {
			state = 5;
			display.show(editForm);
			HighScore entry = (HighScore) entries.elementAt(selectedIndex);
			clearForm(editForm);
			// The name form shows prompt text 29, the new row's score, then the three-character
			// code field.
			editForm.append(GameData.textLines[29]);
			editForm.append(entry.scoreText);
			editForm.append(codeField);
			refreshTask = new TimerAction(this);
			// Kept in refreshTask so cancelEdit can stop it when the table is left or reset.
			GameData.timer.schedule(refreshTask, 0L, 300L);
		} else {
			showMainMenu();
		}
	}

	private boolean isFirstEntryEmpty() {
		// Row 0 is drawn as rank 1, so a score of 0 or less there counts as an empty table and
		// hides the reset command.
		return ((HighScore) entries.firstElement()).score <= 0;
	}

	private void setState(int st) {
		this.state = st;
		// Strips the table commands from the canvas, then sets up the message form for upload
		// progress (7) or for upload result 2 (8), or returns to the canvas with only back (9).
		display.removeCommand(backCommand);
		display.removeCommand(uploadCommand);
		display.removeCommand(resetCommand);
		if (state == 7) {
			clearForm(messageForm);
			messageForm.removeCommand(okCommand);
			messageForm.removeCommand(backCommand);
			messageForm.addCommand(nextCommand);
			messageForm.setTitle(GameData.textLines[50]);
			messageForm.append(GameData.textLines[51]);
			display.show(messageForm);
		} else if (state == 8) {
			// Removing before adding leaves the message form with just the commands of the new
			// state.
			messageForm.removeCommand(nextCommand);
			messageForm.removeCommand(backCommand);
			clearForm(messageForm);
			messageForm.addCommand(okCommand);
			messageForm.addCommand(backCommand);
			messageForm.setTitle(GameData.textLines[52]);
			messageForm.append(GameData.textLines[53]);
			display.show(messageForm);
		} else if (state == 9) {
			display.addCommand(backCommand);
			display.show(display);
		}
	}

	/**
	 * State 1 is the only state that paint draws and onTick repaints. The upload command appears
	 * only while rankMode is 1.
	 */
	private void showMainMenu() {
		state = 1;
		// Removing all three first leaves exactly the set that matches the current rankMode and
		// table.
		display.removeCommand(backCommand);
		display.removeCommand(uploadCommand);
		display.removeCommand(resetCommand);
		display.addCommand(backCommand);
		if (rankMode == 1) {
			display.addCommand(uploadCommand);
		}
		if (!isFirstEntryEmpty()) {
			display.addCommand(resetCommand);
		}
		display.show(display);
	}

	/**
	 * Dispatches on the command and, for commands used on several screens, on state; the repaint
	 * at the end runs for every command.
	 */
	public void commandAction(Command cmd, Displayable d) {
		if (cmd == backCommand) {
			if (state == 1) {
				// Leaving the table ends any naming in progress and hands control back to the
				// canvas through onMenuAction(0).
				cancelEdit();
				display.removeCommand(backCommand);
				display.removeCommand(uploadCommand);
				display.removeCommand(resetCommand);
				display.onMenuAction(0);
			} else if (state == 4) {
				state = 3;
				display.show(loginForm);
			} else if (state == 7) {
				// Back during an upload cancels it through Config.
				uploader.cancel();
			} else if (state == 8) {
				showMainMenu();
			}
		} else if (cmd == resetCommand) {
			state = 2;
			display.show(confirmForm);
		} else if (cmd == confirmCommand || cmd == cancelCommand) {
			if (state == 2) {
				if (cmd == confirmCommand) {
					// Confirm clears every row, stops naming and hides upload; cancel only returns
					// to the table.
					for (int i = entries.size() - 1; i >= 0; --i) {
						((HighScore) entries.elementAt(i)).reset();
					}
					dirty = true;
					rankMode = 0;
					cancelEdit();
				}
				showMainMenu();
			} else if (state == 6) {
				if (cmd == confirmCommand) {
					display.show(loginForm);
				} else {
					showMainMenu();
				}
			}
		} else if (cmd == uploadCommand) {
			state = 3;
			display.show(loginForm);
		} else if (cmd == submitCommand) {
			submitScore();
		} else if (cmd == helpCommand) {
			state = 4;
			display.show(statusForm);
		} else if (cmd == nextCommand || cmd == okCommand) {
			if (state == 7) {
				uploader.cancel();
			} else if (state == 8) {
				showMainMenu();
			} else {
				showMainMenu();
			}
		} else if (cmd == saveCommand) {
			// Form feeds are removed before the code becomes the row's name; selectedIndex stays
			// set, so the row stays highlighted.
			String code = codeField.getString();
			if (code.indexOf('\f') >= 0) {
				code = stripFormFeeds(code);
			}
			((HighScore) entries.elementAt(selectedIndex)).name = code;
			showMainMenu();
		}
		display.repaint();
	}

	public void submitScore() {
		if (uploader == null) {
			uploader = new Config(this);
		}
		// The progress message is shown before the credentials are read and the request is sent.
		setState(7);
		userName = userNameField.getString();
		if (userName.indexOf('\f') >= 0) {
			userName = stripFormFeeds(userName);
		}
		password = passwordField.getString();
		if (password.indexOf('\f') >= 0) {
			password = stripFormFeeds(password);
		}
		// The password is cleared from the field, while the user name is kept and later saved by
		// saveData.
		passwordField.setString("");
		uploader.send(entries, userName, password, GameData.textLines[44]);
	}

	public void onUploadResult(int code) {
		// Result 2 shows the state-8 message and any result other than 0 or 2 shows the generic
		// error. At 0 a reply arrived and Config.responseCode chooses: 200 shows success with OK,
		// 401 offers confirm or cancel, and any other code shows the error with OK.
		if (code == 2) {
			setState(8);
			return;
		}
		state = 6;
		clearResultForm();
		if (code == 0) {
			if (Config.responseCode == 200) {
				resultForm.setTitle(successTitle);
				resultForm.append(GameData.textLines[33]);
				if (Config.responseText != null) {
					resultForm.append(Config.responseText);
				}
				resultForm.addCommand(okCommand);
				// Clearing rankMode hides the upload command in the table menu.
				rankMode = 0;
			} else if (Config.responseCode == 401) {
				resultForm.setTitle(unauthorizedTitle);
				resultForm.append(GameData.textLines[34]);
				resultForm.addCommand(confirmCommand);
				resultForm.addCommand(cancelCommand);
			} else {
				resultForm.setTitle(errorTitle);
				resultForm.append(GameData.textLines[35]);
				resultForm.addCommand(okCommand);
			}
			// Every reply with result 0 stores Config's body and header for the current language;
			// a server URL from Config is kept, otherwise the stored one is handed back to Config.
			bodies[GameData.languageIndex] = Config.body;
			headers[GameData.languageIndex] = Config.header;
			if (Config.serverUrl != null) {
				serverUrl = Config.serverUrl;
			} else {
				Config.serverUrl = serverUrl;
			}
			refreshLoginForm();
			refreshStatusForm();
			// The new texts and URL must reach saveData.
			dirty = true;
		} else {
			resultForm.setTitle(errorTitle);
			resultForm.append(GameData.textLines[35]);
			resultForm.addCommand(okCommand);
		}
		display.show(resultForm);
	}

	private void clearForm(Form f) {
		// Deleting from the end keeps the remaining indices valid.
		for (int i = f.size() - 1; i >= 0; --i) {
			f.delete(i);
		}
	}

	private void clearResultForm() {
		clearForm(resultForm);
		// All three possible commands come off, so each result shows only the ones onUploadResult
		// adds.
		resultForm.removeCommand(okCommand);
		resultForm.removeCommand(confirmCommand);
		resultForm.removeCommand(cancelCommand);
	}

	private void refreshLoginForm() {
		String header = (headers[GameData.languageIndex] == null) ? GameData.textLines[49]
				: headers[GameData.languageIndex];
		// Rebuilds in fixed order: header text, user field, password field, then puts the last
		// user name back in its field.
		clearForm(loginForm);
		loginForm.append(header);
		loginForm.append(userNameField);
		loginForm.append(passwordField);
		if (userName != null) {
			userNameField.setString(userName);
		}
	}

	private void refreshStatusForm() {
		String body = (bodies[GameData.languageIndex] == null) ? GameData.textLines[48]
				: bodies[GameData.languageIndex];
		clearForm(statusForm);
		statusForm.append(body);
	}

	public void keyPressed(int code) {
	}

	public void keyReleased(int code) {
	}

	public void keyRepeated(int code) {
		keyPressed(code);
	}

	public void paint(Graphics g) {
		if (state != 1) {
			return;
		}
		final int yOff = 24;
		final int lineCount = 4;
		final int ySlot = 15;
		int xIdx = GameData.lowerSlotPositions[0][0];
		int yIdx = GameData.lowerSlotPositions[0][1];
		int xName = GameData.lowerSlotPositions[1][0];
		int yName = GameData.lowerSlotPositions[1][1];
		int xScore = GameData.lowerSlotPositions[2][0] - 5;
		int yScore = GameData.lowerSlotPositions[2][1];
		int xValue = GameData.lowerSlotPositions[3][0];
		int yValue = GameData.lowerSlotPositions[3][1];
		g.setClip(0, 0, 176, 180);
		g.setColor(16777215);
		g.fillRect(0, 0, 176, 180);
		g.drawImage(Resources.fontImage, GameData.iconSize[0],
				GameData.iconSize[1], Graphics.TOP | Graphics.LEFT);
		g.setFont(GameData.largeFont);
		g.setColor(16777215);
		for (int i = 0; i < lineCount; ++i) {
			g.drawString(GameData.textLines[yOff + i],
					GameData.slotPositions[i][0],
					GameData.slotPositions[i][1], Graphics.TOP | Graphics.LEFT);
		}
		int size = entries.size();
		g.setFont(GameData.smallBoldFont);
		for (int j = 0; j < size; ++j) {
			HighScore entry = (HighScore) entries.elementAt(j);
			if (j == selectedIndex) {
				// the new entry blinks through the color table
				g.setColor(HighScoreScreen.colors[colorIndex]);
				// colorIndex steps once per paint, cycling 0, 1, 2, 0, so the blink speed follows
				// the repaint rate.
				if (++colorIndex >= HighScoreScreen.colors.length) {
					colorIndex = 0;
				}
			}
			// Gives the digits '1' to '5'. This works only for up to nine rows.
			g.drawChar((char) ('1' + j), xIdx, yIdx, Graphics.TOP | Graphics.LEFT);
			g.drawString(entry.name, xName, yName, Graphics.TOP | Graphics.LEFT);
			g.drawString(entry.levelText, xScore, yScore, Graphics.TOP | Graphics.LEFT);
			g.drawString(entry.scoreText, xValue, yValue, Graphics.TOP | Graphics.LEFT);
			if (j == selectedIndex) {
				// Restores the normal color for the rows after the highlighted one.
				g.setColor(16777215);
			}
			yIdx += ySlot;
			yName += ySlot;
			yScore += ySlot;
			yValue += ySlot;
		}
	}

	public void saveData() {
		// Record order is rankMode, then score, level and name per row, then server URL, header 0
		// and 1, body 0 and 1, and user name; loadData reads it in the same order.
		if (!dirty) {
			return;
		}
		GameData.beginWrite();
		GameData.writeInt(rankMode);
		int size = entries.size();
		for (int i = 0; i < size; ++i) {
			HighScore entry = (HighScore) entries.elementAt(i);
			GameData.writeInt(entry.score);
			GameData.writeInt(entry.level);
			// A null name is stored as an empty string.
			GameData.writeString(nullToEmpty(entry.name));
		}
		GameData.writeString(nullToEmpty(serverUrl));
		// A missing header or body is written as a single space; loadData drops strings of two
		// characters or fewer, so it comes back as null.
		if (headers[0] == null) {
			GameData.writeString(" ");
		} else {
			GameData.writeString(nullToEmpty(headers[0]));
		}
		if (headers[1] == null) {
			GameData.writeString(" ");
		} else {
			GameData.writeString(nullToEmpty(headers[1]));
		}
		if (bodies[0] == null) {
			GameData.writeString(" ");
		} else {
			GameData.writeString(nullToEmpty(bodies[0]));
		}
		if (bodies[1] == null) {
			GameData.writeString(" ");
		} else {
			GameData.writeString(nullToEmpty(bodies[1]));
		}
		GameData.writeString(nullToEmpty(userName));
		GameData.writeRecord("alienscum.dat", 3);
	}

	public void loadData() {
		// If the record can't be read, the table and texts keep their current values.
		if (!GameData.readRecord("alienscum.dat", 3)) {
			return;
		}
		rankMode = GameData.readInt();
		// One row is read per table entry, so the record must hold as many rows as the table,
		// five.
		int size = entries.size();
		for (int i = 0; i < size; ++i) {
			HighScore entry = (HighScore) entries.elementAt(i);
			int score = GameData.readInt();
			int level = GameData.readInt();
			String name = GameData.readString();
			entry.setEntry(name, score, level);
		}
		String url = GameData.readString();
		// An empty URL leaves both the current URL and Config's unchanged.
		if (url != null && url.length() != 0) {
			serverUrl = url;
			Config.serverUrl = serverUrl;
		}
		String h0 = GameData.readString();
		// Strings of two characters or fewer are dropped, which filters out the single-space
		// placeholders saveData writes.
		if (h0 != null && h0.length() != 0 && h0.length() > 2) {
			headers[0] = h0;
		}
		String h1 = GameData.readString();
		if (h1 != null && h1.length() != 0 && h1.length() > 2) {
			headers[1] = h1;
		}
		String b0 = GameData.readString();
		if (b0 != null && b0.length() != 0 && b0.length() > 2) {
			bodies[0] = b0;
		}
		String b1 = GameData.readString();
		if (b1 != null && b1.length() != 0 && b1.length() > 2) {
			bodies[1] = b1;
		}
		String u = GameData.readString();
		if (u != null && u.length() != 0) {
			userName = u;
		}
		// The forms are rebuilt only when stored text exists for the current language.
		if (headers[GameData.languageIndex] != null) {
			refreshLoginForm();
		}
		if (bodies[GameData.languageIndex] != null) {
			refreshStatusForm();
		}
	}

	private String nullToEmpty(String s) {
		return (s == null) ? "" : s;
	}

	private void clearCommands() {
		// Each form is checked for null and stripped of the commands attachCommands gave it, then
		// emptied, before createCommands replaces the Command objects.
		if (editForm != null) {
			editForm.removeCommand(saveCommand);
			clearForm(editForm);
		}
		if (loginForm != null) {
			loginForm.removeCommand(submitCommand);
			loginForm.removeCommand(helpCommand);
			loginForm.removeCommand(nextCommand);
			clearForm(loginForm);
		}
		if (statusForm != null) {
			statusForm.removeCommand(backCommand);
			clearForm(statusForm);
		}
		if (confirmForm != null) {
			confirmForm.removeCommand(confirmCommand);
			confirmForm.removeCommand(cancelCommand);
			clearForm(confirmForm);
		}
		if (resultForm != null) {
			clearResultForm();
		}
		if (messageForm != null) {
			messageForm.removeCommand(okCommand);
			messageForm.removeCommand(nextCommand);
			messageForm.removeCommand(backCommand);
			clearForm(messageForm);
		}
	}

	private void attachCommands() {
		editForm.addCommand(saveCommand);
		editForm.setCommandListener(this);
		loginForm.addCommand(submitCommand);
		loginForm.addCommand(helpCommand);
		loginForm.addCommand(nextCommand);
		loginForm.setCommandListener(this);
		statusForm.addCommand(backCommand);
		statusForm.setCommandListener(this);
		// The result and message forms get only listeners here; onUploadResult and setState add
		// their commands per state.
		resultForm.setCommandListener(this);
		messageForm.setCommandListener(this);
		confirmForm.addCommand(confirmCommand);
		confirmForm.addCommand(cancelCommand);
		confirmForm.setCommandListener(this);
		// The confirmation text is appended again here because clearCommands empties confirmForm.
		confirmForm.append(GameData.textLines[47]);
	}

	public void onTick() {
		// Repainting the table also advances the highlight's blink in paint.
		if (state == 1) {
			display.repaint();
		}
	}

	private String stripFormFeeds(String s) {
		// Copies every character except '\f'; "ab\fc" gives "abc".
		StringBuffer sb = new StringBuffer(s.length());
		int length = s.length();
		for (int i = 0; i < length; ++i) {
			char ch = s.charAt(i);
			if (ch != '\f') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private void cancelEdit() {
		// Clears the highlight and stops the repeating timer; with no timer only the index is
		// reset.
		selectedIndex = -1;
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
	}

	private String trimAtFormFeed(String s) {
		int idx;
		// Keeps the text before the first form feed; "Done\fmore" gives "Done".
		if ((idx = s.indexOf("\f")) >= 0) {
			s = s.substring(0, idx);
		}
		return s;
	}
}
