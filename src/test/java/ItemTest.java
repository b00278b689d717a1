/*
 * Checks items, drops and skills by playing the real game through Harness and reading GameEngine
 * and Actor statics. field leaves one field enemy in play, kill sets its hp to 0 so that one fire
 * press finishes it, and find locates the drop it leaves. force fills Actor.dropIndexCache so
 * every drop roll yields a chosen tier, and the @After hook clears it so later tests roll freely.
 * Skill tests press key bits 128 to 2048 and follow the player's curState and mp.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** The starting kit, quick slots, drops and pickups, skills, equipment and item scripts. */
public class ItemTest {
  static Actor player() {
    return Actor.playerRef;
  }

  /** A new game with the welcome banner gone. */
  static void start() throws Exception {
    Harness.newGame(0);
    Harness.frames(40);
  }

  /** The newest live actor of kind, or null. */
  static Actor find(int kind) {
    for (int j = GameEngine.actorCount - 1; j >= 0; j--) {
      Actor a = GameEngine.actors[j];
      // 80 combines flags 16 and 64, skipping actors that field took out of play and actors that
      // are gone.
      if (a.kind == kind && (a.flags & 80) == 0) {
        return a;
      }
    }
    return null;
  }

  /** Every drop roll gives tier t. */
  static void force(int t) {
    // A fresh 100-entry table, all t, replaces whatever rolls were cached.
    Arrays.fill(Actor.dropIndexCache = new byte[100], (byte) t);
  }

  /** The field (map 1) with only the enemy at spawnId id (6 to 9) in play, the player before it. */
  static Actor field(int id) {
    CoreTest.goToMap(1);
    Harness.frames(2);
    for (int j = 6; j < GameEngine.actorCount; j++) {
      // Flag 16 on every other actor from slot 6 on takes it out of play, so only enemy id can die
      // or drop.
      GameEngine.actors[j].setFlag(16, j != id);
    }
    Actor e = GameEngine.actors[id];
    player().posX = e.posX - 24;
    player().posY = player().altitude = e.posY;
    player().setFlag(1, false);
    return e;
  }

  /** Kills enemy id with one attack (hp 0 dies even of a miss); its drop once landed, or null. */
  static Actor kill(int id) {
    field(id).hp = 0;
    Harness.press(16);
    // 50 frames cover the death and the landing of the drop; find(43) then returns the newest
    // drop, or null.
    Harness.frames(50);
    return find(43);
  }

  /** Walks onto the drop; the message it shows. */
  static String pickUp(Actor d) throws Exception {
    Field m = MainCanvas.class.getDeclaredField("message");
    m.setAccessible(true);
    // message is private to MainCanvas; clearing it by reflection makes the value read below come
    // from this pickup.
    m.set(Harness.canvas, null);
    player().posX = d.posX;
    player().posY = player().altitude = d.posY;
    Harness.frames(2);
    // Flag 64 on the drop shows that it was taken.
    assertTrue(d.hasFlag(64));
    return (String) m.get(Harness.canvas);
  }

  @After
  public void rollDropsAgain() {
    Actor.dropIndexCache = null;
  }

  @Test
  public void newGameHoldsTheStartingKit() throws Exception {
    start();
    assertArrayEquals(new int[] {0, 10, 17, 24, 31, 38}, GameEngine.equipped);
    assertArrayEquals(new int[] {68, 69}, GameEngine.quickSlots);
    assertEquals(15, GameEngine.itemCounts[68]);
    assertEquals(5, GameEngine.itemCounts[69]);
  }

  @Test
  public void starAndPoundUseTheSlottedPotions() throws Exception {
    start();
    player().hp = 10;
    player().mp = 0;
    Harness.press(4096);
    // Key 4096 uses quick slot 0 and key 8192 slot 1; each use adds the item's bonus[2] to hp or
    // bonus[3] to mp and takes one from its count.
    assertEquals(10 + GameEngine.items[68].bonus[2], player().hp);
    assertEquals(14, GameEngine.itemCounts[68]);
    Harness.press(8192);
    assertEquals(GameEngine.items[69].bonus[3], player().mp);
    assertEquals(4, GameEngine.itemCounts[69]);
    // none left in the slot, then an empty slot: nothing happens
    player().hp = 10;
    GameEngine.itemCounts[68] = 0;
    Harness.press(4096);
    GameEngine.quickSlots[0] = 0;
    Harness.press(4096);
    assertEquals(10, player().hp);
    assertEquals(0, GameEngine.itemCounts[68]);
  }

  @Test
  public void deadEnemiesDropByTheirTablesAndWalkingOntoADropPicksItUp() throws Exception {
    start();
    int gold = GameEngine.gold;
    force(0);
    Actor d = kill(6);
    short[] t = Actor.dropsKind5;
    // A tier-0 drop is gold: hp holds the table's first value, its action is 9, and mp holds an
    // amount from t[6] to t[7].
    assertEquals(t[0], d.hp);
    assertEquals(9, d.getAction());
    assertTrue(d.mp >= t[6] && d.mp <= t[7]);
    assertEquals("得到" + d.mp + "金", pickUp(d));
    assertEquals(gold + d.mp, GameEngine.gold);
    force(1);
    d = kill(7);
    int id = Actor.dropsKind7[1];
    // A tier-1 drop holds an item id in hp and that item's category as its action.
    assertEquals(id, d.hp);
    assertEquals(GameEngine.items[id].category, d.getAction());
    assertEquals("得到" + GameEngine.items[id].name, pickUp(d));
    assertEquals(1, GameEngine.itemCounts[id]);
  }

