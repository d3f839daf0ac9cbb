/*
 * Shows four spinners for red, green, blue and alpha. Editing a spinner builds a Color and sets it
 * in the selection model. updateChooser copies the model's colour back into the spinners, with a
 * flag so that this copy does not feed back.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;

/**
 * A color chooser panel that edits red, green, blue and alpha as numbers
 * from 0 to 1.
 */
@SuppressWarnings("serial")
public class DoubleRGBChooser extends AbstractColorChooserPanel {
    private final JSpinner[] d_spinners = new JSpinner[4];
    /**
     * True while updateChooser sets the spinners, so their change events do not push a
     * half-updated colour back to the model.
     */
    private boolean d_updating;

    @Override
    protected void buildChooser() {
        setLayout(new GridBagLayout());
        String[] labels = {Intl.intl("Red:"), Intl.intl("Green:"), Intl.intl("Blue:"), Intl.intl("Alpha:")};
        for (int i = 0; i < d_spinners.length; i++) {
            d_spinners[i] = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1.0, 0.01));
            d_spinners[i].setEditor(new JSpinner.NumberEditor(d_spinners[i], "0.000"));
            d_spinners[i].addChangeListener((e) -> spinnerChanged());
            GridBagUtil.add(this, new JLabel(labels[i]), 0, i, 1, 1, 6, 6, 0, 6);
            GridBagUtil.add(this, d_spinners[i], 1, i, 1, 1, 6, 0, 0, 6);
        }
    }

    private void spinnerChanged() {
        if (d_updating)
            return;
        float[] v = new float[4];
        for (int i = 0; i < v.length; i++)
            v[i] = ((Number) d_spinners[i].getValue()).floatValue();
        // The float Color constructor maps 0 to 1 onto 0 to 255, for example 0.5 becomes 128.
        getColorSelectionModel().setSelectedColor(new Color(v[0], v[1], v[2], v[3]));
    }

    @Override
    public void updateChooser() {
        Color color = getColorFromModel();
        if (color == null)
            return;
        // getRGBComponents gives four floats, red, green, blue and alpha, each from 0 to 1, in the
        // same order as the spinners.
        float[] v = color.getRGBComponents(null);
        d_updating = true;
        try {
            for (int i = 0; i < v.length; i++)
                d_spinners[i].setValue((double) v[i]);
        } finally {
            d_updating = false;
        }
    }

    @Override
    public String getDisplayName() {
        return Intl.intl("RGB (0-1)");
    }

    @Override
    public Icon getSmallDisplayIcon() {
        return null;
    }

    @Override
    public Icon getLargeDisplayIcon() {
        return null;
    }
}
