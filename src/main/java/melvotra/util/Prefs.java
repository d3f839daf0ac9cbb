/*
 * A static facade over the running application's preferences: each typed getter and the setter
 * fetch the preferences object from the application again on every call and forward to it, so the
 * application must exist first. SafeModeProp pairs a default with a safe-mode value and adds
 * itself to one shared static list.
 */
package melvotra.util;

import java.util.ArrayList;
import java.util.List;

import melvotra.gui.Application;

/**
 * Used to statically access current program preferences.
 */
public class Prefs {
    public static TeciProps instance() {
        return Application.getApp().getPrefs();
    }

    public static double getDouble(TeciProps.Prop<Double> prop) {
        return instance().getDouble(prop);
    }

    public static float getFloat(TeciProps.Prop<Float> prop) {
        return instance().getFloat(prop);
    }

    public static String getString(TeciProps.Prop<String> prop) {
        return instance().getString(prop);
    }

    public static int getInt(TeciProps.Prop<Integer> prop) {
        return instance().getInt(prop);
    }

    public static boolean getBoolean(TeciProps.Prop<Boolean> prop) {
        return instance().getBoolean(prop);
    }

    /**
     * The type parameter ties the value to the property's declared type at compile time.
     */
    public static <T> void set(TeciProps.Prop<T> prop, T value) {
        instance().set(prop, value);
    }

    public static final class SafeModeProp<T> extends TeciProps.Prop<T> {
        public final T safeVal;

        public SafeModeProp(String name, T defVal, T safeVal) {
            super(name, defVal);
            this.safeVal = safeVal;
            // Registration happens in the constructor, so every instance joins the list, including
            // a second one with the same name.
            s_safeModeProps.add(this);
        }
    }

    private static final List<SafeModeProp> s_safeModeProps = new ArrayList<SafeModeProp>();

    /**
     * Returns the live list rather than a copy, so callers see later registrations.
     */
    public static List<SafeModeProp> getSafeModeProps() {
        return s_safeModeProps;
    }
}
