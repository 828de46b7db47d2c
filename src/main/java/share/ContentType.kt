package share

/**
 * 分享内容类型。
 *
 * @property value 类型字符串值（text / image / video）。
 */
enum class ContentType(val value: String) {
    /**
     * value is the lowercase type string; for example, IMAGE maps to "image".
     */
    TEXT("text"),
    IMAGE("image"),
    VIDEO("video")
}
