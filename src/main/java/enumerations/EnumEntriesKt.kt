/*
 * Wraps an enum constant array in the list-backed EnumEntries view.
 */
package enumerations

public fun <T : Enum<T>> enumEntries(entries: Array<T>): EnumEntries<T> = EnumEntriesList(entries)
