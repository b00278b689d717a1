/*
 * Runs the MIDlet lifecycle. The first startApp loads the game data, builds the one canvas, hands
 * it to GameEngine and makes it full screen. Every startApp then shows the canvas and starts its
 * loop, and pause or destroy stop that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: loads the game data, creates the canvas once, shows it full screen and runs its
 * frame loop while the MIDlet is active.
 */
public final class GameMIDlet extends MIDlet {
  private MainCanvas canvas;

  protected void startApp() {
    // Only the first start builds anything; a resume after pauseApp reuses the canvas and the data
    // already loaded.
    if (this.canvas == null) {
      try {
        GameEngine.loadData();
      } catch (Exception e) {
        throw new RuntimeException("data: " + e);
      }
      this.canvas = new MainCanvas();
      GameEngine.canvas = this.canvas;
      this.canvas.setFullScreenMode(true);
    }
    Display.getDisplay(this).setCurrent(this.canvas);
    this.canvas.start();
  }

  protected void pauseApp() {
    this.canvas.stop();
  }

  protected void destroyApp(boolean unconditional) {
    if (this.canvas != null) {
      this.canvas.stop();
    }
  }
}
