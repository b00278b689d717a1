/*
 * Actor is the one entity type behind the player, enemies, projectiles, spell effects, item drops
 * and script-running map objects, and kind chooses which branch of each method applies. tick
 * advances the animation, runs the actor's script, applies any state queued through setState or
 * queueState, then calls one per-kind update; the player, enemy and damage-number updates end in
 * applyPhysics. A state table holds a five-byte row per state: column 0 the animation action, 1
 * the hit reaction it inflicts, 2 a depth flag, 3 the attack reach in tens, and 4 the loop or
 * screen-shake byte. findAttacker marks a victim with wasHit and attacker and records it in the
 * attacker's pool, and updateState or updateEnemy turn that into damage and a reaction state.
 * Scripts are arrays of short commands that execCommand runs in chains, pausing on scriptWaiting
 * until finishScript or advanceScript is called.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Actor {
  /**
   * posX is the horizontal position and posY the depth on the ground plane that terrain, bounds,
   * solid boxes and AI distances use; altitude is the vertical coordinate the sprite and hit boxes
   * are drawn at. A grounded actor has altitude equal to posY and an airborne one a smaller
   * altitude; landing tests compare altitude >= posY, mostly while velZ is positive.
   */
  public int posX;
  public int altitude;
  public int posY;
  /**
   * Shared per-kind data from GameEngine.getTemplate: motion rows, typeFlags, animation frames and
   * per-frame boxes. typeFlags bits read in this class: 1 keeps paint from drawing, 2 makes the
   * actor solid, 4 marks it hostile, and 8 lets findAttacker hit it.
   */
  public MapData template;
  /**
   * When not -1, paint draws this frame instead of the animation's current frame; setAction puts
   * it back to -1.
   */
  private byte frameOverride = -1;
  // [0] frame, [1] action, [2] frame index, [3] frame tick
  private int[] anim = new int[4];
  /**
   * When true, paint and drawSprite draw nothing, and hitsBox reports no overlap for tests run on
   * this actor.
   */
  private boolean hidden;
  /**
   * Per-kind updates read it as the signal that the current action has played through and the next
   * phase can start.
   */
  public boolean actionDone;
  /**
   * Image ids copied from the template by setFrames; kind 3 damage numbers overwrite frames[0]
   * with frames[1] to switch their digit images.
   */
  public short[] frames;
  /**
   * When true, both inRect(x, y, box) and hitsBox answer false for this actor; reset clears it.
   */
  private boolean collisionDisabled;
  /**
   * Passed to template.advance; applyNextState sets it from column 4 of the new state's row, true
   * only when that byte is 1.
   */
  private boolean loopAnim = true;
  /**
   * Set on the attacker by findAttacker when it lands a hit. updateEnemy clears it when the attack
   * animation ends, updateProjectile ends its flight on it, and updateFallingStrike raises
   * GameEngine.impactFlag from it.
   */
  public boolean connected;
  /**
   * Set on the victim by findAttacker and cleared once the reaction is handled; on a kind 3 damage
   * number it marks a critical hit.
   */
  public boolean wasHit;
  /**
   * Counts hits taken while already dead (flag 4) before the dying state; updateByState puts it
   * back to 0 once it reaches 8.
   */
  public byte extraHits;
  /**
   * findAttacker sets it on an actor in GameEngine.eliteActors when that actor is hit and clears
   * it on all other elite actors, so after a hit only that one is claimed.
   */
  public boolean claimed;
  /**
   * Set by setAction so the next updateAnimation call skips one advance; clearAnim also clears it.
   */
  public boolean animJustSet;
  /**
   * While true, tick moves the actor toward destX, destY and zeroes its velocity each frame;
   * script command 40 sets it.
   */
  public boolean scriptedWalk;
  /**
   * Index into GameEngine.actors of the script actor waiting on this walk; tick calls its
   * finishScript on arrival and sets this back to -1.
   */
  private short notifyActorId = -1;
  private byte walkAction;
  /**
   * Scripted walks split the remaining distance into hypot(dx, dy) / walkSpeed steps, so 100 units
   * at a walkSpeed of 5 gives 20 steps of 5.
   */
  public byte walkSpeed;
  /**
   * Target of a scripted walk (command 40) or of the state 20 to 21 leap, which stores the
   * player's position here.
   */
  private short destX;
  private short destY;
  /**
   * The current player actor, set by initPlayer; AI, damage, drops and experience all go through
   * it, and initPlayer reads the previous player's level and hp from it before replacing it.
   */
  public static Actor playerRef;
  /**
   * Actors this one has already hit since the pool was last cleared; findAttacker skips any victim
   * already listed, so one swing hits each target once. applyNextState clears it, and several
   * effect updates clear it on a frame count so the same target can be hit again.
   */
  public ActorPool pool = new ActorPool();
  /**
   * Owner or anchor actor: effects, drops and damage numbers read their spawner through it,
   * updateBeam orbits it, and applyPhysics never blocks an actor against its own followTarget.
   */
  public Actor followTarget;
  /**
   * The actor that hit this one this frame, set with wasHit by findAttacker and cleared once the
   * hit is handled.
   */
  public Actor attacker;
  /**
   * Frozen actors skip input and AI, lose no hp in applyDamage and give no drop or experience on
   * death; script command 32 sets it and commands 33 and onSpawn clear it.
   */
  public boolean frozen = false;
  /**
   * Bits of moveFlags, as the arrow keys set them: MOVE_LEFT and MOVE_RIGHT mean moving toward
   * smaller and larger posX, and MOVE_UP and MOVE_DOWN toward smaller and larger posY.
   * applyMotion, startWalk and directionTo all read them this way. Flag 1 in flags is a
   * separate facing bit: when set, the actor faces toward smaller posX and is drawn mirrored.
   */
  public static byte MOVE_UP = 1;
  public static byte MOVE_DOWN = 2;
  public static byte MOVE_LEFT = 4;
  public static byte MOVE_RIGHT = 8;
  /**
   * Selects the template, the state and drop tables in onSpawn, and the update routine in tick.
   */
  public int kind;
  /**
   * The default 68 sets bits 4 and 64, the same bits finishAction sets, so a new actor is inert
   * until onInit clears bits 4, 8, 16 and 64. Bits used here: 1 faces smaller posX, 4 dead, 8
   * stops tick after the animation step, 64 makes tick return at once, 0x100 elite; paint skips
   * actors with bit 16 or 64.
   */
  public int flags = 68;
  /**
   * Frames left during which findAttacker ignores hits to this actor; updateState counts it down.
   */
  public byte cooldown;
  /**
   * Home point. homeZ holds a posY-style depth and is what nearHome, the return-home mode and the
   * circling effects compare against; homeY is set and copied but not read in this class.
   */
  public short homeX;
  public short homeY;
  public short homeZ;
  /**
   * It addresses four entries of GameEngine.spawnBoxes, is matched against scriptOwners and the
   * group lists, and actors below GameEngine.staticActorCount keep their data on reset.
   */
  public short spawnId;
  /**
   * applyMotion uses MOVE_LEFT and MOVE_UP to mirror velocities, and the AI reverses a direction
   * by XOR with 0xf, which turns MOVE_LEFT | MOVE_UP (5) into MOVE_RIGHT | MOVE_DOWN (10).
   */
  public int moveFlags;
  public byte speedScale = 1;
  /**
   * Multi-use counter: walk length for startWalk and the chase mode, a started marker for scripted
   * walks, and the current angle in degrees for circling effects.
   */
  public short timer;
  /**
   * Frames since the current state began: tick adds one after each update and applyNextState
   * resets it before the update, so stepCount == 0 tests fire on the first update of a state.
   */
  public short stepCount;
  /**
   * The player's next attack state, 11 to 14; updateState raises it after a swing that hit and
   * sends it back to 11 on a miss, on a hit taken, or when the hit flash ends.
   */
  public byte comboStage;
  /**
   * Extra shorts from the map record; onSpawn uses element 0 as the level of enemy kinds.
   */
  private short[] spawnParams;
  /**
   * Reused output arrays: buildAttackBox, buildBodyBox, getSolidBox and getTriggerBox overwrite
   * them on each call, so a result must be used before the next call.
   */
  private short[] attackBox = new short[4];
  private short[] bodyBox = new short[4];
  public short[] solidBox = new short[4];
  public short[] solidBoxOut = new short[4];
  public short[] triggerBox = new short[4];
  public short[] triggerBoxOut = new short[4];
  /**
   * velX moves posX and velY moves posY and altitude together; velZ moves altitude alone. accelX
   * feeds velX, accelY feeds velZ as gravity, and accelZ only enters the depth position
   * applyPhysics tests.
   */
  public short velX;
  public short velY;
  public short velZ;
  public short accelX;
  public short accelY;
  public short accelZ;
  /**
   * This actor's five-byte-per-state table, null for kinds without states; with null, queueState
   * and applyNextState do nothing.
   */
  public byte[] stateTable;
  /**
   * prevState records the state applyNextState left; setSearch checks whether it was 6.
   */
  public byte curState;
  public byte prevState;
  public static final byte[][] comboDrift = {
      {0, 0, 2, 0, 0, 0},
      {0, 0, 8, 2, 0, 0},
      {0, 0, 8, 3, 1, 0},
      {0, 0, 8, 2, 0, 0}
  };
  /**
   * State table for lobbed shots from spawnLobbedShot, which start in state 11.
   */
  public static byte[] projectileStates = {
      0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0,
      -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, 0, 0,
      -1, -1, -1, 0, 2, -1, -1, -1, 0, 2, -1, -1, -1, -2, -1, -1, -1, -1, -1, -1
  };
  /**
   * The player's state table. updateState gives the meanings: 0 to 2 accept input, 3 to 5
   * airborne, 4 landing, 6 and 7 getting up, 8 ends the game, 11 to 14 the combo, 15 and 16
   * flinches, and 17 and 19 to 21 spawn attack effects.
   */
  public static byte[] playerStates = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 10, -1, -1, -1, -1, 11, -1, -1, -1,
      -1, 10, -1, -1, -1, -1, 13, -1, -1, -1, -1, 12, -1, -1, -1, -1, 14, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0,
      -1, -1, -1, -1, 3, 0, -1, -1, -1, 4, 0, -1, -1, -1, 5, 1, -1, -1, -1, 6, 2, -1, -1, -1, 8, -1, -1, -1, -1,
      9, -1, -1, -1, -1, 19, 3, -1, -1, -1, 7, 1, -1, -1, -1, 17, 0, -1, -1, -1, 16, 1, -1, -1, -1, 15, 3, -1, -1,
      -1
  };
  /**
   * Enemy kinds come with a state table and an eight-short drop table: entries 0 to 3 are item
   * indices for drop tiers 0 to 3, entries 4 and 5 the two values passed to filterItems for the
   * rarest tier, and entries 6 and 7 the range the gold amount of a category 9 item is drawn from.
   * Kind 66 reuses the kind 16 pair.
   */
  public static final byte[] statesKind5 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 5, 0, -1, 5, -1, 3, 0, -1, 5, -1, 4, 0, -1, 5, -1, 6, 2, -1, 5, -1, 7, -1, -1, -1, -1, 8,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind5 = {77, 45, 46, 47, 0, 10, 30, 100};
  public static final byte[] statesKind7 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 6, 0, -1, 5, -1, 3, 1, -1, 5, -1, 5, 0, -1, 5, -1, 4, 2, -1, 5, -1, 7, -1, -1, -1, -1, 8,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind7 = {77, 47, 46, 48, 0, 10, 30, 100};
  public static final byte[] statesKind8 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 4, 0, -1, 10, -1, 3, 0, -1, 8, -1, 5, 0, -1, 7, -1, 6, 2, 1, 10, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind8 = {55, 55, 54, 54, 0, 20, 200, 600};
  public static final byte[] statesKind61 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 3, 0, -1, 10, -1, 6, 0, -1, 8, -1, 5, 0, 1, 18, -1, 4, 0, -1, 10, -1, 7, -1, -1, -1, -1, 8,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind61 = {51, 49, 51, 51, 0, 20, 200, 600};
  public static final byte[] statesKind62 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 3, 0, -1, 10, -1, 4, 0, -1, 8, -1, 5, 0, -1, 7, -1, 6, 0, -1, 10, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 16, -1, 1, 20, -1, 17, 2,
      -1, -1, 1, 18, 2, -1, -1, -1
  };
  public static final short[] dropsKind62 = {51, 51, 51, 51, 0, 20, 200, 600};
  public static final byte[] statesKind9 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 5, 0, -1, 10, -1, 3, 0, -1, 8, -1, 4, 0, -1, 8, -1, 6, 0, -1, 6, -1, 7, -1, -1, -1, -1, 8,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind9 = {77, 46, 69, 47, 0, 10, 30, 100};
  public static final byte[] statesKind10 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 4, 0, -1, 8, -1, 3, 0, -1, 5, -1, 5, 0, -1, 8, -1, 6, 0, -1, 6, -1, 7, -1, -1, -1, -1, 8,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind10 = {77, 52, 53, 69, 0, 30, 1, 100};
  public static final byte[] statesKind11 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 5, 0, -1, 8, -1, 3, 0, -1, 10, -1, 4, 0, -1, 13, -1, 6, 2, -1, 10, -1, 7, -1, -1, -1, -1, 8,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind11 = {77, 52, 53, 52, 0, 20, 30, 200};
  public static final byte[] statesKind12 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 3, 0, -1, 6, -1, 4, 0, -1, 7, -1, 6, 0, -1, 6, -1, 5, 2, -1, 7, -1, 7, -1, -1, -1, -1, 8,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind12 = {77, 53, 70, 53, 0, 15, 30, 200};
  public static byte[] statesKind13 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 5, 0, -1, 8, -1, 4, 0, -1, 6, -1, 3, 0, -1, 6, -1, 6, 0, -1, 6, -1, 7, -1, -1, -1, -1, 8,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind13 = {77, 60, 61, 70, 0, 30, 30, 200};
  public static byte[] statesKind14 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 5, 0, -1, 8, -1, 3, 0, -1, 6, -1, 4, 0, -1, 6, -1, 6, 0, -1, 6, -1, 7, -1, -1, -1, -1, 8,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind14 = {77, 60, 70, 61, 0, 30, 30, 200};
  public static byte[] statesKind15 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 1, -1, -1, -1, 1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10,
      -1, -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 14, -1,
      -1, -1, -1, 2, 0, -1, 5, -1, 4, 0, -1, 15, -1, 3, 0, 1, 11, -1, 5, 0, -1, 11, -1, 6, -1, -1, -1, -1, 7,
      -1, -1, -1, -1, 8, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1
  };
  public static final short[] dropsKind15 = {77, 56, 57, 58, 0, 30, 30, 400};
  public static byte[] statesKind16 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 1, -1, -1, -1, 1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10,
      -1, -1, -1, -1, 11, -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 14, -1,
      -1, -1, -1, 2, 0, -1, 5, -1, 4, 0, -1, 7, -1, 3, 0, 1, 10, -1, 5, 0, -1, 7, -1, 6, -1, -1, -1, -1, 7,
      -1, -1, -1, -1, 8, -1, -1, -1, -1, 8, -1, -1, -1, -1, 9, -1, -1, -1, -1
  };
  public static final short[] dropsKind16 = {77, 57, 71, 59, 0, 30, 30, 400};
  public static byte[] statesKind17 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 3, 0, -1, 10, -1, 5, 0, 1, 20, -1, 4, 0, 1, 25, -1, 6, 0, 1, 20, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind17 = {76, 76, 76, 76, 0, 30, 30, 400};
  public static byte[] statesKind18 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 4, 0, -1, 8, -1, 3, 0, -1, 10, -1, 5, 0, -1, 15, -1, 6, 0, -1, 18, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind18 = {55, 49, 50, 51, 0, 30, 30, 400};
  public static byte[] statesKind19 = {
      0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
      -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
      -1, -1, -1, 4, 0, -1, 8, -1, 3, 0, -1, 10, -1, 5, 0, -1, 10, -1, 6, 0, -1, 8, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1
  };
  public static final short[] dropsKind19 = {49, 49, 51, 50, 0, 30, 30, 400};
  /**
   * Field initializers run in declaration order, so this copies curState's default 0 and a new
   * actor starts with state 0 queued; -1 means nothing is queued.
   */
  public byte nextState = curState;
  /**
   * Passed to changeAction as its immediate flag when the queued state is applied.
   */
  public boolean nextStateForce;
  /**
   * Attack state the AI has chosen; -1 until pickAction first runs, and setReturnHome does nothing
   * while it is still -1.
   */
  public byte pendingAction = -1;
  /**
   * AI mode read by updateAi: 0 idle near home, 1 waiting to pick, 2 deciding on the picked
   * attack, 3 attacking, 5 returning home, 6 walking about the player; modes 3 and 4 both wait for
   * state 0.
   */
  public byte actionMode;
  public int level = 1;
  public int hp = 0;
  public int maxHp = 1;
  public int mp = 0;
  public int maxMp = 1;
  public int attackDamage = 0;
  /**
   * Index into GameEngine.scripts of the running or next script, -1 when the actor owns none;
   * scriptPos is the command index within it.
   */
  public int scriptIndex = -1;
  public int scriptPos = -1;
  public boolean scriptRunning = false;
  public boolean scriptWaiting;
  /**
   * Call frames pushed by script command 10, each an int[] of the caller's scriptIndex and the
   * position to resume at; popScript returns to the top one.
   */
  public Stack scriptStack = new Stack<>();
  /**
   * Frame counter for the wait of script command 0.
   */
  public short loopCount;
  /**
   * Whether the player was inside the trigger box last frame, so a script starts on entry and not
   * again until the player has left.
   */
  public boolean playerInBox;
  public boolean multiHit = false;
  /**
   * Lets findAttacker accept this actor's hits without the state or depth checks; spawnMarker sets
   * it.
   */
  public boolean hitsAnyDepth = false;
  /**
   * One of the dropsKind arrays, null for kinds without drops, which makes pickDrop return -1.
   */
  public short[] dropTable;
  // share of the 100 drop slots given to each drop tier
  public static final byte[] dropWeights = {60, 10, 4, 4, 1};
  /**
   * Built on the first pickDrop and shared by all actors: slots 0 to 59 hold tier 0, 60 to 69 tier
   * 1, 70 to 73 tier 2, 74 to 77 tier 3, 78 tier 4, and 79 to 99 hold -1, so 21 rolls in 100 drop
   * nothing.
   */
  public static byte[] dropIndexCache;

  /**
   * Makes sure the template for index is loaded, reads it from GameEngine.templates, and copies
   * each image id into a new frames array as shorts.
   */
  public final void setFrames(int index) {
    GameEngine.getTemplate(index);
    MapData data = GameEngine.templates[index];
    this.frames = new short[data.imageIds.length];
    for (int j = 0; j < data.imageIds.length; j++) {
      if (this.frames == null) {
        GameEngine.imageRefCounts[data.imageIds[j]]++;
      }
      this.frames[j] = (short) data.imageIds[j];
    }
  }

  /**
   * Reads one actor record from the map stream in a fixed order: an ignored short, kind, starting
   * action, flags, a speed scale, a doubled parameter count, x and y, four spawn-box shorts, then
   * the parameters. The actor ends on the ground at its home point, at level 1 with full hp.
   */
  public final void load(DataInputStream dataInputStream, short spawnId)
      throws Exception {
    this.spawnId = spawnId;
    dataInputStream.readShort();
    this.kind = dataInputStream.readUnsignedByte();
    // A stored kind of 20 is replaced by GameEngine.playerKind before the template loads, so the
    // player record uses the selected player kind.
    if (this.kind == 20 && GameEngine.playerKind != this.kind) {
      this.kind = GameEngine.playerKind;
    }
    this.template = GameEngine.getTemplate(this.kind);
    setFrames(this.kind);
    int action = dataInputStream.readUnsignedByte();
    this.flags = dataInputStream.readInt();
    // Flag 0x100 adds the actor to GameEngine.eliteActors, the list findAttacker uses for claimed;
    // setLevel gives these actors a larger hp base.
    if ((this.flags & 0x100) != 0) {
      GameEngine.eliteActors.add(this);
    }
    byte scale;
    // A stored 10 keeps the default speedScale of 1; any other byte replaces it.
    if ((scale = dataInputStream.readByte()) != 10) {
      this.speedScale = scale;
    }
    // The count byte is halved, so a stored 6 reads three parameter shorts.
    int paramCount = dataInputStream.readByte() >> 1;
    this.posX = dataInputStream.readShort();
    this.homeX = (short) this.posX;
    this.posY = dataInputStream.readShort();
    this.homeY = (short) this.posY;
    // Altitude starts equal to posY so the actor stands on the ground, and homeZ keeps that depth
    // for nearHome.
    this.altitude = this.posY;
    this.homeZ = (short) this.altitude;
    // The four shorts go into the shared spawnBoxes at spawnId * 4 and are then copied into
    // triggerBox.
    GameEngine.spawnBoxes[spawnId * 4] = dataInputStream.readShort();
    GameEngine.spawnBoxes[spawnId * 4 + 1] = dataInputStream.readShort();
    GameEngine.spawnBoxes[spawnId * 4 + 2] = dataInputStream.readShort();
    GameEngine.spawnBoxes[spawnId * 4 + 3] = dataInputStream.readShort();
    this.spawnParams = new short[paramCount];
    for (int j = 0; j < paramCount; j++) {
      this.spawnParams[j] = dataInputStream.readShort();
    }
    // The spawn box doubles as triggerBox, whose offsets getTriggerBox adds to the position.
    System.arraycopy(GameEngine.spawnBoxes, spawnId << 2, this.triggerBox, 0, 4);
    setAction(action, true, true);
    // A solid template gets the box {0, 0, 1, 1}, which the flat view scales by 4 into a 4 by 4
    // square starting at the position.
    if ((this.template.typeFlags & 2) != 0) {
      this.solidBox[0] = 0;
      this.solidBox[1] = 0;
      this.solidBox[2] = 1;
      this.solidBox[3] = 1;
    }
    // setLevel(1) gives an ordinary actor 150 * 3 = 450 hp; onSpawn later takes the level of enemy
    // kinds from spawnParams[0].
    this.curState = 0;
    setLevel(1);
  }

  /**
   * Sets up a runtime-created actor. With triggerBox all -1, its trigger box collapses to a single
   * point just above and left of its position.
   */
  public final Actor spawn(int spawnId, int kind, int action) {
    this.spawnId = (short) spawnId;
    this.kind = kind;
    this.template = GameEngine.getTemplate(kind);
    setFrames(kind);
    this.spawnParams = new short[] {-1, -1, -1, -1};
    this.triggerBox = new short[] {-1, -1, -1, -1};
    setAction(action, true, true);
    if ((this.template.typeFlags & 2) != 0) {
      this.solidBox[0] = 0;
      this.solidBox[1] = 0;
      this.solidBox[2] = 1;
      this.solidBox[3] = 1;
    }
    this.prevState = 0;
    this.curState = 0;
    setLevel(1);
    return this;
  }

  public final void reset() {
    // Map actors below staticActorCount are not wiped: only their flags become 20 (bits 4 and 16),
    // keeping template, script and position. Any other actor goes back to a blank pooled state.
    if (this.spawnId < GameEngine.staticActorCount && this.spawnId >= 0) {
      this.flags = 20;
      return;
    }
    this.stateTable = null;
    this.prevState = 0;
    this.curState = 0;
    this.attacker = null;
    this.connected = false;
    this.wasHit = false;
    this.pool.clear();
    this.multiHit = false;
    this.hitsAnyDepth = false;
    for (int j = 0; j < this.triggerBox.length; j++) {
      this.triggerBox[j] = 0;
      this.triggerBoxOut[j] = 0;
      this.solidBox[j] = 0;
      this.solidBoxOut[j] = 0;
    }
    this.spawnId = 0;
    this.timer = 0;
    this.stepCount = 0;
    this.kind = 0;
    this.accelX = 0;
    this.accelY = 0;
    this.accelZ = 0;
    this.moveFlags = 0;
    // 84 sets bits 4, 16 and 64, so the wiped actor is dead, skipped by paint and ignored by tick.
    this.flags = 84;
    this.followTarget = null;
    this.speedScale = 1;
    this.homeX = 0;
    this.homeY = 0;
    this.homeZ = 0;
    this.spawnParams = null;
    this.comboStage = 0;
    this.actionDone = false;
    clearAnim();
    this.template = null;
    this.frames = null;
    this.loopAnim = true;
    this.collisionDisabled = false;
    this.posX = 0;
    this.posY = 0;
    this.altitude = 0;
    this.velX = 0;
    this.velY = 0;
    this.velZ = 0;
  }

  public final boolean hasFlag(int flag) {
    if ((this.flags & flag) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Sets or clears every bit of newFlag at once, so a mask like 68 changes bits 4 and 64 together.
   */
  public final void setFlag(int newFlag, boolean enable) {
    if (enable) {
      this.flags |= newFlag;
    } else {
      this.flags &= ~newFlag;
    }
    // Any call whose mask includes bit 0x10 or 0x40 runs GameEngine.refreshActors, whether it sets
    // or clears them; the masks 68, 80, 84 and 92 used in this class all do.
    if ((newFlag & 0x10) != 0 || (newFlag & 0x40) != 0) {
      GameEngine.refreshActors();
    }
  }

  /**
   * Rows are five bytes wide: row 11, column 3 is index 58.
   */
  private int getTableEntry(int row, int col) {
    return this.stateTable[row * 5 + col];
  }

  /**
   * Returns the bits that move toward target: MOVE_LEFT when at or past its x, and MOVE_UP when at
   * or past its y.
   */
  private byte directionTo(Actor target) {
    byte dir = 0;
    if (this.posX >= target.posX) {
      dir = MOVE_LEFT;
    } else if (this.posX < target.posX) {
      dir = MOVE_RIGHT;
    }
    if (this.posY >= target.posY) {
      dir |= MOVE_UP;
    } else if (this.posY < target.posY) {
      dir |= MOVE_DOWN;
    }
    return dir;
  }

  /**
   * Sets up a player-kind actor with the player state table and, in the flat view, an 8 by 8 solid
   * box centred on it. A fresh game (no map change, warp or save load) resets stats, quests,
   * inventory and skills and hands out the starting items; otherwise level, hp and mp come from
   * the save data or from the previous player instance.
   */
  private void initPlayer() {
    // Stage 11 is the first attack of the combo.
    this.comboStage = 11;
    setState((byte) 0);
    this.stateTable = playerStates;
    this.solidBox[0] = -1;
    this.solidBox[1] = -1;
    this.solidBox[2] = 1;
    this.solidBox[3] = 1;
    GameEngine.comboCount = 0;
    if (!GameEngine.mapChanging && !GameEngine.warping && !GameEngine.loadingSave) {
      // fresh game: reset player data and give the starting items
      playerRef = this;
      GameEngine.resetStats();
      GameEngine.resetQuests();
      GameEngine.resetInventory();
      GameEngine.addItem(0, 1, true);
      GameEngine.addItem(10, 1, true);
      GameEngine.addItem(17, 1, true);
      GameEngine.addItem(24, 1, true);
      GameEngine.addItem(31, 1, true);
      GameEngine.addItem(38, 1, true);
      GameEngine.addItem(68, 15, true);
      GameEngine.addItem(69, 5, true);
      GameEngine.resetSkills();
      this.level = 1;
      GameEngine.recalcStats();
      // hp and mp are refilled to the maxima in force after recalcStats.
      resetHp();
      resetMp();
    } else {
      // A warpX of -1 means no explicit destination, so the actor keeps the position it was loaded
      // with; otherwise it is placed on the ground at the warp point.
      if (GameEngine.warpX != -1) {
        this.posX = GameEngine.warpX;
        this.posY = GameEngine.warpY;
        this.altitude = this.posY;
      }
      if (GameEngine.loadingSave) {
        this.level = GameEngine.savedLevel;
        this.hp = GameEngine.savedHp;
        this.mp = GameEngine.savedMp;
        this.maxMp = GameEngine.savedMaxMp;
        this.maxHp = GameEngine.savedMaxHp;
      } else {
        // These are read from the previous player before playerRef is pointed at this actor below;
        // moving that assignment earlier would copy the actor onto itself.
        this.level = playerRef.level;
        this.hp = playerRef.hp;
        this.mp = playerRef.mp;
        this.maxMp = playerRef.maxMp;
        this.maxHp = playerRef.maxHp;
      }
      setFlag(1, GameEngine.warpFacing);
      // maxCombo resets only on a map change, not on a warp within the same map.
      if (GameEngine.mapChanging) {
        GameEngine.maxCombo = 0;
      }
      playerRef = this;
    }
    // The transition flags are consumed here and warpX, warpY return to -1, the no-destination
    // value tested above.
    GameEngine.warping = false;
    GameEngine.mapChanging = false;
    GameEngine.warpX = -1;
    GameEngine.warpY = -1;
  }

  /**
   * Player input for one frame. Direction keys set moveFlags, facing and walking motion; releasing
   * a key stops that axis and, once both axes are still, queues idle state 0. The attack key
   * starts the current combo stage, and only when it is not pressed are the skill and quick-item
   * keys checked.
   */
  public final void think(boolean stand) {
    // Reads as (not stand and a dialog is open) or dead: with stand true an open dialog does not
    // block input, but flag 4 always does.
    if (!stand && GameEngine.getCanvas().getActiveDialog() != null || hasFlag(4)) {
      return;
    }
    if (this.frozen) {
      return;
    }
    // moveFlags and facing are set before applyMotion(1) because applyMotion mirrors velX when
    // MOVE_LEFT or the facing flag is set; left and right are exclusive, with key bit 1 checked
    // first.
    if (GameEngine.isKeyDown(1)) {
      this.moveFlags &= ~MOVE_RIGHT;
      this.moveFlags |= MOVE_LEFT;
      setFlag(1, true);
      applyMotion(1);
      setAction(1, false, true);
    } else if (GameEngine.isKeyDown(2)) {
      this.moveFlags &= ~MOVE_LEFT;
      this.moveFlags |= MOVE_RIGHT;
      setFlag(1, false);
      setAction(1, false, true);
      applyMotion(1);
    }
    // Vertical keys load motion row 2, whose mask decides which velocities it reloads, and
    // applyMotion negates velY when MOVE_UP is set; horizontal bits set above stay, so both
    // directions can be held at once.
    if (GameEngine.isKeyDown(4)) {
      this.moveFlags &= ~MOVE_DOWN;
      this.moveFlags |= MOVE_UP;
      applyMotion(2);
      setAction(1, false, true);
    } else if (GameEngine.isKeyDown(8)) {
      this.moveFlags &= ~MOVE_UP;
      this.moveFlags |= MOVE_DOWN;
      applyMotion(2);
      setAction(1, false, true);
    }
    // A release clears only that axis; the whole of moveFlags is cleared and idle state 0 queued
    // only when the other axis is already still.
    if (GameEngine.isKeyReleased(4)) {
      this.moveFlags &= ~MOVE_UP;
      this.velY = 0;
      if (this.velX == 0) {
        this.moveFlags = 0;
        queueState((byte) 0, true);
      }
    }
    if (GameEngine.isKeyReleased(8)) {
      this.moveFlags &= ~MOVE_DOWN;
      this.velY = 0;
      if (this.velX == 0) {
        this.moveFlags = 0;
        queueState((byte) 0, true);
      }
    }
    if (GameEngine.isKeyReleased(1)) {
      this.moveFlags &= ~MOVE_LEFT;
      this.velX = 0;
      if (this.velY == 0) {
        this.moveFlags = 0;
        queueState((byte) 0, true);
      }
    }
    if (GameEngine.isKeyReleased(2)) {
      this.moveFlags &= ~MOVE_RIGHT;
      this.velX = 0;
      if (this.velY == 0) {
        this.moveFlags = 0;
        queueState((byte) 0, true);
      }
    }
    // With inputLocked the attack key does nothing, and because this branch is taken, items and
    // skills are not checked in that frame either.
    if (GameEngine.isKeyPressed(16)) {
      if (!GameEngine.inputLocked) {
        setState(this.comboStage);
        return;
      }
    } else {
      tryUseItem();
    }
  }

  /**
   * Checks skill keys 128 to 2048 and then the quick-slot keys 4096 and 8192 in that order, acting
   * on the first one pressed. Skill key bits go straight to useSkill; a quick slot holding a value
   * above 0 uses the item at that index, and held keys are cleared first in either quick-slot
   * case.
   */
  private void tryUseItem() {
    if (this.frozen) {
      return;
    }
    if (!GameEngine.inputLocked) {
      if (GameEngine.isKeyPressed(128)) {
        GameEngine.useSkill(128);
        return;
      }
      if (GameEngine.isKeyPressed(256)) {
        GameEngine.useSkill(256);
        return;
      }
      if (GameEngine.isKeyPressed(512)) {
        GameEngine.useSkill(512);
        return;
      }
      if (GameEngine.isKeyPressed(1024)) {
        GameEngine.useSkill(1024);
        return;
      }
      if (GameEngine.isKeyPressed(2048)) {
        GameEngine.useSkill(2048);
        return;
      }
      if (GameEngine.isKeyPressed(4096)) {
        GameEngine.clearKeys();
        if (GameEngine.quickSlots[0] > 0) {
          GameEngine.useItem(GameEngine.items[GameEngine.quickSlots[0]]);
          return;
        }
      } else if (GameEngine.isKeyPressed(8192)) {
        GameEngine.clearKeys();
        if (GameEngine.quickSlots[1] > 0) {
          GameEngine.useItem(GameEngine.items[GameEngine.quickSlots[1]]);
        }
      }
    }
  }

  /**
   * True when this actor has hit at least one target since its pool was last cleared.
   */
  private boolean hasHit() {
    if (this.pool.size > 0) {
      return true;
    }
    return false;
  }

  /**
   * Player update: turns a registered hit into damage and a reaction state, checks level-ups and
   * the cooldown, runs the behaviour for curState, then moves the actor with applyPhysics. During
   * a cutscene nothing runs, not even physics.
   */
  private void updateState() {
    if (GameEngine.cutsceneActive) {
      return;
    }
    findAttacker();
    // Each frame with a hit in the pool restarts the hit flash; 21 frames without one end it and
    // send the combo back to stage 11.
    if (hasHit()) {
      GameEngine.hitTimer = 0;
      GameEngine.hitFlash = true;
    }
    if (GameEngine.hitFlash) {
      GameEngine.hitTimer++;
      if (GameEngine.hitTimer > 20) {
        GameEngine.hitFlash = false;
        this.comboStage = 11;
      }
    }
    GameEngine.updateCombo();
    if (this.wasHit) {
      // Hits from an actor whose followTarget is this player cause no damage or reaction; wasHit
      // and attacker are still cleared below.
      if (this.attacker.followTarget != this) {
        this.comboStage = 11;
        if (this.attacker.stateTable != null) {
          // Column 1 of the attacker's current state picks the reaction. Grounded: 3 gives launch
          // state 5 with velX stopped, 2 knock-up state 3, 1 flinch 16, anything else flinch 15.
          // Already airborne (states 3, 4 or 5): always state 3.
          byte reaction = this.attacker.stateTable[this.attacker.curState * 5 + 1];
          // The player's facing becomes the opposite of the attacker's, and moveFlags points the
          // way the attacker faces.
          this.moveFlags = this.attacker.hasFlag(1) ? MOVE_RIGHT : MOVE_LEFT;
          setFlag(1, !this.attacker.hasFlag(1));
          boolean airborne = this.curState == 5 || this.curState == 3 || this.curState == 4;
          if (!airborne) {
            if (reaction == 3) {
              setState((byte) 5);
              this.velX = 0;
            } else if (reaction != 2) {
              if (reaction == 1) {
                setState((byte) 16);
              } else {
                setState((byte) 15);
              }
            } else {
              setState((byte) 3);
            }
          } else {
            setState((byte) 3);
          }
        } else if (this.attacker.kind == 65 || this.attacker.kind == 69 || this.attacker.kind == 31
            || this.attacker.kind == 36 || this.attacker.kind == 68 || this.attacker.kind == 67) {
          // Attackers without a state table: kinds 65, 69, 31, 36, 68 and 67 cause flinch state
          // 16, any other kind knock-up state 3.
          setState((byte) 16);
        } else {
          setState((byte) 3);
        }
        // Damage is applied after the reaction is chosen and the combo counter, stepCount and
        // timer restart; a hit that brings hp to 0 sets flag 4 and the reaction becomes knock-up
        // state 3, which leads through landing to states 7 and 8.
        applyDamage(this.attacker, this);
        GameEngine.comboCount = 0;
        this.stepCount = 0;
        this.timer = 0;
        checkDeath();
        if (hasFlag(4)) {
          setState((byte) 3);
        }
      }
      this.wasHit = false;
      this.attacker = null;
      // Applies the queued reaction in the same frame instead of waiting for the next tick's
      // applyNextState.
      applyNextState();
    }
    // At most one level is gained per call; grantKill loops when experience covers several.
    levelUp();
    if (this.cooldown > 0) {
      this.cooldown--;
    }
    switch (this.curState) {
      case 0:
        think(true);
        break;
      case 1:
      case 2:
        think(true);
        break;
      // Knock-up: the first frame plays the hit sound, and the actor lands once it is back at its
      // ground depth while moving down, moving on to state 4.
      case 3:
        if (this.stepCount == 0) {
          GameEngine.playSound(2, false);
        }
        if (this.altitude >= this.posY && this.velZ > 0) {
          this.altitude = this.posY;
          setState((byte) 4);
        }
        break;
      // States 4 and 5 also count a landing at zero vertical speed (velZ >= 0); 4 then moves to
      // getting-up state 7, and 5 drops into 4.
      case 4:
        if (this.altitude >= this.posY && this.velZ >= 0) {
          this.altitude = this.posY;
          setState((byte) 7);
        }
        break;
      case 5:
        if (this.altitude >= this.posY && this.velZ >= 0) {
          this.altitude = this.posY;
          setState((byte) 4);
        }
        break;
      case 6:
        if (this.actionDone) {
          setState((byte) 0);
        }
        break;
      // Getting up: extraHits is cleared, and when the animation ends a dead player moves to dying
      // state 8 and a live one to state 6, which returns to idle.
      case 7:
        this.extraHits = 0;
        if (this.actionDone) {
          if (hasFlag(4)) {
            setState((byte) 8);
            break;
          }
          // Ten frames after getting up during which findAttacker ignores hits.
          this.cooldown = 10;
          setState((byte) 6);
        }
        break;
      // Once the dying animation finishes the game ends.
      case 8:
        if (this.actionDone) {
          GameEngine.gameOver = true;
        }
        break;
      case 11:
      case 12:
      case 13:
      case 14:
        // Row comboStage - 11 gives a forward push per animation frame, mirrored when facing
        // smaller x; stage 12 at frame 2 pushes 8. Frames past the row's end keep the last velocity.
        if (getFrameIndex() < comboDrift[this.comboStage - 11].length) {
          this.velX = comboDrift[this.comboStage - 11][getFrameIndex()];
          if (hasFlag(1)) {
            this.velX = (short) -this.velX;
          }
        }
        // The first frame of a combo swing spawns a kind 52 actor with the current action and
        // plays sound 1.
        if (this.stepCount == 0) {
          GameEngine.spawnActor(52, getAction(), true, this);
          GameEngine.playSound(1, false);
        }
        // After a swing that hit, the animation end advances the combo 11, 12, 13, 14 and back to
        // 11 and returns to idle; while the swing still plays and its action is above 1, skill and
        // item keys can cancel it, and a cancel that changed the queued state adds 2 to
        // attackCount.
        if (hasHit()) {
          if (this.actionDone) {
            if (this.comboStage + 1 > 14) {
              this.comboStage = 11;
            } else {
              this.comboStage++;
            }
            setState((byte) 0);
            think(true);
            break;
          }
          if (getAction() > 1) {
            tryUseItem();
            if (this.nextState != this.curState) {
              GameEngine.attackCount += 2;
            }
          }
          break;
        }
        // A swing that hit nothing resets the combo to stage 11 when it ends and clears held keys;
        // tryUseItem still runs on each frame of the swing.
        if (this.actionDone) {
          this.comboStage = 11;
          setState((byte) 0);
          GameEngine.clearKeys();
          think(true);
        }
        tryUseItem();
        break;
      case 15:
      case 16:
        if (this.stepCount == 0) {
          GameEngine.playSound(2, false);
        }
        if (this.actionDone) {
          setState((byte) 0);
        }
        break;
      case 17: {
        if (this.stepCount == 0) {
          GameEngine.playSound(1, false);
          GameEngine.spawnActor(52, getAction(), true, this);
          GameEngine.effectsPending = true;
          GameEngine.attackCount++;
        }
        byte[] drift = {0, 0, 0, 2, 1};
        if (getFrameIndex() < drift.length) {
          this.velX = drift[getFrameIndex()];
          if (hasFlag(1)) {
            this.velX = (short) -this.velX;
          }
        }
        if (this.actionDone) {
          this.comboStage = 11;
          setState((byte) 0);
        }
        break;
      }
      case 18:
        if (this.actionDone) {
          setState((byte) 0);
        }
        break;
      // The player's pool is cleared every frame of state 19, so its attack box can hit the same
      // actor on consecutive frames; the first frame spawns kind 52 and a kind 53 actor at the
      // player's level.
      case 19:
        this.pool.clear();
        if (this.stepCount == 0) {
          GameEngine.playSound(1, false);
          GameEngine.spawnActor(52, getAction(), true, this);
          GameEngine.spawnActor(53, 0, true, this).setLevel(this.level);
          GameEngine.effectsPending = true;
        }
        if (this.actionDone) {
          this.comboStage = 11;
          setState((byte) 0);
        }
        break;
      // State 20 spawns its wave on stepCount 1, its second frame, where the other attack states
      // use frame 0.
      case 20:
        if (this.stepCount == 1) {
          GameEngine.playSound(1, false);
          GameEngine.spawnActor(52, getAction(), true, this);
          Actor wave;
          (wave = GameEngine.spawnActor(56, 0, true, this)).setLevel(this.level);
          // the wave flies the way the player faces
          wave.setFlag(1, hasFlag(1));
          GameEngine.effectsPending = true;
          GameEngine.attackCount++;
        }
        if (this.actionDone) {
          this.comboStage = 11;
          setState((byte) 0);
        }
        break;
      // The item equipped in slot 2048 chooses what state 21 spawns on its first frame and how
      // long it lasts: type 4 spawns kinds -1 and 55 and lasts 38 frames, type 3 an orbit for 10,
      // types 5 and 6 a wisp or vortex for 22; any other type lasts until the animation ends.
      case 21: {
        if (this.stepCount == 0) {
          Effect weapon;
          if ((weapon = GameEngine.getEquipped(2048)).type == 4) {
            GameEngine.spawnActor(-1, 0, true, this);
            GameEngine.spawnActor(55, 0, true, this);
          } else if (weapon.type == 3) {
            spawnOrbit(this);
          } else if (weapon.type == 5) {
            spawnWisp(this);
          } else if (weapon.type == 6) {
            spawnVortex(this);
          }
          GameEngine.attackCount++;
        }
        Effect weapon;
        if ((weapon = GameEngine.getEquipped(2048)).type == 4) {
          if (this.stepCount >= 38) {
            this.comboStage = 11;
            setState((byte) 0);
          }
          break;
        }
        if (weapon.type == 3) {
          if (this.stepCount >= 10) {
            this.comboStage = 11;
            setState((byte) 0);
          }
          break;
        }
        if (weapon.type == 5) {
          if (this.stepCount >= 22) {
            this.comboStage = 11;
            setState((byte) 0);
          }
          break;
        }
        if (weapon.type == 6) {
          if (this.stepCount >= 22) {
            this.comboStage = 11;
            setState((byte) 0);
          }
          break;
        }
        if (this.actionDone) {
          this.comboStage = 11;
          setState((byte) 0);
        }
        break;
      }
      default:
        if (this.actionDone) {
          setState((byte) 0);
        }
        break;
    }
    applyPhysics();
  }

  /**
   * Starts a cutscene centred on this actor: clears its bit 8, makes it GameEngine.cutsceneActor,
   * snaps the camera to focus when one is given, makes the group listing this spawnId the
   * activeGroup, and zeroes the velocity of this actor and of every member of every group.
   */
  private void enterCombat(Actor caller, Actor focus) {
    setFlag(8, false);
    GameEngine.cutsceneActor = this;
    GameEngine.cutsceneActive = true;
    if (focus != null) {
      GameEngine.cameraTarget = focus;
      GameEngine.scrollCameraX(GameEngine.cameraTarget.posX, 0, 0, true);
      GameEngine.scrollCameraY(GameEngine.cameraTarget.posY, 0, 0, true);
      GameEngine.updateCamera();
    }
    for (int j = 0; j < GameEngine.groupCount; j++) {
      for (int k = 0; k < GameEngine.groupSizes[j]; k++) {
        if (GameEngine.groups[j][k] == this.spawnId && GameEngine.activeGroup != j) {
          GameEngine.activeGroup = j;
        }
        this.accelY = 0;
        this.velZ = 0;
        this.velY = 0;
        this.velX = 0;
        Actor member = GameEngine.getActorById(GameEngine.groups[j][k]);
        member.accelY = 0;
        member.velZ = 0;
        member.velY = 0;
        member.velX = 0;
      }
    }
  }

  /**
   * Spawns a kind 68 helper on the player's position at the owner's level.
   */
  private static void spawnMinion(Actor owner) {
    Actor minion;
    (minion = GameEngine.spawnActor(68, 0, true, owner)).setLevel(owner.level);
    minion.copyFrom(playerRef);
  }

  /**
   * Kind 68 helper: plays actions 0, 1 and 2 in turn, each switched when the previous one
   * finishes, and removes itself after action 2.
   */
  private void updateMinion() {
    if (getAction() == 0) {
      if (this.actionDone) {
        changeAction(1, true);
        return;
      }
    } else if (getAction() == 1) {
      if (this.actionDone) {
        changeAction(2, true);
        return;
      }
    } else if (this.actionDone) {
      finishAction();
    }
  }

  /**
   * Fires a shot of the given kind from 40 above the owner toward targetX on an arc: velZ starts
   * at -18 with accelY 3, and velX is |dx / 18| + 4. For dx = 180 that is 14 per frame; the net
   * altitude change is +39 after 13 updates and +63 after 14, so it lands on the 14th about 196
   * units out.
   */
  private static void spawnLobbedShot(Actor owner, int kind, int action, int targetX) {
    Actor shot;
    (shot = GameEngine.spawnActor(kind, action, false, owner)).level = owner.level;
    shot.posX = owner.posX;
    shot.altitude = owner.altitude - 40;
    shot.posY = owner.posY;
    shot.homeX = (short) owner.posX;
    shot.homeY = (short) (owner.altitude - 40);
    shot.homeZ = (short) owner.posY;
    shot.stateTable = projectileStates;
    shot.setState((byte) 11);
    shot.setAction(action, true, true);
    shot.onInit();
    int dx = targetX - shot.posX;
    shot.velZ = -18;
    shot.velX = (short) (Math.abs(dx / -shot.velZ) + 4);
    shot.accelY = 3;
    shot.setLevel(owner.level);
    shot.setFlag(1, owner.hasFlag(1));
    if (shot.hasFlag(1)) {
      shot.velX = (short) -shot.velX;
    }
  }

  /**
   * Projectile update. In action 0 it switches to the next action and stops once it has hit
   * something (connected) or is level with the ground.
   */
  private void updateProjectile() {
    if (getAction() == 0) {
      if (this.connected || this.altitude == this.posY) {
        setAction(getAction() + 1, true, true);
        this.accelY = 0;
        this.velZ = 0;
        this.velX = 0;
      }
    } else if (this.actionDone) {
      finishAction();
    }
    // Motion is integrated here without applyPhysics, so shots ignore terrain, map bounds and
    // solid actors.
    this.velX += this.accelX;
    this.posX += this.velX;
    this.velZ += this.accelY;
    this.altitude += this.velZ + this.velY;
    this.posY += this.velY;
    if (this.altitude >= this.posY && this.velZ > 0) {
      this.altitude = this.posY;
    }
  }

  /**
   * Enemy update: turns a registered hit into damage and a reaction state chosen from the
   * attacker's reaction code and from whether this enemy has flinch states, then runs
   * updateByState for AI, per-state behaviour and physics.
   */
  private void updateEnemy() {
    findAttacker();
    // connected stays true for the rest of the attack animation and is cleared when it ends.
    if (this.connected && this.actionDone) {
      this.connected = false;
    }
    if (this.wasHit) {
      // Attackers without a table count as reaction 1, and a kind 53 attacker always as reaction
      // 2.
      byte reaction = this.attacker.stateTable != null
          ? this.attacker.stateTable[this.attacker.curState * 5 + 1] : 1;
      if (this.attacker.kind == 53) {
        reaction = 2;
      }
      // True when this enemy's table has no flinch state 15 or 16 (column 0 of either row is -1);
      // for most reactions such an enemy answers a grounded hit with a sound alone and is knocked
      // up only when already in the air.
      boolean noHitStates = getTableEntry(15, 0) == -1 || getTableEntry(16, 0) == -1;
      // Flag 1 (facing smaller x) is set when the attacker is at smaller x, so the enemy turns
      // toward it; moveFlags follows the attacker's facing, and both steer the reaction's motion
      // when the state takes effect.
      this.moveFlags = this.attacker.hasFlag(1) ? MOVE_RIGHT : MOVE_LEFT;
      setFlag(1, this.attacker.posX < this.posX);
      applyDamage(this.attacker, this);
      checkDeath();
      // Airborne also covers any actor above its ground depth, not only states 3 to 5.
      boolean airborne = this.curState == 5 || this.curState == 3 || this.curState == 4
          || this.altitude != this.posY;
      // Dead actors are knocked up again, and extraHits counts these hits; a body in its
      // dying state 8 has been paid for and stays down.
      if (hasFlag(4)) {
        if (this.curState != 8) {
          this.extraHits++;
          setState((byte) 3);
        }
      } else if (reaction == 2) {
        // Reaction 2 knocks up with state 3, unless this enemy's state 3 action has no vertical
        // launch (motion velZ of 0), in which case a grounded target flinches with 16 instead.
        if (noHitStates) {
          if (airborne) {
            setState((byte) 3);
          } else {
            GameEngine.playSound(2, false);
          }
        } else if (airborne) {
          setState((byte) 3);
        } else if (getMotion(getTableEntry(3, 0))[2] == 0) {
          setState((byte) 16);
        } else {
          setState((byte) 3);
        }
      } else if (reaction == 3) {
        // Reaction 3 sends the enemy to state 5, or to flinch 16 when state 5's action has no
        // launch; without flinch states a grounded enemy is launched only if that action has one,
        // and an airborne hit takes one back off extraHits.
        if (noHitStates) {
          if (airborne) {
            if (this.extraHits > 0) {
              this.extraHits--;
            }
            setState((byte) 5);
          } else if (getMotion(getTableEntry(5, 0))[2] != 0) {
            setState((byte) 5);
          } else {
            GameEngine.playSound(2, false);
          }
        } else if (getMotion(getTableEntry(5, 0))[2] == 0) {
          setState((byte) 16);
        } else {
          setState((byte) 5);
        }
      } else if (reaction == 0) {
        // Reactions 0 and 1 flinch a grounded enemy with states 15 and 16 respectively; in the air
        // both knock up with state 3.
        if (noHitStates) {
          if (airborne) {
            setState((byte) 3);
          } else {
            GameEngine.playSound(2, false);
          }
        } else if (airborne) {
          setState((byte) 3);
        } else {
          setState((byte) 15);
        }
      } else if (reaction == 1) {
        if (noHitStates) {
          if (airborne) {
            setState((byte) 3);
          } else {
            GameEngine.playSound(2, false);
          }
        } else if (airborne) {
          setState((byte) 3);
        } else {
          setState((byte) 16);
        }
      } else if (reaction == 4) {
        // Reaction 4 starts slide state 17 whenever flinch states exist, even in the air, with
        // accelX of 3 pointing the same way as the current velX.
        if (noHitStates) {
          if (airborne) {
            setState((byte) 3);
          } else {
            GameEngine.playSound(2, false);
          }
        } else {
          setState((byte) 17);
          if (this.velX < 0) {
            this.accelX = -3;
          } else {
            this.accelX = 3;
          }
        }
      } else if (noHitStates) {
        // Any other reaction code behaves like reaction 0.
        if (airborne) {
          setState((byte) 3);
        } else {
          GameEngine.playSound(2, false);
        }
      } else if (airborne) {
        setState((byte) 3);
      } else {
        setState((byte) 15);
      }
      this.wasHit = false;
      this.attacker = null;
      applyNextState();
    }
    updateByState();
  }

  /**
   * Sets flag 4 and queues knock-up state 3, the same pair a lethal hit produces.
   */
  public final void setEscape() {
    setFlag(4, true);
    setState((byte) 3);
  }

  /**
   * Brings an actor back for reuse: queues idle (only when it has a state table), clears bits 4,
   * 16 and 64, and refills hp and mp to their current maxima.
   */
  private void reinit() {
    setState((byte) 0);
    setFlag(84, false);
    resetHp();
    resetMp();
  }

  /**
   * Spawns a kind 2 hit spark with action 7 at the given point; targetY becomes altitude and
   * targetZ posY, and onInit then lets setupHitEffect replace the action.
   */
  private static Actor spawnHitEffect(Actor owner, int targetX, int targetY, int targetZ) {
    Actor shot;
    (shot = GameEngine.spawnActor(2, 7, false, owner)).posX = targetX;
    shot.altitude = targetY;
    shot.posY = targetZ;
    shot.onInit();
    return shot;
  }

  /**
   * Picks the hit spark's action from the attacker of its followTarget. applyDamage runs before
   * the hit handlers clear attacker, so it is still set here: player states 11 to 14 give actions
   * 0 to 3, 20 gives 4, 19 gives 5, 21 gives 6, and any other state or attacker gives 7.
   */
  private void setupHitEffect() {
    this.moveFlags |= this.followTarget.hasFlag(1) ? MOVE_LEFT : MOVE_RIGHT;
    setFlag(1, !this.followTarget.hasFlag(1));
    if (this.followTarget.attacker != null) {
      byte state = this.followTarget.attacker.curState;
      if (this.followTarget.attacker == playerRef) {
        if (state == 11) {
          changeAction(0, true);
          return;
        }
        if (state == 12) {
          changeAction(1, true);
          return;
        }
        if (state == 13) {
          changeAction(2, true);
          return;
        }
        if (state == 14) {
          changeAction(3, true);
          return;
        }
        if (state == 20) {
          changeAction(4, true);
          return;
        }
        if (state == 19) {
          changeAction(5, true);
          return;
        }
        if (state == 21) {
          changeAction(6, true);
          return;
        }
        changeAction(7, true);
        return;
      }
      changeAction(7, true);
    }
  }

  /**
   * Kind 2 hit sparks remove themselves (bits 4 and 64) when their animation ends.
   */
  private void updateHitEffect() {
    if (this.actionDone) {
      setFlag(68, true);
    }
  }

  /**
   * Damage number actor: hp holds the value and wasHit marks a critical. It appears on the hit
   * actor, unless that actor is hostile with a frame body box reaching more than 80 units out;
   * then it appears 30 units in front of the player. A kind 2 actor is spawned at the same point.
   */
  private static Actor spawnDamageNumber(Actor owner, int value, boolean critical) {
    Actor child;
    (child = GameEngine.spawnActor(3, 0, false, owner)).hp = value;
    child.wasHit = critical;
    child.onInit();
    int frameX = child.followTarget.getBodyBoxCorner(0, false);
    int frameY = child.followTarget.getBodyBoxCorner(2, false);
    if (frameX < 0) {
      frameX = -frameX;
    }
    if (frameY < 0) {
      frameY = -frameY;
    }
    if (frameX <= 80 && frameY <= 80 || (child.followTarget.template.typeFlags & 4) == 0) {
      child.copyFrom(child.followTarget);
    } else {
      child.copyFrom(playerRef);
      if (playerRef.hasFlag(1)) {
        child.posX -= 30;
      } else {
        child.posX += 30;
      }
    }
    child.moveFlags |= child.followTarget.hasFlag(1) ? MOVE_LEFT : MOVE_RIGHT;
    child.setFlag(1, child.followTarget.hasFlag(1));
    // The number sits 10 units deeper than its anchor and is drawn 46 units above that depth.
    child.posY += 10;
    child.altitude = child.posY - 46;
    child.changeAction(child.getAction(), true);
    spawnHitEffect(child.followTarget, child.posX, child.altitude, child.posY);
    return child;
  }

  /**
   * Kind 3 damage number: action 0 for two frames, then action 1 for six frames with frames[0]
   * switched to frames[1], then removal. It moves with whatever velocity its action's motion row
   * loaded.
   */
  private void updateDamageNumber() {
    switch (getAction()) {
      case 0:
        if (this.stepCount == 2) {
          changeAction(1, true);
          this.stepCount = 0;
        }
        break;
      case 1:
        this.frames[0] = this.frames[1];
        if (this.stepCount == 6) {
          setFlag(68, true);
          this.stepCount = 0;
        }
        break;
      default:
        break;
    }
    applyPhysics();
  }

  /**
   * Stores the warp destination and picks the transition: a targetMap of 6 or more deactivates the
   * engine and opens screen 4, another map number of 0 or more sets mapChanging, and the same map
   * or a negative one warps to portal portalId. initPlayer later reads warpX, warpY, warpFacing,
   * mapChanging and warping.
   */
  private static void enterMap(short targetMap, short portalId, int dx, int dy, boolean facing) {
    GameEngine.warpX = dx;
    GameEngine.warpY = dy;
    GameEngine.targetPortal = portalId;
    GameEngine.targetMap = targetMap;
    GameEngine.warpFacing = facing;
    GameEngine.clearKeys();
    if (targetMap >= 6) {
      GameEngine.setActive(false);
      GameEngine.getCanvas().setScreen(4, 7, null);
      return;
    }
    if (GameEngine.currentMap != targetMap && targetMap >= 0) {
      GameEngine.mapChanging = true;
      GameEngine.getCanvas().setScreen(10, 7, null);
      return;
    }
    GameEngine.entryPoint = portalId;
    GameEngine.warping = true;
    GameEngine.getCanvas().setScreen(10, 7, null);
  }

  /**
   * Applies the queued state when the table has an action for it (column 0 not -1): stepCount
   * restarts, prevState records the old state, the action starts with its motion, the pool is
   * emptied so the new state can hit targets again, and the loop flag comes from column 4. A state
   * without an action stays queued and is retried each frame until another request replaces it.
   */
  private void applyNextState() {
    if (this.nextState >= 0 && this.stateTable != null) {
      byte next;
      if ((next = this.stateTable[this.nextState * 5 + 0]) >= 0) {
        this.stepCount = 0;
        this.prevState = this.curState;
        this.curState = this.nextState;
        changeAction(next, this.nextStateForce);
        this.pool.clear();
        this.loopAnim = this.stateTable[this.nextState * 5 + 4] == 1;
        this.nextState = -1;
      }
    }
  }

  /**
   * A later request in the same frame overwrites an earlier one; negative states and actors
   * without a table are ignored.
   */
  private void queueState(byte state, boolean force) {
    if (state >= 0 && this.stateTable != null) {
      this.nextState = state;
      this.nextStateForce = force;
    }
  }

  /**
   * Always queues with force, so the new state's action restarts and its motion reloads even when
   * the action is unchanged.
   */
  public final void setState(byte state) {
    queueState(state, true);
  }

  /**
   * When immediate is false the action still switches if it differs, but the motion row is not
   * loaded, since setAction has already stored next as the current action.
   */
  public final void changeAction(int next, boolean immediate) {
    setAction(next, immediate, true);
    if (immediate || getAction() != next) {
      applyMotion(next);
    }
  }

  /**
   * template.motions rows are [mask, velX, velY, velZ, accelY], and mask bits 1, 2, 4 and 8 choose
   * which of the four values are loaded. velX is mirrored when moving toward smaller posX or when
   * facing flag 1 is set. velY is mirrored when MOVE_UP is set. accelX is always cleared.
   */
  private void applyMotion(int action) {
    byte[] motions = this.template.motions;
    int base = action * 5;
    byte mask;
    if (((mask = motions[0 + base]) & 1) != 0) {
      this.velX = motions[1 + base];
      if ((this.moveFlags & MOVE_LEFT) != 0 || hasFlag(1)) {
        this.velX = (short) -this.velX;
      }
    }
    if ((mask & 2) != 0) {
      this.velY = motions[2 + base];
    }
    if ((mask & 4) != 0) {
      this.velZ = motions[3 + base];
    }
    if ((mask & 8) != 0) {
      this.accelY = motions[4 + base];
    }
    if ((this.moveFlags & MOVE_UP) != 0 && (mask & 2) != 0) {
      this.velY = (short) -this.velY;
    }
    this.accelX = 0;
  }

  /**
   * Returns a new array {velX, velY, velZ, accelY} from motion row index with no mask or
   * mirroring; callers use [0] as a walking speed and [2] as a launch velocity, and may change the
   * copy freely.
   */
  private byte[] getMotion(int index) {
    byte[] motions = this.template.motions;
    int base = index * 5;
    return new byte[] {motions[1 + base], motions[2 + base], motions[3 + base], motions[4 + base]};
  }

  /**
   * Checks whether this actor is being hit. The attacker must be another actor of the opposite
   * hostility, within 240 by 320, whose attack box overlaps this actor's body box. On success
   * wasHit is set and attacker is the one that hit. Only the first qualifying attacker per frame
   * is taken, and a cooldown above zero makes this actor ignore hits entirely.
   */
  private void findAttacker() {
    for (int j = 0; j < GameEngine.activeCount; j++) {
      Actor other = GameEngine.activeActors[j];
      boolean hostile = (this.template.typeFlags & 4) != 0;
      boolean otherHostile = (other.template.typeFlags & 4) != 0;
      if (other != this && this.cooldown <= 0 && (this.template.typeFlags & 8) != 0 && hostile != otherHostile
          && inRect(other.posX, other.posY, this.posX, this.posY, 240, 320)
          && overlapsRect(other.buildAttackBox(other.hasFlag(1)), buildBodyBox(hasFlag(1)))) {
        // A victim already in this attacker's pool was hit earlier by the same swing and is
        // skipped.
        if (other.pool.indexOf(this) != -1) {
          continue;
        }
        // The attacker must be in a state whose column 2 is 1, be within 12 units in depth, or be
        // a marker that hitsAnyDepth.
        if ((other.stateTable != null && other.getTableEntry(other.curState, 2) == 1 || nearY(other) || other.hitsAnyDepth)
            && !this.wasHit) {
          this.wasHit = true;
          this.attacker = other;
          // multiHit attackers are never recorded in the pool, so they can hit the same actor
          // again on later frames.
          if (!other.multiHit) {
            other.pool.add(this);
          }
          // Only the most recently hit elite actor stays claimed.
          if (GameEngine.eliteActors.indexOf(this) != -1) {
            for (int k = 0; k < GameEngine.eliteActors.size; k++) {
              ((Actor) GameEngine.eliteActors.get(k)).claimed = false;
            }
            this.claimed = true;
          }
          // Hits by the player or by actors following the player extend the combo and raise the
          // best combo.
          if (other == playerRef || other.followTarget == playerRef) {
            GameEngine.comboTimer = 0;
            GameEngine.comboCount++;
            GameEngine.hud.flash(2, true);
            if (GameEngine.comboCount > GameEngine.maxCombo) {
              GameEngine.maxCombo = GameEngine.comboCount;
            }
          }
          // Tells the attacker it connected, which updateProjectile and updateFallingStrike read.
          other.connected = true;
          return;
        }
      }
    }
  }

  private void setWander() {
    this.stepCount = 0;
    this.actionMode = 0;
  }

  /**
   * After getting up (previous state 6) the AI skips the search delay and picks an attack at once
   * with stepCount 8; otherwise it waits in mode 1.
   */
  private void setSearch() {
    if (this.prevState == 6) {
      this.stepCount = 8;
      pickAction();
      return;
    }
    this.stepCount = 0;
    this.actionMode = 1;
  }

  /**
   * Switches to returning home only once an attack has been picked at some point; an actor whose
   * pendingAction is still -1 stays in mode 0.
   */
  private void setReturnHome() {
    if (this.pendingAction != -1) {
      this.stepCount = 0;
      this.actionMode = 5;
    }
  }

  /**
   * Picks a random attack state the enemy has (column 0 not -1) from 11 to 14, plus 20 for tables
   * longer than 20 rows; a draw of 20 is redrawn among 11 to 14 when random(0, 99) is below 30. At
   * most 42 draws are made, and if none hits an existing state, pendingAction keeps the last draw.
   */
  private void pickAction() {
    this.actionMode = 2;
    this.stepCount = 0;
    this.pendingAction = 11;
    byte[] choices = {11, 12, 13, 14};
    if (this.stateTable.length / 5 > 20) {
      choices = new byte[] {11, 12, 13, 14, 20};
    }
    int tries = 0;
    do {
      this.pendingAction = choices[GameEngine.random(0, choices.length - 1)];
      if (this.pendingAction == 20 && GameEngine.random(0, 99) < 30) {
        this.pendingAction = choices[GameEngine.random(0, 3)];
      }
      if (getTableEntry(this.pendingAction, 0) != -1) {
        return;
      }
    } while (tries++ <= 40);
  }

  /**
   * Queues and applies the picked attack at once and enters mode 3, which waits for idle.
   */
  private void commitAction() {
    queueState(this.pendingAction, true);
    this.actionMode = 3;
    applyNextState();
  }

  private void setChase() {
    this.stepCount = 0;
    this.actionMode = 6;
  }

  /**
   * True when posX is within 15 of homeX and posY within 15 of homeZ.
   */
  private boolean nearHome() {
    int dx = this.posX - this.homeX;
    int dy = this.posY - this.homeZ;
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    if (dy < 16 && dx < 16) {
      return true;
    }
    return false;
  }

  /**
   * Enemy AI, acting only in states 0 to 2. actionMode goes 0, 1, 2 once the player comes within
   * 220 by 320 of home; mode 2 attacks (mode 3), walks toward or away from the player (mode 6) or
   * gives up (mode 0); mode 5 walks home while the player is away. Rolls come from
   * GameEngine.random(0, 99).
   */
  private void updateAi() {
    if (this.curState == 0 || this.curState == 1 || this.curState == 2) {
      if (this.actionMode == 0) {
        if (inRect(this.homeX, this.homeZ, playerRef.posX, playerRef.posY, 220, 320)) {
          setSearch();
        } else if (!nearHome()) {
          setReturnHome();
        }
      } else if (this.actionMode == 1) {
        // Mode 1 waits 10 frames before picking.
        if (this.stepCount >= 10) {
          pickAction();
        }
      } else if (this.actionMode == 2) {
        int dx = playerRef.posX - this.posX;
        if (dx < 0) {
          dx = -dx;
        }
        // Reach is column 3 times 10; the depth reach is the same when column 2 is 1, else 12, so
        // a column 3 of 5 gives 50 by 12. inRange compares this actor's altitude with the player's
        // posY.
        int reach = getTableEntry(this.pendingAction, 3) * 10;
        int reachY = getTableEntry(this.pendingAction, 2) == 1 ? reach : 12;
        int roll = GameEngine.random(0, 99);
        // In reach: on a roll below 80 the enemy attacks, unless the player is within 30 by 12 and
        // a second roll below 20 makes it back off for 8 frames (XOR 0xf reverses the direction
        // toward the player). On 80 or more it walks toward the player, reversed on a roll below
        // 30, for dx divided by its walk speed frames.
        if (inRange(playerRef, reach, reachY)) {
          if (roll < 80) {
            int retreatRoll = GameEngine.random(0, 99);
            if (inRange(playerRef, 30, 12) && retreatRoll < 20) {
              this.moveFlags = directionTo(playerRef);
              this.moveFlags ^= 0xf;
              startWalk(8);
              this.stepCount = 0;
            } else {
              commitAction();
            }
          } else {
            this.moveFlags = directionTo(playerRef);
            // A walk speed of 0 is treated as 4 so the frame count below never divides by zero.
            byte[] walk;
            (walk = getMotion(getTableEntry(1, 0)))[0] = walk[0] == 0 ? 4 : walk[0];
            if (GameEngine.random(0, 99) < 30) {
              this.moveFlags ^= 0xf;
            }
            startWalk(dx / walk[0]);
            setChase();
          }
        } else {
          int moveRoll = GameEngine.random(0, 99);
          // Out of reach but within 30 by 12, a roll below 20 makes a 4-frame walk in the current
          // direction, reversed on a further roll below 20; otherwise a roll below 90 approaches.
          if (inRange(playerRef, 30, 12) && moveRoll < 20) {
            if (GameEngine.random(0, 99) < 20) {
              this.moveFlags ^= 0xf;
              startWalk(4);
            } else {
              startWalk(4);
            }
          } else if (moveRoll < 90) {
            // Approach: frames = straight-line distance / walk speed, with the vertical direction
            // flipped on a roll below 30. Within 40 units horizontally it walks the full count;
            // farther away the count is divided by random(2, 6), so 120 units at speed 4 gives 30
            // frames or, divided by 3, 10.
            this.moveFlags = directionTo(playerRef);
            byte speed;
            byte moveSpeed = (speed = getMotion(getTableEntry(1, 0))[0]) == 0 ? 4 : speed;
            int steps = GameEngine.distance(playerRef.posX, playerRef.posY, this.posX, this.posY) / moveSpeed;
            if (GameEngine.random(0, 99) < 30) {
              this.moveFlags ^= MOVE_UP | MOVE_DOWN;
            }
            if (dx < 40) {
              startWalk(steps);
            } else {
              startWalk(steps / GameEngine.random(2, 6));
            }
            setChase();
          } else {
            setWander();
          }
        }
      } else if (this.actionMode == 3) {
        // Modes 3 and 4 wait for the attack to finish in idle state 0.
        if (this.curState == 0) {
          setWander();
        }
      } else if (this.actionMode == 4) {
        if (this.curState == 0) {
          setWander();
        }
      } else if (this.actionMode == 5) {
        // Return home: stops if the player comes near home again; otherwise steers velX by the
        // current action's walk speed and velY by state 2's action velY until within 15 units of
        // home, then idles.
        if (inRect(this.homeX, this.homeZ, playerRef.posX, playerRef.posY, 220, 320)) {
          setWander();
        } else if (!nearHome()) {
          if (this.curState != 1) {
            setState((byte) 1);
          }
          byte[] walk = getMotion(getAction());
          byte stepY = getMotion(getTableEntry(2, 0))[1];
          if (this.posX > this.homeX + walk[0]) {
            this.velX = (short) -walk[0];
          } else if (this.posX < this.homeX - walk[0]) {
            this.velX = walk[0];
          } else {
            this.velX = 0;
          }
          if (this.posY - stepY > this.homeZ) {
            this.velY = (short) -stepY;
          } else if (this.posY + stepY < this.homeZ) {
            this.velY = stepY;
          } else {
            this.velY = 0;
          }
        } else {
          setState((byte) 0);
          this.timer = 0;
          setWander();
        }
      } else if (this.actionMode == 6) {
        // Chase: timer counts down the walk set by startWalk. At 0 the walk is held while the
        // player is within 10 by 10, since timer is put back up each frame; otherwise the enemy
        // idles in mode 0.
        this.timer--;
        if (this.timer <= 0) {
          if (inRange(playerRef, 10, 10)) {
            this.timer++;
          } else {
            setState((byte) 0);
            this.timer = 0;
            setWander();
          }
        }
      }
    }
    // Enemies whose state 1 action has walk speed 0 never move on their own: both velocities are
    // cleared every frame whatever the mode.
    if (getMotion(getTableEntry(1, 0))[0] == 0) {
      this.velY = 0;
      this.velX = 0;
    }
  }

  /**
   * Walks in the moveFlags direction for duration frames: velX 6 against MOVE_LEFT's sign, velY 1
   * with MOVE_DOWN else -1, so walks drift diagonally. A blocked tile (-1) or a map bound on the
   * next step reverses that axis and its bits. State 1's motion row, applied when the queued state
   * takes effect, can replace these speeds.
   */
  private void startWalk(int duration) {
    this.timer = (short) duration;
    setState((byte) 1);
    if ((this.moveFlags & MOVE_LEFT) != 0) {
      this.velX = -6;
      if ((this.moveFlags & MOVE_DOWN) != 0) {
        this.velY = 1;
      } else {
        this.velY = -1;
      }
    } else {
      this.velX = 6;
      if ((this.moveFlags & MOVE_DOWN) != 0) {
        this.velY = 1;
      } else {
        this.velY = -1;
      }
    }
    if (terrainAt(this.posX + this.velX, this.posY) == -1 || beyondLeft(this.posX + this.velX)
        || beyondRight(this.posX + this.velX)) {
      this.moveFlags ^= MOVE_LEFT | MOVE_RIGHT;
      this.velX = (short) -this.velX;
    }
    if (terrainAt(this.posX, this.posY + this.velY) == -1 || beyondTop(this.posY + this.velY)
        || beyondBottom(this.posY + this.velY)) {
      this.moveFlags ^= MOVE_UP | MOVE_DOWN;
      this.velY = (short) -this.velY;
    }
  }

  /**
   * Per-state enemy behaviour after the AI: facing, landing and getting up, death with drop and
   * experience, attack side effects, the slide and leap states, then applyPhysics.
   */
  private void updateByState() {
    if (!this.frozen) {
      updateAi();
    }
    switch (this.curState) {
      case 0:
        // Idle and walking enemies always face the player.
        if (this.posX >= playerRef.posX) {
          setFlag(1, true);
          break;
        }
        if (this.posX < playerRef.posX) {
          setFlag(1, false);
        }
        break;
      case 1:
      case 2:
        if (this.posX >= playerRef.posX) {
          setFlag(1, true);
          break;
        }
        if (this.posX < playerRef.posX) {
          setFlag(1, false);
        }
        break;
      case 3:
        if (this.stepCount == 0) {
          GameEngine.playSound(2, false);
        }
        // Knock-up lands at ground depth, or at once when state 3's action has no vertical launch.
        if (this.altitude >= this.posY && this.velZ > 0 || getMotion(getTableEntry(this.curState, 0))[2] == 0) {
          this.altitude = this.posY;
          setState((byte) 4);
        }
        break;
      case 4:
        // States 4 and 5 land the same way, shake the screen and start getting up in state 7.
        if (this.altitude >= this.posY && this.velZ > 0 || getMotion(getTableEntry(this.curState, 0))[2] == 0) {
          this.altitude = this.posY;
          this.timer = 0;
          this.stepCount = 0;
          GameEngine.shakeScreen(2, GameEngine.shakeDefault);
          setState((byte) 7);
        }
        break;
      case 5:
        if (this.stepCount == 0) {
          GameEngine.playSound(2, false);
        }
        if (this.altitude >= this.posY && this.velZ > 0 || getMotion(getTableEntry(this.curState, 0))[2] == 0) {
          this.altitude = this.posY;
          this.timer = 0;
          this.stepCount = 0;
          GameEngine.shakeScreen(2, GameEngine.shakeDefault);
          setState((byte) 7);
        }
        break;
      case 6:
        // After getting up the enemy idles; an elite (flag 256) picks its next attack immediately.
        if (this.actionDone) {
          setState((byte) 0);
          if (hasFlag(256)) {
            pickAction();
          }
        }
        break;
      case 7:
        if (this.actionDone) {
          if (this.extraHits >= 8) {
            this.extraHits = 0;
          }
          // Death: state 8, one drop roll, experience for the player and a kill count for this
          // kind, none of them for a frozen actor.
          if (hasFlag(4)) {
            setState((byte) 8);
            if (!this.frozen) {
              spawnDrop(this);
              playerRef.grantKill(rollExp());
              GameEngine.killCounts[this.kind]++;
            }
            break;
          }
          if (this.posX >= playerRef.posX) {
            setFlag(1, true);
          } else if (this.posX < playerRef.posX) {
            setFlag(1, false);
          }
          setState((byte) 6);
        }
        break;
      case 8:
        if (this.stepCount == 0) {
          GameEngine.playSound(5, false);
        }
        // When the dying animation ends, bit 64 takes the actor out of tick and paint.
        if (this.actionDone) {
          setFlag(64, true);
        }
        break;
      case 9:
      case 10:
        if (this.actionDone) {
          setState((byte) 0);
        }
        break;
      case 11:
      case 12:
      case 13:
      case 14: {
        // high nibble: step to shake on, low nibble: shake strength
        byte shake;
        // Example: a column 4 byte of 0x23 shakes with strength 3 on step 2; because the same byte
        // is the loop flag, any value other than 1 leaves the attack unlooped.
        if ((shake = this.stateTable[this.curState * 5 + 4]) > 15 && this.stepCount == (shake >> 4 & 0xf)) {
          GameEngine.shakeScreen(shake & 0xf, GameEngine.shakeDefault);
        }
        // Kind 17: state 11 clears its pool every frame, action 6 leaves smoke at its end, action
        // 4 summons a helper on its second frame, and action 5 drops a mark at the player every 6
        // frames.
        if (this.kind == 17) {
          if (this.curState == 11) {
            this.pool.clear();
          } else if (getAction() == 6) {
            if (this.actionDone) {
              spawnSmoke(this);
            }
          } else if (getAction() == 4) {
            if (this.stepCount == 1) {
              spawnMinion(this);
            }
          } else if (getAction() == 5 && this.stepCount % 6 == 0) {
            spawnMark(this, playerRef.posX, playerRef.posY);
          }
        }
        // On the second frame of an attack some kinds launch extras: lobbed shots (kinds 9, 10,
        // 16), a marker (19), a mark at the player (66), an effect (15) or a link (61) when
        // random(0, 99) is below 10, or a shake (13).
        if (this.stepCount == 1) {
          if (this.kind == 19) {
            if (this.curState == 14) {
              spawnMarker(this);
            }
          } else if (this.kind == 9) {
            if (this.curState == 12) {
              spawnLobbedShot(this, 39, 0, playerRef.posX);
            }
          } else if (this.kind == 10) {
            if (this.curState == 13) {
              spawnLobbedShot(this, 33, 0, playerRef.posX);
            }
          } else if (this.kind == 15) {
            if (this.curState == 13 && GameEngine.random(0, 99) < 10) {
              spawnEffectAt(this, 0);
            }
          } else if (this.kind == 16) {
            if (this.curState == 13) {
              spawnLobbedShot(this, 34, 0, playerRef.posX);
            }
          } else if (this.kind == 66) {
            if (this.curState == 13) {
              spawnMark(this, playerRef.posX, playerRef.posY);
            }
          } else if (this.kind == 61) {
            if (this.curState == 13 && GameEngine.random(0, 99) < 10) {
              spawnLink(this, playerRef);
            }
          } else if (this.kind == 13 && this.curState == 13) {
            GameEngine.shakeScreen(1, GameEngine.shakeDefault);
          }
        }
        // The attack ends on landing, or when its animation is done with the actor on the ground;
        // timer is cleared for the AI.
        if (this.altitude >= this.posY && this.velZ > 0) {
          this.altitude = this.posY;
          setState((byte) 0);
          this.timer = 0;
          break;
        }
        if (this.actionDone && this.altitude == this.posY) {
          setState((byte) 0);
          this.timer = 0;
        }
        break;
      }
      case 15:
      case 16:
        this.timer = 0;
        if (this.stepCount == 0) {
          GameEngine.playSound(2, false);
        }
        if (this.extraHits >= 8) {
          this.extraHits = 0;
        }
        if (this.actionDone) {
          setState((byte) 0);
        }
        break;
      case 17:
        if (this.stepCount == 0) {
          GameEngine.playSound(2, false);
        }
        // While more than 20 units inside a 240-wide view, the slide ends on landing in state 19;
        // at the edge the enemy bounces back.
        if (this.posX - 20 > GameEngine.getCameraX() && this.posX + 20 < GameEngine.getCameraX() + 240) {
          if (this.altitude >= this.posY && this.velZ > 0) {
            this.altitude = this.posY;
            GameEngine.shakeScreen(2, GameEngine.shakeDefault);
            setState((byte) 19);
          }
          break;
        }
        // knocked against the screen edge: bounce back
        GameEngine.shakeScreen(1, GameEngine.shakeStrong);
        setState((byte) 18);
        // The bounce launches upward at 10, reverses velX and sets accelX of 2 in the new
        // direction.
        this.velZ = -10;
        this.velX = (short) -this.velX;
        if (this.velX < 0) {
          this.accelX = -2;
          break;
        }
        this.accelX = 2;
        break;
      case 18:
        if (this.altitude >= this.posY && this.velZ > 0) {
          this.altitude = this.posY;
          this.accelX = 0;
          setState((byte) 19);
        }
        break;
      case 19:
        if (this.altitude >= this.posY && this.velZ > 0) {
          this.altitude = this.posY;
          this.accelX = 0;
          setState((byte) 7);
        }
        break;
      case 20:
        // At the end of the wind-up the leap target is the player's position, and the enemy turns
        // toward it.
        if (this.actionDone) {
          setState((byte) 21);
          setFlag(1, playerRef.posX < this.posX);
          this.destX = (short) playerRef.posX;
          this.destY = (short) playerRef.posY;
        }
        break;
      case 21: {
        // leap toward the remembered player position
        int dx = Math.abs(this.destX - this.posX + this.velX);
        int dy = Math.abs(this.destY - this.posY + this.velY);
        int divisor = 8;
        if (hasFlag(256)) {
          divisor = 14;
        }
        // Steps to target is the distance over 8 (14 for elites), and velocity is re-aimed each
        // frame as the remaining distance over steps, so about 160 units gives 20 steps of 8. A
        // blocked tile cancels that axis.
        int steps = MathUtil.hypot(dx, dy) / divisor;
        // While falling, accelY grows by one per frame, so the descent speeds up.
        if (this.velZ > 0) {
          this.accelY++;
        }
        if (this.altitude >= this.posY && this.velZ > 0) {
          this.altitude = this.posY;
          GameEngine.shakeScreen(1, GameEngine.shakeDefault);
          setState((byte) 22);
          break;
        }
        if (steps > 0) {
          this.velX = (short) ((this.destX - this.posX) / steps);
          this.velY = (short) ((this.destY - this.posY) / steps);
          int tileY = terrainAt(this.posX, this.posY + this.velY);
          int tileX = terrainAt(this.posX + this.velX, this.posY);
          if (tileY == -1) {
            this.velY = 0;
          }
          if (tileX == -1) {
            this.velX = 0;
          }
        }
        break;
      }
      case 22:
        if (this.actionDone) {
          this.altitude = this.posY;
          setState((byte) 0);
          GameEngine.shakeScreen(1, GameEngine.shakeDefault);
        }
        break;
      default:
        if (this.actionDone) {
          setState((byte) 0);
        }
        break;
    }
    applyPhysics();
  }

  private void checkDeath() {
    if (this.hp <= 0) {
      setFlag(4, true);
    }
  }

  private void resetHp() {
    this.hp = this.maxHp;
  }

  private void resetMp() {
    this.mp = this.maxMp;
  }

  /**
   * Caps at maxHp only; subHp is the routine that floors at 0.
   */
  public final void addHp(int amount) {
    this.hp += amount;
    if (this.hp >= this.maxHp) {
      this.hp = this.maxHp;
    }
  }

  private void subHp(int amount) {
    this.hp -= amount;
    if (this.hp < 0) {
      this.hp = 0;
    }
  }

  public final void addMp(int amount) {
    this.mp += amount;
    if (this.mp >= this.maxMp) {
      this.mp = this.maxMp;
    }
  }

  /**
   * Experience for killing this actor: 1 when the player is more than 5 levels above it, otherwise
   * nextLevelExp / level plus random(-3, 3), so with nextLevelExp 300 a level 3 enemy gives about
   * 100.
   */
  private int rollExp() {
    if (playerRef.level > this.level + 5) {
      return 1;
    }
    return GameEngine.nextLevelExp / this.level + GameEngine.random(-3, 3);
  }

  /**
   * Called on the player: adds experience, levels up as many times as it covers, and if any level
   * was gained spawns a kind 38 effect and rescales hp and mp.
   */
  private void grantKill(int amount) {
    GameEngine.experience += amount;
    boolean leveled = GameEngine.experience >= GameEngine.nextLevelExp;
    int oldMaxHp = playerRef.maxHp;
    int oldMaxMp = playerRef.maxMp;
    while (GameEngine.experience >= GameEngine.nextLevelExp) {
      levelUp();
    }
    if (leveled) {
      Actor effect;
      (effect = GameEngine.spawnActor(38, 0, false, playerRef)).onSpawn();
      effect.onInit();
      // keep the hp/mp ratio and add 20% of the new maximum
      int percent = playerRef.hp * 100 / oldMaxHp;
      // Example: 450 of an old 600 hp is 75%; with a new maximum of 700, hp becomes 525 + 140 =
      // 665.
      playerRef.hp = playerRef.maxHp * percent / 100 + playerRef.maxHp * 20 / 100;
      if (playerRef.hp > playerRef.maxHp) {
        playerRef.hp = playerRef.maxHp;
      }
      int mpPercent = playerRef.mp * 100 / oldMaxMp;
      playerRef.mp = playerRef.maxMp * mpPercent / 100 + playerRef.maxMp * 20 / 100;
      if (playerRef.mp > playerRef.maxMp) {
        playerRef.mp = playerRef.maxMp;
      }
      GameEngine.playSound(6, true);
    }
  }

  /**
   * One level: raises the stat bases, adds a skill slot up to skills.length * 6, recalculates
   * stats and keeps the experience above nextLevelExp, taken before recalcStats runs, as the new
   * total. Returns whether it leveled.
   */
  private boolean levelUp() {
    if (GameEngine.experience >= GameEngine.nextLevelExp) {
      this.level++;
      int rest = GameEngine.experience - GameEngine.nextLevelExp;
      GameEngine.attackStat += 2;
      GameEngine.defenseStat++;
      GameEngine.hpStat += 10;
      GameEngine.mpStat += 5;
      GameEngine.baseCritical++;
      GameEngine.baseDodge++;
      GameEngine.agilityStat += 2;
      if (GameEngine.skillSlots < GameEngine.skills.length * 6) {
        GameEngine.skillSlots++;
      }
      GameEngine.recalcStats();
      GameEngine.experience = rest > 0 ? rest : 0;
      return true;
    }
    return false;
  }

  /**
   * Maximum hp for non-player actors is (2 * level + 1) times a base: 150 for ordinary actors, 300
   * for flag 0x100, and 200 for actors following a flag 0x100 actor. attackDamage is the damage
   * this actor deals to the player. An ordinary actor at level 3 gets 1050 hp and attackDamage 51.
   */
  private void setLevel(int newLevel) {
    this.level = newLevel;
    // The player's maxima come from GameEngine.recalcStats; resetHp below still refills the
    // player's hp.
    if (this == playerRef) {
      GameEngine.recalcStats();
    } else if (this.followTarget != null && (this.followTarget.flags & 0x100) != 0) {
      this.maxHp = 200 * (newLevel * 2 + 1);
      this.maxMp = 1000;
      this.attackDamage = newLevel * 6;
    } else if ((this.flags & 0x100) != 0) {
      this.maxHp = 300 * (newLevel * 2 + 1);
      this.maxMp = 1000;
      this.attackDamage = newLevel * 4;
    } else {
      this.maxHp = 150 * (newLevel * 2 + 1);
      this.maxMp = 1000;
      this.attackDamage = newLevel * 17;
    }
    resetHp();
  }

  /**
   * attacker is the actor that landed the hit and target is the one being hit. Against a
   * non-player target, damage is the player's attack plus random(-attack / 10, attack / 10), so an
   * attack of 50 varies by up to 5. A 1% roll misses, and a critical roll in thousandths adds a
   * third (50 becomes 66). Against the player, the attacker's attackDamage is the damage, and
   * dodge is rolled in thousandths.
   */
  private static void applyDamage(Actor attacker, Actor target) {
    if (target != playerRef) {
      int damage = GameEngine.playerAttack
          + GameEngine.random(-GameEngine.playerAttack / 10, GameEngine.playerAttack / 10);
      boolean miss = GameEngine.random(0, 99) < 1;
      int critChance = GameEngine.baseCritical + GameEngine.bonusCritical + GameEngine.getEquipmentBonuses()[4];
      boolean critical = false;
      if (miss) {
        damage = 0;
        critical = false;
      } else if (GameEngine.random(0, 999) < critChance) {
        critical = true;
        damage += damage / 3;
      }
      Effect weapon;
      // The weapon bonus is added after the critical multiplier, so it is not raised by a third.
      if (!miss && (weapon = GameEngine.getWeaponEffect()) != null) {
        damage += weapon.getBonus();
      }
      if (!target.frozen) {
        target.subHp(damage);
      }
      // A number is shown even for a miss or a frozen target; paint draws 0 as the miss sprite.
      spawnDamageNumber(target, damage, critical);
      return;
    }
    int damage = attacker.attackDamage + GameEngine.random(-attacker.attackDamage / 10, attacker.attackDamage / 10);
    int dodgeChance = GameEngine.baseDodge + GameEngine.bonusDodge + GameEngine.getEquipmentBonuses()[5];
    boolean critical = GameEngine.random(0, 99) < 1;
    if (GameEngine.random(0, 999) < dodgeChance) {
      damage = 0;
      critical = false;
    } else if (critical) {
      damage += damage / 3;
    }
    // While GameEngine.entryPoint is 3 the player loses no hp, though the number still shows.
    if (!target.frozen && GameEngine.entryPoint != 3) {
      target.subHp(damage);
    }
    spawnDamageNumber(target, damage, critical);
  }

  /**
   * The horizontal bounds keep a 10-unit margin; beyondTop and beyondBottom test the bounds
   * exactly.
   */
  private static boolean beyondLeft(int x) {
    if (x < GameEngine.boundLeft + 10) {
      return true;
    }
    return false;
  }

  private static boolean beyondRight(int x) {
    if (x > GameEngine.boundRight - 10) {
      return true;
    }
    return false;
  }

  private static boolean beyondTop(int y) {
    if (y < GameEngine.boundTop) {
      return true;
    }
    return false;
  }

  private static boolean beyondBottom(int y) {
    if (y > GameEngine.boundBottom) {
      return true;
    }
    return false;
  }

  /**
   * Moves the actor one frame with bounds, solid-actor and terrain checks: the next position is
   * tested first, each axis is vetoed separately, and only then are velocities and positions
   * integrated. Altitude always moves by velZ + velY, so depth motion carries the drawn height
   * with it.
   */
  private void applyPhysics() {
    int nx = this.posX + this.velX + this.accelX;
    int ny = this.posY + this.velY + this.accelZ;
    boolean moveX = true;
    boolean moveY = true;
    // An actor within 10 units of either horizontal map edge is put back and stopped before
    // anything else.
    if (this.posX < 10) {
      this.posX = 10;
      this.accelX = 0;
      this.velX = 0;
    } else if (this.posX > GameEngine.mapWidth - 10) {
      this.posX = GameEngine.mapWidth - 10;
      this.accelX = 0;
      this.velX = 0;
    }
    int oldX = this.posX;
    int oldY = this.posY;
    // Only the player is held inside the horizontal bounds; any actor is stopped one unit inside
    // the top and bottom bounds.
    if (beyondLeft(nx) && this == playerRef) {
      this.posX = GameEngine.boundLeft + 10;
      moveX = false;
    } else if (beyondRight(nx) && this == playerRef) {
      this.posX = GameEngine.boundRight - 10;
      moveX = false;
    }
    if (beyondTop(ny)) {
      this.posY = GameEngine.boundTop + 1;
      this.velY = 0;
      moveY = false;
    } else if (beyondBottom(ny)) {
      this.posY = GameEngine.boundBottom - 1;
      this.velY = 0;
      moveY = false;
    }
    if ((this.template.typeFlags & 2) != 0) {
      // test the next position against the other solid actors
      this.posX = nx;
      this.posY = ny;
      for (int j = 0; j < GameEngine.activeCount; j++) {
        Actor other;
        // Other actors with spawnId -1 and this actor's own followTarget are skipped, as is every
        // test while this actor has bit 8, 16 or 4. A vertical mover against a solid loses its
        // vertical step; a purely horizontal mover loses its horizontal one.
        if ((other = GameEngine.activeActors[j]) != this && other.spawnId > -1 && this.followTarget != other
            && !hasFlag(8) && overlapsRect(getSolidBox(), other.getSolidBox()) && !hasFlag(16) && !hasFlag(4)) {
          if ((this.moveFlags & MOVE_UP) == 0 && (this.moveFlags & MOVE_DOWN) == 0) {
            if ((this.moveFlags & MOVE_LEFT) != 0 || (this.moveFlags & MOVE_RIGHT) != 0) {
              moveX = false;
            }
          } else {
            this.velY = 0;
            moveY = false;
          }
        }
      }
      // getSolidBox reads posX and posY, so the position is borrowed for the test and restored
      // here before integration.
      this.posX = oldX;
      this.posY = oldY;
    }
    int tileY = terrainAt(this.posX, ny);
    int tileX = terrainAt(nx, this.posY);
    // Terrain -1 blocks an axis only while there is motion on it; a blocked vertical axis also
    // clears velY and accelZ.
    if (tileY == -1 && (this.velY != 0 || this.accelZ != 0)) {
      this.accelZ = 0;
      this.velY = 0;
      moveY = false;
    }
    if (tileX == -1 && (this.velX != 0 || this.accelX != 0)) {
      moveX = false;
    }
    // accelX feeds velX only when x is free to move.
    if (moveX) {
      this.velX += this.accelX;
      this.posX += this.velX;
    }
    this.velZ += this.accelY;
    this.altitude += this.velZ + this.velY;
    if (moveY) {
      this.posY += this.velY;
    }
    if (this.altitude >= this.posY && this.velZ > 0) {
      this.altitude = this.posY;
    }
  }

  /**
   * Called when the actor enters play: clears the trigger and freeze state, picks the first script
   * owned by its spawnId, and per kind assigns the state and drop tables with the level from
   * spawnParams[0], or runs initPlayer for kinds 20 to 24.
   */
  public final void onSpawn() {
    this.playerInBox = false;
    this.frozen = false;
    this.scriptPos = 0;
    for (int j = 0; j < GameEngine.scriptOwners.length; j++) {
      if (GameEngine.scriptOwners[j] == this.spawnId) {
        this.scriptIndex = j;
        break;
      }
    }
    switch (this.kind) {
      case 2:
        return;
      case 3:
        return;
      case 5:
        this.stateTable = statesKind5;
        this.dropTable = dropsKind5;
        setLevel(this.spawnParams[0]);
        return;
      case 7:
        this.stateTable = statesKind7;
        this.dropTable = dropsKind7;
        setLevel(this.spawnParams[0]);
        return;
      case 8:
        this.stateTable = statesKind8;
        this.dropTable = dropsKind8;
        setLevel(this.spawnParams[0]);
        return;
      case 9:
        this.stateTable = statesKind9;
        this.dropTable = dropsKind9;
        setLevel(this.spawnParams[0]);
        return;
      case 10:
        this.stateTable = statesKind10;
        this.dropTable = dropsKind10;
        setLevel(this.spawnParams[0]);
        return;
      case 11:
        this.stateTable = statesKind11;
        this.dropTable = dropsKind11;
        setLevel(this.spawnParams[0]);
        return;
      case 12:
        this.stateTable = statesKind12;
        this.dropTable = dropsKind12;
        setLevel(this.spawnParams[0]);
        return;
      case 13:
        this.stateTable = statesKind13;
        this.dropTable = dropsKind13;
        setLevel(this.spawnParams[0]);
        return;
      case 14:
        this.stateTable = statesKind14;
        this.dropTable = dropsKind14;
        setLevel(this.spawnParams[0]);
        return;
      case 15:
        this.stateTable = statesKind15;
        this.dropTable = dropsKind15;
        setLevel(this.spawnParams[0]);
        return;
      case 16:
        this.stateTable = statesKind16;
        this.dropTable = dropsKind16;
        setLevel(this.spawnParams[0]);
        return;
      case 17:
        this.stateTable = statesKind17;
        this.dropTable = dropsKind17;
        setLevel(this.spawnParams[0]);
        return;
      case 18:
        this.stateTable = statesKind18;
        this.dropTable = dropsKind18;
        setLevel(this.spawnParams[0]);
        return;
      case 19:
        this.stateTable = statesKind19;
        this.dropTable = dropsKind19;
        setLevel(this.spawnParams[0]);
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
        initPlayer();
        return;
      case 43:
        return;
      case 53:
        return;
      case 61:
        this.stateTable = statesKind61;
        this.dropTable = dropsKind61;
        setLevel(this.spawnParams[0]);
        return;
      case 62:
        this.stateTable = statesKind62;
        this.dropTable = dropsKind62;
        setLevel(this.spawnParams[0]);
        return;
      case 66:
        this.stateTable = statesKind16;
        this.dropTable = dropsKind16;
        setLevel(this.spawnParams[0]);
        return;
      default:
        break;
    }
  }

  /**
   * Clears bits 4, 8, 16 and 64 so the actor is alive and updated, then does kind setup: hit
   * sparks pick their action, kind 38 moves to the player and kind 53 takes its owner's level.
   */
  public final void onInit() {
    setFlag(92, false);
    switch (this.kind) {
      case 2:
        setupHitEffect();
        return;
      case 3:
        return;
      case 17:
      case 18:
      case 19:
        return;
      case 38:
        this.posX = playerRef.posX;
        this.altitude = playerRef.altitude;
        this.posY = this.altitude;
        break;
      case 43:
        return;
      case 53:
        setLevel(this.followTarget.level);
        return;
      default:
        break;
    }
  }

  /**
   * One frame of the actor. Nothing runs after game over or once bit 64 is set; in a cutscene only
   * kind 1 keeps updating and others just animate. Otherwise the order is scripted walk,
   * animation, script, queued state, per-kind update, then stepCount++.
   */
  public final void tick() {
    if (GameEngine.gameOver || hasFlag(64)) {
      return;
    }
    if (GameEngine.cutsceneActive && this.kind != 1) {
      updateAnimation();
      return;
    }
    if (this.scriptedWalk) {
      // scripted walk toward (destX, destY)
      int dx = Math.abs(this.destX - this.posX);
      int dy = Math.abs(this.destY - this.posY);
      if (dx <= 0 && dy <= 0) {
        this.scriptedWalk = false;
        setState((byte) 0);
        if (this.notifyActorId != -1) {
          GameEngine.actors[this.notifyActorId].finishScript();
          this.notifyActorId = -1;
        }
      } else {
        // timer 0 marks the first frame of the walk: the walk action starts and the actor faces
        // its target.
        if (this.timer == 0) {
          changeAction(this.walkAction, true);
          this.moveFlags = this.destX - this.posX < 0 ? MOVE_LEFT : MOVE_RIGHT;
          setFlag(1, this.moveFlags == MOVE_LEFT);
          this.timer = 1;
        }
        // Each frame the actor covers 1/steps of the remaining distance; 100 units at walkSpeed 5
        // gives 20 steps, 5 units per frame while the division stays exact.
        int steps = 0;
        try {
          steps = MathUtil.hypot(dx, dy) / this.walkSpeed;
        } catch (Exception ignored) {
          // walkSpeed may be zero
        }
        if (steps > 0) {
          this.posX += (this.destX - this.posX) / steps;
          this.posY += (this.destY - this.posY) / steps;
          this.altitude = this.posY;
        }
      }
      // Velocity is cleared so physics does not add to the scripted movement.
      this.velX = 0;
      this.velY = 0;
      // Held or frozen walkers still run their script and animation but skip the rest of tick.
      if (hasFlag(8) || this.frozen) {
        runScript();
        this.stepCount++;
        updateAnimation();
        return;
      }
    }
    // Actors with bit 8 animate but do nothing else.
    updateAnimation();
    if (hasFlag(8)) {
      return;
    }
    // The script runs before the queued state is applied, so states queued by script commands take
    // effect this frame; applyNextState resets stepCount before the per-kind update, which is why
    // stepCount == 0 tests fire once per state.
    runScript();
    applyNextState();
    switch (this.kind) {
      case -1:
        updateSpawnBurst();
        break;
      case 2:
        updateHitEffect();
        break;
      case 3:
        updateDamageNumber();
        break;
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 61:
      case 62:
      case 66:
        updateEnemy();
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
        updateState();
        break;
      case 31:
        updateBeam();
        break;
      case 32:
      case 33:
      case 34:
      case 39:
        updateProjectile();
        break;
      case 35:
        updateMarker();
        break;
      case 36:
        // Kind 36 removes itself when it has no owner and its animation is done.
        if (this.followTarget == null && this.actionDone) {
          finishAction();
        }
        break;
      case 37:
        updateDone();
        break;
      case 38:
        if (this.actionDone) {
          setFlag(80, true);
        }
        break;
      case 43:
        updateDrop();
        break;
      case 52:
        // Kind 52 ends with its animation or as soon as its owner is in a hit state, so an
        // interrupted attack loses its effect.
        if (!this.actionDone && !this.followTarget.inHitState()) {
          break;
        }
        finishAction();
        break;
      case 53:
        // Kind 53 also ends when its owner is hit; otherwise it plays actions 0, 1 and 2 in turn.
        if (this.followTarget.inHitState()) {
          finishAction();
          break;
        }
        if (getAction() == 0) {
          if (this.actionDone) {
            changeAction(1, true);
          }
          break;
        }
        if (getAction() == 1) {
          if (this.actionDone) {
            changeAction(2, true);
            this.stepCount = 0;
          }
          break;
        }
        if (getAction() == 2 && this.actionDone) {
          finishAction();
        }
        break;
      case 54:
        updateFallingStrike();
        break;
      case 55:
        if (this.actionDone) {
          finishAction();
        }
        break;
      case 56:
        // Kind 56 moves only along x by velX, ignoring physics; action 1 ends at an animation end
        // once 10 frames have passed or it is more than 10 units outside the view.
        this.posX += this.velX;
        if (this.actionDone) {
          if (getAction() == 0) {
            changeAction(1, true);
            this.stepCount = 0;
          } else if (getAction() == 1 && (this.stepCount >= 10 || this.posX < GameEngine.getCameraX() - 10
              || this.posX > GameEngine.getCameraX() + GameEngine.getViewWidth() + 10)) {
            changeAction(2, true);
          }
          if (getAction() == 2 && this.actionDone) {
            finishAction();
          }
        }
        break;
      case 58:
      case 69:
        updatePulse();
        break;
      case 59:
        updateBlink();
        break;
      case 63:
      case 64:
        updateSpark();
        break;
      case 65:
        updateLink();
        break;
      case 67:
        updateFall();
        break;
      case 68:
        updateMinion();
        break;
      default:
        break;
    }
    this.stepCount++;
  }

  /**
   * Hit states are knock-up 3, launch 5 and flinches 15 and 16.
   */
  private boolean inHitState() {
    if (this.curState != 15 && this.curState != 16 && this.curState != 3 && this.curState != 5) {
      return false;
    }
    return true;
  }

  /**
   * A negative index (no owned script) is ignored; starting resets the position and clears any
   * wait.
   */
  private void startScript(int index) {
    if (index < 0) {
      return;
    }
    this.scriptRunning = true;
    this.scriptIndex = index;
    this.scriptPos = 0;
    this.scriptWaiting = false;
  }

  /**
   * Called when an awaited command completes: moves to the next command without running it, and
   * runScript runs it next frame. Commands sit at positions 0 to length - 2, so reaching length -
   * 1 ends the script through popScript.
   */
  public final void finishScript() {
    this.scriptWaiting = false;
    this.scriptPos++;
    if (this.scriptPos < GameEngine.scripts[this.scriptIndex].length - 1) {
      return;
    }
    popScript();
  }

  /**
   * Returns to the caller's frame from command 10 if there is one, resuming at the stored position
   * on the next run; otherwise stops the script and sets scriptWaiting so no command runs until
   * startScript clears it.
   */
  private void popScript() {
    if (!this.scriptStack.empty()) {
      int[] frame = (int[]) this.scriptStack.pop();
      startScript(frame[0]);
      this.scriptPos = frame[1];
      return;
    }
    this.scriptRunning = false;
    this.scriptWaiting = true;
  }

  /**
   * Starts scripts and runs the current command. Kind 0 actors restart their script whenever it is
   * not running and they lack bit 8; others start it when the player steps into the trigger box
   * and not again until the player has left. Nothing runs during a canvas transition.
   */
  private void runScript() {
    if (!this.scriptRunning) {
      if (this.kind == 0) {
        if (!hasFlag(8) && !this.scriptRunning) {
          startScript(this.scriptIndex);
        }
      } else if (inRect(playerRef.posX, playerRef.posY, getTriggerBox()) && !this.playerInBox) {
        this.playerInBox = true;
        startScript(this.scriptIndex);
      } else if (this.playerInBox && !inRect(playerRef.posX, playerRef.posY, getTriggerBox())) {
        this.playerInBox = false;
      }
    }
    if (!this.scriptRunning) {
      return;
    }
    if (GameEngine.getCanvas().transitioning) {
      return;
    }
    execCommand(GameEngine.scripts[this.scriptIndex][this.scriptPos]);
  }

  /**
   * Runs one script command, command[0] being the opcode. Instant commands call advanceScript,
   * which runs the next one at once; commands that open a screen set scriptWaiting and return,
   * pausing until finishScript or advanceScript is called; wait-type commands return without
   * advancing and repeat next frame.
   */
  private void execCommand(short[] command) {
    if (this.scriptWaiting) {
      return;
    }
    switch (command[0]) {
      case -1:
        advanceScript();
        return;
      // Waits command[1] frames: with 3, the calls see counts 0, 1 and 2 and wait, and the fourth
      // call advances and resets the counter.
      case 0:
        if (this.loopCount++ >= command[1]) {
          this.loopCount = 0;
          advanceScript();
          return;
        }
        break;
      // With command[2] of 1 the script waits until key bit command[1] is pressed; otherwise it
      // presses that key itself and moves on.
      case 1:
        if (command[2] == 1) {
          if (GameEngine.isKeyPressed(1 << command[1])) {
            advanceScript();
            return;
          }
          break;
        }
        GameEngine.pressKey(1 << command[1]);
        advanceScript();
        return;
      // scriptVars[command[1]] becomes op applied to itself and an operand: command[3] of 0 takes
      // the literal command[4], 1 the variable command[5].
      case 2: {
        short var = command[1];
        short op = command[2];
        switch (command[3]) {
          case 0:
            GameEngine.scriptVars[var] = applyOp(GameEngine.scriptVars[var], op, command[4]);
            break;
          case 1:
            GameEngine.scriptVars[var] = applyOp(GameEngine.scriptVars[var], op, GameEngine.scriptVars[command[5]]);
            break;
          default:
            break;
        }
        advanceScript();
        return;
      }
      // On a false test the position is set to the command's last element and then advanced by
      // one, so a stored 9 continues at command 10; jumps 4, 7 and 8 follow the same rule with
      // command[1].
      case 3: {
        boolean result = false;
        short var = command[1];
        short op = command[2];
        switch (command[3]) {
          case 0:
            result = test(GameEngine.scriptVars[var], op, command[4]);
            break;
          case 1:
            result = test(GameEngine.scriptVars[var], op, GameEngine.scriptVars[command[5]]);
            break;
          default:
            break;
        }
        if (result) {
          advanceScript();
          return;
        }
        this.scriptPos = command[command.length - 1];
        advanceScript();
        return;
      }
      case 4:
        this.scriptPos = command[1];
        advanceScript();
        return;
      case 5:
        advanceScript();
        return;
      case 6:
        advanceScript();
        return;
      case 7:
        this.scriptPos = command[1];
        advanceScript();
        return;
      case 8:
        this.scriptPos = command[1];
        advanceScript();
        return;
      // Returns from a call made by command 10.
      case 9:
        popScript();
        return;
      // Call: finds the script owned by command[1], pushes the return point (the next command) and
      // starts that script from 0.
      case 10:
        for (int j = 0; j < GameEngine.scriptOwners.length; j++) {
          if (GameEngine.scriptOwners[j] == command[1]) {
            this.scriptStack.push(new int[] {this.scriptIndex, this.scriptPos + 1});
            this.scriptIndex = j;
            break;
          }
        }
        if (this.scriptIndex >= 0) {
          startScript(this.scriptIndex);
          return;
        }
        break;
      // Dialog: a command[1] of -1 passes a null first text, and command[4] of 1 is passed as
      // true; the script waits.
      case 11:
        GameEngine.showDialog(GameEngine.getCanvas(), command[1] == -1 ? null : GameEngine.texts[command[1]],
            GameEngine.texts[command[2]], command[3], command[4] == 1, this, null);
        this.scriptWaiting = true;
        return;
      case 12:
        this.scriptWaiting = true;
        GameEngine.openStore(GameEngine.getCanvas(), this, null);
        return;
      case 13:
        this.scriptWaiting = true;
        GameEngine.showPrompt(GameEngine.getCanvas(), "提示", "确认吗?", command[1], 0, false, this, null);
        return;
      case 14:
        this.scriptWaiting = true;
        GameEngine.getCanvas().menu.open(1, this);
        return;
      // Choice: options are the texts for command[1] to command[length - 2], skipping -1, and
      // command[7] is passed along.
      case 15: {
        this.scriptWaiting = true;
        ActorPool lines = new ActorPool();
        for (int j = 1; j < command.length - 1; j++) {
          if (command[j] != -1) {
            lines.add(GameEngine.texts[command[j]]);
          }
        }
        String[] options = new String[lines.size];
        lines.copyInto(options);
        GameEngine.showChoice(GameEngine.getCanvas(), options, command[7], this);
        return;
      }
      // Trade: labels come from command[4] to command[13] in place, so a -1 leaves a null in that
      // slot.
      case 17: {
        this.scriptWaiting = true;
        String[] labels = new String[10];
        int slot = 0;
        int idx = 4;
        while (idx <= 13) {
          if (command[idx] != -1) {
            labels[slot] = GameEngine.texts[command[idx]];
          }
          idx++;
          slot++;
        }
        GameEngine.showTrade(GameEngine.getCanvas(), command[1], this, null, command[2], GameEngine.texts[command[3]],
            labels, command[14] == 1);
        return;
      }
      case 18: {
        Quest quest = GameEngine.quests[command[1]];
        short reward = command[2];
        GameEngine.acceptQuest(quest);
        GameEngine.showQuest(GameEngine.getCanvas(), "接受任务", quest, 2, -1, null, null, reward, this, null);
        this.scriptWaiting = true;
        return;
      }
      case 19: {
        Quest quest;
        (quest = GameEngine.quests[command[1]]).completed = true;
        quest.finished = true;
        GameEngine.completeQuest(quest);
        GameEngine.showQuest(GameEngine.getCanvas(), "任务完成", quest, 2, -1, null, null, 0, this, null);
        this.scriptWaiting = true;
        return;
      }
      // List: the 40 values command[3] to command[42] are passed through.
      case 20: {
        this.scriptWaiting = true;
        short[] values = new short[40];
        for (int j = 0; j < values.length; j++) {
          values[j] = command[j + 3];
        }
        GameEngine.showList(GameEngine.getCanvas(), command[1] == 0, command[2], values, this, null);
        return;
      }
      case 21:
        GameEngine.getCanvas().setScreen(MainCanvas.ENDING, 7, null);
        advanceScript();
        return;
      case 22:
        GameEngine.playMusic(command[1]);
        advanceScript();
        return;
      case 23:
        this.scriptWaiting = true;
        GameEngine.openSaveMenu(GameEngine.getCanvas(), this, null);
        return;
      // Story: a portrait actor of kind command[1] is built unless it is -1, and the pages are the
      // texts for command[2] to command[9] with an empty page before and after.
      case 24: {
        this.scriptWaiting = true;
        Actor portrait;
        if (command[1] != -1) {
          portrait = new Actor().spawn(-1, command[1], 0);
        } else {
          portrait = null;
        }
        ActorPool lines;
        (lines = new ActorPool()).add("");
        for (int j = 2; j <= 9; j++) {
          if (command[j] != -1) {
            lines.add(GameEngine.texts[command[j]]);
          }
        }
        lines.add("");
        String[] pages = new String[lines.size];
        lines.copyInto(pages);
        GameEngine.showStory(GameEngine.getCanvas(), pages, portrait, command[14], command[13] == 1, this, null);
        return;
      }
      case 25:
        this.scriptWaiting = true;
        GameEngine.showBanner(GameEngine.getCanvas(), GameEngine.texts[command[1]], command[2], command[3], this, null);
        return;
      case 26:
        if (GameEngine.getCanvas().getActiveDialog() != null) {
          GameEngine.getCanvas().getActiveDialog().close();
        }
        advanceScript();
        return;
      // Looks up quest command[1]; scriptVars[command[2]] gets its id or -1. With command[3] of 1
      // a quest screen opens and the script waits.
      case 27: {
        GameEngine.scriptVars[command[2]] = -1;
        Quest quest;
        if ((quest = GameEngine.findQuest(command[1])) != null) {
          this.scriptWaiting = true;
          GameEngine.scriptVars[command[2]] = (short) quest.id;
          if (command[3] == 1) {
            String[] labels = new String[10];
            int slot = 0;
            int idx = 6;
            while (idx <= 15) {
              if (command[idx] != -1) {
                labels[slot] = GameEngine.texts[command[idx]];
              }
              idx++;
              slot++;
            }
            GameEngine.showQuest(GameEngine.getCanvas(), "任务完成", quest, 1, command[4], GameEngine.texts[command[5]],
                labels, command[1], this, null);
            return;
          }
          advanceScript();
          return;
        }
        advanceScript();
        return;
      }
      case 28: {
        GameEngine.scriptVars[command[2]] = -1;
        Quest quest;
        if ((quest = GameEngine.quests[command[1]]).finished) {
          GameEngine.scriptVars[command[2]] = (short) quest.id;
        }
        advanceScript();
        return;
      }
      case 29: {
        GameEngine.scriptVars[command[1]] = -1;
        Quest quest;
        if ((quest = GameEngine.getActiveQuest()) != null) {
          GameEngine.scriptVars[command[1]] = (short) quest.id;
        }
        advanceScript();
        return;
      }
      // The quest id comes from variable command[1], or from variable command[2] when the first is
      // -1; completed becomes variable command[3] == 1. Command 31 sets visible the same way.
      case 30: {
        short questId;
        if ((questId = GameEngine.scriptVars[command[1]]) == -1) {
          questId = GameEngine.scriptVars[command[2]];
        }
        GameEngine.quests[questId].completed = GameEngine.scriptVars[command[3]] == 1;
        advanceScript();
        return;
      }
      case 31: {
        short questId;
        if ((questId = GameEngine.scriptVars[command[1]]) == -1) {
          questId = GameEngine.scriptVars[command[2]];
        }
        GameEngine.quests[questId].visible = GameEngine.scriptVars[command[3]] == 1;
        advanceScript();
        return;
      }
      // Hold: a non-hostile non-player actor gets bit 8; the player or a hostile actor is frozen
      // and also gets bit 8 when command[2] is 1. Either way it is put on the ground and queued to
      // idle.
      case 32: {
        Actor target;
        if ((target = GameEngine.actors[command[1]]) != playerRef && (target.template.typeFlags & 4) == 0) {
          target.setFlag(8, true);
        } else {
          if (command[2] == 1) {
            target.setFlag(8, true);
          }
          target.frozen = true;
        }
        target.altitude = target.posY;
        target.setState((byte) 0);
        advanceScript();
        return;
      }
      case 33: {
        Actor target;
        if ((target = GameEngine.actors[command[1]]) != playerRef && (target.template.typeFlags & 4) == 0) {
          target.flags &= ~8;
        } else {
          target.frozen = false;
          target.setFlag(8, false);
        }
        advanceScript();
        return;
      }
      case 34:
        GameEngine.actors[command[1]].setAction(command[2], true, true);
        advanceScript();
        return;
      case 35: {
        Actor target;
        (target = GameEngine.actors[command[1]]).posX = command[2];
        target.altitude = command[3];
        target.posY = target.altitude;
        advanceScript();
        return;
      }
      case 36:
        GameEngine.actors[command[1]].setFlag(1 << command[2], command[3] == 1);
        advanceScript();
        return;
      // Spawns kind command[2] at the given point, following actor command[1] unless it is -1, and
      // revives it with reinit.
      case 37: {
        Actor spawned = GameEngine.spawnActor(command[2], 0, true, null);
        if (command[1] != -1) {
          spawned.followTarget = GameEngine.actors[command[1]];
        }
        spawned.posX = command[3];
        spawned.altitude = command[4];
        spawned.posY = spawned.altitude;
        spawned.reinit();
        advanceScript();
        return;
      }
      // Stores actorCount - 1 in variable 1; command 68 reads variable 1 as an index into its own
      // command array.
      case 38:
        GameEngine.scriptVars[1] = (short) (GameEngine.actorCount - 1);
        advanceScript();
        return;
      case 39:
        GameEngine.scriptVars[command[3]] = 0;
        if (GameEngine.actors[command[1]].hasFlag(1 << command[2])) {
          GameEngine.scriptVars[command[3]] = 1;
        }
        advanceScript();
        return;
      // Scripted walk of actor command[1] to (command[4], command[5]) with action command[2] and
      // speed command[3]; with command[6] of 1 this script waits and the walker calls finishScript
      // on it when it arrives.
      case 40: {
        Actor mover;
        (mover = GameEngine.actors[command[1]]).destX = command[4];
        mover.destY = command[5];
        mover.scriptedWalk = true;
        mover.walkSpeed = (byte) command[3];
        mover.walkAction = (byte) command[2];
        mover.timer = 0;
        if (command[6] == 1) {
          this.scriptWaiting = true;
          mover.notifyActorId = this.spawnId;
          return;
        }
        advanceScript();
        return;
      }
      case 41: {
        Actor target;
        (target = GameEngine.actors[command[1]]).reinit();
        target.setFlag(8, command[2] != 1);
        advanceScript();
        return;
      }
      // Starts a cutscene around actor command[1] with the camera on actor command[2]; the script
      // waits.
      case 42:
        this.scriptWaiting = true;
        GameEngine.actors[command[1]].enterCombat(this, GameEngine.actors[command[2]]);
        return;
      case 43:
        GameEngine.setMapFlag(command[1], command[2]);
        advanceScript();
        return;
      case 44:
        GameEngine.startScene();
        advanceScript();
        return;
      // Ends the scene without advancing, so the command runs again each frame until the position
      // changes.
      case 45:
        GameEngine.endScene();
        return;
      case 46:
        this.scriptWaiting = true;
        GameEngine.openStorage(this);
        return;
      case 47:
        this.scriptWaiting = true;
        GameEngine.openSmith(this);
        return;
      case 48:
        GameEngine.hudHidden = true;
        advanceScript();
        return;
      case 49:
        GameEngine.hudHidden = false;
        advanceScript();
        return;
      case 50:
        enterMap(command[3], command[4], command[5], command[6], command[7] == 1);
        advanceScript();
        return;
      case 51:
        GameEngine.getCanvas().refresh(true, false);
        advanceScript();
        return;
      // command[2] of 0 passes true to both scroll calls and any other value false; an empty actor
      // slot falls back to the player.
      case 52:
        if (command[2] == 0) {
          GameEngine.cameraTarget = GameEngine.actors[command[1]];
          if (GameEngine.cameraTarget == null) {
            GameEngine.cameraTarget = playerRef;
          }
          GameEngine.scrollCameraX(GameEngine.cameraTarget.posX, 0, 0, true);
          GameEngine.scrollCameraY(GameEngine.cameraTarget.posY, 0, 0, true);
          GameEngine.updateCamera();
          advanceScript();
          return;
        }
        GameEngine.cameraTarget = GameEngine.actors[command[1]];
        if (GameEngine.cameraTarget == null) {
          GameEngine.cameraTarget = playerRef;
        }
        GameEngine.scrollCameraX(GameEngine.cameraTarget.posX, 0, 0, false);
        GameEngine.scrollCameraY(GameEngine.cameraTarget.posY, 0, 0, false);
        GameEngine.updateCamera();
        advanceScript();
        return;
      case 53: {
        // result is 1 when every listed actor is dead
        int dead = 0;
        int counted = 0;
        GameEngine.scriptVars[command[command.length - 1]] = 0;
        for (int j = 1; j <= command.length - 2; j++) {
          Actor target;
          if (command[j] != -1 && (target = GameEngine.actors[command[j]]) != null) {
            counted++;
            if (target.hasFlag(4)) {
              dead++;
            }
          }
        }
        // With no listed actors, counted and dead are both 0, so the result is 1.
        if (counted == dead) {
          GameEngine.scriptVars[command[command.length - 1]] = 1;
        }
        advanceScript();
        return;
      }
      case 54: {
        // result is 1 when no hostile actor is left alive
        GameEngine.scriptVars[command[command.length - 1]] = 0;
        boolean allDead = true;
        // The scan includes index actorCount itself; slots without an actor or template are
        // skipped.
        for (int j = 0; j <= GameEngine.actorCount; j++) {
          Actor target;
          if ((target = GameEngine.actors[j]) != null && target.template != null
              && (target.template.typeFlags & 4) != 0 && target.hp > 0 && !target.hasFlag(4)) {
            allDead = false;
            break;
          }
        }
        if (allDead) {
          GameEngine.scriptVars[command[command.length - 1]] = 1;
        }
        advanceScript();
        return;
      }
      case 55:
        GameEngine.setLetterbox(command[1] == 1);
        advanceScript();
        return;
      case 56:
        GameEngine.beginSequence();
        advanceScript();
        return;
      case 57:
        GameEngine.endSequence();
        advanceScript();
        return;
      case 58:
        GameEngine.setWeather(command[1] == 1, command[2] == 1);
        advanceScript();
        return;
      case 60:
        GameEngine.scriptVars[command[command.length - 1]] =
            (short) (GameEngine.switchX == GameEngine.goalX && GameEngine.switchY == GameEngine.goalY ? 1 : 0);
        advanceScript();
        return;
      case 61:
        GameEngine.switchY = command[1];
        GameEngine.switchX = command[2];
        advanceScript();
        return;
      case 62: {
        short itemId;
        boolean added = GameEngine.addItem(itemId = command[1], command[2], false);
        if (command[3] == 1) {
          this.scriptWaiting = true;
          GameEngine.showPrompt(GameEngine.getCanvas(), added ? "得到" : "过多",
              new StringBuffer().append(GameEngine.items[itemId].name).append(" ").append(command[2]).toString(), -1, 1,
              false, this, null);
          return;
        }
        advanceScript();
        return;
      }
      case 63: {
        short itemId;
        GameEngine.removeItem(itemId = command[1], command[2]);
        if (command[3] == 1) {
          this.scriptWaiting = true;
          GameEngine.showPrompt(GameEngine.getCanvas(), "失去", GameEngine.items[itemId].name, -1, 1, false, this, null);
          return;
        }
        advanceScript();
        return;
      }
      case 64: {
        short skillId = command[2];
        boolean enabled = command[1] == 1;
        GameEngine.learnSkill(skillId, command[3], enabled);
        advanceScript();
        return;
      }
      case 65:
        GameEngine.shakeScreen(command[1], command[2]);
        advanceScript();
        return;
      case 66:
        playerRef.queueState((byte) command[1], command[2] == 1);
        advanceScript();
        return;
      case 67:
        GameEngine.actors[command[1]].queueState((byte) command[2], command[3] == 1);
        advanceScript();
        return;
      // The target actor's index is the element of this command at the position held in variable
      // 1.
      case 68:
        GameEngine.actors[command[GameEngine.scriptVars[1]]].queueState((byte) command[2], command[3] == 1);
        advanceScript();
        return;
      case 69:
        GameEngine.equip(2048, GameEngine.skills[command[1]]);
        advanceScript();
        break;
      default:
        break;
    }
  }

  /**
   * Moves to the next command and runs it at once, so a run of instant commands completes within
   * one frame, stopping at a command that waits or at the end of the script.
   */
  public final void advanceScript() {
    this.scriptWaiting = false;
    this.scriptPos++;
    if (this.scriptPos < GameEngine.scripts[this.scriptIndex].length - 1) {
      execCommand(GameEngine.scripts[this.scriptIndex][this.scriptPos]);
      return;
    }
    popScript();
  }

  /**
   * Comparison codes: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=; any other code is false, which makes
   * command 3 take its jump.
   */
  private static boolean test(int a, int op, int c) {
    switch (op) {
      case 0:
        if (a < c) {
          return true;
        }
        return false;
      case 1:
        if (a <= c) {
          return true;
        }
        return false;
      case 2:
        if (a > c) {
          return true;
        }
        return false;
      case 3:
        if (a >= c) {
          return true;
        }
        return false;
      case 4:
        if (a == c) {
          return true;
        }
        return false;
      case 5:
        if (a != c) {
          return true;
        }
        return false;
      default:
        return false;
    }
  }

  /**
   * Operation codes: 0 assign, 1 and 6 add, 2 subtract, 3 multiply, 4 divide, 5 remainder, 7
   * absolute value of c, 8 to 10 and, or, xor, 11 bitwise not of c, 12 and 13 shifts; unknown
   * codes keep a.
   */
  private static short applyOp(int a, int op, int c) {
    int result = a;
    switch (op) {
      case 0:
        result = c;
        break;
      case 1:
        result = a + c;
        break;
      case 2:
        result = a - c;
        break;
      case 3:
        result = a * c;
        break;
      case 4:
        result = a / c;
        break;
      case 5:
        result = a % c;
        break;
      case 6:
        result = a + c;
        break;
      case 7:
        result = Math.abs(c);
        break;
      case 8:
        result = a & c;
        break;
      case 9:
        result = a | c;
        break;
      case 10:
        result = a ^ c;
        break;
      case 11:
        result = ~c;
        break;
      case 12:
        result = a << c;
        break;
      case 13:
        result = a >> c;
        break;
      default:
        break;
    }
    // Results above 32767 throw; results below -32768 are not checked and wrap when narrowed to
    // short, and a zero divisor in codes 4 and 5 throws ArithmeticException.
    if (result > 32767) {
      throw new NumberFormatException("script");
    }
    return (short) result;
  }

  /**
   * Draws the actor unless bit 16 or 64 is set or its template has typeFlags bit 1; screen x comes
   * from posX and screen y from altitude, both relative to the camera.
   */
  public final void paint(Graphics g) {
    if (!hasFlag(80) && (this.template.typeFlags & 1) == 0) {
      int drawX = this.posX - GameEngine.getCameraX() + GameEngine.viewOffsetX;
      int drawY = this.altitude - GameEngine.getCameraY() + GameEngine.viewOffsetY;
      switch (this.kind) {
        // Kind 3 draws hp as digits cut from image frames[0] in ten equal cells; 0 draws frame 4
        // instead, and a critical adds frame 3, both 60 units to the left.
        case 3:
          // floating damage number
          if (this.hp == 0) {
            drawSprite(g, drawX - 60, drawY, 4, false, false);
            return;
          }
          if (this.wasHit) {
            drawSprite(g, drawX - 60, drawY, 3, false, false);
          }
          GameEngine.drawNumber(g, GameEngine.images[this.frames[0]], String.valueOf(this.hp), "0123456789", drawX, drawY,
              GameEngine.images[this.frames[0]].getWidth() / 10, GameEngine.images[this.frames[0]].getHeight(), 17, 1, 0);
          return;
        default:
          // An actor above its ground depth gets a flat shadow drawn at posY in a fixed colour.
          if (this.altitude != this.posY) {
            // shadow under an airborne actor
            g.setColor(4736858);
            g.fillRoundRect(drawX - 12, this.posY - GameEngine.getCameraY() + GameEngine.viewOffsetY - 5, 24, 5, 8, 8);
          }
          paint(g, drawX, drawY, hasFlag(1), false);
          break;
      }
    }
  }

  /**
   * Spawns a kind 59 effect at the owner, facing and moving its way at the owner's level;
   * updateBlink drives it.
   */
  private static void spawnOrbit(Actor owner) {
    Actor effect;
    (effect = GameEngine.spawnActor(59, 0, false, owner)).moveFlags = owner.hasFlag(1) ? MOVE_LEFT : MOVE_RIGHT;
    effect.setFlag(1, owner.hasFlag(1));
    effect.copyFrom(owner);
    effect.onInit();
    effect.changeAction(0, true);
    effect.setLevel(owner.level);
    effect.curState = 0;
  }

  /**
   * Kind 59: pool cleared every 6 frames so it can hit the same target again; phases 0, 1, 2, then
   * removal, with phase 1 ending at its animation end or 10 units outside the view. It moves by
   * velX without physics.
   */
  private void updateBlink() {
    if (this.stepCount % 6 == 0) {
      this.pool.clear();
    }
    if (this.curState == 0) {
      if (this.actionDone) {
        changeAction(1, true);
        this.curState = 1;
        this.stepCount = 0;
      }
    } else if (this.curState == 1) {
      if (this.actionDone || this.posX < GameEngine.getCameraX() - 10
          || this.posX > GameEngine.getCameraX() + GameEngine.getViewWidth() + 10) {
        changeAction(2, true);
        this.curState = 2;
        this.stepCount = 0;
      }
    } else if (this.curState == 2 && this.actionDone) {
      finishAction();
    }
    this.posX += this.velX;
  }

  /**
   * Six kind 63 sparks on an 80 by 40 ellipse around the owner, plus a kind 64 core with posY one
   * unit smaller.
   */
  private static void spawnVortex(Actor owner) {
    spawnCircle(owner, 63, 0, 6, owner.posX, owner.posY, false, 80, 40);
    Actor core = GameEngine.spawnActor(64, 0, true, owner);
    core.posY--;
    GameEngine.effectsPending = true;
  }

  /**
   * Kinds 63 and 64: phase 0, then phase 1 for 30 frames, then phase 2 until removal. Kind 63
   * circles its home point during phase 1 at 20 degrees per frame, a full turn every 18 frames.
   */
  private void updateSpark() {
    if (getAction() == 0) {
      if (this.actionDone) {
        changeAction(1, true);
        this.stepCount = 0;
      }
    } else if (getAction() == 1) {
      if (this.stepCount >= 30) {
        changeAction(2, true);
        GameEngine.effectsPending = true;
      } else if (this.kind == 63) {
        // circle around the home point
        int angle = MathUtil.degToRad(MathUtil.toFixed(this.timer % 360));
        this.posX = this.homeX + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(80), MathUtil.cos(angle)));
        this.posY = this.homeZ - MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(40), MathUtil.sin(angle)));
        this.altitude = this.posY - 2;
        this.timer += 20;
        // The pool is emptied every 8 frames only when it holds a hit, allowing another hit on the
        // same target.
        if (this.stepCount % 8 == 0 && this.pool.size > 0) {
          this.pool.clear();
          GameEngine.effectsPending = true;
        }
      }
    }
    if (getAction() == 2 && this.actionDone) {
      finishAction();
    }
  }

  private static void spawnWisp(Actor owner) {
    spawnEffect(owner, 58);
    GameEngine.effectsPending = true;
  }

  private static void spawnSmoke(Actor owner) {
    spawnEffect(owner, 69);
  }

  /**
   * Spawns effect kind id at the owner at the owner's level with multiHit set; moveFlags follows
   * the owner's facing, but flag 1 is cleared at the end, so it is always drawn unmirrored.
   */
  private static void spawnEffect(Actor owner, int id) {
    Actor effect;
    (effect = GameEngine.spawnActor(id, 0, false, owner)).moveFlags = owner.hasFlag(1) ? MOVE_LEFT : MOVE_RIGHT;
    effect.setFlag(1, owner.hasFlag(1));
    effect.copyFrom(owner);
    effect.posY--;
    effect.onInit();
    effect.changeAction(0, true);
    effect.setLevel(owner.level);
    effect.curState = 0;
    effect.multiHit = true;
    effect.setFlag(1, false);
  }

  /**
   * Kinds 58 and 69: phase 0 until its animation ends (then a strength-10 shake), phase 1 for 10
   * frames, phase 2 until removal; the pool is emptied every 8 frames once it holds a hit.
   */
  private void updatePulse() {
    if (this.stepCount % 8 == 0 && this.pool.size > 0) {
      this.pool.clear();
      GameEngine.effectsPending = true;
    }
    if (this.curState == 0) {
      if (this.actionDone) {
        changeAction(1, true);
        this.curState = 1;
        this.stepCount = 0;
        GameEngine.shakeScreen(10, GameEngine.shakeDefault);
        GameEngine.effectsPending = true;
        return;
      }
    } else if (this.curState == 1) {
      if (this.stepCount == 10) {
        changeAction(2, true);
        this.curState = 2;
        this.stepCount = 0;
        GameEngine.effectsPending = true;
        return;
      }
    } else if (this.curState == 2 && this.actionDone) {
      finishAction();
    }
  }

  /**
   * Spawns a kind 65 link on the target's position, 2 higher and with posY one unit smaller, at
   * the owner's level.
   */
  private static void spawnLink(Actor owner, Actor target) {
    Actor link;
    (link = GameEngine.spawnActor(65, 0, false, owner)).moveFlags = owner.hasFlag(1) ? MOVE_LEFT : MOVE_RIGHT;
    link.setFlag(1, owner.hasFlag(1));
    link.copyFrom(target);
    link.onInit();
    link.altitude -= 2;
    link.posY--;
    link.setLevel(owner.level);
    link.curState = 0;
  }

  /**
   * Kind 65: pool cleared every 4 frames; action 1 runs until stepCount passes 20, then action 2
   * until removal.
   */
  private void updateLink() {
    if (this.stepCount % 4 == 0) {
      this.pool.clear();
    }
    if (getAction() == 0) {
      if (this.actionDone) {
        changeAction(1, true);
        return;
      }
    } else if (getAction() == 1) {
      if (this.stepCount > 20) {
        changeAction(2, true);
        this.stepCount = 0;
        return;
      }
    } else if (this.actionDone) {
      finishAction();
    }
  }

  /**
   * Places count actors of kind evenly on an ellipse of radii radiusX and radiusY; with unique,
   * nothing spawns if an active actor already has that kind and action. Each member stores the
   * centre in homeX and homeZ, its start angle in timer and its radii in velX and velZ, which
   * updateBeam reads back.
   */
  private static void spawnCircle(Actor owner, int kind, int action, int count, int centerX, int centerY,
      boolean unique, int radiusX, int radiusY) {
    if (unique) {
      for (int j = 0; j < GameEngine.activeCount; j++) {
        Actor other;
        if ((other = GameEngine.activeActors[j]).kind == kind && other.getAction() == action) {
          return;
        }
      }
    }
    // A count that does not divide 360 overshoots: count 7 gives step 51 and eight members at 0 to
    // 357 degrees.
    int step = 360 / count;
    for (int deg = 0; deg < 360; deg += step) {
      Actor member = GameEngine.spawnActor(kind, 0, true, owner);
      int angle = MathUtil.degToRad(MathUtil.toFixed(deg));
      member.posX = centerX + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(radiusX), MathUtil.cos(angle)));
      member.posY = centerY - MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(radiusY), MathUtil.sin(angle)));
      member.altitude = member.posY - 2;
      member.homeX = (short) centerX;
      member.homeY = (short) centerY;
      member.homeZ = (short) centerY;
      member.timer = (short) deg;
      member.velX = (short) radiusX;
      member.velZ = (short) radiusY;
      member.setLevel(owner.level);
      member.changeAction(action, true);
      member.setFlag(1, false);
    }
  }

  /**
   * Kind 31 effects: action 1 makes a unique ring of four on a 70 by 60 ellipse at the player and
   * then also the single effect below; action 2 makes a unique ring of four close around the owner
   * and stops; other actions make only the single effect at the owner.
   */
  private static void spawnEffectAt(Actor owner, int action) {
    if (action == 1) {
      spawnCircle(owner, 31, action, 4, playerRef.posX, playerRef.posY, true, 70, 60);
    }
    if (action == 2) {
      spawnCircle(owner, 31, action, 4, owner.posX, owner.posY, true, 22, 22);
      return;
    }
    Actor effect;
    (effect = GameEngine.spawnActor(31, action, true, owner)).setFlag(1, owner.hasFlag(1));
    effect.copyFrom(owner);
    effect.changeAction(action, true);
    effect.setLevel(owner.level);
    effect.curState = 0;
  }

  /**
   * Kind 31 driver. Action 0 snaps to the player on its first frame and ends with its animation.
   * Action 1 spirals inward, +4 degrees and -1 on both radii per frame, ending when both reach 0,
   * so a 70 by 60 ring lasts 70 frames. Action 2 orbits followTarget for 61 frames.
   */
  private void updateBeam() {
    if (getAction() == 0) {
      if (getFrameIndex() == 0 && getFrameTick() == 0) {
        this.hitsAnyDepth = false;
        copyFrom(playerRef);
      }
      if (this.actionDone) {
        finishAction();
        return;
      }
    } else if (getAction() == 1) {
      // shrinking spiral around the home point
      int angle = MathUtil.degToRad(MathUtil.toFixed(this.timer % 360));
      this.posX = this.homeX + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(this.velX), MathUtil.cos(angle)));
      this.posY = this.homeZ - MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(this.velZ), MathUtil.sin(angle)));
      this.altitude = this.posY - 2;
      this.timer += 4;
      this.velX--;
      this.velZ--;
      if (this.velX < 0) {
        this.velX = 0;
      }
      if (this.velZ < 0) {
        this.velZ = 0;
      }
      if (this.stepCount % 8 == 0 && this.pool.size > 0) {
        this.pool.clear();
        GameEngine.effectsPending = true;
      }
      if (this.velZ <= 0 && this.velX <= 0) {
        finishAction();
        return;
      }
    } else if (getAction() == 2) {
      // orbit the owner
      int angle = MathUtil.degToRad(MathUtil.toFixed(this.timer % 360));
      this.posX = this.followTarget.posX + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(this.velX), MathUtil.cos(angle)));
      this.posY = this.followTarget.posY - MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(this.velZ), MathUtil.sin(angle)));
      this.altitude = this.posY - 2;
      this.timer += 4;
      if (this.stepCount % 8 == 0 && this.pool.size > 0) {
        this.pool.clear();
        GameEngine.effectsPending = true;
      }
      if (this.stepCount > 60) {
        finishAction();
      }
    }
  }

  /**
   * Spawns a kind 35 marker at the owner; hitsAnyDepth lets its hits skip the state and depth
   * checks.
   */
  private static void spawnMarker(Actor owner) {
    Actor marker;
    (marker = GameEngine.spawnActor(35, 0, false, owner)).moveFlags = owner.hasFlag(1) ? MOVE_LEFT : MOVE_RIGHT;
    marker.setFlag(1, owner.hasFlag(1));
    marker.copyFrom(owner);
    marker.onInit();
    marker.changeAction(0, true);
    marker.setLevel(owner.level);
    marker.curState = 0;
    marker.hitsAnyDepth = true;
  }

  private void updateMarker() {
    if (this.actionDone) {
      finishAction();
    }
  }

  private void updateDone() {
    if (this.actionDone) {
      finishAction();
    }
  }

  /**
   * Rolls a drop: -1 for none, Integer.MAX_VALUE for a random item of the rarest tier, otherwise
   * the dropTable entry for tiers 0 to 3. A roll of 65 gives tier 1, 78 the rarest tier, 90
   * nothing.
   */
  private int pickDrop() {
    if (this.dropTable == null) {
      return -1;
    }
    int slot = 0;
    int count = 0;
    int tier = 0;
    if (dropIndexCache == null) {
      // 100 slots, each holding the tier it belongs to (-1 for no drop)
      dropIndexCache = new byte[100];
      while (slot < 100) {
        dropIndexCache[slot] = (byte) tier;
        slot++;
        count++;
        if (tier == -1 || count < dropWeights[tier]) {
          continue;
        }
        tier++;
        if (tier >= dropWeights.length) {
          tier = -1;
        }
        count = 0;
      }
    }
    int pick;
    if ((pick = dropIndexCache[GameEngine.random(0, 99)]) == dropWeights.length - 1) {
      // rarest tier: random item from a category range
      pick = Integer.MAX_VALUE;
    }
    return pick != -1 && pick != Integer.MAX_VALUE ? this.dropTable[pick] : pick;
  }

  /**
   * Spawns a kind 43 drop at the owner: hp holds the item id, mp the gold amount for category 9
   * items, the item category is passed as the action, the trigger box spans 10 units each way, and
   * the drop is pushed inside the horizontal bounds.
   */
  private static void spawnDrop(Actor owner) {
    int itemIndex;
    if ((itemIndex = owner.pickDrop()) < 0) {
      return;
    }
    Actor drop;
    if (itemIndex == Integer.MAX_VALUE) {
      ItemData[] candidates = GameEngine.filterItems(GameEngine.items, owner.dropTable[4], owner.dropTable[5]);
      int choice = GameEngine.random(0, candidates.length - 1);
      (drop = GameEngine.spawnActor(43, candidates[choice].category, false, owner)).template.typeFlags = 0;
      drop.hp = candidates[choice].id;
    } else {
      (drop = GameEngine.spawnActor(43, GameEngine.items[itemIndex].category, false, owner)).template.typeFlags = 0;
      drop.hp = itemIndex;
      if (GameEngine.items[itemIndex].category == 9) {
        drop.mp = GameEngine.random(owner.dropTable[6], owner.dropTable[7]);
      }
    }
    drop.followTarget = owner;
    drop.copyFrom(owner);
    drop.curState = 0;
    drop.onInit();
    drop.triggerBox = new short[] {-10, -10, 10, 10};
    drop.template.typeFlags = 0;
    if (beyondLeft(drop.posX)) {
      drop.posX = GameEngine.boundLeft + 10;
      return;
    }
    if (beyondRight(drop.posX)) {
      drop.posX = GameEngine.boundRight - 10;
    }
  }

  /**
   * Kind 43: pops up with velZ -20 and gravity 3, is back on the ground after 13 frames, then
   * waits for the player. Touching it gives gold (action 9) or the item, with a message either
   * way; an unpicked drop disappears once stepCount passes 300.
   */
  private void updateDrop() {
    switch (this.curState) {
      case 0:
        this.velZ = -20;
        this.accelY = 3;
        this.curState = 1;
        break;
      case 1:
        if (this.altitude >= this.posY && this.velZ > 0) {
          zeroMotion();
          this.curState = 2;
        }
        break;
      case 2:
        // The player's posX and altitude are tested against the box built from this drop's
        // position.
        if (inRect(playerRef.posX, playerRef.altitude, getTriggerBox())) {
          if (getAction() == 9) {
            GameEngine.addGold(this.mp);
            GameEngine.getCanvas().showMessage(new StringBuffer().append("得到").append(this.mp).append("金").toString(),
                false, true);
          } else {
            if (GameEngine.addItem(this.hp, 1, false)) {
              GameEngine.getCanvas().showMessage(
                  new StringBuffer().append("得到").append(GameEngine.items[this.hp].name).toString(), false, true);
            } else {
              GameEngine.getCanvas().showMessage(
                  new StringBuffer().append(GameEngine.items[this.hp].name).append("过多").toString(), false, true);
            }
          }
          this.curState = 4;
          break;
        }
        if (this.stepCount > 300) {
          this.stepCount = 0;
          this.curState = 3;
        }
        break;
      case 3:
        finishAction();
        break;
      case 4:
        finishAction();
        break;
      default:
        break;
    }
    this.velX += this.accelX;
    this.posX += this.velX;
    this.velZ += this.accelY;
    this.altitude += this.velZ + this.velY;
    this.posY += this.velY;
    if (this.altitude >= this.posY && this.velZ > 0) {
      this.altitude = this.posY;
    }
  }

  /**
   * Kind -1: on frames 0, 3 and so on to 18 it drops a kind 54 strike shifted by random(-60, 60)
   * and random(-40, 40); on frame 22 it drops six more on an 80 by 40 ellipse around itself and
   * removes itself.
   */
  private void updateSpawnBurst() {
    if (this.stepCount < 20) {
      if (this.stepCount % 3 == 0) {
        Actor spark = GameEngine.spawnActor(54, 0, true, this.followTarget);
        spark.posX += GameEngine.random(-60, 60);
        spark.posY += GameEngine.random(-40, 40);
        spark.setLevel(this.followTarget.level);
        spark.setFlag(1, false);
        GameEngine.effectsPending = true;
        return;
      }
    } else {
      if (this.stepCount < 22) {
        return;
      }
      for (int deg = 0; deg < 360; deg += 60) {
        Actor spark = GameEngine.spawnActor(54, 0, true, this.followTarget);
        int angle = MathUtil.degToRad(MathUtil.toFixed(deg));
        spark.posX = this.posX + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(80), MathUtil.cos(angle)));
        spark.posY = this.posY - MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(40), MathUtil.sin(angle)));
        spark.setFlag(1, false);
      }
      GameEngine.effectsPending = true;
      finishAction();
    }
  }

  /**
   * Kind 54: action 0 hovers 320 above the ground, action 1 falls from velZ -2 with 8 added per
   * frame, and landing starts action 2 with a shake, which ends in removal. While connected it
   * raises GameEngine.impactFlag.
   */
  private void updateFallingStrike() {
    if (this.connected) {
      GameEngine.impactFlag = true;
    }
    if (getAction() == 0) {
      this.altitude = this.posY - 320;
      if (this.actionDone) {
        changeAction(1, true);
        this.velX = 0;
        this.velZ = -2;
        this.accelY = 8;
        return;
      }
    } else if (getAction() == 1) {
      this.velZ += this.accelY;
      this.altitude += this.velZ + this.velY;
      if (this.altitude >= this.posY && this.velZ > 0) {
        this.altitude = this.posY;
        changeAction(2, true);
        GameEngine.shakeScreen(4, GameEngine.shakeDefault);
        this.stepCount = 0;
        GameEngine.effectsPending = true;
        return;
      }
    } else if (this.actionDone) {
      finishAction();
    }
  }

  /**
   * Spawns a kind 67 mark at (x, y) starting 120 above the ground, at the owner's level.
   */
  private static void spawnMark(Actor owner, int x, int y) {
    Actor mark;
    (mark = GameEngine.spawnActor(67, 0, true, owner)).posX = x;
    mark.posY = y;
    mark.altitude = y - 120;
    mark.setLevel(owner.level);
  }

  /**
   * Kind 67: waits out action 0, falls with gravity 6 in action 1, shakes and stops on landing,
   * and is removed after action 2.
   */
  private void updateFall() {
    if (getAction() == 0) {
      if (this.actionDone) {
        this.accelY = 6;
        this.velZ = -1;
        changeAction(1, true);
      }
    } else if (getAction() == 1) {
      if (this.altitude >= this.posY) {
        GameEngine.shakeScreen(3, GameEngine.shakeDefault);
        this.altitude = this.posY;
        changeAction(2, true);
        this.velZ = 0;
        this.accelY = 0;
      }
    } else if (getAction() == 2 && this.actionDone) {
      finishAction();
    }
    this.velZ += this.accelY;
    this.altitude += this.velZ;
  }

  private void zeroMotion() {
    this.accelY = 0;
    this.velZ = 0;
  }

  /**
   * Bits 4 and 64: the actor counts as dead and tick skips it from the next frame.
   */
  private void finishAction() {
    setFlag(68, true);
  }

  /**
   * triggerBox holds offsets from the position. The returned array is overwritten on every call.
   */
  private short[] getTriggerBox() {
    this.triggerBoxOut[0] = (short) (this.triggerBox[0] + this.posX);
    this.triggerBoxOut[1] = (short) (this.triggerBox[1] + this.posY);
    this.triggerBoxOut[2] = (short) (this.triggerBox[2] + this.posX);
    this.triggerBoxOut[3] = (short) (this.triggerBox[3] + this.posY);
    return this.triggerBoxOut;
  }

  /**
   * Solid-body box. In the flat view solidBox is in units of 4, so {-1, -1, 1, 1} spans 4 units
   * each way. In the isometric view, toScreen packs the x offset in the high 16 bits and the y
   * offset in the low 16 bits.
   */
  private short[] getSolidBox() {
    if (GameEngine.isometric) {
      int packed;
      short offsetX = (short) ((packed = GameEngine.toScreen(this.posX, this.posY)) >> 16 & 0xffff);
      short offsetY = (short) (packed & 0xffff);
      this.solidBoxOut[0] = (short) (this.solidBox[0] + offsetX);
      this.solidBoxOut[1] = (short) (this.solidBox[1] + offsetY);
      // When facing smaller x, the right and bottom edges take solidBox[3] and solidBox[2]
      // swapped.
      if (hasFlag(1)) {
        this.solidBoxOut[2] = (short) (this.solidBox[3] + offsetX);
        this.solidBoxOut[3] = (short) (this.solidBox[2] + offsetY);
      } else {
        this.solidBoxOut[2] = (short) (this.solidBox[2] + offsetX);
        this.solidBoxOut[3] = (short) (this.solidBox[3] + offsetY);
      }
    } else {
      this.solidBoxOut[0] = (short) ((this.solidBox[0] << 2) + this.posX);
      this.solidBoxOut[1] = (short) ((this.solidBox[1] << 2) + this.posY);
      this.solidBoxOut[2] = (short) ((this.solidBox[2] << 2) + this.posX);
      this.solidBoxOut[3] = (short) ((this.solidBox[3] << 2) + this.posY);
    }
    return this.solidBoxOut;
  }

  /**
   * hitsBox's early-outs use this actor's collisionDisabled and hidden; findAttacker calls it on
   * the victim.
   */
  private boolean overlapsRect(short[] otherBox, short[] thisBox) {
    return hitsBox(otherBox[0], otherBox[1], otherBox[2], otherBox[3], thisBox[0], thisBox[1], thisBox[2], thisBox[3]);
  }

  /**
   * Uses this actor's altitude against the other's posY, the mix updateAi's reach checks rely on.
   */
  private boolean inRange(Actor other, int rangeX, int rangeY) {
    return inRect(this.posX, this.altitude, other.posX, other.posY, rangeX, rangeY);
  }

  /**
   * Inclusive box around (x1, y1): distances equal to rangeX or rangeY still count.
   */
  private static boolean inRect(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
    int distX = x2 - x1;
    int distY = y2 - y1;
    if (distX < 0) {
      distX = -distX;
    }
    if (distY < 0) {
      distY = -distY;
    }
    if (distY <= rangeY && distX <= rangeX) {
      return true;
    }
    return false;
  }

  /**
   * Inclusive test of (x, y) against an absolute box; a null box or collisionDisabled gives false.
   */
  private boolean inRect(int x, int y, short[] box) {
    if (!this.collisionDisabled && box != null && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1]) {
      return true;
    }
    return false;
  }

  /**
   * True when the two posY depths differ by 12 or less.
   */
  private boolean nearY(Actor target) {
    int dy;
    if ((dy = this.posY - target.posY) < 0) {
      dy = -dy;
    }
    if (dy <= 12) {
      return true;
    }
    return false;
  }

  /**
   * Queries GameEngine.getTile with the isometric flag matching the current view; callers treat -1
   * as blocked.
   */
  private static int terrainAt(int x, int y) {
    if (GameEngine.isometric) {
      return GameEngine.getTile(x, y, 2, true, false);
    }
    return GameEngine.getTile(x, y, 2, false, false);
  }

  /**
   * Copies position and home only; velocity, facing and state are left as they were.
   */
  public final void copyFrom(Actor actor) {
    this.posX = actor.posX;
    this.posY = actor.posY;
    this.altitude = actor.altitude;
    this.homeX = actor.homeX;
    this.homeY = actor.homeY;
    this.homeZ = actor.homeZ;
  }

  /**
   * Restarts the animation when reset is true or the action changes. animJustSet makes the next
   * updateAnimation skip one advance, so frame 0 is shown for a full tick.
   */
  public final void setAction(int action, boolean reset, boolean loop) {
    if (reset || action != this.anim[1]) {
      this.anim[1] = action;
      this.anim[3] = 0;
      this.anim[2] = 0;
      this.anim[0] = this.template.getFrame(this.anim[1], this.anim[2]);
      this.actionDone = false;
      this.frameOverride = -1;
      this.loopAnim = loop;
      this.animJustSet = true;
    }
  }

  public final void updateAnimation() {
    if (this.animJustSet) {
      this.animJustSet = false;
      return;
    }
    // actionDone takes advance's result: true once the current action has played to its end.
    this.actionDone = this.template.advance(this.anim, this.loopAnim);
  }

  public final void paint(Graphics g, int x, int y, boolean flipX, boolean flipY) {
    if (!this.hidden) {
      drawSprite(g, x, y, this.frameOverride != -1 ? this.frameOverride : this.anim[0], flipX, flipY);
    }
  }

  /**
   * Sets the action without restarting it, then shifts the draw point by
   * GameEngine.getFrameOffset's packed result: the high 16 bits, sign kept by the arithmetic
   * shift, come off x, and the low 16 bits, read unsigned, off y.
   */
  public final void drawFrame(Graphics g, int x, int y, int action, int offsetMode, boolean flipX, boolean flipY) {
    setAction(action, false, true);
    if (offsetMode != 0) {
      int offset = GameEngine.getFrameOffset(offsetMode, 0, this.template.motions[1 + action * 5] & 0xff, 1);
      x -= (offset & ~0xffff) >> 16;
      y -= offset & 0xffff;
    }
    paint(g, x, y, flipX, flipY);
  }

  public final void drawSprite(Graphics g, int x, int y, int frame, boolean flipX, boolean flipY) {
    if (!this.hidden) {
      this.template.draw(g, this, x, y, frame, flipX, flipY);
    }
  }

  /**
   * Returns the animation action held in anim[1], not curState; getFrameIndex returns the frame
   * index within that action.
   */
  public final int getAction() {
    return this.anim[1];
  }

  private int getFrameIndex() {
    return this.anim[2];
  }

  private int getFrameTick() {
    return this.anim[3];
  }

  private int getBodyBoxCorner(int corner, boolean flip) {
    return this.template.getBodyBox(this.anim[0], corner, flip);
  }

  /**
   * Attack and body boxes are the frame's box offsets placed at posX and altitude, so hits are
   * tested at the drawn height; both arrays are reused on each call.
   */
  private short[] buildAttackBox(boolean flip) {
    int frame = this.anim[0];
    this.attackBox[0] = (short) (this.template.getAttackBox(frame, 0, flip) + this.posX);
    this.attackBox[1] = (short) (this.template.getAttackBox(frame, 1, flip) + this.altitude);
    this.attackBox[2] = (short) (this.template.getAttackBox(frame, 2, flip) + this.posX);
    this.attackBox[3] = (short) (this.template.getAttackBox(frame, 3, flip) + this.altitude);
    return this.attackBox;
  }

  private short[] buildBodyBox(boolean flip) {
    int frame = this.anim[0];
    this.bodyBox[0] = (short) (this.template.getBodyBox(frame, 0, flip) + this.posX);
    this.bodyBox[1] = (short) (this.template.getBodyBox(frame, 1, flip) + this.altitude);
    this.bodyBox[2] = (short) (this.template.getBodyBox(frame, 2, flip) + this.posX);
    this.bodyBox[3] = (short) (this.template.getBodyBox(frame, 3, flip) + this.altitude);
    return this.bodyBox;
  }

  /**
   * A box whose two corners coincide never hits, and edges that only touch do not count: {0, 0,
   * 10, 10} against {10, 0, 20, 10} fails because 10 < 10 is false.
   */
  private boolean hitsBox(int aX1, int aY1, int aX2, int aY2, int bX1, int bY1, int bX2, int bY2) {
    if (!this.collisionDisabled && !this.hidden) {
      if (aX1 == aX2 && aY1 == aY2 || bX1 == bX2 && bY1 == bY2) {
        return false;
      }
      if (bX1 < aX2 && bY1 < aY2 && bX2 > aX1 && bY2 > aY1) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Position-and-size form with inclusive edges, unlike hitsBox: boxes at x 0 and x 10, both 10
   * wide, overlap here.
   */
  public static boolean boxOverlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
    if (by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw) {
      return true;
    }
    return false;
  }

  private void clearAnim() {
    this.anim[0] = 0;
    this.anim[1] = 0;
    this.anim[2] = 0;
    this.anim[3] = 0;
    this.animJustSet = false;
  }
}
