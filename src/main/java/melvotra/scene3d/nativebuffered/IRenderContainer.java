package melvotra.scene3d.nativebuffered;

/**
 * a render component laying out other components.
 */
public interface IRenderContainer
{
	public void setLayoutManager(ILayoutManager layout);
	public ILayoutManager getLayoutManager();
}
