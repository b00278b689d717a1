/*
 * Checks each screen type that the map 0 townsfolk's scripts open, then the store, storage and
 * smith rules. Every test starts a fresh game with start(), steps into a spawn's trigger box with
 * walkInto, answers screens through keys and reads results from the script variables. open() also
 * checks that the world stands still under the screen, so every step proves the game is paused. As
 * these tests use them, 16 confirms, 8 and 4 move the cursor down and up, and 16384 leaves a
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The screens that the townsfolk's scripts of map 0 open, then the rules of the shops. */
public class ScreenTest {
  /**
   * Takes the engine's array as it is when this class loads; the tests read and write script
   * variables through it.
   */
  static final short[] VARS = GameEngine.scriptVars;

  /** A new game on map 0, with the welcome banner gone. */
  static void start() throws Exception {
    Harness.newGame(0);
    // The runner's welcome banner closes by itself. 40 frames bound the wait, so a banner that
    // stays up fails the assert below.
    for (int j = 0; j < 40 && Harness.canvas.getActiveDialog() != null; j++) {
      Harness.frames(1);
    }
    assertNull(Harness.canvas.getActiveDialog());
  }

  /** The player steps into the trigger box of spawnId id. */
  static void walkInto(int id) {
    Actor p = Actor.playerRef;
    p.posX = GameEngine.actors[id].posX;
    // posY and altitude are both set to the actor's y, which puts the player on the actor's origin
    // and so inside any box around it, such as NEAR's ±20.
    p.posY = p.altitude = GameEngine.actors[id].posY;
    Harness.frames(1);
  }

  /** The open screen, of type, drawn over the game; the game does not tick while it is open. */
  static Dialog open(int type) {
    Dialog d = Harness.canvas.getActiveDialog();
    assertNotNull(d);
    assertEquals(type, d.type);
    WorldTest.paint();
    // A player step count that does not move over two frames shows that the game is not ticking
    // under the screen.
    short ticks = Actor.playerRef.stepCount;
    Harness.frames(2);
    assertEquals(ticks, Actor.playerRef.stepCount);
    return d;
  }

  static void keys(int... bits) {
    for (int bit : bits) {
      Harness.press(bit);
    }
  }

  @Test
  public void afuTalksAsksAndBranchesOnTheAnswer() throws Exception {
    start();
    walkInto(2);
    Dialog d = open(Dialog.TALK);
    assertEquals("阿福", d.title);
    assertEquals("镇外的原野上最近野兽很多。", d.lines[0]);
    keys(16);
    assertEquals("要听听镇上的传闻吗?", open(Dialog.TALK).lines[0]);
    keys(16);
    open(Dialog.PROMPT);
    keys(16);
    assertEquals(1, VARS[10]);
    assertEquals("听说东边的古堡里住着一个怪物。", open(Dialog.TALK).lines[0]);
    keys(16);
    assertNull(Harness.canvas.getActiveDialog());
    // out of the box (down, clear of the others) and in again; leaving the prompt answers no
    Actor.playerRef.posY += 100;
    Harness.frames(1);
    walkInto(2);
    keys(16, 16);
    open(Dialog.PROMPT);
    keys(16384);
    assertEquals(0, VARS[10]);
    assertEquals("下次再聊吧", open(Dialog.BANNER).lines[0]);
    Harness.frames(30);
    assertNull(Harness.canvas.getActiveDialog());
  }

  @Test
  public void anArrowLetGoWhileAScreenIsOpenStopsTheWalk() throws Exception {
    start();
    Actor p = Actor.playerRef;
    Actor afu = GameEngine.actors[2];
    // Afu is at x 120, so x 80 is 20 px outside his box. Holding key 2 walks the player into it
    // until his talk opens.
    p.posX = afu.posX - 40;
    p.posY = p.altitude = afu.posY;
    GameEngine.keyDown(2);
    for (int j = 0; j < 30 && Harness.canvas.getActiveDialog() == null; j++) {
      Harness.frames(1);
    }
    GameEngine.keyUp(2);
    for (int j = 0; j < 60 && Harness.canvas.getActiveDialog() != null; j++) {
      keys(16384);
    }
    assertNull(Harness.canvas.getActiveDialog());
    int x = p.posX;
    Harness.frames(10);
    assertEquals(x, p.posX);
    assertEquals(0, p.velX);
  }

