/*
 * Runs the menu side of a MIDP game canvas. At startup it runs a language-selection loop, then
 * keeps a stack of menus described by table data in dataOffsets, sends each key to the handler for
 * the current menu type, and draws the info pages with their arrows. A menu is found through
 * dataOffsets[376 + menuId], which gives an offset into the block at 266 holding type, label,
 * count or parameter, and then the entries. Each item record sits at 398 + item*4 and holds type,
 * parameter, state and string index. pushMenu and popMenu walk the stack in bonusLevels and
 * savedScroll and call loadMenu, which fills rowEntries and the per-type state that handleKey,
 * updateScroll2 and the drawing code then read. Settings live in imageBytes and are saved after
 * each change.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas: runs the menu loop, handles menu keys and draws the menu screens.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static int[] intBuffer;
    public static int imageDataOffset;
    public static int imageDataLength;
    public static final byte[] TRNS_TAG = "tRNS".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[67322];
    public static int bufferPos;
    public static int bufferLength;
    public static byte[] outputBuffer = new byte[67322];
    public static Image[] images = new Image[77];
    public static int[] imageStates = new int[77];
    public static byte[][] resourceData;
    /**
     * Listener that ignores every player event.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {}
    };
    public static Player player;
    public static VolumeControl volumeControl;
    /**
     * The ints are the MIDP face, style and size constants: proportional, bold, medium; the next
     * line uses large size and the one after uses system, plain, small.
     */
    public static Font boldMediumFont = Font.getFont(64, 1, 0);
    public static Font boldLargeFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int currentKey = -1;
    public static int previousKey = -1;
    public static Graphics bufferGraphics = null;
    public static int screenX = 0;
    public static int screenY = 0;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int startTime;
    public static int elapsedTime;
    public static int frameTime;
    public static int frameDelta;
    public static boolean blinkState;
    public static int lastTick;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static int[] clipRect = new int[4];
    /**
     * In the code shown, the first five bytes act as the settings. Index 4 is the chosen language,
     * with -1 meaning none chosen, and index 2 is the volume.
     */
    public static byte[] imageBytes;
    /**
     * Shared table of menu records, item records and their string indexes; the code also writes
     * into it at runtime (resetOptions, loadMenu).
     */
    public static short[] dataOffsets;
    public static byte currentMode;
    public static boolean showLoadingText;
    public static int loadProgress;
    /**
     * Holds a temporary seven-entry language list during runStartup and is swapped back to an
     * empty 338-slot table afterwards.
     */
    public static String[] strings = new String[338];
    public static int stringCount = 0;
    public static boolean keyEvent;
    public static Graphics graphics;
    public static boolean drawnFlag;
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataWriter;
    public static ByteArrayInputStream byteReader;
    public static DataInputStream dataReader;
    public static boolean busy;
    public static boolean needsRedraw;
    public static GameMidlet midlet;
    public static GameScreen instance;
    public static int gameState;
    public static boolean firstRun;
    public static boolean repaintNeeded;
    public static boolean autoKeyEnabled;
    public static boolean autoKeyDone;
    public static boolean introDone;
    public static boolean canGoBack;
    public static int popupIndex;
    public static String popupText;
    /**
     * Stack of menu ids indexed by menuDepth; savedScroll keeps each level's selectedIndex so
     * popMenu can restore it. Both hold five levels.
     */
    public static int[] bonusLevels = new int[5];
    public static int[] savedScroll = new int[5];
    /**
     * Item numbers of the rows currently listed, filled by loadMenu in display order.
     */
    public static int[] rowEntries = new int[9];
    public static int menuDepth;
    public static int selectedIndex;
    public static int entryCount;
    public static int menuType;
    public static int labelIndex;
    public static int scrollBase;
    public static int pendingKey;
    public static int pendingOption;
    public static int scrollPosition;
    public static int itemSpacing;
    public static int highlightY;
    /**
     * Copy of imageBytes[0..4] taken on every pushMenu.
     */
    public static byte[] savedSettings;
    public static String[] labels;
    /**
     * In the name editor, -2 is the store row, -1 the name-count row, and 0 upward the name rows.
     */
    public static int cursorIndex;
    public static int editMode;
    public static int scrollStart;
    public static int editScrollMax;
    /**
     * Number of names being edited, cycled between 1 and maxRounds.
     */
    public static int columnCount;
    public static int maxRounds;
    public static int listIndex;
    public static boolean downloadRequested;
    public static boolean infoFlag;
    /**
     * Holds the id of the last menu passed to isSpecialItem, or -1 after resetScroll; drawScreen
     * picks its softkeys from it.
     */
    public static int boardWidth;
    public static boolean sliderBusy;
    public static int pageCount;
    public static int listMax;
    public static int arrowY;
    public static int arrowSize;
    public static int barX;
    public static int barValue;
    public static int boardState;
    public static int bestScore;

    /**
     * Runs language selection before the game strings load. It installs a seven-entry string
     * table, opens menu 6 and loops update, paint and key handling until handleCommand clears
     * firstRun.
     */
    private static void runStartup() {
        firstRun = true;
        strings = new String[] {"Select Language", "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol", "OK"};
        int _savedSize = 5;
        savedSettings = new byte[_savedSize];
        autoKeyEnabled = false;
        canGoBack = true;
        pendingKey = -1;
        pendingOption = -1;
        highlightY = -1;
        autoKeyDone = false;
        // Rows that fit between the top margin of 88 and a bottom band one font height tall. For
        // example, font height 20 gives (319-20-88)/20 = 10 rows.
        itemSpacing = (319 - getFontHeight(0) - 88) / getFontHeight(0);
        repaintNeeded = false;
        // Empties the stack first so pushMenu(6) lands at depth 0 and saves no selection.
        resetSelection();
        pushMenu(6);
        // A language stored earlier preselects its row.
        if (imageBytes[4] != -1)
            selectedIndex = imageBytes[4];
        resetKeys();
        do {
            updateFrameTimer();
            updateScroll2();
            if (needsRedraw) {
                instance.requestPaint();
                // Spins until drawnFlag shows the frame was painted and no key arrived during the
                // wait; keyEvent is cleared on each pass, so a key forces another wait.
                do {
                    keyEvent = false;
                    try {
                        Thread.yield();
                    } catch(Exception ex) {}
                } while(!drawnFlag || keyEvent);
            }
            needsRedraw = false;
            processKeys();
        } while(firstRun);
        // After the loop the language list is dropped in favour of an empty full-size table.
        strings = new String[338];
        savedSettings = null;
    }

    /**
     * Prepares the intro state. autoKeyEnabled makes updateScroll2 build the board once and makes
     * handleKey wait for the continue key. canGoBack false makes the first handleBack run
     * resetOptions.
     */
    private static void initSession() {
        int _savedSize = 5;
        savedSettings = new byte[_savedSize];
        autoKeyEnabled = true;
        pendingKey = -1;
        introDone = false;
        canGoBack = false;
        labelIndex = -1;
        pendingOption = -1;
        highlightY = -1;
        autoKeyDone = false;
        columnCount = 1;
        resetScroll();
    }

    /**
     * Decides what comes after the intro or a return to the menus. During the intro it loads
     * resource and string set 1, clears setting 0 and offers the popup for item 9. Otherwise it
     * rebuilds the stack from empty: when busy it opens pendingOption or menu 2 and stops the
     * player. When not busy it loads strings 2, opens menu 0, stacks any pendingKey menu on top
     * and lets confirmBack add menu 9.
     */
    private static void handleBack() {
        if(autoKeyEnabled) {
            loadLevelResource(1);
            loadStrings(1);
            imageBytes[0] = 0;
            showPopup(9);
            return;
        }
        itemSpacing = (319 - getFontHeight(0) - 88) / getFontHeight(0);
        repaintNeeded = false;
        // Must come before pushMenu so the rebuilt stack starts at depth 0.
        resetSelection();
        if(busy) {
            if(pendingOption != -1) {
                pushMenu(pendingOption);
                pendingOption = -1;
            } else
                pushMenu(2);
            stopPlayer();
            return;
        }
        loadStrings(2);
        // resetOptions inserts an entry into menu 0 and so must run only once; canGoBack records
        // that it has.
        if(!canGoBack) {
            resetOptions();
            canGoBack = true;
        }
        pushMenu(0);
        if(pendingKey != -1) {
            pushMenu(pendingKey);
            pendingKey = -1;
        }
        confirmBack();
    }

    private static void clearStatus() {
        clearStrings(2);
        popupText = null;
    }

    /**
     * Per-frame state update, called before each repaint. It returns false, leaving needsRedraw
     * unset, only when repaintNeeded is set.
     */
    private static boolean updateScroll2() {
        if(autoKeyEnabled) {
            if(!introDone && !autoKeyDone) {
                initBoard();
                introDone = true;
            }
            needsRedraw = true;
            return true;
        }
        if(repaintNeeded)
            return false;
        // Keep the selection inside the visible rows
        while(scrollBase > selectedIndex)
            scrollBase--;
        while(scrollBase + itemSpacing <= selectedIndex)
            scrollBase++;
        // Track the highlight line
        int _rowH = getFontHeight(0);
        if(menuType == 0)
            highlightY = 88 + (selectedIndex - scrollBase) * _rowH;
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
        if(autoKeyDone)
            highlightY = -1;
        needsRedraw = true;
        return true;
    }

    /**
     * Returns true when the item may run now. An item whose parameter word is 1 first opens a
     * confirmation popup and returns false. The confirm key later calls handleItem(popupIndex, 1)
     * while autoKeyDone is still set, so that second call passes. For example, item 9 reads its
     * record from _op = 434.
     */
    private static boolean showPopup(int index) {
        if(index == 1) // Item 1 never shows a popup
            return true;
        int _op = 398 + index * 4;
        short param = dataOffsets[_op + 1];
        if(!autoKeyDone && param == 1) {
            autoKeyDone = true;
            popupIndex = index;
            String itemName = strings[dataOffsets[_op + 3]];
            // strings[4] is the popup template; the item's own name, taken from its string-index
            // word, replaces placeholder 1.
            popupText = replacePlaceholder(strings[4], itemName, 1);
            layoutText(0, popupText, 210, 319 - getFontHeight(0) - 88, false);
            listIndex = 0;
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
        int _op = 398 + itemIndex * 4;
        short type = dataOffsets[_op];
        short param = dataOffsets[_op + 1];
        if(!checkAction(itemIndex))
            return;
        // Go to a new menu
        if(type == 1 && action == 1)
            pushMenu(param);
        // Turn an option on or off
        if(type == 4 && action == 1) {
            // Flips the setting between 0 and 1; the setting index is the item's parameter.
            imageBytes[param] = (byte)(1 - imageBytes[param]);
            saveOptions();
            if(param == 0)
                stopPlayer();
            if(param == 1 && imageBytes[1] != 0)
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
            if(param == 0 && imageBytes[param] == 0)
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
            imageBytes[4] = (byte)(command - 16);
            firstRun = false;
            return;
        }
        if(command == 11)
            repaintNeeded = true;
        // Quit
        if(command == 5)
            destroyMidlet();
        // Go back one menu
        if(command == 13)
            popMenu();
        // Confirm the popup
        if(command == 14) {
            handleItem(popupIndex, 1);
            autoKeyDone = false;
        }
        // Dismiss the popup
        if(command == 15)
            autoKeyDone = false;
        if(command == 7)
            advanceSelection();
        if(command == 9) {
            // Copies currentMode into setting 2, replaces a zero with a fixed nonzero value,
            // switches setting 0 on and applies the volume.
            imageBytes[2] = currentMode;
            if(imageBytes[2] == 0)
                imageBytes[2] = 0x40;
            imageBytes[0] = 1;
            setVolume(imageBytes[2]);
        }
    }

    /**
     * Dispatches a key by priority: an open popup takes all keys, then the intro, then the handler
     * for menuType. Types 0, 1 (when not special) and unknown fall through to the back handling at
     * the end; types 2 and 3 return first.
     */
    private static void handleKey(int key) {
        // If a popup is in effect, respond to softkeys, U/D to scroll
        if(autoKeyDone) {
            if(containsValue(key, 0x30011))
                handleItem(14, 1);
            if(containsValue(key, 0x2b))
                handleItem(15, 1);
            // Steps through the popup pages, clamped to 0..pageCount-1.
            if(containsValue(key, 0x2000D) && --listIndex < 0)
                listIndex = 0;
            if(containsValue(key, 0x2000F) && ++listIndex >= pageCount - 1)
                listIndex = pageCount - 1;
            return;
        }
        // While the intro is showing, continue once it is done
        if(autoKeyEnabled) {
            if(introDone && containsValue(key, 0x40016)) {
                autoKeyEnabled = false;
                unloadImages(1);
                clearStrings(1);
                handleBack();
                resetKeys();
            }
            return;
        }
        int _dir = 0;
        switch(menuType) {
            case 0:
            // Scroll up/down to move the selection
            if(containsValue(key, 0x2000D))
                _dir = -1;
            if(containsValue(key, 0x2000F))
                _dir = 1;

            // Keeps stepping in the same direction, wrapping at both ends, until the row's item
            // has state word 0, so rows with any other state are skipped. For example, with
            // entryCount 4, selectedIndex 0 and step -1, the selection wraps to row 3 and stops
            // there if that row's state is 0.
            while(_dir != 0) {
                blinkState = true;
                lastTick = elapsedTime;
                selectedIndex += _dir;
                if(selectedIndex < 0)
                    selectedIndex = entryCount - 1;
                if(selectedIndex >= entryCount)
                    selectedIndex = 0;
                int _ei = 398 + rowEntries[selectedIndex] * 4;
                short _et = dataOffsets[_ei + 2];
                _dir = _et == 0 ? 0 : _dir;
            }
            // Select item
            int _entry = rowEntries[selectedIndex];
            if(containsValue(key, 0x30011) || containsValue(key, 0x2001A) || containsValue(key, 0x2001C)) {
                int _press = 1;
                if(containsValue(key, 0x30011))
                    ;
                else if(containsValue(key, 0x2001A))
                    _press = 2;
                else if(containsValue(key, 0x2001C))
                    _press = 3;
                handleItem(_entry, _press);
            }
            break;

            case 1: {
                // bonusLevels[menuDepth] is the id of the open menu; slider and list menus take
                // their keys through handleSpecial.
                int _rid = bonusLevels[menuDepth];
                if(handleSpecial(key, _rid))
                    return;
                if(containsValue(key, 0x2000F))
                    scrollPosition++;
                if(containsValue(key, 0x2000D))
                    scrollPosition--;
                // Keeps the text scroll between 0 and listMax.
                if(scrollPosition > listMax)
                    scrollPosition = listMax;
                if(scrollPosition < 0)
                    scrollPosition = 0;
                break;
            }

            case 2:
            { // Scroll up/down to move the selection
                if(containsValue(key, 0x2000D) || containsValue(key, 0x2000F)) {
                    blinkState = true;
                    lastTick = elapsedTime;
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
                    // Cursor range is -2..columnCount-1 and wraps both ways. For example, with
                    // columnCount 3, stepping down from 2 reaches 3, which equals columnCount, so
                    // the cursor jumps to -2.
                    if(cursorIndex < -2)
                        cursorIndex = columnCount - 1;
                    blinkState = true;
                    return;
                }
                if(containsValue(key, 0x2000F)) {
                    cursorIndex++;
                    if(cursorIndex == columnCount)
                        cursorIndex = -2;
                    blinkState = true;
                    return;
                } // On the name count
                if(cursorIndex == -1) {
                    // Decrease/increase the name count
                    if(containsValue(key, 0x2001C)) {
                        // The name count cycles 1..maxRounds, wrapping in both directions.
                        if(--columnCount == 0)
                            columnCount = maxRounds;
                        blinkState = true;
                    } else if(containsValue(key, 0x2001A) || containsValue(key, 0x30011)) {
                        if(++columnCount > maxRounds)
                            columnCount = 1;
                        blinkState = true;
                    }
                    return;
                }
                if(containsValue(key, 0x30011)) {
                    if(cursorIndex == -2) {
                        // Store the name count and the names
                        try {
                            // Record layout is one count byte followed by that many UTF strings.
                            // Empty names are saved as strings[82] plus their 1-based number. Any
                            // exception is swallowed, so a failed write just leaves the previous
                            // record.
                            byteBuffer = new java.io.ByteArrayOutputStream();
                            dataWriter = new java.io.DataOutputStream(byteBuffer);
                            dataWriter.writeByte(columnCount);
                            for(int _n = 0; _n < columnCount; _n++) {
                                String _s = labels[_n];
                                if(_s.equals(""))
                                    _s = strings[82] + (_n + 1);
                                dataWriter.writeUTF(_s);
                            }
                            byte[] _data = byteBuffer.toByteArray();
                            byteBuffer = null;
                            dataWriter = null;
                            writeRecord("mrgdefnames", _data);
                        } catch(Exception ex) {
                        };
                        // rowEntries[0] holds the action item that loadMenu read from the menu
                        // record's fifth word.
                        handleItem(rowEntries[0], 1);
                        return;
                    }
                    if(cursorIndex >= 0) {
                        // Input box for a name
                        if(labels[cursorIndex].startsWith(strings[82]))
                            labels[cursorIndex] = "";
                        labels[cursorIndex] = promptText(strings[76], labels[cursorIndex], strings[85], 8);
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
                if(busy)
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
    private static void resetSelection() {
        menuDepth = -1;
    }

    /**
     * Rebuilds the state for the menu on top of the stack from its record. Word 0 is the type,
     * word 1 the label, word 2 the entry count (or the text kind, or the name limit), and from
     * word 3 on come the entries. Special menus 7 and 9 stop early and skip setScreenState.
     */
    private static void loadMenu() {
        int _rid = bonusLevels[menuDepth];
        // Get some vars about this menu
        short _to = dataOffsets[376 + _rid];
        int _rs = _to;
        menuType = dataOffsets[266 + _rs];
        labelIndex = dataOffsets[266 + (_rs+1)];
        entryCount = 0;
        scrollBase = 0;
        if(bonusLevels[menuDepth] == 0)
            dataOffsets[400] = 2;
        // If a special item, do no more
        if(isSpecialItem(_rid))
            return;
        // Update a page with a simple list
        if(menuType == 0) {
            int _newest = -1;
            // Copies visible entries into rowEntries, skipping -1 blanks and items with state 2;
            // _newest records the first row whose state is 0.
            for(int _n = 3; _n < dataOffsets[266 + (_rs+2)] + 3; _n++) {
                int _ei = dataOffsets[266 + (_rs+_n)];
                // skip blank and hidden entries
                if(_ei == -1 || dataOffsets[398 + (_ei*4) + 2] == 2)
                    continue;
                // Add this entry to the list
                rowEntries[entryCount] = _ei;
                if(_newest == -1)
                    if(dataOffsets[398 + (_ei*4) + 2] == 0)
                        _newest = entryCount;
                entryCount++;
            }
            // If the entry numbered by the selected index is not selectable, select the first one that is
            int _ost = dataOffsets[398 + (selectedIndex*4) + 2];
            if(_ost != 0 && _newest > -1)
                selectedIndex = _newest;
        }
        // Update a page with a data list
        else if(menuType == 1) {
            String _s = "";
            // Kind 1 shows a string, with menu 3 getting strings[68] appended. Kinds 2 and 3 build
            // score text, and only for source values below 256.
            int _lt = dataOffsets[266 + (_rs+2)];
            int _sl = dataOffsets[266 + (_rs+3)];
            switch(_lt) {
            case 1:
                _s = strings[_sl];
                if(_rid == 3)
                    _s += "\n\n" + strings[68];
                break;
            case 2:
                if(_sl < 256)
                    _s = buildScoreString(_sl);
                break;
            case 3:
                if(_sl < 256)
                    _s = buildScoreText(_sl);
                break;
            }
            layoutText(0, _s, 210, 319 - getFontHeight(0) - 88, false);
            scrollPosition = 0;
            // A text page counts as one entry.
            entryCount++;
        }
        // Page for editing the stored names
        else if(menuType == 3) {
            // Name editor: word 2 is the highest name count and word 4 the action item run on
            // store. The cursor starts on the store row.
            maxRounds = dataOffsets[266 + (_rs+2)];
            rowEntries[entryCount] = dataOffsets[266 + (_rs+4)];
            if(labels == null)
                labels = new String[6];
            cursorIndex = -2;
            editMode = 1;
            scrollStart = -2;
            editScrollMax = (319 - getFontHeight(0) - 88) / getFontHeight(0);
            loadByteBlock(0, 0, 0x33, null);
            loadByteBlock(0, 0x33, 0x0b, null);
            byte[] _data = null;
            // Number of stored names
            byte _number = 0;
            // Stored names
            if((_data = readRecord("mrgdefnames")) != null) {
                try {
                    byteReader = new java.io.ByteArrayInputStream(_data);
                    dataReader = new java.io.DataInputStream(byteReader);
                    _number = dataReader.readByte();
                    for(int _n = 0; _n < _number; _n++)
                        labels[_n] = dataReader.readUTF();
                    byteReader = null;
                    dataReader = null;
                } catch(Exception ex2) {
                }
            }
            // Names not found in the record get default names, so all six labels are set.
            for(int _n = _number; _n < 6; _n++)
                labels[_n] = strings[82] + (_n+1);
        }
        setScreenState(_rid);
    }

    /**
     * Saves the current row, opens menuId one level deeper with the first row selected and
     * snapshots the five settings. The stack holds five levels, depths 0 to 4.
     */
    private static void pushMenu(int menuId) {
        if(menuDepth >= 0)
            savedScroll[menuDepth] = selectedIndex;
        menuDepth++;
        bonusLevels[menuDepth] = menuId;
        selectedIndex = 0;
        loadMenu();
        for(int _n = 0; _n < 5; _n++)
            savedSettings[_n] = imageBytes[_n];
    }

    /**
     * Returns to the previous menu and its saved row; needs menuDepth of at least 1.
     */
    private static void popMenu() {
        menuDepth--;
        selectedIndex = savedScroll[menuDepth];
        loadMenu();
    }

    /**
     * Returns the position of option among the menu's entries, or -1 if it is absent.
     */
    private static int findOption(int menuId, int option) {
        short _to = dataOffsets[376 + menuId];
        for(int _n = 0; _n < dataOffsets[266 + (_to+2)]; _n++)
            if(dataOffsets[266 + (_to+3+_n)] == option)
                return _n;
        return -1;
    }

    /**
     * Puts value where position is found and shifts later entries one place right. The count is
     * unchanged, so the last entry is overwritten. For example, [a,b,c] with position b gives
     * [a,value,b].
     */
    private static void insertOption(int menuId, int value, int position) {
        int p = findOption(menuId, position);
        short _to = dataOffsets[376 + menuId];
        for(int _n = dataOffsets[266 + (_to+2)] - 1; _n > p; _n--)
            dataOffsets[266 + (_to+_n+3)] = dataOffsets[266 + (_to+_n+2)];
        dataOffsets[266 + (_to+p+3)] = (short)value;
    }

    private static String blankText() {
        return "";
    }

    private static void resetScroll() {
        boardWidth = -1;
        infoFlag = false;
    }

    /**
     * Returns true when the menu kind owns the key: 7 uses the slider handling, 8 and 9 the list
     * handling.
     */
    private static boolean handleSpecial(int key, int kind) {
        if(kind == 7) {
            handleSlider(key);
            return true;
        }
        if(kind == 9) {
            handleList(key, bonusLevels[menuDepth]);
            return true;
        }
        if(kind == 8) {
            handleList(key, bonusLevels[menuDepth]);
            return true;
        }
        return false;
    }

    /**
     * Scrolls by handleScroll(2) or (4) within 0..listMax. Back pops and clears sliderBusy. Select
     * pops and reruns item 1, which checkAction now lets through because sliderBusy is still set.
     */
    private static void handleSlider(int key) {
        if(containsValue(key, 0x2000F)) {
            if(barValue < listMax)
                handleScroll(2);
            return;
        }
        if(containsValue(key, 0x2000D)) {
            if(barValue > 0)
                handleScroll(4);
            return;
        }
        if(containsValue(key, 0x2b)) {
            popMenu();
            sliderBusy = false;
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
        if(index == 1 && !sliderBusy && !autoKeyDone) {
            pushMenu(7);
            sliderBusy = true;
            return false;
        }
        if (index == 1)
            sliderBusy = false;
        if(index == 21)
            onUpdateEvent();
        return true;
    }

    private static void onEvent(int code) {
        if(code == 12)
            infoFlag = true;
    }

    /**
     * resetOptions sets downloadRequested so menu 9 is skipped exactly once.
     */
    private static void confirmBack() {
        if(!downloadRequested)
            pushMenu(9);
        else
            downloadRequested = false;
    }

    private static void handleList(int key, int kind) {
        if(containsValue(key, 0x2000F)) {
            if(barValue < listMax)
                handleScroll(2);
            return;
        }
        if(containsValue(key, 0x2000D)) {
            if(barValue > 0)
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
        checkUpdate();
    }

    private static void setDownloadFlag() {
        downloadRequested = true;
    }

    /**
     * Records the menu id for drawScreen. Menus 7 and 9 lay out their message text and return
     * true, which stops loadMenu before any list building.
     */
    private static boolean isSpecialItem(int menuId) {
        boardWidth = menuId;
        if(menuId == 7) {
            showInfo(getTitleText());
            return true;
        }
        if(menuId == 9) {
            showInfo(getStatusText());
            return true;
        }
        return false;
    }

    private static void showInfo(String text) {
        showMessage(text);
    }

    private static boolean handleOption(int id) {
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
    private static void checkUpdate() {
        String address = midlet.getAppProperty("Download-URL");
        boolean ok = openUrl(address);
        if(ok)
            destroyMidlet();
    }

    private static void onUpdateEvent() {
        checkUpdate();
    }

    private static void showMessage(String text) {
        // Lays out text in a box starting at x 15, y 75, width 210, reaching down to the softkey
        // band.
        layoutTextBox(0, text, 15, 75, 210, 319 - getFontHeight(0) - 75, 5, 5, 0, true);
    }

    /**
     * Draws an info page: red background, a sprite at the top, text lines from barValue, softkeys
     * chosen by boardWidth (none when it is -1), and arrows only where there is more text above or
     * below.
     */
    private static void drawScreen() {
        int _ft = -1;
        int _img = -1;
        graphics.setColor(0xFF0000);
        graphics.fillRect(0, 0, 240, 320);
        drawSprite(0, 120, 37, 3, 0);
        graphics.setColor(0xFFFFFF);
        drawTextLines(barX, arrowY, arrowSize, barValue);
        if(boardWidth == 7) {
            _img = 0x45;
            _ft = 6;
        }
        else if(boardWidth == 8) {
            _img = 0x17;
            _ft = 6;
        }
        else if(boardWidth == 9) {
            _img = 0x17;
            _ft = 0x23;
        }
        
        drawSoftKeys(_img, _ft);
        boolean _arrUp = false;
        if(barValue > 0)
            _arrUp = true;
        boolean _arrDown = false;
        if(barValue < listMax)
            _arrDown = true;
        drawArrows(_arrUp, _arrDown);
    }

    private static String getTitleText() {
        return replacePlaceholder(strings[30], new StringBuffer().append(strings[97]).toString(), 1);
    }

    /**
     * Returns strings[32] once after onEvent(12) set infoFlag, and strings[27] otherwise.
     */
    private static String getStatusText() {
        String message;
        if (infoFlag)
        {
            message = strings[32];
            infoFlag = false;
        }
        else
        {
            message = strings[27];
        }
        return message;
    }

    private static void drawBlinkingText() {
        // Text shows during the first 1000 ms of every 2000 ms, at one and a half font heights
        // from the top.
        int _v = elapsedTime % 2000;
        if(_v < 1000) {
            graphics.setColor(0xFFFFFF);
            textColor = 0xFF0000;
            drawText(0x400, strings[22], 120, getFontHeight(0) + getFontHeight(0)/2, 0x20 | 0x1);
        }
    }

    private static void resetOptions() {
        // Index 405 is item 1's string-index word (398 + 1*4 + 3); it is then set to 25. Item 21
        // is inserted at item 1's place in menu 0.
        dataOffsets[405] = 25;
        insertOption(0, 21, 1);
        setDownloadFlag();
    }

    private static void drawArrows(boolean left, boolean right) {
        if(showLoadingText)
            return;
        // Arrow half-height equals (fontHeight+1)>>1, centred in the softkey band; for example,
        // font height 20 gives 10. The first flag draws the upward triangle and the second the
        // downward one.
        int _h = (320 - (319 - getFontHeight(0))) >> 1;
        int _y = 320 - _h;
        int _w = _h;
        // Shadow 
        graphics.setColor(0);
        if(left) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - _w, _y-1, 
            120, _y - _h-1, 
            120 + _w, _y-1, 
            (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
        }
        if(right) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - _w, _y+1, 
            120, _y + _h+1, 
            120 + _w, _y+1, 
            (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
        }
        // Arrows 
        _y--;
        graphics.setColor(0xDDDDDD);
        if(left) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 + 1 - _w, _y-1, 
            120 + 1, _y - _h-1, 
            120 + 1 + _w, _y-1, 
            (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
        }
        if(right) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(120 + 1 - _w, _y+1, 
            120 + 1, _y + _h+1, 
            120 + 1 + _w, _y+1, 
            (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
        }
    }

    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if(showLoadingText)
            return;
        // Places the arrows beside a row of the given width, centred at x 120 and vertically
        // centred on the row.
        int _c = y + (getFontHeight(0)>>1);
        int _h = getFontHeight(0) >> 1;
        int _w = width >> 1;
        int _xl = 120 - _w;
        int _xr = 120 + _w;
        // Arrow length, made odd
        int _l = (_h & 1) != 0 ? _h : _h + 1;
        // Set when an arrow had to be moved inside the screen
        boolean _joy = false;
        // Limit the arrows to the screen area
        if(_xl - _l < 0) {
            _xl = _l;
            _joy = true;
        }
        if(_xr + _l >= 240) {
            _xr = 240 - _l;
            _joy = true;
        }
        if(!_joy || blinkState) { // moved arrows only show while blinking
            // Left arrow
            graphics.setColor(0xDDDDDD);
            if(left) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(_xl-1, _c - _h, 
                _xl - _l, _c, 
                _xl-1, _c + _h, 
                (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
            }
            // Right arrow
            if(right) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(_xr+1, _c - _h, 
                _xr + _l, _c, 
                _xr+1, _c + _h, 
                (graphics.getColor() & 0xFFFFFF) | 0xFF000000);
            }
        }
    }
}
