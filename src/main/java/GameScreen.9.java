import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] palette;
    private static byte[] iendTag;
    private static byte[] buffer;
    private static int blinkTime;
    private static int animStep = 1;
    private static int cursorY;
    private static int cameraY3;
    private static Font smallFont2 = Font.getFont(64, 1, 16);
    private static int bonusPoints2;
    private static Graphics drawTarget;
    private static int focusIndex;
    private static int coins;
    private static int elapsedTicks;
    private static int elapsedTicks3;
    private static int accumulatedTime;
    private static boolean stateFlag;
    private static int ammo;
    private static int currentMusicId;
    private static byte[] headerBytes;
    private static short[] flags;
    private static byte defaultTone;
    private static int currentMusic;
    private static DataInputStream resourceStream;
    private static String[] labels;
    private static int actionCode;
    private static Graphics graphics;
    private static String[] levelNames;
    private static int baseOffset;
    private static short[] sinTable;
    private static String[] checkpointNames;
    private static String checkpointLabel;
    private static int[] checkpointX;
    private static int[] checkpointY;
    private static int cameraX2;
    private static int cameraY2;
    private static boolean needsRedraw;
    private static boolean blinkPhase;
    private static int messageWidth;
    private static int leftMargin;
    private static int blinkTimer;
    private static int lastRank;
    private static int elapsedTicks2;
    private static int mapPixelWidth;
    private static short[] linkStarts;
    private static int[] groupTable;
    private static int groupCount;
    private static short[] particleAngle;
    private static boolean[] activeFlags;
    private static int[] bodyPos;
    private static int particleIndex;
    private static int[] lookupTable;
    private static byte[] cellFlags;
    private static int[] particleSeed;
    private static byte[] flagsA;
    private static byte[] activeFlags2;
    private static int[] particleWeight;
    private static short[] jointValues;
    private static int[] pathTime;
    private static byte[] curveTable;
    private static boolean gameOver;
    private static int entityCount;
    private static int[] entityData;
    private static int[] clipResult;
    private static int currentEntry;
    private static int gameMode;
    private static int bonusCount;
    private static int mapColOffset;
    
    // Sine table (scaled by 16384) derived from a fixed-point cosine recurrence.
    private static void buildSinTable() {
        if (sinTable != null) {
            return;
        }
        int n = 0;
        final int[] array2 = new int[360];
        // Fixed-point recurrence with 30 fractional bits: each new value is 2*cos(step) times the
        // last minus the one before. The first two seeds are cos(0) and cos(one step), and
        // shifting right by 14 gives 16 fractional bits.
        long n2 = 1073741824L;
        long n3 = 1073578287L;
        array2[0] = (int)(n2 >> 14);
        array2[1] = (int)(n3 >> 14);
        for (int i = 2; i < 90; ++i) {
            final long n4 = (n3 * 2147156574L >> 30) - n2;
            array2[i] = (int)(n4 >> 14);
            n2 = n3;
            n3 = n4;
        }
        // The quarter-wave point is set to exactly zero instead of taking the recurrence value, so
        // rounding drift cannot leave a small nonzero value there.
        array2[90] = n;
        // The second quarter mirrors the first with its sign flipped, and index 180 is pinned to
        // -65536, which is -1.0 in 16.16.
        for (int j = 89; j > 0; --j) {
            array2[j + 90] = -array2[90 - j];
        }
        array2[180] = -65536;
        // The back half mirrors the front half about 180, which gives a full 360-entry table that
        // is even about zero.
        for (int k = 179; k > 0; --k) {
            array2[k + 180] = array2[180 - k];
        }
        sinTable = new short[360];
        while (n < 360) {
            // The table is read 270 entries ahead and shifted right by 2, which turns the 16.16
            // cosine values into sine values scaled by 16384. For example sinTable[90] reads
            // array2[0] = 65536 and stores 16384.
            sinTable[n] = (short)(array2[(n + 270) % 360] >> 2);
            ++n;
        }
    }
    
    // Square root in 8-bit fixed point.
    private static int integerSqrt(int i) {
        int n = 0;
        int n2 = 0;
        // Inputs at or above 2^22 are quartered until they fit, and each quartering doubles the
        // root, so the result is shifted back by n2. This keeps n3 * n3 within int range for the
        // bit-by-bit search below.
        while (i >= 4194304) {
            i >>= 2;
            ++n2;
        }
        // Builds the root one bit at a time from bit 14 down, keeping a bit only when its square
        // (scaled down by 8 bits) stays under the input. The strict comparison means an exact
        // square gives a root one step short.
        for (int j = 14; j >= 0; --j) {
            final int n3 = n | 1 << j;
            if (n3 * n3 >> 8 < i) {
                n |= n3;
            }
        }
        return n << n2;
    }
    
    private static long crossProduct(final long n, final long n2, final long n3, final long n4) {
        return (n * n4 - n2 * n3) >> 8;
    }
    
    private static boolean intersectLines(final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        // A segment whose two endpoints coincide has no direction, so it returns false and leaves
        // array untouched.
        if ((n == n3 && n2 == n4) || (n5 == n7 && n6 == n8)) {
            return false;
        }
        // Coordinates are taken relative to the mean of the four endpoints before the cross
        // products are formed, which keeps the 64-bit products smaller. The mean is added back at
        // the end.
        final int n9 = n + n3 + n5 + n7 >> 2;
        final int n10 = n2 + n4 + n6 + n8 >> 2;
        final int n11 = n - n9;
        final int n12 = n3 - n9;
        final int n13 = n5 - n9;
        final int n14 = n7 - n9;
        final int n15 = n2 - n10;
        final int n16 = n4 - n10;
        final int n17 = n6 - n10;
        final int n18 = n8 - n10;
        final long crossProduct = crossProduct(n11, n15, n12, n16);
        final long crossProduct2 = crossProduct(n13, n17, n14, n18);
        final long crossProduct3 = crossProduct(n11 - n12, n15 - n16, n13 - n14, n17 - n18);
        // A zero denominator means the two lines are parallel. Callers must not read array after a
        // false return, because it still holds the previous result.
        if (crossProduct3 == 0L) {
            return false;
        }
        array[0] = (int)((crossProduct(crossProduct, n11 - n12, crossProduct2, n13 - n14) << 8) / crossProduct3);
        array[1] = (int)((crossProduct(crossProduct, n15 - n16, crossProduct2, n17 - n18) << 8) / crossProduct3);
        final int[] array2 = array;
        final int n19 = 0;
        array2[n19] += n9;
        final int[] array3 = array;
        final int n20 = 1;
        array3[n20] += n10;
        return true;
    }
    
    private static int interpolateCurve(final int n, final int n2, final int n3, final int n4) {
        // Quadratic interpolation through three samples n, n2 and n3, where n4 runs in 1/256
        // steps. At n4 = 0 it yields n and at n4 = 256 it yields n2, and the second term bends the
        // curve toward n3.
        return n + (n4 * (n2 - n) >> 8) + ((n4 * (n4 - 256) >> 9) * (n3 - n2 - n2 + n) >> 8);
    }
    
    private static int queueMessage(final String s) {
        return queueMessageTimed(s, 750, -1, 0);
    }
    
    /**
     * The delay argument n is ignored, and the call always passes style 0 rather than -1.
     */
    private static int queueMessageDelayed(final String s, final int n) {
        return queueMessageTimed(s, 750, 0, 0);
    }
    
    private static int queueMessageTimed(final String s, final int n, final int n2, final int n3) {
        return wrapAndQueue(s, n, n2, 0, 0);
    }
    
    // Splits text at newlines and word boundaries so each queued line fits the message bar.
    private static int wrapAndQueue(final String s, final int n, final int n2, final int n3, final int n4) {
        int cameraY2 = 0;
        // Only the top-level call (n4 == 0) resets the blink timer and, when n3 is 0, clears the
        // queue. Recursive pieces pass n4 = 1 so one message does not wipe out its own earlier
        // lines.
        if (n4 == 0) {
            if (n3 == 0) {
                clearMessages();
            }
            GameScreen.blinkTimer = 100;
        }
        final int index;
        // Character 10 is a newline. Text before it is queued first so that lines keep their
        // order, and the return value comes from the last piece.
        if ((index = s.indexOf(10)) >= 0) {
            wrapAndQueue(s.substring(0, index), n, n2, n3, 1);
            cameraY2 = wrapAndQueue(s.substring(index + 1), n, n2, n3, 1);
        }
        else if (measureText(8192, s) > GameScreen.messageWidth - 4) {
            int n5;
            // Looks backward for the last space that leaves a prefix fitting the bar width minus
            // the 4-pixel padding. n6 skips that space so the next line does not start with a
            // blank.
            for (n5 = s.lastIndexOf(32); n5 != -1 && measureText(8192, s.substring(0, n5)) > GameScreen.messageWidth - 4; n5 = s.lastIndexOf(32, n5 - 1)) {}
            int n6;
            if (n5 >= 0) {
                n6 = n5 + 1;
            }
            else {
                // With no usable space, the line is cut character by character at the widest
                // prefix that fits. If even one character is too wide, n5 reaches 0 and nothing is
                // queued.
                if ((n5 = s.indexOf(32)) < 0) {
                    n5 = s.length();
                }
                while (measureText(8192, s.substring(0, n5)) > GameScreen.messageWidth - 4 && n5 > 0) {
                    --n5;
                }
                n6 = n5;
            }
            if (n5 > 0) {
                wrapAndQueue(s.substring(0, n5), n, n2, n3, 1);
                cameraY2 = wrapAndQueue(s.substring(n6), n, n2, n3, 1);
            }
        }
        else if (GameScreen.cameraX2 < 30) {
            cameraY2 = (GameScreen.cameraY2 += n);
            if (GameScreen.cameraX2 == 0) {
                GameScreen.checkpointX[GameScreen.cameraX2] = n;
                GameScreen.checkpointY[GameScreen.cameraX2] = n2;
                GameScreen.checkpointNames[GameScreen.cameraX2++] = s;
                GameScreen.cameraY2 = 0;
                GameScreen.needsRedraw = true;
            }
            else {
                GameScreen.checkpointX[GameScreen.cameraX2] = n;
                GameScreen.checkpointY[GameScreen.cameraX2] = n2;
                GameScreen.checkpointNames[GameScreen.cameraX2++] = s;
            }
        }
        else {
            cameraY2 = GameScreen.cameraY2;
        }
        return cameraY2;
    }
    
    private static void updateMessages(final int n) {
        // Only the head entry's time counts down. When it drops below zero the entries shift
        // forward by one, and the duration of the next entry starts only once it reaches the head.
        if (GameScreen.cameraX2 > 0 && (GameScreen.checkpointX[0] -= n) < 0) {
            for (int i = 0; i < GameScreen.cameraX2 - 1; ++i) {
                GameScreen.checkpointNames[i] = GameScreen.checkpointNames[i + 1];
                GameScreen.checkpointY[i] = GameScreen.checkpointY[i + 1];
                GameScreen.checkpointX[i] = GameScreen.checkpointX[i + 1];
            }
            // Style -1 marks a plain line, so the blink phase only toggles for styled entries.
            if (GameScreen.checkpointY[0] != -1) {
                GameScreen.blinkPhase = !GameScreen.blinkPhase;
            }
            GameScreen.needsRedraw = true;
            --GameScreen.cameraX2;
        }
        else if (GameScreen.cameraX2 == 0) {
            // When the queue is empty in mode 1, or in mode 2 with column offset 0, a five-line
            // summary is queued for 1850 ticks. Label 80 is used when bonusCount is above 1 and
            // label 81 otherwise.
            if (GameScreen.gameMode == 1 || (GameScreen.gameMode == 2 && GameScreen.mapColOffset == 0 && isMessageQueueEmpty())) {
                if (GameScreen.bonusCount > 1) {
                    GameScreen.checkpointLabel = replacePlaceholder(GameScreen.labels[80], new StringBuffer().append(GameScreen.bonusCount).toString(), 1);
                }
                else {
                    GameScreen.checkpointLabel = GameScreen.labels[81];
                }
                clearMessages();
                queueMessageTimed(new StringBuffer().append(GameScreen.levelNames[GameScreen.currentEntry]).append('\n').append(GameScreen.checkpointLabel).append('\n').append(replacePlaceholder(GameScreen.labels[101], new StringBuffer().append(GameScreen.baseOffset + 1).toString(), 1)).append('\n').append(GameScreen.labels[82]).append('\n').append(replacePlaceholder(GameScreen.labels[118], new StringBuffer().append(GameScreen.lastRank).toString(), 1)).toString(), 1850, -1, 0);
                GameScreen.needsRedraw = true;
            }
            else if (GameScreen.gameMode != 1500 && GameScreen.gameMode == 4) {
                queueMessage(GameScreen.labels[84]);
                GameScreen.needsRedraw = true;
            }
        }
        else if (GameScreen.checkpointY[0] != -1) {
            GameScreen.needsRedraw = true;
            if ((GameScreen.blinkTimer -= n) <= 0) {
                GameScreen.blinkPhase = !GameScreen.blinkPhase;
                GameScreen.blinkTimer = 100;
            }
        }
    }
    
    private static void clearMessages() {
        // This loop stops one entry short of cameraX2, so the last entry is not blanked. Resetting
        // the count to 0 makes all entries unreachable either way.
        for (int i = 0; i < GameScreen.cameraX2 - 1; ++i) {
            GameScreen.checkpointNames[i] = "";
            GameScreen.checkpointX[i] = 0;
            GameScreen.checkpointY[i] = -1;
        }
        GameScreen.cameraX2 = 0;
        GameScreen.needsRedraw = true;
    }
    
    private static boolean isMessageQueueEmpty() {
        return GameScreen.cameraX2 <= 0;
    }
    
    private static void drawMessageBox(final boolean visible) {
        int n = -1;
        String text;
        // The text shown is picked by priority: label 77 in game-over outside modes 3, 4, 5, 6 and
        // 1500, then the queue head, then blank in modes 1 and 4, and otherwise the score.
        if (GameScreen.gameOver && GameScreen.gameMode != 3 && GameScreen.gameMode != 5 && GameScreen.gameMode != 6 && GameScreen.gameMode != 4 && GameScreen.gameMode != 1500) {
            text = GameScreen.labels[77];
        }
        else if (GameScreen.cameraX2 > 0) {
            text = GameScreen.checkpointNames[0];
            n = GameScreen.checkpointY[0];
        }
        else if (GameScreen.gameMode == 1 || GameScreen.gameMode == 4) {
            text = "";
        }
        else {
            text = new StringBuffer().append(GameScreen.lastRank).toString();
        }
        // The bar is the font height plus 4 pixels across the full 320-pixel width. Each pass
        // fills it and then draws every second line in the accent colour.
        setClipRect(0, 0, 320, getFontHeight(8192) + 4);
        if (visible) {
            if (n == -1 || n == 1 || n == 3) {
                GameScreen.graphics.setColor(0);
            }
            else {
                if (n != 0) {
                    final int n2 = n;
                }
                GameScreen.graphics.setColor(16733440);
            }
        }
        else {
            GameScreen.graphics.setColor(0);
        }
        GameScreen.graphics.fillRect(0, 0, 320, getFontHeight(8192) + 4);
        if (visible) {
            if (n == -1 || n == 1 || n == 3) {
                GameScreen.graphics.setColor(5051136);
            }
            else if (n == 2) {
                GameScreen.bonusPoints2 = 7811840;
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
            if (n == -1 || n == 3) {
                GameScreen.bonusPoints2 = 7811840;
            }
            else {
                GameScreen.bonusPoints2 = 16733440;
            }
        }
        else {
            GameScreen.bonusPoints2 = 7811840;
        }
        if (visible) {
            if (n == -1) {
                GameScreen.graphics.setColor(16733440);
            }
            else if (n == 0 || n == 3) {
                GameScreen.graphics.setColor(7811840);
            }
            else if (n == 1) {
                GameScreen.graphics.setColor(0);
            }
            else {
                final int actionCode3 = n;
                GameScreen.graphics.setColor(7811840);
            }
        }
        else {
            GameScreen.graphics.setColor(16733440);
        }
        drawText(9216, text, 160, 2, 17);
        // Translucent scanline overlay.
        for (int j = 0; j < (getFontHeight(8192) + 4) / 2; ++j) {
            final int n3 = 1023410176;
            final int n4 = j << 1;
            try {
                final DirectGraphics directGraphics;
                (directGraphics = DirectUtils.getDirectGraphics(GameScreen.graphics)).setARGBColor(n3);
                GameScreen.graphics.fillRect(0, n4, 320, 1);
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
    
    private static void addElapsedTicks(final int n) {
        GameScreen.elapsedTicks2 += n;
    }
    
    private static void addScore(final int n) {
        GameScreen.lastRank += n;
        if (GameScreen.cameraX2 < 1) {
            queueMessage(new StringBuffer().append(GameScreen.lastRank).toString());
        }
    }
    
    private static boolean pointInPolygon(final int n, final int n2, final int n3) {
        final int n4 = n3 * 15;
        // Each region uses 15 ints in particleSeed: a bounding box at offsets 0 to 3, then corner
        // points from offset 4. The point must lie inside the box and on the non-negative side of
        // each of the four edges between consecutive corners.
        if (n >= GameScreen.particleSeed[n4] && n < GameScreen.particleSeed[n4 + 2] && n2 >= GameScreen.particleSeed[n4 + 1] && n2 < GameScreen.particleSeed[n4 + 2 + 1]) {
            for (int i = 3; i < 7; ++i) {
                if (edgeSide(GameScreen.particleSeed[n4 + (i - 1 << 1)], GameScreen.particleSeed[n4 + (i - 1 << 1) + 1], GameScreen.particleSeed[n4 + (i << 1)], GameScreen.particleSeed[n4 + (i << 1) + 1], n, n2) < 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    private static int edgeSide(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // This is a 2D cross product: its sign tells which side of the line from (n,n2) to (n3,n4)
        // the point (n5,n6) lies on, and zero means it is on the line.
        return (n5 - n) * (n4 - n2) - (n3 - n) * (n6 - n2);
    }
    
    private static boolean resolveContact(final int n) {
        if (GameScreen.activeFlags2[n] > 0) {
            return false;
        }
        // The contact is only resolved while the linked body is at rest at offset (0,0). Otherwise
        // the method returns false and leaves activeFlags2 unchanged.
        if (GameScreen.bodyPos[GameScreen.pathTime[2 + n * 9 + 4] << 1] == 0 && GameScreen.bodyPos[(GameScreen.pathTime[2 + n * 9 + 4] << 1) + 1] == 0) {
            int n2 = 0;
            int n3 = n;
            for (int i = 0; i < GameScreen.entityCount; ++i) {
                if (GameScreen.particleAngle[GameScreen.pathTime[2 + n * 9 + 2]] == GameScreen.entityData[i * 9 + 4] && pointInPolygon(GameScreen.entityData[i * 9], GameScreen.entityData[i * 9 + 1], n)) {
                    final int n5 = GameScreen.entityData[i * 9] - GameScreen.pathTime[2 + n3 * 9];
                    final int n6 = GameScreen.entityData[i * 9 + 1] - GameScreen.pathTime[2 + n3 * 9 + 1];
                    // The distance is computed on the squared length shifted down by 8 so that
                    // integerSqrt gets a smaller input. A zero distance, with the entity exactly
                    // on the anchor, would divide by zero below.
                    final int n7 = integerSqrt(n5 * n5 + n6 * n6 >> 8);
                    final int n8 = (n5 << 8) / n7;
                    final int n9 = (n6 << 8) / n7;
                    int n10 = -n8;
                    // The distance is scaled by the region's radius at offset 14 into a bucket
                    // from 0 to 7 with a 1/256 fraction. Buckets 7 and 6 drop the samples past the
                    // table end, using zero for them.
                    int n11 = (n7 << 11) / GameScreen.particleSeed[n * 15 + 14];
                    int n12 = n11 >> 8;
                    n11 -= n12 << 8;
                    if (n12 < 0) {
                        n12 = 0;
                    }
                    else if (n12 > 7) {
                        n12 = 7;
                    }
                    final int n13 = n12 << 1;
                    final int n14 = n13 + 1;
                    final int n15 = GameScreen.curveTable[n13] * (n12 + 7) >> 3;
                    int n16 = 0;
                    if (n12 <= 6) {
                        n16 = GameScreen.curveTable[n13 + 2] * (n12 + 8) >> 3;
                    }
                    int n17 = 0;
                    if (n12 < 6) {
                        n17 = GameScreen.curveTable[n13 + 4] * (n12 + 9) >> 3;
                    }
                    final int interpolateCurve = interpolateCurve(n15, n16, n17, n11);
                    final int n18 = GameScreen.curveTable[n14] * (n12 + 7) >> 3;
                    int n19 = 0;
                    if (n12 <= 6) {
                        n19 = GameScreen.curveTable[n14 + 2] * (n12 + 8) >> 3;
                    }
                    int n20 = 0;
                    if (n12 < 6) {
                        n20 = GameScreen.curveTable[n14 + 4] * (n12 + 9) >> 3;
                    }
                    final int interpolateCurve2 = interpolateCurve(n18, n19, n20, n11);
                    if (GameScreen.flagsA[n] == 0) {
                        n10 = -n10;
                    }
                    int n21 = n10 * interpolateCurve - n9 * interpolateCurve2 >> 8;
                    final int n23 = n9 * interpolateCurve + n10 * interpolateCurve2 >> 8;
                    if (GameScreen.flagsA[n] == 1) {
                        n21 = -n21;
                    }
                    GameScreen.entityData[i * 9 + 2] = n21 * GameScreen.pathTime[2 + n3 * 9 + 8] >> 3;
                    GameScreen.entityData[i * 9 + 3] = n23 * GameScreen.pathTime[2 + n3 * 9 + 8] >> 3;
                    final int n24 = n * 15;
                    // The new velocity is clipped against the region's middle edge (corners 8 and
                    // 10). If the hit lies outside the adjacent edges, the side edge chosen by
                    // flagsA is used instead.
                    if (intersectLines(GameScreen.clipResult, GameScreen.entityData[i * 9], GameScreen.entityData[i * 9 + 1], GameScreen.entityData[i * 9] + GameScreen.entityData[i * 9 + 2], GameScreen.entityData[i * 9 + 1] + GameScreen.entityData[i * 9 + 3], GameScreen.particleSeed[n24 + 8], GameScreen.particleSeed[n24 + 8 + 1], GameScreen.particleSeed[n24 + 10], GameScreen.particleSeed[n24 + 10 + 1])) {
                        int n25 = GameScreen.clipResult[0];
                        int n26 = GameScreen.clipResult[1];
                        if (edgeSide(GameScreen.particleSeed[n24 + 6], GameScreen.particleSeed[n24 + 6 + 1], GameScreen.particleSeed[n24 + 8], GameScreen.particleSeed[n24 + 8 + 1], n25, n26) < 0 || edgeSide(GameScreen.particleSeed[n24 + 10], GameScreen.particleSeed[n24 + 10 + 1], GameScreen.particleSeed[n24 + 12], GameScreen.particleSeed[n24 + 12 + 1], n25, n26) < 0) {
                            if (GameScreen.flagsA[n] == 0) {
                                intersectLines(GameScreen.clipResult, GameScreen.entityData[i * 9], GameScreen.entityData[i * 9 + 1], GameScreen.entityData[i * 9] + GameScreen.entityData[i * 9 + 2], GameScreen.entityData[i * 9 + 1] + GameScreen.entityData[i * 9 + 3], GameScreen.particleSeed[n24 + 6], GameScreen.particleSeed[n24 + 6 + 1], GameScreen.particleSeed[n24 + 8], GameScreen.particleSeed[n24 + 8 + 1]);
                            }
                            else {
                                intersectLines(GameScreen.clipResult, GameScreen.entityData[i * 9], GameScreen.entityData[i * 9 + 1], GameScreen.entityData[i * 9] + GameScreen.entityData[i * 9 + 2], GameScreen.entityData[i * 9 + 1] + GameScreen.entityData[i * 9 + 3], GameScreen.particleSeed[n24 + 10], GameScreen.particleSeed[n24 + 10 + 1], GameScreen.particleSeed[n24 + 12], GameScreen.particleSeed[n24 + 12 + 1]);
                            }
                            n25 = GameScreen.clipResult[0];
                            n26 = GameScreen.clipResult[1];
                        }
                        GameScreen.entityData[i * 9] = n25;
                        GameScreen.entityData[i * 9 + 1] = n26;
                    }
                    n2 = 1;
                }
            }
            // activeFlags2 = 1 means this segment is triggered. resetSegment sets it back to 0, or
            // to 2 while any entity still lies inside.
            GameScreen.activeFlags2[n] = 1;
            deactivateSpring(GameScreen.pathTime[2 + n3 * 9 + 4]);
            releaseSpringSlot(GameScreen.pathTime[2 + n3 * 9 + 5]);
            GameScreen.activeFlags[GameScreen.pathTime[2 + n3 * 9 + 2]] = false;
            GameScreen.activeFlags[GameScreen.pathTime[2 + n3 * 9 + 3]] = true;
            return n2 != 0;
        }
        return false;
    }
    
    private static void resetSegment(final int n) {
        final int n2 = n;
        GameScreen.activeFlags2[n] = 0;
        for (int i = 0; i < GameScreen.entityCount; ++i) {
            if (pointInPolygon(GameScreen.entityData[i * 9], GameScreen.entityData[i * 9 + 1], n)) {
                GameScreen.activeFlags2[n] = 2;
            }
        }
        if (GameScreen.activeFlags2[n] == 0) {
            releaseSpringSlot(GameScreen.pathTime[2 + n2 * 9 + 4]);
            deactivateSpring(GameScreen.pathTime[2 + n2 * 9 + 5]);
            GameScreen.activeFlags[GameScreen.pathTime[2 + n2 * 9 + 2]] = true;
            GameScreen.activeFlags[GameScreen.pathTime[2 + n2 * 9 + 3]] = false;
        }
    }
    
    private static void releaseSpringSlot(final int n) {
        // Flag bit 0x2 marks a body that has a spring entry. The matching entry, keyed by the top
        // bits of lookupTable (value >> 20), is removed and the entries after it are shifted down.
        if ((GameScreen.cellFlags[n] & 0x2) == 0x2) {
            for (int i = 0; i < GameScreen.particleIndex; ++i) {
                if (GameScreen.lookupTable[i << 1] >> 20 == n) {
                    for (int j = i + 1; j < GameScreen.particleIndex; ++j) {
                        GameScreen.lookupTable[j - 1 << 1] = GameScreen.lookupTable[j << 1];
                        GameScreen.lookupTable[(j - 1 << 1) + 1] = GameScreen.lookupTable[(j << 1) + 1];
                    }
                    --GameScreen.particleIndex;
                    break;
                }
            }
        }
        GameScreen.cellFlags[n] = 1;
    }
    
    private static void deactivateSpring(final int n) {
        if ((GameScreen.cellFlags[n] & 0x2) == 0x2) {
            for (int i = 0; i < GameScreen.particleIndex; ++i) {
                if (GameScreen.lookupTable[i << 1] >> 20 == n) {
                    for (int j = i + 1; j < GameScreen.particleIndex; ++j) {
                        GameScreen.lookupTable[j - 1 << 1] = GameScreen.lookupTable[j << 1];
                        GameScreen.lookupTable[(j - 1 << 1) + 1] = GameScreen.lookupTable[(j << 1) + 1];
                    }
                    --GameScreen.particleIndex;
                    break;
                }
            }
        }
        GameScreen.cellFlags[n] = 0;
    }
    
    private static void addSpring(final int n, final int n2, final int n3, final boolean b) {
        if (n3 < 0) {
            return;
        }
        deactivateSpring(n);
        // At most 128 springs can exist, and further requests are dropped silently. A strength of
        // 0 is taken from particleWeight as its low 6 bits times its remaining bits, and bit 31
        // stores flag b.
        if (GameScreen.particleIndex < 128) {
            final int i = (n3 == 0) ? ((GameScreen.particleWeight[n2 << 1] & 0x3F) * (GameScreen.particleWeight[n2 << 1] >> 6)) : n3;
            GameScreen.lookupTable[GameScreen.particleIndex << 1] = n << 20;
            GameScreen.lookupTable[(GameScreen.particleIndex << 1) + 1] = ((b ? Integer.MIN_VALUE : 0) | n2 << 22 | i);
            ++GameScreen.particleIndex;
            GameScreen.cellFlags[n] = 2;
        }
    }
    
    private static void moveBody(final int n, final int n2, final int n3) {
        final int n4 = n << 1;
        final int[] array = GameScreen.bodyPos;
        final int n5 = n4;
        array[n5] += n2;
        final int[] array2 = GameScreen.bodyPos;
        final int n6 = n4 + 1;
        array2[n6] += n3;
    }
    
    private static void resetBodyPos(final int n) {
        moveBody(10, -GameScreen.bodyPos[20], -GameScreen.bodyPos[21]);
    }
    
    private static void setJointValue(final int n, final int n2) {
        GameScreen.jointValues[2 + n * 5] = (short)n2;
    }
    
    private static void clearFlagsByType(final int n, final int n2) {
        for (int i = 0; i < GameScreen.groupTable[GameScreen.groupCount + n]; ++i) {
            if (GameScreen.linkStarts[GameScreen.groupTable[n] + i * 5 + 4] >> 8 == n2) {
                final short[] linkStarts = GameScreen.linkStarts;
                final int n3 = GameScreen.groupTable[n] + i * 5 + 4;
                // This clears bit 0 of each link whose high byte equals n2. It only touches the
                // n-th group's count of links, each 5 shorts long.
                linkStarts[n3] &= (short)65534;
            }
        }
    }
    
    private static void setFlagsByType(final int n, final int n2) {
        for (int i = 0; i < GameScreen.groupTable[GameScreen.groupCount + n]; ++i) {
            if (GameScreen.linkStarts[GameScreen.groupTable[n] + i * 5 + 4] >> 8 == n2) {
                final short[] linkStarts = GameScreen.linkStarts;
                final int n3 = GameScreen.groupTable[n] + i * 5 + 4;
                linkStarts[n3] |= 1;
            }
        }
    }
    
    static {
        iendTag = "IEND".getBytes();
        GameScreen.buffer = new byte[4096];
        GameScreen.drawTarget = null;
        labels = new String[148];
        GameScreen.actionCode = 0;
        GameScreen.checkpointNames = new String[30];
    }
}
