/*
 * Runs the whole game on one canvas. A loop thread calls step and then paints about 15 times a
 * second. Key events turn into GameEngine bit masks, which step reads to drive the title, the
 * character choice, the game or its dialogs. setScreen either switches at once or starts a fade
 * that enters the new screen while the screen is dark. paint draws the current screen and lays the
 * message and the fade overlay on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one canvas: a loop thread runs about 15 frames a second, the keys become
 * GameEngine's key bits, and paint draws the current screen: the title, the choice of
 * character, the game with its HUD and open dialog, game over, or the ending. Transition 7
 * fades out, changes the screen and fades in.
 */
public final class MainCanvas extends Canvas implements Runnable {
  public static final int TITLE = 0;
  public static final int SELECT = 1;
  public static final int GAME = 2;
  public static final int OVER = 3;
  public static final int ENDING = 21;
  /**
   * Frames in each half of a fade: 8 to darken, then the screen changes, then 8 to brighten, about
   * a second in all.
   */
  private static final int FADE = 8;

  public boolean transitioning;
  public Dialog menu = new Dialog(Dialog.MENU, "菜单", null, null, null);
  private Dialog dialog;
  /**
   * Holds TITLE, SELECT, GAME, OVER or ENDING; enterScreen maps codes 4 and 10 to these, so those
   * codes are never stored.
   */
  public int screen = TITLE;
  private int nextScreen;
  private int fade;
  private int cursor;
  private String message;
  /**
   * Frames left for the message; 30 frames at about 15 a second makes two seconds.
   */
  private int messageTimer;
  private Image background;
  /**
   * One 16-row strip of ARGB pixels, reused for every band of the fade overlay and sized to the
   * width at the first fade.
   */
  private int[] shade;
  /**
   * volatile so that clearing it from a lifecycle call is seen by the loop, which ends at its next
   * check.
   */
  private volatile Thread thread;

