package share

/**
 * 图片保存请求。
 */
class SaveImageRequest private constructor(builder: Builder) {

    /** 图片本地路径；空字符串表示未设置。 */
    val path: String = builder.path?.trim().orEmpty()

    /**
     * [SaveImageRequest] 的构建器。
     *
     * @param path 图片路径，可为 null。
     */
    class Builder(path: String?) {
        /** 构建时传入的路径。 */
        var path: String? = path
            private set

        // A null or blank path builds as an empty string, never null.
        fun build(): SaveImageRequest = SaveImageRequest(this)
    }
}
