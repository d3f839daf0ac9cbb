/*
 * Parses and formats arrays of doubles written as a delimited list, optionally rejecting lists
 * whose length falls outside fixed bounds.
 */
package melvotra.gui.format;

import java.text.ParseException;
import java.util.StringTokenizer;

import melvotra.util.Global;

public class DoubleListFormat extends AFormat<double[]> {
    private final int d_minLen;
    private final int d_maxLen;

    public DoubleListFormat() {
        this(0, Integer.MAX_VALUE);
    }

    public DoubleListFormat(int minLen, int maxLen) {
        d_minLen = minLen;
        d_maxLen = maxLen;
    }

    @Override
    protected double[] parse(String text) throws ParseException {
        char sep = getCoordSeparator();
        // Spaces also split tokens and empty tokens are dropped, so with '.' as the decimal
        // separator the text "1, 2,,3" gives the three tokens 1, 2 and 3.
        StringTokenizer tok = new StringTokenizer(text, sep + " ");
        double[] vals = new double[tok.countTokens()];
        int i = 0;
        while (tok.hasMoreTokens()) {
            String s = tok.nextToken().trim();
            vals[i++] = Global.parseDouble(s);
        }
        // The length is checked only after every token has parsed; the default constructor's
        // bounds of 0 to Integer.MAX_VALUE accept any count.
        if (vals.length < d_minLen || vals.length > d_maxLen) {
            String msg = FormatUtil.formatLengthMessage(d_minLen, d_maxLen);
            throw new ParseException(msg, 0);
        }
        return vals;
    }

    @Override
    protected String toString(double[] val) {
        char sep = getCoordSeparator();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < val.length; i++) {
            if (i != 0) {
                sb.append(sep + " ");
            }
            sb.append(Global.format(val[i]));
        }
        return sb.toString();
    }

    private static char getCoordSeparator() {
        // Keeps the list separator from clashing with a comma decimal separator: lists use ';' in
        // that case, otherwise ','.
        return FormatUtil.getDecimalSeparator() == ',' ? ';' : ',';
    }

}
