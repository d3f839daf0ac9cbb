/*
 * Shows a sequence of cards in a modal dialog, with a painted banner above and Back, Next, Finish
 * and Cancel buttons below. Next validates the current card, saves it into the shared data, pushes
 * it on a history stack and swaps in the card it names; Back discards the current card and pops
 * the previous one. The dialog observes only the current card and refreshes the banner and buttons
 * when that card reports a change. Callers construct it, may call init, then call doModal, which
 * blocks and returns FINISH or CANCEL.
 */
package melvotra.gui.wizard;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.gui.guiSeparator;

public class WizardDlg<T> extends JDialog implements Observer {
	
	public static final int FINISH = 1;
	public static final int CANCEL = 8;
	
	private static class TopBanner extends guiPanel {
		
		private String d_title;
		private String d_subTitle;
		private Icon d_icon;
		
		public TopBanner() {
			super();
			setPreferredSize(new Dimension(10,59));
			d_title = null;
			d_subTitle = null;
			d_icon = null;
		}

		public void setTitle(String title) {
			d_title = title;
		}

		public void setSubTitle(String subTitle) {
			d_subTitle = subTitle;
		}
		
		public void setIcon(Icon icon) {
			d_icon = icon;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Paint p;
			p = new GradientPaint(0,0,Color.WHITE,getWidth(),0,new Color(0.61f,0.76f,0.93f));
			Graphics2D g2 = (Graphics2D)g;
			g2.setPaint(p);
			g2.fillRect(0,0,getWidth(),getHeight());
			if (d_icon != null) {
				int iw = d_icon.getIconWidth();
				int ih = d_icon.getIconHeight();
				int iy = (getHeight()-ih)/2;
				// The icon sits at the right, centred vertically, with a right margin equal to its
				// top margin, or 8 when the icon is at least as tall as the banner; a height of 59
				// and a 48-pixel icon give iy 5 and x = width - 53.
				int px = getWidth() - (iy > 0 ? iy : 8) - iw;
				d_icon.paintIcon(this, g2, px, iy);
			}
			g2.setFont(this.getFont());
			Rectangle2D mBounds = g2.getFontMetrics().getStringBounds("M", g2);
			g2.setColor(Color.BLACK);
			// Positions scale with the size of "M": with M 10 wide and 16 high, the bold title is
			// drawn at (20,24) and the subtitle at (40,44). Both strings must be set before
			// painting, since drawString rejects null.
			int px = (int)mBounds.getWidth()*2;
			int py = (int)mBounds.getHeight()*3/2;
			g2.setFont(getFont().deriveFont(Font.BOLD));
			g2.drawString(d_title, px, py);
			px += (int)mBounds.getWidth()*2;
			py += (int)mBounds.getHeight()*5/4;
			g2.setFont(getFont());
			g2.drawString(d_subTitle, px, py);
		}
	}
	
	/**
	 * An inner class, so clicks can call the dialog's navigation methods; the dialog enables these
	 * buttons directly.
	 */
	private class ButtonBar extends guiPanel implements ActionListener {
		
		private final JButton back = new JButton("< Back");
		private final JButton next = new JButton("Next >");
		private final JButton finish = new JButton("Finish");
		private final JButton cancel = new JButton("Cancel");
		
		public ButtonBar() {
			back.addActionListener(this);
			next.addActionListener(this);
			finish.addActionListener(this);
			cancel.addActionListener(this);
			this.setLayout(new GridBagLayout());
			// The glue and a 100-pixel strut take all the horizontal weight, which pushes the four
			// buttons to the right at their natural widths.
			melvotra.gui.GridBagUtil.add(this, Box.createGlue(), 0, 0, 1, 1,
					0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
			melvotra.gui.GridBagUtil.add(this, Box.createHorizontalStrut(100), 1, 0, 1, 1,
					0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 0.0);
			melvotra.gui.GridBagUtil.add(this, back, 2, 0, 1, 1,
					12, 0, 12, 2, GridBagConstraints.NONE, 0.0, 0.0);
			melvotra.gui.GridBagUtil.add(this, next, 3, 0, 1, 1,
					12, 0, 12, 12, GridBagConstraints.NONE, 0.0, 0.0);
			melvotra.gui.GridBagUtil.add(this, finish, 4, 0, 1, 1,
					12, 0, 12, 12, GridBagConstraints.NONE, 0.0, 0.0);
			melvotra.gui.GridBagUtil.add(this, cancel, 5, 0, 1, 1,
					12, 0, 12, 12, GridBagConstraints.NONE, 0.0, 0.0);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == back) {
				WizardDlg.this.back();
				return;
			} else if (e.getSource() == next) {
				WizardDlg.this.next();
				return;
			} else if (e.getSource() == finish) {
				WizardDlg.this.finish();
				return;
			} else if (e.getSource() == cancel) {
				WizardDlg.this.cancel();
				return;
			}
		}
	}
	
