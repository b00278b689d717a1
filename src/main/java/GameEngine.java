/*
 * Holds the game's whole state in static fields, which the canvas, the dialogs and the actors read
 * and change directly. A run starts with newGame, which reloads data.bin and clears script state,
 * then loadGame for a continue, then enterTargetMap, which reads the map file, builds the actors
 * and their scripts and calls onSpawn. keyDown and keyUp collect keys in pending masks, and
 * nextKeys turns them into the edges that isKeyPressed reads. update does nothing while a dialog
 * is open. Script variables and map flags outlive a map and go into the single save record, whose
 * order saveGame and loadGame must keep the same.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's shared state and rules: actors and spawning, templates and images, keys, camera,
 * the map, stats and combat, items and skills, quests, scenes, map changes and saves. Everything
 * is static, as Actor reaches it from anywhere.
 */
public final class GameEngine {
  public static MainCanvas canvas;
  private static final Random rng = new Random();

  // actors by spawnId; map actors first, then the slots that spawnActor hands out
  public static Actor[] actors = new Actor[160];
  /**
   * actorCount counts both map and runtime actors; slots below staticActorCount belong to the map
   * and are never reused by spawnActor.
   */
  public static int actorCount;
  public static int staticActorCount;
  /**
   * Rebuilt from actors by refreshActors; only the first activeCount entries are current.
   */
  public static Actor[] activeActors = new Actor[160];
  public static int activeCount;
  public static short[] spawnBoxes = new short[640];
  public static ActorPool eliteActors = new ActorPool();
  /**
   * The player's template kind, the first value written to the save and the first read back.
   */
  public static int playerKind = 20;

  /**
   * Indexed by kind, so kinds run from 0 to 69.
   */
  public static MapData[] templates = new MapData[70];
  public static Image[] images = new Image[256];
  public static int[] imageRefCounts = new int[256];

  // scripts of the current map: script, command, words; scriptOwners[script] is its spawnId
  public static short[][][] scripts = new short[0][][];
  public static short[] scriptOwners = new short[0];
  public static String[] texts = new String[0];
  /**
   * These outlive a map change, are zeroed only by newGame and are saved whole as 100 shorts.
   */
  public static short[] scriptVars = new short[100];
  /**
   * Each fight group lists spawnIds; activeGroup is the one that update waits to see beaten, and
   * -1 means none.
   */
  public static short[][] groups = new short[0][];
  public static int[] groupSizes = new int[0];
  public static int groupCount;
  public static int activeGroup = -1;

  // the map
  public static int currentMap = -1;
  public static int mapWidth;
  public static int mapHeight;
  public static int boundLeft;
  public static int boundRight;
  public static int boundTop;
  public static int boundBottom;
  public static boolean isometric;
  public static int tileWidth;
  public static int tileHeight;
  public static int tileCols;
  public static int tileRows;
  // layer 0 ground tile images, layer 2 collision (non-zero is blocked)
  public static byte[][] layers = new byte[3][];
  // per map: cell and tile pairs that script command 43 laid over the ground
  public static short[][] mapFlags = new short[6][0];

  // keys: bits 1 left, 2 right, 4 up, 8 down, 16 fire, 128 to 2048 skills, 4096 and 8192 quick
  // slots, 16384 the soft key that opens the menu in play and leaves a screen
  public static int keysDown;
  /**
   * This frame's edges, set only by nextKeys; pendingPressed and pendingReleased gather what
   * arrives between frames.
   */
  private static int keysPressed;
  private static int keysReleased;
  private static int pendingPressed;
  private static int pendingReleased;
  public static boolean inputLocked;

  // camera: the top-left corner of the view, and where it is headed
  private static int cameraX;
  private static int cameraY;
  private static int cameraGoalX;
  private static int cameraGoalY;
  /**
   * The actor that update keeps the view centred on.
   */
  public static Actor cameraTarget;
  /**
   * The shake offset that update sets each frame, 0 when there is no shake.
   */
  public static int viewOffsetX;
  public static int viewOffsetY;
  /**
   * shakeStrong shakes both axes for 12 frames; any other mode shakes only y, for 6.
   */
  public static final int shakeDefault = 0;
  public static final int shakeStrong = 1;
  private static int shakeTimer;
  private static int shakeStrength;
  private static int shakeMode;

  public static boolean active;
  public static boolean gameOver;
  public static boolean effectsPending;
  public static boolean impactFlag;
  public static int attackCount;

  // stats of the player
  public static int attackStat;
  public static int defenseStat;
  public static int hpStat;
  public static int mpStat;
  public static int agilityStat;
  public static int baseCritical;
  public static int baseDodge;
  public static int bonusCritical;
  public static int bonusDodge;
  /**
   * Derived by recalcStats from the stats and the equipment, never set directly.
   */
  public static int playerAttack;
  public static int experience;
  public static int nextLevelExp = 100;
  public static int skillSlots;
  public static int comboCount;
  public static int comboTimer;
  public static int maxCombo;
  public static boolean hitFlash;
  public static int hitTimer;
  public static int[] killCounts = new int[70];
  public static Hud hud = new Hud();
  public static boolean hudHidden;

  // items, skills and quests
  public static ItemData[] items = new ItemData[0];
  public static short[] itemCounts = new short[0];
  // the store room of the storage screen, by item id
  public static short[] storedCounts = new short[0];
  /**
   * The item id worn in each category from 0 to 5, -1 when the slot is empty.
   */
  public static int[] equipped = new int[6];
  /**
   * The potion for hp (category 7) in slot 0 and for mp (category 8) in slot 1.
   */
  public static int[] quickSlots = new int[2];
  public static int gold;
  public static Effect[] skills = new Effect[0];
  // the skill on each key: 128, 256, 512, 1024, 2048
  public static Effect[] keySkills = new Effect[5];
  public static Quest[] quests = new Quest[0];

