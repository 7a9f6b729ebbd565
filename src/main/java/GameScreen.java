import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] crcTable;
    private static int crc;
    private static int pngLength;
    private static int pngSize;

    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();

    private static short[][] palettes;
    private static boolean palettesLoaded = false;

    private static byte[] chunkData = new byte[4096];
    private static byte[] pngBuffer = new byte[17786];
    private static int imagePalette;
    private static boolean rotated;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pixelCopy = new byte[17786];
    private static int pixelStart;

    private static Image[] images = new Image[93];
    private static int[] imageTransforms = new int[93];
    private static int pixelOffset;
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundLength = 0;
    private static int soundLoops = 1;
    private static boolean[] soundGroupLoaded;
    private static int currentMusicId;
    private static byte[][] musicData;
    private static PlayerListener playerListener = new SoundPlayerListener();
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Sound[] sounds;
    private static int currentSoundId;
    private static boolean soundInitialized = false;
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int textShadowColor;
    private static int lastFontId = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipRectWidth;
    private static int clipRectHeight;
    private static int frameNumber;
    private static int smoothedTime;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean gameOver2;
    private static int currentTime;
    private static int previousSmoothedTime;
    private static int frameTimeCount;
    private static int averageDelta;
    private static int startMillis;
    private static int[] frameTimes = new int[4];
    private static byte[] optionValues;
    private static byte[] soundTypes;
    private static short[] resourceTable;
    private static int[] resourceSizes;
    private static boolean initialized;
    private static byte savedVolume;
    private static boolean layoutBusy;
    private static int loadingDots;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[148];
    private static int[] keyQueueCodes = new int[20];
    private static boolean[] keyStates = new boolean[175];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean keyEventArrived;
    private static Graphics graphics;
    private static boolean paintRequested = false;
    private static boolean paintDone;
    private static boolean dialogOpen = false;
    private static Command okCommand;
    private static ByteArrayOutputStream save;
    private static DataOutputStream saveOutput;
    private static ByteArrayInputStream saveInputBytes;
    private static DataInputStream saveInput;
    private static boolean gameLoaded;
    private static boolean inGame;
    private static boolean showingLoading;
    public static boolean hidden;
    private static boolean redrawRequested;
    private static boolean firstFrame;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWaitTime;
    private static Object frameLock = new Object();
    private static boolean idle;
    private static boolean abortScroll;
    private static boolean inIntro;
    private static boolean confirmOpen;
    private static boolean introPrepared;
    private static boolean mainMenuPrepared;
    private static int currDialog;
    private static String confirmText;
    private static int[] screenStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] menuItems = new int[9];
    private static int screenStackTop;
    private static int menuCursor;
    private static int menuItemsCount;
    private static int menuType;
    private static int menuTitleLabel;
    private static int scrollTop;
    private static int pendingSubmenu;
    private static int pendingInGameMenu;
    private static int textFirstLine;
    private static int visibleRows;
    private static String[] playerNames;
    private static int nameCursor;
    private static int entryMode;
    private static int nameScrollTop;
    private static int nameVisibleRows;
    private static int playerCount;
    private static int maxPlayers;
    private static int confirmTextPage;
    private static int scoreTableSlot;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int linesPerPage;
    private static int lineCount;
    private static int textPageCount;
    private static int maxScroll;
    private static int[] lineAnchors = new int[100];
    private static String[] lineTexts = new String[100];
    private static String[] lineValues = new String[100];
    private static int[] lineMarks = new int[100];
    private static boolean itemsLoaded;
    private static int maxLineWidth;
    private static int cellWidth;
    private static int currentPage;
    private static int rankingTextX;
    private static int rankingTextY;
    private static int rankingFont;
    private static int rankingFirstLine;
    private static int rankingBoxX;
    private static int rankingBoxY;
    private static int rankingBoxWidth;
    private static int layoutFont;
    private static int layoutWidth;
    private static int layoutHeight;
    private static String layoutText;
    private static Random random;
    private static int flashStart;
    private static int flashDuration;
    private static int flashPeriod;
    private static int flashMode;
    private static boolean flashing;
    private static int attractElapsed;
    private static int sparkPointCount;
    private static int[] sparkPoints;
    private static boolean sparksActive;
    private static int sparkTimeLeft;
    private static boolean bonusRoundActive;
    private static int bonusStartTime;
    private static int curtainStartTime;
    private static int highScoresStartTime;
    private static short[] sectionStarts;
    private static int[] bestTimes;
    private static short[] sectionData;
    private static byte[] savedStates;
    private static byte[] laneFlags;
    private static boolean rouletteActive;
    private static int rouletteStepTime;
    private static int rouletteSteps;
    private static short[] rouletteEntries;
    private static int rouletteSlots;
    private static int bonusType;
    private static int bonusTimeLeft;
    private static int bonusTimeMark;
    private static int bonusTimeTotal;
    private static boolean leftGateArmed;
    private static boolean rightGateArmed;
    private static int leftGateTime;
    private static int rightGateTime;
    private static int skillShotLane;
    private static int skillShotStartTime;
    private static int ballSaveStartTime;
    private static boolean drawBackground;
    private static int rouletteStartPattern;
    private static boolean lensHidden;
    private static boolean bonusActive;
    private static byte[] digitPatterns;
    private static byte[] idleIndicator;
    private static byte[] rouletteIndicator;
    private static byte[] modeIndicator;
    private static int indicatorDelay;
    private static int countStart;
    private static int multiballCount;
    private static int cameraTargetY;
    private static int cameraTargetX;
    private static int rankingBoxHeight;
    private static boolean ballCaptured;
    private static int leftBound;
    private static int countdown;
    private static int multiplier;
    private static int rampDirection;
    private static int lightIndex;
    private static int lightTime;
    private static int lightInterval;
    private static int transferStartX;
    private static int transferStartY;
    private static int transferEndX;
    private static int transferEndY;
    private static int transferY;
    private static int transferStartTime;
    private static boolean transferActive;
    private static int transferDirection;
    private static int transferSpeed;
    private static int itemType;
    private static boolean countingUp;
    private static int savedFirst;
    private static int savedSecond;
    private static int savedThird;
    private static int bonusTarget;
    private static int bonusProgress;
    private static int bonusTitle;
    private static int[] bandValues;
    private static int bandCount;
    private static int[] dotPositions;
    private static boolean braking;
    private static boolean shopOpen;
    private static boolean multiballActive;
    private static boolean loadingShown;
    private static boolean introStarted;
    private static int pendingSound;
    private static int introStartTime;
    private static short[] sinTable;
    private static String[] messageLines = new String[30];
    private static String ballsLeftText;
    private static int[] messageDurations;
    private static int[] messageStyles;
    private static int messageCount;
    private static int queuedMessageTime;
    private static boolean needsRedraw;
    private static boolean blinkPhase;
    private static int messageWidth;
    private static int leftMargin;
    private static int blinkTimer;
    private static int playerScore;
    private static int ballBonus;
    private static int jackpot;
    private static int activeLayer;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int cameraMapWidth;
    private static int cameraMapHeight;
    private static short[] points;
    private static short[] edges;
    private static int[] shapeEdges;
    private static int shapeCount;
    private static short[] shapeLayers;
    private static boolean[] shapeActive;
    private static int[] shapeBounds;
    private static int[] shapeOffsets;
    private static int[] objectOffsets;
    private static int lampAnimCount;
    private static int[] lampAnims;
    private static byte[] cellFlags;
    private static int[] zoneBounds;
    private static byte[] zoneSides;
    private static byte[] zoneStates;
    private static int[] lampAnimDefs;
    private static byte[] groupList;
    private static short[] tableOrigin;
    private static byte[] keyZoneLists;
    private static short[] objectRecords;
    private static int[] zoneRecords;
    private static short[] lampRows;
    private static byte[] curveTable;
    private static int nudgeDirection;
    private static int shakeCountdown;
    private static int nudgeMeter;
    private static int nudgeCount;
    private static boolean tilted;
    private static int ballCount;
    private static int[] ballData;
    private static int hitDistance;
    private static int hitEdge;
    private static int hitShape;
    private static int[] clipResult;
    private static int[] hitList;
    private static int hitListCount;
    private static int[] ballHoldTimes;
    private static byte[] ballHoldFlags;
    private static int[] ballReleaseSounds;
    private static int playersInGame;
    private static int currentPlayer;
    private static int gameMode;
    private static int previousState;
    private static int[] bonusCounter;
    private static int ballsLeft;
    private static int camX;
    private static int camY;
    private static boolean ballLost;
    private static int firstVisibleLine;
    private static int lastFlipperSound;
    private static boolean quitRequested;
    private static boolean skipped;
    private static boolean settingsLoaded;
    private static int extraBalls;
    private static int clockNow;
    private static int gravityOff;
    private static int maxSpeed;
    private static int angle;
    private static byte[] savedGame;
    private static int[] playerScores;
    private static boolean rising;
    private static int ballOnPlunger;
    private static boolean plungerPulling;
    private static int plungerPull;
    private static int launchCount;
    private static int launchSpeed;
    private static boolean snapCamera;
    private static short[] backgroundPixels;
    private static short[] lensPixels;
    private static short[] lensSourcePixels;
    private static short[] lensMap;
    private static boolean lensReady = false;
    private static int tableOriginX;
    private static int tableOriginY;
    private static int menuFrameStartTime;
    private static boolean nudgeEnabled;
    private static boolean continueGame;

    // Updates the running CRC-32 with the first length bytes of data
    private static void updateCrc(byte[] data, int length) {
        int temp = 0;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int k = 0; k < 256; ++k) {
                temp = k;
                for (int m = 0; m < 8; ++m) {
                    if ((temp & 1) != 0) {
                        // Builds the standard reflected CRC-32 table from its polynomial once, on
                        // first use; later calls reuse it.
                        temp = 0xEDB88320 ^ temp >>> 1;
                    } else {
                        temp >>>= 1;
                    }
                }
                crcTable[k] = temp;
            }
        }
        
        for (int i = 0; i < length; ++i) {
            temp = data[i];
            // The running crc field carries state across calls, so callers must reset it before a
            // new chunk.
            crc = crcTable[(crc ^ temp) & 0xFF] ^ crc >>> 8;
        }
    }

    private static void writeChunkInt(int pos, int val) {
        // Stores val big-endian, the byte order PNG uses for all integers.
        chunkData[pos] = (byte) (val >> 24);
        chunkData[pos + 1] = (byte) (val >>> 16);
        chunkData[pos + 2] = (byte) (val >>> 8);
        chunkData[pos + 3] = (byte) val;
    }

    private static void appendBytes(byte[] data, int len) {
        for (int i = 0; i < len; ++i) {
            pngBuffer[pngLength++] = data[i];
        }
    }

    private static void appendInt(int val) {
        pngBuffer[pngLength++] = (byte) (val >> 24);
        pngBuffer[pngLength++] = (byte) (val >>> 16);
        pngBuffer[pngLength++] = (byte) (val >>> 8);
        pngBuffer[pngLength++] = (byte) val;
    }

    // Appends a PNG chunk (length, type, data, CRC) taking its data from chunkData
    private static void writeChunk(byte[] data, int len) {
        // The CRC covers the chunk type and data but not the length, and PNG stores it inverted,
        // so it is seeded with all ones and complemented when appended.
        crc = -1;
        appendInt(len);
        appendBytes(data, 4);
        // The data argument only supplies the 4-byte chunk type; the payload always comes from
        // chunkData.
        appendBytes(chunkData, len);
        updateCrc(data, 4);
        updateCrc(chunkData, len);
        appendInt(~crc);
    }

    // Builds a paletted PNG in pngBuffer from the raw pixels at dataOffset, using stored deflate blocks
    private static int buildPng(int dataOffset) {
        // Rebuilds the whole PNG from the start of pngBuffer, so the raw pixels being encoded must
        // sit far enough toward the end of the buffer that the growing output never overtakes the
        // read position at dataOffset.
        pngLength = 0;
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(pngSignature, 8);
        
        int width = rotated ? imageHeight : imageWidth;
        int height = rotated ? imageWidth : imageHeight;
        int palette = imagePalette;
        int bitDepth = 8;
        int colorType = 3;
        
        writeChunkInt(0, width);
        writeChunkInt(4, height);
        chunkData[8] = (byte) bitDepth;
        chunkData[9] = (byte) colorType;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkIhdr, 13);
        
        // Expand RGB565 palette entries to 8-bit RGB
        for (int i = 1; i < palettes[palette].length; ++i) {
            int color = palettes[palette][i];
            // Converts RGB565 to 8 bits per channel by replicating the top bits into the low ones,
            // so 31 maps to 255 and 63 maps to 255.
            int r = (color >> 11) & 31;
            int g = (color >> 5) & 63;
            int b = color & 31;
            chunkData[i * 3] = (byte) ((r << 3) + (r >> 2));
            chunkData[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
            chunkData[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
        }
        
        // The PLTE length covers entry 0 as well, even though the loop starts at 1; entry 0 keeps
        // whatever bytes chunkData held at offsets 0..2, which are the IHDR width bytes.
        writeChunk(chunkPlte, palettes[palette].length * 3 + 3);
        // A one-byte tRNS chunk sets alpha for palette entry 0 only, using chunkData[0] as it
        // stands after the palette writes.
        writeChunk(chunkTrns, 1);
        
        pixelOffset = dataOffset - pixelStart;
        // These two bytes form the zlib stream header; they go out as their own IDAT chunk ahead
        // of the stored blocks.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(chunkIdat, 2);
        
        int byteIndex = 0;
        int adler1 = 1;
        int adler2 = 0;
        // Every scanline is preceded by one filter byte, so the zlib payload is width*height plus
        // height bytes; a 10x4 image gives 40 + 4 = 44 bytes.
        int remaining = width * height + height;
        int blockSize = 0;
        boolean isLastBlock;
        
        do {
            // Each stored deflate block carries at most 4087 bytes, so with the 5-byte block
            // header the chunk data stays at 4092, inside the 4096-byte chunkData.
            isLastBlock = remaining <= 4087;
            blockSize = isLastBlock ? remaining : 4087;
            remaining -= blockSize;
            
            for (int i = 0; i < blockSize; ++i) {
                // Each scanline starts with a filter byte of 0
                int byteValue = byteIndex % (width + 1) != 0 ? pngBuffer[dataOffset++] : 0;
                ++byteIndex;
                
                chunkData[i + 5] = (byte) byteValue;
                // Adler-32 sums must use the unsigned byte value, so negative Java bytes are
                // shifted into 0..255 before being added.
                if (byteValue < 0) byteValue += 256;
                adler1 += byteValue;
                adler2 += adler1;
                // Reducing both sums mod 65521 on every byte keeps them far below int overflow
                // regardless of image size.
                adler1 %= 65521;
                adler2 %= 65521;
            }
            
            chunkData[0] = (byte) (isLastBlock ? 1 : 0);
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            // A stored deflate block header is the little-endian length followed by its ones'
            // complement; for 4087 the bytes are F7 0F and then 08 F0.
            chunkData[3] = (byte) (65535 - blockSize);
            chunkData[4] = (byte) ((65535 - blockSize) >>> 8);
            
            writeChunk(chunkIdat, blockSize + 5);
        } while (!isLastBlock);
        
        // The zlib trailer is the Adler-32 value written big-endian, high sum first, after all
        // blocks have been emitted.
        writeChunkInt(0, (adler2 << 16) + adler1);
        writeChunk(chunkIdat, 4);
        writeChunk(chunkIend, 0);
        
        pngSize = pngLength;
        return dataOffset;
    }

    private static Image createImage(byte[] data, int type, int length) {
        return Image.createImage(data, 0, length);
    }

    private static void flipPixels(boolean horizontal, boolean vertical) {
        rotated = false;
        int offset = pixelOffset + pixelStart;
        int srcIndex = pixelOffset;
        int delta = 1;
        int skip = 0;
        
        if (horizontal) {
            offset += imageWidth - 1;
            delta = -1;
            if (!vertical) {
                // When mirroring horizontally, each row is written backwards, so the pointer moves
                // two row widths ahead to reach the last pixel of the next row.
                skip = imageWidth << 1;
            }
        }
        
        if (vertical) {
            offset += imageWidth * (imageHeight - 1);
            if (!horizontal) {
                // When flipping vertically only, each row is written forwards starting from the
                // bottom, so the pointer moves back two row widths to the start of the previous
                // row.
                skip = (-imageWidth) << 1;
            }
        }
        
        for (int y = 0; y < imageHeight; ++y) {
            for (int x = 0; x < imageWidth; ++x) {
                pngBuffer[offset] = pixelCopy[srcIndex];
                offset += delta;
                ++srcIndex;
            }
            offset += skip;
        }
    }

    private static void rotatePixels(boolean horizontal, boolean vertical) {
        rotated = true;
        int height = imageHeight;
        int offset = pixelOffset + pixelStart;
        int srcIndex = pixelOffset;
        int deltaX = height;
        // Each source row becomes a destination column, so one step moves down a row of height
        // pixels and the end-of-row step jumps back to the top of the next column.
        int deltaY = -imageWidth * imageHeight + 1;
        
        if (horizontal && vertical) {
            deltaX = -height;
            deltaY = height * imageWidth - 1;
            offset += imageWidth * imageHeight - 1;
        } else if (horizontal) {
            deltaY = -imageWidth * imageHeight - 1;
            offset += imageHeight - 1;
        } else if (vertical) {
            deltaX = -height;
            deltaY = imageWidth * imageHeight + 1;
            offset += imageHeight * (imageWidth - 1);
        }
        
        for (int y = 0; y < imageHeight; ++y) {
            for (int x = 0; x < imageWidth; ++x) {
                pngBuffer[offset] = pixelCopy[srcIndex];
                offset += deltaX;
                ++srcIndex;
            }
            offset += deltaY;
        }
    }

    private static int getImageIndex(int index, int transform) {
        int baseIndex = resourceTable[index + 81];
        if (transform != 0) {
            int flag;
            do {
                // Scans the variant slots after the base image for a matching transform; hitting
                // the 15 terminator returns that slot instead.
                flag = imageTransforms[baseIndex++];
                if (flag == 15) {
                    return baseIndex - 1;
                }
            } while (flag != transform);
        }
        return baseIndex;
    }

    private static int getImageHeight(int index) {
        int imageIndex = getImageIndex(index, 0);
        return images[imageIndex].getHeight();
    }

    private static int getImageWidth(int index) {
        int imageIndex = getImageIndex(index, 0);
        return images[imageIndex].getWidth();
    }

    private static void loadImageGroup(int index) {
        int baseIdx = resourceTable[index + 67];
        
        // Load palettes if not initialized
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount = resourceStream.readByte();
                // Counts are stored as unsigned bytes, so negative values are shifted into 0..255.
                if (paletteCount < 0) paletteCount += 256;
                
                palettes = new short[paletteCount][];
                for (int i = 0; i < paletteCount; ++i) {
                    int colorCount = resourceStream.readByte();
                    if (colorCount < 0) colorCount += 256;
                    
                    palettes[i] = new short[colorCount];
                    // Entry 0 of each palette is never read from the stream and stays 0.
                    for (int j = 1; j < colorCount; ++j) {
                        palettes[i][j] = resourceStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception ignored) {}
        }
        
        // A loaded first slot marks the whole group as present, so reloading is skipped.
        if (images[baseIdx] != null) return;
        
        try {
            openResource(new StringBuffer("g").append(index).toString(), 0L);
            // Each readImage call advances past the base image and its variants, so i jumps by a
            // variable amount until the next group's first slot.
            for (int i = baseIdx; i < resourceTable[67 + (index + 1)]; i = readImage(i)) {
                tickFrame(2, i);
            }
            closeResource();
        } catch (Exception ignored) {}
    }

    private static void unloadImageGroup(int index) {
        int firstIdx = resourceTable[index + 67];
        int lastIdx = resourceTable[67 + (index + 1)];
        for (int i = firstIdx; i < lastIdx; ++i) {
            images[i] = null;
        }
    }

    // Reads one image and its transformed variants, returning the next free image slot
    private static int readImage(int index) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            imagePalette = resourceStream.readUnsignedByte();
            // For palette 255 each pixel occupies four bytes instead of one, so the read size is
            // four times larger.
            int size = (imagePalette == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            // Raw pixels are read into the tail of pngBuffer, ending one byte short of the end, so
            // buildPng can write its output from the front without overwriting unread pixels.
            int offset = 17786 - size - 1;
            
            readFully(offset, size, pngBuffer);
            rotated = false;
            
            int off = offset;
            pixelStart = off;
            // Keeps an untouched copy of the pixels, because each transform rewrites pngBuffer and
            // needs the original layout as its source.
            for (int i = 0; i < size; ++i) {
                pixelCopy[i] = pngBuffer[i + off];
            }
            
            buildPng(off);
            images[index] = createImage(pngBuffer, 0, pngSize);
            
            byte transformByte = resourceStream.readByte();
            int transformCount = transformByte & 15;
            
            if (transformCount > 0) {
                int[] transformations = new int[transformCount];
                for (int i = 0; i < transformCount; ++i) {
                    transformations[i] = resourceStream.readByte();
                }
                
                for (int i = 0; i < transformCount; ++i) {
                    int transform = transformations[i];
                    // Restores the pixel region from the saved copy before each transform, using
                    // pixelOffset left by the previous buildPng call.
                    for (int j = 0; j < pixelOffset; ++j) {
                        pngBuffer[j + pixelStart] = pixelCopy[j];
                    }
                    switch (transform) {
                        case 1:
                            rotatePixels(true, false);
                            break;
                        case 2:
                            flipPixels(true, true);
                            break;
                        case 3:
                            rotatePixels(false, true);
                            break;
                        case 4:
                            flipPixels(true, false);
                            break;
                        case 5:
                            flipPixels(false, true);
                            break;
                        case 6:
                            rotatePixels(false, false);
                            break;
                        case 7:
                            rotatePixels(true, true);
                            break;
                    }
                    buildPng(pixelStart);
                    images[index + 1] = createImage(pngBuffer, 0, pngSize);
                    // Records which transform produced each variant slot; the 15 written after the
                    // last one ends the search in getImageIndex.
                    imageTransforms[index] = transformations[i];
                    ++index;
                }
                imageTransforms[index] = 15;
            }
        } catch (Exception ignored) {}
        
        // Returns the slot after the last image written, so the base image plus one slot per
        // transform are consumed.
        return index + 1;
    }

    private static void drawImage(int index, int x, int y, int anchor, int transform) {
        int width = getImageWidth(index);
        int height = getImageHeight(index);
        
        // Transforms 1, 3, 6 and 7 are rotations, so the drawn image has width and height swapped.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int temp = width;
            width = height;
            height = temp;
        }
        
        // Anchor bit 1 centres horizontally and bit 8 right-aligns, bit 2 centres vertically and
        // bit 32 bottom-aligns, so the image is then drawn top-left.
        x -= (anchor & 1) != 0 ? width >> 1 : (anchor & 8) != 0 ? width : 0;
        y -= (anchor & 2) != 0 ? height >> 1 : (anchor & 32) != 0 ? height : 0;
        
        int imageIndex = getImageIndex(index, transform);
        graphics.drawImage(images[imageIndex], x, y, 0);
    }

    private static void setVolume(int volume) {
        if (musicPlayer != null) {
            // Maps a 0..64 scale to 0..100, so 64 gives 100; the result is then clamped to 0..100
            // before setLevel.
            int vol = volume * 100 >> 6;
            vol = vol * 256 >> 8;
            
            if (vol > 100) {
                vol = 100;
            } else if (vol < 0) {
                vol = 0;
            }
            
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(vol);
        }
    }

    private static void loadSoundGroup(int index) {
        if (!soundInitialized) {
            musicPlayer = null;
            currentMusicId = -1;
            soundGroupLoaded = new boolean[2];
            musicData = new byte[12][];
            // The sound array starts empty, so any type-2 entry here indexes past its end; the
            // surrounding catch abandons the rest of the group, and the group is not marked
            // loaded.
            sounds = new Sound[0];
            currentSoundId = -1;
            
            for (int i = 0; i < 2; ++i) {
                soundGroupLoaded[i] = false;
            }
            soundInitialized = true;
        }
        
        // Each group is read only once; a failure part way leaves the flag false, so a later call
        // retries.
        if (soundGroupLoaded[index]) return;
        
        int startIdx = resourceTable[index + 166];
        int count = resourceTable[index + 164];
        int offset = resourceSizes[startIdx + 5];
        
        try {
            openResource("s", offset);
            
            for (int i = startIdx; i < startIdx + count; ++i) {
                tickFrame(3, i);
                byte soundType = soundTypes[i];
                int dataSize = resourceSizes[i + 81];
                
                switch (soundType) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 15:
                    case 16:
                        int baseIdx = resourceTable[i + 168];
                        // Music entries already held in memory are not read again; the stream is
                        // advanced past their bytes.
                        if (musicData[baseIdx] == null) {
                            musicData[baseIdx] = new byte[dataSize];
                            readFully(0, dataSize, musicData[baseIdx]);
                        } else {
                            skipBytes(dataSize);
                        }
                        break;
                    case 2:
                        int soundIdx = resourceTable[i + 168];
                        if (sounds[soundIdx] == null) {
                            byte[] soundData = new byte[dataSize];
                            readFully(0, dataSize, soundData);
                            sounds[soundIdx] = new Sound(soundData, 1);
                        }
                        break;
                    default:
                        // Entries of unhandled types are skipped so the stream stays aligned with
                        // the next entry.
                        skipBytes(dataSize);
                        break;
                }
            }
            
            soundGroupLoaded[index] = true;
        } catch (Exception ignored) {}
    }

	private static void unloadSoundGroup(int index)
	{
		if(!soundInitialized) return;

		// stop music if sound contains music file
		if(soundGroupLoaded[index])
		{
			// resourceTable[index + 166] and resourceTable[index + 164] give the first entry and the number of
			// entries of this group in soundTypes. Music playing from inside that range is stopped
			// before its data is dropped.
			int firstSound = resourceTable[index + 166];
			int count = resourceTable[index + 164];
			if(firstSound <= currentMusicId && firstSound + count > currentMusicId)
				stopMusic();
		}

		if(soundGroupLoaded[index])
		{
			int firstSound = resourceTable[index + 166];
			int j = firstSound + resourceTable[index + 164];
			for(int k = firstSound; k < j; k++)
			{
				int type = soundTypes[k];
				switch(type)
				{
					case 1: // '\001'
					case 4: // '\004'
					case 3: // '\003'
					case 9: // '\t'
					case 15: // '\017'
					case 16: // '\020'
					{
						// Types 1, 3, 4, 9, 15 and 16 are player-based formats kept in musicData.
						// Type 2 is kept in sounds. This matches the cases in playSound.
						int dataIndex = resourceTable[k + 168];
						musicData[dataIndex] = null;
						break;
					}

					case 2: // '\002'
					{
						int dataIndex = resourceTable[k + 168];
						sounds[dataIndex] = null;
						break;
					}
				}
			}
			soundGroupLoaded[index] = false;
		}
	}

	private static void startMusicPlayer(int musicIndex, String format, int loopCount)
	{
		stopMusic();
		try
		{
			musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[musicIndex]), format);
			musicPlayer.prefetch();
			musicPlayer.addPlayerListener(playerListener);
			setVolume(optionValues[1]);
			// Passing 1 keeps the player default of one play. Passing 0 means loop forever, which
			// the Player API expresses as -1.
			if(loopCount != 1)
			{
				if(loopCount == 0) loopCount = -1;
				musicPlayer.setLoopCount(loopCount);
			}
			musicPlayer.start();
		}
		catch(Exception e) {}
	}

	private static void playSound(int index, int priority, int loops)
	{
		byte type = soundTypes[index];
		if(optionValues[0] == 0 || type == 0) return;
		// A lower priority sound cannot replace the playing one while its expected length
		// (soundLoops repeats times soundLength) has not yet run out. A non-positive loop count means
		// the current sound never expires.
		if(priority < soundPriority && (soundLoops <= 0 || smoothedTime < soundStartTime + soundLoops * soundLength))
			return;
		stopMusic();
		soundStartTime = smoothedTime;
		soundPriority = priority;
		soundLength = resourceSizes[index + 43];
		soundLoops = loops;
		int dataIndex = resourceTable[index + 168];
		switch(type)
		{
			case 1: // '\001'
				startMusicPlayer(dataIndex, "audio/midi", loops);
				currentMusicId = index;
				return;

			case 9: // '\t'
				startMusicPlayer(dataIndex, "audio/mpeg", loops);
				currentMusicId = index;
				return;

			case 4: // '\004'
				startMusicPlayer(dataIndex, "audio/amr", loops);
				currentMusicId = index;
				return;

			case 3: // '\003'
				startMusicPlayer(dataIndex, "audio/x-wav", loops);
				currentMusicId = index;
				return;

			case 15: // '\017'
				startMusicPlayer(dataIndex, "audio/aac", loops);
				currentMusicId = index;
				return;

			case 16: // '\020'
				startMusicPlayer(dataIndex, "audio/mp4", loops);
				currentMusicId = index;
				return;

			case 2: // '\002'
				// Only one short sound is tracked, in currentSoundId. A short sound that is already playing
				// is stopped before the new one starts.
				if(currentSoundId != -1)
				{
					int i = currentSoundId;
					int j = resourceTable[i + 168];
					byte b = soundTypes[i];
					if(b == 2 && i == currentSoundId)
					{
						soundStartTime = 0;
						soundPriority = 0;
						soundLength = 0;
						currentSoundId = -1;
						try
						{
							sounds[j].stop();
						}
						catch(Exception e) {}
					}
					else if(b != 2)
						stopMusic();
				}
				try
				{
					sounds[dataIndex].play(loops);
				}
				catch(Exception e) {}
				currentSoundId = index;
				break;
		}
	}

	private static void stopMusic()
	{
		if(currentMusicId == -1 || !soundInitialized)
			return;
		soundStartTime = 0;
		soundPriority = 0;
		soundLength = 0;
		try
		{
			musicPlayer.stop();
			musicPlayer.close();
		}
		catch(Exception e) {}
		musicPlayer = null;
		currentMusicId = -1;
	}

	private static void drawText(int control, String text, int x, int y, int anchor)
	{
		if((control & 0x2000) != 0) text = text.toUpperCase();
		if((control & 0x4000) != 0) text = text.toLowerCase();
		Graphics g2d = graphics;
		int tabId = control & 0x7f;
		// The font is set again only when the Graphics, the frame counter or the font id changes.
		// paint sets lastFontId to -1 so the first call in each frame always sets it.
		if(lastFontGraphics != g2d || lastFontFrame != frameNumber || lastFontId != tabId)
		{
			lastFontGraphics = g2d;
			lastFontFrame = frameNumber;
			lastFontId = tabId;
			g2d.setFont(getFont(tabId));
		}
		int oldColor = graphics.getColor();
		graphics.setColor(textShadowColor);
		// Bit 0x200 draws a shadow offset one pixel down and left. Bit 0x400 draws a one-pixel
		// outline on four sides. Both are drawn in textShadowColor before the text itself.
		if((control & 0x200) != 0)
			graphics.drawString(text, x - 1, y + 1, anchor);
		if((control & 0x400) != 0)
		{
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}
		graphics.setColor(oldColor);
		graphics.drawString(text, x, y, anchor);
	}

	private static int measureText(int control, String text)
	{
		if((control & 0x2000) != 0) text = text.toUpperCase();
		if((control & 0x4000) != 0) text = text.toLowerCase();
		return getFont(control).stringWidth(text);
	}

	private static Font getFont(int control)
	{
		switch(control & 0x7f)
		{
			default:
				return null;

			case 0: // '\0'
				return smallFont;

			case 1: // '\001'
				return boldMediumFont;

			case 2: // '\002'
				return boldLargeFont;

			case 16: // '\020'
				return fontPlain;
		}
	}

	private static int getFontHeight(int control)
	{
		switch(control & 0x7f)
		{
			default:
				return -1;

			case 0: // '\0'
				return smallFont.getHeight();

			case 1: // '\001'
				return boldMediumFont.getHeight();

			case 2: // '\002'
				return boldLargeFont.getHeight();

			case 16: // '\020'
				return fontPlain.getHeight();
		}
	}

	private static void setClipRect(int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipRectWidth = width;
		clipRectHeight = height;
		graphics.setClip(clipX, clipY, clipRectWidth, clipRectHeight);
	}

	private static void drawHLine(int x1, int y, int x2)
	{
		if(x2 < x1)
		{
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int tmp;
		int xa;
		int xb;
		if(y2 < y1)
		{
			tmp = y1;
			y1 = y2;
			y2 = tmp;
			xb = x1;
			x1 = x2;
			x2 = xb;
		}
		if(y3 < y2)
		{
			tmp = y2;
			y2 = y3;
			y3 = tmp;
			xb = x2;
			x2 = x3;
			x3 = xb;
		}
		if(y2 < y1)
		{
			tmp = y1;
			y1 = y2;
			y2 = tmp;
			xb = x1;
			x1 = x2;
			x2 = xb;
		}
		// Vertices are sorted by y before this point. A triangle that lies wholly above row 0 or
		// below row 240 draws nothing.
		if(y3 < 0 || y1 > 240) return;
		xb = y2 - y1;
		xa = y3 - y1;
		tmp = y3 - y2;
		int xc = 0;
		int dxa = 0;
		int dxb = 0;
		// edge slopes in 8.8 fixed point
		if(xb != 0)
			dxa = (x2 - x1 << 8) / xb;
		if(xa != 0)
			dxb = (x3 - x1 << 8) / xa;
		if(tmp != 0)
			xc = (x3 - x2 << 8) / tmp;
		int cxa = 0;
		int cxb = 0;
		for(int y = y1; y < y2; y++)
		{
			drawHLine(x1 + (cxa >> 8), y, x1 + (cxb >> 8));
			cxa += dxa;
			cxb += dxb;
		}

		cxa = 0;
		// In the lower half the short edge starts again from x2, while cxb keeps going along the
		// long edge from x1; that is why cxb is not reset.
		for(int y = y2; y < y3; y++)
		{
			drawHLine(x2 + (cxa >> 8), y, x1 + (cxb >> 8));
			cxa += xc;
			cxb += dxb;
		}

	}

	private static void resetTiming()
	{
		frameNumber = 0;
		frameTimeCount = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		gameOver2 = false;
		smoothedTime = (int) System.currentTimeMillis() - startMillis;
		for(int i = 0; i < 4; i++) frameTimes[i] = 0;

		blinkOn = true;
		blinkTime = 0;
	}

	private static void updateTiming()
	{
		frameNumber++;
		previousSmoothedTime = smoothedTime;
		currentTime = (int) System.currentTimeMillis() - startMillis;
		// The gap since the previous smoothed time is taken here, before smoothedTime is moved,
		// because the stall check below depends on it.
		int now1 = currentTime - previousSmoothedTime;
		for(int j = 0; j < 3; j++)
			frameTimes[j] = frameTimes[j + 1];
		frameTimes[3] = currentTime;
		if(frameTimeCount < 4) frameTimeCount++;
		// frameTimes holds the last four frame times, oldest first. The average covers up to
		// three intervals: with frameTimeCount == 4 and times 0, 30, 60, 90 the average is (90 - 0) / 3 =
		// 30.
		if(frameTimeCount > 1)
			averageDelta = (currentTime - frameTimes[4 - frameTimeCount]) / (frameTimeCount - 1);
		else
		averageDelta = 0;
		frameDelta = smoothedTime;
		smoothedTime += averageDelta;
		// Moves the smoothed clock a quarter of the way toward the real clock on each frame, after
		// advancing it by the average frame time, so smoothedTime follows wall time without
		// jumps.
		smoothedTime += currentTime - smoothedTime >> 2;
		frameDelta = smoothedTime - frameDelta;
		// A gap of more than a second between frames is treated as a stall, and the frame delta is
		// forced to 10 ms so game time does not jump forward.
		if(now1 < -1000 || now1 > 1000) frameDelta = 10;
		if(frameDelta < 0) { smoothedTime -= frameDelta; frameDelta = 0; }
		if(inGame) accumulatedTime += frameDelta;
		if(smoothedTime - blinkTime > 300)
		{
			blinkOn = !blinkOn;
			blinkTime = smoothedTime;
		}
	}

	private static void saveOptions()
	{
		writeRecord("ropt", optionValues);
	}

	private static void tickFrame(int delay, int totalSize)
	{
		if(!initialized)
			return;
		updateTiming();
		showLoadingScreen();
		firstFrame = true;
	}

	public final void hideNotify()
	{
		// Sends the exit key as a synthetic press when the screen changes visibility, while exit
		// is enabled and has not yet been pressed.
		if(inIntro && !confirmOpen) instance.keyPressed(resourceTable[35] - 50);
		firstFrame = true;
		stopMusic();
		if(inGame && !dialogOpen) restartGame();
		hidden = true;
	}

	public final void showNotify()
	{
		resetKeys();
		firstFrame = true;
		redrawRequested = true;
		if(inIntro && !confirmOpen) instance.keyPressed(resourceTable[35] - 50);
		hidden = false;
	}

	private static byte[] readRecord(String name)
	{
		RecordStore rs0 = null;
		byte[] data = null;
		try
		{
			rs0 = RecordStore.openRecordStore(name, false);
			// Returns null if the store is missing or cannot be read.
			data = rs0.getRecord(1);
		}
		catch(Exception e) {}
		try
		{
			if(rs0 != null) rs0.closeRecordStore();
		}
		catch(Exception e) {}
		return data;
	}

	private static boolean writeRecord(String name, byte[] data)
	{
		RecordStore rs0 = null;
		boolean result = true;
		try
		{
			rs0 = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(data, 0, data.length);
			byte[] temp = baos.toByteArray();
			// The store keeps one record only. Record 1 is added the first time and replaced after
			// that.
			if(rs0.getNumRecords() == 0)
				rs0.addRecord(temp, 0, temp.length);
			else
			rs0.setRecord(1, temp, 0, temp.length);
		}
		catch(Exception e)
		{
			result = false;
		}
		try
		{
			if(rs0 != null) rs0.closeRecordStore();
		}
		catch(Exception e) {}
		return result;
	}

	private static void deleteRecord(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch(Exception e) {}
	}

	private static void closeResource()
	{
		if(resourceStream != null)
		{
			try
			{
				resourceStream.close();
			}
			catch(Exception e) {}
			resourceStream = null;
		}
	}

	private static void openResource(String name, long offset)
	{
		try
		{
			tickFrame(4, (int) offset);
			closeResource();
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
			// Loops until the requested offset has been skipped, because skip may skip fewer bytes
			// than asked; if skip keeps returning 0 this never ends.
			for(long count = offset; count > 0L; count -= dis.skip(count)) ;
			resourceStream = dis;
		}
		catch(Exception e) {}
	}

	private static void readFully(int offset, int length, byte[] buffer)
	{
		try
		{
			// read may return fewer bytes than asked, so it is repeated until the whole length has
			// arrived; a return of -1 at end of stream would make length grow and keep the loop
			// running.
			while(length > 0)
			{
				int bytesRead = resourceStream.read(buffer, offset, length);
				offset += bytesRead;
				length -= bytesRead;
			}
		}
		catch(Throwable throwable)
		{
			throw rethrowUnchecked(throwable);
		}
	}

	private static void skipBytes(long count) throws IOException
	{
		while(count > 0L)
			count -= resourceStream.skip(count);
	}

	private static byte[] loadBlock(int id, int start, int length, byte[] output)
	{
		byte[] data = new byte[length];
		try
		{
			// never taken; lets the handler below catch an IOException that readFully rethrows unchecked
			if(false)
				throw new IOException();
			openResource("b" + id, start);
			readFully(0, length, data);
			closeResource();
		}
		catch(IOException e) {}
		return data;
	}

	private static int[] loadIntTable(int id, int start, int length, int[] output)
	{
		// Values are read big-endian, 4 bytes each. length is a byte count and should be a
		// multiple of 4.
		int[] values = new int[length >> 2];
		byte[] temp = loadBlock(0, start, length, null);
		for(int i = 0; i < length; i += 4)
			values[i >> 2] = ((temp[i] & 0xff) << 24) + ((temp[i + 1] & 0xff) << 16) + ((temp[i + 2] & 0xff) << 8) + (temp[i + 3] & 0xff);

		return values;
	}

	private static short[] loadShortTable(int id, int start, int length, short[] output)
	{
		short[] values = new short[length >> 1];
		byte[] temp = loadBlock(0, start, length, null);
		for(int i = 0; i < length; i += 2)
			values[i >> 1] = (short) (((temp[i] & 0xff) << 8) + (temp[i + 1] & 0xff));

		return values;
	}

	private static void clearStrings(int group)
	{
		// The label group covers indexes from resourceTable[61 + group] up to, but not including,
		// resourceTable[62 + group].
		int size = resourceTable[61 + (group + 1)];
		for(int i = resourceTable[group + 61]; i < size; i++)
			labels[i] = null;

	}

	private static void loadStrings(int group)
	{
		int base = resourceTable[group + 61];
		// A group counts as loaded when its first label is non-null. clearStrings sets the group
		// back to null so it can be loaded again.
		if(labels[base] != null) return;
		try
		{
			openResource("l", resourceSizes[group]);
			int size = resourceTable[61 + (group + 1)];
			for(int i = resourceTable[group + 61]; i < size; i++)
				labels[i] = resourceStream.readUTF();
			closeResource();
		}
		catch(Exception e) {}
	}

	private static String replacePlaceholder(String text, String value, int index)
	{
		int pos = text.indexOf("%" + index);
		if(pos == -1) return text;
		// Replaces only the first match. It assumes a placeholder of two characters, so %10 and
		// above would leave the digit 0 behind.
		return text.substring(0, pos) + value + text.substring(pos + 2, text.length());
	}

	private static String formatString(String text, String[] values)
	{
		for(int i = 0; i < values.length; i++)
			text = replacePlaceholder(text, values[i], i + 1);

		return text;
	}

	private static void resetKeys()
	{
		keyQueueLength = 0;
		for(int i = 0; i < 175; i++)
			keyStates[i] = false;

	}

	public final void keyPressed(int keyCode)
	{
		// Recording the press time and waking any thread waiting on frameLock happen before the
		// range check, so even ignored keys wake the waiting loop.
		lastWaitTime = (int) System.currentTimeMillis();
		synchronized(frameLock)
		{
			frameLock.notifyAll();
		}
		// Key codes map to indexes keyCode + 50, which must fall in 0..174 to fit keyStates. The
		// non-short-circuit | is used here, but the result is the same as ||.
		if(keyCode + 50 >= 175 | keyCode < -50)
			return;
		keyEventArrived = true;
		// The event queue holds 20 slots. It is cleared at 19 so that the write below never goes
		// past the end of the arrays.
		if(keyQueueLength >= 19) resetKeys();
		keyQueueCodes[keyQueueLength] = keyCode + 50;
		keyQueuePressed[keyQueueLength] = true;
		keyQueueLength++;
	}

	public final void keyReleased(int keyCode)
	{
		if(keyCode + 50 >= 175 | keyCode < -50)
			return;
		keyEventArrived = true;
		if(keyQueueLength >= 19) resetKeys();
		keyQueueCodes[keyQueueLength] = keyCode + 50;
		keyQueuePressed[keyQueueLength] = false;
		keyQueueLength++;
	}

	// offset below 65536 is a single value; otherwise high 16 bits give a count and low 16 bits a start index into resourceTable
	private static boolean containsValue(int value, int valueSet)
	{
		if(valueSet < 65536)
		{
			boolean result = false;
			if(value == valueSet)
				result = true;
			return result;
		}
		for(int i = 0; i < valueSet >> 16; i++)
			if(resourceTable[(valueSet & 0xffff) + i] == value)
				return true;

		return false;
	}

	private void forceRepaint()
	{
		paintDone = false;
		paintRequested = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics graphics2d)
	{
		lastFontId = -1;

		if(!paintRequested)
			return;
		paintRequested = false;
		graphics = graphics2d;
		if(showingLoading)
		{
			if(layoutBusy)
			{
				String txt2 = GameScreen.labels[18];
				// Draws 1 to 3 dots that cycle on each repaint to show progress.
				for(int i = 0; i < 1 + loadingDots % 3; i++)
					txt2 += '.';

				loadingDots++;
				int width = measureText(512, GameScreen.labels[18] + "...");

				int margin = width >> 2;
				int h1 = smallFont.getHeight();
				int y = 120 - (h1 >> 1) - h1;
				graphics.setColor(0);

				graphics.fillRect(160 - (width + margin >> 1) - 1, y + 2, width + margin, h1 << 1);
				graphics.setColor(43491);
				graphics.fillRect(160 - (width + margin >> 1), y, width + margin, h1 << 1);
				graphics.setColor(0xffffff);
				graphics.drawRect(160 - (width + margin >> 1), y, width + margin, h1 << 1);

				drawText(512, txt2, 160 - (measureText(512, GameScreen.labels[18] + "...") >> 1), 120, 36);
				layoutBusy = false;
			}
			else
			{
				if(drawBackground)
				{
					drawBackdrop(0, 0xffffff, 0);
				}
				else
				{
					graphics.setColor(43491);
					graphics.fillRect(0, 0, 320, 240);
				}
				int width = measureText(512, GameScreen.labels[18]);
				int h1 = getFontHeight(512);
				// The progress underline grows by one pixel every 64 ms and wraps around at the
				// width of the text.
				int underlineLength = (smoothedTime >> 6) % width;
				graphics.setColor(0);
				graphics.fillRect((160 - width / 2) - 1, 120 - h1 / 2 + 6, underlineLength, 1);
				graphics.setColor(0xffffff);
				graphics.fillRect(160 - width / 2, 120 - h1 / 2 + 5, underlineLength, 1);
				drawText(512, GameScreen.labels[18], 160, 120 - h1 / 2, 33);
			}
		}
		else if(!inGame)
			paintScreen();
		else
			renderFrame();
		paintDone = true;
	}

	private static void showLoadingScreen()
	{
		if(!paintDone)
			return;
		// Shows the loading screen: it asks for a paint with showingLoading set and yields until paint
		// reports through paintDone that it has finished.
		redrawRequested = false;
		showingLoading = true;
		instance.forceRepaint();
		do
			try
			{
				Thread.yield();
			}
			catch(Exception e) { }
		while(!paintDone);
		showingLoading = false;
		firstFrame = true;
	}

	private static String promptText(String label, String value, String okLabel, int maxSize)
	{
		dialogOpen = true;
		// The input is limited to 8 characters whatever maxSize is. The caller blocks until
		// commandAction notifies okCommand.
		TextBox textbox = new TextBox(label, value, 8, TextField.ANY);
		okCommand = new Command(okLabel, Command.OK, 0);
		textbox.addCommand(okCommand);
		textbox.setCommandListener(instance);
		MainMidlet.display.setCurrent(textbox);
		try
		{
			synchronized(okCommand)
			{
				okCommand.wait();
			}
		}
		catch(InterruptedException e)
		{
			dialogOpen = false;
			return "";
		}
		MainMidlet.display.setCurrent(instance);
		okCommand = null;
		dialogOpen = false;
		resetKeys();
		return textbox.getString();
	}

	private static boolean platformLink(String url)
	{
		try
		{
			if(midlet.platformRequest(url)) exitApp();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

    public final void run() {
        initialized = false;
        scoreTableSlot = -1;
        paintDone = true;
        try {
            // A failed or short read is ignored here; the setup block below runs whenever
            // initialized is still false afterwards.
            openResource("i", 0L);
            soundTypes = new byte[38];
            readFully(0, 38, soundTypes);
            resourceTable = new short[486];
            for (int i = 0; i < 486; i++) {
                resourceTable[i] = resourceStream.readShort();
            }
            resourceSizes = new int[119];
            for (int i = 0; i < 119; i++) {
                resourceSizes[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ex) {}
        if (!initialized) {
            startMillis = (int) System.currentTimeMillis();
            smoothedTime = 0;
            currentTime = 0;
            previousSmoothedTime = 0;
            resetTiming();
            // Stored options are used only when the record holds exactly 3 bytes; otherwise
            // defaults are built with byte 0 set to 1.
            if ((optionValues = readRecord("ropt")) == null || optionValues.length != 3) {
                optionValues = new byte[3];
                for (int i = 0; i < 3; i++) {
                    optionValues[i] = 0;
                }
                optionValues[0] = 1;
                optionValues[1] = 0;
            }
            // Bytes 0 and 1 are cleared on every start whatever was stored; byte 1 is kept in
            // savedVolume first so its value is not lost.
            optionValues[0] = 0;
            savedVolume = optionValues[1];
            optionValues[1] = 0;
            inIntro = true;
            pendingSubmenu = -1;
            introPrepared = false;
            mainMenuPrepared = false;
            menuTitleLabel = -1;
            pendingInGameMenu = -1;
            confirmOpen = false;
            playerCount = 1;
            mapPixelWidth = 256;
            mapPixelHeight = 464;
            cameraMapWidth = 256;
            cameraMapHeight = 464;
            gravityOff = 0;
            tableOriginX = -1;
            activeLayer = -1;
            nudgeDirection = 0;
            nudgeMeter = -1;
            shakeCountdown = -1;
            nudgeCount = 0;
            tilted = false;
            braking = false;
            loadingShown = true;
            introStarted = false;
            bandValues = new int[100];
            loadImageGroup(0);
            loadImageGroup(9);
            // data[0] is the point count, which is why pos is advanced past it before the
            // coordinates are copied.
            short[] data = loadShortTable(0, 2787, 5292, null);
            int pos = 0;
            pos++;
            short pointCount;
            // Points are stored as x,y pairs, so the array holds twice the point count.
            points = new short[(pointCount = data[0]) << 1];
            for (int i = 0; i < pointCount << 1; i++) {
                points[i] = data[pos++];
            }
            shapeCount = data[pos++];
            // Each edge takes 5 shorts: start point, end point, normal x, normal y and a flag
            // word. The high byte of the flag word is the edge type compared against zones further
            // down. The fixed size of 2805 allows 561 edges across all shapes.
            edges = new short[2805];
            // The first shapeCount entries hold each shape's first index into edges; the next
            // shapeCount entries hold its edge count.
            shapeEdges = new int[shapeCount << 1];
            shapeLayers = new short[shapeCount];
            shapeBounds = new int[shapeCount << 2];
            shapeOffsets = new int[shapeCount << 1];
            objectOffsets = new int[442];
            // All offsets are zero here, so a shape position is just its point coordinates shifted
            // left by 4.
            for (int i = (shapeCount << 1) - 1; i >= 0; i--) {
                shapeOffsets[i] = 0;
            }
            int edgeBase = 0;
            for (int shape = 0; shape < shapeCount; shape++) {
                shapeLayers[shape] = data[pos++];
                short edgeCount = data[pos++];
                shapeEdges[shape] = edgeBase;
                shapeEdges[shape + shapeCount] = edgeCount;
                int edge = 0;
                while (edge < edgeCount) {
                    // Edges arrive in chained runs: a run gives its start point once, and each new
                    // edge starts where the previous one ended, so point carries over between
                    // iterations.
                    short runLength = data[pos++];
                    short point = data[pos++];
                    for (int k = 0; k < runLength; k++) {
                        edges[edgeBase + edge * 5 + 4] = data[pos++];
                        // The low bit of the flag word is always set on loaded edges.
                        edges[edgeBase + edge * 5 + 4] |= 1;
                        edges[edgeBase + edge * 5] = point;
                        edges[edgeBase + edge * 5 + 1] = point = data[pos++];
                        // The normal is the edge direction turned a quarter turn, (-dy, dx). A
                        // zero-length edge keeps a zero normal, which also avoids dividing by
                        // zero.
                        int nx = -((points[(edges[shapeEdges[shape] + edge * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shape << 1) + 1]
                                - ((points[(edges[shapeEdges[shape] + edge * 5] << 1) + 1] << 4) + shapeOffsets[(shape << 1) + 1]));
                        int ny = (points[edges[shapeEdges[shape] + edge * 5 + 1] << 1] << 4) + shapeOffsets[shape << 1]
                                - ((points[edges[shapeEdges[shape] + edge * 5] << 1] << 4) + shapeOffsets[shape << 1]);
                        int length;
                        // Edge normal, scaled to a length of 1 << 14
                        if ((length = integerSqrt(nx * nx + ny * ny >> 8)) == 0) {
                            edges[shapeEdges[shape] + edge * 5 + 2] = 0;
                            edges[shapeEdges[shape] + edge * 5 + 3] = 0;
                        } else {
                            edges[shapeEdges[shape] + edge * 5 + 2] = (short) ((nx << 14) / length);
                            edges[shapeEdges[shape] + edge * 5 + 3] = (short) ((ny << 14) / length);
                        }
                        edge++;
                    }
                }
                // A shape with no edges keeps all-zero bounds.
                if (edgeCount > 0) {
                    // Bounding box of the shape: min x, min y, max x, max y
                    int base = shape << 2;
                    int startX = (points[edges[shapeEdges[shape]] << 1] << 4) + shapeOffsets[shape << 1];
                    shapeBounds[base + 2] = startX;
                    shapeBounds[base] = startX;
                    int startY = (points[(edges[shapeEdges[shape]] << 1) + 1] << 4) + shapeOffsets[(shape << 1) + 1];
                    shapeBounds[base + 3] = startY;
                    shapeBounds[base + 1] = startY;
                    for (int k = 0; k < edgeCount; k++) {
                        int x1 = (points[edges[shapeEdges[shape] + k * 5] << 1] << 4) + shapeOffsets[shape << 1];
                        int y1 = (points[(edges[shapeEdges[shape] + k * 5] << 1) + 1] << 4) + shapeOffsets[(shape << 1) + 1];
                        int x2 = (points[edges[shapeEdges[shape] + k * 5 + 1] << 1] << 4) + shapeOffsets[shape << 1];
                        int y2 = (points[(edges[shapeEdges[shape] + k * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shape << 1) + 1];
                        if (x1 < shapeBounds[base]) {
                            shapeBounds[base] = x1;
                        }
                        if (x1 > shapeBounds[base + 2]) {
                            shapeBounds[base + 2] = x1;
                        }
                        if (x2 < shapeBounds[base]) {
                            shapeBounds[base] = x2;
                        }
                        if (x2 > shapeBounds[base + 2]) {
                            shapeBounds[base + 2] = x2;
                        }
                        if (y1 < shapeBounds[base + 1]) {
                            shapeBounds[base + 1] = y1;
                        }
                        if (y1 > shapeBounds[base + 3]) {
                            shapeBounds[base + 3] = y1;
                        }
                        if (y2 < shapeBounds[base + 1]) {
                            shapeBounds[base + 1] = y2;
                        }
                        if (y2 > shapeBounds[base + 3]) {
                            shapeBounds[base + 3] = y2;
                        }
                    }
                }
                // edgeBase counts shorts rather than edges, so it advances by 5 per edge.
                edgeBase += edgeCount * 5;
            }
            groupList = loadBlock(0, 220, 13, null);
            tableOrigin = loadShortTable(0, 233, 4, null);
            keyZoneLists = loadBlock(0, 62, 6, null);
            objectRecords = loadShortTable(0, 445, 2214, null);
            zoneRecords = loadIntTable(0, 68, 152, null);
            lampAnimDefs = loadIntTable(0, 237, 208, null);
            lampRows = loadShortTable(0, 2659, 128, null);
            curveTable = loadBlock(0, 8079, 16, null);
            playerScores = new int[8];
            bonusCounter = new int[2];
            savedGame = new byte[148];
            ballHoldTimes = new int[10];
            ballHoldFlags = new byte[10];
            ballReleaseSounds = new int[10];
            hitList = new int[96];
            ballData = new int[90];
            clipResult = new int[2];
            lampAnims = new int[256];
            // Entries 0 and 1 of groupList are skipped; the groups to load start at index 2.
            for (int i = 2; i < groupList.length; i++) {
                loadImageGroup(groupList[i]);
            }
            shapeActive = new boolean[shapeCount];
            zoneStates = new byte[4];
            cellFlags = new byte[221];
            zoneSides = new byte[4];
            // keyZoneLists[0] and keyZoneLists[1] give the counts of zones on side 0 and side 1. The
            // zone indices themselves follow from index 2, side 0 first.
            for (int i = 2; i < 2 + keyZoneLists[0]; i++) {
                zoneSides[keyZoneLists[i]] = 0;
            }
            for (int i = 2 + keyZoneLists[0]; i < 2 + keyZoneLists[0] + keyZoneLists[1]; i++) {
                zoneSides[keyZoneLists[i]] = 1;
            }
            // Zone records are 9 ints long and start at index 2 of zones. The position is moved to
            // 8 fractional bits and placed mid-unit: x = 3 becomes (3 << 8) + 128 = 896. Field 8
            // is scaled by 230/256, so 100 becomes 89.
            for (int zone = 0; zone < 4; zone++) {
                int index = zone;
                zoneRecords[2 + index * 9] = (zoneRecords[2 + index * 9] << 8) + 128;
                zoneRecords[2 + index * 9 + 1] = (zoneRecords[2 + index * 9 + 1] << 8) + 128;
                zoneRecords[2 + index * 9 + 8] = zoneRecords[2 + index * 9 + 8] * 230 >> 8;
            }
            zoneBounds = new int[60];
            for (int zone = 0; zone < 4; zone++) {
                int shapeA = zoneRecords[2 + zone * 9 + 2];
                int shapeB = zoneRecords[2 + zone * 9 + 3];
                int edgeA = 0;
                int edgeB = 0;
                int bestA = 0;
                // Longest edge of each shape with the zone's edge type
                for (int k = 0; k < shapeEdges[shapeCount + shapeA]; k++) {
                    if (edges[shapeEdges[shapeA] + k * 5 + 4] >> 8 == zoneRecords[2 + zone * 9 + 6]) {
                        int dx = (points[edges[shapeEdges[shapeA] + k * 5 + 1] << 1] << 4) + shapeOffsets[shapeA << 1]
                                - ((points[edges[shapeEdges[shapeA] + k * 5] << 1] << 4) + shapeOffsets[shapeA << 1]);
                        int dy = (points[(edges[shapeEdges[shapeA] + k * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1]
                                - ((points[(edges[shapeEdges[shapeA] + k * 5] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1]);
                        int lengthSq;
                        // The comparison uses >=, so among edges of equal length the last one
                        // wins.
                        if ((lengthSq = dx * dx + dy * dy >> 8) >= bestA) {
                            bestA = lengthSq;
                            edgeA = k;
                        }
                    }
                }
                int bestB = 0;
                for (int k = 0; k < shapeEdges[shapeCount + shapeB]; k++) {
                    if (edges[shapeEdges[shapeB] + k * 5 + 4] >> 8 == zoneRecords[2 + zone * 9 + 7]) {
                        int dx = (points[edges[shapeEdges[shapeB] + k * 5 + 1] << 1] << 4) + shapeOffsets[shapeB << 1]
                                - ((points[edges[shapeEdges[shapeB] + k * 5] << 1] << 4) + shapeOffsets[shapeB << 1]);
                        int dy = (points[(edges[shapeEdges[shapeB] + k * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1]
                                - ((points[(edges[shapeEdges[shapeB] + k * 5] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1]);
                        int lengthSq;
                        if ((lengthSq = dx * dx + dy * dy >> 8) >= bestB) {
                            bestB = lengthSq;
                            edgeB = k;
                        }
                    }
                }
                // u is the unit direction from the end of A's edge to the start of B's edge, and v
                // the direction from the end of B's edge to the start of A's. Both are scaled to
                // 256.
                int nx = -((points[(edges[shapeEdges[shapeB] + edgeB * 5] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1]
                        - ((points[(edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1]));
                int ny = (points[edges[shapeEdges[shapeB] + edgeB * 5] << 1] << 4) + shapeOffsets[shapeB << 1]
                        - ((points[edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1] << 4) + shapeOffsets[shapeA << 1]);
                int gapLength = integerSqrt(nx * nx + ny * ny >> 8);
                int ux = (nx << 8) / gapLength;
                int uy = (ny << 8) / gapLength;
                int mx = -((points[(edges[shapeEdges[shapeA] + edgeA * 5] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1]
                        - ((points[(edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1]));
                int my = (points[edges[shapeEdges[shapeA] + edgeA * 5] << 1] << 4) + shapeOffsets[shapeA << 1]
                        - ((points[edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1] << 4) + shapeOffsets[shapeB << 1]);
                int backLength = integerSqrt(mx * mx + my * my >> 8);
                int vx = (mx << 8) / backLength;
                int vy = (my << 8) / backLength;
                // reachA is the furthest projection of any vertex of either shape along u,
                // measured from the start of B's edge. It starts at 0 and never goes below it.
                int reachA = 0;
                for (int side = 0; side < 2; side++) {
                    int s = side == 0 ? shapeA : shapeB;
                    for (int k = 0; k < shapeEdges[shapeCount + s]; k++) {
                        int dist;
                        if ((dist = ((points[edges[shapeEdges[s] + k * 5] << 1] << 4) + shapeOffsets[s << 1]
                                - ((points[edges[shapeEdges[shapeB] + edgeB * 5] << 1] << 4) + shapeOffsets[shapeB << 1])) * ux
                                + ((points[(edges[shapeEdges[s] + k * 5] << 1) + 1] << 4) + shapeOffsets[(s << 1) + 1]
                                - ((points[(edges[shapeEdges[shapeB] + edgeB * 5] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1])) * uy >> 8)
                                > reachA) {
                            reachA = dist;
                        }
                    }
                }
                int reachB = 0;
                for (int side = 0; side < 2; side++) {
                    int s = side == 0 ? shapeA : shapeB;
                    for (int k = 0; k < shapeEdges[shapeCount + s]; k++) {
                        int dist;
                        if ((dist = ((points[edges[shapeEdges[s] + k * 5] << 1] << 4) + shapeOffsets[s << 1]
                                - ((points[edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1] << 4) + shapeOffsets[shapeB << 1])) * vx
                                + ((points[(edges[shapeEdges[s] + k * 5] << 1) + 1] << 4) + shapeOffsets[(s << 1) + 1]
                                - ((points[(edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1])) * vy >> 8)
                                > reachB) {
                            reachB = dist;
                        }
                    }
                }
                int farAx = (points[edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1] << 4) + shapeOffsets[shapeA << 1] + (reachA * ux >> 8);
                int farAy = (points[(edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1] + (reachA * uy >> 8);
                // Both far points are pushed out by the same reachA, so the line joining them runs
                // parallel to the gap direction.
                int farBx = (points[edges[shapeEdges[shapeB] + edgeB * 5] << 1] << 4) + shapeOffsets[shapeB << 1] + (reachA * ux >> 8);
                int farBy = (points[(edges[shapeEdges[shapeB] + edgeB * 5] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1] + (reachA * uy >> 8);
                int backBx = (points[edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1] << 4) + shapeOffsets[shapeB << 1] + (reachB * vx >> 8);
                int backBy = (points[(edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1] + (reachB * vy >> 8);
                int backAx = (points[edges[shapeEdges[shapeA] + edgeA * 5] << 1] << 4) + shapeOffsets[shapeA << 1] + (reachB * vx >> 8);
                int backAy = (points[(edges[shapeEdges[shapeA] + edgeA * 5] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1] + (reachB * vy >> 8);
                // Per zone: bounding box, four corners, closing corner and radius (15 ints)
                int base = zone * 15;
                // The four corners, at offsets 4 to 11, are where the far and back lines cross the
                // carrier lines of the two chosen edges. Offsets 12 and 13 repeat the first corner
                // to close the outline.
                intersectLines(clipResult, backBx, backBy, backAx, backAy, (points[edges[shapeEdges[shapeA] + edgeA * 5] << 1] << 4) + shapeOffsets[shapeA << 1],
                        (points[(edges[shapeEdges[shapeA] + edgeA * 5] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1],
                        (points[edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1] << 4) + shapeOffsets[shapeA << 1],
                        (points[(edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1]);
                zoneBounds[base + 4] = clipResult[0];
                zoneBounds[base + 4 + 1] = clipResult[1];
                intersectLines(clipResult, farAx, farAy, farBx, farBy, (points[edges[shapeEdges[shapeA] + edgeA * 5] << 1] << 4) + shapeOffsets[shapeA << 1],
                        (points[(edges[shapeEdges[shapeA] + edgeA * 5] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1],
                        (points[edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1] << 4) + shapeOffsets[shapeA << 1],
                        (points[(edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1]);
                zoneBounds[base + 6] = clipResult[0];
                zoneBounds[base + 6 + 1] = clipResult[1];
                intersectLines(clipResult, farAx, farAy, farBx, farBy, (points[edges[shapeEdges[shapeB] + edgeB * 5] << 1] << 4) + shapeOffsets[shapeB << 1],
                        (points[(edges[shapeEdges[shapeB] + edgeB * 5] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1],
                        (points[edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1] << 4) + shapeOffsets[shapeB << 1],
                        (points[(edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1]);
                zoneBounds[base + 8] = clipResult[0];
                zoneBounds[base + 8 + 1] = clipResult[1];
                intersectLines(clipResult, backBx, backBy, backAx, backAy, (points[edges[shapeEdges[shapeB] + edgeB * 5] << 1] << 4) + shapeOffsets[shapeB << 1],
                        (points[(edges[shapeEdges[shapeB] + edgeB * 5] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1],
                        (points[edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1] << 4) + shapeOffsets[shapeB << 1],
                        (points[(edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1]);
                zoneBounds[base + 10] = clipResult[0];
                zoneBounds[base + 10 + 1] = clipResult[1];
                // The bounding box at offsets 0 to 3 is seeded from the first corner before the
                // remaining corners are folded in.
                int firstX = zoneBounds[base + 4];
                zoneBounds[base + 12] = firstX;
                zoneBounds[base + 2] = firstX;
                zoneBounds[base] = firstX;
                int firstY = zoneBounds[base + 4 + 1];
                zoneBounds[base + 12 + 1] = firstY;
                zoneBounds[base + 2 + 1] = firstY;
                zoneBounds[base + 1] = firstY;
                // Corners 3 to 6 cover offsets 6 to 13; the last of these is the closing copy of
                // corner 2, which does not change the box.
                for (int corner = 3; corner < 7; corner++) {
                    int offset = corner << 1;
                    if (zoneBounds[base + offset] < zoneBounds[base]) {
                        zoneBounds[base] = zoneBounds[base + offset];
                    }
                    if (zoneBounds[base + offset] > zoneBounds[base + 2]) {
                        zoneBounds[base + 2] = zoneBounds[base + offset];
                    }
                    if (zoneBounds[base + offset + 1] < zoneBounds[base + 1]) {
                        zoneBounds[base + 1] = zoneBounds[base + offset + 1];
                    }
                    if (zoneBounds[base + offset + 1] > zoneBounds[base + 2 + 1]) {
                        zoneBounds[base + 2 + 1] = zoneBounds[base + offset + 1];
                    }
                }
                int centerX = zoneRecords[2 + zone * 9];
                int centerY = zoneRecords[2 + zone * 9 + 1];
                int radius = 0;
                // The radius is the largest distance from the zone position to the four corners.
                // Offset 14 is written only when a distance is larger than 0, so it stays 0 if
                // every corner sits on the position.
                for (int corner = 2; corner < 6; corner++) {
                    int dx = zoneBounds[base + (corner << 1)] - centerX;
                    int dy = zoneBounds[base + (corner << 1) + 1] - centerY;
                    int dist;
                    if ((dist = integerSqrt(dx * dx + dy * dy >> 8)) > radius) {
                        radius = dist;
                        zoneBounds[base + 14] = dist;
                    }
                }
            }
            messageDurations = new int[30];
            messageStyles = new int[30];
            messageCount = 0;
            needsRedraw = false;
            blinkPhase = true;
            blinkTimer = 100;
            queuedMessageTime = 0;
            messageWidth = 320;
            leftMargin = 0;
            // The width is clamped and centred: with mapPixelWidth 256, leftMargin = (320 - 256) / 2
            // = 32.
            if (messageWidth > mapPixelWidth) {
                messageWidth = mapPixelWidth;
                leftMargin = (320 - messageWidth) / 2;
            }
            loadStrings(3);
            loadSoundGroup(0);
            loadStrings(4);
            attractElapsed = -1;
            initMenuState();
            sparkPoints = new int[72];
            initSparkTrail();
            initDisplay();
            bonusActive = true;
            ballCaptured = false;
            leftBound = 1;
            multiplier = 1;
            countdown = -1;
            bonusCounter[1] = 0;
            bonusCounter[0] = 1;
            sectionData = loadShortTable(0, 8095, 36, null);
            bestTimes = new int[9];
            savedStates = new byte[10];
            laneFlags = new byte[10];
            int separators = 0;
            // A value of -1 marks the end of a section; one count pass sizes the array before a
            // second pass fills it.
            for (int i = 0; i < sectionData.length; i++) {
                if (sectionData[i] == -1) {
                    separators++;
                }
            }
            sectionStarts = new short[separators];
            int next = 0;
            for (int i = 0; i < sectionData.length; i++) {
                if (sectionData[i] == -1) {
                    // Each section start stores the index just before its -1 marker.
                    sectionStarts[next++] = (short) (i - 1);
                }
            }
            for (int i = 0; i < 9; i++) {
                bestTimes[i] = 775;
            }
            digitPatterns = loadBlock(0, 8131, 11, null);
            idleIndicator = loadBlock(0, 8142, 10, null);
            rouletteIndicator = loadBlock(0, 8152, 16, null);
            modeIndicator = loadBlock(0, 8168, 10, null);
            rouletteEntries = new short[5];
            lightIndex = 0;
            rampDirection = 1;
            lightInterval = 50000;
            // lightTime starts one below the current clockNow.
            lightTime = clockNow - 1;
            loadStrings(0);
            initialized = true;
        }
        gameLoaded = false;
        inGame = false;
        showingLoading = false;
        redrawRequested = false;
        firstFrame = true;
        layoutBusy = false;
        hidden = false;
        resetKeys();
        startMainMenu();
        // gameThread set to null is the stop signal, so it is checked again after every step that
        // can take time.
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            idle = false;
            // While hidden, no input or updates are processed and the loop sleeps 100 ms per pass.
            // While visible, each pass returns to mainLoop.
            do {
                if (!hidden) {
                    updateTiming();
                    // Each queued slot is either a press or a release. A release is acted on only
                    // when that key was recorded as down, so stray releases are ignored.
                    for (int slot = 0; slot < keyQueueLength; slot++) {
                        int keyCode = keyQueueCodes[slot];
                        if (keyQueuePressed[slot]) {
                            keyStates[keyCode] = true;
                            if (!inGame) {
                                int key = keyCode;
                                if (!abortScroll) {
                                    if (confirmOpen) {
                                        if (containsValue(key, 458787)) {
                                            handleAction(13, 1);
                                        }
                                        if (containsValue(key, 43)) {
                                            handleAction(14, 1);
                                        }
                                        // confirmTextPage is clamped to the range 0 to textPageCount
                                        // - 1 instead of wrapping.
                                        if (containsValue(key, 196637) && --confirmTextPage < 0) {
                                            confirmTextPage = 0;
                                        }
                                        if (containsValue(key, 196640) && ++confirmTextPage >= textPageCount - 1) {
                                            confirmTextPage = textPageCount - 1;
                                        }
                                    } else if (inIntro) {
                                        // The intro can be left only after introPrepared is set.
                                        // Leaving it frees group 0 and opens screen 1.
                                        if (introPrepared && containsValue(key, 524332)) {
                                            inIntro = false;
                                            unloadImageGroup(0);
                                            clearStrings(1);
                                            resetKeys();
                                            startMainMenu();
                                        }
                                    } else {
                                        switch (menuType) {
                                            case 0:
                                                {
                                                    int step = 0;
                                                    if (containsValue(key, 196637)) {
                                                        step = -1;
                                                    }
                                                    if (containsValue(key, 196640)) {
                                                        step = 1;
                                                    }
                                                    // Skip menu entries that are switched off
                                                    while (step != 0) {
                                                        blinkOn = true;
                                                        blinkTime = smoothedTime;
                                                        if ((menuCursor += step) < 0) {
                                                            menuCursor = menuItemsCount - 1;
                                                        }
                                                        if (menuCursor >= menuItemsCount) {
                                                            menuCursor = 0;
                                                        }
                                                        // Menu items use 4 shorts each in resourceTable from
                                                        // index 354; the third short is the enable flag.
                                                        if (resourceTable[354 + ((menuItems[menuCursor] << 2) + 2)] == 0) {
                                                            step = 0;
                                                        }
                                                    }
                                                    int item = menuItems[menuCursor];
                                                    if (!containsValue(key, 458787) && !containsValue(key, 196660) && !containsValue(key, 196663)) {
                                                        break;
                                                    }
                                                    // The mode passed to the action is 1, 2 or 3
                                                    // depending on which of the three keys was pressed.
                                                    int mode = 1;
                                                    if (!containsValue(key, 458787)) {
                                                        if (containsValue(key, 196660)) {
                                                            mode = 2;
                                                        } else if (containsValue(key, 196663)) {
                                                            mode = 3;
                                                        }
                                                    }
                                                    handleAction(item, mode);
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    int screen = screenStack[screenStackTop];
                                                    int pageKey = key;
                                                    int handled;
                                                    if (screen == 6) {
                                                        int current = screenStack[screenStackTop];
                                                        int pressed = pageKey;
                                                        if (containsValue(pageKey, 196640)) {
                                                            if (currentPage < maxScroll) {
                                                                turnPage(2);
                                                            }
                                                        } else if (containsValue(pressed, 196637)) {
                                                            if (currentPage > 0) {
                                                                turnPage(4);
                                                            }
                                                        } else if (containsValue(pressed, 43)) {
                                                            popMenu();
                                                        } else if (containsValue(pressed, 458787)) {
                                                            if (current == 6) {
                                                                confirmPage();
                                                            } else {
                                                                confirmItem();
                                                            }
                                                        }
                                                        handled = 1;
                                                    } else {
                                                        handled = 0;
                                                    }
                                                    if (handled == 0) {
                                                        if (containsValue(key, 196640)) {
                                                            textFirstLine++;
                                                        }
                                                        if (containsValue(key, 196637)) {
                                                            textFirstLine--;
                                                        }
                                                        if (textFirstLine > maxScroll) {
                                                            textFirstLine = maxScroll;
                                                        }
                                                        if (textFirstLine < 0) {
                                                            textFirstLine = 0;
                                                        }
                                                        break;
                                                    }
                                                    // Continuing here skips the shared back-key handling
                                                    // below the switch for this screen.
                                                    continue;
                                                }
                                            case 3:
                                                if (entryMode == 1) {
                                                    if (containsValue(key, 43)) {
                                                        handleAction(12, 1);
                                                        continue;
                                                    }
                                                    if (containsValue(key, 196637)) {
                                                        // nameCursor runs from -2 to playerCount - 1: -2 is
                                                        // the confirm entry, -1 the player-count entry, and
                                                        // 0 and up are names. It wraps at both ends.
                                                        if (--nameCursor < -2) {
                                                            nameCursor = playerCount - 1;
                                                        }
                                                        blinkOn = true;
                                                        continue;
                                                    }
                                                    if (containsValue(key, 196640)) {
                                                        if (++nameCursor == playerCount) {
                                                            nameCursor = -2;
                                                        }
                                                        blinkOn = true;
                                                        continue;
                                                    }
                                                    if (nameCursor == -1) {
                                                        if (containsValue(key, 196663)) {
                                                            // The player count cycles from 1 to maxPlayers in
                                                            // either direction and never reaches 0.
                                                            if (--playerCount == 0) {
                                                                playerCount = maxPlayers;
                                                            }
                                                            blinkOn = true;
                                                            continue;
                                                        }
                                                        if (!containsValue(key, 196660) && !containsValue(key, 458787)) {
                                                            continue;
                                                        }
                                                        if (++playerCount > maxPlayers) {
                                                            playerCount = 1;
                                                        }
                                                        blinkOn = true;
                                                        continue;
                                                    }
                                                    if (containsValue(key, 458787)) {
                                                        if (nameCursor == -2) {
                                                            try {
                                                                save = new ByteArrayOutputStream();
                                                                (saveOutput = new DataOutputStream(save)).writeByte(playerCount);
                                                                for (int i = 0; i < playerCount; i++) {
                                                                    String name;
                                                                    // An empty name becomes texts[30] followed by the
                                                                    // 1-based player number, in play and in the record;
                                                                    // player 3 gets texts[30] + "3".
                                                                    if ((name = playerNames[i]).equals("")) {
                                                                        name = playerNames[i] = new StringBuffer().append(labels[30])
                                                                                .append(i + 1).toString();
                                                                    }
                                                                    saveOutput.writeUTF(name);
                                                                }
                                                                byte[] bytes = save.toByteArray();
                                                                save = null;
                                                                saveOutput = null;
                                                                writeRecord("mrgdefnames", bytes);
                                                            } catch (Exception ex) {}
                                                            handleAction(menuItems[0], 1);
                                                            continue;
                                                        }
                                                        if (nameCursor >= 0) {
                                                            // A generated default name is cleared before
                                                            // editing, so the user starts from empty. Input is
                                                            // limited to 8 characters.
                                                            if (playerNames[nameCursor].startsWith(labels[30])) {
                                                                playerNames[nameCursor] = "";
                                                            }
                                                            playerNames[nameCursor] = promptText(labels[46], playerNames[nameCursor], labels[87], 8);
                                                        }
                                                    }
                                                }
                                                continue;
                                            default:
                                                break;
                                        }
                                        // Back at the top level runs action 10 when a game is
                                        // loaded and action 5 when none is. Deeper screens run
                                        // action 12.
                                        if (containsValue(key, 43)) {
                                            if (screenStackTop == 0) {
                                                if (gameLoaded) {
                                                    handleAction(10, 1);
                                                } else {
                                                    handleAction(5, 1);
                                                }
                                            } else {
                                                handleAction(12, 1);
                                            }
                                        }
                                    }
                                }
                            } else {
                                handleKeys(keyCode);
                            }
                        } else if (keyStates[keyCode]) {
                            keyStates[keyCode] = false;
                            if (inGame) {
                                handleKeysUp(keyCode);
                            }
                        }
                    }
                    keyQueueLength = 0;
                    if (gameThread == null) {
                        return;
                    }
                    if (inGame) {
                        // A false result ends play. Groups 1 to 8, loaded when play started, are
                        // freed again and control returns to the menu.
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            unloadSoundGroup(1);
                            unloadImageGroup(1);
                            unloadImageGroup(2);
                            unloadImageGroup(3);
                            unloadImageGroup(4);
                            unloadImageGroup(5);
                            unloadImageGroup(6);
                            unloadImageGroup(7);
                            unloadImageGroup(8);
                            sinTable = null;
                            resetTiming();
                            gameLoaded = false;
                            inGame = false;
                            firstFrame = true;
                            redrawRequested = false;
                            resetKeys();
                            startMainMenu();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        redrawRequested = false;
                        firstFrame = true;
                        inGame = true;
                        if (!gameLoaded) {
                            clearStrings(2);
                            confirmText = null;
                            resetTiming();
                            gameLoaded = true;
                            initLevel();
                            maxSpeed = 69120;
                            clockNow = 0;
                            extraBalls = 0;
                            rising = false;
                            resetRound();
                            ballLost = false;
                            resetBallCount();
                            quitRequested = false;
                            loadPlayerTable(!continueGame);
                            initCounters();
                            if (!continueGame) {
                                // A quick start skips most of the start delay.
                                gameMode = 1500;
                            } else {
                                gameMode = 1;
                            }
                            indicatorDelay = -1;
                            countStart = -1;
                            bonusTimeLeft = 0;
                            rouletteActive = false;
                            transferActive = false;
                            sparkPointCount = 0;
                            loadImageGroup(1);
                            loadImageGroup(2);
                            loadImageGroup(3);
                            loadImageGroup(4);
                            loadImageGroup(5);
                            loadImageGroup(6);
                            loadImageGroup(7);
                            loadImageGroup(8);
                            unloadSoundGroup(0);
                            loadSoundGroup(1);
                            startLevel();
                            skipped = false;
                        } else if (layoutText != null) {
                            wrapText(layoutFont, layoutText, layoutWidth, layoutHeight, false);
                        }
                        startMainMenu();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (redrawRequested) {
                        instance.forceRepaint();
                        // Wait until the canvas has finished painting
                        do {
                            keyEventArrived = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {}
                        } while (!paintDone || keyEventArrived);
                        redrawRequested = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {}
                    }
                    boolean idleMenu = !inGame & idle;
                    boolean waitDue = false;
                    // The 10-second wait is only considered when the menu is idle and at least 10
                    // seconds have passed since lastWaitTime. That time is updated only when the
                    // wait is interrupted.
                    if (lastWaitTime + 10000 < (int) System.currentTimeMillis()) {
                        waitDue = true;
                    }
                    // Block while the menu is idle
                    if (idleMenu & waitDue) {
                        synchronized (frameLock) {
                            try {
                                frameLock.wait(10000L);
                            } catch (Exception ex) {
                                lastWaitTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
            } while (gameThread != null);
            return;
        }
    }

    public static void shutdownThread()
    {

        gameThread = null;

        stopMusic();

        saveOptions();
    }

    private static void exitApp()
    {

        midlet.destroyApp(false);
    }

    private static void restartGame()
    {

        stopMusic();
        inGame = false;
        firstFrame = true;
        startMainMenu();
    }

    public final void commandAction(Command cmd, Displayable d)
    {

        if (cmd == okCommand)
        {

            synchronized (okCommand)
            {

                okCommand.notifyAll();
            }
        }
    }

    private static void startMainMenu()
    {
        if (inIntro)
        {

            loadSoundGroup(0);
            loadStrings(1);
            optionValues[0] = 0;
            showDialogItem(9);
            return;
        }
        abortScroll = false;
        screenStackTop = -1;
        if (gameLoaded)
        {

            if (pendingInGameMenu != -1)
            {

                pushMenu(pendingInGameMenu);
                pendingInGameMenu = -1;
            }
            else
                pushMenu(2);
            stopMusic();
            return;
        }
        loadStrings(2);

        if (!mainMenuPrepared)
        {

            try
            {

                String value;
                // A missing or empty link property sets item 16's flag entry to 2, which
                // loadCurrentMenu treats as hidden, so the link entry is not listed.
                if ((value = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || value.equals(""))
                    resourceTable[416] = 2;
            }
            catch (Exception urlEx)
            {

                resourceTable[416] = 2;
            }
            // put item 15 in front of the entry that follows item 3 in the main menu
            int pos = findOptionIndex(0, 3);
            short menuOffset = resourceTable[329];
            short nextItem = resourceTable[206 + (menuOffset + 4 + pos)];
            int insertAt = findOptionIndex(0, nextItem);
            short mainOffset = resourceTable[329];
            // Shifts entries one slot toward the end, walking down from the last counted entry so
            // no value is overwritten before it is copied; the last entry is dropped rather than
            // the list growing.
            for (int i = resourceTable[206 + (mainOffset + 2)] - 1; i > insertAt; i--)
                resourceTable[206 + (mainOffset + i + 3)] = resourceTable[206 + (mainOffset + i + 2)];
            // If item 3 or its successor is missing, findOptionIndex returns -1 and the loop and
            // this store use offset +2, overwriting the item count itself.
            resourceTable[206 + (mainOffset + insertAt + 3)] = (short) 15;
            // Always true here because the outer test already checked it; the sprite unload, music
            // choice and settings load run once per app session.
            if (!mainMenuPrepared)
            {

                unloadSoundGroup(0);
                menuFrameStartTime = smoothedTime;

                loadContinueGame();
                mainMenuPrepared = true;
            }
        }
        pushMenu(0);
        // A pending submenu recorded before the menu restart is opened on top of the main menu,
        // then cleared so it is not reopened.
        if (pendingSubmenu != -1)
        {

            pushMenu(pendingSubmenu);
            pendingSubmenu = -1;
        }
    }

    private static boolean updateMenu()
    {

        if (inIntro)
        {

            if (!confirmOpen)
            {

                if (!introPrepared)
                {

                    transferDirection = -1;
                    bonusActive = false;
                    ballCaptured = false;
                    countdown = -1;
                    loadSoundGroup(0);
                    buildSinTable();
                    introPrepared = true;
                }
                if (countdown >= 0)
                {

                    stopMusic();
                    playSound(countdown, 128, 1);
                    countdown = -1;
                }
            }
            redrawRequested = true;
            return true;
        }
        if (abortScroll)
        {

            return false;
        }
        // keep the selected item inside the visible rows
        while (scrollTop > menuCursor)
            scrollTop--;

        while (scrollTop + visibleRows <= menuCursor)
        {

            ++scrollTop;
        }
        if (menuType == 0)
        {

            getFontHeight(512);
            getFontHeight(0);
        }
        else
        if (menuType == 3)
        {

            // Same clamping for the name list: keeps nameCursor within the window of
            // nameVisibleRows rows.
            while (nameScrollTop > nameCursor)
                --nameScrollTop;
            while (nameScrollTop + nameVisibleRows <= nameCursor)
                ++nameScrollTop;

            getFontHeight(0);
            getFontHeight(512);
        }
        redrawRequested = true;
        return true;
    }

    private static boolean showDialogItem(int item)
    {

        // Item records are 4 shorts: type at +0, value at +1, visibility flag at +2 and string
        // index at +3; item 5 starts at 354 + 20.
        short type = resourceTable[354 + ((item << 2) + 1)];
        // A confirm-type item opens the confirmation dialog and returns false, so the caller skips
        // the action; a second call while the dialog is open returns true and the action runs.
        if (!confirmOpen && type == 1)
        {

            confirmOpen = true;
            currDialog = item;
            confirmText = replacePlaceholder(labels[3],
                                        labels[resourceTable[354 + ((item << 2) + 3)]], 1);
            // Text area height is the screen height 240 less the title bar (font height + 12) and
            // the softkey bar (font height + 8).
            wrapText(512, confirmText, 316,
                            240 - (getFontHeight(512) + 4 + 8) -
                            (getFontHeight(0) + 4 + 4), false);
            confirmTextPage = 0;
            return false;
        }
        return true;
    }

    private static void handleAction(int item, int mode)
    {
        short itemType = resourceTable[354 + (item << 2)];
        short itemValue = resourceTable[354 + ((item << 2) + 1)];

        if (mode == 1 && item == 15)
            openGameLink();
        if (itemType == 1 && mode == 1)
            pushMenu(itemValue);
        if (itemType == 4 && mode == 1)
        {

            // Toggle options are stored as 0 or 1, so 1 - value flips them.
            optionValues[itemValue] = (byte) (1 - optionValues[itemValue]);
            saveOptions();
            if (itemValue == 0)
                stopMusic();
        }
        if (itemType == 5)
        {
            if (mode == 1)
                adjustVolume(itemValue, 100);
            if (mode == 2)
                adjustVolume(itemValue, 1);
            if (mode == 3)
                adjustVolume(itemValue, -1);
            // Option 0 is the sound on/off flag; dropping it to 0 stops any playing music at once.
            if (itemValue == 0 && optionValues[itemValue] == 0)
                stopMusic();
            saveOptions();
        }
        if (itemType == 2 && mode == 1 && showDialogItem(item))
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

                // Confirming the dialog re-runs the original item; confirmOpen is still true then,
                // so showDialogItem lets the action through instead of reopening the dialog.
                case 13:
                    handleAction(currDialog, 1);
                    confirmOpen = false;
                    break;

                case 14:
                    confirmOpen = false;
                    break;

                case 7:
                    int currCursor = scoreTableSlot;
                    for (int i = 0; i < 1; i++)
                    {

                        resetScores(0);
                    }
                    scoreTableSlot = currCursor;
                    break;

                // Restores the saved volume, using 16 when it was 0 so that re-enabling sound is
                // audible.
                case 9:
                    optionValues[1] = savedVolume;
                    if (optionValues[1] == 0)
                        optionValues[1] = 16;
                    optionValues[0] = 1;
                    setVolume(optionValues[1]);
                    break;
            }
        }
        if (itemType == 3 && mode == 1 && showDialogItem(item))
        {

            switch (item)
            {

                case 11:
                    abortScroll = true;
                    itemsLoaded = false;
                    quitRequested = true;
                    break;

                case 10:
                    // Only a running game (state 2) is paused; the prior state is kept so it can
                    // be resumed.
                    if (gameMode == 2)
                    {

                        previousState = gameMode;
                        clearMessages();
                        gameMode = 4;
                    }
                    itemsLoaded = true;
                    abortScroll = true;
                    break;

                case 0:
                    continueGame = true;
                    playerScore = playerScores[currentPlayer];
                    itemsLoaded = true;
                    abortScroll = true;
                    break;

                // A new game resets level, slot, lives, score and all 8 slot values, and returns
                // at once.
                case 16:
                    continueGame = false;
                    playersInGame = playerCount;
                    currentPlayer = 0;
                    ballsLeft = 3;
                    extraBalls = 0;
                    for (int i = 0; i < 8; i++)
                        playerScores[i] = 0;
                    itemsLoaded = true;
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
        int currentProFile = screenStack[screenStackTop];
        short menuOffset = resourceTable[currentProFile + 329];
        menuType = resourceTable[menuOffset + 206];
        menuTitleLabel = resourceTable[206 + (menuOffset + 1)];
        menuItemsCount = 0;
        scrollTop = 0;
        int lien_size = getFontHeight(512);
        // Rows that fit in the text area; for example with a 20-pixel font, (240 - 32 - 28) / 20 =
        // 9 rows.
        visibleRows = (240 - (getFontHeight(512) + 4 + 8) -
                       (getFontHeight(0) + 4 + 4)) / lien_size;
        if (menuType == 0)
        {

            int visibleItemIndex = -1;
            // Entries of -1 are skipped, as are items whose flag is 2; the first item with flag 0
            // becomes the fallback selection.
            for (int i = 3; i < resourceTable[206 + (menuOffset + 2)] + 3; i++)
            {
                short itemId;
                if ((itemId = resourceTable[206 + (menuOffset + i)]) != -1 &&
                    resourceTable[354 + ((itemId << 2) + 2)] != 2)
                {
                    menuItems[menuItemsCount] = itemId;
                    if (visibleItemIndex == -1 && resourceTable[354 + ((itemId << 2) + 2)] == 0)
                        visibleItemIndex = menuItemsCount;
                    menuItemsCount++;
                }
            }
            // When the restored selection points at an item whose flag is not 0, it moves to the
            // first item with flag 0, if there is one.
            if (resourceTable[354 + ((menuItems[menuCursor] << 2) + 2)] != 0 && visibleItemIndex > -1)
                menuCursor = visibleItemIndex;
            return;
        }
        if (menuType == 1)
        {

            String tempStr = "";
            short type = resourceTable[206 + (menuOffset + 2)];
            short idx = resourceTable[206 + (menuOffset + 3)];
            switch (type)
            {

                case 1:
                    tempStr = labels[idx];
                    // Menu 3 gets an extra string appended after a blank line.
                    if (currentProFile == 3)

                        tempStr = tempStr + "\n\n" + labels[39];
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
            wrapText(512, tempStr, 316,
                            240 - (getFontHeight(512) + 4 + 8) -
                            (getFontHeight(0) + 4 + 4), false);
            textFirstLine = 0;
            menuItemsCount = 1;
            return;
        }
        if (menuType == 3)
        {

            maxPlayers = resourceTable[206 + (menuOffset + 2)];
            menuItems[menuItemsCount] = resourceTable[206 + (menuOffset + 4)];
            if (playerNames == null)
                playerNames = new String[8];
            nameCursor = -2;
            entryMode = 1;
            nameScrollTop = -2;
            nameVisibleRows = (240 - (getFontHeight(512) + 4 + 8) -
                                (getFontHeight(0) + 4 + 4)) / getFontHeight(512);
            loadBlock(0, 0, 51, null);
            loadBlock(0, 51, 11, null);

            byte nameCount = 0;
            byte[] record;
            // Stored captions replace the first entries; nameCount is a signed byte, and more than
            // 8 names overflow the 8-entry array, which the empty catch swallows, leaving the
            // stream fields set.
            if ((record = readRecord("mrgdefnames")) != null)
            {

                try
                {

                    saveInputBytes = new ByteArrayInputStream(record);
                    nameCount = (saveInput = new DataInputStream(saveInputBytes)).readByte();
                    for (int i = 0; i < nameCount; i++)
                        playerNames[i] = saveInput.readUTF();
                    saveInputBytes = null;
                    saveInput = null;
                }
                catch (Exception ex)
                {
                }
            }
            // fill the remaining entries with numbered default captions
            for (int i = nameCount; i < 8; i++)
                playerNames[i] = labels[30] + (i + 1);

            return;
        }
    }

    private static void pushMenu(int mnuid)
    {

        // Saves the selection of the current level so popMenu restores it; the stack holds 5
        // levels, and a sixth push overflows.
        if (screenStackTop >= 0)
            selectionStack[screenStackTop] = menuCursor;
        screenStackTop++;
        screenStack[screenStackTop] = mnuid;
        menuCursor = 0;
        loadCurrentMenu();
    }

    private static void popMenu()
    {

        // Popping the root makes screenStackTop -1 and the array access fails.
        screenStackTop--;
        menuCursor = selectionStack[screenStackTop];
        loadCurrentMenu();
    }

    private static int findOptionIndex(int menuId, int val)
    {

        int idx = -1;
        short offset = resourceTable[menuId + 329];
        // Returns the position of val among the menu's entries, or -1 if absent.
        for (int i = 0; i < resourceTable[206 + (offset + 2)]; i++)
        {
            if (resourceTable[206 + (offset + 3 + i)] == val)
            {
                idx = i;
                break;
            }
        }
        return idx;
    }

    private static void openGameLink()
    {

        if (platformLink(midlet.getAppProperty("X-Mrg-GMG-URL")))
            exitApp();
    }

    private static void drawArrows(boolean up, boolean down)
    {

        if (layoutBusy)
            return;
        // The shift binds after the subtraction: half of (1 + font height), e.g. font 19 gives
        // size 10.
        int size = 240 - (239 - getFontHeight(512)) >> 1;
        int yf = 240 - size;
        int sz2 = size;
        graphics.setColor(0);
        if (up)
            fillTriangle(160 - sz2, yf - 1, 160, yf - size - 1, sz2 + 160, yf - 1);
        if (down)
            fillTriangle(160 - sz2, yf + 1, 160, yf + size + 1, sz2 + 160, yf + 1);
        // The white triangle is drawn one pixel up and right of the black one, leaving a shadow.
        yf--;
        graphics.setColor(16777215);
        if (up)
            fillTriangle(161 - sz2, yf - 1, 161, yf - size - 1, sz2 + 161, yf - 1);
        if (down)
            fillTriangle(161 - sz2, yf + 1, 161, yf + size + 1, sz2 + 161, yf + 1);
    }

    private static void drawSoftkeyLabels(int left, int right)
    {

        // Odd frames skip drawing the softkey labels and arrows.
        if (layoutBusy)
            return;

        textShadowColor = 0;
        graphics.setColor(16777215);
        if (left != -1)
            drawText(512, labels[left], 5, 239 - getFontHeight(512),
                     Graphics.TOP | Graphics.LEFT);
        if (right != -1)
            drawText(512, labels[right], 315, 239 - getFontHeight(512),
                     Graphics.TOP | Graphics.RIGHT);
    }

    private static void paintScreen()
    {
        // Every frame starts from a full 320x240 clip, so a clip narrowed by the previous frame's
        // drawing cannot hide parts of this one.
        setClipRect(0, 0, 320, 240);

        // Paged text screen
        if(confirmOpen)
        {
            drawMenuFrame();

            int _menuY = getFontHeight(0) + 4 + 4;
            graphics.setColor(0xFFFFFF);

            // confirmTextPage is the page index, so the first line shown is page times lines per page.
            // For example, page 2 with 10 lines per page starts at line 20.
            drawItemList(512, 2, _menuY, confirmTextPage * linesPerPage);

            boolean _canScrollUp = false;
            if(confirmTextPage > 0)
            {
                _canScrollUp = true;
            }
            boolean _canScrollDown = false;
            // The last page has index textPageCount - 1. Down scrolling is offered only before it.
            if(confirmTextPage < textPageCount - 1)
            {
                _canScrollDown = true;
            }

            drawArrows(_canScrollUp, _canScrollDown);

            drawSoftkeyLabels(1, 2);
            return;
        }

        if(inIntro)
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
                introStartTime = smoothedTime;
            }
            else
            {
                int _animNow = smoothedTime - introStartTime;
                // The outro is timed from tick 6024, which is where the intro part ends. Negative
                // values mean the intro is still running.
                int _outroNow = _animNow - 6024;

                // After 9024 outro ticks the sequence ends. Turning off drawBackground makes any
                // frame drawn after this a plain fill.
                if(_outroNow >= 9024)
                {
                    drawBackground = false;
                    instance.keyPressed(resourceTable[35] - 50);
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
                            // This is a parabolic exit. px reaches 300 after 500 ticks, so _logoY =
                            // 90 - 90000/240 = -285, which is above the screen.
                            _logoY = 90 - _pxPlayerG * _pxPlayerG / 240;
                            // The title moves from +24 to -456, off the left edge.
                            _swayOffsetXG = 24 - (_animNow - 5200) * 480 / 500;
                        }
                        _titleX = _swayOffsetXG + 160;
                    }

                    if(_animNow >= 500 && _animNow < 6000)
                    {
                        drawImage(2, 156, _logoY, 3, 0);
                        if(_animNow < 3800)
                        {
                            drawImage(3, _logoX, _titleY + 67, 17, 0);
                        }
                        if(_animNow > 3500)
                        {
                            drawImage(4, _titleX, 159, 17, 0);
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

                        if(!bonusActive)
                        {
                            // White flash on the first frame of this phase.
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(0, 0, 320, 240);
                            bonusActive = true;
                        }
                        else
                        {
                            drawImage(1, 139, _loadTextY, 20, 0);
                            drawImage(0, 146, _loadFromY, 3, 0);
                        }
                    }
                }
            }

            drawSoftkeyLabels(36, -1);
            return;
        }

        idle = true;

        // HUD
        drawMenuFrame();

        // Item Lists
        int _menuY = getFontHeight(0) + 4 + 4;
        int _selected = -1;
        boolean _canScrollUp = false;
        boolean _canScrollDown = false;
        // The right soft key shows label 5 while screenStackTop is positive. Otherwise it shows 8 or 7,
        // depending on gameLoaded.
        int _rightSoftLabel = screenStackTop > 0 ? 5 : (gameLoaded ? 8 : 7);

        switch(menuType)
        {
        case 0:
        {
            // Only rows from the first visible item onward are drawn, at most visibleRows of them.
            for(int _i = scrollTop; _i < menuItemsCount && (_i - scrollTop) < visibleRows; _i++)
            {
                // Each menu entry uses 4 shorts at resourceTable[354 + id*4]: type, parameter, state and
                // label index.
                int _itemBase = menuItems[_i] << 2;
                int _type = resourceTable[_itemBase + 354];
                int _param = resourceTable[354 + (_itemBase + 1)];
                int _state = resourceTable[354 + (_itemBase + 2)];
                int _str = resourceTable[354 + (_itemBase + 3)];
                String _itemName = labels[_str];

                int _midX = 160;
                int _textColor = 0xFFFFFF;

                // Type 4 entries are on/off toggles that read optionValues[param]. A value of 1
                // appends label 9, and anything else appends label 10.
                if(_type == 4)
                {
                    _itemName = _itemName + " : ";
                    if(optionValues[_param] == 1)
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
                        // A parameter of 0 stands for the music volume in optionValues[1]. This
                        // matches adjustVolume type 0.
                        drawVolumeBar(_labelCenterX, _menuY, _barWidth, getFontHeight(512), optionValues[1]);
                    }
                    else
                    {
                        drawVolumeBar(_labelCenterX, _menuY, _barWidth, getFontHeight(512), optionValues[_param]);
                    }
                }

                // State 1 draws the row grey and never highlights it, even under the cursor.
                if(_state == 1)
                {
                    _textColor = 0xBBBBBB;
                }
                else if(_i == menuCursor)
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
                            if(optionValues[1] != 0)
                            {
                                _songLoop = 1;
                            }
                            // The left soft label is 9 when the value is zero and 10 otherwise.
                            _selected = _songLoop + 9;
                        }
                        else
                        {
                            int _songLoop = 0;
                            if(optionValues[_param] != 0)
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
                textShadowColor = 0;
                graphics.setColor(_textColor);
                drawText(512, _itemName, _midX, _menuY, Graphics.TOP | Graphics.HCENTER);

                if((_type == 5 || _type == 6) && _i == menuCursor)
                {
                    // _itemBase is already a multiple of 4, so this index is the same label index
                    // read above.
                    int _labelWidth = measureText(512, labels[resourceTable[354 + ((_itemBase >> 2 << 2) + 3)]] + (_type == 5 ? " : " : ""));
                    int _barWidth2 = _type == 5 ? 80 : 0x1;
                    int _boxWidth = _labelWidth + _barWidth2 + 2 + 5;

                    if(!layoutBusy)
                    {
                        int _selY1 = _menuY + (getFontHeight(512) >> 1);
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

                        // Markers that had to be clamped are drawn only on frames where blinkOn
                        // is set, so they flash.
                        if(!_clamped || blinkOn)
                        {
                            graphics.setColor(0xFFFFFF);
                            fillTriangle(_leftX - 1, _selY1 - _previewMarkerSize1, _leftX - _previewMarkerSize1Cap, _selY1, _leftX - 1, _selY1 + _previewMarkerSize1);
                            fillTriangle(_rightX + 1, _selY1 - _previewMarkerSize1, _rightX + _previewMarkerSize1Cap, _selY1, _rightX + 1, _selY1 + _previewMarkerSize1);
                        }
                    }
                }

                _menuY += getFontHeight(512);
            }

            if(scrollTop > 0)
            {
                _canScrollUp = true;
            }
            // Down scrolling is possible while some items still lie below the last visible row.
            if(scrollTop < menuItemsCount - visibleRows)
            {
                _canScrollDown = true;
            }
            drawArrows(_canScrollUp, _canScrollDown);
            drawSoftkeyLabels(_selected, _rightSoftLabel);
            return;
        }
        case 1:
        {
            graphics.setColor(0xFFFFFF);

            drawItemList(512, 2, getFontHeight(0) + 4 + 4, textFirstLine);

            if(textFirstLine > 0)
            {
                _canScrollUp = true;
            }
            if(textFirstLine < maxScroll)
            {
                _canScrollDown = true;
            }
            drawArrows(_canScrollUp, _canScrollDown);
            drawSoftkeyLabels(-1, _rightSoftLabel);
        }
        break;
        case 3:
        {
            _menuY = getFontHeight(0) + 4 + 4;

            int _n = nameScrollTop;
            // Negative nameScrollTop values make room for fixed rows above the list. At -2 the first
            // menu label is shown, and at -1 or below the count line is shown as well.
            if(nameScrollTop == -2)
            {
                // Use a highlighted tint when the first option is focused.
                if(nameCursor == -2)
                {
                    graphics.setColor(0xFA77FF);
                }
                else
                {
                    graphics.setColor(0xFFFFFF);
                }
                drawText(512, labels[resourceTable[354 + ((menuItems[0] << 2) + 3)]], 160, _menuY, Graphics.TOP | Graphics.HCENTER);
                _menuY += getFontHeight(512);
                _n++;
            }

            if(nameScrollTop <= -1)
            {
                if(nameCursor == -1)
                {
                    graphics.setColor(0xFA77FF);
                }
                else
                {
                    graphics.setColor(0xFFFFFF);
                }
                drawText(512, replacePlaceholder(labels[45], playerCount + "", 1), 160, _menuY, Graphics.TOP | Graphics.HCENTER);
                _menuY += getFontHeight(512);
                _n++;
            }

            // Each fixed row drawn moves _n forward, but list indices start at 0.
            if(_n < 0)
            {
                _n = 0;
            }
            int _lastEntry = nameScrollTop + nameVisibleRows;
            // The loop stops before the area reserved for the soft-key bar at the bottom, whatever
            // the row count.
            for(int _i2 = _n; _i2 < maxPlayers && _i2 < _lastEntry && _menuY < 240 - (getFontHeight(512) + 4 + 8); _menuY += getFontHeight(512), _i2++)
            {
                String _text;
                // Slots at or beyond playerCount have no name and show dashes. The slot being edited
                // (entryMode 2) gets an underscore cursor.
                if(_i2 < playerCount)
                {
                    _text = playerNames[_i2];
                }
                else
                {
                    _text = null;
                }

                if(entryMode == 2 && _i2 == nameCursor)
                {
                    _text = _text + '_';
                }
                else if(_text == null)
                {
                    _text = "--------";
                }

                if(_i2 == nameCursor)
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
                if(nameCursor == -2)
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
            drawSoftkeyLabels(_side, _rightSoftLabel);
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
                if(optionValues[1] > 0)
                {
                    optionValues[1] = 0;
                }
                else
                {
                    optionValues[1] = 0x40;
                }
            }
            else if(dir > 0)
            {
                // The volume moves in steps of 8 within 0..64 and wraps at both ends. The byte
                // cannot overflow, since the largest value reached is 72.
                optionValues[1] += 8;
                if(optionValues[1] > 0x40)
                {
                    optionValues[1] = 0;
                }
            }
            else
            {
                optionValues[1] -= 8;
                if(optionValues[1] < 0)
                {
                    optionValues[1] = 0x40;
                }
            }

            // optionValues[0] mirrors whether the volume is non-zero.
            if(optionValues[1] == 0)
            {
                optionValues[0] = 0;
            }
            else
            {
                optionValues[0] = 1;
            }

            setVolume(optionValues[1]);
            return;
        }
    }

    private static void drawVolumeBar(int x, int y, int w, int h, int volume)
    {
        // The step uses 8 fraction bits and is truncated to whole pixels. For example, w = 80
        // gives bars 10 pixels apart and 9 pixels wide.
        int _step = (w << 8) / 8;
        int _step3 = _step >> 8;
        int _maxShown = 8;

        for(int _step2 = 0; _step2 < _maxShown; _step2++)
        {
            // volume * 8 / 64 is the number of lit bars. For example, 64 lights all 8, and 24 lights 3.
            if(volume << 3 >> 6 > _step2)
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
        if(highScores == null)
        {
            highScores = new int[50];
            highScoreNames = new String[20];
        }

        scoreTableSlot = slotID;

        // Each score table has its own record, named "420" followed by the slot number.
        byte[] _data = readRecord(new StringBuffer("420").append(scoreTableSlot).toString());
        if(_data != null)
        {
            try
            {
                saveInputBytes = new ByteArrayInputStream(_data);
                saveInput = new DataInputStream(saveInputBytes);

                // The read order must match saveScores exactly: 50 ints, then 20 UTF strings.
                for(int _i = 0; _i < highScores.length; _i++)
                {
                    highScores[_i] = saveInput.readInt();
                }

                for(int _i = 0; _i < highScoreNames.length; _i++)
                {
                    highScoreNames[_i] = saveInput.readUTF();
                }

                saveInputBytes = null;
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
        if(scoreTableSlot < 0)
        {
            return false;
        }

        boolean _IOState = false;

        try
        {
            save = new ByteArrayOutputStream();
            saveOutput = new DataOutputStream(save);

            for(int _i = 0; _i < highScores.length; _i++)
            {
                saveOutput.writeInt(highScores[_i]);
            }

            for(int _i = 0; _i < highScoreNames.length; _i++)
            {
                saveOutput.writeUTF(highScoreNames[_i]);
            }

            byte[] _data = save.toByteArray();

            // Reset cached buffers to allow GC after serialization.
            save = null;
            saveOutput = null;

            return writeRecord(new StringBuffer("420").append(scoreTableSlot).toString(), _data);
        }
        catch (Exception _ex)
        {
        }

        return _IOState;
    }

    private static void resetScores(int slotID)
    {
        if(highScores == null)
        {
            highScores = new int[50];
            highScoreNames = new String[20];
        }

        scoreTableSlot = slotID;

        // Only the first 10 name slots are player names. Slots 10..19 hold extra strings, reset to
        // empty.
        for(int _i = 0; _i < 10; _i++)
        {
            // Layout: [0..9] score, [10..19] rank, [20..29] -1,
            // [30..39] timestamp (seconds), [40..49] flag.
            highScores[_i + 10] = _i + 1;
            // Default scores decrease from rank 1 (4000000) to rank 10 (25000).
            highScores[_i] = _i == 0 ? 4000000 : _i == 1 ? 2500000 : _i == 2 ? 1750000 : _i == 3 ? 1000000 : _i == 4 ? 750000 : _i == 5 ? 500000 : _i == 6 ? 250000 : _i == 7 ? 150000 : _i == 8 ? 75000 : 25000;
            highScores[_i + 20] = -1;

            highScoreNames[_i] = "Mr.G";
            highScores[_i + 40] = 0;
            highScores[_i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[_i + 10] = "";
        }

        saveScores();
    }

    private static String getScoreTable(int scoreID)
    {
        // The table is reloaded only when a different slot is requested, because a single table is
        // cached.
        if(scoreTableSlot != scoreID)
        {
            loadScores(scoreID);
        }

        StringBuffer _strTable = new StringBuffer();
        for(int _i = 0; _i < 10; _i++)
        {
            // Char 20 starts a row that wrapText switches to alignment 20. Char 21 then
            // splits the row into a title (rank and name) and a value (score).
            _strTable.append((char)20);
            _strTable.append(highScores[_i + 10]);
            _strTable.append((char)32);
            _strTable.append(highScoreNames[_i]);
            _strTable.append((char)21);
            _strTable.append(highScores[_i]);
        }

        return _strTable.toString();
    }

    /**
     * This lays out text into at most 100 lines in lineTexts, lineValues and lineAnchors, and
     * computes page and scroll limits. Control chars 20, 21 and 22 set alignment or split
     * two-column rows. Char 24 marks a block whose lines get backfilled values in lineMarks.
     */
    private static void wrapText(int font, String text, int maxW, int maxH, boolean isNewText)
    {
        if(isNewText)
        {
            layoutFont = font;
            layoutText = text;
            layoutWidth = maxW;
            layoutHeight = maxH;
        }

        int start = 0;
        int lineStart = -1;
        // Keep the most recent space index so we can wrap at word
        // boundaries when the line becomes too wide.
        int lastSpace = -1;
        int align = 17;

        for(int i = 0; i < 100; i++)
        {
            lineTexts[i] = null;
            lineValues[i] = null;
        }

        // Hint to free older buffers before rebuilding the layout.
        System.gc();

        // maxW = The maximum width of each line of text
        cellWidth = maxW;

        // maxH = Max height of text item display board
        linesPerPage = maxH / getFontHeight(font);
        if(linesPerPage < 1)
        {
            linesPerPage = 1;
        }

        lineCount = 0;
        String _title = null;
        int _vS = -1;
        int newLine = 0;

        for(int i = 0; i < 100; i++)
        {
            lineMarks[i] = -1;
        }

        int _endC = 0;
        int _vE = 0;
        int _vSV = -1;

        // Time of the last yield to the screen
        int _startTime = (int)System.currentTimeMillis();
        itemsLoaded = false;
        for(; start < text.length(); start++)
        {
            // Keep the screen updated during long layouts.
            if((!gameLoaded || !inGame && gameLoaded) && (int)(System.currentTimeMillis() - _startTime) > 250)
            {
                layoutBusy = true;
                showLoadingScreen();
                _startTime = (int)System.currentTimeMillis();
            }

            boolean isEndingAvailable = true;
            boolean moveBackLineEnd = false;
            int lastEnd = start;
            int pendingAlign = -1;
            char ch = text.charAt(start);

            if(ch == '\n')
            {
                // At a newline, the lines of the marked block that started at _vSV are given the
                // current marker count.
                if(_vSV != -1 && _vE != 0)
                {
                    _vE--;
                    for(; _vE > 0; _vE--)
                    {
                        lineMarks[_vSV + (_vE - 1)] = _endC;
                    }
                }

                _vE = 0;
                _vSV = -1;
            }
            else if(ch == '\u0014')
            {
                pendingAlign = 20;
            }
            else if(ch == '\u0016')
            {
                pendingAlign = 17;
            }
            else if(ch == '\u0015')
            {
                // Inside a row aligned with 20, the first char 21 splits the row: the text before
                // it becomes the title, and it is treated as a space.
                if(align == 20 && _vS < 0)
                {
                    _title = text.substring(lineStart + 1, start);
                    _vS = start;
                    isEndingAvailable = false;
                    ch = ' ';
                }
                else
                {
                    pendingAlign = 24;
                }
            }
            else
            {
                newLine = 1;
                isEndingAvailable = false;
            }

            // A control code before any text only changes the alignment.
            if(newLine == 0 && pendingAlign != -1)
            {
                align = pendingAlign;
                isEndingAvailable = false;
                pendingAlign = -1;
                lineStart++;
            }
            // Wrap once the line becomes wider than maxW
            else if(!isEndingAvailable && measureText(font, text.substring(lineStart + 1, start + 1)) >= cellWidth)
            {
                isEndingAvailable = true;

                // If there is <end> tag found, the text will split
                if(_vS >= 0)
                {
                    lastEnd = _vS;
                    _vS = -1;
                    pendingAlign = 24;
                }
                // Else, check the index of next nearest space
                else if(lastSpace != -1)
                {
                    lastEnd = lastSpace;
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
                lastSpace = start;
            }

            // The final char closes the last line even if it is short.
            if(!isEndingAvailable && start == text.length() - 1)
            {
                isEndingAvailable = true;
                lastEnd = text.length();
            }

            if(isEndingAvailable)
            {
                if(_vS >= 0)
                {
                    lineTexts[lineCount] = _title;
                    lineValues[lineCount] = text.substring(_vS + 1, lastEnd);
                    // -65535 flags a two-column row, with the title in lineTexts and the value in
                    // lineValues.
                    lineAnchors[lineCount] = -65535;
                    _vS = -1;
                }
                else
                {
                    lineTexts[lineCount] = text.substring(lineStart + 1, lastEnd);
                    lineAnchors[lineCount] = align;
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
                int _sliceSrc = lineTexts[lineCount].indexOf(24);
                if(_sliceSrc != -1)
                {
                    _endC++;
                    lineTexts[lineCount] = lineTexts[lineCount].substring(0, _sliceSrc) + lineTexts[lineCount].substring(_sliceSrc + 1);
                    _vSV = lineCount;
                    // The decrement cancels the increment below, so the next line overwrites this
                    // slot. This is done after the marker is stripped.
                    lineCount--;
                }

                _vE++;
                lineCount++;
                lastSpace = -1;
                newLine = 0;

                // Apply an alignment code that ended the line.
                if(pendingAlign != -1)
                {
                    align = pendingAlign;
                }

                // Set maxLineWidth
                int _va = measureText(font, lineTexts[lineCount - 1]);
                if(_va > maxLineWidth)
                {
                    maxLineWidth = _va;
                }
            }
        }

        // The page count is the ceiling of lines / lines per page. For example, 23 lines at 10 per
        // page gives 3 pages. No lines gives 0 pages.
        textPageCount = 0;
        while(textPageCount * linesPerPage < lineCount)
        {
            textPageCount++;
        }

        // This is negative when everything fits on one page. Scrolling down then stays disabled,
        // because textFirstLine and rankingFirstLine are never below it.
        maxScroll = lineCount - linesPerPage;
        itemsLoaded = true;

        layoutBusy = false;
        System.gc();
    }

    /**
     * Adds the score, then awards at most one milestone while extraBalls is below 1; the
     * milestone thresholds are multiples of 2,000,000.
     */
    private static void awardPoints(int amount) {
        // Add score and check milestone
        if (!tilted) {
            addScore(amount);
            // playerScore is compared only after addScore has run, so the amount just added can cross
            // the threshold.
            if (playerScore >= 2000000 * bonusCounter[0] && extraBalls < 1) {
                extraBalls++;
                int threshold;
                // This steps bonusCounter[0] past every threshold already reached, so a large jump
                // awards once rather than once per step. For example, playerScore 4,500,000 with
                // counter 1 ends at counter 3 and threshold 6,000,000.
                do {
                    bonusCounter[0]++;
                    threshold = bonusCounter[0] * 2000000;
                } while (playerScore >= threshold);
                // The message shows the next threshold to reach, not the one just crossed.
                queueMessageTimed(replacePlaceholder(labels[94], "" + threshold, 1), 1850, 0, 0);
            }
        }
    }

    /**
     * Handles a tap on cell idx and its paired cell partnerIdx. Sound 25 is the default, and it is
     * changed when a chain bonus or a new cell is hit.
     */
    private static void hitRollover(int idx, int partnerIdx) {
        // Check chain reaction timing
        int sound = 25;
        int effectColor = 100;
        // A chain is open for 7500 ms after skillShotStartTime, and -1 means no chain is open. Any tap
        // inside the window closes the chain, whether it succeeds or not.
        if (clockNow - skillShotStartTime < 7500 && skillShotStartTime != -1 && !tilted) {
            if (84 + skillShotLane == idx && (cellFlags[idx] & 2) == 2) {
                bonusCounter[1]++;
                // The reward grows with each chain completed: the third chain scores 30,000.
                awardPoints(bonusCounter[1] * 10000);
                queueMessageTimed(labels[100], 1850, -1, 0);
                sound = 7;
                effectColor = 200;
                fillRowMode(3, 2, 0, 500, 0);
                fillRowMode(0, 2, 0, 500, 0);
                startFlash(clockNow, 500, 125, 1);
            } else if (skillShotStartTime != -1 && idx != 84 + skillShotLane) {
                turnLampOff(84 + skillShotLane);
                turnLampOff(125 + skillShotLane);
            }
            skillShotStartTime = -1;
        }

        if (cellFlags[idx] == 0 && !tilted) {
            awardPoints(500);
            startLampAnimation(idx, 0, 500, true);
            startLampAnimation(partnerIdx, 0, 500, true);
            sound = 24;
            effectColor = 150;

            // Once row 3 is full, row 5 is advanced one step, and its count picks both the shown
            // number and the delay.
            if (isFull(3, 3)) {
                awardPoints(1000);

                if (!isFull(5, 3)) {
                    lightNextLamp(5);
                    applyPattern(19, digitPatterns[countState(5, 1) + 1]);
                }
                int time = countState(5, 1);

                sound = 6;
                int delay;
                String msg;
                if (!isFull(5, 3)) {
                    // The shown number is one-based, so it reads countState + 1.
                    msg = replacePlaceholder(labels[111], "" + (countState(5, 1) + 1), 1);
                    queueMessageTimed(msg, 1850, 0, 0);
                    if (bonusType != 3) {
                        fillRowMode(17, 8, 1, 0, 0);
                        fillRowMode(18, 8, 1, 0, 0);
                    }
                    // The delay grows by 100 ms per step: a count of 2 gives 950 ms.
                    delay = 750 + time * 100;
                } else {
                    awardPoints(1000);
                    msg = labels[112];
                    queueMessageTimed(msg, 1850, 0, 0);
                    fillRow(5, 12, 1);
                    if (bonusType != 3) {
                        fillRowMode(17, 8, 1, 0, 0);
                        fillRowMode(18, 8, 1, 0, 0);
                    }
                    fillRowMode(24, 12, 1, 0, 0);
                    fillRowMode(27, 12, 1, 0, 0);
                    fillRowMode(25, 13, 1, 0, 0);
                    fillRowMode(28, 13, 1, 0, 0);
                    fillRowMode(26, 14, 1, 0, 0);
                    fillRowMode(29, 14, 1, 0, 0);
                    delay = 3000;
                }
                // Rows 3 and 0 are reset after the delay, in both branches.
                fillRowMode(3, 0, 0, delay, 0);
                fillRowMode(0, 0, 0, delay, 0);
            }
        }

        if (!tilted && sound >= 0) {
            playSound(sound, effectColor, 1);
        }
    }

    /**
     * Only acts while bonusType is -1. Cell idx is paired with idx + 47, so cell 81 pairs with
     * cell 128.
     */
    private static void hitDropTarget(int idx) {
        int sound = -1;

        if (cellFlags[idx] == 0 && bonusType == -1 && !tilted) {
            awardPoints(1250);
            startLampAnimation(idx, 0, 500, true);
            startLampAnimation(idx - 81 + 128, 0, 500, true);
            sound = 23;

            if (isFull(23, 3)) {
                awardPoints(2000);
                fillRowMode(23, 0, 0, 1000, 1);
                fillRowMode(2, 0, 0, 1000, 1);
                // (1 << 22) - 1 is 4,194,303, the value passed to rows 13 to 16.
                animateNextLampChecked(13, 0, (1 << 22) - 1, true, false);
                animateNextLampChecked(14, 0, (1 << 22) - 1, true, false);
                animateNextLampChecked(15, 0, (1 << 22) - 1, true, false);
                animateNextLampChecked(16, 0, (1 << 22) - 1, true, false);
                clearTargetBank();

                queueMessageTimed(labels[105], 1850, -1, 0);
                stopMusic();
                sound = 35;
            } else {
                // Shows how many cells remain, which is 3 minus the current count of row 23.
                queueMessageTimed(replacePlaceholder(labels[110], "" + (3 - countState(23, 3)), 1), 1850, -1, 0);
            }
        }

        if (!tilted && sound >= 0) {
            playSound(sound, 150, 1);
        }
    }

    /**
     * Advances the given round. The sound stays at 20 unless the round becomes full, in which case
     * it is 15.
     */
    private static void hitBumper(int round) {
        int before = multiplier;
        int slot = 20;
        boolean didSomething = false;

        if (!isFull(round, 2)) {
            lightNextLamp(round);

            if (bonusType == 2) {
                if (round == 9) {
                    // digitPatterns is indexed from 8 downward as the count of the row rises.
                    applyPatternMode(20, digitPatterns[8 - countState(9, 3)], 4, 1000, 1);
                } else if (round == 11) {
                    applyPatternMode(21, digitPatterns[8 - countState(11, 3)], 4, 1000, 1);
                } else if (round == 10) {
                    applyPatternMode(22, digitPatterns[8 - countState(10, 3)], 4, 1000, 1);
                }
            }

            // On the main track a full round raises the multiplier. On track 2 it shows a hint
            // instead, and on other tracks the row is reset after 500 ms.
            if (isFull(round, 1)) {
                if (bonusType == -1) {
                    fillRow(round, 12, 1);
                    indicatorDelay = 30999;
                    multiplier++;
                    queueMessageTimed(replacePlaceholder(labels[104], "" + multiplier, 1), 1850, 0, 0);
                    didSomething = true;
                } else if (bonusType == 2) {
                    fillRow(round, 12, 1);
                    showTimerHint();
                    didSomething = true;
                } else {
                    fillRowMode(round, 0, 0, 500, 1);
                }
                slot = 15;
                startFlash(clockNow, 200, 100, 1);
            } else {
                slot = 20;
            }
        }

        // This runs even when the round was already full, and it scales with the multiplier: a
        // multiplier of 4 adds 500.
        awardPoints(multiplier * 125);
        addEndBonus(multiplier * 125);

        // The fallback message appears only when nothing was gained this call.
        if (multiplier == before && !didSomething) {
            queueMessageTimed(replacePlaceholder(labels[83], "" + ballBonus, 1), 1850, -1, 0);
        }

        // The stage ends on track 2 only once rows 9, 10 and 11 are all full.
        if (isFull(9, 2) && isFull(10, 2) && isFull(11, 2) && bonusType == 2) {
            restoreRow(9, savedFirst);
            restoreRow(10, savedSecond);
            restoreRow(11, savedThird);
            endBonus(true);
        }

        if (!tilted && slot >= 0) {
            playSound(slot, 130, 1);
        }
    }

    /**
     * An item of -1 fills the slot instead of drawing a pattern.
     */
    private static void restoreRow(int row, int pattern) {
        if (pattern == -1) {
            fillRow(row, 12, 1);
        } else {
            applyPattern(row, pattern);
        }
    }

    private static void hitLockTarget(int idx) {
        int sound = -1;

        // Only acts on the main track while row 4 is not yet full. The full check below is
        // repeated because the lamp animation started here can complete the row.
        if (!isFull(4, 3) && bonusType == -1 && !tilted) {
            if (cellFlags[idx] == 0) {
                awardPoints(500);
                startLampAnimation(idx, 0, 750, true);

                if (!isFull(4, 3)) {
                    queueMessageTimed(replacePlaceholder(labels[123], "" + countState(4, 0), 1), 1850, 0, 0);
                }
                sound = 23;
            }

            if (isFull(4, 3)) {
                awardPoints(1000);
                fillRow(4, 11, -1);
                startLampAnimation(20, 8, (1 << 22) - 1, true);

                // Only the first unset of cells 111, 112 and 113 picks the message shown.
                if (cellFlags[111] == 0) {
                    sound = 14;
                    queueMessageTimed(labels[126], 1850, -1, 0);
                } else if (cellFlags[112] == 0) {
                    sound = 14;
                    queueMessageTimed(labels[127], 1850, -1, 0);
                } else if (cellFlags[113] == 0) {
                    sound = 14;
                    queueMessageTimed(labels[128], 1850, -1, 0);
                }
            }
        }

        if (!tilted && sound >= 0) {
            playSound(sound, 160, 1);
        }
    }

    /**
     * Returns false, and changes nothing, if the cell is already set or the game is over. Cell 110
     * is handled as the second side and every other index as the first.
     */
    private static boolean tryLightGate(int idx) {
        boolean lit = false;

        if (cellFlags[idx] == 0 && !tilted) {
            startLampAnimation(idx, 0, 750, true);

            if (idx == 110) {
                startLampAnimation(18, 0, 750, true);
                turnLampOn(16);
                turnLampOff(15);
                disableEdges(1, 2);
                enableEdges(1, 1);
                rightGateArmed = true;
                queueMessageTimed(labels[122], 1850, 3, 0);
            } else {
                startLampAnimation(17, 0, 750, true);
                turnLampOn(14);
                turnLampOff(13);
                disableEdges(0, 2);
                enableEdges(0, 1);
                leftGateArmed = true;
                queueMessageTimed(labels[121], 1850, 3, 0);
            }

            awardPoints(750);

            if (!tilted) {
                playSound(4, 140, 1);
            }
            lit = true;
        }

        return lit;
    }

    /**
     * Draws only the last three decimal digits. For example, 1234 draws 2, 3 and 4, and the
     * thousands digit is dropped.
     */
    private static void showLampDigits(int value) {
        applyPattern(22, digitPatterns[value % 10]);
        int remainder = value / 10;
        applyPattern(21, digitPatterns[remainder % 10]);
        remainder /= 10;
        applyPattern(20, digitPatterns[remainder % 10]);
    }

    /**
     * ids stores each pair as two entries, at 2 * pair and 2 * pair + 1.
     */
    private static void lightRowBits(int row, int bits) {
        short first = lampRows[row << 1];
        short second = lampRows[(row << 1) + 1];
        int dir;
        int pos;

        if (first < second) {
            dir = 1;
            pos = first;
        } else {
            dir = 1;
            pos = second;
        }

        // Bits are read from the highest one down, one per cell along the row
        int mask = getLength(row) - 1;

        // For a length of 4 and bits 1010 in binary, the first and third cells are revealed. Cells
        // that are already set are skipped.
        for (int i = 0; i < getLength(row); i++) {
            if ((bits >> mask & 1) == 1 && cellFlags[pos] == 0) {
                startLampAnimation(pos, 0, 1000, true);
            }
            mask--;
            pos += dir;
        }

        // The stage result is shown only when rows 20, 21 and 22 are all full; otherwise the timer
        // hint is shown.
        if (isFull(20, 3) && isFull(21, 3) && isFull(22, 3)) {
            endBonus(true);
        } else {
            showTimerHint();
        }
    }

    private static void resetGates() {
        leftGateArmed = false;
        rightGateArmed = false;
        enableEdges(0, 2);
        disableEdges(0, 1);
        enableEdges(1, 2);
        disableEdges(1, 1);
        turnLampOff(109);
        turnLampOff(110);
        turnLampOff(17);
        turnLampOff(18);
        turnLampOff(16);
        turnLampOn(15);
        turnLampOff(14);
        turnLampOn(13);
    }

    /**
     * The flag is cleared before the reset runs, so the boss reset happens once per defeat.
     */
    private static void refreshHud() {
        if (bonusActive) {
            bonusActive = false;
            clearMessages();
            resetGates();
            setRow(31, 0);
            applyPattern(19, digitPatterns[1]);
            setRow(9, 0);
            setRow(10, 0);
            setRow(11, 0);
        }

        setRow(6, 0);
        setRow(1, 0);
        startFlash(clockNow, 1500, 100, 0);
    }

    private static void refreshCellStates() {
        setRow(7, 0);
        setRow(8, 0);
        setRow(3, 0);
        setRow(0, 0);
        setRow(17, 0);
        setRow(18, 0);
        setRow(24, 0);
        setRow(27, 0);
        setRow(25, 0);
        setRow(26, 0);
        setRow(28, 0);
        setRow(29, 0);
        setRow(23, 0);
        setRow(4, 0);
        turnLampOff(20);
        turnLampOff(19);

        // Only the cells from 90 to 101 that have bit 2 set are turned off.
        for (int i = 90; i <= 101; i++) {
            if ((cellFlags[i] & 2) == 2) {
                turnLampOff(i);
            }
        }
    }

    /**
     * Shown only when no other message is queued. The seconds are truncated, so 2999 ms shows as
     * 2.
     */
    private static void showTimeLeft(int millis, int style) {
        if (isMessageQueueEmpty()) {
            queueMessageTimed(replacePlaceholder(labels[114], "" + millis / 1000, 1), 1000, style, 0);
        }
    }

    private static void renderIndicator(byte[] pattern) {
        // Steps through the pattern every 100 ms. For example, clockNow 2350 with a length of 8
        // gives an index of 7.
        int index = (clockNow / 100) % pattern.length;
        int value = pattern[index];
        setRow(20, 0);
        setRow(21, 0);
        setRow(22, 0);
        // The slot released is 163 plus the pattern value.
        turnLampOn(165 + value - 2);
    }

    private static void updateEvents(int elapsed) {
        if (gameMode == 1500) {
            int messageTime = 1850;
            int idle = 1;
            // halfWidth is derived once per call from the sweep range and is only used by the idle
            // sweep below.
            int halfWidth = shapeCount / 48;
            attractElapsed += elapsed;
            setLayers(false, true);
            // The attract show runs through 16 phases of 7400 ms each
            if (attractElapsed / 7400 % 16 == 0 && isMessageQueueEmpty()) {
                String text = new StringBuffer().append(labels[33]).append(' ').append(labels[34]).append('\n')
                        .append(replacePlaceholder(labels[101], new StringBuffer().append(skillShotLane + 1).toString(), 1)).toString();
                queueMessageTimed(text, 1850, 0, 0);
                startLampAnimation(84 + skillShotLane, 0, 4194303, false);
                startLampAnimation(125 + skillShotLane, 0, 4194303, false);
            }
            // Phase 0 triggers every actor group at once with a fixed 14800 ms duration, which is
            // two phases. The other phases each start one group in pairs (2-3, 5-6, 8-9, 11-12,
            // 14-15).
            if (attractElapsed / 7400 % 16 == 0 || attractElapsed / 7400 % 16 == 2 || attractElapsed / 7400 % 16 == 3) {
                // A group starts only when its actor's property 3 is zero. This keeps a group that
                // is already running from being restarted on every frame of its phase.
                if (countState(5, 3) == 0) {
                    if (attractElapsed / 7400 % 16 != 0) {
                        messageTime = 1850 + queueMessageTimed(labels[99], 1850, -1, 0);
                    } else {
                        messageTime = 14800;
                    }
                    fillRowMode(5, 12, 1, messageTime, 0);
                    fillRowMode(3, 0, 0, messageTime, 0);
                    fillRowMode(0, 0, 0, messageTime, 0);
                }
                applyPattern(19, digitPatterns[1 + attractElapsed / 150 % 8]);
                idle = 0;
                bonusActive = true;
            }
            if (attractElapsed / 7400 % 16 == 0 || attractElapsed / 7400 % 16 == 5 || attractElapsed / 7400 % 16 == 6) {
                if (countState(9, 3) == 0) {
                    if (attractElapsed / 7400 % 16 != 0) {
                        // messageTime accumulates the message durations returned by queueMessageTimed,
                        // so later groups in the same call run longer when several messages queue
                        // up.
                        messageTime += queueMessageTimed(labels[98], 1850, -1, 0);
                    } else {
                        messageTime = 14800;
                    }
                    fillRowMode(9, 12, 1, messageTime, 0);
                    fillRowMode(10, 12, 1, messageTime, 0);
                    fillRowMode(11, 12, 1, messageTime, 0);
                }
                idle = 0;
                bonusActive = true;
            }
            if (attractElapsed / 7400 % 16 == 0 || attractElapsed / 7400 % 16 == 8 || attractElapsed / 7400 % 16 == 9) {
                if (countState(23, 3) == 0) {
                    if (attractElapsed / 7400 % 16 != 0) {
                        messageTime += queueMessageTimed(labels[97], 1850, -1, 0);
                    } else {
                        messageTime = 14800;
                    }
                    fillRowMode(23, 0, 0, messageTime, 0);
                    fillRowMode(2, 0, 0, messageTime, 0);
                    fillRowMode(13, 10, -1, messageTime, 0);
                    fillRowMode(14, 10, -1, messageTime, 0);
                    fillRowMode(15, 10, -1, messageTime, 0);
                    fillRowMode(16, 10, -1, messageTime, 0);
                }
                idle = 0;
                bonusActive = true;
            }
            if (attractElapsed / 7400 % 16 == 0 || attractElapsed / 7400 % 16 == 11 || attractElapsed / 7400 % 16 == 12) {
                if (countState(12, 3) == 0) {
                    int duration;
                    if (attractElapsed / 7400 % 16 != 0) {
                        duration = messageTime + queueMessageTimed(labels[96], 1850, -1, 0);
                    } else {
                        duration = 14800;
                    }
                    fillRowMode(4, 11, -1, duration, 0);
                    startLampAnimation(20, 8, duration, false);
                    fillRowMode(12, 8, 1, duration, 0);
                }
                idle = 0;
                bonusActive = true;
            }
            if (attractElapsed / 7400 % 16 == 0 || attractElapsed / 7400 % 16 == 14 || attractElapsed / 7400 % 16 == 15) {
                if (attractElapsed / 7400 % 16 != 0 && isMessageQueueEmpty()) {
                    queueMessageTimed(labels[95], 1850, -1, 0);
                }
                // Phase 14-15 cycles four display states every 750 ms, which is a 3-second loop,
                // toggling object pairs 13/14 and 15/16.
                if (attractElapsed / 750 % 4 == 0) {
                    turnLampOff(14);
                    turnLampOn(13);
                    turnLampOff(16);
                    turnLampOn(15);
                    turnLampOff(18);
                    turnLampOff(110);
                } else if (attractElapsed / 750 % 4 == 1) {
                    turnLampOn(14);
                    turnLampOff(13);
                    // Flag bit 2 is tested so that an animation is started only when it is not
                    // already running.
                    if ((cellFlags[17] & 2) != 2) {
                        startLampAnimation(17, 0, 4194303, true);
                    }
                    turnLampOn(109);
                } else if (attractElapsed / 750 % 4 == 2) {
                    turnLampOn(16);
                    turnLampOff(15);
                    if ((cellFlags[18] & 2) != 2) {
                        startLampAnimation(18, 0, 4194303, true);
                    }
                    turnLampOn(110);
                } else if (attractElapsed / 750 % 4 == 3) {
                    turnLampOn(16);
                    turnLampOff(15);
                    turnLampOff(14);
                    turnLampOn(13);
                    turnLampOff(17);
                    turnLampOff(109);
                }
                idle = 0;
                bonusActive = true;
            }
            // idle stays 1 only in phases with no actor group (1, 4, 7, 10, 13). Only those phases
            // show the idle text and run the sweep.
            if (idle != 0) {
                clearEffects();
                if (isMessageQueueEmpty()) {
                    String text = new StringBuffer().append(labels[33]).append(' ').append(labels[34]).append('\n')
                            .append(labels[119]).toString();
                    queueMessageTimed(text, 1850, 0, 0);
                }
                // A sweep position that moves back and forth over the range
                int sweep;
                // sweep counts up to twice shapeCount and is reflected above shapeCount, so it
                // goes 0 up to shapeCount and back down again. For example, with shapeCount 480
                // and attractElapsed 6000, 600 reflects to 360.
                if ((sweep = attractElapsed / 10 % (shapeCount << 1)) > shapeCount) {
                    sweep = (shapeCount << 1) - sweep;
                }
                for (int n = 0; n < getLength(31); n++) {
                    int id = n + lampRows[62];
                    // Objects whose coordinate lies strictly within halfWidth of the sweep get a
                    // short animation. halfWidth is shapeCount/48, so a range of 480 gives a
                    // window of plus or minus 10.
                    if (objectRecords[2 + id * 5 + 2] - halfWidth < sweep && objectRecords[2 + id * 5 + 2] + halfWidth > sweep) {
                        startLampAnimation(id, 0, 200, false);
                    }
                }
            }
            return;
        }
        if (attractElapsed > 0) {
            clearEffects();
        }
        // Outside the attract show attractElapsed is held at -1. The test above it clears effects
        // only once, right after the level is left.
        attractElapsed = -1;
        bonusActive = false;
        if (flashing) {
            if (clockNow - flashStart < flashDuration) {
                // The flash alternates every flashPeriod*2 ms between the mode's layer setting and
                // both layers shown. Once flashDuration has passed, both are restored by
                // stopFlash.
                if ((clockNow - flashStart) / (flashPeriod << 1) % 2 == 0) {
                    if (flashMode == 0) {
                        setLayers(false, true);
                    } else if (flashMode == 1) {
                        setLayers(true, false);
                    } else if (flashMode == 2) {
                        setLayers(false, false);
                    } else {
                        setLayers(true, true);
                    }
                } else {
                    setLayers(true, true);
                }
            } else {
                stopFlash();
                if (tilted) {
                    setLayers(false, true);
                }
            }
        }
        if (sparkTimeLeft >= 0) {
            sparkTimeLeft -= elapsed;
        }
        // sparkTimeLeft is counted down only while it is non-negative. The spark trail ends when
        // the timer goes below zero, and -1 marks the idle state.
        if (sparksActive && sparkTimeLeft < 0) {
            sparksActive = false;
            sparkTimeLeft = -1;
        }
        if (sparksActive) {
            ageSparkTrail(elapsed);
        }
        if (clockNow - skillShotStartTime > 7500 && skillShotStartTime != -1) {
            turnLampOff(84 + skillShotLane);
            turnLampOff(125 + skillShotLane);
            skillShotStartTime = -1;
        }
        // Put the player back when it has left the playfield
        if (ballData[0] < -10000 || ballData[0] > 75536 || ballData[1] < -10000 || ballData[1] > 128784) {
            ballData[0] = 62208;
            ballData[1] = 105984;
            ballData[2] = 0;
            ballData[3] = 0;
            ballData[4] = 0;
            resetState();
        }
        if (ballData[0] > 59392) {
            // Multiplying by 256 and then shifting right by 8 leaves the value unchanged, except
            // where the product overflows int.
            int playerY = ballData[1] * 256 >> 8;
            for (int n = 0; n < getLength(24); n++) {
                int first = n + lampRows[48];
                int second = n + lampRows[50];
                int third = n + lampRows[52];
                // The object's centre plus or minus half the image size is shifted into the same
                // 1/256 units as playerY. Three staggered durations (101, 201, 401) make the three
                // layers react in sequence.
                if (objectRecords[2 + first * 5 + 2] - getImageHeight(objectRecords[97]) / 2 << 8 < playerY && objectRecords[2 + first * 5 + 2] + getImageHeight(objectRecords[97]) / 2 << 8 > playerY) {
                    startLampAnimation(third, 24, 401, false);
                    startLampAnimation(second, 24, 201, false);
                    startLampAnimation(first, 24, 101, false);
                }
            }
        }
        if (ballData[0] < 6144) {
            int playerY = ballData[1] * 256 >> 8;
            for (int n = 0; n < getLength(27); n++) {
                int first = n + lampRows[54];
                int second = n + lampRows[56];
                int third = n + lampRows[58];
                if (objectRecords[2 + first * 5 + 2] - getImageHeight(objectRecords[97]) / 2 << 8 < playerY && objectRecords[2 + first * 5 + 2] + getImageHeight(objectRecords[97]) / 2 << 8 > playerY) {
                    startLampAnimation(third, 24, 401, false);
                    startLampAnimation(second, 24, 201, false);
                    startLampAnimation(first, 24, 101, false);
                }
            }
        }
        if (transferActive) {
            if (transferDirection == -1) {
                if (ballData[1] > transferEndY) {
                    // The upward slide moves by transferSpeed per 100 ms, scaled by the elapsed time,
                    // so the speed does not depend on frame rate. It stops once player[1] reaches
                    // transferEndY and then snaps exactly to the end point.
                    transferY -= (transferSpeed << 8 >> 8) * elapsed / 100;
                    ballData[1] = transferY;
                    ballData[3] = 0;
                    ballData[2] = 0;
                } else {
                    ballData[0] = transferEndX;
                    ballData[1] = transferEndY;
                    ballData[3] = 0;
                    ballData[2] = 0;
                    ballCaptured = false;
                    transferActive = false;
                    setSpriteFlagged(0, transferEndX, transferEndY, 2500, 1, 101, false);
                }
            } else if (clockNow - transferStartTime < 1000) {
                // Eased movement from the start to the end point within one second
                int progress = (clockNow - transferStartTime << 8) / 1000;
                int offset = progress - 128;
                int sign;
                if (offset >= 0) {
                    sign = 1;
                } else {
                    sign = -1;
                }
                int size = abs(offset);
                // With size in 0..128 this gives 2*size - size*size/128: fast near the ends of
                // each half and flat at the middle. For example size 64 gives 128 - 32 = 96, and
                // size 128 gives 256 - 128 = 128, so the full ratio spans 0..256 without
                // overshoot.
                int eased = size - ((size * size >> 7) - size);
                int ratio = eased * sign;
                ratio += 128;
                // ratio is in 1/256 units, so the delta times ratio shifted right by 8 is the
                // fraction of the path covered. A large coordinate delta times 256 must stay
                // within int range.
                int x = ((transferEndX - transferStartX) * ratio >> 8) + transferStartX;
                int y = ((transferEndY - transferStartY) * ratio >> 8) + transferStartY;
                ballData[0] = x;
                ballData[1] = y;
                ballData[3] = 0;
                ballData[2] = 0;
            } else {
                ballData[0] = transferEndX;
                ballData[1] = transferEndY;
                ballData[3] = 0;
                ballData[2] = 0;
                ballCaptured = false;
                transferActive = false;
                setSpriteFlagged(0, transferEndX, transferEndY, 2500, 1, 101, false);
            }
        }
        // A negative indicatorDelay plays the track for the current state once, then parks the delay
        // at -1. Every later frame then keeps reaching this branch while the delay stays negative.
        if (indicatorDelay < 0) {
            if (rouletteActive) {
                renderIndicator(rouletteIndicator);
            } else if (bonusType != 1 && bonusType != 3) {
                if (bonusType == -1) {
                    renderIndicator(idleIndicator);
                }
            } else {
                renderIndicator(modeIndicator);
            }
            indicatorDelay = -1;
        } else {
            indicatorDelay -= elapsed;
        }
        if (lightInterval <= 350 || lightIndex != 0) {
            if (bonusType == -1 && rampDirection == 1 && countingUp) {
                if (clockNow - countStart > 600) {
                    showLampDigits(multiballCount);
                } else {
                    // The counter rolls up linearly to multiballCount over 600 ms. For example, at
                    // 300 ms part is 128, so half of the target is shown.
                    int part = (clockNow - countStart << 8) / 600;
                    showLampDigits(multiballCount * part >> 8);
                }
            }
            int sinceStep;
            if ((sinceStep = clockNow - lightTime) > lightInterval) {
                // The light index wraps within 0..3, so rampDirection may be negative. lightTime keeps
                // the remainder so steps do not drift.
                lightIndex = lightIndex + rampDirection & 3;
                lightTime = clockNow - sinceStep % lightInterval;
                // Each step multiplies the interval by 300/256, about 1.17, so the lights slow
                // down. Once the interval exceeds 350 and the index is back at 0, the lights park
                // with a 50000 ms interval.
                lightInterval = lightInterval * 300 >> 8;
            }
            int light = 166;
            for (int n = 0; n < 4; n++) {
                if (lightIndex == n) {
                    turnLampOn(light);
                } else {
                    turnLampOff(light);
                }
                light++;
            }
        } else {
            lightInterval = 50000;
            lightTime = clockNow;
        }
        if (bonusType != -1) {
            if ((bonusTimeLeft -= elapsed) < 0) {
                stopMusic();
                if (bonusType == 2) {
                    restoreRow(9, savedFirst);
                    restoreRow(10, savedSecond);
                    restoreRow(11, savedThird);
                }
                endBonus(false);
            } else if (bonusTimeLeft / 4000 % 2 == 0 && bonusTimeLeft > 11000) {
                int timeLeft = bonusTimeLeft;
                int title = bonusTitle;
                if (isMessageQueueEmpty()) {
                    if (title > 0) {
                        String text = new StringBuffer()
                                .append(replacePlaceholder(labels[114], new StringBuffer().append(timeLeft / 1000).toString(), 1)).append('\n')
                                .append(labels[title]).toString();
                        queueMessageTimed(text, 1000, -1, 0);
                    } else {
                        queueMessageTimed(replacePlaceholder(labels[114], new StringBuffer().append(timeLeft / 1000).toString(), 1), 1000, -1, 0);
                    }
                }
            } else if (bonusTimeLeft <= 11000) {
                showTimeLeft(bonusTimeLeft, 0);
            } else {
                showTimeLeft(bonusTimeLeft, -1);
            }
        } else if (countdown != -1) {
            showLampDigits((countdown -= elapsed) / 1000);
            if (countdown < 0) {
                if (countState(9, 1) <= 0) {
                    fillRowMode(9, 2, 0, 500, 0);
                }
                if (countState(10, 1) <= 0) {
                    fillRowMode(10, 2, 0, 500, 0);
                }
                if (countState(11, 1) <= 0) {
                    fillRowMode(11, 2, 0, 500, 0);
                }
                multiplier = 1;
                countdown = -1;
                if (!tilted && isMessageQueueEmpty()) {
                    queueMessageTimed(replacePlaceholder(labels[103], new StringBuffer().append(playerScore).toString(), 1), 1850, 0, 0);
                }
            }
        }
        if (rouletteActive) {
            // The roulette advances one step every 100 ms
            while (clockNow > rouletteStepTime + 100) {
                rouletteSteps++;
                rouletteStepTime += 100;
                if (isMessageQueueEmpty()) {
                    queueMessageTimed(labels[146], 1850, 0, 0);
                }
                if (rouletteSteps <= rouletteSlots) {
                    spinRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots << 1) {
                    shuffleRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots * 3) {
                    spinRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots << 2) {
                    shuffleRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots * 5) {
                    spinRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots * 6 - 1) {
                    shuffleRoulette();
                    continue;
                }
                int track = -1;
                int delay = 1000;
                for (int n = 0; n < getLength(6); n++) {
                    // The winning entry is the group object whose flag equals 1 and which also
                    // appears in one of the roulette slots. Its offset from 114 becomes bonusType.
                    if (cellFlags[n + 114] == 1) {
                        for (int slot = 0; slot < rouletteSlots; slot++) {
                            if (rouletteEntries[slot] == n + 114) {
                                hideRoulette();
                                bonusType = n;
                                startLampAnimation(n + 114, 0, 4194303, false);
                                startLampAnimation(n + 131, 0, 4194303, false);
                                int index = 0;
                                for (int actor = 13; actor <= 16; actor++) {
                                    // The states of actors 13..16 fill savedStates[0..7], and
                                    // actor 4 fills entries 8 and 9. savedStates must therefore
                                    // hold at least 10 bytes.
                                    savedStates[index++] = (byte) countState(actor, 1);
                                    savedStates[index++] = (byte) countState(actor, 2);
                                    setRow(actor, 0);
                                }
                                savedStates[8] = (byte) countState(4, 1);
                                savedStates[9] = (byte) countState(4, 2);
                                turnLampOff(20);
                                setRow(4, 0);
                                if (bonusType == 2) {
                                    savedFirst = saveAndClearRow(9);
                                    savedSecond = saveAndClearRow(10);
                                    savedThird = saveAndClearRow(11);
                                    // digitPatterns is indexed with 8 minus actor property 3. That
                                    // property must stay within 0..8 for the index to stay in
                                    // bounds.
                                    applyPatternMode(20, digitPatterns[8 - countState(9, 3)], 4, 1000, 1);
                                    applyPatternMode(21, digitPatterns[8 - countState(11, 3)], 4, 1000, 1);
                                    applyPatternMode(22, digitPatterns[8 - countState(10, 3)], 4, 1000, 1);
                                    bonusTimeLeft = 80012;
                                    bonusTimeTotal = 80012;
                                    bonusTimeMark = 70999;
                                    track = 31;
                                    bonusTitle = 90;
                                } else if (bonusType == 0) {
                                    setRow(20, 0);
                                    setRow(21, 0);
                                    setRow(22, 0);
                                    animateNextLamp(13, 6, 4194303, true);
                                    animateNextLamp(14, 7, 4194303, true);
                                    itemType = 0;
                                    bonusTimeLeft = 102551;
                                    bonusTimeTotal = 102551;
                                    bonusTimeMark = 90999;
                                    track = 32;
                                    bonusTitle = 89;
                                } else if (bonusType == 4) {
                                    setRow(20, 0);
                                    setRow(21, 0);
                                    setRow(22, 0);
                                    startLampAnimation(20, 6, 4194303, true);
                                    startLampAnimation(19, 7, 4194303, true);
                                    bonusTimeLeft = 80012;
                                    bonusTimeTotal = 80012;
                                    bonusTimeMark = 70999;
                                    track = 34;
                                    bonusTitle = 91;
                                } else if (bonusType == 3) {
                                    bonusTimeLeft = 102551;
                                    bonusTimeTotal = 102551;
                                    bonusTimeMark = 90999;
                                    fillRowMode(17, 8, 1, 4194303, 0);
                                    fillRowMode(18, 11, -1, 4194303, 0);
                                    fillRowMode(15, 10, -1, 4194303, 0);
                                    fillRowMode(16, 10, -1, 4194303, 0);
                                    track = 30;
                                    bonusTitle = 93;
                                } else if (bonusType == 1) {
                                    bonusTarget = -1;
                                    bonusProgress = 0;
                                    setupChase();
                                    bonusTimeLeft = 57473;
                                    bonusTimeTotal = 57473;
                                    bonusTimeMark = 50999;
                                    track = 33;
                                    bonusTitle = 92;
                                }
                                if (bonusTitle != -1) {
                                    String text = new StringBuffer().append(labels[147]).append('\n').append(labels[bonusTitle])
                                            .toString();
                                    delay += queueMessageTimed(text, 1850, -1, 0);
                                    // The title message delays the bonus start, so the same delay
                                    // is added to the remaining time, the mark and the total to
                                    // keep them consistent.
                                    bonusTimeLeft += delay;
                                    bonusTimeMark += delay;
                                    bonusTimeTotal += delay;
                                    startFlash(clockNow, delay, 125, 2);
                                }
                                rouletteActive = false;
                                if (!tilted && track != -1) {
                                    stopMusic();
                                    playSound(track, 500, 0);
                                }
                                break;
                            }
                        }
                    }
                }
                // The roulette ends and the effect is spawned even when no slot matched. In that
                // case bonusType stays unchanged and delay stays 1000.
                rouletteActive = false;
                setSpriteFlagged(0, 23680, 37248, 2500, 0, delay, false);
            }
        }
        if (plungerPulling) {
            // The rise advances 8 units per ms and is capped at 8400, which it reaches after about
            // 1050 ms.
            if ((plungerPull += elapsed << 3) > 8400) {
                plungerPull = 8400;
            }
            resetPlungerOffset(10);
            moveObject(10, 0, plungerPull);
        } else {
            resetPlunger();
        }
        int baseY = objectOffsets[21];
        // Shifting left by 16 and then dividing by 256 nets a shift of 8, converting the object
        // coordinate minus 10 into 1/256 units relative to layer 21.
        int exitY = ((objectRecords[54] - 10) << 8 << 8) / 256 + baseY;
        // Only a ball on the right side that is falling or at rest is caught. After that,
        // ballOnPlunger 1 pins the ball to exitY with zero velocity on every frame.
        if (ballOnPlunger == 0 && ballData[0] > 59392 && ballData[1] > exitY && ballData[3] >= 0) {
            ballOnPlunger = 1;
            ballData[2] = 0;
            ballData[3] = 0;
        }
        if (ballOnPlunger == 1) {
            ballData[1] = exitY;
            ballData[2] = 0;
            ballData[3] = 0;
        }
    }

    /**
     * Returns -1 when the actor has flag 2 set, otherwise its current value. The actor's state is
     * cleared either way, so the value has to be read first.
     */
    private static int saveAndClearRow(int row) {
        int value;
        if (isFull(row, 2)) {
            value = -1;
        } else {
            value = readPattern(row);
        }
        setRow(row, 0);
        return value;
    }

    // Draws sparks around each entry and jagged lightning between linked entries.
    private static void drawEffects(int kind, int baseX, int baseY) { 
      if (kind == 7) { 
         if (clockNow < rouletteStepTime + 100 + 1) { 
            graphics.setColor(16777215);
            graphics.fillRect(leftMargin, getFontHeight(8192) + 4, mapPixelWidth, 240);
         } 
      } else if (kind < 3 && sparksActive) { 
         int yOrigin = baseY; 
         int xOrigin = baseX; 
         for(int idx = 0; idx < sparkPointCount; ++idx) { 
         int sx = xOrigin + sparkPoints[idx * 3 + 1]; 
         int py = yOrigin + sparkPoints[idx * 3 + 2]; 
            for(int k = 0; k < 2; ++k) { 
               int ang = k * 360 / 2 + nextRandomInt() % 180; 
               int len = 2 + nextRandomInt() % 6; 
               int ex = sx + (sinTable[ang] * len >> 15); 
               int ey = py + (sinTable[(ang + 90) % 360] * len >> 15); 
               graphics.setColor(sparkColor(nextRandomInt() & 255)); 
               graphics.drawLine(sx, py, ex, ey); 
               int branches = nextRandomInt() & 3; 

               for(int b = 0; b < branches; ++b) { 
               int len2 = 2 + nextRandomInt() % 6; 
               int ang2 = (ang + 360 + nextRandomInt() % 50 - 25) % 360; 
                  graphics.setColor(sparkColor(nextRandomInt() & 255)); 
                  graphics.drawLine(ex, ey, ex + (sinTable[ang2] * len2 >> 15), ey + (sinTable[(ang2 + 90) % 360] * len2 >> 15)); 
               } 
            } 
         } 

         for(int idx = 1; idx < sparkPointCount; ++idx) { 
            if ((sparkPoints[(idx - 1) * 3] & 2)!= 0 && (sparkPoints[idx * 3] & 1)!= 0) { 
            int prevX = xOrigin + sparkPoints[(idx - 1) * 3 + 1]; 
            int midY = yOrigin + sparkPoints[(idx - 1) * 3 + 2]; 
            int midX = xOrigin + sparkPoints[idx * 3 + 1]; 
            int sy = yOrigin + sparkPoints[idx * 3 + 2]; 

               for(int j = 0; j < 3; ++j) { 
               int jx1 = (nextRandomInt() & 7) - 3; 
               int jy1 = (nextRandomInt() & 7) - 3; 
               int jx2 = (nextRandomInt() & 7) - 3; 
               int jy2 = (nextRandomInt() & 7) - 3; 
                  graphics.setColor(sparkColor(nextRandomInt() & 255)); 
                  graphics.drawLine(prevX + jx1, midY + jy1, midX + jx2, (midY + sy) / 2 + jy2); 
                  graphics.drawLine(midX + jx2, (midY + sy) / 2 + jy2, midX + jx1, sy + jy1); 
               } 
            } 
         }     } 
      } 

   private static void startBallMusic() { 
      stopMusic(); 
      playSound(2, 200, 0); 
   } 

   private static void playFlipperSound(boolean hitBall) { 
      if (hitBall)
         playSound(21, 50, 1); 
         else
         playSound(22, 50, 1); 
      } 

   private static void saveGame() { 
      try { 
         writeLitCount(12); 
         if (isFull(6, 3)) { 
            setRow(6, 1); 
         } 
 
         saveOutput.writeInt(readPattern(6)); 
      for(int slot = 13; slot <= 16; ++slot) { 
            writeLitCount(slot); 
         } 
 
         saveOutput.writeByte((byte)leftBound); 
         saveOutput.writeByte((byte)bonusCounter[0]); 
         saveOutput.writeByte((byte)bonusCounter[1]); 
      } catch (Exception e1) { 
      } 
   } 

   private static void loadGame(boolean fresh) { 
      try { 
         initBoard(); 
         if (activeLayer != 0) { 
         short startX = tableOrigin[0]; 
         short startY = tableOrigin[1]; 
            tableOriginX = startX * 256 >> 8; 
            tableOriginY = startY * 256 >> 8; 
            activeLayer = 0; 
         } 

         ballCaptured = false; 
         bonusCounter[0] = 1; 
         for(int i2 = 0; i2 < ballCount; ++i2) { 
            ballData[i2 * 9] = 62208; 
            ballData[i2 * 9 + 1] = 105984; 
            ballData[i2 * 9 + 3] = 0; 
            ballData[i2 * 9 + 2] = 0; 
            ballData[i2 * 9 + 4] = 0; 
         } 

         ballCount = 1; 
         blinkPhase = true; 
         rouletteStepTime = -1; 
         resetState(); 
         tilted = false; 
         int seedHigh;
         int baseIdx;
         skillShotLane = baseIdx = (seedHigh = nextRandomInt() >> 8) % 3; 
         skillShotStartTime = -1; 
         if (!fresh) { 
            readLitCount(12); 
            if (isFull(12, 1)) { 
               setRow(4, 1); 
               startLampAnimation(20, 0, 4194303, true); 
            } 

            int savedPattern = saveInput.readInt(); 
            applyPattern(6, savedPattern); 
            applyPattern(1, savedPattern); 
         for(int slot = 13; slot <= 16; ++slot) { 
               readLitCount(slot); 
            } 

            if (isFull(13, 1) && isFull(14, 1) && isFull(15, 1) && isFull(16, 1)) { 
               setRow(23, 1); 
               setRow(2, 1); 
            } 

            leftBound = saveInput.readByte(); 
         bonusCounter[0] = saveInput.readByte(); 
         bonusCounter[1] = saveInput.readByte(); 
            normalizeBonusCounters(); 
         } else { 
            playerScore = 0; 
            jackpot = 1000000; 
            ballBonus = 0; 
            drawBackground = false; 
            leftBound = 1; 
         } 
      } catch (Exception e1) { 
      } 
 
         resetGates(); 
         stopFlash(); 
         applyPattern(19, 5); 
         bonusType = -1; 
         transferActive = false; 
         if (isFull(6, 1)) { 
            bonusRoundActive = true; 
            fillRowMode(6, 12, 1, 4194303, 0); 
            fillRowMode(1, 12, 1, 4194303, 0); 
            startLampAnimation(19, 17, 4194303, true); 
         } else { 
            bonusRoundActive = false; 
         } 
 
         transferDirection = -1; 
         countStart = -1; 
         multiplier = 1; 
         countdown = -1; 
         lightIndex = 0; 
         rampDirection = 1; 
         lightInterval = 50000; 
         lightTime = clockNow - 1; 
         indicatorDelay = -1; 
         bonusActive = false; 
   } 

    // Mixes two RGB colours; t runs from 0 (all c1) to 256 (all c2).
    private static int blendColor(int c1, int c2, int t) {
      // Both channels are weighted by t in 1/256 steps and shifted down by 8. Red and blue share
      // one multiply, with green kept in the byte between them. Values of t outside 0..256 let the
      // channels bleed into each other.
      return (((c1 & 0xff00ff)*(256-t) + (c2 & 0xff00ff)*t) & ~0xff00ff | ((c1 & 0xff00)*(256-t) + (c2 & 0xff00)*t) & 0xff0000) >> 8;
   }

    // Fills full-width horizontal stripes shading from colorA to colorB in the given number of steps.
    private static void fillGradient(int x, int y, int width, int h, int colorA, int colorB, int steps) {
      // Bands that lie wholly below the 240-pixel screen, wholly above it, or have a negative
      // height draw nothing.
      if (y >= 240 || y + h < 0 || h < 0) {
         return;
      }
      // The row pitch is kept in 8.8 fixed point so uneven heights spread evenly. For example,
      // h=105 and steps=32 give stepFull 840, which is 3.28 pixels per step.
      int stepFull = (h << 8) / steps;
      // Each stripe is drawn one pixel taller than the whole-pixel pitch so the fractional pitch
      // never leaves gaps between stripes.
      int rowHeight = (stepFull >> 8) + 1;
      int rA = colorA >> 16 & 0xff;
      int gA = colorA >> 8 & 0xff;
      int bA = colorA & 0xff;
      // The per-step colour deltas are also 8.8 and can be negative when colorB is darker than
      // colorA. A steps value of 0 throws an ArithmeticException here.
      int dR = (((colorB >> 16) & 0xff) - rA << 8) / steps;
      int dG = (((colorB >> 8) & 0xff) - gA << 8) / steps;
      int dB = ((colorB & 0xff) - bA << 8) / steps;
      int curR = rA << 8;
      int curG = gA << 8;
      int curB = bA << 8;
      for (int pos = y << 8; pos < y + h << 8; pos += stepFull) {
         // Stops at the bottom of the 240-row screen. Stripes that start above row 0 are still
         // drawn and are left for the clip to trim.
         if (pos >> 8 >= 240) {
            return;
         }
         // Converts the 8.8 channel accumulators back to a packed RGB value, using only the
         // integer part of each.
         graphics.setColor(curR << 8 & 0xff0000 | curG & 0xff00 | curB >> 8 & 0xff);
         graphics.fillRect(0, pos >> 8, 320, rowHeight);
         curR += dR;
         curG += dG;
         curB += dB;
      }
   }

    // Draws the colour bands held in bandValues (16.16 start row, colour pairs),
    // averaging the colours that share a pixel row and merging equal rows into one fill.
    private static void drawBands() {
      int rowY;
      // bandValues holds pairs of 16.16 start row and RGB colour. topRow begins at the first
      // record's row truncated to a whole pixel.
      int topRow = (rowY = bandValues[0] >> 16 )<< 16;
      int accR = 0;
      int accG = 0;
      int accB = 0;
      int sliceEnd = rowY << 16;
      int lastColor = -1;
      int bandStart = rowY;
      int idx = 0;
      l1:
      while (idx < bandCount) {
         int prevStart = topRow;
         topRow = bandValues[idx + idx ];
         int rowColor;
         int cr = (rowColor = bandValues[idx + idx + 1] )>> 16 & 0xff;
         int cg = rowColor >> 8 & 0xff;
         int cb = rowColor & 0xff;
         // Walks down pixel rows for as long as the current record still covers the slice from
         // sliceEnd to sliceEnd+65536. Each record adds colour weighted by how much of that row it
         // covers.
         for(int running = 1; 0 != running;) {
            int weight = 65536;
            if (prevStart > sliceEnd) {
               weight -= prevStart - sliceEnd;
            }
            // Coverage is trimmed where the record starts after the row top or ends before the row
            // bottom. A record spanning the whole row keeps the full weight of 65536.
            if (topRow < sliceEnd + 65536) {
               weight -= sliceEnd + 65536 - topRow;
            }
            if (weight != 65536) {
               accR += cr * weight;
               accG += cg * weight;
               accB += cb * weight;
            }
            // When the record ends inside this row, the row is left partly accumulated and the
            // next record finishes it.
            if (topRow < sliceEnd + 65536) {
               running = 0;
               continue;
            }
            int bandColor;
            if(weight == 65536) {
               bandColor = rowColor;
            } else {
               // The weights sum to 65536 per row, so the shifts turn the weighted sums back into
               // 8-bit channels.
               bandColor =  (accB >> 16) + ((accG >> 8) & 0xff00) + (accR & 0xff0000);
            }
            // Consecutive rows of equal colour are merged, and one fillRect is issued only when
            // the colour changes. The sentinel -1 suppresses the first flush.
            if (bandColor != lastColor) {
               if (lastColor != -1) {
                  graphics.setColor(lastColor);
                  graphics.fillRect(0, bandStart, 320, rowY - bandStart);
               }
               bandStart = rowY;
               lastColor = bandColor;
            }
            // Stops once row 240 is reached, and the final band is flushed after the loop.
            if (rowY < 240) {
               rowY++;
               sliceEnd += 65536;
               accB = 0;
               accG = 0;
               accR = 0;
            } else {
               break l1;
            }
         }
         idx++;
      }
      // Flushes the last pending band. If no row was ever completed, lastColor is still -1 and the
      // height may be zero.
      graphics.setColor(lastColor);
      graphics.fillRect(0, bandStart, 320, rowY - bandStart);
   }

    private static void drawMenuFrame() {
      int textY = 0;
      if (confirmOpen && inIntro) {
         drawBackdrop(0, 0xffffff, 0);
      } else {
         graphics.setColor(43491);
         graphics.fillRect(0, 0, 320, 240);
      }
      // menuFrameStartTime is clamped so the tick difference below never goes negative.
      if (menuFrameStartTime > smoothedTime) {
         menuFrameStartTime = smoothedTime;
      }
      int barTop;
      int barBottom;
      int barSide;
      if (menuFrameStartTime == -1) {
         barTop = 0;
         barBottom = 0;
         barSide = 0;
      } else {
         // The top and bottom bars grow by one pixel every 10 ticks until each reaches its font
         // height plus 4. barSide grows faster, at ticks/4, and is offset so the side lines only
         // start once the top bar is nearly full.
         barBottom = barTop = (smoothedTime - menuFrameStartTime) / 10;
         getFontHeight(0);
         textY = barSide = (smoothedTime - menuFrameStartTime) / 4 - (getFontHeight(0) + 4 - barTop);
         if (barTop > getFontHeight(0) + 4) {
            barTop = getFontHeight(0) + 4;
         }
         if (barBottom > getFontHeight(512) + 4) {
            barBottom = getFontHeight(512) + 4;
         }
         if (barSide > 320) {
            barSide = 320;
         }
         if (textY > 256) {
            textY = 256;
         }
      }
      fillGradient(0, 0, 320, barTop, 3508416, 10284029, 32);
      fillGradient(0, 240 - barBottom, 320, barBottom, 10284029, 3508416, 32);
      // The label strip and its edge lines appear only after the top bar has fully opened, and
      // never while the backdrop exit view is shown.
      if ((!confirmOpen || !inIntro) && labels[menuTitleLabel] != null && barTop >= getFontHeight(0) + 4) {
         fillGradient(0, barTop + 1, 320, 15, blendColor(0, 43491, (256 - textY) / 3 + 171), 43491, 15);
         fillGradient(0, 240 - barBottom - 15, 320, 15, 43491, blendColor(43491, 43491, 256 - textY), 15);
         graphics.setColor(0);
         graphics.fillRect(320 - barSide, barTop, 320, 1);
         graphics.fillRect(0, 240 - barBottom - 1, barSide, 1);
         graphics.setColor(16777215);
         graphics.fillRect(0, 240 - barBottom, barSide, 1);
         graphics.fillRect(320 - barSide, barTop - 1, 320, 1);
         graphics.setColor(16777215);
         drawText(512, labels[menuTitleLabel], 160, 2, 17);
      }
   }

    private static void drawPlanet(int angleIdx, int colorBase, int colorRim) {
      int scale = 2000;
      int angA = 0;
      int dTop = 0;
      if(angleIdx < 2000) {
         // Below 2000 the scale ramps up by 1.3 per unit. Between 2000 and 6000 it holds at 2600,
         // and beyond 6000 angA keeps climbing while dTop pushes the shape down the screen.
         angA = scale = angleIdx * 1300 / 1000;
      } else if (angleIdx >= 2000 && angleIdx < 6000) {
         scale = 2600;
         angA = 2600;
      } else if(angleIdx >= 6000) {
         scale = 2600;
         int overshoot = angleIdx -6000 << 10;
         angA = (overshoot + 2662400) / 1024;
         dTop = overshoot >> 13;
      }
      int offset;
      if (angleIdx <= 6000) {
         // The shadow triangle's offset trails the main triangle and grows with angA, floored at
         // 0. Past 6000 it is fixed at 1850.
         offset = angA - 750;
      } else {
         offset = 1850;
      }
      int radius = (scale * 117) / 75;
      int yShift = dTop * 240;
      if (offset < 0) {
         offset = 0;
      }
      // Each corner takes sinTable at a different phase, so the triangle appears to tumble. The
      // values are scaled by radius and the 320-pixel width, and shifted 8 bits further when
      // placed around the centre at 160,120.
      int r0 = (sinTable[(angA >> 3) % 360] * (radius * 320 >> 8)) >> 12;
      int r1 = (sinTable[(angA >> 2) % 360] * (radius * 320 >> 8)) >> 12;
      int r2 = (sinTable[((angA >> 2) + 35) % 360] * (radius * 320 >> 8)) >> 12;
      int r3 = (sinTable[((angA >> 2) + 197) % 360] * (radius * 320 >> 8)) >> 12;
      int r4 = (sinTable[((angA >> 3) + 124) % 360] * (radius * 320 >> 8)) >> 12;
      int r5 = (sinTable[((angA >> 3) + 230) % 360] * (radius * 320 >> 8)) >> 12;
      int shade;
      // The shade is clamped to 0..256 and then squared, which keeps rim colouring faint until the
      // angle sum gets large.
      if((shade = abs(r1 + r2 + r4) >> 7) > 256) {
         shade = 256;
      }
      if(shade < 0) {
         shade = 0;
      }
      int shadeSq = shade * shade / 256;
      graphics.setColor(blendColor(colorBase, 275760, 64));
      fillTriangle(160 + (r0 + offset >> 8), 120 + (r1 + offset + yShift >> 8), 160 + (r3 + offset >> 8), 120 + (r2 + offset + yShift >> 8), 160 + (r5 + offset >> 8), 120 + (r4 + offset + yShift >> 8));
      graphics.setColor(blendColor(colorBase, colorRim, shadeSq));
      fillTriangle(160 + (r0 >> 8), 120 + (r1 + yShift >> 8), 160 + (r3 >> 8), 120 + (r2 + yShift >> 8), 160 + (r5 >> 8), 120 + (r4 + yShift >> 8));
   }

    private static void drawBackdrop(int tint, int skyColor, int step) {
      int mixA = blendColor(15770335, skyColor, tint);
      int mixB = blendColor(1206442, skyColor, tint);
      int phase;
      int band;
      // phase cycles 0..511 every 1024 ticks. band rises quadratically and is then folded at 256
      // to make a pulse for the light colour.
      if((band = (phase = smoothedTime >> 1 & 511 )* phase / 512) > 256) {
         band = 512 - band;
      }

      int mixC = blendColor(275760, skyColor, tint);
      int mixD = blendColor(mixB, blendColor(1254211, skyColor, tint), 128);
      int baseMix = mixB;
      graphics.setColor(mixD);
      graphics.fillRect(0, 0, 320, 240);
      fillGradient(0, 119, 320, 30, baseMix, mixD, 32);
      fillGradient(0, 105, 320, 14, baseMix, mixA, 32);
      fillGradient(0, 0, 320, 105, mixC, baseMix, 32);
      // Star positions are created once and reused, so they don't flicker between frames.
      if (!loadingShown) {
         dotPositions = new int[60];
         for(int k = 0; k < 30; k++) {
            dotPositions[k << 1] = (nextRandomInt() >> 23) % 320;
            dotPositions[(k << 1) + 1] = (nextRandomInt() >> 21) % 120;
         }
         loadingShown = true;
      }
      for(int k = 0; k < 30; k++) {
         graphics.setColor(blendColor(blendColor(baseMix, 16777215, 32*(k % 8)), skyColor, tint));
         graphics.fillRect(dotPositions[k << 1], dotPositions[(k << 1) + 1], 1, 1);
      }
      for(int k = 0; k <= 8; ++k) { 
         int t1;
         int t2;
         int t3;
         int t4;
      // Each of the 9 layers has its depth offset by 8192, and the depth wraps every 1024 ticks to
      // give a looping fly-through. t2 and t3 are successively scaled powers of that depth. t4 is
      // clamped to 32..256 and used as the light intensity.
      if ((t4 = (t3 = (t2 = ((t1 = ((smoothedTime << 3) % 8192 + (k << 13)) >> 5) * t1 >> 3) * t1 >> 6) >> 8) >> 3) > 256) {
            t4 = 256;
         }
         if (t4 < 32) {
            t4 = 32;
         }
         int shadeLevel;
         // Layers fade into baseMix as t3 grows. shadeLevel is clamped to the 0..256 range that
         // blendColor expects.
         if((shadeLevel = 256 - (t3 >> 7)) > 256) {
            shadeLevel = 256;
         }
         if (shadeLevel < 0) {
            shadeLevel = 0;
         }
         int xL = 160 - ((t3 + 2816 + t3/2) * 320 >> 16);
         int xR = 160 + (t3 * 320 >> 16);
         int yTop = 7864320 - (t3 + 2816) * 320;
         int yBot = (t3 + 2816 + t3 /3) * 320;
         int wHalf = ((1408 + t3 / 2) * 320) >> 16;
         int sideOff = t3 * 320 / 8;
         int yA = (yTop + sideOff) >> 16;
         int yB = (yTop + sideOff + yBot - t3 * 320 / 6) >> 16;
         int xStep = sideOff >> 16;
         int hBand = yB - yA;
         int yMid = yA + hBand;
         int yTopB = yTop >> 16;
         int yBotB = yBot >> 16;
         graphics.setColor(blendColor(blendColor(1130598, skyColor, tint), baseMix, shadeLevel));
         graphics.fillRect(xL + xStep, yA, wHalf, hBand);
         graphics.fillRect(xR - xStep, yA, wHalf, hBand);
         if (xStep > 0 && xStep > 0) {
            fillTriangle(xL + wHalf, yMid, xL + wHalf + xStep, yMid, xL + wHalf, yTopB + yBotB);
            fillTriangle(xR, yMid, xR - xStep, yMid, xR, yTopB + yBotB);
            fillTriangle(xL + wHalf, yTopB, xL + wHalf + xStep, yA, xL + wHalf, yTopB + xStep);
            fillTriangle(xR, yTopB, xR - xStep, yA, xR, yA);
         }
         graphics.setColor(blendColor(blendColor(1386828, skyColor, tint), baseMix, shadeLevel));
         graphics.fillRect(xL, yTopB, wHalf, yBotB);
         graphics.fillRect(xR, yTopB, wHalf, yBotB);
         graphics.setColor(blendColor(baseMix, blendColor(baseMix, blendColor(16725610, skyColor, tint), t4), band));
         graphics.fillRect(xL, yTopB, 1, 1);
         graphics.fillRect(xL + wHalf - 1, yTopB, 1, 1);
         graphics.fillRect(xL + wHalf + xStep - 1, yA, 1, 1);
         graphics.fillRect(xR, yTopB, 1, 1);
         graphics.fillRect(xR + wHalf - 1, yTopB, 1, 1);
         graphics.fillRect(xR - xStep, yA, 1, 1);
         // drawBands reads bandCount pairs from the 56 values written below, so only the first 27
         // rows and colours are used.
         bandCount = 27;
         int rowStep = (2816 + (t2 + t2 / 3 >> 8)) * 320 >> 8;
         for(int row = 1; row < 15; ++row) { 
            // The row values are built as 16.16: a pixel row shifted up twice, plus a fraction
            // taken from t2. Each row step writes a band colour followed by a dark gap at
            // rowStep/24.
            bandValues[(row << 2) - 4] = ((yTopB << 8) + (row * rowStep / 16) << 8) + (t2 >> 8);
            bandValues[(row << 2) - 3] = blendColor(blendColor(275760, skyColor, tint), baseMix, 65536-(t3<<1) >> 8);
            if (row == 1) {
               bandValues[(row << 2) - 3] = blendColor(blendColor(0, skyColor, tint), baseMix, shadeLevel);
            }       
            bandValues[(row << 2) - 2] = ((yTopB << 8) + row * rowStep / 16 + rowStep / 24 << 8) + (t2 >> 8);
            bandValues[(row << 2) - 1] = blendColor(blendColor(0, skyColor, tint), baseMix, shadeLevel);
         }

         // The bands are clipped inside each column with a 4-pixel inset. The clip is restored to
         // the full screen below step afterwards so later drawing isn't cut.
         setClipRect(xL+4, step, wHalf-8, 240 - step);
         drawBands();
         setClipRect(xR+4, step, wHalf-8, 240 - step);
         drawBands();
         setClipRect(0, step, 320, 240 - step);
      }
   }

    // Sine table (scaled by 16384) derived from a fixed-point cosine recurrence.
    private static void buildSinTable() {
        if (sinTable != null) {
            return;
        }
        int index = 0;
        final int[] cosine = new int[360];
        // Fixed-point recurrence with 30 fractional bits: each new value is 2*cos(step) times the
        // last minus the one before. The first two seeds are cos(0) and cos(one step), and
        // shifting right by 14 gives 16 fractional bits.
        long previous = 1073741824L;
        long current = 1073578287L;
        cosine[0] = (int)(previous >> 14);
        cosine[1] = (int)(current >> 14);
        for (int i = 2; i < 90; ++i) {
            final long next = (current * 2147156574L >> 30) - previous;
            cosine[i] = (int)(next >> 14);
            previous = current;
            current = next;
        }
        // The quarter-wave point is set to exactly zero instead of taking the recurrence value, so
        // rounding drift cannot leave a small nonzero value there.
        cosine[90] = index;
        // The second quarter mirrors the first with its sign flipped, and index 180 is pinned to
        // -65536, which is -1.0 in 16.16.
        for (int j = 89; j > 0; --j) {
            cosine[j + 90] = -cosine[90 - j];
        }
        cosine[180] = -65536;
        // The back half mirrors the front half about 180, which gives a full 360-entry table that
        // is even about zero.
        for (int k = 179; k > 0; --k) {
            cosine[k + 180] = cosine[180 - k];
        }
        sinTable = new short[360];
        while (index < 360) {
            // The table is read 270 entries ahead and shifted right by 2, which turns the 16.16
            // cosine values into sine values scaled by 16384. For example sinTable[90] reads
            // cosine[0] = 65536 and stores 16384.
            sinTable[index] = (short)(cosine[(index + 270) % 360] >> 2);
            ++index;
        }
    }

    // Square root in 8-bit fixed point.
    private static int integerSqrt(int value) {
        int root = 0;
        int shift = 0;
        // Inputs at or above 2^22 are quartered until they fit, and each quartering doubles the
        // root, so the result is shifted back by shift. This keeps candidate * candidate within int range for the
        // bit-by-bit search below.
        while (value >= 4194304) {
            value >>= 2;
            ++shift;
        }
        // Builds the root one bit at a time from bit 14 down, keeping a bit only when its square
        // (scaled down by 8 bits) stays under the input. The strict comparison means an exact
        // square gives a root one step short.
        for (int j = 14; j >= 0; --j) {
            final int candidate = root | 1 << j;
            if (candidate * candidate >> 8 < value) {
                root |= candidate;
            }
        }
        return root << shift;
    }

    private static long crossProduct(final long ax, final long ay, final long bx, final long by) {
        return (ax * by - ay * bx) >> 8;
    }

    private static boolean intersectLines(final int[] result, final int ax1, final int ay1, final int ax2, final int ay2, final int bx1, final int by1, final int bx2, final int by2) {
        // A segment whose two endpoints coincide has no direction, so it returns false and leaves
        // result untouched.
        if ((ax1 == ax2 && ay1 == ay2) || (bx1 == bx2 && by1 == by2)) {
            return false;
        }
        // Coordinates are taken relative to the mean of the four endpoints before the cross
        // products are formed, which keeps the 64-bit products smaller. The mean is added back at
        // the end.
        final int midX = ax1 + ax2 + bx1 + bx2 >> 2;
        final int midY = ay1 + ay2 + by1 + by2 >> 2;
        final int relAx1 = ax1 - midX;
        final int relAx2 = ax2 - midX;
        final int relBx1 = bx1 - midX;
        final int relBx2 = bx2 - midX;
        final int relAy1 = ay1 - midY;
        final int relAy2 = ay2 - midY;
        final int relBy1 = by1 - midY;
        final int relBy2 = by2 - midY;
        final long crossA = crossProduct(relAx1, relAy1, relAx2, relAy2);
        final long crossB = crossProduct(relBx1, relBy1, relBx2, relBy2);
        final long denominator = crossProduct(relAx1 - relAx2, relAy1 - relAy2, relBx1 - relBx2, relBy1 - relBy2);
        // A zero denominator means the two lines are parallel. Callers must not read result after a
        // false return, because it still holds the previous result.
        if (denominator == 0L) {
            return false;
        }
        result[0] = (int)((crossProduct(crossA, relAx1 - relAx2, crossB, relBx1 - relBx2) << 8) / denominator);
        result[1] = (int)((crossProduct(crossA, relAy1 - relAy2, crossB, relBy1 - relBy2) << 8) / denominator);
        result[0] += midX;
        result[1] += midY;
        return true;
    }

    private static int interpolateCurve(final int sample0, final int sample1, final int sample2, final int fraction) {
        // Quadratic interpolation through three samples sample0, sample1 and sample2, where fraction runs in 1/256
        // steps. At fraction = 0 it yields sample0 and at fraction = 256 it yields sample1, and the second term bends the
        // curve toward sample2.
        return sample0 + (fraction * (sample1 - sample0) >> 8) + ((fraction * (fraction - 256) >> 9) * (sample2 - sample1 - sample1 + sample0) >> 8);
    }

    private static int queueMessage(final String text) {
        return queueMessageTimed(text, 750, -1, 0);
    }

    /**
     * The delay argument is ignored, and the call always passes style 0 rather than -1.
     */
    private static int queueMessageDelayed(final String text, final int delay) {
        return queueMessageTimed(text, 750, 0, 0);
    }

    private static int queueMessageTimed(final String text, final int duration, final int style, final int unused) {
        return wrapAndQueue(text, duration, style, 0, 0);
    }

    // Splits text at newlines and word boundaries so each queued line fits the message bar.
    private static int wrapAndQueue(final String text, final int duration, final int style, final int keepQueue, final int nested) {
        int queuedTime = 0;
        // Only the top-level call (nested == 0) resets the blink timer and, when keepQueue is 0, clears the
        // queue. Recursive pieces pass nested = 1 so one message does not wipe out its own earlier
        // lines.
        if (nested == 0) {
            if (keepQueue == 0) {
                clearMessages();
            }
            GameScreen.blinkTimer = 100;
        }
        final int index;
        // Character 10 is a newline. Text before it is queued first so that lines keep their
        // order, and the return value comes from the last piece.
        if ((index = text.indexOf(10)) >= 0) {
            wrapAndQueue(text.substring(0, index), duration, style, keepQueue, 1);
            queuedTime = wrapAndQueue(text.substring(index + 1), duration, style, keepQueue, 1);
        }
        else if (measureText(8192, text) > GameScreen.messageWidth - 4) {
            int cut;
            // Looks backward for the last space that leaves a prefix fitting the bar width minus
            // the 4-pixel padding. restStart skips that space so the next line does not start with a
            // blank.
            for (cut = text.lastIndexOf(32); cut != -1 && measureText(8192, text.substring(0, cut)) > GameScreen.messageWidth - 4; cut = text.lastIndexOf(32, cut - 1)) {}
            int restStart;
            if (cut >= 0) {
                restStart = cut + 1;
            }
            else {
                // With no usable space, the line is cut character by character at the widest
                // prefix that fits. If even one character is too wide, cut reaches 0 and nothing is
                // queued.
                if ((cut = text.indexOf(32)) < 0) {
                    cut = text.length();
                }
                while (measureText(8192, text.substring(0, cut)) > GameScreen.messageWidth - 4 && cut > 0) {
                    --cut;
                }
                restStart = cut;
            }
            if (cut > 0) {
                wrapAndQueue(text.substring(0, cut), duration, style, keepQueue, 1);
                queuedTime = wrapAndQueue(text.substring(restStart), duration, style, keepQueue, 1);
            }
        }
        else if (GameScreen.messageCount < 30) {
            queuedTime = (GameScreen.queuedMessageTime += duration);
            if (GameScreen.messageCount == 0) {
                GameScreen.messageDurations[GameScreen.messageCount] = duration;
                GameScreen.messageStyles[GameScreen.messageCount] = style;
                GameScreen.messageLines[GameScreen.messageCount++] = text;
                GameScreen.queuedMessageTime = 0;
                GameScreen.needsRedraw = true;
            }
            else {
                GameScreen.messageDurations[GameScreen.messageCount] = duration;
                GameScreen.messageStyles[GameScreen.messageCount] = style;
                GameScreen.messageLines[GameScreen.messageCount++] = text;
            }
        }
        else {
            queuedTime = GameScreen.queuedMessageTime;
        }
        return queuedTime;
    }

    private static void updateMessages(final int elapsed) {
        // Only the head entry's time counts down. When it drops below zero the entries shift
        // forward by one, and the duration of the next entry starts only once it reaches the head.
        if (GameScreen.messageCount > 0 && (GameScreen.messageDurations[0] -= elapsed) < 0) {
            for (int i = 0; i < GameScreen.messageCount - 1; ++i) {
                GameScreen.messageLines[i] = GameScreen.messageLines[i + 1];
                GameScreen.messageStyles[i] = GameScreen.messageStyles[i + 1];
                GameScreen.messageDurations[i] = GameScreen.messageDurations[i + 1];
            }
            // Style -1 marks a plain line, so the blink phase only toggles for styled entries.
            if (GameScreen.messageStyles[0] != -1) {
                GameScreen.blinkPhase = !GameScreen.blinkPhase;
            }
            GameScreen.needsRedraw = true;
            --GameScreen.messageCount;
        }
        else if (GameScreen.messageCount == 0) {
            // When the queue is empty in mode 1, or in mode 2 with column offset 0, a five-line
            // summary is queued for 1850 ticks. Label 80 is used when ballsLeft is above 1 and
            // label 81 otherwise.
            if (GameScreen.gameMode == 1 || (GameScreen.gameMode == 2 && GameScreen.launchCount == 0 && isMessageQueueEmpty())) {
                if (GameScreen.ballsLeft > 1) {
                    GameScreen.ballsLeftText = replacePlaceholder(GameScreen.labels[80], new StringBuffer().append(GameScreen.ballsLeft).toString(), 1);
                }
                else {
                    GameScreen.ballsLeftText = GameScreen.labels[81];
                }
                clearMessages();
                queueMessageTimed(new StringBuffer().append(GameScreen.playerNames[GameScreen.currentPlayer]).append('\n').append(GameScreen.ballsLeftText).append('\n').append(replacePlaceholder(GameScreen.labels[101], new StringBuffer().append(GameScreen.skillShotLane + 1).toString(), 1)).append('\n').append(GameScreen.labels[82]).append('\n').append(replacePlaceholder(GameScreen.labels[118], new StringBuffer().append(GameScreen.playerScore).toString(), 1)).toString(), 1850, -1, 0);
                GameScreen.needsRedraw = true;
            }
            else if (GameScreen.gameMode != 1500 && GameScreen.gameMode == 4) {
                queueMessage(GameScreen.labels[84]);
                GameScreen.needsRedraw = true;
            }
        }
        else if (GameScreen.messageStyles[0] != -1) {
            GameScreen.needsRedraw = true;
            if ((GameScreen.blinkTimer -= elapsed) <= 0) {
                GameScreen.blinkPhase = !GameScreen.blinkPhase;
                GameScreen.blinkTimer = 100;
            }
        }
    }

    private static void clearMessages() {
        // This loop stops one entry short of messageCount, so the last entry is not blanked. Resetting
        // the count to 0 makes all entries unreachable either way.
        for (int i = 0; i < GameScreen.messageCount - 1; ++i) {
            GameScreen.messageLines[i] = "";
            GameScreen.messageDurations[i] = 0;
            GameScreen.messageStyles[i] = -1;
        }
        GameScreen.messageCount = 0;
        GameScreen.needsRedraw = true;
    }

    private static boolean isMessageQueueEmpty() {
        return GameScreen.messageCount <= 0;
    }

    private static void drawMessageBox(final boolean visible) {
        int style = -1;
        String text;
        // The text shown is picked by priority: label 77 in game-over outside modes 3, 4, 5, 6 and
        // 1500, then the queue head, then blank in modes 1 and 4, and otherwise the score.
        if (GameScreen.tilted && GameScreen.gameMode != 3 && GameScreen.gameMode != 5 && GameScreen.gameMode != 6 && GameScreen.gameMode != 4 && GameScreen.gameMode != 1500) {
            text = GameScreen.labels[77];
        }
        else if (GameScreen.messageCount > 0) {
            text = GameScreen.messageLines[0];
            style = GameScreen.messageStyles[0];
        }
        else if (GameScreen.gameMode == 1 || GameScreen.gameMode == 4) {
            text = "";
        }
        else {
            text = new StringBuffer().append(GameScreen.playerScore).toString();
        }
        // The bar is the font height plus 4 pixels across the full 320-pixel width. Each pass
        // fills it and then draws every second line in the accent colour.
        setClipRect(0, 0, 320, getFontHeight(8192) + 4);
        if (visible) {
            if (style == -1 || style == 1 || style == 3) {
                GameScreen.graphics.setColor(0);
            }
            else {
                GameScreen.graphics.setColor(16733440);
            }
        }
        else {
            GameScreen.graphics.setColor(0);
        }
        GameScreen.graphics.fillRect(0, 0, 320, getFontHeight(8192) + 4);
        if (visible) {
            if (style == -1 || style == 1 || style == 3) {
                GameScreen.graphics.setColor(5051136);
            }
            else if (style == 2) {
                GameScreen.textShadowColor = 7811840;
            }
            else {
                GameScreen.graphics.setColor(16733440);
            }
        }
        else {
            GameScreen.graphics.setColor(5051136);
        }
        for (int i = 0; i < (getFontHeight(8192) + 4) / 2; ++i) {
            GameScreen.graphics.drawLine(0, 1 + (i << 1), 320, 1 + (i << 1));
        }
        if (visible) {
            if (style == -1 || style == 3) {
                GameScreen.textShadowColor = 7811840;
            }
            else {
                GameScreen.textShadowColor = 16733440;
            }
        }
        else {
            GameScreen.textShadowColor = 7811840;
        }
        if (visible) {
            if (style == -1) {
                GameScreen.graphics.setColor(16733440);
            }
            else if (style == 0 || style == 3) {
                GameScreen.graphics.setColor(7811840);
            }
            else if (style == 1) {
                GameScreen.graphics.setColor(0);
            }
            else {
                GameScreen.graphics.setColor(7811840);
            }
        }
        else {
            GameScreen.graphics.setColor(16733440);
        }
        drawText(9216, text, 160, 2, 17);
        // Translucent scanline overlay.
        for (int j = 0; j < (getFontHeight(8192) + 4) / 2; ++j) {
            final int overlayColor = 1023410176;
            final int lineY = j << 1;
            try {
                DirectUtils.getDirectGraphics(GameScreen.graphics).setARGBColor(overlayColor);
                GameScreen.graphics.fillRect(0, lineY, 320, 1);
            }
            catch (Exception ex) {}
        }
        if (GameScreen.gameMode != 5 && GameScreen.gameMode != 6 && GameScreen.leftMargin > 0) {
            GameScreen.graphics.setColor(0);
            GameScreen.graphics.fillRect(0, 0, GameScreen.leftMargin, getFontHeight(8192) + 4);
            GameScreen.graphics.fillRect(GameScreen.leftMargin + GameScreen.messageWidth, 0, 320 - GameScreen.leftMargin - GameScreen.mapPixelWidth, getFontHeight(8192) + 4);
        }
        GameScreen.needsRedraw = false;
    }

    private static void addEndBonus(final int amount) {
        GameScreen.ballBonus += amount;
    }

    private static void addScore(final int amount) {
        GameScreen.playerScore += amount;
        if (GameScreen.messageCount < 1) {
            queueMessage(new StringBuffer().append(GameScreen.playerScore).toString());
        }
    }

    private static boolean pointInPolygon(final int x, final int y, final int zone) {
        final int base = zone * 15;
        // Each region uses 15 ints in zoneBounds: a bounding box at offsets 0 to 3, then corner
        // points from offset 4. The point must lie inside the box and on the non-negative side of
        // each of the four edges between consecutive corners.
        if (x >= GameScreen.zoneBounds[base] && x < GameScreen.zoneBounds[base + 2] && y >= GameScreen.zoneBounds[base + 1] && y < GameScreen.zoneBounds[base + 2 + 1]) {
            for (int i = 3; i < 7; ++i) {
                if (edgeSide(GameScreen.zoneBounds[base + (i - 1 << 1)], GameScreen.zoneBounds[base + (i - 1 << 1) + 1], GameScreen.zoneBounds[base + (i << 1)], GameScreen.zoneBounds[base + (i << 1) + 1], x, y) < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static int edgeSide(final int x1, final int y1, final int x2, final int y2, final int px, final int py) {
        // This is a 2D cross product: its sign tells which side of the line from (x1,y1) to (x2,y2)
        // the point (px,py) lies on, and zero means it is on the line.
        return (px - x1) * (y2 - y1) - (x2 - x1) * (py - y1);
    }

    private static boolean raiseFlipper(final int zone) {
        if (GameScreen.zoneStates[zone] > 0) {
            return false;
        }
        // The contact is only resolved while the linked body is at rest at offset (0,0). Otherwise
        // the method returns false and leaves zoneStates unchanged.
        if (GameScreen.objectOffsets[GameScreen.zoneRecords[2 + zone * 9 + 4] << 1] == 0 && GameScreen.objectOffsets[(GameScreen.zoneRecords[2 + zone * 9 + 4] << 1) + 1] == 0) {
            int kicked = 0;
            for (int i = 0; i < GameScreen.ballCount; ++i) {
                if (GameScreen.shapeLayers[GameScreen.zoneRecords[2 + zone * 9 + 2]] == GameScreen.ballData[i * 9 + 4] && pointInPolygon(GameScreen.ballData[i * 9], GameScreen.ballData[i * 9 + 1], zone)) {
                    final int dx = GameScreen.ballData[i * 9] - GameScreen.zoneRecords[2 + zone * 9];
                    final int dy = GameScreen.ballData[i * 9 + 1] - GameScreen.zoneRecords[2 + zone * 9 + 1];
                    // The distance is computed on the squared length shifted down by 8 so that
                    // integerSqrt gets a smaller input. An entity that close to the anchor has no
                    // direction to be pushed along and is left as it is.
                    final int distance = integerSqrt(dx * dx + dy * dy >> 8);
                    if (distance == 0) {
                        continue;
                    }
                    final int dirX = (dx << 8) / distance;
                    final int dirY = (dy << 8) / distance;
                    int kickDirX = -dirX;
                    // The distance is scaled by the region's radius at offset 14 into a bucket
                    // from 0 to 7 with a 1/256 fraction. Buckets 7 and 6 drop the samples past the
                    // table end, using zero for them.
                    int bucketFraction = (distance << 11) / GameScreen.zoneBounds[zone * 15 + 14];
                    int bucket = bucketFraction >> 8;
                    bucketFraction -= bucket << 8;
                    if (bucket < 0) {
                        bucket = 0;
                    }
                    else if (bucket > 7) {
                        bucket = 7;
                    }
                    final int alongIndex = bucket << 1;
                    final int acrossIndex = alongIndex + 1;
                    final int along0 = GameScreen.curveTable[alongIndex] * (bucket + 7) >> 3;
                    int along1 = 0;
                    if (bucket <= 6) {
                        along1 = GameScreen.curveTable[alongIndex + 2] * (bucket + 8) >> 3;
                    }
                    int along2 = 0;
                    if (bucket < 6) {
                        along2 = GameScreen.curveTable[alongIndex + 4] * (bucket + 9) >> 3;
                    }
                    final int along = interpolateCurve(along0, along1, along2, bucketFraction);
                    final int across0 = GameScreen.curveTable[acrossIndex] * (bucket + 7) >> 3;
                    int across1 = 0;
                    if (bucket <= 6) {
                        across1 = GameScreen.curveTable[acrossIndex + 2] * (bucket + 8) >> 3;
                    }
                    int across2 = 0;
                    if (bucket < 6) {
                        across2 = GameScreen.curveTable[acrossIndex + 4] * (bucket + 9) >> 3;
                    }
                    final int across = interpolateCurve(across0, across1, across2, bucketFraction);
                    if (GameScreen.zoneSides[zone] == 0) {
                        kickDirX = -kickDirX;
                    }
                    int kickX = kickDirX * along - dirY * across >> 8;
                    final int kickY = dirY * along + kickDirX * across >> 8;
                    if (GameScreen.zoneSides[zone] == 1) {
                        kickX = -kickX;
                    }
                    GameScreen.ballData[i * 9 + 2] = kickX * GameScreen.zoneRecords[2 + zone * 9 + 8] >> 3;
                    GameScreen.ballData[i * 9 + 3] = kickY * GameScreen.zoneRecords[2 + zone * 9 + 8] >> 3;
                    final int zoneBase = zone * 15;
                    // The new velocity is clipped against the region's middle edge (corners 8 and
                    // 10). If the hit lies outside the adjacent edges, the side edge chosen by
                    // zoneSides is used instead.
                    if (intersectLines(GameScreen.clipResult, GameScreen.ballData[i * 9], GameScreen.ballData[i * 9 + 1], GameScreen.ballData[i * 9] + GameScreen.ballData[i * 9 + 2], GameScreen.ballData[i * 9 + 1] + GameScreen.ballData[i * 9 + 3], GameScreen.zoneBounds[zoneBase + 8], GameScreen.zoneBounds[zoneBase + 8 + 1], GameScreen.zoneBounds[zoneBase + 10], GameScreen.zoneBounds[zoneBase + 10 + 1])) {
                        int hitX = GameScreen.clipResult[0];
                        int hitY = GameScreen.clipResult[1];
                        if (edgeSide(GameScreen.zoneBounds[zoneBase + 6], GameScreen.zoneBounds[zoneBase + 6 + 1], GameScreen.zoneBounds[zoneBase + 8], GameScreen.zoneBounds[zoneBase + 8 + 1], hitX, hitY) < 0 || edgeSide(GameScreen.zoneBounds[zoneBase + 10], GameScreen.zoneBounds[zoneBase + 10 + 1], GameScreen.zoneBounds[zoneBase + 12], GameScreen.zoneBounds[zoneBase + 12 + 1], hitX, hitY) < 0) {
                            if (GameScreen.zoneSides[zone] == 0) {
                                intersectLines(GameScreen.clipResult, GameScreen.ballData[i * 9], GameScreen.ballData[i * 9 + 1], GameScreen.ballData[i * 9] + GameScreen.ballData[i * 9 + 2], GameScreen.ballData[i * 9 + 1] + GameScreen.ballData[i * 9 + 3], GameScreen.zoneBounds[zoneBase + 6], GameScreen.zoneBounds[zoneBase + 6 + 1], GameScreen.zoneBounds[zoneBase + 8], GameScreen.zoneBounds[zoneBase + 8 + 1]);
                            }
                            else {
                                intersectLines(GameScreen.clipResult, GameScreen.ballData[i * 9], GameScreen.ballData[i * 9 + 1], GameScreen.ballData[i * 9] + GameScreen.ballData[i * 9 + 2], GameScreen.ballData[i * 9 + 1] + GameScreen.ballData[i * 9 + 3], GameScreen.zoneBounds[zoneBase + 10], GameScreen.zoneBounds[zoneBase + 10 + 1], GameScreen.zoneBounds[zoneBase + 12], GameScreen.zoneBounds[zoneBase + 12 + 1]);
                            }
                            hitX = GameScreen.clipResult[0];
                            hitY = GameScreen.clipResult[1];
                        }
                        GameScreen.ballData[i * 9] = hitX;
                        GameScreen.ballData[i * 9 + 1] = hitY;
                    }
                    kicked = 1;
                }
            }
            // zoneStates = 1 means this segment is triggered. lowerFlipper sets it back to 0, or
            // to 2 while any entity still lies inside.
            GameScreen.zoneStates[zone] = 1;
            turnLampOff(GameScreen.zoneRecords[2 + zone * 9 + 4]);
            turnLampOn(GameScreen.zoneRecords[2 + zone * 9 + 5]);
            GameScreen.shapeActive[GameScreen.zoneRecords[2 + zone * 9 + 2]] = false;
            GameScreen.shapeActive[GameScreen.zoneRecords[2 + zone * 9 + 3]] = true;
            return kicked != 0;
        }
        return false;
    }

    private static void lowerFlipper(final int zone) {
        GameScreen.zoneStates[zone] = 0;
        for (int i = 0; i < GameScreen.ballCount; ++i) {
            if (pointInPolygon(GameScreen.ballData[i * 9], GameScreen.ballData[i * 9 + 1], zone)) {
                GameScreen.zoneStates[zone] = 2;
            }
        }
        if (GameScreen.zoneStates[zone] == 0) {
            turnLampOn(GameScreen.zoneRecords[2 + zone * 9 + 4]);
            turnLampOff(GameScreen.zoneRecords[2 + zone * 9 + 5]);
            GameScreen.shapeActive[GameScreen.zoneRecords[2 + zone * 9 + 2]] = true;
            GameScreen.shapeActive[GameScreen.zoneRecords[2 + zone * 9 + 3]] = false;
        }
    }

    private static void turnLampOn(final int lamp) {
        // Flag bit 0x2 marks a lamp that has an animation entry. The matching entry, keyed by the top
        // bits of lampAnims (value >> 20), is removed and the entries after it are shifted down.
        if ((GameScreen.cellFlags[lamp] & 0x2) == 0x2) {
            for (int i = 0; i < GameScreen.lampAnimCount; ++i) {
                if (GameScreen.lampAnims[i << 1] >> 20 == lamp) {
                    for (int j = i + 1; j < GameScreen.lampAnimCount; ++j) {
                        GameScreen.lampAnims[j - 1 << 1] = GameScreen.lampAnims[j << 1];
                        GameScreen.lampAnims[(j - 1 << 1) + 1] = GameScreen.lampAnims[(j << 1) + 1];
                    }
                    --GameScreen.lampAnimCount;
                    break;
                }
            }
        }
        GameScreen.cellFlags[lamp] = 1;
    }

    private static void turnLampOff(final int lamp) {
        if ((GameScreen.cellFlags[lamp] & 0x2) == 0x2) {
            for (int i = 0; i < GameScreen.lampAnimCount; ++i) {
                if (GameScreen.lampAnims[i << 1] >> 20 == lamp) {
                    for (int j = i + 1; j < GameScreen.lampAnimCount; ++j) {
                        GameScreen.lampAnims[j - 1 << 1] = GameScreen.lampAnims[j << 1];
                        GameScreen.lampAnims[(j - 1 << 1) + 1] = GameScreen.lampAnims[(j << 1) + 1];
                    }
                    --GameScreen.lampAnimCount;
                    break;
                }
            }
        }
        GameScreen.cellFlags[lamp] = 0;
    }

    private static void startLampAnimation(final int lamp, final int animation, final int duration, final boolean endOn) {
        if (duration < 0) {
            return;
        }
        turnLampOff(lamp);
        // At most 128 animations can run, and further requests are dropped silently. A duration of
        // 0 is taken from lampAnimDefs as its low 6 bits times its remaining bits, and bit 31
        // stores flag endOn.
        if (GameScreen.lampAnimCount < 128) {
            final int actualDuration = (duration == 0) ? ((GameScreen.lampAnimDefs[animation << 1] & 0x3F) * (GameScreen.lampAnimDefs[animation << 1] >> 6)) : duration;
            GameScreen.lampAnims[GameScreen.lampAnimCount << 1] = lamp << 20;
            GameScreen.lampAnims[(GameScreen.lampAnimCount << 1) + 1] = ((endOn ? Integer.MIN_VALUE : 0) | animation << 22 | actualDuration);
            ++GameScreen.lampAnimCount;
            GameScreen.cellFlags[lamp] = 2;
        }
    }

    private static void moveObject(final int object, final int dx, final int dy) {
        GameScreen.objectOffsets[object << 1] += dx;
        GameScreen.objectOffsets[(object << 1) + 1] += dy;
    }

    private static void resetPlungerOffset(final int unusedObject) {
        moveObject(10, -GameScreen.objectOffsets[20], -GameScreen.objectOffsets[21]);
    }

    private static void setObjectSprite(final int object, final int spriteId) {
        GameScreen.objectRecords[2 + object * 5] = (short)spriteId;
    }

    private static void disableEdges(final int shape, final int edgeType) {
        for (int i = 0; i < GameScreen.shapeEdges[GameScreen.shapeCount + shape]; ++i) {
            if (GameScreen.edges[GameScreen.shapeEdges[shape] + i * 5 + 4] >> 8 == edgeType) {
                // This clears bit 0 of each link whose high byte equals edgeType. It only touches the
                // shape's count of links, each 5 shorts long.
                GameScreen.edges[GameScreen.shapeEdges[shape] + i * 5 + 4] &= (short)65534;
            }
        }
    }

    private static void enableEdges(final int shape, final int edgeType) {
        for (int i = 0; i < GameScreen.shapeEdges[GameScreen.shapeCount + shape]; ++i) {
            if (GameScreen.edges[GameScreen.shapeEdges[shape] + i * 5 + 4] >> 8 == edgeType) {
                GameScreen.edges[GameScreen.shapeEdges[shape] + i * 5 + 4] |= 1;
            }
        }
    }

    static {
        chunkIend = "IEND".getBytes();
        GameScreen.chunkData = new byte[4096];
        GameScreen.lastFontGraphics = null;
        labels = new String[148];
        GameScreen.keyQueueLength = 0;
        GameScreen.messageLines = new String[30];
    }

	private static void fillRowMode(int index, int animation, int animationStep,
			int duration, int mode) {
		int length = getLength(index);
		int startCell = lampRows[(index << 1)];
		int endCell = lampRows[(index << 1) + 1];
		int cellStep = (endCell > startCell ? 1 : -1);
		int pos = animation;
		int cell = startCell;
		for (int i = 0; i < length; i++) {
			// The value 4194303 (2^22-1) is passed through untouched whatever the mode. Mode 0
			// never flags an animation, mode 1 always flags it, and mode 2 flags it only when the cell
			// flag byte is exactly 1.
			if (duration == 4194303) { // 4194303 means no explicit duration
				startLampAnimation(cell, pos, 4194303, false);
			} else {
				if (mode == 0) {
					startLampAnimation(cell, pos, duration, false);
				} else {
					if (mode == 1) {
						startLampAnimation(cell, pos, duration, true);
					} else {
						if ((mode != 2) || (cellFlags[cell] != 1)) {
							startLampAnimation(cell,pos,duration,false);
						} else {
							startLampAnimation(cell, pos, duration, true);
						}
					}
				}
			}
			// pos advances by animationStep per cell. It starts at startCell and walks in the stored
			// direction, unlike the read and apply helpers, which start at the lower cell.
			pos += animationStep;
			cell += cellStep;
		}
	}

private static void nudgeTable(int direction) {
        // Assuming nextRandomInt spans the full int range, the shift gives -512..511 and rnd lands
        // in 256..1279. The <<8>>8 pair sign-extends from 24 bits, which leaves values this small
        // unchanged.
        int rnd = 768 + (nextRandomInt() >> 22);
        int moveAmount = (rnd << 8) >> 8;

        for (int i = 0; i < ballCount; i++) {
            // Only entities with a negative edge weight are pushed; slot 0 is given -1 in
            // initBoard.
            if (clipResult[i] < 0) {
                if (direction == 0) {
                    ballData[i * 9 + 2] -= moveAmount;
                } else if (direction == 1) {
                    ballData[i * 9 + 2] += moveAmount;
                } else if (direction == 2) {
                    ballData[i * 9 + 3] += moveAmount;
                } else if (direction == 3) {
                    ballData[i * 9 + 3] -= moveAmount;
                }
            }
        }
        nudgeDirection = direction;
        shakeCountdown = 16;

        // A negative nudgeMeter means no shift is in progress, so the first shift starts at 1024.
        // Each further shift in the chain adds (7 + count) * 128; the second adds 1152 and reaches
        // 2176, past the 2048 limit.
        if (nudgeMeter < 0) {
            nudgeCount = 1;
            nudgeMeter = 1024;
        } else {
            nudgeCount++;
            nudgeMeter += (7 + nudgeCount) << 7;
        }

        // After game over the counter is only clamped, so the end-of-stage sequence below runs
        // once.
        if (tilted) {
            if (nudgeMeter > 2048) {
                nudgeMeter = 2048;
            }
            return;
        }

        // Crossing 2048 ends the stage. The order matters: rows 9–11 are emptied and flags reset
        // before refreshCellStates. nudgeMeter is set to -1 before saveSlot, so the next chain
        // starts fresh.
        if (nudgeMeter > 2048) {
            queueMessageDelayed(labels[77], 0);
            if (bonusType != -1 || rouletteActive) endBonus(false);
            
            if (clipResult[0] > 0) clipResult[0] = -1;
            rouletteActive = false;
            
            if (transferActive) {
                transferActive = false;
                for (int i = 111; i <= 113; i++) {
                    if ((cellFlags[i] & 2) == 2) turnLampOff(i);
                }
            }
            
            countdown = -1;
            setRow(9, 0);
            setRow(10, 0);
            setRow(11, 0);
            
            resetGates();
            stopMusic();
            startFlash(clockNow, 1000, 50, 2);
            stopSparkTrail();
            refreshCellStates();
            playSound(27, 500, 1);
            nudgeMeter = -1;
            saveSlot();
            tilted = true;
        } else if (nudgeMeter > 1536) {
            queueMessageDelayed(labels[78], 0);
        }
    }

private static int crossProduct(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		// This is the z-component of (P3-P1) x (P3-P2); its sign gives which side of the line P1P2
		// the point P3 lies on. Large coordinates can overflow int.
		return ((x3 - x1) * (y3 - y2)) - ((x3 - x2) * (y3 - y1));
    }

    private static void setSpriteFlagged(int index, int x, int y, int vx, int vy, int weight, boolean flagged) {
        setSpriteWithIndex(index, x, y, vx, vy, weight, flagged, -1);
    }

    private static void setSpriteWithIndex(int index, int x, int y, int vx, int vy, int weight, boolean flagged, int tag) {
        ballData[index * 9 + 0] = x;
        ballData[index * 9 + 1] = y;
        ballData[index * 9 + 2] = vx;
        ballData[index * 9 + 3] = vy;

        clipResult[index] = weight;
        ballReleaseSounds[index] = tag;

        int packedFlags = 0;
        if (flagged) {
            packedFlags |= 1;
        }
        ballHoldFlags[index] = (byte) packedFlags;
    }

private static void resetState() {
        launchCount = 0;
        ballOnPlunger = 1;
        plungerPulling = false;
        nudgeEnabled = false;
        resetPlunger();
}

private static void resetPlunger() {
        launchSpeed = 0;
        plungerPull = 0;
        resetPlungerOffset(10);
}

private static void releasePlunger(int first, int second) {
		if (!plungerPulling) {
            return;
		}
		int vx = objectOffsets[21];
		// (x << 16) / 256 equals x << 8, converting objectRecords[54] - 10 into 8.8 fixed point.
		int vy = ((objectRecords[54] - 10) << 8 << 8) / 256;
		if ((ballData[0] > 59392) && (ballData[1] > vy)) {
            // Launch speed scales with objectOffsets[21]: with a value of 8400 it gives 11500 + 500 =
            // 12000, written as upward (negative) y velocity.
            launchSpeed = 11500 * vx / 8400;
            launchSpeed = launchSpeed + 500;
            ballData[3] = -launchSpeed;
			nudgeEnabled = false;
		}
		if (launchCount == 0) {
			stopMusic();
			playSound(3, 160, 1);
		}
		// Sound plays only on the first launch since resetState; later calls just count.
		++launchCount;
		plungerPulling = false;
		ballOnPlunger = 0;
}

	private static void initBoard() {
		int i = 0;

		while (i < 37) {
			shapeActive[i] = true;
			i++;
		}

		i = 0;

		while (i < 221) {
			// Each cell record in objectRecords is 5 shorts; bit 0 of field 6 (offset 4+2) gives
			// the cell's initial filled state.
			cellFlags[i] = (byte) (((objectRecords[i * 5 + 4 + 2] & 1) == 1) ? 1 : 0);
			i++;
		}

		for (i = 0; i < 4; ++i) {
			lowerFlipper(i);
		}

		i = 0;

		while (i < shapeCount) {
			for (int j = 0; j < shapeEdges[i + shapeCount]; ++j) {
				edges[shapeEdges[i] + j * 5 + 4] |= 1;
			}

			++i;
		}

		i = 0;

		while (i < 74) {
			shapeOffsets[i] = 0;
			i++;
		}

		i = 0;

		while (i < 442) {
			objectOffsets[i] = 0;
			i++;
		}

		lampAnimCount = 0;
		clipResult[0] = -1;
		ballCount = 1;

		for (i = 0; i < 4; ++i) {
			lowerFlipper(i);
		}

		tilted = false;
	}

	private static int readPattern(int index) {
		int total = 0;
		int cell = lampRows[(index << 1)];
		int end = lampRows[(index << 1) + 1];
		int direction;
		// A row may be stored with its end below its start. The walk always begins at the lower
		// cell and moves upward, so bit order follows cell order, not stored direction.
		if (cell < end) {
			direction = 1;
		} else {
			direction = 1;
			cell = end;
		}
		int length = getLength(index);
		for (int len = 0; len < length; len++) {
			total = total << 1;
			// Only cells whose flag byte is exactly 1 set a bit, so a cell with bit 2 set never
			// equals 1 and the second test can never reject. The first cell read becomes the most
			// significant bit; a 3-cell row reading 1,0,1 returns 5.
			if ((cellFlags[cell] == 1) && ((cellFlags[cell] & 2) != 2)) {
				total = total | 1;
			}
			cell += direction;
		}
		return total;
	}

	private static void applyPattern(int index, int pattern) {
		int cell = lampRows[(index << 1)];
		int end = lampRows[(index << 1) + 1];
		int direction;
		if (cell < end) {
			direction = 1;
		} else {
			direction = 1;
			cell = end;
		}
		// Bit (length-1) maps to the lowest cell, mirroring readPattern. readPattern followed by
		// applyPattern therefore keeps the same cells filled.
		int length = getLength(index) - 1;
		for (int len = 0; len < getLength(index); len++) {
			if (((pattern >> length) & 1) == 1) {
				turnLampOn(cell);
			} else {
				turnLampOff(cell);
			}
			length--;
			cell += direction;
		}
	}

	private static void applyPatternMode(int index, int pattern, int extra1,
			int extra2, int mode) {
		int cell = lampRows[(index << 1)];
		int end = lampRows[(index << 1) + 1];
		int direction;
		if (cell < end) {
			direction = 1;
		} else {
			direction = 1;
			cell = end;
		}
		int length = getLength(index) - 1;
		for (int len = 0; len < getLength(index); len++) {
			if (((pattern >> length) & 1) == 1) {
                if (mode == 0) {
                    startLampAnimation(cell, 4, 1000, false);
                } else if (mode == 1) {
                    startLampAnimation(cell, 4, 1000, true);
                } else if (mode == 2 && cellFlags[cell] == 1) {
                    startLampAnimation(cell, 4, 1000, true);
                } else if (mode == 2 && cellFlags[cell] != 1) {
                    startLampAnimation(cell, 4, 1000, false);
                }
			} else {
				turnLampOff(cell);
			}
			length--;
			cell += direction;
		}
	}

	private static void readLitCount(int index) {
		try {
            // The stored byte is a fill count, not a bit pattern: the first offset cells from
            // startCell are filled and the rest emptied, so which cells were filled is lost.
            int offset = saveInput.readByte();
			int startCell = lampRows[(index << 1)];
			int endCell = lampRows[(index << 1) + 1];
			int step = (endCell > startCell ? 1 : -1);
			int current = startCell;
            for (int i = 0; i < getLength(index); i++) {
                if (i < offset) {
                    turnLampOn(current);
                } else {
                    turnLampOff(current);
                }
				current += step;
			}
		} catch (Exception e) {
		}
	}

	private static void writeLitCount(int index) {
		try {
            // Only the number of filled cells is saved, which pairs with readLitCount.
            saveOutput.writeByte((byte) countState(index, 1));
		} catch (Exception e) {
		}
	}

	private static int getLength(int index) {
		int startCell = lampRows[(index << 1)];
		int endCell = lampRows[(index << 1) + 1];
		return abs(endCell - startCell) + 1;
	}

	private static void fillRow(int index, int animation, int animationStep) {
		fillRowMode(index, animation, animationStep, 4194303, 0);
	}

private static boolean lightNextLamp(int index) {
		int startCell = lampRows[(index << 1)];
		int endCell = lampRows[(index << 1) + 1];
		int cellStep = (endCell > startCell ? 1 : -1);
		int cell = startCell;
		for (int i = 0; i < getLength(index); i++) {
            // Only the first empty or bit-2 cell gets a slot released; the row is then reported
            // full only if every cell is plain state 1.
            if (cellFlags[cell] == 0 || (cellFlags[cell] & 2) == 2) {
                turnLampOn(cell);
                break;
            }
			cell += cellStep;
		}
		return isFull(index, 1);
}

private static boolean animateNextLamp(int index, int animation, int duration,
			boolean endOn) {
		// endOn is ignored here: true is always passed in its place, and the bit-2 check is
		// always on.
		return animateNextLampChecked(index, animation, duration, true, true);
	}

	private static boolean animateNextLampChecked(int index, int animation, int duration,
			boolean endOn, boolean includeAnimating) {
		int startCell = lampRows[(index << 1)];
		int endCell = lampRows[(index << 1) + 1];
		int cellStep = (endCell > startCell ? 1 : -1);
		int cell = startCell;
		for (int i = 0; i < getLength(index); i++) {
            if (includeAnimating) {
                if (cellFlags[cell] == 0 || (cellFlags[cell] & 2) == 2) {
                    if (duration == 4194303) { // 4194303 means no explicit duration
                        startLampAnimation(cell, animation, 4194303, false);
                    } else {
                        startLampAnimation(cell, animation, duration, endOn);
                    }
                    break;
                }
            } else {
                if (cellFlags[cell] == 0) {
                    if (duration == 4194303) { // 4194303 means no explicit duration
                        startLampAnimation(cell, animation, 4194303, false);
                    } else {
                        startLampAnimation(cell, animation, duration, endOn);
                    }
                    break;
                }
            }
			cell += cellStep;
		}
		// State 3 counts cells that are 1 or carry bit 2, so a pending lamp animation counts toward full.
		return isFull(index, 3);
	}

	private static void rotateRow(int index, int direction) {
		// A row holding any bit-2 cell is not rotated.
		if (countState(index, 2) > 0) {
            return;
		}
		int startCell = lampRows[(index << 1)];
		int endCell = lampRows[(index << 1) + 1];
		int tmp;
		if (startCell > endCell) {
			tmp = startCell;
			startCell = endCell;
			endCell = tmp;
		}
		// Direction -1 shifts the flags toward lower cells and wraps the first cell to the end; 1
		// does the reverse. Flags move but lamp animations do not.
		if (direction == -1) {
			tmp = cellFlags[startCell];
			for (int i = 1; i < getLength(index); i++) {
				cellFlags[startCell + i - 1] = cellFlags[startCell + i];
			}
			cellFlags[endCell] = (byte) tmp;
		} else {
			tmp = cellFlags[endCell];
			for (int i = getLength(index) - 1; i > 0; i--) {
				cellFlags[startCell + i] = cellFlags[startCell + i - 1];
			}
			cellFlags[startCell] = (byte) tmp;
		}
	}

	private static int countState(int index, int state) {
		int count = 0;
		int startCell = lampRows[(index << 1)];
		int endCell = lampRows[(index << 1) + 1];
		// Only the lower endpoint is needed, since counting ignores direction.
		if (endCell < startCell) {
			startCell = endCell;
		}
		if (state <= 1) {
			for (int i = 0; i < getLength(index); i++) {
				if ((cellFlags[startCell + i] == state)
						&& (((cellFlags[startCell + i]) & 2) != 2)) {
					count++;
				}
			}
		} else {
			if (state == 2) {
				for (int i = 0; i < getLength(index); i++) {
					if (((cellFlags[startCell + i]) & 2) == 2) {
						count++;
					}
				}
			} else {
				if (state == 3) {
					for (int i = 0; i < getLength(index); i++) {
						if ((cellFlags[startCell + i] == 1)
								|| (((cellFlags[startCell + i]) & 2) == 2)) {
							count++;
						}
					}
				}
			}
		}
		return count;
    }

private static void setRow(int index, int state) {
        int startCell = lampRows[(index << 1)];
        int endCell = lampRows[(index << 1) + 1];
        int cellStep = (endCell > startCell ? 1 : -1);
        int cell = startCell;
        for (int i = 0; i < getLength(index); i++) {
            if (state == 1) {
                turnLampOn(cell);
            } else {
                turnLampOff(cell);
            }
            cell += cellStep;
        }
    }

	private static boolean isFull(int index, int state) {
		if (countState(index, state) == getLength(index)) {
			return true;
		}
		return false;
	}

	private static void handleKeys(int keys) {
		// Mode 4 is left before any key test, so the later mode 4 branch runs only if
		// handleAction (pause menu item 10) sets it again.
		if (gameMode == 4) {
			clearMessages();
            gameMode = previousState;
		}

		if (containsValue(keys, 43)) {
			restartGame();
			return;
		}
		if ((gameMode != 5) && (gameMode != 6)) {
			if (containsValue(keys, 262167)) {
				if (gameMode == 1500) {
					gameMode = 2;
				} else if (gameMode == 1) {
					gameMode = 2;
				}
			}
			if ((gameMode != 2) && (gameMode != 3)) {
				return;
			}
			if (containsValue(keys, 131084) && (!tilted)) {
				boolean ok = false;
				for (int i = 2; i < keyZoneLists[0] + 2; i++) {
					if (raiseFlipper(keyZoneLists[i])) {
						ok = true;
					}
				}
				// The || binds looser than &&, so the 500-tick gap alone is enough. The "ok and
				// previous not ok" test is an independent alternative.
				if ((((smoothedTime - (lastFlipperSound >> 1)) > 500))
						|| (ok) && (((lastFlipperSound & 1) == 0))) {
					// Packs the tick of this press into the upper bits and whether any contact
					// resolved into bit 0. A new open is allowed after more than 500 ticks, or
					// sooner only when this press resolved a contact and the last one did not.
					lastFlipperSound = (smoothedTime << 1) | (ok ? 1 : 0);
					playFlipperSound(ok);
				}
			}
			if (containsValue(keys, 131086) && (!tilted)) {
				boolean ok = false;
				for (int i = 2 + keyZoneLists[0]; i < 2 + keyZoneLists[0]
						+ keyZoneLists[1]; i++) {
					if (raiseFlipper(keyZoneLists[i])) {
						ok = true;
					}
				}
				if ((((smoothedTime - (lastFlipperSound >> 1)) > 500))
						|| (ok) && (((lastFlipperSound & 1) == 0))) {
					lastFlipperSound = (smoothedTime << 1) | (ok ? 1 : 0);
					playFlipperSound(ok);
				}
			}
            int keyCopy = keys;
			if (gameMode == 4) {
                gameMode = 2;
                releasePlunger(-1, 3);
			}
			// In mode 3 with ballCaptured, this key only dismisses the message, so no launch is
			// armed.
			if ((gameMode == 3) && (ballCaptured)
					&& containsValue(keyCopy, 262167)) {
				ballCaptured = false;
				clearMessages();
				return;
			}
			if (containsValue(keyCopy, 262167)) {
				plungerPulling = true;
				if (gameMode != 2) {
                    gameMode = 2;
				}
			}
			if (containsValue(keyCopy, 131084)) {
				rotateRow(3, -1);
				rotateRow(0, -1);
			} else {
				if (containsValue(keyCopy, 131086)) {
					rotateRow(3, 1);
					rotateRow(0, 1);
				}
			}

			if (containsValue(keyCopy, 196614) && nudgeEnabled) {
				nudgeTable(0);
			}
			if (containsValue(keyCopy, 196617) && nudgeEnabled) {
				nudgeTable(1);
			}
			if (containsValue(keyCopy, 196608) && nudgeEnabled) {
				nudgeTable(2);
			}
			if (containsValue(keyCopy, 196611) && nudgeEnabled) {
				nudgeTable(3);
			}
			return;
		}
		if (containsValue(keys, 196608)) {
			scrollRanking(4);
			return;
		}
		if (containsValue(keys, 196611)) {
			scrollRanking(2);
			return;
		}
		if (containsValue(keys, 524332)) {
			resetKeys();
			if (gameMode == 5) {
				gameMode = 6;
				showRanking();
				boolean top = false;
				int i = 0;
				// playersInGame limits how many playerScores are compared against highScores[0]; a match
				// picks the other jingle.
				for (i = 0; i < playersInGame; i++) {
					if (highScores[0] == playerScores[i]) {
						top = true;
						break;
					}
				}
				stopMusic();
				if (top) {
					playSound(37, 50, 1);
					return;
				}
				playSound(36, 50, 1);
				return;
			}
			quitRequested = true;
		}
	}

	private static void handleKeysUp(int keys) {
		if (containsValue(keys, 131084)) {
			for (int i = 2; i < 2 + keyZoneLists[0]; i++) {
				lowerFlipper(keyZoneLists[i]);
            }
        }
		if (containsValue(keys, 131086)) {
			for (int i = 2 + keyZoneLists[0]; i < 2 + keyZoneLists[0]
					+ keyZoneLists[1]; i++) {
				lowerFlipper(keyZoneLists[i]);
			}
        }
		// Releasing the launch key fires releasePlunger, which acts only if a press set plungerPulling.
		if (containsValue(keys, 262167)) {
			if (gameMode != 3) {
				releasePlunger(-1, 3);
			}
		}
	}

    /**
     * Advances one game tick and returns false once a quit has been requested. The frame time
     * comes from frameDelta and is clamped to 1..100 ms, so a stalled frame of 500 ms advances
     * the table only 100 ms and a zero reading still moves time forward by 1 ms.
     */
    private static boolean updateGame() {
        int elapsedMs = frameDelta;
        if (elapsedMs < 1) elapsedMs = 1;
        if (elapsedMs > 100) elapsedMs = 100;
        clockNow += elapsedMs;
        updateMessages(elapsedMs);
        // Mode 2 is the only mode that moves balls, resolves wall contacts and can end a round.
        // Mode 1500 animates without ball physics, mode 3 waits for the message queue to empty,
        // and every other mode only updates the camera.
        if (gameMode == 2) {
            updateEvents(elapsedMs);
            // Each entity uses nine ints in ballData: x, y, x velocity, y velocity and a layer
            // value at offsets 0 to 4. Removing an entity shifts the later ones down, so the loop
            // index is corrected after the physics step.
            for (int i = 0; i < ballCount; i++) {
                // A counter of zero or below means the entity is live and moves this tick. A
                // positive counter is a countdown handled in the else branch.
                if (ballHoldTimes[i] <= 0) {
                    // Only a counter of exactly zero or above this point is decremented here, so a
                    // negative counter stays as it is while the entity still moves.
                    if (ballHoldTimes[i] >= 0) {
                        // Entities with layer flag 2 count down by the raw frameDelta value
                        // rather than the clamped frame time.
                        if ((ballHoldFlags[i] & 2) != 0) ballHoldTimes[i] -= frameDelta;
                        else ballHoldTimes[i] -= elapsedMs;
                    }

                    // The count is saved so the code can tell afterwards whether this entity
                    // drained and the array was compacted under the current index.
                    int entityCountSnapshot = ballCount;
                    int dt = elapsedMs;
                    int idx = i;
                    // The remaining share of the frame in 1/256 units. Each wall contact uses up
                    // part of it, and the loop ends when it reaches zero or no solid wall is hit.
                    int remaining = 256;

                    // the step is split at every wall hit until the whole frame's movement is used up
                    while (remaining > 0) {
                        int fraction = remaining;

                        // Displacement is dt times velocity times fraction, shifted right by 14.
                        // For example, dt 20, velocity 4096 and fraction 256 give 20*4096*256 >>
                        // 14 = 1280 units.
                        int moveX = (dt * ballData[idx * 9 + 2] * fraction) >> 14;
                        int moveY = (dt * ballData[idx * 9 + 3] * fraction) >> 14;
                        // Gravity adds 280 per unit of time to the y velocity, scaled the same way
                        // as the movement. It is switched off while gravityOff is positive.
                        int fall = (dt * (gravityOff > 0 ? 0 : 280) * fraction) >> 14;

                        // Length squared is shifted down 8 bits before the square root so the
                        // product stays inside int range for normal speeds. A zero length means
                        // the ball barely moves, so it only falls.
                        int stepSize = (moveX * moveX + moveY * moveY) >> 8;
                        int len = integerSqrt(stepSize);
                        if (len == 0) {
                            ballData[idx * 9 + 3] += fall;
                            break;
                        }

                        int startX = ballData[idx * 9];
                        int startY = ballData[idx * 9 + 1];
                        int endX = ballData[idx * 9] + moveX;
                        int endY = ballData[idx * 9 + 1] + moveY;

                        // lastX and lastY are the step's start point, while dirX and endY are its
                        // end point.
                        int lastX = startX;
                        int dirX = endX;
                        int lastY = startY;
                        int owner = idx;
                        // The hit list is rebuilt for every sub-step. hitList holds three ints
                        // per hit: squared distance, group and segment.
                        hitListCount = 0;

                        // collect the wall segments crossed by this step, sorted by distance
                        for (int g = 0; g < shapeCount; g++) {
                            int groupBase = g << 2;
                            int offsetBase = g << 1;

                            // Inactive groups can never be hit.
                            if (!shapeActive[g]) continue;

                            // Quick box test: a group is skipped unless the step's x and y span
                            // reaches the group's bounds, offset by that group's position in
                            // shapeOffsets.
                            boolean hitX = (lastX >= shapeBounds[groupBase] + shapeOffsets[offsetBase] ||
                                           dirX >= shapeBounds[groupBase] + shapeOffsets[offsetBase]) &&
                                          (lastX <= shapeBounds[groupBase + 2] + shapeOffsets[offsetBase] ||
                                           dirX <= shapeBounds[groupBase + 2] + shapeOffsets[offsetBase]);

                            boolean hitY = (lastY >= shapeBounds[groupBase + 1] + shapeOffsets[offsetBase + 1] ||
                                           endY >= shapeBounds[groupBase + 1] + shapeOffsets[offsetBase + 1]) &&
                                          (lastY <= shapeBounds[groupBase + 3] + shapeOffsets[offsetBase + 1] ||
                                           endY <= shapeBounds[groupBase + 3] + shapeOffsets[offsetBase + 1]);

                            if (!hitX || !hitY) continue;

                            // shapeEdges[g] is the group's first record in edges and
                            // shapeEdges[shapeCount + g] is its segment count. Each segment has
                            // five shorts: start vertex, end vertex, normal x, normal y and flags.
                            for (int sIdx = 0; sIdx < shapeEdges[shapeCount + g]; sIdx++) {
                                // Only segments with flag bit 1 set take part in collisions.
                                if ((edges[shapeEdges[g] + sIdx * 5 + 4] & 1) != 1) continue;

                                int gi = g;
                                int si = sIdx;

                                // Vertex coordinates in points are stored at 1/16 scale. They
                                // are shifted left 4 bits and offset by the group position to get
                                // world units.
                                int xA = (points[edges[shapeEdges[gi] + si * 5] << 1] << 4) + shapeOffsets[gi << 1];
                                int yA = (points[(edges[shapeEdges[gi] + si * 5] << 1) + 1] << 4) + shapeOffsets[(gi << 1) + 1];
                                int xB = (points[edges[shapeEdges[gi] + si * 5 + 1] << 1] << 4) + shapeOffsets[gi << 1];
                                int yB = (points[(edges[shapeEdges[gi] + si * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(gi << 1) + 1];

                                // bounding ranges of the step and the segment must overlap
                                boolean inRange = true;
                                if (dirX - lastX >= 0) {
                                    if (xB - xA >= 0) {
                                        if (xB < lastX || xA > dirX) inRange = false;
                                    } else if (xA < lastX || xB > dirX) {
                                        inRange = false;
                                    }
                                } else if (xB - xA >= 0) {
                                    if (xB < dirX || xA > lastX) inRange = false;
                                } else if (xA < dirX || xB > lastX) {
                                    inRange = false;
                                }
                                if (inRange) {
                                    if (endY - lastY >= 0) {
                                        if (yB - yA >= 0) {
                                            if (yB < lastY || yA > endY) inRange = false;
                                        } else if (yA < lastY || yB > endY) {
                                            inRange = false;
                                        }
                                    } else if (yB - yA >= 0) {
                                        if (yB < endY || yA > lastY) inRange = false;
                                    } else if (yA < endY || yB > lastY) {
                                        inRange = false;
                                    }
                                }

                                // The step crosses the segment only when its start is strictly on
                                // one side and its end is on or past the line, and both ends of
                                // the segment lie on opposite sides of the step. This makes the
                                // segment one-sided, so a ball coming from behind passes through.
                                boolean segHit = inRange
                                        && crossProduct(xA, yA, xB, yB, lastX, lastY) > 0
                                        && crossProduct(xA, yA, xB, yB, dirX, endY) <= 0
                                        && crossProduct(lastX, lastY, dirX, endY, xB, yB) >= 0
                                        && crossProduct(lastX, lastY, dirX, endY, xA, yA) <= 0;

                                if (segHit && intersectLines(clipResult, lastX, lastY, dirX, endY,
                                                             xA, yA, xB, yB)) {
                                    // The sort key is the squared distance from the step start to
                                    // the contact, shifted down 8 bits. Its ordering matches the
                                    // ordering of the real distance.
                                    int insertT = (clipResult[0] - lastX) * (clipResult[0] - lastX) +
                                                  (clipResult[1] - lastY) * (clipResult[1] - lastY) >> 8;

                                    boolean inserted = false;
                                    // Insertion sort keeps hitList ordered nearest first. Hits
                                    // with equal distance keep the order they were found in.
                                    for (int k = 0; k < hitListCount; k++) {
                                        if (hitList[k * 3] > insertT) {
                                            for (int j = hitListCount; j > k; j--) {
                                                hitList[j * 3] = hitList[(j - 1) * 3];
                                                hitList[j * 3 + 1] = hitList[(j - 1) * 3 + 1];
                                                hitList[j * 3 + 2] = hitList[(j - 1) * 3 + 2];
                                            }
                                            hitList[k * 3] = insertT;
                                            hitList[k * 3 + 1] = gi;
                                            hitList[k * 3 + 2] = si;
                                            inserted = true;
                                            break;
                                        }
                                    }

                                    // A hit farther than every stored hit is appended at the end.
                                    if (!inserted) {
                                        hitList[hitListCount * 3] = insertT;
                                        hitList[hitListCount * 3 + 1] = gi;
                                        hitList[hitListCount * 3 + 2] = si;
                                    }
                                    hitListCount++;
                                }
                            }
                        }

                        // react to the walls in order; the first solid one stops the step
                        int hit = 0;
                        while (true) {
                            // Running out of hits without a solid wall sets hitDistance to -1, which
                            // means the ball moves the full step freely.
                            if (hit >= hitListCount) {
                                hitDistance = -1;
                                break;
                            }
                            // A wall reacts only when its group's layer value in shapeLayers
                            // matches the ball's layer. Walls on other layers are passed through.
                            if (shapeLayers[hitList[hit * 3 + 1]] == ballData[owner * 9 + 4]) {
                                int segment = hitList[hit * 3 + 1];
                                // The high byte of the flag short is the switch number within the
                                // group. The cases below use it to tell targets, lanes and sensors
                                // apart.
                                int side = edges[shapeEdges[hitList[hit * 3 + 1]] + hitList[hit * 3 + 2] * 5 + 4] >> 8;
                                int soundId = -1;
                                int soundVolume = 128;
                                boolean forceSound = false;
                                boolean bounce = true;
                                boolean stopMusicAfter = false;
                                boolean keepBall;
                                // While the roulette runs, every wall stays solid and no scoring or
                                // events run.
                                if (rouletteActive) {
                                    keepBall = true;
                                } else {
                                    switch (segment) {
                                        case 0:
                                            // The left gate catch counts only within 2000 ms of
                                            // the ball passing the lane that sets leftGateTime
                                            // (case 22, side 2) and only while progress flag 14 is
                                            // 1.
                                            if (side == 3 && leftGateArmed && cellFlags[14] == 1 && clockNow - leftGateTime < 2000) {
                                                leftGateArmed = false;
                                                enableEdges(0, 1);
                                                disableEdges(0, 2);
                                                turnLampOn(109);
                                                turnLampOn(14);
                                                turnLampOff(13);
                                                startLampAnimation(17, 0, 500, false);
                                                soundId = 5;
                                            }
                                            break;
                                        case 1:
                                            if (side == 3 && rightGateArmed && cellFlags[16] == 1 && clockNow - rightGateTime < 2000) {
                                                rightGateArmed = false;
                                                enableEdges(1, 1);
                                                disableEdges(1, 2);
                                                turnLampOn(110);
                                                turnLampOn(16);
                                                turnLampOff(15);
                                                startLampAnimation(18, 0, 500, false);
                                                soundId = 5;
                                            }
                                            break;
                                        case 2:
                                            // Switch 4 of group 2 is the drain. With other balls
                                            // still in play, only this ball is removed. With the
                                            // last ball, the ball is lost and the round ends.
                                            if (side == 4) {
                                                setLayers(false, true);
                                                // Draining within 7500 ms of the last boss hit
                                                // grants one continue, and only once for each boss
                                                // start.
                                                if (clockNow - ballSaveStartTime < 7500 && !drawBackground && !tilted) {
                                                    extraBalls++;
                                                    drawBackground = true;
                                                }
                                                if (ballCount > 1) {
                                                    // Later balls are shifted down one slot to close the
                                                    // gap left by this ball. Only offsets 0 to 4 of each
                                                    // record are copied.
                                                    for (int k = owner; k < ballCount - 1; k++) {
                                                        ballData[k * 9] = ballData[(k + 1) * 9];
                                                        ballData[k * 9 + 1] = ballData[(k + 1) * 9 + 1];
                                                        ballData[k * 9 + 2] = ballData[(k + 1) * 9 + 2];
                                                        ballData[k * 9 + 3] = ballData[(k + 1) * 9 + 3];
                                                        ballData[k * 9 + 4] = ballData[(k + 1) * 9 + 4];
                                                        ballHoldTimes[k] = ballHoldTimes[k + 1];
                                                        ballHoldFlags[k] = ballHoldFlags[k + 1];
                                                    }
                                                    ballCount--;
                                                    bounce = false;
                                                    // This break leaves only the switch, and keepBall
                                                    // becomes false through bounce. The removed ball's
                                                    // slot now holds the next ball, which the outer
                                                    // index correction handles.
                                                    break;
                                                }
                                                ballCaptured = true;
                                                if (bonusType != -1) {
                                                    endBonus(false);
                                                }
                                                stopBall();
                                                loseBall();
                                                ballLost = true;
                                                bounce = false;
                                                break;
                                            }
                                            if (side == 11) {
                                                ballData[owner * 9 + 4] = 2;
                                                ballCaptured = true;
                                                // A skillShotStartTime of -1 means the skill shot is not
                                                // running yet. Its lamp effects then start once,
                                                // with the long duration 4194303.
                                                if (skillShotStartTime == -1) {
                                                    startLampAnimation(84 + skillShotLane, 0, 4194303, false);
                                                    startLampAnimation(125 + skillShotLane, 0, 4194303, false);
                                                    skillShotStartTime = clockNow;
                                                    ballSaveStartTime = clockNow;
                                                }
                                                if (!nudgeEnabled) {
                                                    nudgeEnabled = true;
                                                    // The skill-shot hint is shown only once until
                                                    // nudgeEnabled is cleared.
                                                    queueMessageTimed(labels[113], 1850, 3, 0);
                                                }
                                                break;
                                            }
                                            if (side == 1) {
                                                ballData[owner * 9 + 4] = 1;
                                                activateTarget(0);
                                                break;
                                            }
                                            if (side == 9) {
                                                ballData[owner * 9 + 4] = 3;
                                                activateTarget(4);
                                                break;
                                            }
                                            if (side == 10) {
                                                ballData[owner * 9 + 4] = 2;
                                                activateTarget(6);
                                                deactivateTarget(6);
                                                break;
                                            }
                                            if (side == 6) {
                                                tryLightGate(110);
                                            }
                                            break;
                                        case 3:
                                            if (!tilted) {
                                                hitBumper(9);
                                                break;
                                            }
                                            soundId = 20;
                                            forceSound = true;
                                            break;
                                        case 4:
                                            if (!tilted) {
                                                hitBumper(10);
                                                break;
                                            }
                                            soundId = 20;
                                            forceSound = true;
                                            break;
                                        case 5:
                                            if (!tilted) {
                                                hitBumper(11);
                                                break;
                                            }
                                            soundId = 20;
                                            forceSound = true;
                                            break;
                                        case 6:
                                            if (side == 4) {
                                                ballData[owner * 9 + 4] = 1;
                                                activateTarget(1);
                                                break;
                                            }
                                            if (side == 5) {
                                                hitLockTarget(87);
                                                break;
                                            }
                                            if (side == 6) {
                                                hitLockTarget(88);
                                                break;
                                            }
                                            if (side == 7) {
                                                hitLockTarget(89);
                                                break;
                                            }
                                            if (side == 3) {
                                                tryLightGate(109);
                                            }
                                            break;
                                        case 15:
                                            if (side == 1) {
                                                hitRollover(84, 125);
                                                break;
                                            }
                                            if (side == 2) {
                                                hitRollover(85, 126);
                                                break;
                                            }
                                            if (side == 3) {
                                                hitRollover(86, 127);
                                            }
                                            break;
                                        case 16:
                                            // Case 16 raises the magnitude of each non-zero
                                            // velocity component by 15 and keeps its sign.
                                            // Components that are exactly zero stay zero.
                                            if (ballData[owner * 9 + 2] > 0) {
                                                ballData[owner * 9 + 2] += 15;
                                            }
                                            if (ballData[owner * 9 + 2] < 0) {
                                                ballData[owner * 9 + 2] -= 15;
                                            }
                                            if (ballData[owner * 9 + 3] > 0) {
                                                ballData[owner * 9 + 3] += 15;
                                            }
                                            if (ballData[owner * 9 + 3] < 0) {
                                                ballData[owner * 9 + 3] -= 15;
                                            }
                                            break;
                                        case 17:
                                            if (side == 2) {
                                                // During the bonus round this hole pays the jackpot
                                                // and ends the round. Otherwise it starts the roulette,
                                                // handles the tutorial transfer, or simply holds the
                                                // ball for 500 ms.
                                                if (bonusRoundActive) {
                                                    int holdTime = 1000;
                                                    if (!tilted) {
                                                        bonusStartTime = clockNow;
                                                        String text = "\n";
                                                        // The jackpot is never paid below 1000000. It is
                                                        // reset to 1000000 after payout.
                                                        if (jackpot < 1000000) {
                                                            jackpot = 1000000;
                                                        }
                                                        int steps;
                                                        // jackpot / (jackpot / 10) is 10 for any jackpot of
                                                        // 1000000 or more, so the score ticker shows 11
                                                        // lines. The check for zero only guards against the
                                                        // divisor being zero.
                                                        if ((steps = jackpot / (jackpot / 10)) == 0) {
                                                            steps = 1;
                                                        }
                                                        for (int k = 0; k <= steps; k++) {
                                                            text = text + replacePlaceholder(labels[118],
                                                                    (playerScore + k * (jackpot / steps)) + "", 1) + '\n';
                                                        }
                                                        awardPoints(jackpot);
                                                        String totals = text
                                                                + replacePlaceholder(labels[117], playerScore + "", 1)
                                                                + '\n'
                                                                + replacePlaceholder(labels[117], playerScore + "", 1);
                                                        String message = replacePlaceholder(labels[138], jackpot + "", 1) + totals;
                                                        // The ball is held for 1000 ms plus however long the
                                                        // queued message is displayed, so the lamps and the
                                                        // release both wait for the text.
                                                        holdTime = 1000 + queueMessageTimed(message, 1850, 0, 0);
                                                        jackpot = 1000000;
                                                        bonusRoundActive = false;
                                                        stopMusic();
                                                        playSound(9, 500, 1);
                                                        fillRowMode(6, 0, 0, holdTime, 0);
                                                        fillRowMode(1, 0, 0, holdTime, 0);
                                                        startLampAnimation(20, 0, holdTime, false);
                                                        startLampAnimation(19, 0, holdTime, false);
                                                        fillRowMode(17, 8, 1, holdTime, 0);
                                                        fillRowMode(18, 8, 1, holdTime, 0);
                                                        fillRowMode(24, 8, 0, holdTime, 0);
                                                        fillRowMode(27, 8, 0, holdTime, 0);
                                                        fillRowMode(25, 9, 0, holdTime, 0);
                                                        fillRowMode(28, 9, 0, holdTime, 0);
                                                        fillRowMode(26, 10, 0, holdTime, 0);
                                                        fillRowMode(29, 10, 0, holdTime, 0);
                                                        fillRowMode(9, 12, 1, holdTime, 0);
                                                        fillRowMode(10, 12, 1, holdTime, 0);
                                                        fillRowMode(11, 12, 1, holdTime, 0);
                                                        startFlash(bonusStartTime, holdTime, 125, 2);
                                                    }
                                                    setSpriteFlagged(owner, 23680, 37248, 2500, 0, holdTime, false);
                                                } else if (!isFull(6, 1) && bonusType == -1 && !rouletteActive && !tilted) {
                                                    setSpriteFlagged(owner, 23680, 37248, 2500, 0, 30000, false);
                                                    rouletteStartPattern = readPattern(6);
                                                    rouletteActive = true;
                                                    rouletteStepTime = clockNow;
                                                    rouletteSteps = 0;
                                                    rouletteSlots = countState(6, 0);
                                                    int itemCount = 0;
                                                    // Only items whose progress flags 114 to 118 are
                                                    // still 0 are offered, so bought items drop out of
                                                    // the list.
                                                    for (int k = 0; k < 5; k++) {
                                                        if (cellFlags[k + 114] == 0) {
                                                            rouletteEntries[itemCount++] = (short) (k + 114);
                                                        }
                                                    }
                                                    // Starting the roulette cancels any running special mode
                                                    // and sets multiplier back to 1.
                                                    if (countdown != -1) {
                                                        if (countState(9, 1) <= 0) {
                                                            fillRowMode(9, 2, 0, 1000, 0);
                                                        }
                                                        if (countState(10, 1) <= 0) {
                                                            fillRowMode(10, 2, 0, 1000, 0);
                                                        }
                                                        if (countState(11, 1) <= 0) {
                                                            fillRowMode(11, 2, 0, 1000, 0);
                                                        }
                                                        multiplier = 1;
                                                        countdown = -1;
                                                    }
                                                    stopMusicAfter = true;
                                                    soundId = 10;
                                                } else if (bonusType == 4 && !transferActive) {
                                                    if (bonusType == 4) {
                                                        if (cellFlags[171] == 0) {
                                                            lightRowBits(20, 108);
                                                        } else if (cellFlags[178] == 0) {
                                                            lightRowBits(21, 108);
                                                        } else if (cellFlags[185] == 0) {
                                                            lightRowBits(22, 108);
                                                        }
                                                    }
                                                    // Direction 1 carries the ball from the hole to the
                                                    // lower position. Its velocity is zeroed so only the
                                                    // transfer moves it.
                                                    transferDirection = 1;
                                                    ballData[owner * 9 + 3] = 0;
                                                    ballData[owner * 9 + 2] = 0;
                                                    ballCaptured = true;
                                                    transferStartX = 23680;
                                                    transferStartY = 37120;
                                                    transferEndX = 12160;
                                                    transferEndY = 52352;
                                                    transferActive = true;
                                                    transferStartTime = clockNow;
                                                } else {
                                                    setSpriteFlagged(owner, 23680, 37248, 2500, 0, 500, false);
                                                }
                                                bounce = false;
                                                break;
                                            }
                                            if (side == 1) {
                                                int holdTime = 0;
                                                // Without the tutorial's step 4 and without lamp 12
                                                // in mode 1, or when a transfer is already running,
                                                // the ball is held here. Otherwise it is sent back
                                                // up to the upper hole.
                                                if (bonusType != 4 && !isFull(12, 1) || transferActive) {
                                                    if (bonusType != -1) {
                                                        setSpriteFlagged(owner, 12160, 52352, 2500, 1500, 500, false);
                                                    } else if (isFull(4, 3) && !multiballActive && !tilted) {
                                                        // The multiball level comes from lamp row 12. Levels
                                                        // 0, 1 and 2 start 2, 4 and 6 extra balls, and the
                                                        // award is 750, 1500 or 2250 points.
                                                        int level = countState(12, 1);
                                                        awardPoints(750 * (level + 1));
                                                        if (level == 0) {
                                                            multiballCount = 2;
                                                            soundVolume = 260;
                                                            holdTime = queueMessageTimed(replacePlaceholder(labels[140], multiballCount + "", 1), 1850, 0, 0);
                                                            stopMusicAfter = true;
                                                            soundId = 16;
                                                            multiballActive = true;
                                                            startLampAnimation(111, 0, 4194303, false);
                                                        } else if (level == 1) {
                                                            multiballCount = 4;
                                                            soundVolume = 260;
                                                            holdTime = queueMessageTimed(replacePlaceholder(labels[141], multiballCount + "", 1), 1850, 0, 0);
                                                            stopMusicAfter = true;
                                                            soundId = 16;
                                                            multiballActive = true;
                                                            startLampAnimation(112, 0, 4194303, false);
                                                        } else if (level == 2) {
                                                            multiballCount = 6;
                                                            soundVolume = 260;
                                                            stopMusicAfter = true;
                                                            soundId = 16;
                                                            holdTime = queueMessageTimed(replacePlaceholder(labels[142], multiballCount + "", 1), 1850, 0, 0);
                                                            multiballActive = true;
                                                            startLampAnimation(113, 0, 4194303, false);
                                                        }
                                                        startFlash(clockNow, holdTime, 125, 0);
                                                        fillRowMode(4, 0, 0, holdTime, 1);
                                                        startLampAnimation(20, 0, holdTime, true);
                                                        setSpriteFlagged(owner, 12160, 52352, 2500, 1500, holdTime, false);
                                                    } else if (multiballActive) {
                                                        setSpriteWithIndex(owner, 12160, 52352, 2500, 1500,
                                                                queueMessageTimed(labels[130], 1850, -1, 0), false, 20);
                                                        soundId = 28;
                                                        forceSound = true;
                                                    } else {
                                                        setSpriteWithIndex(owner, 12160, 52352, 2500, 1500,
                                                                queueMessageTimed(labels[124], 1850, -1, 0), false, 20);
                                                        soundId = 28;
                                                        forceSound = true;
                                                    }
                                                } else {
                                                    if (bonusType == 4) {
                                                        if (cellFlags[173] == 0) {
                                                            lightRowBits(20, 51);
                                                        } else if (cellFlags[180] == 0) {
                                                            lightRowBits(21, 51);
                                                        } else if (cellFlags[187] == 0) {
                                                            lightRowBits(22, 51);
                                                        }
                                                    } else {
                                                        queueMessageTimed(labels[139], 1850, 3, 0);
                                                        startLampAnimation(20, 0, 4194303, true);
                                                        if (!bonusRoundActive) {
                                                            startLampAnimation(19, 1, 1000, false);
                                                        }
                                                        awardPoints(3000);
                                                    }
                                                    transferDirection = -1;
                                                    // The transfer speed uses the ball's vertical speed
                                                    // but is never below 2000.
                                                    if ((transferSpeed = abs(ballData[owner * 9 + 3])) < 2000) {
                                                        transferSpeed = 2000;
                                                    }
                                                    ballData[owner * 9 + 3] = 0;
                                                    ballData[owner * 9 + 2] = 0;
                                                    ballCaptured = true;
                                                    transferEndX = 23680;
                                                    transferEndY = 37120;
                                                    transferStartX = 12160;
                                                    transferStartY = 52352;
                                                    GameScreen.transferY = 52352;
                                                    transferActive = true;
                                                    transferStartTime = clockNow;
                                                }
                                                bounce = false;
                                            }
                                            break;
                                        case 18:
                                            if (side == 2 && !tilted) {
                                                if (!animateNextLamp(7, 0, 500, true) && !isFull(7, 3)) {
                                                    awardPoints(750);
                                                    soundId = 23;
                                                } else {
                                                    fillRowMode(7, 0, 0, 1000, 1);
                                                    awardPoints(1000);
                                                    soundId = 14;
                                                }
                                            }
                                            if (side == 1) {
                                                if (sparksActive) {
                                                    sparksActive = false;
                                                    sparkTimeLeft = -1;
                                                }
                                                if (!tilted) {
                                                    if (!animateNextLamp(8, 0, 500, true) && !isFull(8, 3)) {
                                                        awardPoints(750);
                                                        soundId = 23;
                                                        break;
                                                    }
                                                    fillRowMode(8, 0, 0, 1000, 1);
                                                    awardPoints(1000);
                                                    soundId = 14;
                                                }
                                            }
                                            break;
                                        case 20:
                                            if (side == 4) {
                                                activateTarget(2);
                                                break;
                                            }
                                            if (side == 1) {
                                                activateTarget(3);
                                                break;
                                            }
                                            if (side == 3) {
                                                deactivateTarget(3);
                                                break;
                                            }
                                            if (side == 2) {
                                                deactivateTarget(2);
                                            }
                                            break;
                                        case 22:
                                            if (!tilted) {
                                                if (side == 2) {
                                                    leftGateTime = clockNow;
                                                }
                                                if (side == 1) {
                                                    rightGateTime = clockNow;
                                                }
                                            }
                                            break;
                                        case 23:
                                            if (side == 2) {
                                                ballData[owner * 9 + 4] = 0;
                                                break;
                                            }
                                            if (side == 1) {
                                                ballData[owner * 9 + 4] = 0;
                                            }
                                            break;
                                        case 24:
                                            if (side == 1) {
                                                ballData[owner * 9 + 4] = 0;
                                                deactivateTarget(1);
                                                break;
                                            }
                                            if (side == 2) {
                                                ballData[owner * 9 + 4] = 0;
                                                deactivateTarget(0);
                                            }
                                            break;
                                        case 25:
                                            if (side == 1) {
                                                ballData[owner * 9 + 4] = 0;
                                                deactivateTarget(5);
                                                break;
                                            }
                                            if (side == 2) {
                                                ballData[owner * 9 + 4] = 0;
                                                deactivateTarget(4);
                                            }
                                            break;
                                        case 26:
                                            if (side == 2) {
                                                deactivateTarget(7);
                                                ballData[owner * 9 + 4] = 0;
                                                break;
                                            }
                                            if (side == 1) {
                                                deactivateTarget(8);
                                                ballData[owner * 9 + 4] = 0;
                                            }
                                            break;
                                        case 27:
                                            if (side == 2) {
                                                activateTarget(7);
                                                ballData[owner * 9 + 4] = 3;
                                                break;
                                            }
                                            if (side == 1) {
                                                activateTarget(8);
                                                ballData[owner * 9 + 4] = 3;
                                            }
                                            break;
                                        case 28:
                                            if (side == 1) {
                                                ballData[owner * 9 + 4] = 3;
                                                activateTarget(5);
                                            }
                                            break;
                                        case 29:
                                            if (side == 3) {
                                                sparksActive = true;
                                                sparkTimeLeft = 3000;
                                            }
                                            if (side == 4) {
                                                sparksActive = false;
                                                sparkTimeLeft = -1;
                                            }
                                            if (side == 5) {
                                                sparksActive = false;
                                                sparkTimeLeft = -1;
                                            }
                                            break;
                                        case 31:
                                            if (side == 1) {
                                                soundVolume = 60;
                                                soundId = 19;
                                                forceSound = true;
                                                if (!tilted) {
                                                    awardPoints(200);
                                                    addEndBonus(200);
                                                }
                                                startLampAnimation(11, 24, 250, false);
                                            }
                                            break;
                                        case 32:
                                            if (side == 1) {
                                                soundVolume = 60;
                                                soundId = 19;
                                                forceSound = true;
                                                if (!tilted) {
                                                    awardPoints(200);
                                                    addEndBonus(200);
                                                }
                                                startLampAnimation(12, 24, 250, false);
                                            }
                                            break;
                                        case 33:
                                            ballData[owner * 9 + 2] += 250;
                                            break;
                                        case 34:
                                            if (side == 1) {
                                                // The ramp entry speed is capped at 8500, so
                                                // lightInterval is never below 100 - 70 = 30. For
                                                // example, a speed of 6000 gives 100 - 50 = 50.
                                                int speed = abs(ballData[owner * 9 + 3]);
                                                rampDirection = 1;
                                                if (speed > 8500) {
                                                    speed = 8500;
                                                }
                                                lightInterval = 100 - speed / 120;
                                                lightTime = clockNow;
                                                soundId = 18;
                                                forceSound = true;
                                                int points;
                                                // A higher lamp count on row 12 pays a larger share
                                                // of the entry speed. At speed 6000, level 3 pays
                                                // 3000 points and level 0 pays 600.
                                                if (countState(12, 3) == 3) {
                                                    points = speed / 2;
                                                    countStart = speed / 10;
                                                } else if (countState(12, 3) == 2) {
                                                    points = speed / 3;
                                                    countStart = speed / 70;
                                                } else if (countState(12, 3) == 1) {
                                                    points = speed / 4;
                                                    countStart = speed / 25;
                                                } else {
                                                    points = speed / 10;
                                                    countStart = speed / 20;
                                                }
                                                awardPoints(points);
                                                if (countState(12, 3) > 0 && countState(12, 1) != 3) {
                                                    String text = replacePlaceholder(labels[129], countStart + "", 1)
                                                            + '\n'
                                                            + replacePlaceholder(labels[118], points + "", 1);
                                                    queueMessageTimed(text, 1850, 3, 0);
                                                }
                                                indicatorDelay = clockNow;
                                                break;
                                            }
                                            if (side == 2) {
                                                rampDirection = -1;
                                                int speed;
                                                // Leaving the ramp uses a lower cap of 6000, which
                                                // gives a lightInterval of at least 50.
                                                if ((speed = abs(ballData[owner * 9 + 3])) > 6000) {
                                                    speed = 6000;
                                                }
                                                lightInterval = 100 - speed / 120;
                                                lightTime = clockNow;
                                                soundId = 18;
                                            }
                                            break;
                                        case 35:
                                            if (side == 1) {
                                                ballCaptured = true;
                                                if (multiballActive) {
                                                    if (multiballCount == 0) {
                                                        multiballActive = false;
                                                    }
                                                    if (bonusType != -1) {
                                                        savedStates[8] = 0;
                                                        savedStates[9] = 0;
                                                    }
                                                    setSpriteFlagged(owner, ballData[owner * 9], ballData[owner * 9 + 1], 0, 0, 3700, false);
                                                }
                                                break;
                                            }
                                            if (side == 2) {
                                                if (ballData[owner * 9 + 3] > 0) {
                                                    setSpriteFlagged(owner, ballData[owner * 9], ballData[owner * 9 + 1], 0, 0, 100, false);
                                                    sparksActive = true;
                                                    sparkTimeLeft = 4000;
                                                }
                                                ballCaptured = false;
                                            }
                                            break;
                                        case 36:
                                            if (side == 1) {
                                                if (!tilted) {
                                                    hitDropTarget(81);
                                                }
                                                break;
                                            }
                                            if (side == 2) {
                                                if (!tilted) {
                                                    hitDropTarget(82);
                                                }
                                                break;
                                            }
                                            if (side == 3 && !tilted) {
                                                hitDropTarget(83);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (stopMusicAfter) {
                                        stopMusic();
                                    }
                                    // In demo mode, sounds play only when forceSound is set.
                                    // Otherwise any valid sound id plays.
                                    if (!tilted && soundId >= 0 || forceSound) {
                                        playSound(soundId, soundVolume, 1);
                                    }
                                    keepBall = bounce;
                                }
                                // A non-bouncing contact such as a drain, hold or transfer sets
                                // hitDistance to -2. The ball is then not moved any further this
                                // frame.
                                if (!keepBall) {
                                    hitDistance = -2;
                                    break;
                                }
                                // Flag bits 0x80 and 0x40 mark a solid wall. Hits without them are
                                // sensors, and the loop goes on to the next hit.
                                if ((edges[shapeEdges[hitList[hit * 3 + 1]] + hitList[hit * 3 + 2] * 5 + 4] & 0xC0) != 0) {
                                    hitDistance = hitList[hit * 3];
                                    hitShape = hitList[hit * 3 + 1];
                                    hitEdge = hitList[hit * 3 + 2];
                                    break;
                                }
                            }
                            hit++;
                        }

                        // A value of -1 applies the full free step. A value of -2 leaves the ball
                        // where it was held or removed.
                        if (hitDistance < 0) {
                            if (hitDistance == -1) {
                                ballData[idx * 9] += moveX;
                                ballData[idx * 9 + 1] += moveY;
                                ballData[idx * 9 + 3] += fall;
                            }
                            break;
                        }

                        int nx = edges[shapeEdges[hitShape] + hitEdge * 5 + 2];
                        int ny = edges[shapeEdges[hitShape] + hitEdge * 5 + 3];

                        // A positive dot product means the ball is already moving away from the
                        // wall, so only gravity is applied.
                        int dot = (nx * ballData[idx * 9 + 2] + ny * ballData[idx * 9 + 3]) >> 6;
                        if (dot > 0) {
                            ballData[idx * 9 + 3] += fall;
                            break;
                        }

                        // The velocity component along the normal is removed 320/256 times, which
                        // is 1.25. So 25% of the normal speed is reflected back out of the wall.
                        int projX = ((dot >> 6) * (nx >> 6)) >> 10;
                        int projY = ((dot >> 6) * (ny >> 6)) >> 10;

                        ballData[idx * 9 + 2] -= (projX * 320) >> 8;
                        ballData[idx * 9 + 3] -= (projY * 320) >> 8;

                        // A wall with bit 0x80 set is a kicker. It adds an impulse along its
                        // normal of 54 times (flags & 0x7E), plus random jitter from the top bits
                        // of nextRandomInt.
                        if ((edges[shapeEdges[hitShape] + hitEdge * 5 + 4] & 0x80) != 0) {
                            int param = edges[shapeEdges[hitShape] + hitEdge * 5 + 4] & 0x7E;
                            int extra = (216 * param >> 2) + (nextRandomInt() >> 23);
                            ballData[idx * 9 + 2] += (extra * nx) >> 14;
                            ballData[idx * 9 + 3] += (extra * ny) >> 14;
                        }

                        // The unit step is the move direction scaled to length 256. The ball is
                        // pushed out in these increments.
                        int stepX = (moveX << 8) / len;
                        int stepY = (moveY << 8) / len;

                        int prevX = ballData[idx * 9];
                        int prevY = ballData[idx * 9 + 1];

                        int segStartX = (points[edges[shapeEdges[hitShape] + hitEdge * 5] << 1] << 4) + shapeOffsets[hitShape << 1];
                        int segStartY = (points[(edges[shapeEdges[hitShape] + hitEdge * 5] << 1) + 1] << 4) + shapeOffsets[(hitShape << 1) + 1];
                        int segEndX = (points[edges[shapeEdges[hitShape] + hitEdge * 5 + 1] << 1] << 4) + shapeOffsets[hitShape << 1];
                        int segEndY = (points[(edges[shapeEdges[hitShape] + hitEdge * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(hitShape << 1) + 1];

                        if (intersectLines(clipResult, segStartX, segStartY, segEndX, segEndY,
                                           ballData[idx * 9], ballData[idx * 9 + 1],
                                           ballData[idx * 9] + moveX, ballData[idx * 9 + 1] + moveY)) {

                            int intersectX = clipResult[0];
                            int intersectY = clipResult[1];

                            // remember the contact point, keeping at most 24 of them
                            if (sparksActive) {
                                while (sparkPointCount >= 24) {
                                    for (int shift = 1; shift < sparkPointCount; shift++) {
                                        System.arraycopy(sparkPoints, shift * 3, sparkPoints, (shift - 1) * 3, 3);
                                    }
                                    sparkPointCount--;
                                }
                                if (sparkPointCount < 24) {
                                    int slot = sparkPointCount++;
                                    sparkPoints[slot * 3] = 1203;
                                    // Positions are stored at 1/256 of world scale.
                                    sparkPoints[slot * 3 + 1] = (intersectX * 256) >> 16;
                                    sparkPoints[slot * 3 + 2] = (intersectY * 256) >> 16;
                                }
                            }
                        }

                        // push the ball back out of the wall along its direction of travel
                        int moved = 0;
                        // Moving along the normal needs no push-out. Otherwise the ball advances
                        // until it crosses the wall line, then backs off two steps so it ends on
                        // the near side.
                        if (nx * stepX + ny * stepY > 0) {
                            moved = 0;
                        } else {
                            do {
                                prevX += stepX;
                                prevY += stepY;
                                moved += 256;
                            } while (crossProduct(segStartX, segStartY, segEndX, segEndY, prevX, prevY) >= 0);
                            prevX -= stepX << 1;
                            prevY -= stepY << 1;
                        }

                        ballData[idx * 9] = prevX;
                        ballData[idx * 9 + 1] = prevY;

                        // Each sub-step uses its pushed distance as a share of the step length,
                        // plus 1. The plus 1 makes sure remaining always shrinks and the loop
                        // ends.
                        remaining -= (moved << 8) / len + 1;
                    }

                    // The current ball drained and the later balls moved into its slot, so the
                    // same index is processed again.
                    if (ballCount < entityCountSnapshot) i--;
                } else {
                    if ((ballHoldFlags[i] & 2) != 0) ballHoldTimes[i] -= frameDelta;
                    else ballHoldTimes[i] -= elapsedMs;
                    // When the countdown expires, the entity's sound plays, unless its index table
                    // entry is negative.
                    if (ballHoldTimes[i] <= 0 && ballReleaseSounds[i] >= 0) {
                        playSound(ballReleaseSounds[i], 128, 1);
                    }
                }
            }

            stepLampAnimations(elapsedMs);
            for (int i = 0; i < 4; i++) {
                // Segments in state 2 are reset once per frame after the sprites step.
                if (keyZoneLists[i] == 2) lowerFlipper(i);
            }

            // The round ended this frame. The mode switches to 3 so no further physics runs until
            // the end-of-round message has been shown.
            if (ballLost) {
                gameMode = 3;
                finishRound();
                String summary = "\n";
                // The end bonus is ballBonus times (1 + the row 5 count). For example, 400
                // with a count of 2 gives 1200.
                int multiplierValue = 1 + countState(5, 3);
                int bonus;

                if (countState(5, 3) == 0) {
                    summary = summary + replacePlaceholder(labels[83], ballBonus + "", 1) + '\n';
                    bonus = ballBonus;
                } else {
                    bonus = ballBonus * multiplierValue;
                    summary = summary + replacePlaceholder(labels[83], ballBonus + "", 1);
                    summary = summary + '\n' + replacePlaceholder(labels[102], multiplierValue + "", 1);
                    summary = summary + '\n' + replacePlaceholder(labels[83], bonus + "", 1) + '\n';
                }

                ballBonus = 0;
                setRow(5, 0);

                if (extraBalls > 0) {
                    summary = summary + labels[116] + '\n';
                }

                stopMusic();
                // The final-game message is shown only with at most one bonus and no continues.
                // The sound depends on whether this was the last player of the game.
                if (ballsLeft <= 1 && extraBalls <= 0) {
                    if (currentPlayer >= playersInGame - 1) {
                        playSound(12, 200, 1);
                    } else {
                        playSound(11, 200, 1);
                    }

                    queueMessageTimed(labels[115] + '\n' +
                                      playerNames[currentPlayer] + '\n' +
                                      replacePlaceholder(labels[118], playerScore + "", 1) +
                                      summary +
                                      replacePlaceholder(labels[117], bonus + playerScore + "", 1), 1850, 0, 0);
                } else {
                    playSound(11, 200, 1);
                    if (extraBalls > 0) {
                        queueMessageTimed(labels[116] + '\n' +
                                          playerNames[currentPlayer] + '\n' +
                                          replacePlaceholder(labels[118], playerScore + "", 1) +
                                          summary +
                                          replacePlaceholder(labels[117], bonus + playerScore + "", 1), 1850, 0, 0);
                    } else {
                        queueMessageTimed(labels[120] + '\n' +
                                          playerNames[currentPlayer] + '\n' +
                                          replacePlaceholder(labels[118], playerScore + "", 1) +
                                          summary +
                                          replacePlaceholder(labels[117], bonus + playerScore + "", 1), 1850, 0, 0);
                    }
                }

                addScore(bonus);

                bonusActive = true;
            }

            updateCamera(elapsedMs);
            // shakeCountdown drops by 1 plus elapsedMs / 32 each frame, while nudgeMeter drops by the
            // frame time.
            if (shakeCountdown >= 0) shakeCountdown -= (elapsedMs >> 5) + 1;
            if (nudgeMeter >= 0) nudgeMeter -= elapsedMs;
        } else if (gameMode == 1500) {
            updateCamera(elapsedMs);
            updateEvents(elapsedMs);
            stepLampAnimations(elapsedMs);
        } else if (gameMode != 1) {
            if (gameMode == 3) {
                // The board is reset only after all queued end-of-round messages have been shown.
                // The mode then moves to idle mode 1.
                if (isMessageQueueEmpty()) {
                    gameMode = 1;
                    endBall();
                }
                updateCamera(elapsedMs);
            }
        } else {
            updateCamera(elapsedMs);
        }

        redrawRequested = true;
        return !quitRequested;
    }

	private static void stepLampAnimations(int elapsedMs) {

		for (int i = 0; i < lampAnimCount; i++) {

			// each sprite is packed into two ints: cell/phase/frame and flag/type/life
			int cellIndex = lampAnims[(i << 1)] >> 20;
			int typeId = (lampAnims[(i << 1) + 1] >> 22) & 0xff;
			int phase = (lampAnims[i << 1] >> 6) & 0x3fff;
			int frame = lampAnims[(i << 1)] & 0x3f;
			int life = lampAnims[(i << 1) + 1] & 0x3fffff;

			int moveFlag = (lampAnims[(i << 1) + 1] & 0x80000000) != 0 ? 1 : 0;

			int pattern = lampAnimDefs[(typeId << 1) + 1];
			int frameCount = lampAnimDefs[typeId << 1] & 0x3f;
			int speed = lampAnimDefs[typeId << 1] >> 6;

			// a life of 0x3fffff never expires
			if (life >= 0x3fffff || (life -= elapsedMs) >= 0) {


				phase += elapsedMs;
				// Carries phase overflow into whole frames, so large step counts can advance
				// several frames.
				while (phase >= speed) {
					phase -= speed;
					frame++;
				}

				while (frame >= frameCount) {
					frame -= frameCount;
				}


				// The bit for the current frame, read from the high end of the pattern, picks cell
				// value 3 or 2.
				cellFlags[cellIndex] = (byte) (((pattern & (1L << frameCount - 1 - frame)) > 0L ? 1 : 0) + 2L);

				lampAnims[(i << 1)] = (cellIndex << (10 + 10)) | phase << 6 | frame;
				lampAnims[(i << 1) + 1] = ((moveFlag != 0 ? 0x80000000 : 0) | typeId << (6 + 16)) | life;
			} else {

				if (moveFlag != 0) {
					turnLampOn(cellIndex);
				} else {
					turnLampOff(cellIndex);
				}
				// The release calls are expected to remove this entry and pull a later one into
				// slot i, so the same index is visited again.
				i--;
			}
		}
	}

	private static void updateCamera(int elapsedMs) {
		int targetX = 0;
		int targetY = 0;
		if (smoothedTime - ballData[6] > 1000) {
			// Positions are in 8.8 fixed point; after 1000 ticks since ballData[6] the camera
			// follows the second point instead of the first.
			targetX = (ballData[7] * 256) >> 8;
			targetY = (ballData[8] * 256) >> 8;
		} else {
			targetX = (ballData[0] * 256) >> 8;
			targetY = (ballData[1] * 256) >> 8;
		}

		// Horizontal clamp against a 320-pixel view with half-width 160; map smaller and larger
		// than the view clamp in opposite directions.
		if (320 > cameraMapWidth) {
			if (cameraMapWidth - ((targetX >> 8) - tableOriginX) > 320 - 160) {
				targetX = ((cameraMapWidth - 160) + tableOriginX) << 8;
			} else if (160 - ((targetX >> 8) - tableOriginX) < 0) {
				targetX = (160 + tableOriginX) << 8;
			}
		} else if (320 < cameraMapWidth) {
			if (cameraMapWidth - ((targetX >> 8) - tableOriginX) < 160) {
				targetX = ((cameraMapWidth - 160) + tableOriginX) << 8;
			} else if (160 - ((targetX >> 8) - tableOriginX) > 0) {
				targetX = (160 + tableOriginX) << 8;
			}
		}

		// The visible height is 240 minus the HUD bar (font height plus 4); the target is clamped
		// so the view stays inside the map, or centred when the map is smaller than the view.
		if (240 - (getFontHeight(512 * 4 * 4) + 4) > cameraMapHeight) {
			if (cameraMapHeight - ((targetY >> 8) - tableOriginY) > (240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) {
				targetY = (((cameraMapHeight -  ((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1)) + tableOriginY) << 8);
			} else if (((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) - ((targetY >> 8) - tableOriginY) < 0) {
				targetY = (((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) + tableOriginY) << 8;
			}
		} else if (240 - (getFontHeight(512 * 4 * 4) + 4) < cameraMapHeight) {
			if (cameraMapHeight - ((targetY >> 8) - tableOriginY) < (240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) {
				targetY = (((cameraMapHeight -  ((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1)) + tableOriginY) << 8);
			} else if (((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) - ((targetY >> 8) - tableOriginY) > 0) {
				targetY = (((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) + tableOriginY) << 8;
			}
		}

		cameraTargetX = targetX;
		cameraTargetY = targetY;

		// On the first frame after loading, the camera jumps straight to the target instead of
		// easing toward it.
		if (snapCamera) {



			// Mode 1500 sweeps the camera along a sine path across the whole map instead of
			// following a target.
			if (gameMode == 1500) {
				short sinVal = sinTable[(((angle << 1) >> 8) + 180) % 360];
				int sign = sinVal < 0 ? -1 : 1;
				int val = 16384 - abs(sinVal);
				// Squaring (1 - |sin|) in 14-bit fixed point eases the x sweep; for sin 16384 it
				// gives 0, so xSin is 16384 times the sign.
				sinVal = (short) ((val * val) >> 14);
				int xSin = (16384 - sinVal) * sign;

				sinVal = sinTable[angle >> 8];


				// Maps xSin from -16384..16384 to 0..256 and scales the spare width, so camX runs
				// from 320<<7 to cameraMapWidth<<7.
				camX = (320 << 7) + (cameraMapWidth - 320) * ((xSin + 16384) >> 7);


				camY = ((240 - (getFontHeight(512 * 4 * 4) + 4)) << 7) + ((cameraMapHeight - 240 + (getFontHeight(512 * 4 * 4) + 4)) * ((sinVal + 16384) >> 7));
				// angle carries 8 fractional bits, so 92160 is 360 degrees; the x lookup doubles
				// it and offsets by 180 before wrapping at 360.
				angle = (angle + (elapsedMs << 3)) % 92160;
			} else {
				camX = targetX;
				camY = targetY;
			}

			snapCamera = false;
			return;
		}
		if (gameMode == 1500) {
			short sinVal = sinTable[(((angle << 1) >> 8) + 180) % 360];
			int sign = sinVal < 0 ? -1 : 1;
			int val = 16384 - abs(sinVal);
			sinVal = (short) ((val * val) >> 14);
			int xSin = (16384 - sinVal) * sign;

			sinVal = sinTable[angle >> 8];


			camX = (320 << 7) + (cameraMapWidth - 320) * ((xSin + 16384) >> 7);


			camY = ((240 - (getFontHeight(512 * 4 * 4) + 4)) << 7) + ((cameraMapHeight - 240 + (getFontHeight(512 * 4 * 4) + 4)) * ((sinVal + 16384) >> 7));
			angle = (angle + (elapsedMs << 3)) % 92160;


		} else {
			// Eases toward the target by elapsedMs/256 of the gap, scaled by 433/256, which is about
			// 1.69.
			camX = camX + (((((targetX - camX) * elapsedMs) >> 8) * 433) >> 8);
			camY = camY + (((((targetY - camY) * elapsedMs) >> 8) * 433) >> 8);
		}
	}

	private static void endBall() {
		ballLost = false;

		
		
		if (!tilted) {
			saveSlot();
		}

		playerScores[currentPlayer] = playerScore;
		boolean firstEntry;
		// Moves to the next player once no continues remain; wrapping past the last player uses up
		// one round.
		if (extraBalls-- <= 0) {
			firstEntry = false;

			if (++currentPlayer >= playersInGame) {
				currentPlayer = 0;
				--ballsLeft;
			}
			extraBalls = 0;
			
			if (ballsLeft == 3) {
				firstEntry = true;
			}
		} else {
			firstEntry = false;
		}

		if (ballsLeft <= 0) {
			
			// merge every player's score into the high-score table
			for (int i = 0; i < playersInGame; i++) {
				String entryName = playerNames[i];
				int entryRank = playerScores[i];
				
				int scoreSlot = -1;
				
				int below = 0;
				// Loads table 0 if a different table or no table is held.
				if (scoreTableSlot != below || highScores == null) {

					loadScores(below);
				}
				// the table is stored as rows of 10 entries: score, rank, 0, time, flag
				for (int i1 = 0; i1 < 10; i1++) {
					// Inserts before the first lower score, so equal scores keep the older row
					// ahead; a score below all ten is not entered.
					if (entryRank > highScores[i1]) {
						// Shifts rows down one within each of the 5 int columns and 2 label
						// columns, dropping the tenth.
						for (int j = 10 - 2; j >= i1; j--) {
							for (int k = 0; k < 5; k++) {
								highScores[j + 1 + k * 10] = highScores[j + k * 10];
							}
							for (int k = 0; k < 2; k++) {
								highScoreNames[j + 1 + k * 10] = highScoreNames[j + k * 10];
							}
						}
						highScores[i1] = entryRank;
						highScores[i1 + 10] = i1;
						highScores[i1 + 20] = below;
						highScores[i1 + 30] = (int) (System.currentTimeMillis() / 1000L);
						highScores[i1 + 40] = 0;
						highScoreNames[i1] = entryName;
						highScoreNames[i1 + 10] = "";
						scoreSlot = i1;
						break;
					}
				}
				if (scoreSlot >= 0) {
					int rank = 1;
					int lastScore = -1;
					// Equal scores share a rank unless the row's flag is nonzero; e.g. scores
					// 50,50,40 rank 1,1,3.
					for (int i1 = 0; i1 < 10; i1++) {
						if (highScores[i1] != lastScore || highScores[i1 + 40] != 0) {
							rank = i1 + 1;
							highScores[i1 + 10] = rank;
							lastScore = highScores[i1];
						} else {
							highScores[i1 + 10] = rank;
						}
					}


					saveScores();
				}
			}


			// The game has ended, so the saved continue point is removed before the ranking is
			// shown.
			deleteRecord("flicontinue");
			resourceTable[355 + 1] = 2;
			resourceTable[355 + 1] = (short) 2;

			gameMode = 5;
			showRanking();
			return;
		}
		
		
		initBoard();
		loadPlayerTable(firstEntry);


		saveContinueGame();
		playerScore = playerScores[currentPlayer];



		startBallMusic();
	}

	private static void showRanking() {
		byte[] idxTable = new byte[playersInGame];
		int extraRows = 0;

		// insertion sort of the players by descending score
		for (int i = 0; i < playersInGame; i++) {
			idxTable[i] = (byte)i;
			int j, temp = i;
			// Strict less-than keeps players with equal scores in play order.
			for (j = i; j > 0 && playerScores[idxTable[j - 1]] < playerScores[temp]; j--) {
				byte t = idxTable[j - 1];
				idxTable[j - 1] = idxTable[j];
				idxTable[j] = t;
			}
		}
		
		
		StringBuffer str = new StringBuffer();
		
		if (gameMode == 5) {
			str.append("\n");
			for (int i = 0; i < playersInGame; i++) {
				byte index = idxTable[i];
				String rank = new StringBuffer().append(i + 1).toString();
				String s = new StringBuffer().append(playerScores[index]).toString();
				String[] args = { rank, playerNames[index], s };
				
				
				str.append(formatString(labels[27], args));
				if (i + 1 < playersInGame) {
					str.append("\n");
				}
			}
		} else {
			boolean highlight = false;
			int lineSpacing = 0;
			String temp = labels[27];
			// Counts extra lines per formatted row so scrolling moves a whole row at a time.
			for (int i = 0, len = temp.length(); i < len; i++) {
				if (temp.charAt(i) == '\n') {
					lineSpacing++;
				}
			}
			
			
			str.append("\n");
			extraRows++;
			

			for (int i = 0; i < 10; i++) {
				String rank = new StringBuffer().append(highScores[i + 10]).toString();
				String s = new StringBuffer().append(highScores[i]).toString();
				String[] args = { rank, highScoreNames[i], s };
				
				
				// mark a table row that belongs to one of this game's players
				for (int j = 0; j < playersInGame; j++) {
					if (highScoreNames[i].equals(playerNames[j]) && highScores[i] == playerScores[j]) {
						// Char 24 marks the row for the text renderer.
						str.append((char)24);
						highlight = true;
						break;
					}
				}
				
				
				// rows before the first marked one are scrolled past
				if (highlight == false) {
					extraRows += 1 + lineSpacing;
				}
				str.append(formatString(labels[27], args));
				if (i + 1 < 10) {
					str.append("\n");
				}
			}
		}
		
		
		
		String string = str.toString();
		
		int width = 0;
		int lineWidth = getFontHeight(width) + 4;
		

		int height = 240 - (getFontHeight(512) + 4 + 8) - (getFontHeight( 0) + 4);
		
		
		firstVisibleLine = 0;
		wrapText(0, string, 300, height - (8 << 1), true);


		
		

		rankingBoxX = 10;
		rankingBoxY = lineWidth + 8;
		rankingBoxWidth = 300;
		rankingBoxHeight = height - (8 << 1);
		
		rankingTextX = rankingBoxX;
		rankingTextY = rankingBoxY;
		
		
		
		// Text shorter than the box is centred vertically.
		if ((width = lineCount * getFontHeight( 0)) < rankingBoxHeight) {
			rankingTextY += (rankingBoxHeight >> 1) - (width >> 1);
		}
		if (textPageCount == 1) {
			rankingTextY = rankingBoxY;
			rankingBoxHeight = width;
		}

			

			rankingBoxX = rankingBoxX - 8;
			rankingBoxY =  rankingBoxY - 8;
			rankingBoxWidth =  rankingBoxWidth + (8 << 1);
			rankingBoxHeight =  rankingBoxHeight + (8 << 1);
			
			
			rankingFont = 0;
			rankingFirstLine = 0;
			
			


			
			
			// Scrolls so the first highlighted row is in view.
			while (extraRows-- > 0) {
				scrollRanking(2);
			}
			




		}

  /**
   * Draws one frame into the 320x240 screen. Modes 5 and 6 skip the map and draw a timed curtain
   * with a message and item list; every other mode draws the map, its objects, the actors and a
   * lens over each actor.
   */
  private static void renderFrame()
  {
    if (gameMode != 5 && gameMode != 6)
    {
      int originX = 160 - (camX >> 8);
      // Map space below a top bar of one font line plus 4 pixels. The camera is kept in fixed
      // point with 8 fractional bits, and the origin puts it in the middle of the screen.
      int originY = (240 - (getFontHeight(8192) + 4) >> 1) - (camY >> 8) + (getFontHeight(8192) + 4);
      // A map narrower than the screen is centred. Otherwise the origin is clamped so that no area
      // beyond the map edge scrolls into view.
      if (320 > mapPixelWidth)
      {
        originX = 320 - mapPixelWidth >> 1;
      }
      else if (originX > 0)
      {
        originX = 0;
      }
      else if (originX < 320 - mapPixelWidth)
      {
        originX = 320 - mapPixelWidth;
      }
      // The same rule applies vertically, measured within the area below the top bar.
      if (240 - (getFontHeight(8192) + 4) > mapPixelHeight)
      {
        originY = (240 - (getFontHeight(8192) + 4) - mapPixelHeight >> 1) + (getFontHeight(8192) + 4);
      }
      else if (originY > getFontHeight(8192) + 4)
      {
        originY = getFontHeight(8192) + 4;
      }
      else if (originY < 240 - mapPixelHeight)
      {
        originY = 240 - mapPixelHeight;
      }
      if (320 >= cameraMapWidth || 240 - (getFontHeight(8192) + 4) >= cameraMapHeight)
      {
        graphics.setColor(0);
        graphics.fillRect(0, getFontHeight(8192) + 4, 320, 240 - (getFontHeight(8192) + 4));
      }
      // Map drawing is clipped to the area below the top bar, and the full screen clip is restored
      // after the message box.
      setClipRect(0, getFontHeight(8192) + 4, 320, 240 - (getFontHeight(8192) + 4));

      // screen shake
      if (nudgeMeter > 0)
      {
        // The offset cycles 0,0,1,1,2,2,3,3 as the timer counts, so a direction shakes by up to 3
        // pixels.
        int shake = (nudgeMeter & 7) >> 1;
        int shakeX;
        if (shakeCountdown == 0)
        {
          shakeX = -shake;
        }
        else
        {
          shakeX = 0;
          if (shakeCountdown == 1)
            shakeX = shake;
        }
        originX = originX + shakeX;
        int shakeY;
        if (shakeCountdown == 2)
        {
          shakeY = -shake;
        }
        else
        {
          shakeY = 0;
          if (shakeCountdown == 3)
            shakeY = shake;
        }
        originY = originY + shakeY;
      }
      drawEffects(-1, originX, originY);

      for (int layer = 0; layer >= 0; layer--)
      {
        if (layer != activeLayer)
        {
          // The header at objectRecords[layer] holds a layer's first object index and objectRecords[layer
          // + 1] its count. Each object takes 5 shorts starting at index 2: sprite, x, y, a draw
          // argument, and a depth value whose upper bits give the draw pass.
          for (int obj = objectRecords[layer]; obj < objectRecords[layer] + objectRecords[layer + 1]; obj++)
          {
            if (objectRecords[2 + obj * 5] >= 0 && (cellFlags[obj] & 1) == 1)
            {
              // objectOffsets holds fixed-point offsets with 8 fractional bits. Multiplying by 256
              // and shifting by 16 keeps the integer pixel part.
              int x = originX + objectRecords[2 + obj * 5 + 1] + (256 * objectOffsets[obj << 1] >> 16);
              int y = originY + objectRecords[2 + obj * 5 + 2] + (256 * objectOffsets[(obj << 1) + 1] >> 16);
              // Sprites wholly off screen are skipped. Anchor 20 is the top-left anchor (TOP |
              // LEFT).
              if (x < 320 && y < 240 && x + getImageWidth(objectRecords[2 + obj * 5]) > 0 && y + getImageHeight(objectRecords[2 + obj * 5]) > 0)
              {
                drawImage(objectRecords[2 + obj * 5], x, y, 20, objectRecords[2 + obj * 5 + 3]);
              }
            }
          }
        }
      }

      int obj = objectRecords[activeLayer];
      for (int depth = 0; depth <= 7; depth++)
      {
        // Active-layer objects must be sorted by depth (value >> 1). The index carries over
        // between passes, so objects out of order are never drawn.
        for (; obj < objectRecords[activeLayer] + objectRecords[activeLayer + 1] && depth == objectRecords[2 + obj * 5 + 4] >> 1; obj++)
        {
          if (objectRecords[2 + obj * 5] >= 0 && (cellFlags[obj] & 1) == 1)
          {
            int x = originX + objectRecords[2 + obj * 5 + 1] + (256 * objectOffsets[obj << 1] >> 16);
            int y = originY + objectRecords[2 + obj * 5 + 2] + (256 * objectOffsets[(obj << 1) + 1] >> 16);
            if (x < 320 && y < 240 && x + getImageWidth(objectRecords[2 + obj * 5]) > 0 && y + getImageHeight(objectRecords[2 + obj * 5]) > 0)
            {
              drawImage(objectRecords[2 + obj * 5], x, y, 20, objectRecords[2 + obj * 5 + 3]);
            }
          }
        }
        // After each depth's objects, the tile layer for that depth is drawn, then the actors at
        // that depth, so actors sit between map layers.
        drawEffects(depth, originX, originY);
        if (gameMode != 3 || gameMode != 1500)
        {
          for (int actor = 0; actor < ballCount; actor++)
          {
            // Each actor record has 9 ints. Index 0 and 1 are the position, 4 the depth, 6 the
            // time of the last jump, and 7 and 8 the lens position.
            if (ballData[actor * 9 + 4] == depth)
            {
              int lensImage = lensHidden ? -1 : 28;
              if (clipResult[actor] < 200 || (ballHoldFlags[actor] & 1) == 0)
              {
                // the lens lags behind the actor after large jumps
                if (abs(ballData[actor * 9] - ballData[actor * 9 + 7]) <= 768
                    && abs(ballData[actor * 9 + 1] - ballData[actor * 9 + 8]) <= 768)
                {
                  if (ballData[actor * 9 + 1] > ballData[actor * 9 + 8])
                  {
                    ballData[actor * 9 + 7] = ballData[actor * 9];
                    ballData[actor * 9 + 8] = ballData[actor * 9 + 1];
                  }
                }
                else
                {
                  // A larger jump stamps the time and moves the lens with the actor.
                  ballData[actor * 9 + 6] = smoothedTime;
                  ballData[actor * 9 + 7] = ballData[actor * 9];
                  ballData[actor * 9 + 8] = ballData[actor * 9 + 1];
                }
                int posX;
                int posY;
                // For 1000 time units after a jump, the lens is drawn at the live position. After
                // that it uses the stored lens position.
                if (smoothedTime - ballData[actor * 9 + 6] > 1000)
                {
                  posX = ballData[actor * 9 + 7];
                  posY = ballData[actor * 9 + 8];
                }
                else
                {
                  posX = ballData[actor * 9];
                  posY = ballData[actor * 9 + 1];
                }
                if (lensImage >= 0)
                {
                  int screenY = originY + (posY * 256 >> 16);
                  int screenX = originX + (posX * 256 >> 16);
                  // The 19x19 lens buffers and the refraction map are built once, on first use.
                  // backgroundPixels is 38x38 = 1444, twice the lens size in each direction.
                  if (!lensReady)
                  {
                    lensReady = true;
                    backgroundPixels = new short[1444];
                    lensPixels = new short[361];
                    lensSourcePixels = new short[361];
                    lensMap = new short[361];
                    try
                    {
                      int spriteIndex = getImageIndex(lensImage, 0);
                      Image image = DirectUtils.createImage(19, 19, 0);
                      image.getGraphics().drawImage(images[spriteIndex], 0, 0, 0);
                      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
                      // The lens sprite is read as 4444 ARGB shorts. If this fails,
                      // lensSourcePixels stays all zero and the lens is drawn without its own
                      // colour.
                      directGraphics.getPixels(lensSourcePixels, 0, 19, 0, 0, 19, 19, 4444);
                    }
                    catch (Exception ex) {}
                    // build the refraction map: -1 outside, -2 centre, else source index (negative for the inner ring)
                    int index = 0;
                    for (int row = 0; row < 19; row++)
                    {
                      int dy = row - 9;
                      for (int col = 0; col < 19; col++)
                      {
                        int dx = col - 9;
                        int distSq = dx * dx + dy * dy;
                        // The centre is at (9,9). Squared distances above 86 (radius about 9.3)
                        // fall outside the lens. Below 10, the lens pixel is used unchanged.
                        if (distSq > 86)
                        {
                          lensMap[index] = -1;
                        }
                        else if (distSq < 10)
                        {
                          lensMap[index] = -2;
                        }
                        else
                        {
                          // The displacement grows with the square of the distance, so the edge
                          // samples further out. For example, dx=9, dy=0 gives distSq=81 and
                          // srcX=19+2916/86=52, which is clamped to 37.
                          int srcX = 19 + (dx * distSq << 2) / 86;
                          if (srcX < 0)
                            srcX = 0;
                          if (srcX >= 38)
                            srcX = 37;
                          int srcY = 19 + (dy * distSq << 2) / 86;
                          if (srcY < 0)
                            srcY = 0;
                          if (srcY >= 38)
                            srcY = 37;
                          lensMap[index] = (short) (srcX + srcY * 38);
                          // Pixels with squared distance from 10 to 25 are marked by a negative
                          // index, so they blend the background at a quarter strength instead of a
                          // half.
                          if (distSq < 26)
                            lensMap[index] = (short) -lensMap[index];
                        }
                        index++;
                      }
                    }
                  }
                  try
                  {
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    int grabX = screenX - 19;
                    int grabY = screenY - 19;
                    // Near the screen edge a 38x38 grab would go out of bounds, so a flat 4444
                    // colour (30583 = 0x7777) is used instead.
                    if (grabX < 0 || grabY < 0 || grabX + 38 >= 320 || grabY + 38 >= 240)
                    {
                      for (int i = 0; i < backgroundPixels.length; i++)
                        backgroundPixels[i] = 30583;
                    }
                    else
                    {
                      directGraphics.getPixels(backgroundPixels, 0, 38, grabX, grabY, 38, 38, 4444);
                    }
                    int index = 0;
                    for (int row = 0; row < 19; row++)
                    {
                      for (int col = 0; col < 19; col++)
                      {
                        short mapping = lensMap[index];
                        if (mapping == -2)
                        {
                          lensPixels[index] = lensSourcePixels[index];
                        }
                        else if (mapping == -1)
                        {
                          lensPixels[index] = 0;
                        }
                        else
                        {
                          int inner = 0;
                          if (mapping < 0)
                          {
                            mapping = (short) -mapping;
                            inner = 1;
                          }
                          short lensPixel = lensSourcePixels[index];
                          short backPixel = backgroundPixels[mapping];
                          int red;
                          int green;
                          int blue;
                          if (inner != 0)
                          {
                            // Each 4-bit channel of the background is centred on 7 and added to
                            // the lens channel, shifted by 2 for the inner ring and by 1 for the
                            // outer ring. The result is clamped to 0..15.
                            red = ((lensPixel & 0xf00) >> 8) + (((backPixel & 0xf00) >> 8) - 7 >> 2);
                            green = ((lensPixel & 0xf0) >> 4) + (((backPixel & 0xf0) >> 4) - 7 >> 2);
                            blue = (lensPixel & 0xf) + ((backPixel & 0xf) - 7 >> 2);
                          }
                          else
                          {
                            red = ((lensPixel & 0xf00) >> 8) + (((backPixel & 0xf00) >> 8) - 7 >> 1);
                            green = ((lensPixel & 0xf0) >> 4) + (((backPixel & 0xf0) >> 4) - 7 >> 1);
                            blue = (lensPixel & 0xf) + ((backPixel & 0xf) - 7 >> 1);
                          }
                          if (red < 0)
                            red = 0;
                          if (green < 0)
                            green = 0;
                          if (blue < 0)
                            blue = 0;
                          if (red > 15)
                            red = 15;
                          if (green > 15)
                            green = 15;
                          if (blue > 15)
                            blue = 15;
                          // 61440 is 0xF000, which gives full alpha in 4444 format.
                          lensPixels[index] = (short) (61440 + (red << 8) + (green << 4) + blue);
                        }
                        index++;
                      }
                    }
                    // The 19x19 result is centred on the actor. It is drawn with alpha, so pixels
                    // outside the lens (value 0) stay transparent.
                    directGraphics.drawPixels(lensPixels, true, 0, 19, screenX - 9, screenY - 9, 19, 19, 0, 4444);
                  }
                  catch (Exception ex) {}
                }
              }
            }
          }
        }
      }
      if (needsRedraw || firstFrame)
        drawMessageBox(blinkPhase);
      setClipRect(0, 0, 320, 240);
      firstFrame = false;
      return;
    }

    // curtainStartTime holds the clock time when the curtain started. A value of -1 means it has not
    // started yet and is set here.
    if (curtainStartTime == -1)
      curtainStartTime = clockNow;
    int elapsed = clockNow - curtainStartTime;
    // The curtain grows to the full screen height over 1500 time units, and fade runs from 0 to
    // 256 over the same span.
    int curtainHeight = elapsed * 240 / 1500 - (getFontHeight(8192) + 4);
    int fade = elapsed * 256 / 1500;
    if (fade > 256)
      fade = 256;
    int lineWidth;
    if (curtainStartTime == -1)
      lineWidth = 0;
    else
      lineWidth = elapsed / 3;
    if (lineWidth > 320)
      lineWidth = 320;
    if (curtainHeight > 240)
      curtainHeight = 240;
    if (gameMode == 5)
      queueMessageTimed(labels[115], 1850, 0, 0);
    else if (gameMode == 6)
    {
      if (highScoresStartTime == -1)
        highScoresStartTime = clockNow;
      queueMessageTimed(labels[31], 1850, 0, 0);
    }
    updateMessages(1);
    drawMessageBox(false);
    setClipRect(0, getFontHeight(8192) + 4, 320, 240 - (getFontHeight(8192) + 4));
    graphics.setColor(43491);
    graphics.fillRect(0, getFontHeight(8192) + 4, 320, curtainHeight);
    int shade = (256 - fade) / 3 + 171;
    int gradientHeight = curtainHeight;
    if (curtainHeight > 15)
      gradientHeight = 15;
    fillGradient(0, getFontHeight(8192) + 4, 320, gradientHeight, blendColor(0, 43491, shade), 43491, 15);
    drawBackdrop(128, 43491, getFontHeight(8192) + 4);
    graphics.setColor(16777215);
    graphics.fillRect(320 - lineWidth, getFontHeight(8192) + 4, 320, 1);
    graphics.setColor(0);
    graphics.fillRect(320 - lineWidth, getFontHeight(8192) + 4 + 1, 320, 1);
    // The item list and arrows appear only after the 1500-unit curtain animation has finished.
    if (curtainStartTime + 1500 < clockNow)
    {
      graphics.setColor(16777215);
      drawItemList(rankingFont, rankingTextX, rankingTextY, rankingFirstLine);
      drawSoftkeyLabels(26, -1);
      boolean blnLeft = false;
      if (rankingFirstLine > 0)
        blnLeft = true;
      boolean blnRight = false;
      if (rankingFirstLine < maxScroll)
        blnRight = true;
      drawArrows(blnLeft, blnRight);
    }
  }

  /**
   * Moves the current slot between the live game and savedGame. When loading, each slot is 18 bytes at
   * offset 4 + slot * 18. settings_loaded is set even if an exception occurs.
   */
  private static void loadPlayerTable(boolean fresh)
  {
    try
    {
      if (fresh)
      {
        loadGame(true);
        saveSlot();
      }
      else
      {
        byte[] save_data = new byte[18];
        System.arraycopy(savedGame, 4 + currentPlayer * 18, save_data, 0, 18);
        saveInputBytes = new ByteArrayInputStream(save_data);
        saveInput = new DataInputStream(saveInputBytes);
        loadGame(false);
        saveInputBytes = null;
        saveInput = null;
      }
    } catch (Exception ex) {
    }
    settingsLoaded = true;
  }

  private static void saveSlot()
  {
    try
    {
      save = new ByteArrayOutputStream();
      saveOutput = new DataOutputStream(save);
      saveGame();
      byte[] save_data = save.toByteArray();
      save = null;
      saveOutput = null;
      // At most 18 bytes are copied, so longer save data is cut off rather than overflowing into
      // the next slot.
      System.arraycopy(save_data, 0, savedGame, 4 + currentPlayer * 18, save_data.length < 18 ? save_data.length : 18);
    } catch (Exception ex) {}
  }

  /**
   * Writes the game header into savedGame[0..3], then stores savedGame together with 8 name and score
   * pairs in the record "flicontinue". The order of writes must match loadContinueGame.
   */
  private static void saveContinueGame()
  {
    try
    {
      savedGame[0] = (byte)playersInGame;
      savedGame[1] = (byte)currentPlayer;
      savedGame[2] = (byte)ballsLeft;
      savedGame[3] = (byte)extraBalls;

      save = new ByteArrayOutputStream();
      saveOutput = new DataOutputStream(save);
      // The length prefix lets loadContinueGame read back the same number of bytes.
      saveOutput.writeInt(savedGame.length);
      for (int i = 0; i < savedGame.length; i++)
      {
        saveOutput.writeByte(savedGame[i]);
      }

      for (int i = 0; i < 8; i++)
      {
        saveOutput.writeUTF(playerNames[i]);
        saveOutput.writeInt(playerScores[i]);
      }
      writeRecord("flicontinue", save.toByteArray());

      save = null;
      saveOutput = null;

      resourceTable[356] = 0;
    } catch (Exception ex) {
    }
  }

  private static void loadContinueGame()
  {
    try
    {
      byte[] data = readRecord("flicontinue");
      if (data == null)
      {
        // resourceTable[356] = 2 marks a missing record. Success sets it to 0.
        resourceTable[356] = 2;
        return;
      }

      saveInputBytes = new ByteArrayInputStream(data);
      saveInput = new DataInputStream(saveInputBytes);

      int saveLen = saveInput.readInt();

      // saveLen comes from the stored data. A value larger than savedGame.length throws, and the catch
      // leaves the remaining fields unloaded.
      for (int i = 0; i < saveLen; i++)
      {
        savedGame[i] = saveInput.readByte();
      }

      playersInGame = savedGame[0];
      currentPlayer = savedGame[1];
      ballsLeft = savedGame[2];
      extraBalls = savedGame[3];

      if (playerNames == null) playerNames = new String[8];

      for (int i = 0; i < 8; i++)
      {
        playerNames[i] = saveInput.readUTF();
        // pr is not allocated here, so it must already hold 8 entries before loading.
        playerScores[i] = saveInput.readInt();
      }

      saveInputBytes = null;
      saveInput = null;

      resourceTable[356] = 0;
    } catch (Exception ex) {
    }
  }

  public GameScreen()
  {
    super(false);
  }

  /**
   * The thread is created but not started here. The static instance and midlet fields point to the
   * most recently built screen.
   */
  public GameScreen(MainMidlet owner)
  {
    super(false);
    midlet = owner;
    instance = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }

    private static int abs(int v) {
        return v < 0 ? -v : v;
    }

    // Never negative: callers take it modulo a size and use it as an index.
    private static int nextRandomInt() {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt() >>> 1;
    }

    // Throws t as it is, checked or not, so a caller's catch of its own type still takes it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    // Ends a sound or music that has played to its end, so a sound of lower priority may play.
    private static final class SoundPlayerListener implements PlayerListener {
        public void playerUpdate(Player player, String event, Object data) {
            if (END_OF_MEDIA.equals(event) && player == musicPlayer && player.getState() != Player.STARTED) {
                stopMusic();
            }
        }
    }

    // Start-up menu state. playerNames is read in play (updateMessages, the end-of-ball text) and
    // by saveContinueGame, but loadCurrentMenu and loadContinueGame only allocate it lazily; they still
    // fill all 8 entries whenever they run.
    private static void initMenuState() {
        currentPage = 0;
        if (playerNames == null) {
            playerNames = new String[8];
            for (int i = 0; i < 8; i++) {
                playerNames[i] = "";
            }
        }
    }

    // Empties the contact list that sparkPoints holds (24 points of 3 ints) and stops the spark
    // effect.
    private static void initSparkTrail() {
        stopSparkTrail();
    }

    private static void initDisplay() {
        // The first intro frame stores its start tick when this is -1.
        introStartTime = -1;
        // The intro draws the backdrop until its end turns this off.
        drawBackground = true;
        // drawBackdrop builds its stars only while loadingShown is false, but run() has already
        // set that flag to true, so the star positions are built here.
        dotPositions = new int[60];
        for (int k = 0; k < 30; k++) {
            dotPositions[k << 1] = (nextRandomInt() >> 23) % 320;
            dotPositions[(k << 1) + 1] = (nextRandomInt() >> 21) % 120;
        }
    }

    // Clears messages left over from the last game or the pause screen. The player and ball
    // summary is queued only when the queue is empty.
    private static void initLevel() {
        clearMessages();
    }

    // The game clock has just been set back to 0, so the timers that compare against it are
    // reset here.
    private static void resetRound() {
        // The ranking curtain starts its timers when they are -1.
        curtainStartTime = -1;
        highScoresStartTime = -1;
        // Without this, a drain in the first 7.5 s would count as one right after a boss hit.
        ballSaveStartTime = -7500;
        // The drain continue is given once for each boss start. loadGame clears this only for
        // a fresh slot.
        drawBackground = false;
        // The start mode 1500 runs its phases from -1.
        attractElapsed = -1;
    }

    // One ball on the table: loadGame puts every ball counted here on the plunger.
    private static void resetBallCount() {
        ballCount = 1;
    }

    private static void initCounters() {
        // Tilt meter and nudge shake. They count down only in mode 2, so values left from the
        // last game would carry into this one.
        nudgeMeter = -1;
        shakeCountdown = -1;
        nudgeCount = 0;
        // End-of-ball bonus. loadGame clears it only for a fresh slot.
        ballBonus = 0;
    }

    // This pairs with the end-of-game cleanup in run(), which sets sinTable to null. The mode
    // 1500 camera and the spark effects read sinTable.
    private static void startLevel() {
        buildSinTable();
        // The camera jumps to the ball on the first frame instead of easing in.
        snapCamera = true;
    }

    // Text screen 6. dir 2 moves a page down and dir 4 a page up. paintScreen draws every text
    // screen from textFirstLine, so the page position is kept there too. textFirstLine is the
    // starting point because loadCurrentMenu sets it back to 0 whenever the screen opens.
    private static void turnPage(int dir) {
        currentPage = textFirstLine;
        if (dir == 2) {
            currentPage += linesPerPage;
        } else if (dir == 4) {
            currentPage -= linesPerPage;
        }
        if (currentPage > maxScroll) {
            currentPage = maxScroll;
        }
        if (currentPage < 0) {
            currentPage = 0;
        }
        textFirstLine = currentPage;
    }

    // SELECT on screen 6 moves to the next page. On the last page it leaves the screen, the same
    // way the back key does.
    private static void confirmPage() {
        if (textFirstLine < maxScroll) {
            turnPage(2);
        } else {
            currentPage = 0;
            popMenu();
        }
    }

    // Cannot be reached: run() calls this only when screen 6 is not the current screen, and that
    // never happens there. It does the same as confirmPage.
    private static void confirmItem() {
        confirmPage();
    }

    // Starts the flash that updateEvents runs: every 2 * period ms it alternates the mode's
    // setLayers pair with (true, true), until duration has passed and stopFlash is called.
    private static void startFlash(int start, int duration, int period, int mode) {
        flashStart = start;
        flashDuration = duration;
        flashPeriod = period;
        flashMode = mode;
        flashing = true;
    }

    private static void stopFlash() {
        flashing = false;
        setLayers(true, true);
    }

    // a: message bar in its lit colours, b: ball lens drawn. renderFrame redraws the bar when
    // needsRedraw is set.
    private static void setLayers(boolean barLit, boolean lensShown) {
        blinkPhase = barLit;
        lensHidden = !lensShown;
        needsRedraw = true;
    }

    // Ends the timed mode bonusType (won: its goal was met). Also called on tilt and on the
    // last drain, possibly with no mode running.
    private static void endBonus(boolean won) {
        // tilt while the roulette spins: the mode lamps go back as they were
        if (rouletteActive) {
            hideRoulette();
            rouletteActive = false;
        }
        if (bonusType == -1) {
            return;
        }
        int type = bonusType;
        bonusType = -1;
        bonusTitle = -1;
        bonusTimeLeft = 0;
        // the idle lamp pattern on rows 20-22 resumes at once
        indicatorDelay = -1;
        stopMusic();
        // lamps the modes started without end
        setRow(20, 0);
        setRow(21, 0);
        setRow(22, 0);
        if (type == 3) {
            setRow(17, 0);
            setRow(18, 0);
        } else if (type == 4) {
            turnLampOff(19);
        }
        // rows 13-16 and 4 as counted into savedStates when the roulette picked the mode
        // (lit cells first, then the blinking ones)
        int index = 0;
        for (int row = 13; row <= 16; row++) {
            setRow(row, 0);
            for (int k = 0; k < savedStates[index]; k++) {
                lightNextLamp(row);
            }
            for (int k = 0; k < savedStates[index + 1]; k++) {
                animateNextLampChecked(row, 0, 4194303, true, false);
            }
            index += 2;
        }
        setRow(4, 0);
        turnLampOff(20);
        int lit = savedStates[8] + savedStates[9];
        if (lit >= getLength(4)) {
            // the lock was lit, as hitLockTarget leaves it
            fillRow(4, 11, -1);
            startLampAnimation(20, 8, 4194303, true);
        } else {
            for (int k = 0; k < lit; k++) {
                lightNextLamp(4);
            }
        }
        if (won) {
            // a lit row-6 lamp is no longer offered by the roulette
            turnLampOn(114 + type);
            turnLampOn(131 + type);
        } else {
            turnLampOff(114 + type);
            turnLampOff(131 + type);
        }
    }

    // Attract idle phases, and once after leaving attract: the gate lamps go back to the
    // resetGates look (phases 14-15 start 17 and 18 without end) and the lit-lane lamps of
    // the phase-0 heading go off. Rows started by phase 0 run 14800 ms into phase 1 and stay.
    private static void clearEffects() {
        turnLampOff(109);
        turnLampOff(110);
        turnLampOff(17);
        turnLampOff(18);
        turnLampOff(16);
        turnLampOn(15);
        turnLampOff(14);
        turnLampOn(13);
        turnLampOff(84 + skillShotLane);
        turnLampOff(125 + skillShotLane);
    }

    // The roulette picked its winner: row 6 back to the state saved when the roulette started.
    private static void hideRoulette() {
        applyPattern(6, rouletteStartPattern);
    }

    // One roulette step: the next offered lamp lights, the other offered lamps go dark.
    private static void spinRoulette() {
        if (rouletteSlots > 0) {
            lightRouletteEntry(rouletteSteps % rouletteSlots);
        }
    }

    // Like spinRoulette, but a random offered lamp lights. The last step is one of these, so
    // exactly one offered lamp is 1 when the winner is looked for.
    private static void shuffleRoulette() {
        if (rouletteSlots > 0) {
            lightRouletteEntry(nextRandomInt() % rouletteSlots);
        }
    }

    private static void lightRouletteEntry(int lit) {
        for (int k = 0; k < rouletteSlots; k++) {
            if (k == lit) {
                turnLampOn(rouletteEntries[k]);
            } else {
                turnLampOff(rouletteEntries[k]);
            }
        }
    }

    // Bonus type 1: the first target is one of rows 13-16 (cleared by the roulette), shown
    // with the row animation attract and type 3 use. Nothing advances it yet; endBonus
    // restores the rows.
    private static void setupChase() {
        bonusTarget = nextRandomInt() % 4;
        fillRowMode(13 + bonusTarget, 10, -1, 4194303, 0);
    }

    // Ages the contact points of the spark trail. sparkPoints[i * 3] holds life in ms << 2 | the
    // two link bits (a new point is 1203 = 300 ms, both links); expired points are dropped.
    private static void ageSparkTrail(int elapsed) {
        int kept = 0;
        for (int i = 0; i < sparkPointCount; i++) {
            int life = (sparkPoints[i * 3] >> 2) - elapsed;
            if (life > 0) {
                sparkPoints[kept * 3] = (life << 2) | (sparkPoints[i * 3] & 3);
                sparkPoints[kept * 3 + 1] = sparkPoints[i * 3 + 1];
                sparkPoints[kept * 3 + 2] = sparkPoints[i * 3 + 2];
                kept++;
            }
        }
        sparkPointCount = kept;
    }

    // A timed mode is still open: show its time left when no other message waits.
    private static void showTimerHint() {
        if (bonusType != -1) {
            showTimeLeft(bonusTimeLeft, -1);
        }
    }

    // All three drop targets are down. Unless rows 13-16 are complete (loadGame then keeps the
    // bank lit), the 1000 ms flash just started ends dark, so the targets score again.
    private static void clearTargetBank() {
        if (isFull(13, 3) && isFull(14, 3) && isFull(15, 3) && isFull(16, 3)) {
            return;
        }
        fillRowMode(23, 0, 0, 1000, 0);
        fillRowMode(2, 0, 0, 1000, 0);
    }

    // After loadGame reads the counters back: saveGame stores them as bytes and readByte
    // sign-extends them. The extra-ball step starts at 1.
    private static void normalizeBonusCounters() {
        bonusCounter[0] &= 0xFF;
        bonusCounter[1] &= 0xFF;
        if (bonusCounter[0] < 1) {
            bonusCounter[0] = 1;
        }
    }

    // Spark and lightning colour for drawEffects: v = 0..255, blue to white.
    private static int sparkColor(int v) {
        return blendColor(0x3588C0, 0xFFFFFF, v);
    }

    // Stops the spark trail, as updateGame does inline, and drops its points.
    private static void stopSparkTrail() {
        sparksActive = false;
        sparkTimeLeft = -1;
        sparkPointCount = 0;
    }

    // Lane k (0..8) was entered: the ball has moved onto that lane's layer. Only a per-lane
    // flag is kept; laneFlags (byte[10]) is allocated at init and otherwise unused.
    private static void activateTarget(int k) {
        laneFlags[k] = 1;
    }

    // Lane k was left at its exit switch, where the layer returns to 0.
    private static void deactivateTarget(int k) {
        laneFlags[k] = 0;
    }

    // Called once when the round-ended flag is seen, before the end-of-ball summary.
    // updateEvents does not run in mode 3, so a running flash is only stopped here. The layers
    // are left as the drain set them (setLayers(false, true)); stopFlash would reset them.
    private static void finishRound() {
        flashing = false;
    }

    // The last ball drained: it stays where it is, at rest. The ball is no longer in play, so
    // nudging (nudgeTable, which handleKeys still allows in mode 3) is switched off.
    private static void stopBall() {
        for (int i = 0; i < ballCount; i++) {
            ballData[i * 9 + 2] = 0;
            ballData[i * 9 + 3] = 0;
        }
        nudgeEnabled = false;
    }

    // Clears per-ball effects that only updateEvents (mode 2) would time out. Otherwise they
    // stay on screen during the summary and carry over into the next ball.
    private static void loseBall() {
        stopSparkTrail();
        // nudge chain and screen shake, as at init
        nudgeMeter = -1;
        shakeCountdown = -1;
        nudgeCount = 0;
        for (int k = 0; k < laneFlags.length; k++) {
            laneFlags[k] = 0;
        }
    }

    // Scrolls the ranking list one line: dir 2 = down, dir 4 = up. Clamped like textFirstLine;
    // maxScroll is negative when everything fits, so the lower bound is applied last.
    private static void scrollRanking(int dir) {
        if (dir == 2) {
            rankingFirstLine++;
        } else if (dir == 4) {
            rankingFirstLine--;
        }
        if (rankingFirstLine > maxScroll) {
            rankingFirstLine = maxScroll;
        }
        if (rankingFirstLine < 0) {
            rankingFirstLine = 0;
        }
    }

    // Draws at most linesPerPage lines laid out by wrapText, starting at firstLine. x is
    // the left edge and cellWidth the width of the text area. The caller sets the colour.
    private static void drawItemList(int font, int x, int y, int firstLine) {
        int lineHeight = getFontHeight(font);
        int color = graphics.getColor();
        if (firstLine < 0) {
            firstLine = 0;
        }
        for (int i = firstLine; i < firstLine + linesPerPage && i < lineCount; i++) {
            int lineY = y + (i - firstLine) * lineHeight;
            if (lineTexts[i] == null) {
                continue;
            }
            // lines of a char-24 block (this game's players in the ranking) are highlighted
            if (lineMarks[i] != -1) {
                graphics.setColor(0xFA77FF);
            } else {
                graphics.setColor(color);
            }
            if (lineAnchors[i] == -65535) {
                // two-column row: title on the left, value on the right
                drawText(font, lineTexts[i], x, lineY, Graphics.TOP | Graphics.LEFT);
                if (lineValues[i] != null) {
                    drawText(font, lineValues[i], x + cellWidth, lineY, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                // lineAnchors holds the anchor: 17 centre, 20 left, 24 right
                int anchor = lineAnchors[i];
                int ax = x;
                if ((anchor & Graphics.HCENTER) != 0) {
                    ax = x + (cellWidth >> 1);
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    ax = x + cellWidth;
                }
                drawText(font, lineTexts[i], ax, lineY, anchor);
            }
        }
        graphics.setColor(color);
    }
}
