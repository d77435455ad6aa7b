// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): the drawing calls the game makes
// beyond MIDP's Graphics, with colours as 0xAARRGGBB.
package com.nokia.mid.ui;

public interface DirectGraphics {

  void setARGBColor(int argbColor);

  void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

  void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                   int argbColor);
}
