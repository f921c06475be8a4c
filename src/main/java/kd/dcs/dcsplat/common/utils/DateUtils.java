/*
 * Works through a fresh Calendar in the JVM's default zone and locale on every call, so no state
 * is shared. The week and month ends are built on the starts.
 */
package kd.dcs.dcsplat.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：零点、加减天数、本周及本月的起止（止为下一周期的零点，不含）
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** The date at 00:00:00.000 of its day. */
    public static Date getZeroTimeOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** Monday 00:00 of this week. */
    public static Date getCurrentWeekDateStart() {
        Calendar calendar = Calendar.getInstance();
        // Zeroing the time first makes the result land at 00:00 after the step back.
        calendar.setTime(getZeroTimeOfDay(new Date()));
        // Calendar numbers Sunday 1 to Saturday 7, so this gives the days since Monday: Monday
        // (2+5)%7=0, Sunday (1+5)%7=6, Saturday (7+5)%7=5.
        int fromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -fromMonday);
        return calendar.getTime();
    }

    /** Monday 00:00 of next week. */
    public static Date getCurrentWeekDateEnd() {
        return addDays(getCurrentWeekDateStart(), 7);
    }

    /** The first day of this month, 00:00. */
    public static Date getCurrentMonthStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getZeroTimeOfDay(new Date()));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** The first day of next month, 00:00. */
    public static Date getCurrentMonthEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getCurrentMonthStart());
        // Adding a month from day 1 never hits a shorter month's end, so no day is clamped.
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTime();
    }
}
