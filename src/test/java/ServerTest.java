import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 12, 13, 15 and 7: the server, the score screen, the ending, high scores and continue. */
public class ServerTest {

  static GameCanvas canvas;
  static Level level;

  @BeforeClass
  public static void start() {
    canvas = GameHarness.startToMenu();
    level = GameHarness.newGame();
  }

  static void useServer() {
    GameHarness.place(212, 169); // in front of the server in stage 3
    GameHarness.press(-5);
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.gameState != GameCanvas.STATE_PLAY;
      }
    }, 3000);
  }

  /** Presses fire when the minigame's cursor is at the given edge of the bright zone. */
  static void fireAt(final boolean inside) {
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        // The bright zone starts at low, and a fire counts only from low - 3 to low + 1; with safe
        // 40, margin 10 and offset 0, that is 47 to 51.
        int low = GameCanvas.safeWidth + GameCanvas.marginWidth + GameCanvas.sweepOffset;
        // The cursor must be moving right, and no lock or earlier miss may be pending, or the
        // press is not taken.
        return GameCanvas.sweepStep > 0 && !GameCanvas.moveLock && !GameCanvas.missed
            && (inside ? GameCanvas.sweepCursor >= low - 3 && GameCanvas.sweepCursor <= low + 1
                : GameCanvas.sweepCursor < GameCanvas.safeWidth + GameCanvas.sweepOffset - 12);
      }
    }, 10000);
    GameHarness.press(-5);
  }

  @Test
  public void theServerIsHackedAndTheNextLevelOpens() {
    GameHarness.enterLevel(1);
    canvas.score = 0;
    GameHarness.place(230, 169);
    GameHarness.walkRightInto(1);
    GameHarness.place(230, 169);
    GameHarness.walkRightInto(2);

    useServer(); // no letters yet
    assertEquals(GameCanvas.STATE_NOTICE, GameCanvas.gameState);
    assertEquals("2" + GameCanvas.messages[67], GameCanvas.noticeLines[1]);
    GameHarness.sleep(800);
    GameHarness.press(-5);
    GameHarness.awaitState(GameCanvas.STATE_PLAY);

    // With the level's two letters found, the server opens the minigame instead of the notice.
    GameCanvas.letterDone[0] = GameCanvas.letterDone[1] = true; // the level's two letters
    useServer();
    assertEquals(GameCanvas.STATE_SWEEP, GameCanvas.gameState);
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.stateTimer == 2; // the first missing letter
      }
    }, 5000);
    fireAt(true);
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.letterDone[2];
      }
    }, 3000);
    int alarms = GameCanvas.alarmCount;
    fireAt(false); // far outside: two alarms
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        // The wait is for the miss to be settled and the alarms to be added.
        return !GameCanvas.missed && GameCanvas.alarmCount > 0;
      }
    }, 5000);
    assertEquals(alarms + 2, GameCanvas.alarmCount);

    for (int i = 3; i < 10; i++) {
      // Marking the remaining letters done ends the minigame and starts the download.
      GameCanvas.letterDone[i] = true;
    }
    GameHarness.awaitState(GameCanvas.STATE_DOWNLOAD); // the download
    GameHarness.awaitState(GameCanvas.STATE_SCORE);
    GameHarness.sleep(300);
    // Score was 0 before, so with 2 alarms it is (10 - 2) * 50 + 1000 = 1400.
    assertEquals((10 - GameCanvas.alarmCount) * 50 + 1000, canvas.score);
    // The score screen takes keys only once its timer passes 256.
    GameHarness.awaitStateTimer(256);
    GameHarness.press(-5);
    GameHarness.awaitState(GameCanvas.STATE_PLAY);
    assertEquals(2, GameCanvas.levelNumber);
    assertEquals(2, canvas.savedLevel);

    // continue, from the main menu and after a new start, opens level 2 with that score
    int score = canvas.score;
    // Zeroing the score makes the later assertion prove that continue restores it.
    canvas.score = 0;
    GameCanvas.gameState = GameCanvas.STATE_SPLASH; // where any key opens the main menu
    GameHarness.press(-5);
    GameHarness.awaitState(GameCanvas.STATE_MENU);
    // Continue is the main menu's second item.
    GameHarness.menuKey(-2);
    GameHarness.menuKey(-5);
    GameHarness.awaitState(GameCanvas.STATE_NEXT);
    GameHarness.awaitState(GameCanvas.STATE_PLAY);
    assertEquals(2, GameCanvas.levelNumber);
    assertEquals(score, canvas.score);
    // A new start reads the saved level back from the record store.
    assertEquals(2, new GameCanvas().savedLevel);
  }

  @Test
  public void afterLevel10TheEndingThenANewHighScoreIsEntered() {
    GameHarness.enterLevel(10);
    canvas.score = 21000;
    GameCanvas.alarmCount = 0;
    // Timer 0 in the download state stands for a download just finished.
    GameCanvas.stateTimer = 0;
    GameCanvas.gameState = GameCanvas.STATE_DOWNLOAD; // the server's download is done
    GameHarness.awaitState(GameCanvas.STATE_END);
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        // The ending takes a key only once both its animation and the screen's timer have run far
        // enough.
        return canvas.endAnimTimer >= 86 && GameCanvas.stateTimer >= 40;
      }
    }, 40000);
    GameHarness.press(-5);
    GameHarness.awaitState(GameCanvas.STATE_SCORE);
    GameHarness.awaitStateTimer(256);
    GameHarness.press(-5);
    GameHarness.awaitState(GameCanvas.STATE_NAME);

    GameHarness.menuKey('5');
    GameHarness.menuKey('5'); // j, then k
    // -3 moves back a place, onto the first letter.
    GameHarness.menuKey(-3);
    GameHarness.menuKey('9'); // back a place: the first letter becomes w
    assertEquals('w', canvas.nameBuffer[0]);
    for (int i = 0; i < 4; i++) {
      GameHarness.menuKey('9'); // x, y, z and round to w
    }
    assertEquals('w', canvas.nameBuffer[0]);
    GameHarness.menuKey(-6);
    GameHarness.awaitState(GameCanvas.STATE_MENU);
    assertEquals(6, canvas.menu.menuID);
    assertEquals("W.....", Menu.labels[2]); // 21000 + 500 + 1000 lands below Lynx's 25000
    assertEquals(22500, Menu.scores[2]);
    assertEquals("Owl...", Menu.labels[3]);
    assertEquals(15000, Menu.scores[4]);
  }
}
