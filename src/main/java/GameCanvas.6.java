import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static WOF midlet;
    public static int tick;
    public static long seed;
    private boolean cursorMoved = false;
    public static int[] keyStates;
    public static int[] animFrame;
    public static int[] state2;
    public static boolean paused;
    public static boolean[] dirPressed;
    public static int[] spriteIds;
    public static int[] spriteIds2;
    public static int[] entityFlags;
    public static int[] actionIds;
    public static int[] health;
    public static int[] action;
    public static boolean[] spriteActive;
    public static int[] entityMode;
    public static int[] flags;
    public static boolean[] facingLeft;
    public static int[] animFrame2;
    public static int[] deathTimer;
    public static int[] spriteAnim;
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
    public static int[] animCount;
    public static int[] homeX;
    public static int[] stateTimer;
    public static int[] cooldown;
    public static int[] cellTimer;
    public static int[] cellCount;
    public static int[] cellDamage;
    public static int[] cellOwner;
    public static int[] hitPoints;
    public static int[] barLevels;
    public static int[] ammo;
    public static int[] bounceCount;
    public static int[] aggroTimer;
    public static boolean[] dodgeDone;
    public static int[] spriteFlags;
    public static int[] state;
    public static int[] dropChance;
    public static int[] owners;
    public static short[] gravityTable;
    public static int[] actorY;
    public static int[] actorState;
    public static int[] actorFrame;
    public static int[] actorDir;
    public static int[] actorSpeed;
    public static int[] actorHealth;
    public static boolean[] facingRight;
    public static int[] actorTimer;
    public static int[] actorScore;
    public static int[] actorBonus;
    public static int[] animTimer;
    public static int[] gridColsA;
    public static int[] gridColsB;
    public static int[] bankIds;
    public static int[] animTarget;
    public static int[] activeList;
    public static short[] hudY;
    public static boolean soundOn;
    public static int[] settings;
    public static boolean paused3;
    public static boolean ready;
    public static short[] entityData;
    public static short[] altMenuFrame;
    public static short[] collisionMap;
    public static Image logoImage;
    public static short[] frameTable2;
    public static short[] enemyDamageTable;
    public static short[] attackBoxes;
    public static short[] levelScroll;
    public static short[] bossTable;
    public static short[][] jumpHeights;

    // Returns the first sprite in slots 33-64 within the given range of the sprite, or 0
    private static int findCollider(int self, int rx, int ry) {
        for (int j = 33; j < 65; j++) {
            if (j != self && spriteType[j] != 0 && state[j] != 8) {
                if (spriteActive[j] || state[j] == 2) {
                    // Type 30 uses the attack-range band (w 24, h 64) instead of the rx/ry box.
                    if (spriteType[j] == 30) {
                        if (isInAttackRange(posX[j] - posX[self], posY[j] - posY[self], 24, 64, false)) {
                            return j;
                        }
                    } else if (-rx < posX[j] - posX[self] && posX[j] - posX[self] < rx && -ry < posY[j] - posY[self] && posY[j] - posY[self] < ry) {
                        return j;
                    }
                }
            }
        }
        // 0 means no collider. The scan starts at 33, so slot 0 is never returned.
        return 0;
    }

    // Returns whether the bounding boxes of two sprites overlap
    private static boolean overlaps(int a, int b) {
        // A zero half-width on either side means that sprite has no box. A uses bankIds,
        // gridColsA, gridColsB and animTarget, while b uses actorBonus, actorTimer, actorScore and
        // animTimer.
        if (bankIds[a] != 0 && actorBonus[b] != 0) {
            if (-(bankIds[a] + actorBonus[b]) < gridColsA[a] + posX[a] - (actorTimer[b] + posX[b])
                    && gridColsA[a] + posX[a] - (actorTimer[b] + posX[b]) < bankIds[a] + actorBonus[b]) {
                // The vertical test uses angle >> 8, so height is kept with 8 fractional bits.
                if (-(animTarget[a] + animTimer[b]) < gridColsB[a] + (angle[a] >> 8) - (actorScore[b] + (angle[b] >> 8))
                        && gridColsB[a] + (angle[a] >> 8) - (actorScore[b] + (angle[b] >> 8)) < animTarget[a] + animTimer[b]) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // Returns whether the second sprite lies within the first sprite's box widened by the range
    private static boolean isNearTarget(int a, int b, int range) {
        if (cooldown[b] != 0) {
            return false;
        }

        // The depth (posY) must differ by 16 or less before the boxes are compared.
        if (posY[a] - posY[b] < -16 || posY[a] - posY[b] > 16) {
            return false;
        }

        if (bankIds[a] != 0) {
            // This compares b's point against a's box widened by range on each side. The edges are
            // excluded.
            if (-(bankIds[a] + range) < gridColsA[a] + posX[a] - posX[b] && gridColsA[a] + posX[a] - posX[b] < bankIds[a] + range) {
                if (-(animTarget[a] + range) < gridColsB[a] + (angle[a] >> 8) - (angle[b] >> 8)
                        && gridColsB[a] + (angle[a] >> 8) - (angle[b] >> 8) < animTarget[a] + range) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    // Returns whether a position is within the player's attack range
    private static boolean isInAttackRange(int x, int y, int w, int h, boolean cone) {
        // With cone set, only a player facing left can hit.
        if (!facingLeft[0] && cone) {
            return false;
        }
        if (y < -h || y > h) {
            return false;
        }
        // The test is on x - y, so the band slants with y. With w 24 and y 10, x must be -14 to
        // 34, or -38 to 34 with cone.
        if (x - y < -(cone ? w * 2 : w) || x - y > w) {
            return false;
        }
        return true;
    }

    // Hits a nearby sprite when this sprite carries flag 0x2000
    private void activateItem(int sprite) {
        if ((spriteFlags[sprite] & 0x2000) != 0) {
            int j = findNearbySprite(sprite, 16, 16);
            if (j != 0) {
                notifyKey(16);
                applyDamage(j, 2);
                handleHurt(j, true, 3);
            }
        }
    }

    // Removes sprites in state 8 or 10
    private static void removeExpired() {
        for (int i = 33; i < 65; i++) {
            if (spriteType[i] != 0) {
                if (state[i] != 8 && state[i] != 10) {
                    continue;
                }
                // State 8 sprites are always removed. State 10 sprites of types 43-50 stay unless
                // state2[43] is 3.
                if (state2[43] == 3 || spriteType[i] < 43 || spriteType[i] > 50 || state[i] != 10) {
                    spriteType[i] = 0;
                    deactivateSprite(i);
                }
            }
        }
    }

    // Begins the player's attack action against an enemy
    private void beginAction(int target, boolean forceHurt, int shakeDuration, boolean important) {
        // When the x values are equal, both facing flags end up false.
        facingRight[target] = posX[0] < posX[target];
        facingLeft[target] = posX[0] > posX[target];
        if (state2[20] == 5) {
            tryMoveSprite(target, 1, 0, collisionMap);
        }
        if (important) {
            if (((state2[63] == 3 || state2[63] == 6 || state2[63] == 7 || state2[63] == 1 || state2[63] == 4) && actionIds[0] == 3)
                    || ((state2[65] & 1) != 0 && actionIds[0] != 34)) {
                int fx = spawnSprite(256, 65, 24, 430, posX[target], posY[target] - 24, 0);
                spriteFlags[fx] |= 0x10;
            } else {
                spawnHitEffect(0, target);
            }
        }
        applyDamage2(target, actorSpeed[0]);
        setFocusTarget(target);
        // Ammo is set to 15 only when it is empty, so an existing count is kept.
        if (ammo[target] == 0) {
            ammo[target] = 15;
        }
        if (state2[25] != 36) {
            // For actionIds of 38 or below, the score comes from enemyDamageTable indexed by the
            // action. 39 and 40 are scored separately, and other ids score nothing.
            if (actionIds[0] <= 38) {
                addScore(enemyDamageTable[actionIds[0]], true);
            } else if (actionIds[0] == 39) {
                // Maps actorDir to a column of jumpHeights: 0-1 give 0, 2-3 give 1, and 4 or above
                // gives 2. With this code, the 4 case gives 2 through either branch.
                int d = actorDir[target];
                if (d > 4) {
                    d = 2;
                } else {
                    d /= 2;
                }
                addScore(jumpHeights[settings[6]][d], true);
            } else if (actionIds[0] == 40) {
                // The score is 500, or 600 when actorDir is 4 or more.
                addScore(500 + (actorDir[target] >= 4 ? 100 : 0), true);
            }
        }
        actorDir[target] += actorFrame[0];
        if (actorDir[target] < 0) {
            actorDir[target] = 0;
        } else if (forceHurt |= actorDir[target] >= 6) {
            actorDir[target] = 0;
        }
        state[target] = 3;
        stateTimer[target] = 2;
        // State2[22] is the next free index in activeList and is advanced after the store.
        activeList[state2[22]++] = target;
        spriteIds2[target] = 3;
        handleHurt(target, forceHurt, shakeDuration);
    }

    // Spawns the hit effect sprite at the midpoint between attacker and target
    private void spawnHitEffect(int attacker, int target) {
        spawnSprite(256, 65, 24, 429, (gridColsA[attacker] + posX[attacker] + (actorTimer[target] + posX[target])) / 2 + (nextRandom(9) - 4), (gridColsB[attacker] + posY[attacker] + (actorScore[target] + posY[target])) / 2 + (nextRandom(9) - 4), 16);
    }

    // Spawns an effect sprite at the given position
    private void spawnEffectAt(int x, int y) {
        if (((state2[63] == 3 || state2[63] == 1 || state2[63] == 6 || state2[63] == 7 || state2[63] == 4) && actionIds[0] == 3)
                || ((state2[65] & 1) != 0 && actionIds[0] != 34)) {
            int fx = spawnSprite(256, 65, 24, 430, x, y, 0);
            spriteFlags[fx] |= 0x10;
        } else {
            int fx = spawnSprite(256, 65, 24, 429, x, y, 0);
            spriteFlags[fx] |= 0x10;
        }
    }

    // Subtracts damage from a sprite's hit points, with the active bonuses applied
    private void applyDamage2(int target, int amount) {
        // The order of the bonuses matters. From a base of 10, state2[27] gives 15, then the
        // state2[65] bonus adds 15 / 5 to give 18.
        if (cursorMoved) {
            amount = 1000;
        }
        if (state2[27] > 0) {
            amount += amount >> 1;
        }
        if ((state2[65] & 1) != 0 && (spriteFlags[state2[91]] & 0x1000) != 0) {
            amount += amount / 5;
        }
        hitPoints[target] -= amount;
        if (hitPoints[target] < 0) {
            hitPoints[target] = 0;
        }
    }

    // Handles a sprite taking a hit (stun, animation, or death)
    private void handleHurt(int target, boolean stunOnly, int stunDuration) {
        if (hitPoints[target] > 0) {
            spriteFlags[target] &= ~0x60;
            if (stunOnly || state2[20] == 6 || (angle[target] != 0 && state[target] != 10)) {
                animFrame2[target] = 0;
                // Each sprite type has 24 animation entries starting at type 2. For example, type
                // 3 stuns with animation 132.
                initSprite(target, 108 + (spriteType[target] - 2) * 24);
                state[target] = 1;
                stateTimer[target] = 0;
                cooldown[target] = -1;
                actorDir[target] = 0;
                entityFlags[target] += gravityTable[0];
                stateTimer[target] = 0;
            } else {
                initSprite(target, 105 + (spriteType[target] - 2) * 24);
                cooldown[target] = stunDuration;
                state[target] = 37;
                int vx;
                // The push speed grows with actorFrame[0]: 2 or below gives 2, 5 or above gives 8,
                // and values in between give 4.
                if (actorFrame[0] <= 2) {
                    vx = 2;
                } else if (actorFrame[0] >= 5) {
                    vx = 8;
                } else {
                    vx = 4;
                }
                // The sprite is pushed away from the player's side.
                velX[target] = posX[0] > posX[target] ? -vx : vx;
                stateTimer[target] = 3;
            }
        } else {
            die(target);
        }
    }

    // Kills a sprite and triggers death animation and item drop
    private void die(int target) {
        // Sprites already in state 5 or 1 have had gravityTable[0] added (the stun path in
        // handleHurt adds it). The check keeps it from being added twice.
        if (state[target] != 5 && state[target] != 1) {
            stateTimer[target] = 0;
            entityFlags[target] += gravityTable[0];
        }
        spriteFlags[target] &= ~0x60;
        cooldown[target] = -1;
        state[target] = 5;
        dropItem(target);
        initSprite(target, 107 + (spriteType[target] - 2) * 24);
        animFrame2[target] = 0;
    }

    // Updates the stun/fall state of a sprite
    private void updateStun(int target, int animOffset) {
        // The sprite idles once the timer goes below zero. A timer of 3 gives three more moves
        // first.
        stateTimer[target]--;
        if (stateTimer[target] < 0) {
            state[target] = 0;
            initSprite(target, 93 + animOffset);
        } else {
            tryMoveSprite(target, velX[target], 0, collisionMap);
        }
    }

    // Updates a sprite that either moves away from the player or spawns sprites around itself
    private void updateShooter(int target, int animOffset) {
        // A negative health ends the behaviour at once. Health 0 stops the action-2 retreat only
        // when state2[63] is not 5.
        if (health[target] >= 0) {
            if (action[target] == 2) {
                tryMoveSprite(target, posX[0] > posX[target] ? -8 : 8, 0, collisionMap);
                if (health[target] == 0 && state2[63] != 5) {
                    state[target] = 0;
                    initSprite(target, 93 + animOffset);
                    spriteFlags[target] &= ~0x800;
                }
            } else {
                // This spawns two sprites every fourth tick, each within 24 px of the sprite's x
                // and 1 px below it.
                if ((stateTimer[target] & 3) == 0) {
                    int s = spawnSprite(74, 65, 24, 412, posX[target] + (nextRandom(48) - 24), posY[target] + 1, 0);
                    // The shift binds looser than the minus, so this is (-48 - nextRandom(24)) <<
                    // 8, an upward angle with 8 fractional bits.
                    angle[s] = -48 - nextRandom(24) << 8;
                    owners[s] = target;
                    s = spawnSprite(74, 65, 24, 412, posX[target] + (nextRandom(48) - 24), posY[target] + 1, 0);
                    angle[s] = -48 - nextRandom(24) << 8;
                    owners[s] = target;
                }
                stateTimer[target]++;
            }
        } else {
            state[target] = 0;
            initSprite(target, 93 + animOffset);
            spriteFlags[target] &= ~0x800;
        }
    }

    // Moves a carried sprite along with the player, or sets it down next to the player
    private void updateRetreat(int target) {
        if (state2[25] == 34) {
            // HomeX keeps the last carried x, so the sprite can be put back there if setting it
            // down fails.
            homeX[target] = posX[0];
            // While carried, the sprite rides at the player's height plus animCount.
            // launchProjectile sets animCount to -32 and dirX to 4 in the facing direction.
            angle[target] = angle[0] + (animCount[target] << 8);
            posX[target] = posX[0] + dirX[target];
            return;
        }
        if (settings[6] == 1 && aggroTimer[0] == 31) {
            tryMoveSprite(target, posX[0] + (facingLeft[0] ? -36 : 36) - posX[target], 0, collisionMap);
            facingLeft[target] = facingLeft[0];
        } else {
            facingLeft[target] = !facingLeft[0];
        }
        // A zero move checks whether the spot is free. If it is not, the sprite falls back to
        // homeX.
        if (!tryMoveSprite(target, 0, 0, collisionMap)) {
            posX[target] = homeX[target];
        }
        angle[target] = 0;
        posY[target] = posY[0];
        respawnSprite(target, 0, owners[target]);
        addScore(state2[93], true);
    }

    // Launches the player forward as a projectile attack
    private void launchProjectile(int speed, int defaultVelX, int defaultVelY, int owner) {
        state2[25] = 34;
        velX[0] = facingLeft[0] ? -speed : speed;
        velY[0] = 0;
        // DefaultVelX goes to accel[0] and defaultVelY to accelX[0].
        accel[0] = defaultVelX;
        accelX[0] = defaultVelY;
        updateButton(31);
        posX[state2[26]] = posX[0];
        angle[state2[26]] = angle[0];
        dirX[state2[26]] = (facingLeft[0] ? -1 : 1) * 4;
        animCount[state2[26]] = -32;
        animFrame2[state2[26]] = 1;
        initSprite(state2[26], 105 + (spriteType[state2[26]] - 2) * 24);
        owners[state2[26]] = owner;
        state[state2[26]] = 12;
        posY[state2[26]] = posY[0];
    }

    // Resets the player to an idle state
    private void resetPlayer() {
        angle[0] = 0;
        velX[0] = 0;
        state2[20] = 0;
        state2[25] = 0;
        updateButton(2);
    }

    // Puts the player into state 33 and releases the held object, if any
    private void startLevel() {
        state2[25] = 33;
        updateButton(5);
        // A stateTimer of -128 is set only when checkProximityAlert(1) holds.
        if (checkProximityAlert(1)) {
            stateTimer[0] = -128;
        }
        notifyKey(31);
        state2[142] = 12;
        // A nonzero state2[63] means an object is held. SpawnBoss drops it and clears state2[63].
        if (state2[63] != 0) {
            spawnBoss(state2[64], posX[0], posY[0]);
        }
        updateSpecialSprites(1);
    }

    private void resetState(int button) {
        if (settings[6] == 3) {
            state2[99] = 0;
            state2[100] = 0;
            state2[25] = 14;
            updateButton(31);
        } else {
            state2[20] = 9;
            state2[75] = 0;
            updateButton(button);
            state2[25] = 2;
            state2[19] = 12;
            notifyKey(14);
            actorY[0] = 19;
            state2[99] = 0;
        }
    }

    private void spawnShadow2(int parent) {
        if (state[parent] == 10 && state2[25] == 10) {
            state2[25] = 0;
            updateButton(2);
        }
        int s = spawnSprite(73, 65, 24, 410, posX[parent], posY[parent] + 1, 0);
        owners[s] = parent;
        angle[s] = angle[parent];
        stateTimer[s] = 10;
        facingLeft[s] = facingLeft[parent];
        entityFlags[s] = entityFlags[parent] + 12;
    }

    private static void randomizePosition(int sprite) {
        if (state2[43] == 0) {
            posX[sprite] = nextRandom(240);
            posY[sprite] = 162 + nextRandom(42);
        } else {
            posX[sprite] = nextRandom(240);
            posY[sprite] = 122 + nextRandom(110);
        }
    }

    private void setIdle(int target, int cellIndex) {
        state[target] = 0;
        cooldown[target] = 3;
        angle[target] = 0;
        animFrame2[target] = 0;
        initSprite(target, cellIndex);
    }

    private void setStunned(int target, int cellIndex) {
        state[target] = 34;
        cooldown[target] = 2;
        stateTimer[target] = 4;
        angle[target] = 0;
        animFrame2[target] = 0;
        initSprite(target, cellIndex);
    }

    private static void playLevelMusic() {
        if (actionIds[0] == 3 && (state2[63] == 3 || state2[63] == 6 || state2[63] == 7 || state2[63] == 4 || state2[63] == 1)) {
            notifyKey(19);
        } else if (actionIds[0] == 3 && state2[63] == 5) {
            notifyKey(18);
        } else if (actorY[0] != 0) {
            notifyKey(actorY[0]);
        }
    }

    // Spawns the sprite's drop when a slot is free and the drop is allowed
    private void dropItem(int sprite) {
        int j;
        // This finds the first empty slot in 33-64. If there is none (j reaches 65), nothing is
        // dropped.
        for (j = 33; j < 65 && spriteType[j] != 0; j++) {
        }
        if (j == 65) {
            return;
        }
        // Id 0 gives no drop. Ids 53, 52 and 51 drop only when bits 1, 2 and 4 of settings[7] are
        // set.
        if (actorHealth[sprite] == 0 || (actorHealth[sprite] == 53 && (settings[7] & 1) == 0) || (actorHealth[sprite] == 52 && (settings[7] & 2) == 0) || (actorHealth[sprite] == 51 && (settings[7] & 4) == 0)) {
            return;
        }
        // Ids below 51 drop only when nextRandom(100) is below 50. Ids above 53 always drop.
        if (actorHealth[sprite] < 51 && nextRandom(100) >= 50) {
            return;
        }
        spawnDrop(actorHealth[sprite], posX[sprite], posY[sprite]);
    }

    private void spawnDrop(int id, int x, int y) {
        // AttackBoxes is indexed by id - 24, so ids below 24 would index before the table.
        int s = spawnSprite(id, 33, 32, attackBoxes[id - 24], x, y, 0);
        // A value of 8192 or above marks an image index in the low 13 bits. The offsets centre the
        // sprite horizontally and lift it by the image height minus 4.
        if (attackBoxes[id - 24] >= 8192) {
            spriteIds2[s] = -getImageWidth(frameTable2[attackBoxes[id - 24] & 8191]) / 2;
            entityFlags[s] = -getImageHeight(frameTable2[attackBoxes[id - 24] & 8191]) + 4;
        }
        spriteFlags[s] |= 8;
        bounceCount[s] = 0;
        state[s] = 0;
    }

    private void spawnBoss(int id, int x, int y) {
        int s = spawnSprite(id, 33, 32, attackBoxes[id - 24], x, y, 0);
        if (attackBoxes[id - 24] >= 8192) {
            spriteIds2[s] = -getImageWidth(frameTable2[attackBoxes[id - 24] & 8191]) / 2;
            entityFlags[s] = -getImageHeight(frameTable2[attackBoxes[id - 24] & 8191]) + 4;
        }
        state2[63] = 0;
        spriteFlags[s] &= ~8;
        bounceCount[s] = 0;
        // State 10 with an upward angle and negative accel makes the object pop up. By
        // removeExpired, it survives only as type 43-50.
        state[s] = 10;
        angle[s] = -48 << 8;
        accel[s] = -10 << 8;
        velX[s] = 3;
    }

    // Clears pickup sprites
    private static void clearPickups() {
        // Slots 1-88 cover both the 1-32 and 33-64 ranges.
        for (int i = 1; i < 89; i++) {
            if (spriteType[i] == 64 || spriteType[i] == 256 || spriteType[i] == 75 || spriteType[i] == 73 || spriteType[i] == 69) {
                spriteType[i] = 0;
                deactivateSprite(i);
            }
        }
    }

    // Spawns the player's held object as a sprite flying off in the facing direction
    private void spawnBossShot() {
        int s = spawnSprite(254, 65, 24, bossTable[state2[63]], posX[0], posY[0] + (angle[0] >> 8), 0);
        if (bossTable[state2[63]] >= 8192) {
            spriteIds2[s] = -getImageWidth(frameTable2[bossTable[state2[63]] - 8192]) / 2;
            entityFlags[s] = -getImageHeight(frameTable2[bossTable[state2[63]] - 8192]) + 4;
        }
        spriteFlags[s] |= 16;
        velX[s] = facingLeft[0] ? -3 : 3;
        accel[s] = -13 << 8;
        // Clearing state2[63] releases the held object, so it is thrown only once.
        state2[63] = 0;
    }

    // Copies key states into the state table
    private static void loadSettings() {
        ready = true;
        state2[108] = keyStates[5];
        state2[109] = keyStates[0];
        state2[110] = keyStates[1];
    }

    // Resets the player and hits every flagged sprite in slots 1-32
    private void resetGame() {
        hitPoints[0] = 100;
        posX[0] = 120;
        posY[0] = 194;
        angle[0] = -194 << 8;
        accel[0] = 0;
        animFrame2[0] = 0;
        entityFlags[0] = 0;
        facingLeft[0] = true;
        cooldown[0] = 10;
        state2[63] = 0;
        updateButton(0);
        // State 36 is set before the loop so that beginAction adds no score for these hits.
        state2[25] = 36;
        for (int i = 1; i < 33; i++) {
            if (spriteType[i] != 0 && (spriteFlags[i] & 1) != 0 && cooldown[i] == 0) {
                aggroTimer[i] = 0;
                spriteFlags[i] &= ~0x800;
                if (hitPoints[i] > 8) {
                    // The damage is hit points minus 1, capped at 8. State2[27] is cleared only
                    // after the loop, so its +50% still applies here.
                    actorSpeed[0] = 8;
                } else {
                    actorSpeed[0] = hitPoints[i] - 1;
                }
                beginAction(i, true, 3, false);
                setFocusTarget(i);
            }
        }
        state2[60] = 90;
        state2[47] = 0;
        state2[27] = 0;
        state2[28] = 60;
        // When paused3 is set and state2[43] is 5, state2[46] is left as it was.
        if (paused3) {
            if (state2[43] != 5) {
                state2[46] = 99;
            }
        } else {
            state2[46] = levelScroll[state2[43]];
        }
    }

    // Applies a hit from a sprite to the player
    private void engageTarget(int damage, int target) {
        activeList[state2[22]++] = 0;
        spriteIds2[0] = 2;
        angle[0] = 0;
        if ((state2[65] & 1) == 0) {
            // While bit 1 of state2[65] is set, a hit does not turn the player.
            facingRight[0] = posX[target] < posX[0];
            facingLeft[0] = posX[target] > posX[0];
        }
        takeDamage(damage);
        // Only types below 16 copy their bars into the state table for display.
        if (spriteType[target] < 16) {
            state2[30] = hitPoints[target];
            state2[31] = barLevels[target];
            state2[84] = 30;
            state2[32] = spriteType[target] - 2;
            state2[33] = dropChance[target];
        }
        state2[24] += actorFrame[target];
        if ((state2[65] & 1) != 0) {
            state2[98] += damage;
        }
        cooldown[0] = actorState[target];
        if (spriteType[target] != 64) {
            spawnHitEffect(target, 0);
        } else {
            spawnSprite(256, 65, 24, 429, posX[target], posY[target] + (angle[target] >> 8), 16);
        }
        startVibration();
        notifyKey(actorY[target]);
        state2[20] = 0;
        // State2[24] adds up each attacker's actorFrame. At 20 or more, or at zero hit points, the
        // player is knocked down instead of flinching.
        if (state2[24] >= 20 || hitPoints[0] <= 0) {
            stateTimer[0] = 0;
            endDodge();
            if (hitPoints[0] > 0) {
                updateButton(14);
                // State 32 and cooldown 42 keep tryEngage and tryChase from hitting again while
                // the player recovers.
                state2[25] = 32;
                state2[24] = 0;
                animFrame2[0] = 0;
                entityFlags[0] += gravityTable[0];
                velX[0] = posX[0] > posX[target] ? 6 : -6;
                cooldown[0] = 42;
            } else {
                retreat(posX[0] > posX[target] ? 4 : -4);
            }
        } else {
            if ((state2[65] & 1) == 0) {
                updateButton(23);
                state2[25] = 21;
                stateTimer[0] = 1;
                int vx;
                // The flinch speed grows with the attacker's actorFrame: 7 or below gives 4, 14 or
                // above gives 16, and values in between give 8.
                if (actorFrame[target] <= 7) {
                    vx = 4;
                } else if (actorFrame[target] >= 14) {
                    vx = 16;
                } else {
                    vx = 8;
                }
                velX[0] = posX[target] > posX[0] ? -vx : vx;
            } else {
                facingLeft[0] = posX[target] > posX[0];
                updateButton(37);
                initSprite(state2[91], 423);
                facingLeft[state2[91]] = !facingLeft[0];
                state2[25] = 0;
            }
            animFrame2[0] = 0;
            spriteFlags[target] |= 0x100;
        }
    }

    // Knocks the player down with the given horizontal speed
    private void retreat(int hitForce) {
        endDodge();
        // A held object is thrown before the knockdown, and spawnBossShot clears state2[63].
        if (state2[63] != 0) {
            spawnBossShot();
        }
        updateButton(15);
        animFrame2[0] = 0;
        state2[25] = 5;
        state2[18] = 1;
        stateTimer[0] = 0;
        // Cooldown 65535 keeps tryEngage and tryChase from applying further hits until something
        // clears it.
        cooldown[0] = 65535;
        velX[0] = hitForce;
        entityFlags[0] += gravityTable[0];
    }

    private void endDodge() {
        // The dodge is ended only once. Clearing bit 1 first keeps a second call from doing
        // anything.
        if ((state2[65] & 1) != 0) {
            state2[65] &= ~1;
            dodgeDone[0] = true;
            spriteFlags[state2[91]] &= ~32;
            state[state2[91]] = 1;
            initSprite(state2[91], 423);
        }
    }

    // Applies a hit to the player when the sprite's box overlaps the player's
    private boolean tryEngage(int target) {
        // A positive state2[28] blocks hits; resetGame sets it to 60.
        if (state2[28] > 0 || hitPoints[0] <= 0) {
            return false;
        }
        // State2[25] values of 32 and above (knocked down) and any nonzero cooldown[0] block a new
        // hit. Engaging sets them, so one contact gives one hit.
        if (state2[25] < 32 && cooldown[0] == 0 && -state2[52] < state2[50] && state2[50] < state2[52] && overlaps(target, 0)) {
            engageTarget(state2[53], target);
            return true;
        }
        return false;
    }

    // Applies a hit to the player when the distances kept in the state table are in range
    private boolean tryChase(int target, boolean canFlee) {
        if (state2[28] > 0 || hitPoints[0] <= 0) {
            return false;
        }
        if (state2[3] == 38) {
            return false;
        }
        int dx = state2[49];
        // The stored distance is mirrored for a target facing left. CanFlee also allows the
        // opposite side.
        if (facingLeft[target]) {
            dx = -dx;
        }
        int chaseMin;
        if (canFlee) {
            chaseMin = -state2[51];
        } else {
            chaseMin = 0;
        }
        if (state2[25] < 32 && cooldown[0] == 0 && chaseMin < dx && dx < state2[51] && -state2[52] < state2[50]
                && state2[50] < state2[52]) {
            engageTarget(state2[53], target);
            return true;
        }
        return false;
    }

}
