/*
 * Shifts dates across an organisation's working calendar, where a day is a rest day only if its
 * midnight millis is in restDays. Both getDate variants first cut the time to midnight, so
 * restDays must hold midnight values in the JVM default time zone.
 */
package kd.mmc.mrp.model.date;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * 组织的工作日历：休息日以外的日子为工作日（没有日历时每天都工作）
 */
public class OrgBasedCalendarModel {

    /** 休息日（当天零点的毫秒数） */
    private final Set<Long> restDays;

    public OrgBasedCalendarModel(Set<Long> restDays) {
        this.restDays = restDays;
    }

    /** 截为当天零点 */
    public static void nomalize(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private boolean isWorkDay(Calendar cal) {
        return !restDays.contains(cal.getTimeInMillis());
    }

    /** 从 base 起向前（backward）或向后数 workDays 个工作日的日期 */
    public Calendar getDate(Date base, boolean backward, int workDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(base);
        nomalize(cal);
        // The start day itself is not counted. With Saturday and Sunday resting, a Friday base and
        // workDays 1 forward gives Monday, while workDays 0 returns the base day even if it is a
        // rest day.
        for (int i = 0; i < workDays; i++) {
            do {
                cal.add(Calendar.DATE, backward ? -1 : 1);
            } while (!isWorkDay(cal));
        }
        return cal;
    }

    /** 当天为工作日时为当天，否则为之前（backward）或之后最近的工作日 */
    public Calendar getDate(Date date, boolean backward) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        nomalize(cal);
        while (!isWorkDay(cal)) {
            cal.add(Calendar.DATE, backward ? -1 : 1);
        }
        return cal;
    }
}
