import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static WOF midlet;
    public static Font currentFont;
    public static int gameState;
    public static int[] gameVars;
    public static int[] counters;
    public static int[] timers;
    public static int[] offsets;
    public static int[] limits;
    public static int[] positions;
    public static boolean running;
    public static boolean ready;
    public static int[] settings;
    public static short[] attributes;
    public static short[] mapCells;
    public static short[] eventTable;
    public static short[] sourceTable;
    public static short[] lengthTable;
    public static Image[] images;
    public static Image cursorImage;
    public static Image activeCursorImage;
    public static Image upArrowImage;
    public static int extraImageCount;
    public static short[] imageSlots;
    public static short[][] variantSlots;
    public static short[] extraSlots;
    public static short[] reservedSlots;
    public static int cursorSlot;
    public static byte[][] imageBytes;
    public static short[] chunkSlots;
    public static byte[] publicBuffer;
    public static short[] dialogLengths;
    public static byte[] extraImageVisibility;
    public static byte[][] extraPalettes;
    public static int[] imageOffsets;
    public static short[][][] current_lvl;
    public static short[][] collider_lvl;
    public static short[][] topBarMenuIcons;
    public static String resourcePrefix;
    public static int[] pngOffset;
    public static int[] dataOffsets;
    public static int loadError;
    public static short[] stageImageCounts;
    public static int[] imageBaseIndex;
    public static int[] refreshRect;
    public static short[][] iconIds;
    public static byte[][][] altFrameImages;
    public static short[][] altFrameIds;
    public static byte[][][] oilCanOffY;
    public static byte[][][] altFrameActive;
    public static byte[] altFrameStates;
    public static byte[] descSpriteLoaded;
    public static short[] healthTable;
    public static short[] damageTable;
    public static byte[][] public_table;

    /**
     * Runs one loading step chosen by gameVars[56]. Steps not listed do nothing. Only the steps
     * that call loadStageBlob or loadSpriteList can return false; every other step returns true.
     */
    private boolean runLoadPhase() {
        boolean flag = true;
        System.gc();
        switch (gameVars[56]) {
            case 1: // '\001'
                flag = loadStageBlob();
                break;

            case 2: // '\002'
                short ids[] = new short[29];
                // Slots 75-103 get ids 221-249; for example, i = 1 gives slot 75 and id 221. Steps
                // 3, 4 and 5 continue up to slot 142, which ends the range that clearLevelImages
                // keeps.
                for (int i = 1; i <= 29; i++) {
                    imageSlots[74 + i] = (short) (220 + i);
                    ids[i - 1] = (short) (220 + i);
                }
                flag = loadSpriteList(ids);
                break;

            case 3: // '\003'
                short ids3[] = new short[24];
                // Slots 104-127 get ids 250-273. Slot 128 (id 274) is skipped here because step 4
                // loads it on its own.
                for (int i = 30; i <= 53; i++) {
                    imageSlots[74 + i] = (short) (220 + i);
                    ids3[i - 30] = (short) (220 + i);
                }
                flag = loadSpriteList(ids3);
                break;

            case 4: // '\004'
                imageSlots[128] = (short) loadImage(274);
                break;

            case 5: // '\005'
                short ids1[] = new short[14];
                // Slots 129-142 get ids 275-288.
                for (int j = 55; j <= 68; j++) {
                    imageSlots[74 + j] = (short) (220 + j);
                    ids1[j - 55] = (short) (220 + j);
                }
                flag = loadSpriteList(ids1);
                break;

            case 6: // '\006'
                short ids2[] = new short[30];
                // Slots 145-174 get ids 291-320. Step 7 continues with slots 175-201, matching the
                // second kept range in clearLevelImages.
                for (int k = 0; k <= 29; k++) {
                    imageSlots[145 + k] = (short) (291 + k);
                    ids2[k - 0] = (short) (291 + k);
                }

                flag = loadSpriteList(ids2);
                break;

            case 7: // '\007'
                short ids7[] = new short[27];
                for (int k = 30; k <= 56; k++) {
                    imageSlots[145 + k] = (short) (291 + k);
                    ids7[k - 30] = (short) (291 + k);
                }
                flag = loadSpriteList(ids7);
                break;

            case 8: // '\b'
                // Drops the images of icon groups 7 to 11 and image 318. iconIds itself is kept,
                // so these images can be loaded again on demand.
                for (int l = 7; l <= 11; l++) {
                    for (int n = 0; n < iconIds[l].length; n++)
                        if (images[iconIds[l][n]] != null)
                            images[iconIds[l][n]] = null;
                }

                if (images[318] != null)
                    images[318] = null;

                System.gc();
                break;

            case 9: // '\t'
                // Sizes the per-icon frame tables from iconIds and altFrameIds. altFrameActive
                // must already hold three rows per group and must have no more groups than
                // iconIds.
                altFrameImages = new byte[iconIds.length][][];
                for (int i = 0; i < altFrameImages.length; i++)
                    altFrameImages[i] = new byte[iconIds[i].length][];

                oilCanOffY = new byte[altFrameIds.length][][];
                for (int i = 0; i < oilCanOffY.length; i++)
                    oilCanOffY[i] = new byte[altFrameIds[i].length][];

                for (int i = 0; i < altFrameActive.length; i++) {
                    altFrameActive[i][0] = new byte[iconIds[i].length];
                    altFrameActive[i][1] = new byte[iconIds[i].length];
                    altFrameActive[i][2] = new byte[iconIds[i].length];
                }
                break;

            case 11: // '\013'
                loadSkeleton();
                break;

            default:
                break;
        }
        System.gc();
        return flag;
    }

    /**
     * Marks every slot empty with -1 and drops all images. Lookups and unloadImage treat a
     * negative slot as empty.
     */
    private static void resetImageSlots() {
        for (int i = 0; i < 7; i++) {
            reservedSlots[i] = -1;
        }
        cursorSlot = -1;
        for (int i = 0; i < 449; i++) {
            imageSlots[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 114; j++) {
                variantSlots[i][j] = -1;
            }
        }
        for (int i = 0; i < 12; i++) {
            extraSlots[i] = -1;
        }
        extraImageCount = 0;
        for (int i = 0; i < 26; i++) {
            chunkSlots[i] = -1;
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        for (int i = 0; i < 110; i++) {
            dialogLengths[i] = -1;
            extraImageVisibility[i] = -1;
        }
        System.gc();
    }

    private static void clearLevelImages() {
        // slots 0-45, 64-73, 75-142 and 145-201 survive a level change
        for (int i = 0; i < 449; i++) {
            if ((i < 64 || i > 73) && (i < 0 || i > 45) && (i < 75 || i > 142) && (i < 145 || i > 201)) {
                // Unload before overwriting the slot; otherwise the image would stay in images
                // with no slot pointing at it.
                unloadImage(imageSlots[i]);
                imageSlots[i] = -1;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 114; j++) {
                unloadImage(variantSlots[i][j]);
                variantSlots[i][j] = -1;
            }
        }
        for (int i = 0; i < 12; i++) {
            unloadImage(extraSlots[i]);
            extraSlots[i] = -1;
        }
        extraImageCount = 0;
        for (int i = 0; i < 25; i++) {
            chunkSlots[i] = -1;
        }
        for (int i = 0; i < 110; i++) {
            dialogLengths[i] = -1;
            extraImageVisibility[i] = -1;
        }
        if (altFrameImages != null) {
            for (int i = 0; i < altFrameImages.length; i++) {
                for (int j = 0; j < altFrameImages[i].length; j++) {
                    altFrameImages[i][j] = null;
                }
            }
        }
        if (oilCanOffY != null) {
            for (int i = 0; i < oilCanOffY.length; i++) {
                for (int j = 0; j < oilCanOffY[i].length; j++) {
                    oilCanOffY[i][j] = null;
                }
            }
        }
        // States are reset for every group, but flags are cleared only for groups whose tables
        // step 9 of runLoadPhase has allocated.
        for (int i = 0; i < altFrameStates.length; i++) {
            altFrameStates[i] = 0;
            if (altFrameActive[i][0] != null) {
                for (int j = 0; j < altFrameActive[i][0].length; j++) {
                    altFrameActive[i][0][j] = 0;
                    altFrameActive[i][1][j] = 0;
                    altFrameActive[i][2][j] = 0;
                }
            }
        }
        for (int i = 0; i < descSpriteLoaded.length; i++) {
            descSpriteLoaded[i] = 0;
        }
        System.gc();
    }


    /**
     * An image that is not loaded measures 0 by 0.
     */
    private static int getImageWidth(int i) {
        if (images[i] == null)
            return 0;
        else
            return images[i].getWidth();
    }

    private static int getImageHeight(int i) {
        if (images[i] == null)
            return 0;
        else
            return images[i].getHeight();
    }

    /**
     * i packs the level row in its high bits and the entry index in its low 9 bits; for example,
     * 1030 is row 2, entry 6. k picks the variant set. Any missing image of the frame is loaded,
     * and result reflects only the last load attempted.
     */
    private static boolean hasHitAt(int i, int j, int k) {
        int group = 0;
        boolean result = false;
        // each frame entry is (sprite, x offset, y offset); walk them from the last one
        for (int entry = current_lvl[i >> 9][i & 511].length - 3; entry >= 0; entry -= 3) {
            short spriteId;
            // Ids below 449 index imageSlots. Higher ids index variantSlots[k] after subtracting
            // 449; for example, 455 gives variantSlots[k][6].
            if (current_lvl[i >> 9][i & 511][entry] < 449)
                spriteId = imageSlots[current_lvl[i >> 9][i & 511][entry]];
            else
                spriteId = variantSlots[k][current_lvl[i >> 9][i & 511][entry] - 449];

            if (images[spriteId] == null) {
                // Chunk images 527-622 are loaded only if the entry overlaps the 240-pixel-wide
                // view: its left edge is below 240 and the left edge plus the group's extent from
                // damageTable is above 0.
                if (spriteId >= 527 && spriteId <= 622) {
                    if (spriteId >= 527 && spriteId <= 541)
                        group = 0;
                    else if (spriteId >= 542 && spriteId <= 558)
                        group = 1;
                    else if (spriteId >= 559 && spriteId <= 571)
                        group = 2;
                    else if (spriteId >= 572 && spriteId <= 593)
                        group = 3;
                    else if (spriteId >= 594 && spriteId <= 612)
                        group = 4;
                    else if (spriteId >= 613 && spriteId <= 622)
                        group = 5;
                    int left;
                    if ((left = j + current_lvl[i >> 9][i & 511][entry + 1]) < 240 && left + damageTable[group] > 0)
                        result = loadChunkImage(spriteId);
                } else if (spriteId >= 0 && spriteId < 203)
                    result = loadImageFromBuffer(spriteId);
                else {
                    short sourceId;
                    // Ids from 751 on are extra slots, and dialogLengths gives their source id
                    // (see loadImageSlot).
                    if (spriteId < 751)
                        sourceId = spriteId;
                    else
                        sourceId = dialogLengths[spriteId - 751];
                    // Recoloured images 637-717 use the same overlap test with healthTable. An
                    // entry outside the view is skipped, not loaded.
                    if (sourceId >= 637 && sourceId <= 717) {
                        if (sourceId >= 637 && sourceId <= 652)
                            group = 0;
                        else if (sourceId >= 653 && sourceId <= 663)
                            group = 1;
                        else if (sourceId >= 664 && sourceId <= 674)
                            group = 2;
                        else if (sourceId >= 675 && sourceId <= 693)
                            group = 3;
                        else if (sourceId >= 694 && sourceId <= 705)
                            group = 4;
                        else if (sourceId >= 706 && sourceId <= 717)
                            group = 5;
                        int left;
                        if ((left = j + current_lvl[i >> 9][i & 511][entry + 1]) >= 240 || left + healthTable[group] <= 0)
                            continue;
                    }
                    result = loadItemImage(spriteId);
                }
            }
        }
        return result;
    }


    /**
     * Builds image i if it is missing and returns i either way, so callers can store the result as
     * a slot even when nothing was built. Negative ids, extras 637-717, ids 745-749 and chunks
     * 527-622 are never built here. Errors are printed and swallowed.
     */
    private int loadImage(int i) {
        try {
            if (i < 0 || images[i] != null || isExtraImage(i) || i >= 745 && i <= 749 || i >= 527 && i <= 622) {
                return i;
            }


            // Of ids 390-526, only the listed offsets are built, or all of them while gameVars[59]
            // is 7. The rest are set to null.
            if (i >= 390 && i <= 526) {
                int j = i - 390;
                if (j == 70 || j == 72 || j == 82 || j == 83 || j == 86 || j >= 123 && j <= 134 ||
                        gameVars[59] == 7 || j == 6 || j == 14 || j == 15 || j == 22 || j == 23 ||
                        j == 45 || j == 104 || j == 105 || j == 106 || j == 102) {
                    // The chunk length comes from two consecutive pngOffset entries, so pngOffset
                    // needs an entry for i + 1.
                    images[i] = Image.createImage(loadChunk(i), 0, pngOffset[i + 1] - pngOffset[i]);
                } else {
                    images[i] = null;
                }
            } else if (i >= 0 && i < 203)
                images[i] = Image.createImage(loadChunk(i), 0, pngOffset[i + 1] - pngOffset[i]);
            else if (i == 316 || i == 317 || i == 318 || i == 324 || i == 330 || i == 312 ||
                    i == 314 || i == 323 || i == 329 || i == 309 || i == 311 || i == 322 ||
                    i == 326 || i == 319 || i == 331 || i == 332 || i == 333 || i == 304 ||
                    i == 305 || i == 320 || i == 328) {
                images[i] = null;
            } else {
                images[i] = Image.createImage(loadChunk(i), 0, pngOffset[i + 1] - pngOffset[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Negative ids mark empty slots and are ignored.
     */
    private static void unloadImage(int i) {
        if (i < 0) {
            return;
        }

        if (images[i] != null) {
            images[i] = null;
        }
    }


    private static void drawImage(CanvasGraphics g, int id, int x, int y) {
        if (images[id] == null) return;
        drawImageTransformed(g, id, x, y, 0);
    }

    private static void drawImageTransformed(CanvasGraphics g, int id, int x, int y, int transform) {
        if (images[id] == null) return;

        Image img = images[id];

        if (transform == 0) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the top-left corner.
            g.drawImage(img, x, y, 20);
        } else {
            g.drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 20);
        }
    }


    /**
     * With loadFlag 0, rebuilds image id in place using palette paletteIndex. Otherwise takes the
     * next extra slot, 751 + extraImageCount, and returns it; for example, with 3 slots used it
     * returns 754. Ids 745-749 return themselves and use no slot.
     */
    private int loadImageSlot(int id, int paletteIndex, int loadFlag) {
        if (id < 0) return -1;

        System.gc();

        if (loadFlag == 0) {
            images[id] = null;

            byte[] rawData = loadChunk(id);
            Image loadedImage = buildImage(rawData, imageBytes[paletteIndex]);

            images[id] = loadedImage;

            return id;
        }

        if (!isExtraImage(id)) {
            if (id >= 745 && id <= 749) {
                return id;
            }


            int targetIndex = 751 + extraImageCount;
            images[targetIndex] = null;


            byte[] rawData = loadChunk(id);
            Image builtImage = buildImage(rawData, imageBytes[paletteIndex]);

            images[targetIndex] = builtImage;

        } else {
            // recoloured on demand: remember the source image and its palette
            dialogLengths[extraImageCount] = (short) id;
            extraImageVisibility[extraImageCount] = (byte) paletteIndex;
        }

        // Extras only record their source and palette, yet still use up a slot number, so slot
        // numbers stay in step with dialogLengths.
        extraImageCount = extraImageCount + 1;
        return 751 + extraImageCount - 1;
    }

    /**
     * The palette is copied into data itself, so the caller's buffer changes. A palette of n
     * colours is n * 3 bytes plus 4 more, and those 4 cover the CRC that follows the colour data
     * in a PNG chunk. If the copy fails, the error is printed and the image is built from data as
     * it stands.
     */
    private static Image buildImage(byte[] data, byte[] palette) {
        int magicIndex = 0;

        try {
            if (palette != null) {
                // overwrite the PNG palette: directly after "PLTE" if present at offset 37, else at 94
                if (data[37] == 0x50 && data[38] == 0x4C && data[39] == 0x54 && data[40] == 0x45) {
                    magicIndex = 41;
                } else {
                    magicIndex = 94;
                }

                System.arraycopy(palette, 0, data, magicIndex, palette.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Image result = Image.createImage(data, 0, data.length);
        return result;
    }


    /**
     * The cursor image is built once, with palette 24, and is kept until unloadCursor clears it.
     * If the arrow file is missing, upArrowImage stays null.
     */
    private void loadCursor() {
        cursorSlot = loadImage(220);
        if (cursorImage == null) {
            cursorImage = buildImage(loadChunk(220), imageBytes[24]);
        }
        activeCursorImage = cursorImage;

        if (upArrowImage == null) {
            try {
                upArrowImage = Image.createImage("/up_arrow.png");
            } catch (IOException exception) {
            }
        }
        System.gc();
    }

    private static void unloadCursor() {
        unloadImage(cursorSlot);
        cursorSlot = -1;
        cursorImage = null;
        System.gc();
    }

    private static boolean isExtraImage(int id) {
        if (id >= 637 && id <= 717) {
            return true;
        }
        return false;
    }


    /**
     * Drops every recoloured extra, including extra slots whose source lies in 637-717. Frame
     * groups 0-5 lose their images. A state of 2 drops to 1 and keeps its flags; any other state
     * goes to 0 and its flags are cleared. descSpriteLoaded follows the same 2-to-1 rule.
     */
    private static void releaseImages() {
        for (int i = 637; i <= 717; i++) {
            unloadImage(i);
        }
        for (int i = 0; i < 110; i++) {
            int slot = 751 + i;
            if (images[slot] != null && dialogLengths[i] >= 637 && dialogLengths[i] <= 717) {
                images[slot] = null;
            }
        }
        for (int j = 0; j <= 5; j++) {
            for (int n = 0; n < altFrameImages[j].length; n++) {
                altFrameImages[j][n] = null;
            }
        }

        for (int k = 0; k < altFrameStates.length; k++) {
            if (altFrameStates[k] == 2) {
                altFrameStates[k] = 1;
            } else {
                altFrameStates[k] = 0;

                for (int n = 0; n < altFrameActive[k][0].length; n++) {
                    altFrameActive[k][0][n] = 0;
                    altFrameActive[k][1][n] = 0;
                    altFrameActive[k][2][n] = 0;
                }
            }
        }

        for (int l = 0; l < descSpriteLoaded.length; l++) {
            if (descSpriteLoaded[l] == 2)
                descSpriteLoaded[l] = 1;
            else
                descSpriteLoaded[l] = 0;
        }
    }

    /**
     * Each file holds five stage blocks. A block is a big-endian 16-bit record count, then for
     * each record a 16-bit length and that many 16-bit values. settings[6] picks the stage, 0 to
     * 4.
     */
    private void loadSkeleton() {
        try {
            // Drop the old level first so its memory can be reclaimed before the new arrays are
            // allocated.
            current_lvl[0] = (short[][]) null;
            collider_lvl = (short[][]) null;
            for (int i = 0; i < 93; i++) {
                topBarMenuIcons[i] = null;
            }
            System.gc();
            // each file holds five stage blocks; skip to the one of the current stage
            InputStream inputstream = getClass().getResourceAsStream("/p_skle.bin");
            int stage = 0;
            while (stage < 5) {
                if (stage != settings[6]) {
                    int count = (inputstream.read() << 8) + inputstream.read();
                    for (int n = 0; n < count; n++) {
                        int length = (inputstream.read() << 8) + inputstream.read();
                        for (int m = 0; m < length; m++) {
                            inputstream.read();
                            inputstream.read();
                        }
                    }
                    stage++;
                    continue;
                }
                // read() gives -1 at the end of the stream. A size built from it is negative, so
                // the allocation throws and the catch leaves the level partly or wholly null.
                current_lvl[0] = new short[(inputstream.read() << 8) + inputstream.read()][];
                for (int n = 0; n < current_lvl[0].length; n++) {
                    current_lvl[0][n] = new short[(inputstream.read() << 8) + inputstream.read()];
                    // mapSkeletonValue receives each value together with its position m and the
                    // stage.
                    for (int m = 0; m < current_lvl[0][n].length; m++)
                        current_lvl[0][n][m] = mapSkeletonValue(m, (short) ((inputstream.read() << 8) + inputstream.read()), stage);
                }
                break;
            }
            inputstream.close();
            InputStream hitStream = getClass().getResourceAsStream("/p_hit.bin");
            int hitStage = 0;
            while (hitStage < 5) {
                if (hitStage != settings[6]) {
                    int count = (hitStream.read() << 8) + hitStream.read();
                    for (int n = 0; n < count; n++) {
                        int length = (hitStream.read() << 8) + hitStream.read();
                        for (int m = 0; m < length; m++) {
                            hitStream.read();
                            hitStream.read();
                        }
                    }
                    hitStage++;
                    continue;
                }
                collider_lvl = new short[(hitStream.read() << 8) + hitStream.read()][];
                for (int n = 0; n < collider_lvl.length; n++) {
                    collider_lvl[n] = new short[(hitStream.read() << 8) + hitStream.read()];
                    for (int m = 0; m < collider_lvl[n].length; m++)
                        collider_lvl[n][m] = (short) ((hitStream.read() << 8) + hitStream.read());
                }
                break;
            }
            hitStream.close();
            InputStream motionStream = getClass().getResourceAsStream("/p_motion.bin");
            int motionStage = 0;
            while (motionStage < 5) {
                if (motionStage != settings[6]) {
                    int count = (motionStream.read() << 8) + motionStream.read();
                    for (int n = 0; n < count; n++) {
                        int length = (motionStream.read() << 8) + motionStream.read();
                        for (int m = 0; m < length; m++) {
                            motionStream.read();
                            motionStream.read();
                        }
                    }
                    motionStage++;
                    continue;
                }
                int count = (motionStream.read() << 8) + motionStream.read();
                for (int n = 0; n < count; n++) {
                    // Only the first count motion tables are filled; the rest stay null after the
                    // clearing above. A count above 93 throws into the catch.
                    topBarMenuIcons[0 + n] = new short[(motionStream.read() << 8) + motionStream.read()];
                    for (int m = 0; m < topBarMenuIcons[0 + n].length; m++)
                        topBarMenuIcons[0 + n][m] = (short) ((motionStream.read() << 8) + motionStream.read());
                }
                break;
            }
            motionStream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }


    /**
     * Loads a stage's images only once. While public_table is set, it returns false without
     * loading, until releaseBlobs clears it.
     */
    private boolean loadStageBlob() {
        boolean flag = false;
        System.gc();
        if (public_table != null) {
            return false;
        }
        try {
            public_table = new byte[stageImageCounts[settings[6]] - 3][];
            for (int i = 0; i < public_table.length; i++) {
                public_table[i] = null;
            }

            short ids[] = new short[stageImageCounts[settings[6]] - 3];
            // The stage's ids start at imageBaseIndex and fill slots from 0. Every id gets a slot,
            // but the last three are left out of the list loaded here. For example, with base 100
            // and count 40, slots 0-39 hold 100-139 and ids 100-136 are loaded.
            int j = imageBaseIndex[settings[6]];
            for (int k = 0; k < stageImageCounts[settings[6]]; k++) {
                imageSlots[k] = (short) (j + k);
                if (k < ids.length) {
                    ids[k] = (short) (j + k);
                }
            }

            flag = loadResourceChunks(ids, public_table);
        } catch (Exception exception) {
        }


        return flag;
    }

    private static void releaseBlobs() {
        try {
            for (int i = 0; i < 46; i++) {
                // Slots 0-45 are the stage range that clearLevelImages keeps.
                unloadImage(imageSlots[0 + i]);
                imageSlots[0 + i] = -1;
            }

            public_table = (byte[][]) null;
            System.gc();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Font 0, 0, 8 is the small plain system font. gameVars[12] centres a 16-pixel item on a text
     * line; for example, height 20 gives 2 and height 14 gives -1.
     */
    private static void loadFonts() {
        currentFont = null;
        System.gc();

        currentFont = Font.getFont(0, 0, 8);
        gameVars[9] = currentFont.getHeight();
        // The line step is the text height plus 3 pixels.
        gameVars[11] = gameVars[9] + 3;
        gameVars[10] = currentFont.stringWidth("AA");
        gameVars[12] = (gameVars[9] - 16) / 2;
        gameVars[13] = gameVars[9];
    }

    /**
     * Reads the palette block between dataOffsets[0] and dataOffsets[1] of the archive named
     * resourcePrefix + "9.jar", then reads the extra palettes. Any failure sets loadError to 1.
     */
    private void loadSpriteBlobs() {
        int pos = 0;

        try {
            InputStream inputstream = getClass()
                    .getResourceAsStream(new StringBuffer().append(resourcePrefix).append(9).append(".jar").toString());
            inputstream.read(new byte[dataOffsets[0]]);
            System.gc();
            byte[] rawData = new byte[dataOffsets[1] - dataOffsets[0]];
            inputstream.read(rawData);
            inputstream.close();
            // each palette: a colour count, then count * 3 + 4 bytes
            for (int i = 0; i < imageBytes.length; i++) {
                byte count = rawData[pos++];
                imageBytes[i] = new byte[count * 3 + 4];
                for (int k = 0; k < imageBytes[i].length; k++) {
                    imageBytes[i][k] = rawData[pos++];
                }
            }
            System.gc();
            // Without a leading slash, the name resolves against this class's package, which here
            // is the default package.
            InputStream paletteStream = getClass().getResourceAsStream("e_palette.bin");
            for (int i = 0; i < extraPalettes.length; i++) {
                int count = paletteStream.read();
                extraPalettes[i] = new byte[count * 3 + 4];
                for (int k = 0; k < extraPalettes[i].length; k++) {
                    extraPalettes[i][k] = (byte) paletteStream.read();
                }
            }
            paletteStream.close();
            System.gc();
            return;
        } catch (Exception exception) {
            loadError = 1;
            return;
        }
    }
}
