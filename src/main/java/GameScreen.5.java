import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static int state;
    public static int[] frameBuffer;
    public static TriangleStripArray stripArray;
    public static VertexArray vertexArray;
    public static int timer;
    public static int brakeIndex;
    public static int levelIndex2;
    public static short[] levelData;
    public static int cameraX2;
    public static GameScreen instance;
    public static boolean bonusActive;
    public static boolean reversing;
    public static int playerIndex2;
    public static int altIndex;
    public static boolean braking;
    public static boolean finishing;
    public static boolean finished;
    public static int countdown;
    public static final int[] playerState;
    public static int lastSpeed;
    public static int speedIndex;
    public static int[] steerAngles;
    public static int[] slipTable;
    public static int[] cornerIds;
    public static int[] accelTable;
    public static int comboCount;
    public static int fuel;
    public static int driftOffset;
    public static boolean replaying;
    public static int stepX;
    public static int stepZ;
    public static int segmentIndex;
    public static int stepHeading;
    public static int lastSegmentSteer;
    public static int distance;
    public static int baseSegment;
    public static int savedSpeed;
    public static int segmentLength;
    public static int[] clipTable;
    public static int renderMode;
    public static int throttle;
    public static int[] sfxIds;
    public static int slideTime;
    public static int gaugeMax;
    public static int brakeForce;
    public static int gaugeValue;
    public static int[] layoutIndices;
    public static int dragLinear;
    public static int dragQuad;
    public static int offsetStart;
    public static int offsetEnd;
    public static int boostStrength;
    public static int steerScale;
    public static int engineForce;
    public static int accelX;
    public static int accelY;
    public static int gravity;
    public static int gravityScaled;
    public static int drag;
    public static int frictionScale;
    public static long worldX;
    public static long worldZ;
    public static long lastTickTime;
    public static long lastFrameTime;
    public static int heading;
    public static int sampleCount;
    public static int steerOffset;
    public static long engineDrive;
    public static long brakeDrive;
    public static int sideSlip;
    public static int[] speedLut;
    public static int lastTurn;
    public static int turnDirection;
    public static int cosValue;
    public static int cosCache;
    public static int[] trackData;
    public static int dataBase;
    public static boolean wrapped;
    public static int clipLevel;
    public static int cameraMode;
    public static int cameraZoom;


    // Angles are fixed point with 262144 units per full turn.
    private static void updatePhysics(long elapsed, long inputMask, boolean updateSteer) {
        // Saved so a turn too far from the track heading can be undone below.
        int startHeading = playerState[6];
        // Speed must stay below frictionScale so that length * speed / frictionScale, which
        // indexes sfxIds and accelTable, stays below the table length.
        if (playerState[4] >= frictionScale) {
            playerState[4] = frictionScale - 1;
        }
        boolean turning = false;
        if ((inputMask & 131136L) != 0L || (inputMask & 65552L) != 0L) {
            turning = true;
        }
        // Sliding needs steering input at speed 227 or more for longer than gaugeMax ms. The check
        // uses slideTime from before this tick is added.
        if (turning && playerState[4] >= 227) {
            if (slideTime > gaugeMax) {
                turning = true;
            } else {
                turning = false;
            }
            slideTime = (int)(slideTime + elapsed);
        } else {
            slideTime = 0;
            turning = false;
        }
        if (playerState[4] < 0) {
            playerState[4] = 0;
        }
        // comboCount is the drive pedal: positive drives, negative brakes. A positive value drops
        // to 0 first, then falls by 10 per tick while above -256.
        if ((inputMask & 525184L) != 0L) {
            if (comboCount > 0) {
                comboCount = 0;
            } else if (comboCount > -256) {
                comboCount -= 10;
            }
        } else if (!turning && (timer == 0 || comboCount < 0) && comboCount + 10 < 256) {
            comboCount += 10;
        }
        // While sliding, drive goes negative but no lower than the sfxIds entry for this speed
        // scaled by brakeForce/256.
        if (turning && (timer == 0 || comboCount > 0)) {
            int maxBrake = brakeForce * sfxIds[sfxIds.length * playerState[4] / frictionScale] >> 8;
            if (comboCount > 0) {
                comboCount = 0;
            }
            comboCount -= 10;
            if (comboCount < -maxBrake) {
                comboCount = -maxBrake;
            }
        }
        // |fuel| is at most 256, so steerMag is 0..16. slipTable and cornerIds need 17 entries.
        int steerMag = fuel >> 4;
        if (steerMag < 0) {
            steerMag = -steerMag;
        }
        int gripFactor = accelTable[accelTable.length * playerState[4] / frictionScale];
        int slipMax = slipTable[steerMag];
        // Steering moves fuel by delta, twice over while fuel is still on the other side, so
        // reversing steer recovers faster. The result is clamped to ±256.
        if ((inputMask & 131136L) != 0L) {
            int delta = slipMax * gripFactor * (int)elapsed / 40 >> 8;
            fuel += delta;
            if (fuel < 0) {
                fuel += delta;
            }
            if (fuel > 256) {
                fuel = 256;
            }
        } else if ((inputMask & 65552L) != 0L) {
            int delta = slipMax * gripFactor * (int)elapsed / 40 >> 8;
            fuel -= delta;
            if (fuel > 0) {
                fuel -= delta;
            }
            if (fuel < -256) {
                fuel = -256;
            }
        } else if (fuel > 0) {
            int delta = cornerIds[steerMag] * (int)elapsed / 40;
            fuel -= delta;
            if (fuel < 0) {
                fuel = 0;
            }
        } else if (fuel < 0) {
            int delta = cornerIds[steerMag] * (int)elapsed / 40;
            fuel += delta;
            if (fuel > 0) {
                fuel = 0;
            }
        }
        if (comboCount > 0) {
            engineDrive = comboCount;
        } else {
            engineDrive = 0;
        }
        if (comboCount < 0) {
            brakeDrive = 256 * -comboCount << 9;
        } else {
            brakeDrive = 0;
        }
        // After the finish, neither drive nor brake acts.
        if (finishing && finished) {
            engineDrive = 0;
            brakeDrive = 0;
        }
        steerOffset = fuel * steerScale >> 8;
        worldX = playerState[0] << 9;
        worldZ = playerState[2] << 9;
        heading = playerState[6];
        // Velocity is rebuilt from speed and heading only when speed changed outside this method
        // since the last tick. Otherwise the integrated velocity carries on.
        if (lastSpeed != playerState[4]) {
            long v = (playerState[4] * 25) << 9;
            computeTrig(playerState[6]);
            lastTickTime = cosCache * v >> 16;
            lastFrameTime = cosValue * v >> 16;
        }
        if (bonusActive) {
            comboCount = 0;
        }
        if (reversing) {
            comboCount = -256;
        }
        boolean rear = false;
        computeTrig(heading);
        // Keep the heading's trig values; the steering offset overwrites them below.
        int headingCosCache = cosCache;
        int headingCosValue = cosValue;
        // Rotates world velocity into the car frame: fwdDot runs along the heading and latDot
        // across it.
        long fwdX = headingCosCache * lastTickTime + headingCosValue * lastFrameTime;
        long fwdZ = -(long) headingCosCache * lastFrameTime + headingCosValue * lastTickTime;
        int fwdDot = (int)(fwdX >> 16);
        int latDot = (int)(fwdZ >> 16);
        // Moving backward switches to a fixed reverse drive and flags the tick, so that leftover
        // speed under 60000 is snapped to 0 below.
        if (fwdDot < 0) {
            engineDrive = drag * 255 >> 6;
            brakeDrive = 0;
            rear = true;
        }
        if (fwdDot == 0) {
            brakeDrive = 0;
        }
        int cell = (int)(lastTickTime >> 8);
        int col = (int)(lastFrameTime >> 8);
        // Components are shifted down by 8 first so their squares fit in an int.
        speedIndex = intSqrt(cell * cell + col * col) >> 1;
        long drivePress = (engineDrive * speedLut[speedIndex / 2 >> 8]) << 9;
        long brakeTerm = drivePress - brakeDrive * 200;
        long forceTerm = (long) sampleCount * engineForce * 6434 >> 13;
        int slidePerpA = 0;
        if (fwdDot == 0) {
            sideSlip = 0;
        } else {
            slidePerpA = ResourceLoader.multiplyShift(forceTerm, fwdX);
            sideSlip = ResourceLoader.multiplyShift(fwdZ, fwdX);
        }
        int slideR = sideSlip + slidePerpA - steerOffset;
        int slideRR = sideSlip - (slidePerpA >> 1);
        int dt = gravity * 98 / 20;
        if (timer != 0) {
            timer--;
        }
        // Tyre force grows with slip and forward speed and is clamped to ±boostStrength. Going
        // past twice the clamp sets timer to 12 ticks, which holds back the drive ramp while
        // comboCount is not negative.
        long v2 = (int)((long)(slideR) * offsetEnd * fwdDot * 6434 >> 31);
        if (v2 > boostStrength << 1 || v2 < -(boostStrength << 1)) {
            timer = 12;
        }
        if (v2 > boostStrength) {
            v2 = boostStrength;
        } else if (v2 < -boostStrength) {
            v2 = -boostStrength;
        }
        v2 = v2 * dt;
        long v3 = (int)((long)(slideRR) * offsetStart * fwdDot * 6434 >> 31);
        if (v3 > boostStrength << 1 || v3 < -(boostStrength << 1)) {
            timer = 12;
        }
        if (v3 > boostStrength) {
            v3 = boostStrength;
        } else if (v3 < -boostStrength) {
            v3 = -boostStrength;
        }
        v3 = v3 * dt;
        long dragLon = -(
            (dragLinear * fwdDot >> 0)
            + ((dragQuad * fwdDot >> 4) * ((fwdDot < 0) ? -(long) fwdDot : (long) fwdDot) >> 17));
        long dragLat = -(
            (dragLinear * latDot >> 0)
            + ((dragQuad * latDot >> 4) * ((latDot < 0) ? -(long) latDot : (long) latDot) >> 17));
        computeTrig(steerOffset);
        long rearX = brakeTerm + dragLon;
        long rearZ = (v2 * cosValue >> 16) + v3 + dragLat;
        long steerVal = accelX * v2 - accelY * v3 >> 0x11;
        long accelerationX = rearX / gravity;
        long accelerationZ = rearZ / gravity;
        int angAccel = (int)(((steerVal << 18) / gravityScaled << 10) / 6434);
        int angleDiff = angAccel - sampleCount;
        long deltaVX = headingCosValue * accelerationZ + headingCosCache * accelerationX >> 16;
        long deltaVZ = -(long) headingCosCache * accelerationZ + headingCosValue * accelerationX >> 16;
        // Euler step with elapsed in milliseconds, hence the /1000.
        lastTickTime += (elapsed * deltaVX) / 1000;
        lastFrameTime += (elapsed * deltaVZ) / 1000;
        if (rear) {
            long av = (lastTickTime < 0) ? -lastTickTime : lastTickTime;
            if (av < 60000) {
                lastTickTime = 0;
            }
            av = (lastFrameTime < 0) ? -lastFrameTime : lastFrameTime;
            if (av < 60000) {
                lastFrameTime = 0;
            }
        }
        worldX += (elapsed * lastTickTime) / 1000;
        worldZ += (elapsed * lastFrameTime) / 1000;
        sampleCount = (int)(sampleCount + (elapsed * angleDiff) / 1000);
        heading = (int)(heading + (elapsed * sampleCount) / 1000);
        // World coordinates carry 9 extra fraction bits, which this shift drops.
        playerState[0] = (int)(worldX >> 9);
        playerState[2] = (int)(worldZ >> 9);
        playerState[4] = speedIndex / 25;
        lastSpeed = playerState[4];
        int heading2 = heading;
        while (heading2 < 0) {
            heading2 += 262144;
        }
        while (heading2 > 262144) {
            heading2 -= 262144;
        }
        playerState[6] = heading2;
        // Track records are 12 ints long, kept in a ring of 131376 entries.
        int x = playerState[3] + 4;
        // Once the ring has wrapped, an index below dataBase is moved up by one ring length before
        // dataBase is subtracted to address trackData.
        if (wrapped && x < dataBase) {
            x += 131376;
        }
        // Track headings are stored divided by 8, so <<3 restores the 262144-per-turn scale. The
        // difference is then folded to its absolute size within half a turn.
        int v4 = (trackData[x - dataBase] << 3) - playerState[6];
        if (v4 < 0) {
            v4 += 262144;
        }
        if (v4 > 131072) {
            v4 -= 262144;
        }
        if (v4 < 0) {
            v4 = -v4;
        }
        int v5 = (v4 < 0) ? -v4 : v4;
        // Converts to whole degrees, e.g. 32768 (an eighth of a turn) gives 45.
        int deltaAngle = 360 * v5 >> 18;
        // More than 55 degrees off the track heading, further rotation the same way is undone by
        // restoring the heading from the start of this call. turnDirection latches the side on
        // which the limit was first crossed, so rotating back toward the track is still allowed.
        if (deltaAngle >= 55 && sampleCount * turnDirection >= 0) {
            playerState[6] = startHeading;
            if (lastTurn < 55 && sampleCount != 0) {
                turnDirection = (sampleCount > 0) ? 1 : -1;
            }
        } else if (deltaAngle < 55) {
            turnDirection = 0;
        }
        lastTurn = deltaAngle;
        if (replaying) {
            playerState[4] = savedSpeed;
            int delta = (int)elapsed;
            int oldIdx = segmentIndex;
            // Advances segmentIndex until distance plus this tick's elapsed time falls inside the
            // current segment. delta then becomes the offset into that segment.
            for (; distance + delta >= (segmentIndex + 1) * segmentLength; segmentIndex++) {
            }
            delta = distance + delta - segmentIndex * segmentLength;
            int i1 = (baseSegment + segmentIndex) * 12;
            int i2 = (baseSegment + segmentIndex + 1) * 12;
            for (; i1 >= 131376; i1 -= 131376) {
            }
            for (; i2 >= 131376; i2 -= 131376) {
            }
            if (segmentIndex != oldIdx) {
                int x2 = (i2 + 2);
                if (wrapped && x2 < dataBase) {
                    x2 += 131376;
                }
                int x3 = (i1 + 2);
                if (wrapped && x3 < dataBase) {
                    x3 += 131376;
                }
                stepZ = (trackData[x2 - dataBase] - trackData[x3 - dataBase]) << 4;
                int x4 = (i2 + 0);
                if (wrapped && x4 < dataBase) {
                    x4 += 131376;
                }
                int x5 = (i1 + 0);
                if (wrapped && x5 < dataBase) {
                    x5 += 131376;
                }
                stepX = (trackData[x4 - dataBase] - trackData[x5 - dataBase]) << 4;
                int x6 = (i2 + 4);
                if (wrapped && x6 < dataBase) {
                    x6 += 131376;
                }
                int x7 = (i1 + 4);
                if (wrapped && x7 < dataBase) {
                    x7 += 131376;
                }
                // The heading step is wrapped so a change of a quarter turn or more is taken the
                // other way round, e.g. 259000 becomes -3144.
                stepHeading = (trackData[x6 - dataBase] << 3) - (trackData[x7 - dataBase] << 3);
                if (stepHeading >= 65536) {
                    stepHeading -= 262144;
                }
                if (stepHeading <= -65536) {
                    stepHeading += 262144;
                }
            }
            int x8 = (i1 + 0);
            if (wrapped && x8 < dataBase) {
                x8 += 131376;
            }
            playerState[0] = (trackData[x8 - dataBase] << 4) + stepX * delta / segmentLength;
            int x9 = (i1 + 2);
            if (wrapped && x9 < dataBase) {
                x9 += 131376;
            }
            playerState[2] = (trackData[x9 - dataBase] << 4) + stepZ * delta / segmentLength;
            int x10 = (i1 + 4);
            if (wrapped && x10 < dataBase) {
                x10 += 131376;
            }
            // Record positions are stored shifted right by 4 and headings by 3. The mask keeps the
            // heading in 0..262143.
            playerState[6] = (((trackData[x10 - dataBase] << 3) + stepHeading * delta / segmentLength) & 0x3FFFF);
            distance = (int)(distance + elapsed);
            // Replay ends once countdown reaches 0 and leaves control at full drive.
            if (countdown <= 0) {
                replaying = false;
                comboCount = 256;
            }
        }
        // Steps to the next 12-int record, wrapping the ring, while computeEdgeSpan is below -512.
        // playerState[5] counts the records passed.
        while (computeEdgeSpan(playerState[0], playerState[2], playerState[3]) < -512) {
            playerState[3] += 12;
            if (playerState[3] >= 131376) {
                playerState[3] -= 131376;
            }
            playerState[5]++;
        }
        int roadEdgeDistance = clipLevel;
        if (roadEdgeDistance < 0) {
            roadEdgeDistance = -roadEdgeDistance;
        }
        roadEdgeDistance >>= 1;
        throttle = 0;
        // Half of |clipLevel| above 512 gives 1, and above 612 gives 2. Flag bit 1 on the positive
        // side or bit 2 on the negative side adds 2.
        if (roadEdgeDistance > 612) {
            throttle = 2;
        } else if (roadEdgeDistance > 512) {
            throttle = 1;
        }
        if (throttle != 0) {
            if (clipLevel > 0) {
                int x11 = (playerState[3] + 9);
                if (wrapped && x11 < dataBase) {
                    x11 += 131376;
                }
                if ((trackData[x11 - dataBase] & 1) != 0) {
                    throttle += 2;
                }
            }
            if (clipLevel < 0) {
                int x12 = (playerState[3] + 9);
                if (wrapped && x12 < dataBase) {
                    x12 += 131376;
                }
                if ((trackData[x12 - dataBase] & 2) != 0) {
                    throttle += 2;
                }
            }
        }
        if (throttle != 0) {
            if (!reversing) {
                cameraX2 = (int)(cameraX2 + elapsed);
            }
            int baseClip = clipTable[layoutIndices[10] + 7];
            // Falls linearly from baseClip toward 0 as cameraX2 approaches the level's limit, e.g.
            // baseClip 100 at half the limit gives 50.
            clipTable[layoutIndices[9] + 7] = baseClip - baseClip * cameraX2 / levelData[levelIndex2 * 10 + 9];
            if (speedIndex > 512) {
                instance.vibrate(500L);
            }
        }
        if (updateSteer) {
            int slip = sideSlip;
            if (slip < -32768) {
                // Folds sideSlip into ±32768 before a quarter of it lags the steering target.
                slip = -65536 - slip;
            }
            if (slip > 32768) {
                slip = 65536 - slip;
            }
            v4 = playerState[6] - driftOffset;
            if (!replaying) {
                v4 -= slip >> 2;
            }
            if (v4 >= 131072) {
                v4 -= 262144;
            }
            if (v4 <= -131072) {
                v4 += 262144;
            }
            int v6 = 640;
            if (playerState[7] == 5) {
                v6 = 80;
            }
            if (v4 != 0) {
                // Adds a cubic term, (v4³>>21) * v6 >> 8, so large errors grow faster. v6 drops to
                // 80 when playerState[7] is 5.
                int v7 = v4 * v4 >> 10;
                v4 += (v7 * v4 >> 11) * v6 >> 8;
            }
            // Low-pass filter that keeps three quarters of the old value and takes one quarter of
            // the new.
            gaugeValue = gaugeValue * 3 + v4 >> 2;
            int steerIndex = 0;
            int bestDelta = Integer.MAX_VALUE;
            // Stops at the first angle that is no closer than the previous one.
            for (int i = 0; i < 11; i++) {
                // steerAngles holds degrees, and *65536*4/360 converts them to angle units, e.g.
                // 10 gives 7281. The early stop finds the nearest entry only when the 11 entries
                // are sorted.
                int v11 = (steerAngles[i] * 65536 * 4 / 360) - gaugeValue;
                if (v11 < 0) {
                    v11 = -v11;
                }
                if (v11 >= bestDelta) {
                    break;
                }
                bestDelta = v11;
                steerIndex = i;
            }
            braking = false;
            // 1820 units is about 2.5 degrees.
            if ((gaugeValue < 0 ? -gaugeValue : gaugeValue) > 1820) {
                braking = true;
            }
            if (replaying) {
                // In replay the index moves at most one step per tick.
                if (steerIndex < lastSegmentSteer) {
                    lastSegmentSteer--;
                }
                if (steerIndex > lastSegmentSteer) {
                    lastSegmentSteer++;
                }
                steerIndex = lastSegmentSteer;
            }
            // At a speedIndex of 1137 or less, the middle index 5 is used.
            if (speedIndex * 9 >> 10 < 10) {
                steerIndex = 5;
            }
            clipTable[playerIndex2 + 9] = steerIndex + 0;
            if (altIndex != -1) {
                clipTable[altIndex + 9] = steerIndex + 0;
                clipTable[altIndex + 4] = (comboCount < 0 && !replaying) ? 1 : 0;
            }
        }
        playerState[1] = computeGroundHeight(playerState[0], playerState[2], playerState[3]);
        playerState[8] = cameraZoom;
        renderMode = cameraMode;
        int gaugeVisual = 0;
        // Beyond ±1737 the car is shifted by the excess plus 16. Its heading is pulled halfway
        // toward the track heading, with the turn capped at a quarter, and speed above 45 loses a
        // quarter of the excess, e.g. 85 becomes 75.
        if (clipLevel < -1737) {
            gaugeVisual = clipLevel + 1737 - 16;
        } else if (clipLevel > 1737) {
            gaugeVisual = clipLevel - 1737 + 16;
        }
        if (gaugeVisual != 0 && playerState[4] > 0) {
            int x13 = playerState[3] + 4;
            if (wrapped && x13 < dataBase) {
                x13 += 131376;
            }
            computeTrig((trackData[x13 - dataBase] & 0xFFFF) << 3);
            playerState[0] += gaugeVisual * cosValue >> 16;
            playerState[2] -= gaugeVisual * cosCache >> 16;
            v4 = playerState[6];
            if (v4 > 131072) {
                v4 -= 262144;
            }
            int x14 = playerState[3] + 4;
            if (wrapped && x14 < dataBase) {
                x14 += 131376;
            }
            int v8 = (trackData[x14 - dataBase] & 0xFFFF) << 3;
            if (v8 > 131072) {
                v8 -= 262144;
            }
            int v9 = v4 - v8;
            if (v9 < -131072) {
                v9 += 262144;
            } else if (v9 > 131072) {
                v9 -= 262144;
            }
            int v10 = -(v9 >> 1);
            if (v10 < -65536) {
                v10 = -65536;
            } else if (v10 > 65536) {
                v10 = 65536;
            }
            playerState[6] = (playerState[6] + v10 & 0x3FFFF);
            int v11 = playerState[4] - 45;
            if (v11 > 0) {
                playerState[4] -= v11 >> 2;
            }
        }
    }


}
