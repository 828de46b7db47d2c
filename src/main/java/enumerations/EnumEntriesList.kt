/*
 * Exposes an enum constant array as a read-only, serializable list whose lookups use each
 * constant's ordinal instead of scanning.
 */
package enumerations

import java.io.Serializable

internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) :
    EnumEntries<T>, AbstractList<T>(), Serializable {
    override val size: Int get() = entries.size
    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }
    /**
     * An element counts as present only if the array holds it at its own ordinal; otherwise the
     * result is -1.
     */
    override fun indexOf(element: T): Int = if (entries.getOrNull(element.ordinal) == element) element.ordinal else -1
    override fun lastIndexOf(element: T): Int = indexOf(element)
    override fun contains(element: T): Boolean = indexOf(element) != -1
}