  // scenes and the world
  public static boolean cutsceneActive;
  public static Actor cutsceneActor;
  private static int introTimer;
  public static boolean letterbox;
  public static boolean rain;
  public static boolean snow;
  public static short switchX = -1;
  public static short switchY = -1;
  public static short goalX = -1;
  public static short goalY = -1;

  // map changes and saves
  public static int warpX = -1;
  public static int warpY = -1;
  /**
   * The spawnId of the portal to arrive at on the next map, -1 for none; loadMap spends it.
   */
  public static int targetPortal = -1;
  public static int targetMap;
  public static boolean warpFacing;
  public static int entryPoint;
  public static boolean mapChanging;
  public static boolean warping;
  public static boolean loadingSave;
  public static int savedLevel;
  public static int savedHp;
  public static int savedMp;
  public static int savedMaxHp;
  public static int savedMaxMp;

  private static Player music;
  private static Player[] sounds = new Player[8];

  public static MainCanvas getCanvas() {
    return canvas;
  }

  /**
   * Reads /data.bin: items (name, category, price, six bonus shorts), skills (name, type, mp
   * cost, bonus) and quests (name, text, reward gold, reward item).
   */
  public static void loadData() throws Exception {
    // The tables are read in the order the resource lays them out, each led by a short count.
    DataInputStream in = new DataInputStream(GameEngine.class.getResourceAsStream("/data.bin"));
    items = new ItemData[in.readShort()];
    // Both counts follow the size of the item table, and the save's item section has as many
    // entries as this table.
    itemCounts = new short[items.length];
    storedCounts = new short[items.length];
    for (int j = 0; j < items.length; j++) {
      ItemData item = items[j] = new ItemData();
      item.id = j;
      item.name = in.readUTF();
      item.category = in.readByte();
      item.price = in.readShort();
      for (int k = 0; k < 6; k++) {
        item.bonus[k] = in.readShort();
      }
    }
    skills = new Effect[in.readShort()];
    for (int j = 0; j < skills.length; j++) {
      Effect skill = skills[j] = new Effect();
      skill.name = in.readUTF();
      skill.type = in.readByte();
      skill.mpCost = in.readByte();
      skill.bonus = in.readShort();
    }
    quests = new Quest[in.readShort()];
    for (int j = 0; j < quests.length; j++) {
      Quest quest = quests[j] = new Quest();
      quest.id = j;
      quest.name = in.readUTF();
      quest.text = in.readUTF();
      quest.rewardGold = in.readShort();
      quest.rewardItem = in.readShort();
    }
    in.close();
  }

  /**
   * Loads a kind's template on first use, from /sprites.bin: a short count of records, each a
   * short kind followed by the MapData layout. The templates read on the way are kept too, each
   * with its images.
   */
  public static MapData getTemplate(int kind) {
    // Cached: a kind is read from the file only on its first request.
    if (templates[kind] != null) {
      return templates[kind];
    }
    try {
      DataInputStream in = new DataInputStream(GameEngine.class.getResourceAsStream("/sprites.bin"));
      // Records are read until the wanted kind is found or the count runs out. Every unseen kind
      // passed on the way is kept, a duplicate record of a kind already cached is dropped, and
      // when no record has the kind, null is returned.
      for (int count = in.readShort(); count > 0 && templates[kind] == null; count--) {
        int recordKind = in.readShort();
        MapData data = new MapData(in);
        if (templates[recordKind] == null) {
          templates[recordKind] = data;
          for (int j = 0; j < data.imageIds.length; j++) {
            getImage(data.imageIds[j]);
          }
        }
      }
      in.close();
    } catch (Exception e) {
      // Any read failure turns into a RuntimeException that names the kind.
      throw new RuntimeException("template " + kind + ": " + e);
    }
    return templates[kind];
  }

  /**
   * Image id, loaded from /i<id>.png on first use.
   */
  public static Image getImage(int id) {
    // Cached, so each id is created once.
    if (images[id] == null) {
      try {
        images[id] = Image.createImage("/i" + id + ".png");
      } catch (Exception e) {
        throw new RuntimeException("image " + id + ": " + e);
      }
    }
    return images[id];
  }

