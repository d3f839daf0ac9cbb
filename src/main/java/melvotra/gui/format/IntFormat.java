/*
 * Parses through LongFormat and turns down values outside the int range with the same message, so
 * "3000000000" fails here though it is a valid long.
 */
package melvotra.gui.format;

import java.text.ParseException;

/**
 * Formats and parses Integers in the default locale.
 */
public class IntFormat extends AFormat<Integer> {
    @Override
    protected Integer parse(String s) throws ParseException {
        long v = LongFormat.parseLong(s);
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
            throw new ParseException(LongFormat.notAnInteger(s), 0);
        }
        return (int) v;
    }

    @Override
    protected String toString(Integer i) {
        return LongFormat.format(i.longValue());
    }
}
