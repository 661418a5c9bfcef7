/*
 * Collects fleet-wide usage figures for the "Statistics" event, querying every figure fresh from
 * the models each time fillValues runs. It covers seat totals per product and license type, active
 * access tokens as "Groups", offline leases, weekly and yearly active users, weekly peak
 * concurrent seats, and redeploys and time saved. Most counts are also divided by a total seat
 * count to give per-seat ratios. Redeploys, time saved and yearly users are divided by JRebel
 * seats only.
 */
package com.talnolio.ls.dto.reporting;

import com.talnolio.licensing.LicenseType;

import models.AccessToken;
import models.Lease;
import models.License;
import models.Product;
import models.RedeploysSample;
import models.SeatsSample;
import models.Statistics;

public class StatisticsEvent extends AbstractTrackEvent {

	public StatisticsEvent() {
	}

	@Override
	public String getName() {
		return "Statistics";
	}
	
	@Override
	protected void fillValues() {
		super.fillValues();
		// These totals are kept because every ratio below uses them as the denominator; for
		// example, 3 offline JRebel leases over 20 JRebel seats gives 0.15.
		Integer seatsJRebel = License.getTotalSeatsCount(Product.JRebel);
		Integer seatsXRebel = License.getTotalSeatsCount(Product.XRebel);
		
		addValue("Seats JRebel", seatsJRebel);
		addValue("Seats XRebel", seatsXRebel);
		addValue("Seats JRebel Floating", License.getTotalSeatsCount(LicenseType.LS_FLOATING, Product.JRebel));

		addValue("Seats JRebel Managed", License.getTotalSeatsCount(LicenseType.LS_MANAGED, Product.JRebel));
		addValue("Seats XRebel Managed", License.getTotalSeatsCount(LicenseType.LS_MANAGED, Product.XRebel));
		addValue("Groups", AccessToken.getActiveAccessTokensCount());
		
		Integer activeOfflineLeasesJRebel = Lease.getActiveOfflineLeasesCount(Product.JRebel);
		Integer activeOfflineLeasesXRebel = Lease.getActiveOfflineLeasesCount(Product.XRebel);
		
		addValue("Offline Seats JRebel", activeOfflineLeasesJRebel);
		addValue("Offline Seats XRebel", activeOfflineLeasesXRebel);
		
		// Ratio of active offline leases to total seats
		addValue("Offline Seats / Total Seats JRebel", (float)activeOfflineLeasesJRebel / (float)seatsJRebel);
		// Both sides are cast to float, so a product with zero seats yields Infinity, or NaN when
		// the numerator is also zero, rather than an exception.
		addValue("Offline Seats / Total Seats XRebel", (float)activeOfflineLeasesXRebel / (float)seatsXRebel);
		
		// Unique active users last week
		Integer weeklyActiveUsersJRebel = Lease.getUniqueActiveUsersLastWeek(Product.JRebel);
		Integer weeklyActiveUsersXRebel = Lease.getUniqueActiveUsersLastWeek(Product.XRebel);
		
		addValue("Weekly Active Users JRebel", weeklyActiveUsersJRebel);
		addValue("Weekly Active Users XRebel", weeklyActiveUsersXRebel);
		
		// Total number of unique users active LS activity last week / seats purchased
		addValue("WAU / Seats JRebel", (float)weeklyActiveUsersJRebel / (float)seatsJRebel);
		addValue("WAU / Seats XRebel", (float)weeklyActiveUsersXRebel / (float)seatsXRebel);
		
		// Total number of unique users active LS activity within a year / seats purchased
		Integer yearlyActiveUsers = Lease.getUniqueActiveUsersLastYear(Product.JRebel);
		// Yearly active users are only gathered for JRebel, so there is no XRebel counterpart.
		addValue("Yearly Active Users JRebel", yearlyActiveUsers);
		addValue("Yearly Active Users / Seats JRebel", (float)yearlyActiveUsers / (float)seatsJRebel);

		// Weekly maximum concurrent users vs seats
		Integer maxSeatsUsedLastWeekJRebel = SeatsSample.getMaxSeatsUsedLastWeek(Product.JRebel);
		Integer maxSeatsUsedLastWeekXRebel = SeatsSample.getMaxSeatsUsedLastWeek(Product.XRebel);
		
		addValue("Weekly Max Users JRebel", maxSeatsUsedLastWeekJRebel);
		addValue("Weekly Max Users XRebel", maxSeatsUsedLastWeekXRebel);
		// Peak concurrent seats come from seat samples rather than leases, so this ratio shows how
		// close the week came to using every purchased seat.
		addValue("Weekly Max Users / Seats JRebel", (float)maxSeatsUsedLastWeekJRebel / (float)seatsJRebel);
		addValue("Weekly Max Users / Seats XRebel", (float)maxSeatsUsedLastWeekXRebel / (float)seatsXRebel);
		
		// Redeploys saved
		Long redeploysSavedLastWeek = Statistics.getRedeploysLastWeek();
		
		addValue("Redeploys Saved Weekly", redeploysSavedLastWeek);
		// The weekly redeploy count takes no product argument, yet it is divided by JRebel seats
		// alone.
		addValue("Redeploys Saved Weekly / Seats", (float)redeploysSavedLastWeek / (float)seatsJRebel);
		
		// Time saved
		double timeSavedLastWeek = Statistics.getTimeSavedLastWeek();
		
		// The total comes from redeploy samples while the weekly figure comes from Statistics, so
		// the two values are read from different sources.
		addValue("Time Saved Total (h)", RedeploysSample.getTimeSavedTotal());
		addValue("Time Saved Weekly (h)", timeSavedLastWeek);
		// This is a double divided by an int, so the result is a double; for example, 12.5 hours
		// over 5 seats gives 2.5, and zero seats gives Infinity or NaN.
		addValue("Time Saved Weekly (h) / Seats", timeSavedLastWeek / seatsJRebel.intValue());
	}
}
