/*
 * Wraps text into lines at the width minus 5 and draws them centred inside a clipped box. When the
 * lines are taller than the box, scroll moves the offset up by speed on each call and wraps it so
 * the text re-enters from the bottom.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollText {
    String[] lines;
    int width;
    int height;
    int lineHeight;
    int offset;
    int speed;
    Font font;
    boolean scrolling;

    public ScrollText(String text, int width, int height, int lineHeight, int speed, Font font) {
        // Null text leaves every field unset, so lines stays null.
        if (text == null) {
            return;
        }
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.speed = speed;
        this.font = font;
        this.lines = Loader.wrapLines(text, this.width - 5, this.font);
        this.offset = 0;
        // Example: 10 lines of height 12 need 120, which is more than a height of 100, so
        // scrolling starts with the first line one line below the top.
        if (this.lineHeight * this.lines.length > this.height) {
            this.scrolling = true;
            this.offset = this.lineHeight;
            return;
        }
    }

    public void scroll() {
        if (this.scrolling) {
            this.offset -= this.speed;
            // Once all lines are above the top, with offset at or below -120 in that example, the
            // text restarts at the box's bottom edge.
            if (this.offset <= (-this.lineHeight) * this.lines.length) {
                this.offset = this.height;
            }
        }
    }

    public void paint(Graphics g, int x, int y, int color, int outlineColor) {
        g.setClip(x, y, this.width, this.height);
        g.setFont(this.font);
        // Only visible lines are drawn: with offset -30 and lineHeight 12 the range starts at 2,
        // and it ends at (100 + 30) / 12 + 1 = 11, clamped to the last line.
        int startLine = (-this.offset) / this.lineHeight;
        if (startLine < 0) {
            startLine = 0;
        }
        int endLine = ((this.height - this.offset) / this.lineHeight) + 1;
        if (endLine > this.lines.length - 1) {
            endLine = this.lines.length - 1;
        }
        for (int index = startLine; index <= endLine; index++) {
            Loader.drawText(g, this.lines[index], x + ((this.width - this.font.stringWidth(this.lines[index])) / 2), y + (this.lineHeight * index) + this.offset, color, outlineColor);
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
