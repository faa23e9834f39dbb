/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game): a map of 8x8 tiles. Tile 0 is
 * transparent, 1 white, 2 black; tile n from 3 on is user tile n - 3 of the pixel and mask arrays
 * (8 bytes each).
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;

public class TiledBackground extends GraphicObject {
  byte[] pixels, mask, map;
  int widthInTiles, heightInTiles, mapX, mapY;

  public TiledBackground(byte[] pixels, byte[] mask, byte[] map, int widthInTiles, int heightInTiles) {
    this.pixels = pixels;
    this.mask = mask;
    this.map = map;
    this.widthInTiles = widthInTiles;
    this.heightInTiles = heightInTiles;
  }

  public void setPositionInMap(int x, int y) {
    mapX = x;
    mapY = y;
  }

  void paint(Graphics g) {
    // only the tiles that fall inside the image drawn into
    int lastRow = Math.min(heightInTiles, (mapY + g.getClipY() + g.getClipHeight() + 7) / 8);
    int lastCol = Math.min(widthInTiles, (mapX + g.getClipX() + g.getClipWidth() + 7) / 8);
    for (int row = mapY / 8; row < lastRow; row++)
      for (int col = mapX / 8; col < lastCol; col++) {
        int tile = map[row * widthInTiles + col] & 0xff, x = col * 8 - mapX, y = row * 8 - mapY;
        if (tile == 1 || tile == 2) {
          g.setColor(tile == 1 ? 0xffffff : 0x000000);
          g.fillRect(x, y, 8, 8);
        } else if (tile > 2)
          drawBits(g, pixels, (tile - 3) * 8, mask, (tile - 3) * 8, x, y, 8, 8);
      }
  }
}
