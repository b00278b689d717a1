/*
 * Each frame, update rebuilds the rows with build, which also refreshes ids and keeps the cursor
 * on a row, then acts on this frame's key edges. paint calls build again, so the drawing matches
 * the state update left. On fire, the store, storage, smith, menu, save and staying trade screens
 * change GameEngine's gold, bag, store room, item bonuses and skill levels directly and stay open.
 * Prompts, choices, lists, quests and banners end through finish. finish picks the script variable
 * by type, writes the answer, has the canvas close the screen, and only then resumes the caller's
 * script.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A modal screen over the game: talk boxes, prompts, choices, story, banners, the lists and
 * shops that scripts open, the quest screen, the save screen and the in-game menu. While one is
 * open the game does not tick; the canvas calls update each frame and paint after it. Up and
 * down choose a row, left and right switch pages, fire takes and the soft key leaves. Closing
 * writes any answer into GameEngine.scriptVars first, then resumes the script that opened it.
 */
public final class Dialog {
  /**
   * The order of these codes matters: finish treats every type up to CHOICE (TALK, PROMPT and
   * CHOICE) as writing var, so a new type must not take a number below 3.
   */
  public static final int TALK = 0;
  public static final int PROMPT = 1;
  public static final int CHOICE = 2;
  public static final int STORY = 3;
  public static final int BANNER = 4;
  public static final int LIST = 5;
  public static final int TRADE = 6;
  public static final int STORE = 7;
  public static final int STORAGE = 8;
  public static final int SMITH = 9;
  public static final int QUEST = 10;
  public static final int SAVE = 11;
  public static final int MENU = 12;

  // page names: the menu's four from 0, the store's two from 4, the storage's two from 6
  private static final String[] PAGES = {"状态", "物品", "技能", "任务", "购买", "出售", "背包", "仓库"};
  /**
   * The rows match YES_NO_IDS one for one: the first row answers 1 and the second 0, and SAVE
   * reads 0 as leaving.
   */
  private static final String[] YES_NO = {"是", "否"};
  private static final int[] YES_NO_IDS = {1, 0};
  private static final String NO_GOLD = "金币不足";
  private static final String BAG_FULL = "物品过多";

  public int type;
  public String title;
  public String[] lines;
  public Actor caller;
  public Dialog listener;
  /**
   * -1 by default, so a screen that is given no variable writes nothing in finish.
   */
  public int var = -1;
  /**
   * Its meaning depends on type: for PROMPT, 0 shows the yes/no rows; for QUEST, 1 adds text; for
   * LIST, it is the script variable; for TRADE, it is the price of every offer.
   */
  public int mode;
  /**
   * For LIST it gives the picked item to the player; for TRADE it keeps the screen open after a
   * sale.
   */
  public boolean flag;
  public short[] values;
  public Actor portrait;
  public Quest quest;
  public String text;

  private int page;
  private int cursor;
  // BANNER: frames shown; STORY: lines scrolled past
  private int step;
  // what leaving writes: -1, or the last offer a staying TRADE sold
  private int answer = -1;
  // a short line under the rows (a refusal, or what was done); SAVE's result
  private String message;
  // what fire takes on each row of the last build, null when the rows only show
  private int[] ids;

  public Dialog(int type, String title, String[] lines, Actor caller, Dialog listener) {
    this.type = type;
    this.title = title;
    this.lines = lines;
    this.caller = caller;
    this.listener = listener;
  }

  /**
   * Opens a reused screen (the menu) at page with the cursor on the first row, for caller (or
   * none).
   */
  public final void open(int page, Actor caller) {
    // Everything a previous opening left behind is reset, so a reused menu shows no old message,
    // scroll or answer.
    this.caller = caller;
    this.page = page;
    this.cursor = 0;
    this.step = 0;
    this.answer = -1;
    this.message = null;
    GameEngine.getCanvas().openDialog(this);
  }

