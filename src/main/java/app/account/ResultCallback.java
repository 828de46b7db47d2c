package app.account;

/**
 * 带回调的异步操作结果
 * 
 */
public interface ResultCallback<T> {
    /**
     * 发生错误时回调
     */
    void onError(int code, String message);

    /**
     * 成功回调
     */
    void onSuccess(T data);
}
