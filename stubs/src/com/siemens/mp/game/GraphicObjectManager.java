/*
 * Stand-in for the Siemens phone API (com.siemens.mp.game): draws its objects, in the order they
 * were added, into an image.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicObjectManager {
  Vector objects = new Vector();

  public void addObject(GraphicObject object) {
    objects.addElement(object);
  }

  public void paint(Image image, int x, int y) {
    Graphics g = image.getGraphics();
    g.translate(x, y);
    for (int i = 0; i < objects.size(); i++) {
      GraphicObject o = (GraphicObject) objects.elementAt(i);
      if (o.getVisible()) o.paint(g);
    }
  }
}
