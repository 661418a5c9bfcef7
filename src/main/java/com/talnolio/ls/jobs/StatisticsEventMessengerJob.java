/*
 * Shared job instance that sends a freshly built StatisticsEvent through the inherited
 * sendMessage, logs the elapsed time and returns the send result string. exec() exposes the same
 * call as a web action that wraps that string in an OK result.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.dto.reporting.StatisticsEvent;
import com.talnolio.ls.util.StopWatchUtil;

import controllers.PrettyController;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.mvc.Result;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class StatisticsEventMessengerJob extends EventMessengerJob
{
	private static final Logger log = LoggerFactory.getLogger(StatisticsEventMessengerJob.class);

	private static StatisticsEventMessengerJob instance;

	private StatisticsEventMessengerJob()
	{
	}

	/**
	 * Lazily created without locking and reused afterwards, so exec() calls share one object.
	 */
	public static StatisticsEventMessengerJob getInstance()
	{
		if (instance == null)
			instance = new StatisticsEventMessengerJob();

		return instance;
	}

	@Override
	public String call()
	{
		log.info("Running StatisticsEventMessengerJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
		// A new event is built on every call, and sendMessage's return value is passed back
		// unchanged.
		String retval = sendMessage(new StatisticsEvent());
		log.info("StatisticsEventMessengerJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));

		return retval;
	}

	public static Result exec()
	{
		return PrettyController.ok(getInstance().call());
	}
}
