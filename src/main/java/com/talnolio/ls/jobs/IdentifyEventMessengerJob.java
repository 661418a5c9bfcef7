/*
 * Sends an identify event through the parent's sendMessage, but only on the primary node, building
 * a fresh IdentifyEvent on each call. The job is a lazily created singleton, and exec wraps the
 * result of call in an HTTP OK response.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.dto.reporting.IdentifyEvent;
import com.talnolio.ls.util.StopWatchUtil;

import controllers.PrettyController;

import models.Setting;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Result;

public class IdentifyEventMessengerJob extends EventMessengerJob {
	private final static Logger log = LoggerFactory.getLogger(IdentifyEventMessengerJob.class);

	private IdentifyEventMessengerJob() {}
	
	public static IdentifyEventMessengerJob getInstance() {
		if (instance == null) {
			instance = new IdentifyEventMessengerJob();
		}
		return instance;
	}
	private static IdentifyEventMessengerJob instance;
	@Override
	public String call() {
		// Do not send identify if this is not the primary node
		if (Setting.getPrimaryUrl() != null) {
			// A configured primary URL marks this node as secondary, and the empty string
			// separates this skip from the null that sendMessage returns when reporting is off.
			return "";
		}
		
		log.info("Running IdentifyEventMessengerJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
		
		String result = sendMessage(new IdentifyEvent());
		
		log.info("IdentifyEventMessengerJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
		return result;
	}

	public static Result exec() {
		// The response body is the JSON sent, an empty string on a secondary node, or null when
		// sendMessage skipped sending.
		return PrettyController.ok(getInstance().call());
	}
}
