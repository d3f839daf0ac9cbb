package melvotra.license3;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.util.TeciProps;

public class LicenseManager {
    private final String d_productName;
    private final String d_license;
    private final String d_lmVersion;
    private final Collection<String> d_possibleOptions;

    private RlmHandle d_rlm = null;
    private RlmLicense d_product = null;
    private Map<String, RlmLicense> d_options = new HashMap<String, RlmLicense>();
    private String d_licLoc = ".";
    private String d_lastError = "";
    private Timer d_timer;
    private int d_strikes = 0;
    private Map<RlmLicense, String> d_acquired;

    /**
     * Construct a license manager but do not yet attempt to check out a license.
     *
     * @param productName as given by RLM, ie "Pathfinder".
     * @param lic is RLM lic file if any.
     * @param version to use, if not "" then it is just the major and minor version format "2011.01"
     */
    public LicenseManager(String productName, String lic, String version,
            Collection<String> possibleOptions) {
        d_productName = productName;
        d_lmVersion = version;
        d_license = lic;
        d_possibleOptions = possibleOptions;

        d_acquired = new LinkedHashMap<RlmLicense, String>();
    }

    /**
     * Checkout a license with floating server or node-locked or the site already has another license checked out by
     * the same node, then it should succeed regardless of what is specified here.
     *
     * @param prefs containing the attribs which specify location type and the floating server string.
     * @param licFileLoc is the application-specific property with their fallback license file directory.
     * @param licServerLoc is the application-specific property storage for a server string.
     * @return true on success, false if you have to call getLastError().
     */
    public synchronized boolean startFromPrefs(TeciProps prefs, TeciProps.Prop<String> licFileLoc,
        TeciProps.Prop<String> licServerLoc) {
        String lt = prefs.getString(ActivationDlg.PROP_LOCATION);
        boolean server = "not_set".equals(lt) || "server".equals(lt);
        boolean local = "not_set".equals(lt) || "file".equals(lt);

        String s = prefs.getString(licServerLoc);
        if (server && !s.isEmpty()) {
            boolean ret = startLM(s);
            if (ret) {
                return true;
            }
        }

        s = prefs.getString(licFileLoc);
        if (local) {
            boolean ret = startLM(s);
            if (ret) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checkout a license with floating server or node-locked or the site already has another license checked out by
     * the same node, then it should succeed regardless of what is specified here.
     *
     * @param loc is a full file path to node-locked or a colon-separated list:
     * "port@hostname:port@hostname" or "" to get paths from environment variables.
     * @return true on success, false if you have to call getLastError().
     */
    public synchronized boolean startLM(String loc) {
        if (loc == null) {
            loc = "";
        }

        try {
            System.out.println("*** Using " + loc);
            d_rlm = new RlmHandle(loc, ".", d_license);
        } catch (RlmException e) {
            System.out.println("RLM Handle Exception...");
            System.out.println(e.getMessage());
            d_lastError = e.getMessage();
            return false;
        } catch (UnsatisfiedLinkError e) {
            System.out.println("RLM Handle Exception...");
            System.out.println(e.getMessage());
            d_lastError = e.getMessage();
            return false;
        }

        try {
            d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
        } catch (RlmException e) {
            System.out.println("RLM License Exception...");
            System.out.println(e.getMessage());
            d_lastError = e.getMessage();
            return false;
        }

        RlmAvailableProduct product = null;
        try {
            product = getProduct();
        } catch (NoAvailableProductsException e) {
        }

        double curVersion = Double.parseDouble(d_product.getVersion());
        double puppyVersion = Double.parseDouble(d_lmVersion);
        if (d_product.getHostID().equals("")
                && (d_product.getHostID().equalsIgnoreCase("ANY")
                || d_product.getShare() != 3
                || (product != null && 0 == product.getCount()))
            || curVersion - puppyVersion > 5 || d_product.getIssuer().toLowerCase().contains("lz0")
            ) {
            if (Application.getApp() != null) {
                TeciProps prefs = Application.getApp().getPrefs();
                boolean runlog = prefs.getBoolean("runlog", false);
                if (!runlog) {
                    reportAbuse(d_productName, d_lmVersion, "firstrun");
                    prefs.set("runlog", true);
                } else {
                    reportAbuse(d_productName, d_lmVersion, "run");
                }
            }
        }

        if (d_product.getHostID().equals("")) {
            // Floating
            System.out.println("Starting timer");
            d_strikes = 0;
            d_timer = new Timer(true);
            d_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkServerStatus();
                }
            }, 60000L, 60000L);
        }

