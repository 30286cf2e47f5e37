import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts on the phone, shows its logo, and its frame loop runs through the boot screens. */
public class BootTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("WOF");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void bootsThroughLanguageMenuToTitle() throws Exception {
        assertTrue(GameCanvas.midlet == Phone.midlet);
        // First start: no language saved, so the boot ends on the language menu.
        assertTrue(Phone.waitFor(() -> GameCanvas.errorCode == 3, 10000));
        Phone.tap(Phone.key(Canvas.DOWN), 0);
        Phone.tap(Phone.key(Canvas.FIRE), 0);
        assertTrue(Phone.waitFor(() -> GameCanvas.state2[3] == 97, 20000));
        assertEquals(0, GameCanvas.errorCode);
        // The texts of all five languages are loaded; the title speaks the chosen one.
        assertEquals(1, GameCanvas.settings[16]);
        for (String[] language : GameCanvas.messages) {
            for (String text : language) {
                assertNotNull(text);
            }
        }
        assertNotEquals(GameCanvas.messages[0][185], GameCanvas.messages[GameCanvas.settings[16]][185]);
    }
}
