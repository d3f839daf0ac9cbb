/*
 * Stand-in for com.reprisesoftware.rlm.RlmLicense of the RLM licensing SDK (Reprise License Manager),
 * which is not served. Called members only. It always refuses: every checkout (the constructor) throws
 * RlmException saying why no licence was granted, so no licence is ever good.
 */
package com.reprisesoftware.rlm;

public class RlmLicense {
    /** RLM status "no licence for this product" */
    private static final int NO_LICENSE = -1;

    private final String d_product;
    private final String d_version;
    private final String d_location;

    /** Check out count licences of product at version from the handle's licence location. */
    public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
        d_product = product;
        d_version = version;
        d_location = handle.getLocation();
        throw new RlmException(handle.refusal(product, version));
    }

    public String getProduct() {
        return d_product;
    }

    public String getVersion() {
        return d_version;
    }

    /** @return "" for a floating licence */
    public String getHostID() {
        return "";
    }

    public String getIssuer() {
        return "";
    }

    public String getLFPath() {
        return d_location;
    }

    public int getShare() {
        return 0;
    }

    public int getAttrHealth() throws RlmException {
        return NO_LICENSE;
    }

    public int status() throws RlmException {
        return NO_LICENSE;
    }

    public boolean goodOnce() {
        return false;
    }

    public boolean isRoaming() {
        return false;
    }

    /** @return 0 = unlimited */
    public int daysToExpiration() {
        return -1;
    }

    public void checkin() {
    }
}
