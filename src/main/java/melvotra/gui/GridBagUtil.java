package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.Box;

/**
 * Adds components to a GridBagLayout container in one call.
 **/
public class GridBagUtil
{
	/**
	 * Add at cell (x,y) spanning w x h cells, with the given insets (top, left,
	 * bottom, right), no fill and no weight.
	 */
	public static void add(Container c, Component comp, int x, int y, int w, int h,
			int top, int left, int bottom, int right) {
		add(c, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0);
	}

	/**
	 * As above with fill (GridBagConstraints.NONE/BOTH/HORIZONTAL/VERTICAL) and
	 * weights; centred in its cell.
	 */
	public static void add(Container c, Component comp, int x, int y, int w, int h,
			int top, int left, int bottom, int right, int fill, double weightx, double weighty) {
		add(c, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.CENTER);
	}

	/**
	 * As above with the anchor (e.g. GridBagConstraints.WEST).
	 */
	public static void add(Container c, Component comp, int x, int y, int w, int h,
			int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbc.insets = new Insets(top, left, bottom, right);
		gbc.fill = fill;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		gbc.anchor = anchor;
		c.add(comp, gbc);
	}

	/**
	 * Add a glue in the cell below and right of everything in the container, so
	 * that it takes up the spare room and the rest stays at the top left.
	 */
	public static void addGlue(Container c) {
		LayoutManager lm = c.getLayout();
		int x = 0, y = 0;
		if(lm instanceof GridBagLayout) {
			for(Component comp : c.getComponents()) {
				GridBagConstraints gbc = ((GridBagLayout)lm).getConstraints(comp);
				x = Math.max(x, gbc.gridx + Math.max(gbc.gridwidth, 1));
				y = Math.max(y, gbc.gridy + Math.max(gbc.gridheight, 1));
			}
			add(c, Box.createGlue(), x, y, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
		} else {
			c.add(Box.createGlue());
		}
	}
}
