/*
 * Draws one cell of a sprite sheet at a settable position: the constructor divides the image into
 * a grid of frameWidth by frameHeight cells, and paint picks the cell by frame index, counting
 * left to right then top to bottom.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    int x, y, frameWidth, frameHeight, columns, rows, frame;
    boolean visible = true;
    public Image image;
    public int anchorX, anchorY, cellWidth, cellHeight;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.columns = image.getWidth()/frameWidth;
        this.rows = image.getHeight()/frameHeight;
        this.anchorX = 0;
        this.anchorY = 0;
        this.cellWidth = frameWidth;
        this.cellHeight = frameHeight;
    }

    /**
     * Shares the source's image and grid; position, frame, anchor and cell sizes stay at zero, and
     * visibility starts true.
     */
    public Sprite(Sprite s) {
        this.image = s.image;
        this.frameWidth = s.frameWidth;
        this.frameHeight = s.frameHeight;
        this.columns = s.columns;
        this.rows = s.rows;
    }
    
    public int getFrame() {
        return frame;
    }
    
    public void setFrame(int f) {
        frame = f;
    }
    
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public void setVisible(boolean b) {
        this.visible = b;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public int getX() {
        return x;
    }
    
    public int getY() {
        return y;
    }
    
    public void paint(Graphics g) {
        paint(g, 0, 0);
    }
    
    public void paint(Graphics g, int add_x, int add_y) {
        if (!visible) return;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // clip to one frame and shift the sheet so the current frame lands in it
        g.setClip(x+add_x, y+add_y, frameWidth, frameHeight);
        // Frame 5 on a 3-column sheet is at column 2, row 1, so the sheet is drawn 2 frame widths
        // left and 1 frame height up; 20 is TOP|LEFT.
        g.drawImage(image, x-(frame%columns*frameWidth)+add_x, y-(frame/columns*frameHeight)+add_y, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
