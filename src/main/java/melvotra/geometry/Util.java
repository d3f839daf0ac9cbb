package melvotra.geometry;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.scene3d.nativebuffered.View;
import melvotra.util.theUtil;

public class Util
{

    /* **********************************************************
     * Constants:
     * ********************************************************** */

    public static final double DBL_EPSILON = 1.0e-9;
    public static final int X_AXIS = 0;
    public static final int Y_AXIS = 1;
    public static final int Z_AXIS = 2;

    private static final Vector3d s_worldX = new Vector3d(1.0, 0.0, 0.0);
    private static final Vector3d s_worldY = new Vector3d(0.0, 1.0, 0.0);
    private static final Vector3d s_worldZ = new Vector3d(0.0, 0.0, 1.0);

    private static final Plane3d s_zPlane = new Plane3d(0.0, 0.0, 1.0, 0.0);

    /* **********************************************************
     * Methods:
     * ********************************************************** */

    /**
     * @param mtr value in meters
     * @return  same as input but in Imperial feet
     */
    public static double metersToFeet( double mtr )
    {
        return SI.METER.getConverterTo( NonSI.FOOT ).convert( mtr );
    }

    /**
     * @param ft value in Imperial feet
     * @return  same as input but in meters
     */
    public static double feetToMeters( double ft )
    {
        return NonSI.FOOT.getConverterTo( SI.METER ).convert( ft );
    }

    /**
     * @param inch value in Imperial inches
     * @return  same as input but in meters
     */
    public static double inchesToMeters( double inch )
    {
        return NonSI.INCH.getConverterTo( SI.METER ).convert( inch );
    }

    /**
     * @param mtr value in meters
     * @return  same as input but in Imperial inches
     */
    public static double metersToInches( double mtr )
    {
        return SI.METER.getConverterTo( NonSI.INCH ).convert( mtr );
    }

    public static double[] rectify( double ... dd )
    {
        assert( dd.length == 2 );
        if ( dd[0] > dd[1] )
        {
            double temp = dd[1];
            dd[1] = dd[0];
            dd[0] = temp;
        }

        return dd;
    }

    /**
     * Forces parameter d to lie within min/max in the clamp sense (f(d < min) = min; f(d > max) = max; f(min <= d <= max) = d
     * @param d value
     * @param min lower bound
     * @param max upper bound
     * @return clamped value
     */
    public static double clampT( double d, double min, double max )
    {
        assert( min <= max );

        if ( d < min ) return min;
        if ( d > max ) return max;

        return d;
    }

    /**
     * Clamps each element in dd to lie within the min and max range
     * @param dd array of values
     * @param min lower bound
     * @param max upper bound
     */
    public static void clampTs( double[] dd, double min, double max )
    {
        assert( min <= max );

        for (int i = 0; i < dd.length; i++)
        {
            if ( dd[i] < min ) dd[i] = min;
            else if (dd[i] > max ) dd[i] = max;
        }
    }

    /**
     * Orders the two values and clamps them to the range [0, 1]
     * @param start initial t value
     * @param end final t value
     * @return { start, end } ordered and clamped
     */
    public static double[] clampTRange( double start, double end )
    {
        if ( start > end )
        {
            double temp = start;
            start = end;
            end = temp;
        }

        if (start < 0) start = 0.0;
        if (end > 1) end = 1.0;

        return new double[] { start, end };
    }

    /**
     * Checks if the value lies within the range [lower, upper] using the given tolerance
     * @param lower low value
     * @param upper high value
     * @param value number to check
     * @param epsilon close enough tolerance
     * @return true if lower <= value <= upper (within epsilon)
     */
    public static boolean checkRange( double lower, double upper, double value, double epsilon )
    {
        return theUtil.ge( value, lower, epsilon ) && theUtil.le( value, upper, epsilon );
    }

    /**
     * Snaps a value lying just outside the range onto the nearest bound
     * @param value parameter to clamp
     * @param clampMin lower bound
     * @param clampMax upper bound
     * @param maxT how far outside a bound a value may lie and still be snapped to it
     *
     * @return clampMax when (value-clampMax>=0)&&(value-clampMax <=maxT) or
     * clampMin when (value-clampMin<=0)&&(clampMin-value<=maxT), NaN if still outside the range, else value unchanged
     */
    public static double clampTIfValid( double value, double clampMin, double clampMax, double maxT )
    {
        final double ulpTol = maxT;

        if ( (value >= clampMax) && (value-clampMax <= ulpTol) ) return clampMax;
        if ( (value <= clampMin) && (clampMin-value <= ulpTol) ) return clampMin;
        if ( (value < clampMin) || (value > clampMax) ) return Double.NaN;

        return value;
    }

