/*
 * Describes a media share: an optional content id, a mode, text fields and a target that is either
 * a page or a user. The nested builder stores raw values. build() passes it to the private
 * constructor, which trims each string and turns blank ones into null. The page and user setters
 * clear each other, so at most one target id is present, and the last call wins. The mode is never
 * null and defaults to SESSION.
 */
package share

class ShareMediaRequest private constructor(builder: ShareMediaRequestBuilder) {
    val contentId: String? = builder.getContentId()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    /**
     * The mode is copied without cleaning. The builder keeps it non-null.
     */
    val mode: ShareMode = builder.getMode()
    val caption: String? = builder.getCaption()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val description: String? = builder.getDescription()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val title: String? = builder.getTitle()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val ref: String? = builder.getRef()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val pageId: String? = builder.getPageId()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val userId: String? = builder.getUserId()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val link: String? = builder.getLink()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val quote: String? = builder.getQuote()?.let { it.trim() }?.takeIf { it.isNotEmpty() }


    enum class ShareMode {
        SESSION,
        TIMELINE
    }

    class ShareMediaRequestBuilder {
        private var contentId: String? = null
        private var title: String? = null
        private var pageId: String? = null
        private var userId: String? = null
        /**
         * SESSION is the default when setMode is never called or is called with null.
         */
        private var mode: ShareMode = ShareMode.SESSION
        private var description: String? = null
        private var link: String? = null
        private var caption: String? = null
        private var quote: String? = null
        private var ref: String? = null

        fun setContentId(contentId: String?): ShareMediaRequestBuilder {
            this.contentId = contentId
            return this
        }

        fun setTitle(title: String?): ShareMediaRequestBuilder {
            this.title = title
            return this
        }

        /**
         * Setting a page drops any user id. Even setPageId(null) clears the user, leaving neither
         * target.
         */
        fun setPageId(pageId: String?): ShareMediaRequestBuilder {
            this.pageId = pageId
            this.userId = null
            return this
        }

        /**
         * This is an alias that behaves exactly like setPageId, including clearing the user id.
         */
        fun setPage(pageId: String?): ShareMediaRequestBuilder = setPageId(pageId)

        /**
         * This mirrors setPageId. For example, setPageId("p").setUserId("u") builds with pageId
         * null and userId "u". setUserId("  ") still clears the page, but it trims to a null
         * userId.
         */
        fun setUserId(userId: String?): ShareMediaRequestBuilder {
            this.userId = userId
            this.pageId = null
            return this
        }

        /**
         * This is an alias for setUserId that also clears the page id.
         */
        fun setUser(userId: String?): ShareMediaRequestBuilder = setUserId(userId)

        /**
         * A null mode falls back to SESSION, so getMode() can return a non-null ShareMode.
         */
        fun setMode(mode: ShareMode?): ShareMediaRequestBuilder {
            this.mode = mode ?: ShareMode.SESSION
            return this
        }

        fun setDescription(description: String?): ShareMediaRequestBuilder {
            this.description = description
            return this
        }

        fun setLink(link: String?): ShareMediaRequestBuilder {
            this.link = link
            return this
        }

        fun setCaption(caption: String?): ShareMediaRequestBuilder {
            this.caption = caption
            return this
        }

        fun setQuote(quote: String?): ShareMediaRequestBuilder {
            this.quote = quote
            return this
        }

        fun setRef(ref: String?): ShareMediaRequestBuilder {
            this.ref = ref
            return this
        }

        fun getContentId(): String? {
            return contentId
        }

        fun getTitle(): String? {
            return title
        }

        fun getPageId(): String? {
            return pageId
        }

        fun getUserId(): String? {
            return userId
        }

        fun getMode(): ShareMode {
            return mode
        }

        fun getDescription(): String? {
            return description
        }

        fun getLink(): String? {
            return link
        }

        fun getCaption(): String? {
            return caption
        }

        fun getQuote(): String? {
            return quote
        }

        fun getRef(): String? {
            return ref
        }

        fun build(): ShareMediaRequest {
            return ShareMediaRequest(this)
        }
    }
}
