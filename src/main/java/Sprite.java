/*
 * Loads a sprite-sheet image with a .bin frame table and draws one frame at a time, by clipping to
 * that frame's rectangle and shifting the sheet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

  public byte frameX[], frameY[]; // frame x \ y

  int dx, dy;

  private short ax[]; // frame anchor x
  public short frameW[], frameH[]; // frame dimensions

  public int n, frame = 0; // frame count, current frame

  public int posX, posY; // screen position

  public Image image;

  public boolean visible = true; // visible ?

  int i = 0;

  int lastFrame;

  /**
   * The .bin layout is a count byte n, then n 16-bit anchors stored low byte first (0x34,0x01
   * gives 308), n x offsets, n y offsets, n widths and n heights. On error the message is printed
   * and the arrays stay as built so far.
   */
  public Sprite(String prefix) {
    try {
      image = Image.createImage(prefix + ".png");
      InputStream is = getClass().getResourceAsStream(prefix + ".bin");
      n = is.read();
      ax = new short[n];
      frameW = new short[n];
      frameH = new short[n];
      frameX = new byte[n];
      frameY = new byte[n];

      int j = 0;
      do {
        ax[j] = (short) ( (is.read()) + (is.read() << 8));
        j++;
      } while (j < n);

      is.read(frameX);
      is.read(frameY);

      j = 0;
      do {
        frameW[j] = (short) is.read();
        j++;
      } while (j < n);

      j = 0;
      do {
        frameH[j] = (short) is.read();
        j++;
      } while (j < n);

      is.close();
      is = null;
      posY = 0;
      posX = 0;
      frame = 0;
      visible = true;
    }

    catch (Exception e) {
      System.out.println("Error in PngSprite2:" + prefix + " - " +
                         e);
    }
  }

  public void setPosition(int x1, int y1) {
    posX = x1;
    posY = y1;
  }

  public void draw(Graphics g) {
    if (visible) {
      // The frame offsets are signed bytes, so each is limited to -128..127 px from posX/posY.
      dx = posX + frameX[frame];
      dy = posY + frameY[frame];
      g.setClip(dx, dy, frameW[frame], frameH[frame]);
      // The sheet is shifted left by the anchor so the frame's column lands at dx, and the clip
      // hides the rest.
      g.drawImage(image, dx - ax[frame], dy, 0);
    }
  }
}
