/*
 * Checks the main menu, settings, help, high scores, new game and pause as the running canvas
 * handles them. The game starts once for the class, and before each test forced into the splash
 * state, where a key reopens the main menu. choose and awaitMenu drive and poll the shared Menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 6 and 14: the menus as GameCanvas runs them. */
public class MenuTest {

  /**
   * Shared by every test, since the game thread and its canvas start only once.
   */
  static GameCanvas canvas;
  static Menu menu;

  @BeforeClass
  public static void start() {
    canvas = GameHarness.startToMenu();
    menu = canvas.menu;
  }

  @Before
  public void backToTheMainMenu() {
    GameCanvas.gameState = GameCanvas.STATE_SPLASH; // where any key opens the main menu
    GameHarness.press(-5);
    GameHarness.awaitState(GameCanvas.STATE_MENU);
  }

  /**
   * It only steps downwards, so if the selection is already at or past item, it confirms whatever
   * is selected.
   */
  static void choose(int item) {
    while (menu.selected < item) {
      GameHarness.menuKey(-2);
    }
    GameHarness.menuKey(-5);
  }

  static void awaitMenu(final int id) {
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        return menu.menuID == id;
      }
    }, 3000);
  }

  @Test
  public void mainMenuMovesAndBackDoesNothing() {
    assertEquals(7, menu.strN);
    GameHarness.menuKey(-2);
    GameHarness.menuKey(-2);
    assertEquals(2, menu.selected);
    GameHarness.menuKey(-1);
    assertEquals(1, menu.selected);
    // -7 is the back key; on the main menu it must leave both the menu and the game state where
    // they are.
    GameHarness.menuKey(-7);
    assertEquals(0, menu.menuID);
    assertEquals(GameCanvas.STATE_MENU, GameCanvas.gameState);
  }

  @Test
  public void settingsToggleAreSavedOnLeavingAndReadAtStart() {
    choose(3);
    awaitMenu(1);
    boolean sound = GameCanvas.soundFlags[0];
    assertTrue(menu.strings[1].endsWith(sound ? " ON" : " OFF"));
    GameHarness.menuKey(-5);
    assertEquals(!sound, GameCanvas.soundFlags[0]);
    assertTrue(menu.strings[1].endsWith(sound ? " OFF" : " ON"));
    GameHarness.menuKey(-7);
    awaitMenu(0);
    // Putting the old value back before constructing means the assertion can only pass if the
    // constructor reads the stored toggle.
    GameCanvas.soundFlags[0] = sound;
    new GameCanvas(); // a new start reads the record store "Olga"
    assertEquals(!sound, GameCanvas.soundFlags[0]);
  }

  @Test
  public void helpIsWrappedAndScrolls() {
    choose(4);
    awaitMenu(2);
    assertTrue(menu.strN > 14);
    // Index 0 is skipped; every line from 1 to strN must fit within 176 pixels in the small font.
    for (int i = 1; i <= menu.strN; i++) {
      assertTrue(GameCanvas.smallFont.stringWidth(menu.strings[i]) <= 176);
    }
    GameHarness.menuKey(-2);
    // One press down moves the text up, which shows as a negative offset.
    assertTrue(menu.drawOffset < 0);
    GameHarness.menuKey(-7);
    awaitMenu(0);
  }

  @Test
  public void highScoresArePaddedWithDots() {
    choose(2);
    awaitMenu(6);
    assertEquals(5, menu.strN);
    for (int i = 1; i <= 5; i++) {
      // Starting with label plus dot and ending with the score means dots fill the gap between
      // them.
      assertTrue(menu.strings[i].startsWith(Menu.labels[i - 1] + "."));
      assertTrue(menu.strings[i].endsWith(String.valueOf(Menu.scores[i - 1])));
    }
  }

  @Test
  public void newGameShowsTheBriefingThenLevel1() {
    GameHarness.newGame();
    assertEquals(1, GameCanvas.levelNumber);
    assertEquals(0, GameCanvas.stageIndex);
    assertEquals(0, canvas.score);
  }

  @Test
  public void aHeldSoftKeyPausesAndBackResumes() {
    GameHarness.enterLevel(1);
    // Held for 700 ms, well beyond a normal press, to reach the pause menu, whose id is 4.
    GameHarness.hold(-6, 700);
    GameHarness.awaitState(GameCanvas.STATE_MENU);
    assertEquals(4, menu.menuID);
    GameHarness.menuKey(-7);
    GameHarness.awaitState(GameCanvas.STATE_PLAY);
  }
}
