package app.reflect

/**
 * Read-only property whose get() takes no receiver.
 */
interface PropertyValue0<V> : ReadOnlyProperty<V>, PropertyBase<V>
