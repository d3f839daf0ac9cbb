/*
 * Checks that a Graph's automatic ranges widen to cover every added series once it is painted. It
 * also checks that a fixed X range set with auto-ranging off is kept, while Y still follows the
 * series.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

import org.junit.Test;

public class GraphTest {
	private static class ArraySeries extends ASeries {
		private final double[] d_x, d_y;

		ArraySeries(String name, double[] x, double[] y) {
			super(name, Color.BLUE, Graph.AUTO, Graph.AUTO, 1);
			d_x = x;
			d_y = y;
			// Bounds are updated only after both arrays are set, because getX and getY read them.
			updateBounds();
		}

		@Override public IntToDoubleFunction getX()	{ return i -> d_x[i]; }
		@Override public IntToDoubleFunction getY()	{ return i -> d_y[i]; }
		@Override public IntStream getIndexes()		{ return IntStream.range(0, d_x.length); }
	}

	private static void paint(Graph g) throws Exception {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// Paints into an off-screen image on the event thread; the ranges are read only after this
		// returns.
		GuiTestSupport.onEdt(() -> g.paint(img.createGraphics()));
	}

	@Test
	public void automaticRangesCoverBothSeries() throws Exception {
		Graph g = new Graph();
		g.setSize(400, 300);
		g.addSeries(new ArraySeries("a", new double[] {0, 5, 10}, new double[] {1, 5, 2}));
		g.addSeries(new ArraySeries("b", new double[] {-2, 4}, new double[] {-3, 2}));
		paint(g);
		// Min x −2 and min y −3 come from series b, while max x 10 and max y 5 come from series a.
		assertEquals(-2, g.getMinX(), 0);
		assertEquals(10, g.getMaxX(), 0);
		assertEquals(-3, g.getMinY(), 0);
		assertEquals(5, g.getMaxY(), 0);

		// a fixed X range stays; Y still follows the series
		g.setAutoRangeX(false);
		g.setRangeX(1, 3);
		g.addSeries(new ArraySeries("c", new double[] {7}, new double[] {9}));
		paint(g);
		assertEquals(1, g.getMinX(), 0);
		assertEquals(3, g.getMaxX(), 0);
		// The point (7,9) raises max Y to 9, although its x of 7 lies outside the fixed X range.
		assertEquals(9, g.getMaxY(), 0);
	}
}
