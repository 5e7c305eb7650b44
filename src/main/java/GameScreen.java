/*
 * Runs one session of a chain-building puzzle on an 8×8 grid in two modes. Mode 0 is timed, with
 * random falling gems and a shrinking score goal; mode 1 replays fixed boards read from the "/ld"
 * resource. Each frame, update reads keys and drives one of three things: the pause and help menu,
 * the end-of-level tally, or play. In play, cursor moves build a chain that scoreLine accepts only
 * as an arithmetic or geometric run; scored cells are removed and refilled by tiles in
 * movingTiles. board, cellTypes and cellStates are parallel [row][col] arrays, where -1 marks an
 * empty cell and +100 on board marks a selected one. Most cell changes are painted into backBuffer
 * by redrawCell, and render overlays animated cells, particles, floating digits and panels; load
 * must run before the first update.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every piece of session state in fields, so update, render and the helpers share it without
 * passing it along; load and unload bracket the lifetime of the images and strings.
 */
public final class GameScreen extends Scene {
    /**
     * Pause-menu row labels read from section 5 of "/m"; their count is the number of rows
     * drawMenu shows and the wrap point for menuIndex.
     */
    private StringBuffer[] pauseMenuTexts;
    /**
     * Highlighted pause row. On the main list, 0 resumes, 1 toggles sound, 2 opens the help pages
     * and 3 opens a two-row submenu; inside the submenu, 0 leaves through openMenu and 1 returns
     * to row 3.
     */
    private int menuIndex;
    /**
     * True while help or tip pages replace the pause rows; menuItem then picks the page, and the
     * soft-right key closes it unless a tip is showing.
     */
    private boolean menuOpen;
    /**
     * True while the two-row confirm submenu is drawn; UP and DOWN then wrap menuIndex between 0
     * and 1 only.
     */
    private boolean inSubMenu;
    /**
     * Highest help page that DOWN can reach. handleMenuInput overwrites it each call with 12 for
     * mode 1 or 17 for mode 0, and drawMenu hides the down arrow on that page.
     */
    private static int lastMenuIndex;

    static {
        lastMenuIndex = 11;
    }

    /**
     * Current help or tip page; drawMenu's switch maps each value, per mode, to lines of
     * helpLines.
     */
    private int menuItem = 0;
    private Image halfImage;
    /**
     * One row per mode 0 level. Column 0 is a bitmask of allowed gem values, where bit n-1 allows
     * value n: 7 allows 1 to 3 and 511 allows all nine. Column 1 is the threshold a randomInt(100)
     * roll must reach before a special type is picked. Columns 3 to 6 are relative weights for
     * types 1, 4, 5 and 6 in randomPieceState, and non-zero entries also trigger the matching
     * first-time tips.
     */
    private int[][] levelTable = {{7, 100, 10, 0, 0, 0, 0}, {15, 100, 10, 0, 0, 0, 0}, {31, 100, 10, 0, 0, 0, 0},
            {31, 90, 10, 0, 0, 100, 0}, {31, 90, 10, 0, 100, 0, 0}, {31, 80, 10, 0, 100, 100, 0},
            {31, 80, 10, 0, 100, 100, 0}, {31, 80, 10, 100, 0, 0, 0}, {31, 80, 10, 0, 0, 0, 100},
            {31, 0, 10, 100, 0, 0, 100}, {31, 80, 10, 100, 100, 100, 100}, {273, 80, 10, 0, 100, 100, 0},
            {273, 0, 10, 0, 100, 100, 0}, {15, 40, 10, 0, 100, 0, 0}, {341, 90, 10, 100, 100, 100, 100},
            {341, 40, 10, 0, 0, 100, 0}, {341, 60, 10, 100, 0, 0, 100}, {341, 0, 10, 0, 0, 100, 0},
            {288, 90, 10, 100, 100, 100, 100}, {292, 90, 10, 100, 100, 100, 100}, {170, 90, 10, 100, 100, 100, 100},
            {170, 40, 10, 0, 0, 100, 0}, {170, 90, 10, 100, 0, 0, 100}, {170, 30, 10, 0, 100, 0, 0},
            {73, 70, 10, 0, 100, 0, 0}, {73, 40, 10, 100, 0, 0, 0}, {1, 100, 0, 0, 0, 0, 0},
            {31, 90, 10, 100, 100, 100, 100}, {31, 80, 10, 100, 100, 100, 100}, {31, 40, 10, 100, 0, 0, 0},
            {63, 90, 10, 100, 100, 100, 100}, {63, 80, 10, 100, 100, 100, 100}, {63, 50, 10, 100, 0, 0, 0},
            {127, 90, 10, 100, 100, 100, 100}, {127, 80, 10, 100, 100, 100, 100}, {127, 70, 10, 100, 100, 200, 100},
            {255, 90, 10, 100, 100, 100, 100}, {255, 80, 10, 100, 100, 100, 100}, {255, 70, 10, 100, 0, 0, 300},
            {511, 90, 10, 100, 100, 100, 100}, {511, 90, 0, 0, 0, 0, 0}, {511, 0, 10, 100, 0, 0, 100},
            {511, 0, 10, 0, 0, 100, 0}, {511, 0, 10, 100, 0, 100, 0}, {511, 0, 10, 100, 100, 100, 100},
            {511, 80, 10, 100, 100, 100, 100}, {511, 70, 10, 100, 100, 100, 100}, {511, 60, 10, 100, 100, 100, 100},
            {511, 50, 10, 100, 100, 100, 100}, {511, 40, 10, 100, 100, 100, 100}, {511, 30, 10, 100, 100, 100, 100},
            {511, 20, 10, 100, 100, 100, 100}, {511, 10, 10, 100, 100, 100, 100}, {511, 0, 10, 100, 100, 100, 100},
            {511, 0, 0, 100, 100, 100, 100}, {511, 0, 0, 100, 100, 100, 100}};

