package com.talnolio.ls.jobs;

import java.util.Calendar;
import java.util.Date;

import models.AccessToken;
import models.RedeploysSample;
import models.Statistics;

/**
 * Writes hourly time-saved samples (value in ms): the redeploy durations reported during the hour
 * per token, and their sum per product on the product's total token.
 */
public class RedeploysSamplerJob extends HourlySamplerJob {

	private static final RedeploysSamplerJob instance = new RedeploysSamplerJob();
	public static RedeploysSamplerJob getInstance() {
		return instance;
	}

	private RedeploysSamplerJob() {}

	@Override
	protected Calendar newestSampleTime() {
		return RedeploysSample.findNewestSampleTime();
	}

	@Override
	protected void collect(Date from, Date until, Amounts amounts) {
		for (Statistics s : Statistics.findAllBetween(null, from, until)) {
			amounts.add(s.getToken(), s.getDuration());
		}
	}

	@Override
	void save(Date createdAt, AccessToken token, int value, int interval) {
		RedeploysSample sample = new RedeploysSample();
		sample.setCreatedAt(createdAt);
		sample.setToken(token);
		sample.setValue(value);
		sample.setInterval(interval);
		sample.save();
	}
}
