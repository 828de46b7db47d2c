/*
 * Describes a type by its nullability marker, its argument projections and an optional classifier.
 */
package app.reflect

import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KClassifier
import kotlin.reflect.KTypeProjection

interface KType : KAnnotatedElement {
    fun isMarkedNullable(): Boolean

    fun getArguments(): List<KTypeProjection>

    fun getClassifier(): KClassifier?
}
