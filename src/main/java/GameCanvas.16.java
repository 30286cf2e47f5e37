import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean inBattle;
    public static WOF midlet;
    public static int counter;
    public static int exitCode2;
    public static boolean ended;
    public static String[] messages2 = new String[]{"", ""};
    public static short[][] spriteFrames;
    public static int[] state2;
    public static boolean[] attributes;
    public static int[] keyMasks;
    public static int[] dirX;
    public static int[] hitPoints;
    public static int[] animFrom;
    public static int[] velX;
    public static int[] velY;
    public static int[] accel;
    public static int[] angle;
    public static int[] spriteType;
    public static int[] posX;
    public static int[] posY;
    public static int[] animFrame;
    public static int[] stateTimer;
    public static int[] animCount;
    public static int[] angleLimit;
    public static int[] actionIds;
    public static short[] shortBuffer;
    public static boolean dirty;
    public static boolean locked;
    public static short[] shopTypes;
    public static boolean[] hasLink;
    public static boolean[] energyAnimating;
    public static boolean[] energyDraining;
    public static boolean[] hasParams;
    public static boolean[] dashing;
    public static boolean[] hasStep;

    private void updateState() {
        // Mode 0 means nothing is active, so no movement or countdown runs.
        if (state2[123] == 0) {
            return;
        }
        // A negative state2[129] means no scroll target. The final scroll is by state2[129] +
        // state2[14], which is the gap between the target and -state2[14].
        if (state2[129] >= 0) {
            if (-state2[14] > state2[129]) {
                scrollBy(-4);
                if (-state2[14] <= state2[129]) {
                    scrollBy(state2[129] + state2[14]);
                    state2[129] = -1;
                }
            } else {
                scrollBy(4);
                if (-state2[14] >= state2[129]) {
                    scrollBy(state2[129] + state2[14]);
                    state2[129] = -1;
                }
            }
        }
        if (state2[135] > 0) {
            state2[135]--;
            // Sprite 0 is skipped. Every other live sprite moves by state2[136] per tick and stays
            // on action 94 + (type - 2) * 24, then takes the action one below on the last tick;
            // for type 3 that is 118, then 117.
            for (int i = 1; i < 33; i++) {
                if (spriteType[i] != 0) {
                    posX[i] += state2[136];
                    if (state2[135] != 0) {
                        // initSprite is called only when the action differs, not on every tick of
                        // the shift.
                        if (actionIds[i] != 94 + (spriteType[i] - 2) * 24) {
                            initSprite(i, 94 + (spriteType[i] - 2) * 24);
                        }
                    } else {
                        initSprite(i, 93 + (spriteType[i] - 2) * 24);
                    }
                }
            }
        }
        // The view scrolls by state2[130] once per tick for state2[131] ticks.
        if (state2[131] > 0) {
            state2[131]--;
            scrollBy(state2[130]);
        }
        // Advance the pending movements of the six linked sprites
        for (int i = 0; i < 6; i++) {
            if (hasLink[i]) {
                // velX and velY are used as magnitudes here. The direction comes from which side
                // of the target the sprite is on, and reaching the target clamps the position and
                // clears the flag.
                if (posX[shopTypes[i]] > dirX[shopTypes[i]]) {
                    posX[shopTypes[i]] -= velX[shopTypes[i]];
                    if (posX[shopTypes[i]] <= dirX[shopTypes[i]]) {
                        posX[shopTypes[i]] = dirX[shopTypes[i]];
                        hasLink[i] = false;
                    }
                } else {
                    posX[shopTypes[i]] += velX[shopTypes[i]];
                    if (posX[shopTypes[i]] >= dirX[shopTypes[i]]) {
                        posX[shopTypes[i]] = dirX[shopTypes[i]];
                        hasLink[i] = false;
                    }
                }
            }
            if (energyAnimating[i]) {
                if (posY[shopTypes[i]] > animFrom[shopTypes[i]]) {
                    posY[shopTypes[i]] -= velY[shopTypes[i]];
                    if (posY[shopTypes[i]] <= animFrom[shopTypes[i]]) {
                        posY[shopTypes[i]] = animFrom[shopTypes[i]];
                        energyAnimating[i] = false;
                    }
                } else {
                    posY[shopTypes[i]] += velY[shopTypes[i]];
                    if (posY[shopTypes[i]] >= animFrom[shopTypes[i]]) {
                        posY[shopTypes[i]] = animFrom[shopTypes[i]];
                        energyAnimating[i] = false;
                    }
                }
            }
            // Unlike the two moves above, this checks before stepping and never clamps, so the
            // sprite can end past animFrom by up to one velY. velY is signed here.
            if (energyDraining[i]) {
                if ((velY[shopTypes[i]] > 0 && posY[shopTypes[i]] >= animFrom[shopTypes[i]]) || (velY[shopTypes[i]] < 0 && posY[shopTypes[i]] <= animFrom[shopTypes[i]])) {
                    energyDraining[i] = false;
                } else {
                    posY[shopTypes[i]] += velY[shopTypes[i]];
                }
            }
            if (hasParams[i]) {
                // The count is decremented before the move, so a count of 3 gives two steps.
                animCount[shopTypes[i]]--;
                if (animCount[shopTypes[i]] > 0) {
                    posX[shopTypes[i]] += velX[shopTypes[i]];
                } else {
                    hasParams[i] = false;
                }
            }
            if (dashing[i]) {
                // accel grows by 256 each tick, so the sweep speeds up. From accel -512 the steps
                // are -512, -256, 0, 256 and so on, until angle passes angleLimit and is clamped.
                angle[shopTypes[i]] += accel[shopTypes[i]];
                accel[shopTypes[i]] += 256;
                if (angle[shopTypes[i]] > angleLimit[shopTypes[i]]) {
                    angle[shopTypes[i]] = angleLimit[shopTypes[i]];
                    dashing[i] = false;
                }
            }
        }
        // The outer loop runs once. The inner one keeps dispatching while the handler leaves
        // running true, so modes 3 and 9 can hand over to step() in the same tick.
        while (true) {
            boolean running = true;
            while (running && state2[124] != -1) {
                switch (state2[123]) {
                    case 1:
                        running = step();
                        break;
                    case 2:
                        if (state2[133] != -1) {
                            state2[139]--;
                            if (state2[139] == 10 || state2[139] == 0) {
                                if (state2[133] == 0) {
                                    spriteFrames[0][113] = (short) loadImageSlot(spriteFrames[0][113], 15, 0);
                                } else if (state2[133] == 1) {
                                    // This gives slot 17 when the counter is 10 and slot 18 when
                                    // it reaches 0.
                                    spriteFrames[0][113] = (short) loadImageSlot(spriteFrames[0][113], (289 - state2[139] / 10) - 271, 0);
                                } else if (state2[133] == 2) {
                                    spriteFrames[0][113] = (short) loadImageSlot(spriteFrames[0][113], 16, 0);
                                }
                            }
                        }


                        if (state2[126] > 0) {
                            scrollBy(6);
                            state2[126] -= 4;
                            if (state2[126] <= 0 && actionIds[0] != 0 && (state2[65] & 1) == 0) {
                                updateButton(0);
                            }
                            movePlayer(2, 0);
                            if (posX[0] < 60) {
                                if (state2[126] <= 0) {
                                                                        posX[0] = 60;                                    
                                } else {
                                    posX[0] += 8;
                                    if (posX[0] > 60) {
                                        posX[0] = 60;
                                    }
                                }
                            }
                        } else {
                            // When entered through startAction(0), confirm is accepted only after
                            // 45 ticks in this phase. The counter is capped at 100.
                            if (state2[121] == 0) {
                                exitCode2++;
                                if (exitCode2 > 100) {
                                    exitCode2 = 100;
                                }
                            }
                            if (isKeyDown(keyMasks[0] | (1 << animFrame[0])) && (state2[121] != 0 || exitCode2 >= 45)) {
                                state2[123] = 1;
                                
                                 ended=true;
                            }
                        }
                        running = false;
                        break;
                    case 3:
                        state2[123] = 1;
                        break;
                    case 4:
                        if (state2[3] == 13 || state2[3] == 23) {
                            setMessages(messages2[0], getString(92, 2));
                        }
                        // state2[124] set to -1 ends the inner loop, and the loop does not run on
                        // later ticks while it stays -1.
                        state2[124] = -1;
                        velY[0] = 0;
                        break;
                    case 5:
                        // state2[126] drops by 8 each tick and the arc starts only when it equals
                        // 16 exactly, so its starting value must be 16 plus a multiple of 8 or the
                        // arc never starts.
                        state2[126] -= 8;
                        posX[0] += 8;
                        scrollBy(8);
                        if (state2[126] == 16) {
                            accel[0] = -2688;
                            updateButton(8);
                        } else if (state2[126] < 16) {
                            // Starting from accel -2688 and adding 192 per tick, angle comes back
                            // to exactly 0 after 29 ticks and first turns positive on tick 30,
                            // where it is snapped to 0 and the mode ends.
                            angle[0] += accel[0];
                            accel[0] += 192;
                            if (accel[0] > 0 && angle[0] > 0) {
                                angle[0] = 0;
                                state2[123] = 1;
                                updateButton(0);
                                state2[25] = 0;
                                if (state2[124] == 23) {
                                    state2[102] = 320;
                                }
                            }
                        }
                        running = false;
                        break;
                    case 6:
                        if (isKeyDown((1 << animFrame[1]) | (1 << animFrame[2])) || isKeyDown(keyMasks[3] | keyMasks[4])) {
                            state2[128] ^= 1;
                        } else if (isKeyDown(keyMasks[0] | (1 << animFrame[0]))) {
                            state2[123] = 1;
                            state2[127] = 0;
                        }
                        running = false;
                        break;
                    case 7:
                        // Sprite state2[76] moves left 4 per tick until it is past x = -32.
                        posX[state2[76]] -= 4;
                        if (posX[state2[76]] < -32) {
                            state2[123] = 1;
                            state2[127] = 0;
                        }
                        running = false;
                        break;
                    case 8:
                        posX[0] += velX[0];
                        if ((velX[0] < 0 && posX[0] < dirX[0]) || (velX[0] > 0 && posX[0] > dirX[0])) {
                            posX[0] = dirX[0];
                            state2[123] = 1;
                        }
                        running = false;
                        break;
                    case 9:
                        if (isKeyDown(1 << animFrame[0])) {
                            inBattle = false;
                            locked = false;
                            state2[123] = 1;
                            state2[127] = 0;
                        } else {
                            running = false;
                        }
                        break;
                    // Only the first set bit of state2[132] is checked, in the order 1, 2, 64,
                    // 128, 4, 8, 16, 32. The mode returns to 1 and the mask is cleared once that
                    // condition holds.
                    case 10:
                        if ((state2[132] & 1) != 0) {
                            if (state2[129] < 0) {
                                state2[123] = 1;
                            } else if (isKeyDown(keyMasks[0] | (1 << animFrame[0]))) {
                                scrollBy(state2[129] + state2[14]);
                                state2[123] = 1;
                            }
                        } else if ((state2[132] & 2) != 0) {
                            int i = 0;
                            while (i < 6 && !hasLink[i]) {
                                i++;
                            }
                            if (i == 6) {
                                state2[123] = 1;
                            }
                        } else if ((state2[132] & 64) != 0) {
                            int i2 = 0;
                            while (i2 < 6 && !energyAnimating[i2]) {
                                i2++;
                            }
                            if (i2 == 6) {
                                state2[123] = 1;
                            }
                        } else if ((state2[132] & 128) != 0) {
                            int i3 = 0;
                            while (i3 < 6 && !energyDraining[i3]) {
                                i3++;
                            }
                            if (i3 == 6) {
                                state2[123] = 1;
                            }
                        } else if ((state2[132] & 4) != 0) {
                            if (state2[131] <= 0) {
                                state2[123] = 1;
                            }
                        } else if ((state2[132] & 8) != 0) {
                            int i4 = 0;
                            while (i4 < 6 && !dashing[i4]) {
                                i4++;
                            }
                            if (i4 == 6) {
                                state2[123] = 1;
                            }
                        } else if ((state2[132] & 16) != 0) {
                            if (posX[0] < dirX[0]) {
                                state2[123] = 1;
                            }
                        } else if ((state2[132] & 32) != 0) {
                            // This stops at the first slot whose sprite, offset by state2[14], has
                            // not yet reached dirX. Later slots are not checked until that one
                            // finishes.
                            int i5 = 0;
                            while (i5 < 6) {
                                if (hasStep[i5]) {
                                    if (posX[shopTypes[i5]] - state2[14] < dirX[shopTypes[i5]]) {
                                        break;
                                    }
                                    dirX[shopTypes[i5]] = posX[shopTypes[i5]] - state2[14];
                                    hasStep[i5] = false;
                                }
                                i5++;
                            }
                            if (i5 == 6) {
                                state2[123] = 1;
                            }
                        }

                        if (state2[123] == 1) {
                            state2[132] = 0;
                        }
                        running = false;
                        break;
                }
            }//internal loop
            return;
        }
    }

    /**
     * This enters mode 2 with state2[121] set to i, which decides whether confirm needs the
     * 45-tick wait.
     */
    private static void startAction(int i) {
        state2[121] = i;
        inBattle = true;
        state2[123] = 2;
    }

}
