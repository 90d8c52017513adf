/*
 * Runs score uploads and high-score downloads against a ScoreServer that is started on a free port
 * before each test and stopped after it. The MIDlet gets a JAD whose Server setting points there.
 * Some tests drive AsyncScoreForm directly and others go through the menu. In both cases they wait
 * on the form's text, which on failure joins a heading line to the exception's toString.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Upload and high scores against the score-server stand-in in stubs/, on a free port. */
public class ScoreTest {
	/**
	 * This is the same id that MenuScreen downloads under, so scores uploaded here appear in the
	 * menu's High Scores.
	 */
	private static final String GAME_ID = "YOUR_GAME_ID";
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick the port, so the url is built from the address that was
		// actually bound.
		server = ScoreServer.start(0);
		url = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		// stop(0) frees the port with no delay, ready for the next test's server.
		server.stop(0);
	}

	@Test
	public void yesAfterGameOverUploadsAndShowsTheServersMessage() throws Exception {
		Bloktonik midlet = Phone.startWithServer(url);
		Phone.showEndingGame(midlet);
		Phone.await(midlet, Form.class);
		// "Yes" on the game-over form uploads score 0. As the first score of a fresh server, it
		// ranks number 1 of 1, and the form takes its title from the reply.
		Phone.press(midlet, "Yes");

		AsyncScoreForm form = (AsyncScoreForm) Phone.await(midlet, AsyncScoreForm.class);
		Phone.awaitText(form, "Your score of 0 is number 1 of 1.");
		assertEquals("Score Saved", form.getTitle());
	}

	@Test
	public void highScoresListTenRowsBestFirst() throws Exception {
		Bloktonik midlet = Phone.startWithServer(url);
		int[] scores = { 150, 2600, 400 };
		for (int i = 0; i < scores.length; i++) {
			AsyncScoreForm upload = new AsyncScoreForm();
			// Each upload is awaited before the next one, so all three ranks are set before the
			// list is read.
			upload.startUpload(url, GAME_ID, scores[i]);
			Phone.awaitText(upload, "Your score of " + scores[i]);
		}

		Phone.select(midlet, "High Scores");
		AsyncScoreForm form = (AsyncScoreForm) Phone.await(midlet, AsyncScoreForm.class);
		Phone.awaitText(form, "10) ");
		assertEquals(10, form.size());
		// The server always sends ten rows. Past the three uploads, the rows have an empty name
		// and score 0. Uploads carry no subscriber id, so they are listed as "Player". The check
		// takes the prefix up to the first dot and the suffix from the last dot, so the padding
		// between them is left free.
		int[] best = { 2600, 400, 150, 0, 0, 0, 0, 0, 0, 0 };
		for (int i = 0; i < best.length; i++) {
			String row = ((StringItem) form.get(i)).getText();
			String name = i < scores.length ? "Player" : "";
			assertTrue(row, row.startsWith((i + 1) + ") " + name + ".") && row.endsWith("." + best[i] + "\n"));
		}

		// Back returns to the menu, because MenuScreen's listener answers any screen other than
		// itself by showing itself.
		Phone.press(midlet, "Back");
		Phone.await(midlet, MenuScreen.class);
	}

	@Test
	public void failuresShowTheirCause() throws Exception {
		Phone.startWithServer(url);
		// A server that turns a request down answers 200 with its message as plain text.
		server.createContext("/closed/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply = "Scores are closed.".getBytes();
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		// HttpServer picks the longest matching context, so this path reaches the handler above.
		// Its plain-text reply becomes the exception message.
		AsyncScoreForm closed = new AsyncScoreForm();
		closed.startUpload(url + "closed/", GAME_ID, 100);
		Phone.awaitText(closed, "Upload score failed.\njava.lang.Exception: Scores are closed.");

		// Once the server is stopped, connects are refused, so both the upload and the download
		// fail with ConnectException.
		server.stop(0);

		AsyncScoreForm upload = new AsyncScoreForm();
		upload.startUpload(url, GAME_ID, 100);
		Phone.awaitText(upload, "Upload score failed.\njava.net.ConnectException");

		AsyncScoreForm download = new AsyncScoreForm();
		download.startDownload(url, GAME_ID);
		Phone.awaitText(download, "Download score failed.\njava.net.ConnectException");

		// With no Server setting, the menu's high scores hand on null.
		Bloktonik midlet = Phone.startWithServer(null);
		Phone.select(midlet, "High Scores");
		AsyncScoreForm missing = (AsyncScoreForm) Phone.await(midlet, AsyncScoreForm.class);
		Phone.awaitText(missing, "Download score failed.\njava.lang.IllegalArgumentException: Server cannot be null.");
	}
}
