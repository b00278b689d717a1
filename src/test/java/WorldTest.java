/*
 * Exercises the world-level scripts of maps 0 to 3. Portals and warps move the player after a
 * fade, two ways lead out to the title and the ending, map 1 has the guard's fight and the
 * world-demo scene, and the elder's save is resumed with the title's continue. Each test sets
 * player or engine state, triggers a script with ScreenTest.walkInto, finishes the fade with
 * fade(), and then checks where the player ended up and what state survived.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Portals and warps, the ending, the guard's fight, scenes, the world commands and saves. */
public class WorldTest {
  /**
   * Indexed by spawnId. The tests read map 1's actors through it after a map change.
   */
  static final Actor[] A = GameEngine.actors;

  /** Steps through a fade that has begun. */
  static void fade() {
    // Asserting first makes a test fail when the step before it did not start a fade.
    assertTrue(Harness.canvas.transitioning);
    while (Harness.canvas.transitioning) {
      Harness.frames(1);
    }
  }

  static Actor player() {
    return Actor.playerRef;
  }

  /** Draws the game screen as the canvas does. */
  static void paint() {
    Harness.canvas.paint(Image.createImage(240, 320).getGraphics());
  }

  static void kill(Actor a) {
    a.hp = 0;
    a.setEscape();
  }

  @Test
  public void eastPortalLoadsTheFieldAfterTheFadeAndKeepsThePlayer() throws Exception {
    ScreenTest.start();
    Actor p = player();
    p.level = 3;
    p.hp = 77;
    p.mp = 11;
    // Flag 1 is set before the portal so the test can see the portal's last word, 0, clear it.
    p.setFlag(1, true);
    ScreenTest.walkInto(8);
    assertEquals(0, GameEngine.currentMap);
    fade();
    assertEquals(1, GameEngine.currentMap);
    p = player();
    // 72 and 160 are the x and y words of the town's east portal command.
    assertEquals(72, p.posX);
    assertEquals(160, p.posY);
    assertEquals(3, p.level);
    assertEquals(77, p.hp);
    assertEquals(11, p.mp);
    assertFalse(p.hasFlag(1));
  }

  @Test
  public void warpsWithinTheFieldMoveThePlayer() throws Exception {
    ScreenTest.start();
    CoreTest.goToMap(1);
    ScreenTest.walkInto(4);
    fade();
    assertEquals(1, GameEngine.currentMap);
    assertEquals(780, player().posX);
    assertEquals(120, player().posY);
    // warpB names map -1: a warp as well, facing left
    ScreenTest.walkInto(5);
    fade();
    // Only x is checked. 300 comes from warpB's command, and its last word, 1, sets flag 1.
    assertEquals(300, player().posX);
    assertTrue(player().hasFlag(1));
  }

  @Test
  public void castleWayOutToMapSixLeavesForTheTitle() throws Exception {
    ScreenTest.start();
    CoreTest.goToMap(2);
    ScreenTest.walkInto(2);
    // The game is stopped before the fade even begins, and it stays stopped on the title.
    assertFalse(GameEngine.active);
    fade();
    assertEquals(MainCanvas.TITLE, Harness.canvas.screen);
    assertFalse(GameEngine.active);
  }

  @Test
  public void hermitShowsTheEndingThenTheTitle() throws Exception {
    ScreenTest.start();
    CoreTest.goToMap(3);
    ScreenTest.walkInto(6);
    ScreenTest.open(Dialog.TALK);
    Harness.press(16);
    fade();
    assertEquals(MainCanvas.ENDING, Harness.canvas.screen);
    Harness.press(16);
    fade();
    assertEquals(MainCanvas.TITLE, Harness.canvas.screen);
  }

  @Test
  public void guardRevealsTheWolvesAndGoesOnOnceTheyAreBeaten() throws Exception {
    ScreenTest.start();
    CoreTest.goToMap(1);
    assertTrue(A[14].hasFlag(16));
    ScreenTest.walkInto(17);
    for (int k = 14; k <= 16; k++) {
      assertFalse(A[k].hasFlag(16) || A[k].hasFlag(8));
    }
    assertTrue(GameEngine.cutsceneActive);
    assertSame(A[14], GameEngine.cameraTarget);
    // the intro holds the wolves, then ends by itself
    short ticks = A[15].stepCount;
    // 10 frames in, a wolf's step count has not moved; 25 more frames end the intro.
    Harness.frames(10);
    assertEquals(ticks, A[15].stepCount);
    Harness.frames(25);
    assertFalse(GameEngine.cutsceneActive);
    // the guard belongs to the group and never dies: the fight ends with the last wolf
    kill(A[14]);
    kill(A[15]);
    Harness.frames(5);
    assertNull(Harness.canvas.getActiveDialog());
    kill(A[16]);
    Harness.frames(2);
    assertEquals("敌人已全部击退!", ScreenTest.open(Dialog.BANNER).lines[0]);
  }

