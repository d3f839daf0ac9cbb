package melvotra.scene3d;

/**
 * Names of the scene's colors in the ColorMgr's scheme.
 */
public class SceneColors {
	public static final String TOOL_GUIDES_COLOR = "Scene.ToolGuides";
	public static final String TOOL_COLOR = "Scene.Tool";
	public static final String SNAP_POINT_COLOR = "Scene.SnapPoint";
}
