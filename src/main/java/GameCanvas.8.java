import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	static int baseSize = 100;
	private static byte[] mapCodes;
	private static int[] levelLimits;
	private static byte[] defaultFrames;
	static byte[] frameData;
	private static byte[] levelData;
	static short[] bonusTable2;
	private static short[] colOffsets;
	static short[] animFrames;
	static short[] animSequences;
	static short[] colTable;
	static short[] actorData;
	static int gameState;
	private static int loadStep;
	static boolean running = true;
	static boolean copCensor = true;
	static Graphics graphics = null;
	private static byte[] keyStates;
	private static int lastDirection;
	private static long frameTime;
	static long frameTick = 0;
	static boolean paused4;
	static int [][] cachedRects;
	private static short[][] spawnPoints2;
	static short[][] objectData;
	static short[][] fenceSlots;
	static short[][] spawnTables;
	static byte[][] byteTable1;
	static byte[][] byteTable2;
	private static byte[] levelData2;
	static byte[] keyCodes;
	static boolean paused;
	static Sprite[] sprites;
	static int phase;
	static int cooldown;
	private static int chaseTimer;
	static int hitCount;
	public static boolean gameOver;
	private static boolean[] cellVisited;
	static Actor player;
	static Actor target;
	static byte currentLevel;
	static byte cursorX;
	static byte cameraMode;
	static final int[] bestScores;
	static short cursorFrame;
	static Actor activeSprite;
	static Actor nearbyActor;
	static Actor anchorPos;
	static Actor pendingActor;
	private static Actor cursor;
	static int touchedIndex;
	static int actionPhase;
	static int stageIndex;
	private static int bonusA;
	private static int bonusB;
	static int stepCounter;
	static boolean active;
	static boolean gameOver2;
	static boolean weaponPending;
	static boolean active2;
	static boolean bonusActive;
	private static boolean zoneEntered;
	private static boolean exitRequested;
	private static byte languageId;
	static int actorSlot;
	private static int areaId;
	private static long lastHitTime;
	static final int[] lookupTable;
	private static int offsetX;
	private static int offsetY;
	private static byte[] directionMap;
	public static int redrawFlags;
	private static int itemDelay;
	private static short[] fallbackValues;
	private static short[][] frames;
	static int selectedIndex;
	private static int scriptPos;
	private static int state;
	private static int cursorX2;
	private static int cursorY;
	private static int cursorW;
	private static int cursorH;
	private static int baseX;
	private static int baseY;
	static boolean confirmed;
	static boolean cutscene;
	private static int actionTimer;
	private static Actor hoverTarget;
	private static int branchIndex;
	static final Actor[] actorPool;
	private static String label;
	private static int choiceCount;
	private static int choiceBase;
	private static String eventLabel;
	private static int blockState;
	private static int chapter;
	private static final byte[] missionBits;
	private static int aggression;
	private static int mapWidth2;
	private static int mapHeight;

	public static void placeCursor()
	{
		cursor.x = player.x;
		cursor.y = player.y;
		// Actor.directions holds x,y pairs, so dir << 1 is the x component and the next entry is
		// y. The cursor is placed 62 times that vector ahead.
		cursor.x += Actor.directions[player.attributes[1] << 1] * 62;
		cursor.y += Actor.directions[(player.attributes[1] << 1) + 1] * 62;
		activeSprite = cursor;
		player.interactWith(cursor);
	}

	private static void updateWorld()
	{
		// Positions are 8.8 fixed point. The player stays between 1 and one unit short of the
		// map's right and bottom edge.
		player.x = Math.max(1, player.x);
		player.x = Math.min(player.x, (mapWidth2 - 1) << 8);
		player.y = Math.max(1, player.y);
		player.y = Math.min(player.y, (mapHeight - 1) << 8);
		updateTiles();
		if (runLevelStep())
			return;

		if (stageIndex > 0)
		{
			// True only on the step where bonusB goes from -125..-1 to zero or above, so the stage
			// display redraws once as the grace period ends.
			if (bonusB < 0 && 125 >= -bonusB)
				redrawFlags |= 16;
			if (!paused)
			{
				// bonusB grows by 125 per step, and every 400 costs one bonusA point, about one
				// point per 3.2 steps. The -2000 set on a stage change gives 16 steps of grace.
				bonusB += 125;
				while (bonusB >= 400)
				{
					bonusA--;
					int prevStage = stageIndex;
					// Stages drop until bonusA is back above the previous stage's limit, so one
					// decrement can lower more than one stage.
					while (stageIndex >= 1 && bonusA < levelLimits[stageIndex - 1])
						stageIndex--;
					if (stageIndex <= 0)
					{
						bonusA = 0;
						stageIndex = 0;
					}
					if (prevStage != stageIndex)
					{
						redrawFlags |= 16;
						if (stageIndex != 0)
							addMessage(new StringBuffer().append(getString(57)).append(stageIndex).toString(),0, true);
					}
					aggression = defaultFrames[stageIndex];
					bonusB -= 400;
				}
			}
		}

		if (!gameOver2 && !bonusActive)
		{
			if (!gameOver)
			{
				if (active)
				{
					control:
					{
						if (active2)
						{
							byte slot = player.attributes[3];
							if (weaponPending && player.weaponTimer > colOffsets[slot])
							{
								applyStepOffsets();
								weaponPending = false;
								redrawFlags |= 4;
								player.weaponTimer = 0;
							}
							if ((player.flags & 8) != 0 && slot == 5)
							{
								// move the aiming cursor, keeping it near the player and inside the map
								int dir;
								if ((dir = findPressedKey()) >= 0)
								{
									int index = dir << 1;
									// With baseSize 100, a direction component of 1 gives 2048 *
									// 125 / 100 = 2560, and shifted by 8 that is 10.
									int stepX = (Actor.directions[index] << 11) * 125 / baseSize >> 8;
									int stepY = (Actor.directions[index + 1] << 11) * 125 / baseSize >> 8;
									cursor.x += stepX;
									cursor.y += stepY;
									// Only the axis that left the 151-unit box around the player
									// is undone, so the cursor can still slide along the other
									// axis.
									if (Math.abs(cursor.x - player.x) > 38656)
										cursor.x -= stepX;
									if (Math.abs(cursor.y - player.y) > 38656)
										cursor.y -= stepY;
									// 3072 is 12 << 8, matching the (size - 12) upper bound: a
									// 12-unit margin on every side.
									if (cursor.x < 3072)
										cursor.x = 3072;
									if (cursor.x > (mapWidth2 - 12) << 8)
										cursor.x = (mapWidth2 - 12) << 8;
									if (cursor.y < 3072)
										cursor.y = 3072;
									if (cursor.y > (mapHeight - 12) << 8)
										cursor.y = (mapHeight - 12) << 8;
								}
								// -25 clears bits 8 and 16. Setting 8 again leaves only bit 16
								// cleared.
								player.flags &= -25;
								player.flags |= 8;
								if (keyStates[6] == 1)
								{
									cooldown = -30;
									player.performAction(4, activeSprite);
									activeSprite = cursor;
								}
								else
								{
									if (keyStates[1] < 0)
									{
										player.flags &= -25;
										focusOn(player);
										break control;
									}
									if (keyStates[12] < 0)
									{
										if (!weaponPending)
										{
											advanceSlotCheck(1);
											activeSprite = null;
											break control;
										}
									}
									else if (keyStates[11] < 0 && !weaponPending)
									{
										advanceSlotCheck(5);
										activeSprite = null;
										break control;
									}
								}
								player.setMotion(0);
								player.halt();
								player.setPose(-1);
								player.update();
								focusOn(cursor);
							}
							else
							{
								if ((touchedIndex = findTouchedIndex()) != -1)
								{
									zoneEntered = true;
									phase = 0;
								}
								else if (actionPhase != -1)
								{
									addMessage(getString(58),0, true);
								}
								else if (pendingActor != null)
								{
									addMessage(getString(59),0, true);
								}

								if (selectedIndex == -1 && (selectedIndex = findHitIndex()) != -1)
								{
									label = "";
									scriptPos = 0;
									blockState = 0;
									actionTimer = 0;
									branchIndex = 0;
									state = frames[selectedIndex][1];
									int slotNum;
									// Four entries share one byte, two bits each. For example,
									// slotNum 6 lands in byte 1 at shift 4, so mask 0x30 is
									// cleared and then set.
									int idx= (slotNum = selectedIndex + chapter * 30)/ 4;
									if (slotNum == 1)
										languageId = 1;
									// two bits per entry mark it as seen
									missionBits[idx] &= ~(3 << ((slotNum % 4) << 1));
									missionBits[idx] |= 3 << ((slotNum % 4) << 1);
									baseX = -176;
									baseY = -208;
									clearEffects(3);
									removeMessage(2);
									playSoundEffect(3);
									runScript();
								}
								nearbyActor = findNearestTarget(3, 0x1440);
								// A pending actor less than half as far away as the nearest target
								// wins, so the target is dropped.
								if (pendingActor != null && nearbyActor != null && pendingActor.distanceTo(player) < 2 * nearbyActor.distanceTo(player))
									nearbyActor = null;
								if (nearbyActor != null)
									player.faceTo(nearbyActor.getCenterX(), nearbyActor.getCenterY());

								if ((keyStates[12] >= 0 || weaponPending || !advanceSlotCheck(1)) && (keyStates[11] >= 0 || weaponPending || !advanceSlotCheck(5)))
								{
									if ((player.flags & 8) != 0)
									{
										player.flags &= -25;
										player.flags |= 8;
										if (slot == 0)
											activeSprite = findTarget(player, 0, 900);
										else
											activeSprite = findTarget(player, 0, 0x2f44);
										if (keyStates[6] != 0)
											if (slot == 0)
												if (activeSprite != null && activeSprite.attributes[0] == 9 && !collides(player, activeSprite, 15, 3))
												{
													anchorPos = activeSprite;
													activeSprite = null;
													active2 = false;
													chaseTimer = 0;
													player.flags |= 0x2000000;
												}
												else
												{
													player.performAction(4, activeSprite);
												}
											else
											{
												player.performAction(4, activeSprite);
												if (activeSprite != null)
													cooldown = -30;
											}
									}
									else if (keyStates[6] != 0)
									{
										player.flags &= -25;
										player.flags |= 8;
										player.idle();
										cooldown = -30;
										pushNearbyUnits(player.x, player.y, 0, 0x2400, player);
										if (player.attributes[3] == 5)
										{
											addMessage(getString(90),0, true);
											placeCursor();
											keyStates[6] = 0;
											break control;
										}
									}
									if ((activeSprite != null || (player.flags & 8) != 0) && cooldown > 30)
									{
										updateCameraTarget();
										player.flags &= -25;
										activeSprite = null;
										player.idle();
									}

									if (keyStates[1] < 0)
									{
										if (actionPhase >= 0 && blockState == 0)
										{
											itemDelay = -1;
											exitRequested = true;
											phase = 0;
											loadStep = 1;
											// 983295 is 0xF00FF: all the low eight redraw bits
											// plus 0xF0000.
											redrawFlags = 983295;
											break control;
										}
										if (nearbyActor != null)
										{
											active2 = false;
											player.interactWith(nearbyActor);
											activeSprite = null;
										}
										else if (pendingActor != null)
										{
											actionPhase = 1;
											itemDelay = -1;
											setState(8);
											redrawFlags = 983295;
											break control;
										}
									}
									actionPhase = -1;

									int dir;
									if ((dir = findPressedKey()) >= 0)
									{
										if (dir != player.attributes[1])
											lastHitTime = frameTime;
										if (activeSprite != null && !isInDirection(player, activeSprite, dir))
											activeSprite = null;
										player.flags &= -25;
										player.setDirection(dir);
										player.walk(61439);
									}
									else if (player.currentSpeed() == 0)
									{
										player.idle();
									}
									else
									{
										updateCameraTarget();
										player.setMotion(0);
										player.idle();
										if (cooldown < 0)
										{
											player.flags &= -25;
											player.flags |= 8;
										}
									}
									if (activeSprite != null && player.vx == 0 && player.vy == 0)
										focusOn(activeSprite);
									player.update();
									directionOf(player.attributes[10], player.attributes[9]);
								}
							}
						}
						else if ((player.flags & 0x400) != 0)
						{
							player.update();
							directionOf(player.attributes[10], player.attributes[9]);
							updateCameraTarget();
						}
						else if (anchorPos != null)
						{
							if (collides(player, anchorPos, 15, 3))
							{
								active2 = true;
								player.weaponTimer += bonusTable2[0];
								player.performAction(4, anchorPos);
								cooldown = -30;
								anchorPos = null;
								// -33554433 is ~0x2000000 and clears the chase bit.
								player.flags &= -33554433;
							}
							else if (player.distanceTo(anchorPos) > 900 || chaseTimer >= 3000 || (player.flags & 0x2000000) != 33554432)
							{
								active2 = true;
								anchorPos = null;
								player.flags &= -33554433;
							}
							chaseTimer += 125;
							player.update();
						}
						else
						{
							if (nearbyActor == null)
							{
								boolean flag =false;
								if (player.hasArrived())
									flag = true;
								if (flag)
								{
									active2 = true;
									player.flags = 2;

									player.idle();
									break control;
								}
							}
							if (nearbyActor != null && (keyStates[1] < 0 || keyStates[2] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[5] < 0 || keyStates[6] < 0 || keyStates[7] < 0 || keyStates[8] < 0 || keyStates[9] < 0 || keyStates[10] < 0))
							{
								active2 = true;

								nearbyActor.changeMode((byte)0, null);
								player.flags = 2;
								player.idle();
							}
							else
							{
								player.update();
								directionOf(player.attributes[10], player.attributes[9]);
								if (nearbyActor != null)
								{
									player.performAction(1, nearbyActor);
									if (!active && !hasPlayingSound())
									{
										new Thread(new ProximitySoundTask()).start();
									}
								}
							}
						}
					}
					// Keeps y at least stats[3], so the player never sits above that offset from
					// the top.
					player.y = Math.max(0, player.y - player.stats[3]) + player.stats[3];
				}
				else
				{
					if (active2)
					{
						if (state == 40 && (player.flags & 0x800) != 0 && player.isInside(cursorX2, cursorY, cursorX2 + (cursorW << 8), cursorY + (cursorH << 8)) && runLevelStep2())
						{
							if (choiceCount != -1 && choiceBase != -1 && cursorX2 == choiceX(choiceCount, choiceBase) && cursorY == choiceY(choiceCount, choiceBase))
							{
								eventLabel = "";
								choiceBase = -1;
								choiceCount = -1;
							}
							player.flags |= 4;
							runScript();
						}
						if (state == 32 && (player.flags & 0x800) != 0)
						{
							if (runLevelStep2())
							{
								hoverTarget = null;
								runScript();
							}
						}
						nearbyActor = null;
						if (weaponPending && player.weaponTimer > colOffsets[3])
						{
							applyStepOffsets();
							weaponPending = false;
							redrawFlags |= 4;
							player.weaponTimer = 0;
						}
						if ((touchedIndex = findTouchedIndex()) != -1)
						{
							zoneEntered = true;
							phase = 0;
							Actor.targetDirection = -1;
							hitCount = 0;
						}

						if (player.stats[0] > 0 && !hasPlayingSound())
							new Thread(new AmbientSoundTask()).start();
						if (!confirmed && keyStates[1] < 0)
						{
							player.performAction(2, null);
							handleCancelKey();
						}
						if (Actor.targetDirection >= 0 && hitCount >= 5)
						{
							if (player.attributes[1] != Actor.targetDirection)
							{
								player.rotateStep(false);
							}
							else
							{
								Actor.targetDirection = -1;
								player.attributes[17] = 0;
							}
						}
						else if (languageId == 1)
						{
							Actor.accelerating = false;
							Actor.reversing = false;
							Actor.braking = false;
							Actor.drifting = false;
							if (keyStates[3] != 0)
							{
								Actor.accelerating = true;
								player.accelerate(1);
							}
							else if (keyStates[9] != 0)
							{
								Actor.reversing = true;
								player.accelerate(-1);
							}
							else if (keyStates[12] != 0)
							{
								Actor.braking = true;
								player.accelerate(-1);
								if (player.speed <= 0)
								{
									player.attributes[17] = 0;
									player.speed = 0;
								}
							}
							// a second press of the same turn key while moving fast snaps to the next direction
							if (keyStates[7] > 0 && keyStates[5] == 0)
							{
								// A second press of the same turn key while moving at a combined
								// speed of at least 512 (2 units per step) snaps one whole
								// direction instead of steering.
								if (lastDirection == 7 && player.speed > 0 && Math.abs(player.vx) + Math.abs(player.vy) >= 512)
								{
									Actor.drifting = true;
									// Adding 15 and masking with 15 is one step back, modulo 16.
									player.attributes[1] += 15;
									player.attributes[1] &= 15;
									// The shift binds after the subtraction: (256 - dir*16) << 8.
									// Sixteen directions are 16 angle units apart, so direction 3
									// gives 208 << 8 = 53248.
									player.angle = 256 - (player.attributes[1] << 4)<<8;
									player.driftFlag = 1;
								}
								else
									player.steer(1);
							}
							else if (keyStates[5] > 0 && keyStates[7] == 0)
							{
								if (lastDirection == 5 && player.speed > 0 && Math.abs(player.vx) + Math.abs(player.vy) >= 512)
								{
									Actor.drifting = true;
									player.attributes[1]++;
									player.attributes[1] &= 15;
									player.angle = 256 - (player.attributes[1] << 4)<<8;
									player.driftFlag = 1;
								}
								else
									player.steer(-1);
							}
							else if (keyStates[5] < 0 || keyStates[7] < 0)
								player.steer(0);
						}

						if (!confirmed && keyStates[6] != 0 && (player.flags & 0x400) == 0)
						{
							activeSprite = findTarget(player, 0, 0x2f44);
							player.performAction(4, activeSprite);
							player.flags |= 8;
							cooldown = 0;
						}
						else if ((player.flags & 8) != 0)
						{
							if (cooldown < 30)
								activeSprite = findTarget(player, 0, 0x2f44);
							else
							{
								player.flags &= -9;
								player.attributes[5] = 0;
							}
						}
						else
						{
							activeSprite = null;
							player.attributes[5] = 0;
						}
					}
					actionPhase = -1;
				}
			}
		}
		else
		{
			activeSprite = null;
			nearbyActor = null;
			player.setMotion(0);
			updateCameraTarget();
			// The result screen closes after 80 phases, or earlier on a negative fire state once
			// phase has passed 1.
			if (phase > 80 || ((phase > 1) && (keyStates[6] < 0)))
			{
				if (selectedIndex == 0)
				{
					cursorX = 0;
					// Assigns the character code of '1', not the number 1.
					cameraMode = '1';
				}
				else if (gameOver2)
				{
					// levelData2 holds 11 bytes per level. Bytes 7 to 10 give the cursor and
					// camera values for the two end modes.
					cursorX = levelData2[currentLevel * 11 + 10];
					cameraMode = levelData2[currentLevel * 11 + 9];
				}
				else if (bonusActive)
				{
					cursorX = levelData2[currentLevel * 11 + 8];
					cameraMode = levelData2[currentLevel * 11 + 7];
				}
				cursorFrame = 100;
				clearActors();
				updateActorSlots();
				resetRound(true);
				return;
			}
		}

		if (activeSprite != null && (activeSprite.flags & 0x20) == 32 && activeSprite.attributes[0] != 6)
			addProgress(10);

		if (activeSprite == null || player.vx != 0 || player.vy != 0)
		{
			updateCameraTarget();
		}

		// The area name is checked only every 32 ticks, and a message shows only when the tile
		// changes.
		if ((frameTick & 0x1f) == 0)
		{
			int tile = getTileFrame(player.x, player.y);
			if (areaId != tile)
			{
				addMessage(getString(111 + tile),0, false);
				areaId = tile;
			}
		}
		// Cleared every step, so a pending actor lasts only until the end of the update that set
		// it.
		pendingActor = null;
		if (!gameOver2 && player.stats[0] <= 0 && active)
			player.performAction(8, null);
	}

	private static boolean collides(Actor actor, Actor other, int range, int margin)
	{
		if (actor != null && other != null)
		{
			int top = (actor.y >> 8) - 3;
			int bottom = (actor.y >> 8) + 3;
			int otherTop = (other.y >> 8) - 3;
			int otherBottom = (other.y >> 8) + 3;
			if (bottom < otherTop)
				return false;
			if (top > otherBottom)
				return false;
			if (actor.x - other.x >> 8 >= -15 && actor.x - other.x >> 8 <= 15)
				return true;
		}
		return false;
	}

	private static int findPressedKey()
	{
		// The first pressed key in keyStates order that maps to a direction wins. Keys with a
		// negative directionMap entry are ignored.
		for (int i = 0; i < keyStates.length; i++)
		{
			if (directionMap[i] < 0)
				continue;
			if (keyStates[i] != 0)
			{
				// -1025 clears 0x400 when the player cannot move.
				if (!player.canMove(false))
					player.flags &= -1025;
				return directionMap[i];
			}
		}
		return -1;
	}

	static void addProgress(int amount)
	{
		if (cellVisited[3])
			return;
		if (active || (player.flags & 0x8000) == 0)
		{
			if (cutscene)
			{
				return;
			}
			if (amount != 3 && !paused)
			{
				return;
			}
			// Any positive decay progress is dropped, so gaining progress restarts the 400-step
			// count.
			if (bonusB > 0)
				bonusB = 0;
			// Stage 5 is never changed here.
			if (stageIndex == 5)
				return;
			// Amount 12 raises the stage by one, up to 4, and refills bonusA to that stage's
			// limit. Other amounts of 9 or more only lift stage 0 to 1 with bonusA 140. Smaller
			// amounts add from mapCodes, one row of five per amount and one column per stage 0 to
			// 4.
			if (amount >= 9)
			{
				if (amount == 12)
				{
					stageIndex++;
					bonusB = -2000;
					stageIndex = Math.min(stageIndex, 4);
					redrawFlags |= 16;
					bonusA = levelLimits[stageIndex];
					aggression = defaultFrames[stageIndex];
					return;
				}
				if (stageIndex == 0)
				{
					stageIndex = 1;
					bonusB = -2000;
					redrawFlags |= 16;
					bonusA = 140;
					addMessage(new StringBuffer().append(getString(57)).append(stageIndex).toString(),0, true);
					aggression = defaultFrames[stageIndex];
					return;
				}
			}
			else if ((bonusA += mapCodes[amount * 5 + stageIndex]) >= levelLimits[stageIndex])
			{
				stageIndex++;
				bonusB = -2000;
				redrawFlags |= 16;
				addMessage(new StringBuffer().append(getString(57)).append(stageIndex).toString(),0, true);
				aggression = defaultFrames[stageIndex];
				return;
			}
		}
	}

	static void showMessage(int kind , int value)
	{
		applyItem(kind, value, true);
	}

	private static void applyItem(int kind, int value, boolean notify)
	{
		String message = getString(kind + 46);
		if (notify)
			playSoundEffect(6);
		switch (kind)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			// Item kinds 0 to 4 fill slots 1 to 5. The packed bestScores value holds a count in
			// the high 16 bits and item data in the low 16 bits.
			int slot = 1 + kind;
			int packed = bestScores[slot];
			int amt = value;
			int newValue;
			// count is kept in the upper 16 bits, the item data in the lower ones
			if (packed == 0)
			{
				newValue = ((amt - 1)<<16) | levelData[slot];
				if (slot == player.attributes[3])
					weaponPending = true;
			}
			else
			{
				int high;
				int low;
				low = packed & 0xFFFF;
				high = (packed >> 16);
				newValue = low + (Math.min(high + amt,4095)<<16);
			}
			bestScores[slot] = newValue;
			if (active)
			{
				// Switches to a new slot only if it ranks higher than the current one, never above
				// 5.
				if (player.attributes[3] < slot && slot <= 5)
					player.attributes[3] = (byte) (slot);
			}
			redrawFlags |= 4;
			break;
		case 6:
			addScore(value);
			addMessage(new StringBuffer().append(dollarIntString(value)).append(" ").append(getString(52)).toString(),0, false);

			// Returns early, so the generic item message is replaced by the amount message.
			return;
		case 9:
			// Heals 30, capped at the maximum in stats[1].
			player.stats[0] += 30;
			if (player.stats[0] > player.stats[1])
				player.stats[0] = player.stats[1];
			cursorFrame = player.stats[0];
			redrawFlags |= 2;
			break;
		case 7:
			int slotIndex = randomRange(0, 7);
			int delta = randomRange(1, 16);
			fallbackValues[(slotIndex << 1) + 1] += delta;
			break;
		case 8:
			// Dropping to 0 or below resets both stage and bonusA to zero. Otherwise bonusA
			// refills to the new stage's limit.
			stageIndex--;
			redrawFlags |= 16;
			if (stageIndex <= 0)
			{
				bonusA = 0;
				stageIndex = 0;
			}
			else
			{
				bonusA = levelLimits[stageIndex];
				addMessage(new StringBuffer().append(getString(57)).append(stageIndex).toString(), 0, true);
			}
			aggression = defaultFrames[stageIndex];
			break;
		case 5:
		default:
			break;
		}
		addMessage(message,0, false);
	}

	private static int findTouchedIndex()
	{
		if (confirmed)
			return -1;
		if (cachedRects == null)
			return -1;
		int[] rect;
		if ((rect = cachedRects[actorSlot]) == null)
			return -1;
		// five ints per zone: x, y, unused, unused, packed width/height
		for (int i = 0; i < rect.length; i += 5)
		{
			// Width is the low 16 bits and height the high 16 bits. The unsigned shift keeps a
			// height with bit 31 set from turning negative.
			if (player.isInside(rect[i] << 8, rect[i + 1] << 8, (rect[i] + (rect[i + 4] & 0xffff))<<8, (rect[i + 1] + (rect[i + 4] >>> 16))<<8))
				return i / 5;
		}
		return -1;
	}

	private static void resetPosition()
	{
		// A touched zone puts the player on that slot's spawn point. Otherwise the block is
		// dropped and the player is pushed 36 units right.
		if (touchedIndex != -1)
		{
			int slot = actorSlot;
			short startX = spawnPoints2[slot][0];
			short startY = spawnPoints2[slot][1];
			short startDir = spawnPoints2[slot][2];
			int x = (startX + offsetX);
			int y = (startY + offsetY);
			player.x = x << 8;
			player.y = y << 8;
			player.setMotion(0);
			player.attributes[17] = 0;
			player.setDirection(startDir);
		}
		else
		{
			abortBlock();
			selectedIndex = -1;
			blockState = 0;
			actionTimer = 0;
			player.x += 0x2400;
		}
		// 22528 and 23040 are 88 and 90 units, so the camera origin sits that far up and left of
		// the player.
		setCamera(player.x - 22528, player.y - 23040);
		redrawFlags |= 255;
		collideWith(player);
	}
}
