/*
 * Warning that also carries a file line number, reported through getWarningInfo under its own type
 * code.
 */
package melvotra.util;

import melvotra.Intl;

public class FileWarning extends Warning {
  public static final int WARNINGINFO_LINENUMBER = 1000;

  private int d_lineNumber;

  public FileWarning(int linenumber, String warning, String actionTaken) {
    super(warning, actionTaken);
    d_lineNumber = linenumber;
  }

  public int getLineNumber() {
    return d_lineNumber;
  }

  /**
   * Matches getWarningInfoDescriptions by index: 1000 goes with "Line Number", 0 with "Warning", 1
   * with "Action Taken".
   */
  public static int[] getWarningInfoTypes() {
    return new int[] { WARNINGINFO_LINENUMBER, 0
        , 1 };
  }

  public static String[] getWarningInfoDescriptions() {
    return new String[]
    {Intl.intl("Line Number"), Intl.intl("Warning"), Intl.intl("Action Taken")};
  }

  @Override
  public Comparable getWarningInfo(int type) {
    switch (type) {
      case WARNINGINFO_LINENUMBER:
        // Autoboxed to Integer to fit the Comparable return type.
        return d_lineNumber;
      default:
        return super.getWarningInfo(type);
    }
  }
}
