import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 and 9: Olga's moves in level 1 and the exits between its stages. */
public class PlayTest {

  static GameCanvas canvas;
  static Level level;

  @BeforeClass
  public static void startLevel1() {
    canvas = GameHarness.startToMenu();
    level = GameHarness.newGame();
  }

  @Before
  public void restartLevel1() {
    GameHarness.enterLevel(1);
  }

  @Test
  public void olgaWalksJumpsCrouchesAndTheCameraFollows() {
    GameHarness.place(130, 225); // on the ground floor of stage 1
    int cameraX = GameCanvas.camera.pixelX;
    GameHarness.hold(-4, 500);
    // Half a second to the right must carry her past 140 from 130, on the same floor.
    assertTrue(level.actorX[0] > 140);
    assertEquals(225, level.actorY[0]);
    assertTrue(GameCanvas.camera.pixelX > cameraX);
    // The key stays down until she is above 220, so the jump is sure to have started.
    canvas.keyPressed(-1);
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        return level.actorY[0] < 220;
      }
    }, 2000);
    canvas.keyReleased(-1);
    awaitIdle();
    assertEquals(225, level.actorY[0]);

    canvas.keyPressed(-2);
    GameHarness.sleep(400);
    assertEquals(level.STATE_CROUCH, level.playerState);
    assertEquals(20, level.animFrame);
    canvas.keyReleased(-2);

    GameHarness.hold(-3, 1800); // back left: the box at columns 14 and 15 stops her
    assertEquals(115, level.actorX[0]);
    GameHarness.hold(-1, 1000); // and she pulls herself up onto it
    awaitIdle();
    assertEquals(209, level.actorY[0]);
  }

  static void awaitIdle() {
    GameHarness.await(new GameHarness.Condition() {
      public boolean holds() {
        return level.playerState == level.STATE_IDLE;
      }
    }, 3000);
  }

  @Test
  public void walkingIntoAnExitTakesOlgaToTheStageItNames() {
    GameHarness.place(226, 169); // on the upper floor of stage 1, left of its exit
    GameHarness.walkRightInto(1);
    // Out of the right-hand exit she comes in at the left edge of the next stage, on the same
    // floor.
    assertTrue(level.actorX[0] < 20);
    assertEquals(169, level.actorY[0]);
    assertEquals(2, GameCanvas.stageTheme); // stage 2's map
    assertEquals(14, GameCanvas.stageRed[1]); // and colours
  }
}
