import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The choice, the picture and where each kind of scene leads, through one game with the archer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneRulesTest {
    static final int[] st = GameCanvas.gameVars;

    @BeforeClass
    public static void start() throws Exception {
        Scenes.bootToTitle();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.release(Scenes.RIGHT);
        Phone.stop();
    }

    @Test
    public void a_answeringNoTakesTheOtherBranchWithoutACard() throws Exception {
        Scenes.key(Scenes.FIRE, () -> st[3] == 26);
        Scenes.key(Scenes.LEFT, () -> st[61] == 3);
        Scenes.key(Scenes.FIRE, () -> st[3] == 35);
        Scenes.waitLine(6);
        assertEquals(9, st[125]); // the archer's face, 69 + 3
        Scenes.next();
        Scenes.waitLine(7);
        Scenes.next();
        assertTrue(Phone.waitFor(() -> st[123] == 6, 3000));
        Scenes.key(Scenes.DOWN, () -> st[128] == 1);
        // No card (that would wait in mode 9): row 24 loads stage 1 at once.
        Scenes.key(Scenes.FIRE, () -> st[124] == -1);
        assertEquals(0, GameCanvas.settings[7]);
        assertTrue(Phone.waitFor(() -> st[3] == 13, 10000));
        assertEquals(0, st[43]);
    }

    @Test
    public void b_bossScenesGoBackToPlay() throws Exception {
        for (int row : new int[] {10, 11, 12, 13, 14, 15, 22}) {
            Scenes.startScene(row);
            Scenes.waitLine(row == 22 ? 18 : 17);
            assertEquals(row == 22 ? 0 : row - 9, st[127]); // "... <boss 191+stage>, prepare to fight!"
            Scenes.next();
            assertTrue(Phone.waitFor(() -> st[3] == 13 && st[124] == -1, 3000));
            assertEquals(0, st[127]);
        }
    }

    @Test
    public void c_stageOutroShowsItsPictureThenResultsAndTheNextStageScene() throws Exception {
        Scenes.startScene(16); // as the boss's death or the stage's exit starts it
        Scenes.waitLine(19);
        Scenes.next();
        assertTrue(Phone.waitFor(() -> st[123] == 2 && st[133] == 0, 3000));
        assertTrue(GameCanvas.locked);
        assertFalse(GameCanvas.messageBoxShown); // the picture, no box over it
        assertTrue(GameCanvas.variantSlots[0][113] >= 750);
        Scenes.key(Scenes.FIRE, () -> st[3] == 24);
        // Results, then stage 2 opens with its scene; the picture's black screen is gone.
        Scenes.waitLine(10);
        assertFalse(GameCanvas.locked);
        Scenes.next();
        Scenes.waitLine(11);
        // "No" gave no card in scene 1, so this scene gives it (bit 4 on normal difficulty).
        Scenes.key(Scenes.FIRE, () -> st[123] == 9);
        assertEquals(4, GameCanvas.settings[7]);
        Scenes.key(Scenes.FIRE, () -> st[3] == 25 && st[59] == 1);
        assertEquals(1, st[43]);
    }

    @Test
    public void d_lastStagesResultsLeadToTheEndingsQuestionAndTheFinalTally() throws Exception {
        assertTrue(Phone.waitFor(() -> st[3] == 13, 20000)); // stage 2 loaded and played
        st[43] = 5;
        Scenes.startScene(21);
        Scenes.waitLine(24);
        Scenes.next();
        assertTrue(Phone.waitFor(() -> st[3] == 24, 3000));
        assertTrue(Phone.waitFor(() -> st[123] == 6 && st[121] == 25, 20000));
        assertEquals(6, st[43]);
        assertEquals(-1, st[140]); // the warlord asks: not under the fighter's name
        Scenes.key(Scenes.FIRE, () -> st[133] == 2);
        Scenes.key(Scenes.FIRE, () -> st[3] == 41);
    }
}
