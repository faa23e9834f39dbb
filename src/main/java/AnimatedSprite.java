import com.siemens.mp.game.Sprite;

public class AnimatedSprite {
    static final int FRAME_COUNT = 3;

    static final int BOTTOM_LIMIT = 62;
    //The position of the sprite on the logical screen
    public int posX;
    public int posY;

    //The sprite's velocity X Y
    public int velX;
    public int velY;

    //The sprite object used for rendering
    public Sprite sprite;

    //The current animation frame of the sprite
    public int frame;

    //Initialize an instance of the "AnimatedSprite"
    public void init(int x, int y, int vx, int vy) {
        posX = x;
        posY = y;
        velX = vx;
        velY = vy;
        sprite.setVisible(true);
        frame = 0;
        sprite.setFrame(frame);
    }

    public AnimatedSprite(Sprite inSprite) {
        sprite = inSprite;
        sprite.setVisible(false);
        frame = 0;
    }

    public void step() {
        // Gravity: velocity grows by one before each move, so a sprite starting with velY -3 rises
        // 2, then 1, then 0, then falls.
        velY++;
        posX += velX;
        posY += velY;

        frame++;
        // Frames cycle 0, 1, 2, then wrap to 0.
        if (frame == FRAME_COUNT) {
            frame = 0;
        }
        sprite.setFrame(frame);
    }

    public void render(int offsetX, int offsetY) {
        sprite.setPosition(posX + offsetX, posY + offsetY);

        //If the sprite is off the screen, mark it as invisible to avoid
        //displaying it even more as it falls
        if ((posY + offsetY) > BOTTOM_LIMIT) {
            // Only init makes the sprite visible again; render never does.
            sprite.setVisible(false);
            return;
        }
    }
}
