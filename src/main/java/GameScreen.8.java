/*
 * A full-screen game canvas whose drawing, input and score helpers all share static state. The
 * constructor that takes a GameApp records itself in inst and creates a thread bound to its run
 * method. drawSpinnerBackground draws nothing until buildSinTable has filled sinTable. Each call
 * to drawSpinnerBackground also advances the animation by one sector.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable,
        CommandListener {
    private static final int FONT_MENU = 0;
    private static final int FONT_BODY = 1;
    private static final int SW = 240;
    private static final int SH = 320;

    public static int[] table;
    public static int counter;
    public static int index;
    public static int phase;
    public static boolean active;
    public static int mode;
    public static int subMode;
    public static String[] str = new String[338];
    public static Graphics g;
    public static DataInputStream input;
    public static boolean showTitle;
    public static GameApp st;
    public static Thread t;
    public static GameScreen inst;
    public static boolean handled;
    public static boolean busy;
    public static int[] itemCounts = new int[5];
    public static int selectedIndex;
    public static int caret;
    public static int[] scoreVals;
    public static String[] nicks;
    public static int tick = 0;
    public static int timer;
    public static int delay;
    public static int step;
    public static boolean optionOn;
    public static int spin;
    public static int screenState;
    public static short[] sinTable;

    private static void drawSpinnerBackground() {
        int[] A = new int[6];
        A[0] = -2;
        A[2] = 2;
        A[3] = 2;
        A[5] = -2;
        int[] B = new int[]{1, 2, 1, -1, -2, -1};

        // Without a built table the whole background, including the label, is skipped.
        if (sinTable == null) return;

        g.setColor(0xE2E2E2);
        g.fillRect(0, 0, SW, SH);

        // The darker sector is the one where (i + spin) % 6 is 0, so it moves back one sector per
        // frame: spin 0 darkens i 0, and spin 1 darkens i 5 (arc 300 to 360 degrees).
        for (int i = 0; i < 6; i++) {
            int j = i + spin;
            int dy = -B[i];
            int dx = -A[i];

            g.setColor(j % 6 == 0 ? 0x9A9A9A : 0xADADAD);
            g.fillArc(75 + dx, 115 + dy, 90, 90, i * 60, 60);
        }

        g.setColor(0x373737);
        // The label is drawn twice, one pixel apart, with the darker pass first as a shadow.
        drawText(FONT_MENU, str[19], SW / 2 - 1, 212, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x9E9E9E);
        drawText(FONT_MENU, str[19], SW / 2, 211, Graphics.HCENTER | Graphics.TOP);

        spin++;
    }

    private static void handleCode(int code) {
        if (code == 23) {
            optionOn = true;
        } else if (code == 22) {
            optionOn = false;
        }
        // Codes 23 and 22 both push menu 21 only after optionOn has been set or cleared.
        if (code == 23 || code == 22) {
            pushMenu(21);
        }
        if (code == 33) {
            handled = true;
        }
        // handled is set before requestExit runs.
        if (code == 12) {
            handled = true;
            requestExit();
        }
        if (code == 11) {
            handled = true;
        }
    }

    private static void drawMenuScreen() {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, SW, SH);

        if (showTitle) {
            g.setColor(0x000000);
            drawText(FONT_BODY, str[caret], SW / 2, 44, Graphics.HCENTER | Graphics.TOP);
        }

        // When busy is true and showTitle is false, only the white fill is drawn. A zero count at
        // selectedIndex shows a ring instead of the caret text.
        if (!showTitle && !busy) {
            if (itemCounts[selectedIndex] == 0) {
                drawRing(SW / 2, 5, true);
            } else {
                g.setColor(0x000000);
                drawText(FONT_BODY, str[caret], SW / 2, 44, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    private static void setScreenState(int code) {
        // Only the change from state 0 to 18 swaps tracks; the new state is stored in every case.
        if (code == 18 && screenState == 0) {
            stopIfCurrent(0);
            playTrack(1, 1);
        }
        screenState = code;
    }

    private static String buildScoreText(int which) {
        // Any value other than 0 or 1 returns null without loading scores.
        if (which != 0 && which != 1) return null;
        loadScores(which);

        StringBuffer sb = new StringBuffer();
        // Each of the ten rows prints entry i + 10 before the dot and entry i after the 0x15
        // character; with which 0 the value ends in "%".
        for (int i = 0; i < 10; i++) {
            sb.append((char) 0x14)
                    .append(scoreVals[i + 10])
                    .append(". ")
                    .append(nicks[i])
                    .append((char) 0x15)
                    .append(scoreVals[i]);
            if (which == 0) sb.append("%");
            sb.append("\n");
        }
        return sb.toString();
    }

    // Fixed-point sine table: a cosine recurrence over one-degree steps, shifted by 270 degrees.
    private static void buildSinTable() {
        if (sinTable != null) return;

        int[] a = new int[360];
        // Values are scaled by 2^30, and each new one is 2·cos(1°)·c[n] − c[n−1]; shifting right
        // by 14 leaves a scale of 65536.
        long r0 = 1073741824L;
        long r1 = 1073578287L;

        a[0] = (int) (r0 >> 14);
        a[1] = (int) (r1 >> 14);
        for (int i = 2; i < 90; i++) {
            final long v = (r1 * 2147156574L >> 30) - r0;
            a[i] = (int) (v >> 14);
            r0 = r1;
            r1 = v;
        }
        a[90] = 0;
        // Cosine is odd about 90 degrees, so a[91] = −a[89].
        for (int i = 89; i > 0; i--) {
            a[90 + i] = -a[90 - i];
        }
        a[180] = -65536;
        // The second half mirrors about 180 degrees, so a[181] = a[179].
        for (int i = 179; i > 0; i--) {
            a[180 + i] = a[180 - i];
        }

        sinTable = new short[360];
        for (int i = 0; i < 360; i++) {
            // Reading 270 degrees ahead turns cosine into sine, and the shift by 2 scales 65536 to
            // 16384 to fit a short: entry 90 takes a[0], giving 16384.
            sinTable[i] = (short) (a[(i + 270) % 360] >> 2);
        }
    }

    public GameScreen() {
        // Leaves every static field unchanged.
        super(false);
    }

    public GameScreen(GameApp s) {
        super(false);
        st = s;
        inst = this;
        setFullScreenMode(true);
        t = new Thread(this);
    }
}
