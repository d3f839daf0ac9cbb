/*
 * A Swing formatted text field typed to T that turns text into a value through a wrapped
 * formatter, rejects empty or filtered-out values, and tracks whether the user changed anything.
 * Every formatter factory is wrapped in FormatterFactory, which pushes the commit-on-valid-edit
 * flag into each DefaultFormatter it hands out. Verifier parses the current text through the
 * installed formatter, and Formatter.stringToValue raises ParseException for disallowed nulls or
 * filter failures. validateData runs that check and optionally commits, while an "editValid"
 * listener swaps a red InvalidBorder around the existing border. The modified flag is raised by
 * value changes and document edits and cleared only through setModified.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.InternationalFormatter;

import melvotra.Intl;
import melvotra.util.Filters;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.theUtil;

/**
 * T is enforced only by unchecked casts, so the formatter must actually produce values of T.
 */
public class guiFormattedFld<T> extends JFormattedTextField implements Modifiable, Validateable {
  private static final String CUT = "cut-to-clipboard";
  private static final String COPY = "copy-to-clipboard";
  private static final String PASTE = "paste-from-clipboard";
  private static final String DELETE_SELECTION = "delete-selection";
  private static final String SELECT_ALL = "select-all";

  /**
   * Gates select-all on focus gain: a mouse press clears it so clicking into the field keeps the
   * clicked caret, and a permanent focus loss sets it again.
   */
  private boolean d_selectAll;

  /**
   * Raised by the value listener and the document listener, never lowered except through
   * setModified, which init calls after the initial value is set.
   */
  private boolean d_modified;

  private boolean d_selectAllOnFocusEnabled;
  /**
   * Non-null exactly while highlighting is on; getHightlightOnError reads that as the flag.
   */
  private PropertyChangeListener d_highlightOnErrorListener;
  /**
   * Keyed by the action-name constants above and filled together with the popup on first use, so
   * both are null until the first popup trigger.
   */
  private Map<Object, Action> d_rightClickMenuActions;
  private JPopupMenu d_rightClickMenu;

  public guiFormattedFld(Format format) {
    this(format, null);
  }

  public guiFormattedFld(Format format, T initialValue) {
    this(new Formatter<>(format), initialValue);
  }

  public guiFormattedFld(Formatter<T> formatter) {
    this(formatter, null);
  }

  public guiFormattedFld(Formatter<T> formatter, T initialValue) {
    this(new DefaultFormatterFactory(formatter), initialValue);
  }

  /**
   * Passing a FormatterFactory makes the overridden setFormatterFactory forward it unchanged, and
   * commit-on-valid-edit starts off.
   */
  public guiFormattedFld(AbstractFormatterFactory factory, T initialValue) {
    super(new FormatterFactory(factory, false));
    init(initialValue);
  }

  /**
   * Order matters: listeners are attached before setValue, so setValue marks the field modified,
   * and setModified(false) must come last to undo that.
   */
  private void init(T initialValue) {
    d_selectAll = true;
    d_selectAllOnFocusEnabled = true;
    d_highlightOnErrorListener = null;

    // Set our default size.
    Dimension d = getPreferredSize();
    // Keeps the look-and-feel's preferred height and fixes only the width at 90 pixels.
    d.width = 90; // TODO Is this the most appropriate place to set the default
                 // size?
    setPreferredSize(d);

    setHorizontalAlignment(LEFT);

    // Created with yield-on-error true, so by default invalid text does not hold focus in the
    // field.
    InputVerifier verifier = new Verifier<>(true);
    setInputVerifier(verifier);

    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // In case d_selectAll was set to true by focus gained,
        // we want to remember that we need to clear the selection.
        // Otherwise, mousing into an already focused text field
        // results in its becoming unselected.
        d_selectAll = false;

        // Both press and release are checked because platforms differ in which of the two reports
        // isPopupTrigger.
        maybeShowPopup(e);
      }

