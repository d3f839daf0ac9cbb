/*
 * Stand-in for the native C++ renderer behind melvotra.scene3d.nativebuffered (a library that cannot be had).
 * The peer of one natively mirrored object, kept by its key. This base peer keeps nothing; the subclasses
 * keep what the Java side reads back.
 */
package standin.renderer;

import java.nio.ByteBuffer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;

class Peer
{
	/** takes the object's data (its writeNativeData). */
	void setData(In in)
	{
	}

	/** runs a method of class cls on this object, writing any answer to out. */
	void exec(String cls, int method, In in, ByteBuffer out)
	{
	}

	/** the layout gave this component a viewport (bottom-left origin). */
	void place(int x, int y, int w, int h)
	{
	}

	/**
	 * reads values the way ABufferedNativeStream writes them: no type tags, native byte order,
	 * a Keyable as its int key, a String as its int length and UTF-16 chars.
	 */
	static final class In
	{
		private final ByteBuffer d_buf;

		In(ByteBuffer buf)
		{
			d_buf = buf;
		}

		boolean bool() { return d_buf.get() != 0; }
		int integer() { return d_buf.getInt(); }
		int key() { return d_buf.getInt(); }
		float flt() { return d_buf.getFloat(); }
		double dbl() { return d_buf.getDouble(); }

		String string()
		{
			int n = d_buf.getInt();
			char[] cs = new char[n];
			for (int i = 0; i < n; i++)
				cs[i] = d_buf.getChar();
			return new String(cs);
		}

		Point3d point()
		{
			return new Point3d(dbl(), dbl(), dbl());
		}

		Point4d point4()
		{
			return new Point4d(dbl(), dbl(), dbl(), dbl());
		}

		/** sixteen doubles, row by row. */
		Matrix4d matrix()
		{
			double[] d = new double[16];
			for (int i = 0; i < 16; i++)
				d[i] = dbl();
			return new Matrix4d(d);
		}
	}
}
