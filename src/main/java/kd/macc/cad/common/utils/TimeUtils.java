/*
 * Builds Date bounds from today's date in the system time zone, and hands day-end requests on to
 * DateUtils.
 */
package kd.macc.cad.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Time bounds relative to today.
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /** 23:59:59.999 of the date's day. */
    public static Date getDayEndTime(Date date) {
        return DateUtils.getDayEndTime(date);
    }

    /**
     * A bound of the current "month" (its first day with LocalTime.MIN, its last day with
     * LocalTime.MAX) or, for any other unit, of today, at the given time of day.
     */
    public static Date getTime(String unit, LocalTime time) {
        LocalDate today = LocalDate.now();
        LocalDate day = today;
        if ("month".equals(unit)) {
            // Only LocalTime.MAX picks the month's last day, and any other time lands on the first
            // day. In a 30-day month, MAX gives day 30 at 23:59:59.999999999, which Date cuts to
            // .999.
            day = LocalTime.MAX.equals(time) ? today.withDayOfMonth(today.lengthOfMonth()) : today.withDayOfMonth(1);
        }
        // The local date and time are turned into an instant through the system default zone.
        return Date.from(LocalDateTime.of(day, time).atZone(ZoneId.systemDefault()).toInstant());
    }
}
