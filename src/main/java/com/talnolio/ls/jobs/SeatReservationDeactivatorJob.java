/*
 * Frees seats by deactivating active reservations, held by active users, that have not been
 * updated for 28 days. The job is a lazily created singleton, and run times and logs one pass.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.util.StopWatchUtil;

import java.util.Date;
import java.util.List;

import models.SeatReservation;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeatReservationDeactivatorJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(SeatReservationDeactivatorJob.class);
	private static final int NR_DAYS = 28;

	private static SeatReservationDeactivatorJob instance;
	public static SeatReservationDeactivatorJob getInstance() {
		if (instance == null) {
			instance = new SeatReservationDeactivatorJob();
		}
		return instance;
	}
	
	private SeatReservationDeactivatorJob() {}
	
	@Override
	public void run() { 
		log.info("Running SeatReservationDeactivatorJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
		
		deactivateOldSeatReservations();
		
		log.info("SeatReservationDeactivatorJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
	}

	private void deactivateOldSeatReservations() {
		Date nrDaysAgo = DateUtils.addDays(new Date(), -NR_DAYS);

		// The rebelUser condition follows the association, while the t0 columns refer to the
		// reservation table itself. The comparison is strict, so a reservation updated exactly 28
		// days ago stays active.
		List<SeatReservation> reservations = SeatReservation.find.where()
				.eq("rebelUser.isActive", true)
				.eq("t0.is_active", true)
				.lt("t0.updated_at", nrDaysAgo)
				.findList();
		
		// Each reservation is saved on its own, so a failure partway through leaves the earlier
		// reservations already deactivated.
		for (SeatReservation sr : reservations) {
			sr.setIsActive(false);
			sr.save();
		}
		log.info("Freed {} licenses by deactivating old SeatReservations", reservations.size());
	}
}
