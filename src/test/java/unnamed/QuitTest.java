/*
 * Picks the title menu's third entry, then checks that the midlet instance is cleared and the
 * canvas stops running.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenroto.client.GameMidlet;

public class QuitTest {
    @Test
    public void quitOnTheTitleReleasesTheGame() {
        Phone.start();
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertNull(GameMidlet.instance);
        assertFalse(Phone.game.running);
    }
}
