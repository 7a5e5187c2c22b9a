package unnamed;

import org.microemu.app.Headless;

import com.fenroto.client.GameMidlet;

/**
 * Starts the game in MicroEmulator's headless phone, in the test's own class loader, and
 * drives it by key codes as the phone sends them.
 */
class Phone {
    static GameCanvas game;

    static GameCanvas start() {
        if (game == null) {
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
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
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

    /** Presses and releases a raw phone key, then lets two frames pass. */
    static void press(int raw) {
        game.keyPressed(raw);
        game.keyReleased(raw);
        sleep(2 * GameCanvas.FRAME_MS + 20);
    }
}
