import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The rules the jobs rest on, related cases grouped. */
public class RulesTest extends GameHarness {
    /** One image record as the /g files hold it: palette 0, the pixels, the variant ids. */
    private static void imageRecord(int w, int h, byte[] pixels, int... variants) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(0);
        out.write(pixels);
        out.writeByte(variants.length);
        for (int v : variants) out.writeByte(v);
        set("resourceStream", new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
    }

    /** Palette indices of an image read back from its pixels (0 transparent, 1 white, 2 black). */
    private static int[][] indices(Image img) {
        int[] argb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int[][] px = new int[img.getHeight()][img.getWidth()];
        for (int n = 0; n < argb.length; n++) {
            int c = argb[n];
            px[n / img.getWidth()][n % img.getWidth()] = (c >>> 24) == 0 ? 0 : (c & 0xffffff) == 0xffffff ? 1 : c == 0xff000000 ? 2 : -1;
        }
        return px;
    }

    @Test
    public void pngReencodingAndImageVariants() throws Exception {
        call("loadMainData");
        call("loadPalettes");
        int base = hs()[168 + 46];
        int[][] src = {{1, 2, 0}, {2, 2, 1}};
        imageRecord(3, 2, new byte[] {1, 2, 0, 2, 2, 1}, 2, 4, 5, 1, 3, 6, 7);
        assertEquals(base + 8, call("readImageRecord", base));
        Image[] images = (Image[]) get("images");
        assertArrayEquals(src, indices(images[base]));
        // 2 turns it half round, 4 mirrors left-right, 5 top-bottom; the variants follow the base.
        assertArrayEquals(new int[][] {{1, 2, 2}, {0, 2, 1}}, indices(images[(Integer) call("findImageIndex", 46, 2)]));
        assertArrayEquals(new int[][] {{0, 2, 1}, {1, 2, 2}}, indices(images[(Integer) call("findImageIndex", 46, 4)]));
        assertArrayEquals(new int[][] {{2, 2, 1}, {1, 2, 0}}, indices(images[(Integer) call("findImageIndex", 46, 5)]));
        // 1, 3, 6 and 7 swap the axes: four different quarter-turn/transposed images of the same pixels.
        Set<String> swapped = new HashSet<String>();
        for (int t : new int[] {1, 3, 6, 7}) {
            int[][] v = indices(images[(Integer) call("findImageIndex", 46, t)]);
            assertEquals(3, v.length);
            boolean direct = true, acrossX = true, acrossY = true, turned = true;
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 2; x++) {
                    direct &= v[y][x] == src[x][y];
                    acrossX &= v[y][x] == src[1 - x][y];
                    acrossY &= v[y][x] == src[x][2 - y];
                    turned &= v[y][x] == src[1 - x][2 - y];
                }
            }
            assertTrue("transform " + t, direct || acrossX || acrossY || turned);
            swapped.add(java.util.Arrays.deepToString(v));
        }
        assertEquals(4, swapped.size());

        // A picture bigger than one stored deflate block (4087 bytes).
        byte[] big = new byte[100 * 50];
        big[0] = 2;
        big[big.length - 1] = 2;
        java.util.Arrays.fill(big, 4000, 4200, (byte) 1);
        imageRecord(100, 50, big);
        call("readImageRecord", 10);
        int[][] v = indices(images[10]);
        assertEquals(2, v[0][0]);
        assertEquals(0, v[0][1]);
        assertEquals(1, v[40][0]);
        assertEquals(1, v[41][99]);
        assertEquals(0, v[42][0]);
        assertEquals(2, v[49][99]);
    }

    @Test
    public void paletteLoading() {
        call("loadMainData");
        call("loadPalettes");
        short[][] palettes = (short[][]) get("rgbList");
        assertEquals(1, palettes.length);
        assertEquals(14, palettes[0].length);
        assertEquals(0, palettes[0][0]);
        assertEquals((short) 0xffff, palettes[0][1]);    // white
        assertEquals(0, palettes[0][2]);                 // black
        assertEquals((short) 0x8410, palettes[0][3]);    // grey 838383
        call("loadPalettes");
        assertSame(palettes, get("rgbList"));
        // Group 5 drawn with palette 0: the corner's grey fill, its black border, the mirrored copies.
        call("loadImageGroup", 5);
        Image corner = ((Image[]) get("images"))[hs()[168 + 46]];
        int[] argb = new int[2];
        corner.getRGB(argb, 0, 2, 0, 7, 2, 1);
        assertEquals(0xff000000, argb[0]);
        assertEquals(0xff848284, argb[1]);
    }

    private static String[] lines() {
        return java.util.Arrays.copyOf((String[]) get("lineText"), i("lineCount"));
    }

    @Test
    public void textLayout() {
        int fh = javax.microedition.lcdui.Font.getFont(64, 1, 8).getHeight();
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
        call("layoutText", 0, words + "\n" + words, 80, 4 * fh, false);
        String[] lines = lines();
        StringBuilder joined = new StringBuilder();
        byte[] paragraph = (byte[]) get("lineParagraphs");
        int second = -1;
        for (int n = 0; n < lines.length; n++) {
            assertTrue(lines[n], (Integer) call("textWidth", 0, lines[n]) < 80);
            if (paragraph[n] == 1 && second < 0) second = n;
            joined.append(n == 0 ? "" : n == second ? "\n" : " ").append(lines[n]);
        }
        assertEquals(words + "\n" + words, joined.toString());
        assertEquals(0, paragraph[second - 1]);
        assertEquals(4, i("linesPerPage"));
        assertEquals((lines.length + 3) / 4, i("pageCount"));
        assertEquals(lines.length - 4, i("maxTopLine"));

        // A word wider than the box is cut, nothing lost.
        call("layoutText", 0, "abcdefghijklmnopqrstuvwxyz", 40, 10 * fh, false);
        assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", lines()));
        assertTrue(lines().length > 1);

        // Two columns: left part, right part on the same line; one too wide breaks at the split.
        int w = (Integer) call("textWidth", 0, "a long left column") + 4;
        call("layoutText", 0, "\u00141. Ann\u001575\n\u0014a long left column\u0015right", w, 10 * fh, false);
        int[] flags = (int[]) get("lineAnchors");
        String[] right = (String[]) get("lineSubText");
        assertEquals("1. Ann", lines()[0]);
        assertEquals("75", right[0]);
        assertEquals(-65535, flags[0]);
        assertEquals("a long left column", lines()[1]);
        assertEquals("right", lines()[2]);
        assertEquals(24, flags[2]);

        // A page draws its own lines only.
        call("layoutText", 0, "l1\nl2\nl3\nl4\nl5", 100, 2 * fh, false);
        set("graphics", new Recorder(Image.createImage(240, 320).getGraphics()));
        call("drawTextLines", 0, 0, 0, 2);
        assertEquals(java.util.Arrays.asList("l3", "l4"), drawn);
        assertEquals(3, i("pageCount"));

        // A text of more than 100 lines keeps the first 100 that the line arrays hold.
        StringBuilder many = new StringBuilder("l0");
        for (int n = 1; n < 120; n++) many.append("\nl").append(n);
        call("layoutText", 0, many.toString(), 100, 2 * fh, false);
        assertEquals(100, lines().length);
        assertEquals("l99", lines()[99]);
        assertEquals(50, i("pageCount"));
    }

    @Test
    public void scoreTableInsertionAndRanks() {
        call("loadScores", 1);
        assertEquals(6, call("insertScore", 1, "Ann", 50000, 0, 0, null));   // below the tie
        assertEquals(-1, call("insertScore", 1, "Bob", 5, 0, 0, null));
        assertEquals(0, call("insertScore", 1, "Cid", 100001, 0, 0, null));
        int[] table = (int[]) get("scoreValues");
        String[] names = (String[]) get("highScoreNames");
        assertEquals("Cid", names[0]);
        assertEquals("Ann", names[7]);
        assertEquals(30000, table[9]);                                   // 10000 and 20000 dropped
        for (int n = 0; n < 10; n++) assertEquals(n + 1, table[10 + n]);
        set("cachedScoreBoard", -1);
        call("loadScores", 1);
        assertEquals("Ann", ((String[]) get("highScoreNames"))[7]);       // kept in "4201"

        // After a reset the cached table is still the board it is cached for.
        call("loadScores", 0);
        call("resetAllScores");
        assertEquals(1, call("insertScore", 0, "Dee", 75, 0, 0, null));
        set("cachedScoreBoard", -1);
        assertTrue((Boolean) call("loadScores", 0));
        assertEquals(75, ((int[]) get("scoreValues"))[1]);
    }

    /** Neighbours of a board cell: one centre (slot 0), six spokes 1..6, six arcs 6..11 joined 11 to the next 6. */
    private static List<int[]> neighbours(int r, int s) {
        List<int[]> n = new ArrayList<int[]>();
        if (s == 0) {
            for (int k = 0; k < 6; k++) n.add(new int[] {k, 1});
            return n;
        }
        n.add(new int[] {s == 1 ? 0 : r, s - 1});
        if (s < 11) n.add(new int[] {r, s + 1});
        if (s == 11) n.add(new int[] {(r + 1) % 6, 6});
        if (s == 6) n.add(new int[] {(r + 5) % 6, 11});
        return n;
    }

    private static String cell(int r, int s) {
        return s == 0 ? "centre" : r + "," + s;
    }

    /** Where walks of n steps that never turn back end. */
    private static void walks(int r, int s, String from, int n, Set<String> ends) {
        if (n == 0) {
            ends.add(cell(r, s));
            return;
        }
        for (int[] c : neighbours(r, s)) {
            if (!cell(c[0], c[1]).equals(from)) walks(c[0], c[1], cell(r, s), n - 1, ends);
        }
    }

    @Test
    public void boardMovesAndPaths() {
        boot();
        short[] board = (short[]) get("boardGrid");
        set("playerCount", 1);
        int[] unit = new int[4];
        set("unitState", unit);
        int[] cells = (int[]) get("moveCandidates");
        int[] path = new int[12];
        set("stepPath", path);
        for (int r = 0; r < 6; r++) {
            for (int s = r == 0 ? 0 : 1; s < 12; s++) {
                for (int n = 1; n <= 6; n++) {
                    unit[1] = r;
                    unit[2] = s;
                    set("dieValue", n);
                    call("buildMoveCandidates");
                    int count = i("candidateCount"), aliases = i("aliasCount"), rollAgain = 0;
                    String at = cell(r, s) + " rolling " + n;
                    assertTrue(at, count <= 10);
                    Set<String> offered = new HashSet<String>(), expected = new HashSet<String>();
                    walks(r, s, "", n, expected);
                    for (int k = 0; k < count; k++) {
                        set("targetIndex", k);
                        call("computeStepPath");
                        int[] end = {cells[2 * k], cells[2 * k + 1]};
                        if (k >= count - aliases) {
                            // the roll-again cell (r', 9) also offers the headquarters of ring r' + 4
                            assertEquals(at, 6, end[1]);
                            end = new int[] {(end[0] + 2) % 6, 9};
                        } else {
                            offered.add(cell(end[0], end[1]));
                            if (end[1] == 9) rollAgain++;
                        }
                        int pr = r, ps = s;
                        for (int step = 0; step < n; step++) {
                            boolean next = false;
                            for (int[] c : neighbours(pr, ps)) next |= cell(c[0], c[1]).equals(cell(path[step], path[step + 6]));
                            assertTrue(at + " step " + step, next);
                            pr = path[step];
                            ps = path[step + 6];
                        }
                        assertEquals(at, cell(end[0], end[1]), cell(pr, ps));
                    }
                    assertEquals(at, rollAgain, aliases);
                    assertEquals(at, expected, offered);

                    // The arrows only ever move to a cell on their side, and reach every cell offered.
                    Set<Integer> reached = new HashSet<Integer>();
                    List<Integer> todo = new ArrayList<Integer>();
                    todo.add(0);
                    while (!todo.isEmpty()) {
                        int from = todo.remove(0);
                        if (!reached.add(from)) continue;
                        int fx = board[cells[2 * from] * 36 + cells[2 * from + 1] * 3 + 1], fy = board[cells[2 * from] * 36 + cells[2 * from + 1] * 3 + 2];
                        for (int[] d : new int[][] {{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                            set("targetIndex", from);
                            call("moveToNearest", d[0], d[1]);
                            int to = i("targetIndex");
                            int tx = board[cells[2 * to] * 36 + cells[2 * to + 1] * 3 + 1], ty = board[cells[2 * to] * 36 + cells[2 * to + 1] * 3 + 2];
                            assertTrue(at, to == from || (tx - fx) * d[0] > 0 || (ty - fy) * d[1] > 0);
                            todo.add(to);
                        }
                    }
                    assertEquals(at, count, reached.size());
                }
            }
        }
        // Taking the headquarters offered for a roll-again cell: the piece runs to (0, 9) and lands on (4, 6).
        fresh();
        startGame(true, "Ann");
        turn(6, 0, 6);
        answer(true);
        goOn();
        key(FIRE);
        set("dieValue", 3);
        advance(3001);
        advance(1701);
        assertEquals(2, i("aliasCount"));                     // (5, 9) and (0, 9)
        cells = (int[]) get("moveCandidates");
        assertArrayEquals(new int[] {4, 6}, new int[] {cells[2 * i("candidateCount") - 2], cells[2 * i("candidateCount") - 1]});
        set("targetIndex", i("candidateCount") - 1);
        call("updateCellStatus");                          // as the arrows leave it
        key(FIRE);
        path = (int[]) get("stepPath");
        assertArrayEquals(new int[] {0, 9}, new int[] {path[2], path[8]});
        assertArrayEquals(new int[] {4, 6}, java.util.Arrays.copyOfRange((int[]) get("unitState"), 1, 3));
        advance(601);
        assertEquals(7, i("currentState"));                 // a headquarters question follows, no second roll
    }

    @Test
    public void dieAndStateTiming() {
        set("currentTime", 10000);
        call("scheduleState", 3000, 4);
        set("currentTime", 13000);
        call("applyPendingState");
        assertEquals(0, i("nextState"));
        set("currentTime", 13001);
        call("applyPendingState");
        assertEquals(4, i("nextState"));
        assertEquals(-1, i("pendingState"));
        // A state asked for at once cancels the one pending; a second ask in the same step waits.
        call("scheduleState", 100, 9);
        call("queueState", 5);
        call("queueState", 6);
        set("currentTime", 20000);
        call("applyPendingState");
        assertEquals(5, i("nextState"));
        assertEquals(13001, ((Number) get("lastInputTime")).intValue());
        // After ten questions the round ends with the standings instead of another roll.
        set("rollsPlayed", 10);
        call("enterState", 3);
        assertEquals(19, i("nextState"));

        // The die: 1 to 6, each face; when it settles, faces n and 7 - n point opposite ways.
        Set<Integer> faces = new HashSet<Integer>();
        set("random", new java.util.Random(1));
        for (int n = 0; n < 600; n++) {
            call("rollDie");
            faces.add(i("dieValue"));
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(1, 2, 3, 4, 5, 6)), faces);
        float[][] up = new float[7][];
        set("deadline", 20000L);
        set("frameStep", 5);
        set("dieRolling", true);
        for (int n = 1; n <= 6; n++) {
            set("dieValue", n);
            call("stepDiePhysics");
            javax.microedition.m3g.Transform t = new javax.microedition.m3g.Transform();
            t.postRotate(i("dieRotX") / 10000f, 1, 0, 0);
            t.postRotate(i("dieRotY") / 10000f, 0, 1, 0);
            t.postRotate(i("dieRotZ") / 10000f, 0, 0, 1);
            up[n] = new float[] {t.matrix[4], t.matrix[5], t.matrix[6]};   // the die's axis shown on top
        }
        Set<String> sides = new HashSet<String>();
        for (int n = 1; n <= 6; n++) {
            for (int a = 0; a < 3; a++) assertEquals(-up[n][a], up[7 - n][a], 1e-4f);
            sides.add(Math.round(up[n][0]) + "," + Math.round(up[n][1]) + "," + Math.round(up[n][2]));
        }
        assertEquals(6, sides.size());
    }

    @Test
    public void containsValueLists() {
        call("loadMainData");
        assertTrue((Boolean) call("containsValue", 43, 43));
        assertFalse((Boolean) call("containsValue", 44, 43));
        // 0x30011: the three values at 17, 18, 19 (45, 103, 44); 16 and 20 are outside.
        assertTrue((Boolean) call("containsValue", 45, 0x30011));
        assertTrue((Boolean) call("containsValue", 44, 0x30011));
        assertFalse((Boolean) call("containsValue", 106, 0x30011));
        assertFalse((Boolean) call("containsValue", 0, 0x30011));
        assertTrue((Boolean) call("containsValue", 43, 0x40016));
        assertFalse((Boolean) call("containsValue", 43, 0x2001A));
    }

    @Test
    public void frameTimer() {
        set("inGame", true);
        call("resetTiming");
        // A stall of five seconds moves the game clock by 10 ms only.
        set("clockOrigin", i("clockOrigin") - 5000);
        call("updateFrameTimer");
        assertEquals(10, i("frameStep"));
        assertEquals(10, i("currentTime"));
        // Samples 0, 100, 200 and now 300: average 100; the smoothed clock 180 + 100 + (300 - 280) / 4.
        set("timeSamples", new int[] {0, 0, 100, 200});
        set("sampleCount", 3);
        set("smoothTime", 180);
        set("blinkTime", 180);
        boolean blink = b("blinkState");
        set("clockOrigin", (int) System.currentTimeMillis() - 300);
        call("updateFrameTimer");
        int raw = i("rawTime");                            // 300, or a little more on a slow machine
        assertTrue(raw >= 300 && raw < 400);
        assertEquals(180 + raw / 3 + ((raw - 180 - raw / 3) >> 2), i("smoothTime"));   // 285 at 300
        assertEquals(i("smoothTime") - 180, i("frameStep"));
        assertEquals(10 + i("frameStep"), i("currentTime"));
        assertEquals(blink, b("blinkState"));
        int time = i("currentTime");
        // Paused or in the menus the game clock stands; the blink turns after 300 ms.
        set("timePaused", true);
        set("clockOrigin", i("clockOrigin") - 400);
        call("updateFrameTimer");
        assertEquals(time, i("currentTime"));
        assertEquals(!blink, b("blinkState"));
    }

    @Test
    public void errorPaths() throws Exception {
        // No "ropt": sound and vibration on; a short one counts as none.
        putRecord("ropt", new byte[] {0, 0, 40});
        call("loadMainData");
        call("loadOptions");
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0}, options());
        // A short "TRC_Q": the categories it holds go on, the others ask one of their ten questions next.
        putRecord("TRC_Q", new byte[] {0, 4, 0, 2});
        fresh(false);
        boot();
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0}, (int[]) get("categoryStage"));
        int[] asked = (int[]) get("stageQuestionCount");
        assertEquals(2, asked[1]);
        for (int c = 2; c < 6; c++) assertTrue(asked[c] >= -1 && asked[c] < 9);
        // A full key queue is emptied, not overrun.
        for (int n = 0; n < 25; n++) screen.keyPressed(DOWN);
        assertEquals(25 - 19, i("keyQueueLength"));
        screen.keyPressed(100);
        screen.keyReleased(-51);
        assertEquals(25 - 19, i("keyQueueLength"));
        call("resetKeys");
        // No score record: the defaults, written at once.
        assertFalse((Boolean) call("loadScores", 0));
        assertNotNull(record("4200"));
    }
}
