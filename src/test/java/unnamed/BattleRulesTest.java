/*
 * Checks battle arithmetic and choices by calling BattleScene methods directly on a scene built in
 * setUp, with the game loop stopped so only the test changes the shared static tables. Each test
 * sets the stats it relies on, calls scene methods and asserts on the fields they write. Private
 * methods are reached by reflection, and randomness is either sampled over repeated runs or fixed
 * by replacing GameCanvas.random.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle's rules, on a scene set up by hand with the game's own tables and a stopped loop.
 */
public class BattleRulesTest {
    GameCanvas game;
    BattleScene battle;

    @Before
    public void setUp() {
        game = Phone.start();
        // Clears running and waits three frame periods before replacing the dialog, the battle
        // scene and the static party data.
        game.running = false;
        Phone.sleep(3 * GameCanvas.FRAME_MS);
        game.dialog = new ScriptRunner(game);
        battle = game.arenaState = new BattleScene(game);
        // Both members start at level 1 with 200 HP, stats 100, 40 and 20, no experience and no
        // skills; the one enemy has defence 50 and power 80.
        GameCanvas.party.clear();
        BattleScene.players = new Unit[2];
        for (int id = 0; id < 2; id++) {
            GameCanvas.party.add(new Character(id));
            BattleScene.players[id] = new Unit(id);
            GameCanvas.levels[id] = 1;
            GameCanvas.maxHp[id] = GameCanvas.currentHp[id] = 200;
            GameCanvas.roleStats[id] = new int[] { 100, 40, 20 };
            game.experience[id] = game.levelStartExp[id] = 0;
            battle.skillCounts[id] = 0;
        }
        BattleScene.enemies[0] = new Unit(13);
        BattleScene.enemies[0].defense = 50;
        BattleScene.enemies[0].power = 80;
        battle.enemyCount = 1;
        battle.itemBuffRounds = new int[3][3];
        battle.itemBuffValue = new int[3][3];
        battle.skillBuffRounds = new int[3][3];
        battle.skillBuffValue = new int[3][3];
    }

    @Test
    public void damageIsAttackLessDefenseWithCriticalsAndAFloor() {
        // Fifty rounds sample the random spread. Each bound is written as attack range minus
        // defence range, e.g. 91..109 against 45..50 gives 41..64 at agility -1, and agility 100
        // widens it by four fifths to 73..115.
        for (int i = 0; i < 50; i++) {
            battle.targetIdx = 0;
            GameCanvas.roleStats[0][GameCanvas.agilityIndex] = -1;
            battle.calcDamage(0);
            assertTrue(battle.damage >= 91 - 50 && battle.damage <= 109 - 45);
            GameCanvas.roleStats[0][GameCanvas.agilityIndex] = 100;
            battle.calcDamage(0);
            assertTrue(battle.damage >= 41 + 41 * 4 / 5 && battle.damage <= 64 + 64 * 4 / 5);
            GameCanvas.roleStats[0][GameCanvas.attackIndex] = 10;
            GameCanvas.roleStats[0][GameCanvas.agilityIndex] = -1;
            battle.calcDamage(0);
            // With attack 10 the difference would be negative, so the floor keeps the damage at 1
            // or more.
            assertTrue(battle.damage >= 1 && battle.damage <= 19);
            GameCanvas.roleStats[0][GameCanvas.attackIndex] = 100;
            battle.actorIndex = 0;
            battle.targetIdx = 1;
            // In the enemy's turn, the bounds 72..87 minus 36..40 match the enemy's power 80
            // against the member's stat 40.
            battle.calcDamage(1);
            assertTrue(battle.damage >= 72 - 40 && battle.damage <= 87 - 36);
        }
    }

    @Test
    public void anItemBuffRaisesTheStatAndRunsOut() {
        // Item 50 lifts attack from 100 to 120 for three ticks, and the fourth tick restores it.
        battle.applyBuffItem(0, 50, 9);
        assertEquals(120, GameCanvas.roleStats[0][GameCanvas.attackIndex]);
        for (int turn = 0; turn < 3; turn++) {
            battle.tickBuffs(0);
            assertEquals(120, GameCanvas.roleStats[0][GameCanvas.attackIndex]);
        }
        battle.tickBuffs(0);
        assertEquals(100, GameCanvas.roleStats[0][GameCanvas.attackIndex]);
        battle.applyBuffItem(1, 52, 11);
        assertEquals(30, GameCanvas.roleStats[1][GameCanvas.agilityIndex]);
    }

