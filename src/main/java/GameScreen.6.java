import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] palette;
    private static int frameCounter;
    private static int frameCounter2;
    private static byte[] tagData = "IEND".getBytes();
    private static byte[] imageDataA = new byte[17786];
    private static byte[] imageDataB = new byte[17786];
    private static int readOffset = 0;
    private static int writeOffset = 0;
    private static int chunkLength = 0;
    private static int currentMusicId;
    private static int coins;
    private static boolean audioEnabled = false;
    private static Font smallFont2 = Font.getFont(64, 1, 16);
    private static int bonusPoints2;
    private static int selectedItem = -1;
    private static int hoverIndex = -1;
    private static int clipX;
    private static int clipY;
    private static int cursorX;
    private static int cursorY;
    private static int cameraX;
    private static int cameraY;
    private static int cameraY3;
    private static int scrollOffset;
    private static boolean gameOver2;
    private static int pendingCount;
    private static int[] counterValues = new int[4];
    private static String[] labels = new String[148];
    private static boolean[] unlockFlags = new boolean[175];
    private static int stageIndex = 0;
    private static boolean gameLoopReady;
    private static int activeTrack;
    private static boolean hasWonFirst;
    private static boolean hasWonSecond;
    private static int baseOffset;
    private static int chainStartTime;
    private static boolean bossDefeated;
    private static byte[] iconData;
    private static int actionCode;
    private static int multiplier;
    private static int bonusSlotA;
    private static int bonusSlotB;
    private static int bonusSlotC;
    private static int lastRank;
    private static int elapsedTicks2;
    private static byte[] scores;
    private static short[] ids;
    private static boolean gameOver;
    private static int[] bonusCounter;
    private static int continueCount;
    private static int clockNow;

    /**
     * Adds the score, then awards at most one milestone while continueCount is below 1; the
     * milestone thresholds are multiples of 2,000,000.
     */
    private static void checkBonusMilestone(int amount) {
        // Add score and check milestone
        if (!gameOver) {
            addScore(amount);
            // lastRank is compared only after addScore has run, so the amount just added can cross
            // the threshold.
            if (lastRank >= 2000000 * bonusCounter[0] && continueCount < 1) {
                continueCount++;
                int threshold;
                // This steps bonusCounter[0] past every threshold already reached, so a large jump
                // awards once rather than once per step. For example, lastRank 4,500,000 with
                // counter 1 ends at counter 3 and threshold 6,000,000.
                do {
                    bonusCounter[0]++;
                    threshold = bonusCounter[0] * 2000000;
                } while (lastRank >= threshold);
                // The message shows the next threshold to reach, not the one just crossed.
                String msg = replacePlaceholder(labels[94], "" + threshold, 1);
                queueMessageTimed(msg, 1850, 0, 0);
            }
        }
    }

    /**
     * Handles a tap on cell idx and its paired cell partnerIdx. Sound 25 is the default, and it is
     * changed when a chain bonus or a new cell is hit.
     */
    private static void tapCell(int idx, int partnerIdx) {
        // Check chain reaction timing
        int sound = 25;
        int effectColor = 100;
        // A chain is open for 7500 ms after chainStartTime, and -1 means no chain is open. Any tap
        // inside the window closes the chain, whether it succeeds or not.
        if (clockNow - chainStartTime < 7500 && chainStartTime != -1 && !gameOver) {
            if (84 + baseOffset == idx && (scores[idx] & 2) == 2) {
                bonusCounter[1]++;
                // The reward grows with each chain completed: the third chain scores 30,000.
                checkBonusMilestone(bonusCounter[1] * 10000);
                String msg = labels[100];
                queueMessageTimed(msg, 1850, -1, 0);
                sound = 7;
                effectColor = 200;
                fillRowMode(3, 2, 0, 500, 0);
                fillRowMode(0, 2, 0, 500, 0);
                setDragState(clockNow, 500, 125, 1);
            } else if (chainStartTime != -1 && idx != 84 + baseOffset) {
                deactivateSpring(84 + baseOffset);
                deactivateSpring(125 + baseOffset);
            }
            chainStartTime = -1;
        }

        if (scores[idx] == 0 && !gameOver) {
            checkBonusMilestone(500);
            addSpring(idx, 0, 500, true);
            addSpring(partnerIdx, 0, 500, true);
            sound = 24;
            effectColor = 150;

            // Once row 3 is full, row 5 is advanced one step, and its count picks both the shown
            // number and the delay.
            if (isFull(3, 3)) {
                checkBonusMilestone(1000);

                if (!isFull(5, 3)) {
                    trySettle(5);
                    applyPattern(19, iconData[countState(5, 1) + 1]);
                }
                int time = countState(5, 1);

                sound = 6;
                int delay;
                String msg;
                if (!isFull(5, 3)) {
                    // The shown number is one-based, so it reads countState + 1.
                    msg = replacePlaceholder(labels[111], "" + (countState(5, 1) + 1), 1);
                    queueMessageTimed(msg, 1850, 0, 0);
                    if (activeTrack != 3) {
                        fillRowMode(17, 8, 1, 0, 0);
                        fillRowMode(18, 8, 1, 0, 0);
                    }
                    // The delay grows by 100 ms per step: a count of 2 gives 950 ms.
                    delay = 750 + time * 100;
                } else {
                    checkBonusMilestone(1000);
                    msg = labels[112];
                    queueMessageTimed(msg, 1850, 0, 0);
                    fillRow(5, 12, 1);
                    if (activeTrack != 3) {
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

        if (!gameOver && sound >= 0) {
            playSound(sound, effectColor, 1);
        }
    }

    /**
     * Only acts while activeTrack is -1. Cell idx is paired with idx + 47, so cell 81 pairs with
     * cell 128.
     */
    private static void revealCell(int idx) {
        int sound = -1;

        if (scores[idx] == 0 && activeTrack == -1 && !gameOver) {
            checkBonusMilestone(1250);
            addSpring(idx, 0, 500, true);
            addSpring(idx - 81 + 128, 0, 500, true);
            sound = 23;

            if (isFull(23, 3)) {
                checkBonusMilestone(2000);
                fillRowMode(23, 0, 0, 1000, 1);
                fillRowMode(2, 0, 0, 1000, 1);
                // (1 << 22) - 1 is 4,194,303, the value passed to rows 13 to 16.
                tryMoveChecked(13, 0, (1 << 22) - 1, true, false);
                tryMoveChecked(14, 0, (1 << 22) - 1, true, false);
                tryMoveChecked(15, 0, (1 << 22) - 1, true, false);
                tryMoveChecked(16, 0, (1 << 22) - 1, true, false);
                clearTargetBank();

                String msg = labels[105];
                queueMessageTimed(msg, 1850, -1, 0);
                stopMusic();
                sound = 35;
            } else {
                // Shows how many cells remain, which is 3 minus the current count of row 23.
                String msg = replacePlaceholder(labels[110], "" + (3 - countState(23, 3)), 1);
                queueMessageTimed(msg, 1850, -1, 0);
            }
        }

        if (!gameOver && sound >= 0) {
            playSound(sound, 150, 1);
        }
    }

    /**
     * Advances the given round. The sound stays at 20 unless the round becomes full, in which case
     * it is 15.
     */
    private static void processRound(int round) {
        int before = multiplier;
        int slot = 20;
        boolean didSomething = false;

        if (!isFull(round, 2)) {
            trySettle(round);

            if (activeTrack == 2) {
                if (round == 9) {
                    // iconData is indexed from 8 downward as the count of the row rises.
                    applyPatternMode(20, iconData[8 - countState(9, 3)], 4, 1000, 1);
                } else if (round == 11) {
                    applyPatternMode(21, iconData[8 - countState(11, 3)], 4, 1000, 1);
                } else if (round == 10) {
                    applyPatternMode(22, iconData[8 - countState(10, 3)], 4, 1000, 1);
                }
            }

            // On the main track a full round raises the multiplier. On track 2 it shows a hint
            // instead, and on other tracks the row is reset after 500 ms.
            if (isFull(round, 1)) {
                if (activeTrack == -1) {
                    fillRow(round, 12, 1);
                    actionCode = 30999;
                    multiplier++;
                    String msg = replacePlaceholder(labels[104], "" + multiplier, 1);
                    queueMessageTimed(msg, 1850, 0, 0);
                    didSomething = true;
                } else if (activeTrack == 2) {
                    fillRow(round, 12, 1);
                    showTimerHint();
                    didSomething = true;
                } else {
                    fillRowMode(round, 0, 0, 500, 1);
                }
                slot = 15;
                setDragState(clockNow, 200, 100, 1);
            } else {
                slot = 20;
            }
        }

        // This runs even when the round was already full, and it scales with the multiplier: a
        // multiplier of 4 adds 500.
        checkBonusMilestone(multiplier * 125);
        addElapsedTicks(multiplier * 125);

        // The fallback message appears only when nothing was gained this call.
        if (multiplier == before && !didSomething) {
            String msg = replacePlaceholder(labels[83], "" + elapsedTicks2, 1);
            queueMessageTimed(msg, 1850, -1, 0);
        }

        // The stage ends on track 2 only once rows 9, 10 and 11 are all full.
        if (isFull(9, 2) && isFull(10, 2) && isFull(11, 2) && activeTrack == 2) {
            updateSlot(9, bonusSlotA);
            updateSlot(10, bonusSlotB);
            updateSlot(11, bonusSlotC);
            showStageResult(true);
        }

        if (!gameOver && slot >= 0) {
            playSound(slot, 130, 1);
        }
    }

    /**
     * An item of -1 fills the slot instead of drawing a pattern.
     */
    private static void updateSlot(int slot, int item) {
        if (item == -1) {
            fillRow(slot, 12, 1);
        } else {
            applyPattern(slot, item);
        }
    }

    private static void prepareBonusStage(int idx) {
        int sound = -1;

        // Only acts on the main track while row 4 is not yet full. The full check below is
        // repeated because the spring added here can complete the row.
        if (!isFull(4, 3) && activeTrack == -1 && !gameOver) {
            if (scores[idx] == 0) {
                checkBonusMilestone(500);
                addSpring(idx, 0, 750, true);

                if (!isFull(4, 3)) {
                    String msg = replacePlaceholder(labels[123], "" + countState(4, 0), 1);
                    queueMessageTimed(msg, 1850, 0, 0);
                }
                sound = 23;
            }

            if (isFull(4, 3)) {
                checkBonusMilestone(1000);
                fillRow(4, 11, -1);
                addSpring(20, 8, (1 << 22) - 1, true);

                // Only the first unset of cells 111, 112 and 113 picks the message shown.
                if (scores[111] == 0) {
                    sound = 14;
                    String msg = labels[126];
                    queueMessageTimed(msg, 1850, -1, 0);
                } else if (scores[112] == 0) {
                    sound = 14;
                    String msg = labels[127];
                    queueMessageTimed(msg, 1850, -1, 0);
                } else if (scores[113] == 0) {
                    sound = 14;
                    String msg = labels[128];
                    queueMessageTimed(msg, 1850, -1, 0);
                }
            }
        }

        if (!gameOver && sound >= 0) {
            playSound(sound, 160, 1);
        }
    }

    /**
     * Returns false, and changes nothing, if the cell is already set or the game is over. Cell 110
     * is handled as the second side and every other index as the first.
     */
    private static boolean tryPurchaseCell(int idx) {
        boolean purchased = false;

        if (scores[idx] == 0 && !gameOver) {
            addSpring(idx, 0, 750, true);

            if (idx == 110) {
                addSpring(18, 0, 750, true);
                releaseSpringSlot(16);
                deactivateSpring(15);
                clearFlagsByType(1, 2);
                setFlagsByType(1, 1);
                hasWonSecond = true;
                String msg = labels[122];
                queueMessageTimed(msg, 1850, 3, 0);
            } else {
                addSpring(17, 0, 750, true);
                releaseSpringSlot(14);
                deactivateSpring(13);
                clearFlagsByType(0, 2);
                setFlagsByType(0, 1);
                hasWonFirst = true;
                String msg = labels[121];
                queueMessageTimed(msg, 1850, 3, 0);
            }

            checkBonusMilestone(750);

            if (!gameOver) {
                playSound(4, 140, 1);
            }
            purchased = true;
        }

        return purchased;
    }

    /**
     * Draws only the last three decimal digits. For example, 1234 draws 2, 3 and 4, and the
     * thousands digit is dropped.
     */
    private static void drawScoreDigits(int score) {
        applyPattern(22, iconData[score % 10]);
        int remainder = score / 10;
        applyPattern(21, iconData[remainder % 10]);
        remainder /= 10;
        applyPattern(20, iconData[remainder % 10]);
    }

    /**
     * ids stores each pair as two entries, at 2 * pair and 2 * pair + 1.
     */
    private static void revealPairCells(int pair, int bits) {
        short first = ids[pair << 1];
        short second = ids[(pair << 1) + 1];
        int dir;
        int pos;

        if (first < second) {
            dir = 1;
            pos = first;
        } else {
            dir = -1;
            pos = second;
        }

        // Bits are read from the highest one down, one per cell along the pair
        int mask = getLength(pair) - 1;

        // For a length of 4 and bits 1010 in binary, the first and third cells are revealed. Cells
        // that are already set are skipped.
        for (int i = 0; i < getLength(pair); i++) {
            if ((bits >> mask & 1) == 1 && scores[pos] == 0) {
                addSpring(pos, 0, 1000, true);
            }
            mask--;
            pos += dir;
        }

        // The stage result is shown only when rows 20, 21 and 22 are all full; otherwise the timer
        // hint is shown.
        if (isFull(20, 3) && isFull(21, 3) && isFull(22, 3)) {
            showStageResult(true);
        } else {
            showTimerHint();
        }
    }

    private static void resetCellFlags() {
        hasWonFirst = false;
        hasWonSecond = false;
        setFlagsByType(0, 2);
        clearFlagsByType(0, 1);
        setFlagsByType(1, 2);
        clearFlagsByType(1, 1);
        deactivateSpring(109);
        deactivateSpring(110);
        deactivateSpring(17);
        deactivateSpring(18);
        deactivateSpring(16);
        releaseSpringSlot(15);
        deactivateSpring(14);
        releaseSpringSlot(13);
    }

    /**
     * The flag is cleared before the reset runs, so the boss reset happens once per defeat.
     */
    private static void refreshHud() {
        if (bossDefeated) {
            bossDefeated = false;
            clearMessages();
            resetCellFlags();
            setRow(31, 0);
            applyPattern(19, iconData[1]);
            setRow(9, 0);
            setRow(10, 0);
            setRow(11, 0);
        }

        setRow(6, 0);
        setRow(1, 0);
        setDragState(clockNow, 1500, 100, 0);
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
        deactivateSpring(20);
        deactivateSpring(19);

        // Only the cells from 90 to 101 that have bit 2 set are turned off.
        for (int i = 90; i <= 101; i++) {
            if ((scores[i] & 2) == 2) {
                deactivateSpring(i);
            }
        }
    }

    /**
     * Shown only when no other message is queued. The seconds are truncated, so 2999 ms shows as
     * 2.
     */
    private static void showTimeBonus(int millis, int line) {
        if (isMessageQueueEmpty()) {
            String message = replacePlaceholder(labels[114], "" + millis / 1000, 1);
            queueMessageTimed(message, 1000, line, 0);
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
        releaseSpringSlot(165 + value - 2);
    }
}
