/*
 * Writes the game's binary resource files from the plain sources in src/main/data. Maven runs it
 * in generate-resources, from the project root:
 *
 *     java src/build/ResourceGenerator.java src/main/data target/classes
 *
 * The game opens these names from the jar root (no extension):
 *   i        header: 52 bytes HB, 534 shorts HS, 78 ints HI, big-endian, exactly 1432 bytes
 *   p        palettes (RGB565, big-endian)
 *   g0..g6   image groups: one record per image, palette indices, transform ids of the variants
 *   s        sounds: the MIDI files one after another
 *   l0..l4   interface strings (packs 0-2) in English, French, Italian, German, Spanish
 *   l5       the questions (packs 3-8), one copy that every language's rows point at
 *   b0       data block: wedge and ring offsets, question table, board (598 bytes, big-endian)
 *   b1       placeholder meshes (little-endian)
 * Every count, offset and index in the header is computed here, and each file is checked against
 * the limits of the game's readers (which hang or crash on bad data): a bad source stops the
 * build with a message. shared/resources.md describes the layouts this follows.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class ResourceGenerator {
    static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"}; // the game's order, L = 0..4
    static final int QUESTION_FILE = 5;              // /l5 holds the questions of every language
    static final int[] TEXTURE_IDS = {1, 5, 6, 7};   // images the game turns into M3G textures
    static final Map<Integer, String> VARIANTS = new HashMap<>(); // transformed copies the game draws
    static {
        VARIANTS.put(46, "4,5,2");                                   // panel corner, four ways
        for (int id = 56; id <= 61; id++) VARIANTS.put(id, "4");     // slot frame halves
    }

    static Path source, target;
    static final byte[] HB = new byte[52];
    static final short[] HS = new short[534];
    static final int[] HI = new int[78];
    static final BitSet fromHeaderFile = new BitSet(); // HS entries set by header.txt
    static final BitSet computed = new BitSet();       // HS entries computed here

    public static void main(String[] args) throws IOException {
        if (args.length != 2) fail("usage: java ResourceGenerator.java <data dir> <output dir>");
        source = Paths.get(args[0]);
        target = Paths.get(args[1]);
        Files.createDirectories(target);
        readHeaderFile();
        writeStrings();
        fillMenus();
        writeImages();
        writeSounds();
        writeBlock0();
        writeMeshes();
        // The header goes last: every step above filled in its part of the tables.
        computed.or(fromHeaderFile);
        check(computed.cardinality() == 534, "HS[" + computed.nextClearBit(0) + "] has no value");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(HB);
        for (short s : HS) out.writeShort(s);
        for (int i : HI) out.writeInt(i);
        check(bytes.size() == 1432, "/i must be 1432 bytes");
        write("i", bytes.toByteArray());
    }

    // ---------------------------------------------------------------------------------------
    // header.txt: the values chosen by hand (key lists HS[0..32], pack starts HS[33..42])

    static void readHeaderFile() throws IOException {
        for (String[] row : table("header.txt")) {
            check(row.length == 3 && row[0].equals("HS"), "header.txt: expected 'HS <index> <value>'");
            int index = num(row[1]);
            check(index >= 0 && index < 43, "header.txt sets HS[0..42] only, got " + index);
            HS[index] = (short) num(row[2]);
            fromHeaderFile.set(index);
        }
        check(fromHeaderFile.cardinality() == 43, "header.txt must set each of HS[0..42]");
        check(HS[33] == 0 && HS[42] == 338, "packs must cover string slots 0..337");
        for (int p = 0; p < 9; p++) check(HS[33 + p] < HS[34 + p], "pack starts must increase");
    }

    /** Sets a computed header short; refuses values header.txt already set or that do not fit. */
    static void put(int index, int value) {
        check(!fromHeaderFile.get(index), "HS[" + index + "] is computed, not set by header.txt");
        check(value >= Short.MIN_VALUE && value <= Short.MAX_VALUE, "HS[" + index + "] out of range");
        HS[index] = (short) value;
        computed.set(index);
    }

    // ---------------------------------------------------------------------------------------
    // Strings: /l0../l4 (packs 0-2 of each language) and /l5 (packs 3-8, the questions).
    // A string is a length byte (255 = a u16 length follows) and one byte per character, the
    // index of the character in the table HS[43..159] (at most 117 characters).

    static final int PACKS = 9, UI_PACKS = 3;
    static List<Character> charTable;

    static void writeStrings() throws IOException {
        int uiCount = HS[33 + UI_PACKS];
        List<List<String>> ui = new ArrayList<>();
        for (String language : LANGUAGES) {
            List<String> strings = new ArrayList<>();
            for (String line : lines("strings-" + language + ".txt"))
                if (!line.startsWith("#")) strings.add(line.replace("\\n", "\n"));
            check(strings.size() == uiCount, "strings-" + language + ".txt: " + strings.size()
                    + " strings, the packs need " + uiCount);
            ui.add(strings);
        }
        // questions.txt: "prompt | right | wrong | wrong", ten a category, categories in order.
        List<String> questions = new ArrayList<>();
        for (String line : lines("questions.txt")) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] parts = line.split("\\|");
            check(parts.length == 4, "questions.txt: need a prompt and three answers: " + line);
            check(!parts[1].trim().equals(parts[2].trim()) && !parts[1].trim().equals(parts[3].trim()),
                    "questions.txt: a wrong answer equals the right one: " + line);
            for (String part : parts) questions.add(part.trim());
        }
        check(questions.size() == 338 - uiCount, "questions.txt: 10 questions per pack 3-8 needed");
        for (int p = UI_PACKS; p < PACKS; p++)
            check(HS[34 + p] - HS[33 + p] == 40, "pack " + p + " must hold 10 questions (40 slots)");

        // The character table: every character the texts use, in code order.
        TreeSet<Character> used = new TreeSet<>();
        for (List<String> strings : ui) for (String s : strings) for (char c : s.toCharArray()) used.add(c);
        for (String s : questions) for (char c : s.toCharArray()) used.add(c);
        check(used.size() <= 117, "the texts use " + used.size() + " characters, at most 117 fit");
        charTable = new ArrayList<>(used);
        for (int c = 0; c < 117; c++) put(43 + c, c < charTable.size() ? (short) (char) charTable.get(c) : 0);

        for (int language = 0; language < LANGUAGES.length; language++)
            write("l" + language, packs(ui.get(language), 0, UI_PACKS, language, 0, language));
        byte[] shared = null;
        for (int language = 0; language < LANGUAGES.length; language++)  // every language's rows point at /l5
            shared = packs(questions, UI_PACKS, PACKS, language, uiCount, QUESTION_FILE);
        write("l" + QUESTION_FILE, shared);
    }

    /** Encodes packs first..last-1 as one file /l<file>; points the language's HB/HI rows at them. */
    static byte[] packs(List<String> strings, int first, int last, int language, int firstSlot, int file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = first; p < last; p++) {
            HB[p + 9 * language] = (byte) file;
            HI[p + 9 * language] = out.size();
            for (int slot = HS[33 + p]; slot < HS[34 + p]; slot++) {
                String s = strings.get(slot - firstSlot);
                check(s.length() < 65536, "string " + slot + " too long");
                if (s.length() < 255) out.write(s.length());
                else { out.write(255); out.write(s.length() >> 8); out.write(s.length()); }
                for (char c : s.toCharArray()) out.write(charTable.indexOf(c));
            }
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Menus and items (menus.txt): menu records in HS[266..375], menu offsets in HS[376..397],
    // item records (type, param, state, string) in HS[398..533].

    static final List<String> ITEM_TYPES = Arrays.asList("none", "menu", "command", "code", "toggle", "adjust");

    static void fillMenus() throws IOException {
        short[][] items = new short[34][];
        Map<Integer, List<Integer>> menus = new TreeMap<>();
        List<Integer> block = new ArrayList<>();
        int[] offsets = new int[22];
        for (String[] row : table("menus.txt")) {
            int id = num(row[1]);
            if (row[0].equals("item")) {
                check(row.length == 6 && id >= 0 && id < 34 && items[id] == null, "menus.txt: bad item " + id);
                int type = ITEM_TYPES.indexOf(row[2]);
                check(type >= 0, "menus.txt: item " + id + " has an unknown type " + row[2]);
                items[id] = new short[] {(short) type, (short) num(row[3]), (short) num(row[4]), (short) num(row[5])};
                continue;
            }
            check(id >= 0 && id < 22 && !menus.containsKey(id), "menus.txt: bad menu " + id);
            List<Integer> record = new ArrayList<>();
            List<Integer> words = new ArrayList<>();
            for (int k = 3; k < row.length; k++) words.add(num(row[k]));
            record.add(Arrays.asList("list", "page", "", "editor").indexOf(row[0]));
            record.add(num(row[2]));
            switch (row[0]) {
                case "list":   record.add(words.size()); record.addAll(words); break;
                case "page":   check(words.size() == 2, "page " + id + ": <kind> <source>"); record.addAll(words); break;
                case "editor": check(words.size() == 2 && words.get(0) <= 6, "editor " + id + ": <max names, <= 6> <action>");
                               record.addAll(Arrays.asList(words.get(0), 0, words.get(1))); break;
                default:       fail("menus.txt: unknown record " + row[0]);
            }
            offsets[id] = block.size();
            block.addAll(record);
            menus.put(id, record);
        }
        check(block.size() <= 110, "menu records take " + block.size() + " shorts, 110 fit");
        for (int i = 0; i < 110; i++) put(266 + i, i < block.size() ? block.get(i) : 0);
        for (int m = 0; m < 22; m++) put(376 + m, offsets[m]);
        for (int i = 0; i < 34; i++)
            for (int w = 0; w < 4; w++) put(398 + 4 * i + w, items[i] == null ? 0 : items[i][w]);

        // The limits of the game's menu code.
        for (Map.Entry<Integer, List<Integer>> e : menus.entrySet()) {
            int m = e.getKey();
            List<Integer> record = e.getValue();
            check(record.get(1) < HS[36], "menu " + m + ": title must be an interface string");
            if (record.get(0) == 0) {
                List<Integer> rows = record.subList(3, record.size());
                check(rows.size() <= 9, "menu " + m + ": at most 9 rows");
                boolean selectable = false;
                for (int item : rows) {
                    if (item == -1) continue;
                    check(items[item] != null, "menu " + m + " lists undefined item " + item);
                    selectable |= items[item][2] == 0;
                }
                check(selectable, "menu " + m + " needs a selectable row (up/down would never stop)");
            } else if (record.get(0) == 1) {
                check(record.get(2) != 1 || record.get(3) < HS[36], "page " + m + ": text must be an interface string");
                check(record.get(2) == 1 || record.get(3) < 256, "page " + m + ": score source must be < 256");
            }
        }
        for (int m : new int[] {0, 2, 3, 5, 6, 7, 8, 9, 18, 21}) check(menus.containsKey(m), "menu " + m + " is opened by the game");
        for (int m : new int[] {3, 7, 8, 9}) check(menus.get(m).get(0) == 1, "menu " + m + " must be a page");
        List<Integer> main = menus.get(0);
        check(main.get(0) == 0 && main.subList(3, main.size()).contains(1) && main.get(main.size() - 1) == -1,
                "menu 0 must list item 1 and end with a spare row (-1)");
        check(menus.get(21).get(0) == 3, "menu 21 must be the name editor");
        for (int i = 0; i < 34; i++) {
            if (items[i] == null) continue;
            check(items[i][3] < HS[36], "item " + i + ": string must be an interface string");
            check(items[i][0] != 1 || menus.containsKey((int) items[i][1]), "item " + i + " opens an undefined menu");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Images (images.txt): /p holds the palette, /g<N> the images of group N, each record
    // u16 width, u16 height, u8 palette, width*height palette indices, u8 variant count,
    // one s8 transform id per variant. A record fills 1 + variants image slots.

    static void writeImages() throws IOException {
        List<String[]> rows = table("images.txt");
        Map<String, Integer> colour = new HashMap<>();
        colour.put("none", 0);
        ByteArrayOutputStream palette = new ByteArrayOutputStream();
        DataOutputStream paletteOut = new DataOutputStream(palette);
        List<Integer> rgb = new ArrayList<>();
        for (String[] row : rows)
            if (row[0].equals("colour")) {
                colour.put(row[1], rgb.size() + 1);
                rgb.add(Integer.parseInt(row[2], 16));
            }
        int paletteSize = rgb.size() + 1; // entry 0 is not stored: it is the transparent colour
        check(paletteSize < 256, "palette too big");
        paletteOut.writeByte(1);
        paletteOut.writeByte(paletteSize);
        for (int c : rgb) paletteOut.writeShort(((c >> 19 & 0x1f) << 11) | ((c >> 10 & 0x3f) << 5) | (c >> 3 & 0x1f));
        write("p", palette.toByteArray());

        ByteArrayOutputStream[] groups = new ByteArrayOutputStream[7];
        BitSet ids = new BitSet();
        int slot = 0, group = -1;
        for (String[] row : rows) {
            if (!row[0].equals("image")) continue;
            check(row.length == 8, "images.txt: 'image id group width height fill border variants'");
            int id = num(row[1]), g = num(row[2]), w = num(row[3]), h = num(row[4]);
            check(id >= 0 && id < 68 && !ids.get(id), "image id " + id + " must be 0..67 and appear once");
            check(g >= group && g < 7, "image " + id + ": images must be listed group by group, groups 0..6");
            while (group < g) { group++; put(160 + group, slot); groups[group] = new ByteArrayOutputStream(); }
            ids.set(id);
            put(168 + id, slot);
            Integer fill = colour.get(row[5]), border = colour.get(row[6]);
            check(fill != null && border != null, "image " + id + ": unknown colour");
            check(w > 0 && h > 0 && w < 65536 && h < 65536, "image " + id + ": bad size");
            // The game rebuilds the PNG in a 67322-byte buffer that holds the pixels at its end.
            int png = w * h + h + 17 * (((w + 1) * h + 4086) / 4087) + 75 + 3 * paletteSize;
            check(png <= 67321, "image " + id + " is too big for the game's PNG buffer");
            for (int t : TEXTURE_IDS)
                if (t == id) check(Integer.bitCount(w) == 1 && Integer.bitCount(h) == 1 && w <= 256 && h <= 256,
                        "image " + id + " is a texture: its sides must be powers of two up to 256");
            DataOutputStream out = new DataOutputStream(groups[g]);
            out.writeShort(w);
            out.writeShort(h);
            out.writeByte(0);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    out.writeByte(border != 0 && (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? border : fill);
            check(row[7].equals(VARIANTS.getOrDefault(id, "-")), "image " + id + " needs the variants "
                    + VARIANTS.getOrDefault(id, "-") + " (a missing one is looked up in the next image's slots)");
            String[] variants = row[7].equals("-") ? new String[0] : row[7].split(",");
            check(variants.length < 16, "image " + id + ": at most 15 variants");
            out.writeByte(variants.length);
            for (String transform : variants) {
                check(num(transform) >= 0 && num(transform) <= 7, "image " + id + ": transform ids are 0..7");
                out.writeByte(num(transform));
            }
            slot += 1 + variants.length;
        }
        check(group == 6 && ids.cardinality() == 68, "images.txt must list ids 0..67 in groups 0..6");
        check(slot <= 77, "the images take " + slot + " slots, the game has 77");
        put(167, slot);
        for (int g = 0; g < 7; g++) {
            check(HS[160 + g] < HS[161 + g], "image group " + g + " is empty");
            write("g" + g, groups[g].toByteArray());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sounds (sounds.txt): /s is the sound files one after another; HB[45+k] type, HI[45+k]
    // offset, HI[52+k] size, HS[240+k] slot of sound k; HS[236+b] count, HS[238+b] first of bank b.

    static void writeSounds() throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int[] count = new int[2], first = {-1, -1};
        int k = 0;
        for (String[] row : table("sounds.txt")) {
            check(row.length == 6 && num(row[1]) == k && k < 7, "sounds.txt: sounds 0..6 in order");
            int bank = num(row[2]), type = num(row[3]);
            check(bank == 0 || bank == 1, "sound " + k + ": bank 0 or 1");
            check(k > 1 || bank == 0, "sounds 0 and 1 also play in the menus: they belong to bank 0");
            check(first[bank] == -1 || first[bank] + count[bank] == k, "the sounds of bank " + bank + " must follow each other");
            check(type == 1, "sound " + k + ": only type 1 (MIDI) is generated");
            if (first[bank] == -1) first[bank] = k;
            count[bank]++;
            byte[] midi = midi(num(row[4]), num(row[5]));
            HB[45 + k] = (byte) type;
            HI[45 + k] = all.size();
            HI[52 + k] = midi.length;
            put(240 + k, k);
            all.write(midi);
            k++;
        }
        check(k == 7, "sounds.txt must list 7 sounds");
        for (int b = 0; b < 2; b++) {
            put(236 + b, count[b]);
            put(238 + b, Math.max(first[b], 0));
        }
        write("s", all.toByteArray());
    }

    /** A format-0 standard MIDI file playing one note on channel 0 (96 ticks a beat). */
    static byte[] midi(int note, int ticks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});        // note on at once
        for (int shift = 21; shift > 0; shift -= 7)                         // delta time (var-length)
            if (ticks >> shift != 0) track.write(0x80 | (ticks >> shift & 0x7f));
        track.write(ticks & 0x7f);
        track.write(new byte[] {(byte) 0x80, (byte) note, 64});             // note off
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});                  // end of track
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);   // format 0
        out.writeShort(1);   // one track
        out.writeShort(96);  // ticks per beat
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return file.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // /b0 (block0.txt and the board formula): filler, wedges, rings, question table, board.

    static void writeBlock0() throws IOException {
        List<Integer> wedges = new ArrayList<>(), rings = new ArrayList<>();
        for (String[] row : table("block0.txt")) {
            check(row[0].equals("wedges") || row[0].equals("rings"), "block0.txt: unknown row " + row[0]);
            for (int k = 1; k < row.length; k++) (row[0].equals("wedges") ? wedges : rings).add(num(row[k]));
        }
        check(wedges.size() == 12 && rings.size() == 28, "block0.txt: 6 wedge and 14 ring pairs");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[62]);                        // bytes 0-61: read and thrown away
        for (int v : wedges) out.writeShort(v);         // bytes 62-85
        for (int v : rings) out.writeShort(v);          // bytes 86-141
        for (int p = UI_PACKS; p < PACKS; p++) {        // bytes 142-165: (pack, first slot) of category p-3
            out.writeShort(p);
            out.writeShort(HS[33 + p]);
        }
        Set<String> places = new HashSet<>();
        BitSet headquarters = new BitSet();
        for (int r = 0; r < 6; r++)                     // bytes 166-597: the board
            for (int s = 0; s < 12; s++) {
                int[] cell = boardCell(r, s);
                for (int v : cell) out.writeShort(v);
                check(cell[1] >= 0 && cell[1] <= 254 && cell[2] >= 0 && cell[2] <= 254, "board cell off the board");
                check(s == 0 || places.add(cell[1] + "," + cell[2]), "board cells " + r + "," + s + " overlap");
                if (s == 6) headquarters.set(cell[0]);
            }
        check(headquarters.cardinality() == 6, "the six headquarters need six different categories");
        check(bytes.size() == 598, "/b0 must be 598 bytes");
        write("b0", bytes.toByteArray());
    }

    /**
     * Ring r, slot s of the board: {category, x, y} in board units, centre (127, 127), y towards
     * the viewer. Slot 0 is the shared centre, slots 1-6 the spoke of ring r (18 units a step at
     * angle r*60-90 degrees, slot 6 = headquarters of category r), slots 7-11 the outer arc
     * towards ring r+1 (radius 108, 10 degrees a step; slot 9 is the roll-again cell). The
     * category (r+s) mod 6 puts category r on its headquarters and never repeats a neighbour's.
     */
    static int[] boardCell(int r, int s) {
        double angle = Math.toRadians(r * 60 - 90 + (s > 6 ? (s - 6) * 10 : 0));
        double radius = s <= 6 ? 18 * s : 108;
        return new int[] {(r + s) % 6, (int) Math.round(127 + radius * Math.cos(angle)),
                (int) Math.round(127 + radius * Math.sin(angle))};
    }

    // ---------------------------------------------------------------------------------------
    // /b1 (mesh.txt): the placeholder mesh for mesh categories 6-18, little-endian. Category c
    // is read from file b<HS[247+c]> at offset HI[59+c]; categories 0-5 are never opened.

    static void writeMeshes() throws IOException {
        List<int[]> vertices = new ArrayList<>(), triangles = new ArrayList<>();
        BitSet morphed = new BitSet();
        for (String[] row : table("mesh.txt")) {
            int[] v = new int[row.length - 1];
            for (int k = 1; k < row.length; k++) v[k - 1] = num(row[k]);
            switch (row[0]) {
                case "v": check(v.length == 8, "mesh.txt: 'v x y z u v nx ny nz'"); vertices.add(v); break;
                case "t": check(v.length == 3, "mesh.txt: 't a b c'"); triangles.add(v); break;
                case "morph": for (int c : v) morphed.set(c); break;
                default: fail("mesh.txt: unknown row " + row[0]);
            }
        }
        check(!vertices.isEmpty() && !triangles.isEmpty(), "the mesh needs a vertex and a triangle");
        for (int[] t : triangles) for (int i : t) check(i >= 0 && i < vertices.size(), "mesh index out of range");
        byte[] plain = mesh(vertices, triangles, false), withMorph = mesh(vertices, triangles, true);
        for (int c = 0; c < 19; c++) {
            put(247 + c, c < 6 ? 0 : 1);                 // 0-5 unused; 6-18 in /b1
            HI[59 + c] = c >= 6 && morphed.get(c) ? plain.length : 0;
        }
        ByteArrayOutputStream b1 = new ByteArrayOutputStream();
        b1.write(plain);
        b1.write(withMorph);
        write("b1", b1.toByteArray());
    }

    static byte[] mesh(List<int[]> vertices, List<int[]> triangles, boolean morph) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, vertices.size(), 4);
        le(out, triangles.size(), 4);
        for (int[] v : vertices) { le(out, v[0], 2); le(out, v[1], 2); le(out, v[2], 2); }
        for (int[] t : triangles) out.write(3);                              // indices per triangle
        for (int[] t : triangles) for (int i : t) le(out, i, 2);
        out.write(0);                                                        // 0: texture coordinates follow
        for (int[] v : vertices) { le(out, v[3], 2); le(out, 0xffff - v[4], 2); }
        for (int[] v : vertices) { out.write(v[5]); out.write(v[6]); out.write(v[7]); }
        out.write(morph ? 1 : 0);                                            // morph targets
        if (morph) for (int[] v : vertices) { le(out, v[0], 2); le(out, v[1], 2); le(out, v[2], 2); }
        out.write(0);                                                        // no bones
        out.write(0);                                                        // no vertex colours
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int k = 0; k < bytes; k++) out.write(value >> (8 * k));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    static List<String> lines(String file) throws IOException {
        return Files.readAllLines(source.resolve(file), StandardCharsets.UTF_8);
    }

    /** The rows of a table file: '#' starts a comment, blank lines are skipped, words split on blanks. */
    static List<String[]> table(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : lines(file)) {
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!text.isEmpty()) rows.add(text.split("\\s+"));
        }
        return rows;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(target.resolve(name), data);
        System.out.println("ResourceGenerator: " + name + " " + data.length + " bytes");
    }

    static void check(boolean ok, String message) {
        if (!ok) fail(message);
    }

    static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
