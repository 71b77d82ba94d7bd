/*
 * Runs a turn-based quiz board game: each unit moves by a die roll to a board cell, the cell picks
 * a question category, and the answer updates scores, lives or hit rate. Control goes through a
 * small state machine. scheduleState arms a delayed state, queueState requests an immediate one,
 * and stepGame promotes and enters them once per frame through enterState, whose switch holds each
 * state's entry actions. Per-unit data lives in parallel arrays sized by columnCount, so
 * resetLevelState must run after columnCount is set and before any state reads them. Per-category
 * progress is kept as byte pairs in the "TRC_Q" record, and a timed splash animation flies the
 * rings into place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Texture2D;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public static int[] crcTable;
    public static int chunkEnd;
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] fileBuffer = new byte[67322];
    public static int tick;
    public static int currentFontId = -1;
    public static int currentImgId = -1;
    public static int clipX2 = 0;
    public static int clipY2 = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int maxRepSec;
    public static int elapsedTime;
    public static int currentTime;
    public static int frameDelta;
    public static int lastFrameCount;
    public static int currentElapsed;
    public static int pendingAction2;
    public static byte[] imageBytes;
    public static int[] dataSizes;
    public static byte m_CurrentResourceDecompressorType;
    public static DataInputStream dataStream;
    public static String[] languageCodes = {
            "EN", "FR", "IT", "DE", "ES",
    };
    public static String[] strings = new String[338];
    public static Graphics graphics;
    public static boolean needsRedraw;
    public static int[] settings = new int[5];
    public static String[] labels;
    public static int columnCount;
    public static int maxRounds;
    public static int itemCount;
    public static int listMax;
    public static String[] highScoreNames;
    public static int boardWidth;
    public static int animFrame;
    public static String[] lineText = new String[100];
    public static String[] lineSubText = new String[100];
    public static int currentParagraph;
    public static int highlightColor;
    public static int heightLimit;
    public static short[] fontWidths;
    /**
     * Read as groups of three shorts per cell at [row * 36 + col * 3]: the category, then the x
     * and y offsets from originX/baseY; 432 values cover 12 x 12 cells.
     */
    public static short[] boardLayout;
    public static int angleTicks;
    public static int arrowFlag;
    public static int targetX;
    public static int holdCounter;
    public static int inputLatch;
    public static int panelState;
    public static int[] cellIndices;
    public static int moveCount;
    public static int edgeCount;
    public static int[] boardCells;
    public static int comboCount;
    public static Texture2D spriteTexture;
    public static int camX = 0;
    public static int camY = 0;
    public static int camZ = 0;
    public static int frameTick = 0;
    public static int introStep = 0;
    public static int outroStep = 0;
    public static int rotX = 0;
    public static int hoverIndex = 0;
    public static int answerCount = 0;
    public static int levelCount;
    public static int offsetY;
    public static int minScale;
    public static int midScale;
    public static int maxScale;
    public static int bestScore;
    public static int lastScore;
    public static int roundTimer;
    public static int barMax;
    public static int smoothedZ;
    public static int lastScrollX;
    public static int auxCounter;
    public static int originX;
    public static int baseY;
    public static boolean isPaused;
    public static int dealCount;
    public static int panelTop;
    public static int blueCount;
    public static int greenCount;
    public static int panelPadX;
    public static int panelPadY;
    public static int scaleFactor;
    public static boolean inSubMenu;
    public static String statusText;
    public static int roundsPlayed;
    public static boolean isSolo;
    public static int turnNumber;
    public static int currentIndex;
    public static int pageIndex;
    public static int lastRoll;
    public static long startTime;
    public static int activeIndex;
    public static int diceValue;
    public static boolean hasNewItem;
    /**
     * Four ints per unit: [0] its own index, [1] and [2] its board row and column, [3] a bitmask
     * whose low six bits mark the question categories already collected.
     */
    public static int[] cellFlags2;
    public static int[] unitScores;
    public static int[] unitLives;
    public static int[] unitHits;
    public static int[] unitTries;
    public static boolean[] unitDone;
    public static boolean[] unitJoker;
    public static boolean exitRequested;
    /**
     * State to enter once deadline has passed; -1 means none is armed.
     */
    public static int pendingState;
    public static int currentState;
    public static long deadline;
    public static long stateStart;
    public static int nextState;
    public static long lastInputTime;
    public static boolean frameDirty;
    /**
     * Set by queueState and cleared only by enterState, so a second request in the same step is
     * ignored and the first one wins.
     */
    public static boolean stateQueued;
    /**
     * Pairs per category and stage: the even entry is the string block passed to
     * loadStrings/clearStrings, and the odd entry is the base index of that block's questions in
     * strings.
     */
    public static short[] menuLayout;
    /**
     * Current stage per category, stored as one byte each in the progress record.
     */
    public static int[] recordScores;
    /**
     * Questions asked per category in the current stage; it selects the question and triggers a
     * stage change after it passes 9.
     */
    public static int[] recordTimes;
    /**
     * Current question category, 0 to 5; -1 right after a joker is won, so that the next increment
     * starts again at 0.
     */
    public static int bitStatus;
    /**
     * Index of the current question prompt in strings; its three answers follow at +1, +2 and +3.
     */
    public static int textIndex;
    /**
     * Rotation (0 to 2) applied to the three answers when they are listed, so that the correct one
     * does not always appear first.
     */
    public static int textVariant;
    public static int animationTime;
    public static short[] ringOffsets;
    public static int scrollTarget;
    public static int scrollAccumulator;
    public static short[] sineTable;

    /**
     * Draws the current unit's name, turn and either its score with one sprite per remaining life
     * (solo) or its hit percentage; a unit with zero tries shows 0% rather than dividing by zero.
     */
    private static void drawStatsPanel() {
        drawPanel();
        graphics.setColor(0x9be200);  // Green

        drawText(0, labels[currentIndex], 24, 58, 20);

        graphics.setColor(0xc8ced1);
        drawText(0, strings[37] + ' ' + turnNumber, 24, 97, 20);
        if (isSolo) {
            drawText(0, strings[38], 24, 136, 20);
            drawText(0, strings[40] + ' ' + unitScores[currentIndex], 24, 175, 20);
            for (int i = 0; i < unitLives[currentIndex]; i++) {
                // Life icons start right after the caption's measured width: x = 24 + width + 2 +
                // 4 + i * 24, so they are spaced 24 pixels apart.
                drawSprite(62 + currentIndex, 2 + textWidth(0, strings[38]) + 24 + i * 24 + 4, 142, 20, 0);
            }
        } else {
            int hitRate;
            if (unitTries[currentIndex] == 0) {
                hitRate = 0;
            } else {
                hitRate = unitHits[currentIndex] * 100 / unitTries[currentIndex];
            }
            drawText(0, strings[39] + ' ' + hitRate + '%', 24, 136, 20);
        }
    }

    /**
     * Counts how many lower-indexed units stand on the same row and column as unit idx, so unit 0
     * always gets 0 and a third unit sharing a cell with both others gets 2.
     */
    private static int countSamePosition(int idx) {
        int count = 0;
        for (int i = 0; i < idx; i++)
            if ((idx != i) && (cellFlags2[i * 4 + 1] == cellFlags2[idx * 4 + 1]) && (cellFlags2[i * 4 + 2] == cellFlags2[idx * 4 + 2]))
                count++;
        return count;
    }

    /**
     * Draws every other unit first and the current unit last, so the current one is painted on
     * top.
     */
    private static void drawUnits() {
        int i;

        for (i = 0; i < columnCount; i++)
            if (i != currentIndex) {
                int offset = 12 * 3;
                int offset2 = cellFlags2[i * 4 + 2] * 3;
                // The +1 and +2 offsets pick the x and y entries of the cell's triple; entry +0 is
                // the category.
                int ox = boardLayout[cellFlags2[i * 4 + 1] * offset + offset2 + 1];
                int oy = boardLayout[cellFlags2[i * 4 + 1] * offset + offset2 + 2];
                placeMarker(i, originX + ox, baseY + oy, false);
            }

        // During state 6 the current unit is in motion: computeTilt receives the elapsed time and
        // the move duration (200 ms per pip), and angleTicks/arrowFlag are then used as its
        // offsets instead of the cell position.
        if (currentState == 6) {
            int dif = (int) (currentTime - startTime);

            computeTilt(dif, 200 * diceValue);
            placeMarker(currentIndex, originX + angleTicks, baseY + arrowFlag, true);
        } else {
            int offset = 12 * 3;
            int offset2 = cellFlags2[currentIndex * 4 + 2] * 3;
            int ox = boardLayout[cellFlags2[currentIndex * 4 + 1] * offset + offset2 + 1];
            int oy = boardLayout[cellFlags2[currentIndex * 4 + 1] * offset + offset2 + 2];
            placeMarker(currentIndex, originX + ox, baseY + oy, true);
        }
    }

    /**
     * Restarts the timer and sets scaleFactor to 240 divided by 1+1+2+4+8 = 16, which gives 15.
     */
    private static void initScale() {
        startTime = currentTime;

        scaleFactor = 1;
        for (int i = 0; i < 4; i++)
            scaleFactor += 1 << i;
        scaleFactor = 240 / scaleFactor;
    }

    private static void drawSlotLabel(int x, int y) {
        graphics.setColor(0xffffff);
        // bitStatus can be -1 after a joker, so only values below 6 are checked before indexing
        // strings 57 to 62.
        if (bitStatus < 6)
            drawText(0, strings[57 + bitStatus], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawSlotCaption(int x, int y) {
        graphics.setColor(0xffffff);
        if (bitStatus < 6)
            drawText(0, strings[57 + bitStatus], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawIntroScreen() {
        clearScreen();
        drawPanel();
        drawIcon(20, 46);
        drawSlotCaption(68, 51);
        drawSoftKeys(44, 35);
    }

    private static void drawResultScreen() {
        if (inSubMenu) {
            drawIntroScreen();
            drawSoftKeys(44, 35);
        } else {
            clearScreen();
            drawPanel();
            drawSoftKeys(5, 6);
        }
        // In solo mode a timer bar is overlaid on either variant of the screen.
        if (isSolo) drawTimerBar();
    }

    /**
     * Reallocates every per-unit array with the current columnCount and clears the turn and
     * state-machine fields; existing array contents are discarded, not copied.
     */
    private static void resetLevelState() {
        boardCells = new int[12];
        cellFlags2 = new int[columnCount * 4];
        unitScores = new int[columnCount];
        unitLives = new int[columnCount];
        unitHits = new int[columnCount];
        unitTries = new int[columnCount];
        unitDone = new boolean[columnCount];
        unitJoker = new boolean[columnCount];
        turnNumber = 0;
        currentIndex = 0;
        pageIndex = 0;
        lastRoll = 0;
        startTime = 0;
        activeIndex = 0;
        diceValue = 0;
        hasNewItem = false;
        pendingState = -1;
        currentState = 0;
        deadline = 0;
        stateStart = 0;
        nextState = 0;
        lastInputTime = 0;
        frameDirty = false;
        roundsPlayed = 0;
        stopPlayer();
    }

    /**
     * Swaps resource set 3 for the level resources, then gives every unit 5 lives and clears its
     * hit and try counts before queueing state 2.
     */
    private static void loadLevel() {
        System.gc();
        unloadImages(3);
        loadLevelResource(2);
        loadLevelResource(4);
        loadLevelResource(5);
        loadLevelResource(6);
        loadSound(1);
        initScene();

        exitRequested = false;
        resetLevelState();
        // resetLevelState set turnNumber to 0, but turns are counted from 1 here.
        turnNumber = 1;
        currentIndex = 0;
        for (int i = 0; i < columnCount; i++) {
            cellFlags2[i * 4] = i;
            unitLives[i] = 5;
            unitHits[i] = 0;
            unitTries[i] = 0;
        }

        queueState(2);
    }

    /**
     * Setting currentState to 666 makes stepGame return false (666 > 19) while the arrays are
     * released and resource set 3 is loaded back.
     */
    private static void unloadLevel() {
        currentState = 666;
        cellFlags2 = null;
        unitScores = null;
        unitLives = null;
        unitHits = null;
        unitTries = null;
        unitDone = null;

        unloadImages(2);
        unloadSound(1);
        unloadImages(4);
        unloadImages(5);
        unloadImages(6);
        loadLevelResource(3);

        System.gc();
    }

    private static void requestExit() {
        exitRequested = true;
    }

    /**
     * Loads the menu, board and font-width tables, resets all session fields, reads the saved
     * progress, and then advances and loads each category's stage silently before writing the
     * progress back once.
     */
    private static void initSession2() {
        scrollTarget = 0;
        scrollAccumulator = 0;
        buildSinTable();
        menuLayout = loadShortBlock(0, 142, 24, null);
        boardLayout = loadShortBlock(0, 0xa6, 432, null);
        fontWidths = loadShortBlock(0, 62, 24, null);
        labels = new String[6];
        cellIndices = new int[20];
        angleTicks = 0;
        arrowFlag = 0;
        targetX = 0;
        holdCounter = 0;
        inputLatch = 0;
        panelState = 0;
        moveCount = 0;
        edgeCount = 0;
        stateQueued = false;
        comboCount = 0;
        originX = 120;
        baseY = 160;
        isPaused = false;
        dealCount = 0;
        panelTop = 0;
        blueCount = 0;
        greenCount = 0;
        panelPadX = 0;
        panelPadY = 0;
        scaleFactor = 1;
        inSubMenu = false;
        recordScores = new int[6];
        recordTimes = new int[6];
        for (int i = 0; i < 6; i++) {
            recordScores[i] = 0;
            recordTimes[i] = 0;
        }
        bitStatus = 0;
        textIndex = 0;
        textVariant = 0;
        pendingState = -1;
        currentState = 0;
        deadline = 0;
        stateStart = 0;
        nextState = 0;
        lastInputTime = 0;
        frameDirty = false;
        loadProgress();
        for (int i = 0; i < 6; i++)
            updateStage(i, true);
        saveProgress();
        loadLevelResource(3);
    }

    /**
     * Called once per frame: returns false on an exit request, otherwise promotes a pending state
     * whose deadline has passed and runs the entry actions of any requested state.
     */
    private static boolean stepGame() {
        frameDirty = false;
        if (exitRequested) {
            return false;
        }
        applyPendingState();
        // A nextState of 0 means no request, so state 0 is only ever reached through reset code,
        // never through enterState.
        if (nextState != 0) {
            enterState(nextState);
        }
        needsRedraw = true;
        // States above 19 (such as 666) end the loop by returning false.
        return currentState <= 19;
    }

    /**
     * Example: scheduleState(3000, 4) at currentTime 10000 makes state 4 due once currentTime
     * exceeds 13000.
     */
    private static void scheduleState(int delay, int state) {
        stateStart = currentTime;
        deadline = stateStart + delay;
        pendingState = state;
    }

    private static void applyPendingState() {
        // The strict comparison means a state becomes due one tick after its deadline, not on it.
        if ((pendingState > -1) && (deadline < currentTime)) {
            nextState = pendingState;
            pendingState = -1;
        }
    }

    /**
     * An immediate request also cancels any delayed state that is still pending.
     */
    private static void queueState(int state) {
        if (stateQueued) {
            return;
        }
        stateQueued = true;
        nextState = state;
        pendingState = -1;
        lastInputTime = currentTime;
    }

    // Runs the entry actions of the given game state.
    private static void enterState(int state) {
        // Clearing nextState, pendingState and stateQueued first lets the entry actions below
        // queue or schedule the following state themselves.
        nextState = 0;
        currentState = state;
        pendingState = -1;
        stateQueued = false;
        switch (currentState) {
            case 1:
                showPanel(strings[34], 0);
                highlightColor = 0xffffff;
                currentParagraph = 0;
                return;
            case 2:
                showPanel(null, 0);
                saveProgress();
                return;
            case 3:
                // After ten rolls the round ends with the standings in state 19 instead of another
                // move.
                if (roundsPlayed >= 10) {
                    queueState(19);
                    return;
                }
                setOrigin(60, 160);
                initScale();
                scheduleState(3000, 4);
                rollDie();
                return;
            case 4:
                showPanel(null, 1);
                scheduleState(1700, 5);
                return;
            case 5:
                activeIndex = 0;
                moveCount = 0;
                buildPositionList();
                updateLevelType();
                computeStatePaths();
                return;
            case 6:
                loadCurrentCoords();
                cellFlags2[currentIndex * 4 + 1] = cellIndices[activeIndex * 2];
                cellFlags2[currentIndex * 4 + 2] = cellIndices[activeIndex * 2 + 1];
                startTime = currentTime;

                // Movement time grows with the roll: a 4 schedules state 7 after 800 ms.
                scheduleState(200 * diceValue, 7);
                return;
            case 7:
                // Column 9 is a landing that asks no question, so play goes back to rolling in
                // state 3.
                if (cellFlags2[currentIndex * 4 + 2] == 9) {
                    queueState(3);
                    return;
                }
                // Example: a roll of 3 gives (3 + 2) * 250 = 1250 ms before the question appears.
                int panelLenTime = diceValue + 2;
                scheduleState(250 * panelLenTime, 8);

                return;
            case 8:
                onRollResult();
                playTrack(5, 1);
                if (isSolo) {
                    scheduleState(6000, 9);
                }
                roundsPlayed++;
                return;
            case 9:
            case 16:
                showChoices();
                if (isSolo) {
                    playTrack(4, 1);
                }
                startTime = currentTime;
                statusText = strings[45];
                lastRoll = -1;
                if (isSolo) {
                    // In solo mode the player has 7 seconds to answer; state 10 then evaluates
                    // whatever lastRoll holds, and -1 counts as no answer.
                    scheduleState(7000, 10);
                }
                return;
            case 10:
                if (isSolo) {
                    stopIfCurrent(4);
                }

                comboCount = 0;
                if (lastRoll == -1) {
                    statusText = strings[45];
                    playTrack(6, 1);
                } else if (isLuckyTurn()) {
                    addBonusScore();
                    statusText = strings[46];
                    playTrack(3, 1);
                } else {
                    statusText = strings[47];
                    vibrate(70);
                    playTrack(6, 1);
                }
                showPanel(statusText, 0);
                return;
            case 11:
                handleAnswer();
                return;
            case 12:
                playTrack(1, 1);
                showPanel(strings[63], 0);
                return;
            case 13:
                String livesText = strings[55];
                livesText = replacePlaceholder(livesText, new StringBuffer().append(unitLives[currentIndex]).toString(), 1);
                showPanel(replacePlaceholder(livesText, "5000", 2), 0);
                scheduleState(5000, 14);
                // Lives are set to 6 after the message is built, so the text shows the value
                // before the change.
                unitLives[currentIndex] = 6;
                return;
            case 14:
                String toks = strings[40] + ' ' + unitScores[currentIndex];
                showDialog(strings[53], (7 - unitLives[currentIndex]) + "\n\n" + toks, 0);
                return;
            case 15:
                onRollResult();

                scheduleState(6000, 16);

                return;
            case 17:
                playTrack(2, 1);
                if (isSolo) {
                    if (unitJoker[currentIndex]) {
                        // The low six bits of the mask are the collected categories; unless all
                        // six are set, the panel reports how many were answered.
                        if ((cellFlags2[currentIndex * 4 + 3] & 0x3f) != 63) {
                            int numAnsw = 0;
                            int coded = cellFlags2[currentIndex * 4 + 3];
                            // Counts the set bits among the low six: a mask of binary 101101 gives
                            // 4.
                            for (int i = 0; i < 6; i++) {
                                if ((coded & 1) == 1) {
                                    numAnsw++;
                                }
                                coded >>= 1;
                            }
                            String pts = replacePlaceholder(strings[50], new StringBuffer().append(numAnsw).toString(), 1);
                            pts = replacePlaceholder(pts, new StringBuffer().append(unitScores[currentIndex]).toString(), 2);
                            showPanel(pts, 0);
                        } else {
                            unitScores[currentIndex] += 50000;
                            showDialog(strings[49], new StringBuffer().append(unitScores[currentIndex]).toString(), 0);
                        }
                    } else {
                        showDialog(strings[48], new StringBuffer().append(unitScores[currentIndex]).toString(), 0);
                    }
                } else {
                    // This hit-rate division assumes the unit has at least one try.
                    int br = unitHits[currentIndex] * 100 / unitTries[currentIndex];
                    if (columnCount == 1) {
                        showDialog(strings[51], new StringBuffer().append(br).toString(), 0);
                    } else {
                        showDialog(labels[currentIndex] + ' ' + strings[52], new StringBuffer().append(br).toString(), 0);
                    }
                }
                unitDone[currentIndex] = true;
                // In team mode one finish ends the game for every unit, while in solo mode only
                // the current unit is retired.
                if (!isSolo) {
                    for (int i = 0; i < columnCount; i++) {
                        unitDone[i] = true;
                    }
                }
                return;
            case 18:
                // A qualifying score first shows the name-entry dialog; otherwise play goes
                // straight on to the next unit or the standings.
                if (isHighScoreEntry()) {
                    showDialog(strings[54], labels[currentIndex], 0);
                    return;
                }
                finishRound();
                return;
            case 19:
                if (columnCount > 1) {
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < columnCount; i++) {
                        buf.append("\u0014" + (i + 1) + ". ");
                        buf.append(labels[i]);
                        if (isSolo) {
                            buf.append(" " + unitScores[i]);
                        } else {
                            int br;
                            if (unitTries[i] == 0) {
                                br = 0;
                            } else {
                                br = unitHits[i] * 100 / unitTries[i];
                            }
                            buf.append("\u0015 " + br);
                        }
                    }
                    showPanel(buf.toString(), 0);
                    highlightColor = 0xffffff;
                    currentParagraph = 0;
                    return;
                }
                // With a single unit there is no standings table, so the game ends at once.
                queueState(666);
                return;
            default:
                return;
        }
    }

    /**
     * A category is credited only on column 6 or in solo mode, and hasNewItem is raised only when
     * its bit was not already set.
     */
    private static void markItemFound() {
        if (cellFlags2[currentIndex * 4 + 2] == 6 || isSolo) {
            if ((cellFlags2[currentIndex * 4 + 3] & (1 << bitStatus)) == 0) {
                hasNewItem = true;
                cellFlags2[currentIndex * 4 + 3] |= 1 << bitStatus;
            }
        }
    }

    private static void addBonusScore() {
        if (isSolo) {
            // Faster answers pay more: answering 3500 ms into the 7000 ms window gives 1000 + 4000
            // - 2000 = 3000 points, doubled to 6000 in joker mode or on column 6.
            int points = 1000 + (4000 - (int) ((currentTime - startTime) * 4000L / 7000L));
            if (unitJoker[currentIndex] || (cellFlags2[currentIndex * 4 + 2] == 6)) {
                points <<= 1;
            }
            unitScores[currentIndex] += points;
        }
        markItemFound();
    }

    /**
     * Applies the answer: solo mode trades lives for wrong answers and awards a joker once all six
     * categories are collected, while team mode only counts tries and hits and wins when a unit
     * back on column 0 holds all six.
     */
    private static void handleAnswer() {
        if (isSolo) {
            if (!unitJoker[currentIndex]) {
                if (isLuckyTurn()) {
                    if ((cellFlags2[currentIndex * 4 + 3] & 0x3f) == 63) {
                        unitJoker[currentIndex] = true;
                        // Each remaining life is worth 5000 on becoming a joker; the mask is
                        // cleared and bitStatus set to -1 so that joker questions then run through
                        // the categories in order starting at 0.
                        unitScores[currentIndex] += unitLives[currentIndex] * 5000;
                        statusText = unitLives[currentIndex] + " x 5000";
                        queueState(12);
                        bitStatus = -1;
                        cellFlags2[currentIndex * 4 + 3] = 0;
                        return;
                    }
                    // A correct answer keeps the same unit, which rolls again through state 2.
                    queueState(2);
                } else {
                    unitLives[currentIndex]--;
                    if (unitLives[currentIndex] < 1) {
                        queueState(17);
                        return;
                    }
                    nextPlayer();
                }
            } else {
                // In joker mode every answer reached here costs a life; state 14 continues and
                // state 17 ends that unit's game.
                unitLives[currentIndex]--;
                if (unitLives[currentIndex] < 1) {
                    queueState(17);
                } else {
                    queueState(14);
                }
            }
        } else {
            unitTries[currentIndex]++;
            if (isLuckyTurn()) {
                unitHits[currentIndex]++;
                if ((cellFlags2[currentIndex * 4 + 2] == 0)
                        && ((cellFlags2[currentIndex * 4 + 3] & 0x3f) == 63)) {
                    queueState(17);
                } else {
                    queueState(2);
                }
            } else {
                nextPlayer();
            }
        }
    }

    /**
     * In team mode a finish ends the game; in solo mode the next unit still playing takes over,
     * and state 19 follows only when all are done.
     */
    private static void finishRound() {
        if (!isSolo) {
            queueState(19);
        } else {
            for (int i = 0; i < columnCount; i++) {
                if (!unitDone[i]) {
                    nextPlayer();
                    return;
                }
            }
            queueState(19);
        }
    }

    /**
     * Advances cyclically past finished units, counting a new turn at each wrap from the last unit
     * to unit 0; at least one unit must be unfinished for the loop to end.
     */
    private static void nextPlayer() {
        do {
            if (currentIndex < (columnCount - 1)) {
                currentIndex++;
            } else {
                currentIndex = 0;
                turnNumber++;
            }
        } while (unitDone[currentIndex]);

        rollDie();
        queueState(2);
    }

    private static void rollDie() {
        // Yields 1 to 6 as long as nextRandom returns a non-negative value.
        diceValue = 1 + (nextRandom() % 6);
    }

    /**
     * Tries to insert the score into table 1 (solo points) or table 0 (hit percentage); an index
     * of 0 or more means it made the list.
     */
    private static boolean isHighScoreEntry() {
        int idx;
        if (isSolo) {
            idx = insertScore(1, labels[currentIndex], unitScores[currentIndex], 0, 0, null);
            if (idx > -1) {
                return true;
            }
        } else {
            int hits = unitHits[currentIndex] * 100 / unitTries[currentIndex];
            idx = insertScore(0, labels[currentIndex], hits, 0, 0, null);
            if (idx > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both bonus kinds shrink linearly with level: level 3 gives 56 for type 0 and 70000 for type
     * 1, and any other type gives 0.
     */
    private static int getBonus(int type, int level) {
        if (type == 0) {
            return (10 - level) * 8;
        }
        if (type == 1) {
            return (10 - level) * 10000;
        }
        return 0;
    }

    private static int getDefaultValue() {
        return 0;
    }

    private static String getAuthorTag() {
        return "Abc";
    }

    /**
     * Reads six byte pairs (stage, count), one per category; ByteArrayInputStream.read returns -1
     * past the end, so a shorter record leaves -1 in the missing entries, and any exception leaves
     * the defaults in place.
     */
    private static void loadProgress() {
        byte data[];
        if ((data = readRecord("TRC_Q")) != null) {
            try {
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                for (int i = 0; i < 6; i++) {
                    recordScores[i] = bin.read();
                    recordTimes[i] = bin.read();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the same layout loadProgress reads; write(int) keeps only the low byte of each value,
     * and a failed write is ignored.
     */
    private static void saveProgress() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            bout.write(recordScores[i]);
            bout.write(recordTimes[i]);
        }
        try {
            writeRecord("TRC_Q", bout.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Unloads the category's current string block when not silent, advances its stage (values
     * above 0 are reset to 0), loads the new block and zeroes the counter of the category in
     * bitStatus.
     */
    private static void updateStage(int category, boolean silent) {
        if (!silent) {
            clearStrings(menuLayout[(category + recordScores[category]) * 2]);
        }
        recordScores[category]++;
        if (recordScores[category] > 0) {
            recordScores[category] = 0;
        }
        loadStrings(menuLayout[(category + recordScores[category]) * 2]);
        recordTimes[bitStatus] = 0;
        if (!silent) {
            saveProgress();
        }
    }

    /**
     * Chooses the question category (in order for a joker, at random on column 0, otherwise from
     * the cell's board entry), counts one more question in it and derives textIndex from the stage
     * base plus four strings per question.
     */
    private static void onRollResult() {
        hasNewItem = false;
        pageIndex = 0;
        if (unitJoker[currentIndex]) {
            bitStatus++;
        } else if (cellFlags2[currentIndex * 4 + 2] == 0) {
            bitStatus = nextRandom() % 6;
        } else {
            bitStatus = boardLayout[cellFlags2[currentIndex * 4 + 1] * 12 * 3 + cellFlags2[currentIndex * 4 + 2] * 3];
        }
        recordTimes[bitStatus]++;
        if (recordTimes[bitStatus] > 9) {
            updateStage(bitStatus, false);
        }
        int frame = recordScores[bitStatus];
        // Example: with a stage base B and a count of 3, the prompt is strings[B + 12] and its
        // answers are B + 13 to B + 15.
        textIndex = menuLayout[(bitStatus + frame) * 2 + 1] + recordTimes[bitStatus] * 4;
        showRollMessage();
        textVariant = nextRandom() % 3;
    }

    private static void showRollMessage() {
        showPanel("\u0014" + strings[textIndex], 2);
    }

    /**
     * Position p shows answer offset (textVariant + p) % 3, so with textVariant 1 the three lines
     * show offsets 1, 2 and 0.
     */
    private static void showChoices() {
        inSubMenu = false;
        pageIndex = 0;
        showPanel("\u00141. " + strings[textIndex + 1 + (textVariant) % 3]
                + "\n\u00142. " + strings[textIndex + 1 + (textVariant + 1) % 3]
                + "\n\u00143. " + strings[textIndex + 1 + (textVariant + 2) % 3],
                3);
        currentParagraph = 0;
        highlightColor = 0x9be200;
    }

    /**
     * The correct answer is always offset 0, which sits at the position p where (p + textVariant)
     * % 3 == 0; with textVariant 1 that is p = 2, matching the listing in showChoices.
     */
    private static boolean isLuckyTurn() {
        if ((lastRoll == -1) || ((lastRoll + (textVariant)) % 3 != 0)) {
            return false;
        }
        return true;
    }

    /**
     * Draws the 14 ring sprites (ids 9 to 22) at their rest offsets from the highest id down,
     * shifted so that an offsetX of 120 adds no horizontal shift, and optionally the title sprite
     * below them.
     */
    private static void drawRing(int offsetX, int offsetY, boolean showLabel) {
        for (int i = 13; i >= 0; i--) {
            drawSprite(9 + i, ringOffsets[i * 2] + 25 + (offsetX - 120), ringOffsets[i * 2 + 1] + offsetY + 1, 36, 0);
        }
        if (showLabel) {
            drawSprite(8, offsetX, offsetY + 24 + 12 + 2, 17, 0);
        }
    }

    private static void initBoard() {
        animationTime = 0;
        ringOffsets = loadShortBlock(0, 86, 56, null);
        buildSinTable();
        initBackgroundScene();
        playTrack(0, 1);
    }

    /**
     * Bounds c to the range a to b; the arguments are ordered low, high, value.
     */
    private static int clamp(int a, int b, int c) {
        if (c < a) {
            return a;
        }
        if (c > b) {
            return b;
        }
        return c;
    }

    /**
     * Linear blend from src to dst by dt out of duration; duration must be nonzero. Example:
     * interpolate(0, 36, 600, 1200) gives 18.
     */
    private static int interpolate(int src, int dst, int dt, int duration) {
        return (dst * dt + src * (duration - dt)) / duration;
    }

    // Splash sequence: three still images, then the rings fly into place around the title.
    private static void drawSplash() {
        // The white fill runs only during the still images; from 3070 ms on renderScene is drawn
        // first instead.
        if (animationTime < 3070) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
        }

        if (animationTime < 920) {
            drawSprite(2, 120, 160, 3, 0);
        } else if (animationTime < 1820) {
            drawSprite(3, 120, 160, 3, 0);
        } else if (animationTime >= 3070) {
            renderScene();
            // The title slide starts 3800 ms into the ring phase (6870 ms overall) and covers 36
            // pixels over 1200 ms, clipped to the band from y 160 to 196.
            int slide = interpolate(0, 36, clamp(0, 1200, animationTime - 3070 - 5000 + 1200), 1200);

            setClipRect(0, 160, 240, 36);
            drawSprite(8, 120, 124 + slide, 17, 0);
            setClipRect(0, 0, 240, 320);

            // Ring flight lasts 5000 ms: at t = 0 each ring sits on its sine orbit, and at t =
            // 5000 it rests at its ringOffsets position.
            int t = clamp(0, 5000, animationTime - 3070);

            for (int i = 13; i >= 0; i--) {
                // The sine table is indexed in degrees modulo 360, and the shift by 6 scales its
                // values down to a pixel radius; the +90 turns the x term into a cosine.
                int x0 = 120 + (sineTable[(150 + i * 26 + (animationTime >> 4) + 90) % 360] >> 6);
                int y0 = 160 + (sineTable[(150 + i * 20 + (animationTime >> 4)) % 360] >> 6);
                drawSprite(9 + i, 25 + interpolate(x0, ringOffsets[i * 2], t, 5000),
                        124 + interpolate(y0, ringOffsets[i * 2 + 1], t, 5000), 36, 0);
            }
        } else {
            drawSprite(4, 120, 160, 3, 0);
        }
        // Time advances by the frame delta after drawing, so the first frame always shows the
        // first image.
        animationTime += frameDelta;
    }

    /**
     * Calls waitForPaint at most once every 100 ms of elapsed time: for example, with scrollTarget
     * at 5000 it fires at 5101.
     */
    private static void updateScroll() {
        // If the clock has moved behind the last mark, the mark is set 1000 ms behind the clock so
        // that the next check fires at once.
        if (scrollTarget > elapsedTime) {
            scrollTarget = elapsedTime - 1000;
        }
        if ((elapsedTime - scrollTarget) > 100) {
            waitForPaint();
            scrollTarget = elapsedTime;
        }
    }
}
