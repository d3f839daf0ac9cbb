/*
 * Shows a list of warnings from a WarningReport in a read-only, sortable table under a warning
 * icon and message. Each column shows one info type of the report, and each row shows one warning.
 * Double-clicking a row opens a message box with all the info values of that warning. The two
 * buttons first sort the report to match the table's current sort column and order. They then
 * either write the report to a chosen file or copy its text to the system clipboard.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import melvotra.Intl;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.util.IWarning;
import melvotra.util.WarningReport;

public class WarningDlg<T extends IWarning> extends guiDialog
{

  private WarningReport<T> d_report;
  /**
   * Copy of the report's warnings, taken at construction time in the list's order. Table model row
   * indices index into this array.
   */
  private T[] d_warnings;
  private guiTableEditor d_editor;
  private guiTable d_table;
  private JButton d_saveReportToFileButton;
  private JButton d_copyReportToClipBoardButton;

  /**
   * Picks the owner window for the dialog. The nearest enclosing JDialog or JFrame is used if
   * there is one; otherwise the application's active frame is used.
   */
  public static <T extends IWarning> WarningDlg create(final Component parent, String title, String message, WarningReport<T> report)
  {
    Component owner = Utils.findParentWindow(parent);
    if (owner instanceof JDialog)
    {
      return new WarningDlg<T>((JDialog) owner, title, message, report);
    }
    if (owner instanceof JFrame)
    {
      return new WarningDlg<T>((JFrame) owner, title, message, report);
    }
    else
    {
      return new WarningDlg<T>(Application.getApp().getActiveFrame(), title, message, report);
    }
  }

  public WarningDlg(Window owner, String title, String message, WarningReport<T> report)
  {

    super(owner, title, guiDialog.OK);

    d_report = report;

    // Array.newInstance builds an array whose runtime component type is the report's warning
    // class, so the unchecked cast to T[] holds. toArray then fills it because the sizes match.
    d_warnings = (T[]) (Array.newInstance(d_report.getType(), d_report.getWarnings().size()));
    d_report.getWarnings().toArray(d_warnings);

    // There is one column per info type, and the info descriptions are used as the headers. The
    // descriptions and info types must therefore have the same length and order, which
    // getMessageForWarning also relies on.
    Class[] classes = new Class[d_report.getInfoTypes().length];
    Arrays.fill(classes, String.class);
    d_table = guiTableUtil.fixedColumnTable(d_report.getInfoDescriptions(), classes, 7);
    d_table.setSortOrder(0);
    d_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    d_editor = new guiTableEditor(d_table, 0);
    d_table.setCellSelectionEnabled(false);
    d_table.setRowSelectionAllowed(true);

    // The same renderer and editor instances are shared by every column.
    CellRenderer renderer = new CellRenderer();
    CellEditor editor = new CellEditor();
    for (int i = 0; i < d_report.getInfoTypes().length; i++)
    {
      d_table.getColumnModel().getColumn(i).setCellRenderer(renderer);
      d_table.getColumnModel().getColumn(i).setCellEditor(editor);
    }

    d_table.addMouseListener(new MouseMessageListener());

    d_saveReportToFileButton = new JButton(Intl.intl("Save to File"));
    d_saveReportToFileButton.addActionListener(new SaveToFileAction());
    d_copyReportToClipBoardButton = new JButton(Intl.intl("Copy to Clipboard"));
    d_copyReportToClipBoardButton.addActionListener(new CopyToClipboardAction());

    guiPanel dialogPane = getDialogPane();
    dialogPane.setLayout(new GridBagLayout());

    Icon icon = UIManager.getIcon("OptionPane.warningIcon");
    JLabel label = new JLabel(icon);

    MultiLineLabel msgLabel = new MultiLineLabel(message);

    int y = 0;

    // Row 0 holds the icon and the message. Row 1 holds the table, spanning both grid columns with
    // weight 1.0 in each direction, so it takes up any extra space when the dialog is resized. Row
    // 2 holds the centred button panel.
    GridBagUtil.add(dialogPane, label, 0, y, 1, 1, 0, 0, 12, 6, 2, 0.0, 0.0, 10);
    GridBagUtil.add(dialogPane, msgLabel, 1, y, 1, 1, 0, 0, 12, 0, 2, 1.0, 0.0, 10);

    y++;
    GridBagUtil.add(dialogPane, d_editor, 0, y, 2, 1, 0, 0, 12, 0, 1, 1.0, 1.0, 10);

    {
      guiPanel panel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
      panel.add(d_saveReportToFileButton);
      panel.add(d_copyReportToClipBoardButton);
      y++;
      GridBagUtil.add(dialogPane, panel, 0, y, 2, 1, 0, 0, 0, 0, 2, 1.0, 0.0, 10);
    }

    // The cell values are filled in before the columns are auto-sized.
    loadValues();
    d_table.autoSizeColumns(true);

    setResizable(true);
    setMinimumSizeEnabled(true);
    setPreferredSize(new Dimension(500, 300));

  }

  /**
   * Builds one "description:  value" line per info type, in the report's column order. Every info
   * value must be non-null because toString is called on it.
   */
  private String getMessageForWarning(T warning)
  {
    String message = "";
    int[] infoTypes = d_report.getInfoTypes();
    String[] infoDescs = d_report.getInfoDescriptions();
    for (int i = 0; i < infoTypes.length; i++)
    {
      Comparable comp = warning.getWarningInfo(infoTypes[i]);

      message += infoDescs[i] + ":  " + comp.toString() + "\n";
    }

    return message;
  }

  /**
   * Copies every warning's info values into the table, using model row and column indices.
   */
  private void loadValues()
  {
    int[] infoTypes = d_report.getInfoTypes();
    for (int row = 0; row < d_warnings.length; row++)
    {
      for (int col = 0; col < infoTypes.length; col++)
      {
        d_table.setValueAt(getObjectAt(row, col), row, col);
      }
    }
  }

  /**
   * The row is an index into d_warnings. The column is mapped through the report's info types; for
   * example, column 1 reads the info type stored at getInfoTypes()[1].
   */
  public Comparable getObjectAt(int rowIndex, int columnIndex)
  {
    return d_warnings[rowIndex].getWarningInfo(d_report.getInfoTypes()[columnIndex]);
  }

  /**
   * Makes the written or copied report follow the table's sort. For example, if the table is
   * sorted on column 2, the report is sorted by getInfoTypes()[2], using the table's sort order
   * value 0, 1 or 2.
   */
  private void prepareForReport()
  {
    int column = d_table.getSortColumn();
    int sortBy = d_report.getInfoTypes()[column];
    int order;
    // Map the table's sort order onto the report's sort order
    switch (d_table.getSortOrder())
    {
      case 0:
        order = 0;
        break;
      case 1:
        order = 1;
        break;
      case 2:
        order = 2;
        break;
      default:
        assert false;
        order = 0;
        break;
    }
    d_report.sortWarnings(sortBy, order);
  }

