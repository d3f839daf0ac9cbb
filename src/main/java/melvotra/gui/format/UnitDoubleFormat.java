/*
 * Formats and parses values with units against the unit currently supplied by a unit source, and
 * relays changes of that source by marking itself changed for its own observers.
 */
package melvotra.gui.format;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

public class UnitDoubleFormat extends AFormat<UnitDouble> implements IObserver, IObservable {
    private final IUnitSrc d_unit;
    private final boolean d_formatWithUnit;
    private final ObservableProxy d_observableHelper;

    public UnitDoubleFormat(IUnitSrc unit) {
        this(unit, true);
    }

    public UnitDoubleFormat(IUnitSrc unit, boolean formatWithUnit) {
        d_unit = unit;
        // Registers as an observer of the source with the weak flag set, so update runs on the
        // source's notifications.
        d_unit.addObserver(this /* weak */, true);
        d_formatWithUnit = formatWithUnit;
        d_observableHelper = new ObservableProxy(this);
    }

    @Override
    protected UnitDouble parse(String text) throws ParseException {
        return Global.parseUnitDouble(text, d_unit.getUnit());
    }

    @Override
    protected String toString(UnitDouble val) {
        // With formatWithUnit set, the value is converted to the source's current unit before
        // formatting; otherwise it is shown in its own unit.
        Unit u = d_formatWithUnit && d_unit != null ? d_unit.getUnit() : val.getUnit();
        return Global.format(val.getValue(u), u);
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

    public IUnitSrc getUnitType() {
        return d_unit;
    }

    public boolean getFormatWithUnit() {
        return d_formatWithUnit;
    }
}
