/*
 * Turns packed game resources into MIDP images and playable sounds, and holds the static state the
 * canvas shares. Each image record is read into the tail of fileBuffer and copied to packBuffer.
 * encodePng then re-encodes it as an indexed PNG at the front of fileBuffer, and Image.createImage
 * decodes that. Flipped or transposed variants are rebuilt from the packBuffer copy and kept in
 * the slots after the base image, where findImageIndex finds them, so a group must be loaded
 * before drawImage or the size getters use it. Sound banks load byte arrays into fileName slots,
 * and playSound or playTone plays one slot through a single shared player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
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

/**
 * Every member shown is static, so all methods share one set of buffers and flags whichever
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
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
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
    public static boolean ready = false;
    /**
     * Data of the chunk being written; 4096 bytes hold the largest IDAT payload, a 5-byte block
     * header plus 4087 data bytes, which is 4092.
     */
    public static byte[] readBuffer = new byte[4096];
    /**
     * The PNG is built upward from index 0, while the raw pixels of the record sit at the end,
     * from 67322 - size - 1.
     */
    public static byte[] fileBuffer = new byte[67322];
    /**
     * Palette number of the current record; it selects the rgbList entry used for PLTE.
     */
    public static int paletteIndex;
    /**
     * Acts here as the swapped-axes flag. blitRotated sets it true, blitFlipped and
     * readImageRecord set it false, and when it is true encodePng takes pendingAction as width and
     * lineHeight as height.
     */
    public static boolean soundEnabled;
    /**
     * Bytes per row of the current image record, read first; this is the PNG width when the axes
     * are not swapped.
     */
    public static int lineHeight;
    /**
     * Row count of the current image record, read second; this is the PNG height when the axes are
     * not swapped.
     */
    public static int pendingAction;
    /**
     * Unchanged copy of the current record's pixels, the source of every flip and transpose.
     */
    public static byte[] packBuffer = new byte[67322];
    /**
     * Offset in fileBuffer where the current record's pixels start, set by copyToTmpBuffer.
     */
    public static int stateCode;
    /**
     * Image slots addressed through dataOffsets; each base image is followed by its transformed
     * variants.
     */
    public static Image[] images = new Image[77];
    /**
     * Entry i holds the transform id of the variant stored in slot i + 1, and 15 marks the end of
     * a base image's variants.
     */
    public static int[] imageTransforms = new int[77];
    /**
     * Distance of the pixels from stateCode as recorded by encodePng; the blits and the restore
     * loop start at this offset.
     */
    public static int frameCounter;
    /**
     * One flag per bank; while a flag is set, loadSoundBank skips that bank.
     */
    public static boolean[] soundBankLoaded;
    public static int currentSound;
    /**
     * Sound data slots filled by loadSoundBank and played by playSound or playTone; a slot stays
     * null until its bank loads.
     */
    public static byte[][] fileName;
    /**
     * Ignores every event; it is attached to each sampled-sound player.
     */
    public static PlayerListener dummyListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    /**
     * The only player kept; each new sound replaces it after endSoundSession.
     */
    public static Player snPlayer2;
    public static VolumeControl volumeControl;
    public static boolean soundInitialized = false;
    /**
     * The arguments are MIDP face, style and size constants. This font and the next two are
     * proportional and bold in small, medium and large sizes; the fourth is system face, plain and
     * small.
     */
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
    public static Font fontMediumBold = Font.getFont(64, 1, 0);
    public static Font fontLargeBold = Font.getFont(64, 1, 16);
    public static Font fontSmallPlain = Font.getFont(0, 0, 8);
    public static int keyCode;
    public static int pressedKey = -1;
    public static int releasedKey = -1;
    public static Graphics currentGraphics = null;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    public static Graphics3D graphics3D;
    public static int viewport3dX;
    public static int viewport3dY;
    public static int viewport3dWidth;
    public static int viewport3dHeight;
    public static boolean repaintNeeded;
    public static int frameTime;
    public static boolean loadingDone;
    public static int loadStep;
    public static int loadTotal;
    public static int loadProgress;
    public static int loadTarget;
    public static int loadPhase;
    public static int[] softKeys = new int[4];
    /**
     * Element 2 is the volume passed to setVolume whenever a sound starts.
     */
    public static byte[] S_SOUND;
    /**
     * Indexed as 45 + sound to give that sound's type, which decides whether the sound is kept or
     * skipped.
     */
    public static byte[] dataBytes;
    /**
     * Read at fixed bases. 160 + group gives the group's first image slot, 168 + id the base slot
     * of an image. 236 + bank and 238 + bank give a sound bank's count and first sound, and 240 +
     * sound gives the sound's fileName slot.
     */
    public static short[] dataOffsets;
    /**
     * Index 45 + first sound gives the value passed to openResource for that bank; 52 + sound
     * gives a sound's size in bytes.
     */
    public static int[] dataInts;
    public static boolean gameStarted;
    public static byte language;
    public static boolean languageChosen;
    public static int languageIndex;
    /**
     * The palette, image and sound readers pull from this stream after openResource.
     */
    public static DataInputStream dataStream;
    public static String[] languageCodes = {"EN", "FR", "IT", "DE", "ES"};
    public static String[] texts = new String[338];
    public static int[] stats = new int[20];
    public static boolean[] unlocked = new boolean[111];
    public static boolean[] achievements = new boolean[20];
    public static int achievementCount = 0;
    public static boolean interrupted;
    /**
     * Target of drawImage; it must be set before any drawing call.
     */
    public static Graphics drawGraphics;
    public static boolean hidden = false;
    public static boolean shown;
    public static boolean commandAdded = false;
    public static Command command;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static boolean saveFailed;
    public static boolean saveExists;
    public static boolean firstRun;
    public static MainMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static int threadState;
    public static Object lock = new Object();
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    public static boolean keySoftRight;
    public static int gameState;
    public static String message;
    public static int[] menuItems = new int[5];
    public static int[] menuValues = new int[5];
    public static int[] menuStack = new int[9];
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTop;
    public static int menuHeight;
    public static int menuWidth;
    public static int menuX;
    public static int menuY;
    public static int menuTitle;
    public static int menuSelected;
    public static int menuPrevious;
    public static byte[] textFlags;
    public static String[] lines;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textLineCount;
    public static int textScroll;
    public static int textLineHeight;
    public static boolean scrollUp;
    public static boolean scrollDown;
    public static int popupTimer;
    public static boolean popupVisible;
    public static int popupType;
    public static int[] popupLines;
    public static String[] popupTexts;
    public static int tableRow;
    public static int tableColumn;
    public static int tableRows;
    public static int tableColumns;
    public static int[] scores = new int[100];
    public static String[] names = new String[100];
    public static String[] entries = new String[100];
    public static byte[] ranks = new byte[100];
    public static int entryCount;
    public static int entryIndex;
    public static boolean entriesLoaded;
    public static int level;
    public static int stage;
    public static int lives;
    public static int score;
    public static int bonus;
    public static int time;
    public static int timeLimit;
    public static int moves;
    public static int target;
    public static int combo;
    public static int bestScore;
    public static int levelCount;
    public static int difficulty;
    public static String playerName;
    public static Random random;
    public static short[] mapTiles;
    public static short[] mapFlags;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapX;
    public static int mapY;
    public static int cursorX;
    public static int cursorY;
    public static int[] cells;
    public static int cellCount;
    public static int cellIndex;
    public static int[] queue;
    public static int queueLength;
    public static Texture2D texture;
    public static Model mesh;
    public static boolean sceneReady = false;
    public static World world;
    public static Camera camera;
    public static Transform transform;
    public static CompositingMode[] compositingModes = new CompositingMode[2];
    public static PolygonMode[] polygonModes = new PolygonMode[2];
    public static Model boardMesh;
    public static Texture2D boardTexture;
    public static Model cursorMesh;
    public static Model[] pieceMeshes;
    public static Model[] shadowMeshes;
    public static Material[] pieceMaterials;
    public static Model[] effectMeshes;
    public static Material[] effectMaterials;
    public static Texture2D effectTexture;
    public static Texture2D backgroundTexture;
    public static Background background;
    public static Model skyMesh;
    public static Model[] wallMeshes;
    public static Model[] floorMeshes;
    public static Model[] decorMeshes;
    public static Model[] markerMeshes;
    public static Light light;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraZ = 0;
    public static int cameraYaw = 0;
    public static int cameraPitch = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    public static int targetZ = 0;
    public static int cameraDistance = 0;
    public static int animFrame;
    public static int animStep;
    public static int animCount;
    public static int animX;
    public static int animY;
    public static int animZ;
    public static int animAngle;
    public static int animSpeed;
    public static int animDelay;
    public static int animTimer;
    public static boolean animating;
    public static int animType;
    public static boolean animLooping;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static boolean fading = false;
    public static int fadeTimer = 0;
    public static int[] transformAngles;
    public static int selection;
    public static int selectionX;
    public static int selectionY;
    public static boolean selecting;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragX;
    public static int dragY;
    public static int dragDx;
    public static int dragDy;
    public static int dragTime;
    public static boolean dragging;
    public static String statusText;
    public static int statusTimer;
    public static boolean statusVisible;
    public static int hintX;
    public static int hintY;
    public static int hintTimer;
    public static int hintType;
    public static long lastFrameTime;
    public static int frameCount;
    public static int fps;
    public static boolean fpsVisible;
    public static int[] particleX;
    public static int[] particleY;
    public static int[] particleDx;
    public static int[] particleDy;
    public static int[] particleLife;
    public static boolean[] particleActive;
    public static boolean[] particleVisible;
    public static boolean particlesActive;
    public static int particleCount;
    public static int particleIndex;
    public static long startTime;
    public static long pauseTime;
    public static int elapsedSeconds;
    public static long totalTime;
    public static boolean timerRunning;
    public static boolean timerExpired;
    public static short[] undoStack;
    public static int[] undoX;
    public static int[] undoY;
    public static int undoCount;
    public static int undoIndex;
    public static int redoCount;
    public static int redoIndex;
    public static short[] solution;
    public static int solutionLength;
    public static int solutionIndex;
    public static int solutionStep;
    public static short[] levelData;

    static {
        // Rotation angle for each image transform id
        int[] angles = new int[12];
        // Ids not set here, 0 and 1 among them, keep 0 degrees; the table covers ids 0 to 11.
        angles[3] = 270;
        angles[4] = 270;
        angles[6] = 90;
        angles[9] = 90;
        angles[10] = 180;
        transformAngles = angles;
        selection = 0;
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
     * Stores j big-endian in readBuffer[i] to readBuffer[i + 3], the order PNG uses for IHDR sizes
     * and for the Adler-32 trailer; 300, for example, becomes 0, 0, 1, 44.
     */
    static void writeIntToBuffer(int i, int j) {
        readBuffer[i] = (byte) (j >>> 24);
        readBuffer[i + 1] = (byte) (j >>> 16 & 0xff);
        readBuffer[i + 2] = (byte) (j >>> 8 & 0xff);
        readBuffer[i + 3] = (byte) (j & 0xff);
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

    // Appends a PNG chunk whose data is the first length bytes of readBuffer
    private static void writeChunk(byte[] type, int length) {
        // The chunk CRC covers the type and data but not the length field, so only those two are
        // fed to updateCrc, starting from all ones.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(readBuffer, length);
        updateCrc(type, 4);
        updateCrc(readBuffer, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of fileBuffer from the pixels at fileBuffer[offset],
    // stored as uncompressed deflate blocks; returns the offset past the pixels read
    private static int encodePng(int offset) throws Exception {
        // Output always starts at index 0, overwriting the previous PNG.
        pngPos = 0;
        // Fixed 8-byte signature that every PNG file starts with.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After blitRotated, each source row has become an output column, so width and height
        // trade places.
        int width = soundEnabled ? pendingAction : lineHeight;
        int height = soundEnabled ? lineHeight : pendingAction;
        int palette = paletteIndex;
        writeIntToBuffer(0, width);
        writeIntToBuffer(4, height);
        // IHDR fields: bit depth 8 and colour type 3 for a palette image, then compression, filter
        // and interlace methods, all 0.
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(CHUNK_IHDR, 13);
        // Palette entries are RGB565, expanded to RGB888
        for (int k = 1; k < rgbList[palette].length; k++) {
            short color = rgbList[palette][k];
            // Repeating the top bits in the low ones maps the full range onto 0 to 255: red 31
            // gives (31 << 3) + (31 >> 2) = 248 + 7 = 255, and 0 stays 0.
            int red = color >> 11 & 0x1f;
            readBuffer[k * 3] = (byte) ((red << 3) + (red >> 2));
            // Green has six bits, so full green 63 gives 252 + 3 = 255.
            int green = color >> 5 & 0x3f;
            readBuffer[k * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            readBuffer[k * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        // Entry 0 is never written by the loop. It takes readBuffer bytes 0 to 2, which still hold
        // the top three bytes of the width from IHDR, so it is black for any width below 256.
        writeChunk(CHUNK_PLTE, rgbList[palette].length * 3 + 3);
        // A one-byte tRNS gives entry 0 the alpha in readBuffer[0], the top byte of the width,
        // which is 0. Colour index 0 is therefore fully transparent and every other entry stays
        // opaque.
        writeChunk(CHUNK_TRNS, 1);
        // Both callers pass stateCode, so in the paths shown this is 0.
        frameCounter = offset - stateCode;
        // A two-byte stream header sent as its own IDAT chunk; PNG joins all IDAT data into one
        // stream, so the split is allowed.
        readBuffer[0] = 120;
        readBuffer[1] = -38;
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
            // 4087 caps a block so that its 5-byte header plus data fit in readBuffer's 4096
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
                readBuffer[k + 5] = (byte) value;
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
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            readBuffer[1] = (byte) (blockSize & 0xff);
            readBuffer[2] = (byte) (blockSize >>> 8 & 0xff);
            readBuffer[3] = (byte) (0xffff - blockSize & 0xff);
            readBuffer[4] = (byte) (0xffff - blockSize >>> 8 & 0xff);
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
     * so counts run from 0 to 255. Any exception leaves ready false and returns without a sign.
     */
    static void loadPalettes() {
        if (ready) {
            return;
        }
        try {
            openResource("p", 0L);
            int count;
            if ((count = dataStream.readByte()) < 0) {
                count += 256;
            }
            rgbList = new short[count][];
            for (int j = 0; j < count; j++) {
                int size;
                if ((size = dataStream.readByte()) < 0) {
                    size += 256;
                }
                rgbList[j] = new short[size];
                for (int l = 1; l < size; l++) {
                    rgbList[j][l] = dataStream.readShort();
                }
            }
            ready = true;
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
        Image result;
        return result = Image.createImage(data, offset, length);
    }

    /**
     * Saves j pixel bytes starting at fileBuffer[i] in packBuffer and records i as stateCode. Each
     * later transform can then read the original pixels even after an earlier blit has rewritten
     * fileBuffer at stateCode.
     */
    static void copyToTmpBuffer(int i, int j) {
        stateCode = i;
        for (int k = 0; k < j; k++) {
            packBuffer[k] = fileBuffer[k + i];
        }
    }

    /**
     * Writes packBuffer into fileBuffer at stateCode mirrored, keeping the row length, and clears
     * the swapped-axes flag. i steps within a row and j jumps between rows. With lineHeight 4 and
     * flipH only, writing starts at byte 3 and runs down to -1, and + 8 lands on 7, the end of row
     * two. With flipV only, rows are written forward from the last row upward; with both flags the
     * walk simply runs backward and j stays 0.
     */
    static void blitFlipped(boolean flipH, boolean flipV) {
        soundEnabled = false;
        int i = 1;
        int j = 0;
        int dstIdx = stateCode + frameCounter;
        int srcIdx = frameCounter;
        if (flipH) {
            i = -1;
            dstIdx += lineHeight - 1;
            if (!flipV) {
                j = lineHeight * 2;
            }
        }
        if (flipV) {
            dstIdx += lineHeight * (pendingAction - 1);
            if (!flipH) {
                j = -lineHeight * 2;
            }
        }
        for (int p = 0; p < pendingAction; p++) {
            for (int c = 0; c < lineHeight; c++) {
                fileBuffer[dstIdx] = packBuffer[srcIdx];
                dstIdx += i;
                srcIdx++;
            }
            dstIdx += j;
        }
    }

    /**
     * Transposes packBuffer into fileBuffer: each source row of lineHeight bytes becomes an output
     * column, giving rows of pendingAction bytes. encodePng swaps the sizes through the flag set
     * here. rowStep moves down or up a column, and colAdj moves to the start of the next column.
     * Plain case with lineHeight 3 and pendingAction 2: source row 0 lands at 0, 2 and 4, dst is
     * then 6, and colAdj of -5 brings it to 1 for row 1. The flags choose which column, and which
     * end of it, each row starts from.
     */
    static void blitRotated(boolean flipH, boolean flipV) {
        soundEnabled = true;
        fileBuffer[stateCode] = packBuffer[2];
        fileBuffer[stateCode + 1] = packBuffer[3];
        fileBuffer[stateCode + 2] = packBuffer[0];
        fileBuffer[stateCode + 3] = packBuffer[1];
        int rowStep = pendingAction;
        int colAdj = -lineHeight * pendingAction + 1;
        int dstIdx = stateCode + frameCounter;
        int srcIdx = frameCounter;
        if (flipH && flipV) {
            rowStep = -pendingAction;
            colAdj = pendingAction * lineHeight - 1;
            dstIdx += lineHeight * pendingAction - 1;
        } else if (flipH) {
            colAdj = -pendingAction * lineHeight - 1;
            dstIdx += pendingAction - 1;
        } else if (flipV) {
            colAdj = pendingAction * lineHeight + 1;
            rowStep = -pendingAction;
            dstIdx += pendingAction * (lineHeight - 1);
        }
        for (int p = 0; p < pendingAction; p++) {
            for (int c = 0; c < lineHeight; c++) {
                fileBuffer[dstIdx] = packBuffer[srcIdx];
                dstIdx += rowStep;
                srcIdx++;
            }
            dstIdx += colAdj;
        }
    }

    // Restores the original image data, applies a flip/rotation and encodes it as PNG
    static void applyTransform(int transformType) throws Exception {
        for (int k = 0; k < frameCounter; k++) {
            fileBuffer[k + stateCode] = packBuffer[k];
        }
        // Ids 1, 3, 6 and 7 swap axes through blitRotated; 2, 4 and 5 mirror through blitFlipped.
        // Any other id re-encodes fileBuffer as it stands.
        switch (transformType) {
            case 1:
                blitRotated(true, false);
                break;
            case 2:
                blitFlipped(true, true);
                break;
            case 3:
                blitRotated(false, true);
                break;
            case 4:
                blitFlipped(true, false);
                break;
            case 5:
                blitFlipped(false, true);
                break;
            case 6:
                blitRotated(false, false);
                break;
            case 7:
                blitRotated(true, true);
                break;
            default:
                break;
        }
        encodePng(stateCode);
    }

    // Each transformed variant follows the entry that holds its transform id; 15 ends the list
    static int findImageIndex(int level, int orientation) {
        // Orientation 0 returns this base slot directly.
        int ret = dataOffsets[168 + level];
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
     * dataOffsets[160 + resId] up to the next group's first slot. The group counts as loaded when
     * its first slot is set. Palettes are loaded first because encodePng reads them.
     */
    static void loadLevelResource(int resId) {
        int j = dataOffsets[160 + resId];
        loadPalettes();
        if (images[j] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(resId).toString(), 0L);
            // readImageRecord returns the slot after the record's last variant, so variants move
            // the loop on as well.
            for (; j < dataOffsets[160 + (resId + 1)]; j = readImageRecord(j)) {
                tickFrame(2, j);
            }
            closeResourceStream();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Clears every slot of the group, variants included, so the next loadLevelResource call finds
     * the first slot empty and reads the group again.
     */
    private static void unloadImageGroup(int group) {
        for (int k = dataOffsets[160 + group]; k < dataOffsets[160 + (group + 1)]; k++) {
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
            lineHeight = dataStream.readUnsignedShort();
            pendingAction = dataStream.readUnsignedShort();
            paletteIndex = dataStream.readUnsignedByte();
            // Palette 255 makes the record four bytes per pixel: 16 by 8 reads 512 bytes instead
            // of 128.
            int size = (paletteIndex == 255 ? lineHeight * 4 : lineHeight) * pendingAction;
            int offset;
            // The pixels go at the end of fileBuffer so the PNG can be built from index 0 in the
            // same array; the last byte of the array is left unused.
            readBytes(offset = 67322 - size - 1, size, fileBuffer);
            // Clearing the swapped-axes flag keeps the record's width and height for the base
            // image.
            soundEnabled = false;
            copyToTmpBuffer(offset, size);
            encodePng(offset);
            images[index] = createImageFromBytes(fileBuffer, 0, pngSize);
            byte flags;
            int variantCount;
            if ((variantCount = (flags = dataStream.readByte()) & 0xf) > 0) {
                int[] transforms = new int[variantCount];
                for (int k = 0; k < variantCount; k++) {
                    transforms[k] = dataStream.readByte();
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
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int index = findImageIndex(id, transformType);
        drawGraphics.drawImage(images[index], left, top, 0);
    }

    /**
     * Returns the base image only; transformed variants are reached through findImageIndex.
     */
    private static Image getImage(int id) {
        int index = findImageIndex(id, 0);
        return images[index];
    }

    /**
     * Maps v from 0..64 onto VolumeControl's 0..100: 32 gives 3200 >> 6 = 50, and * 256 >> 8
     * leaves that unchanged. Results are clamped to 0..100, and nothing happens without a player.
     */
    static void setVolume(int v) {
        if (snPlayer2 != null) {
            int level;
            if ((level = (v * 100 >> 6) * 256 >> 8) > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }
            volumeControl = (VolumeControl) snPlayer2.getControl("VolumeControl");
            volumeControl.setLevel(level);
        }
    }

    /**
     * Resets to no player, two unloaded banks and seven empty sound slots; loadSoundBank calls it
     * on first use.
     */
    private static void initSound() {
        snPlayer2 = null;
        currentSound = -1;
        soundBankLoaded = new boolean[2];
        fileName = new byte[7][];
        for (int k = 0; k < 2; k++) {
            soundBankLoaded[k] = false;
        }
        soundInitialized = true;
    }

    /**
     * Reads a bank's sounds from resource s in stored order. dataOffsets gives the first sound and
     * the count, dataInts each size and dataBytes each type. The types listed in the switch are
     * read into their fileName slot; the rest are skipped with skipBytes, so the next read starts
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
        short first = dataOffsets[238 + bank];
        short count = dataOffsets[236 + bank];
        int resourceOffset = dataInts[45 + first];
        try {
            openResource("s", (long) resourceOffset);
            for (int k = first; k < first + count; k++) {
                tickFrame(3, k);
                byte type = dataBytes[45 + k];
                int size = dataInts[52 + k];
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 16:
                        {
                            short slot = dataOffsets[240 + k];
                            fileName[slot] = new byte[size];
                            readBytes(0, size, fileName[slot]);
                            break;
                        }
                    default:
                        skipBytes((long) size);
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
        stopSoundBank(bank);
        if (soundBankLoaded[bank]) {
            short first = dataOffsets[238 + bank];
            short count = dataOffsets[236 + bank];
            for (int k = first; k < first + count; k++) {
                byte type;
                switch (type = dataBytes[45 + k]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 16:
                        {
                            short slot = dataOffsets[240 + k];
                            fileName[slot] = null;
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
        endSoundSession();
        try {
            snPlayer2 = Manager.createPlayer(new ByteArrayInputStream(fileName[slot]), contentType);
            snPlayer2.prefetch();
            snPlayer2.addPlayerListener(dummyListener);
            // Volume is set once the player exists, because setVolume reads snPlayer2.
            setVolume(S_SOUND[2]);
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }
                snPlayer2.setLoopCount(loopCount);
            }
            snPlayer2.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Plays fileName[i] as a tone sequence on the device tone player. The player is only realized
     * before setSequence, because MMAPI rejects setSequence once a player is prefetched or
     * started; start then moves it on from there.
     */
    static void playTone(int i) {
        endSoundSession();
        try {
            snPlayer2 = Manager.createPlayer("device://tone");
            snPlayer2.realize();
            ToneControl tonecontrol;
            (tonecontrol = (ToneControl) snPlayer2.getControl("ToneControl")).setSequence(fileName[i]);
            setVolume(S_SOUND[2]);
            snPlayer2.start();
            return;
        } catch (Exception exception) {
            return;
        }
    }
}
