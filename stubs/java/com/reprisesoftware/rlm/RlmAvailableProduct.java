/*
 * Stand-in for com.reprisesoftware.rlm.RlmAvailableProduct of the RLM licensing SDK (Reprise License
 * Manager), which is not served. Called members only. The stand-in never has a product available,
 * so RlmHandle.getAvailableProducts() never makes one.
 */
package com.reprisesoftware.rlm;

public class RlmAvailableProduct {
    private final int d_count;
    private final int d_inUse;

    RlmAvailableProduct(int count, int inUse) {
        d_count = count;
        d_inUse = inUse;
    }

    /** @return number of licences, 0 = unlimited */
    public int getCount() {
        return d_count;
    }

    public int getCurrentInUse() {
        return d_inUse;
    }
}