  /**
   * Reads map id from /m<id>.bin: size, bounds, isometric, the tile layers, the switch goal,
   * the texts, the spawn records, the scripts with their owners, and the fight groups. Then
   * binds every actor with onSpawn and points the camera at the player.
   */
  public static void loadMap(int id) throws Exception {
    DataInputStream in = new DataInputStream(GameEngine.class.getResourceAsStream("/m" + id + ".bin"));
    currentMap = id;
    mapWidth = in.readShort();
    mapHeight = in.readShort();
    boundLeft = in.readShort();
    boundRight = in.readShort();
    boundTop = in.readShort();
    boundBottom = in.readShort();
    isometric = in.readByte() != 0;
    tileWidth = in.readByte();
    tileHeight = in.readByte();
    tileCols = in.readShort();
    tileRows = in.readShort();
    // Only layers 0 and 2 are read, each tileCols*tileRows cells long, row after row.
    layers[0] = new byte[tileCols * tileRows];
    layers[2] = new byte[tileCols * tileRows];
    in.readFully(layers[0]);
    in.readFully(layers[2]);
    // The tiles laid on this map before go back over the fresh ground in the order they were laid,
    // so the later of two on one cell wins.
    for (int j = 0; j < mapFlags[id].length; j += 2) {
      layers[0][mapFlags[id][j]] = (byte) mapFlags[id][j + 1];
    }
    goalX = in.readShort();
    goalY = in.readShort();
    texts = new String[in.readShort()];
    for (int j = 0; j < texts.length; j++) {
      texts[j] = in.readUTF();
    }
    eliteActors.clear();
    staticActorCount = 0;
    actorCount = in.readShort();
    // All 160 slots are cleared, so the old map's runtime actors are dropped with it.
    for (int j = 0; j < actors.length; j++) {
      actors[j] = null;
    }
    // Each actor reads its own record, and j becomes its spawnId.
    for (short j = 0; j < actorCount; j++) {
      actors[j] = new Actor();
      actors[j].load(in, j);
    }
    staticActorCount = actorCount;
    scripts = new short[in.readShort()][][];
    scriptOwners = new short[scripts.length];
    for (int j = 0; j < scripts.length; j++) {
      scriptOwners[j] = in.readShort();
      scripts[j] = new short[in.readShort()][];
      for (int k = 0; k < scripts[j].length; k++) {
        // Each command is a byte count followed by that many shorts.
        scripts[j][k] = new short[in.readByte()];
        for (int w = 0; w < scripts[j][k].length; w++) {
          scripts[j][k][w] = in.readShort();
        }
      }
    }
    groupCount = in.readShort();
    groups = new short[groupCount][];
    groupSizes = new int[groupCount];
    for (int j = 0; j < groupCount; j++) {
      // The byte gives both the array length and groupSizes[j].
      groups[j] = new short[groupSizes[j] = in.readByte()];
      for (int k = 0; k < groupSizes[j]; k++) {
        groups[j][k] = in.readShort();
      }
    }
    in.close();
    // The old map's fight and scene state does not carry over.
    activeGroup = -1;
    cutsceneActive = false;
    cutsceneActor = null;
    switchX = -1;
    switchY = -1;
    int portal = -1;
    // On a map change or a warp with no place set yet, the player goes to the target portal's
    // position; a continue keeps the warpX and warpY that loadGame read.
    if (warpX == -1 && targetPortal >= 0 && targetPortal < actorCount && (mapChanging || warping)) {
      portal = targetPortal;
      warpX = actors[portal].posX;
      warpY = actors[portal].posY;
    }
    targetPortal = -1;
    // The active list is built before any onSpawn runs.
    refreshActors();
    for (int j = 0; j < staticActorCount; j++) {
      actors[j].onSpawn();
      // the player, put on the target portal or where a save was made, may stand in a box: it
      // fires only once the player has left it
      actors[j].playerInBox = j == portal || loadingSave;
    }
    // loadingSave ends here, after it has marked the player; enterTargetMap read it before
    // calling.
    loadingSave = false;
    cameraTarget = Actor.playerRef;
    // With now true, the camera is on the player at once instead of sliding there from the old
    // map's view.
    scrollCameraX(cameraTarget.posX, 0, 0, true);
    scrollCameraY(cameraTarget.posY, 0, 0, true);
    updateCamera();
    // Keys held while loading are dropped, so they do not act on the new map.
    clearKeys();
  }

  public static Actor getActorById(int id) {
    return actors[id];
  }

  /**
   * Lists the actors that neither bit 16 nor bit 64 marks.
   */
  public static void refreshActors() {
    activeCount = 0;
    for (int j = 0; j < actorCount; j++) {
      // 80 is 16|64: an actor with flag 16, 64 or both is left out, while one with only 32 stays.
      if (actors[j] != null && (actors[j].flags & 80) == 0) {
        activeActors[activeCount++] = actors[j];
      }
    }
  }

  /**
   * Takes a free slot (a runtime actor whose bit 64 is set) or a new one. followTarget is always
   * the owner. With init the actor also takes the owner's position and runs onSpawn and onInit;
   * without it the caller does that. Kind -1 has no template: it runs on kind 0's invisible one.
   */
  public static Actor spawnActor(int kind, int action, boolean init, Actor owner) {
    int slot = actorCount;
    // Only runtime slots from staticActorCount up are searched, and the first marked with 64 is
    // reused.
    for (int j = staticActorCount; j < actorCount; j++) {
      if (actors[j].hasFlag(64)) {
        slot = j;
        break;
      }
    }
    if (slot == actorCount) {
      actors[actorCount++] = new Actor();
    }
    Actor actor = actors[slot];
    actor.reset();
    // Kind -1 spawns on kind 0's template but keeps kind -1 afterwards.
    actor.spawn(slot, kind < 0 ? 0 : kind, action);
    actor.kind = kind;
    actor.followTarget = owner;
    if (init) {
      if (owner != null) {
        // The owner's position is copied before onSpawn and onInit run.
        actor.copyFrom(owner);
      }
      actor.onSpawn();
      actor.onInit();
    }
    return actor;
  }

  /**
   * One frame of the game: tick every active actor, free the finished ones, end a fight's
   * intro and resume its script once the group is beaten, follow the camera target and shake.
   */
  public static void update() {
    // Nothing moves before the game is active, after it is over, or while a dialog is open.
    if (!active || gameOver || canvas.getActiveDialog() != null) {
      return;
    }
    for (int j = 0; j < actorCount; j++) {
      // Only actors with neither 16 nor 64 tick.
      if ((actors[j].flags & 80) == 0) {
        actors[j].tick();
      }
    }
    for (int j = 0; j < actorCount; j++) {
      // Actors that set 64 this frame and still hold a template are reset; the slot stays for
      // spawnActor to reuse.
      if (actors[j].hasFlag(64) && actors[j].template != null) {
        actors[j].reset();
      }
    }
    refreshActors();
    if (activeGroup >= 0) {
      // A fight's intro lasts until introTimer passes 30, that is 31 frames, and then the camera
      // goes back to the player.
      if (cutsceneActive && ++introTimer > 30) {
        cutsceneActive = false;
        cameraTarget = Actor.playerRef;
      }
      // activeGroup is cleared before the script resumes, so a fight that the script starts next
      // is not wiped afterwards.
      if (!cutsceneActive && groupBeaten(activeGroup)) {
        activeGroup = -1;
        cutsceneActor.finishScript();
      }
    } else {
      // The timer restarts for the next fight.
      introTimer = 0;
    }
    scrollCameraX(cameraTarget.posX, 0, 0, false);
    scrollCameraY(cameraTarget.posY, 0, 0, false);
    updateCamera();
    // The offsets reset every frame, so a shake stops as soon as its timer runs out.
    viewOffsetX = 0;
    viewOffsetY = 0;
    if (shakeTimer > 0) {
      shakeTimer--;
      // The sign alternates each frame: with strength 4 and the timer counting down from 6, the
      // offsets are -4, 4, -4 and so on.
      int offset = (shakeTimer & 1) == 0 ? shakeStrength : -shakeStrength;
      viewOffsetY = offset;
      if (shakeMode == shakeStrong) {
        viewOffsetX = offset;
      }
    }
  }

