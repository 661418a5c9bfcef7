/*
 * Formats dates as day text or as day-and-time text in the default time zone, and parses the
 * day-and-time form back. It also compares two dates by calendar day.
 */
package com.talnolio.ls.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Date formatting for the UI and reports; formatting a null date gives null.
 */
public class DateUtil {

  public static final String DATE_FORMAT = "yyyy-MM-dd";
  public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static String toUiDateFormat(Date date) {
    // A new formatter is made per call because SimpleDateFormat keeps mutable state and must not
    // be shared between threads.
    return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
  }

  public static String toUiDateTimeFormat(Date date) {
    return date == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
  }

  public static String toString(Date date) {
    return toUiDateFormat(date);
  }

  /**
   * Parses "yyyy-MM-dd HH:mm:ss"; an unparsable text throws IllegalArgumentException.
   */
  public static Date fromString(String text) {
    try {
      // The formatter is lenient by default, so out-of-range fields roll over instead of failing,
      // and text after a full match is ignored.
      return new SimpleDateFormat(DATE_TIME_FORMAT).parse(text);
    } catch (ParseException e) {
      throw new IllegalArgumentException("Invalid date: " + text, e);
    }
  }

  public static boolean equalByDay(Date d1, Date d2) {
    // Returns false when either date is null, rather than the IllegalArgumentException that
    // isSameDay throws for null.
    return d1 != null && d2 != null && DateUtils.isSameDay(d1, d2);
  }
}
