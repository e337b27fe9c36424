/*
 * Loads the interface sprite sheets once in the constructor and draws interface pieces by cutting
 * fixed rectangles out of them through drawImageRegion: digits, icons, framed boxes, bars, labels
 * and buttons. The number drawers return the x just past their last glyph, so callers can chain
 * pieces left to right, as drawPairNumbers does. setStage(0) loads the splash frames that
 * drawSplash reads and setStage(99) drops them, so drawSplash works only between those two calls.
 * spawnParticle and drawParticles share the particles vector and random with Particle, whose
 * render removes a particle from that vector once it leaves the screen or its life runs out.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reset to 0 by every setStage call and raised only while stage 0 loads.
 */
public final class UiRenderer { public int loadProgress;
 public Image utilImage;
 private Image rectImage;
 private Image rect2Image;
 private Image fontImage;
 private Image numImage;
 private Image num2Image;
 public Image missImage;
 public Image miss2Image;
 public Image gameOverImage;
 private Image starImage;
 private Image maskImage;
 private Image barImage;
 public Image titleImage;
 public Image menuImage;
 private Image[] splashFrames;//cleared with stage 99
 private int drawCount;
 private static final int[] fadeTable;
 /**
  * Filled by spawnParticle and drained by Particle.render itself, not by this class.
  */
 Vector particles;
 Random random;
 /**
  * Counts spawnParticle calls; its remainder modulo 15 decides when a particle is added.
  */
 private int tickCount;

 UiRenderer() { this.utilImage = null;
 this.rectImage = null;
 this.rect2Image = null;
 this.fontImage = null;
 this.numImage = null;
 this.num2Image = null;
 this.missImage = null;
 this.miss2Image = null;
 this.gameOverImage = null;
 this.starImage = null;
 this.titleImage = null;
 this.menuImage = null;
 this.splashFrames = null;
 this.drawCount = 0;
 this.particles = new Vector();
 this.random = new Random();
 this.tickCount = 0;
 // loadImage returns null instead of throwing, so a missing resource leaves its field null and
 // only fails once something draws with it.
 this.utilImage = loadImage("/UI/1util.png");
 this.rectImage = loadImage("/UI/1rect.png");
 this.rect2Image = loadImage("/UI/2rect.png");
 this.fontImage = loadImage("/UI/1fnt.png");
 this.numImage = loadImage("/UI/num.png");
 this.num2Image = loadImage("/UI/num2.png");
 this.missImage = loadImage("/UI/miss.png");
 this.miss2Image = loadImage("/UI/miss2.png");
 this.starImage = loadImage("/UI/star.png");
 this.maskImage = loadImage("/UI/uimask.png");
 this.barImage = loadImage("/UI/bar.png");
 this.titleImage = loadImage("/SYS/1tit1.png");
 this.menuImage = loadImage("/SYS/menu.png"); }

 /**
  * Only stages 0 and 99 do any work; any other value just sets loadProgress back to 0.
  */
 public final void setStage(final int n) { this.loadProgress = 0;
 if (n == 0) {
 // The first path ends in "p", so loadImage skips its 5 byte header; the other three load as plain
 // images.
 final String[] array = {"/SYS/1snd.p", "/SYS/1sp1.png", "/SYS/1sp2.png", "/SYS/dev.png"};
 final int length = array.length;
 this.splashFrames = new Image[length];
 for (int i = 0; i < length; ++i) {
 this.splashFrames[i] = loadImage(array[i]);
 // 50 / 4 is 12 in integer division, so the four steps reach only 48.
 this.loadProgress += 50 / length;
 }
 // Forces the exact midpoint that the truncated steps miss.
 this.loadProgress = 50;
 }
 if (n == 99) {
 if (this.splashFrames != null) {
 // Each frame reference is cleared before the array itself is dropped.
 for (int j = 0; j < this.splashFrames.length; ++j) {
 if (this.splashFrames[j] != null) {
 this.splashFrames[j] = null;

 }
 }
 }

 this.splashFrames = null;//disposing these initial images
 return;
 }
 }

