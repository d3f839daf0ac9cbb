package melvotra.util;

/**
 * Rounding and root finding.
 */
public class theMath {
  /**
   * Relative size below which a leading coefficient counts as 0 and the
   * polynomial drops a degree.
   */
  private static final double DEGREE_TOL = 1e-12;

  /**
   * @return val rounded to the given number of decimal places.
   */
  public static double round(double val, int decPlaces) {
    double f = Math.pow(10, decPlaces);
    return Math.floor(val * f + 0.5) / f;
  }

  /**
   * @return the multiple of interval nearest to val.
   */
  public static double round(double val, double interval) {
    return Math.floor(val / interval + 0.5) * interval;
  }

  /**
   * The real roots of a*x^3 + b*x^2 + c*x + d = 0, in no set order (a double
   * root may appear twice). When the leading coefficients vanish the lower
   * degree equation is solved; an equation with no unknown left has no roots.
   */
  public static double[] solveCubic(double a, double b, double c, double d) {
    double scale = Math.max(Math.max(Math.abs(b), Math.abs(c)), Math.abs(d));
    if (Math.abs(a) <= DEGREE_TOL * scale || a == 0)
      return solveQuadratic(b, c, d);

    double A = b / a, B = c / a, C = d / a;
    double Q = (A * A - 3 * B) / 9;
    double R = (2 * A * A * A - 9 * A * B + 27 * C) / 54;
    double Q3 = Q * Q * Q;
    double shift = A / 3;
    if (R * R < Q3) {
      double theta = Math.acos(R / Math.sqrt(Q3));
      double m = -2 * Math.sqrt(Q);
      return new double[] { m * Math.cos(theta / 3) - shift,
          m * Math.cos((theta + 2 * Math.PI) / 3) - shift,
          m * Math.cos((theta - 2 * Math.PI) / 3) - shift };
    }
    double S = -Math.signum(R) * Math.cbrt(Math.abs(R) + Math.sqrt(R * R - Q3));
    double T = S == 0 ? 0 : Q / S;
    double x1 = S + T - shift;
    if (Math.abs(S - T) <= DEGREE_TOL * Math.max(1, Math.abs(S)))
      return new double[] { x1, -0.5 * (S + T) - shift };
    return new double[] { x1 };
  }

  private static double[] solveQuadratic(double a, double b, double c) {
    double scale = Math.max(Math.abs(b), Math.abs(c));
    if (Math.abs(a) <= DEGREE_TOL * scale || a == 0) {
      if (b == 0)
        return new double[0];
      return new double[] { -c / b };
    }
    double disc = b * b - 4 * a * c;
    if (disc < 0)
      return new double[0];
    double q = -0.5 * (b + Math.copySign(Math.sqrt(disc), b));
    if (q == 0)
      return new double[] { 0, 0 };
    return new double[] { q / a, c / q };
  }
}
