/*
 * Draws the head-up display over the game: hp and mp bars, the level, the combo count once it
 * passes one, and hp bars for claimed elites without flag 4. flash sets a countdown that paint
 * lowers once per frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game screen's head-up display: the player's hp, mp and level, the combo count, and the hp
 * of the elite actor hit last.
 */
public final class Hud {
  // frames left to flash: 0 hp, 1 mp, 2 combo
  private int[] flashTimers = new int[3];

  /**
   * element is 0, 1 or 2; on starts an eight-frame flash and off ends it at once.
   */
  public final void flash(int element, boolean on) {
    this.flashTimers[element] = on ? 8 : 0;
  }

  public final void paint(Graphics g, int width) {
    Actor player = Actor.playerRef;
    bar(g, 4, 4, 80, player.hp, player.maxHp, 0xd03030);
    bar(g, 4, 12, 80, player.mp, player.maxMp, 0x3060e0);
    g.setColor(0xffffff);
    g.drawString("Lv" + player.level, 88, 2, Graphics.TOP | Graphics.LEFT);
    if (GameEngine.comboCount > 1) {
      // Bit 1 of the timer flips every two frames, so a flash of 8 alternates yellow and orange
      // four times.
      g.setColor((this.flashTimers[2] & 2) != 0 ? 0xffff00 : 0xff8000);
      g.drawString(GameEngine.comboCount + "连击", width - 4, 40, Graphics.TOP | Graphics.RIGHT);
    }
    for (int j = 0; j < GameEngine.eliteActors.size; j++) {
      Actor elite = (Actor) GameEngine.eliteActors.get(j);
      if (elite.claimed && !elite.hasFlag(4)) {
        // Every qualifying elite uses the same spot, so the last one in the list is the bar that
        // shows.
        bar(g, width - 104, 4, 100, elite.hp, elite.maxHp, 0xa000a0);
      }
    }
    for (int j = 0; j < this.flashTimers.length; j++) {
      if (this.flashTimers[j] > 0) {
        this.flashTimers[j]--;
      }
    }
  }

  private static void bar(Graphics g, int x, int y, int width, int value, int max, int color) {
    g.setColor(0x202020);
    g.fillRect(x, y, width, 6);
    g.setColor(color);
    // The fill is scaled to value/max: 30 of 120 on width 80 fills 20; a negative value fills
    // nothing, and a max of 0 counts as 1.
    g.fillRect(x, y, width * Math.max(0, value) / Math.max(1, max), 6);
    g.setColor(0xffffff);
    g.drawRect(x, y, width, 6);
  }
}
