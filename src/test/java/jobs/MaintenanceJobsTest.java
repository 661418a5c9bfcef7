/*
 * Runs each maintenance job against rows inserted straight into the database by SQL, then checks
 * the result with aggregate queries. The jobs are started either directly through their singletons
 * or through an admin GET on their /jobs route. The fixtures sit just either side of each time
 * limit. Most assertions sum the ids of the affected or remaining rows, so one number shows which
 * fixtures the job touched.
 */
package jobs;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.reporting.IdentifyEvent;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.jobs.DatabaseCleanupJob;
import com.talnolio.ls.jobs.LeaseExpiratorJob;
import com.talnolio.ls.jobs.RebelClientConfirmationExpiratorJob;
import com.talnolio.ls.jobs.SeatReservationDeactivatorJob;
import com.talnolio.ls.util.MockMessenger;

import java.util.Calendar;
import java.util.Date;

import models.Product;
import models.Setting;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;

/** J28: the maintenance jobs Global schedules (lease expiry, licence re-validation, client timeouts, reservations, purge, cleanup). */
public class MaintenanceJobsTest extends JobTest {

  /**
   * Every lease starts unexpired with a zero time difference. The parameters are id, token,
   * created_at, updated_at, valid_until and offline.
   */
  private static final String LEASE = "insert into lease (id, token_id, created_at, updated_at, valid_until, time_difference, offline, expired)"
      + " values (?, ?, ?, ?, ?, 0, ?, false)";

  @Test
  public void leaseExpiratorExpiresLapsedOfflineAndUnrenewedOnlineLeases() {
    // The group helper creates an active token for each product it is given; only that token's id
    // is needed as the lease owner.
    long token = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getToken(Product.JRebel).getId();
    Date lapsed = minutesAgo(5);
    sql(LEASE, 1, token, minutesAgo(60), minutesAgo(60), lapsed, true);
    sql(LEASE, 2, token, minutesAgo(60), minutesAgo(60), DateUtils.addDays(new Date(), 3), true);
    // Online leases have no validity date, so they are judged by updated_at: lease 3 was last
    // renewed 31 minutes ago and lease 4 29 minutes ago.
    sql(LEASE, 3, token, minutesAgo(60), minutesAgo(31), null, false);
    sql(LEASE, 4, token, minutesAgo(60), minutesAgo(29), null, false);

    LeaseExpiratorJob.getInstance().run();

    // 4 = 1 + 3: the offline lease whose validity has passed and the online lease renewed 31
    // minutes ago. Lease 2 is still valid for three days and lease 4 is inside the window.
    assertEquals(Long.valueOf(4), num("select sum(id) as n from lease where expired = true"));
    // an offline lease ends at its validity, which RestLeases reports as expiredAt
    assertEquals(lapsed.getTime(), rows("select updated_at from lease where id = 1").get(0).getTimestamp("updated_at").getTime());
  }

  @Test
  public void licenseInvalidatorRemovesLicencesThatFailTheSignatureCheck() {
    Setting.MiscSettingsDto misc = Setting.getMiscSettings();
    misc.setAllowUsageReporting(true);
    Setting.saveMiscSettings(misc);
    // The setting is saved and also pushed into Configuration's static cache, which startApp
    // switches off. Both are needed for the removal to be reported.
    Configuration.updateUsageReportingAllowed(true);
    // Drops any message already queued, so the later check sees only the report from this job.
    MockMessenger.getInstance().popLastMessage();
    sql("insert into license (id, uid, licensee, seats, valid_until, product, evaluation, raw_license) values (1, 'u1', 'ACME', 5, ?, 'JRebel', false, ?)",
        DateUtils.addDays(new Date(), 30), "not a signed licence".getBytes());

    assertEquals(OK, status(get(admin, "/jobs/license-invalidator")));

    // The raw_license bytes are plain text rather than a signed licence, so the only row must be
    // gone.
    assertEquals(Long.valueOf(0), num("select count(*) as n from license"));
    // the removal is reported (MockMessenger outside prod)
    assertTrue(MockMessenger.getInstance().popLastMessage() instanceof IdentifyEvent);
  }

