import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
		implements PlayerListener, Runnable, CommandListener {
	public static int gameState;
	public static int nextState;
	public static int[] settings;
	public static Texture2D mainTexture;
	public static Graphics3D graphics3D;
	public static Camera camera;
	public Appearance appearance;
	public static VertexArray vertexArray;
	public static VertexArray colorArray;
	public VertexBuffer vertexBuffer;
	public Node[] nodes;
	public static PolygonMode polygonMode;
	public static int effectTimer;
	public static int playerIndex;
	public static int brakeIndex;
	public static int[] checkpoints;
	public static int crashTimer;
	public static boolean blinking;
	public static boolean needsRedraw;
	public static boolean useDefaultUnits;
	public static boolean newBestFlag;
	public static final int[] levelCounts;
	public static int menuIndex;
	public static int currentPage;
	public static int levelIndex2;
	public static short[] levelData;
	public static short[] bestValues;
	public static boolean[] unlocked;
	public static int ammo2;
	public static int energy2;
	public static int mode;
	public static boolean canContinue;
	public static boolean musicOn;
	public static boolean hasExtraLevels;
	public static int pendingIndex;
	public static int endValue;
	public static int scrollX;
	public static int direction;
	public static int cameraX2;
	public static GameScreen instance;
	public static boolean gameOver;
	public static boolean bonusActive;
	public static int cameraY2;
	public static boolean reversing;
	public static int playerIndex2;
	public static int gearIndex;
	public static int focusIndex;
	public static int cursorIndex;
	public static int gear;
	public static int flashState;
	public static int hitCount;
	public static int[] carSpecs;
	public static int[] bumpTable;
	public static boolean braking;
	public static int angle;
	public static int digitA;
	public static int digitB;
	public static int ammo;
	public static int digitD;
	public static int energy;
	public static boolean ended;
	public static int bonusTimer;
	public static int bonusIndexP;
	public static int bonusIndexQ;
	public static int bonusIndexR;
	public static boolean finishing;
	public static boolean finished;
	public static int itemX;
	public static int itemY;
	public static int countdown;
	public static boolean hasItems;
	public static final int[] playerState;
	public static int speed;
	public static int focusX;
	public static int heightOffset;
	public static int curveValue;
	public static int driftOffset;
	public static int clipStart;
	public static int clipLimit;
	public static boolean effectDisabled;
	public static int bonusTime;
	public static final byte[] decodeBuffer;
	public static int bitOffset;
	public static int blinkTimer;
	public static int pauseTimer;
	public static long lastTick;
	public static long elapsedMillis;
	public static int prevSample;
	public static int audioState;
	public static int prevPhase;
	public static int nextPhase;
	public static int endPos;
	public static int dataLength;
	public static int offsetX;
	public static int offsetY;
	public static int offsetZ;
	public static int[] introFrames;
	public static int[] objectTable;
	public static int[] activeTable;
	public static int firstValue;
	public static int cachedValue;
	public static int dialogFrame;
	public static byte[] mapData;
	public static byte[] deltaTable;
	public static int hoodWidth;
	public static int hoodHeight;
	public static int camOffsetX;
	public static int camOffsetY;
	public static int boxLeft;
	public static int boxRight;
	public static int boxTop;
	public static int hitRadius;
	public static int[] animFrames;
	public static int groundLevel;
	public static int throttle;
	public static int[] dialogNodes;
	public static int currentLap;
	public static int[] layoutIndices;
	public static int carPosition;
	public static int cameraPosition;
	public static int cameraX;
	public static int cameraZ;
	public static int cameraY;
	public static int timer;
	public static int cosValue;
	public static int cosCache;
	public static boolean dirty;
	public static boolean cameraLocked;
	public static int carOffsetX;
	public static int carOffsetY;
	public static int lastZ;
	public boolean dirty2;
	public int keyFlags;

	/**
	 * Per-frame update, with elapsedMs the time since the last call. The large block runs only
	 * when the low 12 bits of frame are zero. Everything after the switch runs on every call
	 * unless that block restarts the level and returns.
	 */
	private void tick(long elapsedMs, int frame, long factor, long diff) {
		int[] o = objectTable;

		switch (frame & 4095) {
			case 0:
				if (audioState == 1 && lastTick == -1L) {
					lastTick = 0L;
					elapsedMillis = 0L;
				}
				if (dialogNodes == null) {
					addObject(223, 2, 0, 1073742080);
					dialogNodes = buildFrames(o, 218);
					dialogFrame = 0;
					applyOpts(o, false, false);
				}
				driftOffset = playerState[6];
				clearScreenRegions(elapsedMs / 2L, factor, false);
				// The two halves always add up to elapsedMs, so no time is lost to rounding. For
				// example, 33 ms is split into 16 and 17.
				clearScreenRegions(elapsedMs - elapsedMs / 2L, factor, true);

				// The shift right then left drops the low 10 bits of speed*9. For example, speed
				// 1000 gives 9000, which becomes 8 and then 8192.
				int newRpm = ((speed * 9 >> 10) << 10) * (boxRight - boxLeft) / 150;
				newRpm = newRpm / 360 + (boxLeft << 10) / 360;
				newRpm <<= 8;

				// The clamp uses the same scale as newRpm, which is a value shifted left by 10,
				// divided by 360, then shifted left by 8.
				if (newRpm > (boxTop << 18) / 360) {
					newRpm = (boxTop << 18) / 360;
				}

				updateAngle(newRpm);
				// updateAngle must run first because it sets cosValue and cosCache. The right
				// shift by 16 treats them as 16.16 fixed point.
				hoodWidth = -(cosValue * hitRadius >> 16);
				hoodHeight = -(cosCache * hitRadius >> 16);

				if (mode == 0) {
					// This guard stops a division by zero before any distance has been sampled.
					int average = direction > 0 ? (scrollX / direction) : 0;
					newRpm = (average << 10) * (boxRight - boxLeft) / 150;
					newRpm = newRpm / 360 + (boxLeft << 10) / 360;
					newRpm <<= 8;
					updateAngle(newRpm);
					camOffsetX = -(cosValue * hitRadius >> 16);
					camOffsetY = -(cosCache * hitRadius >> 16);
				}

				if (((levelData[levelIndex2 * 10 + 0] & 8) != 0) && cameraX2 > levelData[levelIndex2 * 10 + 9]) {
					if (!bonusActive) {
						bonusActive = true;
						// This is set once per run and then counts down in ms. When it drops below
						// zero, the level is restarted further down.
						cameraY2 = 3000;
					}
				}

				blinking = ((levelData[levelIndex2 * 10 + 0] & 8) != 0) && throttle != 0 && !reversing;

				if (bonusActive) {
					cameraY2 = (int) (cameraY2 - elapsedMs);
					// Bit 512 of the countdown toggles the blink about every 512 ms.
					blinking = (cameraY2 & 512) != 0;
					playerState[4] -= 3;
				}
				if (blinking) {
					o[layoutIndices[9] + 4] = 1;
					o[layoutIndices[10] + 4] = 3;
					o[layoutIndices[11] + 4] = 3;
					o[brakeIndex + 4] = 1;
				} else {
					o[layoutIndices[9] + 4] = 0;
					o[layoutIndices[10] + 4] = 0;
					o[layoutIndices[11] + 4] = 0;
					o[brakeIndex + 4] = 0;
				}

				int checkpointIndex = 0;

				while (checkpointIndex < checkpoints.length) {
					if (carPosition >= checkpoints[checkpointIndex]
							&& carPosition < checkpoints[checkpointIndex] + 120) {
						crashTimer = 3000;
					}
					checkpointIndex++;
				}

				if (crashTimer > 0) {
					o[playerIndex + 4] = 1;
					crashTimer = (int) (crashTimer - elapsedMs);
				} else {
					o[playerIndex + 4] = 0;
				}

				if (hasItems) {
					// This is true only when countdown is exactly 36, so the label is set once.
					if (countdown < 37 && countdown + 1 >= 37 && countdown > 0) {
						setText(o, itemX, instance.getLabel(306), -1);
					}
					if (countdown >= 0) {
						o[itemY + 7] = o[itemX + 7] + 10;
						o[itemY + 7 + 10] = o[itemY + 7] + 1;
						o[itemY + 7 + 20] = o[itemY + 7] + 3;
						// The three records are centred on a 320 pixel width. The second and third
						// are placed 1 and 2 pixels further left.
						o[itemY + 1] = 320 - o[itemY + 7] >> 1;
						o[itemY + 10 + 1] = (320 - o[itemY + 7] >> 1) - 1;
						o[20 + itemY + 1] = (320 - o[itemY + 7] >> 1) - 2;
						countdown -= 1;
					} else {
						o[4 + itemY + 0] = 0;
						o[4 + itemY + 10] = 0;
						o[4 + itemY + 20] = 0;
						o[4 + itemX] = 0;
						if (finishing) {
							finished = false;
						}
					}
				}
				timer = playerState[6];
				cameraY = groundLevel - heightOffset;
				computeCameraTrig();
				setCameraPose(playerState[0], playerState[8], playerState[2], curveValue, focusX);

				o[4 + playerIndex2] = 1;
				int i = 0;
				while (true) {
					rotatePoint(cameraX, cameraZ, carPosition);
					if (lastZ >= -512) {
						break;
					}
					carPosition += 12;
					buildSegment(cameraPosition, 0);
					cameraPosition += 12;
					// The two positions wrap separately on a loop of 131376 units. Both advance by
					// 12 per step.
					if (carPosition >= 131376) {
						carPosition -= 131376;
					}
					if (cameraPosition >= 131376) {
						cameraPosition -= 131376;
					}
					if (i == -1) {
						break;
					}
					i = 1;
				}

				// This call repeats until advanceStream reports true.
				while (!advanceStream(carPosition)) {
				}

				if ((!finishing || !finished) && !reversing) {
					// scrollX sums scaled speed and direction counts the samples, so scrollX /
					// direction is the average.
					scrollX += playerState[4] * 9 * 25 >> 10;
					direction++;
				}
				if (playerState[5] > endValue) {
					if (endValue > pendingIndex ||
						playerState[5] < pendingIndex) {
						reversing = true;
					}
				}
				if ((reversing && playerState[4] < 5) || cameraY2 < 0 || gameOver) {
					restartLevel();
					int levelBase = 0;

					for (int levelIdx = 0; levelIdx < currentPage; levelIdx++) {
						levelBase += levelCounts[levelIdx];
					}

					// allDone is taken before bestValues changes and allDone2 after. Together they
					// show whether this run completed the page.
					int allDone = 1;

					for (int entryIdx = 0; entryIdx < levelCounts[currentPage]; entryIdx++) {
						if (unlocked[levelData[(levelBase + entryIdx) * 10 + 7]]) {
							allDone &= (getTierIndex(levelBase + entryIdx, currentLap) != 3) ? 1 : 0;
						}
					}

					if (gameOver) {
						int inputTier = 3;

						// Key 4 maps to tier 0, key 8 to tier 1, and keys 16 or 64 to tier 2. Key
						// 32, or any other value, maps to tier 3. Key 64 also applies the result
						// to every slot.
						switch (keyFlags) {
							case 4:
								inputTier = 0;
								break;
							case 8:
								inputTier = 1;
								break;
							case 16:
							case 64:
								inputTier = 2;
								break;
							case 32:
								inputTier = 3;
								break;
						}

						if (levelIndex2 >= 12 && inputTier != 3) {
							inputTier = 0;
						}

						for (int slot = 0; slot < 24; slot++) {
							// A level with zero flags counts higher as better. Any other level
							// counts lower as better.
							int isEmpty = levelData[slot * 10 + 0] == 0 ? 1 : 0;
							int target;

							if (inputTier != 3) {
								target = levelData[slot * 10 + 1 + inputTier];
							} else {
								// Tier 3 stores a value one step short of field 3, in the worse
								// direction for that level.
								target = levelData[slot * 10 + 3] + (isEmpty != 0 ? -1 : 1);
							}

							if (((keyFlags & 64) != 0 || (slot == levelIndex2)) &&
									((bestValues[slot] < target && isEmpty != 0) ||
									(bestValues[slot] > target && isEmpty == 0))) {
								bestValues[slot] = (short) target;
							}

							if ((slot == levelIndex2)) {
								ammo2 = (short) target;
							}
						}

						cameraX2 = 0;
						musicOn = inputTier != 3;
						keyFlags = 0;
					}

					boolean playable = ((levelData[levelIndex2 * 10 + 0] & 8) == 0) ||
							cameraX2 <= levelData[levelIndex2 * 10 + 9];
					energy2 = bestValues[levelIndex2];

					if (playable) {
						if (!gameOver) {
							if (mode == 1) {
								// In modes 1 and 2 the result is elapsed ms converted to whole
								// seconds, and lower is better.
								ammo2 = energy / 1000;
								if (ammo2 < energy2) {
									bestValues[levelIndex2] = (short) ammo2;
								}
								musicOn = ammo2 <= levelData[levelIndex2 * 10 + 3];
							} else if (mode == 0) {
								ammo2 = (scrollX / direction);
								if (ammo2 > energy2) {
									bestValues[levelIndex2] = (short)ammo2;
								}
								musicOn = ammo2 >= levelData[levelIndex2 * 10 + 3];
							} else if (mode == 2) {
								ammo2 = energy / 1000;
								if (ammo2 < energy2) {
									bestValues[levelIndex2] = (short)ammo2;
								}
								musicOn = ammo2 <= energy2;
							}
						}
					} else {
						ammo2 = -1;
						musicOn = false;
					}

					int allDone2 = 1;

					for (int entryIdx2 = 0; entryIdx2 < levelCounts[currentPage]; entryIdx2++) {
						if (unlocked[levelData[(levelBase + entryIdx2) * 10 + 7]]) {
							allDone2 &= (getTierIndex(levelBase + entryIdx2, currentLap) != 3) ? 1 : 0;
						}
					}

					canContinue = (allDone == 0) && (allDone2 != 0);
					// hasExtraLevels is true only on the first completion. newBestFlag stays
					// latched after that.
					newBestFlag |= hasExtraLevels = canContinue && !newBestFlag;
					needsRedraw = true;

					int tier;
					if ((tier = getTierIndex(levelIndex2, ammo2)) != 3) {
						if (currentPage == 1) {
							instance.playSound(0, 210, 1, false);
						} else {
							instance.playSound(0, animFrames[tier], 1, false);
						}
					}

					if (currentPage == 0) {
						setScene(392);
					} else if (currentPage == 1) {
						setScene(428);
					} else {
						setScene(456);
					}

					return;
				}
				break;
			default:
				break;
		}

		projectPoint(playerState[0], playerState[1], playerState[2]);
		boolean moved = false;

		if (playerIndex2 >= 0) {
			int carIndex = o[9 + playerIndex2];

			carOffsetX += 0;
			carOffsetY += 0;

			switch (throttle) {
				case 1:
				case 2:
					moved = true;
					// The case falls through, so moved stops the second slowdown check below. The
					// threshold is 280 for throttle 1 and 140 for throttle 2.
					if (playerState[4] >= 140 * (3 - throttle)) {
						playerState[4] -= throttle;
					}
					// falls through
				case 3:
				case 4:
					hitCount += playerState[4];

					int gearState;
					// The reset at 3 keeps gearState between 0 and 2. Because of this, the test
					// holds only while gearState is 1.
					if (((gearState = hitCount >> 17) & 1) != 0 && (gearState & 2) == 0) {
						carOffsetY--;
					}
					if (gearState >= 3) {
						hitCount = 0;
					}
					if (!moved && playerState[4] >= 140 * (5 - throttle)) {
						playerState[4] -= throttle;
					}
					break;
				default:
					hitCount = 0;
					break;
			}

			if (moved) {
				// While moving, gear runs 0, then 1, 2, 3, 1, 2, 3 and so on. When movement stops,
				// gear takes the value 4 for one frame, then -1, which means off.
				if (gear == -1 || gear == 4) {
					gear = 0;
				} else if (gear == 0) {
					gear = 1;
				} else {
					gear++;

					if (gear == 4) {
						gear = 1;
					}
				}
			} else if (gear == 4) {
				gear = -1;
			} else if (gear != -1) {
				gear = 4;
			}

			o[gearIndex + 9] = gear;

			o[4 + gearIndex] = (playerState[4] > 0) && !braking && gear != -1 ? 1 : 0;

			if (effectDisabled && effectTimer <= 0) {
				flashState = -1;
			} else if ((!effectDisabled && energy < 2000) || (effectTimer > 0)) {
				// While the effect is active, flashState runs 0, then 1, 2, 3, 1 and so on. The
				// value -1 means hidden.
				if (flashState == -1) {
					flashState = 0;
				} else {
					flashState++;

					if (flashState >= 4) {
						flashState = 1;
					}
				}
			} else if ((!effectDisabled && energy == 2000) || (effectTimer == 0 && flashState > 0)) {
				flashState = 0;
			} else {
				flashState = -1;
			}

			// carSpecs holds 6 ints per car. Fields 0 to 2 are used for focusIndex and fields 3 to
			// 5 for cursorIndex. A set flag adds 4 to the frame number.
			boolean hasFlag = carSpecs[carIndex * 6 + 2] != 0;
			boolean noFlag = carSpecs[carIndex * 6 + 5] != 1;

			o[9 + focusIndex] = flashState + (hasFlag ? 4 : 0);
			o[4 + focusIndex] = (playerState[4] > 0) && flashState != -1 ? 1 : 0;
			o[1 + focusIndex] = 160 - carSpecs[carIndex * 6 + 0];
			o[2 + focusIndex] = o[2 + playerIndex2] + carSpecs[carIndex * 6 + 1] + bumpTable[playerState[7]];

			o[9 + cursorIndex] = flashState + (noFlag ? 0 : 4);
			o[4 + cursorIndex] = (playerState[4] > 0) && flashState != -1 ? 1 : 0;
			o[1 + cursorIndex] = 160 - carSpecs[carIndex * 6 + 3];
			o[2 + cursorIndex] = o[2 + playerIndex2] + carSpecs[carIndex * 6 + 4] + bumpTable[playerState[7]];

			alignRecord(o, playerIndex2, carOffsetX, carOffsetY, 20);
		}

		if (ended) {
			if (bonusTimer == -1) {
				bonusTimer = 0;
			} else {
				bonusTimer = (int) (bonusTimer + elapsedMs);
			}

			// This holds x at 219 except where a timeline step below overrides it.
			o[bonusIndexP + 1] = 224 - 5;

			if (bonusTimer <= 500) {
				// The label slides in from 320 to 224 over 500 ms. For example, at 250 ms x is
				// 272.
				o[1 + bonusIndexP] = 320 - 96 * bonusTimer / 500;
			} else if (bonusTimer > 500 + 1000) {
				if (bonusTimer <= 500 + 1000 + 400) {
					o[bonusIndexQ + 9] = (bonusTimer - 1500) / 100;
				} else if (bonusTimer <= 500 + 1000 + 400 + 2000) {
					o[bonusIndexQ + 9] = 4;
				} else if (bonusTimer <= 500 + 1000 + 400 + 2000 + 300) {
					o[bonusIndexQ + 9] = 5 + (bonusTimer - 3900) / 100;
				} else if (bonusTimer <= 500 + 1000 + 400 + 2000 + 300 + 2000) {
					finished = false;
					o[bonusIndexQ + 9] = 8;
				} else if (bonusTimer <= 500 + 1000 + 400 + 2000 + 300 + 2000 + 500) {
					o[bonusIndexP + 1] = 224 + 96 * (bonusTimer - 6200) / 500;
				} else if (bonusTimer < 500 + 1000 + 400 + 2000 + 300 + 2000 + 500 + 200 + 500) {
					o[bonusIndexP + 1] = 320;
				} else {
					ended = false;
				}
			}

			// small random jitter of the bonus label
			int offX = GameMidlet.randomInt(9) - 7;
			int offY = GameMidlet.randomInt(9) - 7;
			if (offX < 0) {
				offX = 0;
			}
			if (offY < 0) {
				offY = 0;
			}
			o[bonusIndexQ + 1] = 1 + offX * (GameMidlet.randomInt(2) == 0 ? -1 : 1);
			o[bonusIndexQ + 2] = 1 + offY * (GameMidlet.randomInt(2) == 0 ? -1 : 1);
		}

		if (clipStart != clipLimit) {
			if ((!finishing || !finished) && !reversing) {
				angle = (int) (angle + elapsedMs);
				energy = (int) (energy + elapsedMs);

				// The clock rolls over once per 1000 ms of angle. digitD and ammo carry at 9 and
				// 5, so the display reads as minutes:seconds, for example 9:59 becoming 10:00.
				// digitA has no upper limit.
				if (angle >= 1000) {
					angle = 0;
					if (digitD >= 9) {
						digitD = 0;
						if (ammo >= 5) {
							ammo = 0;
							if (digitB >= 9) {
								digitA++;
								digitB = 0;
							} else {
								digitB++;
							}
						} else {
							ammo++;
						}
					} else {
						digitD++;
					}
					dirty = true;
				}
			}

			if (finishing) {
				if (!ended) {
					o[bonusIndexQ + 4] = 0;
					o[bonusIndexR + 4] = 0;
				} else {
					o[bonusIndexQ + 4] = 1;
					o[bonusIndexR + 4] = 1;
				}
			}

			int layoutIndex = layoutIndices[0];

			o[layoutIndex + 9] = digitA;
			layoutIndex += 14;
			o[layoutIndex + 9] = digitB;
			layoutIndex += 28;
			o[layoutIndex + 9] = ammo;
			layoutIndex += 14;
			o[layoutIndex + 9] = digitD;

			if (audioState == 1) {
				if (elapsedMillis >= pauseTimer * bonusTime) {
					// read the next 6-bit delta from the packed stream
					int bitsLeft = 8 - (bitOffset + 6);
					int sample = ((decodeBuffer[blinkTimer] & 255) >> bitOffset) & 63;

					if (bitsLeft <= 0) {
						blinkTimer++;
						if (bitsLeft < 0) {
							int extraBits = -bitsLeft;
							sample |= ((decodeBuffer[blinkTimer] & 255) & (1 << extraBits) - 1) << (6 - extraBits);
						}
					}

					bitOffset += 6;

					bitOffset = bitOffset < 8 ? bitOffset : bitOffset - 8;

					// At the end of the data the index is clamped and the delta is 0, so the phase
					// stops changing.
					if (blinkTimer >= dataLength) {
						blinkTimer = dataLength;
						sample = 0;
					}

					if (pauseTimer > 0) {
						prevPhase = nextPhase;
					}
					// Decoded values are deltas. The running sum gives the target phase, and one
					// target is read every bonusTime ms.
					nextPhase = sample + prevSample;
					lastTick = elapsedMillis;
					prevSample = nextPhase;
					pauseTimer++;
				}
				// This interpolates linearly from prevPhase to nextPhase, then wraps the result
				// into a ring of 10948.
				endPos = prevPhase + (int) (elapsedMillis - lastTick) * (nextPhase - prevPhase) / bonusTime;
				if (endPos >= 10948) {
					endPos -= 10948;
				}
				elapsedMillis += elapsedMs;
			}

			int layoutA = layoutIndices[5];
			int layoutB = layoutIndices[7];
			int layoutC = layoutIndices[6];

			int oldX = o[layoutA + 1];
			int oldY = o[layoutA + 2];

			// World position is scaled by 13/65536 onto the map. dirty is raised only when the
			// marker actually moves.
			o[layoutA + 1] = o[layoutB + 1] - ((playerState[0] >> 8) * 13 >> 8) - 215 + 15;
			o[layoutA + 2] = o[layoutB + 2] + ((playerState[2] >> 8) * 13 >> 8) - 244 + 8;

			if (o[layoutA + 1] != oldX || o[layoutA + 2] != oldY) {
				dirty = true;
			}

			if (audioState == 1) {
				o[layoutC + 4] = 1;
				int phaseCopy = endPos;
				int phaseDist;
				do {
					// Distance is measured around the 10948 ring, where 5474 is half of it. Map
					// steps of 8 phase units are applied until the marker is within 8 of endPos.
					if ((phaseDist = phaseCopy - 8 * (offsetZ + 1)) > 5474) {
						phaseDist = 10948 - phaseDist;
					}
					phaseDist = phaseDist < 0 ? -phaseDist : phaseDist;
					if (phaseDist > 8) {
						offsetX += deltaTable[mapData[offsetZ] << 1];
						offsetY += -deltaTable[(mapData[offsetZ] << 1) + 1];
						offsetZ++;
						while (offsetZ >= mapData.length) {
							offsetZ -= mapData.length;
						}
					}
				} while (phaseDist > 8);
				o[layoutC + 1] = o[layoutA + 1] + offsetX;
				o[layoutC + 2] = o[layoutA + 2] + offsetY;
			} else {
				o[layoutC + 4] = 0;
			}

		}

		layoutWheels();
	}

	/**
	 * This does nothing when clipStart equals clipLimit. A redraw is requested only when going
	 * from locked to unlocked.
	 */
	private static void updateSoundState(boolean state) {
		if (clipStart == clipLimit)
			return;
		if (cameraLocked && state) {
			dirty = true;
		}
		cameraLocked = !state;
	}

	private void initTables() {
		if (dirty2) {
			activeTable = objectTable;
			cachedValue = activeTable[0];
		} else {
			loadGroup(173, true);
			prepareGroup(201);
			// The intro table is allocated once with 1024 ints, and element 0 is set to 1 before
			// the table is used.
			if (introFrames == null) {
				introFrames = new int[1024];
				introFrames[0] = 1;
			}
			activeTable = introFrames;
			cachedValue = activeTable[0];
			removeObjects(activeTable, 0, false);
		}
		firstValue = activeTable[0];
	}

	private String formatValue(int value, int format) {
		// The values -1 and 32767 are treated as having no value and are shown as "---".
		if (value != -1 && value != 32767) {
			if (format == 0) {
				if (useDefaultUnits) {
					return new StringBuffer().append(String.valueOf(value * 503 / 503)).append(getLabel(244)).toString();
				}
				// Multiplying by 814/503 scales by about 1.618. For example, 100 becomes 161.
				return new StringBuffer().append(String.valueOf(value * 814 / 503)).append(getLabel(245)).toString();
			}
			// minutes:seconds
			return new StringBuffer().append(String.valueOf(value / 60)).append(":").append(String.valueOf(value / 10 % 6))
					.append(String.valueOf(value % 10)).toString();
		}
		return "---";
	}
}
