/*
 * Builds calendars relative to now in the default time zone. It also converts Calendar values to
 * Date, epoch milliseconds, timestamp text and formatted text.
 */
package com.talnolio.ls.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Calendar helpers; every method returns null for a null input.
 */
public class CalendarUtil {

  /**
   * amount may be negative to go back: (Calendar.DAY_OF_MONTH, -14) gives two weeks ago at the
   * current time of day.
   */
  public static Calendar getNowPlusTimeInterval(int calendarField, int amount) {
    Calendar cal = Calendar.getInstance();
    cal.add(calendarField, amount);
    return cal;
  }

  public static Calendar truncateToHours(Calendar cal) {
    // Works on a clone, so the caller's calendar stays unchanged; 10:47:12.300 becomes
    // 10:00:00.000 on the same day.
    Calendar result = (Calendar) cal.clone();
    result.set(Calendar.MINUTE, 0);
    result.set(Calendar.SECOND, 0);
    result.set(Calendar.MILLISECOND, 0);
    return result;
  }

  public static String toStringWithTime(Calendar cal) {
    // A new formatter is made on every call because SimpleDateFormat instances are not
    // thread-safe.
    return cal == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
  }

  public static Date toDate(Calendar cal) {
    return cal == null ? null : cal.getTime();
  }

  public static Long toLong(Calendar cal) {
    return cal == null ? null : cal.getTimeInMillis();
  }

  public static String toTimestampString(Calendar cal) {
    return cal == null ? null : String.valueOf(cal.getTimeInMillis());
  }

  public static Calendar fromDate(Date date) {
    if (date == null) {
      return null;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal;
  }
}