 /**
  * Only a non-negative amount gets the 5 by 5 coin icon, and its digits then start 8 px further
  * right; a negative amount draws just the number with its minus sign.
  */
 public final void drawCoinAmount(final Graphics graphics, final int n, final int n2, final long n3) {
 if (n3 >= 0L) {
 drawImageRegion(graphics, this.utilImage, 58, 9, 5, 5, n, n2 + 2);
 drawNumber(graphics, n + 8, n2, n3);
 } else {
 drawNumber(graphics, n, n2, n3);
 }
 }

 /**
  * Walks the divisor from 100000 down to 1, drawing one 6 by 9 glyph per digit at a 7 px pitch and
  * returning the x after the last one. Example: 2050 skips the 100000 and 10000 places, then draws
  * 2, 0, 5, 0 and returns x + 28.
  */
 public final int drawNumber(final Graphics graphics, final int n, final int n2, final long n3) {
 boolean b = false;
 int n4 = n;
 final long props = 100000L;
 if (n3 == 0L) {
 drawImageRegion(graphics, this.utilImage, 0, 0, 6, 9, n4, n2);//value 0
 n4 += 7;
 return n4;
 }
 if (n3 < 0L) {
 // The minus glyph is only 3 px tall, so it is shifted 3 px down to sit mid-height in the 9 px
 // digit row.
 drawImageRegion(graphics, this.utilImage, 35, 9, 6, 3, n4, n2 + 3);//minus
 n4 += 7;
 } long divisor;
 long n5;
 // Digits come from the magnitude; the sign has already been drawn.
 for (divisor = props, n5 = ((n3 < 0L) ? (-n3) : n3); divisor > 0L; divisor /= 10L) {
 // Once the first non-zero digit sets b, every later digit is drawn, including inner zeros.
 if (n5 / divisor > 0L) {
 b = true;
 }
 final int n7 = (int)(n5 / divisor);
 n5 %= divisor;
 if (b) {//leading zeros are skipped
 switch (n7) {
 case 0: {
 // Glyph x on row 0 is the digit times 6, so 0 to 9 span x 0 to 54.
 drawImageRegion(graphics, this.utilImage, 0, 0, 6, 9, n4, n2);
 break;
 }
 case 1: {
 drawImageRegion(graphics, this.utilImage, 6, 0, 6, 9, n4, n2);
 break;
 }
 case 2: {
 drawImageRegion(graphics, this.utilImage, 12, 0, 6, 9, n4, n2);
 break;
 }
 case 3: {
 drawImageRegion(graphics, this.utilImage, 18, 0, 6, 9, n4, n2);
 break;
 }
 case 4: {
 drawImageRegion(graphics, this.utilImage, 24, 0, 6, 9, n4, n2);
 break;
 }
 case 5: {
 drawImageRegion(graphics, this.utilImage, 30, 0, 6, 9, n4, n2);
 break;
 }
 case 6: {
 drawImageRegion(graphics, this.utilImage, 36, 0, 6, 9, n4, n2);
 break;
 }
 case 7: {
 drawImageRegion(graphics, this.utilImage, 42, 0, 6, 9, n4, n2);
 break;
 }
 case 8: {
 drawImageRegion(graphics, this.utilImage, 48, 0, 6, 9, n4, n2);
 break;
 }
 case 9: {
 drawImageRegion(graphics, this.utilImage, 54, 0, 6, 9, n4, n2);
 break;
 }
 } n4 += 7;
 }
 }
 return n4;
 }

 /**
  * The separator is drawn right where the first number ends and the second number starts 6 px
  * after it; the returned x is the end of the second number.
  */
 public final int drawPairNumbers(final Graphics graphics, final int n, final int n2, final long n3, final long n4) {
 final int drawNumber = drawNumber(graphics, n, n2, n3);
 drawImageRegion(graphics, this.utilImage, 42, 9, 6, 5, drawNumber, n2 + 2);//separator
 final int drawNumber2 = drawNumber(graphics, drawNumber + 6, n2, n4);
 return drawNumber2;
 }

