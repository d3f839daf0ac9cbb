/*
 * Holds a sphere as a public centre point and radius; the constructor keeps the given point object
 * itself.
 */
package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class BoundingSphere implements Serializable {
	private static final long serialVersionUID = 1L;

	public Point3d center;
	public double radius;

	public BoundingSphere(Point3d center, double radius) {
		this.center = center;
		this.radius = radius;
	}
}
