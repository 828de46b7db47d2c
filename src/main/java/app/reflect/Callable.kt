/*
 * Declares a reflective callable that can be invoked positionally or with a map of arguments, and
 * reports its name, parameters, return type, visibility and modifiers.
 */
package app.reflect

import kotlin.reflect.KAnnotatedElement

interface Callable<R> : KAnnotatedElement {
    fun call(vararg args: Any?): R

    fun callBy(args: Map<Any?, Any?>): R

    fun getName(): String

    fun getParameters(): List<Any>

    fun getReturnType(): KType

    fun getTypeParameters(): List<Any>

    fun getVisibility(): Visibility

    fun isAbstract(): Boolean

    fun isFinal(): Boolean

    fun isOpen(): Boolean

    fun isSuspend(): Boolean
}
