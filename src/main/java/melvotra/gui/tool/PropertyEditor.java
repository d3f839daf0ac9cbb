package melvotra.gui.tool;

/**
 * A tool with properties the user can edit (ToolManager's "Tool Properties"
 * action).
 */
public interface PropertyEditor
{
	void editProperties();
}
