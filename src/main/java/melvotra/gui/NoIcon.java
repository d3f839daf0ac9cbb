/*
 * Draws an outlined box of the given size with a diagonal from bottom left to top right, then
 * restores the colour.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Stands for "none" (no material, no image): a box with a diagonal stroke.
 **/
public class NoIcon implements Icon
{
	private final Color d_color;
	private final int d_width, d_height;

	public NoIcon(Color color, int width, int height) {
		d_color = color;
		d_width = width;
		d_height = height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Color old = g.getColor();
		g.setColor(d_color);
		// The rectangle is one pixel smaller because drawRect covers width plus one, so a 16 pixel
		// icon stays within its pixels 0 to 15.
		g.drawRect(x, y, d_width - 1, d_height - 1);
		g.drawLine(x, y + d_height - 1, x + d_width - 1, y);
		g.setColor(old);
	}

	public int getIconWidth() {
		return d_width;
	}

	public int getIconHeight() {
		return d_height;
	}
}
