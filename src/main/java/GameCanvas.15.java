import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /** Owning MIDlet. */
    public static WOF midlet;

    /** Font used for measuring and rendering text. */
    public static Font font;

    public static String[] messages2 = {"", ""};

    public static int frameCount;

    public static int[] keyMasks;

    /** General state slots, addressed by index. */
    public static int[] state2;

    public static int[] entityFlags;

    public static int[] animFrame2;

    public static int[] spriteType;

    public static int[] angle;

    public static int[] accelX;

    public static int[] cellOwner;

    public static int[] actorDir;

    public static int[] actorSpeed;

    public static boolean soundOn;

    public static boolean dirty;

    /** Values stored under record indices 1 to 17. */
    public static int[] settings;

    public static boolean paused3;

    public static boolean gameOver;

    public static boolean dirty2;

    public static boolean dirty3;

    public static short[] entityData;

    public static boolean inBattle;

    public static boolean[] hasLink;

    public static boolean[] energyAnimating;

    public static boolean[] energyDraining;

    public static boolean[] hasParams;

    public static boolean[] dashing;

    public static boolean[] hasStep;

    public static boolean locked;

    public static boolean loaded2;

    public static boolean ended;

    public static Image[] images;
    public static Image cursorImage;

    /** Scroll arrow image. */
    public static Image arrowImage;

    public static short[] frameTable2;

    public static short[][] spriteFrames;

    public static short[] mapCells;

    /** Vertical offset added to text positions unless inPaint is set. */
    public static int coins;
    public static boolean inPaint;

    private static int screenHeight;
    private static int screenWidth;

    /** Scratch buffer for wrapped lines. */
    private static String[] labels;

    /**
     * Marquee counters for textScrollOffset, one per index 0 and 1.
     */
    private short[] pendingKeys = new short[2];
    private int cursorRow = 0;
    private boolean canMoveDown = false;
    private boolean canMoveUp = false;
    private int pageStart = 0;
    private boolean canScrollDown = false;
    private boolean canScrollUp = false;
    private String indentMarker = "   ";

    // -------------------------------------------------------------------------
    // Sprite and overlay helpers

    /**
     * Draws a sprite list at the specified y offset with horizontal culling.
     *
     * @param spriteList sprite entries as 3-value groups (type, x, y)
     * @param baseY vertical rendering offset
     */
    private static void drawSprites(CanvasGraphics gc, short[] spriteList, int baseY) {
        if (state2[77] >= 4 && state2[77] <= 8) {
            gc.setColor(77 << 16 | 60 << 8 | 10);
            gc.drawLine(0, 239, 239, 239);
        } else if (state2[77] == 10) {
            gc.setColor(0);
            gc.drawLine(0, baseY, 239, baseY);
        }
        // Walks the list back to front in (type, x, y) triples, so its length must be a multiple
        // of 3 and later entries are drawn first.
        for (int idx = spriteList.length - 3; idx >= 0; idx -= 3) {
            short type = spriteList[idx];
            int x = spriteList[idx + 1];
            int y = spriteList[idx + 2];
            // Types 512 to 1023 are never drawn. Types 1024 and up index mapCells by their low 10
            // bits and are drawn transformed, anchored at their right edge.
            if (type < 512 || type >= 1024) {
                int width;
                if (type >= 1024) {
                    width = getImageWidth(mapCells[type & 1023]);
                    x -= width;
                } else {
                    width = getImageWidth(frameTable2[type]);
                    // Entry 357 is drawn twice, 13 pixels apart, when state2[77] is 9, so its
                    // culling width grows by 13 to match.
                    if (state2[77] == 9 && idx == 357) {
                        width += 13;
                    }
                }
                // Culls against x shifted by state2[14], keeping anything at least partly on
                // screen, with a 2-pixel margin on the right.
                if (x + state2[14] > -width && x + state2[14] < screenWidth + 2) {
                    if (type < 512) {
                        if (state2[77] == 9 && idx == 357) {
                            drawImage(gc, frameTable2[type], x + state2[14], y + baseY);
                            x += 13;
                        }
                        if (state2[77] == 1) {
                            if (idx == 6) {
                                gc.setColor(56 << 16 | 33 << 8 | 18);
                                gc.fillRectangle(x + state2[14] + width - 2, y + baseY + 30, 2, 18);
                            } else if (idx == 9) {
                                gc.setColor(84 << 16 | 102 << 8 | 135);
                                gc.fillRectangle(x + state2[14] + width - 2, y + baseY + 4, 2, 5);
                            }
                        }
                        if (state2[77] == 6 && frameTable2[type] >= 463 && frameTable2[type] <= 466) {
                            // Frames 463 to 466 are drawn one pixel lower when state2[77] is 6.
                            y++;
                        }
                        drawImage(gc, frameTable2[type], x + state2[14], y + baseY);
                    } else if (type >= 1024) {
                        drawImageTransformed(gc, mapCells[type & 1023], x + state2[14], y + baseY, 2);
                    }
                }
            }
        }
    }

    /**
     * Draws a centered title text with drop shadow.
     *
     * @param text string to render
     * @param y pixel y coordinate
     */
    private static void drawTitle(CanvasGraphics gc, String text, int y) {
        int offsetY = coins;
        if (inPaint) {
            offsetY = 0;
        }
        gc.setColor(96 << 16 | 96 << 8 | 255);
        // Anchors are MIDP Graphics constants: 17 = HCENTER|TOP, 20 = LEFT|TOP, 24 = RIGHT|TOP.
        // The shadow is drawn first, one pixel down and right, then the face on top.
        gc.drawTextAdjusted(text, decodeIndex(120) + 1, decodeIndex(y + offsetY) + 1, 17, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, decodeIndex(120), decodeIndex(y + offsetY), 17, false);
    }

    private static void drawTitleShaded(CanvasGraphics gc, String text, int y, int r, int g, int b, int shadowR, int shadowG, int shadowB) {
        int offsetY = coins;
        if (inPaint) {
            offsetY = 0;
        }
        gc.setRgbColor(shadowR, shadowG, shadowB);
        gc.drawTextAdjusted(text, decodeIndex(121), decodeIndex(y + offsetY) + 1, 17, false);
        gc.setRgbColor(r, g, b);
        gc.drawTextAdjusted(text, decodeIndex(120), decodeIndex(y + offsetY), 17, false);
    }

    /**
     * Draws text with drop shadow using the font.
     *
     * @param text string to render
     * @param x pixel x coordinate (left edge)
     * @param y pixel y coordinate
     */
    private static void drawShadowText(CanvasGraphics gc, String text, int x, int y) {
        int offsetY = coins;
        if (inPaint) {
            offsetY = 0;
        }
        gc.setColor(96 << 16 | 96 << 8 | 255);
        gc.drawTextAdjusted(text, decodeIndex(x) + 1, decodeIndex(y + offsetY) + 1, 20, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, decodeIndex(x), decodeIndex(y + offsetY), 20, false);
    }

    /**
     * Draws white text with an olive shadow.
     *
     * @param text string to render
     * @param x pixel x coordinate (anchored right)
     * @param y pixel y coordinate
     */
    private static void drawGoldText(CanvasGraphics gc, String text, int x, int y) {
        int offsetY = coins;
        if (inPaint) {
            offsetY = 0;
        }
        gc.setRgbColor(128, 128, 0);
        gc.drawTextAdjusted(text, decodeIndex(x) + 1, decodeIndex(y + offsetY) + 1, 24, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, decodeIndex(x), decodeIndex(y + offsetY), 24, false);
    }

    /**
     * Draws text at the right edge of the screen with an olive shadow.
     *
     * @param text string to render
     * @param y pixel y coordinate
     * @param rightEdge right margin in pixels
     */
    private static void drawRightText(CanvasGraphics gc, String text, int y, int rightEdge) {
        int offsetY = coins;
        if (inPaint) {
            offsetY = 0;
        }
        gc.setRgbColor(128, 128, 0);
        // The right edge is measured from screenWidth, and only y goes through decodeIndex.
        gc.drawTextAdjusted(text, screenWidth - rightEdge + 1, decodeIndex(y + offsetY) + 1, 24, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, screenWidth - rightEdge, decodeIndex(y + offsetY), 24, false);
    }

    /**
     * Draws a multi-line text block with scrolling and word wrapping, at most 8 rows.
     *
     * @param lines text lines
     * @param x left margin in pixels
     * @param y pixel y coordinate of the first line
     */
    private void drawTextBlock(CanvasGraphics gc, String[] lines, int x, int y) {
        int rows = 0;
        int spare = 0;
        int indent = 0;

        scan:
        for (int idx = cursorRow; idx < lines.length; idx++) {
            // Lines are normalized in place, so the caller's array keeps the rewritten text on
            // later repaints.
            if (lines[idx] != null) {
                if (lines[idx].startsWith("   /    /    /")) {
                    // Drops the first 19 characters and prefixes two spaces, so the line is
                    // handled as a continuation below.
                    lines[idx] = "  " + lines[idx].substring(19);
                }
                if (lines[idx].trim().startsWith("(")) {
                    lines[idx] = lines[idx].trim();
                }
                if (lines[idx].startsWith("<")) {
                    if (rows >= 8) {
                        break;
                    }
                    drawOutlinedText(gc, lines[idx], y + state2[11] * rows++, 0);
                } else if (lines[idx].startsWith("  ")) {
                    // A continuation that fits after the previous wrapped line's tail (indent)
                    // shares that row instead of taking a new one.
                    if (indent != 0 && font.stringWidth(lines[idx].trim()) + indent < screenWidth - 5) {
                        rows--;
                    }
                    lines[idx] = collapseSpaces(lines[idx].trim());
                    if (font.stringWidth(lines[idx]) > screenWidth - 5) {
                        String[] wrapped = splitWords(lines[idx], screenWidth - 5, font);
                        for (int j = 0; j < wrapped.length; j++) {
                            if (rows >= 8) {
                                break scan;
                            }
                            drawRightText(gc, wrapped[j], y + state2[11] * rows++, 4);
                        }
                    } else {
                        if (rows >= 8) {
                            break;
                        }
                        drawRightText(gc, lines[idx], y + state2[11] * rows++, 4);
                    }
                } else {
                    int sep;
                    // For "label: value" lines, the label is drawn left and the value
                    // right-aligned on the same row. The value moves to the next row when both
                    // together exceed the width.
                    if ((sep = lines[idx].indexOf(": ")) != -1) {
                        if (rows >= 8) {
                            break;
                        }
                        drawShadowText(gc, lines[idx].substring(0, sep + 1), x, y + state2[11] * rows);
                        if (font.stringWidth(lines[idx].substring(0, sep + 1).trim() + lines[idx].substring(sep + 1).trim()) > screenWidth - 5) {
                            rows++;
                        }
                        if (font.stringWidth(lines[idx].substring(sep + 1).trim()) > screenWidth - 5) {
                            String[] wrapped = splitWords(lines[idx].substring(sep + 1).trim(), screenWidth - 5, font);
                            for (int j = 0; j < wrapped.length; j++) {
                                if (rows >= 8) {
                                    break scan;
                                }
                                drawRightText(gc, wrapped[j], y + state2[11] * rows++, 4);
                            }
                        } else {
                            if (rows >= 8) {
                                break;
                            }
                            drawRightText(gc, lines[idx].substring(sep + 1).trim(), y + state2[11] * rows++, 4);
                        }
                        indent = 0;
                    } else {
                        int sep2;
                        // Same split on indentMarker. Wrapped label lines after the first are
                        // indented by 20 pixels.
                        if ((sep2 = lines[idx].indexOf(indentMarker)) != -1) {
                            if (font.stringWidth(lines[idx].substring(0, sep2).trim()) > screenWidth - 5) {
                                String[] wrapped = splitWords(lines[idx].substring(0, sep2).trim(), screenWidth - 5, font);
                                for (int j = 0; j < wrapped.length; j++) {
                                    if (rows >= 8) {
                                        break scan;
                                    }
                                    drawShadowText(gc, wrapped[j], x + (j == 0 ? 0 : 20), y + state2[11] * rows++);
                                }
                            } else {
                                if (rows >= 8) {
                                    break;
                                }
                                drawShadowText(gc, lines[idx].substring(0, sep2), x, y + state2[11] * rows);
                                if (font.stringWidth(lines[idx].substring(0, sep2).trim() + lines[idx].substring(sep2).trim()) > screenWidth - 5) {
                                    rows++;
                                }
                            }
                            if (font.stringWidth(lines[idx].substring(sep2).trim()) > screenWidth - 5) {
                                String[] wrapped = splitWords(lines[idx].substring(sep2).trim(), screenWidth - 5, font);
                                for (int j = 0; j < wrapped.length; j++) {
                                    if (rows >= 8) {
                                        break scan;
                                    }
                                    drawRightText(gc, wrapped[j], y + state2[11] * rows++, 4);
                                }
                            } else {
                                if (rows >= 8) {
                                    break;
                                }
                                drawRightText(gc, lines[idx].substring(sep2).trim(), y + state2[11] * rows++, 4);
                            }
                            indent = 0;
                        } else if (font.stringWidth(lines[idx]) > screenWidth - 5) {
                            String[] wrapped = splitWords(lines[idx], screenWidth - 5, font);
                            if (rows >= 8) {
                                break;
                            }
                            drawShadowText(gc, wrapped[0], x, y + state2[11] * rows++);
                            indent = 0;
                            for (int j = 1; j < wrapped.length; j++) {
                                if (rows >= 8) {
                                    break scan;
                                }
                                drawShadowText(gc, wrapped[j], x + 20, y + state2[11] * rows++);
                                indent = font.stringWidth(wrapped[j]) + 20;
                            }
                            // wrapped plain lines skip the last-line adjustment below
                            continue;
                        } else {
                            if (rows >= 8) {
                                break;
                            }
                            drawShadowText(gc, lines[idx], x, y + state2[11] * rows++);
                            indent = 0;
                        }
                    }
                }

                // Takes back the last line's row so that a block ending exactly on the eighth row
                // shows no down arrow.
                if (idx == lines.length - 1) {
                    rows--;
                }
            }
        }

        // Eight drawn rows means more text may follow. canMoveDown and canMoveUp gate moving
        // cursorRow.
        if (rows >= 8) {
            canMoveDown = true;
            gc.drawImageRegion(arrowImage, 0, 0, 9, 5, 3, 110, 236, 20);
        } else {
            canMoveDown = false;
        }

        if (cursorRow > 0) {
            canMoveUp = true;
            gc.drawImage(arrowImage, 121, 236, 20);
        } else {
            canMoveUp = false;
        }
    }

    private void drawTextBlockIndented(CanvasGraphics gc, String[] lines, int x, int y) {
        // The two-space marker holds only for this call and is restored afterwards, since
        // drawTextBlock reads the field.
        indentMarker = "  ";
        drawTextBlock(gc, lines, x, y);
        indentMarker = "   ";
    }

    /**
     * The x argument is used as the vertical position and y only as the marquee counter index, so
     * y must be 0 or 1.
     */
    private void drawOutlinedText(CanvasGraphics gc, String text, int x, int y) {
        int offsetY = coins;
        if (inPaint) {
            offsetY = 0;
        }
        int offset = textScrollOffset(text, y);
        // Four one-pixel offsets in the shadow color form an outline before the white face is
        // drawn.
        gc.setColor(96 << 16 | 96 << 8 | 255);
        gc.drawTextAdjusted(text, offset + decodeIndex(120) + 1, decodeIndex(x + offsetY), 17, false);
        gc.drawTextAdjusted(text, offset + decodeIndex(120) - 1, decodeIndex(x + offsetY), 17, false);
        gc.drawTextAdjusted(text, offset + decodeIndex(120), decodeIndex(x + offsetY) + 1, 17, false);
        gc.drawTextAdjusted(text, offset + decodeIndex(120), decodeIndex(x + offsetY) - 1, 17, false);
        gc.setColor(255 << 16 | 255 << 8 | 255);
        gc.drawTextAdjusted(text, offset + decodeIndex(120), decodeIndex(x + offsetY), 17, false);
    }

    private void drawOutlinedTextShaded(CanvasGraphics gc, String text, int y, int r, int g, int b, int shadowR, int shadowG, int shadowB, int scrollIndex) {
        int offsetY = coins;
        if (inPaint) {
            offsetY = 0;
        }
        int offset = textScrollOffset(text, scrollIndex);
        gc.setRgbColor(shadowR, shadowG, shadowB);
        gc.drawTextAdjusted(text, offset + decodeIndex(121), decodeIndex(y + offsetY) + 1, 17, false);
        gc.setRgbColor(r, g, b);
        gc.drawTextAdjusted(text, offset + decodeIndex(120), decodeIndex(y + offsetY), 17, false);
    }

    /** Returns the marquee offset for text wider than the screen and advances its counter. */
    private int textScrollOffset(String text, int index) {
        // index selects one of the two counters in pendingKeys, so only 0 and 1 are valid.
        int width;
        if ((width = font.stringWidth(text)) > screenWidth) {
            int offset;
            // The swing is half the overflow plus a 50-pixel margin. The offset runs from +half
            // down to -half, one pixel per call, then the counter restarts. Text 300 wide on a
            // 240-wide screen swings from 55 to -55 over 111 calls.
            if ((offset = (width + 50 - screenWidth) / 2 - pendingKeys[index]) <= -((width + 50 - screenWidth) / 2)) {
                pendingKeys[index] = 0;
            } else {
                pendingKeys[index]++;
            }
            return offset;
        }
        return 0;
    }

    private void resetTextState() {
        // pageStart is left as is; only the block cursor, its arrow flags and both marquee
        // counters reset.
        pendingKeys[0] = 0;
        pendingKeys[1] = 0;
        cursorRow = 0;
        canMoveDown = false;
        canMoveUp = false;
    }

    private static String collapseSpaces(String text) {
        int pos;
        // Each pass removes one space from the first double space until none remain, so "a   b"
        // becomes "a b".
        for (; (pos = text.indexOf("  ")) > -1; text = text.substring(0, pos) + text.substring(pos + 1)) {}
        return text;
    }

    /**
     * Draws text at a centered, right-aligned or left-aligned position.
     *
     * @param text string to render
     * @param x x position used unless centered
     * @param y pixel y coordinate
     * @param align alignment (0=left, 1=right, 2=center)
     * @return the given x position
     */
    private static int drawAlignedText(CanvasGraphics gc, String text, int x, int y, int align) {
        int offsetY = coins;
        if (inPaint) {
            offsetY = 0;
        }
        // Centering ignores x and uses column 120. The returned x is the input unchanged.
        if (align == 2) {
            gc.drawText(text, 120, y + offsetY, 17);
        } else if (align == 1) {
            gc.drawText(text, x, y + offsetY, 24);
        } else {
            gc.drawText(text, x, y + offsetY, 20);
        }
        return x;
    }

    /**
     * Draws centered text with automatic word wrapping, optionally shadowed.
     *
     * @param text string to render (% is treated as a space)
     * @param y y coordinate
     * @param centered if true, the last line is drawn at y and earlier lines above it
     * @param shadow if true, draw shadow
     */
    private static void drawWrappedText(CanvasGraphics gc, String text, int y, boolean centered, boolean shadow) {
        if (font.stringWidth(text) > screenWidth - 2) {
            String[] parts = splitWords(text, screenWidth - 2, font);
            for (int i = 0; i < parts.length; i++) {
                // Centered text grows upward so the last line sits at y. Three lines with spacing
                // 12 at y = 100 land at 76, 88 and 100. Text that fits is drawn once at y either
                // way.
                if (centered) {
                    if (shadow) {
                        gc.setColor(96 << 16 | 96 << 8 | 255);
                        gc.drawText(parts[i], decodeIndex(120) + 1, decodeIndex(y - (parts.length - 1 - i) * state2[11]) + 1, 17);
                        gc.setColor(255 << 16 | 255 << 8 | 255);
                        gc.drawText(parts[i], decodeIndex(120), decodeIndex(y - (parts.length - 1 - i) * state2[11]), 17);
                    } else {
                        gc.drawText(parts[i], 120, y - (parts.length - 1 - i) * state2[11], 17);
                    }
                } else if (shadow) {
                    gc.setColor(96 << 16 | 96 << 8 | 255);
                    gc.drawTextAdjusted(parts[i], decodeIndex(120) + 1, decodeIndex(y + i * state2[11]) + 1, 17, false);
                    gc.setColor(255 << 16 | 255 << 8 | 255);
                    gc.drawTextAdjusted(parts[i], decodeIndex(120), decodeIndex(y + i * state2[11]), 17, false);
                } else {
                    gc.drawText(parts[i], 120, y + i * state2[11], 17);
                }
            }
        } else {
            if (shadow) {
                gc.setColor(96 << 16 | 96 << 8 | 255);
                gc.drawTextAdjusted(text, decodeIndex(120) + 1, decodeIndex(y) + 1, 17, false);
                gc.setColor(255 << 16 | 255 << 8 | 255);
                gc.drawTextAdjusted(text, decodeIndex(120), decodeIndex(y), 17, false);
            } else {
                gc.drawText(text, 120, y, 17);
            }
        }
    }

    /**
     * Splits text into lines for word wrapping.
     *
     * @param text string to split (% is treated as a space)
     * @param maxWidth maximum pixel width per line
     * @param font font used for measuring text width
     * @return array of wrapped lines
     */
    private static String[] splitWords(String text, int maxWidth, Font font) {
        int lastSpace = 0;
        int lineStart = 0;
        int count = 0;

        // The shared buffer holds ten entries, so text must wrap to at most ten lines. Each call
        // replaces the buffer.
        labels = new String[10];
        String clean = text.replace('%', ' ');

        for (int i = 0; i < clean.length(); i++) {
            if (clean.charAt(i) == ' ') {
                // A line breaks at the previous space once the run up to the current space reaches
                // maxWidth. A single word wider than maxWidth stays whole on its line.
                if (font.stringWidth(clean.substring(lineStart, i)) >= maxWidth) {
                    labels[count++] = clean.substring(lineStart, lastSpace);
                    lineStart = lastSpace + 1;
                }
                lastSpace = i;
            }
        }

        // The tail is measured without its last character. The text must be non-empty, or this
        // substring throws.
        if (font.stringWidth(clean.substring(lineStart, clean.length() - 1)) >= maxWidth) {
            labels[count++] = clean.substring(lineStart, lastSpace);
            lineStart = lastSpace + 1;
        }

        labels[count++] = clean.substring(lineStart);

        String[] result = new String[count];
        System.arraycopy(labels, 0, result, 0, result.length);
        return result;
    }

    private int drawWrappedLines(CanvasGraphics gc, String text, int y) {
        String[] parts = splitWords(text, screenWidth - 8, font);
        int i;
        for (i = 0; i < parts.length; i++) {
            // Parts still too wide after splitting, such as a single long word, scroll using
            // marquee counter 0.
            if (font.stringWidth(parts[i]) > screenWidth - 8) {
                drawOutlinedTextShaded(gc, parts[i], y, 255, 255, 255, 96, 96, 255, 0);
            } else {
                drawTitle(gc, parts[i], y);
            }
            y += state2[11];
        }
        return i;
    }

    private static int countWrappedLines(String text) {
        // Uses the same width as drawWrappedLines so the count matches the lines that method
        // draws.
        return splitWords(text, screenWidth - 8, font).length;
    }

    private void drawPagedText(CanvasGraphics gc, String text, int y) {
        String[] pages;
        // More than eight lines shows an eight-line window from pageStart with scroll arrows.
        // Otherwise all lines from pageStart are drawn and both scroll flags are cleared.
        if ((pages = splitWords(text, screenWidth - 6, font)).length > 8) {
            canScrollDown = false;
            for (int i = pageStart; i < pages.length; i++) {
                if (i - pageStart >= 8) {
                    canScrollDown = true;
                    gc.drawImageRegion(arrowImage, 0, 0, 9, 5, 3, 110, scaleForDisplay(screenHeight - 32 - 5), 20);
                    break;
                }
                drawTitle(gc, pages[i], y);
                y += state2[11];
            }
            if (pageStart > 0) {
                canScrollUp = true;
                gc.drawImage(arrowImage, 121, scaleForDisplay(screenHeight - 32 - 5), 20);
            } else {
                canScrollUp = false;
            }
        } else {
            canScrollDown = false;
            canScrollUp = false;
            for (int i = pageStart; i < pages.length; i++) {
                drawTitle(gc, pages[i], y);
                y += state2[11];
            }
        }
    }

    /**
     * Draws a small diagonal mark of three pixels at the given position.
     *
     * @param x left x coordinate
     * @param y top y coordinate
     */
    private static void drawCursorMark(CanvasGraphics gc, int x, int y) {
        int offsetY = coins;
        if (inPaint) {
            offsetY = 0;
        }
        gc.setColor(255 << 16 | 255 << 8 | 255);
        // A line with equal endpoints plots one pixel. The third pixel uses the shadow color.
        gc.drawLine(x + 0, y + 0 + offsetY, x + 0, y + 0 + offsetY);
        gc.drawLine(x + 1, y + 1 + offsetY, x + 1, y + 1 + offsetY);
        gc.setColor(96 << 16 | 96 << 8 | 255);
        gc.drawLine(x + 2, y + 2 + offsetY, x + 2, y + 2 + offsetY);
    }

    /**
     * Generates a random number from 0 to limit-1.
     *
     * @param limit upper bound (exclusive), must be positive
     * @return random integer
     */
    private static int nextRandom(int limit) {
        // Linear congruential step. The multiply wraps in 32-bit int arithmetic and the mask keeps
        // the low 15 bits, so the seed stays in 0..32767. From seed 1 the next seed is 32422, and
        // with limit 10 the result is 324220 / 32768 = 9.
        state2[8] = state2[8] * 1103515245 + 12345;
        state2[8] &= 32767;
        // Scaling by limit and dividing by 32768 gives 0..limit-1 only while 32767 * limit fits in
        // an int.
        return state2[8] * limit / 32768;
    }

    /**
     * Draws a number using one image per digit.
     *
     * @param x left x position
     * @param y top y position
     * @param stepX horizontal spacing between digits
     * @param value number to display
     * @param place initial power-of-10 divisor
     * @param baseFrame frame index offset for digit 0
     */
    private static void drawNumber(CanvasGraphics gc, int x, int y, int stepX, int value, int place, int baseFrame) {
        int remaining = value;
        int divisor = place;
        int rest = value;
        int cx = x;
        do {
            // Divisors above the value are skipped but still advance cx, so numbers stay
            // right-aligned with blank leading places. Divisor 1 always draws, so zero shows one
            // digit. For value 42 and place 1000, digits 4 and 2 land at x + 2*stepX and x +
            // 3*stepX. Value must be below 10 * place or a digit index exceeds 9.
            if (remaining >= divisor || divisor == 1) {
                int digit = rest / divisor;
                drawImage(gc, frameTable2[baseFrame + digit], cx, y);
                rest -= digit * divisor;
            }
            cx += stepX;
        } while ((divisor /= 10) != 0);
    }

    // -------------------------------------------------------------------------
    // Game flow

    private static void applyKeyBindings(int count) {
        // Record ids 1 to 17 hold settings[0] to settings[16]. A count of 17 or more writes all of
        // them; a smaller count writes only that slot, and it must not be negative.
        if (count >= 17) {
            for (int index = 0; index < 17; index++) {
                saveRecord(index + 1, settings[index]);
            }
        } else {
            saveRecord(count + 1, settings[count]);
        }
    }

    private static void loadKeyBindings() {
        for (int index = 0; index < 17; index++) {
            settings[index] = loadRecordInt(index + 1);
        }
    }

    /**
     * Resets the game state for a new start.
     *
     * @param startLevel value stored in state slot 124
     * @param mode value stored in state slot 3
     */
    private static void resetGame(int startLevel, int mode) {
        state2[124] = startLevel;
        state2[123] = 3;
        state2[122] = 0;
        state2[126] = 0;
        locked = false;
        state2[121] = -1;
        state2[125] = 0;
        inBattle = false;
        state2[134] = 512;
        state2[140] = -1;
        ended = false;
        animFrame2[0] = 0;
        // Bit 0 of state2[65] keeps entry 0's angle and flags across a reset.
        if ((state2[65] & 1) == 0) {
            angle[0] = 0;
            entityFlags[0] = 0;
        }
        state2[129] = -1;
        state2[131] = 0;
        state2[135] = 0;
        for (int idx = 0; idx < 6; idx++) {
            hasLink[idx] = false;
            energyAnimating[idx] = false;
            energyDraining[idx] = false;
            hasParams[idx] = false;
            dashing[idx] = false;
            hasStep[idx] = false;
        }
        // Only sprite slots 65 to 88 with these four types are cleared, and deactivateSprite runs
        // before the type is zeroed.
        for (int idx = 65; idx < 89; idx++) {
            if (spriteType[idx] == 69 || spriteType[idx] == 68 || spriteType[idx] == 256 || spriteType[idx] == 75) {
                deactivateSprite(idx);
                spriteType[idx] = 0;
            }
        }
        state2[132] = 0;
        loaded2 = false;
        state2[137] = 0;
        state2[138] = -1;
        dirty = true;
        dirty3 = false;
        state2[25] = 0;
        state2[20] = 0;
        state2[3] = mode;
        setMessages(messages2[0], " ");
    }

}
