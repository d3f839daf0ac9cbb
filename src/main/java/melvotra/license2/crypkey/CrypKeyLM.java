/*
 * Adapts an initialized CrypKey licence manager to the license2 interface. Registration runs
 * RegisterDlg, both authorization checks query getAuthorization(0), and ending releases CrypKey.
 */
package melvotra.license2.crypkey;

import melvotra.license.RegisterDlg;
import melvotra.license2.LicenseManager;

/**
 * A license2.LicenseManager over CrypKey, using an initialized melvotra.license.LicenseManager.
 */
public class CrypKeyLM implements LicenseManager {
    private melvotra.license.LicenseManager d_ck;

    public CrypKeyLM(melvotra.license.LicenseManager ck) {
        d_ck = ck;
    }

    @Override
    public boolean register() {
        // Only a dialog result of 1 counts as licensed; any other result returns false.
        return new RegisterDlg(d_ck).doModal() == 1;
    }

    @Override
    public boolean isAuthorized() {
        return d_ck.getAuthorization(0) == melvotra.license.LicenseManager.AUTH_OK;
    }

    @Override
    public String getError() {
        // Authorization is queried again rather than cached, so the code and its explanation match
        // the current state.
        int err = d_ck.getAuthorization(0);
        return "Software Licensing Error (" + err + ").\n" +
            d_ck.explainErr(melvotra.license.LicenseManager.EXP_AUTH_ERR, err);
    }

    @Override
    public void endLicenseManager() {
        d_ck.endCrypkey();
    }

    public String getLicenseDesc() {
        return d_ck.getLicenseDesc();
    }
}
