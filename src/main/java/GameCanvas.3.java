import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	public static WOF midlet;

	public static Font font;

	public static int currentLevel = 0;
	public static int cursorX;
	public static int cursorY;
	public static int tick;
	public static String[] messages2 = { "", "" };

	public static int[] keyMasks;
	public static int[] animFrame;
	public static int[] state2;
	public static boolean paused;
	public static boolean levelReady;

	public static int[] spriteIds;
	public static int[] actionIds;
	public static int[] health;
	public static int[] action;
	public static boolean[] spriteActive;
	public static int[] entityMode;
	public static int[] flags;
	public static int[] animFrame2;
	public static int[] deathTimer;
	public static int[] spriteAnim;
	public static int[] entityLayer;
	public static boolean paused2;
	public static int[] spriteType;
	public static int[] posX;
	public static int[] posY;
	public static int[] cellOwner;
	public static int[] bounceCount;
	public static int[] spriteFlags;
	public static int[] actorState;
	public static int[] actorFrame;
	public static int[] actorBonus;
	public static int[] animTimer;
	public static int[] animTarget;

	public static boolean dirty;
	public static int[] settings;

	public static short[] attributes;
	public static short[] collisionMap;
	public static Image logoImage;
	public static int imageLoadCount;
	public static Image spriteSheet;
	public static short[] frameTable2;
	public static short[][] spriteFrames;
	public static short[] iconIds;
	public static byte[] byteTable;
	public static short[][] enemyStats;
	public static int errorCode;

	private static void drawDialog(CanvasGraphics canvasGraphics) {
		String currLine = getString(169, 46);
		String nextLine = getString(169, 47);
		String[] currLineWrapped = null;
		String[] nextLineWrapped = null;

		// Text wider than the screen minus 48 pixels is wrapped; the same width test is repeated
		// when drawing, so both tests must stay equal.
		if(font.stringWidth(currLine) > (screenWidth - 48))
			currLineWrapped = splitWords(currLine, screenWidth - 48, font);

		if(font.stringWidth(nextLine) > (screenWidth - 48))
			nextLineWrapped = splitWords(nextLine, screenWidth - 48, font);

		// Each text counts as one line when it was not wrapped.
		int linesCount = (currLineWrapped != null) ? currLineWrapped.length : 1;
		linesCount += (nextLineWrapped != null) ? nextLineWrapped.length : 1;

		canvasGraphics.setColor(0);
		// The box is 16 pixels plus one line height, state2[11], per line. With state2[11] at 14
		// and the first text wrapped into 2 lines, the box is 58 pixels high and the second text
		// starts at y 128.
		canvasGraphics.fillRectangle(0, 90, 240, 16 + (state2[11] * linesCount));
		canvasGraphics.setColor(0xffffff);
		canvasGraphics.drawRectangle(0, 90, 239, 16 + (state2[11] * linesCount));

		if(font.stringWidth(currLine) > (screenWidth - 48))
			for(int i = 0; i < currLineWrapped.length; i++)
				drawTitle(canvasGraphics, currLineWrapped[i], 100 + (state2[11] * i));
		else
			drawTitle(canvasGraphics, currLine, 100 + (state2[11] * 0));

		if(font.stringWidth(nextLine) > (screenWidth - 48))
			for(int i = 0; i < nextLineWrapped.length; i++)
				drawTitle(canvasGraphics, nextLineWrapped[i], 100 + (state2[11] * i) + (state2[11] * ((currLineWrapped != null) ? currLineWrapped.length : 1)));
		else
			drawTitle(canvasGraphics, nextLine, 100 + (state2[11] * ((currLineWrapped != null) ? currLineWrapped.length : 1)));

		// state2[54] picks which text the markers at x 6 and 218 point at: 0 the first, otherwise
		// the second. A text wrapped into more than one line moves its markers down by half a
		// line.
		if(state2[54] == 0) {
			if((currLineWrapped != null) && (currLineWrapped.length > 1)) {
				drawImage(canvasGraphics, iconIds[0], 6, (100 + ((state2[54] * state2[11]) + (state2[11] / 2) + state2[12])));
				drawImage(canvasGraphics, iconIds[1], 218, (100 + ((state2[54] * state2[11]) + (state2[11] / 2) + state2[12])));
			} else {
				drawImage(canvasGraphics, iconIds[0], 6, (100 + ((state2[54] * state2[11]) + state2[12])));
				drawImage(canvasGraphics, iconIds[1], 218, (100 + ((state2[54] * state2[11]) + state2[12])));
			}
		} else if((nextLineWrapped != null) && (nextLineWrapped.length > 1)) {
			drawImage(canvasGraphics, iconIds[0], 6, (100 + (state2[11] / 2) + state2[12] + (state2[11] * ((currLineWrapped != null) ? currLineWrapped.length : 1))));
			drawImage(canvasGraphics, iconIds[1], 218, (100 + (state2[11] / 2) + state2[12] + (state2[11] * ((currLineWrapped != null) ? currLineWrapped.length : 1))));
		} else {
			drawImage(canvasGraphics, iconIds[0], 6, (100 + state2[12] + (state2[11] * ((currLineWrapped != null) ? currLineWrapped.length : 1))));
			drawImage(canvasGraphics, iconIds[1], 218, (100 + state2[12] + (state2[11] * ((currLineWrapped != null) ? currLineWrapped.length : 1))));
		}
	}


	private void enterMenu() {
		// In states 13, 23, 38 and 43 the dialog switches to mode 3 with the second line selected
		// and blank labels, instead of starting the game.
		if(state2[3] == 13 || state2[3] == 23 || state2[3] == 38 || state2[3] == 43) {
			clearKeys();
			state2[54] = 1;
			state2[4] = 3;
			setMessages(" ", " ");
		} else
			initGame();
	}

	private static void initKeyMasks() {
		// Only layouts 0, 1 and 2 exist; any other settings[8] value leaves the masks as they
		// were.
		if(settings[8] == 0) {
			// Each mask ORs one bit per key index taken from animFrame; Java uses only the low 5
			// bits of a shift count, so indexes must stay within 0 to 31 for the bits to differ.
			keyMasks[0] = (1 << animFrame[12]) | (1 << animFrame[14]) | (1 << animFrame[0]);
			keyMasks[1] = (1 << animFrame[15]) | (1 << animFrame[16]);
			keyMasks[2] = (1 << animFrame[5]);
			keyMasks[3] = (1 << animFrame[1]);
			keyMasks[4] = (1 << animFrame[2]);
			keyMasks[5] = (1 << animFrame[3]);
			keyMasks[6] = (1 << animFrame[4]);

		} else if(settings[8] == 1) {
			keyMasks[0] = (1 << animFrame[14]) | (1 << animFrame[0]);
			keyMasks[1] = (1 << animFrame[16]);
			keyMasks[2] = (1 << animFrame[5]) | (1 << animFrame[11]);
			keyMasks[3] = (1 << animFrame[6]) | (1 << animFrame[7]);
			keyMasks[4] = (1 << animFrame[12]) | (1 << animFrame[13]);
			keyMasks[5] = (1 << animFrame[9]);
			keyMasks[6] = (1 << animFrame[10]);

		} else if(settings[8] == 2) {
			keyMasks[0] = (1 << animFrame[0]);
			keyMasks[1] = (1 << animFrame[6]) | (1 << animFrame[8]);
			keyMasks[2] = (1 << animFrame[7]);
			keyMasks[3] = (1 << animFrame[1]);
			keyMasks[4] = (1 << animFrame[2]);
			keyMasks[5] = (1 << animFrame[3]);
			keyMasks[6] = (1 << animFrame[4]);
		}
	}

	private String[] appInfo = new String[2];
	private void readAppProperties() {
		// getAppProperty returns null when the attribute is absent from both the descriptor and
		// the manifest.
		appInfo[0] = ((MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Name");
		appInfo[1] = ((MIDlet)GameCanvas.midlet).getAppProperty("MIDlet-Version");
	}

	private void drawMenu(CanvasGraphics canvasGraphics2) {

		canvasGraphics2.setColor(0);
		canvasGraphics2.fillRectAdjusted(0, 0, screenWidth, (screenHeight - 32), false);
		if(state2[3] == 96)
			canvasGraphics2.drawImage(logoImage, 17, 62,
			Graphics.LEFT | Graphics.TOP);

		drawImage(canvasGraphics2, iconIds[1], 10, 266);
		drawImage(canvasGraphics2, iconIds[0], 214, 266);

		// Page 9 shows the number 10 directly; other pages take their number from table 69 at page
		// plus one.
		String titleText = getString(100, 2) + ((state2[45] == 9) ? ("10") : getString(69, (state2[45] + 1)));
		titleText += getString(100, 31);

		drawTitle(canvasGraphics2, titleText, 266);
		// The hint is hidden on page 0, on page 4 when settings[6] is 1, and on every page from 4
		// on when settings[6] is -1.
		if(!((state2[45] == 0) || ((state2[45] == 4) && (settings[6] == 1)) || ((state2[45] >= 4) && (settings[6] == -1))))
			drawOutlinedTextShaded(canvasGraphics2, getString(100, 30), 246, 255, 255, 0, 128, 128, 0, 1);

		if(state2[45] == 0) {
			String menuName = getString(100, 0) + getString(69, (settings[8] + 1));
			menuName += getString(100, 1);

			drawOutlinedText(canvasGraphics2, menuName, 10, 0);

			drawButtons(canvasGraphics2, 40);

			return;
		}
		else if(state2[45] == 1) {
			drawOutlinedText(canvasGraphics2, getString(100, 18), 10, 0);
			String[] list = new String[] { getString(100, 19), getString(100, 20), getString(100, 21),
					getString(219, 0), getString(100, 22), getString(219, 1) };
			drawTextBlock(canvasGraphics2, list, 2, 35);
		}
		else if(state2[45] == 2) {
			drawOutlinedText(canvasGraphics2, getString(100, 18), 10, 0);
			String[] list = new String[] { getString(100, 23), getString(219, 2),
					getString(100, 24), getString(219, 3),
					getString(100, 25), getString(219, 4) };
			drawTextBlock(canvasGraphics2, list, 2, 35);
		}
		else if(state2[45] == 3) {
			drawOutlinedText(canvasGraphics2, getString(100, 26), 10, 0);
			String[] list = new String[] { getString(100, 27), getString(100, 28),
					getString(100, 29), getString(219, 5),
					getString(219, 6) };
			drawTextBlock(canvasGraphics2, list, 2, 35);
		}
		else if((state2[45] >= 4) && (settings[6] == -1)) {
			String[] list = new String[] { getString(100, 62), getString(100, 63),
					getString(100, 64) };
			drawTextBlock(canvasGraphics2, list, 2, 35);
		}
		else if(state2[45] == 4) {
			String menuName = getString(100, 32) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(canvasGraphics2, menuName, 10, 0);
			if(settings[6] == 0) {
				String[] list = new String[] { getString(100, 33), getString(100, 34), getString(100, 36) };
				drawTextBlock(canvasGraphics2, list, 2, 35);
			} else if(settings[6] == 1) {
				String[] list = new String[] {
						getString(100, 37), getString(219, 7),
						getString(100, 38),
						getString(100, 39), getString(100, 40),
						getString(219, 8),
						getString(100, 41), getString(219, 9) };
				drawTextBlock(canvasGraphics2, list, 2, 35);
			} else if(settings[6] == 2) {
				String[] list = new String[] {
						getString(100, 42), getString(100, 43),
						getString(100, 45) };
				drawTextBlock(canvasGraphics2, list, 2, 35);
			} else if(settings[6] == 3) {
				String[] list = new String[] { getString(100, 46),
						getString(100, 47), getString(100, 49),
						getString(100, 48) };
				drawTextBlock(canvasGraphics2, list, 2, 35);
			} else if(settings[6] == 4) {
				String[] list = new String[] {
						getString(100, 51), getString(100, 52),
						getString(100, 54) };
				drawTextBlock(canvasGraphics2, list, 2, 35);
			}

		}
		else if(state2[45] == 5) {
			String menuName = getString(100, 55) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(canvasGraphics2, menuName, 10, 0);

			// the title stays as the first line when no text matches the setting
			String text1 = menuName;
			String text2 = null;
			if(settings[6] == 0) {
				text1 = getString(100, 56);
			} else if(settings[6] == 1) {
				text1 = getString(100, 57);
			} else if(settings[6] == 2) {
				text1 = getString(100, 58);
			} else if(settings[6] == 3) {
				text1 = getString(100, 59);
			} else if(settings[6] == 4) {
				text1 = getString(100, 60);
			}

			String[] options = new String[4];

			// With settings[6] at 3, text2 and all four options stay null; with 1, the last two
			// options do. drawTextBlock receives those null entries.
			if(settings[6] != 3) {
				String secondTitleName = getString(100, 66) + getString(82, settings[6]);
				text2 = secondTitleName + getString(100, 1);
				options[0] = getString(100, 67);
				options[1] = getString(219, 10);
				if(settings[6] != 1) {
					options[2] = getString(100, 68);
					options[3] = getString(219, 11);

				}
			}
			String[] text = new String[] { text1, "         ", text2, options[0],
					options[1], options[2], options[3] };

			drawTextBlock(canvasGraphics2, text, 2, 35);

		} else if((state2[45] == 6)) {
			String menuName = getString(219, 18) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(canvasGraphics2, menuName, 10, 0);
			String text = "";
			if(settings[6] == 3) {
				text = getString(219, 13);
			} else {
				text = getString(219, 14);
			}

			String[] list = new String[] { getString(219, 12), text,
					getString(219, 15), getString(219, 16), getString(219, 17) };

			drawTextBlock(canvasGraphics2, list, 2, 35);
		}
		else if((state2[45] == 7)) {
			String menuName = getString(219, 18) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(canvasGraphics2, menuName, 10, 0);

			String[] list = new String[] { getString(219, 19), getString(219, 20),
					getString(219, 21), getString(219, 22) };

			drawTextBlock(canvasGraphics2, list, 2, 35);
		}
		else if((state2[45] == 8)) {
			String menuName = getString(219, 18) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(canvasGraphics2, menuName, 10, 0);

			String[] list = new String[] { getString(219, 23), getString(219, 24),
					getString(219, 25), getString(219, 26), getString(219, 27), getString(219, 28)};

			drawTextBlock(canvasGraphics2, list, 2, 35);
		}
		else if((state2[45] == 9)) {
			String menuName = getString(219, 18) + getString(82, settings[6]);
			menuName += getString(100, 1);

			drawOutlinedText(canvasGraphics2, menuName, 10, 0);

			String text1, text2 = "";

			if(settings[6] == 3) {
				text1 = getString(219, 29);
				text2 = getString(219, 30);
			} else {
				text1 = getString(219, 29);
				text2 = getString(219, 33);
			}

			String[] list = null;

			if(settings[6] == 3)
				list = new String[] { text1, text2,
					getString(219, 31), getString(219, 32) };
			else
				list = new String[] { text1, text2, getString(219, 31),
					getString(219, 34) };

			drawTextBlock(canvasGraphics2, list, 2, 35);
		}

	}

	private void drawButtons(CanvasGraphics canvasGraphics5, int i14) {
		// Centers the 12-pixel-high button image in a row of state2[9] pixels; a row of 20 gives
		// an offset of 4.
		int buttonY = ((int) ((state2[9] - 12) / 2));
		if(settings[8] == 0) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			canvasGraphics5.drawImageRegion(spriteSheet, 0, 0, 48, 12, 0, 4,
					i14 + (state2[11] * 0) + buttonY, 20);

			String[] items = new String[] {
					getString(100, 3),
					getString(100, 4),
					getString(100, 5),
					getString(100, 6) };
			drawTextBlockIndented(canvasGraphics5, items, 4, i14);
		} else if(settings[8] == 1) {
			String[] items = new String[] {
					getString(100, 7),
					getString(100, 8),
					getString(100, 9),
					getString(100, 10),
					getString(100, 11),
					getString(100, 12),
					getString(100, 13) };
			drawTextBlockIndented(canvasGraphics5, items, 4, i14);
		} else {
			canvasGraphics5.drawImageRegion(spriteSheet, 0, 0, 48, 12, 0, 4,
					i14 + (state2[11] * 0) + buttonY, 20);

			String[] items = new String[] {
					getString(100, 14),
					getString(100, 15),
					getString(100, 16),
					getString(100, 17)
					};
			drawTextBlockIndented(canvasGraphics5, items, 4, i14);
		}
	}

	// keeps the highest value of state2[67] in the given settings slot
	private static void raiseLevel(int i) {
		// The slot only ever grows, and applyKeyBindings runs only when the value changed.
		if(settings[10 + i] < state2[67]) {
			settings[10 + i] = state2[67];
			applyKeyBindings(10 + i);
		}
	}

	// prepares loading of the given level with the given script table
	private static void openLevel(int levelNum, int battleNum) {
		// state2[56] restarts the load steps at 0 and state2[57] holds the table length;
		// state2[107] starts at 30 until the table sets another base.
		state2[59] = battleNum;
		state2[56] = 0;
		state2[57] = enemyStats[battleNum].length;
		state2[2] = levelNum;
		state2[3] = 25;
		state2[107] = 30;
		setMessages(" ", " ");
		clearTables();
	}

	/**
	 * Returns false only when readBuffer does on step 7; every other step returns true.
	 */
	private boolean stepScript() {
		boolean doScript = true;

		// A collection is requested before each step so memory released by earlier steps is
		// reclaimed before the next load.
		System.gc();
		boolean canLoadFieldSprite = (state2[59] >= 0) && (state2[59] <= 2);

		// One step runs per call, chosen by state2[56]. Steps 1 to 6 load the field images only
		// for tables 0 to 2; setting 3 uses images 743 and 744 and skips the third image.
		switch(state2[56]) {
			case 1:
				if(canLoadFieldSprite) {
					if(settings[6] == 3) {
					    loadImage(743);
					} else {
					    loadImage(740);
					}
				}
				break;

			case 2:
				if(canLoadFieldSprite) {
					if(settings[6] == 3) {
					    loadImage(744);
					} else {
					    loadImage(741);
					}
				}
				break;

			case 3:
				if(canLoadFieldSprite && (settings[6] != 3)) {
					loadImage(742);
				}
				break;

			case 4:
				if(canLoadFieldSprite) {
					if(settings[6] == 3) {
						spriteFrames[1][106] = (short)loadImageSlot(743, 13, 1);
					} else {
						spriteFrames[1][103] = (short)loadImageSlot(740, 12, 1);
					}
				}

				break;

			case 5:
				if(canLoadFieldSprite) {
					if(settings[6] == 3) {
						spriteFrames[1][107] = (short)loadImageSlot(744, 13, 1);
					} else {
						spriteFrames[1][104] = (short)loadImageSlot(741, 12, 1);
					}
				}
				break;

			case 6:
				if(canLoadFieldSprite && (settings[6] != 3)) {
					spriteFrames[1][105] = (short)loadImageSlot(742, 12, 1);
				}
				break;

			case 7:
				doScript = readBuffer(mapRoutes[state2[59]]);
				break;

			// loads up to 10 entries of the script table per call
			default:
				int max;
				// Each call handles at most 10 entries from imageLoadCount on; with imageLoadCount
				// at 15 and a table of 22 entries, max is 22 and 7 entries are handled.
				if((max = (imageLoadCount + 10)) > enemyStats[state2[59]].length)
					max = enemyStats[state2[59]].length;

				for(int i = imageLoadCount; i < max; i++) {
					int instruction;
					// Entries at or above 8192 select the copy count through moduli, entries from
					// 4096 to 8191 set the base passed to loadImageSlot, and lower entries name an
					// image slot; only the last kind loads anything, but every entry advances
					// imageLoadCount.
					if((instruction = enemyStats[state2[59]][i]) >= 8192)
						state2[58] = instruction - 8192;
					else if(instruction >= 4096)
						state2[107] = instruction - 4096;
					else {
						// only load entries whose slot is still empty
						if(((instruction < 449) && (frameTable2[instruction] == -1))
								|| ((instruction >= 449) && (spriteFrames[0][instruction - 449] == -1))) {
							if(instruction < 449) {
								// Image ids are the entry plus 188, so entry 12 loads image 200
								// into frameTable2[12] and entry 500 loads image 688 into column
								// 51 of spriteFrames.
								frameTable2[instruction] = (short)loadImage(instruction + (390 - 202));
							} else {
								// Row 0 gets the loaded image; each further row up to
								// moduli[state2[58]] first copies it and is then replaced by
								// loadImageSlot with base state2[107] shifted by the row. When row
								// 0 holds a value from 740 to 744, the other rows are left
								// untouched.
								for(int ii = 0; ii < moduli[state2[58]]; ii++) {
									if(ii == 0) {
										spriteFrames[ii][instruction - 449] = (short)loadImage(instruction + (390 - 202));
									} else
										if(!((spriteFrames[0][instruction - 449] >= 740) && (spriteFrames[0][instruction - 449] <= 744))) {
											spriteFrames[ii][instruction - 449] = spriteFrames[0][instruction - 449];
										}
								}
								if(moduli[state2[58]] > 1) {
									for(int ii = 1; ii < moduli[state2[58]]; ii++) {
										if(!((spriteFrames[0][instruction - 449] >= 740) && (spriteFrames[0][instruction - 449] <= 744))) {
											spriteFrames[ii][instruction - 449] = (short)loadImageSlot(spriteFrames[ii][instruction - 449], state2[107] + ii - 1
													- 271, 1);
										}
									}
								}
							}
						}
					}
					imageLoadCount++;
				}
				break;
		}

		return doScript;
	}

	private void refreshSlot() {
		unloadImage(spriteFrames[0][113]);
		System.gc();
		// The slot is marked empty before reloading, so if loadImage throws, the slot does not
		// keep the unloaded value.
		spriteFrames[0][113] = -1;
		spriteFrames[0][113] = (short)loadImage(750);
	}

	private static void resetState() {
		state2[7] = 0;
		state2[23] = 0;
		state2[74] = 0;
		state2[3] = 8;
		state2[23] = 30;
	}

	// switches to the given state and resets the sprite tables
	private static void setScreen(int state) {
		// Along with the new state, the menu page state2[45] and position 0 are reset.
		state2[43] = 0;
		state2[3] = state;
		clearArrays();
		levelReady = true;
		paused2 = true;
		state2[44] = 0;
		posX[0] = 0;
		posY[0] = 0;
		state2[45] = 0;
	}

	/**
	 * Both loops cover all 94 slots, including slot 93 used by updateButton.
	 */
	private static void clearArrays() {
		// clear the arrays
		for(int i = 0; i < 94; i++)
			spriteType[i] = 0;
		for(int i = 0; i < 94; i++)
			spriteIds[i] = -1;
	}

	private static void clearAttributes() {
		for(int i = 0; i < 6; i++)
			attributes[i] = 0;
	}

	private void handleInput2() {

		// Only states below 98 and state 523 react to these keys.
		if(!(state2[3] < 98 || state2[3] == 523)) {
			return;
		}
		if(isKeyDown(animFrame[17])) {
			// An empty or single-space label means the key has no action, so pressing it only
			// clears the cursor.
			if(messages2[0].equals("") || messages2[0].equals(" "))
				cursorX = 0;
			else {
				clearKeyStates();
				if(state2[4] == 0) {
					if(state2[3] == 97) {
						errorCode = 4;
						state2[61] = -1;
					}
					else if(state2[3] == 523 ||
							state2[3] == 96 ||
							state2[3] == 29 ||
							state2[3] == 13 ||
							state2[3] == 23 ||
							state2[3] == 31 ||
							state2[3] == 27 ||
							state2[3] == 26 ||
							state2[3] == 36 ||
							state2[3] == 33 ||
							state2[3] == 38 && state2[123] != 3
							&& state2[123] != 1 ||
							state2[3] == 43) {
						enterMenu();
					}
				}
				else if(state2[4] == 1) {
					state2[4] = 0;
					dirty = true;
					enterMenu();
				}
				else if(state2[4] == 2) {
					state2[4] = 1;
					dirty = true;
					setMessages(getString(92, 1),
							getString(92, 0));
				}
				else if(state2[4] == 4) {
					if(state2[3] == 29) {
						state2[4] = 0;
						setMessages(getString(92, 1),
								messages2[1]);
					}
				}
			}
		} else if(isKeyDown(animFrame[18])) {
			if(messages2[1].equals("") || messages2[1].equals(" "))
				cursorY = 0;
			else {
				clearKeyStates();
				if(state2[4] == 1) {
					paused = true;
					state2[4] = 0;
					pollKey();
					paused = false;
					dirty = true;
					setMessages(messages2[0], getString(92, 2));
				}
				else if(state2[4] == 3) {
					return;
				}
				else if(state2[4] == 4) {
					if(state2[3] != 29)
						{
						state2[4] = 1;
						dirty = true;
						setMessages(getString(92, 1),
								getString(92, 0));
					}
				}
				else if(state2[3] == 13 ||
						state2[3] == 23) {
					if(state2[4] == 0) {
						state2[4] = 1;
						clearKeys();
						setMessages(messages2[0], getString(92, 0));
					}
				}
				else if(state2[3] == 97) {
					state2[45] = 0;
					state2[3] = 96;
					setMessages(getString(92, 1),
							" ");
				}
			}
		}
	}

	private void updateButton(int spriteType) {
		initSprite(0, spriteType);

		// spriteType here is the parameter, so the static array is reached through this.
		if(this.spriteType[93] == 0)
			return;

		if(state2[63] != 0) {
			spriteActive[93] = true;

			spriteFlags[93] &= ~0x20;
			if((spriteType == 0) || (spriteType == 2)) {
				// Sprite 93 uses seven tiles per value of state2[63]; with state2[63] at 2 and
				// type 1, the tile is 45 + 7 = 52.
				initSprite(93, 44 + ((state2[63] - 1) * 7));

				if((settings[6] == 1) || (settings[6] == 2)
						|| (settings[6] == 4))
					spriteFlags[93] |= 0x20;
			} else if(spriteType == 1) {
				initSprite(93, 45 + ((state2[63] - 1) * 7));

				if((settings[6] == 1) || (settings[6] == 2)
						|| (settings[6] == 4))
					spriteFlags[93] |= 0x20;
			} else if(spriteType == 3) {
				initSprite(93, 46 + ((state2[63] - 1) * 7));
				spriteFlags[93] |= 0x20;
			} else if((spriteType == 8)
					&& (!(settings[6] == 3)
							&& !((settings[6] == 4) && (state2[63] == 2)))) {
				initSprite(93, 47 + ((state2[63] - 1) * 7));
				if((settings[6] == 0) || (settings[6] == 4))
					spriteFlags[93] |= 0x20;
			} else if(spriteType == 19) {
				initSprite(93, 49 + ((state2[63] - 1) * 7));
				spriteFlags[93] |= 0x20;

			} else if(((spriteType == 7) && ((settings[6] == 1)
						|| (settings[6] == 0) || (settings[6] == 2)))) {
				initSprite(93, 48 + ((state2[63] - 1) * 7));
			} else {
				// health -1 together with spriteActive false marks sprite 93 as unused.
				health[93] = -1;

				spriteActive[93] = false;
			}
		} else {
			health[93] = -1;

			spriteActive[93] = false;
		}
	}

	// initialize an object to the game table
	private static void initSprite(int sprite, int tileNum) {
		actionIds[sprite] = tileNum;
		spriteActive[sprite] = true;
		flags[sprite] = 0;
		health[sprite] = 0;
		action[sprite] = 0;
		actorState[sprite] = 3;

		if(sprite == 0)
			actorFrame[sprite] = 3;
		else
			actorFrame[sprite] = 7;
		updateSprite(sprite, true);

		// Only a non-negative health is raised by one, so a negative value set by updateSprite is
		// kept.
		if(health[sprite] >= 0)
			health[sprite] = health[sprite] + 1;

	}

	public static short[] moduli;

	public static short[][] mapRoutes;

	private static int screenHeight;
	private static int screenWidth;

}