    /**
     * Zero-based level index: it selects the levelTable row in mode 0, and the stored board and
     * levelNames entry in mode 1.
     */
    private int level = 0;
    private boolean gameWon;
    /**
     * Set when the demo build finishes a mode 0 level; like gameWon, it freezes play until a key
     * opens the menu.
     */
    private boolean allLevelsDone;
    /**
     * Once true, showNextTip stops scanning for first-time tips for this level; initLevel clears
     * it again.
     */
    private boolean tipsChecked;
    /**
     * Score captured when a level starts; retries and the mode 1 reset key restore score to it.
     */
    private int levelStartScore;
    /**
     * Set after a successful scoring move; in mode 1 it gates the board-empty and no-moves checks
     * once everything has settled.
     */
    private boolean matchScored;
    /**
     * Set when an exploding type 3 cell finishes; from then on updateEffects also runs
     * updateCellAnimations(false) every frame.
     */
    private boolean explosionDone;
    /**
     * Multiplies mode 0 chain scores and the level bonus. It rises by one for every six special
     * chains and is capped at 9, with a 100000 point award each time the cap is hit.
     */
    private static int comboMultiplier;
    /**
     * Special chains counted toward the next multiplier step; drawGemCounters draws one marker per
     * count.
     */
    private static int comboCount = 0;
    /**
     * Count of special chains of each kind, indexed like pointValues by scoreLine's effect index;
     * the level tally pays these out.
     */
    private static int[] comboCounts = new int[10];
    /**
     * Bonus per special-chain kind, indexed by the effectIdx that scoreLine assigns, from 0 to 9;
     * the last four entries are never indexed there.
     */
    private static final int[] pointValues = {1000, 800, 5000, 6000, 7000, 8000, 9000, 10000, 1000, 1000, 0, 0, 0, 0};
    /**
     * Points still needed this level: it starts at 10000 + 3000 × level, and addScore lowers it by
     * every award.
     */
    private int goalScore;
    /**
     * Displayed copy of goalScore. update lowers it by 50 × (level + 1) per frame while it is
     * above goalScore, so the gauge drains smoothly, and the level ends once it drops below zero.
     */
    private int scoreRemaining;
    /**
     * Pixel height cropped off the goal gauge sprite; it equals scoreRemaining × gaugeMax /
     * gaugeBase.
     */
    private int gaugeValue;
    private int gaugeMax;
    private int gaugeBase;
    private int timeLeft;
    private int timeShown;
    /**
     * Holds the sprite sheet image only while drawGemCached copies pixels out of it.
     */
    private static Image tempImage;
    /**
     * Alpha-faded copies of cell backgrounds; cacheIds and cacheAlpha hold each slot's key and
     * cacheAge its staleness for replacement.
     */
    private static Image[] cachedImages = new Image[30];
    /**
     * Sprite region whose raw pixels are currently in argbPixels, so repeated fades of the same
     * type skip getRGB; -1 means none.
     */
    private int lastCachedId = -1;
    private int[] cacheAlpha = new int[30];
    private int[] cacheIds = new int[30];
    private int[] cacheAge = new int[30];
    private int[] pixelBuffer;
    private int[] argbPixels;
    /**
     * True while the end-of-level panel is up; update then only advances the tally and render
     * draws drawScorePanel.
     */
    private boolean scoringActive;
    /**
     * Time bonus for the finished level: timeLeft / 5 × comboMultiplier.
     */
    private int levelBonus;
    /**
     * Animated display value that counts up to levelBonus by 500 per frame.
     */
    private int scoreCounter;
    private int bonusTotal;
    /**
     * Tally stage: 0 counts up the time bonus, 1 to 10 step through comboCounts entries, and 100
     * means all totals are shown and awarded.
     */
    private int bonusStage;
    /**
     * Nodes visited by the last cluster search; findClusters stops early once it passes 1000 with
     * a match found.
     */
    private int searchCount = 0;
    /**
     * Pixel height of the text area inside the result box, sized for the lines it will hold.
     */
    private int panelHeight;
    /**
     * Set by the fire or confirm key during the tally to jump each stage straight to its end.
     */
    private boolean skipBonus;
    /**
     * Frames left before the tally's next stage: 15 per stage in mode 0, and 35 for the whole mode
     * 1 panel.
     */
    private int countdown;
    /**
     * Number of bonus lines already revealed; scoreGains and gemKinds hold each line's amount and
     * kind.
     */
    private int bonusCount;
    private int[] scoreGains = new int[10];
    private int[] gemKinds = new int[10];
    /**
     * Width of the bordered result box used by panels, menus and the level title.
     */
    private static int resultBoxWidth;
    private static int panelWidth;
    private static int padTop;
    private static int padBottom;
    /**
     * True when a mode 1 level failed; startNextLevel then keeps the level and restores
     * levelStartScore instead of advancing.
     */
    private boolean retrying;
    /**
     * Set by exploreCluster once a scoring path exists; cleared at the start of each search.
     */
    private boolean matchFound;
    /**
     * Remaining uses of the reshuffle key in mode 0; drawHintPanel draws this count.
     */
    private int hintsLeft;
    /**
     * Ensures the low-time graphic is erased from backBuffer only once per level.
     */
    private boolean warningShown;
    /**
     * Up to 30 bursts of up to 30 particles each. Per particle: [0] kind, with 0 meaning dead;
     * [1],[2] position in 16.16 fixed point; [3],[4] velocity; [5] is -1 for sprite animation ([6]
     * frame, [7] frame timer) or else an RGB red with [6],[7] green and blue; [8] life in frames;
     * [9] sprite offset or circle size.
     */
    private int[][][] particles = new int[30][30][10];
    private boolean[] particleActive = new boolean[30];
    /**
     * Settings per particle kind: [0],[1] x-velocity range; [2],[3] y-velocity range; [4]/[5]
     * per-frame damping ratio; [6] gravity; [9],[10] life range; [11] -1 for sprite mode; [12]
     * first frame; [13] extra frames; [14] frame delay; [15] -1 loops, 0 kills at the end;
     * [18],[19] size range; [20] particles per burst, capped at 30.
     */
    private int[][] particleConfig = {{196608, -196608, 196608, -196608, 40, 41, 13107, 1, 1, 40, 15, -1, 48, 0, 0, 0, 0, 1, 1, 3, 30},
            {0, 0, 0, 0, 40, 41, 0, 0, 0, 65536, 65536, -1, 34, 3, 2, 0, 0, 1, 0, 0, 1},
            {0, 0, 65536, 65536, 40, 41, 13107, 0, 0, 20, 10, -1, 38, 0, 0, 0, 0, 1, 0, 0, 1},
            {131072, -131072, 131072, -131072, 40, 41, 0, 0, 0, 30, 20, -1, 41, 0, 0, 0, 0, 1, 0, 3, 20},
            {0, 0, 0, 0, 40, 41, 0, 0, 0, 65536, 65536, -1, 60, 4, 2, 0, 0, 1, 0, 0, 1}};
    /**
     * Screen y of the status strip under the grid; gridOriginY is measured up from it.
     */
    private static final int statusY;
    /**
     * Spawn height for new falling tiles: one cell pitch above the top of the view.
     */
    private static final int hudTop;
    private static final int bottomY;
    private static final int rightX;
    /**
     * Pixel origin of grid cell (0,0); columnToX and rowToY step 13 pixels per cell from here.
     */
    private static final int gridOriginX;
    private static final int gridOriginY;
    private static final int titleX;
    /**
     * Up to 64 tiles in flight. Per tile: [0],[1] screen x and y; [2] gem value, with -1 marking a
     * free slot; [3] column; [4] target row; [5] distance fallen below the grid top; [6] cell
     * type; [7] cell state.
     */
    private int[][] movingTiles = new int[64][8];
    /**
     * Pixels a tile falls per frame, and also the number of frames a column's drop timer must
     * exceed before it may spawn again.
     */
    private int fallSpeed = 4;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] keyLabels;
    private StringBuffer[] statusTexts;
    private SpriteSheet spriteSheet;
    private SpriteSheet numberSheet;
    private AnimationPlayer mascotAnim;
    private AnimationData mascotData;
    private static Image[] buttonImages;
    private static AnimationData helpData;
    private static AnimationPlayer helpAnim;
    private static boolean helpPending;
    /**
     * Up to five digits of the floating score, each split into four quarter sprites. Per quarter:
     * [0],[1] position in 16.16; [2] digit, read from quarter 0 and -1 when unused; [3],[4]
     * velocity; [5] frames left; [6] scatter angle.
     */
    private int[][][] floatingTexts = new int[5][4][7];
    private int[][] board;
    private int[][] cellTypes;
    private int[][] cellStates;
    private int[][] loadedBoard;
    private int[][] loadedTypes;
    private int[][] loadedStates;
    /**
     * Cursor cell that preceded each chain step; moveCursor compares against the last entry to let
     * the player step back.
     */
    private int[][] chainPath = new int[63][2];
    /**
     * Base values of the chain in selection order, ended by -1; scoreLine reads up to the first
     * -1, and selectedTypes runs in parallel.
     */
    private int[] selectedValues = new int[64];
    private int[] selectedTypes = new int[64];
    /**
     * Frames since each column last spawned; spawnFlyingPiece only spawns when this exceeds
     * fallSpeed, then zeroes it.
     */
    private int[] dropTimers = new int[8];
    /**
     * Pending spawns per column in mode 0. removeCell adds one per removed cell and update keeps
     * spawning while the count is above 1.
     */
    private int[] dropCounts = new int[8];
    /**
     * Stack of {value, type, state} taken off the board by startAutoFill; dropNextPiece pops it
     * back in, last removed first.
     */
    private int[][] heldPieces;
    private int heldCount = 0;
    /**
     * Key-repeat counter: the cursor moves only when this is 0, so a held direction moves once
     * every 8 frames.
     */
    private int idleTicks = 0;
    /**
     * Pixels cropped off the top of the time bar sprite; it equals timeShown × timeBarHeight /
     * 50000.
     */
    private int timeBarOffset;
    private int timeBarHeight;
    /**
     * Cells filled or already falling in; the mode 0 fill phase ends once it reaches 64.
     */
    private int filledCells;
    private int cursorCol = 4;
    private int cursorRow = 4;
    /**
     * Index of the last entry in selectedValues; 0 means only the first cell is selected.
     */
    private int chainLength = 0;
    public int turnsLeft = 7;
    private int frameCount;
    /**
     * Frames of vertical jitter left; render alternates a one-pixel offset while it counts down.
     */
    private int shakeFrames;
    /**
     * Height of a digit's top and bottom quarter sprites in 16.16; floating digits are dropped
     * once they are that far above the view.
     */
    private int digitHeight;
    /**
     * False while the board is still filling; play input, goals and cursor drawing wait for it.
     */
    private boolean boardReady = false;
    /**
     * Makes the per-level goal and timer setup run once after the board is ready.
     */
    private boolean goalsSet = false;
    private boolean flyTextActive = false;
    private boolean flyTextRandomized = false;
    private boolean bestChainShown = false;
    private boolean refilling = false;
    /**
     * Recomputed every frame: true while any tile falls or a cell effect runs, which holds back
     * refills and mode 1 end checks.
     */
    private boolean anyCellMoving = false;
    private boolean refillPending = false;
    private byte gameMode;
    /**
     * 0 refills in a checkerboard and 1 in a spiral; spiralRow, spiralCol and spiralDir track the
     * spiral cursor, with directions 0 up, 1 down, 2 left and 3 right.
     */
    private int refillPattern = 0;
    private byte spiralRow = 0;
    private byte spiralCol = 0;
    private byte spiralDir = 3;
    /**
     * Set when mode 0 time runs out; update then waits up to 5 seconds or for a key before
     * openMenu, timed from restartTime.
     */
    public boolean restartPending = false;
    private long restartTime = 0L;
    /**
     * True while a special-cell tip opened by showNextTip is shown; it fixes the softkey label and
     * lets confirm close the panel.
     */
    private boolean specialTipShown;
    private boolean introTipShown;
    /**
     * Pixel offsets within the counter area for up to six combo markers.
     */
    private static final int[][] counterOffsets;
    private int bestChain = 0;
    /**
     * Cluster entries ({value, row, col}) of the best path found by the last search; render
     * sparkles over them.
     */
    private Vector bestChainCells;
    /**
     * Cells already on the current search path, so exploreCluster never revisits one within a
     * path.
     */
    private boolean[][] visited = new boolean[8][8];
    /**
     * True while the mascot's "flash" loop plays because displayed time is low; drawGauges draws
     * the mascot only then.
     */
    public boolean flashing;

    /**
     * Starts a session in the given mode; level is taken only for mode 1, and mode 0 always starts
     * at level 0. The static combo state is reset here because it outlives instances.
     */
    public GameScreen(int mode, int level) {
        gameMode = (byte) mode;
        if (gameMode == 1) {
            this.level = level;
        }
        comboCount = 0;
        comboMultiplier = 1;
    }

    /**
     * Resets per-level flags and arrays. In mode 1 it copies the stored board in; in mode 0 the
     * board starts empty and the fill phase in update drops pieces until 64 are placed. It also
     * repaints the HUD into backBuffer, and in mode 1 shows the level title for 1.2 seconds.
     */
    private void initLevel() {
        System.out.println("StartInit");
        boardReady = false;
        goalsSet = false;
        matchFound = false;
        turnsLeft = 7;
        filledCells = 0;
        paused = false;
        matchScored = false;
        gameWon = false;
        allLevelsDone = false;
        tipsChecked = false;

        // Setting the crop to the bar's full height starts the timer display empty;
        // updateScoreGauge recomputes it from timeShown once goals are set.
        timeBarOffset = timeBarHeight;
        gaugeValue = gaugeMax;
        board = new int[8][8];
        cellTypes = new int[8][8];
        cellStates = new int[8][8];

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                board[i][j] = -1;
                cellTypes[i][j] = -1;
                cellStates[i][j] = 0;
            }
        }

        // Frees every moving-tile slot; a slot is free when [2] is -1.
        for (int i = 0; i < 64; i++) {
            movingTiles[i][2] = -1;
        }

        // clearSelection scans board, so it must come after the arrays above are filled with -1.
        clearSelection();

        dropTimers = new int[8];
        if (gameMode == 1) {
            // When no board exists at that index, level steps back one, but the loaded arrays from
            // the last successful load are still copied below.
            if (!loadSavedLevel(level)) {
                level--;
            }

            // filledCells counts all 64 cells here, empty ones included, so the mode 0 fill check
            // never applies to puzzle boards.
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    board[i][j] = loadedBoard[i][j];
                    cellTypes[i][j] = loadedTypes[i][j];
                    cellStates[i][j] = loadedStates[i][j];
                    filledCells++;
                }
            }
        }

        // The tally counters are fresh per level, so bonuses never carry over.
        comboCounts = new int[10];
        scoreGains = new int[10];
        gemKinds = new int[10];
        bonusStage = 0;
        bonusCount = 0;
        hintsLeft = 3;
        // Rebuilds the HUD in backBuffer from the background image, then paintHeader draws key
        // labels, the level number and the score.
        backBuffer.drawImage(splashImage, 0, 0, 0);
        paintHeader(backBuffer);
        if (gameMode == 1) {
            textRenderer.clear();
            textBuffer.setLength(0);
            textBuffer.append(level + 1).append(". ");
            textBuffer.append(MainMenuCanvas.levelNames[level]);
            // Measures the wrapped title; lineCount then sets panelHeight, and top centres the box
            // the same way drawResultBox does.
            textRenderer.drawWrapped(canvas.graphics, textBuffer, viewX, viewY, resultBoxWidth);
            panelHeight = (textRenderer.height + 2) * textRenderer.lineCount;
            int boxHeight = panelHeight + padTop + padBottom;
            int top = (viewHeight >> 1) - (boxHeight >> 1);
            top += padTop + 1;
            canvas.graphics.drawImage(boardImage, viewX, viewY, 0);
            drawResultBox(canvas.graphics, panelHeight);
            // Draws centred at the view's middle column, wrapped to the result box width.
            drawText(canvas.graphics, textBuffer, viewX + (viewWidth >> 1), viewY + top, textRenderer, labelFont, true, resultBoxWidth, true);
            canvas.flushGraphics();

            try {
                Thread.sleep(1200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("Endinit");
    }

    private void showNextTip() {
        int row;
        int col;
        // Shows at most one first-time tip per call, in fixed priority order. Each tip flag is
        // cleared when shown, so it appears once per session of flags; when none applies,
        // tipsChecked ends the search for this level.
        if (!tipsChecked) {
            if (gameMode == 0) {
                // In mode 0 tips follow levelTable's special-type weights; column 3 is checked
                // twice, first for the tip on page 12 and then, after the others, for page 14.
                if (classicTips[0]) {
                    menuItem = 0;
                    introTipShown = true;
                    classicTips[0] = false;
                    pause();
                    menuOpen = true;
                    return;
                } else if (levelTable[level][3] != 0 && classicTips[1]) {
                    menuItem = 12;
                    specialTipShown = true;
                    classicTips[1] = false;
                    pause();
                    menuOpen = true;
                    return;
                } else if (levelTable[level][4] != 0 && classicTips[4]) {
                    menuItem = 15;
                    specialTipShown = true;
                    classicTips[4] = false;
                    pause();
                    menuOpen = true;
                    return;
                } else if (levelTable[level][5] != 0 && classicTips[5]) {
                    menuItem = 16;
                    specialTipShown = true;
                    classicTips[5] = false;
                    pause();
                    menuOpen = true;
                    return;
                } else if (levelTable[level][6] != 0 && classicTips[6]) {
                    menuItem = 17;
                    specialTipShown = true;
                    classicTips[6] = false;
                    pause();
                    menuOpen = true;
                    return;
                } else if (levelTable[level][3] != 0 && classicTips[3]) {
                    menuItem = 14;
                    specialTipShown = true;
                    classicTips[3] = false;
                    pause();
                    menuOpen = true;
                    return;
                } else {
                    tipsChecked = true;
                    return;
                }
            } else {
                // In mode 1 tips follow the cell types actually present on the loaded board; type
                // 1 also satisfies the tip for type 3.
                if (puzzleTips[0]) {
                    menuItem = 0;
                    introTipShown = true;
                    puzzleTips[0] = false;
                    pause();
                    menuOpen = true;
                    return;
                }

                // The row-major scan returns at the first cell whose type still has a pending tip,
                // so the top-left matching cell decides which tip comes first.
                for (row = 0; row < cellTypes.length; ++row) {
                    for (col = 0; col < cellTypes[row].length; ++col) {
                        if (cellTypes[row][col] == 1 && puzzleTips[1]) {
                            menuItem = 7;
                            specialTipShown = true;
                            puzzleTips[1] = false;
                            pause();
                            menuOpen = true;
                            return;
                        }

                        if (cellTypes[row][col] == 4 && puzzleTips[4]) {
                            menuItem = 10;
                            specialTipShown = true;
                            puzzleTips[4] = false;
                            pause();
                            menuOpen = true;
                            return;
                        } else if (cellTypes[row][col] == 5 && puzzleTips[5]) {
                            menuItem = 11;
                            specialTipShown = true;
                            puzzleTips[5] = false;
                            pause();
                            menuOpen = true;
                            return;
                        } else if (cellTypes[row][col] == 6 && puzzleTips[6]) {
                            menuItem = 12;
                            specialTipShown = true;
                            puzzleTips[6] = false;
                            pause();
                            menuOpen = true;
                            return;
                        } else if ((cellTypes[row][col] == 3 || cellTypes[row][col] == 1) && puzzleTips[3]) {
                            menuItem = 9;
                            specialTipShown = true;
                            puzzleTips[3] = false;
                            pause();
                            menuOpen = true;
                            return;
                        } else if (cellTypes[row][col] == 2 && puzzleTips[2]) {
                            menuItem = 8;
                            specialTipShown = true;
                            puzzleTips[2] = false;
                            pause();
                            menuOpen = true;
                            return;
                        }
                    }
                }

                tipsChecked = true;
            }
        }
    }

    /**
     * Per-frame step. While play is live it handles menu, tally or gameplay, each exclusive of the
     * others. After a timeout, a win or the demo end, it only waits for the input that opens the
     * menu.
     */
    public final void update() {

        System.out.println("update!");

        if (!restartPending && !gameWon && !allLevelsDone) {
            // A move is allowed on the first frame a direction is held and then every 8th frame,
            // because idleTicks cycles 1 to 7 and back to 0.
            boolean canMove = idleTicks == 0;
            boolean rightHeld = isDown(ScreenCanvas.RIGHT_PRESSED);
            boolean leftHeld = isDown(ScreenCanvas.LEFT_PRESSED);
            boolean downHeld = isDown(ScreenCanvas.DOWN_PRESSED);
            boolean upHeld = isDown(ScreenCanvas.UP_PRESSED);
            boolean firePressed = wasPressed(ScreenCanvas.FIRE_PRESSED);
            boolean menuPressed = wasPressed(ScreenCanvas.SOFT_RIGHT);
            boolean confirmPressed = wasPressed(ScreenCanvas.SOFT_LEFT);
            boolean actionPressed = wasPressed(ScreenCanvas.STAR);
            boolean searchPressed = wasPressed(ScreenCanvas.POUND);

            if (rightHeld || leftHeld || upHeld || downHeld) {
                ++idleTicks;
                if (idleTicks >= 8) {
                    idleTicks = 0;
                }
            } else {
                idleTicks = 0;
            }

            // The STAR key restarts a mode 1 board from its stored layout and restores the score
            // the level began with.
            if (actionPressed && gameMode == 1) {
                score = levelStartScore;
                initLevel();
            }

            if (paused) {
                handleMenuInput(firePressed);
            } else if (scoringActive) {
                if (gameMode == 0) {
                    if (bonusStage == 0) {
                        // Stage 0 counts the time bonus up by 500 per frame, clamped to
                        // levelBonus; e.g. a 1200 bonus shows 500, 1000, then 1200.
                        if (levelBonus > scoreCounter) {
                            scoreCounter += 500;
                            if (scoreCounter > levelBonus) {
                                scoreCounter = levelBonus;
                            }
                        }

                        // Once the count is done, the stage holds for countdown frames; skipBonus
                        // bypasses both the count and the hold.
                        if (scoreCounter >= levelBonus || skipBonus) {
                            --countdown;
                            if (countdown <= 0 || skipBonus) {
                                scoreCounter = levelBonus;
                                countdown = 15;
                                bonusStage = 1;
                            }
                        }
                    } else if (bonusStage < 100) {
                        // Kinds with zero count are skipped without waiting, so only earned
                        // bonuses get a line and a 15-frame delay.
                        if (comboCounts[bonusStage - 1] == 0) {
                            ++bonusStage;
                        } else {
                            --countdown;
                            if (countdown <= 0 || skipBonus) {
                                // Line amount is count × pointValues × comboMultiplier; e.g. two
                                // kind-2 chains at multiplier 2 give 2 × 5000 × 2 = 20000.
                                scoreGains[bonusCount] = comboCounts[bonusStage - 1] * pointValues[bonusStage - 1] * comboMultiplier;
                                gemKinds[bonusCount] = bonusStage - 1;
                                ++bonusStage;
                                ++bonusCount;
                                countdown = 15;
                            }
                        }

                        // After the last kind, the whole bonus is recomputed from comboCounts
                        // rather than summed from the shown lines, added to levelBonus and awarded
                        // once; stage 100 stops further passes.
                        if (bonusStage > comboCounts.length) {
                            bonusStage = 100;
                            int total = 0;

                            for (int i = 0; i < comboCounts.length; ++i) {
                                total += comboCounts[i] * pointValues[i] * comboMultiplier;
                            }

                            bonusTotal = total + levelBonus;
                            addScore(bonusTotal);
                        }
                    }

                    // The first press during the tally only speeds it up; a press after stage 100
                    // closes the panel and starts the next level.
                    if (firePressed || confirmPressed) {
                        if (bonusStage != 100) {
                            skipBonus = true;
                            return;
                        }

                        scoringActive = false;
                        initLevel();
                        return;
                    }
                } else {
                    // Mode 1 shows no itemised tally; the panel closes by itself after its
                    // 35-frame countdown.
                    --countdown;
                    if (countdown <= 0) {
                        scoringActive = false;
                        initLevel();
                        return;
                    }
                }
            } else {
                // Tips may pause the game here, before any play input is read this frame.
                showNextTip();
                if (menuPressed) {
                    pause();
                }

                // Mode 1 boards are complete on load, so they are only painted; mode 0 drops a row
                // of eight pieces whenever column 0's timer allows, until 64 cells are placed.
                if (!boardReady) {
                    if (gameMode == 1) {
                        turnsLeft = 7;

                        for (int row = 0; row < 8; ++row) {
                            for (int col = 0; col < 8; ++col) {
                                redrawCell(row, col);
                            }
                        }

                        boardReady = true;
                    } else {
                        if (dropTimers[0] > fallSpeed) {
                            dropNewPieces();
                        }

                        if (filledCells >= 64) {
                            boardReady = true;
                        }
                    }
                } else {
                    // Goal setup waits for a ready board so the timer does not run during the
                    // fill; e.g. level 2 needs 10000 + 2 × 3000 = 16000 points.
                    if (!goalsSet) {
                        goalScore = 10000 + level * 3000;
                        scoreRemaining = goalScore;
                        gaugeBase = goalScore;
                        timeLeft = 50000;
                        timeShown = timeLeft;
                        goalsSet = true;
                    }

                    if (gameMode == 0) {
                        // STAR reshuffles via useHint and POUND runs a paid search for the best
                        // chain; neither runs in mode 1, where STAR resets the board instead.
                        if (actionPressed) {
                            useHint();
                        }

                        if (searchPressed && !bestChainShown && boardReady) {
                            findClusters();
                        }
                    }

                    // Only one direction is handled per move tick, in the order left, right, up,
                    // down.
                    if (leftHeld && canMove) {
                        moveCursor((byte) 2);
                    } else if (rightHeld && canMove) {
                        moveCursor((byte) 3);
                    } else if (upHeld && canMove) {
                        moveCursor((byte) 0);
                    } else if (downHeld && canMove) {
                        moveCursor((byte) 1);
                    }

                    if (firePressed) {
                        // The first press starts a chain on the cursor cell, provided it holds a
                        // value and is neither type 6 nor type 4 in state 1; +100 marks it
                        // selected for drawing and for clearOverflowCells.
                        if (selectedValues[0] == -1) {
                            int value = board[cursorRow][cursorCol];
                            int type = cellTypes[cursorRow][cursorCol];
                            int state = cellStates[cursorRow][cursorCol];
                            if (value > 0 && (type != 4 || state != 1) && type != 6) {
                                selectedValues[0] = baseGemValue(value);
                                selectedTypes[0] = type;
                                board[cursorRow][cursorCol] += 100;
                                redrawCell(cursorRow, cursorCol);
                            }
                        } else {
                            // The second press scores the chain as it stands; a chain that does
                            // not score is just released by clearSelection.
                            int points = scoreLine(selectedValues, selectedTypes, true);
                            if (points != 0) {
                                if (gameMode == 0) {
                                    // Six special chains raise the multiplier; past 9 the
                                    // multiplier stays at 9 and each further step awards 100000
                                    // instead.
                                    if (comboCount >= 6) {
                                        comboCount = 0;
                                        ++comboMultiplier;
                                    }

                                    if (comboMultiplier > 9) {
                                        comboMultiplier = 9;
                                        addScore(100000);
                                    }
                                }

                                matchScored = true;
                                // The floating number starts at the cursor, which is the last cell
                                // of the chain.
                                showFloatingNumber(points, columnToX(cursorCol), rowToY(cursorRow));
                                resetSelectionEffects();
                                addScore(points);
                                // Removes every selected cell: they all hold board values of 100
                                // or more, above the limit of 9.
                                clearOverflowCells();
                                if (matchScored && boardReady) {
                                    // A scoring move advances every special cell's step-based
                                    // behaviour once.
                                    updateCellAnimations(true);
                                }
                            }

                            clearSelection();
                        }
                    }
                }

                anyCellMoving = false;

                // Moving tiles fall fallSpeed pixels per frame; landing is decided later in
                // updateFallingPieces.
                int tile = 64;
                while (--tile >= 0) {
                    if (movingTiles[tile][2] != -1) {
                        anyCellMoving = true;
                        movingTiles[tile][1] += fallSpeed;
                    }
                }

                // Idle-time checks, such as bombs reaching the bottom row or the type 6 neighbour
                // test, run only when nothing is in flight.
                if (!anyCellMoving && boardReady) {
                    updateCellAnimations(false);
                }

                int col = 8;
                while (--col >= 0) {
                    if (gameMode == 0) {
                        ++dropTimers[col];
                        // Keeps spawning for columns that lost several cells. E.g. removing three
                        // cells at once: the first spawns and leaves the count at 1, the next two
                        // raise it to 3, and later frames spawn two more as the timer allows,
                        // until the count falls back to 1.
                        if (dropCounts[col] > 1) {
                            spawnPiece(col);
                        }
                    }

                    // Gravity for settled cells: any cell above an empty one starts falling,
                    // unless the cell above is type 2, which stays put. This is skipped during an
                    // auto-fill, which places cells directly.
                    if (!refilling) {
                        int row = 8;
                        while (--row > 0) {
                            if (board[row][col] == -1 && cellTypes[row - 1][col] != 2 && row > 0 && board[row - 1][col] > -1) {
                                dropCell(row - 1, col);
                                anyCellMoving = true;
                            }
                        }
                    }
                }

                updateFloatingNumbers();
                if (gameMode == 0) {
                    updateScoreGauge();
                    if (goalsSet) {
                        // Drains the shown remaining score toward the real goalScore in steps; the
                        // level is cleared once the shown value drops below zero.
                        if (scoreRemaining > goalScore) {
                            scoreRemaining -= 50 * (level + 1);
                        }

                        if (gaugeBase != 0) {
                            // E.g. gaugeMax 40, scoreRemaining 8000 and gaugeBase 16000 give 20
                            // pixels cropped, so half the gauge is drawn.
                            gaugeValue = scoreRemaining * gaugeMax / gaugeBase;
                        }

                        if (scoreRemaining < 0) {
                            finishLevel(true);
                            return;
                        }
                    }
                }

                if (!refilling) {
                    updateEffects();
                }

                // Mode 1 ends only after a scoring move has fully settled: an empty board clears
                // the level, and no scoring path left fails it.
                if (gameMode == 1 && matchScored && !anyCellMoving && selectedValues[0] == -1) {
                    if (isBoardEmpty()) {
                        finishLevel(true);
                        return;
                    }

                    if (!hasMovesLeft()) {
                        finishLevel(false);
                        return;
                    }
                }

                // A requested reshuffle starts only once nothing is moving; the pattern is chosen
                // at random between checkerboard and spiral.
                if (refillPending && !anyCellMoving) {
                    startAutoFill(randomInt(2));
                    refillPending = false;
                }

                if (refilling) {
                    dropNextPiece();
                }

                spawnEffects();
                updateParticles();
                updateFallingPieces();
                ++frameCount;
            }
            return;
        }

        if (!gameWon && !allLevelsDone) {
            // After a timeout, the menu opens after 5 seconds or on fire or confirm; after a win
            // or the demo end, only a key press opens it.
            if (System.currentTimeMillis() - restartTime >= 5000L || wasPressed(ScreenCanvas.FIRE_PRESSED) || wasPressed(ScreenCanvas.SOFT_LEFT)) {
                openMenu();
            }
        } else if (wasPressed(ScreenCanvas.FIRE_PRESSED) || wasPressed(ScreenCanvas.SOFT_LEFT)) {
            openMenu();
        }
    }


    private void dropNextPiece() {

        int row;
        int col;
        // Every second frame, the checkerboard refill puts one held piece into the first empty
        // cell scanning from the top-left and another into the first from the bottom-right.
        // refilling stays true only while such cells are found.
        if (refillPattern == 0 && frameCount % 2 == 0) {
            refilling = false;

            topDown:
            for (row = 0; row < 8; ++row) {
                for (col = 0; col < 8; ++col) {
                    if (board[row][col] == -1) {
                        if (heldCount >= 0 && heldPieces != null) {
                            --heldCount;
                            board[row][col] = heldPieces[heldCount][0];
                            cellTypes[row][col] = heldPieces[heldCount][1];
                            cellStates[row][col] = heldPieces[heldCount][2];
                        } else {
                            board[row][col] = -1;
                        }

                        redrawCell(row, col);
                        refilling = true;
                        break topDown;
                    }
                }
            }

            bottomUp:
            for (row = 8; --row >= 0; ) {
                for (col = 8; --col >= 0; ) {
                    if (board[row][col] == -1) {
                        if (heldCount >= 0 && heldPieces != null) {
                            --heldCount;
                            board[row][col] = heldPieces[heldCount][0];
                            cellTypes[row][col] = heldPieces[heldCount][1];
                            cellStates[row][col] = heldPieces[heldCount][2];
                        } else {
                            board[row][col] = -1;
                        }

                        redrawCell(row, col);
                        refilling = true;
                        break bottomUp;
                    }
                }
            }
        } else if (refillPattern == 1) {
            // The spiral refill fills the cell under the spiral cursor, then steps on while the
            // next cell in its direction is empty, else turns clockwise (right, down, left, up).
            // Landing on a non-empty cell ends the refill.
            if (board[spiralRow][spiralCol] == -1) {
                if (heldCount >= 0 && heldPieces != null) {
                    --heldCount;
                    board[spiralRow][spiralCol] = heldPieces[heldCount][0];
                    cellTypes[spiralRow][spiralCol] = heldPieces[heldCount][1];
                    cellStates[spiralRow][spiralCol] = heldPieces[heldCount][2];
                } else {
                    board[spiralRow][spiralCol] = -1;
                }

                redrawCell(spiralRow, spiralCol);
            } else {
                refilling = false;
            }

            switch (spiralDir) {
                case 0:
                    if (spiralRow - 1 >= 0 && board[spiralRow - 1][spiralCol] == -1) {
                        --spiralRow;
                    } else {
                        spiralDir = 3;
                        ++spiralCol;
                    }
                    break;
                case 1:
                    if (spiralRow + 1 <= 7 && board[spiralRow + 1][spiralCol] == -1) {
                        ++spiralRow;
                    } else {
                        spiralDir = 2;
                        --spiralCol;
                    }
                    break;
                case 2:
                    if (spiralCol - 1 >= 0 && board[spiralRow][spiralCol - 1] == -1) {
                        --spiralCol;
                    } else {
                        spiralDir = 0;
                        --spiralRow;
                    }
                    break;
                case 3:
                    if (spiralCol + 1 <= 7 && board[spiralRow][spiralCol + 1] == -1) {
                        ++spiralCol;
                    } else {
                        spiralDir = 1;
                        ++spiralRow;
                    }
                    break;
                default:
                    break;
            }
        }

        // Drops the stack once a refill ends, so startAutoFill always starts a fresh one.
        if (!refilling) {
            heldPieces = null;
        }

    }

    /**
     * Queues a reshuffle unless one is running or queued; hintsLeft is decremented and the hint
     * panel repainted on every accepted press.
     */
    private void useHint() {
        if (!refilling && !refillPending) {
            if (hintsLeft > 0) {
                refillPending = true;
            }

            --hintsLeft;
            drawHintPanel(backBuffer);
            paused = false;
        }
    }

    /**
     * Cells whose value is 0, such as the remains of a finished type 1 cell, count as empty here.
     */
    private boolean isBoardEmpty() {

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                if (board[row][col] > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Mode 1 runs the same path search that mode 0 uses for the best-chain display; it returns at
     * the first scoring path.
     */
    private boolean hasMovesLeft() {
        return findClusters();
    }

    private void clearOverflowCells() {
        // Six frames of shake accompany every cleared chain.
        shakeFrames = 6;

        int row = 8;
        while (--row >= 0) {
            int col = 8;
            while (--col >= 0) {
                if (board[row][col] > 9) {
                    removeCell(row, col, true);
                }
            }
        }

    }

    /**
     * Pushes a cell's value, type and state onto heldPieces before startAutoFill removes it; empty
     * cells are not pushed.
     */
    private void holdPiece(int row, int col) {
        if (board[row][col] == -1) {
            return;
        }
        heldPieces[heldCount][0] = board[row][col];
        heldPieces[heldCount][1] = cellTypes[row][col];
        heldPieces[heldCount][2] = cellStates[row][col];
        ++heldCount;
    }

    /**
     * Only in mode 0 and not mid-refill: it lifts cells off the board into heldPieces in a set
     * pattern, and dropNextPiece then puts them back frame by frame. Pattern 1 returns before any
     * removal, so that pattern only refills.
     */
    private void startAutoFill(int type) {
        if (gameMode == 0 && !refilling) {
            clearSelection();
            resetSelectionEffects();
            bestChainShown = false;
            refilling = true;
            refillPattern = type;
            heldCount = 0;
            heldPieces = new int[64][3];
            if (refillPattern == 0) {
                // parity drops by one per row and rises by one per column, so the removed cells
                // alternate like a checkerboard. Row 7 removes columns 6, 4, 2 and 0 (Java's -1 %
                // 2 is -1, not 0), and row 6 removes 7, 5, 3 and 1.
                int parity = 0;

                int row = 8;
                while (--row >= 0) {
                    --parity;

                    int col = 8;
                    while (--col >= 0) {
                        if (parity % 2 == 0) {
                            holdPiece(row, col);
                            removeCell(row, col, false);
                        }

                        ++parity;
                    }
                }

                return;
            }

            if (refillPattern == 1) {
                spiralRow = 0;
                spiralCol = 0;
                spiralDir = 3;
                int row = 0;
                int col = 0;
                int maxCol = 7;

                // clears the board in an inward spiral
                for (int maxRow = 7; maxRow > 0 && maxCol > 0; maxRow--) {
                    for (; col <= maxCol; col++) {
                        holdPiece(row, col);
                        removeCell(row, col, false);
                    }

                    maxCol--;
                    col--;

                    for (; row <= maxRow; row++) {
                        holdPiece(row, col);
                        removeCell(row, col, false);
                    }

                    maxRow--;
                    row--;

                    for (; col > 7 - maxCol; col--) {
                        holdPiece(row, col);
                        removeCell(row, col, false);
                    }

                    maxCol--;

                    for (; row > 8 - maxRow; row--) {
                        holdPiece(row, col);
                        removeCell(row, col, false);
                    }
                }
            }
        }

    }

    /**
     * Empties the chain arrays and removes the +100 mark from every selected cell, repainting
     * them.
     */
    private void clearSelection() {
        int i = selectedValues.length;
        while (--i >= 0) {
            selectedValues[i] = -1;
            selectedTypes[i] = -1;
        }

        int row = 8;
        while (--row >= 0) {
            int col = 8;
            while (--col >= 0) {
                if (board[row][col] >= 100) {
                    board[row][col] -= 100;
                    redrawCell(row, col);
                }
            }
        }

        chainLength = 0;
    }

    /**
     * Directions are 0 up, 1 down, 2 left and 3 right. The cursor wraps at an edge only when no
     * chain is being built; during a chain it stops there.
     */
    private void moveCursor(byte direction) {
        int oldRow = cursorRow;
        int oldCol = cursorCol;
        switch (direction) {
            case 0:
                if (cursorRow > 0) {
                    --cursorRow;
                } else {
                    if (selectedValues[0] != -1) {
                        return;
                    }

                    cursorRow = 7;
                }
                break;
            case 1:
                if (cursorRow < 7) {
                    ++cursorRow;
                } else {
                    if (selectedValues[0] != -1) {
                        return;
                    }

                    cursorRow = 0;
                }
                break;
            case 2:
                if (cursorCol > 0) {
                    --cursorCol;
                } else {
                    if (selectedValues[0] != -1) {
                        return;
                    }

                    cursorCol = 7;
                }
                break;
            case 3:
                if (cursorCol < 7) {
                    ++cursorCol;
                } else {
                    if (selectedValues[0] != -1) {
                        return;
                    }

                    cursorCol = 0;
                }
                break;
            default:
                break;
        }

        // With no chain started the cursor may rest on an empty cell; during a chain such a step
        // is undone.
        if (board[cursorRow][cursorCol] <= 0) {
            if (selectedValues[0] == -1) {
                return;
            }

            cursorRow = oldRow;
            cursorCol = oldCol;
        }

        // Stepping onto a selected cell is allowed only onto the chain's previous position, and it
        // removes the last link; any other selected cell blocks the move.
        if (board[cursorRow][cursorCol] >= 100) {
            if (chainLength > 0 && chainPath[chainLength - 1][0] == cursorRow && chainPath[chainLength - 1][1] == cursorCol) {
                board[oldRow][oldCol] -= 100;
                redrawCell(oldRow, oldCol);
                selectedValues[chainLength] = -1;
                selectedTypes[chainLength] = -1;
                --chainLength;
            } else {
                cursorRow = oldRow;
                cursorCol = oldCol;
            }

        } else {
            int cellType = cellTypes[cursorRow][cursorCol];
            int cellState = cellStates[cursorRow][cursorCol];
            // During a chain, type 6 cells and type 4 cells in state 1 cannot be entered.
            if (selectedValues[0] >= 0 && (cellType == 4 && cellState == 1 || cellType == 6)) {
                cursorRow = oldRow;
                cursorCol = oldCol;
            } else {
                if (selectedValues[0] >= 0) {
                    // Keeps the last selectedValues entry free for the -1 that ends the chain for
                    // scoreLine.
                    if (chainLength >= selectedValues.length - 1) {
                        cursorRow = oldRow;
                        cursorCol = oldCol;
                        return;
                    }

                    ++chainLength;
                    selectedValues[chainLength] = baseGemValue(board[cursorRow][cursorCol]);
                    selectedTypes[chainLength] = cellTypes[cursorRow][cursorCol];
                    chainPath[chainLength - 1][0] = oldRow;
                    chainPath[chainLength - 1][1] = oldCol;
                    board[cursorRow][cursorCol] += 100;
                    redrawCell(cursorRow, cursorCol);
                    // From the third link on, a link that makes the chain unscoreable is rolled
                    // back at once, so the chain is always a valid arithmetic or geometric run.
                    if (chainLength > 1 && scoreLine(selectedValues, selectedTypes, false) == 0) {
                        board[cursorRow][cursorCol] -= 100;
                        redrawCell(cursorRow, cursorCol);
                        selectedValues[chainLength] = -1;
                        selectedTypes[chainLength] = -1;
                        --chainLength;
                        cursorRow = oldRow;
                        cursorCol = oldCol;
                    }
                }

            }
        }
    }

    /**
     * Strips the selection mark and the 10 offset: 107 gives 7, and 115 first gives 15 and then 5.
     */
    private static int baseGemValue(int value) {
        if (value > 100) {
            value -= 100;
        }

        if (value > 10) {
            value -= 10;
        }

        return value;
    }

    private boolean loadSavedLevel(int index) {

        // Each threshold skips one stored board, so later indexes shift: index 50 passes 34 (51)
        // and 50 (52) but not 58, and reads board 52 at offset 64 × 52 = 3328.
        if (index >= 34) {
            ++index;
        }

        if (index >= 50) {
            ++index;
        }

        if (index >= 58) {
            ++index;
        }

        InputStream in = this.getClass().getResourceAsStream("/ld");
        DataInputStream data = new DataInputStream(in);
        byte[][] tempBoard = new byte[8][8];
        try {
            // Header: one byte skipped, then a count byte where count + 2 boards are readable.
            data.readByte();
            int numLevels = data.readByte() + 2;
            if (index >= numLevels) {
                data.close();
                return false;
            }

            int offset = 64 * index;
            data.skipBytes(offset);

            for (int i = 0; i < 8; ++i) {
                for (int j = 0; j < 8; ++j) {
                    tempBoard[i][j] = data.readByte();
                }
            }

            data.close();
        } catch (Exception e) {
            // Any read error is reported as a missing level, and the previous loaded arrays stay
            // as they were.
            return false;
        }

        loadedBoard = new int[8][8];
        loadedTypes = new int[8][8];
        loadedStates = new int[8][8];

        // the file stores the board transposed; each byte packs type (bits 0-2), value (bits 3-6) and state (bit 7)
        int row = 8;
        while (--row >= 0) {
            int col = 8;
            while (--col >= 0) {
                // A stored -1 marks an empty cell; the byte is signed, which is why the value and
                // state fields are shifted with >>> and masked after widening.
                if (tempBoard[col][row] == -1) {
                    loadedBoard[row][col] = -1;
                    loadedTypes[row][col] = -1;
                    loadedStates[row][col] = 0;
                    continue;
                }
                // E.g. bits 1 0101 010 give type 2, value 5 and state 1.
                loadedTypes[row][col] = tempBoard[col][row] & 7;
                loadedBoard[row][col] = tempBoard[col][row] >>> 3 & 15;
                loadedStates[row][col] = tempBoard[col][row] >>> 7 & 1;
            }
        }
        return true;
    }

    private void dropNewPieces() {
        if (filledCells < 64) {
            for (int col = 8; --col >= 0; ) {
                if (gameMode == 0) {
                    // The yOffset of col × 4 pixels staggers the spawn height per column, so the
                    // row of new pieces lands column by column.
                    spawnPieceAt(col, pickRandomGem(), randomPieceState(), col << 2);
                } else if (gameMode == 1) {
                }
            }

            if (gameMode == 1) {
                --turnsLeft;
            }
        }
    }

    /**
     * Mode 0 checks the level's gem mask, e.g. mask 15 with gem 3: 1 << 2 = 4 and 4 & 15 ≠ 0, so
     * gem 3 is allowed. Mode 1 allows all nine values.
     */
    private boolean isGemAllowed(int gem) {
        if (gameMode == 0) {
            if ((levelTable[level][0] & 1 << gem - 1) != 0) {
                return true;
            }
            return false;
        }
        if ((511 & 1 << gem - 1) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Picks a cell type by weight. With weights 100, 100, 100, 100 the total is 400, and a roll of
     * 150 is past the first 100 but under 200, so type 4 is chosen. With a total of 0 the result
     * is always plain type 0.
     */
    private int randomPieceState() {

        int sum1 = levelTable[level][3];
        int sum2 = sum1 + levelTable[level][4];
        int sum3 = sum2 + levelTable[level][5];
        int total = sum3 + levelTable[level][6];
        int result;
        if (total > 0 && randomInt(100) >= levelTable[level][1]) {
            int roll = randomInt(total);
            if (roll < sum1) {
                result = 1;
            } else if (roll < sum2) {
                result = 4;
            } else if (roll < sum3) {
                result = 5;
            } else {
                result = 6;
            }
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Collects the allowed values from 1 to 9 and picks one uniformly; gems has room for all nine.
     */
    private int pickRandomGem() {
        int count = 0;
        int[] gems = new int[10];

        for (int gem = 1; gem <= 9; ++gem) {
            if (isGemAllowed(gem)) {
                gems[count++] = gem;
            }
        }

        return gems[randomInt(count)];
    }

    private void spawnPiece(int col) {
        spawnPieceAt(col, pickRandomGem(), randomPieceState(), 0);
    }

    private void spawnPieceAt(int col, int value, int type, int yOffset) {
        spawnFlyingPiece(col, value, type, -1, yOffset);
    }

    /**
     * Launches a tile into the first free slot only when the column's timer has passed fallSpeed,
     * and resets that timer. filledCells counts the tile at launch, not on landing.
     */
    private void spawnFlyingPiece(int col, int gem, int type, int extra, int yOffset) {
        if (dropTimers[col] > fallSpeed) {
            dropTimers[col] = 0;
            ++filledCells;
            int slot;
            for (slot = 0; slot < 64; ++slot) {
                if (movingTiles[slot][2] == -1) {
                    break;
                }
            }

            movingTiles[slot][2] = gem;
            movingTiles[slot][6] = type;
            // A new type 4 tile with no given state starts in a random state of 0 or 1; other
            // types start at 0.
            if (movingTiles[slot][6] == 4 && extra == -1) {
                movingTiles[slot][7] = randomInt(2);
            } else if (extra == -1) {
                movingTiles[slot][7] = 0;
            } else {
                movingTiles[slot][7] = extra;
            }

            movingTiles[slot][0] = columnToX(col);
            movingTiles[slot][1] = hudTop - yOffset;
            movingTiles[slot][3] = col;
            movingTiles[slot][5] = 0;
            // Each successful spawn consumes one pending spawn for the column.
            if (dropCounts[col] > 0) {
                --dropCounts[col];
            }

        }
    }

    /**
     * Turns a settled cell into a falling tile and empties the cell. [5] is preset to the row
     * below, e.g. row 3 gives 39 + 13 = 52, so the tile's target row is 4 from the start.
     */
    private void dropCell(int row, int col) {
        int slot;
        for (slot = 0; slot < 64; ++slot) {
            if (movingTiles[slot][2] == -1) {
                movingTiles[slot][2] = board[row][col];
                movingTiles[slot][6] = cellTypes[row][col];
                movingTiles[slot][7] = cellStates[row][col];
                break;
            }
        }

        board[row][col] = -1;
        cellTypes[row][col] = -1;
        cellStates[row][col] = 0;
        redrawCell(row, col);
        movingTiles[slot][0] = columnToX(col);
        movingTiles[slot][1] = rowToY(row);
        movingTiles[slot][3] = col;
        movingTiles[slot][5] = movingTiles[slot][1] + 13 - gridOriginY;
    }

    /**
     * Draws the per-mode footer, namely the hint panel and key label in mode 0 or the reset label
     * in mode 1. It then redraws the level number and score, since addScore(0) repaints the score
     * without changing it.
     */
    private void paintHeader(Graphics g) {
        if (gameMode == 0) {
            drawHintPanel(g);
            textBuffer.setLength(0);
            textBuffer.append(keyLabels[1]);
            menuFont.draw(g, textBuffer, 102, 125, Graphics.TOP | Graphics.HCENTER);
            spriteSheet.drawRegion(g, 65, 66, 127);
        } else if (gameMode == 1) {
            textBuffer.setLength(0);
            textBuffer.append(keyLabels[2]);
            drawText(g, textBuffer, titleX, 124, Graphics.TOP | Graphics.HCENTER, textRenderer, labelFont, true);
        }

        drawLevelLabel();
        addScore(0);
    }

    private void drawGemImage(Graphics g, int value, int type, int state, int x, int y) {
        drawGemWithLabel(g, value, type, state, x, y, true);
    }

    /**
     * Cell background regions are 0 to 6 by type and 7 + type when selected; value labels use
     * regions 14 + value, or 24 + value for type 4. A type 4 cell in state 0 uses the plain
     * background.
     */
    private void drawGemWithLabel(Graphics g, int value, int type, int state, int x, int y, boolean label) {

        int selected = 0;
        if (value >= 100) {
            value -= 100;
            selected = 1;
        }

        int spriteBase = 14;
        if (type == 4) {
            spriteBase = 24;
            if (state == 0) {
                type = 0;
            }
        }

        if (selected != 0) {
            spriteSheet.drawRegion(g, 7 + type, x, y);
        } else {
            spriteSheet.drawRegion(g, type, x, y);
        }

        if (label) {
            // Centres the label in the 11-pixel cell: e.g. a 5-pixel label gives x + 5 - 2 + 1 = x
            // + 4.
            int lx = x + (5 - (spriteSheet.getRegionWidth(spriteBase + value) >> 1) + 1);
            int ly = y + (5 - (spriteSheet.getRegionHeight(spriteBase + value) >> 1));
            spriteSheet.drawRegion(g, value + spriteBase, lx, ly);
        }

    }

    private void drawGemFading(Graphics g, int value, int type, int state, int x, int y, int alpha) {
        drawGemCached(g, value, type, state, x, y, true, alpha);
    }

    /**
     * Draws a cell background at the given alpha through a 30-slot cache keyed by type and alpha;
     * on a miss the stalest slot is rebuilt. Only the label is drawn at full opacity.
     */
    private void drawGemCached(Graphics g, int value, int type, int state, int x, int y, boolean label, int alpha) {

        int slot = 0;
        int oldestSlot = 0;
        int oldestAge = -1;
        int createNew = 1;

        for (int i = 0; i < cacheAlpha.length; ++i) {
            // Ages are bumped only for slots scanned before a hit, so a hit does not age the slots
            // after it.
            ++cacheAge[i];
            if (type == cacheIds[i] && alpha == cacheAlpha[i]) {
                slot = i;
                createNew = 0;
                break;
            }

            if (cacheAge[i] > oldestAge) {
                oldestAge = cacheAge[i];
                oldestSlot = i;
            }
        }

        if (createNew != 0) {
            slot = oldestSlot;
        }

        cacheAge[slot] = 0;
        if (createNew != 0 || cachedImages[slot] == null) {
            // Re-reads raw pixels only when a different region is needed than the one already in
            // argbPixels.
            if (type != lastCachedId || lastCachedId == -1) {
                tempImage = spriteSheet.image;
                argbPixels = new int[spriteSheet.getRegionWidth(type) * spriteSheet.getRegionHeight(type)];
                tempImage.getRGB(argbPixels, 0, spriteSheet.getRegionWidth(type), spriteSheet.getRegionX(type), spriteSheet.getRegionY(type),
                        spriteSheet.getRegionWidth(type), spriteSheet.getRegionHeight(type));
                lastCachedId = type;
                tempImage = null;
            }

            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 255) {
                alpha = 255;
            }

            if (cachedImages[slot] != null) {
                cachedImages[slot] = null;
            }

            pixelBuffer = withAlpha(argbPixels, alpha);
            cachedImages[slot] = Image.createRGBImage(pixelBuffer, spriteSheet.getRegionWidth(type), spriteSheet.getRegionHeight(type), true);
            cacheIds[slot] = type;
            cacheAlpha[slot] = alpha;
        }

        if (value >= 100) {
            value -= 100;
        }

        int spriteBase = 14;
        if (type == 4) {
            spriteBase = 24;
        }

        g.drawImage(cachedImages[slot], x, y, 0);
        if (label) {
            int lx = x + (5 - (spriteSheet.getRegionWidth(spriteBase + value) >> 1) + 1);
            int ly = y + (5 - (spriteSheet.getRegionHeight(spriteBase + value) >> 1));
            spriteSheet.drawRegion(g, value + spriteBase, lx, ly);
        }

    }

    /**
     * Repaints one cell into backBuffer at view-relative coordinates; an empty cell is restored
     * from the background image.
     */
    private void redrawCell(int row, int col) {
        int x = columnToX(col) - viewX;
        int y = rowToY(row) - viewY;
        int val = board[row][col];
        int type = cellTypes[row][col];
        int state = cellStates[row][col];
        if (val == -1) {
            copyRegion(backBuffer, splashImage, x, y, 11, 11, x, y, 0);
            return;
        }
        drawGemImage(backBuffer, val, type, state, x, y);

    }

    /**
     * Clears a cell's area in backBuffer while its data stays, so render can draw that cell's
     * animation over the blank space.
     */
    private static void eraseCell(int row, int col) {
        int x = columnToX(col) - viewX;
        int y = rowToY(row) - viewY;
        copyRegion(backBuffer, splashImage, x, y, 11, 11, x, y, 0);
    }

    private void drawCursor(Graphics target) {
        // Centres sprite 55 on the cell centre, 5 pixels in from the cell corner.
        spriteSheet.drawRegion(target, 55, columnToX(cursorCol) + 5 - (spriteSheet.getRegionWidth(55) >> 1),
                rowToY(cursorRow) + 5 - (spriteSheet.getRegionHeight(55) >> 1));
    }

    /**
     * Landing for falling tiles. Once a tile is inside the grid, [5] / 13 gives the row it is
     * entering; it keeps falling while that row is empty and otherwise settles in the row above.
     * E.g. [5] = 52 targets row 4, and if row 4 is full the tile lands in row 3; reaching row 8
     * lands it in row 7.
     */
    private void updateFallingPieces() {
        for (int i = 0; i < 64; ++i) {
            if (movingTiles[i][2] != -1 && movingTiles[i][1] >= gridOriginY) {
                if (movingTiles[i][5] == 0) {
                    // A spawned tile starts [5] as it crosses the grid top, so it targets row 1 at
                    // once.
                    movingTiles[i][5] = movingTiles[i][1] + 13 - gridOriginY;
                }

                movingTiles[i][4] = movingTiles[i][5] / 13;
                if (movingTiles[i][4] != 8 && board[movingTiles[i][4]][movingTiles[i][3]] == -1) {
                    movingTiles[i][5] += fallSpeed;
                    movingTiles[i][4] = movingTiles[i][5] / 13;
                } else {
                    int row = movingTiles[i][4] - 1;
                    int col = movingTiles[i][3];
                    int val = movingTiles[i][2];
                    int type = movingTiles[i][6];
                    int state = movingTiles[i][7];
                    board[row][col] = val;
                    cellTypes[row][col] = type;
                    cellStates[row][col] = state;
                    redrawCell(row, col);
                    movingTiles[i][2] = -1;
                }
            }
        }

    }

    /**
     * Advances timed cell effects each frame. Type 1 in states 100–114 turns into a valueless type
     * 3 at 115, and in states 200–219 into a plain cell at 220. Type 3 above 100 emits sparks and
     * is removed at 115. Type 6 from 100 becomes plain at 120.
     */
    private void updateEffects() {

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                int expFrame = cellStates[row][col];
                switch (cellTypes[row][col]) {
                    case 1:
                        if (expFrame >= 100 && expFrame < 115) {
                            anyCellMoving = true;
                            ++cellStates[row][col];
                            if (cellStates[row][col] >= 115) {
                                cellTypes[row][col] = 3;
                                board[row][col] = 0;
                                cellStates[row][col] = 0;
                                redrawCell(row, col);
                            }
                        } else if (expFrame >= 200 && expFrame < 220) {
                            anyCellMoving = true;
                            ++cellStates[row][col];
                            if (cellStates[row][col] >= 220) {
                                cellTypes[row][col] = 0;
                                redrawCell(row, col);
                            }
                        }
                        break;
                    case 3:
                        if (expFrame > 100) {
                            anyCellMoving = true;
                            int ax = columnToX(col) + randomInt(11);
                            int ay = rowToY(row) + randomInt(11);
                            spawnParticle(ax - viewX, ay - viewY, 2, 0, 0);
                            ++cellStates[row][col];
                            if (cellStates[row][col] >= 115) {
                                // The selection is dropped before removal so a chain through the
                                // exploding cell cannot survive it.
                                clearSelection();
                                removeCell(row, col, false);
                                explosionDone = true;
                            }
                        }
                        break;
                    case 6:
                        if (expFrame >= 100) {
                            ++cellStates[row][col];
                            if (cellStates[row][col] >= 120) {
                                cellTypes[row][col] = 0;
                                redrawCell(row, col);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (explosionDone) {
            updateCellAnimations(false);
        }

    }

    /**
     * With advance true, after each scoring move: type 1 counts up and reaches state 100 on its
     * fifth step, type 4 toggles state, type 5 moves to the next allowed value and type 6 counts
     * to 10 before state 100. Every call also starts type 3 cells sitting on the bottom row, and
     * lets type 6 cells react to adjacent type 1 cells.
     */
    private void updateCellAnimations(boolean advance) {

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                int type = cellTypes[row][col];
                int val = board[row][col];
                int frame = cellStates[row][col];
                if (type == 0) {
                    continue;
                }
                switch (type) {
                    case 1:
                        if (advance && frame <= 10) {
                            ++cellStates[row][col];
                            if (cellStates[row][col] >= 5) {
                                cellStates[row][col] = 100;
                            }
                        }
                        break;
                    case 3:
                        if (row == 7 && frame == 0) {
                            cellStates[row][col] = 101;
                            eraseCell(row, col);
                        }
                        break;
                    case 4:
                        if (advance) {
                            if (frame == 0) {
                                cellStates[row][col] = 1;
                            } else {
                                cellStates[row][col] = 0;
                            }

                            redrawCell(row, col);
                        }
                        break;
                    case 5:
                        if (advance && val > 0) {
                            ++board[row][col];

                            // Skips disallowed values and wraps past 9 to 1; e.g. with only 1 to 3
                            // allowed, 3 goes to 4 and then on to 1.
                            while (!isGemAllowed(board[row][col])) {
                                ++board[row][col];
                                if (board[row][col] > 9) {
                                    board[row][col] = 1;
                                }
                            }

                            redrawCell(row, col);
                        }
                        break;
                    case 6:
                        if (advance) {
                            ++cellStates[row][col];
                            if (cellStates[row][col] == 10) {
                                cellStates[row][col] = 100;
                                eraseCell(row, col);
                            }
                        }

                        // A type 6 cell next to a type 1 cell switches to state 100, and each such
                        // neighbour is set to 200, which updateEffects later turns plain.
                        if (frame <= 10 && triggerNeighborFlames(row, col)) {
                            cellStates[row][col] = 100;
                            eraseCell(row, col);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets every orthogonal type 1 neighbour to state 200, erases its drawn image and reports
     * whether any existed.
     */
    private boolean triggerNeighborFlames(int row, int col) {
        boolean result = false;

        if (row + 1 < 8 && cellTypes[row + 1][col] == 1) {
            result = true;
            cellStates[row + 1][col] = 200;
            eraseCell(row + 1, col);
        }

        if (row - 1 >= 0 && cellTypes[row - 1][col] == 1) {
            result = true;
            cellStates[row - 1][col] = 200;
            eraseCell(row - 1, col);
        }

        if (col + 1 < 8 && cellTypes[row][col + 1] == 1) {
            result = true;
            cellStates[row][col + 1] = 200;
            eraseCell(row, col + 1);
        }

        if (col - 1 >= 0 && cellTypes[row][col - 1] == 1) {
            result = true;
            cellStates[row][col - 1] = 200;
            eraseCell(row, col - 1);
        }

        return result;
    }

    /**
     * Scores the run in gems up to the first -1; at least three entries are needed, otherwise the
     * result is 0. With effects true it also counts special chain kinds, fires a burst at the
     * cursor and, in mode 1, adds the kind's pointValues bonus. Mode 0 results are multiplied by
     * comboMultiplier.
     */
    private int scoreLine(int[] gems, int[] types, boolean effects) {
        int i = 0;
        int delta = 0;
        int diff = 9999;
        boolean nonContig = false;
        boolean allPower = true;

        // first try an arithmetic sequence (constant difference)
        for (; gems[i] >= 0 && i + 1 < gems.length && gems[i + 1] >= 0; ++i) {
            delta = gems[i] - gems[i + 1];
            if (types[i] != 1) {
                allPower = false;
            }

            if (diff != 9999 && delta != diff) {
                nonContig = true;
            }

            diff = delta;
        }

        // otherwise the chain must be a geometric sequence (constant ratio)
        if (nonContig) {
            delta = 0;
            diff = 9999;
            i = 0;
            int dir = 0;

            for (; gems[i] >= 0 && i + 1 < gems.length && gems[i + 1] >= 0; ++i) {
                if (dir != 0 && dir != 1 || gems[i + 1] % gems[i] != 0) {
                    if (dir != 0 && dir != -1 || gems[i] % gems[i + 1] != 0) {
                        delta = 9999;
                    } else {
                        delta = gems[i] / gems[i + 1];
                        if (i == 0) {
                            dir = -1;
                        }
                    }
                } else {
                    delta = gems[i + 1] / gems[i];
                    if (i == 0) {
                        dir = 1;
                    }
                }

                if (diff != 9999 && delta != diff || delta == 9999) {
                    return 0;
                }

                diff = delta;
            }
        }

        if (i >= 2) {
            int mult = Math.abs(delta);
            int count = i + 1;
            int scoreGain = 0;
            if (nonContig) {
                scoreGain = count * count * 100;
            } else if (mult == 0) {
                scoreGain = count * count * 10 * gems[0];
            } else if (mult > 0) {
                scoreGain = count * count * 100 * mult;
            }

            if (effects) {
                boolean special = false;
                int effectIdx = -1;
                // Kinds are tested in order, so only the first that matches counts: long steady
                // runs first, then n copies of the value n, then ten or more, then long geometric
                // runs, then all-type-1 chains.
                if (mult > 0 && count >= 5) {
                    comboCounts[0]++;
                    effectIdx = 0;
                    special = true;
                } else if (mult == 0 && count == 4 && gems[0] == 4) {
                    comboCounts[1]++;
                    effectIdx = 1;
                    special = true;
                } else if (mult == 0 && count == 5 && gems[0] == 5) {
                    comboCounts[2]++;
                    effectIdx = 2;
                    special = true;
                } else if (mult == 0 && count == 6 && gems[0] == 6) {
                    comboCounts[3]++;
                    effectIdx = 3;
                    special = true;
                } else if (mult == 0 && count == 7 && gems[0] == 7) {
                    comboCounts[4]++;
                    effectIdx = 4;
                    special = true;
                } else if (mult == 0 && count == 8 && gems[0] == 8) {
                    comboCounts[5]++;
                    effectIdx = 5;
                    special = true;
                } else if (mult == 0 && count == 9 && gems[0] == 9) {
                    comboCounts[6]++;
                    effectIdx = 6;
                    special = true;
                } else if (count >= 10) {
                    comboCounts[7]++;
                    effectIdx = 7;
                    special = true;
                } else if (nonContig && count >= 4) {
                    comboCounts[8]++;
                    effectIdx = 8;
                    special = true;
                } else if (allPower) {
                    comboCounts[9]++;
                    effectIdx = 9;
                    special = true;
                }

                if (special) {
                    ++comboCount;
                    spawnParticle(columnToX(cursorCol) - viewX + 5, rowToY(cursorRow) - viewY + 5, 3, 0, 0);
                    if (gameMode == 1) {
                        scoreGain += pointValues[effectIdx];
                    }
                }
            }

            if (gameMode == 0) {
                return scoreGain * comboMultiplier;
            }

            return scoreGain;
        }
        return 0;
    }

    /**
     * Empties a cell and lowers filledCells. In mode 0 outside a refill it also schedules a
     * replacement for the column; the burst is optional.
     */
    private void removeCell(int row, int col, boolean spawnEffect) {
        if (board[row][col] != -1) {
            int px = columnToX(col) + 5;
            int py = rowToY(row) + 5 - 1;
            board[row][col] = -1;
            cellTypes[row][col] = -1;
            cellStates[row][col] = 0;
            --filledCells;
            if (gameMode == 0 && !refilling) {
                spawnPiece(col);
                ++dropCounts[col];
            }

            if (spawnEffect) {
                spawnParticle(px - viewX, py - viewY, 1, 0, 0);
            }

            redrawCell(row, col);
        }
    }

    /**
     * Cells are 11 pixels wide on a 13-pixel pitch: column 3 starts at gridOriginX + 39.
     */
    private static int columnToX(int col) {
        return gridOriginX + col * 13;
    }

    private static int rowToY(int row) {
        return gridOriginY + row * 13;
    }

    /**
     * A mode 0 failure shows the timeout prompt and starts the 5-second wait; a mode 1 failure
     * retries the same board through the tally panel.
     */
    private void finishLevel(boolean cleared) {
        if (!cleared) {
            if (gameMode == 0) {
                showRestartPrompt();
                restartPending = true;
                restartTime = System.currentTimeMillis();
                return;
            }
            retrying = true;
            startNextLevel();
            return;
        }

        if (gameMode == 1) {
            retrying = false;
        }

        startNextLevel();
    }

    /**
     * Advances or retries the level, then opens the end-of-level panel. Past level index 80 the
     * game is won; the demo build ends after any mode 0 level.
     */
    private void startNextLevel() {
        clearParticles();
        flyTextActive = false;
        if (!retrying) {
            ++level;
            if (gameMode == 1 && level > unlockedLevel) {
                unlockedLevel = level;
            }
        } else {
            score = levelStartScore;
        }

        if (level >= 81) {
            unlockedLevel = 80;
            gameWon = true;
            return;
        }

        levelStartScore = score;
        // Mode 0 past the last table row replays that row's settings at the higher level number.
        if (gameMode == 0 && level >= levelTable.length && !MainMenuCanvas.isDemo) {
            level = levelTable.length - 1;
        } else if (gameMode == 0 && MainMenuCanvas.isDemo) {
            allLevelsDone = true;
            return;
        }

        // Time bonus, e.g. 20000 time left at multiplier 2 gives 20000 / 5 × 2 = 8000.
        levelBonus = timeLeft / 5 * comboMultiplier;
        scoreCounter = 0;
        bonusStage = 0;
        if (gameMode == 0) {
            countdown = 15;
        } else {
            countdown = 35;
        }

        bonusCount = 0;
        int kinds = 0;

        for (int i = 0; i < comboCounts.length; ++i) {
            if (comboCounts[i] != 0) {
                ++kinds;
            }
        }

        // Mode 0 sizes the panel for four fixed lines plus one per earned bonus kind.
        if (gameMode == 0) {
            panelHeight = (textRenderer.height + 1) * (4 + kinds);
        } else {
            panelHeight = textRenderer.height + 2;
        }

        drawLevelLabel();

        skipBonus = false;
        scoringActive = true;
    }

    /**
     * Leaves the game screen through the game loop, to a different menu in the demo build;
     * scoreCategory passes on the mode played.
     */
    private void openMenu() {
        scoreCategory = gameMode;
        selectionLocked = true;
        if (MainMenuCanvas.isDemo) {
            gameLoop.loadMenu(43, false);
            return;
        }
        gameLoop.loadMenu(23, false);
    }

    /**
     * Clears the label area from the background, then draws the one-based level number.
     */
    private void drawLevelLabel() {
        copyRegion(backBuffer, splashImage, 24, 10, 16, menuFont.height, 24, 10, 0);
        textBuffer.setLength(0);
        textBuffer.append(level + 1);
        menuFont.draw(backBuffer, textBuffer, 32, 9, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws one frame. A loading bar replaces everything while loading is under way. Otherwise it
     * draws the board image (which holds the settled cells), then falling tiles, animated special
     * cells, gauges, cursor, particles, floating digits, panels, softkey labels and end messages.
     */
    public final void render(Graphics g) {

        if (progressDone < progressTotal && progressDone > 0) {
            drawLoadingBar(g, progressDone * 100 / progressTotal);
            return;
        }

        g.setClip(viewX, viewY, viewWidth, viewHeight);
        int offsetY = viewY;
        // Shake offsets only the board image, alternating one pixel up and down, and uses one
        // frame per draw.
        if (shakeFrames > 0) {
            if (shakeFrames % 2 == 0) {
                offsetY++;
            } else {
                offsetY--;
            }

            --shakeFrames;
        }

        g.drawImage(boardImage, viewX, offsetY, 0);
        if (gameMode == 0) {
            drawGemCounters(g);
        }

        int tile = 64;
        while (--tile >= 0) {
            if (movingTiles[tile][2] != -1) {
                drawGemImage(g, movingTiles[tile][2], movingTiles[tile][6], 0, movingTiles[tile][0], movingTiles[tile][1]);
            }
        }

        int row = 8;
        while (--row >= 0) {
            int col = 8;
            while (--col >= 0) {
                int state = cellStates[row][col];
                int val = board[row][col];
                int expX;
                int expY;
                int alpha;
                switch (cellTypes[row][col]) {
                    case 1:
                        // A burning type 1 cell fades out over a plain type 3 background: e.g.
                        // state 108 gives alpha (115 - 108) × 17 = 119.
                        if (state > 100 && state <= 115 && val != -1) {
                            expX = columnToX(col) - viewX;
                            expY = rowToY(row) - viewY;
                            alpha = (115 - state) * 17;
                            drawGemWithLabel(g, val, 3, 0, viewX + expX, viewY + expY, false);
                            drawGemCached(g, val, 1, 0, viewX + expX, viewY + expY, false, alpha);
                            continue;
                        }
                        if (state > 200 && val != -1) {
                            expX = columnToX(col) - viewX;
                            expY = rowToY(row) - viewY;
                            alpha = (220 - state) * 12;
                            drawGemImage(g, val, 0, 0, viewX + expX, viewY + expY);
                            drawGemFading(g, val, 1, 0, viewX + expX, viewY + expY, alpha);
                        }
                        continue;
                    case 3:
                        if (state > 100) {
                            // Exploding type 3 cells jitter up to 2 pixels each way every frame.
                            expX = columnToX(col) - viewX + randomInt(5) - 2;
                            expY = rowToY(row) - viewY + randomInt(5) - 2;
                            drawGemImage(g, 0, 3, 0, viewX + expX, viewY + expY);
                        }
                        continue;
                    case 6:
                        if (state > 100 && val != -1) {
                            expX = columnToX(col) - viewX;
                            expY = rowToY(row) - viewY;
                            alpha = (120 - state) * 12;
                            drawGemImage(g, val, 0, 0, viewX + expX, viewY + expY);
                            drawGemFading(g, val, 6, 0, viewX + expX, viewY + expY, alpha);
                        }
                        continue;
                    default:
                        continue;
                }
            }
        }

        if (gameMode == 0) {
            drawGauges(g);
        }

        // The cursor is hidden until the board is ready and during menus and end states.
        if (boardReady && !paused && !restartPending && !gameWon) {
            drawCursor(g);
        }

        drawParticles(g);
        drawFloatingNumbers(g);
        if (scoringActive) {
            drawScorePanel(g);
        } else if (paused) {
            drawMenu(g);
        }

        // The right softkey label shows in play, and the confirm label while the mode 0 tally
        // runs. While paused the labels change: the menu label, then a back label on help pages,
        // then a confirm label on tips.
        int labelY = bottomY - menuFont.height;
        if (!paused && !restartPending && !gameWon) {
            if (gameMode == 0 && scoringActive) {
                drawText(g, menuTexts[14], viewX + 2, labelY, 0, hintFont, menuFont, true);
            } else if (!scoringActive) {
                menuFont.draw(g, menuTexts[3], rightX - menuFont.textWidth(menuTexts[3]) - 2, labelY, 0);
            }
        } else if (!restartPending && !gameWon) {
            if (!menuOpen) {
                drawText(g, menuTexts[0], viewX + 2, labelY, 0, hintFont, menuFont, true);
            } else if (!specialTipShown && !introTipShown) {
                drawText(g, menuTexts[2], rightX - menuFont.textWidth(menuTexts[2]) - 2, labelY, 0, hintFont, menuFont, true);
            } else {
                drawText(g, menuTexts[9], viewX + 2, labelY, 0, hintFont, menuFont, true);
            }
        }

        // Sparkles over the cells of the best path found by the last search, two random sparks per
        // cell per frame.
        if (!restartPending && !paused && boardReady && !gameWon && bestChainShown && bestChainCells != null) {
            for (int i = 0; i < bestChainCells.size(); ++i) {
                int[] entry = (int[]) bestChainCells.elementAt(i);
                int cellRow = entry[1];
                int cellCol = entry[2];
                int spark = 2;
                while (--spark >= 0) {
                    spriteSheet.drawRegion(g, 58 + spark, randomInt(11) + columnToX(cellCol) - 2, randomInt(11) + rowToY(cellRow) - 2);
                }
            }
        }

        if (restartPending) {
            drawResultBox(g, textRenderer.height + 2);
            textBuffer.setLength(0);
            textBuffer.append(statusTexts[16]);
            textRenderer.draw(g, textBuffer, viewX + (viewWidth >> 1), viewY + (viewHeight >> 1) - (textRenderer.height >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }

        textBuffer.setLength(0);
        if (gameWon) {
            textBuffer.append(statusTexts[17]);
        } else if (allLevelsDone) {
            textBuffer.append(statusTexts[18]);
        }

        if (gameWon || allLevelsDone) {
            // The first call, made with the flag that the second call sets true, returns the
            // wrapped line count, which sizes the box before the text is drawn over it.
            int lines = textRenderer.drawWrapped(g, textBuffer, viewX + (viewWidth >> 1), viewY + (viewHeight >> 1) - (textRenderer.height >> 1),
                    resultBoxWidth, 0, false, true);
            drawResultBox(g, textRenderer.height * lines + 2);
            textRenderer.drawWrapped(g, textBuffer, viewX + (viewWidth >> 1), viewY + (viewHeight >> 1) - (textRenderer.height * lines >> 1),
                    resultBoxWidth, 0, true, true);
            drawText(g, menuTexts[14], viewX + 2, labelY, 0, hintFont, menuFont, true);
        }
    }

    /**
     * Draws one marker per special chain toward the next multiplier, cycling sprites 42, 43, 41.
     * update resets comboCount when it reaches 6, which keeps the index within the six offsets. It
     * also draws the multiplier digit as sprite 45 + comboMultiplier.
     */
    private void drawGemCounters(Graphics g) {
        int idx = 0;

        for (int i = 1; i <= comboCount; ++i) {
            ++idx;
            if (idx > 2) {
                idx = 0;
            }

            spriteSheet.drawRegion(g, 41 + idx, viewX + 1 + counterOffsets[i - 1][0], viewY + 20 + counterOffsets[i - 1][1]);
        }

        spriteSheet.drawRegion(g, 44, viewX + 1 + 13, viewY + 20 + 4);
        spriteSheet.drawRegion(g, 45 + comboMultiplier, viewX + 1 + 6, viewY + 20 + 17);
    }

    /**
     * Draws the level-end panel: a title, plus in mode 0 the running time bonus, the revealed
     * bonus lines and, at stage 100, the grand total.
     */
    private void drawScorePanel(Graphics g) {
        drawResultBox(g, panelHeight);
        int boxH = panelHeight + padTop + padBottom;
        int yOffset = (viewHeight >> 1) - (boxH >> 1);
        yOffset += padTop + 1;
        // A failed mode 1 level shows a retry title instead of the cleared title.
        if (retrying && gameMode == 1) {
            drawText(g, statusTexts[15], viewX + (viewWidth >> 1), viewY + yOffset, Graphics.TOP | Graphics.HCENTER, textRenderer, labelFont, true);
        } else {
            drawText(g, statusTexts[2], viewX + (viewWidth >> 1), viewY + yOffset, Graphics.TOP | Graphics.HCENTER, textRenderer, labelFont, true);
        }

        if (gameMode == 1) {
            return;
        }

        yOffset += textRenderer.height + 1;
        textBuffer.setLength(0);
        textBuffer.append(statusTexts[3]).append(" : ").append(scoreCounter);
        drawText(g, textBuffer, viewX + (viewWidth >> 1), viewY + yOffset, Graphics.TOP | Graphics.HCENTER, textRenderer, labelFont, true);
        yOffset += textRenderer.height + 1;
        if (bonusStage > 0) {
            System.out.println("levelUpGemBonusToDraw" + bonusCount);

            for (int i = 0; i < bonusCount; ++i) {
                textBuffer.setLength(0);
                textBuffer.append(statusTexts[4 + gemKinds[i]]).append(" : ").append(scoreGains[i]);
                drawText(g, textBuffer, viewX + (viewWidth >> 1), viewY + yOffset, Graphics.TOP | Graphics.HCENTER, textRenderer, labelFont, true);
                yOffset += textRenderer.height + 1;
            }

            if (bonusStage == 100) {
                yOffset += textRenderer.height + 1;
                textBuffer.setLength(0);
                textBuffer.append(statusTexts[14]).append(" : ").append(bonusTotal);
                drawText(g, textBuffer, viewX + (viewWidth >> 1), viewY + yOffset, Graphics.TOP | Graphics.HCENTER, textRenderer, labelFont, true);
            }
        }
    }

    /**
     * Centres a box with a fixed border colour in the view; height is the inner text height, and
     * padTop is added to the drawn rectangle.
     */
    private static void drawResultBox(Graphics g, int height) {
        int boxH = height + padTop + padBottom;
        int innerH = height + padTop;
        int y = viewY + (viewHeight >> 1) - (boxH >> 1);
        int x = viewX + (viewWidth >> 1) - (panelWidth >> 1);
        drawPanel(g, x, y, resultBoxWidth, innerH, 0, 90, 90, 0, 5, 5);
        g.setColor(226, 176, 14);
        g.drawRect(x, y, resultBoxWidth, innerH);
    }

    /**
     * The time bar is cropped from the top by timeBarOffset and the goal gauge from its bottom by
     * gaugeValue; both offsets are clamped at zero here first.
     */
    private void drawGauges(Graphics g) {
        if (flashing) {
            mascotAnim.draw(g, viewX + 119, viewY + 69);
        }

        if (boardReady) {
            if (timeBarOffset < 0) {
                timeBarOffset = 0;
            }

            spriteSheet.drawPart(g, 56, viewX + 121, viewY + 71 + timeBarOffset, spriteSheet.getRegionWidth(56), spriteSheet.getRegionHeight(56) - timeBarOffset,
                    0, timeBarOffset);
            if (gaugeValue < 0) {
                gaugeValue = 0;
            }

            spriteSheet
                    .drawPart(g, 57, viewX + 121, viewY + 27, spriteSheet.getRegionWidth(57), spriteSheet.getRegionHeight(57) - gaugeValue, 0, 0);
        }

    }

    /**
     * Paints the hint key label, and the hint counter while uses remain; at zero the counter is
     * erased from the background.
     */
    private void drawHintPanel(Graphics g) {
        if (hintsLeft > 0) {
            textBuffer.setLength(0);
            textBuffer.append(keyLabels[0]);
            menuFont.draw(g, textBuffer, 26, 125, Graphics.TOP | Graphics.HCENTER);
            spriteSheet.drawRegion(g, 65, 53, 127);
            spriteSheet.drawRegion(g, 66, 53, 127);
            spriteSheet.drawRegion(g, 66 + hintsLeft, 56, 128);
            return;
        }

        textBuffer.setLength(0);
        textBuffer.append(keyLabels[0]);
        menuFont.draw(g, textBuffer, 26, 125, Graphics.TOP | Graphics.HCENTER);
        copyRegion(g, splashImage, 53, 127, spriteSheet.getRegionWidth(65), spriteSheet.getRegionHeight(65), 53, 127, 0);
    }

    /**
     * Erases the old score by copying the background over its exact width, then draws the new
     * score. Every award also lowers goalScore.
     */
    private void addScore(int points) {
        goalScore -= points;
        textBuffer.setLength(0);
        textBuffer.append(score);
        copyRegion(backBuffer, splashImage, 78 - (menuFont.textWidth(textBuffer) >> 1), 10, menuFont.textWidth(textBuffer), menuFont.height,
                78 - (menuFont.textWidth(textBuffer) >> 1), 10, 0);
        score += points;
        textBuffer.setLength(0);
        textBuffer.append(score);
        menuFont.draw(backBuffer, textBuffer, 78, 9, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Drops the best-path display and search state; called after a scoring move and before a
     * refill, since the board has changed.
     */
    private void resetSelectionEffects() {
        searchCount = 0;
        matchFound = false;
        bestChainShown = false;
        bestChainCells = null;
    }

    /**
     * Depth-first search over every path of orthogonally adjacent valued cells, keeping the
     * best-scoring one. In mode 0 it marks the best path for display and costs 10000 time; mode 1
     * returns true at the first scoring path. With under 15000 time left it returns true without
     * searching.
     */
    private boolean findClusters() {
        if (timeLeft < 15000) {
            return true;
        }

        if (gameMode == 0) {
            bestChainShown = true;
            paused = false;
            timeLeft -= 10000;
        } else {
            matchFound = false;
        }

        Vector cluster = new Vector();
        bestChain = 0;
        searchCount = 0;

        for (int i = 0; i < visited.length; ++i) {
            for (int j = 0; j < visited[i].length; ++j) {
                visited[i][j] = false;
            }
        }

        matchFound = false;
        bestChainCells = null;

        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                exploreCluster(cluster, row, col);
                if (gameMode == 1 && matchFound) {
                    return true;
                }

                // In mode 0 the search stops once a match exists and more than 1000 nodes were
                // visited, so the shown path is the best found so far.
                if (gameMode == 0 && matchFound && searchCount > 1000) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Extends the path by one cell and recurses into all four neighbours while the path still
     * scores, then undoes the cell so other paths can reuse it.
     */
    private void exploreCluster(Vector cluster, int row, int col) {
        ++searchCount;
        if (row >= 0 && row <= 7 && col >= 0 && col <= 7 && board[row][col] > 0 && !visited[row][col]) {
            addToCluster(cluster, row, col);
            visited[row][col] = true;
            if (isClusterValid(cluster)) {
                if (gameMode == 0) {
                    matchFound = true;
                }

                int score = scoreCluster(cluster);
                // Mode 1 only needs to know that a scoring path exists, so it unwinds as soon as
                // one is found.
                if (gameMode == 1 && score > 0) {
                    matchFound = true;
                    removeLastFromCluster(cluster);
                    visited[row][col] = false;
                    return;
                }

                if (score > bestChain) {
                    bestChain = score;
                    bestChainCells = new Vector(cluster.size());

                    for (int i = 0; i < cluster.size(); ++i) {
                        bestChainCells.addElement(cluster.elementAt(i));
                    }
                }

                if (gameMode == 0 && matchFound && searchCount > 1000) {
                    return;
                }

                exploreCluster(cluster, row - 1, col);
                exploreCluster(cluster, row + 1, col);
                exploreCluster(cluster, row, col - 1);
                exploreCluster(cluster, row, col + 1);
            }

            removeLastFromCluster(cluster);
            visited[row][col] = false;
        }
    }

    /**
     * Paths shorter than three always pass, since scoreLine needs three cells to judge a run.
     */
    private boolean isClusterValid(Vector cluster) {
        if (cluster.size() < 3) {
            return true;
        }
        if (scoreCluster(cluster) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Scores a path from raw board values. Cells with no value, type 4 in state 1, or type 6 below
     * state 10 make the whole path worth 0.
     */
    private int scoreCluster(Vector cluster) {
        int[] values = new int[cluster.size()];
        int[] types = new int[cluster.size()];
        int valid = 1;

        for (int i = 0; i < values.length; ++i) {
            int[] cell = (int[]) cluster.elementAt(i);
            int row = cell[1];
            int col = cell[2];
            values[i] = board[row][col];
            int state = cellStates[row][col];
            types[i] = cellTypes[row][col];
            if (values[i] <= 0 || types[i] == 4 && state == 1 || types[i] == 6 && state < 10) {
                valid = 0;
                break;
            }
        }

        if (valid == 0) {
            return 0;
        }
        return scoreLine(values, types, false);
    }

    /**
     * Path entries are {value, row, col}; only row and col are read back.
     */
    private void addToCluster(Vector cluster, int row, int col) {
        int[] cell = new int[3];
        cell[0] = board[row][col];
        cell[1] = row;
        cell[2] = col;
        cluster.addElement(cell);
    }

    private static void removeLastFromCluster(Vector cluster) {
        cluster.removeElementAt(cluster.size() - 1);
    }

    /**
     * Splits a score of up to five digits into four quarter sprites per digit and centres the
     * whole number on x, kept inside the view. Each quarter starts moving up at 5 pixels per frame
     * for 55 to 74 frames. Values of 100000 or more produce no digits.
     */
    private void showFloatingNumber(int value, int x, int y) {
        flyTextActive = true;
        flyTextRandomized = false;
        int i = floatingTexts.length;
        while (--i >= 0) {
            floatingTexts[i][0][2] = -1;
        }

        // E.g. 1800 fills the digits 1, 8, 0, 0 and leaves the fifth at -1, which ends the loops
        // below.
        if (value < 10) {
            floatingTexts[0][0][2] = value;
        } else if (value < 100) {
            floatingTexts[0][0][2] = value / 10;
            floatingTexts[1][0][2] = value % 10;
        } else if (value < 1000) {
            floatingTexts[0][0][2] = value / 100;
            floatingTexts[1][0][2] = value % 100 / 10;
            floatingTexts[2][0][2] = value % 10;
        } else if (value < 10000) {
            floatingTexts[0][0][2] = value / 1000;
            floatingTexts[1][0][2] = value % 1000 / 100;
            floatingTexts[2][0][2] = value % 100 / 10;
            floatingTexts[3][0][2] = value % 10;
        } else if (value < 100000) {
            floatingTexts[0][0][2] = value / 10000;
            floatingTexts[1][0][2] = value % 10000 / 1000;
            floatingTexts[2][0][2] = value % 1000 / 100;
            floatingTexts[3][0][2] = value % 100 / 10;
            floatingTexts[4][0][2] = value % 10;
        }

        int curX = x;

        // each digit is split into four quarter sprites that fly apart later
        for (i = 0; i < floatingTexts.length && floatingTexts[i][0][2] != -1; ++i) {
            floatingTexts[i][0][0] = curX << 16;
            floatingTexts[i][0][1] = y << 16;
            floatingTexts[i][1][0] = curX + numberSheet.getRegionWidth(floatingTexts[i][0][2] << 2) << 16;
            floatingTexts[i][1][1] = y << 16;
            floatingTexts[i][2][0] = curX << 16;
            floatingTexts[i][2][1] = y + numberSheet.getRegionHeight(floatingTexts[i][0][2] << 2) << 16;
            floatingTexts[i][3][0] = curX + numberSheet.getRegionWidth((floatingTexts[i][0][2] << 2) + 2) << 16;
            floatingTexts[i][3][1] = y + numberSheet.getRegionHeight((floatingTexts[i][0][2] << 2) + 1) << 16;
            curX += numberSheet.getRegionWidth(floatingTexts[i][0][2] << 2) + numberSheet.getRegionWidth((floatingTexts[i][0][2] << 2) + 1);
            int corner = floatingTexts[0].length;
            while (--corner >= 0) {
                floatingTexts[i][corner][4] = -327680;
                floatingTexts[i][corner][5] = randomInt(20) + 55;
                floatingTexts[i][corner][3] = 0;
            }
        }

        int margin = 327680;
        // shift is half the number's width less a 5-pixel margin; if that would push the first
        // digit left of the view, or the last past the right edge, shift is recomputed to keep it
        // inside.
        int shift = (curX - x >> 1 << 16) - margin;
        if (floatingTexts[0][0][0] - shift < viewX << 16) {
            shift = (viewX << 16) - floatingTexts[0][0][0] + margin - 458752;
        } else if (floatingTexts[0][0][0] + (shift << 1) > viewX + viewWidth << 16) {
            shift += shift + margin - ((viewX + viewWidth << 16) - floatingTexts[0][0][0]) + margin + 327680;
        }

        for (int digit = 0; digit < floatingTexts.length && floatingTexts[digit][0][2] != -1; ++digit) {
            int corner = floatingTexts[0].length;
            while (--corner >= 0) {
                floatingTexts[digit][corner][0] -= shift;
            }
        }

    }

    /**
     * Draws each live quarter as region digit × 4 + quarter, at its 16.16 position.
     */
    private void drawFloatingNumbers(Graphics g) {
        if (flyTextActive) {
            int i = floatingTexts.length;

            while (--i >= 0) {
                int j = floatingTexts[0].length;

                while (--j >= 0) {
                    if (floatingTexts[i][j][5] > 0 && floatingTexts[i][0][2] >= 0) {
                        numberSheet.drawRegion(g, (floatingTexts[i][0][2] << 2) + j, floatingTexts[i][j][0] >> 16, floatingTexts[i][j][1] >> 16);
                    }
                }
            }
        }

    }

    /**
     * Moves the quarters under gravity of half a pixel per frame squared. At the top of the rise,
     * or once above the view, they scatter once; the effect ends when the digits are a full height
     * above the view or every quarter has run out of frames.
     */
    private void updateFloatingNumbers() {
        if (flyTextActive) {
            if ((floatingTexts[0][0][4] >= 0 || floatingTexts[0][0][1] < viewY << 16) && !flyTextRandomized) {
                randomizeFloatingNumbers();
            }

            if (floatingTexts[0][0][1] + digitHeight < viewY << 16) {
                int i = floatingTexts.length;

                while (--i >= 0) {
                    int j = floatingTexts[0].length;

                    while (--j >= 0) {
                        floatingTexts[i][j][5] = 0;
                    }
                }

                flyTextActive = false;
                return;
            }

            flyTextActive = false;
            int i = floatingTexts.length;

            while (--i >= 0) {
                int j = floatingTexts[0].length;

                while (--j >= 0) {
                    if (floatingTexts[i][j][5] > 0) {
                        --floatingTexts[i][j][5];
                        floatingTexts[i][j][0] += floatingTexts[i][j][3];
                        floatingTexts[i][j][1] += floatingTexts[i][j][4];
                        floatingTexts[i][j][4] += 32768;
                        flyTextActive = true;
                    }
                }
            }
        }

    }

    /**
     * Gives each quarter a random angle within its own 90-degree sector, away from the digit's
     * centre, and a random speed scaled by cosFixed and sinFixed of that angle.
     */
    private void randomizeFloatingNumbers() {

        for (int i = floatingTexts.length; --i >= 0; ) {
            for (int corner = floatingTexts[0].length; --corner >= 0; ) {
                int base = 0;
                switch (corner) {
                    case 0:
                        base = 180;
                        break;
                    case 1:
                        base = 269;
                        break;
                    case 2:
                        base = 90;
                        break;
                    case 3:
                        base = 0;
                        break;
                    default:
                        break;
                }

                floatingTexts[i][corner][6] = randomInt(90) + base;
                floatingTexts[i][corner][3] = cosFixed(floatingTexts[i][corner][6]) * (randomInt(4) + 1);
                floatingTexts[i][corner][4] = sinFixed(floatingTexts[i][corner][6]) * (randomInt(7) + 1);
            }
        }

        flyTextRandomized = true;
    }

    /**
     * Runs the mode 0 clock at 8 units per frame from 50000, so a level lasts about 6250 frames.
     * The shown time catches up after a drop by 200 per frame, so a 10000 search penalty shows
     * over about 50 frames. The level fails when the shown time goes below zero.
     */
    private void updateScoreGauge() {
        if (goalsSet) {
            if (timeLeft < 15000 && !warningShown) {
                warningShown = true;
                copyRegion(backBuffer, splashImage, 66, 127, spriteSheet.getRegionWidth(65), spriteSheet.getRegionHeight(65), 66, 127, 0);
            }

            timeLeft -= 8;
            timeShown -= 8;
            if (timeShown > timeLeft) {
                timeShown -= 200;
            }

            if (timeShown < timeLeft) {
                timeShown = timeLeft;
            }

            timeBarOffset = timeShown * timeBarHeight / 50000;
            if (timeShown < 0 && gameMode == 0) {
                finishLevel(false);
            }

            // Below 12500, a quarter of the full time, the mascot's flash loop starts once and
            // keeps playing until time is no longer low.
            if (timeShown < 12500) {
                if (!flashing) {
                    mascotAnim.loopSequence("flash");
                    flashing = true;
                }
            } else if (flashing) {
                flashing = false;
            }

            mascotAnim.update();
        }

    }

    /**
     * Every 12th frame, rolls 0 to 5. Rolls 0 and 1 sparkle on a random non-empty cell (rows and
     * columns 0 to 6, at most 10 tries); roll 2 sparkles on the time bar in mode 0.
     */
    private void spawnEffects() {
        try {
            if (!boardReady) {
                return;
            }

            int roll;
            if (frameCount % 12 == 0 && (roll = randomInt(6)) < 3) {
                if (roll < 2) {
                    int tries = 10;

                    int row;
                    int col;
                    do {
                        --tries;
                        row = randomInt(7);
                        col = randomInt(7);
                    } while (board[row][col] < 0 && tries > 0);

                    if (board[row][col] >= 0) {
                        spawnParticle(columnToX(col) + 2 - viewX, rowToY(row) + 2 - viewY, 4, 0, 0);
                    }
                    return;
                }
                if (gameMode == 0) {
                    spawnParticle(121 + randomInt(spriteSheet.getRegionWidth(56) - 121), 74, 4, 0, 0);
                }
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Takes the highest free burst slot; if all 30 are busy the burst is dropped. Each particle
     * gets a uniform random velocity, life and size from its kind's ranges, plus the given
     * velocity in whole pixels.
     */
    private void spawnParticle(int x, int y, int kind, int dx, int dy) {

        byte slot = -1;
        byte count = 30;
        if (particleConfig[kind][20] < 30) {
            count = (byte) particleConfig[kind][20];
        }

        for (int i = 30; --i >= 0; ) {
            if (!particleActive[i]) {
                particleActive[i] = true;
                slot = (byte) i;
                break;
            }
        }

        if (slot != -1) {
            for (int i = 0; i < count; ++i) {
                particles[slot][i][0] = kind;
                particles[slot][i][1] = x << 16;
                particles[slot][i][2] = y << 16;
                particles[slot][i][3] = particleConfig[kind][1] + randomInt(particleConfig[kind][0] - particleConfig[kind][1]);
                particles[slot][i][4] = particleConfig[kind][3] + randomInt(particleConfig[kind][2] - particleConfig[kind][3]);
                particles[slot][i][3] += dx << 16;
                particles[slot][i][4] += dy << 16;
                if (particleConfig[kind][11] == -1) {
                    particles[slot][i][5] = -1;
                    particles[slot][i][6] = particleConfig[kind][12];
                    particles[slot][i][7] = particleConfig[kind][14];
                } else {
                    particles[slot][i][5] = particleConfig[kind][11] + randomInt(particleConfig[kind][12]);
                    particles[slot][i][6] = particleConfig[kind][13] + randomInt(particleConfig[kind][14]);
                    particles[slot][i][7] = particleConfig[kind][15] + randomInt(particleConfig[kind][16]);
                }

                particles[slot][i][8] = particleConfig[kind][10] + randomInt(particleConfig[kind][9] - particleConfig[kind][10]);
                particles[slot][i][9] = particleConfig[kind][18] + randomInt(particleConfig[kind][19] - particleConfig[kind][18]);
            }

        }
    }

    /**
     * A slot stays active while any particle in it lives. Per frame: life counts down, position
     * moves by velocity (y is subtracted, so positive vy rises), velocity is damped by [4]/[5]
     * (e.g. 40/41), and gravity is removed from vy. Sprite particles then step their animation,
     * looping or dying at the last frame.
     */
    private void updateParticles() {
        for (int slot = 0; slot < particles.length; ++slot) {
            if (particleActive[slot]) {
                particleActive[slot] = false;

                for (int id = 0; id < 30; ++id) {
                    if (particles[slot][id][0] != 0) {
                        if (!particleActive[slot]) {
                            particleActive[slot] = true;
                        }

                        --particles[slot][id][8];
                        if (particles[slot][id][8] <= 0) {
                            particles[slot][id][0] = 0;
                        }

                        particles[slot][id][1] += particles[slot][id][3];
                        particles[slot][id][2] -= particles[slot][id][4];
                        if (particleConfig[particles[slot][id][0]][5] != 0) {
                            particles[slot][id][3] = particles[slot][id][3] * particleConfig[particles[slot][id][0]][4] / particleConfig[particles[slot][id][0]][5];
                            particles[slot][id][4] = particles[slot][id][4] * particleConfig[particles[slot][id][0]][4] / particleConfig[particles[slot][id][0]][5];
                        }

                        particles[slot][id][4] -= particleConfig[particles[slot][id][0]][6];
                        if (particles[slot][id][5] == -1 && particleConfig[particles[slot][id][0]][13] != 0) {
                            --particles[slot][id][7];
                            if (particles[slot][id][7] <= 0 && particles[slot][id][6] < particleConfig[particles[slot][id][0]][12] + particleConfig[particles[slot][id][0]][13]) {
                                ++particles[slot][id][6];
                                particles[slot][id][7] = particleConfig[particles[slot][id][0]][14];
                            } else if (particles[slot][id][7] <= 0 && particles[slot][id][6] >= particleConfig[particles[slot][id][0]][12]
                                    + particleConfig[particles[slot][id][0]][13]) {
                                if (particleConfig[particles[slot][id][0]][15] == -1) {
                                    particles[slot][id][6] = particleConfig[particles[slot][id][0]][12];
                                    particles[slot][id][7] = particleConfig[particles[slot][id][0]][14];
                                } else if (particleConfig[particles[slot][id][0]][15] == 0) {
                                    particles[slot][id][0] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private void clearParticles() {
        for (int slot = 0; slot < particles.length; ++slot) {
            particleActive[slot] = false;

            for (int id = 0; id < 30; ++id) {
                particles[slot][id][0] = 0;
            }
        }

    }

    /**
     * Sprite particles are centred on their position; colour particles are filled circles of
     * diameter [9] with their top-left at the position.
     */
    private void drawParticles(Graphics g) {

        for (int slot = 0; slot < particles.length; ++slot) {
            for (int id = 0; id < 30; ++id) {
                if (particles[slot][id][0] != 0) {
                    if (particles[slot][id][5] == -1) {
                        spriteSheet.drawRegion(g,
                                particles[slot][id][6] + particles[slot][id][9], viewX + (particles[slot][id][1] >> 16) - spriteSheet
                                        .getRegionWidth(particles[slot][id][6] + particles[slot][id][9]) / 2, viewY + (particles[slot][id][2] >> 16) - spriteSheet
                                        .getRegionHeight(particles[slot][id][6] + particles[slot][id][9]) / 2);
                    } else {
                        g.setColor(particles[slot][id][5], particles[slot][id][6], particles[slot][id][7]);
                        g.fillArc(viewX + (particles[slot][id][1] >> 16), viewY + (particles[slot][id][2] >> 16), particles[slot][id][9], particles[slot][id][9], 0,
                                360);
                    }
                }
            }
        }

    }

    /**
     * Loads assets in order with five progress steps, matching progressTotal. The half-size
     * overlay is built from opaque black at alpha 140. Mode 0 also loads its mascot and measures
     * the bar and digit sprites. Any failure shuts the game down. Strings load last and initLevel
     * starts the first level.
     */
    public final void load() {
        System.out.println("StartLoadResorces");
        GameBase.progressTotal = 5;
        GameBase.progressDone = 0;

        try {
            System.out.println("1");
            loadImage("/bgf.png");
            System.out.println("2");
            loadBackground();
            splashImage = null;
            System.gc();
            Thread.yield();
            System.gc();
            // Fills a half-view buffer with opaque black before withAlpha applies the overlay's
            // transparency.
            argbPixels = new int[viewWidth / 2 * (viewHeight / 2)];

            for (int i = 0; i < argbPixels.length; ++i) {
                argbPixels[i] = -16777216;
            }

            pixelBuffer = withAlpha(argbPixels, 140);
            argbPixels = null;
            System.out.println("3");
            halfImage = Image.createRGBImage(pixelBuffer, viewWidth / 2, viewHeight / 2, true);
            System.out.println("4");
            pixelBuffer = null;
            System.gc();
            Thread.yield();
            System.gc();
            GameLoop.progress();
            spriteSheet = new SpriteSheet("/classic.csp", true);
            GameLoop.progress();
            numberSheet = new SpriteSheet("numbers.csp", true);
            if (gameMode == 0) {
                System.out.println("5");
                loadImage("/bgc.png");
                System.out.println("6");
                mascotData = new AnimationData("/t.csa2", true);
                mascotAnim = new AnimationPlayer(mascotData);
                System.out.println("7");
                System.out.println("8");
            } else if (gameMode == 1) {
                loadImage("/bgp.png");
            }

            helpData = new AnimationData("/helpanim.csa2", true);
            helpAnim = new AnimationPlayer(helpData);
            System.out.println("9");
            if (gameMode == 0) {
                // These heights give the full range of the time bar and goal gauge crops, and the
                // digit height used to end floating numbers.
                timeBarHeight = spriteSheet.getRegionHeight(56);
                gaugeMax = spriteSheet.getRegionHeight(57);
                digitHeight = numberSheet.getRegionHeight(0) + numberSheet.getRegionHeight(2) << 16;
            }

            System.out.println("10");
            GameLoop.progress();
            System.out.println("11");
        } catch (Exception e) {
            midlet.shutdownGame();
            return;
        }

        GameLoop.progress();
        pauseMenuTexts = loadStrings("/m", 5);
        keyLabels = loadStrings("/m", 6);
        statusTexts = loadStrings("/m", 7);
        score = 0;
        initLevel();
        GameLoop.progress();
        System.out.println("EndLoadResources");
    }

    /**
     * Releases boards, caches, sprite sheets and animations and requests garbage collection; load
     * must run again before the next update.
     */
    public final void unload() {

        board = null;
        cellTypes = null;
        cellStates = null;
        dropTimers = null;
        comboCounts = null;
        scoreGains = null;
        gemKinds = null;
        loadedBoard = null;
        loadedTypes = null;
        loadedStates = null;
        if (splashImage != null) {
            splashImage = null;
        }

        pauseMenuTexts = null;
        argbPixels = null;
        pixelBuffer = null;
        if (halfImage != null) {
            halfImage = null;
        }

        if (tempImage != null) {
            tempImage = null;
        }

        cachedImages = new Image[30];
        if (mascotData != null) {
            mascotData.unload();
            mascotData = null;
        }

        if (mascotAnim != null) {
            mascotAnim = null;
        }

        if (buttonImages[0] != null) {
            buttonImages[0] = null;
        }

        if (buttonImages[1] != null) {
            buttonImages[1] = null;
        }

        if (helpData != null) {
            helpData.unload();
            helpData = null;
        }

        if (helpAnim != null) {
            helpAnim = null;
        }

        if (numberSheet != null) {
            numberSheet.unload();
            numberSheet = null;
        }

        if (menuSheet != null) {
            menuSheet.unload();
            menuSheet = null;
        }

        if (spriteSheet != null) {
            spriteSheet.unload();
            spriteSheet = null;
        }

        keyLabels = null;
        statusTexts = null;
        System.gc();
        Thread.yield();
        System.gc();
    }

    /**
     * Draws the pause box, either the rows of the main list, the two-row submenu, or a help or tip
     * page. Page text is wrapped into the box, up and down arrows mark further pages and tip pages
     * add the relevant cell sprite with a caption. Titles and rows are outlined by four offset
     * passes of textRenderer under a fillFont pass.
     */
    private void drawMenu(Graphics g) {

        int rows;
        if (menuOpen) {
            rows = 7;
        } else {
            rows = pauseMenuTexts.length;
        }

        int boxW = resultBoxWidth;
        int boxH = textRenderer.height + 2 + 2;
        int startX = (screenWidth - boxW) / 2;
        int centerX = screenWidth / 2;
        int panelTop = viewY + (viewHeight / 2 - boxH * (rows + 1) / 2);
        drawResultBox(g, boxH * (rows + 1));
        int textY = panelTop + 2;
        textBuffer.setLength(0);
        if (menuOpen) {
            textBuffer.append(menuTexts[11]);
        } else {
            textBuffer.append(menuTexts[10]);
        }

        // outlined title: four offset passes, then the fill
        textRenderer.draw(g, textBuffer, centerX + 1, textY - 2, Graphics.HCENTER);
        textRenderer.draw(g, textBuffer, centerX - 1, textY - 2, Graphics.HCENTER);
        textRenderer.draw(g, textBuffer, centerX, textY - 1, Graphics.HCENTER);
        textRenderer.draw(g, textBuffer, centerX, textY - 3, Graphics.HCENTER);
        fillFont.draw(g, textBuffer, centerX, textY - 2, Graphics.HCENTER);
        int itemY;
        int rowY = itemY = textY + (boxH + 2);
        if (menuOpen) {
            rowY -= 3;
            g.setColor(0);
            if (menuItem != 0 && !specialTipShown && !introTipShown) {
                g.drawLine(startX + boxW / 2, rowY, startX + boxW / 2 + 3, rowY + 3);
                g.drawLine(startX + boxW / 2, rowY, startX + boxW / 2 - 3, rowY + 3);
            }

            ++rowY;
            // The up arrow shows unless on page 0 and the down arrow unless on lastMenuIndex; tips
            // show neither.
            if (menuItem != lastMenuIndex && !specialTipShown && !introTipShown) {
                g.drawLine(startX + boxW / 2, rowY + boxH * rows - 4, startX + boxW / 2 + 3, rowY + boxH * rows - 4 - 3);
                g.drawLine(startX + boxW / 2, rowY + boxH * rows - 4, startX + boxW / 2 - 3, rowY + boxH * rows - 4 - 3);
            }

            rowY += 4;
            textBuffer.setLength(0);
            int[] icons;
            int lineY;
            switch (menuItem) {
                case 0:
                    if (gameMode == 1) {
                        lineY = rowY - menuFont.height;
                        lineY = drawMenuLine(g, menuFont, helpLines[40], startX + 2, lineY, boxW);
                        rowY = drawMenuLine(g, menuFont, helpLines[41], startX + 2, lineY, boxW);
                        break;
                    }
                    rowY = drawMenuLine(g, menuFont, helpLines[0], startX + 2, rowY, boxW);
                    break;
                case 1:
                    if (gameMode == 1) {
                        rowY = drawMenuLine(g, menuFont, helpLines[0], startX + 2, rowY, boxW);
                        break;
                    }
                    if (helpPending) {
                        helpPending = false;
                        helpAnim.playSequence("Help");
                    }

                    lineY = drawMenuLine(g, menuFont, helpLines[1], startX + 2, rowY, boxW);
                    menuFont.clear();
                    textBuffer.setLength(0);
                    // The help animation's current frame picks which of five captions goes under
                    // it.
                    switch (helpAnim.currentIndex()) {
                        case 0:
                            textBuffer.append(helpLines[2]);
                            break;
                        case 1:
                            textBuffer.append(helpLines[3]);
                            break;
                        case 2:
                            textBuffer.append(helpLines[4]);
                            break;
                        case 3:
                            textBuffer.append(helpLines[5]);
                            break;
                        case 4:
                            textBuffer.append(helpLines[6]);
                            break;
                        default:
                            break;
                    }

                    menuFont.drawWrapped(g, textBuffer, startX + 2, lineY, boxW);
                    rowY = lineY + (5 * menuFont.height + 3);
                    break;
                case 2:
                    if (gameMode == 1) {
                        if (helpPending) {
                            helpPending = false;
                            helpAnim.playSequence("Help");
                        }

                        lineY = drawMenuLine(g, menuFont, helpLines[1], startX + 2, rowY, boxW);
                        menuFont.clear();
                        textBuffer.setLength(0);
                        switch (helpAnim.currentIndex()) {
                            case 0:
                                textBuffer.append(helpLines[2]);
                                break;
                            case 1:
                                textBuffer.append(helpLines[3]);
                                break;
                            case 2:
                                textBuffer.append(helpLines[4]);
                                break;
                            case 3:
                                textBuffer.append(helpLines[5]);
                                break;
                            case 4:
                                textBuffer.append(helpLines[6]);
                                break;
                            default:
                                break;
                        }

                        menuFont.drawWrapped(g, textBuffer, startX + 2, lineY, boxW);
                        rowY = lineY + (5 * menuFont.height + 3) + (3 * spriteSheet.getRegionHeight(0) + 3);
                        break;
                    }
                    rowY = drawMenuLine(g, menuFont, helpLines[7], startX + 2, rowY, boxW);
                    icons = new int[]{1, 2, 3, 4};
                    rowY = drawMenuLineIcons(g, helpLines[8], startX + 2, rowY, boxW, icons);
                    icons = new int[]{4, 4, 4, 4};
                    rowY = drawMenuLineIcons(g, helpLines[9], startX + 2, rowY, boxW, icons);
                    break;
                case 3:
                    if (gameMode == 1) {
                        rowY = drawMenuLine(g, menuFont, helpLines[7], startX + 2, rowY, boxW);
                        icons = new int[]{1, 2, 3, 4};
                        rowY = drawMenuLineIcons(g, helpLines[8], startX + 2, rowY, boxW, icons);
                        icons = new int[]{4, 4, 4, 4};
                        rowY = drawMenuLineIcons(g, helpLines[9], startX + 2, rowY, boxW, icons);
                        break;
                    }
                    icons = new int[]{2, 4, 8};
                    rowY = drawMenuLineIcons(g, helpLines[10], startX + 2, rowY, boxW, icons);
                    icons = new int[]{1, 3, 5};
                    rowY = drawMenuLineIcons(g, helpLines[11], startX + 2, rowY, boxW, icons);
                    icons = new int[]{3, 2, 1};
                    rowY = drawMenuLineIcons(g, helpLines[12], startX + 2, rowY, boxW, icons);
                    break;
                case 4:
                    if (gameMode == 1) {
                        icons = new int[]{2, 4, 8};
                        rowY = drawMenuLineIcons(g, helpLines[10], startX + 2, rowY, boxW, icons);
                        icons = new int[]{1, 3, 5};
                        rowY = drawMenuLineIcons(g, helpLines[11], startX + 2, rowY, boxW, icons);
                        icons = new int[]{3, 2, 1};
                        rowY = drawMenuLineIcons(g, helpLines[12], startX + 2, rowY, boxW, icons);
                        break;
                    }
                    icons = new int[]{1, 5, 9};
                    rowY = drawMenuLineIcons(g, helpLines[13], startX + 2, rowY, boxW, icons);
                    rowY = drawMenuLine(g, menuFont, helpLines[14], startX + 2, rowY, boxW);
                    break;
                case 5:
                    if (gameMode == 1) {
                        icons = new int[]{1, 5, 9};
                        rowY = drawMenuLineIcons(g, helpLines[13], startX + 2, rowY, boxW, icons);
                        rowY = drawMenuLine(g, menuFont, helpLines[14], startX + 2, rowY, boxW);
                        break;
                    }
                    rowY = drawMenuLine(g, menuFont, helpLines[15], startX + 2, rowY, boxW);
                    rowY = drawMenuLine(g, menuFont, helpLines[16], startX + 2, rowY, boxW);
                    break;
                case 6:
                    if (gameMode == 1) {
                        rowY = drawMenuLine(g, menuFont, helpLines[42], startX + 2, rowY, boxW);
                        break;
                    }
                    rowY = drawMenuLine(g, menuFont, helpLines[17], startX + 2, rowY, boxW);
                    rowY = drawMenuLine(g, menuFont, helpLines[18], startX + 2, rowY, boxW);
                    break;
                case 7:
                    if (gameMode == 1) {
                        if (!specialTipShown) {
                            rowY = drawMenuLine(g, menuFont, helpLines[33], startX + 2, rowY, boxW);
                        }
                        break;
                    }
                    rowY = drawMenuLine(g, menuFont, helpLines[19], startX + 2, rowY, boxW);
                    rowY = drawMenuLine(g, menuFont, helpLines[20], startX + 2, rowY, boxW);
                    break;
                case 8:
                    if (gameMode == 0) {
                        rowY = drawMenuLine(g, menuFont, helpLines[21], startX + 2, rowY, boxW);
                    }
                    break;
                case 9:
                    if (gameMode == 0) {
                        rowY = drawMenuLine(g, menuFont, helpLines[22], startX + 2, rowY, boxW);
                        rowY = drawMenuLine(g, menuFont, helpLines[23], startX + 2, rowY, boxW);
                    }
                    break;
                case 10:
                    if (gameMode == 0) {
                        rowY = drawMenuLine(g, menuFont, helpLines[24], startX + 2, rowY, boxW);
                        rowY = drawMenuLine(g, menuFont, helpLines[25], startX + 2, rowY, boxW);
                        icons = new int[]{4, 4, 4, 4};
                        rowY = drawMenuLineIcons(g, helpLines[26], startX + 2, rowY, boxW, icons);
                        icons = new int[]{5, 4, 3, 2, 1};
                        rowY = drawMenuLineIcons(g, helpLines[27], startX + 2, rowY, boxW, icons);
                    }
                    break;
                case 11:
                    if (gameMode == 0) {
                        icons = new int[]{1, 2, 4, 8};
                        rowY = drawMenuLineIcons(g, helpLines[28], startX + 2, rowY, boxW, icons);
                        icons = new int[]{1, 2, 3};
                        rowY = drawMenuLineIcons(g, helpLines[29], startX + 2, rowY, boxW, icons);
                        rowY = drawMenuLine(g, menuFont, helpLines[32], startX + 2, rowY, boxW);
                    }
                    break;
                case 12:
                    if (gameMode == 0 && !specialTipShown) {
                        rowY = drawMenuLine(g, menuFont, helpLines[33], startX + 2, rowY, boxW);
                    }
                    break;
                default:
                    break;
            }

            // Tip pages 12 to 17 in mode 0 (7 to 12 in mode 1) show cell sprite menuItem - 11 (or
            // menuItem - 6) with its caption from helpLines.
            if (menuItem >= 12 && menuItem <= 17 && gameMode == 0) {
                spriteSheet.drawRegion(g, menuItem - 11, viewX + (viewWidth >> 1) - (spriteSheet.getRegionWidth(0) >> 1), rowY);
                int captionY = rowY + (2 + spriteSheet.getRegionHeight(0));
                drawMenuLine(g, menuFont, helpLines[menuItem + 22], startX + 2, captionY, boxW);
            } else if (menuItem >= 7 && menuItem <= 12 && gameMode == 1) {
                spriteSheet.drawRegion(g, menuItem - 6, viewX + (viewWidth >> 1) - (spriteSheet.getRegionWidth(0) >> 1), rowY);
                int captionY = rowY + (2 + spriteSheet.getRegionHeight(0));
                drawMenuLine(g, menuFont, helpLines[menuItem + 27], startX + 2, captionY, boxW);
            }
            return;
        }

        if (inSubMenu) {
            for (int i = 0; i < 3; ++i) {
                textBuffer.setLength(0);
                // The highlight row is offset by one in the submenu, so menuIndex 1 highlights the
                // second row of three; the loop draws three labels.
                if (menuIndex == i - 1) {
                    g.setColor(14266880);
                    g.fillRect(startX + 2, itemY, boxW - 4, boxH - 4);
                }

                int lineY = itemY + 2;
                textBuffer.append(MainMenuCanvas.promptTexts[6 + i]);
                textRenderer.draw(g, textBuffer, centerX + 1, lineY - 2, Graphics.HCENTER);
                textRenderer.draw(g, textBuffer, centerX - 1, lineY - 2, Graphics.HCENTER);
                textRenderer.draw(g, textBuffer, centerX, lineY - 1, Graphics.HCENTER);
                textRenderer.draw(g, textBuffer, centerX, lineY - 3, Graphics.HCENTER);
                fillFont.draw(g, textBuffer, centerX, lineY - 2, Graphics.HCENTER);
                itemY = lineY + (boxH - 2);
            }
            return;
        }

        for (int i = 0; i < rows; ++i) {
            if (menuIndex == i) {
                g.setColor(14266880);
                g.fillRect(startX + 2, itemY, boxW - 4, boxH - 4);
            }

            int lineY = itemY + 2;
            // The sound row shows its current on or off label.
            if (i == 1) {
                textBuffer.setLength(0);
                textBuffer.append(pauseMenuTexts[1]).append(": ");
                if (sound.mode == 0) {
                    textBuffer.append(menuTexts[13]);
                } else {
                    textBuffer.append(menuTexts[12]);
                }
            } else {
                textBuffer.setLength(0);
                textBuffer.append(pauseMenuTexts[i]);
            }

            textRenderer.draw(g, textBuffer, centerX + 1, lineY - 2, Graphics.HCENTER);
            textRenderer.draw(g, textBuffer, centerX - 1, lineY - 2, Graphics.HCENTER);
            textRenderer.draw(g, textBuffer, centerX, lineY - 1, Graphics.HCENTER);
            textRenderer.draw(g, textBuffer, centerX, lineY - 3, Graphics.HCENTER);
            fillFont.draw(g, textBuffer, centerX, lineY - 2, Graphics.HCENTER);
            itemY = lineY + (boxH - 2);
        }
    }

    /**
     * Reads menu keys while paused. Branch order matters: closing help, finishing a tip, stepping
     * the help animation and paging forward by confirm come before list navigation. UP and DOWN
     * page or step the animation when help is open, move within the submenu, or move through the
     * main list.
     */
    private void handleMenuInput(boolean pressed) {
        int back = 6;
        lastMenuIndex = 12;
        int previousItem = menuItem;
        if (gameMode == 0) {
            back = 11;
            lastMenuIndex = 17;
        }

        boolean done = false;
        if (isDown(ScreenCanvas.SOFT_RIGHT) && menuOpen && !specialTipShown && !introTipShown) {
            menuOpen = false;
        } else if ((wasPressed(ScreenCanvas.SOFT_LEFT) || pressed) && menuOpen && (specialTipShown || introTipShown && menuItem >= back)) {
            done = true;
        } else if ((wasPressed(ScreenCanvas.SOFT_LEFT) || pressed) && menuOpen && introTipShown && (gameMode == 0 && menuItem == 1 || gameMode == 1 && menuItem == 2)
                && !helpAnim.isFinished()) {
            helpAnim.update();
            if (helpAnim.currentIndex() == 1) {
                helpAnim.update();
            }
        } else if ((wasPressed(ScreenCanvas.SOFT_LEFT) || pressed) && menuOpen && introTipShown && menuItem < back) {
            ++menuItem;
        } else if (!isDown(ScreenCanvas.UP_PRESSED) && !isDown(ScreenCanvas.DOWN_PRESSED)) {
            // Left, right, confirm or fire act on row 1: in the submenu they return to row 3,
            // otherwise they toggle sound and pause music when turning it off.
            if (menuIndex == 1) {
                if (wasPressed(ScreenCanvas.LEFT_PRESSED) || wasPressed(ScreenCanvas.RIGHT_PRESSED) || wasPressed(ScreenCanvas.SOFT_LEFT) || pressed) {
                    if (inSubMenu) {
                        menuIndex = 3;
                        inSubMenu = false;
                    } else if (sound.mode == 0) {
                        sound.mode = 1;
                    } else {
                        sound.mode = 0;
                        sound.pauseMusic(true);
                    }
                }
            } else if (menuIndex == 2) {
                if (!menuOpen && (pressed || wasPressed(ScreenCanvas.SOFT_LEFT))) {
                    menuItem = 0;
                    menuOpen = true;
                }
            } else if (pressed || wasPressed(ScreenCanvas.SOFT_LEFT)) {
                if (menuIndex == 0) {
                    if (inSubMenu) {
                        sound.pauseMusic(true);
                        openMenu();
                    } else {
                        done = true;
                    }
                } else if (menuIndex == 3) {
                    menuIndex = 1;
                    inSubMenu = true;
                }
            }
        } else if (menuOpen && !specialTipShown && !introTipShown) {
            if (wasPressed(ScreenCanvas.UP_PRESSED)) {
                // On the animated help page, UP rewinds the animation one frame by replaying from
                // the start; the second update skips frame 1 in each direction.
                if ((gameMode == 0 && menuItem == 1 || gameMode == 1 && menuItem == 2) && helpAnim.currentIndex() > 0) {
                    int index = helpAnim.currentIndex();
                    --index;
                    helpAnim.playSequence("Help");

                    while (helpAnim.currentIndex() < index) {
                        helpAnim.update();
                        if (helpAnim.currentIndex() == 1) {
                            helpAnim.update();
                        }
                    }
                } else if (menuItem > 0) {
                    --menuItem;
                }
            } else if (wasPressed(ScreenCanvas.DOWN_PRESSED)) {
                if ((gameMode == 0 && menuItem == 1 || gameMode == 1 && menuItem == 2) && !helpAnim.isFinished()) {
                    helpAnim.update();
                    if (helpAnim.currentIndex() == 1) {
                        helpAnim.update();
                    }
                } else if (menuItem < lastMenuIndex) {
                    ++menuItem;
                }
            }
        } else if (inSubMenu) {
            if (wasPressed(ScreenCanvas.UP_PRESSED)) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 1;
                }
            } else if (wasPressed(ScreenCanvas.DOWN_PRESSED)) {
                ++menuIndex;
                if (menuIndex > 1) {
                    menuIndex = 0;
                }
            }
        } else if (!menuOpen && !inSubMenu) {
            if (wasPressed(ScreenCanvas.UP_PRESSED)) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = pauseMenuTexts.length - 1;
                }
            } else if (wasPressed(ScreenCanvas.DOWN_PRESSED)) {
                ++menuIndex;
                if (menuIndex > pauseMenuTexts.length - 1) {
                    menuIndex = 0;
                }
            }
        }

        // Entering the animated help page schedules the animation to restart on the next draw.
        if (menuOpen && menuItem != previousItem && (gameMode == 0 && menuItem == 1 || gameMode == 1 && menuItem == 2)) {
            helpPending = true;
        }

        if (done) {
            closeMenuPanel();
        }

    }

    /**
     * Idempotent: music is paused only on the first call.
     */
    public final void pause() {
        if (!paused) {
            sound.pauseMusic(true);
            paused = true;
        }

    }

    /**
     * Closes tips and help together and resumes play, restarting music track 0.
     */
    private void closeMenuPanel() {
        if (paused) {
            sound.playTrack(0, -1);
            specialTipShown = false;
            introTipShown = false;
            menuOpen = false;
            paused = false;
        }

    }

    private int drawMenuLine(Graphics g, TextFont font, StringBuffer text, int x, int y, int w) {
        return drawMenuLineMode(g, font, text, x, y, w, 1);
    }

    /**
     * Mode 0 draws one line and mode 1 wraps to width w; both return the y just below the text,
     * with one pixel of spacing per line.
     */
    private int drawMenuLineMode(Graphics g, TextFont font, StringBuffer text, int x, int y, int w, int mode) {

        font.clear();
        textBuffer.setLength(0);
        textBuffer.append(text);
        switch (mode) {
            case 0:
                font.draw(g, textBuffer, x, y, 0);
                textBuffer.setLength(0);
                return y + (font.height + 1);
            case 1:
                font.drawWrapped(g, textBuffer, x, y, w);
                textBuffer.setLength(0);
                return y + font.lineCount * (font.height + 1);
            default:
                return y;
        }
    }

    /**
     * Returns the y below the wrapped text, exactly as drawMenuLine does.
     */
    private int drawMenuLineIcons(Graphics g, StringBuffer text, int x, int y, int w, int[] icons) {
        return drawMenuLine(g, menuFont, text, x, y, w);
    }

    static {
        comboMultiplier = 1;
        resultBoxWidth = 120;
        panelWidth = 120;
        padTop = 5;
        padBottom = 5;
        // Derives layout from the view. The grid is 8 × 13 - 2 = 102 pixels across and centred,
        // with 3 pixels added, and its top sits 104 + 2 pixels above the status strip.
        statusY = viewY + viewHeight - 33;
        hudTop = viewY - 11;
        bottomY = viewY + viewHeight;
        rightX = viewX + viewWidth;
        gridOriginX = viewX + (viewWidth - 102 >> 1) + 3;
        gridOriginY = statusY - 104 - 2;
        titleX = (viewWidth >> 1) + 4;
        buttonImages = new Image[2];
        helpPending = false;
        // One offset pair for each of the six combo markers drawGemCounters may draw.
        counterOffsets = new int[][]{{8, 32}, {4, 34}, {2, 30}, {2, 5}, {4, 1}, {8, 3}};
    }
}