  @Test
  public void shopChoiceOpensTheStoreAndLeavingEndsTheScript() throws Exception {
    start();
    walkInto(3);
    Dialog d = open(Dialog.CHOICE);
    assertEquals("买卖", d.lines[0]);
    assertEquals(4, d.lines.length);
    // Down twice to 铁匠 and up twice back to row 0, 买卖. Var 11 ends at 0, so the shop script falls
    // through to the store.
    keys(8, 8, 4, 4, 16);
    assertEquals(0, VARS[11]);
    open(Dialog.STORE);
    keys(16384);
    Harness.frames(2);
    assertNull(Harness.canvas.getActiveDialog());
    // a choice left writes -1, and the branches reach the end
    Actor.playerRef.posY += 100;
    Harness.frames(1);
    walkInto(3);
    // Leaving the choice writes -1, which matches none of the rows 0, 1 and 2 that the script
    // tests. Every check jumps on, and the script ends.
    keys(16384);
    assertEquals(-1, VARS[11]);
    Harness.frames(2);
    assertNull(Harness.canvas.getActiveDialog());
  }

  @Test
  public void storeSellsForGoldBuysBackAtHalfAndRefusesAFullBag() throws Exception {
    start();
    walkInto(3);
    keys(16);
    open(Dialog.STORE);
    // row 0 of the buy page is item 0 at 60 gold
    assertEquals(60, GameEngine.items[0].price);
    // The player starts with 0 gold, so this buy is refused; the 1 is the item 0 already in the
    // bag.
    keys(16);
    assertEquals(1, GameEngine.itemCounts[0]);
    assertEquals(0, GameEngine.gold);
    GameEngine.gold = 100;
    // 100 gold buys one at 60, leaving 40.
    keys(16);
    assertEquals(2, GameEngine.itemCounts[0]);
    assertEquals(40, GameEngine.gold);
    // Key 2 turns to the selling page, where one sells at half price: 40 + 30 = 70.
    keys(2, 16);
    assertEquals(1, GameEngine.itemCounts[0]);
    assertEquals(70, GameEngine.gold);
    GameEngine.itemCounts[0] = 99;
    // Key 1 returns to the buying page. With 99 held, the buy is refused and no gold is taken.
    keys(1, 16);
    assertEquals(99, GameEngine.itemCounts[0]);
    assertEquals(70, GameEngine.gold);
    open(Dialog.STORE);
  }

  @Test
  public void storageMovesOneItemEachWay() throws Exception {
    start();
    walkInto(3);
    keys(8, 16);
    assertEquals(1, VARS[11]);
    open(Dialog.STORAGE);
    // the bag's rows: 0, 10, 17, 24, 31, 38, 68, 69; up wraps to 69
    keys(4, 16);
    assertEquals(4, GameEngine.itemCounts[69]);
    assertEquals(1, GameEngine.storedCounts[69]);
    keys(2, 16);
    assertEquals(5, GameEngine.itemCounts[69]);
    assertEquals(0, GameEngine.storedCounts[69]);
    // taking back into a full bag is refused
    keys(1, 4, 16);
    // Key 1, up and fire store one more first, so the storage page still has a row to take back
    // when the bag is full.
    GameEngine.itemCounts[69] = 99;
    keys(2, 16);
    assertEquals(99, GameEngine.itemCounts[69]);
    assertEquals(1, GameEngine.storedCounts[69]);
    keys(16384);
    Harness.frames(2);
    assertNull(Harness.canvas.getActiveDialog());
  }

  @Test
  public void smithRaisesTheWornWeaponForGold() throws Exception {
    start();
    walkInto(3);
    keys(8, 8, 16);
    assertEquals(2, VARS[11]);
    open(Dialog.SMITH);
    int attack = GameEngine.playerAttack;
    // row 0: the sword worn, attack 5, raised for (5 + 1) * 20 gold
    keys(16);
    assertEquals(5, GameEngine.items[0].bonus[0]);
    GameEngine.gold = 150;
    // (5 + 1) * 20 = 120 gold, so 150 leaves 30 and the attack bonus rises to 6.
    keys(16);
    assertEquals(6, GameEngine.items[0].bonus[0]);
    assertEquals(30, GameEngine.gold);
    assertTrue(GameEngine.playerAttack > attack);
  }

  /** Walks into the elder and takes the screens before the one of type. */
  static void elderTo(int type) {
    walkInto(5);
    // The elder's screens in the order his script opens them. type must be one of these, or the
    // loop runs past the end of the array.
    int[] before = {Dialog.STORY, Dialog.LIST, Dialog.PROMPT, Dialog.TRADE, Dialog.MENU, Dialog.SAVE};
    for (int j = 0; before[j] != type; j++) {
      if (before[j] == Dialog.STORY) {
        keys(16, 16, 16);
      } else {
        keys(16384);
      }
    }
  }

