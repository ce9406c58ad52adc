/*
 * Small bridges between legacy Date and java.time: moving a Date by a Duration and formatting it
 * as local text.
 */
package cn.draleto.tower.utils.common;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateHelper {

    public static Date plusDurationOfDate(Date date, Duration duration) {
        // Adds on the Instant timeline, so time zones and daylight saving do not shift the result.
        // Date.from keeps only milliseconds.
        return Date.from(date.toInstant().plus(duration));
    }

    /**
     * 按系统时区格式化
     */
    public static String formatDateTime(Date date, DateTimeFormatter formatter) {
        return date.toInstant().atZone(ZoneId.systemDefault()).format(formatter);
    }
}
