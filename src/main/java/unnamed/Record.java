package unnamed;

/**
 * A box of a frame, in pixels from the frame's top left corner: top is the distance from the
 * drawing position down to the box.
 */
public class Record {
    public int left;
    public int top;
    public int width;
    public int height;
}
