import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Olga the way the host does (MicroEmulator, without a window) and lets the
 * tests press keys and wait for the game's own thread to reach a state.
 */
class GameHarness {

  interface Condition {
    boolean holds();
  }

  static GameCanvas canvas;

  static GameCanvas start() {
    if (canvas == null) {
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Olga"});
      await(new Condition() {
        public boolean holds() {
          return MIDletBridge.getCurrentMIDlet() != null
              && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null;
        }
      }, 10000);
      canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }
    return canvas;
  }

  /** Starts the game and waits until its main menu is shown. */
  static GameCanvas startToMenu() {
    start();
    await(new Condition() {
      public boolean holds() {
        return canvas.titleDone;
      }
    }, 15000);
    press(-5);
    awaitState(GameCanvas.STATE_MENU);
    return canvas;
  }

  static void await(Condition condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      sleep(20);
    }
  }

  static void awaitState(final int state) {
    await(new Condition() {
      public boolean holds() {
        return GameCanvas.gameState == state;
      }
    }, 10000);
  }

  /** Holds a key for two frames of the game's loop. */
  static void press(int keyCode) {
    hold(keyCode, 160);
  }

  static void hold(int keyCode, long millis) {
    canvas.keyPressed(keyCode);
    sleep(millis);
    canvas.keyReleased(keyCode);
    sleep(120);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
