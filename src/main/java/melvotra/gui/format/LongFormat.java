/*
 * Converts integer text through a new NumberFormat on each call, without digit grouping; the
 * static helpers also serve IntFormat.
 */
package melvotra.gui.format;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import melvotra.Intl;

/**
 * Formats and parses Longs in the default locale (no digit grouping).
 */
public class LongFormat extends AFormat<Long> {
    @Override
    protected Long parse(String s) throws ParseException {
        return parseLong(s);
    }

    @Override
    protected String toString(Long l) {
        return format(l);
    }

    static long parseLong(String s) throws ParseException {
        // A leading '+' is dropped because the integer format has no plus prefix; the error
        // message still shows the text as typed.
        String str = s.startsWith("+") ? s.substring(1) : s;
        ParsePosition pp = new ParsePosition(0);
        Number n = getFormat().parse(str, pp);
        // Rejects trailing characters ("12abc" stops at index 2) and results that come back as a
        // Double, such as values past the long range.
        if (n == null || pp.getIndex() != str.length() || !(n instanceof Long)) {
            throw new ParseException(notAnInteger(s), pp.getIndex());
        }
        return n.longValue();
    }

    static String format(long l) {
        return getFormat().format(l);
    }

    static String notAnInteger(String s) {
        return String.format(Intl.intl("Not an integer: %s"), s);
    }

    private static NumberFormat getFormat() {
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(false);
        nf.setParseIntegerOnly(true);
        return nf;
    }
}
