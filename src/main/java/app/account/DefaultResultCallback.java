package app.account;

/**
 * 带回调的异步操作结果
 * 
 */
public interface DefaultResultCallback<T> {
    /**
     * 成功回调
     */
    void onSuccess(T data);

    /**
     * 发生错误时回调（可选实现）
     */
    default void onError(int code, String message) {
        // 可选实现
    }
}
