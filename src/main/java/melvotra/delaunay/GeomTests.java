package melvotra.delaunay;

import java.math.BigDecimal;

import javax.vecmath.Point2d;

/**
 * Exact geometric predicates. Each is computed in doubles first; when the result is smaller than the
 * rounding error bound (Shewchuk's stage A bounds) it is recomputed exactly with BigDecimal.
 * The sign is always right; the magnitude is the double estimate, or the exact value rounded.
 */
public class GeomTests
{
    /**
     * Half an ulp of 1.0, the largest relative rounding error of one double operation; both bounds
     * below are multiples of it.
     */
    private static final double EPSILON = Math.ulp(1.0) / 2; // 2^-53
    /**
     * If |det| of orient2d exceeds this times the sum of the two products' magnitudes, the double
     * result already has the right sign.
     */
    private static final double CCW_ERRBOUND = (3.0 + 16.0 * EPSILON) * EPSILON;
    private static final double ICC_ERRBOUND = (10.0 + 96.0 * EPSILON) * EPSILON;

    /**
     * @return positive if a, b, c run counter-clockwise, negative if clockwise, zero if collinear;
     * twice the signed area of the triangle
     */
    public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy)
    {
        double detleft = (ax - cx) * (by - cy);
        double detright = (ay - cy) * (bx - cx);
        double det = detleft - detright;
        // The rounding error of det grows with the size of the products, not with det itself, so
        // the bound scales with this sum.
        double detsum = Math.abs(detleft) + Math.abs(detright);
        // Strict comparison, so det equal to the bound, and the case where both products are zero,
        // go to the exact stage.
        if (Math.abs(det) > CCW_ERRBOUND * detsum)
            return det;
        // BigDecimal differences and products of the exact double values lose nothing, so the sign
        // of this result is exact.
        BigDecimal acx = big(ax).subtract(big(cx)), bcy = big(by).subtract(big(cy));
        BigDecimal acy = big(ay).subtract(big(cy)), bcx = big(bx).subtract(big(cx));
        return toDouble(acx.multiply(bcy).subtract(acy.multiply(bcx)));
    }

    public static double orient2d(Point2d a, Point2d b, Point2d c)
    {
        return orient2d(a.x, a.y, b.x, b.y, c.x, c.y);
    }

    /**
     * @return positive if d lies inside the circle through a, b, c when they run counter-clockwise
     * (the sign flips when they run clockwise), zero if d is on the circle
     */
    public static double inCircle(Point2d a, Point2d b, Point2d c, Point2d d)
    {
        double adx = a.x - d.x, ady = a.y - d.y;
        double bdx = b.x - d.x, bdy = b.y - d.y;
        double cdx = c.x - d.x, cdy = c.y - d.y;

        double bdxcdy = bdx * cdy, cdxbdy = cdx * bdy;
        double alift = adx * adx + ady * ady;
        double cdxady = cdx * ady, adxcdy = adx * cdy;
        double blift = bdx * bdx + bdy * bdy;
        double adxbdy = adx * bdy, bdxady = bdx * ady;
        double clift = cdx * cdx + cdy * cdy;

        double det = alift * (bdxcdy - cdxbdy) + blift * (cdxady - adxcdy) + clift * (adxbdy - bdxady);
        double permanent = (Math.abs(bdxcdy) + Math.abs(cdxbdy)) * alift
            + (Math.abs(cdxady) + Math.abs(adxcdy)) * blift
            + (Math.abs(adxbdy) + Math.abs(bdxady)) * clift;
        // Same test as orient2d with the in-circle bound; a near-zero det (d close to the circle)
        // is recomputed exactly.
        if (Math.abs(det) > ICC_ERRBOUND * permanent)
            return det;

        BigDecimal eadx = big(a.x).subtract(big(d.x)), eady = big(a.y).subtract(big(d.y));
        BigDecimal ebdx = big(b.x).subtract(big(d.x)), ebdy = big(b.y).subtract(big(d.y));
        BigDecimal ecdx = big(c.x).subtract(big(d.x)), ecdy = big(c.y).subtract(big(d.y));
        BigDecimal ealift = eadx.multiply(eadx).add(eady.multiply(eady));
        BigDecimal eblift = ebdx.multiply(ebdx).add(ebdy.multiply(ebdy));
        BigDecimal eclift = ecdx.multiply(ecdx).add(ecdy.multiply(ecdy));
        BigDecimal exact = ealift.multiply(ebdx.multiply(ecdy).subtract(ecdx.multiply(ebdy)))
            .add(eblift.multiply(ecdx.multiply(eady).subtract(eadx.multiply(ecdy))))
            .add(eclift.multiply(eadx.multiply(ebdy).subtract(ebdx.multiply(eady))));
        return toDouble(exact);
    }

    /**
     * The double constructor keeps the binary value exactly; NaN or infinite coordinates throw
     * NumberFormatException here.
     */
    private static BigDecimal big(double v)
    {
        return new BigDecimal(v);
    }

    /** rounds to a double that keeps the sign even if the value underflows */
    private static double toDouble(BigDecimal v)
    {
        double d = v.doubleValue();
        // An exact value such as 1e-400 rounds to 0.0; return the smallest double with its sign so
        // callers still see inside or outside.
        if (d == 0 && v.signum() != 0)
            return v.signum() * Double.MIN_VALUE;
        return d;
    }
}
