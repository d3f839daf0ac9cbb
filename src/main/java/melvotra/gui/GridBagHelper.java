/*
 * Places components on a container's GridBagLayout one row at a time, keeping a row and column
 * cursor so callers never give grid coordinates. addRow reads a mixed list in which each Component
 * or null opens a cell and the objects after it tune that cell; addCol turns these into
 * GridBagConstraints. Gaps are only top and left insets: row space above every row but the first,
 * indentation before column zero, column space before later columns.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

public class GridBagHelper {

  /**
   * Used as a column span; a span of 0 equals GridBagConstraints.REMAINDER, so the cell fills the
   * rest of its row.
   */
  public static int REMAINING = 0;

  // TODO add individual row/col fill property

  public static final int DEF_COL_SPACE = 6;
  public static final int DEF_ROW_SPACE = DEF_COL_SPACE;
  public static final int DEF_INDENT = 18;
  public static final Anchor DEF_ANCHOR = Anchor.LEFT;
  public static final double DEF_FILL = 0;

  private final Container d_panel;

  public int d_colSpace;
  public int d_rowSpace;

  public int d_indent;

  public Anchor d_anchor;
  public double  d_hfill, d_vfill;

  /**
   * True until the first nextRow call; while true, cells get a top inset of 0, so the first row
   * has no gap above it.
   */
  private boolean d_firstRowAdded = true;
  private int d_currRow, d_currCol;

  private int d_indentLevel;

  private final Deque<int[]> d_spacingStack;

  public GridBagHelper(Container panel, boolean addBorder, int colSpace, int rowSpace) {
    d_panel = panel;
    // Other layout managers are replaced, since addCol passes GridBagConstraints to Container.add.
    if (!(panel.getLayout() instanceof GridBagLayout)) {
      panel.setLayout(new GridBagLayout());
    }
    d_colSpace = colSpace;
    d_rowSpace = rowSpace;

    d_indent = DEF_INDENT;
    d_anchor = DEF_ANCHOR;
    d_vfill = d_hfill = DEF_FILL;
    d_currCol = d_currRow = 0;
    d_indentLevel = 0;

    d_spacingStack = new ArrayDeque<>();

    if (addBorder) {
      addBorder();
    }
  }

  public GridBagHelper(Container panel) {
    this(panel, false, DEF_COL_SPACE, DEF_ROW_SPACE);
  }

  public GridBagHelper(Container panel, boolean addBorder) {
    this(panel, addBorder, DEF_COL_SPACE, DEF_ROW_SPACE);
  }

  public void setCurrentRow(int row) {
    d_currRow = row;
  }

  public int getCurrentRow() {
    return d_currRow;
  }

  public int getCurrentCol() {
    return d_currCol;
  }

  public Container getPanel() {
    return d_panel;
  }

  /**
   * A negative argument keeps the current value for that axis; the old pair is saved either way,
   * so each push needs one popSpacing.
   */
  public void pushSpacing(int colSpace, int rowSpace) {
    d_spacingStack.push(new int[] { d_colSpace, d_rowSpace });
    if (colSpace >= 0) {
      d_colSpace = colSpace;
    }
    if (rowSpace >= 0) {
      d_rowSpace = rowSpace;
    }
  }

  public void popSpacing() {
    int[] space = d_spacingStack.pop();
    d_colSpace = space[0];
    d_rowSpace = space[1];
  }

  public void indent(boolean indent) {
    if (indent) {
      indent();
    } else {
      unindent();
    }
  }

  public void indent() {
    d_indentLevel++;
  }

  public void unindent() {
    d_indentLevel--;
  }

  public void addFilledRow(Object comp) {
    addRow(comp, 1.0, REMAINING);
  }

  public void addIdentRow(Object... comps) {
    indent(true);
    addRow(comps);
    indent(false);
  }

  public void addRowSpace(int size) {
    addRow(Box.createVerticalStrut(size));
  }

  /**
   * Strings are replaced by guiLabel instances in the caller's array itself. Each Component or
   * null then opens a cell and addCol consumes the modifiers after it; leading non-component
   * entries are skipped. Example: addRow("Name:", field, 1.0) puts a label in column 0 and field
   * in column 1 with weightx 1.0 and horizontal fill.
   */
  public void addRow(Object... comps) {
    for (int i = 0; i < comps.length; i++) {
      if (comps[i] instanceof String) {
        comps[i] = new guiLabel((String) comps[i]);
      }
    }
    for (int i = 0; i < comps.length;) {
      if (comps[i] == null || comps[i] instanceof Component) {
        i = addCol((Component) comps[i], comps, i + 1);
      } else {
        i++;
      }
    }
    nextRow();
  }

  public void nextRow() {
    d_currRow++;
    d_firstRowAdded = false;
    d_currCol = 0;
  }

  public void addCol(Component comp, Object... args) {
    addCol(comp, args, 0);
  }

  public void addCol(String str, Object... args) {
    addCol(new guiLabel(str), args);
  }

  /**
   * Reads modifiers from args[start] up to the next Component or null and returns that index.
   * Double sets the horizontal weight, double[] sets {horizontal, vertical}, Integer the column
   * span, int[] {columns, rows}; other types are ignored.
   */
  public int addCol(Component comp, Object[] args, int start) {
    int nx = 1, ny = 1;
    int ispace = d_indentLevel * d_indent;
    int topSpace = (d_firstRowAdded) ? 0 : d_rowSpace;
    double hfill = d_hfill, vfill = d_vfill;
    Anchor anchor = d_anchor;

    int i;
    for (i = start; i < args.length; i++) {
      if (args[i] instanceof Component || args[i] == null) {
        break;
      } else if (args[i] instanceof Anchor) {
        anchor = (Anchor) args[i];
      } else if (args[i] instanceof Double) {
        hfill = (Double) args[i];
      } else if (args[i] instanceof double[]) {
        hfill = ((double[]) args[i])[0];
        vfill = ((double[]) args[i])[1];
      } else if (args[i] instanceof Integer) {
        nx = (Integer) args[i];
      } else if (args[i] instanceof int[]) {
        nx = ((int[]) args[i])[0];
        ny = ((int[]) args[i])[1];
      }
    }

    // With the defaults and indent level 1, the first cell gets a left inset of 18 and later cells
    // get 6.
    int leftSpace = (d_currCol == 0) ? ispace : d_colSpace;
    // A null component leaves an empty cell, only moving the column cursor by its span.
    if (comp == null) {
      d_currCol += nx;
      return i;
    }

    GridBagConstraints c = new GridBagConstraints();
    // Fill follows which weights are non-zero, e.g. hfill 1.0 with vfill 0 gives HORIZONTAL.
    if (hfill == 0 && vfill == 0) {
      c.fill = GridBagConstraints.NONE;
    } else if (hfill == 0) {
      c.fill = GridBagConstraints.VERTICAL;
    } else if (vfill == 0) {
      c.fill = GridBagConstraints.HORIZONTAL;
    } else {
      c.fill = GridBagConstraints.BOTH;
    }
    c.weightx = hfill;
    c.weighty = vfill;
    switch (anchor) {
    case TOP_LEFT:
      c.anchor = GridBagConstraints.NORTHWEST;
      break;
    case TOP:
      c.anchor = GridBagConstraints.NORTH;
      break;
    case TOP_RIGHT:
      c.anchor = GridBagConstraints.NORTHEAST;
      break;
    case LEFT:
      c.anchor = GridBagConstraints.WEST;
      break;
    case CENTER:
      c.anchor = GridBagConstraints.CENTER;
      break;
    case RIGHT:
      c.anchor = GridBagConstraints.EAST;
      break;
    case BOTTOM_LEFT:
      c.anchor = GridBagConstraints.SOUTHWEST;
      break;
    case BOTTOM:
      c.anchor = GridBagConstraints.SOUTH;
      break;
    case BOTTOM_RIGHT:
      c.anchor = GridBagConstraints.SOUTHEAST;
      break;
    default:
      break;
    }

    c.gridx = d_currCol;
    c.gridy = d_currRow;
    c.gridwidth = nx;
    c.gridheight = ny;
    c.insets = new Insets(topSpace, leftSpace, 0, 0);

    d_panel.add(comp, c);

    // Only the column cursor moves; a row span from int[] never changes the row, which only
    // nextRow advances.
    d_currCol += nx;

    return i;
  }

  public void finalizeRows() {
    GridBagUtil.addGlue(d_panel);
  }

  public void addBorder() {
    addBorder(12, 12, 12, 12);
  }

  public void addBorder(int top, int left, int bottom, int right) {
    if (d_panel instanceof JComponent) {
      ((JComponent) d_panel).setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
    }
  }

  public enum Anchor {
    TOP_LEFT, TOP, TOP_RIGHT, LEFT, CENTER, RIGHT, BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT;
  }

}
