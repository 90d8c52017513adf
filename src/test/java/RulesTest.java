import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The matching rules, played through the game loop: balls are laid on the board, then the next
 * two shots are given a colour and a launch spot.
 */
public class RulesTest {
	private static final int RED = 1;

	@Test
	public void threeStayAndAFourthClearsAllFourFor100() throws Exception {
		BlockCanvas canvas = newGame();
		placeRed(canvas, 81, 104);
		placeRed(canvas, 94, 104);
		// A black ball far off stays on the board through the clear.
		place(canvas, canvas.arrBlackX, canvas.arrBlackY, canvas.blackCount++, 16, 52);
		// The first red comes down onto (81,91), the second comes in from the right to (94,117).
		shootTwo(canvas, 0, RED);

		awaitBallAt(canvas, 159, 117);
		assertEquals(3, canvas.redCount);
		assertEquals(5, canvas.count);
		assertEquals(0, canvas.score);

		// The score is added before the list is rebuilt, so the empty list is waited for.
		for (int i = 0; i < 400 && canvas.redCount > 0; i++)
			Thread.sleep(25);
		assertEquals(0, canvas.redCount);
		assertEquals(100, canvas.score);
		// The board is then the centre and the black ball, each once, until the next shot lands.
		for (int i = 0; i < 400 && canvas.count != 2; i++)
			Thread.sleep(25);
		assertEquals(2, canvas.count);
	}

	@Test
	public void groupCutOffFromTheCentreSlidesOffFor25ABall() throws Exception {
		BlockCanvas canvas = columnWithTwoGreens();
		// The red shot down onto (81,65) clears the column, and the greens fall down the grid.
		shootTwo(canvas, 0, RED);

		for (int i = 0; i < 400 && canvas.greenCount > 0; i++)
			Thread.sleep(25);
		assertEquals(0, canvas.greenCount);
		assertEquals(150, canvas.score);
		assertEquals(50, canvas.bonusPoints);
	}

	@Test
	public void groupCutOffLandsOnABallAndItsStepsAreDropped() throws Exception {
		BlockCanvas canvas = columnWithTwoGreens();
		placeRed(canvas, 55, 156);
		placeRed(canvas, 68, 156);
		shootTwo(canvas, 0, RED);

		// The greens fall to (55,143) and (68,143), on the reds below, and stay for no bonus.
		for (int i = 0; i < 400 && (canvas.ballsMoving || canvas.arrGreenY[1] != 143 || canvas.animCount > 0); i++)
			Thread.sleep(25);
		assertEquals(0, canvas.animCount);
		assertEquals(2, canvas.greenCount);
		assertEquals(143, canvas.arrGreenY[0]);
		assertEquals(100, canvas.score);
	}

	@Test
	public void aLandingGroupStopsWholeWhileAnotherSlidesOff() throws Exception {
		BlockCanvas canvas = columnWithTwoGreens();
		// A third green on top of the left pair, one hanging on the right, and reds below.
		place(canvas, canvas.arrGreenX, canvas.arrGreenY, canvas.greenCount++, 55, 65);
		place(canvas, canvas.arrGreenX, canvas.arrGreenY, canvas.greenCount++, 94, 78);
		placeRed(canvas, 55, 156);
		placeRed(canvas, 68, 156);
		shootTwo(canvas, 0, RED);

		// The left three stop together on the reds; the right one slides off for 25.
		for (int i = 0; i < 400 && canvas.greenCount > 3; i++)
			Thread.sleep(25);
		assertEquals(3, canvas.greenCount);
		assertEquals(143, canvas.arrGreenY[0]);
		assertEquals(143, canvas.arrGreenY[1]);
		assertEquals("the top green stops on the one below it", 130, canvas.arrGreenY[2]);
		assertEquals(125, canvas.score);
	}

	/** Three reds up from the centre ball, and two greens that hang on the top red only. */
	private static BlockCanvas columnWithTwoGreens() throws Exception {
		BlockCanvas canvas = newGame();
		placeRed(canvas, 81, 104);
		placeRed(canvas, 81, 91);
		placeRed(canvas, 81, 78);
		place(canvas, canvas.arrGreenX, canvas.arrGreenY, canvas.greenCount++, 68, 78);
		place(canvas, canvas.arrGreenX, canvas.arrGreenY, canvas.greenCount++, 55, 78);
		return canvas;
	}

	private static BlockCanvas newGame() throws Exception {
		Bloktonik midlet = Phone.start();
		Phone.await(midlet, MenuScreen.class);
		return new BlockCanvas(midlet);
	}

	private static void placeRed(BlockCanvas canvas, int x, int y) {
		place(canvas, canvas.arrRedX, canvas.arrRedY, canvas.redCount++, x, y);
	}

	/** Lays a ball at index n of a colour's lists and on the board. */
	private static void place(BlockCanvas canvas, int[] xs, int[] ys, int n, int x, int y) {
		xs[n] = x;
		ys[n] = y;
		Phone.place(canvas, x, y);
	}

	/** The next shot leaves from the given launch spot, and it and the one after take the colour. */
	private static void shootTwo(BlockCanvas canvas, int slot, int color) throws Exception {
		canvas.slotCursor = slot;
		canvas.nextColorIndex = color;
		canvas.nextTurn();
		canvas.nextColorIndex = color;
		Bloktonik midlet = (Bloktonik) MIDletBridge.getCurrentMIDlet();
		midlet.setCurrent(canvas);
	}

	private static void awaitBallAt(BlockCanvas canvas, int x, int y) throws InterruptedException {
		for (int i = 0; i < 200 && !(canvas.ballX == x && canvas.ballY == y); i++)
			Thread.sleep(25);
		assertTrue("shot ball at " + canvas.ballX + "," + canvas.ballY, canvas.ballX == x && canvas.ballY == y);
	}
}
