/*
 * Exercises lives, continue and game over by setting the level timer to 1 so that it runs out,
 * then following what the game does next. With a life left in gameVars[94], the player re-enters
 * at full health. With none, the continue screen (32) appears: FIRE continues, while DOWN then
 * FIRE goes to game over (17) and then the title (97). Tests share one MIDlet and run in name
 * order, and the @Before step returns to play (screen 13) between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Lives, continue and game over. The level timer running out is what takes the player down. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("WOF");
        Game.toTitle();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Before
    public void play() throws Exception {
        // A test that ended on the title first needs the title to settle before play can be
        // started again.
        if (GameCanvas.gameVars[3] != 13) {
            Game.waitScreen(97, 10000);
            Game.toPlay();
        }
    }

    private static void timeRunsOut() throws InterruptedException {
        // At 1, the next tick of the timer expires it; the helper then waits up to 5 s for
        // gameVars[25] to reach 5.
        GameCanvas.gameVars[46] = 1;
        assertTrue(Phone.waitFor(() -> GameCanvas.gameVars[25] == 5, 5000));
    }

    @Test
    public void aLifeIsTakenAndThePlayerDropsBackIn() throws Exception {
        GameCanvas.gameVars[94] = 1;
        timeRunsOut();
        assertTrue(Phone.waitFor(() -> GameCanvas.gameVars[25] == 36, 10000));
        // The one life was spent on re-entry, dropping from 1 to 0.
        assertEquals(0, GameCanvas.gameVars[94]);
        assertEquals(100, GameCanvas.hitPoints[0]);
        // After re-entry the shield counter is positive and the timer has been reset above 1.
        assertTrue(GameCanvas.gameVars[28] > 0);
        assertTrue(GameCanvas.gameVars[46] > 1);
    }

    @Test
    public void noLifeLeftAsksToContinueAndYesGoesOn() throws Exception {
        GameCanvas.gameVars[94] = 0;
        GameCanvas.gameVars[67] = 4321;
        timeRunsOut();
        Game.waitScreen(32, 10000);
        // The score is saved per fighter: with fighter 2 selected in settings[6], it goes to
        // settings[12].
        assertEquals(4321, GameCanvas.settings[10 + GameCanvas.settings[6]]);
        Game.tap(Game.FIRE);
        Game.waitScreen(13, 10000);
        assertEquals(1, GameCanvas.gameVars[94]);
        assertEquals(100, GameCanvas.hitPoints[0]);
    }

    @Test
    public void noToContinueIsGameOverThenTheTitle() throws Exception {
        GameCanvas.gameVars[94] = 0;
        timeRunsOut();
        Game.waitScreen(32, 10000);
        // DOWN moves the prompt's choice to "no".
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.waitScreen(17, 5000);
        Game.waitScreen(97, 15000);
    }

    @Test
    public void onHardTheLastCreditSpentIsGameOver() throws Exception {
        GameCanvas.settings[5] = 2;
        GameCanvas.gameVars[94] = 0;
        // Hard difficulty with no credits left skips the continue screen and goes straight to game
        // over.
        GameCanvas.gameVars[95] = 0;
        timeRunsOut();
        Game.waitScreen(17, 10000);
        // Normal difficulty is restored before the title so that the later test runs on it.
        GameCanvas.settings[5] = 1;
        Game.waitScreen(97, 15000);
    }

    @Test
    public void zTheStageResultsPassingAScoreThresholdGiveALife() throws Exception {
        int lives = GameCanvas.gameVars[94];
        GameCanvas.gameVars[68] = 0;
        // The score starts 500 below the first threshold, so the results screen's tally crosses
        // it.
        GameCanvas.gameVars[67] = GameCanvas.scoreThresholds[0] - 500;
        // The screen change runs through callSerially, so it lands on the display's event thread
        // between frames.
        javax.microedition.lcdui.Display.getDisplay(Phone.midlet).callSerially(() -> GameCanvas.gameVars[3] = 24);
        assertTrue(Phone.waitFor(() -> GameCanvas.gameVars[94] == lives + 1, 10000));
        assertEquals(1, GameCanvas.gameVars[68]);
    }
}
