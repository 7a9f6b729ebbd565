import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] pngTable;
    private static int pngPos;
    private static int pngLength;
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static boolean pngFlag = false;
    private static int pngWidth;
    private static int pngHeight;
    private static byte[] dataBuffer = new byte[17786];
    private static int bufferPos = 0;
    private static int bufferStart = 0;
    private static int bufferEnd = 0;
    private static int bufferStep = 1;
    private static int resourceCount;
    private static byte[][] resourceData;
    private static PlayerListener playerListener = new SoundListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static int volumeLevel;
    private static int labelOffset;
    private static int menuMusicId;
    private static byte[] options;
    private static short[] conf;
    private static byte savedVolume;
    private static boolean evenFrame;
    private static int tickCount;
    private static String[] strings = new String[148];
    private static int stringCount = 0;
    private static Graphics g;
    private static Command leftSoftkey;
    private static ByteArrayInputStream byteStream;
    private static DataInputStream dataStream;
    private static boolean exitScreen;
    private static boolean firstGame;
    private static boolean redraw;
    private static boolean firstFrame;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static boolean abortScroll;
    private static boolean exitScroll;
    private static boolean dialogOpen;
    private static boolean canStartGame;
    private static boolean exitMainMenu;
    private static int currDialog;
    private static String bgText1;
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] currentProFile2 = new int[9];
    private static int currScreen;
    private static int selecteditem;
    private static int menuItemsCount;
    private static int procType;
    private static int menuTitleId;
    private static int scrollTop;
    private static int exitScreenState;
    private static int exitAnimYSpeed;
    private static int textOffset;
    private static int visibleRows;
    private static String[] levelSelectCaptions;
    private static int lastLevelRow;
    private static int levelRowStep;
    private static int minVisibleLevel;
    private static int visibleLevelRows;
    private static int startLevel;
    private static int level;
    private static int dialogSelection;
    private static int cursorPos;
    private static boolean resumeGame;
    private static boolean abortDialog;
    private static boolean fadeIn;
    private static int sndSpeed;
    private static int musicDelay;
    private static int restoredValue;
    private static int currentLevel;
    private static int currentSlot;
    private static int gameState;
    private static int previousState;
    private static int lives;
    private static boolean quitToMenu;
    private static int score;
    private static int[] slotValues;
    private static int currentMusicId;
    private static boolean continueGame;

    public static void shutdownThread()
    {

        gameThread = null;

        stopMusic();

        loadOptions();
    }

    private static void exitApp()
    {

        midlet.destroyApp(false);
    }

    private static void restartGame()
    {

        stopMusic();
        firstGame = false;
        firstFrame = true;
        startMainMenu();
    }

    public final void commandAction(Command cmd, Displayable d)
    {

        if (cmd == leftSoftkey)
        {

            synchronized (leftSoftkey)
            {

                leftSoftkey.notifyAll();
            }
        }
    }

    private static void startMainMenu()
    {
        if (exitScroll)
        {

            loadSpriteGroup(0);
            loadStrings(1);
            options[0] = 0;
            showDialogItem(9);
            return;
        }
        abortScroll = false;
        currScreen = -1;
        if (exitScreen)
        {

            if (exitAnimYSpeed != -1)
            {

                pushMenu(exitAnimYSpeed);
                exitAnimYSpeed = -1;
            }
            else
                pushMenu(2);
            stopMusic();
            return;
        }
        loadStrings(2);

        if (!exitMainMenu)
        {

            try
            {

                String value;
                // A missing or empty link property sets item 16's flag entry to 2, which
                // loadCurrentMenu treats as hidden, so the link entry is not listed.
                if ((value = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || value.equals(""))
                    conf[416] = 2;
            }
            catch (Exception urlEx)
            {

                conf[416] = 2;
            }
            // put item 15 in front of the entry that follows item 3 in the main menu
            int pos = findOptionIndex(0, 3);
            short menuOffset = conf[329];
            short nextItem = conf[206 + (menuOffset + 4 + pos)];
            int insertAt = findOptionIndex(0, nextItem);
            short mainOffset = conf[329];
            // Shifts entries one slot toward the end, walking down from the last counted entry so
            // no value is overwritten before it is copied; the last entry is dropped rather than
            // the list growing.
            for (int i = conf[206 + (mainOffset + 2)] - 1; i > insertAt; i--)
                conf[206 + (mainOffset + i + 3)] = conf[206 + (mainOffset + i + 2)];
            // If item 3 or its successor is missing, findOptionIndex returns -1 and the loop and
            // this store use offset +2, overwriting the item count itself.
            conf[206 + (mainOffset + insertAt + 3)] = (short) 15;
            // Always true here because the outer test already checked it; the sprite unload, music
            // choice and settings load run once per app session.
            if (!exitMainMenu)
            {

                unloadSpriteGroup(0);
                currentMusicId = menuMusicId;

                loadSettings();
                exitMainMenu = true;
            }
        }
        pushMenu(0);
        // A pending submenu recorded before the menu restart is opened on top of the main menu,
        // then cleared so it is not reopened.
        if (exitScreenState != -1)
        {

            pushMenu(exitScreenState);
            exitScreenState = -1;
        }
    }

    private static boolean tickRender()
    {

        if (exitScroll)
        {

            if (!dialogOpen)
            {

                if (!canStartGame)
                {

                    musicDelay = -1;
                    abortDialog = false;
                    fadeIn = false;
                    sndSpeed = -1;
                    loadSpriteGroup(0);
                    buildSinTable();
                    canStartGame = true;
                }
                if (sndSpeed >= 0)
                {

                    stopMusic();
                    playSound(sndSpeed, 128, 1);
                    sndSpeed = -1;
                }
            }
            redraw = true;
            return true;
        }
        if (abortScroll)
        {

            return false;
        }
        // keep the selected item inside the visible rows
        while (scrollTop > selecteditem)
            scrollTop--;

        while (scrollTop + visibleRows <= selecteditem)
        {

            ++scrollTop;
        }
        if (procType == 0)
        {

            getFontHeight(512);
            getFontHeight(0);
        }
        else
        if (procType == 3)
        {

            // Same clamping for the level list: keeps lastLevelRow within the window of
            // visibleLevelRows rows.
            while (minVisibleLevel > lastLevelRow)
                --minVisibleLevel;
            while (minVisibleLevel + visibleLevelRows <= lastLevelRow)
                ++minVisibleLevel;

            getFontHeight(0);
            getFontHeight(512);
        }
        redraw = true;
        return true;
    }

    private static boolean showDialogItem(int item)
    {

        // Item records are 4 shorts: type at +0, value at +1, visibility flag at +2 and string
        // index at +3; item 5 starts at 354 + 20.
        short type = conf[354 + ((item << 2) + 1)];
        // A confirm-type item opens the confirmation dialog and returns false, so the caller skips
        // the action; a second call while the dialog is open returns true and the action runs.
        if (!dialogOpen && type == 1)
        {

            dialogOpen = true;
            currDialog = item;
            bgText1 = substringReplace2(strings[3],
                                        strings[conf[354 + ((item << 2) + 3)]], 1);
            // Text area height is the screen height 240 less the title bar (font height + 12) and
            // the softkey bar (font height + 8).
            drawWrappedText(512, bgText1, 316,
                            240 - (getFontHeight(512) + 4 + 8) -
                            (getFontHeight(0) + 4 + 4), false);
            dialogSelection = 0;
            return false;
        }
        return true;
    }

    private static void handleAction(int item, int a)
    {
        short itemType = conf[354 + (item << 2)];
        short itemValue = conf[354 + ((item << 2) + 1)];

        if (a == 1 && item == 15)
            openGameLink();
        if (itemType == 1 && a == 1)
            pushMenu(itemValue);
        if (itemType == 4 && a == 1)
        {

            // Toggle options are stored as 0 or 1, so 1 - value flips them.
            options[itemValue] = (byte) (1 - options[itemValue]);
            loadOptions();
            if (itemValue == 0)
                stopMusic();
        }
        if (itemType == 5)
        {
            if (a == 1)
                adjustVolume(itemValue, 100);
            if (a == 2)
                adjustVolume(itemValue, 1);
            if (a == 3)
                adjustVolume(itemValue, -1);
            // Option 0 is the sound on/off flag; dropping it to 0 stops any playing music at once.
            if (itemValue == 0 && options[itemValue] == 0)
                stopMusic();
            loadOptions();
        }
        if (itemType == 2 && a == 1 && showDialogItem(item))
        {

            switch (item)
            {

                case 10:
                    abortScroll = true;
                    break;

                case 5:
                    exitApp();
                    break;

                case 12:
                    popMenu();
                    break;

                // Confirming the dialog re-runs the original item; dialogOpen is still true then,
                // so showDialogItem lets the action through instead of reopening the dialog.
                case 13:
                    handleAction(currDialog, 1);
                    dialogOpen = false;
                    break;

                case 14:
                    dialogOpen = false;
                    break;

                case 7:
                    int currCursor = cursorPos;
                    for (int i = 0; i < 1; i++)
                    {

                        decreaseSpeed(0);
                    }
                    cursorPos = currCursor;
                    break;

                // Restores the saved volume, using 16 when it was 0 so that re-enabling sound is
                // audible.
                case 9:
                    options[1] = savedVolume;
                    if (options[1] == 0)
                        options[1] = 16;
                    options[0] = 1;
                    setVolume(options[1]);
                    break;
            }
        }
        if (itemType == 3 && a == 1 && showDialogItem(item))
        {

            switch (item)
            {

                case 11:
                    abortScroll = true;
                    resumeGame = false;
                    quitToMenu = true;
                    break;

                case 10:
                    // Only a running game (state 2) is paused; the prior state is kept so it can
                    // be resumed.
                    if (gameState == 2)
                    {

                        previousState = gameState;
                        pauseGame();
                        gameState = 4;
                    }
                    resumeGame = true;
                    abortScroll = true;
                    break;

                case 0:
                    continueGame = true;
                    restoredValue = slotValues[currentSlot];
                    resumeGame = true;
                    abortScroll = true;
                    break;

                // A new game resets level, slot, lives, score and all 8 slot values, and returns
                // at once.
                case 16:
                    continueGame = false;
                    currentLevel = startLevel;
                    currentSlot = 0;
                    lives = 3;
                    score = 0;
                    for (int i = 0; i < 8; i++)
                        slotValues[i] = 0;
                    resumeGame = true;
                    abortScroll = true;
                    return;
            }
        }
    }

    // conf holds menu offsets at 329, menu records at 206 and item records (4 shorts each) at 354
    private static void loadCurrentMenu()
    {

        // The menu id indexes the offset table at 329; the menu record at 206 + offset holds the
        // type at +0, title at +1 and count at +2.
        int currentProFile = menuStack[currScreen];
        short menuOffset = conf[currentProFile + 329];
        procType = conf[menuOffset + 206];
        menuTitleId = conf[206 + (menuOffset + 1)];
        menuItemsCount = 0;
        scrollTop = 0;
        int lien_size = getFontHeight(512);
        // Rows that fit in the text area; for example with a 20-pixel font, (240 - 32 - 28) / 20 =
        // 9 rows.
        visibleRows = (240 - (getFontHeight(512) + 4 + 8) -
                       (getFontHeight(0) + 4 + 4)) / lien_size;
        if (procType == 0)
        {

            int visibleItemIndex = -1;
            // Entries of -1 are skipped, as are items whose flag is 2; the first item with flag 0
            // becomes the fallback selection.
            for (int i = 3; i < conf[206 + (menuOffset + 2)] + 3; i++)
            {
                short itemId;
                if ((itemId = conf[206 + (menuOffset + i)]) != -1 &&
                    conf[354 + ((itemId << 2) + 2)] != 2)
                {
                    currentProFile2[menuItemsCount] = itemId;
                    if (visibleItemIndex == -1 && conf[354 + ((itemId << 2) + 2)] == 0)
                        visibleItemIndex = menuItemsCount;
                    menuItemsCount++;
                }
            }
            // When the restored selection points at an item whose flag is not 0, it moves to the
            // first item with flag 0, if there is one.
            if (conf[354 + ((currentProFile2[selecteditem] << 2) + 2)] != 0 && visibleItemIndex > -1)
                selecteditem = visibleItemIndex;
            return;
        }
        if (procType == 1)
        {

            String tempStr = "";
            short type = conf[206 + (menuOffset + 2)];
            short idx = conf[206 + (menuOffset + 3)];
            switch (type)
            {

                case 1:
                    tempStr = strings[idx];
                    // Menu 3 gets an extra string appended after a blank line.
                    if (currentProFile == 3)

                        tempStr = tempStr + "\n\n" + strings[39];
                    break;
                case 2:

                    // Score tables exist only for indexes below 256; otherwise the text stays
                    // empty.
                    if (idx < 256)
                        tempStr = getScoreTable(idx);
                    break;
                default:
                    break;
            }
            drawWrappedText(512, tempStr, 316,
                            240 - (getFontHeight(512) + 4 + 8) -
                            (getFontHeight(0) + 4 + 4), false);
            textOffset = 0;
            menuItemsCount = 1;
            return;
        }
        if (procType == 3)
        {

            level = conf[206 + (menuOffset + 2)];
            currentProFile2[menuItemsCount] = conf[206 + (menuOffset + 4)];
            if (levelSelectCaptions == null)
                levelSelectCaptions = new String[8];
            lastLevelRow = -2;
            levelRowStep = 1;
            minVisibleLevel = -2;
            visibleLevelRows = (240 - (getFontHeight(512) + 4 + 8) -
                                (getFontHeight(0) + 4 + 4)) / getFontHeight(512);
            loadBlock(0, 0, 51, (byte[]) null);
            loadBlock(0, 51, 11, (byte[]) null);

            byte nameCount = 0;
            byte[] record;
            // Stored captions replace the first entries; nameCount is a signed byte, and more than
            // 8 names overflow the 8-entry array, which the empty catch swallows, leaving the
            // stream fields set.
            if ((record = loadRecord("mrgdefnames")) != null)
            {

                try
                {

                    byteStream = new ByteArrayInputStream(record);
                    nameCount = (dataStream = new DataInputStream(byteStream)).readByte();
                    for (int i = 0; i < nameCount; i++)
                        levelSelectCaptions[i] = dataStream.readUTF();
                    byteStream = null;
                    dataStream = null;
                }
                catch (Exception ex)
                {
                }
            }
            // fill the remaining entries with numbered default captions
            for (int i = nameCount; i < 8; i++)
                levelSelectCaptions[i] = strings[30] + (i + 1);

            return;
        }
    }

    private static void pushMenu(int mnuid)
    {

        // Saves the selection of the current level so popMenu restores it; the stack holds 5
        // levels, and a sixth push overflows.
        if (currScreen >= 0)
            selectionStack[currScreen] = selecteditem;
        currScreen++;
        menuStack[currScreen] = mnuid;
        selecteditem = 0;
        loadCurrentMenu();
    }

    private static void popMenu()
    {

        // Popping the root makes currScreen -1 and the array access fails.
        currScreen--;
        selecteditem = selectionStack[currScreen];
        loadCurrentMenu();
    }

    private static int findOptionIndex(int start, int val)
    {

        int idx = -1;
        short offset = conf[start + 329];
        // Returns the position of val among the menu's entries, or -1 if absent.
        for (int i = 0; i < conf[206 + (offset + 2)]; i++)
        {
            if (conf[206 + (offset + 3 + i)] == val)
            {
                idx = i;
                break;
            }
        }
        return idx;
    }

    private static void openGameLink()
    {

        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL")))
            exitApp();
    }

    private static void drawArrows(boolean up, boolean down)
    {

        if (evenFrame)
            return;
        // The shift binds after the subtraction: half of (1 + font height), e.g. font 19 gives
        // size 10.
        int size = 240 - (239 - getFontHeight(512)) >> 1;
        int yf = 240 - size;
        int sz2 = size;
        g.setColor(0);
        if (up)
            fillTriangle(160 - sz2, yf - 1, 160, yf - size - 1, sz2 + 160, yf - 1);
        if (down)
            fillTriangle(160 - sz2, yf + 1, 160, yf + size + 1, sz2 + 160, yf + 1);
        // The white triangle is drawn one pixel up and right of the black one, leaving a shadow.
        yf--;
        g.setColor(16777215);
        if (up)
            fillTriangle(161 - sz2, yf - 1, 161, yf - size - 1, sz2 + 161, yf - 1);
        if (down)
            fillTriangle(161 - sz2, yf + 1, 161, yf + size + 1, sz2 + 161, yf + 1);
    }

    private static void drawTitles(int left, int right)
    {

        // Odd frames skip drawing the softkey labels and arrows.
        if (evenFrame)
            return;

        labelOffset = 0;
        g.setColor(16777215);
        if (left != -1)
            drawText(512, strings[left], 5, 239 - getFontHeight(512),
                     Graphics.TOP | Graphics.LEFT);
        if (right != -1)
            drawText(512, strings[right], 315, 239 - getFontHeight(512),
                     Graphics.TOP | Graphics.RIGHT);
    }

}
