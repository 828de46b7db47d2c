/*
 * Restates the one-receiver property shape together with KProperty and adds no members of its own.
 */
package app.reflect

import kotlin.reflect.KProperty

interface PropertyValue2<T, V> : PropertyValue1<T, V>, KProperty<V>
