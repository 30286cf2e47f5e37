import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static WOF midlet;
    public static int status;
    public static long startTime;
    public static int[] objectIds;
    public static int[] gameVars;
    public static boolean[] objectActive;
    public static int[] boxWidths;
    public static int[] boxHeights;
    public static int[] pushOffset;
    public static int[] objectAnim;
    public static int[] animTime;
    public static int[] animFrame;
    public static int[] frameCounts;
    public static int[] frameDelays;
    public static boolean[] objectDir;
    public static int[] animTimer;
    public static int[] targetX;
    public static int[] targetY;
    public static boolean paused;
    public static int[] objectType;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectHeight;
    public static int[] velX;
    public static int[] velY;
    public static int[] objectVSpeed;
    public static int[] absVelX;
    public static int[] absVelY;
    public static int[] objectLayers;
    public static int[] prevX;
    public static int[] stateTimer;
    public static int[] holdTimer;
    public static int[] spawnTimer;
    public static int[] hurtTimers;
    public static int[] moveTimer;
    public static int[] moveToggle;
    public static int[] objectHP;
    public static int[] objectScores;
    public static int[] objectTimers;
    public static int[] attackAnim;
    public static int[] linkedObject;
    public static boolean[] objectVisible;
    public static int[] objectMisc;
    public static int[] objectState;
    public static int[] objectMaxHP;
    public static int[] subType;
    public static int[] hitTimer;
    public static int[] objectFadeOut;
    public static int[] attackPower;
    public static int[] spawnQueue;
    public static boolean sndFlag;
    public static boolean deathFlag;
    public static short[] map2;
    public static short[][] spawn;
    public static int exitCode;
    public static int gameMode;
    public static short[] maxBossBaseY;
    public static short[] gravity;

    // Per-frame behaviour of enemy object i, driven by its state
    private void updateObject(int i) {
        // Each enemy type owns a block of 24 animation ids starting at type 2, so type 5 gives
        // baseAnim 72 and its state-0 return animation is 93 + 72 = 165.
        int baseAnim = (objectType[i] - 2) * 24;

        sndFlag = false;

        if (gameVars[40] == 1) {
            spawnTimer[i] = 0;
        }

        int abs = objectX[i] - objectX[0];
        int abs2 = objectY[i] - objectY[0];

        switch (objectState[i]) {
            case 0:
                {
                    animTimer[i] = 0;

                    if (objectType[i] != 14 && (objectX[i] < -32 || objectX[i] > 272) && objectState[i] != 33) {
                        initObject(i, 94 + baseAnim);
                        if (!doPhysics(i, 0, 0, map2)) {
                            // The enemy is pushed further off its side, 128 px left or 64 px
                            // right, and parked at y 192 until state 33 brings it back.
                            objectX[i] -= objectX[i] < -32 ? 128 : -64;
                            objectY[i] = 192;
                            objectState[i] = 33;
                            break;
                        }
                        objectState[i] = 28;
                        break;
                    }
                    objectDir[i] = abs < 0;
                    if (spawnTimer[i] == 0) {
                        if (moveTimer[i] <= 0) {
                            if (moveToggle[i] <= 0) {
                                moveToggle[i] = 1;
                                moveTimer[i] = random(8) + 8;
                                // gameVars[39] is incremented at the end of every call, so each
                                // enemy update picks the next of six (x, y) offset pairs in
                                // maxBossBaseY. For example, gameVars[39] = 7 selects entries 2
                                // and 3.
                                int targetIndex = gameVars[39] % 6 * 2;
                                // abs is the enemy's x minus the player's x. A positive difference
                                // means the enemy is short of its chosen offset and moves right.
                                // The speed from random(3) can be zero.
                                if (maxBossBaseY[targetIndex] - abs > 0) {
                                    velX[i] = absVelX[i] = random(3);
                                } else if (maxBossBaseY[targetIndex] - abs < 0) {
                                    velX[i] = -(absVelX[i] = random(3));
                                } else {
                                    velX[i] = random(5) - 2;
                                    if (velX[i] < 0) {
                                        absVelX[i] = -velX[i];
                                    } else {
                                        absVelX[i] = velX[i];
                                    }
                                }
                                // Near the edges at x 16 and x 224, the direction is reversed at
                                // speed 1. absVelX keeps the earlier magnitude.
                                if (velX[i] > 0 && objectX[i] > 224 || velX[i] < 0 && objectX[i] < 16) {
                                    velX[i] = velX[i] > 0 ? -1 : 1;
                                }
                                if (maxBossBaseY[targetIndex + 1] - abs2 > 0) {
                                    velY[i] = absVelY[i] = random(3);
                                } else if (maxBossBaseY[targetIndex + 1] - abs2 < 0) {
                                    velY[i] = -(absVelY[i] = random(3));
                                } else {
                                    velY[i] = random(5) - 1;
                                    if (velY[i] < 0) {
                                        absVelY[i] = -velY[i];
                                    } else {
                                        absVelY[i] = velY[i];
                                    }
                                }
                            } else {
                                // moveToggle alternates move and rest phases. Rests last longer
                                // when the enemy is 64 px or more above or below the player.
                                if (abs2 > -64 && abs2 < 64) {
                                    moveTimer[i] = random(16) + 8;
                                } else {
                                    moveTimer[i] = random(32) + 16;
                                }
                                moveToggle[i] = 0;
                                velX[i] = 0;
                                velY[i] = 0;
                            }

                            // The walk animation is used only when the combined speed is at least
                            // 3; slower movement keeps animation 94.
                            if (velX[i] == 0 && velY[i] == 0 || absVelX[i] + absVelY[i] < 3) {
                                initObject(i, 94 + baseAnim);
                            } else {
                                initObject(i, 95 + baseAnim);
                            }
                            // objectDir was just set from abs, so this facing test holds whenever
                            // the two x positions differ and fails only when they are equal. The
                            // chosen attack state comes from this type's spawn row, which must not
                            // be empty.
                            if (random(100) < 90 && (objectX[0] < objectX[i] && !objectDir[i]
                                    || objectX[0] >= objectX[i] && objectDir[i])) {
                                objectState[i] = spawn[objectType[i] - 2][random(spawn[objectType[i] - 2].length)];
                            } else if (gameVars[40] == 2) {
                                if (gameVars[42] == 0) {
                                    gameVars[40] = 0;
                                    spawnTimer[i] = 1;
                                } else {
                                    gameVars[42]--;
                                }
                            }
                        }
                        if (moveTimer[i] > 0) {
                            moveTimer[i]--;
                        }
                    } else {
                        if (objectAnim[i] == 93 + baseAnim) {
                            initObject(i, 94 + baseAnim);
                        }

                        // Spacing mode keeps 84 px of horizontal distance from the player. Inside
                        // 84 it backs away at 2, and beyond 84 it closes in at 1. Vertically it
                        // closes to within 4 px at speed 2.
                        if (abs >= 0) {
                            if (84 > abs) {
                                velX[i] = 2;
                            } else if (84 < abs) {
                                velX[i] = -1;
                            } else {
                                velX[i] = 0;
                            }
                        } else if (-84 < abs) {
                            velX[i] = -2;
                        } else if (-84 > abs) {
                            velX[i] = 1;
                        } else {
                            velX[i] = 0;
                        }
                        if (abs2 > 4) {
                            velY[i] = -2;
                        } else if (abs2 < -4) {
                            velY[i] = 2;
                        } else {
                            velY[i] = 0;
                        }
                    }

                    setIdleAnim(i, baseAnim);

                    doPhysics(i, velX[i], velY[i], map2);

                    int relX = objectX[i] - objectX[0];
                    int relY = objectY[i] - objectY[0];
                    if (objectDir[i]) {
                        relX = -relX;
                    }

                    // There are two attack triggers. The first is an 80% chance when the player is
                    // within 90 px across and 6 px vertically. The second applies in spacing mode:
                    // a 50% chance on frames where the low six bits of gameVars[7] are zero, which
                    // is one value in 64. doPhysics has already moved the enemy, so the facing
                    // test can fail here.
                    if (random(100) < 80 && (objectX[0] < objectX[i] && !objectDir[i] || objectX[0] >= objectX[i] && objectDir[i])
                            && -90 < relX && relX < 90
                            && -6 < relY && relY < 6
                            || spawnTimer[i] != 0 && (gameVars[7] & 0x3f) == 0 && random(100) < 50) {
                        if (objectType[i] != 14) {
                            objectState[i] = spawn[objectType[i] - 2][random(spawn[objectType[i] - 2].length)];
                        } else {
                            objectState[i] = 71;
                        }
                    }
                    // Type 10 replaces its rolled state 15 or 48 with the plain attack in state 4
                    // when the player is too close for those moves.
                    if (objectType[i] == 10 && (-110 < relX && relX < 110 && objectState[i] == 15
                            || (-95 < relX && relX < 95 || relY > 8 || relY < -8) && objectState[i] == 48)) {
                        objectState[i] = 4;
                    }
                    break;
                }
            case 1:
                if (objectHeight[i] < 0) {
                    if (stateTimer[i] > 0 && stateTimer[i] < 15) {
                        // Height is negative while above ground. Each frame removes height / (15 -
                        // stateTimer). Keeping stateTimer in 1..14 keeps the divisor non-zero. For
                        // example, at -1400 with stateTimer 10, the height becomes -1400 - (-1400
                        // / 5) = -1120. At 14 the divisor is 1, so the height drops to 0.
                        objectHeight[i] -= objectHeight[i] / (15 - stateTimer[i]);
                    }
                } else {
                    objectHeight[i] = 0;
                }
                recoverFromStun(i);
                activateItem(i);
                break;
            // This picks attack animation 96 or 97, clears the 0x100 flag and records which
            // animation is the attack, then runs state 2 in the same frame.
            case 4:
                initObject(i, 96 + random(2) + baseAnim);
                objectState[i] = 2;
                objectMisc[i] &= ~0x100;
                attackAnim[i] = objectAnim[i];
                // fall through
            case 2:
                // While the attack animation is still playing, its hit parameters are handed to
                // doProjectile through gameVars 50, 52 and 53 every frame. Types 11 and 12 pass 12
                // instead of 8. Once the animation ends, the enemy pauses for 3 frames in state 3.
                if (objectAnim[i] == attackAnim[i] && animTime[i] >= 0) {
                    gameVars[50] = abs2;
                    if (objectType[i] != 11 && objectType[i] != 12) {
                        gameVars[52] = 8;
                    } else {
                        gameVars[52] = 12;
                    }
                    gameVars[53] = attackPower[i];
                    doProjectile(i);
                } else if (objectType[i] == 13 && objectAnim[i] == 96 + baseAnim && (objectMisc[i] & 0x100) != 0) {
                    spawnEffect(32, i);
                    updateButton(14);
                    gameVars[25] = 32;
                    gameVars[24] = 0;
                    stateTimer[0] = 0;
                    pushOffset[0] += gravity[0];
                    animTimer[0] = 0;
                    velX[0] = objectDir[i] ? -6 : 6;
                    holdTimer[0] = 42;
                } else {
                    objectState[i] = 3;
                    stateTimer[i] = 3;
                }
                break;
            case 3:
                animTimer[i] = 0;
                // stateTimer must be at least 1 on entry. A 0 would be decremented past 0 and
                // never end the pause.
                if (--stateTimer[i] == 0) {
                    objectState[i] = 0;
                    initObject(i, 93 + baseAnim);
                }
                break;
            case 5:
                if (objectHeight[i] < 0) {
                    if (stateTimer[i] > 0 && stateTimer[i] < 15) {
                        objectHeight[i] -= objectHeight[i] / (15 - stateTimer[i]);
                    }
                } else {
                    objectHeight[i] = 0;
                }
                updateGrabbed(i);
                // Slot 0 is the player, so only enemy slots 1 to 32 are scanned, and every array
                // needs at least 33 entries.
                for (int other = 1; other < 33; other++) {
                    if (other != i && objectType[other] != 0 && objectState[other] != 5 && (objectMisc[other] & 1) != 0) {
                        engageTarget(other);
                        applyDamage(other, objectHP[other]);
                    }
                }
                if ((objectMisc[i] & 0x400) != 0) {
                    objectHeight[0] = 0;
                    pushOffset[0] = 0;
                    gameVars[84] = 0;
                    if ((gameVars[65] & 1) == 0) {
                        updateButton(21);
                    } else {
                        updateButton(29);
                    }
                    if (gameVars[91] > 0 && objectType[gameVars[91]] == 16 && objectState[gameVars[91]] == 2) {
                        objectState[gameVars[91]] = 1;
                        initObject(gameVars[91], 423);
                        gameVars[97] = 1024;
                    }
                    clearEffects();
                    exitCode = 0;
                    resetObjects();
                    gameVars[23] = 120;
                    resetGame(16 + gameVars[43], 38);
                }
                break;
            case 6:
                // The deathFlag latch makes this setup run once until deathFlag is cleared again.
                if (!deathFlag) {
                    deathFlag = true;
                    gameVars[60] = 90;
                    gameVars[47] = 0;
                    gameVars[106] = -1;
                    if (gameVars[43] != 5) {
                        gameVars[46] = 99;
                    } else {
                        gameVars[46] = 15;
                    }
                    if (gameVars[43] == 3 || gameVars[43] == 4) {
                        killTimeouts();
                        improveRNG();
                        resetGame(10 + gameVars[43], 38);
                    }
                    if (gameVars[43] == 0) {
                        objectDir[i] = false;
                        initObject(i, 93 + baseAnim);
                    }
                    if (gameVars[43] != 5) {
                        if (gameMode != 1 && gameVars[4] != 1) {
                            dispatchKey(6);
                        } else {
                            gameVars[143] = 6;
                        }
                    }
                }
                // While gameVars[43] is not 3 or 4, the enemy stays in state 6 as long as it is at
                // or right of x 260.
                if (objectX[i] >= 260 && gameVars[43] != 3 && gameVars[43] != 4) {
                    break;
                }
                objectState[i] = 0;
                spawnTimer[i] = 0;
                break;
            case 10:
                if (gameVars[25] != 10) {
                    objectMisc[i] &= ~0x60;
                    if (!doPhysics(i, 0, 0, map2)) {
                        // When physics rejects the current spot, the x position from before the
                        // move is restored.
                        objectX[i] = prevX[i];
                    }
                    if (objectHP[i] > 0) {
                        if (gameVars[25] == 20) {
                            updateKnocked(i, 93 + baseAnim);
                            break;
                        }
                        updateShooter(i, 93 + baseAnim);
                        break;
                    }
                    engageTarget(i);
                }
                break;
            case 11:
                if (animTime[0] == 0) {
                    addScore(100, true);
                    respawnSprite(i, 0, 16);
                }
                break;
            case 12:
                activateItem(i);
                updateRetreat(i);
                break;
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
                startSpecial(i, baseAnim);
                // fall through
            case 14:
            case 16:
            case 22:
                updateSpecial(i, baseAnim, abs2);
                break;
            case 17:
                if (animTime[i] < 0) {
                    objectMisc[i] &= ~0x60;
                    if (objectType[i] == 13 && random(100) >= 50) {
                        objectState[i] = 70;
                        initObject(i, 380);
                        updateButton(14);
                        objectX[0] = objectX[i];
                        objectHeight[0] = -24576;
                        break;
                    }
                    holdTimer[0] = 0;
                    objectState[i] = 18;
                    initObject(i, 104 + baseAnim);
                    objectFadeOut[i] = 20;
                    spawnEffect(14, i);
                }
                break;
            case 18:
                if (animTime[i] < 0) {
                    objectState[i] = 0;
                    initObject(i, 93 + baseAnim);
                }
                break;
            case 25:
                sendStandingReq(i, 101 + baseAnim);
                playSound(29);
                // fall through
            case 26:
                updateHurt(i, baseAnim, abs2);
                break;
            case 28:
            case 33:
                updateOffscreen(i);
                break;
            case 29:
                {
                    activateItem(i);
                    doPhysics(i, velX[i], 0, map2);
                    if (--stateTimer[i] == 0) {
                        initObject(i, 93 + baseAnim);
                        objectState[i] = 0;
                        velX[i] = 0;
                        velY[i] = 0;
                    }
                    break;
                }
            case 30:
                {
                    doPhysics(i, velX[i], 0, map2);
                    // Falling arc: the vertical speed grows by 512 each frame, and landing is
                    // detected once the height passes 0.
                    objectHeight[i] += objectVSpeed[i];
                    objectVSpeed[i] += 512;
                    if (objectHeight[i] > 0) {
                        velX[i] = 0;
                        velY[i] = 0;
                        objectHeight[i] = 0;
                        animTimer[i] = 0;
                        objectState[i] = 3;
                        stateTimer[i] = 2;
                        applyDamage(i, objectMaxHP[i]);
                        handleHurt(i, true, 3);
                        playSound(24);
                    }
                    break;
                }
            case 31:
                if (gameVars[25] != 35 && gameVars[25] != 38) {
                    objectState[i] = 34;
                    stateTimer[i] = 6;
                    objectMisc[i] &= ~0x60;
                }
                break;
            case 32:
                doRangedEnemy(i, baseAnim);
                break;
            case 34:
                stateTimer[i]--;
                if (stateTimer[i] < 0) {
                    objectState[i] = 0;
                    initObject(i, 93 + baseAnim);
                }
                break;
            case 35:
                {
                    doWigglerAI(i, abs, abs2);
                    setIdleAnim(i, baseAnim);
                    if (!doPhysics(i, 0, velY[i], map2)) {
                        // If the vertical step is blocked, the enemy tries a horizontal step at
                        // one and a half times absVelX (integer division, so 3 becomes 4). If that
                        // is also blocked, it drops back to state 0. The x movement after a
                        // successful vertical step uses velX instead.
                        if (!doPhysics(i, absVelX[i] * 3 / 2, 0, map2)) {
                            objectState[i] = 0;
                        }
                        break;
                    }
                    doPhysics(i, velX[i], 0, map2);
                    break;
                }
            case 37:
                updateThrow(i, baseAnim);
                break;
            case 38:
                // Only a move left past -96 ends this state. With a non-negative velX the enemy
                // stays here.
                objectX[i] += velX[i];
                if (objectX[i] < -96) {
                    objectY[i] = 192;
                    objectState[i] = 33;
                }
                break;
            case 48:
                objectHeight[i] = -8192;
                velX[i] = objectDir[i] ? 12 : -12;
                objectState[i] = 49;
                stateTimer[i] = 10;
                initObject(i, 98 + baseAnim);
                // fall through
            case 49:
                {
                    doPhysics(i, velX[i], 0, map2);
                    // The addition happens before the mask, so animTimer cycles 0, 1, 2, 3.
                    animTimer[i] = animTimer[i] + 1 & 3;
                    stateTimer[i]--;
                    if (stateTimer[i] <= 0) {
                        objectState[i] = 0;
                        objectHeight[i] = 0;
                        velX[i] = 0;
                        animTimer[i] = 0;
                        initObject(i, 93 + baseAnim);
                        break;
                    }
                    gameVars[50] = abs2;
                    gameVars[52] = 8;
                    gameVars[53] = attackPower[i];
                    doProjectile(i);
                    break;
                }
            case 50:
                startCombo(i, baseAnim);
                // fall through
            case 51:
                moveSprite(i, baseAnim, abs2);
                break;
            case 52:
                {
                    initObject(i, 103 + baseAnim);
                    int spawned = spawnEnemy(256, 65, 24, 413, objectX[i], objectY[i] + 1, 0);
                    // Heights are scaled by 256, so type 13 launches its spawn 10 px up.
                    objectHeight[spawned] = (objectType[i] != 13 ? 0 : -10) * 256;
                    objectDir[spawned] = objectDir[i];
                    // Advancing to state 53 makes the spawn happen only once per attack.
                    objectState[i]++;
                    holdTimer[i] = 16;
                }
                // fall through
            case 53:
                {
                    if (animTime[i] < 0) {
                        objectState[i] = 3;
                        stateTimer[i] = 3;
                        holdTimer[i] = 0;
                        break;
                    }
                    gameVars[49] = abs;
                    gameVars[50] = abs2;
                    gameVars[51] = objectType[i] == 13 ? 80 : 64;
                    gameVars[52] = 16;
                    gameVars[53] = 10;
                    objectFadeOut[i] = 20;
                    throwProjectile(i, true);
                    break;
                }
            case 64:
                objectVSpeed[i] = 4096;
                velX[i] = objectDir[i] ? 4 : -4;
                initObject(i, 278);
                objectState[i] = 65;
                // fall through
            case 65:
                {
                    doPhysics(i, velX[i], 0, map2);
                    // The upward launch loses 512 per frame. From 4096 it reaches the apex after 8
                    // frames at 512 × 36 = 18432 above ground and lands on frame 17.
                    objectHeight[i] -= objectVSpeed[i];
                    objectVSpeed[i] -= 512;
                    animTimer[i] = animTimer[i] + 1 & 3;
                    if (objectHeight[i] >= 0) {
                        objectState[i] = 0;
                        objectHeight[i] = 0;
                        velX[i] = 0;
                        animTimer[i] = 0;
                        initObject(i, 93 + baseAnim);
                        break;
                    }
                    // objectVSpeed only moves in steps of 512, so this window matches only the
                    // apex frame, where the speed is 0. The knockback then has a one-in-three
                    // chance.
                    if (objectVSpeed[i] > -256 && objectVSpeed[i] <= 256 && random(3) == 0) {
                        startKnockback(i);
                        objectFadeOut[i] = 20;
                    }
                    break;
                }
            case 67:
                {
                    // objectVSpeed is not changed in this state. It must already be negative on
                    // entry, or the object never returns to the ground.
                    objectHeight[i] -= objectVSpeed[i];
                    doPhysics(i, velX[i], 0, map2);
                    if (objectHeight[i] >= 0) {
                        objectState[i] = 0;
                        objectHeight[i] = 0;
                        velX[i] = 0;
                        initObject(i, 93 + baseAnim);
                        break;
                    }
                    gameVars[50] = abs2;
                    gameVars[52] = 8;
                    gameVars[53] = 14;
                    hitTimer[i] = 16;
                    doProjectile(i);
                    break;
                }
            case 68:
                if (objectX[i] < 180) {
                    objectState[i] = 0;
                    initObject(i, 93 + baseAnim);
                    break;
                }
                initObject(i, 284);
                objectState[i] = 69;
                // fall through
            case 69:
                if (animTime[i] < 0) {
                    objectHeight[i] = -4096;
                    startKnockback(i);
                    objectFadeOut[i] = 0;
                }
                break;
            case 70:
                if (animTime[i] < 0) {
                    // The player is placed 32 px ahead of the enemy on its facing side.
                    objectX[0] = objectX[i] + (objectDir[i] ? 32 : -32);
                    objectY[0] = objectY[i];
                    objectFadeOut[i] = 20;
                    spawnEffect(27, i);
                    initObject(i, 376);
                    objectState[i] = 18;
                }
                break;
            case 71:
                {
                    initObject(i, 404);
                    objectState[i]++;
                    // The spawned object and this enemy record each other in linkedObject, so the
                    // release on frame 2 can find the partner.
                    int spawned = spawnEnemy(64, 1, 32, 405, objectX[i] + (objectDir[i] ? -14 : 14), objectY[i] - 1, 0);
                    linkedObject[i] = spawned;
                    objectState[spawned] = 1;
                    objectHeight[spawned] = -16128;
                    velX[spawned] = objectDir[i] ? 6 : -6;
                    objectVSpeed[spawned] = -1536;
                    linkedObject[spawned] = i;
                }
                // fall through
            case 72:
                if (animTime[i] < 0) {
                    objectState[i] = 0;
                    initObject(i, 93 + baseAnim);
                    break;
                }
                // animTime 0 on frame 2 marks the first tick of that frame, so the release fires
                // once. A partner left in a blocked spot is flagged with 0x8000.
                if (animFrame[i] == 2 && animTime[i] == 0) {
                    objectState[linkedObject[i]] = 0;
                    if (!doPhysics(linkedObject[i], 0, 0, map2)) {
                        objectMisc[linkedObject[i]] |= 0x8000;
                    }
                }
                break;
            case 84:
                initObject(i, 355);
                objectState[i]++;
                // fall through
            case 85:
                if (animTime[i] < 0) {
                    objectState[i] = 0;
                    initObject(i, 93 + baseAnim);
                    break;
                }
                // The projectile spawns once, on the first tick of frame 2, 69 px ahead in the
                // facing direction.
                if (animFrame[i] == 2 && animTime[i] == 0) {
                    int spawned = spawnEnemy(67, 1, 32, 422, objectX[i] + (objectDir[i] ? 69 : -69), objectY[i], 0);
                    velX[spawned] = objectDir[i] ? 6 : -6;
                    objectHeight[spawned] = -8192;
                    objectDir[spawned] = objectDir[i];
                    subType[spawned] = 19;
                }
                break;
            default:
                break;
        }
        gameVars[39]++;
    }
}
