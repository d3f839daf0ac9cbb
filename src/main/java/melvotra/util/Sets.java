package melvotra.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Utilities for Sets
 */
public class Sets {

    // [FUNC] argument cannot be null
    public static final <T> HashSet<T> fromArrayHS(T... elements) {
        return fillSet(new HashSet<T>((int)(elements.length / 0.75) + 1), elements);
    }

    // [FUNC] argument cannot be null
    public static final <T> LinkedHashSet<T> fromArrayLHS(T... elements) {
        return fillSet(new LinkedHashSet<T>((int)(elements.length / 0.75) + 1), elements);
    }

    // [FUNC] argument cannot be null
    public static final <T> IdentityHashSet<T> fromArrayIHS(T... elements) {
        return fillSet(new IdentityHashSet<T>((int)(elements.length / 0.75) + 1), elements);
    }

    // [FUNC] arguments cannot be null
    public static final <SetType extends Set<ObjType>, ObjType> SetType fillSet(SetType set, ObjType... items) {
        for(ObjType obj : items)
            set.add(obj);
        return set;
    }

    // [FUNC] arguments cannot be null
    public static final <T> Set<T> appendHS(Set<? extends T> set, T... appendItems) {
        Set<T> newSet = new HashSet<T>(set);
        for(T t : appendItems)
            newSet.add(t);
        return newSet;
    }

    // [FUNC] arguments cannot be null
    public static final <T> Set<T> appendLHS(Set<? extends T> set, T... appendItems) {
        Set<T> newSet = new LinkedHashSet<T>(set);
        for(T t : appendItems)
            newSet.add(t);
        return newSet;
    }
}
