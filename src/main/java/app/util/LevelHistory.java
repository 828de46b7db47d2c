/*
 * Records levels 0 to 6, keyed by the time each was added, and answers whether a level was ever
 * recorded.
 */
package app.util;

import java.util.LinkedHashMap;

/**
 * 用于存放等级和变更时间的工具类
 */
public class LevelHistory {

    private final LinkedHashMap<Long, Integer> timestamps = new LinkedHashMap<>();

    public void addLevel(int level){
        if (level < 0 || level > 6) {
            return;
        }
        // Two adds in the same millisecond share a key, so the later level replaces the earlier.
        timestamps.put(System.currentTimeMillis(), level);
    }

    public boolean containsLevel(int level) {
        return timestamps.containsValue(level);
    }

}
