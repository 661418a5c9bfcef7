/*
 * Collects a snapshot of installation-wide facts for an "identify" report: the activation owner's
 * name and email, the version, failover and LDAP use, license expiry and seat counts per product,
 * offline and active usage, and time-saving statistics. fillValues runs lazily from
 * ReportMessage.getProperties, so every query here runs at that point, not when the event is
 * constructed. Each ratio divides a usage count by the JRebel or XRebel total seat count, and the
 * uniqueness-violation flags are added last.
 */
package com.talnolio.ls.dto.reporting;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.commons.ActivationData;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.Version;

import models.AccessToken;
import models.LdapDomain;
import models.Lease;
import models.License;
import models.Product;
import models.RedeploysSample;
import models.SeatsSample;
import models.Setting;
import models.Statistics;

import org.apache.commons.lang3.StringUtils;

public class IdentifyEvent extends ReportMessage {

  @Override
  public String getId() {
    return Setting.getLsGuid();
  }

  @Override
  public String getName() {
    return "Identify Event";
  }

  @Override
  public METHOD getMethod() {
    return METHOD.IDENTIFY;
  }

  @Override
  protected void fillValues() {
    // Activation data is fetched once; the five "$"-prefixed keys below all read from it, and the
    // email also serves as the username.
    ActivationData activationData = ActivationStore.loadAndValidate();

    addValue("$name", activationData.getCompany());
    addValue("$email", activationData.getEmail());
    addValue("$username", activationData.getEmail());
    addValue("$first_name", activationData.getFirstName());
    addValue("$last_name", activationData.getLastName());

    addValue("Version", Version.getVersion());
    // Failover counts as used when its URL is neither null nor empty.
    addValue("Uses Failover", StringUtils.isNotEmpty(Setting.getFailoverUrl()));
    // Every LDAP domain is loaded only to test whether any exists.
    addValue("Uses LDAP", !LdapDomain.find.all().isEmpty());
    addValue("Latest OrderID", License.getLatestLicenseOrderID());
    addValue("License Expiry Date JRebel", License.getOldestLicenseExpireDate(Product.JRebel));
    addValue("License Expiry Date XRebel", License.getOldestLicenseExpireDate(Product.XRebel));

    // Seat totals are kept in variables because every ratio below divides by them. The Integer
    // operands are unboxed, so a null count would throw NullPointerException. A zero count makes
    // the float quotient Infinity, or NaN when the numerator is zero too.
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
    // Casting to float first avoids integer division: 3 offline leases over 12 seats gives 0.25
    // rather than 0.
    addValue("Offline Seats / Total Seats JRebel", (float) activeOfflineLeasesJRebel / seatsJRebel);
    addValue("Offline Seats / Total Seats XRebel", (float) activeOfflineLeasesXRebel / seatsXRebel);

    Integer weeklyActiveUsersJRebel = Lease.getUniqueActiveUsersLastWeek(Product.JRebel);
    Integer weeklyActiveUsersXRebel = Lease.getUniqueActiveUsersLastWeek(Product.XRebel);
    addValue("Weekly Active Users JRebel", weeklyActiveUsersJRebel);
    addValue("Weekly Active Users XRebel", weeklyActiveUsersXRebel);
    addValue("WAU / Seats JRebel", (float) weeklyActiveUsersJRebel / seatsJRebel);
    addValue("WAU / Seats XRebel", (float) weeklyActiveUsersXRebel / seatsXRebel);

    // Yearly figures and the redeploy and time-saved ratios exist only for JRebel and use the
    // JRebel seat total.
    Integer yearlyActiveUsers = Lease.getUniqueActiveUsersLastYear(Product.JRebel);
    addValue("Yearly Active Users JRebel", yearlyActiveUsers);
    addValue("Yearly Active Users / Seats JRebel", (float) yearlyActiveUsers / seatsJRebel);

    Integer maxSeatsUsedLastWeekJRebel = SeatsSample.getMaxSeatsUsedLastWeek(Product.JRebel);
    Integer maxSeatsUsedLastWeekXRebel = SeatsSample.getMaxSeatsUsedLastWeek(Product.XRebel);
    addValue("Weekly Max Users JRebel", maxSeatsUsedLastWeekJRebel);
    addValue("Weekly Max Users XRebel", maxSeatsUsedLastWeekXRebel);
    addValue("Weekly Max Users / Seats JRebel", (float) maxSeatsUsedLastWeekJRebel / seatsJRebel);
    addValue("Weekly Max Users / Seats XRebel", (float) maxSeatsUsedLastWeekXRebel / seatsXRebel);

    Long redeploysSavedLastWeek = Statistics.getRedeploysLastWeek();
    addValue("Redeploys Saved Weekly", redeploysSavedLastWeek);
    addValue("Redeploys Saved Weekly / Seats", (float) redeploysSavedLastWeek / seatsJRebel);

    // Time saved is a double, so its ratio is floating-point without a cast; the total comes from
    // RedeploysSample, while the weekly values come from Statistics.
    double timeSavedLastWeek = Statistics.getTimeSavedLastWeek();
    addValue("Time Saved Total (h)", RedeploysSample.getTimeSavedTotal());
    addValue("Time Saved Weekly (h)", timeSavedLastWeek);
    addValue("Time Saved Weekly (h) / Seats", (timeSavedLastWeek / seatsJRebel));

    // Adds one "true" entry for each raised uniqueness flag; the flags are only read here, not
    // reset.
    DetectedUniquenessConstraintViolation.addSetValuesToEvent(this);
  }

}
