import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 2: the start, walking, the enemies' AI, the camera, the isometric map and scripts, as a
 * player meets them, then the rules they rest on.
 */
public class CoreTest {
  static Actor player() {
    return Actor.playerRef;
  }

  /**
   * Moves the player to map id through screen 10, as a portal does.
   */
  static void goToMap(int id) {
    GameEngine.targetMap = id;
    GameEngine.mapChanging = true;
    Harness.canvas.setScreen(10, 0, null);
  }

  @Test
  public void newGameShowsMapZeroWithTheChosenPlayerAndTownsfolk() throws Exception {
    Harness.newGame(2);
    assertEquals(MainCanvas.GAME, Harness.canvas.screen);
    assertEquals(0, GameEngine.currentMap);
    assertEquals(22, player().kind);
    int townsfolk = 0;
    for (int j = 0; j < GameEngine.staticActorCount; j++) {
      townsfolk += GameEngine.actors[j].kind == 1 ? 1 : 0;
    }
    assertTrue(townsfolk >= 5);
  }

  @Test
  public void arrowsWalkAndStopAtTheBoundsAndBlockedTiles() throws Exception {
    Harness.newGame(0);
    Harness.frames(40);
    int x = player().posX;
    Harness.hold(2, 5);
    assertTrue(player().posX > x);
    Harness.hold(4, 60);
    int top = player().posY;
    Harness.hold(4, 10);
    assertEquals(top, player().posY);
    assertTrue(top >= GameEngine.boundTop);
    assertEquals(player().posY, player().altitude);
    Harness.hold(1, 200);
    assertEquals(GameEngine.boundLeft + 10, player().posX);
    // a blocked cell inside the bounds stops the walk in front of it
    int cell = 0;
    while (GameEngine.layers[2][cell] == 0 || cell / GameEngine.tileCols * 16 < GameEngine.boundTop + 16) {
      cell++;
    }
    int wallX = cell % GameEngine.tileCols * 16;
    player().posX = wallX - 40;
    player().posY = cell / GameEngine.tileCols * 16 + 8;
    player().altitude = player().posY;
    Harness.hold(2, 30);
    assertTrue(player().posX < wallX);
    assertTrue(player().posX > wallX - 20);
    // the camera follows, centring the player where the map allows
    Harness.frames(10);
    int view = GameEngine.getViewWidth();
    assertEquals(Math.max(0, Math.min(player().posX - view / 2, GameEngine.mapWidth - view)), GameEngine.getCameraX());
  }
}
