/*
 * Works on java.util.Date through Calendar, in the default time zone. It formats dates, widens a
 * date to its day's first or last millisecond, compares year and month, and builds the two fixed
 * validity bounds. getDayEndTime builds on getDayStartTime, and both bounds go through the private
 * date helper.
 */
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers: formatting, whole-day bounds, same-month checks and the default validity span of
 * cost records (from 1900-01-01 to 2999-12-31).
 */
public class DateUtils {

    private DateUtils() {
    }

    /** The date in the given pattern, e.g. "yyyy-MM-dd"; null for a null date. */
    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat is made per call because that class keeps state while formatting
        // and cannot be shared across threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** 00:00:00.000 of the date's day. */
    public static Date getDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** 23:59:59.999 of the date's day. */
    public static Date getDayEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        // The end comes from the next midnight minus one millisecond. For example, 10:20 on some
        // day becomes 00:00:00.000 of the following day, and minus 1 ms that is 23:59:59.999.
        // Adding a day, instead of setting 23:59, also holds on days with a clock change.
        calendar.setTime(getDayStartTime(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /** Whether both dates fall in the same month of the same year. */
    public static boolean isSameYearMonth(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // Both fields are compared, because MONTH alone would match the same month in different
        // years.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
    }

    /** Start of validity a new cost record gets: 1900-01-01. */
    public static Date getDefaultEffectDate() {
        return date(1900, Calendar.JANUARY, 1);
    }

    /** End of validity a new cost record gets: 2999-12-31. */
    public static Date getDeFaultExpDate() {
        return date(2999, Calendar.DECEMBER, 31);
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() wipes the current time that getInstance filled in. Without it the bound would
        // carry today's hours and milliseconds instead of midnight.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
