/*
 * Keeps confirm listeners in a static thread-safe map under random UUID string keys. A listener
 * can be referred to by key and taken back out once; after that, the key returns null.
 */
package com.renralix.gamesdk.ui;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class ListenerRegistry {
    private static final ConcurrentHashMap<String, ConfirmClickListener> listeners = new ConcurrentHashMap<>();

    ListenerRegistry() {
    }

    static String register(ConfirmClickListener listener) {
        if (listener == null) {
            return null;
        }
        String key = UUID.randomUUID().toString();
        listeners.put(key, listener);
        return key;
    }

    static ConfirmClickListener unregister(String key) {
        if (key == null) {
            return null;
        }
        return listeners.remove(key);
    }
}
