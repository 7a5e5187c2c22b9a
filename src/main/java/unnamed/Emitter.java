package unnamed;

/**
 * Sends a burst of sparks out of a map point (op 34) into the canvas's effect list.
 */
public class Emitter {
    int emitX;
    int emitY;
    GameCanvas game;

    public Emitter(GameCanvas game) {
        this.game = game;
    }

    void emit() {
        Effect burst = new Effect(GameCanvas.loadImage("/star.png"), 16, 0);
        // Converts the tile to screen pixels with the view offset at emit time. The burst does not
        // follow later scrolling.
        int x = emitX * game.map.tileWidth - GameCanvas.offsetX;
        int y = emitY * game.map.tileHeight - GameCanvas.offsetY;
        for (int i = 0; i < 16; i++) {
            // nextInt() can be negative, so % 6 gives speeds from -5 to 5 and the sparks spread in
            // all directions.
            burst.setParticle(i, x, y, GameCanvas.random.nextInt() % 6, GameCanvas.random.nextInt() % 6, Loader.randomInt(5, 12));
        }
        game.effectList.add(burst);
    }
}
