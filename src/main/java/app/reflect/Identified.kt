/*
 * Combines a JVM member with an annotated classifier that carries descriptor and signature strings
 * and a matching test against any value.
 */
package app.reflect

import java.lang.reflect.Member
import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KClassifier

interface Identified<T> : Member, KAnnotatedElement, KClassifier {
    val descriptor: String

    val signature: String

    fun matches(other: Any?): Boolean
}
