package items

/**
 * Entry shown as a text label, with an optional icon before it and an optional background.
 */
data class BasicLoginItem(
    override val type: String,
    val titleRes: Int,
    val iconRes: Int? = null,
    val style: ItemBackgroundStyle? = null,
) : LoginItem()
