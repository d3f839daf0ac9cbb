package melvotra.gui.table;

import javax.swing.table.TableModel;

/**
 * A table model whose rows can be inserted and removed (needed by a guiTable
 * with an add row).
 */
public interface ResizableTableModel extends TableModel
{
	/** @return the most rows the model can hold */
	int getMaxRows();

	void insertRow(int row, Object[] rowData);

	void removeRow(int row);
}
