/*
 * Plays the game through one JUnit test per job, using the shared GameHarness to seed record
 * stores, feed key presses, force paints and frames, and read or overwrite screen fields by name
 * with get, set, i and b. A test usually boots, walks the menus with key and select, then checks
 * the top screen id, option bytes, drawn strings and images, and the records written back. Timers
 * are shortened by moving stored clock values such as clockOrigin, smoothTime and splashTime, or
 * by calling advance. Some tests reset with fresh between two scenarios in one method.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test per job of shared/jobs.md, each run through GameScreen on the emulator's device. */
public class JobsTest extends GameHarness {
    @Test
    public void job01Start() throws Exception {
        // Seeds the five option bytes before the thread starts; the asserts below expect the
        // second byte 0 and the third byte 40 to come back as options()[1] and savedVolume.
        putRecord("ropt", new byte[] {1, 0, 40, 0, 3});
        // The player takes five seconds over the language list, then confirms it.
        onPaint.add(new Runnable() {
            public void run() {
                set("clockOrigin", i("clockOrigin") - 5000);
                press(FIRE);
            }
        });
        // The screen's own thread is started directly here, and stopThread ends it before any
        // field is checked.
        GameScreen.thread.start();
        // Waits at most 20000 ms for the sound question, so a stalled boot fails the test instead
        // of hanging it.
        waitUntil(() -> wasDrawn("Enable sound?"), 20000);
        stopThread();
        assertEquals(52, ((byte[]) get("headerBytes")).length);
        assertEquals(338, hs()[42]);
        assertEquals(78, ((int[]) get("headerInts")).length);
        assertEquals(0, options()[1]);
        assertEquals(40, i("savedVolume"));
        assertEquals(0, options()[4]);
        assertTrue(((boolean[]) get("soundBankLoaded"))[0]);
        assertNotNull(((byte[][]) get("soundData"))[1]);
        // indexOf gives -1 for a string never drawn, so 0 <= list also catches a missing language
        // list, and the chain fixes the order: list, then loading text, then popup.
        int list = drawn.indexOf("Select Language"), spinner = drawn.indexOf("Loading"), popup = drawn.indexOf("Enable sound?");
        assertTrue(drawn.toString(), 0 <= list && list < spinner && spinner < popup);
    }

    @Test
    public void job02Language() {
        // With de-DE the list should open on index 3, the fourth name Deutsch; one Down then moves
        // to index 4, Español, which is why options()[4] is 4 and the popup is in Spanish.
        System.setProperty("microedition.locale", "de-DE");
        final int[] preselected = new int[1];
        boot(new Runnable() {
            public void run() {
                preselected[0] = i("selectedIndex");
                press(DOWN);
            }
        }, keys(FIRE));
        // The one-slot array lets the anonymous Runnable hand its reading back, since it can only
        // capture effectively final locals.
        assertEquals(3, preselected[0]);
        assertTrue(drawn.containsAll(java.util.Arrays.asList("English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol")));
        assertEquals(4, options()[4]);
        assertEquals("\u00bfActivar el sonido?", get("popupText"));
        paint();
        assertTrue(wasDrawn("\u00bfActivar el sonido?"));

        // A phone that reports no locale starts on English.
        fresh();
        // Clearing the property after fresh keeps the German locale out of the second boot.
        System.clearProperty("microedition.locale");
        boot();
        assertEquals(0, options()[4]);
        assertEquals("Enable sound?", get("popupText"));
    }

