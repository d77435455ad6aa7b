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
    // MicroEmulator and the canvas are started once per JVM and shared by every test class.
    if (canvas == null) {
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Olga"});
      await(new Condition() {
        public boolean holds() {
          // Until the MIDlet has started, getCurrentMIDlet gives null, so it is checked before
          // getDisplay is asked.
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

  /** Presses a key once the menu takes keys again (its cooldowns have run out). */
  static void menuKey(int keyCode) {
    await(new Condition() {
      public boolean holds() {
        // While either cooldown runs, the menu drops keys, so a press then would be lost.
        return canvas.keyCooldown == 0 && canvas.cooldown == 0;
      }
    }, 3000);
    press(keyCode);
  }

  /** From the main menu: new game, the briefing, and level 1's intro, until play starts. */
  static Level newGame() {
    menuKey(-5);
    await(new Condition() {
      public boolean holds() {
        return canvas.menu.menuID == canvas.menu.menu_Mission;
      }
    }, 3000);
    menuKey(-5);
    awaitState(GameCanvas.STATE_NEXT);
    awaitState(GameCanvas.STATE_PLAY);
    return canvas.level;
  }

  /** Opens a level the way the game goes on to the next one: its intro, then its first stage. */
  static Level enterLevel(int number) {
    GameCanvas.levelNumber = number;
    // The state counter is reset as well, so the intro runs from its start and not from where the
    // last one stopped.
    GameCanvas.stateCounter = 0;
    GameCanvas.gameState = GameCanvas.STATE_NEXT;
    awaitState(GameCanvas.STATE_PLAY);
    return canvas.level;
  }

  /** Puts Olga, standing, at (x, y) of the current stage while the game's thread runs. */
  static void place(int x, int y) {
    Level level = canvas.level;
    level.flashTimer = 1000; // Level.update returns at once while Olga flashes
    // This waits out the update that may already be running, so no update moves her while her
    // fields are written.
    sleep(150);
    level.actorX[0] = (short) x;
    level.tempX = x; // what update() writes back to actorX[0]
    level.actorY[0] = (short) y;
    level.playerState = level.STATE_IDLE;
    level.animFrame = 0;
    level.invulnTimer = 0;
    // The flash is cleared last, so updates resume only once every field is set.
    level.flashTimer = 0;
    sleep(700); // the camera follows her, and the actors near her come into view
  }

  /** Holds a key until the condition holds. */
  static void holdUntil(int keyCode, Condition condition) {
    canvas.keyPressed(keyCode);
    try {
      await(condition, 5000);
    }
    finally {
      // The key is released even on a timeout, so a failed test leaves no key held for the next
      // one.
      canvas.keyReleased(keyCode);
    }
  }

  /** Walks Olga right through the exit of the stage she is in, into the stage named. */
  static void walkRightInto(final int stage) {
    holdUntil(-4, new Condition() {
      public boolean holds() {
        return GameCanvas.stageIndex == stage;
      }
    });
    awaitState(GameCanvas.STATE_PLAY);
  }

  static void await(Condition condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        // Before failing, every thread's stack is printed to show where the game's thread stopped.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
          System.out.println("DUMP " + e.getKey() + " " + java.util.Arrays.toString(e.getValue()));
        }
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

  /** Waits until the current screen's timer has run past a value (it takes keys from then). */
  static void awaitStateTimer(final int above) {
    await(new Condition() {
      public boolean holds() {
        return GameCanvas.stateTimer > above;
      }
    }, 5000);
  }

  /** Holds a key for two frames of the game's loop. */
  static void press(int keyCode) {
    // 160 ms for two frames is 80 ms a frame.
    hold(keyCode, 160);
  }

  static void hold(int keyCode, long millis) {
    canvas.keyPressed(keyCode);
    sleep(millis);
    canvas.keyReleased(keyCode);
    // The pause after the release lets the game see the key go up, so two presses in a row don't
    // merge into one hold.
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
