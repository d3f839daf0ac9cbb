package melvotra.gui.table;

/**
 * Pastes one copied cell into a guiTable column.
 */
public interface guiTableClipboard
{
	/**
	 * Puts data into the table's cell at (row, col), converting it to the
	 * column's class.
	 * @return false if data cannot go into that cell
	 */
	boolean pasteObject(guiTable table, Object data, int row, int col);
}
