/*
 * Plays whole battles through the running game, driving it only with key presses and waits from
 * Phone, then checks the state, scripts, rewards and party data. walkUntilBattle, autoAttack and
 * talkTo are shared steps. Attack stats are raised before auto attack so the wins come quickly,
 * and HP and agility are lowered to force a loss.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
    @Test
    public void aRandomBattleWonOnAutoPaysGoldAndExperienceAndPutsThePartyBack() {
        GameCanvas game = Phone.newGame();
        Phone.toSecondMap();
        walkUntilBattle();
        assertEquals(GameCanvas.BATTLE, GameCanvas.state);
        // The player's x is kept so the test can show the party stands where it stood before the
        // battle.
        int x = GameCanvas.player.x;
        GameCanvas.roleStats[0][GameCanvas.attackIndex] = 400;
        autoAttack();
        Phone.waitFor("the end of the battle", new Phone.Check() { public boolean ok() { return GameCanvas.state == GameCanvas.MAP; } });
        assertTrue(game.coins > 0);
        assertTrue(game.experience[0] > 0);
        assertEquals(x, GameCanvas.player.x);
        assertFalse(game.inBattle);
    }

    @Test
    public void aLostBattleRunsTheEndScriptBackToTheTitle() {
        Phone.newGame();
        Phone.toSecondMap();
        // Giving both members HP 1 and agility 0 makes the random battle a loss.
        for (int id = 0; id < 2; id++) {
            GameCanvas.currentHp[id] = 1;
            GameCanvas.roleStats[id][GameCanvas.agilityIndex] = 0;
        }
        walkUntilBattle();
        Phone.waitForState(GameCanvas.MESSAGE);
        assertEquals("/end.s", ScriptRunner.currentScript);
        Phone.waitForState(GameCanvas.TITLE);
    }

    static void walkUntilBattle() {
        // Alternates key codes -2 and -1, each held with 30, at most twenty times, and stops as
        // soon as the state is BATTLE.
        for (int i = 0; i < 20 && GameCanvas.state != GameCanvas.BATTLE; i++) {
            Phone.hold(i % 2 == 0 ? -2 : -1, 30);
        }
    }

    /** Picks auto attack (the third entry) in the battle menu. */
    static void autoAttack() {
        // BattleScene.state 1 is taken to mean the menu is open; the two -2 presses move down to
        // the third entry, and -5 confirms it.
        Phone.waitFor("the battle menu", new Phone.Check() { public boolean ok() { return BattleScene.state == 1; } });
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
    }

    /** Stands below the actor named, facing up, and presses fire. */
    static void talkTo(String name) {
        Character actor = Phone.game.dialog.findActorByName(name);
        // The position is set directly, 16 below the actor, instead of walking there.
        GameCanvas.player.x = actor.x;
        GameCanvas.player.y = actor.y + 16;
        Phone.press(-1);
        Phone.press(-5);
    }

    @Test
    public void theBossFightRunsItsAfterWinScript() {
        GameCanvas game = Phone.newGame();
        Phone.toSecondMap();
        talkTo("魔头");
        Phone.fireUntil(GameCanvas.BATTLE);
        assertEquals("魔头", game.arenaState.titleName);
        assertEquals(4, BattleScene.enemies[0].index);
        GameCanvas.roleStats[0][GameCanvas.attackIndex] = 2000;
        GameCanvas.roleStats[1][GameCanvas.attackIndex] = 2000;
        autoAttack();
        // The win is judged by the script variable event reaching 1; by then the boss actor is
        // gone and item 46 has been given.
        Phone.waitFor("the after-win script", new Phone.Check() { public boolean ok() { return ScriptRunner.getVarValue("event") == 1; } });
        assertNull(game.dialog.findActorByName("魔头"));
        assertTrue(GameCanvas.itemCounts[46] > 0);
    }

    @Test
    public void anArenaStageIsFoughtAtTheStagesStrength() {
        GameCanvas game = Phone.newGame();
        Phone.toSecondMap();
        talkTo("擂台主");
        Phone.waitForState(GameCanvas.CHOICE);
        Phone.press(-5);
        Phone.waitForState(GameCanvas.BATTLE);
        // The arena stage's enemy comes in at 1800 HP and power 100, and the arena variable stays
        // 0 both during the fight and after it.
        assertTrue(game.arenaState.arenaMode);
        assertEquals(1800, BattleScene.enemies[0].maxHp);
        assertEquals(100, BattleScene.enemies[0].power);
        assertEquals(0, ScriptRunner.getVarValue("arena"));
        GameCanvas.roleStats[0][GameCanvas.attackIndex] = 5000;
        GameCanvas.roleStats[1][GameCanvas.attackIndex] = 5000;
        autoAttack();
        Phone.waitForState(GameCanvas.MAP);
        // An arena win pays no gold but still grants enough experience to level, and it clears
        // arenaMode.
        assertEquals(0, game.coins);
        assertTrue(GameCanvas.levels[0] > 1);
        assertEquals(0, ScriptRunner.getVarValue("arena"));
        assertFalse(game.arenaState.arenaMode);
    }
}