  /**
   * Closes as the player does by leaving: a prompt answers no (0), a choice or list -1, a trade
   * the last offer it sold (-1 if none).
   */
  public final void close() {
    // Leaving a prompt answers 0, the same as its second row; other types pass answer, which stays
    // -1 unless a staying trade has sold.
    finish(this.type == PROMPT ? 0 : this.answer);
  }

  /**
   * Writes answer into the screen's script variable (LIST names it in mode), closes, and resumes
   * the script.
   */
  private void finish(int answer) {
    // Worked: a LIST with mode 5 writes scriptVars[5], and a CHOICE with var 3 writes
    // scriptVars[3]; STORE, STORAGE, SMITH, SAVE, MENU, STORY and BANNER map to -1.
    int v = this.type == LIST ? this.mode
        : this.type <= CHOICE || this.type == TRADE || this.type == QUEST ? this.var : -1;
    // With the bounds check, -1 or an index past the 100 variables writes nothing instead of
    // throwing.
    if (v >= 0 && v < GameEngine.scriptVars.length) {
      GameEngine.scriptVars[v] = (short) answer;
    }
    // The variable is written and the screen closed before the script goes on, so the resumed
    // script sees both.
    GameEngine.getCanvas().closeDialog(this);
    if (this.caller != null) {
      this.caller.finishScript();
    }
  }

  private int pages() {
    return this.type == MENU ? 4 : this.type == STORE || this.type == STORAGE ? 2 : 1;
  }

