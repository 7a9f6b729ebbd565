import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] imageInts;
    private static int imageState;
    private static byte[] paletteTag = "PLTE".getBytes();
    private static byte[] transparencyTag = "tRNS".getBytes();
    private static byte[] endTag = "IEND".getBytes();
    private static byte[] dataTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[17786];
    private static boolean imageReady;
    private static byte[] imageBackup = new byte[17786];
    private static int readOffset = 0;
    private static int imageCount = 1;
    private static boolean[] channelFlags;
    private static PlayerListener playerListener = new SoundListener();
    private static int currentSound;
    private static Font fontPlain = Font.getFont(0, 0, 8);
    private static int textOffset;
    private static int selectedSound = -1;
    private static int scrollValue;
    private static int tick;
    private static boolean menuChanged;
    private static int lastChangeTick;
    private static int elapsedFrames;
    private static int lastFrames;
    private static int startTime;
    private static byte[] options;
    private static byte[] headerBytes;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean initialized;
    private static byte savedOption;
    private static boolean dialogShown;
    private static int pendingCount;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[148];
    private static int[] keyCodes = new int[20];
    private static boolean[] keyStates = new boolean[175];
    private static boolean[] keyDown = new boolean[20];
    private static int keyCount = 0;
    private static boolean paintPending;
    private static boolean canvasReady;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static boolean gameLoaded;
    private static boolean inGame;
    private static boolean exitPending;
    public static boolean hidden;
    private static boolean redrawRequested;
    private static boolean fullRedraw;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWaitTime;
    private static Object waitLock = new Object();
    private static boolean idle;
    private static boolean inputBlocked;
    private static boolean inIntro;
    private static boolean inDialog;
    private static boolean introReady;
    private static boolean introSkipped;
    private static String statusText;
    private static int[] screenStack = new int[5];
    private static int[] menuItems = new int[9];
    private static int screenDepth;
    private static int menuIndex;
    private static int menuCount;
    private static int screenType;
    private static int pendingScreen;
    private static int menuTop;
    private static int lastScreen;
    private static int nextScreen;
    private static int sliderValue;
    private static String[] playerNames;
    private static int nameCursor;
    private static int editMode;
    private static int playerCount;
    private static int maxPlayers;
    private static int dialogChoice;
    private static int highlighted;
    private static int dialogOptions;
    private static int pageCount;
    private static int currentPage;
    private static int messageId;
    private static int messageX;
    private static int messageY;
    private static String messageText;
    private static int selectedRow;
    private static int eventCount;
    private static int[] scoreTable;
    private static short[] sectionStarts;
    private static int[] bestTimes;
    private static short[] sectionData;
    private static byte[] recordLevels;
    private static byte[] recordFlags;
    private static boolean finished;
    private static short[] hudValues;
    private static int progress;
    private static boolean showHud;
    private static byte[] paletteBytes;
    private static byte[] stepBytes;
    private static byte[] patternBytes;
    private static byte[] rewardBytes;
    private static int pickedItem;
    private static int pickedSlot;
    private static boolean replayMode;
    private static int difficulty;
    private static int ghostIndex;
    private static int zoom;
    private static int stage;
    private static int score;
    private static int lastCheckpoint;
    private static int timeLimit;
    private static boolean crashed;
    private static int[] eventQueue;
    private static boolean braking;
    private static boolean soundOn;
    private static boolean vibrating;
    private static short[] levelData;
    private static int[] trailX;
    private static int[] trailY;
    private static int trailCount;
    private static int viewTop;
    private static boolean scrolling;
    private static boolean viewDirty;
    private static int viewWidth;
    private static int viewLeft;
    private static int viewScale;
    private static int focusShape;
    private static int maxViewWidth;
    private static int maxViewHeight;
    private static int drawWidth;
    private static int drawHeight;
    private static short[] points;
    private static short[] edges;
    private static int[] shapeEdges;
    private static int shapeCount;
    private static short[] shapeTypes;
    private static boolean[] shapeVisible;
    private static int[] shapeBounds;
    private static int[] shapeOffsets;
    private static int[] gridCells;
    private static int[] sortBuffer;
    private static byte[] gridFlags;
    private static int[] zoneBounds;
    private static byte[] zoneSides;
    private static byte[] zoneStates;
    private static int[] spawnData;
    private static byte[] groupList;
    private static short[] startData;
    private static byte[] zoneLists;
    private static short[] pathData;
    private static int[] zones;
    private static short[] curveData;
    private static byte[] colorData;
    private static int trackedId;
    private static int followId;
    private static int lockedId;
    private static int lockTime;
    private static boolean locked;
    private static int[] contactBuffer;
    private static int[] crossing;
    private static int[] vertexBuffer;
    private static int[] slotValues;
    private static byte[] slotTypes;
    private static int[] slotTimes;
    private static int startDelay;
    private static int[] turnOrder;
    private static boolean paused;
    private static boolean finishing;
    private static boolean skipped;
    private static int lapTime;
    private static int lapIndex;
    private static int cameraShake;
    private static int maxSpeed;
    private static byte[] textFlags;
    private static int[] scoreParts;
    private static boolean timeUp;
    private static int hoverShape;
    private static boolean quickStart;

    public final void run() {
        initialized = false;
        highlighted = -1;
        canvasReady = true;
        try {
            // A failed or short read is ignored here; the setup block below runs whenever
            // initialized is still false afterwards.
            openResource("i", 0L);
            headerBytes = new byte[38];
            readBytes(0, 38, headerBytes);
            shortTable = new short[486];
            for (int i = 0; i < 486; i++) {
                shortTable[i] = resourceStream.readShort();
            }
            intTable = new int[119];
            for (int i = 0; i < 119; i++) {
                intTable[i] = resourceStream.readInt();
            }
            readResourceData();
        } catch (IOException ex) {}
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            tick = 0;
            elapsedFrames = 0;
            lastFrames = 0;
            resetState();
            // Stored options are used only when the record holds exactly 3 bytes; otherwise
            // defaults are built with byte 0 set to 1.
            if ((options = readRecord("ropt")) == null || options.length != 3) {
                options = new byte[3];
                for (int i = 0; i < 3; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
                options[1] = 0;
            }
            // Bytes 0 and 1 are cleared on every start whatever was stored; byte 1 is kept in
            // savedOption first so its value is not lost.
            options[0] = 0;
            savedOption = options[1];
            options[1] = 0;
            inIntro = true;
            lastScreen = -1;
            introReady = false;
            introSkipped = false;
            pendingScreen = -1;
            nextScreen = -1;
            inDialog = false;
            playerCount = 1;
            maxViewWidth = 256;
            maxViewHeight = 464;
            drawWidth = 256;
            drawHeight = 464;
            cameraShake = 0;
            hoverShape = -1;
            focusShape = -1;
            trackedId = 0;
            lockedId = -1;
            followId = -1;
            lockTime = 0;
            locked = false;
            braking = false;
            soundOn = true;
            vibrating = false;
            eventQueue = new int[100];
            loadGroup(0);
            loadGroup(9);
            // data[0] is the point count, which is why pos is advanced past it before the
            // coordinates are copied.
            short[] data = loadShorts(0, 2787, 5292, (short[]) null);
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
            shapeTypes = new short[shapeCount];
            shapeBounds = new int[shapeCount << 2];
            shapeOffsets = new int[shapeCount << 1];
            gridCells = new int[442];
            // All offsets are zero here, so a shape position is just its point coordinates shifted
            // left by 4.
            for (int i = (shapeCount << 1) - 1; i >= 0; i--) {
                shapeOffsets[i] = 0;
            }
            int edgeBase = 0;
            for (int shape = 0; shape < shapeCount; shape++) {
                shapeTypes[shape] = data[pos++];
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
                        if ((length = isqrt(nx * nx + ny * ny >> 8)) == 0) {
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
            groupList = loadBytes(0, 220, 13, (byte[]) null);
            startData = loadShorts(0, 233, 4, (short[]) null);
            zoneLists = loadBytes(0, 62, 6, (byte[]) null);
            pathData = loadShorts(0, 445, 2214, (short[]) null);
            zones = loadInts(0, 68, 152, (int[]) null);
            spawnData = loadInts(0, 237, 208, (int[]) null);
            curveData = loadShorts(0, 2659, 128, (short[]) null);
            colorData = loadBytes(0, 8079, 16, (byte[]) null);
            scoreParts = new int[8];
            turnOrder = new int[2];
            textFlags = new byte[148];
            slotValues = new int[10];
            slotTypes = new byte[10];
            slotTimes = new int[10];
            vertexBuffer = new int[96];
            contactBuffer = new int[90];
            crossing = new int[2];
            sortBuffer = new int[256];
            // Entries 0 and 1 of groupList are skipped; the groups to load start at index 2.
            for (int i = 2; i < groupList.length; i++) {
                loadGroup(groupList[i]);
            }
            shapeVisible = new boolean[shapeCount];
            zoneStates = new byte[4];
            gridFlags = new byte[221];
            zoneSides = new byte[4];
            // zoneLists[0] and zoneLists[1] give the counts of zones on side 0 and side 1. The
            // zone indices themselves follow from index 2, side 0 first.
            for (int i = 2; i < 2 + zoneLists[0]; i++) {
                zoneSides[zoneLists[i]] = 0;
            }
            for (int i = 2 + zoneLists[0]; i < 2 + zoneLists[0] + zoneLists[1]; i++) {
                zoneSides[zoneLists[i]] = 1;
            }
            // Zone records are 9 ints long and start at index 2 of zones. The position is moved to
            // 8 fractional bits and placed mid-unit: x = 3 becomes (3 << 8) + 128 = 896. Field 8
            // is scaled by 230/256, so 100 becomes 89.
            for (int zone = 0; zone < 4; zone++) {
                int index = zone;
                zones[2 + index * 9] = (zones[2 + index * 9] << 8) + 128;
                zones[2 + index * 9 + 1] = (zones[2 + index * 9 + 1] << 8) + 128;
                zones[2 + index * 9 + 8] = zones[2 + index * 9 + 8] * 230 >> 8;
            }
            zoneBounds = new int[60];
            for (int zone = 0; zone < 4; zone++) {
                int shapeA = zones[2 + zone * 9 + 2];
                int shapeB = zones[2 + zone * 9 + 3];
                int edgeA = 0;
                int edgeB = 0;
                int bestA = 0;
                // Longest edge of each shape with the zone's edge type
                for (int k = 0; k < shapeEdges[shapeCount + shapeA]; k++) {
                    if (edges[shapeEdges[shapeA] + k * 5 + 4] >> 8 == zones[2 + zone * 9 + 6]) {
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
                    if (edges[shapeEdges[shapeB] + k * 5 + 4] >> 8 == zones[2 + zone * 9 + 7]) {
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
                int gapLength = isqrt(nx * nx + ny * ny >> 8);
                int ux = (nx << 8) / gapLength;
                int uy = (ny << 8) / gapLength;
                int mx = -((points[(edges[shapeEdges[shapeA] + edgeA * 5] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1]
                        - ((points[(edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1]));
                int my = (points[edges[shapeEdges[shapeA] + edgeA * 5] << 1] << 4) + shapeOffsets[shapeA << 1]
                        - ((points[edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1] << 4) + shapeOffsets[shapeB << 1]);
                int backLength = isqrt(mx * mx + my * my >> 8);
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
                intersectLines(crossing, backBx, backBy, backAx, backAy, (points[edges[shapeEdges[shapeA] + edgeA * 5] << 1] << 4) + shapeOffsets[shapeA << 1],
                        (points[(edges[shapeEdges[shapeA] + edgeA * 5] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1],
                        (points[edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1] << 4) + shapeOffsets[shapeA << 1],
                        (points[(edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1]);
                zoneBounds[base + 4] = crossing[0];
                zoneBounds[base + 4 + 1] = crossing[1];
                intersectLines(crossing, farAx, farAy, farBx, farBy, (points[edges[shapeEdges[shapeA] + edgeA * 5] << 1] << 4) + shapeOffsets[shapeA << 1],
                        (points[(edges[shapeEdges[shapeA] + edgeA * 5] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1],
                        (points[edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1] << 4) + shapeOffsets[shapeA << 1],
                        (points[(edges[shapeEdges[shapeA] + edgeA * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeA << 1) + 1]);
                zoneBounds[base + 6] = crossing[0];
                zoneBounds[base + 6 + 1] = crossing[1];
                intersectLines(crossing, farAx, farAy, farBx, farBy, (points[edges[shapeEdges[shapeB] + edgeB * 5] << 1] << 4) + shapeOffsets[shapeB << 1],
                        (points[(edges[shapeEdges[shapeB] + edgeB * 5] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1],
                        (points[edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1] << 4) + shapeOffsets[shapeB << 1],
                        (points[(edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1]);
                zoneBounds[base + 8] = crossing[0];
                zoneBounds[base + 8 + 1] = crossing[1];
                intersectLines(crossing, backBx, backBy, backAx, backAy, (points[edges[shapeEdges[shapeB] + edgeB * 5] << 1] << 4) + shapeOffsets[shapeB << 1],
                        (points[(edges[shapeEdges[shapeB] + edgeB * 5] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1],
                        (points[edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1] << 4) + shapeOffsets[shapeB << 1],
                        (points[(edges[shapeEdges[shapeB] + edgeB * 5 + 1] << 1) + 1] << 4) + shapeOffsets[(shapeB << 1) + 1]);
                zoneBounds[base + 10] = crossing[0];
                zoneBounds[base + 10 + 1] = crossing[1];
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
                int centerX = zones[2 + zone * 9];
                int centerY = zones[2 + zone * 9 + 1];
                int radius = 0;
                // The radius is the largest distance from the zone position to the four corners.
                // Offset 14 is written only when a distance is larger than 0, so it stays 0 if
                // every corner sits on the position.
                for (int corner = 2; corner < 6; corner++) {
                    int dx = zoneBounds[base + (corner << 1)] - centerX;
                    int dy = zoneBounds[base + (corner << 1) + 1] - centerY;
                    int dist;
                    if ((dist = isqrt(dx * dx + dy * dy >> 8)) > radius) {
                        radius = dist;
                        zoneBounds[base + 14] = dist;
                    }
                }
            }
            trailX = new int[30];
            trailY = new int[30];
            trailCount = 0;
            scrolling = false;
            viewDirty = true;
            viewScale = 100;
            viewTop = 0;
            viewWidth = 320;
            viewLeft = 0;
            // The width is clamped and centred: with maxViewWidth 256, viewLeft = (320 - 256) / 2
            // = 32.
            if (viewWidth > maxViewWidth) {
                viewWidth = maxViewWidth;
                viewLeft = (320 - viewWidth) / 2;
            }
            prepareScreen(3);
            loadLayer(0);
            prepareScreen(4);
            selectedRow = -1;
            initMenuState();
            scoreTable = new int[72];
            initScoreTable();
            initDisplay();
            showHud = true;
            replayMode = false;
            difficulty = 1;
            zoom = 1;
            ghostIndex = -1;
            turnOrder[1] = 0;
            turnOrder[0] = 1;
            sectionData = loadShorts(0, 8095, 36, (short[]) null);
            bestTimes = new int[9];
            recordLevels = new byte[10];
            recordFlags = new byte[10];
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
            paletteBytes = loadBytes(0, 8131, 11, (byte[]) null);
            stepBytes = loadBytes(0, 8142, 10, (byte[]) null);
            patternBytes = loadBytes(0, 8152, 16, (byte[]) null);
            rewardBytes = loadBytes(0, 8168, 10, (byte[]) null);
            hudValues = new short[5];
            score = 0;
            stage = 1;
            timeLimit = 50000;
            // lastCheckpoint is one below the current lapIndex.
            lastCheckpoint = lapIndex - 1;
            prepareScreen(0);
            initialized = true;
        }
        gameLoaded = false;
        inGame = false;
        exitPending = false;
        redrawRequested = false;
        fullRedraw = true;
        dialogShown = false;
        hidden = false;
        resetKeys();
        requestRedraw();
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
                    collectKeys();
                    // Each queued slot is either a press or a release. A release is acted on only
                    // when that key was recorded as down, so stray releases are ignored.
                    for (int slot = 0; slot < keyCount; slot++) {
                        int keyCode = keyCodes[slot];
                        if (keyDown[slot]) {
                            keyStates[keyCode] = true;
                            if (!inGame) {
                                int key = keyCode;
                                if (!inputBlocked) {
                                    if (inDialog) {
                                        if (isKey(key, 458787)) {
                                            runMenuAction(13, 1);
                                        }
                                        if (isKey(key, 43)) {
                                            runMenuAction(14, 1);
                                        }
                                        // dialogChoice is clamped to the range 0 to dialogOptions
                                        // - 1 instead of wrapping.
                                        if (isKey(key, 196637) && --dialogChoice < 0) {
                                            dialogChoice = 0;
                                        }
                                        if (isKey(key, 196640) && ++dialogChoice >= dialogOptions - 1) {
                                            dialogChoice = dialogOptions - 1;
                                        }
                                    } else if (inIntro) {
                                        // The intro can be left only after introReady is set.
                                        // Leaving it frees group 0 and opens screen 1.
                                        if (introReady && isKey(key, 524332)) {
                                            inIntro = false;
                                            unloadGroup(0);
                                            setScreen(1);
                                            resetKeys();
                                            requestRedraw();
                                        }
                                    } else {
                                        switch (screenType) {
                                            case 0:
                                                {
                                                    int step = 0;
                                                    if (isKey(key, 196637)) {
                                                        step = -1;
                                                    }
                                                    if (isKey(key, 196640)) {
                                                        step = 1;
                                                    }
                                                    // Skip menu entries that are switched off
                                                    while (step != 0) {
                                                        menuChanged = true;
                                                        lastChangeTick = tick;
                                                        if ((menuIndex += step) < 0) {
                                                            menuIndex = menuCount - 1;
                                                        }
                                                        if (menuIndex >= menuCount) {
                                                            menuIndex = 0;
                                                        }
                                                        // Menu items use 4 shorts each in shortTable from
                                                        // index 354; the third short is the enable flag.
                                                        if (shortTable[354 + ((menuItems[menuIndex] << 2) + 2)] == 0) {
                                                            step = 0;
                                                        }
                                                    }
                                                    int item = menuItems[menuIndex];
                                                    if (!isKey(key, 458787) && !isKey(key, 196660) && !isKey(key, 196663)) {
                                                        break;
                                                    }
                                                    // The mode passed to the action is 1, 2 or 3
                                                    // depending on which of the three keys was pressed.
                                                    int mode = 1;
                                                    if (!isKey(key, 458787)) {
                                                        if (isKey(key, 196660)) {
                                                            mode = 2;
                                                        } else if (isKey(key, 196663)) {
                                                            mode = 3;
                                                        }
                                                    }
                                                    runMenuAction(item, mode);
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    int screen = screenStack[screenDepth];
                                                    int pageKey = key;
                                                    int handled;
                                                    if (screen == 6) {
                                                        int current = screenStack[screenDepth];
                                                        int pressed = pageKey;
                                                        if (isKey(pageKey, 196640)) {
                                                            if (currentPage < pageCount) {
                                                                turnPage(2);
                                                            }
                                                        } else if (isKey(pressed, 196637)) {
                                                            if (currentPage > 0) {
                                                                turnPage(4);
                                                            }
                                                        } else if (isKey(pressed, 43)) {
                                                            goBack();
                                                        } else if (isKey(pressed, 458787)) {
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
                                                        if (isKey(key, 196640)) {
                                                            sliderValue++;
                                                        }
                                                        if (isKey(key, 196637)) {
                                                            sliderValue--;
                                                        }
                                                        if (sliderValue > pageCount) {
                                                            sliderValue = pageCount;
                                                        }
                                                        if (sliderValue < 0) {
                                                            sliderValue = 0;
                                                        }
                                                        break;
                                                    }
                                                    // Continuing here skips the shared back-key handling
                                                    // below the switch for this screen.
                                                    continue;
                                                }
                                            case 3:
                                                if (editMode == 1) {
                                                    if (isKey(key, 43)) {
                                                        runMenuAction(12, 1);
                                                        continue;
                                                    }
                                                    if (isKey(key, 196637)) {
                                                        // nameCursor runs from -2 to playerCount - 1: -2 is
                                                        // the confirm entry, -1 the player-count entry, and
                                                        // 0 and up are names. It wraps at both ends.
                                                        if (--nameCursor < -2) {
                                                            nameCursor = playerCount - 1;
                                                        }
                                                        menuChanged = true;
                                                        continue;
                                                    }
                                                    if (isKey(key, 196640)) {
                                                        if (++nameCursor == playerCount) {
                                                            nameCursor = -2;
                                                        }
                                                        menuChanged = true;
                                                        continue;
                                                    }
                                                    if (nameCursor == -1) {
                                                        if (isKey(key, 196663)) {
                                                            // The player count cycles from 1 to maxPlayers in
                                                            // either direction and never reaches 0.
                                                            if (--playerCount == 0) {
                                                                playerCount = maxPlayers;
                                                            }
                                                            menuChanged = true;
                                                            continue;
                                                        }
                                                        if (!isKey(key, 196660) && !isKey(key, 458787)) {
                                                            continue;
                                                        }
                                                        if (++playerCount > maxPlayers) {
                                                            playerCount = 1;
                                                        }
                                                        menuChanged = true;
                                                        continue;
                                                    }
                                                    if (isKey(key, 458787)) {
                                                        if (nameCursor == -2) {
                                                            try {
                                                                byteOut = new ByteArrayOutputStream();
                                                                (dataOut = new DataOutputStream(byteOut)).writeByte(playerCount);
                                                                for (int i = 0; i < playerCount; i++) {
                                                                    String name;
                                                                    // An empty name is saved as texts[30] followed by
                                                                    // the 1-based player number; player 3 gets texts[30]
                                                                    // + "3".
                                                                    if ((name = playerNames[i]).equals("")) {
                                                                        name = new StringBuffer().append(texts[30])
                                                                                .append(i + 1).toString();
                                                                    }
                                                                    dataOut.writeUTF(name);
                                                                }
                                                                byte[] bytes = byteOut.toByteArray();
                                                                byteOut = null;
                                                                dataOut = null;
                                                                writeRecord("mrgdefnames", bytes);
                                                            } catch (Exception ex) {}
                                                            runMenuAction(menuItems[0], 1);
                                                            continue;
                                                        }
                                                        if (nameCursor >= 0) {
                                                            // A generated default name is cleared before
                                                            // editing, so the user starts from empty. Input is
                                                            // limited to 8 characters.
                                                            if (playerNames[nameCursor].startsWith(texts[30])) {
                                                                playerNames[nameCursor] = "";
                                                            }
                                                            playerNames[nameCursor] = editText(texts[46], playerNames[nameCursor], texts[87], 8);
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
                                        if (isKey(key, 43)) {
                                            if (screenDepth == 0) {
                                                if (gameLoaded) {
                                                    runMenuAction(10, 1);
                                                } else {
                                                    runMenuAction(5, 1);
                                                }
                                            } else {
                                                runMenuAction(12, 1);
                                            }
                                        }
                                    }
                                }
                            } else {
                                gameKeyPressed(keyCode);
                            }
                        } else if (keyStates[keyCode]) {
                            keyStates[keyCode] = false;
                            if (inGame) {
                                gameKeyReleased(keyCode);
                            }
                        }
                    }
                    keyCount = 0;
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
                            setPlayState(1);
                            unloadGroup(1);
                            unloadGroup(2);
                            unloadGroup(3);
                            unloadGroup(4);
                            unloadGroup(5);
                            unloadGroup(6);
                            unloadGroup(7);
                            unloadGroup(8);
                            levelData = null;
                            resetState();
                            gameLoaded = false;
                            inGame = false;
                            fullRedraw = true;
                            redrawRequested = false;
                            resetKeys();
                            requestRedraw();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        redrawRequested = false;
                        fullRedraw = true;
                        inGame = true;
                        if (!gameLoaded) {
                            setScreen(2);
                            statusText = null;
                            resetState();
                            gameLoaded = true;
                            initLevel();
                            maxSpeed = 69120;
                            lapIndex = 0;
                            lapTime = 0;
                            timeUp = false;
                            resetRound();
                            paused = false;
                            resetObjects();
                            finishing = false;
                            setupTrack(!quickStart);
                            initCounters();
                            if (!quickStart) {
                                // A quick start skips most of the start delay.
                                startDelay = 1500;
                            } else {
                                startDelay = 1;
                            }
                            pickedItem = -1;
                            pickedSlot = -1;
                            progress = 0;
                            finished = false;
                            crashed = false;
                            eventCount = 0;
                            loadGroup(1);
                            loadGroup(2);
                            loadGroup(3);
                            loadGroup(4);
                            loadGroup(5);
                            loadGroup(6);
                            loadGroup(7);
                            loadGroup(8);
                            setPlayState(0);
                            loadLayer(1);
                            startLevel();
                            skipped = false;
                        } else if (messageText != null) {
                            showMessage(messageId, messageText, messageX, messageY, false);
                        }
                        requestRedraw();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (redrawRequested) {
                        instance.redraw();
                        // Wait until the canvas has finished painting
                        do {
                            paintPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {}
                        } while (!canvasReady || paintPending);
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
                        synchronized (waitLock) {
                            try {
                                waitLock.wait(10000L);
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
}
