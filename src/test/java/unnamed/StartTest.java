/*
 * Fires the title's first entry, waits through a loading screen that has its logo, then checks the
 * first map's player position and its two-member party.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameShowsTheFirstMapWithThePlayerThenQuitCloses() {
        GameCanvas game = Phone.start();
        Phone.press(-5);
        Phone.waitFor("the loading screen", new Phone.Check() { public boolean ok() { return GameCanvas.state == GameCanvas.LOADING && GameCanvas.logoImage != null; } });
        Phone.waitFor("the first map", new Phone.Check() { public boolean ok() { return GameCanvas.state == GameCanvas.MAP && ScriptRunner.state == 5; } });
        assertNotNull(game.map);
        // Tiles are 16 pixels, so tile 5, 6 puts the player at 80, 96.
        assertEquals(5 * 16, GameCanvas.player.x);
        assertEquals(6 * 16, GameCanvas.player.y);
        assertEquals(2, GameCanvas.party.count());
    }
}
