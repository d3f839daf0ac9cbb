package melvotra.scene3d.nativebuffered;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Matrix4d;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.util.Keyable;
import melvotra.util.theUtil;

/**
 * contains scene content.
 */
public class ModelScene extends Scene {
	
	private static final int MAX_ARR_SIZE = 10000;
	
	private SceneRenderOptions d_drawProps = new SceneRenderOptions();
	private Matrix4d d_xform = null;
	
	/*
	 * NATIVE METHODS
	 * =========================
	 */
	private static final int
		method_addRenderableObjects = 0, method_removeRenderableObjects = 1, 
		method_addSceneObjects = 2, method_removeSceneObjects = 3,
		method_removeAllObjects = 4,
		method_forceImmediate = 5,
		method_addCullBox = 6, method_removeCullBox = 7, method_removeAllCullBoxes = 8;

	public ModelScene() {
		markNativeDirty();
		nativeConstructed(ModelScene.class);
	}

	/**
	 * set global transformation applied to all objects loaded into ModelScene.
	 */
	public void setTransform(Matrix4d xform) {
		if (theUtil.equal(d_xform, xform))
			return;
		d_xform = xform;
		markNativeDirty();
	}

	public Matrix4d getTransform() {
		return d_xform;
	}

	@Override
	public Class resolveNativeClass() {
		return ModelScene.class;
	}

	/**
	 * sets the render options of the scene.
	 */
	public void setDrawProps(SceneRenderOptions props) {
		assert props != null;
		d_drawProps = props;
		markNativeDirty();
	}

	public SceneRenderOptions getDrawProps() {
		return d_drawProps;
	}

	@Override
	public void writeNativeData(INativeStream s) {
		super.writeNativeData(s);
		s.write(d_drawProps);
		// write global transform and its inverse
		s.writeBoolean(d_xform != null);
		if(d_xform != null) {
			Matrix4d invX = new Matrix4d(d_xform);
			invX.invert();
			write(s, d_xform);
			write(s, invX);
		}
	}

	private static void write(INativeStream s, Matrix4d m) {
		s.writeDoubles(//
	             m.m00, m.m01, m.m02, m.m03, //
	             m.m10, m.m11, m.m12, m.m13,
	             m.m20, m.m21, m.m22, m.m23,
	             m.m30, m.m31, m.m32, m.m33);
	}
	
	/**
	 * passes the immediate flag to the native scene and flushes pending native calls.
	 */
	public void forceImmediate(boolean force) {
		Native.manager.execMethod(ModelScene.class, this, method_forceImmediate, force);
		Native.manager.flush();
	}
	
	/**
	 * add new object(s) to scene
	 */
	public void addObjects(IDisplayable... objs) {
		addObjects(Arrays.asList(objs));
	}
	
	/**
	 * add new object(s) to scene
	 */
	public void addObjects(Collection<? extends IDisplayable> objs) {
		addRenderableObjects(theUtil.filter(objs, IRenderable.class));
		addSceneObjects(theUtil.filter(objs, ISceneObject.class));
	}
	
	/**
	 * remove object(s) from scene
	 */
	public void removeObjects(IDisplayable... objs) {
		removeObjects(Arrays.asList(objs));
	}
	
	/**
	 * remove object(s) from scene
	 */
	public void removeObjects(Collection<? extends IDisplayable> objs) {
		removeRenderableObjects(theUtil.filter(objs, IRenderable.class));
		removeSceneObjects(theUtil.filter(objs, ISceneObject.class));
	}
	
	/**
	 * add new object(s) to scene
	 */
	public void addRenderableObjects(IRenderable... objs) {
		addRenderableObjects(Arrays.asList(objs));
	}

	public void addRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(method_addRenderableObjects, objs);
	}
	
	/**
	 * remove object(s) from scene
	 */
	public void removeRenderableObjects(IRenderable... objs) {
		removeRenderableObjects(Arrays.asList(objs));
	}
	
	/**
	 * remove object(s) from scene
	 */
	public void removeRenderableObjects(Collection<? extends IRenderable> objs) {
		execArrayMethod(method_removeRenderableObjects, objs);
	}
	
	/**
	 * add new object(s) to scene
	 */
	public void addSceneObjects(ISceneObject... objs) {
		addSceneObjects(Arrays.asList(objs));
	}

	public void addSceneObjects(Collection<? extends ISceneObject> objs) {
		execArrayMethod(method_addSceneObjects, objs);
	}
	
	/**
	 * remove object(s) from scene
	 */
	public void removeSceneObjects(ISceneObject... objs) {
		removeSceneObjects(Arrays.asList(objs));
	}
	
	/**
	 * remove object(s) from scene
	 */
	public void removeSceneObjects(Collection<? extends ISceneObject> objs) {
		execArrayMethod(method_removeSceneObjects, objs);
	}
	
	/**
	 * clear scene
	 */
	public void removeAllObjects() {
		Native.manager.execMethod(ModelScene.class,this,method_removeAllObjects);
	}
	
	/**
	 * passes the content to a native method in chunks of at most MAX_ARR_SIZE objects.
	 */
	private final void execArrayMethod(int method, Collection<? extends Keyable> content) {
		int arrCount = content.size()/MAX_ARR_SIZE;
		if(content.size()%MAX_ARR_SIZE != 0) arrCount++;
		
		Iterator<? extends Keyable> itr = content.iterator();
		int count = content.size();
		
		// create initial array
		Object[] arr = new Object[Math.min(MAX_ARR_SIZE, count)];
		
		for(int i=0;i<arrCount;i++) {
			int curCount = Math.min(count,MAX_ARR_SIZE);
			if(i == arrCount-1 && i > 0) arr = new Object[curCount];
			for(int j=0;j<curCount;j++) {
				arr[j] = itr.next();
			}
			count -= curCount;
			Native.manager.execMethod(ModelScene.class, this, method, curCount, arr);
		}
	}
	
	private final Object[] getKeyableArray(Collection<?> col) {
		Collection<Keyable> keyables = theUtil.filter(col,Keyable.class);
		return keyables.toArray(new Keyable[keyables.size()]);
	}
	
	private static Object[] extractCHParams(ConvexHull box) {
		Object[] params = new Object[1+box.getPlanes().length*4];
		params[0] = box.getPlanes().length;
		for(int i=0;i<box.getPlanes().length;i++) {
			Plane3d plane = box.getPlanes()[i];
			int ind = 4*i+1;
			params[ind+0] = plane.x;
			params[ind+1] = plane.y;
			params[ind+2] = plane.z;
			params[ind+3] = plane.w;
		}
		return params;
	}
	
	/**
	 * adds a culling box to the scene.
	 */
	public void addCullBox(ConvexHull box) {
		Object[] params = extractCHParams(box);
		Native.manager.execMethod(ModelScene.class,this,method_addCullBox,params);
	}
	
	/**
	 * removes the cull box matching the planes of the given box
	 */
	public void removeCullBox(ConvexHull box) {
		Object[] params = extractCHParams(box);
		Native.manager.execMethod(ModelScene.class,this,method_removeCullBox,params);
	}
	
	public void removeAllCullBoxes() {
		Native.manager.execMethod(ModelScene.class,this,method_removeAllCullBoxes);
	}

}
