import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 and 11: alarms and terminals in level 1, as the running game handles them. */
public class ActorTest {

  static GameCanvas canvas;
  static Level level;

  @BeforeClass
  public static void start() {
    canvas = GameHarness.startToMenu();
    GameHarness.newGame();
    level = canvas.level;
  }

  @Before
  public void restartLevel1() {
    GameHarness.enterLevel(1);
    // The alarm count is static, and entering a level does not reset it, so it would carry over
    // from the test before.
    GameCanvas.alarmCount = 0;
  }

  static void awaitAlarms(final int count) {
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        return GameCanvas.alarmCount == count;
      }
    }, 3000);
  }

  static void useTerminal() {
    GameHarness.press(-5);
    GameHarness.awaitState(GameCanvas.STATE_NOTICE);
  }

  /** A key closes what the terminal says once it has shown. */
  static void dismiss() {
    // The notice drops keys until its timer passes 39, so pressing earlier would leave it open.
    GameHarness.awaitStateTimer(39);
    GameHarness.press(-5);
    GameHarness.awaitState(GameCanvas.STATE_PLAY);
  }

  @Test
  public void theLightRaisesAnAlarmAndTenAlarmsFailTheLevel() {
    GameHarness.place(40, 225); // on the light at column 7
    awaitAlarms(1);
    assertTrue(level.flashTimer > 0);
    // A second on the light while she still flashes must not raise another alarm.
    GameHarness.sleep(1000);
    assertEquals(1, GameCanvas.alarmCount); // no second alarm while she flashes

    // With nine alarms already, the next one is the tenth and fails the level.
    GameCanvas.alarmCount = 9;
    GameHarness.place(40, 225);
    GameHarness.awaitState(GameCanvas.STATE_FAILED); // the failed screen
    GameHarness.awaitStateTimer(90);
    GameHarness.press(-5);
    GameHarness.awaitState(GameCanvas.STATE_SCORE);
    assertEquals(canvas.menu.strings[0], GameCanvas.messages[20]);
  }

  @Test
  public void terminalsSwitchOffTheLightAndGiveALetter() {
    GameHarness.place(22, 225); // at the terminal linked to slot 1, the light
    useTerminal();
    assertEquals(GameCanvas.messages[1], GameCanvas.noticeLines[0]);
    assertEquals(1, level.actorDir[1]);
    assertEquals(1, GameCanvas.devicesOff);
    dismiss();
    GameHarness.place(40, 225);
    GameHarness.sleep(1000);
    assertEquals(0, GameCanvas.alarmCount);

    GameHarness.place(200, 225); // at the terminal that gives letter A
    useTerminal();
    assertTrue(GameCanvas.letterDone[0]);
    assertEquals(1, GameCanvas.lettersFound);
    assertEquals(GameCanvas.messages[7], GameCanvas.noticeLines[0]);
  }

  @Test
  public void aTerminalCutsTheNextStagesPower() {
    GameHarness.place(230, 169);
    // The terminal that cuts the power stands in stage 2, so she walks through stage 1's exit
    // first.
    GameHarness.walkRightInto(1);
    GameHarness.place(232, 169); // at the terminal that cuts stage 3's power
    useTerminal();
    assertEquals(GameCanvas.messages[5], GameCanvas.noticeLines[0]);
    assertTrue(GameCanvas.powerCut[2]);
    assertEquals(1, GameCanvas.powerCuts);
    dismiss();
    GameHarness.place(230, 169);
    GameHarness.walkRightInto(2); // stage 3: dark, its guards blind
    assertTrue(GameCanvas.showPlayerFlag);
    assertTrue(level.paused);
  }
}
