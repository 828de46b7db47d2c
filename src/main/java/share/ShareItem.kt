/*
 * Describes one item to share on QQ or QZONE. Builder setters store raw strings, and the private
 * constructor trims each text field and turns blank results into null, so "  " ends up null and "
 * x " becomes "x". Image and video paths are mutually exclusive: whichever setter runs last wins
 * and clears the other.
 */
package share

/**
 * 分享条目。
 */
class ShareItem private constructor(builder: Builder) {

    /** 标题。 */
    val title: String? = builder.title?.trim()?.takeIf { it.isNotEmpty() }

    /** 平台。 */
    val platform: Platform = builder.platform

    /** 摘要。 */
    val summary: String? = builder.summary?.trim()?.takeIf { it.isNotEmpty() }

    /** 图片 URL。 */
    val imageUrl: String? = builder.imageUrl?.trim()?.takeIf { it.isNotEmpty() }

    /** 链接 URL。 */
    val linkUrl: String? = builder.linkUrl?.trim()?.takeIf { it.isNotEmpty() }

    /** 图片本地路径。 */
    val imagePath: String? = builder.imagePath?.trim()?.takeIf { it.isNotEmpty() }

    /** 视频本地路径。 */
    val videoPath: String? = builder.videoPath?.trim()?.takeIf { it.isNotEmpty() }

    /** 描述。 */
    val description: String? = builder.description?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * [ShareItem] 的构建器。
     */
    class Builder {
        /**
         * These hold raw, untrimmed values; trimming and blank-to-null conversion happen only in
         * the ShareItem constructor.
         */
        var title: String? = null
            private set
        var summary: String? = null
            private set
        var imagePath: String? = null
            private set
        var imageUrl: String? = null
            private set
        var videoPath: String? = null
            private set
        var linkUrl: String? = null
            private set
        var description: String? = null
            private set
        /**
         * Defaults to QQ, and setPlatform(null) also falls back to QQ.
         */
        var platform: Platform = Platform.QQ
            private set

        /**
         * There is no validation here, so an item with no fields set still builds.
         */
        fun build(): ShareItem = ShareItem(this)

        fun setTitle(title: String?): Builder = apply { this.title = title }

        fun setSummary(summary: String?): Builder = apply { this.summary = summary }

        fun setDescription(description: String?): Builder = apply { this.description = description }

        fun setImageUrl(imageUrl: String?): Builder = apply { this.imageUrl = imageUrl }

        fun setLinkUrl(linkUrl: String?): Builder = apply { this.linkUrl = linkUrl }

        /** 设置图片本地路径（与 [setVideoPath] 互斥）。 */
        fun setImagePath(imagePath: String?): Builder = apply {
            // Clearing videoPath here means setVideoPath("v").setImagePath("i") builds with
            // imagePath "i" and videoPath null.
            this.imagePath = imagePath
            this.videoPath = null
        }

        /** 设置视频本地路径（与 [setImagePath] 互斥）。 */
        fun setVideoPath(videoPath: String?): Builder = apply {
            // Mirrors setImagePath, so the image path is dropped.
            this.videoPath = videoPath
            this.imagePath = null
        }

        /** 设置目标平台；null 以 [Platform.QQ] 兜底。 */
        fun setPlatform(platform: Platform?): Builder = apply {
            this.platform = platform ?: Platform.QQ
        }

        /**
         * Shorthands that route through setPlatform.
         */
        fun useQq(): Builder = setPlatform(Platform.QQ)
        fun useQzone(): Builder = setPlatform(Platform.QZONE)

        /**
         * These are aliases, so they keep the same mutual exclusion as the setters they call.
         */
        fun withImagePath(path: String?): Builder = setImagePath(path)
        fun withVideoPath(path: String?): Builder = setVideoPath(path)
    }

    /** 分享目标平台枚举。 */
    enum class Platform { QQ, QZONE }
}
