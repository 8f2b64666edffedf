package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Uploads the score table to the score server. The request is a form-encoded POST of the login,
 * the language, the game, its version, the phone and each row's name, score and level. A 200
 * answer carries "text=", "header=", "body=" and "url=" lines in UTF-8; the result goes back to
 * the screen through onUploadResult: 0 an answer, 1 a failure, 2 cancelled.
 */
public class Config implements Runnable {

	public static String platform;
	public static String uploadUrl;
	public static String serverUrl;
	public static int responseCode;
	public static String responseText;
	public static String header;
	public static String body;

	private static final String HEX = "0123456789ABCDEF";

	private HighScoreScreen screen;
	private String request;
	/** The thread whose answer is awaited; cancel clears it, so a late answer is dropped. */
	private Thread sender;
	private HttpConnection connection;

	public Config(HighScoreScreen screen) {
		this.screen = screen;
	}

	public void send(Vector entries, String user, String password, String language) {
		StringBuffer sb = new StringBuffer(256);
		appendField(sb, "user", user);
		appendField(sb, "password", password);
		appendField(sb, "language", language);
		appendField(sb, "game", GameData.appName);
		appendField(sb, "version", GameData.appVersion);
		appendField(sb, "phone", GameData.phoneModel);
		for (int i = 0; i < entries.size(); i++) {
			HighScore entry = (HighScore) entries.elementAt(i);
			appendField(sb, "name" + i, entry.name);
			appendField(sb, "score" + i, Integer.toString(entry.score));
			appendField(sb, "level" + i, Integer.toString(entry.level));
		}
		request = sb.toString();
		synchronized (this) {
			sender = new Thread(this);
			sender.start();
		}
	}

	public void run() {
		Thread self = Thread.currentThread();
		HttpConnection c = null;
		int result = 0;
		int code = 0;
		String[] fields = new String[4];
		try {
			c = (HttpConnection) Connector.open(serverUrl != null ? serverUrl : uploadUrl);
			synchronized (this) {
				connection = c;
			}
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.openOutputStream();
			out.write(request.getBytes("UTF-8"));
			out.close();
			code = c.getResponseCode();
			if (code == HttpConnection.HTTP_OK) {
				readFields(c.openInputStream(), fields);
			}
		} catch (Exception e) {
			result = 1;
		}
		close(c);
		synchronized (this) {
			if (sender != self) {
				return;
			}
			sender = null;
			connection = null;
			if (result == 0) {
				responseCode = code;
				responseText = fields[0];
				header = fields[1];
				body = fields[2];
				serverUrl = fields[3];
			}
		}
		screen.onUploadResult(result);
	}

	public void cancel() {
		HttpConnection c;
		synchronized (this) {
			if (sender == null) {
				return;
			}
			sender = null;
			c = connection;
			connection = null;
		}
		close(c);
		screen.onUploadResult(2);
	}

	private static void close(HttpConnection c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Fills fields with the values of the text, header, body and url lines; a missing or empty
	 * one stays null.
	 */
	private void readFields(InputStream in, String[] fields) throws Exception {
		StringBuffer sb = new StringBuffer(256);
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		int ch;
		while ((ch = reader.read()) != -1) {
			sb.append((char) ch);
		}
		reader.close();
		String[] keys = { "text=", "header=", "body=", "url=" };
		String[] lines = GameData.split(sb.toString(), "\n");
		for (int i = 0; i < lines.length; i++) {
			for (int k = 0; k < keys.length; k++) {
				if (lines[i].startsWith(keys[k]) && lines[i].length() > keys[k].length()) {
					fields[k] = lines[i].substring(keys[k].length());
				}
			}
		}
	}

	/** Appends name=value, with the value's UTF-8 bytes percent-encoded except letters and digits. */
	private static void appendField(StringBuffer sb, String name, String value) {
		if (sb.length() > 0) {
			sb.append('&');
		}
		sb.append(name).append('=');
		if (value == null) {
			return;
		}
		try {
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xff;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
					sb.append((char) b);
				} else {
					sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
				}
			}
		} catch (Exception ignored) {
		}
	}
}
