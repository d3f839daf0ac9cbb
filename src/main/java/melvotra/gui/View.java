package melvotra.gui;

/**
 * A view of the Application's document, shown in a guiFrame.
 */
public interface View {
}
