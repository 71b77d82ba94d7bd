/*
 * Draws the game's menus, soft-key labels and word-wrapped text pages on a MIDP game canvas,
 * adjusts the volume setting, and keeps top-ten score tables per board in persistent records. The
 * methods share their state through static fields. layoutText splits a string into lineText,
 * lineFlags and page counts, and drawTextLines and paintMenu then read those fields. Because of
 * this, a layout must finish before drawing, and textReady guards that order. The score methods
 * keep one board's table in scoreValues and highScoreNames, keyed by animFrame. They reload when a
 * different board is asked for and write the table back after every change. buildScoreString emits
 * the same control characters that layoutText turns into left and right columns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Texture2D;
import javax.microedition.media.Player;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    public static int[] intTable;
    public static int gameState;
    public static int nextState;
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] imageBytes = new byte[67322];
    public static int bufferOffset;
    public static int bufferLength;
    public static byte[] imageBuffer = new byte[67322];
    public static int frameCount;
    public static Player musicPlayer;
    /**
     * The arguments are the MIDP constants for a proportional face, bold style and small size.
     */
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static int textColor;
    public static Graphics screenGraphics = null;
    public static int screenHeight = 320;
    public static int timerValue;
    public static boolean blinkState;
    public static int keyStates;
    public static boolean paused;
    public static int lastKey;
    /**
     * Index 2 holds the volume from 0 to 64 in steps of 8. Index 0 mirrors it as 1 when audible
     * and 0 when muted. Toggle and bar rows may point at other indices through their type field.
     */
    public static byte[] settings;
    /**
     * Menu row descriptors start at index 398 with four shorts per row: id, type, disabled flag
     * and string index. rowEntries holds the row numbers used to reach that table.
     */
    public static short[] dataOffsets;
    public static boolean soundOn;
    public static boolean showLoadingText;
    public static String[] strings = new String[338];
    public static boolean[] flags = new boolean[111];
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean busy;
    public static boolean gameRunning;
    public static boolean drawingMenu;
    public static boolean firstRun;
    public static boolean autoKeyEnabled;
    public static boolean autoKeyDone;
    public static int[] bonusLevels = new int[5];
    public static int[] rowEntries = new int[9];
    public static int menuDepth;
    public static int selectedIndex;
    public static int entryCount;
    public static int menuType;
    public static int labelIndex;
    /**
     * The first option row on screen; rows from here up to itemSpacing of them are drawn.
     */
    public static int scrollBase;
    public static int scrollPosition;
    public static int itemSpacing;
    public static int highlightY;
    public static String[] labels;
    public static int cursorIndex;
    public static int editMode;
    public static int listOffset;
    public static int editScrollMax;
    public static int columnCount;
    public static int maxRounds;
    public static int listIndex;
    /**
     * The board whose table currently sits in scoreValues. insertScore and buildScoreString reload
     * when a different board is requested.
     */
    public static int animFrame;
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
    public static int columnsPerRow;
    public static int itemCount;
    public static int pageCount;
    /**
     * The largest first row when scrolling: itemCount minus lines per page, which is negative when
     * the text fits on one page.
     */
    public static int listMax;
    /**
     * The Graphics anchor for each wrapped line, or -65535 for a two-column line whose right part
     * is in lineSubText.
     */
    public static int[] lineFlags = new int[100];
    public static String[] lineText = new String[100];
    public static String[] lineSubText = new String[100];
    /**
     * For each line, the count of newlines seen before that line starts; it is compared with
     * currentParagraph to highlight one paragraph.
     */
    public static byte[] cellFlags = new byte[100];
    public static int currentParagraph;
    public static int highlightColor;
    public static boolean textReady;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int arrowY;
    public static int arrowSize;
    /**
     * The widest laid-out line in pixels; layoutTextBox resets it before each layout.
     */
    public static int maxLineWidth;
    public static int barX;
    public static int barValue;
    /**
     * The wrap width used by layoutText, which drawTextLines also uses as its column offset.
     */
    public static int hudX;
    public static int fontStyle;
    public static int hudWidth;
    public static int heightLimit;
    public static String pendingText;
    public static Random random;
    public static short[] boardLayout;
    public static int[] cellIndices;
    public static Texture2D texture;
    public static int smoothedZ;
    public static int bounceCount;
    public static int activeIndex;
    public static int bitStatus;

    /**
     * Labels are string indices, and -1 leaves that side empty. The left label is anchored
     * top-left at x 3 and the right one top-right at x 237. y is chosen so the text's bottom meets
     * the last pixel row of the 320-high screen.
     */
    private static void drawSoftKeys(int leftId, int rightId) {
        if (showLoadingText) {
            return; // Don't draw labels while loading is showing
        }
        textColor = 0;
        graphics.setColor(11908533);
        if (leftId != -1) {
            drawText(0, strings[leftId], 3, 319 - getFontHeight(0), 20);
        }
        if (rightId != -1) {
            drawText(0, strings[rightId], 237, 319 - getFontHeight(0), 24);
        }
    }

    /**
     * Centres the current menu's title string, labelIndex, at x 120 in font 1.
     */
    private static void drawTitle() {
        textColor = 0;
        graphics.setColor(0);
        drawText(1, strings[labelIndex], 120, 44, 17);
    }

    /**
     * Chooses one of three screens: a paged text view once autoKeyDone is set, a splash with one
     * soft key while autoKeyEnabled is set, or otherwise the menu for the current depth. The menu
     * body depends on menuType: 0 is an option list, 1 a scrolling text box and 3 an editable name
     * list.
     */
    private static void paintMenu() {
        setClipArea(0, 0, 240, 320);

        if (autoKeyDone) {
            drawMenuScreen();
            int y = 0;
            textColor = 0;

            graphics.setColor(6645093);
            // Each page holds columnsPerRow lines, so page listIndex starts at that multiple.
            drawTextLines(0, 15, 88, listIndex * columnsPerRow);

            boolean topFlag = false;
            // The arrows appear only when an earlier or a later page exists.
            if (listIndex > 0) {
                topFlag = true;
            }
            boolean bottomFlag = false;
            if (listIndex < (pageCount - 1)) {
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
        drawingMenu = true;

        // A true return means the hook has drawn this screen itself, so nothing more is painted.
        if (handleOption(bonusLevels[menuDepth])) { // Hook to allow override of menu drawing in game engine
            return;
        }

        // The first-run screen is a white background with a full-width bar at highlightY whose
        // shade alternates with blinkState.
        if (firstRun) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            int barY = highlightY;
            graphics.setColor(4473924);
            if (blinkState) {
                graphics.setColor(11184810);
            }
            graphics.fillRect(0, barY, 240, getFontHeight(0));
            drawTitle();
        } else {
            drawMenuScreen(); // Menus for in-game or back-panel selections
        }
        int y = 88;
        int leftSoftkey = -1;
        boolean topFlag = false;
        boolean bottomFlag = false;

        // The right soft key is 6 inside a submenu; at the top level it is 9 when busy and 8
        // otherwise.
        int rightSoftkey = menuDepth > 0 ? 6 : (busy ? 9 : 8);

        switch (menuType) {
            case 0: // Option list
                for (int i = scrollBase; i < entryCount && i - scrollBase < itemSpacing; ++i) {
                    int base = rowEntries[i] * 4;

                    int id = dataOffsets[398 + base];
                    int type = dataOffsets[398 + base + 1];
                    int disabled = dataOffsets[398 + base + 2];
                    int textId = dataOffsets[398 + base + 3];
                    String text = strings[textId];
                    int color = 6645093;
                    // A toggle row shows string 10 or 11, depending on whether the setting byte
                    // named by type equals 1.
                    if (id == 4) {
                        text += " : " + (settings[type] == 1 ? strings[10] : strings[11]);
                    }
                    if (id == 6) {
                        text += " : " + blankText();
                    }
                    int textX = 120;
                    if (id == 5) {
                        // Label and volume bar are centred together
                        text += " : ";
                        int offset = textWidth(0, text);
                        // Example: for a label 80 pixels wide, barStartX is 120 - 70 + 80 = 130
                        // and textX is 90. The centred label then spans 50 to 130 and the 60-pixel
                        // bar spans 130 to 190, so the pair is centred on 120.
                        int barStartX = 120 - ((offset + getBarWidth()) >> 1) + offset;
                        textX = barStartX - (offset >> 1);
                        // Type 0 reads the volume byte at index 2; any other type reads its own
                        // setting byte.
                        if (type == 0) {
                            drawVolumeBar(barStartX, y, getBarWidth(), getFontHeight(0), settings[2]);
                        } else {
                            drawVolumeBar(barStartX, y, getBarWidth(), getFontHeight(0), settings[type]);
                        }
                    }
                    // A disabled row keeps its grey colour even when selected, and it sets no left
                    // soft key.
                    if (disabled == 1) {
                        color = 9408399;
                    } else if (i == selectedIndex) {
                        color = 10215936;
                        if (id == 4) {
                            leftSoftkey = 7;
                        } else if (id == 5) {
                            if (type == 0) {
                                // Chooses string 10 or 11 depending on whether the level is
                                // non-zero.
                                leftSoftkey = (settings[2] != 0 ? 1 : 0) + 10;
                            } else {
                                leftSoftkey = (settings[type] != 0 ? 1 : 0) + 10;
                            }
                        } else {
                            leftSoftkey = 5;
                        }
                    }
                    textColor = 0;
                    graphics.setColor(color);
                    drawText(0, text, textX, y, 17);
                    // The side arrows are spaced by the width of the label plus its value text,
                    // plus the bar width for volume rows (1 otherwise), plus 5 pixels of padding.
                    if ((id == 5 || id == 6) && i == selectedIndex) {
                        drawSideArrows(true, true,
                                textWidth(0, strings[textId] + (id == 5 ? " : " : (id == 6 ? " : " + blankText() : "")))
                                        + (id == 5 ? getBarWidth() : 1) + 2 + 3, y);
                    }

                    y += getFontHeight(0);
                }

                if (scrollBase > 0) {
                    topFlag = true;
                }
                // The bottom arrow shows while rows remain below the last visible one.
                if (scrollBase < entryCount - itemSpacing) {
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
                // listMax is negative for text shorter than a page, and that hides the down arrow.
                if (scrollPosition < listMax) {
                    bottomFlag = true;
                }
                drawArrows(topFlag, bottomFlag);

                drawSoftKeys(-1, rightSoftkey);
                break;
            case 3: // Editable name list
                y = 88;

                int offset = listOffset;

                // listOffset values -2 and -1 bring two header rows into view above the names. The
                // first shows the first row's title and the second shows string 75 with its
                // placeholder replaced by columnCount.
                if (listOffset == -2) {
                    if (cursorIndex == -2) {
                        graphics.setColor(10215936);
                    } else {
                        graphics.setColor(6645093);
                    }
                    drawText(0, strings[dataOffsets[398 + (rowEntries[0] * 4 + 3)]], 120, 88, 17);
                    y = 88 + getFontHeight(0);
                    // Each header drawn moves the name index up, so that the names still start
                    // from slot 0.
                    offset++;
                }
                if (listOffset <= -1) {
                    if (cursorIndex == -1) {
                        graphics.setColor(10215936);
                    } else {
                        graphics.setColor(6645093);
                    }
                    drawText(0, replacePlaceholder(strings[75], "" + columnCount, 1), 120, y, 17);
                    y += getFontHeight(0);
                    offset++;
                }
                if (offset < 0) {
                    offset = 0;
                }
                // limit counts from listOffset, so any visible headers take rows away from the
                // names.
                final int limit = listOffset + editScrollMax;

                // The loop stops at maxRounds slots, at the window size, or when the next row
                // would reach the soft-key line.
                for (int i = offset; i < maxRounds && i < limit && y < 319 - getFontHeight(0); y += getFontHeight(0), i++) {
                    // Slots at or past columnCount are empty and show a dashed placeholder.
                    String text = i < columnCount ? labels[i] : null;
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
                if (settings[2] > 0) {
                    settings[2] = 0;
                } else {
                    settings[2] = 64;
                }
            } else if (direction > 0) {
                // The level wraps around: from 64, adding 8 gives 72, which resets to 0. From 0,
                // subtracting 8 gives -8, which becomes 64.
                if ((settings[2] += 8) > 64) {
                    settings[2] = 0;
                }
            } else if ((settings[2] -= 8) < 0) {
                settings[2] = 64;
            }
            // The on/off byte follows the level, so a volume of zero reads as sound off.
            if (settings[2] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            setVolume(settings[2]);
            return;
        }
    }

    private static int getBarWidth() {
        return 60;
    }

    /**
     * The width is split in 8.8 fixed point: 60 pixels gives (60<<8)/8 = 1920, so each segment is
     * 7 pixels apart and drawn 6 wide. Segment i is dark when pct*8/64 is greater than i, so pct
     * 40 darkens segments 0 to 4 and pct 64 darkens all eight. The bar is inset one pixel at top
     * and bottom.
     */
    private static void drawVolumeBar(int x, int y, int width, int height, int pct) {
        // The volume bar consists of 8 filled and unfilled parts
        int filled = (width << 8) / 8;
        for (int i = 0; i < 8; ++i) {
            if (pct * 8 >> 6 > i) {
                graphics.setColor(9408399);
            } else {
                graphics.setColor(14540253);
            }
            graphics.fillRect(x + i * (filled >> 8), y + 1, (filled >> 8) - 1, height - 2);
        }
    }

    /**
     * Returns the 0-based row the score took, or -1 when it falls below all ten rows or when a row
     * above it already carries the same non-zero date id. A date of 0 means no id, and such a
     * score always pushes row 9 out. With a non-zero date, a lower row with that id is removed by
     * shifting only the rows in between, so the bottom row survives.
     */
    private static int insertScore(int index, String authorId, int score, int secsPassed, int date, String elapsedTimeStr) {
        if (animFrame != index || scoreValues == null) {
            loadScores(index);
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
        animFrame = boardId; // Retain the current board ID, to trigger reload when board changes
        byte[] data;

        if ((data = readRecord("420" + animFrame)) != null) {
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
     * is cached (animFrame below 0), when a stream call throws, or when writeRecord reports
     * failure.
     */
    private static boolean saveScores() {
        if (animFrame < 0) {
            return false;
        }

        boolean success = false;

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

            return writeRecord("420" + animFrame, data);
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * resetScoreSlot moves animFrame to each board it resets, so the previous board id is restored
     * afterwards.
     */
    private static void resetAllScores() {
        int origAnimFrame = animFrame;

        for (int i = 0; i < 2; ++i) {
            resetScoreSlot(i);
        }

        animFrame = origAnimFrame;
    }

    /**
     * Fills ranks 1 to 10 and default scores from getBonus, clears the ids and elapsed text, and
     * stamps the current time. It then saves so the defaults persist.
     */
    private static void resetScoreSlot(int boardId) {
        if (null == scoreValues) {
            scoreValues = new int[50];
            highScoreNames = new String[20];
        }
        animFrame = boardId; // Retain the current board ID, to trigger reload when board changes

        for (int n = 0; n < 10; ++n) {
            scoreValues[n + 10] = n + 1;
            scoreValues[n] = getBonus(boardId, n); // Default high score
            scoreValues[n + 20] = getDefaultValue();
            highScoreNames[n] = getAuthorTag();
            scoreValues[n + 40] = 0;
            scoreValues[n + 30] = (int) (System.currentTimeMillis() / 1000L);
            highScoreNames[n + 10] = "";
        }

        saveScores();
    }

    private static String buildScoreString(int boardId) {
        // Reload only if the highscores are out-of-date
        if (animFrame != boardId) {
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
     * lineSubText, lineFlags and cellFlags for each line, and sets itemCount, columnsPerRow,
     * pageCount and listMax. Pass redraw as true to store the arguments in fontStyle, pendingText,
     * hudWidth and heightLimit. startChar is the index just before the current line's first
     * character, and lastSpace is the last break point on that line.
     */
    private static void layoutText(int font, String src, int width, int height, boolean redraw) {
        if (redraw) {
            fontStyle = font;
            pendingText = src;
            hudWidth = width;
            heightLimit = height;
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
        hudX = width;

        // Example: a 200-pixel-high box with 16-pixel lines gives 12 lines per page.
        columnsPerRow = height / getFontHeight(font);
        if (columnsPerRow < 1) {
            columnsPerRow = 1;
        }
        itemCount = 0;
        String author = null;
        int authStart = -1;
        boolean visible = false;

        currentParagraph = -1;
        int paragraphs = 0;
        int timer = (int) System.currentTimeMillis();

        textReady = false;

        for (; pos < src.length(); ++pos) {
            // Keep the screen refreshed during long layouts
            if ((!busy || !gameRunning && busy) && (int) (System.currentTimeMillis() - timer) > 250) {
                requestRedraw();
                timer = (int) System.currentTimeMillis();
            }

            boolean newLine = true;
            boolean hyphenate = false;
            int p = pos;
            int style = -1;
            char x;

            // A newline leaves newLine true, so the line ends here and the newline itself is not
            // copied.
            if ((x = src.charAt(pos)) == '\n') {
                ++paragraphs;
            } else if (x == '\u0014') {
                style = 20;
            } else if (x == '\u0016') {
                style = 17;
            } else if (x == '\u0015') {
                if (defaultFormat == 20 && authStart < 0) {
                    // Text so far is the left column, the rest goes right-aligned on the same line
                    author = src.substring(startChar + 1, pos);
                    authStart = pos;
                    newLine = false;
                    // The split point then counts as a space, so lastSpace records it as a break
                    // point.
                    x = ' ';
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
            } else if (!newLine && textWidth(font, src.substring(startChar + 1, pos + 1)) >= hudX) {
                newLine = true;
                // A two-column line that is too wide breaks at the split: the left part ends this
                // line and the rest starts a new right-aligned line.
                if (authStart >= 0) {
                    p = authStart;
                    authStart = -1;
                    style = 24;
                } else if (lastSpace != -1) {
                    // Breaks before the last space; the space itself is skipped because the next
                    // line starts after p.
                    p = lastSpace;
                } else {
                    // Word too wide: break mid-word
                    p = pos - 1;
                    hyphenate = true;
                }
            }

            if (x == ' ') {
                lastSpace = pos;
            }
            // The last character flushes the remaining text as a final line.
            if (!newLine && pos == src.length() - 1) {
                newLine = true;
                p = src.length();
            }
            if (newLine) {
                if (authStart >= 0) {
                    lineText[itemCount] = author;
                    lineSubText[itemCount] = src.substring(authStart + 1, p);
                    // -65535 marks a two-column line for drawTextLines.
                    lineFlags[itemCount] = -65535;
                    authStart = -1;
                } else {
                    lineText[itemCount] = src.substring(startChar + 1, p);
                    lineFlags[itemCount] = defaultFormat;
                }

                startChar = p;
                // Setting pos to p lets the loop's increment resume just after the break point, so
                // characters that did not fit are scanned again.
                pos = p;

                // For a mid-word break p is pos-1, which substring excludes. Stepping startChar
                // back makes the next line begin at that character instead of dropping it.
                if (hyphenate) {
                    --startChar;
                }
                ++itemCount;
                lastSpace = -1;
                visible = false;
                // A format code that ended this line sets the alignment of the next one.
                if (-1 != style) {
                    defaultFormat = style;
                }
                // Stored for the next line: the newline count reached before that line starts.
                cellFlags[itemCount] = (byte) paragraphs;
                int lineWidth;
                if ((lineWidth = textWidth(font, lineText[itemCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
        }
        pageCount = 0;
        // Rounds up: 23 lines at 7 per page gives 4 pages.
        while (pageCount * columnsPerRow < itemCount) {
            ++pageCount;
        }
        // Example: 5 lines at 7 per page gives -2.
        listMax = itemCount - columnsPerRow;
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

        int maxRow = startRow + columnsPerRow;
        int baseColor = graphics.getColor();

        for (int n = startRow; n < maxRow && n < itemCount; ++n) {
            // Rows outside the 100-entry line arrays are skipped.
            if (n < 0 || n >= 100) {
                continue;
            }
            int charX = x;
            int justify = lineFlags[n];
            boolean hasSubText = false;
            // A two-column line draws its left part anchored top-left and its right part anchored
            // top-right at the wrap width.
            if (justify == -65535) {
                justify = 20;
                hasSubText = true;
            }
            if ((justify & 1) != 0) {
                charX = x + (hudX >> 1);
            }
            if ((justify & 8) != 0) {
                charX = x + hudX;
            }

            // Lines of the paragraph numbered currentParagraph are drawn in highlightColor.
            if (cellFlags[n] == currentParagraph) {
                graphics.setColor(highlightColor);
            } else {
                graphics.setColor(baseColor);
            }
            drawText(font, lineText[n], charX, y, justify);
            if (hasSubText) {
                drawText(font, lineSubText[n], charX + hudX, y, 24);
            }
            y += getFontHeight(font);
        }
        graphics.setColor(baseColor);
    }

    /**
     * Lays text out inside a box inset by widthMargin on each side and by topMargin at top and
     * bottom. It then sets clipX, clipY, clipWidth and clipHeight as the frame, and arrowY and
     * arrowSize as the text's drawing origin. Align bits 4 and 8 place the text vertically when it
     * fits on one page, and bits 1 and 2 place it horizontally around the widest line; 0 keeps the
     * full box. It also resets barValue so scrolling starts at the top.
     */
    private static void layoutTextBox(int font, String src, int x, int y, int width, int height, int widthMargin, int topMargin, int align, boolean redraw) {
        maxLineWidth = 0;

        layoutText(font, src, width - (widthMargin << 1), height - (topMargin << 1), redraw);

        clipX = x + widthMargin;
        clipY = y + topMargin;
        clipWidth = width - (widthMargin << 1);
        clipHeight = height - (topMargin << 1);

        // arrowY and arrowSize hold the x and y of the text origin.
        arrowY = clipX;
        arrowSize = clipY;

        int textHeight;
        // Example: 3 lines of 16 pixels in a 100-pixel area give textHeight 48, which moves the
        // origin down by 50 - 24 = 26 pixels.
        if ((textHeight = itemCount * getFontHeight(font)) < clipHeight) {
            // Vertically centre short text
            arrowSize = arrowSize + (clipHeight >> 1) - (textHeight >> 1);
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
                    arrowSize = clipY + clipHeight - textHeight;
                    clipY = arrowSize;
                    clipHeight = textHeight;
                } else if (0 != (align & 8)) {
                    arrowSize = clipY;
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

        // barX keeps the font used for this layout.
        barX = font;
        barValue = 0;
    }

    /**
     * Direction 2 scrolls one line down and direction 4 one line up, clamping barValue to the
     * range 0 to listMax. Returns false only when the move hit a limit; any other direction
     * returns true and changes nothing.
     */
    private static boolean handleScroll(int dir) {
        boolean scrolled = true;
        if (dir == 2) {
            barValue++;
            if (barValue > listMax) {
                barValue = listMax;
                scrolled = false;
            }
        } else if (dir == 4) {
            barValue--;
            if (barValue < 0) {
                barValue = 0;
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
     * boardLayout has rows of 12 cells with 3 shorts per cell. The active cell's row and column
     * are the pair cellIndices[2*activeIndex] and cellIndices[2*activeIndex+1]. Example: row 2,
     * column 4 reads index 2*36 + 4*3 = 84. Column 0 replaces the value with 6 and column 9 with
     * 7, and computeStatePaths runs only after bitStatus is set.
     */
    private static void updateCellStatus() {
        bitStatus = boardLayout[cellIndices[activeIndex << 1] * 12 * 3 + cellIndices[(activeIndex << 1) + 1] * 3];
        if (cellIndices[(activeIndex << 1) + 1] == 0) {
            bitStatus = 6;
        } else if (cellIndices[(activeIndex << 1) + 1] == 9) {
            bitStatus = 7;
        }

        computeStatePaths();
    }
}
