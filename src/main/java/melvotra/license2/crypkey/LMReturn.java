package melvotra.license2.crypkey;

/**
 * Result of a CrypKeyAPI call: error code (0 = success) and text. Made by the native side.
 */
public class LMReturn extends melvotra.license.LMReturn {
    public LMReturn(int error, String message) {
        super(error, message);
    }
}
