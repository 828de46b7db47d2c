/*
 * Joins the receiver-less, read-only property shape with the standard KProperty type.
 */
package app.reflect

import kotlin.reflect.KProperty

interface PropertyValue0<V> : ReadOnlyProperty<V>, KProperty<V>
