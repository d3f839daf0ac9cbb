package melvotra.gui.tool;

/**
 * Told when a tool has finished its job (e.g. ToolManager returns to the
 * previous tool).
 */
public interface IToolListener
{
	/** @param cancel true if the tool was cancelled */
	void toolEnded(Tool tool, boolean cancel);
}
