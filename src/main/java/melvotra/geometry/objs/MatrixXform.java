/*
 * Wraps a plain 4x4 matrix as a freely movable transform, composing new matrices onto it without
 * altering the stored one.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;

/**
 * Xform with no additional parameterization - just a Matrix4d.
 */
public class MatrixXform implements ITransform
{
    static final long serialVersionUID = 1L;
    public final Matrix4d xform;
    
    public MatrixXform(Matrix4d xform) { this.xform = xform; }
    
    public IDOF getDOF() { return IDOF.FREE; }
    public Matrix4d toMatrix() { return new Matrix4d(xform); }
    public ITransform transform(Matrix4d mat4)
    {
        Matrix4d xmat = new Matrix4d(mat4);
        // Result is mat4 times xform, so xform applies first and mat4 after.
        xmat.mul(xform);
        return new MatrixXform(xmat);
    }

}
