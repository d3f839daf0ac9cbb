package melvotra.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.AbstractCommand;
import melvotra.gui.Application;
import melvotra.gui.Command;
import melvotra.gui.CommandAction;
import melvotra.gui.ContextMenu;
import melvotra.gui.ContextMenuListener;
import melvotra.gui.ContextMenuModel;
import melvotra.gui.Modifiable;
import melvotra.gui.Validateable;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUtil;
import melvotra.io.ObjectSelection;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;

public class guiTable extends JTable implements ContextMenuModel, Modifiable, Validateable {
    public static final CustomHeader HEADER_UP = new CustomHeader("graphics/SpinUp.gif");
    public static final CustomHeader HEADER_DOWN = new CustomHeader("graphics/SpinDown.gif");
    public static final String COMMIT_ADD_ROW_ACTION = "CommitAddRow";
    public static final String CUT_ACTION = "Cut";
    public static final String COPY_ACTION = "Copy";
    public static final String PASTE_ACTION = "Paste";
    public static final String DELETE_ACTION = "Delete";
    public static final KeyStroke PASTE_ACCEL =
            KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK);
    public static final KeyStroke COPY_ACCEL =
            KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK);
    public static final KeyStroke CUT_ACCEL =
            KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK);
    public static final KeyStroke DELETE_ACCEL =
            KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    private final static int ROW_UP = -1;
    private final static int ROW_DOWN = 1;
    /**
     * These are option bits for the constructor. They differ from the sort order values ASCENDING,
     * DESCENDING and NONE, and isSortOrderAllowed maps one onto the other.
     */
    public static final int CAN_SORT_NONE = 1;
    public static final int CAN_SORT_ASCENDING = 2;
    public static final int CAN_SORT_DESCENDING = 4;
    public static final int CAN_SORT_ALL =
            CAN_SORT_ASCENDING | CAN_SORT_DESCENDING | CAN_SORT_NONE;
    public static final int CAN_ADD_ROW = 8;
    public static final int SHOW_ROW_HEADERS = 16;
    public final static int ASCENDING = 1;
    public final static int DESCENDING = 2;
    public final static int NONE = 0;
	private static DataFlavor GUITABLE_DATA_FLAVOR =
			new DataFlavor(TableObjectSelection.class, "guiTable Object Selection");
	private RemoveRowCmd d_removeRowCmd;
	private InsertRowCmd d_insertRowCmd;
	private MoveRowUpCmd d_moveRowUpCmd;
	private MoveRowDownCmd d_moveRowDownCmd;
	private EnableSortCmd d_enableSortCmd;
	private CutCmd d_cutCmd;
	private CopyCmd d_copyCmd;
	private PasteCmd d_pasteCmd;
	private DeleteCmd d_deleteCmd;
	private TableModel d_baseModel;
	private SortMod d_sortMod = new SortMod();
	private HashMap<TableColumn, guiTableClipboard> d_clipboards;
	private guiTableClipboard d_defaultClipboard;
	// the object which validates the table data, or null if none. Not
	// currently used.
	private TableModelValidator d_validator;
	private boolean d_canAddRow;
	private boolean d_showRowHeaders;
	private JTable d_rowHeader;
	/**
	 * No initializer on purpose: JTable's constructor calls setModel, which sets this flag before
	 * this class's field initializers run, so an initializer would reset it afterwards.
	 * d_baseModel relies on the same.
	 */
	private boolean d_canResize;
	private Object[] d_tempRowValues;
	private boolean d_addRowModified;
	private int d_sortOptions;
	private int d_lastSortColumn;
	private boolean d_delaySort;
	private int d_rowLimit = Integer.MAX_VALUE;
	private boolean d_popup;
	private boolean d_nullValuesAllowed = true;
	private boolean d_isModified;
    private Set<Integer> d_uneditableCols = new HashSet<Integer>();

	public guiTable() {
		this(new guiDefaultTableModel(), guiTable.CAN_SORT_ASCENDING | guiTable.CAN_SORT_DESCENDING);
	}

	public guiTable(TableModel model, int options) {
		super(model);
		// Columns cannot be reordered.
		getTableHeader().setReorderingAllowed(false);
		// Column selection turned on by default.
		setColumnSelectionAllowed(true);

		d_canAddRow = (options & CAN_ADD_ROW) > 0;
		// d_canResize is already known here because super(model) went through setModel.
		if (d_canAddRow && (!d_canResize)) {
			throw new IllegalArgumentException(
                                    "model must implement ResizableTableModel if canAddRow==true");
		}
		if (d_canAddRow) {
			// Column reordering stays disabled when rows can be added.
			getTableHeader().setReorderingAllowed(false);
		}
		d_rowHeader = new guiRowHeader(this);
        d_showRowHeaders = (options & SHOW_ROW_HEADERS) > 0;
		d_sortOptions = options & CAN_SORT_ALL;
		// CAN_SORT_NONE alone also installs the header listener.
		if (d_sortOptions > 0) {
			getTableHeader().addMouseListener(new SortListener(this));
		}

		addMouseListener(new ContextMenuListener(this));

		d_clipboards = new HashMap<TableColumn, guiTableClipboard>();
		d_defaultClipboard = new DefaultTableClipboard();

		d_validator = null;

		allocateTempRowValues();

		d_popup = true;

		// Use the guiDoubleEditor and guiDoubleRenderer by default for Doubles.
		setDefaultEditor(Double.class, new guiDoubleEditor());
		setDefaultRenderer(Double.class, new guiDoubleRenderer());
		setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());

		d_removeRowCmd = new RemoveRowCmd();
		d_insertRowCmd = new InsertRowCmd();
		d_moveRowUpCmd = new MoveRowUpCmd();
		d_moveRowDownCmd = new MoveRowDownCmd();
		// This must follow the assignment of d_sortOptions, which EnableSortCmd reads in its
		// constructor.
		d_enableSortCmd = new EnableSortCmd();
		d_cutCmd = new CutCmd();
		d_copyCmd = new CopyCmd();
		d_pasteCmd = new PasteCmd();
		d_deleteCmd = new DeleteCmd();

		// With the default options this starts in ASCENDING order; with only CAN_SORT_NONE it is
		// NONE.
		setSortOrder(getNextAllowedSortOption(true));

		InputMap inputMap = getInputMap();
		ActionMap actionMap = getActionMap();

		// Each command carries its accelerator as ACCELERATOR_KEY, which is read back here to bind
		// the key to the same action.
		PasteCmd pasteCmd = getPasteCommand();
		KeyStroke accel = (KeyStroke) pasteCmd.getValue(Action.ACCELERATOR_KEY);
		inputMap.put(accel, PASTE_ACTION);
		actionMap.put(PASTE_ACTION, pasteCmd);

		CopyCmd copyCmd = getCopyCommand();
		accel = (KeyStroke) copyCmd.getValue(Action.ACCELERATOR_KEY);
		inputMap.put(accel, COPY_ACTION);
		actionMap.put(COPY_ACTION, copyCmd);

		CutCmd cutCmd = getCutCommand();
		accel = (KeyStroke) cutCmd.getValue(Action.ACCELERATOR_KEY);
		inputMap.put(accel, CUT_ACTION);
		actionMap.put(CUT_ACTION, cutCmd);

		DeleteCmd delCmd = getDeleteCommand();
		accel = (KeyStroke) delCmd.getValue(Action.ACCELERATOR_KEY);
		inputMap.put(accel, DELETE_ACTION);
		actionMap.put(DELETE_ACTION, delCmd);
	}

    @Override
    public void addNotify() {
        super.addNotify();
        // Refresh the sort indicators in the header.
        updateColumnHeaders();
    }

	public void setNullValuesAllowed(boolean nullValuesAllowed) {
		d_nullValuesAllowed = nullValuesAllowed;
	}

	public boolean getNullValuesAllowed() {
		return d_nullValuesAllowed;
	}

	private void allocateTempRowValues() {
		d_tempRowValues = allocateRow();
		d_addRowModified = false;
	}

	private Object[] allocateRow() {
		return new Object[getColumnModel().getColumnCount()];
	}

	/**
	 * Sizes the columns to fit headers and data, keeping the current
	 * preferred viewport height.
	 */
	public int autoSizeColumns() {
		return autoSizeColumns(true, getPreferredScrollableViewportSize().height);
	}

    public int autoSizeColumns(int vpHeight) {
		return autoSizeColumns(true, vpHeight);
	}

	public int autoSizeColumns(boolean includeData) {
		return autoSizeColumns(includeData, getPreferredScrollableViewportSize().height);
	}

	public int autoSizeColumns(boolean includeData, int vpHeight) {
		JLabel l = new JLabel();


		for (int j = 0; j < getColumnCount(); j++) {
			TableColumn col = getColumnModel().getColumn(j);
			TableCellRenderer headerRenderer = col.getHeaderRenderer();
			Object headerValue = col.getHeaderValue();

			int maxWidth = 0;
			// Take into account size of renderer, if it exists.
			if (headerRenderer != null) {
				Component c = headerRenderer.getTableCellRendererComponent(null,
				        col.getHeaderValue(), false, false, 0, 0);
				maxWidth = c.getPreferredSize().width;
			} else {
				if (headerValue instanceof String) {
					// Calculate necessary width to contain text and spacing.
					l.setText((String) headerValue);
					// 20 pixels of padding. Example: header text 45 px wide gives 65.
					maxWidth = l.getPreferredSize().width + 20;
				}
			}

			if (includeData) {
				// Iterate through rows and calculate maximum width needed.
				for (int i = 0; i < getRowCount(); i++) {
					Object value = getValueAt(i, j);
					TableCellRenderer cr = getCellRenderer(i, j);
					if (cr != null) {
						Component c = cr.getTableCellRendererComponent(this, value, false,
						        false, i, j);
						if (c != null) {
							maxWidth = Math.max(maxWidth, c.getPreferredSize().width + 20);
						}
					}
					// Editor components are measured too, so the column also fits the value while
					// it is being edited.
					TableCellEditor ce = getCellEditor(i, j);
					if (ce != null) {
						Component c = ce.getTableCellEditorComponent(this, value, false, i, j);
						if (c != null) {
							maxWidth = Math.max(maxWidth, c.getPreferredSize().width + 20);
						}
					}
				}
			}
			col.setPreferredWidth(maxWidth);
		}

		setPreferredScrollableViewportSize(
                        new Dimension(this.getPreferredSize().width, vpHeight));

		// Returns the table's total preferred width after resizing.
		return this.getPreferredSize().width;
	}

	public Object[] getRowData(int row) {
		if (isAddRow(row)) {
			// This returns the live add-row array, so changes to it change the add row.
			return d_tempRowValues;
		}
		if ((row >= 0) && (row < getRowCount())) {
			Object[] rowData = new Object[getColumnCount()];
			for (int i = 0; i < rowData.length; i++) {
				rowData[i] = getValueAt(row, i);
			}
			return rowData;
		}
		return null;
	}

	public boolean isAddRow(int row) {
		// True for the extra 'add' row shown after the data rows, as long as
		// rows can be added and neither the model's maximum number of rows
		// nor the row limit has been reached.
		int dataRows = super.getRowCount();
		// The add row is the row just past the data rows. Example: with a row limit of 10, the add
		// row disappears once there are 10 data rows. The cast is reached only when d_canAddRow is
		// true.
		return ((d_canAddRow) && (row == dataRows)
                        && (((ResizableTableModel) d_baseModel).getMaxRows() > dataRows)
                        && (row < d_rowLimit));
	}

	// Limits the row index at which the add row is offered.
	// Setting rowLimit to Integer.MAX_VALUE is the same as not specifying
	// a row limit.
	public void setRowLimit(int rowLimit) {
		d_rowLimit = rowLimit;
	}

	public void setModel(TableModel model) {
		// JTable's constructor calls setModel before this class's field initializers have run, so
		// d_sortMod is still null on that first call.
		if (d_sortMod == null) {
			d_sortMod = new SortMod();
		}
		d_baseModel = model;
		d_canResize = d_baseModel instanceof ResizableTableModel;
		// The sort state must exist before super.setModel, because JTable.setModel calls
		// tableChanged, which resorts.
		resort();
		super.setModel(d_baseModel);
	}

	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();

        if (!d_showRowHeaders) {
            return;
        }

		Container p = getParent();
		if (p instanceof JViewport) {
			Container gp = p.getParent();
			if (gp instanceof JScrollPane) {
				JScrollPane scrollPane = (JScrollPane) gp;
				// Make certain we are the viewPort's view and not, for
				// example, the rowHeaderView of the scrollPane -
				// an implementor of fixed columns might do this.
				JViewport viewport = scrollPane.getViewport();
				if ((viewport == null) || (viewport.getView() != this)) {
					return;
				}
				scrollPane.setRowHeaderView(getRowHeader());
			}
		}
	}

	/**
	 * Enables or disables the row and column headers as well.
	 */
	public void setEnabled(boolean b) {
		if (d_rowHeader != null) {
			d_rowHeader.setEnabled(b);
		}
		if (this.getTableHeader() != null) {
			this.getTableHeader().setEnabled(b);
		}
		super.setEnabled(b);
	}

	/**
	 * Uses the parent's background when disabled.
	 */
	public Color getBackground() {
		if (isEnabled()) {
			return super.getBackground();
		} else {
			Container p = getParent();
			return (p != null) ? p.getBackground() : null;
		}
	}

	/**
	 * Makes sure rowheader is handled properly.
	 */
	public void setRowHeight(int row, int rowHeight) {
		super.setRowHeight(row, rowHeight);
		// d_rowHeader is still null when the JTable constructor sets the initial row height.
		if (d_rowHeader != null) {
			d_rowHeader.setRowHeight(row, rowHeight);
		}
	}

	/**
	 * Makes sure rowheader is handled properly.
	 */
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		if (d_rowHeader != null) {
			d_rowHeader.setRowHeight(rowHeight);
		}
	}

	public void setRowMargin(int rowMargin) {
		super.setRowMargin(rowMargin);
		if (d_rowHeader != null) {
			d_rowHeader.setRowMargin(rowMargin);
		}
	}

	/**
	 * Returns the context popup menu for this object
	 */
	public JPopupMenu getContextMenu(MouseEvent evt) {
		if (isEnabled() && d_popup) {
			int currRow = rowAtPoint(evt.getPoint());
			int currCol = columnAtPoint(evt.getPoint());
			// If the popup is requested on a 'blank' portion of the table, then do
			// nothing.
			if ((currRow >= 0) && (currCol >= 0)) {
				// If cell is not currently selected, select it before popping up
				// the context menu. Do not change cell selection if
				// right-click within current selection.
				if (!isCellSelected(currRow, currCol)) {
					setRowSelectionInterval(currRow, currRow);
					setColumnSelectionInterval(currCol, currCol);
				}
			}
			// default items
			List<Command> l = new ArrayList<Command>();
			// Cut, copy and paste are always offered; row commands only when rows can be added.
			l.add(d_cutCmd);
			l.add(d_copyCmd);
			l.add(d_pasteCmd);
			// editable items
			if (canAddRow()) {
				l.add(d_insertRowCmd);
				l.add(d_removeRowCmd);
				l.add(d_moveRowUpCmd);
				l.add(d_moveRowDownCmd);
			}
			return ContextMenu.menuFromCommands(l.toArray(new Command[l.size()]));
		}
		// if not enabled, there is no context menu
		return null;
	}

	public void setAllowPopup(boolean allowPopup) {
		d_popup = allowPopup;
	}

	public boolean canAddRow() {
		return d_canAddRow;
	}

	public Component getRowHeader() {
		return d_rowHeader;
	}

	/**
	 * This function takes into account the number of actual rows displayed
	 * plus the add row (if one is displayed)
	 */
	public int getRowCount() {
		int numRows = super.getRowCount();
		if (isAddRow(numRows)) {
            numRows++;
		}
		return numRows;
	}

	/**
	 * Takes into account the add row.
	 */
	public Object getValueAt(int row, int column) {
		if (isAddRow(row)) {
			return d_tempRowValues[column];
		} else {
			return super.getValueAt(row, column);
		}
	}

	public void setValueAt(Object aValue, int row, int column) {
		// Empty text is stored as null, so clearing a cell by typing and deleting it give the same
		// value.
		if ("".equals(aValue)) {
            aValue = null;
        }
		if (isAddRow(row)) {
			// The add row lives outside the model, so no model event repaints it.
			d_tempRowValues[column] = aValue;
			// d_addRowModified follows only the latest assignment: clearing one cell marks the add
			// row unmodified even if other cells still hold values.
			d_addRowModified = (aValue != null);
			// Update the add row cell
			repaint(getCellRect(row, column, true));
		} else {
			super.setValueAt(aValue, row, column);
		}
	}

	public int convertColumnIndexToModel(int viewColumnIndex) {
		/*
		 * Indexes past the end of the column model are returned unchanged
		 * for resizable models.
		 */
		if ((viewColumnIndex >= getColumnModel().getColumnCount()) && d_canResize) {
			return viewColumnIndex;
		}
		return super.convertColumnIndexToModel(viewColumnIndex);
	}

	public RemoveRowCmd getRemoveRowCommand() {
		return d_removeRowCmd;
	}

	public InsertRowCmd getInsertRowCommand() {
		return d_insertRowCmd;
	}

	public MoveRowUpCmd getMoveRowUpCommand() {
		return d_moveRowUpCmd;
	}

	public MoveRowDownCmd getMoveRowDownCommand() {
		return d_moveRowDownCmd;
	}

	public EnableSortCmd getEnableSortCommand() {
		return d_enableSortCmd;
	}

	/**
	 * Converts an Array of base type into an Object[][].
	 */
	private Object[][] convertToObjArr2(int[][] i) {
		// The width comes from the first row, and every row must be at least that long.
		if ((i == null) || (i.length == 0)) {
			return new Integer[0][0];
		} else if (i[0] == null) {
			return new Integer[i.length][0];
		}
		final Integer[][] ii = new Integer[i.length][i[0].length];
		for (int j = 0; j < ii.length; j++) {
			for (int k = 0; k < ii[0].length; k++) {
				ii[j][k] = new Integer(i[j][k]);
			}
		}
		return ii;
	}

	/**
	 * Converts an Array of base type into an Object[][].
	 */
	private Object[][] convertToObjArr2(double[][] d) {
		if ((d == null) || (d.length == 0)) {
			return new Double[0][0];
		} else if (d[0] == null) {
			return new Double[d.length][0];
		}
		final Double[][] dd = new Double[d.length][d[0].length];
		for (int j = 0; j < dd.length; j++) {
			for (int k = 0; k < dd[0].length; k++) {
				dd[j][k] = new Double(d[j][k]);
			}
		}
		return dd;
	}

	/*
	 * Returns the transpose of the matrix m
	 */
	public static double[][] transpose(double[][] m) {
		// m must have at least one row, and every row must be at least as long as m[0]; longer
		// rows are cut to that length. Example: a 2x3 matrix gives a 3x2 one.
		if ((m == null) || (m[0] == null)) {
			return m;
		}

		double[][] t = new double[m[0].length][m.length];
		for (int i = 0; i < m.length; i++) {
			for (int j = 0; j < m[0].length; j++) {
				t[j][i] = m[i][j];
			}
		}
		return t;
	}

	/**
	 * Disables re-sorting temporarily.
	 */
	protected void lockSort() {
		d_delaySort = true;
	}

	/**
	 * Enables re-sorting.
	 */
	protected void freeSort() {
		d_delaySort = false;
	}

	/**
	 * Moves all of the selected rows one row in the direction dir
	 * (ROW_UP or ROW_DOWN).
	 */
	public void moveRows(int dir) {
		int[] r = getSelectedRows();

		if (r.length == 0) {
            return;
        }

		int lastRow = r.length - 1;
		Object[][] movedData = new Object[r.length][];
		// Moving down stops at the last data row, which never moves into the add row.
		Arrays.sort(r);

		// if moving up and first selected cell is row 0
		// or
		// if moving down and last selected cell is last in table
		if (((dir == ROW_UP) && (r[0] == 0)) ||
                        ((dir == ROW_DOWN) && ((r[lastRow] == (getRowCount() - 1)) || isAddRow(r[lastRow] + 1)))) {
            return;
        }

		if (d_canResize) {
			// Rows are removed from the highest index down so the lower indices stay valid. They
			// are then reinserted in ascending order, one step away. Example, moving {1,3} up:
			// after removal [0,2,4], inserting at 0 and 2 gives [1,0,3,2,4]. View indices go to
			// the model unchanged, so this relies on the view being unsorted; the move commands
			// are enabled only for sort order NONE.
			ResizableTableModel tm = (ResizableTableModel) d_baseModel;
			if (isAddRow(r[lastRow])) {
                lastRow--;
            }

			// Remove rows from the table and store them in an array.
			for (int i = lastRow; i >= 0; i--) {
				movedData[i] = getRowData(r[i]);
				// Note: should not remove add row.
				tm.removeRow(r[i]);
			}

			// Insert rows back into table at specified location
			for (int i = 0; i <= lastRow; i++) {
				tm.insertRow(r[i] + dir, movedData[i]);
			}

			ListSelectionModel sm = this.getSelectionModel();
			int selectionMode = sm.getSelectionMode();
			if (selectionMode == ListSelectionModel.SINGLE_SELECTION) {
				this.setRowSelectionInterval(r[0] + dir, r[0] + dir);
			} else if (selectionMode == ListSelectionModel.SINGLE_INTERVAL_SELECTION) {
				this.setRowSelectionInterval(r[0] + dir, r[lastRow] + dir);
			} else if (selectionMode == ListSelectionModel.MULTIPLE_INTERVAL_SELECTION) {
				for (int i = 0; i <= lastRow; i++) {
					sm.addSelectionInterval(r[i] + dir, r[i] + dir);
				}
			}

			return;
		} else {
            throw new RuntimeException("It should be possible to move rows on "
                        + "a non-resizable guiTable, but that "
                        + "option is not currently implemented.");
        }
	}

	/**
	 * Returns the guiTableClipboard to use based on the given column.
	 */
	public guiTableClipboard getClipboard(int column) {
		assert ((column >= 0) && (column < getColumnCount()));
		TableColumn col = getColumnModel().getColumn(column);
		// Clipboards are keyed by TableColumn object, not by index. If the column model is
		// rebuilt, the new columns fall back to the default clipboard.
		guiTableClipboard clipboard = d_clipboards.get(col);
		if (clipboard == null) {
            return d_defaultClipboard;
        } else {
            return clipboard;
        }
	}

	/**
	 * Sets the class of guiTableClipboard to use for all columns holding objects
	 * of class columnClass. The guiTableClipboard must be able to handle
	 * cell information of the specified class.
	 */
	public void setClipboard(Class columnClass, guiTableClipboard clipboard) {
		for (int i = 0; i < getColumnCount(); i++) {
			// This matches the exact column class only, and only for columns that exist now.
			if (getColumnClass(i).equals(columnClass)) {
				setClipboard(i, clipboard);
			}
		}
	}

	/**
	 * Sets the type of guiTableClipboard to use for the specified column.
	 * The guiTableClipboard must be able to handle cell information of the
	 * specified class.
	 */
	public void setClipboard(int column, guiTableClipboard clipboard) {
		assert ((column >= 0) && (column < getColumnCount()));
		TableColumn col = getColumnModel().getColumn(column);
		d_clipboards.put(col, clipboard);
	}

	public <T> void setColumnOptions(int column, T... options) {
		setColumnOptions(column, Arrays.asList(options));
	}

	@SuppressWarnings("unchecked")
	public <T> void setColumnOptions(int column, Collection<T> options) {
		// One ComboBoxTableCell serves as both renderer and editor. Pasting into the column goes
		// through a LimitedTableClipboard built from the same options.
		ComboBoxTableCell cell = new ComboBoxTableCell<T>(options);
		setClipboard(column, new LimitedTableClipboard(options));
		getColumnModel().getColumn(column).setCellRenderer(cell);
		getColumnModel().getColumn(column).setCellEditor(cell);
	}

	/**
	 * Reads the table selection from the transferable, falling back to
	 * tab-delimited text.
	 */
	protected static TableObjectSelection getClipboardContents(Transferable t) {
		// Returns null when neither the guiTable flavor nor plain text can be read; paste then
		// does nothing.
		TableObjectSelection ret = null;
		try {
			ret = (TableObjectSelection) t.getTransferData(GUITABLE_DATA_FLAVOR);
		} catch (IOException e) {
            e.printStackTrace();
        } catch (UnsupportedFlavorException e) {
            // If we cannot paste internal guiTable objects, treat the clipboard
            // string as tab delimited text, so at least they can paste data from
            // Excel or other spreadsheet applications.
            try {
                ret = parsePastedString((String) t.getTransferData(DataFlavor.stringFlavor));
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (UnsupportedFlavorException ex) {
                ex.printStackTrace();
            }
        }
		return ret;
	}

	public static final String COL_SEPARATOR = "\t";
	public static final String ROW_SEPARATOR = "\n";
    
	/*
	 * When pasting tab-delimited text data, the TableObjectSelection
	 * thus created contains all of the tab-delimited and line separated data.
	 */
	private static TableObjectSelection parsePastedString(String clipboard) {
		TableObjectSelection dataTable = new TableObjectSelection();

		// Separators are returned as tokens, so two in a row mark a blank line, which adds no
		// cells but still advances the row index. Example: "a\tb\n\nc" gives row 0 = a, b; row 1
		// empty; row 2 = c. A trailing newline adds no row, and a carriage return before a newline
		// stays in the last cell's text.
		StringTokenizer rowTokenizer = new StringTokenizer(clipboard, ROW_SEPARATOR, true);
		String token = "";
		String lastToken = "";
		int r = 0;
		while (rowTokenizer.hasMoreTokens()) {
			token = rowTokenizer.nextToken();
			if (token.equals(ROW_SEPARATOR)) {
                if (lastToken.equals(ROW_SEPARATOR)) {
                    // Blank line: no data for this row.
                } else {
                    parsePastedRowString(dataTable, lastToken, r);
                }
                r++;
            }
			lastToken = token;
		}
		if (!lastToken.equals(ROW_SEPARATOR)) {
            parsePastedRowString(dataTable, lastToken, r);
        }

		return dataTable;
	}

	private static void parsePastedRowString(TableObjectSelection dataTable,
	        String line, int r) {
		// Two tabs in a row store "" for the empty cell, and a leading tab stores "" in column 0;
		// a trailing tab adds no cell. Example: "a\t\tb" gives columns 0 to 2 = "a", "", "b".
		StringTokenizer colTokenizer = new StringTokenizer(line, COL_SEPARATOR, true);
		String token = "";
		String lastToken = "";
		int c = 0;
		while (colTokenizer.hasMoreTokens()) {
			token = colTokenizer.nextToken();
			if (token.equals(COL_SEPARATOR)) {
				// Every cell is stored as a string; empty cells as "".
				if (lastToken.equals(COL_SEPARATOR)) {
					dataTable.setObject(r, c, ""); // placeholder
				} else {
					dataTable.setObject(r, c, lastToken);
				}
				c++;
			}
			lastToken = token;
		}
		if (!lastToken.equals(COL_SEPARATOR)) {
            dataTable.setObject(r, c, lastToken);
        }
	}

	public boolean copy() {
		int[] cols = getSelectedColumns();
		int[] rows = getSelectedRows();

		if ((cols.length == 0) || (rows.length == 0)) {
            return false;
        }

		Arrays.sort(rows);
		Arrays.sort(cols);

		// Keys are the table's own row and column indices, and paste measures offsets from the
		// smallest ones. Null values are kept so pasting clears the target cell. Non-Serializable
		// values are left out here but still appear as text below.
		TableObjectSelection dataTable = new TableObjectSelection();

		// First copy the table data to internal GUI table format.
		for (int r : rows) {
			for (int c : cols) {
                final Object o = getValueAt(r, c);
                // Only put Serializable data into the table data for copying.
				if ((o instanceof Serializable) || (o == null)) {
					dataTable.setObject(r, c, (Serializable) o);
				}
			}
		}

        // Next generate the tab delimited text data - null values
        // do nothing,
		String delimitedData = "";
		// The text covers the whole rectangle from the first to the last selected row and column,
		// including unselected cells in between, while dataTable holds only the selected cells.
		// Each cell is followed by a tab and each row by a newline. Example: one row with "x" and
		// a null cell gives "x\t\t\n".
		int rstart = rows[0];
		int rend = rows[rows.length - 1];
		int cstart = cols[0];
		int cend = cols[cols.length - 1];
		for (int r = rstart; r <= rend; r++) {
			for (int c = cstart; c <= cend; c++) {
				Object data = getValueAt(r, c);
                // Null data just produces [empty]
				if (data != null) {
                    delimitedData += data;
                }
				delimitedData += COL_SEPARATOR;
			}
			delimitedData += ROW_SEPARATOR;
		}

		ObjectSelection trans = new ObjectSelection(dataTable,
		        delimitedData, GUITABLE_DATA_FLAVOR);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			clipboard.setContents(trans, trans);
		} catch (IllegalStateException e) {
			guiUtil.showError(Application.getApp(),
			        Intl.intl("Clipboard Unavailable"),
                    Intl.intl("The clipboard is unavailable."),
                    e);
            return false;
		}
		return true;
	}

	public boolean cut() {
		// Cells are cleared only after the copy succeeded, so a clipboard failure leaves the data
		// in place.
		if (!copy()) {
			return false;
		}
		delete();
		return true;
	}

	public void paste() {
		int selrow = getSelectedRow();
		int selcol = getSelectedColumn();

		if (selrow < 0) {
            selrow = 0;
        }
		if (selcol < 0) {
            selcol = 0;
        }

		// Each pasted cell fires tableChanged. With sorting locked, rows keep their positions
		// until every cell is written, and the table is resorted once at the end. Every exit path
		// must call freeSort.
		lockSort();

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
            Transferable transfer = clipboard.getContents(this);
			TableObjectSelection dataTable = getClipboardContents(transfer);
			if (dataTable == null) {
                freeSort();
                return;
            }

			Set<Integer> availrows = dataTable.getAvailableRows();
			if (availrows.isEmpty()) {
                freeSort();
                return; // there is nothing to paste.
            }

			// A list of [row, col] pairs containing names of cells
			// that data could not be pasted into.
			final Collection<Integer[]> errorCells = new Vector<Integer[]>();

            // The starting column and row in the copied data are
            // added to the row and col we are pasting into.
            // So if in the original copied data, row=5 and col=3 contained
            // data, and we "paste" into row=6, col=7, then the pasted
            // data will go into row 6 + (5-5) = 6 and col (7 + (3-3)) = 7.
            // So this original data point landed on 6,7. The next data point
            // might be at origRow=5, origCol=4, at destRow=6, destCol=8.
            int origStartRow = (availrows.iterator().next());
            // The origin column is the first column of the first copied row. Offsets of all other
            // cells are taken relative to it.
            int origStartCol = dataTable.getObjectsForRow(
                                    origStartRow).keySet().iterator().next();

            for (int origRow : availrows) {
                // Columns available for given row.
                final Map<Integer, Serializable> availcols = dataTable.getObjectsForRow(origRow);
				Iterator<Integer> i = availcols.keySet().iterator();
                // keySet and values of the same TreeMap iterate in the same ascending order, so
                // i.next() gives the column of sel.
                for (Serializable sel : availcols.values()) {
                    int origCol = i.next();
                    // pasteData takes a single selection object and places
                    // it in the table.
                    int row = origRow - origStartRow + selrow;
                    int col = origCol - origStartCol + selcol;
                    // Do not paste data if cell is beyond range of known
                    // rows or columns.
                    if ((row >= this.getRowCount()) || (col >= this.getColumnCount())) {
                        continue;
                    }
                    // Cells that are not editable are skipped silently and are not reported as
                    // errors.
                    if (isCellEditable(row, col)) {
                        if (!pasteData(sel, row, col)) {
                            errorCells.add(new Integer[]{row, col});
                        }
                    }
                }
            }

            revalidate();
            repaint();

            if (!errorCells.isEmpty()) {
                String[] errorCellNames = new String[errorCells.size()];
                int i = 0;
                for (Integer[] c : errorCells) {
                    assert (c.length == 2);
                    errorCellNames[i++] = formatCellName(c[0], c[1]);
                }
                Arrays.sort(errorCellNames);

                String msg = Intl.intl("The copied values could not be pasted into the following cells:")
                        + "\n";
                for (String x : errorCellNames) {
                    msg += x + "\n";
                }

				JOptionPane.showMessageDialog((Window) SwingUtilities
				        .getAncestorOfClass(Window.class, this),
				        msg, Intl.intl("Paste Warning"),
				        JOptionPane.WARNING_MESSAGE);
			}

			freeSort();
			resort();

		} catch (IllegalStateException e) {
			freeSort();
			guiUtil.showError(Application.getApp(),
                                Intl.intl("Clipboard Unavailable."),
                                Intl.intl("The clipboard is unavailable."), e);
		}
	}

	private String formatCellName(int row, int col) {
		Object colName;
		try {
			colName = getColumnModel().getColumn(col).getHeaderValue();
			// Rows are shown 1-based. Example: row 0 of column "Mass" gives Column "Mass", Row 1.
			return String.format(Intl.intl("Column \"%s\", Row %d"), colName, row + 1);
		} catch (Exception e) {
			// Falls back to the column number when the header cannot be read.
			return String.format(Intl.intl("Column %1$d, Row %2$d"), col + 1, row + 1);
		}
	}

	/**
	 * Determines whether the data was successfully pasted without exceptions.
	 */
	private boolean pasteData(Object pasteData, int row, int col) {
		// For non-resizable models, cells outside the table are skipped and
		// count as pasted.
		if (!d_canResize && !isInTable(row, col)) {
            return true;
        }
		// paste already skips cells at or beyond the row and column counts, so the check above
		// only catches negative indices on that path.
		guiTableClipboard clip = getClipboard(col);
		return clip.pasteObject(this, pasteData, row, col);
	}

	private boolean isInTable(int row, int col) {
		return ((row >= 0) && (row < getRowCount()) && (col >= 0) &&
		        (col < getColumnCount()));
	}

	public DeleteCmd getDeleteCommand() {
		return d_deleteCmd;
	}

	public CutCmd getCutCommand() {
		return d_cutCmd;
	}

	public CopyCmd getCopyCommand() {
		return d_copyCmd;
	}

	public PasteCmd getPasteCommand() {
		return d_pasteCmd;
	}

	public int convertRowIndexToView(int modelIndex) {
		return d_sortMod.getSortIndex(modelIndex);
	}

	public int convertRowIndexToModel(int viewIndex) {
		return d_sortMod.getModelIndex(viewIndex);
	}

	/**
	 * @return the current sort order: ASCENDING, DESCENDING, or NONE.
	 */
	public int getSortOrder() {
		return d_sortMod.getSortOrder();
	}

	/**
	 * Sorts the table data. Sort orders that are not allowed are ignored.
	 *
	 * @param sortOption must be ASCENDING, DESCENDING, or NONE
	 */
	public void setSortOrder(int sortOption) {
		if (isSortOrderAllowed(sortOption)) {
			resortDir(sortOption);
			updateColumnHeaders();
		}
	}

	/**
	 * Returns true if the sortOption (ASCENDING, DESCENDING, or NONE)
	 * is allowed by the sort options of this table.
	 */
	public boolean isSortOrderAllowed(int sortOption) {
		return (((sortOption == ASCENDING) && ((d_sortOptions & CAN_SORT_ASCENDING) > 0)) ||
		        ((sortOption == NONE) && ((d_sortOptions & CAN_SORT_NONE) > 0)) ||
		        ((sortOption == DESCENDING) &&
		        ((d_sortOptions & CAN_SORT_DESCENDING) > 0)));
	}

	/**
	 * Sorts the table data.
	 *
	 * @param sortColumn - the model index of the column to sort
	 */
	public void setSortColumn(int sortColumn) {
		d_lastSortColumn = d_sortMod.getSortColumn();
		resortCol(sortColumn);
        updateColumnHeaders();
	}

	/**
	 * @return the model index of the sort column.
	 */
	public int getSortColumn() {
		return d_sortMod.getSortColumn();
	}

	private void updateColumnHeaders() {
		if (d_sortOptions == 0) {
			return;
		}
		if (getTableHeader() == null) {
			System.out.println("Warning: null TableHeader, can't update.");
			return;
		}
		// The old column's arrow is removed before the new one is set, so setSortColumn must
		// record d_lastSortColumn first.
		final int viewLastCol = convertColumnIndexToView(d_lastSortColumn);
		final int viewCurrCol = convertColumnIndexToView(d_sortMod.getSortColumn());

		if (viewLastCol >= 0) {
			getColumnModel().getColumn(viewLastCol).setHeaderRenderer(null);
		}
		if (viewCurrCol >= 0) {
			final TableColumn col = getColumnModel().getColumn(viewCurrCol);
			if (d_sortMod.getSortOrder() == ASCENDING) {
				col.setHeaderRenderer(HEADER_UP);
			} else if (d_sortMod.getSortOrder() == DESCENDING) {
				col.setHeaderRenderer(HEADER_DOWN);
			}
		}
		getTableHeader().repaint();
	}

	/**
	 * Sorts the table data.
	 */
	private void resort() {
		resort(d_baseModel, d_sortMod.getSortColumn(), d_sortMod.getSortOrder());
	}

	/**
	 * Sorts the table data.
	 */
	private void resortCol(int sortColumn) {
		resort(d_baseModel, sortColumn, d_sortMod.getSortOrder());
	}

	/**
	 * Sorts the table data.
	 */
	private void resortDir(int sortType) {
		resort(d_baseModel, d_sortMod.getSortColumn(), sortType);
	}

	/**
	 * Sorts the table data.
	 */
	private void resort(TableModel tm, int sortColumn, int sortType) {
		// The selection is carried through the sort by model index.
		int oldModelRow = convertRowIndexToModel(this.getSelectedRow());
		d_sortMod.sort(tm, sortColumn, sortType);
		if (oldModelRow >= 0) {
            int newRow = convertRowIndexToView(oldModelRow);
            if ((newRow >= 0) && (getRowCount() > 0)) {
                // Keep the previously selected row selected after sorting.
                super.setRowSelectionInterval(newRow, newRow);
            }
        }
	}

	/**
	 * Returns the next sort option cycling through
	 * ASCENDING, DESCENDING, and then NONE, and skipping any options which are
	 * not allowed via the constructor.
	 */
	private int getNextAllowedSortOption(boolean resetOnLast) {
		int prevOpt = getSortOrder();
		if (resetOnLast) {
            prevOpt = NONE;
        }
		int next = getNextSortOption(prevOpt);
		// With resetOnLast, NONE is never tested and is only the fallback. Example: with only
		// CAN_SORT_ASCENDING and the current order ASCENDING, both DESCENDING and NONE are
		// rejected and NONE is returned. setSortOrder then ignores it, so the order stays
		// ascending.
		while (next != prevOpt) {
			if (isSortOrderAllowed(next)) {
				return next;
			}
			next = getNextSortOption(next);
		}
		// No other option is allowed.
		return NONE;
	}

	/**
	 * Returns the next sort option cycling through
	 * ASCENDING, DESCENDING, and then NONE.
	 */
	private int getNextSortOption(int i) {
		if (i == NONE) {
			return ASCENDING;
		} else if (i == ASCENDING) {
			return DESCENDING;
		} else {
            return NONE;
        }
	}

	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
	        int condition, boolean pressed) {
		// ENTER, or TAB in the last column, commits a modified or edited add row.
		if (((e.getKeyCode() == KeyEvent.VK_ENTER) ||
		        ((e.getKeyCode() == KeyEvent.VK_TAB) &&
		        (getSelectedColumn() == (getColumnCount() - 1)))) &&
		        (!ks.isOnKeyRelease()) && (isAddRow(getSelectedRow())) &&
		        (addRowIsModified() || this.isEditing())) {
			// Committing the add row consumes the key by returning true, so the default ENTER or
			// TAB navigation does not run.
			validateData(false, true);
			KeyStroke.getKeyStrokeForEvent(new KeyEvent(
			        (Component) e.getSource(),
			        KeyEvent.KEY_PRESSED, e.getWhen(), 0, KeyEvent.VK_ENTER, '\n'));
			return true;
		} else {
			return super.processKeyBinding(ks, e, condition, pressed);
		}

	}

	// Click on a column header to sort by that column.
	class SortListener extends MouseAdapter {

		private guiTable d_guiTable;

		public SortListener(guiTable guiTable) {
			d_guiTable = guiTable;
		}

		public void mouseClicked(MouseEvent e) {
			if (!d_guiTable.isEnabled()) {
                return;
            }
			
			// Pending edits and a modified add row are committed before the rows are reordered; an
			// invalid edit cancels the click.
			if (!validateData(true, true)) {
				return;
			}

			int prevSortColumn = d_guiTable.getSortColumn();

			TableColumnModel colModel = d_guiTable.getColumnModel();
			int position = colModel.getColumnIndexAtX(e.getX());
			int colSort = d_guiTable.convertColumnIndexToModel(position);
			d_guiTable.setSortColumn(colSort);
			// Clicking a different column restarts the cycle from NONE, so it begins with the
			// first allowed order. Clicking the same column advances it.
			d_guiTable.setSortOrder(d_guiTable.getNextAllowedSortOption(colSort != prevSortColumn));
			d_guiTable.repaint();
		}
	}

	/**
	 * Delete any cells selected. Should have multiple selection enabled,
	 * or rectangular selection enabled.
	 */
	public void delete() {
		requestFocus();
		// Sorting is locked so clearing cells does not move rows while the loops still use the
		// selected indices; the table resorts once if anything changed.
		lockSort();

		boolean deleted = false;

		int[] rows = this.getSelectedRows();
		int[] cols = this.getSelectedColumns();
		for (int r : rows) {
			for (int c : cols) {
				if (isCellEditable(r, c) && (getValueAt(r, c) != null)) {
					deleted = true;
					setValueAt(null, r, c);
				}
			}
		}

		freeSort();
		if (deleted) {
            resort();
        }
	}

    // If you only want to make a field uneditable and have it always
    // be that way. If you still want other code to manage its
    // editability, use the default editability.
    public void setColumnEditable(int col, boolean editable) {
        if (!editable) {
            // Keyed by the column index passed to isCellEditable, not by TableColumn.
            d_uneditableCols.add(col);
        } else {
            d_uneditableCols.remove(col);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return super.isCellEditable(row, column)
                    && !d_uneditableCols.contains(column);
    }

	private boolean addRowIsModified() {
		return d_addRowModified;
	}

	/**
	 * Removes the selected rows.
	 */
	public void removeSelectedRows() {
		if (!d_canResize) {
            return;
        }
		ResizableTableModel baseModel = (ResizableTableModel) this.d_baseModel;

		int[] selectedRows = getSelectedRows();

		if (selectedRows.length == 0) {
            return;
        }

		Arrays.sort(selectedRows);
		int lastRow = selectedRows.length - 1;

		int editrow = getEditingRow();
		// The add row is not in the model. It is cleared by reallocating the temporary values and
		// left out of the removal.
		if (isAddRow(selectedRows[lastRow])) {
			allocateTempRowValues();

			// Make sure the add row is repainted - won't happen otherwise.
			repaint();
			lastRow--;
		}
		int[] viewRows = new int[lastRow + 1];
		for (int i = 0; i < viewRows.length; i++) {
			viewRows[i] = convertRowIndexToModel(selectedRows[i]);
			// If any of the seledted rows are the editingrow, then cancel
			// the editing action before deleting them.
			if (selectedRows[i] == editrow) {
				getCellEditor().cancelCellEditing();
			}
		}
		Arrays.sort(viewRows);
		// Model indices are removed from highest to lowest so earlier removals do not shift later
		// ones.
		for (int i = lastRow; i >= 0; i--) {
			baseModel.removeRow(viewRows[i]);
		}

		if ((selectedRows[0] >= 0) && (selectedRows[0] < getRowCount())) {
			setRowSelectionInterval(selectedRows[0], selectedRows[0]);
		}
		resort();
	}

	/**
	 * Commits pending edits and a modified add row, and checks for blank
	 * cells when null values are not allowed. Returns false for the first
	 * invalid cell found.
	 */
	public boolean validateData(boolean showDialog, boolean previousInputWasOkay) {
		boolean isValid = true;
		if (previousInputWasOkay) {
			// stopCellEditing writes any pending edit through setValueAt, so an edit in the add
			// row sets d_addRowModified before the check below.
			TableCellEditor cellEditor = getCellEditor();
			// If the table cell editor rejects its value, then set focus to the
			// invalid cell and return.
			if ((cellEditor != null) && (!cellEditor.stopCellEditing())) {
                int row = getEditingRow();
                int col = getEditingColumn();
                String msg = String.format(Intl.intl("Invalid value in cell, [%s]."),
                        formatCellName(row, col));
                flagInvalidCell(row, col, showDialog, previousInputWasOkay, msg);
                return false;
            }
			// If the add row is modified, then add the row
			if (d_canAddRow && d_canResize && d_addRowModified) {
                ((ResizableTableModel) this.d_baseModel).insertRow(getRowCount() - 1,
                        d_tempRowValues);
				// The row was inserted at getRowCount()-1, the add row's index, which equals the
				// number of data rows, so it is appended. Example: 3 data rows plus the add row
				// gives index 3.
				allocateTempRowValues();

				// After the insert, the last row is the new, empty add row, so entry continues
				// there; from the last column it wraps to column 0.
				setRowSelectionInterval(getRowCount() - 1, getRowCount() - 1);
				if (getSelectedColumn() == getColumnCount() - 1) {
                    setColumnSelectionInterval(0, 0);
                }
			}
		}

		// Get the location of the spreadsheet error, if any.
		if (!d_nullValuesAllowed) {
			// This scans the model directly, so the add row is never checked, and only the first
			// blank cell is reported.
			TableModel m = this.getModel();
			for (int i = 0; i < m.getRowCount(); i++) {
				for (int j = 0; j < m.getColumnCount(); j++) {
					final Object o = m.getValueAt(i, j);
					if (o == null) {
                        isValid = false;
                        String msg = String.format(
                            Intl.intl("Error: Blank value in cell, [%s]."),
                            formatCellName(convertRowIndexToView(i), j));
						flagInvalidCell(convertRowIndexToView(i), j, showDialog, previousInputWasOkay, msg);
						break;
					}
				}
				if (!isValid) {
					break;
				}
			}
		}

		return isValid;
	}

	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// A structure change also discards any values typed into the add row.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			// The table structure changed, so reallocate the add row.
			allocateTempRowValues();
		}
		// Resort the rows according to the comparators for each column
		if (!d_delaySort) {
            resort();
        }
		// RowHeader updated if rows are inserted, deleted, moved, or table sorted.
		if (d_rowHeader != null) {
			d_rowHeader.revalidate();
			d_rowHeader.repaint();
		}
		// This also runs for the structure event that JTable.setModel fires, including the one
		// during construction. A new table therefore reports modified until setModified(false) is
		// called.
		d_isModified = true;
	}

	public void setRowSelectionInterval(int index0, int index1) {
		super.setRowSelectionInterval(index0, index1);
	}

	/**
	 * Text components will have all their text in the field selected.
	 */
	public Component prepareEditor(TableCellEditor editor, int row, int column) {
		Component c = super.prepareEditor(editor, row, column);
		if (c instanceof JTextComponent) {
            JTextComponent jt = (JTextComponent) c;
            // Selecting all makes typed text replace the old value.
            jt.selectAll();
        }
		// Editors and renderers follow the table's enabled state so a disabled table looks
		// disabled.
		c.setEnabled(isEnabled());
		return c;
	}

	public Component prepareRenderer(TableCellRenderer renderer, int row,
	        int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		c.setEnabled(isEnabled());
		return c;
	}

	/**
	 * Surrenders focus on keystroke only when editing combo boxes.
	 */
	public boolean getSurrendersFocusOnKeystroke() {
		// Only combo box editors receive focus when a keystroke starts editing.
		return getEditorComponent() instanceof JComboBox;
	}

	public void flagInvalidCell(int row, int col, boolean showDialog,
	        boolean isValidCombo, String msg) {
		if (isValidCombo) {
			// Show the tab containing this table and select the invalid cell
			// before the dialog is shown below.
			Pair tabEntry = guiUtil.findTab(this);
			// The tab holding the table is selected first, so the focus request and selection act
			// on a table that is showing.
			if (tabEntry != null) {
                ((JTabbedPane) tabEntry.v1).setSelectedComponent((Component) tabEntry.v2);
            }
			requestFocus();

			if (getRowSelectionAllowed()) {
				// A value of -1 selects every row; the same applies to columns below.
				if (row == -1) {
                    setRowSelectionInterval(0, getRowCount() - 1);
                } else {
                    setRowSelectionInterval(row, row);
                }
			}
			if (getColumnSelectionAllowed()) {
				if (col == -1) {
                    setColumnSelectionInterval(0, getColumnCount() - 1);
                } else {
                    setColumnSelectionInterval(col, col);
                }
			}
		}
		if (showDialog) {
            guiDialog.showInvalidEntryMessage((Window) SwingUtilities.getAncestorOfClass(Window.class,
                    this), msg);
        }
	}

	public boolean isModified() {
		return d_isModified;
	}

	public void setModified(boolean modified) {
		d_isModified = modified;
	}

	// Class for copying and pasting into other GuiTables
	protected static class TableObjectSelection implements Serializable {
        static final long serialVersionUID = 1L;
        private final TreeMap<Integer, Map<Integer, Serializable>> d_rowMap;
        
		public TableObjectSelection() {
			d_rowMap = new TreeMap<Integer, Map<Integer, Serializable>>();
		}

		public void setObject(int row, int col, Serializable obj) {
			Map<Integer, Serializable> rowdata = d_rowMap.get(row);
			if (rowdata == null) {
				rowdata = new TreeMap<Integer, Serializable>();
				d_rowMap.put(row, rowdata);
			}
			rowdata.put(col, obj);
		}

		public Set<Integer> getAvailableRows() {
			// This is the live key set in ascending order, and paste takes the first key as its
			// origin row.
			return d_rowMap.keySet();
		}

		public Map<Integer, Serializable> getObjectsForRow(int row) {
			return d_rowMap.get(row);
		}
	}

	public static class guiDoubleRenderer extends DefaultTableCellRenderer {

		public guiDoubleRenderer() {
			super();
			setHorizontalAlignment(RIGHT);
		}

		public void setValue(Object value) {
			// Values in this column must be Double or null.
			setText((value == null) ? "" : Global.format(((Double) value).doubleValue()));
		}
	}

	public static class UnitDoubleRenderer extends DefaultTableCellRenderer {

		public UnitDoubleRenderer() {
			super();
			setHorizontalAlignment(RIGHT);
		}

		protected void setValue(Object value) {
			setText((value == null) ? "" : Global.format((UnitDouble) value));
		}
	}

	public static class guiDoubleEditor extends DefaultCellEditor {

		Object value;

		public guiDoubleEditor() {
			super(new JTextField());
			JTextField f = (JTextField) getComponent();
			f.setHorizontalAlignment(JTextField.RIGHT);
		}

		/*
		 * Need to override stopCellEditing() to catch incorrect input
		 * and mark the cell.
		 */
		public boolean stopCellEditing() {
			String s = (String) super.getCellEditorValue();
			// return null when s is blank
			if ("".equals(s)) {
				value = null;
				return super.stopCellEditing();
			}
			try {
				// The parsed Double is kept in value and returned by getCellEditorValue, so the
				// table stores a Double rather than the text. Returning false on a parse error
				// keeps the editor open with a red border.
				value = new Double(Global.parseDouble(s));
			} catch (ParseException e) {
				((JComponent) getComponent()).setBorder(new LineBorder(Color.red));
				return false;
			}
			return super.stopCellEditing();
		}

		public Component getTableCellEditorComponent(JTable table,
		        Object value, boolean isSelected, int row, int column) {
			JTextField f = (JTextField) getComponent();
			this.value = value;
			f.setText((value != null) ? Global.format(((Double) value).doubleValue()) : "");
			// Make sure the border is correct in case the cell previously
			// was an error cell.
			f.setBorder(new LineBorder(Color.black));
			return f;
		}

		public Object getCellEditorValue() {
			return value;
		}
	}

	public static class UnitDoubleEditor extends DefaultCellEditor {

		private UnitDouble d_ud;
		private final Unit d_unit;

		public UnitDoubleEditor(Unit defaultUnit) {
			super(new JTextField());
			d_unit = defaultUnit;
			JTextField f = (JTextField) getComponent();
			f.setHorizontalAlignment(JTextField.RIGHT);
		}

		public Unit getDefaultUnit() {
			return d_unit;
		}

		public Component getTableCellEditorComponent(JTable table,
		        Object value, boolean isSelected, int row, int column) {
			UnitDouble ud = (UnitDouble) value;
			JComponent f = (JComponent) super.getTableCellEditorComponent(table,
			        (ud == null) ? "" : Global.format(ud), isSelected, row, column);

			// Make sure the border is correct in case the cell previously
			// was an error cell.
			f.setBorder(new LineBorder(Color.black));
			f.setToolTipText(null);
			return f;
		}

		/*
		 * Need to override stopCellEditing() to catch incorrect input
		 * and display a useful message.
		 */
		public boolean stopCellEditing() {
			JComponent c = (JComponent) getComponent();
			c.setBorder(new LineBorder(Color.black));
			c.setToolTipText(null);

			String ns = (String) super.getCellEditorValue();
			// return null when s is blank
			if ("".equals(ns)) {
				d_ud = null;
				return super.stopCellEditing();
			}
			try {
				// The default unit is passed along with the text. A parse error keeps the editor
				// open and shows the message as a tooltip.
				d_ud = Global.parseUnitDouble(ns, d_unit);
			} catch (ParseException e) {
				c.setBorder(new LineBorder(Color.red));
				c.setToolTipText(e.getLocalizedMessage());
				return false;
			}
			return super.stopCellEditing();
		}

		public Object getCellEditorValue() {
			return d_ud;
		}
	}

	private class PasteCmd extends TableCommand {

		public PasteCmd() {
			super(Intl.intl("Paste"), "graphics/Paste16.gif", PASTE_ACCEL);
		}

		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			guiTable.this.paste();
		}
	}

	private class CopyCmd extends TableCommand {

		public CopyCmd() {
			super(Intl.intl("Copy"), "graphics/Copy16.gif", COPY_ACCEL);
		}

		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			guiTable.this.copy();
		}
	}

	private class CutCmd extends TableCommand {

		public CutCmd() {
			super(Intl.intl("Cut"), "graphics/Cut16.gif", CUT_ACCEL);
		}

		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			guiTable.this.cut();
		}
	}

	private class DeleteCmd extends TableCommand {

		public DeleteCmd() {
			super(Intl.intl("Delete"), "graphics/RowDelete16.gif", DELETE_ACCEL);
		}

		public void actionPerformed(ActionEvent evt) {
			super.actionPerformed(evt);
			guiTable.this.delete();
		}
	}

	private abstract class TableCommand extends CommandAction {

		public TableCommand(String title, String icon, KeyStroke accel) {
			super(title, icon);
			putValue(Action.ACCELERATOR_KEY, accel);
		}

		/**
		 * Commands follow the table's enabled state.
		 */
		public boolean isEnabled() {
			return guiTable.this.isEnabled();
		}

		public void actionPerformed(ActionEvent evt) {
			if (!isEnabled()) {
                return;
            }
			guiTable.this.requestFocus();
		}
	}

	class EnableSortCmd extends AbstractCommand {

		private boolean d_sortAllowed;

		public EnableSortCmd() {
			super("Sort", null);
			d_sortAllowed = (d_sortOptions & (guiTable.CAN_SORT_ASCENDING |
			        guiTable.CAN_SORT_DESCENDING)) > 0;
		}

		public boolean isSelected() {
			return d_sortAllowed;
		}

		public boolean isEnabled() {
			return guiTable.this.isEnabled();
		}

		public void execute() {
			if (!isEnabled()) {
                return;
            }
            guiTable.this.requestFocus();
			if (d_sortAllowed) {
				d_sortAllowed = false;
				// Turning sorting off allows only NONE and returns to model order. Turning it back
				// on allows all orders but leaves the current order unchanged.
				d_sortOptions = CAN_SORT_NONE;
				setSortOrder(NONE);
			} else {
				d_sortAllowed = true;
				d_sortOptions = d_sortOptions | CAN_SORT_ALL;
			}
			guiTable.this.repaint();
		}
	}

	class MoveRowDownCmd extends AbstractCommand {

		public MoveRowDownCmd() {
			super(Intl.intl("Move Down"), "graphics/Down16.gif");
		}

		public boolean isEnabled() {
			return guiTable.this.isEnabled() && (getSortOrder() == NONE);
		}

		public void execute() {
			if (!isEnabled()) {
				return;
			}
			guiTable.this.requestFocus();
			guiTable.this.moveRows(ROW_DOWN);
		}
	}

	class MoveRowUpCmd extends AbstractCommand {

		public MoveRowUpCmd() {
			super(Intl.intl("Move Up"), "graphics/Up16.gif");
		}

		public boolean isEnabled() {
			return guiTable.this.isEnabled() && (getSortOrder() == NONE);
		}

		public void execute() {
			if (!isEnabled()) {
                return;
            }
            guiTable.this.requestFocus();
			guiTable.this.moveRows(ROW_UP);
		}
	}

	class RemoveRowCmd extends AbstractCommand {

		public RemoveRowCmd() {
			super(Intl.intl("Remove Row"), "graphics/RowDelete16.gif");
		}

		public boolean isEnabled() {
			return guiTable.this.isEnabled();
		}

		public void execute() {
			if (!isEnabled()) {
				return;
			}
			guiTable.this.requestFocus();
			guiTable.this.removeSelectedRows();
		}
	}

	class InsertRowCmd extends AbstractCommand {

		public InsertRowCmd() {
			super(Intl.intl("Insert Row"), "graphics/RowInsertBefore16.gif");
		}

		public boolean isEnabled() {
			return guiTable.this.isEnabled() && (getSortOrder() == NONE);
		}

		public void execute() {
			if (!isEnabled()) {
                return;
            }
			guiTable.this.requestFocus();

			if (!d_canResize) {
                return;
            }
			int row = getSelectedRow();
			// If the add row is modified, commit it.
			if (isAddRow(row) && (addRowIsModified() || isEditing())) {
				validateData(false, true);
				row = getRowCount() - 1;
			} else {
				// If nothing is selected, insert at the end.
				if (row < 0) {
					if (getRowCount() == 0) {
                        row = 0;
                    } else {
                        // Example: with 3 data rows and the add row shown, getRowCount()-1 is 3
                        // and the new row is appended. When the add row is not shown it is 2, and
                        // the row goes before the last data row.
                        row = getRowCount() - 1;
                    }
				}
				// Pending edits are written before the insert shifts row indices. The view index
				// is passed to the model unchanged, which holds because the command is enabled
				// only when unsorted.
				if (getCellEditor() != null) {
                    getCellEditor().stopCellEditing();
                }
				((ResizableTableModel) d_baseModel).insertRow(row, allocateRow());
				setRowSelectionInterval(row, row);
			}
		}
	}
}
