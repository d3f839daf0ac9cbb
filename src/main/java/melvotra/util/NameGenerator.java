package melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * <p>
 * A NameGenerator creates names that are distinct from one another to use for
 * some object identification.
 * <p>
 * NameGenerator both provides for names generated automatically from a base
 * name and a number (e.g. "var8", "var9", etc), names generated from previous
 * names (e.g. "var8" yields "var9", which yields "var10"), and names generated
 * to be distinct from a set of previously registered names.
 */
public class NameGenerator implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;

    /**
     * The base name from which to base names. Ex: "var" for
     * var1, var2, etc.
     */
    private final String d_originalBaseName;

    /**
     * If true, duplicate names may be assigned and all generated names are
     * valid.
     */
    private final boolean d_allowDuplicates;

    /**
     * The current base name. May be different from (original base name)_.
     */
    private String d_baseName;

    /**
     * The minimum number of numeric characters in a name, e.g. 2
     * for 00, 01, 02, etc.
     */
    private int d_minNumWidth;

    /**
     * The format used to convert numbers to strings.
     */
    private transient NumberFormat d_numFormat;

    /**
     * The index used for the next generated name in this sequence.
     */
    private int d_index;

    /**
     * The current unused name.
     */
    private String d_currName;

    /**
     * An index of names used at least once. This index is used in the case that
     * d_allowDuplicates is false.
     */
    private transient Map<String, Integer> d_usedNames;

    /**
     * Construct a NameGenerator from a base name that generates names of the
     * form baseName numeric(2..inf) and disallows duplicate names. Note that
     * the base name may be changed.
     * 
     * @param baseName
     *            The initial base name to use for name generation. Note that
     *            the base name may be changed.
     */
    public NameGenerator(String baseName) {
        // The minimum width of 2 makes the first name baseName + "01".
        this(baseName, 2, false);
    }

    /**
     * Construct a NameGenerator that can create names of the form baseName
     * numeric(minNumWidth..inf)
     * 
     * @param orig_baseName
     *            The base name to use for name generation.
     * @param minNumWidth
     *            The minimum number of digits in the name number.
     */
    public NameGenerator(String orig_baseName, int minNumWidth,
            boolean allowDuplicates) {
        d_allowDuplicates = allowDuplicates;

        d_originalBaseName = orig_baseName;
        d_minNumWidth = minNumWidth;
        d_usedNames = new HashMap<String, Integer>();

        d_baseName = d_originalBaseName;
        d_index = 1;
        d_currName = null;
        initNumberFormat();
    }

    //
    // Serialization.
    //

    private void readObject(ObjectInputStream stream) throws IOException,
            ClassNotFoundException {
        stream.defaultReadObject();

        // All registered names are cleared upon deserialization.
        d_usedNames = new HashMap<String, Integer>();

        // The format is not serialized and must be rebuilt before any name is generated. The base
        // name, index and cached current name come back as saved.
        initNumberFormat();
    }

    /**
     * Builds a pattern of three '#' followed by d_minNumWidth '0's. With a width of 2 the pattern
     * is "###00", so 1 formats as "01" and 123 as "123". It must run again whenever d_minNumWidth
     * changes.
     */
    private void initNumberFormat() {
        // Set the current format of the numbers.
        StringBuilder numFormat = new StringBuilder(3 + d_minNumWidth);
        for (int i = 0; i < 3; ++i)
            numFormat.append('#');
        for (int i = 0; i < d_minNumWidth; ++i)
            numFormat.append('0');
        d_numFormat = new DecimalFormat(numFormat.toString());
    }

    // //////////////////////////////////////
    // Cloning related
    //

    @Override
    public NameGenerator clone() {
        try {
            // super.clone copies fields shallowly. The used-name map is copied so registrations in
            // the clone and the original stay separate. The number format object is shared by
            // both.
            NameGenerator cloned = (NameGenerator) super.clone();
            cloned.d_usedNames = new HashMap<String, Integer>(d_usedNames);
            return cloned;
        } catch (CloneNotSupportedException e) {
            // Not reached, since this class implements Cloneable.
            assert false;
            return null;
        }
    }

    // //////////////////////////////////////
    // NameGenerator methods
    //

    /**
     * Reset this NameGenerator to its "initial" state. All registered names
     * are cleared.
     */
    public void reset() {
        d_usedNames.clear();
        d_baseName = d_originalBaseName;
        d_index = 1;
        d_currName = null;
    }

    /**
     * Set the base name to use when generating names.
     * 
     * @param newBaseName
     *            The new base name.
     */
    public void setBaseName(String newBaseName) {
        // Setting the same base name keeps the index and cached name. A different one restarts
        // numbering at 1, but registered names are kept and are still skipped.
        if (newBaseName.equals(d_baseName))
            return;

        // Change the base name.
        d_baseName = newBaseName;

        d_index = 1;
        d_currName = null;
    }

    /**
     * Get the base name of the generated names.
     * 
     * @return The base name of the generated names.
     */
    public String getBaseName() {
        return d_baseName;
    }

    /**
     * Returns true if and only if all names, used or not, are valid names.
     * Equivalent to asking whether this name generator allows duplicates.
     * 
     * @return true if all names, used or not, are valid names.
     */
    public boolean getAllowsDuplicates() {
        return d_allowDuplicates;
    }

    /**
     * Register a name as used.
     * 
     * @param name
     *            The name to register.
     */
    public void registerName(String name) {
        // With duplicates allowed nothing is tracked. The current name is computed before the new
        // name goes into d_usedNames. This lets registering exactly that name be detected below
        // and move the sequence on.
        if (d_allowDuplicates || name == null)
            return;

        // Make sure the name index has been computed.
        String currName = generateName();

        // Register the name.
        Integer i = d_usedNames.get(name);
        if (i == null)
            i = 0;
        // Registrations are counted, so a name registered n times stays in use until it is
        // unregistered n times.
        d_usedNames.put(name, i + 1);

        // If this was the next name in sequence, pick up a new name.
        if (name.equals(currName)) {
            d_currName = null;
            // This advances by one only; the next generateName call skips any further registered
            // names from here.
            d_index += 1;
        }
    }

    /**
     * Register a collection of names.
     * 
     * @param coll
     *            The collection of names to register.
     */
    public void registerNames(Collection<String> coll) {
        for (String str : coll)
            registerName(str);
    }

    /**
     * Unregister a name.
     * 
     * @param name
     *            The name to unregister.
     */
    public void unregisterName(String name) {
        if (d_allowDuplicates || name == null)
            return;

        Integer i = d_usedNames.get(name);

        // Unregistering a missing name does nothing. The last registration removes the key, so
        // isRegistered turns false. The index is not moved back, so a freed name below d_index is
        // not handed out again until reset or a new base name.
        if (i == null || i <= 1)
            d_usedNames.remove(name);
        else
            d_usedNames.put(name, i - 1);
    }

    /**
     * Update a name registered as old name to a new name.
     * 
     * @param oldName
     *            The name to update.
     * @param newName
     *            The new name.
     */
    public void updateRegisteredName(String oldName, String newName) {
        if (d_allowDuplicates)
            return;

        // When both names are equal the count ends where it started.
        unregisterName(oldName);
        registerName(newName);
    }

    /**
     * Get whether a particular name is registered.
     * 
     * @return If true, a name is already registered.
     */
    public boolean isRegistered(String name) {
        return d_allowDuplicates ? false : d_usedNames.containsKey(name);
    }

    //
    // Name generation
    //
    private Predicate<String> getFilter() {
        return getFilter(Filters.rejectAll(String.class),
                Filters.acceptAll(String.class));
    }

    private Predicate<String> getFilter(Predicate<String> orFilter,
            Predicate<String> andFilter) {
        // With duplicates allowed every name passes and both filters are ignored. Otherwise a name
        // passes if it is unused and accepted by andFilter, or if orFilter accepts it.
        return d_allowDuplicates ? Filters.acceptAll() : Filters.or(
                Filters.and(Filters.reject(d_usedNames.keySet()), andFilter),
                orFilter);
    }

    /**
     * Generate a name that is not in use.
     * 
     * @return The generated name.
     */
    public String generateName() {
        // The name is cached until it is registered, the base name changes or reset is called.
        // Repeated calls return the same name and do not register it.
        if (d_currName == null) {
            Pair<String, Integer> nameIdx = getNextName(d_baseName, d_numFormat,
                    d_index, getFilter());
            d_currName = nameIdx.v1;
        }
        return d_currName;
    }

    /**
     * Generates a list of names that are not in use.
     * 
     * @param number
     *            The number of names to generate.
     * @return A list of names.
     */
    public List<String> generateNames(int number) {
        return generateNames(number, Filters.rejectAll(String.class));
    }

    /**
     * Generates a list of names that are not in use, or which are accepted by
     * the provided filter.
     * 
     * @param number
     *            The number of names to generate.
     * @param notVals
     *            A filter of values to accept even if they are in use.
     * @return A list of names.
     */
    public List<String> generateNames(int number, Predicate<String> notVals) {
        return generateNames(number, notVals, Filters.acceptAll(String.class));
    }

    /**
     * Generates a list of names that are not in use and pass the second
     * filter, or which are accepted by the first filter.
     * 
     * @param number
     *            The number of names to generate.
     * @param notVals
     *            A filter of values to accept even if they are in use.
     * @param vals
     *            A filter unused values must also pass.
     * @return A list of names.
     */
    public List<String> generateNames(int number, Predicate<String> notVals,
            Predicate<String> vals) {
        // A negative number makes the ArrayList constructor throw; zero gives an empty list.
        List<String> names = new ArrayList<String>(number);
        Predicate<String> filter = getFilter(notVals, vals);
        Pair<String, Integer> nameIdx;
        // This works on a local index: nothing is registered and d_index does not move, so two
        // calls in a row return the same names. Names within one list differ because each search
        // starts past the previous result.
        int index = d_index;
        for (int n = 0; n < number; ++n) {
            // Create the next valid name, and update to the newer index.
            nameIdx = getNextName(d_baseName, d_numFormat, index, filter);
            names.add(nameIdx.v1);
            index = nameIdx.v2;
        }
        return names;
    }

    /**
     * Find the first name built from the base name and an index, starting at
     * the given index, that passes the filter.
     * 
     * @return The name found and the index following it.
     */
    private static Pair<String, Integer> getNextName(String baseName,
            NumberFormat format, final int idx, Predicate<String> filter) {
        String name;
        int index = idx;

        // Advance until the filter accepts a name.
        do {
            // Post-increment leaves index one past the accepted name. For example, with base
            // "var", width 2 and idx 1, if "var01" is in use it tests "var01", accepts "var02" and
            // returns ("var02", 3). It does not return until the filter accepts some name.
            name = baseName + format.format(index++);
        } while (!filter.test(name));

        return new Pair<String, Integer>(name, index);
    }

    /**
     * Return a valid name based on the given name: the name itself if it is
     * not in use, otherwise a name derived from it.
     * 
     * @param baseName
     *            The base name to derive the new name from.
     * @return The new name.
     */
    public String generateValidName(String baseName) {
        // Every branch of generateValidNames returns number elements, so index 0 exists.
        return generateValidNames(1, baseName, Filters.rejectAll(String.class))
                .get(0);
    }

    public List<String> generateValidNames(int number, String baseName,
            Predicate<String> filter) {
        return generateValidNames(number, baseName, filter,
                Filters.acceptAll(String.class));
    }

    /**
     * The requested name is returned as is when it passes and only one name is wanted; that result
     * is a fixed-size list. Otherwise its trailing digits are dropped and numbering restarts on
     * what is left. requestBase must not be null.
     */
    public List<String> generateValidNames(int number, String requestBase,
            Predicate<String> orFilter, Predicate<String> andFilter) {
        // Handle case where the base is empty.
        if (requestBase.isEmpty())
            return generateNames(number, orFilter, andFilter);

        // More complex case.
        String baseName = requestBase;

        // If duplicates are allowed, repeat the requested name unfiltered.
        if (d_allowDuplicates) {
            // The requested name itself, not its stripped form, is repeated number times.
            List<String> validNames = new ArrayList<String>(number);
            for (int n = 0; n < number; ++n)
                validNames.add(requestBase);
            return validNames;
        }

        // Else, figure out what name to start checking at.
        Predicate<String> filter = getFilter(orFilter, andFilter);

        // If the baseName is valid and number == 1, don't bother with anything
        // else.
        if (number == 1 && filter.test(baseName))
            return Arrays.asList(baseName);

        // Strip trailing digits from the requested name. A name made only of
        // digits is kept as it is.
        for (int baseNameLen = baseName.length() - 1; baseNameLen >= 0; --baseNameLen) {
            // "var12" becomes "var". A name made only of digits, such as "42", never breaks out
            // and stays "42", so names like "4201" follow.
            if (!Character.isDigit(baseName.charAt(baseNameLen))) {
                baseName = baseName.substring(0, baseNameLen + 1);
                break;
            }
        }
        // A stripped name equal to the current base continues the main sequence from d_index.
        if (baseName.equals(d_baseName))
            return generateNames(number, orFilter, andFilter);

        // Bases other than the current one always start at 1, since no index is kept for them. For
        // example, two names for a free "foo" at width 2 are "foo01" and "foo02", not "foo"
        // itself.
        int index = 1;
        List<String> validNames = new ArrayList<String>(number);

        // Generate the required number of names from the stripped base.
        for (int n = 0; n < number; ++n) {
            Pair<String, Integer> nameInd = getNextName(baseName, d_numFormat,
                    index, filter);
            index = nameInd.v2;
            validNames.add(nameInd.v1);
        }
        return validNames;
    }
}
