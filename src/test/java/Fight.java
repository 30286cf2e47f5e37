import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

/** Test helper: stage 1 on foot, with foes put where a test needs them (between two frames). */
final class Fight {
    static final int JUMP = 42, SPECIAL = 48;   // '*' and '0' in the first key layout
    static final int[] st = GameCanvas.gameVars;

    /** Runs r on the game's thread between two frames. */
    static void now(Runnable r) throws InterruptedException {
        Display.getDisplay(Phone.midlet).callSerially(r);
        Phone.sync();
    }

    /** Empties slots 1..end-1: the foes (33), or the stage's objects too (65). Between two frames. */
    static void clear(int end) {
        for (int i = 1; i < end; i++) {
            GameCanvas.spriteType[i] = 0;
            GameCanvas.spriteIds[i] = -1;
        }
    }

    static int hp(int slot) {
        return GameCanvas.hitPoints[slot];
    }

    static int enemies() {
        int n = 0;
        for (int i = 1; i < 33; i++) {
            n += GameCanvas.spriteType[i] >= 2 && GameCanvas.spriteType[i] <= 8 ? 1 : 0;
        }
        return n;
    }

    static void until(String what, java.util.function.BooleanSupplier c, long ms) throws InterruptedException {
        assertTrue(what, Phone.waitFor(c, ms));
    }

    /** From the title: a new game, then off the mount (down + jump) and a step away from it. */
    static void onFoot() throws InterruptedException {
        Game.toPlay();
        Phone.press(Game.DOWN);
        Phone.tap(JUMP, 60);
        Phone.release(Game.DOWN);
        until("off the mount", () -> (st[65] & 1) == 0, 2000);
        now(() -> GameCanvas.spriteIds[st[91]] = GameCanvas.spriteType[st[91]] = 0);   // it leaves
        Phone.tap(Game.UP, 300);
        until("standing", () -> st[25] == 0, 2000);
    }

    /**
     * The only foe: slot 1, an idle type-t enemy dx ahead of the player and dy below it. The
     * player stands at x 100 on the ground's far edge (y 116, map y 74) facing right. A foe at
     * dy -7 stands past that edge, where no move of it can land: it stays put, and its wander
     * timer, set far off, keeps it from picking a move; yet the player's blows reach it.
     */
    static void foe(int type, int dx, int dy, int hp) throws InterruptedException {
        now(() -> {
            clear(65);
            GameCanvas.posX[0] = 100;
            GameCanvas.posY[0] = 116;
            GameCanvas.facesRight[0] = true;
            GameCanvas.spriteType[1] = type;
            GameCanvas.actionIds[1] = 93 + 24 * (type - 2);
            GameCanvas.spriteIds[1] = GameCanvas.animScripts[GameCanvas.actionIds[1]][0];   // its idle frame
            GameCanvas.wanderTimer[1] = 1000;
            GameCanvas.spacingMode[1] = GameCanvas.velX[1] = GameCanvas.velY[1] = 0;
            GameCanvas.spriteFlags[1] = 1;
            GameCanvas.spriteActive[1] = true;
            GameCanvas.actionPos[1] = GameCanvas.frameTimer[1] = GameCanvas.state[1] = 0;
            GameCanvas.cooldown[1] = GameCanvas.posZ[1] = GameCanvas.knockMeter[1] = 0;
            GameCanvas.hitPoints[1] = GameCanvas.maxHitPoints[1] = hp;
            GameCanvas.posX[1] = 100 + dx;
            GameCanvas.posY[1] = 116 + dy;
            GameCanvas.facesRight[1] = dx < 0;
            GameCanvas.hitPoints[0] = 100;
            GameCanvas.cooldown[0] = st[24] = st[28] = 0;
            st[46] = 99;
        });
    }
}
