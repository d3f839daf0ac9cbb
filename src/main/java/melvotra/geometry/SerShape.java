/*
 * Copies a Shape into flat arrays of segment types and coordinates so it can be serialised, and
 * rebuilds a Path2D.Double from them. The constructor walks the path iterator once, doubling
 * either array when full and trimming both at the end. getShape replays the types in order,
 * consuming the coordinates each type stored. The winding rule is kept so that fills match.
 */
package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.Arrays;

/** serialisable copy of a java.awt.Shape as its path segments */
public class SerShape implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int d_windingRule;
	private final byte[] d_types;
	private final double[] d_coords;

	public SerShape(Shape s) {
		// A null transform asks the iterator for untransformed coordinates.
		PathIterator pi = s.getPathIterator(null);
		d_windingRule = pi.getWindingRule();
		byte[] types = new byte[16];
		double[] coords = new double[96];
		double[] seg = new double[6];
		int nt = 0, nc = 0;
		for (; !pi.isDone(); pi.next()) {
			int type = pi.currentSegment(seg);
			// Coordinates stored per segment: none for close, four for a quad, six for a cubic,
			// and two for moveTo or lineTo.
			int n = type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 4
					: type == PathIterator.SEG_CUBICTO ? 6 : 2;
			if (nt == types.length)
				types = Arrays.copyOf(types, nt * 2);
			// One doubling is always enough, since the array starts at 96 and a segment adds at
			// most six values.
			if (nc + n > coords.length)
				coords = Arrays.copyOf(coords, coords.length * 2);
			types[nt++] = (byte)type;
			System.arraycopy(seg, 0, coords, nc, n);
			nc += n;
		}
		d_types = Arrays.copyOf(types, nt);
		d_coords = Arrays.copyOf(coords, nc);
	}

	public Shape getShape() {
		Path2D.Double p = new Path2D.Double(d_windingRule, d_types.length);
		int c = 0;
		for (byte type : d_types) {
			switch (type) {
			case PathIterator.SEG_MOVETO:
				p.moveTo(d_coords[c], d_coords[c + 1]);
				c += 2;
				break;
			case PathIterator.SEG_LINETO:
				p.lineTo(d_coords[c], d_coords[c + 1]);
				c += 2;
				break;
			case PathIterator.SEG_QUADTO:
				p.quadTo(d_coords[c], d_coords[c + 1], d_coords[c + 2], d_coords[c + 3]);
				c += 4;
				break;
			case PathIterator.SEG_CUBICTO:
				p.curveTo(d_coords[c], d_coords[c + 1], d_coords[c + 2], d_coords[c + 3], d_coords[c + 4],
						d_coords[c + 5]);
				c += 6;
				break;
			// The only remaining type is SEG_CLOSE, which uses no coordinates.
			default:
				p.closePath();
			}
		}
		return p;
	}
}
