/*
 * Formats dates as day or month text and finds the Monday-to-Sunday week and the month that
 * contain a date. Each boundary method first passes the date through
 * OrgBasedCalendarModel.nomalize and then shifts or sets a day field.
 */
package kd.mmc.mrp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * 预测的日期工具：日、月的格式，周（周一至周日）与月的首末日，均为当天零点
 */
public class DateUtils {

    /** yyyy-MM-dd，可按字符串比较先后 */
    public static String formatDate(Date date) {
        // A new SimpleDateFormat is made on each call because instances are not thread-safe and so
        // cannot be shared between callers on different threads.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** yyyy-MM */
    public static String formatMonthDate(Date date) {
        return new SimpleDateFormat("yyyy-MM").format(date);
    }

    public static Date getMondayDateOfWeek(Date date) {
        Calendar cal = dayOf(date);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 is the number of days since
        // Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6, which places Sunday at
        // the end of the previous Monday's week.
        int offset = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        cal.add(Calendar.DATE, -offset);
        return cal.getTime();
    }

    public static Date getSundayDateOfWeek(Date date) {
        // Adding six days to that week's Monday gives its Sunday.
        Calendar cal = dayOf(getMondayDateOfWeek(date));
        cal.add(Calendar.DATE, 6);
        return cal.getTime();
    }

    public static Date getFirstDayOfMonth(Date date) {
        Calendar cal = dayOf(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    public static Date getLastDayOfMonth(Date date) {
        Calendar cal = dayOf(date);
        // getActualMaximum follows the month and year in the calendar, for example 29 for February
        // of a leap year and 30 for April.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * Uses a default-zone Calendar and normalizes it before any field is changed.
     */
    private static Calendar dayOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        OrgBasedCalendarModel.nomalize(cal);
        return cal;
    }
}
