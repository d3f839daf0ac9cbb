/*
 * Shows a standard Swing error dialog, prints the look-and-feel error icon and the pane's own
 * icon, then shows that error icon with a black outline in a custom dialog.
 */
package melvotra.gui.wizard;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;

import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;

public class WarningIcon {

	public static void main(String[] args) {
		try {
			// If setting the system look and feel fails, the error is ignored and the default
			// one's icons are used.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
		}
		JOptionPane option = new JOptionPane("Error?",JOptionPane.ERROR_MESSAGE);
		JDialog dlg = option.createDialog(null, "Hello");
		// The dialog from createDialog is modal, so the prints below run only after it closes.
		dlg.setVisible(true);
		System.out.println(UIManager.get("OptionPane.errorIcon"));
		Icon icon = option.getIcon();
		System.out.println(icon);
		guiDialog dlg2 = new guiDialog(null,"Input?",guiDialog.OK);
		guiLabel label = new guiLabel((Icon)UIManager.get("OptionPane.errorIcon"));
		label.setBorder(new LineBorder(Color.BLACK));
		dlg2.getDialogPane().setLayout(new FlowLayout());
		dlg2.getDialogPane().add(label);
		dlg2.doModal();
	}
	
}
