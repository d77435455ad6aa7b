import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 17: exit, the main menu's last item, ends the MIDlet. */
public class ExitTest {

  @Test
  public void exitEndsTheMidlet() {
    final GameCanvas canvas = GameHarness.startToMenu();
    // Six steps down from the first item reach the seventh, the last of the main menu's seven.
    for (int i = 0; i < 6; i++) {
      GameHarness.menuKey(-2);
    }
    GameHarness.menuKey(-5);
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        return !canvas.running;
      }
    }, 3000);
    assertFalse(canvas.running);
  }
}
