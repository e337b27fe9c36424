import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Particle { private int posX;
 private int posY;
 private int frame;
 private int kind;
 private int life;
 private final UiRenderer owner;

 /**
  * Kind 0 to 2 picks the drift direction, frame starts at 0, 4 or 8, and life falls in 100 to 199.
  * Math.abs of a remainder by 3 stays in 0 to 2.
  */
 Particle(final UiRenderer owner, final int n, final int n2) { this.owner = owner;
 this.posX = n;
 this.posY = n2;
 this.kind = Math.abs(owner.random.nextInt() % 3);
 this.frame = Math.abs(owner.random.nextInt() % 3) << 2;
 this.life = Math.abs(owner.random.nextInt() % 100) + 100; }

 /**
  * Anchor 3 is HCENTER | VCENTER, so the star is centred on its position.
  */
 final void render(final Graphics graphics, final Image image) { final int n2 = 3;//centered anchor
 final int frame = this.frame;
 graphics.drawImage(image, this.posX, this.posY, n2);
 this.frame = frame + 1;
 // Removing it only drops it from the owner's list; the rest of this call still moves it.
 if (this.posX > GameView.screenWidth || this.posY < 0) {//remove offscreen
 this.owner.particles.removeElement(this);
 }
 switch (this.kind) {

 case 0: {
 this.posX += 1;//increment to the right
 this.posY -= 2;//decrease y-axis, to go up
 break;
 }
 case 1: {
 this.posX += 1;//increment to the right
 this.posY -= 1;//decrease y-axis, to go up
 break;
 }
 case 2: {
 this.posX += 2;//increment to the right
 this.posY -= 1;//decrease y-axis, to go up
 break;

}
 }

 // Life is checked before it drops, so a particle with life 100 is removed on its 102nd render.
 if (this.life < 0) {
 this.owner.particles.removeElement(this);
 }
 this.life -= 1;
 } }
