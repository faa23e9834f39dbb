/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game): a 1-bit sprite whose frames lie one
 * after another in the pixel and mask arrays, width * height / 8 bytes each.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public class Sprite extends GraphicObject {
  byte[] pixels, mask;
  int pixelOffset, maskOffset, width, height, frameCount, frame, x, y;

  public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int numFrames) {
    this.pixels = pixels;
    this.pixelOffset = pixelOffset;
    this.width = width;
    this.height = height;
    this.mask = mask;
    this.maskOffset = maskOffset;
    this.frameCount = numFrames;
  }

  public void setFrame(int frame) {
    this.frame = frame;
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  void paint(Graphics g) {
    int size = width * height / 8;
    drawBits(g, pixels, pixelOffset + frame * size, mask, maskOffset + frame * size, x, y, width, height);
  }
}
