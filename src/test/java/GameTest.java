/*
 * Drives the MIDlet through Phone's headless emulator helpers. Each test starts it, waits for a
 * screen type with Phone.await, then works menu entries, keys or soft keys. The game tests read
 * BlockCanvas's public fields (count, score, arrBallX/Y), which change after the calls that start
 * play have returned. For that reason they poll with sleeps and bounded loops rather than expect
 * exact timing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameTest {

	@Test
	public void startShowsMenu() throws Exception {
		MenuScreen menu = (MenuScreen) Phone.await(Phone.start(), MenuScreen.class);
		// There are four entries, not five, because the menu shown on start is built with no
		// canvas. That leaves out "Continue" and puts "New Game" at index 0.
		assertEquals(4, menu.size());
		assertEquals("New Game", menu.getString(0));
		assertEquals("High Scores", menu.getString(1));
		assertEquals("My Account", menu.getString(2));
		assertEquals("Exit", menu.getString(3));
	}

	@Test
	public void newGameShotLandsAndStarContinuesTheSameGame() throws Exception {
		Bloktonik midlet = Phone.start();
		Phone.select(midlet, "New Game");
		BlockCanvas canvas = (BlockCanvas) Phone.await(midlet, BlockCanvas.class);
		// The first ball comes down from the top and lands on the centre ball.
		awaitBalls(canvas, 2);
		// Index 1 is the shot, because index 0 holds the centre ball that the new game starts
		// with.
		assertEquals(81, canvas.arrBallX[1]);
		assertEquals(104, canvas.arrBallY[1]);

		// The star key brings up a menu built with this canvas, which is why "Continue" now heads
		// it.
		Phone.display(midlet).keyPressed('*');
		MenuScreen menu = (MenuScreen) Phone.await(midlet, MenuScreen.class);
		assertEquals("Continue", menu.getString(0));
		// The pass under way when the menu came up may still place a ball.
		Thread.sleep(1500);
		int balls = canvas.count;
		int score = canvas.score;
		// Nothing may land during this second wait, because the counts were taken after the first
		// wait let the pass that was under way settle.
		Thread.sleep(1500);
		assertEquals("the game stands while the menu is up", balls, canvas.count);

		Phone.select(midlet, "Continue");
		// assertSame shows that Continue brings back the same canvas object rather than a new
		// game, so its score carries over.
		assertSame(canvas, Phone.await(midlet, BlockCanvas.class));
		assertEquals(score, canvas.score);
		awaitBalls(canvas, balls + 1);
	}

	@Test
	public void pauseAndStartAgainKeepTheGameGoing() throws Exception {
		Bloktonik midlet = Phone.start();
		Phone.select(midlet, "New Game");
		BlockCanvas canvas = (BlockCanvas) Phone.await(midlet, BlockCanvas.class);
		awaitBalls(canvas, 2);

		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		// startApp only builds a menu when nothing is current, so after the pause the canvas stays
		// shown and keeps placing balls.
		access.startApp();
		awaitBalls(canvas, canvas.count + 1);
		assertSame(canvas, Phone.display(midlet).getCurrent());
	}

	@Test
	public void gameOverOffersUploadAndNoReturnsToMenu() throws Exception {
		Bloktonik midlet = Phone.start();
		// The launch spot is blocked, so the game ends at once with score 0.
		Phone.showEndingGame(midlet);

		Form form = (Form) Phone.await(midlet, Form.class);
		assertEquals("Do you want to upload your score?", ((StringItem) form.get(0)).getText());
		assertEquals("Score = 0", ((StringItem) form.get(1)).getText());
		// "No" leads to a menu with no game handed in, so index 0 is "New Game" rather than
		// "Continue".
		Phone.press(midlet, "No");
		MenuScreen menu = (MenuScreen) Phone.await(midlet, MenuScreen.class);
		assertEquals("New Game", menu.getString(0));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Bloktonik midlet = Phone.start();
		Phone.select(midlet, "Exit");
		// Polls up to 100 × 50 ms = 5 s for the emulator to drop the MIDlet after notifyDestroyed.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(50);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * Polls up to 200 × 50 ms = 10 s. It checks >= because more balls may land before the check.
	 */
	private static void awaitBalls(BlockCanvas canvas, int balls) throws InterruptedException {
		for (int i = 0; i < 200 && canvas.count < balls; i++)
			Thread.sleep(50);
		assertTrue("balls on the board: " + canvas.count, canvas.count >= balls);
	}
}
