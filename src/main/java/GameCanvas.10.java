import javax.microedition.lcdui.Canvas;

/**
 * Game state lives in static parallel arrays indexed by entity slot. Slot 0 is the player, whose
 * position, height and health the enemy logic reads as its target.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static WOF midlet;
    public static int tick;
    public static long lastTime;
    public static int[] imageSet;
    public static int[] vars;
    public static boolean[] slotUsed;
    public static int[] frameId;
    public static int[] drawX;
    public static int[] drawY;
    public static int[] animation;
    public static int[] frameTimer;
    public static int[] frameIndex;
    public static int[] frameDelay;
    public static int[] frameTotal;
    public static boolean[] facingRight;
    public static int[] tumbleFrame;
    public static int[] shadowX;
    public static int[] shadowY;
    public static int[] layer;
    public static boolean paused;
    public static int[] type;
    public static int[] posX;
    public static int[] posY;
    public static int[] height;
    public static int[] range;
    public static int[] velX;
    public static int[] velY;
    public static int[] velZ;
    public static int[] speedX;
    public static int[] speedY;
    public static int[] spawnX;
    public static int[] homeX;
    public static int[] timer;
    public static int[] delay;
    public static int[] aiMode;
    public static int[] moveTimer;
    public static int[] movePhase;
    public static int[] health;
    public static int[] maxHealth;
    public static int[] comboCount;
    public static int[] savedAnimation;
    public static int[] hitTimer;
    public static boolean[] visible;
    public static int[] flags;
    public static int[] state;
    public static int[] subtype;
    public static int[] landingDamage;
    public static int[] hitEffect;
    public static int[] attackMode;
    public static int[] attackStrength;
    public static short[] mapData;
    public static boolean soundEnabled;
    public static int[] settings;
    public static boolean bossFight;
    public static short[] collisionMap;
    public static short[][] attackStates;
    public static short[] scoreValues;
    public static short[] rushThreshold;
    public static short[] approachOffsets;

    /**
     * Runs one frame of enemy logic, dispatched on state. Several setup cases change state and
     * fall through, so the follow-up case runs in the same frame. type must be at least 2, because
     * it indexes attackStates and rushThreshold at type - 2.
     */
    private void updateEnemy(int index) {
        // Offsets the shared enemy animation numbers per type. Type 2 uses 93 as is; type 3 turns
        // 93 into 117.
        int animBase = (type[index] - 2) * 24;
        int dx = posX[index] - posX[0];
        int dy = posY[index] - posY[0];
        // Counts non-type-2 enemies already facing right. The check below lets another one turn
        // right only while this count is under 1 in a boss fight, or under 2 otherwise.
        if (type[index] != 2 && facingRight[index]) {
            vars[86]++;
        }
        switch (state[index]) {
            case 0:
                // Acts only while on screen, with x from -32 to 239. Otherwise control drops to
                // the walk-in code after this block.
                if (posX[index] >= -32 && (posX[index] < 240 || state[index] == 33)) {
                    if (posX[index] > posX[0]) {
                        facingRight[index] = false;
                    } else if (type[index] == 2 || vars[86] < (bossFight ? 1 : 2)) {
                        facingRight[index] = true;
                        if (type[index] != 2) {
                            vars[86]++;
                        }
                    }
                    if (aiMode[index] == 0) {
                        if (moveTimer[index] <= 0) {
                            if (posX[index] < 240) {
                                if (movePhase[index] <= 0) {
                                    // pick a new spot around the player to walk towards
                                    movePhase[index] = 1;
                                    moveTimer[index] = random(8) + 8;
                                    // vars[39] advances once per enemy update, so enemies updated
                                    // in turn take different offset pairs. The index is always
                                    // even (0 to 10), so approachOffsets needs at least 12
                                    // entries, stored as x,y pairs.
                                    int offsetIndex = vars[39] % 6 * 2;
                                    int targetX = approachOffsets[offsetIndex];
                                    // A non-type-2 enemy that is left of the player but facing
                                    // left mirrors a left-side target to the right side.
                                    if (type[index] != 2 && !facingRight[index] && dx < 0 && targetX < 0) {
                                        targetX = -targetX;
                                    }
                                    // dx is the enemy minus the player. A target above dx lies to
                                    // the enemy's right. speedX keeps the magnitude, which later
                                    // picks the walk or run animation.
                                    if (targetX - dx > 0) {
                                        velX[index] = speedX[index] = random(3);
                                    } else if (targetX - dx < 0) {
                                        velX[index] = -(speedX[index] = random(3));
                                    } else {
                                        velX[index] = random(5) - 2;
                                        if (velX[index] < 0) {
                                            speedX[index] = -velX[index];
                                        } else {
                                            speedX[index] = velX[index];
                                        }
                                    }
                                    // Reverses direction near the screen edges, so the walk stays
                                    // roughly within x 16 to 224.
                                    if (velX[index] > 0 && posX[index] > 224 || velX[index] < 0 && posX[index] < 16) {
                                        velX[index] = -velX[index];
                                    }
                                    // A type 2 enemy right of the player, heading left toward a
                                    // left-side target, goes 2 faster for twice as long.
                                    if (type[index] == 2 && dx > 0 && approachOffsets[offsetIndex] < 0 && velX[index] < 0) {
                                        velX[index] = velX[index] - 2;
                                        moveTimer[index] <<= 1;
                                    } else if (type[index] != 2 && dx < 0 && !facingRight[index]) {
                                        velX[index] = 2 + random(2);
                                        moveTimer[index] <<= 1;
                                    }
                                    if (approachOffsets[offsetIndex + 1] - dy > 0) {
                                        velY[index] = speedY[index] = random(3);
                                    } else if (approachOffsets[offsetIndex + 1] - dy < 0) {
                                        velY[index] = -(speedY[index] = random(3));
                                    } else {
                                        velY[index] = random(5) - 1;
                                        if (velY[index] < 0) {
                                            speedY[index] = -velY[index];
                                        } else {
                                            speedY[index] = velY[index];
                                        }
                                    }
                                } else {
                                    // pause before the next move
                                    if (dy > -64 && dy < 64) {
                                        // vars[43] shortens the pause and can take it to zero or
                                        // below. The next frame then picks a new move at once.
                                        moveTimer[index] = random(16) + 8 - vars[43];
                                    } else {
                                        moveTimer[index] = random(32) + 16 - vars[43] * 2;
                                    }
                                    movePhase[index] = 0;
                                    velX[index] = 0;
                                    velY[index] = 0;
                                }
                            } else {
                                // Beyond x 239, the enemy walks straight back in at speed 4.
                                velX[index] = -4;
                                velY[index] = 0;
                            }
                            // Attacks only when facing the player: 80% of the time, or 10% for
                            // type 2. The attack state is picked at random from the type's
                            // attackStates row.
                            if (random(100) < (type[index] != 2 ? 80 : 10)
                                    && (posX[0] < posX[index] && !facingRight[index] || posX[0] >= posX[index] && facingRight[index])) {
                                state[index] = attackStates[type[index] - 2][random(attackStates[type[index] - 2].length)];
                            } else if (random(100) > rushThreshold[type[index] - 2]) {
                                state[index] = 35;
                                timer[index] = 120;
                                speedX[index] = posX[0] > posX[index] ? 4 : -4;
                            } else if (vars[40] == 2) {
                                if (vars[42] == 0) {
                                    vars[40] = 0;
                                    aiMode[index] = 1;
                                } else {
                                    vars[42]--;
                                }
                            }
                        }
                        // Counts down on every frame, including the frame the timer was set.
                        if (moveTimer[index] > 0) {
                            moveTimer[index]--;
                        }
                    } else {
                        if (animation[index] == 93 + animBase) {
                            setAnimation(index, 94 + animBase);
                        }
                        // keep a horizontal distance of 84 to the player
                        if (dx >= 0) {
                            // Right of the player, the enemy backs off at 2 when closer than 84
                            // and closes in at 1 when farther. The left side mirrors this.
                            if (84 > dx) {
                                velX[index] = 2;
                            } else if (84 < dx) {
                                velX[index] = -1;
                            } else {
                                velX[index] = 0;
                            }
                        } else if (-84 < dx) {
                            velX[index] = -2;
                        } else if (-84 > dx) {
                            velX[index] = 1;
                        } else {
                            velX[index] = 0;
                        }
                        // Lines up in depth to within 4 of the player.
                        if (dy > 4) {
                            velY[index] = -2;
                        } else if (dy < -4) {
                            velY[index] = 2;
                        } else {
                            velY[index] = 0;
                        }
                    }
                    // step away from overlapping entities
                    for (int other = 0; other < 33; other++) {
                        // The player is always checked. Other slots are checked only when flag bit
                        // 1 is set. The first overlap within 16 by 8 overrides the velocity and
                        // ends the loop.
                        if (other != index && type[other] != 0 && (other == 0 || (flags[other] & 1) != 0)) {
                            int gapX = posX[other] - posX[index];
                            int gapY = posY[other] - posY[index];
                            if (-16 < gapX && gapX < 16 && -8 < gapY && gapY < 8) {
                                if (gapX <= 0) {
                                    velX[index] = 2;
                                } else if (gapX > 0) {
                                    velX[index] = -2;
                                }
                                if (gapY <= 0) {
                                    velY[index] = 2;
                                    break;
                                }
                                if (gapY > 0) {
                                    velY[index] = -2;
                                }
                                break;
                            }
                        }
                    }
                    // Walk or run is chosen only when neither is already playing, so a running
                    // animation is not restarted. For example, speedX 1 plus speedY 1 gives 2,
                    // which is below 3, so the enemy walks.
                    if (velX[index] == 0 && velY[index] == 0) {
                        if (animation[index] != 93 + animBase) {
                            setAnimation(index, 93 + animBase);
                        }
                    } else if (animation[index] != 94 + animBase && animation[index] != 95 + animBase) {
                        if (speedX[index] + speedY[index] < 3) {
                            setAnimation(index, 94 + animBase);
                        } else {
                            setAnimation(index, 95 + animBase);
                        }
                    }
                    updateFacing(index, animBase);
                    // When blocked, the enemy bounces vertically and the shift quarters horizontal
                    // speed: 3 becomes 0, and -4 becomes -1.
                    if (!tryMove(index, velX[index], velY[index], collisionMap)) {
                        velY[index] = -velY[index];
                        velX[index] >>= 2;
                    }
                    // After mirroring, a positive distX means the player is in front.
                    int distX = posX[index] - posX[0];
                    int distY = posY[index] - posY[0];
                    if (facingRight[index]) {
                        distX = -distX;
                    }
                    if (random(100) < (type[index] != 2 ? 80 : 10) && (posX[0] < posX[index] && !facingRight[index] || posX[0] >= posX[index] && facingRight[index])
                            && -60 < distX && distX < 60 && -6 < distY && distY < 6) {
                        state[index] = attackStates[type[index] - 2][random(attackStates[type[index] - 2].length)];
                    }
                    if (type[index] == 6 && state[index] == 15 && distX < 70) {
                        state[index] = 4;
                        break;
                    }
                    // Only the first clause checks type 5. States 25 and 50 fall back to a plain
                    // attack within 70 or 100 for any type.
                    if (type[index] == 5 && state[index] == 75 && distX < 40 || state[index] == 25 && distX < 70 || state[index] == 50 && distX < 100) {
                        state[index] = 4;
                        break;
                    }
                    // A type 7 in state 20 falls back to a plain attack when the player is over 48
                    // ahead or more than 12 away in depth.
                    if (type[index] == 7 && state[index] == 20 && (distX > 48 || distY > 12 || distY < -12)) {
                        state[index] = 4;
                    }
                    break;
                }
                // off screen: walk back in
                setAnimation(index, 94 + animBase);
                // A zero move tests whether the current spot is blocked. If so, an enemy left of
                // -32 shifts 128 further left, any other moves 64 right, and it re-enters from y
                // 192.
                if (!tryMove(index, 0, 0, collisionMap)) {
                    posX[index] -= posX[index] < -32 ? 128 : -64;
                    posY[index] = 192;
                    state[index] = 33;
                    break;
                }
                state[index] = 28;
                break;
            case 1:
                if (height[index] < 0) {
                    // Negative height is above the ground. Each frame removes height / (15 -
                    // timer). For example, height -3000 at timer 12 loses 1000, and at timer 14 it
                    // reaches 0.
                    if (timer[index] > 0 && timer[index] < 15) {
                        height[index] -= height[index] / (15 - timer[index]);
                    }
                } else {
                    height[index] = 0;
                }
                updateHit(index);
                applyGravity(index);
                break;
            case 4:
            case 86:
                // Picks one of two attack animations. savedAnimation lets state 2 notice when the
                // animation changes.
                setAnimation(index, 96 + random(2) + animBase);
                state[index] = 2;
                savedAnimation[index] = animation[index];
            case 2:
                // While that animation still runs, the attack parameters go to performAttack
                // through vars[50] to vars[53]. After it, a 3-frame recovery follows.
                if (animation[index] == savedAnimation[index] && frameTimer[index] >= 0) {
                    vars[50] = dy;
                    vars[52] = 8;
                    vars[53] = attackStrength[index];
                    performAttack(index);
                } else {
                    state[index] = 3;
                    timer[index] = 3;
                }
                break;
            case 3:
                // Pre-decrement means timer must be at least 1 on entry to reach 0.
                if (--timer[index] == 0) {
                    state[index] = 0;
                }
                break;
            case 5:
                applyGravity(index);
                if (height[index] < 0) {
                    if (timer[index] > 0 && timer[index] < 15) {
                        height[index] -= height[index] / (15 - timer[index]);
                    }
                } else {
                    height[index] = 0;
                }
                updateDying(index);
                // The score for the subtype is added when the slot reads type 0 after updateDying.
                // In a boss fight, a boss still waiting in state 6 is then released.
                if (type[index] == 0) {
                    addScore(scoreValues[subtype[index]], true);
                    if (bossFight && state[vars[76]] == 6) {
                        state[vars[76]] = 0;
                        aiMode[vars[76]] = 0;
                    }
                }
                break;
            case 6:
                // Keeps waiting while at x 272 or beyond and -vars[14] is below vars[16]. In a
                // boss fight, it also waits only while the boss is still in state 6.
                if (posX[index] >= 272 && -vars[14] < vars[16] && (!bossFight || state[vars[76]] == 6)) {
                    break;
                }
                state[index] = 0;
                aiMode[index] = 0;
                break;
            case 10:
                // Held while vars[25] is 10. On release, the enemy returns to homeX if its spot is
                // blocked, then is thrown or dropped, or dies at 0 health.
                if (vars[25] != 10) {
                    flags[index] &= ~0x60;
                    if (!tryMove(index, 0, 0, collisionMap)) {
                        posX[index] = homeX[index];
                    }
                    if (health[index] > 0) {
                        if (vars[25] == 20) {
                            releaseThrow(index, 93 + animBase);
                            break;
                        }
                        releaseHold(index, 93 + animBase);
                        break;
                    }
                    startDying(index);
                }
                break;
            case 11:
                // This checks the player's frame timer, not the enemy's.
                if (frameTimer[0] == 0) {
                    addScore(100, true);
                    dropItem(index, 0, 16);
                }
                break;
            case 12:
                applyGravity(index);
                updateKnockdown(index);
                break;
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
            case 27:
                beginSpecialMove(index, animBase);
            case 14:
            case 16:
            case 22:
                updateSpecialMove(index, animBase, dy);
                break;
            case 17:
                if (type[index] == 2) {
                    if (vars[25] == 12 && frameTimer[index] >= 0) {
                        // Damage lands only on the first tick of frame 521. The spark is jittered
                        // by up to 4 around the player's upper body.
                        if (frameId[index] == 521 && frameTimer[index] == 0) {
                            playSound(16);
                            hurtPlayer(7);
                            if (health[0] <= 0) {
                                knockBackPlayer(posX[0] > posX[index] ? 4 : -4);
                            }
                            spawnEffect(posX[0] + (random(8) - 4), posY[0] - 40 + (random(8) - 4));
                        }
                        break;
                    }
                    state[index] = 0;
                    delay[index] = 3;
                    setAnimation(index, 93 + animBase);
                    flags[index] &= ~0x60;
                    height[index] = 0;
                    // The player state is reset only once the grab animation has ended.
                    if (frameTimer[index] < 0) {
                        vars[25] = 0;
                        changePlayerState(2);
                    }
                    break;
                }
                if (type[index] == 6) {
                    if (frameTimer[index] >= 0 && vars[25] == 12) {
                        if (frameIndex[index] == 2 && frameTimer[index] == 0) {
                            applyHit(index, 0, posX[index] - posX[0], 0);
                            // Lifts the player on frame index 2, then throws on frame index 4.
                            height[0] = -18432;
                            changePlayerState(14);
                            break;
                        }
                        if (frameIndex[index] == 4 && frameTimer[index] == 0) {
                            applyHit(index, 0, -86, 0);
                            attackMode[index] = 20;
                            startGrab(20, index);
                        }
                        break;
                    }
                    flags[index] &= ~0x60;
                    state[index] = 0;
                    setAnimation(index, 93 + animBase);
                }
                break;
            case 18:
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setAnimation(index, 93 + animBase);
                }
                break;
            case 23:
                if (-48 < dx && dx < 48 && -32 < dy && dy < 32 || posX[index] < 0 || -vars[14] >= vars[16]) {
                    state[index] = 0;
                }
                break;
            case 24:
                setAnimation(index, 103 + animBase);
                state[index] = 2;
                savedAnimation[index] = animation[index];
                attackMode[index] = 3;
                break;
            case 25:
                holdAnimation(index, 101 + animBase);
            case 26:
                updateDash(index, animBase, dy);
                break;
            case 28:
            case 33:
                walkIn(index);
                break;
            case 29:
                {
                    applyGravity(index);
                    tryMove(index, velX[index], 0, collisionMap);
                    if (--timer[index] == 0) {
                        setAnimation(index, 93 + animBase);
                        state[index] = 0;
                        velX[index] = 0;
                        velY[index] = 0;
                        flags[index] &= ~0x2000;
                    }
                    break;
                }
            case 30:
                {
                    // airborne until landing
                    tryMove(index, velX[index], 0, collisionMap);
                    // velZ grows by 512 each frame. Landing is detected when height passes 0, then
                    // the stored landing damage is applied.
                    height[index] += velZ[index];
                    velZ[index] += 512;
                    if (height[index] > 0) {
                        velX[index] = 0;
                        velY[index] = 0;
                        height[index] = 0;
                        tumbleFrame[index] = 0;
                        state[index] = 3;
                        timer[index] = 2;
                        takeDamage(index, landingDamage[index]);
                        knockDown(index, true, 3);
                        playSound(24);
                    }
                    break;
                }
            case 31:
                if (vars[25] != 35 && vars[25] != 38) {
                    state[index] = 34;
                    timer[index] = 6;
                    flags[index] &= ~0x60;
                }
                break;
            case 32:
                updateJumpAttack(index, animBase);
                break;
            case 34:
                timer[index]--;
                if (timer[index] < 0) {
                    state[index] = 0;
                    setAnimation(index, 93 + animBase);
                }
                break;
            case 35:
                {
                    steerCharge(index, dx, dy);
                    updateFacing(index, animBase);
                    if (!tryMove(index, 0, velY[index], collisionMap)) {
                        // When vertical movement is blocked, it tries half again the horizontal
                        // speed (4 becomes 6), and stops charging if that is blocked too.
                        if (!tryMove(index, speedX[index] * 3 / 2, 0, collisionMap)) {
                            state[index] = 0;
                        }
                        break;
                    }
                    tryMove(index, velX[index], 0, collisionMap);
                    break;
                }
            case 36:
                holdAnimation(index, 100 + animBase);
                break;
            case 37:
                updateGuard(index, animBase);
                break;
            case 38:
                posX[index] += velX[index];
                // Fled past x -96: re-enters from y 192 through the walk-in state.
                if (posX[index] < -96) {
                    posY[index] = 192;
                    state[index] = 33;
                }
                break;
            case 50:
                startBossAttack(index, animBase);
            case 51:
                updateBossAttack(index, animBase, dy);
                break;
            case 73:
                setAnimation(index, 164);
                state[index]++;
            case 74:
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setAnimation(index, 93 + animBase);
                    break;
                }
                // Spawns exactly once, on the first tick of frame 540, 69 in front of the enemy.
                if (frameId[index] == 540 && frameTimer[index] == 0) {
                    int projectile = spawnEntity(65, 1, 32, 415, posX[index] + (facingRight[index] ? 69 : -69), posY[index], 0);
                    height[projectile] = -12032;
                    velX[projectile] = facingRight[index] ? 6 : -6;
                    velZ[projectile] = 0;
                    range[projectile] = 64;
                    hitEffect[projectile] = 20;
                    facingRight[projectile] = facingRight[index];
                }
                break;
            case 75:
                setAnimation(index, 188);
                state[index]++;
            case 76:
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setAnimation(index, 93 + animBase);
                    break;
                }
                if (frameId[index] == 549 && frameTimer[index] == 0) {
                    int projectile = spawnEntity(66, 1, 32, 421, posX[index] + (facingRight[index] ? 61 : -61), posY[index], 0);
                    height[projectile] = -12032;
                    // Speed scales with distance: dx -160 >> 5 gives -5. It is then forced to at
                    // least 4 in the facing direction.
                    velX[projectile] = dx >> 5;
                    if (facingRight[index] && velX[projectile] < 4) {
                        velX[projectile] = 4;
                    } else if (!facingRight[index] && velX[projectile] > -4) {
                        velX[projectile] = -4;
                    }
                    velZ[projectile] = -1024;
                    range[projectile] = 192;
                    facingRight[projectile] = facingRight[index];
                }
                break;
            case 77:
                setAnimation(index, 187);
                state[index]++;
            case 78:
                if (frameId[index] == 554 && frameTimer[index] == 0) {
                    int projectile = spawnEntity(64, 1, 32, 405, posX[index] + (facingRight[index] ? 61 : -61), posY[index], 0);
                    height[projectile] = -12032;
                    // dx -256 gives 4. The break skips the end check only on the spawn frame.
                    velX[projectile] = -(dx >> 6);
                    if (facingRight[index] && velX[projectile] < 4) {
                        velX[projectile] = 4;
                    } else if (!facingRight[index] && velX[projectile] > -4) {
                        velX[projectile] = -4;
                    }
                    velZ[projectile] = -1024;
                    break;
                }
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setAnimation(index, 93 + animBase);
                }
                break;
            case 79:
                height[index] = -3072;
                velX[index] = facingRight[index] ? 8 : -8;
                state[index] = 80;
                timer[index] = 10;
                setAnimation(index, 230);
            case 80:
                {
                    tryMove(index, velX[index], 0, collisionMap);
                    // Cycles the tumble frame 0, 1, 2, 3 as (value + 1) & 3.
                    tumbleFrame[index] = tumbleFrame[index] + 1 & 3;
                    timer[index]--;
                    if (timer[index] <= 0) {
                        height[index] = 0;
                        velX[index] = 0;
                        tumbleFrame[index] = 0;
                        // After landing, half the time the enemy goes idle. Otherwise state 86
                        // starts an attack next frame.
                        if (random(100) < 50) {
                            state[index] = 0;
                            setAnimation(index, 93 + animBase);
                            break;
                        }
                        state[index] = 86;
                    }
                    break;
                }
            case 81:
                setAnimation(index, 260);
                state[index]++;
            case 82:
                if (frameTimer[index] < 0) {
                    state[index] = 0;
                    setAnimation(index, 93 + animBase);
                    break;
                }
                // Fires twice, on the first ticks of frame indices 2 and 4.
                if (frameIndex[index] == 2 && frameTimer[index] == 0 || frameIndex[index] == 4 && frameTimer[index] == 0) {
                    int projectile = spawnEntity(67, 1, 32, 422, posX[index] + (facingRight[index] ? 20 : -20), posY[index], 0);
                    velX[projectile] = facingRight[index] ? 6 : -6;
                    height[projectile] = -8192;
                    facingRight[projectile] = facingRight[index];
                    hitEffect[projectile] = 19;
                }
                break;
            case 83:
                setAnimation(index, 259);
                velX[index] = 0;
                state[index] = 16;
                break;
            default:
                break;
        }
        // Reached on every call, since every break only leaves the switch.
        vars[39]++;
    }

    // shows the health bar of the entity that was hit last
    private static void setHudTarget(int index) {
        // The current target stays only while its shown health is 0 and vars[84] is at least 28. A
        // target of type 9 or above always replaces one below 9.
        if (vars[30] < 0 || vars[30] > 0 || vars[84] < 28 || type[index] >= 9 && type[vars[34]] < 9) {
            vars[34] = index;
            vars[30] = health[index];
            vars[31] = maxHealth[index];
            vars[84] = 30;
            // Stored as type - 2, the same offset used for animBase.
            vars[32] = type[index] - 2;
            vars[33] = subtype[index];
        }
    }

    // heals the player by a percentage; at full health the bonus is scored instead
    private static void healPlayer(int percent, int bonusScore) {
        // Only exactly 100 counts as full. Otherwise the gain is percent, capped at 100. For
        // example, 90 plus 25 becomes 100.
        if (health[0] == 100) {
            addScore(bonusScore, true);
            return;
        }
        health[0] += 100 * percent / 100;
        if (health[0] > 100) {
            health[0] = 100;
        }
    }

    private static void addScore(int points, boolean applyModifiers) {
        if (applyModifiers) {
            // Setting 0 scales points to 4/5, setting 2 to 6/5, and any other value leaves them as
            // they are.
            if (settings[5] == 0) {
                points = points * 4 / 5;
            } else if (settings[5] == 2) {
                points = points * 6 / 5;
            }
            // Adds a fifth when vars[65] bit 0 is set and the slot in vars[91] has flag 0x1000.
            if ((vars[65] & 1) != 0 && (flags[vars[91]] & 0x1000) != 0) {
                points += points / 5;
            }
        }
        // Only whole tens count, and the total is capped at 9,999,999. For example, 100 at setting
        // 2 with the bonus gives 120, then 144, which adds 140. Fewer than 10 points add nothing.
        int tens = points / 10;
        vars[67] += tens * 10;
        if (vars[67] > 9999999) {
            vars[67] = 9999999;
        }
        updateScoreDisplay();
    }
}
