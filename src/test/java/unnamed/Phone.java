package unnamed;

import org.microemu.app.Headless;

import com.fenroto.client.GameMidlet;

/**
 * Starts the game in MicroEmulator's headless phone, in the test's own class loader, and
 * drives it by key codes as the phone sends them.
 */
class Phone {
    /**
     * Started once and shared by every test; later calls reuse the running game.
     */
    static GameCanvas game;

    static GameCanvas start() {
        if (game == null) {
            // The system class loader flag makes the game's classes the same ones the tests load,
            // so their static fields can be read and set directly.
            Headless.main(new String[] { "--usesystemclassloader", "com.fenroto.client.GameMidlet" });
            waitFor("the title", new Check() { public boolean ok() { return GameMidlet.canvas != null && GameCanvas.state == GameCanvas.TITLE; } });
            game = GameMidlet.canvas;
        }
        return game;
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) {
        // One minute per wait; the failure message names all three state machines to show where
        // the game stuck.
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + GameCanvas.state + ", battle state " + BattleScene.state + ", script state " + ScriptRunner.state);
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Starts a new game and waits until the player stands on the first map. */
    static GameCanvas newGame() {
        start();
        // a finished script that set the title flag (op 5) brings the title back
        GameCanvas.isTitleShown = GameCanvas.state != GameCanvas.TITLE;
        waitForState(GameCanvas.TITLE);
        // Up until the first entry, new game, is selected.
        while (game.titleMenu.getIndex() != 0) {
            press(-1);
        }
        press(-5);
        waitForMap();
        return game;
    }

    /** Walks through the first map's door and waits on the second map. */
    static void toSecondMap() {
        GameCanvas.player.x = 27 * 16;
        GameCanvas.player.y = 10 * 16;
        hold(-4, 3);
        // The map name is checked too, since map state and an idle script already hold on the
        // first map.
        waitFor("the second map", new Check() { public boolean ok() { return GameCanvas.state == GameCanvas.MAP && ScriptRunner.state == 5 && ScriptRunner.mapLoader.name.equals("/map2"); } });
    }

    /** Holds a raw phone key down for a number of frames. */
    static void hold(int raw, int frames) {
        game.keyPressed(raw);
        sleep(frames * GameCanvas.FRAME_MS);
        game.keyReleased(raw);
        sleep(2 * GameCanvas.FRAME_MS);
    }

    /** Waits until the player walks the map again, no script running. */
    static void waitForMap() {
        waitFor("the map", new Check() { public boolean ok() { return GameCanvas.state == GameCanvas.MAP && ScriptRunner.state == 5; } });
    }

    static void waitForState(final int state) {
        waitFor("state " + state, new Check() { public boolean ok() { return GameCanvas.state == state; } });
    }

    /** Presses fire until the game is in the given state. */
    static void fireUntil(final int state) {
        // At most 40 presses; if the state is still not reached, the wait below fails and reports
        // the states.
        for (int i = 0; i < 40 && GameCanvas.state != state; i++) {
            press(-5);
        }
        waitForState(state);
    }

    /** Presses and releases a raw phone key, then lets two frames pass. */
    static void press(int raw) {
        game.keyPressed(raw);
        game.keyReleased(raw);
        sleep(2 * GameCanvas.FRAME_MS + 20);
    }
}
