/*
 * A Swing panel that lets the user pick the length unit of imported model data from a combo box,
 * or define a custom unit as a multiple of a chosen unit. It also previews the model's width,
 * depth and height, converted into the display unit. Bounds come from a Callable, either at
 * construction or, when calcbox is set, on demand from a "Calculate" link; a failing call yields
 * an empty AABox. A selection change or a key release in the custom field reruns updateBoundsLbl,
 * which reads the current unit through getSourceLengthUnit and repacks the owning window.
 */
package melvotra.teigha;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.geometry.AABox;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HTMLLabel;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.theUtil;

/**
 * Panel for choosing the length unit of an imported model, with a preview of the model bounds.
 */
public class UnitPanel extends guiPanel {
  /**
   * Sentinel entry matched by identity (==) in the item listener and in getSourceLengthUnit, which
   * replaces it with a real unit built from the custom field before any conversion.
   */
  private static final Unit CUSTOM_UNIT = Unit.ONE.alternate(Intl.intl("Custom"));

  private final guiComboBox<Unit> d_unitsCB;

  private final guiLabel d_widthLbl;
  private final guiLabel d_heightLbl;
  private final guiLabel d_depthLbl;

  private final guiUnitDoubleField d_customUnitFld;
  /**
   * Stays null until bounds are calculated; updateBoundsLbl does nothing while it is null.
   */
  private AABox d_modelBounds;
  private final IUnitSrc d_displayLengthUnit;
  /**
   * Set only by setUnit; the renderer shows the matching entry in bold.
   */
  private Unit d_defUnit;

  /**
   * Wraps the given bounds in a Callable with calcbox false, so the bounds are taken at once.
   */
  public UnitPanel(AABox modelBounds, boolean force, IUnitSrc displayLengthUnit, Collection<? extends Unit> units) {
    this(new Callable<AABox>() {
      @Override
      public AABox call() throws Exception {
        return modelBounds;
      }
    }, force, false, displayLengthUnit, units);
  }

