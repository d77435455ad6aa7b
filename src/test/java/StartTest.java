/*
 * Checks that launch opens on the splash, then that a key after the title shows the main menu,
 * with NEW GAME first and the portrait loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

  @Test
  public void splashAndTitlePassToTheMenuOnAKey() {
    GameCanvas canvas = GameHarness.start();
    assertEquals(GameCanvas.STATE_SPLASH, GameCanvas.gameState);
    GameHarness.startToMenu();
    assertEquals(canvas.menu.menu_Main, canvas.menu.menuID);
    assertEquals("NEW GAME", canvas.menu.strings[1]);
    assertNotNull(canvas.portraitImage);
  }
}
