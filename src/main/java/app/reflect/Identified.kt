package app.reflect

/**
 * Combines member, annotation and classifier views with descriptor and signature strings.
 */
interface Identified<T> : Member, Annotated, Classifier {
    val descriptor: String

    val signature: String

    fun matches(other: Any?): Boolean
}
