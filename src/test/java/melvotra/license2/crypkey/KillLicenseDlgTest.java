package melvotra.license2.crypkey;

import static melvotra.license.DialogDriver.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import melvotra.license.LicenseManager;
import melvotra.license2.ClipboardTextArea;

public class KillLicenseDlgTest {
    @Test
    public void killFails() throws Exception {
        KillLicenseDlg kld = new KillLicenseDlg(null, new CrypKeyLM(crypKey()));
        FutureTask<Integer> modal = start(kld::doModal);
        Window dlg = waitFor("Remove License");

        click(dlg, "Remove Now...");
        Window confirm = waitFor("Remove License", dlg);
        click(confirm, "Yes");
        Window error = waitFor("Couldn't Kill License");
        assertTrue(text(error), text(error).contains("(" + LicenseManager.KL_CRYPKEY_NOT_AUTHORIZED + ")"));
        click(error, "OK");
        waitGone(error);

        assertEquals("", find(dlg, ClipboardTextArea.class, f -> true).getText());
        close(dlg);
        modal.get(10, TimeUnit.SECONDS);
    }
}
