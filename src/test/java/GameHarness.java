import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test set-up shared by all tests: MicroEmulator's J2SE device without a window, the
 * MIDlet and canvas, GameScreen's static members by name, and a recording screen.
 */
public class GameHarness {
    @org.junit.Before
    public void setUp() {
        fresh();
    }

    @org.junit.After
    public void tearDown() {
        stopThread();
        System.setProperty("microedition.locale", "en-US");
    }

    /** Key codes of the emulator's keys: arrows, select (Return) and the right soft key (F2). */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RSK = -7;
    /** Every string drawn since the last fresh(). */
    static final List<String> drawn = Collections.synchronizedList(new ArrayList<String>());
    /** Every image drawn since the last fresh(). */
    static final List<Image> drawnImages = Collections.synchronizedList(new ArrayList<Image>());
    /** URLs passed to platformRequest, and notifyDestroyed calls. */
    static final List<String> urls = new ArrayList<String>();
    static int destroyed;
    /** Actions run on the event thread before the next paints the game asks for, one per paint. */
    static final ArrayDeque<Runnable> onPaint = new ArrayDeque<Runnable>();
    static GameMidlet midlet;
    static GameScreen screen;
    static RecordStoreManager records;
    static String downloadUrl;
    /** What a paint on the event thread threw. */
    static volatile Throwable paintError;
    private static final Map<Field, Object> initial = new HashMap<Field, Object>();
    private static final Image canvasImage;

