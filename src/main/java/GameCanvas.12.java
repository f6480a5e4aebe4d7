import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static byte[] byteTable;
	private static byte[] levelData;
	static short[] shortTable;
	static short[] auxShortTable;
	static short[] extraShortTable;
	private static short[] rateTable;
	private static short[] baseTable;
	private static int[] bonusCounts;
	private static byte[] intervalChances;
	private static short[] basePrices;
	private static short[] priceFactors;
	private static byte[] layoutData;
	private static byte[] costScale;
	static int displayMode;
	static Graphics graphics = null;
	private static long frameTime;
	static long frameTick = 0L;
	private static long idleTimeMs = 0L;
	private static long lastTouchTime = 0L;
	static int currentScreen;
	static int cooldown;
	static int nextScreen;
	static boolean pausedFlag;
	static int offsetX;
	static int offsetY;
	public static boolean soundEnabled;
	public static boolean vibraEnabled;
	static CharacterHost player;
	static byte levelByte;
	static byte stageByte;
	static byte modeByte;
	static short counterValue;
	static final int[] bestScores;
	static short cursorFrame;
	static int scoreValue;
	static CharacterHost targetActor;
	static CharacterHost partnerActor;
	static CharacterHost leaderActor;
	static CharacterHost followerActor;
	static int selection;
	static int actionPhase;
	static int stageIndex;
	private static int bonusA;
	private static byte level;
	static boolean active;
	private static AnimationPlayer effectSprite;
	static Sprite font;
	public static int redrawFlags;
	public static boolean animating;
	private static int effectTimer;
	private static int effectType;
	private static int effectStep;
	private static int itemKind;
	private static int itemSlot;
	private static int colIndex;
	private static int amount;
	private static int itemDelay;
	private static int lastIndex;
	private static String message;
	private static long messageTime;
	private static short[] leftValues;
	private static short[] rightValues;
	private static short[] headerData;
	static final short[] bonusTable;
	private static byte[] levelBytes;
	private static short[][] optionTable;
	private static int levelOffset;
	private static int intervalOffset;
	private static int INTERVAL_CURRENCY2;
	private static int INTERVAL_CURRENCY3;
	private static int INTERVAL_CURRENCY4;
	private static int INPUT_CURRENCY_LABEL;
	private static short[] extraHeader;
	private static short[][] frames;
	static int selectedIndex;
	private static int state;
	private static int cursorX2;
	private static int cursorY;
	private static int cursorW;
	private static int cursorH;
	private static int cursorDir;
	private static short cursorFlags;
	private static int baseX;
	private static int baseY;
	private static int prevSizeW;
	private static int prevSizeH;
	static boolean cutscene;
	private static int animTick2;
	private static CharacterHost hoverTarget;
	private static int blockState;
	private static int chapter;
	private static final byte[] missionBits;
	private static boolean hasFlag;

	private static final int WHITE = 0xffffff;
	private static final int BLACK = 0;

	private static final int FONT_UNBOLD = 1;
	private static final int FONT_DISABLED = 2;
	private static final int FONT_HIGHLIGHT = 3;

	private static void applyEffect() {
		int mul = 1;
		int u = itemSlot << 1;
		if (itemKind == 0 && colIndex == 1) {
			mul = -1;
		}
		itemDelay = 6;
		if (itemKind == 0) {
			if (mul > 0 && amount > 0) {

				// Weighted average cost of the holding after a buy. For example, 10 held at 50
				// plus 5 bought at 80 gives (400 + 500) / 15 = 60. Sells (mul = -1) leave the
				// average unchanged.
				rightValues[u] = (short) ((amount * leftValues[u] + rightValues[u + 1] * rightValues[u]) / (amount + rightValues[u + 1]));
			}
			rightValues[u + 1] += mul * amount;
			leftValues[u + 1] -= mul * amount;
			// An emptied holding has no meaningful average, so it is reset.
			if (rightValues[u + 1] == 0) {
				rightValues[u] = 0;
			}
			// Buying lowers the score by price times amount, and selling raises it by the same
			// amount.
			addScore(-(mul * (leftValues[u] * amount)));
		} else if (itemKind == 1) {
			int price = mul * (leftValues[u] * amount) * 100;

			if (actionPhase == 1) {
				int s = 0;
				switch (itemSlot) {
				case 0: {
						if ((cursorFrame += 30) > 100) {
							cursorFrame = 100;
						}
						player.stats[0] = cursorFrame;

						break;
					}
				case 1: {
						stageIndex = 0;
						bonusA = 0;

						break;
					}
				case 2:
					s = 2;


					break;
				case 3:
					s = 3;


					break;
				case 4:
					s = 5;


					break;
				case 5:
					spawnMarker(35);

					break;
				default:
					break;
				}
				if (itemSlot > 1 && itemSlot < 5) {
					player.flags &= ~(1 << 3);
					cooldown = 0;
					// Adding 256 * 1024 raises the upper 16 bits by 4. The mask then keeps only
					// the upper half and replaces the lower 16 bits with levelData[s].
					int d = bestScores[s] + 256 * 1024;
					int t = (d & 0xffffffff << 16) + levelData[s];
					bestScores[s] = t;
					if (active && player.states[3] < s && s <= 5) {
						player.states[3] = (byte) s;
					}
				}
			}
			addScore(-price);
		} else {



			if (itemSlot == 1) {
				short price = bonusTable[lastIndex * 10];
				bonusTable[lastIndex * 10 + 1] = (short) amount;
				// The price ceiling for the chosen class is rounded down to a multiple of
				// basePrices[1]. The price is kept between basePrices[1] and that ceiling. amount
				// must be at least 1 to index layoutData.
				int max = basePrices[0] * layoutData[bonusTable[lastIndex * 10 + 1] - 1] / layoutData[0] / basePrices[1] * basePrices[1];
				if (price > max) {
					bonusTable[lastIndex * 10] = (short) max;
				} else if (price < basePrices[1]) {
					bonusTable[lastIndex * 10] = basePrices[1];
				} else {
					bonusTable[lastIndex * 10] = price;
				}
			} else {
				bonusTable[lastIndex * 10 + itemSlot] = (short) amount;
			}

		}
	}

	private static boolean isTimeReady() {
		int pastTime = (int) (idleTimeMs / 1000L & 0xFF);
		int currentTime = (int) ((idleTimeMs + 125L) / 1000L & 0xFF);
		// This is true only in the last 125 ms before the seconds counter wraps from 255 to 0, for
		// example at 255900 ms it compares 255 with 0. It is also true while no touch has been
		// recorded.
		if (currentTime < pastTime || lastTouchTime == 0L) {
			return true;
		} else {
			return false;
		}
	}

	private static void setupSlot(int slot) {
		int typeIdx = slot / 10;
		// The random offset is divided by 3 before it is added to the type's level, and the result
		// is clamped to 1..5.
		int maxClass = Math.min(headerData[typeIdx * 5 + 2] + randomRange(-3, 4) / 3, 5);
		maxClass = Math.max(1, maxClass);
		bonusTable[slot + 1] = (short) maxClass;
		bonusTable[slot] = (short) (basePrices[0] / 2 + randomRange(0, basePrices[0] / 10) - basePrices[0] / 20);
		// Scales by class and rounds down to a multiple of basePrices[1]. Each slot is a 10-short
		// record.
		bonusTable[slot] = (short) (bonusTable[slot] * layoutData[maxClass - 1] / layoutData[0] / basePrices[1] * basePrices[1]);
		bonusTable[slot + 2] = (short) Math.max(bonusTable[slot] / headerData[typeIdx * 5 + 1] + randomRange(0, 9) - 4, 1);
		bonusTable[slot + 3] = 1;
		bonusTable[slot + 4] = 0;
		// -1 marks the slot as not yet running.
		bonusTable[slot + 5] = -1;

		bonusTable[slot + 6] = 0;


		bonusTable[slot + 7] = 0;
		bonusTable[slot + 9] = 0;
	}

	private static int getSlotValue(int slot) {
		int row = bonusTable[slot + 1] - 1;
		short x = priceFactors[row];
		int basePrice = bonusTable[slot] * layoutData[row] / layoutData[0];
		short sold = bonusTable[slot + 2];

		int typeIdx = slot / 10;
		int slotBase = typeIdx * 5;

		int typeLvl = headerData[slotBase + 2] - 1;
		int skip = Math.abs(row - typeLvl);
		// Each class step away from the type's own level removes 15 percent, divided by slot + 3,
		// which must be non-zero. Two steps with slot + 3 = 1 leave 70 percent. From 7 steps on,
		// the value is 0.
		int distScore = Math.min(basePrice, sold * headerData[slotBase + 1]) * (100 - 15 * skip / bonusTable[slot + 3]);
		int priceMultVal = x;
		int finalPrice;
		if (distScore <= 0) {
			finalPrice = 0;
		} else {
			finalPrice = distScore * priceMultVal / 100;
		}
		return finalPrice;
	}

	private static int getSlotCost(int slot) {
		int lvl = bonusTable[slot + 1] - 1;
		int offer = bonusTable[slot] * layoutData[lvl] / layoutData[0];
		short sold = bonusTable[slot + 2];
		int idx = bonusTable[slot + 3] - 1;




		// The last term grows quadratically. For example, idx 2 adds 800.
		return sold * costScale[lvl] + offer * (lvl + 1) * 3 + ((basePrices[0] << 1) + (200 * idx) * idx);
	}

	private static void settleSlots(boolean flag) {
		int curTime = (int) (idleTimeMs / 1000L & 0xFF);
		int totalDelta = 0;
		for (int s = 0; s < 7; s++) {
			int base = s * 10;
			if (bonusTable[base + 5] < 0) {
				continue;
			}
			// Slot + 5 holds the second (mod 256) of the last settlement, and -1 means the slot is
			// unused. A forced settlement charges the rest of the 255-second period and restarts
			// it at 0.
			if (curTime != bonusTable[base + 5] || flag) {

				int dt;
				if (flag) {
					dt = 255 - bonusTable[base + 5];
					bonusTable[base + 5] = 0;
					int typeIdx = base / 10;
					int slotBase = typeIdx * 5;
					int lvl = headerData[slotBase + 2] - 1;
					int profitFactor = priceFactors[lvl];
					profitFactor -= (lvl + 1) * 3;
					int offer = bonusTable[base] * layoutData[lvl] / layoutData[0];
					int cost = offer * profitFactor;
					cost -= offer / headerData[slotBase + 1] * costScale[lvl];
					int thing = bonusTable[base + 3] - 1;
					cost -= (basePrices[0] << 1);
					int nn = (200 * thing) * thing;
					cost -= nn;
					// A zero reference cost would divide by zero below.
					if (cost == 0) {
						cost = 1;
					}
					int diff = getSlotValue(base) - getSlotCost(base);
					if (diff > cost) {


						// The trend in slot + 8 is the percentage gap to the reference cost,
						// capped at +50 or -50.
						bonusTable[base + 8] = (short) (Math.min(100 * Math.abs(diff - cost) / Math.abs(cost), 50));
					} else {


						bonusTable[base + 8] = (short) (Math.max(-(100 * Math.abs(diff - cost) / Math.abs(cost)), -50));
					}
				}

				else {
					dt = curTime - bonusTable[base + 5];
					bonusTable[base + 5] = (short) curTime;
				}

				// Value and cost are prorated by dt / 255 of one period.
				bonusTable[base + 6] += getSlotValue(base) * dt / 255;
				bonusTable[base + 7] += getSlotCost(base) * dt / 255;
				bonusTable[base + 9] += (short) (getSlotValue(base) * dt / 255 - getSlotCost(base) * dt / 255);
				// A forced settlement pays the accumulated net into the score and clears it.
				if (flag) {
					totalDelta += bonusTable[base + 9];
					bonusTable[base + 9] = 0;
					redrawFlags |= 1;
				}


			}
		}
		addScore(totalDelta);
	}

	private static int getSlotPrice(int slot) {
		int lvl = bonusTable[slot + 8];

		int typeIdx = slot / 10;
		int slotBase = typeIdx * 5;
		int avgTypeVal = headerData[slotBase];
		int price = avgTypeVal * 100;


		// A positive trend adds price / 10000 * lvl², divided first, so prices under 10000 gain
		// nothing. For example, 20000 with trend 10 gives 20200. A negative trend of -50 cuts
		// 20000 to 10910.
		if (lvl > 0) { price = price + price / 10000 * lvl * lvl; } else { price = price + price * lvl / 110; }

		if (price < 1000) {
			price = 1000;
		}

		return price;
	}

	private static void rollTables() {
		if (isTimeReady()) {
			for (int j = 0; j < 8; j++) {
				for (int i = 0; i < 7; i++) {
					int fluct = randomRange(0, 200) - 100;
					int cell = ((i << 3) + j) << 2;
					// The second value moves opposite to the first with the complementary size. A
					// fluct of 30 gives 70, and a fluct of -30 gives -70.
					int spread = fluct < 0 ? -100 - fluct : 100 - fluct;
					// Each cell in levelBytes holds 4 bytes: a base and a swing for each of the
					// two values. optionTable[j] stores them as pairs at 2i and 2i+1.
					optionTable[j][(i << 1) + 1] = (byte) Math.max(levelBytes[cell + 2] + levelBytes[cell + 3] * spread / 100, 0);
					optionTable[j][i << 1] = (byte) Math.max(0, levelBytes[cell] + levelBytes[cell + 1] * fluct / 100);
				}
			}
		}
	}

	private static int rollInterval() {
		int random = randomRange(0, 100);
		int i;
		for (i = 0; i < intervalChances.length; i++) {
			if (random < intervalChances[i]) {
				break;
			}
		}
		// intervalChances must be ascending cumulative thresholds. If none is hit, the result is
		// length * 20.
		return i * 20;
	}

	private static int sumBonus(int index) {
		int result = 0;
		if (amount > extraHeader[index + levelOffset]) {
			// Sums the bonus for every level above the stored one up to amount, for example stored
			// 2 and amount 4 gives bonusCounts[3] + bonusCounts[4]. Otherwise the result is 0.
			for (int i = extraHeader[index + levelOffset] + 1; i <= amount; i++) {
				result += bonusCounts[i];
			}
		}
		return result;
	}

	private static void updateTimers(boolean flag) {
		int curTime = (int) (idleTimeMs / 1000L & 0xFF);
		for (int s = 0; s < 7; s++) {
			int row = s * INPUT_CURRENCY_LABEL;
			if (extraHeader[row] < 0) {
				continue;
			}
			if (curTime != extraHeader[row] || flag) {




				int dt;
				if (flag) {
					dt = 255 - extraHeader[row];
					extraHeader[row] = 0;
				}

				else {
					dt = curTime - extraHeader[row];
					extraHeader[row] = (short) curTime;
				}




				// Income per period is the rate times the level, minus upkeep times (level + 1),
				// prorated by dt / 255.
				extraHeader[row + INTERVAL_CURRENCY2] = (short) (extraHeader[row + INTERVAL_CURRENCY2]
						+ (rateTable[extraHeader[row + intervalOffset]] * extraHeader[row + levelOffset]
						- baseTable[row / INPUT_CURRENCY_LABEL * 3 + 1] * (extraHeader[row + levelOffset] + 1)) * dt / 255);
				if (flag) {
					addScore(extraHeader[row + INTERVAL_CURRENCY2]);

					// CURRENCY3 keeps the last payout, and CURRENCY4 keeps the running total.
					extraHeader[row + INTERVAL_CURRENCY3] = extraHeader[row + INTERVAL_CURRENCY2];
					extraHeader[row + INTERVAL_CURRENCY4] += extraHeader[row + INTERVAL_CURRENCY2];
					extraHeader[row + INTERVAL_CURRENCY2] = 0;

					extraHeader[row + intervalOffset]++;
					// rollInterval always returns a multiple of 20, so the counter rerolls once
					// every 20 settlements and indexes rateTable in between.
					if (extraHeader[row + intervalOffset] % 20 == 0) {
						extraHeader[row + intervalOffset] = (short) rollInterval();
					}
				}
			}
		}
	}

	private static void initTimers() {
		for (int s = 0; s < 7; s++) {
			int row = s * INPUT_CURRENCY_LABEL;
			extraHeader[row] = -1;
			extraHeader[row + levelOffset] = baseTable[s * 3];
			extraHeader[row + intervalOffset] = (short) rollInterval();
			extraHeader[row + INTERVAL_CURRENCY2] = 0;
			extraHeader[row + INTERVAL_CURRENCY3] = 0;
			extraHeader[row + INTERVAL_CURRENCY4] = 0;
		}
	}

	private static void drawButtons() {
		if (colIndex == 0) {
			font.setStyle(FONT_DISABLED);
		} else {
			font.setStyle(FONT_UNBOLD);
		}
		// Label ids swap with the column: 97/96 for column 0 and 95/98 for column 1.
		font.drawLabel(graphics, 97 - (colIndex << 1), 36, 44, 3);
		if (colIndex == 0) {
			font.setStyle(FONT_UNBOLD);
		} else {
			font.setStyle(FONT_DISABLED);
		}
		font.drawLabel(graphics, 96 + (colIndex << 1), 100, 44, 3);
		font.setStyle(FONT_UNBOLD);
	}

	private static int getPulseColor() {
		int rAdj;
		int gAdj;
		if ((frameTick & 0xF) > 7) {
			// A 16-frame triangle wave: frames 0-7 ramp up and frames 8-15 ramp down. Red adds up
			// to 128 and green up to 96 onto the base colour.
			rAdj = (128 - (int) (128L * (frameTick & 7L)) / 7);
			gAdj = (96 - (int) (96L * (frameTick & 7L)) / 7);
			return 4286975 + (rAdj << 16) + (gAdj << 8);
		} else {
			rAdj = (int) (128L * (frameTick & 7L)) / 7;
			gAdj = (int) (96L * (frameTick & 7L)) / 7;
			return 4286975 + (rAdj << 16) + (gAdj << 8);
		}
	}

	private static void drawMessage() {
		if (message != "") {
			graphics.setColor(WHITE);
			graphics.fillRect(10, 88, 156, 32);
			graphics.setColor(BLACK);
			graphics.drawRect(10, 88, 156, 32);
			font.setStyle(FONT_HIGHLIGHT);
			font.drawWrapped(graphics,  message,  88, 104, 3, 156,  false);
		}
	}

	private static void showMessage(int msgId) {
		messageTime = frameTime;
		message = getString(msgId);
	}

	private static void drawChoiceButtons(int yesLabel, int noLabel, int fillVor, boolean enabledY, boolean enabledN, boolean enabledV) {
		if (fillVor == 0) {
			if (enabledY) {
				graphics.setColor(getPulseColor());
			} else {
				graphics.setColor(5347813);
			}
		} else {
			graphics.setColor(3172795);
		}
		graphics.fillRect(40, 193, 46, 12);
		if (fillVor == 1) {
			if (enabledY) {
				graphics.setColor(getPulseColor());
			} else {
				graphics.setColor(5347813);
			}
		} else {
			if (enabledV) {
				graphics.setColor(3172795);
			} else {
				graphics.setColor(4473924);
			}
		}
		graphics.fillRect(88, 193, 46, 12);
		graphics.setColor(BLACK);
		graphics.drawRect(40, 193, 46, 12);
		graphics.drawRect(88, 193, 46, 12);

		graphics.setColor(3242445);
		graphics.drawLine(41, 206, 87, 206);
		graphics.drawLine(87, 194, 87, 205);
		graphics.drawLine(89, 206, 135, 206);
		graphics.drawLine(135, 194, 135, 205);
		font.setStyle(FONT_UNBOLD);
		font.drawLabel(graphics,  yesLabel,  63, 199, 3);
		font.drawLabel(graphics,  noLabel,  111, 199, 3);
	}

	private static boolean hasReadyItems() {
		int count = 0;
		for (int s = 0; s < 7; s++) {
			// A value of <= 0 covers both never started (-1) and just settled (0). baseTable[s*3 +
			// 2] is the level required.
			if (extraHeader[s * INPUT_CURRENCY_LABEL] <= 0 && baseTable[s * 3 + 2] <= level) {
				count++;
			}
		}
		if (count > 0) {
			return true;
		}

		return false;
	}

	private static int findHitIndex() {
		if (selectedIndex < 0 && blockState == 0) {
			if (chapter < 0) {
				return -1;
			}
			int picStart = chapter * 30;
			int picEnd = picStart + 30;
			for (int i = picStart; i < picEnd; i++) {
				// two flag bits per mission slot
				int flags = missionBits[i / 4] & 255;
				flags = (flags >> (i % 4 << 1) & 3);
				if (((flags & 1) == 1)) {
					int cx = tileX(frames[i - picStart][3], frames[i - picStart][2]);
					int cy = tileY(frames[i - picStart][3], frames[i - picStart][2]);
					// Tile coordinates carry 8 fraction bits, so 6144 is a 24-pixel hit box.
					if (player.intersects(cx, cy, cx + 6144, cy + 6144)) {
						// Global mission 0 is returned without starting the effect.
						if (i != 0) {
							animating = true;
							effectTimer = 2000;
							effectType = 1;
							effectStep = 0;
						}
						hasFlag = true;
						return i - picStart;
					}
				}
			}
			return -1;
		}
		return -1;
	}

	private static boolean isActionAllowed() {
		// Each cursorFlags bit adds a blocking condition, and any single one forbids the action.
		if ((cursorFlags & 2) == 2 && active || (cursorFlags & 1) == 1 && !active || (cursorFlags & 4) == 4 && player.getActionCount() != 0 || (cursorFlags & 8) == 8 && stageIndex > 0
				|| (cursorFlags & 0x10) == 16 && (player.states[0] != 4 || (player.flags & 0x800) == 0)) {
			return false;
		}
		return true;
	}

	private static void updateEffects() {
		animTick2++;

		if (cutscene || blockState != 0 || chapter < 0) {
			return;
		}
		if (selectedIndex >= 0) {
			if (state == 40 || state == 4 || state == 8 || state == 88) {
				// This is true only when no bit above the lowest five of cursorFlags is set.
				boolean plainFlags = (cursorFlags | 0x1f) == 31;
				boolean targetBlocked = (cursorFlags & 2) == 2 && active;
				boolean ridingBlocked = (cursorFlags & 0x10) == 16 && (player.states[0] != 4 || (player.flags & 0x800) == 0);
				if (plainFlags && (targetBlocked || ridingBlocked)) {
					return;
				}
				int rx = (cursorX2 >> 8) + offsetX;
				int ry = (cursorY >> 8) + offsetY;
				// The visible area is 176 by 180, and the top 12 rows are excluded.
				if (rx < 176 && rx + cursorW >= 0 && ry < 180 && ry + cursorH >= 12) {
					if (cursorDir != 255 && cursorDir != -1) {
						// Skipping every tenth tick makes the edge markers blink.
						if (animTick2 % 10 != 0) {
							effectSprite.setSequence(6 + (cursorDir >> 2));
							for (int i = 0; i < 4; i++) {
								if (cursorDir == 0) {
									effectSprite.posX = rx + cursorW;
									// The four markers sit at 1/8, 3/8, 5/8 and 7/8 along the
									// edge.
									effectSprite.posY = ry + (i * 2 + 1) * cursorH / 8;
								} else if (cursorDir == 8) {
									effectSprite.posX = rx;
									effectSprite.posY = ry + (i * 2 + 1) * cursorH / 8;
								} else if (cursorDir == 4) {
									effectSprite.posX = rx + (i * 2 + 1) * cursorW / 8;
									effectSprite.posY = ry;
								} else {
									effectSprite.posX = rx + (i * 2 + 1) * cursorW / 8;
									effectSprite.posY = ry + cursorH;
								}
								effectSprite.draw(graphics);
							}
						}
					} else {
						if (hoverTarget != null && (hoverTarget.flags & 0x800) != 0 && hoverTarget != player) {
							graphics.setColor(0xFFFF00);
						}


						else {
							int b = lookupTable(animTick2 * 6 & 0xFF) * 255 / 256;
							graphics.setColor(255, 127 + b / 3, 255);
						}
						for (int i = 0; i < 3; i++) {
							graphics.drawArc(rx - 1 + i, ry - 1 + cursorH / 4 + i, cursorW + 2 - (i << 1), cursorH / 2 + 2 - (i << 1), 0, 360);
						}
					}
				}
				int albertoGU = (baseX >> 8) + offsetX;
				int albertoGU2 = (baseY >> 8) + offsetY;

				if (albertoGU < 176 && albertoGU + prevSizeW >= 0 && albertoGU2 < 180 && albertoGU2 + prevSizeH >= 12) {
					// The base ring is drawn only on ticks 1 and 3. From tick 3 onward, other
					// ticks clear the base point to -1.
					if (animTick2 != 1 && animTick2 != 3) {
						if (animTick2 > 2) {
							baseX = -1;
							baseY = -1;
							return;
						}
					} else {
						graphics.setColor(WHITE);
						if ((state != 8 || (cursorFlags & 2) == 0 || (cursorFlags & 4) != 0) && state != 88) {
							graphics.fillArc(albertoGU - 1, albertoGU2 - 1 + prevSizeH / 4, prevSizeW + 2, prevSizeH / 2 + 2, 0, 360);
							return;
						}
					}
				}
			}
		} else {
			int picStart = chapter * 30;
			int picEnd = picStart + 30;
			for (int i = picStart; i < picEnd; i++) {
				int flags = (missionBits[i / 4] & 255) >> (i % 4 << 1);

				if (((flags & 1) == 1)) {
					short tileRow = frames[i - picStart][3];
					short tileCol = frames[i - picStart][2];
					int tx = tileX(tileRow, tileCol) >> 8;
					int ty = tileY(tileRow, tileCol) >> 8;

					int sx = tx + offsetX;
					int sy = ty + offsetY;
					if (sx <= 176 && sx + 26 + 2 >= 0 && sy <= 180 && sy + 14 + 2 >= 12) {
						int b = lookupTable(animTick2 * 6 & 0xFF) * 255 / 256;
						graphics.setColor(127 + b / 2, 191 + b / 4, 255);


						// In display mode 10 a filled box replaces the rings and the icon.
						if (displayMode == 10) {
							graphics.fillRect(sx, sy, 26, 14);
						}


						else {
							for (int d = 0; d < 3; d++) {
								graphics.drawArc(sx + d, sy + d + 6, 26 - (d << 1), 14 - (d << 1), 0, 360);
							}
							int images = frames[i - picStart][4];
							if (images >= 0) {
								int iconY = sy - ((8 * lookupTable(animTick2 * 10 & 0xFF) / 3 >> 8) + 16);
								images += 2;
								effectSprite.setSequence(images);
								effectSprite.posX = sx + 13;
								effectSprite.posY = iconY + 14 + 6;
								effectSprite.draw(graphics);
							}
						}
					}
				}
			}
		}
	}

}
