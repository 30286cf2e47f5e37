import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static WOF midlet;
    public static Font font;
    public static int tickCount;
    public static int[] keyMap;
    public static int[] keyCodes;
    public static int[] vars;
    public static int[] values;
    public static int[] params;
    public static int[] offsets;
    public static int[] sizes;
    public static int[] flags;
    public static int[] settings;
    public static boolean paused;
    public static boolean loaded;
    public static short[] frameData;
    public static short[] frameOffsets;
    public static boolean showDialog;
    public static boolean showInfo;
    public static boolean showSecondDialog;
    public static Image[] images;
    public static Image splashImage;
    public static Image arrowImage;
    public static short[] iconIds;
    public static short[][] spriteTables;
    public static short[] cursorIcons;
    public static int[] counters;
    public static int bootState;
    public static int langMode;
    public static int hintMode;
    public static short[] portraitIndex;
    public static byte[][] languageLabels;
    public static byte[] languagePrompt;
    private static int screenHeight;
    private static int screenWidth;
    private static boolean scaled;

    private void paintScene(GameGraphics g) {
        // This state paints a full-screen card and returns, so no info or dialog is drawn over it.
        if (vars[123] == 9) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight - 32, false);
            if ((vars[7] & 1) == 0) {
                drawShadowText(g, getText(0, 1), 8, 255, 255, 0, 192, 192, 0, 0);
            }
            g.setColor(255);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 32 - 1, false);
            int top;
            // The card starts lower for every entry except the first.
            if (vars[125] == 0) {
                top = 38;
            } else {
                top = 58;
            }
            drawCenteredText(g, getText(57, vars[125]), top + 4);
            drawSprite(g, iconIds[portraitIndex[vars[125]]], (240 - spriteWidth(iconIds[portraitIndex[vars[125]]])) / 2,
                    (38 - spriteHeight(iconIds[portraitIndex[vars[125]]])) / 2 + (top + vars[11] + 5));
            int lines = drawWrappedText(g, getText(66, vars[125]), top + vars[11] + 50);
            drawShadowText(g, getText(0, 2), top + vars[11] * (lines + 1) + 52, 255, 255, 0, 192, 192, 0, 1);
            return;
        }
        if (showInfo) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight - 32, false);
            int maxY = scaled ? (screenHeight - 32) * 4 / 3 : screenHeight - 32;
            if (vars[133] != -1) {
                drawSprite(g, spriteTables[0][113], 43, 16);
                int lineCount = countLines(getText(54, vars[133]));
                int offset = 0;
                int textHeight;
                // keep the text inside the visible area
                int textY = (textHeight = lineCount * vars[11]) + 126 < maxY ? 126 : 126 - (textHeight + 126 - maxY);
                drawWrappedText(g, getText(54, vars[133]), textY);
            }
        }
        if (showDialog) {
            int boxBottom = drawMessageBox(g, vars[125], vars[121], 95);
            int markerX;
            // The 8-pixel marker is drawn only if some of it overlaps 0..240, then clamped inside;
            // vars[134] 2 gives -2, clamped to 0, and 240 gives 236, clamped to 232.
            if ((markerX = vars[134] - 4) + 8 >= 0 && markerX < 240) {
                if (markerX < 0) {
                    markerX = 0;
                } else if (markerX + 8 >= 240) {
                    markerX = 232;
                }
                drawSprite(g, iconIds[128], markerX, boxBottom);
            }
            if (vars[123] == 6) {
                g.setColor(0);
                g.fillRect(66, 135, 108, 57);
                g.setColor(16777215);
                g.drawRect(66, 135, 108, 57);
                // Centres two lines in the 57-high box, e.g. line height 16 gives 135 + 12 = 147.
                int menuY = 135 + (57 - vars[11] * 2) / 2;
                int textOffset = (vars[11] - vars[9]) / 2;
                // Both options share the smaller x, so the wider one is centred and the other
                // aligns with it.
                int firstX = (240 - font.stringWidth(getText(0, 3))) / 2;
                int secondX = (240 - font.stringWidth(getText(0, 4))) / 2;
                if (firstX > secondX) {
                    firstX = secondX;
                }
                drawText(g, getText(0, 3), firstX, menuY + textOffset);
                drawText(g, getText(0, 4), firstX, menuY + vars[11] + textOffset);
                drawSprite(g, cursorIcons[0], 70, menuY + vars[128] * vars[11] + (vars[11] - 16) / 2);
            }
            if (showSecondDialog) {
                drawMessageBox(g, vars[137], vars[138], 175);
            }
        }
    }

    // Draws a message box ending at the given bottom line, with a speaker face when speaker is not 0.
    private static int drawMessageBox(GameGraphics g, int speaker, int textId, int bottom) {
        // A negative id draws nothing and leaves the bottom unchanged.
        if (textId < 0) {
            return bottom;
        }
        String text;
        // A name in vars[140] takes precedence over the vars[127] form.
        if (vars[140] != -1) {
            String name = getText(82, vars[140]);
            String prefix = new StringBuffer().append(name).append(",%").toString();
            text = new StringBuffer().append(prefix).append(getText(0, textId)).toString();
        } else if (vars[127] != 0) {
            String body = getText(0, textId);
            String prefix = new StringBuffer().append(body).append(" ").append(getText(191, vars[127] - 1)).append(",%").toString();
            text = new StringBuffer().append(prefix).append(getText(0, 5)).toString();
        } else {
            text = getText(0, textId);
        }
        String[] lines;
        int lineCount;
        // Up to four lines the box ends at the given bottom; each extra line moves the bottom
        // down, e.g. bottom 95, line height 16 and 6 lines give 127.
        int boxBottom = (lineCount = (lines = wrapText(text, screenWidth - 38, font)).length) > 4 ? bottom + vars[11] * (lineCount - 4) : bottom;
        int boxHeight = vars[11] * lineCount + 8;
        int textOffset;
        // A font taller than its line height would give a negative offset; clamp it to 0.
        if ((textOffset = 2 + (vars[11] - vars[9])) < 0) {
            textOffset = 0;
        }
        g.setColor(0);
        if (speaker != 0) {
            // With a face, one line is padded to two line heights and shifted down half a line,
            // keeping the text centred beside the 32-pixel portrait.
            if (lineCount == 1) {
                textOffset += vars[11] / 2;
                lineCount = 2;
                boxHeight = vars[11] * 2 + 8;
            }
            g.fillRect(0, boxBottom - boxHeight, 239, boxHeight);
            g.setColor(16777215);
            g.drawRect(0, boxBottom - boxHeight, 239, boxHeight);
            g.drawRect(0, boxBottom - boxHeight, 31, boxHeight);
            int face;
            // Speakers map to icons 64 upward; the ones landing on 70 and 73 reuse icon 69.
            if ((face = 64 + speaker - 1) == 70 || face == 73) {
                face = 69;
            }
            drawSprite(g, iconIds[face], 0, boxBottom - vars[11] * lineCount + (vars[11] * lineCount - 32) / 2);
        } else {
            g.fillRect(32, boxBottom - boxHeight, 207, boxHeight);
            g.setColor(16777215);
            g.drawRect(32, boxBottom - boxHeight, 207, boxHeight);
        }
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], 35, boxBottom - boxHeight + vars[11] * i + textOffset);
            // The cursor marks only the first line, and only for text 16 in hint mode 1.
            if (i == 0 && hintMode == 1 && textId == 16) {
                drawCursor(g, 34 + vars[10] * 4 - 4, boxBottom - boxHeight + vars[11] * i + textOffset + 2);
            }
        }
        // In scaled mode the returned bottom also absorbs the rounding gap between scale(top) +
        // scale(height) and scale(bottom), so the marker drawn beneath starts where the scaled
        // frame actually ends.
        return boxBottom + (scaled ? scale(boxBottom - boxHeight) + scale(boxHeight) - scale(boxBottom) : 0);
    }

    private static void paintBoot(GameGraphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight - 32, false);
            if (bootState == 4) {
                // Same alignment rule as the in-game two-option menu.
                int firstX = (240 - font.stringWidth(getText(169, 0))) / 2;
                int secondX = (240 - font.stringWidth(getText(169, 1))) / 2;
                if (firstX > secondX) {
                    firstX = secondX;
                }
                drawText(g, getText(169, 0), firstX, 160 + vars[11] * 0);
                drawText(g, getText(169, 1), firstX, 160 + vars[11] * 1);
                drawSprite(g, 203, firstX - 20, 160 + vars[61] * vars[11] + vars[12]);
            }
            if (bootState == 12 || bootState == 11) {
                drawCenteredText(g, getText(254, 16), 200);
            }
            switch (bootState) {
                case 1:
                    return;
                case 2:
                    {
                        int language;
                        // A negative setting means no language chosen yet; fall back to the first
                        // label.
                        if ((language = settings[16]) < 0) {
                            language = 0;
                        }
                        String label = new String(languageLabels[language], "UTF-8");
                        g.setColor(16777215);
                        drawText(g, label, 0, 102, 2);
                        return;
                    }
                case 3:
                    drawShadowText(g, "[LANGUAGE]", 40, 255, 255, 0, 128, 128, 0);
                    drawCenteredText(g, "English", 75);
                    drawCenteredText(g, "Italian", 110);
                    drawCenteredText(g, "German", 145);
                    drawCenteredText(g, "French", 180);
                    drawCenteredText(g, "Spanish", 215);
                    // Rows sit 35 apart from y 75, so the cursor tracks the row: index 2 gives
                    // 144, beside German at 145.
                    drawSprite(g, 203, 52, 39 + (settings[16] + 1) * 35 + vars[12]);
                    drawSpriteTransformed(g, 203, 188 - images[203].getWidth() - 2, 39 + (settings[16] + 1) * 35 + vars[12], 2);
                    return;
                case 4:
                    drawCenteredText(g, getText(254, 0), 40);
                    drawCenteredText(g, getText(254, 1), 62);
                    drawCenteredText(g, getText(254, 2), 84);
                    return;
                case 11:
                case 12:
                    if (bootState == 12) {
                        drawCenteredText(g, getText(254, 3), 40);
                        drawCenteredText(g, getText(254, 4), 62);
                        drawCenteredText(g, getText(254, 5), 84);
                        return;
                    }
                    if (bootState == 11) {
                        drawCenteredText(g, getText(254, 5), 106);
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Boot sequence: loading, settings, language choice and error screens.
    private void updateBoot() {
        try {
            boolean confirmPressed = isKeyPressed(1 << keyCodes[0]);
            // Either direction key steps the two-entry menu; passing 1 wraps back to 0.
            if (bootState == 4 && (isKeyPressed(1 << keyCodes[1]) || isKeyPressed(1 << keyCodes[2])) && ++vars[61] > 1) {
                vars[61] = 0;
            }
            switch (bootState) {
                case 1:
                    try {
                        System.gc();
                        Thread.sleep(500L);
                    } catch (Exception ignored) {}
                    loadResources();
                    // Only a store that already has records overrides the default language.
                    if (RecordStore.openRecordStore("tenchi", true).getNumRecords() != 0) {
                        settings[16] = loadSetting(17);
                    }
                    bootState = 2;
                    return;
                case 2:
                    {
                        try {
                            System.gc();
                            Thread.sleep(500L);
                        } catch (Exception ignored) {}
                        RecordStore store;
                        // A fresh store gets settings[0] to settings[16] written in order; an
                        // existing store is left untouched.
                        if ((store = RecordStore.openRecordStore("tenchi", true)).getNumRecords() == 0) {
                            for (int i = 0; i < 17; i++) {
                                writeInt(store, settings[i]);
                            }
                        }
                        store.closeRecordStore();
                        String appProperty;
                        // Lang-Mode "1" forces language 0 and skips the language menu.
                        if ((appProperty = ((MIDlet) midlet).getAppProperty("Lang-Mode")) != null && appProperty.equals("1")) {
                            langMode = 1;
                        }
                        for (int i = 0; i < 32; i++) {
                            counters[i] = 0;
                        }
                        initTables();
                        initData();
                        arrowImage = Image.createImage("/arrow.png");
                        if (langMode == 1) {
                            settings[16] = 0;
                            bootState = 0;
                            return;
                        }
                        // no language chosen yet: show the language menu
                        if (settings[16] < 0) {
                            // The arrow image is loaded only for this menu and released once a
                            // choice is confirmed.
                            images[203] = Image.createImage("/203.png");
                            setSoftKeys(new String(languagePrompt, "UTF-8"), "");
                            settings[16] = 0;
                            bootState = 3;
                            return;
                        }
                        bootState = 0;
                        return;
                    }
                case 3:
                    if (confirmPressed) {
                        saveSetting(16);
                        images[203] = null;
                        System.gc();
                        setSoftKeys(" ", " ");
                        bootState = 0;
                        return;
                    }
                    // five languages, wrapping around
                    if (isKeyPressed(1 << keyCodes[1])) {
                        // Wraps to the last of the five entries, 4.
                        if (--settings[16] < 0) {
                            settings[16] = 4;
                            return;
                        }
                        break;
                    }
                    if (isKeyPressed(1 << keyCodes[2])) {
                        if (++settings[16] > 4) {
                            settings[16] = 0;
                            return;
                        }
                        break;
                    }
                    if (isKeyPressed(keyCodes[17])) {
                        midlet.quit();
                        return;
                    }
                    break;
                case 4:
                    if (confirmPressed) {
                        // Entry 0 quits; entry 1 resumes play and restores the soft keys.
                        if (vars[61] == 0) {
                            midlet.quit();
                            return;
                        }
                        bootState = 0;
                        vars[48] = 0;
                        setSoftKeys(getText(92, 6), getText(92, 7));
                        return;
                    }
                    break;
                case 11:
                case 12:
                    if (confirmPressed) {
                        midlet.quit();
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            bootState = 12;
            return;
        }
    }

    // Draws a rectangle outline from one-pixel fills, adjusted for scaled mode.
    private static void drawOutline(GameGraphics g, int x, int y, int width, int height) {
        // Unscaled, the outline moves down a pixel and narrows by one; the corner pixels are left
        // unfilled.
        int top = y + (scaled ? 0 : 1);
        int lineWidth = width + (scaled ? 0 : -1);
        g.fillRect(scale(x) + 1, scale(top), scale(lineWidth), 1, false);
        g.fillRect(scale(x) + 1, scale(top + height), scale(lineWidth), 1, false);
        g.fillRect(scale(x), scale(top) + 1, 1, scale(height) - 1, false);
        g.fillRect(scale(x + lineWidth) + (scaled ? 0 : 1), scale(top) + 1, 1, scale(height) - 1, false);
    }
}
