package melvotra.scene3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/** An ObjectOutput over bytes that writes each object as its index in objs (as GeomDisplay writes a material's key). */
public class RecordOut extends DataOutputStream implements ObjectOutput {
	/**
	 * Every object written, in order. A repeated object gets a new index each time.
	 */
	public final List<Object> objs = new ArrayList<Object>();

	public RecordOut() {
		super(new ByteArrayOutputStream());
	}

	@Override
	public void writeObject(Object obj) throws IOException {
		objs.add(obj);
		// The index of the object just added, 0 for the first.
		writeInt(objs.size() - 1);
	}

	public DataInputStream input() {
		// A new reader over everything written so far; it does not see later writes.
		return new DataInputStream(new ByteArrayInputStream(((ByteArrayOutputStream) out).toByteArray()));
	}
}
