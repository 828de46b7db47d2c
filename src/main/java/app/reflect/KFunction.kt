/*
 * Extends a callable with function modifier flags such as external, infix, inline and operator.
 */
package app.reflect

interface KFunction<R> : Callable<R>, Function<R> {
    fun isExternal(): Boolean

    fun isInfix(): Boolean

    fun isInline(): Boolean

    fun isOperator(): Boolean

    override fun isSuspend(): Boolean
}