    static {
        System.setProperty("java.awt.headless", "true");
        final DisplayComponent component = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) {}
            public void removeDisplayRepaintListener(DisplayRepaintListener l) {}
            public MutableImage getDisplayImage() { return null; }
            public void repaintRequest(int x, int y, int w, int h) { paintFromDisplay(); }
        };
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        // The resizable device at 240x320, as the README starts the game (--resizableDevice 240 320).
        device.init(context, org.microemu.device.impl.DeviceImpl.RESIZABLE_LOCATION);
        ((J2SEDeviceDisplay) device.getDeviceDisplay()).setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, 240, 320));
        ((J2SEDeviceDisplay) device.getDeviceDisplay()).setDisplayPaintable(new org.microemu.device.impl.Rectangle(0, 0, 240, 320));
        DeviceFactory.setDevice(device);
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return records; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return "Download-URL".equals(key) ? downloadUrl : null; }
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { destroyed++; }
            public void destroyMIDletContext(MIDletContext c) {}
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String url) { urls.add(url); return false; }
        });
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("game.jad"), java.nio.charset.StandardCharsets.UTF_8)) {
                if (line.startsWith("Download-URL:")) downloadUrl = line.substring(13).trim();
            }
            for (Field f : Class.forName("GameScreen").getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    initial.put(f, f.get(null));
                }
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        canvasImage = Image.createImage(240, 320);
    }

    /** Fresh static state, empty record stores, a new MIDlet and canvas shown on its Display. */
    static void fresh() {
        fresh(true);
    }

    /** As fresh(), keeping the record stores when clearRecords is false (the next start). */
    static void fresh(boolean clearRecords) {
        stopThread();
        try {
            for (Map.Entry<Field, Object> e : initial.entrySet()) {
                Object v = e.getValue();
                if (v != null && v.getClass().isArray()) v = cloneArray(v);
                e.getKey().set(null, v);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (clearRecords || records == null) records = new MemoryRecordStoreManager();
        drawn.clear();
        drawnImages.clear();
        urls.clear();
        onPaint.clear();
        destroyed = 0;
        paintError = null;
        com.nokia.mid.ui.DeviceControl.vibraMillis = 0;
        midlet = new GameMidlet();
        screen = new GameScreen(midlet);
        GameMidlet.display = Display.getDisplay(midlet);
        GameMidlet.display.setCurrent(screen);
        settle();
    }

    private static Object cloneArray(Object a) {
        int n = java.lang.reflect.Array.getLength(a);
        Object c = java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), n);
        System.arraycopy(a, 0, c, 0, n);
        return c;
    }

    /** Waits until the event thread has handled everything queued so far. */
    static void settle() {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        GameMidlet.display.callSerially(new Runnable() { public void run() { done.countDown(); } });
        try {
            if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends a game loop thread left running. */
    static void stopThread() {
        Thread t = GameScreen.thread;
        if (t == null || !t.isAlive()) return;
        GameScreen.thread = null;
        set("firstRun", false);
        screen.keyPressed(1000);
        try {
            t.join(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The paint a game repaint asks for, on the event thread: first the next scripted action. */
    static void paintFromDisplay() {
        if (!b("paintRequested")) return;            // a paint the game did not ask for draws nothing
        Runnable r;
        synchronized (onPaint) {
            r = onPaint.poll();
        }
        try {
            if (r != null) r.run();
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(new Recorder(canvasImage.getGraphics()));
        } catch (Throwable t) {
            paintError = t;                          // reported on the test thread; the game goes on
            set("paintDone", true);
        }
    }

    /** One paint of the canvas as the game's own paint handshake does it, from this thread. */
    static void paint() {
        set("paintRequested", true);
        screen.paint(new Recorder(canvasImage.getGraphics()));
    }

    /** Whether image id (its variant t) was drawn since the last fresh(). */
    static boolean drewImage(int id, int t) {
        Image img = ((Image[]) get("images"))[(Integer) call("findImageIndex", id, t)];
        synchronized (drawnImages) {
            for (Image d : drawnImages) if (d == img) return true;
        }
        return false;
    }

    static void waitUntil(java.util.concurrent.Callable<Boolean> c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.call() && paintError == null) {
            if (System.currentTimeMillis() > end) {
                Thread t = GameScreen.thread;
                throw new AssertionError("timed out" + (t == null ? "" : " in " + java.util.Arrays.toString(t.getStackTrace())));
            }
            Thread.sleep(10);
        }
        if (paintError != null) throw new AssertionError("a paint failed", paintError);
    }

    static boolean wasDrawn(String s) {
        synchronized (drawn) {
            for (String d : drawn) if (d.contains(s)) return true;
        }
        return false;
    }

    /** A key as the device delivers it: pressed, then released (queued for the next frame). */
    static void press(int... codes) {
        for (int c : codes) {
            screen.keyPressed(c);
            screen.keyReleased(c);
        }
    }

    // ----- the game's own start and loop, step by step on this thread -----

    /** run()'s start: header, timer, options, sound bank 0, the language list (the preselected
     * row is taken with FIRE at its first paint), the one-time set-up and the intro popup. */
    static void boot() {
        boot(keys(FIRE));
    }

    static void boot(Runnable... atLanguageList) {
        set("cachedScoreBoard", -1);
        set("paintDone", true);
        call("loadMainData");
        call("initGraphics3D");
        call("resetTiming");
        call("loadOptions");
        call("loadSoundBank", 0);
        onPaint.addAll(java.util.Arrays.asList(atLanguageList));
        call("runLanguageSelection");
        call("initOnce");
        call("enterMenus");
        call("resetKeys");
        set("random", new java.util.Random(7));
    }

    /** boot(), the popup answered (FIRE = sound on, RSK = off), the intro left: the main menu. */
    static void toMainMenu(int popupKey) {
        boot();
        key(popupKey);
        key(FIRE);
    }

    static Runnable keys(final int... codes) {
        return new Runnable() { public void run() { press(codes); } };
    }

    /** One pass of run()'s loop as it stands there: clock, keys, the menu or game step (entering
     * and leaving a game), the paint it asks for. */
    static void frame() {
        call("updateFrameTimer");
        call("processKeys");
        if (b("inGame")) {
            if (!(Boolean) call("stepGame")) {
                call("unloadLevel");
                call("resetFrameTimer");
                set("levelLoaded", false);
                set("inGame", false);
                set("needsRepaint", false);
                call("enterMenus");
                call("resetKeys");
            }
        } else if (!(Boolean) call("updateMenu")) {
            set("needsRepaint", false);
            set("inGame", true);
            if (!b("levelLoaded")) {
                call("clearStatus");
                call("resetFrameTimer");
                set("levelLoaded", true);
                call("loadLevel");
            } else if (get("storedText") != null) {
                call("layoutText", get("storedFont"), get("storedText"), get("storedWidth"), get("storedHeight"), false);
            }
            call("resetKeys");
        }
        if (b("needsRepaint")) {
            paint();
            set("needsRepaint", false);
        }
    }

    /** Presses a key and runs one frame. */
    static void key(int... codes) {
        for (int c : codes) {
            press(c);
            frame();
        }
    }

    /** The game clock moves on by ms, then one frame runs. */
    static void advance(int ms) {
        set("currentTime", i("currentTime") + ms);
        frame();
    }

    /** FIRE on a name row: the game's text box opens, the name is typed and OK pressed. */
    static void typeName(final String name) {
        final Thread game = Thread.currentThread();
        Thread player = new Thread() {
            public void run() {
                try {
                    while (!(GameMidlet.display.getCurrent() instanceof javax.microedition.lcdui.TextBox)
                            || game.getState() != Thread.State.WAITING) {
                        Thread.sleep(5);
                    }
                    javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) GameMidlet.display.getCurrent();
                    box.setString(name);
                    screen.commandAction((javax.microedition.lcdui.Command) get("okCommand"), box);
                } catch (InterruptedException e) {
                    // the test ends
                }
            }
        };
        player.setDaemon(true);
        player.start();
        key(FIRE);
        settle();
    }

    /** New game from the main menu with the names stored in "mrgdefnames": mode, count, Start;
     * the game loads and shows the first player's panel. The game clock then moves only by advance(). */
    static void startGame(boolean solo, String... names) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeByte(names.length);
            for (String n : names) out.writeUTF(n);
            putRecord("mrgdefnames", bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        toMainMenu(FIRE);
        newGame(solo, names.length);
    }

    /** From the main menu: New game, the mode, the player count, Start; the game loads. */
    static void newGame(boolean solo, int players) {
        select(2);
        select(solo ? 23 : 22);
        key(DOWN);
        for (int n = 1; n < players; n++) key(RIGHT);
        key(UP, FIRE);
        frame();
        set("timePaused", true);
        frame();
        if (i("currentState") != 2) throw new AssertionError("no game");
    }

    /** From the player's panel: the die rolls n, the piece moves to (ring, slot), the question shows. */
    static void turn(int n, int ring, int slot) {
        key(FIRE);
        set("dieValue", n);
        advance(3001);
        if (i("currentState") != 4) throw new AssertionError("no roll: state " + i("currentState"));
        advance(1701);
        int[] cells = (int[]) get("moveCandidates");
        int k = 0;
        while (k < i("candidateCount") && (cells[2 * k] != ring || cells[2 * k + 1] != slot)) k++;
        if (k == i("candidateCount")) throw new AssertionError("(" + ring + "," + slot + ") not offered: "
                + java.util.Arrays.toString((int[]) get("unitState")) + " " + java.util.Arrays.toString(cells));
        set("targetIndex", k);
        call("updateCellStatus");                    // as the arrows leave it
        key(FIRE);
        advance(200 * n + 1);
        advance(slot == 9 ? 0 : 250 * (n + 2) + 1);
    }

    /** The answers shown (FIRE on the question), the right or a wrong one picked with 1, 2 or 3. */
    static void answer(boolean right) {
        if (i("currentState") == 8 || i("currentState") == 15) key(FIRE);
        String good = strings()[i("textIndex") + 1];
        int p = text().indexOf("1. " + good + "\n") >= 0 ? 0 : text().indexOf("2. " + good + "\n") >= 0 ? 1 : 2;
        key('1' + (right ? p : (p + 1) % 3));
    }

    /** FIRE on the answer's result: the answer counts and the next state comes up. */
    static void goOn() {
        key(FIRE);
        frame();
    }

    /** The menu on top of the stack. */
    static int top() {
        return ((int[]) get("menuStack"))[i("menuDepth")];
    }

    /** The item of the selected row. */
    static int item() {
        return ((int[]) get("rowEntries"))[i("selectedIndex")];
    }

    /** Down to the row of the item, then select. */
    static void select(int item) {
        for (int n = 0; n < 10 && item() != item; n++) key(DOWN);
        if (item() != item) throw new AssertionError("no row for item " + item);
        key(FIRE);
    }

    /** The laid-out text lines (lineText), two-column lines joined with " | ". */
    static String text() {
        String[] t = (String[]) get("lineText"), sub = (String[]) get("lineSubText");
        StringBuilder b = new StringBuilder();
        for (int n = 0; n < i("lineCount"); n++) b.append(t[n]).append(sub[n] == null ? "" : " | " + sub[n]).append('\n');
        return b.toString();
    }

    /** Whether the laid-out text, its wrapped lines joined again, holds s. */
    static boolean shows(String s) {
        return text().replace('\n', ' ').contains(s);
    }

    static byte[] record(String name) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void putRecord(String name, byte[] data) {
        try {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ----- GameScreen's statics by name -----

    static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int i(String name) { return ((Number) get(name)).intValue(); }
    static boolean b(String name) { return (Boolean) get(name); }
    static String[] strings() { return (String[]) get("strings"); }
    static short[] hs() { return (short[]) get("headerShorts"); }
    static byte[] options() { return (byte[]) get("options"); }

    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            if (f.getType() == long.class) f.setLong(null, ((Number) value).longValue());
            else f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    Object result = m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : screen, args);
                    if (paintError != null) throw new AssertionError("a paint failed", paintError);
                    return result;
                } catch (InvocationTargetException e) {
                    Throwable c = e.getCause();
                    if (c instanceof RuntimeException) throw (RuntimeException) c;
                    if (c instanceof Error) throw (Error) c;
                    throw new RuntimeException(c);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** Graphics that records the strings drawn and draws everything on an image. */
    static final class Recorder extends Graphics {
        final Graphics g;
        Recorder(Graphics g) { this.g = g; }
        public void drawString(String s, int x, int y, int a) { drawn.add(s); g.drawString(s, x, y, a); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font f) { g.setFont(f); }
        public Font getFont() { return g.getFont(); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void drawLine(int x, int y, int x2, int y2) { g.drawLine(x, y, x2, y2); }
        public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
        public void drawImage(Image i, int x, int y, int a) { drawnImages.add(i); g.drawImage(i, x, y, a); }
    }
}
