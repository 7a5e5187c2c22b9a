/*
 * Holds text rows and a selected index, which handleKey moves and paint draws over a tinted box.
 * handleKey shifts the window start top so the selected row stays among the rows shown, and paint
 * reads both to place the bar. open() sets the size, visibility, a fresh selection and the enabled
 * flag, in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box of text rows with a selection bar. A scrollable panel shows one item at a time between
 * arrows; a text-only panel has no bar. Keys move the bar only while the panel is visible.
 */
public class Panel {
    static final int ROW = 18;
    Image icon;
    String[] items;
    int x, y, rows, cols, width, height;
    int index, top;
    boolean visible, enabled, autoClose, scrollable, textOnly, animate;
    boolean hasBorder = true;
    int offsetY;

    public Panel(Image icon, String[] items, int x, int y, int rows, int cols, int width) {
        this.icon = icon;
        this.items = items;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
        this.width = width;
        layout();
    }

    public void layout() {
        // Adds three pixels of padding above and below the rows, so four rows give 4 * 18 + 6 =
        // 78.
        height = rows * ROW + 6;
    }

    public void show() {
        visible = true;
    }

    public void init() {
        index = 0;
        top = 0;
    }

    public void activate() {
        enabled = true;
    }

    public void open() {
        layout();
        show();
        init();
        activate();
    }

    public int getIndex() {
        return index;
    }

    public void handleKey(int key) {
        if (!visible || textOnly || items.length == 0) {
            return;
        }
        if (key == 1 || key == 3 || key == 50) {
            // Adding items.length before the modulo keeps the result non-negative: with five
            // items, up from index 0 gives (0 + 5 - 1) % 5 = 4.
            index = (index + items.length - 1) % items.length;
        } else if (key == 2 || key == 4 || key == 56) {
            index = (index + 1) % items.length;
        }
        // Scrolls only as far as needed: with rows 3, moving to index 4 from top 0 sets top to 2,
        // showing items 2 to 4.
        if (index < top) {
            top = index;
        } else if (index >= top + rows) {
            top = index - rows + 1;
        }
    }

    public void paint(Graphics g) {
        int py = y + offsetY;
        Loader.fillTint(g, GameCanvas.tintColor, x, py, width, height);
        if (hasBorder) {
            g.setColor(GameCanvas.colorWhite);
            g.drawRect(x, py, width - 1, height - 1);
        }
        g.setFont(GameCanvas.font);
        if (scrollable) {
            String s = "< " + items[index] + " >";
            // A scrollable panel centres only the current item and returns before the row loop, so
            // top and the bar play no part there.
            Loader.drawText(g, s, x + (width - GameCanvas.font.stringWidth(s)) / 2, py + 3, GameCanvas.colorWhite, 0);
            return;
        }
        for (int r = 0; r < rows && top + r < items.length; r++) {
            int ry = py + 3 + r * ROW;
            if (!textOnly && top + r == index) {
                g.setColor(GameCanvas.colorRed);
                g.fillRect(x + 2, ry, width - 4, ROW - 1);
            }
            Loader.drawText(g, items[top + r], x + 6, ry + 1, GameCanvas.colorWhite, 0);
        }
    }
}