  /**
   * One frame of keys: leave, page, move the cursor, or take the selected row.
   */
  public final void update() {
    // The rows are rebuilt every frame, so gold, counts and levels changed by the last fire show
    // at once, and the cursor and ids are kept valid for this frame.
    String[] rows = build();
    int n = rows == null ? 0 : rows.length;
    boolean fire = GameEngine.isKeyPressed(16);
    // The soft key is tested before any other key, so it leaves every type (a banner included),
    // even in a frame where fire is also pressed.
    if (GameEngine.isKeyPressed(16384)) {
      close();
      return;
    }
    if (this.type == BANNER) {
      // step counts the banner's frames, so it closes on fire or on its 30th frame.
      if (fire || ++this.step >= 30) {
        finish(-1);
      }
      return;
    }
    int pages = pages();
    // Keys 1 and 2 are left and right. Left adds pages-1, which is one step back modulo pages: on
    // the menu's 4 pages, left from 0 goes to 3, and right from 3 goes to 0.
    if (pages > 1 && GameEngine.isKeyPressed(1 | 2)) {
      this.page = (this.page + (GameEngine.isKeyPressed(1) ? pages - 1 : 1)) % pages;
      // The new page has other rows, so the cursor goes back to the first one and the old message
      // clears.
      this.cursor = 0;
      this.message = null;
      return;
    }
    if (n > 0 && GameEngine.isKeyPressed(4 | 8)) {
      // Up adds n-1 and wraps: with 5 rows, up from row 0 goes to row 4, and down from row 4 goes
      // to row 0.
      this.cursor = (this.cursor + (GameEngine.isKeyPressed(4) ? n - 1 : 1)) % n;
      this.message = null;
      return;
    }
    if (!fire) {
      return;
    }
    // The message from before this fire is kept, because SAVE uses it to tell that the save
    // already ran.
    String shown = this.message;
    this.message = null;
    // When the rows only show (ids null) or there are none, id is -1, which most cases ignore.
    int id = this.ids != null && n > 0 ? this.ids[this.cursor] : -1;
    switch (this.type) {
      case STORY:
        // Each fire scrolls one line, and the screen closes once fewer than three lines lie past
        // step. With 5 lines, the third fire takes step to 3 and closes; with 3 lines or fewer,
        // the first fire closes.
        if (++this.step > this.lines.length - 3) {
          finish(-1);
        }
        break;
      case CHOICE:
      case PROMPT:
      case QUEST:
        // A row answers its id. With no row (id -1) the screen closes only when mode is not 0, as
        // for a prompt without yes/no rows, and then answers -1.
        if (id >= 0 || this.mode != 0) {
          finish(id);
        }
        break;
      case LIST:
        if (id < 0) {
          break;
        }
        // With flag set, the item is given before the id is written; a stack already at 99 keeps
        // the screen open with the refusal.
        if (this.flag && !GameEngine.addItem(id, 1, false)) {
          this.message = BAG_FULL;
        } else {
          finish(id);
        }
        break;
      case TRADE:
        if (id < 0) {
          break;
        }
        // mode is the single price of every offer on this screen.
        if (GameEngine.gold < this.mode) {
          this.message = NO_GOLD;
          break;
        }
        GameEngine.addGold(-this.mode);
        // answer keeps the last sale, which a staying trade writes when the player leaves.
        this.answer = id;
        if (!this.flag) {
          finish(id);
        } else {
          this.message = "成交";
        }
        break;
      case STORE:
        if (id >= 0) {
          ItemData item = GameEngine.items[id];
          // Page 1 sells one and pays half the price, rounded down: a price of 15 gives 7. The row
          // only exists while the item is held.
          if (this.page == 1) {
            GameEngine.removeItem(id, 1);
            GameEngine.addGold(item.price / 2);
            this.message = "卖出 " + item.name;
          } else if (GameEngine.gold < item.price) {
            this.message = NO_GOLD;
          } else if (!GameEngine.addItem(id, 1, false)) {
            this.message = BAG_FULL;
          } else {
            GameEngine.addGold(-item.price);
            this.message = "得到 " + item.name;
          }
        }
        break;
      case STORAGE:
        if (id < 0) {
          break;
        }
        if (this.page == 0) {
          // Page 0 moves one from the bag to the store room; page 1 moves one back, and is refused
          // when the bag already holds 99.
          GameEngine.removeItem(id, 1);
          GameEngine.storedCounts[id]++;
        } else if (GameEngine.addItem(id, 1, false)) {
          GameEngine.storedCounts[id]--;
        } else {
          this.message = BAG_FULL;
        }
        break;
      case SMITH:
        if (id >= 0) {
          short[] bonus = GameEngine.items[id].bonus;
          // The smith raises attack (bonus[0]) when the item has any, otherwise defense
          // (bonus[1]); build lists only items that have one of the two.
          int k = bonus[0] != 0 ? 0 : 1;
          // Worked: a bonus of 3 costs (3+1)*20 = 80 gold, and the next raise, at 4, costs 100.
          int cost = smithCost(bonus[k]);
          if (GameEngine.gold < cost) {
            this.message = NO_GOLD;
          } else {
            GameEngine.addGold(-cost);
            // This changes the shared ItemData of that item id, which saveGame keeps by writing
            // bonus 0 and 1.
            bonus[k]++;
            // The worn piece's bonus feeds playerAttack and maxHp, so the stats are derived again.
            GameEngine.recalcStats();
            this.message = "强化成功";
          }
        }
        break;
      case SAVE:
        // After a save the message is shown and there are no rows, so the next fire closes; before
        // that, the second row (id 0) leaves.
        if (shown != null || id == 0) {
          finish(-1);
          break;
        }
        try {
          GameEngine.saveGame();
          this.message = "已保存";
        } catch (Exception e) {
          // A failed save also stays open with its message, and the next fire closes it.
          this.message = "保存失败";
        }
        break;
      case MENU:
        if (id < 0) {
          break;
        }
        // the bag uses an item; the skill page spends a point on a skill below six, else puts a
        // learned skill on the 2048 key
        if (this.page == 1) {
          GameEngine.useItem(GameEngine.items[id]);
        } else if (GameEngine.skillSlots > 0 && GameEngine.skills[id].level < 6) {
          GameEngine.skills[id].level++;
          GameEngine.skillSlots--;
        } else if (GameEngine.skills[id].level > 0) {
          GameEngine.equip(2048, GameEngine.skills[id]);
          this.message = "0键: " + GameEngine.skills[id].name;
        } else {
          this.message = "未学会";
        }
        break;
      default:
        // TALK only shows
        finish(-1);
        break;
    }
  }

