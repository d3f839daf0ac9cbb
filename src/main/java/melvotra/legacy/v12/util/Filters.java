/*
 * Serializable holders for compound, negated and cached object filters. Each nested class keeps
 * only the parts of a filter and, through readResolve, is replaced during deserialization by the
 * matching filter built with Predicates. Their equals and hashCode compare the held filters, and
 * the two compound forms ignore the order of their filters.
 */
package melvotra.legacy.v12.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.util.IObjectFilter;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class Filters
{
	/**
	 * Compares the arrays as unordered collections: the lengths must match and each element of
	 * set1 must be found in set2. Duplicates are not counted, so [a, a, b] and [a, b, b] compare
	 * equal.
	 */
	private static <T> boolean setsEqual(T[] set1,  T[] set2) {
		if (set1.length != set2.length)
			return false;
		
		for (T e : set1)
			if (!contains(set2, e))
				return false;
		
		return true;
	}

	private static <T> boolean contains(T[] options,  T val) {
		for (T e : options )
			if (theUtil.equal(e, val))
				return true;
		
		return false;
	}
	
	
	public static class CachedFilter<T> implements Serializable {
	    static final long serialVersionUID = 1; 

		private IObjectFilter<T> d_baseFilter;
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof CachedFilter && ((CachedFilter<?>)obj).d_baseFilter.equals(d_baseFilter);
		}

		@Override
		public int hashCode() {
			// XOR with a nonzero constant makes this hash differ from the wrapped filter's own
			// hash.
			return 0x15623 ^ d_baseFilter.hashCode();
		} 

		private Object readResolve() throws ObjectStreamException {
			// Deserialization yields the cached filter built around the base filter, not this
			// holder.
			return Predicates.cache(d_baseFilter);
		}
	}
	
	public static enum Logic { ACCEPT_ANY, ACCEPT_ALL };
	
	public static class MultiCompoundFilter<T> implements Serializable
	{
	    static final long serialVersionUID = 1; 

		public IObjectFilter<T>[] filters;
		public Logic logic;
		
		@Override
		public int hashCode() {
			// Filter hashes are summed, so reordering the array leaves the hash unchanged, which
			// keeps it consistent with the order-free setsEqual used in equals.
			int hash = logic.hashCode();
			for (IObjectFilter<T> filter : filters)
				hash += filter.hashCode();
			
			return hash ^ 0x92548aa3;
		}
		@Override
		public boolean equals(Object obj) {
			return obj == this || (obj instanceof MultiCompoundFilter<?> && 
					((MultiCompoundFilter<?>)obj).logic == logic && 
					Filters.setsEqual(((MultiCompoundFilter<?>)obj).filters, filters));
		}
		
		private Object readResolve() throws ObjectStreamException
		{
			// Only ACCEPT_ALL builds an and; ACCEPT_ANY falls to the default and builds an or.
			switch(logic)
			{
			case ACCEPT_ALL: return Predicates.and(filters);
			default: return Predicates.or(filters);
			}
		}
	}
	
	public static class CompoundFilter<T> implements Serializable
	{
	    static final long serialVersionUID = 1; 

		public IObjectFilter<T> f1, f2;
		public Logic logic;
		
		@Override
		public int hashCode() {
			// Addition makes swapping f1 and f2 leave the hash unchanged, since equals accepts
			// either order.
			return 0x1692362 ^ (logic.hashCode() + f1.hashCode() + f2.hashCode());
		}
		@Override
		public boolean equals(Object obj) {
			// Same logic plus either pairing matches: (f1=a, f2=b) equals both (a, b) and (b, a).
			return obj instanceof CompoundFilter<?> && ((CompoundFilter<?>)obj).logic == logic && (
					(((CompoundFilter<?>)obj).f1.equals(f1) && ((CompoundFilter<?>)obj).f2.equals(f2)) ||
					(((CompoundFilter<?>)obj).f1.equals(f2) && ((CompoundFilter<?>)obj).f2.equals(f1)));
		}
		
		private Object readResolve() throws ObjectStreamException
		{
			switch(logic)
			{
			case ACCEPT_ALL: return Predicates.and(f1, f2);
			default: return Predicates.or(f1, f2);
			}
		}
	}
	
	
	public static class InvertFilter<T> implements Serializable
	{
	    static final long serialVersionUID = 1; 

		public IObjectFilter<T> filter;
		
		@Override
		public int hashCode() {
			return 0x61234f3 ^ filter.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof InvertFilter<?> && ((InvertFilter<?>)obj).filter.equals(filter);
		}
		
		private Object readResolve() throws ObjectStreamException
		{
			// Rebuilt as a Predicates.Negate around the stored filter.
			return new Predicates.Negate<T>(filter);
		}
	}
	
}
