package melvotra.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only text that breaks at '\n' and wraps at word boundaries, drawn
 * like a label (no selection highlight unless a highlighter is set).
 **/
public class MultiLineLabel extends JTextArea
{
	public MultiLineLabel(String text) {
		super(text);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setBorder(null);
		setHighlighter(null);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
	}
}
