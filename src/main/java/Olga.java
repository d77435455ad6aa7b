/*
 * A MIDlet whose startApp creates the game canvas, shows it and starts its thread. The static
 * instance lets the static exit() call end the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Olga
    extends MIDlet {
  private static Olga instance;
  private GameCanvas canvas = null;

  public Olga() {
    instance = this;
  }

  public void startApp() {
    canvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(canvas);
    canvas.startThread();
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {}

  public static void exit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    // Clearing instance means a second exit() call would fail.
    instance = null;
  }
}
