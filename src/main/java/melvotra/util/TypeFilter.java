/*
 * Predicate that accepts a value when it is an instance of any of the given classes, with equality
 * and hashing that ignore the order in which the classes were listed.
 */
package melvotra.util;

import java.util.Collection;

/**
 * Filters elements by their types.
 */
public class TypeFilter<T> extends APredicate<T> {

    private final Class<? extends T>[] d_types;

    public TypeFilter(Class<? extends T>... types) {
        d_types = types;
    }

    public TypeFilter(Collection<Class<? extends T>> types) {
        d_types = types.toArray(new Class[types.size()]);
    }

    @Override
    public boolean test(T t) {
        // A null value is an instance of no class, so it is rejected.
        for(Class<? extends T> type : d_types) {
            if(type.isInstance(t))
                return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TypeFilter && compareAsSets(((TypeFilter<T>)obj).d_types, d_types);
    }

    @Override
    public int hashCode() {
        // Summing makes the hash independent of order, so TypeFilter(A, B) and TypeFilter(B, A)
        // hash alike, as equals requires.
        int hc = 0;
        for(Class<? extends T> type : d_types)
            hc += type.hashCode();
        return 0x235234fe ^ hc;
    }
    
    /**
     * Requires equal lengths plus every entry of c1 appearing somewhere in c2.
     */
    private static <T> boolean compareAsSets(Class<? extends T>[] c1, Class<? extends T>[] c2) {
        if(c1.length != c2.length)
            return false;
        for (int n = 0; n < c1.length; n++) {
            boolean found = false;
            Class<? extends T> type = c1[n];
            for (int m = 0; m < c2.length; m++) {
                if (type.equals(c2[m])) {
                    found = true;
                    break;
                }
            }
            if(!found)
                return false;
        }
        return true;
    }
}
