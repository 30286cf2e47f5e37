import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Sprites live in parallel arrays indexed by slot 0 to 93. Slot 0 is the player, 33 to 64 hold
 * level objects, 65 to 88 hold the level-0 helper, and 93 is reserved.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {
    public static WOF midlet;
    public static int[] valueTable;
    public static int[] state2;
    public static boolean sortEnabled;
    /**
     * A value of -1 keeps the slot out of the draw list built by sortSprites.
     */
    public static int[] frameIds;
    public static int[] offsetX;
    public static int[] offsetY;
    /**
     * Values from 8192 up name a static frame (value & 0x1fff). Lower values index an animation
     * script in extraSprites.
     */
    public static int[] actionIds;
    public static int[] frameTimer;
    public static int[] scriptPos;
    public static boolean[] spriteEnabled;
    public static boolean[] animationEvent;
    public static boolean[] alwaysAnimate;
    public static int[] lastAttacker;
    public static int[] stateFlags;
    public static boolean[] facingLeft;
    public static int[] comboTimer;
    public static int[] comboStep;
    public static int[] drawOrder;
    public static int[] drawDepth;
    public static boolean animateAll;
    public static int[] spriteType;
    public static int[] posX;
    public static int[] posY;
    public static int[] angle;
    public static int[] rotationSpeed;
    public static int[] velX;
    public static int[] velY;
    public static int[] accel;
    public static int[] anchorX;
    public static int[] anchorY;
    public static int[] delayTimer;
    public static int[] actionTimer;
    public static int[] soundId;
    public static int[] invulnTimer;
    public static int[] linkedSprite;
    public static int[] playerId;
    public static int[] hitPoints;
    public static int[] damageCounter;
    public static int[] bounceCount;
    public static int[] moveMode;
    public static int[] targetSprite;
    public static boolean[] interactive;
    public static int[] spriteFlags;
    public static int[] spriteState;
    public static int[] entityIndex;
    public static int[] dieFrame;
    public static int[] timerValue;
    public static int[] effectValue;
    public static int[] stunTimer;
    public static int[] orientation;
    public static int[] bodyBoxX;
    public static int[] bodyBoxY;
    public static int[] bodyBoxW;
    public static int[] bodyBoxH;
    public static int[] attackBoxX;
    public static int[] attackBoxY;
    public static int[] attackBoxW;
    public static int[] attackBoxH;
    public static boolean paused;
    public static boolean topAreaDrawn;
    public static int[] settings;
    public static boolean gameOver;
    public static boolean canScroll;
    public static boolean bonusCollected;
    public static short[] entityData;
    public static short[] altMenuFrame;
    public static short[] collisionMap;
    public static Image cursorImage;
    public static Image backgroundImage;
    public static short[] frameTable2;
    public static short[][] spriteFrames;
    public static short[][] soundTable;
    public static short[][] dropTable;
    public static short[] attackBoxes;
    public static short[] eventData;
    public static short[] hitBoxData;
    public static short[] levelFrameData;
    public static short[][][] levelMaps;
    public static short[][] hitMap;
    public static short[] currentMap;
    public static short[][] extraSprites;
    public static int levelTicks;
    public static short[] knockbackTable;
    public static short[] levelTable;
    public static short[] levelScroll;
    public static int[] auxValues;
    private static boolean scaleEnabled;

    /**
     * Claims the first slot in [search, search + maxCount) whose spriteType is 0. type must be
     * nonzero, or the slot still reads as free. If every slot is taken, the last index of the
     * range is returned without being reset.
     */
    private int spawnSprite(int type, int search, int maxCount, int action, int x, int y, int flags) {
        for (int i = search; i < search + maxCount; i++) {
            if (spriteType[i] == 0) {
                spriteType[i] = type;
                posX[i] = x;
                posY[i] = y;
                angle[i] = 0;
                spriteFlags[i] = flags;
                soundId[i] = 0;
                linkedSprite[i] = 0;
                playerId[i] = 0;
                velX[i] = 0;
                velY[i] = 0;
                delayTimer[i] = 0;
                actionTimer[i] = 0;
                spriteState[i] = 0;
                bounceCount[i] = 0;
                moveMode[i] = 0;
                targetSprite[i] = -1;
                invulnTimer[i] = 0;
                damageCounter[i] = 0;
                dieFrame[i] = 16;
                stunTimer[i] = 0;
                interactive[i] = true;
                // With action -1 the slot gets no script and no frame, so it is never drawn or
                // animated.
                if (action != -1) {
                    initSprite2(i, action);
                } else {
                    actionIds[i] = 8192;
                    frameIds[i] = -1;
                }
                return i;
            }
        }
        return search + maxCount - 1;
    }

    private static void initSprite2(int i, int action) {
        spriteEnabled[i] = true;
        frameTimer[i] = 0;
        scriptPos[i] = 0;
        actionIds[i] = action;
        offsetX[i] = 0;
        offsetY[i] = 0;
        alwaysAnimate[i] = false;
        lastAttacker[i] = -1;
        facingLeft[i] = false;
        comboTimer[i] = 0;
        comboStep[i] = 0;
        // Runs the script once right away so the first frame and boxes exist before drawing. The
        // increment then adds one tick to the first frame's duration.
        if (action < 8192) {
            updateSprite(i, true);
            frameTimer[i]++;
        } else {
            // actions from 8192 up name a single static frame
            frameIds[i] = action & 0x1fff;
            animationEvent[i] = false;
        }
    }

    private static void deactivateSprite(int i) {
        // Only slots below 94 are in the draw list. spriteType stays set, so the slot is still not
        // free for spawnSprite.
        if (i < 94) {
            frameIds[i] = -1;
        }
    }

    private static short scaleValue(int x, short input, int type) {
        // When scaling is on, every third x is left unscaled.
        if (!scaleEnabled || x % 3 == 0) {
            return input;
        }
        if (type == 3 && input == -66) {
            input = -65;
        }
        // scale by 3/4 with rounding to the nearest integer
        int scaled = input * 30 / 4;
        // Java's remainder keeps the dividend's sign, so negatives round separately. For example,
        // 10 gives 75 and then 8, and -10 gives -75 and then -8. For type 3, -66 is treated as
        // -65, giving -49 instead of -50.
        if (scaled % 10 <= -5) {
            return (short) (scaled / 10 - 1);
        } else if (scaled % 10 >= 5) {
            return (short) (scaled / 10 + 1);
        } else {
            return (short) (scaled / 10);
        }
    }

    /**
     * currentMap holds triples of (image, dx, dy). Image values below 449 index frameTable2.
     * Higher values index spriteFrames[playerIndex] at value - 449. Any exception abandons the
     * rest of the layer silently, and pieces already drawn stay on screen.
     */
    private static void drawSpriteLayer(CanvasGraphics g, int type, int x, int y, boolean mirrored, int paintMode, int playerIndex) {
        try {
            if (type < 512) {
                mirrored = !mirrored;
            }
            // type >> 9 picks the bank and type & 0x1ff the entry, so each bank holds 512 maps.
            // Bank 0 has its mirroring inverted above.
            int drawSpriteCnt = levelMaps[type >> 9][type & 0x1ff].length;
            currentMap = levelMaps[type >> 9][type & 0x1ff];
            if (paintMode == 0) {
                // Walks triples from last to first, so the first triple is drawn last and ends up
                // on top.
                for (int i = (drawSpriteCnt - 3); i >= 0; i -= 3) {
                    if (!mirrored) {
                        int newX = x + currentMap[1 + i];
                        int newY = y + currentMap[2 + i];
                        // Records whether anything reaches above y 42.
                        topAreaDrawn |= newY < 42;
                        if (currentMap[i] < 449) {
                            // Skips pieces lying wholly right of x 240 or wholly left of 0.
                            if (newX < 240 && newX > -getImageWidth(frameTable2[currentMap[i]])) {
                                drawImage(g, frameTable2[currentMap[i]], newX, newY);
                            }
                        } else {
                            if (newX < 240 && newX > -getImageWidth(spriteFrames[playerIndex][currentMap[i] - 449])) {
                                drawImage(g, spriteFrames[playerIndex][currentMap[i] - 449], newX, newY);
                            }
                        }
                    } else {
                        int newY = y + currentMap[2 + i];
                        topAreaDrawn |= newY < 42;
                        if (currentMap[i] < 449) {
                            // When mirrored, the offset is reflected and the piece's own width
                            // subtracted, so its right edge lands where its left edge would be.
                            int newX = x - currentMap[1 + i] - getImageWidth(frameTable2[currentMap[i]]);
                            if (newX < 240 && newX > -getImageWidth(frameTable2[currentMap[i]])) {
                                drawImageTransformed(g, frameTable2[currentMap[i]], newX, newY, 2);
                            }
                        } else {
                            int m = currentMap[i] - 449;
                            int newX = x - currentMap[1 + i] - getImageWidth(spriteFrames[playerIndex][m]);
                            if (newX < 240 && newX > -getImageWidth(spriteFrames[playerIndex][m])) {
                                drawImageTransformed(g, spriteFrames[playerIndex][m], newX, newY, 2);
                            }
                        }
                    }
                }
            } else {
                // This is the smallest dy of all pieces. It stays 65535 for an empty map, and then
                // no piece is drawn.
                int paintMinY = 65535;
                for (int i = 0; i < drawSpriteCnt; i += 3) {
                    if (paintMinY > currentMap[2 + i]) {
                        paintMinY = currentMap[2 + i];
                    }
                }
                if (paintMode == 1) {
                    // Modes 1 and 3 swap dx/dy and width/height, shifting the anchor by half of
                    // paintMinY. Mode 2 subtracts both offsets and sizes.
                    int newX = x + paintMinY / 2;
                    int baseY = y + paintMinY / 2;
                    for (int i = (drawSpriteCnt - 3); i >= 0; i -= 3) {
                        int newY = baseY + currentMap[1 + i];
                        topAreaDrawn |= newY < 42;
                        if (currentMap[i] < 449) {
                            drawImageTransformed(g, frameTable2[currentMap[i]], newX - currentMap[2
                                    + i] - getImageHeight(frameTable2[currentMap[i]]), newY, 5);
                        } else {
                            drawImageTransformed(g, spriteFrames[playerIndex][currentMap[i] - 449],
                                    newX - currentMap[2 + i] - getImageHeight(spriteFrames[playerIndex][currentMap[i] - 449]), newY, 5);
                        }
                    }
                } else if (paintMode == 2) {
                    int newY = y + paintMinY;
                    for (int i = (drawSpriteCnt - 3); i >= 0; i -= 3) {
                        if (currentMap[i] < 449) {
                            int directionNewY = newY - currentMap[2 + i] - getImageHeight(frameTable2[currentMap[i]]);
                            topAreaDrawn |= directionNewY < 42;
                            drawImageTransformed(g, frameTable2[currentMap[i]], x - currentMap[1 + i] - getImageWidth(frameTable2[currentMap[i]]), directionNewY, 3);
                        } else {
                            int directionNewY = newY - currentMap[2 + i] - getImageHeight(spriteFrames[playerIndex][currentMap[i] - 449]);
                            topAreaDrawn |= directionNewY < 42;
                            drawImageTransformed(g, spriteFrames[playerIndex][currentMap[i] - 449], x - currentMap[1 + i]
                                    - getImageWidth(spriteFrames[playerIndex][currentMap[i] - 449]), directionNewY, 3);
                        }
                    }
                } else if (paintMode == 3) {
                    int newX = x - paintMinY / 2;
                    int newY = y + paintMinY / 2;
                    for (int i = (drawSpriteCnt - 3); i >= 0; i -= 3) {
                        if (currentMap[i] < 449) {
                            int directionNewY = newY - currentMap[1 + i] - getImageWidth(frameTable2[currentMap[i]]);
                            topAreaDrawn |= directionNewY < 42;
                            drawImageTransformed(g, frameTable2[currentMap[i]], newX + currentMap[2 + i], directionNewY, 6);
                        } else {
                            int m = currentMap[i] - 449;
                            int directionNewY = newY - currentMap[1 + i] - getImageWidth(spriteFrames[playerIndex][m]);
                            topAreaDrawn |= directionNewY < 42;
                            drawImageTransformed(g, spriteFrames[playerIndex][m], newX + currentMap[2 + i], directionNewY, 6);
                        }
                    }
                }
            }

        } catch (Exception exc) {
        }
    }

    private static void sortSprites() {
        if (!sortEnabled) {
            return;
        }
        // Only the first matching flag among 8, 16, 32 and 64 applies.
        int spriteNum = 0;
        for (int i = 0; i < 94; i++) {
            if (frameIds[i] != -1) {
                drawOrder[spriteNum] = i;
                drawDepth[spriteNum] = posY[i];
                if ((spriteFlags[i] & 8) != 0) {
                    // Flags 8 and 16 move the sprite 2048 behind or in front of others at the same
                    // y.
                    drawDepth[spriteNum] -= 2048;
                } else if ((spriteFlags[i] & 16) != 0) {
                    drawDepth[spriteNum] += 2048;
                } else if ((spriteFlags[i] & 32) != 0) {
                    // Flags 32 and 64 place the sprite just behind or just in front of the player,
                    // whatever its own y.
                    drawDepth[spriteNum] = posY[0] - 1;
                } else if ((spriteFlags[i] & 64) != 0) {
                    drawDepth[spriteNum] = posY[0] + 1;
                }
                ++spriteNum;
            }
        }
        // Selection sort over at most 94 entries. Equal depths may swap order between frames.
        for (int i = 0; i < spriteNum - 1; i++) {
            for (int j = i + 1; j < spriteNum; j++) {
                if (drawDepth[i] > drawDepth[j]) {
                    final int tmp = drawDepth[i];
                    drawDepth[i] = drawDepth[j];
                    drawDepth[j] = tmp;
                    final int tmp2 = drawOrder[i];
                    drawOrder[i] = drawOrder[j];
                    drawOrder[j] = tmp2;
                }
            }
        }
        // Scripts advance in draw order. Static frames have no script.
        for (int i = 0; i < spriteNum; i++) {
            if (actionIds[drawOrder[i]] < 8192) {
                updateSprite(drawOrder[i], false);
            }
        }
        // Holds the previous count whenever sorting is off.
        state2[85] = spriteNum;
    }

    /**
     * A script is a short array of opcodes from 4096 to 4113, each followed by one argument, or a
     * frame code followed by its duration. frameTimer 0 means read the script. Positive values
     * count down. Once negative (after 4098), it only decreases, so the script never resumes.
     */
    private static boolean updateSprite(int sprite, boolean force) {
        short frameOffset = 0;
        boolean keepReading = true;
        animationEvent[sprite] = false;
        if ((animateAll || alwaysAnimate[sprite] || force) && state2[4] == 0) {
            if (frameTimer[sprite] == 0) {
                // run the animation script until a frame is shown or the script stops
                do {
                    short code;
                    switch (code = extraSprites[actionIds[sprite]][scriptPos[sprite]++]) {
                        case 4096: { // jump within the script
                            short target = extraSprites[actionIds[sprite]][scriptPos[sprite]];
                            // Jump targets count argument pairs, so target 3 resumes at index 6.
                            scriptPos[sprite] = target * 2;
                            continue;
                        }
                        case 4097: { // switch to another script
                            short nextAction = extraSprites[actionIds[sprite]][scriptPos[sprite]];
                            scriptPos[sprite] = 0;
                            actionIds[sprite] = nextAction;
                            // The new script's first frame is read on the next call, since
                            // frameTimer stays 0.
                            keepReading = false;
                            continue;
                        }
                        case 4098: // stop the animation
                            frameTimer[sprite] = -1;
                            break;
                        case 4099:
                            frameIds[sprite] = 0;
                            frameTimer[sprite] = extraSprites[actionIds[sprite]][scriptPos[sprite]++];
                            keepReading = false;
                            spriteEnabled[sprite] = false;
                            continue;
                        case 4101: // move along the facing direction
                            moveSprite(sprite, (facingLeft[sprite] ? 1 : -1) * extraSprites[actionIds[sprite]][scriptPos[sprite]++], 0, collisionMap);
                            keepReading = true;
                            continue;
                        case 4103:
                            angle[sprite] = extraSprites[actionIds[sprite]][scriptPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4104: // mirror the sprite
                            facingLeft[sprite] = !facingLeft[sprite];
                            // 4104 and 4110 ignore their argument but still step past it.
                            scriptPos[sprite]++;
                            keepReading = true;
                            continue;
                        case 4105:
                            stateFlags[sprite] |= extraSprites[actionIds[sprite]][scriptPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4106:
                            // The offset is local, so it applies only to a frame read later in
                            // this same call.
                            frameOffset = extraSprites[actionIds[sprite]][scriptPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4107:
                            posY[sprite] += extraSprites[actionIds[sprite]][scriptPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4109:
                            dieFrame[sprite] = extraSprites[actionIds[sprite]][scriptPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4110:
                            spriteEnabled[sprite] = true;
                            scriptPos[sprite]++;
                            continue;
                        case 4111:
                            timerValue[sprite] = extraSprites[actionIds[sprite]][scriptPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4112:
                            effectValue[sprite] = extraSprites[actionIds[sprite]][scriptPos[sprite]++];
                            keepReading = true;
                            continue;
                        case 4113:
                            orientation[sprite] = extraSprites[actionIds[sprite]][scriptPos[sprite]++];
                            keepReading = true;
                            continue;
                        default: {
                            frameIds[sprite] = code + frameOffset;
                            final int action = actionIds[sprite];
                            final int pos = scriptPos[sprite];
                            // pos already points at the duration, so odd values mean a frame code
                            // at the even index before it. Such frames are held for 65536 ticks.
                            if (settings[6] == 0 && (action == 26 && (pos == 1 || pos == 3 || pos == 5 || pos == 7 || pos == 9 || pos == 11) || action == 27
                                    && (pos == 1 || pos == 3 || pos == 5 || pos == 7 || pos == 9 || pos
                                    == 11 || pos == 13 || pos == 15))) {
                                frameTimer[sprite] = 65536;
                                break;
                            }
                            frameTimer[sprite] = extraSprites[actionIds[sprite]][scriptPos[sprite]];
                            break;
                        }
                    }
                    // Steps past the argument or duration, then stops reading.
                    scriptPos[sprite]++;
                    keepReading = false;
                } while (keepReading && extraSprites[actionIds[sprite]].length > scriptPos[sprite]);
            } else {
                frameTimer[sprite]--;
            }
            // Boxes are reloaded only while the player's stateFlags bit 2 is clear. Frame ids 1024
            // to 1535 and from 2048 up leave them unchanged.
            if ((stateFlags[0] & 2) == 0) {
                int spriteId;
                if ((spriteId = frameIds[sprite]) < 512) {
                    loadSpriteFrame(sprite, hitMap, spriteId);
                    // Precedence groups this as (state2[63] check and player action 3) or player
                    // action 40. The result widens the attack box of whichever sprite is being
                    // updated.
                    if (state2[63] != 0 && actionIds[0] == 3 && state2[63] != 2 || actionIds[0] == 40) {
                        int animValue;
                        if (actionIds[0] == 40) {
                            animValue = 20;
                        } else {
                            animValue = knockbackTable[state2[63]];
                            if (settings[6] == 3) {
                                animValue -= 16;
                            }
                        }
                        attackBoxW[sprite] += animValue;
                        if (facingLeft[sprite]) {
                            // Half the extra width shifts x so the box grows on both sides. For
                            // example, adding 20 widens it by 20 and moves x by 10.
                            attackBoxX[sprite] += animValue / 2;
                        } else {
                            attackBoxX[sprite] -= animValue / 2;
                        }
                    }
                } else if (spriteId < 1024) {
                    loadSpriteFrame(sprite, soundTable, spriteId & 0x1ff);
                } else if (spriteId >= 1536 && spriteId < 2048) {
                    loadSpriteFrame(sprite, dropTable, spriteId & 0x1ff);
                }
            }
        }
        return animationEvent[sprite];
    }

    /**
     * Moves only if the target point lies inside some box of (left, top, right, bottom).
     * Coordinates are made map-relative by removing the scroll in state2[14] and the 42-pixel top
     * band. x is inclusive and y exclusive.
     */
    private static boolean moveSprite(int sprite, int dx, int dy, short[] boxes) {
        final int newPosX = posX[sprite] + dx - state2[14];
        final int newPosY = posY[sprite] + dy - 42;
        final int boxesLength = boxes.length;
        for (int i = 0; i < boxesLength; i += 4) {
            if (newPosX >= boxes[i]) {
                if (newPosX <= boxes[2 + i] && boxes[1 + i] < newPosY && newPosY < boxes[3 + i]) {
                    posX[sprite] += dx;
                    posY[sprite] += dy;
                    return true;
                }
            } else {
                // Boxes must be sorted by left edge. The scan stops at the first box starting
                // right of the point.
                break;
            }
        }
        // For level state 3 there is one extra walkable strip.
        if (state2[77] == 3 && newPosX >= 1292 && newPosX <= 1305
                && 55 < newPosY && newPosY < 180) {
            posX[sprite] += dx;
            posY[sprite] += dy;
            return true;
        }
        return false;
    }

    private static void loadSpriteFrame(int sprite, short[][] maps, int sprite_id) {
        // Entries of length over 4 are read as 8 values: body x, y, w, h, then attack x, y, w, h.
        // Entries of length 4 carry only the body box.
        if (maps[sprite_id].length > 4) {
            bodyBoxY[sprite] = maps[sprite_id][1];
            bodyBoxW[sprite] = maps[sprite_id][2];
            bodyBoxH[sprite] = maps[sprite_id][3];
            attackBoxY[sprite] = maps[sprite_id][5];
            attackBoxW[sprite] = maps[sprite_id][6];
            attackBoxH[sprite] = maps[sprite_id][7];
            // `!=` binds tighter than `^`. x offsets are negated for the player when facing right
            // and for other sprites when facing left.
            if (sprite != 0 ^ !facingLeft[sprite]) {
                bodyBoxX[sprite] = -maps[sprite_id][0];
                attackBoxX[sprite] = -maps[sprite_id][4];
            } else {
                bodyBoxX[sprite] = maps[sprite_id][0];
                attackBoxX[sprite] = maps[sprite_id][4];
            }
        } else if (maps[sprite_id].length != 0) {
            bodyBoxY[sprite] = maps[sprite_id][1];
            bodyBoxW[sprite] = maps[sprite_id][2];
            bodyBoxH[sprite] = maps[sprite_id][3];
            // In the short form the sign depends on facing alone, for every sprite.
            if (!facingLeft[sprite]) {
                bodyBoxX[sprite] = -maps[sprite_id][0];
            } else {
                bodyBoxX[sprite] = maps[sprite_id][0];
            }
            attackBoxX[sprite] = 0;
            attackBoxY[sprite] = 0;
            attackBoxW[sprite] = 0;
            attackBoxH[sprite] = 0;
        } else {
            bodyBoxX[sprite] = 0;
            bodyBoxY[sprite] = 0;
            bodyBoxW[sprite] = 0;
            bodyBoxH[sprite] = 0;
            attackBoxX[sprite] = 0;
            attackBoxY[sprite] = 0;
            attackBoxW[sprite] = 0;
            attackBoxH[sprite] = 0;
        }
    }

    private void resetLevel() {
        cursorImage = null;
        backgroundImage = null;
        // Both images are dropped before the new level data is built, so they can be collected
        // first.
        System.gc();
        state2[25] = 0;
        resetPlayer2();
        // Slot 93 is created once and afterwards only reinitialised while it has no frame.
        if (spriteType[93] == 0) {
            spawnSprite(128, 93, 1, 44, 0, 512, 0);
        } else if (frameIds[93] == -1) {
            initSprite2(93, 44);
            posX[93] = 0;
            posY[93] = 512;
        }
        state2[63] = 0;
        spriteEnabled[93] = false;
        levelTicks = 0;
        if (state2[43] == 0) {
            state2[65] |= 1;
            interactive[0] = false;
            updateButton(32);
            // The returned slot is kept in state2[91] and removed on other levels.
            state2[91] = spawnSprite(16, 65, 24, 423, posX[0], posY[0], 32);
            angle[state2[91]] = 0;
            anchorX[state2[91]] = posX[0] - state2[14];
            anchorY[state2[91]] = posY[0];
            state2[98] = 0;
        } else {
            if (state2[91] >= 65 && spriteType[state2[91]] != 0) {
                deactivateSprite(state2[91]);
                spriteType[state2[91]] = 0;
            }
            state2[65] &= ~1;
            interactive[0] = true;
            updateButton(0);
        }
        state2[74] = 0;
        // This must be set before buildHitBoxes, which patches boxes by it.
        state2[77] = levelTable[state2[43]];
        loadMapData();
        computeLevelWidth();
        spawnLevelObjects();
        buildFrameTable();
        buildHitBoxes();
        state2[84] = 0;
        state2[40] = 0;
        gameOver = paused = false;
        state2[24] = 0;
        bonusCollected = false;
        state2[60] = 90;
        state2[18] = 0;
        state2[16] = 0;
        state2[46] = levelScroll[state2[43]];
        state2[47] = 2;
        state2[102] = 0;
        canScroll = false;
        state2[14] = 0;
        if (state2[43] == 1) {
            scrollBy(936);
        } else if (state2[43] == 2) {
            scrollBy(544);
            posX[0] = 520;
            state2[16] = 784;
            state2[17] = 544;
        } else if (state2[43] == 4) {
            posX[0] = -48;
        } else if (state2[43] == 5) {
            // This must follow computeLevelWidth, which resets state2[78].
            state2[78] += 128;
        }
    }

    private static void computeLevelWidth() {
        state2[78] = 0;
        // Box right edge is center x + half width. The stored value is that edge minus 4.
        for (int i = 0; i < hitBoxData.length; i += 4) {
            if (hitBoxData[i] + hitBoxData[i + 2] > state2[78]) {
                state2[78] = hitBoxData[i] + hitBoxData[i + 2] - 4;
            }
        }
    }

    private void spawnLevelObjects() {
        int entityCount = 0;
        // Each event is 5 shorts: type, bounce count, state, x, y. Types start at 24, because
        // attackBoxes is indexed by type - 24. Objects fill slots 33 to 64, with y shifted by the
        // 42-pixel band.
        for (int j = 0; j < eventData.length; j += 5) {
            short action = eventData[j];
            int newSprite = spawnSprite(action, 33, 32, attackBoxes[action - 24],
                    eventData[j + 3], eventData[4 + j] + 42, 0);
            if (attackBoxes[action - 24] >= 8192) {
                // Static frames are centered horizontally, and their bottom is placed 4 pixels
                // below the anchor.
                offsetX[newSprite] = -getImageWidth(frameTable2[attackBoxes[action - 24]
                        & 0x1fff]) / 2;
                offsetY[newSprite] = -getImageHeight(frameTable2[attackBoxes[action - 24]
                        & 0x1fff]) + 4;
            }
            if (eventData[j] == 30) {
                spriteFlags[newSprite] |= 8;
                hitPoints[newSprite] = 3;
            } else if (eventData[j] >= 32) {
                spriteFlags[newSprite] |= 8;
            } else if (eventData[j] == 28) {
                // Types 28 and 29 are listed in entityData, and every three consecutive entries
                // share one entityIndex.
                entityIndex[newSprite] = entityCount / 3;
                entityData[entityCount] = (short) newSprite;
                entityCount++;
                spriteState[newSprite] = 0;
                posY[newSprite] += 180;
                angle[newSprite] = -38400;
                accel[newSprite] = 0;
                velX[newSprite] = 0;
            } else if (eventData[j] == 29) {
                entityIndex[newSprite] = entityCount / 3;
                entityData[entityCount] = (short) newSprite;
                entityCount++;
            }
            if (eventData[j] < 32 && eventData[j] != 28) {
                bounceCount[newSprite] = eventData[j + 1];
                spriteFlags[newSprite] |= 1;
            }
            spriteState[newSprite] = eventData[2 + j];
            // Only objects with state 0 and x up to 272 start enabled, never type 28.
            if (spriteState[newSprite] == 0 && posX[newSprite] <= 272 && eventData[j] != 28)
                spriteEnabled[newSprite] = true;
            else
                spriteEnabled[newSprite] = false;
        }
    }

    private static void buildFrameTable() {
        int size = 0;
        final int levelDataLength = levelFrameData.length;
        // The first pass counts and the second fills, so the array is exact. Filling backward from
        // the end while scanning backward keeps the source order.
        for (int j = levelDataLength - 3; j >= 0; j -= 3) {
            if (levelFrameData[j] >= 512 && levelFrameData[j] < 1024) {
                size++;
            }
        }
        altMenuFrame = new short[size * 3];
        int pos = (size - 1) * 3;
        for (int k = levelDataLength - 3; k >= 0; k -= 3) {
            if (levelFrameData[k] >= 512 && levelFrameData[k] < 1024) {
                altMenuFrame[pos + 0] = levelFrameData[k];
                altMenuFrame[pos + 1] = levelFrameData[k + 1];
                altMenuFrame[pos + 2] = levelFrameData[k + 2];
                pos -= 3;
            }
        }
    }

    private static void buildHitBoxes() {
        // convert center/half-size boxes to corner coordinates
        collisionMap = new short[hitBoxData.length];
        for (int i = 0; i < hitBoxData.length; i += 4) {
            // For example, center 100 with half width 20 gives left 80 and right 120.
            collisionMap[i] = (short) (hitBoxData[i] - hitBoxData[i + 2]);
            collisionMap[i + 1] = (short) (hitBoxData[i + 1] - hitBoxData[i + 3]);
            collisionMap[i + 2] = (short) (hitBoxData[i] + hitBoxData[i + 2]);
            collisionMap[i + 3] = (short) (hitBoxData[i + 1] + hitBoxData[i + 3]);
        }
        // Index / 4 is the box and index % 4 the field, so 35 is box 8's bottom. State 3 needs at
        // least 16 boxes and state 4 at least 3.
        if (state2[77] == 3) {
            collisionMap[35]++;
            collisionMap[57]++;
            collisionMap[59]++;
            collisionMap[61]++;
            collisionMap[63]++;
            collisionMap[47]--;
            collisionMap[33] = 10;
            collisionMap[37] = 10;
            collisionMap[41] = 10;
            collisionMap[49] = 27;
            collisionMap[52] = 1305;
        } else if (state2[77] == 4) {
            collisionMap[1]++;
            collisionMap[2] += 16;
            collisionMap[3] += 27;
            collisionMap[4] += 17;
            collisionMap[7] += 15;
            collisionMap[8] -= 10;
        }
    }
}
