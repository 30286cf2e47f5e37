import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static WOF midlet;
  public static CanvasGraphics currentGraphics = null;
  public static int currentLevel = 0;
  public static String[] messages2 = { "", "" };
  public static int[] animFrame;
  public static int[] state2;
  public static boolean paused;
  public static boolean levelReady;
  public static int[] spriteIds;
  public static int[] spriteIds2;
  public static int[] actionIds;
  public static int[] health;
  public static boolean[] spriteActive;
  public static boolean[] spriteHidden;
  public static int[] entityMode;
  public static int[] deathTimer;
  public static int[] spriteAnim;
  public static int[] entityLayer;
  public static int[] spriteType;
  public static int[] posX;
  public static int[] angle;
  public static int[] cellDamage;
  public static int[] cellOwner;
  public static int[] actorY;
  public static int[] actorState;
  public static int[] actorFrame;
  public static int[] actorDir;
  public static int[] actorBonus;
  public static int[] animTimer;
  public static int[] gridColsA;
  public static int[] gridColsB;
  public static int[] animTarget;
  public static boolean soundOn;
  public static boolean dirty;
  public static boolean loaded;
  public static boolean inMenu;
  public static int[] settings;
  public static short[] commandData;
  public static boolean paused3;
  public static boolean canUpgrade;
  public static boolean dirty3;
  public static boolean dialogOpen;
  public static Image[] images;
  public static boolean busy;
  public static int imageLoadCount;
  public static short[] frameTable2;
  public static byte[][] imageBytes;
  public static byte[] dialogFlags;
  public static int[] chapterIndex;
  public static short[][] enemyStats;
  public static short[][] scriptRows;
  public static boolean hardMode;
  public static boolean frameReady;
  public static boolean active;
  public static String resourcePrefix;
  public static int[] imageOffsets;
  public static int errorCode;
  public static int loadError;
  public static int difficulty;
  public static int reloadFlag;
  public static int frameIndex;
  public static int creditIndex;
  public static short[] cursorRowOffsets;
  public static int[] imageBaseIndex;
  public static short[][] menuRows;
  public static int[] levelPrices;
  public static short[][] dialogIds;
  public static byte[][][] groupSlots;
  public static short[][] altGroups;
  public static byte[][][] altSlots;
  public static byte[] cacheStates;
  public static byte[] animPending;
  private int fadeAlpha = 0;
  private boolean cursorMoved = false;

  private synchronized void updateGame() {
    if (cursorMoved) {
      settings[4] = 4;
    }
    try {
      // No frame drawn yet. Re-arm and wait without advancing any state.
      if (!frameReady) {
        active = true;
        return;
      }
      // active is a one-shot gate. It is cleared while a tick runs and set again at every normal
      // exit, so a second call made before that returns at once.
      if (active) {
        active = false;
      } else if (!active) {
        return;
      }

      // Only advance when the tick counter is exactly one step behind the frame counter.
      if (creditIndex != frameIndex - 1) {
        // Resync when the counters drift: if frameIndex fell behind creditIndex or ran more than
        // one step ahead, it snaps back to creditIndex and this tick is skipped. Example:
        // creditIndex 10 and frameIndex 14 give frameIndex 10, and advancing resumes once
        // frameIndex reaches 11.
        if (frameIndex < creditIndex || creditIndex < frameIndex - 1) {
          frameIndex = creditIndex;
        }

        active = true;
        return;
      }

      // Reaching this point means frameIndex was creditIndex + 1, so both equal 257 here.
      // Resetting both to 0 keeps them in step after the wrap.
      if (++creditIndex > 256) {
        frameIndex = 0;
        creditIndex = 0;
      }

      if (busy) {
        active = true;
        return;
      }

      // While errorCode is nonzero, only handleInput runs and the state machine below stays
      // frozen.
      if (errorCode != 0) {
        handleInput();
        active = true;
        return;
      }

      handleInput2();
      // A nonzero state2[4] is an overlay that takes all input this tick and returns before the
      // screen switch.
      if (state2[4] != 0) {
        if (state2[4] == 1) {
          // Left or right jumps between the first column (rows 0 to 2) and the second (rows 3 and
          // up). fadeAlpha records which column holds the cursor.
          if (isKeyDown(1 << animFrame[3] | 1 << animFrame[4])) {
            fadeAlpha = fadeAlpha == 0 ? 1 : 0;
            state2[5] = fadeAlpha == 0 ? 0 : 3;
          }
          if (isKeyDown(1 << animFrame[1])) {
            int value;
            if (difficulty == 1) {
              value = 4;
            } else {
              value = 5;
            }
            // Up from row 0 wraps to the last row: 4 on difficulty 1, otherwise 5.
            state2[5] = state2[5] <= 0 ? value : state2[5] - 1;
            if (state2[5] > 2) {
              fadeAlpha = 1;
            } else {
              fadeAlpha = 0;
            }
          } else if (isKeyDown(1 << animFrame[2])) {
            int value;
            if (difficulty == 1) {
              value = 4;
            } else {
              value = 5;
            }
            state2[5] = state2[5] >= value ? 0 : state2[5] + 1;
            if (state2[5] > 2) {
              fadeAlpha = 1;
            } else {
              fadeAlpha = 0;
            }
          } else if (isKeyDown(1 << animFrame[0])) {
            if (state2[5] == 0) {
              // Row 0 confirms only when neither side key is held.
              if (!isKeyDown(1 << animFrame[3] | 1 << animFrame[4])) {
                state2[4] = 2;
                state2[45] = 0;
                setMessages(getString(92, 0), " ");
              }
            } else if (state2[5] == 1) {
              settings[2] = (settings[2] + 1) % 2;
              applyKeyBindings(2);
            } else if (state2[5] == 2) {
              if (isKeyDown(1 << animFrame[3])) {
                // settings[1] cycles through 0 to 5, backward while key 3 is held and otherwise
                // forward.
                if (--settings[1] < 0) {
                  settings[1] = 5;
                }
              } else if (++settings[1] > 5) {
                settings[1] = 0;
              }
              applyKeyBindings(1);
            } else if (state2[5] == 3) {
              settings[3] = (settings[3] + 1) % 2;
              applyKeyBindings(3);
            } else if (state2[5] == 4) {
              state2[4] = 4;
              setMessages(" ", getString(92, 0));
            } else if (state2[5] == 6 || state2[5] == 5) {
              if (isKeyDown(1 << animFrame[3])) {
                setMenuIndex(settings[16] != 0 ? settings[16] - 1 : 4);
              } else {
                setMenuIndex(settings[16] = settings[16] != 4 ? settings[16] + 1 : 0);
              }
              applyKeyBindings(16);
              setMessages(getString(92, 1), getString(92, 0));
            }
          }
        } else if (state2[4] == 2) {
          if (isKeyDown(1 << animFrame[4])) {
            // state2[45] cycles through 0 to 9 in both directions.
            state2[45] = state2[45] < 9 ? state2[45] + 1 : 0;
            resetTextState();
          } else if (isKeyDown(1 << animFrame[3])) {
            state2[45] = state2[45] > 0 ? state2[45] - 1 : 9;
            resetTextState();
          }
        } else if (state2[4] == 3) {
          if (isKeyDown(1 << animFrame[1] | 1 << animFrame[2])) {
            // state2[54] is a two-way choice, flipped with XOR 1.
            state2[54] = state2[54] ^ 1;
          } else if (isKeyDown(1 << animFrame[0])) {
            state2[4] = 0;
            if (state2[54] == 0) {
              raiseLevel(settings[6]);
              clearTables();
              initGame();
            } else {
              paused = true;
              pollKey();
              if (state2[3] != 13 && state2[3] != 23) {
                setMessages(getString(92, 1), " ");
              } else {
                setMessages(getString(92, 1), getString(92, 2));
              }
              paused = false;
            }
          }
        } else if (state2[4] == 4) {
          if (isKeyDown(1 << animFrame[4] | 1 << animFrame[0])) {
            // settings[8] cycles through 0 to 2. The key masks are rebuilt before the binding is
            // applied.
            settings[8] = settings[8] != 2 ? settings[8] + 1 : 0;
            initKeyMasks();
            applyKeyBindings(8);
          } else if (isKeyDown(1 << animFrame[3])) {
            settings[8] = settings[8] != 0 ? settings[8] - 1 : 2;
            initKeyMasks();
            applyKeyBindings(8);
          }
        }

        active = true;
        return;
      }

      switch (state2[3]) {
        case 0:
        resourcePrefix = "/";
        state2[56] = 0;
        state2[3] = 2;
        break;
        case 1:
        case 3:
        case 30:
        case 31:
        case 33:
        case 34:
        case 36:
        case 37:
        case 46:
        case 47:
        break;
        case 2:
        // Staged loading. state2[56] counts steps and state2[57] holds the last step. Step 0 sets
        // the count, steps 1 to 12 each run one runPendingState per tick, and then the state moves
        // to 4.
        if (state2[56] == 0) {
          state2[57] = 12;
          state2[56]++;
        } else {
          if (state2[56] <= state2[57]) {
            runPendingState();
            state2[56]++;
            // A failed load step sets errorCode, so from the next tick only handleInput runs.
            if (loadError != 0) {
              errorCode = 12;
              state2[61] = -1;
            }
          } else {
            state2[3] = 4;
          }
        }
        break;
        case 4:
        currentLevel = 2;
        currentGraphics = null;
        initGame();
        break;
        case 7:
        resetState();
        break;
        case 8:
        state2[3] = 11;
        state2[23] = 110;
        unloadCursor();
        clearArrays();
        levelReady = true;
        dirty3 = false;
        break;
        case 11:
        dialogOpen = false;
        if (settings[4] == 0) {
          setScreen(9);
          resetGame(0, 38);
          dirty = true;
        } else {
          setScreen(27);
          setMessages(getString(92, 1), messages2[1]);
        }
        state2[23] = 0;
        state2[67] = 0;
        break;
        case 25: {
          if (state2[56] == 0) {
            state2[57] = 7;
            imageLoadCount = 0;
            // Step count is 7 plus one per ten rows, rounded up. Example: 23 rows give 7 + 2 + 1 =
            // 10 steps.
            int length = enemyStats[state2[59]].length;
            state2[57] += length / 10;
            if ((length % 10) != 0) {
              state2[57]++;
            }
            clearKeys();
            clearPendingKeys();
            System.gc();
            state2[56]++;
          } else {
            if (state2[56] <= state2[57]) {
              // The step advances only when stepScript reports done, so one step may repeat over
              // several ticks.
              if (stepScript()) {
                state2[56]++;
              }
              break;
            }

            int value;
            if ((value = state2[59]) <= 5) {
              System.gc();
            } else if (value == 6) {
              loadMapData();
              for (int j = 0; j < 3; j++) {
                // These are the three frames just before this level's cursor row offset. Value 6
                // drops them and value 7 reloads any that are missing.
                short frame = frameTable2[cursorRowOffsets[settings[6]] - 3 + j];
                images[(int) frame] = null;
              }
            } else if (value == 7) {
              loadMapData();
              for (int j = 0; j < 3; j++) {
                short frame = frameTable2[cursorRowOffsets[settings[6]] - 3 + j];
                if (images[(int) frame] == null) {
                  // A chunk's byte length is the gap to the next offset, so imageOffsets needs an
                  // entry after the last frame.
                  images[(int) frame] = Image.createImage(
                      readChunk(frame),
                      0,
                      imageOffsets[(int) (frame + 1)] - imageOffsets[(int) frame]);
                }
              }
            }

            if (state2[59] >= 6) {
              setMessages(getString(92, 1), messages2[1]);
            }

            flushKeys();
            // Return to the state saved in state2[2] before loading began.
            state2[3] = state2[2];
            dirty = false;
          }
          break;
        }
        case 26:
        if (isKeyDown(1 << animFrame[4])) {
          // Forward cycling skips 1 and 4, so the selection only takes the values 0, 2 and 3.
          // Example: 3 steps to 4 and becomes 0.
          state2[61] = (state2[61] + 1) % 5;
          if (state2[61] == 1) {
            state2[61] = 2;
          } else if (state2[61] == 4) {
            state2[61] = 0;
          }
        } else if (isKeyDown(1 << animFrame[3])) {
          state2[61] = state2[61] > 0 ? state2[61] - 1 : 4;
          // Backward cycling skips 1 and 4 in the same way. Example: 0 wraps to 4 and becomes 3.
          if (state2[61] == 1) {
            state2[61] = 0;
          } else if (state2[61] == 4) {
            state2[61] = 3;
          }
        } else if (isKeyDown(1 << animFrame[0])) {
          state2[56] = 0;
          state2[3] = 35;
        }
        break;
        case 27: {
          int value;
          // The selection range is capped at 0 to 4 even if settings[4] is larger.
          if ((value = settings[4]) > 4) {
            value = 4;
          }

          if (isKeyDown(1 << animFrame[4])) {
            state2[43] = state2[43] >= value ? 0 : state2[43] + 1;
          } else if (isKeyDown(1 << animFrame[3])) {
            state2[43] = state2[43] <= 0 ? value : state2[43] - 1;
          } else if (isKeyDown(1 << animFrame[0])) {
            if (state2[43] <= settings[4]) {
              state2[3] = 9;
              canUpgrade = state2[43] == 0;
              state2[44] = 0;
              // Skip forward past one 64-terminated script block per selected entry.
              for (int j = 0; j < state2[43]; j++) {
                while (scriptRows[state2[44]][0] != 64) {
                  state2[44]++;
                }

                state2[44]++;
              }
              // resetGame runs only for entries 0, 1 and 3.
              if (state2[43] < 4 && state2[43] != 2) {
                resetGame(0 + state2[43], 38);
                setMessages(" ", " ");
              }
            }
          }
          break;
        }
        case 29:
        if (isKeyDown(1 << animFrame[3] | 1 << animFrame[4])) {
          fadeAlpha = fadeAlpha == 0 ? 1 : 0;
          state2[5] = fadeAlpha == 0 ? 0 : 3;
        }
        if (isKeyDown(1 << animFrame[1])) {
          int value;
          if (difficulty == 1) {
            // The row count comes from menuRows[0], with one row fewer on difficulty 1. The cursor
            // wraps over 0 to value - 1.
            value = menuRows[0].length - 2;
          } else {
            value = menuRows[0].length - 1;
          }
          state2[5] = state2[5] <= 0 ? value - 1 : state2[5] - 1;
          if (state2[5] > 2) {
            fadeAlpha = 1;
          } else {
            fadeAlpha = 0;
          }
        } else if (isKeyDown(1 << animFrame[2])) {
          int value;
          if (difficulty == 1) {
            value = menuRows[0].length - 2;
          } else {
            value = menuRows[0].length - 1;
          }
          state2[5] = state2[5] >= value - 1 ? 0 : state2[5] + 1;
          if (state2[5] > 2) {
            fadeAlpha = 1;
          } else {
            fadeAlpha = 0;
          }
        } else if (isKeyDown(1 << animFrame[0])) {
          if (state2[5] == 0) {
            if (isKeyDown(1 << animFrame[3])) {
              settings[5] = settings[5] != 0 ? settings[5] - 1 : 2;
            } else {
              settings[5] = settings[5] != 2 ? settings[5] + 1 : 0;
            }
            applyKeyBindings(5);
          } else if (state2[5] == 1) {
            settings[2] = (settings[2] + 1) % 2;
            applyKeyBindings(2);
          } else if (state2[5] == 2) {
            if (isKeyDown(1 << animFrame[3])) {
              if (--settings[1] < 0) {
                settings[1] = 5;
              }
            } else if (++settings[1] > 5) {
              settings[1] = 0;
            }
            applyKeyBindings(1);
          } else if (state2[5] == 3) {
            settings[3] = (settings[3] + 1) % 2;
            applyKeyBindings(3);
          } else if (state2[5] == 4) {
            state2[4] = 4;
            setMessages(getString(92, 0), messages2[1]);
          } else if (state2[5] == 6 || state2[5] == 5) {
            if (isKeyDown(1 << animFrame[3])) {
              setMenuIndex(settings[16] != 0 ? settings[16] - 1 : 4);
            } else {
              setMenuIndex(settings[16] != 4 ? settings[16] + 1 : 0);
            }
            applyKeyBindings(16);
            setMessages(getString(92, 1), " ");
          }
        }
        break;
        case 35:
        if (state2[56] == 0) {
          state2[57] = 11;
          setMessages(" ", " ");
          // settings[6] is rewritten and applied only when the chosen level changed.
          if (state2[61] != settings[6]) {
            settings[6] = state2[61];
            applyKeyBindings(6);
          }

          state2[56]++;
        } else {
          if (state2[56] <= state2[57]) {
            if (runLoadPhase()) {
              state2[56]++;
            }
            break;
          }
          // After 11 load phases, control passes to state 7.
          state2[3] = 7;
        }
        break;
        case 95:
        setScreen(97);
        setMessages(" ", messages2[1]);
        break;
        case 96:
        if (isKeyDown(1 << animFrame[4])) {
          state2[45] = state2[45] < 9 ? state2[45] + 1 : 0;
          resetTextState();
        } else if (isKeyDown(1 << animFrame[3])) {
          state2[45] = state2[45] > 0 ? state2[45] - 1 : 9;
          resetTextState();
        } else if (isKeyDown(1 << animFrame[0])) {
          resetTextState();
          initGame();
        }
        break;
        case 97:
        if (isKeyDown(1 << animFrame[0])) {
          if (state2[48] == 0) {
            setMessages(getString(92, 1), " ");
            // A settings[6] of -1 means no level was chosen yet, and the selection then starts at
            // 0.
            if (settings[6] != -1) {
              state2[61] = settings[6];
            } else {
              state2[61] = 0;
            }
            state2[3] = 26;
            state2[94] = 1;
            inMenu = true;
            state2[68] = 0;
            state2[95] = 3;
            state2[65] = 0;
            state2[102] = 0;
            canUpgrade = true;
            state2[28] = 0;
            state2[27] = 0;
            state2[63] = 0;
            state2[64] = 0;
            initKeyMasks();
            clearShorts();
          } else if (state2[48] == 1) {
            state2[3] = 31;
            setMessages(getString(92, 1), " ");
          } else if (state2[48] == 2) {
            state2[3] = 29;
            setMessages(getString(92, 1), " ");
          } else if (state2[48] == 3) {
            state2[3] = 523;
            setMessages(getString(92, 1), " ");
          }
        } else if (isKeyDown(1 << animFrame[4])) {
          // state2[48] cycles through 0 to 3.
          state2[48] = (state2[48] + 1) % 4;
        } else if (isKeyDown(1 << animFrame[3])) {
          state2[48] = state2[48] == 0 ? 3 : state2[48] - 1;
        }
        break;
        default: {
          updateFrame();
          if (!hardMode && soundOn && !paused3) {
            hardMode = true;
            releaseImages();
          }

          for (int value = 0; value < cacheStates.length; value++) {
            // A flag of 1 means a load is pending. It is cleared before loading, so each request
            // loads the group once.
            if (cacheStates[value] == 1) {
              cacheStates[value] = 0;
              loadResourceChunks(dialogIds[value], groupSlots[value]);
            }
          }

          for (int value = 0; value < animPending.length; value++) {
            if (animPending[value] == 1) {
              animPending[value] = 0;
              loadResourceChunks(altGroups[value], altSlots[value]);
            }
          }

          int value;
          // Hit checks run only in these play states, over the first state2[85] entries of
          // spriteAnim, which hold sprite indices.
          if ((value = state2[3]) >= 12 && value <= 17 || value >= 21 && value <= 24 || value == 28
              || value == 32 || value == 38 || value == 39 || value == 40 || value == 41
              || value == 44) {
            for (int j = 0; j < state2[85]; j++) {
              int index = spriteAnim[j];
              if (spriteActive[index]
                  && !spriteHidden[index]
                  && spriteIds[index] != -1
                  && actionIds[index] < 8192) {
                hasHitAt(spriteIds[index], posX[index] + spriteIds2[index], deathTimer[index]);
              }
            }
          }

          if (reloadFlag == 1) {
            reloadFlag = 0;
            // Slot 0 is left untouched. Only slots 1 to 93 are reset.
            for (int j = 1; j < 94; j++) {
              spriteType[j] = 0;
            }

            for (int j = 1; j < 94; j++) {
              deactivateSprite(j);
            }

            clearKeys();
            clearTables();
            raiseLevel(settings[6]);
            // Setting errorCode freezes the state machine from the next tick.
            errorCode = 5;
            state2[61] = -1;
          }
          break;
        }
      }

      // currentLevel counts down one loadFonts call per tick once graphics exist. State 4 sets it
      // to 2 and clears currentGraphics.
      if (currentLevel > 0 && currentGraphics != null) {
        currentLevel--;
        loadFonts();
        dirty = true;
      }

      active = true;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  private static void setMenuIndex(int i1) {
    settings[16] = i1;
  }
}
