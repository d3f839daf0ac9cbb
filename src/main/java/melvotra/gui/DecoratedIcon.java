package melvotra.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with a small decoration painted over one of its corners.
 **/
public class DecoratedIcon implements Icon
{
	private static final int TOP_RIGHT = 1;
	private static final int BOTTOM_LEFT = 2;
	private static final int BOTTOM_RIGHT = 3;

	private final Icon d_base;
	private final Icon d_deco;
	private final int d_corner;

	/**
	 * @param corner 0 top left, 1 top right, 2 bottom left or 3 bottom right
	 */
	public DecoratedIcon(Icon base, Icon deco, int corner) {
		d_base = base;
		d_deco = deco;
		d_corner = corner;
	}

	public Icon getBase() {
		return d_base;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		d_base.paintIcon(c, g, x, y);
		int dx = (d_corner == TOP_RIGHT || d_corner == BOTTOM_RIGHT) ? getIconWidth() - d_deco.getIconWidth() : 0;
		int dy = (d_corner == BOTTOM_LEFT || d_corner == BOTTOM_RIGHT) ? getIconHeight() - d_deco.getIconHeight() : 0;
		d_deco.paintIcon(c, g, x + dx, y + dy);
	}

	public int getIconWidth() {
		return Math.max(d_base.getIconWidth(), d_deco.getIconWidth());
	}

	public int getIconHeight() {
		return Math.max(d_base.getIconHeight(), d_deco.getIconHeight());
	}
}
