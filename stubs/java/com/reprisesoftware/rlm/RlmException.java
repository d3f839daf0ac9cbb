/*
 * Stand-in for com.reprisesoftware.rlm.RlmException of the RLM licensing SDK (Reprise License Manager),
 * which is not served. Called members only.
 */
package com.reprisesoftware.rlm;

public class RlmException extends Exception {
    public RlmException(String message) {
        super(message);
    }
}
