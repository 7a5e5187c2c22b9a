package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A burst of particles: each moves by its speed, the speed changes by the mode's pull, and the
 * particle is gone when its life runs out. Images go by particle, or by age with type 2.
 */
public class Effect {
    Image[] images;
    int orientation;
    byte type;
    /**
     * Parallel arrays indexed by particle. A particle is live while its age is below its life.
     */
    int[] x, y, dx, dy, life, age;
    int pullX, pullY;

    public Effect(Image image, int n, int orientation) {
        this(new Image[] { image }, n, orientation, (byte) 0);
    }

    public Effect(Image[] images, int n, int orientation) {
        this(images, n, orientation, (byte) 0);
    }

    /**
     * All arrays start at zero, so a slot never given setParticle has life 0 and never moves or
     * draws.
     */
    public Effect(Image[] images, int n, int orientation, byte type) {
        this.images = images;
        this.orientation = orientation;
        this.type = type;
        x = new int[n];
        y = new int[n];
        dx = new int[n];
        dy = new int[n];
        life = new int[n];
        age = new int[n];
    }

    public void setParticle(int i, int x, int y, int dx, int dy, int life) {
        this.x[i] = x;
        this.y[i] = y;
        this.dx[i] = dx;
        this.dy[i] = dy;
        this.life[i] = life;
        this.age[i] = 0;
    }

    public void setMode(int pullX, int pullY) {
        this.pullX = pullX;
        this.pullY = pullY;
    }

    /**
     * Moves every live particle one frame; false once none is left.
     */
    public boolean update() {
        boolean alive = false;
        for (int i = 0; i < x.length; i++) {
            if (age[i] < life[i]) {
                x[i] += dx[i];
                y[i] += dy[i];
                // The pull is added after the move, so it shows from the second frame: dy 0 with
                // pullY 1 moves 0, 1, 2, 3 pixels.
                dx[i] += pullX;
                dy[i] += pullY;
                age[i]++;
                alive = true;
            }
        }
        return alive;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < x.length; i++) {
            if (age[i] < life[i]) {
                // Type 2 animates each particle through the images by age; other types fix one
                // image per particle. With 3 images, age 4 draws image 1.
                Image img = images[(type == 2 ? age[i] : i) % images.length];
                if (img != null) {
                    GameCanvas.drawImage(g, img, x[i], y[i], orientation);
                }
            }
        }
    }
}
