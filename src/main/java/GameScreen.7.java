import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] rgbBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int readLength;
    private static int readOffset;
    private static int frameCount = 0;
    private static int keyState = 0;
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static int selectedItem = -1;
    private static int previousItem = -1;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimitX;
    private static int scrollLimitY;
    private static int scrollSpeed;
    private static int[] rectBuffer = new int[4];
    private static byte[] levelData;
    private static String[] texts = new String[148];
    private static boolean[] switches = new boolean[175];
    private static int gameState = 0;
    private static boolean paused;
    private static int score;
    private static int lives;
    private static int flashStart;
    private static int flashDuration;
    private static int flashPeriod;
    private static int flashMode;
    private static boolean flashing;
    private static int bonusElapsed;
    private static boolean shaking;
    private static int shakeTimer;
    private static byte[] savedStates;
    private static boolean rouletteActive;
    private static int rouletteTime;
    private static int rouletteSteps;
    private static short[] rouletteEntries;
    private static int rouletteSlots;
    private static int bonusType;
    private static int bonusTimeLeft;
    private static int bonusTimeMark;
    private static int bonusTimeTotal;
    private static int roundIndex;
    private static int bannerTime;
    private static boolean bonusActive;
    private static byte[] phaseTable;
    private static byte[] idleMusic;
    private static byte[] rouletteMusic;
    private static byte[] bonusMusic;
    private static int musicDelay;
    private static int countStart;
    private static int countTarget;
    private static boolean playerLocked;
    private static int countdown;
    private static int countdownDone;
    private static int lightStep;
    private static int lightIndex;
    private static int lightTime;
    private static int lightInterval;
    private static int moveStartX;
    private static int moveStartY;
    private static int moveEndX;
    private static int moveEndY;
    private static int moveY;
    private static int moveStartTime;
    private static boolean playerMoving;
    private static int moveMode;
    private static int moveSpeed;
    private static int bonusCounter;
    private static boolean countingUp;
    private static int savedFirst;
    private static int savedSecond;
    private static int savedThird;
    private static int bonusTarget;
    private static int bonusProgress;
    private static int bonusTitle;
    private static int goalCount;
    private static int sweepRange;
    private static int[] layerOffsets;
    private static byte[] objectFlags;
    private static short[] objectData;
    private static short[] groupStart;
    private static boolean demoMode;
    private static int[] player;
    private static int levelId;
    private static int now;
    private static int exitState;
    private static boolean rising;
    private static int riseHeight;

    private static void updateEvents(int elapsed) {
        if (levelId == 1500) {
            int messageTime = 1850;
            int idle = 1;
            // halfWidth is derived once per call from the sweep range and is only used by the idle
            // sweep below.
            int halfWidth = sweepRange / 48;
            bonusElapsed += elapsed;
            setLayers(false, true);
            // The bonus level runs through 16 phases of 7400 ms each
            if (bonusElapsed / 7400 % 16 == 0 && canShowMessage()) {
                String text = new StringBuffer().append(texts[33]).append(' ').append(texts[34]).append('\n')
                        .append(formatText(texts[101], new StringBuffer().append(roundIndex + 1).toString(), 1)).toString();
                showMessage(text, 1850, 0, 0);
                animateObject(84 + roundIndex, 0, 4194303, false);
                animateObject(125 + roundIndex, 0, 4194303, false);
            }
            // Phase 0 triggers every actor group at once with a fixed 14800 ms duration, which is
            // two phases. The other phases each start one group in pairs (2-3, 5-6, 8-9, 11-12,
            // 14-15).
            if (bonusElapsed / 7400 % 16 == 0 || bonusElapsed / 7400 % 16 == 2 || bonusElapsed / 7400 % 16 == 3) {
                // A group starts only when its actor's property 3 is zero. This keeps a group that
                // is already running from being restarted on every frame of its phase.
                if (getActorProperty(5, 3) == 0) {
                    if (bonusElapsed / 7400 % 16 != 0) {
                        messageTime = 1850 + showMessage(texts[99], 1850, -1, 0);
                    } else {
                        messageTime = 14800;
                    }
                    moveActor(5, 12, 1, messageTime, 0);
                    moveActor(3, 0, 0, messageTime, 0);
                    moveActor(0, 0, 0, messageTime, 0);
                }
                setActorFrame(19, phaseTable[1 + bonusElapsed / 150 % 8]);
                idle = 0;
                bonusActive = true;
            }
            if (bonusElapsed / 7400 % 16 == 0 || bonusElapsed / 7400 % 16 == 5 || bonusElapsed / 7400 % 16 == 6) {
                if (getActorProperty(9, 3) == 0) {
                    if (bonusElapsed / 7400 % 16 != 0) {
                        // messageTime accumulates the message durations returned by showMessage,
                        // so later groups in the same call run longer when several messages queue
                        // up.
                        messageTime += showMessage(texts[98], 1850, -1, 0);
                    } else {
                        messageTime = 14800;
                    }
                    moveActor(9, 12, 1, messageTime, 0);
                    moveActor(10, 12, 1, messageTime, 0);
                    moveActor(11, 12, 1, messageTime, 0);
                }
                idle = 0;
                bonusActive = true;
            }
            if (bonusElapsed / 7400 % 16 == 0 || bonusElapsed / 7400 % 16 == 8 || bonusElapsed / 7400 % 16 == 9) {
                if (getActorProperty(23, 3) == 0) {
                    if (bonusElapsed / 7400 % 16 != 0) {
                        messageTime += showMessage(texts[97], 1850, -1, 0);
                    } else {
                        messageTime = 14800;
                    }
                    moveActor(23, 0, 0, messageTime, 0);
                    moveActor(2, 0, 0, messageTime, 0);
                    moveActor(13, 10, -1, messageTime, 0);
                    moveActor(14, 10, -1, messageTime, 0);
                    moveActor(15, 10, -1, messageTime, 0);
                    moveActor(16, 10, -1, messageTime, 0);
                }
                idle = 0;
                bonusActive = true;
            }
            if (bonusElapsed / 7400 % 16 == 0 || bonusElapsed / 7400 % 16 == 11 || bonusElapsed / 7400 % 16 == 12) {
                if (getActorProperty(12, 3) == 0) {
                    int duration;
                    if (bonusElapsed / 7400 % 16 != 0) {
                        duration = messageTime + showMessage(texts[96], 1850, -1, 0);
                    } else {
                        duration = 14800;
                    }
                    moveActor(4, 11, -1, duration, 0);
                    animateObject(20, 8, duration, false);
                    moveActor(12, 8, 1, duration, 0);
                }
                idle = 0;
                bonusActive = true;
            }
            if (bonusElapsed / 7400 % 16 == 0 || bonusElapsed / 7400 % 16 == 14 || bonusElapsed / 7400 % 16 == 15) {
                if (bonusElapsed / 7400 % 16 != 0 && canShowMessage()) {
                    showMessage(texts[95], 1850, -1, 0);
                }
                // Phase 14-15 cycles four display states every 750 ms, which is a 3-second loop,
                // toggling object pairs 13/14 and 15/16.
                if (bonusElapsed / 750 % 4 == 0) {
                    hideObject(14);
                    showObject(13);
                    hideObject(16);
                    showObject(15);
                    hideObject(18);
                    hideObject(110);
                } else if (bonusElapsed / 750 % 4 == 1) {
                    showObject(14);
                    hideObject(13);
                    // Flag bit 2 is tested so that an animation is started only when it is not
                    // already running.
                    if ((objectFlags[17] & 2) != 2) {
                        animateObject(17, 0, 4194303, true);
                    }
                    showObject(109);
                } else if (bonusElapsed / 750 % 4 == 2) {
                    showObject(16);
                    hideObject(15);
                    if ((objectFlags[18] & 2) != 2) {
                        animateObject(18, 0, 4194303, true);
                    }
                    showObject(110);
                } else if (bonusElapsed / 750 % 4 == 3) {
                    showObject(16);
                    hideObject(15);
                    hideObject(14);
                    showObject(13);
                    hideObject(17);
                    hideObject(109);
                }
                idle = 0;
                bonusActive = true;
            }
            // idle stays 1 only in phases with no actor group (1, 4, 7, 10, 13). Only those phases
            // show the idle text and run the sweep.
            if (idle != 0) {
                clearEffects();
                if (canShowMessage()) {
                    String text = new StringBuffer().append(texts[33]).append(' ').append(texts[34]).append('\n')
                            .append(texts[119]).toString();
                    showMessage(text, 1850, 0, 0);
                }
                // A sweep position that moves back and forth over the range
                int sweep;
                // sweep counts up to twice sweepRange and is reflected above sweepRange, so it
                // goes 0 up to sweepRange and back down again. For example, with sweepRange 480
                // and bonusElapsed 6000, 600 reflects to 360.
                if ((sweep = bonusElapsed / 10 % (sweepRange << 1)) > sweepRange) {
                    sweep = (sweepRange << 1) - sweep;
                }
                for (int n = 0; n < groupSize(31); n++) {
                    int id = n + groupStart[62];
                    // Objects whose coordinate lies strictly within halfWidth of the sweep get a
                    // short animation. halfWidth is sweepRange/48, so a range of 480 gives a
                    // window of plus or minus 10.
                    if (objectData[2 + id * 5 + 2] - halfWidth < sweep && objectData[2 + id * 5 + 2] + halfWidth > sweep) {
                        animateObject(id, 0, 200, false);
                    }
                }
            }
            return;
        }
        if (bonusElapsed > 0) {
            clearEffects();
        }
        // Outside the bonus level bonusElapsed is held at -1. The test above it clears effects
        // only once, right after the level is left.
        bonusElapsed = -1;
        bonusActive = false;
        if (flashing) {
            if (now - flashStart < flashDuration) {
                // The flash alternates every flashPeriod*2 ms between the mode's layer setting and
                // both layers shown. Once flashDuration has passed, both are restored by
                // stopFlash.
                if ((now - flashStart) / (flashPeriod << 1) % 2 == 0) {
                    if (flashMode == 0) {
                        setLayers(false, true);
                    } else if (flashMode == 1) {
                        setLayers(true, false);
                    } else if (flashMode == 2) {
                        setLayers(false, false);
                    } else {
                        setLayers(true, true);
                    }
                } else {
                    setLayers(true, true);
                }
            } else {
                stopFlash();
                if (demoMode) {
                    setLayers(false, true);
                }
            }
        }
        if (shakeTimer >= 0) {
            shakeTimer -= elapsed;
        }
        // shakeTimer is counted down only while it is non-negative. A shake ends when the timer
        // goes below zero, and -1 marks the idle state.
        if (shaking && shakeTimer < 0) {
            shaking = false;
            shakeTimer = -1;
        }
        if (shaking) {
            updateShake(elapsed);
        }
        if (now - bannerTime > 7500 && bannerTime != -1) {
            hideObject(84 + roundIndex);
            hideObject(125 + roundIndex);
            bannerTime = -1;
        }
        // Put the player back when it has left the playfield
        if (player[0] < -10000 || player[0] > 75536 || player[1] < -10000 || player[1] > 128784) {
            player[0] = 62208;
            player[1] = 105984;
            player[2] = 0;
            player[3] = 0;
            player[4] = 0;
            resetPlayer();
        }
        if (player[0] > 59392) {
            // Multiplying by 256 and then shifting right by 8 leaves the value unchanged, except
            // where the product overflows int.
            int playerY = player[1] * 256 >> 8;
            for (int n = 0; n < groupSize(24); n++) {
                int first = n + groupStart[48];
                int second = n + groupStart[50];
                int third = n + groupStart[52];
                // The object's centre plus or minus half the image size is shifted into the same
                // 1/256 units as playerY. Three staggered durations (101, 201, 401) make the three
                // layers react in sequence.
                if (objectData[2 + first * 5 + 2] - imageSize(objectData[97]) / 2 << 8 < playerY && objectData[2 + first * 5 + 2] + imageSize(objectData[97]) / 2 << 8 > playerY) {
                    animateObject(third, 24, 401, false);
                    animateObject(second, 24, 201, false);
                    animateObject(first, 24, 101, false);
                }
            }
        }
        if (player[0] < 6144) {
            int playerY = player[1] * 256 >> 8;
            for (int n = 0; n < groupSize(27); n++) {
                int first = n + groupStart[54];
                int second = n + groupStart[56];
                int third = n + groupStart[58];
                if (objectData[2 + first * 5 + 2] - imageSize(objectData[97]) / 2 << 8 < playerY && objectData[2 + first * 5 + 2] + imageSize(objectData[97]) / 2 << 8 > playerY) {
                    animateObject(third, 24, 401, false);
                    animateObject(second, 24, 201, false);
                    animateObject(first, 24, 101, false);
                }
            }
        }
        if (playerMoving) {
            if (moveMode == -1) {
                if (player[1] > moveEndY) {
                    // The upward slide moves by moveSpeed per 100 ms, scaled by the elapsed time,
                    // so the speed does not depend on frame rate. It stops once player[1] reaches
                    // moveEndY and then snaps exactly to the end point.
                    moveY -= (moveSpeed << 8 >> 8) * elapsed / 100;
                    player[1] = moveY;
                    player[3] = 0;
                    player[2] = 0;
                } else {
                    player[0] = moveEndX;
                    player[1] = moveEndY;
                    player[3] = 0;
                    player[2] = 0;
                    playerLocked = false;
                    playerMoving = false;
                    spawnEffect(0, moveEndX, moveEndY, 2500, 1, 101, false);
                }
            } else if (now - moveStartTime < 1000) {
                // Eased movement from the start to the end point within one second
                int progress = (now - moveStartTime << 8) / 1000;
                int offset = progress - 128;
                int sign;
                if (offset >= 0) {
                    sign = 1;
                } else {
                    sign = -1;
                }
                int size = magnitude(offset);
                // With size in 0..128 this gives 2*size - size*size/128: fast near the ends of
                // each half and flat at the middle. For example size 64 gives 128 - 32 = 96, and
                // size 128 gives 256 - 128 = 128, so the full ratio spans 0..256 without
                // overshoot.
                int eased = size - ((size * size >> 7) - size);
                int ratio = eased * sign;
                ratio += 128;
                // ratio is in 1/256 units, so the delta times ratio shifted right by 8 is the
                // fraction of the path covered. A large coordinate delta times 256 must stay
                // within int range.
                int x = ((moveEndX - moveStartX) * ratio >> 8) + moveStartX;
                int y = ((moveEndY - moveStartY) * ratio >> 8) + moveStartY;
                player[0] = x;
                player[1] = y;
                player[3] = 0;
                player[2] = 0;
            } else {
                player[0] = moveEndX;
                player[1] = moveEndY;
                player[3] = 0;
                player[2] = 0;
                playerLocked = false;
                playerMoving = false;
                spawnEffect(0, moveEndX, moveEndY, 2500, 1, 101, false);
            }
        }
        // A negative musicDelay plays the track for the current state once, then parks the delay
        // at -1. Every later frame then keeps reaching this branch while the delay stays negative.
        if (musicDelay < 0) {
            if (rouletteActive) {
                playMusic(rouletteMusic);
            } else if (bonusType != 1 && bonusType != 3) {
                if (bonusType == -1) {
                    playMusic(idleMusic);
                }
            } else {
                playMusic(bonusMusic);
            }
            musicDelay = -1;
        } else {
            musicDelay -= elapsed;
        }
        if (lightInterval <= 350 || lightIndex != 0) {
            if (bonusType == -1 && lightStep == 1 && countingUp) {
                if (now - countStart > 600) {
                    showCounter(countTarget);
                } else {
                    // The counter rolls up linearly to countTarget over 600 ms. For example, at
                    // 300 ms part is 128, so half of the target is shown.
                    int part = (now - countStart << 8) / 600;
                    showCounter(countTarget * part >> 8);
                }
            }
            int sinceStep;
            if ((sinceStep = now - lightTime) > lightInterval) {
                // The light index wraps within 0..3, so lightStep may be negative. lightTime keeps
                // the remainder so steps do not drift.
                lightIndex = lightIndex + lightStep & 3;
                lightTime = now - sinceStep % lightInterval;
                // Each step multiplies the interval by 300/256, about 1.17, so the lights slow
                // down. Once the interval exceeds 350 and the index is back at 0, the lights park
                // with a 50000 ms interval.
                lightInterval = lightInterval * 300 >> 8;
            }
            int light = 166;
            for (int n = 0; n < 4; n++) {
                if (lightIndex == n) {
                    showObject(light);
                } else {
                    hideObject(light);
                }
                light++;
            }
        } else {
            lightInterval = 50000;
            lightTime = now;
        }
        if (bonusType != -1) {
            if ((bonusTimeLeft -= elapsed) < 0) {
                stopSound();
                if (bonusType == 2) {
                    restoreActorValue(9, savedFirst);
                    restoreActorValue(10, savedSecond);
                    restoreActorValue(11, savedThird);
                }
                endBonus(false);
            } else if (bonusTimeLeft / 4000 % 2 == 0 && bonusTimeLeft > 11000) {
                int timeLeft = bonusTimeLeft;
                int title = bonusTitle;
                if (canShowMessage()) {
                    if (title > 0) {
                        String text = new StringBuffer()
                                .append(formatText(texts[114], new StringBuffer().append(timeLeft / 1000).toString(), 1)).append('\n')
                                .append(texts[title]).toString();
                        showMessage(text, 1000, -1, 0);
                    } else {
                        String text = formatText(texts[114], new StringBuffer().append(timeLeft / 1000).toString(), 1);
                        showMessage(text, 1000, -1, 0);
                    }
                }
            } else if (bonusTimeLeft <= 11000) {
                showTimer(bonusTimeLeft, 0);
            } else {
                showTimer(bonusTimeLeft, -1);
            }
        } else if (countdown != -1) {
            showCounter((countdown -= elapsed) / 1000);
            if (countdown < 0) {
                if (getActorProperty(9, 1) <= 0) {
                    moveActor(9, 2, 0, 500, 0);
                }
                if (getActorProperty(10, 1) <= 0) {
                    moveActor(10, 2, 0, 500, 0);
                }
                if (getActorProperty(11, 1) <= 0) {
                    moveActor(11, 2, 0, 500, 0);
                }
                countdownDone = 1;
                countdown = -1;
                if (!demoMode && canShowMessage()) {
                    String text = formatText(texts[103], new StringBuffer().append(goalCount).toString(), 1);
                    showMessage(text, 1850, 0, 0);
                }
            }
        }
        if (rouletteActive) {
            // The roulette advances one step every 100 ms
            while (now > rouletteTime + 100) {
                rouletteSteps++;
                rouletteTime += 100;
                if (canShowMessage()) {
                    showMessage(texts[146], 1850, 0, 0);
                }
                if (rouletteSteps <= rouletteSlots) {
                    spinRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots << 1) {
                    shuffleRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots * 3) {
                    spinRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots << 2) {
                    shuffleRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots * 5) {
                    spinRoulette();
                    continue;
                }
                if (rouletteSteps <= rouletteSlots * 6 - 1) {
                    shuffleRoulette();
                    continue;
                }
                int track = -1;
                int delay = 1000;
                for (int n = 0; n < groupSize(6); n++) {
                    // The winning entry is the group object whose flag equals 1 and which also
                    // appears in one of the roulette slots. Its offset from 114 becomes bonusType.
                    if (objectFlags[n + 114] == 1) {
                        for (int slot = 0; slot < rouletteSlots; slot++) {
                            if (rouletteEntries[slot] == n + 114) {
                                hideRoulette();
                                bonusType = n;
                                animateObject(n + 114, 0, 4194303, false);
                                animateObject(n + 131, 0, 4194303, false);
                                int index = 0;
                                for (int actor = 13; actor <= 16; actor++) {
                                    // The states of actors 13..16 fill savedStates[0..7], and
                                    // actor 4 fills entries 8 and 9. savedStates must therefore
                                    // hold at least 10 bytes.
                                    savedStates[index++] = (byte) getActorProperty(actor, 1);
                                    savedStates[index++] = (byte) getActorProperty(actor, 2);
                                    setActorState(actor, 0);
                                }
                                savedStates[8] = (byte) getActorProperty(4, 1);
                                savedStates[9] = (byte) getActorProperty(4, 2);
                                hideObject(20);
                                setActorState(4, 0);
                                if (bonusType == 2) {
                                    savedFirst = retireActor(9);
                                    savedSecond = retireActor(10);
                                    savedThird = retireActor(11);
                                    // phaseTable is indexed with 8 minus actor property 3. That
                                    // property must stay within 0..8 for the index to stay in
                                    // bounds.
                                    setActorAnimation(20, phaseTable[8 - getActorProperty(9, 3)], 4, 1000, 1);
                                    setActorAnimation(21, phaseTable[8 - getActorProperty(11, 3)], 4, 1000, 1);
                                    setActorAnimation(22, phaseTable[8 - getActorProperty(10, 3)], 4, 1000, 1);
                                    bonusTimeLeft = 80012;
                                    bonusTimeTotal = 80012;
                                    bonusTimeMark = 70999;
                                    track = 31;
                                    bonusTitle = 90;
                                } else if (bonusType == 0) {
                                    setActorState(20, 0);
                                    setActorState(21, 0);
                                    setActorState(22, 0);
                                    startObjectAnimation(13, 6, 4194303, true);
                                    startObjectAnimation(14, 7, 4194303, true);
                                    bonusCounter = 0;
                                    bonusTimeLeft = 102551;
                                    bonusTimeTotal = 102551;
                                    bonusTimeMark = 90999;
                                    track = 32;
                                    bonusTitle = 89;
                                } else if (bonusType == 4) {
                                    setActorState(20, 0);
                                    setActorState(21, 0);
                                    setActorState(22, 0);
                                    animateObject(20, 6, 4194303, true);
                                    animateObject(19, 7, 4194303, true);
                                    bonusTimeLeft = 80012;
                                    bonusTimeTotal = 80012;
                                    bonusTimeMark = 70999;
                                    track = 34;
                                    bonusTitle = 91;
                                } else if (bonusType == 3) {
                                    bonusTimeLeft = 102551;
                                    bonusTimeTotal = 102551;
                                    bonusTimeMark = 90999;
                                    moveActor(17, 8, 1, 4194303, 0);
                                    moveActor(18, 11, -1, 4194303, 0);
                                    moveActor(15, 10, -1, 4194303, 0);
                                    moveActor(16, 10, -1, 4194303, 0);
                                    track = 30;
                                    bonusTitle = 93;
                                } else if (bonusType == 1) {
                                    bonusTarget = -1;
                                    bonusProgress = 0;
                                    setupChase();
                                    bonusTimeLeft = 57473;
                                    bonusTimeTotal = 57473;
                                    bonusTimeMark = 50999;
                                    track = 33;
                                    bonusTitle = 92;
                                }
                                if (bonusTitle != -1) {
                                    String text = new StringBuffer().append(texts[147]).append('\n').append(texts[bonusTitle])
                                            .toString();
                                    delay += showMessage(text, 1850, -1, 0);
                                    // The title message delays the bonus start, so the same delay
                                    // is added to the remaining time, the mark and the total to
                                    // keep them consistent.
                                    bonusTimeLeft += delay;
                                    bonusTimeMark += delay;
                                    bonusTimeTotal += delay;
                                    startFlash(now, delay, 125, 2);
                                }
                                rouletteActive = false;
                                if (!demoMode && track != -1) {
                                    stopSound();
                                    playTrack(track, 500, 0);
                                }
                                break;
                            }
                        }
                    }
                }
                // The roulette ends and the effect is spawned even when no slot matched. In that
                // case bonusType stays unchanged and delay stays 1000.
                rouletteActive = false;
                spawnEffect(0, 23680, 37248, 2500, 0, delay, false);
            }
        }
        if (rising) {
            // The rise advances 8 units per ms and is capped at 8400, which it reaches after about
            // 1050 ms.
            if ((riseHeight += elapsed << 3) > 8400) {
                riseHeight = 8400;
            }
            activateActor(10);
            setActorPosition(10, 0, riseHeight);
        } else {
            resetRise();
        }
        int baseY = layerOffsets[21];
        // Shifting left by 16 and then dividing by 256 nets a shift of 8, converting the object
        // coordinate minus 10 into 1/256 units relative to layer 21.
        int exitY = ((objectData[54] - 10) << 8 << 8) / 256 + baseY;
        // Only a player on the right side that is falling or at rest is caught. After that,
        // exitState 1 pins the player to exitY with zero velocity on every frame.
        if (exitState == 0 && player[0] > 59392 && player[1] > exitY && player[3] >= 0) {
            exitState = 1;
            player[2] = 0;
            player[3] = 0;
        }
        if (exitState == 1) {
            player[1] = exitY;
            player[2] = 0;
            player[3] = 0;
        }
    }

    /**
     * Returns -1 when the actor has flag 2 set, otherwise its current value. The actor's state is
     * cleared either way, so the value has to be read first.
     */
    private static int retireActor(int actor) {
        int value;
        if (hasActorFlag(actor, 2)) {
            value = -1;
        } else {
            value = getActorValue(actor);
        }
        setActorState(actor, 0);
        return value;
    }
}
