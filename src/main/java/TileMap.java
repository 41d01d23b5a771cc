import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    // One byte a tile, row by row. & 0x4f of 10 or more is solid, 9 is a floor passed from below;
    // the low nibble is the shape: 1 hurts, 7 climbable wall, 11 ledge lip, 12 wall-run, 14 kills.
    public static byte[] tiles;
    public static int columns;
    public static int rows;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int mapWidth;
    public static int mapHeight;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static boolean mapBuffered;
    public static Image buffer;
    public static int bufferCol;
    public static int bufferRow;
    // The art is missing: each tile shape is a plain colour, indexed by the low nibble.
    public static final int[] COLORS = {0x202040, 0xff4000, 0, 0, 0, 0, 0, 0x40c040, 0, 0xc0a060,
            0x806040, 0xa08050, 0x60a0c0, 0x806040, 0xc00000, 0x806040};

    public static int tileAt(int col, int row) {
        // Cells outside the map read as 0, an empty tile.
        if (col < 0 || row < 0 || col >= columns || row >= rows) {
            return 0;
        }

        // Row-major, so tiles must hold columns * rows bytes.
        return tiles[row * columns + col];
    }

    public static void paintMap(Graphics g, int x, int y) {
        if (buffer != null) {
            // The buffer starts at its tile corner. With the camera at x 37 and bufferCol 2, it is
            // drawn at 32 - 37 = -5.
            g.drawImage(buffer, bufferCol * tileWidth - x, bufferRow * tileHeight - y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Redraws the off-screen map, one tile larger than the screen, when the camera crosses a tile.
    public static void updateMapBuffer(int x, int y, boolean force) {
        int col = x / tileWidth;
        int row = y / tileHeight;

        if (buffer == null) {
            // One tile of slack on each axis keeps a part-shown tile at either edge covered until
            // the camera crosses a tile.
            buffer = Image.createImage(screenWidth + tileWidth, screenHeight + tileHeight);
            // A new image is blank, so it is always painted.
            force = true;
        }

        if (force || col != bufferCol || row != bufferRow) {
            bufferCol = col;
            bufferRow = row;
            Graphics g = buffer.getGraphics();
            g.setColor(COLORS[0]);
            // Tile 0 is not drawn; the background fill stands in for it.
            g.fillRect(0, 0, screenWidth + tileWidth, screenHeight + tileHeight);

            // With "<=" there are 16 columns and 21 rows, which fill the 256 by 336 buffer.
            for (int r = 0; r <= screenHeight / tileHeight; r++) {
                for (int c = 0; c <= screenWidth / tileWidth; c++) {
                    // Only bits 0-3 and 6 decide whether a tile is drawn; its colour comes from
                    // the low nibble alone.
                    int tile = tileAt(col + c, row + r) & 0x4f;

                    if (tile != 0) {
                        g.setColor(COLORS[tile & 0xf]);
                        g.fillRect(c * tileWidth, r * tileHeight, tileWidth, tileHeight);
                    }
                }
            }
        }
    }

    public static void release() {
        tiles = null;
        buffer = null;
    }
}
