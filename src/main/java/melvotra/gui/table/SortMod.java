package melvotra.gui.table;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.table.TableModel;

/**
 * The row order of a sorted guiTable: a permutation between model rows and
 * view rows.  Rows past the last sort keep their index.
 */
public class SortMod
{
	private int d_sortColumn = 0;
	private int d_sortOrder = guiTable.NONE;
	/** view row to model row */
	private int[] d_modelIndex = new int[0];
	/** model row to view row */
	private int[] d_viewIndex = new int[0];

	/**
	 * Sorts the model's rows by the values in a column.  Nulls go last; the
	 * order of equal values is kept.
	 * @param order guiTable.ASCENDING, DESCENDING or NONE
	 */
	public void sort(TableModel model, int column, int order)
	{
		d_sortColumn = column;
		d_sortOrder = order;
		int rows = model.getRowCount();
		Integer[] perm = new Integer[rows];
		for (int i = 0; i < rows; i++)
		{
			perm[i] = i;
		}
		if ((order != guiTable.NONE) && (column >= 0) && (column < model.getColumnCount()))
		{
			Comparator<Integer> cmp = (a, b) -> compareValues(model.getValueAt(a, column),
			        model.getValueAt(b, column), order == guiTable.DESCENDING);
			Arrays.sort(perm, cmp);
		}
		d_modelIndex = new int[rows];
		d_viewIndex = new int[rows];
		for (int view = 0; view < rows; view++)
		{
			d_modelIndex[view] = perm[view];
			d_viewIndex[perm[view]] = view;
		}
	}

	@SuppressWarnings("unchecked")
	private static int compareValues(Object a, Object b, boolean descending)
	{
		if ((a == null) || (b == null))
		{
			return (a == null) ? ((b == null) ? 0 : 1) : -1;
		}
		int c;
		if ((a instanceof Comparable) && a.getClass().isInstance(b))
		{
			c = ((Comparable<Object>) a).compareTo(b);
		}
		else
		{
			c = a.toString().compareTo(b.toString());
		}
		return descending ? -c : c;
	}

	/** @return the view row of a model row */
	public int getSortIndex(int modelIndex)
	{
		return ((modelIndex >= 0) && (modelIndex < d_viewIndex.length)) ? d_viewIndex[modelIndex] : modelIndex;
	}

	/** @return the model row of a view row */
	public int getModelIndex(int viewIndex)
	{
		return ((viewIndex >= 0) && (viewIndex < d_modelIndex.length)) ? d_modelIndex[viewIndex] : viewIndex;
	}

	public int getSortOrder()
	{
		return d_sortOrder;
	}

	public int getSortColumn()
	{
		return d_sortColumn;
	}
}
