/**
 * Fixed-point helpers with 12 fractional bits: a stored int n means n / 4096. The abstract
 * modifier and the private constructor keep the class from being instantiated.
 */
public abstract class FixedMath {
  public static final int FP_SHIFT = 12; // number of fractional bits
  public static final int FP_ONE   = 1 << FP_SHIFT; // value of 1
  public static final int FP_HALF  = 1 << (FP_SHIFT - 1); // value of 0.5
  // sine of 0..90 degrees in fixed point
  private static final int[] SINE_TABLE = {
    0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990,
    1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795,
    1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521,
    2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137,
    3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616,
    3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937,
    3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086,
    4090, 4093, 4095, 4096
  };


  private FixedMath() {

  }


  /**
   * Only exact for -524288..524287; larger magnitudes overflow the 32-bit shift.
   */
  public static int toFixed(int x) {

    return x << FP_SHIFT;
  }


  public static int toIntRounded(int x) {

    // Rounds half away from zero. For example, 1.5 (6144) gives (6144 + 2048) >> 12 = 2, and -1.5
    // gives -2.
    return x >= 0 ? (x + FP_HALF) >> FP_SHIFT : -((FP_HALF - x) >> FP_SHIFT);
  }


  /**
   * Fixed-point quotient x / y. For example, 3.0 (12288) / 1.5 (6144) = (12288 << 12) / 6144 =
   * 8192, which is 2.0.
   */
  public static int divide(int x, int y) {

    boolean negative = false;
    // A y with no fractional bits, including 0, takes the integer path below, so y == 0 throws
    // ArithmeticException.
    if (y == FP_ONE) return x;

    // if y is an integer
    if ((y&(FP_ONE - 1)) == 0) return x / (y >> FP_SHIFT);

    // take absolute values of args and determine result sign
    if (x < 0) { x = -x; negative = true; }
    if (y < 0) { y = -y; negative = !negative; }

    // drop low bits of large values from both operands, rounding with a bias
    int s = 0; // s is number of dropped bits
    if (x > 413695) { s = 3; }
    if (x > 4100095) { s = 4; }
    if (x > 8257535) { s = 6; }
    if (x > 32833535) { s = 8; }
    if (x > 132120575) { s = 10; }
    // Both operands lose the same s bits, so x << (12 - s) over y >> s keeps the ratio.
    if (s > 0) {
      int bias = (1 << (s-1));
      x += bias; y += bias;
    }
    // The long cast keeps x << (12 - s) from overflowing before the division.
    int res = (int) (((long) x << (FP_SHIFT - s)) / (y >> s));
    return negative ? -res : res; // apply sign and return
  }


  /**
   * Plain integer power, not fixed point; p <= 0 returns 1.
   */
  public static int power(int x, int p) {

    int res = 1;
    for (int i = 0; i < p; i++) {
      res *= x;

    }
    return res;
  }


  public static int hypot(int x, int y) {

    // halve values whose squares would overflow
    if (Math.abs(x) > 32767 || Math.abs(y) > 32767) return hypot(x >> 1, y >> 1) << 1;
    // Squares raw ints, so inputs and result are plain integers.
    return sqrt(power(x,2) + power(y,2));
  }


  public static int add(int x, int y) {

    return x + y;
  }


  /**
   * Integer square root by Newton steps, capped at 25 iterations. It stops once the estimate no
   * longer decreases.
   */
  public static int sqrt(int x) {

    if (x <= 0) return 0;
    // integer square root by Newton's method
    int res = 2, old_res = 0, i;
    for (i = 0; i < 25; i++) {
      res = (res + x / res) / 2;
      if (old_res <= res && i != 0) return res;
      old_res = res;
    }
    return res;
  }
}
