/*
 * Base for one page of a wizard: a card holds a subtitle for the banner, loads and stores shared
 * data of type T, says which actions are allowed, and names the card to show next.
 */
package melvotra.gui.wizard;

import java.awt.Dimension;

import melvotra.gui.guiPanel;

public abstract class AWizardCard<T> extends guiPanel {
	
	public static final int ACTION_CANCEL = 0;
	public static final int ACTION_NEXT = 1;
	public static final int ACTION_FINISH = 4;
	
	private String d_subTitle;
	
	public AWizardCard(String subTitle) {
		super();
		d_subTitle = subTitle;
	}
	
	
	public String getSubTitle() {
		return d_subTitle;
	}
	
	public void setSubTitle(String subTitle) {
		d_subTitle = subTitle;
		setModified(true);
	}
	
	
	public abstract boolean isActionEnabled(T data, int action);
	
	public abstract void initFrom(T data);
	
	public abstract void saveTo(T data);
	
	public abstract AWizardCard getNext();
	
	public abstract void cancel();
	
	
	/**
	 * Takes the largest width and the largest height separately, so (100,50) and (80,70) give
	 * (100,70); with no arguments the result is (0,0).
	 */
	public static Dimension getMaxDimension(Dimension... args) {
		int w = 0;
		int h = 0;
		for (Dimension dim:args) {
			if (dim.width > w) w = dim.width;
			if (dim.height > h) h = dim.height;
		}
		return new Dimension(w,h);
	}
	
}
