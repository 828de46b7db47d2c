/*
 * Carries share data in generic fields (object type, action, URLs, tags, title, description, a
 * render flag) filled through the nested builder. build() passes the builder to the private
 * constructor, which trims strings, turns blank ones into null and drops blank tags. A second set
 * of read-only getters exposes the same stored values under other names. Those getters compute on
 * each read and hold no state of their own, so the builder's setters are the only way to fill
 * them.
 */
package share

class ShareOpenGraphContent private constructor(builder: ShareOpenGraphContentBuilder) {
    val objectType: String? = builder.getObjectType()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val action: String? = builder.getAction()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val objectUrl: String? = builder.getObjectUrl()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val imageUrl: String? = builder.getImageUrl()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    /**
     * map and filter create a new list, so tags added to the builder after build() don't appear
     * here.
     */
    val tags: List<String> = builder.getTags().map { it.trim() }.filter { it.isNotEmpty() }
    val title: String? = builder.getTitle()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val description: String? = builder.getDescription()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val isShouldRender: Boolean = builder.isShouldRender()

    /**
     * The same fields under the names the Weibo client reads them by (ShareRouter fills them so):
     * text, local images, video, video cover, client-only flag, app key, redirect URL and scope.
     */
    val text: String? get() = imageUrl
    /**
     * imagePaths is filled with addTag or setTags. Each path is trimmed, and blank ones are
     * dropped.
     */
    val imagePaths: List<String> get() = tags
    /**
     * title and description are set only together by setTitleAndDescription. For example,
     * setTitleAndDescription(" v.mp4 ", "") yields videoPath "v.mp4" and coverPath null.
     */
    val videoPath: String? get() = title
    val coverPath: String? get() = description
    /**
     * clientOnly is false unless setShouldRender(true) was called.
     */
    val clientOnly: Boolean get() = isShouldRender
    /**
     * appKey, redirectUrl and scope come from setObjectType, setAction and setObjectUrl, with the
     * same trimming and blank-to-null rule.
     */
    val appKey: String? get() = objectType
    val redirectUrl: String? get() = action
    val scope: String? get() = objectUrl

    class ShareOpenGraphContentBuilder {
        private var objectType: String? = null
        private var action: String? = null
        private var objectUrl: String? = null
        private var imageUrl: String? = null
        private val tags: ArrayList<String> = ArrayList()
        private var title: String? = null
        private var description: String? = null
        private var shouldRender: Boolean = false

        fun setObjectType(objectType: String?): ShareOpenGraphContentBuilder {
            this.objectType = objectType
            return this
        }

        fun setAction(action: String?): ShareOpenGraphContentBuilder {
            this.action = action
            return this
        }

        fun setObjectUrl(objectUrl: String?): ShareOpenGraphContentBuilder {
            this.objectUrl = objectUrl
            return this
        }

        fun setImageUrl(imageUrl: String?): ShareOpenGraphContentBuilder {
            this.imageUrl = imageUrl
            return this
        }

        /**
         * This clears the list first, so setTag(" ") leaves no tags.
         */
        fun setTag(tag: String?): ShareOpenGraphContentBuilder {
            this.tags.clear()
            return addTag(tag)
        }

        fun addTag(tag: String?): ShareOpenGraphContentBuilder {
            // A null or blank tag is skipped instead of being stored as "".
            val trimmed = tag?.let { it.trim() }.orEmpty()
            if (trimmed.isNotEmpty()) {
                tags.add(trimmed)
            }
            return this
        }

        /**
         * This replaces the whole list. A null argument simply empties it.
         */
        fun setTags(tagList: List<String>?): ShareOpenGraphContentBuilder {
            tags.clear()
            val cleaned = tagList.orEmpty()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            tags.addAll(cleaned)
            return this
        }

        fun setTitleAndDescription(title: String?, description: String?): ShareOpenGraphContentBuilder {
            this.title = title
            this.description = description
            return this
        }

        fun setShouldRender(shouldRender: Boolean): ShareOpenGraphContentBuilder {
            this.shouldRender = shouldRender
            return this
        }

        fun getObjectType(): String? {
            return objectType
        }

        fun getAction(): String? {
            return action
        }

        fun getObjectUrl(): String? {
            return objectUrl
        }

        fun getImageUrl(): String? {
            return imageUrl
        }

        /**
         * This returns the builder's live list, so changes made through it show up in the next
         * build().
         */
        fun getTags(): ArrayList<String> {
            return tags
        }

        fun getTitle(): String? {
            return title
        }

        fun getDescription(): String? {
            return description
        }

        fun isShouldRender(): Boolean {
            return shouldRender
        }

        fun build(): ShareOpenGraphContent {
            return ShareOpenGraphContent(this)
        }
    }
}
