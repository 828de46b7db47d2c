/*
 * Fill and corner radius of an entry's background; callers may leave out the color but must name
 * the radius dimen.
 */
package items

/**
 * Rounded background of a login entry: an ARGB fill color and a dimen resource for the corner
 * radius. The default color is the translucent 0x33A7D6CA the registry uses for its icon entries.
 */
data class ItemBackgroundStyle(
    val color: Int = DEFAULT_COLOR,
    val dimenRes: Int,
) {
    companion object {
        /**
         * The alpha byte 0x33 is 51 of 255, roughly 20 percent opacity.
         */
        const val DEFAULT_COLOR: Int = 0x33A7D6CA
    }
}
