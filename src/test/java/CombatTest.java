/*
 * Plays fights on the field map through the headless Harness, then checks the results in shared
 * GameEngine statics and in the pixels of a painted frame. field prepares each test with a fresh
 * game via CoreTest.start, map 1, every hostile held, and the player beside the chosen enemy.
 * swing presses fire and waits for the damage-number actor (kind 3) that follows the target. Tests
 * write statics such as playerAttack, baseCritical and baseDodge directly to turn random rolls
 * into certain outcomes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The combo, damage numbers, kills and levels, HUD, sound and game over, and their rules. */
public class CombatTest {
  // placeholder art: the critical and miss markers; the HUD's hp, mp, elite hp and combo count
  static final int CRIT = 0xff4040;
  static final int MISS = 0xa0a0a0;
  static final int HP = 0xd03030;
  static final int MP = 0x3060e0;
  static final int ELITE = 0xa000a0;
  static final int COMBO = 0xff8000;

  /**
   * The field with its enemies held (no AI, and a held actor loses no hp), the player 30 to the
   * left of the first of kind, facing it.
   */
  static Actor field(int kind) throws Exception {
    CoreTest.start();
    CoreTest.goToMap(1);
    Actor e = CoreTest.hold(kind);
    CoreTest.place(Actor.playerRef, e.posX - 30, e.posY);
    Actor.playerRef.setFlag(1, false);
    return e;
  }

  /** Fire, then frames until the damage number shown on target appears. */
  static Actor swing(Actor target) {
    Harness.press(16);
    // Polls at most 6 frames and returns null if no number came, so callers fail an assertion
    // rather than loop.
    for (int j = 0; j < 6 && CoreTest.spawned(3, target) == null; j++) {
      Harness.frames(1);
    }
    return CoreTest.spawned(3, target);
  }

  @Test
  public void fireChainsTheComboStagesAndTheHudCountsThem() throws Exception {
    field(5);
    Actor p = Actor.playerRef;
    int[] stages = new int[4];
    for (int k = 0; k < 4; k++) {
      Harness.press(16);
      // curState is sampled right after each press, and the 6 frames between presses let each
      // stage chain into the next.
      stages[k] = p.curState;
      Harness.frames(6);
    }
    assertArrayEquals(new int[] {11, 12, 13, 14}, stages);
    // comboStage holds the stage the next press starts, so after 14 it is back at 11, while the
    // hit count keeps climbing to 4.
    assertEquals(11, p.comboStage);
    assertEquals(4, GameEngine.comboCount);
    assertEquals(4, GameEngine.maxCombo);
    assertTrue(CoreTest.has(CoreTest.paint(), COMBO));
  }

  @Test
  public void comboFallsBackToStageElevenAfterAPauseOrASwingAtNothing() throws Exception {
    Actor e = field(5);
    Actor p = Actor.playerRef;
    Harness.press(16);
    Harness.frames(10);
    assertEquals(12, p.comboStage);
    assertEquals(1, GameEngine.comboCount);
    Harness.frames(25); // over 20 frames since the hit
    assertEquals(11, p.comboStage);
    assertEquals(0, GameEngine.comboCount);
    Harness.press(16);
    Harness.frames(10);
    CoreTest.place(p, e.posX - 150, e.posY); // stage 12 swings at nothing
    Harness.press(16);
    assertEquals(12, p.curState);
    Harness.frames(8);
    assertEquals(11, p.comboStage);
    // the combo timer: 20 frames without a hit keep the count, the 21st ends it
    GameEngine.comboCount = 3;
    GameEngine.comboTimer = 0;
    for (int j = 0; j < 20; j++) {
      GameEngine.updateCombo();
    }
    assertEquals(3, GameEngine.comboCount);
    GameEngine.updateCombo();
    assertEquals(0, GameEngine.comboCount);
  }

