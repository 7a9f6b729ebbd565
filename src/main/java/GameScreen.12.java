import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static byte[] chunkTypeIDAT = "IDAT".getBytes();
	private static int[] palette;
	private static boolean cursorMoved;
	private static Image[] glyphImages = new Image[93];
	private static int[] charWidths = new int[93];
	private static int fontBase;
	private static int lineHeight;
	private static int blinkTime;
	private static int elapsedTicks3;
	private static int lastTick;
	private static Font boldMediumFont = Font.getFont(64, 1, 0);
	private static int cameraY3;
	private static int actionCode = 0;
	private static short[] sinTable;
	private static int originY;
	private static int cursorIndex2;
	private static int itemCount;
	private static int lineCount;
	private static int comboCount;
	private static int[] pathNodes;
	private static int scrollOffset;
	private static int pageIndex;
	private static int pageCount;
	private static int focusIndex2;
	private static int marginLeft;
	private static int currentLevel;
	private static int lastX;
	private static int columnWidth;
	private static int firstVisibleLine;
	private static int cursorIndex;
	private static int deltaX;
	private static String[] labels = new String[148];
	private static String[] levelNames;
	private static String[] menuLabels;
	private static int currentEntry;
	private static int[] entryRanks;
	private static short[] flags;
	private static int lastRank;
	private static int entityData[];
	private static boolean gameOver;
	private static int mapTileSize;
	private static boolean mapLoaded;
	private static int mapOriginX;
	private static int camY;
	private static int camX;
	private static int angle;
	private static int particleIndex;
	private static int []particleWeight;
	private static int[] lookupTable;
	private static byte[] cellFlags;
	private static int difficulty;
	private static int gameMode;
	private static int hudY;
	private static int hudX;
	private static int clipMaxY;
	private static int clipHeight;
	private static int bonusCount;
	private static int continueCount;
	private static boolean dirty;
	private static int maxLineWidth;
	private static int menuState;


	private static void stepSprites(int steps) {

		for (int i = 0; i < particleIndex; i++) {

			// each sprite is packed into two ints: cell/phase/frame and flag/type/life
			int cellIndex = lookupTable[(i << 1)] >> 20;
			int typeId = (lookupTable[(i << 1) + 1] >> 22) & 0xff;
			int phase = (lookupTable[i << 1] >> 6) & 0x3fff;
			int frame = lookupTable[(i << 1)] & 0x3f;
			int life = lookupTable[(i << 1) + 1] & 0x3fffff;

			int moveFlag = (lookupTable[(i << 1) + 1] & 0x80000000) != 0 ? 1 : 0;

			int pattern = particleWeight[(typeId << 1) + 1];
			int frameCount = (int) (particleWeight[typeId << 1] & 0x3f);
			int speed = particleWeight[typeId << 1] >> 6;

			// a life of 0x3fffff never expires
			if (life >= 0x3fffff || (life -= steps) >= 0) {


				phase += steps;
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

				lookupTable[(i << 1)] = (cellIndex << (10 + 10)) | phase << 6 | frame;
				lookupTable[(i << 1) + 1] = ((moveFlag != 0 ? 0x80000000 : 0) | typeId << (6 + 16)) | life;
			} else {

				if (moveFlag != 0) {
					releaseSpringSlot(cellIndex);
				} else {
					deactivateSpring(cellIndex);
				}
				// The release calls are expected to remove this entry and pull a later one into
				// slot i, so the same index is visited again.
				i--;
			}
		}
	}
	


	private static void updateCamera(int ratio) {
		int targetX = 0;
		int targetY = 0;
		if (elapsedTicks3 - entityData[6] > 1000) {
			// Positions are in 8.8 fixed point; after 1000 ticks since entityData[6] the camera
			// follows the second point instead of the first.
			targetX = (entityData[7] * 256) >> 8;
			targetY = (entityData[8] * 256) >> 8;
		} else {
			targetX = (entityData[0] * 256) >> 8;
			targetY = (entityData[1] * 256) >> 8;
		}

		// Horizontal clamp against a 320-pixel view with half-width 160; map smaller and larger
		// than the view clamp in opposite directions.
		if (320 > clipHeight) {
			if (clipHeight - ((targetX >> 8) - hudX) > 320 - 160) {
				targetX = ((clipHeight - 160) + hudX) << 8;
			} else if (160 - ((targetX >> 8) - hudX) < 0) {
				targetX = (160 + hudX) << 8;
			}
		} else if (320 < clipHeight) {
			if (clipHeight - ((targetX >> 8) - hudX) < 160) {
				targetX = ((clipHeight - 160) + hudX) << 8;
			} else if (160 - ((targetX >> 8) - hudX) > 0) {
				targetX = (160 + hudX) << 8;
			}
		}

		// The visible height is 240 minus the HUD bar (font height plus 4); the target is clamped
		// so the view stays inside the map, or centred when the map is smaller than the view.
		if (240 - (getFontHeight(512 * 4 * 4) + 4) > clipMaxY) {
			if (clipMaxY - ((targetY >> 8) - hudY) > (240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) {
				targetY = (((clipMaxY -  ((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1)) + hudY) << 8);
			} else if (((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) - ((targetY >> 8) - hudY) < 0) {
				targetY = (((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) + hudY) << 8;
			}
		} else if (240 - (getFontHeight(512 * 4 * 4) + 4) < clipMaxY) {
			if (clipMaxY - ((targetY >> 8) - hudY) < (240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) {
				targetY = (((clipMaxY -  ((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1)) + hudY) << 8);
			} else if (((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) - ((targetY >> 8) - hudY) > 0) {
				targetY = (((240 - (getFontHeight(512 * 4 * 4) + 4)) >> 1) + hudY) << 8;
			}
		}

		mapOriginX = targetX;
		mapTileSize = targetY;

		// On the first frame after loading, the camera jumps straight to the target instead of
		// easing toward it.
		if (mapLoaded) {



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
				// from 320<<7 to clipHeight<<7.
				camX = (320 << 7) + (clipHeight - 320) * ((xSin + 16384) >> 7);


				camY = ((240 - (getFontHeight(512 * 4 * 4) + 4)) << 7) + ((clipMaxY - 240 + (getFontHeight(512 * 4 * 4) + 4)) * ((sinVal + 16384) >> 7));
				// angle carries 8 fractional bits, so 92160 is 360 degrees; the x lookup doubles
				// it and offsets by 180 before wrapping at 360.
				angle = (angle + (ratio << 3)) % 92160;
			} else {
				camX = targetX;
				camY = targetY;
			}

			mapLoaded = false;
			return;
		}
		if (gameMode == 1500) {
			short sinVal = sinTable[(((angle << 1) >> 8) + 180) % 360];
			int sign = sinVal < 0 ? -1 : 1;
			int val = 16384 - abs(sinVal);
			sinVal = (short) ((val * val) >> 14);
			int xSin = (16384 - sinVal) * sign;

			sinVal = sinTable[angle >> 8];


			camX = (320 << 7) + (clipHeight - 320) * ((xSin + 16384) >> 7);


			camY = ((240 - (getFontHeight(512 * 4 * 4) + 4)) << 7) + ((clipMaxY - 240 + (getFontHeight(512 * 4 * 4) + 4)) * ((sinVal + 16384) >> 7));
			angle = (angle + (ratio << 3)) % 92160;


		} else {
			// Eases toward the target by ratio/256 of the gap, scaled by 433/256, which is about
			// 1.69.
			camX = camX + (((((targetX - camX) * ratio) >> 8) * 433) >> 8);
			camY = camY + (((((targetY - camY) * ratio) >> 8) * 433) >> 8);
		}
	}
	
	
	
	private static void updateFrame() {
		dirty = false;

		
		
		if (!gameOver) {
			saveSlot();
		}

		entryRanks[currentEntry] = lastRank;
		boolean firstEntry;
		// Moves to the next player once no continues remain; wrapping past the last player uses up
		// one round.
		if (continueCount-- <= 0) {
			firstEntry = false;

			if (++currentEntry >= difficulty) {
				currentEntry = 0;
				--bonusCount;
			}
			continueCount = 0;
			
			if (bonusCount == 3) {
				firstEntry = true;
			}
		} else {
			firstEntry = false;
		}

		if (bonusCount <= 0) {
			
			// merge every player's score into the high-score table
			for (int i = 0; i < difficulty; i++) {
				String entryName = levelNames[i];
				int entryRank = entryRanks[i];
				
				int scoreSlot = -1;
				
				String name = entryName;
				int below = 0;
				// Loads table 0 if a different table or no table is held.
				if (originY != below || pathNodes == null) {

					loadScores(below);
				}
				// the table is stored as rows of 10 entries: score, rank, 0, time, flag
				for (int i1 = 0; i1 < 10; i1++) {
					// Inserts before the first lower score, so equal scores keep the older row
					// ahead; a score below all ten is not entered.
					if (entryRank > pathNodes[i1]) {
						// Shifts rows down one within each of the 5 int columns and 2 label
						// columns, dropping the tenth.
						for (int j = 10 - 2; j >= i1; j--) {
							for (int k = 0; k < 5; k++) {
								pathNodes[j + 1 + k * 10] = pathNodes[j + k * 10];
							}
							for (int k = 0; k < 2; k++) {
								menuLabels[j + 1 + k * 10] = menuLabels[j + k * 10];
							}
						}
						pathNodes[i1] = entryRank;
						pathNodes[i1 + 10] = i1;
						pathNodes[i1 + 20] = below;
						pathNodes[i1 + 30] = (int) (System.currentTimeMillis() / 1000L);
						pathNodes[i1 + 40] = 0;
						menuLabels[i1] = name;
						menuLabels[i1 + 10] = "";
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
						if (pathNodes[i1] != lastScore || pathNodes[i1 + 40] == 0) {
							rank = i1 + 1;
							pathNodes[i1 + 10] = rank;
							lastScore = pathNodes[i1];
						} else {
							pathNodes[i1 + 10] = rank;
						}
					}


					saveScores();
				}
			}


			// The game has ended, so the saved continue point is removed before the ranking is
			// shown.
			deleteRecord("flicontinue");
			flags[355 + 1] = 2;
			flags[355 + 1] = (short) 2;

			gameMode = 5;
			showRanking();
			return;
		}
		
		
		initBoard();
		syncSlot(firstEntry);


		saveSettings();
		lastRank = entryRanks[currentEntry];



		resetScreen();
	}

	private static void showRanking() {
		byte[] idxTable = new byte[difficulty];
		int extraRows = 0;

		// insertion sort of the players by descending score
		for (int i = 0; i < difficulty; i++) {
			idxTable[i] = (byte)i;
			int j, temp = i;
			// Strict less-than keeps players with equal scores in play order.
			for (j = i; j > 0 && entryRanks[idxTable[j - 1]] < entryRanks[temp]; j--) {
				byte t = idxTable[j - 1];
				idxTable[j - 1] = idxTable[j];
				idxTable[j] = t;
			}
		}
		
		
		StringBuffer str = new StringBuffer();
		
		if (gameMode == 5) {
			str.append("\n");
			for (int i = 0; i < difficulty; i++) {
				byte index = idxTable[i];
				String rank = new StringBuffer().append(i + 1).toString();
				String s = new StringBuffer().append(entryRanks[index]).toString();
				String[] args = { rank, levelNames[index], s };
				
				
				str.append(formatString(labels[27], args));
				if (i + 1 < difficulty) {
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
				String rank = new StringBuffer().append(pathNodes[i + 10]).toString();
				String s = new StringBuffer().append(pathNodes[i]).toString();
				String[] args = { rank, menuLabels[i], s };
				
				
				// mark a table row that belongs to one of this game's players
				for (int j = 0; j < difficulty; j++) {
					if (menuLabels[i].equals(levelNames[j]) && pathNodes[i] == entryRanks[j]) {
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
		int y = lineWidth;
		
		
		firstVisibleLine = 0;
		drawWrappedText(0, string, 300, height - (8 << 1), true);


		
		

		focusIndex2 = 10;
		scrollOffset = y + 8;
		pageIndex = 300;
		pageCount = height - (8 << 1);
		
		lastX = focusIndex2;
		columnWidth = scrollOffset;
		
		
		
		// Text shorter than the box is centred vertically.
		if ((width = lineCount * getFontHeight( 0)) < pageCount) {
			columnWidth += (pageCount >> 1) - (width >> 1);
		}
		if (comboCount == 1) {
			columnWidth = scrollOffset;
			pageCount = width;
		}

			

			focusIndex2 = focusIndex2 - 8;
			scrollOffset =  scrollOffset - 8;
			pageIndex =  pageIndex + (8 << 1);
			pageCount =  pageCount + (8 << 1);
			
			
			marginLeft = 0;
			currentLevel = 0;
			
			


			
			
			// Scrolls so the first highlighted row is in view.
			while (extraRows-- > 0) {
				moveSelection(2);
			}
			




		}
}
