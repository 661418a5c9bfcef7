package com.talnolio.ls.jobs;

import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.StopWatchUtil;

import models.Setting;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On a failover server: sends the status check (heartbeat) to the primary, which records the
 * primary's state and the FAILOVER_PRIMARY_DOWN / FAILOVER_PRIMARY_UP events on each change.
 */
public class FailoverCheckPrimaryStatusJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(FailoverCheckPrimaryStatusJob.class);

	private static final FailoverCheckPrimaryStatusJob instance = new FailoverCheckPrimaryStatusJob();
	public static FailoverCheckPrimaryStatusJob getInstance() {
		return instance;
	}

	private FailoverCheckPrimaryStatusJob() {}

	@Override
	public void run() {
		if (!FailoverManager.amIFailover()) {
			return;
		}
		log.info("Running FailoverCheckPrimaryStatusJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		boolean up = FailoverManager.getInstance().checkPrimaryStatus();

		log.info("FailoverCheckPrimaryStatusJob completed in {} ms; primary {} is {}", StopWatchUtil.stopAndGetTime(stopwatch), Setting.getPrimaryUrl(), up ? "up" : "down");
	}
}