  @Test
  public void hitsShowDamageNumbersACriticalAddsAThirdAndDodgeShowsZero() throws Exception {
    Actor e = field(5);
    Actor p = Actor.playerRef;
    // an attack under 10 has no spread (a tenth of it is 0): a hit does 9, a critical 12; a 1%
    // miss, which no state rules out, shows 0 and no critical
    GameEngine.playerAttack = 9;
    GameEngine.baseCritical = 1000;
    Actor n = swing(e);
    assertNotNull(n);
    // On a damage number, hp holds the value shown and wasHit is true only for a critical, which
    // is 9 plus a third, 12.
    assertTrue(n.hp == 0 ? !n.wasHit : n.wasHit && n.hp == 12);
    assertTrue(CoreTest.has(CoreTest.paint(), n.hp == 0 ? MISS : CRIT));
    Harness.frames(10);
    // Cancels the worn equipment's critical bonus (index 4), so the total chance is 0 and only a
    // plain 9 or a miss remains.
    GameEngine.baseCritical = -GameEngine.getEquipmentBonuses()[4];
    n = swing(e);
    assertTrue(!n.wasHit && (n.hp == 0 || n.hp == 9));
    Harness.frames(10);
    // dodge in thousandths: 1000 turns every enemy hit into 0
    GameEngine.baseDodge = 1000;
    int hp = p.hp;
    // State 11 makes the held enemy swing, so its hit on the player is the one measured.
    e.setState((byte) 11);
    for (int j = 0; j < 10 && CoreTest.spawned(3, p) == null; j++) {
      Harness.frames(1);
    }
    n = CoreTest.spawned(3, p);
    assertEquals(0, n.hp);
    assertEquals(hp, p.hp);
    assertTrue(CoreTest.has(CoreTest.paint(), MISS));
  }

  @Test
  public void aKillGivesExperienceAndLevelsThePlayerUp() throws Exception {
    Actor e = field(5);
    Actor p = Actor.playerRef;
    e.frozen = false;
    // one hit from death whatever the roll, a miss included
    e.hp = 0;
    p.hp = p.maxHp * 20 / 100;
    p.mp = p.maxMp;
    int oldMaxHp = p.maxHp;
    GameEngine.experience = 50;
    // Snapshots the stats to check what the level-up adds: 2 attack, 1 defense, 10 hp, 5 mp, 1
    // critical, 1 dodge, 2 agility and one skill slot.
    int[] stats = {GameEngine.attackStat, GameEngine.defenseStat, GameEngine.hpStat, GameEngine.mpStat,
        GameEngine.baseCritical, GameEngine.baseDodge, GameEngine.agilityStat, GameEngine.skillSlots};
    Harness.press(16);
    for (int j = 0; j < 100 && p.level == 1; j++) {
      Harness.frames(1);
    }
    assertEquals(2, p.level);
    assertEquals(1, GameEngine.killCounts[5]);
    // about 100 at level 1 (nextLevelExp / the enemy's level, give or take 3) beyond 100
    assertTrue(GameEngine.experience >= 47 && GameEngine.experience <= 53);
    assertArrayEquals(new int[] {stats[0] + 2, stats[1] + 1, stats[2] + 10, stats[3] + 5, stats[4] + 1, stats[5] + 1,
        stats[6] + 2, stats[7] + 1}, new int[] {GameEngine.attackStat, GameEngine.defenseStat, GameEngine.hpStat,
            GameEngine.mpStat, GameEngine.baseCritical, GameEngine.baseDodge, GameEngine.agilityStat,
            GameEngine.skillSlots});
    assertTrue(p.maxHp > oldMaxHp);
    // The level-up leaves a kind-38 actor following the player.
    assertNotNull(CoreTest.spawned(38, p));
    // hp keeps its 20% of the new maximum and gains 20%; a full mp stays at its maximum
    assertEquals(p.maxHp * 20 / 100 + p.maxHp * 20 / 100, p.hp);
    assertEquals(p.maxMp, p.mp);
    // the surplus carries over: 30 beyond the threshold leaves 30
    GameEngine.experience = GameEngine.nextLevelExp + 30;
    // One frame is enough because the threshold is checked every frame, not only on kills.
    Harness.frames(1);
    assertEquals(3, p.level);
    assertEquals(30, GameEngine.experience);
  }

  @Test
  public void aDyingBodyHitAgainPaysNoSecondReward() throws Exception {
    Actor e = field(5);
    e.frozen = false;
    e.hp = 0;
    Harness.press(16);
    for (int j = 0; j < 100 && e.curState != 8; j++) {
      Harness.frames(1);
    }
    int exp = GameEngine.experience;
    // the next swing lands on the body in its dying state
    CoreTest.place(Actor.playerRef, e.posX - 30, e.posY);
    Harness.press(16);
    Harness.frames(40);
    assertEquals(1, GameEngine.killCounts[5]);
    assertEquals(exp, GameEngine.experience);
  }

