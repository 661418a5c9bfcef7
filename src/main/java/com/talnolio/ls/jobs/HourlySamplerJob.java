package com.talnolio.ls.jobs;

import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.AccessToken;
import models.Lease;
import models.Product;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes hourly samples (interval HOUR_OF_DAY) for every completed hour since the newest sample:
 * the amounts of the hour per token, and their sum per product on the product's total token.
 */
public abstract class HourlySamplerJob implements Runnable {
	private final Logger log = LoggerFactory.getLogger(getClass());

	/** The time of the newest sample, or null when there is none. */
	protected abstract Calendar newestSampleTime();

	/** Adds the amounts of the hour from..until to their tokens. */
	protected abstract void collect(Date from, Date until, Amounts amounts);

	/** Saves one sample of the interval (a Calendar constant); SampleAggregatorJob saves its daily samples here too. */
	abstract void save(Date createdAt, AccessToken token, int value, int interval);

	protected static class Amounts {
		private final Map<Long, Long> perToken = new HashMap<Long, Long>();
		private final Map<Product, Long> perProduct = new HashMap<Product, Long>();

		void add(AccessToken token, long amount) {
			increment(perToken, token.getId(), amount);
			increment(perProduct, token.getProduct(), amount);
		}

		private static <K> void increment(Map<K, Long> map, K key, long amount) {
			Long old = map.get(key);
			map.put(key, old == null ? amount : old + amount);
		}
	}

	@Override
	public void run() {
		String name = getClass().getSimpleName();
		log.info("Running {}", name);
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		Map<Product, List<AccessToken>> tokens = new HashMap<Product, List<AccessToken>>();
		for (Product product : Product.values()) {
			tokens.put(product, AccessToken.getAccessTokenListForCharts(product));
		}
		Date hour = firstHourToSample();
		Date currentHour = DateUtils.truncate(new Date(), Calendar.HOUR_OF_DAY);
		int hours = 0;
		for (; hour != null && hour.before(currentHour); hour = DateUtils.addHours(hour, 1)) {
			sampleHour(hour, tokens);
			hours++;
		}

		log.info("{} completed in {} ms; sampled {} hours", name, StopWatchUtil.stopAndGetTime(stopwatch), hours);
	}

	private Date firstHourToSample() {
		Calendar newest = newestSampleTime();
		if (newest != null) {
			return DateUtils.addHours(DateUtils.truncate(newest.getTime(), Calendar.HOUR_OF_DAY), 1);
		}
		// leases and the statistics reported for them are none older than the first lease
		Lease first = Lease.first();
		return first == null ? null : DateUtils.truncate(first.getCreatedAt().getTime(), Calendar.HOUR_OF_DAY);
	}

	private void sampleHour(Date hour, Map<Product, List<AccessToken>> tokens) {
		Amounts amounts = new Amounts();
		collect(hour, new Date(DateUtils.addHours(hour, 1).getTime() - 1), amounts);
		for (Product product : Product.values()) {
			for (AccessToken token : tokens.get(product)) {
				Long value = token.getGroup().getIsTotalToken() ? amounts.perProduct.get(product) : amounts.perToken.get(token.getId());
				save(hour, token, value == null ? 0 : (int) Math.min(value, Integer.MAX_VALUE), Calendar.HOUR_OF_DAY);
			}
		}
	}
}
