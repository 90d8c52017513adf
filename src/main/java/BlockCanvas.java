/*
 * Runs a ball-shooting puzzle on an 11 by 11 grid of 13-pixel cells around a fixed centre ball at
 * (81,117). Each turn a coloured ball enters from one of four edge positions in rotation and
 * travels until it touches another ball, and the player can step it sideways or turn it round an
 * obstacle. Positions live in parallel x/y arrays: one pair per colour, plus arrBallX/arrBallY for
 * every ball the shot can hit. Per-colour boolean grids are rebuilt from those lists before each
 * flood fill. The run thread moves and lands the shot, then calls popColor, which clears a group
 * of four or more of one colour and calls refreshBalls and dropOrphans; a group cut off from the
 * centre slides in the shot's direction until it leaves the field or meets the board, where
 * rebuildBoard and further popColor calls settle it. keyPressed only sets fields that the loop
 * reads, and paint draws from those same fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * keyPressed, paint and commandAction are called by the platform, while run executes on the thread
 * made in start; all of them read and write the plain fields below.
 */
public final class BlockCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Translation applied in paint after the white background fill, so every later drawing shifts
     * by these amounts.
     */
    private int offsetX, offsetY;
    /**
     * The constructor fills indices 0..48 by 0..33 with -20; the last row and column of each table
     * keep Java's default 0.
     */
    int[][] board = new int[50][35];
    int[][] boardBackup = new int[50][35];
    /**
     * shuffleSlots writes only the first 33 of the 35 entries of each table with values drawn from
     * slotValues; the last two stay 0.
     */
    private int topSlots[] = new int[35];
    private int bottomSlots[] = new int[35];
    /**
     * Pool that shuffleSlots draws from by a random index in 0..33.
     */
    private int slotValues[] = {
        -1, +1, +2, -2, +3, -3, -14, +14, -11, +11, -12, +12, -13, +13, +4, -4, +5, -5,
        +6, -6, +7, -7, -8, +8, -9, -9, -10, +10, +15, -15, +16, -16, +17, -17
    };
    private int slotIndex = 0;
    /**
     * Retry state shared by the loops in shuffleSlots; both must be false when the draw for a new
     * slot begins, and each accepted draw leaves them that way.
     */
    boolean alreadyUsed = false;
    boolean slotFilled = false;
    /**
     * Set by popColor to the name of the colour it last cleared.
     */
    private String lastColor = "";
    /**
     * The game thread; run loops only while this field still refers to the running thread, so
     * clearing it (hideNotify) or replacing it makes an older loop exit at its next test.
     */
    private Thread t = null;
    /**
     * currentBallImage also serves as the shot's colour: the landing code compares it by reference
     * with each colour image to pick the list that gets the ball, and a missed shot sets it to
     * blackBall.
     */
    private Image redBall, greenBall, yellowBall, purpleBall, blueBall, currentBallImage, gridImage, gameOverImage;
    /**
     * movingBallImage is set during a slide to the image of the list that holds the ball being
     * moved; nextBallImage is the preview drawn at (targetX, targetY).
     */
    private Image blackBall, highlightImage, movingBallImage, nextBallImage;
    private Image arrowDownImage, arrowUpImage, arrowLeftImage, arrowRightImage, statsImage, backgroundImage;
    private Image orangeBall, bonusImage;
    /**
     * Set by keyPressed in the aiming window and consumed by the next run pass, which moves the
     * shot one cell that way instead of its normal step.
     */
    boolean moveUpRequested, moveRightRequested, moveDownRequested, moveLeftRequested;
    /**
     * aiming opens when the shot touches a ball: run sleeps 250 ms and, unless a turn key set
     * launched meanwhile, sets hitTarget so the ball lands. restartRequested is set by keyPressed
     * after game over.
     */
    boolean aiming, launched, hitTarget, pauseFlag, paused, restartRequested, clearingBalls, showBonus, paused2;
    /**
     * showTarget shows the preview ball; dropPending and missedShot make run sleep only 20 ms per
     * pass; outOfField records that the shot was outside the field bounds when the pass began.
     */
    boolean showTarget, dropPending, missedShot, stopped, outOfField;
    /**
     * Scratch results of keyPressed's occupancy scans; each refused move resets its flag, so the
     * next key starts with a clear value.
     */
    boolean blockedMove, blockedTurn, gameOver;
    /**
     * While one of these is true, paint draws the cells in arrClearX/Y in that colour over a
     * highlight; popColor switches its own flag on and off three times, 100 ms apart.
     */
    boolean flashRed, flashGreen, flashYellow, flashBlue, flashPurple, flashOrange;
    /**
     * False while a clear and any slide it causes are being resolved; run calls nextTurn only
     * while it is true.
     */
    boolean canRefresh = true;
    /**
     * Set when a sliding ball touches a resting ball; it ends the current pass over the moving
     * balls and selects the stop handling.
     */
    boolean collisionFlag;
    /**
     * paint draws the current ball only while this is true; every place that sets it also sets
     * canRefresh to the same value.
     */
    boolean canPlay = true;
    /**
     * nextTurn sets one arrow for the start position; it is drawn only while roundCount is at most
     * 4, and run clears it after 500 ms.
     */
    boolean showArrowDown, showArrowUp, showArrowLeft, showArrowRight;
    /**
     * ballsMoving turns on the slide step in run; keepBoard, keepBall and movedFlag are scratch
     * flags for the filter loops in dropOrphans, refreshBalls and the partial stop of a slide.
     */
    boolean keepBoard, keepBall, ballsMoving, movedFlag;
    /**
     * Smallest group size that popColor clears; addScore's table starts at four.
     */
    int minScore = 4;
    /**
     * Number of entries in arrHoldX/Y; popColor appends each cell it clears and clearPending
     * empties the list.
     */
    int pendingCount;
    /**
     * Where paint draws the bonus image, with the points 45 px to its right; only an orange clear
     * moves bonusY, to the landing row.
     */
    int bonusX = 75, bonusY = 22;
    /**
     * 25 for each ball of a detached group that slid out of the field, for example 3 balls give
     * 75; it is added to score and shown while showBonus lasts.
     */
    int bonusPoints = 0;
    /**
     * Set by run from score: 2 from 2000, 3 from 4000, 4 from 6000; the score only grows here, so
     * the level never goes back.
     */
    int level = 1;
    int currentColorIndex = 0;
    /**
     * Incremented by each nextTurn, counting from 1 for the first ball; above 4 the arrows stop
     * and the preview shows for good.
     */
    int roundCount = 0;
    /**
     * Upper bound of the random colour index; indices 0 to 5 are green, red, blue, purple, yellow
     * and orange, so the starting 3 gives green, red and blue only.
     */
    int colorCount = 3;
    /**
     * Start position of the current ball; after a miss, nextTurn sends the next ball from it
     * again.
     */
    int lastSlot = 0;
    /**
     * Number of sliding balls found outside the field during the current slide pass.
     */
    int stoppedCount = 0;
    int score = 0;
    /**
     * Colour index of the preview ball, which becomes currentColorIndex at the next nextTurn; it
     * must be set before the first call.
     */
    int nextColorIndex = 0;
    /**
     * Top-left pixel of the shot: grid cells sit at x = 16 + 13 × column and y = 52 + 13 × row,
     * start positions lie one cell outside the grid, and (-50,-50) marks a shot set aside while a
     * detached group slides.
     */
    int ballX;
    int ballY;
    /**
     * Screen position of the preview ball, to the right of the stats area.
     */
    int targetX = 159;
    int targetY = 6;
    /**
     * Chooses how many colours each level allows in run; only the values 1, 2 and 3 have cases
     * there.
     */
    int option = 1;
    /**
     * Index into startPositions for the next ball: 0 top, 1 right, 2 bottom, 3 left, advanced in
     * that order by nextTurn.
     */
    int slotCursor = 0;
    /**
     * Per-pass step of the shot on each axis: -13, 0 or 13, copied from startPositions.
     */
    int ballDx;
    int ballDy;

    /**
     * Number of live entries in each colour's x/y arrays; code that shrinks a list zeroes the
     * entries past the new count.
     */
    int purpleCount = 0;
    int redCount = 0;
    int yellowCount = 0;
    int greenCount = 0;
    int blueCount = 0;
    int orangeCount = 0;
    int blackCount = 0;
    /**
     * Number of entries in arrBallX/arrBallY, the balls that the shot and sliding balls collide
     * with; index 0 holds the centre ball, which belongs to no colour list.
     */
    int count = 0;

    /**
     * Grid size used to size the boolean grids and to bound the flood fills.
     */
    int cols = 11;
    int rows = 11;

    /**
     * col, row, x and y are written by columnIndex, rowIndex, xFromColumn and yFromRow, so for an
     * input outside their tables those methods return the previous result; the sizes hold the last
     * flood results.
     */
    int col, row, x, y, greenSize, redSize, purpleSize, blueSize, yellowSize, orangeSize, size;
    /**
     * moveDx/moveDy is the slide step of a detached group, copied from the shot direction in
     * popColor; anchorFound is 1 when the group just flooded holds the centre ball.
     */
    int collisionSize, moveDx, moveDy, clearedCount, collisionCount, matchIndex, anchorFound;
    /**
     * Lengths of moveBallX/Y, arrMoveHereX/Y, the arrAnimation arrays, arrTempX/Y, arrHitX/Y and
     * arrRecX/Y.
     */
    int movingBallCount, moveHereCount, animCount, arrTempCount, hitCount, recCount;
    /**
     * Sleep at the end of each run pass: 250 ms at rest, 50 while a group slides, 20 for a missed
     * shot or a fast drop.
     */
    int delay = 250;
    /**
     * Set when the slide bonus is shown; run hides the bonus 2000 ms later.
     */
    private long startTime;
    /**
     * Occupancy grids are indexed [col][row]: each is rebuilt from its list just before its flood,
     * and the matching Vis grid marks the cells that the flood has reached.
     */
    boolean[][] allBalls = new boolean[cols][rows];
    boolean[][] allBallsVis = new boolean[cols][rows];
    boolean[][] greens = new boolean[cols][rows];
    boolean[][] greenVis = new boolean[cols][rows];
    boolean[][] reds = new boolean[cols][rows];
    boolean[][] redVis = new boolean[cols][rows];
    boolean[][] purples = new boolean[cols][rows];
    boolean[][] purpleVis = new boolean[cols][rows];
    boolean[][] yellows = new boolean[cols][rows];
    boolean[][] yellowVis = new boolean[cols][rows];
    boolean[][] blues = new boolean[cols][rows];
    boolean[][] blueVis = new boolean[cols][rows];
    boolean[][] oranges = new boolean[cols][rows];
    boolean[][] orangeVis = new boolean[cols][rows];
    /**
     * Cells of the sliding balls, flooded from the ball that touched the board to find the part
     * joined to it.
     */
    boolean[][] collisionBoard = new boolean[cols][rows];
    boolean[][] collisionBoardVis = new boolean[cols][rows];
    /**
     * Cells of the sliding balls joined to the one that touched; they stop while the rest keep
     * sliding.
     */
    int[] arrHitX = new int[150];
    int[] arrHitY = new int[150];
    /**
     * Scratch copy of the moving positions while the stopped part is filtered out.
     */
    int[] arrRecX = new int[150];
    int[] arrRecY = new int[150];
    int[] arrRedX = new int[150];
    int[] arrRedY = new int[150];
    int[] arrGreenX = new int[150];
    int[] arrGreenY = new int[150];
    int[] arrPurpleX = new int[150];
    int[] arrPurpleY = new int[150];
    int[] arrYellowX = new int[150];
    int[] arrYellowY = new int[150];
    int[] arrBlueX = new int[150];
    int[] arrBlueY = new int[150];
    int[] arrOrangeX = new int[150];
    int[] arrOrangeY = new int[150];
    int[] arrBlackX = new int[150];
    int[] arrBlackY = new int[150];
    /**
     * Cells removed by the latest clear: refreshBalls drops them from arrBallX, dropOrphans looks
     * for balls next to them, and paint flashes them.
     */
    int[] arrClearX = new int[150];
    int[] arrClearY = new int[150];
    /**
     * popColor fills this with the same cells as arrClearX/Y, and clearPending empties both
     * together.
     */
    int[] arrHoldX = new int[150];
    int[] arrHoldY = new int[150];
    /**
     * Balls directly next to a cleared cell; dropOrphans floods the board from each of them.
     */
    int[] arrCollisionX = new int[150];
    int[] arrCollisionY = new int[150];
    /**
     * Positions of the balls currently sliding; dropOrphans removes them from arrBallX, so they do
     * not collide with their own group.
     */
    int[] moveBallX = new int[150];
    int[] moveBallY = new int[150];
    /**
     * Cells collected by floodAll; dropOrphans later reuses it to stage the moving list while
     * dropping duplicates.
     */
    int[] arrMoveHereX = new int[150];
    int[] arrMoveHereY = new int[150];
    /**
     * 150 entries is more than the 121 grid cells.
     */
    int[] arrBallX = new int[150];
    int[] arrBallY = new int[150];
    /**
     * Scratch list for copying and filtering other lists.
     */
    int[] arrTempX = new int[150];
    int[] arrTempY = new int[150];
    /**
     * One entry for each cell step of a sliding ball: its new position and a colour code (1 green,
     * 2 red, 3 blue, 4 purple, 5 yellow, 7 orange, 10 black); when the slide stops against the
     * board, each entry is checked for a new clear.
     */
    int[] arrAnimationX = new int[150];
    int[] arrAnimationY = new int[150];
    int[] arrAnimationType = new int[150];
    // start x, start y, dx, dy for each of the four shooting positions
    private int[][] startPositions;
    private Font font;
    /**
     * Seeded from the clock in the constructor; it supplies the colour indices and the slot
     * shuffle.
     */
    Random r;
    private Bloktonik midlet;

    /**
     * Loads an image resource and turns any failure into a RuntimeException that names the path,
     * so a missing resource stops construction instead of leaving a null image to fail later in
     * paint.
     */
    private static Image createImage(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception e) {
            throw new RuntimeException("Fail to load: " + s);
        }
    }

    /**
     * Loads every image, seeds the random source, prepares the first ball and fills board,
     * boardBackup and the slot tables; the game thread starts only when start runs, which
     * showNotify calls.
     */
    public BlockCanvas(Bloktonik midlet) {
        // Each start lies one cell outside the grid and steps toward it: top (81,39) moves down
        // into row 0 at y 52, and right (159,117) moves left into column 10 at x 146.
        startPositions = new int[][]{{81, 39, 0, 13}, {159, 117, -13, 0}, {81, 195, 0, -13}, {3, 117, 13, 0}};

        setFullScreenMode(true);
        // The centre ball is placed by hand as the first entry of arrBallX; since it is in no
        // colour list, no colour flood can include it, and it acts as the anchor that dropOrphans
        // looks for.
        arrBallX[0] = 81;
        arrBallY[0] = 117;
        count++;
        this.midlet = midlet;
        gridImage = createImage("/grid.png");
        blueBall = createImage("/blue.png");
        greenBall = createImage("/green.png");
        yellowBall = createImage("/yellow.png");
        redBall = createImage("/red.png");
        purpleBall = createImage("/purple.png");
        orangeBall = createImage("/orange.png");
        blackBall = createImage("/black.png");
        highlightImage = createImage("/highlight.png");
        gameOverImage = createImage("/game_over.png");
        arrowDownImage = createImage("/arrow_down.png");
        arrowUpImage = createImage("/arrow_up.png");
        arrowLeftImage = createImage("/arrow_left.png");
        arrowRightImage = createImage("/arrow_right.png");
        statsImage = createImage("/stats.png");
        backgroundImage = createImage("/background.png");
        bonusImage = createImage("/bonus.png");

        r = new Random(System.currentTimeMillis());

        // r and nextColorIndex must be set before nextTurn, which turns the pending colour into
        // the first ball.
        nextColorIndex = Math.abs(r.nextInt() % colorCount);
        nextTurn();
        int i, j;
        // Stops at 49 and 34, so index 49 of the outer table and index 34 of each inner table stay
        // 0.
        for (i = 0; i < 49; i++) {
            for (j = 0; j < 34; j++) {
                board[i][j] = -20;
                boardBackup[i][j] = -20;
            }
        }
        shuffleSlots();
    }

    /**
     * Fills the first 33 entries of topSlots, then of bottomSlots, with values from slotValues
     * that differ from all earlier entries of the same table, retrying any draw whose value is
     * already taken.
     */
    public final void shuffleSlots() {
        for (int i = 0; i < 33; i++) {
            while (slotFilled == false) {
                // Math.abs of a remainder mod 34 is already in 0..33, so the retry loop below does
                // not run here; for example nextInt -40 gives -40 % 34 = -6, then 6.
                slotIndex = Math.abs(r.nextInt() % 34);
                while (slotIndex < 0) {
                    slotIndex = Math.abs(r.nextInt() % 34);
                }

                // For i = 0 this loop does not run and alreadyUsed keeps its old value, so the
                // first slot is accepted only because the flag is false on entry.
                for (int ctr = 0; ctr < i; ctr++) {
                    if (topSlots[ctr] == slotValues[slotIndex]) {
                        alreadyUsed = true;
                        break;
                    } else {
                        alreadyUsed = false;
                    }
                }

                // As the table fills, fewer values are free, so later slots take more draws on
                // average.
                if (alreadyUsed == false) {
                    topSlots[i] = slotValues[slotIndex];
                    slotFilled = true;
                } else {
                    slotFilled = false;
                }
            }

            // slotFilled is reset so the next slot draws again.
            slotFilled = false;
        }

        // The second table starts from the same flag state as the first.
        slotFilled = false;
        alreadyUsed = false;
        for (int i = 0; i < 33; i++) {
            while (slotFilled == false) {
                // Without Math.abs here, a negative remainder is retried instead of mirrored, so
                // the index still lands in 0..33; for example -6 is drawn again, while 6 is kept.
                slotIndex = r.nextInt() % 34;
                while (slotIndex < 0) {
                    slotIndex = r.nextInt() % 34;
                }

                for (int ctr = 0; ctr < i; ctr++) {
                    if (bottomSlots[ctr] == slotValues[slotIndex]) {
                        alreadyUsed = true;
                        break;
                    } else {
                        alreadyUsed = false;
                    }
                }

                if (alreadyUsed == false) {
                    bottomSlots[i] = slotValues[slotIndex];
                    slotFilled = true;
                } else {
                    slotFilled = false;
                }
            }

            slotFilled = false;
        }
    }

    /**
     * Starts a thread only when none is recorded in t; stopped is cleared first so the new loop's
     * first test passes.
     */
    public final void start() {
        if (t == null) {
            t = new Thread(this);
            stopped = false;
            t.start();
        }
    }

    /**
     * Game loop: each pass checks for game over, sets level and colour count, moves or turns the
     * shot, tests for contact, lands or drops the shot, moves any sliding group one cell, then
     * sleeps for delay. It exits on stopped, when t no longer names this thread, or after offering
     * the score upload.
     */
    public final void run() {

        // Captured once so the loop notices when hideNotify or a later start has replaced it.
        final Thread currentThread = Thread.currentThread();
        while (stopped == false && t == currentThread) {
            try {

                repaint();

                // the game ends when a ball blocks one of the four shooting positions
                for (int i = 0; i < count; i++) {
                    // Each test pairs a start position with the grid cell next to it, e.g. the
                    // shot waiting at (3,117) and a ball at (16,117), column 0 row 5: the new ball
                    // would touch a ball before entering the grid.
                    if (arrBallX[i] == 16 && arrBallY[i] == 117 && ballX == 3 && ballY == 117) {
                        gameOver = true;
                        break;
                    }
                    if (arrBallY[i] == 52 && arrBallX[i] == 81 && ballY == 39 && ballX == 81) {
                        gameOver = true;
                        break;
                    }
                    if (arrBallX[i] == 146 && arrBallY[i] == 117 && ballX == 159 && ballY == 117) {
                        gameOver = true;
                        break;
                    }
                    if (arrBallY[i] == 182 && arrBallX[i] == 81 && ballY == 195 && ballX == 81) {
                        gameOver = true;
                        break;
                    }
                }

                if (!gameOver) {

                    // Score picks the level and option picks the colours it allows: with option 1
                    // the count runs 3, 4, 5, 6 over levels 1 to 4, and with 2 or 3 it runs 3, 5,
                    // 6, 6. A new count only affects colours drawn by later nextTurn calls.
                    if (score >= 2000 && score < 4000) {
                        level = 2;
                        switch (option) {
                            case 1:
                                colorCount = 4;
                                break;
                            case 2:
                                colorCount = 5;
                                break;
                            case 3:
                                colorCount = 5;
                                break;
                        }
                    } else if (score >= 4000 && score < 6000) {
                        level = 3;
                        switch (option) {
                            case 1:
                                colorCount = 5;
                                break;
                            case 2:
                                colorCount = 6;
                                break;
                            case 3:
                                colorCount = 6;
                                break;
                        }
                    } else if (score >= 6000) {
                        level = 4;
                        colorCount = 6;
                    }

                    // From round 5 on, the preview is always shown and the arrows never; before
                    // that, an arrow set by nextTurn is held for 500 ms and then replaced by the
                    // preview.
                    if (roundCount > 4) {
                        showTarget = true;
                        showArrowDown = false;
                        showArrowUp = false;
                        showArrowLeft = false;
                        showArrowRight = false;
                    } else {
                        if (showArrowDown) {
                            // This sleep holds the whole loop, so the shot stays at its start
                            // position while the arrow is on screen.
                            Thread.sleep(500);
                            repaint();
                            showArrowDown = false;
                            showTarget = true;
                        }
                        if (showArrowUp) {
                            Thread.sleep(500);
                            repaint();
                            showArrowUp = false;
                            showTarget = true;
                        }
                        if (showArrowLeft) {
                            Thread.sleep(500);
                            repaint();
                            showArrowLeft = false;
                            showTarget = true;
                        }
                        if (showArrowRight) {
                            Thread.sleep(500);
                            repaint();
                            showArrowRight = false;
                            showTarget = true;
                        }
                    }

                    repaint();

                    // The inclusive bounds take in the start positions (x 3 or 159, y 39 or 195),
                    // so a new ball takes its first step from there; any position beyond them
                    // marks the shot as outside.
                    boolean outside;
                    if (ballX >= 3 && ballX <= 159 && ballY <= 195 && ballY >= 39) {
                        // A turn asked for in the aiming window replaces the normal step with one
                        // sideways cell; ballDx/ballDy are kept, so the ball then carries on in
                        // its old direction past the obstacle.
                        if (moveUpRequested == true) {
                            ballY = ballY - 13;
                            moveUpRequested = false;
                            outside = false;
                        } else if (moveDownRequested == true) {
                            ballY = ballY + 13;
                            moveDownRequested = false;
                            outside = false;
                        } else if (moveLeftRequested == true) {
                            ballX = ballX - 13;
                            moveLeftRequested = false;
                            outside = false;
                        } else if (moveRightRequested == true) {
                            ballX = ballX + 13;
                            moveRightRequested = false;
                            outside = false;
                        } else {
                            ballX += ballDx;
                            ballY += ballDy;
                            repaint();
                            outside = false;
                        }
                    } else {
                        outside = true;
                    }
                    outOfField = outside;

                    repaint();
                    // collides reports contact when the next cell along the shot's direction holds
                    // the ball, so the shot stops in the cell before it; for example, a shot at
                    // (68,117) moving right touches a ball at (81,117).
                    for (int i = 0; i < count; i++) {
                        if (collides(arrBallX[i], arrBallY[i], ballX, ballY, ballDx, ballDy)) {
                            aiming = true;
                            launched = false;
                            break;
                        }
                    }

                    // The 250 ms sleep is the window in which keyPressed can turn the ball; a turn
                    // sets launched and clears aiming, otherwise hitTarget is set and the next
                    // branch lands the ball.
                    if (aiming) {
                        Thread.sleep(250);
                        if (!launched) {
                            hitTarget = true;
                        }
                    }

                    // Both times are cut to int before subtracting; int subtraction wraps
                    // consistently, so the difference stays right for intervals shorter than about
                    // 24 days.
                    if (((int) System.currentTimeMillis() - (int) startTime) >= 2000) {
                        showBonus = false;
                    }

                    // Landing: the shot is strictly inside the field after a hit. It is appended
                    // to arrBallX and to the list whose image matches currentBallImage, then that
                    // colour's grid is rebuilt and popColor checks for a group around the new
                    // ball.
                    if ((ballX > 3 && ballY < 195 && ballX < 159 && ballY > 39) && (hitTarget || outOfField)) {
                        aiming = false;
                        missedShot = false;
                        dropPending = false;

                        arrBallX[count] = ballX;
                        arrBallY[count] = ballY;
                        count++;

                        // A black ball only joins arrBallX and the black list; there is no black
                        // grid or flood, so no colour match ever clears it.
                        if (currentBallImage == blackBall) {
                            arrBlackX[blackCount] = ballX;
                            arrBlackY[blackCount] = ballY;
                            blackCount++;

                            repaint();
                        }

                        if (currentBallImage == redBall) {
                            arrRedX[redCount] = ballX;
                            arrRedY[redCount] = ballY;
                            redCount++;

                            // Rebuilds the red grid from the whole red list and clears redVis,
                            // which popColor needs before its flood: the inner loop stops at the
                            // first entry in this cell, and otherwise ends with the cell set to
                            // false.
                            for (int col = 0; col < cols; col++) {
                                for (int row = 0; row < rows; row++) {
                                    for (int i = 0; i < redCount; i++) {
                                        if (columnIndex(arrRedX[i]) == col && rowIndex(arrRedY[i]) == row) {
                                            reds[col][row] = true;
                                            break;
                                        } else {
                                            reds[col][row] = false;
                                        }
                                    }
                                    redVis[col][row] = false;
                                }
                            }

                            // If popColor clears a group it sets canRefresh false, which holds
                            // back the nextTurn below until dropOrphans or a later slide sets it
                            // true again.
                            popColor("red", ballX, ballY);
                        }
                        if (currentBallImage == greenBall) {

                            arrGreenX[greenCount] = ballX;
                            arrGreenY[greenCount] = ballY;
                            greenCount++;

                            // Each of these rebuilds costs cols × rows × list length comparisons,
                            // for example 121 × 10 for ten greens.
                            for (int col = 0; col < cols; col++) {
                                for (int row = 0; row < rows; row++) {
                                    for (int i = 0; i < greenCount; i++) {
                                        if (columnIndex(arrGreenX[i]) == col && rowIndex(arrGreenY[i]) == row) {
                                            greens[col][row] = true;
                                            break;
                                        } else {
                                            greens[col][row] = false;
                                        }
                                    }
                                    greenVis[col][row] = false;
                                }
                            }

                            popColor("green", ballX, ballY);
                        }
                        if (currentBallImage == blueBall) {

                            arrBlueX[blueCount] = ballX;
                            arrBlueY[blueCount] = ballY;
                            blueCount++;

                            for (int col = 0; col < cols; col++) {
                                for (int row = 0; row < rows; row++) {
                                    for (int i = 0; i < blueCount; i++) {
                                        if (columnIndex(arrBlueX[i]) == col && rowIndex(arrBlueY[i]) == row) {
                                            blues[col][row] = true;
                                            break;
                                        } else {
                                            blues[col][row] = false;
                                        }
                                    }
                                    blueVis[col][row] = false;
                                }
                            }

                            popColor("blue", ballX, ballY);
                        }

                        if (currentBallImage == purpleBall) {

                            arrPurpleX[purpleCount] = ballX;
                            arrPurpleY[purpleCount] = ballY;
                            purpleCount++;

                            for (int col = 0; col < cols; col++) {
                                for (int row = 0; row < rows; row++) {
                                    for (int i = 0; i < purpleCount; i++) {
                                        if (columnIndex(arrPurpleX[i]) == col && rowIndex(arrPurpleY[i]) == row) {
                                            purples[col][row] = true;
                                            break;
                                        } else {
                                            purples[col][row] = false;
                                        }
                                    }
                                    purpleVis[col][row] = false;
                                }
                            }

                            popColor("purple", ballX, ballY);
                        }

                        if (currentBallImage == yellowBall) {

                            arrYellowX[yellowCount] = ballX;
                            arrYellowY[yellowCount] = ballY;
                            yellowCount++;

                            for (int col = 0; col < cols; col++) {
                                for (int row = 0; row < rows; row++) {
                                    for (int i = 0; i < yellowCount; i++) {
                                        if (columnIndex(arrYellowX[i]) == col && rowIndex(arrYellowY[i]) == row) {
                                            yellows[col][row] = true;
                                            break;
                                        } else {
                                            yellows[col][row] = false;
                                        }
                                    }
                                    yellowVis[col][row] = false;
                                }
                            }

                            popColor("yellow", ballX, ballY);
                        }

                        if (currentBallImage == orangeBall) {

                            arrOrangeX[orangeCount] = ballX;
                            arrOrangeY[orangeCount] = ballY;
                            orangeCount++;

                            for (int col = 0; col < cols; col++) {
                                for (int row = 0; row < rows; row++) {
                                    for (int i = 0; i < orangeCount; i++) {
                                        if (columnIndex(arrOrangeX[i]) == col && rowIndex(arrOrangeY[i]) == row) {
                                            oranges[col][row] = true;
                                            break;
                                        } else {
                                            oranges[col][row] = false;
                                        }
                                    }
                                    orangeVis[col][row] = false;
                                }
                            }

                            popColor("orange", ballX, ballY);
                        }
                        // When popColor found no group, or its clear cut nothing off, canRefresh
                        // is true and the next ball is prepared at once.
                        if (canRefresh == true) {
                            nextTurn();
                        }

                    } else if ((ballX == -50 && ballY == -50) && (hitTarget || outOfField)) {
                        aiming = false;
                        dropPending = false;

                        if (canRefresh == true) {
                            nextTurn();
                        }
                    } else if (((ballX < 3 || ballY > 195 || ballX > 159 || ballY < 39) && (ballX != -50 && ballY != -50)) && (hitTarget || outOfField)) {
                        aiming = false;
                        dropPending = false;
                        missedShot = true;

                        if (canRefresh == true) {
                            nextTurn();
                        }

                        // Set after nextTurn, so it replaces the colour just taken from the
                        // preview; keyPressed ignores the arrows while missedShot holds, and the
                        // ball flies at 20 ms per pass until the landing branch files it in the
                        // black list and clears missedShot.
                        currentBallImage = blackBall;
                        showArrowLeft = false;
                        showArrowRight = false;
                        showArrowDown = false;
                        showArrowUp = false;
                    }

                    // One cell of slide per pass for the group in moveBallX/Y. Each moving ball is
                    // tested against the resting balls first, and the first contact ends this pass
                    // over the group.
                    if (ballsMoving) {

                        delay = 50;
                        stoppedCount = 0;

                        for (int i = 0; i < movingBallCount; i++) {

                            for (int a = 0; a < count; a++) {
                                // On contact, the moving balls are laid onto collisionBoard and
                                // flooded from the ball that touched, so collisionSize counts only
                                // the part joined to it; for example, a group of 5 with 2 joined
                                // to the touching ball gives 2.
                                if (collides(arrBallX[a], arrBallY[a], moveBallX[i], moveBallY[i], moveDx, moveDy)) {

                                    for (int col = 0; col < cols; col++) {
                                        for (int row = 0; row < rows; row++) {
                                            for (int j = 0; j < movingBallCount; j++) {
                                                if (columnIndex(moveBallX[j]) == col && rowIndex(moveBallY[j]) == row) {
                                                    collisionBoard[col][row] = true;
                                                    break;
                                                } else {
                                                    collisionBoard[col][row] = false;
                                                }
                                            }
                                            collisionBoardVis[col][row] = false;
                                        }
                                    }

                                    // measure the part of the moving group that is connected to the colliding ball
                                    collisionSize = floodCollision(columnIndex(moveBallX[i]), rowIndex(moveBallY[i]));

                                    // The joined cells are listed in arrHit, in pixels, so the
                                    // code that stops only part of the group can compare them with
                                    // moveBallX/Y.
                                    for (int col = 0; col < cols; col++) {
                                        for (int row = 0; row < rows; row++) {
                                            if (collisionBoardVis[col][row] == true) {
                                                arrHitX[hitCount] = xFromColumn(col);
                                                arrHitY[hitCount] = yFromRow(row);
                                                hitCount++;

                                                System.out.println(xFromColumn(col) + "  " + yFromRow(row));
                                            }
                                        }
                                    }

                                    collisionFlag = true;

                                    System.out.println("collided");
                                    break;
                                } else {
                                    collisionFlag = false;
                                }
                            }
                            if (collisionFlag) {
                                break;
                            }

                            // A ball still strictly inside the field moves one step: its position
                            // is looked up in the colour lists and that entry is shifted by
                            // moveDx/moveDy, so the colour lists keep recording where every ball
                            // is.
                            if (moveBallX[i] > 3 && moveBallY[i] < 195 && moveBallX[i] < 159 && moveBallY[i] > 39) {

                                // find the colored ball behind this moving ball and move it by moveDx/moveDy
                                if (collisionFlag == false) {

                                    // The lists are searched in a fixed order, and a match in a
                                    // later list overwrites matchIndex and movingBallImage from an
                                    // earlier one.
                                    for (int j = 0; j < greenCount; j++) {
                                        if (moveBallX[i] == arrGreenX[j] && moveBallY[i] == arrGreenY[j]) {
                                            matchIndex = j;
                                            movingBallImage = greenBall;
                                            break;
                                        }
                                    }

                                    for (int j = 0; j < redCount; j++) {
                                        if (moveBallX[i] == arrRedX[j] && moveBallY[i] == arrRedY[j]) {
                                            matchIndex = j;
                                            movingBallImage = redBall;
                                            break;
                                        }
                                    }

                                    for (int j = 0; j < blueCount; j++) {
                                        if (moveBallX[i] == arrBlueX[j] && moveBallY[i] == arrBlueY[j]) {
                                            matchIndex = j;
                                            movingBallImage = blueBall;
                                            break;
                                        }
                                    }

                                    for (int j = 0; j < purpleCount; j++) {
                                        if (moveBallX[i] == arrPurpleX[j] && moveBallY[i] == arrPurpleY[j]) {
                                            matchIndex = j;
                                            movingBallImage = purpleBall;
                                            break;
                                        }
                                    }

                                    for (int j = 0; j < yellowCount; j++) {
                                        if (moveBallX[i] == arrYellowX[j] && moveBallY[i] == arrYellowY[j]) {
                                            matchIndex = j;
                                            movingBallImage = yellowBall;
                                            break;
                                        }
                                    }

                                    for (int j = 0; j < orangeCount; j++) {
                                        if (moveBallX[i] == arrOrangeX[j] && moveBallY[i] == arrOrangeY[j]) {
                                            matchIndex = j;
                                            movingBallImage = orangeBall;
                                            break;
                                        }
                                    }

                                    for (int j = 0; j < blackCount; j++) {
                                        if (moveBallX[i] == arrBlackX[j] && moveBallY[i] == arrBlackY[j]) {
                                            matchIndex = j;
                                            movingBallImage = blackBall;
                                            break;
                                        }
                                    }

                                    // Each move is logged with a colour code, here 1 for green; if
                                    // the slide stops against the board, popColor runs for every
                                    // logged position.
                                    if (movingBallImage == greenBall) {
                                        arrGreenX[matchIndex] = arrGreenX[matchIndex] + moveDx;
                                        arrGreenY[matchIndex] = arrGreenY[matchIndex] + moveDy;

                                        moveBallX[i] = arrGreenX[matchIndex];
                                        moveBallY[i] = arrGreenY[matchIndex];

                                        arrAnimationX[animCount] = arrGreenX[matchIndex];
                                        arrAnimationY[animCount] = arrGreenY[matchIndex];
                                        arrAnimationType[animCount] = 1;
                                        animCount++;
                                    }

                                    if (movingBallImage == redBall) {
                                        arrRedX[matchIndex] = arrRedX[matchIndex] + moveDx;
                                        arrRedY[matchIndex] = arrRedY[matchIndex] + moveDy;

                                        moveBallX[i] = arrRedX[matchIndex];
                                        moveBallY[i] = arrRedY[matchIndex];

                                        arrAnimationX[animCount] = arrRedX[matchIndex];
                                        arrAnimationY[animCount] = arrRedY[matchIndex];
                                        arrAnimationType[animCount] = 2;
                                        animCount++;
                                    }

                                    if (movingBallImage == blueBall) {
                                        arrBlueX[matchIndex] = arrBlueX[matchIndex] + moveDx;
                                        arrBlueY[matchIndex] = arrBlueY[matchIndex] + moveDy;

                                        moveBallX[i] = arrBlueX[matchIndex];
                                        moveBallY[i] = arrBlueY[matchIndex];

                                        arrAnimationX[animCount] = arrBlueX[matchIndex];
                                        arrAnimationY[animCount] = arrBlueY[matchIndex];
                                        arrAnimationType[animCount] = 3;
                                        animCount++;
                                    }

                                    if (movingBallImage == purpleBall) {
                                        arrPurpleX[matchIndex] = arrPurpleX[matchIndex] + moveDx;
                                        arrPurpleY[matchIndex] = arrPurpleY[matchIndex] + moveDy;

                                        moveBallX[i] = arrPurpleX[matchIndex];
                                        moveBallY[i] = arrPurpleY[matchIndex];

                                        arrAnimationX[animCount] = arrPurpleX[matchIndex];
                                        arrAnimationY[animCount] = arrPurpleY[matchIndex];
                                        arrAnimationType[animCount] = 4;
                                        animCount++;
                                    }

                                    if (movingBallImage == yellowBall) {
                                        arrYellowX[matchIndex] = arrYellowX[matchIndex] + moveDx;
                                        arrYellowY[matchIndex] = arrYellowY[matchIndex] + moveDy;

                                        moveBallX[i] = arrYellowX[matchIndex];
                                        moveBallY[i] = arrYellowY[matchIndex];

                                        arrAnimationX[animCount] = arrYellowX[matchIndex];
                                        arrAnimationY[animCount] = arrYellowY[matchIndex];
                                        arrAnimationType[animCount] = 5;
                                        animCount++;
                                    }

                                    if (movingBallImage == orangeBall) {
                                        arrOrangeX[matchIndex] = arrOrangeX[matchIndex] + moveDx;
                                        arrOrangeY[matchIndex] = arrOrangeY[matchIndex] + moveDy;

                                        moveBallX[i] = arrOrangeX[matchIndex];
                                        moveBallY[i] = arrOrangeY[matchIndex];

                                        arrAnimationX[animCount] = arrOrangeX[matchIndex];
                                        arrAnimationY[animCount] = arrOrangeY[matchIndex];
                                        arrAnimationType[animCount] = 7;
                                        animCount++;
                                    }

                                    if (movingBallImage == blackBall) {
                                        arrBlackX[matchIndex] = arrBlackX[matchIndex] + moveDx;
                                        arrBlackY[matchIndex] = arrBlackY[matchIndex] + moveDy;

                                        moveBallX[i] = arrBlackX[matchIndex];
                                        moveBallY[i] = arrBlackY[matchIndex];

                                        arrAnimationX[animCount] = arrBlackX[matchIndex];
                                        arrAnimationY[animCount] = arrBlackY[matchIndex];
                                        arrAnimationType[animCount] = 10;
                                        animCount++;
                                    }
                                }
                            } else {
                                // A ball outside the field is not moved again and counts as
                                // stopped; it stays in its colour list until rebuildBoard drops
                                // it.
                                stoppedCount++;
                            }
                        }

                        // every moving ball has left the field
                        if (stoppedCount == movingBallCount) {
                            // The bonus is 25 per ball that left the field, for example 4 balls
                            // give 100. The move log is discarded because nothing touched the
                            // board, rebuildBoard removes the out-of-field entries and rebuilds
                            // arrBallX, and play resumes.
                            showBonus = true;
                            startTime = System.currentTimeMillis();
                            bonusPoints = 25 * stoppedCount;
                            score += bonusPoints;
                            System.out.println("moveoutcount");

                            ballsMoving = false;
                            for (int a = 0; a < animCount; a++) {
                                arrAnimationX[a] = 0;
                                arrAnimationY[a] = 0;
                                arrAnimationType[a] = 0;
                            }
                            animCount = 0;

                            rebuildBoard();
                            canRefresh = true;
                            canPlay = true;
                        }

                        if (collisionFlag) {

                            if (movingBallCount != collisionSize) {
                                // only part of the group collided: keep moving the rest

                                for (int i = 0; i < movingBallCount; i++) {
                                    arrRecX[recCount] = moveBallX[i];
                                    arrRecY[recCount] = moveBallY[i];
                                    recCount++;
                                    moveBallX[i] = 0;
                                    moveBallY[i] = 0;
                                }

                                // The moving list is rebuilt from arrRec, keeping only cells not
                                // found in arrHit; the stopped part stays at its new place in its
                                // colour lists, and rebuildBoard later adds it back to arrBallX.
                                movingBallCount = 0;

                                for (int i = 0; i < recCount; i++) {
                                    for (int ii = 0; ii < hitCount; ii++) {
                                        if (arrRecX[i] == arrHitX[ii] && arrRecY[i] == arrHitY[ii]) {
                                            movedFlag = true;
                                            break;
                                        } else {
                                            movedFlag = false;
                                        }
                                    }

                                    if (movedFlag == false) {
                                        moveBallX[movingBallCount] = arrRecX[i];
                                        moveBallY[movingBallCount] = arrRecY[i];
                                        movingBallCount++;
                                    }
                                }

                                // zero out the old arrays so that they do not
                                // confuse the next run
                                for (int i = 0; i < hitCount; i++) {
                                    arrHitX[i] = 0;
                                    arrHitY[i] = 0;
                                }
                                hitCount = 0;

                                for (int i = 0; i < recCount; i++) {
                                    arrRecX[i] = 0;
                                    arrRecY[i] = 0;
                                }
                                recCount = 0;

                                if (movingBallCount > 0) {
                                    // collisionFlag is cleared so the next pass slides the
                                    // remaining balls instead of repeating this stop.
                                    ballsMoving = true;
                                    collisionFlag = false;
                                }
                            } else {
                                // The whole group touched: the slide ends, rebuildBoard lists
                                // every ball still inside the field at its new cell, and each
                                // logged step is checked with popColor for its colour, so a group
                                // that lands beside its own colour can clear. A black step (code
                                // 10) only turns play back on.
                                ballsMoving = false;
                                rebuildBoard();
                                for (int i = 0; i < animCount; i++) {

                                    switch (arrAnimationType[i]) {
                                        case 1:
                                            for (int col = 0; col < cols; col++) {
                                                for (int row = 0; row < rows; row++) {
                                                    for (int j = 0; j < greenCount; j++) {
                                                        if (columnIndex(arrGreenX[j]) == col && rowIndex(arrGreenY[j]) == row) {
                                                            greens[col][row] = true;
                                                            break;
                                                        } else {
                                                            greens[col][row] = false;
                                                        }
                                                    }
                                                    greenVis[col][row] = false;
                                                }
                                            }

                                            System.out.println("GREEN");
                                            popColor("green", arrAnimationX[i], arrAnimationY[i]);
                                            break;
                                        case 2:
                                            for (int col = 0; col < cols; col++) {
                                                for (int row = 0; row < rows; row++) {
                                                    for (int j = 0; j < redCount; j++) {
                                                        if (columnIndex(arrRedX[j]) == col && rowIndex(arrRedY[j]) == row) {
                                                            reds[col][row] = true;
                                                            break;
                                                        } else {
                                                            reds[col][row] = false;
                                                        }
                                                    }
                                                    redVis[col][row] = false;
                                                }
                                            }

                                            System.out.println("RED");
                                            popColor("red", arrAnimationX[i], arrAnimationY[i]);
                                            break;
                                        case 3:
                                            for (int col = 0; col < cols; col++) {
                                                for (int row = 0; row < rows; row++) {
                                                    for (int j = 0; j < blueCount; j++) {
                                                        if (columnIndex(arrBlueX[j]) == col && rowIndex(arrBlueY[j]) == row) {
                                                            blues[col][row] = true;
                                                            break;
                                                        } else {
                                                            blues[col][row] = false;
                                                        }
                                                    }
                                                    blueVis[col][row] = false;
                                                }
                                            }

                                            System.out.println("BLUE");
                                            popColor("blue", arrAnimationX[i], arrAnimationY[i]);
                                            break;
                                        case 4:
                                            for (int col = 0; col < cols; col++) {
                                                for (int row = 0; row < rows; row++) {
                                                    for (int j = 0; j < purpleCount; j++) {
                                                        if (columnIndex(arrPurpleX[j]) == col && rowIndex(arrPurpleY[j]) == row) {
                                                            purples[col][row] = true;
                                                            break;
                                                        } else {
                                                            purples[col][row] = false;
                                                        }
                                                    }
                                                    purpleVis[col][row] = false;
                                                }
                                            }

                                            System.out.println("PURPLE");
                                            popColor("purple", arrAnimationX[i], arrAnimationY[i]);
                                            break;
                                        case 5:
                                            for (int col = 0; col < cols; col++) {
                                                for (int row = 0; row < rows; row++) {
                                                    for (int j = 0; j < yellowCount; j++) {
                                                        if (columnIndex(arrYellowX[j]) == col && rowIndex(arrYellowY[j]) == row) {
                                                            yellows[col][row] = true;
                                                            break;
                                                        } else {
                                                            yellows[col][row] = false;
                                                        }
                                                    }
                                                    yellowVis[col][row] = false;
                                                }
                                            }

                                            System.out.println("YELLOW");
                                            popColor("yellow", arrAnimationX[i], arrAnimationY[i]);
                                            break;
                                        case 7:
                                            for (int col = 0; col < cols; col++) {
                                                for (int row = 0; row < rows; row++) {
                                                    for (int j = 0; j < orangeCount; j++) {
                                                        if (columnIndex(arrOrangeX[j]) == col && rowIndex(arrOrangeY[j]) == row) {
                                                            oranges[col][row] = true;
                                                            break;
                                                        } else {
                                                            oranges[col][row] = false;
                                                        }
                                                    }
                                                    orangeVis[col][row] = false;
                                                }
                                            }

                                            System.out.println("ORANGE");
                                            popColor("orange", arrAnimationX[i], arrAnimationY[i]);
                                            break;
                                        case 10:
                                            canRefresh = true;
                                            canPlay = true;
                                            break;
                                    }
                                }
                                // The steps are done with, so the next slide logs from the start.
                                animCount = 0;
                            }
                        }
                    }

                    // The sleep follows the state: missedShot or dropPending give 20 ms, a slide
                    // gives 50 ms, and rest gives 250 ms; popColor sets clearingBalls and
                    // resetFlags clears it straight after.
                    if (missedShot == false && dropPending == false && ballsMoving == false && clearingBalls == false) {
                        delay = 250;
                    } else if (ballsMoving) {
                        delay = 50;
                    } else if (missedShot || clearingBalls || dropPending) {
                        delay = 20;
                    }

                    Thread.sleep(delay);
                    repaint();
                } else {
                    // Game over: a form offering to upload the score is passed to
                    // midlet.setCurrent, this canvas handles its Yes and No commands, and run
                    // returns, ending this thread.
                    Form f = new Form("High Scores");

                    f.append("Do you want to upload your score?");

                    f.append("Score = " + score);

                    Command cmd = new Command("Yes", Command.OK, 1);
                    f.addCommand(cmd);
                    f.addCommand(new Command("No", Command.CANCEL, 1));
                    f.setCommandListener(this);

                    midlet.setCurrent(f);

                    return;
                }
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Handles the commands of the game-over form and of the upload form: the OK type (Yes) starts
     * an upload and shows a form with a Back command, and every other type opens the menu.
     */
    public final void commandAction(Command cmd, Displayable s) {

        // "Yes" has the type Command.OK. "No" (CANCEL) and the "Back" command on the upload form
        // fall to the default.
        int scoreType = cmd.getCommandType();
        AsyncScoreForm asf;

        switch (scoreType) {
            case Command.OK: // Yes
                asf = new AsyncScoreForm();

                asf.append("Uploading score, please wait.");

                asf.setTitle("High Scores");

                // The server address is read from the application property Server; startUpload
                // gets it together with a fixed game id string and the final score.
                String server = midlet.getAppProperty("Server");
                String gameId = "YOUR_GAME_ID";

                asf.startUpload(server, gameId, score);

                // cmd is reused for the Back command; its BACK type reaches the default branch
                // when the player presses it.
                cmd = new Command("Back", Command.BACK, 1);
                asf.addCommand(cmd);
                asf.setCommandListener(this);

                midlet.setCurrent(asf);
                break;

            default: // No and Back
                // The menu gets null here, while keyPressed passes this canvas when the menu is
                // opened during play.
                MenuScreen menu = new MenuScreen(midlet, null);
                midlet.setCurrent(menu);
                break;
        }
    }

    /**
     * Floods the named colour's grid from the cell at (ballXPos, ballYPos); a group of at least
     * minScore is scored, removed from its colour list and from arrBallX, flashed, and passed to
     * dropOrphans. Callers must first rebuild that colour's grid from its list and clear its Vis
     * grid.
     */
    private void popColor(String color, int ballXPos, int ballYPos) {

        try {
            // These locals hide the fields that xFromColumn and yFromRow overwrite, so the start
            // cell survives the calls below.
            int x = columnIndex(ballXPos);
            int y = rowIndex(ballYPos);

            // The shot direction is copied here, so any group that breaks off slides the way the
            // shot travelled.
            moveDx = ballDx;
            moveDy = ballDy;
            // Colour names are compared by reference; this works because every caller passes a
            // string literal and equal literals share one interned object, while a string built at
            // run time would match no branch.
            if (color == "blue") {
                blueSize = floodBlue(x, y);
                // Any group of at least minScore (four) balls is cleared.
                if (blueSize >= minScore) {

                    // The repaint and 100 ms pause show the landed ball before its group is
                    // removed.
                    repaint();
                    Thread.sleep(100);

                    lastColor = "blue";
                    addScore(blueSize);
                    // Both stay false until dropOrphans or the end of a slide decides the board
                    // has settled.
                    canRefresh = false;
                    canPlay = false;

                    // Empties arrClear and arrHold first, so they hold only this group for
                    // refreshBalls, dropOrphans and the flash in paint.
                    clearPending();

                    // The blue list is rebuilt from the grid: blue cells that were not visited go
                    // back into it in column-major order, and visited ones, which form the flooded
                    // group, go to arrClear and leave the grid.
                    for (int i = 0; i < blueCount; i++) {
                        arrBlueX[i] = 0;
                        arrBlueY[i] = 0;
                    }

                    blueCount = 0;

                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < rows; row++) {

                            if (blueVis[col][row] == false && blues[col][row] == true) {
                                arrBlueX[blueCount] = xFromColumn(col);
                                arrBlueY[blueCount] = yFromRow(row);
                                blueCount++;
                            }

                            //make sure the pending lists hold all the ball coordinates that have been popped from the board
                            if (blueVis[col][row] == true && blues[col][row] == true) {
                                arrClearX[clearedCount] = xFromColumn(col);
                                arrClearY[clearedCount] = yFromRow(row);
                                clearedCount++;
                                arrHoldX[pendingCount] = xFromColumn(col);
                                arrHoldY[pendingCount] = yFromRow(row);
                                pendingCount++;
                                blues[col][row] = false;
                            }
                            // The other colours' Vis grids are reset here; blueVis keeps the group
                            // marks until the next caller rebuilds it.
                            greenVis[col][row] = false;
                            redVis[col][row] = false;
                            yellowVis[col][row] = false;
                            purpleVis[col][row] = false;
                            orangeVis[col][row] = false;
                        }
                    }
                    // Three on-off cycles of 100 ms: paint draws arrClear in blue while flashBlue
                    // is true, and the group has already left the blue list, so it vanishes on the
                    // off frames.
                    flashBlue = true;
                    repaint();
                    Thread.sleep(100);

                    flashBlue = false;
                    repaint();
                    Thread.sleep(100);

                    flashBlue = true;
                    repaint();
                    Thread.sleep(100);

                    flashBlue = false;
                    repaint();
                    Thread.sleep(100);

                    flashBlue = true;
                    repaint();
                    Thread.sleep(100);

                    flashBlue = false;
                    repaint();
                    Thread.sleep(100);

                    // refreshBalls needs arrClear filled and must run before dropOrphans, which
                    // looks in arrBallX for balls next to the cleared cells.
                    clearingBalls = true;

                    resetFlags();
                    repaint();
                    refreshBalls();
                    repaint();
                    dropOrphans();
                } else {
                    // No group large enough: play resumes at once.
                    canRefresh = true;
                    canPlay = true;
                }
            }

            // The red, green, purple, yellow and orange branches repeat the blue steps with their
            // own list, grid, Vis grid and flash flag.
            if (color == "red") {
                redSize = floodRed(x, y);
                if (redSize >= minScore) {

                    repaint();
                    Thread.sleep(100);
                    lastColor = "red";
                    addScore(redSize);

                    canRefresh = false;
                    canPlay = false;

                    clearPending();

                    for (int i = 0; i < redCount; i++) {
                        arrRedX[i] = 0;
                        arrRedY[i] = 0;
                    }

                    redCount = 0;

                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < rows; row++) {

                            if (redVis[col][row] == false && reds[col][row] == true) {
                                arrRedX[redCount] = xFromColumn(col);
                                arrRedY[redCount] = yFromRow(row);
                                redCount++;
                            }
                            //make sure the pending lists hold all the ball coordinates that have been popped from the board
                            if (redVis[col][row] == true && reds[col][row] == true) {
                                arrClearX[clearedCount] = xFromColumn(col);
                                arrClearY[clearedCount] = yFromRow(row);
                                clearedCount++;
                                arrHoldX[pendingCount] = xFromColumn(col);
                                arrHoldY[pendingCount] = yFromRow(row);
                                pendingCount++;
                                reds[col][row] = false;
                            }
                            blueVis[col][row] = false;
                            greenVis[col][row] = false;
                            yellowVis[col][row] = false;
                            purpleVis[col][row] = false;
                            orangeVis[col][row] = false;
                        }
                    }
                    flashRed = true;
                    repaint();
                    Thread.sleep(100);

                    flashRed = false;
                    repaint();
                    Thread.sleep(100);

                    flashRed = true;
                    repaint();
                    Thread.sleep(100);

                    flashRed = false;
                    repaint();
                    Thread.sleep(100);

                    flashRed = true;
                    repaint();
                    Thread.sleep(100);

                    flashRed = false;
                    repaint();
                    Thread.sleep(100);

                    clearingBalls = true;

                    resetFlags();
                    repaint();
                    refreshBalls();
                    repaint();
                    dropOrphans();

                } else {
                    canRefresh = true;
                    canPlay = true;
                }
            }
            if (color == "green") {
                greenSize = floodGreen(x, y);
                if (greenSize >= minScore) {

                    repaint();
                    Thread.sleep(100);
                    lastColor = "green";
                    addScore(greenSize);

                    canRefresh = false;
                    canPlay = false;

                    clearPending();

                    for (int i = 0; i < greenCount; i++) {
                        arrGreenX[i] = 0;
                        arrGreenY[i] = 0;
                    }

                    greenCount = 0;

                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < rows; row++) {

                            if (greenVis[col][row] == false && greens[col][row] == true) {
                                arrGreenX[greenCount] = xFromColumn(col);
                                arrGreenY[greenCount] = yFromRow(row);
                                greenCount++;
                            }

                            //make sure the pending lists hold all the ball coordinates that have been popped from the board
                            if (greenVis[col][row] == true && greens[col][row] == true) {
                                arrClearX[clearedCount] = xFromColumn(col);
                                arrClearY[clearedCount] = yFromRow(row);
                                clearedCount++;
                                arrHoldX[pendingCount] = xFromColumn(col);
                                arrHoldY[pendingCount] = yFromRow(row);
                                pendingCount++;
                                greens[col][row] = false;
                            }

                            redVis[col][row] = false;
                            blueVis[col][row] = false;
                            yellowVis[col][row] = false;
                            purpleVis[col][row] = false;
                            orangeVis[col][row] = false;
                        }
                    }
                    flashGreen = true;
                    repaint();
                    Thread.sleep(100);

                    flashGreen = false;
                    repaint();
                    Thread.sleep(100);

                    flashGreen = true;
                    repaint();
                    Thread.sleep(100);

                    flashGreen = false;
                    repaint();
                    Thread.sleep(100);

                    flashGreen = true;
                    repaint();
                    Thread.sleep(100);

                    flashGreen = false;
                    repaint();
                    Thread.sleep(100);

                    clearingBalls = true;

                    resetFlags();
                    repaint();
                    refreshBalls();
                    repaint();
                    dropOrphans();

                } else {
                    canRefresh = true;
                    canPlay = true;
                }
            }

            if (color == "purple") {
                purpleSize = floodPurple(x, y);
                if (purpleSize >= minScore) {

                    repaint();
                    Thread.sleep(100);
                    lastColor = "purple";
                    addScore(purpleSize);

                    canRefresh = false;
                    canPlay = false;

                    clearPending();

                    for (int i = 0; i < purpleCount; i++) {
                        arrPurpleX[i] = 0;
                        arrPurpleY[i] = 0;
                    }

                    purpleCount = 0;

                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < rows; row++) {

                            if (purpleVis[col][row] == false && purples[col][row] == true) {
                                arrPurpleX[purpleCount] = xFromColumn(col);
                                arrPurpleY[purpleCount] = yFromRow(row);
                                purpleCount++;
                            }

                            //make sure the pending lists hold all the ball coordinates that have been popped from the board
                            if (purpleVis[col][row] == true && purples[col][row] == true) {
                                arrClearX[clearedCount] = xFromColumn(col);
                                arrClearY[clearedCount] = yFromRow(row);
                                clearedCount++;
                                arrHoldX[pendingCount] = xFromColumn(col);
                                arrHoldY[pendingCount] = yFromRow(row);
                                pendingCount++;
                                purples[col][row] = false;
                            }

                            greenVis[col][row] = false;
                            redVis[col][row] = false;
                            blueVis[col][row] = false;
                            yellowVis[col][row] = false;
                            orangeVis[col][row] = false;
                        }
                    }

                    flashPurple = true;
                    repaint();
                    Thread.sleep(100);

                    flashPurple = false;
                    repaint();
                    Thread.sleep(100);

                    flashPurple = true;
                    repaint();
                    Thread.sleep(100);

                    flashPurple = false;
                    repaint();
                    Thread.sleep(100);

                    flashPurple = true;
                    repaint();
                    Thread.sleep(100);

                    flashPurple = false;
                    repaint();
                    Thread.sleep(100);

                    clearingBalls = true;

                    resetFlags();
                    repaint();
                    refreshBalls();
                    repaint();
                    dropOrphans();

                } else {
                    canRefresh = true;
                    canPlay = true;
                }
            }
            if (color == "yellow") {
                yellowSize = floodYellow(x, y);
                if (yellowSize >= minScore) {

                    repaint();
                    Thread.sleep(100);
                    lastColor = "yellow";
                    addScore(yellowSize);

                    canRefresh = false;
                    canPlay = false;

                    clearPending();

                    for (int i = 0; i < yellowCount; i++) {
                        arrYellowX[i] = 0;
                        arrYellowY[i] = 0;
                    }
                    yellowCount = 0;

                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < rows; row++) {

                            if (yellowVis[col][row] == false && yellows[col][row] == true) {
                                arrYellowX[yellowCount] = xFromColumn(col);
                                arrYellowY[yellowCount] = yFromRow(row);
                                yellowCount++;
                            }

                            //make sure the pending lists hold all the ball coordinates that have been popped from the board
                            if (yellowVis[col][row] == true && yellows[col][row] == true) {
                                arrClearX[clearedCount] = xFromColumn(col);
                                arrClearY[clearedCount] = yFromRow(row);
                                clearedCount++;
                                arrHoldX[pendingCount] = xFromColumn(col);
                                arrHoldY[pendingCount] = yFromRow(row);
                                pendingCount++;
                                yellows[col][row] = false;
                            }

                            greenVis[col][row] = false;
                            redVis[col][row] = false;
                            blueVis[col][row] = false;
                            purpleVis[col][row] = false;
                            orangeVis[col][row] = false;
                        }
                    }
                    flashYellow = true;
                    repaint();
                    Thread.sleep(100);

                    flashYellow = false;
                    repaint();
                    Thread.sleep(100);

                    flashYellow = true;
                    repaint();
                    Thread.sleep(100);

                    flashYellow = false;
                    repaint();
                    Thread.sleep(100);

                    flashYellow = true;
                    repaint();
                    Thread.sleep(100);

                    flashYellow = false;
                    repaint();
                    Thread.sleep(100);

                    clearingBalls = true;

                    resetFlags();
                    repaint();
                    refreshBalls();
                    repaint();
                    dropOrphans();

                } else {
                    canRefresh = true;
                    canPlay = true;
                }
            }
            if (color == "orange") {
                orangeSize = floodOrange(x, y);
                if (orangeSize >= minScore) {
                    // Only an orange clear moves the bonus image, to the landing row; bonusX stays
                    // at 75.
                    bonusY = ballYPos;
                    repaint();
                    Thread.sleep(100);
                    lastColor = "orange";
                    addScore(orangeSize);

                    canRefresh = false;
                    canPlay = false;

                    clearPending();

                    for (int i = 0; i < orangeCount; i++) {
                        arrOrangeX[i] = 0;
                        arrOrangeY[i] = 0;
                    }
                    orangeCount = 0;

                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < rows; row++) {

                            if (orangeVis[col][row] == false && oranges[col][row] == true) {
                                arrOrangeX[orangeCount] = xFromColumn(col);
                                arrOrangeY[orangeCount] = yFromRow(row);
                                orangeCount++;
                            }

                            //make sure the pending lists hold all the ball coordinates that have been popped from the board
                            if (orangeVis[col][row] == true && oranges[col][row] == true) {
                                arrClearX[clearedCount] = xFromColumn(col);
                                arrClearY[clearedCount] = yFromRow(row);
                                clearedCount++;
                                arrHoldX[pendingCount] = xFromColumn(col);
                                arrHoldY[pendingCount] = yFromRow(row);
                                pendingCount++;
                                oranges[col][row] = false;
                            }

                            greenVis[col][row] = false;
                            redVis[col][row] = false;
                            blueVis[col][row] = false;
                            purpleVis[col][row] = false;
                            yellowVis[col][row] = false;
                        }
                    }
                    flashOrange = true;
                    repaint();
                    Thread.sleep(100);

                    flashOrange = false;
                    repaint();
                    Thread.sleep(100);

                    flashOrange = true;
                    repaint();
                    Thread.sleep(100);

                    flashOrange = false;
                    repaint();
                    Thread.sleep(100);

                    flashOrange = true;
                    repaint();
                    Thread.sleep(100);

                    flashOrange = false;
                    repaint();
                    Thread.sleep(100);

                    clearingBalls = true;

                    resetFlags();
                    repaint();
                    refreshBalls();
                    repaint();
                    dropOrphans();

                } else {
                    canRefresh = true;
                    canPlay = true;
                }
            }

        } catch (InterruptedException done) {
        }
    }

    /**
     * Points by group size: 4 gives 100, each further ball adds 50 up to 8 for 300, and any other
     * size, such as 9 or 12, gives 500; popColor calls it only with sizes of at least minScore.
     */
    private void addScore(int matchCount) {

        // this adds to the score depending on how many balls are in the match

        int points = 0;

        // For example, a group of 6 adds 200.
        switch (matchCount) {
            case 4:
                points = 100;
                break;
            case 5:
                points = 150;
                break;
            case 6:
                points = 200;
                break;
            case 7:
                points = 250;
                break;
            case 8:
                points = 300;
                break;
            default:
                points = 500;
                break;
        }

        score += points;
    }

    /**
     * After a clear, finds the balls next to a cleared cell and floods every ball from each of
     * them; any group without the centre ball (81,117) starts sliding by moveDx/moveDy. Those
     * balls move to moveBallX/Y, leave arrBallX, ballsMoving is set and the shot is set aside at
     * (-50,-50); otherwise play resumes.
     */
    private void dropOrphans() {
        // The lists from the previous call are emptied first; their counts are the only record of
        // their length.
        for (int a = 0; a < collisionCount; a++) {
            arrCollisionX[a] = 0;
            arrCollisionY[a] = 0;
        }
        collisionCount = 0;

        for (int a = 0; a < movingBallCount; a++) {
            moveBallX[a] = 0;
            moveBallY[a] = 0;
        }
        movingBallCount = 0;

        // this finds the balls that touch a ball which has just been cleared
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < clearedCount; j++) {
                int curX = arrBallX[i];
                int curY = arrBallY[i];
                int colX = arrClearX[j];
                int colY = arrClearY[j];

                // The +6 terms cancel, so this is plain side-by-side adjacency: for example,
                // cleared (68,117) and ball (81,117) meet the first test.
                boolean touching = ((curX == colX + 13) && (curY + 6 == colY + 6))
                        || ((curX + 13 == colX) && (curY + 6 == colY + 6))
                        || ((curX + 6 == colX + 6) && (curY + 13 == colY))
                        || ((curX + 6 == colX + 6) && (curY == colY + 13));

                if (touching) {
                    arrCollisionX[collisionCount] = arrBallX[i];
                    arrCollisionY[collisionCount] = arrBallY[i];
                    collisionCount++;
                    // One cleared neighbour is enough, and the break lists each ball once.
                    break;
                }
            }
        }

        if (collisionCount >= 1) {
            // Setting the shot aside keeps it out of the landing branch and makes run wait for
            // canRefresh before the next ball.
            ballX = -50;
            ballY = -50;
            // The grid of all balls is built once, and allBallsVis is not reset between the floods
            // below, so a group already reached from an earlier neighbour returns 0 and adds no
            // cells.
            for (int col = 0; col < cols; col++) {
                for (int row = 0; row < rows; row++) {
                    for (int j = 0; j < count; j++) {
                        if (columnIndex(arrBallX[j]) == col && rowIndex(arrBallY[j]) == row) {
                            allBalls[col][row] = true;
                            break;
                        } else {
                            allBalls[col][row] = false;
                        }
                    }
                    allBallsVis[col][row] = false;
                }
            }

            // Each touching ball starts a flood; its group either holds the centre and stays put,
            // or is appended to moveBallX/Y.
            for (int i = 0; i < collisionCount; i++) {
                for (int a = 0; a < moveHereCount; a++) {
                    arrMoveHereX[a] = 0;
                    arrMoveHereY[a] = 0;
                }
                moveHereCount = 0;
                // moveHereCount is emptied just before, so arrMoveHere holds only this group when
                // it is checked for the centre.
                size = floodAll(columnIndex(arrCollisionX[i]), rowIndex(arrCollisionY[i]));

                // A group as large as arrBallX holds every ball, the centre included, so nothing
                // is cut off and the search stops.
                if (size == count) {
                    canRefresh = true;
                    canPlay = true;
                    break;
                }

                // a group without the centre ball is detached and starts moving
                for (int a = 0; a < moveHereCount; a++) {
                    if (arrMoveHereX[a] == 81 && arrMoveHereY[a] == 117) {
                        anchorFound = 1;
                        break;
                    } else {
                        anchorFound = 0;
                    }
                }

                // anchorFound keeps its old value when the group is empty, but an empty group adds
                // nothing either way.
                if (anchorFound == 0) {
                    for (int a = 0; a < moveHereCount; a++) {
                        moveBallX[movingBallCount] = arrMoveHereX[a];
                        moveBallY[movingBallCount] = arrMoveHereY[a];
                        movingBallCount++;
                    }
                }
            }
            // Duplicates are filtered before the move, because a ball listed twice in moveBallX/Y
            // would be shifted twice on every pass.
            if (movingBallCount >= 1) {
                for (int a = 0; a < moveHereCount; a++) {
                    arrMoveHereX[a] = 0;
                    arrMoveHereY[a] = 0;
                }
                moveHereCount = 0;

                for (int i = 0; i < movingBallCount; i++) {
                    arrMoveHereX[moveHereCount] = moveBallX[i];
                    arrMoveHereY[moveHereCount] = moveBallY[i];
                    moveHereCount++;

                    moveBallX[i] = 0;
                    moveBallY[i] = 0;
                }
                movingBallCount = 0;

                // this removes any duplicate balls from the array
                for (int i = 0; i < moveHereCount; i++) {
                    boolean flag = true;
                    for (int a = 0; a < movingBallCount; a++) {
                        if (moveBallX[a] == arrMoveHereX[i] && moveBallY[a] == arrMoveHereY[i]) {
                            flag = false;
                            break;
                        }
                    }

                    if (flag) {
                        moveBallX[movingBallCount] = arrMoveHereX[i];
                        moveBallY[movingBallCount] = arrMoveHereY[i];
                        movingBallCount++;
                    } else {
                        System.out.println("Duplicate element");
                    }
                }
                for (int i = 0; i < moveHereCount; i++) {
                    arrMoveHereX[i] = 0;
                    arrMoveHereY[i] = 0;
                }
                moveHereCount = 0;

                // copy the board into the temp array and zero it out
                for (int i = 0; i < arrTempCount; i++) {
                    arrTempX[i] = 0;
                    arrTempY[i] = 0;
                }

                arrTempCount = 0;

                for (int i = 0; i < count; i++) {
                    arrTempX[i] = arrBallX[i];
                    arrTempY[i] = arrBallY[i];
                    arrTempCount++;

                    arrBallX[i] = 0;
                    arrBallY[i] = 0;
                }
                count = 0;

                // this removes the moving balls from the static array
                for (int i = 0; i < arrTempCount; i++) {

                    // keepBoard ends false only when the entry matches a moving ball;
                    // movingBallCount is at least 1 here, so it is always set before it is read.
                    for (int a = 0; a < movingBallCount; a++) {
                        if (arrTempX[i] == moveBallX[a] && arrTempY[i] == moveBallY[a]) {
                            keepBoard = false;
                            break;
                        } else {
                            keepBoard = true;
                        }
                    }
                    if (keepBoard) {
                        arrBallX[count] = arrTempX[i];
                        arrBallY[count] = arrTempY[i];
                        count++;
                    }
                }

                //clean the temp array for future use.
                for (int a = 0; a < arrTempCount; a++) {
                    arrTempX[a] = 0;
                    arrTempY[a] = 0;
                }
                arrTempCount = 0;

                // run's slide step takes over from here; canRefresh and canPlay stay false until
                // the slide ends.
                ballsMoving = true;
            } else {
                // Every touching group held the centre, so nothing moves and play resumes.
                canPlay = true;
                canRefresh = true;
            }
        } else {
            // No ball touched a cleared cell, so no group can have lost its link to the centre.
            canPlay = true;
            canRefresh = true;
        }
    }

    // removes every ball that has left the field and rebuilds the list of all balls
    private void rebuildBoard() {

        // The slide scratch lists are emptied first, so no old hit or moving positions carry into
        // the next slide.
        for (int i = 0; i < hitCount; i++) {
            arrHitX[i] = 0;
            arrHitY[i] = 0;
        }
        hitCount = 0;

        for (int i = 0; i < recCount; i++) {
            arrRecX[i] = 0;
            arrRecY[i] = 0;
        }
        recCount = 0;

        for (int i = 0; i < movingBallCount; i++) {
            moveBallX[i] = 0;
            moveBallY[i] = 0;
        }
        movingBallCount = 0;

        for (int i = 0; i < arrTempCount; i++) {
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        // Each colour list is filtered through arrTemp, keeping order and only entries strictly
        // inside the field; for example, a green that slid right to x 159 is dropped.
        for (int i = 0; i < greenCount; i++) {
            if (arrGreenX[i] > 3 && arrGreenX[i] < 159 && arrGreenY[i] > 39 && arrGreenY[i] < 195) {
                arrTempX[arrTempCount] = arrGreenX[i];
                arrTempY[arrTempCount] = arrGreenY[i];
                arrTempCount++;
            }
            arrGreenX[i] = 0;
            arrGreenY[i] = 0;
        }
        greenCount = 0;

        for (int i = 0; i < arrTempCount; i++) {
            arrGreenX[greenCount] = arrTempX[i];
            arrGreenY[greenCount] = arrTempY[i];
            greenCount++;
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        for (int i = 0; i < redCount; i++) {
            if (arrRedX[i] > 3 && arrRedX[i] < 159 && arrRedY[i] > 39 && arrRedY[i] < 195) {
                arrTempX[arrTempCount] = arrRedX[i];
                arrTempY[arrTempCount] = arrRedY[i];
                arrTempCount++;
            }
            arrRedX[i] = 0;
            arrRedY[i] = 0;
        }
        redCount = 0;

        for (int i = 0; i < arrTempCount; i++) {
            arrRedX[redCount] = arrTempX[i];
            arrRedY[redCount] = arrTempY[i];
            redCount++;
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        for (int i = 0; i < blueCount; i++) {
            if (arrBlueX[i] > 3 && arrBlueX[i] < 159 && arrBlueY[i] > 39 && arrBlueY[i] < 195) {
                arrTempX[arrTempCount] = arrBlueX[i];
                arrTempY[arrTempCount] = arrBlueY[i];
                arrTempCount++;
            }
            arrBlueX[i] = 0;
            arrBlueY[i] = 0;
        }
        blueCount = 0;

        for (int i = 0; i < arrTempCount; i++) {
            arrBlueX[blueCount] = arrTempX[i];
            arrBlueY[blueCount] = arrTempY[i];
            blueCount++;
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        for (int i = 0; i < purpleCount; i++) {
            if (arrPurpleX[i] > 3 && arrPurpleX[i] < 159 && arrPurpleY[i] > 39 && arrPurpleY[i] < 195) {
                arrTempX[arrTempCount] = arrPurpleX[i];
                arrTempY[arrTempCount] = arrPurpleY[i];
                arrTempCount++;
            }
            arrPurpleX[i] = 0;
            arrPurpleY[i] = 0;
        }
        purpleCount = 0;

        for (int i = 0; i < arrTempCount; i++) {
            arrPurpleX[purpleCount] = arrTempX[i];
            arrPurpleY[purpleCount] = arrTempY[i];
            purpleCount++;
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        for (int i = 0; i < yellowCount; i++) {
            if (arrYellowX[i] > 3 && arrYellowX[i] < 159 && arrYellowY[i] > 39 && arrYellowY[i] < 195) {
                arrTempX[arrTempCount] = arrYellowX[i];
                arrTempY[arrTempCount] = arrYellowY[i];
                arrTempCount++;
            }
            arrYellowX[i] = 0;
            arrYellowY[i] = 0;
        }
        yellowCount = 0;

        for (int i = 0; i < arrTempCount; i++) {
            arrYellowX[yellowCount] = arrTempX[i];
            arrYellowY[yellowCount] = arrTempY[i];
            yellowCount++;
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        for (int i = 0; i < orangeCount; i++) {
            if (arrOrangeX[i] > 3 && arrOrangeX[i] < 159 && arrOrangeY[i] > 39 && arrOrangeY[i] < 195) {
                arrTempX[arrTempCount] = arrOrangeX[i];
                arrTempY[arrTempCount] = arrOrangeY[i];
                arrTempCount++;
            }
            arrOrangeX[i] = 0;
            arrOrangeY[i] = 0;
        }
        orangeCount = 0;

        for (int i = 0; i < arrTempCount; i++) {
            arrOrangeX[orangeCount] = arrTempX[i];
            arrOrangeY[orangeCount] = arrTempY[i];
            orangeCount++;
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        for (int i = 0; i < blackCount; i++) {
            if (arrBlackX[i] > 3 && arrBlackX[i] < 159 && arrBlackY[i] > 39 && arrBlackY[i] < 195) {
                arrTempX[arrTempCount] = arrBlackX[i];
                arrTempY[arrTempCount] = arrBlackY[i];
                arrTempCount++;
            }
            arrBlackX[i] = 0;
            arrBlackY[i] = 0;
        }
        blackCount = 0;

        for (int i = 0; i < arrTempCount; i++) {
            arrBlackX[blackCount] = arrTempX[i];
            arrBlackY[blackCount] = arrTempY[i];
            blackCount++;
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        // arrBallX is rebuilt from scratch: the centre first, then the colours in the order green,
        // red, blue, purple, yellow, orange, black.
        for (int a = 0; a < count; a++) {
            arrBallX[a] = 0;
            arrBallY[a] = 0;
        }
        count = 0;

        arrBallX[count] = 81;
        arrBallY[count] = 117;
        count++;

        for (int i = 0; i < greenCount; i++) {
            arrBallX[count] = arrGreenX[i];
            arrBallY[count] = arrGreenY[i];
            count++;
        }
        for (int i = 0; i < redCount; i++) {
            arrBallX[count] = arrRedX[i];
            arrBallY[count] = arrRedY[i];
            count++;
        }
        for (int i = 0; i < blueCount; i++) {
            arrBallX[count] = arrBlueX[i];
            arrBallY[count] = arrBlueY[i];
            count++;
        }
        for (int i = 0; i < purpleCount; i++) {
            arrBallX[count] = arrPurpleX[i];
            arrBallY[count] = arrPurpleY[i];
            count++;
        }
        for (int i = 0; i < yellowCount; i++) {
            arrBallX[count] = arrYellowX[i];
            arrBallY[count] = arrYellowY[i];
            count++;
        }
        for (int i = 0; i < orangeCount; i++) {
            arrBallX[count] = arrOrangeX[i];
            arrBallY[count] = arrOrangeY[i];
            count++;
        }
        for (int i = 0; i < blackCount; i++) {
            arrBallX[count] = arrBlackX[i];
            arrBallY[count] = arrBlackY[i];
            count++;
        }
    }

    /**
     * Rebuilds arrBallX as the centre ball, then each earlier entry whose cell is not in arrClear,
     * then every black ball. The centre at index 0 and the black balls of the earlier list are
     * skipped, so each is listed once. Expects arrClear to hold the cells of the current clear.
     */
    private void refreshBalls() {

        for (int i = 0; i < arrTempCount; i++) {
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        for (int i = 0; i < count; i++) {
            arrTempX[i] = arrBallX[i];
            arrTempY[i] = arrBallY[i];
            arrTempCount++;

            arrBallX[i] = 0;
            arrBallY[i] = 0;
        }

        count = 0;

        arrBallX[count] = 81;
        arrBallY[count] = 117;
        count++;

        for (int i = 1; i < arrTempCount; i++) {
            // keepBall is rewritten on each comparison and ends false only on a match;
            // clearedCount is the group size, at least minScore, whenever popColor calls this, so
            // the loop always sets it.
            for (int a = 0; a < clearedCount; a++) {
                if (arrTempX[i] == arrClearX[a] && arrTempY[i] == arrClearY[a]) {
                    keepBall = false;
                    break;
                } else {
                    keepBall = true;
                }
            }
            for (int a = 0; a < blackCount; a++) {
                if (arrTempX[i] == arrBlackX[a] && arrTempY[i] == arrBlackY[a]) {
                    keepBall = false;
                    break;
                }
            }
            if (keepBall) {
                arrBallX[count] = arrTempX[i];
                arrBallY[count] = arrTempY[i];
                count++;
            }
        }
        for (int i = 0; i < arrTempCount; i++) {
            arrTempX[i] = 0;
            arrTempY[i] = 0;
        }
        arrTempCount = 0;

        for (int i = 0; i < blackCount; i++) {
            arrBallX[count] = arrBlackX[i];
            arrBallY[count] = arrBlackY[i];
            count++;
        }
    }

    /**
     * Empties arrClear and arrHold by zeroing their used entries and counts; popColor calls it
     * before recording a new group, so the flash and dropOrphans see only the newest one.
     */
    private void clearPending() {

        for (int i = 0; i < clearedCount; i++) {
            arrClearX[i] = 0;
            arrClearY[i] = 0;
        }
        clearedCount = 0;

        for (int i = 0; i < pendingCount; i++) {
            arrHoldX[i] = 0;
            arrHoldY[i] = 0;
        }
        pendingCount = 0;
    }

    // pixel x of a cell to its column; other values return the last column found
    private int columnIndex(int xCoor){
        // The table is x = 16 + 13 × column, for example 94 gives 6; the start positions 3 and 159
        // are not in it.
        switch(xCoor){
            case 16:
                col=0;
                break;
            case 29:
                col=1;
                break;
            case 42:
                col=2;
                break;
            case 55:
                col=3;
                break;
            case 68:
                col=4;
                break;
            case 81:
                col=5;
                break;
            case 94:
                col=6;
                break;
            case 107:
                col=7;
                break;
            case 120:
                col=8;
                break;
            case 133:
                col=9;
                break;
            case 146:
                col=10;
                break;
            default:
                break;
            }
        return col;
    }
    // pixel y of a cell to its row; other values return the last row found
    private int rowIndex(int yCoor){
        // The table is y = 52 + 13 × row, for example 117 gives 5, the centre row; the start
        // positions 39 and 195 are not in it.
        switch(yCoor){
            case 52:
                row=0;
                break;
            case 65:
                row=1;
                break;
            case 78:
                row=2;
                break;
            case 91:
                row=3;
                break;
            case 104:
                row=4;
                break;
            case 117:
                row=5;
                break;
            case 130:
                row=6;
                break;
            case 143:
                row=7;
                break;
            case 156:
                row=8;
                break;
            case 169:
                row=9;
                break;
            case 182:
                row=10;
                break;
            default:
                break;
            }
        return row;
    }
    /**
     * Inverse of columnIndex: columns 0..10 give x = 16 + 13 × column, for example 5 gives 81; any
     * other input returns the previous result.
     */
    private int xFromColumn(int num){
        switch(num){
            case 0:
                x=16;
                break;
            case 1:
                x=29;
                break;
            case 2:
                x=42;
                break;
            case 3:
                x=55;
                break;
            case 4:
                x=68;
                break;
            case 5:
                x=81;
                break;
            case 6:
                x=94;
                break;
            case 7:
                x=107;
                break;
            case 8:
                x=120;
                break;
            case 9:
                x=133;
                break;
            case 10:
                x=146;
                break;
            default:
                break;
            }
        return x;
    }
    /**
     * Inverse of rowIndex: rows 0..10 give y = 52 + 13 × row, for example 10 gives 182; any other
     * input returns the previous result.
     */
    private int yFromRow(int num){
        switch(num){
            case 0:
                y=52;
                break;
            case 1:
                y=65;
                break;
            case 2:
                y=78;
                break;
            case 3:
                y=91;
                break;
            case 4:
                y=104;
                break;
            case 5:
                y=117;
                break;
            case 6:
                y=130;
                break;
            case 7:
                y=143;
                break;
            case 8:
                y=156;
                break;
            case 9:
                y=169;
                break;
            case 10:
                y=182;
                break;
            default:
                break;
            }
        return y;
    }

    /**
     * Called when the canvas leaves the display: clearing t and setting stopped end the loop at
     * its next test, even if it is asleep now.
     */
    protected final void hideNotify() {
        t = null;
        stopped = true;
    }

    /**
     * Called when the canvas is shown; start makes a new thread because hideNotify cleared t.
     */
    protected final void showNotify() {
        start();
    }

    /**
     * Turns key presses into field changes that run acts on: after game over only restartRequested
     * is set, and during play star or pound opens the menu. An arrow turns the ball round an
     * obstacle in the aiming window, speeds it up when pressed along its travel, or steps it one
     * row or column sideways.
     */
    protected final void keyPressed(int keyCode) {

        if (gameOver) {

            if (!restartRequested) {
                restartRequested = true;
            }
        } else {
            // The * and # keys open the menu. Handling continues after the menu is shown.
            if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
                MenuScreen menu = new MenuScreen(midlet, this);
                midlet.setCurrent(menu);
            }

            // getGameAction maps the key code to a game action, so the device's key layout decides
            // which keys count as UP, DOWN, LEFT and RIGHT.
            int realKey = getGameAction(keyCode);

            // the shot ball is still in play inside the field
            if (missedShot == false && hitTarget == false && outOfField == false && (ballX > 3 && ballX < 159 && ballY > 39 && ballY < 195)) {

                if (realKey == Canvas.UP) {//when up is pressed

                    // In the aiming window a key at right angles to the travel turns the ball if
                    // that cell is free: launched stops run from landing it after its 250 ms
                    // sleep, and the request makes the next pass step it one row up.
                    if (aiming) {
                        if (ballDx == -13 || ballDx == 13) {
                            for (int i = 0; i < count; i++) {
                                if ((arrBallX[i] == ballX && arrBallY[i] == (ballY - 13))) {
                                    blockedTurn = true;
                                    break;
                                }
                            }
                            if (blockedTurn == false) {
                                launched = true;
                                aiming = false;
                                moveUpRequested = true;

                            } else {
                                // blockedTurn is shared by all four keys and must be false on
                                // entry, so it is reset here after a refused turn.
                                blockedTurn = false;
                            }
                        }
                    } else {

                        // Outside the aiming window: UP while moving down does nothing, UP while
                        // moving up sets dropPending so run sleeps only 20 ms per pass, and UP
                        // while moving sideways lifts the ball one row.
                        if (ballDy == +13) {
                            ballDy = 13;
                        } else if (ballDy == -13) {
                            ballDy = -13;
                            dropPending = true;
                            delay = 20;
                        } else {

                            if (ballDx == -13 || ballDx == 13) {
                                for (int i = 0; i < count; i++) {
                                    // The sideways step is refused when the cell above or the one
                                    // after it along the travel is taken; for example, a ball at
                                    // (55,117) moving right checks (55,104) and (68,104).
                                    if ((arrBallX[i] == ballX && arrBallY[i] == ballY - 13)
                                            || (arrBallX[i] == ballX + ballDx && arrBallY[i] == ballY - 13 + ballDy)) {
                                        blockedMove = true;
                                        break;
                                    }
                                }
                                if (blockedMove == false) {
                                    ballY = ballY - 13;

                                } else {
                                    // blockedMove is shared like blockedTurn and is reset after a
                                    // refused step.
                                    blockedMove = false;
                                }
                            }
                        }
                    }
                }

                //user wants to move down
                if (realKey == Canvas.DOWN) {
                    // DOWN mirrors UP with +13 on y: it turns or steps a ball that travels
                    // sideways, and speeds up one already moving down.
                    if (aiming) {
                        if (ballDx == -13 || ballDx == 13) {
                            for (int i = 0; i < count; i++) {
                                if ((arrBallX[i] == ballX && arrBallY[i] == (ballY + 13))) {
                                    blockedTurn = true;
                                    break;
                                }
                            }
                            if (blockedTurn == false) {
                                launched = true;
                                aiming = false;
                                moveDownRequested = true;

                            } else {
                                blockedTurn = false;
                            }
                        }
                    } else {

                        if (ballDy == -13) {
                            ballDy = -13;
                        } else if (ballDy == +13) {
                            ballDy = 13;
                            dropPending = true;
                            delay = 20;
                        } else {
                            if (ballDx == -13 || ballDx == 13) {
                                for (int i = 0; i < count; i++) {
                                    if ((arrBallX[i] == ballX && arrBallY[i] == ballY + 13)
                                            || (arrBallX[i] == ballX + ballDx && arrBallY[i] == ballY + 13 + ballDy)) {
                                        blockedMove = true;
                                        break;
                                    }
                                }
                                if (blockedMove == false) {
                                    ballY = ballY + 13;

                                } else {
                                    blockedMove = false;
                                }
                            }
                        }
                    }
                }

                //user wants to move left
                if (realKey == Canvas.LEFT) {
                    // LEFT and RIGHT apply the same rules on the other axis: they turn or step a
                    // ball that travels vertically.
                    if (aiming) {
                        if (ballDy == -13 || ballDy == 13) {
                            for (int i = 0; i < count; i++) {
                                if ((arrBallX[i] == (ballX - 13) && arrBallY[i] == ballY)) {
                                    blockedTurn = true;
                                    break;
                                }
                            }
                            if (blockedTurn == false) {
                                launched = true;
                                aiming = false;
                                moveLeftRequested = true;

                            } else {
                                blockedTurn = false;
                            }
                        }
                    } else {
                        if (ballDx == 13) {
                            ballDx = 13;
                        } else if (ballDx == -13) {
                            ballDx = -13;
                            dropPending = true;
                            delay = 20;
                        } else {
                            if (ballDy == -13 || ballDy == 13) {
                                for (int i = 0; i < count; i++) {
                                    // For example, a ball at (81,78) moving down checks (68,78)
                                    // and (68,91) before stepping left.
                                    if ((arrBallX[i] == ballX - 13 && arrBallY[i] == ballY)
                                            || (arrBallX[i] == ballX - 13 + ballDx && arrBallY[i] == ballY + ballDy)) {
                                        blockedMove = true;
                                        break;
                                    }
                                }

                                if (blockedMove == false) {
                                    ballX = ballX - 13;

                                } else {
                                    blockedMove = false;
                                }
                            }
                        }
                    }
                }

                //user wants to move right
                if (realKey == Canvas.RIGHT) {
                    if (aiming) {
                        if (ballDy == -13 || ballDy == 13) {
                            for (int i = 0; i < count; i++) {
                                if ((arrBallX[i] == (ballX + 13) && arrBallY[i] == ballY)) {
                                    blockedTurn = true;
                                    break;
                                }
                            }
                            if (blockedTurn == false) {
                                launched = true;
                                aiming = false;
                                moveRightRequested = true;

                            } else {
                                blockedTurn = false;
                            }
                        }
                    } else {

                        if (ballDx == -13) {
                            ballDx = -13;
                        } else if (ballDx == 13) {
                            ballDx = 13;
                            dropPending = true;
                            delay = 20;
                        } else {
                            if (ballDy == -13 || ballDy == 13) {
                                for (int i = 0; i < count; i++) {
                                    if ((arrBallX[i] == ballX + 13 && arrBallY[i] == ballY)
                                            || (arrBallX[i] == ballX + 13 + ballDx && arrBallY[i] == ballY + ballDy)) {
                                        blockedMove = true;
                                        break;
                                    }
                                }

                                if (blockedMove == false) {
                                    ballX = ballX + 13;
                                } else {
                                    blockedMove = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // serviceRepaints makes the repaint finish before keyPressed returns, instead of waiting
        // for the loop's next pass.
        repaint();
        serviceRepaints();
    }

    /**
     * Clears pauseFlag and clearingBalls; popColor calls it right after setting clearingBalls.
     */
    private void resetFlags() {
        pauseFlag = false;
        clearingBalls = false;
    }

    /**
     * Draws from the shared state: background, stats and grid images, the flashing cleared cells,
     * every colour list, the current ball, preview, arrows, bonus, score and level, and last the
     * game-over image on top.
     */
    protected final void paint(Graphics g) {

        int i;

        //background
        g.setColor(255, 255, 255);
        // The fill covers the whole canvas before the translation, so the area outside the shifted
        // layout is white.
        g.fillRect(0, 0, getWidth(), getHeight());
        //score board
        g.translate(offsetX, offsetY);
        // Layout positions: stats image at (4,0), grid image from y 35, score text at (53,1) and
        // level text at (50,16).
        g.drawImage(backgroundImage, 0, 0, g.TOP | g.LEFT);
        g.drawImage(statsImage, 4, 0, g.TOP | g.LEFT);
        g.drawImage(gridImage, 0, 35, g.TOP | g.LEFT);

        //draw the balls
        // Cleared cells are already gone from the colour lists, so they show only on frames where
        // a flash flag is true. The highlight sits 1 px up and left of the ball.
        if (flashGreen || flashBlue || flashRed || flashPurple || flashYellow || flashOrange) {
            for (i = 0; i < clearedCount; i++) {

                g.drawImage(highlightImage, arrClearX[i] - 1, arrClearY[i] - 1, g.TOP | g.LEFT);
                if (flashGreen == true) {
                    g.drawImage(greenBall, arrClearX[i], arrClearY[i], g.TOP | g.LEFT);
                }
                if (flashBlue == true) {
                    g.drawImage(blueBall, arrClearX[i], arrClearY[i], g.TOP | g.LEFT);
                }
                if (flashRed == true) {
                    g.drawImage(redBall, arrClearX[i], arrClearY[i], g.TOP | g.LEFT);
                }
                if (flashPurple == true) {
                    g.drawImage(purpleBall, arrClearX[i], arrClearY[i], g.TOP | g.LEFT);
                }
                if (flashYellow == true) {
                    g.drawImage(yellowBall, arrClearX[i], arrClearY[i], g.TOP | g.LEFT);
                }
                if (flashOrange == true) {
                    g.drawImage(orangeBall, arrClearX[i], arrClearY[i], g.TOP | g.LEFT);
                }
            }
        }

        // only balls inside the field are drawn
        for (i = 0; i < blackCount; i++) {
            // The strict bounds hide balls that slid past the grid edge before rebuildBoard
            // removes them.
            if (arrBlackX[i] > 3 && arrBlackX[i] < 159 && arrBlackY[i] > 39 && arrBlackY[i] < 195) {
                g.drawImage(blackBall, arrBlackX[i], arrBlackY[i], g.TOP | g.LEFT);
            }
        }

        for (i = 0; i < redCount; i++) {
            if (arrRedX[i] > 3 && arrRedX[i] < 159 && arrRedY[i] > 39 && arrRedY[i] < 195) {
                g.drawImage(redBall, arrRedX[i], arrRedY[i], g.TOP | g.LEFT);
            }
        }

        // green
        for (i = 0; i < greenCount; i++) {
            if (arrGreenX[i] > 3 && arrGreenX[i] < 159 && arrGreenY[i] > 39 && arrGreenY[i] < 195) {
                g.drawImage(greenBall, arrGreenX[i], arrGreenY[i], g.TOP | g.LEFT);
            }
        }

        //blue
        for (i = 0; i < blueCount; i++) {
            if (arrBlueX[i] > 3 && arrBlueX[i] < 159 && arrBlueY[i] > 39 && arrBlueY[i] < 195) {
                g.drawImage(blueBall, arrBlueX[i], arrBlueY[i], g.TOP | g.LEFT);
            }
        }

        //purple
        for (i = 0; i < purpleCount; i++) {
            if (arrPurpleX[i] > 3 && arrPurpleX[i] < 159 && arrPurpleY[i] > 39 && arrPurpleY[i] < 195) {
                g.drawImage(purpleBall, arrPurpleX[i], arrPurpleY[i], g.TOP | g.LEFT);
            }
        }

        //yellow
        for (i = 0; i < yellowCount; i++) {
            if (arrYellowX[i] > 3 && arrYellowX[i] < 159 && arrYellowY[i] > 39 && arrYellowY[i] < 195) {
                g.drawImage(yellowBall, arrYellowX[i], arrYellowY[i], g.TOP | g.LEFT);
            }
        }

        //orange
        for (i = 0; i < orangeCount; i++) {
            if (arrOrangeX[i] > 3 && arrOrangeX[i] < 159 && arrOrangeY[i] > 39 && arrOrangeY[i] < 195) {
                g.drawImage(orangeBall, arrOrangeX[i], arrOrangeY[i], g.TOP | g.LEFT);
            }
        }

        // The current ball is drawn at a start position or inside the field, and only while
        // canPlay is true, so it is hidden during a clear and while set aside at (-50,-50).
        if (canPlay && ((ballX == 3 && ballY == 117) || (ballX == 159 && ballY == 117) || (ballX == 81 && ballY == 39)
                || (ballX == 81 && ballY == 195) || (ballX > 3 && ballY < 195 && ballX < 159 && ballY > 39))) {
            g.drawImage(currentBallImage, ballX, ballY, g.TOP | g.LEFT);
        }

        if (showTarget) {
            g.drawImage(nextBallImage, targetX, targetY, g.TOP | g.LEFT);
        }

        // The arrows are drawn at fixed spots, whatever the start position.
        if (roundCount <= 4) {

            if (showArrowDown) {
                g.drawImage(arrowDownImage, 50, 46, g.TOP | g.LEFT);
            }
            if (showArrowUp) {
                g.drawImage(arrowUpImage, 50, 116, g.TOP | g.LEFT);
            }
            if (showArrowLeft) {
                g.drawImage(arrowLeftImage, 85, 82, g.TOP | g.LEFT);
            }
            if (showArrowRight) {
                g.drawImage(arrowRightImage, 10, 82, g.TOP | g.LEFT);
            }
        }

        if (showBonus) {
            g.drawImage(bonusImage, bonusX, bonusY, g.TOP | g.LEFT);
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(font);
            g.setColor(0x000000);
            // The bonus points appear 45 px to the right of the bonus image, in small bold black
            // text.
            g.drawString(Integer.toString(bonusPoints), bonusX + 45, bonusY, g.TOP | g.LEFT);
        }

        g.setColor(0x000000);

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);

        // here prints out the score
        g.drawString(Integer.toString(score), 53, 1, g.TOP | g.LEFT);

        //here prints out the level
        g.drawString(Integer.toString(level), 50, 16, g.TOP | g.LEFT);

        // Drawn after the score and level, so the game-over image lies on top of them.
        if (gameOver) {
            g.drawImage(gameOverImage, 0, 0, g.TOP | g.LEFT);
            g.setColor(255, 255, 255);

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(font);
        }

        g.setColor(0xFFFF00);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
    }

    // true if the ball at (xc, yc) moving by (dx, dy) touches the ball at (x, y)
    private static boolean collides(int x, int y, int xc, int yc, int dx, int dy) {
        // t1 to t4 are the left and right edge midpoints and t5 to t8 the top and bottom ones, odd
        // numbers for the resting ball and even for the moving one; contact means the facing edges
        // meet in the direction of travel.
        int t1x = x;
        int t1y = y + 6;
        int t2x = xc;
        int t2y = yc + 6;

        int t3x = x + 13;
        int t3y = y + 6;
        int t4x = xc + 13;
        int t4y = yc + 6;

        int t5x = x + 6;
        int t5y = y;
        int t6x = xc + 6;
        int t6y = yc;

        int t7x = x + 6;
        int t7y = y + 13;
        int t8x = xc + 6;
        int t8y = yc + 13;

        // Moving left, contact means the resting ball's right midpoint equals the mover's left
        // one, that is xc = x + 13 and yc = y; for example, resting (68,117) and mover (81,117)
        // give true. A 0 step skips this axis.
        switch (dx) {
            case -13:
                if (t3x == t2x && t3y == t2y) {
                    return true;
                }
                break;
            case 13:
                if (t1x == t4x && t1y == t4y) {
                    return true;
                }
                break;
            default:
                break;
        }

        // The vertical test works the same way: a ball moving down (dy 13) touches a ball exactly
        // one row below it.
        switch (dy) {
            case -13:
                if (t7x == t6x && t7y == t6y) {
                    return true;
                }
                break;
            case 13:
                if (t5x == t8x && t5y == t8y) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Prepares the next shot: it clears the shot flags, takes the preview colour, places the ball
     * at the next start in the order top, right, bottom, left (or the same one after a miss), sets
     * that start's arrow, draws a new preview and counts the round.
     */
    public final void nextTurn() {
        aiming = false;
        hitTarget = false;
        launched = false;
        dropPending = false;

        // The preview colour becomes the current ball, so nextColorIndex must be set before the
        // first call, as the constructor does.
        currentColorIndex = nextColorIndex;

        // A miss rewinds to the position just used, so the replacement ball starts where the
        // missed one did.
        if (missedShot) {
            slotCursor = lastSlot;
        }

        // For example, slotCursor 1 gives (159,117), moving left 13 pixels per pass.
        ballX = startPositions[slotCursor][0];
        ballY = startPositions[slotCursor][1];

        ballDx = startPositions[slotCursor][2];
        ballDy = startPositions[slotCursor][3];

        // The index is below colorCount, which run keeps at 6 or less, so each value has a case
        // here.
        switch (currentColorIndex) {
            case 0:
                currentBallImage = greenBall;
                break;
            case 1:
                currentBallImage = redBall;
                break;
            case 2:
                currentBallImage = blueBall;
                break;
            case 3:
                currentBallImage = purpleBall;
                break;
            case 4:
                currentBallImage = yellowBall;
                break;
            case 5:
                currentBallImage = orangeBall;
                break;
        }

        // The arrow shows the direction of travel: the top start moves down, the right one moves
        // left, the bottom one up and the left one right.
        switch (slotCursor) {
            case 0:
                showArrowDown = true;
                break;
            case 1:
                showArrowLeft = true;
                break;
            case 2:
                showArrowUp = true;
                break;
            case 3:
                showArrowRight = true;
                break;
        }

        // lastSlot remembers this start so a miss can repeat it; slotCursor then wraps from 3 back
        // to 0.
        lastSlot = slotCursor;
        if (slotCursor < 3) {
            slotCursor++;
        } else {
            slotCursor = 0;
        }

        // The remainder is smaller in size than colorCount, so Math.abs gives 0..colorCount-1; for
        // example, nextInt -7 with 4 colours gives -3, then 3, purple.
        nextColorIndex = Math.abs(r.nextInt() % colorCount);
        switch (nextColorIndex) {
            case 0:
                nextBallImage = greenBall;
                break;
            case 1:
                nextBallImage = redBall;
                break;
            case 2:
                nextBallImage = blueBall;
                break;
            case 3:
                nextBallImage = purpleBall;
                break;
            case 4:
                nextBallImage = yellowBall;
                break;
            case 5:
                nextBallImage = orangeBall;
                break;
        }

        // From the fifth round on, the preview appears after a 500 ms pause, which sleeps the
        // calling thread, in play the run loop.
        roundCount++;

        if (roundCount > 4) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
            }
            showTarget = true;
        }

        repaint();
    }

    /**
     * Counts the cells of collisionBoard reachable from (x, y) through shared sides, marking each
     * in collisionBoardVis so it counts once; cells out of range, empty or already visited count
     * 0. The local count hides the ball-count field.
     */
    private int floodCollision(int x, int y) {
        // this if statement ensures the coordinates are in bounds of the 2D array
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            return 0;
        }
        // this is where we check if the box has a ball and has not been visited yet
        if (!collisionBoard[x][y]) {
            return 0;
        }
        if (collisionBoardVis[x][y]) {
            return 0;
        }
        collisionBoardVis[x][y] = true;

        int count = 1;
        count += floodCollision(x - 1, y);  //left box
        count += floodCollision(x + 1, y);  //right box
        count += floodCollision(x, y - 1);  //top box
        count += floodCollision(x, y + 1);  //bottom box
        return count;
    }

    // counts the group of all balls around (x, y) and records its cells in arrMoveHereX/Y
    private int floodAll(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            return 0;
        }
        if (!allBalls[x][y]) {
            return 0;
        }
        if (allBallsVis[x][y]) {
            return 0;
        }
        allBallsVis[x][y] = true;

        // The cell is turned back into pixels, the form that arrBallX and moveBallX use.
        arrMoveHereX[moveHereCount] = xFromColumn(x);
        arrMoveHereY[moveHereCount] = yFromRow(y);
        moveHereCount++;

        int count = 1;
        count += floodAll(x - 1, y);  //left box
        count += floodAll(x + 1, y);  //right box
        count += floodAll(x, y - 1);  //top box
        count += floodAll(x, y + 1);  //bottom box
        return count;
    }

    /**
     * Counts the greens joined to (x, y) through shared sides and marks them in greenVis, which
     * popColor then reads to split the list into kept and cleared cells; for example, greens in
     * columns 3 to 6 of row 2 give 4 from any of them.
     */
    private int floodGreen(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            return 0;
        }
        if (!greens[x][y]) {
            return 0;
        }
        if (greenVis[x][y]) {
            return 0;
        }
        greenVis[x][y] = true;

        int count = 1;
        count += floodGreen(x - 1, y);  //left box
        count += floodGreen(x + 1, y);  //right box
        count += floodGreen(x, y - 1);  //top box
        count += floodGreen(x, y + 1);  //bottom box
        return count;
    }

    /**
     * The same fill over reds, marking redVis.
     */
    private int floodRed(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            return 0;
        }
        if (!reds[x][y]) {
            return 0;
        }
        if (redVis[x][y]) {
            return 0;
        }
        redVis[x][y] = true;

        int count = 1;
        count += floodRed(x - 1, y);  //left box
        count += floodRed(x + 1, y);  //right box
        count += floodRed(x, y - 1);  //top box
        count += floodRed(x, y + 1);  //bottom box
        return count;
    }

    /**
     * The same fill over blues, marking blueVis.
     */
    private int floodBlue(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            return 0;
        }
        if (!blues[x][y]) {
            return 0;
        }
        if (blueVis[x][y]) {
            return 0;
        }
        blueVis[x][y] = true;

        int count = 1;
        count += floodBlue(x - 1, y);  //left box
        count += floodBlue(x + 1, y);  //right box
        count += floodBlue(x, y - 1);  //top box
        count += floodBlue(x, y + 1);  //bottom box
        return count;
    }

    /**
     * The same fill over purples, marking purpleVis.
     */
    private int floodPurple(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            return 0;
        }
        if (!purples[x][y]) {
            return 0;
        }
        if (purpleVis[x][y]) {
            return 0;
        }
        purpleVis[x][y] = true;

        int count = 1;
        count += floodPurple(x - 1, y);  //left box
        count += floodPurple(x + 1, y);  //right box
        count += floodPurple(x, y - 1);  //top box
        count += floodPurple(x, y + 1);  //bottom box
        return count;
    }

    /**
     * The same fill over yellows, marking yellowVis.
     */
    private int floodYellow(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            return 0;
        }
        if (!yellows[x][y]) {
            return 0;
        }
        if (yellowVis[x][y]) {
            return 0;
        }
        yellowVis[x][y] = true;

        int count = 1;
        count += floodYellow(x - 1, y);  //left box
        count += floodYellow(x + 1, y);  //right box
        count += floodYellow(x, y - 1);  //top box
        count += floodYellow(x, y + 1);  //bottom box
        return count;
    }

    /**
     * The same fill over oranges, marking orangeVis.
     */
    private int floodOrange(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows) {
            return 0;
        }
        if (!oranges[x][y]) {
            return 0;
        }
        if (orangeVis[x][y]) {
            return 0;
        }
        orangeVis[x][y] = true;

        int count = 1;
        count += floodOrange(x - 1, y);  //left box
        count += floodOrange(x + 1, y);  //right box
        count += floodOrange(x, y - 1);  //top box
        count += floodOrange(x, y + 1);  //bottom box
        return count;
    }
}
