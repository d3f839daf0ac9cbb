package melvotra.util;

/**
 * A warning made while doing a job, shown in a table of warnings: each column
 * is one kind of information about it.
 */
public interface IWarning
{
  /**
   * @param type
   *          which information (see the warning class's info types).
   */
  Comparable getWarningInfo(int type);
}