    @Test
    public void job03Intro() {
        // With the second stored byte 1, popupIndex 9 is expected to be the open question after
        // boot.
        putRecord("ropt", new byte[] {1, 1, 40, 0, 0});
        boot();
        assertEquals(9, i("popupIndex"));
        key(FIRE);
        assertEquals(1, options()[0]);
        assertEquals(40, options()[2]);
        assertTrue(b("introDone"));
        assertEquals(0, i("currentSound"));
        // Splash images follow splashTime: image 2 at the start, 3 at 1000, 4 at 2000, and after
        // 3100 the model whose matrix is captured.
        assertTrue(drewImage(2, 0));
        set("splashTime", 1000);
        paint();
        assertTrue(drewImage(3, 0));
        set("splashTime", 2000);
        paint();
        assertTrue(drewImage(4, 0));
        set("splashTime", 3100);
        paint();
        // clone keeps a copy of the matrix, so comparing it with the live array afterwards shows
        // the model turned once smoothTime grew by 500.
        float[] turn = ((MeshPart) get("splashModel")).node.transform.matrix.clone();
        set("smoothTime", i("smoothTime") + 500);
        set("splashTime", 9000);
        paint();
        assertFalse(java.util.Arrays.equals(turn, ((MeshPart) get("splashModel")).node.transform.matrix));
        assertTrue(drewImage(8, 0) && drewImage(9, 0) && drewImage(22, 0));
        assertTrue(wasDrawn("Continue"));
        // Continue leads to screen 0 with autoKeyEnabled off and string slot 65 cleared.
        key(FIRE);
        assertEquals(0, top());
        assertFalse(b("autoKeyEnabled"));
        assertNull(strings()[65]);

        // No leaves the sound off.
        fresh();
        boot();
        // The right soft key answers no: options()[0] stays 0 and currentSound -1, yet introDone
        // is still set.
        key(RSK);
        assertEquals(0, options()[0]);
        assertTrue(b("introDone"));
        assertEquals(-1, i("currentSound"));
    }

    @Test
    public void job04Menus() {
        toMainMenu(FIRE);
        assertEquals(0, top());
        paint();
        assertTrue(drewImage(8, 0));
        assertTrue(wasDrawn("Select") && wasDrawn("Exit"));
        set("smoothTime", 2000 * (i("smoothTime") / 2000 + 1));
        paint();
        assertTrue(wasDrawn("QUIZ BOARD"));
        drawn.clear();
        set("smoothTime", i("smoothTime") + 1000);
        paint();
        assertFalse(wasDrawn("QUIZ BOARD"));
        // Up from the first item wraps to item 5, and Down from there reaches item 2, so item ids
        // do not follow screen order.
        key(UP);
        assertEquals(5, item());
        key(DOWN);
        assertEquals(2, item());
        // The index works out to 398 + 12 + 2 = 412.
        hs()[398 + 3 * 4 + 2] = 1;                 // Options greyed out
        key(DOWN);
        assertEquals(4, item());
        key(FIRE);
        assertEquals(10, top());
        drawn.clear();
        paint();
        assertTrue(wasDrawn("High scores") && wasDrawn("Back"));
        key(RSK);
        assertEquals(0, top());
        assertEquals(4, item());
        // Exit asks first: the popup names the item; its pages scroll with up/down.
        strings()[4] = "%1? " + new String(new char[150]).replace("\0", "a long question ");
        select(5);
        assertTrue(b("popupOpen"));
        assertTrue(((String) get("popupText")).startsWith("Exit? "));
        assertTrue(i("pageCount") > 1);
        key(DOWN);
        assertEquals(1, i("popupPage"));
        // Two Up presses from page 1 end on page 0, so paging stops at the first page rather than
        // wrapping.
        key(UP, UP);
        assertEquals(0, i("popupPage"));
        key(RSK);
        assertFalse(b("popupOpen"));
        // destroyed staying 0 shows that No leaves the application running.
        assertEquals(0, destroyed);
    }

