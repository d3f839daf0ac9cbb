package melvotra.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers for display in the default locale, so that
 * {@link Global#parseDouble(String)} reads them back. Used through the static
 * methods of {@link Global}.
 */
public class Formatter
{
  /**
   * Magnitudes below this (but not 0) are written in scientific notation.
   */
  private static final double SMALLEST_PLAIN = 1e-4;


  /**
   * A string of constant width for a given number of significant digits: sign,
   * digits and a signed two-digit exponent ("+1.23450E+03").
   */
  public String formatFixedWidth(double val, int numSigDigs)
  {
    return String.format(Locale.getDefault(), "%+." + Math.max(0, numSigDigs - 1) + "E", val);
  }


  /**
   * A plain decimal string with exactly the given number of digits after the
   * decimal point.
   */
  public String formatFloat(double val, int numDigs)
  {
    if (Double.isNaN(val) || Double.isInfinite(val)) return Double.toString(val);
    DecimalFormat df = newFormat();
    df.setMinimumFractionDigits(numDigs);
    df.setMaximumFractionDigits(numDigs);
    return df.format(val);
  }


  /**
   * A string in scientific notation with the given number of significant
   * digits ("1.50E3").
   */
  public String formatSci(double val, int numDigs)
  {
    if (Double.isNaN(val) || Double.isInfinite(val)) return Double.toString(val);
    StringBuilder pattern = new StringBuilder("0");
    if (numDigs > 1) {
      pattern.append('.');
      for (int i = 1; i < numDigs; i++) pattern.append('0');
    }
    pattern.append("E0");
    return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance()).format(val);
  }


  /**
   * The shortest string showing the value to the given number of significant
   * digits: plain decimals when the magnitude allows, scientific notation for
   * very large or very small values.
   */
  public String format(double val, int numSigDigs)
  {
    if (Double.isNaN(val) || Double.isInfinite(val)) return Double.toString(val);
    if (val == 0.0) return formatFloat(0.0, 0);
    int sig = Math.max(1, numSigDigs);
    double rounded = new BigDecimal(val).round(new MathContext(sig)).doubleValue();
    double mag = Math.abs(rounded);
    if (mag < SMALLEST_PLAIN || mag >= Math.pow(10, sig)) {
      String s = formatSci(rounded, sig);
      // drop the trailing zeros of the mantissa
      DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
      int e = s.indexOf(sym.getExponentSeparator());
      String mant = s.substring(0, e);
      if (mant.indexOf(sym.getDecimalSeparator()) >= 0) {
        mant = mant.replaceAll("0+$", "");
        if (mant.charAt(mant.length() - 1) == sym.getDecimalSeparator())
          mant = mant.substring(0, mant.length() - 1);
      }
      return mant + s.substring(e);
    }
    int intDigits = (int) Math.floor(Math.log10(mag)) + 1;
    DecimalFormat df = newFormat();
    df.setMinimumFractionDigits(0);
    df.setMaximumFractionDigits(Math.max(0, sig - intDigits));
    return df.format(rounded);
  }


  private static DecimalFormat newFormat()
  {
    DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance());
    df.setGroupingUsed(false);
    return df;
  }
}
