/*
 * Checks AreaUtil.area and AreaUtil.union against areas worked out by hand. The shapes are
 * straight-edged rectangles with holes, a curved disc with a square hole, and unions whose
 * outlines cross or share an edge.
 */
package melvotra.geometry;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class AreaUtilTest {
	@Test
	public void areaOfShapeWithHole() {
		Area a = new Area(new Rectangle2D.Double(0, 0, 10, 8));
		a.subtract(new Area(new Rectangle2D.Double(2, 2, 3, 4)));
		// The 10 by 8 rectangle gives 80 and the 3 by 4 hole removes 12, leaving 68; straight
		// edges need no flattening, so a tolerance of 0 is enough.
		assertEquals(80 - 12, AreaUtil.area(a, null, 0, 1e-6), 1e-9);

		// curves are flattened by the tolerance before triangulation
		Area disc = new Area(new Ellipse2D.Double(-1, -1, 2, 2));
		disc.subtract(new Area(new Rectangle2D.Double(-0.25, -0.25, 0.5, 0.5)));
		// The unit disc gives π and the 0.5 by 0.5 hole removes 0.25; the looser 0.01 delta allows
		// for the chords that flattening at 0.001 puts in place of the arc.
		assertEquals(Math.PI - 0.25, AreaUtil.area(disc, null, 0.001, 1e-6), 0.01);
	}

	@Test
	public void unionOfCrossingAndTouchingLoops() {
		Area holed = new Area(new Rectangle2D.Double(0, 0, 10, 10));
		holed.subtract(new Area(new Rectangle2D.Double(2, 2, 2, 2)));
		Area u = AreaUtil.union(holed, new Area(new Rectangle2D.Double(3, 3, 4, 4)));
		// 100 minus the 2 by 2 hole is 96; the square from (3,3) to (7,7) refills the hole's
		// corner from 3 to 4 in each axis, adding 1 for 97.
		assertEquals(100 - 3, AreaUtil.area(u, null, 0, 1e-6), 1e-9);

		// edges running along each other
		u = AreaUtil.union(new Area(new Rectangle2D.Double(0, 0, 2, 2)), new Area(new Rectangle2D.Double(2, 0, 2, 2)));
		// Two 2 by 2 squares sharing the edge x = 2 must give 8, with nothing counted twice along
		// that edge.
		assertEquals(8, AreaUtil.area(u, null, 0, 1e-6), 1e-9);
	}
}
