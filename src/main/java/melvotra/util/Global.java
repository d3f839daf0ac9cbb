package melvotra.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.units.UnitDouble;

public class Global
{
  public static String s_engLenFormat = "ft;in;";
  public static final int NUM_DISPLAY_SIG_DIGS = 6;

  /**
   * The number formatter. <b>Do not obtain this unique instance! Use the static
   * methods in this class!</b>
   */
  public static final Formatter FORMATTER = new Formatter();

  private static Map<Unit, String> s_unitDisplays = new HashMap<>();

  static
  {
    s_unitDisplays.put(NonSI.FOOT, "'");
    s_unitDisplays.put(NonSI.INCH, "\"");
  }

  /**
   * Generate a fixed-width string.
   *
   * @see Formatter#formatFixedWidth(double, int)
   */
  public static String formatFixedWidth(double val, int numSigDigs)
  {
    return FORMATTER.formatFixedWidth(val, numSigDigs);
  }

  /**
   * Generate a floating point string.
   *
   * @see Formatter#formatFloat(double, int)
   */
  public static String formatFloat(double val, int numDigs)
  {
    return FORMATTER.formatFloat(val, numDigs);
  }

  public static String formatSci(double val, int numDigs)
  {
    return FORMATTER.formatSci(val, numDigs);
  }

  /**
   * Generate a variable-length string with {@link #NUM_DISPLAY_SIG_DIGS}
   * significant figures.
   *
   * @see #format(double, int)
   * @see Formatter#format(double, int)
   */
  public static String format(double val)
  {
    return format(val, NUM_DISPLAY_SIG_DIGS);
  }

  /**
   * Generate a variable-length string formatted to show the given number of
   * significant figures.
   *
   * @see #formatFloat(double, int)
   * @see Formatter#format(double, int)
   */
  public static String format(double val, int numDigs)
  {
    return FORMATTER.format(val, numDigs);
  }

  public static String formatGraph(double val)
  {
    DecimalFormat df = new DecimalFormat();
    if(Math.abs(val) == 0)
    {
      df.applyPattern("##0.0");
    }
    else if(Math.abs(val) < 9999 && Math.abs(val) >= 100)
    {
      df.applyPattern("###0.0");
    }
    else if(Math.abs(val) < 100 && Math.abs(val) >= 1)
    {
      df.applyPattern("#0.00");
    }
    else if(Math.abs(val) < 1 && Math.abs(val) > 0.099)
    {
      df.applyPattern("#.000");
    }
    else
    {
      df.applyPattern("0.0##E00");
    }

    return df.format(val);
  }

  /**
   * Parse a double from the default locale.
   *
   * @throws ParseException
   */
  public static double parseDouble(String val) throws ParseException
  {
    return parseDouble(val, Locale.getDefault());
  }

  /**
   * Parse a double from the supplied locale.
   *
   * @throws ParseException
   */
  public static double parseDouble(String str, Locale locale) throws ParseException
  {
    NumberFormat nf = NumberFormat.getInstance(locale);
    ParsePosition p = new ParsePosition(0);

    String useStr = str.toUpperCase();

    // note that this leading plus doesn't actually do anything
    if(useStr.startsWith("+") && useStr.length() > 1)
    {
      useStr = useStr.substring(1);
    }

    // this may have been generated from Double.toString(), so correct
    // the exponent delimeter accordingly
    int Eplus = useStr.indexOf("E+");
    if(Eplus > 0 && useStr.length() > Eplus + 1)
    {
      useStr = useStr.substring(0, Eplus) + "E" + useStr.substring(Eplus + 2
          , useStr.length());
    }

    Number ret = nf.parse(useStr.toUpperCase(), p);
    if(ret == null || p.getIndex() != useStr.length())
    {
      String errmsg = String.format(Intl.intl("Unparseable number: %s"), str);
      throw new ParseException(errmsg, p.getIndex());
    }
    return ret.doubleValue();
  }

  /**
   * Parse a UnitDouble from the default locale.
   *
   * @throws ParseException
   */
  public static UnitDouble parseUnitDouble(String str) throws ParseException
  {
    return parseUnitDouble(str, null);
  }

  /**
   * Parse a UnitDouble from the default locale. If the supplied unit is
   * <code>null</code> then unit will be assumed to be unscaled.
   *
   * @throws ParseException
   */
  public static UnitDouble parseUnitDouble(String str, Unit<?> defUnit) throws ParseException
  {
    return parseUnitDouble(str, defUnit, Locale.getDefault());
  }

  /**
   * Parse a UnitDouble from the supplied locale. If the supplied unit is
   * <code>null</code> then unit will be assumed to be unscaled.
   *
   * @throws ParseException
   */
  public static UnitDouble parseUnitDouble(String str, Unit<?> defUnit
      , Locale locale) throws ParseException
  {
    StringTokenizer tk = new StringTokenizer(str, " ");
    int numToks = tk.countTokens();
    if(numToks == 0)
    {
      return null;
    }
    else if(numToks == 1)
    {
      Unit<?> u = defUnit != null ? defUnit : Unit.ONE;
      return new UnitDouble(parseDouble(tk.nextToken(), locale), u);
    }
    else
    {
      double val = parseDouble(tk.nextToken(), locale);

      // no I18n -- use Unit default language representation
      String unitStr = tk.nextToken();
      try
      {
        Unit<?> u = Unit.valueOf(unitStr);
        if(defUnit != null && !UnitDouble.areCompatible(u, defUnit))
        {
          String msg = String.format(Intl.intl(
              "Invalid unit: \"%1$s\" is incompatible with \"%2$s\".")
              , unitStr, defUnit.toString());
          throw new ParseException(msg, 0);
        }
        return new UnitDouble(val, u);
      }
      catch(ParseException ex)
      {
        throw ex;
      }
      catch(Throwable ex)
      {
        String errmsg = String.format(Intl.intl("Unrecognized unit: %s"), unitStr);
        throw new ParseException(errmsg, 0);
      }
    }
  }

  /**
   * Create a string representation of the supplied {@link UnitDouble}.<br>
   * <br>
   * This is a simple wrapper around {@link #format(double, Unit)}.
   *
   * @see #format(double, Unit)
   */
  public static String format(UnitDouble val)
  {
    return format(val.getValueNoUnit(), val.getUnit());
  }

  /**
   * Create a string representation of the supplied number and unit. If
   * <code>unit==null</code> then the magnitude will be formatted without a
   * unit label.
   *
   * @see #format(double)
   */
  public static String format(double val, Unit<?> unit)
  {
    String ret = format(val);
    String unitsLabel = unit != null ? unit.toString() : "";

    if(unitsLabel.isEmpty())
    {
      return ret;
    }
    StringBuilder sbd = new StringBuilder(ret);
    sbd.append(' ');

    sbd.append(unitsLabel);
    return sbd.toString();
  }
}
