/*
 * Models a property read from one receiver, either through get or as a one-argument function, and
 * exposes its getter as a function.
 */
package app.reflect

import kotlin.reflect.KProperty

interface PropertyValue1<T, V> : KProperty<V>, Function1<T, V> {
    fun getGetter(): Getter<T, V>

    fun get(receiver: T): V

    interface Getter<T, V> : KFunction<V>, Function1<T, V>
}
