/*
 * Builds the list of login options shown to the user from a fixed, ordered table of login types.
 * Each table entry pairs a type name with an enable check against AppConfig and a factory for its
 * item. buildItems drops the current type and disabled entries, getLoginItems narrows the result
 * to the allowed types, and relabelPhoneItems retitles the phone item when few options remain.
 * Table order is the order of the returned list.
 */
package app.login.type

import app.account.AppConfig
import app.res.dimen.DimenIds
import app.res2.DrawableIds
import app.res2.LayoutRes
import app.res2.StringRes
import items.BasicLoginItem
import items.ImageLoginItem
import items.ItemBackgroundStyle
import items.LayoutLoginItem
import items.LoginItem

object LoginTypeRegistry {
    private val phoneHint = ItemBackgroundStyle(dimenRes = DimenIds.bamboo_dp_4)
    private val defaultStyle = ItemBackgroundStyle(866637514, DimenIds.bamboo_dp_5)
    /**
     * Phone has no check and so uses isAlwaysEnabled; it is left out only when it is the current
     * type or not allowed.
     */
    private val loginTypes = listOf(
        LoginTypeConfig("Guest", ::isGuestEnabled, ::createGuestItem),
        LoginTypeConfig("Phone", createItem = ::createPhoneItem),
        LoginTypeConfig("Password", ::isPasswordEnabled, ::createPasswordItem),
        LoginTypeConfig("HaoYouKuaiBao", ::isKuaibaoEnabled, ::createKuaibaoItem),
        LoginTypeConfig("Taptap", ::isTaptapEnabled, ::createTaptapItem),
        LoginTypeConfig("WeiXin", ::isWeixinEnabled, ::createWeixinItem),
        LoginTypeConfig("QQ", ::isQqEnabled, ::createQqItem)
    )

    fun getLoginItems(currentType: String, allowedTypes: List<String>?): List<LoginItem> {
        val items = buildItems(currentType)
        // A null list means no restriction, while an empty list removes every item.
        val filteredItems = if (allowedTypes != null) {
            val allowedSet = allowedTypes.toSet()
            items.filter { it.type in allowedSet }
        } else {
            items
        }
        return relabelPhoneItems(filteredItems)
    }

    /**
     * Runs after filtering, so the item count that decides the relabel is the count actually
     * returned. Only BasicLoginItem entries of type Phone change, and copy keeps their other
     * fields.
     */
    private fun relabelPhoneItems(items: List<LoginItem>): List<LoginItem> {
        if (!isShortList(items)) {
            return items
        } else {
            return items.map { item ->
                when (item) {
                    is BasicLoginItem if item.type == "Phone" ->
                        item.copy(titleRes = StringRes.renralix_game_sdk_phone_login)

                    else -> item
                }
            }
        }
    }

    private fun isShortList(items: List<LoginItem>): Boolean {
        // Two items, such as Phone plus one other, count as short; three do not.
        if (items.size < 3) {
            return true
        } else {
            return false
        }
    }

    private fun buildItems(excludedType: String): List<LoginItem> {
        val config = AppConfig.getInstance()
        // Phone_Quick matches no type in the table, so passing it excludes nothing and only sets
        // useShortLabels.
        val useShortLabels = excludedType == "Phone_Quick"
        return loginTypes
            .filter { it.type != excludedType && it.isEnabled(config) }
            .map { it.createItem(it.type, useShortLabels) }
    }

    private fun isAlwaysEnabled(config: AppConfig): Boolean {
        return true
    }

    private fun isGuestEnabled(config: AppConfig): Boolean {
        return config.isGuestLogin()
    }

    private fun createGuestItem(type: String, useShortLabels: Boolean): LoginItem {
        return BasicLoginItem(type, StringRes.renralix_game_sdk_guest_login)
    }

    private fun isPasswordEnabled(config: AppConfig): Boolean {
        return config.isPasswordLogin()
    }

    private fun createPasswordItem(type: String, useShortLabels: Boolean): LoginItem {
        return BasicLoginItem(type, StringRes.renralix_game_sdk_account_login)
    }

    private fun createPhoneItem(type: String, useShortLabels: Boolean): LoginItem {
        val textId = if (useShortLabels) StringRes.renralix_game_sdk_mobile_code else StringRes.renralix_game_sdk_mobile_code
        return BasicLoginItem(type, textId, DrawableIds.renralix_sdk_phone, phoneHint)
    }

    private fun isWeixinEnabled(config: AppConfig): Boolean {
        // Needs both the login switch and a non-null, non-empty app id.
        if (config.isWxLogin() && !config.wxAppId.isNullOrEmpty()) {
            return true
        } else {
            return false
        }
    }

    private fun createWeixinItem(type: String, useShortLabels: Boolean): LoginItem {
        return ImageLoginItem(type, DrawableIds.renralix_game_sdk_wexin, defaultStyle, null)
    }

    private fun isQqEnabled(config: AppConfig): Boolean {
        // Same two conditions as isWeixinEnabled, using qqAppId.
        if (config.isQqLogin() && !config.qqAppId.isNullOrEmpty()) {
            return true
        } else {
            return false
        }
    }

    private fun createQqItem(type: String, useShortLabels: Boolean): LoginItem {
        return ImageLoginItem(type, DrawableIds.renralix_game_sdk_qq, defaultStyle, DimenIds.bamboo_dp_45)
    }

    private fun isTaptapEnabled(config: AppConfig): Boolean {
        // A null channel is read as empty and so disables the type; the match is a case-sensitive
        // substring test.
        return config.sourceChannel.orEmpty().contains("taptap")
    }

    private fun createTaptapItem(type: String, useShortLabels: Boolean): LoginItem {
        return LayoutLoginItem(type, LayoutRes.renralix_game_sdk_login_item_taptap)
    }

    private fun isKuaibaoEnabled(config: AppConfig): Boolean {
        return config.sourceChannel.orEmpty().contains("kuaibao")
    }

    private fun createKuaibaoItem(type: String, useShortLabels: Boolean): LoginItem {
        return ImageLoginItem(type, DrawableIds.renralix_game_sdk_kuaibao, defaultStyle, null)
    }

    /**
     * isEnabled defaults to isAlwaysEnabled, so an entry built without a check is always offered.
     */
    private data class LoginTypeConfig(
        val type: String,
        val isEnabled: (AppConfig) -> Boolean = ::isAlwaysEnabled,
        val createItem: (String, Boolean) -> LoginItem
    )
}
