/*
 * Runs a mobile game on one canvas: a worker thread loads the packed header, options, sound and
 * text data, then loops forever reading queued keys, stepping either the menu or the game, and
 * painting on request. Most state is held in static fields that the input callbacks, the paint
 * callback and the loop thread all share. Drawing happens only inside paint, which the loop
 * triggers through requestPaint and then waits on through paintDone. Resources are read through
 * one shared resourceStream that every loader opens, skips into, reads and closes in turn, so two
 * loads must never overlap.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main game canvas; also drives the loading and game loop.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int[] lookupTable;
    public static int readOffset;
    public static int readLength;
    /**
     * Four-byte PNG chunk type tags, kept as raw bytes for matching against image data.
     */
    public static final byte[] PNG_TRNS = "tRNS".getBytes();
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    public static boolean decodeFlag = false;
    /**
     * imageBuffer and decodeBuffer have the same fixed size, so either can hold a whole image file
     * of that size.
     */
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[67322];
    public static boolean imageLoaded;
    public static int imageCount;
    public static byte[] decodeBuffer = new byte[67322];
    public static Image[] imageCache = new Image[77];
    public static boolean[] soundBankLoaded;
    public static int currentSound;
    public static byte[][] dataBlocks;
    public static Player mediaPlayer;
    public static boolean playerReady = false;
    /**
     * FACE_PROPORTIONAL and STYLE_BOLD in small, medium and large sizes, plus a plain system font;
     * getFont picks one from the low seven bits of a style value.
     */
    public static Font fontSmallBold = Font.getFont(64, 1, 8);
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
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 240;
    public static int clipHeight = 320;
    public static Graphics3D graphics3D;
    /**
     * Timer state driven by updateFrameTimer; every time is in milliseconds since startTime,
     * stored as int.
     */
    public static int frameCount;
    public static int smoothTime;
    public static int currentTime;
    public static int frameStep;
    public static boolean blinkOn;
    public static int blinkTime;
    public static boolean timePaused;
    public static int rawTime;
    public static int lastTime;
    public static int sampleCount;
    public static int avgFrameMs;
    public static int startTime;
    /**
     * The last four raw times, oldest first, used to average the frame length.
     */
    public static int[] timeSamples = new int[4];
    /**
     * Five option bytes persisted in the "ropt" record: sound on/off at 0, vibration on/off at 1,
     * a value moved into savedOption at 2, and the language index into languageCodes at 4.
     */
    public static byte[] options;
    public static byte[] headerBytes;
    public static short[] headerShorts;
    public static int[] headerInts;
    public static boolean initialized;
    public static byte savedOption;
    public static boolean showLoading;
    public static int loadingDots;
    public static DataInputStream resourceStream;
    public static String[] languageCodes = {"EN", "FR", "IT", "DE", "ES"};
    /**
     * Text slots filled pack by pack by loadStrings; a null slot means its pack is not loaded.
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
    public static Graphics graphics;
    /**
     * Handshake with paint: paintRequested lets the next paint draw, and paintDone stays false
     * from the request until that paint has finished.
     */
    public static boolean paintRequested = false;
    public static boolean paintDone;
    public static boolean textInputActive = false;
    public static Command okCommand;
    public static boolean gameLoaded;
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
    public static boolean pauseKeyEnabled;
    public static boolean pauseKeyBlocked;
    public static int menuSelection;
    public static int pendingScreen;
    public static int scrollPosition;
    public static int messageStyle;
    public static int messageX;
    public static int messageY;
    public static String message;
    public static int menuTimer = 0;
    public static int menuFrame = 0;
    public static int menuOffset = 0;
    public static int progressStep;
    public static int progressTotal;
    public static int bonusTime;

    // =========================================================================
    // SOUND / MEDIA PLAYBACK
    // =========================================================================
    private static void playTrack(int index, int volume) {
        byte soundType = headerBytes[45 + index];
        
        if (options[0] == 0 || soundType == 0) return;
        
        stopPlayer();
        short dataIndex = headerShorts[240 + index];
        
        switch (soundType) {
            case 1:  playMedia(dataIndex, "audio/midi", volume); break;
            case 3:  playMedia(dataIndex, "audio/x-wav", volume); break;
            case 4:  playMedia(dataIndex, "audio/amr", volume); break;
            case 9:  playMedia(dataIndex, "audio/mpeg", volume); break;
            case 11: playTone(dataIndex); break;
            case 16: playMedia(dataIndex, "audio/mp4", volume); break;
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
    private static void stopIfPlaying(int index) {
        if (soundBankLoaded[index]) {
            short dataIndex = headerShorts[238 + index];
            short length = headerShorts[236 + index];
            if (dataIndex <= currentSound && dataIndex + length > currentSound) {
                stopPlayer();
            }
        }
    }

    /**
     * The player is touched only when a sound is current and playerReady is set; errors while
     * stopping or closing are ignored so the state still resets to no sound.
     */
    private static void stopPlayer() {
        if (currentSound != -1 && playerReady) {
            try {
                mediaPlayer.stop();
                mediaPlayer.close();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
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
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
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
    private static void setViewport(int x, int y, int width, int height) {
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
        startTime = (int) System.currentTimeMillis();
        smoothTime = 0;
        rawTime = 0;
        lastTime = 0;
        startFrameTimer();
    }

    private static void startFrameTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameStep = 0;
        currentTime = 0;
        timePaused = false;
        // smoothTime starts at the real elapsed time, so the first step after a reset does not
        // jump.
        smoothTime = (int) System.currentTimeMillis() - startTime;

        for (int i = 0; i < 4; ++i) {
            timeSamples[i] = 0;
        }

        blinkOn = true;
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
        rawTime = (int) System.currentTimeMillis() - startTime;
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
        
        // blinkOn flips every 300 ms of smoothed time, for blinking items.
        if (smoothTime - blinkTime > 300) {
            blinkOn = !blinkOn;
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

        // The stored value of options[2] is kept in savedOption while the live byte is cleared, so
        // it is written back as 0 unless other code restores it.
        savedOption = options[2];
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
        // overlayPaint is set by waitForPaint: the loading box is drawn when showLoading is set
        // and the spinner otherwise. Without an overlay the menu or the game scene is drawn.
        if (overlayPaint) {
            if (showLoading) {
                String text = strings[19];
                // Adds one to three dots, cycling on each call through loadingDots.
                for (int i = 0; i < 1 + loadingDots % 3; ++i) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDots++;
                
                // The width is measured with all three dots so the box keeps its size while the
                // dots change. The box is 1.25 times that width, so a width of 80 gives a box of
                // 100 centred on x = 120, from 70 to 170.
                int width = textWidth(0, strings[19] + "...");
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
                drawText(0, text, 120 - (textWidth(0, strings[19] + "...") >> 1), 160, 36);
                // The box is drawn once per requestRedraw, because the flag is cleared here.
                showLoading = false;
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
        updateScroll();
    }

    /**
     * Draws one frame of the loading box at once from the calling thread, between load steps.
     */
    private static void requestRedraw() {
        showLoading = true;
        waitForPaint();
    }

    // =========================================================================
    // MIDLET / LIFECYCLE
    // =========================================================================
    public final void hideNotify() {
        // Queues a key press for the code in headerShorts[17]; the minus 50 cancels the offset
        // that keyPressed adds.
        if (pauseKeyEnabled && !pauseKeyBlocked) {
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
        if (pauseKeyEnabled && !pauseKeyBlocked) {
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

    private static void loadBlock(int category) {
        // The resource number and starting offset for a category are looked up in the header
        // tables; the stream is left open for the caller to read and close.
        openResource(new StringBuffer("b").append(headerShorts[247 + category]).toString(), (long) headerInts[59 + category]);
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
            openResource(new StringBuffer("b").append(category).toString(), (long) offset);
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
            openResource(new StringBuffer("b").append(category).toString(), (long) byteOffset);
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
     * match falls back to 0.
     */
    private static void detectLocale() {
        String locale = System.getProperty("microedition.locale");
        for (byte i = 0; i < 5; ++i) {
            if (locale.toUpperCase().startsWith(languageCodes[i])) {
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
                    (long) headerInts[packIndex + options[4] * 9]);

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

        String result = new StringBuffer().append(source.substring(0, start))
                .append(replacement)
                .append(source.substring(start + 2, source.length()))
                .toString();
        return result;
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
                    handleInput(keyCode);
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
        
        initSession();
        prepareResources();
        loadStrings(0);
        // Set before the first level resource is read, so from then on openResource calls
        // tickFrame and advances the timer.
        initialized = true;
        loadLevelResource(0);
    }

    // =========================================================================
    // MAIN LOOP
    // =========================================================================
    @Override
    public final void run() {
        // Startup order matters: the header tables come first, because options, sounds, strings
        // and every block loader index into them.
        initialized = false;
        pendingScreen = -1;
        paintDone = true;
        loadMainData();
        initGraphics3D();
        resetTiming();
        loadOptions();
        loadSound(0);
        runStartup();
        initOnce();
        gameLoaded = false;
        inGame = false;
        overlayPaint = false;
        needsRepaint = false;
        showLoading = false;
        hidden = false;
        handleBack();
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
                    startFrameTimer();
                    gameLoaded = false;
                    inGame = false;
                    needsRepaint = false;
                    handleBack();
                    resetKeys();
                }
            } else if (!updateMenu()) {
                if (thread == null) {
                    return;
                }
                needsRepaint = false;
                inGame = true;
                if (!gameLoaded) {
                    clearStatus();
                    startFrameTimer();
                    gameLoaded = true;
                    loadLevel();
                } else if (message != null) {
                    layoutText(messageStyle, message, messageX, messageY, false);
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
     * Stops sound and leaves the game for the menu; gameLoaded is left set, so the menu path
     * resumes the game without loading it again.
     */
    private static void pauseGame() {
        stopPlayer();
        inGame = false;
        handleBack();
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
}
