package melvotra.license2;

/**
 * Text field for codes that are copied to or pasted from the clipboard.
 */
public class ClipboardTextArea extends melvotra.license.ClipboardTextArea {
    public ClipboardTextArea() {
        super();
    }
}
