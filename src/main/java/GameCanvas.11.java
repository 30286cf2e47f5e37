import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static WOF midlet;

    public static int animFrame = 0;

    public static int gameMode;

    public static String[] messages = {"", ""};

    public static long lastTick;

    public static int[] keyStates;

    public static int[] keyMasks;

    public static int[] counters;

    public static int[] state2;

    public static boolean running;

    public static boolean levelReady;

    public static boolean[] dirPressed;

    public static int[] spriteIds;

    public static int[] frameIds;

    public static int[] frameOffset;

    public static int[] actionIds;

    public static int[] animIds;

    public static boolean[] spriteActive;

    public static boolean[] onGround;

    public static boolean[] facingLeft;

    public static int[] frameIndex;

    public static int[] entityAlt;

    public static int[] entityLayer;

    public static int[] spriteType;

    public static int[] posX;

    public static int[] posY;

    public static int[] angle;

    public static int[] accelX;

    public static int[] velX;

    public static int[] velY;

    public static int[] accel;

    public static int[] dirX;

    public static int[] animFrom;

    public static int[] animCount;

    public static int[] homeX;

    public static int[] stateTimer;

    public static int[] cooldown;

    public static int[] cellTimer;

    public static int[] cellCount;

    public static int[] cellOwner;

    public static int[] hitPoints;

    public static int[] ammo;

    public static int[] bounceCount;

    public static int[] queuedAction;

    public static int[] auxData;

    public static boolean[] dodgeDone;

    public static int[] spriteFlags;

    public static int[] state;

    public static int[] stateArg;

    public static int[] spawnParam;

    public static int[] attackSound;

    public static int[] attackPower;

    public static int[] speed;

    public static boolean[] hitFlags;

    public static int[] entityFlags;

    public static short[] tileData;

    public static short[] tileFlags;

    public static boolean canScroll;

    public static boolean soundEnabled;

    public static boolean inMenu;

    public static int[] settings;

    public static short[] attributes;

    public static boolean bonusCollected;

    public static boolean dialogOpen;

    public static short[] collisionMap;

    public static short[] menuX;

    public static short[] menuY;

    public static Image[] images;

    public static Image logoImage;

    public static short[][] spawnTable;

    public static int currentPlayerLevel;

    public static int[] bonusA;

    public static int[] scoreThresholds;

    public static int[] levelPrices;

    public static short[] menuPosData;

    public static short[] offsetTable;

    public static short[][] dialogIds;

    public static byte[][][] groupSlots;

    // Applies the effect of an item or command code (32..53).
    private void handleCommand(int cmd) {
        // Maps command codes 32..53 onto 64..85 (for example 43 becomes 75) before any early
        // return, so every command records this value.
        this.state2[33] = cmd - 32 + 64;
        this.state2[84] = 30;
        this.state2[30] = -1;
        this.state2[31] = -1;
        this.state2[32] = -1;
        if (cmd == 32 || cmd == 53) {
            // While bit 0 of state2[65] is set, commands 32 and 53 do nothing beyond the
            // bookkeeping above.
            if ((this.state2[65] & 1) != 0)
                return;
            // Slots 745..749 and their group entries are cleared and collected before the reload,
            // so the old and new data never take up memory together.
            for (int i = 0; i < 5; i++) {
                images[745 + i] = null;
                groupSlots[6][i] = null;
            }
            System.gc();
            loadResourceChunks(dialogIds[6], groupSlots[6]);
            if (cmd == 32) {
                currentPlayerLevel = 0;
            } else {
                currentPlayerLevel = 1;
            }
            // The new sprite's slot index is kept in state2[91]; the lines after it all index
            // through that value, so this assignment must come first.
            this.state2[91] = spawnSprite(16, 65, 24, 427, -64, 157, 0);
            angle[this.state2[91]] = 0;
            state[this.state2[91]] = 3;
            this.state2[98] = 0;
            if (cmd == 53) {
                spriteFlags[this.state2[91]] |= 0x1000;
                spawnParam[this.state2[91]] = 0;
                entityAlt[this.state2[91]] = 1;
            } else {
                entityAlt[this.state2[91]] = 0;
            }
            facingLeft[this.state2[91]] = false;
            return;
        }
        if (cmd == 33) {
            addScore(10000, true);
            return;
        }
        if (cmd == 42) {
            addScore(15000, true);
            return;
        }
        if (cmd == 34) {
            addScore(10000, true);
            return;
        }
        if (cmd == 35) {
            addScore(5000, true);
            return;
        }
        if (cmd == 40) {
            addProgress(90, 30000);
            return;
        }
        if (cmd == 37) {
            addProgress(15, 300);
            return;
        }
        if (cmd == 36) {
            addProgress(50, 8000);
            return;
        }
        if (cmd == 38) {
            addProgress(20, 500);
            return;
        }
        if (cmd == 39) {
            addProgress(30, 800);
            return;
        }
        if (cmd == 41) {
            if (this.state2[43] == 0) {
                spawnSprite(70, 65, 24, 414, posX[0], posY[0], 0);
                return;
            }
            if (this.state2[43] == 1) {
                spawnSprite(71, 65, 24, 414, posX[0], posY[0], 0);
                return;
            }
            return;
        }
        if (cmd == 51) {
            this.state2[27] = 450;
            return;
        }
        if (cmd == 52) {
            this.state2[28] = 450;
            return;
        }
        if ((this.state2[65] & 1) != 0)
            return;
        // Groups 7 to 11 are all freed before one of them is loaded, so at most one of these
        // groups is held in memory at a time. Command 45 frees them and loads none.
        for (int i = 7; i <= 11; i++) {
            for (int j = 0; j < dialogIds[i].length; j++) {
                images[dialogIds[i][j]] = null;
                groupSlots[i][j] = null;
            }
        }
        System.gc();
        int groupIdx = 0;
        if (cmd == 43) {
            groupIdx = 5;
            loadResourceChunks(dialogIds[7], groupSlots[7]);
        } else if (cmd == 44) {
            groupIdx = 4;
            loadResourceChunks(dialogIds[8], groupSlots[8]);
        } else if (cmd == 45) {
            groupIdx = 2;
        } else if (cmd == 46) {
            groupIdx = 3;
            loadResourceChunks(dialogIds[9], groupSlots[9]);
        } else if (cmd == 50) {
            groupIdx = 7;
            loadResourceChunks(dialogIds[10], groupSlots[10]);
        } else if (cmd == 47 || cmd == 49) {
            groupIdx = 6;
            loadResourceChunks(dialogIds[10], groupSlots[10]);
        } else if (cmd == 48) {
            groupIdx = 1;
            loadResourceChunks(dialogIds[11], groupSlots[11]);
        }
        // Codes with no branch above leave groupIdx at 0. For them the freeing above is the only
        // effect.
        if (groupIdx != 0) {
            // A group that is already active is replaced. The boss tied to the previous command is
            // spawned first, and only then are the new group, bonus and command recorded.
            if (this.state2[63] != 0)
                spawnBoss(this.state2[64], posX[0], posY[0]);
            this.state2[63] = groupIdx;
            this.state2[105] = bonusA[groupIdx];
            this.state2[64] = cmd;
        }
    }

    private void respawnSprite(int id, int timer, int amount) {
        stateTimer[id] = timer;
        cooldown[id] = -1;
        tryMoveSprite(id, facingLeft[id] ? -12 : 12, 0, collisionMap);
        applyDamage2(id, amount);
        setFocusTarget(id);
        frameIndex[id] = 0;
        // Action id is 108 + (type - 2) * 24. For example, type 3 gives 132.
        initSprite(id, 108 + (spriteType[id] - 2) * 24);
        frameOffset[id] += offsetTable[0];
        // The timer passed in is in effect only for the calls above. It is cleared here before the
        // state is chosen.
        stateTimer[id] = 0;
        // Clears flag bits 0x20 and 0x40 and keeps all the others.
        spriteFlags[id] &= 0xFFFFFF9F;
        if (hitPoints[id] <= 0) {
            state[id] = 5;
            dropItem(id);
        } else {
            state[id] = 1;
        }
    }

    private boolean checkProximityAlert(int range) {
        for (int i = 1; i < 33; i++) {
            // Slots 1..32 only. The hit needs the player above 6 hit points, so the 6-point cost
            // below cannot bring them to zero or less.
            if (spriteType[i] != 0 && state[i] != 5 && state[i] != 1 && (spriteFlags[i] & 0x1) != 0 && hitPoints[0] > 6) {
                int dx = posX[i] - posX[0];
                int dy = posY[i] - posY[0];
                // Box half-width is 64*range and half-height is 32*range. With range 2 that is 128
                // by 64 around the player.
                if (-64 * range < dx && dx < 64 * range && -32 * range < dy && dy < 32 * range) {
                    // Bit 0x2 of state2[65] makes the 6-point cost and the music change happen
                    // only once. Later hits still score and deal damage.
                    if ((this.state2[65] & 0x2) == 0) {
                        this.state2[65] |= 0x2;
                        hitPoints[0] -= 6;
                        playLevelMusic();
                    }
                    addScore(500, true);
                    applyDamage(i, 8);
                    handleHurt(i, true, 16);
                }
            } else {
                updateNearbyAttack(i, 64 * range);
            }
        }
        // Always returns false, whatever was hit.
        return false;
    }

    private void updateSpecialSprites(int range) {
        // The ranges read by checkWakeUp and updateStompAttack are set here: 64*range horizontally
        // and 32 vertically.
        this.state2[81] = 64 * range;
        this.state2[82] = 32;
        for (int i = 33; i < 65; i++) {
            // Slots 33..64, types 24..31, except type 28.
            if (24 <= spriteType[i] && spriteType[i] < 32 && spriteType[i] != 28)
                if (spriteType[i] == 30 && spriteActive[i] && state[i] != 8) {
                    updateStompAttack(i, posX[i] - posX[0], posY[i] - posY[0]);
                } else {
                    checkWakeUp(i, posX[i] - posX[0], posY[i] - posY[0]);
                }
        }
    }

    private void startDying(int id) {
        if (spriteType[id] == 26) {
            notifyKey(26);
        } else {
            notifyKey(25);
        }
        state[id] = 8;
        accel[id] = -2048;
        // The dying sprite drifts opposite to the player's facing.
        velX[id] = facingLeft[0] ? 1 : -1;
        angle[id] = 0;
        int drop = bounceCount[id];
        // Drop 32 depends on the world. If a type-16 sprite exists in slots 65..88, it becomes 33.
        // Otherwise it becomes 53 if bit 0 of settings[7] is set, and stays 32 if not.
        if (drop == 32) {
            int j;
            for (j = 65; j < 89 && spriteType[j] != 16; j++);
            if (j != 89) {
                drop = 33;
            } else if ((settings[7] & 0x1) != 0) {
                drop = 53;
            }
        }
        if (drop != 0)
            spawnDrop(drop, posX[id], posY[id]);
    }

    private static boolean wasKeyTapped() {
        // Double-tap check on key masks 5 and 6. The first press opens a 5-call window and
        // remembers which key was pressed. A second press of the same key inside the window
        // returns true.
        if ((keyStates[5] & keyMasks[6] | keyStates[5] & keyMasks[5]) != 0 && keyStates[0] == 0 && state2[79] > -3) {
            if (state2[79] <= 0) {
                state2[79] = 5;
                state2[80] = keyStates[5] & keyMasks[6] | keyStates[5] & keyMasks[5];
            } else if ((state2[80] & keyStates[5]) != 0) {
                state2[79] = 0;
                return true;
            }
        }
        // The counter runs down on every call. Holding the keys lets it fall to -3 or below, which
        // blocks new taps until the keys are released and it is reset to 0.
        state2[79]--;
        if ((keyStates[0] & keyMasks[6] | keyStates[0] & keyMasks[5]) == 0 && state2[79] < 0)
            state2[79] = 0;
        return false;
    }

    private void updateAttack(int id, int range) {
        if (spriteType[id] == 64 && state[id] == 0 && angle[id] < 0 && isNearTarget(0, id, range)) {
            spawnEffectAt(posX[id], posY[id] + (angle[id] >> 8));
            cooldown[id] = 5;
            if ((spriteFlags[id] & 0x8000) == 0)
                velX[id] = (posX[0] > posX[id]) ? -3 : 3;
        } else if ((spriteType[id] == 65 || spriteType[id] == 66) && state[id] == 0 && isNearTarget(0, id, range)) {
            releaseProjectile(id);
        }
    }

    private void updateNearbyAttack(int id, int range) {
        int dx = posX[id] - posX[0];
        int dy = posY[id] - posY[0];
        // Same checks as updateAttack, but here the target is a box with half-height range/2
        // around the player. Type 64 also needs cooldown 0.
        if (-range < dx && dx < range && -(range >> 1) < dy && dy < range >> 1)
            if (spriteType[id] == 64 && state[id] == 0 && cooldown[id] == 0 && angle[id] < 0) {
                spawnEffectAt(posX[id], posY[id] + (angle[id] >> 8));
                cooldown[id] = 5;
                if ((spriteFlags[id] & 0x8000) == 0)
                    velX[id] = (posX[0] > posX[id]) ? -3 : 3;
            } else if ((spriteType[id] == 65 || spriteType[id] == 66) && state[id] == 0) {
                releaseProjectile(id);
            }
    }

    private void updateAllSprites() {
        if (this.state2[20] >= 7)
            for (int i = 1; i < 65; i++) {
                if (spriteType[i] == 0 || (spriteFlags[i] & 0x1) == 0 || cooldown[i] != 0) {
                    updateAttack(i, 12);
                } else {
                    int dx = posX[i] - posX[0];
                    int dy = posY[i] - posY[0];
                    // Above slot 33 the vertical distance is halved, which doubles the vertical
                    // reach.
                    if (i > 33)
                        dy >>= 1;
                    if (spriteType[i] == 30 && spriteActive[i] && state[i] != 8) {
                        updateStompAttack(i, dx, dy);
                    } else if (24 <= spriteType[i] && spriteType[i] < 32) {
                        checkWakeUp(i, dx, dy);
                    } else if (-this.state2[82] < dy && dy < this.state2[82]) {
                        if (overlaps(0, i)) {
                            this.state2[75] = 5;
                            queuedAction[i] = 0;
                            spriteFlags[i] = spriteFlags[i] & 0xFFFFF7FF;
                            // State 20 is the one triggerBossAttack sets. In that state the
                            // target's ammo is cleared before the action starts.
                            if (this.state2[25] == 20)
                                ammo[i] = 0;
                            beginAction(i, false, attackPower[0], true);
                            setFocusTarget(i);
                            notifyKey(attackSound[0]);
                        }
                    }
                }
            }
    }

    private boolean triggerBossAttack() {
        int weaponType = settings[6];
        // Same double-tap pattern as wasKeyTapped, on keyMasks[3], with an 8-call window kept in
        // state2[103] and state2[104].
        if ((keyStates[5] & keyMasks[3]) != 0 && keyStates[0] == 0) {
            if (this.state2[103] <= 0) {
                this.state2[103] = 8;
                this.state2[104] = keyStates[5] & keyMasks[3];
            } else if ((this.state2[104] & keyStates[5]) != 0) {
                if (this.state2[25] == 10)
                    angle[this.state2[26]] = 0;
                this.state2[25] = 20;
                this.state2[20] = 14;
                updateButton(39);
                this.state2[81] = 54;
                cooldown[0] = 128;
                // Weapon types outside 0..4 still switch state and set the reach and cooldown, but
                // they give no push or sound.
                if (weaponType == 0) {
                    this.state2[82] = 10;
                    velX[0] = facingLeft[0] ? 6 : -6;
                    accel[0] = 3328;
                    angle[0] = -1;
                    notifyKey(13);
                } else if (weaponType == 1) {
                    this.state2[82] = 10;
                    velX[0] = facingLeft[0] ? 5 : -5;
                    stateTimer[0] = 4;
                    notifyKey(13);
                } else if (weaponType == 2) {
                    this.state2[82] = 16;
                    velX[0] = facingLeft[0] ? 2 : -2;
                    accel[0] = 4096;
                    notifyKey(14);
                } else if (weaponType == 3) {
                    this.state2[82] = 10;
                    // Type 3 pushes in the opposite direction to the other types.
                    velX[0] = facingLeft[0] ? -4 : 4;
                    accel[0] = 2048;
                    angle[0] = -1;
                    notifyKey(13);
                } else if (weaponType == 4) {
                    this.state2[82] = 10;
                    velX[0] = facingLeft[0] ? 4 : -4;
                    angle[0] = -8192;
                    accel[0] = 2560;
                    notifyKey(14);
                }
                return true;
            }
        }
        if (this.state2[103] > 0)
            this.state2[103]--;
        return false;
    }

    // Moves sprite "to" next to sprite "from"; restores positions when blocked.
    private static boolean pushSprite(int from, int to, int bx, int by) {
        int first = posX[from];
        int last = posX[to];
        if (!facingLeft[from])
            bx = -bx;
        posX[to] = posX[from];
        // Only sprite 0 is held to x between 14 and 240. Other sprites are limited only by the
        // collision map.
        if ((to == 0 && (posX[to] + bx < 14 || posX[to] + bx > 240 || !tryMoveSprite(to, bx, 0, collisionMap))) || (to != 0 && !tryMoveSprite(to, bx, 0, collisionMap))) {
            if (from != 0) {
                if (!tryMoveSprite(from, -bx, 0, collisionMap)) {
                    posX[from] = first;
                    posX[to] = last;
                }
                return false;
            }
            // When the player pushes and neither side can move, the player goes back to its start
            // and the target is placed bx away from it.
            if (posX[from] - bx < 14 || posX[from] - bx > 240 || !tryMoveSprite(from, -bx, 0, collisionMap)) {
                posX[from] = first;
                posX[to] = first + bx;
                angle[to] = angle[from] + (by << 8);
            }
            return false;
        }
        // angle keeps 8 fraction bits, so by = 4 adds 1024.
        angle[to] = angle[from] + (by << 8);
        // True only when the target moved freely.
        return true;
    }

    private void setIdleAnim(int id, int base) {
        if (velX[id] == 0 && velY[id] == 0) {
            // An animation that is already playing is not restarted. While moving, either 94 or 95
            // is kept once it has started.
            if (actionIds[id] != 93 + base)
                initSprite(id, 93 + base);
        } else if (actionIds[id] != 94 + base && actionIds[id] != 95 + base) {
            if (dirX[id] + animFrom[id] < 3) {
                initSprite(id, 94 + base);
            } else {
                initSprite(id, 95 + base);
            }
        }
    }

    private void updateMovement(int id, int ax, int ay) {
        // Type 14 and sprites in state 33 skip the right-edge bound. Every other sprite must be
        // within -32..240 to be steered.
        if (spriteType[id] == 14 || (posX[id] >= -32 && (posX[id] < 240 || state[id] == 33))) {
            facingLeft[id] = (ax < 0);
            if (--stateTimer[id] < 0) {
                state[id] = 0;
                return;
            }
            if (ay < 24 && ay > -24) {
                velX[id] = 0;
                if ((dirX[id] > 0 && ax > 0) || (dirX[id] < 0 && ax <= 0)) {
                    if (ax <= 48 && ax >= -48) {
                        velX[id] = (ax > 0) ? 3 : -3;
                        velY[id] = (ay > 0) ? -1 : 1;
                    } else {
                        velY[id] = (ay > 0) ? -3 : 3;
                    }
                } else {
                    velY[id] = (ay > 0) ? 4 : -4;
                }
                if (ay < 12 && ay > -12 && ((dirX[id] > 0 && ax > 0) || (dirX[id] < 0 && ax <= 0)))
                    if (nextRandom(100) < 80) {
                        state[id] = spawnTable[spriteType[id] - 2][nextRandom((spawnTable[spriteType[id] - 2]).length)];
                    } else {
                        state[id] = 3;
                        stateTimer[id] = 3;
                    }
            } else {
                velX[id] = dirX[id];
                if ((ay < 48 && ay > -48) || (dirX[id] > 0 && ax > 32) || (dirX[id] < 0 && ax <= 32)) {
                    velY[id] = (ay > 0) ? 1 : -1;
                    if ((dirX[id] > 0 && ax > 0) || (dirX[id] < 0 && ax <= 0))
                        velY[id] = -velY[id];
                } else {
                    velY[id] = 0;
                }
            }
        } else {
            initSprite(id, 94 + (spriteType[id] - 2) * 24);
            if (!tryMoveSprite(id, 0, 0, collisionMap)) {
                // A blocked off-screen sprite is shifted a further 128 out on the side it left and
                // set to y 192.
                posX[id] = posX[id] - ((posX[id] < -32) ? 128 : -128);
                posY[id] = 192;
                state[id] = 33;
            } else {
                state[id] = 28;
            }
            velX[id] = 0;
            velY[id] = 0;
        }
    }

    private void updateJump(int id, int base, int target) {
        // Taken before the move, so it reflects the sprite rising or falling at the start of the
        // tick.
        boolean fallFrame = (state[id] == 22 && accel[id] < 0);
        tryMoveSprite(id, velX[id], velY[id], collisionMap);
        // angle is the height offset, and negative means airborne. Each tick it drops by accel,
        // then accel falls by 512. Starting at 3328, it rises for 7 ticks before accel turns
        // negative.
        angle[id] = angle[id] - accel[id];
        accel[id] = accel[id] - 512;
        if (fallFrame && actionIds[id] == 111 + base)
            if (spriteType[id] == 7 && nextRandom(100) >= 50) {
                initSprite(id, 236);
                velX[id] = 0;
            } else {
                initSprite(id, 99 + base);
            }
        // Reaching ground snaps the height to 0 and stops the sprite, whatever speed it had.
        if (angle[id] >= 0) {
            angle[id] = 0;
            velX[id] = 0;
            frameIndex[id] = 0;
            if (spriteType[id] == 12 && nextRandom(100) >= 50) {
                initSprite(id, 356);
                queuedAction[id] = 356;
                state[id] = 2;
            } else {
                state[id] = 0;
                initSprite(id, 93 + base);
            }
            return;
        }
        if (state[id] == 16 || fallFrame) {
            this.state2[50] = target;
            this.state2[52] = 8;
            this.state2[53] = speed[id];
            tryEngage(id);
        }
    }

    private void updateHurt(int id, int ay, int ax) {
        stateTimer[id] = stateTimer[id] - 1;
        if (stateTimer[id] < 0) {
            state[id] = 0;
            velX[id] = 0;
            initSprite(id, 93 + ay);
        } else {
            tryMoveSprite(id, velX[id], 0, collisionMap);
            this.state2[50] = ax;
            this.state2[52] = 8;
            this.state2[53] = speed[id];
            tryEngage(id);
        }
    }

    private void updateStompAttack(int id, int ax, int ay) {
        if (cooldown[id] == 0 && isInAttackRange(ax - this.state2[81], ay, 24, 64, true)) {
            spawnEffectAt(posX[id] - ay, posY[0] - 32 + nextRandom(11) - 5);
            cooldown[id] = 12;
            hitPoints[id] = hitPoints[id] - 1;
            if (hitPoints[id] <= 0) {
                startDying(id);
            } else {
                playLevelMusic();
            }
        }
    }

    private void checkWakeUp(int id, int dx, int dy) {
        if ((entityFlags[0] != 0 || this.state2[25] == 33) && posX[id] > -24 && posX[id] < 264)
            if (-this.state2[81] < dx && dx < this.state2[81] && -this.state2[82] < dy && dy < this.state2[82])
                if (state[id] == 2) {
                    state[id] = 9;
                    stateTimer[id] = 5;
                    spriteActive[id] = true;
                } else if (state[id] != 8 && state[id] != 9) {
                    startDying(id);
                }
    }

    private void releaseProjectile(int id) {
        spawnEffectAt(posX[id], posY[id] + (angle[id] >> 8));
        if (spriteType[id] == 65)
            initSprite(id, 420);
        stateTimer[id] = 8;
        state[id] = 1;
        velX[id] = 0;
        accel[id] = 256;
        accelX[id] = 0;
    }

    private void startKnockback(int attackerId) {
        velX[attackerId] = facingLeft[attackerId] ? 8 : -8;
        accel[attackerId] = -1024;
        initSprite(attackerId, 279);
        frameIndex[attackerId] = 0;
        state[attackerId] = 67;
    }

    private static void nextStage() {
        // Advances at most one threshold per call, even when the score has passed several.
        // state2[68] must stay inside scoreThresholds.
        if (state2[67] > scoreThresholds[state2[68]]) {
            state2[68]++;
            state2[94]++;
            inMenu = true;
        }
    }

    private static void computeScore() {
        // (1 + settings[5]) / 2 scales every bonus: 0 halves it, 1 keeps it, 3 doubles it.
        // Multiplying comes before dividing, so a price of 3000 with setting 0 gives 1500.
        state2[69] = levelPrices[state2[43]] * (1 + settings[5]) / 2;
        // The net effect is hitPoints * 100. A full 100 gives 10000, which is then doubled.
        state2[72] = hitPoints[0] * 100 / 100 * 100;
        if (state2[72] == 10000)
            state2[72] = 20000;
        state2[72] = state2[72] * (1 + settings[5]) / 2;
        if (bonusCollected || (state2[65] & 0x1) != 0) {
            state2[73] = 5000 * (1 + settings[5]) / 2;
        } else {
            state2[73] = 1000 * (1 + settings[5]) / 2;
        }
        state2[71] = state2[46] * 100 * (1 + settings[5]) / 2;
        state2[70] = state2[69] + state2[72] + state2[73] + state2[71];
        attributes[state2[43]] = (short)state2[46];
    }

    private static void awardPoints() {
        // Moves at most 1000 points per call from the pending total into the score.
        if (state2[70] >= 1000) {
            state2[70] = state2[70] - 1000;
            addScore(1000, false);
        } else {
            addScore(state2[70], false);
            state2[70] = 0;
        }
    }

    private void initLevelData() {
        this.state2[14] = 120;
        this.state2[74] = 0;
        // The three sprite slots are kept in state2[111..113].
        this.state2[111] = spawnSprite(255, 1, 32, 28, 120, 156, 0);
        this.state2[112] = spawnSprite(255, 1, 32, 444, 120, 156, 0);
        this.state2[113] = spawnSprite(255, 1, 32, 441, 120, 156, 0);
        openLevel(43, 7);
        this.state2[77] = 13;
        spriteIds[0] = -1;
        this.state2[114] = 5;
        this.state2[115] = 30;
        this.state2[116] = 10;
        int i;
        for (i = 0; i < 5; i++) {
            // Positions are stored relative to a point at (120, 182). A pair (10, -20) becomes
            // (130, 162). menuPosData needs 20 entries.
            menuX[i] = (short)(menuPosData[i * 2] + 120);
            menuY[i] = (short)(menuPosData[i * 2 + 1] + 240 - 58);
        }
        for (; i < 10; i++) {
            menuX[i] = (short)(menuPosData[i * 2] + 120);
            menuY[i] = (short)(menuPosData[i * 2 + 1] + 240 - 58);
        }
        levelReady = true;
    }

    private void nextStageSetup() {
        dialogOpen = false;
        this.state2[43]++;
        this.state2[44]++;
        this.state2[23] = 0;
        this.state2[3] = 9;
        this.state2[27] = 0;
        this.state2[28] = 0;
        setMessages(messages[0], " ");
        // settings[4] holds the highest stage reached. Key bindings are reapplied only when that
        // record rises.
        if (settings[4] < this.state2[43]) {
            settings[4] = this.state2[43];
            applyKeyBindings(4);
        }
        // Stage counts after the increment, so only stages 0, 1 and 3 are reset here.
        if (this.state2[43] < 4 && this.state2[43] != 2)
            resetGame(0 + this.state2[43], 38);
        raiseLevel(settings[6]);
    }
}