  @Test
  public void worldActorsSceneHoldsTheWorldAndItsCommandsShow() throws Exception {
    ScreenTest.start();
    CoreTest.goToMap(1);
    int camera = GameEngine.getCameraX();
    ScreenTest.walkInto(18);
    assertTrue(GameEngine.cutsceneActive);
    assertTrue(GameEngine.letterbox && GameEngine.hudHidden && GameEngine.rain && GameEngine.inputLocked);
    assertSame(A[13], GameEngine.cameraTarget);
    // only kind 1 actors run meanwhile: the traveller does, an enemy does not
    int enemy = A[6].stepCount;
    int traveller = A[19].stepCount;
    // The first 8 frames fall inside the scene; the next 8 reach its end.
    Harness.frames(8);
    paint();
    assertEquals(enemy, A[6].stepCount);
    assertTrue(A[19].stepCount > traveller);
    assertTrue(GameEngine.getCameraX() > camera);
    Harness.frames(8);
    assertFalse(GameEngine.cutsceneActive || GameEngine.letterbox || GameEngine.hudHidden || GameEngine.rain);
    assertFalse(GameEngine.inputLocked);
    assertSame(player(), GameEngine.cameraTarget);
    // Each of these matches a command of the world script: 43 210 1 leaves map flag 210 at 1, and
    // 60 40 leaves var 40 at 1.
    assertEquals(1, GameEngine.layers[0][210]);
    assertEquals(1, GameEngine.scriptVars[40]);
    assertTrue(GameEngine.viewOffsetY != 0);
    paint();
    // a sequence alone keeps fire from attacking; its end lets it
    GameEngine.beginSequence();
    Harness.press(16);
    // State 0 means fire did nothing. 11 is the state a fire press starts once the sequence has
    // ended.
    assertEquals(0, player().curState);
    GameEngine.endSequence();
    Harness.press(16);
    assertEquals(11, player().curState);
  }

  @Test
  public void elderSavesAndTheTitlesContinueBringsTheGameBack() throws Exception {
    try {
      // Any save left from an earlier run is deleted, so continue can only load the one made here.
      RecordStore.deleteRecordStore("save");
    } catch (Exception none) {
      // no save yet
    }
    ScreenTest.start();
    Actor p = player();
    p.level = 5;
    p.hp = 123;
    p.mp = 33;
    GameEngine.attackStat = 31;
    GameEngine.recalcStats();
    // The value is read after recalcStats, so it already includes attackStat 31.
    int attack = GameEngine.playerAttack;
    GameEngine.experience = 77;
    GameEngine.gold = 999;
    GameEngine.itemCounts[50] = 7;
    GameEngine.quickSlots[1] = 71;
    GameEngine.learnSkill(3, 2, true);
    GameEngine.skillSlots = 2;
    GameEngine.acceptQuest(GameEngine.quests[2]);
    GameEngine.scriptVars[77] = 9;
    GameEngine.setMapFlag(100, 1);
    ScreenTest.elderTo(Dialog.SAVE);
    ScreenTest.open(Dialog.SAVE);
    Harness.press(16);
    // a fresh game in between, then the title's continue
    Harness.newGame(3);
    Harness.canvas.setScreen(MainCanvas.TITLE, 0, null);
    // Down to the title's second row, then confirm; the asserts show that this continues the save.
    Harness.press(8);
    Harness.press(16);
    fade();
    assertEquals(MainCanvas.GAME, Harness.canvas.screen);
    assertEquals(0, GameEngine.currentMap);
    p = player();
    assertEquals(20, p.kind);
    // 400, 200 is the elder's spawn position: the player was saved standing in his box.
    assertEquals(400, p.posX);
    assertEquals(200, p.posY);
    assertEquals(5, p.level);
    assertEquals(123, p.hp);
    assertEquals(33, p.mp);
    assertEquals(31, GameEngine.attackStat);
    assertEquals(attack, GameEngine.playerAttack);
    assertEquals(77, GameEngine.experience);
    assertEquals(999, GameEngine.gold);
    assertEquals(7, GameEngine.itemCounts[50]);
    assertEquals(71, GameEngine.quickSlots[1]);
    assertEquals(2, GameEngine.skills[3].level);
    assertEquals(2, GameEngine.skillSlots);
    assertTrue(GameEngine.quests[2].visible);
    assertEquals(9, GameEngine.scriptVars[77]);
    assertEquals(1, GameEngine.layers[0][100]);
    // the save was made in the elder's box: his script waits until the player has left it
    Harness.frames(2);
    assertNull(Harness.canvas.getActiveDialog());
    // his gifts came before the save: the next visit goes from his story to his trade
    p.posY += 100;
    Harness.frames(1);
    ScreenTest.walkInto(5);
    ScreenTest.keys(16, 16, 16);
    ScreenTest.open(Dialog.TRADE);
  }

  @Test
  public void initPlayerPathsAndTheWarpValuesReset() throws Exception {
    ScreenTest.start();
    player().level = 6;
    GameEngine.gold = 500;
    CoreTest.goToMap(1);
    // warpA with no place given (-1, -1) lands on its target portal, warpB
    short[] warp = GameEngine.scripts[A[4].scriptIndex][0];
    // Words 5 and 6 of warpA's command are its x and y. Setting both to -1 makes the warp land on
    // its target spawn, warpB.
    warp[5] = -1;
    warp[6] = -1;
    ScreenTest.walkInto(4);
    fade();
    assertEquals(A[5].posX, player().posX);
    assertEquals(A[5].posY, player().posY);
    assertEquals(6, player().level);
    // Once the warp is done, the pending target is back at -1 and neither a warp nor a map change
    // is still under way.
    assertEquals(-1, GameEngine.warpX);
    assertEquals(-1, GameEngine.warpY);
    assertFalse(GameEngine.warping || GameEngine.mapChanging);
    // a new game starts the player afresh
    Harness.newGame(0);
    assertEquals(1, player().level);
    assertEquals(player().maxHp, player().hp);
    assertEquals(0, GameEngine.gold);
    assertEquals(15, GameEngine.itemCounts[68]);
  }
}
