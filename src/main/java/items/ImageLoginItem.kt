package items

/**
 * Entry shown as an icon only on a background. sizeDimen, when given, is the dimen resource for
 * the icon's width and height; otherwise the icon keeps its own size.
 */
data class ImageLoginItem(
    override val type: String,
    val iconRes: Int,
    val style: ItemBackgroundStyle,
    val sizeDimen: Int? = null,
) : LoginItem()
