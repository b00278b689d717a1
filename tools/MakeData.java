/*
 * Builds every resource the game loads, in one pass from main. sprites() expands compact frame,
 * action and motion specs into one template record per actor kind through tpl, and counts them at
 * the front. data() writes items, skills and quests, deriving equipment stats and prices from
 * per-slot base and step tables. Each map is assembled as a Level whose actor, script and group
 * calls fill lists, and bytes() serialises those lists in one fixed order. SpawnIds follow the
 * order of the actor calls, and scripts must refer only to declared actors and labels, or the
 * build throws.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Writes the game's data into src/main/resources/: sprites.bin (templates), data.bin (items,
 * skills, quests), m0.bin .. m3.bin (maps), blank one-colour PNGs and silent WAVs. The layouts are
 * the ones the readers expect (big-endian, DataOutputStream). Run from the repo root:
 * java tools/MakeData.java
 */
public class MakeData {
  static final String OUT = "src/main/resources/";

  // ---- images: tiles, damage number strips and markers; each kind's sheet is 10 + its index
  static final int GRASS = 1, WALL = 2, ISO = 3, ISO_BLOCK = 4, DIGITS_A = 5, DIGITS_B = 6, CRIT = 7, MISS = 8;
  /**
   * A kind's sheet id is 10 plus its position here, so inserting a kind renumbers every later
   * sheet. writeImages and sheet() both follow this order.
   */
  static final int[] KINDS = {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
      24, 31, 32, 33, 34, 35, 36, 37, 38, 39, 43, 52, 53, 54, 55, 56, 58, 59, 61, 62, 63, 64, 65, 66, 67, 68, 69};

  /**
   * Linear search: kind 20 sits at index 19, so its sheet is i29.png. A kind that is not listed,
   * such as 6, throws.
   */
  static int sheet(int kind) {
    for (int i = 0; i < KINDS.length; i++) {
      if (KINDS[i] == kind) {
        return 10 + i;
      }
    }
    throw new IllegalArgumentException("kind " + kind);
  }

  /**
   * Bosses 17 and 62 get 128 x 128 sheets and double-size frames.
   */
  static boolean boss(int kind) {
    return kind == 17 || kind == 62;
  }

  public static void main(String[] args) throws Exception {
    new File(OUT).mkdirs();
    writeImages();
    for (int id : new int[] {1, 2, 5, 6}) {
      wav("snd" + id, 800);
    }
    wav("bgm1", 800);
    wav("bgm2", 800);
    // templates is a static list that sprites() fills and nothing clears, so sprites() must run
    // only once per program.
    write("sprites.bin", sprites());
    write("data.bin", data());
    write("m0.bin", town().bytes());
    write("m1.bin", field().bytes());
    write("m2.bin", castle().bytes());
    write("m3.bin", ruins().bytes());
  }

  // ---- art and sound

  static void writeImages() throws Exception {
    png(GRASS, 16, 16, 0x4a8a3a, false);
    png(WALL, 16, 16, 0x6a5a4a, false);
    png(ISO, 32, 16, 0x8a9a6a, true);
    png(ISO_BLOCK, 32, 16, 0x5a4a5a, true);
    png(DIGITS_A, 100, 12, 0xffffff, false);
    png(DIGITS_B, 100, 12, 0xffd040, false);
    png(CRIT, 40, 12, 0xff4040, false);
    png(MISS, 40, 12, 0xa0a0a0, false);
    for (int i = 0; i < KINDS.length; i++) {
      // Each kind's hue lies 0.137 further round the wheel than the one before, taken modulo 1.
      // Bosses get a 128 x 128 sheet, and every other kind 64 x 96.
      boolean big = boss(KINDS[i]);
      png(10 + i, big ? 128 : 64, big ? 128 : 96, Color.HSBtoRGB(i * 0.137f % 1, 0.6f, 0.9f), false);
    }
  }

