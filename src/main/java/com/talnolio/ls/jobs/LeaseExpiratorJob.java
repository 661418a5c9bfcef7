package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expires offline leases past their validity and online leases the client stopped renewing.
 */
public class LeaseExpiratorJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(LeaseExpiratorJob.class);

	// minutes without a renewal after which an online lease expires
	private static final int ONLINE_LEASE_TIMEOUT_MIN = 30;

	private static final LeaseExpiratorJob instance = new LeaseExpiratorJob();
	public static LeaseExpiratorJob getInstance() {
		return instance;
	}

	private LeaseExpiratorJob() {}

	@Override
	public void run() {
		log.info("Running LeaseExpiratorJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		Date now = new Date();
		// updated_at becomes the end of the lease, which RestLeases reports as expiredAt
		int offline = Ebean.createSqlUpdate("UPDATE lease SET expired = true, updated_at = valid_until" +
				" WHERE expired = false AND offline = true AND valid_until < :now")
				.setParameter("now", now)
				.execute();
		int online = Ebean.createSqlUpdate("UPDATE lease SET expired = true" +
				" WHERE expired = false AND offline = false AND updated_at < :limit")
				.setParameter("limit", DateUtils.addMinutes(now, -ONLINE_LEASE_TIMEOUT_MIN))
				.execute();

		log.info("LeaseExpiratorJob completed in {} ms; expired {} offline and {} online leases", StopWatchUtil.stopAndGetTime(stopwatch), offline, online);
	}
}
