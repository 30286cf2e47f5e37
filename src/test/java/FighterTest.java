/*
 * Drives the first fighter through walking, a held attack chain, jump kick, dash, special, leap,
 * grabs and being felled. Each move is checked by positions, the foe's hit points, the score
 * st[67], the player's state st[25] and its action id. Each test sets its foe with Fight.foe,
 * which resets the slots and the player's health. With no fixed test order, waits for st[25] 0
 * keep a new move from starting inside the last one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The first fighter's moves on foot, on stage 1, with the first key layout. */
public class FighterTest {
    static final int[] st = GameCanvas.gameVars;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("WOF");
        Game.toTitle();
        Fight.onFoot();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void walksEightWaysAndStopsAtTheMapEdges() throws Exception {
        Fight.foe(2, 400, 0, 10);   // nobody near
        Phone.tap(Game.DOWN, 600);
        int x = GameCanvas.posX[0], y = GameCanvas.posY[0];
        Phone.press(Game.DOWN);
        Phone.tap(Game.RIGHT, 300);
        Phone.release(Game.DOWN);
        // Both coordinates grow while DOWN and RIGHT are held together.
        assertTrue(GameCanvas.posX[0] > x && GameCanvas.posY[0] > y);
        // the ground's far edge (map y 72, screen 114) and the left wall (x 14) stop the walk
        Phone.tap(Game.UP, 1500);
        assertTrue("y " + GameCanvas.posY[0], GameCanvas.posY[0] >= 115 && GameCanvas.posY[0] <= 117);
        Phone.tap(Game.LEFT, 2500);
        assertTrue("x " + GameCanvas.posX[0], GameCanvas.posX[0] >= 14 && GameCanvas.posX[0] < 20);
        Phone.press(Game.DOWN);
        Phone.tap(Game.RIGHT, 400);
        Phone.release(Game.DOWN);
        // Leaving the wall diagonally takes it past x 20 and below y 118.
        assertTrue(GameCanvas.posX[0] > 20 && GameCanvas.posY[0] > 118);
    }

    @Test
    public void heldAttackChainsThreeHitsAndTheLastKnocksDown() throws Exception {
        Fight.foe(3, 30, -7, 99);
        int score = st[67];
        Set<Integer> actions = new HashSet<>();
        // FIRE is held, not tapped, so each hit can chain into the next until the foe's state
        // turns 1.
        Phone.press(Game.FIRE);
        Fight.until("knocked down", () -> {
            actions.add(GameCanvas.actionIds[0]);
            return GameCanvas.state[1] == 1;
        }, 4000);
        Phone.release(Game.FIRE);
        assertTrue(actions.toString(), actions.contains(3) && actions.contains(4) && actions.contains(6));
        assertEquals(99 - 6 - 7 - 10, GameCanvas.hitPoints[1]);   // the blows' damage (4113)
        assertEquals(score + 50 + 60 + 100, st[67]);               // hitScores per blow
    }

    @Test
    public void jumpKickAndDashStrikeOnTheWay() throws Exception {
        Fight.foe(2, 34, -7, 99);
        // st[25] 9 marks the jump; the kick lands on the way and takes 8.
        Phone.tap(Fight.JUMP, 40);
        Fight.until("jumps", () -> st[25] == 9, 1000);
        Fight.until("kicks", () -> Fight.hp(1) < 99, 2000);
        assertEquals(99 - 8, Fight.hp(1));
        Fight.until("lands", () -> st[25] == 0, 2000);
        Fight.foe(2, 70, 0, 99);   // the dash strikes only within 4 of its line
        // Two quick RIGHT taps start the dash, st[25] 8, which strikes for 9.
        Phone.tap(Game.RIGHT, 40);
        Phone.tap(Game.RIGHT, 40);
        Fight.until("dashes", () -> st[25] == 8, 1000);
        Fight.until("strikes", () -> Fight.hp(1) < 99, 2000);
        assertEquals(99 - 9, Fight.hp(1));
        Fight.until("stops", () -> st[25] == 0, 2000);
    }

    @Test
    public void specialCostsSixHealthOnceAndFellsFoesAround() throws Exception {
        Fight.foe(3, -30, -7, 40);   // behind the player
        int score = st[67];
        Phone.tap(Fight.SPECIAL, 40);
        Fight.until("felled", () -> GameCanvas.state[1] == 1, 2000);
        // Health drops from 100 to 94 as the special starts, and the same 94 after it ends shows
        // the cost is taken once.
        assertEquals(94, Fight.hp(0));
        assertEquals(40 - 8, Fight.hp(1));
        assertEquals(score + 500, st[67]);
        Fight.until("done", () -> st[25] == 0, 3000);
        assertEquals(94, Fight.hp(0));
    }

