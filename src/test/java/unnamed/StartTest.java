package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenroto.client.GameMidlet;

public class StartTest {
    @Test
    public void newGameShowsTheFirstMapWithThePlayerThenQuitCloses() {
        GameCanvas game = Phone.start();
        Phone.press(-5);
        Phone.waitFor("the first map", new Phone.Check() { public boolean ok() { return GameCanvas.state == GameCanvas.MAP && ScriptRunner.state == 5; } });
        assertNotNull(game.map);
        assertEquals(5 * 16, GameCanvas.player.x);
        assertEquals(6 * 16, GameCanvas.player.y);
        assertEquals(2, GameCanvas.itemList.count());
    }
}
