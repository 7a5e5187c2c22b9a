package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map, read from its archive's /map.txt: a first line "tileWidth tileHeight", then
 * one row of tile digits per line (tile 1 is a wall), drawn from the game's /tiles.png, one
 * cell per tile. A mask colour darkens it while a battle is drawn over it.
 */
public class TileMap {
    int tileWidth;
    int tileHeight;
    int weatherType;
    boolean dirty;
    boolean needsRefresh;
    int maskColor;
    String[] rows;
    Image tiles;
    PakArchive loader;

    public TileMap(PakArchive loader) {
        this.loader = loader;
        // The text is trimmed first so a trailing newline adds no empty row. The file needs at
        // least two lines, because split returns null without a newline.
        String[] lines = Loader.split(new String(loader.readBytes("/map.txt")).trim(), '\n');
        // The header takes one space exactly; two spaces would make the second field empty.
        String[] size = Loader.split(lines[0].trim(), ' ');
        tileWidth = Integer.parseInt(size[0]);
        tileHeight = Integer.parseInt(size[1]);
        rows = new String[lines.length - 1];
        for (int r = 0; r < rows.length; r++) {
            // Trimming drops a '\r' left by CRLF line ends.
            rows[r] = lines[r + 1].trim();
        }
        tiles = GameCanvas.loadImage("/tiles.png");
    }

    int pixelWidth() {
        // Width follows the first row; tileAt checks each row's own length.
        return rows[0].length() * tileWidth;
    }

    int pixelHeight() {
        return rows.length * tileHeight;
    }

    int tileAt(int col, int row) {
        if (row < 0 || row >= rows.length || col < 0 || col >= rows[row].length()) {
            // Outside the map reads as wall, tile 1.
            return 1;
        }
        // Tile n is taken from x = n * tileWidth in tiles.png.
        return rows[row].charAt(col) - '0';
    }

    /**
     * True where the pixel lies on a wall or off the map.
     */
    boolean blocked(int px, int py) {
        // Negative pixels are tested before dividing because division truncates toward zero: -5 /
        // 16 is 0, which would read column 0.
        return px < 0 || py < 0 || tileAt(px / tileWidth, py / tileHeight) == 1;
    }

    public void setMaskColor(int argb) {
        maskColor = argb;
    }

    void paint(Graphics g, int viewX, int viewY) {
        // needsRefresh clears the mask once, on the next paint.
        if (needsRefresh) {
            maskColor = 0;
            needsRefresh = false;
        }
        // Starts at the tile holding the view corner: viewY 40 with 16-pixel tiles starts at row
        // 2, drawn at y -8. Stops past the screen or the map.
        for (int row = viewY / tileHeight; row * tileHeight < viewY + GameCanvas.screenHeight && row < rows.length; row++) {
            for (int col = viewX / tileWidth; col * tileWidth < viewX + GameCanvas.screenWidth && col < rows[row].length(); col++) {
                Loader.drawRegion(g, tiles, tileAt(col, row) * tileWidth, 0, tileWidth, tileHeight, 0, col * tileWidth - viewX, row * tileHeight - viewY);
            }
        }
        if (weatherType > 0) {
            // Alpha and blue grow together up to 3: 1 gives 0x40000040, 3 gives 0xC00000C0. From 4
            // on the product overflows.
            Loader.fillTint(g, 0x40000040 * weatherType, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (maskColor != 0) {
            Loader.fillTint(g, maskColor, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        dirty = false;
    }

    /**
     * Drops the tile image; the next paint loads it again.
     */
    public void release() {
        tiles = null;
    }
}