// <editor-fold desc="All the inner classes">
  private class MouseMessageListener extends MouseAdapter
  {

    @Override
    public void mouseClicked(MouseEvent e)
    {
      // Only double-clicks (or more) open the details box.
      if (e.getClickCount() >= 2)
      {
        int row = d_table.rowAtPoint(e.getPoint());
        int col = d_table.columnAtPoint(e.getPoint());
        // rowAtPoint and columnAtPoint return -1 for clicks outside any cell, so those clicks are
        // ignored here.
        if (row < 0 || col < 0 || row >= d_report.getWarnings().size() || col >= d_report.getInfoTypes().length)
        {
          return;
        }
        // The view row is converted to a model row because the table may be sorted differently
        // from d_warnings.
        T warning = d_warnings[d_table.convertRowIndexToModel(row)];
        String message = getMessageForWarning(warning);

        JOptionPane.showMessageDialog(WarningDlg.this, message, "Warning", JOptionPane.WARNING_MESSAGE);
      }
    }
  }

  private class SaveToFileAction extends AbstractAction
  {

    @Override
    public void actionPerformed(ActionEvent e)
    {
      guiFileChooser chooser = new guiFileChooser("txt", "Text Files");
      chooser.setAcceptAllFileFilterUsed(true);

      chooser.setSelectedFile(new File("warning_log.txt"));

      // The report is sorted and written only after the user approves a file. A failed write shows
      // the exception message instead.
      int retval = chooser.showSaveDialog(WarningDlg.this);
      if (retval == guiFileChooser.APPROVE_OPTION)
      {
        prepareForReport();
        File file = chooser.getSelectedFile();
        try
        {
          d_report.writeReport(file.getAbsolutePath());
        }
        catch (IOException ex)
        {
          showMessageBox(ex.getMessage());
        }
      }
    }
  }

  private class CopyToClipboardAction extends AbstractAction
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      prepareForReport();
      String report = d_report.prepareReport();
      // Passing a null clipboard owner means no callback is made when the clipboard contents are
      // later replaced.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(report), null);
    }
  }

  /**
   * Makes the cells non-editable while still allowing them to be selected. isCellEditable always
   * returns false, so no editor component is ever requested. shouldSelectCell returns true, which
   * keeps row selection working.
   */
  private class CellEditor implements TableCellEditor
  {

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
      return null;
    }

    @Override
    public Object getCellEditorValue()
    {
      return null;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent)
    {
      return false;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent)
    {
      return true;
    }

    @Override
    public boolean stopCellEditing()
    {
      return true;
    }

    @Override
    public void cancelCellEditing()
    {
      // no op
    }

    @Override
    public void addCellEditorListener(CellEditorListener l)
    {
      // no op
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l)
    {
      // no op
    }
  }

  private class CellRenderer extends DefaultTableCellRenderer
  {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // The value is prefixed with "<html>" so the label renders it as HTML. The plain value text
      // is set as the tooltip, so the full text can still be read when a column is too narrow.
      Component c = super.getTableCellRendererComponent(table, "<html>" + value, isSelected, hasFocus, row, column);
      if (c instanceof JComponent && value != null)
      {
        ((JComponent) c).setToolTipText(value.toString());
      }
      return c;
    }
  }

// </editor-fold>
}
