/*
 * Static logging facade: each message has sensitive key–value pairs masked, is printed to logcat
 * when the configured level allows, and is forwarded to an optional file sink whatever the level.
 * When a caller passes only a string tag, the calling stack frame is located, its class is mapped
 * to a module by package prefix, and the module and source file name become a LogTag. That LogTag
 * carries a readable tag and a logcat tag capped at 23 characters. Level and masking are
 * process-wide static settings changed through setLevel and setMaskSensitive.
 */
package log;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Logger {
    /**
     * Maps normalized module names to short logcat prefixes. It is filled once in the static
     * initializer and afterwards only read by resolveModule.
     */
    private static final Map<String, String> moduleNames = new HashMap<>();
    // Levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose; 0 prints nothing.
    private static int level = 0;
    /**
     * When true, log passes every message through maskSensitiveText before it reaches either
     * logcat or the file sink.
     */
    private static boolean maskSensitive = true;
    private static boolean fileEnabled;
    private static LogFileWriter fileSink;
    /**
     * Group 1 is a listed key name, matched case-insensitively with optional underscores, plus its
     * = or : separator. Group 2 is the value up to the next comma, whitespace or closing brace.
     * For example, in "user_id=12345678, x" group 2 is "12345678".
     */
    private static final Pattern sensitivePattern = Pattern.compile("(?i)(\\b(?:cp_?order_?id|order_?id|user_?id|uid|account_?id|open_?id|device_?id|distinct_?id|ta_?distinct_?id|ta_?account_?id|oaid|imei|android_?id|phone(?:num)?|mobile|token|app_?key)\\b\\s*[=:]\\s*)([^,\\s}]+)");
    /**
     * Immutable pair of a normalized module and a simple file name, with both tag forms computed
     * once in the constructor. Callers get instances through newLogTag, and Logger also builds
     * them internally.
     */
    public static final class LogTag {
        private final String file;
        private final String logcatTag;
        private final String module;
        private final String plainTag;


        public String getFile() {
            return file;
        }
        public String getLogcatTag() {
            return logcatTag;
        }

        public String getPlainTag() {
            return plainTag;
        }
        public String getModule() {
            return module;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s (%s)", plainTag, logcatTag);
        }

        /**
         * Module and file are normalized first, and both tag formats are then built from the
         * normalized values.
         */
        private LogTag(String module, String file) {
            this.module = normalizeModule(module);
            this.file = getSimpleName(file);
            this.plainTag = formatPlainTag(this.module, this.file);
            this.logcatTag = formatTag(this.module, this.file);
        }
    }

    public static LogTag newLogTag(String module, String file) {
        return new LogTag(module, file);
    }

    /**
     * Strips a .java or .kt suffix, then any directory part, then any inner-class part. For
     * example, "src/auth/Foo$Bar.java" becomes "src/auth/Foo$Bar", then "Foo$Bar", then "Foo". A
     * name ending in a slash is left unchanged, and a leading '$' is kept because only positions
     * above 0 are cut.
     */
    static String getSimpleName(String value) {
        if (value == null) return "";
        String name = value.trim();
        if (name.endsWith(".java")) {
            name = name.substring(0, name.length() - 5);
        } else if (name.endsWith(".kt")) {
            name = name.substring(0, name.length() - 3);
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < name.length()) {
            name = name.substring(slash + 1);
        }
        int inner = name.indexOf('$');
        if (inner > 0) {
            name = name.substring(0, inner);
        }
        return name;
    }

    static String getStackTraceText(Throwable e) {
        return e == null ? "" : Log.getStackTraceString(e);
    }

    /**
     * Synchronized on Logger.class, so entries from any thread reach the sink one at a time. The
     * sink reference is copied to a local once before the null check.
     */
    private static synchronized void dispatchToFile(int priority, LogTag tag, String message, Throwable e) {
        if (fileEnabled) {
            LogFileWriter writer = fileSink;
            if (writer != null) {
                writer.write(priority, tag, message, e);
            }
        }
    }

    /**
     * ("base:api", "Foo.java") gives "base:api/Foo". When both parts are empty the result is
     * "RenralixGameSDK".
     */
    private static String formatPlainTag(String module, String file) {
        String normalizedModule = normalizeModule(module);
        String normalizedFile = getSimpleName(file);
        if (normalizedModule.length() == 0) {
            return normalizedFile.length() == 0 ? "RenralixGameSDK" : normalizedFile;
        }
        if (normalizedFile.length() == 0) {
            return normalizedModule;
        }
        return normalizedModule + "/" + normalizedFile;
    }

    static String normalizeModule(String module) {
        if (module == null) return "";
        String value = module.trim();
        while (value.startsWith(":")) {
            value = value.substring(1);
        }
        return value;
    }

    /**
     * Builds the logcat tag as prefix/name in at most 23 characters: the name gets 22 minus the
     * prefix length. For example, prefix "ZZApi" leaves 17, so "AuthActionHandler" fits exactly as
     * "ZZApi/AuthActionHandler". A prefix of 22 or more characters is returned alone, cut to 23,
     * with no slash.
     */
    private static String formatTag(String module, String file) {
        String tag = resolveModule(module);
        String simpleName = sanitizeTag(getSimpleName(file));
        if (simpleName.length() == 0) {
            simpleName = "Log";
        }
        int remain = 22 - tag.length();
        if (remain <= 0) {
            return truncate(tag, 23);
        }
        String suffix = truncate(simpleName, remain);
        return tag + "/" + suffix;
    }

    /**
     * Checks the explicit map first, then the prefix rules, then falls back to the last
     * colon-separated segment. For example, "cn:feature:advert-tencent" is not in the map but
     * starts with "cn:feature:advert", giving "ZZAdvert", while "cn:feature:gromore" falls through
     * to "gromore".
     */
    private static String resolveModule(String module) {
        String normalized = normalizeModule(module);
        String mapped = moduleNames.get(normalized);
        if (mapped != null) return mapped;
        if (normalized.startsWith("cn:feature:advert")) return "ZZAdvert";
        if (normalized.startsWith("cn:channel:")) return "ZZChannel";
        if (normalized.length() == 0) return "ZZLog";
        int colon = normalized.lastIndexOf(':');
        String fallback = colon >= 0 ? normalized.substring(colon + 1) : normalized;
        return sanitizeTag(fallback);
    }

    /**
     * Keeps only letters, digits, '_', '-' and '.'. A non-empty input that loses every character
     * becomes "Log", while null or empty input stays empty so that formatTag can substitute its
     * own default.
     */
    private static String sanitizeTag(String value) {
        if (value == null || value.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
                sb.append(c);
            }
        }
        String result = sb.toString();
        return result.length() == 0 ? "Log" : result;
    }

    /**
     * Returns at most the first maxLength characters, and a non-positive limit gives an empty
     * string.
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) return "";
        if (maxLength <= 0) return "";
        if (value.length() <= maxLength) return value;
        return value.substring(0, maxLength);
    }

    static {
        moduleNames.put("cn:selteto:payment", "ZZPay");
        moduleNames.put("cn:selteto:gamesdk", "ZZGame");
        moduleNames.put("cn:selteto:renralix", "ZZRenralix");
        moduleNames.put("bamboo:welnevia", "Bamboo");
        moduleNames.put("base:common", "ZZCommon");
        moduleNames.put("base:api", "ZZApi");
        moduleNames.put("base:ui", "ZZUi");
        moduleNames.put("base:ui-resource", "ZZUiRes");
        moduleNames.put("feature:push", "ZZPush");
        moduleNames.put("feature:errorreport", "ZZErr");
        moduleNames.put("feature:share", "ZZShare");
        moduleNames.put("dev:fast-tools", "ZZFast");
    }


    public static void setMaskSensitive(boolean enabled) {
        maskSensitive = enabled;
    }

    /**
     * Clamps to 0..5, so 9 becomes 5 and -2 becomes 0. It then logs the result at info level,
     * which is printed only when the new level is 3 or higher.
     */
    public static void setLevel(int l) {
        if(l > 5) {
            level = 5;
        } else {
            level = Math.max(l, 0);
        }
        log(3, newLogTag("base:common", "SDKLog"), "setLevel: " + level, null);
    }

    /**
     * The fixed fallback tag is used only when the calling class maps to no module or its frame
     * has no file name.
     */
    public static void debug(String message) {
        log(4, callerTag("RenralixGameSDK"), message, null);
    }

    public static void debugWithTag(String tag, String message) {
        log(4, callerTag(tag), message, null);
    }

    /**
     * In each of these wrappers the tag argument is only a fallback. When the calling class maps
     * to a module, the tag is built from that module and the caller's source file instead.
     */
    public static void info(String tag, String message) {
        log(3, callerTag(tag), message, null);
    }

    public static void warn(String tag, String message) {
        log(2, callerTag(tag), message, null);
    }

    public static void error(String tag, String message) {
        log(1, callerTag(tag), message, null);
    }

    public static void warnWithThrowable(String tag, String message, Throwable e) {
        log(2, callerTag(tag), message, e);
    }

    public static void errorWithThrowable(String tag, String message, Throwable e) {
        log(1, callerTag(tag), message, e);
    }

    /**
     * Always logs at error level. Unlike callerTag, an unmapped class still uses the frame's file
     * name rather than the fallback, so the tag names the source file that called logUnhandled.
     */
    public static void logUnhandled(Throwable e) {
        if (e == null) return;
        StackTraceElement element = findCallerElement();
        if (element == null) {
            errorWithThrowable("RenralixGameSDK", "Unhandled exception", e);
            return;
        }
        String module = moduleOf(element.getClassName());
        String file = element.getFileName();
        LogTag tag = module.length() == 0 ? new LogTag("", file != null ? file : "RenralixGameSDK")
            : new LogTag(module, file != null ? file : "RenralixGameSDK");
        logWithTag(tag, "Unhandled exception", e);
    }

    public static void logWithTag(LogTag tag, String message, Throwable throwable) {
        log(1, tag, message, throwable);
    }

    /**
     * The parameter shadows the static field, hence the qualified Logger.level in the comparison.
     * Masking runs before both outputs, so neither sees raw values, and the file sink gets every
     * entry whatever the level. With level 0 nothing reaches logcat.
     */
    private static void log(int level, LogTag tag, String message, Throwable throwable) {
        String safeMessage = message == null ? "" : message;
        LogTag safeTag = tag == null ? callerTag("RenralixGameSDK") : tag;
        safeMessage = maskSensitiveText(safeMessage);
        String content = formatMessage(safeTag, safeMessage);
        if (Logger.level >= level) {
            printLogcat(level, safeTag.logcatTag, content, throwable);
            onLogged(level, safeTag, safeMessage, throwable);
        }
        dispatchToFile(level, safeTag, safeMessage, throwable);
    }

    /**
     * Levels 1 to 5 map to Log.e, w, i, d and v. Any other value is printed with Log.i, and its
     * throwable is dropped.
     */
    private static void printLogcat(int level, String tag, String content, Throwable throwable) {
        switch (level) {
            case 1:
                if (throwable == null) {
                    Log.e(tag, content);
                } else {
                    Log.e(tag, content, throwable);
                }
                break;
            case 2:
                if (throwable == null) {
                    Log.w(tag, content);
                } else {
                    Log.w(tag, content, throwable);
                }
                break;
            case 3:
                if (throwable == null) {
                    Log.i(tag, content);
                } else {
                    Log.i(tag, content, throwable);
                }
                break;
            case 4:
                if (throwable == null) {
                    Log.d(tag, content);
                } else {
                    Log.d(tag, content, throwable);
                }
                break;
            case 5:
                if (throwable == null) {
                    Log.v(tag, content);
                } else {
                    Log.v(tag, content, throwable);
                }
                break;
            default:
                Log.i(tag, content);
                break;
        }
    }

    private static void onLogged(int level, LogTag tag, String message, Throwable throwable) {
        // Hook called for each printed entry; does nothing.
    }


    /**
     * Produces the logcat line, e.g. "[base:api/Foo] done". The file sink instead stores the
     * message and the tag fields separately.
     */
    static String formatMessage(LogTag tag, String message) {
        LogTag safeTag = tag == null ? callerTag("RenralixGameSDK") : tag;
        String safeMessage = message == null ? "" : message;
        return "[" + safeTag.plainTag + "] " + safeMessage;
    }

    /**
     * Builds a tag from the first frame outside Logger. For example,
     * Logger.error("AuthActionHandler", ...) called from auth.AuthActionHandler maps to no module.
     * The tag is then LogTag("", "AuthActionHandler"), with readable tag "AuthActionHandler" and
     * logcat tag "ZZLog/AuthActionHandler".
     */
    private static LogTag callerTag(String fallback) {
        StackTraceElement element = findCallerElement();
        if (element == null) {
            return new LogTag("", fallback);
        }
        String module = moduleOf(element.getClassName());
        String file = element.getFileName();
        if (module.length() == 0) {
            return new LogTag("", fallback);
        }
        return new LogTag(module, file == null || file.length() == 0 ? fallback : file);
    }

    /**
     * Returns the first frame after a Logger frame whose class is not Thread, Logger or
     * LogFileWriter, or null if every frame is skipped.
     */
    private static StackTraceElement findCallerElement() {
        // Frames before the first Logger frame belong to the stack walk itself and are passed over
        // through this flag, so the search effectively starts at the logging entry point.
        boolean seenLogger = false;
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (className == null) continue;
            if (className.equals(Logger.class.getName())) {
                seenLogger = true;
                continue;
            }
            if (!seenLogger) continue;
            if (className.equals(Thread.class.getName())) continue;
            if (className.equals(LogFileWriter.class.getName())) continue;
            return element;
        }
        return null;
    }

    /**
     * Order matters because narrower prefixes must precede broader ones, e.g. the
     * com.welnevia.advert.tencent. prefix before com.welnevia.advert., which precedes
     * com.welnevia.. Unknown classes give "", which makes callers fall back.
     */
    private static String moduleOf(String className) {
        // For example, com.welnevia.renralix.X maps to "cn:selteto:renralix", which resolveModule
        // then turns into "ZZRenralix" through the map.
        if (className == null) return "";
        if (className.startsWith("com.selteto.api.")) return "base:api";
        if (className.startsWith("com.selteto.common.")) return "base:common";
        if (className.startsWith("com.selteto.ui.")) return "base:ui";
        if (className.startsWith("com.selteto.push.")) return "feature:push";
        if (className.startsWith("com.selteto.errorreport.")) return "feature:errorreport";
        if (className.startsWith("com.mibelix.sdk.devtools.")) return "dev:fast-tools";
        if (className.startsWith("com.selteto.payment.")) return "cn:selteto:payment";
        if (className.startsWith("com.renralix.gamesdk.")) return "cn:selteto:gamesdk";
        if (className.startsWith("com.welnevia.renralix.")) return "cn:selteto:renralix";
        if (className.startsWith("com.welnevia.advert.bytedance.")) return "cn:feature:advert-bytedance";
        if (className.startsWith("com.welnevia.advert.reyun.")) return "cn:feature:advert-reyun";
        if (className.startsWith("com.welnevia.advert.tencent.")) return "cn:feature:advert-tencent";
        if (className.startsWith("com.welnevia.advert.")) return "cn:feature:advert";
        if (className.startsWith("com.lorritix.gromore.")) return "cn:feature:gromore";
        if (className.startsWith("com.welnevia.taptap.")) return "cn:channel:taptap";
        if (className.startsWith("com.welnevia.kuaibao.")) return "cn:channel:kuaibao";
        if (className.startsWith("com.welnevia.bilibili.")) return "cn:channel:bilibili";
        if (className.startsWith("com.mibelix.game.")) return "bamboo:welnevia";
        if (className.startsWith("com.welnevia.")) return "bamboo:welnevia";
        if (className.startsWith("com.tencent.assistant.minisdk.")) return "bamboo:welnevia";
        return "";
    }

    /**
     * Each match keeps group 1 and replaces only the value. Matcher.quoteReplacement is needed
     * because a value containing '$' or '\' would otherwise be read as a group reference. For
     * example, "token=abcdef99" becomes "token=ab****99".
     */
    private static String maskSensitiveText(String text) {
        if (!maskSensitive || text == null || text.length() == 0) return text == null ? "" : text;
        Matcher matcher = sensitivePattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group(1) + maskValue(matcher.group(2));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Values of up to 4 characters are hidden completely, so "1234" gives "****". Longer ones keep
     * their first and last two characters, so "123456" gives "12****56".
     */
    private static String maskValue(String value) {
        if (value == null || value.length() <= 4) {
            return "****";
        }
        return value.substring(0, 2) + "****" + value.substring(value.length() - 2);
    }

    /**
     * Supplies the file sink's levelName field. An unknown level falls back to its number, so 7
     * gives "7".
     */
    static String levelName(int level) {
        switch (level) {
            case 1:
                return "E";
            case 2:
                return "W";
            case 3:
                return "I";
            case 4:
                return "D";
            case 5:
                return "V";
            default:
                return String.valueOf(level);
        }
    }
}
