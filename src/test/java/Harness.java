/*
 * Drives the game under MicroEmulator's headless launcher with the test thread as the only clock.
 * start launches once per JVM and keeps the canvas, and from then on every frame is one explicit
 * canvas.step call. press and hold wrap key bits in GameEngine.keyDown and keyUp around those
 * steps, and newGame chains them to get from the title to a playing map.
 */
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator's headless launcher does, then stops the canvas's loop
 * thread so that tests step the frames themselves.
 */
final class Harness {
  static MainCanvas canvas;

  static void start() throws Exception {
    if (canvas == null) {
      Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
      while (GameEngine.canvas == null) {
        Thread.sleep(10);
      }
      canvas = GameEngine.canvas;
      canvas.stop();
      Thread.sleep(200);
    }
  }

  /**
   * From the title: new game, the character at index, and frames until the map plays.
   */
  static void newGame(int index) throws Exception {
    start();
    while (canvas.transitioning) {
      canvas.step();
    }
    canvas.setScreen(MainCanvas.TITLE, 0, null);
    press(16);
    for (int j = 0; j < index; j++) {
      press(2);
    }
    press(16);
    frames(20);
  }

  static void frames(int count) {
    for (int j = 0; j < count; j++) {
      canvas.step();
    }
  }

  static void press(int bit) {
    GameEngine.keyDown(bit);
    canvas.step();
    // A press takes two frames: one that sees the key down and one that sees it up.
    GameEngine.keyUp(bit);
    canvas.step();
  }

  static void hold(int bit, int count) {
    GameEngine.keyDown(bit);
    frames(count);
    GameEngine.keyUp(bit);
    canvas.step();
  }
}