  @Test
  public void confirmationExpiratorTimesOutClientsByTheirNewestConfirmation() {
    String client = "insert into rebel_client (id, installation_guid, state) values (?, ?, ?)";
    String confirmation = "insert into rebel_client_confirmation (id, rebel_client_id, created_at, activated_at) values (?, ?, ?, ?)";
    // The state codes come from the enum, so the check does not depend on their numeric values.
    int pending = RebelClientState.PENDING.getCode(), activated = RebelClientState.ACTIVATED.getCode();
    sql(client, 1, "g1", pending);
    sql(confirmation, 1, 1, minutesAgo(11), null);
    sql(client, 2, "g2", pending);
    // Client 2 has a 30-minute-old and a 2-minute-old confirmation; only the newest should count,
    // which keeps it pending.
    sql(confirmation, 2, 2, minutesAgo(30), null);
    sql(confirmation, 3, 2, minutesAgo(2), null);
    sql(client, 3, "g3", activated);
    sql(confirmation, 4, 3, minutesAgo(30), minutesAgo(12));
    sql(client, 4, "g4", activated);
    sql(confirmation, 5, 4, minutesAgo(30), minutesAgo(3));

    RebelClientConfirmationExpiratorJob.getInstance().run();

    int timedOut = RebelClientState.TIMED_OUT.getCode();
    // 4 = 1 + 3: the pending client whose newest confirmation is 11 minutes old and the activated
    // client confirmed 12 minutes ago. Clients 2 and 4 had activity 2 and 3 minutes ago.
    assertEquals(Long.valueOf(4), num("select sum(id) as n from rebel_client where state = ?", timedOut));
  }

  @Test
  public void seatReservationDeactivatorFreesSeatsOfActiveUsersIdleFor28Days() {
    long token = group("Managed", LicenseType.LS_MANAGED, Product.JRebel).getToken(Product.JRebel).getId();
    // User 2 is inactive, so reservation 3, though 29 days old, checks that only active users'
    // seats are freed.
    sql("insert into rebel_user (id, email, is_active) values (1, 'a@example.com', true), (2, 'b@example.com', false)");
    String reservation = "insert into seat_reservation (id, rebel_user_id, access_token_id, is_active, updated_at) values (?, ?, ?, true, ?)";
    sql(reservation, 1, 1, token, DateUtils.addDays(new Date(), -29));
    sql(reservation, 2, 1, token, DateUtils.addDays(new Date(), -27));
    sql(reservation, 3, 2, token, DateUtils.addDays(new Date(), -29));

    SeatReservationDeactivatorJob.getInstance().run();

    // A sum of 1 can only be reservation 1: the active user idle for 29 days. Reservation 2 is 27
    // days old.
    assertEquals(Long.valueOf(1), num("select sum(id) as n from seat_reservation where is_active = false"));
  }

  @Test
  public void dataPurgerDeletesOldHourlySamplesOnlyOfAggregatedDays() {
    long token = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getToken(Product.JRebel).getId();
    // Truncating to midnight puts daily sample 1 and hourly sample 2 on the same calendar day, 40
    // days back.
    Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
    // The interval column holds the Calendar field constant that marks a sample as daily or
    // hourly.
    String sample = "insert into seats_sample (id, token_id, created_at, value, interval) values (?, ?, ?, 1, ?)";
    sql(sample, 1, token, DateUtils.addDays(today, -40), Calendar.DAY_OF_MONTH);
    sql(sample, 2, token, DateUtils.addHours(DateUtils.addDays(today, -40), 10), Calendar.HOUR_OF_DAY);
    sql(sample, 3, token, DateUtils.addHours(DateUtils.addDays(today, -35), 10), Calendar.HOUR_OF_DAY);
    sql(sample, 4, token, DateUtils.addHours(DateUtils.addDays(today, -2), 10), Calendar.HOUR_OF_DAY);

    assertEquals(OK, status(get(admin, "/jobs/data-purger")));

    // Only sample 2 is deleted: it is old and hourly, and its day has a daily sample. Sample 3 is
    // equally old, but its day has no daily aggregate. Sample 4 is two days old.
    assertEquals(Long.valueOf(1 + 3 + 4), num("select sum(id) as n from seats_sample"));
  }

  @Test
  public void databaseCleanupDeletesReplacedConfirmations() {
    // Both clients get the same state, so only their confirmation rows differ.
    sql("insert into rebel_client (id, installation_guid, state) values (1, 'g1', 3), (2, 'g2', 3)");
    String confirmation = "insert into rebel_client_confirmation (id, rebel_client_id, created_at) values (?, ?, ?)";
    sql(confirmation, 1, 1, DateUtils.addDays(new Date(), -3));
    sql(confirmation, 2, 1, DateUtils.addDays(new Date(), -2));
    sql(confirmation, 3, 2, DateUtils.addDays(new Date(), -3));

    DatabaseCleanupJob.getInstance().run();

    // 2 + 3 remain: client 1's older confirmation 1 has been replaced by confirmation 2, and
    // client 2's single confirmation stays.
    assertEquals(Long.valueOf(2 + 3), num("select sum(id) as n from rebel_client_confirmation"));
  }
}
