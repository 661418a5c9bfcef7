/*
 * Runs as a shared singleton Runnable that issues one correlated DELETE and logs how many rows it
 * removed and how long it took.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes rebel client confirmations that a newer confirmation of the same client has replaced;
 * only the newest one per client is ever read.
 */
public class DatabaseCleanupJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(DatabaseCleanupJob.class);

	private static final DatabaseCleanupJob instance = new DatabaseCleanupJob();
	public static DatabaseCleanupJob getInstance() {
		return instance;
	}

	private DatabaseCleanupJob() {}

	@Override
	public void run() {
		log.info("Running DatabaseCleanupJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		// A row is deleted only when both conditions hold: it is older than 24 hours, and it is
		// older than its client's newest confirmation. Example: a client with confirmations from 3
		// and 2 days ago loses the 3-day one and keeps the 2-day one. A client's only confirmation
		// always survives, because it equals the maximum.
		int confirmations = Ebean.createSqlUpdate("DELETE FROM rebel_client_confirmation WHERE created_at < :limit" +
				" AND created_at < (SELECT MAX(rcc.created_at) FROM rebel_client_confirmation rcc" +
				" WHERE rcc.rebel_client_id = rebel_client_confirmation.rebel_client_id)")
				.setParameter("limit", DateUtils.addDays(new Date(), -1))
				.execute();

		log.info("DatabaseCleanupJob completed in {} ms; deleted {} replaced rebel client confirmations", StopWatchUtil.stopAndGetTime(stopwatch), confirmations);
	}
}
