import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, through Level.update as GameCanvas.run calls it, with the game's
 * thread stopped so that each update is the test's own.
 */
public class RulesTest {

  static GameCanvas canvas;
  static Level level;

  @BeforeClass
  public static void startAndStop() {
    canvas = GameHarness.startToMenu();
    level = GameHarness.newGame();
    // This stops the game's loop, and the pause lets its last frame finish, so from here only the
    // test calls update.
    canvas.running = false;
    GameHarness.sleep(300);
  }

  @Before
  public void olgaStandsStill() {
    // Keys left held by the last test would move her.
    level.upHeld = level.downHeld = level.moveHeld = level.fireHeld = false;
    level.flashTimer = 0;
    level.invulnTimer = 0;
    GameCanvas.alarmCount = 0;
  }

  static void enterStage(int stage) {
    GameCanvas.stageIndex = stage;
    // resetStage places her from these fields, so they are set before it runs.
    level.playerX = 3; // as if she came in from the left
    level.playerY = 169;
    canvas.resetStage();
    for (int i = 0; i < 40; i++) {
      // With the thread stopped, render() no longer sets these flags, so they are set by hand.
      level.actorVisible[i] = true; // as render() finds them on the screen
    }
  }

  static void put(int x, int y) {
    level.actorX[0] = (short) x;
    // update() writes tempX back to actorX[0], so both are set or the move is undone.
    level.tempX = x;
    level.actorY[0] = (short) y;
    level.playerState = level.STATE_IDLE;
    level.animFrame = level.actorState[0] = 0;
  }

  static void updates(int n) {
    for (int i = 0; i < n; i++) {
      level.update();
    }
  }

  @Test
  public void olgaClimbsALadderToTheFloorAbove() {
    enterStage(0);
    put(166, 225);
    level.upHeld = true;
    updates(200);
    // She starts at 166 and is drawn onto the ladder at 170 as she climbs.
    assertEquals(170, level.actorX[0]);
    assertEquals(169, level.actorY[0]); // standing on row 24
    level.upHeld = false;
    updates(20);
    assertEquals(level.STATE_IDLE, level.playerState);
  }

  @Test
  public void olgaHangsFromABarMovesAlongAndPullsUpThenFallsAndLands() {
    enterStage(0);
    // Without this, passing over the light below the bar would raise an alarm in the middle of the
    // climb.
    level.invulnTimer = 10000; // the light below the bar
    put(36, 225);
    level.actorDir[0] = 1;
    level.upHeld = true;
    updates(40);
    assertEquals(level.STATE_HANG, level.playerState);
    assertEquals(212, level.actorY[0]);
    level.upHeld = false;
    level.moveHeld = true;
    updates(200);
    assertTrue(level.actorX[0] > 50);
    level.moveHeld = false;
    level.upHeld = true;
    updates(60);
    level.upHeld = false;
    updates(30);
    assertEquals(185, level.actorY[0]); // on the shelf at row 26

    level.moveHeld = true;
    updates(60); // off its edge, down to the floor
    level.moveHeld = false;
    updates(60);
    assertEquals(225, level.actorY[0]);
    assertEquals(level.STATE_IDLE, level.playerState);
  }

  @Test
  public void aGuardSeesOnlyTheSideHeFaces() {
    enterStage(1);
    int guard = 1;
    level.actorDir[guard] = 1;
    put(level.actorX[guard] + 30, 169); // in front
    updates(1);
    assertEquals(1, GameCanvas.alarmCount);

    // The first sighting's timers are cleared so that the next sighting can count.
    level.invulnTimer = 0;
    level.flashTimer = 0;
    put(level.actorX[guard] - 30, 169); // behind
    updates(1);
    assertEquals(1, GameCanvas.alarmCount);
    level.actorDir[guard] = -1; // he turns
    updates(1);
    assertEquals(2, GameCanvas.alarmCount);
  }

  @Test
  public void aFlashingOlgaRaisesNoSecondAlarm() {
    enterStage(0);
    level.raiseAlarm();
    level.raiseAlarm();
    assertEquals(1, GameCanvas.alarmCount);
    assertEquals(60, level.flashTimer);
    updates(60);
    level.raiseAlarm();
    assertEquals(1, GameCanvas.alarmCount);
  }

  @Test
  public void aTerminalForASensorAlreadyOffCountsNoDevice() {
    enterStage(1);
    int sensor = 2, terminal = 4;
    level.actorDir[sensor] = 20; // switched off a while ago
    GameCanvas.devicesOff = 0;
    put(level.actorX[terminal], 169);
    // She is put in the use state with the frame and timer it has when the use completes, so a
    // single update works the terminal.
    level.playerState = level.STATE_USE;
    level.animFrame = level.actorState[0] = 15;
    level.animTimer = level.actorFrame[0] = 2;
    updates(1);
    assertEquals(GameCanvas.STATE_NOTICE, GameCanvas.gameState);
    assertEquals(0, GameCanvas.devicesOff);
    assertEquals(30, level.actorDir[sensor]); // off for longer
  }
}
