/*
 * Button that displays an Image, with a modified flag and observer registration delegated to an
 * ObservableProxy; setting a new image clears the flag, and painting draws the image inside the
 * button's border.
 */
package melvotra.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;

import melvotra.image.Image;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

@SuppressWarnings("serial")
public class ImageBtn extends JButton implements Modifiable, IObservable {

  private final ObservableProxy d_helper;

  private boolean d_modified;
  private Image d_img;

  /**
   * The placeholder text sizes the button, and that size is fixed as preferred before the text is
   * cleared, so a blank button keeps it.
   */
  public ImageBtn() {
    super("<empty>");
    Insets margins = getMargin();
    setMargin(new Insets(margins.top, 3, margins.bottom, 3));
    setPreferredSize(getPreferredSize());
    setText("");

    d_helper = new ObservableProxy(this);
    d_modified = false;
    d_img = null;
    updateInfo();
  }

  @Override
  public void addObserver(IObserver obs, boolean autoDelete) {
    d_helper.addObserver(obs, autoDelete);
  }

  @Override
  public void deleteObserver(IObserver obs) {
    d_helper.deleteObserver(obs);
  }

  @Override
  public boolean isModified() {
    return d_modified;
  }

  @Override
  public void setModified(boolean value) {
    if (d_modified == value) {
      return;
    }
    d_modified = value;
    // Only the change to true marks the proxy changed; clearing the flag signals nothing.
    if (d_modified) {
      d_helper.setChanged(true);
    }
  }

  public Image getImage() {
    return d_img;
  }

  public void setImage(Image img) {
    if (img == d_img) {
      return;
    }
    d_img = img;
    updateInfo();
    setModified(false);
    repaint();
  }

  protected void updateInfo() {
    guiUtil.initButton(this, d_img);
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    // Drawing uses a copy of the graphics so the clip doesn't leak to the caller; e.g. left inset
    // 3 and bottom inset 5 give a clip 3 pixels in from every edge.
    Graphics img = (g == null) ? null : g.create();
    try {
      Dimension size = getSize();
      Insets in = getInsets();
      int pad = Math.min(in.left, in.bottom);
      img.setClip(pad, pad, size.width - pad * 2, size.height - pad * 2);
      guiUtil.paintComponent(this, img, d_img);
    } finally {
      img.dispose();
    }
  }

}
