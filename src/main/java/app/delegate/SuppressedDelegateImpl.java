package app.delegate;

/**
 * Default {@link SuppressedDelegate}, made by {@code ThrowableHelper.createDelegate()}.
 */
public class SuppressedDelegateImpl implements SuppressedDelegate {

    public SuppressedDelegateImpl() {
    }
}
