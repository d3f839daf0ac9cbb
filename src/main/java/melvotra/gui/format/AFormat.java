/*
 * Converts values to and from text, checking an ordered table of exact alias strings before the
 * subclass's parse and toString. The table starts with the empty string mapped to null, so blank
 * input parses to null and null formats as empty text.
 */
package melvotra.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.Map;

import melvotra.util.theUtil;

public abstract class AFormat<T> extends Format {
    protected abstract T parse(String s) throws ParseException;

    protected abstract String toString(T t);

    /**
     * Insertion order matters: format returns the earliest-added key whose value matches, so when
     * one value has two aliases the first one added wins, and re-aliasing an existing key keeps
     * its old position.
     */
    private final Map<String, T> d_aliases;
    {
        d_aliases = new LinkedHashMap<String, T>();
    }

    public AFormat() {
        d_aliases.put("", null);
    }

    public void alias(T value, String... aliases) {
        for (String s : aliases) {
            d_aliases.put(s, value);
        }
    }

    public void removeAlias(String s) {
        d_aliases.remove(s);
    }

    public T getAliasedValue(String s) {
        return d_aliases.get(s);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer sb, FieldPosition fp) {
        String out = null;
        for (Map.Entry<String, T> entry : d_aliases.entrySet()) {
            if (theUtil.equal(obj, entry.getValue())) {
                out = entry.getKey();
                break;
            }
        }
        if (null == out) {
            out = toString((T) obj);
        }
        sb.append(out);
        fp.setBeginIndex(0);
        fp.setEndIndex(out.length());
        return sb;
    }

    @Override
    public Object parseObject(String text) throws ParseException {
        String s = text.trim();
        if (d_aliases.containsKey(s)) {
            return d_aliases.get(s);
        }
        return parse(s);
    }

    @Override
    public Object parseObject(String text, ParsePosition pp) {
        try {
            String s = text.substring(pp.getIndex()).trim();
            if (d_aliases.containsKey(s)) {
                return d_aliases.get(s);
            }
            Object obj = parse(s);
            pp.setIndex(text.length());
            return obj;
        } catch (ParseException ex) {
            // On failure nothing is consumed and the error is reported at position 0, whatever
            // index parsing started from.
            pp.setErrorIndex(0);
            return null;
        }
    }
}
