/*
 * Runs the migration at most once to completion, guarded by flags in Configuration. The run is
 * marked started before the work and complete only after both updates, so a run that fails midway
 * is repeated on the next call. Each client with no user gets a freshly saved active user, written
 * straight into rebel_client by SQL. A single update then copies that user onto the client's seat
 * reservations.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Date;
import java.util.List;

import models.RebelClient;
import models.RebelUser;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The 2.1.1 data migration: gives every rebel client stored without a rebel user its own user and
 * links its seat reservations to that user. Does nothing once complete.
 */
public class MigrateTo211Job implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(MigrateTo211Job.class);

	private static final MigrateTo211Job instance = new MigrateTo211Job();
	public static MigrateTo211Job getInstance() {
		return instance;
	}

	private MigrateTo211Job() {}

	@Override
	public void run() {
		if (Configuration.isVersion211MigrationsComplete()) {
			return;
		}
		log.info("Running MigrateTo211Job");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
		Configuration.setVersion211MigrationsStarted();

		// Only clients still without a user are loaded, so a repeated run skips clients linked
		// before a failure and creates no second user for them.
		List<RebelClient> clients = RebelClient.find.where().isNull("rebelUser").findList();
		for (RebelClient client : clients) {
			RebelUser user = new RebelUser();
			user.setCreatedAt(new Date());
			user.setIsActive(true);
			user.save();
			Ebean.createSqlUpdate("UPDATE rebel_client SET rebel_user_id = :user WHERE id = :id")
					.setParameter("user", user.getId())
					.setParameter("id", client.getId())
					.execute();
		}
		// Example: client 7 linked to user 12 above makes each of its reservations with no user
		// point to user 12; reservations that already hold a user, or hold no client, are
		// untouched.
		int reservations = Ebean.createSqlUpdate("UPDATE seat_reservation sr SET rebel_user_id =" +
				" (SELECT rc.rebel_user_id FROM rebel_client rc WHERE rc.id = sr.rebel_client_id)" +
				" WHERE sr.rebel_user_id IS NULL AND sr.rebel_client_id IS NOT NULL")
				.execute();

		Configuration.setVersion211MigrationsComplete();
		log.info("MigrateTo211Job completed in {} ms; created {} rebel users, linked {} seat reservations", StopWatchUtil.stopAndGetTime(stopwatch), clients.size(), reservations);
	}
}
