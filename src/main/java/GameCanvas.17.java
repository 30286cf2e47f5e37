import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: game logic, rendering and state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    
    // Reference to the MIDlet
    public static WOF midlet;

    public static String[] messages2 = {"", ""};
    public static int[] frames;
    public static int[] state2;
    public static int[] actionIds;
    public static int[] health;
    public static boolean[] spriteActive;
    public static boolean[] facingLeft;
    public static int[] animFrame2;
    public static int[] spriteAnim;
    public static int[] spriteType;
    public static int[] posX;
    public static int[] posY;
    public static int[] angle;
    public static int[] velX;
    public static int[] velY;
    public static int[] accel;
    public static int[] dirX;
    public static int[] animFrom;
    public static int[] animCount;
    public static int[] stateTimer;
    public static int[] cellOwner;
    public static int[] hitPoints;
    public static int[] barLevels;
    public static int[] ammo;
    public static int[] aggroTimer;
    public static boolean[] dodgeDone;
    public static int[] actorTimer;
    public static int[] actorScore;
    public static int[] actorBonus;
    public static int[] animTimer;
    public static int[] gridColsA;
    public static int[] gridColsB;
    public static boolean dirty;
    public static int[] settings;
    public static short[] commandData;
    public static short[] attributes;
    public static boolean canUpgrade;
    public static boolean dialogOpen;
    public static short[] sav2;
    public static boolean inBattle;
    public static short[] shopTypes;
    public static boolean[] hasLink;
    public static boolean[] energyAnimating;
    public static boolean[] energyDraining;
    public static boolean[] hasParams;
    public static boolean[] dashing;
    public static boolean[] hasStep;
    public static boolean locked;
    public static boolean loaded2;
    public static boolean ended;
    public static boolean followCamera;
    public static Image[] images;
    public static short[] frameTable2;
    public static short[] iconIds;
    public static short[][] script;
    public static long lastVibrateTime; // Timestamp when vibration was started
    public static int[] bonusA;
    public static int[] scoreThresholds;
    public static short[] weights;
    public static int[] bonusC;

    /**
     * Interprets one command of the script. The opcode comes from
     * script[state2[124]][state2[122]], where state2[122] is the program
     * counter. Returns true when the next command may run at once; returns
     * false when the command started something that has to finish first.
     */
    private boolean step() {
        // Cases that never set this return false. These are 0x81, 0x88, 0x97, 0xab, 0xac, 0xb0,
        // 0xb6, 0xe0, 0xe1, 0xe6, 0xee and the default.
        boolean finished = false;
        // Operands follow the opcode in the same script row. A case reads each operand by
        // advancing state2[122] first and leaves the counter on its last operand, so the single
        // increment at the end moves past the whole command.
        int op = script[state2[124]][state2[122]];

        switch (op) {
            case 0x80:
                inBattle = true;
                state2[121] = -1;
                state2[127] = 0;
                finished = true;
                break;

            case 0x81:
                initGame();
                inBattle = false;
                dirty = false;
                break;

            case 0x82:
                finished = true;
                break;

            case 0x83:
                finished = true;
                break;

            case 0x84:
                state2[3] = 12;
                followCamera = false;
                state2[123] = 4;
                inBattle = false;
                dirty = false;
                finished = true;
                // Only levels 1 and 2 release images. Any other value of state2[43] frees nothing.
                if (state2[43] == 1) {
                    images[0x21f] = null;
                    images[0x220] = null;
                    images[0x221] = null;
                    images[0x27e] = null;
                    images[0x288] = null;
                } else if (state2[43] == 2) {
                    images[0x266] = null;
                    images[0x267] = null;
                    images[0x268] = null;
                    images[0x269] = null;
                    images[0x26c] = null;
                }
                break;

            case 0x85:
                state2[3] = 24;
                state2[123] = 4;
                inBattle = false;
                dirty = false;
                notifyKey(7);
                setMessages(" ", " ");
                finished = true;
                break;

            case 0x86:
                state2[122]++;
                startAction(script[state2[124]][state2[122]]);
                // Cleared after startAction returns, so 0x87 and 0x8c later see only a value set
                // after this point.
                state2[128] = 0;
                state2[123] = 6;
                finished = false;
                break;

            case 0x87:
                state2[122]++;
                // Reads the target row operand in both branches, so when the jump is not taken the
                // counter still skips it.
                if (state2[128] != 0) { // condition -> jump to target
                    state2[124] = script[state2[124]][state2[122]];
                    // -1 so the increment at the end of step starts the new row at index 0.
                    state2[122] = -1;
                }
                finished = true;
                break;

            case 0x88:
                state2[122]++;
                startAction(script[state2[124]][state2[122]]);
                initSprite(state2[76], 382);
                state2[123] = 7;
                break;

            case 0x89: // jump
                state2[122]++;
                state2[124] = script[state2[124]][state2[122]];
                state2[122] = -1;
                finished = true;
                break;

            case 0x8a:
                updateButton(1);
                velX[0] = -4;
                dirX[0] = 180;
                state2[123] = 8;
                finished = false;
                break;

            case 0x8b:
                state2[122]++;
                updateButton(script[state2[124]][state2[122]]);
                finished = false;
                break;

            case 0x8c:
                if (state2[128] != 0) {
                    // Zeroed before the sum, so its term adds nothing to state2[70].
                    attributes[5] = 0;
                }
                state2[70] = 0;
                for (int i = 0; i < 6; i++) {
                    // Each term is truncated on its own. Attribute 3, weight 5 and settings[5] of
                    // 1 give 3*5*2/2 = 15. Attribute 1, weight 1 and settings[5] of 0 give 1/2 =
                    // 0.
                    state2[70] += (attributes[i] * weights[i] * (1 + settings[5])) / 2;
                }
                state2[3] = 41;
                state2[23] = 120;
                setMessages(" ", messages2[1]);
                state2[123] = 4;
                inBattle = false;
                dirty = false;
                finished = true;
                break;

            case 0x8d:
                refreshSlot();
                finished = true;
                break;

            case 0x8e:
                locked = true;
                state2[133] = -1;
                finished = true;
                break;

            case 0x8f:
                state2[122]++;
                state2[133] = script[state2[124]][state2[122]];
                // An operand of -1 completes at once. Any other value waits with state2[123] set
                // to 2 and state2[139] set to 20.
                if (state2[133] == -1) {
                    finished = true;
                    break;
                }
                finished = false;
                state2[123] = 2;
                state2[139] = 20;
                break;

            case 0x90:
                setScreen(9);
                clearKeys();
                state2[123] = 4;
                inBattle = false;
                dirty = false;
                finished = true;
                break;

            case 0x91:
                state2[122]++;
                dispatchKey(script[state2[124]][state2[122]]);
                finished = true;
                break;

            case 0x92:
                finished = false;
                if (canUpgrade) {
                    // Each bit of settings[7] marks one upgrade as given, so none is granted
                    // twice. The bits are tried in the order 1, 2, 4, and one command grants at
                    // most one. state2[125] records which one: 0, 1 or 2.
                    if ((settings[7] & 1) == 0 && settings[5] == 2 && state2[95] == 3) {
                        settings[7] |= 1;
                        state2[125] = 0;
                        state2[123] = 9;
                    } else if ((settings[7] & 2) == 0 && settings[5] == 2) {
                        settings[7] |= 2;
                        state2[125] = 1;
                        state2[123] = 9;
                    } else if ((settings[7] & 4) == 0 && settings[5] >= 1) {
                        settings[7] |= 4;
                        state2[125] = 2;
                        state2[123] = 9;
                    } else {
                        finished = true;
                    }
                } else {
                    finished = true;
                }
                // Runs whether or not an upgrade was granted.
                emitQuestEvent(7);
                break;

            case 0x93:
                state2[3] = 9;
                clearArrays();
                clearKeys();
                state2[123] = 4;
                inBattle = false;
                dirty = false;
                finished = true;
                break;

            case 0x94:
                state2[122]++;
                state2[129] = script[state2[124]][state2[122]];
                finished = true;
                break;

            case 0x95:
                state2[132] |= 1;
                state2[123] = 10;
                finished = false;
                break;

            case 0x96:
                state2[122]++;
                // The operand is an offset added to state2[14]. An operand of 10 with state2[14]
                // at 30 scrolls by 40.
                scrollBy(script[state2[124]][state2[122]] + state2[14]);
                finished = false;
                break;

            case 0x97:
                // Clears sprite slots 65 to 88. spriteType is reset after deactivateSprite so the
                // slot reads as empty.
                for (int i = 65; i < 89; i++) {
                    if (spriteType[i] != 0) {
                        deactivateSprite(i);
                        spriteType[i] = 0;
                    }
                }
                break;

            case 0x98:
                shopTypes[0] = (short) spawnSprite(0x0f, 0x41, 24, 381, 48, 189, 0);
                facingLeft[shopTypes[0]] = true;
                shopTypes[2] = 0;
                facingLeft[0] = false;
                finished = true;
                break;

            case 0x99:
                state2[122]++;
                // idx is declared here and shared by the later cases of this switch. Each of them
                // assigns it before use.
                short idx = script[state2[124]][state2[122]++];
                hasLink[idx] = true;
                // Operand order is index, then direction, then speed.
                dirX[shopTypes[idx]] = script[state2[124]][state2[122]++];
                velX[shopTypes[idx]] = script[state2[124]][state2[122]];
                finished = true;
                break;

            case 0x9a:
                state2[132] |= 2;
                state2[123] = 10;
                finished = false;
                break;

            case 0x9b:
                inBattle = false;
                state2[121] = -1;
                state2[127] = 0;
                state2[125] = 0;
                state2[140] = -1;
                ended = false;
                finished = true;
                break;

            case 0x9c:
                state2[122]++;
                idx = script[state2[124]][state2[122]];
                // Toggles, so running this command twice restores the original facing.
                facingLeft[shopTypes[idx]] = !facingLeft[shopTypes[idx]];
                finished = true;
                break;

            case 0x9d:
                state2[122]++;
                idx = script[state2[124]][state2[122]++];
                initSprite(shopTypes[idx], script[state2[124]][state2[122]]);
                finished = true;
                break;

            case 0x9e:
                state2[122]++;
                state2[130] = script[state2[124]][state2[122]++];
                state2[131] = script[state2[124]][state2[122]];
                finished = true;
                break;

            case 0x9f:
                state2[132] |= 4;
                state2[123] = 10;
                finished = false;
                break;

            case 0xa0:
                state2[122]++;
                idx = script[state2[124]][state2[122]];
                animCount[shopTypes[idx]] = 0;
                dashing[idx] = true;
                finished = true;
                break;

            case 0xa1:
                state2[132] |= 8;
                state2[123] = 10;
                finished = false;
                break;

            case 0xa2:
                state2[122]++;
                idx = script[state2[124]][state2[122]++];
                hasParams[idx] = true;
                stateTimer[shopTypes[idx]] = script[state2[124]][state2[122]++];
                velX[shopTypes[idx]] = script[state2[124]][state2[122]];
                finished = true;
                break;

            case 0xa3:
                state2[122]++;
                dirX[0] = script[state2[124]][state2[122]];
                state2[132] |= 16;
                state2[123] = 10;
                finished = false;
                break;

            case 0xa4:
                state2[129] = -1;
                state2[131] = 0;
                finished = true;
                break;

            case 0xa5:
                state2[122]++;
                idx = script[state2[124]][state2[122]++];
                dirX[shopTypes[idx]] = script[state2[124]][state2[122]];
                state2[132] |= 32;
                state2[123] = 10;
                hasStep[idx] = true;
                finished = false;
                break;

            case 0xa6:
                state2[122]++;
                idx = script[state2[124]][state2[122]++];
                // Reads four operands: index, velocity, acceleration and animation count.
                velX[shopTypes[idx]] = script[state2[124]][state2[122]++];
                accel[shopTypes[idx]] = script[state2[124]][state2[122]++];
                animCount[shopTypes[idx]] = script[state2[124]][state2[122]];
                dashing[idx] = true;
                finished = true;
                break;

            case 0xa7:
                state2[122]++;
                idx = script[state2[124]][state2[122]];
                facingLeft[shopTypes[idx]] = true;
                finished = true;
                break;

            case 0xa8:
                state2[122]++;
                idx = script[state2[124]][state2[122]];
                dodgeDone[shopTypes[idx]] = false;
                finished = true;
                break;
            case 0xa9:
                state2[122]++;
                idx = script[state2[124]][state2[122]++];
                energyAnimating[idx] = true;
                animFrom[shopTypes[idx]] = script[state2[124]][state2[122]++];
                velY[shopTypes[idx]] = script[state2[124]][state2[122]];
                finished = true;
                break;
            case 0xaa:
                state2[132] |= 64;
                state2[123] = 10;
                finished = false;
                break;
            case 0xab:
                shopTypes[0] = (short) state2[76];
                break;
            case 0xac:
                shopTypes[0] = (short) spawnSprite(0x0f, 0x41, 24, 382, -24, 180, 0);
                facingLeft[shopTypes[0]] = true;
                shopTypes[1] = 0;
                break;
            case 0xad:
                state2[122]++;
                // An index of -1 selects the fixed value 512 instead of a sprite position.
                if ((idx = script[state2[124]][state2[122]]) != -1) {
                    state2[134] = posX[shopTypes[idx]];
                    if (actionIds[shopTypes[idx]] == 0x1b3) {
                        // Sprites running action 0x1b3 are offset 32 further right.
                        state2[134] += 32;
                    }
                } else {
                    state2[134] = 512;
                }
                finished = true;
                break;
            case 0xae:
                state2[134] = posX[state2[76]];
                finished = true;
                break;
            case 0xaf:
                state2[134] = posX[0];
                finished = true;
                break;
            case 0xb0:
                state2[122]++;
                state2[135] = script[state2[124]][state2[122]++];
                state2[136] = script[state2[124]][state2[122]];
                break;
            case 0xb1:
                state2[122]++;
                state2[17] = script[state2[124]][state2[122]];
                finished = true;
                break;
            case 0xb2:
                if ((state2[65] & 1) == 0) {
                    updateButton(0);
                }
                finished = true;
                break;
            case 0xb3:
                state2[122]++;
                state2[138] = script[state2[124]][state2[122]];
                loaded2 = true;
                state2[123] = 2;
                finished = true;
                break;
            case 0xb4:
                loaded2 = true;
                finished = true;
                break;
            case 0xb5:
                state2[122]++;
                // 201 equals 0xc9, the base used by the opcodes that set state2[125]. An operand
                // of 203 stores 2.
                state2[137] = script[state2[124]][state2[122]] - 201;
                finished = true;
                break;
            case 0xb6:
                // Clears sprite slots 1 to 32, the same range that 0xec walks.
                for (int i = 1; i < 33; i++) {
                    if (spriteType[i] != 0) {
                        deactivateSprite(i);
                        spriteType[i] = 0;
                    }
                }
                break;
            case 0xb7:
                state2[122]++;
                initSprite(state2[76], script[state2[124]][state2[122]]);
                finished = false;
                break;
            case 0xb8:
                state2[122]++;
                shopTypes[script[state2[124]][state2[122]]] = 0;
                finished = true;
                break;
            case 0xb9:
                state2[122]++;
                idx = script[state2[124]][state2[122]++];
                energyDraining[idx] = true;
                animFrom[shopTypes[idx]] = script[state2[124]][state2[122]++];
                velY[shopTypes[idx]] = script[state2[124]][state2[122]];
                finished = true;
                break;
            case 0xba:
                state2[132] |= 128;
                state2[123] = 10;
                finished = false;
                break;
            case 0xbb:
                state2[140] = settings[6];
                finished = false;
                break;
            case 0xc9:
            case 0xca:
            case 0xcb:
            case 0xcc:
            case 0xcd:
            case 0xce:
            case 0xcf:
            case 0xd0:
            case 0xd1:
            case 0xd2:
            case 0xd3:
                // Gives 0 to 10. For example, 0xcb stores 2.
                state2[125] = op - 0xc9;
                finished = true;
                break;
            case 0xd4:
                // settings[6] of 0 gives 6, the same value 0xcf sets. settings[6] of 2 gives 8.
                state2[125] = 6 + settings[6];
                finished = true;
                break;
            case 0xe0:
                dialogOpen = false;
                openLevel(0x26, 6);
                state2[77] = 11;
                state2[14] = 0;
                break;
            case 0xe1:
                dialogOpen = false;
                openLevel(0x26, 6);
                state2[77] = 12;
                state2[14] = 0;
                break;
            case 0xe2:
                posY[0] = -100;
                shopTypes[0] = (short) spawnSprite(0xff, 0x41, 24, 435, 39, 189, 0);
                shopTypes[1] = (short) spawnSprite(0xff, 0x41, 24, 437, 99, 167, 0);
                shopTypes[2] = (short) spawnSprite(0xff, 0x41, 24, 438, 130, 201, 0);
                facingLeft[shopTypes[2]] = true;
                finished = true;
                break;
            case 0xe3:
                shopTypes[0] = (short) spawnSprite(0xff, 0x41, 24, 435, 39, 189, 0);
                spawnSprite(0xff, 0x41, 24, 437, 99, 167, 0);
                resetPlayer2();
                posX[0] = 288;
                posY[0] = 200;
                spriteActive[0] = true;
                facingLeft[0] = false;
                finished = true;
                break;
            case 0xe5:
                if ((state2[65] & 1) == 0) {
                    updateButton(1);
                } else {
                    facingLeft[state2[91]] = false;
                }
                facingLeft[0] = true;
                state2[122]++;
                state2[126] = script[state2[124]][state2[122]];
                finished = true;
                break;
            case 0xe6:
                updateButton(1);
                state2[123] = 5;
                state2[126] = 136;
                break;
            case 0xe7:
                shopTypes[0] = (short) spawnSprite(0xff, 0x41, 24, 435, 39, 189, 0);
                shopTypes[1] = (short) spawnSprite(0xff, 0x41, 24, 437, 99, 167, 0);
                resetPlayer2();
                posX[0] = 180;
                posY[0] = 200;
                spriteActive[0] = true;
                facingLeft[0] = false;
                finished = true;
                break;
            case 0xe8:
                shopTypes[0] = (short) spawnSprite(0x0f, 0x41, 24, 285, 603, 189, 0);
                shopTypes[1] = (short) spawnSprite(0x0f, 0x41, 24, 93, 500, 167, 0);
                // Each of the four extra sprites gets a different health bump, from 1 to 4.
                health[shopTypes[1]]++;
                shopTypes[2] = (short) spawnSprite(0x0f, 0x41, 24, 93, 548, 226, 0);
                health[shopTypes[2]] += 2;
                shopTypes[3] = (short) spawnSprite(0x0f, 0x41, 24, 93, 687, 187, 0);
                health[shopTypes[3]] += 3;
                shopTypes[4] = (short) spawnSprite(0x0f, 0x41, 24, 93, 693, 246, 0);
                health[shopTypes[4]] += 4;
                finished = true;
                break;
            case 0xe9:
                initSprite(shopTypes[0], 285);
                initSprite(shopTypes[1], 93);
                initSprite(shopTypes[2], 93);
                initSprite(shopTypes[3], 93);
                initSprite(shopTypes[4], 93);
                finished = true;
                break;
            case 0xea:
                shopTypes[1] = (short) spawnSprite(0xff, 0x41, 24, 439, 39, 189, 0);
                shopTypes[2] = (short) spawnSprite(0xff, 0x41, 24, 440, 99, 167, 0);
                shopTypes[0] = (short) spawnSprite(0xff, 0x41, 24, 436, 136, 200, 0);
                facingLeft[shopTypes[0]] = true;
                int spawned = spawnSprite(0xff, 0x41, 24, 437, 153, 175, 0);
                facingLeft[spawned] = true;
                resetPlayer2();
                posX[0] = 195;
                posY[0] = 226;
                spriteActive[0] = true;
                facingLeft[0] = false;
                finished = true;
                break;
            case 0xeb:
                shopTypes[0] = (short) spawnSprite(0x0f, 0x41, 24, 382, -24, 180, 0);
                facingLeft[shopTypes[0]] = true;
                shopTypes[1] = 0;
                posX[0] = -72;
                posY[0] = 200;
                shopTypes[2] = (short) state2[76];
                finished = true;
                break;
            case 0xec:
                // Spawns 176 to the right of the player, because 240 - 64 = 176.
                shopTypes[0] = (short) spawnSprite(0x0f, 0x41, 24, 381, posX[0] + 240 - 64, 180, 0);
                facingLeft[shopTypes[0]] = true;
                shopTypes[1] = 0;
                animFrame2[0] = 0;
                angle[0] = 0;
                shopTypes[2] = (short) state2[76];
                posX[state2[76]] = posX[0] + 88;
                angle[state2[76]] = -51200;
                accel[state2[76]] = 0;
                dodgeDone[state2[76]] = false;
                accel[state2[76]] = 0;
                for (int i = 1; i < 33; i++) {
                    // Skips the sprite in state2[76] and empty slots. Every other sprite is placed
                    // 40 left of shopTypes[0].
                    if (i == state2[76] || spriteType[i] == 0) {
                        continue;
                    }
                    posX[i] = posX[shopTypes[0]] - 40;
                    initSprite(i, 117);
                }
                finished = true;
                break;
            case 0xed:
                shopTypes[0] = (short) state2[76];
                shopTypes[1] = 0;
                // Turns the two sprites toward each other. When both are at the same x, the player
                // faces left and the other sprite does not.
                facingLeft[state2[76]] = (posX[state2[76]] < posX[0]);
                facingLeft[0] = (posX[state2[76]] >= posX[0]);
                followCamera = true;
                finished = true;
                break;
            case 0xee:
                state2[122]++;
                idx = script[state2[124]][state2[122]];
                dodgeDone[shopTypes[idx]] = true;
                break;
            case 0xef:
                startStage(45);
                inBattle = false;
                dirty = false;
                finished = false;
                break;
            case 240:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
                // Gives 1 to 6. For example, 242 stores 3. 0 stays reserved for the clear done by
                // 0x80 and 0x9b.
                state2[127] = (op - 240) + 1;
                finished = true;
                break;
            case 0xff:
                state2[3] = 13;
                state2[123] = 4;
                inBattle = false;
                dirty = true;
                finished = true;
                break;
            default:
                // Any opcode not listed above is treated as an action id and passed to startAction
                // as is.
                if (ended) {
                    ended = false;
                    state2[140] = -1;
                }
                startAction(script[state2[124]][state2[122]]);
                break;
        }
        // Moves past the opcode or its last operand. Jumps set the counter to -1, so this lands on
        // 0, the first command of the new row.
        state2[122]++;
        return finished;
    }

    /**
     * Starts vibration when it is enabled in the settings and not already running.
     */
    private static void startVibration() {
        try {
            // lastVibrateTime of 0 means no vibration is running, so a second call while vibrating
            // is ignored.
            if (settings[3] != 0 && lastVibrateTime == 0) {
                WOF.display.vibrate(1000);
                // Set only after vibrate returns. If vibrate throws, the timer stays 0 and
                // updateVibration sends no stop.
                lastVibrateTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // Vibrate not supported, ignore
        }
    }

    /**
     * Stops vibration once 165 ms have passed since it started.
     */
    private static void updateVibration() {
        // The start asks for 1000 ms, but this cuts it to about 165 ms. It only takes effect if it
        // is called regularly.
        if (lastVibrateTime > 0 && System.currentTimeMillis() - lastVibrateTime >= 165L) {
            WOF.display.vibrate(0);
            lastVibrateTime = 0;
        }
    }

    /**
     * Stops the music player.
     */
    private static void clearKeys() {
        MusicPlayer.stopMusic();
    }

    /**
     * Stores the track and also plays it when settings[9] is 1 or the
     * track is 12.
     * 
     * @param key the track to store
     */
    private static void dispatchKey(int key) {
        MusicPlayer.setStoredTrack(key);
        
        // The track is stored even when it is not played, so pollKey can start it later. Only
        // settings[9] of 1 plays it, apart from track 12.
        if (settings[9] == 1 || key == 12) {
            MusicPlayer.setPendingTrack(key);
        }
    }

    /**
     * Plays the track when settings[9] is 0; tracks 7 and 11 play regardless.
     * 
     * @param key the track to play
     */
    private static void notifyKey(int key) {
        // This is the reverse test of dispatchKey. Only settings[9] of 0 plays here, apart from
        // tracks 7 and 11. For any other settings[9] value, only those exceptions play in either
        // method.
        if (settings[9] != 0 && !(key == 7 || key == 11)) {
            return;
        }
        MusicPlayer.setPendingTrack(key);
    }

    /**
     * Plays the stored track if there is one and state2[4] is not 1.
     */
    private static void pollKey() {
        int key = MusicPlayer.getStoredTrack();
        // -1 means no track is stored.
        if (key == -1) {
            return;
        }
        if (state2[4] == 1) {
            return;
        }
        dispatchKey(key);
    }

    /**
     * Stops the music player.
     */
    private static void clearPendingKeys() {
        MusicPlayer.stopMusic();
    }

    /**
     * Stops the music player.
     */
    public static void flushKeys() {
        MusicPlayer.stopMusic();
    }

    /**
     * Runs the loading step selected by state2[56].
     */
    private void runPendingState() {
        // Collects garbage before each load step to give the load the most free heap.
        System.gc();
        switch (state2[56]) {
            case 1:
                loadOffsets();
            break;
        
            case 2:
                loadStrings(0);
            break;
        
            case 3:
                loadStrings(1);
            break;
        
            case 4:
                loadStrings(2);
            break;
        
            case 5:
                loadStrings(3);
            break;
        
            case 6:
                loadStrings(4);
            break;
        
            case 7:
                loadSpriteBlobs();
            break;
        
            case 8:
                loadAnimData();
            break;
        
            case 9:
                // Loads images 0xcb to 0xd1 into iconIds[0] to iconIds[6].
                for (int i = 0; i < 7; i++) {
                    iconIds[i] = (short) this.loadImage(0xcb + i);
                }
            break;
        
            // States 10 and 11 load nothing. Any value outside 1 to 12 also does nothing.
            case 10:
            break;
        
            case 11:
                for (int i = 0; i < 0x20; i++) {
                }
            break;
        
            case 12:
                for (int i = 0; i < 10; i++) {
                    // Entries 0x46 and 0x49 of frameTable2 keep their previous values. For
                    // example, i = 3 loads image 0xd5 into frameTable2[0x43].
                    if (i == 6 || i == 9) {
                        continue;
                    }
                    frameTable2[0x40 + i] = (short) this.loadImage(0xd2 + i);
                }
            break;
        }
    }
}
