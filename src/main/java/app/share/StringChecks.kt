/*
 * Null-safe blank check: null or whitespace-only strings count as blank.
 */
package app.share

fun String?.isNotBlank(): Boolean = hasText(this)

private fun hasText(value: String?): Boolean = !(value == null || value.isBlank())
