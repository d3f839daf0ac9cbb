/*
 * Shows HTML in a read-only, transparent JEditorPane styled with the look-and-feel label font, so
 * it reads like a label while rendering markup and links. The plain text and its html-wrapped form
 * are kept side by side; format adds a body width when a positive width is set, and both setText
 * and setPreferredWidth go through it. Activated links are opened in the desktop browser by one
 * shared listener.
 */
package melvotra.gui;

import java.awt.Desktop;
import java.awt.Font;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

@SuppressWarnings("serial")
public class HTMLLabel extends JEditorPane {

  private int d_width;
  private String d_text;
  private String d_formatted; // formatted text (may have html, etc.)
  private boolean d_openLinksAsWebpages;

  private static final OpenLinksListener OPEN_LINKS_LISTENER = new OpenLinksListener();

  public HTMLLabel(String text) {
    this(text, 0);
  }

  public HTMLLabel(String text, int width) {
    super("text/html", format(text, width));
    d_text = text;
    d_formatted = format(text, width);
    d_width = width;
    setOpenLinksAsWebpages(true);
    setHighlighter(null);
    setEditable(false);
    Font font = UIManager.getFont("Label.font");
    String bodyRule = String.format("body { font-family: %s; font-size: %dpt; }", font.getFamily(),
      font.getSize());
    ((HTMLDocument) getDocument()).getStyleSheet().addRule(bodyRule);
    setOpaque(false);
  }

  public void setWrapEnabled(boolean wrap) {
    String wrapStr = wrap ? "initial" : "nowrap";
    String wrapRule = String.format("body { white-space: %s }", wrapStr);
    ((HTMLDocument) getDocument()).getStyleSheet().addRule(wrapRule);
  }

  public int getPreferredWidth() {
    return d_width;
  }

  /**
   * Re-running setText with the stored plain text rebuilds the markup with the new width.
   */
  public void setPreferredWidth(int width) {
    if (width == d_width) {
      return;
    }
    d_width = width;
    setText(d_text);
    invalidate();
  }

  @Override
  public void setText(String text) {
    String formatted = format(text, d_width);
    // The document is replaced only when the markup changes; when it doesn't, the stored plain
    // text is kept as well.
    if (!formatted.equals(d_formatted)) {
      d_text = text;
      d_formatted = formatted;
      super.setText(d_formatted);
    }
  }

  @Override
  public String getText() {
    return d_text;
  }

  public String getFormattedText() {
    return super.getText();
  }

  /**
   * Example: format("Hi", 200) gives <html><body width='200'>Hi</html>; a width of 0 or less gives
   * <html>Hi</html>, leaving line length to the layout.
   */
  private static String format(String text, int width) {
    if (width <= 0) {
      return "<html>" + text + "</html>";
    } else {
      return String.format("<html><body width='%d'>%s</html>", width, text);
    }
  }

  public void setOpenLinksAsWebpages(boolean value) {
    // The flag starts false, so the constructor's call adds the listener once, and repeated calls
    // never add it twice.
    if (value != d_openLinksAsWebpages) {
      d_openLinksAsWebpages = value;
      if (value) {
        addHyperlinkListener(OPEN_LINKS_LISTENER);
      } else {
        removeHyperlinkListener(OPEN_LINKS_LISTENER);
      }
    }
  }

  private static class OpenLinksListener implements HyperlinkListener {
    @Override
    public void hyperlinkUpdate(HyperlinkEvent hle) {
      if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        // The description is the link target as written; any failure to build the URL or open the
        // browser is printed and otherwise ignored.
        String uriStr = hle.getDescription();
        try {
          Desktop.getDesktop().browse(new URL(uriStr).toURI());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

}
