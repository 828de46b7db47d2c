/*
 * Attaches one exception to another as suppressed through reflection. It looks up Throwable's
 * addSuppressed and getSuppressed once, in a lazily initialised private object. It also supplies a
 * default SuppressedDelegate. Both members are open, so subclasses can replace them.
 */
package app.throwable

import app.delegate.SuppressedDelegate
import app.delegate.SuppressedDelegateImpl
import java.lang.reflect.Method

/**
 * 异常处理帮助类
 */
open class ThrowableHelper {
    // 通过反射查找 Throwable 的 addSuppressed / getSuppressed 方法
    private object SuppressedMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val throwableClass = Throwable::class.java
            addSuppressedMethod = throwableClass.methods.firstOrNull { method: Method ->
                method.name == "addSuppressed"
                        && method.parameterTypes.single() == Throwable::class.java
            }
            getSuppressedMethod = throwableClass.methods.firstOrNull { method: Method ->
                method.name == "getSuppressed"
            }
        }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching addSuppressed method was found, this does nothing; otherwise cause is the
        // receiver and exception is the single argument.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * 创建默认的 [SuppressedDelegate] 实例
     */
    open fun createDelegate(): SuppressedDelegate {
        return SuppressedDelegateImpl()
    }
}
