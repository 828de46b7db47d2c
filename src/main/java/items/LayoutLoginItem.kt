package items

/**
 * Entry drawn by a layout resource of its own, inflated as it is.
 */
data class LayoutLoginItem(
    override val type: String,
    val layoutRes: Int,
) : LoginItem()