  /**
   * The group of command 42 is beaten when every member but the actor that ran it is dead.
   */
  private static boolean groupBeaten(int group) {
    for (int k = 0; k < groupSizes[group]; k++) {
      Actor member = actors[groups[group][k]];
      // Bit 4 is the dead mark that this test reads.
      if (member != cutsceneActor && !member.hasFlag(4)) {
        return false;
      }
    }
    return true;
  }

  public static void setActive(boolean on) {
    active = on;
  }

  public static int random(int lo, int hi) {
    // >>>1 makes the value non-negative, so the remainder stays in range: random(1, 6) gives 1
    // plus 0 to 5.
    return lo + (rng.nextInt() >>> 1) % (hi - lo + 1);
  }

  public static int distance(int x1, int y1, int x2, int y2) {
    return MathUtil.hypot(x2 - x1, y2 - y1);
  }

  // keys: the canvas reports them as they come; the loop moves them into this frame's edges

  public static void keyDown(int bit) {
    keysDown |= bit;
    // A press stays pending until nextKeys, so a key pressed and released between two frames still
    // counts as pressed once.
    pendingPressed |= bit;
  }

  public static void keyUp(int bit) {
    keysDown &= ~bit;
    pendingReleased |= bit;
  }

  /**
   * Makes the keys that went down or up since the last frame this frame's edges.
   */
  public static void nextKeys() {
    // Edges from the frame before are replaced, not merged, so a press lasts exactly one frame.
    keysPressed = pendingPressed;
    keysReleased = pendingReleased;
    pendingPressed = 0;
    pendingReleased = 0;
  }

  public static boolean isKeyDown(int bit) {
    return (keysDown & bit) != 0;
  }

  public static boolean isKeyPressed(int bit) {
    return (keysPressed & bit) != 0;
  }

  public static boolean isKeyReleased(int bit) {
    return (keysReleased & bit) != 0;
  }

  public static void clearKeys() {
    // The pending masks are kept, so a key reported just now still arrives in the next frame.
    keysDown = 0;
    keysPressed = 0;
    keysReleased = 0;
  }

  /**
   * A script's key press: it counts as pressed in the frame that follows.
   */
  public static void pressKey(int bit) {
    pendingPressed |= bit;
  }

  // camera

  public static int getCameraX() {
    return cameraX;
  }

  public static int getCameraY() {
    return cameraY;
  }

  public static int getViewWidth() {
    return canvas.getWidth();
  }

  /**
   * Heads the view's centre for x: at once when now, else over the next frames.
   */
  public static void scrollCameraX(int x, int a, int b, boolean now) {
    // The goal is the top-left corner: x less half the view width, so that x ends up centred.
    cameraGoalX = x - getViewWidth() / 2;
    if (now) {
      cameraX = cameraGoalX;
    }
  }

  public static void scrollCameraY(int y, int a, int b, boolean now) {
    cameraGoalY = y - canvas.getHeight() / 2;
    if (now) {
      cameraY = cameraGoalY;
    }
  }

  /**
   * Moves a third of the way to the goal and keeps the view on the map.
   */
  public static void updateCamera() {
    // Worked: 90 pixels from the goal, the camera moves 30, then 20, and so on. Within 3 it snaps
    // to the goal, since integer thirds of 1 or 2 would never move it.
    cameraX += (cameraGoalX - cameraX) / 3;
    cameraY += (cameraGoalY - cameraY) / 3;
    if (Math.abs(cameraGoalX - cameraX) < 3) {
      cameraX = cameraGoalX;
    }
    if (Math.abs(cameraGoalY - cameraY) < 3) {
      cameraY = cameraGoalY;
    }
    // The view is clamped to the map after moving; on a map narrower than the view the limit is
    // negative, and max puts the camera at 0.
    cameraX = Math.max(0, Math.min(cameraX, mapWidth - getViewWidth()));
    cameraY = Math.max(0, Math.min(cameraY, mapHeight - canvas.getHeight()));
  }

  public static void shakeScreen(int strength, int mode) {
    shakeStrength = strength;
    shakeMode = mode;
    shakeTimer = mode == shakeStrong ? 12 : 6;
  }

  // the map

  /**
   * Tile of a layer at a world point; -1 off the map and where layer 2 (collision) is blocked.
   * In an isometric map the point is turned into the indexes of the diamond that holds it.
   */
  public static int getTile(int x, int y, int layer, boolean iso, boolean b) {
    int col;
    int row;
    if (iso) {
      // rx measures x from tileRows*tileWidth/2, the top corner of the grid, and col and row come
      // from the two diagonal axes. Worked, with tiles of 32 by 16 and 10 rows: the point (176,
      // 16) gives rx 16, col (256+512)/512 = 1 and row (512-256)/512 = 0.
      int rx = x - tileRows * tileWidth / 2;
      col = floorDiv(rx * tileHeight + y * tileWidth, tileWidth * tileHeight);
      row = floorDiv(y * tileWidth - rx * tileHeight, tileWidth * tileHeight);
    } else {
      col = floorDiv(x, tileWidth);
      row = floorDiv(y, tileHeight);
    }
    // Off the grid, every layer answers -1.
    if (col < 0 || row < 0 || col >= tileCols || row >= tileRows) {
      return -1;
    }
    int tile = layers[layer][row * tileCols + col];
    // On layer 2 any non-zero cell answers -1, so the collision layer only ever gives -1 or 0.
    return layer == 2 && tile != 0 ? -1 : tile;
  }

