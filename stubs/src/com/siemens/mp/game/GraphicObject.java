/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game), which the phone supplies and no
 * registry serves: an object that a GraphicObjectManager draws.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public abstract class GraphicObject {
  boolean visible = true;

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean getVisible() {
    return visible;
  }

  abstract void paint(Graphics g);

  // draws a 1-bit image: a set pixel bit is black, a clear one white; where a mask is given, only
  // the pixels whose mask bit is set are drawn
  static void drawBits(Graphics g, byte[] pixels, int pixelOffset, byte[] mask, int maskOffset, int x, int y, int w, int h) {
    int stride = (w + 7) / 8;
    for (int row = 0; row < h; row++)
      for (int col = 0; col < w; col++) {
        int i = row * stride + col / 8, bit = 0x80 >> (col & 7);
        if (mask != null && (mask[maskOffset + i] & bit) == 0) continue;
        g.setColor((pixels[pixelOffset + i] & bit) != 0 ? 0x000000 : 0xffffff);
        g.fillRect(x + col, y + row, 1, 1);
      }
  }
}
