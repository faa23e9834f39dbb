/*
 * Draws a map of one-byte tiles, stored row by row, from a tile sheet, scrolled by an offset and
 * bounded by a view size. setOffset moves the map, and paint walks the rows and columns in view,
 * clipping each non-empty tile to its cell and shifting the sheet so that tile lands there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {
    int offsetX, offsetY, viewWidth, viewHeight, tileWidth, tileHeight, columns, rows, sheetColumns, sheetRows, pixelHeight, pixelWidth;
    byte[] tiles;
    boolean visible = true;
    public Image sheet;

    public TileLayer(int columns, int rows, Image sheet, int tileWidth, int tileHeight, byte[] tiles, int viewWidth, int viewHeight) {
        this.sheet = sheet;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.sheetColumns = sheet.getWidth()/tileWidth;
        this.sheetRows = sheet.getHeight()/tileHeight;
        this.columns = columns;
        this.rows = rows;
        // A null map becomes an all-zero array, which paints nothing because 0 marks an empty
        // cell.
        if (tiles == null) {
            tiles = new byte[rows * this.columns];
        }
        this.tiles = tiles;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.pixelHeight = tileHeight * rows;
        this.pixelWidth = tileWidth * columns;
    }
    
    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }
    
    public void setVisible(boolean b) {
        this.visible = b;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public int getOffsetX() {
        return offsetX;
    }
    
    public int getOffsetY() {
        return offsetY;
    }
    
    public int getPixelWidth() {
        return tileWidth * columns;
    }
    
    public int getPixelHeight() {
        return tileHeight * rows;
    }
    
    public void paint(Graphics g) {
        paint(g, 0, 0);
    }
    
    public void paint(Graphics g, int xi, int yi) {
        try {
            int viewWidth = this.viewWidth, viewHeight = this.viewHeight;
            int x = xi+offsetX, y = yi+offsetY;
            // Java division and remainder truncate toward zero: with tileHeight 16 and y -40,
            // drawing starts at row 2 at y -8; with y 20 it starts at row -1 at y 4, which is
            // skipped, so row 0 lands at 20.
            int firstRow = -y/tileHeight;
            int firstColumn = -x/tileWidth;
            int row = firstRow, col = firstColumn;
            y = y%tileHeight;
            x = x%tileWidth;
            int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
            // Rows stop once their top reaches viewHeight in the Graphics' own coordinates, or
            // after the last map row.
            while(y < viewHeight && row < this.rows) {
                if (row >= 0) {
                    int xx = x;
                    col = firstColumn;
                    while(xx < viewWidth && col < this.columns) {
                        if (col >= 0) {
                            // tile values are 1-based indices into the sheet; 0 means empty
                            int n = (this.tiles[row*this.columns+col] &0xff)-1;
                            // Masking with 0xff reads the byte as 0 to 255, so indices 0 to 254
                            // into the sheet are reachable.
                            if (n != -1) {
                                // The saved clip is restored before each tile so clipRect narrows
                                // it to this cell alone rather than to the previous tile's cell.
                                g.setClip(clipX, clipY, clipW, clipH);
                                g.clipRect(xx, y, tileWidth, tileHeight);
                                g.drawImage(this.sheet, xx-n%sheetColumns*tileWidth, y-n/sheetColumns*tileHeight, 20);
                            }
                        }
                        xx+=tileWidth;
                        col++;
                    }
                }
                y+=tileHeight;
                row++;
            }
            g.setClip(clipX, clipY, clipW, clipH);
        } catch(Exception e) {}
    }
}
