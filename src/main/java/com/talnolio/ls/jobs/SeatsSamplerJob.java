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
import models.SeatsSample;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes hourly seats-in-use samples (interval HOUR_OF_DAY) for every completed hour since the
 * newest sample: the leases active during the hour per token, and their sum per product on the
 * product's total token.
 */
public class SeatsSamplerJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(SeatsSamplerJob.class);

	private static final SeatsSamplerJob instance = new SeatsSamplerJob();
	public static SeatsSamplerJob getInstance() {
		return instance;
	}

	private SeatsSamplerJob() {}

	@Override
	public void run() {
		log.info("Running SeatsSamplerJob");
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

		log.info("SeatsSamplerJob completed in {} ms; sampled {} hours", StopWatchUtil.stopAndGetTime(stopwatch), hours);
	}

	private Date firstHourToSample() {
		Calendar newest = SeatsSample.findNewestSeatsSampleTime();
		if (newest != null) {
			return DateUtils.addHours(DateUtils.truncate(newest.getTime(), Calendar.HOUR_OF_DAY), 1);
		}
		Lease first = Lease.first();
		return first == null ? null : DateUtils.truncate(first.getCreatedAt().getTime(), Calendar.HOUR_OF_DAY);
	}

	private void sampleHour(Date hour, Map<Product, List<AccessToken>> tokens) {
		Map<Long, Integer> perToken = new HashMap<Long, Integer>();
		Map<Product, Integer> perProduct = new HashMap<Product, Integer>();
		// The leases that held a seat in the hour, each once: begun by the hour's end and ended after its
		// start, an online lease at its last update, an offline one at its validUntil or, once expired,
		// at its last update if that came first.
		List<Lease> leases = Lease.find.where().le("created_at", new Date(DateUtils.addHours(hour, 1).getTime() - 1))
				.raw("((offline = false AND updated_at > ?) OR (offline = true AND valid_until > ? AND (expired = false OR updated_at > ?)))",
						new Object[] { hour, hour, hour })
				.findList();
		for (Lease lease : leases) {
			AccessToken token = lease.getToken();
			increment(perToken, token.getId(), 1);
			increment(perProduct, token.getProduct(), 1);
		}
		for (Product product : Product.values()) {
			for (AccessToken token : tokens.get(product)) {
				Integer value = token.getGroup().getIsTotalToken() ? perProduct.get(product) : perToken.get(token.getId());
				save(hour, token, value == null ? 0 : value);
			}
		}
	}

	private static <K> void increment(Map<K, Integer> map, K key, int amount) {
		Integer old = map.get(key);
		map.put(key, old == null ? amount : old + amount);
	}

	private void save(Date hour, AccessToken token, int value) {
		SeatsSample sample = new SeatsSample();
		sample.createdAt = hour;
		sample.token = token;
		sample.value = value;
		sample.interval = Calendar.HOUR_OF_DAY;
		sample.save();
	}
}
