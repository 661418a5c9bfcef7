/*
 * Handles one product per instance. It loads that product's licenses that have an end date and,
 * when a mail service is configured, mails opted-in users and records each mail as an event.
 * Earlier events are read back first, so a user is mailed once per licence and end date.
 */
package com.talnolio.ls.jobs;

import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.ls.util.DateUtil;
import com.talnolio.ls.util.StopWatchUtil;
import com.talnolio.ls.util.email.MailService;
import com.talnolio.ls.util.email.MailServiceFactory;
import com.talnolio.ls.util.email.MailServiceNotConfiguredException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import models.Event;
import models.EventType;
import models.License;
import models.LicenseServerUser;
import models.Product;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repositories.EventRepository;

/**
 * Mails each License Server user who asked for expiry notifications once about every license of
 * the product that expires within the user's number of days, and records LICENSE_EXPIRE_EMAIL_SENT.
 */
public class ExpiringLicenseMailerJob implements Runnable {
	private final static Logger log = LoggerFactory.getLogger(ExpiringLicenseMailerJob.class);

	private final Product product;

	public ExpiringLicenseMailerJob(Product product) {
		this.product = product;
	}

	@Override
	public void run() {
		log.info("Running ExpiringLicenseMailerJob for {}", product);
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();

		int sent = 0;
		// Licenses without validUntil are left out here, so notifyUsers can call getValidUntil
		// without a null check.
		List<License> licenses = License.find.where().eq("product", product).isNotNull("validUntil").findList();
		if (!licenses.isEmpty()) {
			try {
				sent = notifyUsers(MailServiceFactory.getService(), licenses);
			} catch (MailServiceNotConfiguredException e) {
				log.info("No expiry notifications sent for {}: {}", product, e.getMessage());
			}
		}

		log.info("ExpiringLicenseMailerJob for {} completed in {} ms; sent {} notifications", product, StopWatchUtil.stopAndGetTime(stopwatch), sent);
	}

	private int notifyUsers(MailService mailService, List<License> licenses) {
		Set<String> notified = new HashSet<String>();
		for (Event event : EventRepository.getAllEventsOfType(EventType.LICENSE_EXPIRE_EMAIL_SENT)) {
			JsonNode d = event.getDescription();
			// The key joins email, licensee, formatted end date and product name with ";". It must
			// be built exactly like the check below, or users would be mailed again. A licence
			// with a new end date gets a new key and so a new mail.
			notified.add(d.path("email").textValue() + ";" + d.path("licensee").textValue() + ";" + d.path("validUntil").textValue() + ";" + d.path("product").textValue());
		}
		Date now = new Date();
		int sent = 0;
		for (LicenseServerUser user : LicenseServerUser.find.all()) {
			if (!user.needsNotifications()) {
				continue;
			}
			boolean mailed = false;
			for (License license : licenses) {
				String validUntil = DateUtil.toUiDateFormat(license.getValidUntil());
				// A licence is skipped when it has already expired, when it ends later than now
				// plus the user's notice days, or when it has already been mailed. Example: with
				// 14 notice days, a licence ending in 20 days waits, and one ending in 10 days is
				// mailed.
				if (license.isExpired() || license.getValidUntil().after(DateUtils.addDays(now, user.getDaysBeforeExpirForNotif()))
						|| notified.contains(user.getEmail() + ";" + license.getLicensee() + ";" + validUntil + ";" + product.name())) {
					continue;
				}
				String text = "Your " + product + " license for " + license.getLicensee() + " (" + license.getSeats()
						+ " seats) on the License Server expires on " + validUntil + ".\n";
				String result = mailService.sendMessage(user.getEmail(), product + " license expires on " + validUntil, text);
				if (!MailService.SUCCESS.equals(result)) {
					log.warn("Unable to send the license expiry notification to {}: {}", user.getEmail(), result);
					// A failed send records no event, so a later run tries again.
					continue;
				}
				Map<String, String> description = new HashMap<String, String>();
				description.put("email", user.getEmail());
				description.put("licensee", license.getLicensee());
				description.put("validUntil", validUntil);
				description.put("product", product.name());
				EventRepository.add(EventType.LICENSE_EXPIRE_EMAIL_SENT, null, description);
				mailed = true;
				sent++;
			}
			if (mailed) {
				// lastNotifiedAt is saved only when at least one mail went out to this user.
				user.setLastNotifiedAt(now);
				user.save();
			}
		}
		return sent;
	}
}
