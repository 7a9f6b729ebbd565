import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] palette;
    private static int frameCounter;
    private static int frameCounter2;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] chunkTypeIDAT = "IDAT".getBytes();
    private static int lineHeight;
    private static int fontBase;
    private static int cloudTint;
    private static Sound[] sounds;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static int selectedItem = -1;
    private static int hoverIndex = -1;
    private static int clipX;
    private static int clipY;
    private static int elapsedTicks3;
    private static int cameraY3;
    private static int bestScore;
    private static int bonus;
    private static int averageDelta;
    private static int colCount;
    private static byte[] configData;
    private static String[] labels = new String[148];
    private static boolean[] unlockFlags = new boolean[175];
    private static Graphics graphics;
    private static DataOutputStream saveOutput;
    private static DataInputStream saveInput;
    private static int deltaX;
    private static boolean exitEnabled;
    private static boolean exitPressed;
    private static int cursorX;
    private static int columnCount;
    private static int entryCount;
    private static int[] entries;
    private static boolean actionPending;
    private static boolean bossStarted;
    private static int shopStartTime;
    private static int activeTrack;
    private static int baseOffset;
    private static int enemyCount2;
    private static boolean enemyAlive;
    private static boolean bossActive2;
    private static int lastMenuItem;
    private static int lastStage;
    private static boolean dragging;
    private static int leftBound;
    private static int lastAction;
    private static int multiplier;
    private static int bottomBound;
    private static int colorIndex;
    private static int bonusStartTime;
    private static int timeLimit;
    private static boolean bossAlive;
    private static int lastBossIndex;
    private static int[] recordValues;
    private static int recordPos;
    private static int[] dotPositions;
    private static boolean dotsReady;
    private static short[] sinTable;
    private static boolean needsRedraw;
    private static int leftMargin;
    private static int lastRank;
    private static int elapsedTicks2;
    private static int bestTime;
    private static int focusIndex3;
    private static int mapPixelWidth;
    private static short[] colorIndex2;
    private static boolean gameOver;
    private static int entityCount;
    private static int[] entityData;
    private static int[] bonusCounter;
    private static int clockNow;
    private static int hudX;
    private static int hudY;
    private static int activeBank;

    // Draws sparks around each entry and jagged lightning between linked entries.
    private static void drawEffects(int kind, int baseX, int baseY) { 
      if (kind == 7) { 
         if (clockNow < shopStartTime + 100 + 1) { 
            graphics.setColor(16777215);
            graphics.fillRect(leftMargin, getFontHeight(8192) + 4, mapPixelWidth, 240);
         } 
      } else if (kind < 3 && actionPending) { 
         int yOrigin = baseY; 
         int xOrigin = baseX; 
         for(int idx = 0; idx < entryCount; ++idx) { 
         int px = xOrigin + entries[idx * 3 + 1]; 
         int py = yOrigin + entries[idx * 3 + 2]; 
            int sx = px; 
            for(int k = 0; k < 2; ++k) { 
               int ang = k * 360 / 2 + nextRandomInt() % 180; 
               int len = 2 + nextRandomInt() % 6; 
               int ex = sx + (sinTable[ang] * len >> 15); 
               int ey = py + (sinTable[(ang + 90) % 360] * len >> 15); 
               graphics.setColor(getTierColor(nextRandomInt() & 255)); 
               graphics.drawLine(sx, py, ex, ey); 
               int branches = nextRandomInt() & 3; 

               for(int b = 0; b < branches; ++b) { 
               int len2 = 2 + nextRandomInt() % 6; 
               int ang2 = (ang + 360 + nextRandomInt() % 50 - 25) % 360; 
                  graphics.setColor(getTierColor(nextRandomInt() & 255)); 
                  graphics.drawLine(ex, ey, ex + (sinTable[ang2] * len2 >> 15), ey + (sinTable[(ang2 + 90) % 360] * len2 >> 15)); 
               } 
            } 
         } 

         for(int idx = 1; idx < entryCount; ++idx) { 
            if ((entries[(idx - 1) * 3] & 2)!= 0 && (entries[idx * 3] & 1)!= 0) { 
            int px = xOrigin + entries[(idx - 1) * 3 + 1]; 
            int py = yOrigin + entries[(idx - 1) * 3 + 2]; 
            int sx = xOrigin + entries[idx * 3 + 1]; 
            int sy = yOrigin + entries[idx * 3 + 2]; 
            int midX = sx; 
            int midY = py; 
            int prevX = px; 

               for(int j = 0; j < 3; ++j) { 
               int jx1 = (nextRandomInt() & 7) - 3; 
               int jy1 = (nextRandomInt() & 7) - 3; 
               int jx2 = (nextRandomInt() & 7) - 3; 
               int jy2 = (nextRandomInt() & 7) - 3; 
                  graphics.setColor(getTierColor(nextRandomInt() & 255)); 
                  graphics.drawLine(prevX + jx1, midY + jy1, midX + jx2, (midY + sy) / 2 + jy2); 
                  graphics.drawLine(midX + jx2, (midY + sy) / 2 + jy2, midX + jx1, sy + jy1); 
               } 
            } 
         }     } 
      } 
 
   private static void resetScreen() { 
      stopMusic(); 
      playSound(2, 200, 0); 
   } 
 
   private static void openMenu(boolean flag) { 
      if (flag)
         playSound(21, 50, 1); 
         else
         playSound(22, 50, 1); 
      } 
 
   private static void saveGame() { 
      try { 
         writePatternToStream(12); 
         if (isFull(6, 3)) { 
            setRow(6, 1); 
         } 
 
         saveOutput.writeInt(readPattern(6)); 
      for(int slot = 13; slot <= 16; ++slot) { 
            writePatternToStream(slot); 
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
         int unusedCounter = 0; 
         if (focusIndex3 != 0) { 
         short startX = colorIndex2[0]; 
         short startY = colorIndex2[1]; 
         short unusedShort = startX; 
            hudX = startX * 256 >> 8; 
            hudY = startY * 256 >> 8; 
            focusIndex3 = 0; 
         } 

         dragging = false; 
         bonusCounter[0] = 1; 
         for(int i2 = 0; i2 < entityCount; ++i2) { 
            entityData[i2 * 9] = 62208; 
            entityData[i2 * 9 + 1] = 105984; 
            entityData[i2 * 9 + 3] = 0; 
            entityData[i2 * 9 + 2] = 0; 
            entityData[i2 * 9 + 4] = 0; 
         } 

         entityCount = 1; 
         needsRedraw = true; 
         shopStartTime = -1; 
         resetState(); 
         gameOver = false; 
         int seedHigh;
         int baseIdx;
         baseOffset = baseIdx = (seedHigh = nextRandomInt() >> 8) % 3; 
         enemyCount2 = -1; 
         if (!fresh) { 
            readPatternFromStream(12); 
            if (isFull(12, 1)) { 
               setRow(4, 1); 
               addSpring(20, 0, 4194303, true); 
            } 

            int readInt = saveInput.readInt(); 
            applyPattern(6, readInt); 
            applyPattern(1, readInt); 
         for(int slot = 13; slot <= 16; ++slot) { 
               readPatternFromStream(slot); 
            } 

            if (isFull(13, 1) && isFull(14, 1) && isFull(15, 1) && isFull(16, 1)) { 
               setRow(23, 1); 
               setRow(2, 1); 
            } 

            leftBound = saveInput.readByte(); 
         byte readByte = saveInput.readByte(); 
         bonusCounter[0] = readByte; 
         byte readByte1 = saveInput.readByte(); 
         bonusCounter[1] = readByte1; 
            refreshSlotCosts(); 
         } else { 
            lastRank = 0; 
            bestTime = 1000000; 
            elapsedTicks2 = 0; 
            enemyAlive = false; 
            leftBound = 1; 
         } 
 
         resetCellFlags(); 
         resetDragState(); 
         applyPattern(19, 5); 
         activeTrack = -1; 
         bossAlive = false; 
         if (isFull(6, 1)) { 
            bossStarted = true; 
            fillRowMode(6, 12, 1, 4194303, 0); 
            fillRowMode(1, 12, 1, 4194303, 0); 
            addSpring(19, 17, 4194303, true); 
         } else { 
            bossStarted = false; 
         } 
 
         lastBossIndex = -1; 
         lastStage = -1; 
         multiplier = 1; 
         lastAction = -1; 
         colorIndex = 0; 
         bottomBound = 1; 
         timeLimit = 50000; 
         bonusStartTime = clockNow - 1; 
         lastMenuItem = -1; 
         bossActive2 = false; 
      } catch (Exception e1) { 
      } 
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
 
    // Draws the colour bands held in recordValues (16.16 start row, colour pairs),
    // averaging the colours that share a pixel row and merging equal rows into one fill.
    private static void drawBands() {
      int rowY;
      // recordValues holds pairs of 16.16 start row and RGB colour. topRow begins at the first
      // record's row truncated to a whole pixel.
      int topRow = (rowY = recordValues[0] >> 16 )<< 16;
      int accR = 0;
      int accG = 0;
      int accB = 0;
      int sliceEnd = rowY << 16;
      int lastColor = -1;
      int bandStart = rowY;
      int idx = 0;
      l1:
      while (idx < recordPos) {
         int prevStart = topRow;
         topRow = recordValues[idx + idx ];
         int rowColor;
         int cr = (rowColor = recordValues[idx + idx + 1] )>> 16 & 0xff;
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
    
    private static void drawHud() {
      int textY = 0;
      int textH = 0;
      if (exitPressed && exitEnabled) {
         int white = 16777215;
         int zero = 0;
         drawBackdrop(0, white, 0);
      } else {
         graphics.setColor(43491);
         graphics.fillRect(0, 0, 320, 240);
      }
      // activeBank is clamped so the tick difference below never goes negative.
      if (activeBank > elapsedTicks3) {
         activeBank = elapsedTicks3;
      }
      int barTop;
      int barBottom;
      int barSide;
      if (activeBank == -1) {
         barTop = 0;
         barBottom = 0;
         barSide = 0;
      } else {
         // The top and bottom bars grow by one pixel every 10 ticks until each reaches its font
         // height plus 4. barSide grows faster, at ticks/4, and is offset so the side lines only
         // start once the top bar is nearly full.
         barBottom = barTop = (elapsedTicks3 - activeBank) / 10;
         getFontHeight(0);
         textY = barSide = (elapsedTicks3 - activeBank) / 4 - (getFontHeight(0) + 4 - barTop);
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
      if ((!exitPressed || !exitEnabled) && labels[columnCount] != null && barTop >= getFontHeight(0) + 4) {
         fillGradient(0, barTop + 1, 320, 15, blendColor(0, 43491, (256 - textY) / 3 + 171), 43491, 15);
         fillGradient(0, 240 - barBottom - 15, 320, 15, 43491, blendColor(43491, 43491, 256 - textY), 15);
         graphics.setColor(0);
         graphics.fillRect(320 - barSide, barTop, 320, 1);
         graphics.fillRect(0, 240 - barBottom - 1, barSide, 1);
         graphics.setColor(16777215);
         graphics.fillRect(0, 240 - barBottom, barSide, 1);
         graphics.fillRect(320 - barSide, barTop - 1, 320, 1);
         graphics.setColor(16777215);
         drawText(512, labels[columnCount], 160, 2, 17);
      }
   }
 
    private static void drawPlanet(int angleIdx, int colorBase, int colorRim) {
      int scale = 2000;
      int angA = 0;
      int angB = 0;
      int dSide = 0;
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
         int s9 = angleIdx -6000 << 10;
         angA = (s9 + 2662400) / 1024;
         dTop = s9 >> 13;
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
      if((band = (phase = elapsedTicks3 >> 1 & 511 )* phase / 512) > 256) {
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
      int tintLocal = tint;
      int skyLocal = skyColor;
      int baseLocal = baseMix;
      // Star positions are created once and reused, so they don't flicker between frames.
      if (!dotsReady) {
         dotPositions = new int[60];
         for(int k = 0; k < 30; k++) {
            dotPositions[k << 1] = (nextRandomInt() >> 23) % 320;
            dotPositions[(k << 1) + 1] = (nextRandomInt() >> 21) % 120;
         }
         dotsReady = true;
      }
      for(int k = 0; k < 30; k++) {
         graphics.setColor(blendColor(blendColor(baseLocal, 16777215, 32*(k % 8)), skyLocal, tintLocal));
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
      if ((t4 = (t3 = (t2 = ((t1 = ((elapsedTicks3 << 3) % 8192 + (k << 13)) >> 5) * t1 >> 3) * t1 >> 6) >> 8) >> 3) > 256) {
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
         // drawBands reads recordPos pairs from the 56 values written below, so only the first 27
         // rows and colours are used.
         recordPos = 27;
         int rowStep = (2816 + (t2 + t2 / 3 >> 8)) * 320 >> 8;
         for(int row = 1; row < 15; ++row) { 
            // The row values are built as 16.16: a pixel row shifted up twice, plus a fraction
            // taken from t2. Each row step writes a band colour followed by a dark gap at
            // rowStep/24.
            recordValues[(row << 2) - 4] = ((yTopB << 8) + (row * rowStep / 16) << 8) + (t2 >> 8);
            recordValues[(row << 2) - 3] = blendColor(blendColor(275760, skyColor, tint), baseMix, 65536-(t3<<1) >> 8);
            if (row == 1) {
               recordValues[(row << 2) - 3] = blendColor(blendColor(0, skyColor, tint), baseMix, shadeLevel);
            }       
            recordValues[(row << 2) - 2] = ((yTopB << 8) + row * rowStep / 16 + rowStep / 24 << 8) + (t2 >> 8);
            recordValues[(row << 2) - 1] = blendColor(blendColor(0, skyColor, tint), baseMix, shadeLevel);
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
}
