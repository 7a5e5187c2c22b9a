package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from an .a file: frames made of image parts, and rows of frame ids.
 * The file holds width and height (shorts); the frame count (byte), then per frame its part
 * count (byte), per part image index (byte), x, y (shorts) and transform (byte), then its box
 * top (short); the row count (byte), then per row its length (byte) and
 * frame ids (bytes).
 */
public class Sprite {
    public IntBag[] animations;
    public RecordSet[] frames;
    public int width;
    public int height;
    Image[] images;

    public Sprite(byte[] data, Image[] images) throws IOException {
        this.images = images;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        width = in.readShort();
        height = in.readShort();
        // Counts are signed bytes, so the file must keep each within 0 to 127.
        frames = new RecordSet[in.readByte()];
        for (int f = 0; f < frames.length; f++) {
            RecordSet frame = new RecordSet(in.readByte());
            for (int p = 0; p < frame.size; p++) {
                // In read order, values holds the image index, weights x, times y and levels the
                // transform.
                frame.values[p] = in.readByte();
                frame.weights[p] = in.readShort();
                frame.times[p] = in.readShort();
                frame.levels[p] = in.readByte();
            }
            frame.box.top = in.readShort();
            frame.ready = true;
            frames[f] = frame;
        }
        animations = new IntBag[in.readByte()];
        for (int a = 0; a < animations.length; a++) {
            // Row capacity is the length byte, and the row is marked full.
            IntBag row = new IntBag(in.readByte());
            for (int i = 0; i < row.capacity; i++) {
                row.values[i] = in.readByte();
            }
            row.count = row.capacity;
            row.ready = true;
            animations[a] = row;
        }
    }

    public void draw(Graphics g, int frameId, int x, int y) {
        RecordSet frame = frames[frameId];
        for (int p = 0; p < frame.size; p++) {
            // Every image a frame names must be non-null here, since its size is read before
            // Loader.drawRegion checks it.
            Image img = images[frame.values[p]];
            // Each part draws its whole image, offset from the drawing position.
            Loader.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), frame.levels[p], x + frame.weights[p], y + frame.times[p]);
        }
    }

    public void release() {
        // draw needs images again after this.
        images = null;
    }
}