  @Test
  public void elderStoryShowsAPortraitAndItsPages() throws Exception {
    start();
    elderTo(Dialog.STORY);
    Dialog d = open(Dialog.STORY);
    assertNotNull(d.portrait);
    assertEquals(1, d.portrait.kind);
    assertEquals("青石镇已有百年历史。", d.lines[1]);
    assertEquals("年轻人,拿上这些去吧。", d.lines[3]);
    keys(16, 16);
    open(Dialog.STORY);
    keys(16);
    open(Dialog.LIST);
  }

  @Test
  public void elderListGivesThePickedItemUnlessTheBagIsFull() throws Exception {
    start();
    elderTo(Dialog.LIST);
    open(Dialog.LIST);
    // -5 is a value no pick writes, so it shows that the refused pick left var 12 alone.
    VARS[12] = -5;
    GameEngine.itemCounts[69] = 99;
    keys(8, 16);
    assertEquals(-5, VARS[12]);
    open(Dialog.LIST);
    GameEngine.itemCounts[69] = 5;
    // The cursor has stayed on row 1. With room in the bag, item 69 goes from 5 to 6 and its id
    // goes into var 12.
    keys(16);
    assertEquals(69, VARS[12]);
    assertEquals(6, GameEngine.itemCounts[69]);
    // command 62 gives three potions and says so
    assertEquals("得到", open(Dialog.PROMPT).title);
    // 15 at the start of a new game, plus the 3 from command 62.
    assertEquals(18, GameEngine.itemCounts[68]);
    keys(16);
    open(Dialog.TRADE);
  }

  @Test
  public void elderTradeSellsAnOfferForItsPrice() throws Exception {
    start();
    elderTo(Dialog.TRADE);
    Dialog d = open(Dialog.TRADE);
    assertEquals("交换", d.title);
    assertEquals("兽骨", d.lines[1]);
    VARS[13] = -5;
    keys(8, 16);
    assertEquals(-5, VARS[13]);
    open(Dialog.TRADE);
    GameEngine.gold = 60;
    // Every offer costs 50, so 60 leaves 10, and index 1 gives item 46, 兽骨.
    keys(16);
    assertEquals(1, VARS[13]);
    assertEquals(10, GameEngine.gold);
    // the offer bought is given
    assertEquals("兽骨 1", open(Dialog.PROMPT).lines[0]);
    assertEquals(1, GameEngine.itemCounts[46]);
    keys(16);
    open(Dialog.MENU);
  }

  @Test
  public void anOfferTheBagHasNoRoomForIsNotShownAsGiven() throws Exception {
    start();
    elderTo(Dialog.TRADE);
    open(Dialog.TRADE);
    GameEngine.gold = 60;
    GameEngine.itemCounts[46] = 99;
    keys(8, 16);
    assertEquals("过多", open(Dialog.PROMPT).title);
    assertEquals(99, GameEngine.itemCounts[46]);
  }

  @Test
  public void elderMenuOpensAtTheBagPage() throws Exception {
    start();
    elderTo(Dialog.MENU);
    open(Dialog.MENU);
    Actor.playerRef.mp = 0;
    // up wraps to the last row of the bag, the mp potion 69; fire uses it
    keys(4, 16);
    assertEquals(4, GameEngine.itemCounts[69]);
    assertEquals(50, Actor.playerRef.mp);
    keys(16384);
    open(Dialog.SAVE);
  }

  @Test
  public void elderSaveScreenAnsweredNoEndsHisScript() throws Exception {
    start();
    elderTo(Dialog.SAVE);
    open(Dialog.SAVE);
    keys(8, 16);
    assertNull(Harness.canvas.getActiveDialog());
  }

  @Test
  public void commandTwentySixClosesAsThePlayerWould() throws Exception {
    start();
    elderTo(Dialog.STORY);
    // close() does what command 26 does: the script moves on to its next screen after one frame.
    Harness.canvas.getActiveDialog().close();
    assertNull(Harness.canvas.getActiveDialog());
    Harness.frames(1);
    open(Dialog.LIST);
    VARS[12] = 7;
    Harness.canvas.getActiveDialog().close();
    assertEquals(-1, VARS[12]);
    Harness.frames(1);
    open(Dialog.PROMPT);
  }
}