  private static int floorDiv(int a, int b) {
    // For negative a this rounds toward minus infinity when b is positive: -1 over 32 gives -1,
    // not 0, so points just left of or above the map land off it.
    return a >= 0 ? a / b : (a - b + 1) / b;
  }

  /**
   * A world point on the screen: x in the high 16 bits, y in the low 16 bits.
   */
  public static int toScreen(int x, int y) {
    // y is masked to 16 bits so a negative y cannot spill into x: an x of 10 and a y of -2 pack to
    // 0x000AFFFE, and the reader must sign-extend the low half.
    return (x - cameraX) << 16 | (y - cameraY) & 0xffff;
  }

  // drawing

  /**
   * Draws text from a strip of equal cells ordered as chars; anchor HCENTER centres it on x.
   */
  public static void drawNumber(Graphics g, Image image, String text, String chars, int x, int y, int cellWidth,
      int cellHeight, int anchor, int gap, int b) {
    // The width counts the cells plus the gaps between them: 3 characters of 8 pixels with a gap
    // of 1 are 26 pixels, so HCENTER starts 13 pixels left of x.
    int width = text.length() * (cellWidth + gap) - gap;
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= width / 2;
    }
    for (int j = 0; j < text.length(); j++) {
      // A character not found in chars leaves its cell blank but still takes up its space.
      int cell = chars.indexOf(text.charAt(j));
      if (cell >= 0) {
        g.drawRegion(image, cell * cellWidth, 0, cellWidth, cellHeight, 0, x + j * (cellWidth + gap), y,
            Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * A drawing offset packed as x in the high 16 bits and y in the low: mode 1 moves by value in
   * x, mode 2 in y.
   */
  public static int getFrameOffset(int mode, int a, int value, int b) {
    // Worked: value 5 in mode 1 gives 5<<16, that is x 5 and y 0.
    return mode == 1 ? value << 16 : mode == 2 ? value : 0;
  }

  // sound: MMAPI players over the resources; a machine without audio plays nothing

  /**
   * Plays sound id; with interrupt it stops the one playing first, else it starts only when
   * that one is done.
   */
  public static void playSound(int id, boolean interrupt) {
    try {
      // A player is created and prefetched once per id, on first use; ids run from 0 to 7.
      if (sounds[id] == null) {
        sounds[id] = Manager.createPlayer(GameEngine.class.getResourceAsStream("/snd" + id + ".wav"), "audio/x-wav");
        sounds[id].prefetch();
      }
      if (sounds[id].getState() == Player.STARTED) {
        if (!interrupt) {
          return;
        }
        sounds[id].stop();
      }
      // Each play rewinds to the start.
      sounds[id].setMediaTime(0);
      sounds[id].start();
    } catch (Throwable e) {
      // After any failure the player is dropped, so the next call tries to create it again.
      sounds[id] = null;
    }
  }

  public static void playMusic(int id) {
    try {
      if (music != null) {
        // The old track is closed before the new one starts, so only one plays; a loop count of -1
        // repeats it without end.
        music.close();
      }
      music = Manager.createPlayer(GameEngine.class.getResourceAsStream("/bgm" + id + ".wav"), "audio/x-wav");
      music.setLoopCount(-1);
      music.start();
    } catch (Throwable e) {
      music = null;
    }
  }

  // stats, experience and the combo

  /**
   * Level 1 values of a fresh game.
   */
  public static void resetStats() {
    attackStat = 10;
    defenseStat = 5;
    hpStat = 100;
    mpStat = 50;
    agilityStat = 5;
    baseCritical = 50;
    baseDodge = 30;
    bonusCritical = 0;
    bonusDodge = 0;
    experience = 0;
    skillSlots = 0;
    maxCombo = 0;
    gold = 0;
    for (int j = 0; j < killCounts.length; j++) {
      killCounts[j] = 0;
    }
  }

  /**
   * Derives the player's attack, maximum hp and mp, and the experience of the next level from
   * the stats, the level and the equipment worn.
   */
  public static void recalcStats() {
    int[] bonus = getEquipmentBonuses();
    Actor player = Actor.playerRef;
    // Worked, with fresh stats and no equipment: attack (10+0)*3+5 = 35, maxHp 100+0+5*5 = 125 and
    // maxMp 50; at level 3 the next level needs 300 experience.
    playerAttack = (attackStat + bonus[0]) * 3 + agilityStat;
    player.maxHp = hpStat + bonus[2] + (defenseStat + bonus[1]) * 5;
    player.maxMp = mpStat + bonus[3];
    nextLevelExp = player.level * 100;
  }

  /**
   * The combo ends after 20 frames without a hit.
   */
  public static void updateCombo() {
    // Each call counts a frame; once comboTimer passes 20 the count clears, and it keeps clearing
    // until the timer is lowered again.
    if (++comboTimer > 20) {
      comboCount = 0;
    }
  }

  // items and gold

  public static void resetInventory() {
    for (int j = 0; j < itemCounts.length; j++) {
      itemCounts[j] = 0;
      storedCounts[j] = 0;
    }
    for (int j = 0; j < equipped.length; j++) {
      // -1 marks an empty slot, which getEquipmentBonuses skips.
      equipped[j] = -1;
    }
    quickSlots[0] = 0;
    quickSlots[1] = 0;
    gold = 0;
  }

  /**
   * Adds count of an item; false when the bag would hold more than 99 of it. With use, an
   * equipment piece is put on and a potion goes into its quick slot (hp first, mp second).
   */
  public static boolean addItem(int id, int count, boolean use) {
    // Worked: with 98 held, adding 2 is refused and nothing is added; there are never partial
    // adds.
    if (itemCounts[id] + count > 99) {
      return false;
    }
    itemCounts[id] += count;
    if (use) {
      int category = items[id].category;
      // Categories 0 to 5 are equipment, one worn slot each; 7 and 8 are potions, where category 7
      // takes quick slot 0 and 8 takes slot 1.
      if (category <= 5) {
        equipped[category] = id;
      } else if (category == 7 || category == 8) {
        quickSlots[category - 7] = id;
      }
    }
    return true;
  }

  /**
   * Takes up to count of an item; a piece no longer held is taken off.
   */
  public static void removeItem(int id, int count) {
    // Clamped at 0, so taking more than is held empties the stack.
    itemCounts[id] = (short) Math.max(0, itemCounts[id] - count);
    // The slot is emptied only when the last one goes and this very item is worn; the stats are
    // then derived again without its bonus.
    if (itemCounts[id] == 0 && items[id].category <= 5 && equipped[items[id].category] == id) {
      equipped[items[id].category] = -1;
      recalcStats();
    }
  }

  public static void addGold(int amount) {
    gold += amount;
  }

  /**
   * The items whose ids lie from lo to hi: the candidates of the rarest drop tier.
   */
  public static ItemData[] filterItems(ItemData[] list, int lo, int hi) {
    // The matches are gathered in an ActorPool, then copied into an array of exactly their count,
    // which is empty when none match.
    ActorPool found = new ActorPool();
    for (int j = 0; j < list.length; j++) {
      if (list[j].id >= lo && list[j].id <= hi) {
        found.add(list[j]);
      }
    }
    ItemData[] result = new ItemData[found.size];
    found.copyInto(result);
    return result;
  }

  /**
   * Uses one of a held item: a potion heals and is spent, equipment is put on.
   */
  public static void useItem(ItemData item) {
    if (itemCounts[item.id] <= 0) {
      return;
    }
    // Equipment stays in the bag; using it only replaces the piece worn in its category.
    if (item.category <= 5) {
      equipped[item.category] = item.id;
      recalcStats();
      return;
    }
    if (item.category == 7 || item.category == 8) {
      // Bonus 2 and 3 are the hp and mp the potion restores.
      Actor.playerRef.addHp(item.bonus[2]);
      Actor.playerRef.addMp(item.bonus[3]);
      itemCounts[item.id]--;
    }
  }

  /**
   * Attack, defense, hp, mp, critical and dodge added by the equipment worn.
   */
  public static int[] getEquipmentBonuses() {
    int[] sum = new int[6];
    // Each worn slot adds all six bonuses of its item: a sword with attack 5 and a ring with
    // attack 2 give sum[0] 7.
    for (int j = 0; j < equipped.length; j++) {
      if (equipped[j] >= 0) {
        for (int k = 0; k < 6; k++) {
          sum[k] += items[equipped[j]].bonus[k];
        }
      }
    }
    return sum;
  }

  // skills

  /**
   * A fresh game knows the first skill; skills 0 to 3 sit on keys 128 to 1024 and skill 4 on
   * the 2048 key.
   */
  public static void resetSkills() {
    for (int j = 0; j < skills.length; j++) {
      skills[j].level = 0;
      skills[j].enabled = true;
      // keySkills has 5 slots, so only the first five skills go on keys.
      if (j < keySkills.length) {
        keySkills[j] = skills[j];
      }
    }
    // This needs at least one skill in the table.
    skills[0].level = 1;
  }

  /**
   * Learns a skill at level, at most six; one that already has more points keeps them.
   */
  public static void learnSkill(int id, int level, boolean enabled) {
    // Worked: asking for 4 over a level of 2 gives 4, asking for 9 is capped at 6, and a level of
    // 5 asked for 3 keeps 5.
    skills[id].level = Math.max(skills[id].level, Math.min(level, 6));
    skills[id].enabled = enabled;
  }

  private static int keySlot(int key) {
    int slot = 0;
    // key must be one of the five skill bits, 128<<slot, so 512 is slot 2.
    while ((128 << slot) != key) {
      slot++;
    }
    return slot;
  }

  /**
   * The skill on a key, when learned and the mp suffice, costs its mp and puts the player in
   * the key's state: 128 is state 17, up to 2048, state 21.
   */
  public static void useSkill(int key) {
    int slot = keySlot(key);
    Effect skill = keySkills[slot];
    Actor player = Actor.playerRef;
    // The skill is refused without a message when it is unlearned, disabled, or the mp fall short.
    if (skill.level == 0 || !skill.enabled || player.mp < skill.mpCost) {
      return;
    }
    player.mp -= skill.mpCost;
    // Slot 0 gives state 17 and slot 4 state 21; getWeaponEffect maps the state back to the key's
    // skill.
    player.setState((byte) (17 + slot));
  }

  public static void equip(int key, Effect skill) {
    keySkills[keySlot(key)] = skill;
  }

  public static Effect getEquipped(int key) {
    return keySkills[keySlot(key)];
  }

  /**
   * The skill of the player's skill state, whose bonus the current hit adds; null otherwise.
   */
  public static Effect getWeaponEffect() {
    int state = Actor.playerRef.curState;
    // keySkills is read when the hit lands, so the bonus follows the skill on the key at that
    // moment.
    return state >= 17 && state <= 21 ? keySkills[state - 17] : null;
  }

  // quests

  public static void resetQuests() {
    for (int j = 0; j < quests.length; j++) {
      quests[j].completed = false;
      quests[j].finished = false;
      quests[j].visible = false;
    }
  }

  public static void acceptQuest(Quest quest) {
    quest.visible = true;
  }

  /**
   * Gives the reward of a quest still in the log and takes it out of the log, so the reward
   * comes once.
   */
  public static void completeQuest(Quest quest) {
    if (!quest.visible) {
      return;
    }
    // visible is cleared before the reward is given, so a second call returns early.
    quest.visible = false;
    addGold(quest.rewardGold);
    if (quest.rewardItem >= 0) {
      addItem(quest.rewardItem, 1, false);
    }
  }

  /**
   * Quest id when it is under way and its goal is met (ready to hand in), else null.
   */
  public static Quest findQuest(int id) {
    Quest quest = quests[id];
    // finished excludes a quest already handed in, even if it is still visible.
    return quest.visible && quest.completed && !quest.finished ? quest : null;
  }

  public static Quest getActiveQuest() {
    for (int j = 0; j < quests.length; j++) {
      // The first such quest in table order.
      if (quests[j].visible && !quests[j].finished) {
        return quests[j];
      }
    }
    return null;
  }

  // screens that scripts open

  public static void showDialog(MainCanvas c, String title, String text, int a, boolean b, Actor caller,
      Dialog listener) {
    c.openDialog(new Dialog(Dialog.TALK, title, new String[] {text}, caller, listener));
  }

  public static void showPrompt(MainCanvas c, String title, String text, int var, int type, boolean b, Actor caller,
      Dialog listener) {
    Dialog d = new Dialog(Dialog.PROMPT, title, new String[] {text}, caller, listener);
    d.var = var;
    d.mode = type;
    c.openDialog(d);
  }

  public static void showChoice(MainCanvas c, String[] options, int var, Actor caller) {
    Dialog d = new Dialog(Dialog.CHOICE, null, options, caller, null);
    d.var = var;
    c.openDialog(d);
  }

  public static void showStory(MainCanvas c, String[] pages, Actor portrait, int a, boolean b, Actor caller,
      Dialog listener) {
    Dialog d = new Dialog(Dialog.STORY, null, pages, caller, listener);
    d.portrait = portrait;
    c.openDialog(d);
  }

  public static void showBanner(MainCanvas c, String text, int a, int b, Actor caller, Dialog listener) {
    c.openDialog(new Dialog(Dialog.BANNER, null, new String[] {text}, caller, listener));
  }

  public static void showList(MainCanvas c, boolean b, int a, short[] values, Actor caller, Dialog listener) {
    Dialog d = new Dialog(Dialog.LIST, null, null, caller, listener);
    d.values = values;
    // a names the script variable, and b has the picked item given.
    d.mode = a;
    d.flag = b;
    c.openDialog(d);
  }

  public static void showTrade(MainCanvas c, int a, Actor caller, Dialog listener, int b, String title,
      String[] labels, boolean flag) {
    Dialog d = new Dialog(Dialog.TRADE, title, labels, caller, listener);
    // a is the script variable and b the price of every offer.
    d.var = a;
    d.mode = b;
    d.flag = flag;
    c.openDialog(d);
  }

  public static void openStore(MainCanvas c, Actor caller, Dialog listener) {
    c.openDialog(new Dialog(Dialog.STORE, "商店", null, caller, listener));
  }

  public static void openStorage(Actor caller) {
    canvas.openDialog(new Dialog(Dialog.STORAGE, "仓库", null, caller, null));
  }

  public static void openSmith(Actor caller) {
    canvas.openDialog(new Dialog(Dialog.SMITH, "铁匠", null, caller, null));
  }

  public static void showQuest(MainCanvas c, String title, Quest quest, int mode, int a, String text, String[] labels,
      int reward, Actor caller, Dialog listener) {
    Dialog d = new Dialog(Dialog.QUEST, title, labels, caller, listener);
    d.quest = quest;
    d.mode = mode;
    d.var = a;
    d.text = text;
    c.openDialog(d);
  }

  public static void openSaveMenu(MainCanvas c, Actor caller, Dialog listener) {
    c.openDialog(new Dialog(Dialog.SAVE, "保存", null, caller, listener));
  }

  // scenes and the world

  /**
   * While a scene runs only kind 1 actors tick fully; the others only animate.
   */
  public static void startScene() {
    cutsceneActive = true;
  }

  public static void endScene() {
    cutsceneActive = false;
  }

  /**
   * A sequence locks the player's attacks, skills and items until it ends.
   */
  public static void beginSequence() {
    inputLocked = true;
  }

  public static void endSequence() {
    inputLocked = false;
  }

  public static void setLetterbox(boolean on) {
    letterbox = on;
  }

  public static void setWeather(boolean rainOn, boolean snowOn) {
    rain = rainOn;
    snow = snowOn;
  }

  /**
   * Lays tile over a ground cell of the current map, kept for the map's next loads and in the
   * save; the canvas shows it on its next refresh.
   */
  public static void setMapFlag(int cell, int tile) {
    short[] old = mapFlags[currentMap];
    // Each call adds one cell and tile pair, so a cell laid twice is kept twice, and loadMap
    // applies both in order.
    short[] grown = new short[old.length + 2];
    System.arraycopy(old, 0, grown, 0, old.length);
    grown[old.length] = (short) cell;
    grown[old.length + 1] = (short) tile;
    mapFlags[currentMap] = grown;
    // The tile is written into the live ground as well, so it shows without reloading the map.
    layers[0][cell] = (byte) tile;
  }

  // saves: one record in the record store "save"

  /**
   * Writes what the game needs to go on where it was, the smith's work on items included.
   */
  public static void saveGame() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    Actor player = Actor.playerRef;
    // Twenty-three ints in a fixed order that loadGame reads back one by one; currentMap and the
    // position come back as targetMap, warpX and warpY.
    int[] values = {playerKind, currentMap, player.posX, player.posY, player.level, player.hp, player.mp,
        player.maxHp, player.maxMp, attackStat, defenseStat, hpStat, mpStat, agilityStat, baseCritical, baseDodge,
        experience, nextLevelExp, skillSlots, gold, quickSlots[0], quickSlots[1], maxCombo};
    for (int j = 0; j < values.length; j++) {
      out.writeInt(values[j]);
    }
    for (int j = 0; j < itemCounts.length; j++) {
      out.writeShort(itemCounts[j]);
      out.writeShort(storedCounts[j]);
      // Only bonus 0 and 1 are saved, the two the smith raises.
      out.writeShort(items[j].bonus[0]);
      out.writeShort(items[j].bonus[1]);
    }
    for (int j = 0; j < equipped.length; j++) {
      out.writeShort(equipped[j]);
    }
    for (int j = 0; j < skills.length; j++) {
      out.writeByte(skills[j].level);
      out.writeBoolean(skills[j].enabled);
    }
    for (int j = 0; j < keySkills.length; j++) {
      // Keys are saved as skill indexes and turned back into Effects on load.
      out.writeByte(indexOf(skills, keySkills[j]));
    }
    for (int j = 0; j < quests.length; j++) {
      out.writeBoolean(quests[j].completed);
      out.writeBoolean(quests[j].finished);
      out.writeBoolean(quests[j].visible);
    }
    for (int j = 0; j < scriptVars.length; j++) {
      out.writeShort(scriptVars[j]);
    }
    for (int j = 0; j < mapFlags.length; j++) {
      // Each map's flags are written as a length followed by its pairs.
      out.writeShort(mapFlags[j].length);
      for (int k = 0; k < mapFlags[j].length; k++) {
        out.writeShort(mapFlags[j][k]);
      }
    }
    byte[] data = bytes.toByteArray();
    RecordStore store = RecordStore.openRecordStore("save", true);
    // The first save adds record 1 and later saves overwrite it, so there is a single save slot.
    if (store.getNumRecords() == 0) {
      store.addRecord(data, 0, data.length);
    } else {
      store.setRecord(1, data, 0, data.length);
    }
    store.closeRecordStore();
  }

  private static int indexOf(Object[] list, Object item) {
    for (int j = 0; j < list.length; j++) {
      if (list[j] == item) {
        return j;
      }
    }
    return -1;
  }

  /**
   * Reads the save back and sets loadingSave, the saved values and the warp place, so that
   * loading the saved map brings the player back through initPlayer. False with no save.
   */
  public static boolean loadGame() throws Exception {
    // Opening with create true makes an empty store when none exists, which then counts as no
    // save.
    RecordStore store = RecordStore.openRecordStore("save", true);
    if (store.getNumRecords() == 0) {
      store.closeRecordStore();
      return false;
    }
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    playerKind = in.readInt();
    // The saved map goes into targetMap, not currentMap, so that enterTargetMap loads it.
    targetMap = in.readInt();
    warpX = in.readInt();
    warpY = in.readInt();
    // The player's values wait in the saved fields, because the player actor only exists once the
    // map loads.
    savedLevel = in.readInt();
    savedHp = in.readInt();
    savedMp = in.readInt();
    savedMaxHp = in.readInt();
    savedMaxMp = in.readInt();
    attackStat = in.readInt();
    defenseStat = in.readInt();
    hpStat = in.readInt();
    mpStat = in.readInt();
    agilityStat = in.readInt();
    baseCritical = in.readInt();
    baseDodge = in.readInt();
    experience = in.readInt();
    nextLevelExp = in.readInt();
    skillSlots = in.readInt();
    gold = in.readInt();
    quickSlots[0] = in.readInt();
    quickSlots[1] = in.readInt();
    maxCombo = in.readInt();
    // These are read against the item table that newGame just loaded, which must be the same size
    // as when the game was saved.
    for (int j = 0; j < itemCounts.length; j++) {
      itemCounts[j] = in.readShort();
      storedCounts[j] = in.readShort();
      items[j].bonus[0] = in.readShort();
      items[j].bonus[1] = in.readShort();
    }
    for (int j = 0; j < equipped.length; j++) {
      equipped[j] = in.readShort();
    }
    for (int j = 0; j < skills.length; j++) {
      skills[j].level = in.readByte();
      skills[j].enabled = in.readBoolean();
    }
    for (int j = 0; j < keySkills.length; j++) {
      keySkills[j] = skills[in.readByte()];
    }
    for (int j = 0; j < quests.length; j++) {
      quests[j].completed = in.readBoolean();
      quests[j].finished = in.readBoolean();
      quests[j].visible = in.readBoolean();
    }
    for (int j = 0; j < scriptVars.length; j++) {
      scriptVars[j] = in.readShort();
    }
    for (int j = 0; j < mapFlags.length; j++) {
      mapFlags[j] = new short[in.readShort()];
      for (int k = 0; k < mapFlags[j].length; k++) {
        mapFlags[j][k] = in.readShort();
      }
    }
    // This makes enterTargetMap load the saved map and loadMap mark the player as standing in its
    // box.
    loadingSave = true;
    return true;
  }

  /**
   * A new game: the data as shipped (undoing the smith's work), no script variables, map flags
   * or old player, and map 0 from the start. A continue starts from here too, before the save is
   * read over it.
   */
  public static void newGame(int kind) throws Exception {
    // Reloading data.bin makes fresh item, skill and quest objects, which undoes the smith's
    // bonuses and all progress.
    loadData();
    playerKind = kind;
    for (int j = 0; j < scriptVars.length; j++) {
      scriptVars[j] = 0;
    }
    for (int j = 0; j < mapFlags.length; j++) {
      mapFlags[j] = new short[0];
    }
    Actor.playerRef = null;
    // With currentMap at -1, enterTargetMap loads targetMap, which is map 0 here.
    currentMap = -1;
    mapChanging = false;
    warping = false;
    loadingSave = false;
    warpX = -1;
    warpY = -1;
    targetMap = 0;
    gameOver = false;
    hudHidden = false;
    letterbox = false;
    rain = false;
    snow = false;
    inputLocked = false;
  }

  /**
   * Screen 10's work: the target map on a map change or a continue, else the current map again
   * for a warp.
   */
  public static void enterTargetMap() throws Exception {
    // loadMap clears loadingSave, so it is read first.
    boolean restoring = loadingSave;
    // A map change, a continue or a first start loads targetMap; otherwise, for a warp, the
    // current map is loaded again.
    loadMap(mapChanging || loadingSave || currentMap < 0 ? targetMap : currentMap);
    if (restoring) {
      // initPlayer restores the saved values; the attack derives from the restored stats
      recalcStats();
    }
    // Only now does update start running the game.
    active = true;
  }
}
