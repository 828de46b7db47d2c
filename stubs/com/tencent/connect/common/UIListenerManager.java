/*
 * Stand-in for the QQ Connect SDK (com.tencent.connect.common), a vendor jar that is not served by
 * Maven Central. Written from the calls in this project only.
 */
package com.tencent.connect.common;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the listener waiting for each request code and turns a returned Intent into a listener
 * call.
 */
public final class UIListenerManager {
    /** Error code for a result Intent that cannot be read. */
    private static final int ERROR_BAD_DATA = -6;
    private static final UIListenerManager INSTANCE = new UIListenerManager();

    private final SparseArray<IUiListener> listeners = new SparseArray<>();

    private UIListenerManager() {
    }

    public static UIListenerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Remembers the listener waiting for requestCode, replacing any earlier one; null forgets it.
     */
    public synchronized void setListenerWithRequestcode(int requestCode, IUiListener listener) {
        if (listener == null) {
            listeners.remove(requestCode);
        } else {
            listeners.put(requestCode, listener);
        }
    }

    /**
     * The listener waiting for requestCode, or null.
     */
    public synchronized IUiListener getListnerWithRequestCode(int requestCode) {
        return listeners.get(requestCode);
    }

    /**
     * Hands the "key_response" JSON of data to listener.onComplete; a missing or malformed
     * response goes to onError.
     */
    public void handleDataToListener(Intent data, IUiListener listener) {
        if (listener == null) {
            return;
        }
        String response = data == null ? null : data.getStringExtra("key_response");
        if (TextUtils.isEmpty(response)) {
            listener.onError(new UiError(ERROR_BAD_DATA, "无法解析回调数据：key_response为空", null));
            return;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_BAD_DATA, "无法解析回调数据：key_response解析异常", response));
        }
    }

    /**
     * Delivers an activity result to listener, or to the one waiting for requestCode, which is
     * then forgotten. Returns false when nobody waits for it.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener target;
        synchronized (this) {
            target = listener != null ? listener : listeners.get(requestCode);
            listeners.remove(requestCode);
        }
        if (target == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
        } else if (resultCode == Activity.RESULT_OK) {
            handleDataToListener(data, target);
        } else {
            target.onError(new UiError(ERROR_BAD_DATA, "无法解析回调数据：resultCode=" + resultCode, null));
        }
        return true;
    }
}
