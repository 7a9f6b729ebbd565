import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

// This excerpt is one section of the GameScreen class. It covers pattern reading and writing,
// spring and row handling, cell rotation and counting, key input, and the level-shift logic.
// Members declared elsewhere in the class that this section uses:
//   private static void resetBodyPos(int index)
//   private static void playSound(int soundId, int arg1, int arg2)
//   private static void queueMessageDelayed(String text, int delay)
//   private static void showStageResult(boolean won)
//   private static void openMenu(boolean flag)
//   private static void stopMusic()
//   private static void restartGame()
//   private static void moveSelection(int step)
//   private static int abs(int value)
//   private static int nextRandomInt()
//   private static void setDragState(int arg1, int arg2, int arg3, int arg4)
//   private static void clearPendingAction()
//   private static void resetCellFlags()
//   private static void refreshCellStates()
//   private static void clearMessages()
//   private static boolean resolveContact(int index)
//   private static void resetSegment(int index)
//   private static void releaseSpringSlot(int index)
//   private static void deactivateSpring(int index)
//   private static void showRanking()
//   private static void saveSlot()
//   private static void resetKeys()
//   private static boolean containsValue(int keys, int code)
//   private static void addSpring(int cell, int position, int strength, boolean flag)
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] palette;
    private static int cursorX;
    private static int elapsedTicks;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] bufferA = new byte[17786];
    private static boolean cursorMoved;
    private static int focusIndex;
    private static int animIndex = 0;
    private static boolean[] keyHeld;
    private static Sound[] sounds;
    private static int itemCount;
    private static int selectedItem = -1;
    private static int hoverIndex = -1;
    private static int currentMenu;
    private static int elapsedTicks3;
    private static int fontBase;
    private static int colCount;
    private static boolean blinkPhase;
    private static int columnCount;
    private static boolean gameLoopReady;
    private static int cameraY;
    private static int cameraY2;
    private static int cameraY3;
    private static int bonus;
    private static int averageDelta;
    private static int[] counterValues = new int[4];
    private static byte[] configData;
    private static int deltaX;
    private static String[] labels = new String[148];
    private static boolean[] unlockFlags = new boolean[175];
    private static int actionCode = 0;
    private static boolean bonusActive;
    private static DataOutputStream saveOutput;
    private static DataInputStream saveInput;
    private static int bestScore;
    private static int counterValue;
    private static int clockPrev;
    private static int elapsedMs;
    private static int blinkTime;
    private static int[] pathNodes;
    private static boolean bossActive;
    private static int activeTrack;
    private static boolean bossActive2;
    private static int lastAction;
    private static boolean bossAlive;
    private static short[] linkStarts;
    private static int[] groupTable;
    private static int groupCount;
    private static boolean[] activeFlags;
    private static int[] boundsB;
    private static int[] bodyPos;
    private static int particleIndex;
    private static byte[] cellFlags;
    private static byte[] paletteIndex;
    private static short[] cellPositions;
    private static short[] angleTable;
    private static int gridCols2;
    private static int cooldownA;
    private static int cooldownB;
    private static int gridSelY;
    private static boolean gameOver;
    private static int entityCount;
    private static int[] entityData;
    private static int[] edgeWeights;
    private static byte[] bitFlags;
    private static int[] indexTable;
    private static int difficulty;
    private static int gameMode;
    private static int nextPhase;
    private static boolean fadeOut;
    private static int lastMoveState;
    private static int clockNow;
    private static int[] entryRanks;
    private static int initFlag;
    private static boolean fadeActive;
    private static int columnCount2;
    private static int mapColOffset;
    private static int mapRegion;
    private static boolean canRotate;

	private static void fillRowMode(int index, int position, int delta,
			int strength, int mode) {
		int length = getLength(index);
		int startCell = angleTable[(index << 1)];
		int endCell = angleTable[(index << 1) + 1];
		int cellStep = (endCell > startCell ? 1 : -1);
		int pos = position;
		int cell = startCell;
		for (int i = 0; i < length; i++) {
			// The value 4194303 (2^22-1) is passed through untouched whatever the mode. Mode 0
			// never flags a spring, mode 1 always flags it, and mode 2 flags it only when the cell
			// flag byte is exactly 1.
			if (strength == 4194303) { // 4194303 means no explicit strength
				addSpring(cell, pos, 4194303, false);
			} else {
				if (mode == 0) {
					addSpring(cell, pos, strength, false);
				} else {
					if (mode == 1) {
						addSpring(cell, pos, strength, true);
					} else {
						if ((mode != 2) || (cellFlags[cell] != 1)) {
							addSpring(cell,pos,strength,false);
						} else {
							addSpring(cell, pos, strength, true);
						}
					}
				}
			}
			// position advances by delta per cell. It starts at startCell and walks in the stored
			// direction, unlike the read and apply helpers, which start at the lower cell.
			pos += delta;
			cell += cellStep;
		}
	}