  /**
   * The smith's price to raise a bonus of value by one: it grows with the bonus, so each raise
   * costs more than the last.
   */
  private static int smithCost(int value) {
    return (value + 1) * 20;
  }

  /**
   * The rows of the current screen and page, and in ids what fire takes on each (null when the
   * rows only show). Keeps the cursor on a row.
   *
   * LIST reads: values are up to 40 item ids (-1 unused) the player picks one of, its id goes
   * into scriptVars[mode] (-1 on leaving), and with flag the item is given (a reward to choose).
   * TRADE reads: the non-null labels are offers, each costing mode gold; picking one pays and
   * writes its index into scriptVars[var], a short refusal when the gold is short; with flag the
   * screen stays for more picks and leaving writes the last one sold (-1 when none).
   */
  private String[] build() {
    // max is enough for any type: the item, skill and quest tables, plus 40 for a LIST's values.
    int max = GameEngine.items.length + GameEngine.skills.length + GameEngine.quests.length + 40;
    String[] r = new String[max];
    int[] d = new int[max];
    int n = 0;
    // pick is false only for the menu pages whose rows only show (status and quests).
    boolean pick = true;
    switch (this.type) {
      case PROMPT:
      case SAVE:
        // SAVE shows yes/no until its message is set, and PROMPT only at mode 0; otherwise there
        // are no rows.
        if (this.type == SAVE ? this.message == null : this.mode == 0) {
          this.ids = YES_NO_IDS;
          return YES_NO;
        }
        break;
      case CHOICE:
      case TRADE:
      case QUEST:
        for (int j = 0; this.lines != null && j < this.lines.length; j++) {
          if (this.lines[j] != null) {
            r[n] = this.lines[j];
            // d keeps the index into lines, not into rows: lines {A, null, C} give rows A and C
            // with ids 0 and 2, so each offer keeps its own number.
            d[n++] = j;
          }
        }
        break;
      case LIST:
        for (int j = 0; j < this.values.length; j++) {
          int id = this.values[j];
          // Values outside the item table, such as -1, are unused slots and are skipped.
          if (id >= 0 && id < GameEngine.items.length) {
            r[n] = GameEngine.items[id].name;
            d[n++] = id;
          }
        }
        break;
      case STORE:
      case STORAGE:
      case MENU:
        if (this.type == MENU && this.page != 1) {
          // Page 0 (status) has no rows, only the body text.
          n = this.page == 2 ? skillRows(r, d) : this.page == 3 ? questRows(r) : 0;
          pick = this.page == 2;
          break;
        }
        // Page 1 of storage lists the store room; every other item page lists the bag.
        short[] counts = this.type == STORAGE && this.page == 1 ? GameEngine.storedCounts : GameEngine.itemCounts;
        boolean buy = this.type == STORE && this.page == 0;
        for (int j = 0; j < GameEngine.items.length; j++) {
          ItemData item = GameEngine.items[j];
          // The buy page offers every priced item except categories 6 and 9. The other pages show
          // held items, and the store's sell page only those that have a price.
          if (buy ? item.price > 0 && item.category != 6 && item.category != 9
              : counts[j] > 0 && (this.type != STORE || item.price > 0)) {
            // Worked: 3 held of an item priced 30 on the sell page read as its name, x3, then 15
            // and the gold sign.
            r[n] = item.name + (buy ? "" : " x" + counts[j])
                + (this.type == STORE ? " " + (buy ? item.price : item.price / 2) + "金" : "");
            d[n++] = j;
          }
        }
        break;
      case SMITH:
        for (int j = 0; j < GameEngine.equipped.length; j++) {
          int id = GameEngine.equipped[j];
          if (id >= 0) {
            short[] bonus = GameEngine.items[id].bonus;
            // k is -1 for an item with neither bonus, and such an item is left off the list.
            int k = bonus[0] != 0 ? 0 : bonus[1] != 0 ? 1 : -1;
            if (k >= 0) {
              r[n] = GameEngine.items[id].name + (k == 0 ? " 攻+" : " 防+") + bonus[k] + " " + smithCost(bonus[k])
                  + "金";
              d[n++] = id;
            }
          }
        }
        break;
      default:
        break;
    }
    // With no rows, ids is null and the cursor 0, so fire takes nothing.
    if (n == 0) {
      this.ids = null;
      this.cursor = 0;
      return null;
    }
    String[] rows = new String[n];
    System.arraycopy(r, 0, rows, 0, n);
    int[] taken = null;
    if (pick) {
      taken = new int[n];
      System.arraycopy(d, 0, taken, 0, n);
    }
    this.ids = taken;
    // The cursor stays on a row when one disappears, as when the last of an item is sold: cursor 4
    // with 4 rows left goes to 3.
    this.cursor = Math.min(this.cursor, n - 1);
    return rows;
  }

