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
import models.RedeploysSample;
import models.Statistics;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes hourly time-saved samples (interval HOUR_OF_DAY, value in ms) for every completed hour
 * since the newest sample: the redeploy durations reported during the hour per token, and their
 * sum per product on the product's total token.
 */
public class RedeploysSamplerJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(RedeploysSamplerJob.class);

	private static final RedeploysSamplerJob instance = new RedeploysSamplerJob();
	public static RedeploysSamplerJob getInstance() {
		return instance;
	}

	private RedeploysSamplerJob() {}

	@Override
	public void run() {
		log.info("Running RedeploysSamplerJob");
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

		log.info("RedeploysSamplerJob completed in {} ms; sampled {} hours", StopWatchUtil.stopAndGetTime(stopwatch), hours);
	}

	private Date firstHourToSample() {
		Calendar newest = RedeploysSample.findNewestSampleTime();
		if (newest != null) {
			return DateUtils.addHours(DateUtils.truncate(newest.getTime(), Calendar.HOUR_OF_DAY), 1);
		}
		// statistics are only reported for leases, so none are older than the first lease
		Lease first = Lease.first();
		return first == null ? null : DateUtils.truncate(first.getCreatedAt().getTime(), Calendar.HOUR_OF_DAY);
	}

	private void sampleHour(Date hour, Map<Product, List<AccessToken>> tokens) {
		Map<Long, Long> perToken = new HashMap<Long, Long>();
		Map<Product, Long> perProduct = new HashMap<Product, Long>();
		List<Statistics> statistics = Statistics.findAllBetween(null, hour, new Date(DateUtils.addHours(hour, 1).getTime() - 1));
		for (Statistics s : statistics) {
			AccessToken token = s.getToken();
			increment(perToken, token.getId(), s.getDuration());
			increment(perProduct, token.getProduct(), s.getDuration());
		}
		for (Product product : Product.values()) {
			for (AccessToken token : tokens.get(product)) {
				Long value = token.getGroup().getIsTotalToken() ? perProduct.get(product) : perToken.get(token.getId());
				save(hour, token, value == null ? 0 : value);
			}
		}
	}

	private static <K> void increment(Map<K, Long> map, K key, long amount) {
		Long old = map.get(key);
		map.put(key, old == null ? amount : old + amount);
	}

	private void save(Date hour, AccessToken token, long value) {
		RedeploysSample sample = new RedeploysSample();
		sample.setCreatedAt(hour);
		sample.setToken(token);
		sample.setValue((int) Math.min(value, Integer.MAX_VALUE));
		sample.setInterval(Calendar.HOUR_OF_DAY);
		sample.save();
	}
}
