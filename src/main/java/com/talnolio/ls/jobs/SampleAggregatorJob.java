/*
 * run calls aggregate once per sample table, passing the hourly sampler only so that its save
 * method writes the daily rows into the same table. aggregate finds the newest hourly and daily
 * samples and picks the range of whole days not yet aggregated. It groups the hourly rows of that
 * range by token and day with MAX or SUM in SQL, and saves one daily sample for each group.
 * Because the range starts after the newest daily sample, each day is aggregated once.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;
import java.util.Date;

import models.AccessToken;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the hourly samples of every completed day into daily samples (interval DAY_OF_MONTH):
 * seats in use take the day's maximum, time saved the day's sum.
 */
public class SampleAggregatorJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(SampleAggregatorJob.class);

	private static final SampleAggregatorJob instance = new SampleAggregatorJob();
	public static SampleAggregatorJob getInstance() {
		return instance;
	}

	private SampleAggregatorJob() {}

	@Override
	public void run() {
		log.info("Running SampleAggregatorJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		int seats = aggregate("seats_sample", "MAX", SeatsSamplerJob.getInstance());
		int redeploys = aggregate("redeploys_sample", "SUM", RedeploysSamplerJob.getInstance());

		log.info("SampleAggregatorJob completed in {} ms; wrote {} daily seats and {} daily redeploys samples", StopWatchUtil.stopAndGetTime(stopwatch), seats, redeploys);
	}

	private int aggregate(String table, String function, HourlySamplerJob sampler) {
		Date newestHourly = newest(table, Calendar.HOUR_OF_DAY);
		if (newestHourly == null) {
			return 0;
		}
		Date newestDaily = newest(table, Calendar.DAY_OF_MONTH);
		// from is the day after the newest daily sample, or the epoch when there is none, so the
		// first run takes all hourly history. For until, a newest hourly sample at 23:00 gives
		// 00:00 of the next day and includes that day; one at 14:00 gives 00:00 of the same day
		// and leaves it for a later run.
		Date from = newestDaily == null ? new Date(0) : DateUtils.addDays(newestDaily, 1);
		// a day is complete once the sample of its last hour exists
		Date until = DateUtils.truncate(DateUtils.addHours(newestHourly, 1), Calendar.DAY_OF_MONTH);
		int count = 0;
		// The function and table names are spliced into the SQL, so only the fixed strings passed
		// from run reach here. FORMATDATETIME and PARSEDATETIME cut created_at to midnight, which
		// is the day each group is saved under.
		for (SqlRow row : Ebean.createSqlQuery("SELECT token_id, " + function + "(value) AS total," +
				" PARSEDATETIME(FORMATDATETIME(created_at, 'yyyy-MM-dd'), 'yyyy-MM-dd') AS sample_day" +
				" FROM " + table + " WHERE interval = :hourly AND created_at >= :from AND created_at < :until" +
				" GROUP BY token_id, sample_day")
				.setParameter("hourly", Calendar.HOUR_OF_DAY)
				.setParameter("from", from)
				.setParameter("until", until)
				.findList()) {
			Long tokenId = row.getLong("token_id");
			// Rows without a token keep a null token; the others get a reference by id without
			// loading the token.
			AccessToken token = tokenId == null ? null : Ebean.getReference(AccessToken.class, tokenId);
			Date day = row.getTimestamp("sample_day");
			// A day's SUM can exceed an int, so the total is capped at Integer.MAX_VALUE before
			// saving.
			sampler.save(day, token, (int) Math.min(row.getLong("total"), Integer.MAX_VALUE), Calendar.DAY_OF_MONTH);
			count++;
		}
		return count;
	}

	private Date newest(String table, int interval) {
		// MAX over no rows returns one row holding null, so a table without samples of that
		// interval gives null rather than an exception.
		return Ebean.createSqlQuery("SELECT MAX(created_at) AS newest FROM " + table + " WHERE interval = :interval")
				.setParameter("interval", interval)
				.findUnique().getTimestamp("newest");
	}
}
