/*
 * Ocean theme named "Teci" whose control and menu text fonts are Ocean's own fonts derived to
 * plain style.
 */
package melvotra.gui;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.OceanTheme;

/**
 * The program's Metal theme: Ocean colours with plain (not bold) control and menu fonts.
 */
public class guiTheme extends OceanTheme {
    private FontUIResource d_controlFont;
    private FontUIResource d_menuFont;

    @Override
    public String getName() {
        return "Teci";
    }

    @Override
    public FontUIResource getControlTextFont() {
        // Built on the first call and cached, so each later call returns the same FontUIResource;
        // wrapping it as a FontUIResource marks it as look-and-feel supplied, so components can
        // swap it on a theme change.
        if (d_controlFont == null)
            d_controlFont = new FontUIResource(super.getControlTextFont().deriveFont(Font.PLAIN));
        return d_controlFont;
    }

    @Override
    public FontUIResource getMenuTextFont() {
        if (d_menuFont == null)
            d_menuFont = new FontUIResource(super.getMenuTextFont().deriveFont(Font.PLAIN));
        return d_menuFont;
    }
}
