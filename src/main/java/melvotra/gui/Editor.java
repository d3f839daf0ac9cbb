package melvotra.gui;

/**
 * An editor adds its commands to the Application (Application.addEditor()).
 */
public interface Editor {
    Command[] getCommands();
}
