import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

  public byte x[], y[]; // frame x \ y

  int dx, dy;

  private short ax[]; // frame anchor x
  public short w[], h[]; // frame dimensions

  public int n, frm = 0; // frame count, current frame

  public int left, top; // screen position

  public Image image;

  public boolean vis = true; // visible ?

  int i = 0;

  int lastFrm;

  public Sprite(String prefix) {
    try {
      image = Image.createImage(prefix + ".png");
      InputStream is = getClass().getResourceAsStream(prefix + ".bin");
      n = is.read();
      ax = new short[n];
      w = new short[n];
      h = new short[n];
      x = new byte[n];
      y = new byte[n];

      int j = 0;
      do {
        ax[j] = (short) ( (is.read()) + (is.read() << 8));
        j++;
      } while (j < n);

      is.read(x);
      is.read(y);

      j = 0;
      do {
        w[j] = (short) is.read();
        j++;
      } while (j < n);

      j = 0;
      do {
        h[j] = (short) is.read();
        j++;
      } while (j < n);

      is.close();
      is = null;
      top = 0;
      left = 0;
      frm = 0;
      vis = true;
    }

    catch (Exception e) {
      System.out.println("Error in PngSprite2:" + prefix + " - " +
                         e);
    }
  }

  public void setPosition(int x1, int y1) {
    left = x1;
    top = y1;
  }

  public void draw(Graphics g) {
    if (vis) {
      dx = left + x[frm];
      dy = top + y[frm];
      g.setClip(dx, dy, w[frm], h[frm]);
      g.drawImage(image, dx - ax[frm], dy, 0);
    }
  }
}