private static void shiftLevel(int direction) {
        // Assuming nextRandomInt spans the full int range, the shift gives -512..511 and rnd lands
        // in 256..1279. The <<8>>8 pair sign-extends from 24 bits, which leaves values this small
        // unchanged.
        int rnd = 768 + (nextRandomInt() >> 22);
        int moveAmount = (rnd << 8) >> 8;

        for (int i = 0; i < entityCount; i++) {
            // Only entities with a negative edge weight are pushed; slot 0 is given -1 in
            // initBoard.
            if (edgeWeights[i] < 0) {
                if (direction == 0) {
                    entityData[i * 9 + 2] -= moveAmount;
                } else if (direction == 1) {
                    entityData[i * 9 + 2] += moveAmount;
                } else if (direction == 2) {
                    entityData[i * 9 + 3] += moveAmount;
                } else if (direction == 3) {
                    entityData[i * 9 + 3] -= moveAmount;
                }
            }
        }
        gridCols2 = direction;
        cooldownA = 16;

        // A negative cooldownB means no shift is in progress, so the first shift starts at 1024.
        // Each further shift in the chain adds (7 + count) * 128; the second adds 1152 and reaches
        // 2176, past the 2048 limit.
        if (cooldownB < 0) {
            gridSelY = 1;
            cooldownB = 1024;
        } else {
            gridSelY++;
            cooldownB += (7 + gridSelY) << 7;
        }

        // After game over the counter is only clamped, so the end-of-stage sequence below runs
        // once.
        if (gameOver) {
            if (cooldownB > 2048) {
                cooldownB = 2048;
            }
            return;
        }

        // Crossing 2048 ends the stage. The order matters: rows 9–11 are emptied and flags reset
        // before refreshCellStates. cooldownB is set to -1 before saveSlot, so the next chain
        // starts fresh.
        if (cooldownB > 2048) {
            queueMessageDelayed(labels[77], 0);
            if (activeTrack != -1 || bossActive) showStageResult(false);
            
            if (edgeWeights[0] > 0) edgeWeights[0] = -1;
            bossActive = false;
            
            if (bossAlive) {
                bossAlive = false;
                for (int i = 111; i <= 113; i++) {
                    if ((cellFlags[i] & 2) == 2) deactivateSpring(i);
                }
            }
            
            lastAction = -1;
            setRow(9, 0);
            setRow(10, 0);
            setRow(11, 0);
            
            resetCellFlags();
            stopMusic();
            setDragState(clockNow, 1000, 50, 2);
            clearPendingAction();
            refreshCellStates();
            playSound(27, 500, 1);
            cooldownB = -1;
            saveSlot();
            gameOver = true;
        } else if (cooldownB > 1536) {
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
        setSpriteWithIndex(index, x, y, vx, vy, weight, false, -1);
    }

    private static void setSpriteWithIndex(int index, int x, int y, int vx, int vy, int weight, boolean flagged, int tag) {
        entityData[index * 9 + 0] = x;
        entityData[index * 9 + 1] = y;
        entityData[index * 9 + 2] = vx;
        entityData[index * 9 + 3] = vy;

        edgeWeights[index] = weight;
        indexTable[index] = tag;

        int packedFlags = 0;
        if (flagged) {
            packedFlags |= 1;
        }
        bitFlags[index] = (byte) packedFlags;
    }

private static void resetState() {
        mapColOffset = 0;
        initFlag = 1;
        fadeActive = false;
        canRotate = false;
        resetCounters();
}

private static void resetCounters() {
        mapRegion = 0;
        columnCount2 = 0;
        resetBodyPos(10);
}

private static void updateLaunch(int first, int second) {
		if (!fadeActive) {
            return;
		}
		int vx = bodyPos[21];
		// (x << 16) / 256 equals x << 8, converting cellPositions[54] - 10 into 8.8 fixed point.
		int vy = ((cellPositions[54] - 10) << 8 << 8) / 256;
		if ((entityData[0] > 59392) && (entityData[1] > vy)) {
            // Launch speed scales with bodyPos[21]: with a value of 8400 it gives 11500 + 500 =
            // 12000, written as upward (negative) y velocity.
            mapRegion = 11500 * vx / 8400;
            mapRegion = mapRegion + 500;
            entityData[3] = -mapRegion;
			canRotate = false;
		}
		if (mapColOffset == 0) {
			stopMusic();
			playSound(3, 160, 1);
		}
		// Sound plays only on the first launch since resetState; later calls just count.
		++mapColOffset;
		fadeActive = false;
		initFlag = 0;
}

	private static void initBoard() {
		int i = 0;

		while (i < 37) {
			activeFlags[i] = true;
			i++;
		}

		i = 0;

		while (i < 221) {
			// Each cell record in cellPositions is 5 shorts; bit 0 of field 6 (offset 4+2) gives
			// the cell's initial filled state.
			cellFlags[i] = (byte) (((cellPositions[i * 5 + 4 + 2] & 1) == 1) ? 1 : 0);
			i++;
		}

		for (i = 0; i < 4; ++i) {
			resetSegment(i);
		}

		i = 0;

		while (i < groupCount) {
			for (int j = 0; j < groupTable[i + groupCount]; ++j) {
				linkStarts[groupTable[i] + j * 5 + 4] |= 1;
			}

			++i;
		}

		i = 0;

		while (i < 74) {
			boundsB[i] = 0;
			i++;
		}

		i = 0;

		while (i < 442) {
			bodyPos[i] = 0;
			i++;
		}

		particleIndex = 0;
		edgeWeights[0] = -1;
		entityCount = 1;

		for (i = 0; i < 4; ++i) {
			resetSegment(i);
		}

		gameOver = false;
	}

	private static int readPattern(int index) {
		int total = 0;
		int cell = angleTable[(index << 1)];
		int end = angleTable[(index << 1) + 1];
		int direction;
		// A row may be stored with its end below its start. The walk always begins at the lower
		// cell and moves upward, so bit order follows cell order, not stored direction.
		if (cell < end) {
			direction = 1;
		} else {
			direction = -1;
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
		int cell = angleTable[(index << 1)];
		int end = angleTable[(index << 1) + 1];
		int direction;
		if (cell < end) {
			direction = 1;
		} else {
			direction = -1;
			cell = end;
		}
		// Bit (length-1) maps to the lowest cell, mirroring readPattern. readPattern followed by
		// applyPattern therefore keeps the same cells filled.
		int length = getLength(index) - 1;
		for (int len = 0; len < getLength(index); len++) {
			if (((pattern >> length) & 1) == 1) {
				releaseSpringSlot(cell);
			} else {
				deactivateSpring(cell);
			}
			length--;
			cell += direction;
		}
	}

	private static void applyPatternMode(int index, int pattern, int extra1,
			int extra2, int mode) {
		int cell = angleTable[(index << 1)];
		int end = angleTable[(index << 1) + 1];
		int direction;
		if (cell < end) {
			direction = 1;
		} else {
			direction = -1;
			cell = end;
		}
		int length = getLength(index) - 1;
		for (int len = 0; len < getLength(index); len++) {
			if (((pattern >> length) & 1) == 1) {
                if (mode == 0) {
                    addSpring(cell, 4, 1000, false);
                } else if (mode == 1) {
                    addSpring(cell, 4, 1000, true);
                } else if (mode == 2 && cellFlags[cell] == 1) {
                    addSpring(cell, 4, 1000, true);
                } else if (mode == 2 && cellFlags[cell] != 1) {
                    addSpring(cell, 4, 1000, false);
                }
			} else {
				deactivateSpring(cell);
			}
			length--;
			cell += direction;
		}
	}

	private static void readPatternFromStream(int index) {
		try {
            // The stored byte is a fill count, not a bit pattern: the first offset cells from
            // startCell are filled and the rest emptied, so which cells were filled is lost.
            int offset = saveInput.readByte();
			int startCell = angleTable[(index << 1)];
			int endCell = angleTable[(index << 1) + 1];
			int step = (endCell > startCell ? 1 : -1);
			int current = startCell;
            for (int i = 0; i < getLength(index); i++) {
                if (i < offset) {
                    releaseSpringSlot(current);
                } else {
                    deactivateSpring(current);
                }
				current += step;
			}
		} catch (Exception e) {
		}
	}

	private static void writePatternToStream(int index) {
		try {
            // Only the number of filled cells is saved, which pairs with readPatternFromStream.
            int filled = countState(index, 1);
            saveOutput.writeByte((byte) filled);
		} catch (Exception e) {
		}
	}

	private static int getLength(int index) {
		int startCell = angleTable[(index << 1)];
		int endCell = angleTable[(index << 1) + 1];
		return abs(endCell - startCell) + 1;
	}

	private static void fillRow(int index, int position, int delta) {
		fillRowMode(index, position, delta, 4194303, 0);
	}

private static boolean trySettle(int index) {
		int startCell = angleTable[(index << 1)];
		int endCell = angleTable[(index << 1) + 1];
		int cellStep = (endCell > startCell ? 1 : -1);
		int cell = startCell;
		for (int i = 0; i < getLength(index); i++) {
            // Only the first empty or bit-2 cell gets a slot released; the row is then reported
            // full only if every cell is plain state 1.
            if (cellFlags[cell] == 0 || (cellFlags[cell] & 2) == 2) {
                releaseSpringSlot(cell);
                break;
            }
			cell += cellStep;
		}
		return isFull(index, 1);
}

private static boolean tryMove(int index, int y, int strength,
			boolean fillEmpty) {
		// fillEmpty is ignored here: the spring flag is always true and the bit-2 check is always
		// on.
		return tryMoveChecked(index, y, strength, true, true);
	}

	private static boolean tryMoveChecked(int index, int y, int strength,
			boolean fillEmpty, boolean counted) {
		int startCell = angleTable[(index << 1)];
		int endCell = angleTable[(index << 1) + 1];
		int cellStep = (endCell > startCell ? 1 : -1);
		int cell = startCell;
		for (int i = 0; i < getLength(index); i++) {
            if (counted) {
                if (cellFlags[cell] == 0 || (cellFlags[cell] & 2) == 2) {
                    if (strength == 4194303) { // 4194303 means no explicit strength
                        addSpring(cell, y, 4194303, false);
                    } else {
                        addSpring(cell, y, strength, fillEmpty);
                    }
                    break;
                }
            } else {
                if (cellFlags[cell] == 0) {
                    if (strength == 4194303) { // 4194303 means no explicit strength
                        addSpring(cell, y, 4194303, false);
                    } else {
                        addSpring(cell, y, strength, fillEmpty);
                    }
                    break;
                }
            }
			cell += cellStep;
		}
		// State 3 counts cells that are 1 or carry bit 2, so a pending spring counts toward full.
		return isFull(index, 3);
	}

	private static void rotateRow(int index, int direction) {
		// A row holding any bit-2 cell is not rotated.
		if (countState(index, 2) > 0) {
            return;
		}
		int startCell = angleTable[(index << 1)];
		int endCell = angleTable[(index << 1) + 1];
		int tmp;
		if (startCell > endCell) {
			tmp = startCell;
			startCell = endCell;
			endCell = tmp;
		}
		// Direction -1 shifts the flags toward lower cells and wraps the first cell to the end; 1
		// does the reverse. Flags move but springs do not.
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
		int startCell = angleTable[(index << 1)];
		int endCell = angleTable[(index << 1) + 1];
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
        int startCell = angleTable[(index << 1)];
        int endCell = angleTable[(index << 1) + 1];
        int cellStep = (endCell > startCell ? 1 : -1);
        int cell = startCell;
        for (int i = 0; i < getLength(index); i++) {
            if (state == 1) {
                releaseSpringSlot(cell);
            } else {
                deactivateSpring(cell);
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
		// clearMessages or nextPhase sets it again.
		if (gameMode == 4) {
			clearMessages();
            gameMode = nextPhase;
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
			if (containsValue(keys, 131084) && (!gameOver)) {
				boolean ok = false;
				for (int i = 2; i < paletteIndex[0] + 2; i++) {
					if (resolveContact(paletteIndex[i])) {
						ok = true;
					}
				}
				// The || binds looser than &&, so the 500-tick gap alone is enough. The "ok and
				// previous not ok" test is an independent alternative.
				if ((((elapsedTicks3 - (lastMoveState >> 1)) > 500))
						|| (ok) && (((lastMoveState & 1) == 0))) {
					// Packs the tick of this press into the upper bits and whether any contact
					// resolved into bit 0. A new open is allowed after more than 500 ticks, or
					// sooner only when this press resolved a contact and the last one did not.
					lastMoveState = (elapsedTicks3 << 1) | (ok ? 1 : 0);
					openMenu(ok);
				}
			}
			if (containsValue(keys, 131086) && (!gameOver)) {
				boolean ok = false;
				for (int i = 2 + paletteIndex[0]; i < 2 + paletteIndex[0]
						+ paletteIndex[1]; i++) {
					if (resolveContact(paletteIndex[i])) {
						ok = true;
					}
				}
				if ((((elapsedTicks3 - (lastMoveState >> 1)) > 500))
						|| (ok) && (((lastMoveState & 1) == 0))) {
					lastMoveState = (elapsedTicks3 << 1) | (ok ? 1 : 0);
					openMenu(ok);
				}
			}
            int keyCopy = keys;
			if (gameMode == 4) {
                gameMode = 2;
                updateLaunch(-1, 3);
			}
			// In mode 3 with bossActive2, this key only dismisses the message, so no launch is
			// armed.
			if ((gameMode == 3) && (bossActive2)
					&& containsValue(keyCopy, 262167)) {
				bossActive2 = false;
				clearMessages();
				return;
			}
			if (containsValue(keyCopy, 262167)) {
				fadeActive = true;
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

			if (containsValue(keyCopy, 196614) && canRotate) {
				shiftLevel(0);
			}
			if (containsValue(keyCopy, 196617) && canRotate) {
				shiftLevel(1);
			}
			if (containsValue(keyCopy, 196608) && canRotate) {
				shiftLevel(2);
			}
			if (containsValue(keyCopy, 196611) && canRotate) {
				shiftLevel(3);
			}
			return;
		}
		if (containsValue(keys, 196608)) {
			moveSelection(4);
			return;
		}
		if (containsValue(keys, 196611)) {
			moveSelection(2);
			return;
		}
		if (containsValue(keys, 524332)) {
			resetKeys();
			if (gameMode == 5) {
				gameMode = 6;
				showRanking();
				boolean top = false;
				int i = 0;
				// difficulty limits how many entryRanks are compared against pathNodes[0]; a match
				// picks the other jingle.
				for (i = 0; i < difficulty; i++) {
					if (pathNodes[0] == entryRanks[i]) {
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
			fadeOut = true;
		}
	}

	private static void handleKeysUp(int keys) {
		if (containsValue(keys, 131084)) {
			for (int i = 2; i < 2 + paletteIndex[0]; i++) {
				resetSegment(paletteIndex[i]);
            }
        }
		if (containsValue(keys, 131086)) {
			for (int i = 2 + paletteIndex[0]; i < 2 + paletteIndex[0]
					+ paletteIndex[1]; i++) {
				resetSegment(paletteIndex[i]);
			}
        }
		int keyCopy = keys;
		// Releasing the launch key fires updateLaunch, which acts only if a press set fadeActive.
		if (containsValue(keys, 262167)) {
			if (gameMode != 3) {
				updateLaunch(-1, 3);
			}
		}
	}

}
