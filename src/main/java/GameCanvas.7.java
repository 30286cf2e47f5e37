import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    public static WOF midlet;

    public static int tick;

    public static long seed;

    public static int[] keyStates;

    public static int[] keyMasks;

    public static int[] animFrame;

    public static int[] state2;

    public static boolean[] dirPressed;

    public static int[] spriteIds;

    public static int[] spriteIds2;

    public static int[] entityFlags;

    public static int[] actionIds;

    public static int[] health;

    public static int[] action;

    public static boolean[] spriteActive;

    public static boolean[] onGround;

    public static int[] flags;

    public static boolean[] facingLeft;

    public static int[] animFrame2;

    public static int[] deathTimer;

    public static int[] spriteAnim;

    public static boolean paused2;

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

    public static int[] hitPoints;

    public static int[] barLevels;

    public static int[] ammo;

    public static int[] bounceCount;

    public static int[] aggroTimer;

    public static boolean[] dodgeDone;

    public static int[] spriteFlags;

    public static int[] state;

    public static int[] spriteWidths;

    public static int[] actorY;

    public static int[] actorState;

    public static int[] actorFrame;

    public static int[] actorDir;

    public static int[] actorSpeed;

    public static boolean[] facingRight;

    public static int[] bankIds;

    public static short[] hudY;

    public static boolean soundOn;

    public static boolean canScroll;

    public static int[] settings;

    public static boolean bonusCollected;

    public static short[] collisionMap;

    public static short[][] spawnTable;

    public static short[] rowSpacings;

    public static short[] enemyDamage;

    public static short[] ammoTable;

    public static short[] fadeEnd;

    public static short[] hitStarts;

    public static short[] gravityTable;

    // Moves the sprite along the gravity table for 24 ticks, then picks its next state.
    private void stepEnemy(int idx) {
        boolean shouldAttack = false;
        stateTimer[idx]++;
        // Below 24 the sprite slides. At 24 it resets once, from 25 to 30 it waits, from 31 angle
        // is held at 0, and from 40 the next state is chosen.
        if (stateTimer[idx] >= 24) {
            if (stateTimer[idx] == 24) {
                entityFlags[idx] = 0;
                // -8193 is ~8192, so this clears only bit 8192, the flag that beginAttack sets.
                spriteFlags[idx] = spriteFlags[idx] & -8193;
                if (spriteType[idx] >= 9) {
                    // Only types 9 and up get a new frame, 113 + (type - 2) * 24, so type 9 gives
                    // 281. spriteType must be at least 2 here and in the table lookups below.
                    initSprite(idx, 113 + ((spriteType[idx] - 2) * 24));
                    animFrame2[idx] = 0;
                }
                return;
            }
            if (stateTimer[idx] > 30) {
                angle[idx] = 0;
                if (stateTimer[idx] == 31) {
                    animFrame2[idx] = 0;
                } else if (stateTimer[idx] > 39) {
                    cooldown[idx] = 18;
                    spriteFlags[idx] = spriteFlags[idx] & -8193;
                    int targetChance = nextRandom(100);
                    short suitedData = 0;
                    // A roll of nextRandom(100) is compared with the type's enemyDamage entry.
                    // Below it, the state becomes 0, or a random entry of the type's spawnTable
                    // row when a second roll is 50 or more.
                    if (targetChance < enemyDamage[spriteType[idx] - 2]) {
                        int marginChance = nextRandom(100);
                        if (marginChance >= 50) {
                            suitedData = spawnTable[spriteType[idx] - 2][nextRandom(spawnTable[spriteType[idx] - 2].length)];
                        }
                        state[idx] = suitedData;
                        return;
                    }
                    state[idx] = 35;
                    // The timer is set to 120, past every threshold above.
                    stateTimer[idx] = 120;
                    // The step points toward the player, 4 per tick.
                    dirX[idx] = posX[0] > posX[idx] ? 4 : -4;
                }
            }
            return;
        } else if (stateTimer[idx] < gravityTable.length) {
            // Entries of gravityTable are added while the timer still indexes it, and an entry of
            // 18 also calls notifyKey(24).
            entityFlags[idx] = entityFlags[idx] + gravityTable[stateTimer[idx]];
            if (gravityTable[stateTimer[idx]] == 18) {
                shouldAttack = true;
            }
        } else {
            entityFlags[idx] = 0;
            // Past the end of the table the offset stays 0, and notifyKey(24) fires once, when the
            // timer equals the table length.
            if (stateTimer[idx] == gravityTable.length) {
                shouldAttack = true;
            }
        }
        if (shouldAttack) {
            notifyKey(24);
        }
        tryMoveSprite(idx, facingLeft[idx] ? -6 : 6, 0, collisionMap);
    }

    /**
     * This follows the same gravityTable slide as stepEnemy, then blinks and removes types below 9
     * or flags types 9 and up.
     */
    private void stepPowerup(int idx) {
        stateTimer[idx]++;
        if (stateTimer[idx] >= 24) {
            if (stateTimer[idx] > 33) {
                if (stateTimer[idx] < 42) {
                    if (spriteType[idx] < 9) {
                        // Toggling on every tick from 34 to 41 makes types below 9 blink for eight
                        // ticks before removal.
                        spriteActive[idx] = !spriteActive[idx];
                        return;
                    }
                    return;
                } else if (spriteType[idx] < 9) {
                    deactivateSprite(idx);
                    spriteType[idx] = 0;
                    // Bit 512 marks a sprite whose removal sets bit 1 of state2[96].
                    if ((spriteFlags[idx] & 512) != 0) {
                        state2[96] = state2[96] | 1;
                        return;
                    }
                    return;
                } else {
                    // Types 9 and up are never removed here; they get bit 1024 on every tick from
                    // 42 on.
                    spriteFlags[idx] = spriteFlags[idx] | 1024;
                    return;
                }
            }
            return;
        } else if (stateTimer[idx] < gravityTable.length) {
            entityFlags[idx] = entityFlags[idx] + gravityTable[stateTimer[idx]];
            if (gravityTable[stateTimer[idx]] == 18) {
                notifyKey(24);
                spriteFlags[idx] = spriteFlags[idx] & -8193;
                if (spriteType[idx] >= 9) {
                    initSprite(idx, 113 + ((spriteType[idx] - 2) * 24));
                    animFrame2[idx] = 0;
                }
            }
        } else {
            if (stateTimer[idx] == gravityTable.length) {
                notifyKey(24);
            }
            entityFlags[idx] = 0;
        }
        tryMoveSprite(idx, facingLeft[idx] ? -6 : 6, 0, collisionMap);
    }

    /**
     * Every branch leaves the player and sprite state2[26] facing opposite ways. With keyMasks[4]
     * the sprite first copies the player's facing, and then the player turns.
     */
    private void beginAttack(boolean gettingKicked, int motionState) {
        if (gettingKicked) {
            if (isActionPressed(keyMasks[3])) {
                if (facingLeft[0]) {
                    facingLeft[state2[26]] = false;
                } else {
                    facingLeft[state2[26]] = true;
                }
            } else if (isActionPressed(keyMasks[4])) {
                if (facingLeft[0]) {
                    facingLeft[state2[26]] = true;
                } else {
                    facingLeft[state2[26]] = false;
                }
                facingLeft[0] = !facingLeft[0];
            } else if (isActionPressed(keyMasks[6])) {
                facingLeft[0] = true;
                facingLeft[state2[26]] = false;
            } else {
                facingLeft[0] = false;
                facingLeft[state2[26]] = true;
            }
            updateButton(17);
            notifyKey(13);
        } else if (facingLeft[0]) {
            facingLeft[state2[26]] = false;
        } else {
            facingLeft[state2[26]] = true;
        }
        addScore(100, true);
        updateMovement(state2[26], 0, motionState);
        state2[25] = 11;
        // State 11 is the state in which updatePlayer counts stateTimer[0]. Bit 8192 is cleared
        // again by stepEnemy and stepPowerup.
        spriteFlags[state2[26]] = spriteFlags[state2[26]] | 8192;
    }

    private void stepRetreat(int gettingKicked) {
        // Because && short-circuits, state2[83] only increments when applyDamage returns false.
        // The third such call takes the else branch, and handleHurt is told so.
        if (!applyDamage(state2[26], gettingKicked) && ((state2[83] = state2[83] + 1) <= 2)) {
            stateTimer[0] = stateTimer[0] + 3;
        } else {
            stateTimer[0] = 0;
            handleHurt(state2[26], state2[83] > 2, 3);
            if (!tryMoveSprite(state2[26], 0, 0, collisionMap)) {
                // If the sprite cannot stay where it is, it is put back at its home X.
                posX[state2[26]] = homeX[state2[26]];
            }
        }
        addScore(100, true);
        updateButton(16);
    }

    /**
     * The XOR makes gettingKicked fire toward the side opposite to facingLeft[0]. A true XOR puts
     * the shot 40 to the right moving at +10.
     */
    private void spawnBullet(boolean gettingKicked, int hp) {
        int projectileIdx;
        if (actionIds[0] == 30) {
            projectileIdx = state2[100];
        } else {
            projectileIdx = 2;
        }
        // state2[100] must stay between 0 and 2 because it indexes ammoTable and fadeEnd. Index 0
        // gives frame 418 and index 2 gives 416.
        int bulletIdx = spawnSprite(69, 65, 24, 418 - projectileIdx, posX[0] + (facingLeft[0] ^ gettingKicked ? 40 : -40), posY[0], 0);
        velX[bulletIdx] = facingLeft[0] ^ gettingKicked ? 10 : -10;
        accel[bulletIdx] = ammoTable[projectileIdx];
        angle[bulletIdx] = fadeEnd[projectileIdx];
        bounceCount[bulletIdx] = hp;
        spriteWidths[bulletIdx] = actionIds[0] == 31 ? 14 : 8;
        facingLeft[bulletIdx] = facingLeft[0] ^ gettingKicked;
        // The index caps at 2, so repeated shots settle on the last entry. updatePlayer resets it
        // to 0.
        if (state2[100] < 2) {
            state2[100]++;
        }
    }

    private void launchProjectile(int gettingKicked, int enemyProjectileIdx) {
        velX[gettingKicked] = facingLeft[gettingKicked] ? 8 : -8;
        initSprite(gettingKicked, 100 + enemyProjectileIdx);
        state[gettingKicked] = 51;
        notifyKey(29);
    }

    private void moveSprite(int gettingKicked, int expX, int modKey18) {
        tryMoveSprite(gettingKicked, velX[gettingKicked], 0, collisionMap);
        if (health[gettingKicked] < 0) {
            state[gettingKicked] = 0;
            initSprite(gettingKicked, 93 + expX);
            return;
        }
        if ((flags[gettingKicked] & 1) != 0) {
            // The arithmetic shift halves toward negative infinity, so 8 becomes 4 and -7 becomes
            // -4.
            velX[gettingKicked] = velX[gettingKicked] >> 1;
            state2[50] = modKey18;
            if (spriteType[gettingKicked] != 11) {
                // Type 11 gets 12 instead of 8.
                state2[52] = 8;
            } else {
                state2[52] = 12;
            }
            state2[53] = actorSpeed[gettingKicked];
            tryEngage(gettingKicked);
        }
    }

    private static void tickInvulnerability(int gettingKicked) {
        if (ammo[gettingKicked] <= 0) {
            return;
        }
        // This counts down to zero. actorDir is cleared only on the tick the count reaches 0, and
        // values at or below 0 are left unchanged.
        ammo[gettingKicked] = ammo[gettingKicked] - 1;
        if (ammo[gettingKicked] == 0) {
            actorDir[gettingKicked] = 0;
        }
    }

    private void resetTurn() {
        state2[25] = 0;
        animFrame2[0] = 0;
        angle[0] = 0;
        // Bit 1 of state2[65] selects button 32 instead of 0.
        if ((state2[65] & 1) == 0) {
            updateButton(0);
        } else {
            updateButton(32);
        }
    }

    private void removeSprite(int gettingKicked) {
        // This runs before spriteType is cleared so that handleCommand gets the real type, not 0.
        handleCommand(spriteType[gettingKicked]);
        deactivateSprite(gettingKicked);
        spriteType[gettingKicked] = 0;
        notifyKey(21);
    }

    // Checks the player's current attack against every active sprite.
    private void updateCombat() {
        int dy;
        int dx;
        if (state2[25] > 1 && state2[25] < 4) {
            // Index 0 is the player, so only sprites 1 to 64 are tested.
            for (int idx = 1; idx < 65; idx++) {
                if (spriteType[idx] == 0 || cooldown[idx] != 0 || (spriteFlags[idx] & 1) == 0) {
                    // Empty slots, sprites on cooldown and sprites without bit 1 in spriteFlags
                    // cannot be hit this frame, so they go through updateAttack instead.
                    updateAttack(idx, 16);
                } else {
                    dx = posX[idx] - posX[0];
                    dy = posY[idx] - posY[0];
                    // Mirrors dx by facing so that positive dx lies ahead of the player. Action 13
                    // inverts the test, which flips the side that counts as ahead.
                    if (!facingLeft[0] ^ (actionIds[0] == 13)) {
                        dx = -dx;
                    }
                    if (state2[63] != 0) {
                        // When state2[63] is set, dx is halved so the same window reaches twice as
                        // far. The shift floors, so -7 becomes -4.
                        dx = dx >> 1;
                    }
                    if (spriteType[idx] == 30 && spriteActive[idx] && state[idx] != 8) {
                        int hardHangDx;
                        if (state2[63] == 0) {
                            hardHangDx = dx - (hitStarts[state2[20]] + 16);
                        } else {
                            // Doubling the halved dx restores the distance less its lowest bit,
                            // and this mode widens the offset from 16 to 40.
                            hardHangDx = (dx << 1) - (hitStarts[state2[20]] + 40);
                        }
                        if (bankIds[0] != 0 && cooldown[idx] == 0 && isInAttackRange(hardHangDx, dy, 24, 64, true)) {
                            spawnEffectAt(posX[idx] - dy - 10, (posY[0] - 40) + nextRandom(11) - 5);
                            cooldown[idx] = 4;
                            hitPoints[idx] = hitPoints[idx] - 1;
                            if (hitPoints[idx] <= 0) {
                                startDying(idx);
                            } else {
                                playLevelMusic();
                            }
                        }
                    } else if (24 <= spriteType[idx] && spriteType[idx] < 32) {
                        // The target must be ahead within hitStarts[state2[20]] + 16, have an X
                        // between -24 and 264, and be within 16 of the player's row.
                        if (bankIds[0] != 0 && 0 < dx && dx < hitStarts[state2[20]] + 16 && posX[idx] > -24 && posX[idx] < 264 && -16 < dy && dy < 16) {
                            if (state[idx] == 2) {
                                // A sprite in state 2 is knocked into state 9 for 5 ticks instead
                                // of dying. Sprites already in state 8 or 9 ignore further hits.
                                state[idx] = 9;
                                stateTimer[idx] = 5;
                                spriteActive[idx] = true;
                            } else if (state[idx] != 8 && state[idx] != 9) {
                                startDying(idx);
                            }
                        }
                    } else if (cooldown[idx] == 0 && -16 < dy && dy < 16 && overlaps(0, idx)) {
                        // This keeps state2[20] alive, because updatePlayer resets it only once
                        // state2[75] is zero or below.
                        state2[75] = 5;
                        aggroTimer[idx] = 0;
                        facingLeft[idx] = posX[0] > posX[idx];
                        if (state2[63] != 0) {
                            actorSpeed[0] = rowSpacings[state2[63]];
                        }
                        if (state2[63] == 4) {
                            actorFrame[0] = 3;
                        } else if (state2[63] == 6 && actionIds[0] == 3) {
                            if (state2[64] == 49) {
                                actorSpeed[0] = 55;
                            } else {
                                actorSpeed[0] = 30;
                            }
                        } else if (state2[63] != 0) {
                            actorFrame[0] = 2;
                        }
                        beginAction(idx, state2[63] == 3 || state2[63] == 6, actorState[0], true);
                        playLevelMusic();
                        setFocusTarget(idx);
                        // -2049 is ~2048. Bit 2048 is cleared on every hit and set again below
                        // only in mode 5.
                        spriteFlags[idx] = spriteFlags[idx] & -2049;
                        if ((state2[63] == 5 || state2[63] == 1 || state2[63] == 7 || state2[63] == 4) && state[idx] != 1 && hitPoints[idx] > 0) {
                            // The frame is 114 + (type - 2) * 24, one past the frame stepEnemy
                            // uses for the same type, so type 9 gives 282.
                            initSprite(idx, 114 + ((spriteType[idx] - 2) * 24));
                            tryMoveSprite(idx, posX[0] > posX[idx] ? -8 : 8, 0, collisionMap);
                            state[idx] = 32;
                            // Mode 4 gives only one tick of cooldown and the other modes give
                            // four.
                            cooldown[idx] = state2[63] != 4 ? 4 : 1;
                            if (state2[63] == 5) {
                                spriteFlags[idx] = spriteFlags[idx] | 2048;
                            }
                            stateTimer[idx] = 0;
                        } else if (state2[63] == 6) {
                            spawnShadow2(idx);
                        }
                        if (spriteType[idx] >= 9 && hitPoints[idx] <= 0 && state2[63] != 0 && actionIds[0] == 3) {
                            bonusCollected = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets a per-type speed and accel, maps a few states onto others, then starts the frame and
     * advances the state.
     */
    private void advanceSpriteState(int gettingKicked, int index) {
        int loadDx;
        velY[gettingKicked] = 0;
        if (spriteType[gettingKicked] == 6) {
            loadDx = 4;
            accel[gettingKicked] = 4352;
        } else if (spriteType[gettingKicked] == 7) {
            loadDx = 5;
            accel[gettingKicked] = 3328;
        } else if (spriteType[gettingKicked] == 10 || spriteType[gettingKicked] == 12) {
            loadDx = 3;
            accel[gettingKicked] = 3840;
        } else {
            loadDx = 3;
            accel[gettingKicked] = 3328;
        }
        if (state[gettingKicked] == 19) {
            velX[gettingKicked] = 0;
            state[gettingKicked] = 13;
        } else if (state[gettingKicked] == 20) {
            velX[gettingKicked] = 0;
            state[gettingKicked] = 21;
        } else if (state[gettingKicked] == 27) {
            velX[gettingKicked] = 0;
            state[gettingKicked] = 15;
        } else {
            velX[gettingKicked] = facingLeft[gettingKicked] ? loadDx : -loadDx;
        }
        // The frame base is 99 only for state 15, which is reached from 27; every other state uses
        // 111, so index 3 gives 102 or 114.
        initSprite(gettingKicked, (state[gettingKicked] == 15 ? 99 : 111) + index);
        if (state[gettingKicked] == 15) {
            if (spriteType[gettingKicked] == 13 && nextRandom(100) < 50) {
                // This quadruples the horizontal speed, so 3 becomes 12; it is only reached in
                // state 15.
                velX[gettingKicked] = velX[gettingKicked] << 2;
            } else if (spriteType[gettingKicked] == 10) {
                // Integer division truncates toward zero while the shift below floors: a vertical
                // gap of -20 gives -2 here but -3 for type 12.
                velY[gettingKicked] = (posY[0] - posY[gettingKicked]) / 10;
            } else if (spriteType[gettingKicked] == 12) {
                velY[gettingKicked] = (posY[0] - posY[gettingKicked]) >> 3;
            }
        }
        // State 19 ends as 14, 20 as 22 and 27 as 16 after this increment, and any other state
        // advances by one, so the remapping above must stay before it.
        state[gettingKicked] = state[gettingKicked] + 1;
    }

    private void startFalling(int gettingKicked, int intentionalLeap) {
        stateTimer[gettingKicked] = 10;
        velX[gettingKicked] = facingLeft[gettingKicked] ? 8 : -8;
        initSprite(gettingKicked, intentionalLeap);
        state[gettingKicked] = 26;
    }

    // Handles input for the player's current action state; runs again when a new action was started.
    private void updatePlayer() {
        boolean input;
        // The loop repeats when a new action was started, so that action is handled in the same
        // frame. A break skips movePlayer but still runs updateAllSprites.
        do {
            input = false;
            int modKey13 = 0;
            int hookKey13 = 0;
            if (state2[25] < 2) {
                if (state2[75] <= 0) {
                    state2[20] = 0;
                }
                if (!wasKeyTapped()) {
                    if (dirPressed[1]) {
                        hookKey13 = -3;
                    } else if (dirPressed[3]) {
                        hookKey13 = 3;
                    }
                    if (dirPressed[2]) {
                        modKey13 = 3;
                    } else {
                        // canScroll is cleared whenever direction 2 is not held.
                        canScroll = false;
                        if (dirPressed[0]) {
                            modKey13 = -3;
                        }
                    }
                    if (isActionPressed(keyMasks[0])) {
                        state2[81] = 72;
                        state2[82] = 8;
                        if (isActionPressed(keyMasks[3])) {
                            // When settings[6] is 3, each attack enters its own state (15, 16, 17
                            // or 18) instead of state 2.
                            if (settings[6] == 3) {
                                aggroTimer[0] = 12;
                                updateButton(12);
                                initSprite(state2[91], 426);
                                state[state2[91]] = 4;
                                state2[25] = 17;
                                // state2[101] is later copied to the thrown sprite's deathTimer:
                                // it is 0 here and 1 for the other direction.
                                state2[101] = 0;
                            } else {
                                state2[20] = 12;
                                state2[25] = 2;
                                aggroTimer[0] = 40;
                                updateButton(40);
                                initSprite(state2[91], 426);
                                state[state2[91]] = 4;
                                int spriteIdx = spawnSprite(75, 65, 24, 411, posX[0] + (facingLeft[0] ? 80 : -80), posY[0], 0);
                                angle[spriteIdx] = 1024;
                                facingLeft[spriteIdx] = !facingLeft[0];
                                deathTimer[spriteIdx] = 1;
                                actorSpeed[0] = 10;
                                notifyKey(14);
                            }
                            hookKey13 = 0;
                        } else if (isActionPressed(keyMasks[4])) {
                            if (settings[6] == 3) {
                                aggroTimer[0] = 12;
                                updateButton(12);
                                initSprite(state2[91], 426);
                                state[state2[91]] = 4;
                                state2[25] = 16;
                                state2[101] = 1;
                            } else {
                                state2[20] = 12;
                                state2[25] = 2;
                                aggroTimer[0] = 40;
                                updateButton(40);
                                initSprite(state2[91], 426);
                                state[state2[91]] = 4;
                                int spriteIdx = spawnSprite(75, 65, 24, 411, posX[0] + (facingLeft[0] ? 80 : -80), posY[0], 0);
                                facingLeft[spriteIdx] = !facingLeft[0];
                                angle[spriteIdx] = 1024;
                                actorSpeed[0] = 8;
                                notifyKey(14);
                            }
                            hookKey13 = 0;
                        } else if (modKey13 != 0 && ((!facingLeft[state2[91]] || modKey13 >= 0) && (facingLeft[state2[91]] || modKey13 <= 0))) {
                            state2[90] = 0;
                            updateButton(13);
                            if (settings[6] != 3) {
                                state2[20] = 13;
                                state2[25] = 2;
                                notifyKey(14);
                                actorY[0] = 19;
                            } else {
                                state2[25] = 18;
                            }
                            modKey13 = 0;
                        } else {
                            resetState(9);
                        }
                        input = true;
                    } else if (isActionPressed(keyMasks[1])) {
                        if (isActionPressed(keyMasks[4])) {
                            // -2 is ~1, so bit 1 of state2[65] is cleared and resetTurn picks
                            // button 0.
                            state2[65] = state2[65] & -2;
                            dodgeDone[0] = true;
                            // -33 clears bit 32 of sprite state2[91]'s flags.
                            spriteFlags[state2[91]] = spriteFlags[state2[91]] & -33;
                            state[state2[91]] = 1;
                            updateButton(0);
                            initSprite(state2[91], 423);
                            state2[25] = 0;
                            state2[97] = 16;
                            stateTimer[0] = 0;
                            break;
                        }
                        if (settings[6] != 3) {
                            state2[81] = 72;
                            state2[82] = 8;
                            state2[20] = 12;
                            aggroTimer[0] = 12;
                            updateButton(12);
                            initSprite(state2[91], 426);
                            state[state2[91]] = 4;
                            state2[25] = 2;
                            notifyKey(14);
                            actorY[0] = 19;
                        } else {
                            aggroTimer[0] = 12;
                            updateButton(12);
                            initSprite(state2[91], 426);
                            state[state2[91]] = 4;
                            state2[25] = 15;
                        }
                        input = true;
                    } else if (isKeyDown(keyMasks[2]) && hitPoints[0] > 6) {
                        updateButton(33);
                        state2[25] = 33;
                        // A stateTimer of 0 starts the move normally. It is -128 when
                        // checkProximityAlert(2) is true, unless settings[6] is 0 or 1 with
                        // action[0] at 4 or less.
                        if ((settings[6] == 0 || settings[6] == 1) && action[0] <= 4 || !checkProximityAlert(2)) {
                            stateTimer[0] = 0;
                        } else {
                            stateTimer[0] = -128;
                        }
                        notifyKey(31);
                        state2[142] = 12;
                        updateSpecialSprites(2);
                        actorY[0] = 19;
                        input = true;
                    } else if (actionIds[0] != 32) {
                        updateButton(32);
                    }
                    if (!isActionPressed(keyMasks[6]) && !isActionPressed(keyMasks[5])) {
                        state2[90] = 0;
                    } else if ((facingLeft[state2[91]] && modKey13 < 0) || (!facingLeft[state2[91]] && modKey13 > 0)) {
                        modKey13 = modKey13 << 1;
                        state2[90] = 0;
                    } else if (modKey13 != 0) {
                        state2[90] = state2[90] + 1;
                        // Otherwise, holding a direction key for more than 15 frames drops the
                        // movement and starts state 13.
                        if (state2[90] > 15) {
                            hookKey13 = 0;
                            modKey13 = 0;
                            initSprite(state2[91], 425);
                            state2[25] = 13;
                        }
                    }
                } else if (((keyStates[5] & keyMasks[6]) != 0 && facingLeft[0]) || ((keyStates[5] & keyMasks[5]) != 0 && !facingLeft[0])) {
                    if (facingLeft[0]) {
                        velX[0] = 12;
                    } else {
                        velX[0] = -12;
                    }
                    state2[25] = 8;
                    state2[20] = 7;
                    updateButton(34);
                    state2[81] = 72;
                    state2[82] = 8;
                    break;
                } else {
                    state2[25] = 13;
                    // Starting at 31 makes state 13 end through resetState(38) instead of
                    // returning to state 0.
                    state2[90] = 31;
                    initSprite(state2[91], 425);
                    break;
                }
            } else if (state2[25] <= 3) {
                if (isActionPressed(keyMasks[0]) && actionIds[0] == 9) {
                    state2[99]++;
                    // The third press during action 9 chains into the attack with state2[20] set
                    // to 11.
                    if (state2[99] >= 3) {
                        state2[20] = 11;
                        state2[75] = 0;
                        updateButton(11);
                        state2[25] = 2;
                        state2[19] = 12;
                        notifyKey(14);
                        actorY[0] = 19;
                    }
                }
                state2[75] = 0;
                if (health[0] < 0) {
                    if (state2[25] == 2) {
                        state2[25] = 0;
                        updateButton(32);
                    } else {
                        // When health[0] drops below zero in state 3, the attack stored in
                        // state2[21] restarts as state 2. In state 2 the player returns to state 0
                        // instead.
                        updateButton(state2[20] = state2[21]);
                        state2[25] = 2;
                        state2[19] = 7;
                        notifyKey(14);
                    }
                }
                if (state2[25] == 2) {
                    tryStartStage();
                }
                updateCombat();
            } else if (state2[25] == 14) {
                if (isActionPressed(keyMasks[0]) && actionIds[0] == 31) {
                    state2[99]++;
                    // After five presses during action 31, the shot switches to action 30 and
                    // spawnBullet restarts from the first table entry.
                    if (state2[99] >= 5) {
                        updateButton(30);
                        state2[100] = 0;
                    }
                }
                if (health[0] < 0) {
                    state2[25] = 0;
                    updateButton(32);
                } else if ((action[0] == 2 || action[0] == 6 || action[0] == 10) && health[0] == 0) {
                    notifyKey(15);
                    spawnBullet(false, actionIds[0] == 30 ? 500 : 450);
                }
            } else if (state2[25] == 15 || state2[25] == 16 || state2[25] == 17) {
                if (health[0] < 0) {
                    state2[25] = 0;
                    updateButton(32);
                } else if (action[0] == 4 && health[0] == 0) {
                    int frame;
                    if (state2[25] == 15) {
                        frame = 416;
                    } else {
                        frame = 419;
                    }
                    notifyKey(15);
                    int spriteIdx = spawnSprite(69, 65, 24, frame, posX[0] + (facingLeft[0] ? 40 : -40), posY[0], 0);
                    velX[spriteIdx] = facingLeft[0] ? 15 : -15;
                    accel[spriteIdx] = 1536;
                    angle[spriteIdx] = -16896;
                    bounceCount[spriteIdx] = state2[25] == 15 ? 500 : 600;
                    // The value is 0 for state 17 and 1 for state 16; state 15 uses whatever value
                    // is left from earlier.
                    deathTimer[spriteIdx] = state2[101];
                    if (state2[25] == 15) {
                        spriteWidths[spriteIdx] = 14;
                        facingLeft[spriteIdx] = facingLeft[0];
                    } else if (state2[25] == 16) {
                        spriteWidths[spriteIdx] = 16;
                        facingLeft[spriteIdx] = !facingLeft[0];
                    } else {
                        spriteWidths[spriteIdx] = 12;
                        facingLeft[spriteIdx] = !facingLeft[0];
                    }
                }
            } else if (state2[25] == 18) {
                if (health[0] < 0) {
                    state2[25] = 0;
                    updateButton(32);
                } else if (spriteIds[0] == 20 && health[0] == 0) {
                    notifyKey(15);
                    spawnBullet(true, 450);
                    state2[100] = 0;
                }
            } else if (state2[25] == 13) {
                if (spriteIds[state2[91]] == 2065 && health[state2[91]] == 0) {
                    facingLeft[0] = !facingLeft[0];
                } else if (health[state2[91]] < 0) {
                    if (state2[90] >= 31) {
                        resetState(38);
                        state2[90] = 0;
                    } else {
                        state2[25] = 0;
                    }
                }
            } else if (state2[25] == 8) {
                if (health[0] < 0) {
                    state2[25] = 0;
                    state2[20] = 0;
                    updateButton(32);
                } else {
                    // In the dash, the current velocity is passed to movePlayer instead of the key
                    // steps.
                    modKey13 = velX[0];
                    hookKey13 = velY[0];
                    if (actionIds[0] == 34) {
                        if (isActionPressed(keyMasks[1])) {
                            updateButton(35);
                            state2[82] = 16;
                            velX[0] = velX[0] > 0 ? 6 : -6;
                        } else if (isActionPressed(keyMasks[0])) {
                            updateButton(36);
                            state2[82] = 8;
                            velX[0] = velX[0] > 0 ? 6 : -6;
                        }
                    }
                }
            } else if (state2[25] == 33) {
                if (((settings[6] != 0 && settings[6] != 1) || action[0] > 4) && checkProximityAlert(2)) {
                    stateTimer[0] = -128;
                }
                // After a reset to -128, the timer counts up from -127.
                stateTimer[0]++;
                if (health[0] < 0) {
                    state2[25] = 0;
                    updateButton(32);
                    // -3 is ~2, so this clears bit 2 of state2[65].
                    state2[65] = state2[65] & -3;
                }
            } else if (state2[25] == 11) {
                stateTimer[0]++;
                if (health[0] < 0) {
                    state2[25] = 0;
                    updateButton(32);
                }
            }
            movePlayer(modKey13, hookKey13);
        } while (input);
        updateAllSprites();
    }
}