  /**
   * force only changes the prompt text; calcbox decides whether calc runs here or waits for the
   * link.
   */
  public UnitPanel(final Callable<AABox> calc, boolean force, boolean calcbox,
                   IUnitSrc displayLengthUnit, Collection<? extends Unit> units) {
    super(new GridBagLayout());

    d_displayLengthUnit = displayLengthUnit;

    // Copies the units so adding the custom entry never changes the caller's collection.
    java.util.List<Unit> items = new ArrayList<Unit>(units);
    // allow the user to enter a custom unit
    items.add(CUSTOM_UNIT);

    // The custom factor starts at 1 metre per model unit.
    d_customUnitFld = new guiUnitDoubleField(1.0, DoubleVR.above(0.0, false), SI.METER);
    final guiLabel customLbl = new guiLabel(Intl.intl("1 model unit = "));

    d_widthLbl = new guiLabel();
    d_heightLbl = new guiLabel();
    d_depthLbl = new guiLabel();

    d_unitsCB = new guiComboBox<Unit>(items);
    d_unitsCB.setRenderer(new DefaultListCellRenderer() {
      // Both fonts are taken once from the renderer's default font and reused for every cell.
      final Font plain = getFont();
      final Font bold = getFont().deriveFont(Font.BOLD);
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        Unit unit = (Unit)value;
        String text;
        Font font = plain;
        // A null value, as when nothing is selected, is shown as <unknown>.
        if (unit == null) text = Intl.intl("<unknown>");
        else {
          text = unit.toString();
          if (theUtil.equal(d_defUnit, unit)) {
            // Put file unit in bold
            font = bold;
          }
        }

        setText(text);
        setFont(font);
        return this;
      }
    });
    d_unitsCB.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Item events fire for both deselection and selection, and only a SELECTED event for the
        // sentinel shows the custom fields, so any other event hides them.
        boolean visible = e.getStateChange() == ItemEvent.SELECTED && e.getItem() == CUSTOM_UNIT;
        customLbl.setVisible(visible);
        d_customUnitFld.setVisible(visible);
        updateBoundsLbl(d_modelBounds);
        if (visible) {
          // the custom unit components need more room; let the dialog resize
          repack();
        }
      }
    });
    // Updating on key release lets the preview follow typing; an invalid value makes
    // getSourceLengthUnit return null, so the labels show "?".
    d_customUnitFld.addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        updateBoundsLbl(d_modelBounds);
      }
    });

    final HTMLLabel calcBoundsLbl;
    if (calcbox) {
      calcBoundsLbl = new HTMLLabel("<a href='calc'>"+Intl.intl("Calculate")+"</a>");
      calcBoundsLbl.setOpenLinksAsWebpages(false);
      calcBoundsLbl.setToolTipText(Intl.intl("[May be a long operation] This is useful for determining the length unit if <unknown>."));
      calcBoundsLbl.addHyperlinkListener(new HyperlinkListener() {
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
          if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
          beginWaitCursor();
          try {
            // Runs on the event thread under a wait cursor; any exception falls back to an empty
            // box so the labels can still be filled.
            d_modelBounds = calc.call();
          } catch (Exception ex) {
            d_modelBounds = new AABox();
          }
          endWaitCursor();

          updateBoundsLbl(d_modelBounds);
          // Hiding the link means the bounds are calculated at most once.
          calcBoundsLbl.setVisible(false);

          // show the bounds info
          d_widthLbl.setVisible(true);
          d_depthLbl.setVisible(true);
          d_heightLbl.setVisible(true);
          repack();
        }
      });

      // hide the bounds labels until the user asks for them
      d_widthLbl.setVisible(false);
      d_depthLbl.setVisible(false);
      d_heightLbl.setVisible(false);
    } else {
      calcBoundsLbl = null;
      try {
        d_modelBounds = calc.call();
      } catch (Exception e) {
        d_modelBounds = new AABox();
      }
    }

    final GridBagHelper h = new GridBagHelper(this);
    String message;
    if (force) {
      message = Intl.intl("What is the file's length unit?");
    } else {
      message = Intl.intl("Length Unit:");
    }
    h.addRow(message, 0);
    h.addIdentRow(d_unitsCB, customLbl, d_customUnitFld, 1.0, 0);
    h.addRow(Intl.intl("[Model Bounds Preview]"));
    h.indent();
    if (calcBoundsLbl != null) {
      h.addRow(calcBoundsLbl, 0);
    }
    h.addRow(d_widthLbl, 0);
    h.addRow(d_depthLbl, 0);
    h.addRow(d_heightLbl, 0);
    h.unindent();
    h.finalizeRows();

    // The custom label and field start hidden; only the item listener shows them.
    setCustomVisible(false, customLbl, d_customUnitFld);
  }

  private void repack() {
    Window owner = SwingUtilities.getWindowAncestor(this);
    if (owner != null) owner.pack();
  }

  private void setCustomVisible(boolean visible, Component... comps) {
    for (Component comp : comps) {
      comp.setVisible(visible);
    }
  }

  @Override
  public boolean validateData(boolean show, boolean showAllErrors) {
    // Fails only when no unit is selected, showing a message if show is true.
    if (!super.validateData(show, showAllErrors)) return false;

    if (d_unitsCB.getSelectedItem() == null) {
      if (show) {
        guiDialog.showInvalidEntryMessage(SwingUtilities.getWindowAncestor(this),
                                          Intl.intl("Select a unit from the list."));
      }
      return false;
    }

    return true;
  }

  public void setUnit(Unit unit) {
    d_defUnit = unit;
    // The explicit update covers a selection that does not change, since then no item event fires.
    d_unitsCB.setSelectedItem(unit);
    updateBoundsLbl(d_modelBounds);
  }

  /**
   * May return null when nothing is selected or the custom factor is invalid.
   */
  public Unit getUnit() {
    return getSourceLengthUnit();
  }

  private static String toString(double value, Unit from, Unit to) {
    // For example, 1.2 converted from metres to millimetres gives 1200, formatted by Global.format
    // and followed by " mm".
    return Global.format(UnitDouble.convert(value, from, to)) + " " + to.toString();
  }

  private void updateBoundsLbl(AABox bounds) {
    if (bounds == null) {
      // bounds have not been calculated yet
      return;
    }

    final String w, d, h;
    final Unit sourcesLengthUnit = getSourceLengthUnit();
    final Unit destLengthUnit = d_displayLengthUnit.getUnit();
    // With no usable source unit, each dimension reads "? " plus the display unit's symbol.
    if (sourcesLengthUnit == null) {
      final String unknown = "? "+destLengthUnit.toString();
      w = unknown;
      d = unknown;
      h = unknown;
    } else {
      final Point3d min = bounds.getMin();
      final Point3d max = bounds.getMax();

      // Width is the x extent, depth the y extent and height the z extent of the box.
      w = toString(max.x-min.x, sourcesLengthUnit, destLengthUnit);
      d = toString(max.y-min.y, sourcesLengthUnit, destLengthUnit);
      h = toString(max.z-min.z, sourcesLengthUnit, destLengthUnit);
    }

    d_widthLbl.setText(String.format(Intl.intl("Model Width:  %s"), w));
    d_depthLbl.setText(String.format(Intl.intl("Model Depth:  %s"), d));
    d_heightLbl.setText(String.format(Intl.intl("Model Height: %s"), h));
    repack();
  }

  private Unit getSourceLengthUnit() {
    // Any ordinary unit, or null, is returned as is; only the sentinel needs building.
    Unit unit = d_unitsCB.getSelectedItem();
    if (unit != CUSTOM_UNIT) return unit;

    // The field is validated quietly, because the call can happen while the field is hidden.
    if (!d_customUnitFld.validateData(false, false)) {
      // don't show message since it isn't even visible if we're not custom.
      return null;
    }

    UnitDouble fv = d_customUnitFld.getValue();
    Unit factorUnit = fv.getUnit();
    // With a field value of 2.5 cm, the result is 2.5 × cm named "Custom", so 10 model units
    // convert to 25 cm.
    return factorUnit.multiply(fv.getValueNoUnit()).alias(Intl.intl("Custom"));
  }
}