    @Test
    public void upTappedTwiceLeapsAndStrikes() throws Exception {
        Fight.foe(2, 40, -7, 99);
        // Two quick UP taps start the leap, st[25] 20 with action 39, which strikes for 12.
        Phone.tap(Game.UP, 40);
        Phone.tap(Game.UP, 40);
        Fight.until("leaps", () -> st[25] == 20 && GameCanvas.actionIds[0] == 39, 1000);
        Fight.until("strikes", () -> Fight.hp(1) < 99, 2000);
        assertEquals(99 - 12, Fight.hp(1));
        Fight.until("lands", () -> st[25] == 0, 3000);
    }

    /**
     * Walking RIGHT into a foe 24 ahead grabs it: the player's state and the foe's both become 10.
     */
    static void grab() throws InterruptedException {
        Fight.until("ready", () -> st[25] == 0, 2000);
        Fight.foe(3, 24, -7, 99);
        Phone.tap(Game.RIGHT, 60);
        Fight.until("holds", () -> st[25] == 10 && GameCanvas.state[1] == 10, 1000);
    }

    @Test
    public void aHeldFoeTakesKneesThenAThrowOrASlam() throws Exception {
        grab();
        int score = st[67];
        // FIRE on a held foe knees it for 8, and action 20 shows the hold goes on.
        Phone.tap(Game.FIRE, 40);
        Fight.until("knee", () -> Fight.hp(1) == 99 - 8, 1000);
        Fight.until("still held", () -> GameCanvas.actionIds[0] == 20, 1000);
        // RIGHT held with FIRE throws it for 20 more damage and another 100 points.
        Phone.press(Game.RIGHT);
        Phone.tap(Game.FIRE, 40);
        Phone.release(Game.RIGHT);
        Fight.until("thrown", () -> GameCanvas.state[1] == 1, 1000);
        assertEquals(99 - 8 - 20, Fight.hp(1));
        assertEquals(score + 100 + 100, st[67]);
        grab();
        // JUMP on a held foe leaps with it (player 34, foe 12), and the slam takes 20 from full
        // health.
        Phone.tap(Fight.JUMP, 40);
        Fight.until("leaps with it", () -> st[25] == 34 && GameCanvas.state[1] == 12, 1000);
        Fight.until("slams it", () -> GameCanvas.state[1] == 1, 3000);
        assertEquals(99 - 20, Fight.hp(1));
    }

    @Test
    public void aThugGrabsAStillPlayerWhoMashesFree() throws Exception {
        // A type-2 foe 20 ahead grabs a player who does nothing. Its squeeze takes 7, from 100 to
        // 93, and three LEFT taps break free.
        Fight.foe(2, 20, -7, 99);
        Fight.until("grabbed", () -> st[25] == 12 && GameCanvas.state[1] == 17, 1000);
        Fight.until("squeezed", () -> Fight.hp(0) == 93, 2000);
        for (int i = 0; i < 3; i++) {
            Phone.tap(Game.LEFT, 40);
        }
        Fight.until("free", () -> st[25] != 12 && GameCanvas.state[1] != 17, 1000);
    }

    @Test
    public void knockedDownGetsUpAndIsBrieflyImmune() throws Exception {
        Fight.foe(3, 30, -7, 99);
        Fight.now(() -> {
            GameCanvas.state[1] = 4;   // it punches; with the stagger taken before, that fells
            st[24] = 15;
        });
        Fight.until("down", () -> st[25] == 32, 2000);
        // Action 14 while down, and 41 while getting up (st[25] 11).
        assertEquals(14, GameCanvas.actionIds[0]);
        Fight.until("gets up", () -> st[25] == 11, 4000);
        assertEquals(41, GameCanvas.actionIds[0]);
        int hp = Fight.hp(0);
        // The same punch while getting up leaves health unchanged: the brief immunity.
        Fight.now(() -> GameCanvas.state[1] = 4);
        Fight.until("punch over", () -> GameCanvas.state[1] == 0, 2000);
        assertEquals(hp, Fight.hp(0));
    }
}