  @Test
  public void aDropLeftLyingVanishesAfter300Frames() throws Exception {
    start();
    force(0);
    Actor d = kill(6);
    player().posX = d.posX + 100;
    Harness.frames(270); // it dropped some 20 frames ago
    assertSame(d, find(43));
    // Twenty more frames pass the drop's 300-frame life.
    Harness.frames(20);
    assertNull(find(43));
  }

  @Test
  public void theBagHolds99OfAnItem() throws Exception {
    start();
    assertTrue(GameEngine.addItem(45, 99, false));
    assertFalse(GameEngine.addItem(45, 1, false));
    assertEquals(99, GameEngine.itemCounts[45]);
    force(1);
    Actor d = kill(6);
    // A tier-1 drop from spawnId 6 is the capped item, so the pickup is refused with a message
    // while the drop is still taken.
    assertEquals("兽皮过多", pickUp(d));
    assertEquals(99, GameEngine.itemCounts[45]);
  }

  @Test
  public void dropTiersSplit60To1AndTheRarestDrawsFromAnIdRange() throws Exception {
    start();
    Actor.dropIndexCache = null;
    kill(6);
    int[] n = new int[6];
    // Killing with the cache null lets the game build it, and counting its entries by tier (-1 to
    // 4, shifted by one) gives the split.
    for (byte t : Actor.dropIndexCache) {
      n[t + 1]++;
    }
    assertArrayEquals(new int[] {21, 60, 10, 4, 4, 1}, n);
    // filterItems keeps ids 10 to 16 inclusive, seven items in order.
    ItemData[] c = GameEngine.filterItems(GameEngine.items, 10, 16);
    assertEquals(7, c.length);
    assertEquals(10, c[0].id);
    assertEquals(16, c[6].id);
    force(4);
    Actor d = kill(8);
    // Tier 4 draws the item id from the range dropsKind8[4] to dropsKind8[5].
    assertTrue(d.hp >= Actor.dropsKind8[4] && d.hp <= Actor.dropsKind8[5]);
    assertEquals(GameEngine.items[d.hp].category, d.getAction());
  }

  @Test
  public void skillKeysStartStates17To21SpendingMp() throws Exception {
    start();
    for (int k = 0; k < 5; k++) {
      int cost = GameEngine.skills[k].mpCost;
      GameEngine.learnSkill(k, 1, true);
      player().mp = cost - 1;
      // 128 << k gives keys 128, 256, 512, 1024 and 2048 for skills 0 to 4. With one mp too few,
      // the state stays 0 and mp is untouched.
      Harness.press(128 << k);
      assertEquals(0, player().curState);
      assertEquals(cost - 1, player().mp);
      player().mp = cost;
      Harness.press(128 << k);
      assertEquals(17 + k, player().curState);
      assertEquals(0, player().mp);
      // 50 frames let the skill end before the next one starts.
      Harness.frames(50);
    }
    // At level 0 the skill is unlearned, so key 256 then does nothing.
    GameEngine.skills[1].level = 0;
    player().mp = 60;
    Harness.press(256);
    assertEquals(0, player().curState);
    assertEquals(60, player().mp);
  }

  @Test
  public void theWaveOfSkill3FliesTheWayThePlayerFaces() throws Exception {
    start();
    GameEngine.learnSkill(3, 1, true);
    Harness.hold(1, 2); // a step west turns the player
    int x = player().posX;
    player().mp = 60;
    Harness.press(1024);
    Harness.frames(10);
    // After 10 frames the wave (kind 56) is more than 20 to the left of the start.
    assertTrue(find(56).posX < x - 20);
  }

  @Test
  public void state21FollowsTheTypeOfTheSkillOnThe2048Key() throws Exception {
    start();
    // Actor kinds expected for skill types 3 to 6; -1 is the invisible burst kind.
    int[][] kinds = {{59}, {-1, 55}, {58}, {63, 64}};
    for (int s = 4; s < 8; s++) {
      assertEquals(s - 1, GameEngine.skills[s].type);
      GameEngine.learnSkill(s, 1, true);
      // Each skill goes on the 2048 key before the press, so state 21 runs whichever type is
      // equipped there.
      GameEngine.equip(2048, GameEngine.skills[s]);
      player().mp = 60;
      Harness.press(2048);
      assertEquals(21, player().curState);
      for (int kind : kinds[s - 4]) {
        assertNotNull("type " + (s - 1) + " kind " + kind, find(kind));
      }
      Harness.frames(60);
    }
  }

