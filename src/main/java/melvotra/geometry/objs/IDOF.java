/*
 * Rules that accept or reject a transform matrix and add readable rule text to a set. FREE accepts
 * everything, while ALIGNED and ROT_Z defer to GeomUtil's matrix tests. CompositeDOF accepts only
 * when every member accepts and merges their texts; the Set drops repeated text.
 */
package melvotra.geometry.objs;

import java.util.Set;

import javax.vecmath.Matrix4d;

import melvotra.Intl;

public interface IDOF {
	public final static IDOF FREE = new IDOF() {
		@Override
		public boolean accept(final Matrix4d xform) {
			return true;
		}

		@Override
		public void describeRules(final Set<String> out) {
			//no addition, free
		}
	};

	public final static IDOF ALIGNED = new IDOF() {
		@Override
		public boolean accept(final Matrix4d xform) {
			return GeomUtil.isAxisAlignedTransform(xform);
		}

		@Override
		public void describeRules(final Set<String> out) {
			out.add(Intl.intl("Rotation must be in 90 degree increments about the X, Y, or Z axis."));
		}
	};

	public final static IDOF NONE = new IDOF() {
		@Override
		public boolean accept(final Matrix4d xform) {
			// Requires a positive diagonal, a zero off-diagonal 3x3 part and a zero bottom row
			// apart from m33. The translation column m03, m13 and m23 is not checked, so moves and
			// positive scaling pass.
			return xform.m00 > 0 && xform.m01 == 0 && xform.m02 == 0 &&
					xform.m10 == 0 && xform.m11 > 0 && xform.m12 == 0 &&
					xform.m20 == 0 && xform.m21 == 0 && xform.m22 > 0 &&
					xform.m30 == 0 && xform.m31 == 0 && xform.m32 == 0 && xform.m33 > 0;
		}

		@Override
		public void describeRules(final Set<String> out) {
			out.add(Intl.intl("Rotation and mirroring are not allowed."));
		}
	};

	public final static IDOF ROT_Z = new IDOF() {
		@Override
		public boolean accept(final Matrix4d xform) {
			return GeomUtil.isZRotation(xform);
		}

		@Override
		public void describeRules(final Set<String> out) {
			out.add(Intl.intl("Rotation may only be about the Z-axis."));
		}
	};

	public boolean accept(Matrix4d xform);

	public void describeRules(Set<String> out);

	public static class CompositeDOF implements IDOF {
		public final Set<? extends IDOF> dofs;

		public CompositeDOF(final Set<? extends IDOF> dofs0) {
			dofs = dofs0;
		}

		@Override
		public boolean accept(final Matrix4d xform) {
			for(final IDOF dof : dofs) {
				if(!dof.accept(xform)) return false;
			}
			return true;
		}

		@Override
		public void describeRules(final Set<String> out) {
			for(final IDOF dof : dofs) {
				dof.describeRules(out);
			}
		}
	}
}
