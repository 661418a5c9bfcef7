/*
 * Runs as a shared singleton Runnable. Each run on a primary delegates to
 * FailoverManager.checkFailoverHeartbeat and logs its duration at debug level only.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.StopWatchUtil;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a primary server: watches the heartbeats of the registered failover server and records
 * FAILOVER_DOWN once when they stop.
 */
public class FailoverStatusMonitorJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(FailoverStatusMonitorJob.class);

	private static final FailoverStatusMonitorJob instance = new FailoverStatusMonitorJob();
	public static FailoverStatusMonitorJob getInstance() {
		return instance;
	}

	private FailoverStatusMonitorJob() {}

	@Override
	public void run() {
		// A failover server returns at once, because only the primary watches heartbeats.
		if (FailoverManager.amIFailover()) {
			return;
		}
		log.debug("Running FailoverStatusMonitorJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		FailoverManager.getInstance().checkFailoverHeartbeat();

		log.debug("FailoverStatusMonitorJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
	}
}
