/*
 * Converts between text and UnitDouble arrays whose length must lie between the minimum and the
 * maximum. It observes the unit source, and on a change it marks itself changed for its own
 * observers.
 */
package melvotra.gui.format;

import java.text.ParseException;
import java.util.StringTokenizer;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * A list of UnitDoubles, e.g. "1 m, 2 m, 3 m" (';' between values when the
 * locale's decimal separator is ','). Values given without a unit are in the
 * source's unit; values are shown in it, and follow it when it changes.
 */
public class UDListFormat extends AFormat<UnitDouble[]> implements IObserver, IObservable {
    private final IUnitSrc d_unit;
    private final int d_minLen;
    private final int d_maxLen;
    private final ObservableProxy d_observableHelper;

    public UDListFormat(IUnitSrc unit, int minLen, int maxLen) {
        d_unit = unit;
        d_unit.addObserver(this /* weak */, true);
        d_minLen = minLen;
        d_maxLen = maxLen;
        d_observableHelper = new ObservableProxy(this);
    }

    @Override
    protected UnitDouble[] parse(String text) throws ParseException {
        // Splits on the list separator; StringTokenizer skips empty pieces, so "1 m,,2 m" gives
        // two values. The array is sized from that token count.
        StringTokenizer tok = new StringTokenizer(text, String.valueOf(getListSeparator()));
        UnitDouble[] vals = new UnitDouble[tok.countTokens()];
        int i = 0;
        while (tok.hasMoreTokens()) {
            // Bare numbers take the source's current unit.
            UnitDouble v = Global.parseUnitDouble(tok.nextToken().trim(), d_unit.getUnit());
            if (v == null) {
                throw new ParseException(FormatUtil.formatLengthMessage(d_minLen, d_maxLen), 0);
            }
            vals[i++] = v;
        }
        // Checked after all pieces are parsed; empty text gives zero values and fails whenever the
        // minimum is above zero.
        if (vals.length < d_minLen || vals.length > d_maxLen) {
            throw new ParseException(FormatUtil.formatLengthMessage(d_minLen, d_maxLen), 0);
        }
        return vals;
    }

    @Override
    protected String toString(UnitDouble[] vals) {
        Unit u = d_unit.getUnit();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < vals.length; i++) {
            if (i != 0) {
                // Writes separator plus space, for example "1, 2, 3", which parse reads back
                // because it trims each piece.
                sb.append(getListSeparator()).append(' ');
            }
            sb.append(Global.format(vals[i].getValue(u), u));
        }
        return sb.toString();
    }

    private static char getListSeparator() {
        // Uses ';' when ',' is the decimal separator, so that "1,5" is not split into two values.
        return FormatUtil.getDecimalSeparator() == ',' ? ';' : ',';
    }

    public void update(IObservable src, Object hint) {
        d_observableHelper.setChanged(true);
    }

    public void addObserver(IObserver obs, boolean weak) {
        d_observableHelper.addObserver(obs, weak);
    }

    public void deleteObserver(IObserver obs) {
        d_observableHelper.deleteObserver(obs);
    }
}
