import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static WOF midlet;
    public static int tick;
    public static long seed;
    public static int[] keyMasks;
    public static int[] animFrame;
    public static int[] state2;
    public static int[] spriteIds;
    public static int[] spriteIds2;
    public static int[] deathTimer;
    public static int[] actionIds;
    public static int[] health;
    public static int[] entityHandlerId;
    public static boolean[] spriteHidden;
    public static int[] entityFlags;
    public static boolean[] facingLeft;
    public static int[] animFrame2;
    public static int[] animCount;
    public static boolean paused2;
    public static int[] spriteType;
    public static int[] posX;
    public static int[] posY;
    public static int[] angle;
    public static int[] velX;
    public static int[] velY;
    public static int[] accel;
    public static int[] dirX;
    public static int[] animFrom;
    public static int[] dirY;
    public static int[] stateTimer;
    public static int[] cooldown;
    public static int[] cellTimer;
    public static int[] spriteTimer;
    public static int[] spriteCounter;
    public static int[] hitPoints;
    public static int[] barLevels;
    public static int[] ammo;
    public static int[] aggroTimer;
    public static boolean[] dodgeDone;
    public static int[] spriteFlags;
    public static int[] state;
    public static int[] subType;
    public static int[] spriteParam;
    public static int[] actorDir;
    public static int[] actorHealth;
    public static int[] spriteValues;
    public static boolean soundOn;
    public static boolean canScroll;
    public static int[] settings;
    public static short[] commandData;
    public static boolean paused3;
    public static boolean gameOver;
    public static short[] entityData;
    public static short[] collisionMap;
    public static boolean[] slotFlags;
    public static Image bufferImage;
    public static short[] frameTable2;
    public static short[] mapCells;
    public static int activeSlot;
    public static short[][] scriptRows;
    public static short[][] eventTable;
    public static short[][][] levelMaps;
    public static boolean cacheFlag;
    public static short[] columnWidths;
    public static int[] bonusA;
    public static short[] tileWidths;
    public static short[] enemyDamage;
    public static short[] pathDeltas;
    public static short[] moduli;
    public static short[] offsets;
    public static byte[][][] cacheBuffers;
    public static byte[] cacheStates;
    public static byte[] animPending;

    private static void scrollBy(int amount) {
        // Unless state2[3] is 38, the offset stops at -(state2[78] - 240). For example, with
        // state2[78] = 1000, state2[14] = -750 and amount 20, the amount becomes 10 and the offset
        // ends at -760.
        if (state2[3] != 38 && state2[14] - amount < -(state2[78] - 240)) {
            amount = state2[14] + (state2[78] - 240);
        }

        // In section 5 the scroll position is capped at 350
        if ((state2[77] == 5) && ((-(state2[14] - amount)) > 350)) {
            // For example, state2[14] = -340 and amount 20 would reach 360, so the amount drops to
            // 10 and the offset ends at -350.
            amount -= (-(state2[14] - amount)) - 350;
        }

        // This shifts every live slot, including the player in slot 0, so positions stay relative
        // to the screen. Sprites with flag 4 stay put.
        for (int i = 0; i < 94; ++i) {
            if (spriteType[i] != 0 && (spriteFlags[i] & 4) == 0) {
                posX[i] -= amount;
            }
        }

        // The offset only falls as the view moves right, so -state2[14] is the distance scrolled.
        state2[14] -= amount;

        if (state2[77] == 0 && state2[123] == 2 && posY[0] < 197) {
            ++posY[0];
            if (posY[0] > 197) {
                posY[0] = 197;
            }
        }
    }

    private void followPlayerUp() {
        int diff;

        //Let's follow the player if he's too much on the right
        if (posX[0] > 160) {
            scrollBy(4);
        } else if (posX[0] > 40 && canScroll) {
            scrollBy(1);
        }

        if (-state2[14] > (diff = state2[16])) {
            if (soundOn && (state2[25] != 5) && (state2[25] != 36)) {
                runScript(912 - 608);
            } else {
                // The new offset becomes -state2[16], so the view rests exactly on the right
                // limit.
                scrollBy(diff + state2[14]);
                canScroll = false;
            }
        } else if (soundOn && !paused3) {
            gameOver = true;
        }

        // Scroll back if the player is close to the left edge
        if ((diff = posX[0] - 60) < 0 && -state2[14] + diff > state2[17]) {
            scrollBy(diff);
        }
    }

    private void followPlayerDown() {
        //Let's follow the player if he's too much on the right
        int diff;

        // This follows the player right only while the scrolled distance plus diff stays within
        // state2[16].
        if ((diff = posX[0] - 160) > 0 && -state2[14] + diff <= state2[16]) {
            // Scroll at most 10 pixels per step
            if (diff > 10) {
                diff = 10;
            }
            scrollBy(diff);
        }

        // Scroll back if the player is close to the left edge, at most 12 pixels per step
        if ((diff = posX[0] - 100) < 0) {
            if (-state2[14] + diff >= state2[17]) {
                if (diff > -12) {
                    scrollBy(diff);
                } else {
                    scrollBy(-12);
                }
            } else {
                if (soundOn && (state2[25] != 5) && (state2[25] != 36)) {
                    runScript(-128);
                    if (diff > -12) {
                        scrollBy(diff);
                    } else {
                        scrollBy(-12);
                    }
                } else {
                    // The new offset becomes -state2[17], so the view rests exactly on the left
                    // limit.
                    scrollBy(state2[17] - -state2[14]);
                }
            }
        }

        if (soundOn && !paused3) {
            gameOver = true;
        }
    }

    private static void updateWalker(int index) {
        if (posX[index] > 16 && posX[index] < 224 && tryMoveSprite(index, 0, 0, collisionMap) == true) {
                // enemyDamage is indexed from type 2. A roll above its entry starts state 35 for
                // 120 ticks, moving 4 pixels towards the player.
                if (nextRandom(100) > enemyDamage[spriteType[index] - 2]) {
                state[index] = 35;
                stateTimer[index] = 120;
                dirX[index] = posX[0] > posX[index] ? 4 : -4;
                return;
            }

            state[index] = 0;
            return;
        }

        // This is an assignment: facingLeft becomes true on the left half of the screen (x <=
        // 120).
        if (facingLeft[index] = posX[index] <= 120) {
            // At y 192 the sprite moves without any collision check.
            if (posY[index] == 192) {
                posX[index] += 8;
                return;
            }

            if (!tryMoveSprite(index, 8, 0, collisionMap)) {
                velX[index] = -8;
                state[index] = 38;
                return;
            }

        } else {
            // posX - state2[14] is the level x, compared here with the level width state2[78].
            if (state[index] == 28 && posX[index] - state2[14] < state2[78]) {
                tryMoveSprite(index, -8, 0, collisionMap);
                return;
            }

            posX[index] -= 8;
        }
    }

    private void resetPlayer2() {
        spriteType[0] = 1;
        spriteParam[0] = settings[6];
        hitPoints[0] = 100;
        ammo[0] = 0;
        cooldown[0] = 0;
        dodgeDone[0] = true;
        posX[0] = 40;
        posY[0] = 200;
        angle[0] = 0;
        velX[0] = velY[0] = 0;
        initSprite2(0, 0);
        facingLeft[0] = true;
    }

    private void movePlayer(int dx, int dy) {
        int target = 0;
        int relx;
        int rely;
        int type;

        // With state2[25] at 1 or below, a sprite within 8x4 of the player replaces the input with
        // a 2-pixel step away from it on each axis.
        if (state2[25] <= 1 && (target = findNearbySprite(0, 8, 4)) != 0) {
            dx = posX[0] >= posX[target] ? 2 : -2;
            dy = posY[0] >= posY[target] ? 2 : -2;
        }

        // Only slots 33..64 are checked as obstacles.
        target = 33;
        while (target < 65) {
            type = spriteType[target];

            // Obstacle types 24..30, except 28
            if (type >= 24 && type <= 30 && type != 28 && state[target] != 8) {
                relx = posX[target] - (posX[0] + dx);
                rely = posY[target] - (posY[0] + dy);

                // Scale the distances while bit 0 of state2[65] is set
                if ((state2[65] & 1) != 0) {
                    // Distances shrink to 3/4 in x and 1/2 in y; for example, relx 40 and rely 10
                    // become 30 and 5.
                    relx = (relx * 3) >> 2;
                    rely = rely >> 1;
                }

                // Type 30 pushes the player back
                if (type == 30) {
                    if (isInAttackRange(relx, rely, 48, 96, false)) {
                        if (dx == 0 && dy == 0) {
                            // When standing still inside the range, the player is pushed left 4
                            // pixels at a time. Only relx is recomputed; rely stays fixed.
                            while (isInAttackRange(relx, rely, 48, 96, false)) {
                                posX[0] -= 4;
                                relx = posX[target] - posX[0];
                            }
                            // x 15 is the lowest position after the push, one pixel inside the
                            // left wall at 14.
                            if (posX[0] < 15) {
                                posX[0] = 15;
                            }
                        }
                        dx = dy = 0;
                    }
                } // Type 29 engages the player on contact
                else if (type == 29) {
                    // Contact needs |relx| < 16 and rely between -16 and 8, with the player's
                    // cooldown and deathTimer both zero.
                    if (cooldown[0] == 0 && deathTimer[0] == 0 && -16 < relx && relx < 16 && -16 < rely && rely < 8) {
                        state2[24] = 20;
                        engageTarget(8, target);
                    }
                } // Other obstacles block the movement
                else {

                    if (-45 < relx && relx < 45 && -8 < rely && rely < 8) {
                        dx = dy = 0;
                    }

                }
            }

            ++target;
        }

        // x 14 is the left wall. When state2[25] is 8, touching it ends the turn.
        if (posX[0] + dx < 14) {
            dx = 0;

            if ((state2[25] == 8)) {
                resetTurn();
            }
        }

        if (!tryMoveSprite(0, dx, dy, collisionMap)) {
            if (posX[0] - dx < 14) {
                dx = 0;
                canScroll = false;
            }

            if (state2[25] == 8) {
                resetTurn();
            }
        }

        // Scrolling is re-enabled past x 160 while the view is within the right limit.
        if (posX[0] > 160 && -state2[14] <= state2[16]) {
            canScroll = true;
        }

        // The screen is 240 pixels wide, so x is clamped there.
        if (posX[0] > 240) {
            posX[0] = 240;
            if ((state2[25] == 8)) {
                resetTurn();
            }
        }

        // Rightward movement is turned into scrolling, and scrollBy moves slot 0 back by the same
        // dx.
        if (canScroll && dx > 0) {
            scrollBy(dx);
        }
    }

    private static boolean tryStartStage() {
        // state2[19] is decremented only when state2[63] is 0, because of short-circuit
        // evaluation.
        if (state2[63] == 0 && --state2[19] > 0 && tileWidths[state2[20]] != 0 && isActionPressed(keyMasks[0]) && state2[75] != 0) {
            state2[19] = 0;
            state2[75] = 0;
            state2[25] = 3;
            state2[21] = tileWidths[state2[20]];
            return true;
        }
        return false;
    }

    private static void buildRenderList(short[] script) {
        if ((activeSlot != state2[77]) || script == null) {
            return;
        }

        state2[74] = 0;
        int width = 0;
        // Commands are triples of id, x and y, read from the last one back.
        for (int i = script.length - 3; i >= 0; i -= 3) {
            int sx = script[i + 1] + decodeTile(state2[14]);

            // A missing frame (-1) ends the whole list rather than skipping the entry.
            if (script[i] < 1024 && frameTable2[script[i] & 511] == -1) {
                return;
            }

            // Indices from 1024 use the second table and are shifted left by their width
            if (script[i] >= 1024) {
                // Ids from 1024 index mapCells with their low 10 bits. Lower ids index frameTable2
                // with their low 9 bits.
                width = getImageWidth(mapCells[script[i] & 1023]);
                sx -= width;
            } else {
                width = getImageWidth(frameTable2[script[i] & 511]);
            }

            // An entry is kept while x lies between minus twice its width and 240.
            if (sx > (-(width * 2)) && sx < 240) {
                commandData[state2[74]++] = script[i];
                commandData[state2[74]++] = (short) sx;
                commandData[state2[74]++] = (short) (script[i + 2] + decodeTile(42));
            }

            // The output holds at most 192 shorts, which is 64 triples.
            if (state2[74] >= 192) {
                return;
            }
        }
    }

    private static void spawnShadow(int index) {
        posX[index] = posX[0];
        posY[index] = posY[0] + 1;
        // The copy mirrors the player: it sits 1 pixel lower, its angle is 256 less, and it faces
        // the other way.
        angle[index] = angle[0] - 256;
        facingLeft[index] = !facingLeft[0];
        animFrame2[index] = animFrame2[0];
    }

    private void updateSprite(int index) {
        if (state[index] == 0) {
            if ((actionIds[index] == 425) && (state2[25] != 13)) {
                initSprite(index, 423);
            }

            posX[index] = posX[0];
            posY[index] = posY[0];

            int wantedAction;

            if (actionIds[0] == 36) {
                wantedAction = 428;
            } else if (state2[25] == 8) {
                wantedAction = 427;
            } else {
                wantedAction = 424;
            }

            // When the player's level position has not changed since the last call, this switches
            // to the idle action 423.
            if ((posX[index] - state2[14]) == dirX[index] && posY[index] == animFrom[index]) {
                if (actionIds[index] == 424 || actionIds[index] == 427 || (actionIds[index] == 428)) {
                    initSprite(index, 423);
                    return;
                }

            } else {
                dirX[index] = posX[index] - state2[14];
                animFrom[index] = posY[index];
                if (actionIds[index] != wantedAction) {
                    initSprite(index, wantedAction);
                    return;
                }

            }

        } else if (state[index] == 1) {
            if (state2[97] > 0 || state2[25] >= 2) {
                return;
            }

            int relx = posX[index] - posX[0];
            int rely = posY[index] - posY[0];

            // Contact needs |dx| < 16 and |dy| < 8, with the sprite inside x 14..240. It sets bit
            // 0 of state2[65], which movePlayer uses to scale distances.
            if ((-16 < relx && relx < 16) && (-8 < rely && rely < 8) && posX[index] > 14 && posX[index] < 240) {
                state2[65] |= 1;
                spriteFlags[index] |= 32;
                dodgeDone[0] = false;
                updateButton(32);
                posX[0] = posX[index];
                posY[0] = posY[index];
                angle[0] = 0;
                facingLeft[0] = !facingLeft[state2[91]];
                state[index] = 0;
                if (state2[63] != 0) {
                    spawnBoss(state2[64], posX[0], posY[0]);
                    return;
                }

            } else {
                ++stateTimer[index];
                // After 120 ticks, or once state2[98] exceeds 33, the sprite leaves through state
                // 2.
                if (stateTimer[index] > 120 || state2[98] > 33) {
                    facingLeft[state2[91]] = true;
                    state[index] = 2;
                    initSprite(state2[91], 427);
                    return;
                }
            }
        } else if (state[index] == 2) {
            // When blocked, the sprite steers y towards 160 in 8-pixel steps, and only then moves
            // on.
            if (tryMoveSprite(index, -8, 0, collisionMap) == false) {
                if (posY[index] > 160) {
                    posY[index] -= 8;
                    if (posY[index] < 160) {
                        posY[index] = 160;
                    }

                } else if (posY[index] < 160) {
                    posY[index] += 8;
                    if (posY[index] > 160) {
                        posY[index] = 160;
                    }

                } else {
                    posX[index] -= 8;
                }
            }

            // The slot is freed once the sprite is 64 pixels past the left edge.
            if (posX[index] < -64) {
                deactivateSprite(index);
                spriteType[index] = 0;
            }
        } else if (state[index] == 3) {
            posX[index] += 8;
            if (posX[index] > 120) {
                initSprite(index, 423);
                state[index] = 1;
                state2[97] = 0;
            }

            // notifyKey(28) runs when the low two bits of state2[7] are zero.
            if ((state2[7] & 3) == 0) {
                notifyKey(28);
                return;
            }

        } else if (state[index] == 4 && (actionIds[state2[91]] != 426 || (health[state2[91]] < 0 || aggroTimer[0] != actionIds[0]))) {
            state[index] = 0;
            posX[index] = posX[0];
            posY[index] = posY[0];
            angle[index] = 0;
        }
    }

    private static void startStage(int next) {
        clearKeys();
        notifyKey(11);
        deathTimer[0] = 0;
        state2[18] = 0;
        paused2 = false;
        state2[3] = next;
        state2[23] = 45;
        state2[87] = 200;
        setMessages(" ", " ");
    }

    private int runScript(int baseX) {
        // Each command takes 8 shorts, and the count rounds up, so a row of 20 shorts gives 3
        // commands.
        for (int i = 0; i < (scriptRows[state2[44]].length + 8 - 1) / 8; i++) {
            // A result of 10 comes only from opcodes 65..68, which advance state2[44] themselves.
            // The result 9 from opcode 64 is not acted on here.
            if (runScriptCommand(baseX, scriptRows[state2[44]], i) == 10) {
                return 1;
            }
        }
        // Once every command of the row has run, the next call reads the following row.
        state2[44]++;
        return 0;
    }

    /**
     * Each command reads eight fields: opcode, subType, event index (1-based), animation seed,
     * actor health, x or scroll limit, y, and spawn mode.
     */
    private int runScriptCommand(int baseX, short[] script, int cmd) {
        int i, j, k;

        switch (script[cmd * 8]) {
            case 0:
            case 1:
                break;

            case 64:
                return 9;

            case 65:
                stopActions();
                resetEffects();
                updateButton(1);
                facingLeft[0] = true;
                animFrame2[0] = angle[0] = 0;
                state2[3] = 28;
                state2[44]++;
                return 10;

            case 66:
                stopActions();
                resetEffects();
                updateButton(1);
                facingLeft[0] = true;
                animFrame2[0] = angle[0] = 0;
                state2[3] = 39;
                state2[44]++;
                return 10;

            case 67:
                stopActions();
                resetEffects();
                updateButton(1);
                facingLeft[0] = true;
                animFrame2[0] = angle[0] = 0;
                state2[3] = 40;
                state2[44]++;
                return 10;

            case 68:
                stopActions();
                resetEffects();
                updateButton(1);
                facingLeft[0] = false;
                animFrame2[0] = angle[0] = 0;
                state2[3] = 44;
                state2[44]++;
                return 10;

            case 69:
                state2[16] = script[cmd * 8 + 5];
                state2[17] = state2[16];
                break;

            case 70:
                if (state2[63] != 0) {
                    spawnBossShot();
                    updateButton(actionIds[0]);
                }

                // Remove sprites of types 43..50 that lack flag 8
                for (i = 33; i < 65; i++) {
                    if ((spriteType[i] >= 43 && spriteType[i] <= 50) && (spriteFlags[i] & 8) == 0) {
                        spriteType[i] = 0;
                        deactivateSprite(i);
                    }
                }
                break;

            case 71:
                state2[17] = script[cmd * 8 + 5];
                break;

            case 72:
                i = spawnSprite(192, 89, 4, -1, 0, 0, 0);
                subType[i] = script[cmd * 8 + 1];
                spriteParam[i] = script[cmd * 8 + 2];
                break;

            default: {
                int tmpNum = script[cmd * 8];
                // The low 5 bits of the opcode give the sprite type. Bit 5 adds flag 512 further
                // down.
                int tmpType = tmpNum & 31;
                i = spawnSprite(tmpType, 1, 32, 93 + (tmpType - 2) * 24, 0, 0, 1);
                subType[i] = script[cmd * 8 + 1];
                actorHealth[i] = script[cmd * 8 + 4];

                // The event index is clamped to the last entry of the subType's row.
                if ((k = script[cmd * 8 + 2] - 1) >= eventTable[subType[i]].length) {
                    k = eventTable[subType[i]].length - 1;
                }

                // Hit points scale with settings[5] as (4 + s) / 5, so an entry of 50 gives 40 at
                // s = 0 and 50 at s = 1; takeDamage applies the same factor to the player.
                hitPoints[i] = (eventTable[subType[i]][k] * (4 + settings[5])) / 5;
                barLevels[i] = hitPoints[i];

                if (script[cmd * 8 + 7] == 2) {
                    initSprite(i, 115 + (tmpType - 2) * 24);
                    state[i] = 23;
                }

                // Mode 3 enters just past the 240-pixel screen at x 256. Its y is 42 + base ±
                // spread from pathDeltas for state2[43].
                if (script[cmd * 8 + 7] == 3) {
                    posX[i] = 256;
                    posY[i] = 42 + pathDeltas[state2[43] * 2] + nextRandom(pathDeltas[state2[43] * 2 + 1] * 2) - (pathDeltas[state2[43] * 2 + 1]);
                } else if (script[cmd * 8 + 5] == 0) {
                    // A zero x field takes the position from offsets by command index, with ±10
                    // jitter on x and ±15 on y.
                    posX[i] = offsets[cmd * 2] + baseX + nextRandom(20) - 10;
                    posY[i] = offsets[cmd * 2 + 1] + nextRandom(30) - 15;
                } else {
                    // Otherwise x is relative to the current scroll offset and y is shifted down
                    // by 42.
                    posX[i] = script[cmd * 8 + 5] + state2[14];
                    posY[i] = script[cmd * 8 + 6] + 42;
                }

                // y is kept within 51..239, the same band the search below treats as its limits.
                if (posY[i] >= 240) {
                    posY[i] = 239;
                } else if (posY[i] <= 50) {
                    posY[i] = 51;
                }

                // Look for a free spot vertically, then horizontally
                j = posY[i];
                // The search steps 8 pixels towards the middle: upward from below y 141, downward
                // otherwise.
                k = posY[i] > 141 ? -8 : 8;
                while (!tryMoveSprite(i, 0, 0, collisionMap)) {
                    if (posY[i] >= 240 || posY[i] <= 50) {
                        break;
                    }
                    posY[i] += k;
                }

                if (posY[i] >= 240 || posY[i] <= 50) {
                    // If the vertical search reached a limit, y is restored and x is searched
                    // instead.
                    posY[i] = j;
                    k = posX[i];
                    while (!tryMoveSprite(i, 0, 0, collisionMap)) {
                        if (posX[i] <= 240) {
                            break;
                        }
                        posX[i] -= 8;
                    }
                    if (posX[i] <= 240) {
                        posX[i] = k;
                        if (script[cmd * 8 + 7] == 3) {
                            posY[i] = 192;
                            if (!tryMoveSprite(i, 0, 0, collisionMap)) {
                                state[i] = 33;
                            }
                        }
                    }
                }

                // Commands past the third, and every type from 9 up, start in state 6. Types 9 and
                // up are also recorded in state2[76].
                if (cmd > 2 || tmpType >= 9) {
                    state[i] = 6;

                    if (tmpType >= 9) {
                        state2[76] = i;
                    }

                    if (tmpType == 9) {
                        resetEffects();
                        if ((state2[65] & 1) == 0) {
                            updateButton(0);
                        } else {
                            updateButton(32);
                        }
                        resetGame(22, 38);
                        initSprite(i, 283);
                        facingLeft[i] = false;
                        // Sprites in slots 1..32 other than the new one are shifted 16 pixels
                        // left.
                        for (k = 1; k < 33; k++) {
                            if (k != i && spriteType[k] != 0) {
                                posX[k] -= 16;
                            }
                        }
                    } else if (tmpType == 12) {
                        posX[0] = 40;
                        // The player is placed above the screen, and the other sprites in slots
                        // 1..32 move one screen width (240) to the right.
                        posY[0] = -32;
                        posX[i] = 240 + 64;
                        posY[i] = 200;
                        for (k = 1; k < 33; k++) {
                            if (k != i && spriteType[k] != 0) {
                                posX[k] += 240;
                            }
                        }
                        updateButton(0);
                        prepareEntrance();
                    } else if (tmpType == 13) {
                        posX[i] = posX[0] + 240 + 24;
                        posY[i] = 200;
                        angle[i] = -51200;
                    } else if (tmpType == 14) {
                        posX[i] = 196;
                        posY[i] = 200;
                    }
                }

                if ((tmpNum & 32) != 0) {
                    spriteFlags[i] |= 512;
                }

                // The animation seed is reduced modulo the type's entry in moduli.
                animCount[i] = script[cmd * 8 + 3] % moduli[tmpType];

                int slot = -1;
                // k is the first level-map entry of the sprite's frame plus 188. The ranges
                // 637..717 pick cache slot 0..5 in cacheStates/cacheBuffers, and 527..622 pick
                // slot 0..5 in animPending.
                if ((k = (levelMaps[spriteIds[i] >> 9][spriteIds[i] & 511][0] - 202) + 390) >= 637 && k <= 652) {
                    slot = 0;
                } else if (k >= 653 && k <= 663) {
                    slot = 1;
                } else if (k >= 664 && k <= 674) {
                    slot = 2;
                } else if (k >= 675 && k <= 693) {
                    slot = 3;
                } else if (k >= 694 && k <= 705) {
                    slot = 4;
                } else if (k >= 706 && k <= 717) {
                    slot = 5;
                }

                if (slot >= 0) {
                    if (cacheFlag) {
                        cacheStates[slot] = 1;
                    } else {
                        cacheStates[slot] = 2;
                    }

                    if (animCount[i] == 0) {
                        for (j = 0; j < cacheBuffers[slot][0].length; j++) {
                            cacheBuffers[slot][0][j] = 1;
                        }
                    } else {
                        for (j = 0; j < cacheBuffers[slot][0].length; j++) {
                            cacheBuffers[slot][animCount[i]][j] = 1;
                        }
                    }

                } else if (k >= 527 && k <= 622) {

                    if (k >= 527 && k <= 541) {
                        slot = 0;
                    } else if (k >= 542 && k <= 558) {
                        slot = 1;
                    } else if (k >= 559 && k <= 571) {
                        slot = 2;
                    } else if (k >= 572 && k <= 593) {
                        slot = 3;
                    } else if (k >= 594 && k <= 612) {
                        slot = 4;
                    } else if (k >= 613 && k <= 622) {
                        slot = 5;
                    }

                    if (cacheFlag) {
                        animPending[slot] = 1;
                        // This break leaves the switch, so the store of 2 below runs only when
                        // cacheFlag is false.
                        break;
                    }
                    animPending[slot] = 2;
                }
            }
        }
        return 0;
    }

    private void takeDamage(int dmg) {
        // Damage uses the same (4 + settings[5]) / 5 factor, and hit points never go below 0.
        hitPoints[0] -= (dmg * (4 + settings[5])) / 5;
        if (hitPoints[0] < 0) {
            hitPoints[0] = 0;
        }

        if (state2[63] != 0) {
            // The counter adds the unscaled damage. Reaching the columnWidths threshold for
            // state2[63], or state2[64] being 49, clears bonusA and calls spawnBossShot.
            state2[105] += dmg;
            bonusA[state2[63]] = state2[105];

            if (state2[64] == 49 || (state2[105] >= columnWidths[state2[63]])) {
                bonusA[state2[63]] = 0;
                spawnBossShot();
            }
        }
    }

    private boolean applyDamage(int index, int amount) {
        applyDamage2(index, amount);
        removeExpired2(index);

        // Ammo is set to 15 only when it is exactly 0.
        if (ammo[index] == 0) {
            ammo[index] = 15;
        }

        if (hitPoints[index] <= 0) {
            return true;
        }

        return false;
    }

    private static int findNearbySprite(int self, int rangeX, int rangeY) {
        // Only slots 1..32 are searched, so 0 always means no match. Ranges are strict, so rangeX
        // 8 accepts |dx| up to 7.
        for (int k = 1; k < 33; k++) {
            if (k != self && spriteType[k] != 0 && (spriteFlags[k] & 1) != 0 && cooldown[k] == 0 && state[k] != 1 && state[k] != 10 && state[k] != 31 && state[k] != 12 && state[k] != 11) {
                int dxs = posX[k] - posX[self];
                if (-rangeX < dxs && dxs < rangeX) {
                    int dys = posY[k] - posY[self];
                    if (-rangeY < dys && dys < rangeY) {
                        return k;
                    }
                }
            }
        }

        return 0;
    }

    private static int findNearbyTarget(int self, int rangeX, int rangeY) {
        for (int k = 1; k < 33; k++) {
            // Unlike findNearbySprite, this also requires actorDir >= 3 and does not exclude
            // states 11 and 12.
            if (k != self && spriteType[k] != 0 && (spriteFlags[k] & 1) != 0 && cooldown[k] == 0 && actorDir[k] >= 3 && state[k] != 1 && state[k] != 10 && state[k] != 31) {
                int dxs = posX[k] - posX[self];
                if (-rangeX < dxs && dxs < rangeX) {
                    int dys = posY[k] - posY[self];
                    if (-rangeY < dys && dys < rangeY) {
                        return k;
                    }
                }
            }
        }

        return 0;
    }
}
