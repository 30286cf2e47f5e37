import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static WOF midlet;
    public static CanvasGraphics currentGraphics = null;
    public static Font font;
    public static int tick;
    public static String[] messages2 = {"", ""};
    public static int[] keyMasks;
    public static int[] state2;
    public static int[] spriteIds;
    public static int[] spriteIds2;
    public static int[] entityFlags;
    public static int[] actionIds;
    public static boolean[] spriteActive;
    public static boolean[] spriteHidden;
    public static boolean[] facingLeft;
    public static int[] animFrame2;
    public static int[] deathTimer;
    public static int[] spriteAnim;
    public static int[] spriteType;
    public static int[] posX;
    public static int[] posY;
    public static int[] angle;
    public static int[] hitPoints;
    public static int[] barLevels;
    public static boolean[] dodgeDone;
    public static short[] frameTable;
    public static short[] hudY;
    public static boolean dirty;
    public static boolean loaded;
    public static boolean inMenu;
    public static int[] settings;
    public static short[] commandData;
    public static boolean paused3;
    public static boolean gameOver;
    public static short[] attributes;
    public static boolean dialogOpen;
    public static short[] menuX;
    public static short[] menuY;
    public static boolean[] hasLink;
    public static boolean locked;
    public static Image[] images;
    public static Image logoImage;
    public static short[] frameTable2;
    public static short[][] spriteFrames;
    public static short[] iconIds;
    public static int cursorSlot;
    public static int drawStep;
    public static int activeSlot;
    public static short[] levelFrameData;
    public static int errorCode;
    public static int difficulty2;
    public static int continues;
    public static int coins;
    public static boolean inPaint;
    public static boolean aboutVisible;
    public static int difficulty3;
    public static short[] weights;
    public static int[] bonusC;
    public static byte[][] bannerTexts;
    private static int screenHeight;
    private static int screenWidth;
    private static boolean compact;
    /**
     * Used only as the vertical offset of the play area, not as a timing value.
     */
    private int frameRate = 28;
    private int fadeTarget = 0;
    public int exitCode = 0;
    /**
     * This array is indexed by settings[16], which has to stay within these five entries.
     */
    private String[] aboutLabels = new String[]{"ABOUT", "SU", "\u00dcBER", "A PROPOS", "INFORMACI\u00d3N"};
    private String[] appInfo = new String[2];

    private void drawScreen(CanvasGraphics canvasGraphics) {
        try {
            int textX = 0;
            int textY = 0;
            // States 95 and above (except 97), and 60..61, clear everything above the bottom 32 px
            // before dispatching. State 97 clears itself only after its image check.
            if (state2[3] >= 95 && state2[3] != 97) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                canvasGraphics.setColor(0xFFFFFF);
            }
            else if (state2[3] >= 60 && state2[3] <= 61) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
            }
            // Overlay 2 replaces the whole screen and returns, so the later overlays and the exit
            // box are not drawn.
            if (state2[4] == 2) {
                this.drawMenu(canvasGraphics);
                return;
            }
            // Overlay 4 also returns early, skipping the state switch and the exit-code box.
            if (state2[4] == 4) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                canvasGraphics.setColor(255);
                canvasGraphics.drawLine(0, 2, 240, 2);
                canvasGraphics.drawLine(0, 21, 240, 21);
                canvasGraphics.setFont(font);
                // The title is centred in the 19 px band between the lines at y 2 and 21. A font
                // height of 13 gives y 5.
                this.drawTitle(canvasGraphics, GameCanvas.getString(169, 49), 2 + (19 - state2[13]) / 2);
                if (state2[3] == 29) {
                    canvasGraphics.drawImage(logoImage, 17, 62, 20);
                }
                GameCanvas.drawImage(canvasGraphics, iconIds[1], 32, 36);
                GameCanvas.drawImage(canvasGraphics, iconIds[0], 192, 36);
                String prompt = GameCanvas.getString(100, 0);
                prompt = String.valueOf(prompt) + GameCanvas.getString(69, settings[8] + 1);
                prompt = String.valueOf(prompt) + GameCanvas.getString(100, 1);
                this.drawOutlinedText(canvasGraphics, prompt, 56, 0);
                this.drawButtons(canvasGraphics, 86);
                return;
            }
            switch (state2[3]) {
                case 96: 
                case 97: {
                    if (state2[3] == 97) {
                        // If image 220 is missing, errorCode 12 is set and the switch is left. The
                        // overlays and exit box after the switch are still drawn.
                        if (GameCanvas.images[220] == null) {
                            errorCode = 12;
                            state2[61] = -1;
                            break;
                        }
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                        // All coordinates in this screen are shifted 20 px down. The translate(0,
                        // -20) at the end must stay paired with this one.
                        canvasGraphics.translate(0, 20);
                        GameCanvas.drawImage(canvasGraphics, cursorSlot, 17, 18);
                        int lineIndex = 0;
                        String menuLabel = GameCanvas.getString(169, 16 + state2[48]);
                        int creditX;
                        int titleWidth;
                        if (compact) {
                            if (font.stringWidth(GameCanvas.getString(169, 20)) < screenWidth - 2) {
                                // Compact mode scales the centring offset by 100/73, the same
                                // factor used for titleWidth and creditBottom. For example, a
                                // screenWidth of 176 and a 120 px string give 28, which becomes
                                // 38.
                                creditX = 100 * ((screenWidth - font.stringWidth(GameCanvas.getString(169, 20))) / 2) / 73;
                            }
                            else {
                                // If credit string 20 does not fit in screenWidth - 2, centring
                                // uses the width of this fixed literal, and the four-line credit
                                // layout is drawn instead.
                                creditX = 100 * ((screenWidth - font.stringWidth("(C)Sample Artist")) / 2) / 73;
                            }
                            titleWidth = 100 * GameCanvas.font.stringWidth((state2[48] < 3) ? menuLabel : this.aboutLabels[settings[16]]) / 73;
                        }
                        else {
                            if (font.stringWidth(GameCanvas.getString(169, 20)) < screenWidth - 2) {
                                creditX = (240 - GameCanvas.font.stringWidth(GameCanvas.getString(169, 20))) / 2;
                            }
                            else {
                                creditX = (240 - GameCanvas.font.stringWidth("(C)Sample Artist")) / 2;
                            }
                            titleWidth = GameCanvas.font.stringWidth((state2[48] < 3) ? menuLabel : this.aboutLabels[settings[16]]);
                        }
                        int leftArrowX = 27;
                        int rightArrowX = 197;
                        // wide titles push the arrows outwards
                        if (titleWidth > 150) {
                            leftArrowX = (240 - titleWidth) / 2 - 16 - 2;
                            rightArrowX = 240 - (240 - titleWidth) / 2 + 2;
                        }
                        GameCanvas.drawImage(canvasGraphics, iconIds[1], leftArrowX, 145 + state2[12]);
                        GameCanvas.drawImage(canvasGraphics, iconIds[0], rightArrowX, 145 + state2[12]);
                        // settings[16] must be 0..4 to index aboutLabels. state2[48] below 3 uses
                        // string 16 + state2[48] instead.
                        if (state2[48] < 3) {
                            this.drawTitle(canvasGraphics, menuLabel, 145);
                        }
                        else {
                            this.drawTitle(canvasGraphics, this.aboutLabels[settings[16]], 145);
                        }
                        if (GameCanvas.font.stringWidth(GameCanvas.getString(169, 20)) < screenWidth - 2) {
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 19), creditX, 178);
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 20), creditX, 198);
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 21), creditX, 218);
                        }
                        else {
                            // The credits stack upward in 20 px steps from 2 px above the bottom
                            // 32 px strip. For example, a height of 208 gives 174, or 238 in
                            // compact mode.
                            int creditBottom = screenHeight - 32 - 2;
                            if (compact) {
                                creditBottom = creditBottom * 100 / 73;
                            }
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 19), creditX, creditBottom - 80);
                            this.drawShadowText(canvasGraphics, "(C)SAMPLE STUDIO", creditX, creditBottom - 60);
                            this.drawShadowText(canvasGraphics, "(C)SAMPLE PUBLISHER", creditX, creditBottom - 40);
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 21), creditX, creditBottom - 20);
                        }
                        canvasGraphics.translate(0, -20);
                        break;
                    }
                    this.drawMenu(canvasGraphics);
                    break;
                }
                case 33:
                case 37:
                case 31: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.drawImage(logoImage, 17, 62, 20);
                    canvasGraphics.setColor(255);
                    canvasGraphics.drawLine(0, 2, 240, 2);
                    canvasGraphics.drawLine(0, 21, 240, 21);
                    canvasGraphics.setFont(font);
                    this.drawTitle(canvasGraphics, GameCanvas.getString(169, 15), 2 + (19 - state2[13]) / 2 + 6);
                    // Only indices 0, 2 and 3 are shown, mapped to rows 0, 1 and 2 spaced 48 px
                    // apart from y 58. The scores come from settings[10], [12] and [13].
                    for (int i = 0; i < 5; ++i) {
                        int row = -1;
                        if (i == 0) {
                            row = 0;
                        }
                        else if (i == 2) {
                            row = 1;
                        }
                        else if (i == 3) {
                            row = 2;
                        }
                        if (row == -1) {
                            continue;
                        }
                        GameCanvas.drawImage(canvasGraphics, frameTable2[69 + i], 14, 58 + 48 * row);
                        // The label is centred vertically in the 32 px row using font height
                        // state2[9].
                        this.drawShadowText(canvasGraphics, String.valueOf(GameCanvas.getString(82, i)) + " :", 54, 58 + 48 * row + (32 - state2[9]) / 2);
                        String padding = "";
                        int score = settings[10 + i];
                        // right-align the score to seven digits
                        for (int j = 6; j >= 1; --j) {
                            int limit = 1;
                            for (int k = 0; k < j; ++k) {
                                limit *= 10;
                            }
                            if (score >= limit) {
                                break;
                            }
                            padding = String.valueOf(padding) + " ";
                        }
                        this.drawShadowText(canvasGraphics, String.valueOf(padding) + score, 124, 58 + 48 * row + (32 - state2[9]) / 2);
                    }
                    break;
                }
                case 26: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.drawImage(logoImage, 17, 62, 20);
                    this.drawColoredText(canvasGraphics, GameCanvas.getString(169, 10), 4, 255, 255, 255, 96, 96, 255, 0);
                    // The same 0, 2, 3 selection gives three icons 44 px apart starting at x 54.
                    for (int l = 0; l < 5; ++l) {
                        int column = -1;
                        if (l == 0) {
                            column = 0;
                        }
                        else if (l == 2) {
                            column = 1;
                        }
                        else if (l == 3) {
                            column = 2;
                        }
                        if (column == -1) {
                            continue;
                        }
                        GameCanvas.drawImage(canvasGraphics, frameTable2[69 + l], 54 + 44 * column, 30);
                    }
                    int selected;
                    // state2[61] maps 0 to 0, 2 to 1, and any other value to 2. The arrow is drawn
                    // 12 px left of the matching icon.
                    if (state2[61] == 0) {
                        selected = 0;
                    }
                    else if (state2[61] == 2) {
                        selected = 1;
                    }
                    else {
                        selected = 2;
                    }
                    GameCanvas.drawImage(canvasGraphics, iconIds[0], 42 + 44 * selected, 38);
                    String heading = GameCanvas.getString(169, 12);
                    heading = String.valueOf(heading) + GameCanvas.getString(82, state2[61]);
                    heading = String.valueOf(heading) + GameCanvas.getString(169, 13);
                    // The heading sits one text line (state2[11]) above the paged text at y 98.
                    this.drawTitle(canvasGraphics, heading, 98 - state2[11]);
                    this.drawPagedText(canvasGraphics, GameCanvas.getString(87, state2[61]), 98);
                    break;
                }
                case 12: 
                case 13: 
                case 14: 
                case 15: 
                case 16: 
                case 17: 
                case 21: 
                case 22: 
                case 23: 
                case 24: 
                case 28: 
                case 32: 
                case 38: 
                case 39: 
                case 40: 
                case 41: 
                case 44: {
                    // loaded starts false each frame. It becomes true whenever something is drawn
                    // with y under 42, or a HUD piece is redrawn.
                    loaded = false;
                    if (state2[123] != 9 && !locked) {
                        // After a dirty frame, the cached HUD values 66, 29 and 35..38 are set to
                        // -1 and drawStep is cleared. Every HUD piece below compares against these
                        // caches, so each one is redrawn once.
                        if (dirty) {
                            dirty = false;
                            inMenu = true;
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                            state2[66] = -1;
                            state2[29] = -1;
                            state2[35] = -1;
                            state2[36] = -1;
                            state2[37] = -1;
                            state2[38] = -1;
                            GameCanvas.drawStep = 0;
                            if (aboutVisible) {
                                aboutVisible = false;
                                this.dispatchKey(0 + state2[43]);
                                this.setMessages(GameCanvas.getString(92, 1), GameCanvas.messages2[1]);
                            }
                        }
                        // frameRate is used here only as a vertical offset (28) for the play area.
                        // The clip and the translate(-2, frameRate) must be undone together at the
                        // end of this block, before the HUD is drawn in screen coordinates.
                        canvasGraphics.setClipRect(0, GameCanvas.decodeTile(42) + this.frameRate, screenWidth, GameCanvas.decodeTile(198));
                        canvasGraphics.translate(-2, this.frameRate);
                        CanvasGraphics.setMode(1);
                        if (GameCanvas.activeSlot == state2[77] && GameCanvas.levelFrameData != null) {
                            if (GameCanvas.dialogOpen) {
                                // state2[14] is swapped for its decoded value only for the
                                // drawSprites call, then restored. Code after this line relies on
                                // the original value.
                                int savedValue = state2[14];
                                state2[14] = GameCanvas.decodeTile(state2[14]);
                                this.drawSprites(canvasGraphics, GameCanvas.levelFrameData, GameCanvas.decodeTile(42));
                                state2[14] = savedValue;
                            }
                            else {
                                try {
                                    // commandData is read as triples of (frame index, x, y).
                                    // state2[74] counts shorts, not triples, so it must be a
                                    // multiple of 3. An exception here stops only the background,
                                    // not the frame.
                                    for (int cmd = 0; cmd < state2[74]; cmd += 3) {
                                        GameCanvas.loaded |= (GameCanvas.commandData[cmd + 2] < 42);
                                        GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[GameCanvas.commandData[cmd]], GameCanvas.commandData[cmd + 1], GameCanvas.commandData[cmd + 2]);
                                    }
                                }
                                catch (Exception ignored) {}
                            }
                        }
                        CanvasGraphics.setMode(3);
                        int spriteCount = 0;
                        // State 38 with two or fewer entries draws no sprites.
                        if (state2[3] == 38 && state2[85] <= 2) {
                            spriteCount = 0;
                        }
                        else {
                            spriteCount = state2[85];
                        }
                        // shadows first
                        for (int order = 0; order < spriteCount; ++order) {
                            int slot = GameCanvas.spriteAnim[order];
                            if (slot != -1 && GameCanvas.spriteType[slot] != 0 && GameCanvas.spriteType[slot] < 16 && GameCanvas.dodgeDone[slot]) {
                                GameCanvas.loaded |= (GameCanvas.posY[slot] - 8 < 42);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[142], GameCanvas.posX[slot] - 24, GameCanvas.posY[slot] - 8);
                            }
                        }
                        for (int order = 0; order < spriteCount; ++order) {
                            int slot = GameCanvas.spriteAnim[order];
                            if (GameCanvas.spriteActive[slot] && !GameCanvas.spriteHidden[slot]) {
                                if (GameCanvas.spriteIds[slot] != -1) {
                                    CanvasGraphics.setMode(1);
                                    // actionIds below 8192 use the layered sprite renderer. At
                                    // 8192 (0x2000) or above, a single frame is drawn instead,
                                    // taken from frameTable2 at the low 13 bits of spriteIds.
                                    if (GameCanvas.actionIds[slot] < 8192) {
                                        this.drawSpriteLayer(canvasGraphics, GameCanvas.spriteIds[slot], GameCanvas.decodeTile(GameCanvas.posX[slot] + GameCanvas.spriteIds2[slot]), GameCanvas.decodeTile(GameCanvas.posY[slot] + GameCanvas.entityFlags[slot] + (GameCanvas.angle[slot] >> 8)), GameCanvas.facingLeft[slot], GameCanvas.animFrame2[slot], GameCanvas.deathTimer[slot]);
                                    }
                                    else {
                                        // angle contributes only its high bits as a vertical
                                        // offset, for example 0x0500 >> 8 = 5. The shift keeps the
                                        // sign, so a negative angle lifts the sprite.
                                        int spriteY = GameCanvas.posY[slot] + GameCanvas.entityFlags[slot] + (GameCanvas.angle[slot] >> 8);
                                        GameCanvas.loaded |= (spriteY < 42);
                                        GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[GameCanvas.spriteIds[slot] & 0x1FFF], GameCanvas.decodeTile(GameCanvas.posX[slot]) + GameCanvas.decodeTile(GameCanvas.spriteIds2[slot]), GameCanvas.decodeTile(spriteY) - (GameCanvas.compact ? 3 : 0));
                                    }
                                    CanvasGraphics.setMode(3);
                                }
                            }
                        }
                        if (GameCanvas.dialogOpen) {
                            CanvasGraphics.setMode(1);
                            for (int cmd = 0; cmd < state2[74]; cmd += 3) {
                                // While a dialog is open, command ids 512..1023 are redrawn above
                                // the sprites using their low 9 bits. For example, 600 & 0x1FF =
                                // 88.
                                if (GameCanvas.commandData[cmd] >= 512 && GameCanvas.commandData[cmd] < 1024) {
                                    GameCanvas.loaded |= (GameCanvas.commandData[cmd + 2] < 42);
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[GameCanvas.commandData[cmd] & 0x1FF], GameCanvas.commandData[cmd + 1], GameCanvas.commandData[cmd + 2]);
                                }
                            }
                            CanvasGraphics.setMode(3);
                            // The four markers take their x from frameTable[0..3] and their y from
                            // hudY[0..3].
                            if (state2[102] != 0) {
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[143], GameCanvas.frameTable[0], GameCanvas.hudY[0]);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[143], GameCanvas.frameTable[1], GameCanvas.hudY[1]);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[144], GameCanvas.frameTable[2], GameCanvas.hudY[2]);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[144], GameCanvas.frameTable[3], GameCanvas.hudY[3]);
                            }
                        }
                        canvasGraphics.translate(2, -this.frameRate);
                        canvasGraphics.setClipRect(0, 0, screenWidth, screenHeight);
                    }
                    CanvasGraphics.setMode(73);
                    int hudRow = 0;
                    if (state2[3] != 38) {
                        GameCanvas.currentGraphics.setFont(GameCanvas.font);
                        GameCanvas.inPaint = true;
                        // drawStep 0 draws the static header once. It also sets inMenu and clears
                        // caches 29 and 66, so the icons, score and health bar follow in the same
                        // frame.
                        if (GameCanvas.drawStep == 0) {
                            GameCanvas.drawStep = 1;
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectAdjusted(0, 0, screenWidth, GameCanvas.decodeIndex(42) + this.frameRate + (GameCanvas.compact ? 1 : 0), false);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[69 + settings[6]], 0, 1);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[75], 36, GameCanvas.compact ? 2 : 1);
                            this.drawShadowText(canvasGraphics, GameCanvas.getString(82, GameCanvas.settings[6]), 36, 18);
                            GameCanvas.inMenu = true;
                            GameCanvas.state2[29] = -1;
                            GameCanvas.state2[66] = -1;
                        }
                        if (GameCanvas.inMenu) {
                            GameCanvas.inMenu = false;
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[86], 210, GameCanvas.compact ? 2 : 1);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[76 + GameCanvas.state2[94]], 228, GameCanvas.compact ? 2 : 1);
                            GameCanvas.loaded = true;
                        }
                        // The score area is erased and redrawn only when state2[67] differs from
                        // the cached state2[66].
                        if (GameCanvas.state2[66] != GameCanvas.state2[67]) {
                            GameCanvas.state2[66] = GameCanvas.state2[67];
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectangle(108, 1, 84, 12);
                            GameCanvas.drawNumber(canvasGraphics, 108, GameCanvas.compact ? 2 : 1, 12, GameCanvas.state2[67], 1000000, 76);
                            GameCanvas.loaded = true;
                        }
                        // The health bar is placed after the name width. For example, a 40 px name
                        // gives 46, or (46) * 4 / 3 = 61 in compact mode. The fill is hp * 102 /
                        // 100, so 100 hp is 102 px and 50 hp is 51 px.
                        if (GameCanvas.state2[29] != GameCanvas.hitPoints[0]) {
                            GameCanvas.state2[29] = GameCanvas.hitPoints[0];
                            int hpBarX;
                            if (GameCanvas.compact) {
                                hpBarX = GameCanvas.font.stringWidth(GameCanvas.getString(82, settings[6])) + 2;
                                hpBarX = (hpBarX + 4) * 4 / 3;
                            }
                            else {
                                hpBarX = GameCanvas.font.stringWidth(GameCanvas.getString(82, settings[6])) + 2;
                                hpBarX += 4;
                            }
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[87], 36 + hpBarX, 21);
                            if (GameCanvas.hitPoints[0] > 0) {
                                canvasGraphics.setColor(16776960);
                                canvasGraphics.fillRectangle(36 + hpBarX + 2, 23, GameCanvas.hitPoints[0] * 102 / 100, 8);
                            }
                            GameCanvas.loaded = true;
                        }
                        // fadeTarget drops by one per frame and is held at 0.
                        --this.fadeTarget;
                        this.fadeTarget = ((this.fadeTarget < 0) ? 0 : this.fadeTarget);
                        if (state2[84] > 0) {
                            if (state2[33] < 64) {
                                // The target panel is redrawn only when current, max, label or
                                // icon differ from the copies kept in 35..38. Negative current or
                                // max values skip the redraw.
                                if (state2[30] >= 0 && state2[31] >= 0 && (state2[30] != state2[35] || state2[31] != state2[36] || state2[33] != state2[37] || state2[32] != state2[38])) {
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRectangle(0, 36, 242, 22);
                                    state2[35] = state2[30];
                                    state2[36] = state2[31];
                                    state2[37] = state2[33];
                                    state2[38] = state2[32];
                                    canvasGraphics.setColor(16777215);
                                    // Up to 100, the frame is max + 1 wide. Red fills the max and
                                    // yellow fills the current value on top of it.
                                    if (state2[31] <= 100) {
                                        GameCanvas.drawFrame(canvasGraphics, 119, 40, state2[31] + 1, 10);
                                        canvasGraphics.setColor(16711680);
                                        canvasGraphics.fillRectangle(120, 43, state2[31], 8);
                                        if (state2[30] > 0) {
                                            canvasGraphics.setColor(16776960);
                                            canvasGraphics.fillRectangle(120, 43, state2[30], 8);
                                        }
                                    }
                                    else {
                                        // bars above 100 are drawn as stacked colour layers
                                        GameCanvas.drawFrame(canvasGraphics, 119, 40, 101, 10);
                                        // Values above 100 are drawn as layers. The full bar uses
                                        // bonusC[value / 100] and the remainder uses the next
                                        // colour. For example, 250 fills 100 px with bonusC[2] and
                                        // then 50 px with bonusC[3]. bonusC therefore needs at
                                        // least value / 100 + 2 entries.
                                        int colorIndex = state2[30] / 100;
                                        canvasGraphics.setColor(GameCanvas.bonusC[colorIndex]);
                                        canvasGraphics.fillRectangle(120, 43, 100, 8);
                                        if (state2[30] > 0) {
                                            canvasGraphics.setColor(GameCanvas.bonusC[colorIndex + 1]);
                                            canvasGraphics.fillRectangle(120, 43, state2[30] % 100, 8);
                                        }
                                    }
                                    if (state2[33] >= 0) {
                                        String label;
                                        if (state2[33] >= 31) {
                                            label = GameCanvas.getString(191, state2[33] - 31);
                                        }
                                        else {
                                            label = GameCanvas.getString(302, state2[33]);
                                        }
                                        int labelWidth;
                                        if (GameCanvas.compact) {
                                            labelWidth = (GameCanvas.font.stringWidth(label) + 4) * 4 / 3;
                                        }
                                        else {
                                            labelWidth = GameCanvas.font.stringWidth(label) + 4;
                                        }
                                        // The label is right-aligned to end at x 118, just left of
                                        // the bar frame at 119. Its width is at least 39. For
                                        // example, a 50 px label gives 54 and is drawn at x = 64.
                                        if (labelWidth < 39) {
                                            labelWidth = 39;
                                        }
                                        this.drawShadowText(canvasGraphics, label, 118 - labelWidth, 38);
                                        GameCanvas.loaded = true;
                                    }
                                    if (state2[32] >= 0) {
                                        GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[129 + state2[32]], 224, 36);
                                        GameCanvas.loaded = true;
                                    }
                                }
                            }
                            else if (state2[33] != state2[37]) {
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRectangle(0, 36, 242, 22);
                                state2[37] = state2[33];
                                if (state2[33] >= 0) {
                                    this.drawShadowText(canvasGraphics, GameCanvas.getString(280, state2[33] & 0x3F), 65, 38);
                                    this.fadeTarget = 20;
                                }
                                GameCanvas.loaded = true;
                            }
                        }
                        else if (state2[37] == -1) {
                            state2[37] = -2;
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectangle(0, 36, 242, 22);
                            GameCanvas.loaded = true;
                        }
                        // This offset applies to the screen-specific content and is undone just
                        // before the break. The state 32 and 17 branches remove it while they draw
                        // from the top, then restore it.
                        canvasGraphics.translate(0, this.frameRate);
                        GameCanvas.currentGraphics.setFont(GameCanvas.font);
                        GameCanvas.inPaint = false;
                        if (state2[3] == 24) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[6], 32, 92);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[92], 51, 128);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[89], 38, 164);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[90], 3, 198);
                            GameCanvas.drawNumber(canvasGraphics, 72, 56, 16, state2[70], 100000, 94);
                            GameCanvas.drawNumber(canvasGraphics, 116, 92, 16, state2[69], 100000, 94);
                            GameCanvas.drawNumber(canvasGraphics, 132, 128, 16, state2[71], 10000, 94);
                            GameCanvas.drawNumber(canvasGraphics, 132, 164, 16, state2[72], 10000, 94);
                            GameCanvas.drawNumber(canvasGraphics, 148, 198, 16, state2[73], 1000, 94);
                        }
                        else if (state2[3] == 41) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[6], 92, 44);
                            for (int row = 0; row < 6; ++row) {
                                this.drawShadowText(canvasGraphics, GameCanvas.getString(191, row), 3, 72 + row * 24 + (16 - state2[11]) + 1);
                                // A single-digit attribute gets a trailing space so the columns
                                // line up. The weight is scaled by (1 + settings[5]) / 2. For
                                // example, 30 becomes 45 when settings[5] is 2 and 15 when it is
                                // 0.
                                String line = new StringBuffer().append("").append(attributes[row]).toString();
                                if (attributes[row] < 10) {
                                    line = String.valueOf(line) + " ";
                                }
                                line = String.valueOf(line) + GameCanvas.getString(169, 3);
                                line = String.valueOf(line) + weights[row] * (1 + settings[5]) / 2;
                                if (!GameCanvas.compact) {
                                    this.drawShadowText(canvasGraphics, line, 3 + GameCanvas.font.stringWidth(GameCanvas.getString(191, 5)) + 6, 72 + row * 24 + (16 - state2[11]) + 1);
                                }
                                // The product is taken before halving, so attribute 3 with weight
                                // 5 and settings[5] 0 gives 15 / 2 = 7. Multiplying the displayed
                                // per-unit 2 would give 6.
                                GameCanvas.drawNumber(canvasGraphics, 142, 70 + row * 24, 16, attributes[row] * weights[row] * (1 + settings[5]) / 2, 100000, 94);
                            }
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[5], 30, 222);
                            GameCanvas.drawNumber(canvasGraphics, 126, 222, 16, state2[70], 1000000, 94);
                        }
                        else if (state2[3] != 17 && state2[3] != 32) {
                            // state2[46] is in seconds, and the timer shows when state2[60] is
                            // non-zero or 30 seconds or fewer remain. Minutes use a single digit
                            // frame, so 75 shows as 1:15. When paused or in stage 5, minutes are
                            // omitted and the seconds move to x 104.
                            if (state2[60] != 0 || state2[46] <= 30) {
                                if (state2[46] > 30 || state2[43] == 5) {
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[92], 91, 44);
                                }
                                else if (state2[46] != 0) {
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[4], 64, 44);
                                }
                                int minutes;
                                int digitX;
                                if (!GameCanvas.paused3 && state2[43] != 5) {
                                    minutes = state2[46] / 60;
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[94 + minutes], 96, 60);
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[93], 96 + 10, 60);
                                    digitX = 116;
                                }
                                else {
                                    minutes = 0;
                                    digitX = 104;
                                }
                                int seconds = state2[46] - minutes * 60;
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[94 + seconds / 10], digitX, 60);
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[94 + seconds % 10], digitX + 16, 60);
                            }
                            if (GameCanvas.gameOver && (state2[7] & 0x8) == 0x0 && state2[46] != 0) {
                                if (state2[77] != 2) {
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[88], 184, 100);
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[0], 184 + 36, 100);
                                }
                                else {
                                    GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[88], 16, 100);
                                    GameCanvas.drawImageTransformed(canvasGraphics, GameCanvas.iconIds[0], 0, 100, 2);
                                }
                            }
                        }
                        if (state2[3] == 32) {
                            canvasGraphics.translate(0, -this.frameRate);
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectAdjusted(0, 0, screenWidth, GameCanvas.decodeIndex(42) + this.frameRate + (GameCanvas.compact ? 1 : 0), false);
                            for (int n3 = 0; n3 < 5; ++n3) {
                                int column = -1;
                                if (n3 == 0) {
                                    column = 0;
                                }
                                else if (n3 == 2) {
                                    column = 1;
                                }
                                else if (n3 == 3) {
                                    column = 2;
                                }
                                if (column == -1) {
                                    continue;
                                }
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[69 + n3], 54 + 44 * column, 5);
                            }
                            if ((state2[7] & 0x1) == 0x0) {
                                int selected;
                                if (state2[61] == 0) {
                                    selected = 0;
                                }
                                else if (state2[61] == 2) {
                                    selected = 1;
                                }
                                else {
                                    selected = 2;
                                }
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[0], 42 + 44 * selected, 13);
                            }
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[2], 62, 96);
                            if (GameCanvas.continues == 0) {
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRectangle(66, 165, 108, 50);
                                canvasGraphics.setColor(16777215);
                                canvasGraphics.drawRectangle(66, 165, 108, 50);
                                if (settings[5] == 2) {
                                    canvasGraphics.setColor(0);
                                    canvasGraphics.fillRectangle(32, 68, 176, 24);
                                    canvasGraphics.setColor(16777215);
                                    canvasGraphics.drawRectangle(32, 68, 176, 24);
                                    String levelLabel = GameCanvas.getString(254, 15);
                                    this.drawTitle(canvasGraphics, String.valueOf(levelLabel) + GameCanvas.getString(69, state2[95] + 1), 68 + (24 - state2[9]) / 2);
                                }
                                // Two lines of height state2[11] are centred in the 50 px box. For
                                // example, 18 gives a top of 172. Both lines share the smaller
                                // left x so they align.
                                int boxTop = 165 + (50 - state2[11] * 2) / 2;
                                int lineOffset = (state2[11] - state2[9]) / 2;
                                int firstX = (240 - GameCanvas.font.stringWidth(GameCanvas.getString(169, 0))) / 2;
                                int secondX = (240 - GameCanvas.font.stringWidth(GameCanvas.getString(169, 1))) / 2;
                                if (firstX > secondX) {
                                    firstX = secondX;
                                }
                                this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 0), firstX, boxTop + lineOffset);
                                this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 1), firstX, boxTop + state2[11] + lineOffset);
                                // The cursor row is chosen by state2[88].
                                GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[0], 70, boxTop + state2[88] * state2[11] + (state2[11] - 16) / 2);
                            }
                            else if (GameCanvas.continues == 1) {
                                // The box is the text width plus 16 px of padding, with height
                                // equal to the font height plus 16.
                                int boxWidth = GameCanvas.font.stringWidth(GameCanvas.getString(169, 29)) + 16;
                                int boxHeight = state2[9] + 16;
                                canvasGraphics.setColor(0);
                                canvasGraphics.fillRectAdjusted((screenWidth - boxWidth) / 2, GameCanvas.decodeIndex(165), boxWidth, GameCanvas.decodeIndex(boxHeight), false);
                                canvasGraphics.setColor(16777215);
                                canvasGraphics.drawRectAdjusted((screenWidth - boxWidth) / 2, GameCanvas.decodeIndex(165), boxWidth, GameCanvas.decodeIndex(boxHeight), false);
                                this.drawTitle(canvasGraphics, GameCanvas.getString(169, 29), 165 + (boxHeight - state2[9]) / 2);
                            }
                            canvasGraphics.translate(0, this.frameRate);
                        }
                        else if (state2[3] == 17) {
                            canvasGraphics.translate(0, -this.frameRate);
                            canvasGraphics.setColor(0);
                            canvasGraphics.fillRectAdjusted(0, 0, screenWidth, GameCanvas.decodeIndex(42) + this.frameRate + (GameCanvas.compact ? 1 : 0), false);
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[3], 52, 84 + this.frameRate);
                            canvasGraphics.translate(0, this.frameRate);
                        }
                        canvasGraphics.translate(0, -this.frameRate);
                        break;
                    }
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, GameCanvas.decodeIndex(42) + this.frameRate + (GameCanvas.compact ? 1 : 0), false);
                    this.drawDialog(canvasGraphics);
                    break;
                }
                case 25: 
                case 10: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    if (state2[59] == 7) {
                        break;
                    }
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawRectangle(19, 141, 201, 11);
                    if (state2[56] > 0) {
                        canvasGraphics.setColor(1965953);
                        // The +1 in the divisor avoids dividing by zero and keeps the fill under
                        // 200 when state2[56] equals state2[57]. For example, 50 of 99 gives 50 *
                        // 200 / 100 = 100. Compact mode caps the fill at 199.
                        canvasGraphics.fillRectangle(20, 142, GameCanvas.compact ? Math.min(199, state2[56] * 200 / (state2[57] + 1)) : (state2[56] * 200 / (state2[57] + 1)), 10);
                    }
                    if (state2[59] == 6) {
                        canvasGraphics.setColor(16777215);
                        this.drawWrappedText(canvasGraphics, GameCanvas.getString(169, 30), 102, true, false);
                        break;
                    }
                    canvasGraphics.setColor(16777215);
                    String stageLabel = GameCanvas.getString(169, 5);
                    this.drawTitle(canvasGraphics, String.valueOf(stageLabel) + GameCanvas.getString(69, state2[43] + 1), 62);
                    if (state2[43] != 5) {
                        this.drawWrappedText(canvasGraphics, GameCanvas.getString(60, state2[43]), 92, false, true);
                        if (GameCanvas.difficulty3 == 1 && state2[43] == 1) {
                            GameCanvas.drawCursorMark(canvasGraphics, 120 + state2[10] * 3 / 2 - 4, 104);
                        }
                    }
                    break;
                }
                case 2: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.setColor(16777215);
                    // Case 2 falls through into case 35 on purpose, so the banner screen also gets
                    // the progress bar. The state2[3] == 35 guard below keeps case 35's own text
                    // off the banner. new String(..., "UTF-8") can throw a checked exception,
                    // which the outer catch absorbs.
                    this.drawWrappedText(canvasGraphics, new String(GameCanvas.bannerTexts[settings[16]], "UTF-8"), 102, true, false);
                }
                case 35: {
                    if (state2[3] == 35) {
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                        canvasGraphics.setColor(16777215);
                        this.drawWrappedText(canvasGraphics, GameCanvas.getString(169, 29), 102, true, false);
                    }
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawRectangle(19, 141, 201, 11);
                    if (state2[56] > 0) {
                        canvasGraphics.setColor(1965953);
                        canvasGraphics.fillRectangle(20, 142, GameCanvas.compact ? Math.min(199, state2[56] * 200 / (state2[57] + 1)) : (state2[56] * 200 / (state2[57] + 1)), 10);
                    }
                    break;
                }
                case 9: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    break;
                }
                case 27: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    this.drawTitle(canvasGraphics, GameCanvas.getString(169, 6), 80);
                    GameCanvas.drawImage(canvasGraphics, iconIds[1], 13, 110 + (32 + state2[9] + coins - 16) / 2);
                    GameCanvas.drawImage(canvasGraphics, iconIds[0], 211, 110 + (32 + state2[9] + coins - 16) / 2);
                    canvasGraphics.setColor(16777215);
                    String stageLabel = GameCanvas.getString(169, 5);
                    this.drawTitle(canvasGraphics, String.valueOf(stageLabel) + GameCanvas.getString(69, state2[43] + 1), 110);
                    this.drawWrappedText(canvasGraphics, GameCanvas.getString(60, state2[43]), 140, false, true);
                    if (GameCanvas.difficulty3 == 1 && state2[43] == 1) {
                        GameCanvas.drawCursorMark(canvasGraphics, 120 + state2[10] * 3 / 2 - 4, 142);
                    }
                    break;
                }
                case 29: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.drawImage(logoImage, 17, 62, 20);
                    canvasGraphics.setColor(255);
                    canvasGraphics.drawLine(0, 2, 240, 2);
                    canvasGraphics.drawLine(0, 21, 240, 21);
                    this.drawOptionsMenu(canvasGraphics, false);
                    break;
                }
                case 43: {
                    canvasGraphics.setColor(0);
                    // State 43 first clears only y 80..240, draws the background shifted 116 px
                    // down, then blanks the top 80 px over anything that rose into it.
                    canvasGraphics.fillRectangle(0, 80, 240, 160);
                    if (state2[114] == 5) {
                        break;
                    }
                    if (GameCanvas.compact) {
                        CanvasGraphics.setMode(1);
                        for (int cmd = 0; cmd < state2[74]; cmd += 3) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[GameCanvas.commandData[cmd]], GameCanvas.commandData[cmd + 1], GameCanvas.commandData[cmd + 2] + 116);
                        }
                        CanvasGraphics.setMode(3);
                    }
                    else {
                        for (int cmd = 0; cmd < state2[74]; cmd += 3) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[GameCanvas.commandData[cmd]], GameCanvas.commandData[cmd + 1], GameCanvas.commandData[cmd + 2] + 116);
                        }
                    }
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectangle(0, 0, 240, 80);
                    // The draw order is state2[112], then 111, then 113 only if active, so later
                    // sprites overlap earlier ones.
                    this.drawSpriteLayer(canvasGraphics, GameCanvas.spriteIds[state2[112]], GameCanvas.posX[state2[112]] + GameCanvas.spriteIds2[state2[112]], GameCanvas.posY[state2[112]] + GameCanvas.entityFlags[state2[112]] + (GameCanvas.angle[state2[112]] >> 8), GameCanvas.facingLeft[state2[112]], GameCanvas.animFrame2[state2[112]], GameCanvas.deathTimer[state2[112]]);
                    this.drawSpriteLayer(canvasGraphics, GameCanvas.spriteIds[state2[111]], GameCanvas.posX[state2[111]] + GameCanvas.spriteIds2[state2[111]], GameCanvas.posY[state2[111]] + GameCanvas.entityFlags[state2[111]] + (GameCanvas.angle[state2[111]] >> 8), GameCanvas.facingLeft[state2[111]], GameCanvas.animFrame2[state2[111]], GameCanvas.deathTimer[state2[111]]);
                    if (GameCanvas.spriteActive[state2[113]]) {
                        this.drawSpriteLayer(canvasGraphics, GameCanvas.spriteIds[state2[113]], GameCanvas.posX[state2[113]] + GameCanvas.spriteIds2[state2[113]], GameCanvas.posY[state2[113]] + GameCanvas.entityFlags[state2[113]] + (GameCanvas.angle[state2[113]] >> 8), GameCanvas.facingLeft[state2[113]], GameCanvas.animFrame2[state2[113]], GameCanvas.deathTimer[state2[113]]);
                    }
                    // The ground strip tiles every 14 px, giving 18 tiles from x 0 to 238.
                    for (int x = 0; x < 240; x += 14) {
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[338], x, 156);
                    }
                    GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[337], 72, 164);
                    GameCanvas.drawImageTransformed(canvasGraphics, GameCanvas.frameTable2[337], 120, 164, 2);
                    // The first five markers use frame 113 and the rest use 112. menuX and menuY
                    // need state2[116] entries.
                    for (int star = 0; star < state2[116]; ++star) {
                        if (star < 5) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[113], GameCanvas.menuX[star], GameCanvas.menuY[star]);
                        }
                        else {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[112], GameCanvas.menuX[star], GameCanvas.menuY[star]);
                        }
                    }
                    if (state2[114] == 0) {
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[6], 38, 24);
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[91], 123, 24);
                        if ((state2[7] & 0x1) == 0x0) {
                            String hint = GameCanvas.getString(169, 8);
                            // The hint is wrapped when it is wider than screenWidth - 4, with
                            // lines state2[11] apart starting at y 45.
                            if (GameCanvas.font.stringWidth(hint) > screenWidth - 4) {
                                String[] lines = GameCanvas.splitWords(hint, screenWidth - 4, GameCanvas.font);
                                for (int line = 0; line < lines.length; ++line) {
                                    this.drawTitle(canvasGraphics, lines[line], 45 + line * state2[11]);
                                }
                                break;
                            }
                            this.drawTitle(canvasGraphics, hint, 45);
                        }
                        break;
                    }
                    if (state2[114] == 1 || (state2[114] == 4 && (state2[7] & 0x1) == 0x0)) {
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[92], 70, 50);
                        // difficulty2 must be non-zero, or the divide throws and the rest of the
                        // frame is dropped.
                        GameCanvas.drawNumber(canvasGraphics, 122, 50, 16, state2[115] / GameCanvas.difficulty2, 100, 94);
                        break;
                    }
                    if (state2[114] == 2) {
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[112], 55, 37);
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[113], 51, 53);
                        if ((state2[7] & 0x1) == 0x0 || state2[118] < 0) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[5], 29, 13);
                            GameCanvas.drawNumber(canvasGraphics, 124, 13, 16, state2[70], 10000, 94);
                        }
                        int offsetX = 18;
                        // This centres string 9 in an 18 px slot, and becomes negative when the
                        // string is wider.
                        offsetX = (offsetX - GameCanvas.font.stringWidth(GameCanvas.getString(169, 9))) / 2;
                        this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 9), 73 + offsetX, 33 + (16 - state2[9]) + 1);
                        this.drawShadowText(canvasGraphics, GameCanvas.getString(169, 9), 73 + offsetX, 53 + (16 - state2[9]) + 1);
                        GameCanvas.drawNumber(canvasGraphics, 75, 33, 16, state2[119], 10, 94);
                        GameCanvas.drawNumber(canvasGraphics, 75, 53, 16, state2[120], 10, 94);
                        GameCanvas.drawNumber(canvasGraphics, 124, 33, 16, state2[69], 10000, 94);
                        GameCanvas.drawNumber(canvasGraphics, 124, 53, 16, state2[71], 10000, 94);
                        break;
                    }
                    if (state2[114] == 3) {
                        if ((state2[7] & 0x1) == 0x0 || state2[118] < 0) {
                            GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[5], 34, 13);
                            GameCanvas.drawNumber(canvasGraphics, 120, 13, 16, state2[70], 10000, 94);
                        }
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[6], 36, 33);
                        GameCanvas.drawImage(canvasGraphics, GameCanvas.frameTable2[92], 55, 53);
                        GameCanvas.drawNumber(canvasGraphics, 120, 33, 16, state2[69], 10000, 94);
                        GameCanvas.drawNumber(canvasGraphics, 120, 53, 16, state2[71], 10000, 94);
                    }
                    break;
                }
                case 45: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    // For example, a screenHeight of 208 gives 138 in compact mode and 104
                    // otherwise.
                    int centerY = GameCanvas.compact ? screenHeight * 4 / 3 / 2 : screenHeight / 2;
                    GameCanvas.drawImage(canvasGraphics, GameCanvas.iconIds[3], 52, centerY - 7);
                    break;
                }
                case 523: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRectAdjusted(0, 0, screenWidth, screenHeight - 32, false);
                    canvasGraphics.drawImage(logoImage, 17, 62, 20);
                    canvasGraphics.setColor(255);
                    canvasGraphics.drawLine(0, 2, 240, 2);
                    canvasGraphics.drawLine(0, 21, 240, 21);
                    canvasGraphics.setFont(font);
                    drawTitle(canvasGraphics, aboutLabels[settings[16]], 2 + (19 - state2[13]) / 2 + 6);
                    drawTitle(canvasGraphics, appInfo[0], 58);
                    // drawWrappedLines returns the number of lines drawn, so each paragraph starts
                    // below the previous ones. For example, lines1 = 2 puts the second paragraph
                    // at 68 + 3 * lineHeight.
                    int lines1 = drawWrappedLines(canvasGraphics, aboutTexts[settings[16]][0], 68 + state2[11] * (1));
                    int lines2 = lines1 + drawWrappedLines(canvasGraphics, aboutTexts[settings[16]][1], 68 + state2[11] * (1 + lines1));
                    drawWrappedLines(canvasGraphics, aboutTexts[settings[16]][2] + appInfo[1], 68 + state2[11] * (1 + lines2));
                    break;
                }
                default: {
                    break;
                }
            }
            // Overlays 1 and 3 are drawn over the finished screen, and the exit-code box goes on
            // top of everything.
            if (state2[4] == 1) {
                this.drawOptionsMenu(canvasGraphics, true);
            }
            else if (state2[4] == 3) {
                this.drawPrompt(canvasGraphics);
            }
            if (this.exitCode > 0) {
                this.drawTextBox(canvasGraphics, 0, this.exitCode, 95);
            }
            return;
        }
        catch (Exception ex) {
            canvasGraphics.setClipRect(0, 0, 240, 240);
            return;
        }
    }
}
