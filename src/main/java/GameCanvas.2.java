import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	private static int[] frameIds;
	private static byte[] mapCodes;
	private static int[] levelLimits;
	private static byte[] dropChances;
	private static byte[] thresholds;
	private static byte[] defaultFrames;
	private static byte[] intervals;
	private static int[] frameTable;
	static byte[] frameData;
	private static byte[] levelData;
	static short[] bonusTable2;
	private static short[] rowOffsets;
	static short[] animFrames;
	static short[] animSequences;
	private static short[] colOffsets;
	static short[] colTable;
	static short[] actorData;
	private static short[] cellData;
	private static short[] baseTable;
	private static short[] rateTable;
	private static byte[] flagData;
	private static int[] bonusCounts;
	private static byte[] bonusData2;
	private static short[] basePrices;
	private static short[] trapFrames;
	private static byte[] layoutData;
	private static byte[] costScale;
	private static short[] powerupFrames;
	private static Random random;
	private static int[] lookupTable;
	private static Player[] sounds;
	private static int difficulty;
	static int gameState;
	private static int mode;
	private static int nextState;
	private static byte screenState;
	private static int loadStep;
	private static boolean firstFrame = true;
	private static boolean paused2 = false;
	private static boolean countdownActive = false;
	private static String messageText;
	static boolean active = true;
	private static String headerText;
	private static Sprite introTiles;
	private static AnimationPlayer introScreen;
	private static Image backgroundImage;
	private static Sprite menuTiles;
	private static boolean announced;
	private static Image backgroundImage2;
	private static Image iconImage;
	private static Sprite bonusTiles;
	private static int firstItemIndex;
	private static int itemCount;
	private static byte difficulty2 = 1;
	static Graphics graphics = null;
	private static byte[] keyStates;
	static long frameTick = 0L;
	static long lastTick = 0L;
	static boolean paused;
	private static boolean networkAvailable = true;
	static int[][] intTableA;
	static int[][] intTableB;
	static short[][] shortTableA;
	static short[][] shortTableB;
	static short[][] shortTableC;
	static byte[][] byteTableA;
	static byte[][] byteTableB;
	private static byte[] levelLayout;
	private static byte[][] levelFlagsA;
	private static boolean[] loadedFlags;
	private static byte[][] levelFlagsB;
	static int currentLevel;
	static short[][] actorFrames;
	static byte[] keyCodes;
	static boolean halted;
	static Sprite[] sprites;
	public static boolean soundOn;
	private static boolean freezeScreen;
	static byte pendingItem;
	static byte selectedItem;
	static byte pendingAction;
	private static Sprite bannerFont;
	static Sprite font;
	public static int redrawFlags;
	private static short[] enemyData;
	private static int[] gradientFrom;
	private static short[] trapData;
	private static int[] gradientTo;
	public static boolean animating;
	static short[] bonusData;
	private static short[][] bossFrames;
	static int selectedIndex;
	static boolean confirmed;
	static final byte[] counters;
	static final Actor[] actorPool;
	private static int blockState;
	static int scrollX;
	static int scrollY;
	private static int[] bucketHeads;
	private static Image offscreenImage;
	static Graphics backBuffer;
	private static int tickCount;
	private static int fadeCount;
	private static int[] colorPalette;

	private static boolean hasPlayingSound() {
		if (sounds != null) {
			try {
				// Any exception ends the scan early, and the method then reports that nothing is
				// playing.
				for (int i = 0; i < 7; i++) {
					// 400 is Player.STARTED
					if (sounds[i].getState() == 400) {
						return true;
					}
				}
			} catch (Exception ex) {
			}
		}
		return false;
	}

	public static void flushMedia() {
		if (sounds != null) {
			try {
				// The first player that throws stops the loop, so later players are left as they
				// were.
				for (int i = 0; i < 7; i++) {
					sounds[i].stop();
				}
			} catch (Exception ex) {
			}
			System.gc();
		}
	}

	private static void cycleDifficulty() {
		// Difficulty cycles 0→1→2→3→0. Sound restarts only for non-zero values, and only on states
		// 5 and 9.
		difficulty = ++difficulty % 4;
		flushMedia();
		if (difficulty != 0 && gameState == 5) {
			playSoundEffect(0);
		}

		if (difficulty != 0 && gameState == 9) {
			playSoundEffect(5);
		}
	}

	static void setState(int state) {
		// Mode keeps the state we came from. A repeated switch from 9 to 9 leaves it alone, so the
		// state before 9 is not lost. The state-2 loader and its progress bar both read mode.
		if (gameState != 9 || state != 9) {
			mode = gameState;
		}
		gameState = state;
		// Every state begins at sub-step 0 and load step 0.
		screenState = 0;
		loadStep = 0;
		if (state == 6) {
			firstFrame = false;
			Graphics bufferGraphics = backBuffer;
			int height = offscreenImage.getHeight();
			int width = offscreenImage.getWidth();
			int totalHeight = height;
			int stripes = 32;
			int topColor = 16777215;
			int bottomColor = 16157712;
			Graphics g = bufferGraphics;
			// Stripe height is the integer part of height/32. A 192-pixel buffer gives 6-pixel
			// stripes that cover it exactly. Heights not divisible by 32 leave the bottom
			// remainder rows unpainted.
			int stripeHeight = totalHeight / 32;
			int red = 0;
			int green = 0;
			int blue = 0;
			// vertical gradient drawn as 32 horizontal stripes
			for (int row = 0; row < 32; row++) {
				// Red stays 255 while green drops 3 and blue drops 7 per stripe. Stripe 31 is
				// (255,162,38), so no channel goes negative and the 0 branches are never taken.
				red = red >= 0 ? 255 - row * 0 : 0;
				green = green >= 0 ? 255 - row * 3 : 0;
				blue = blue >= 0 ? 255 - row * 7 : 0;
				g.setColor((red << 16) + (green << 8) + blue);
				g.fillRect(0, stripeHeight * row, width, stripeHeight);
			}

			// paused2 records whether the font was available to draw the text over the gradient.
			if (font != null) {
				paused2 = true;
				font.setPalette(3);
				font.drawStringById(backBuffer, 3, 1, 20, 36);
				font.setPalette(0);
				font.setSpacing(5);
				font.drawStringIdAt(backBuffer, 4 + randomRange(0, 3), 10, 40, 20, 156, false);
				font.setSpacing(2);
				font.drawStringById(backBuffer, 0, 173, 191, 40);
			} else {
				paused2 = false;
			}
		}
		if (graphics != null) {
			resetCounters();
		}
	}

	/**
	 * Unlike setState, this keeps mode, screenState and loadStep unchanged.
	 */
	private static void setStateQuiet(int state) {
		gameState = state;
		if (graphics != null) {
			resetCounters();
		}
	}

	private static void runState() {
		boolean wasSoundOn = soundOn;
		stateSwitch: switch (gameState) {
			case -1:
				saveOrLoadGame(true);
				releaseActorSlots();
				bucketHeads = null;
				lookupTable = null;
				random = null;
				backgroundImage = null;
				break;

			case 0:
				loadArchive("/c");
				Sprite.loadLookup(readShortArray(3));
				(bannerFont = new Sprite()).load(readBytes(1), 0);
				System.gc();
				for (int frame = 0; frame < bannerFont.frameCount; frame++) {
					bannerFont.buildCache(frame, 0, -1, -1);
				}

				// Every frame is cached before the pixel data is dropped, so buildCache has to run
				// first.
				bannerFont.unloadPixels();
				bannerFont.setSpacing(4);
				bannerFont.setCharPadding(1);
				closeArchive();
				setState(1);
				break;

			case 1:
				// The first frame only clears the screen black. Loading starts on the following
				// frame.
				if (screenState == 0) {
					graphics.setClip(0, 0, 176, 208);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, 208);
					screenState++;
					break;
				}

				if (screenState == 1) {
					try {
						loadArchive("/t");
						byte[] data = readBytes(1);
						(introTiles = new Sprite()).load(data, 0);
						introTiles.buildCache(0, 0, -1, -1);
						introTiles.unloadPixels();
						introScreen = new AnimationPlayer(introTiles, 88, 104);
						closeArchive();
					} catch (Exception ex) {
						// On failure screenState stays 1, so the archive load is retried on the
						// next frame.
						break;
					}
					screenState++;
				}
				screenState++;
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(16316664);
				graphics.fillRect(0, 0, 176, 208);
				introScreen.advance();
				introScreen.draw(graphics);
				if (introScreen.isFinished()) {
					setState(2);
					introTiles = null;
					introScreen = null;
					System.gc();
				}
				break;

			case 2:
				if (loadStep == 0) {
					font = null;
					System.gc();
					if (lookupTable == null) {
						loadArchive("/a");
						seekEntry(0);
						if (lookupTable != null) {
							lookupTable = null;
						}
						lookupTable = new int[256];
						for (int j = 0; j < 256; j++) {
							lookupTable[j] = readInt();
						}

						closeArchive();
						random = new Random(System.currentTimeMillis());
						System.gc();
					}
					fadeCount = 1;
					renderMapImage();
					if (mode < 2) {
						backBuffer.setColor(0);
						backBuffer.setClip(0, 0, 176, 208);
						backBuffer.fillRect(0, 0, 176, 208);
					}
				} else if (loadStep == 1) {
					if (Actor.spawnXs == null) {
						loadArchive("/e");
						// Tables are assigned by their position in the archive. Their order must
						// match how the "/e" archive is packed.
						byte[][] byteTables = readByteMatrix(0);
						short[][] shortTables = readShortMatrix(1);
						int[][] intTables = readIntMatrix(2);
						closeArchive();
						Actor.spawnXs = shortTables[0];
						Actor.spawnYs = shortTables[1];
						colOffsets = shortTables[2];
						colTable = shortTables[3];
						actorData = shortTables[4];
						cellData = shortTables[5];
						bonusTable2 = shortTables[6];
						rowOffsets = shortTables[7];
						animFrames = shortTables[8];
						animSequences = shortTables[9];
						enemyData = shortTables[10];
						trapData = shortTables[11];
						actorFrames = new short[5][];
						for (int k = 0; k < 5; k++) {
							actorFrames[k] = shortTables[k + 12];
						}

						basePrices = shortTables[17];
						baseTable = shortTables[18];
						rateTable = shortTables[19];
						bonusData = shortTables[20];
						bossFrames = new short[6][];
						for (int k = 0; k < 6; k++) {
							bossFrames[k] = shortTables[k + 21];
						}

						powerupFrames = shortTables[27];
						trapFrames = shortTables[28];
						frameIds = intTables[0];
						levelLimits = intTables[1];
						frameTable = intTables[2];
						bonusCounts = intTables[3];
						colorPalette = intTables[4];
						gradientFrom = intTables[5];
						gradientTo = intTables[6];
						Actor.actorSizes = intTables[7];
						dropChances = byteTables[0];
						thresholds = byteTables[1];
						frameData = byteTables[2];
						levelData = byteTables[3];
						layoutData = byteTables[4];
						costScale = byteTables[5];
						bonusData2 = byteTables[6];
						flagData = byteTables[7];
						levelLayout = byteTables[8];
						(levelFlagsA = new byte[2][])[0] = byteTables[9];
						levelFlagsA[1] = byteTables[10];
						// There is one loaded flag per entry of the first level flag table.
						loadedFlags = new boolean[levelFlagsA[0].length];
						(levelFlagsB = new byte[2][])[0] = byteTables[11];
						levelFlagsB[1] = byteTables[12];
						Actor.actorKinds = byteTables[13];
						mapCodes = byteTables[14];
						intervals = byteTables[15];
						defaultFrames = byteTables[16];
						System.gc();
					}
					loadStringTable(2);
				} else if (loadStep == 2) {
					if (bannerFont == null) {
						loadArchive("/c");
						Sprite.loadLookup(readShortArray(3));
						byte[] data = readBytes(1);
						(bannerFont = new Sprite()).load(data, 0);
						System.gc();
						for (int frame = 0; frame < bannerFont.frameCount; frame++) {
							bannerFont.buildCache(frame, 0, -1, -1);
						}

						bannerFont.unloadPixels();
						bannerFont.setSpacing(4);
						bannerFont.setCharPadding(1);
						closeArchive();
					}
				} else if (loadStep == 3) {
					loadArchive("/d");
					byte[] data = readBytes(2);
					(menuTiles = new Sprite()).load(data, 0);
					closeArchive();
					menuTiles.buildCache(0, 0, -1, -1);
					menuTiles.unloadPixels();
				} else if (loadStep == 6) {
					releaseSound(0);
					closeArchive();
				} else if (loadStep == 4) {
					loadArchive("/b");
					backgroundImage2 = readImage(0);
					if (backgroundImage != null) {
						backgroundImage2 = backgroundImage;
					} else {
						backgroundImage2 = readImage(0);
					}

					iconImage = readImage(2);
					byte[] data = readBytes(1);
					(bonusTiles = new Sprite()).load(data, 0);
					bonusTiles.buildCache(0, 0, -1, -1);
					bonusTiles.unloadPixels();
					if (mode < 2) {
						loadArchive("/t");
						backgroundImage = readImage(0);
					}
					closeArchive();
				}
				int progressPos;
				if (mode == 1) {
					// Mode 1 spreads the seven steps over the full width, e.g. step 3 gives
					// 3*176/6 = 88. Other modes start near the end of a longer bar, e.g. step 0
					// gives 29*176/34 = 150.
					progressPos = (loadStep * 176) / 6;
				} else {
					progressPos = ((29 + loadStep) * 176) / 34;
				}
				drawProgressBar(progressPos);
				loadStep++;
				System.gc();
				if (loadStep >= 7) {
					if (mode < 2) {
						saveOrLoadGame(false);
						MessageBox.init(GloftGAN2.instance, GloftGAN2.game, 176, 208);
						networkAvailable = !MessageBox.hasEntries();
						setState(3);
						// setState has just reset loadStep to 0. Setting it afterwards makes the
						// second option of state 3 the initial selection.
						loadStep = 1;
						break;
					}
					saveOrLoadGame(true);
					if (countdownActive) {
						setState(13);
						break;
					}
					setState(5);
					blockState = 0;
					selectedIndex = -1;
					if (!hasPlayingSound())
						playSoundEffect(0);
				}
				break;

			case 3:
				graphics.setColor(0);
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				bannerFont.setPalette(0);
				bannerFont.drawStringById(graphics, 2, 88, 99, 33);
				graphics.setColor(0xffffff);
				graphics.drawLine(58, 104, 118, 104);
				// The selected entry blinks: bit 3 of frameTick switches the palette every 8
				// ticks.
				bannerFont.setPalette(loadStep != 0 ? 0 : ((frameTick & 8) != 0 ? 0 : 1));
				// Selection 0 shows strings 14 and 13, and selection 1 shows strings 12 and 15.
				bannerFont.drawStringById(graphics, 14 - (loadStep << 1), 88, 119, 3);
				bannerFont.setPalette(loadStep != 1 ? 0 : ((frameTick & 8) != 0 ? 0 : 1));
				bannerFont.drawStringById(graphics, 13 + (loadStep << 1), 88, 134, 3);
				bannerFont.setPalette(0);
				bannerFont.drawStringById(graphics, 29, 1, 205, 36);
				// Only two options exist, so either direction key toggles between 0 and 1.
				if (keyStates[3] < 0 || keyStates[9] < 0) {
					loadStep ^= 1;
				}
				if (keyStates[6] >= 0 && keyStates[14] >= 0) {
					break;
				}
				// The first option forces a non-zero difficulty, and the second forces difficulty
				// 0.
				if (loadStep == 0) {
					if (difficulty == 0) {
						difficulty = 1;
					}
				} else {
					difficulty = 0;
				}
				saveOrLoadGame(true);
				playSoundEffect(0);
				setState(4);
				break;

			case 4:
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(backgroundImage, 88, 0, 17);
				bannerFont.setPalette(0);
				if ((frameTick & 8) == 0) {
					bannerFont.drawStringById(graphics, 3, 88, 160, 17);
				}
				if (keyStates[6] < 0) {
					nextState = -1;
					setState(5);
				}
				break;

			case 5:
				menuSwitch: switch (screenState) {
					case 0:
						redrawFlags = 1;
						// With no requested selection, the cursor starts on item 1 when announced,
						// otherwise on item 0.
						if (nextState == -1) {
							if (announced) {
								loadStep = 1;
							} else {
								loadStep = 0;
							}
						} else {
							loadStep = nextState;
							nextState = -1;
						}
						screenState = 1;
						// The main menu shows seven entries taken from strings 4 to 10.
						firstItemIndex = 4;
						itemCount = 7;
						headerText = getString(11);
						layoutMenu();
						backgroundImage = null;
						System.gc();
						break;

					case 1:
						if (keyStates[6] >= 0 && keyStates[14] >= 0) {
							break;
						}
						switch (loadStep) {
							case 0:
								if (announced) {
									// -2 marks this confirmation as "start a new game" rather than
									// "exit" (-1).
									nextState = -2;
									headerText = getString(4);
									screenState = 6;
									redrawFlags = 1;
									loadStep = 1;
									firstItemIndex = 12;
									itemCount = 2;
									messageText = getString(17);
									break;
								}
								screenState = 5;
								resetGame();
								break;

							case 1:
								if (announced) {
									screenState = 5;
									break;
								}
								break menuSwitch;

							case 2:
								flushMedia();
								MessageBox.open("", 0);
								setState(14);
								break;

							case 3:
								screenState = 2;
								redrawFlags = 1;
								headerText = getString(7);
								firstItemIndex = 19;
								itemCount = 2;
								loadStep = 0;
								break menuSwitch;

							case 4:
								setState(12);
								break;

							case 5:
								setState(13);
								break;

							case 6:
								nextState = -1;
								headerText = getString(10);
								screenState = 6;
								loadStep = 1;
								redrawFlags = 1;
								firstItemIndex = 12;
								itemCount = 2;
								messageText = getString(16);
								break;

							default:
								break menuSwitch;
						}
						break stateSwitch;

					case 2:
						if (keyStates[6] < 0 || keyStates[14] < 0) {
							switch (loadStep) {
								case 0:
									cycleDifficulty();
									break;
								case 1:
									difficulty2 = (byte) (1 - difficulty2);
									vibrate2(200);
									break;
								default:
									break;
							}
						}
						// Back saves the options and returns to the main menu with item 3
						// selected.
						if (keyStates[13] < 0) {
							System.gc();
							saveGame();
							nextState = 3;
							screenState = 0;
							break stateSwitch;
						}
						break;

					case 4:
						break;

					case 5:
						// Only items 0 and 1 lead into a level; any other selection waits here.
						if (loadStep != 0 && loadStep != 1) {
							break;
						}
						currentLevel = 0;
						pendingItem = -1;
						pendingAction = -1;
						// Menu assets are dropped before prepareLevel so their memory is free for
						// the level.
						bannerFont = null;
						backgroundImage2 = null;
						menuTiles = null;
						if (bonusTiles != null) {
							bonusTiles.release();
							bonusTiles = null;
						}
						flushMedia();
						prepareLevel(0);
						System.gc();
						setState(6);
						loadArchive("/c");
						if (font == null) {
							byte[] data = readBytes(0);
							(font = new Sprite()).load(data, 0);
							System.gc();
							font.buildCache(1, 0, -1, -1);
						}
						font.setSpacing(1);
						font.setCharPadding(0);
						closeArchive();
						break stateSwitch;

					case 6:
						if (keyStates[6] >= 0 && keyStates[14] >= 0) {
							if (keyStates[13] < 0) {
								// Cancelling returns to the main menu with the cursor on the item
								// that opened the dialog: 6 for exit, 0 for a new game.
								nextState = nextState == -1 ? 6 : 0;
								screenState = 0;
								messageText = "";
								break stateSwitch;
							}
							break;
						}
						// "Yes" either ends the program (exit dialog) or starts a new game.
						if (loadStep == 0) {
							if (nextState == -1) {
								setState(-1);
								break stateSwitch;
							}
							confirmed = false;
							resetGame();
							screenState = 5;
							loadStep = 0;
							redrawFlags = 1;
							messageText = "";
							break stateSwitch;
						}
						nextState = nextState == -1 ? 6 : 0;
						screenState = 0;
						messageText = "";
						break stateSwitch;

					default:
						screenState = 1;
						headerText = getString(11);
						redrawFlags = 1;
						break;
				}
				drawMenuScreen();
				// Up moves the selection back one item and wraps from 0 to the last item. The
				// network item (2) is skipped before the unannounced item (1), so 3 can cascade
				// 3→2→1→0. Swapping these two checks would leave the selection on a hidden item.
				if (keyStates[3] < 0) {
					if (--loadStep < 0) {
						loadStep = itemCount - 1;
					}
					// skip menu entries that are not available
					if (networkAvailable && screenState == 1 && loadStep == 2) {
						loadStep--;
					}
					if (screenState == 1 && loadStep == 1 && !announced) {
						loadStep--;
					}
					redrawFlags = 4;
					break;
				}
				// Down checks the unannounced item (1) first and then the network item (2), so 0
				// can cascade 0→1→2→3. The order mirrors the Up branch for the same reason.
				if (keyStates[9] < 0) {
					loadStep = ++loadStep % itemCount;
					if (screenState == 1 && loadStep == 1 && !announced) {
						loadStep++;
					}
					if (networkAvailable && screenState == 1 && loadStep == 2) {
						loadStep++;
					}
					redrawFlags = 4;
				}
				break;

			case 6:
				System.out.println("s_game_loadingState = " + loadStep);
				System.out.println("s_game_subState = " + screenState);
				loadClickStep();
				break;

			case 7:
				updateFrame();
				break;

			case 8:
				paintMenu();
				break;

			case 9:
				updateMenu();
				break;

			case 10:
				drawPreview();
				break;

			case 11:
				drawLevelList();
				break;

			case 12:
			case 13:
				updateState();
				break;

			case 14:
				// The back buffer is released while the message box is shown.
				backBuffer = null;
				offscreenImage = null;
				System.gc();
				int key = 0;
				if (keyStates[6] >= 0 && keyStates[14] >= 0) {
					if (keyStates[3] < 0) {
						key = 21;
					} else if (keyStates[9] < 0) {
						key = 32;
					} else if (keyStates[5] < 0) {
						key = 23;
					} else if (keyStates[7] < 0) {
						key = 24;
					} else if (keyStates[13] < 0) {
						key = 26;
					}
				} else {
					// Confirm keys map to 25 whatever direction key is also down.
					key = 25;
				}

				if (MessageBox.handleKey(key)) {
					// The back buffer is recreated once the message box reports that it is
					// finished.
					backBuffer = (offscreenImage = Image.createImage(192, 192)).getGraphics();
					setState(5);
				}
				MessageBox.paint(graphics);

				if (MessageBox.getState() == 0) {
					bannerFont.setPalette(0);
					bannerFont.drawString(graphics, getString(0), 88, 94, 3);
					break;
				}
				if (MessageBox.getState() == 2) {
					bannerFont.setPalette(1);
					bannerFont.drawString(graphics, getString(0), 88, 94, 3);
				}
				break;

			case 16:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 208);
				countdownActive = false;
				if (networkAvailable) {
					setState(5);
					if (!hasPlayingSound()) {
						playSoundEffect(0);
					}
					break;
				}
				if (bannerFont != null) {
					bannerFont.setPalette(1);
					bannerFont.drawStringIdAt(graphics, 162, 88, 104, 3, 176, false);
					bannerFont.setPalette(0);
					bannerFont.drawString(graphics, getString(170), 0, 205, 36);
				}
				if (keyStates[14] < 0) {
					MessageBox.open("", 0);
					setState(14);
				}
				break;

			// An unknown state shuts down through state -1.
			default:
				setState(-1);
				break;
		}
		// This is checked after the state ran, so a freeze request overrides any state set during
		// this frame.
		if (freezeScreen) {
			freezeScreen = false;
			setState(9);
		}
		// soundOn lasts only one frame unless an animation is running.
		if (wasSoundOn && !animating) {
			soundOn = false;
		}
	}
}
