/*
 * Provides public static factory methods that build formatted input fields for Double, Integer and
 * UnitDouble values. Each method hands its arguments, unchanged and in the same order, to the
 * same-named-stem static method inherited from ValueFields and returns that result, so field
 * construction and validation live there. The class holds no state and needs no call order.
 */
package melvotra.gui;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitType;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * The unqualified doubleFld, intFld and udFld calls resolve to static methods of the superclass
 * ValueFields.
 */
public class guiFieldFactory extends ValueFields
{
	public static guiFormattedFld<Double> newDoubleFld(){
		return doubleFld();
	}

	public static guiFormattedFld<Double> newDoubleFld(Double init){
		return doubleFld(init);
	}

	public static guiFormattedFld<Double> newDoubleFld(Predicate<Double> validator){
		return doubleFld(validator);
	}

	public static guiFormattedFld<Double> newDoubleFld(Double init, Predicate<Double> validator){
		return doubleFld(init, validator);
	}
 
	public static guiFormattedFld<Integer> newIntFld(){
		return intFld();
	}

	public static guiFormattedFld<Integer> newIntFld(Integer init){
		return intFld(init);
	}

	public static guiFormattedFld<Integer> newIntFld(Predicate<Integer> validator){
		return intFld(validator);
	}

	public static guiFormattedFld<Integer> newIntFld(Integer init, Predicate<Integer> validator){
		return intFld(init, validator);
	}

	/**
	 * UnitDouble overloads accept combinations of an initial value, a unit, a unit type, a
	 * DoubleVR range and a validator.
	 */
	public static guiFormattedFld<UnitDouble> newUDFld(IUnitType initType){
		return udFld(initType);
	}

	public static guiFormattedFld<UnitDouble> newUDFld(double initVal, Unit initUnit){
		return udFld(initVal, initUnit);
	}

	public static guiFormattedFld<UnitDouble> newUDFld(UnitDouble initUD){
		return udFld(initUD);
	}

	public static guiFormattedFld<UnitDouble> newUDFld(UnitDouble initUD, IUnitType initType){
		return udFld(initUD, initType);
	}

	public static guiFormattedFld<UnitDouble> newUDFld(Unit initUnit, DoubleVR initRange){
		return udFld(initUnit, initRange);
	}

	public static guiFormattedFld<UnitDouble> newUDFld(IUnitType udType, Predicate<UnitDouble> validator){
		return udFld(udType, validator);
	}

	/**
	 * The argument order here (value, range, unit) differs from the two-argument unit-and-range
	 * overload and is passed through as is.
	 */
	public static guiFormattedFld<UnitDouble> newUDFld(double initVal, DoubleVR initRange, Unit initUnit){
		return udFld(initVal, initRange, initUnit);
	}

	public static guiFormattedFld<UnitDouble> newUDFld(UnitDouble initUD, Predicate<UnitDouble> validator){
		return udFld(initUD, validator);
	}

	public static guiFormattedFld<UnitDouble> newUDFld(UnitDouble initUD, Predicate<UnitDouble> validator, IUnitType initType){
		return udFld(initUD, validator, initType);
	}

}
