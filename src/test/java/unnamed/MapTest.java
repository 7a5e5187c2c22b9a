package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest {
    @Test
    public void walkingStopsAtWallsTheFollowerTrailsAndTheViewScrolls() {
        GameCanvas game = Phone.newGame();
        Character player = GameCanvas.player;
        Character partner = (Character) GameCanvas.party.get(1);
        Phone.hold(-4, 20);
        assertTrue(player.x > 5 * 16 + 50);
        assertEquals(game.trail[4][0], partner.x);
        assertTrue(partner.x < player.x);
        assertTrue(GameCanvas.offsetX > 0);
        // a wall block lies over rows 2 and 3: the lower half of the player stops below it
        player.x = 5 * 16;
        Phone.hold(-1, 20);
        assertEquals(56, player.y);
    }

    @Test
    public void talkingRunsPagesAndTheChoiceBranchesThenGiftsAndJoining() {
        GameCanvas game = Phone.newGame();
        Character player = GameCanvas.player;
        player.x = 8 * 16;
        player.y = 4 * 16 + 26;
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(GameCanvas.TALK, GameCanvas.state);
        assertNotNull(GameCanvas.backgroundImage);
        assertTrue(GameCanvas.lines.length > 2);
        Phone.fireUntil(GameCanvas.CHOICE);
        Phone.press(-2);
        Phone.press(-5);
        Phone.fireUntil(GameCanvas.MAP);
        Phone.waitForMap();
        assertEquals(2, ScriptRunner.getVarValue("talk0"));
        assertEquals(0, GameCanvas.itemCounts[45]);
        assertEquals(2, GameCanvas.party.count());

        Phone.press(-5);
        Phone.fireUntil(GameCanvas.CHOICE);
        Phone.press(-5);
        Phone.fireUntil(GameCanvas.MESSAGE);
        Phone.waitFor("the gifts and the joining", new Phone.Check() { public boolean ok() { return ScriptRunner.state == 5; } });
        assertEquals(3, GameCanvas.itemCounts[45]);
        assertEquals(200, game.coins);
        assertEquals(1, game.keyNum);
        assertEquals(3, GameCanvas.party.count());
        assertEquals(12, GameCanvas.levels[2]);
        assertEquals(GameCanvas.maxHp[2], GameCanvas.currentHp[2]);
    }

    @Test
    public void theDoorChangesTheMapThroughTheLoadingScreen() {
        GameCanvas game = Phone.newGame();
        GameCanvas.player.x = 27 * 16;
        GameCanvas.player.y = 10 * 16;
        game.keyPressed(-4);
        Phone.waitForState(GameCanvas.LOADING);
        game.keyReleased(-4);
        Phone.waitFor("the second map", new Phone.Check() { public boolean ok() { return GameCanvas.state == GameCanvas.MAP && ScriptRunner.state == 5; } });
        assertEquals("/map2", ScriptRunner.mapLoader.name);
        assertEquals(3 * 16, GameCanvas.player.x);
        assertNotNull(game.dialog.findActorByName("擂台主"));
        assertNull(game.dialog.findActorByName("店主"));
        assertEquals(1, game.flashCount);
    }

    @Test
    public void scriptsMoveAnimateHealLevelAndRemoveActors() {
        GameCanvas game = Phone.newGame();
        Character yueru = game.dialog.findActorByName("月如");
        int x = yueru.x;
        BattleTest.talkTo("店主");
        ShopTest.choose(3);
        Phone.waitForMap();
        int y = GameCanvas.player.y;
        GameCanvas.currentHp[0] = 1;
        String[] script = { "\u002a门", "\u002a店主", "\u0029月如,r,2", "\u0016d,1", "\u0007李逍,8", "\u0017月如,false", "\u0026", "\u0025", "\u0028月如" };
        ScriptRunner.lines.reset();
        for (int i = 0; i < script.length; i++) {
            ScriptRunner.lines.add(script[i]);
        }
        game.dialog.lineIndex = 0;
        game.dialog.setState(3);
        Phone.waitForMap();
        assertEquals(x + 30, yueru.x);
        assertEquals(y + 15, GameCanvas.player.y);
        assertTrue(GameCanvas.player.triggered);
        assertFalse(yueru.active);
        assertEquals(2, GameCanvas.levels[0]);
        assertEquals(GameCanvas.maxHp[0], GameCanvas.currentHp[0]);
        assertNull(game.dialog.findActorByName("月如"));
        // op 42 removes only the actor talked to
        assertNotNull(game.dialog.findActorByName("门"));
        assertNull(game.dialog.findActorByName("店主"));
        // added again, she has her art, not the sprite released when she was removed
        ScriptRunner.lines.reset();
        ScriptRunner.lines.add("\u000c月如,2,0,8,4,false,false,,,true");
        game.dialog.lineIndex = 0;
        game.dialog.setState(3);
        Phone.waitForMap();
        assertNotNull(game.dialog.findActorByName("月如").sprite.images);
        // op 3 starts the new map's script at its first line, which adds map 2's door
        ScriptRunner.lines.reset();
        ScriptRunner.lines.add("\u0003/map2,/init.s");
        game.dialog.lineIndex = 0;
        game.dialog.setState(3);
        Phone.waitForMap();
        assertEquals(16, game.dialog.findActorByName("门").x);
    }
}