 /**
  * Same scheme as drawNumber, but with 3 by 5 glyphs from row 9, a 4 px pitch and up to ten digit
  * places. Example: -5 draws the minus at x, then 5 at x + 4, and returns x + 8.
  */
 public final int drawSmallNumber(final Graphics graphics, final int n, final int n2, final long n3) {
 boolean b = false;
 int n4 = n;
 final long props = 1000000000L;
 if (n3 == 0L) {
 drawImageRegion(graphics, this.utilImage, 0, 9, 3, 5, n4, n2);//value 0
 n4 += 4;
 return n4;
 }
 if (n3 < 0L) {
 drawImageRegion(graphics, this.utilImage, 35, 13, 3, 1, n4, n2 + 2);//minus
 n4 += 4;
 } long divisor;
 long n5;
 for (divisor = props, n5 = ((n3 < 0L) ? (-n3) : n3); divisor > 0L; divisor /= 10L) {
 if (n5 / divisor > 0L) {
 b = true;
 }
 final int n7 = (int)(n5 / divisor);
 n5 %= divisor;
 if (b) {//leading zeros are skipped
 switch (n7) {

 case 0: {
 drawImageRegion(graphics, this.utilImage, 0, 9, 3, 5, n4, n2);
 break;
 }
 case 1: {
 drawImageRegion(graphics, this.utilImage, 3, 9, 3, 5, n4, n2);
 break;
 }
 case 2: {
 drawImageRegion(graphics, this.utilImage, 6, 9, 3, 5, n4, n2);
 break;
 }
 case 3: {
 drawImageRegion(graphics, this.utilImage, 9, 9, 3, 5, n4, n2);
 break;
 }
 case 4: {
 drawImageRegion(graphics, this.utilImage, 12, 9, 3, 5, n4, n2);
 break;
 }
 case 5: {
 drawImageRegion(graphics, this.utilImage, 15, 9, 3, 5, n4, n2);
 break;
 }
 case 6: {
 drawImageRegion(graphics, this.utilImage, 18, 9, 3, 5, n4, n2);
 break;
 }
 case 7: {
 drawImageRegion(graphics, this.utilImage, 21, 9, 3, 5, n4, n2);
 break;
 }
 case 8: {
 drawImageRegion(graphics, this.utilImage, 24, 9, 3, 5, n4, n2);
 break;
 }
 case 9: {
 drawImageRegion(graphics, this.utilImage, 27, 9, 3, 5, n4, n2);
 break;
 }
 } n4 += 4;
 }
 }
 return n4;
 }

 /**
  * n4 equal to 1 selects numImage and any other value num2Image; glyph x is the digit times 13.
  * Zero and negative values both draw a single 0 glyph. Example: 340 draws 3, 4, 0 and returns x +
  * 39.
  */
 public final int drawBigNumber(final Graphics graphics, final int n, final int n2, long n3, final int n4) {

 boolean b = false;
 int n5 = n;
 if (n3 <= 0L) {
 drawImageRegion(graphics, (n4 == 1) ? this.numImage : this.num2Image, 0, 0, 13, 13, n5, n2);//value 0
 n5 += 13;
 return n5;
 } for (long divisor = 100000L; divisor > 0L; divisor /= 10L) {
 if (n3 / divisor > 0L) {
 b = true;
 }
 final int n6 = (int)(n3 / divisor);
 n3 %= divisor;
 if (b) {
 if (n4 == 1) {
 drawImageRegion(graphics, this.numImage, n6 * 13, 0, 13, 13, n5, n2);
 } else {
 drawImageRegion(graphics, this.num2Image, n6 * 13, 0, 13, 13, n5, n2);
 }
 n5 += 13;
 }
 }
 return n5;
 }

 public final void drawLeftArrow(final Graphics graphics, final int x, final int y) { drawImageRegion(graphics, this.utilImage, 60, 0, 7, 9, x, y);
 }