	/**
	 * History for Back: the top is the card to return to, and Back is enabled only while the stack
	 * is not empty.
	 */
	private Stack<AWizardCard> d_prevCards; 
	private AWizardCard<T> d_card;
	private TopBanner d_banner;
	private ButtonBar d_buttonBar;
	private T d_data;
	/**
	 * Holds -1 until doModal starts, then CANCEL or FINISH.
	 */
	private int d_status;

	public WizardDlg(JFrame parent, String title, String subTitle, AWizardCard<T> card) {
		super(parent, title, true);
		d_prevCards = new Stack<AWizardCard>();
		d_card = card;
		d_data = null;
		d_status = -1;
		d_banner = new TopBanner();
		d_buttonBar = new ButtonBar();
		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		guiSeparator topsep = new guiSeparator();
		guiSeparator bottomsep = new guiSeparator();
		melvotra.gui.GridBagUtil.add(contentPane, d_banner, 0, 0, 1, 1,
				0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0);
		melvotra.gui.GridBagUtil.add(contentPane, topsep, 0, 1, 1, 1,
				0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0);
		melvotra.gui.GridBagUtil.add(contentPane, d_card, 0, 2, 1, 1,
				0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
		melvotra.gui.GridBagUtil.add(contentPane, bottomsep, 0, 3, 1, 1,
				0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0);
		melvotra.gui.GridBagUtil.add(contentPane, d_buttonBar, 0, 4, 1, 1,
				0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0);
		// The constructor's subTitle becomes the bold banner title; the second line comes from the
		// card.
		d_banner.setTitle(subTitle);
		d_banner.setSubTitle(d_card.getSubTitle());
		updateButtons();
		d_card.addObserver(this);
		// Closing the window goes through cancel, so it asks for confirmation just as the Cancel
		// button does.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			 public void windowClosing(WindowEvent we) {
				 WizardDlg.this.cancel();
			 }
		});
	}
	
	
	public T getData() {
		return d_data;
	}
	
	public int doModal() {
		// Preset to CANCEL so that only finish can report FINISH; setVisible(true) blocks on this
		// modal dialog until finish or cancel hides it.
		d_status = CANCEL;
		pack();
		setLocationRelativeTo(getParent());
		setVisible(true);
		return d_status;
	}
	
	/**
	 * Call before doModal so the first card is filled; later cards receive the same object through
	 * switchTo, and saveTo writes into it.
	 */
	public void init(T data) {
		d_data = data;
		d_card.initFrom(d_data);
	}
	
	/**
	 * The new card takes the same grid cell, and validate and repaint are needed because the
	 * children change while the dialog is shown. The observer moves to the new card so only the
	 * current card drives updates; next must not be null.
	 */
	private void switchTo(AWizardCard next) {
		Container contentPane = getContentPane();
		contentPane.remove(d_card);
		melvotra.gui.GridBagUtil.add(contentPane, next, 0, 2, 1, 1,
				0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
		contentPane.validate();
		contentPane.repaint();
		d_card.removeObserver(this);
		d_card = next;
		d_card.initFrom(d_data);
		d_card.addObserver(this);
		updateBanner();
		updateButtons();
	}
	
	public void back() {
		// The current card is cancelled rather than saved, and the previous card is reloaded from
		// the data it saved before.
		d_card.cancel();
		switchTo(d_prevCards.pop());
	}
	
	public void next() {
		// A card is pushed only after it validates and saves, so the history holds only cards
		// whose data reached d_data.
		if (d_card.validateData(true, true)) {
			d_card.saveTo(d_data);
			d_prevCards.push(d_card);
			switchTo(d_card.getNext());
		}
	}
	
	public void finish() {
		if (d_card.validateData(true, true)) {
			d_card.saveTo(d_data);
			d_status = FINISH;
			setVisible(false);
		}
	}
	
	public void cancel() {
		// Any answer other than Yes, including closing the prompt, leaves the wizard open.
		int status = javax.swing.JOptionPane.showConfirmDialog(this, 
				Intl.intl("Are you sure you want to cancel?"),
				Intl.intl("Confirm Cancel"),
				javax.swing.JOptionPane.YES_NO_OPTION,
				javax.swing.JOptionPane.QUESTION_MESSAGE
				);
		if (status != JOptionPane.YES_OPTION) return;
		d_card.cancel();
		d_status = CANCEL;
		setVisible(false);
	}
	
	@Override
	public void update(Observable observed, Object arg) {
		updateBanner();
		updateButtons();
		repaint();
	}
	
	private void updateBanner() {
		d_banner.setSubTitle(d_card.getSubTitle());
	}
	
	private void updateButtons() {
		// Back depends only on the history; the other buttons ask the current card, passing the
		// shared data.
		d_buttonBar.back.setEnabled(!d_prevCards.isEmpty());
		d_buttonBar.next.setEnabled(d_card.isActionEnabled(d_data, AWizardCard.ACTION_NEXT));
		d_buttonBar.finish.setEnabled(d_card.isActionEnabled(d_data, AWizardCard.ACTION_FINISH));
		d_buttonBar.cancel.setEnabled(d_card.isActionEnabled(d_data, AWizardCard.ACTION_CANCEL));
	}
	
	public void setBannerIcon(Icon icon) {
		d_banner.setIcon(icon);
	}

}
