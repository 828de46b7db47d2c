/*
 * Process-wide singleton holding one raw HashMap, which the holder class creates on the first
 * getInstance call; callers read and write entries directly.
 */
package app.cache;

import java.util.HashMap;

public final class SharedCache {
    public HashMap entries = new HashMap();

    public static synchronized SharedCache getInstance() {
        return InstanceHolder.instance;
    }

    public static final class InstanceHolder {
        public static final SharedCache instance = new SharedCache();
    }
}
