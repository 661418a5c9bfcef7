package com.talnolio.ls.jobs;

import java.util.Calendar;
import java.util.Date;

import models.AccessToken;
import models.Lease;
import models.SeatsSample;

/**
 * Writes hourly seats-in-use samples: the leases active during the hour per token, and their sum
 * per product on the product's total token.
 */
public class SeatsSamplerJob extends HourlySamplerJob {

	private static final SeatsSamplerJob instance = new SeatsSamplerJob();
	public static SeatsSamplerJob getInstance() {
		return instance;
	}

	private SeatsSamplerJob() {}

	@Override
	protected Calendar newestSampleTime() {
		return SeatsSample.findNewestSeatsSampleTime();
	}

	@Override
	protected void collect(Date from, Date until, Amounts amounts) {
		// The leases that held a seat in the hour, each once: begun by the hour's end and ended after its
		// start, an online lease at its last update, an offline one at its validUntil or, once expired,
		// at its last update if that came first.
		for (Lease lease : Lease.find.where().le("created_at", until)
				.raw("((offline = false AND updated_at > ?) OR (offline = true AND valid_until > ? AND (expired = false OR updated_at > ?)))",
						new Object[] { from, from, from })
				.findList()) {
			amounts.add(lease.getToken(), 1);
		}
	}

	@Override
	void save(Date createdAt, AccessToken token, int value, int interval) {
		SeatsSample sample = new SeatsSample();
		sample.createdAt = createdAt;
		sample.token = token;
		sample.value = value;
		sample.interval = interval;
		sample.save();
	}
}