    @Test
    public void job05Options() {
        toMainMenu(FIRE);
        select(3);
        assertEquals(5, top());
        // The record must match options() straight after each toggle, so every change is expected
        // to be saved at once.
        key(FIRE);                                   // sound off
        assertEquals(0, options()[0]);
        assertArrayEquals(options(), record("ropt"));
        key(FIRE);
        assertEquals(1, options()[0]);
        key(DOWN, FIRE);                             // vibration off, then on: a short vibration
        assertEquals(0, options()[1]);
        key(FIRE);
        assertEquals(1, options()[1]);
        // Re-enabling vibration must trigger a 200 ms vibration, read from the DeviceControl stub.
        assertEquals(200, com.nokia.mid.ui.DeviceControl.vibraMillis);
        key(DOWN);
        assertEquals(64, options()[2]);
        key(RIGHT);                                  // 64 + 8 wraps to 0: sound off
        assertEquals(0, options()[2]);
        assertEquals(0, options()[0]);
        // Volume steps by 8 and wraps both ways: one Left from 0 gives 64, the second 56.
        key(LEFT, LEFT);
        assertEquals(56, options()[2]);
        // Fire on the volume line sets it to 0, and Fire then Left brings 56 back, so the earlier
        // level is kept.
        key(FIRE);
        assertEquals(0, options()[2]);
        key(FIRE, LEFT);
        assertEquals(56, options()[2]);
        assertArrayEquals(options(), record("ropt"));
        paint();
        assertTrue(wasDrawn("Sound : On") && wasDrawn("Vibration : On") && wasDrawn("Volume : "));

        // The next start reads them back; yes to the sound popup restores the volume.
        fresh(false);
        // This boot reads the ropt written above, so vibration 1 and volume 56 survive the
        // restart.
        toMainMenu(FIRE);
        assertEquals(1, options()[1]);
        assertEquals(56, options()[2]);
    }

    @Test
    public void job06HelpAndAbout() {
        toMainMenu(FIRE);
        select(8);
        assertEquals(4, top());
        // maxTopLine above 0 means the help text is longer than the screen; scrollPosition moves
        // one line per key.
        assertTrue(text().startsWith("Roll the die"));
        assertTrue(i("maxTopLine") > 0);
        key(DOWN, DOWN);
        assertEquals(2, i("scrollPosition"));
        key(UP);
        assertEquals(1, i("scrollPosition"));
        key(RSK);
        select(6);
        assertEquals(3, top());
        String[] lines = (String[]) get("lineText");
        assertEquals("Version 1.0.0", lines[i("lineCount") - 1]);
        // Twenty Down presses overshoot the end; scrolling must stop where the last line, the
        // version string, is still drawn.
        for (int n = 0; n < 20; n++) key(DOWN);
        drawn.clear();
        paint();
        assertTrue(wasDrawn("Version 1.0.0"));
    }

    @Test
    public void job07HighScores() {
        toMainMenu(FIRE);
        select(4);
        select(26);
        assertEquals(11, top());
        // List 26 shows percentages and list 27 points; opening each is expected to leave its
        // record, 4200 or 4201, in the store.
        assertTrue(text(), text().startsWith("1. Abc | 80%\n2. Abc | 72%\n"));
        assertEquals(-65535, ((int[]) get("lineAnchors"))[0]);
        assertNotNull(record("4200"));
        key(RSK);
        select(27);
        assertTrue(text(), text().startsWith("1. Abc | 100000\n"));
        assertTrue(text().endsWith("10. Abc | 10000\n"));
        assertNotNull(record("4201"));
        // Puts 123456 for Ann straight into the table; after the confirmed reset the list must
        // start at 100000 again.
        call("insertScore", 1, "Ann", 123456, 0, 0, null);
        key(RSK);
        select(7);                                   // reset, asked first
        assertTrue(b("popupOpen"));
        key(FIRE);
        select(27);
        assertTrue(text().startsWith("1. Abc | 100000\n"));
    }

