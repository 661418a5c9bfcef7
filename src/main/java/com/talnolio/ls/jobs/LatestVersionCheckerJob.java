/*
 * Runs one version check per call: it reads the version URL from the Play configuration and
 * fetches the latest version as plain text over Play WS. It then compares that version with the
 * running one through compare and logs the outcome. Failures inside the request and the comparison
 * end as warnings rather than exceptions. compare and toInt work on the lists of numbers cut out
 * of the two version strings.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.commons.Version;
import com.talnolio.ls.util.StopWatchUtil;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.libs.ws.WS;
import play.libs.ws.WSResponse;

/**
 * Asks the maker's version endpoint (setting rebel.ls.latestVersionUrl, answering the version as
 * plain text) for the latest License Server version and logs whether this one is outdated.
 */
public class LatestVersionCheckerJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(LatestVersionCheckerJob.class);

	/**
	 * Used both as the request timeout and as the wait on the promise, so a silent endpoint ends
	 * the check after about 10 s.
	 */
	private static final int TIMEOUT_MS = 10000;

	@Override
	public void run() {
		log.info("Running LatestVersionCheckerJob");
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		String url = Play.application().configuration().getString("rebel.ls.latestVersionUrl");
		if (url == null) {
			log.info("No latest version URL (rebel.ls.latestVersionUrl) set, skipping the version check");
		} else {
			try {
				WSResponse response = WS.url(url).setTimeout(TIMEOUT_MS).get().get(TIMEOUT_MS);
				String latest = response.getBody().trim();
				// A non-200 status or an empty body (after trimming whitespace such as a trailing
				// newline) counts as no answer, so compare never sees an empty latest version.
				if (response.getStatus() != 200 || latest.isEmpty()) {
					log.warn("Latest version check at {} answered HTTP {}", url, response.getStatus());
				} else if (compare(latest, Version.getVersion()) > 0) {
					log.warn("A newer License Server version {} is available (running {})", latest, Version.getVersion());
				} else {
					log.info("License Server {} is up to date (latest {})", Version.getVersion(), latest);
				}
			} catch (Exception e) {
				// Network errors, timeouts and a version number too large for Integer.parseInt all
				// end here as a warning.
				log.warn("Unable to check the latest version at {}: {}", url, e.toString());
			}
		}

		log.info("LatestVersionCheckerJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
	}

	/**
	 * Compares dotted versions number by number; non-digits separate the numbers.
	 */
	static int compare(String a, String b) {
		// Example: "2.1.10" against "2.1.9" gives [2,1,10] and [2,1,9]; the third pair differs by
		// 1, so the result is positive and the left one is newer.
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		// toInt pads the shorter list with zeros, so "3.1" and "3.1.0" compare equal; a leading
		// non-digit as in "v3" yields an empty first part, which also reads as 0.
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = toInt(x, i) - toInt(y, i);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int toInt(String[] parts, int i) {
		return i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
	}
}
