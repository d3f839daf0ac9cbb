package melvotra.scene3d.gui;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * An offset entered in a ValueEditor: a distance along the current
 * direction, or a relative or absolute position.
 */
public interface IOffset {

	public static class Distance implements IOffset {
		public final UnitDouble dist;

		public Distance(UnitDouble dist) {
			this.dist = dist;
		}
	}

	public static class DirOffset implements IOffset {
		public final UnitPoint3D offset;
		public final boolean relative;

		public DirOffset(UnitPoint3D offset, boolean relative) {
			this.offset = offset;
			this.relative = relative;
		}
	}
}
