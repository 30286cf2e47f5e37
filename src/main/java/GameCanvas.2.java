import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   public static WOF midlet;
   public static CanvasGraphics currentGraphics = null;
   
   public static int cursorX;
   public static int cursorY;
   public static int frameTicks;
   public static String[] messages2 = new String[]{"", ""};
   
   public static long seed;
   public static int[] keyStates;
   public static int[] keyMasks;
   public static int[] animFrame;
   public static int[] state2;
   public static int[] spriteIds;
   public static int[] spriteIds2;
   public static int[] entityFlags;
   public static int[] actionIds;
   public static int[] health;
   public static int[] bounceCount;
   public static int[] actorBonus;
   public static int[] gridColsA;
   public static int[] animTarget;
   public static int[] activeList;
   public static int[] settings;
   public static boolean paused3;
   public static Image[] images;
   public static boolean busy;
   public static short[] frameTable2;
   public static short[][] spriteFrames;
   public static short[] iconIds;
   public static int drawStep;
   public static byte[][] imageBytes;
   public static byte[] buffer;
   public static short[] baseX;
   public static short[] dialogLengths;
   public static byte[] dialogFlags;
   public static byte[][] defaultImageBytes;
   public static String[][] messages;
   public static short[] levelFrameData;
   public static boolean frameReady;
   public static String resourcePrefix;
   public static int[] imageOffsets;
   public static int errorCode;
   public static int difficulty;
   public static int currentPlayerLevel;
   public static int bossPhase;
   public static int inputFrozen;
   public static boolean inPaint;
   public static int frameIndex;
   public static int creditIndex;
   public static int[] imageBaseIndex;
   public static short[][] menuRows;
   public static short[][] dialogIds;
   public static byte[][][] groupSlots;
   public static short[][] altGroups;
   public static byte[][][] altSlots;
   public static byte[][][] cacheBuffers;
   public static byte[][] endingBytes;
   
   
   
   private CanvasGraphics graphics;
   public static Font font;
   private boolean started = false;
   private int cursorRow = 0;
   private boolean canMoveDown = false;
   private boolean canMoveUp = false;
   private int pageStart = 0;
   private boolean canScrollDown = false;
   private boolean canScrollUp = false;
   private int fadeAlpha = 0;
   private Image backBuffer = null;
   private boolean introPlaying = true;
   private boolean debugMode = false;
   private long fps = 0L;
   private static int screenHeight;
   private static int screenWidth;
   private static boolean compact;
   
   public final void showNotify() {
      clearKeys();
      this.started = false;
   }

   private void drawBackdrop() {
      // Clears everything above the bottom bar, then limits drawing to the 240x240 play area.
      currentGraphics.setClipRect(0, 0, this.getWidth(), this.getHeight());
      // The bottom 32 pixels are left for drawBottomBar.
      currentGraphics.setColor(0);
      currentGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
      currentGraphics.setClipRect(0, 0, 240, 240);
   }

   /**
    * frameReady is set on every path out of the normal frame, including the early returns.
    */
   public final synchronized void paint(Graphics screen) {
      this.graphics.graphics = screen;

      if (this.introPlaying) {
         drawLogo(this.graphics);
         return;
      } else {
         try {
            if (frameIndex == creditIndex) {
               frameIndex++;
            }
   
            if (currentGraphics == null) {
               currentGraphics = this.graphics;
               if (errorCode != 0 && errorCode != 1 && errorCode != 2) {
                  drawBackdrop();
                  frameReady = true;
                  return;
               }
               drawBackdrop();
               if (state2[3] != 0 && errorCode == 0) {
                  frameReady = true;
                  return;
               }
            }
   
            if (bossPhase != 0) {
               bossPhase = 0;
               currentGraphics = this.graphics;
               drawStep = 0;
               clearKeyStates();
               if (errorCode != 0 && errorCode != 1 && errorCode != 2) {
                  drawBackdrop();
                  frameReady = true;
                  return;
               }
               drawBackdrop();
               if (state2[3] != 0 && state2[3] != 25 && state2[3] != 2 && state2[3] != 35 && state2[3] != 10) {
                  frameReady = true;
                  return;
               }
            }
   
            this.graphics.setClipRect(0, 0, screenWidth, screenHeight);
            if (busy) {
               frameReady = true;
               return;
            }
   
            if (errorCode != 0) {
               this.graphics.setFont(font);
               inPaint = false;
               drawScreenText(this.graphics);
            } else {
               this.graphics.setFont(font);
               inPaint = false;
               this.drawScreen(this.graphics);
            }
   
            // state2[7] cycles through 0..100, one step per painted frame.
            if (++state2[7] > 100) {
               state2[7] = 0;
            }

            if (inputFrozen == 1 && state2[3] != 0 && errorCode == 0 && state2[3] != 25 && state2[3] != 2 && state2[3] != 35 && state2[3] != 10) {
               drawBackdrop();
            }
         } catch (Exception e) {
         }

         drawBottomBar(screen);
      }

      frameReady = true;
      
      // The FPS text sits on a black box so that it stays readable over the scene.
      if (this.debugMode) {
         screen.setColor(255, 0, 255);
         this.graphics.drawText("MEM - Total : " + Runtime.getRuntime().totalMemory() / 1024L + ", Used : " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L, 10, 70 - this.graphics.getTranslationY(), 20);
         screen.setColor(0, 0, 0);
         this.graphics.fillRectangle(10, 43, 65, 18);
         screen.setColor(255, 0, 255);
         this.graphics.drawText("FPS : " + this.fps, 10, 45 - this.graphics.getTranslationY(), 20);
      }

      
   }

   private static void drawBottomBar(Graphics g) {
      int y0 = screenHeight - 32;
   
      // Redefinir Clip
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0, 0, 0);
      g.fillRect(0, y0, screenWidth, 32);
   
      // --- Left text (with shadow) ---
      g.setColor(0x6060FF);
      // The shadow is drawn first, 1 pixel right and down, so that the white text covers it.
      g.drawString(messages2[0], 3, y0 + 12 + 1, Graphics.TOP | Graphics.LEFT);
   
      g.setColor(0xFFFFFF);
      g.drawString(messages2[0], 2, y0 + 12, Graphics.TOP | Graphics.LEFT);
   
      // --- Right text (with shadow) ---
      g.setColor(0x6060FF);
      g.drawString(messages2[1], (screenWidth - 2) + 1, y0 + 12 + 1, Graphics.TOP | Graphics.RIGHT);
   
      g.setColor(0xFFFFFF);
      g.drawString(messages2[1], screenWidth - 2, y0 + 12, Graphics.TOP | Graphics.RIGHT);
   }

   private void drawLogo(CanvasGraphics gc) {
      try {
         gc.setRgbColor(0, 0, 0);
         gc.fillRectAdjusted(0, 0, screenWidth, screenHeight, false);
         
         if (this.backBuffer == null) {
            this.backBuffer = Image.createImage("/logo.png");
         }

         if (this.backBuffer != null) {
            // Anchor 17 is TOP | HCENTER, so x 120 centres the logo on the 240-wide area. In
            // compact mode the vertical margin is scaled by 100/73. For example, height 320 and
            // logo height 100 give 110, which becomes 150.
            gc.drawImage(this.backBuffer, 120, compact ? (screenHeight - backBuffer.getHeight()) / 2 * 100 / 73 : (screenHeight - backBuffer.getHeight()) / 2, 17);
         }
      } catch (Exception e) {
      }
   }
   
   /**
    * messages is indexed first by settings[16], then by base + offset.
    */
   private static String getString(int base, int offset) {
    return messages[settings[16]][base + offset];
 }
   public static void clearKeyStates() {
      for (int i = 0; i < 8; i++) {
         keyStates[i] = 0;
      }

      seed = 0L;
   }

   /**
    * Called when a key is pressed.
    */
   public final void keyPressed(int key) {
      if (this.canMoveDown && key == -2) {
         this.cursorRow++;
      }

      if (this.canMoveUp && key == -1) {
         this.cursorRow--;
      }

      if (this.canScrollDown && key == -2) {
         this.pageStart++;
      }

      if (this.canScrollUp && key == -1) {
         this.pageStart--;
      }

      if (key == -5 || key == -3 || key == -4) {
         this.pageStart = 0;
      }

      // The two soft keys set cursorX and cursorY. isKeyDown reads these flags when given masks -1
      // and -2.
      if (key == -6) {
         cursorX = 1;
      } else if (key == -7) {
         cursorY = 1;
      } else {
         int action;
         if ((action = this.mapKeyToAction(key)) > 0) {
            // seed holds one bit per action while it is held. keyStates[2] latches the press until
            // the next updateKeyState, so a press and release inside one frame is still seen.
            // keyStates[6] counts presses.
            seed |= 1L << action;
            keyStates[2] |= 1 << action;
            keyStates[6]++;
         }
      }
   }

   public final void keyReleased(int key) {
      int action;
      if ((action = this.mapKeyToAction(key)) > 0) {
         // Only the held bit is cleared. A press already latched in keyStates[2] survives the
         // release.
         seed &= ~(1L << action);
      }
   }

   private static boolean isKeyDown(int mask) {
      if (mask == 0) {
         return false;
      } else if (mask == -1) {
         if (cursorX != 0) {
            return true;
         } else {
            return false;
         }
      } else if (mask == -2) {
         if (cursorY != 0) {
            return true;
         } else {
            return false;
         }
      } else {
         if ((keyStates[1] & mask) != 0) {
            return true;
         }

         return false;
      }
   }

   /**
    * The argument is a bit mask, not an action number. It is true while any of those bits is held,
    * or when the mask was pressed this frame.
    */
   private static boolean isActionPressed(int action) {
      if (action <= 0) {
         return false;
      }
      if ((keyStates[0] & action) != 0) {
         return true;
      }
      return isKeyDown(action);
   }

   /**
    * Advances input by one frame. Latched presses move to keyStates[1] and the latch is emptied.
    * The previous held mask moves to keyStates[5], and the low 32 bits of seed become the current
    * held mask. While input is frozen, all of this state is cleared instead.
    */
   private static void updateKeyState() {
      if (inputFrozen != 0) {
         clearKeyStates();
      } else {
         keyStates[7] = keyStates[6];
         keyStates[1] = keyStates[2];
         keyStates[2] = 0;
         keyStates[5] = keyStates[0];
         keyStates[0] = (int)seed;
      }
   }

   /**
    * Codes 48..57 are the digit keys and map to actions 1..10. 42 and 35 are '*' and '#'. The game
    * actions are mapped through the animFrame table: FIRE 8, UP 1, DOWN 6, LEFT 2 and RIGHT 5. 0
    * means no action.
    */
   private int mapKeyToAction(int keyCode) {
      int gameAction = 0;

      // getGameAction throws IllegalArgumentException for a code that is not a valid key, and that
      // case is treated as no game action.
      try {
         gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if (keyCode >= 48 && keyCode <= 57) {
         return keyCode - 48 + 1;
      } else if (keyCode == 42) {
         return animFrame[15];
      } else if (keyCode == 35) {
         return animFrame[16];
      } else if (gameAction == 8) {
         return animFrame[0];
      } else if (gameAction == 1) {
         return animFrame[1];
      } else if (gameAction == 6) {
         return animFrame[2];
      } else if (gameAction == 2) {
         return animFrame[3];
      } else {
         return gameAction == 5 ? animFrame[4] : 0;
      }
   }

   private void updateLoadedFlags() {
      int count = 0;

      for (int i = 0; i < buffer.length; i++) {
         buffer[i] = 0;
      }

      // levelFrameData is read in triples, and only the first value of each triple is a frame.
      // Frames of 512 and above, and frames whose frameTable2 entry is negative, mark nothing.
      for (int i = levelFrameData.length - 3; i >= 0; i -= 3) {
         short frame;
         if ((frame = levelFrameData[i]) < 512 && frameTable2[frame] >= 0) {
            buffer[frameTable2[frame] - 390] = 1;
         }
      }

      this.unloadUnusedImages();
   }

   /**
    * Manages image ids 390..526, using buffer index i for id i + 390. The listed indices are never
    * freed. Missing ids are reloaded in ascending order, which loadResourceChunks relies on.
    */
   private boolean unloadUnusedImages() {
      ByteArrayOutputStream missing = new ByteArrayOutputStream(1);
      Object first = null;
      Object second = null;
      boolean loaded = true;

      for (int i = 0; i <= 136; i++) {
         if (i != 6 && i != 14 && i != 15 && i != 22 && i != 23 && i != 45 && i != 104 && i != 105 && i != 106 && i != 102 && buffer[i] == 0 && images[i + 390] != null) {
            images[i + 390] = null;
         }
      }

      for (int i = 0; i <= 136; i++) {
         if (buffer[i] != 0 && images[i + 390] == null) {
            missing.write(i);
         }
      }

      byte[] missingIds = missing.toByteArray();
      missing.reset();
      if (missingIds.length > 0) {
         short[] ids = new short[missingIds.length];

         for (int i = 0; i < missingIds.length; i++) {
            int id;
            // ByteArrayOutputStream keeps only the low 8 bits, so indices above 127 come back
            // negative. For example, 130 is read back as -126, and adding 256 restores 130.
            if ((id = missingIds[i]) < 0) {
               id += 256;
            }

            ids[i] = (short)(390 + id);
         }

         // Sorts the ids ascending before loading.
         for (int i = 0; i < ids.length - 1; i++) {
            for (int j = i + 1; j < ids.length; j++) {
               if (ids[i] > ids[j]) {
                  short swap = ids[i];
                  ids[i] = ids[j];
                  ids[j] = (short)swap;
               }
            }
         }

         loaded = this.loadResources(ids);
      } else {
         System.gc();
      }

      return loaded;
   }

   // Resources are packed across numbered .jar files of 51200 bytes each.
   private boolean loadResourceChunks(short[] ids, byte[][] buffers) {
      Object first = null;
      Object second = null;
      if (buffers[0] != null) {
         return false;
      } else {
         try {
            int jarIndex = imageOffsets[ids[0]] / 51200;
            InputStream is = this.getClass().getResourceAsStream(resourcePrefix + jarIndex + ".jar");

            for (int n = 0; n < ids.length; n++) {
               if (n == 0) {
                  byte[] skip = new byte[5120];

                  // Skips to the first entry in 5120-byte blocks, then the remainder. For example,
                  // offset 112345 opens file 2, skips 2 blocks (10240 bytes), then 105 bytes.
                  for (int block = 0; block < imageOffsets[ids[0]] % 51200 / 5120; block++) {
                     is.read(skip);
                  }

                  is.read(new byte[(imageOffsets[ids[0]] % 51200) % 5120]);
               } else if (imageOffsets[ids[n - 1]] / 51200 != imageOffsets[ids[n]] / 51200) {
                  int nextJar = imageOffsets[ids[n]] / 51200;
                  is.close();
                  is = this.getClass().getResourceAsStream(resourcePrefix + nextJar + ".jar");
                  byte[] skip = new byte[5120];

                  for (int block = 0; block < imageOffsets[ids[n]] % 51200 / 5120; block++) {
                     is.read(skip);
                  }

                  is.read(new byte[(imageOffsets[ids[n]] % 51200) % 5120]);
               } else {
                  int gap = 0;

                  // Within the same file the stream already sits at the end of the previous entry,
                  // so only the sizes of the ids between the two are skipped. Each size is
                  // offset[k+1] - offset[k].
                  for (int k = ids[n - 1] + 1; k < ids[n]; k++) {
                     gap += imageOffsets[k + 1] - imageOffsets[k];
                  }

                  if (gap > 0) {
                     is.read(new byte[gap]);
                  }
               }

               // An entry may straddle two files. For example, offsets 51000..51300 give startJar
               // 0 and endJar 1, so overflow is 100 and headLength is 200. The 200 bytes come from
               // file 0 and the last 100 from file 1. imageOffsets needs an entry at id + 1.
               short id = ids[n];
               int startJar = imageOffsets[id] / 51200;
               int endJar = imageOffsets[id + 1] / 51200;
               int overflow;
               if (startJar == endJar) {
                  overflow = 0;
               } else {
                  overflow = imageOffsets[id + 1] % 51200;
               }

               int headLength;
               int total = (headLength = imageOffsets[id + 1] - imageOffsets[id] - overflow) + overflow;
               buffers[n] = new byte[total];
               is.read(buffers[n], 0, headLength);
               if (overflow > 0) {
                  // The stream stays on the next file, so the following id continues from there.
                  is.close();
                  is = this.getClass().getResourceAsStream(resourcePrefix + endJar + ".jar");
                  is.read(buffers[n], headLength, overflow);
               }
            }

            is.close();
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   private static boolean loadImageFromBuffer(int imageId) {
      if (imageId >= 203) {
         return false;
      } else {
         try {
            // Slots are counted from the base index selected by settings[6]. The bytes are
            // released even when the image already existed.
            int slot = imageId - imageBaseIndex[settings[6]];
            if (images[imageId] == null && endingBytes[slot] != null) {
               images[imageId] = Image.createImage(endingBytes[slot], 0, endingBytes[slot].length);
            }

            endingBytes[slot] = null;
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Ids of 751 and above are aliases whose real item id comes from dialogLengths. The item id
    * picks a group of packed source bytes.
    */
   private static boolean loadItemImage(int imageId) {
      try {
         int itemId;
         if (imageId < 751) {
            itemId = imageId;
         } else {
            itemId = dialogLengths[imageId - 751];
         }

         int group;
         if (itemId >= 637 && itemId <= 652) {
            group = 0;
         } else if (itemId >= 653 && itemId <= 663) {
            group = 1;
         } else if (itemId >= 664 && itemId <= 674) {
            group = 2;
         } else if (itemId >= 675 && itemId <= 693) {
            group = 3;
         } else if (itemId >= 694 && itemId <= 705) {
            group = 4;
         } else if (itemId >= 706 && itemId <= 717) {
            group = 5;
         } else if (itemId >= 745 && itemId <= 749) {
            group = 6;
         } else if (itemId != 316 && itemId != 317 && itemId != 324 && itemId != 330) {
            if (itemId != 312 && itemId != 314 && itemId != 323 && itemId != 329) {
               if (itemId != 309 && itemId != 311 && itemId != 322 && itemId != 326) {
                  if (itemId == 319 || itemId == 331 || itemId == 332 || itemId == 333) {
                     group = 10;
                  } else {
                     if (itemId != 304 && itemId != 305 && itemId != 320 && itemId != 328) {
                        return false;
                     }

                     group = 11;
                  }
               } else {
                  group = 9;
               }
            } else {
               group = 8;
            }
         } else {
            group = 7;
         }

         for (int k = 0; k < dialogIds[group].length; k++) {
            if (itemId == dialogIds[group][k]) {
               // Group 6 chooses its second buildImage argument by currentPlayerLevel. Its source
               // bytes are released after one build.
               if (group == 6) {
                  if (currentPlayerLevel == 0) {
                     images[imageId] = buildImage(groupSlots[group][k], defaultImageBytes[6]);
                  } else {
                     images[imageId] = buildImage(groupSlots[group][k], imageBytes[14]);
                  }

                  groupSlots[group][k] = null;
                  return true;
               }

               // In groups 0..5, one set of source bytes can build up to three variants.
               // cacheBuffers[group][0..2][k] marks the variants still pending. Aliases use
               // variant 1 when dialogFlags is even and variant 2 when it is odd. The source bytes
               // are released only once all three are cleared.
               if (group >= 0 && group <= 5) {
                  if (imageId >= 751) {
                     images[imageId] = buildImage(groupSlots[group][k], imageBytes[dialogFlags[imageId - 751]]);
                     if (dialogFlags[imageId - 751] % 2 == 0) {
                        cacheBuffers[group][1][k] = 0;
                     } else {
                        cacheBuffers[group][2][k] = 0;
                     }
                  } else {
                     if (group == 2) {
                        images[imageId] = buildImage(groupSlots[group][k], null);
                     } else {
                        images[imageId] = buildImage(groupSlots[group][k], defaultImageBytes[group]);
                     }

                     cacheBuffers[group][0][k] = 0;
                  }

                  if (cacheBuffers[group][0][k] == 0 && cacheBuffers[group][1][k] == 0 && cacheBuffers[group][2][k] == 0) {
                     groupSlots[group][k] = null;
                  }

                  return true;
               }

               images[imageId] = buildImage(groupSlots[group][k], null);
               groupSlots[group][k] = null;
               return true;
            }
         }

         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Only ids 527..622 are handled. Each range maps to one group in altGroups, and the source
    * bytes are released after the image is built.
    */
   private static boolean loadChunkImage(int imageId) {
      int group = 0;

      try {
         if (imageId >= 527 && imageId <= 622) {
            if (imageId >= 527 && imageId <= 541) {
               group = 0;
            } else if (imageId >= 542 && imageId <= 558) {
               group = 1;
            } else if (imageId >= 559 && imageId <= 571) {
               group = 2;
            } else if (imageId >= 572 && imageId <= 593) {
               group = 3;
            } else if (imageId >= 594 && imageId <= 612) {
               group = 4;
            } else if (imageId >= 613 && imageId <= 622) {
               group = 5;
            }

            for (int k = 0; k < altGroups[group].length; k++) {
               if (imageId == altGroups[group][k]) {
                  images[imageId] = buildImage(altSlots[group][k], null);
                  altSlots[group][k] = null;
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      } catch (Exception e) {
         return false;
      }
   }

   private void loadStartImages() {
      if (state2[43] == 0) {
         this.loadResourceChunks(dialogIds[6], groupSlots[6]);
      }

      if (state2[43] == 1) {
         this.loadResources(new short[]{543, 544, 545, 638, 648});
      } else if (state2[43] == 2 || state2[43] == 3 || state2[43] == 4) {
         this.loadResources(new short[]{614, 615, 616, 617, 620});
      }

   }

   /**
    * Linear search over the first state2[141] entries of baseX. An item not found is appended and
    * the count grows, so it returns the new index.
    */
   private static int indexOfItem(int item) {
      for (int i = 0; i < state2[141]; i++) {
         if (baseX[i] == item) {
            return i;
         }
      }

      baseX[state2[141]++] = (short)item;
      return state2[141] - 1;
   }

   /**
    * When images[220] is absent, the listed frameTable2 ranges are released and reset to -1 before
    * the cursor is reloaded.
    */
   private void initGame() {
      clearKeys();
      if (images[220] == null) {
         clearTables();

         for (int i = 0; i < 46; i++) {
            unloadImage(frameTable2[0 + i]);
            frameTable2[0 + i] = -1;
         }

         for (int i = 1; i <= 68; i++) {
            unloadImage(frameTable2[74 + i]);
            frameTable2[74 + i] = -1;
         }

         for (int i = 0; i < 57; i++) {
            unloadImage(frameTable2[145 + i]);
            frameTable2[145 + i] = -1;
         }

         endingBytes = (byte[][])null;
         System.gc();
         loadCursor();
      }

      clearPendingKeys();

      state2[3] = 97;
      setMessages(getString(92, 6), getString(92, 7));
   }

   private void drawMenu(CanvasGraphics gc, boolean selected) {
      // When selected, the layout moves up by 22 at difficulty 1 and by 44 otherwise.
      int offset = 0;
      if (selected) {
         if (difficulty == 1) {
            offset = 22;
         } else {
            offset = 44;
         }

         gc.setColor(0);
         gc.fillRectAdjusted(0, decodeIndex(62 - offset), screenWidth, decodeIndex(186 + offset), false);
         gc.setColor(16777215);
         gc.drawRectAdjusted(0, decodeIndex(62 - offset), screenWidth - 1, decodeIndex(186 + offset), false);
         drawTitleShaded(gc, getString(169, 31), 66 - offset, 255, 255, 0, 128, 128, 0);
      } else {
         drawTitle(gc, getString(169, 33), 2 + (19 - state2[13]) / 2 + 6);
      }

      // fadeAlpha acts as the page index, 0 or 1, of the two settings pages. It is shown as "n/2".
      int top;
      if (fadeAlpha == 0) {
         if (selected) {
            drawShadowText(gc, getString(169, 32), 21, 86 - offset);
            top = 130 - offset;
         } else {
            drawShadowText(gc, getString(169, 34), 21, 56);
            drawGoldText(gc, getString(79, settings[5]), 224, 78);
            String hint;
            if (settings[5] != 2) {
               hint = getString(169, 36);
            } else {
               hint = getString(169, 37);
            }

            this.drawOutlinedTextShaded(gc,
               "(" + getString(169, 35) + " = " + hint + ")",
               98, 240, 240, 240,
               96, 96, 255, 0);
            top = 122;
         }

         drawShadowText(gc, getString(169, 38), 21, top + 0);
         String toggleLabel;
         if (settings[2] != 0) {
            toggleLabel = getString(169, 41);
         } else {
            toggleLabel = getString(169, 42);
         }

         drawGoldText(gc, toggleLabel, 224, top + 22);
         drawShadowText(gc, getString(169, 39), 21, top + 44);
         String levelLabel;
         if (settings[1] != 0) {
            levelLabel = "" + getString(69, settings[1]);
         } else {
            levelLabel = getString(169, 42);
         }

         drawGoldText(gc, levelLabel, 224, top + 66);
      } else {
         if (selected) {
            top = 86 - offset;
         } else {
            top = 56;
         }

         drawShadowText(gc, getString(169, 40), 21, top + 0);
         String toggleLabel;
         if (settings[3] != 0) {
            toggleLabel = getString(169, 41);
         } else {
            toggleLabel = getString(169, 42);
         }

         drawGoldText(gc, toggleLabel, 224, top + 22);
         drawShadowText(gc, getString(169, 43), 21, top + 44);
         String prefix = getString(169, 14);
         drawGoldText(gc, prefix + getString(69, settings[8] + 1), 224, top + 66);
         if (difficulty != 1) {
            drawShadowText(gc, "[" + getString(254, 9) + "]", 21, top + 88);
            drawGoldText(gc, getString(254, 10 + settings[16]), 224, top + 110);
         }
      }

      if (selected) {
         drawImage(gc, iconIds[0], 2, menuRows[selected ? 1 : 0][state2[5]] + state2[12] - offset - 20);
      } else {
         drawImage(gc, iconIds[0], 2, menuRows[selected ? 1 : 0][state2[5]] + state2[12] - offset);
      }

      String pageLabel = getString(100, 2);
      pageLabel = pageLabel + (fadeAlpha + 1) + "/2";
      if (selected) {
         drawImage(gc, iconIds[1], 10, 220);
         drawImage(gc, iconIds[0], 214, 220);
         drawTitle(gc, pageLabel, 220);
      } else {
         drawImage(gc, iconIds[1], 10, 266);
         drawImage(gc, iconIds[0], 214, 266);
         drawTitle(gc, pageLabel, 266);
      }

   }

}
