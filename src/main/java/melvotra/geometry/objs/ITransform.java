/*
 * Serializable transform that converts to a matrix, can be transformed by a matrix, and carries a
 * DOF rule.
 */
package melvotra.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

public interface ITransform extends Serializable {
	Matrix4d toMatrix();

	ITransform transform(Matrix4d xform);

	IDOF getDOF();
}
