package melvotra.license2.crypkey;

/**
 * CrypKey calls that need no licence manager object. Served by the CrypKey JNI library, which
 * the application loads (Application.loadLib) together with the one for melvotra.license.LicenseManager.
 */
public class CrypKeyAPI {
    /** Destroy the licence on this computer; on success the message is the confirmation code. */
    public static native LMReturn killLicense();

    /** @return 0 when authorized, else a CrypKey AUTH_ error code. */
    public static native int getAuthorization2(int days);
}