  private static int skillRows(String[] r, int[] d) {
    for (int j = 0; j < GameEngine.skills.length; j++) {
      Effect skill = GameEngine.skills[j];
      // Every skill is listed, learned or not, and the one on key 2048 is marked.
      r[j] = skill.name + " Lv" + skill.level + (GameEngine.getEquipped(2048) == skill ? " *" : "");
      d[j] = j;
    }
    return GameEngine.skills.length;
  }

  private static int questRows(String[] r) {
    int n = 0;
    for (int j = 0; j < GameEngine.quests.length; j++) {
      if (GameEngine.quests[j].visible) {
        // Only quests in the log are listed, and since these rows only show, there are no ids.
        r[n++] = GameEngine.quests[j].name;
      }
    }
    return n;
  }

  /**
   * The text above the rows, lines split by '\n'.
   */
  private String body() {
    switch (this.type) {
      case TALK:
      case PROMPT:
        return this.lines[0];
      case STORY: {
        StringBuffer b = new StringBuffer();
        // Three lines from step, the ones the next fire scrolls past.
        for (int j = this.step; j < this.step + 3 && j < this.lines.length; j++) {
          b.append(j > this.step ? "\n" : "").append(this.lines[j]);
        }
        return b.toString();
      }
      case TRADE:
        return "价格 " + this.mode + "  金币 " + GameEngine.gold;
      case STORE:
      case SMITH:
        return "金币 " + GameEngine.gold;
      case QUEST: {
        Quest q = this.quest;
        StringBuffer b = new StringBuffer(q.name).append('\n').append(q.text).append("\n奖励: 金币 ").append(q.rewardGold);
        if (q.rewardItem >= 0) {
          b.append(' ').append(GameEngine.items[q.rewardItem].name);
        }
        // Mode 1 adds the extra text under the reward.
        if (this.mode == 1 && this.text != null) {
          b.append('\n').append(this.text);
        }
        return b.toString();
      }
      case SAVE:
        // After a save the body is null, so only the message shows.
        return this.message == null ? "保存进度?" : null;
      case MENU:
        if (this.page == 0) {
          Actor p = Actor.playerRef;
          return "等级 " + p.level + "\n生命 " + p.hp + "/" + p.maxHp + "\n魔法 " + p.mp + "/" + p.maxMp + "\n攻击 "
              + GameEngine.playerAttack + "\n金币 " + GameEngine.gold + "\n经验 " + GameEngine.experience + "/"
              + GameEngine.nextLevelExp;
        }
        return this.page == 2 ? "技能点 " + GameEngine.skillSlots : null;
      default:
        return null;
    }
  }

