/*
 * Sealed base of the login entry kinds, so a when over its subclasses can be exhaustive.
 */
package items

/**
 * One entry of the "other login" row. type is the login type name (Guest, Phone, Password,
 * WeiXin, QQ, Taptap, HaoYouKuaiBao) handed back when the entry is clicked.
 */
sealed class LoginItem {
    abstract val type: String
}
