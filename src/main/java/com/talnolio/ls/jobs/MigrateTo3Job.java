/*
 * Runs only after the 2.1.1 migration flag is set, and only until its own completion flag is set.
 * It fills a null product with the enum constant's name in three tables. It then records an event
 * for each perpetual non-evaluation license and deletes it, clearing the failover export cache
 * when anything was removed. The completion flag is written last, so a failed run is repeated; the
 * product updates touch only null rows and can be rerun.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.service.FailoverDBExport;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.List;

import models.EventType;
import models.License;
import models.Product;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repositories.EventRepository;

/**
 * The version 3 data migration, run after the 2.1.1 one: rows stored before products existed
 * belong to JRebel, and perpetual licenses are removed (LICENSE_PERPETUAL_REMOVAL). Does nothing
 * once complete.
 */
public class MigrateTo3Job implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(MigrateTo3Job.class);

	private static final MigrateTo3Job instance = new MigrateTo3Job();
	public static MigrateTo3Job getInstance() {
		return instance;
	}

	private MigrateTo3Job() {}

	@Override
	public void run() {
		// Returning while the 2.1.1 flag is unset keeps this migration from running before that
		// one.
		if (Configuration.isVersion3MigrationsComplete() || !Configuration.isVersion211MigrationsComplete()) {
			return;
		}
		log.info("Running MigrateTo3Job");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		int rows = 0;
		for (String table : new String[] { "license", "access_token", "rebel_client" }) {
			rows += Ebean.createSqlUpdate("UPDATE " + table + " SET product = :product WHERE product IS NULL")
					.setParameter("product", Product.JRebel.name())
					.execute();
		}
		// A perpetual license is one with no validUntil; evaluation licenses without an end date
		// are kept.
		List<License> perpetual = License.find.where().isNull("validUntil").eq("evaluation", false).findList();
		for (License license : perpetual) {
			// The event is added before the delete, so it is built from the license while it still
			// exists.
			EventRepository.add(EventType.LICENSE_PERPETUAL_REMOVAL, null, license);
			license.delete();
		}
		if (!perpetual.isEmpty()) {
			FailoverDBExport.clearCache();
		}

		Configuration.setVersion3MigrationsComplete();
		log.info("MigrateTo3Job completed in {} ms; set the product of {} rows, removed {} perpetual licenses", StopWatchUtil.stopAndGetTime(stopwatch), rows, perpetual.size());
	}
}
