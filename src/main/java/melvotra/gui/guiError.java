package melvotra.gui;

/**
 * An error shown to the user by Application.error().
 */
public abstract class guiError {
    public abstract String getMessage();
}
