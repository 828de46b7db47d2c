/*
 * Holds the text and link fields of one share, gathered through the nested builder. The setters
 * store raw values in chainable calls, and build() hands the builder to the private constructor,
 * which trims each field once. Title and message always come out non-null and are empty when unset
 * or blank. Every other field becomes null when unset or blank. The built properties are read-only
 * vals, so the builder can be changed and built again without touching objects it already
 * produced.
 */
package share

class ShareContent private constructor(builder: ShareContentBuilder) {
    /**
     * A null title and one of only spaces both become "", so readers never need a null check here.
     * For example, "  Hi " becomes "Hi".
     */
    val title: String = builder.getTitle()?.let { it.trim() }.orEmpty()
    val message: String = builder.getMessage()?.let { it.trim() }.orEmpty()
    /**
     * Blank optional values collapse to null rather than "". For example, setLink("   ") builds
     * with link == null.
     */
    val link: String? = builder.getLink()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val imageUrl: String? = builder.getImageUrl()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val caption: String? = builder.getCaption()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val description: String? = builder.getDescription()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val pageId: String? = builder.getPageId()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val ref: String? = builder.getRef()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val appId: String? = builder.getAppId()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val mediaUrl: String? = builder.getMediaUrl()?.let { it.trim() }?.takeIf { it.isNotEmpty() }


    /**
     * The builder keeps values exactly as given, null or padded, because all cleaning is deferred
     * to the ShareContent constructor.
     */
    class ShareContentBuilder {
        private var title: String? = null
        private var message: String? = null
        private var link: String? = null
        private var imageUrl: String? = null
        private var caption: String? = null
        private var description: String? = null
        private var pageId: String? = null
        private var ref: String? = null
        private var appId: String? = null
        private var mediaUrl: String? = null

        fun setTitle(title: String?): ShareContentBuilder {
            this.title = title
            return this
        }

        fun setMessage(message: String?): ShareContentBuilder {
            this.message = message
            return this
        }

        fun setLink(link: String?): ShareContentBuilder {
            this.link = link
            return this
        }

        fun setImageUrl(imageUrl: String?): ShareContentBuilder {
            this.imageUrl = imageUrl
            return this
        }

        fun setCaption(caption: String?): ShareContentBuilder {
            this.caption = caption
            return this
        }

        fun setDescription(description: String?): ShareContentBuilder {
            this.description = description
            return this
        }

        fun setPageId(pageId: String?): ShareContentBuilder {
            this.pageId = pageId
            return this
        }

        fun setRef(ref: String?): ShareContentBuilder {
            this.ref = ref
            return this
        }

        fun setAppId(appId: String?): ShareContentBuilder {
            this.appId = appId
            return this
        }

        fun setMediaUrl(mediaUrl: String?): ShareContentBuilder {
            this.mediaUrl = mediaUrl
            return this
        }

        fun getTitle(): String? {
            return title
        }

        fun getMessage(): String? {
            return message
        }

        fun getLink(): String? {
            return link
        }

        fun getImageUrl(): String? {
            return imageUrl
        }

        fun getCaption(): String? {
            return caption
        }

        fun getDescription(): String? {
            return description
        }

        fun getPageId(): String? {
            return pageId
        }

        fun getRef(): String? {
            return ref
        }

        fun getAppId(): String? {
            return appId
        }

        fun getMediaUrl(): String? {
            return mediaUrl
        }

        /**
         * Fields are read from the builder at this moment, so later setter calls affect only
         * objects built afterwards.
         */
        fun build(): ShareContent {
            return ShareContent(this)
        }
    }
}
