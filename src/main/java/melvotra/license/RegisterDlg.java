/*
 * Shows the current license description and this machine's site code, lets the user paste a site
 * key, and commits that key by calling saveSiteKey when the dialog's data is validated. Copy and
 * paste buttons move the code and the key through the clipboard, and a rejected key brings up an
 * error message explaining the failure.
 */
package melvotra.license;

import java.awt.Container;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTFWithButton;

public class RegisterDlg extends guiDialog
{
  private guiTFWithButton d_siteCodeField;
  private guiTFWithButton d_siteKeyField;

  private LicenseManager d_ck;

  /**
   * Passes a null parent frame, so no window owns the dialog; the LicenseManager is kept for
   * building the layout and for validation.
   */
  public RegisterDlg( LicenseManager ck)
  {
    // dialog button flags; the help button only when a document is open
    super((JFrame)null, Intl.intl("Register"), 9 |
       (Application.getApp().getDocument()==null? 0 : 32) );

    setHelpIDString("site_key");
    d_ck=ck;
  }

  /**
   * Builds the whole layout on every call before handing control to the base class; pack runs
   * first so the window is sized to the rows added, which run from the license description down to
   * the key field.
   */
  public int doModal()
  {
    Container cp=getDialogPane();

    cp.setLayout(new GridBagLayout());

    int row=0;

    GridBagUtil.add(cp, new MultiLineLabel(d_ck.getLicenseDesc()), 0, row++, 3, 1, 6, 0, 0, 0);
    GridBagUtil.add(cp, new guiLabel("To Register PyroSim:"), 0, row++, 3, 1, 12, 0, 0, 0);
    GridBagUtil.add(cp, new guiLabel("1) Contact Example Software Co. with the Site Code shown below."), 0, row++, 3, 1, 6, 18, 0, 0);
    GridBagUtil.add(cp, new guiLabel("2) Enter the provided Site Key."), 0, row++, 3, 1, 6, 18, 0, 0);
    GridBagUtil.add(cp, new guiLabel("3) Click OK to activate the license."), 0, row++, 3, 1, 6, 18, 0, 0);
    GridBagUtil.add(cp, new guiLabel( Intl.intl("Site Code")), 0, row, 1,1,12,0,0,0,0,0.0,0.0,17);

    d_siteCodeField=new guiTFWithButton(new ClipboardTextArea(d_ck.getSiteCode()));
    // The site code cannot be edited; its copy button reads from this same text field.
    d_siteCodeField.getTextField().setEditable(false);
    d_siteCodeField.setButtonCommand(new guiTFWithButton.CopyCmd(d_siteCodeField.getTextField()));

    GridBagUtil.add(cp, d_siteCodeField, 1, row++, 2, 1, 12, 12, 0, 0, 2, 1.0, 1.0);

    GridBagUtil.add(cp, new guiLabel( Intl.intl("Site Key")), 0, row, 1,1,12,0,0,0,0,0.0,0.0,17);

    d_siteKeyField=new guiTFWithButton(new ClipboardTextArea());
    d_siteKeyField.setButtonCommand(new guiTFWithButton.PasteCmd(d_siteKeyField.getTextField()));

    GridBagUtil.add(cp, d_siteKeyField, 1, row,1,1,12,12,0,0,2,1.0,1.0,17);

    pack();


    return super.doModal();
  }

  /**
   * Saving happens here, so validating both checks and commits the key. A failed save returns
   * false even when warning is false, which only skips the message box; the box shows the numeric
   * status next to the text explainErr gives for the site-key group.
   */
  public boolean validateData( boolean warning, boolean showError )
  {
    super.validateData( warning, showError );

    int SaveStatus = d_ck.saveSiteKey(d_siteKeyField.getTextField().getValue());
    if( SaveStatus != LicenseManager.SITE_KEY_OK )
    {
      if(warning)
      {
        String s=d_ck.explainErr(LicenseManager.EXP_SAVE_SITEKEY_ERR,SaveStatus);
        JOptionPane.showMessageDialog(null,
                                      "Software Licensing Error (" + SaveStatus + ").\n" + s,
                                      "Access Denied", JOptionPane.ERROR_MESSAGE);
      }

      return false;
    }
    return true;
  }
}
