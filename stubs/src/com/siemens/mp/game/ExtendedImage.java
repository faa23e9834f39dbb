/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game): writes 1-bit pixel rows (a set bit is
 * black) into an lcdui image.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

public class ExtendedImage {
  Image image;

  public ExtendedImage(Image image) {
    this.image = image;
  }

  public Image getImage() {
    return image;
  }

  public void setPixels(byte[] pixels, int x, int y, int width, int height) {
    GraphicObject.drawBits(image.getGraphics(), pixels, 0, null, 0, x, y, width, height);
  }
}
