/*
 * Formats the current time as a date or an hour string in a given time zone, and formats an
 * epoch-millisecond timestamp in the JVM default zone. Each method builds its own
 * SimpleDateFormat, so no two calls share a formatter.
 */
package app.cps;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期工具。
 */
public class DateUtil {

    /** 指定时区的当日日期字符串，格式 yyyy-MM-dd。 */
    public static String formatDate(TimeZone timeZone) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // formatDate and formatHour each read the clock separately. Calling both around midnight
        // can give a date and an hour from opposite sides of midnight.
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date());
    }

    /** 指定时区的当前小时，格式 HH。 */
    public static String formatHour(TimeZone timeZone) {
        DateFormat sdf = new SimpleDateFormat("HH", Locale.CHINA);
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date());
    }

    /** 时间戳格式化，例如 "2026-06-05 19:03:57.003" */
    public static String formatTimestamp(long timeMillis) {
        // No time zone is set here, so the text follows TimeZone.getDefault(), the zone whose ID
        // getTimeZoneId reports.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        return sdf.format(new Date(timeMillis));
    }

    /** 当前 TimeZone ID，例如 "Asia/Shanghai" */
    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }
}
