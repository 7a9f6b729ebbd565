import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	private static int[] intTable;
	private static int imageIndex;
	private static int imageOffset;
	private static int imageLength;
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] idatChunk = "IDAT".getBytes();
	private static short[][] shortTables;
	private static byte[] workBuffer = new byte[4096];
	private static byte[] inputBuffer = new byte[17786];
	private static int inputLength;
	private static int outputLength;
	private static byte[] outputBuffer = new byte[17786];
	private static Image[] images = new Image[93];
	private static int animTick = 0;
	private static int animPhase = 0;
	private static int animIndex = 0;
	private static int animStep = 1;
	private static boolean[] keyHeld;
	private static int currentMusicId;
	private static byte[][] musicData;
	private static PlayerListener playerListener = new MusicListener();
	private static Player musicPlayer;
	private static Sound[] sounds;
	private static int coins;
	private static boolean audioEnabled = false;
	private static Font smallFont = Font.getFont(64, 1, 8);
	private static Font boldMediumFont = Font.getFont(64, 1, 0);
	private static Font smallFont2 = Font.getFont(64, 1, 16);
	private static Font fontPlain = Font.getFont(0, 0, 8);
	private static int bonusPoints2;
	private static int selectedItem = -1;
	private static int hoverIndex = -1;
	private static Graphics drawTarget = null;
	private static int clipX;
	private static int clipY;
	private static int cameraX3;
	private static int ammo;
	private static int cursorY;
	private static int elapsedTicks3;
	private static int accumulatedTime;
	private static int cameraY3;
	private static boolean blinkPhase;
	private static int blinkTime;
	private static boolean gameOver2;
	private static int currentTime;
	private static int bestScore;
	private static int bonus;
	private static int averageDelta;
	private static int colCount;
	private static int[] counterValues = new int[4];
	private static byte[] headerBytes;
	private static byte[] configData;
	private static short[] flags;
	private static int[] resourceSizes;
	private static boolean gameOver3;
	private static boolean inMenu;
	private static int focusIndex;
	private static DataInputStream resourceStream;
	private static String[] labels = new String[148];
	private static int[] activeKeys = new int[20];
	private static boolean[] unlockFlags = new boolean[175];
	private static boolean[] keyPressed = new boolean[20];
	private static int actionCode = 0;
	private static boolean frameReady;
	private static Graphics graphics;
	private static boolean musicOn = false;
	private static boolean gameLoopReady;
	private static boolean dialogOpen = false;
	private static Command backCommand;
	private static boolean inGame;
	private static boolean isPaused;
	public static boolean hidden;
	private static boolean firstShow;
	private static boolean firstFrame;
	private static MainMidlet midlet;
	private static GameScreen instance;
	private static int deltaX;
	private static Object frameLock = new Object();
	private static boolean exitEnabled;
	private static boolean exitPressed;
	private static int stateValue;
	private static boolean drawBackground;

	/* LIBRARY METHODS */

	private static void releaseSound(int index)
	{
		if(!audioEnabled) return;

		// stop music if sound contains music file
		if(keyHeld[index])
		{
			// flags[index + 166] and flags[index + 164] give the first entry and the number of
			// entries of this group in configData. Music playing from inside that range is stopped
			// before its data is dropped.
			int index2 = flags[index + 166];
			int count = flags[index + 164];
			if(index2 <= currentMusicId && index2 + count > currentMusicId)
				stopMusic();
		}

		if(keyHeld[index])
		{
			int index2 = flags[index + 166];
			int j = index2 + flags[index + 164];
			for(int k = index2; k < j; k++)
			{
				int type = configData[k];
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
						int dataIndex = flags[k + 168];
						musicData[dataIndex] = null;
						break;
					}

					case 2: // '\002'
					{
						int dataIndex = flags[k + 168];
						sounds[dataIndex] = null;
						break;
					}
				}
			}
			keyHeld[index] = false;
		}
	}

	private static void startMusicPlayer(int musicIndex, String format, int loopCount)
	{
		stopMusic();
		try
		{
			ByteArrayInputStream bs = new ByteArrayInputStream(musicData[musicIndex]);
			musicPlayer = Manager.createPlayer(bs, format);
			musicPlayer.prefetch();
			musicPlayer.addPlayerListener(playerListener);
			setVolume(headerBytes[1]);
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
		byte type = configData[index];
		if(headerBytes[0] == 0 || type == 0) return;
		// A lower priority sound cannot replace the playing one while its expected length
		// (animStep repeats times animIndex) has not yet run out. A non-positive loop count means
		// the current sound never expires.
		if(priority < animPhase && (animStep <= 0 || elapsedTicks3 < animTick + animStep * animIndex))
			return;
		stopMusic();
		animTick = elapsedTicks3;
		animPhase = priority;
		animIndex = resourceSizes[index + 43];
		animStep = loops;
		int dataIndex = flags[index + 168];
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
				// Only one short sound is tracked, in coins. A short sound that is already playing
				// is stopped before the new one starts.
				if(coins != -1)
				{
					int i = coins;
					int j = flags[i + 168];
					byte b = configData[i];
					if(b == 2 && i == coins)
					{
						animTick = 0;
						animPhase = 0;
						animIndex = 0;
						coins = -1;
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
				coins = index;
				break;
		}
	}

	private static void stopMusic()
	{
		if(currentMusicId == -1 || !audioEnabled)
			return;
		animTick = 0;
		animPhase = 0;
		animIndex = 0;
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
		// paint sets selectedItem to -1 so the first call in each frame always sets it.
		if(drawTarget != g2d || hoverIndex != cursorY || selectedItem != tabId)
		{
			drawTarget = g2d;
			hoverIndex = cursorY;
			selectedItem = tabId;
			g2d.setFont(getFont(tabId));
		}
		int oldColor = graphics.getColor();
		graphics.setColor(bonusPoints2);
		// Bit 0x200 draws a shadow offset one pixel down and left. Bit 0x400 draws a one-pixel
		// outline on four sides. Both are drawn in bonusPoints2 before the text itself.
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
		Font font = getFont(control);
		return font.stringWidth(text);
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
				return smallFont2;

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
				return smallFont2.getHeight();

			case 16: // '\020'
				return fontPlain.getHeight();
		}
	}

	private static void setClipRect(int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		cameraX3 = width;
		ammo = height;
		graphics.setClip(clipX, clipY, cameraX3, ammo);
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
		cursorY = 0;
		bonus = 0;
		cameraY3 = 0;
		accumulatedTime = 0;
		gameOver2 = false;
		elapsedTicks3 = (int) System.currentTimeMillis() - colCount;
		for(int i = 0; i < 4; i++) counterValues[i] = 0;

		blinkPhase = true;
		blinkTime = 0;
	}

	private static void updateTiming()
	{
		cursorY++;
		bestScore = elapsedTicks3;
		currentTime = (int) System.currentTimeMillis() - colCount;
		// The gap since the previous smoothed time is taken here, before elapsedTicks3 is moved,
		// because the stall check below depends on it.
		int now1 = currentTime - bestScore;
		for(int j = 0; j < 3; j++)
			counterValues[j] = counterValues[j + 1];
		counterValues[3] = currentTime;
		if(bonus < 4) bonus++;
		// counterValues holds the last four frame times, oldest first. The average covers up to
		// three intervals: with bonus == 4 and times 0, 30, 60, 90 the average is (90 - 0) / 3 =
		// 30.
		if(bonus > 1)
			averageDelta = (currentTime - counterValues[4 - bonus]) / (bonus - 1);
		else
		averageDelta = 0;
		cameraY3 = elapsedTicks3;
		elapsedTicks3 += averageDelta;
		// Moves the smoothed clock a quarter of the way toward the real clock on each frame, after
		// advancing it by the average frame time, so elapsedTicks3 follows wall time without
		// jumps.
		elapsedTicks3 += currentTime - elapsedTicks3 >> 2;
		cameraY3 = elapsedTicks3 - cameraY3;
		// A gap of more than a second between frames is treated as a stall, and the frame delta is
		// forced to 10 ms so game time does not jump forward.
		if(now1 < -1000 || now1 > 1000) cameraY3 = 10;
		if(cameraY3 < 0) cameraY3 = 0;
		if(inGame) accumulatedTime += cameraY3;
		if(elapsedTicks3 - blinkTime > 300)
		{
			blinkPhase = !blinkPhase;
			blinkTime = elapsedTicks3;
		}
	}

	private static void loadOptions()
	{
		writeRecord("ropt", headerBytes);
	}

	private static void tickFrame(int delay, int totalSize)
	{
		if(!gameOver3)
			return;
		updateTiming();
		waitForFrame();
		firstFrame = true;
	}

	public final void hideNotify()
	{
		// Sends the exit key as a synthetic press when the screen changes visibility, while exit
		// is enabled and has not yet been pressed.
		if(exitEnabled && !exitPressed) instance.keyPressed(flags[35] - 50);
		firstFrame = true;
		stopMusic();
		if(inGame && !dialogOpen) restartGame();
		hidden = true;
	}

	public final void showNotify()
	{
		resetKeys();
		firstFrame = true;
		firstShow = true;
		if(exitEnabled && !exitPressed) instance.keyPressed(flags[35] - 50);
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

	private static byte[] loadBlock(int id, int size, int offset, byte[] output)
	{
		byte[] data = new byte[offset];
		try
		{
			// never taken; lets the handler below catch an IOException that readFully rethrows unchecked
			if(false)
				throw new IOException();
			openResource("b" + id, size);
			readFully(0, offset, data);
			closeResource();
		}
		catch(IOException e) {}
		return data;
	}

	private static int[] loadIntTable(int id, int size, int offset, int[] output)
	{
		// Values are read big-endian, 4 bytes each. offset is a byte count and should be a
		// multiple of 4.
		int[] array = new int[offset >> 2];
		byte[] temp = loadBlock(0, size, offset, null);
		for(int i = 0; i < offset; i += 4)
			array[i >> 2] = ((temp[i] & 0xff) << 24) + ((temp[i + 1] & 0xff) << 16) + ((temp[i + 2] & 0xff) << 8) + (temp[i + 3] & 0xff);

		return array;
	}

	private static short[] loadShortTable(int id, int size, int offset, short[] output)
	{
		short[] array = new short[offset >> 1];
		byte[] temp = loadBlock(0, size, offset, null);
		for(int i = 0; i < offset; i += 2)
			array[i >> 1] = (short) (((temp[i] & 0xff) << 8) + (temp[i + 1] & 0xff));

		return array;
	}

	private static void clearStrings(int level)
	{
		// Label group level covers indexes from flags[61 + level] up to, but not including,
		// flags[62 + level].
		int size = flags[61 + (level + 1)];
		for(int i = flags[level + 61]; i < size; i++)
			labels[i] = null;

	}

	private static void loadStrings(int level)
	{
		int base = flags[level + 61];
		// A group counts as loaded when its first label is non-null. clearStrings sets the group
		// back to null so it can be loaded again.
		if(labels[base] != null) return;
		try
		{
			openResource("l", resourceSizes[level]);
			int size = flags[61 + (level + 1)];
			for(int i = flags[level + 61]; i < size; i++)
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
		String newText = text.substring(0, pos) + value + text.substring(pos + 2, text.length());
		return newText;
	}

	private static String formatString(String text, String[] values)
	{
		for(int i = 0; i < values.length; i++)
			text = replacePlaceholder(text, values[i], i + 1);

		return text;
	}

	private static void resetKeys()
	{
		actionCode = 0;
		for(int i = 0; i < 175; i++)
			unlockFlags[i] = false;

	}

	public final void keyPressed(int keyCode)
	{
		// Recording the press time and waking any thread waiting on frameLock happen before the
		// range check, so even ignored keys wake the waiting loop.
		deltaX = (int) System.currentTimeMillis();
		synchronized(frameLock)
		{
			frameLock.notifyAll();
		}
		// Key codes map to indexes keyCode + 50, which must fall in 0..174 to fit unlockFlags. The
		// non-short-circuit | is used here, but the result is the same as ||.
		if(keyCode + 50 >= 175 | keyCode < -50)
			return;
		frameReady = true;
		// The event queue holds 20 slots. It is cleared at 19 so that the write below never goes
		// past the end of the arrays.
		if(actionCode >= 19) resetKeys();
		activeKeys[actionCode] = keyCode + 50;
		keyPressed[actionCode] = true;
		actionCode++;
	}

	public final void keyReleased(int keyCode)
	{
		if(keyCode + 50 >= 175 | keyCode < -50)
			return;
		frameReady = true;
		if(actionCode >= 19) resetKeys();
		activeKeys[actionCode] = keyCode + 50;
		keyPressed[actionCode] = false;
		actionCode++;
	}

	// offset below 65536 is a single value; otherwise high 16 bits give a count and low 16 bits a start index into flags
	private static boolean containsValue(int value, int offset)
	{
		if(offset < 65536)
		{
			boolean result = false;
			if(value == offset)
				result = true;
			return result;
		}
		for(int i = 0; i < offset >> 16; i++)
			if(flags[(offset & 0xffff) + i] == value)
				return true;

		return false;
	}

	private void forceRepaint()
	{
		gameLoopReady = false;
		musicOn = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics graphics2d)
	{
		selectedItem = -1;

		if(!musicOn)
			return;
		musicOn = false;
		graphics = graphics2d;
		if(isPaused)
		{
			if(inMenu)
			{
				String txt2 = GameScreen.labels[18];
				// Draws 1 to 3 dots that cycle on each repaint to show progress.
				for(int i = 0; i < 1 + focusIndex % 3; i++)
					txt2 += '.';

				focusIndex++;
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
				inMenu = false;
			}
			else
			{
				if(drawBackground)
				{
					int color = 0xffffff;
					int resId = 0;
					drawBackdrop(0, color, resId);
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
				int n1 = (elapsedTicks3 >> 6) % width;
				graphics.setColor(0);
				graphics.fillRect((int) (160 - width / 2) - 1, 120 - h1 / 2 + 6, n1, 1);
				graphics.setColor(0xffffff);
				graphics.fillRect((int) (160 - width / 2), 120 - h1 / 2 + 5, n1, 1);
				drawText(512, GameScreen.labels[18], 160, 120 - h1 / 2, 33);
			}
		}
		else if(!inGame)
			paintScreen();
		else
			renderFrame();
		gameLoopReady = true;
	}

	private static void waitForFrame()
	{
		if(!gameLoopReady)
			return;
		// Shows the loading screen: it asks for a paint with isPaused set and yields until paint
		// reports through gameLoopReady that it has finished.
		firstShow = false;
		isPaused = true;
		instance.forceRepaint();
		do
			try
			{
				Thread.yield();
			}
			catch(Exception e) { }
		while(!gameLoopReady);
		isPaused = false;
		firstFrame = true;
	}

	private static String promptText(String label, String value, String myTitle, int maxSize)
	{
		dialogOpen = true;
		// The input is limited to 8 characters whatever maxSize is. The caller blocks until
		// commandAction notifies backCommand.
		TextBox textbox = new TextBox(label, value, 8, 0);
		backCommand = new Command(myTitle, Command.OK, 0);
		textbox.addCommand(backCommand);
		textbox.setCommandListener(instance);
		MainMidlet.display.setCurrent(textbox);
		try
		{
			synchronized(backCommand)
			{
				backCommand.wait();
			}
		}
		catch(InterruptedException e)
		{
			dialogOpen = false;
			return "";
		}
		MainMidlet.display.setCurrent(instance);
		backCommand = null;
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
}
