import com.nokia.mid.ui.DirectGraphics;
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

public final class GameScreen extends GameCanvas
  implements Runnable, CommandListener
{
  private static int[] crcTable;
  private static int pngWidth;
  private static int pngHeight;
  private static byte[] chunkIhdr = "IHDR".getBytes();
  private static byte[] chunkIend = "IEND".getBytes();
  private static byte[] chunkIdat = "IDAT".getBytes();
  private static int stateTimer;
  private static int stateCounter;
  private static Image[] images = new Image[93];
  private static Font font = Font.getFont(64, 1, 8);
  private static int frameCount;
  private static int gameTime;
  private static int selectedIndex;
  private static short[] flags;
  private static String[] labels = new String[148];
  private static Graphics graphics;
  private static ByteArrayOutputStream save;
  private static DataOutputStream saveStream;
  private static ByteArrayInputStream safeSaveGame;
  private static DataInputStream safeSave;
  private static boolean fullRedraw;
  private static GameMidlet midlet;
  public static Thread gameThread;
  private static GameScreen instance;
  private static int scrollX;
  private static int scrollY;
  private static int scrollTargetX;
  private static int scrollTargetY;
  private static String[] pn;
  private static int keyCode;
  private static int maxScroll;
  private static int lastX;
  private static int columnWidth;
  private static int marginLeft;
  private static int currentLevel;
  private static int dragStartX;
  private static int dragStartY;
  private static boolean lensHidden;
  private static boolean messageActive;
  private static boolean messageFlag;
  private static int activeLayer;
  private static int mapPixelWidth;
  private static int mapPixelHeight;
  private static int clipHeight;
  private static int clipMaxY;
  private static int[] objectOffsets;
  private static byte[] objectFlags;
  private static short[] layerData;
  private static int shakeDirection;
  private static int shakeTimer;
  private static int actorCount;
  private static int[] actors;
  private static int[] actorStates;
  private static byte[] actorFlags;
  private static int difficulty;
  private static int currentSlot;
  private static int gameMode;
  private static int slotsUsed;
  private static int camX;
  private static int camY;
  private static boolean settings_loaded;
  private static int listRank;
  private static int clockNow;
  private static byte[] res;
  private static int[] pr;
  private static short[] backgroundPixels;
  private static short[] lensPixels;
  private static short[] lensSourcePixels;
  private static short[] lensMap;
  private static boolean lensReady = false;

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
      if (320 >= clipHeight || 240 - (getFontHeight(8192) + 4) >= clipMaxY)
      {
        graphics.setColor(0);
        graphics.fillRect(0, getFontHeight(8192) + 4, 320, 240 - (getFontHeight(8192) + 4));
      }
      // Map drawing is clipped to the area below the top bar, and the full screen clip is restored
      // after the message box.
      setClipRect(0, getFontHeight(8192) + 4, 320, 240 - (getFontHeight(8192) + 4));

      // screen shake
      if (shakeTimer > 0)
      {
        // The offset cycles 0,0,1,1,2,2,3,3 as the timer counts, so a direction shakes by up to 3
        // pixels.
        int shake = (shakeTimer & 7) >> 1;
        int shakeX;
        if (shakeDirection == 0)
        {
          shakeX = -shake;
        }
        else
        {
          shakeX = 0;
          if (shakeDirection == 1)
            shakeX = shake;
        }
        originX = originX + shakeX;
        int shakeY;
        if (shakeDirection == 2)
        {
          shakeY = -shake;
        }
        else
        {
          shakeY = 0;
          if (shakeDirection == 3)
            shakeY = shake;
        }
        originY = originY + shakeY;
      }
      drawLayer(-1, originX, originY);

      for (int layer = 0; layer >= 0; layer--)
      {
        if (layer != activeLayer)
        {
          // The header at layerData[layer] holds a layer's first object index and layerData[layer
          // + 1] its count. Each object takes 5 shorts starting at index 2: sprite, x, y, a draw
          // argument, and a depth value whose upper bits give the draw pass.
          for (int obj = layerData[layer]; obj < layerData[layer] + layerData[layer + 1]; obj++)
          {
            if (layerData[2 + obj * 5] >= 0 && (objectFlags[obj] & 1) == 1)
            {
              // objectOffsets holds fixed-point offsets with 8 fractional bits. Multiplying by 256
              // and shifting by 16 keeps the integer pixel part.
              int x = originX + layerData[2 + obj * 5 + 1] + (256 * objectOffsets[obj << 1] >> 16);
              int y = originY + layerData[2 + obj * 5 + 2] + (256 * objectOffsets[(obj << 1) + 1] >> 16);
              // Sprites wholly off screen are skipped. Anchor 20 is the top-left anchor (TOP |
              // LEFT).
              if (x < 320 && y < 240 && x + getSpriteWidth(layerData[2 + obj * 5]) > 0 && y + getSpriteHeight(layerData[2 + obj * 5]) > 0)
              {
                drawSprite(layerData[2 + obj * 5], x, y, 20, layerData[2 + obj * 5 + 3]);
              }
            }
          }
        }
      }

      int obj = layerData[activeLayer];
      for (int depth = 0; depth <= 7; depth++)
      {
        // Active-layer objects must be sorted by depth (value >> 1). The index carries over
        // between passes, so objects out of order are never drawn.
        for (; obj < layerData[activeLayer] + layerData[activeLayer + 1] && depth == layerData[2 + obj * 5 + 4] >> 1; obj++)
        {
          if (layerData[2 + obj * 5] >= 0 && (objectFlags[obj] & 1) == 1)
          {
            int x = originX + layerData[2 + obj * 5 + 1] + (256 * objectOffsets[obj << 1] >> 16);
            int y = originY + layerData[2 + obj * 5 + 2] + (256 * objectOffsets[(obj << 1) + 1] >> 16);
            if (x < 320 && y < 240 && x + getSpriteWidth(layerData[2 + obj * 5]) > 0 && y + getSpriteHeight(layerData[2 + obj * 5]) > 0)
            {
              drawSprite(layerData[2 + obj * 5], x, y, 20, layerData[2 + obj * 5 + 3]);
            }
          }
        }
        // After each depth's objects, the tile layer for that depth is drawn, then the actors at
        // that depth, so actors sit between map layers.
        drawLayer(depth, originX, originY);
        if (gameMode != 3 || gameMode != 1500)
        {
          for (int actor = 0; actor < actorCount; actor++)
          {
            // Each actor record has 9 ints. Index 0 and 1 are the position, 4 the depth, 6 the
            // time of the last jump, and 7 and 8 the lens position.
            if (actors[actor * 9 + 4] == depth)
            {
              int lensImage = lensHidden ? -1 : 28;
              if (actorStates[actor] < 200 || (actorFlags[actor] & 1) == 0)
              {
                // the lens lags behind the actor after large jumps
                if (abs(actors[actor * 9] - actors[actor * 9 + 7]) <= 768
                    && abs(actors[actor * 9 + 1] - actors[actor * 9 + 8]) <= 768)
                {
                  if (actors[actor * 9 + 1] > actors[actor * 9 + 8])
                  {
                    actors[actor * 9 + 7] = actors[actor * 9];
                    actors[actor * 9 + 8] = actors[actor * 9 + 1];
                  }
                }
                else
                {
                  // A larger jump stamps the time and moves the lens with the actor.
                  actors[actor * 9 + 6] = gameTime;
                  actors[actor * 9 + 7] = actors[actor * 9];
                  actors[actor * 9 + 8] = actors[actor * 9 + 1];
                }
                int posX;
                int posY;
                // For 1000 time units after a jump, the lens is drawn at the live position. After
                // that it uses the stored lens position.
                if (gameTime - actors[actor * 9 + 6] > 1000)
                {
                  posX = actors[actor * 9 + 7];
                  posY = actors[actor * 9 + 8];
                }
                else
                {
                  posX = actors[actor * 9];
                  posY = actors[actor * 9 + 1];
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
      if (messageActive || fullRedraw)
        drawMessageBox(messageFlag);
      setClipRect(0, 0, 320, 240);
      fullRedraw = false;
      return;
    }

    // dragStartX holds the clock time when the curtain started. A value of -1 means it has not
    // started yet and is set here.
    if (dragStartX == -1)
      dragStartX = clockNow;
    int elapsed = clockNow - dragStartX;
    // The curtain grows to the full screen height over 1500 time units, and fade runs from 0 to
    // 256 over the same span.
    int curtainHeight = elapsed * 240 / 1500 - (getFontHeight(8192) + 4);
    int fade = elapsed * 256 / 1500;
    if (fade > 256)
      fade = 256;
    int lineWidth;
    if (dragStartX == -1)
      lineWidth = 0;
    else
      lineWidth = elapsed / 3;
    if (lineWidth > 320)
      lineWidth = 320;
    if (curtainHeight > 240)
      curtainHeight = 240;
    if (gameMode == 5)
      queueMessage(labels[115], 1850, 0, 0);
    else if (gameMode == 6)
    {
      if (dragStartY == -1)
        dragStartY = clockNow;
      queueMessage(labels[31], 1850, 0, 0);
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
    if (dragStartX + 1500 < clockNow)
    {
      graphics.setColor(16777215);
      drawItemList(marginLeft, lastX, columnWidth, currentLevel);
      drawTitles(26, -1);
      boolean blnLeft = false;
      if (currentLevel > 0)
        blnLeft = true;
      boolean blnRight = false;
      if (currentLevel < maxScroll)
        blnRight = true;
      drawArrows(blnLeft, blnRight);
    }
  }

  /**
   * Moves the current slot between the live game and res. When loading, each slot is 18 bytes at
   * offset 4 + slot * 18. settings_loaded is set even if an exception occurs.
   */
  private static void synchronise(boolean store)
  {
    try
    {
      if (store)
      {
        loadGameInternal(true);
        saveSlot();
      }
      else
      {
        byte[] save_data = new byte[18];
        System.arraycopy(res, 4 + currentSlot * 18, save_data, 0, 18);
        safeSaveGame = new ByteArrayInputStream(save_data);
        safeSave = new DataInputStream(safeSaveGame);
        loadGameInternal(false);
        safeSaveGame = null;
        safeSave = null;
      }
    } catch (Exception ex) {
    }
    settings_loaded = true;
  }

  private static void saveSlot()
  {
    try
    {
      save = new ByteArrayOutputStream();
      saveStream = new DataOutputStream(save);
      saveGameInternal();
      byte[] save_data = save.toByteArray();
      save = null;
      saveStream = null;
      // At most 18 bytes are copied, so longer save data is cut off rather than overflowing into
      // the next slot.
      System.arraycopy(save_data, 0, res, 4 + currentSlot * 18, save_data.length < 18 ? save_data.length : 18);
    } catch (Exception ex) {}
  }

  /**
   * Writes the settings header into res[0..3], then stores res together with 8 name and score
   * pairs in the record "flicontinue". The order of writes must match loadSettings.
   */
  private static void saveSettings()
  {
    try
    {
      res[0] = (byte)difficulty;
      res[1] = (byte)currentSlot;
      res[2] = (byte)slotsUsed;
      res[3] = (byte)listRank;

      save = new ByteArrayOutputStream();
      saveStream = new DataOutputStream(save);
      // The length prefix lets loadSettings read back the same number of bytes.
      saveStream.writeInt(res.length);
      for (int i = 0; i < res.length; i++)
      {
        saveStream.writeByte(res[i]);
      }

      for (int i = 0; i < 8; i++)
      {
        saveStream.writeUTF(pn[i]);
        saveStream.writeInt(pr[i]);
      }
      writeRecord("flicontinue", save.toByteArray());

      save = null;
      saveStream = null;

      flags[356] = 0;
    } catch (Exception ex) {
    }
  }

  private static void loadSettings()
  {
    try
    {
      byte[] data = readRecord("flicontinue");
      if (data == null)
      {
        // flags[356] = 2 marks a missing record. Success sets it to 0.
        flags[356] = 2;
        return;
      }

      safeSaveGame = new ByteArrayInputStream(data);
      safeSave = new DataInputStream(safeSaveGame);

      int saveLen = safeSave.readInt();

      // saveLen comes from the stored data. A value larger than res.length throws, and the catch
      // leaves the remaining fields unloaded.
      for (int i = 0; i < saveLen; i++)
      {
        res[i] = safeSave.readByte();
      }

      difficulty = res[0];
      currentSlot = res[1];
      slotsUsed = res[2];
      listRank = res[3];

      if (pn == null) pn = new String[8];

      for (int i = 0; i < 8; i++)
      {
        pn[i] = safeSave.readUTF();
        // pr is not allocated here, so it must already hold 8 entries before loading.
        pr[i] = safeSave.readInt();
      }

      safeSaveGame = null;
      safeSave = null;

      flags[356] = 0;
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
  public GameScreen(GameMidlet owner)
  {
    super(false);
    midlet = owner;
    instance = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }
}
