package app.reflect

/**
 * get() takes no arguments, matching the Function0 shape.
 */
interface ReadOnlyProperty<V> : PropertyBase<V>, Function0<V> {
    fun get(): V
}
