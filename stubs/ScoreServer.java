/*
 * A plain stand-in for the game's score server, for trying and testing the high-score upload
 * here; the real server is not rebuilt. JDK only: java stubs/ScoreServer.java PORT USER:PASSWORD...
 *
 * It takes the form-encoded POST that unnamed.Config sends, answers 401 to an unknown user or a
 * wrong password, and otherwise keeps the rows in memory and answers 200 with "text=", "header=",
 * "body=" and "url=" lines in UTF-8: how many rows it holds and the best score among them, a
 * login header and an info text in the asked language (en, fr), and the address it was reached at.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	private final Map<String, String> accounts = new HashMap<>();
	private final List<int[]> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		ScoreServer server = new ScoreServer();
		for (int i = 1; i < args.length; i++) {
			String[] account = args[i].split(":", 2);
			server.accounts.put(account[0], account[1]);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		http.createContext("/", server::handle);
		http.start();
		System.out.println("score server on " + http.getAddress());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : request.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String password = accounts.get(form.get("user"));
		if (password == null || !password.equals(form.get("password"))) {
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		int best = 0;
		synchronized (scores) {
			for (int i = 0; form.containsKey("score" + i); i++) {
				int score = Integer.parseInt(form.get("score" + i));
				if (score > 0) {
					scores.add(new int[] { score, Integer.parseInt(form.get("level" + i)) });
				}
			}
			for (int[] row : scores) {
				best = Math.max(best, row[0]);
			}
		}
		boolean french = "fr".equals(form.get("language"));
		String answer = "text=" + (french ? scores.size() + " scores, le meilleur : " + best
				: scores.size() + " scores, the best: " + best)
				+ "\nheader=" + (french ? "Bonjour " : "Hello ") + form.get("user")
				+ "\nbody=" + (french ? "Serveur de scores de test (" + form.get("game") + ")."
						: "Test score server (" + form.get("game") + ").")
				+ "\nurl=http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath()
				+ "\n";
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