    @Test
    public void job08NewGame() throws Exception {
        toMainMenu(FIRE);
        select(2);
        assertEquals(18, top());
        select(23);                                  // solo
        assertTrue(b("isSolo"));
        assertEquals(21, top());
        // cursorIndex -2 marks the player-count line; three Up presses from the second name return
        // to it.
        assertEquals(-2, i("cursorIndex"));
        key(DOWN, RIGHT);
        assertEquals(2, i("playerCount"));
        // Player counts wrap over 1 to 6: from 2, Left gives 1 then 6, and Right gives 1 then 2.
        key(LEFT, LEFT);
        assertEquals(6, i("playerCount"));
        key(RIGHT, RIGHT);
        assertEquals(2, i("playerCount"));
        key(DOWN);
        typeName("Ann");
        key(DOWN);
        // The empty second name must be stored as Player2.
        typeName("");
        key(UP, UP, UP);
        assertEquals(-2, i("cursorIndex"));
        key(FIRE);
        // mrgdefnames holds a count byte and then one writeUTF string per player, read back in
        // that order.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record("mrgdefnames")));
        assertEquals(2, in.readByte());
        assertEquals("Ann", in.readUTF());
        assertEquals("Player2", in.readUTF());
        // The first frame loads images, sound bank 1 and the world; the next starts play in state
        // 2 with five lives each.
        frame();                                     // the game loads
        assertTrue(b("inGame"));
        assertNotNull(((javax.microedition.lcdui.Image[]) get("images"))[hs()[162]]);
        assertTrue(((boolean[]) get("soundBankLoaded"))[1]);
        assertNotNull(get("world"));
        frame();
        assertEquals(2, i("currentState"));
        assertArrayEquals(new int[] {5, 5}, (int[]) get("unitLives"));
        assertTrue(wasDrawn("Ann"));
        assertEquals("Player2", ((String[]) get("playerNames"))[1]);
    }

