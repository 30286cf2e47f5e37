/*
 * Checks pause, interruption, the quit prompt, music resume and vibration from the play screen,
 * with each test first waiting until no menu is open (gameVars[4] == 0). SOFT_RIGHT toggles pause
 * (1) and SOFT_LEFT opens the quit prompt (3). Music checks read MusicPlayer's private
 * currentTrack and player fields by reflection. The test order is not fixed, so tests that change
 * settings or the stored track set them back before returning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pause, interruption, quit to title, music and vibration, from the play screen. */
public class PauseTest {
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
        if (GameCanvas.gameVars[3] != 13) {
            Game.waitScreen(97, 10000);
            Game.toPlay();
        }
        assertTrue(Phone.waitFor(() -> GameCanvas.gameVars[4] == 0, 5000));
    }

    @Test
    public void rightSoftKeyPausesAndResumesWithTheStageMusic() throws Exception {
        Game.tap(Phone.SOFT_RIGHT);
        assertEquals(1, GameCanvas.gameVars[4]);
        // A frozen timer over 1.5 s shows that the pause really stops play.
        int time = GameCanvas.gameVars[46];
        Thread.sleep(1500);
        assertEquals(time, GameCanvas.gameVars[46]);
        Game.tap(Phone.SOFT_RIGHT);
        assertEquals(0, GameCanvas.gameVars[4]);
        // Resuming restarts the stage's music track, held in gameVars[43].
        assertEquals(GameCanvas.gameVars[43], MusicPlayer.getStoredTrack());
    }

    /**
     * Opens a private static MusicPlayer field; get(null) works because the fields are static.
     */
    private static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object musicPlayer(String name) throws Exception {
        return field(name).get(null);
    }

    /**
     * The music is stopped and currentTrack cleared to -1, so a later track 30 can only come from
     * the resume after the pause. 400 is Player.STARTED, meaning track 30 is actually playing.
     */
    private static boolean resumePlaysTheStoredTrack() throws Exception {
        Thread.sleep(300);
        MusicPlayer.stopMusic();
        field("currentTrack").set(null, -1);
        MusicPlayer.setStoredTrack(30); // a track no sound effect uses
        Game.tap(Phone.SOFT_RIGHT);
        Game.tap(Phone.SOFT_RIGHT);
        return Phone.waitFor(() -> {
            try {
                return Integer.valueOf(30).equals(musicPlayer("currentTrack")) && musicPlayer("player") != null
                        && ((javax.microedition.media.Player) musicPlayer("player")).getState() == 400;
            } catch (Exception e) {
                // A field read failing midway is treated as "not playing yet", so polling goes on.
                return false;
            }
        }, 5000);
    }

    @Test
    public void onlyMusicModeWithAVolumeResumesTheMusic() throws Exception {
        // A non-zero sound mode with a volume, then a zero volume in mode 0, must both keep the
        // music off; only mode 0 with volume 5 plays it.
        GameCanvas.settings[2] = 1;
        GameCanvas.settings[1] = 3;
        assertFalse(resumePlaysTheStoredTrack());
        GameCanvas.settings[2] = 0;
        GameCanvas.settings[1] = 0;
        assertFalse(resumePlaysTheStoredTrack());
        GameCanvas.settings[1] = 5;
        assertTrue(resumePlaysTheStoredTrack());
        // The volume and the stage track are restored for the other tests.
        GameCanvas.settings[1] = 3;
        MusicPlayer.setStoredTrack(GameCanvas.gameVars[43]);
    }

    @Test
    public void hiddenCanvasComesBackOnThePauseMenu() throws Exception {
        // The canvas is hidden and shown again the way an incoming call would do it, and must come
        // back on the pause menu.
        GameCanvas.midlet.canvas.hideNotify();
        GameCanvas.midlet.canvas.showNotify();
        assertTrue(Phone.waitFor(() -> GameCanvas.gameVars[4] == 1, 5000));
        Game.tap(Phone.SOFT_RIGHT);
        assertEquals(0, GameCanvas.gameVars[4]);
    }

    @Test
    public void quitPromptNoResumesYesSavesTheBestAndGoesToTheTitle() throws Exception {
        Game.tap(Phone.SOFT_LEFT);
        assertEquals(3, GameCanvas.gameVars[4]);
        // FIRE on the prompt's default choice answers "no" and resumes play.
        Game.tap(Game.FIRE);
        assertEquals(0, GameCanvas.gameVars[4]);
        assertEquals(13, GameCanvas.gameVars[3]);
        GameCanvas.gameVars[67] = 777;
        Game.tap(Phone.SOFT_LEFT);
        // UP selects "yes"; quitting saves 777 as this fighter's best.
        Game.tap(Game.UP);
        Game.tap(Game.FIRE);
        Game.waitScreen(97, 5000);
        assertEquals(777, GameCanvas.settings[10 + GameCanvas.settings[6]]);
    }

    @Test
    public void anEnemyShotHitVibratesOnlyWhenVibrationIsOn() throws Exception {
        for (int vibration = 1; vibration >= 0; vibration--) {
            GameCanvas.settings[3] = vibration;
            int hp = GameCanvas.hitPoints[0];
            // This waits until there is no shield, no hit cooldown, the player is in a calm state
            // and no earlier vibration is recorded, so the shot's hit and its vibration can be
            // told apart.
            assertTrue(Phone.waitFor(() -> GameCanvas.gameVars[28] == 0 && GameCanvas.cooldown[0] == 0 && GameCanvas.gameVars[25] < 2 && GameCanvas.lastVibrateTime == 0, 10000));
            // A type-67 shot is placed 12 px left of the player, moving right at 4 px per frame.
            GameCanvas.posX[1] = GameCanvas.posX[0] - 12;
            GameCanvas.posY[1] = GameCanvas.posY[0];
            GameCanvas.velX[1] = 4;
            GameCanvas.spriteType[1] = 67;
            assertTrue(Phone.waitFor(() -> GameCanvas.hitPoints[0] < hp || GameCanvas.lastVibrateTime > 0, 5000));
            // A vibration must show within 300 ms only when vibration is on; the hit lands either
            // way.
            assertEquals(vibration == 1, Phone.waitFor(() -> GameCanvas.lastVibrateTime > 0, 300));
            assertTrue(Phone.waitFor(() -> GameCanvas.hitPoints[0] < hp, 2000));
        }
    }
}
