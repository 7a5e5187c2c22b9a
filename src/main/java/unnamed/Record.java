package unnamed;

/**
 * A box of a frame: top is how far above the drawing position's row the battle marks (target
 * arrow, buff effects, sparks) stand.
 */
public class Record {
    /**
     * Set by Sprite from the short that closes each frame.
     */
    public int top;
}
