/*
 * Describes a property read without a receiver, either through get or as a zero-argument function.
 */
package app.reflect

import kotlin.reflect.KProperty

interface ReadOnlyProperty<V> : KProperty<V>, Function0<V> {
    fun get(): V
}
