package melvotra.util;

/**
 * A warning and the action taken about it.
 */
public class Warning implements IWarning
{
  private final String d_warning;
  private final String d_actionTaken;


  public Warning(String warning, String actionTaken)
  {
    d_warning = warning;
    d_actionTaken = actionTaken;
  }


  /**
   * @param type
   *          0 for the warning, 1 for the action taken
   */
  @Override
  public Comparable getWarningInfo(int type)
  {
    switch (type) {
      case 0:
        return d_warning;
      case 1:
        return d_actionTaken;
      default:
        throw new IllegalArgumentException("Unknown warning info type " + type);
    }
  }
}
