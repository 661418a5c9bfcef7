/*
 * Makes a single pass over all stored licenses. It first gathers the uids named in existing
 * license-expiration events. It then deletes each license that fails isValid or isIntact, and adds
 * an expiration event only for expired licenses whose uid isn't in that set. After any deletion it
 * clears the cached failover export and calls Global.sendIdentifyMessage, since the set of
 * licenses has changed.
 */
package com.talnolio.ls.jobs;

import com.talnolio.licensing.UserLicense;
import com.talnolio.ls.Global;
import com.talnolio.ls.service.FailoverDBExport;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.HashSet;
import java.util.Set;

import models.Event;
import models.EventType;
import models.License;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repositories.EventRepository;

/**
 * Re-validates the stored licenses: deletes those whose signature fails or whose fields no longer
 * match their signed data, and records LICENSE_EXPIRE once for each expired license.
 */
public class LicenseInvalidatorJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(LicenseInvalidatorJob.class);

	private static final LicenseInvalidatorJob instance = new LicenseInvalidatorJob();
	public static LicenseInvalidatorJob getInstance() {
		return instance;
	}

	private LicenseInvalidatorJob() {}

	@Override
	public void run() {
		log.info("Running LicenseInvalidatorJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		// The set makes the expiration event one-off across runs: a license already reported as
		// expired in an earlier run is found here and skipped.
		Set<String> expiredUids = new HashSet<String>();
		for (Event event : EventRepository.getAllLicenseExpirationEvents()) {
			expiredUids.add(event.getDescription().path("uid").textValue());
		}

		int removed = 0, expired = 0;
		for (License license : License.find.all()) {
			// Removal is checked before expiry, so an invalid license that has also expired is
			// deleted without an event.
			if (!license.isValid() || !isIntact(license)) {
				log.warn("Removing invalid license {}", license);
				license.delete();
				removed++;
			} else if (license.isExpired() && !expiredUids.contains(license.getUid())) {
				EventRepository.add(EventType.LICENSE_EXPIRE, null, license);
				expired++;
			}
		}
		if (removed > 0) {
			FailoverDBExport.clearCache();
			Global.sendIdentifyMessage();
		}

		log.info("LicenseInvalidatorJob completed in {} ms; removed {} invalid licenses, {} newly expired", StopWatchUtil.stopAndGetTime(stopwatch), removed, expired);
	}

	private boolean isIntact(License license) {
		try {
			// Rebuilds a License from the stored raw license text and compares the two; any load
			// or parse failure counts as not intact, so the license is removed.
			return license.checkIntegrityAgainst(new License(UserLicense.loadInstance(license.getRawLicense())));
		} catch (Exception e) {
			log.info("License {} failed the integrity check: {}", license.getUid(), e.toString());
			return false;
		}
	}
}
