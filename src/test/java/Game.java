import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

/** Test helper: drives the started game through its menus as a player would. */
final class Game {
    static final int FIRE = Phone.key(Canvas.FIRE), UP = Phone.key(Canvas.UP), DOWN = Phone.key(Canvas.DOWN),
            LEFT = Phone.key(Canvas.LEFT), RIGHT = Phone.key(Canvas.RIGHT);

    static void tap(int key) throws InterruptedException {
        Phone.tap(key, 0);
    }

    static void waitScreen(int screen, long ms) throws InterruptedException {
        assertTrue("screen " + screen + ", is " + GameCanvas.gameVars[3], Phone.waitFor(() -> GameCanvas.gameVars[3] == screen, ms));
    }

    /** From a fresh start: the language menu (English), then the title. */
    static void toTitle() throws InterruptedException {
        assertTrue(Phone.waitFor(() -> GameCanvas.systemScreen == 3, 10000));
        tap(FIRE);
        waitScreen(97, 20000);
    }

    /** From the title: a new game with the first character, through its story scene into play. */
    static void toPlay() throws InterruptedException {
        tap(FIRE);
        waitScreen(26, 5000);
        tap(FIRE);
        assertTrue(Phone.waitFor(() -> {
            if (GameCanvas.gameVars[3] == 38 && GameCanvas.gameVars[123] != 4) {
                Phone.press(FIRE);
                Phone.release(FIRE);
            }
            return GameCanvas.gameVars[3] == 13;
        }, 30000));
    }
}
