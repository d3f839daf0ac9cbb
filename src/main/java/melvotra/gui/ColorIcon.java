/*
 * Paints one colour as an antialiased, filled rounded rectangle, and reports the size fixed at
 * construction.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A swatch of one colour, with corners rounded by the given radius.
 **/
public class ColorIcon implements Icon
{
	private final Color d_color;
	private final int d_width, d_height, d_radius;

	public ColorIcon(Color color, int width, int height, int radius) {
		d_color = color;
		d_width = width;
		d_height = height;
		d_radius = radius;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Works on a copy of the graphics so that the hint and colour set here do not reach the
		// caller.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(d_color);
		// Arc sizes are diameters, so the radius is doubled: radius 3 gives 6 by 6 arcs.
		g2.fillRoundRect(x, y, d_width, d_height, 2 * d_radius, 2 * d_radius);
		g2.dispose();
	}

	public int getIconWidth() {
		return d_width;
	}

	public int getIconHeight() {
		return d_height;
	}
}
