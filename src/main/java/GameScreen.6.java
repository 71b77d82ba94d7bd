/*
 * Renders the 240x320 screen on each refresh. refreshScene first aims the M3G camera, poses the
 * die node and renders the world. It then hides every 3D node and, depending on currentState,
 * re-enables and places markers, unit tiles and selectors on a grid, and draws 2D panels, pips,
 * slots and soft keys with Graphics. All state is held in static fields shared by these methods:
 * 16.16 fixed-point die position and velocity, four-int unit records in cellFlags2, three-short
 * grid cells in collisionGrid, and the panel frame and paged text that showPanel sets and
 * drawPanel reads.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int[] keyMap;
    public static int keysHeld;
    public static int keysPressed;
    public static byte[] readBuffer = new byte[4096];
    /**
     * Same size as resourceDataBackup, so either buffer can hold a full copy of the other.
     */
    public static byte[] resourceData = new byte[67322];
    public static int resourceLength;
    public static byte[] resourceDataBackup = new byte[67322];
    public static int resourceOffset;
    public static int tickCount;
    public static int pendingKey = -1;
    public static int repeatKey = -1;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int elapsedTime;
    public static int currentTime;
    public static int frameDelta;
    public static boolean hasNewItem;
    public static byte[] resourceBytes;
    public static short[] resourceIndex;
    public static byte resourceType;
    public static DataInputStream bufferStream;
    public static String[] strings = new String[338];
    public static int[] slotValues = new int[20];
    public static boolean[] slotFlags = new boolean[20];
    public static Graphics graphics;
    public static boolean redrawRequested;
    public static String[] wrappedLines;
    public static int unitCount;
    public static int lineSpacing;
    public static int columnsPerRow;
    public static int textLineCount;
    public static int pageCount;
    public static int menuIndex;
    public static int menuSize;
    public static int menuTop;
    public static int roundNumber;
    public static int turnNumber;
    public static int playerScore;
    public static int opponentScore;
    public static int highScore;
    public static int soundVolume;
    public static int vibrationLevel;
    public static int difficulty;
    public static int levelNumber;
    public static int unlockedLevels;
    public static int messageTimer;
    public static int messageIndex;
    public static short[] fontWidths;
    public static short[] collisionGrid;
    public static int cursorX;
    public static int cursorY;
    public static int targetCellX;
    public static int targetCellY;
    public static int moveTimer;
    public static int moveStep;
    public static int[] selectorPairs;
    public static int moveCount;
    public static int selectorTimer;
    public static int[] levelTiles;
    public static int borderIndex;
    public static World scene;
    public static Camera camera;
    public static Transform cameraTransform;
    /**
     * Index 0 and 1 are built in initScene; they differ only in blending mode.
     */
    public static CompositingMode[] compositingModes = new CompositingMode[2];
    public static PolygonMode[] polygonModes = new PolygonMode[2];
    public static SceneNode backdrop;
    public static SceneNode floorNode;
    public static SceneNode[] markerNodes;
    public static SceneNode[] markerLabelNodes;
    public static SceneNode[] cubeNodes;
    public static SceneNode playerNode;
    public static SceneNode[] worldTileNodes;
    public static SceneNode[] bodyNodes;
    public static SceneNode[] worldTileShadowNodes;
    public static SceneNode[] finNodes;
    /**
     * Die position in 16.16 fixed point; applyCamera divides by 65536 to get scene units.
     */
    public static int camX = 0;
    public static int camY = 0;
    public static int camZ = 0;
    /**
     * Die velocity in 16.16 units per 5-unit simulation step; stepMotion subtracts 1024 from velY
     * each step as gravity.
     */
    public static int velX = 0;
    public static int velY = 0;
    public static int velZ = 0;
    /**
     * Die rotations about X, Y and Z in ten-thousandths of a degree, since applyCamera divides
     * them by 10000 before postRotate.
     */
    public static int rotX = 0;
    public static int hoverIndex = 0;
    public static int answerCount = 0;
    public static int smoothedX;
    public static int smoothedZ;
    public static int targetX;
    public static int targetZ;
    public static int eyeX;
    public static int eyeY;
    public static int eyeZ;
    public static boolean cameraMoving;
    public static int activeSlot;
    public static int bounceCount;
    public static int markerLift;
    /**
     * Two angles per face value: entries 2v-2 and 2v-1 are the final X and Z angles (in degrees)
     * for a die showing v.
     */
    public static int[] diceFaceAngles;
    /**
     * Unconsumed time; stepMotion adds frameDelta and removes 5 per physics step, keeping any
     * remainder for the next frame.
     */
    public static int driftAccum;
    public static int originX;
    public static int baseY;
    public static boolean isPaused;
    public static int dealCount;
    public static int panelTop;
    public static int blueCount;
    public static int greenCount;
    public static int panelPadX;
    public static int panelPadY;
    public static int rank;
    public static int currentParagraph;
    public static long startTime;
    public static int activeIndex;
    public static int diceValue;
    public static boolean hasBitBonus;
    /**
     * Four ints per unit: entries +1 and +2 are the unit's grid row and column, and entry +3 is a
     * six-bit mask of owned items.
     */
    public static int[] cellFlags2;
    public static boolean exitRequested;
    public static int currentState;
    public static long targetFrameTime;
    public static int bitStatus;
    /**
     * Indexed by whole degrees 0..359, as computeShade and placeSelectors take time modulo 360.
     */
    public static short[] sineTable;

    /**
     * Builds the shared render state. Blending 68 and 65 are the M3G REPLACE and ALPHA_ADD
     * constants, and culling 161 and 160 are CULL_FRONT and CULL_BACK, with 165 selecting smooth
     * shading. In the code shown, only this method creates camera, cameraTransform and scene,
     * which applyCamera dereferences, so it must run first.
     */
    private static final void initScene() {
        compositingModes[0] = new CompositingMode();
        compositingModes[0].setBlending(68);
        compositingModes[0].setDepthWriteEnable(true);
        compositingModes[0].setDepthTestEnable(true);
        compositingModes[1] = new CompositingMode();
        compositingModes[1].setBlending(65);
        compositingModes[1].setDepthWriteEnable(true);
        compositingModes[1].setDepthTestEnable(true);
        polygonModes[0] = new PolygonMode();
        polygonModes[0].setCulling(161);
        polygonModes[0].setShading(165);
        polygonModes[0].setPerspectiveCorrectionEnable(true);
        polygonModes[1] = new PolygonMode();
        polygonModes[1].setCulling(160);
        polygonModes[1].setShading(165);
        polygonModes[1].setPerspectiveCorrectionEnable(true);
        camera = new Camera();
        cameraTransform = new Transform();
        scene = new World();
        scene.addChild(camera);
        scene.setActiveCamera(camera);
    }

    // Advances the bouncing die in steps of 5 time units while it is moving.
    private static boolean stepMotion() {
        // Physics runs only while a roll is in progress; otherwise the method just requests a
        // redraw or reports exit.
        if (cameraMoving) {
            int shake;
            // Random sideways kicks fade linearly over 2000 time units after the roll began at
            // activeSlot and stop once this reaches 0.
            if ((shake = 2000 - (currentTime - activeSlot)) < 0) {
                shake = 0;
            }
            driftAccum += frameDelta;
            // Consumes the accumulated time in fixed 5-unit steps, so the trajectory is the same
            // at any frame rate; a frame of 12 runs two steps and carries 2 over.
            while (driftAccum > 0) {
                // A landing happens only when falling below height 327680 (5.0 in 16.16); the die
                // is snapped back to that floor before bouncing.
                if (camY < 327680 && velY < 0) {
                    camY = 327680;
                    int remaining;
                    // Bounce strength depends on the time left until targetFrameTime minus 800, so
                    // bounces die out 800 units before the roll's end time.
                    if ((remaining = (int) (targetFrameTime - currentTime) - 800) < 0) {
                        remaining = 0;
                    }
                    // Rebound speed is r*r + 20r divided by 2b*b + 1 for bounce b. With r = 200,
                    // the first bounce gives 44000, and the second gives 44000/3 = 14666.
                    velY = remaining * remaining + remaining * 20;
                    velY /= bounceCount * bounceCount * 2 + 1;
                    bounceCount++;
                    // Caps the rebound so large remaining times cannot throw the die out of view.
                    if (velY > 50000) {
                        velY = 50000;
                    }
                    // Strong rebounds keep about 39% (100/256) of horizontal speed plus a random
                    // kick scaled by shake/1024; weak ones stop the die entirely.
                    if (velY > 10000 && remaining > 0) {
                        velX = velX * 100 >> 8;
                        velZ = velZ * 100 >> 8;
                        velX += (nextRandom() % 20000 - 10000) * shake >> 10;
                        velZ += (nextRandom() % 20000 - 10000) * shake >> 10;
                    } else {
                        velX = 0;
                        velY = 0;
                        velZ = 0;
                    }
                }
                velY -= 1024;
                camX += velX;
                camY += velY;
                camZ += velZ;
                int spin;
                // Spin stays above zero until 1300 units before targetFrameTime. At zero the Y
                // angle is 0 and the X and Z angles equal the diceFaceAngles pair for diceValue,
                // so the die settles showing that value. diceValue must be 1 or more, or the index
                // goes negative.
                if ((spin = (int) (targetFrameTime - currentTime) - 1300) < 0) {
                    spin = 0;
                }
                rotX = spin * 1400 + diceFaceAngles[diceValue * 2 - 2] * 10000;
                hoverIndex = spin * 1020;
                answerCount = spin * 370 + diceFaceAngles[diceValue * 2 - 1] * 10000;
                driftAccum -= 5;
            }
        }
        // The return value is false only on exit; otherwise a redraw is always requested, whether
        // or not the die moved.
        if (exitRequested) {
            return false;
        }
        redrawRequested = true;
        return true;
    }

    private static void hideTiles() {        // iterate through all tiles, disable rendering
        // worldTileShadowNodes is indexed with the same counter, so it must be at least as long as
        // worldTileNodes.
        for (int infIterator = 0; infIterator < worldTileNodes.length; infIterator++) {
            worldTileNodes[infIterator].playerListener.setRenderingEnable(false);
            worldTileShadowNodes[infIterator].playerListener.setRenderingEnable(false);
        }
    }

    private static void hideMarkers() {        // iterate through all markers and cubes, disable rendering
        // markerLabelNodes shares the index, so it must be at least as long as markerNodes.
        for (int infIterator = 0; infIterator < markerNodes.length; infIterator++) {
            markerNodes[infIterator].playerListener.setRenderingEnable(false);
            markerLabelNodes[infIterator].playerListener.setRenderingEnable(false);
        }
        for (int infIterator = 0; infIterator < cubeNodes.length; infIterator++) {
            cubeNodes[infIterator].playerListener.setRenderingEnable(false);
        }
    }

    /**
     * Computes the camera from the eye and target fields after updateSimulation, with the target
     * height fixed at -20. The aspect ratio 0.75 matches the 240x320 viewport. It then poses the
     * die through the backdrop node: translated to camX/camY/camZ, rotated about X, Y and Z in
     * that order, and scaled by 0.02.
     */
    private static void applyCamera() {
        updateSimulation();
        lookAt(cameraTransform,
                eyeX / 65536.0f, eyeY / 65536.0f, eyeZ / 65536.0f,
                targetX / 65536.0f, -20.0f, targetZ / 65536.0f,
                0.0f, 1.0f, 0.0f);
        camera.setPerspective(65.0f, 0.75f, 10.1f, 20000.0f);
        camera.setTransform(cameraTransform);
        floorNode.volumeControl.setIdentity();
        floorNode.playerListener.setTransform(floorNode.volumeControl);

        backdrop.volumeControl.setIdentity();
        backdrop.volumeControl.postTranslate(camX / 65536.0f, camY / 65536.0f, camZ / 65536.0f);
        backdrop.volumeControl.postRotate(rotX / 10000.0f, 1.0f, 0.0f, 0.0f);
        backdrop.volumeControl.postRotate(hoverIndex / 10000.0f, 0.0f, 1.0f, 0.0f);
        backdrop.volumeControl.postRotate(answerCount / 10000.0f, 0.0f, 0.0f, 1.0f);
        backdrop.volumeControl.postScale(0.02f, 0.02f, 0.02f);
        backdrop.playerListener.setTransform(backdrop.volumeControl);

        setViewport(0, 0, 240, 320);
        renderWorld(scene);
        releaseGraphics3D();
    }

    /**
     * Returns the shared bufferStream as left by loadBlock for this record, not a new stream.
     */
    public static InputStream openResource(int recordId) {
        loadBlock(recordId);
        InputStream resourceStream = bufferStream;
        return resourceStream;
    }

    // update camera and hide all nodes, then draw the screen of the current state
    private static void refreshScene() {
        // Clears the grid offset that setOrigin may have set, so unit and selector placement
        // starts from the grid origin on every refresh.
        originX = 0;
        baseY = 0;
        // The world is rendered inside applyCamera before the hide calls below. The visibility and
        // transforms set later in this method therefore reach the screen on the following refresh.
        applyCamera();
        hideTiles();
        hideMarkers();
        for (int infIterator = 0; infIterator < bodyNodes.length; infIterator++) {
            bodyNodes[infIterator].playerListener.setRenderingEnable(false);
            finNodes[infIterator].playerListener.setRenderingEnable(false);
        }
        // A refresh that finds no motion left by the previous one restarts the roll: shake timer,
        // bounce count and a random starting position. Because cameraMoving is cleared right
        // after, only state 3 (via beginCountdown) keeps a roll going across refreshes.
        if (!cameraMoving) {
            activeSlot = currentTime;
            bounceCount = 0;
            camX = nextRandom() % 4096 - 2048;
            camY = 0;
            camZ = (nextRandom() % 1024 - 512) * 10000;
        }
        cameraMoving = false;
        backdrop.playerListener.setRenderingEnable(false);
        playerNode.playerListener.setRenderingEnable(false);
        // States 1, 14 and any unlisted state break out of the switch to the shared
        // drawSoftKeys(33, -1) at the end; all other cases draw their own soft keys, or none, and
        // return.
        switch (currentState) {
            case 1:
                drawPanel();
                break;
            case 2:
                drawBoardOverview();
                drawEdges();
                drawSlots(rank, -1);
                drawSoftKeys(41, -1);
                return;
            case 3:
                beginCountdown();
                drawSoftKeys(-1, -1);
                return;
            case 4:
                clearScreen();
                drawOutroScreen();
                return;
            case 5:
                drawEdges();
                placeAllMarkers();
                placeUnits();
                drawSlots(rank, -1);
                placeSelectors();
                drawCursor();
                drawSoftKeys(43, -1);
                return;
            case 6:
                drawEdges();
                placeUnits();
                interpolatePosition();
                placeAllMarkers();
                drawCursor();
                drawSoftKeys(33, -1);
                return;
            case 7:
                drawEdges();
                placeAllMarkers();
                drawCursor();
                return;
            case 8:
            case 15:
                drawResultPage();
                return;
            case 9:
            case 16:
                drawResultPrompt();
                return;
            case 10:
            case 11:
                clearScreen();
                redrawPanel();
                if (hasBitBonus) {
                    drawSlots(rank, bitStatus);
                } else {
                    drawSlots(rank, -1);
                }
                drawSoftKeys(33, -1);
                return;
            case 12:
            case 13:
                clearScreen();
                drawPanel();
                drawSoftKeys(33, 35);
                return;
            case 14:
                clearScreen();
                drawPanel();
                break;
            case 17:
            case 18:
            case 19:
                clearScreen();
                drawPanel();
                drawSoftKeys(33, 35);
                return;
            default:
                break;
        }
        drawSoftKeys(33, -1);
    }

    private static void beginCountdown() {                            // show the die and start its motion
        backdrop.playerListener.setRenderingEnable(true);
        cameraMoving = true;
        // Seeds the smoothed follow position from the die's current position before the first
        // physics step.
        smoothedX = camX;
        smoothedZ = camZ;
        stepMotion();
    }

    private static void drawOutroScreen() {
        drawPanel();
        graphics.setColor(0xc8ced1);
        // The caption is drawn at x 120, half the screen width, with the rolled value's pips below
        // it.
        drawText(0, strings[42], 120, 60, 17);
        drawPips(diceValue, 120, 96);
    }

    /**
     * Counts the first unitCount units whose row and column equal n and m. This count sets
     * stacking heights, so a cell holding two units lifts a piece by 8.
     */
    private static int countMatches(int n, int m) {
        int count = 0;
        for (int infIterator = 0; infIterator < unitCount; infIterator++) {
            if (n == cellFlags2[infIterator * 4 + 1] && m == cellFlags2[infIterator * 4 + 2]) {
                count++;
            }
        }
        return count;
    }

    private static void placeUnits() {
        // Shows diceValue - 1 tiles. Row indices sit in levelTiles[0..5] and column indices in
        // levelTiles[6..11], so at most six tiles fit.
        for (int infIterator = 0; infIterator < diceValue - 1; infIterator++) {
            worldTileNodes[infIterator].playerListener.setRenderingEnable(true);
            worldTileShadowNodes[infIterator].playerListener.setRenderingEnable(true);
            worldTileNodes[infIterator].volumeControl.setIdentity();
            worldTileShadowNodes[infIterator].volumeControl.setIdentity();
            // Each grid cell takes three shorts in rows of 12 cells; entries +1 and +2 are x and
            // z, centred on 127 and scaled by 0.87. A grid x of 127 maps to 0.
            float x = (originX + collisionGrid[levelTiles[infIterator] * 12 * 3 + levelTiles[infIterator + 6] * 3 + 1] - 127) * 0.87f;
            float z = (baseY + collisionGrid[levelTiles[infIterator] * 12 * 3 + levelTiles[infIterator + 6] * 3 + 2] - 127) * 0.87f;
            // Tiles float at height 3, plus 4 per unit on the same cell; the shadow copy stays
            // flat at 0.1.
            worldTileNodes[infIterator].volumeControl.postTranslate(x, 3 + countMatches(levelTiles[infIterator], levelTiles[infIterator + 6]) * 4, z);
            worldTileShadowNodes[infIterator].volumeControl.postTranslate(x, 0.1f, z);
            worldTileNodes[infIterator].volumeControl.postScale(0.09f, 0.09f, 0.09f);
            worldTileNodes[infIterator].playerListener.setTransform(worldTileNodes[infIterator].volumeControl);
            worldTileShadowNodes[infIterator].volumeControl.postScale(0.04f, 0.04f, 0.04f);
            worldTileShadowNodes[infIterator].playerListener.setTransform(worldTileShadowNodes[infIterator].volumeControl);
        }
    }

    /**
     * Produces an opaque grey that pulses with time: the same value goes into red, green and blue.
     * When the sine term is 0, val is 0x20 and the result is 0xff202020.
     */
    private static int computeShade() {
        int time = elapsedTime >> 2;
        int val = (sineTable[time % 360] * 128 >> 16) + 0x20;
        return 0xff000000 + val + val * 256 + val * 65536;
    }

    /**
     * The angle runs 0..180 while toDrop is between 0 and toBottom, and toBottom must not be 0.
     * The lift is capped at 15000, which placeMarker turns into 15 scene units.
     */
    private static void computeTilt(int toDrop, int toBottom) {
        int angle = toDrop * 180 / toBottom;
        markerLift = (sineTable[angle] * (toBottom + 300)) >> 10;
        if (markerLift > 15000) {
            markerLift = 15000;
        }
    }

    private static void placeMarker(int i, int x, int z, boolean transparent) {
        markerNodes[i].playerListener.setRenderingEnable(true);
        markerNodes[i].volumeControl.setIdentity();
        // Stacked markers rise 4 units per marker below them, plus markerLift in thousandths.
        markerNodes[i].volumeControl.postTranslate((x - 127) * 0.87f, countSamePosition(i) * 4 + markerLift * 0.001f, (z - 127) * 0.87f);
        markerNodes[i].volumeControl.postScale(0.07f, 0.07f, 0.07f);
        markerNodes[i].playerListener.setTransform(markerNodes[i].volumeControl);
        // Only the bottom marker of a stack gets a label, laid flat just above the floor and
        // offset by 0.5 and 1.5.
        if (countSamePosition(i) == 0) {
            markerLabelNodes[i].playerListener.setRenderingEnable(true);
            markerLabelNodes[i].volumeControl.setIdentity();
            markerLabelNodes[i].volumeControl.postTranslate((x - 127) * 0.87f + 0.5f, 0.1f, (z - 127) * 0.87f + 1.5f);
            markerLabelNodes[i].volumeControl.postScale(0.08f, 0.08f, 0.08f);
            markerLabelNodes[i].playerListener.setTransform(markerLabelNodes[i].volumeControl);
        }
        // Each marker owns six cube nodes at i*6..i*6+5; a cube is shown only when its bit is set
        // in the unit's item mask.
        for (int j = 0; j < 6; j++) {
            if ((cellFlags2[i * 4 + 3] & (1 << j)) != 0) {
                cubeNodes[j + i * 6].playerListener.setTransform(markerNodes[i].volumeControl);
                cubeNodes[j + i * 6].playerListener.setRenderingEnable(true);
            }
        }
        if (transparent) {
            markerNodes[i].player.getMaterial().setColor(0x1000, computeShade());
        } else {
            markerNodes[i].player.getMaterial().setColor(0x1000, 0xff101010);
        }
        // The lift from computeTilt applies to this one marker only and must be set again before
        // each placement.
        markerLift = 0;
    }

    private static void placeSelectors() {
        for (int i = 0; i < moveCount; i++) {
            bodyNodes[i].playerListener.setRenderingEnable(true);
            bodyNodes[i].volumeControl.setIdentity();
            finNodes[i].playerListener.setRenderingEnable(true);
            finNodes[i].volumeControl.setIdentity();
            // Uses the same grid lookup and stacking rule as placeUnits, but reads row/column
            // pairs from selectorPairs.
            float x = (originX + collisionGrid[selectorPairs[i * 2] * 12 * 3 + selectorPairs[i * 2 + 1] * 3 + 1] - 127) * 0.87f;
            float z = (baseY + collisionGrid[selectorPairs[i * 2] * 12 * 3 + selectorPairs[i * 2 + 1] * 3 + 2] - 127) * 0.87f;
            bodyNodes[i].volumeControl.postTranslate(x, 3 + countMatches(selectorPairs[i * 2], selectorPairs[i * 2 + 1]) * 4, z);
            bodyNodes[i].volumeControl.postScale(0.09f, 0.09f, 0.09f);
            bodyNodes[i].playerListener.setTransform(bodyNodes[i].volumeControl);
            finNodes[i].volumeControl.postTranslate(x, 0.1f, z);
            finNodes[i].volumeControl.postScale(0.04f, 0.04f, 0.04f);
            finNodes[i].playerListener.setTransform(finNodes[i].volumeControl);
            // The active selector also updates the 16.16 follow position and shows playerNode
            // bobbing above it. That node spins 120 degrees per 1000 units of elapsedTime and is
            // tipped -90 degrees about X.
            if (i == activeIndex) {
                smoothedX = (int) (x * 65536.0f);
                smoothedZ = (int) (z * 65536.0f);
                playerNode.playerListener.setRenderingEnable(true);
                playerNode.volumeControl.setIdentity();
                playerNode.volumeControl.postTranslate(x,
                        30 + (sineTable[(elapsedTime >> 2) % 360] * 10 >> 16), z);
                playerNode.volumeControl.postScale(0.05f, 0.05f, 0.05f);
                playerNode.volumeControl.postRotate(elapsedTime * 120 / 1000.0f, 0, 1.0f, 0);
                playerNode.volumeControl.postRotate(-90.0f, 1.0f, 0, 0);
                playerNode.playerListener.setTransform(playerNode.volumeControl);
            }
        }
    }

    private static void drawCursor() {
        drawIcon(2, 2);
        drawSlotLabel(50, 7);
    }

    private static void drawIcon(int i, int j) {
        drawSprite(0x1e + bitStatus, i, j, 0x14, 0);
        // Adds a second overlay sprite when the active selector's column index is 6.
        if (selectorPairs[activeIndex * 2 + 1] == 6) {
            drawSprite(0x26 + bitStatus, i + 15, j + 8, 0x14, 0);
        }
    }

    private static void drawBitBonus() {
        // Repeats the background sprite at x -110, 120 and 350, so it spans past both screen
        // edges, then covers the top and bottom 30-pixel bands.
        drawSprite(0x17, 120, 160, 3, 0);
        drawSprite(0x17, -110, 160, 3, 0);
        drawSprite(0x17, 350, 160, 3, 0);

        graphics.setColor(0x2b3033);
        graphics.fillRect(0, 0, 240, 30);
        graphics.setColor(0x0f0f0f);
        graphics.fillRect(0, 290, 240, 30);
    }

    private static void drawEdges() {
        drawTopRow();
        drawBottomRow();
    }

    private static void drawTopRow() {
        // Tiles sprite 0x31 every 36 pixels, at x 0, 36 and so on up to 216: seven copies across
        // the 240-pixel width.
        for (int i = 0; i < 240; i += 36) {
            drawSprite(0x31, i, 0, 0x14, 0);
        }
    }

    private static void drawBottomRow() {
        for (int i = 0; i < 240; i += 36) {
            drawSprite(0x31, i, 320, 36, 0);
        }
    }

    private static void showDialog(String s, String s1, int i) {
        // Substitutes s1 into s through replacePlaceholder, then shows the result as a panel with
        // layout i.
        showPanel(replacePlaceholder(s, s1, 1), i);
    }

    // Sets the panel frame for the layout and wraps the text into it; null text hides the panel.
    private static void showPanel(String text, int layout) {
        // The panel frame is x dealCount, y panelTop, width blueCount, height greenCount. Only
        // layout 1 narrows it to 28, 30, 184, 236; every other layout uses 6, 36, 228, 249.
        switch (layout) {

            default:
                dealCount = 6;
                panelTop = 36;
                blueCount = 228;
                greenCount = 249;
                break;
            case 1:
                dealCount = 28;
                panelTop = 30;
                blueCount = 184;
                greenCount = 236;
                break;
        }

        if (text != null) {
            // New text always opens on the first page; isPaused then tells drawPanel to draw the
            // text and page arrows.
            currentParagraph = 0;

            isPaused = true;
            int lineCount = 0;

            // Padding depends only on layout 2, unlike the frame. The default wraps to a width of
            // 240 - 40 = 200 and a height of 320 - 102 = 218.
            switch  (layout) {
                case 2:
                    panelPadX = 24;                             // indent from left
                    panelPadY = 86;

                    lineCount = 142;
                    break;
                default:
                    panelPadX = 20;
                    panelPadY = 52;

                    lineCount = 102;
            }
            // measure and wrap message into lines, taking into account panel size and padding

            layoutText(0, text, 240 - 2 * panelPadX, 320 - lineCount, true);
        } else {
            isPaused = false;
        }
    }

    private static void drawPanel() {
        int x1 = dealCount;
        int y1 = panelTop;
        int x2 = x1 + blueCount;
        int y2 = y1 + greenCount;

        // The background is clipped 4 pixels inside the frame, so only that inner area gets the
        // bands from drawBitBonus.
        setClipRect(x1 + 4, y1 + 4, blueCount - 8, greenCount - 8);
        drawBitBonus();

        setClipRect(x1, y1, x2, y2);

        // Each border is four lines thick: black outer and inner lines around two grey lines.
        // Edges stop 15 pixels short of each corner, leaving room for the corner sprite.
        x1 += 15;
        x2 -= 15;
        graphics.setColor(0);

        graphics.drawLine(x1, y1, x2, y1);
        graphics.drawLine(x1, y1 + 3, x2, y1 + 3);

        graphics.setColor(0x838383);

        graphics.drawLine(x1, y1 + 2, x2, y1 + 2);
        graphics.drawLine(x1, y1 + 1, x2, y1 + 1);

        graphics.setColor(0);

        graphics.drawLine(x1, y2 - 1, x2, y2 - 1);
        graphics.drawLine(x1, y2 - 4, x2, y2 - 4);

        graphics.setColor(0x838383);

        graphics.drawLine(x1, y2 - 2, x2, y2 - 2);
        graphics.drawLine(x1, y2 - 3, x2, y2 - 3);

        x1 -= 15;
        x2 += 15;
        y1 += 15;
        y2 -= 15;

        graphics.setColor(0);

        graphics.drawLine(x1, y1, x1, y2);
        graphics.drawLine(x1 + 3, y1, x1 + 3, y2);

        graphics.setColor(0x838383);

        graphics.drawLine(x1 + 1, y1, x1 + 1, y2);
        graphics.drawLine(x1 + 2, y1, x1 + 2, y2);

        graphics.setColor(0);

        graphics.drawLine(x2 - 1, y1, x2 - 1, y2);
        graphics.drawLine(x2 - 4, y1, x2 - 4, y2);

        graphics.setColor(0x838383);

        graphics.drawLine(x2 - 2, y1, x2 - 2, y2);
        graphics.drawLine(x2 - 3, y1, x2 - 3, y2);

        y1 -= 15;
        y2 += 15;

        // One corner sprite is drawn four times with a different transform value for each corner.
        drawSprite(0x2e, x1, y1, 0x14, 0);
        drawSprite(0x2e, x2, y1, 0x18, 4);
        drawSprite(0x2e, x1, y2, 0x24, 5);
        drawSprite(0x2e, x2, y2, 0x28, 2);

        // Clipping is reset to the full screen so later drawing is not cut to the panel.
        setClipRect(0, 0, 240, 320);

        if (isPaused) {
            drawEdges();
            graphics.setColor(0xffffff);
            int y = panelPadY;

            // Short text is centred vertically, except on the result states 8, 9, 15 and 16.
            // columnsPerRow acts as lines per page here, since the first line drawn is
            // currentParagraph * columnsPerRow + borderIndex.
            if (textLineCount < columnsPerRow &&
                    currentState != 8 && currentState != 9 &&
                    currentState != 15 && currentState != 16) {
                // center page Y on panel
                int panelHeight = greenCount - panelTop;
                // For example, if getFontHeight(0) returned 20 with three lines in the default
                // frame, the height is 249 - 36 = 213. The blank space is 153, so the text starts
                // at 52 + 76 = 128.
                int totalTextHeight = getFontHeight(0) * textLineCount;
                int blankHeight = panelHeight - totalTextHeight;
                y = panelPadY + ((blankHeight) >> 1);
            }
            graphics.setColor(0xc8ced1);
            drawTextLines(0, panelPadX, y, currentParagraph * columnsPerRow + borderIndex);

            if (pageCount > 0) {
                drawPageArrows();
            }
        }
    }

    /**
     * Draws the slot frame for unit i twice with two transforms, then draws each item whose bit is
     * set in that unit's mask. Item k is placed at 152 and 252 plus the offset pair stored in
     * fontWidths[2k] and [2k+1]. Item j is shown only while hasNewItem is true; pass -1 to always
     * show every item.
     */
    private static void drawSlots(int i, int j) {
        drawSprite(0x38 + i, 196, 320, 0x28, 0);
        drawSprite(0x38 + i, 196, 320, 0x24, 4);
        for (int k = 0; k < 6; k++) {
            if ((cellFlags2[i * 4 + 3] & (1 << k)) != 0 && (k != j || hasNewItem)) {
                drawSprite(0x18 + k, 152 + fontWidths[k * 2], 252 + fontWidths[k * 2 + 1], 0x14, 0);
            }
        }

    }

    private static void drawDot(int i, int j) {
        drawSprite(0x30, i, j, 3, 0);
    }

    /**
     * Draws the face sprite and centres the dots 29 pixels below posY in a 14-pixel grid. For num
     * 3, the dots run diagonally from upper right to lower left. Values outside 1..6 draw only the
     * face.
     */
    private static void drawPips(int num, int posX, int posY) {
        drawSprite(0x2f, posX, posY, 1, 0);
        posY += 29;

        switch (num) {
            case 1:
                drawDot(posX, posY);
                return;

            case 2:
                drawDot(posX + 14, posY - 14);
                drawDot(posX - 14, posY + 14);
                return;

            case 3:
                drawDot(posX + 14, posY - 14);
                drawDot(posX, posY);
                drawDot(posX - 14, posY + 14);
                return;

            case 4:
                drawDot(posX - 14, posY - 14);
                drawDot(posX + 14, posY - 14);
                drawDot(posX - 14, posY + 14);
                drawDot(posX + 14, posY + 14);
                return;

            case 5:
                drawDot(posX - 14, posY - 14);
                drawDot(posX + 14, posY - 14);
                drawDot(posX, posY);
                drawDot(posX - 14, posY + 14);
                drawDot(posX + 14, posY + 14);
                return;

            case 6:
                drawDot(posX - 14, posY - 14);
                drawDot(posX + 14, posY - 14);
                drawDot(posX - 14, posY);
                drawDot(posX + 14, posY);
                drawDot(posX - 14, posY + 14);
                drawDot(posX + 14, posY + 14);
                break;

            default:
                break;
        }
    }

    private static void clearScreen() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Maps indices 0 to 5 to six fixed RGB colours; any other value gives white.
     */
    private static int paletteColor(int val) {
        int rgb;
        switch (val) {
            case 0:
                rgb = 0x8d3800;
                break;
            case 1:
                rgb = 0x0585dc;
                break;
            case 2:
                rgb = 0xfc7d2b;
                break;
            case 3:
                rgb = 0xfbec0a;
                break;
            case 4:
                rgb = 0xd7309a;
                break;
            case 5:
                rgb = 0x1c9727;
                break;
            default:
                rgb = 0xFFFFFF;

                break;
        }
        return rgb;
    }

    /**
     * Sets the offset added to grid x and z in placeUnits and placeSelectors. refreshScene resets
     * it to 0 on every refresh.
     */
    private static void setOrigin(int i, int j) {
        originX = i;
        baseY = j;
    }

    private static void drawPageArrows() {
        // previous-page arrow
        if (currentParagraph > 0 && hasNewItem) {
            drawSprite(0x2c, 115, 315, 0x21, 0);
        }
        // next-page arrow
        if (currentParagraph < pageCount - 1 && hasNewItem) {
            drawSprite(0x2d, 125, 315, 0x21, 0);
        }
    }

    private static void drawTimerBar() {

        // Percent of a 7000-unit window left since startTime. After 3500 units, percent is 50,
        // giving a bar 120 pixels wide drawn with the alternate sprites at offset 3.
        int percent = 100 - (int) ((currentTime - startTime) * 100L / 7000L);

        // The bar is hidden once 15% or less is left, but the clip is still reset below.
        if (percent > 15) {
            int lineWidth = percent * 240 / 100;
            int offset = 0;
            if (percent < 60) {
                offset = 3;
            }
            setClipRect(3, 6, lineWidth - 6 - 10, 18);

            // Middle segments repeat every 10 pixels from x 13 and are clipped short of the right
            // cap. The caps are then drawn at the two ends under a wider clip.
            for (int i = 13; i < lineWidth - 10; i += 10) {
                drawSprite(0x33 + offset, i, 6, 0x14, 0);
            }

            setClipRect(3, 6, lineWidth - 6, 18);
            drawSprite(0x32 + offset, 3, 6, 0x14, 0);
            drawSprite(0x34 + offset, lineWidth - 3, 6, 0x18, 0);
        }
        setClipRect(0, 0, 240, 320);

    }

    /**
     * Same as clearScreen followed by drawPanel.
     */
    private static void redrawPanel() {
        clearScreen();
        drawPanel();
    }


}