    /**
     * Snaps each array value lying within maxT outside the range onto the nearest bound
     * @param arr array of doubles to validate within range
     * @param clampMin lower bound
     * @param clampMax upper bound
     * @param maxT how far outside a bound a value may lie and still be snapped to it
     * @return true if all values of array are within range after snapping
     */
    public static boolean clampTIfValid( double[] arr, double clampMin, double clampMax, double maxT )
    {
        for (int i = 0; i < arr.length; i++)
        {
            double value = arr[i];
            final double ulpTol = maxT;

            if ( (value >= clampMax) && (value-clampMax <= ulpTol) ) arr[i] = clampMax;
            else if ( (value <= clampMin) && (clampMin-value <= ulpTol) ) arr[i] = clampMin;
            if ( (arr[i] < clampMin) || (arr[i] > clampMax) ) return false;
        }

        return true;
    }


    /**
     * @param theta radians to rotate around z axis
     * @return new matrix that rotates by theta around z
     */
    public static Matrix4d rotMatZ( double theta )
    {
        Matrix4d mat = new Matrix4d();
        mat.rotZ(theta);
        return mat;
    }

    public static Matrix4d rotMat( double x, double y, double z, double theta )
    {
        AxisAngle4d a = new AxisAngle4d(x,y,z,theta);
        Matrix4d mat = new Matrix4d();
        mat.set(a);
        return mat;
    }

    /**
     * Creates and populates a scale matrix with the given values, occupying the upper corner
     * @param x x scale
     * @param y y scale
     * @param z z scale
     * @return scale matrix
     */
    public static Matrix4d scaleMat( double x, double y, double z )
    {
        Matrix4d mat = new Matrix4d();
        mat.m00 = x;
        mat.m11 = y;
        mat.m22 = z;
        mat.m33 = 1.0;

        return mat;
    }

    /**
     * Creates an identity matrix with the given translation in the last column
     *
     * @param x xTrans
     * @param y yTrans
     * @param z zTrans
     * @return translation matrix
     */
    public static Matrix4d translateMat( double x, double y, double z )
    {
        Matrix4d mat = new Matrix4d();

        mat.m03 = x;
        mat.m13 = y;
        mat.m23 = z;
        mat.m33 = 1.0;

        mat.m22 = 1.0;
        mat.m11 = 1.0;
        mat.m00 = 1.0;

        return mat;
    }

    /**
     * Creates a mirror matrix for use in calculating reflections on a given plane
     * @param a coefficient for x
     * @param b coefficient for y
     * @param c coefficient for z
     * @param d constant +d
     * @return matrix reflecting points across the plane
     */
    public static Matrix4d mirrorMat( double a, double b, double c, double d )
    {
        final double xx = 2 * a;
        final double yy = 2 * b;
        final double zz = 2 * c;

        return new Matrix4d( 1-xx*a,   -xx*b,   -xx*c,   -xx*d,
                               -yy*a, 1-yy*b,   -yy*c,   -yy*d,
                               -zz*a,   -zz*b, 1-zz*c,   -zz*d,
                                   0.0,     0.0,   0.0,    1.0 );
    }

    /**
     * Determines which world axis the given vector is most nearly parallel to
     * @param vec vector to check
     * @return integral value indicating which world axis is closest to vec
     */
    public static int getClosestAxis( Vector3d vec )
    {
        int closest = X_AXIS;
        Vector3d vecNorm = new Vector3d();
        vecNorm.normalize( vec );

        double xDot = vecNorm.dot( s_worldX );
        double yDot = vecNorm.dot( s_worldY );
        double zDot = vecNorm.dot( s_worldZ );

        double xDotMagnitude = Math.abs( Math.abs( xDot ) - 1.0 );
        double yDotMagnitude = Math.abs( Math.abs( yDot ) - 1.0 );
        double zDotMagnitude = Math.abs( Math.abs( zDot ) - 1.0 );

        double closestVal = xDotMagnitude;

        if ( !(xDotMagnitude < yDotMagnitude) )
        {
            closestVal = yDotMagnitude;
            closest = Y_AXIS;
        }
        if ( zDotMagnitude < closestVal )
        {
            closestVal = zDotMagnitude;
            closest = Z_AXIS;
        }

        return closest;
    }

    /**
     * @param pt world point to compare against, in screen space
     * @param maxDist largest acceptable diff between click and accepted value
     * @param cp collection of points to check against
     * @return closest point in pt list, or null if no valid results
     */
    public static Point3d getClosestPoint(View view, Point3d pt, double maxDist, Point3d ... cp)
    {
        return getClosestPoint( view, pt, maxDist, Arrays.asList(cp) );
    }

