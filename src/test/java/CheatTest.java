/*
 * Starts the game, waits for the title to finish, then types 0, 0, 7 with pauses so each lands as
 * a separate key. With cheats on, * lowers a set alarm count and # jumps to the score screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: 0, 0, 7 on the splash lets # finish a level and * take back an alarm. */
public class CheatTest {

  @Test
  public void theCheatKeysWorkOnlyAfter007() {
    final GameCanvas canvas = GameHarness.start();
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        return canvas.titleDone;
      }
    }, 15000);
    GameHarness.press('0');
    GameHarness.sleep(200);
    GameHarness.press('0');
    GameHarness.sleep(200);
    GameHarness.press('7');
    assertTrue(GameCanvas.cheatEnabled);
    GameHarness.awaitState(GameCanvas.STATE_MENU); // 7 held on opens the menu
    GameHarness.newGame();

    GameCanvas.alarmCount = 3;
    GameHarness.press('*');
    assertTrue(GameCanvas.alarmCount < 3);
    GameHarness.press('#');
    GameHarness.awaitState(GameCanvas.STATE_SCORE);

    // Clearing the flag directly and re-entering level 1 shows that without it # and * leave the
    // state and the alarm count unchanged.
    GameCanvas.cheatEnabled = false;
    GameHarness.enterLevel(1);
    GameCanvas.alarmCount = 3;
    GameHarness.press('#');
    GameHarness.press('*');
    assertEquals(GameCanvas.STATE_PLAY, GameCanvas.gameState);
    assertEquals(3, GameCanvas.alarmCount);
  }
}
