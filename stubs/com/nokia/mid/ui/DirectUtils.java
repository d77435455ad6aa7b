// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): hands out a DirectGraphics that
// draws on a MIDP Graphics. Shapes are filled pixel by pixel into an RGB image with alpha,
// which is blended where it is drawn, so the alpha of their colour is honoured.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {

      public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
      }

      public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argbColor);
      }

      public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                              int nPoints, int argbColor) {
        // the part of the polygon's bounding box that lies in the clip
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
          minX = Math.min(minX, xPoints[xOffset + i]);
          maxX = Math.max(maxX, xPoints[xOffset + i]);
          minY = Math.min(minY, yPoints[yOffset + i]);
          maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int left = Math.max(minX, g.getClipX());
        int right = Math.min(maxX + 1, g.getClipX() + g.getClipWidth());
        int top = Math.max(minY, g.getClipY());
        int bottom = Math.min(maxY + 1, g.getClipY() + g.getClipHeight());
        int w = right - left, h = bottom - top;
        if (w <= 0 || h <= 0) {
          return;
        }
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++) {
            if (inside(left + x, top + y, xPoints, xOffset, yPoints, yOffset, nPoints)) {
              pixels[y * w + x] = argbColor;
            }
          }
        }
        // an image with alpha is blended where it is drawn
        g.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
      }
    };
  }

  // even-odd rule: a pixel is inside when a ray to its right crosses the outline an odd number of times
  static boolean inside(int px, int py, int[] xs, int xOffset, int[] ys, int yOffset, int n) {
    boolean in = false;
    for (int i = 0, j = n - 1; i < n; j = i++) {
      int xi = xs[xOffset + i], yi = ys[yOffset + i];
      int xj = xs[xOffset + j], yj = ys[yOffset + j];
      if ((yi > py) != (yj > py)
          && px < xi + (long) (xj - xi) * (py - yi) / (double) (yj - yi)) {
        in = !in;
      }
    }
    return in;
  }
}