  public final void start() {
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  public final void stop() {
    this.thread = null;
  }

  public final void run() {
    // A loop whose thread is no longer the current value ends, so stop followed by start leaves
    // only the new thread running.
    while (this.thread == Thread.currentThread()) {
      long started = System.currentTimeMillis();
      step();
      repaint();
      serviceRepaints();
      // Each frame has 66 ms: a step that took 20 ms sleeps 46, and an overrun still sleeps 5 ms
      // so other threads get time.
      long rest = 66 - (System.currentTimeMillis() - started);
      try {
        Thread.sleep(rest > 5 ? rest : 5);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * One turn of the loop: the transition, else the current screen's keys and, in the game, the
   * open dialog, the menu that the soft key opens, or one frame of GameEngine.
   */
  public final void step() {
    GameEngine.nextKeys();
    if (this.transitioning) {
      // The fade counts 1 to 16; the new screen is entered at 8, while it is fully dark, and the
      // fade ends at 16. step returns early, so keys do nothing during a fade.
      if (++this.fade == FADE) {
        enterScreen(this.nextScreen);
      }
      if (this.fade >= FADE * 2) {
        this.transitioning = false;
      }
      return;
    }
    boolean fire = GameEngine.isKeyPressed(16);
    switch (this.screen) {
      case TITLE:
      case SELECT:
        // The cursor wraps: on the title, up from 0 gives (0 + 2 - 1) % 2 = 1.
        int options = this.screen == TITLE ? 2 : 5;
        // 1|4 is left or up; 2|8 is right or down.
        if (GameEngine.isKeyPressed(1 | 4)) {
          this.cursor = (this.cursor + options - 1) % options;
        } else if (GameEngine.isKeyPressed(2 | 8)) {
          this.cursor = (this.cursor + 1) % options;
        } else if (fire && this.cursor == 0 && this.screen == TITLE) {
          this.screen = SELECT;
        } else if (fire) {
          try {
            // On the title only cursor 1, continue, gets here, so it runs newGame(21) before
            // trying loadGame.
            GameEngine.newGame(20 + this.cursor);
            if (this.screen == SELECT || GameEngine.loadGame()) {
              setScreen(10, 7, null);
            } else {
              showMessage("没有存档", false, true);
            }
          } catch (Exception e) {
            // An exception from either newGame or loadGame shows this same message.
            showMessage("存档损坏", false, true);
          }
        }
        break;
      case GAME:
        if (this.dialog != null) {
          this.dialog.update();
        } else if (GameEngine.isKeyPressed(16384)) {
          this.menu.open(0, null);
        } else {
          GameEngine.update();
        }
        // Checking the flag keeps a game over from restarting the fade on every frame while it
        // runs.
        if (GameEngine.gameOver && !this.transitioning) {
          GameEngine.setActive(false);
          setScreen(OVER, 7, null);
        }
        break;
      default:
        // OVER and ENDING wait for fire and then fade back to the title.
        if (fire) {
          setScreen(TITLE, 7, null);
        }
        break;
    }
    if (this.messageTimer > 0) {
      this.messageTimer--;
    }
  }

  /**
   * Shows screen: through a fade when transition is 7, else at once.
   */
  public final void setScreen(int screen, int transition, Object arg) {
    // Any other transition value enters the screen in this same turn.
    if (transition == 7) {
      this.nextScreen = screen;
      this.fade = 0;
      this.transitioning = true;
      return;
    }
    enterScreen(screen);
  }

  /**
   * Screen 10 loads the map of a new game, a map change, a warp or a continue and plays it;
   * screen 4 leaves the map screens for the title.
   */
  private void enterScreen(int screen) {
    // Every screen starts with the first option chosen and no dialog open.
    this.cursor = 0;
    this.dialog = null;
    if (screen == 10) {
      try {
        GameEngine.enterTargetMap();
      } catch (Exception e) {
        throw new RuntimeException("map: " + e);
      }
      // The ground is redrawn for the new map before GAME is first painted.
      refresh(true, false);
      screen = GAME;
    } else if (screen == 4) {
      GameEngine.setActive(false);
      screen = TITLE;
    } else if (screen != GAME) {
      GameEngine.setActive(false);
    }
    this.screen = screen;
  }

  public final Dialog getActiveDialog() {
    return this.dialog;
  }

  public final void openDialog(Dialog d) {
    this.dialog = d;
  }

  /**
   * Closes d; the dialog it was opened from, if any, is shown again. The arrows let go while it
   * was open count as released in the next frame, so the player does not walk on.
   */
  public final void closeDialog(Dialog d) {
    // Only the dialog on top can close, and closing any other is ignored; its listener, which is
    // null for a dialog opened directly, becomes the open dialog.
    if (this.dialog == d) {
      this.dialog = d.listener;
      // 15 covers the four arrow bits; any that are not held now are released.
      GameEngine.keyUp(15 & ~GameEngine.keysDown);
    }
  }

  /**
   * A short line on the game screen that goes by itself after two seconds.
   */
  public final void showMessage(String text, boolean a, boolean b) {
    this.message = text;
    this.messageTimer = 30;
  }

  /**
   * Redraws what the canvas keeps drawn: with map, the map's ground (and any tiles that map
   * flags laid over it).
   */
  public final void refresh(boolean map, boolean b) {
    if (!map) {
      return;
    }
    // Each size is at least 1, because createImage rejects a size of zero.
    this.background = Image.createImage(Math.max(1, GameEngine.mapWidth), Math.max(1, GameEngine.mapHeight));
    Graphics g = this.background.getGraphics();
    g.setColor(0x101010);
    g.fillRect(0, 0, GameEngine.mapWidth, GameEngine.mapHeight);
    int tw = GameEngine.tileWidth;
    int th = GameEngine.tileHeight;
    for (int row = 0; row < GameEngine.tileRows; row++) {
      for (int col = 0; col < GameEngine.tileCols; col++) {
        // Layer 0 has one byte per tile in row-major order; & 0xff gives 0 to 255, and 0 leaves
        // the tile empty.
        int tile = GameEngine.layers[0][row * GameEngine.tileCols + col] & 0xff;
        if (tile == 0) {
          continue;
        }
        Image image = GameEngine.getImage(tile);
        if (GameEngine.isometric) {
          // Isometric centres: with tileRows 10, tw 32 and th 16, tile col 2, row 0 sits at x 160
          // + 32 = 192, y 16 + 8 = 24. The tileRows shift keeps col 0 of the last row at x 16, not
          // below zero.
          g.drawImage(image, GameEngine.tileRows * tw / 2 + (col - row) * tw / 2,
              (col + row) * th / 2 + th / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
          g.drawImage(image, col * tw, row * th, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  protected final void keyPressed(int code) {
    GameEngine.keyDown(keyBit(code));
  }

  protected final void keyReleased(int code) {
    GameEngine.keyUp(keyBit(code));
  }

  /**
   * Arrows and 2 4 6 8 walk, fire and 5 attack, 1 3 7 9 0 are the skills, * and # the quick
   * slots, and the soft keys open the menu in play and leave a screen.
   */
  private int keyBit(int code) {
    // Direct key codes are checked first; -6 and -7 count as the soft keys.
    switch (code) {
      case KEY_NUM1:
        return 128;
      case KEY_NUM3:
        return 256;
      case KEY_NUM7:
        return 512;
      case KEY_NUM9:
        return 1024;
      case KEY_NUM0:
        return 2048;
      case KEY_STAR:
        return 4096;
      case KEY_POUND:
        return 8192;
      case -6:
      case -7:
        return 16384;
      default:
        break;
    }
    // Every other key goes through game actions, which cover both the arrows and 2, 4, 6, 8; an
    // unmapped key gives 0, so it sets no bits.
    switch (getGameAction(code)) {
      case LEFT:
        return 1;
      case RIGHT:
        return 2;
      case UP:
        return 4;
      case DOWN:
        return 8;
      case FIRE:
        return 16;
      default:
        return 0;
    }
  }

  protected final void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    // The clip is reset to the whole screen before the screen is cleared.
    g.setClip(0, 0, w, h);
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    switch (this.screen) {
      case TITLE:
        drawMenu(g, "动作角色扮演", new String[] {"新游戏", "继续"});
        break;
      case SELECT:
        drawMenu(g, "选择角色", new String[] {"角色一", "角色二", "角色三", "角色四", "角色五"});
        break;
      case GAME:
        paintGame(g, w, h);
        break;
      case OVER:
        drawMenu(g, "游戏结束", new String[0]);
        break;
      default:
        drawMenu(g, "全剧终", new String[] {"感谢游玩"});
        break;
    }
    if (this.messageTimer > 0) {
      g.setColor(0xffffff);
      g.drawString(this.message, w / 2, h - 40, Graphics.TOP | Graphics.HCENTER);
    }
    if (this.transitioning) {
      // level rises to 8 at the change and then falls back: fade 4 gives alpha 128, and fade 8
      // gives min(255, 256), fully black.
      int level = this.fade < FADE ? this.fade : FADE * 2 - this.fade;
      if (this.shade == null) {
        this.shade = new int[w * 16];
      }
      for (int j = 0; j < this.shade.length; j++) {
        // Alpha sits in the top byte and the RGB is zero, so the overlay is black.
        this.shade[j] = Math.min(255, level * 256 / FADE) << 24;
      }
      for (int y = 0; y < h; y += 16) {
        // The overlay is drawn in 16-row bands, so the buffer holds w*16 ints rather than w*h; the
        // last band is cut to h - y rows.
        g.drawRGB(this.shade, 0, w, 0, y, w, Math.min(16, h - y), true);
      }
    }
  }

  private void drawMenu(Graphics g, String title, String[] options) {
    int w = getWidth();
    g.setColor(0xffffff);
    g.drawString(title, w / 2, 80, Graphics.TOP | Graphics.HCENTER);
    for (int j = 0; j < options.length; j++) {
      g.setColor(j == this.cursor ? 0xffff00 : 0xa0a0a0);
      g.drawString(options[j], w / 2, 140 + j * 24, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * The ground, the actors in depth order, the switch puzzle, weather, letterbox, HUD and the
   * open dialog.
   */
  private void paintGame(Graphics g, int w, int h) {
    // The camera position minus the view offset is the map point drawn at the screen's top-left
    // corner.
    int camX = GameEngine.getCameraX() - GameEngine.viewOffsetX;
    int camY = GameEngine.getCameraY() - GameEngine.viewOffsetY;
    if (this.background != null) {
      g.drawImage(this.background, -camX, -camY, Graphics.TOP | Graphics.LEFT);
    }
    // An insertion sort by posY draws lower actors last, over the ones behind them; the comparison
    // is strict, so equal posY keep the engine's order.
    Actor[] list = new Actor[GameEngine.actorCount];
    int count = 0;
    for (int j = 0; j < GameEngine.actorCount; j++) {
      Actor actor = GameEngine.actors[j];
      int at = count++;
      while (at > 0 && list[at - 1].posY > actor.posY) {
        list[at] = list[at - 1];
        at--;
      }
      list[at] = actor;
    }
    for (int j = 0; j < count; j++) {
      list[j].paint(g);
    }
    // A negative goalX or switchX means there is no puzzle; the goal is outlined in green and the
    // switch filled in yellow, 4 px inside its tile.
    if (GameEngine.goalX >= 0 && GameEngine.switchX >= 0) {
      int tw = GameEngine.tileWidth;
      int th = GameEngine.tileHeight;
      g.setColor(0x00ff00);
      g.drawRect(GameEngine.goalX * tw - camX, GameEngine.goalY * th - camY, tw, th);
      g.setColor(0xffff00);
      g.fillRect(GameEngine.switchX * tw - camX + 4, GameEngine.switchY * th - camY + 4, tw - 8, th - 8);
    }
    if (GameEngine.rain || GameEngine.snow) {
      g.setColor(GameEngine.snow ? 0xffffff : 0x8090ff);
      // phase rises every 40 ms; 40 streaks start spread by 67 and 151 px, snow drifts 1 and 2 px
      // per phase and rain 3 and 9.
      int phase = (int) (System.currentTimeMillis() / 40);
      for (int j = 0; j < 40; j++) {
        int x = (j * 67 + phase * (GameEngine.snow ? 1 : 3)) % w;
        int y = (j * 151 + phase * (GameEngine.snow ? 2 : 9)) % h;
        g.drawLine(x, y, x + (GameEngine.snow ? 1 : 2), y + (GameEngine.snow ? 1 : 8));
      }
    }
    // The 36-pixel bars go over the weather but under the HUD and the dialog.
    if (GameEngine.letterbox) {
      g.setColor(0);
      g.fillRect(0, 0, w, 36);
      g.fillRect(0, h - 36, w, 36);
    }
    if (!GameEngine.hudHidden && Actor.playerRef != null) {
      GameEngine.hud.paint(g, w);
    }
    if (this.dialog != null) {
      this.dialog.paint(g, w, h);
    }
  }
}
