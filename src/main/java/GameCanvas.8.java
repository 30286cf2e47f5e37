import javax.microedition.lcdui.Canvas;

/**
 * Game canvas whose per-sprite data lives in static parallel arrays indexed by slot, with slot 0
 * for the player. updateState is the player's state machine, keyed on state2[25].
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static WOF midlet;
    public static int tick = 0;
    public static int currentLevel;
    public static long seed;
    public static int[] keyStates;
    public static int[] keyMasks;
    public static int[] actionIds;
    public static int[] state2;
    public static boolean[] dirPressed;
    public static int[] spriteIds;
    public static int[] animFrame;
    public static int[] entityFlags;
    public static int[] action;
    public static int[] health;
    public static int[] spriteIds2;
    public static boolean[] onGround;
    public static int[] flags;
    public static boolean[] facingLeft;
    public static int[] animFrame2;
    public static int[] spriteType;
    public static int[] posX;
    public static int[] posY;
    public static int[] angle;
    public static int[] accelX;
    public static int[] velX;
    public static int[] velY;
    public static int[] accel;
    public static int[] dirX;
    public static int[] animCount;
    public static int[] homeX;
    public static int[] stateTimer;
    public static int[] cooldown;
    public static int[] targetIds;
    public static int[] hitPoints;
    public static int[] barLevels;
    public static int[] slotIds;
    public static int[] bounceCount;
    public static int[] aggroTimer;
    public static int[] spriteFlags;
    public static int[] state;
    public static int[] dropChance;
    public static int[] hitTimer;
    public static boolean[] facingRight;
    public static int[] cellOwner;
    public static int[] bankIds;
    public static short[] frameTable;
    public static boolean soundOn;
    public static boolean canScroll;
    public static boolean inMenu;
    public static int[] settings;
    public static short[] collisionMap;
    public static short[] attackOffsetX;
    public static short[] attackOffsetY;
    public static short[] ammoTable;
    public static short[] dropSpeedY;
    public static short[] gravityTable;

    // player state machine, driven by state2[25]
    private void updateState(int input) {
        int actionType = settings[6];
        int moveX = 0, moveY = 0;
        boolean repeat;
        // A pass that sets repeat runs the state machine again in the same frame, after movePlayer
        // has applied that pass's movement. A break leaves the loop before movePlayer, so that
        // pass applies no moveX or moveY.
        do {
            repeat = false;
            // States 0 and 1 are idle and walking. Every other player state is entered from here.
            if (state2[25] < 2) {
                if (state2[75] <= 0) {
                    state2[20] = 0;
                }
                // A true result ends this frame's handling before any input is read.
                if (triggerBossAttack()) {
                    break;
                }
                // A tapped key starts state 8 with velX 12 toward the pressed side. For
                // settings[6] 3 it starts from angle -2048, above the ground line.
                if (wasKeyTapped()) {
                    if ((keyStates[5] & keyMasks[6]) != 0) {
                        facingLeft[0] = true;
                        velX[0] = 12;
                    } else if ((keyStates[5] & keyMasks[5]) != 0) {
                        facingLeft[0] = false;
                        velX[0] = -12;
                    }
                    state2[25] = 8;
                    state2[20] = 7;
                    updateButton(7);
                    if (settings[6] == 3) {
                        angle[0] = -2048;
                    }
                    state2[81] = 54;
                    state2[82] = 4;
                    break;
                }
                // Slot 0 is the player, so a return of 0 doubles as "nothing found" here and in
                // the other nearby searches.
                int target = findNearbySprite(0, 32, 8);
                if (target != 0 && (state[target] == 0 || state[target] == 32) && hitPoints[0] > 0) {
                    boolean e = false;
                    if (((spriteType[target] == 2) || spriteType[target] == 6 || spriteType[target] == 10) && !isActionPressed(keyMasks[3]) && !isActionPressed(keyMasks[4]) && !isActionPressed(keyMasks[5]) && !isActionPressed(keyMasks[6]) && state2[28] == 0) {
                        // grab a nearby object
                        if (cooldown[0] != 0 || state[target] == 32) {
                        } else {
                            e = true;
                            boolean h = true;

                            if (spriteType[target] == 2) {
                                posX[target] = posX[0] + (
                                        facingLeft[target] ? -8 : 8);
                                posY[target] = posY[0];
                                angle[target] = -5888;
                                spriteFlags[target] |= 0x40;
                            } else if (spriteType[target] == 10) {
                                cooldown[target] = 20;
                                // For type 10 the grab goes ahead only if pushSprite returns true,
                                // and the player's cooldown of 36 is set only then. Even when it
                                // fails, e is true, so the snapshot below is still taken and the
                                // frame ends.
                                h = h && pushSprite(target, 0, 32, -16);
                                if (h) {
                                    cooldown[0] = 36;
                                }
                            } else if (spriteType[target] == 6) {
                                cooldown[target] = 20;
                            }
                            if (h) {
                                state2[92] = target;
                                state2[25] = 12;
                                stateTimer[0] = 14;
                                updateButton(23);
                                posY[target] = posY[0];
                                state[target] = 17;
                                // Each sprite type from 2 up owns a block of 24 animation ids
                                // starting at 93. The grab uses entry 19, so type 2 gives 112 and
                                // type 6 gives 208. The other initSprite calls on held objects
                                // index the same blocks: 108 is entry 15, 107 entry 14 and 105
                                // entry 12.
                                initSprite(target, 93 + 24 * (spriteType[target] - 2) + 19);
                                facingLeft[0] = !facingLeft[target];
                            }
                        }
                    } else if (isActionPressed(keyMasks[3]) || isActionPressed(keyMasks[4]) || isActionPressed(keyMasks[5]) || isActionPressed(keyMasks[6])) {
                        e = true;
                        // pick the object up
                        homeX[target] = posX[target];
                        // homeX, set just above, is where the held object is put back whenever a
                        // later tryMoveSprite on it fails.
                        posY[target] = posY[0];
                        pushSprite(0, target, (attackOffsetX
                        [actionType]), (attackOffsetY
                        [actionType]));

                        spriteFlags[target] &= ~0x800;
                        // The hold lasts while stateTimer[0] stays above 0. From 40, dropping by 1
                        // each held frame, that is 39 frames, unless hits extend it or it is
                        // forced to -1.
                        stateTimer[0] = 40;
                        state2[25] = 10;
                        // state2[26] holds the slot of the carried object for state 10 and the
                        // throw states that follow.
                        state2[26] = target;
                        updateButton(20);

                        state2[83] = 0;
                        state[target] = 10;
                        velX[target] = 0;
                        velY[target] = 0;
                        accel[target] = 0;
                        spriteFlags[target] |= 0x20;
                        initSprite(target, 93 + 24 * (spriteType[target] - 2) + 16);
                        facingLeft[target] = !facingLeft[0];
                    }
                    if (e) {
                        // remember the held object's stats
                        state2[30] = hitPoints[target];
                        state2[31] = barLevels[target];
                        // Stored as the zero-based type, the same offset that selects the 24-entry
                        // animation block.
                        state2[32] = spriteType[target] - 2;
                        state2[33] = dropChance[target];
                        state2[84] = 30;
                        break;
                    } else {
                        // A target was in reach but nothing was grabbed or lifted, so the player
                        // stops in place.
                        velX[0] = 0;
                        velY[0] = 0;
                    }
                }
                if (state2[25] == 10) {
                    break;
                }
                if (isActionPressed(keyMasks[0])) {
                    // activate a nearby object in front of the player
                    int target2 = 33;
                    while (target2 < 65) {
                        if (spriteType[target2] >= 32 && state[target2] == 0) {
                            int dx = posX[target2] - posX[0];
                            int dy = posY[target2] - posY[0];
                            if (-32 < dx && dx < 32 && -16 < dy && dy < 16) {
                                removeSprite(target2);
                                updateButton(19);
                                state2[25] = 11;
                                break;
                            }
                        }
                        target2++;
                    }

                    boolean flag = false;
                    // target2 reaches 65 only when the scan found nothing, so this spawn happens
                    // only on an empty-handed press. state2[63] 2 is consumed by resetting it to
                    // 0.
                    if (target2 == 65 && state2[63] == 2) {
                        state2[63] = 0;
                        target2 = spawnSprite(68, 65, 24, 422, posX[0] + (
                                facingLeft[0] ? 40 : -40), posY[0], 0);
                        // The spawned sprite's speed and side follow the player's facing.
                        // facingLeft true goes with positive X here, as in walking and state 8.
                        velX[target2] = facingLeft[0] ? 12 : -12;
                        accel[target2] = 0;
                        angle[target2] = -10240;
                        hitTimer[target2] = 8;
                        facingLeft[target2] = facingLeft[0];
                        if (actionType == 3) {
                            updateButton(3);
                            state2[25] = 11;
                            break;
                        }
                        flag = true;
                    }
                    if (startLevelCheck()) {
                        repeat = true;
                    } else if (state2[25] != 11) {
                        state2[99] = 0;
                        state2[100] = 0;
                        // Only actionType 3 with state2[63] 0 goes into charging state 14.
                        // state2[99] and state2[100] were just cleared for it.
                        if (settings[6] == 3 && state2[63] == 0) {
                            // charging
                            updateButton(24);
                            state2[25] = 14;
                        } else {
                            // attack with a 12 frame delay
                            state2[20] = 3;
                            state2[75] = 0;
                            updateButton(3);
                            state2[25] = 2;
                            state2[19] = 12;
                            // These state2[63] values and settings[6] 4 call notifyKey(14) instead
                            // of 13.
                            if ((settings[6] == 4) || state2[63] == 3 || state2[63] == 6 || state2[63] == 7 || state2[63] == 1 || state2[63] == 4) {
                                notifyKey(14);
                            } else {
                                notifyKey(13);
                            }
                        }
                        // After a spawn from state2[63] 2, bankIds[0] is cleared once the attack
                        // has been set up.
                        if (flag) {
                            bankIds[0] = 0;
                        }
                    }
                } else if (isKeyDown(keyMasks[1])) {
                    // jump
                    state2[25] = 9;
                    velX[0] = 0;
                    velY[0] = 0;
                    accel[0] = 3328;
                    state2[20] = 8;
                    state2[81] = 52;
                    state2[82] = 12;
                    updateButton(8);
                    if (actionType == 3 || actionType == 4) {
                        notifyKey(14);
                    } else {
                        notifyKey(13);
                    }
                    // repeat lets state 9 take its first arc step in this same frame.
                    repeat = true;
                } else if (!isKeyDown(keyMasks[2]) || hitPoints[0] <= 6) {
                    if (state2[25] != 8) {
                        if (dirPressed[1]) {
                            moveY = -3;
                        } else if (dirPressed[3]) {
                            moveY = 3;
                        }

                        if (dirPressed[2]) {
                            facingLeft[0] = true;
                            moveX = 5;
                        } else {
                            canScroll = false;
                            if (dirPressed[0]) {
                                facingLeft[0] = false;
                                // Moving toward negative X is only allowed while posX[0] is above
                                // 19.
                                if (posX[0] > 19) {
                                    moveX = -5;
                                }
                            }
                        }
                        if (state2[25] != 0) {
                            // Idle and walking are told apart only by whether any dirPressed entry
                            // is set.
                            if (!dirPressed[0] && !dirPressed[1] && !dirPressed[2] && !dirPressed[3]) {
                                state2[25] = 0;
                                updateButton(2);
                            }
                        } else if (dirPressed[0] || dirPressed[1] || dirPressed[2] || dirPressed[3]) {
                            state2[25] = 1;
                            updateButton(1);
                        }
                    }
                    // Across these states, health[0] going negative is taken as the current action
                    // having finished.
                    if (action[0] == 23 && health[0] < 0) {
                        updateButton(0);
                    }
                } else {
                    startLevel();
                    repeat = true;
                }
            } else if (state2[25] <= 3) {
                if (actionType == 3 && state2[63] == 0 && isActionPressed(keyMasks[0])) {
                    state2[99]++;
                    if (state2[99] >= 1) {
                        state2[25] = 14;
                        updateButton(25);
                        state2[100] = 0;
                        break;
                    }
                }
                // Nothing changes while action[0] is 3, 4 or 6, so the current attack plays out.
                if (action[0] == 3 || action[0] == 4 || action[0] == 6) {
                } else if (state2[25] == 2) {
                    state2[25] = 0;
                    if (state2[63] != 0) {
                        updateButton(2);
                        // stateTimer 2 or 1 holds state 19 for three or two frames, since it
                        // counts down until it drops below 0.
                        stateTimer[0] = (
                                state2[63] == 5 || state2[63] == 1 ? 2 : 1);
                        state2[25] = 19;
                    }
                } else {
                    int e;
                    // The non-short-circuit | runs both isActionPressed calls. e is assigned only
                    // when the earlier conditions hold, and 0 means no target.
                    if (state2[21] == 6 && ((actionType != 1 && (isActionPressed(keyMasks[3]) | isActionPressed(keyMasks[4]))) || (actionType == 1 && isActionPressed(keyMasks[4]))) && (e = findNearbyTarget(0, 88, 16)) != 0) {
                        updateButton(22);
                        state2[25] = 11;
                        posX[e] = posX[0];
                        posY[e] = posY[0];
                        angle[e] = -14080;
                        animFrame2[e] = 0;
                        initSprite(e, 108 + (spriteType[e] - 2) * 24);
                        state[e] = 11;
                        spriteFlags[e] |= 0x2000;
                        if (isActionPressed(keyMasks[3])) {
                            facingLeft[0] = !facingLeft[0];
                        }
                        facingLeft[e] = !facingLeft[0];
                    } else {
                        // state2[20] takes state2[21] before being passed to updateButton.
                        updateButton(state2[20] = state2[21]);
                        state2[25] = 2;
                        state2[19] = 10;
                        if ((settings[6] == 2 && state2[20] == 4) || settings[6] == 4) {
                            notifyKey(14);
                        } else {
                            notifyKey(13);
                        }
                    }
                }

                // Runs every frame in states 2 and 3, after any transition above.
                updateCombat();
                if (state2[25] == 2) {
                    startLevelCheck();
                }
            } else if (state2[25] == 8) {
                if (health[0] < 0) {
                    state2[25] = 0;
                    state2[20] = 0;
                    updateButton(2);
                    animFrame2[0] = 0;
                    angle[0] = 0;
                } else if ((actionType == 0 && spriteIds[0] != 12) || (actionType == 1 && spriteIds[0] != 11) || (actionType == 3 && spriteIds[0] != 31) || (actionType == 4 && spriteIds[0] != 12)) {
                    if (actionType == 3 && spriteIds2[0] != 31) {
                        // The shift halves the speed, e.g. 12 to 6 and -12 to -6.
                        moveX = velX[0] >> 1;
                        moveY = velY[0] >> 1;
                    }
                } else {
                    if (settings[6] == 3) {
                        if (health[0] == 0) {
                            animFrame2[0] = 0;
                            angle[0] = 0;
                        } else {
                            // Parsed as (animFrame2 + step) & 3, so the frame wraps within 0..3 in
                            // both directions: 0 - 1 gives 3.
                            animFrame2[0] = animFrame2[0] + (facingLeft[0] ? 1 : -1) & 3;
                        }
                    }
                    moveX = velX[0];
                    moveY = velY[0];
                }
            } else if (state2[25] == 9) {
                // angle works as a height offset that is negative while airborne. From accel 3328,
                // losing 512 a frame, angle runs -3328, -6144, ... It peaks at -12544 on the
                // seventh frame and reaches exactly 0 on the fourteenth, where resetPlayer ends
                // the jump.
                angle[0] -= accel[0];
                accel[0] -= 512;
                // Air steering is granted once, only on a standing jump and only while still
                // rising.
                if (velX[0] == 0 && accel[0] > 0) {
                    if (isActionPressed(keyMasks[6])) {
                        velX[0] = 3;
                    } else if (isActionPressed(keyMasks[5])) {
                        velX[0] = -3;
                    }
                }
                if (angle[0] >= 0) {
                    resetPlayer();
                }
                moveX = velX[0];
                moveY = velY[0];
            } else if (state2[25] == 33) {
                stateTimer[0]++;
                if (checkProximityAlert(1)) {
                    stateTimer[0] = -128;
                    if (settings[6] == 2 || settings[6] == 3) {
                        notifyKey(19);
                    } else {
                        notifyKey(18);
                    }
                }
                if (health[0] < 0) {
                    state2[25] = 0;
                    updateButton(2);
                    angle[0] = 0;
                    state2[65] &= ~2;
                }
            } else if (state2[25] == 11) {
                if (health[0] < 0 || action[0] == 2) {
                    state2[25] = 0;
                    updateButton(2);
                    angle[0] = 0;
                }
            } else if (state2[25] == 19) {
                stateTimer[0]--;
                if (stateTimer[0] < 0) {
                    updateButton(2);
                    state2[25] = 0;
                    angle[0] = 0;
                }
            } else if (state2[25] == 20) {
                // The first frame angle reaches 0 with velX still set lands the player and zeroes
                // health[0]. The state then waits for health[0] to go negative.
                if (actionType == 0) {
                    angle[0] -= accel[0];
                    if (angle[0] < 0) {
                        accel[0] -= 512;
                    } else if (velX[0] != 0) {
                        angle[0] = 0;
                        velX[0] = 0;
                        accel[0] = 0;
                        health[0] = 0;
                        cooldown[0] = 0;
                    } else if (health[0] < 0) {
                        state2[20] = 0;
                        state2[25] = 0;
                        updateButton(2);
                    }
                    moveX = velX[0];
                } else if (actionType == 1) {
                    if (spriteIds[0] == 9) {
                        if (health[0] < 0) {
                            // The arithmetic shift halves speed each frame: 12, 6, 3, 1, 0. A
                            // negative speed goes -12, -6, -3, -2, -1 and stays at -1, so for it
                            // only the stateTimer countdown ends this phase.
                            velX[0] >>= 1;
                            stateTimer[0]--;
                            if (stateTimer[0] < 0) {
                                state2[20] = 0;
                                state2[25] = 19;
                                stateTimer[0] = 2;
                                updateButton(2);
                                cooldown[0] = 0;
                            }
                        }
                        moveX = velX[0];
                    } else {
                        moveX = 0;
                    }
                } else if (actionType == 2) {
                    if (spriteIds[0] == 34) {
                        angle[0] -= accel[0];
                        accel[0] -= 512;
                        if (angle[0] >= 0) {
                            resetPlayer();
                            cooldown[0] = 0;
                            facingLeft[0] = !facingLeft[0];
                        } else if (accel[0] <= 0 && bankIds[0] != 0) {
                            flags[0] |= 2;
                            bankIds[0] = 0;
                            facingLeft[0] = !facingLeft[0];
                        }
                        moveX = velX[0];
                    } else {
                        moveX = 0;
                    }
                } else if (actionType == 4) {
                    angle[0] -= accel[0];
                    accel[0] -= 448;
                    // Ends before angle gets back to 0: at -8192 or above it is snapped to 0.
                    if (angle[0] >= -8192) {
                        angle[0] = 0;
                        velX[0] = 0;
                        state2[20] = 0;
                        state2[25] = 19;
                        stateTimer[0] = 2;
                        updateButton(2);
                        cooldown[0] = 0;
                    }
                    moveX = velX[0];
                } else if (actionType == 3) {
                    angle[0] -= accel[0];
                    accel[0] -= 384;
                    if (spriteIds[0] == 33 && accel[0] < 0) {
                        state2[82] = 5;
                        health[0] = 0;
                    }
                    if (angle[0] >= 0) {
                        angle[0] = 0;
                        velX[0] = 0;
                        state2[20] = 0;
                        state2[25] = 19;
                        stateTimer[0] = 2;
                        updateButton(2);
                        cooldown[0] = 0;
                    }
                    moveX = velX[0];
                }
            } else if (state2[25] == 10) {
                // holding an object
                if ((actionType != 1 || action[0] != 16) && triggerBossAttack()) {
                    if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                        posX[state2[26]] = homeX[state2[26]];
                    }
                    break;
                }
                if (isKeyDown(keyMasks[2]) && hitPoints[0] > 6) {
                    startLevel();
                    if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                        // blocked: put the object back where it was picked up
                        posX[state2[26]] = homeX[state2[26]];
                    }
                    break;
                }
                // Refreshed to 30 on every held frame, as at the grab.
                state2[84] = 30;
                stateTimer[0]--;
                if (stateTimer[0] > 0 && state[state2[26]] == 10) {
                    if (actionType == 0) {
                        if (action[0] == 20) {
                            if (isActionPressed(keyMasks[0])) {
                                if (isActionPressed(keyMasks[6]) || isActionPressed(keyMasks[5])) {
                                    beginAttack(true, 20);
                                    posX[state2[26]] = posX[0];
                                    posY[state2[26]] = posY[0];
                                    angle[state2[26]] = -10240;
                                } else {
                                    stepRetreat(8);
                                    notifyKey(16);
                                    int offset = (attackOffsetX[settings[6]] + (nextRandom(4) - 2));
                                    spawnEffectAt(posX[0] + (facingLeft[0] ? offset - 4 : 4 - offset), posY[0] + attackOffsetY[settings[6]] - 40 + (nextRandom(4) - 2));
                                }
                            } else if (isActionPressed(keyMasks[1])) {
                                state2[25] = 34;
                                if (isActionPressed(keyMasks[6])) {
                                    velX[0] = 4;
                                } else if (isActionPressed(keyMasks[5])) {
                                    velX[0] = -4;
                                } else {
                                    velX[0] = 0;
                                }
                                velY[0] = 0;
                                accel[0] = 7168;
                                accelX[0] = 1024;
                                updateButton(18);
                                state[state2[26]] = 12;
                                hitTimer[state2[26]] = 20;
                                state2[93] = 300;
                                posX[state2[26]] = posX[0];
                                posY[state2[26]] = posY[0];
                                angle[state2[26]] = angle[0];
                                dirX[state2[26]] = 0;
                                animCount[state2[26]] = -60;
                                animFrame2[state2[26]] = 0;
                                initSprite(state2[26], 108 + (spriteType[state2[26]] - 2) * 24);
                            }
                        }
                    } else if (actionType == 1) {
                        if (health[0] < 0) {
                            if (isActionPressed(keyMasks[0])) {
                                if (!isActionPressed(keyMasks[6]) && !isActionPressed(keyMasks[5])) {
                                    if (action[0] == 20) {
                                        posX[state2[26]] = posX[0];
                                        posY[state2[26]] = posY[0];
                                        angle[state2[26]] = -13312;
                                        facingLeft[state2[26]] = facingLeft[0];
                                        initSprite(state2[26], 107 + (spriteType[state2[26]] - 2) * 24);
                                        state2[83] = 0;
                                    }
                                    addScore(100, true);
                                    applyDamage(state2[26], 8);
                                    updateButton(16);
                                    // Each hit in this branch gives 3 more frames of hold.
                                    stateTimer[0] += 3;
                                    notifyKey(18);
                                } else if (action[0] != 16) {
                                    // && binds tighter than ||. This holds for keyMasks[6] while
                                    // facingLeft or keyMasks[5] while not, i.e. the key matching
                                    // the current facing.
                                    if (isActionPressed(keyMasks[6]) && facingLeft[0] || isActionPressed(keyMasks[5]) && !facingLeft[0]) {
                                        beginAttack(true, 20);
                                        if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                                            posX[state2[26]] = homeX[state2[26]];
                                        }
                                    } else {
                                        launchProjectile(0, 0, 0, 16);
                                        state2[93] = 150;
                                    }
                                } else {
                                    if (isActionPressed(keyMasks[6]) && facingLeft[0] || isActionPressed(keyMasks[5]) && !facingLeft[0]) {
                                        facingLeft[0] = !facingLeft[0];
                                    }
                                    launchProjectile(0, 0, 0, 16);
                                    state2[93] = 150;
                                }
                            } else if (isActionPressed(keyMasks[1])) {
                                if (isActionPressed(keyMasks[3])) {
                                    state2[25] = 34;
                                    velX[0] = 0;
                                    velY[0] = 0;
                                    accel[0] = 6144;
                                    accelX[0] = 1024;
                                    updateButton(18);
                                    posX[state2[26]] = posX[0];
                                    posY[state2[26]] = posY[0];
                                    angle[state2[26]] = angle[0];
                                    dirX[state2[26]] = 0;
                                    animCount[state2[26]] = -54;
                                    state[state2[26]] = 12;
                                    hitTimer[state2[26]] = 24;
                                    state2[93] = 200;
                                    initSprite(state2[26], 108 + (spriteType[state2[26]] - 2) * 24);
                                    notifyKey(13);
                                } else {
                                    if (isActionPressed(keyMasks[6])) {
                                        facingLeft[0] = false;
                                    } else if (isActionPressed(keyMasks[5])) {
                                        facingLeft[0] = true;
                                    }
                                    launchProjectile(2, 5632, 1024, 20);
                                    state2[93] = 200;
                                    notifyKey(13);
                                }
                            }
                        } else if (action[0] == 16 && health[0] == 0) {
                            if (spriteIds2[0] == 2) {
                                angle[state2[26]] = -11264;
                                posX[state2[26]] = posX[0] + (facingLeft[0] ? -8 : 8);
                            } else {
                                angle[state2[26]] = -13312;
                                posX[state2[26]] = posX[0];
                                if (spriteIds2[0] == 4) {
                                    state2[83]++;
                                    // state2[83] counts frames spent on spriteIds2 4. The third
                                    // such frame, or the object running out of hit points, ends
                                    // the hold by forcing stateTimer to -1.
                                    if (state2[83] > 2 || hitPoints[state2[26]] <= 0) {
                                        stateTimer[0] = -1;
                                        if (hitPoints[state2[26]] > 0) {
                                            handleHurt(state2[26], true, 3);
                                        } else {
                                            die(state2[26]);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (actionType == 2) {
                        if (action[0] == 20) {
                            if (isActionPressed(keyMasks[0])) {
                                if (isActionPressed(keyMasks[6]) || isActionPressed(keyMasks[5])) {
                                    beginAttack(true, 16);
                                    if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                                        posX[state2[26]] = homeX[state2[26]];
                                    }
                                } else {
                                    stepRetreat(6);
                                    notifyKey(19);
                                }
                            } else if (isKeyDown(keyMasks[1])) {
                                if (facingLeft[0]) {
                                    facingLeft[state2[26]] = false;
                                } else {
                                    facingLeft[state2[26]] = true;
                                }
                                state2[25] = 11;
                                angle[0] = -6144;
                                updateButton(18);
                                applyDamage2(state2[26], 16);
                                setFocusTarget(state2[26]);
                                addScore(300, true);
                                if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                                    posX[state2[26]] = homeX[state2[26]];
                                }
                                handleHurt(state2[26], false, 3);
                                if (state[state2[26]] == 5 || state[state2[26]] == 1) {
                                } else {
                                    state[state2[26]] = 29;
                                    // The hit object is driven 16 a frame toward the player's
                                    // facing side for 4 frames, unless it is already in state 5 or
                                    // 1.
                                    velX[state2[26]] = (facingLeft[0] ? 16 : -16);
                                    stateTimer[state2[26]] = 4;
                                    angle[state2[26]] = 0;
                                    spriteFlags[state2[26]] |= 0x2000;
                                }
                                notifyKey(18);
                            }
                        }
                    } else if (actionType == 3) {
                        if (action[0] == 20) {
                            if (isActionPressed(keyMasks[0])) {
                                if (isActionPressed(keyMasks[6]) || isActionPressed(keyMasks[5])) {
                                    beginAttack(true, 16);
                                    if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                                        posX[state2[26]] = homeX[state2[26]];
                                    }
                                } else {
                                    stepRetreat(8);
                                    notifyKey(19);
                                }
                            } else if (isKeyDown(keyMasks[1])) {
                                state2[25] = 35;
                                // Holding the key against the current facing picks state 38, which
                                // lands without the beginAttack that state 35 makes.
                                if (isActionPressed(keyMasks[6]) && !facingLeft[0] || isActionPressed(keyMasks[5]) && facingLeft[0]) {
                                    state2[25] = 38;
                                }
                                velX[0] = (facingLeft[0] ? 6 : -6);
                                velY[0] = 0;
                                accel[0] = 5120;
                                updateButton(18);
                                if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                                    posX[state2[26]] = homeX[state2[26]];
                                }
                                angle[state2[26]] = 0;
                                state[state2[26]] = 31;
                                spriteFlags[state2[26]] |= 0x2000;
                                notifyKey(13);
                            }
                        }
                    } else if (actionType == 4) {
                        if (action[0] == 20) {
                            if (isActionPressed(keyMasks[0])) {
                                if (isActionPressed(keyMasks[6]) || isActionPressed(keyMasks[5])) {
                                    beginAttack(true, 16);
                                    if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                                        posX[state2[26]] = homeX[state2[26]];
                                    }
                                } else {
                                    stepRetreat(8);
                                    notifyKey(19);
                                }
                            } else if (isKeyDown(keyMasks[1])) {
                                if (isActionPressed(keyMasks[6])) {
                                    facingLeft[0] = true;
                                    facingLeft[state2[26]] = false;
                                    velX[0] = 3;
                                } else if (isActionPressed(keyMasks[5])) {
                                    facingLeft[0] = false;
                                    facingLeft[state2[26]] = true;
                                    velX[0] = -3;
                                } else {
                                    velX[0] = 0;
                                }
                                if (velX[0] != 0) {
                                    // Moves the held object by the difference, so it ends
                                    // attackOffsetX[actionType] ahead of the player on the facing
                                    // side.
                                    tryMoveSprite(state2[26], posX[0] + (
                                            facingLeft[0] ? attackOffsetX
                                                    [actionType] : (-attackOffsetX
                                                    [actionType])) - posX[state2[26]], 0, collisionMap

                                    );
                                }
                                state2[25] = 34;
                                velY[0] = 0;
                                accel[0] = 4608;
                                accelX[0] = 1024;
                                updateButton(18);
                                state[state2[26]] = 12;
                                hitTimer[state2[26]] = 21;
                                state2[93] = 300;
                                dirX[state2[26]] = (
                                        facingLeft[0] ? 16 : (-16));
                                posX[state2[26]] = posX[0] + dirX[state2[26]];
                                posY[state2[26]] = posY[0];
                                angle[state2[26]] = angle[0];
                                animCount[state2[26]] = attackOffsetY
                                [actionType];
                                addScore(300, true);
                            }
                        }
                    }
                } else if (action[0] == 16 && state[state2[26]] == 10) {
                    state2[25] = 11;
                } else {
                    state2[25] = 0;
                    updateButton(2);
                }
            } else if (state2[25] == 21) {
                stateTimer[0]--;
                if (stateTimer[0] < 0) {
                    state2[25] = 0;
                    updateButton(2);
                    angle[0] = 0;
                } else {
                    moveX = velX[0];
                }
            } else if (state2[25] == 32) {
                stateTimer[0]++;
                if (stateTimer[0] < 24) {
                    canScroll = false;
                    // gravityTable is read only while stateTimer[0] is below its length. Past
                    // that, entityFlags[0] is held at 0 and notifyKey(24) fires once, on the frame
                    // equal to the length.
                    if (stateTimer[0] < gravityTable.length) {
                        entityFlags[0] += gravityTable[stateTimer[0]];
                        if (gravityTable[stateTimer[0]] == 18) {
                            notifyKey(24);
                        }
                    } else {
                        entityFlags[0] = 0;
                        if (stateTimer[0] == gravityTable.length)
                        {
                            notifyKey(24);
                        }
                    }
                    moveX = velX[0];
                } else if (stateTimer[0] > 33) {
                    entityFlags[0] = 0;
                    animFrame2[0] = 0;
                    cooldown[0] = 8;
                    state2[25] = 11;
                    updateButton(41);
                }
            } else if (state2[25] == 34) {
                // With accel 7168 and accelX 1024 (actionType 0) the arc peaks at -28672 and comes
                // back to exactly 0 after 15 frames. While accelX is 0 the arc continues only if
                // health[0] is 126 or more.
                angle[0] -= accel[0];
                accel[0] -= accelX[0];
                if ((angle[0] < 0) && (accelX[0] != 0 || health[0] >= 126)) {
                    if (settings[6] == 1) {
                        if (action[0] == 31) {
                            movePlayer(velX[0], 0);
                            posX[state2[26]] = posX[0];
                            dirX[state2[26]] = 0;
                        } else if (accel[0] < 0 && spriteIds2[0] == 2) {
                            health[0] = 0;
                            animFrame2[state2[26]] = 2;
                            dirX[state2[26]] = (
                                    facingLeft[0] ? 8 : -8);
                            posX[state2[26]] = posX[0] + dirX[state2[26]];
                            posY[state2[26]] = posY[0];
                            animCount[state2[26]] = 0;
                            initSprite(state2[26], 105 + (spriteType[state2[26]] - 2) * 24);
                        }
                    } else if (settings[6] == 4) {
                        movePlayer(velX[0], 0);
                        if (accel[0] < 0 && spriteIds2[0] == 2) {
                            health[0] = 0;
                            dirX[state2[26]] = (
                                    facingLeft[0] ? 32 : (-32));
                            animCount[state2[26]] = 8;
                            animFrame2[state2[26]] = 0;
                            initSprite(state2[26], 108 + (spriteType[state2[26]] - 2) * 24);
                        }
                    }
                    moveX = velX[0];
                } else {
                    // landed: hurt everything near the held object
                    int target;
                    // The loop stops only when findNearbySprite returns 0, so each pass must leave
                    // the damaged sprite no longer matching; a target that kept matching would
                    // keep this loop running forever.
                    while ((target = findNearbySprite(state2[26], 32, 32)) != 0) {
                        applyDamage(target, 2);
                        handleHurt(target, true, 3);
                    }
                    angle[0] = 0;
                    velX[0] = 0;
                    aggroTimer[0] = action[0];
                    if (actionType == 4) {
                        animFrame2[state2[26]] = 0;
                        initSprite(state2[26], 108 + (spriteType[state2[26]] - 2) * 24);
                        posY[state2[26]] = posY[0];
                        state[state2[26]] = 30;
                        velX[state2[26]] = (
                                facingLeft[0] ? 4 : -4);
                        accel[state2[26]] = 5120;
                        cooldown[state2[26]] = 20;
                        if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                            posX[state2[26]] = homeX[state2[26]];
                        }
                        state2[25] = 11;
                        updateButton(41);
                    } else if (settings[6] == 1 && action[0] == 31) {
                        state2[25] = 11;
                        health[0] = 0;
                    } else {
                        state2[25] = 0;
                        updateButton(2);
                    }
                    startVibration();
                    notifyKey(16);
                }
            } else if (state2[25] == 35 || state2[25] == 38) {
                angle[0] -= accel[0];
                accel[0] -= 1024;
                movePlayer(velX[0], 0);
                // Landing needs angle strictly above 0. From accel 5120, losing 1024 a frame,
                // angle is exactly 0 after 11 frames, so the landing is seen on the 12th frame at
                // 6144 and snapped back to 0.
                if (angle[0] > 0) {
                    if (state2[25] == 35) {
                        beginAttack(false, 24);
                        health[0] = 0;
                        state2[25] = 11;
                    } else {
                        state2[25] = 0;
                        updateButton(2);
                    }
                    angle[0] = 0;
                } else if (accel[0] < 0 && spriteIds2[0] == 2) {
                    health[0] = 0;
                }
            } else if (state2[25] == 12) {
                if (spriteType[state2[92]] == 2 || spriteType[state2[92]] == 6) {
                    if (spriteType[state2[92]] == 2 || (spriteIds2[state2[92]] == 2 && health[state2[92]] > 0)) {
                        if ((keyStates[1] & (keyMasks[3] | (keyMasks[4] | keyMasks[5]) | keyMasks[6])) != 0) {
                            // Each frame with one of these keys set in keyStates[1] takes 5 off
                            // stateTimer[0], which the grab set to 14, so three such frames (9, 4,
                            // -1) end the state. Nothing else counts it down here, so without them
                            // only the target leaving state 17 ends it.
                            stateTimer[0] -= 5;
                        }
                    }
                    if (stateTimer[0] < 0 || state[state2[92]] != 17) {
                        state2[25] = 0;
                        angle[0] = 0;
                        entityFlags[0] = 0;
                    }
                } else if (state[state2[92]] != 17 && state[state2[92]] != 70) {
                    state2[25] = 0;
                    angle[0] = 0;
                    entityFlags[0] = 0;
                }
            } else if (state2[25] == 14) {
                if (triggerBossAttack()) {
                    break;
                }
                // charging
                if (isActionPressed(keyMasks[0])) {
                    state2[99]++;
                }
                if (health[0] < 0) {
                    // state2[99] counts frames with the attack key held during the charge. When
                    // action 24 ends with three or more, updateButton(25) follows instead of a
                    // return to idle.
                    if (action[0] == 24 && state2[99] >= 3) {
                        updateButton(25);
                        state2[100] = 0;
                    } else {
                        state2[25] = 0;
                        updateButton(0);
                    }
                } else if (spriteIds[0] == 6 && health[0] == 0) {
                    notifyKey(15);
                    int charge = (
                            action[0] == 25 ? state2[100] : 2);
                    // charge is state2[100] only in action 25, and 2 otherwise.
                    int p = spawnSprite(69, 65, 24, 418 - charge, posX
                            [0] + (facingLeft[0] ? 40 : (-40)), posY
                            [0], 0);
                    velX[p] = (
                            facingLeft[0] ? 10 : (-10));
                    accel[p] = ammoTable[charge];
                    angle[p] = dropSpeedY[charge];
                    bounceCount[p] = ((action[0] == 25) ? 500 : 100);
                    hitTimer[p] = 8;
                    facingLeft[p] = facingLeft[0];
                    // Within this method state2[100] is only reset to 0 or raised to at most 2.
                    // That keeps charge in 0..2, the range used to index ammoTable and dropSpeedY
                    // and to pick sprite id 418, 417 or 416.
                    if (state2[100] < 2) {
                        state2[100]++;
                    }
                }
            } else if (state2[25] == 5) {
                stateTimer[0]++;
                if (stateTimer[0] < 24) {
                    canScroll = false;
                    if (angle[0] >= 0) {
                        angle[0] = 0;
                    } else if (stateTimer[0] > 0 && stateTimer[0] < 15) {
                        // Eases angle toward 0. At stateTimer 1 an angle of -1400 loses a
                        // fourteenth and becomes -1300. At stateTimer 14 the divisor is 1, so
                        // angle is 0 by then. The divisor is never 0 because stateTimer stays
                        // below 15 here.
                        angle[0] -= angle[0] / (15 - stateTimer[0]);
                    }
                    if (stateTimer[0] < gravityTable.length) {
                        entityFlags[0] += gravityTable[stateTimer[0]];
                        if (gravityTable[stateTimer[0]] == 18) {
                            notifyKey(24);
                        }
                    } else {
                        entityFlags[0] = 0;
                        if (stateTimer[0] == gravityTable.length) {
                            notifyKey(24);
                        }
                    }
                    moveX = (
                            !facingLeft[0] ? 4 : (-4));
                } else if (stateTimer[0] > 32) {
                    state2[18] = 0;
                    // A positive state2[94] is spent on resetGame. Otherwise raiseLevel runs,
                    // followed by either state2[3] = 42 or startStage(17).
                    if (state2[94] > 0) {
                        state2[94]--;
                        inMenu = true;
                        resetGame();
                    } else {
                        raiseLevel(settings[6]);
                        // Short-circuit: state2[95] is decremented only when settings[5] is 2 or
                        // more. Below that, startStage(17) is never reached.
                        if (settings[5] < 2 || --state2[95] >= 0) {
                            state2[89] = 0;
                            state2[3] = 42;
                        } else {
                            startStage(17);
                        }
                    }
                }
            } else if (state2[25] == 36) {
                angle[0] += accel[0];
                accel[0] += 256;
                if (angle[0] > 0) {
                    angle[0] = 0;
                    entityFlags[0] = 0;
                    state2[25] = 0;
                }
            }
            // Runs once per pass, so a repeating frame can move the player twice.
            movePlayer(moveX, moveY);
        } while (repeat);
        // Runs once per call, even when the loop is left by break.
        updateAllSprites();
    }
}
