package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import melvotra.geometry.AABox;

/** a topology entity of a Model: the groups it belongs to and its bounds */
public abstract class AModelObj implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/** ids of the groups this object is part of, without duplicates */
	public int[] groups = new int[0];

	public void addGroup(int gid) {
		addGroups(gid);
	}

	public void addGroups(int... gids) {
		groups = NmtUtil.mergeGroupIds(groups, gids);
	}

	public void removeGroups(int... gids) {
		int n = 0;
		int[] kept = new int[groups.length];
		for (int g : groups)
			if (!NmtUtil.findGroup(gids, g))
				kept[n++] = g;
		if (n != groups.length) {
			int[] r = new int[n];
			System.arraycopy(kept, 0, r, 0, n);
			groups = r;
		}
	}

	public boolean partOfGroup(int gid) {
		return NmtUtil.findGroup(groups, gid);
	}

	public abstract AABox getBounds();

	/** shallow copy with its own group array */
	@Override
	public Object clone() {
		try {
			AModelObj c = (AModelObj)super.clone();
			c.groups = groups.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/** writes the adjacency that default serialization leaves out; Model calls it after writing itself */
	public void writeTopology(ObjectOutputStream out) throws IOException {
	}

	/** reads what writeTopology wrote */
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
	}
}
