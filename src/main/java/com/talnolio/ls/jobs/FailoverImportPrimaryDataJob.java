/*
 * Runs only on a failover server, either scheduled or queued at once through runAsynchronously. It
 * requests the export path from the configured primary URL with the failover token, waits up to
 * FailoverManager.TIMEOUT_MS, and hands a 200 body to importSql.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.Global;
import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.StopWatchUtil;
import com.talnolio.ls.util.VerboseRunnable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import models.Setting;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.db.DB;
import play.libs.ws.WSResponse;

/**
 * On a failover server: fetches the primary's data export (licenses, groups, tokens as SQL) and
 * applies it to the local database in one transaction, so the failover serves the same group URLs.
 */
public class FailoverImportPrimaryDataJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(FailoverImportPrimaryDataJob.class);

	private static final FailoverImportPrimaryDataJob instance = new FailoverImportPrimaryDataJob();
	public static FailoverImportPrimaryDataJob getInstance() {
		return instance;
	}

	private FailoverImportPrimaryDataJob() {}

	public static void runAsynchronously() {
		// A zero delay queues the job on Global's scheduler right away, so the caller does not
		// wait for the primary's HTTP answer.
		Global.scheduleOnce(new VerboseRunnable(getInstance()), 0, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		if (!FailoverManager.amIFailover()) {
			return;
		}
		log.info("Running FailoverImportPrimaryDataJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		String primaryUrl = Setting.getPrimaryUrl();
		WSResponse response = FailoverManager.primaryRequest(primaryUrl, FailoverManager.EXPORT_PATH, Setting.getFailoverSettings().getToken())
				.get().get(FailoverManager.TIMEOUT_MS);
		// Any other status leaves the local data untouched and only logs a warning.
		if (response.getStatus() != 200) {
			log.warn("Primary {} answered the data export with HTTP {}", primaryUrl, response.getStatus());
		} else {
			importSql(response.getBody());
			log.info("Imported the data of primary {}", primaryUrl);
		}

		log.info("FailoverImportPrimaryDataJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
	}

	private void importSql(String sql) {
		// Passing false turns off auto-commit, so the script is committed as one unit, and on an
		// SQLException it is rolled back and the exception is rethrown.
		Connection connection = DB.getConnection(false);
		try {
			connection.createStatement().execute(sql);
			connection.commit();
		} catch (SQLException e) {
			try {
				connection.rollback();
			} catch (SQLException ignore) {
			}
			throw new RuntimeException("Unable to import the primary's data", e);
		} finally {
			try {
				connection.close();
			} catch (SQLException ignore) {
			}
		}
	}
}
