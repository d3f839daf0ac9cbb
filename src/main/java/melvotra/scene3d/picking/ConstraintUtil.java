package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class ConstraintUtil {

    /**
     * Returns if a and b are incompatible, based on their type/geometry
     */
    public static boolean conflict(ISnapConstraint a, ISnapConstraint b) {
        if (a == null || b == null) {
            return false;
        }
        
        if (rank(b) < rank(a)) {
            ISnapConstraint tmp = a;
            a = b;
            b = tmp;
        }

        //all calculations assume a has a lower "rank" than b, simplifies the code some
        
        if (a instanceof LineConstraint) {
            LineConstraint al = (LineConstraint) a;
            if (b instanceof LineConstraint) {
                //test if lines are perpendicular
                LineConstraint bl = (LineConstraint) b;
                Vector3d adir = Util3D.normalize(al.dir);
                Vector3d bdir = Util3D.normalize(bl.dir);
                
                return theUtil.eq0(adir.dot(bdir), 1e-9);
            } else if (b instanceof PlanarConstraint) {
                //test if line is perpindicular (needs to be parallel to plane to be comaptible)
                PlanarConstraint bp = (PlanarConstraint) b;
                Vector3d adir = Util3D.normalize(al.dir);
                
                return theUtil.eq(Math.abs(adir.dot(bp.plane.getNormal())), 1, 1e-9);
            }
        }

        return false;
    }

    /**
     * Returns the intersection of snap constraints a and b
     * @throws NoIntersectionException if no intersection was found
     */
    public static ISnapConstraint intersect(ISnapConstraint a, ISnapConstraint b) throws NoIntersectionException {
        if (a == null && b == null) {
            return null;
        }

        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }

        if (rank(b) < rank(a)) {
            ISnapConstraint tmp = a;
            a = b;
            b = tmp;
        }

        //all calculations assume a has a lower "rank" than b, simplifies the code some
        
        if (a instanceof PointConstraint) {
            if (b instanceof PointConstraint) {
                return intersect((PointConstraint) a, (PointConstraint) b);
            } else if (b instanceof LineConstraint) {
                return intersect((PointConstraint) a, (LineConstraint) b);
            } else if (b instanceof PlanarConstraint) {
                return intersect((PointConstraint) a, (PlanarConstraint) b);
            }
        } else if (a instanceof LineConstraint) {
            if (b instanceof LineConstraint) {
                return intersect((LineConstraint) a, (LineConstraint) b);
            } else if (b instanceof PlanarConstraint) {
                return intersect((LineConstraint) a, (PlanarConstraint) b);
            }
        } else if (a instanceof PlanarConstraint) {
            if (b instanceof PlanarConstraint) {
                return intersect((PlanarConstraint) a, (PlanarConstraint) b);
            }
        }

        throw new NoIntersectionException();
    }

    private static int rank(ISnapConstraint x) {
        if (x instanceof PointConstraint) {
            return 0;
        }
        if (x instanceof LineConstraint) {
            return 1;
        }
        if (x instanceof PlanarConstraint) {
            return 2;
        }
        return 3;
    }

    public static ISnapConstraint intersect(PointConstraint a, PointConstraint b) throws NoIntersectionException {
        if (theUtil.eq0(a.p.distance(b.p), 1e-9)) {
            return a;
        } else {
            throw new NoIntersectionException();
        }
    }

    public static ISnapConstraint intersect(PointConstraint a, LineConstraint b) throws NoIntersectionException {
        if (theUtil.eq0(Inter3D.distSqToNearestPtOnLine(b.p, b.dir, a.p), 1e-12)) {
            return a;
        } else {
            throw new NoIntersectionException();
        }
    }

    public static ISnapConstraint intersect(PointConstraint a, PlanarConstraint b) throws NoIntersectionException {
        if (theUtil.eq0(b.plane.distance(a.p), 1e-9)) {
            return a;
        } else {
            throw new NoIntersectionException();
        }
    }

    public static ISnapConstraint intersect(LineConstraint a, LineConstraint b) throws NoIntersectionException {
        //check for parallel
        Vector3d adir = Util3D.normalize(a.dir);
        Vector3d bdir = Util3D.normalize(b.dir);
        
        if (theUtil.eq(Math.abs(adir.dot(bdir)), 1, 1e-9)) {
            //lines are parallel; if one is on the other, return it. otherwise,
            //they have no intersection

            if (theUtil.eq0(Inter3D.distSqToNearestPtOnLine(a.p, a.dir, b.p), 1e-12)) {
                //on
                return a;
            } else {
                //off
                throw new NoIntersectionException();
            }
        }

        //not parallel: they intersect in a point if their closest points coincide

        Point3d intersection = new Point3d();
        Point3d unused = new Point3d();
        if (Inter3D.lineLineProximity(intersection, unused, a.p, a.dir, b.p, b.dir)) {
            if (theUtil.eq0(intersection.distance(unused), 1e-9)) {
                return new PointConstraint(intersection);
            }
        }

        throw new NoIntersectionException();
    }

    /**
     * 
     * @param a constrainer
     * @param b plane to constrain to
     * @throws NoIntersectionException
     */
    public static ISnapConstraint intersect(LineConstraint a, PlanarConstraint b) throws NoIntersectionException {
        if (theUtil.eq0(b.plane.getNormal().dot(a.dir), 1e-9)) {
            //line is parallel to plane; either line is on plane, or no intersection

            if (theUtil.eq0(b.plane.distance(a.p), 1e-9)) {
                return a;
            } else {
                throw new NoIntersectionException();
            }
        } else {
            //construct the intersection point
            Point3d intersection = Inter3D.linePlaneIntersection(a.p, a.dir, b.plane, 1e-9);
            if (intersection != null) {
                return new PointConstraint(intersection);
            }
        }

        throw new NoIntersectionException();
    }

    public static ISnapConstraint intersect(PlanarConstraint a, PlanarConstraint b) throws NoIntersectionException {
        //the planes are parallel if their normals are parallel or opposite
        if (theUtil.eq(Math.abs(a.plane.getNormal().dot(b.plane.getNormal())), 1, 1e-9)) {
            //check for coplanarity

            if (theUtil.eq0(a.plane.distance(b.plane.getPointOnPlane()), 1e-9)) {
                return a;
            }

            throw new NoIntersectionException();
        }

        Tuple3d[] results = Inter3D.planePlaneIsect(a.plane, b.plane, 1e-9);
        if (results != null) {
            return new LineConstraint((Point3d)results[0], (Vector3d)results[1]);
        }

        throw new NoIntersectionException();
    }

    public static class NoIntersectionException extends java.lang.Exception {
    }
}
