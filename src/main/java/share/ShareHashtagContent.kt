/*
 * Describes a share made of a title, a description, a hashtag list and a few id fields, built
 * through the nested builder. The hashtag setters trim their input and skip blank entries as they
 * write to one mutable list. The private constructor cleans every field again when build() runs.
 * Blank single fields become null, and the hashtag list never holds empty strings.
 */
package share

class ShareHashtagContent private constructor(builder: ShareHashtagContentBuilder) {
    val title: String? = builder.getTitle()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val contentDescription: String? =
        builder.getContentDescription()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    /**
     * This is cleaned again because getHashtags() exposes the builder's own list, which a caller
     * may have changed directly. map and filter produce a new list, so later builder changes don't
     * reach this object.
     */
    val hashtags: List<String> =
        builder.getHashtags().map { it.trim() }.filter { it.isNotEmpty() }
    val peopleIds: String? = builder.getPeopleIds()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val placeId: String? = builder.getPlaceId()?.let { it.trim() }?.takeIf { it.isNotEmpty() }
    val ref: String? = builder.getRef()?.let { it.trim() }?.takeIf { it.isNotEmpty() }


    class ShareHashtagContentBuilder {
        private var title: String? = null
        private var contentDescription: String? = null
        private val hashtags: ArrayList<String> = ArrayList()
        private var peopleIds: String? = null
        private var placeId: String? = null
        private var ref: String? = null

        fun setTitle(title: String?): ShareHashtagContentBuilder {
            this.title = title
            return this
        }

        fun setContentDescription(contentDescription: String?): ShareHashtagContentBuilder {
            this.contentDescription = contentDescription
            return this
        }

        /**
         * This does the same as replaceHashtags: it clears the list, then adds one tag.
         */
        fun setHashtag(hashtag: String?): ShareHashtagContentBuilder {
            return replaceHashtags(hashtag)
        }

        fun addHashtag(hashtag: String?): ShareHashtagContentBuilder {
            // A null or blank tag is ignored, so addHashtag(" ") leaves the list unchanged.
            val trimmed = hashtag?.let { it.trim() }.orEmpty()
            if (trimmed.isNotEmpty()) {
                hashtags.add(trimmed)
            }
            return this
        }

        /**
         * This replaces rather than appends. A null list just empties it, and ["#a ", " "] leaves
         * only "#a".
         */
        fun setHashtags(hashtagList: List<String>?): ShareHashtagContentBuilder {
            hashtags.clear()
            val cleaned = hashtagList.orEmpty()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            hashtags.addAll(cleaned)
            return this
        }

        /**
         * Clearing comes first, so a blank argument leaves no hashtags at all.
         */
        fun replaceHashtags(hashtag: String?): ShareHashtagContentBuilder {
            hashtags.clear()
            return addHashtag(hashtag)
        }

        fun setPeopleIds(peopleIds: String?): ShareHashtagContentBuilder {
            this.peopleIds = peopleIds
            return this
        }

        fun setPlaceId(placeId: String?): ShareHashtagContentBuilder {
            this.placeId = placeId
            return this
        }

        fun setRef(ref: String?): ShareHashtagContentBuilder {
            this.ref = ref
            return this
        }

        fun getTitle(): String? {
            return title
        }

        fun getContentDescription(): String? {
            return contentDescription
        }

        /**
         * This returns the live backing list, not a copy, so edits through it show up in the next
         * build().
         */
        fun getHashtags(): ArrayList<String> {
            return hashtags
        }

        fun getPeopleIds(): String? {
            return peopleIds
        }

        fun getPlaceId(): String? {
            return placeId
        }

        fun getRef(): String? {
            return ref
        }

        fun build(): ShareHashtagContent {
            return ShareHashtagContent(this)
        }
    }
}
