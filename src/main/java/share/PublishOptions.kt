/*
 * Immutable publish settings assembled through a mutable Builder: setters record values, and
 * build() hands the builder to the private constructor, which copies everything once. A null title
 * becomes an empty string, and tags are snapshotted so later builder edits don't reach a built
 * instance. Extras is always null on both sides, because setExtras discards its argument.
 */
package share

/**
 * 发布选项。
 */
class PublishOptions private constructor(builder: Builder) {

    /** 发布数量。 */
    val count: Int = builder.count

    /** 发布标题。 */
    val title: String = builder.title ?: ""

    /** 补充链接。 */
    val link: String? = builder.link

    /** 标签列表。 */
    val tags: List<String> = builder.tags.toList()

    /** 扩展字段；不被保留，恒为 null。 */
    val extras: Extras?
        get() = null

    /** 起始位置。 */
    val rangeStart: Int? = builder.rangeStart

    /** 结束位置。 */
    val rangeEnd: Int? = builder.rangeEnd

    /** 调度类型。 */
    val scheduleType: ScheduleType = builder.scheduleType

    /**
     * [PublishOptions] 的构建器。
     */
    class Builder {
        /**
         * Defaults to 1. setTitleResetCount and setTitleWithSecondCount overwrite it with 1 or 2,
         * so a setCount made before either of them is lost.
         */
        var count: Int = 1
            private set
        var title: String? = null
            private set
        var link: String? = null
            private set
        /**
         * Mutated in place by addTags; build copies it with toList, so each built instance keeps
         * its own list.
         */
        val tags: ArrayList<String> = ArrayList()

        /** 扩展字段；不被保留，恒为 null。 */
        val extras: Extras?
            get() = null
        var rangeStart: Int? = null
            private set
        var rangeEnd: Int? = null
            private set
        /**
         * Stays DAILY unless setScheduleType receives a non-null type.
         */
        var scheduleType: ScheduleType = ScheduleType.DAILY
            private set

        fun build(): PublishOptions = PublishOptions(this)

        /** 设置标题并将 count 重置为 1。 */
        fun setTitleResetCount(title: String?): Builder = apply {
            this.count = 1
            this.title = title
        }

        /** 设置标题并将 count 设置为 2。 */
        fun setTitleWithSecondCount(title: String?): Builder = apply {
            this.count = 2
            this.title = title
        }

        /** 设置标题。 */
        fun setTitle(title: String?): Builder = apply {
            this.title = title
        }

        /** 设置数量。 */
        fun setCount(count: Int): Builder = apply {
            this.count = count
        }

        /** 设置链接。 */
        fun setLink(link: String?): Builder = apply {
            this.link = link
        }

        /** 设置扩展字段；传入值不被保留。 */
        fun setExtras(extras: Extras?): Builder = this

        /** 设置位置范围。 */
        fun setRange(start: Int?, end: Int?): Builder = apply {
            // Nothing checks that start precedes end, and either value may be null.
            rangeStart = start
            rangeEnd = end
        }

        /** 设置调度类型。 */
        fun setScheduleType(type: ScheduleType?): Builder = apply {
            scheduleType = type ?: ScheduleType.DAILY
        }

        /** 替换标签列表；空白字符串被过滤。 */
        fun addTags(tags: List<String>?): Builder = apply {
            // Clearing first makes this a replace rather than an append. For example,
            // addTags(listOf(" a ", "", "b")) leaves [a, b].
            this.tags.clear()
            this.tags.addAll(
                tags.orEmpty()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            )
        }
    }

    /** 发布调度类型。 */
    enum class ScheduleType { DAILY, PUBLISH }

    /** 扩展字段。 */
    class Extras

    companion object
}
