/*
 * Drives the analytics and backup pages as the admin. It covers the ROI calculator's defaults,
 * save, per-user ownership, validation and reset. It covers the events list's paging by ten, its
 * default newest-first order, a chosen sort, and the refusal of sort parameters outside the
 * accepted form. It also takes an on-demand backup whose zip path is read from the result page.
 */
package jobs;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import java.io.File;
import java.util.Map;

import models.LicenseServerUser;

import org.junit.Test;

import play.mvc.Result;

/** J12 ROI calculator and events history, J20 database backup on demand. */
public class AnalyticsTest extends JobTest {

  /** BACKUP needs a persistent database. */
  @Override
  protected Map<String, Object> config() {
    Map<String, Object> config = super.config();
    // A file-based H2 database in a new directory per run under target/test-data, told apart by
    // System.nanoTime, so runs do not share or lock each other's files.
    config.put("db.default.url", "jdbc:h2:file:" + new File("target/test-data/db-" + System.nanoTime() + "/db").getAbsolutePath());
    return config;
  }

  @Test
  public void roiCalculatorShowsDefaultsSavesAndResets() {
    Result defaults = get(admin, "/analytics/roi");
    assertEquals(OK, status(defaults));
    // With no calculator saved, the page shows the default hourly wage of 40.
    assertTrue(body(defaults).contains("name=\"hourlyWage\" value=\"40\""));

    Result saved = post(admin, "/analytics/roi", form("devCount", "12", "hourlyWage", "55", "redeployTime", "2",
        "redeploysPerHour", "5", "currency", "EUR", "button", "save"));
    assertEquals(SEE_OTHER, status(saved));
    assertEquals("/analytics/roi", location(saved));
    assertEquals(Integer.valueOf(55), LicenseServerUser.findByEmail("admin@example.com").getRoiCalculator().getHourlyWage());
    assertTrue(body(get(admin, "/analytics/roi")).contains("name=\"hourlyWage\" value=\"55\""));
    // another user posting this calculator's id saves a calculator of their own
    String id = LicenseServerUser.findByEmail("admin@example.com").getRoiCalculator().getId().toString();
    post(user("viewer@example.com", "Viewer"), "/analytics/roi", form("id", id, "devCount", "1", "hourlyWage", "1",
        "redeployTime", "1", "redeploysPerHour", "1", "currency", "EUR", "button", "save"));
    assertEquals(Integer.valueOf(55), LicenseServerUser.findByEmail("admin@example.com").getRoiCalculator().getHourlyWage());
    assertEquals(Integer.valueOf(1), LicenseServerUser.findByEmail("viewer@example.com").getRoiCalculator().getHourlyWage());

    // A negative developer count and an empty wage give 400.
    Result invalid = post(admin, "/analytics/roi", form("devCount", "-1", "hourlyWage", "", "button", "save"));
    assertEquals(BAD_REQUEST, status(invalid));

    // Reset deletes the admin's calculator, so the page falls back to the defaults.
    assertEquals(SEE_OTHER, status(post(admin, "/analytics/roi", form("button", "reset"))));
    assertNull(LicenseServerUser.findByEmail("admin@example.com").getRoiCalculator());
    assertTrue(body(get(admin, "/analytics/roi")).contains("name=\"hourlyWage\" value=\"40\""));
  }

  @Test
  public void eventsArePagedByTenAndSortedByTheChosenColumn() {
    // Event i is created 100−i minutes ago, so e112 is newest and e101 oldest. Page 0 newest-first
    // holds e112 down to e103, and page 1 holds e102 and e101. Ascending page 0 holds e101 up to
    // e110, so e111 is absent.
    for (int i = 1; i <= 12; i++) {
      sql("insert into event (id, type, description, created_at) values (?, 'LICENSE_EXPIRE_EMAIL_SENT', ?, ?)", i,
          "{\"email\":\"e" + (100 + i) + "@example.com\",\"licensee\":\"L\",\"validUntil\":\"x\"}", minutesAgo(100 - i));
    }
    String first = body(get(admin, "/analytics/events"));
    assertTrue(first.contains("e112@") && first.contains("e103@") && !first.contains("e102@"));
    assertTrue(first.indexOf("e112@") < first.indexOf("e111@"));
    assertTrue(first, first.contains("Page 1 of 2 (12 events)"));
    String second = body(get(admin, "/analytics/events?p=1"));
    assertTrue(second.contains("e102@") && second.contains("e101@") && !second.contains("e103@"));
    String ascending = body(get(admin, "/analytics/events?p=0&s=created_at&o=asc"));
    assertTrue(ascending.indexOf("e101@") >= 0 && ascending.indexOf("e101@") < ascending.indexOf("e102@"));
    assertFalse(ascending.contains("e111@"));
    // sort column and order are spliced into SQL, so anything else is refused
    for (String query : new String[] { "s=id;drop%20table%20event", "o=desc,id" }) {
      try {
        get(admin, "/analytics/events?" + query);
        fail(query);
      } catch (IllegalArgumentException expected) {
      }
    }
    assertEquals(Long.valueOf(12), num("select count(*) as n from event"));
  }

  @Test
  public void databaseBackupWritesAZipUnderTheDataDir() {
    assertEquals(OK, status(get(admin, "/configuration/backup")));
    Result backup = post(admin, "/configuration/backup", form());
    assertEquals(OK, status(backup));
    String page = body(backup);
    // The path is read between "Backup saved to " and the next "</div>". It must be a non-empty
    // .zip in a backup folder directly under the configured data directory.
    int start = page.indexOf("Backup saved to ") + "Backup saved to ".length();
    File file = new File(page.substring(start, page.indexOf("</div>", start)));
    assertEquals("backup", file.getParentFile().getName());
    assertEquals(new File(play.Play.application().configuration().getString("rebel.ls.dataDir")).getAbsolutePath(),
        file.getParentFile().getParent());
    assertTrue(file.getName().endsWith(".zip") && file.length() > 0);
  }
}
