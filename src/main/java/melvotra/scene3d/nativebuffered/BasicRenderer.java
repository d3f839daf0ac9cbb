/*
 * Java handle for a native renderer that holds a camera and a list of renderables, with every
 * change sent at once as an indexed native call.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class BasicRenderer extends ARenderComponent implements IRenderComponent
{

	public BasicRenderer()
	{
		// The cast selects the varargs constructor, which then runs with an empty renderable list.
		this((Camera)null);
	}

	public BasicRenderer(Scene scene)
	{
		// The scene supplies the camera and is also passed as the single renderable. A null scene
		// throws NullPointerException.
		this(scene.getCamera(), scene);
	}

	public BasicRenderer(Camera camera, IRenderable...ir_renderables)
	{
		setCamera(camera);
		for (IRenderable renderable : ir_renderables)
			add(renderable);
		// This runs only after the camera and every renderable have been sent.
		super.nativeConstructed(BasicRenderer.class);
	}
	

	@Override
	public Class resolveNativeClass()
	{
		return BasicRenderer.class;
	}

	@Override
	public void writeNativeData(INativeStream xfer)
	{
	}

	public void add(IRenderable ir_renderable)
	{
    	Native.manager.execMethod(BasicRenderer.class, this, Methods.add.ordinal(), ir_renderable);
	}

    public void remove(IRenderable ir_renderable)
    {
    	Native.manager.execMethod(BasicRenderer.class, this, Methods.remove.ordinal(), ir_renderable);
    }

	public void clear()
	{
    	Native.manager.execMethod(BasicRenderer.class, this, Methods.clear.ordinal());
	}

	public void setAutoZFit(boolean isOn)
	{
    	Native.manager.execMethod(BasicRenderer.class, this, Methods.setAutoZFit.ordinal(), isOn);
	}

	public void setCamera(Camera camera)
	{
    	Native.manager.execMethod(BasicRenderer.class, this, Methods.setCamera.ordinal(), camera);
	}

	@Override
	public void setVisible(boolean isVisible)
	{
		// Keeps the Java-side flag in step with the native one.
		super.setVisible(isVisible);
    	Native.manager.execMethod(BasicRenderer.class, this, Methods.setVisible.ordinal(), isVisible);
	}

    // ordinals identify the native-side methods
    private enum Methods
    {
        setVisible,
        add,
        remove,
        clear,
        setAutoZFit,
        setCamera;
    }

}
