package melvotra.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The warnings of one kind a job made, with the kinds of information each
 * carries (the columns of a table of them), sortable and written out as text.
 */
public class WarningReport<T extends IWarning>
{
  private final Class<T> d_type;
  private final List<T> d_original;
  private final List<T> d_warnings;
  private final int[] d_infoTypes;
  private final String[] d_infoDescs;


  /**
   * @param infoTypes
   *          the information types of a warning, for
   *          {@link IWarning#getWarningInfo(int)}
   * @param infoDescs
   *          their descriptions, one for each type
   */
  public WarningReport(Class<T> type, Collection<? extends T> warnings, int[] infoTypes, String[] infoDescs)
  {
    d_type = type;
    d_original = new ArrayList<T>(warnings);
    d_warnings = new ArrayList<T>(warnings);
    d_infoTypes = infoTypes;
    d_infoDescs = infoDescs;
  }


  public Class<T> getType()
  {
    return d_type;
  }


  public Collection<T> getWarnings()
  {
    return Collections.unmodifiableList(d_warnings);
  }


  public int[] getInfoTypes()
  {
    return d_infoTypes;
  }


  public String[] getInfoDescriptions()
  {
    return d_infoDescs;
  }


  /**
   * @param type
   *          the information type to sort by
   * @param order
   *          0 the order the warnings came in, 1 ascending, 2 descending
   */
  @SuppressWarnings("unchecked")
  public void sortWarnings(final int type, int order)
  {
    d_warnings.clear();
    d_warnings.addAll(d_original);
    if (order == 0) return;
    Comparator<T> cmp = new Comparator<T>() {
      @Override
      public int compare(T a, T b)
      {
        Comparable ia = a.getWarningInfo(type);
        Comparable ib = b.getWarningInfo(type);
        if (ia == null || ib == null) return ia == null ? (ib == null ? 0 : -1) : 1;
        return ia.compareTo(ib);
      }
    };
    Collections.sort(d_warnings, order == 2 ? cmp.reversed() : cmp);
  }


  public void writeReport(String filename) throws IOException
  {
    try (Writer w = new FileWriter(filename)) {
      w.write(prepareReport());
    }
  }


  /**
   * @return the descriptions as a header line, then one line for each warning,
   *         the columns separated by tabs.
   */
  public String prepareReport()
  {
    String nl = System.lineSeparator();
    StringBuilder sb = new StringBuilder();
    sb.append(String.join("\t", d_infoDescs)).append(nl);
    for (T w : d_warnings) {
      for (int i = 0; i < d_infoTypes.length; i++) {
        if (i > 0) sb.append('\t');
        sb.append(w.getWarningInfo(d_infoTypes[i]));
      }
      sb.append(nl);
    }
    return sb.toString();
  }
}