    @Test
    public void job09ATurn() {
        startGame(true, "Ann");
        assertTrue(wasDrawn("Ann") && wasDrawn("Turn 1") && wasDrawn("Lives") && wasDrawn("Score 0"));
        assertTrue(drewImage(62, 0));
        key(FIRE);
        assertEquals(3, i("currentState"));
        set("dieValue", 2);
        // Past 3000 ms the roll ends (state 3 to 4); past 1700 ms more the result gives way to
        // cell choice (state 5).
        advance(3001);
        assertEquals(4, i("currentState"));
        assertTrue(wasDrawn("You rolled") && drewImage(48, 0));
        advance(1701);
        assertEquals(5, i("currentState"));
        assertEquals(6, i("candidateCount"));
        assertTrue(wasDrawn("Multiplication") && drewImage(32, 0));
        key(RIGHT);
        assertTrue(wasDrawn("Division") && drewImage(33, 0));
        key(FIRE);
        advance(401);
        // The first three unitState entries must read 0, 1 and 2 once the move has run 400 ms.
        assertArrayEquals(new int[] {0, 1, 2}, java.util.Arrays.copyOf((int[]) get("unitState"), 3));
        advance(1001);
        assertEquals(8, i("currentState"));
        String question = strings()[i("textIndex")];
        assertTrue(text().startsWith(question));
        assertEquals(5, i("currentSound"));
        key(FIRE);
        // Answer lines read "1. text"; substring(3) drops that prefix so the set can match the
        // three strings after the question in any order.
        String[] answers = text().split("\n");
        java.util.Set<String> shown = new java.util.HashSet<String>();
        for (int p = 0; p < 3; p++) {
            assertTrue(answers[p].startsWith((p + 1) + ". "));
            shown.add(answers[p].substring(3));
        }
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(strings()[i("textIndex") + 1],
                strings()[i("textIndex") + 2], strings()[i("textIndex") + 3])), shown);
        assertTrue(drewImage(50, 0));                // the solo timer bar
        answer(true);
        assertEquals("Correct!", get("statusText"));
        assertEquals(3, i("currentSound"));
        goOn();
        assertEquals(2, i("currentState"));

        // Up/down and select pick a wrong answer: vibration; then a question left too long.
        turn(2, 1, 4);
        key(FIRE);
        String good = strings()[i("textIndex") + 1];
        while (text().split("\n")[i("currentParagraph")].endsWith(" " + good)) key(DOWN);
        advance(401);
        key(FIRE);
        assertEquals("Wrong!", get("statusText"));
        assertEquals(70, com.nokia.mid.ui.DeviceControl.vibraMillis);
        assertEquals(6, i("currentSound"));
        goOn();
        turn(1, 1, 5);
        key(FIRE);
        // 7001 ms with no key gives state 10 and the time-up status.
        advance(7001);
        assertEquals(10, i("currentState"));
        assertEquals("Time is up!", get("statusText"));
        goOn();

        // The roll-again cell rolls again.
        turn(1, 1, 6);
        answer(true);
        goOn();
        // State 3 here is a fresh roll, reached after the correct answer on the roll-again cell.
        turn(3, 1, 9);
        assertEquals(3, i("currentState"));
    }

    @Test
    public void job10SoloRules() {
        startGame(true, "Ann", "Bob");
        assertArrayEquals(new int[] {5, 5}, (int[]) get("unitLives"));
        turn(2, 0, 2);
        key(FIRE);
        advance(3500);
        answer(true);
        // An answer given after 3500 ms earns 3000 points.
        assertEquals(3000, ((int[]) get("unitScores"))[0]);
        goOn();
        turn(4, 0, 6);                               // a headquarters cell doubles
        answer(true);
        // 3000 + 10000 = 13000, the headquarters cell doubling the answer, and unitState[3] gains
        // category bits 0 and 2, value 5.
        assertEquals(13000, ((int[]) get("unitScores"))[0]);
        assertEquals((1 << 2) | (1 << 0), ((int[]) get("unitState"))[3]);
        goOn();
        turn(1, 0, 7);
        answer(false);
        goOn();
        // A wrong answer costs a life, 5 to 4, and play passes to Bob.
        assertEquals(4, ((int[]) get("unitLives"))[0]);
        assertEquals(1, i("currentIndex"));          // the next player takes over
        ((int[]) get("unitLives"))[1] = 1;
        turn(1, 1, 1);
        answer(false);
        goOn();
        assertEquals(17, i("currentState"));
        assertTrue(wasDrawn("Game over! You scored 0 points."));
        // Two Fire presses leave the game-over screens and hand play back to Ann in state 2.
        key(FIRE, FIRE);
        assertEquals(0, i("currentIndex"));
        assertEquals(2, i("currentState"));

        // All six: the joker phase, 5000 for each life left, six questions worth double.
        ((int[]) get("unitState"))[3] = 0x3f & ~(1 << 4);
        turn(3, 0, 4);
        answer(true);
        goOn();
        assertEquals(12, i("currentState"));
        // 13000 + 5000 for the answer + 4 lives × 5000 = 38000.
        assertEquals(13000 + 5000 + 4 * 5000, ((int[]) get("unitScores"))[0]);
        assertTrue(wasDrawn("All six categories won!"));
        key(FIRE);
        assertTrue(shows("4 lives left x 5000 points. Now the joker round!"));
        key(FIRE);
        // The joker round asks categories 0 to 5 in order; the first is answered wrong, the other
        // five right.
        for (int q = 0; q < 6; q++) {
            assertEquals(14, i("currentState"));
            key(FIRE);
            assertEquals(q, i("questionCategory"));
            answer(q > 0);
            goOn();
        }
        assertEquals(17, i("currentState"));
        // 38000 + 5 × 10000 = 88000.
        assertEquals(38000 + 5 * 10000, ((int[]) get("unitScores"))[0]);
        assertTrue(shows("Joker round over: 5 categories answered. Final score: 88000"));
        key(FIRE, FIRE);
        assertEquals(19, i("currentState"));
        assertEquals("1. Ann 88000\n2. Bob 0\n", text());
        key(FIRE);
        assertFalse(b("inGame"));
    }

    @Test
    public void job11TeamRules() {
        startGame(false, "Ann", "Bob");
        turn(2, 0, 2);
        answer(true);
        goOn();
        assertEquals(0, ((int[]) get("unitState"))[3]);   // not a headquarters cell: no category
        turn(4, 0, 6);
        answer(true);
        goOn();
        assertEquals(1, ((int[]) get("unitState"))[3]);
        assertEquals(0, i("currentIndex"));
        turn(1, 0, 5);
        answer(false);
        goOn();
        assertEquals(1, i("currentIndex"));          // a wrong answer passes the turn
        turn(1, 1, 1);
        answer(false);
        goOn();
        assertEquals(0, i("currentIndex"));
        assertEquals(2, i("turnNumber"));
        // Ann hit 2 of 3, Bob 0 of 1; 2/3 is drawn as 66%, so the rate is truncated.
        assertArrayEquals(new int[] {2, 0}, (int[]) get("unitHits"));
        assertArrayEquals(new int[] {3, 1}, (int[]) get("unitTries"));
        paint();
        assertTrue(wasDrawn("Hits 66%"));
        ((int[]) get("unitState"))[3] = 0x3f;
        // With all six bits set, a right answer in the centre wins outright: Ann's 3 hits of 4
        // give 75%.
        turn(5, 0, 0);                               // back in the centre with all six
        answer(true);
        goOn();
        assertEquals(17, i("currentState"));
        assertTrue(shows("Ann wins! Hit rate: 75%"));
        key(FIRE, FIRE);
        assertEquals(19, i("currentState"));
        assertEquals("1. Ann |  75\n2. Bob |  0\n", text());
    }

    @Test
    public void job12HighScoreEntry() {
        startGame(true, "Ann");
        ((int[]) get("unitScores"))[0] = 45000;
        ((int[]) get("unitLives"))[0] = 1;
        turn(1, 0, 1);
        answer(false);
        goOn();
        key(FIRE);
        assertEquals(18, i("currentState"));
        assertTrue(shows("New high score for Ann!"));
        key(FIRE, FIRE);                             // the standings of one player end the game
        frame();
        assertFalse(b("levelLoaded"));
        assertEquals(9, top());
        key(RSK);
        select(4);
        select(27);
        // 45000 must land seventh among the default entries running from 100000 down to 10000.
        assertTrue(text(), text().contains("\n7. Ann | 45000\n"));
    }

    @Test
    public void job13QuestionProgress() {
        // Read as six two-byte counters, category 0 starts at 3 and category 2 at 9.
        putRecord("TRC_Q", new byte[] {0, 3, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0});
        startGame(true, "Ann");
        turn(6, 0, 6);                               // category 0 stood at its 3rd question
        assertEquals("38 + 27 = ?", text().split("\n")[0]);
        answer(true);
        goOn();
        assertEquals(4, record("TRC_Q")[1]);
        turn(2, 0, 4);
        answer(true);
        goOn();
        turn(2, 0, 2);                               // category 2 had asked all ten: back to the first
        assertEquals("6 x 7 = ?", text().split("\n")[0]);
        answer(true);
        goOn();
        // Expected: the counter at 3 rises to 4, the one at 9 wraps to 0 after all ten, and
        // another counter goes from 0 to 1.
        assertArrayEquals(new byte[] {0, 4, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0}, record("TRC_Q"));
    }

    @Test
    public void job14Pause() {
        startGame(true, "Ann");
        key(RSK);
        assertFalse(b("inGame"));
        assertEquals(2, top());
        assertTrue(wasDrawn("Pause") && wasDrawn("Continue") && wasDrawn("Resume"));
        key(FIRE);
        assertTrue(b("inGame"));
        assertEquals(2, i("currentState"));
        // Hiding the screen mid-game must open pause screen 2 with inGame false.
        screen.hideNotify();
        assertEquals(2, top());
        assertFalse(b("inGame"));
        screen.showNotify();
        select(12);                                  // quit game, asked first
        assertTrue(shows("Quit game?"));
        key(FIRE);
        // One frame has to pass after confirming quit so the level unloads before the thanks
        // screen.
        frame();
        assertFalse(b("levelLoaded"));
        assertEquals(9, top());
        assertTrue(text().startsWith("Thanks for playing!"));
        key(RSK);
        assertEquals(0, top());
    }

    @Test
    public void job15CameraView() {
        startGame(true, "Ann");
        key('*');
        assertEquals(1, i("viewMode"));
        // eyeTargetY is 16.16 fixed point: 200 << 16 = 13107200 for the view that star selects, 60
        // << 16 for the default; key 0 switches like star.
        assertEquals(200 << 16, i("eyeTargetY"));
        key('#');
        assertEquals(0, i("viewMode"));
        assertEquals(60 << 16, i("eyeTargetY"));
        key('0');
        assertEquals(1, i("viewMode"));
    }

    @Test
    public void job16MoreGamesAndUpdate() {
        toMainMenu(FIRE);
        select(1);
        assertEquals(7, top());
        // The first popup warns, the second offers the link; only the last Fire opens downloadUrl
        // and destroys the application once.
        assertTrue(shows("This opens the download page and closes the game. Go on?"));
        key(FIRE);
        assertEquals(8, top());
        assertTrue(shows("Press Download to open the download page."));
        assertEquals(0, destroyed);
        key(FIRE);
        assertEquals(java.util.Arrays.asList(downloadUrl), urls);
        assertEquals(1, destroyed);

        // After fresh, item 21 skips both popups and opens the link at once.
        fresh();
        toMainMenu(FIRE);
        select(21);
        assertEquals(java.util.Arrays.asList(downloadUrl), urls);
        assertEquals(1, destroyed);
    }

    @Test
    public void job17Exit() {
        toMainMenu(FIRE);
        // ropt is still absent after boot; only confirming Exit writes the default bytes checked
        // at the end.
        assertNull(record("ropt"));
        key(RSK);                                    // the back key on the main menu is Exit too
        assertTrue(shows("Exit?"));
        // No closes the popup so select(5) can reach Exit from the menu.
        key(RSK);
        select(5);
        assertEquals(0, destroyed);
        key(FIRE);
        assertEquals(1, destroyed);
        assertArrayEquals(new byte[] {1, 1, 64, 0, 0}, record("ropt"));
    }

    @Test
    public void job18Sound() {
        putRecord("ropt", new byte[] {1, 1, 40, 0, 0});
        toMainMenu(FIRE);
        javax.microedition.media.Player intro = (javax.microedition.media.Player) get("player");
        assertEquals(0, i("currentSound"));
        assertEquals(javax.microedition.media.Player.STARTED, intro.getState());
        assertEquals(40, options()[2]);              // the emulator's VolumeControl keeps no level
        assertNotNull(get("volumeControl"));
        select(2);                                   // the mode menu: the intro tune gives way to the next
        assertEquals(1, i("currentSound"));
        assertEquals(javax.microedition.media.Player.CLOSED, intro.getState());
        javax.microedition.media.Player tune = (javax.microedition.media.Player) get("player");
        key(RSK);
        select(3);
        key(FIRE);                                   // sound off
        assertEquals(-1, i("currentSound"));
        assertEquals(javax.microedition.media.Player.CLOSED, tune.getState());
        // Fire turns sound back on and RSK leaves options; sound slot 5 stays empty until a game
        // starts.
        key(FIRE, RSK);
        byte[][] sounds = (byte[][]) get("soundData");
        assertNull(sounds[5]);
        newGame(true, 1);
        assertNotNull(sounds[5]);
        turn(1, 0, 1);
        assertEquals(5, i("currentSound"));
        // Hiding the screen mid-question stops and drops the player, leaving currentSound -1, and
        // opens the pause screen.
        screen.hideNotify();
        assertEquals(-1, i("currentSound"));
        assertNull(get("player"));
        assertEquals(2, top());
        screen.showNotify();
        key(FIRE);
        answer(true);
        assertEquals(3, i("currentSound"));
        // Pausing silences the answer sound, and quitting frees sound slot 5 and marks bank 1
        // unloaded.
        key(RSK);
        assertEquals(-1, i("currentSound"));
        select(12);
        key(FIRE);
        frame();
        assertNull(sounds[5]);
        assertFalse(((boolean[]) get("soundBankLoaded"))[1]);
    }
}
