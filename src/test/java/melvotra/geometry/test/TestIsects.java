package melvotra.geometry.test;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import melvotra.geometry.Inter3D;

public class TestIsects extends TestCase {

    private static Point3d[] triangle(double x1, double y1, double z1, double x2, double y2, double z2,
            double x3, double y3, double z3) {
        Point3d[] tri = {
            new Point3d(x1, y1, z1),
            new Point3d(x2, y2, z2),
            new Point3d(x3, y3, z3)
        };

        return tri;
    }

    public void testTriSphere1() {
        double tol = 1e-9;
        
        // Create unit triangle at origin with A at vertex, B along x axis, C in x-y plane
        Point3d[] tri = triangle(0, 0, 0, 1, 0, 0, 0, 1, 0);
        
        // Sphere above the middle of the triangle, just touching it
        assertTrue(Inter3D.testTriSphere(tri[0], tri[1], tri[2], new Point3d(0.25, 0.25, 1), 1.0, tol));

        // Small sphere crossing the plane inside the triangle
        assertTrue(Inter3D.testTriSphere(tri[0], tri[1], tri[2], new Point3d(0.25, 0.25, 0.2), 0.25, tol));

        // Sphere above the triangle that does not reach the plane
        assertFalse(Inter3D.testTriSphere(tri[0], tri[1], tri[2], new Point3d(0.5, 0.5, 1.1), 1.0, tol));

        // Sphere that hits at hypotenuse half-way Just intersects edge (distance = r)
        assertTrue(Inter3D.testTriSphere(tri[0], tri[1], tri[2], new Point3d(1.0, 1.0, 0), Math.sqrt(0.5), tol));

        // Sphere that hits at hypotenuse half-way With intersection through middle (distance < r)
        assertTrue(Inter3D.testTriSphere(tri[0], tri[1], tri[2], new Point3d(1.0, 1.0, 0), Math.sqrt(0.5)+0.25, tol));

        // Sphere that doesn't hit at hypotenuse half-way With smaller radius
        assertFalse(Inter3D.testTriSphere(tri[0], tri[1], tri[2], new Point3d(1.0, 1.0, 0), 0.5, tol));

        // Sphere in the plane that just touches vertex B
        assertTrue(Inter3D.testTriSphere(tri[0], tri[1], tri[2], new Point3d(1.5, 0.0, 0), 0.5, tol));

        // Sphere in the plane that covers vertex B
        assertTrue(Inter3D.testTriSphere(tri[0], tri[1], tri[2], new Point3d(1.5, 0.0, 0), 0.6, tol));

        // Sphere in the plane that stops short of vertex B
        assertFalse(Inter3D.testTriSphere(tri[0], tri[1], tri[2], new Point3d(1.5, 0.0, 0), 0.4, tol));

    }
}
