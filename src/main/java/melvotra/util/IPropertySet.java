package melvotra.util;

/**
 * <p>
 * A set of properties associated with an object. These properties do not alter
 * that object in any way, rather, all of its state remains within the object.
 */
public interface IPropertySet {
    /**
     * A property to set in an IPropertySet.
     * 
     * @param <T>
     *            The type of this property value.
     */
    public static class Prop<T> {
        /**
         * The object used to key this property in an IPropertySet.
         */
        public final Object key;

        /**
         * The default value to use if the property is never defined.
         */
        public final T defVal;

        /**
         * Create a new property.
         * 
         * @param key
         *            The key of this property.
         * @param defVal
         *            A default value to return if this property is not
         *            defined at all.
         */
        public Prop(Object key, T defVal) {
            this.key = key;
            this.defVal = defVal;
        }
    }

    /**
     * Set the value of a property in this IPropertySet.
     * 
     * @param <T>
     *            The type of the property.
     * @param prop
     *            The property to set.
     * @param val
     *            The new value of this property.
     */
    public <T> void set(Prop<T> prop, T val);

    /**
     * Remove a property from this IPropertySet.
     * 
     * @param <T>
     *            The type of the property.
     * @param prop
     *            The property to remove.
     */
    public <T> void remove(Prop<T> prop);

    /**
     * Get the value of a property value.
     * 
     * @param <T>
     *            The type of the property.
     * @param prop
     *            The property to get.
     * @return prop The value of the property, or <code>defVal</code> if it
     *         was not set.
     */
    public <T> T get(Prop<T> prop);
}