  /** One flat colour; a diamond leaves the corners transparent (isometric tiles). */
  static void png(int id, int w, int h, int rgb, boolean diamond) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(rgb));
    if (diamond) {
      // The corners are the edge midpoints: for 32 x 16 they are (16, 0), (32, 8), (16, 16) and
      // (0, 8).
      g.fillPolygon(new int[] {w / 2, w, w / 2, 0}, new int[] {0, h / 2, h, h / 2}, 4);
    } else {
      g.fillRect(0, 0, w, h);
    }
    g.dispose();
    ImageIO.write(img, "png", new File(OUT + "i" + id + ".png"));
  }

  /** Silence: 8 kHz, 8-bit mono PCM, samples at the mid level 128. */
  static void wav(String name, int samples) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write("RIFF".getBytes());
    // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the samples,
    // which makes 836 for 800 samples.
    le(b, 36 + samples, 4);
    b.write("WAVEfmt ".getBytes());
    le(b, 16, 4);
    le(b, 1, 2); // PCM
    le(b, 1, 2); // mono
    le(b, 8000, 4);
    le(b, 8000, 4); // bytes per second
    le(b, 1, 2); // block align
    le(b, 8, 2); // bits per sample
    b.write("data".getBytes());
    le(b, samples, 4);
    // 800 samples at 8000 Hz last a tenth of a second.
    for (int i = 0; i < samples; i++) {
      b.write(128);
    }
    write(name + ".wav", b.toByteArray());
  }

  /**
   * Writes v little-endian, as WAV requires, in n bytes: 836 with n = 4 gives 0x44, 0x03, 0, 0.
   */
  static void le(ByteArrayOutputStream b, int v, int n) {
    for (int i = 0; i < n; i++) {
      b.write(v >> (8 * i) & 0xff);
    }
  }

  static void write(String name, byte[] bytes) throws Exception {
    try (FileOutputStream f = new FileOutputStream(OUT + name)) {
      f.write(bytes);
    }
  }

  // ---- templates

  static final int[] NO = {0, 0, 0, 0};

  /** A frame: image slot, part (0, 0, w, h), drawn at (dx, dy), body and attack boxes. */
  static int[] frame(int slot, int w, int h, int dx, int dy, int[] body, int[] atk) {
    // Returns 15 ints; tpl writes the first, the slot, as a byte and the other 14 as shorts.
    return new int[] {slot, 0, 0, w, h, dx, dy, body[0], body[1], body[2], body[3], atk[0], atk[1], atk[2], atk[3]};
  }

  /**
   * A character's frames, scaled by s: S stand, W step, U wind-up, A attack, H hurt, F airborne,
   * L lying, K wide attack, J leap. The letters name frames in the action strings.
   */
  static final String CHAR = "SWUAHFLKJ";

  /**
   * The nine frames follow CHAR's letter order, so a letter's index is its frame number. All of
   * them use image slot 0, and only A, K and J have attack boxes. With s = 2 every size and offset
   * doubles; the stand frame, for example, becomes 48 x 96 drawn at (-24, -96).
   */
  static int[][] charFrames(int s, int[] body) {
    return new int[][] {
        frame(0, 24 * s, 48 * s, -12 * s, -48 * s, body, NO),
        frame(0, 24 * s, 46 * s, -12 * s, -46 * s, body, NO),
        frame(0, 32 * s, 48 * s, -16 * s, -48 * s, body, NO),
        frame(0, 48 * s, 44 * s, -12 * s, -44 * s, body, new int[] {0, -40 * s, 44 * s, -8 * s}),
        frame(0, 28 * s, 44 * s, -16 * s, -44 * s, body, NO),
        frame(0, 44 * s, 24 * s, -22 * s, -36 * s, body, NO),
        frame(0, 48 * s, 16 * s, -24 * s, -16 * s, body, NO),
        frame(0, 64 * s, 52 * s, -32 * s, -52 * s, body, new int[] {-20 * s, -56 * s, 56 * s, 0}),
        frame(0, 36 * s, 40 * s, -18 * s, -40 * s, body, new int[] {-30 * s, -40 * s, 30 * s, 0})};
  }

  /** Effect frames: E plain, X small hitting, B big hitting. */
  static final String FX = "EXB";
  /**
   * Indices follow FX: E has no boxes, X has a small attack box and B a wide one.
   */
  static final int[][] FX_FRAMES = {
      frame(0, 24, 24, -12, -36, NO, NO),
      frame(0, 32, 32, -16, -40, NO, new int[] {-20, -44, 20, -4}),
      frame(0, 64, 48, -32, -48, NO, new int[] {-50, -60, 50, 0})};

  /** Actions written as "ticks:frames" separated by spaces, frames as letters of the alphabet. */
  static int[][] actions(String alphabet, String spec) {
    // trim drops the trailing blank that repeat() leaves, so no empty part is parsed.
    String[] parts = spec.trim().split("\\s+");
    int[][] out = new int[parts.length][];
    for (int i = 0; i < parts.length; i++) {
      String fr = parts[i].substring(parts[i].indexOf(':') + 1);
      // One slot holds the ticks, then there is one per frame letter: "2:WS" with CHAR gives {2,
      // 1, 0}.
      out[i] = new int[fr.length() + 1];
      out[i][0] = Integer.parseInt(parts[i].substring(0, parts[i].indexOf(':')));
      for (int j = 0; j < fr.length(); j++) {
        out[i][j + 1] = alphabet.indexOf(fr.charAt(j));
      }
    }
    return out;
  }

  /** n motion rows of "mask velX velY velZ accelY", all dflt except the (index, row) pairs. */
  static int[][] motions(int n, String dflt, Object... special) {
    // Every row is parsed separately, so no two rows share an array. special holds (Integer index,
    // String row) pairs, and a later pair for the same index wins.
    int[][] rows = new int[n][];
    for (int i = 0; i < n; i++) {
      rows[i] = row(dflt);
    }
    for (int i = 0; i < special.length; i += 2) {
      rows[(Integer) special[i]] = row((String) special[i + 1]);
    }
    return rows;
  }

  static int[] row(String s) {
    // Fields that are not given stay 0: "1 6" becomes {1, 6, 0, 0, 0}.
    int[] r = new int[5];
    String[] p = s.split(" ");
    for (int i = 0; i < p.length; i++) {
      r[i] = Integer.parseInt(p[i]);
    }
    return r;
  }

  // Player kinds 20..24: actions 0..19.
  static final String PLAYER_ACT = "2:S 2:WS 2:WS 1:UAAS 1:UAAS 1:UAAS 1:UAKS 2:UKS 2:HHS 2:HHS 2:FF 2:FF 2:LLLL"
      + " 2:HUS 2:HFLLLL 2:UKKKKS 1:UAKS 1:UKKS 2:S 1:UAAAS";
  // Rows not listed are mask 15 with zeros: they stop every motion, a fall's speed included.
  static final int[][] PLAYER_MOT = motions(20, "15", 1, "1 6", 2, "2 0 4", 10, "13 -3 0 -10 2", 11, "12 0 0 -3 2");
  // Enemies: 0 idle, 1 2 walk, 3..6 attacks, 7 8 hit, 9 launched, 10 bounce, 11 knocked down,
  // 12 getting up, 13 lying, 14 dying, 15 spare, 16 crouch, 17 leap, 18 landing.
  static final String ENEMY_ACT = "2:S 2:WS 2:WS 1:UUAAS 2:UAAS 1:UUAKSS 2:UKSS 2:HHS 2:HHS 2:FF 2:FF 2:FF"
      + " 2:HUS 2:LLLL 2:HFLLLL 2:S 2:UUU 2:JJ 2:JJS";
  /**
   * 19 rows, to match ENEMY_ACT's 19 actions; tpl rejects any template whose counts differ.
   */
  static final int[][] ENEMY_MOT = motions(19, "15", 1, "0 4 2", 2, "0 4 2", 9, "13 -3 0 -14 2",
      10, "13 -1 0 -4 2", 11, "13 -4 0 -8 2", 17, "12 0 0 -16 2");
  // Kinds 15, 16 and 66 (66 uses kind 16's state table): the enemy list without 2 and 15..18.
  static final int[] SHIFTED = {0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

  static final List<byte[]> templates = new ArrayList<>();

  static byte[] sprites() throws Exception {
    int[] body = {-10, -48, 10, 0};
    int[] foe = {-12, -50, 12, 0};
    int[][] foeFrames = charFrames(1, foe);
    int[][] enemyAct = actions(CHAR, ENEMY_ACT);
    // Takes SHIFTED's rows from the action and motion tables in step, so the 15 actions and the 15
    // motion rows stay paired.
    int[][] shiftAct = new int[SHIFTED.length][];
    int[][] shiftMot = new int[SHIFTED.length][];
    for (int i = 0; i < SHIFTED.length; i++) {
      shiftAct[i] = enemyAct[SHIFTED[i]];
      shiftMot[i] = ENEMY_MOT[SHIFTED[i]];
    }
    int[][] dot = {frame(0, 8, 8, -4, -8, NO, NO)};
    // Kinds 0 and 4, the maps' runner and portals, are a single 8 x 8 dot with one motionless
    // action.
    tpl(0, 1, dot, actions("S", "1:S"), motions(1, "0"));
    tpl(4, 1, dot, actions("S", "1:S"), motions(1, "0"));
    // Townsfolk, kind 1 with typeFlags 2, have a stand action and two step actions. The stand row
    // has mask 3 and the two step rows velX 4.
    tpl(1, 2, charFrames(1, body), actions(CHAR, "2:S 2:WS 2:WS"), motions(3, "3", 1, "0 4", 2, "0 4"));
    tpl(2, 0, FX_FRAMES, actions(FX, "1:EE 1:EEE 1:EE 1:EEE 1:EE 1:EEE 1:EE 1:EEE"), motions(8, "0"));
    // Damage number: frames strip A, strip B, strip A, crit marker, miss marker.
    int[][] digits = {frame(0, 100, 12, 0, 0, NO, NO), frame(1, 100, 12, 0, 0, NO, NO), frame(0, 100, 12, 0, 0, NO, NO),
        frame(2, 40, 12, 0, 0, NO, NO), frame(3, 40, 12, 0, 0, NO, NO)};
    // Frame slots 0 to 3 index this image list, so slot 2 is the CRIT sheet and slot 3 the MISS
    // sheet. The two actions show strip A and strip B.
    tpl(3, 0, new int[] {DIGITS_A, DIGITS_B, CRIT, MISS}, digits, actions("01", "1:0 1:1"), motions(2, "0"));
    for (int k : new int[] {5, 7, 8, 9, 10, 11, 12, 13, 14, 17, 18, 19, 61, 62}) {
      // Enemies get typeFlags 14. Bosses swap in double-size frames with a 60 x 90 body box.
      tpl(k, 14, boss(k) ? charFrames(2, new int[] {-30, -90, 30, 0}) : foeFrames, enemyAct, ENEMY_MOT);
    }
    for (int k : new int[] {15, 16, 66}) {
      tpl(k, 14, foeFrames, shiftAct, shiftMot);
    }
    for (int k = 20; k <= 24; k++) {
      // All five player kinds share one frame set and the 20-action tables.
      tpl(k, 10, charFrames(1, body), actions(CHAR, PLAYER_ACT), PLAYER_MOT);
    }
    // Effects: kind, typeFlags (0 player's, 4 hostile), actions. Their motion rows stay 0 (their
    // code sets any velocity) except the flying waves 56 and 59, which move by velX.
    Object[][] effects = {{52, 0, "1:EEE ".repeat(20)}, {53, 0, "1:EE 1:XXX 1:EE"}, {54, 0, "1:EE 1:EE 1:XXE"},
        {55, 0, "1:BBBB"}, {56, 0, "1:EE 1:XX 1:EE"}, {58, 0, "1:EE 1:BB 1:EE"}, {59, 0, "1:EE 1:XX 1:EE"},
        {63, 0, "1:EE 1:XX 1:EE"}, {64, 0, "1:EE 1:XX 1:EE"}, {38, 0, "1:EEEEEE"}, {31, 4, "1:XXX 1:XX 1:XX"},
        {32, 4, "1:X 1:EEE"}, {33, 4, "1:X 1:EEE"}, {34, 4, "1:X 1:EEE"}, {39, 4, "1:X 1:EEE"}, {35, 4, "1:XXXX"},
        {36, 4, "1:XX"}, {37, 4, "1:XX"}, {65, 4, "1:EE 1:XX 1:EE"}, {67, 4, "1:EE 1:EE 1:XXX"},
        {69, 4, "1:EE 1:BB 1:EE"}};
    for (Object[] e : effects) {
      int kind = (Integer) e[0];
      int[][] acts = actions(FX, (String) e[2]);
      // 56 and 59 move by velX 10 and 8 in every action; row 2 is then replaced so that the third
      // action stands still. Both specs have exactly three actions, so mot[2] exists.
      int[][] mot = motions(acts.length, kind == 56 ? "1 10" : kind == 59 ? "1 8" : "0");
      if (kind == 56 || kind == 59) {
        mot[2] = row("1 0"); // the burst stops
      }
      tpl(kind, (Integer) e[1], FX_FRAMES, acts, mot);
    }
    tpl(68, 4, charFrames(1, NO), actions(CHAR, "2:SS 2:WS 1:UAAS"), motions(3, "0"));
    // Drop: one action per item category.
    tpl(43, 0, new int[][] {frame(0, 12, 12, -6, -12, NO, NO)}, actions("S", "1:S ".repeat(10)), motions(10, "0"));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    // The count comes first, so the number of records is known before they are read. Records
    // appear in the order in which tpl was called.
    o.writeShort(templates.size());
    for (byte[] t : templates) {
      o.write(t);
    }
    return b.toByteArray();
  }

  static void tpl(int kind, int typeFlags, int[][] frames, int[][] acts, int[][] mot) throws Exception {
    tpl(kind, typeFlags, new int[] {sheet(kind)}, frames, acts, mot);
  }

  static void tpl(int kind, int typeFlags, int[] images, int[][] frames, int[][] acts, int[][] mot)
      throws Exception {
    if (mot.length != acts.length) {
      throw new IllegalStateException("kind " + kind + ": one motion row per action");
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    // Record: short kind, byte typeFlags, byte image count with a short per image, and byte motion
    // count with five bytes per row. Then byte frame count with a byte slot and 14 shorts per
    // frame, and byte action count with ticks, frame count and frame bytes per action.
    o.writeShort(kind);
    o.writeByte(typeFlags);
    o.writeByte(images.length);
    for (int id : images) {
      o.writeShort(id);
    }
    o.writeByte(mot.length);
    for (int[] r : mot) {
      for (int v : r) {
        // writeByte keeps the low 8 bits, so negatives such as -14 go out as two's-complement
        // bytes.
        o.writeByte(v);
      }
    }
    o.writeByte(frames.length);
    for (int[] fr : frames) {
      o.writeByte(fr[0]);
      for (int i = 1; i < 15; i++) {
        o.writeShort(fr[i]);
      }
    }
    o.writeByte(acts.length);
    for (int[] a : acts) {
      o.writeByte(a[0]);
      o.writeByte(a.length - 1);
      for (int i = 1; i < a.length; i++) {
        o.writeByte(a[i]);
      }
    }
    templates.add(b.toByteArray());
  }

  // ---- items, skills, quests

  // Equipment by slot (ids 0-9, 10-16, 17-23, 24-30, 31-37, 38-44), the slot's bonus at tier 0 and
  // the step per tier: attack, defense, hp, mp, critical and dodge (thousandths).
  static final String[][] EQUIP = {
      {"木剑", "铁剑", "钢剑", "青锋剑", "寒铁剑", "赤焰刀", "玄铁刀", "龙泉剑", "破军刀", "天罡剑"},
      {"布衣", "皮甲", "锁子甲", "铁甲", "鳞甲", "玄甲", "金丝甲"},
      {"布巾", "皮帽", "铁盔", "钢盔", "虎头盔", "玄铁盔", "金盔"},
      {"草鞋", "布靴", "皮靴", "铁靴", "快靴", "云靴", "金靴"},
      {"铜戒", "银戒", "金戒", "玉戒", "灵戒", "星戒", "月戒"},
      {"木坠", "铜坠", "银坠", "玉坠", "灵符", "护身符", "金符"}};
  /**
   * BASE and STEP rows follow EQUIP's slots, and their six columns follow the stat order in the
   * comment above.
   */
  static final int[][] BASE = {{5, 0, 0, 0, 0, 0}, {0, 3, 0, 0, 0, 0}, {0, 2, 10, 0, 0, 0}, {0, 1, 0, 0, 0, 10},
      {2, 0, 0, 0, 10, 0}, {0, 0, 20, 10, 0, 0}};
  static final int[][] STEP = {{6, 0, 0, 0, 5, 0}, {0, 3, 10, 0, 0, 0}, {0, 2, 10, 0, 0, 0}, {0, 1, 0, 0, 0, 5},
      {2, 0, 0, 0, 10, 0}, {0, 0, 20, 10, 0, 5}};
  // Materials: ids 45..67, then 72..76.
  static final String MATERIALS = "兽皮 兽骨 兽牙 铁矿 铜矿 银矿 金矿 木材 草药 毒囊 羽毛 蛛丝 石块 鳞片 兽角 晶石 灵石 火石 冰晶 雷石 碎布 麻绳 树脂"
      + " 龙鳞 凤羽 玄冰 赤铜 宝珠";
  static final Object[][] SKILLS = { // name, type, mp cost, bonus
      {"突刺", 0, 4, 10}, {"回旋斩", 1, 6, 15}, {"剑气", 2, 8, 20}, {"连环击", 7, 10, 25},
      {"环身剑", 3, 12, 30}, {"流星雨", 4, 20, 40}, {"鬼火", 5, 14, 35}, {"漩涡", 6, 16, 40}};
  static final Object[][] QUESTS = { // name, text, reward gold, reward item
      {"拜见长老", "去镇子东边见一见长老。", 50, 68}, {"收集兽皮", "替猎人带回三张兽皮。", 200, 1},
      {"清剿原野", "打退原野上的兽群。", 300, 10}, {"古堡之主", "击败东方古堡里的首领。", 1000, 9}};

  static byte[] data() throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    // 78 items: 45 pieces of equipment (10 swords plus 5 slots of 7), 23 materials, 4 potions, 5
    // rare materials and gold. Ids follow the write order, so the potions are 68 to 71 and gold is
    // 77.
    o.writeShort(78);
    for (int slot = 0; slot < EQUIP.length; slot++) {
      for (int t = 0; t < EQUIP[slot].length; t++) {
        int[] bonus = new int[6];
        for (int i = 0; i < 6; i++) {
          // A tier's stat is base + step * tier: the tier-2 sword 钢剑 has attack 5 + 6 * 2 = 17 and
          // critical 10.
          bonus[i] = BASE[slot][i] + STEP[slot][i] * t;
        }
        // The price grows with the square of the tier: 60, 240, 540 and so on.
        item(o, EQUIP[slot][t], slot, 60 * (t + 1) * (t + 1), bonus);
      }
    }
    String[] mats = MATERIALS.split(" ");
    for (int i = 0; i < 23; i++) {
      // Materials cycle through eight prices from 10 to 45: mats[9] costs 10 + 5 * 1 = 15.
      item(o, mats[i], 6, 10 + 5 * (i % 8), new int[6]);
    }
    // The potions' amounts sit in the hp and mp bonus fields; the menu test sees item 69 restore
    // 50 mp.
    item(o, "小红药", 7, 30, new int[] {0, 0, 100, 0, 0, 0});
    item(o, "小蓝药", 8, 40, new int[] {0, 0, 0, 50, 0, 0});
    item(o, "大红药", 7, 100, new int[] {0, 0, 300, 0, 0, 0});
    item(o, "大蓝药", 8, 120, new int[] {0, 0, 0, 150, 0, 0});
    for (int i = 23; i < 28; i++) {
      item(o, mats[i], 6, 300, new int[6]);
    }
    item(o, "金币", 9, 1, new int[6]);
    o.writeShort(SKILLS.length);
    for (Object[] s : SKILLS) {
      // Per skill: the name as UTF, byte type, byte mp cost and short bonus. Per quest: two UTF
      // strings, then reward gold and reward item as shorts.
      o.writeUTF((String) s[0]);
      o.writeByte((Integer) s[1]);
      o.writeByte((Integer) s[2]);
      o.writeShort((Integer) s[3]);
    }
    o.writeShort(QUESTS.length);
    for (Object[] q : QUESTS) {
      o.writeUTF((String) q[0]);
      o.writeUTF((String) q[1]);
      o.writeShort((Integer) q[2]);
      o.writeShort((Integer) q[3]);
    }
    return b.toByteArray();
  }

  static void item(DataOutputStream o, String name, int category, int price, int[] bonus) throws Exception {
    o.writeUTF(name);
    o.writeByte(category);
    o.writeShort(price);
    for (int v : bonus) {
      o.writeShort(v);
    }
  }

  // ---- maps

  static final int[] NONE = {0, 0, 0, 0};

  static int[] box(int l, int t, int r, int b) {
    return new int[] {l, t, r, b};
  }

  static final int[] NEAR = box(-20, -20, 20, 20);

  static final class Level {
    /**
     * Pixel size, walkable bounds, the iso flag, tile size, grid and goal cell; bytes() writes
     * them unchanged.
     */
    int w, h, left, right, top, bottom, iso, tw, th, cols, rows, goalX, goalY;
    byte[] ground, coll;
    final List<String> texts = new ArrayList<>();
    final List<int[]> actors = new ArrayList<>(); // kind, flags, x, y, box[4], params...
    /**
     * names maps actor names to spawnIds, owners holds each script's owning spawnId, and groups
     * are lists of spawnIds.
     */
    final Map<String, Integer> names = new HashMap<>();
    final List<Integer> owners = new ArrayList<>();
    final List<List<int[]>> scripts = new ArrayList<>();
    final List<int[]> groups = new ArrayList<>();

    /** A flat map of 16 px tiles: wall rows along the top, blocked (col, row) pairs. */
    Level(int cols, int rows, int wallRows, int... blocked) {
      this.cols = cols;
      this.rows = rows;
      tw = th = 16;
      w = cols * 16;
      h = rows * 16;
      left = 0;
      right = w;
      // With 4 wall rows the walkable top is 72, 8 px below the walls. The bottom leaves one tile
      // row clear at the foot, which gives 304 for 20 rows.
      top = wallRows * 16 + 8;
      bottom = h - 16;
      ground = new byte[cols * rows];
      coll = new byte[cols * rows];
      for (int i = 0; i < cols * rows; i++) {
        // Cell i lies in row i / cols, so the first wallRows rows are wall tiles and solid.
        boolean wall = i / cols < wallRows;
        ground[i] = (byte) (wall ? WALL : GRASS);
        coll[i] = (byte) (wall ? 1 : 0);
      }
      block(WALL, blocked);
    }

    void block(int tile, int... cells) {
      for (int i = 0; i < cells.length; i += 2) {
        // A (col, row) pair maps to index row * cols + col in both layers, and the cell is made
        // solid whatever tile is drawn there.
        ground[cells[i + 1] * cols + cells[i]] = (byte) tile;
        coll[cells[i + 1] * cols + cells[i]] = 1;
      }
    }

    /** Adds a spawn record; its spawnId is its index, and scripts may name it. */
    void actor(String name, int kind, int flags, int x, int y, int[] box, int... params) {
      if (name != null) {
        // The spawnId is the size of the list before the add. A second actor with the same name
        // replaces the first in names.
        names.put(name, actors.size());
      }
      // 8 fixed fields come first, then the params; bytes() writes every field from x onwards as a
      // short.
      int[] r = new int[8 + params.length];
      r[0] = kind;
      r[1] = flags;
      r[2] = x;
      r[3] = y;
      System.arraycopy(box, 0, r, 4, 4);
      System.arraycopy(params, 0, r, 8, params.length);
      actors.add(r);
    }

    /** An enemy: params[0] is its level, no trigger box. */
    void enemy(int kind, int level, int flags, int x, int y) {
      actor(null, kind, flags, x, y, NONE, level);
    }

    int text(String s) {
      // Equal texts share one table entry, so a string used by two scripts is stored once.
      if (!texts.contains(s)) {
        texts.add(s);
      }
      return texts.indexOf(s);
    }

    static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|\\S+");

    /**
     * A script, one command a line: "label:" may start a line, "..." is a text (its index in the
     * map's table), @label a jump target (stored one below the labelled command), an actor's name
     * its spawnId, v*n repeats v n times, # starts a comment. The terminator {-1} is appended.
     */
    void script(String owner, String src) {
      List<List<String>> lines = new ArrayList<>();
      Map<String, Integer> labels = new HashMap<>();
      for (String line : src.split("\n")) {
        // Comments are cut before the label check, so one line may hold a label, a command and a
        // comment.
        line = line.replaceAll("#.*", "").trim();
        if (line.matches("\\w+:.*")) {
          // A label maps to the index the next command will get. A label alone on a line, such as
          // end:, names the terminator appended below.
          labels.put(line.substring(0, line.indexOf(':')), lines.size());
          line = line.substring(line.indexOf(':') + 1).trim();
        }
        if (line.isEmpty()) {
          continue;
        }
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
          tokens.add(m.group());
        }
        lines.add(tokens);
      }
      List<int[]> cmds = new ArrayList<>();
      for (List<String> tokens : lines) {
        List<Integer> words = new ArrayList<>();
        for (String t : tokens) {
          if (t.startsWith("\"")) {
            words.add(text(t.substring(1, t.length() - 1)));
          } else if (t.startsWith("@")) {
            // In afu, no: labels command 6 and end: the terminator at 7, so @no is stored as 5 and
            // @end as 6.
            words.add(need(labels, t.substring(1)) - 1);
          } else if (t.contains("*")) {
            // "-1*8" splits into the value -1 and the count 8, and adds eight -1 words.
            String[] p = t.split("\\*");
            for (int i = Integer.parseInt(p[1]); i > 0; i--) {
              words.add(Integer.parseInt(p[0]));
            }
          } else if (t.matches("-?\\d+")) {
            words.add(Integer.parseInt(t));
          } else {
            // Any other token must be a declared actor name, and it becomes that actor's spawnId;
            // an unknown name throws.
            words.add(need(names, t));
          }
        }
        cmds.add(words.stream().mapToInt(Integer::intValue).toArray());
      }
      cmds.add(new int[] {-1});
      // The owner must already have been declared with actor(), because need throws on an unknown
      // name.
      owners.add(need(names, owner));
      scripts.add(cmds);
    }

    static int need(Map<String, Integer> map, String key) {
      Integer v = map.get(key);
      if (v == null) {
        throw new IllegalArgumentException("unknown name " + key);
      }
      return v;
    }

    void group(String... members) {
      int[] g = new int[members.length];
      for (int i = 0; i < g.length; i++) {
        g[i] = need(names, members[i]);
      }
      groups.add(g);
    }

    /**
     * Map layout, in order: six shorts of size and bounds, then iso and the tile sizes as bytes,
     * then cols and rows. The ground layer and then the collision layer follow at cols * rows
     * bytes each. After them come the goal, the texts, the spawns, the scripts with their owners
     * and the groups.
     */
    byte[] bytes() throws Exception {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(b);
      for (int v : new int[] {w, h, left, right, top, bottom}) {
        o.writeShort(v);
      }
      o.writeByte(iso);
      o.writeByte(tw);
      o.writeByte(th);
      o.writeShort(cols);
      o.writeShort(rows);
      o.write(ground);
      o.write(coll);
      o.writeShort(goalX);
      o.writeShort(goalY);
      o.writeShort(texts.size());
      for (String s : texts) {
        o.writeUTF(s);
      }
      o.writeShort(actors.size());
      for (int[] r : actors) {
        // Per spawn: a zero short, byte kind, byte action 0, int flags and byte speed scale. Then
        // a byte holding twice the param count, followed by x, y, the box and the params as
        // shorts.
        o.writeShort(0);
        o.writeByte(r[0]);
        o.writeByte(0); // action
        o.writeInt(r[1]);
        o.writeByte(10); // speed scale: default
        o.writeByte(2 * (r.length - 8));
        for (int i = 2; i < r.length; i++) {
          o.writeShort(r[i]);
        }
      }
      o.writeShort(scripts.size());
      for (int i = 0; i < scripts.size(); i++) {
        o.writeShort(owners.get(i));
        o.writeShort(scripts.get(i).size());
        for (int[] c : scripts.get(i)) {
          // Each command is a byte word count followed by its words as shorts, so jump targets and
          // -1 fit.
          o.writeByte(c.length);
          for (int v : c) {
            o.writeShort(v);
          }
        }
      }
      o.writeShort(groups.size());
      for (int[] g : groups) {
        o.writeByte(g.length);
        for (int id : g) {
          o.writeShort(id);
        }
      }
      return b.toByteArray();
    }
  }

  /** Map 0, the town: 480 x 320, townsfolk, a start-up runner and a portal to the field. */
  static Level town() {
    // 30 x 20 tiles make 480 x 320 px. The pairs after the 4 wall rows block (13, 12), (14, 12),
    // (13, 13), (14, 13), (6, 8) and (23, 9).
    Level m = new Level(30, 20, 4, 13, 12, 14, 12, 13, 13, 14, 13, 6, 8, 23, 9);
    // This spawn order fixes the ids the tests use: afu 2, shop 3, hunter 4, elder 5 and east 8.
    m.actor("player", 20, 0, 48, 180, NONE);
    m.actor("runner", 0, 0, 0, 0, NONE);
    m.actor("afu", 1, 0, 120, 120, NEAR);
    m.actor("shop", 1, 1, 200, 110, NEAR);
    m.actor("hunter", 1, 1, 300, 120, NEAR);
    m.actor("elder", 1, 1, 400, 200, NEAR);
    m.actor("aming", 1, 0, 140, 260, NEAR);
    m.actor("child", 1, 0, 240, 260, NONE);
    m.actor("east", 4, 0, 472, 190, box(-16, -40, 8, 40));
    // On a fresh load var 50 is 0, so the check falls through, sets it to 1 and shows the banner.
    // Once var 50 is 1, the check jumps to done.
    m.script("runner", """
        22 1
        3 50 4 0 0 @done     # var 50: the welcome was shown (records reload with the map)
        2 50 0 0 1
        25 "欢迎来到青石镇" 30 0
        done: 36 runner 3 1  # flag 8: this runner stops
        """);
    m.script("afu", """
        11 "阿福" "镇外的原野上最近野兽很多。" 0 0
        11 "阿福" "要听听镇上的传闻吗?" 0 0
        13 10                # yes or no into var 10
        3 10 4 0 1 @no
        11 "阿福" "听说东边的古堡里住着一个怪物。" 0 0
        4 @end
        no: 25 "下次再聊吧" 30 0
        end:
        """);
    // Each "3 11 4 0 k @x" goes on to the next line when var 11 equals k and jumps otherwise. Row
    // 0 opens the store (12), row 1 storage (46), row 2 the smith (47), and -1 reaches end.
    m.script("shop", """
        15 "买卖" "仓库" "铁匠" "离开" -1 -1 11
        3 11 4 0 0 @storage
        12
        4 @end
        storage: 3 11 4 0 1 @smith
        46
        4 @end
        smith: 3 11 4 0 2 @end
        47
        end:
        """);
    // The order of the checks matters. Finished is tested first, then whether the quest can be
    // handed in, and only when no quest is under way at all is quest 2 offered and made visible.
    m.script("hunter", """
        28 2 24              # var 24: quest 2 once finished, else -1
        3 24 4 0 -1 @done
        29 20                # var 20: the quest under way, else -1
        27 2 21 1 25 "兽群打退了吗?" "交付" "稍后" -1*8  # var 21: quest 2 when it can be handed in
        3 21 4 0 2 @notready
        3 25 4 0 0 @end      # var 25: the label chosen; only 交付 hands in
        19 2
        4 @done
        notready: 3 20 4 0 -1 @busy
        18 2 300
        2 22 0 0 1
        2 23 0 0 2
        31 20 23 22          # var 20 is -1, so the quest id comes from var 23: visible
        4 @end
        busy: 11 "猎人" "先把手头的事办完吧。" 0 0
        4 @end
        done: 11 "猎人" "多谢你清剿了原野。" 0 0
        end:
        """);
    // Var 51 is set before the gifts and is saved with the game, so after a continue the elder
    // goes from his story straight to the trade.
    m.script("elder", """
        24 1 "青石镇已有百年历史。" "东方的古堡近来不太平。" "年轻人,拿上这些去吧。" -1*5 0 0 0 0 0
        3 51 4 0 0 @trade    # var 51: the gifts were given, before any save
        2 51 0 0 1
        20 0 12 68 69 1 11 -1*36  # pick one reward item (given), its id into var 12
        62 68 3 1            # give 3 potions, with a prompt
        64 1 5 1             # learn skill 5
        69 5                 # and put it on the 2048 key
        trade: 17 13 50 "交换" "兽皮" "兽骨" "兽牙" -1*7 0  # offers at 50 gold, the index into var 13
        3 13 4 0 0 @bone     # give the offer bought
        62 45 1 1
        bone: 3 13 4 0 1 @tooth
        62 46 1 1
        tooth: 3 13 4 0 2 @menu
        62 47 1 1
        menu: 14
        23
        22 2
        """);
    // 3 + 4 makes var 30 equal 7, so the check falls through and the child is moved before Aming
    // speaks.
    m.script("aming", """
        2 30 0 0 3
        2 31 0 0 4
        2 30 1 1 0 31        # var 30 += var 31
        3 30 4 0 7 @talk
        40 child 1 4 320 260 1
        40 child 1 4 240 260 1
        talk: 11 "阿明" "孩子们总在镇上跑来跑去。" 0 0
        """);
    // Portal commands hold the target map in word 3, a target spawn in word 4 (-1 for none), and x
    // and y in words 5 and 6. This one lands on map 1 at (72, 160).
    m.script("east", "50 0 0 1 -1 72 160 0");
    return m;
  }

  /** Map 1, the field: 960 x 320, enemies, an elite, a hidden fight group, portals, the world demo. */
  static Level field() {
    // 60 x 20 tiles, 960 x 320 px, with four wall rows and blocks at (20, 10), (21, 10), (40, 14)
    // and (41, 14).
    Level m = new Level(60, 20, 4, 20, 10, 21, 10, 40, 14, 41, 14);
    m.goalX = 3;
    m.goalY = 2;
    m.actor("player", 20, 0, 72, 160, NONE);
    m.actor("west", 4, 0, 8, 190, box(-8, -40, 16, 40));
    m.actor("east", 4, 0, 952, 190, box(-16, -40, 8, 40));
    m.actor("north", 4, 0, 480, 76, box(-24, -4, 24, 12));
    m.actor("warpA", 4, 0, 240, 120, box(-12, -12, 12, 12));
    m.actor("warpB", 4, 0, 720, 120, box(-12, -12, 12, 12));
    // The seven enemies take spawnIds 6 to 12, after the player and the five portals. The elite is
    // 13, the wolves 14 to 16, the guard 17, the world demo 18 and the traveller 19.
    m.enemy(5, 1, 0, 200, 250);
    m.enemy(7, 1, 0, 320, 220);
    m.enemy(8, 2, 0, 400, 280);
    m.enemy(9, 2, 0, 500, 240);
    m.enemy(10, 2, 0, 540, 150);
    m.enemy(11, 3, 0, 760, 280);
    m.enemy(12, 3, 0, 820, 200);
    m.actor("elite", 18, 0x100, 880, 240, NONE, 3);
    // The wolves start with flag 16, which the guard's 41 commands clear.
    m.actor("wolf1", 5, 16, 660, 150, NONE, 2);
    m.actor("wolf2", 7, 16, 680, 210, NONE, 2);
    m.actor("wolf3", 9, 16, 650, 270, NONE, 2);
    m.actor("guard", 1, 0, 600, 180, NEAR);
    m.actor("world", 1, 0, 140, 120, NEAR);
    m.actor("traveller", 1, 0, 180, 280, NONE);
    // The actor that runs 42 belongs to the group: enterCombat finds the group by it, and the
    // engine counts every other member.
    m.group("guard", "wolf1", "wolf2", "wolf3");
    m.script("west", "50 0 0 0 -1 424 250 1");
    m.script("east", "50 0 0 2 -1 240 160 0");
    m.script("north", "50 0 0 3 -1 72 190 0");
    m.script("warpA", "50 0 0 1 warpB 780 120 0");
    m.script("warpB", "50 0 0 -1 warpA 300 120 1");
    m.script("guard", """
        36 world 3 1         # flag 8 on the world demo, whose parked 45 would end this scene
        41 wolf1 1           # revive, word 2 = 1 clears flag 8 so the AI runs
        41 wolf2 1
        41 wolf3 1
        42 guard wolf1       # fight; resumed once the rest of the group is dead
        25 "敌人已全部击退!" 30 0
        2 26 0 0 2           # quest 2 (清剿原野) is completed: var 26 names it, var 27 is 1
        2 27 0 0 1
        30 26 26 27
        52 player 1
        36 guard 3 1         # flag 8: never again
        """);
    m.script("world", """
        55 1
        44
        48
        58 1 0
        56
        52 elite 1
        0 15
        65 3 0
        52 player 1
        57
        43 210 1             # map flag: a gap in the wall at cell (30, 3)
        51
        61 2 3               # switch at (3, 2), the map's goal
        60 40
        53 wolf1 wolf2 wolf3 41
        54 42
        66 0 1
        67 elite 0 1
        32 traveller 0
        34 traveller 1
        35 traveller 200 280
        36 traveller 0 1
        39 traveller 0 43
        33 traveller
        37 -1 38 200 260
        38
        65 2 1
        49
        58 0 0
        55 0
        45                   # parks the script
        """);
    return m;
  }

  /** Isometric tile centre: x0 + (tx - ty) * 16, (tx + ty) * 8 + 8 with x0 = rows * 16. */
  static int isoX(Level m, int tx, int ty) {
    // With 20 rows x0 is 320: the boss's tile (13, 7) is at x 320 + 6 * 16 = 416 and y 20 * 8 + 8
    // = 168.
    return m.rows * 16 + (tx - ty) * 16;
  }

  static int isoY(int tx, int ty) {
    return (tx + ty) * 8 + 8;
  }

  /** Map 2, the castle: isometric 20 x 20, enemies 13..17 (17 the boss), the way out to map 6. */
  static Level castle() {
    // No wall rows. The iso settings and bounds below replace what the flat constructor computed,
    // leaving a play area of 176..464 by 88..232.
    Level m = new Level(20, 20, 0);
    m.iso = 1;
    m.tw = 32;
    m.th = 16;
    m.w = 640;
    m.h = 320;
    m.left = 176;
    m.right = 464;
    m.top = 88;
    m.bottom = 232;
    java.util.Arrays.fill(m.ground, (byte) ISO);
    // Every cell was filled with ISO; these (col, row) pairs become blocked ISO_BLOCK cells.
    m.block(ISO_BLOCK, 8, 8, 9, 8, 8, 9, 9, 9, 11, 11, 12, 11, 6, 13, 13, 6);
    m.actor("player", 20, 0, 240, 160, NONE);
    m.actor("back", 4, 0, 184, 160, box(-8, -24, 8, 24));
    m.actor("out", 4, 0, 456, 160, box(-8, -24, 8, 24));
    int[][] foes = {{13, 2, 7, 4}, {14, 2, 12, 12}, {15, 3, 10, 6}, {16, 3, 14, 10}}; // kind, level, tile
    for (int[] e : foes) {
      m.enemy(e[0], e[1], 0, isoX(m, e[2], e[3]), isoY(e[2], e[3]));
    }
    m.enemy(17, 4, 0x100, isoX(m, 13, 7), isoY(13, 7));
    m.script("back", "50 0 0 1 -1 900 120 1");
    // Map 6 with x and y of -1: the castle test sees this way out stop the game and go to the
    // title.
    m.script("out", "50 0 0 6 -1 -1 -1 0");
    return m;
  }

  /** Map 3, the ruins: flat 640 x 320, enemies 19, 61, 62, 66 and the ending. */
  static Level ruins() {
    // 40 x 20 tiles, 640 x 320 px, with blocks at (15, 10), (16, 10) and (25, 8).
    Level m = new Level(40, 20, 4, 15, 10, 16, 10, 25, 8);
    m.actor("player", 20, 0, 72, 190, NONE);
    m.actor("back", 4, 0, 8, 190, box(-8, -40, 16, 40));
    m.enemy(19, 3, 0, 200, 150);
    m.enemy(61, 3, 0, 300, 250);
    m.enemy(62, 4, 0x100, 460, 200);
    m.enemy(66, 3, 0, 380, 150);
    m.actor("hermit", 1, 1, 600, 180, NEAR);
    m.script("back", "50 0 0 1 -1 480 130 0");
    m.script("hermit", """
        11 "隐士" "你已走到旅途的尽头。" 0 0
        21
        """);
    return m;
  }
}
