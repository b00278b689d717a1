/*
 * Plays the hunter's quest through his real script. talk() re-enters his trigger box so the script
 * runs again, each screen is answered with key presses, and the goal is met by winning the guard's
 * fight on map 1 before the quest is handed in back on map 0. The second test sets the quest's
 * flags by hand and calls the engine's quest lookups directly. Both tests start from
 * Harness.newGame(0), so the quest's flags begin cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hunter's quest (map 0, spawnId 4) from accepting to the reward, and its rules. */
public class QuestTest {
  /** Steps out of the hunter's box and back in; the screen his script opens. */
  static Dialog talk() {
    Actor p = Actor.playerRef;
    Actor hunter = GameEngine.actors[4];
    p.posX = hunter.posX;
    // 60 px below the hunter is outside his NEAR box, which reaches 20 px each way. The first two
    // frames therefore leave the box and the next two enter it again.
    p.posY = p.altitude = hunter.posY + 60;
    Harness.frames(2);
    p.posY = p.altitude = hunter.posY;
    Harness.frames(2);
    return Harness.canvas.getActiveDialog();
  }

  static void assertQuest(String title, int mode, Dialog d) {
    assertEquals(Dialog.QUEST, d.type);
    assertEquals(title, d.title);
    assertEquals(mode, d.mode);
    assertSame(GameEngine.quests[2], d.quest);
  }

  @Test
  public void theHuntersQuestIsMetInTheGuardsFightAndHandedInOnlyOnTheChoice() throws Exception {
    Harness.newGame(0);
    Harness.frames(40);
    Quest q = GameEngine.quests[2];
    assertQuest("接受任务", 2, talk());
    // Fire on the offer accepts the quest, and it becomes the active one.
    Harness.press(16);
    assertSame(q, GameEngine.getActiveQuest());
    // under way, not completed: 29 finds it and the hunter waits
    assertEquals("先把手头的事办完吧。", talk().lines[0]);
    Harness.press(16);
    // the field guard's fight is the goal: his script marks the quest completed once it is won
    CoreTest.goToMap(1);
    ScreenTest.walkInto(17);
    // 35 frames let the guard's intro scene run out before the wolves, spawnIds 14 to 16, are
    // killed.
    Harness.frames(35);
    for (int k = 14; k <= 16; k++) {
      WorldTest.kill(GameEngine.actors[k]);
    }
    // These 40 frames cover the victory banner and the rest of the guard's script, which marks the
    // quest completed.
    Harness.frames(40);
    assertTrue(q.completed);
    CoreTest.goToMap(0);
    int gold = GameEngine.gold;
    int count = GameEngine.itemCounts[q.rewardItem];
    Dialog d = talk();
    assertQuest("任务完成", 1, d);
    assertEquals("交付", d.lines[0]);
    assertEquals("稍后", d.lines[1]);
    // 稍后 keeps the quest; 交付 hands it in
    ScreenTest.keys(8, 16);
    assertNull(Harness.canvas.getActiveDialog());
    assertSame(q, GameEngine.getActiveQuest());
    talk();
    // Fire picks row 0, 交付, which brings up the hand-in screen in mode 2.
    Harness.press(16);
    assertQuest("任务完成", 2, Harness.canvas.getActiveDialog());
    Harness.press(16);
    assertEquals("多谢你清剿了原野。", Harness.canvas.getActiveDialog().lines[0]);
    Harness.press(16);
    assertTrue(q.finished);
    assertNull(GameEngine.getActiveQuest());
    assertEquals(gold + q.rewardGold, GameEngine.gold);
    assertEquals(count + 1, GameEngine.itemCounts[q.rewardItem]);
    // handed in: 28 sees it finished, and the reward does not come again
    assertEquals("多谢你清剿了原野。", talk().lines[0]);
    Harness.press(16);
    assertEquals(gold + q.rewardGold, GameEngine.gold);
    Harness.newGame(0);
    q = GameEngine.quests[2];
    assertFalse(q.visible || q.completed || q.finished);
  }

  @Test
  public void findQuestWantsOneUnderWayAndCompletedAndItsRewardComesOnce() throws Exception {
    Harness.newGame(0);
    Quest q = GameEngine.quests[2];
    q.completed = true;
    // Completed but never accepted is not found. findQuest needs the quest accepted, completed and
    // not yet finished, as the asserts below show.
    assertNull(GameEngine.findQuest(2));
    GameEngine.acceptQuest(q);
    assertSame(q, GameEngine.findQuest(2));
    q.completed = false;
    assertNull(GameEngine.findQuest(2));
    q.completed = true;
    q.finished = true;
    assertNull(GameEngine.findQuest(2));
    int gold = GameEngine.gold;
    int count = GameEngine.itemCounts[q.rewardItem];
    // Two calls in a row pay the gold and the one item only once.
    GameEngine.completeQuest(q);
    GameEngine.completeQuest(q);
    assertEquals(gold + q.rewardGold, GameEngine.gold);
    assertEquals(count + 1, GameEngine.itemCounts[q.rewardItem]);
  }
}
