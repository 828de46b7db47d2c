package app.delegate;

/**
 * The delegate that {@code app.throwable.ThrowableHelper.createDelegate()} hands out. Callers only
 * create and pass it on, so it declares no members.
 */
public interface SuppressedDelegate {
}
