/*
 * Holds an ordered list of child geometries and answers every geometry query by forwarding it to
 * each child in turn, combining the answers (summing counts, merging boxes, OR-ing tests).
 * Transforming or optimizing builds a new group, not a changed one. Manipulation wraps each handle
 * of a sole manipulatable child, so that dragging it yields a new group with that child replaced.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public class GeomGroup implements IGeom, IManipulatable {
	private static final long serialVersionUID = 1L;

	/**
	 * Copied from the constructor's argument, so later changes to the caller's collection do not
	 * reach the group.
	 */
	public final List<IGeom> children;

	public GeomGroup(Collection<? extends IGeom> children) {
		this.children = new ArrayList<IGeom>(children);
	}

	@Override
	public GeomGroup optimize(IPointOptimizer opt) {
		// Children are compared by reference, so the original group is returned when no child's
		// optimize gave back a new object.
		int changed = 0;
		List<IGeom> ret = new ArrayList<IGeom>(this.children.size());

		for (int i = 0; i < this.children.size(); ++i) {
			final IGeom c = this.children.get(i);
			final IGeom o = c.optimize(opt);
			ret.add(o);
			changed |= c != o ? 1 : 0;
		}

		return changed != 0 ? new GeomGroup(ret) : this;
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		for (int i = 0; i < this.children.size(); ++i) {
			this.children.get(i).getBoundingBox(box);
		}
		return box;
	}

	@Override
	public IDOF getDOF() {
		// The linked set drops equal DOFs and keeps first-seen order, so three children with the
		// same DOF pass one entry to groupDOFs.
		Set<IDOF> dofs = new LinkedHashSet<IDOF>();
		for (IGeom g : children) {
			dofs.add(g.getDOF());
		}
		return GeomUtil.groupDOFs(dofs);
	}

	@Override
	public IGeom transform(Matrix4d mat, XformOp op) {
		List<IGeom> ret = new ArrayList<IGeom>(this.children.size());

		for (IGeom c : children) {
			ret.add(c.transform(mat, op));
		}

		return new GeomGroup(ret);
	}

	@Override
	public boolean canExplode() {
		return !this.children.isEmpty();
	}

	@Override
	public int getNumPrims(int types) {
		int ret = 0;
		for (int i = 0; i < this.children.size(); ++i) {
			ret += this.children.get(i).getNumPrims(types);
		}
		return ret;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> ret) {
		ret.addAll(this.children);
		return ret;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d localToWorld) {
		return false;
	}

	@Override
	public boolean isShell() {
		if (this.children.isEmpty()) {
			return true;
		}

		// the group counts as a shell if any child is one
		for (int i = 0; i < this.children.size(); ++i) {
			if (this.children.get(i).isShell()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean intersectsBox(Object o, IIsectFilter f, ConvexHull box) {
		for (IGeom c : this.children) {
			if (c.intersectsBox(o, f, box)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void pickPoints(IIsectCollector out, IIsectFilter f, Object owner, Point3d p1, Point3d p2, Vector3d n, ITest<AABox> filter) {
		AABox box = new AABox();
		for (IGeom c : this.children) {
			// Checked before each child, so a cancelled pick stops between children.
			out.getProgress().check();
			// Reset so the filter sees only this child's box, not the boxes of earlier children
			// merged in.
			box.reset();
			c.getBoundingBox(box);
			if (filter.test(box).positive) {
				c.pickPoints(out, f, owner, p1, p2, n, filter);
			}
		}
	}

	@Override
	public void find(ITest<AABox> filter, IResult<? super IPrimitive> vec) {
		AABox box = new AABox();
		for (IGeom c : this.children) {
			box.reset();
			c.getBoundingBox(box);
			if (filter.test(box).positive) {
				c.find(filter, vec);
			}
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> vec) {
		for (IGeom c : this.children) {
			c.getAll(vec);
		}
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		// Handles are made only for a group with zero or one child; with two or more, none are
		// offered.
		if (this.children.size() > 1) {
			return Collections.emptyList();
		}

		List<IHandle> ret = new ArrayList<IHandle>();
		for (int i = 0; i < this.children.size(); ++i) {
			final IGeom child = this.children.get(i);
			if (child instanceof IManipulatable) {
				Collection<? extends IHandle> handles = ((IManipulatable)child).generateManipHandles();
				for (IHandle h : handles) {
					ret.add(new Handle(this, i, h));
				}
			}
		}

		return ret;
	}

	/**
	 * Carries the child's index so that a geometry returned by the child's handle can be put back
	 * at that position.
	 */
	private static class Handle implements IHandle {
		private GeomGroup d_geom;
		private final int d_ix;
		private final IHandle d_handle;
		private List<IGeom> t_children;

		public Handle(GeomGroup geom, int ix, IHandle handle) {
			this.d_geom = geom;
			this.d_ix = ix;
			this.d_handle = handle;
		}

		@Override
		public boolean equals(Object object) {
			// Compares the index and the wrapped handle but not the group, so handles taken from
			// successive groups during one drag stay equal.
			return object == this || (object instanceof Handle && ((Handle)object).d_ix == this.d_ix && ((Handle)object).d_handle.equals(this.d_handle));
		}

		@Override
		public IGeom getGeom() {
			return this.d_handle.getGeom();
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return this.d_handle.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint(Point3d initial) {
			return this.d_handle.getConstraint(initial);
		}

		@Override
		public void begin(Point3d initial, ISnapConstraint constraint) {
			this.t_children = new ArrayList<IGeom>(this.d_geom.children);
			this.d_handle.begin(initial, constraint);
		}

		private GeomGroup modify(Object object) {
			if (object instanceof IGeom) {
				// The new group copies the list, so the snapshot can be reused for the next modify
				// without sharing it.
				this.t_children.set(this.d_ix, (IGeom)object);
				return new GeomGroup(this.t_children);
			}
			// A non-geometry result keeps the last group built, so the drag continues from it.
			return this.d_geom;
		}

		@Override
		public Object modify(Point3d world) throws Exception {
			this.d_geom = modify(this.d_handle.modify(world));
			return this.d_geom;
		}

		@Override
		public Object end() {
			this.d_geom = modify(this.d_handle.end());
			// Cleared so a later drag takes a fresh snapshot in begin.
			this.t_children = null;
			return this.d_geom;
		}
	}
}
