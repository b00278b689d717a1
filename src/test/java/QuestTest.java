import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 6: the hunter's quest (map 0, spawnId 4) from accepting to the reward, and its rules. */
public class QuestTest {
  /** Steps out of the hunter's box and back in; the screen his script opens. */
  static Dialog talk() {
    Actor p = Actor.playerRef;
    Actor hunter = GameEngine.actors[4];
    p.posX = hunter.posX;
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
    assertSame(GameEngine.quests[1], d.quest);
  }

  @Test
  public void theHuntersQuestFromAcceptingToTheReward() throws Exception {
    Harness.newGame(0);
    Harness.frames(40);
    Quest q = GameEngine.quests[1];
    assertQuest("接受任务", 2, talk());
    Harness.press(16);
    assertTrue(q.visible);
    assertSame(q, GameEngine.getActiveQuest());
    // under way, not completed: 29 finds it and the hunter waits
    assertEquals("先把手头的事办完吧。", talk().lines[0]);
    assertEquals(1, GameEngine.scriptVars[20]);
    Harness.press(16);
    q.completed = true;
    int gold = GameEngine.gold;
    int count = GameEngine.itemCounts[q.rewardItem];
    Dialog d = talk();
    assertQuest("任务完成", 1, d);
    assertEquals("交付", d.lines[0]);
    assertEquals("稍后", d.lines[1]);
    Harness.press(16);
    assertQuest("任务完成", 2, Harness.canvas.getActiveDialog());
    Harness.press(16);
    assertNull(Harness.canvas.getActiveDialog());
    assertTrue(q.finished);
    assertEquals(gold + q.rewardGold, GameEngine.gold);
    assertEquals(count + 1, GameEngine.itemCounts[q.rewardItem]);
    // handed in: 28 sees it finished, and the reward does not come again
    assertEquals("多谢你的兽皮。", talk().lines[0]);
    Harness.press(16);
    assertEquals(gold + q.rewardGold, GameEngine.gold);
    Harness.newGame(0);
    q = GameEngine.quests[1];
    assertFalse(q.visible || q.completed || q.finished);
  }

  @Test
  public void findQuestWantsOneUnderWayAndCompletedAndItsRewardComesOnce() throws Exception {
    Harness.newGame(0);
    Quest q = GameEngine.quests[2];
    q.completed = true;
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
    GameEngine.completeQuest(q);
    GameEngine.completeQuest(q);
    assertEquals(gold + q.rewardGold, GameEngine.gold);
    assertEquals(count + 1, GameEngine.itemCounts[q.rewardItem]);
  }
}
