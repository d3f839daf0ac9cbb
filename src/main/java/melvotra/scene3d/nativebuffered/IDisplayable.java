package melvotra.scene3d.nativebuffered;

/**
 * marks what a ModelScene can hold: an IRenderable or an ISceneObject.
 */
public interface IDisplayable
{
}
