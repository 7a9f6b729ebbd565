import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixelBuffer;
    private static int screenWidth;
    private static int screenHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static int loadProgress;
    private static byte[] dataBuffer = new byte[17786];
    private static int dataOffset = 0;
    private static int keyState;
    private static Sound[] sounds;
    private static int currentSound;
    private static boolean soundEnabled = false;
    private static Font fontBold = Font.getFont(64, 1, 16);
    private static Font fontPlain = Font.getFont(0, 0, 8);
    private static int menuState;
    private static int selectedTab = -1;
    private static int hoverIndex = -1;
    private static int menuIndex;
    private static int menuX;
    private static int menuScrollX;
    private static int menuScrollY;
    private static int menuWidth;
    private static int menuVisibleRows;
    private static int selectedItem;
    private static int scrollX;
    private static int scrollY;
    private static int[] keyCodes = new int[4];
    private static byte[] saveData;
    private static byte[] fontData;
    private static String[] labels = new String[148];
    private static boolean[] stateFlags = new boolean[175];
    private static int loadStep = 0;
    private static boolean firstShow;
    private static int cursorY;
    private static int cursorX;
    private static String[] levelNames;
    private static int entryCount;
    private static int[] entries;
    private static boolean actionPending;
    private static int pendingAction;
    private static boolean bonusRoundActive;
    private static int bonusStartTime;
    private static byte[] controlState;
    private static boolean shopOpen;
    private static int shopStartTime;
    private static int shopSelection;
    private static short[] shopItems;
    private static int shopLevel;
    private static int tutorialStep;
    private static boolean leftGateArmed;
    private static boolean rightGateArmed;
    private static int leftGateTime;
    private static int rightGateTime;
    private static int trackOffset;
    private static int bossStartTime;
    private static int bossHitTime;
    private static boolean bossBonusAwarded;
    private static int shopEntryState;
    private static boolean fadeOut;
    private static int launchTime;
    private static int launchBonus;
    private static int multiballCount;
    private static boolean ballCaptured;
    private static int specialMode;
    private static int specialStage;
    private static int rampDirection;
    private static int rampTime;
    private static int rampSpeed;
    private static int transferStartX;
    private static int transferStartY;
    private static int transferEndX;
    private static int transferEndY;
    private static int transferLimitY;
    private static int transferStartTime;
    private static boolean transferActive;
    private static int transferDirection;
    private static int transferSpeed;
    private static boolean multiballActive;
    private static int lastRank;
    private static int elapsedTicks2;
    private static int jackpot;
    private static short[] glyphWidths;
    private static short[] groupLabels;
    private static int[] groupTable;
    private static int groupCount;
    private static short[] particleAngle;
    private static boolean[] activeFlags;
    private static int[] boundsA;
    private static int[] boundsB;
    private static byte[] progressFlags;
    private static byte[] activeFlags2;
    private static int cooldownA;
    private static int cooldownB;
    private static boolean demoMode;
    private static int entityCount;
    private static int[] entityData;
    private static int hitIndex;
    private static int hitVertex;
    private static int hitSegment;
    private static int[] clipResult;
    private static int[] edgeTable;
    private static int hitCount2;
    private static int[] entityWeightSrc;
    private static byte[] layerFlags;
    private static int[] indexTable;
    private static int difficulty;
    private static int currentEntry;
    private static int gameMode;
    private static int bonusCount;
    private static boolean dirty;
    private static boolean quitRequested;
    private static int continueCount;
    private static int clockNow;
    private static int zeroGravityTimer;
    private static boolean bossHintShown;

    /**
     * Advances one game tick and returns false once a quit has been requested. The frame time
     * comes from selectedItem and is clamped to 1..100 ms, so a stalled frame of 500 ms advances
     * the table only 100 ms and a zero reading still moves time forward by 1 ms.
     */
    private static boolean updateFrame2() {
        int elapsedMs = selectedItem;
        if (elapsedMs < 1) elapsedMs = 1;
        if (elapsedMs > 100) elapsedMs = 100;
        clockNow += elapsedMs;
        updateMessages(elapsedMs);
        // Mode 2 is the only mode that moves balls, resolves wall contacts and can end a round.
        // Mode 1500 animates without ball physics, mode 3 waits for the message queue to empty,
        // and every other mode only updates the camera.
        if (gameMode == 2) {
            updateFrame(elapsedMs);
            // Each entity uses nine ints in entityData: x, y, x velocity, y velocity and a layer
            // value at offsets 0 to 4. Removing an entity shifts the later ones down, so the loop
            // index is corrected after the physics step.
            for (int i = 0; i < entityCount; i++) {
                // A counter of zero or below means the entity is live and moves this tick. A
                // positive counter is a countdown handled in the else branch.
                if (entityWeightSrc[i] <= 0) {
                    // Only a counter of exactly zero or above this point is decremented here, so a
                    // negative counter stays as it is while the entity still moves.
                    if (entityWeightSrc[i] >= 0) {
                        // Entities with layer flag 2 count down by the raw selectedItem value
                        // rather than the clamped frame time.
                        if ((layerFlags[i] & 2) != 0) entityWeightSrc[i] -= selectedItem;
                        else entityWeightSrc[i] -= elapsedMs;
                    }

                    // The count is saved so the code can tell afterwards whether this entity
                    // drained and the array was compacted under the current index.
                    int entityCountSnapshot = entityCount;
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
                        int moveX = (dt * entityData[idx * 9 + 2] * fraction) >> 14;
                        int moveY = (dt * entityData[idx * 9 + 3] * fraction) >> 14;
                        // Gravity adds 280 per unit of time to the y velocity, scaled the same way
                        // as the movement. It is switched off while zeroGravityTimer is positive.
                        int fall = (dt * (zeroGravityTimer > 0 ? 0 : 280) * fraction) >> 14;

                        // Length squared is shifted down 8 bits before the square root so the
                        // product stays inside int range for normal speeds. A zero length means
                        // the ball barely moves, so it only falls.
                        int stepSize = (moveX * moveX + moveY * moveY) >> 8;
                        int len = integerSqrt(stepSize);
                        if (len == 0) {
                            entityData[idx * 9 + 3] += fall;
                            break;
                        }

                        int startX = entityData[idx * 9];
                        int startY = entityData[idx * 9 + 1];
                        int endX = entityData[idx * 9] + moveX;
                        int endY = entityData[idx * 9 + 1] + moveY;

                        // lastX and lastY are the step's start point, while dirX and endY are its
                        // end point.
                        int lastX = startX;
                        int dirX = endX;
                        int lastY = startY;
                        int owner = idx;
                        // The hit list is rebuilt for every sub-step. edgeTable holds three ints
                        // per hit: squared distance, group and segment.
                        hitCount2 = 0;

                        // collect the wall segments crossed by this step, sorted by distance
                        for (int g = 0; g < groupCount; g++) {
                            int groupBase = g << 2;
                            int offsetBase = g << 1;

                            // Inactive groups can never be hit.
                            if (!activeFlags[g]) continue;

                            // Quick box test: a group is skipped unless the step's x and y span
                            // reaches the group's bounds, offset by that group's position in
                            // boundsB.
                            boolean hitX = (lastX >= boundsA[groupBase] + boundsB[offsetBase] ||
                                           dirX >= boundsA[groupBase] + boundsB[offsetBase]) &&
                                          (lastX <= boundsA[groupBase + 2] + boundsB[offsetBase] ||
                                           dirX <= boundsA[groupBase + 2] + boundsB[offsetBase]);

                            boolean hitY = (lastY >= boundsA[groupBase + 1] + boundsB[offsetBase + 1] ||
                                           endY >= boundsA[groupBase + 1] + boundsB[offsetBase + 1]) &&
                                          (lastY <= boundsA[groupBase + 3] + boundsB[offsetBase + 1] ||
                                           endY <= boundsA[groupBase + 3] + boundsB[offsetBase + 1]);

                            if (!hitX || !hitY) continue;

                            // groupTable[g] is the group's first record in groupLabels and
                            // groupTable[groupCount + g] is its segment count. Each segment has
                            // five shorts: start vertex, end vertex, normal x, normal y and flags.
                            for (int sIdx = 0; sIdx < groupTable[groupCount + g]; sIdx++) {
                                // Only segments with flag bit 1 set take part in collisions.
                                if ((groupLabels[groupTable[g] + sIdx * 5 + 4] & 1) != 1) continue;

                                int gi = g;
                                int si = sIdx;

                                // Vertex coordinates in glyphWidths are stored at 1/16 scale. They
                                // are shifted left 4 bits and offset by the group position to get
                                // world units.
                                int xA = (glyphWidths[groupLabels[groupTable[gi] + si * 5] << 1] << 4) + boundsB[gi << 1];
                                int yA = (glyphWidths[(groupLabels[groupTable[gi] + si * 5] << 1) + 1] << 4) + boundsB[(gi << 1) + 1];
                                int xB = (glyphWidths[groupLabels[groupTable[gi] + si * 5 + 1] << 1] << 4) + boundsB[gi << 1];
                                int yB = (glyphWidths[(groupLabels[groupTable[gi] + si * 5 + 1] << 1) + 1] << 4) + boundsB[(gi << 1) + 1];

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
                                    // Insertion sort keeps edgeTable ordered nearest first. Hits
                                    // with equal distance keep the order they were found in.
                                    for (int k = 0; k < hitCount2; k++) {
                                        if (edgeTable[k * 3] > insertT) {
                                            for (int j = hitCount2; j > k; j--) {
                                                edgeTable[j * 3] = edgeTable[(j - 1) * 3];
                                                edgeTable[j * 3 + 1] = edgeTable[(j - 1) * 3 + 1];
                                                edgeTable[j * 3 + 2] = edgeTable[(j - 1) * 3 + 2];
                                            }
                                            edgeTable[k * 3] = insertT;
                                            edgeTable[k * 3 + 1] = gi;
                                            edgeTable[k * 3 + 2] = si;
                                            inserted = true;
                                            break;
                                        }
                                    }

                                    // A hit farther than every stored hit is appended at the end.
                                    if (!inserted) {
                                        edgeTable[hitCount2 * 3] = insertT;
                                        edgeTable[hitCount2 * 3 + 1] = gi;
                                        edgeTable[hitCount2 * 3 + 2] = si;
                                    }
                                    hitCount2++;
                                }
                            }
                        }

                        // react to the walls in order; the first solid one stops the step
                        int hit = 0;
                        while (true) {
                            // Running out of hits without a solid wall sets hitIndex to -1, which
                            // means the ball moves the full step freely.
                            if (hit >= hitCount2) {
                                hitIndex = -1;
                                break;
                            }
                            // A wall reacts only when its group's layer value in particleAngle
                            // matches the ball's layer. Walls on other layers are passed through.
                            if (particleAngle[edgeTable[hit * 3 + 1]] == entityData[owner * 9 + 4]) {
                                int segment = edgeTable[hit * 3 + 1];
                                // The high byte of the flag short is the switch number within the
                                // group. The cases below use it to tell targets, lanes and sensors
                                // apart.
                                int side = groupLabels[groupTable[edgeTable[hit * 3 + 1]] + edgeTable[hit * 3 + 2] * 5 + 4] >> 8;
                                int soundId = -1;
                                int soundVolume = 128;
                                boolean forceSound = false;
                                boolean bounce = true;
                                boolean stopMusicAfter = false;
                                boolean keepBall;
                                // While the shop is open, every wall stays solid and no scoring or
                                // events run.
                                if (shopOpen) {
                                    keepBall = true;
                                } else {
                                    switch (segment) {
                                        case 0:
                                            // The left gate catch counts only within 2000 ms of
                                            // the ball passing the lane that sets leftGateTime
                                            // (case 22, side 2) and only while progress flag 14 is
                                            // 1.
                                            if (side == 3 && leftGateArmed && progressFlags[14] == 1 && clockNow - leftGateTime < 2000) {
                                                leftGateArmed = false;
                                                setGateState(0, 1);
                                                setGateLight(0, 2);
                                                markProgress(109);
                                                markProgress(14);
                                                clearProgress(13);
                                                startLampEffect(17, 0, 500, false);
                                                soundId = 5;
                                            }
                                            break;
                                        case 1:
                                            if (side == 3 && rightGateArmed && progressFlags[16] == 1 && clockNow - rightGateTime < 2000) {
                                                rightGateArmed = false;
                                                setGateState(1, 1);
                                                setGateLight(1, 2);
                                                markProgress(110);
                                                markProgress(16);
                                                clearProgress(15);
                                                startLampEffect(18, 0, 500, false);
                                                soundId = 5;
                                            }
                                            break;
                                        case 2:
                                            // Switch 4 of group 2 is the drain. With other balls
                                            // still in play, only this ball is removed. With the
                                            // last ball, the ball is lost and the round ends.
                                            if (side == 4) {
                                                playDrainEffect(false, true);
                                                // Draining within 7500 ms of the last boss hit
                                                // grants one continue, and only once for each boss
                                                // start.
                                                if (clockNow - bossHitTime < 7500 && !bossBonusAwarded && !demoMode) {
                                                    continueCount++;
                                                    bossBonusAwarded = true;
                                                }
                                                if (entityCount > 1) {
                                                    // Later balls are shifted down one slot to close the
                                                    // gap left by this ball. Only offsets 0 to 4 of each
                                                    // record are copied.
                                                    for (int k = owner; k < entityCount - 1; k++) {
                                                        entityData[k * 9] = entityData[(k + 1) * 9];
                                                        entityData[k * 9 + 1] = entityData[(k + 1) * 9 + 1];
                                                        entityData[k * 9 + 2] = entityData[(k + 1) * 9 + 2];
                                                        entityData[k * 9 + 3] = entityData[(k + 1) * 9 + 3];
                                                        entityData[k * 9 + 4] = entityData[(k + 1) * 9 + 4];
                                                        entityWeightSrc[k] = entityWeightSrc[k + 1];
                                                        layerFlags[k] = layerFlags[k + 1];
                                                    }
                                                    entityCount--;
                                                    bounce = false;
                                                    // This break leaves only the switch, and keepBall
                                                    // becomes false through bounce. The removed ball's
                                                    // slot now holds the next ball, which the outer
                                                    // index correction handles.
                                                    break;
                                                }
                                                ballCaptured = true;
                                                if (tutorialStep != -1) {
                                                    endTutorial(false);
                                                }
                                                stopBall();
                                                loseBall();
                                                dirty = true;
                                                bounce = false;
                                                break;
                                            }
                                            if (side == 11) {
                                                entityData[owner * 9 + 4] = 2;
                                                ballCaptured = true;
                                                // A bossStartTime of -1 means the boss is not
                                                // running yet. Its lamp effects then start once,
                                                // with the long duration 4194303.
                                                if (bossStartTime == -1) {
                                                    startLampEffect(84 + trackOffset, 0, 4194303, false);
                                                    startLampEffect(125 + trackOffset, 0, 4194303, false);
                                                    bossStartTime = clockNow;
                                                    bossHitTime = clockNow;
                                                }
                                                if (!bossHintShown) {
                                                    bossHintShown = true;
                                                    // The boss hint is shown only once until
                                                    // bossHintShown is cleared.
                                                    queueMessageTimed(labels[113], 1850, 3, 0);
                                                }
                                                break;
                                            }
                                            if (side == 1) {
                                                entityData[owner * 9 + 4] = 1;
                                                activateTarget(0);
                                                break;
                                            }
                                            if (side == 9) {
                                                entityData[owner * 9 + 4] = 3;
                                                activateTarget(4);
                                                break;
                                            }
                                            if (side == 10) {
                                                entityData[owner * 9 + 4] = 2;
                                                activateTarget(6);
                                                deactivateTarget(6);
                                                break;
                                            }
                                            if (side == 6) {
                                                awardBonus(110);
                                            }
                                            break;
                                        case 3:
                                            if (!demoMode) {
                                                hitBumper(9);
                                                break;
                                            }
                                            soundId = 20;
                                            forceSound = true;
                                            break;
                                        case 4:
                                            if (!demoMode) {
                                                hitBumper(10);
                                                break;
                                            }
                                            soundId = 20;
                                            forceSound = true;
                                            break;
                                        case 5:
                                            if (!demoMode) {
                                                hitBumper(11);
                                                break;
                                            }
                                            soundId = 20;
                                            forceSound = true;
                                            break;
                                        case 6:
                                            if (side == 4) {
                                                entityData[owner * 9 + 4] = 1;
                                                activateTarget(1);
                                                break;
                                            }
                                            if (side == 5) {
                                                triggerEvent(87);
                                                break;
                                            }
                                            if (side == 6) {
                                                triggerEvent(88);
                                                break;
                                            }
                                            if (side == 7) {
                                                triggerEvent(89);
                                                break;
                                            }
                                            if (side == 3) {
                                                awardBonus(109);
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
                                            if (entityData[owner * 9 + 2] > 0) {
                                                entityData[owner * 9 + 2] += 15;
                                            }
                                            if (entityData[owner * 9 + 2] < 0) {
                                                entityData[owner * 9 + 2] -= 15;
                                            }
                                            if (entityData[owner * 9 + 3] > 0) {
                                                entityData[owner * 9 + 3] += 15;
                                            }
                                            if (entityData[owner * 9 + 3] < 0) {
                                                entityData[owner * 9 + 3] -= 15;
                                            }
                                            break;
                                        case 17:
                                            if (side == 2) {
                                                // During the bonus round this hole pays the jackpot
                                                // and ends the round. Otherwise it opens the shop,
                                                // handles the tutorial transfer, or simply holds the
                                                // ball for 500 ms.
                                                if (bonusRoundActive) {
                                                    int holdTime = 1000;
                                                    if (!demoMode) {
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
                                                                    (lastRank + k * (jackpot / steps)) + "", 1) + '\n';
                                                        }
                                                        addPoints(jackpot);
                                                        String totals = text
                                                                + replacePlaceholder(labels[117], lastRank + "", 1)
                                                                + '\n'
                                                                + replacePlaceholder(labels[117], lastRank + "", 1);
                                                        String message = replacePlaceholder(labels[138], jackpot + "", 1) + totals;
                                                        // The ball is held for 1000 ms plus however long the
                                                        // queued message is displayed, so the lamps and the
                                                        // release both wait for the text.
                                                        holdTime = 1000 + queueMessageTimed(message, 1850, 0, 0);
                                                        jackpot = 1000000;
                                                        bonusRoundActive = false;
                                                        stopMusic();
                                                        playSound(9, 500, 1);
                                                        setLampMode(6, 0, 0, holdTime, 0);
                                                        setLampMode(1, 0, 0, holdTime, 0);
                                                        startLampEffect(20, 0, holdTime, false);
                                                        startLampEffect(19, 0, holdTime, false);
                                                        setLampMode(17, 8, 1, holdTime, 0);
                                                        setLampMode(18, 8, 1, holdTime, 0);
                                                        setLampMode(24, 8, 0, holdTime, 0);
                                                        setLampMode(27, 8, 0, holdTime, 0);
                                                        setLampMode(25, 9, 0, holdTime, 0);
                                                        setLampMode(28, 9, 0, holdTime, 0);
                                                        setLampMode(26, 10, 0, holdTime, 0);
                                                        setLampMode(29, 10, 0, holdTime, 0);
                                                        setLampMode(9, 12, 1, holdTime, 0);
                                                        setLampMode(10, 12, 1, holdTime, 0);
                                                        setLampMode(11, 12, 1, holdTime, 0);
                                                        flashScreen(bonusStartTime, holdTime, 125, 2);
                                                    }
                                                    holdBall(owner, 23680, 37248, 2500, 0, holdTime, false);
                                                } else if (!isLampMode(6, 1) && tutorialStep == -1 && !shopOpen && !demoMode) {
                                                    holdBall(owner, 23680, 37248, 2500, 0, 30000, false);
                                                    shopEntryState = getLampState(6);
                                                    shopOpen = true;
                                                    shopStartTime = clockNow;
                                                    shopSelection = 0;
                                                    shopLevel = countState(6, 0);
                                                    int itemCount = 0;
                                                    // Only items whose progress flags 114 to 118 are
                                                    // still 0 are offered, so bought items drop out of
                                                    // the list.
                                                    for (int k = 0; k < 5; k++) {
                                                        if (progressFlags[k + 114] == 0) {
                                                            shopItems[itemCount++] = (short) (k + 114);
                                                        }
                                                    }
                                                    // Opening the shop cancels any running special mode
                                                    // and moves specialStage to 1.
                                                    if (specialMode != -1) {
                                                        if (countState(9, 1) <= 0) {
                                                            setLampMode(9, 2, 0, 1000, 0);
                                                        }
                                                        if (countState(10, 1) <= 0) {
                                                            setLampMode(10, 2, 0, 1000, 0);
                                                        }
                                                        if (countState(11, 1) <= 0) {
                                                            setLampMode(11, 2, 0, 1000, 0);
                                                        }
                                                        specialStage = 1;
                                                        specialMode = -1;
                                                    }
                                                    stopMusicAfter = true;
                                                    soundId = 10;
                                                } else if (tutorialStep == 4 && !transferActive) {
                                                    if (tutorialStep == 4) {
                                                        if (progressFlags[171] == 0) {
                                                            showTutorialHint(20, 108);
                                                        } else if (progressFlags[178] == 0) {
                                                            showTutorialHint(21, 108);
                                                        } else if (progressFlags[185] == 0) {
                                                            showTutorialHint(22, 108);
                                                        }
                                                    }
                                                    // Direction 1 carries the ball from the hole to the
                                                    // lower position. Its velocity is zeroed so only the
                                                    // transfer moves it.
                                                    transferDirection = 1;
                                                    entityData[owner * 9 + 3] = 0;
                                                    entityData[owner * 9 + 2] = 0;
                                                    ballCaptured = true;
                                                    transferStartX = 23680;
                                                    transferStartY = 37120;
                                                    transferEndX = 12160;
                                                    transferEndY = 52352;
                                                    transferActive = true;
                                                    transferStartTime = clockNow;
                                                } else {
                                                    holdBall(owner, 23680, 37248, 2500, 0, 500, false);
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
                                                if (tutorialStep != 4 && !isLampMode(12, 1) || transferActive) {
                                                    if (tutorialStep != -1) {
                                                        holdBall(owner, 12160, 52352, 2500, 1500, 500, false);
                                                    } else if (isLampMode(4, 3) && !multiballActive && !demoMode) {
                                                        // The multiball level comes from lamp row 12. Levels
                                                        // 0, 1 and 2 start 2, 4 and 6 extra balls, and the
                                                        // award is 750, 1500 or 2250 points.
                                                        int level = countState(12, 1);
                                                        addPoints(750 * (level + 1));
                                                        if (level == 0) {
                                                            multiballCount = 2;
                                                            soundVolume = 260;
                                                            String text = replacePlaceholder(labels[140], multiballCount + "", 1);
                                                            holdTime = queueMessageTimed(text, 1850, 0, 0);
                                                            stopMusicAfter = true;
                                                            soundId = 16;
                                                            multiballActive = true;
                                                            startLampEffect(111, 0, 4194303, false);
                                                        } else if (level == 1) {
                                                            multiballCount = 4;
                                                            soundVolume = 260;
                                                            String text = replacePlaceholder(labels[141], multiballCount + "", 1);
                                                            holdTime = queueMessageTimed(text, 1850, 0, 0);
                                                            stopMusicAfter = true;
                                                            soundId = 16;
                                                            multiballActive = true;
                                                            startLampEffect(112, 0, 4194303, false);
                                                        } else if (level == 2) {
                                                            multiballCount = 6;
                                                            soundVolume = 260;
                                                            stopMusicAfter = true;
                                                            soundId = 16;
                                                            String text = replacePlaceholder(labels[142], multiballCount + "", 1);
                                                            holdTime = queueMessageTimed(text, 1850, 0, 0);
                                                            multiballActive = true;
                                                            startLampEffect(113, 0, 4194303, false);
                                                        }
                                                        flashScreen(clockNow, holdTime, 125, 0);
                                                        setLampMode(4, 0, 0, holdTime, 1);
                                                        startLampEffect(20, 0, holdTime, true);
                                                        holdBall(owner, 12160, 52352, 2500, 1500, holdTime, false);
                                                    } else if (multiballActive) {
                                                        holdBallWithSound(owner, 12160, 52352, 2500, 1500,
                                                                queueMessageTimed(labels[130], 1850, -1, 0), false, 20);
                                                        soundId = 28;
                                                        forceSound = true;
                                                    } else {
                                                        holdBallWithSound(owner, 12160, 52352, 2500, 1500,
                                                                queueMessageTimed(labels[124], 1850, -1, 0), false, 20);
                                                        soundId = 28;
                                                        forceSound = true;
                                                    }
                                                } else {
                                                    if (tutorialStep == 4) {
                                                        if (progressFlags[173] == 0) {
                                                            showTutorialHint(20, 51);
                                                        } else if (progressFlags[180] == 0) {
                                                            showTutorialHint(21, 51);
                                                        } else if (progressFlags[187] == 0) {
                                                            showTutorialHint(22, 51);
                                                        }
                                                    } else {
                                                        queueMessageTimed(labels[139], 1850, 3, 0);
                                                        startLampEffect(20, 0, 4194303, true);
                                                        if (!bonusRoundActive) {
                                                            startLampEffect(19, 1, 1000, false);
                                                        }
                                                        addPoints(3000);
                                                    }
                                                    transferDirection = -1;
                                                    // The transfer speed uses the ball's vertical speed
                                                    // but is never below 2000.
                                                    if ((transferSpeed = absValue(entityData[owner * 9 + 3])) < 2000) {
                                                        transferSpeed = 2000;
                                                    }
                                                    entityData[owner * 9 + 3] = 0;
                                                    entityData[owner * 9 + 2] = 0;
                                                    ballCaptured = true;
                                                    transferEndX = 23680;
                                                    transferEndY = 37120;
                                                    transferStartX = 12160;
                                                    transferStartY = 52352;
                                                    transferLimitY = 52352;
                                                    transferActive = true;
                                                    transferStartTime = clockNow;
                                                }
                                                bounce = false;
                                            }
                                            break;
                                        case 18:
                                            if (side == 2 && !demoMode) {
                                                if (!advanceLamp(7, 0, 500, true) && !isLampMode(7, 3)) {
                                                    addPoints(750);
                                                    soundId = 23;
                                                } else {
                                                    setLampMode(7, 0, 0, 1000, 1);
                                                    addPoints(1000);
                                                    soundId = 14;
                                                }
                                            }
                                            if (side == 1) {
                                                if (actionPending) {
                                                    actionPending = false;
                                                    pendingAction = -1;
                                                }
                                                if (!demoMode) {
                                                    if (!advanceLamp(8, 0, 500, true) && !isLampMode(8, 3)) {
                                                        addPoints(750);
                                                        soundId = 23;
                                                        break;
                                                    }
                                                    setLampMode(8, 0, 0, 1000, 1);
                                                    addPoints(1000);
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
                                            if (!demoMode) {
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
                                                entityData[owner * 9 + 4] = 0;
                                                break;
                                            }
                                            if (side == 1) {
                                                entityData[owner * 9 + 4] = 0;
                                            }
                                            break;
                                        case 24:
                                            if (side == 1) {
                                                entityData[owner * 9 + 4] = 0;
                                                deactivateTarget(1);
                                                break;
                                            }
                                            if (side == 2) {
                                                entityData[owner * 9 + 4] = 0;
                                                deactivateTarget(0);
                                            }
                                            break;
                                        case 25:
                                            if (side == 1) {
                                                entityData[owner * 9 + 4] = 0;
                                                deactivateTarget(5);
                                                break;
                                            }
                                            if (side == 2) {
                                                entityData[owner * 9 + 4] = 0;
                                                deactivateTarget(4);
                                            }
                                            break;
                                        case 26:
                                            if (side == 2) {
                                                deactivateTarget(7);
                                                entityData[owner * 9 + 4] = 0;
                                                break;
                                            }
                                            if (side == 1) {
                                                deactivateTarget(8);
                                                entityData[owner * 9 + 4] = 0;
                                            }
                                            break;
                                        case 27:
                                            if (side == 2) {
                                                activateTarget(7);
                                                entityData[owner * 9 + 4] = 3;
                                                break;
                                            }
                                            if (side == 1) {
                                                activateTarget(8);
                                                entityData[owner * 9 + 4] = 3;
                                            }
                                            break;
                                        case 28:
                                            if (side == 1) {
                                                entityData[owner * 9 + 4] = 3;
                                                activateTarget(5);
                                            }
                                            break;
                                        case 29:
                                            if (side == 3) {
                                                actionPending = true;
                                                pendingAction = 3000;
                                            }
                                            if (side == 4) {
                                                actionPending = false;
                                                pendingAction = -1;
                                            }
                                            if (side == 5) {
                                                actionPending = false;
                                                pendingAction = -1;
                                            }
                                            break;
                                        case 31:
                                            if (side == 1) {
                                                soundVolume = 60;
                                                soundId = 19;
                                                forceSound = true;
                                                if (!demoMode) {
                                                    addPoints(200);
                                                    shakeScreen(200);
                                                }
                                                startLampEffect(11, 24, 250, false);
                                            }
                                            break;
                                        case 32:
                                            if (side == 1) {
                                                soundVolume = 60;
                                                soundId = 19;
                                                forceSound = true;
                                                if (!demoMode) {
                                                    addPoints(200);
                                                    shakeScreen(200);
                                                }
                                                startLampEffect(12, 24, 250, false);
                                            }
                                            break;
                                        case 33:
                                            entityData[owner * 9 + 2] += 250;
                                            break;
                                        case 34:
                                            if (side == 1) {
                                                // The ramp entry speed is capped at 8500, so
                                                // rampSpeed is never below 100 - 70 = 30. For
                                                // example, a speed of 6000 gives 100 - 50 = 50.
                                                int speed = absValue(entityData[owner * 9 + 3]);
                                                rampDirection = 1;
                                                if (speed > 8500) {
                                                    speed = 8500;
                                                }
                                                rampSpeed = 100 - speed / 120;
                                                rampTime = clockNow;
                                                soundId = 18;
                                                forceSound = true;
                                                int points;
                                                // A higher lamp count on row 12 pays a larger share
                                                // of the entry speed. At speed 6000, level 3 pays
                                                // 3000 points and level 0 pays 600.
                                                if (countState(12, 3) == 3) {
                                                    points = speed / 2;
                                                    launchBonus = speed / 10;
                                                } else if (countState(12, 3) == 2) {
                                                    points = speed / 3;
                                                    launchBonus = speed / 70;
                                                } else if (countState(12, 3) == 1) {
                                                    points = speed / 4;
                                                    launchBonus = speed / 25;
                                                } else {
                                                    points = speed / 10;
                                                    launchBonus = speed / 20;
                                                }
                                                addPoints(points);
                                                if (countState(12, 3) > 0 && countState(12, 1) != 3) {
                                                    String text = replacePlaceholder(labels[129], launchBonus + "", 1)
                                                            + '\n'
                                                            + replacePlaceholder(labels[118], points + "", 1);
                                                    queueMessageTimed(text, 1850, 3, 0);
                                                }
                                                launchTime = clockNow;
                                                break;
                                            }
                                            if (side == 2) {
                                                rampDirection = -1;
                                                int speed;
                                                // Leaving the ramp uses a lower cap of 6000, which
                                                // gives a rampSpeed of at least 50.
                                                if ((speed = absValue(entityData[owner * 9 + 3])) > 6000) {
                                                    speed = 6000;
                                                }
                                                rampSpeed = 100 - speed / 120;
                                                rampTime = clockNow;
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
                                                    if (tutorialStep != -1) {
                                                        controlState[8] = 0;
                                                        controlState[9] = 0;
                                                    }
                                                    holdBall(owner, entityData[owner * 9], entityData[owner * 9 + 1], 0, 0, 3700, false);
                                                }
                                                break;
                                            }
                                            if (side == 2) {
                                                if (entityData[owner * 9 + 3] > 0) {
                                                    holdBall(owner, entityData[owner * 9], entityData[owner * 9 + 1], 0, 0, 100, false);
                                                    actionPending = true;
                                                    pendingAction = 4000;
                                                }
                                                ballCaptured = false;
                                            }
                                            break;
                                        case 36:
                                            if (side == 1) {
                                                if (!demoMode) {
                                                    hitDropTarget(81);
                                                }
                                                break;
                                            }
                                            if (side == 2) {
                                                if (!demoMode) {
                                                    hitDropTarget(82);
                                                }
                                                break;
                                            }
                                            if (side == 3 && !demoMode) {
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
                                    if (!demoMode && soundId >= 0 || forceSound) {
                                        playSound(soundId, soundVolume, 1);
                                    }
                                    keepBall = bounce;
                                }
                                // A non-bouncing contact such as a drain, hold or transfer sets
                                // hitIndex to -2. The ball is then not moved any further this
                                // frame.
                                if (!keepBall) {
                                    hitIndex = -2;
                                    break;
                                }
                                // Flag bits 0x80 and 0x40 mark a solid wall. Hits without them are
                                // sensors, and the loop goes on to the next hit.
                                if ((groupLabels[groupTable[edgeTable[hit * 3 + 1]] + edgeTable[hit * 3 + 2] * 5 + 4] & 0xC0) != 0) {
                                    hitIndex = edgeTable[hit * 3];
                                    hitSegment = edgeTable[hit * 3 + 1];
                                    hitVertex = edgeTable[hit * 3 + 2];
                                    break;
                                }
                            }
                            hit++;
                        }

                        // A value of -1 applies the full free step. A value of -2 leaves the ball
                        // where it was held or removed.
                        if (hitIndex < 0) {
                            if (hitIndex == -1) {
                                entityData[idx * 9] += moveX;
                                entityData[idx * 9 + 1] += moveY;
                                entityData[idx * 9 + 3] += fall;
                            }
                            break;
                        }

                        int nx = groupLabels[groupTable[hitSegment] + hitVertex * 5 + 2];
                        int ny = groupLabels[groupTable[hitSegment] + hitVertex * 5 + 3];

                        // A positive dot product means the ball is already moving away from the
                        // wall, so only gravity is applied.
                        int dot = (nx * entityData[idx * 9 + 2] + ny * entityData[idx * 9 + 3]) >> 6;
                        if (dot > 0) {
                            entityData[idx * 9 + 3] += fall;
                            break;
                        }

                        // The velocity component along the normal is removed 320/256 times, which
                        // is 1.25. So 25% of the normal speed is reflected back out of the wall.
                        int projX = ((dot >> 6) * (nx >> 6)) >> 10;
                        int projY = ((dot >> 6) * (ny >> 6)) >> 10;

                        entityData[idx * 9 + 2] -= (projX * 320) >> 8;
                        entityData[idx * 9 + 3] -= (projY * 320) >> 8;

                        // A wall with bit 0x80 set is a kicker. It adds an impulse along its
                        // normal of 54 times (flags & 0x7E), plus random jitter from the top bits
                        // of nextRandomInt.
                        if ((groupLabels[groupTable[hitSegment] + hitVertex * 5 + 4] & 0x80) != 0) {
                            int param = groupLabels[groupTable[hitSegment] + hitVertex * 5 + 4] & 0x7E;
                            int extra = (216 * param >> 2) + (nextRandomInt() >> 23);
                            entityData[idx * 9 + 2] += (extra * nx) >> 14;
                            entityData[idx * 9 + 3] += (extra * ny) >> 14;
                        }

                        // The unit step is the move direction scaled to length 256. The ball is
                        // pushed out in these increments.
                        int stepX = (moveX << 8) / len;
                        int stepY = (moveY << 8) / len;

                        int prevX = entityData[idx * 9];
                        int prevY = entityData[idx * 9 + 1];

                        int segStartX = (glyphWidths[groupLabels[groupTable[hitSegment] + hitVertex * 5] << 1] << 4) + boundsB[hitSegment << 1];
                        int segStartY = (glyphWidths[(groupLabels[groupTable[hitSegment] + hitVertex * 5] << 1) + 1] << 4) + boundsB[(hitSegment << 1) + 1];
                        int segEndX = (glyphWidths[groupLabels[groupTable[hitSegment] + hitVertex * 5 + 1] << 1] << 4) + boundsB[hitSegment << 1];
                        int segEndY = (glyphWidths[(groupLabels[groupTable[hitSegment] + hitVertex * 5 + 1] << 1) + 1] << 4) + boundsB[(hitSegment << 1) + 1];

                        if (intersectLines(clipResult, segStartX, segStartY, segEndX, segEndY,
                                           entityData[idx * 9], entityData[idx * 9 + 1],
                                           entityData[idx * 9] + moveX, entityData[idx * 9 + 1] + moveY)) {

                            int intersectX = clipResult[0];
                            int intersectY = clipResult[1];

                            // remember the contact point, keeping at most 24 of them
                            if (actionPending) {
                                while (entryCount >= 24) {
                                    for (int shift = 1; shift < entryCount; shift++) {
                                        System.arraycopy(entries, shift * 3, entries, (shift - 1) * 3, 3);
                                    }
                                    entryCount--;
                                }
                                if (entryCount < 24) {
                                    int slot = entryCount++;
                                    entries[slot * 3] = 1203;
                                    // Positions are stored at 1/256 of world scale.
                                    entries[slot * 3 + 1] = (intersectX * 256) >> 16;
                                    entries[slot * 3 + 2] = (intersectY * 256) >> 16;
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

                        entityData[idx * 9] = prevX;
                        entityData[idx * 9 + 1] = prevY;

                        // Each sub-step uses its pushed distance as a share of the step length,
                        // plus 1. The plus 1 makes sure remaining always shrinks and the loop
                        // ends.
                        remaining -= (moved << 8) / len + 1;
                    }

                    // The current ball drained and the later balls moved into its slot, so the
                    // same index is processed again.
                    if (entityCount < entityCountSnapshot) i--;
                } else {
                    if ((layerFlags[i] & 2) != 0) entityWeightSrc[i] -= selectedItem;
                    else entityWeightSrc[i] -= elapsedMs;
                    // When the countdown expires, the entity's sound plays, unless its index table
                    // entry is negative.
                    if (entityWeightSrc[i] <= 0 && indexTable[i] >= 0) {
                        playSound(indexTable[i], 128, 1);
                    }
                }
            }

            stepSprites(elapsedMs);
            for (int i = 0; i < 4; i++) {
                // Segments in state 2 are reset once per frame after the sprites step.
                if (activeFlags2[i] == 2) resetSegment(i);
            }

            // The round ended this frame. The mode switches to 3 so no further physics runs until
            // the end-of-round message has been shown.
            if (dirty) {
                gameMode = 3;
                finishRound();
                String summary = "\n";
                // The end bonus is elapsedTicks2 times (1 + the row 5 count). For example, 400
                // with a count of 2 gives 1200.
                int multiplierValue = 1 + countState(5, 3);
                int bonus;

                if (countState(5, 3) == 0) {
                    summary = summary + replacePlaceholder(labels[83], elapsedTicks2 + "", 1) + '\n';
                    bonus = elapsedTicks2;
                } else {
                    bonus = elapsedTicks2 * multiplierValue;
                    summary = summary + replacePlaceholder(labels[83], elapsedTicks2 + "", 1);
                    summary = summary + '\n' + replacePlaceholder(labels[102], multiplierValue + "", 1);
                    summary = summary + '\n' + replacePlaceholder(labels[83], bonus + "", 1) + '\n';
                }

                elapsedTicks2 = 0;
                setRow(5, 0);

                if (continueCount > 0) {
                    summary = summary + labels[116] + '\n';
                }

                stopMusic();
                // The final-game message is shown only with at most one bonus and no continues.
                // The sound depends on whether this was the last entry for the difficulty.
                if (bonusCount <= 1 && continueCount <= 0) {
                    if (currentEntry >= difficulty - 1) {
                        playSound(12, 200, 1);
                    } else {
                        playSound(11, 200, 1);
                    }

                    queueMessageTimed(labels[115] + '\n' +
                                      levelNames[currentEntry] + '\n' +
                                      replacePlaceholder(labels[118], lastRank + "", 1) +
                                      summary +
                                      replacePlaceholder(labels[117], bonus + lastRank + "", 1), 1850, 0, 0);
                } else {
                    playSound(11, 200, 1);
                    if (continueCount > 0) {
                        queueMessageTimed(labels[116] + '\n' +
                                          levelNames[currentEntry] + '\n' +
                                          replacePlaceholder(labels[118], lastRank + "", 1) +
                                          summary +
                                          replacePlaceholder(labels[117], bonus + lastRank + "", 1), 1850, 0, 0);
                    } else {
                        queueMessageTimed(labels[120] + '\n' +
                                          levelNames[currentEntry] + '\n' +
                                          replacePlaceholder(labels[118], lastRank + "", 1) +
                                          summary +
                                          replacePlaceholder(labels[117], bonus + lastRank + "", 1), 1850, 0, 0);
                    }
                }

                addScore(bonus);

                fadeOut = true;
            }

            updateCamera(elapsedMs);
            // cooldownA drops by 1 plus elapsedMs / 32 each frame, while cooldownB drops by the
            // frame time.
            if (cooldownA >= 0) cooldownA -= (elapsedMs >> 5) + 1;
            if (cooldownB >= 0) cooldownB -= elapsedMs;
        } else if (gameMode == 1500) {
            updateCamera(elapsedMs);
            updateFrame(elapsedMs);
            stepSprites(elapsedMs);
        } else if (gameMode != 1) {
            if (gameMode == 3) {
                // The board is reset only after all queued end-of-round messages have been shown.
                // The mode then moves to idle mode 1.
                if (isMessageQueueEmpty()) {
                    gameMode = 1;
                    resetBoard();
                }
                updateCamera(elapsedMs);
            }
        } else {
            updateCamera(elapsedMs);
        }

        firstShow = true;
        return !quitRequested;
    }

}
