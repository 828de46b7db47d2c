/*
 * Share message payload built through a Builder. The constructor trims title and link, turning
 * blank values into null, and trims and filters the tags again. Duration and count pass through
 * unchecked, with defaults of 0.
 */
package share

/**
 * 分享消息载体。
 */
class ShareMessage private constructor(builder: Builder) {

    /** 标题内容。 */
    val title: String? = builder.title?.trim()?.takeIf { it.isNotEmpty() }

    /** 标签列表。 */
    val tags: List<String> = builder.tags
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /** 内容链接。 */
    val link: String? = builder.link?.trim()?.takeIf { it.isNotEmpty() }

    /** 持续时长。 */
    val duration: Long = builder.duration

    /** 数量。 */
    val count: Int = builder.count

    /** [ShareMessage] 的构建器。 */
    class Builder {
        var title: String? = null
            private set
        var link: String? = null
            private set
        var duration: Long = 0L
            private set
        var count: Int = 0
            private set
        /**
         * Only addTag, setSingleTag and setTags write here, each dropping blank entries; build
         * maps over the list, so the message gets its own copy.
         */
        val tags: ArrayList<String> = ArrayList()

        fun build(): ShareMessage = ShareMessage(this)

        fun setTitle(title: String?): Builder = apply {
            this.title = title
        }

        fun setLink(link: String?): Builder = apply {
            this.link = link
        }

        fun setDuration(duration: Long): Builder = apply {
            this.duration = duration
        }

        fun setCount(count: Int): Builder = apply {
            this.count = count
        }

        /** 清空后添加单个标签。 */
        fun setSingleTag(tag: String?): Builder = apply {
            // Clearing happens first, so setSingleTag(" ") leaves no tags at all.
            tags.clear()
            addTag(tag)
        }

        /** 添加单个标签；空白字符串被过滤。 */
        fun addTag(tag: String?): Builder = apply {
            // Null and whitespace-only tags both trim to empty and are skipped, while duplicates
            // are kept.
            val value = tag?.trim().orEmpty()
            if (value.isNotEmpty()) {
                tags.add(value)
            }
        }

        /** 替换标签列表；空白字符串被过滤。 */
        fun setTags(tags: List<String>?): Builder = apply {
            // Replaces rather than appends, so passing null clears the list.
            this.tags.clear()
            this.tags.addAll(
                tags.orEmpty()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            )
        }
    }
}
