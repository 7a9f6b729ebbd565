import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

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
    private static int paletteIndex;
    private static boolean rotated;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pixelCopy = new byte[17786];
    private static int pixelStart;

    private static Image[] images = new Image[93];
    private static int[] imageTransforms = new int[93];
    private static int pixelOffset;
    private static int frameCount = 0;
    private static int tickCount = 0;
    private static int elapsedTime = 0;
    private static int speedFactor = 1;
    private static boolean[] soundGroupLoaded;
    private static int currentMusic;
    private static byte[][] musicData;
    private static PlayerListener playerListener = new SoundPlayerListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static Sound[] sounds;
    private static int currentSound;
    private static boolean soundInitialized = false;
    private static Font largeBoldFont = Font.getFont(64, 1, 8);
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font smallBoldFont = Font.getFont(64, 1, 16);
    private static Font largePlainFont = Font.getFont(0, 0, 8);
    private static int textColor;
    private static int selectedItem = -1;
    private static int previousItem = -1;
    private static Graphics bufferGraphics = null;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int lastKey;
    private static boolean keyHeld;
    private static int keyRepeat;
    private static boolean softKeyPressed;
    private static int gameState;
    private static int nextState;
    private static int previousState;
    private static int stateTimer;
    private static int subState;
    private static int[] clipRect = new int[4];
    private static byte[] resourceFlags;
    private static byte[] resourceTypes;
    private static short[] resourceTable;
    private static int[] resourceSizes;
    private static boolean loading;
    private static byte language;
    private static boolean loaded;
    private static int loadProgress;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[148];
    private static int[] settings = new int[20];
    private static boolean[] unlocked = new boolean[175];
    private static boolean[] achievements = new boolean[20];
    private static int totalScore = 0;
    private static boolean repaintNeeded;
    private static Graphics graphics;
    private static boolean paused = false;
    private static boolean hideNotified;
    private static boolean commandShown = false;
    private static Command exitCommand;
    private static ByteArrayOutputStream saveBytesOut;
    private static DataOutputStream saveOut;
    private static ByteArrayInputStream saveBytesIn;
    private static DataInputStream saveIn;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    public static boolean running;
    private static boolean initialized;
    private static boolean gameStarted;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int frameDelay;
    private static Object lock = new Object();
    private static boolean shown;
    private static boolean interrupted;
    private static boolean menuActive;
    private static boolean dialogActive;
    private static boolean gameOver;
    private static boolean levelComplete;
    private static int menuSelection;
    private static String message;
    private static int[] highScores = new int[5];
    private static int[] highScoreLevels = new int[5];
    private static int[] levelScores = new int[9];
    private static int menuItemCount;
    private static int menuScroll;
    private static int menuTop;
    private static int menuHeight;
    private static int textScroll;
    private static int textLines;
    private static int textTop;
    private static int textHeight;
    private static int textWidth;
    private static int pageCount;
    private static String[] menuItems;
    private static int currentPage;
    private static int dialogType;
    private static int dialogResult;
    private static int popupTimer;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int[] menuIds;
    private static String[] wrappedLines;
    private static int level;
    private static int lives;
    private static int score;
    private static int bonus;
    private static int[] entryValues = new int[100];
    private static String[] entryNames = new String[100];
    private static String[] entryDescriptions = new String[100];
    private static int[] entryIds = new int[100];
    private static boolean entriesLoaded;
    private static int entryCount;
    private static int scrollOffset;
    private static int cameraX;
    private static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileSize;
    private static int viewWidth;
    private static int viewHeight;
    private static int playerX;
    private static int playerY;
    private static int playerSpeed;
    private static int playerDirection;
    private static String playerName;
    private static Random random;
    private static int spawnX;
    private static int spawnY;
    private static int spawnWidth;
    private static int spawnHeight;
    private static boolean spawning;
    private static int spawnTimer;
    private static int spawnCount;
    private static int[] spawnQueue;
    private static boolean bossActive;
    private static int bossHealth;
    private static boolean bossDefeated;
    private static int bossX;
    private static int bossY;
    private static int bossState;
    private static short[] tileMap;
    private static int[] tileFlags;
    private static short[] objectMap;
    private static byte[] collisionMap;
    private static byte[] layerData;
    private static boolean mapLoaded;
    private static int mapColumns;
    private static int mapRows;
    private static short[] tileAnimations;
    private static int animationFrame;
    private static int animationTimer;
    private static int playerFrame;
    private static int playerAnimation;
    private static int playerState;
    private static boolean playerJumping;
    private static boolean playerFalling;
    private static int velocityX;
    private static int velocityY;
    private static int jumpPower;
    private static int gravity;
    private static int groundY;
    private static boolean onGround;
    private static int invincibleTimer;
    private static boolean playerHit;
    private static boolean playerDead;
    private static byte[] enemyTypes;
    private static byte[] enemyStates;
    private static byte[] enemyFrames;
    private static byte[] enemyDirections;
    private static int enemyCount;
    private static int activeEnemies;
    private static int killCount;
    private static int comboCount;
    private static int comboTimer;
    private static int scoreMultiplier;
    private static boolean shakeActive;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int fadeLevel;
    private static int fadeSpeed;
    private static int flashTimer;
    private static int flashColor;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int countdown;
    private static int timeLeft;
    private static int timeBonus;
    private static boolean timerRunning;
    private static int itemX;
    private static int itemY;
    private static int itemType;
    private static boolean itemVisible;
    private static int itemTimer;
    private static int coins;
    private static int keysCollected;
    private static int ammo;
    private static int weaponType;
    private static int weaponTimer;
    private static int[] inventory;
    private static int inventoryCount;
    private static int[] inventorySlots;
    private static boolean inventoryOpen;
    private static boolean shopOpen;
    private static boolean mapOpen;
    private static boolean hintShown;
    private static boolean tutorialActive;
    private static int tutorialStep;
    private static int hintTimer;
    private static short[] dialogIds;
    private static String[] dialogLines = new String[30];
    private static String dialogText;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int bulletCount;
    private static int bulletSpeed;
    private static boolean firing;
    private static boolean reloading;
    private static int reloadTimer;
    private static int targetX;
    private static int targetY;
    private static int targetDistance;
    private static int aimAngle;
    private static int particleCount;
    private static int particleTimer;
    private static int effectX;
    private static int effectY;
    private static int effectType;
    private static int effectTimer;
    private static short[] particleX;
    private static short[] particleY;
    private static int[] particleLife;
    private static int particleIndex;
    private static short[] projectileData;
    private static boolean[] projectileActive;
    private static int[] projectileX;
    private static int[] projectileY;
    private static int[] projectileSpeed;
    private static int projectileCount;
    private static int[] objectX;
    private static byte[] objectTypes;
    private static int[] objectY;
    private static byte[] objectStates;
    private static byte[] objectFrames;
    private static int[] objectTimers;
    private static byte[] objectFlags;
    private static short[] objectHealth;
    private static byte[] objectDirections;
    private static short[] objectWidths;
    private static int[] objectValues;
    private static short[] objectHeights;
    private static byte[] objectLayers;
    private static int objectCount;
    private static int visibleObjects;
    private static int selectedObject;
    private static int hoveredObject;
    private static boolean objectsLoaded;
    private static int triggerCount;
    private static int[] triggers;
    private static int doorX;
    private static int doorY;
    private static int doorState;
    private static int[] switchStates;
    private static int[] platformX;
    private static int platformCount;
    private static int[] platformY;
    private static byte[] platformTypes;
    private static int[] platformSpeeds;
    private static int waveNumber;
    private static int waveTimer;
    private static int waveSize;
    private static int waveDelay;
    private static int[] waveEnemies;
    private static int stageNumber;
    private static int stageTimer;
    private static int stageGoal;
    private static boolean stageCleared;
    private static int continueCount;
    private static int retryCount;
    private static boolean demoMode;
    private static boolean cheatMode;
    private static boolean fastMode;
    private static int loadStep;
    private static int loadTarget;
    private static int splashTimer;
    private static int logoAlpha;
    private static int logoTimer;
    private static byte[] saveData;
    private static int[] saveSlots;
    private static boolean saveExists;
    private static int saveVersion;
    private static boolean saving;
    private static int confirmChoice;
    private static int creditsScroll;
    private static int creditsTimer;
    private static boolean creditsDone;
    private static short[] pathX;
    private static short[] pathY;
    private static short[] pathCost;
    private static short[] pathParent;
    private static boolean pathFound = false;
    private static int pathLength;
    private static int pathIndex;
    private static int pathTarget;
    private static boolean pathBlocked;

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
        int palette = paletteIndex;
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
            paletteIndex = resourceStream.readUnsignedByte();
            // For palette 255 each pixel occupies four bytes instead of one, so the read size is
            // four times larger.
            int size = (paletteIndex == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            // Raw pixels are read into the tail of pngBuffer, ending one byte short of the end, so
            // buildPng can write its output from the front without overwriting unread pixels.
            int offset = 17786 - size - 1;
            
            readFully(offset, size, pngBuffer);
            rotated = false;
            
            int len = size;
            int off = offset;
            pixelStart = off;
            // Keeps an untouched copy of the pixels, because each transform rewrites pngBuffer and
            // needs the original layout as its source.
            for (int i = 0; i < len; ++i) {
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
        if (player != null) {
            // Maps a 0..64 scale to 0..100, so 64 gives 100; the result is then clamped to 0..100
            // before setLevel.
            int vol = volume * 100 >> 6;
            vol = vol * 256 >> 8;
            
            if (vol > 100) {
                vol = 100;
            } else if (vol < 0) {
                vol = 0;
            }
            
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(vol);
        }
    }

    private static void loadSoundGroup(int index) {
        if (!soundInitialized) {
            player = null;
            currentMusic = -1;
            soundGroupLoaded = new boolean[2];
            musicData = new byte[12][];
            // The sound array starts empty, so any type-2 entry here indexes past its end; the
            // surrounding catch abandons the rest of the group, and the group is not marked
            // loaded.
            sounds = new Sound[0];
            currentSound = -1;
            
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
                byte soundType = resourceTypes[i];
                int dataSize = resourceSizes[i + 81];
                
                switch (soundType) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 15:
                    case 16:
                        int baseIdx = resourceTable[i + 168];
                        // Music entries already held in memory are not read again, but the stream
                        // is not advanced past their bytes either.
                        if (musicData[baseIdx] == null) {
                            musicData[baseIdx] = new byte[dataSize];
                            readFully(0, dataSize, musicData[baseIdx]);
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

}