  /** Kills field enemies until level 2 brings a skill point; the soft key's menu at its skill page. */
  static void skillPage() throws Exception {
    start();
    // Enemies from spawnId 6 up are killed in turn until the level changes.
    for (int id = 6; player().level == 1; id++) {
      kill(id);
    }
    assertEquals(1, GameEngine.skillSlots);
    Harness.press(16384);
    assertEquals(Dialog.MENU, Harness.canvas.getActiveDialog().type);
    ScreenTest.keys(2, 2);
  }

  @Test
  public void aLevelsPointSpentOnSkill1InTheMenuStartsState18OnKey3() throws Exception {
    skillPage();
    ScreenTest.keys(8, 16);
    assertEquals(1, GameEngine.skills[1].level);
    assertEquals(0, GameEngine.skillSlots);
    ScreenTest.keys(4, 16); // no point left: skill 0 goes on the 0 key, and nothing is raised
    assertEquals(1, GameEngine.skills[0].level);
    ScreenTest.keys(8, 8, 16);
    assertEquals(0, GameEngine.skills[2].level);
    Harness.press(16384);
    assertNull(Harness.canvas.getActiveDialog());
    Actor e = field(8);
    player().mp = player().maxMp;
    Harness.press(256);
    assertEquals(18, player().curState);
    // The skill costs exactly its mpCost, and 6 frames later its hit has left a damage number on
    // the enemy.
    assertEquals(player().maxMp - GameEngine.skills[1].mpCost, player().mp);
    Harness.frames(6);
    assertNotNull(CoreTest.spawned(3, e));
  }

  @Test
  public void theOrbitLevelledInTheMenuGoesOnThe0KeyAndSpawnsItsEffect() throws Exception {
    skillPage();
    ScreenTest.keys(8, 8, 8, 8, 16, 16);
    assertEquals(1, GameEngine.skills[4].level);
    assertSame(GameEngine.skills[4], GameEngine.getEquipped(2048));
    Harness.press(16384);
    player().mp = 60;
    Harness.press(2048);
    assertEquals(21, player().curState);
    assertNotNull(find(59));
  }

  @Test
  public void aSkillsBonusAddsToItsHits() throws Exception {
    start();
    field(6);
    GameEngine.playerAttack = 9; // no spread: 9 / 10 is 0
    GameEngine.baseCritical = -1000;
    GameEngine.learnSkill(0, 3, true);
    Harness.press(128);
    Harness.frames(3);
    int v = find(3).hp;
    // A level-3 skill adds three times its bonus to the 9 of the plain attack.
    assertTrue("damage " + v, v == 0 || v == 9 + GameEngine.skills[0].bonus * 3); // 0: a 1% miss
  }

  @Test
  public void criticalCountsTheEquipmentsBonus() throws Exception {
    start();
    // the ring worn is all that makes a critical sure
    GameEngine.items[GameEngine.equipped[4]].bonus[4] = 1000;
    field(6);
    GameEngine.playerAttack = 9;
    GameEngine.baseCritical = 0;
    Harness.press(16);
    Harness.frames(3);
    Actor n = find(3);
    // 12 is 9 plus a third, and wasHit marks the number as a critical.
    assertTrue("damage " + n.hp, n.hp == 0 || n.hp == 12 && n.wasHit); // 0: a 1% miss
  }

  @Test
  public void theEldersLessonLowersNoSkillRaisedInTheMenu() throws Exception {
    start();
    GameEngine.skillSlots = 2;
    Harness.press(16384);
    // Two points go to skill 5 in the menu, and the elder's lesson afterwards must leave it at 2.
    ScreenTest.keys(2, 2, 8, 8, 8, 8, 8, 16, 16);
    assertEquals(2, GameEngine.skills[5].level);
    Harness.press(16384);
    ScreenTest.elderTo(Dialog.TRADE);
    assertEquals(2, GameEngine.skills[5].level);
  }

  @Test
  public void theEldersGiftsAndSkill5OnThe2048KeyComeOnceAndHeTakesNothing() throws Exception {
    start();
    GameEngine.addItem(45, 2, false);
    Actor elder = GameEngine.actors[5];
    for (int visit = 0; visit < 2; visit++) {
      player().posX = elder.posX;
      player().posY = player().altitude = elder.posY;
      Harness.frames(1);
      // The soft key dismisses up to 8 dialogs, and a LIST dialog may appear only on the first
      // visit.
      for (int j = 0; j < 8 && Harness.canvas.getActiveDialog() != null; j++) {
        assertTrue(visit == 0 || Harness.canvas.getActiveDialog().type != Dialog.LIST);
        Harness.press(16384);
      }
      assertNull(Harness.canvas.getActiveDialog());
      // After each visit, 15 starting potions plus the gift make 18, so the gift comes once, and
      // both kind-45 items are still held.
      assertEquals(18, GameEngine.itemCounts[68]);
      assertEquals(2, GameEngine.itemCounts[45]);
      assertEquals(1, GameEngine.skills[5].level);
      assertSame(GameEngine.skills[5], GameEngine.getEquipped(2048));
      // Stepping 100 away leaves the elder's box, so the second visit triggers his script again.
      player().posY = player().altitude = elder.posY + 100;
      Harness.frames(1);
    }
  }
}
