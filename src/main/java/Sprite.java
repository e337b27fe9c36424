import javax.microedition.lcdui.Graphics;

// Animated sprite
//   Plays the animations of a SpriteSheet and draws the current frame centred on its position.
final class Sprite {
    private SpriteSheet sheet;
    public int posX = 0;
    public int posY = 0;
    /**
     * True while an animation plays. A one-shot animation clears it after its last frame.
     */
    public boolean active = false;
    private int animation = 0;
    private int step = 0;

    Sprite(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    // Restarts animation index at its first frame; an index past the sheet's list plays the last one
    public final void setAnimation(int index) {
        if (index < 0) index = 0;
        if (index >= this.sheet.animations.length) index = this.sheet.animations.length - 1;
        this.animation = index;
        this.step = 0;
        this.active = true;
    }

    // One-shot: past the last frame the sprite stays on it and stops
    public final void advance() {
        if (!this.active) {
            return;
        }
        this.step++;
        if (this.step >= this.sheet.animations[this.animation].length) {
            this.step = this.sheet.animations[this.animation].length - 1;
            this.active = false;
        }
    }

    // Loop: past the last frame the animation starts over
    public final void animate() {
        this.step++;
        if (this.step >= this.sheet.animations[this.animation].length) {
            this.step = 0;
        }
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        if (this.sheet.image == null) {
            return;
        }
        int frame = this.sheet.animations[this.animation][this.step];
        if (frame < 0 || frame >= this.sheet.frames.length) {
            return;
        }
        graphics.drawRegion(this.sheet.image, this.sheet.frames[frame][0], this.sheet.frames[frame][1],
                this.sheet.frameWidth, this.sheet.frameHeight, 0, this.posX - cameraX, this.posY - cameraY,
                Graphics.HCENTER | Graphics.VCENTER);
    }
}
