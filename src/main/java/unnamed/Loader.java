package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the drawing and data code.
 */
public class Loader {

    /**
     * Splits text at each separator; null when the text holds no separator.
     */
    public static String[] split(String text, char separator) {
        // Callers must handle null for text with no separator, not only for null text.
        if (text == null || text.indexOf(separator) < 0) {
            return null;
        }
        ObjectPool parts = new ObjectPool(text.length() + 1);
        int start = 0;
        // Each separator closes one part, so adjacent separators give empty strings: "a,,b" splits
        // into "a", "", "b".
        for (int pos = text.indexOf(separator); pos >= 0; pos = text.indexOf(separator, start)) {
            parts.add(text.substring(start, pos));
            start = pos + 1;
        }
        // The text after the last separator is always kept, even when empty: "a," gives "a" and
        // "".
        parts.add(text.substring(start));
        String[] result = new String[parts.count()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.get(i);
        }
        return result;
    }

    /**
     * Breaks text into lines no wider than width; a newline always breaks.
     */
    public static String[] wrapLines(String text, int width, Font font) {
        ObjectPool lines = new ObjectPool(text.length() + 1);
        int start = 0;
        // end runs one past the last index so the final line is flushed; a trailing newline adds
        // an empty last line.
        for (int end = 0; end <= text.length(); end++) {
            if (end == text.length() || text.charAt(end) == '\n') {
                lines.add(text.substring(start, end));
                start = end + 1;
            } else if (end > start && font.substringWidth(text, start, end - start + 1) > width) {
                lines.add(text.substring(start, end));
                start = end;
            }
        }
        String[] result = new String[lines.count()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.get(i);
        }
        return result;
    }

    /**
     * Draws text with a one pixel outline; a negative outline colour draws none.
     */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outlineColor) {
        // Any colour with the top bit set counts as none; 0 draws a black outline.
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Blends an ARGB colour over a rectangle, through one translucent image row.
     */
    public static void fillTint(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // With alpha processing on, the top byte of argb sets how much shows through each of the h
        // row draws.
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y) {
        if (img != null) {
            g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        // nextInt() % range lies between -(range - 1) and range - 1, and abs folds it into 0 to
        // range - 1. For 1 to 6, a remainder of -4 gives 5. Needs max >= min.
        return min + Math.abs(GameCanvas.random.nextInt() % (max - min + 1));
    }
}
