/*
 * Checks the geometric predicates on near-degenerate inputs, where rounding could give the wrong
 * sign, by asserting the sign of each result.
 */
package melvotra.delaunay;

import javax.vecmath.Point2d;

import junit.framework.TestCase;

public class TestDelaunay extends TestCase {

  public void testOrient2d() {
    // The three points lie almost on one horizontal line, and their y values differ only in the
    // last digits.
    double x1 = -92.74928516560655;
    double x2 = -92.19928516560654;
    double x3 = -92.16295377422084;
    double y1 = 23.429446766350257;
    double y2 = 23.42944676635031;
    double y3 = 23.429446766350313;

    double det = GeomTests.orient2d(x1, y1, x2, y2, x3, y3);
    assertTrue( det < 0);
  }
  
  public void testInCircle2d() {
    // p1, p3 and p4 nearly coincide, far from p2.
    Point2d p1 = new Point2d(339.75101572425575, 402.6064196277897);
    Point2d p2 = new Point2d(334.45371216552655, 1058.4811920710788);
    Point2d p3 = new Point2d(339.75101401060385, 402.606420118236);
    Point2d p4 = new Point2d(339.7510174379077, 402.6064191373434);

    double det = GeomTests.inCircle(p1, p2, p3, p4);
    assertTrue( det > 0);
  }
}
