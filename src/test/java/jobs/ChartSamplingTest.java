/*
 * Writes leases and statistics rows with fixed timestamps and runs the seats sampler, redeploys
 * sampler and sample aggregator through their /jobs/ URLs. It then reads the hourly and daily
 * sample rows these jobs produce, and the chart pages, JSON series and CSV exports built on them.
 * It checks that reruns add no rows, that offline leases hold a seat until their validity ends or
 * they are released, and that an empty CSV selection gives only the header.
 */
package jobs;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.licensing.LicenseType;

import java.util.Calendar;
import java.util.Date;

import models.AccessToken;
import models.Product;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;

import play.mvc.Result;

/**
 * J29 samplers and aggregator from leases and statistics, J12 charts (pages, JSON series, CSV) over their rows,
 * J22 the /jobs/* triggers that run them.
 */
public class ChartSamplingTest extends JobTest {

  /**
   * HOURLY and DAILY read one sample value for a token at an exact timestamp; they differ only in
   * the interval code.
   */
  private static final String HOURLY = "select value as n from %s where token_id = ? and interval = 11 and created_at = ?";
  private static final String DAILY = "select value as n from %s where token_id = ? and interval = 5 and created_at = ?";

  @Test
  public void samplersWriteHourlyRowsAndAggregatorDailyRowsShownByCharts() {
    long team = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getToken(Product.JRebel).getId();
    long total = AccessToken.getTotalToken(Product.JRebel).getId();
    // day is midnight two days ago, and h0, h1 and h2 are 10:00, 11:00 and 12:00 on that day.
    Date day = DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH), -2);
    Date h0 = DateUtils.addHours(day, 10), h1 = DateUtils.addHours(h0, 1), h2 = DateUtils.addHours(h0, 2);
    String lease = "insert into lease (id, token_id, created_at, updated_at, time_difference, offline, expired) values (?, ?, ?, ?, 0, false, true)";
    // Lease 1 runs from h0+10 to h0+70 minutes and covers hours h0 and h1; lease 2 runs from h0+20
    // to h0+30 and covers h0 only. Hence seats are 2 at h0, 1 at h1 and 0 at h2, and the total
    // token shows the same 2 at h0.
    sql(lease, 1, team, DateUtils.addMinutes(h0, 10), DateUtils.addMinutes(h0, 70));
    sql(lease, 2, team, DateUtils.addMinutes(h0, 20), DateUtils.addMinutes(h0, 30));
    String stats = "insert into statistics (id, token_id, created_at, redeploys, duration) values (?, ?, ?, 1, ?)";
    // Durations of 1000 and 2500 fall in h0, summing to 3500, and 500 falls in h1, so the day's
    // time saved is 4000.
    sql(stats, 1, team, DateUtils.addMinutes(h0, 15), 1000);
    sql(stats, 2, team, DateUtils.addMinutes(h0, 45), 2500);
    sql(stats, 3, team, DateUtils.addMinutes(h1, 5), 500);

    // The samplers run before the aggregator, whose daily rows are built from their hourly rows.
    for (String job : new String[] { "seats-sampler", "redeploys-sampler", "sample-aggregator" }) {
      assertEquals(job, OK, status(get(admin, "/jobs/" + job)));
    }

    assertEquals(Long.valueOf(2), num(String.format(HOURLY, "seats_sample"), team, h0));
    assertEquals(Long.valueOf(1), num(String.format(HOURLY, "seats_sample"), team, h1));
    assertEquals(Long.valueOf(0), num(String.format(HOURLY, "seats_sample"), team, h2));
    assertEquals(Long.valueOf(2), num(String.format(HOURLY, "seats_sample"), total, h0));
    assertEquals(Long.valueOf(3500), num(String.format(HOURLY, "redeploys_sample"), team, h0));
    assertEquals(Long.valueOf(3500), num(String.format(HOURLY, "redeploys_sample"), total, h0));
    // daily: seats the day's maximum, time saved the day's sum; the next (completed) day too
    assertEquals(Long.valueOf(2), num(String.format(DAILY, "seats_sample"), team, day));
    assertEquals(Long.valueOf(4000), num(String.format(DAILY, "redeploys_sample"), total, day));
    // The following day, also complete, gets a daily row of 0.
    assertEquals(Long.valueOf(0), num(String.format(DAILY, "seats_sample"), team, DateUtils.addDays(day, 1)));

    // runs again add nothing: each job starts after its newest row
    String counts = "select (select count(*) from seats_sample) * 100000 + (select count(*) from redeploys_sample) as n";
    long before = num(counts);
    for (String job : new String[] { "seats-sampler", "redeploys-sampler", "sample-aggregator" }) {
      get(admin, "/jobs/" + job);
    }
    assertEquals(before, (long) num(counts));

    Result series = get(admin, "/analytics/seats-in-use/series?id=" + team);
    // Series points are [epoch millis, value]; the default series here is the daily maximum 2 at
    // midnight.
    assertTrue(body(series), body(series).contains("[" + day.getTime() + ",2]"));
    // With interval=11, the total token's series gives the hourly 3500 at h0.
    Result timeSaved = get(admin, "/analytics/time-saved/series?id=" + total + "&interval=11");
    assertTrue(body(timeSaved), body(timeSaved).contains("[" + h0.getTime() + ",3500]"));

    String csv = body(get(admin, "/analytics/seats-in-use/csv?ids=" + total + "," + team));
    // The total token is labelled [total sum] and the group's token Team; each row has a midnight
    // timestamp and the daily value 2.
    assertTrue(csv, csv.matches("(?s).*" + total + " +, \\[total sum\\] +, [-0-9]+ 00:00:00 +, 2 .*"));
    assertTrue(csv, csv.matches("(?s).*" + team + " +, Team +, [-0-9]+ 00:00:00 +, 2 .*"));
    String timeCsv = body(get(admin, "/analytics/time-saved/csv?ids=" + team));
    // The time-saved CSV has a header in seconds, and the day's 4000 appears as 4.
    assertTrue(timeCsv, timeCsv.matches("(?s).*Time Saved \\(s\\).*" + team + " +, Team +, [-0-9]+ 00:00:00 +, 4 .*"));

    Result page = get(admin, "/analytics/seats-in-use?product=JRebel");
    assertEquals(OK, status(page));
    assertTrue(body(page).contains("Team") && body(page).contains("[" + day.getTime() + ",2]"));
    Result timePage = get(admin, "/analytics/time-saved");
    assertEquals(OK, status(timePage));
    assertTrue(body(timePage).contains("[" + day.getTime() + ",4000]"));
  }

  @Test
  public void offlineLeaseHoldsItsSeatUntilItsValidityOrRelease() {
    long team = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getToken(Product.JRebel).getId();
    // h0 is the start of the hour five hours ago, so every sampled hour is complete.
    Date h0 = DateUtils.addHours(DateUtils.truncate(new Date(), Calendar.HOUR_OF_DAY), -5);
    Date taken = DateUtils.addMinutes(h0, 10), validUntil = DateUtils.addHours(h0, 3);
    String lease = "insert into lease (id, token_id, created_at, updated_at, valid_until, time_difference, offline, expired) values (?, ?, ?, ?, ?, 0, ?, ?)";
    // Lease 1 is offline and unexpired until h0+3h, lease 2 is offline but released at h0+20min,
    // and lease 3 is online and ends at h0+70min. Per hour: h0 has all three, h1 has leases 1 and
    // 3, h2 has lease 1, and h3 has none, which gives 3, 2, 1 and 0.
    sql(lease, 1, team, taken, taken, validUntil, true, false);
    sql(lease, 2, team, taken, DateUtils.addMinutes(h0, 20), validUntil, true, true);
    sql(lease, 3, team, taken, DateUtils.addMinutes(h0, 70), null, false, true);

    assertEquals(OK, status(get(admin, "/jobs/seats-sampler")));

    long[] seats = { 3, 2, 1, 0 };
    for (int i = 0; i < seats.length; i++) {
      assertEquals("hour " + i, Long.valueOf(seats[i]), num(String.format(HOURLY, "seats_sample"), team, DateUtils.addHours(h0, i)));
    }
  }

  @Test
  public void csvWithNoTokenTickedIsTheHeaderOnly() {
    for (String chart : new String[] { "seats-in-use", "time-saved" }) {
      Result csv = get(admin, "/analytics/" + chart + "/csv?ids=");
      assertEquals(chart, OK, status(csv));
      // Header only: the text starts with "Token ID" and its single newline is the last character.
      assertTrue(body(csv), body(csv).startsWith("Token ID") && body(csv).indexOf('\n') == body(csv).length() - 1);
    }
  }
}
