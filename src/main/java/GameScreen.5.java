import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * Render loop for gameplay, including timed scene transitions and menu text
 * helpers.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    /* ===== IMAGE/DRAW ===== */
    private static int[] crcTable;
    private static int pngWidth;
    private static int pngHeight;
    private static byte[] chunkTypeIEND = "IEND".getBytes();
    private static byte[] chunkTypeIDAT = "IDAT".getBytes();
    private static int pngDataSize;
    private static int pngCrc;

    //int Lists
    private static int[] charWidths = new int[93];

    private static int animTick = 0;
    private static int animPhase = 0;

    /**
     * Volume control for the active music player.
     */
    private static VolumeControl volumeControl;

    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font boldMediumFont = Font.getFont(64, 1, 0);

    private static int textOffset;
    private static int selectedItem = -1;
    /**
     * Running time used for the intro animation.
     */
    private static int elapsedTicks;
    /**
     * Draws the selection markers even when they had to be clamped to the screen.
     */
    private static boolean blinkPhase;
    private static int gameMode;
    private static byte[] headerBytes;
    private static short[] flags;
    /**
     * Set while a text layout is being rebuilt.
     */
    private static boolean layoutBusy;

    //String Lists
    private static String[] labels = new String[148];

    //Object Instances
    private static Graphics graphics;

    /**
     * Shared buffers for record serialization.
     */
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveOutput;
    private static ByteArrayInputStream byteReader;
    private static DataInputStream saveInput;

    private static boolean exitRequested;
    private static boolean inGame;
    private static GameScreen instance;
    private static boolean frameDrawn;
    private static boolean exitEnabled;
    private static boolean exitPressed;

    /* ===== MENU ===== */
    private static int[] menuItems = new int[9];
    private static int cursorX;
    /**
     * Selected entry in the menu.
     */
    private static int cursorIndex;
    /**
     * Number of selectable menu entries.
     */
    private static int itemCount;
    private static int menuState;
    /**
     * First visible item index in the menu list.
     */
    private static int cursorIndex2;
    /**
     * First visible line of the scrolled text view.
     */
    private static int rankOffset;
    /**
     * Number of visible menu rows.
     */
    private static int visibleRows;
    private static String[] levelNames;
    private static int entryCursor;
    private static int entryMode;
    private static int entryScroll;
    private static int entryRows;
    private static int scriptPos;
    private static int maxRows;
    /**
     * Current page of the paged text view.
     */
    private static int animTimer;
    /**
     * Score table slot that is currently loaded.
     */
    private static int originY;
    /**
     * High score table entries (scores plus names).
     */
    private static int[] pathNodes;
    private static String[] menuLabels;

    /* ===== TEXT LAYOUT ===== */
    /**
     * Lines per page.
     */
    private static int hitCount;
    private static int lineCount;
    /**
     * Number of pages.
     */
    private static int comboCount;
    /**
     * Maximum scroll offset for the text lines.
     */
    private static int maxScroll;
    private static int[] itemFlags = new int[100];
    private static String[] itemNames = new String[100];
    private static String[] itemDescriptions = new String[100];
    private static int[] itemCosts = new int[100];
    private static boolean itemsLoaded;
    private static int maxLineWidth;
    private static int cellWidth;
    private static int layoutFont;
    private static int layoutWidth;
    private static int layoutHeight;
    private static String pendingText;

    /* ===== INTRO ===== */
    private static boolean drawBackground;
    private static boolean recordLocked;
    /**
     * Flag set once the loading logo animation has started.
     */
    private static boolean loadingShown;
    /**
     * Flag set once the intro animation has started.
     */
    private static boolean introStarted;
    private static int pendingSound;
    private static int introStartTime;
    private static short[] sinTable;

    private static void paintScreen()
    {
        // Every frame starts from a full 320x240 clip, so a clip narrowed by the previous frame's
        // drawing cannot hide parts of this one.
        setClipRect(0, 0, 320, 240);

        // Paged text screen
        if(exitPressed)
        {
            drawHud();

            int _menuY = getFontHeight(0) + 4 + 4;
            graphics.setColor(0xFFFFFF);

            // animTimer is the page index, so the first line shown is page times lines per page.
            // For example, page 2 with 10 lines per page starts at line 20.
            drawItemList(512, 2, _menuY, animTimer * hitCount);

            boolean _canScrollUp = false;
            if(animTimer > 0)
            {
                _canScrollUp = true;
            }
            boolean _canScrollDown = false;
            // The last page has index comboCount - 1. Down scrolling is offered only before it.
            if(animTimer < comboCount - 1)
            {
                _canScrollDown = true;
            }

            drawArrows(_canScrollUp, _canScrollDown);

            drawTitles(1, 2);
            return;
        }

        if(exitEnabled)
        {
            int _logoY = 90;
            int _logoX = 160;
            int _titleY = 94;
            int _titleX = 160;
            int _overlayAlpha = 0;

            // The first intro frame only records the start tick. Every phase below is timed from
            // that tick, so nothing is drawn on this frame.
            if(introStartTime == -1)
            {
                introStartTime = elapsedTicks;
            }
            else
            {
                int _animNow = elapsedTicks - introStartTime;
                // The outro is timed from tick 6024, which is where the intro part ends. Negative
                // values mean the intro is still running.
                int _outroNow = _animNow - 6024;

                // After 9024 outro ticks the sequence ends. Turning off drawBackground makes any
                // frame drawn after this a plain fill.
                if(_outroNow >= 9024)
                {
                    drawBackground = false;
                    instance.keyPressed(flags[35] - 50);
                }

                int _blueColor = 0x1268AA;
                int _overlayColor;

                if(_animNow >= 5896 && _animNow < 6024)
                {
                    // The fade runs over 128 ticks and is doubled, so alpha goes from 0 to 256.
                    // For example, tick 5960 gives 128, a half blend.
                    _overlayAlpha = _animNow - 5896 << 1;
                    if(_overlayAlpha > 256)
                    {
                        _overlayAlpha = 256;
                    }
                    if(_overlayAlpha < 0)
                    {
                        _overlayAlpha = 0;
                    }
                    _overlayColor = blendColor(0, 0xFFFFFF, _overlayAlpha);
                }
                else if(_outroNow >= 0 && _outroNow < 1024)
                {
                    // This is the reverse fade over 1024 ticks: 256 - t/4 runs from 256 down to 0.
                    // For example, t = 512 gives 128.
                    _overlayAlpha = 256 - _outroNow / 4;
                    if(_overlayAlpha > 256)
                    {
                        _overlayAlpha = 256;
                    }
                    if(_overlayAlpha < 0)
                    {
                        _overlayAlpha = 0;
                    }
                    _overlayColor = blendColor(0, 0xFFFFFF, _overlayAlpha);
                }
                else if(_outroNow >= 8000 && _outroNow < 9024)
                {
                    // The closing fade to blue runs over ticks 8000 to 9024 of the outro, with
                    // alpha rising from 0 to 256.
                    _overlayAlpha = (_outroNow - 8000) / 4;
                    if(_overlayAlpha > 256)
                    {
                        _overlayAlpha = 256;
                    }
                    if(_overlayAlpha < 0)
                    {
                        _overlayAlpha = 0;
                    }
                    _overlayColor = blendColor(0xFFFFFF, _blueColor, _overlayAlpha);
                }
                else
                {
                    _overlayColor = 0xFFFFFF;
                }

                // This overrides the alpha computed above while the overlay colour is kept. It
                // fades from 256 to 0 over 1024 ticks starting at outro tick 2000.
                if(_outroNow >= 2000 && _outroNow < 3024)
                {
                    _overlayAlpha = 256 - (_outroNow - 2000) / 4;
                }

                // Some paths leave the alpha unclamped, so it is clamped again here before use.
                if(_overlayAlpha > 256)
                {
                    _overlayAlpha = 256;
                }
                if(_overlayAlpha < 0)
                {
                    _overlayAlpha = 0;
                }

                if(drawBackground)
                {
                    drawBackdrop(_overlayAlpha, _overlayColor, 0);
                }
                else
                {
                    graphics.setColor(blendColor(_blueColor, _overlayColor, _overlayAlpha));
                    graphics.fillRect(0, 0, 320, 240);
                }

                if(_animNow >= 0 && _animNow < 6024)
                {
                    if(!introStarted)
                    {
                        // The flag makes the intro sound request happen only once per run, not on
                        // every frame.
                        pendingSound = 0;
                        introStarted = true;
                    }

                    if(_animNow < 500)
                    {
                        // During the first 500 ticks the logo sits below the 240-pixel screen.
                        _logoY = 330;
                        _titleY = 334;
                    }
                    else if(_animNow > 500 && _animNow < 2500)
                    {
                        // The offset slides from 240 down to 0 over 2000 ticks, so the logo rises
                        // to y=90. For example, tick 1500 gives an offset of 120.
                        int _swayOffset = (2000 - (_animNow - 500)) * 240 / 2000;
                        _logoY = _swayOffset + 90;
                        _titleY = _swayOffset + 94;
                    }
                    else if(_animNow > 3500 && _animNow < 4075)
                    {
                        if(_animNow > 3550 && _animNow < 3800)
                        {
                            // The logo moves left by 320 pixels over 250 ticks and leaves the
                            // screen before tick 3800, when it stops being drawn.
                            _logoX = 160 - (_animNow - 3550) * 320 / 250;
                        }

                        int _swayOffsetXG;
                        if(_animNow < 3600)
                        {
                            // The title slides in from 320 pixels right of centre to the centre
                            // over 100 ticks.
                            _swayOffsetXG = (100 - (_animNow - 3500)) * 320 / 100;
                        }
                        else if(_animNow >= 3600)
                        {
                            // sinTable entries are fixed point with 14 fraction bits, as the >> 14
                            // shows. The wobble is scaled by (475 - t)/475, so it dies out to 0 at
                            // tick 4075.
                            _swayOffsetXG = (12 + sinTable[(_animNow - 3600) / 2 % 360] * 12 >> 14) * (475 - (_animNow - 3600)) / 475;
                        }
                        else
                        {
                            _swayOffsetXG = 320;
                        }
                        _titleX = _swayOffsetXG + 160;

                        if(_animNow > 3575 && _animNow < 4075)
                        {
                            // The vertical bounce decays over 500 ticks the same way. The index is
                            // taken % 360, so it stays inside the table.
                            _logoY = (5 - sinTable[(_animNow - 3575 << 1) % 360] * 5 >> 14) * (500 - (_animNow - 3575)) / 500 + 90;
                        }
                    }
                    else if(_animNow > 4200 && _animNow < 6000)
                    {
                        int _swayOffsetXG;
                        if(_animNow < 5200)
                        {
                            // The sway amplitude grows linearly from 0 at tick 4200 to full at
                            // tick 5200.
                            _swayOffsetXG = (24 + sinTable[(_animNow - 3600) / 4 % 360] * 24 >> 14) * (_animNow - 4200) / 1000;
                        }
                        else
                        {
                            int _pxPlayerG = (_animNow - 5200) * 300 / 500;
                            // This is a parabolic exit. px reaches 300 after 500 ticks, so logoY =
                            // 90 - 90000/240 = -285, which is above the screen.
                            _logoY = 90 - _pxPlayerG * _pxPlayerG / 240;
                            // The title moves from +24 to -456, off the left edge.
                            _swayOffsetXG = 24 - (_animNow - 5200) * 480 / 500;
                        }
                        _titleX = _swayOffsetXG + 160;
                    }

                    if(_animNow >= 500 && _animNow < 6000)
                    {
                        drawTile(2, 156, _logoY, 3, 0);
                        if(_animNow < 3800)
                        {
                            drawTile(3, _logoX, _titleY + 67, 17, 0);
                        }
                        if(_animNow > 3500)
                        {
                            drawTile(4, _titleX, 159, 17, 0);
                        }
                    }
                }
                else
                {
                    if(!loadingShown)
                    {
                        // The loading sound request is also made only once.
                        pendingSound = 1;
                        loadingShown = true;
                    }

                    int _dyLoad = 0;

                    if(_outroNow < 2000)
                    {
                        drawPlanet(_outroNow, 0xFF99E3, 0xFFFFFF);
                    }
                    else if(_outroNow >= 2000)
                    {
                        if(_outroNow >= 6000)
                        {
                            // In the last 2000 ticks, the loading graphics slide up by 240 pixels,
                            // which is a full screen height.
                            _dyLoad = 240 * (_outroNow - 6000) / 2000;
                        }

                        int _loadFromY = 110 - _dyLoad;
                        int _loadTextY = _loadFromY + 13;

                        drawPlanet(_outroNow, 0xFF99E3, 0xFFFFFF);

                        if(!recordLocked)
                        {
                            // White flash on the first frame of this phase.
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(0, 0, 320, 240);
                            recordLocked = true;
                        }
                        else
                        {
                            drawTile(1, 139, _loadTextY, 20, 0);
                            drawTile(0, 146, _loadFromY, 3, 0);
                        }
                    }
                }
            }

            drawTitles(36, -1);
            return;
        }

        frameDrawn = true;

        // HUD
        drawHud();

        // Item Lists
        int _menuY = getFontHeight(0) + 4 + 4;
        int _selected = -1;
        int _upY = 0;
        boolean _canScrollUp = false;
        boolean _canScrollDown = false;
        // The right soft key shows label 5 while cursorX is positive. Otherwise it shows 8 or 7,
        // depending on exitRequested.
        int _rightSoftLabel = cursorX > 0 ? 5 : (exitRequested ? 8 : 7);

        switch(menuState)
        {
        case 0:
        {
            // Only rows from the first visible item onward are drawn, at most visibleRows of them.
            for(int _i = cursorIndex2; _i < itemCount && (_i - cursorIndex2) < visibleRows; _i++)
            {
                // Each menu entry uses 4 shorts at flags[354 + id*4]: type, parameter, state and
                // label index.
                int _itemBase = menuItems[_i] << 2;
                int _type = flags[_itemBase + 354];
                int _param = flags[354 + (_itemBase + 1)];
                int _state = flags[354 + (_itemBase + 2)];
                int _str = flags[354 + (_itemBase + 3)];
                String _itemName = labels[_str];

                int _midX = 160;
                int _textColor = 0xFFFFFF;

                // Type 4 entries are on/off toggles that read headerBytes[param]. A value of 1
                // appends label 9, and anything else appends label 10.
                if(_type == 4)
                {
                    _itemName = _itemName + " : ";
                    if(headerBytes[_param] == 1)
                    {
                        _itemName += labels[9];
                    }
                    else
                    {
                        _itemName += labels[10];
                    }
                }

                // For type 5 entries, the label and an 80-pixel bar are centred as one block. The
                // label is then centred within its own part, to the left of the bar.
                if(_type == 5)
                {
                    _itemName += " : ";
                    int _labelWidth = measureText(512, _itemName);
                    int _barWidth = 80;
                    int _totalW = _labelWidth + _barWidth;
                    // The bar starts right after the label; both are centered together.
                    int _labelCenterX = (160 - (_totalW >> 1)) + _labelWidth;

                    _midX = _labelCenterX - (_labelWidth >> 1);

                    if(_param == 0)
                    {
                        // A parameter of 0 stands for the music volume in headerBytes[1]. This
                        // matches adjustVolume type 0.
                        drawVolumeBar(_labelCenterX, _menuY, _barWidth, getFontHeight(512), headerBytes[1]);
                    }
                    else
                    {
                        drawVolumeBar(_labelCenterX, _menuY, _barWidth, getFontHeight(512), headerBytes[_param]);
                    }
                }

                // State 1 draws the row grey and never highlights it, even under the cursor.
                if(_state == 1)
                {
                    _textColor = 0xBBBBBB;
                }
                else if(_i == cursorIndex)
                {
                    _textColor = 0xFA77FF;
                    if(_type == 4)
                    {
                        _selected = 6;
                    }
                    else if(_type == 5)
                    {
                        if(_param == 0)
                        {
                            int _songLoop = 0;
                            if(headerBytes[1] != 0)
                            {
                                _songLoop = 1;
                            }
                            // The left soft label is 9 when the value is zero and 10 otherwise.
                            _selected = _songLoop + 9;
                        }
                        else
                        {
                            int _songLoop = 0;
                            if(headerBytes[_param] != 0)
                            {
                                _songLoop = 1;
                            }
                            _selected = _songLoop + 9;
                        }
                    }
                    else
                    {
                        _selected = 4;
                    }
                }
                textOffset = 0;
                graphics.setColor(_textColor);
                drawText(512, _itemName, _midX, _menuY, Graphics.TOP | Graphics.HCENTER);

                if((_type == 5 || _type == 6) && _i == cursorIndex)
                {
                    // _itemBase is already a multiple of 4, so this index is the same label index
                    // read above.
                    int _labelWidth = measureText(512, labels[flags[354 + ((_itemBase >> 2 << 2) + 3)]] + (_type == 5 ? " : " : ""));
                    int _barWidth2 = _type == 5 ? 80 : 0x1;
                    int _selectedY = _menuY;
                    int _boxWidth = _labelWidth + _barWidth2 + 2 + 5;

                    if(!layoutBusy)
                    {
                        int _selY1 = _selectedY + (getFontHeight(512) >> 1);
                        int _previewMarkerSize1 = getFontHeight(512) >> 1;

                        int _halfBox = _boxWidth >> 1;
                        int _leftX = 160 - _halfBox;
                        int _rightX = _halfBox + 160;

                        // The marker width is forced to be odd so each triangle has a single
                        // centre tip row.
                        int _previewMarkerSize1Cap = (_previewMarkerSize1 & 0x1) != 0 ? _previewMarkerSize1 : _previewMarkerSize1 + 1;

                        // Keep the triangle markers inside the viewport.
                        boolean _clamped = false;
                        if(_leftX - _previewMarkerSize1Cap < 0)
                        {
                            _leftX = _previewMarkerSize1Cap;
                            _clamped = true;
                        }
                        if(_rightX + _previewMarkerSize1Cap >= 320)
                        {
                            _rightX = 320 - _previewMarkerSize1Cap;
                            _clamped = true;
                        }

                        // Markers that had to be clamped are drawn only on frames where blinkPhase
                        // is set, so they flash.
                        if(!_clamped || blinkPhase)
                        {
                            graphics.setColor(0xFFFFFF);
                            fillTriangle(_leftX - 1, _selY1 - _previewMarkerSize1, _leftX - _previewMarkerSize1Cap, _selY1, _leftX - 1, _selY1 + _previewMarkerSize1);
                            fillTriangle(_rightX + 1, _selY1 - _previewMarkerSize1, _rightX + _previewMarkerSize1Cap, _selY1, _rightX + 1, _selY1 + _previewMarkerSize1);
                        }
                    }
                }

                _menuY += getFontHeight(512);
            }

            if(cursorIndex2 > 0)
            {
                _canScrollUp = true;
            }
            // Down scrolling is possible while some items still lie below the last visible row.
            if(cursorIndex2 < itemCount - visibleRows)
            {
                _canScrollDown = true;
            }
            drawArrows(_canScrollUp, _canScrollDown);
            drawTitles(_selected, _rightSoftLabel);
            return;
        }
        case 1:
        {
            graphics.setColor(0xFFFFFF);

            drawItemList(512, 2, getFontHeight(0) + 4 + 4, rankOffset);

            if(rankOffset > 0)
            {
                _canScrollUp = true;
            }
            if(rankOffset < maxScroll)
            {
                _canScrollDown = true;
            }
            drawArrows(_canScrollUp, _canScrollDown);
            drawTitles(-1, _rightSoftLabel);
        }
        break;
        case 3:
        {
            _menuY = getFontHeight(0) + 4 + 4;

            int _n = entryScroll;
            // Negative entryScroll values make room for fixed rows above the list. At -2 the first
            // menu label is shown, and at -1 or below the count line is shown as well.
            if(entryScroll == -2)
            {
                // Use a highlighted tint when the first option is focused.
                if(entryCursor == -2)
                {
                    graphics.setColor(0xFA77FF);
                }
                else
                {
                    graphics.setColor(0xFFFFFF);
                }
                drawText(512, labels[flags[354 + ((menuItems[0] << 2) + 3)]], 160, _menuY, Graphics.TOP | Graphics.HCENTER);
                _menuY += getFontHeight(512);
                _n++;
            }

            if(entryScroll <= -1)
            {
                if(entryCursor == -1)
                {
                    graphics.setColor(0xFA77FF);
                }
                else
                {
                    graphics.setColor(0xFFFFFF);
                }
                drawText(512, replacePlaceholder(labels[45], scriptPos + "", 1), 160, _menuY, Graphics.TOP | Graphics.HCENTER);
                _menuY += getFontHeight(512);
                _n++;
            }

            // Each fixed row drawn moves _n forward, but list indices start at 0.
            if(_n < 0)
            {
                _n = 0;
            }
            int _lastEntry = entryScroll + entryRows;
            // The loop stops before the area reserved for the soft-key bar at the bottom, whatever
            // the row count.
            for(int _i2 = _n; _i2 < maxRows && _i2 < _lastEntry && _menuY < 240 - (getFontHeight(512) + 4 + 8); _menuY += getFontHeight(512), _i2++)
            {
                String _text;
                // Slots at or beyond scriptPos have no name and show dashes. The slot being edited
                // (entryMode 2) gets an underscore cursor.
                if(_i2 < scriptPos)
                {
                    _text = levelNames[_i2];
                }
                else
                {
                    _text = null;
                }

                if(entryMode == 2 && _i2 == entryCursor)
                {
                    _text = _text + '_';
                }
                else if(_text == null)
                {
                    _text = "--------";
                }

                if(_i2 == entryCursor)
                {
                    graphics.setColor(0xFA77FF);
                }
                else
                {
                    graphics.setColor(0xFFFFFF);
                }
                drawText(512, _text, 160, _menuY, Graphics.TOP | Graphics.HCENTER);
            }

            int _side = 87;
            if(entryMode == 1)
            {
                if(entryCursor == -2)
                {
                    _side = 4;
                }
                else
                {
                    _side = 6;
                }
            }

            _rightSoftLabel = entryMode == 1 ? 5 : 88;

            drawArrows(true, true);
            drawTitles(_side, _rightSoftLabel);
            return;
        }

        default:
            break;
        } // End of switch
    }

    private static void adjustVolume(int type, int dir)
    {

        if(type == 0)
        {
            // A dir of 100 toggles between mute and full volume (64) instead of stepping.
            if(dir == 100)
            {
                if(headerBytes[1] > 0)
                {
                    headerBytes[1] = 0;
                }
                else
                {
                    headerBytes[1] = 0x40;
                }
            }
            else if(dir > 0)
            {
                // The volume moves in steps of 8 within 0..64 and wraps at both ends. The byte
                // cannot overflow, since the largest value reached is 72.
                headerBytes[1] += 8;
                if(headerBytes[1] > 0x40)
                {
                    headerBytes[1] = 0;
                }
            }
            else
            {
                headerBytes[1] -= 8;
                if(headerBytes[1] < 0)
                {
                    headerBytes[1] = 0x40;
                }
            }

            // headerBytes[0] mirrors whether the volume is non-zero.
            if(headerBytes[1] == 0)
            {
                headerBytes[0] = 0;
            }
            else
            {
                headerBytes[0] = 1;
            }

            setVolume(headerBytes[1]);
            return;
        }
    }

    private static void drawVolumeBar(int x, int y, int w, int h, int g)
    {
        // The step uses 8 fraction bits and is truncated to whole pixels. For example, w = 80
        // gives bars 10 pixels apart and 9 pixels wide.
        int _step = (w << 8) / 8;
        int _step3 = _step >> 8;
        int _maxShown = 8;

        for(int _step2 = 0; _step2 < _maxShown; _step2++)
        {
            // g * 8 / 64 is the number of lit bars. For example, 64 lights all 8, and 24 lights 3.
            if(g << 3 >> 6 > _step2)
            {
                graphics.setColor(0xFFFFFF);
            }
            else
            {
                graphics.setColor(0x3588C0);
            }
            // Bar heights rise in ninths of h - 2, with a minimum of 1 pixel, so even tiny fonts
            // show every bar.
            int _h = (_step2 + 1) * (h - 2) / 9;
            if(_h <= 0)
            {
                _h = 1;
            }

            int _x = x + _step2 * _step3;
            int _y = y + 1 + (h - 2) - _h;
            int _w = _step3 - 1;
            graphics.fillRect(_x, _y, _w, _h);
        }
    }

    private static boolean loadScores(int slotID)
    {
        if(pathNodes == null)
        {
            pathNodes = new int[50];
            menuLabels = new String[20];
        }

        originY = slotID;

        // Each score table has its own record, named "420" followed by the slot number.
        byte[] _data = readRecord(new StringBuffer("420").append(originY).toString());
        if(_data != null)
        {
            try
            {
                byteReader = new ByteArrayInputStream(_data);
                saveInput = new DataInputStream(byteReader);

                // The read order must match saveScores exactly: 50 ints, then 20 UTF strings.
                for(int _i = 0; _i < pathNodes.length; _i++)
                {
                    pathNodes[_i] = saveInput.readInt();
                }

                for(int _i = 0; _i < menuLabels.length; _i++)
                {
                    menuLabels[_i] = saveInput.readUTF();
                }

                byteReader = null;
                saveInput = null;
                return true;
            }
            catch (Exception _ex)
            {
            }
            return true;
        }

        // If there is no record, the slot is filled with defaults and written out, so the next
        // load finds it.
        resetScores(slotID);
        return false;
    }

    private static boolean saveScores()
    {
        // A negative slot means no table has been loaded or reset yet, so there is nothing to
        // save.
        if(originY < 0)
        {
            return false;
        }

        boolean _IOState = false;

        try
        {
            saveBuffer = new ByteArrayOutputStream();
            saveOutput = new DataOutputStream(saveBuffer);

            for(int _i = 0; _i < pathNodes.length; _i++)
            {
                saveOutput.writeInt(pathNodes[_i]);
            }

            for(int _i = 0; _i < menuLabels.length; _i++)
            {
                saveOutput.writeUTF(menuLabels[_i]);
            }

            byte[] _data = saveBuffer.toByteArray();

            // Reset cached buffers to allow GC after serialization.
            saveBuffer = null;
            saveOutput = null;

            return writeRecord(new StringBuffer("420").append(originY).toString(), _data);
        }
        catch (Exception _ex)
        {
        }

        return _IOState;
    }

    private static void resetScores(int slotID)
    {
        if(pathNodes == null)
        {
            pathNodes = new int[50];
            menuLabels = new String[20];
        }

        originY = slotID;

        // Only the first 10 name slots are player names. Slots 10..19 hold extra strings, reset to
        // empty.
        for(int _i = 0; _i < 10; _i++)
        {
            // Layout: [0..9] score, [10..19] rank, [20..29] -1,
            // [30..39] timestamp (seconds), [40..49] flag.
            pathNodes[_i + 10] = _i + 1;
            // Default scores decrease from rank 1 (4000000) to rank 10 (25000).
            pathNodes[_i] = _i == 0 ? 4000000 : _i == 1 ? 2500000 : _i == 2 ? 1750000 : _i == 3 ? 1000000 : _i == 4 ? 750000 : _i == 5 ? 500000 : _i == 6 ? 250000 : _i == 7 ? 150000 : _i == 8 ? 75000 : 25000;
            pathNodes[_i + 20] = -1;

            menuLabels[_i] = "Mr.G";
            pathNodes[_i + 40] = 0;
            pathNodes[_i + 30] = (int)(System.currentTimeMillis() / 1000L);
            menuLabels[_i + 10] = "";
        }

        saveScores();
    }

    private static String getScoreTable(int scoreID)
    {
        // The table is reloaded only when a different slot is requested, because a single table is
        // cached.
        if(originY != scoreID)
        {
            loadScores(scoreID);
        }

        StringBuffer _strTable = new StringBuffer();
        for(int _i = 0; _i < 10; _i++)
        {
            // Char 20 starts a row that drawWrappedText switches to alignment 20. Char 21 then
            // splits the row into a title (rank and name) and a value (score).
            _strTable.append((char)20);
            _strTable.append(pathNodes[_i + 10]);
            _strTable.append((char)32);
            _strTable.append(menuLabels[_i]);
            _strTable.append((char)21);
            _strTable.append(pathNodes[_i]);
        }

        return _strTable.toString();
    }

    /**
     * This lays out text into at most 100 lines in itemNames, itemDescriptions and itemFlags, and
     * computes page and scroll limits. Control chars 20, 21 and 22 set alignment or split
     * two-column rows. Char 24 marks a block whose lines get backfilled values in itemCosts.
     */
    private static void drawWrappedText(int textAlign, String activeInput, int maxW, int maxH, boolean isNewText)
    {
        if(isNewText)
        {
            layoutFont = textAlign;
            pendingText = activeInput;
            layoutWidth = maxW;
            layoutHeight = maxH;
        }

        int start = 0;
        int lineStart = -1;
        // Keep the most recent space index so we can wrap at word
        // boundaries when the line becomes too wide.
        int key = -1;
        int align = 17;

        for(int i = 0; i < 100; i++)
        {
            itemNames[i] = null;
            itemDescriptions[i] = null;
        }

        // Hint to free older buffers before rebuilding the layout.
        System.gc();

        // maxW = The maximum width of each line of text
        cellWidth = maxW;

        // maxH = Max height of text item display board
        hitCount = maxH / getFontHeight(textAlign);
        if(hitCount < 1)
        {
            hitCount = 1;
        }

        lineCount = 0;
        String _title = null;
        int _vS = -1;
        int newLine = 0;

        for(int i = 0; i < 100; i++)
        {
            itemCosts[i] = -1;
        }

        int _endC = 0;
        int _vE = 0;
        int _vSV = -1;

        // Time of the last yield to the screen
        int _startTime = (int)System.currentTimeMillis();
        itemsLoaded = false;
        for(; start < activeInput.length(); start++)
        {
            // Keep the screen updated during long layouts.
            if((!exitRequested || !inGame && exitRequested) && (int)(System.currentTimeMillis() - _startTime) > 250)
            {
                layoutBusy = true;
                waitForFrame();
                _startTime = (int)System.currentTimeMillis();
            }

            boolean isEndingAvailable = true;
            boolean moveBackLineEnd = false;
            int lastEnd = start;
            int d = -1;
            char ch = activeInput.charAt(start);

            if(ch == '\n')
            {
                // At a newline, the lines of the marked block that started at _vSV are given the
                // current marker count.
                if(_vSV != -1 && _vE != 0)
                {
                    _vE--;
                    for(; _vE > 0; _vE--)
                    {
                        itemCosts[_vSV + (_vE - 1)] = _endC;
                    }
                }

                _vE = 0;
                _vSV = -1;
            }
            else if(ch == '\u0014')
            {
                d = 20;
            }
            else if(ch == '\u0016')
            {
                d = 17;
            }
            else if(ch == '\u0015')
            {
                // Inside a row aligned with 20, the first char 21 splits the row: the text before
                // it becomes the title, and it is treated as a space.
                if(align == 20 && _vS < 0)
                {
                    _title = activeInput.substring(lineStart + 1, start);
                    _vS = start;
                    isEndingAvailable = false;
                    ch = ' ';
                }
                else
                {
                    d = 24;
                }
            }
            else
            {
                newLine = 1;
                isEndingAvailable = false;
            }

            // A control code before any text only changes the alignment.
            if(newLine == 0 && d != -1)
            {
                align = d;
                isEndingAvailable = false;
                d = -1;
                lineStart++;
            }
            // Wrap once the line becomes wider than maxW
            else if(!isEndingAvailable && measureText(textAlign, activeInput.substring(lineStart + 1, start + 1)) >= cellWidth)
            {
                isEndingAvailable = true;

                // If there is <end> tag found, the text will split
                if(_vS >= 0)
                {
                    lastEnd = _vS;
                    _vS = -1;
                    d = 24;
                }
                // Else, check the index of next nearest space
                else if(key != -1)
                {
                    lastEnd = key;
                }
                // If no spaces are close by, split it
                else
                {
                    lastEnd = start - 1;
                    moveBackLineEnd = true;
                }
            }

            if(ch == ' ')
            {
                key = start;
            }

            // The final char closes the last line even if it is short.
            if(!isEndingAvailable && start == activeInput.length() - 1)
            {
                isEndingAvailable = true;
                lastEnd = activeInput.length();
            }

            if(isEndingAvailable)
            {
                if(_vS >= 0)
                {
                    itemNames[lineCount] = _title;
                    itemDescriptions[lineCount] = activeInput.substring(_vS + 1, lastEnd);
                    // -65535 flags a two-column row, with the title in itemNames and the value in
                    // itemDescriptions.
                    itemFlags[lineCount] = -65535;
                    _vS = -1;
                }
                else
                {
                    itemNames[lineCount] = activeInput.substring(lineStart + 1, lastEnd);
                    itemFlags[lineCount] = align;
                }

                lineStart = lastEnd;

                // The for loop's increment steps past the break char. For a hard split, lineStart
                // is moved back so the current char starts the next line.
                start = lastEnd;

                if(moveBackLineEnd)
                {
                    lineStart--;
                }

                // Strip the char 24 marker and remember where the marked block starts.
                int _sliceSrc = itemNames[lineCount].indexOf(24);
                if(_sliceSrc != -1)
                {
                    _endC++;
                    itemNames[lineCount] = itemNames[lineCount].substring(0, _sliceSrc) + itemNames[lineCount].substring(_sliceSrc + 1);
                    _vSV = lineCount;
                    // The decrement cancels the increment below, so the next line overwrites this
                    // slot. This is done after the marker is stripped.
                    lineCount--;
                }

                _vE++;
                lineCount++;
                key = -1;
                newLine = 0;

                // Apply an alignment code that ended the line.
                if(d != -1)
                {
                    align = d;
                }

                // Set maxLineWidth
                int _va = measureText(textAlign, itemNames[lineCount - 1]);
                if(_va > maxLineWidth)
                {
                    maxLineWidth = _va;
                }
            }
        }

        // The page count is the ceiling of lines / lines per page. For example, 23 lines at 10 per
        // page gives 3 pages. No lines gives 0 pages.
        comboCount = 0;
        while(comboCount * hitCount < lineCount)
        {
            comboCount++;
        }

        // This is negative when everything fits on one page. Scrolling down then stays disabled,
        // because rankOffset is never below it.
        maxScroll = lineCount - hitCount;
        itemsLoaded = true;

        layoutBusy = false;
        System.gc();
    }

}