    /**
     * @param pt world point to compare against, in screen space
     * @param maxDist largest acceptable diff between click and accepted value
     * @param cp collection of points to check against
     * @return closest point in pt list, or null if no valid results
     */
    public static Point3d getClosestPoint(View view, Point3d pt, double maxDist, Collection<Point3d> cp)
    {
        Point3d closest = null;
        pt = view.worldToScreen( pt );
        double maxDistSq = maxDist * maxDist;
        double smallestMagSq = maxDistSq;
        for (Point3d p : cp)
        {
            if (p == null) continue;

            Point3d temp = view.worldToScreen( p );
            double xDiff = temp.x-pt.x;
            double yDiff = temp.y-pt.y;

            double diffMagSq = (xDiff*xDiff)+(yDiff*yDiff);
            if (diffMagSq <= smallestMagSq)
            {
                smallestMagSq = diffMagSq;
                closest = p;
            }
        }

        return closest;
    }

    /**
     *   Returns local x and y axes constructed from the plane's normal
     *
     * @param plane plane supplying the normal
     * @param xAxis x axis along plane as available result
     * @param yAxis y axis along plane as available result
     * @param zAxis plane normal as available result
     */
    public static void getLocalAxes( Plane3d plane, Vector3d xAxis, Vector3d yAxis, Vector3d zAxis )
    {
        plane.getNormal(zAxis);
        constructOrthogonalAxes( zAxis, xAxis, yAxis );
    }

    /**
     * Figures out local x and y axes given z.
     */
    public static void constructOrthogonalAxes( Vector3d zAxis, Vector3d xAxis, Vector3d yAxis )
    {
        if ( Math.abs(zAxis.x) < 0.015625 && Math.abs(zAxis.y) < 0.015625 )
        {
            xAxis.cross( s_worldY, zAxis );
        }
        else
        {
            xAxis.cross( s_worldZ, zAxis );
        }

        xAxis.normalize();

        yAxis.cross( zAxis, xAxis );
        yAxis.normalize();
    }


    /**
     * Builds and returns the RT matrix that takes World to local
     * @param plane plane whose normal is used as the local Z axis
     * @return the RT matrix that can XForm points from World to Local
     */
    public static Matrix4d getWorldToLocalXform( Plane3d plane )
    {
        Vector3d xAxis = new Vector3d();
        Vector3d yAxis = new Vector3d();
        Vector3d zAxis = new Vector3d();

        getLocalAxes( plane, xAxis, yAxis, zAxis );

        double wtlTx = zAxis.x * plane.w;
        double wtlTy = zAxis.y * plane.w;
        double wtlTz = zAxis.z * plane.w;

        double wtlTrans = xAxis.x * wtlTx + xAxis.y * wtlTy + xAxis.z * wtlTz;

        double yAxFin = yAxis.x;
        double yAyFin = yAxis.y;
        double yAzFin = yAxis.z;

        double ylFin = yAxFin * wtlTx + yAyFin * wtlTy + yAzFin * wtlTz;

        double zlFin = zAxis.x * wtlTx + zAxis.y * wtlTy + zAxis.z * wtlTz;

        return new Matrix4d( xAxis.x, xAxis.y, xAxis.z, wtlTrans, yAxFin, yAyFin, yAzFin, ylFin,
                zAxis.x, zAxis.y, zAxis.z, zlFin, 0.0, 0.0, 0.0, 1.0 );
    }

    /**
     * Builds and returns the RT matrix that takes local to World
     * @param plane plane whose normal is used as the local Z axis
     * @return the RT matrix that can XForm points from Local to World
     */
    public static Matrix4d getLocalToWorldXform( Plane3d plane )
    {
        Vector3d xAxis = new Vector3d();
        Vector3d yAxis = new Vector3d();
        Vector3d zAxis = new Vector3d();

        getLocalAxes( plane, xAxis, yAxis, zAxis );

        double tx = -zAxis.x * plane.w;
        double ty = -zAxis.y * plane.w;
        double tz = -zAxis.z * plane.w;

        return new Matrix4d( xAxis.x, yAxis.x, zAxis.x, tx,
                             xAxis.y, yAxis.y, zAxis.y, ty,
                             xAxis.z, yAxis.z, zAxis.z, tz,
                             0.0, 0.0, 0.0, 1.0 );
    }

    public static Plane3d getPlane( Matrix4d xform )
    {
        return s_zPlane.transformBy( xform );
    }

}
