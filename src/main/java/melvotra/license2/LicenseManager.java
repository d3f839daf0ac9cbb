package melvotra.license2;

/**
 * A licensing system as seen by the licence dialogs.
 */
public interface LicenseManager {
    /** Let the user register; true if the program is now licensed. */
    boolean register();

    boolean isAuthorized();

    /** Why the program is not licensed. */
    String getError();

    /** Release the licensing system before the program ends. */
    void endLicenseManager();
}