 public final void drawRightArrow(final Graphics graphics, final int x, final int y) { drawImageRegion(graphics, this.utilImage, 67, 0, 7, 9, x, y);
 }

 /**
  * Uses the same sheet cell as the top end cap in drawScrollBar.
  */
 public final void drawTabMarker(final Graphics graphics, final int x, final int y) { drawImageRegion(graphics, this.utilImage, 137, 0, 9, 7, x, y);
 }

 public final void drawConfirmIcon(final Graphics graphics, final int x, final int y) { drawImageRegion(graphics, this.utilImage, 74, 0, 12, 9, x, y);
 }

 public final void drawMuteIcon(final Graphics graphics, final int x, final int y) { drawImageRegion(graphics, this.utilImage, 125, 0, 12, 11, x, y);
 }

 public final void drawBackIcon(final Graphics graphics, final int x, final int y) { drawImageRegion(graphics, this.utilImage, 86, 0, 14, 11, x, y);
 }

 public final void drawMenuIcon(final Graphics graphics, final int x, final int y) { drawImageRegion(graphics, this.utilImage, 100, 0, 11, 14, x, y);
 }


 /**
  * The label is 13 px wide; returning x + 15 leaves a 2 px gap for whatever follows.
  */
 public final int drawLevelLabel(final Graphics graphics, final int x, final int y) { drawImageRegion(graphics, this.utilImage, 63, 9, 13, 5, x, y);
 return x + 15;
 } public final void drawTiledPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
 // Height and width are rounded down to whole 20 px mask tiles, so 95 becomes 80, and the outlines
 // and corners follow the rounded size.
 final int n5 = n4 / 20 * 20;
 final int n6 = n3 / 20 * 20;
 for (int i = n2; i < n2 + n5; i += 20) {
 for (int j = n; j < n + n6; j += 20) {
 graphics.drawImage(this.maskImage, j, i, 0);
 }
 } graphics.setColor(-3865);
 graphics.drawRect(n + 2, n2 + 2, n6 - 4, n5 - 4);
 graphics.setColor(-12177888);
 graphics.drawRect(n + 3, n2 + 3, n6 - 6, n5 - 6);
 graphics.setColor(-12177888);
 graphics.drawRect(n + 1, n2 + 1, n6 - 2, n5 - 2);
 // Transforms 0, 2, 6 and 3 are none, mirror, rotate 270 and rotate 180, so one 9 by 9 corner
 // piece serves all four corners; anchor 20 is TOP | LEFT.
 graphics.drawRegion(this.rectImage, 0, 0, 9, 9, 0, n, n2, 20);
 graphics.drawRegion(this.rectImage, 0, 0, 9, 9, 2, n + n6 - 8, n2, 20);
 graphics.drawRegion(this.rectImage, 0, 0, 9, 9, 6, n, n2 + n5 - 8, 20);
 graphics.drawRegion(this.rectImage, 0, 0, 9, 9, 3, n + n6 - 8, n2 + n5 - 8, 20); }

 /**
  * n is x, n2 the top, n3 the height, n4 the current step and n5 the step count. The track fills
  * the space between the two 7 px end caps in 2 px slices.
  */
 public final void drawScrollBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
 for (int i = n2 + 7; i < n2 + n3 - 7; i += 2) {//track between the two end pieces
 drawImageRegion(graphics, this.utilImage, 85, 12, 9, 2, n, i);
 }
 drawImageRegion(graphics, this.utilImage, 137, 0, 9, 7, n, n2);
 drawImageRegion(graphics, this.utilImage, 137, 7, 9, 7, n, n2 + n3 - 7);
 // n5 must be non-zero. Example: height 74 with 6 steps gives (74 - 14) / 6 = 10 px per step, so
 // step 3 puts the thumb at n2 + 37.
 final int n6 = (n3 - 14) / n5;//track length per step
 drawImageRegion(graphics, this.utilImage, 76, 9, 9, 5, n, n2 + 7 + n6 * n4);
 } public final void drawVolume(final Graphics graphics, final int n, final int n2, int n3) {
 // Speaker and bars are drawn at the fixed point 60, 100.
 drawImageRegion(graphics, this.utilImage, 111, 0, 10, 14, 60, 100);
 if (n3 < 0) {
 n3 = 0;
 }
 if (n3 > 5) {
 n3 = 5;
 }
 // Level 0 draws the mute icon over the speaker and no bars.
 if (n3 == 0) {
 drawImageRegion(graphics, this.utilImage, 125, 0, 12, 11, 60, 100);
 return;
 }
 // One 4 px bar per level at a 5 px pitch. Example: level 3 puts bars at x 71, 76 and 81.
 for (int i = 0; i < n3; ++i) {
 drawImageRegion(graphics, this.utilImage, 121, 0, 4, 14, 71 + i * 5, 100);
 }
 } public final void drawProgressBar(final Graphics graphics, final int n, final int n2, final int n3, int n4, final int n5) {
 // Each style in the bar sheet is a 3 px row, so n3 picks the row and n5 is the total width.
 final int n6 = n3 * 3;//row of the bar sheet
 if (n4 > n5) {
 n4 = n5;
 } for (int i = 0; i < n5; ++i) {
 // The empty track is drawn as n5 one-pixel columns before the fill goes over it.
 drawImageRegion(graphics, this.utilImage, 55, 9, 1, 5, n + i, n2);
 } int n7 = n;
 // Example: a fill of 120 draws 50, 50 and 20 px pieces at n, n + 50 and n + 100.
 while (n4 > 0) {//bar image is drawn in 50 pixel pieces
 if (n4 >= 50) {
 drawImageRegion(graphics, this.barImage, 0, n6, 50, 3, n7, n2 + 1);
 } else {
 drawImageRegion(graphics, this.barImage, 0, n6, n4, 3, n7, n2 + 1);
 } n4 -= 50;
 n7 += 50;
 } drawImageRegion(graphics, this.utilImage, 53, 9, 2, 5, n, n2);
 drawImageRegion(graphics, this.utilImage, 56, 9, 2, 5, n + n5 - 2, n2);
 }

 /**
  * Draws only the fill, with no track or caps; a fill of zero or less draws nothing and a larger
  * one is clipped to n5.
  */
 public final void drawProgressFill(final Graphics graphics, final int n, final int n2, final int n3, int n4, final int n5) {
 final int n6 = n3 * 3;
 if (n4 <= 0) {
 return;
 } if (n4 > n5) {
 n4 = n5;
 } drawImageRegion(graphics, this.barImage, 0, n6, n4, 3, n, n2);
 }

 public final void drawBackground(final Graphics graphics) {
 // Covers the whole screen using the same color as the innermost outline of drawBox.
 this.drawBox(graphics, 0, 0, GameView.screenWidth, GameView.screenHeight, -9875648);
 }

 /**
  * The fill comes first, then three nested outlines each one pixel further in, then the four
  * corner pieces on top, so the corners hide where the outlines meet.
  */
 public final void drawBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {//n5 is the fill color
 graphics.setColor(n5);
 graphics.fillRect(n, n2, n3, n4);
 graphics.setColor(-16777216);
 graphics.drawRect(n, n2, n3, n4);
 graphics.setColor(-1385003);
 graphics.drawRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
 graphics.setColor(-9875648);
 graphics.drawRect(n + 2, n2 + 2, n3 - 4, n4 - 4);
 graphics.drawRegion(this.rectImage, 0, 0, 9, 9, 0, n, n2, 20);
 graphics.drawRegion(this.rectImage, 0, 0, 9, 9, 2, n + n3 - 8, n2, 20);
 graphics.drawRegion(this.rectImage, 0, 0, 9, 9, 6, n, n2 + n4 - 8, 20);
 graphics.drawRegion(this.rectImage, 0, 0, 9, 9, 3, n + n3 - 8, n2 + n4 - 8, 20);
 }

 public final void drawHeaderBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
 final int n6 = n;
 final int n7 = n2;
 graphics.setColor(-9875648);
 graphics.fillRect(n6, n7, n3, n4);
 graphics.setColor(-13300732);
 graphics.drawRect(n6, n7, n3, n4);
 graphics.setColor(-471620);
 graphics.drawRect(n6 + 1, n7 + 1, n3 - 2, n4 - 2);
 graphics.setColor(-13300732);
 graphics.drawRect(n6 + 2, n7 + 2, n3 - 4, n4 - 4);
 // Same corner scheme as drawBox but with 16 by 16 pieces from rect2Image, placed at width - 15
 // and height - 15.
 graphics.drawRegion(this.rect2Image, 0, 0, 16, 16, 0, n6, n7, 20);
 graphics.drawRegion(this.rect2Image, 0, 0, 16, 16, 2, n6 + n3 - 15, n7, 20);
 graphics.drawRegion(this.rect2Image, 0, 0, 16, 16, 6, n6, n7 + n4 - 15, 20);
 graphics.drawRegion(this.rect2Image, 0, 0, 16, 16, 3, n6 + n3 - 15, n7 + n4 - 15, 20);
 }

 /**
  * Each label is one or two 25 by 13 cells from fontImage, stacked in 13 px rows; a second cell
  * starts 24 px to the right, overlapping the first by one column. The row 0 cell is shared by
  * many ids. An id with no case draws nothing. Example: id 8 draws row 78, then row 0 at n2 + 24.
  */
 public final void drawStatusIcon(final Graphics graphics, final int n, final int n2, final int n3) {

 switch (n) {
 case 8: {
 drawImageRegion(graphics, this.fontImage, 0, 78, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2 + 24, n3);
 break;
 }
 case 7: {
 drawImageRegion(graphics, this.fontImage, 0, 65, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2 + 24, n3);
 break;
 }
 case 9: {
 drawImageRegion(graphics, this.fontImage, 0, 91, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2 + 24, n3);
 break;
 }

 case 18: {
 drawImageRegion(graphics, this.fontImage, 0, 195, 25, 13, n2, n3);
 break;
 }

 case 6: {
 drawImageRegion(graphics, this.fontImage, 0, 52, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2 + 24, n3);
 break;
 }
 case 14: {
 drawImageRegion(graphics, this.fontImage, 0, 156, 25, 13, n2, n3);
 break;
 }
 case 4: {
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 143, 25, 13, n2 + 24, n3);
 break;
 }
 case 17: {
 drawImageRegion(graphics, this.fontImage, 0, 182, 25, 13, n2, n3);
 break;
 }

 case 10: {
 drawImageRegion(graphics, this.fontImage, 0, 104, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2 + 24, n3);
 break;
 }
 case 11: {
 drawImageRegion(graphics, this.fontImage, 0, 117, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2 + 24, n3);
 break;
 }

 case 5: {
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 39, 25, 13, n2 + 24, n3);
 break;
 }
 case 12: {
 drawImageRegion(graphics, this.fontImage, 0, 104, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 130, 25, 13, n2 + 24, n3);
 break;
 }

 case 16: {
 drawImageRegion(graphics, this.fontImage, 0, 91, 25, 13, n2, n3);
 break;
 }


 case 19: {
 drawImageRegion(graphics, this.fontImage, 0, 208, 25, 13, n2, n3);
 break;
 }

 case 20: {
 drawImageRegion(graphics, this.fontImage, 0, 221, 25, 13, n2, n3);
 break;
 }
 case 15: {
 drawImageRegion(graphics, this.fontImage, 0, 169, 25, 13, n2, n3);
 break;
 }
 case 1: {
 drawImageRegion(graphics, this.fontImage, 0, 26, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2 + 24, n3);
 break;
 }
 case 2: {
 drawImageRegion(graphics, this.fontImage, 0, 13, 25, 13, n2, n3);
 drawImageRegion(graphics, this.fontImage, 0, 0, 25, 13, n2 + 24, n3);
 break;
 }
 }
 } public static void drawDialogBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) { graphics.setColor(n5);
 // The size is fixed at 170 by 40; the three outlines step in one pixel each.
 graphics.fillRect(n, n2, 170, 40);
 graphics.setColor(-11984384);
 graphics.drawRect(n, n2, 170, 40);
 graphics.setColor(-9564);
 graphics.drawRect(n + 1, n2 + 1, 168, 38);
 graphics.setColor(-11984384);
 graphics.drawRect(n + 2, n2 + 2, 166, 36); }

 /**
  * A 40 by 20 box with its label inset 8 px across and 4 px down; drawCount counts every button
  * drawn.
  */
 private void drawButton(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
 this.drawBox(graphics, n, n2, 40, 20, -9875648);
 this.drawStatusIcon(graphics, n3, n + 8, n2 + 4);
 ++this.drawCount;
 }

 public final void drawFooter(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
 // The bar always starts at x 0 and spans n3, with buttons 25 px above its bottom edge.
 this.drawBox(graphics, 0, n2, n3, n4, -13819622);
 if (n5 == 1) {
 // Mode 1 draws one centered button with label 15. Example: on a 240 px screen it sits at x 100.
 this.drawButton(graphics, (GameView.screenWidth - 40) / 2, n2 + n4 - 25, 15, 0);
 }
 if (n5 == 2) {
 // Mode 2 puts label 15 at x 10 and label 16 50 px in from the right edge of the bar.
 this.drawButton(graphics, 10, n2 + n4 - 25, 15, 0);
 this.drawButton(graphics, n3 + 0 - 50, n2 + n4 - 25, 16, 0);
 }
 }

 public static Image loadImage(final String s) { Image image = null;
 final String s2 = "0";
 if (s.endsWith("p")) {//these resources carry a 5 byte header before the image data
 try {
 // The path is absolute, so it is resolved from the root of the application's resources.
 final InputStream resourceAsStream = s2.getClass().getResourceAsStream(s);
 resourceAsStream.skip(5L);
 image = Image.createImage(resourceAsStream);
 resourceAsStream.close();
 }
 catch (final Exception ex) {
 image = null;
 }
 } else {
 try {
 // This branch catches only IOException from createImage.
 image = Image.createImage(s);
 }
 catch (final IOException ex2) {
 image = null;
 }
 }
 return image;
 }

 public final void drawSplash(final Graphics graphics, final int n) {
 // Centers frame n on the screen; it needs setStage(0) to have loaded the frames and no
 // setStage(99) since.
 final int x = (GameView.screenWidth - this.splashFrames[n].getWidth()) / 2;
 final int y = (GameView.screenHeight - this.splashFrames[n].getHeight()) / 2;
 drawImageRegion(graphics, this.splashFrames[n], 0, 0, this.splashFrames[n].getWidth(), this.splashFrames[n].getHeight(), x, y);
 }

 /**
  * Transform 0 draws untransformed.
  */
 public static void drawImageRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y) { graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
 } public final void spawnParticle() { ++this.tickCount;
 // Adds one particle every 15 calls, on the 14th, 29th and so on.
 if (this.tickCount % 15 != 14) {
 return;
 }
 // Start x is 0 to 199 and start y is 200 to 319, so particles begin low and drift up and right
 // until Particle drops them.
 final int abs = Math.abs(this.random.nextInt() % 200);
 final int n = 200 + Math.abs(this.random.nextInt() % 120);
 final Particle particle = new Particle(this, abs, n);
 this.particles.addElement(particle);
 }

 public final void drawParticles(final Graphics graphics) {
 // size() is read again on each pass, so a particle removing itself during render cannot push the
 // index out of range.
 for (int i = 0; i < this.particles.size(); ++i) {
 ((Particle)this.particles.elementAt(i)).render(graphics, this.starImage);
 }
 }
 static { fadeTable = new int[] { 0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256 };
 } }