      public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
      }

      private void maybeShowPopup(MouseEvent e) {
        Component c = e.getComponent();
        if (c.isEnabled() && e.isPopupTrigger()) {
          JPopupMenu menu = getRightClickMenu();

          // Reset the location in case it was closed properly last time.
          menu.setLocation(e.getPoint());

          menu.show(c, e.getX(), e.getY());
        }
      }
    });

    addPropertyChangeListener("value", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // Only a change that theUtil.equal reports as different marks the field modified.
        if (!theUtil.equal(evt.getOldValue(), evt.getNewValue())) {
          d_modified = true;
        }
      }
    });

    // Typed text is a modification too, so that validateData(..., true) commits it.
    getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        d_modified = true;
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        d_modified = true;
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
      }
    });

    // Highlight if there are any errors through the inputverifier chain.
    setHighlightOnError(true);

    // Commit the edit when we lose focus.
    setFocusLostBehavior(COMMIT);

    setValue(initialValue);
    this.setModified(false);
  }

  /**
   * Returns null when the active formatter is not this class's Formatter, for example when a
   * supplied factory produced some other formatter.
   */
  public Format getFormat() {
    if (getFormatter() instanceof Formatter) {
      return ((Formatter) getFormatter()).getFormat();
    } else {
      return null;
    }
  }

  /**
   * Falls back to accept-all for foreign formatters, but a Formatter built without a filter
   * returns null here.
   */
  public Predicate<T> getFilter() {
    if (getFormatter() instanceof Formatter) {
      return ((Formatter) getFormatter()).getFilter();
    } else {
      return Filters.acceptAll();
    }
  }

  /**
   * Silently does nothing when the active formatter is not a Formatter; it changes only the
   * formatter currently installed.
   */
  public void setFilter(Predicate<T> filter) {
    if (getFormatter() instanceof Formatter) {
      ((Formatter) getFormatter()).setFilter(filter);
    }
  }

  /**
   * Foreign formatters are reported as allowing null.
   */
  public boolean getNullAllowed() {
    if (getFormatter() instanceof Formatter) {
      return ((Formatter) getFormatter()).d_nullAllowed;
    } else {
      return true;
    }
  }

  public void setNullAllowed(boolean nullAllowed) {
    if (getFormatter() instanceof Formatter) {
      ((Formatter) getFormatter()).setNullAllowed(nullAllowed);
    }
  }

  /**
   * Attaches or detaches one listener on "editValid" and then calls updateValidState so the border
   * matches the new setting at once; repeated calls with the same flag add no second listener.
   */
  public void setHighlightOnError(boolean highlight) {
    // TODO What is the default?

    if (highlight && d_highlightOnErrorListener == null) {
      // Turn highlighting on.
      d_highlightOnErrorListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
          updateValidState();
        }
      };
      this.addPropertyChangeListener("editValid", d_highlightOnErrorListener);
    } else if (!highlight && d_highlightOnErrorListener != null) {
      // Turn highlighting off.
      this.removePropertyChangeListener("editValid", d_highlightOnErrorListener);
      d_highlightOnErrorListener = null;
    }

    updateValidState();
  }

  public boolean getHightlightOnError() {
    return d_highlightOnErrorListener != null;
  }

  // TODO How to highlight the components if the containing panel is disabled?

  @Override
  protected void processFocusEvent(FocusEvent evt) {
    // Runs the superclass first so registered focus listeners and formatter commit logic happen
    // before the selection decision.
    super.processFocusEvent(evt);

    // Temporary events, such as focus moving to another window, are skipped so they neither reset
    // d_selectAll nor reselect text.
    if (evt.isTemporary()) {
      // Don't do anything with temporary focus events.
      return;
    }

    // There are some cases where we don't want to highlight the entire
    // text. As an example, we don't want to do this when the user uses
    // the right click menu.
    if (evt.getID() == FocusEvent.FOCUS_LOST) {
      // We've just lost focus, set d_selectAll again.
      d_selectAll = true;
    } else if (d_selectAllOnFocusEnabled && d_selectAll) {
      // We've just gained focus, select the text.
      selectAll();
    }
  }

  /**
   * The InvalidBorder type check keeps repeated calls from nesting several red borders, and
   * removal restores exactly the border that was wrapped.
   */
  protected void updateValidState() {
    if (getHightlightOnError() && !isEditValid()) {
      Border border = getBorder();
      // We only want to colour borders that are ours.
      if (!(border instanceof InvalidBorder)) {
        setBorder(new InvalidBorder(border));
      }
    } else {
      // We only want to stop colouring our own invalid borders.
      Border border = getBorder();
      if (border instanceof InvalidBorder) {
        setBorder(((InvalidBorder) border).getInsideBorder());
      }
    }
  }

  public void setSelectAllOnFocus(boolean selectAll) {
    d_selectAllOnFocusEnabled = selectAll;
  }

  public boolean getSelectAllOnFocus() {
    return d_selectAllOnFocusEnabled;
  }

  /**
   * The cast inside getInputVerifier holds because setInputVerifier only ever installs a Verifier.
   */
  public void setYieldFocusOnError(boolean yieldFocus) {
    getInputVerifier().setYieldFocusOnErrorEnabled(yieldFocus);
  }

  public boolean getYieldFocusOnError() {
    return getInputVerifier().isYieldFocusOnErrorEnabled();
  }

  /**
   * Guards against a null factory, unlike getCommitOnValidEdit, which dereferences it directly.
   */
  public void setCommitOnValidEdit(boolean commitOnValidEdit) {
    FormatterFactory factory = getFormatterFactory();

    if (factory != null) {
      factory.setCommitOnValidEdit(this, commitOnValidEdit);
    }
  }

  public boolean getCommitOnValidEdit() {
    return getFormatterFactory().d_commitOnValidEdit;
  }

  public void addValueChangeListener(PropertyChangeListener listener) {
    addPropertyChangeListener("value", listener);
  }

  public void removeValueChangeListener(PropertyChangeListener listener) {
    removePropertyChangeListener("value", listener);
  }

  public PropertyChangeListener[] getValueChangeListeners() {
    return getPropertyChangeListeners("value");
  }

  /**
   * Builds the menu once, but recomputes each action's enabled state on every call from the
   * current selection, text and editability.
   */
  private JPopupMenu getRightClickMenu() {
    if (d_rightClickMenu == null) {
      d_rightClickMenu = new JPopupMenu();
      d_rightClickMenuActions = new HashMap<>();

      Action cut = new DefaultEditorKit.CutAction();
      cut.putValue(Action.NAME, Intl.intl("Cut"));
      Action copy = new DefaultEditorKit.CopyAction();
      copy.putValue(Action.NAME, Intl.intl("Copy"));
      Action paste = new DefaultEditorKit.PasteAction();
      paste.putValue(Action.NAME, Intl.intl("Paste"));
      // Delete and Select All act on this field directly through replaceSelection and selectAll.
      AbstractAction delete = new AbstractAction(Intl.intl("Delete")) {
        public void actionPerformed(ActionEvent ev) {
          replaceSelection("");
        }
      };
      AbstractAction all = new AbstractAction(Intl.intl("Select All")) {
        public void actionPerformed(ActionEvent evt) {
          selectAll();
        }
      };

      d_rightClickMenuActions.put(CUT, cut);
      d_rightClickMenuActions.put(COPY, copy);
      d_rightClickMenuActions.put(PASTE, paste);
      d_rightClickMenuActions.put(DELETE_SELECTION, delete);
      d_rightClickMenuActions.put(SELECT_ALL, all);

      d_rightClickMenu.add(cut);
      d_rightClickMenu.add(copy);
      d_rightClickMenu.add(paste);
      d_rightClickMenu.add(delete);
      d_rightClickMenu.addSeparator();
      d_rightClickMenu.add(all);
    }

    String selected = getSelectedText();
    boolean canModify = isEnabled() && isEditable();

    // Reset control status.
    d_rightClickMenuActions.get(CUT).setEnabled(selected != null && canModify);
    d_rightClickMenuActions.get(COPY).setEnabled(selected != null);
    d_rightClickMenuActions.get(PASTE).setEnabled(canModify);
    d_rightClickMenuActions.get(DELETE_SELECTION).setEnabled(selected != null && canModify);
    // Select All is enabled only if there is text not yet fully selected: with text "abc" and "ab"
    // selected it is enabled, with "abc" selected or empty text it is disabled.
    d_rightClickMenuActions.get(SELECT_ALL).setEnabled(!getText().isEmpty() && (selected == null || selected.length() < getText().length()));

    return d_rightClickMenu;
  }

  @Override
  public T getValue() {
    return (T) super.getValue();
  }

  // TODO Should setValue reset modified?

  @Override
  public boolean isModified() {
    return d_modified;
  }

  @Override
  public void setModified(boolean modified) {
    d_modified = modified;
  }

  @Override
  public boolean validateData(boolean showError, boolean commit) {
    try {
      getInputVerifier().check(this);
      if (commit && isModified()) {
        commitEdit();
      }
      return true;
    } catch (ParseException ex) {
      if (showError) {
        showMessageBox(ex.getLocalizedMessage(), true);
      }

      // Focus is pulled back only when committing, so a plain check with showError leaves focus
      // where it is.
      if (commit) {
        requestFocusHack();
      }

      return false;
    }
  }

  protected void showMessageBox(String message) {
    showMessageBox(message, false);
  }

  // Optionally detaches the focus listeners while the dialog is shown so that
  // the focus change caused by the dialog does not trigger them.
  protected void showMessageBox(String message, boolean replaceFocusListeners) {
    // With replaceFocusListeners, focus-lost behavior becomes PERSIST and all focus listeners are
    // removed, so focus moving to the dialog neither commits nor reverts the text; both are
    // restored after the modal dialog returns.
    int behavior = getFocusLostBehavior();
    FocusListener[] fl = null;

    if (replaceFocusListeners) {
      // Remember current focus listeners.
      setFocusLostBehavior(PERSIST);
      fl = getFocusListeners();
      for (FocusListener l : fl) {
        removeFocusListener(l);
      }
    }

    JOptionPane.showMessageDialog(SwingUtilities.getAncestorOfClass(Window.class, this), message, Intl.intl("Invalid Entry"),
        JOptionPane.WARNING_MESSAGE);

    if (replaceFocusListeners) {
      // Reset listeners
      for (FocusListener l : fl) {
        addFocusListener(l);
      }
      setFocusLostBehavior(behavior);
    }
  }

  /**
   * Deferred with invokeLater so the request runs after the event currently being processed,
   * including any focus change it started.
   */
  protected void requestFocusHack() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        requestFocus();
      }
    });
  }

  @Override
  public final void setInputVerifier(InputVerifier verifier) {
    if (!(verifier instanceof Verifier)) {
      return;
    }
    setInputVerifier((Verifier) verifier);
  }

  public void setInputVerifier(Verifier<T> verifier) {
    super.setInputVerifier(verifier);
  }

  @Override
  public Verifier<T> getInputVerifier() {
    return (Verifier<T>) super.getInputVerifier();
  }

  @Override
  public AbstractFormatter getFormatter() {
    return super.getFormatter();
  }

  @Override
  public void setFormatterFactory(AbstractFormatterFactory factory) {
    if (!(factory instanceof FormatterFactory)) {
      FormatterFactory f = getFormatterFactory();
      boolean commitOnValidEdit = f != null ? f.d_commitOnValidEdit : false;
      factory = new FormatterFactory(factory, commitOnValidEdit);
    }
    super.setFormatterFactory(factory);
  }

  @Override
  public FormatterFactory getFormatterFactory() {
    return (FormatterFactory) super.getFormatterFactory();
  }

  /**
   * Validates by parsing the field's text with its current formatter, and decides separately
   * whether invalid text may lose focus.
   */
  public static class Verifier<T> extends InputVerifier {
    private boolean d_yieldFocusOnError;

    /**
     * Constructs a Verifier object with the specified yieldFocusOnError
     * behavior.
     *
     * @param yieldFocusOnError
     *        Control over whether or not the field will maintain focus after an
     *        error has occurred.
     */
    public Verifier(boolean yieldFocusOnError) {
      d_yieldFocusOnError = yieldFocusOnError;
    }

    public boolean isYieldFocusOnErrorEnabled() {
      return d_yieldFocusOnError;
    }

    public void setYieldFocusOnErrorEnabled(boolean yieldFocusOnError) {
      d_yieldFocusOnError = yieldFocusOnError;
    }

    @Override
    public boolean verify(JComponent input) {
      // Any ParseException from check means invalid; nothing else is caught.
      try {
        check(input);
        return true;
      } catch (ParseException pe) {
        return false;
      }
    }

    @Override
    public boolean shouldYieldFocus(JComponent input) {
      // When yielding is disabled, the base InputVerifier decides, which refuses to yield while
      // verify fails.
      return isYieldFocusOnErrorEnabled() || super.shouldYieldFocus(input);
    }

    /**
     * The parsed value is discarded, since only a thrown ParseException matters; a field without a
     * formatter always passes.
     */
    public void check(JComponent input) throws ParseException {
      assert (input instanceof guiFormattedFld);

      guiFormattedFld<?> sysInput = (guiFormattedFld<?>) input;

      AbstractFormatter formatter = sysInput.getFormatter();

      // Try to parse it
      if (formatter != null) {
        formatter.stringToValue(sysInput.getText());
      }
    }
  }

  public static class Formatter<T> extends InternationalFormatter implements IObserver {
    private Predicate<T> d_filter;
    private boolean d_nullAllowed;

    public Formatter(Format format) {
      this(format, (Predicate<T>) null, false);
    }

    public Formatter(Format format, Predicate<T> filter) {
      this(format, filter, false);
    }

    public Formatter(Format format, boolean nullAllowed) {
      this(format, (Predicate<T>) null, nullAllowed);
    }

    public Formatter(Format format, Predicate<T> filter, boolean nullAllowed) {
      super(format);

      // Registering as observer makes later changes to an observable format reformat the field
      // through update.
      if (format instanceof IObservable) {
        ((IObservable) format).addObserver(this, true);
      }

      d_filter = filter;
      d_nullAllowed = nullAllowed;
    }

    @Override
    public void install(JFormattedTextField ftf) {
      // Field, document length and caret are captured before super.install, which rewrites the
      // text and moves the caret.
      JFormattedTextField oldField = getFormattedTextField();
      int oldLen = ftf.getDocument().getLength();
      int cursorPos = ftf.getCaretPosition();

      super.install(ftf);

      // Example: caret at 3 in "12.50", reinstalled on the same field with the length still 5, so
      // the caret returns to 3; if the length changed it stays where install put it.
      if (oldField == ftf && oldLen == ftf.getDocument().getLength()) {
        // Reinstalling on the same field with unchanged text keeps the caret in place.
        ftf.setCaretPosition(cursorPos);
      }
    }

    @Override
    public void update(IObservable obj, Object arg) {
      JFormattedTextField ftf = getFormattedTextField();

      // A focused field is left alone so a reformat does not overwrite text the user is still
      // editing.
      if (ftf != null && !ftf.isFocusOwner()) {
        // By calling uninstall the formatter remembers the value.
        uninstall();
        // By calling reinstall the text box is reformatted.
        install(ftf);
      }
    }

    @Override
    public Object stringToValue(String string) throws ParseException {
      // Null is checked first; when null is allowed it still reaches the filter, so the filter
      // receives null.
      Object value = super.stringToValue(string);

      if (value == null && !isNullAllowed()) {
        throw new ParseException(Intl.intl("Empty values are not allowed."), 0);
      } else if (d_filter == null || d_filter.test((T) value)) {
        return value;
      } else {
        // The rejection message is the filter's own toString text.
        throw new ParseException(d_filter.toString(), 0);
      }
    }

    public Predicate<T> getFilter() {
      return d_filter;
    }

    public void setFilter(Predicate<T> filter) {
      d_filter = filter;
    }

    public boolean isNullAllowed() {
      return d_nullAllowed;
    }

    public void setNullAllowed(boolean nullAllowed) {
      d_nullAllowed = nullAllowed;
    }
  }

  /**
   * Decorates another factory, applying its commit-on-valid-edit flag to whatever formatter the
   * base factory returns.
   */
  public static class FormatterFactory extends AbstractFormatterFactory {
    private boolean d_commitOnValidEdit;

    private AbstractFormatterFactory d_baseFactory;

    /**
     * Constructs a FormatterFactory object with the specified committing
     * behavior and base factory.
     *
     * @param baseFactory
     *        The base factory this factory will reference.
     * @param commitOnValidEdit
     *        Whether or not this factory commits the state of the document on
     *        valid edits.
     */
    public FormatterFactory(AbstractFormatterFactory baseFactory, boolean commitOnValidEdit) {
      d_baseFactory = baseFactory;
      d_commitOnValidEdit = commitOnValidEdit;
    }

    @Override
    public AbstractFormatter getFormatter(JFormattedTextField field) {
      // The flag is reapplied on every lookup, so formatters created after a setting change also
      // receive it.
      AbstractFormatter formatter = d_baseFactory.getFormatter(field);
      updateFormatter(formatter);
      return formatter;
    }

    public void setCommitOnValidEdit(JFormattedTextField field, boolean commitOnValidEdit) {
      // Stores the flag and immediately pushes it into the field's installed formatter, since that
      // formatter is not fetched again until the factory is asked.
      d_commitOnValidEdit = commitOnValidEdit;

      // We want to update the commitsOnValidEdit property on the fly.
      updateFormatter(field.getFormatter());
    }

    public void updateFormatter(AbstractFormatter formatter) {
      // Only DefaultFormatter subclasses have the setting; other formatters pass through
      // unchanged.
      if (formatter instanceof DefaultFormatter) {
        ((DefaultFormatter) formatter).setCommitsOnValidEdit(d_commitOnValidEdit);
      }
    }
  }

  // TODO Make this a utility class
  protected static class InvalidBorder extends CompoundBorder {
    public InvalidBorder(Border border) {
      // Red line outside, the replaced border inside, so getInsideBorder later yields the original
      // border to restore.
      super(BorderFactory.createLineBorder(Color.RED), border);
    }
  }
}
