package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes hourly chart samples older than the retention period once their day has a daily sample.
 */
public class DataPurgerJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(DataPurgerJob.class);

	// days for which hourly samples are kept
	private static final int HOURLY_SAMPLES_KEEP_DAYS = 30;

	private static final DataPurgerJob instance = new DataPurgerJob();
	public static DataPurgerJob getInstance() {
		return instance;
	}

	private DataPurgerJob() {}

	@Override
	public void run() {
		log.info("Running DataPurgerJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		Date limit = DateUtils.addDays(DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH), -HOURLY_SAMPLES_KEEP_DAYS);
		int seats = purgeHourly("seats_sample", limit);
		int redeploys = purgeHourly("redeploys_sample", limit);

		log.info("DataPurgerJob completed in {} ms; purged {} seats and {} redeploys hourly samples", StopWatchUtil.stopAndGetTime(stopwatch), seats, redeploys);
	}

	private int purgeHourly(String table, Date limit) {
		// the newest daily sample marks the days the aggregator has finished
		return Ebean.createSqlUpdate("DELETE FROM " + table + " WHERE interval = :hourly AND created_at < :limit" +
				" AND created_at < (SELECT DATEADD('DAY', 1, MAX(created_at)) FROM " + table + " WHERE interval = :daily)")
				.setParameter("hourly", Calendar.HOUR_OF_DAY)
				.setParameter("daily", Calendar.DAY_OF_MONTH)
				.setParameter("limit", limit)
				.execute();
	}
}
