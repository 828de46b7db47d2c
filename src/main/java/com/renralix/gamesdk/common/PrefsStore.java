/*
 * Persists SDK values in one private SharedPreferences file reached through GameSDKImpl's
 * application context. It also keeps a recent-accounts list of at most five entries as a JSON
 * array. Getters return their default, and setters do nothing, while no context is available.
 * addRecent reads the stored list, merges the new record in front and writes the result through
 * saveRecent, which goes through putString. getRecentAccounts rewrites an older object-shaped list
 * into array form on first read, and clearAll extends clearUserInfo by also dropping the cached
 * device id and the recent list.
 */
package com.renralix.gamesdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralix.gamesdk.GameSDKImpl;

import log.Logger;
import model.AccountRecord;
import model.DeviceIdProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrefsStore {
    private static final String FILENAME = "renralix_game_sdk";
    private static final String KEY_RECENT_ACCOUNTS = "recent_phone_num";
    private static final String KEY_CACHED_DEVICE_ID = "cached_device_id";

    /**
     * Returns null when no context is available, and every writer skips the write in that case.
     */
    private static SharedPreferences.Editor getEditor() {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? null : prefs.edit();
    }

    private static SharedPreferences getPrefs() {
        Context context = GameSDKImpl.get().getAppContext();
        return context == null ? null : context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putString(key, value).apply();
            // Storing the user info also records the current device id under the cached key. A
            // null or empty id leaves the previous cached value untouched, and a failure here does
            // not undo the user-info write.
            if ("user_info".equals(key)) {
                try {
                    String deviceId = DeviceIdProvider.getDeviceId();
                    if (deviceId != null && !deviceId.isEmpty()) {
                        Logger.info("Storage", "Binding Device ID to User Info. Device ID: " + deviceId);
                        editor.putString(KEY_CACHED_DEVICE_ID, deviceId).apply();
                    }
                } catch (Exception e) {
                    Logger.logUnhandled(e);
                }
            }
        }
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putInt(key, value).apply();
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            editor.putBoolean(key, value).apply();
        }
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = getEditor();
        if (editor != null) {
            try {
                editor.remove(key).apply();
            } catch (Exception e) {
                Logger.logUnhandled(e);
            }
        }
    }

    public static void clearAll() {
        clearUserInfo();
        remove(KEY_CACHED_DEVICE_ID);
        remove(KEY_RECENT_ACCOUNTS);
    }

    /**
     * This also clears the user_age and real_auth keys that the real-name flow writes.
     */
    public static void clearUserInfo() {
        remove("user_info");
        remove("real_auth");
        remove("user_age");
        remove("login_type");
        remove("phone_number");
        remove("wx_login_info");
    }

    /**
     * Never returns null; a parse failure is logged and the records parsed so far, possibly none,
     * are returned.
     */
    public static ArrayList<AccountRecord> getRecentAccounts() {
        ArrayList<AccountRecord> list = new ArrayList<>();
        try {
            String jsonStr = getString(KEY_RECENT_ACCOUNTS, "[]");
            // A value starting with '{' is the older format: an object mapping each account to its
            // token. Every entry becomes a phone-channel record, and the list is rewritten at once
            // as an array, keeping only the first five.
            if (jsonStr != null && jsonStr.trim().startsWith("{")) {
                JSONObject legacyJson = new JSONObject(jsonStr);
                Iterator<String> keys = legacyJson.keys();
                while (keys.hasNext()) {
                    String mobile = keys.next();
                    String token = legacyJson.optString(mobile);
                    AccountRecord record = new AccountRecord();
                    record.setAccount(mobile);
                    record.setToken(token);
                    record.setChannel("Phone");
                    list.add(record);
                }
                saveRecent(list);
            } else {
                JSONArray array = new JSONArray(jsonStr);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    AccountRecord record = new AccountRecord();
                    record.setChannel(obj.optString("channel"));
                    record.setUserName(obj.optString("userName"));
                    record.setToken(obj.optString("token"));
                    record.setAccount(obj.optString("account"));
                    // Entries without a userId fall back to an openId field.
                    String userId = obj.optString("userId");
                    if (userId == null || userId.isEmpty()) {
                        userId = obj.optString("openId");
                    }
                    record.setUserId(userId);
                    list.add(record);
                }
            }
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
        return list;
    }

    /**
     * The record passed in may be changed, because mergeRecent copies a matching stored entry's
     * userId and userName onto it.
     */
    public static void addRecent(AccountRecord newRecord) {
        try {
            ArrayList<AccountRecord> list = mergeRecent(getRecentAccounts(), newRecord);
            saveRecent(list);
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }

    /**
     * The rule depends on what the removed record carries. A non-empty userId removes every entry
     * with that userId. Otherwise, a non-null account and token remove entries equal in both.
     * Otherwise, entries whose account equals the removed account, with null matching null, are
     * removed.
     */
    public static void removeRecent(AccountRecord removed) {
        try {
            ArrayList<AccountRecord> list = getRecentAccounts();
            ArrayList<AccountRecord> keep = new ArrayList<>();
            for (AccountRecord record : list) {
                String userId = removed.getUserId();
                if (userId != null && !userId.isEmpty()) {
                    if (!equalsSafe(record.getUserId(), userId)) {
                        keep.add(record);
                    }
                    continue;
                }
                if (removed.getAccount() != null && removed.getToken() != null) {
                    if (equalsSafe(record.getAccount(), removed.getAccount()) && equalsSafe(record.getToken(), removed.getToken())) {
                        continue;
                    }
                    keep.add(record);
                    continue;
                }
                if (!equalsSafe(record.getAccount(), removed.getAccount())) {
                    keep.add(record);
                }
            }
            saveRecent(keep);
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }

    /**
     * Only the first five records are written, and the rest are dropped without notice.
     */
    public static void saveRecent(List<AccountRecord> records) {
        try {
            JSONArray array = new JSONArray();
            int count = 0;
            for (AccountRecord record : records) {
                count++;
                if (count > 5) {
                    break;
                }
                JSONObject obj = new JSONObject();
                obj.put("channel", record.getChannel());
                obj.put("userName", record.getUserName());
                obj.put("token", record.getToken());
                obj.put("account", record.getAccount());
                obj.put("userId", record.getUserId());
                array.put(obj);
            }
            putString(KEY_RECENT_ACCOUNTS, array.toString());
        } catch (Exception e) {
            Logger.logUnhandled(e);
        }
    }

    /**
     * Each stored entry for the same account as the new record is dropped after lending it a
     * missing userId or userName. If the new record's channel passes isTaptap, stored entries on
     * that channel are dropped too. The new record then goes first and the list is cut to five;
     * for example, old [A, B, C, D, E] plus B' matching B gives [B', A, C, D, E].
     */
    private static ArrayList<AccountRecord> mergeRecent(ArrayList<AccountRecord> oldList, AccountRecord newRecord) {
        ArrayList<AccountRecord> newList = new ArrayList<>();
        boolean newIsTaptap = isTaptap(newRecord.getChannel());
        for (AccountRecord record : oldList) {
            if (isSameAccount(record, newRecord)) {
                if (shouldReplaceUserId(record, newRecord)) {
                    newRecord.setUserId(record.getUserId());
                }
                if (shouldFillUserName(record, newRecord)) {
                    newRecord.setUserName(record.getUserName());
                }
            } else if (!newIsTaptap || !isSameChannel(record, newRecord)) {
                newList.add(record);
            }
        }
        newList.add(0, newRecord);
        ArrayList<AccountRecord> result = new ArrayList<>();
        int count = 0;
        for (AccountRecord record2 : newList) {
            count++;
            if (count > 5) {
                break;
            }
            result.add(record2);
        }
        return result;
    }

    /**
     * When both records have a userId, only the ids decide. Otherwise equal non-null accounts
     * decide, so a record with an id can match one without an id by account alone.
     */
    private static boolean isSameAccount(AccountRecord existing, AccountRecord incoming) {
        boolean existingHasUserId;
        String existingId = existing.getUserId();
        String incomingId = incoming.getUserId();
        boolean existingBlank = existingId == null || existingId.isEmpty();
        boolean incomingBlank = incomingId == null || incomingId.isEmpty();
        existingHasUserId = !existingBlank;
        boolean incomingHasUserId = !incomingBlank;
        if (existingHasUserId && incomingHasUserId) {
            return existingId.equals(incomingId);
        }
        String existingAccount = existing.getAccount();
        String incomingAccount = incoming.getAccount();
        return existingAccount != null && existingAccount.equals(incomingAccount);
    }

    private static boolean isSameChannel(AccountRecord existing, AccountRecord incoming) {
        return existing.getChannel() != null && existing.getChannel().equalsIgnoreCase(incoming.getChannel());
    }

    private static boolean isTaptap(String channel) {
        return channel != null && "Taptap".equalsIgnoreCase(channel);
    }

    /**
     * True only when the stored record has a userId and the incoming one lacks it.
     */
    private static boolean shouldReplaceUserId(AccountRecord existing, AccountRecord incoming) {
        String existingId = existing.getUserId();
        String incomingId = incoming.getUserId();
        boolean existingBlank = existingId == null || existingId.isEmpty();
        boolean incomingBlank = incomingId == null || incomingId.isEmpty();
        boolean existingHasUserId = !existingBlank;
        boolean incomingHasUserId = !incomingBlank;
        if (existingHasUserId && incomingHasUserId) {
            return false;
        }
        if (incomingHasUserId || !existingHasUserId) {
            return false;
        }
        return true;
    }

    private static boolean shouldFillUserName(AccountRecord existing, AccountRecord incoming) {
        String existingName = existing.getUserName();
        String incomingName = incoming.getUserName();
        boolean existingHasName = existingName != null && !existingName.isEmpty();
        boolean incomingBlank = incomingName == null || incomingName.isEmpty();
        return incomingBlank && existingHasName;
    }

    private static boolean equalsSafe(String left, String right) {
        if (left == null && right == null) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.equals(right);
    }
}
