/*
 * Decides whether a saved account record, or another user, refers to the same person as a given
 * UserInfo. It compares trimmed user ids and, for phone channels, unmasked phone numbers.
 */
package com.renralix.gamesdk.common;

import model.AccountRecord;
import model.UserInfo;

public final class AccountMatcher {

    public static boolean isPhoneType(String channel) {
        return "Phone".equals(channel)
                || "Phone_Quick".equals(channel);
    }

    private static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static String firstNonBlank(String first, String second) {
        return isNotBlank(first) ? first : second;
    }

    private static boolean isUnmasked(String value) {
        return isNotBlank(value) && !value.contains("*");
    }

    private static boolean equalsTrimmed(String first, String second) {
        return isNotBlank(second) && first.trim().equals(second.trim());
    }

    /**
     * A blank userId or a masked account (one containing '*') skips that comparison, and when
     * nothing is comparable the result is true. For example, account "abc*ghij" on a phone channel
     * is decided by user id alone. An unmasked account only matches if the target's phone is also
     * unmasked and equal after trimming.
     */
    private static boolean matchesFields(String channel, String userId, String account,
            UserInfo user) {
        if (user == null) {
            return false;
        }
        if (isNotBlank(userId) && !equalsTrimmed(userId, user.getUserId())) {
            return false;
        }
        if (isPhoneType(channel) && isUnmasked(account)) {
            String phone = firstNonBlank(user.getMobileAccount(), user.getMobile());
            return isUnmasked(phone) && equalsTrimmed(account, phone);
        }
        return true;
    }

    public static boolean matchesAccount(AccountRecord record, UserInfo user) {
        if (record == null) {
            return false;
        }
        return matchesFields(record.getChannel(), record.getUserId(), record.getAccount(), user);
    }

    public static boolean matchesUser(UserInfo user, UserInfo target) {
        if (user == null) {
            return false;
        }
        // mobileAccount is preferred over mobile as the phone to compare.
        String phone = firstNonBlank(user.getMobileAccount(), user.getMobile());
        return matchesFields(user.getChannel(), user.getUserId(), phone, target);
    }
}
