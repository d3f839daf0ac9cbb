package melvotra.util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class theUtil
{
	// default ranges used for random colors
	private static final float[] R = new float[] { 0.4f, 0.6f };
	private static final float[] G = new float[] { 0.4f, 0.6f };
	private static final float[] B = new float[] { 0.5f, 0.8f };
	private static final Random DEF_RAND = new Random();

	/**
	 * Determine whether the two objects are equivalent.
	 * 
	 * @param a First object to test.
	 * @param b Second object to test.
	 * @return true if they are both null, equal by reference or their equals method returns true, false otherwise.
	 */
	public static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : (a == b || a.equals(b));
	}

	public static int hashCode(Object o)
	{
		return o == null ? 0 : o.hashCode();
	}

	public static int hashCode(double d)
	{
		long val = Double.doubleToLongBits(d);
		// Folds the 64 bits the same way Double.hashCode does, so results match boxed Doubles.
		return (int) (val ^ (val >>> 32));
	}

	public static int hashCode(boolean b)
	{
		return b ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode();
	}

	public static <T> Collection<T> cast(Collection<?> from, Collection<T> to, Class<T> clazz)
	{
		for (Object o : from)
			to.add(clazz.cast(o));

		return to;
	}

	public static Vector3d projectToPlane(final Vector3d normal, Vector3d vec)
	{
		// Works on a copy so the caller's vector is not modified. Only the component along normal
		// times normal's squared length is removed, so normal is expected to be unit length.
		vec = new Vector3d(vec);

		// establish vec's component parallel to the surface normal
		double dot = normal.dot(vec);

		// subtract the component from the vector to project onto plane
		Vector3d temp = new Vector3d(normal);
		temp.scale(-dot);
		vec.add(temp);
		return vec;
	}

	public static double angleBetweenNPIToPPI(Vector3d normal, Vector3d a, Vector3d b)
	{
		double angle = a.angle(b);
		Vector3d tmp = new Vector3d();
		tmp.cross(a, b);

		// Vector3d.angle is always in [0, PI]; the direction of the cross product relative to
		// normal supplies the sign.
		return tmp.dot(normal) >= 0 ? angle : -angle;
	}

	public static double angleBetween0To2PI(Vector3d normal, Vector3d a, Vector3d b)
	{
		double angle = theUtil.angleBetweenNPIToPPI(normal, a, b);
		// Negative angles are shifted by a full turn, so -PI/2 becomes 3PI/2.
		return angle >= 0 ? angle : (2 * Math.PI) + angle;
	}

	public static UnitDouble roundAngle(UnitDouble angle, UnitDouble slice, Unit newUnit)
	{
		double a = angle.getValue(SI.RADIAN);
		double s = slice.getValue(SI.RADIAN);

		// c is the number of slices in a full turn. With 90 degree slices, c = 4, and 300 degrees
		// rounds to 3 slices (270 degrees) while 350 degrees rounds to 4, which wraps to 0.
		long c = Math.round((2 * Math.PI)/s);
		long n = Math.round(Math.abs(a)/s) % c;

		// The magnitude is rounded first and the sign restored afterwards, so -100 degrees rounds
		// exactly like 100 degrees and is then negated.
		if (a < 0)
			n = -n;

		// The result is n whole slices, taken in the slice's own unit and then converted into
		// newUnit.
		double angleUnit = UnitDouble.convert(slice.getValueNoUnit() * n, slice.getUnit(), newUnit);
		
		return new UnitDouble(angleUnit, newUnit);
	}

	public static Point3d p4dTo3d(Point4d p)
	{
		// Homogeneous divide; a w of 0 yields infinite or NaN coordinates.
		double m = 1.0 / p.w;
		return new Point3d(p.x * m, p.y * m, p.z * m);
	}

	public static void acquire(Disposable d)
	{
		if (d != null)
			d.acquire();
	}

	public static void acquire(Disposable[] d)
	{
		if (d != null)
			for (int i = 0; i < d.length; i++)
				if (d[i] != null)
					d[i].acquire();
	}

	/**
	 * Each element binds to acquire(Object), so null and non-Disposable elements are skipped.
	 */
	public static <T> void acquire(Collection<T> d)
	{
		if (d != null)
			for (T v : d)
				acquire(v);
	}

	public static void acquire(Object d)
	{
		if (d instanceof Disposable)
			((Disposable) d).acquire();
	}

	public static void acquire(Object[] d)
	{
		if (d != null)
			for (int i = 0; i < d.length; i++)
				if (d[i] instanceof Disposable)
					((Disposable) d[i]).acquire();
	}

	public static void release(Disposable d)
	{
		if (d != null)
			d.release();
	}

	public static void release(Disposable[] d)
	{
		if (d != null)
			for (int i = 0; i < d.length; i++)
				if (d[i] != null)
					d[i].release();
	}

	/**
	 * Each element binds to release(Object), so null and non-Disposable elements are skipped.
	 */
	public static <T> void release(Collection<T> d)
	{
		if (d != null)
			for (T v : d)
				release(v);
	}

	public static void release(Object d)
	{
		if (d instanceof Disposable)
			((Disposable) d).release();
	}

	public static void release(Object[] d)
	{
		if (d != null)
			for (int i = 0; i < d.length; i++)
				if (d[i] instanceof Disposable)
					((Disposable) d[i]).release();
	}

	public static String getFileExtension(File file)
	{
		String fileName = file.getName();
		int extIdx = fileName.lastIndexOf(".");

		// "archive.tar.gz" gives "gz", a trailing dot gives "", and a name starting with a dot
		// returns everything after it.
		if (extIdx >= 0 && extIdx < fileName.length() - 1)
			return fileName.substring(extIdx + 1);

		return "";
	}

	public static interface DoubleComparator
	{
		int compare(double a, double b);
	}

	public static int binarySearch(double[] a, double key, DoubleComparator c)
	{
		return binarySearch(a, key, 0, a.length - 1, c);
	}

	/**
	 * The array must be sorted consistently with c. A miss returns -(insertion point + 1), so
	 * searching {1, 3, 5} for 4 gives -3 and an empty array gives -1. With duplicates, any
	 * matching index may be returned.
	 */
	private static int binarySearch(double[] a, double key, int low, int high, DoubleComparator c)
	{
		while (low <= high)
		{
			int mid = (low + high) >> 1;
			int ret = c.compare(a[mid], key);

			if (ret < 0)
				low = mid + 1;
			else
					if (ret <= 0)
						return mid; // key found
					else
						high = mid - 1;
		}

		return -(low + 1); // key not found.
	}

	public static <T> int binarySearch(List<? extends T> a, T key, Comparator<? super T> c)
	{
		return binarySearch(a, key, 0, a.size() - 1, c);
	}

	/**
	 * Same contract as the array version, limited to the inclusive range low..high.
	 */
	public static <T> int binarySearch(List<? extends T> a, T key, int low, int high, Comparator<? super T> c)
	{
		while (low <= high)
		{
			int mid = (low + high) >> 1;
			int ret = c.compare(a.get(mid), key);

			if (ret < 0)
				low = mid + 1;
			else
					if (ret <= 0)
						return mid; // key found
					else
						high = mid - 1;
		}

		return -(low + 1); // key not found.
	}

	public static <T extends Number> int[] toIntArray(Collection<T> data)
	{
		if (data == null)
			return new int[0];

		int[] iData = new int[data.size()];
		int i = 0;
		for (Number d : data)
		{
			// intValue truncates fractional values toward zero.
			iData[i++] = d.intValue();
		}

		return iData;
	}

	public static Integer[] toIntArray(int... d)
	{
		Integer[] iData = new Integer[d.length];

		for (int i = 0; i < d.length; i++)
		{
			iData[i] = d[i];
		}

		return iData;
	}

	public static <T extends Number> double[] toDoubleArray(Collection<T> data)
	{
		if (data == null)
			return new double[0];

		double[] iData = new double[data.size()];
		int i = 0;
		for (Number d : data)
		{
			iData[i++] = d.doubleValue();
		}

		return iData;
	}

	public static <T extends Number> double[] toDoubleArray(Double[] data)
	{
		return toDoubleArray(Arrays.asList(data));
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> data, Class<T> t)
	{
		// a null collection yields an empty array
		assert (t != null);

		if (data == null)
		{
			return (T[]) Array.newInstance(t, 0);
		}
		else
		{
			T[] list = (T[]) Array.newInstance(t, data.size());
			return data.toArray(list);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T serialCopy(T in) throws IOException, NotSerializableException
	{
		try
		{
			ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(byteOutStream);
			out.writeObject(in);
			out.close();

			byte[] bytes = byteOutStream.toByteArray();
			ByteArrayInputStream byteInStream = new ByteArrayInputStream(bytes);
			ObjectInputStream is = new ObjectInputStream(byteInStream);
			// Deep copy by round-tripping through serialization; every object reachable from in
			// must be Serializable or writeObject throws.
			return (T) is.readObject();
		}
		catch (ClassNotFoundException e)
		{
			// With assertions enabled this fails immediately; otherwise only the message is kept
			// in the IOException.
			assert (false);
			throw new IOException(e.getLocalizedMessage());
		}
	}

	public static double doubleResolution(double d)
	{
		// Adding one to the bit pattern steps to the adjacent representable double, so this is the
		// spacing at d. For 1.0 it is 2^-52 (about 2.2e-16); for negative d the step goes further
		// from zero and the result is negative.
		return Double.longBitsToDouble(Double.doubleToLongBits(d) + 1) - d;
	}

	public static float floatResolution(float f)
	{
		int bits = Float.floatToIntBits(f);
		bits = bits + 1;
		return Float.intBitsToFloat(bits) - f;
	}

	public static int[] randomList(int min, int max)
	{
		return randomList(min, max, new Random());
	}

	public static int[] randomList(int min, int max, Random random)
	{
		// Both bounds are inclusive. min == max + 1 gives an empty array, and a larger min makes
		// the capacity negative, which ArrayList rejects.
		List<Integer> i = new ArrayList<Integer>(max - min + 1);

		for (int n = min; n <= max; n++)
			i.add(n);

		Collections.shuffle(i, random);

		return toIntArray(i);
	}

	public static <T> List<T> randomize(Collection<? extends T> list)
	{
		return randomize(list, new Random());
	}

	public static <T> List<T> randomize(Collection<? extends T> list, Random random)
	{
		ArrayList<T> shuf = new ArrayList<T>(list);
		Collections.shuffle(shuf, random);

		return shuf;
	}

	public static <T> Collection<T> sort(Comparator<T> comp, T... objs)
	{
		return sort(comp, Arrays.asList(objs));
	}

	public static <T> Collection<T> sort(Comparator<T> comp, Collection<? extends T> data)
	{
		List<T> sorted = new ArrayList<T>(data);
		Collections.sort(sorted, comp);
		return sorted;
	}

	@SuppressWarnings("unchecked")
	public static <T> T findObjectForClass(Map<Class, T> objsForClasses, Class clazz)
	{
		if (clazz == null)
			return null;

		final T guiAnnot = objsForClasses.get(clazz);
		if (guiAnnot != null)
			return guiAnnot;

		// Lookup order is the exact class, then the whole superclass chain (including the
		// superclasses' interfaces), then this class's own interfaces. Recursion ends when
		// getSuperclass returns null.
		T entry = findObjectForClass(objsForClasses, clazz.getSuperclass());
		if (entry != null)
			return entry;

		final Class[] interfaces = clazz.getInterfaces();

		for (Class celem : interfaces)
		{
			entry = findObjectForClass(objsForClasses, celem);
			if (entry != null)
				return entry;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> Collection<T> findObjectsForClass(Map<Class, T> objsForClasses, Class clazz, Collection<T> info)
	{
		for (Map.Entry<Class, T> entry : objsForClasses.entrySet())
		{
			// Collects values whose key is clazz or one of its supertypes, in the map's iteration
			// order.
			if (entry.getKey().isAssignableFrom(clazz))
				info.add(entry.getValue());
		}

		return info;
	}

	@SuppressWarnings("unchecked")
	public static <T> Collection<T> findObjectsForLowerClass(Map<Class, T> objsForClasses, Class clazz, Collection<T> info)
	{
		for (Map.Entry<Class, T> entry : objsForClasses.entrySet())
		{
			// The reverse of findObjectsForClass: collects values whose key is clazz or one of its
			// subtypes.
			if (clazz.isAssignableFrom(entry.getKey()))
				info.add(entry.getValue());
		}

		return info;
	}

	/**
	 * Append data to an array and return the new array.
	 */
	public static <T> T[] append(Class<T> clazz, T[] array, T... data)
	{
		@SuppressWarnings("unchecked")
		final T[] res = (T[]) Array.newInstance(clazz, array.length + data.length);

		int i = 0;
		for (; i < array.length; i++)
			res[i] = array[i];

		// i continues from array.length, so data is indexed from 0.
		for (; i < res.length; i++)
			res[i] = data[i - array.length];

		return res;
	}

	/**
	 * Append data to an int array.
	 */
	public static int[] append(int[] array, int... data)
	{
		final int[] res = new int[array.length + data.length];

		int i = 0;
		for (; i < array.length; i++)
			res[i] = array[i];

		for (; i < res.length; i++)
			res[i] = data[i - array.length];

		return res;
	}

	/**
	 * Create a new random color with default R, G, B ranges.
	 * 
	 * @return a new random color.
	 */
	public static Color newRandomColor()
	{
		return newRandomColor(DEF_RAND, R[0], R[1], G[0], G[1], B[0], B[1]);
	}

	/**
	 * Create a new random color.
	 * 
	 * @param minR minimum red.
	 * @param maxR maximum red.
	 * @param minG minimum green.
	 * @param maxG maximum green.
	 * @param minB minimum blue.
	 * @param maxB maximum blue.
	 * @return a new random color.
	 */
	public static Color newRandomColor(float minR, float maxR, float minG, float maxG, float minB, float maxB)
	{
		return newRandomColor(DEF_RAND, minR, maxR, minG, maxG, minB, maxB);
	}

	/**
	 * Create a new random color.
	 * 
	 * @param rand Random number generator.
	 * @param minR minimum red.
	 * @param maxR maximum red.
	 * @param minG minimum green.
	 * @param maxG maximum green.
	 * @param minB minimum blue.
	 * @param maxB maximum blue.
	 * @return a new random color.
	 */
	public static Color newRandomColor(Random rand, float minR, float maxR, float minG, float maxG, float minB, float maxB)
	{
		// Color's float constructor requires each component in [0, 1], so the ranges must stay
		// inside it.
		return new Color(randomFloat(rand, minR, maxR), randomFloat(rand, minG, maxG), randomFloat(rand, minB, maxB));
	}

	/**
	 * Returns the next random number mapped between a specific min and max.
	 */
	private static float randomFloat(Random rand, float min, float max)
	{
		// The result lies in [min, max) because nextFloat never returns 1.
		return rand.nextFloat() * (max - min) + min;
	}

	/**
	 * Test if a &lt;= b, where eps is used as a tolerance for a and b to be approximately
	 * equal.
	 * 
	 * @param a First number
	 * @param b Second number
	 * @param eps The 'error' in a or b.
	 * @return true if a &lt;= b, false otherwise.
	 */
	public static final boolean le(double a, double b, double eps)
	{
		return a - b <= eps;
	}

	/**
	 * Test if a &le; 0, where b is used as a tolerance.
	 */
	public static final boolean le0(double a, double b)
	{
		return a <= b;
	}

	/**
	 * Test if a &gt;= b, where eps is used as a tolerance for a and b to be approximately
	 * equal.
	 * 
	 * @param a First number
	 * @param b Second number
	 * @param eps The 'error' in a or b.
	 * @return true if a &gt;= b, false otherwise.
	 */
	public static final boolean ge(double a, double b, double eps)
	{
		return a - b >= -eps;
	}

	/**
	 * Test if a &ge; 0, where b is used as a tolerance.
	 */
	public static final boolean ge0(double a, double b)
	{
		return a >= -b;
	}

	/**
	 * Test if a &lt; b, where eps is used as a tolerance for a and b to be approximately
	 * equal.
	 * 
	 * @param a First number
	 * @param b Second number
	 * @param eps The 'error' in a or b.
	 * @return true if a &lt; b, false otherwise.
	 */
	public static final boolean lt(double a, double b, double eps)
	{
		return a - b < -eps;
	}

	/**
	 * Test if a &lt; 0, where b is used as a tolerance.
	 */
	public static final boolean lt0(double a, double b)
	{
		return a < -b;
	}

	/**
	 * Test if a &gt; b, where eps is used as a tolerance for a and b to be approximately
	 * equal.
	 * 
	 * @param a First number
	 * @param b Second number
	 * @param eps The 'error' in a or b.
	 * @return true if a &gt; b, false otherwise.
	 */
	public static final boolean gt(double a, double b, double eps)
	{
		return a - b > eps;
	}

	/**
	 * Test if a &gt; 0, where b is used as a tolerance.
	 */
	public static final boolean gt0(double a, double b)
	{
		return a > b;
	}

	/**
	 * Test if a == b, where eps is used as a tolerance for a and b to be approximately
	 * equal.
	 * 
	 * @param a First number
	 * @param b Second number
	 * @param eps The 'error' in a or b.
	 * @return true if a == b, false otherwise.
	 */
	public static final boolean eq(double a, double b, double eps)
	{
		return Math.abs(a - b) <= eps;
	}

	/**
	 * Test if a == 0, where b is used as a tolerance.
	 */
	public static final boolean eq0(double a, double b)
	{
		return Math.abs(a) <= b;
	}

	public static int compare(double a, double b, double eps)
	{
		 // Differences within eps count as equal; outside that band the plain ordering decides.
		 if (Math.abs(a - b) <= eps) return 0;
		 return a > b ? 1 : -1;
	}

	public static <T> boolean containsEquiv(T val, T... data)
	{
		// Calls equals on each element, so a null element in data throws NullPointerException.
		for (T t : data)
			if (t.equals(val))
				return true;

		return false;
	}

	public static <T> boolean contains(T val, T... data)
	{
		// Reference comparison only; equal but distinct objects do not match.
		for (T t : data)
			if (t == val)
				return true;

		return false;
	}

	/**
	 * convert from [0.0, 1.0] to [0, 255]
	 */
	public static byte toCCb(float f)
	{
		// Scaling truncates, so 0.5 gives 127. Values above 127 wrap negative in the signed byte,
		// e.g. 1.0 gives -1.
		return (byte) (f * 0xff);
	}

	/**
	 * convert from [0, 255] to [0.0, 1.0]
	 */
	public static float toCCf(byte f)
	{
		// Masking with 0xff undoes the sign wrap, so the byte -1 maps back to 1.0.
		return (f & 0xff)/ 255.0f;
	}

	public static long randomSeed(Random r)
	{
		// 1.8446744073709551616E19 is 2^64, so nextDouble() in [0, 1) is spread over the whole
		// long range before shifting down by Long.MIN_VALUE. For example, 0.5 gives roughly 0.
		return (long) ((1.8446744073709551616E19d * r.nextDouble()) + Long.MIN_VALUE);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<? extends T> toList(Iterable<? extends T> iter)
	{
		// A List argument is returned as the same instance, so later changes to it show through.
		// Any other iterable is copied.
		if (iter instanceof List)
			return (List<T>) iter;

		return (List<T>) toCollection(new ArrayList<T>(), iter);
	}

	@SuppressWarnings("unchecked")
	public static <T> Set<? extends T> toSet(Iterable<? extends T> iter)
	{
		// A Set argument is returned as is; otherwise elements are copied into a HashSet, dropping
		// duplicates.
		if (iter instanceof Set)
			return (Set<T>) iter;

		return (Set<T>) toCollection(new HashSet<T>(), iter);
	}

	@SuppressWarnings("unchecked")
	public static <T> Collection<? extends T> toCollection(Iterable<? extends T> iter)
	{
		if (iter instanceof Collection)
			return (Collection<T>) iter;

		return (Collection<T>) toCollection(new ArrayList<T>(), iter);
	}

	private static <T> Collection<? extends T> toCollection(Collection<T> coll, Iterable<? extends T> iter)
	{
		for (T o : iter)
			coll.add(o);

		return coll;
	}

	public static double lerp(double start, double end, double progress)
	{
		// progress is not clamped: start 10, end 20, progress 0.25 gives 12.5, and progress 2
		// gives 30.
		return (end - start) * progress + start;
	}

	public static void assignFinalField(Object container, String fieldName, Object value) throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException
	{
		final Field privateStringField = container.getClass().getDeclaredField(fieldName);

		// The previous accessibility is remembered so it can be restored after the write.
		final boolean old = privateStringField.isAccessible();
		privateStringField.setAccessible(true);
		privateStringField.set(container, value);
		if (old == false)
			privateStringField.setAccessible(false);
	}
	
	public static <T> IFilteredCollection<T> filter(Collection<?> coll, Class<T> clazz)
	{
		return new TypeFilteredCollection<T>(coll, clazz);
	}
	
	public static <T> IFilteredCollection<T> filter(Collection<? extends T> coll, Predicate<T> predicate)
	{
		return new FilteredCollection2<T>(coll, predicate);
	}
	
	public static <T> IFilteredCollection<T>filter(Collection<?> coll, Class<T> clazz, Predicate<T> predicate)
	{
		return new FilteredCollection<T>(coll, clazz, predicate);
	}

	public static <InT, OutT> Collection<OutT> map(Collection<InT> coll, Function<InT, OutT> mapFunc)
	{
		return new MappedCollection<InT, OutT>(coll, mapFunc);
	}

	public static <InT, OutT> Set<OutT> map(Set<InT> coll, Function<InT, OutT> mapFunc)
	{
		return (Set<OutT>) map((Collection<InT>) coll, mapFunc);
	}
	
	public static <InT, OutT> Collection<OutT> map(Collection<InT> coll, Function<InT, OutT> mapFunc, Function<OutT, InT> inverse, Class<OutT> clazz)
	{
		return new MappedCollection<InT, OutT>(coll, mapFunc, inverse, clazz);
	}

	public static <InT, OutT> Set<OutT> map(Set<InT> coll, Function<InT, OutT> mapFunc, Function<OutT, InT> inverse, Class<OutT> clazz)
	{
		return (Set<OutT>) map((Collection<InT>) coll, mapFunc, inverse, clazz);
	}

	public static <InT, OutT> Collection<OutT> transform(Collection<InT> coll, Function<InT, OutT> mapFunc, Function<OutT, InT> inverse, Class<OutT> clazz)
	{
		return map(coll, mapFunc, inverse, clazz);
	}

	public static <InT, OutT> Set<OutT> transform(Set<InT> coll, Function<InT, OutT> mapFunc, Function<OutT, InT> inverse, Class<OutT> clazz)
	{
		return map(coll, mapFunc, inverse, clazz);
	}

	public static <InT, OutT> Set<OutT> transform(Set<InT> coll, Function<InT, OutT> mapFunc)
	{
		return map(coll, mapFunc);
	}

	public static <InT, OutT> Collection<OutT> transform(Collection<InT> coll, Function<InT, OutT> mapFunc)
	{
		return map(coll, mapFunc);
	}
}
