/*
 * Starts the game on a MIDP device: the constructor loads the font, builds and initialises the
 * GameCanvas, then fills the shared GameData and Config fields from JAD attributes and system
 * properties, using a fixed default wherever one is missing. The lifecycle methods then show the
 * canvas on start and save and stop it on destroy.
 */
package com.sonyericsson.app.game.alienscum;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.Resources;

public class AlienScumMidlet
extends MIDlet {

	private GameCanvas game;
	public boolean paused = false;
	public Display display;

	public AlienScumMidlet() {
		try {
			// This runs before the canvas is built; a failure is ignored and startup goes on.
			Resources.loadFont();
		} catch (Exception ex) {
		}

		this.display = Display.getDisplay(this);
		this.game = new GameCanvas(this, this.display);
		this.game.init();

		GameData.appName = this.getAppProperty("MIDlet-1");
		if (GameData.appName != null) {
			// MIDlet-1 has the form name, icon, class, so the first comma-separated field is the
			// display name.
			GameData.appName = GameData.split(GameData.appName, ",")[0];
		} else {
			GameData.appName = "AlienScum";
		}

		GameData.appVersion = this.getAppProperty("MIDlet-Version");
		if (GameData.appVersion == null) {
			GameData.appVersion = "1.1";
		}

		Config.platform = System.getProperty("microedition.platform");
		try {
			if (Config.platform != null) {
				GameData.phoneModel = GameData.split(Config.platform, "/")[0];
				// If the segment is shorter than 12 characters this throws, and the catch leaves
				// phoneModel holding the segment without the cut.
				GameData.phoneModel = GameData.phoneModel.substring(12);
			}
		} catch (Exception ex) {
		}
		if (GameData.phoneModel == null) {
			GameData.phoneModel = "Z1010";
		}

		Config.uploadUrl = this.getAppProperty("UploadURL");
		if (Config.uploadUrl == null) {
			Config.uploadUrl = "http://scores.example/highscore/index.jsp";
		}
	}

	public void startApp() {
		// Once pauseApp has set paused, a later startApp leaves the current screen as it is.
		if (!this.paused) {
			this.display.setCurrent(this.game);
		}
	}

	public void pauseApp() {
		this.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		if (this.game != null) {
			this.game.saveAndStop();
		}
	}
}