    @Test
    public void skillCostAndPowerGrowWithLevel() {
        GameCanvas.levels[0] = 5;
        // 3 * 5 >> 1 parses as (3 * 5) >> 1, so level 5 gives 6 + 7 = 13; growth is 91 at level 5
        // and 70 at level 1.
        assertEquals(6 + (3 * 5 >> 1), battle.getScaledStat(0, 0));
        assertEquals(79 + 3 * 4, battle.getGrowthStat(0, 0));
        assertEquals(8, battle.getScaledStat(1, 0));
        GameCanvas.levels[0] = 1;
        assertEquals(70, battle.getGrowthStat(0, 0));
    }

    @Test
    public void aWinPaysGoldAndExperienceAndLevelsUp() {
        battle.battleWon = true;
        battle.rewardItem = 47;
        battle.globalExp = 250;
        BattleScene.enemies[0].goldDrop = 30;
        // A payout of 250 experience lifts both members to level 2, with 100 as the level's start,
        // 230 max HP and a first skill; a second payout with member 1 locked brings member 0 to
        // 375.
        battle.giveRewards();
        assertEquals(30, game.coins);
        assertEquals(1, GameCanvas.itemCounts[47]);
        assertEquals(250, game.experience[0]);
        assertEquals(2, GameCanvas.levels[0]);
        assertEquals(1, game.keyNum);
        assertEquals(100, game.levelStartExp[0]);
        assertEquals(230, GameCanvas.maxHp[0]);
        assertEquals(2, GameCanvas.levels[1]);
        assertEquals(1, battle.skillCounts[0]);
        assertEquals(3, battle.skillIds[0][1]);
        BattleScene.players[1].locked = true;
        battle.giveRewards();
        assertEquals(375, game.experience[0]);
    }

    @Test
    public void aSkillLearnedInAWinWithNoLevelUpIsShownAfterTheRewards() {
        battle.battleWon = true;
        battle.globalExp = 1;
        BattleScene.pendingMessages.add("阿灵掌握技能");
        battle.giveRewards();
        // Forty-one updates must leave the queued message first in the result panel, even though
        // no level-up happened.
        for (int frame = 0; frame <= 40; frame++) {
            battle.updateResultPanel();
        }
        assertEquals("阿灵掌握技能", battle.resultPanel.items[0]);
    }

    @Test
    public void theDropFallsOnAWeightedItemEvenAtTheTopOfTheRoll() throws Exception {
        int total = 0;
        for (int id = 0; id < 68; id++) {
            total += GameCanvas.getItemData(id, 12);
        }
        // Forces nextInt to return the column-12 total over items 0 to 67, the top of the roll,
        // and expects an item whose column-12 value is nonzero; random is restored before the
        // assertion.
        final int top = total;
        GameCanvas.random = new Random() {
            public int nextInt() {
                return top;
            }
        };
        Method roll = BattleScene.class.getDeclaredMethod("rollDropIndex");
        roll.setAccessible(true);
        int id = ((Integer) roll.invoke(battle)).intValue();
        GameCanvas.random = new Random();
        assertTrue(GameCanvas.getItemData(id, 12) > 0);
    }

    @Test(timeout = 5000)
    public void targetsAreChosenAmongStandingUnits() throws Exception {
        BattleScene.players = new Unit[] { new Unit(0), new Unit(1), new Unit(2) };
        BattleScene.players[0].locked = true;
        BattleScene.players[1].locked = true;
        // With members 0 and 1 locked, selection moves on to member 2.
        battle.selectNextUnit(false);
        assertEquals(2, battle.targetIdx);

        Method plan = BattleScene.class.getDeclaredMethod("planEnemyAction");
        plan.setAccessible(true);
        // Twenty planned enemy turns with freeTimes 0 must all pick member 2; once member 0 is
        // unlocked and freeTimes is 5, the plan picks member 0.
        battle.aiTurnQueue = new int[1];
        BattleScene.enemies[0].animation = BattleScene.players[0].animation;
        for (int i = 0; i < 20; i++) {
            battle.freeTimes = 0;
            plan.invoke(battle);
            assertEquals(2, battle.targetIdx);
        }
        BattleScene.players[0].locked = false;
        battle.freeTimes = 5;
        plan.invoke(battle);
        assertEquals(0, battle.targetIdx);
    }
}
