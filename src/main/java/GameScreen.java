/*
 * Turns packed game resources into MIDP images and playable sounds, and holds the static state the
 * canvas shares. Each image record is read into the tail of fileBuffer and copied to recordCopy.
 * encodePng then re-encodes it as an indexed PNG at the front of fileBuffer, and Image.createImage
 * decodes that. Flipped or transposed variants are rebuilt from the recordCopy buffer and kept in
 * the slots after the base image, where findImageIndex finds them, so a group must be loaded
 * before drawImage or the size getters use it. Sound banks load byte arrays into soundData slots,
 * and playSound or playTone plays one slot through a single shared player.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every member here is static, so all methods share one set of buffers and flags whichever
 * instance exists.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Filled on first use by updateCrc and null until then; 256 entries, one per byte value.
     */
    public static int[] crcTable;
    /**
     * Running CRC register; writeChunk sets it to -1 before each chunk and writes its complement.
     */
    public static int crc;
    /**
     * Next write position in fileBuffer while encodePng builds a PNG; encodePng resets it to 0 for
     * each image.
     */
    public static int pngPos;
    /**
     * Byte length of the last PNG built, passed to Image.createImage.
     */
    public static int pngSize;
    /**
     * ASCII bytes of the PNG header, palette and end chunk type names as the PNG standard spells
     * them; these letters take one byte each in the default encoding used by getBytes.
     */
    /**
     * These hold the ASCII bytes of the PNG chunk type names IHDR, PLTE and IEND, four bytes each.
     * getBytes uses the platform default encoding, which gives one byte per letter on
     * ASCII-compatible encodings.
     */
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    /**
     * Four-byte PNG chunk type tags, kept as raw bytes for matching against image data.
     */
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    /**
     * One RGB565 array per palette, filled by loadPalettes; entry 0 of each array is never read
     * from the stream and stays 0.
     */
    public static short[][] rgbList;
    /**
     * Set only once every palette has loaded, so a failed load is tried again on the next
     * loadPalettes call.
     */
    public static boolean palettesLoaded = false;
    /**
     * Data of the chunk being written; 4096 bytes hold the largest IDAT payload, a 5-byte block
     * header plus 4087 data bytes, which is 4092.
     */
    public static byte[] chunkBuffer = new byte[4096];
    /**
     * The PNG is built upward from index 0, while the raw pixels of the record sit at the end,
     * from 67322 - size - 1.
     */
    /**
     * Same size as recordCopy, so either buffer can hold a full copy of the other.
     */
    public static byte[] fileBuffer = new byte[67322];
    /**
     * Palette number of the current record; it selects the rgbList entry used for PLTE.
     */
    public static int paletteIndex;
    /**
     * True while the record's axes are swapped. blitTransposed sets it true, blitFlipped and
     * readImageRecord set it false, and when it is true encodePng takes recordHeight as width and
     * recordWidth as height.
     */
    public static boolean axesSwapped;
    /**
     * Bytes per row of the current image record, read first; this is the PNG width when the axes
     * are not swapped.
     */
    public static int recordWidth;
    /**
     * Row count of the current image record, read second; this is the PNG height when the axes are
     * not swapped.
     */
    public static int recordHeight;
    /**
     * Unchanged copy of the current record's pixels, the source of every flip and transpose.
     */
    public static byte[] recordCopy = new byte[67322];
    /**
     * Offset in fileBuffer where the current record's pixels start, set by saveRecordCopy.
     */
    public static int recordOffset;
    /**
     * Image slots addressed through headerShorts; each base image is followed by its transformed
     * variants.
     */
    /**
     * images and imageTransforms are parallel arrays of equal length, one entry per image.
     */
    public static Image[] images = new Image[77];
    /**
     * Entry i holds the transform id of the variant stored in slot i + 1, and 15 marks the end of
     * a base image's variants.
     */
    public static int[] imageTransforms = new int[77];
    /**
     * Distance of the pixels from recordOffset as recorded by encodePng; the blits and the restore
     * loop start at this offset.
     */
    public static int pixelOffset;
    /**
     * One flag per bank; while a flag is set, loadSoundBank skips that bank.
     */
    public static boolean[] soundBankLoaded;
    public static int currentSound;
    /**
     * Sound data slots filled by loadSoundBank and played by playSound or playTone; a slot stays
     * null until its bank loads.
     */
    public static byte[][] soundData;
    /**
     * Ignores every event; it is attached to each sampled-sound player.
     */
    /**
     * Listener that ignores every player event.
     */
    /**
     * The playerUpdate body is empty, so any event passed to this listener has no effect.
     */
    /**
     * The callback body is empty, so every player event, including end of media or errors, is
     * received and ignored.
     */
    public static PlayerListener dummyListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    /**
     * The only player kept; each new sound replaces it after stopPlayer.
     */
    public static Player player;
    public static VolumeControl volumeControl;
    public static boolean soundInitialized = false;
    /**
     * The arguments are MIDP face, style and size constants. This font and the next two are
     * proportional and bold in small, medium and large sizes; the fourth is system face, plain and
     * small.
     */
    /**
     * FACE_PROPORTIONAL and STYLE_BOLD in small, medium and large sizes, plus a plain system font;
     * getFont picks one from the low seven bits of a style value.
     */
    /**
     * With the MIDP Font constants, 64, 1 and 8 select the proportional face, bold style and small
     * size.
     */
    /**
     * The arguments are the MIDP constants for a proportional face, bold style and small size.
     */
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
    /**
     * The ints are the MIDP face, style and size constants: proportional, bold, medium; the next
     * line uses large size and the one after uses system, plain, small.
     */
    public static Font fontMediumBold = Font.getFont(64, 1, 0);
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    public static Font fontSmall = Font.getFont(0, 0, 8);
    public static int outlineColor;
    /**
     * Cache keys for setGraphicsFont; -1 makes the first call always set a font.
     */
    public static int currentFontStyle = -1;
    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    /**
     * Clip rectangle reapplied by applyClip; the defaults cover a 240 by 320 screen.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    public static Graphics3D graphics3D;
    /**
     * Timer state driven by updateFrameTimer; every time is in milliseconds since clockOrigin,
     * stored as int.
     */
    public static int frameCount;
    public static int smoothTime;
    public static int currentTime;
    public static int frameStep;
    public static boolean blinkState;
    public static int blinkTime;
    public static boolean timePaused;
    public static int rawTime;
    public static int lastTime;
    public static int sampleCount;
    public static int avgFrameMs;
    public static int clockOrigin;
    /**
     * The last four raw times, oldest first, used to average the frame length.
     */
    public static int[] timeSamples = new int[4];
    /**
     * Element 2 is the volume passed to setVolume whenever a sound starts.
     */
    /**
     * Five option bytes persisted in the "ropt" record: sound on/off at 0, vibration on/off at 1,
     * a value moved into savedVolume at 2, and the language index into languageCodes at 4.
     */
    /**
     * In the game code, the five option bytes act as the settings. Index 4 is the chosen language,
     * with -1 meaning none chosen, and index 2 is the volume.
     */
    /**
     * Index 2 holds the volume from 0 to 64 in steps of 8. Index 0 mirrors it as 1 when audible
     * and 0 when muted. Toggle and bar rows may point at other indices through their type field.
     */
    public static byte[] options;
    /**
     * Indexed as 45 + sound to give that sound's type, which decides whether the sound is kept or
     * skipped.
     */
    public static byte[] headerBytes;
    /**
     * Read at fixed bases. 160 + group gives the group's first image slot, 168 + id the base slot
     * of an image. 236 + bank and 238 + bank give a sound bank's count and first sound, and 240 +
     * sound gives the sound's soundData slot.
     */
    /**
     * Shared table of menu records, item records and their string indexes; the code also writes
     * into it at runtime (addUpdateItem, loadMenu).
     */
    /**
     * Menu row descriptors start at index 398 with four shorts per row: id, type, disabled flag
     * and string index. rowEntries holds the row numbers used to reach that table.
     */
    public static short[] headerShorts;
    /**
     * Index 45 + first sound gives the value passed to openResource for that bank; 52 + sound
     * gives a sound's size in bytes.
     */
    public static int[] headerInts;
    public static boolean initialized;
    public static byte savedVolume;
    public static boolean showLoadingText;
    public static int loadingDots;
    /**
     * The palette, image and sound readers pull from this stream after openResource.
     */
    public static DataInputStream resourceStream;
    public static String[] languageCodes = {"EN", "FR", "IT", "DE", "ES"};
    /**
     * Text slots filled pack by pack by loadStrings; a null slot means its pack is not loaded.
     */
    /**
     * Holds a temporary seven-entry language list during runLanguageSelection and is swapped back to an
     * empty 338-slot table afterwards.
     */
    public static String[] strings = new String[338];
    /**
     * Key events are queued as code plus 50, so codes -50 to 60 map to 0 to 110 and fit keyDown;
     * keyQueuePressed marks each entry as a press or a release.
     */
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[111];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean keyEvent;
    /**
     * Target of drawImage; it must be set before any drawing call.
     */
    public static Graphics graphics;
    /**
     * Handshake with paint: paintRequested lets the next paint draw, and paintDone stays false
     * from the request until that paint has finished.
     */
    public static boolean paintRequested = false;
    public static boolean paintDone;
    public static boolean textInputActive = false;
    public static Command okCommand;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean levelLoaded;
    public static boolean inGame;
    public static boolean overlayPaint;
    public static boolean hidden;
    public static boolean needsRepaint;
    public static GameMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static int lastKeyTime;
    /**
     * Monitor the loop waits on while the menu is idle; keyPressed notifies it to wake the loop
     * early.
     */
    public static Object keyLock = new Object();
    public static boolean canSleep;
    public static boolean firstRun;
    public static boolean leaveMenu;
    public static boolean autoKeyEnabled;
    public static boolean popupOpen;
    public static boolean introDone;
    public static boolean optionsPatched;
    public static int popupIndex;
    public static String popupText;
    /**
     * Stack of menu ids indexed by menuDepth; savedSelections keeps each level's selectedIndex so
     * popMenu can restore it. Both hold five levels.
     */
    public static int[] menuStack = new int[5];
    public static int[] savedSelections = new int[5];
    /**
     * Item numbers of the rows currently listed, filled by loadMenu in display order.
     */
    public static int[] rowEntries = new int[9];
    public static int menuDepth;
    public static int selectedIndex;
    public static int entryCount;
    public static int menuType;
    public static int titleIndex;
    /**
     * The first option row on screen; rows from here up to visibleRows of them are drawn.
     */
    public static int scrollBase;
    public static int returnMenu;
    public static int resumeMenu;
    public static int scrollPosition;
    public static int visibleRows;
    public static int highlightY;
    /**
     * Copy of options[0..4] taken on every pushMenu.
     */
    public static byte[] savedSettings;
    public static String[] playerNames;
    /**
     * In the name editor, -2 is the store row, -1 the name-count row, and 0 upward the name rows.
     */
    public static int cursorIndex;
    public static int editMode;
    public static int scrollStart;
    public static int editScrollMax;
    /**
     * Number of names being edited, cycled between 1 and maxPlayers.
     */
    public static int playerCount;
    public static int maxPlayers;
    public static int popupPage;
    public static boolean skipMoreGames;
    public static boolean thanksPending;
    /**
     * Holds the id of the last menu passed to setupSpecialMenu, or -1 after resetSpecialMenus; drawScreen
     * picks its softkeys from it.
     */
    public static int lastSpecialMenu;
    public static boolean confirmPageOpen;
    /**
     * The board whose table currently sits in scoreValues. insertScore and buildScoreString reload
     * when a different board is requested.
     */
    public static int cachedScoreBoard;
    /**
     * Five columns of ten: scores, ranks, elapsed seconds, save time in epoch seconds, and an id
     * that lets one entry per id be replaced.
     */
    public static int[] scoreValues;
    /**
     * Ten author names followed by ten elapsed-time strings, aligned row by row with scoreValues.
     */
    public static String[] highScoreNames;
    /**
     * The number of text lines per page, set by layoutText from box height divided by font height
     * and never below 1.
     */
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    /**
     * The largest first row when scrolling: lineCount minus lines per page, which is negative when
     * the text fits on one page.
     */
    public static int maxTopLine;
    /**
     * The Graphics anchor for each wrapped line, or -65535 for a two-column line whose right part
     * is in lineSubText.
     */
    public static int[] lineAnchors = new int[100];
    public static String[] lineText = new String[100];
    public static String[] lineSubText = new String[100];
    /**
     * For each line, the count of newlines seen before that line starts; it is compared with
     * currentParagraph to highlight one paragraph.
     */
    public static byte[] lineParagraphs = new byte[100];
    public static int currentParagraph;
    public static int highlightColor;
    public static boolean textReady;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int textX;
    public static int textY;
    /**
     * The widest laid-out line in pixels; layoutTextBox resets it before each layout.
     */
    public static int maxLineWidth;
    public static int layoutFont;
    public static int textScroll;
    /**
     * The wrap width used by layoutText, which drawTextLines also uses as its column offset.
     */
    public static int wrapWidth;
    public static int storedFont;
    public static int storedWidth;
    public static int storedHeight;
    public static String storedText;
    public static Random random;
    public static short[] itemIconOffsets;
    /**
     * Screen offsets of board slots: index ring * 36 + slot * 3 starts three shorts per slot, of
     * which +1 is added to gridOriginX and +2 to gridOriginY; rings run 0 to 5 and slots 0 to 11.
     */
    /**
     * Read as groups of three shorts per cell at [row * 36 + col * 3]: the category, then the x
     * and y offsets from gridOriginX/gridOriginY; 432 values cover 12 x 12 cells.
     */
    public static short[] boardGrid;
    /**
     * pieceX and pieceY are the piece's current x and y offsets; pieceStartX and pieceStartY keep the
     * start pair, and pieceEndX and pieceEndY the end pair, of the move being animated.
     */
    public static int pieceX;
    public static int pieceY;
    public static int pieceEndX;
    public static int pieceEndY;
    public static int pieceStartX;
    public static int pieceStartY;
    /**
     * moveCandidates holds (ring, slot) pairs for move candidates, two ints per entry; candidateCount
     * counts the entries, and aliasCount counts how many trailing entries are the slot-9 aliases
     * added in buildMoveCandidates.
     */
    public static int[] moveCandidates;
    public static int candidateCount;
    public static int aliasCount;
    /**
     * stepPath receives the path from computeStepPath: the ring of step n is stored at index n
     * and its slot at n + 6.
     */
    public static int[] stepPath;
    public static int pageLineOffset;
    public static Texture2D splashTexture;
    public static MeshPart splashModel;
    public static boolean sceneReady = false;
    /**
     * Every node built in initScene is added under this World. initScene calls createWorld before
     * its first use of world.
     */
    public static World world;
    public static Camera camera;
    public static Transform cameraTransform;
    /**
     * Each array has two slots, but initScene only ever passes slot 0 to an appearance. Every mesh
     * therefore holds the same PolygonMode and CompositingMode object, and a change to either one
     * affects all of them.
     */
    /**
     * Index 0 and 1 are built in createWorld; they differ only in blending mode.
     */
    public static CompositingMode[] compositingModes = new CompositingMode[2];
    public static PolygonMode[] polygonModes = new PolygonMode[2];
    public static MeshPart dieMesh;
    public static Texture2D dieTexture;
    public static MeshPart boardMesh;
    /**
     * There are six movable markerNodes, each paired with a shadow at the same index and its own
     * Material in pieceMaterials.
     */
    public static MeshPart[] markerNodes;
    public static MeshPart[] pieceShadows;
    public static Material[] pieceMaterials;
    /**
     * There are 36 block meshes. Only indices 0 to 5 are parsed from resources; index i above 5 is
     * built from blocks[i % 6] and shares blockMaterials[i % 6].
     */
    public static MeshPart[] blocks;
    public static Material[] blockMaterials;
    public static Texture2D boardTexture;
    public static Texture2D markerTexture;
    public static Background background;
    public static MeshPart selectorMarker;
    /**
     * Each of these four arrays has twenty entries. Index 0 is parsed from a resource and indices
     * 1 to 19 are built from index 0 with its appearance.
     */
    public static MeshPart[] pathTiles;
    public static MeshPart[] moveSelectors;
    public static MeshPart[] pathTileShadows;
    public static MeshPart[] selectorShadows;
    public static Light light;
    /**
     * Die position in 16.16 fixed point; applyCamera divides by 65536 to get world units.
     */
    public static int dieX = 0;
    public static int dieY = 0;
    public static int dieZ = 0;
    /**
     * Die velocity in 16.16 units per 5-unit simulation step; stepDiePhysics subtracts 1024 from dieVelY
     * each step as gravity.
     */
    public static int dieVelX = 0;
    public static int dieVelY = 0;
    public static int dieVelZ = 0;
    /**
     * Die rotations about X, Y and Z in ten-thousandths of a degree, since applyCamera divides
     * them by 10000 before postRotate.
     */
    public static int dieRotX = 0;
    public static int dieRotY = 0;
    public static int dieRotZ = 0;
    /**
     * eyeX/Y/Z and smoothFocusX/Z give the current camera; eyeTargetX/Y/Z and focusX/Z are where it
     * is heading. initScene starts both at the same point.
     */
    public static int focusX;
    public static int focusZ;
    /**
     * Camera values are kept shifted left by 16, as the 60 << 16 and 80 << 16 constants in
     * updateCamera show; the eye values ease towards the eyeTarget values and the smoothFocus
     * values towards the focus values.
     */
    public static int eyeTargetX;
    public static int eyeTargetY;
    public static int eyeTargetZ;
    public static int smoothFocusX;
    public static int smoothFocusZ;
    public static int eyeX;
    public static int eyeY;
    public static int eyeZ;
    /**
     * initScene sets refreshEyeTargets to true together with the fresh camera values and zeroes
     * viewMode.
     */
    public static boolean refreshEyeTargets;
    /**
     * viewMode flips between 0 and 1 in handleGameKey and picks both the camera targets and the
     * easing rate in updateCamera.
     */
    public static int viewMode;
    /**
     * After initScene, dieRolling is false, rollStartTime is -1 and bounceCount is 0; -1 is
     * the value that means no piece index.
     */
    public static boolean dieRolling;
    public static int rollStartTime;
    public static int bounceCount;
    public static int markerLift;
    /**
     * This one-shot guard for initScene starts false and is set only at the top of initScene.
     */
    public static boolean sceneInitialized = false;
    /**
     * Carries leftover time between updateCamera calls: it gains frameStep on each call and loses
     * 20 per easing step.
     */
    public static int cameraStepTime = 0;
    /**
     * Two angles per face value: entries 2v-2 and 2v-1 are the final X and Z angles (in degrees)
     * for a die showing v.
     */
    public static int[] diceFaceAngles;
    /**
     * Unconsumed time; stepDiePhysics adds frameStep and removes 5 per physics step, keeping any
     * remainder for the next frame.
     */
    public static int physicsStepTime;
    public static int gridOriginX;
    public static int gridOriginY;
    public static boolean panelHasText;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelPadX;
    public static int panelPadY;
    public static int scaleFactor;
    /**
     * Marks row selection in states 9 and 16; it is set by the key that calls showQuestion.
     */
    public static boolean questionShown;
    public static String statusText;
    public static int rollsPlayed;
    public static boolean isSolo;
    public static int turnNumber;
    public static int currentIndex;
    public static int panelPage;
    public static int chosenAnswer;
    /**
     * Start of the current move animation; interpolatePosition measures currentTime from it.
     */
    public static long timerStart;
    public static int targetIndex;
    public static int dieValue;
    public static boolean hasNewItem;
    /**
     * Four ints per piece: currentIndex * 4 + 1 is the piece's ring and currentIndex * 4 + 2 its slot.
     */
    /**
     * Four ints per unit: entries +1 and +2 are the unit's grid row and column, and entry +3 is a
     * six-bit mask of owned items.
     */
    /**
     * Four ints per unit: [0] its own index, [1] and [2] its board row and column, [3] a bitmask
     * whose low six bits mark the question categories already collected.
     */
    public static int[] unitState;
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
    /**
     * Confirm keys in states 8 and 9 are ignored until 400 ms after this time.
     */
    public static long lastInputTime;
    /**
     * Latch for handleGameKey: once it is set, later calls handle only the view toggle for as long
     * as it stays true.
     */
    public static boolean keyHandled;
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
    public static short[] questionBase;
    /**
     * Current stage per category, stored as one byte each in the progress record.
     */
    public static int[] categoryStage;
    /**
     * Questions asked per category in the current stage; it selects the question and triggers a
     * stage change after it passes 9.
     */
    public static int[] stageQuestionCount;
    /**
     * Current question category, 0 to 5; -1 right after a joker is won, so that the next increment
     * starts again at 0.
     */
    public static int questionCategory;
    /**
     * Index of the current question prompt in strings; its three answers follow at +1, +2 and +3.
     */
    public static int textIndex;
    /**
     * Rotation (0 to 2) applied to the three answers when they are listed, so that the correct one
     * does not always appear first.
     */
    public static int answerRotation;
    public static int splashTime;
    public static short[] ringOffsets;
    public static int spinnerTime;
    public static int spin;
    public static int lastMenuShown;
    /**
     * Indexed by whole degrees 0..359, as computeShade and placeSelectors take time modulo 360.
     */
    public static short[] sineTable;
    private static final int FONT_MENU = 0;
    private static final int FONT_BODY = 1;
    private static final int SW = 240;
    private static final int SH = 320;

    static {
        // Rotation angle for each image transform id
        int[] angles = new int[12];
        // Ids not set here, 0 and 1 among them, keep 0 degrees; the table covers ids 0 to 11.
        angles[3] = 270;
        angles[4] = 270;
        angles[6] = 90;
        angles[9] = 90;
        angles[10] = 180;
        diceFaceAngles = angles;
        physicsStepTime = 0;
    }

    /**
     * Builds the reflected CRC-32 table used by PNG. Each byte value is shifted right eight times,
     * and the polynomial 0xedb88320 is XORed in whenever the bit shifted out is 1; entry 1, for
     * example, becomes 0x77073096.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[n] = value;
        }
    }

    /**
     * Folds the first length bytes into crc one byte at a time. The & 0xff keeps the table index
     * in 0 to 255 even though Java bytes are signed.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int k = 0; k < length; k++) {
            crc = crcTable[(crc ^ data[k]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Stores value big-endian in chunkBuffer[offset] to chunkBuffer[offset + 3], the order PNG uses for IHDR sizes
     * and for the Adler-32 trailer; 300, for example, becomes 0, 0, 1, 44.
     */
    static void writeIntToBuffer(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xff);
        chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xff);
        chunkBuffer[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Copies the first length bytes of data to fileBuffer at pngPos, advancing pngPos by length.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int k = 0; k < length; k++) {
            fileBuffer[pngPos++] = data[k];
        }
    }

    /**
     * Appends value big-endian and moves pngPos on by 4.
     */
    private static void appendInt(int value) {
        fileBuffer[pngPos++] = (byte) (value >>> 24);
        fileBuffer[pngPos++] = (byte) (value >>> 16);
        fileBuffer[pngPos++] = (byte) (value >>> 8);
        fileBuffer[pngPos++] = (byte) value;
    }

    // Appends a PNG chunk whose data is the first length bytes of chunkBuffer
    private static void writeChunk(byte[] type, int length) {
        // The chunk CRC covers the type and data but not the length field, so only those two are
        // fed to updateCrc, starting from all ones.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of fileBuffer from the pixels at fileBuffer[offset],
    // stored as uncompressed deflate blocks; returns the offset past the pixels read
    private static int encodePng(int offset) throws Exception {
        // Output always starts at index 0, overwriting the previous PNG.
        pngPos = 0;
        // Fixed 8-byte signature that every PNG file starts with.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After blitTransposed, each source row has become an output column, so width and height
        // trade places.
        int width = axesSwapped ? recordHeight : recordWidth;
        int height = axesSwapped ? recordWidth : recordHeight;
        int palette = paletteIndex;
        writeIntToBuffer(0, width);
        writeIntToBuffer(4, height);
        // IHDR fields: bit depth 8 and colour type 3 for a palette image, then compression, filter
        // and interlace methods, all 0.
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(CHUNK_IHDR, 13);
        // Palette entries are RGB565, expanded to RGB888
        for (int k = 1; k < rgbList[palette].length; k++) {
            short color = rgbList[palette][k];
            // Repeating the top bits in the low ones maps the full range onto 0 to 255: red 31
            // gives (31 << 3) + (31 >> 2) = 248 + 7 = 255, and 0 stays 0.
            int red = color >> 11 & 0x1f;
            chunkBuffer[k * 3] = (byte) ((red << 3) + (red >> 2));
            // Green has six bits, so full green 63 gives 252 + 3 = 255.
            int green = color >> 5 & 0x3f;
            chunkBuffer[k * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkBuffer[k * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        // Entry 0 is never written by the loop. It takes chunkBuffer bytes 0 to 2, which still hold
        // the top three bytes of the width from IHDR, so it is black for any width below 256.
        writeChunk(CHUNK_PLTE, rgbList[palette].length * 3 + 3);
        // A one-byte tRNS gives entry 0 the alpha in chunkBuffer[0], the top byte of the width,
        // which is 0. Colour index 0 is therefore fully transparent and every other entry stays
        // opaque.
        writeChunk(CHUNK_TRNS, 1);
        // Both callers pass recordOffset, so on every call path this is 0.
        pixelOffset = offset - recordOffset;
        // A two-byte stream header sent as its own IDAT chunk; PNG joins all IDAT data into one
        // stream, so the split is allowed.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(CHUNK_IDAT, 2);
        // Adler-32 of the uncompressed scanlines, filter bytes included, goes in the trailer of
        // the stream; the two sums start at 1 and 0.
        int adlerA = 1;
        int adlerB = 0;
        // Each scanline is one filter byte plus width index bytes; a 10 by 4 image gives 44 bytes.
        int remaining = (width + 1) * height;
        // Counts output bytes across all blocks, so a row that spans two IDAT chunks keeps its
        // place for the filter-byte test.
        int column = 0;
        do {
            int blockSize = remaining;
            // 4087 caps a block so that its 5-byte header plus data fit in chunkBuffer's 4096
            // bytes.
            if (remaining > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            for (int k = 0; k < blockSize; k++) {
                int value = 0;
                // Every row begins with a zero filter byte
                if (column % (width + 1) != 0) {
                    value = fileBuffer[offset];
                    offset++;
                }
                column++;
                chunkBuffer[k + 5] = (byte) value;
                // Adler-32 sums unsigned bytes, so a negative Java byte is raised by 256.
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                // Reducing after every byte keeps both sums below 65521, so the int arithmetic
                // never overflows.
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            // Stored-block header: the low bit of the first byte marks the final block and the
            // type bits stay 00. LEN and NLEN follow little-endian, NLEN being the ones'
            // complement, so 4087 gives F7 0F 08 F0.
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            chunkBuffer[1] = (byte) (blockSize & 0xff);
            chunkBuffer[2] = (byte) (blockSize >>> 8 & 0xff);
            chunkBuffer[3] = (byte) (0xffff - blockSize & 0xff);
            chunkBuffer[4] = (byte) (0xffff - blockSize >>> 8 & 0xff);
            writeChunk(CHUNK_IDAT, blockSize + 5);
        } while (remaining > 0);
        // The trailer holds B in the high half and A in the low half, big-endian, after the final
        // stored block.
        writeIntToBuffer(0, (adlerB << 16) + adlerA);
        writeChunk(CHUNK_IDAT, 4);
        writeChunk(CHUNK_IEND, 0);
        // pngSize limits what Image.createImage reads; the returned offset is one past the last
        // pixel consumed.
        pngSize = pngPos;
        return offset;
    }

    /**
     * Reads every palette once from resource p: a count byte, then for each palette a size byte
     * and size - 1 big-endian shorts, with slot 0 left at 0. Adding 256 makes both bytes unsigned,
     * so counts run from 0 to 255. Any exception leaves palettesLoaded false and returns without a sign.
     */
    static void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int count;
            if ((count = resourceStream.readByte()) < 0) {
                count += 256;
            }
            rgbList = new short[count][];
            for (int j = 0; j < count; j++) {
                int size;
                if ((size = resourceStream.readByte()) < 0) {
                    size += 256;
                }
                rgbList[j] = new short[size];
                for (int l = 1; l < size; l++) {
                    rgbList[j][l] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Decodes the PNG bytes; Image.createImage throws IllegalArgumentException on data it cannot
     * decode, and readImageRecord's catch absorbs it.
     */
    static Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Saves length pixel bytes starting at fileBuffer[offset] in recordCopy and records offset as recordOffset. Each
     * later transform can then read the original pixels even after an earlier blit has rewritten
     * fileBuffer at recordOffset.
     */
    static void saveRecordCopy(int offset, int length) {
        recordOffset = offset;
        for (int k = 0; k < length; k++) {
            recordCopy[k] = fileBuffer[k + offset];
        }
    }

    /**
     * Writes recordCopy into fileBuffer at recordOffset mirrored, keeping the row length, and clears
     * the swapped-axes flag. step moves within a row and rowSkip jumps between rows. With recordWidth 4 and
     * flipH only, writing starts at byte 3 and runs down to -1, and + 8 lands on 7, the end of row
     * two. With flipV only, rows are written forward from the last row upward; with both flags the
     * walk simply runs backward and rowSkip stays 0.
     */
    static void blitFlipped(boolean flipH, boolean flipV) {
        axesSwapped = false;
        int step = 1;
        int rowSkip = 0;
        int dstIdx = recordOffset + pixelOffset;
        int srcIdx = pixelOffset;
        if (flipH) {
            step = -1;
            dstIdx += recordWidth - 1;
            if (!flipV) {
                rowSkip = recordWidth * 2;
            }
        }
        if (flipV) {
            dstIdx += recordWidth * (recordHeight - 1);
            if (!flipH) {
                rowSkip = -recordWidth * 2;
            }
        }
        for (int p = 0; p < recordHeight; p++) {
            for (int c = 0; c < recordWidth; c++) {
                fileBuffer[dstIdx] = recordCopy[srcIdx];
                dstIdx += step;
                srcIdx++;
            }
            dstIdx += rowSkip;
        }
    }

    /**
     * Transposes recordCopy into fileBuffer: each source row of recordWidth bytes becomes an output
     * column, giving rows of recordHeight bytes. encodePng swaps the sizes through the flag set
     * here. rowStep moves down or up a column, and colAdj moves to the start of the next column.
     * Plain case with recordWidth 3 and recordHeight 2: source row 0 lands at 0, 2 and 4, dst is
     * then 6, and colAdj of -5 brings it to 1 for row 1. The flags choose which column, and which
     * end of it, each row starts from.
     */
    static void blitTransposed(boolean flipH, boolean flipV) {
        axesSwapped = true;
        fileBuffer[recordOffset] = recordCopy[2];
        fileBuffer[recordOffset + 1] = recordCopy[3];
        fileBuffer[recordOffset + 2] = recordCopy[0];
        fileBuffer[recordOffset + 3] = recordCopy[1];
        int rowStep = recordHeight;
        int colAdj = -recordWidth * recordHeight + 1;
        int dstIdx = recordOffset + pixelOffset;
        int srcIdx = pixelOffset;
        if (flipH && flipV) {
            rowStep = -recordHeight;
            colAdj = recordHeight * recordWidth - 1;
            dstIdx += recordWidth * recordHeight - 1;
        } else if (flipH) {
            colAdj = -recordHeight * recordWidth - 1;
            dstIdx += recordHeight - 1;
        } else if (flipV) {
            colAdj = recordHeight * recordWidth + 1;
            rowStep = -recordHeight;
            dstIdx += recordHeight * (recordWidth - 1);
        }
        for (int p = 0; p < recordHeight; p++) {
            for (int c = 0; c < recordWidth; c++) {
                fileBuffer[dstIdx] = recordCopy[srcIdx];
                dstIdx += rowStep;
                srcIdx++;
            }
            dstIdx += colAdj;
        }
    }

    // Restores the original image data, applies a flip/rotation and encodes it as PNG
    static void applyTransform(int transformType) throws Exception {
        for (int k = 0; k < pixelOffset; k++) {
            fileBuffer[k + recordOffset] = recordCopy[k];
        }
        // Ids 1, 3, 6 and 7 swap axes through blitTransposed; 2, 4 and 5 mirror through blitFlipped.
        // Any other id re-encodes fileBuffer as it stands.
        switch (transformType) {
            case 1:
                blitTransposed(true, false);
                break;
            case 2:
                blitFlipped(true, true);
                break;
            case 3:
                blitTransposed(false, true);
                break;
            case 4:
                blitFlipped(true, false);
                break;
            case 5:
                blitFlipped(false, true);
                break;
            case 6:
                blitTransposed(false, false);
                break;
            case 7:
                blitTransposed(true, true);
                break;
            default:
                break;
        }
        encodePng(recordOffset);
    }

    // Each transformed variant follows the entry that holds its transform id; 15 ends the list
    static int findImageIndex(int id, int orientation) {
        // Orientation 0 returns this base slot directly.
        int ret = headerShorts[168 + id];
        if (orientation != 0) {
            int transformId;
            // Trace with base b holding variants t0 and t1: asking for t1 reads t0 at b and moves
            // to b + 1, finds t1 there, moves to b + 2 and returns it, the slot of t1. An id that
            // is not present stops at the 15 marker and returns the slot of the last variant.
            do {
                if ((transformId = imageTransforms[ret]) == 15) {
                    return ret;
                }
                ret++;
            } while (transformId != orientation);
            return ret;
        }
        return ret;
    }

    /**
     * Sizes come from the base image only, so for an axis-swapping variant the caller must swap
     * them, as drawImage does.
     */
    private static int getImageHeight(int id) {
        int index = findImageIndex(id, 0);
        return images[index].getHeight();
    }

    /**
     * Uses the same base-slot lookup as getImageHeight.
     */
    private static int getImageWidth(int id) {
        int index = findImageIndex(id, 0);
        return images[index].getWidth();
    }

    /**
     * Loads image group resId from the resource named g followed by the number, filling slots from
     * headerShorts[160 + resId] up to the next group's first slot. The group counts as loaded when
     * its first slot is set. Palettes are loaded first because encodePng reads them.
     */
    static void loadImageGroup(int resId) {
        int slot = headerShorts[160 + resId];
        loadPalettes();
        if (images[slot] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(resId).toString(), 0L);
            // readImageRecord returns the slot after the record's last variant, so variants move
            // the loop on as well.
            for (; slot < headerShorts[160 + (resId + 1)]; slot = readImageRecord(slot)) {
                tickFrame(2, slot);
            }
            closeResourceStream();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Clears every slot of the group, variants included, so the next loadImageGroup call finds
     * the first slot empty and reads the group again.
     */
    private static void unloadImageGroup(int group) {
        for (int k = headerShorts[160 + group]; k < headerShorts[160 + (group + 1)]; k++) {
            images[k] = null;
        }
    }

    /**
     * Reads one record: width and height as unsigned shorts, a palette byte, the pixels, then a
     * flags byte whose low four bits count the variants, each followed by one transform-id byte.
     * Returns the next free slot, which is the base slot plus the variant count plus one. Errors
     * are swallowed, so the caller still moves on.
     */
    static int readImageRecord(int index) {
        try {
            recordWidth = resourceStream.readUnsignedShort();
            recordHeight = resourceStream.readUnsignedShort();
            paletteIndex = resourceStream.readUnsignedByte();
            // Palette 255 makes the record four bytes per pixel: 16 by 8 reads 512 bytes instead
            // of 128.
            int size = (paletteIndex == 255 ? recordWidth * 4 : recordWidth) * recordHeight;
            int offset;
            // The pixels go at the end of fileBuffer so the PNG can be built from index 0 in the
            // same array; the last byte of the array is left unused.
            readFully(offset = 67322 - size - 1, size, fileBuffer);
            // Clearing the swapped-axes flag keeps the record's width and height for the base
            // image.
            axesSwapped = false;
            saveRecordCopy(offset, size);
            encodePng(offset);
            images[index] = createImageFromBytes(fileBuffer, 0, pngSize);
            int variantCount;
            if ((variantCount = resourceStream.readByte() & 0xf) > 0) {
                int[] transforms = new int[variantCount];
                for (int k = 0; k < variantCount; k++) {
                    transforms[k] = resourceStream.readByte();
                }
                for (int k = 0; k < variantCount; k++) {
                    applyTransform(transforms[k]);
                    images[index + 1] = createImageFromBytes(fileBuffer, 0, pngSize);
                    // The id is stored in the slot before its variant, which is the layout
                    // findImageIndex scans.
                    imageTransforms[index] = transforms[k];
                    index++;
                }
                // At this point index is the slot of the last variant; the marker there stops
                // findImageIndex's scan.
                imageTransforms[index] = 15;
            }
        } catch (Exception exception) {}
        return index + 1;
    }

    /**
     * Sizes come from the base image and are swapped for the axis-swapping ids 1, 3, 6 and 7, so
     * the anchor offset uses the variant's real size. The position becomes a top-left corner,
     * drawn with anchor 0, which MIDP treats as top-left.
     */
    private static void drawImage(int id, int x, int y, int anchor, int transformType) {
        int width = getImageWidth(id);
        int height = getImageHeight(id);
        if (transformType == 1 || transformType == 3 || transformType == 6 || transformType == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - horizontalAnchorOffset(anchor, width);
        int top = y - verticalAnchorOffset(anchor, height);
        int index = findImageIndex(id, transformType);
        graphics.drawImage(images[index], left, top, 0);
    }

    /**
     * Returns the base image only; transformed variants are reached through findImageIndex.
     */
    private static Image getImage(int id) {
        int index = findImageIndex(id, 0);
        return images[index];
    }

    /**
     * Maps volume from 0..64 onto VolumeControl's 0..100: 32 gives 3200 >> 6 = 50, and * 256 >> 8
     * leaves that unchanged. Results are clamped to 0..100, and nothing happens without a player.
     */
    static void setVolume(int volume) {
        if (player != null) {
            int level;
            if ((level = (volume * 100 >> 6) * 256 >> 8) > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(level);
        }
    }

    /**
     * Resets to no player, two unloaded banks and seven empty sound slots; loadSoundBank calls it
     * on first use.
     */
    private static void initSound() {
        player = null;
        currentSound = -1;
        soundBankLoaded = new boolean[2];
        soundData = new byte[7][];
        for (int k = 0; k < 2; k++) {
            soundBankLoaded[k] = false;
        }
        soundInitialized = true;
    }

    /**
     * Reads a bank's sounds from resource s in stored order. headerShorts gives the first sound and
     * the count, headerInts each size and headerBytes each type. The types listed in the switch are
     * read into their soundData slot; the rest are skipped with skipFully, so the next read starts
     * at the next sound. The loaded flag is set only after every sound succeeds and stays false on
     * an exception.
     */
    private static void loadSoundBank(int bank) {
        if (!soundInitialized) {
            initSound();
        }
        if (soundBankLoaded[bank]) {
            return;
        }
        short first = headerShorts[238 + bank];
        short count = headerShorts[236 + bank];
        int resourceOffset = headerInts[45 + first];
        try {
            openResource("s", resourceOffset);
            for (int k = first; k < first + count; k++) {
                tickFrame(3, k);
                byte type = headerBytes[45 + k];
                int size = headerInts[52 + k];
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 16:
                        {
                            short slot = headerShorts[240 + k];
                            soundData[slot] = new byte[size];
                            readFully(0, size, soundData[slot]);
                            break;
                        }
                    default:
                        skipFully(size);
                        break;
                }
            }
            soundBankLoaded[bank] = true;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Stops the bank's sounds, then drops its slots and clears the flag so loadSoundBank reads the
     * bank again; it does nothing before initSound has run.
     */
    private static void unloadSoundBank(int bank) {
        if (!soundInitialized) {
            return;
        }
        stopIfPlaying(bank);
        if (soundBankLoaded[bank]) {
            short first = headerShorts[238 + bank];
            short count = headerShorts[236 + bank];
            for (int k = first; k < first + count; k++) {
                switch (headerBytes[45 + k]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 16:
                        {
                            short slot = headerShorts[240 + k];
                            soundData[slot] = null;
                            break;
                        }
                    default:
                        break;
                }
            }
            soundBankLoaded[bank] = false;
            return;
        }
    }

    /**
     * Plays the slot through a new player built on a stream of its bytes, after ending the current
     * session, since only one player is kept. A loopCount of 1 keeps the default single play. 0
     * becomes -1, which MMAPI treats as looping until stopped, and other values play that many
     * times. Failures are ignored.
     */
    private static void playSound(int slot, String contentType, int loopCount) {
        stopPlayer();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), contentType);
            player.prefetch();
            player.addPlayerListener(dummyListener);
            // Volume is set once the player exists, because setVolume reads player.
            setVolume(options[2]);
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }
                player.setLoopCount(loopCount);
            }
            player.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Plays soundData[slot] as a tone sequence on the device tone player. The player is only realized
     * before setSequence, because MMAPI rejects setSequence once a player is prefetched or
     * started; start then moves it on from there.
     */
    static void playTone(int slot) {
        stopPlayer();
        try {
            player = Manager.createPlayer("device://tone");
            player.realize();
            ((ToneControl) player.getControl("ToneControl")).setSequence(soundData[slot]);
            setVolume(options[2]);
            player.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /*
     * Runs a mobile game on one canvas: a worker thread loads the packed header, options, sound and
     * text data, then loops forever reading queued keys, stepping either the menu or the game, and
     * painting on request. Most state is held in static fields that the input callbacks, the paint
     * callback and the loop thread all share. Drawing happens only inside paint, which the loop
     * triggers through requestPaint and then waits on through paintDone. Resources are read through
     * one shared resourceStream that every loader opens, skips into, reads and closes in turn, so two
     * loads must never overlap.
     */
    // Main game canvas; also drives the loading and game loop.

    // =========================================================================
    // SOUND / MEDIA PLAYBACK
    // =========================================================================
    private static void playTrack(int index, int loopCount) {
        byte soundType = headerBytes[45 + index];
        
        if (options[0] == 0 || soundType == 0) return;
        
        stopPlayer();
        short slot = headerShorts[240 + index];
        
        switch (soundType) {
            case 1:  playSound(slot, "audio/midi", loopCount); break;
            case 3:  playSound(slot, "audio/x-wav", loopCount); break;
            case 4:  playSound(slot, "audio/amr", loopCount); break;
            case 9:  playSound(slot, "audio/mpeg", loopCount); break;
            case 11: playTone(slot); break;
            case 16: playSound(slot, "audio/mp4", loopCount); break;
            default: break;
        }
        // Recorded even when the type matches no case, which lets stopIfCurrent and stopPlayer
        // treat the track as the current one.
        currentSound = index;
    }

    private static void stopIfCurrent(int index) {
        if (index == currentSound) {
            stopPlayer();
        }
    }

    /**
     * Stops playback when currentSound falls in the half-open range from the bank's start to start
     * plus length, and only if that bank is loaded; a start of 5 and a length of 3 stop it for 5,
     * 6 and 7.
     */
    private static void stopIfPlaying(int bank) {
        if (soundBankLoaded[bank]) {
            short first = headerShorts[238 + bank];
            short length = headerShorts[236 + bank];
            if (first <= currentSound && first + length > currentSound) {
                stopPlayer();
            }
        }
    }

    /**
     * The player is touched only when a sound is current and soundInitialized is set; errors while
     * stopping or closing are ignored so the state still resets to no sound.
     */
    private static void stopPlayer() {
        if (currentSound != -1 && soundInitialized) {
            try {
                player.stop();
                player.close();
            } catch (Exception ignored) {
            }
            player = null;
            currentSound = -1;
        }
    }

    /**
     * Turns an anchor into the distance to move left from the anchor point: HCENTER (1) gives half
     * the size and RIGHT (8) the whole size, so RIGHT with width 50 gives 50. Any other anchor
     * gives 0.
     */
    private static int horizontalAnchorOffset(int anchor, int size) {
        if ((anchor & 1) != 0) return size >> 1;
        if ((anchor & 8) != 0) return size;
        return 0;
    }

    /**
     * Same as the horizontal case for VCENTER (2) and BOTTOM (32).
     */
    private static int verticalAnchorOffset(int anchor, int size) {
        if ((anchor & 2) != 0) return size >> 1;
        if ((anchor & 32) != 0) return size;
        return 0;
    }

    /**
     * The low seven style bits choose the font. Bit 512 adds one shadow copy down and to the left,
     * and bit 1024 adds four copies offset by one pixel in each direction as an outline. Both are
     * drawn in outlineColor, and then the text itself is drawn on top in the color that was set
     * before the call.
     */
    private static void drawText(int style, String text, int x, int y, int anchor) {
        setGraphicsFont(graphics, style & 127);
        int savedColor = graphics.getColor();
        graphics.setColor(outlineColor);

        if ((style & 512) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((style & 1024) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }

        graphics.setColor(savedColor);
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int style, String text) {
        return getFont(style).stringWidth(text);
    }

    /**
     * Only styles 0, 1, 2 and 16 have a font; any other value returns null, and textWidth would
     * then fail on it.
     */
    private static Font getFont(int style) {
        switch (style & 127) {
            case 0: return fontSmallBold;
            case 1: return fontMediumBold;
            case 2: return fontLargeBold;
            case 16: return fontSmall;
            default: return null;
        }
    }

    // Skips setFont when the same font was already set on this graphics in this frame.
    private static void setGraphicsFont(Graphics target, int style) {
        style &= 127;
        // The cache also checks frameCount and the Graphics object, so a new frame or a new target
        // always sets the font again; paint also clears currentFontStyle for the same reason.
        if (fontGraphics != target || fontFrame != frameCount || currentFontStyle != style) {
            fontGraphics = target;
            fontFrame = frameCount;
            currentFontStyle = style;
            target.setFont(getFont(style));
        }
    }

    /**
     * Mirrors getFont; unknown styles give -1 instead of a height.
     */
    private static int getFontHeight(int style) {
        switch (style & 127) {
            case 0: return fontSmallBold.getHeight();
            case 1: return fontMediumBold.getHeight();
            case 2: return fontLargeBold.getHeight();
            case 16: return fontSmall.getHeight();
            default: return -1;
        }
    }

    // =========================================================================
    // GRAPHICS / 3D
    // =========================================================================
    private static void setClipRect(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * Graphics3D is a singleton, so the instance is fetched once and reused.
     */
    private static void initGraphics3D() {
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
        }
    }

    /**
     * Binds the 3D renderer to the current 2D graphics. renderWorld must come after this and
     * releaseGraphics3D after that, or the target stays bound.
     */
    private static void bindGraphics3D(int x, int y, int width, int height) {
        graphics3D.bindTarget(graphics);
        graphics3D.setViewport(x, y, width, height);
    }

    private static void renderWorld(World world) {
        graphics3D.render(world);
    }

    private static void releaseGraphics3D() {
        graphics3D.releaseTarget();
    }

    /**
     * Moves the time origin to now so all later times start near zero, then clears the per-frame
     * state.
     */
    private static void resetTiming() {
        clockOrigin = (int) System.currentTimeMillis();
        smoothTime = 0;
        rawTime = 0;
        lastTime = 0;
        resetFrameTimer();
    }

    private static void resetFrameTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameStep = 0;
        currentTime = 0;
        timePaused = false;
        // smoothTime starts at the real elapsed time, so the first step after a reset does not
        // jump.
        smoothTime = (int) System.currentTimeMillis() - clockOrigin;

        for (int i = 0; i < 4; ++i) {
            timeSamples[i] = 0;
        }

        blinkState = true;
        blinkTime = 0;
    }

    /**
     * Averages the last four frame times and pulls the smoothed clock a quarter of the way toward
     * the real clock. For example, with samples 0, 100, 200, 300 the average is 100; if smoothTime
     * was 180 it becomes 280 and then 280 + (300 - 280) / 4 = 285, giving a frameStep of 105.
     */
    private static void updateFrameTimer() {
        frameCount++;
        lastTime = smoothTime;
        rawTime = (int) System.currentTimeMillis() - clockOrigin;
        // Gap between the real clock and the smoothed clock before this update; it catches long
        // stalls such as a pause or a slow load.
        int frameDelta = rawTime - lastTime;
        
        for (int i = 0; i < 3; ++i) {
            timeSamples[i] = timeSamples[i + 1];
        }
        
        timeSamples[3] = rawTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        
        if (sampleCount > 1) {
            // Divides the span from the oldest valid sample to now by the number of intervals in
            // it; with two samples that is the single last interval.
            avgFrameMs = (rawTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        } else {
            avgFrameMs = 0;
        }

        frameStep = smoothTime;
        smoothTime += avgFrameMs;
        // The subtraction runs before the shift, so this adds one quarter of the remaining gap to
        // smoothTime.
        smoothTime += rawTime - smoothTime >> 2;
        frameStep = smoothTime - frameStep;
        
        // A gap above one second in either direction becomes a fixed 10 ms step, so game time does
        // not leap after a stall.
        if (frameDelta < -1000 || frameDelta > 1000) {
            frameStep = 10;
        }
        
        if (frameStep < 0) {
            frameStep = 0;
        }
        
        // Game time moves only while a game runs and is not paused; the smoothed clock keeps
        // running anyway.
        if (inGame && !timePaused) {
            currentTime += frameStep;
        }
        
        // blinkState flips every 300 ms of smoothed time, for blinking items.
        if (smoothTime - blinkTime > 300) {
            blinkState = !blinkState;
            blinkTime = smoothTime;
        }
    }

    // =========================================================================
    // PERSISTENCE / RESOURCES
    // =========================================================================
    private static void loadOptions() {
        options = readRecord("ropt");
        // A missing record or one of the wrong size falls back to defaults with sound and
        // vibration on.
        if (options == null || options.length != 5) {
            options = new byte[5];
            for (int i = 0; i < 5; ++i) {
                options[i] = 0;
            }
            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
            options[4] = -1;
        }

        // Runs every time, so the language byte is always set from the device locale and a saved
        // value never survives.
        detectLocale();

        // The stored value of options[2] is kept in savedVolume while the live byte is cleared, so
        // it is written back as 0 unless other code restores it.
        savedVolume = options[2];
        options[2] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    /**
     * The header resource is read in a fixed order, 52 bytes, then 534 shorts, then 78 ints, and
     * every other loader indexes these tables. A read error leaves the tables partly filled.
     */
    private static void loadMainData() {
        try {
            openResource("i", 0L);
            headerBytes = new byte[52];
            readFully(0, 52, headerBytes);
            
            headerShorts = new short[534];
            for (int i = 0; i < 534; ++i) {
                headerShorts[i] = resourceStream.readShort();
            }
            
            headerInts = new int[78];
            for (int i = 0; i < 78; ++i) {
                headerInts[i] = resourceStream.readInt();
            }
            
            closeResourceStream();
        } catch (IOException ignored) {
        }
    }

    // =========================================================================
    // SCREEN UPDATE / EVENT HANDLING
    // =========================================================================
    private static void updateScreen() {
        // overlayPaint is set by waitForPaint: the loading box is drawn when showLoadingText is set
        // and the spinner otherwise. Without an overlay the menu or the game scene is drawn.
        if (overlayPaint) {
            if (showLoadingText) {
                String text = strings[19];
                // Adds one to three dots, cycling on each call through loadingDots.
                for (int i = 0; i < 1 + loadingDots % 3; ++i) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDots++;
                
                // The width is measured with all three dots so the box keeps its size while the
                // dots change. The box is 1.25 times that width, so a width of 80 gives a box of
                // 100 centred on x = 120, from 70 to 170.
                int width = textWidth(FONT_MENU, strings[19] + "...");
                int border = width + (width >> 2);
                int height = fontSmallBold.getHeight();
                int startY = 160 - (height >> 1) - height;
                
                graphics.setColor(0);
                // A dark copy one pixel left and two pixels lower is filled first, so it shows as
                // a shadow behind the box.
                graphics.fillRect(120 - (border >> 1) - 1, startY + 2, border, height << 1);
                graphics.setColor(14869218);
                graphics.fillRect(120 - (border >> 1), startY, border, height << 1);
                graphics.setColor(6645093);
                graphics.drawRect(120 - (border >> 1), startY, border, height << 1);
                graphics.setColor(6645093);
                // Anchor 36 is LEFT with BOTTOM, so the text sits on y = 160, centred by its full
                // three-dot width.
                drawText(FONT_MENU, text, 120 - (textWidth(FONT_MENU, strings[19] + "...") >> 1), 160, 36);
                // The box is drawn once per showLoadingBox, because the flag is cleared here.
                showLoadingText = false;
            } else {
                drawSpinnerBackground();
            }
        } else if (!inGame) {
            paintMenu();
        } else {
            refreshScene();
        }
    }

    /**
     * Called by openResource so the clock and scrolling keep moving during long loads; it does
     * nothing until initOnce has finished.
     */
    private static void tickFrame(int reason, int arg) {
        if (!initialized) {
            return;
        }
        
        updateFrameTimer();
        tickSpinner();
    }

    /**
     * Draws one frame of the loading box at once from the calling thread, between load steps.
     */
    private static void showLoadingBox() {
        showLoadingText = true;
        waitForPaint();
    }

    // =========================================================================
    // MIDLET / LIFECYCLE
    // =========================================================================
    public final void hideNotify() {
        // Queues a key press for the code in headerShorts[17]; the minus 50 cancels the offset
        // that keyPressed adds.
        if (autoKeyEnabled && !popupOpen) {
            instance.keyPressed(headerShorts[17] - 50);
        }
        stopPlayer();
        // The game is not paused while a text box is open, since that also hides the canvas.
        if (inGame && !textInputActive) {
            pauseGame();
        }
        hidden = true;
    }

    public final void showNotify() {
        // Keys held when the canvas was hidden would stay down, so all key state is cleared.
        resetKeys();
        needsRepaint = true;
        if (autoKeyEnabled && !popupOpen) {
            instance.keyPressed(headerShorts[17] - 50);
        }
        hidden = false;
    }

    // =========================================================================
    // PERSISTENCE HELPERS
    // =========================================================================
    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;

        try {
            // The store is opened without creating it, so a missing store throws and null is
            // returned.
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
        } catch (Exception ignored) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return data;
    }

    /**
     * The data always lives in record 1: the first write adds it and later writes replace it.
     * Returns false when any step fails.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean result = true;

        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] buffer = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, buffer.length);
            } else {
                store.setRecord(1, buffer, 0, buffer.length);
            }
        } catch (Exception ignored) {
            result = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    // =========================================================================
    // RESOURCE STREAMS
    // =========================================================================
    private static void closeResourceStream() {
        // Errors on close are ignored, and the field is cleared so the next open starts fresh.
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = null;
        }
    }

    /**
     * Closes any earlier stream, because only one resource stream exists at a time. It then opens
     * the named resource from the jar root and skips to the offset, looping because skip may move
     * fewer bytes than asked.
     */
    private static void openResource(String name, long skip) {
        try {
            tickFrame(4, (int) skip);
            closeResourceStream();
            DataInputStream stream = new DataInputStream(
                    instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            while (skip > 0L) {
                skip -= stream.skip(skip);
            }
            resourceStream = stream;
        } catch (Exception ignored) {
        }
    }

    /**
     * read may return fewer bytes than asked, so the loop goes on until the whole length has
     * arrived.
     */
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        while (length > 0) {
            int read = resourceStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }

    private static void openBlock(int category) {
        // The resource number and starting offset for a category are looked up in the header
        // tables; the stream is left open for the caller to read and close.
        openResource(new StringBuffer("b").append(headerShorts[247 + category]).toString(), headerInts[59 + category]);
    }

    private static void skipFully(long skip) throws IOException {
        while (skip > 0L) {
            skip -= resourceStream.skip(skip);
        }
    }

    /**
     * Reads length bytes from resource "b" plus category, starting at offset. A reuse buffer that
     * is large enough is returned as it is and may be longer than the data; otherwise a new array
     * is made.
     */
    private static byte[] loadByteBlock(int category, int offset, int length, byte[] reuse) {
        byte[] result = reuse;
        if (result == null || result.length < length) {
            result = new byte[length];
        }

        try {
            openResource(new StringBuffer("b").append(category).toString(), offset);
            readFully(0, length, result);
            closeResourceStream();
        } catch (IOException ignored) {
        }

        return result;
    }

    /**
     * Reads byteLength / 2 big-endian shorts, so 10 bytes fill 5 entries; the buffer is reused the
     * same way as in loadByteBlock.
     */
    private static short[] loadShortBlock(int category, int byteOffset, int byteLength, short[] reuse) {
        short[] result = reuse;
        if (result == null || result.length < byteLength >> 1) {
            result = new short[byteLength >> 1];
        }

        try {
            openResource(new StringBuffer("b").append(category).toString(), byteOffset);
            for (int i = 0; i < byteLength >> 1; ++i) {
                result[i] = resourceStream.readShort();
            }
            closeResourceStream();
        } catch (Exception ignored) {
        }

        return result;
    }

    // =========================================================================
    // DEVICE / MISC HELPERS
    // =========================================================================
    private static void vibrate(int durationMillis) {
        // Vibration is skipped when the option is off.
        if (options[1] == 0) {
            return;
        }
        
        try {
            // Any pulse already running is stopped first so the new duration starts from now; 50
            // is the vibration strength on the 0 to 100 scale.
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, durationMillis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Compares the upper-cased locale prefix with each language code, so "fr-FR" gives index 1; no
     * locale or no match falls back to 0.
     */
    private static void detectLocale() {
        String locale = System.getProperty("microedition.locale");
        for (byte i = 0; i < 5; ++i) {
            if (locale != null && locale.toUpperCase().startsWith(languageCodes[i])) {
                options[4] = i;
                return;
            }
        }
        
        options[4] = 0;
    }

    /**
     * Empties a pack's range of slots so that the next loadStrings call reads it again.
     */
    private static void clearStrings(int packIndex) {
        for (int i = headerShorts[33 + packIndex]; i < headerShorts[33 + (packIndex + 1)]; ++i) {
            strings[i] = null;
        }
    }

    /**
     * A pack's text lies between headerShorts[33 + pack] and the next pack's start. Its file and
     * offset come from a table with nine entries per language, so the language index picks a row.
     * The pack counts as loaded when its first slot is set.
     */
    private static void loadStrings(int packIndex) {
        if (strings[headerShorts[33 + packIndex]] != null) {
            return;
        }

        try {
            openResource(
                    new StringBuffer("l").append(headerBytes[packIndex + options[4] * 9]).toString(),
                    headerInts[packIndex + options[4] * 9]);

            for (int id = headerShorts[33 + packIndex]; id < headerShorts[33 + (packIndex + 1)]; ++id) {
                int length = resourceStream.readUnsignedByte();
                // A length byte of 255 means that the real length follows as an unsigned short.
                if (length == 255) {
                    length = resourceStream.readUnsignedShort();
                }

                // Each byte indexes the character table held in the header shorts.
                char[] text = new char[length];
                for (int i = 0; i < length; ++i) {
                    int ch = resourceStream.readUnsignedByte();
                    text[i] = (char) headerShorts[43 + ch];
                }

                strings[id] = new String(text);
            }

            closeResourceStream();
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the first "%" plus index marker and cuts exactly two characters, so the index must
     * be one digit. For example "Score %1" with "42" and index 1 gives "Score 42". With no marker
     * the source comes back unchanged.
     */
    private static String replacePlaceholder(String source, String replacement, int index) {
        int start = source.indexOf(new StringBuffer("%").append(index).toString());
        if (start == -1) {
            return source;
        }

        return new StringBuffer().append(source.substring(0, start))
                .append(replacement)
                .append(source.substring(start + 2, source.length()))
                .toString();
    }

    // =========================================================================
    // INPUT
    // =========================================================================
    private static void resetKeys() {
        keyQueueLength = 0;
        for (int i = 0; i < 111; ++i) {
            keyDown[i] = false;
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        // Any key, even one outside the range, stamps lastKeyTime and wakes the idle wait in run.
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEvent = true;
        // A full queue is dropped along with all held keys instead of growing past its 20 slots.
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        ++keyQueueLength;
    }

    @Override
    public final void keyReleased(int keyCode) {
        // Follows the same rules as keyPressed, but does not wake the idle wait.
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEvent = true;
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        ++keyQueueLength;
    }

    /**
     * Replays the queued events in order on the loop thread. A press marks the key down and is
     * passed to the menu or the game handler, while a release only clears the key.
     */
    private static void processKeys() {
        for (int i = 0; i < keyQueueLength; ++i) {
            int keyCode = keyQueue[i];
            if (keyQueuePressed[i]) {
                keyDown[keyCode] = true;
                if (!inGame) {
                    handleKey(keyCode);
                } else {
                    handleGameKey(keyCode);
                }
            } else if (keyDown[keyCode]) {
                keyDown[keyCode] = false;
            }
        }
        
        keyQueueLength = 0;
    }

    // Values from 65536 up encode a list in the header shorts: count in the high half, start in the low half.
    private static boolean containsValue(int value, int encodedArray) {
        // For example 131088 (0x00020010) checks whether headerShorts[16] or headerShorts[17]
        // equals the value; any encoding below 65536 is compared directly.
        if (encodedArray < 65536) {
            return value == encodedArray;
        }
        
        for (int i = 0; i < encodedArray >> 16; ++i) {
            if (headerShorts[(encodedArray & '\uffff') + i] == value) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, and paintDone is cleared first so
     * the waiting code can tell when it has.
     */
    private void requestPaint() {
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        currentFontStyle = -1;
        // Paints the system asks for on its own are ignored; only a paint started by requestPaint
        // draws.
        if (!paintRequested) {
            return;
        }
        
        paintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        updateScreen();
        paintDone = true;
    }

    /**
     * Returns at once when a paint is already pending. Otherwise it forces one overlay paint and
     * yields until paint reports that it is done.
     */
    private static void waitForPaint() {
        if (!paintDone) {
            return;
        }
        
        needsRepaint = false;
        overlayPaint = true;
        instance.requestPaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!paintDone);

        overlayPaint = false;
    }

    // =========================================================================
    // DIALOGS / URLS
    // =========================================================================
    private static String promptText(String title, String initialValue, String commandLabel, int constraints) {
        // Marks text input as active so that hideNotify does not pause the game while the text box
        // covers the canvas.
        textInputActive = true;
        TextBox input;
        input = new TextBox(title, initialValue, constraints, 0);
        // Command type 4 is OK; commandAction notifies this object to release the wait below.
        okCommand = new Command(commandLabel, 4, 0);
        input.addCommand(okCommand);
        input.setCommandListener(instance);
        GameMidlet.display.setCurrent(input);
        
        try {
            // Blocks the calling thread, usually the game loop, until the user confirms.
            synchronized (okCommand) {
                okCommand.wait();
            }
        } catch (InterruptedException ignored) {
            textInputActive = false;
            return "";
        }

        GameMidlet.display.setCurrent(instance);
        okCommand = null;
        textInputActive = false;
        resetKeys();
        return input.getString();
    }

    private static boolean openUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet has to exit before the request can run,
            // so the app exits. A request that runs without error counts as a success even when
            // the app quits.
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void initOnce() {
        if (initialized) {
            return;
        }
        
        initIntro();
        initGameSession();
        loadStrings(0);
        // Set before the first level resource is read, so from then on openResource calls
        // tickFrame and advances the timer.
        initialized = true;
        loadImageGroup(0);
    }

    // =========================================================================
    // MAIN LOOP
    // =========================================================================
    @Override
    public final void run() {
        // Startup order matters: the header tables come first, because options, sounds, strings
        // and every block loader index into them.
        initialized = false;
        cachedScoreBoard = -1;
        paintDone = true;
        loadMainData();
        initGraphics3D();
        resetTiming();
        loadOptions();
        loadSoundBank(0);
        runLanguageSelection();
        initOnce();
        levelLoaded = false;
        inGame = false;
        overlayPaint = false;
        needsRepaint = false;
        showLoadingText = false;
        hidden = false;
        enterMenus();
        resetKeys();
        
        while (thread != null) {
            canSleep = false;
            // While the canvas is hidden the thread polls every 100 ms and also checks whether it
            // has been stopped.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                if (thread == null) {
                    return;
                }
            }

            updateFrameTimer();
            processKeys();
            if (thread == null) {
                return;
            }
            
            if (inGame) {
                // When the game step reports its end, the level is unloaded and control returns to
                // the menu with a fresh timer and clear keys.
                if (!stepGame()) {
                    if (thread == null) {
                        return;
                    }
                    unloadLevel();
                    resetFrameTimer();
                    levelLoaded = false;
                    inGame = false;
                    needsRepaint = false;
                    enterMenus();
                    resetKeys();
                }
            } else if (!updateMenu()) {
                if (thread == null) {
                    return;
                }
                needsRepaint = false;
                inGame = true;
                if (!levelLoaded) {
                    clearStatus();
                    resetFrameTimer();
                    levelLoaded = true;
                    loadLevel();
                } else if (storedText != null) {
                    layoutText(storedFont, storedText, storedWidth, storedHeight, false);
                }
                resetKeys();
            }

            if (thread == null) {
                return;
            }

            if (needsRepaint) {
                instance.requestPaint();
                // Waits for the paint to finish and then for one whole yield with no key event, so
                // input that arrived during the paint is not lost before the next step.
                do {
                    keyEvent = false;
                    try {
                        Thread.yield();
                    } catch (Exception ignored) {
                    }
                } while (!paintDone || keyEvent);

                needsRepaint = false;
            } else {
                if (thread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ignored) {
                }
            }

            // Sleep in the menu when no key was pressed for ten seconds.
            boolean menuIdle = !inGame & canSleep;
            boolean keysIdle = false;
            // No key for ten seconds, measured from lastKeyTime.
            if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                keysIdle = true;
            }
            if (menuIdle & keysIdle) {
                // Waits up to ten seconds; a key press ends the wait early through notifyAll in
                // keyPressed.
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception ignored) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    // =========================================================================
    // STATE HELPERS
    // =========================================================================
    public static void stopGame() {
        // Clearing thread makes the loop return at its next check; the options are saved here, so
        // this is where settings are written.
        thread = null;
        stopPlayer();
        saveOptions();
    }

    private static void destroyMidlet() {
        midlet.exit();
    }

    /**
     * Stops sound and leaves the game for the menu; levelLoaded is left set, so the menu path
     * resumes the game without loading it again.
     */
    private static void pauseGame() {
        stopPlayer();
        inGame = false;
        enterMenus();
    }

    // =========================================================================
    // COMMAND HANDLING
    // =========================================================================
    @Override
    public final void commandAction(Command command, Displayable displayable) {
        // Only the OK command of the open text box is handled; it wakes the thread blocked in
        // promptText.
        if (command == okCommand) {
            synchronized (okCommand) {
                okCommand.notifyAll();
            }
        }
    }

    /*
     * Runs the menu side of a MIDP game canvas. At startup it runs a language-selection loop, then
     * keeps a stack of menus described by table data in headerShorts, sends each key to the handler for
     * the current menu type, and draws the info pages with their arrows. A menu is found through
     * headerShorts[376 + menuId], which gives an offset into the block at 266 holding type, label,
     * count or parameter, and then the entries. Each item record sits at 398 + item*4 and holds type,
     * parameter, state and string index. pushMenu and popMenu walk the stack in menuStack and
     * savedSelections and call loadMenu, which fills rowEntries and the per-type state that handleKey,
     * updateMenu and the drawing code then read. Settings live in options and are saved after
     * each change.
     */

    /**
     * Runs language selection before the game strings load. It installs a seven-entry string
     * table, opens menu 6 and loops update, paint and key handling until handleCommand clears
     * firstRun.
     */
    private static void runLanguageSelection() {
        firstRun = true;
        strings = new String[] {"Select Language", "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol", "OK"};
        savedSettings = new byte[5];
        autoKeyEnabled = false;
        optionsPatched = true;
        returnMenu = -1;
        resumeMenu = -1;
        highlightY = -1;
        popupOpen = false;
        // Rows that fit between the top margin of 88 and a bottom band one font height tall. For
        // example, font height 20 gives (319-20-88)/20 = 10 rows.
        visibleRows = (319 - getFontHeight(0) - 88) / getFontHeight(0);
        leaveMenu = false;
        // Empties the stack first so pushMenu(6) lands at depth 0 and saves no selection.
        clearMenuStack();
        pushMenu(6);
        // A language stored earlier preselects its row.
        if (options[4] != -1)
            selectedIndex = options[4];
        resetKeys();
        do {
            updateFrameTimer();
            updateMenu();
            if (needsRepaint) {
                instance.requestPaint();
                // Spins until paintDone shows the frame was painted and no key arrived during the
                // wait; keyEvent is cleared on each pass, so a key forces another wait.
                do {
                    keyEvent = false;
                    try {
                        Thread.yield();
                    } catch(Exception ex) {}
                } while(!paintDone || keyEvent);
            }
            needsRepaint = false;
            processKeys();
        } while(firstRun);
        // After the loop the language list is dropped in favour of an empty full-size table.
        strings = new String[338];
        savedSettings = null;
    }

    /**
     * Prepares the intro state. autoKeyEnabled makes updateMenu build the board once and makes
     * handleKey wait for the continue key. optionsPatched false makes the first enterMenus run
     * addUpdateItem.
     */
    private static void initIntro() {
        savedSettings = new byte[5];
        autoKeyEnabled = true;
        returnMenu = -1;
        introDone = false;
        optionsPatched = false;
        titleIndex = -1;
        resumeMenu = -1;
        highlightY = -1;
        popupOpen = false;
        playerCount = 1;
        resetSpecialMenus();
    }

    /**
     * Decides what comes after the intro or a return to the menus. During the intro it loads
     * resource and string set 1, clears setting 0 and offers the popup for item 9. Otherwise it
     * rebuilds the stack from empty: when levelLoaded it opens resumeMenu or menu 2 and stops the
     * player. When not levelLoaded it loads strings 2, opens menu 0, stacks any returnMenu menu on top
     * and lets pushMoreGamesPage add menu 9.
     */
    private static void enterMenus() {
        if(autoKeyEnabled) {
            loadImageGroup(1);
            loadStrings(1);
            options[0] = 0;
            showPopup(9);
            return;
        }
        visibleRows = (319 - getFontHeight(0) - 88) / getFontHeight(0);
        leaveMenu = false;
        // Must come before pushMenu so the rebuilt stack starts at depth 0.
        clearMenuStack();
        if(levelLoaded) {
            if(resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else
                pushMenu(2);
            stopPlayer();
            return;
        }
        loadStrings(2);
        // addUpdateItem inserts an entry into menu 0 and so must run only once; optionsPatched records
        // that it has.
        if(!optionsPatched) {
            addUpdateItem();
            optionsPatched = true;
        }
        pushMenu(0);
        if(returnMenu != -1) {
            pushMenu(returnMenu);
            returnMenu = -1;
        }
        pushMoreGamesPage();
    }

    private static void clearStatus() {
        clearStrings(2);
        popupText = null;
    }

    /**
     * Per-frame state update, called before each repaint. It returns false, leaving needsRepaint
     * unset, only when leaveMenu is set.
     */
    private static boolean updateMenu() {
        if(autoKeyEnabled) {
            if(!introDone && !popupOpen) {
                initSplash();
                introDone = true;
            }
            needsRepaint = true;
            return true;
        }
        if(leaveMenu)
            return false;
        // Keep the selection inside the visible rows
        while(scrollBase > selectedIndex)
            scrollBase--;
        while(scrollBase + visibleRows <= selectedIndex)
            scrollBase++;
        // Track the highlight line
        int rowHeight = getFontHeight(0);
        if(menuType == 0)
            highlightY = 88 + (selectedIndex - scrollBase) * rowHeight;
        else if(menuType == 3) {
            // Same windowing for the name editor, where the window may start at -2 so the store
            // and count rows are reachable.
            while(scrollStart > cursorIndex)
                scrollStart--;
            while(scrollStart + editScrollMax <= cursorIndex)
                scrollStart++;
            highlightY = 88 + (cursorIndex - scrollStart) * getFontHeight(0);
        } else
            highlightY = -1;
        // An open popup hides the highlight.
        if(popupOpen)
            highlightY = -1;
        needsRepaint = true;
        return true;
    }

    /**
     * Returns true when the item may run now. An item whose parameter word is 1 first opens a
     * confirmation popup and returns false. The confirm key later calls handleItem(popupIndex, 1)
     * while popupOpen is still set, so that second call passes. For example, item 9 reads its
     * record from itemRecord = 434.
     */
    private static boolean showPopup(int index) {
        if(index == 1) // Item 1 never shows a popup
            return true;
        int itemRecord = 398 + index * 4;
        short param = headerShorts[itemRecord + 1];
        if(!popupOpen && param == 1) {
            popupOpen = true;
            popupIndex = index;
            String itemName = strings[headerShorts[itemRecord + 3]];
            // strings[4] is the popup template; the item's own name, taken from its string-index
            // word, replaces placeholder 1.
            popupText = replacePlaceholder(strings[4], itemName, 1);
            layoutText(0, popupText, 210, 319 - getFontHeight(0) - 88, false);
            popupPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Carries out an item by its type word: 1 opens a menu, 4 toggles a setting, 5 adjusts one, 2
     * runs a command and 3 runs item code. Action is 1 for the select key and 2 or 3 for the two
     * side keys, as set in handleKey. checkAction runs first and can divert item 1 into menu 7.
     */
    private static void handleItem(int itemIndex, int action) {
        int itemRecord = 398 + itemIndex * 4;
        short type = headerShorts[itemRecord];
        short param = headerShorts[itemRecord + 1];
        if(!checkAction(itemIndex))
            return;
        // Go to a new menu
        if(type == 1 && action == 1)
            pushMenu(param);
        // Turn an option on or off
        if(type == 4 && action == 1) {
            // Flips the setting between 0 and 1; the setting index is the item's parameter.
            options[param] = (byte)(1 - options[param]);
            saveOptions();
            if(param == 0)
                stopPlayer();
            if(param == 1 && options[1] != 0)
                vibrate(200);
        }
        // Option to increase or decrease a setting
        if(type == 5) {
            // Select passes 100 to adjustSetting, and the side keys pass +1 and -1.
            if(action == 1)
                adjustSetting(param, 100);
            if(action == 2)
                adjustSetting(param, 1);
            if(action == 3)
                adjustSetting(param, -1);
            // Stop playback if setting 0 was just turned down to zero
            if(param == 0 && options[param] == 0)
                stopPlayer();
            saveOptions();
        }
        // Run a command
        if(type == 2 && action == 1 && showPopup(itemIndex))
            handleCommand(itemIndex);
        // Run the item's code
        if(type == 3 && action == 1 && showPopup(itemIndex)) {
            onEvent(itemIndex);
            handleCode(itemIndex);
        }
    }

    /**
     * Runs a type-2 item. While the language loop is active, every command is taken as a language
     * choice.
     */
    private static void handleCommand(int command) {
        // During language selection, store the choice and leave the loop
        if(firstRun) {
            // Language items are numbered from 16, so command 16 stores 0 and command 17 stores 1.
            options[4] = (byte)(command - 16);
            firstRun = false;
            return;
        }
        if(command == 11)
            leaveMenu = true;
        // Quit
        if(command == 5)
            destroyMidlet();
        // Go back one menu
        if(command == 13)
            popMenu();
        // Confirm the popup
        if(command == 14) {
            handleItem(popupIndex, 1);
            popupOpen = false;
        }
        // Dismiss the popup
        if(command == 15)
            popupOpen = false;
        if(command == 7)
            resetAllScores();
        if(command == 9) {
            // Copies savedVolume into setting 2, replaces a zero with a fixed nonzero value,
            // switches setting 0 on and applies the volume.
            options[2] = savedVolume;
            if(options[2] == 0)
                options[2] = 0x40;
            options[0] = 1;
            setVolume(options[2]);
        }
    }

    /**
     * Dispatches a key by priority: an open popup takes all keys, then the intro, then the handler
     * for menuType. Types 0, 1 (when not special) and unknown fall through to the back handling at
     * the end; types 2 and 3 return first.
     */
    private static void handleKey(int key) {
        // If a popup is in effect, respond to softkeys, U/D to scroll
        if(popupOpen) {
            if(containsValue(key, 0x30011))
                handleItem(14, 1);
            if(containsValue(key, 0x2b))
                handleItem(15, 1);
            // Steps through the popup pages, clamped to 0..pageCount-1.
            if(containsValue(key, 0x2000D) && --popupPage < 0)
                popupPage = 0;
            if(containsValue(key, 0x2000F) && ++popupPage >= pageCount - 1)
                popupPage = pageCount - 1;
            return;
        }
        // While the intro is showing, continue once it is done
        if(autoKeyEnabled) {
            if(introDone && containsValue(key, 0x40016)) {
                autoKeyEnabled = false;
                unloadImageGroup(1);
                clearStrings(1);
                enterMenus();
                resetKeys();
            }
            return;
        }
        int step = 0;
        switch(menuType) {
            case 0:
            // Scroll up/down to move the selection
            if(containsValue(key, 0x2000D))
                step = -1;
            if(containsValue(key, 0x2000F))
                step = 1;

            // Keeps stepping in the same direction, wrapping at both ends, until the row's item
            // has state word 0, so rows with any other state are skipped. For example, with
            // entryCount 4, selectedIndex 0 and step -1, the selection wraps to row 3 and stops
            // there if that row's state is 0.
            while(step != 0) {
                blinkState = true;
                blinkTime = smoothTime;
                selectedIndex += step;
                if(selectedIndex < 0)
                    selectedIndex = entryCount - 1;
                if(selectedIndex >= entryCount)
                    selectedIndex = 0;
                int itemRecord = 398 + rowEntries[selectedIndex] * 4;
                short state = headerShorts[itemRecord + 2];
                step = state == 0 ? 0 : step;
            }
            // Select item
            int item = rowEntries[selectedIndex];
            if(containsValue(key, 0x30011) || containsValue(key, 0x2001A) || containsValue(key, 0x2001C)) {
                int action = 1;
                if(containsValue(key, 0x30011))
                    ;
                else if(containsValue(key, 0x2001A))
                    action = 2;
                else if(containsValue(key, 0x2001C))
                    action = 3;
                handleItem(item, action);
            }
            break;

            case 1: {
                // menuStack[menuDepth] is the id of the open menu; slider and list menus take
                // their keys through handleSpecial.
                int menuId = menuStack[menuDepth];
                if(handleSpecial(key, menuId))
                    return;
                if(containsValue(key, 0x2000F))
                    scrollPosition++;
                if(containsValue(key, 0x2000D))
                    scrollPosition--;
                // Keeps the text scroll between 0 and maxTopLine.
                if(scrollPosition > maxTopLine)
                    scrollPosition = maxTopLine;
                if(scrollPosition < 0)
                    scrollPosition = 0;
                break;
            }

            case 2:
            { // Scroll up/down to move the selection
                if(containsValue(key, 0x2000D) || containsValue(key, 0x2000F)) {
                    blinkState = true;
                    blinkTime = smoothTime;
                }
                return;
            }

            case 3:
            // If in edit mode
            if(editMode == 1) 
            {
                // Leave editing
                if(containsValue(key, 0x2b)) {
                    handleItem(13, 1); // Back
                    return;
                } // Move selection up/down with up/down arrows
                if(containsValue(key, 0x2000D)) {
                    cursorIndex--;
                    // Cursor range is -2..playerCount-1 and wraps both ways. For example, with
                    // playerCount 3, stepping down from 2 reaches 3, which equals playerCount, so
                    // the cursor jumps to -2.
                    if(cursorIndex < -2)
                        cursorIndex = playerCount - 1;
                    blinkState = true;
                    return;
                }
                if(containsValue(key, 0x2000F)) {
                    cursorIndex++;
                    if(cursorIndex == playerCount)
                        cursorIndex = -2;
                    blinkState = true;
                    return;
                } // On the name count
                if(cursorIndex == -1) {
                    // Decrease/increase the name count
                    if(containsValue(key, 0x2001C)) {
                        // The name count cycles 1..maxPlayers, wrapping in both directions.
                        if(--playerCount == 0)
                            playerCount = maxPlayers;
                        blinkState = true;
                    } else if(containsValue(key, 0x2001A) || containsValue(key, 0x30011)) {
                        if(++playerCount > maxPlayers)
                            playerCount = 1;
                        blinkState = true;
                    }
                    return;
                }
                if(containsValue(key, 0x30011)) {
                    if(cursorIndex == -2) {
                        // Store the name count and the names
                        try {
                            // Record layout is one count byte followed by that many UTF strings.
                            // Empty names become strings[82] plus their 1-based number, saved
                            // and shown. Any exception is swallowed, so a failed write just leaves
                            // the previous record.
                            byteOut = new java.io.ByteArrayOutputStream();
                            dataOut = new java.io.DataOutputStream(byteOut);
                            dataOut.writeByte(playerCount);
                            for(int i = 0; i < playerCount; i++) {
                                String name = playerNames[i];
                                if(name.equals(""))
                                    name = strings[82] + (i + 1);
                                playerNames[i] = name;
                                dataOut.writeUTF(name);
                            }
                            byte[] data = byteOut.toByteArray();
                            byteOut = null;
                            dataOut = null;
                            writeRecord("mrgdefnames", data);
                        } catch(Exception ex) {
                        };
                        // rowEntries[0] holds the action item that loadMenu read from the menu
                        // record's fifth word.
                        handleItem(rowEntries[0], 1);
                        return;
                    }
                    if(cursorIndex >= 0) {
                        // Input box for a name
                        if(playerNames[cursorIndex].startsWith(strings[82]))
                            playerNames[cursorIndex] = "";
                        playerNames[cursorIndex] = promptText(strings[76], playerNames[cursorIndex], strings[85], 8);
                    }
                }
            }
            return;

            default:
            break;
        }
        // Handle the back action
        if(containsValue(key, 0x2b) && !firstRun) {
            if(menuDepth == 0) {
                if(levelLoaded)
                    handleItem(11, 1);
                else
                    handleItem(5, 1);
            } else
                handleItem(13, 1);
        }
    }

    /**
     * -1 marks an empty stack, which makes the next pushMenu skip saving a selection.
     */
    private static void clearMenuStack() {
        menuDepth = -1;
    }

    /**
     * Rebuilds the state for the menu on top of the stack from its record. Word 0 is the type,
     * word 1 the label, word 2 the entry count (or the text kind, or the name limit), and from
     * word 3 on come the entries. Special menus 7 and 9 stop early and skip setScreenState.
     */
    private static void loadMenu() {
        int menuId = menuStack[menuDepth];
        // Get some vars about this menu
        short menuStart = headerShorts[376 + menuId];
        menuType = headerShorts[266 + menuStart];
        titleIndex = headerShorts[266 + (menuStart+1)];
        entryCount = 0;
        scrollBase = 0;
        if(menuStack[menuDepth] == 0)
            headerShorts[400] = 2;
        // If a special item, do no more
        if(setupSpecialMenu(menuId))
            return;
        // Update a page with a simple list
        if(menuType == 0) {
            int firstSelectable = -1;
            // Copies visible entries into rowEntries, skipping -1 blanks and items with state 2;
            // firstSelectable records the first row whose state is 0.
            for(int i = 3; i < headerShorts[266 + (menuStart+2)] + 3; i++) {
                int item = headerShorts[266 + (menuStart+i)];
                // skip blank and hidden entries
                if(item == -1 || headerShorts[398 + (item*4) + 2] == 2)
                    continue;
                // Add this entry to the list
                rowEntries[entryCount] = item;
                if(firstSelectable == -1)
                    if(headerShorts[398 + (item*4) + 2] == 0)
                        firstSelectable = entryCount;
                entryCount++;
            }
            // If the entry on the selected row is not selectable, select the first one that is
            int selectedState = headerShorts[398 + (rowEntries[selectedIndex]*4) + 2];
            if(selectedState != 0 && firstSelectable > -1)
                selectedIndex = firstSelectable;
        }
        // Update a page with a data list
        else if(menuType == 1) {
            String text = "";
            // Kind 1 shows a string, with menu 3 getting strings[68] appended. Kinds 2 and 3 build
            // score text, and only for source values below 256.
            int textKind = headerShorts[266 + (menuStart+2)];
            int source = headerShorts[266 + (menuStart+3)];
            switch(textKind) {
            case 1:
                text = strings[source];
                if(menuId == 3)
                    text += "\n\n" + strings[68];
                break;
            case 2:
                if(source < 256)
                    text = buildScoreString(source);
                break;
            case 3:
                if(source < 256)
                    text = buildScoreText(source);
                break;
            }
            layoutText(0, text, 210, 319 - getFontHeight(0) - 88, false);
            scrollPosition = 0;
            // A text page counts as one entry.
            entryCount++;
        }
        // Page for editing the stored names
        else if(menuType == 3) {
            // Name editor: word 2 is the highest name count and word 4 the action item run on
            // store. The cursor starts on the store row.
            maxPlayers = headerShorts[266 + (menuStart+2)];
            rowEntries[entryCount] = headerShorts[266 + (menuStart+4)];
            if(playerNames == null)
                playerNames = new String[6];
            cursorIndex = -2;
            editMode = 1;
            scrollStart = -2;
            editScrollMax = (319 - getFontHeight(0) - 88) / getFontHeight(0);
            loadByteBlock(0, 0, 0x33, null);
            loadByteBlock(0, 0x33, 0x0b, null);
            byte[] data = null;
            // Number of stored names
            byte nameCount = 0;
            // Stored names
            if((data = readRecord("mrgdefnames")) != null) {
                try {
                    byteIn = new java.io.ByteArrayInputStream(data);
                    dataIn = new java.io.DataInputStream(byteIn);
                    nameCount = dataIn.readByte();
                    for(int i = 0; i < nameCount; i++)
                        playerNames[i] = dataIn.readUTF();
                    byteIn = null;
                    dataIn = null;
                } catch(Exception ex2) {
                }
            }
            // Names not found in the record get default names, so all six labels are set.
            for(int i = nameCount; i < 6; i++)
                playerNames[i] = strings[82] + (i+1);
        }
        setScreenState(menuId);
    }

    /**
     * Saves the current row, opens menuId one level deeper with the first row selected and
     * snapshots the five settings. The stack holds five levels, depths 0 to 4.
     */
    private static void pushMenu(int menuId) {
        if(menuDepth >= 0)
            savedSelections[menuDepth] = selectedIndex;
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectedIndex = 0;
        loadMenu();
        for(int i = 0; i < 5; i++)
            savedSettings[i] = options[i];
    }

    /**
     * Returns to the previous menu and its saved row; needs menuDepth of at least 1.
     */
    private static void popMenu() {
        menuDepth--;
        selectedIndex = savedSelections[menuDepth];
        loadMenu();
    }

    /**
     * Returns the position of option among the menu's entries, or -1 if it is absent.
     */
    private static int findOption(int menuId, int option) {
        short menuStart = headerShorts[376 + menuId];
        for(int i = 0; i < headerShorts[266 + (menuStart+2)]; i++)
            if(headerShorts[266 + (menuStart+3+i)] == option)
                return i;
        return -1;
    }

    /**
     * Puts value where anchor is found and shifts later entries one place right. The count is
     * unchanged, so the last entry is overwritten. For example, [a,b,c] with anchor b gives
     * [a,value,b].
     */
    private static void insertOption(int menuId, int value, int anchor) {
        int slot = findOption(menuId, anchor);
        short menuStart = headerShorts[376 + menuId];
        for(int i = headerShorts[266 + (menuStart+2)] - 1; i > slot; i--)
            headerShorts[266 + (menuStart+i+3)] = headerShorts[266 + (menuStart+i+2)];
        headerShorts[266 + (menuStart+slot+3)] = (short)value;
    }

    private static String blankText() {
        return "";
    }

    private static void resetSpecialMenus() {
        lastSpecialMenu = -1;
        thanksPending = false;
    }

    /**
     * Returns true when the menu id owns the key: 7 uses the slider handling, 8 and 9 the list
     * handling.
     */
    private static boolean handleSpecial(int key, int menuId) {
        if(menuId == 7) {
            handleConfirmPageKey(key);
            return true;
        }
        if(menuId == 9) {
            handleList(key, menuStack[menuDepth]);
            return true;
        }
        if(menuId == 8) {
            handleList(key, menuStack[menuDepth]);
            return true;
        }
        return false;
    }

    /**
     * Scrolls by handleScroll(2) or (4) within 0..maxTopLine. Back pops and clears confirmPageOpen. Select
     * pops and reruns item 1, which checkAction now lets through because confirmPageOpen is still set.
     */
    private static void handleConfirmPageKey(int key) {
        if(containsValue(key, 0x2000F)) {
            if(textScroll < maxTopLine)
                handleScroll(2);
            return;
        }
        if(containsValue(key, 0x2000D)) {
            if(textScroll > 0)
                handleScroll(4);
            return;
        }
        if(containsValue(key, 0x2b)) {
            popMenu();
            confirmPageOpen = false;
            return;
        }
        if(containsValue(key, 0x30011)) {
            popMenu();
            handleItem(1, 1);
        }
    }

    /**
     * The first select of item 1 opens menu 7 and blocks the item; the confirmation from that page
     * then runs it. Item 21 starts the update check before the item's own action.
     */
    private static boolean checkAction(int index) {
        if(index == 1 && !confirmPageOpen && !popupOpen) {
            pushMenu(7);
            confirmPageOpen = true;
            return false;
        }
        if (index == 1)
            confirmPageOpen = false;
        if(index == 21)
            onUpdateEvent();
        return true;
    }

    private static void onEvent(int itemIndex) {
        if(itemIndex == 12)
            thanksPending = true;
    }

    /**
     * addUpdateItem sets skipMoreGames so menu 9 is skipped exactly once.
     */
    private static void pushMoreGamesPage() {
        if(!skipMoreGames)
            pushMenu(9);
        else
            skipMoreGames = false;
    }

    private static void handleList(int key, int menuId) {
        if(containsValue(key, 0x2000F)) {
            if(textScroll < maxTopLine)
                handleScroll(2);
            return;
        }
        if(containsValue(key, 0x2000D)) {
            if(textScroll > 0)
                handleScroll(4);
            return;
        }
        // This side key does nothing on list pages; select starts the download.
        if(containsValue(key, 0x2001A))
            return;
        if(containsValue(key, 0x2b)) {
            popMenu();
            return;
        }
        if(containsValue(key, 0x30011))
           triggerDownload();
    }

    private static void triggerDownload() {
        openDownloadUrl();
    }

    private static void skipMoreGamesOnce() {
        skipMoreGames = true;
    }

    /**
     * Records the menu id for drawScreen. Menus 7 and 9 lay out their message text and return
     * true, which stops loadMenu before any list building.
     */
    private static boolean setupSpecialMenu(int menuId) {
        lastSpecialMenu = menuId;
        if(menuId == 7) {
            showInfo(getConfirmText());
            return true;
        }
        if(menuId == 9) {
            showInfo(getMoreGamesText());
            return true;
        }
        return false;
    }

    private static void showInfo(String text) {
        layoutMessage(text);
    }

    private static boolean drawSpecialMenu(int id) {
        if(id == 7) {
            drawOptions(2);
            return true;
        }
        if(id == 9) {
            drawOptions(3);
            return true;
        }
        return false;
    }

    private static void drawOptions(int mode) {
        drawScreen();
    }

    /**
     * Reads the Download-URL application property, asks openUrl to open it, and closes the MIDlet
     * when that reports success.
     */
    private static void openDownloadUrl() {
        String address = midlet.getAppProperty("Download-URL");
        if(openUrl(address))
            destroyMidlet();
    }

    private static void onUpdateEvent() {
        openDownloadUrl();
    }

    private static void layoutMessage(String text) {
        // Lays out text in a box starting at x 15, y 75, width 210, reaching down to the softkey
        // band.
        layoutTextBox(0, text, 15, 75, 210, 319 - getFontHeight(0) - 75, 5, 5, 0, true);
    }

    /**
     * Draws an info page: red background, a sprite at the top, text lines from textScroll, softkeys
     * chosen by lastSpecialMenu (none when it is -1), and arrows only where there is more text above or
     * below.
     */
    private static void drawScreen() {
        int rightLabel = -1;
        int leftLabel = -1;
        graphics.setColor(0xFF0000);
        graphics.fillRect(0, 0, SW, SH);
        drawImage(0, 120, 37, 3, 0);
        graphics.setColor(0xFFFFFF);
        drawTextLines(layoutFont, textX, textY, textScroll);
        if(lastSpecialMenu == 7) {
            leftLabel = 0x45;
            rightLabel = 6;
        }
        else if(lastSpecialMenu == 8) {
            leftLabel = 0x17;
            rightLabel = 6;
        }
        else if(lastSpecialMenu == 9) {
            leftLabel = 0x17;
            rightLabel = 0x23;
        }
        
        drawSoftKeys(leftLabel, rightLabel);
        boolean showUp = false;
        if(textScroll > 0)
            showUp = true;
        boolean showDown = false;
        if(textScroll < maxTopLine)
            showDown = true;
        drawArrows(showUp, showDown);
    }

    private static String getConfirmText() {
        return replacePlaceholder(strings[30], new StringBuffer().append(strings[97]).toString(), 1);
    }

    /**
     * Returns strings[32] once after onEvent(12) set thanksPending, and strings[27] otherwise.
     */
    private static String getMoreGamesText() {
        String text;
        if (thanksPending)
        {
            text = strings[32];
            thanksPending = false;
        }
        else
        {
            text = strings[27];
        }
        return text;
    }

    private static void drawBlinkingText() {
        // Text shows during the first 1000 ms of every 2000 ms, at one and a half font heights
        // from the top.
        int phase = smoothTime % 2000;
        if(phase < 1000) {
            graphics.setColor(0xFFFFFF);
            outlineColor = 0xFF0000;
            drawText(0x400, strings[22], 120, getFontHeight(0) + getFontHeight(0)/2, 0x20 | 0x1);
        }
    }

    private static void addUpdateItem() {
        // Index 405 is item 1's string-index word (398 + 1*4 + 3); it is then set to 25. Item 21
        // is inserted at item 1's place in menu 0.
        headerShorts[405] = 25;
        insertOption(0, 21, 1);
        skipMoreGamesOnce();
    }

    private static void drawArrows(boolean up, boolean down) {
        if(showLoadingText)
            return;
        // Arrow half-height equals (fontHeight+1)>>1, centred in the softkey band; for example,
        // font height 20 gives 10. The first flag draws the upward triangle and the second the
        // downward one.
        int halfHeight = (320 - (319 - getFontHeight(0))) >> 1;
        int midY = 320 - halfHeight;
        int halfWidth = halfHeight;
        // Shadow 
        graphics.setColor(0);
        if(up) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - halfWidth, midY-1, 
            120, midY - halfHeight-1, 
            120 + halfWidth, midY-1, 
            (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
        }
        if(down) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - halfWidth, midY+1, 
            120, midY + halfHeight+1, 
            120 + halfWidth, midY+1, 
            (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
        }
        // Arrows 
        midY--;
        graphics.setColor(0xDDDDDD);
        if(up) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 + 1 - halfWidth, midY-1, 
            120 + 1, midY - halfHeight-1, 
            120 + 1 + halfWidth, midY-1, 
            (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
        }
        if(down) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 + 1 - halfWidth, midY+1, 
            120 + 1, midY + halfHeight+1, 
            120 + 1 + halfWidth, midY+1, 
            (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
        }
    }

    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if(showLoadingText)
            return;
        // Places the arrows beside a row of the given width, centred at x 120 and vertically
        // centred on the row.
        int centerY = y + (getFontHeight(0)>>1);
        int halfHeight = getFontHeight(0) >> 1;
        int halfWidth = width >> 1;
        int leftX = 120 - halfWidth;
        int rightX = 120 + halfWidth;
        // Arrow length, made odd
        int arrowLength = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        // Set when an arrow had to be moved inside the screen
        boolean clamped = false;
        // Limit the arrows to the screen area
        if(leftX - arrowLength < 0) {
            leftX = arrowLength;
            clamped = true;
        }
        if(rightX + arrowLength >= SW) {
            rightX = SW - arrowLength;
            clamped = true;
        }
        if(!clamped || blinkState) { // moved arrows only show while blinking
            // Left arrow
            graphics.setColor(0xDDDDDD);
            if(left) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX-1, centerY - halfHeight, 
                leftX - arrowLength, centerY, 
                leftX-1, centerY + halfHeight, 
                (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
            }
            // Right arrow
            if(right) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX+1, centerY - halfHeight, 
                rightX + arrowLength, centerY, 
                rightX+1, centerY + halfHeight, 
                (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
            }
        }
    }

    /*
     * Plans board moves, drives the camera and shows a rotating model for the game screen, all through
     * shared static fields. buildMoveCandidates fills moveCandidates with every (ring, slot) a piece can
     * reach in dieValue steps, moveToNearest lets direction keys change targetIndex among them, and
     * computeStepPath, loadMoveEndpoints and interpolatePosition turn that choice into a step path
     * and a timed screen position. handleGameKey routes key codes by currentState to these routines or to
     * state changes. initSplashScene must run before renderSplashModel, which poses and draws the model,
     * and releaseSplashScene drops it again. lookAt builds camera matrices using a bisection square root,
     * and updateCamera eases the camera eye and focus towards their targets in fixed time steps.
     */

    private static void computeStepPath()
    {
        // ring and slot copy the piece's ring and slot; targetRing and targetSlot are the ring and slot of the chosen
        // candidate.
        int ring = unitState[currentIndex * 4 + 1];
        int slot = unitState[currentIndex * 4 + 2];
        int targetRing = moveCandidates[targetIndex * 2];
        int targetSlot = moveCandidates[targetIndex * 2 + 1];
        // Candidates at index candidateCount - aliasCount or later are the aliases appended by
        // buildMoveCandidates. aliasSourceRing turns an alias ring back into the original ring, and the
        // slot becomes 9, so the path ends on that slot-9 position. For example, alias ring 4 maps
        // back to ring 0.
        if(targetIndex >= candidateCount - aliasCount)
        {
            targetSlot = 9;
            targetRing = aliasSourceRing(targetRing);
        }
        // towardsLower picks the way round the outer loop: true walks towards lower rings by decrementing
        // the slot, and false towards higher ones. The 5/0 tests handle the wrap between the last
        // and first ring: ring 0 with targetRing 5 gives true, and ring 5 with targetRing 0 gives false.
        boolean towardsLower = false;
        if(targetRing == 5 && ring == 0)
            towardsLower = true;
        else if(targetRing < ring)
            towardsLower = true;
        if(ring == 5 && targetRing == 0)
            towardsLower = false;
        // Each pass is one step. Off the target ring, slot 0 jumps straight to slot 1 of ring targetRing.
        // While both slots are below 6 the piece heads inward; if only the target is on the loop
        // it heads outward; otherwise it walks loop slots 6 to 11 and wraps into the neighbouring
        // ring. On the target ring the slot moves one towards targetSlot.
        for(int i1 = 0; i1 < dieValue; i1++)
        {
            if(ring != targetRing)
            {
                if(slot == 0)
                {
                    ring = targetRing;
                    slot = 1;
                } else
                if(slot < 6 && targetSlot < 6)
                {
                    if(slot > 0)
                        slot--;
                } else
                if(slot < 6)
                    slot++;
                else
                if(towardsLower)
                {
                    // Walking down past slot 6 lands on slot 11 of the previous ring, with ring 0
                    // wrapping to 5; the other branch goes from slot 11 to slot 6 of the next
                    // ring. Example: ring 2, slot 6 with towardsLower true becomes ring 1, slot 11.
                    if(--slot < 6)
                    {
                        slot = 11;
                        if(--ring < 0)
                            ring = 5;
                    }
                } else
                {
                    if(++slot > 11)
                    {
                        slot = 6;
                        if(++ring > 5)
                            ring = 0;
                    }
                }
            } else
            if(targetSlot > slot)
                slot++;
            else
                slot--;
            stepPath[i1] = ring;
            stepPath[i1 + 6] = slot;
        }

    }

    private static void loadMoveEndpoints()
    {
        // Uses the same alias handling as computeStepPath, so the end point is the original
        // slot-9 position.
        int targetRing = moveCandidates[targetIndex * 2];
        int targetSlot = moveCandidates[targetIndex * 2 + 1];
        if(targetIndex >= candidateCount - aliasCount)
        {
            targetSlot = 9;
            targetRing = aliasSourceRing(targetRing);
        }
        // The start offsets come from the piece's current ring and slot. They are also copied to
        // pieceStartX and pieceStartY, so interpolatePosition can still blend from them after pieceX and
        // pieceY change.
        pieceX = boardGrid[unitState[currentIndex * 4 + 1] * 12 * 3 + unitState[currentIndex * 4 + 2] * 3 + 1];
        pieceY = boardGrid[unitState[currentIndex * 4 + 1] * 12 * 3 + unitState[currentIndex * 4 + 2] * 3 + 2];
        pieceStartX = pieceX;
        pieceStartY = pieceY;
        pieceEndX = boardGrid[targetRing * 12 * 3 + targetSlot * 3 + 1];
        pieceEndY = boardGrid[targetRing * 12 * 3 + targetSlot * 3 + 2];
    }

    private static void interpolatePosition()
    {
        // Linear blend over dieValue * 200 ms, that is 200 ms per step. Example: dieValue 3,
        // start 40, end 100 and 300 ms elapsed give 40 + 300 * 60 / 600 = 70. The end value is
        // reached exactly at dieValue * 200 ms.
        pieceX = pieceStartX + ((int)(currentTime - timerStart) * (pieceEndX - pieceStartX)) / (dieValue * 200);
        pieceY = pieceStartY + ((int)(currentTime - timerStart) * (pieceEndY - pieceStartY)) / (dieValue * 200);
    }

    private static void addCandidate(int ring, int slot)
    {
        // Rings wrap by one only: -1 becomes 5 and 6 becomes 0. This covers the ring - 1 and ring + 1
        // neighbours passed in by buildMoveCandidates.
        if(ring < 0)
            ring = 5;
        if(ring > 5)
            ring = 0;
        // Appends at index candidateCount, so callers reset candidateCount before they start filling the
        // list.
        moveCandidates[candidateCount * 2] = ring;
        moveCandidates[candidateCount * 2 + 1] = slot;
        candidateCount++;
    }

    private static void buildMoveCandidates()
    {
        // Rebuilds the list from scratch for the piece at ring pieceRing, slot pieceSlot moving dieValue steps; outwardSlot
        // is the slot reached by going straight outward.
        candidateCount = 0;
        int pieceRing = unitState[currentIndex * 4 + 1];
        int pieceSlot = unitState[currentIndex * 4 + 2];
        int outwardSlot = pieceSlot + dieValue;
        // From the centre, every ring is reachable at slot dieValue.
        if(pieceSlot == 0)
        {
            for(int l = 0; l < 6; l++)
                addCandidate(l, dieValue);

        } else
        if(pieceSlot < 6)
        {
            // On a spoke (slots 1 to 5), if the steps exceed the distance pieceSlot to the centre, the
            // piece passes through it and comes out on every other ring at slot dieValue - pieceSlot;
            // otherwise it stops further in on its own ring. Example: pieceSlot 2 with dieValue 3 adds
            // slot 1 on the five other rings.
            if(dieValue > pieceSlot)
            {
                for(int i1 = 0; i1 < 6; i1++)
                    if(i1 != pieceRing)
                        addCandidate(i1, dieValue - pieceSlot);

            } else
            {
                addCandidate(pieceRing, pieceSlot - dieValue);
            }
            // Moving outward past slot 6 forks: forward onto slot outwardSlot of the same ring, or back onto
            // the previous ring's loop. Example: pieceSlot 4 with dieValue 3 gives outwardSlot 7 and adds (pieceRing, 7)
            // and (pieceRing - 1, 11).
            if(dieValue + pieceSlot > 6)
            {
                addCandidate(pieceRing, outwardSlot);
                addCandidate(pieceRing - 1, 12 - (outwardSlot - 6));
            } else
            {
                addCandidate(pieceRing, outwardSlot);
            }
        } else
        {
            // On the loop (slots 6 to 11), pieceSlot - dieValue moves backward and continues down the
            // spoke once it passes slot 6. backOverrun > 0 means that backward move could instead cross
            // onto the previous ring's loop, and forwardOverrun is how far a forward move passes slot 11.
            // Example: pieceSlot 10 with dieValue 3 adds (pieceRing, 7), then (pieceRing + 1, 7) and (pieceRing + 1, 5).
            int backOverrun = 6 - (pieceSlot - dieValue);
            int forwardOverrun = outwardSlot - 12;
            if(backOverrun > 0)
                addCandidate(pieceRing - 1, 12 - backOverrun);
            addCandidate(pieceRing, pieceSlot - dieValue);
            if(forwardOverrun < 0)
                addCandidate(pieceRing, 12 + forwardOverrun);
            else
            if(forwardOverrun == 0)
                addCandidate(pieceRing + 1, 6);
            else
            {
                addCandidate(pieceRing + 1, 6 + forwardOverrun);
                addCandidate(pieceRing + 1, 6 - forwardOverrun);
            }
        }
        // Every slot-9 candidate gets an alias at slot 6 of the ring four further on (ring + 4 mod
        // 6, so 1 goes to 5 and 2 to 0). The loop bound grows as aliases are appended, but aliases
        // have slot 6 and are never aliased again. They always end up at the end of the list, and
        // aliasCount counts them.
        aliasCount = 0;
        for(int j1 = 0; j1 < candidateCount; j1++)
            if(moveCandidates[j1 * 2 + 1] == 9)
            {
                switch(moveCandidates[j1 * 2])
                {
                case 0:
                    addCandidate(4, 6);
                    break;

                case 1:
                    addCandidate(5, 6);
                    break;

                case 2:
                    addCandidate(0, 6);
                    break;

                case 3:
                    addCandidate(1, 6);
                    break;

                case 4:
                    addCandidate(2, 6);
                    break;

                case 5:
                    addCandidate(3, 6);
                    break;
                }
                aliasCount++;
            }

    }

    private static int aliasSourceRing(int ring)
    {
        // Inverse of the alias table in buildMoveCandidates: it returns ring - 4 mod 6, so 5 gives 1
        // and 0 gives 2. Any value outside 0 to 5 is treated like 4 and yields 0.
        switch(ring)
        {
        case 0:
            ring = 2;
            break;

        case 1:
            ring = 3;
            break;

        case 2:
            ring = 4;
            break;

        case 3:
            ring = 5;
            break;

        case 5:
            ring = 1;
            break;

        case 4:
        default:
            ring = 0;
            break;
        }
        return ring;
    }

    private static void moveToNearest(int dirX, int dirY)
    {
        // onSide collects the indices of candidates on the requested side; only entries below sideCount are
        // ever read, and those are always written first.
        int onSide[] = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9
        };
        // targetX and targetY are the screen position of the current target. Only the signs of dirX (horizontal)
        // and dirY (vertical) count, and dirX is tested first.
        int targetX = gridOriginX + boardGrid[moveCandidates[targetIndex * 2] * 12 * 3 + moveCandidates[targetIndex * 2 + 1] * 3 + 1];
        int targetY = gridOriginY + boardGrid[moveCandidates[targetIndex * 2] * 12 * 3 + moveCandidates[targetIndex * 2 + 1] * 3 + 2];
        int sideCount = 0;
        for(int j1 = 0; j1 < candidateCount; j1++)
        {
            if(j1 == targetIndex)
                continue;
            // Horizontal moves filter on x only and vertical moves on y only; a candidate with an
            // equal coordinate is never on the requested side.
            if(dirX != 0)
            {
                int candX = gridOriginX + boardGrid[moveCandidates[j1 * 2] * 12 * 3 + moveCandidates[j1 * 2 + 1] * 3 + 1];
                if(dirX < 0 && candX < targetX)
                    onSide[sideCount++] = j1;
                else
                if(dirX > 0 && candX > targetX)
                    onSide[sideCount++] = j1;
                continue;
            }
            int candY = gridOriginY + boardGrid[moveCandidates[j1 * 2] * 12 * 3 + moveCandidates[j1 * 2 + 1] * 3 + 2];
            if(dirY < 0 && candY < targetY)
                onSide[sideCount++] = j1;
            else
            if(dirY > 0 && candY > targetY)
                onSide[sideCount++] = j1;
        }

        // If no candidate lies on that side, targetIndex stays unchanged.
        if(sideCount == 0)
            return;
        // Candidates inside a cone around the axis come first: the off-axis gap must be below 0.8
        // of the on-axis gap, and the smallest on-axis gap wins. Example: moving right from (100,
        // 100), (150, 110) passes with 40 > 10, but (130, 160) fails with 24 against 60.
        int bestGap = 10000;
        for(int j1 = 0; j1 < sideCount; j1++)
        {
            int candX = gridOriginX + boardGrid[moveCandidates[onSide[j1] * 2] * 12 * 3 + moveCandidates[onSide[j1] * 2 + 1] * 3 + 1];
            int candY = gridOriginY + boardGrid[moveCandidates[onSide[j1] * 2] * 12 * 3 + moveCandidates[onSide[j1] * 2 + 1] * 3 + 2];
            final int dx = abs(candX - targetX);
            int dy = abs(candY - targetY);
            if(dirX != 0 && (8 * dx) / 10 > dy && dx < bestGap)
            {
                bestGap = dx;
                targetIndex = onSide[j1];
            }
            if(dirY != 0 && (8 * dy) / 10 > dx && dy < bestGap)
            {
                bestGap = dy;
                targetIndex = onSide[j1];
            }
        }

        if(bestGap == 10000)
        {
            // nothing lies close to the requested direction: take the nearest candidate
            for(int j1 = 0; j1 < sideCount; j1++)
            {
                int candX = gridOriginX + boardGrid[moveCandidates[onSide[j1] * 2] * 12 * 3 + moveCandidates[onSide[j1] * 2 + 1] * 3 + 1];
                int candY = gridOriginY + boardGrid[moveCandidates[onSide[j1] * 2] * 12 * 3 + moveCandidates[onSide[j1] * 2 + 1] * 3 + 2];
                // Distance here is the sum of the x and y gaps, so (130, 160) scores 90 when
                // measured from (100, 100).
                final int dist = abs(candX - targetX) + abs(candY - targetY);
                if(dist < bestGap)
                {
                    bestGap = dist;
                    targetIndex = onSide[j1];
                }
            }

            return;
        }
    }

    private static void handleGameKey(int keyCode)
    {
        // keyCode is tested against key codes with containsValue. The view toggle comes before the
        // keyHandled latch, so it still works while all other input is locked out.
        resetKeys();
        if(containsValue(keyCode, 196638))
            viewMode = 1 - viewMode;
        if(keyHandled)
            return;
        // handleGameKey never clears this flag, so every later call returns above until it is false
        // again.
        keyHandled = true;
        // This code pauses in every state except 9 and 16 before row selection starts; in those
        // two states it starts row selection below instead.
        if(containsValue(keyCode, 43) && (currentState != 9 && currentState != 16 || questionShown))
        {
            pauseGame();
            return;
        }
        // In states 8 and 9, confirm is ignored within 400 ms after lastInputTime.
        if((currentState == 9 || currentState == 8) && containsValue(keyCode, 196616) && lastInputTime + 400L > currentTime)
            return;
        switch(currentState)
        {
        case 9:
        case 16:
            if(containsValue(keyCode, 43))
            {
                showQuestion();
                questionShown = true;
                return;
            }
            // Up and down move panelPage within 0 to pageCount - 1 while rows are being selected.
            // Otherwise they cycle currentParagraph through 0, 1 and 2, wrapping at both ends.
            if(containsValue(keyCode, 131072))
                if(questionShown)
                {
                    if(panelPage > 0)
                        panelPage--;
                } else
                {
                    currentParagraph--;
                    if(currentParagraph < 0)
                        currentParagraph = 2;
                }
            if(containsValue(keyCode, 131074))
                if(questionShown)
                {
                    if(panelPage < pageCount - 1)
                        panelPage++;
                } else
                {
                    currentParagraph++;
                    if(currentParagraph > 2)
                        currentParagraph = 0;
                }
            // Recomputes panelPage and pageLineOffset from lineParagraphs. column counts entries, and panelPage
            // rises each time column exceeds linesPerPage: with linesPerPage 2, entries 0 and 1 keep row 0, entry
            // 2 moves to row 1 and entry 5 to row 2. At the first entry of type currentParagraph, pageLineOffset
            // counts the directly following entries of that type whose index is at least
            // (panelPage + 1) * linesPerPage + pageLineOffset.
            if(!questionShown)
            {
                panelPage = 0;
                pageLineOffset = 0;
                int column = 0;
                for(int l = 0; l < lineCount; l++)
                {
                    column++;
                    if(column > linesPerPage)
                    {
                        column = 0;
                        panelPage++;
                    }
                    if(lineParagraphs[l] == currentParagraph)
                    {
                        for(int i1 = l + 1; i1 < lineCount && lineParagraphs[i1] == currentParagraph && i1 >= (panelPage + 1) * linesPerPage + pageLineOffset; i1++)
                            pageLineOffset++;

                        break;
                    }
                }

            }
            // Confirm opens the choices while rows are selected, or else takes currentParagraph as the
            // choice; three more codes pick choices 0, 1 and 2 directly. All of these go to state
            // 10, and states 9 and 16 never reach the shared confirm at the end.
            if(containsValue(keyCode, 196616))
            {
                if(questionShown)
                {
                    showChoices();
                    return;
                } else
                {
                    chosenAnswer = currentParagraph;
                    queueState(10);
                    return;
                }
            }
            if(containsValue(keyCode, 99))
            {
                chosenAnswer = 0;
                queueState(10);
                return;
            }
            if(containsValue(keyCode, 100))
            {
                chosenAnswer = 1;
                queueState(10);
                return;
            }
            if(containsValue(keyCode, 101))
            {
                chosenAnswer = 2;
                queueState(10);
                return;
            }
            return;

        // Confirm leaves the switch, so the shared code below asks for state 6. Direction codes
        // move the highlighted candidate, and updateCellStatus runs on every call that does not
        // confirm.
        case 5:
            if(containsValue(keyCode, 196616))
                break;
            if(containsValue(keyCode, 131076))
                moveToNearest(-1, 0);
            if(containsValue(keyCode, 131078))
                moveToNearest(1, 0);
            if(containsValue(keyCode, 131072))
                moveToNearest(0, -1);
            if(containsValue(keyCode, 131074))
                moveToNearest(0, 1);
            updateCellStatus();
            return;

        case 11:
            return;

        // These states share row navigation. State 18 ends the round on confirm instead of
        // advancing; the others fall through to the shared confirm.
        case 1:
        case 8:
        case 12:
        case 13:
        case 14:
        case 15:
        case 17:
        case 18:
        case 19:
            if(containsValue(keyCode, 131072) && panelPage > 0)
                panelPage--;
            if(containsValue(keyCode, 131074) && panelPage < pageCount - 1)
                panelPage++;
            if(currentState == 18)
            {
                if(containsValue(keyCode, 196616))
                    finishRound();
                return;
            }
            break;

        default:
            break;
        }
        // Confirm asks queueState for the next state number.
        if(containsValue(keyCode, 196616))
            queueState(currentState + 1);
    }

    // square root of value by bisection, accurate to within tolerance
    private static float squareRoot(float value, float tolerance)
    {
        float mid = 0.0F;
        boolean done = false;
        float high;
        float low;
        // For value above 1 the root lies between 0 and value; otherwise it lies between value and 1, because
        // squaring shrinks values below 1.
        if(value > 1.0F)
        {
            high = value;
            low = 0.0F;
        } else
        {
            high = 1.0F;
            low = value;
        }
        do
        {
            if(done)
                break;
            mid = (high + low) / 2.0F;
            float square = mid * mid;
            float error;
            // The tolerance limits the error of the square, not of the root. For value 16 and tolerance
            // 0.016, mid 8 squares to 64 and becomes high; mid 4 then squares to exactly 16, and
            // it is returned at the next pass.
            if((error = absValue(value - square)) < tolerance)
                done = true;
            else
            if(square >= value)
                high = mid;
            else
                low = mid;
        } while(true);
        return mid;
    }

    private static final void lookAt(Transform transform, float fromX, float fromY, float fromZ, float toX, float toY, float toZ, float worldUpX, float worldUpY, float worldUpZ)
    {
        // The arguments are eye (fromX, fromY, fromZ), target (toX, toY, toZ) and up (worldUpX, worldUpY, worldUpZ). forward is
        // the unit vector from eye to target, side is up × forward and the new up is side ×
        // forward. Each is normalised with approxLength, so it is a unit vector only to within
        // that tolerance.
        float matrix[] = new float[16];
        float dx = toX - fromX;
        float dy = toY - fromY;
        float dz = toZ - fromZ;
        float invForward = 1.0F / approxLength(dx, dy, dz);
        float forwardX = dx * invForward;
        float forwardY = dy * invForward;
        float forwardZ = dz * invForward;
        float sx = worldUpY * forwardZ - worldUpZ * forwardY;
        float sy = worldUpZ * forwardX - worldUpX * forwardZ;
        float sz = worldUpX * forwardY - worldUpY * forwardX;
        float invSide = 1.0F / approxLength(sx, sy, sz);
        float sideX = sx * invSide;
        float sideY = sy * invSide;
        float sideZ = sz * invSide;
        float ux = sideY * forwardZ - sideZ * forwardY;
        float uy = sideZ * forwardX - sideX * forwardZ;
        float uz = sideX * forwardY - sideY * forwardX;
        float invUp = 1.0F / approxLength(ux, uy, uz);
        float upX = ux * invUp;
        float upY = uy * invUp;
        float upZ = uz * invUp;
        // Transform.set reads the 16 values row by row, so the columns are -side, -up and
        // -forward, with the eye as translation, and the camera's local -Z points at the target.
        // For eye (0, 0, 500), target at the origin and up +Y, the columns come out as (1, 0, 0),
        // (0, 1, 0) and (0, 0, 1).
        matrix[0] = -sideX;
        matrix[1] = -upX;
        matrix[2] = -forwardX;
        matrix[3] = fromX;
        matrix[4] = -sideY;
        matrix[5] = -upY;
        matrix[6] = -forwardY;
        matrix[7] = fromY;
        matrix[8] = -sideZ;
        matrix[9] = -upZ;
        matrix[10] = -forwardZ;
        matrix[11] = fromZ;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
        transform.set(matrix);
    }

    private static final float approxLength(float x, float y, float z)
    {
        float lengthSquared;
        // The tolerance is a thousandth of the squared length, so the length is within about 0.05%
        // of the true value; for (3, 4, 0) the square is 25 and the tolerance 0.025.
        final float tolerance = (lengthSquared = x * x + y * y + z * z) / 1000.0F;
        return squareRoot(lengthSquared, tolerance);
    }

    private static final float absValue(float value)
    {
        if(value > 0.0F)
            return value;
        else
            return -value;
    }

    private static final Texture2D createTexture(int imageId, int blending)
    {
        // Wraps sprite image imageId in an Image2D of format 100. blending is passed to setBlending, so it must
        // be one of the Texture2D blending function constants.
        Texture2D texture2d;
        (texture2d = new Texture2D(new Image2D(100, getImage(imageId)))).setBlending(blending);
        return texture2d;
    }

    private static void initSplashScene()
    {
        // This method does not assign world; it must be ready by the time setBackground is called,
        // after createWorld.
        createWorld();
        Background background;
        (background = new Background()).setColor(0xffffff);
        world.setBackground(background);
        splashTexture = createTexture(1, 227);
        // The model is parsed in the instance initializer of an anonymous MeshPart subclass, which
        // runs right after the MeshPart constructor has received the new Appearance.
        splashModel = new MeshPart(new Appearance())
        {
            {
                try
                {
                    InputStream stream;
                    // Resource 6 is little-endian: first two 32-bit counts, vertices vertexCount and then
                    // strips polygonCount, each built from four bytes, low byte first.
                    int vertexCount = ((stream = openResource(6)).read()) + ((stream.read()) << 8) + ((stream.read()) << 16) + ((stream.read()) << 24);
                    int polygonCount = ((stream.read()) + ((stream.read()) << 8) + ((stream.read()) << 16) + ((stream.read()) << 24));
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i2 = 0; i2 < vertexCount * 3; i2++)
                    {
                        // Positions are signed 16-bit little-endian values, three per vertex. The
                        // first value of each triple is negated, mirroring the model in x.
                        positions[i2] = (short) (((stream.read()) + ((stream.read()) << 8)));
                        if (i2 % 3 == 0)
                        {
                            positions[i2] = (short) (-positions[i2]);
                        }
                    }
                    int indexCount = 0;
                    for (int i3 = 0; i3 < polygonCount; i3++)
                    {
                        // Strip lengths take one byte each; their sum sets how many 16-bit indices
                        // follow.
                        stripLengths[i3] = stream.read();
                        indexCount += stripLengths[i3];
                    }
                    indices = new int[indexCount];
                    for (int i3 = 0; i3 < indexCount; i3++)
                    {
                        indices[i3] = (short) (((stream.read()) + ((stream.read()) << 8)));
                    }
                    int uvFlag;
                    // A zero flag byte means two 16-bit texture coordinates per vertex follow. The
                    // second is stored as 0xffff minus the read value, flipping it vertically.
                    if ((uvFlag = stream.read()) == 0)
                    {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i4 = 0; i4 < vertexCount; i4++)
                        {
                            texCoords[i4 * 2] = (short) (((stream.read()) + ((stream.read()) << 8)));
                            texCoords[i4 * 2 + 1] = (short) (0xffff - ((stream.read()) + ((stream.read()) << 8)));
                        }
                    }
                    else
                    {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    // Normals take one byte per position component, placed in the high byte: 0x40
                    // becomes 16384, and bytes from 0x80 up turn negative. Their x is negated like
                    // the positions'.
                    for (int i4 = 0; i4 < positions.length; i4++)
                    {
                        int value = stream.read();
                        normals[i4] = (short) (value << 8);
                        if (i4 % 3 == 0)
                        {
                            normals[i4] = (short) (-normals[i4]);
                        }
                    }
                    int morphCount;
                    // Morph entry 0 is a copy of the base positions after the x flip. It is
                    // followed by morphCount targets of vertexCount * 3 16-bit values, x flipped the same way.
                    if ((morphCount = stream.read()) > 0)
                    {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i5 = 0; i5 < vertexCount * 3; i5++)
                        {
                            morphTargets[0][i5] = positions[i5];
                        }
                        for (int i5 = 1; i5 < morphTargets.length; i5++)
                        {
                            morphTargets[i5] = new short[vertexCount * 3];
                            for (int i6 = 0; i6 < vertexCount * 3; i6++)
                            {
                                morphTargets[i5][i6] = (short) (((stream.read()) + ((stream.read()) << 8)));
                                if (i6 % 3 == 0)
                                {
                                    morphTargets[i5][i6] = (short) (-morphTargets[i5][i6]);
                                }
                            }
                        }
                    }
                    else
                    {
                        morphTargets = null;
                    }
                    int boneCount;
                    if ((boneCount = stream.read()) > 0)
                    {
                        // these sections are read and skipped
                        for (int r = 0; r < boneCount; r++)
                        {
                            stream.read();
                            stream.read();
                        }
                        // Per section, the data is 2 bytes, then vertexCount bytes, then 10 bytes, read in
                        // three passes over all sections.
                        byte influence[] = new byte[vertexCount];
                        for (int r = 0; r < boneCount; r++)
                        {
                            stream.read(influence);
                        }
                        for (int r = 0; r < boneCount; r++)
                        {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker;
                    // A marker byte of 64 means one flag byte per position component follows; any
                    // other value leaves the flags off.
                    if ((skinMarker = stream.read()) != 64)
                    {
                        hasColors = false;
                        colors = null;
                    }
                    else
                    {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    // Every strip length becomes 3 after the index count was taken from the stored
                    // lengths, so build treats each strip as three indices.
                    for (int i10 = 0; i10 < polygonCount; i10++)
                    {
                        stripLengths[i10] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                }
                catch (Exception e)
                {
                    // a model that fails to load is left as it is
                }
            }
        };
        // sceneReady is set only after the mesh is in world, so releaseSplashScene clears these
        // references only once a scene has been built.
        splashModel.appearance.setPolygonMode(polygonModes[0]);
        splashModel.appearance.setCompositingMode(compositingModes[0]);
        splashModel.appearance.setTexture(0, splashTexture);
        world.addChild(splashModel.node);
        splashModel.node.setRenderingEnable(true);
        sceneReady = true;
    }

    private static void releaseSplashScene()
    {
        // Without a built scene nothing changes, and repeated calls after the first do nothing.
        // After a release, world and splashModel are null until initSplashScene runs again.
        if(!sceneReady)
        {
            return;
        } else
        {
            sceneReady = false;
            splashTexture = null;
            splashModel = null;
            world = null;
            return;
        }
    }

    private static void renderSplashModel()
    {
        // elapsed counts from 2400 in splashTime's units; before that point it is negative and the
        // model sits higher.
        final int elapsed = splashTime - 2400;
        // Fixed camera at z 500 looking at the origin with +Y up. The 0.75 aspect matches the 240
        // by 320 viewport set below.
        lookAt(cameraTransform, 0.0F, 0.0F, 500F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        camera.setPerspective(65F, 0.75F, 10.1F, 20000F);
        camera.setTransform(cameraTransform);
        // height drops 0.03 per unit of elapsed and stops at 0, so the y offset height * 6 goes from 600 at
        // elapsed 0 to 0 from about 3334 on. At elapsed 1600 it is 52 * 6 = 312.
        float height = (100F - elapsed * 0.03F);
        if(height < 0.0F)
            height = 0.0F;
        // rotation runs from 90 to 269 and jumps back to 90 every 1800 units of smoothTime; it drives
        // both splashModel.update and the Y rotation in degrees. Example: smoothTime 2500 gives
        // 250 % 180 + 90 = 160.
        int rotation = smoothTime / 10 % 180 + 90;
        splashModel.update(rotation);
        // Because translate, rotate and scale are post-multiplied in that order, vertices are
        // scaled by 0.1 first, then rotated, then raised.
        splashModel.transform.setIdentity();
        splashModel.transform.postTranslate(0.0F, height * 6F, 0.0F);
        splashModel.transform.postRotate(rotation, 0.0F, 1.0F, 0.0F);
        splashModel.transform.postScale(0.1F, 0.1F, 0.1F);
        splashModel.node.setTransform(splashModel.transform);
        bindGraphics3D(0, 0, SW, SH);
        renderWorld(world);
        releaseGraphics3D();
    }

    private static void updateCamera()
    {
        // Targets are refreshed only while refreshEyeTargets is set; the easing below runs on every call.
        if(refreshEyeTargets)
        {
            // viewMode 1 uses a fixed high view. In the same shifted scale, 40960 << 4 is 10 <<
            // 16, 25600 << 7 is 50 << 16 and 25600 << 9 is 200 << 16. viewMode 0 keeps the eye 80
            // units past focusZ in z and 60 units up.
            if(viewMode == 1)
            {
                focusZ = 40960 << 4;
                focusX = 0;
                eyeTargetZ = 25600 << 7;
                eyeTargetY = 25600 << 9;
            } else
            {
                eyeTargetZ = focusZ + (80 << 16);
                eyeTargetY = 60 << 16;
            }
            eyeTargetX = focusX;
        }
        // ease the camera towards its targets in 20 ms steps
        for(cameraStepTime += frameStep; cameraStepTime > 0; cameraStepTime -= 20)
        {
            // The loop header adds frameStep to cameraStepTime and runs one easing step per 20 units,
            // keeping the remainder. With frameStep 50 from 0, steps run at 50, 30 and 10 and leave
            // -10, so the next call with 50 runs two steps.
            if(viewMode == 1)
            {
                // Since + binds tighter than >>, each step moves the eye 1/32 of the remaining gap
                // here and 1/128 in viewMode 0; the focus always moves 1/16.
                eyeX = eyeX * 31 + eyeTargetX >> 5;
                eyeY = eyeY * 31 + eyeTargetY >> 5;
                eyeZ = eyeZ * 31 + eyeTargetZ >> 5;
            } else
            {
                eyeX = eyeX * 127 + eyeTargetX >> 7;
                eyeY = eyeY * 127 + eyeTargetY >> 7;
                eyeZ = eyeZ * 127 + eyeTargetZ >> 7;
            }
            smoothFocusX = smoothFocusX * 15 + focusX >> 4;
            smoothFocusZ = smoothFocusZ * 15 + focusZ >> 4;
            // Keeps eyeZ at least 10 unshifted units above smoothFocusZ after every step.
            if(eyeZ <= smoothFocusZ + 10)
                eyeZ = smoothFocusZ + 10;
        }

    }

    /*
     * Builds a one-time 3D scene for a board-style game on the Mobile 3D Graphics API and keeps all of
     * it in static fields shared by every GameScreen. initScene fills in the camera start values, a
     * background, and several materials. It parses each mesh from a numbered binary resource inside an
     * anonymous MeshPart subclass, then hands the mesh a shared polygon mode, a shared compositing
     * mode, a texture or material, and adds its node to the shared World. Repeated objects such as
     * markers, shadows, markerNodes and blocks are parsed once at index 0, and the other indices are built
     * from that first one. An omni light is added last.
     */
    /**
     * All state below is static, so every GameScreen instance sees the same world, meshes and camera;
     * initScene writes these fields in place rather than returning anything.
     */

    // Builds the 3D scene once; every mesh is read from a numbered resource
    // (vertices, polygons, indices, optional uvs, normals, morphs, skipped bones, optional skin).
    private static void initScene() {
        // The scene is built only once. A second call returns at once without touching the camera,
        // the world or any mesh, so restarting needs this flag cleared first.
        if (sceneInitialized) {
            return;
        }
        // The flag is set before any loading begins. If an unchecked exception escapes later in
        // this method, the scene still counts as built and later calls will not retry.
        sceneInitialized = true;
        // releaseSplashScene runs before the explicit assignments below, so for any field that both touch,
        // the value set here is the one that remains.
        releaseSplashScene();
        focusX = 0;
        focusZ = 0;
        // These start values are 300, 500 and 1000 shifted left by 16 bits: 19660800 = 300 *
        // 65536, 32768000 = 500 * 65536 and 65536000 = 1000 * 65536.
        eyeTargetX = 19660800;
        eyeTargetY = 32768000;
        eyeTargetZ = 65536000;
        // The target is copied from the current position, so the gap between them is zero on all
        // three axes at the start.
        eyeX = eyeTargetX;
        eyeY = eyeTargetY;
        eyeZ = eyeTargetZ;
        refreshEyeTargets = true;
        viewMode = 0;
        markerLift = 0;
        // This must come before setBackground and every addChild below, because each of those
        // calls goes through the world field.
        createWorld();
        background = new Background();
        // Background colors are ARGB, so 16777215 is 0x00FFFFFF: white RGB with a zero alpha byte.
        background.setColor(16777215);
        world.setBackground(background);
        Material whiteMaterial = new Material();
        // For the Material constants, 2048 is DIFFUSE, 8192 is SPECULAR and 4096 is EMISSIVE. -1
        // is 0xFFFFFFFF, opaque white, and -13619152 is 0xFF303030, an opaque dark grey.
        whiteMaterial.setColor(2048, -1);
        whiteMaterial.setColor(8192, -1);
        whiteMaterial.setColor(4096, -13619152);
        // This texture is loaded from resource 7. All three textures in this method pass 227 as
        // the second argument.
        markerTexture = createTexture(7, 227);
        // The anonymous subclass body is an instance initializer. It runs after the
        // MeshPart(Appearance) constructor returns, fills the parsed arrays, and ends with
        // build(). Any field the superclass constructor set can be overwritten here.
        selectorMarker = new MeshPart(new Appearance()) {
            {
                try {
                    // Resource 12 holds the main mesh. The stream is read strictly in order, so
                    // every section below depends on the previous one having used up exactly its
                    // bytes.
                    InputStream stream = GameScreen.openResource(12);
                    // The counts are 32-bit little-endian. For example, bytes 0x2C, 0x01, 0x00,
                    // 0x00 give 44 + (1 << 8) = 300 vertices. read() returns -1 at end of stream,
                    // and that -1 is added into the sum without a check.
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    // stripLengths holds one count per polygon. positions and normals each hold
                    // three shorts per vertex, so 300 vertices take 900 entries in each.
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        // Each component is two little-endian bytes cast to a signed short. Bytes
                        // 0xFE, 0xFF give 65534, which becomes -2.
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        // Only indices 0, 3, 6 and so on, the first component of each triple, are
                        // negated. That flips the x axis, so the -2 above is stored as 2.
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    // Each polygon's index count is one unsigned byte, and their sum sizes the
                    // index array. Four polygons of 3 give 12 indices to read.
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        // Each index is two little-endian bytes, such as 0x34, 0x12 giving 4660.
                        // The value passes through a short before it is stored in the int array.
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    // In this flag, zero means the UV section follows and any other byte means
                    // there is none. Nothing is read for UVs in the second case.
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            // u is taken as a signed short. v is mirrored as 0xffff minus the raw
                            // value, so a raw 0 becomes 65535 and is stored as -1, and a raw
                            // 0xFFFF becomes 0.
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    // Normals take one byte per component, placed in the high byte. 0x40 gives
                    // 16384 and 0xC0 gives 49152, stored as -16384. This section always takes
                    // vertexCount * 3 bytes. Their x is negated like the positions'.
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    // This byte is the number of extra morph targets; zero leaves morphTargets null.
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        // With n targets in the file, morphTargets gets n + 1 entries. Slot 0 is a copy
                        // of the base vertices already mirrored in x, so 2 in the file gives 3
                        // arrays.
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        // Each further target holds vertexCount * 3 two-byte values. Two targets
                        // of 100 vertices use up 1200 bytes.
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // The bone section is 2 bytes per bone, then vertexCount bytes per bone,
                    // then 10 bytes per bone. Three bones over 50 vertices use up 6 + 150 + 30 =
                    // 186 bytes before the skin flag.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        // One scratch buffer is reused for every bone, and what is read into it is
                        // never stored on the mesh.
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    // Skin bytes are read only when the flag byte is exactly 64. Any other value,
                    // including -1 at end of stream, leaves hasColors false.
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        // The skin array is sized from positions.length, which is three bytes per
                        // vertex, so 100 vertices read 300 skin bytes.
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    // This runs after the index array has been sized and filled from the counts in
                    // the file. It resets every polygon count to 3, so what build() receives sums
                    // to 3 * polygonCount.
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    // A garbage collection is requested before build(), once the scratch buffers
                    // from parsing are no longer referenced.
                    System.gc();
                    // build() is reached only if every read above completed. Any exception skips
                    // it and leaves whatever fields were assigned up to that point.
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The slot-0 modes are shared with every other mesh. The main texture goes on texture unit
        // 0, and the white material supplies lighting.
        selectorMarker.appearance.setPolygonMode(polygonModes[0]);
        selectorMarker.appearance.setCompositingMode(compositingModes[0]);
        selectorMarker.appearance.setTexture(0, markerTexture);
        selectorMarker.appearance.setMaterial(whiteMaterial);
        // selectorMarker is the first mesh node added under the world.
        world.addChild(selectorMarker.node);
        // With vertex color tracking off and diffuse and specular set to 0, this material is black
        // with a zero alpha byte. The shadow meshes share this one object.
        Material shadowMaterial = new Material();
        shadowMaterial.setVertexColorTrackingEnable(false);
        shadowMaterial.setColor(2048, 0);
        shadowMaterial.setColor(8192, 0);
        Material redMaterial = new Material();
        // The red marker material has diffuse 0xFFFF0000 and emissive 0xAFAF0000 (-1347485696).
        redMaterial.setColor(2048, -65536);
        redMaterial.setColor(4096, -1347485696);
        Material yellowMaterial = new Material();
        // The yellow marker material has diffuse 0xFFFFFF00 (-256) and emissive 0xAFAFAF00
        // (-1347440896).
        yellowMaterial.setColor(2048, -256);
        yellowMaterial.setColor(4096, -1347440896);
        // Only pathTileShadows[0] is parsed here; entries 1 to 19 are filled by the loop after the red
        // markers.
        pathTileShadows = new MeshPart[20];
        // This uses the same reader as selectorMarker on resource 10. That resource is parsed again for
        // selectorShadows[0] and pieceShadows[0], and each parse allocates its own arrays.
        pathTileShadows[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(10);
                    // A header of 0x08, 0, 0, 0 followed by 0x0C, 0, 0, 0 would mean 8 vertices
                    // and 12 polygons.
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            // The mirroring covers x only. A raw 0x0064, which is 100, is stored
                            // as -100, while y and z keep their signs.
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    // The flag byte is always read. A value of 1 skips straight to the normals,
                    // which then start at the next byte.
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        // Like every normal byte, a raw 0x7F becomes 32512 and 0x80 becomes -32768
                        // once shifted into the high byte.
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // The bone section must be skipped byte for byte, count * (12 + vertexCount)
                    // in all, or the skin flag is read from the wrong offset.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    // After this step a mesh with 12 polygons has twelve entries of 3, which add
                    // up to 36.
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The shadow appearance gets no texture, only the shared modes and shadowMaterial.
        pathTileShadows[0].appearance.setPolygonMode(polygonModes[0]);
        pathTileShadows[0].appearance.setCompositingMode(compositingModes[0]);
        pathTileShadows[0].appearance.setMaterial(shadowMaterial);
        // The yellow markers are read from resource 11, which also supplies the red markers.
        pathTiles = new MeshPart[20];
        pathTiles[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(11);
                    // The vertex count comes first and the polygon count second; swapping them
                    // would size every array below wrongly.
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            // Mirroring is applied as each value is read, so any later copy of
                            // positions, including morph slot 0, already has x flipped.
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    // No UVs are needed for these markers to be drawn with yellowMaterial, but the
                    // section is still parsed when the flag is zero, to keep the stream aligned.
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        // For example, a morph byte of 1 allocates two arrays: a copy of the base
                        // in slot 0 and one target read from the file.
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // For a marker with no bones, this byte is 0 and nothing is skipped, so the
                    // next byte read is the skin flag.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    // Only the exact value 64 turns skinning on. A flag of 0 or 65 both leave
                    // colors null.
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The yellow appearance has no texture; yellowMaterial provides the colour.
        pathTiles[0].appearance.setPolygonMode(polygonModes[0]);
        pathTiles[0].appearance.setCompositingMode(compositingModes[0]);
        pathTiles[0].appearance.setMaterial(yellowMaterial);
        // selectorShadows also comes from resource 10, parsed separately, so its arrays are not shared
        // with pathTileShadows[0].
        selectorShadows = new MeshPart[20];
        selectorShadows[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(10);
                    // A stream that ends early gives -1 bytes here; for instance four -1 reads sum
                    // to -1 + (-1 << 8) + (-1 << 16) + (-1 << 24), a negative count.
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        // The running sum adds unsigned bytes, so three polygons with counts 3, 4
                        // and 3 give 10 indices.
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            // This mirroring gives a raw 0x1000 (4096) the value 61439, stored in
                            // the short as -4097.
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        // The buffer length equals the vertex count, so each per-bone read asks
                        // for exactly vertexCount bytes.
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        // The counts are forced to 3 only now, after the index array has been
                        // read.
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // selectorShadows[0] takes the same shadowMaterial object as pathTileShadows[0], so both sets change
        // together if that material is changed.
        selectorShadows[0].appearance.setPolygonMode(polygonModes[0]);
        selectorShadows[0].appearance.setCompositingMode(compositingModes[0]);
        selectorShadows[0].appearance.setMaterial(shadowMaterial);
        // The red markers use resource 11, the same layout as the yellow ones, parsed again into
        // new arrays.
        moveSelectors = new MeshPart[20];
        moveSelectors[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(11);
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        // Two bytes form each value: low byte first, then the high byte shifted
                        // left by 8.
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        // Every index costs two bytes, so 36 indices use up 72 bytes before the UV
                        // flag.
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    // morphTargets is only allocated when the count byte is positive; a -1 from end of
                    // stream leaves it null.
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // The bone skip mirrors the other loaders exactly, with 2, vertexCount and
                    // 10 bytes per bone.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // This is the same setup as the yellow marker, but with redMaterial.
        moveSelectors[0].appearance.setPolygonMode(polygonModes[0]);
        moveSelectors[0].appearance.setCompositingMode(compositingModes[0]);
        moveSelectors[0].appearance.setMaterial(redMaterial);
        // Index 0 of each array was parsed above. Indices 1 to 19 pass index 0's own Appearance
        // object and index 0 itself to the two-argument MeshPart constructor.
        for (int i = 0; i < 20; i++) {
            if (i != 0) {
                pathTiles[i] = new MeshPart(pathTiles[0].appearance, pathTiles[0]);
                moveSelectors[i] = new MeshPart(moveSelectors[0].appearance, moveSelectors[0]);
                pathTileShadows[i] = new MeshPart(pathTileShadows[0].appearance, pathTileShadows[0]);
                selectorShadows[i] = new MeshPart(selectorShadows[0].appearance, selectorShadows[0]);
            }
            // All 20 entries of each kind are added, index 0 included, so this loop adds 80 nodes
            // in the order red, yellow, selectorShadows, pathTileShadows for each i.
            world.addChild(moveSelectors[i].node);
            world.addChild(pathTiles[i].node);
            world.addChild(selectorShadows[i].node);
            world.addChild(pathTileShadows[i].node);
        }
        // The back texture is loaded from resource 5 with the same second argument of 227.
        boardTexture = createTexture(5, 227);
        // boardMesh is parsed from resource 8.
        boardMesh = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(8);
                    // As in every loader, the stream position after these two reads is byte 8,
                    // where the first vertex starts.
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        // Indices are stored in the order they appear in the file; build()
                        // receives them unchanged apart from the polygon counts being reset to 3.
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            // The u value is kept signed, so a raw 0xFFFF for u is stored as -1.
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // Any positive byte up to 255 counts as bones; 255 bones over 10 vertices
                    // would skip 255 * 22 = 5610 bytes.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    // A mesh without skin still uses up one flag byte here.
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The back mesh gets a texture but no material, unlike selectorMarker.
        boardMesh.appearance.setPolygonMode(polygonModes[0]);
        boardMesh.appearance.setCompositingMode(compositingModes[0]);
        boardMesh.appearance.setTexture(0, boardTexture);
        world.addChild(boardMesh.node);
        // Rendering is switched on explicitly for the back mesh, as it is for the ground and
        // markerNodes; the blocks are switched off below.
        boardMesh.node.setRenderingEnable(true);
        // The ground texture is loaded from resource 6, and the ground mesh from resource 7.
        dieTexture = createTexture(6, 227);
        dieMesh = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(7);
                    // These counts are sizes, not byte lengths; the vertex section that follows is
                    // vertexCount * 6 bytes long.
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        // For example, bytes 0xFF, 0x00 give 255.
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        // This loop is bounded by positions.length, which was fixed when the
                        // counts were read, not by the number of bytes left.
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // A count of 0 goes straight to the skin flag with no per-vertex bytes
                    // skipped.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        // The file counts served only to tell how many indices to read; after this
                        // loop every polygon counts as 3.
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The ground uses the shared modes and dieTexture on unit 0, with no material.
        dieMesh.appearance.setPolygonMode(polygonModes[0]);
        dieMesh.appearance.setCompositingMode(compositingModes[0]);
        dieMesh.appearance.setTexture(0, dieTexture);
        world.addChild(dieMesh.node);
        dieMesh.node.setRenderingEnable(true);
        // Selection starts cleared: no piece chosen and step 0.
        dieRolling = false;
        rollStartTime = -1;
        bounceCount = 0;
        // The three arrays are indexed together, so markerNodes[i], pieceShadows[i] and
        // pieceMaterials[i] belong to the same piece.
        markerNodes = new MeshPart[6];
        pieceShadows = new MeshPart[6];
        pieceMaterials = new Material[6];
        // markerNodes[0] is parsed from resource 9. Pieces 1 to 5 are built from it in the loop below.
        markerNodes[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(9);
                    // Only the low byte of each count is likely to matter for small meshes; 0x06,
                    // 0, 0, 0 reads as 6.
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        // Each index is read as two bytes with no check against vertexCount.
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        // The normals come after the optional UVs, so a UV flag of 0 shifts this
                        // section back by vertexCount * 4 bytes.
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // The bone section sits between the morph data and the skin flag, so it has to
                    // be skipped even though nothing from it is kept.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        // The forced triangle count holds for the piece mesh as for every other
                        // mesh here.
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // pieceShadows[0] is the third separate parse of resource 10.
        pieceShadows[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(10);
                    // The same header layout as the other shadow meshes: two little-endian 32-bit
                    // counts.
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            // With the UV flag at 0, each vertex uses four more bytes here, two
                            // for u and two for v.
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                // Values in the later morph targets are read as signed shorts,
                                // and their x is mirrored like the base positions'.
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        // When the flag is not 64, colors is null and no skin bytes are read.
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // Only pieceShadows[0] gets its modes and material here. The others are built in the loop
        // from this same Appearance object.
        pieceShadows[0].appearance.setPolygonMode(polygonModes[0]);
        pieceShadows[0].appearance.setCompositingMode(compositingModes[0]);
        pieceShadows[0].appearance.setMaterial(shadowMaterial);
        // i = 0 reuses the parsed meshes. Every i, including 0, gets a fresh Material, the shared
        // modes and two world nodes.
        for (int i = 0; i < 6; i++) {
            if (i != 0) {
                // Each piece gets a new Appearance, so its material can differ. The shadows
                // instead all pass pieceShadows[0]'s Appearance.
                markerNodes[i] = new MeshPart(new Appearance(), markerNodes[0]);
                pieceShadows[i] = new MeshPart(pieceShadows[0].appearance, pieceShadows[0]);
            }
            pieceMaterials[i] = new Material();
            pieceMaterials[i].setVertexColorTrackingEnable(true);
            // -16777216 is 0xFF000000. If paletteColor(i) returns 0x00FF00, for example, the
            // specular colour is 0xFF00FF00, fully opaque.
            pieceMaterials[i].setColor(8192, -16777216 + paletteColor(i));
            // The modes are set again for markerNodes[0] too, because the parse step above did not set
            // its appearance.
            markerNodes[i].appearance.setPolygonMode(polygonModes[0]);
            markerNodes[i].appearance.setCompositingMode(compositingModes[0]);
            markerNodes[i].appearance.setMaterial(pieceMaterials[i]);
            // Each piece node is added before its shadow. Only the piece has rendering switched on
            // explicitly.
            world.addChild(markerNodes[i].node);
            world.addChild(pieceShadows[i].node);
            markerNodes[i].node.setRenderingEnable(true);
        }
        // There are 36 blocks and 6 materials; each material is shared by six blocks.
        blocks = new MeshPart[36];
        blockMaterials = new Material[6];
        // blocks[0] to blocks[5] are read from resources 13 to 18 in order, so block i comes from
        // resource 13 + i.
        blocks[0] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(13);
                    // Resource 13: the first of six block shapes.
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        // As elsewhere, an index is two bytes, low byte first.
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // A block file with bones still carries them through the same 2 +
                    // vertexCount + 10 bytes per bone.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[1] comes from resource 14 and is copied for blocks 7, 13, 19, 25 and 31.
        blocks[1] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(14);
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        // For example, bytes 0x00, 0x01 give 256.
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // Zero bones means the stream goes straight to the skin flag.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[2] comes from resource 15 and is copied for blocks 8, 14, 20, 26 and 32.
        blocks[2] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(15);
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            // Mirroring x here keeps this block's shape in step with the other
                            // meshes, which are all mirrored the same way when loaded.
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // The same bone skip applies to this block, even though none of the data is
                    // kept.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[3] comes from resource 16 and is copied for blocks 9, 15, 21, 27 and 33.
        blocks[3] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(16);
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    // A flag of zero means this block's file carries UVs.
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // Three bones over 40 vertices would skip 6 + 120 + 30 = 156 bytes.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[4] comes from resource 17 and is copied for blocks 10, 16, 22, 28 and 34.
        blocks[4] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(17);
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        // One byte per normal component, shifted into the high byte of the short.
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // The per-bone weight bytes are read into a scratch buffer that is dropped
                    // afterwards.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // blocks[5] comes from resource 18 and is copied for blocks 11, 17, 23, 29 and 35.
        blocks[5] = new MeshPart(new Appearance()) {
            {
                try {
                    InputStream stream = GameScreen.openResource(18);
                    int vertexCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    int polygonCount = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
                    stripLengths = new int[polygonCount];
                    positions = new short[vertexCount * 3];
                    normals = new short[vertexCount * 3];
                    for (int i = 0; i < vertexCount * 3; i++) {
                        positions[i] = (short) (stream.read() + (stream.read() << 8));
                        if (i % 3 == 0) {
                            positions[i] = (short) -positions[i];
                        }
                    }
                    int indexCount = 0;
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = stream.read();
                        indexCount += stripLengths[i];
                    }
                    indices = new int[indexCount];
                    for (int i = 0; i < indexCount; i++) {
                        indices[i] = (short) (stream.read() + (stream.read() << 8));
                    }
                    int uvFlag = stream.read();
                    // The UV flag is zero when UVs are present; any other value means none.
                    if (uvFlag == 0) {
                        hasTexCoords = true;
                        texCoords = new short[vertexCount * 2];
                        for (int i = 0; i < vertexCount; i++) {
                            texCoords[i * 2] = (short) (stream.read() + (stream.read() << 8));
                            texCoords[i * 2 + 1] = (short) (0xffff - (stream.read() + (stream.read() << 8)));
                        }
                    } else {
                        hasTexCoords = false;
                        texCoords = null;
                    }
                    for (int i = 0; i < positions.length; i++) {
                        normals[i] = (short) (stream.read() << 8);
                        if (i % 3 == 0) {
                            normals[i] = (short) -normals[i];
                        }
                    }
                    int morphCount = stream.read();
                    if (morphCount > 0) {
                        morphTargets = new short[morphCount + 1][];
                        morphTargets[0] = new short[vertexCount * 3];
                        for (int i = 0; i < vertexCount * 3; i++) {
                            morphTargets[0][i] = positions[i];
                        }
                        for (int counter = 1; counter < morphTargets.length; counter++) {
                            morphTargets[counter] = new short[vertexCount * 3];
                            for (int i = 0; i < vertexCount * 3; i++) {
                                morphTargets[counter][i] = (short) (stream.read() + (stream.read() << 8));
                                if (i % 3 == 0) {
                                    morphTargets[counter][i] = (short) -morphTargets[counter][i];
                                }
                            }
                        }
                    } else {
                        morphTargets = null;
                    }
                    // bone data is read and discarded
                    int boneCount = stream.read();
                    // Same bone skip as the others, at 2 + vertexCount + 10 bytes per bone.
                    if (boneCount > 0) {
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                        }
                        byte[] influence = new byte[vertexCount];
                        for (int i = 0; i < boneCount; i++) {
                            stream.read(influence);
                        }
                        for (int i = 0; i < boneCount; i++) {
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                            stream.read();
                        }
                    }
                    int skinMarker = stream.read();
                    if (skinMarker != 64) {
                        hasColors = false;
                        colors = null;
                    } else {
                        hasColors = true;
                        colors = new byte[positions.length];
                        stream.read(colors);
                    }
                    for (int i = 0; i < polygonCount; i++) {
                        stripLengths[i] = 3;
                    }
                    closeResourceStream();
                    System.gc();
                    build();
                } catch (Exception e) {
                    // loading errors are ignored
                }
            }
        };
        // The iterations for i below 6 must run first, because they create the materials that
        // later iterations reuse.
        for (int i = 0; i < 36; i++) {
            if (i >= 6) {
                // For i of 6 or more the block is built from blocks[i % 6] with a new Appearance.
                // For i = 13, 13 % 6 = 1, so it is built from blocks[1].
                blocks[i] = new MeshPart(new Appearance(), blocks[i % 6]);
            } else {
                // Block materials are built the same way as piece materials, with vertex color
                // tracking on and specular set to 0xFF000000 + paletteColor(i), so a block and the
                // piece with the same index share a specular colour.
                blockMaterials[i] = new Material();
                blockMaterials[i].setVertexColorTrackingEnable(true);
                blockMaterials[i].setColor(8192, -16777216 + paletteColor(i));
            }
            blocks[i].appearance.setPolygonMode(polygonModes[0]);
            blocks[i].appearance.setCompositingMode(compositingModes[0]);
            // Block 13 gets blockMaterials[1], so all six copies of one shape share one Material
            // object.
            blocks[i].appearance.setMaterial(blockMaterials[i % 6]);
            world.addChild(blocks[i].node);
            // Every block, including blocks 0 to 5, starts hidden; the world holds all 36 nodes
            // with rendering off.
            blocks[i].node.setRenderingEnable(false);
        }
        light = new Light();
        // The light colour 16777215 is 0xFFFFFF, white. In the Light mode constants, 130 is OMNI,
        // a point light shining in all directions.
        light.setColor(16777215);
        light.setMode(130);
        light.setIntensity(0.5F);
        // The light is placed at (0, 120, 200) in world units at half intensity and is added after
        // every mesh.
        light.setTranslation(0.0F, 120.0F, 200.0F);
        world.addChild(light);
        light.setRenderingEnable(true);
    }

    /*
     * Renders the 240x320 screen on each refresh. refreshScene first aims the M3G camera, poses the
     * die node and renders the world. It then hides every 3D node and, depending on currentState,
     * re-enables and places markers, unit tiles and selectors on a grid, and draws 2D panels, pips,
     * slots and soft keys with Graphics. All state is held in static fields shared by these methods:
     * 16.16 fixed-point die position and velocity, four-int unit records in unitState, three-short
     * grid cells in boardGrid, and the panel frame and paged text that showPanel sets and
     * drawPanel reads.
     */

    /**
     * Builds the shared render state. Blending 68 and 65 are the M3G REPLACE and ALPHA_ADD
     * constants, and culling 161 and 160 are CULL_FRONT and CULL_BACK, with 165 selecting smooth
     * shading. In the whole class, only this method creates camera, cameraTransform and world,
     * which applyCamera dereferences, so it must run first.
     */
    private static final void createWorld() {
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
        world = new World();
        world.addChild(camera);
        world.setActiveCamera(camera);
    }

    // Advances the bouncing die in steps of 5 time units while it is moving.
    private static boolean stepDiePhysics() {
        // Physics runs only while a roll is in progress; otherwise the method just requests a
        // redraw or reports exit.
        if (dieRolling) {
            int shake;
            // Random sideways kicks fade linearly over 2000 time units after the roll began at
            // rollStartTime and stop once this reaches 0.
            if ((shake = 2000 - (currentTime - rollStartTime)) < 0) {
                shake = 0;
            }
            physicsStepTime += frameStep;
            // Consumes the accumulated time in fixed 5-unit steps, so the trajectory is the same
            // at any frame rate; a frame of 12 runs two steps and carries 2 over.
            while (physicsStepTime > 0) {
                // A landing happens only when falling below height 327680 (5.0 in 16.16); the die
                // is snapped back to that floor before bouncing.
                if (dieY < 327680 && dieVelY < 0) {
                    dieY = 327680;
                    int remaining;
                    // Bounce strength depends on the time left until deadline minus 800, so
                    // bounces die out 800 units before the roll's end time.
                    if ((remaining = (int) (deadline - currentTime) - 800) < 0) {
                        remaining = 0;
                    }
                    // Rebound speed is r*r + 20r divided by 2b*b + 1 for bounce b. With r = 200,
                    // the first bounce gives 44000, and the second gives 44000/3 = 14666.
                    dieVelY = remaining * remaining + remaining * 20;
                    dieVelY /= bounceCount * bounceCount * 2 + 1;
                    bounceCount++;
                    // Caps the rebound so large remaining times cannot throw the die out of view.
                    if (dieVelY > 50000) {
                        dieVelY = 50000;
                    }
                    // Strong rebounds keep about 39% (100/256) of horizontal speed plus a random
                    // kick scaled by shake/1024; weak ones stop the die entirely.
                    if (dieVelY > 10000 && remaining > 0) {
                        dieVelX = dieVelX * 100 >> 8;
                        dieVelZ = dieVelZ * 100 >> 8;
                        dieVelX += (nextRandom() % 20000 - 10000) * shake >> 10;
                        dieVelZ += (nextRandom() % 20000 - 10000) * shake >> 10;
                    } else {
                        dieVelX = 0;
                        dieVelY = 0;
                        dieVelZ = 0;
                    }
                }
                dieVelY -= 1024;
                dieX += dieVelX;
                dieY += dieVelY;
                dieZ += dieVelZ;
                int spinLeft;
                // spinLeft stays above zero until 1300 units before deadline. At zero the Y
                // angle is 0 and the X and Z angles equal the diceFaceAngles pair for dieValue,
                // so the die settles showing that value. dieValue must be 1 or more, or the index
                // goes negative.
                if ((spinLeft = (int) (deadline - currentTime) - 1300) < 0) {
                    spinLeft = 0;
                }
                dieRotX = spinLeft * 1400 + diceFaceAngles[dieValue * 2 - 2] * 10000;
                dieRotY = spinLeft * 1020;
                dieRotZ = spinLeft * 370 + diceFaceAngles[dieValue * 2 - 1] * 10000;
                physicsStepTime -= 5;
            }
        }
        // The return value is false only on exit; otherwise a redraw is always requested, whether
        // or not the die moved.
        if (exitRequested) {
            return false;
        }
        needsRepaint = true;
        return true;
    }

    private static void hideTiles() {        // iterate through all tiles, disable rendering
        // pathTileShadows is indexed with the same counter, so it must be at least as long as
        // pathTiles.
        for (int i = 0; i < pathTiles.length; i++) {
            pathTiles[i].node.setRenderingEnable(false);
            pathTileShadows[i].node.setRenderingEnable(false);
        }
    }

    private static void hideMarkers() {        // iterate through all markers and cubes, disable rendering
        // pieceShadows shares the index, so it must be at least as long as markerNodes.
        for (int i = 0; i < markerNodes.length; i++) {
            markerNodes[i].node.setRenderingEnable(false);
            pieceShadows[i].node.setRenderingEnable(false);
        }
        for (int i = 0; i < blocks.length; i++) {
            blocks[i].node.setRenderingEnable(false);
        }
    }

    /**
     * Computes the camera from the eye and target fields after updateCamera, with the target
     * height fixed at -20. The aspect ratio 0.75 matches the 240x320 viewport. It then poses the
     * die through the dieMesh node: translated to dieX/dieY/dieZ, rotated about X, Y and Z in
     * that order, and scaled by 0.02.
     */
    private static void applyCamera() {
        updateCamera();
        lookAt(cameraTransform,
                eyeX / 65536.0f, eyeY / 65536.0f, eyeZ / 65536.0f,
                smoothFocusX / 65536.0f, -20.0f, smoothFocusZ / 65536.0f,
                0.0f, 1.0f, 0.0f);
        camera.setPerspective(65.0f, 0.75f, 10.1f, 20000.0f);
        camera.setTransform(cameraTransform);
        boardMesh.transform.setIdentity();
        boardMesh.node.setTransform(boardMesh.transform);

        dieMesh.transform.setIdentity();
        dieMesh.transform.postTranslate(dieX / 65536.0f, dieY / 65536.0f, dieZ / 65536.0f);
        dieMesh.transform.postRotate(dieRotX / 10000.0f, 1.0f, 0.0f, 0.0f);
        dieMesh.transform.postRotate(dieRotY / 10000.0f, 0.0f, 1.0f, 0.0f);
        dieMesh.transform.postRotate(dieRotZ / 10000.0f, 0.0f, 0.0f, 1.0f);
        dieMesh.transform.postScale(0.02f, 0.02f, 0.02f);
        dieMesh.node.setTransform(dieMesh.transform);

        bindGraphics3D(0, 0, SW, SH);
        renderWorld(world);
        releaseGraphics3D();
    }

    /**
     * Returns the shared resourceStream as left by openBlock for this record, not a new stream.
     */
    public static InputStream openResource(int recordId) {
        openBlock(recordId);
        return resourceStream;
    }

    // update camera and hide all nodes, then draw the screen of the current state
    private static void refreshScene() {
        // Clears the grid offset that setGridOrigin may have set, so unit and selector placement
        // starts from the grid origin on every refresh.
        gridOriginX = 0;
        gridOriginY = 0;
        // The world is rendered inside applyCamera before the hide calls below. The visibility and
        // transforms set later in this method therefore reach the screen on the following refresh.
        applyCamera();
        hideTiles();
        hideMarkers();
        for (int i = 0; i < moveSelectors.length; i++) {
            moveSelectors[i].node.setRenderingEnable(false);
            selectorShadows[i].node.setRenderingEnable(false);
        }
        // A refresh that finds no motion left by the previous one restarts the roll: shake timer,
        // bounce count and a random starting position. Because dieRolling is cleared right
        // after, only state 3 (via startDieRoll) keeps a roll going across refreshes.
        if (!dieRolling) {
            rollStartTime = currentTime;
            bounceCount = 0;
            dieX = nextRandom() % 4096 - 2048;
            dieY = 0;
            dieZ = (nextRandom() % 1024 - 512) * 10000;
        }
        dieRolling = false;
        dieMesh.node.setRenderingEnable(false);
        selectorMarker.node.setRenderingEnable(false);
        // States 1, 14 and any unlisted state break out of the switch to the shared
        // drawSoftKeys(33, -1) at the end; all other cases draw their own soft keys, or none, and
        // return.
        switch (currentState) {
            case 1:
                drawPanel();
                break;
            case 2:
                drawStatsPanel();
                drawEdges();
                drawSlots(currentIndex, -1);
                drawSoftKeys(41, -1);
                return;
            case 3:
                startDieRoll();
                drawSoftKeys(-1, -1);
                return;
            case 4:
                clearScreen();
                drawRollResult();
                return;
            case 5:
                drawEdges();
                placeAllMarkers();
                placePathTiles();
                drawSlots(currentIndex, -1);
                placeSelectors();
                drawCategoryHeader();
                drawSoftKeys(43, -1);
                return;
            case 6:
                drawEdges();
                placePathTiles();
                interpolatePosition();
                placeAllMarkers();
                drawCategoryHeader();
                drawSoftKeys(33, -1);
                return;
            case 7:
                drawEdges();
                placeAllMarkers();
                drawCategoryHeader();
                return;
            case 8:
            case 15:
                drawQuestionScreen();
                return;
            case 9:
            case 16:
                drawAnswerScreen();
                return;
            case 10:
            case 11:
                clearScreen();
                redrawPanel();
                if (hasNewItem) {
                    drawSlots(currentIndex, questionCategory);
                } else {
                    drawSlots(currentIndex, -1);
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

    private static void startDieRoll() {                            // show the die and start its motion
        dieMesh.node.setRenderingEnable(true);
        dieRolling = true;
        // Seeds the smoothed follow position from the die's current position before the first
        // physics step.
        focusX = dieX;
        focusZ = dieZ;
        stepDiePhysics();
    }

    private static void drawRollResult() {
        drawPanel();
        graphics.setColor(0xc8ced1);
        // The caption is drawn at x 120, half the screen width, with the rolled value's pips below
        // it.
        drawText(0, strings[42], 120, 60, 17);
        drawPips(dieValue, 120, 96);
    }

    /**
     * Counts the first playerCount units whose own cell is at row and column. This count sets
     * stacking heights, so a cell holding two units lifts a piece by 8.
     */
    private static int countUnitsAt(int row, int column) {
        int count = 0;
        for (int i = 0; i < playerCount; i++) {
            if (row == unitState[i * 4 + 1] && column == unitState[i * 4 + 2]) {
                count++;
            }
        }
        return count;
    }

    private static void placePathTiles() {
        // Shows dieValue - 1 tiles. Row indices sit in stepPath[0..5] and column indices in
        // stepPath[6..11], so at most six tiles fit.
        for (int i = 0; i < dieValue - 1; i++) {
            pathTiles[i].node.setRenderingEnable(true);
            pathTileShadows[i].node.setRenderingEnable(true);
            pathTiles[i].transform.setIdentity();
            pathTileShadows[i].transform.setIdentity();
            // Each grid cell takes three shorts in rows of 12 cells; entries +1 and +2 are x and
            // z, centred on 127 and scaled by 0.87. A grid x of 127 maps to 0.
            float x = (gridOriginX + boardGrid[stepPath[i] * 12 * 3 + stepPath[i + 6] * 3 + 1] - 127) * 0.87f;
            float z = (gridOriginY + boardGrid[stepPath[i] * 12 * 3 + stepPath[i + 6] * 3 + 2] - 127) * 0.87f;
            // Tiles float at height 3, plus 4 per unit on the same cell; the shadow copy stays
            // flat at 0.1.
            pathTiles[i].transform.postTranslate(x, 3 + countUnitsAt(stepPath[i], stepPath[i + 6]) * 4, z);
            pathTileShadows[i].transform.postTranslate(x, 0.1f, z);
            pathTiles[i].transform.postScale(0.09f, 0.09f, 0.09f);
            pathTiles[i].node.setTransform(pathTiles[i].transform);
            pathTileShadows[i].transform.postScale(0.04f, 0.04f, 0.04f);
            pathTileShadows[i].node.setTransform(pathTileShadows[i].transform);
        }
    }

    /**
     * Produces an opaque grey that pulses with time: the same value goes into red, green and blue.
     * When the sine term is 0, grey is 0x20 and the result is 0xff202020.
     */
    private static int computeShade() {
        int time = smoothTime >> 2;
        int grey = (sineTable[time % 360] * 128 >> 16) + 0x20;
        return 0xff000000 + grey + grey * 256 + grey * 65536;
    }

    /**
     * The hopAngle runs 0..180 while elapsed is between 0 and duration, and duration must not be 0.
     * The lift is capped at 15000, which placeMarker turns into 15 world units.
     */
    private static void computeHopLift(int elapsed, int duration) {
        int hopAngle = elapsed * 180 / duration;
        markerLift = (sineTable[hopAngle] * (duration + 300)) >> 10;
        if (markerLift > 15000) {
            markerLift = 15000;
        }
    }

    private static void placeMarker(int unit, int x, int z, boolean transparent) {
        markerNodes[unit].node.setRenderingEnable(true);
        markerNodes[unit].transform.setIdentity();
        // Stacked markers rise 4 units per marker below them, plus markerLift in thousandths.
        markerNodes[unit].transform.postTranslate((x - 127) * 0.87f, countSamePosition(unit) * 4 + markerLift * 0.001f, (z - 127) * 0.87f);
        markerNodes[unit].transform.postScale(0.07f, 0.07f, 0.07f);
        markerNodes[unit].node.setTransform(markerNodes[unit].transform);
        // Only the bottom marker of a stack gets a label, laid flat just above the floor and
        // offset by 0.5 and 1.5.
        if (countSamePosition(unit) == 0) {
            pieceShadows[unit].node.setRenderingEnable(true);
            pieceShadows[unit].transform.setIdentity();
            pieceShadows[unit].transform.postTranslate((x - 127) * 0.87f + 0.5f, 0.1f, (z - 127) * 0.87f + 1.5f);
            pieceShadows[unit].transform.postScale(0.08f, 0.08f, 0.08f);
            pieceShadows[unit].node.setTransform(pieceShadows[unit].transform);
        }
        // Each marker owns six cube nodes at unit*6..unit*6+5; a cube is shown only when its bit is set
        // in the unit's item mask.
        for (int j = 0; j < 6; j++) {
            if ((unitState[unit * 4 + 3] & (1 << j)) != 0) {
                blocks[j + unit * 6].node.setTransform(markerNodes[unit].transform);
                blocks[j + unit * 6].node.setRenderingEnable(true);
            }
        }
        if (transparent) {
            markerNodes[unit].appearance.getMaterial().setColor(0x1000, computeShade());
        } else {
            markerNodes[unit].appearance.getMaterial().setColor(0x1000, 0xff101010);
        }
        // The lift from computeHopLift applies to this one marker only and must be set again before
        // each placement.
        markerLift = 0;
    }

    private static void placeSelectors() {
        for (int i = 0; i < candidateCount; i++) {
            moveSelectors[i].node.setRenderingEnable(true);
            moveSelectors[i].transform.setIdentity();
            selectorShadows[i].node.setRenderingEnable(true);
            selectorShadows[i].transform.setIdentity();
            // Uses the same grid lookup and stacking rule as placePathTiles, but reads row/column
            // pairs from moveCandidates.
            float x = (gridOriginX + boardGrid[moveCandidates[i * 2] * 12 * 3 + moveCandidates[i * 2 + 1] * 3 + 1] - 127) * 0.87f;
            float z = (gridOriginY + boardGrid[moveCandidates[i * 2] * 12 * 3 + moveCandidates[i * 2 + 1] * 3 + 2] - 127) * 0.87f;
            moveSelectors[i].transform.postTranslate(x, 3 + countUnitsAt(moveCandidates[i * 2], moveCandidates[i * 2 + 1]) * 4, z);
            moveSelectors[i].transform.postScale(0.09f, 0.09f, 0.09f);
            moveSelectors[i].node.setTransform(moveSelectors[i].transform);
            selectorShadows[i].transform.postTranslate(x, 0.1f, z);
            selectorShadows[i].transform.postScale(0.04f, 0.04f, 0.04f);
            selectorShadows[i].node.setTransform(selectorShadows[i].transform);
            // The active selector also updates the 16.16 follow position and shows selectorMarker
            // bobbing above it. That node spins 120 degrees per 1000 units of smoothTime and is
            // tipped -90 degrees about X.
            if (i == targetIndex) {
                focusX = (int) (x * 65536.0f);
                focusZ = (int) (z * 65536.0f);
                selectorMarker.node.setRenderingEnable(true);
                selectorMarker.transform.setIdentity();
                selectorMarker.transform.postTranslate(x,
                        30 + (sineTable[(smoothTime >> 2) % 360] * 10 >> 16), z);
                selectorMarker.transform.postScale(0.05f, 0.05f, 0.05f);
                selectorMarker.transform.postRotate(smoothTime * 120 / 1000.0f, 0, 1.0f, 0);
                selectorMarker.transform.postRotate(-90.0f, 1.0f, 0, 0);
                selectorMarker.node.setTransform(selectorMarker.transform);
            }
        }
    }

    private static void drawCategoryHeader() {
        drawCategoryIcon(2, 2);
        drawCategoryName(50, 7);
    }

    private static void drawCategoryIcon(int x, int y) {
        drawImage(0x1e + questionCategory, x, y, 0x14, 0);
        // Adds a second overlay sprite when the active selector's column index is 6.
        if (moveCandidates[targetIndex * 2 + 1] == 6) {
            drawImage(0x26 + questionCategory, x + 15, y + 8, 0x14, 0);
        }
    }

    private static void drawPanelBackground() {
        // Repeats the background sprite at x -110, 120 and 350, so it spans past both screen
        // edges, then covers the top and bottom 30-pixel bands.
        drawImage(0x17, 120, 160, 3, 0);
        drawImage(0x17, -110, 160, 3, 0);
        drawImage(0x17, 350, 160, 3, 0);

        graphics.setColor(0x2b3033);
        graphics.fillRect(0, 0, SW, 30);
        graphics.setColor(0x0f0f0f);
        graphics.fillRect(0, 290, SW, 30);
    }

    private static void drawEdges() {
        drawTopRow();
        drawBottomRow();
    }

    private static void drawTopRow() {
        // Tiles sprite 0x31 every 36 pixels, at x 0, 36 and so on up to 216: seven copies across
        // the 240-pixel width.
        for (int i = 0; i < SW; i += 36) {
            drawImage(0x31, i, 0, 0x14, 0);
        }
    }

    private static void drawBottomRow() {
        for (int i = 0; i < SW; i += 36) {
            drawImage(0x31, i, SH, 36, 0);
        }
    }

    private static void showDialog(String template, String value, int layout) {
        // Substitutes value into template through replacePlaceholder, then shows the result as a panel with
        // given layout.
        showPanel(replacePlaceholder(template, value, 1), layout);
    }

    // Sets the panel frame for the layout and wraps the text into it; null text hides the panel.
    private static void showPanel(String text, int layout) {
        // The panel frame is x panelX, y panelY, width panelWidth, height panelHeight. Only
        // layout 1 narrows it to 28, 30, 184, 236; every other layout uses 6, 36, 228, 249.
        switch (layout) {

            default:
                panelX = 6;
                panelY = 36;
                panelWidth = 228;
                panelHeight = 249;
                break;
            case 1:
                panelX = 28;
                panelY = 30;
                panelWidth = 184;
                panelHeight = 236;
                break;
        }

        if (text != null) {
            // New text always opens on the first page; panelHasText then tells drawPanel to draw the
            // text and page arrows.
            panelPage = 0;

            panelHasText = true;
            int reservedHeight = 0;

            // Padding depends only on layout 2, unlike the frame. The default wraps to a width of
            // 240 - 40 = 200 and a height of 320 - 102 = 218.
            switch  (layout) {
                case 2:
                    panelPadX = 24;                             // indent from left
                    panelPadY = 86;

                    reservedHeight = 142;
                    break;
                default:
                    panelPadX = 20;
                    panelPadY = 52;

                    reservedHeight = 102;
            }
            // measure and wrap message into lines, taking into account panel size and padding

            layoutText(0, text, SW - 2 * panelPadX, SH - reservedHeight, true);
        } else {
            panelHasText = false;
        }
    }

    private static void drawPanel() {
        int x1 = panelX;
        int y1 = panelY;
        int x2 = x1 + panelWidth;
        int y2 = y1 + panelHeight;

        // The background is clipped 4 pixels inside the frame, so only that inner area gets the
        // bands from drawPanelBackground.
        setClipRect(x1 + 4, y1 + 4, panelWidth - 8, panelHeight - 8);
        drawPanelBackground();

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
        drawImage(0x2e, x1, y1, 0x14, 0);
        drawImage(0x2e, x2, y1, 0x18, 4);
        drawImage(0x2e, x1, y2, 0x24, 5);
        drawImage(0x2e, x2, y2, 0x28, 2);

        // Clipping is reset to the full screen so later drawing is not cut to the panel.
        setClipRect(0, 0, SW, SH);

        if (panelHasText) {
            drawEdges();
            graphics.setColor(0xffffff);
            int y = panelPadY;

            // Short text is centred vertically, except on the result states 8, 9, 15 and 16.
            // The first line drawn is panelPage * linesPerPage + pageLineOffset.
            if (lineCount < linesPerPage &&
                    currentState != 8 && currentState != 9 &&
                    currentState != 15 && currentState != 16) {
                // center page Y on panel
                int frameHeight = panelHeight - panelY;
                // For example, if getFontHeight(0) returned 20 with three lines in the default
                // frame, the height is 249 - 36 = 213. The blank space is 153, so the text starts
                // at 52 + 76 = 128.
                int totalTextHeight = getFontHeight(0) * lineCount;
                int blankHeight = frameHeight - totalTextHeight;
                y = panelPadY + ((blankHeight) >> 1);
            }
            graphics.setColor(0xc8ced1);
            drawTextLines(0, panelPadX, y, panelPage * linesPerPage + pageLineOffset);

            if (pageCount > 0) {
                drawPageArrows();
            }
        }
    }

    /**
     * Draws the slot frame for the unit twice with two transforms, then draws each item whose bit is
     * set in that unit's mask. Item k is placed at 152 and 252 plus the offset pair stored in
     * itemIconOffsets[2k] and [2k+1]. Item blinkItem is shown only while blinkState is true; pass -1 to always
     * show every item.
     */
    private static void drawSlots(int unit, int blinkItem) {
        drawImage(0x38 + unit, 196, 320, 0x28, 0);
        drawImage(0x38 + unit, 196, 320, 0x24, 4);
        for (int k = 0; k < 6; k++) {
            if ((unitState[unit * 4 + 3] & (1 << k)) != 0 && (k != blinkItem || blinkState)) {
                drawImage(0x18 + k, 152 + itemIconOffsets[k * 2], 252 + itemIconOffsets[k * 2 + 1], 0x14, 0);
            }
        }

    }

    private static void drawPip(int x, int y) {
        drawImage(0x30, x, y, 3, 0);
    }

    /**
     * Draws the face sprite and centres the dots 29 pixels below posY in a 14-pixel grid. For num
     * 3, the dots run diagonally from upper right to lower left. Values outside 1..6 draw only the
     * face.
     */
    private static void drawPips(int num, int posX, int posY) {
        drawImage(0x2f, posX, posY, 1, 0);
        posY += 29;

        switch (num) {
            case 1:
                drawPip(posX, posY);
                return;

            case 2:
                drawPip(posX + 14, posY - 14);
                drawPip(posX - 14, posY + 14);
                return;

            case 3:
                drawPip(posX + 14, posY - 14);
                drawPip(posX, posY);
                drawPip(posX - 14, posY + 14);
                return;

            case 4:
                drawPip(posX - 14, posY - 14);
                drawPip(posX + 14, posY - 14);
                drawPip(posX - 14, posY + 14);
                drawPip(posX + 14, posY + 14);
                return;

            case 5:
                drawPip(posX - 14, posY - 14);
                drawPip(posX + 14, posY - 14);
                drawPip(posX, posY);
                drawPip(posX - 14, posY + 14);
                drawPip(posX + 14, posY + 14);
                return;

            case 6:
                drawPip(posX - 14, posY - 14);
                drawPip(posX + 14, posY - 14);
                drawPip(posX - 14, posY);
                drawPip(posX + 14, posY);
                drawPip(posX - 14, posY + 14);
                drawPip(posX + 14, posY + 14);
                break;

            default:
                break;
        }
    }

    private static void clearScreen() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, SW, SH);
    }

    /**
     * Maps indices 0 to 5 to six fixed RGB colours; any other value gives white.
     */
    private static int paletteColor(int index) {
        int rgb;
        switch (index) {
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
     * Sets the offset added to grid x and z in placePathTiles and placeSelectors. refreshScene resets
     * it to 0 on every refresh.
     */
    private static void setGridOrigin(int x, int z) {
        gridOriginX = x;
        gridOriginY = z;
    }

    private static void drawPageArrows() {
        // previous-page arrow
        if (panelPage > 0 && blinkState) {
            drawImage(0x2c, 115, 315, 0x21, 0);
        }
        // next-page arrow
        if (panelPage < pageCount - 1 && blinkState) {
            drawImage(0x2d, 125, 315, 0x21, 0);
        }
    }

    private static void drawTimerBar() {

        // Percent of a 7000-unit window left since timerStart. After 3500 units, percent is 50,
        // giving a bar 120 pixels wide drawn with the alternate sprites at offset 3.
        int percent = 100 - (int) ((currentTime - timerStart) * 100L / 7000L);

        // The bar is hidden once 15% or less is left, but the clip is still reset below.
        if (percent > 15) {
            int barWidth = percent * SW / 100;
            int offset = 0;
            if (percent < 60) {
                offset = 3;
            }
            setClipRect(3, 6, barWidth - 6 - 10, 18);

            // Middle segments repeat every 10 pixels from x 13 and are clipped short of the right
            // cap. The caps are then drawn at the two ends under a wider clip.
            for (int i = 13; i < barWidth - 10; i += 10) {
                drawImage(0x33 + offset, i, 6, 0x14, 0);
            }

            setClipRect(3, 6, barWidth - 6, 18);
            drawImage(0x32 + offset, 3, 6, 0x14, 0);
            drawImage(0x34 + offset, barWidth - 3, 6, 0x18, 0);
        }
        setClipRect(0, 0, SW, SH);

    }

    /**
     * Same as clearScreen followed by drawPanel.
     */
    private static void redrawPanel() {
        clearScreen();
        drawPanel();
    }

    /*
     * Runs a turn-based quiz board game: each unit moves by a die roll to a board cell, the cell picks
     * a question category, and the answer updates scores, lives or hit rate. Control goes through a
     * small state machine. scheduleState arms a delayed state, queueState requests an immediate one,
     * and stepGame promotes and enters them once per frame through enterState, whose switch holds each
     * state's entry actions. Per-unit data lives in parallel arrays sized by playerCount, so
     * resetLevelState must run after playerCount is set and before any state reads them. Per-category
     * progress is kept as byte pairs in the "TRC_Q" record, and a timed splash animation flies the
     * rings into place.
     */

    /**
     * Draws the current unit's name, turn and either its score with one sprite per remaining life
     * (solo) or its hit percentage; a unit with zero tries shows 0% rather than dividing by zero.
     */
    private static void drawStatsPanel() {
        drawPanel();
        graphics.setColor(0x9be200);  // Green

        drawText(0, playerNames[currentIndex], 24, 58, 20);

        graphics.setColor(0xc8ced1);
        drawText(0, strings[37] + ' ' + turnNumber, 24, 97, 20);
        if (isSolo) {
            drawText(0, strings[38], 24, 136, 20);
            drawText(0, strings[40] + ' ' + unitScores[currentIndex], 24, 175, 20);
            for (int i = 0; i < unitLives[currentIndex]; i++) {
                // Life icons start right after the caption's measured width: x = 24 + width + 2 +
                // 4 + i * 24, so they are spaced 24 pixels apart.
                drawImage(62 + currentIndex, 2 + textWidth(0, strings[38]) + 24 + i * 24 + 4, 142, 20, 0);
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
            if ((idx != i) && (unitState[i * 4 + 1] == unitState[idx * 4 + 1]) && (unitState[i * 4 + 2] == unitState[idx * 4 + 2]))
                count++;
        return count;
    }

    /**
     * Draws every other unit first and the current unit last, so the current one is painted on
     * top.
     */
    private static void placeAllMarkers() {
        int i;

        for (i = 0; i < playerCount; i++)
            if (i != currentIndex) {
                int rowStride = 12 * 3;
                int columnOffset = unitState[i * 4 + 2] * 3;
                // The +1 and +2 offsets pick the x and y entries of the cell's triple; entry +0 is
                // the category.
                int ox = boardGrid[unitState[i * 4 + 1] * rowStride + columnOffset + 1];
                int oy = boardGrid[unitState[i * 4 + 1] * rowStride + columnOffset + 2];
                placeMarker(i, gridOriginX + ox, gridOriginY + oy, false);
            }

        // During state 6 the current unit is in motion: computeHopLift receives the elapsed time and
        // the move duration (200 ms per pip), and pieceX/pieceY are then used as its
        // offsets instead of the cell position.
        if (currentState == 6) {
            int elapsed = (int) (currentTime - timerStart);

            computeHopLift(elapsed, 200 * dieValue);
            placeMarker(currentIndex, gridOriginX + pieceX, gridOriginY + pieceY, true);
        } else {
            int rowStride = 12 * 3;
            int columnOffset = unitState[currentIndex * 4 + 2] * 3;
            int ox = boardGrid[unitState[currentIndex * 4 + 1] * rowStride + columnOffset + 1];
            int oy = boardGrid[unitState[currentIndex * 4 + 1] * rowStride + columnOffset + 2];
            placeMarker(currentIndex, gridOriginX + ox, gridOriginY + oy, true);
        }
    }

    /**
     * Restarts the timer and sets scaleFactor to 240 divided by 1+1+2+4+8 = 16, which gives 15.
     */
    private static void initScale() {
        timerStart = currentTime;

        scaleFactor = 1;
        for (int i = 0; i < 4; i++)
            scaleFactor += 1 << i;
        scaleFactor = 240 / scaleFactor;
    }

    private static void drawCategoryName(int x, int y) {
        graphics.setColor(0xffffff);
        // questionCategory can be -1 after a joker, so only values below 6 are checked before indexing
        // strings 57 to 62.
        if (questionCategory < 6)
            drawText(0, strings[57 + questionCategory], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawSlotCaption(int x, int y) {
        graphics.setColor(0xffffff);
        if (questionCategory < 6)
            drawText(0, strings[57 + questionCategory], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawQuestionScreen() {
        clearScreen();
        drawPanel();
        drawCategoryIcon(20, 46);
        drawSlotCaption(68, 51);
        drawSoftKeys(44, 35);
    }

    private static void drawAnswerScreen() {
        if (questionShown) {
            drawQuestionScreen();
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
     * Reallocates every per-unit array with the current playerCount and clears the turn and
     * state-machine fields; existing array contents are discarded, not copied.
     */
    private static void resetLevelState() {
        stepPath = new int[12];
        unitState = new int[playerCount * 4];
        unitScores = new int[playerCount];
        unitLives = new int[playerCount];
        unitHits = new int[playerCount];
        unitTries = new int[playerCount];
        unitDone = new boolean[playerCount];
        unitJoker = new boolean[playerCount];
        turnNumber = 0;
        currentIndex = 0;
        panelPage = 0;
        chosenAnswer = 0;
        timerStart = 0;
        targetIndex = 0;
        dieValue = 0;
        hasNewItem = false;
        pendingState = -1;
        currentState = 0;
        deadline = 0;
        stateStart = 0;
        nextState = 0;
        lastInputTime = 0;
        keyHandled = false;
        rollsPlayed = 0;
        stopPlayer();
    }

    /**
     * Swaps resource set 3 for the level resources, then gives every unit 5 lives and clears its
     * hit and try counts before queueing state 2.
     */
    private static void loadLevel() {
        System.gc();
        unloadImageGroup(3);
        loadImageGroup(2);
        loadImageGroup(4);
        loadImageGroup(5);
        loadImageGroup(6);
        loadSoundBank(1);
        initScene();

        exitRequested = false;
        resetLevelState();
        // resetLevelState set turnNumber to 0, but turns are counted from 1 here.
        turnNumber = 1;
        currentIndex = 0;
        for (int i = 0; i < playerCount; i++) {
            unitState[i * 4] = i;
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
        unitState = null;
        unitScores = null;
        unitLives = null;
        unitHits = null;
        unitTries = null;
        unitDone = null;

        unloadImageGroup(2);
        unloadSoundBank(1);
        unloadImageGroup(4);
        unloadImageGroup(5);
        unloadImageGroup(6);
        loadImageGroup(3);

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
    private static void initGameSession() {
        spinnerTime = 0;
        spin = 0;
        buildSinTable();
        questionBase = loadShortBlock(0, 142, 24, null);
        boardGrid = loadShortBlock(0, 0xa6, 432, null);
        itemIconOffsets = loadShortBlock(0, 62, 24, null);
        playerNames = new String[6];
        moveCandidates = new int[20];
        pieceX = 0;
        pieceY = 0;
        pieceEndX = 0;
        pieceEndY = 0;
        pieceStartX = 0;
        pieceStartY = 0;
        candidateCount = 0;
        aliasCount = 0;
        stateQueued = false;
        pageLineOffset = 0;
        gridOriginX = 120;
        gridOriginY = 160;
        panelHasText = false;
        panelX = 0;
        panelY = 0;
        panelWidth = 0;
        panelHeight = 0;
        panelPadX = 0;
        panelPadY = 0;
        scaleFactor = 1;
        questionShown = false;
        categoryStage = new int[6];
        stageQuestionCount = new int[6];
        for (int i = 0; i < 6; i++) {
            categoryStage[i] = 0;
            stageQuestionCount[i] = 0;
        }
        questionCategory = 0;
        textIndex = 0;
        answerRotation = 0;
        pendingState = -1;
        currentState = 0;
        deadline = 0;
        stateStart = 0;
        nextState = 0;
        lastInputTime = 0;
        keyHandled = false;
        loadProgress();
        for (int i = 0; i < 6; i++)
            updateStage(i, true);
        saveProgress();
        loadImageGroup(3);
    }

    /**
     * Called once per frame: returns false on an exit request, otherwise promotes a pending state
     * whose deadline has passed and runs the entry actions of any requested state.
     */
    private static boolean stepGame() {
        keyHandled = false;
        if (exitRequested) {
            return false;
        }
        applyPendingState();
        // A nextState of 0 means no request, so state 0 is only ever reached through reset code,
        // never through enterState.
        if (nextState != 0) {
            enterState(nextState);
        }
        needsRepaint = true;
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
                if (rollsPlayed >= 10) {
                    queueState(19);
                    return;
                }
                setGridOrigin(60, 160);
                initScale();
                scheduleState(3000, 4);
                rollDie();
                return;
            case 4:
                showPanel(null, 1);
                scheduleState(1700, 5);
                return;
            case 5:
                targetIndex = 0;
                candidateCount = 0;
                buildMoveCandidates();
                updateCellStatus();
                computeStepPath();
                return;
            case 6:
                loadMoveEndpoints();
                unitState[currentIndex * 4 + 1] = moveCandidates[targetIndex * 2];
                unitState[currentIndex * 4 + 2] = moveCandidates[targetIndex * 2 + 1];
                timerStart = currentTime;

                // Movement time grows with the roll: a 4 schedules state 7 after 800 ms.
                scheduleState(200 * dieValue, 7);
                return;
            case 7:
                // Column 9 is a landing that asks no question, so play goes back to rolling in
                // state 3.
                if (unitState[currentIndex * 4 + 2] == 9) {
                    queueState(3);
                    return;
                }
                // Example: a roll of 3 gives (3 + 2) * 250 = 1250 ms before the question appears.
                int quarterSeconds = dieValue + 2;
                scheduleState(250 * quarterSeconds, 8);

                return;
            case 8:
                pickQuestion();
                playTrack(5, 1);
                if (isSolo) {
                    scheduleState(6000, 9);
                }
                rollsPlayed++;
                return;
            case 9:
            case 16:
                showChoices();
                if (isSolo) {
                    playTrack(4, 1);
                }
                timerStart = currentTime;
                statusText = strings[45];
                chosenAnswer = -1;
                if (isSolo) {
                    // In solo mode the player has 7 seconds to answer; state 10 then evaluates
                    // whatever chosenAnswer holds, and -1 counts as no answer.
                    scheduleState(7000, 10);
                }
                return;
            case 10:
                if (isSolo) {
                    stopIfCurrent(4);
                }

                pageLineOffset = 0;
                if (chosenAnswer == -1) {
                    statusText = strings[45];
                    playTrack(6, 1);
                } else if (isAnswerCorrect()) {
                    scoreCorrectAnswer();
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
                String scoreText = strings[40] + ' ' + unitScores[currentIndex];
                showDialog(strings[53], (7 - unitLives[currentIndex]) + "\n\n" + scoreText, 0);
                return;
            case 15:
                pickQuestion();

                scheduleState(6000, 16);

                return;
            case 17:
                playTrack(2, 1);
                if (isSolo) {
                    if (unitJoker[currentIndex]) {
                        // The low six bits of the mask are the collected categories; unless all
                        // six are set, the panel reports how many were answered.
                        if ((unitState[currentIndex * 4 + 3] & 0x3f) != 63) {
                            int answeredCount = 0;
                            int mask = unitState[currentIndex * 4 + 3];
                            // Counts the set bits among the low six: a mask of binary 101101 gives
                            // 4.
                            for (int i = 0; i < 6; i++) {
                                if ((mask & 1) == 1) {
                                    answeredCount++;
                                }
                                mask >>= 1;
                            }
                            String resultText = replacePlaceholder(strings[50], new StringBuffer().append(answeredCount).toString(), 1);
                            resultText = replacePlaceholder(resultText, new StringBuffer().append(unitScores[currentIndex]).toString(), 2);
                            showPanel(resultText, 0);
                        } else {
                            unitScores[currentIndex] += 50000;
                            showDialog(strings[49], new StringBuffer().append(unitScores[currentIndex]).toString(), 0);
                        }
                    } else {
                        showDialog(strings[48], new StringBuffer().append(unitScores[currentIndex]).toString(), 0);
                    }
                } else {
                    // This hit-rate division assumes the unit has at least one try.
                    int hitRate = unitHits[currentIndex] * 100 / unitTries[currentIndex];
                    if (playerCount == 1) {
                        showDialog(strings[51], new StringBuffer().append(hitRate).toString(), 0);
                    } else {
                        showDialog(playerNames[currentIndex] + ' ' + strings[52], new StringBuffer().append(hitRate).toString(), 0);
                    }
                }
                unitDone[currentIndex] = true;
                // In team mode one finish ends the game for every unit, while in solo mode only
                // the current unit is retired.
                if (!isSolo) {
                    for (int i = 0; i < playerCount; i++) {
                        unitDone[i] = true;
                    }
                }
                return;
            case 18:
                // A qualifying score first shows the name-entry dialog; otherwise play goes
                // straight on to the next unit or the standings.
                if (isHighScoreEntry()) {
                    showDialog(strings[54], playerNames[currentIndex], 0);
                    return;
                }
                finishRound();
                return;
            case 19:
                if (playerCount > 1) {
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < playerCount; i++) {
                        buf.append("\u0014" + (i + 1) + ". ");
                        buf.append(playerNames[i]);
                        if (isSolo) {
                            buf.append(" " + unitScores[i]);
                        } else {
                            int hitRate;
                            if (unitTries[i] == 0) {
                                hitRate = 0;
                            } else {
                                hitRate = unitHits[i] * 100 / unitTries[i];
                            }
                            buf.append("\u0015 " + hitRate);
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
        if (unitState[currentIndex * 4 + 2] == 6 || isSolo) {
            if ((unitState[currentIndex * 4 + 3] & (1 << questionCategory)) == 0) {
                hasNewItem = true;
                unitState[currentIndex * 4 + 3] |= 1 << questionCategory;
            }
        }
    }

    private static void scoreCorrectAnswer() {
        if (isSolo) {
            // Faster answers pay more: answering 3500 ms into the 7000 ms window gives 1000 + 4000
            // - 2000 = 3000 points, doubled to 6000 in joker mode or on column 6.
            int points = 1000 + (4000 - (int) ((currentTime - timerStart) * 4000L / 7000L));
            if (unitJoker[currentIndex] || (unitState[currentIndex * 4 + 2] == 6)) {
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
                if (isAnswerCorrect()) {
                    if ((unitState[currentIndex * 4 + 3] & 0x3f) == 63) {
                        unitJoker[currentIndex] = true;
                        // Each remaining life is worth 5000 on becoming a joker; the mask is
                        // cleared and questionCategory set to -1 so that joker questions then run through
                        // the categories in order starting at 0.
                        unitScores[currentIndex] += unitLives[currentIndex] * 5000;
                        statusText = unitLives[currentIndex] + " x 5000";
                        queueState(12);
                        questionCategory = -1;
                        unitState[currentIndex * 4 + 3] = 0;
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
            if (isAnswerCorrect()) {
                unitHits[currentIndex]++;
                if ((unitState[currentIndex * 4 + 2] == 0)
                        && ((unitState[currentIndex * 4 + 3] & 0x3f) == 63)) {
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
            for (int i = 0; i < playerCount; i++) {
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
            if (currentIndex < (playerCount - 1)) {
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
        dieValue = 1 + (nextRandom() % 6);
    }

    /**
     * Tries to insert the score into table 1 (solo points) or table 0 (hit percentage); an index
     * of 0 or more means it made the list.
     */
    private static boolean isHighScoreEntry() {
        int rank;
        if (isSolo) {
            rank = insertScore(1, playerNames[currentIndex], unitScores[currentIndex], 0, 0, null);
            if (rank > -1) {
                return true;
            }
        } else {
            int hitRate = unitHits[currentIndex] * 100 / unitTries[currentIndex];
            rank = insertScore(0, playerNames[currentIndex], hitRate, 0, 0, null);
            if (rank > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both bonus kinds shrink linearly with level: level 3 gives 56 for type 0 and 70000 for type
     * 1, and any other type gives 0.
     */
    private static int defaultScoreValue(int type, int level) {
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

    private static String defaultScoreName() {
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
                    categoryStage[i] = bin.read();
                    stageQuestionCount[i] = bin.read();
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
            bout.write(categoryStage[i]);
            bout.write(stageQuestionCount[i]);
        }
        try {
            writeRecord("TRC_Q", bout.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Unloads the category's current string block when not silent, advances its stage (values
     * above 0 are reset to 0) and loads the new block; when not silent it also zeroes the
     * category's counter.
     */
    private static void updateStage(int category, boolean silent) {
        if (!silent) {
            clearStrings(questionBase[(category + categoryStage[category]) * 2]);
        }
        categoryStage[category]++;
        if (categoryStage[category] > 0) {
            categoryStage[category] = 0;
        }
        loadStrings(questionBase[(category + categoryStage[category]) * 2]);
        if (!silent) {
            stageQuestionCount[category] = 0;
            saveProgress();
        }
    }

    /**
     * Chooses the question category (in order for a joker, at random on column 0, otherwise from
     * the cell's board entry), counts one more question in it and derives textIndex from the stage
     * base plus four strings per question.
     */
    private static void pickQuestion() {
        hasNewItem = false;
        panelPage = 0;
        if (unitJoker[currentIndex]) {
            questionCategory++;
        } else if (unitState[currentIndex * 4 + 2] == 0) {
            questionCategory = nextRandom() % 6;
        } else {
            questionCategory = boardGrid[unitState[currentIndex * 4 + 1] * 12 * 3 + unitState[currentIndex * 4 + 2] * 3];
        }
        stageQuestionCount[questionCategory]++;
        if (stageQuestionCount[questionCategory] > 9) {
            updateStage(questionCategory, false);
        }
        int stage = categoryStage[questionCategory];
        // Example: with a stage base B and a count of 3, the prompt is strings[B + 12] and its
        // answers are B + 13 to B + 15.
        textIndex = questionBase[(questionCategory + stage) * 2 + 1] + stageQuestionCount[questionCategory] * 4;
        showQuestion();
        answerRotation = nextRandom() % 3;
    }

    private static void showQuestion() {
        showPanel("\u0014" + strings[textIndex], 2);
    }

    /**
     * Position p shows answer offset (answerRotation + p) % 3, so with answerRotation 1 the three lines
     * show offsets 1, 2 and 0.
     */
    private static void showChoices() {
        questionShown = false;
        panelPage = 0;
        showPanel("\u00141. " + strings[textIndex + 1 + (answerRotation) % 3]
                + "\n\u00142. " + strings[textIndex + 1 + (answerRotation + 1) % 3]
                + "\n\u00143. " + strings[textIndex + 1 + (answerRotation + 2) % 3],
                3);
        currentParagraph = 0;
        highlightColor = 0x9be200;
    }

    /**
     * The correct answer is always offset 0, which sits at the position p where (p + answerRotation)
     * % 3 == 0; with answerRotation 1 that is p = 2, matching the listing in showChoices.
     */
    private static boolean isAnswerCorrect() {
        if ((chosenAnswer == -1) || ((chosenAnswer + (answerRotation)) % 3 != 0)) {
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
            drawImage(9 + i, ringOffsets[i * 2] + 25 + (offsetX - 120), ringOffsets[i * 2 + 1] + offsetY + 1, 36, 0);
        }
        if (showLabel) {
            drawImage(8, offsetX, offsetY + 24 + 12 + 2, 17, 0);
        }
    }

    private static void initSplash() {
        splashTime = 0;
        ringOffsets = loadShortBlock(0, 86, 56, null);
        buildSinTable();
        initSplashScene();
        playTrack(0, 1);
    }

    /**
     * Bounds value to the range low to high; the arguments are ordered low, high, value.
     */
    private static int clamp(int low, int high, int value) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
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
        // The white fill runs only during the still images; from 3070 ms on renderSplashModel is drawn
        // first instead.
        if (splashTime < 3070) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, SW, SH);
        }

        if (splashTime < 920) {
            drawImage(2, 120, 160, 3, 0);
        } else if (splashTime < 1820) {
            drawImage(3, 120, 160, 3, 0);
        } else if (splashTime >= 3070) {
            renderSplashModel();
            // The title slide starts 3800 ms into the ring phase (6870 ms overall) and covers 36
            // pixels over 1200 ms, clipped to the band from y 160 to 196.
            int slide = interpolate(0, 36, clamp(0, 1200, splashTime - 3070 - 5000 + 1200), 1200);

            setClipRect(0, 160, SW, 36);
            drawImage(8, 120, 124 + slide, 17, 0);
            setClipRect(0, 0, SW, SH);

            // Ring flight lasts 5000 ms: at t = 0 each ring sits on its sine orbit, and at t =
            // 5000 it rests at its ringOffsets position.
            int t = clamp(0, 5000, splashTime - 3070);

            for (int i = 13; i >= 0; i--) {
                // The sine table is indexed in degrees modulo 360, and the shift by 6 scales its
                // values down to a pixel radius; the +90 turns the x term into a cosine.
                int x0 = 120 + (sineTable[(150 + i * 26 + (splashTime >> 4) + 90) % 360] >> 6);
                int y0 = 160 + (sineTable[(150 + i * 20 + (splashTime >> 4)) % 360] >> 6);
                drawImage(9 + i, 25 + interpolate(x0, ringOffsets[i * 2], t, 5000),
                        124 + interpolate(y0, ringOffsets[i * 2 + 1], t, 5000), 36, 0);
            }
        } else {
            drawImage(4, 120, 160, 3, 0);
        }
        // Time advances by the frame delta after drawing, so the first frame always shows the
        // first image.
        splashTime += frameStep;
    }

    /**
     * Calls waitForPaint at most once every 100 ms of elapsed time: for example, with spinnerTime
     * at 5000 it fires at 5101.
     */
    private static void tickSpinner() {
        // If the clock has moved behind the last mark, the mark is set 1000 ms behind the clock so
        // that the next check fires at once.
        if (spinnerTime > smoothTime) {
            spinnerTime = smoothTime - 1000;
        }
        if ((smoothTime - spinnerTime) > 100) {
            waitForPaint();
            spinnerTime = smoothTime;
        }
    }

    /*
     * A full-screen game canvas whose drawing, input and score helpers all share static state. The
     * constructor that takes a GameMidlet records itself in instance and creates a thread bound to its run
     * method. drawSpinnerBackground draws nothing until buildSinTable has filled sineTable. Each call
     * to drawSpinnerBackground also advances the animation by one sector.
     */

    private static void drawSpinnerBackground() {
        int[] shiftX = new int[6];
        shiftX[0] = -2;
        shiftX[2] = 2;
        shiftX[3] = 2;
        shiftX[5] = -2;
        int[] shiftY = new int[]{1, 2, 1, -1, -2, -1};

        // Without a built table the whole background, including the label, is skipped.
        if (sineTable == null) return;

        graphics.setColor(0xE2E2E2);
        graphics.fillRect(0, 0, SW, SH);

        // The darker sector is the one where (i + spin) % 6 is 0, so it moves back one sector per
        // frame: spin 0 darkens i 0, and spin 1 darkens i 5 (arc 300 to 360 degrees).
        for (int i = 0; i < 6; i++) {
            int j = i + spin;
            int dy = -shiftY[i];
            int dx = -shiftX[i];

            graphics.setColor(j % 6 == 0 ? 0x9A9A9A : 0xADADAD);
            graphics.fillArc(75 + dx, 115 + dy, 90, 90, i * 60, 60);
        }

        graphics.setColor(0x373737);
        // The label is drawn twice, one pixel apart, with the darker pass first as a shadow.
        drawText(FONT_MENU, strings[19], SW / 2 - 1, 212, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0x9E9E9E);
        drawText(FONT_MENU, strings[19], SW / 2, 211, Graphics.HCENTER | Graphics.TOP);

        spin++;
    }

    private static void handleCode(int code) {
        if (code == 23) {
            isSolo = true;
        } else if (code == 22) {
            isSolo = false;
        }
        // Codes 23 and 22 both push menu 21 only after isSolo has been set or cleared.
        if (code == 23 || code == 22) {
            pushMenu(21);
        }
        if (code == 33) {
            leaveMenu = true;
        }
        // leaveMenu is set before requestExit runs.
        if (code == 12) {
            leaveMenu = true;
            requestExit();
        }
        if (code == 11) {
            leaveMenu = true;
        }
    }

    private static void drawMenuScreen() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, SW, SH);

        if (levelLoaded) {
            graphics.setColor(0x000000);
            drawText(FONT_BODY, strings[titleIndex], SW / 2, 44, Graphics.HCENTER | Graphics.TOP);
        }

        // When autoKeyEnabled is true and levelLoaded is false, only the white fill is drawn. A zero count at
        // menuDepth shows a ring instead of the titleIndex text.
        if (!levelLoaded && !autoKeyEnabled) {
            if (menuStack[menuDepth] == 0) {
                drawRing(SW / 2, 5, true);
            } else {
                graphics.setColor(0x000000);
                drawText(FONT_BODY, strings[titleIndex], SW / 2, 44, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private static void setScreenState(int state) {
        // Only the change from state 0 to 18 swaps tracks; the new state is stored in every case.
        if (state == 18 && lastMenuShown == 0) {
            stopIfCurrent(0);
            playTrack(1, 1);
        }
        lastMenuShown = state;
    }

    private static String buildScoreText(int boardId) {
        // Any value other than 0 or 1 returns null without loading scores.
        if (boardId != 0 && boardId != 1) return null;
        loadScores(boardId);

        StringBuffer sb = new StringBuffer();
        // Each of the ten rows prints entry i + 10 before the dot and entry i after the 0x15
        // character; with boardId 0 the value ends in "%".
        for (int i = 0; i < 10; i++) {
            sb.append((char) 0x14)
                    .append(scoreValues[i + 10])
                    .append(". ")
                    .append(highScoreNames[i])
                    .append((char) 0x15)
                    .append(scoreValues[i]);
            if (boardId == 0) sb.append("%");
            sb.append("\n");
        }
        return sb.toString();
    }

    // Fixed-point sine table: a cosine recurrence over one-degree steps, shifted by 270 degrees.
    private static void buildSinTable() {
        if (sineTable != null) return;

        int[] cosines = new int[360];
        // Values are scaled by 2^30, and each new one is 2·cos(1°)·c[n] − c[n−1]; shifting right
        // by 14 leaves a scale of 65536.
        long r0 = 1073741824L;
        long r1 = 1073578287L;

        cosines[0] = (int) (r0 >> 14);
        cosines[1] = (int) (r1 >> 14);
        for (int i = 2; i < 90; i++) {
            final long next = (r1 * 2147156574L >> 30) - r0;
            cosines[i] = (int) (next >> 14);
            r0 = r1;
            r1 = next;
        }
        cosines[90] = 0;
        // Cosine is odd about 90 degrees, so cosines[91] = −cosines[89].
        for (int i = 89; i > 0; i--) {
            cosines[90 + i] = -cosines[90 - i];
        }
        cosines[180] = -65536;
        // The second half mirrors about 180 degrees, so cosines[181] = cosines[179].
        for (int i = 179; i > 0; i--) {
            cosines[180 + i] = cosines[180 - i];
        }

        sineTable = new short[360];
        for (int i = 0; i < 360; i++) {
            // Reading 270 degrees ahead turns cosine into sine, and the shift by 2 scales 65536 to
            // 16384 to fit a short: entry 90 takes cosines[0], giving 16384.
            sineTable[i] = (short) (cosines[(i + 270) % 360] >> 2);
        }
    }

    public GameScreen() {
        // Leaves every static field unchanged.
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        thread = new Thread(this);
    }

    /*
     * Draws the game's menus, soft-key labels and word-wrapped text pages on a MIDP game canvas,
     * adjusts the volume setting, and keeps top-ten score tables per board in persistent records. The
     * methods share their state through static fields. layoutText splits a string into lineText,
     * lineAnchors and page counts, and drawTextLines and paintMenu then read those fields. Because of
     * this, a layout must finish before drawing, and textReady guards that order. The score methods
     * keep one board's table in scoreValues and highScoreNames, keyed by cachedScoreBoard. They reload when a
     * different board is asked for and write the table back after every change. buildScoreString emits
     * the same control characters that layoutText turns into left and right columns.
     */

    /**
     * Labels are string indices, and -1 leaves that side empty. The left label is anchored
     * top-left at x 3 and the right one top-right at x 237. y is chosen so the text's bottom meets
     * the last pixel row of the 320-high screen.
     */
    private static void drawSoftKeys(int leftId, int rightId) {
        if (showLoadingText) {
            return; // Don't draw labels while loading is showing
        }
        outlineColor = 0;
        graphics.setColor(11908533);
        if (leftId != -1) {
            drawText(FONT_MENU, strings[leftId], 3, 319 - getFontHeight(FONT_MENU), 20);
        }
        if (rightId != -1) {
            drawText(FONT_MENU, strings[rightId], 237, 319 - getFontHeight(FONT_MENU), 24);
        }
    }

    /**
     * Centres the current menu's title string, titleIndex, at x 120 in font 1.
     */
    private static void drawTitle() {
        outlineColor = 0;
        graphics.setColor(0);
        drawText(FONT_BODY, strings[titleIndex], SW / 2, 44, 17);
    }

    /**
     * Chooses one of three screens: a paged text view once popupOpen is set, a splash with one
     * soft key while autoKeyEnabled is set, or otherwise the menu for the current depth. The menu
     * body depends on menuType: 0 is an option list, 1 a scrolling text box and 3 an editable name
     * list.
     */
    private static void paintMenu() {
        setClipRect(0, 0, SW, SH);

        if (popupOpen) {
            drawMenuScreen();
            outlineColor = 0;

            graphics.setColor(6645093);
            // Each page holds linesPerPage lines, so page popupPage starts at that multiple.
            drawTextLines(0, 15, 88, popupPage * linesPerPage);

            boolean topFlag = false;
            // The arrows appear only when an earlier or a later page exists.
            if (popupPage > 0) {
                topFlag = true;
            }
            boolean bottomFlag = false;
            if (popupPage < (pageCount - 1)) {
                bottomFlag = true;
            }

            drawArrows(topFlag, bottomFlag);
            drawSoftKeys(2, 3);
            return;
        }

        if (autoKeyEnabled) {
            drawSplash(); // Splash screen
            drawSoftKeys(65, -1);
            return;
        }
        canSleep = true;

        // A true return means the hook has drawn this screen itself, so nothing more is painted.
        if (drawSpecialMenu(menuStack[menuDepth])) { // Hook to allow override of menu drawing in game engine
            return;
        }

        // The first-run screen is a white background with a full-width bar at highlightY whose
        // shade alternates with blinkState.
        if (firstRun) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SW, SH);
            int barY = highlightY;
            graphics.setColor(4473924);
            if (blinkState) {
                graphics.setColor(11184810);
            }
            graphics.fillRect(0, barY, SW, getFontHeight(0));
            drawTitle();
        } else {
            drawMenuScreen(); // Menus for in-game or back-panel selections
        }
        int y = 88;
        int leftSoftkey = -1;
        boolean topFlag = false;
        boolean bottomFlag = false;

        // The right soft key is 6 inside a submenu; at the top level it is 9 when levelLoaded and 8
        // otherwise.
        int rightSoftkey = menuDepth > 0 ? 6 : (levelLoaded ? 9 : 8);

        switch (menuType) {
            case 0: // Option list
                for (int i = scrollBase; i < entryCount && i - scrollBase < visibleRows; ++i) {
                    int base = rowEntries[i] * 4;

                    int itemType = headerShorts[398 + base];
                    int param = headerShorts[398 + base + 1];
                    int disabled = headerShorts[398 + base + 2];
                    int textId = headerShorts[398 + base + 3];
                    String text = strings[textId];
                    int color = 6645093;
                    // A toggle row shows string 10 or 11, depending on whether the setting byte
                    // named by param equals 1.
                    if (itemType == 4) {
                        text += " : " + (options[param] == 1 ? strings[10] : strings[11]);
                    }
                    if (itemType == 6) {
                        text += " : " + blankText();
                    }
                    int labelX = 120;
                    if (itemType == 5) {
                        // Label and volume bar are centred together
                        text += " : ";
                        int labelWidth = textWidth(0, text);
                        // Example: for a label 80 pixels wide, barStartX is 120 - 70 + 80 = 130
                        // and labelX is 90. The centred label then spans 50 to 130 and the 60-pixel
                        // bar spans 130 to 190, so the pair is centred on 120.
                        int barStartX = 120 - ((labelWidth + getBarWidth()) >> 1) + labelWidth;
                        labelX = barStartX - (labelWidth >> 1);
                        // Param 0 reads the volume byte at index 2; any other param reads its own
                        // setting byte.
                        if (param == 0) {
                            drawVolumeBar(barStartX, y, getBarWidth(), getFontHeight(0), options[2]);
                        } else {
                            drawVolumeBar(barStartX, y, getBarWidth(), getFontHeight(0), options[param]);
                        }
                    }
                    // A disabled row keeps its grey colour even when selected, and it sets no left
                    // soft key.
                    if (disabled == 1) {
                        color = 9408399;
                    } else if (i == selectedIndex) {
                        color = 10215936;
                        if (itemType == 4) {
                            leftSoftkey = 7;
                        } else if (itemType == 5) {
                            if (param == 0) {
                                // Chooses string 10 or 11 depending on whether the level is
                                // non-zero.
                                leftSoftkey = (options[2] != 0 ? 1 : 0) + 10;
                            } else {
                                leftSoftkey = (options[param] != 0 ? 1 : 0) + 10;
                            }
                        } else {
                            leftSoftkey = 5;
                        }
                    }
                    outlineColor = 0;
                    graphics.setColor(color);
                    drawText(0, text, labelX, y, 17);
                    // The side arrows are spaced by the width of the label plus its value text,
                    // plus the bar width for volume rows (1 otherwise), plus 5 pixels of padding.
                    if ((itemType == 5 || itemType == 6) && i == selectedIndex) {
                        drawSideArrows(true, true,
                                textWidth(0, strings[textId] + (itemType == 5 ? " : " : (itemType == 6 ? " : " + blankText() : "")))
                                        + (itemType == 5 ? getBarWidth() : 1) + 2 + 3, y);
                    }

                    y += getFontHeight(0);
                }

                if (scrollBase > 0) {
                    topFlag = true;
                }
                // The bottom arrow shows while rows remain below the last visible one.
                if (scrollBase < entryCount - visibleRows) {
                    bottomFlag = true;
                }

                drawArrows(topFlag, bottomFlag);

                // The first-run screen offers only soft key 6, on the left.
                if (firstRun) {
                    leftSoftkey = 6;
                    rightSoftkey = -1;
                }
                drawSoftKeys(leftSoftkey, rightSoftkey);

                break;
            case 1: // Scrolling text box
                graphics.setColor(6645093);
                drawTextLines(0, 15, 88, scrollPosition);
                if (scrollPosition > 0) {
                    topFlag = true;
                }
                // maxTopLine is negative for text shorter than a page, and that hides the down arrow.
                if (scrollPosition < maxTopLine) {
                    bottomFlag = true;
                }
                drawArrows(topFlag, bottomFlag);

                drawSoftKeys(-1, rightSoftkey);
                break;
            case 3: // Editable name list
                y = 88;

                int firstSlot = scrollStart;

                // scrollStart values -2 and -1 bring two header rows into view above the names. The
                // first shows the first row's title and the second shows string 75 with its
                // placeholder replaced by playerCount.
                if (scrollStart == -2) {
                    if (cursorIndex == -2) {
                        graphics.setColor(10215936);
                    } else {
                        graphics.setColor(6645093);
                    }
                    drawText(0, strings[headerShorts[398 + (rowEntries[0] * 4 + 3)]], 120, 88, 17);
                    y = 88 + getFontHeight(0);
                    // Each header drawn moves the name index up, so that the names still start
                    // from slot 0.
                    firstSlot++;
                }
                if (scrollStart <= -1) {
                    if (cursorIndex == -1) {
                        graphics.setColor(10215936);
                    } else {
                        graphics.setColor(6645093);
                    }
                    drawText(0, replacePlaceholder(strings[75], "" + playerCount, 1), 120, y, 17);
                    y += getFontHeight(0);
                    firstSlot++;
                }
                if (firstSlot < 0) {
                    firstSlot = 0;
                }
                // limit counts from scrollStart, so any visible headers take rows away from the
                // names.
                final int limit = scrollStart + editScrollMax;

                // The loop stops at maxPlayers slots, at the window size, or when the next row
                // would reach the soft-key line.
                for (int i = firstSlot; i < maxPlayers && i < limit && y < 319 - getFontHeight(0); y += getFontHeight(0), i++) {
                    // Slots at or past playerCount are empty and show a dashed placeholder.
                    String text = i < playerCount ? playerNames[i] : null;
                    // In edit mode 2 the cursor row shows a trailing underscore as a caret.
                    if (editMode == 2 && i == cursorIndex) {
                        text += '_';
                    } else if (text == null) {
                        text = "--------";
                    }

                    if (i == cursorIndex) {
                        graphics.setColor(10215936);
                    } else {
                        graphics.setColor(6645093);
                    }
                    drawText(0, text, 120, y, 17);
                }

                leftSoftkey = 85;
                // Edit mode 1 replaces both soft keys: the left one is 5 on the title header and 7
                // elsewhere.
                if (editMode == 1) {
                    leftSoftkey = cursorIndex == -2 ? 5 : 7;
                }
                int editRightSoftkey = editMode == 1 ? 6 : 86;
                drawArrows(true, true);
                drawSoftKeys(leftSoftkey, editRightSoftkey);
                break;
            default:
                break;
        }

        if (!firstRun) {
            drawBlinkingText();
        }
    }

    /**
     * Only option 0, the volume, is handled; any other option returns with nothing changed. A
     * direction of 100 toggles, a positive direction steps up, and zero or a negative direction
     * steps down.
     */
    private static void adjustSetting(int option, int direction) {
        if (option == 0) {
            // Volume steps by 8 between 0 and 64, wrapping around; 100 toggles it on or off
            if (direction == 100) {
                if (options[2] > 0) {
                    options[2] = 0;
                } else {
                    options[2] = 64;
                }
            } else if (direction > 0) {
                // The level wraps around: from 64, adding 8 gives 72, which resets to 0. From 0,
                // subtracting 8 gives -8, which becomes 64.
                if ((options[2] += 8) > 64) {
                    options[2] = 0;
                }
            } else if ((options[2] -= 8) < 0) {
                options[2] = 64;
            }
            // The on/off byte follows the level, so a volume of zero reads as sound off.
            if (options[2] == 0) {
                options[0] = 0;
            } else {
                options[0] = 1;
            }
            setVolume(options[2]);
            return;
        }
    }

    private static int getBarWidth() {
        return 60;
    }

    /**
     * The width is split in 8.8 fixed point: 60 pixels gives (60<<8)/8 = 1920, so each segment is
     * 7 pixels apart and drawn 6 wide. Segment i is dark when level*8/64 is greater than i, so level
     * 40 darkens segments 0 to 4 and level 64 darkens all eight. The bar is inset one pixel at top
     * and bottom.
     */
    private static void drawVolumeBar(int x, int y, int width, int height, int level) {
        // The volume bar consists of 8 filled and unfilled parts
        int spacing = (width << 8) / 8;
        for (int i = 0; i < 8; ++i) {
            if (level * 8 >> 6 > i) {
                graphics.setColor(9408399);
            } else {
                graphics.setColor(14540253);
            }
            graphics.fillRect(x + i * (spacing >> 8), y + 1, (spacing >> 8) - 1, height - 2);
        }
    }

    /**
     * Returns the 0-based row the score took, or -1 when it falls below all ten rows or when a row
     * above it already carries the same non-zero date id. A date of 0 means no id, and such a
     * score always pushes row 9 out. With a non-zero date, a lower row with that id is removed by
     * shifting only the rows in between, so the bottom row survives.
     */
    private static int insertScore(int boardId, String authorId, int score, int secsPassed, int date, String elapsedTimeStr) {
        if (cachedScoreBoard != boardId || scoreValues == null) {
            loadScores(boardId);
        }
        int place = -1;

        for (int i = 0; i < 10; ++i) {
            // New high scores go below existing tied scores
            if (score > scoreValues[i]) {
                if (0 == date) {
                    // Moves rows i to 8 down by one in all five int columns and both string
                    // columns; row 9 is dropped.
                    for (int j = 8; j >= i; --j) {
                        // copy columns down one space so values can be inserted
                        for (int k = 0; k < 5; k++) {
                            scoreValues[j + 1 + 10 * k] = scoreValues[j + 10 * k];
                        }
                        for (int k = 0; k < 2; k++) {
                            highScoreNames[j + 1 + 10 * k] = highScoreNames[j + 10 * k];
                        }
                    }
                } else {
                    int duplicate = -1;
                    // Searches all ten rows; if the id appears more than once, the last match is
                    // used.
                    for (int j = 0; j < 10; ++j) {
                        if (scoreValues[40 + j] == date) {
                            duplicate = j;
                        }
                    }
                    if (duplicate == -1) {
                        for (int j = 8; j >= i; --j) {
                            for (int k = 0; k < 5; k++) {
                                scoreValues[j + 1 + 10 * k] = scoreValues[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                highScoreNames[j + 1 + 10 * k] = highScoreNames[j + 10 * k];
                            }
                        }
                    } else if (duplicate >= i) {
                        // Found duplicate to replace
                        if (duplicate > i) {
                            for (int j = duplicate - 1; j >= i; --j) {
                                for (int k = 0; k < 5; k++) {
                                    scoreValues[j + 1 + 10 * k] = scoreValues[j + 10 * k];
                                }
                                for (int k = 0; k < 2; k++) {
                                    highScoreNames[j + 1 + 10 * k] = highScoreNames[j + 10 * k];
                                }
                            }
                        }
                    } else {
                        // An entry with the same id already ranks higher, so the new score is not
                        // stored.
                        break;
                    }
                }
                scoreValues[i] = score;
                // This rank is temporary; the loop below rewrites every rank.
                scoreValues[i + 10] = i;
                scoreValues[i + 20] = secsPassed;
                scoreValues[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                scoreValues[i + 40] = date;
                highScoreNames[i] = authorId;
                highScoreNames[i + 10] = (null == elapsedTimeStr) ? "" : elapsedTimeStr;
                place = i;
                break;
            }
        }
        if (place < 0) {
            return -1; // Score not in top 10
        }

        // Recompute ranks; ties with an id share the rank of the first tied entry
        int rankPlace = 1;
        int lastScore = -1;
        for (int i = 0; i < 10; ++i) {
            if (scoreValues[i] == lastScore && scoreValues[i + 40] != 0) {
                scoreValues[i + 10] = rankPlace;
            } else {
                scoreValues[i + 10] = i + 1;
                rankPlace = i + 1;
                lastScore = scoreValues[i];
            }
        }

        saveScores();
        return place;
    }

    /**
     * Reads the record named "420" plus the board id as 50 ints followed by 20 UTF strings, the
     * same order saveScores writes. Returns true whenever a record was found. Otherwise the board
     * is filled with defaults and saved, and the method returns false.
     */
    private static boolean loadScores(int boardId) {
        if (null == scoreValues) {
            scoreValues = new int[50];
            highScoreNames = new String[20];
        }
        cachedScoreBoard = boardId; // Retain the current board ID, to trigger reload when board changes
        byte[] data;

        if ((data = readRecord("420" + cachedScoreBoard)) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);

                for (int x = 0; x < scoreValues.length; ++x) {
                    scoreValues[x] = dataIn.readInt();
                }

                for (int x = 0; x < highScoreNames.length; ++x) {
                    highScoreNames[x] = dataIn.readUTF();
                }

                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {
            }
            return true;
        }
        resetScoreSlot(boardId);
        return false;
    }

    /**
     * Writes the cached board under the record name loadScores reads. Returns false when no board
     * is cached (cachedScoreBoard below 0), when a stream call throws, or when writeRecord reports
     * failure.
     */
    private static boolean saveScores() {
        if (cachedScoreBoard < 0) {
            return false;
        }

        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            for (int x = 0; x < scoreValues.length; ++x) {
                dataOut.writeInt(scoreValues[x]);
            }

            for (int x = 0; x < highScoreNames.length; ++x) {
                dataOut.writeUTF(highScoreNames[x]);
            }

            byte[] data = byteOut.toByteArray();

            byteOut = null;
            dataOut = null;

            return writeRecord("420" + cachedScoreBoard, data);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * resetScoreSlot moves cachedScoreBoard to each board it resets, so cachedScoreBoard is left on the last
     * board, whose table scoreValues then holds.
     */
    private static void resetAllScores() {
        for (int i = 0; i < 2; ++i) {
            resetScoreSlot(i);
        }
    }

    /**
     * Fills ranks 1 to 10 and default scores from defaultScoreValue, clears the ids and elapsed text, and
     * stamps the current time. It then saves so the defaults persist.
     */
    private static void resetScoreSlot(int boardId) {
        if (null == scoreValues) {
            scoreValues = new int[50];
            highScoreNames = new String[20];
        }
        cachedScoreBoard = boardId; // Retain the current board ID, to trigger reload when board changes

        for (int n = 0; n < 10; ++n) {
            scoreValues[n + 10] = n + 1;
            scoreValues[n] = defaultScoreValue(boardId, n); // Default high score
            scoreValues[n + 20] = getDefaultValue();
            highScoreNames[n] = defaultScoreName();
            scoreValues[n + 40] = 0;
            scoreValues[n + 30] = (int) (System.currentTimeMillis() / 1000L);
            highScoreNames[n + 10] = "";
        }

        saveScores();
    }

    private static String buildScoreString(int boardId) {
        // Reload only if the highscores are out-of-date
        if (cachedScoreBoard != boardId) {
            loadScores(boardId);
        }
        StringBuffer sb = new StringBuffer();

        for (int n = 0; n < 10; ++n) {
            sb.append('\u0014');
            sb.append(scoreValues[n + 10]);
            sb.append(' ');
            sb.append(highScoreNames[n]);
            sb.append('\u0015');
            sb.append(scoreValues[n]);
        }
        return sb.toString();
    }

    /**
     * Word-wraps src to a box width pixels wide and height pixels tall. It fills lineText,
     * lineSubText, lineAnchors and lineParagraphs for each line, and sets lineCount, linesPerPage,
     * pageCount and maxTopLine. Pass storeArgs as true to store the arguments in storedFont, storedText,
     * storedWidth and storedHeight. startChar is the index just before the current line's first
     * character, and lastSpace is the last break point on that line.
     */
    private static void layoutText(int font, String src, int width, int height, boolean storeArgs) {
        if (storeArgs) {
            storedFont = font;
            storedText = src;
            storedWidth = width;
            storedHeight = height;
        }
        int pos = 0;
        int startChar = -1;
        int lastSpace = -1;
        int defaultFormat = 17;

        // Clears the old lines so their strings are no longer referenced before the gc call.
        for (int k = 0; k < 100; ++k) {
            lineText[k] = null;
            lineSubText[k] = null;
        }

        System.gc();
        wrapWidth = width;

        // Example: a 200-pixel-high box with 16-pixel lines gives 12 lines per page.
        linesPerPage = height / getFontHeight(font);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String leftColumn = null;
        int splitPos = -1;
        boolean visible = false;

        currentParagraph = -1;
        int paragraphs = 0;
        int lastRedraw = (int) System.currentTimeMillis();

        textReady = false;

        // The line arrays hold 100 lines; text past the hundredth line is not laid out.
        for (; pos < src.length() && lineCount < 100; ++pos) {
            // Keep the screen refreshed during long layouts
            if ((!levelLoaded || !inGame && levelLoaded) && (int) (System.currentTimeMillis() - lastRedraw) > 250) {
                showLoadingBox();
                lastRedraw = (int) System.currentTimeMillis();
            }

            boolean newLine = true;
            boolean hyphenate = false;
            int breakPos = pos;
            int style = -1;
            char ch;

            // A newline leaves newLine true, so the line ends here and the newline itself is not
            // copied.
            if ((ch = src.charAt(pos)) == '\n') {
                ++paragraphs;
            } else if (ch == '\u0014') {
                style = 20;
            } else if (ch == '\u0016') {
                style = 17;
            } else if (ch == '\u0015') {
                if (defaultFormat == 20 && splitPos < 0) {
                    // Text so far is the left column, the rest goes right-aligned on the same line
                    leftColumn = src.substring(startChar + 1, pos);
                    splitPos = pos;
                    newLine = false;
                    // The split point then counts as a space, so lastSpace records it as a break
                    // point.
                    ch = ' ';
                } else {
                    style = 24;
                }
            } else {
                visible = true;
                newLine = false;
            }

            if (!visible && style != -1) {
                // Format codes before any visible text set the line's format
                defaultFormat = style;
                newLine = false;
                style = -1;
                // Advancing startChar keeps the code character out of the line's text.
                ++startChar;
            } else if (!newLine && textWidth(font, src.substring(startChar + 1, pos + 1)) >= wrapWidth) {
                newLine = true;
                // A two-column line that is too wide breaks at the split: the left part ends this
                // line and the rest starts a new right-aligned line.
                if (splitPos >= 0) {
                    breakPos = splitPos;
                    splitPos = -1;
                    style = 24;
                } else if (lastSpace != -1) {
                    // Breaks before the last space; the space itself is skipped because the next
                    // line starts after breakPos.
                    breakPos = lastSpace;
                } else {
                    // Word too wide: break mid-word
                    breakPos = pos - 1;
                    hyphenate = true;
                }
            }

            if (ch == ' ') {
                lastSpace = pos;
            }
            // The last character flushes the remaining text as a final line.
            if (!newLine && pos == src.length() - 1) {
                newLine = true;
                breakPos = src.length();
            }
            if (newLine) {
                if (splitPos >= 0) {
                    lineText[lineCount] = leftColumn;
                    lineSubText[lineCount] = src.substring(splitPos + 1, breakPos);
                    // -65535 marks a two-column line for drawTextLines.
                    lineAnchors[lineCount] = -65535;
                    splitPos = -1;
                } else {
                    lineText[lineCount] = src.substring(startChar + 1, breakPos);
                    lineAnchors[lineCount] = defaultFormat;
                }

                startChar = breakPos;
                // Setting pos to breakPos lets the loop's increment resume just after the break point, so
                // characters that did not fit are scanned again.
                pos = breakPos;

                // For a mid-word break breakPos is pos-1, which substring excludes. Stepping startChar
                // back makes the next line begin at that character instead of dropping it.
                if (hyphenate) {
                    --startChar;
                }
                ++lineCount;
                lastSpace = -1;
                visible = false;
                // A format code that ended this line sets the alignment of the next one.
                if (-1 != style) {
                    defaultFormat = style;
                }
                // Stored for the next line: the newline count reached before that line starts.
                if (lineCount < 100) {
                    lineParagraphs[lineCount] = (byte) paragraphs;
                }
                int lineWidth;
                if ((lineWidth = textWidth(font, lineText[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        pageCount = 0;
        // Rounds up: 23 lines at 7 per page gives 4 pages.
        while (pageCount * linesPerPage < lineCount) {
            ++pageCount;
        }
        // Example: 5 lines at 7 per page gives -2.
        maxTopLine = lineCount - linesPerPage;
        textReady = true;
        showLoadingText = false;
        System.gc();
    }

    /**
     * Draws one page of laid-out lines starting at startRow, and returns at once if no layout has
     * finished. Lines with the HCENTER anchor bit are placed at the middle of the wrap width and
     * lines with the RIGHT bit at its right edge. The current colour is taken as the base colour
     * and restored at the end.
     */
    private static void drawTextLines(int font, int x, int y, int startRow) {
        if (!textReady) {
            return;
        }

        int maxRow = startRow + linesPerPage;
        int baseColor = graphics.getColor();

        for (int n = startRow; n < maxRow && n < lineCount; ++n) {
            // Rows outside the 100-entry line arrays are skipped.
            if (n < 0 || n >= 100) {
                continue;
            }
            int charX = x;
            int justify = lineAnchors[n];
            boolean hasSubText = false;
            // A two-column line draws its left part anchored top-left and its right part anchored
            // top-right at the wrap width.
            if (justify == -65535) {
                justify = 20;
                hasSubText = true;
            }
            if ((justify & 1) != 0) {
                charX = x + (wrapWidth >> 1);
            }
            if ((justify & 8) != 0) {
                charX = x + wrapWidth;
            }

            // Lines of the paragraph numbered currentParagraph are drawn in highlightColor.
            if (lineParagraphs[n] == currentParagraph) {
                graphics.setColor(highlightColor);
            } else {
                graphics.setColor(baseColor);
            }
            drawText(font, lineText[n], charX, y, justify);
            if (hasSubText) {
                drawText(font, lineSubText[n], charX + wrapWidth, y, 24);
            }
            y += getFontHeight(font);
        }
        graphics.setColor(baseColor);
    }

    /**
     * Lays text out inside a box inset by widthMargin on each side and by topMargin at top and
     * bottom. It then sets clipX, clipY, clipWidth and clipHeight as the frame, and textX and
     * textY as the text's drawing origin. Align bits 4 and 8 place the text vertically when it
     * fits on one page, and bits 1 and 2 place it horizontally around the widest line; 0 keeps the
     * full box. It also resets textScroll so scrolling starts at the top.
     */
    private static void layoutTextBox(int font, String src, int x, int y, int width, int height, int widthMargin, int topMargin, int align, boolean storeArgs) {
        maxLineWidth = 0;

        layoutText(font, src, width - (widthMargin << 1), height - (topMargin << 1), storeArgs);

        clipX = x + widthMargin;
        clipY = y + topMargin;
        clipWidth = width - (widthMargin << 1);
        clipHeight = height - (topMargin << 1);

        // textX and textY hold the x and y of the text origin.
        textX = clipX;
        textY = clipY;

        int textHeight;
        // Example: 3 lines of 16 pixels in a 100-pixel area give textHeight 48, which moves the
        // origin down by 50 - 24 = 26 pixels.
        if ((textHeight = lineCount * getFontHeight(font)) < clipHeight) {
            // Vertically centre short text
            textY = textY + (clipHeight >> 1) - (textHeight >> 1);
        }

        if (0 != align) {
            if (pageCount == 1) {
                int spareHeight = height - (topMargin << 1) - textHeight;
                // With both bits, the frame shrinks to the text and is centred. Bit 4 alone pins
                // the text and frame to the bottom, and bit 8 alone keeps them at the top.
                if ((0 != (align & 4)) && (0 != (align & 8))) {
                    clipY += spareHeight >> 1;
                    clipHeight -= spareHeight;
                } else if (0 != (align & 4)) {
                    textY = clipY + clipHeight - textHeight;
                    clipY = textY;
                    clipHeight = textHeight;
                } else if (0 != (align & 8)) {
                    textY = clipY;
                    clipHeight = textHeight;
                }
            }

            // Example: width 200, margins of 10 and a widest line of 120 give spareLength 60. With
            // bits 1 and 2 set, clipX moves in by 30 and clipWidth drops to 120.
            int spareLength = width - (widthMargin << 1) - maxLineWidth;
            if ((0 != (align & 1)) && (0 != (align & 2))) {
                clipX += spareLength >> 1;
                clipWidth -= spareLength;
            } else if (0 != (align & 1)) {
                // Bit 1 alone moves only the left edge in by half the spare space; bit 2 alone
                // moves only the right edge in.
                clipX += spareLength >> 1;
                clipWidth -= spareLength >> 1;
            } else if (0 != (align & 2)) {
                clipWidth -= spareLength >> 1;
            }
        }

        // Grow the box back by the margins
        clipX -= widthMargin;
        clipY -= topMargin;
        clipWidth += widthMargin << 1;
        clipHeight += topMargin << 1;

        // layoutFont keeps the font used for this layout.
        layoutFont = font;
        textScroll = 0;
    }

    /**
     * Direction 2 scrolls one line down and direction 4 one line up, clamping textScroll to the
     * range 0 to maxTopLine. Returns false only when the move hit a limit; any other direction
     * returns true and changes nothing.
     */
    private static boolean handleScroll(int dir) {
        boolean scrolled = true;
        if (dir == 2) {
            textScroll++;
            if (textScroll > maxTopLine) {
                textScroll = maxTopLine;
                scrolled = false;
            }
        } else if (dir == 4) {
            textScroll--;
            if (textScroll < 0) {
                textScroll = 0;
                scrolled = false;
            }
        }
        return scrolled;
    }

    private static int abs(int x) {
        return x < 0 ? -x : x;
    }

    /**
     * Creates one shared Random on first use so that later calls continue the same sequence; each
     * result passes through abs.
     */
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }

        return abs(random.nextInt());
    }

    /**
     * boardGrid has rows of 12 cells with 3 shorts per cell. The active cell's row and column
     * are the pair moveCandidates[2*targetIndex] and moveCandidates[2*targetIndex+1]. Example: row 2,
     * column 4 reads index 2*36 + 4*3 = 84. Column 0 replaces the value with 6 and column 9 with
     * 7, and computeStepPath runs only after questionCategory is set.
     */
    private static void updateCellStatus() {
        questionCategory = boardGrid[moveCandidates[targetIndex << 1] * 12 * 3 + moveCandidates[(targetIndex << 1) + 1] * 3];
        if (moveCandidates[(targetIndex << 1) + 1] == 0) {
            questionCategory = 6;
        } else if (moveCandidates[(targetIndex << 1) + 1] == 9) {
            questionCategory = 7;
        }

        computeStepPath();
    }
}
