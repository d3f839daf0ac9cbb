/*
 * Runs a three-card demo of the wizard dialog. Choice offers two radio buttons, and once one is
 * picked Next is enabled and getNext builds a fresh Fight or Flee card. Each of those ends the
 * wizard by allowing only Finish or Cancel. No card reads or writes the data object, so the dialog
 * runs with its data left null.
 */
package melvotra.gui.wizard;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.UIManager;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;

public class ExampleWizard {
	
	public static class Flee extends AWizardCard<Object> {
		
		private static final long serialVersionUID = 449096105726273041L;
		
		public Flee() {
			super("You have chosen run from the troll.");
			// The content sits in an inner panel added with fill NONE and zero weights, so it
			// keeps its natural size instead of stretching when the dialog grows.
			this.setLayout(new GridBagLayout());
			guiPanel panel = new guiPanel();
			melvotra.gui.GridBagUtil.add(this, panel, 0, 0, 1, 1,
					12, 12, 12, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			melvotra.gui.GridBagUtil.addGlue(this);
			panel.setLayout(new GridBagLayout());
			
			melvotra.gui.GridBagUtil.add(panel, new guiLabel("You are overtaken by the troll. There's more screaming. You die."), 0, 0, 2, 1, 
					12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			
			melvotra.gui.GridBagUtil.addGlue(panel);
		}
		
		
		/**
		 * Only Cancel and Finish are offered because this is a final card; Next stays off, so the
		 * dialog does not ask getNext for a successor.
		 */
		@Override
		public boolean isActionEnabled(Object data, int action) {
			switch (action) {
				case AWizardCard.ACTION_CANCEL:
					return true;
				case AWizardCard.ACTION_FINISH:
					return true;
				default: return false;
			}
		}
		
		@Override
		public void initFrom(Object data) {}
		
		@Override
		public void saveTo(Object data) {}
		
		@Override
		public void cancel() {}
		
		@Override
		public AWizardCard<Object> getNext() {
			return null;
		}
	}

	/**
	 * Same layout and final-card rules as Flee, with different text.
	 */
	public static class Fight extends AWizardCard<Object> {
		
		private static final long serialVersionUID = -4032304161614697839L;
		
	
		public Fight() {
			super("You have chosen to fight the troll.");
			this.setLayout(new GridBagLayout());
			guiPanel panel = new guiPanel();
			melvotra.gui.GridBagUtil.add(this, panel, 0, 0, 1, 1,
					12, 12, 12, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			melvotra.gui.GridBagUtil.addGlue(this);
			panel.setLayout(new GridBagLayout());
			
			melvotra.gui.GridBagUtil.add(panel, new guiLabel("You die suddenly. With squashing."), 0, 0, 2, 1, 
					12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			
			melvotra.gui.GridBagUtil.addGlue(panel);
		}
		

		@Override
		public boolean isActionEnabled(Object data, int action) {
			switch (action) {
				case AWizardCard.ACTION_CANCEL:
					return true;
				case AWizardCard.ACTION_FINISH:
					return true;
				default: return false;
			}
		}
		
		@Override
		public void initFrom(Object data) {}
		
		@Override
		public void saveTo(Object data) {}
		
		@Override
		public void cancel() {}
		
		@Override
		public AWizardCard<Object> getNext() {
			return null;
		}
		
	}

	public static class Choice extends AWizardCard<Object> {

		private static final long serialVersionUID = 3296886986308005746L;
		
		/**
		 * Both buttons share one ButtonGroup, so at most one is selected, and neither is selected
		 * at first.
		 */
		private guiRadioButton d_fight;
		private guiRadioButton d_flee;
		
		public Choice() {
			super("It's a really really big troll, too.");
			this.setLayout(new GridBagLayout());
			guiPanel panel = new guiPanel();
			melvotra.gui.GridBagUtil.add(this, panel, 0, 0, 1, 1,
					12, 12, 12, 12, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			melvotra.gui.GridBagUtil.addGlue(this);
			
			d_fight = new guiRadioButton("Attack the troll bare-handed!");
			d_flee = new guiRadioButton("Run away. Run fast and far (with screaming).");
			ButtonGroup group = new ButtonGroup();
			group.add(d_fight);
			group.add(d_flee);
			
			panel.setLayout(new GridBagLayout());
			melvotra.gui.GridBagUtil.add(panel, new guiLabel("What will you do?"), 0, 0, 2, 1, 
					12, 12, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			
			melvotra.gui.GridBagUtil.add(panel, d_fight, 0, 1, 1, 1, 
					12, 30, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			melvotra.gui.GridBagUtil.add(panel, d_flee, 0, 2, 1, 1, 
					0, 30, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			
			melvotra.gui.GridBagUtil.addGlue(panel);
		}
		
		
		/* (non-Javadoc)
		 * @see javax.swing.JComponent#getPreferredSize()
		 */
		@Override
		public Dimension getPreferredSize() {
			// Reports the largest of its own preferred size and those of throwaway Fight and Flee
			// cards. The dialog packs once for the first card, and swapping cards does not resize
			// it, so widths of 300, 420 and 380 give 420.
			return getMaxDimension(super.getPreferredSize(),
					(new Fight()).getPreferredSize(),
					(new Flee()).getPreferredSize()
					);
		}
		
		@Override
		public boolean isActionEnabled(Object data, int action) {
			switch (action) {
				case AWizardCard.ACTION_CANCEL:
					return true;
				case AWizardCard.ACTION_NEXT:
					// Next needs a choice to be made; Finish falls to the default and stays off,
					// since this card never ends the wizard.
					return d_fight.isSelected() || d_flee.isSelected();
				default: return false;
			}
		}
		
		@Override
		public void initFrom(Object data) {}
		
		@Override
		public void saveTo(Object data) {}
		
		@Override
		public void cancel() {}
		
		@Override
		public AWizardCard<Object> getNext() {
			// A new card is built on each call, so going Back and then Next again shows a freshly
			// made result card.
			if (d_fight.isSelected()) {
				return new Fight();
			} else if (d_flee.isSelected()) {
				return new Flee();
			}
			return null;
		}
		
	}

	public static void main(String[] args) {
		try {
			// If the system look and feel fails to load, the error is ignored and Swing keeps its
			// default.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
		}
		AWizardCard<Object> c = new Choice();
		// With a null parent, setLocationRelativeTo centres the dialog on screen; init is never
		// called, so cards get null data, and the status from doModal is ignored.
		WizardDlg<Object> dlg = new WizardDlg<Object>(null, "Choose Your Adventure!", "You face a troll.", c);
		dlg.doModal();
	}
	
}
