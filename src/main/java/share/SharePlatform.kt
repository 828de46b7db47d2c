/*
 * Share platforms, each with a lowercase label string; getSupportedPlatforms returns a list of
 * these.
 */
package share

/**
 * 支持的分享平台。
 *
 * @property label 平台标识字符串。
 */
enum class SharePlatform(val label: String) {
    DOUYIN("douyin"),
    WEIBO("weibo"),
    WECHAT_SESSION("wechat_session"),
    WECHAT_TIMELINE("wechat_timeline"),
    QQ("qq"),
    QZONE("qzone"),
    TAPTAP("taptap"),
    BILIBILI("bilibili")
}