  /**
   * Splits s into out from index n at '\n' and wherever a line would pass width; returns the new
   * count.
   */
  private static int wrap(String s, Font f, int width, String[] out, int n) {
    if (s == null) {
      return n;
    }
    int start = 0;
    // j runs up to s.length(), so the end of s closes the last line; n < out.length stops at the
    // 40 lines that paint gives.
    for (int j = 0; j <= s.length() && n < out.length; j++) {
      if (j == s.length() || s.charAt(j) == '\n') {
        out[n++] = s.substring(start, j);
        // The next line starts after the newline, which is never drawn.
        start = j + 1;
      } else if (j > start && f.substringWidth(s, start, j + 1 - start) > width) {
        out[n++] = s.substring(start, j);
        start = j;
      }
    }
    return n;
  }

  /**
   * A box over the lower part of the screen sized to its text: the title (with the page), the
   * wrapped text, the rows (scrolled so the selected one shows, highlighted) and the message.
   * A banner is one centred band; a story draws its portrait above the box.
   */
  public final void paint(Graphics g, int w, int h) {
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(f);
    // Every line takes the font height plus 2 pixels.
    int lh = f.getHeight() + 2;
    int anchor = Graphics.TOP | Graphics.LEFT;
    if (this.type == BANNER) {
      g.setColor(0x000040);
      g.fillRect(0, h / 2 - lh, w, lh * 2);
      g.setColor(0xffffff);
      g.drawString(this.lines[0], w / 2, h / 2 - lh / 2, Graphics.TOP | Graphics.HCENTER);
      return;
    }
    String[] rows = build();
    String[] text = new String[40];
    String head = this.title;
    if (pages() > 1) {
      // The index into PAGES: the menu starts at 0, the store at 4 and storage at 6, so storage
      // page 1 is index 7.
      int at = this.page + (this.type == MENU ? 0 : this.type == STORE ? 4 : 6);
      head = (head == null ? "" : head + " ") + "< " + PAGES[at] + " >";
    }
    // The text wraps at w-28, the box less its margins on both sides.
    int n = wrap(body(), f, w - 28, text, 0);
    // at most 8 rows, so that the box keeps to the lower part of the screen
    int room = Math.min(8, (h - 24) / lh - n - (head != null ? 1 : 0) - 1);
    // At least one row shows, even when the text leaves no room.
    int shown = rows == null ? 0 : Math.max(1, Math.min(rows.length, room));
    int lineCount = (head != null ? 1 : 0) + n + shown + (this.message != null ? 1 : 0);
    // The box rises from the bottom by its line count, but never above y 8: 6 lines of 14 pixels
    // on a 320 pixel screen give a top of 320-16-84 = 220.
    int top = Math.max(8, h - 16 - lineCount * lh);
    if (this.type == STORY && this.portrait != null) {
      this.portrait.drawFrame(g, 40, top - 4, 0, 0, false, false);
    }
    g.setColor(0x000040);
    g.fillRect(8, top, w - 16, h - 8 - top);
    g.setColor(0x8080c0);
    g.drawRect(8, top, w - 17, h - 9 - top);
    int y = top + 4;
    if (head != null) {
      g.setColor(0xffd060);
      g.drawString(head, 14, y, anchor);
      y += lh;
    }
    g.setColor(0xffffff);
    for (int j = 0; j < n; j++, y += lh) {
      g.drawString(text[j], 14, y, anchor);
    }
    // Once the cursor passes the window, the rows scroll so that it is the last one shown: cursor
    // 9 with 8 rows shown starts at row 2.
    int first = this.cursor >= shown ? this.cursor - shown + 1 : 0;
    for (int j = first; j < first + shown; j++, y += lh) {
      // Only rows that can be taken are highlighted.
      boolean selected = this.ids != null && j == this.cursor;
      if (selected) {
        g.setColor(0x4060c0);
        g.fillRect(12, y - 1, w - 24, lh);
      }
      g.setColor(selected ? 0xffff00 : 0xc0c0c0);
      g.drawString(rows[j], 18, y, anchor);
    }
    if (this.message != null) {
      g.setColor(0xffff80);
      g.drawString(this.message, 14, y, anchor);
    }
  }
}
