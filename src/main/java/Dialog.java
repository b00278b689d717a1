import javax.microedition.lcdui.Graphics;

/**
 * A modal screen over the game (first plain form: shows its lines; fire or the soft key closes
 * it and resumes the script that opened it).
 */
public final class Dialog {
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

  public int type;
  public String title;
  public String[] lines;
  public Actor caller;
  public Dialog listener;
  public int var = -1;
  public int mode;
  public boolean flag;
  public short[] values;
  public Actor portrait;
  public Quest quest;
  public String text;

  public Dialog(int type, String title, String[] lines, Actor caller, Dialog listener) {
    this.type = type;
    this.title = title;
    this.lines = lines;
    this.caller = caller;
    this.listener = listener;
  }

  public final void open(int page, Actor caller) {
    this.caller = caller;
    GameEngine.getCanvas().openDialog(this);
  }

  public final void update() {
    if (GameEngine.isKeyPressed(16 | 16384)) {
      close();
    }
  }

  public final void close() {
    GameEngine.getCanvas().closeDialog(this);
    if (this.caller != null) {
      this.caller.finishScript();
    }
  }

  public final void paint(Graphics g, int w, int h) {
    g.setColor(0x000040);
    g.fillRect(8, h - 120, w - 16, 112);
    g.setColor(0xffffff);
    int y = h - 116;
    if (this.title != null) {
      g.drawString(this.title, 14, y, Graphics.TOP | Graphics.LEFT);
      y += 18;
    }
    for (int j = 0; this.lines != null && j < this.lines.length; j++) {
      if (this.lines[j] != null) {
        g.drawString(this.lines[j], 14, y, Graphics.TOP | Graphics.LEFT);
        y += 18;
      }
    }
  }
}
