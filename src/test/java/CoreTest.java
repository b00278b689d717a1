/*
 * Exercises the running game end to end on the shared Harness canvas and supplies helpers that the
 * other test classes reuse. start, goToMap, hold and place build a scene by writing GameEngine and
 * Actor fields directly. spawned finds runtime actors such as damage numbers and effects by kind
 * and owner, while paint and has render one frame off-screen and search its pixels. Every test
 * begins with a new game, because the one emulator keeps its actors, maps and engine statics
 * between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The start, walking, the enemies' AI, the camera, the isometric map and scripts, as a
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
    // The destination fields are set before screen 10 is entered, so that screen finds them
    // already in place.
    GameEngine.targetMap = id;
    GameEngine.mapChanging = true;
    Harness.canvas.setScreen(10, 0, null);
  }

  /** A new game with the first character, past map 0's welcome banner. */
  static void start() throws Exception {
    Harness.newGame(0);
    Harness.frames(40);
  }

  static void place(Actor a, int x, int y) {
    a.posX = x;
    a.posY = y;
    // Altitude equal to y puts the actor on the ground; tests compare the two to check that it has
    // not been lifted.
    a.altitude = y;
  }

  /** Holds every hostile map actor still, as script command 32 does; returns the first of kind. */
  static Actor hold(int kind) {
    Actor found = null;
    for (int j = 0; j < GameEngine.staticActorCount; j++) {
      Actor a = GameEngine.actors[j];
      // Hostility is read from bit 4 of the template's typeFlags. Every hostile is frozen whatever
      // its kind, and null comes back if none matches kind.
      if ((a.template.typeFlags & 4) != 0) {
        a.frozen = true;
        found = found == null && a.kind == kind ? a : found;
      }
    }
    return found;
  }

  /** The actor alive in a runtime slot of kind that follows owner, or null. */
  static Actor spawned(int kind, Actor owner) {
    // Only runtime slots are searched, from staticActorCount up to actorCount, and flag 64 marks a
    // slot that is no longer alive.
    for (int j = GameEngine.staticActorCount; j < GameEngine.actorCount; j++) {
      Actor a = GameEngine.actors[j];
      if (a.kind == kind && a.followTarget == owner && !a.hasFlag(64)) {
        return a;
      }
    }
    return null;
  }

  /** The game screen as the canvas paints it. */
  static Image paint() {
    Image img = Image.createImage(GameEngine.getViewWidth(), Harness.canvas.getHeight());
    Harness.canvas.paint(img.getGraphics());
    return img;
  }

  static boolean has(Image img, int rgb) {
    int[] px = new int[img.getWidth() * img.getHeight()];
    img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    for (int j = 0; j < px.length; j++) {
      // The mask drops the alpha byte so that rgb matches regardless of a pixel's alpha.
      if ((px[j] & 0xffffff) == rgb) {
        return true;
      }
    }
    return false;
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
    // Sixty frames up reach the top bound, and ten more leave y unchanged.
    Harness.hold(4, 60);
    int top = player().posY;
    Harness.hold(4, 10);
    assertEquals(top, player().posY);
    assertTrue(top >= GameEngine.boundTop);
    assertEquals(player().posY, player().altitude);
    Harness.hold(1, 200);
    // Walking left stops 10 to 15 pixels past boundLeft.
    assertTrue(player().posX >= GameEngine.boundLeft + 10 && player().posX < GameEngine.boundLeft + 16);
    // a blocked cell inside the bounds stops the walk in front of it
    int cell = 0;
    // Finds the first blocked cell of layer 2 whose row lies at least a tile below the top bound.
    // Cells are 16 pixels, so cell / tileCols is the row and cell % tileCols the column.
    while (GameEngine.layers[2][cell] == 0 || cell / GameEngine.tileCols * 16 < GameEngine.boundTop + 16) {
      cell++;
    }
    int wallX = cell % GameEngine.tileCols * 16;
    player().posX = wallX - 40;
    // The player starts mid-row, 40 to the left of the cell, and 30 frames of walking right must
    // end between 20 and 0 short of it.
    player().posY = cell / GameEngine.tileCols * 16 + 8;
    player().altitude = player().posY;
    Harness.hold(2, 30);
    assertTrue(player().posX < wallX);
    assertTrue(player().posX > wallX - 20);
    // the camera follows, centring the player where the map allows
    Harness.frames(10);
    int view = GameEngine.getViewWidth();
    // The camera's x is the player's x minus half the view, clamped between 0 and mapWidth minus
    // the view.
    assertEquals(Math.max(0, Math.min(player().posX - view / 2, GameEngine.mapWidth - view)), GameEngine.getCameraX());
  }

  @Test
  public void aFieldEnemyNoticesThePlayerNearItsHomeComesAtItAndAttacks() throws Exception {
    start();
    goToMap(1);
    Actor e = hold(5);
    e.frozen = false;
    GameEngine.baseDodge = -1000; // no dodge: every hit lands
    // 230 from its home, beyond the 220 it watches, it stays; 100 from it, it comes and strikes
    place(player(), e.homeX + 230, e.homeZ);
    Harness.frames(20);
    assertEquals(0, e.actionMode);
    assertEquals(e.homeX, e.posX);
    place(player(), e.homeX + 100, e.homeZ);
    int hp = player().hp;
    boolean attacked = false;
    for (int j = 0; j < 600 && player().hp == hp; j++) {
      Harness.frames(1);
      // Any of states 11 to 14 seen during the wait counts as an attack.
      attacked |= e.curState >= 11 && e.curState <= 14;
    }
    assertTrue(attacked);
    assertTrue(player().hp < hp);
    assertTrue(Math.abs(player().posX - e.posX) < 60);
  }

  @Test
  public void anEnemyPastTheFieldsEastEdgeComesBackAtThePlayer() throws Exception {
    start();
    goToMap(1);
    Actor e = hold(12);
    e.frozen = false;
    int edge = GameEngine.mapWidth;
    place(player(), edge - 100, e.homeZ);
    // The enemy starts five beyond mapWidth, and the loop waits up to 300 frames for it to come at
    // least 20 inside the edge.
    place(e, edge + 5, e.homeZ);
    for (int j = 0; j < 300 && e.posX >= edge - 20; j++) {
      Harness.frames(1);
    }
    assertTrue(e.posX < edge - 20);
  }

  @Test
  public void eachEnemyKindsSpecialAttackCanBeSeen() throws Exception {
    start();
    // map, kind, attack state, the effect kind it spawns (0: it shakes the screen); 15 and 61
    // roll 10% for theirs, which no game state makes certain
    int[][] cases = {{1, 9, 12, 39}, {1, 10, 13, 33}, {2, 13, 13, 0}, {2, 16, 13, 34}, {2, 17, 12, 67},
        {2, 17, 13, 68}, {2, 17, 14, 69}, {3, 19, 14, 35}, {3, 66, 13, 67}};
    for (int[] c : cases) {
      if (GameEngine.currentMap != c[0]) {
        goToMap(c[0]);
      }
      Actor e = hold(c[1]);
      Harness.frames(1);
      // For shake cases the view must start unshaken, so any later offset comes from the attack.
      assertTrue(c[3] != 0 || GameEngine.viewOffsetY == 0);
      e.setState((byte) c[2]);
      boolean seen = false;
      for (int j = 0; j < 20 && !seen; j++) {
        Harness.frames(1);
        // Waits up to 20 frames for the effect, or for a nonzero viewOffsetY when the case expects
        // a shake.
        seen = c[3] == 0 ? GameEngine.viewOffsetY != 0 : spawned(c[3], e) != null;
      }
      assertTrue("kind " + c[1] + " state " + c[2], seen);
    }
  }

  @Test
  public void walkingInDepthIntoASolidBodyKeepsThePlayerOnTheGround() throws Exception {
    start();
    goToMap(1);
    // Freezes every hostile; the returned kind-0 actor is not used.
    hold(0);
    Actor traveller = GameEngine.actors[19];
    // The player starts twelve below the traveller and then walks up into it for 30 frames.
    place(player(), traveller.posX, traveller.posY + 12);
    Harness.hold(4, 30);
    assertTrue(player().posY > traveller.posY);
    assertEquals(player().posY, player().altitude);
  }

  @Test
  public void theIsometricMapLoadsAndItsBlockedCellsStopTheWalk() throws Exception {
    start();
    goToMap(2);
    hold(0); // its enemies stay out of the way
    assertTrue(GameEngine.isometric);
    int x = player().posX;
    int y = player().posY;
    Harness.hold(2, 5);
    assertTrue(player().posX > x);
    Harness.hold(8, 5);
    assertTrue(player().posY > y);
    // west along y 160 the diamond of tile (6, 13) begins at x 223; read flat, nothing is there
    place(player(), 240, 160);
    Harness.hold(1, 20);
    assertTrue(player().posX > 223);
    assertTrue(player().posX < 240);
  }

  @Test
  public void aTownScriptRunsWhenThePlayerWalksIntoItsBox() throws Exception {
    start();
    // map 0's spawnId 6 is 阿明, 7 the child his script walks
    Actor aming = GameEngine.actors[6];
    Actor child = GameEngine.actors[7];
    place(player(), aming.posX, aming.posY);
    Harness.frames(1);
    // var 30 = 3, var 31 = 4, var 30 += var 31, tested == 7: the child is sent to x 320
    assertEquals(7, GameEngine.scriptVars[30]);
    assertTrue(child.scriptedWalk);
    int far = child.posX;
    for (int j = 0; j < 100 && Harness.canvas.getActiveDialog() == null; j++) {
      Harness.frames(1);
      far = Math.max(far, child.posX);
    }
    // the script waited for each walk: there and back before the talk
    assertEquals(320, far);
    assertEquals(240, child.posX);
    Dialog d = Harness.canvas.getActiveDialog();
    assertEquals(Dialog.TALK, d.type);
    assertEquals("孩子们总在镇上跑来跑去。", d.lines[0]);
  }

  @Test
  public void ringsComeOutRound() throws Exception {
    start();
    for (int r : new int[] {22, 40, 60, 70, 80}) {
      for (int d = 0; d < 360; d++) {
        int a = MathUtil.degToRad(MathUtil.toFixed(d));
        int fr = MathUtil.toFixed(r);
        // A 1-pixel tolerance must hold for every degree and radius when compared with the double
        // results of Math.cos and Math.sin.
        assertEquals(r * Math.cos(Math.toRadians(d)), MathUtil.toInt(MathUtil.mul(fr, MathUtil.cos(a))), 1);
        assertEquals(r * Math.sin(Math.toRadians(d)), MathUtil.toInt(MathUtil.mul(fr, MathUtil.sin(a))), 1);
      }
    }
  }

  @Test
  public void spawnReusesFreedSlotsAndKeyEdgesLastOneFrame() throws Exception {
    start();
    Actor last = GameEngine.actors[GameEngine.staticActorCount - 1];
    // A freed static slot must not be handed out again.
    last.setFlag(64, true);
    Actor a = GameEngine.spawnActor(38, 0, true, player());
    assertNotSame(last, a);
    last.setFlag(64, false);
    int count = GameEngine.actorCount;
    // Flags 68 include 64, which frees this runtime slot; after one frame the next spawn reuses it
    // and actorCount does not grow.
    a.setFlag(68, true);
    Harness.frames(1);
    // the freed slot comes back; kind -1 runs on an invisible template
    Actor burst = GameEngine.spawnActor(-1, 0, true, player());
    assertSame(a, burst);
    assertEquals(count, GameEngine.actorCount);
    assertEquals(-1, burst.kind);
    assertEquals(1, burst.template.typeFlags & 1);
    paint();
    Harness.frames(1); // its first step throws a spark (54) about the player
    assertTrue(spawned(54, player()) != null);
    GameEngine.keyDown(2);
    Harness.frames(1);
    // A key counts as pressed only on the first frame after keyDown and as released only on the
    // first frame after keyUp, while down lasts as long as the key is held.
    assertTrue(GameEngine.isKeyPressed(2) && GameEngine.isKeyDown(2));
    Harness.frames(1);
    assertFalse(GameEngine.isKeyPressed(2));
    assertTrue(GameEngine.isKeyDown(2));
    GameEngine.keyUp(2);
    Harness.frames(1);
    assertTrue(GameEngine.isKeyReleased(2) && !GameEngine.isKeyDown(2));
    Harness.frames(1);
    assertFalse(GameEngine.isKeyReleased(2));
  }
}