  @Test
  public void aKnockdownLeavesNoFallSpeedSoBothSidesFightOn() throws Exception {
    Actor e = field(5);
    Actor p = Actor.playerRef;
    // A dodge of -1000 thousandths makes every enemy hit land.
    GameEngine.baseDodge = -1000;
    e.setState((byte) 3);
    p.setState((byte) 3);
    Harness.frames(60); // both launched, down and up again
    Harness.press(16);
    Harness.frames(6);
    Harness.press(16);
    assertEquals(12, p.curState); // the player's swing is not cut short: the combo goes on
    e.frozen = false;
    int hp = p.hp;
    // Waits up to 400 frames for the unfrozen enemy to hurt the player, showing it can still
    // attack after its own knockdown.
    for (int j = 0; j < 400 && p.hp == hp; j++) {
      Harness.frames(1);
    }
    assertTrue(p.hp < hp);
  }

  @Test
  public void anEnemysShotFromAReusedSlotHitsAgain() throws Exception {
    Actor e = field(9);
    Actor p = Actor.playerRef;
    GameEngine.baseDodge = -1000;
    CoreTest.place(p, e.posX - 80, e.posY);
    Harness.frames(1);
    // each throw takes the slot the last shot freed, and each one hits
    for (int round = 0; round < 2; round++) {
      int hp = p.hp;
      e.setState((byte) 12);
      // State 12 is the throw; 60 frames let the shot fly, hit and free its slot before the next
      // round.
      Harness.frames(60);
      assertTrue("throw " + round, p.hp < hp);
    }
  }

  @Test
  public void theHudShowsTheHitElitesHpAndScriptsHideAndShowIt() throws Exception {
    Actor elite = field(18);
    assertTrue(CoreTest.has(CoreTest.paint(), HP));
    assertTrue(CoreTest.has(CoreTest.paint(), MP));
    assertFalse(CoreTest.has(CoreTest.paint(), ELITE));
    swing(elite);
    // The first hit claims the elite, after which its hp bar shows on the HUD.
    assertTrue(elite.claimed);
    assertTrue(CoreTest.has(CoreTest.paint(), ELITE));
    // the field's "world" NPC, spawnId 18: its script hides the HUD (48) and shows it again (49)
    Actor world = GameEngine.actors[18];
    CoreTest.place(Actor.playerRef, world.posX, world.posY);
    // One frame on the NPC's box runs its script, which hides the HUD at once; the loop then waits
    // up to 100 frames for the show command.
    Harness.frames(1);
    assertTrue(GameEngine.hudHidden);
    assertFalse(CoreTest.has(CoreTest.paint(), HP));
    for (int j = 0; j < 100 && GameEngine.hudHidden; j++) {
      Harness.frames(1);
    }
    assertFalse(GameEngine.hudHidden);
    assertTrue(CoreTest.has(CoreTest.paint(), HP));
  }

  @Test
  public void soundsAndMusicWithoutAnAudioDeviceLetTheGameGoOn() throws Exception {
    Actor e = field(5);
    for (int id : new int[] {1, 2, 5, 6}) {
      // Each id is played both plain and looped; every call must return without an exception for
      // the swing below to run.
      GameEngine.playSound(id, false);
      GameEngine.playSound(id, true);
    }
    GameEngine.playMusic(1);
    GameEngine.playMusic(2);
    // the headless run has no audio device: no player opens, and the game still swings and walks
    assertNotNull(swing(e));
    int x = Actor.playerRef.posX;
    Harness.frames(10);
    // Five frames holding key 1 move the player left, so input still works after the audio calls.
    Harness.hold(1, 5);
    assertTrue(Actor.playerRef.posX < x);
  }

  @Test
  public void thePlayersDeathEndsInGameOverThenTheTitle() throws Exception {
    Actor e = field(5);
    Actor p = Actor.playerRef;
    GameEngine.baseDodge = -1000;
    p.hp = 1;
    Harness.frames(1); // the enemy turns to the player, then strikes
    e.setState((byte) 11);
    // Waits until the game-over screen is up and its transition has ended, so the fire press below
    // reaches it.
    for (int j = 0; j < 200 && (Harness.canvas.screen != MainCanvas.OVER || Harness.canvas.transitioning); j++) {
      Harness.frames(1);
    }
    assertTrue(p.hasFlag(4));
    assertEquals(MainCanvas.OVER, Harness.canvas.screen);
    Harness.press(16);
    Harness.frames(20);
    assertEquals(MainCanvas.TITLE, Harness.canvas.screen);
  }
}
