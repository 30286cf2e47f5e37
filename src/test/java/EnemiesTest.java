/*
 * Puts one foe beside the standing player, forces its state, and checks the player's health or the
 * score st[67]. The tests vary the difficulty settings[5] and put it back to 1, and stop resets it
 * too. With no fixed order, each test waits for st[25] 0 first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The normal foes (types 2..8): their moves land, their blows and scores follow the difficulty. */
public class EnemiesTest {
    static final int[] st = GameCanvas.gameVars;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("WOF");
        Game.toTitle();
        Fight.onFoot();
    }

    @AfterClass
    public static void stop() throws Exception {
        GameCanvas.settings[5] = 1;
        Phone.stop();
    }

    @Test
    public void everyMoveOfTheirListsLandsAndATackleFells() throws Exception {
        for (int move : new int[] {4, 15, 20, 24, 25, 36, 50}) {   // the states attackStates picks
            Fight.until("ready", () -> st[25] == 0, 4000);
            Fight.foe(3, 40, -7, 99);
            Fight.now(() -> GameCanvas.state[1] = move);
            // The loop's next pass waits for st[25] 0, so a move starts only once the player is
            // ready again.
            Fight.until("move " + move + " lands", () -> Fight.hp(0) < 100, 3000);
        }
        assertEquals(32, st[25]);   // the tackle's stagger (20) knocks down
    }

    @Test
    public void theirBlowsHurtMoreOnHarderDifficulty() throws Exception {
        // In integer division: 8 × 4 / 5 = 6, 8 × 5 / 5 = 8, 8 × 6 / 5 = 9.
        int[] hurt = {6, 8, 9};     // a type-3 dash: 8 by (4 + difficulty) / 5
        for (int d = 0; d < 3; d++) {
            GameCanvas.settings[5] = d;
            Fight.until("ready", () -> st[25] == 0, 3000);
            Fight.foe(3, 40, -7, 99);
            Fight.now(() -> GameCanvas.state[1] = 25);
            Fight.until("hit", () -> Fight.hp(0) < 100, 2000);
            assertEquals(100 - hurt[d], Fight.hp(0));
        }
        GameCanvas.settings[5] = 1;
    }

    @Test
    public void aBlowAndAKillScoreByDifficultyAndTheFoeBlinksAway() throws Exception {
        GameCanvas.settings[5] = 2;
        Fight.until("ready", () -> st[25] == 0, 3000);
        Fight.foe(4, 30, -7, 6);
        Fight.now(() -> GameCanvas.spriteSubtype[1] = 3);   // subtype 3: kill score 600
        int score = st[67];
        Phone.tap(Game.FIRE, 40);
        Fight.until("dying", () -> GameCanvas.state[1] == 5, 2000);
        // At difficulty 2 a 50-point blow scores 50 × 6 / 5 = 60.
        assertEquals(score + 50 * 6 / 5, st[67]);
        boolean[] blinked = {false};
        // The |= runs first on every poll, so blinked keeps any frame where the foe was hidden
        // before its slot emptied.
        Fight.until("gone", () -> (blinked[0] |= !GameCanvas.spriteActive[1]) && GameCanvas.spriteType[1] == 0, 4000);
        assertTrue(blinked[0]);
        // 60 for the blow plus 600 × 6 / 5 = 720 for the kill.
        assertEquals(score + 60 + 600 * 6 / 5, st[67]);
        GameCanvas.settings[5] = 1;
    }

    @Test
    public void aWaveSpawnsWithHitPointsScaledByDifficulty() throws Exception {
        GameCanvas.settings[5] = 0;
        Fight.now(() -> Fight.clear(33));
        Phone.press(Game.RIGHT);
        Fight.until("wave", () -> st[44] == 1, 8000);
        Phone.release(Game.RIGHT);
        short[] row = GameCanvas.scriptRows[0];
        // Each row entry takes 8 shorts; entry 0 is skipped and entry k fills slot k.
        for (int k = 1, slot = 1; k < row.length / 8; k++, slot++) {
            // Difficulty 0 scales hit points by 4 / 5, so a table value of 30 gives 24.
            int hp = GameCanvas.enemyHitPoints[row[8 * k + 1]][row[8 * k + 2] - 1] * 4 / 5;
            assertEquals(row[8 * k], GameCanvas.spriteType[slot]);
            assertEquals(hp, GameCanvas.maxHitPoints[slot]);
        }
        GameCanvas.settings[5] = 1;
    }
}
