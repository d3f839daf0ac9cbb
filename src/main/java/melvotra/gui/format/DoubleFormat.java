package melvotra.gui.format;

import java.text.ParseException;

import melvotra.util.Global;

/**
 * Formats and parses Doubles in the default locale.
 */
public class DoubleFormat extends AFormat<Double> {
    @Override
    protected Double parse(String s) throws ParseException {
        return Global.parseDouble(s);
    }

    @Override
    protected String toString(Double d) {
        return Global.format(d);
    }
}
