/*
 * Extends Properties with typed reads: values are stored as text and parsed on each read by a
 * parser looked up by the requested class in a shared static table. Reads by plain key take the
 * type and default from the caller. Reads by Prop take both from the Prop, whose type is inferred
 * from its default unless given explicitly. Writes store each value's toString.
 */
package melvotra.util;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import melvotra.units.UnitDouble;

public class TeciProps extends Properties implements IPropertySet {

    /**
     * Keyed by the boxed class; a class with no entry makes every typed read of it return the
     * default.
     */
    private static final Map<Class, IParser> s_parsers;
    
    private interface IParser<T> {
        T parse(String text) throws ParseException;
    }
    
    static {
        s_parsers = new HashMap<>();
        s_parsers.put(Boolean.class, new IParser<Boolean>() {
            @Override
            public Boolean parse(String text) throws ParseException {
                return Boolean.valueOf(text);
            }
        });
        s_parsers.put(Integer.class, new IParser<Integer>() {
            @Override
            public Integer parse(String text) throws ParseException {
                return Integer.parseInt(text);
            }
        });
        s_parsers.put(Long.class, new IParser<Long>() {
            @Override
            public Long parse(String text) throws ParseException {
                return Long.parseLong(text);
            }
        });
        s_parsers.put(Float.class, new IParser<Float>() {
            @Override
            public Float parse(String text) throws ParseException {
                return Float.parseFloat(text);
            }
        });
        s_parsers.put(Double.class, new IParser<Double>() {
            @Override
            public Double parse(String text) throws ParseException {
                return Double.parseDouble(text);
            }
        });
        s_parsers.put(String.class, new IParser<String>() {
            @Override
            public String parse(String text) throws ParseException {
                return text;
            }
        });
        s_parsers.put(UnitDouble.class, new IParser<UnitDouble>() {
            @Override
            public UnitDouble parse(String text) throws ParseException {
                // Always parsed with Locale.US, whatever locale the program runs in.
                return Global.parseUnitDouble(text, null, Locale.US);
            }
        });
    }

    public TeciProps() {
    }

    public TeciProps(Properties from) {
        super(from);
    }

    /**
     * Returns defaultValue when the key is absent, the type has no parser, or parsing throws; for
     * example getInt("w", 10) gives 42 for stored "42" but 10 for "abc", after printing the
     * NumberFormatException trace.
     */
    protected <T> T get(String key, T defaultValue, Class<T> type) {
        String text = getProperty(key);
        if (text == null) {
            return defaultValue;
        }
        IParser parser = s_parsers.get(type);
        if (parser == null) {
            return defaultValue;
        }
        try {
            // The unchecked cast holds because the parser was looked up under the same class as T.
            return (T) parser.parse(text);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
            return defaultValue;
        }
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> property) {
        // Only TeciProps.Prop carries the class needed to choose a parser, so other Prop
        // implementations are not supported here.
        assert property instanceof TeciProps.Prop;
        return (T) get((TeciProps.Prop)property);
    }
    public <T> T get(TeciProps.Prop<T> property) {
        return get((String) property.key, property.defVal, property.type);
    }

    /**
     * The primitive getters box the default, read through get, and unbox the result.
     */
    public boolean getBoolean(String key, boolean default_) {
        return get(key, default_, Boolean.class);
    }
    public boolean getBoolean(TeciProps.Prop<Boolean> property) {
        return get(property);
    }

    public int getInt(String key, int default_) {
        return get(key, default_, Integer.class);
    }
    public int getInt(TeciProps.Prop<Integer> property) {
        return get(property);
    }

    public long getLong(String key, long default_) {
        return get(key, default_, Long.class);
    }
    public long getLong(TeciProps.Prop<Long> property) {
        return get(property);
    }

    public float getFloat(String key, float default_) {
        return get(key, default_, Float.class);
    }
    public float getFloat(TeciProps.Prop<Float> property) {
        return get(property);
    }

    public double getDouble(String key, double default_) {
        return get(key, default_, Double.class);
    }
    public double getDouble(TeciProps.Prop<Double> property) {
        return get(property);
    }

    public String getString(String key, String default_) {
        return get(key, default_, String.class);
    }
    public String getString(TeciProps.Prop<String> property) {
        return get(property);
    }

    public UnitDouble getUnitDouble(TeciProps.Prop<UnitDouble> property) {
        return get(property);
    }
    public UnitDouble getUnitDouble(String key, UnitDouble default_) {
        return get(key, default_, UnitDouble.class);
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> property, T value) {
        set(property.key.toString(), value);
    }
    /**
     * Values are stored via toString, so reading them back depends on the matching parser
     * accepting that text.
     */
    public void set(String key, Object value) {
        setProperty(key, value == null ? null : value.toString());
    }

    public static class Prop<T> extends IPropertySet.Prop<T> {
        public final Class<T> type;

        public Prop(String key, T default_) {
            super(key, default_);
            // A non-null default is required because its runtime class is what selects the parser.
            assert default_ != null;
            this.type = getType(default_);
        }

        /**
         * For properties without a sensible default: defVal is null, so reading a missing key
         * returns null.
         */
        public Prop(String key, Class<T> type) {
            super(key, null);
            this.type = type;
        }

        /**
         * Returns the registered class the default is an instance of, e.g. Integer for 5; the
         * map's iteration order is unspecified, so this relies on the default matching just one
         * key.
         */
        private static <T> Class<T> getType(T defVal) {
            for(Class c : s_parsers.keySet()) {
                if(c.isInstance(defVal))
                    return c;
            }
            assert(false);
            return null;
        }
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> property) {
        remove(property.key);
    }
}