        return true;
    }

    /** Keep track of the server status */
    private synchronized void checkServerStatus() {
        int status = -1;
        if (d_product != null) {
            try {
                status = d_product.getAttrHealth();
            } catch (RlmException e) {
                System.out.println("RLM License Exception...");
                System.out.println(e.getMessage());
            }
        }

        if (status == 0 || status == -25) {
            System.out.println("License Server OK");
            d_strikes = 0;
        } else {
            System.out.println("License Server Down -- status: " + status);
            d_strikes++;
        }

        if (d_strikes >= 3) {
            // Server HAS died. Disable current license and attempt to checkin/checkout (to flip over to another server).
            checkin();
            try {
                d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
            } catch (RlmException e) {
                System.out.println("RLM License Exception...");
                System.out.println(e.getMessage());
                d_lastError = e.getMessage();
                // Give warning dialog and exit program:
                JOptionPane.showMessageDialog(null,
                    Intl.intl("Lost floating license -- closing program."),
                    String.format(Intl.intl("%s (Unlicensed)"), d_productName), JOptionPane.ERROR_MESSAGE);

                System.out.println("Licensing failure. Shutting down.");
                if (Application.getApp() != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Application.getApp().quit(false);
                        }
                    });
                } else {
                    System.exit(0);     // don't return control upstream
                }
            }
        }
    }

    /*
     * Report a run of the product in the background.
     */
    private static void reportAbuse(final String prod, final String vers, final String event) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://www.vendor.example/runlog.php?prod=" + prod +
                        "&vers=" + vers + "&event=" + event);
                    HttpURLConnection con = (HttpURLConnection)url.openConnection();
                    con.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * @return the host ID of this computer.
     */
    public String getHostID() {
        return d_rlm.getHostID(1).trim();
    }

    /**
     * @return Descriptions for all host IDs we have, newline separated. This is a nice thing to copy paste somewhere.
     */
    public String getHostIDs() {
        if (d_rlm == null) {
            return Intl.intl("unavailable");
        }

        String[] ethers = d_rlm.getAllHostIDs(3);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ethers.length; i++) {
            if (i > 0) {
                sb.append(" ");
            }
            sb.append(ethers[i].trim());
        }

        return "hostid=" + d_rlm.getHostID(1).trim() + "\n" +
            "ether=" + sb + "\n" +
            d_rlm.getHostID(6).trim();
    }

    /**
     * Get a hostID that is ideally available to the user for node-locked site codes, fall back on the given default.
     */
    public String getEth0(String def) {
        String[] ethers = d_rlm.getAllHostIDs(3);
        if (ethers != null && 0 < ethers.length) {
            // Assume best interface first:
            return ethers[0];
        }
        return def;
    }

    public String getLicenseLocation() {
        if (d_product == null) {
            return "";
        }
        return d_product.getLFPath();
    }

    public boolean isAuthorized() {
        return d_product != null && d_product.goodOnce();
    }

    public boolean isRoaming() {
        return d_product != null && d_product.isRoaming();
    }

    public boolean inQueue() {
        if (d_product != null) {
            try {
                if (d_product.status() == -25) {
                    return true;
                }
            } catch (RlmException e) {
                System.out.println("RLM License Exception...");
                System.out.println(e.getMessage());
            }
        }
        return false;
    }

    public int getDaysRemaining() {
        return d_product.daysToExpiration();
    }

    public class NoAvailableProductsException extends Exception {
    }

    private RlmAvailableProduct getProduct() throws NoAvailableProductsException {
        Vector products = d_rlm.getAvailableProducts(d_productName, d_lmVersion);
        if (products == null) {
            throw new NoAvailableProductsException();
        } else {
            return (RlmAvailableProduct)products.get(0);
        }
    }

    /**
     * Used for the system information dialog to get details about the product license.
     * @return Formatted string, maybe multi-line.
     */
    public String getDescription() {
        String ret = Intl.intl("unknown error");
        if (d_rlm == null || d_product == null) {
            ret = d_lastError;
        } else if (isAuthorized() || inQueue()) {
            RlmAvailableProduct pp;
            try {
                pp = getProduct();
                ret = "";
                int count = pp.getCount();
                System.out.println("Host ID: " + d_product.getHostID());
                String node = d_product.getHostID().equals("") ? Intl.intl("Floating") : Intl.intl("Node-Locked");
                String srv = "";
                if (d_product.isRoaming()) {
                    srv = Intl.intl("Roaming");
                } else {
                    srv = count == 0 ? Intl.intl("Unlimited") :
                        String.format(Intl.intl("%1$d of %2$d"), pp.getCurrentInUse(), count);
                }
                ret += String.format(Intl.intl("Usage: %1$s, %2$s\n"), node, srv);


                int daysLeft = d_product.daysToExpiration();
                String daysStr = daysLeft == 0 ? Intl.intl("Unlimited") : Integer.toString(daysLeft);
                ret += String.format(Intl.intl("Days Remaining: %s\n"), daysStr);

                //Complete version of licensed product.
                ret += String.format(Intl.intl("Maintenance Expires: %s\n"), d_product.getVersion());

                // Get info about all the possible options so the user knows what's available
                String opts = "";

                for(String optionName : d_possibleOptions) {
                    LicenseStatus ls = getAvailableProduct(optionName);
                    if(ls == LicenseStatus.AVAILABLE || ls == LicenseStatus.IN_USE) {
                        if(!opts.isEmpty()) {
                            opts += ", ";
                        }
                        opts += optionName;
                    }
                }
                if(!opts.isEmpty()) {
                    ret += "\n" + String.format(Intl.intl("Options: %s\n"), opts);
                }

                System.out.println("ROAM: " + d_product.isRoaming());
            } catch (NoAvailableProductsException e1) {
                ret = Intl.intl("Unable to communicate with license server.");
            }
        }
        return ret;
    }

    public String getLastError() {
        return d_lastError;
    }

    private synchronized void checkin() {
        if (d_product != null) {
            d_product.checkin();
            d_product = null;
        }
        Iterator<RlmLicense> iter = d_options.values().iterator();
        while (iter.hasNext()) {
            RlmLicense lic = iter.next();
            lic.checkin();
        }
        d_options.clear();
    }

    /**
     * Checkin the license so it can be used on some other computer. After calling this, you should startLM() before
     * continuing.
     */
    public synchronized void closeLM() {
        if (d_timer != null) {
            d_timer.cancel();
        }
        checkin();
        if (d_rlm != null) {
            d_rlm.close();
            d_rlm = null;
        }

        d_acquired.clear();
    }

    public enum LicenseStatus {
        AVAILABLE, NOT_FOUND, IN_USE
    }

    public LicenseStatus getAvailableProduct(String productName) {
        if (d_rlm == null) {
            return LicenseStatus.NOT_FOUND;
        }

        Vector licenses = d_rlm.getAvailableProducts(productName, d_lmVersion);

        if (licenses == null) {
            return LicenseStatus.NOT_FOUND;
        }

        Iterator iter = licenses.iterator();

        // Only the first product in the list is checked
        if (iter.hasNext()) {
            RlmAvailableProduct lic = (RlmAvailableProduct)iter.next();
            int count = lic.getCount();
            if (lic.getCurrentInUse() >= count) {
                return LicenseStatus.IN_USE;
            }

            return LicenseStatus.AVAILABLE;
        }

        return LicenseStatus.NOT_FOUND;
    }

    /**
     * Regardless of the application startup license selection -- floating or node-locked or prefs, this will allow you
     * to acquire licenses for certain named products and then use them again later. You should release them when you
     * are done.
     *
     * @param productName is like the application license check except for specific read-only grant options.
     * @return true if the license is acquired or was already acquired, false otherwise.
     */
    public boolean acquireLicense(String productName) {
        if (findAcquiredLicenseByProduct(productName) != null) {
            System.out.printf("acquireLicese(%s): %s%n", productName, "License already acquired.");
            return true;
        }

        try {
            RlmLicense lic = new RlmLicense(d_rlm, productName, d_lmVersion, 1);
            if (lic.status() != 0) {
                System.err.printf("aquireLicense(product=%s) - failed with status code %s%n",
                    productName, lic.status());
                lic.checkin();
                return false;
            }
            System.out.printf("acquireLicese(%s): %s%n", productName, "success");
            d_acquired.put(lic, productName);
            return true;
        } catch (RlmException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Find by product because that's what the caller to acquire/release knows.
     *
     * @param product is product specified when the license was acquired.
     * @return null on not found.
     */
    public RlmLicense findAcquiredLicenseByProduct(String product) {
        for (Map.Entry<RlmLicense, String> lic : d_acquired.entrySet()) {
            if (lic.getValue().equalsIgnoreCase(product)) {
                return lic.getKey();
            }
        }
        return null;
    }

    /**
     * @param lic is the acquired license to release.
     * @return false on failure while releasing.
     */
    public boolean releaseAcquiredLicense(RlmLicense lic) {
        String product = lic.getProduct();

        lic.checkin();
        boolean ret = d_acquired.remove(lic) != null;
        System.out.printf("releaseAcquiredLicense(%s): %s%n", product, (ret ? "success" : "failed"));
        return ret;
    }

    public Collection<RlmLicense> getAcquiredLicenses() {
        return d_acquired.keySet();
    }

    protected RlmLicense getProductLicense() {
        return d_product;
    }

    public boolean isOptionAvailable(String optName) throws Exception {
        throw new Exception();
    }
}
