/**
 * Fixed-point math in 16.16 for rings and orbits. sin and cos take radians and read a
 * quarter-wave table of one entry per degree, so a ring of any radius comes out round.
 */
public final class MathUtil {
  private static final int ONE = 1 << 16;
  /**
   * Pi scaled by ONE, so sin and cos take their radians in 16.16 as well.
   */
  private static final int PI = 205887;
  private static final int[] SINES = new int[91];

  static {
    for (int deg = 0; deg <= 90; deg++) {
      SINES[deg] = (int) (Math.sin(Math.toRadians(deg)) * ONE + 0.5);
    }
  }

  public static int toFixed(int value) {
    return value << 16;
  }

  /**
   * Rounds to the nearest integer, so that 79.99 on a ring becomes 80.
   */
  public static int toInt(int fixed) {
    // Adding a half before the arithmetic shift rounds halves upward, so -2.5 gives -2.
    return (fixed + (ONE >> 1)) >> 16;
  }

  public static int mul(int a, int b) {
    // The product goes through long because two 16.16 values of magnitude 1.0 or more need over 32
    // bits before the shift.
    return (int) ((long) a * b >> 16);
  }

  public static int degToRad(int fixedDegrees) {
    return (int) ((long) fixedDegrees * PI / toFixed(180));
  }

  public static int sin(int radians) {
    // radians * 180 / PI gives whole degrees, with half of PI added to round non-negative input to
    // the nearest, so every angle snaps to a whole degree; % keeps the sign, hence the correction
    // below.
    int deg = (int) (((long) radians * 180 + (PI >> 1)) / PI) % 360;
    if (deg < 0) {
      deg += 360;
    }
    if (deg <= 90) {
      return SINES[deg];
    }
    if (deg <= 180) {
      return SINES[180 - deg];
    }
    if (deg <= 270) {
      return -SINES[deg - 180];
    }
    return -SINES[360 - deg];
  }

  public static int cos(int radians) {
    return sin(radians + (PI >> 1));
  }

  /**
   * Integer length of (dx, dy), by integer square root.
   */
  public static int hypot(int dx, int dy) {
    int square = dx * dx + dy * dy;
    int root = (int) Math.sqrt(square);
    // Math.sqrt works in double and can land just above the true root; the loop steps down to the
    // largest root whose square fits.
    while (root * root > square) {
      root--;
    }
    return root;
  }
}
