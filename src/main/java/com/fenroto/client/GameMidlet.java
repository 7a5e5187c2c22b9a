/*
 * Serves as the MIDlet entry point: the constructor makes the single GameCanvas, stores the
 * instance and display statically and shows the canvas, startApp starts it, and quit releases any
 * active screen before destroying and notifying the platform.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMidlet extends MIDlet {
    public static GameCanvas canvas;
    public static Display display;
    public static GameMidlet instance;
    public void startApp() {
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public GameMidlet() {
        instance = this;
        canvas = new GameCanvas();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    public static void quit() {
        if (GameCanvas.activeScreen != null) {
            GameCanvas.activeScreen.release();
            GameCanvas.activeScreen = null;
        }
        // Must run at most once, because instance is cleared at the end and a second call would
        // dereference null.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
