/*
 * Marks rebel clients as timed out when their newest confirmation has stayed pending, or has been
 * activated, for at least the timeout in minutes. A single instance is created eagerly in a static
 * block. run times one bulk SQL update and logs the number of rows it changed.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.util.StopWatchUtil;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebelClientConfirmationExpiratorJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(RebelClientConfirmationExpiratorJob.class);
	
	// minutes after which an unconfirmed or activated rebel client times out
	private static final int REBEL_CLIENT_TIMEOUT_MIN = 10;
	
	private static final RebelClientConfirmationExpiratorJob instance;
	public static RebelClientConfirmationExpiratorJob getInstance() {
		return instance;
	}
	/**
	 * This value is subtracted from the ten-minute timeout; setting it to 10 makes the limit 0, so
	 * every pending or activated client expires on the next run.
	 */
	private static int TEST_CONFIRMATION_LIMIT_REDUCTION = 0;//for tests
	
	private RebelClientConfirmationExpiratorJob(){}
	
	static {
		instance = new RebelClientConfirmationExpiratorJob();
	}
	
	@Override
	public void run() {
		log.info("Running RebelClientConfirmationExpiratorJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
		
		int rcExpired = expireRebelClient();
		
		log.info("RebelClientConfirmationExpiratorJob completed in {} ms; expired {} rebel clients", StopWatchUtil.stopAndGetTime(stopwatch), rcExpired);
	}

	private int expireRebelClient(){
		// The derived table t2 picks each client's newest confirmation by MAX(created_at). Pending
		// clients are aged from that confirmation's created_at, and activated clients from its
		// activated_at. AND binds tighter than OR, so the two state checks are alternatives. For
		// example, with a limit of 10, a pending confirmation created 12 minutes ago times out,
		// while one created 9 minutes ago is kept.
		String sql = "UPDATE rebel_client rc" +
				" SET rc.state = :timed_out" +
				" WHERE rc.id IN (" +
				"  SELECT " +
				"   rci.id " +
				" FROM rebel_client rci " +
				"   JOIN rebel_client_confirmation rcc ON rcc.rebel_client_id = rci.id " +
				"   INNER JOIN (SELECT " +
				"                 rebel_client_id, " +
				"                 MAX(created_at) AS MaxDate " +
				"               FROM rebel_client_confirmation " +
				"               GROUP BY rebel_client_id) AS t2 " +
				"     ON (rcc.rebel_client_id = t2.rebel_client_id AND rcc.created_at = t2.MaxDate) " +
				" WHERE rci.state = :pending AND DATEDIFF('MINUTE', rcc.created_at, NOW()) >= :limit " +
				"    OR rci.state = :activated AND  DATEDIFF('MINUTE', rcc.activated_at, NOW()) >= :limit " +
		")";
		// State codes and the limit are bound as named parameters, and execute returns the count
		// of updated rows that run logs.
		return Ebean.createSqlUpdate(sql)
				.setParameter("timed_out", RebelClientState.TIMED_OUT.getCode())
				.setParameter("pending", RebelClientState.PENDING.getCode())
				.setParameter("activated", RebelClientState.ACTIVATED.getCode())
				.setParameter("limit", REBEL_CLIENT_TIMEOUT_MIN - TEST_CONFIRMATION_LIMIT_REDUCTION)
			  .execute();
	}
	
}
