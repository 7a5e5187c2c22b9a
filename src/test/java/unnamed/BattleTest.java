package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
    @Test
    public void aRandomBattleWonOnAutoPaysGoldAndExperienceAndPutsThePartyBack() {
        GameCanvas game = Phone.newGame();
        Phone.toSecondMap();
        for (int i = 0; i < 20 && GameCanvas.state != GameCanvas.BATTLE; i++) {
            Phone.hold(i % 2 == 0 ? -4 : -3, 30);
        }
        assertEquals(GameCanvas.state, GameCanvas.BATTLE);
        int x = GameCanvas.player.x;
        GameCanvas.bonusValues[0][GameCanvas.attackIndex] = 400;
        Phone.waitFor("the battle menu", new Phone.Check() { public boolean ok() { return BattleScene.state == 1; } });
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor("the end of the battle", new Phone.Check() { public boolean ok() { return GameCanvas.state == GameCanvas.MAP; } });
        assertTrue(game.checksum > 0);
        assertTrue(game.timeStamps[0] > 0);
        assertEquals(x, GameCanvas.player.x);
        assertFalse(game.inBattle);
    }
}
