/*
 * Runs mail, report and migration jobs directly or through /jobs/ URLs and checks what they leave
 * behind. That means the mails received by a GreenMail SMTP server, event rows, logged lines,
 * messages captured by MockMessenger, and migrated rows. A loopback HTTP server, started once per
 * class, stands in for the latest-version URL. Each test sets the status and body it answers with.
 */
package jobs;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.dto.reporting.ReportMessage;
import com.talnolio.ls.jobs.ExpiringLicenseMailerJob;
import com.talnolio.ls.jobs.LatestVersionCheckerJob;
import com.talnolio.ls.jobs.MigrateTo211Job;
import com.talnolio.ls.jobs.MigrateTo3Job;
import com.talnolio.ls.util.MockMessenger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import models.License;
import models.LicenseServerUser;
import models.Product;
import models.Setting;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import play.mvc.Result;

/** J30: expiring-licence e-mails, latest-version check, usage reports, the 2.1.1 and 3 data migrations. */
public class MailAndReportJobsTest extends JobTest {

  /**
   * The handler runs on the HTTP server's own thread, so versionStatus and versionAnswer are
   * volatile to let the test thread's values reach it.
   */
  private static HttpServer versionServer;
  private static volatile int versionStatus;
  private static volatile String versionAnswer;

  @BeforeClass
  public static void startVersionServer() throws IOException {
    versionServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    versionServer.createContext("/version", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // Every request gets the current status and body; versionAnswer must be set before a
        // request arrives.
        byte[] answer = versionAnswer.getBytes("UTF-8");
        exchange.sendResponseHeaders(versionStatus, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
      }
    });
    versionServer.start();
  }

  @AfterClass
  public static void stopVersionServer() {
    versionServer.stop(0);
  }

  @Override
  protected Map<String, Object> config() {
    Map<String, Object> config = super.config();
    // Reads the stub server's port, so it relies on startVersionServer having run first.
    config.put("rebel.ls.latestVersionUrl", "http://127.0.0.1:" + versionServer.getAddress().getPort() + "/version");
    return config;
  }

  /**
   * Starts from a five-seat licence from the base helper, then sets the licensee and a validity
   * end daysLeft from now; a negative value makes it already expired.
   */
  private static License license(String licensee, Product product, int daysLeft) {
    License license = license(product, null, 5);
    license.setLicensee(licensee);
    license.setValidUntil(DateUtils.addDays(new Date(), daysLeft));
    license.save();
    return license;
  }

  @Test
  public void expiringLicenseMailerMailsEachLicenceOnceToUsersWhoAskedForIt() throws Exception {
    // Only Soon Ltd is a JRebel licence inside the notice window: Later Ltd is 60 days out, Gone
    // Ltd has expired, and Other Ltd is XRebel.
    license("Soon Ltd", Product.JRebel, 10);
    license("Later Ltd", Product.JRebel, 60);
    license("Gone Ltd", Product.JRebel, -1);
    license("Other Ltd", Product.XRebel, 10);
    user("quiet@example.com", "Administrator");
    LicenseServerUser quiet = LicenseServerUser.findByEmail("quiet@example.com");
    quiet.setDaysBeforeExpirForNotif(null);
    quiet.save();
    String sent = "select count(*) as n from event where type = 'LICENSE_EXPIRE_EMAIL_SENT'";

    // With no SMTP server running, the run sends nothing and records no event.
    new ExpiringLicenseMailerJob(Product.JRebel).run();
    assertEquals(Long.valueOf(0), num(sent));

    GreenMail greenMail = smtp();
    try {
      new ExpiringLicenseMailerJob(Product.JRebel).run();
      // A second run neither mails nor records the same licence again: there is one mail and one
      // event.
      new ExpiringLicenseMailerJob(Product.JRebel).run();

      MimeMessage[] mails = greenMail.getReceivedMessages();
      assertEquals(1, mails.length);
      assertEquals("admin@example.com", mails[0].getAllRecipients()[0].toString());
      assertTrue(mails[0].getSubject(), mails[0].getSubject().startsWith("JRebel license expires on"));
      assertEquals(Long.valueOf(1), num(sent));
      assertNotNull(LicenseServerUser.findByEmail("admin@example.com").getLastNotifiedAt());
      assertTrue(body(get(admin, "/analytics/events")).contains("Soon Ltd"));
    } finally {
      greenMail.stop();
    }
  }

  @Test
  public void latestVersionCheckerLogsWhetherANewerVersionExists() {
    Logger logger = (Logger) LoggerFactory.getLogger(LatestVersionCheckerJob.class);
    // Captures the job's INFO and higher log lines in a ListAppender, which is detached in finally
    // so it does not stay on the shared logger.
    logger.setLevel(Level.INFO);
    ListAppender<ILoggingEvent> logged = new ListAppender<ILoggingEvent>();
    logged.start();
    logger.addAppender(logged);
    try {
      // Three runs: a newer version answer logs a WARN, the running version logs an INFO
      // up-to-date line, and HTTP 500 logs a line naming the status.
      versionStatus = 200;
      versionAnswer = "99.0.1\n";
      new LatestVersionCheckerJob().run();
      versionAnswer = Version.getVersion();
      new LatestVersionCheckerJob().run();
      versionStatus = 500;
      new LatestVersionCheckerJob().run();
    } finally {
      logger.detachAppender(logged);
    }
    StringBuilder log = new StringBuilder();
    for (ILoggingEvent event : logged.list) {
      log.append(event.getLevel()).append(' ').append(event.getFormattedMessage()).append('\n');
    }
    assertTrue(log.toString(), log.toString().contains("WARN A newer License Server version 99.0.1 is available (running " + Version.getVersion() + ")"));
    assertTrue(log.toString(), log.toString().contains("INFO License Server " + Version.getVersion() + " is up to date"));
    assertTrue(log.toString(), log.toString().contains("answered HTTP 500"));
  }

  @Test
  public void usageReportsGoToMockMessengerOutsideProd() throws Exception {
    Result identify = get(admin, "/jobs/identify-event");
    assertEquals(OK, status(identify));
    // The identify trigger answers 200 with an empty body.
    assertEquals("", body(identify));
    assertEquals(OK, status(get(admin, "/jobs/statistics-event")));

    ActivationStore.store("Ada", "Admin", "ada@example.com", "ACME");
    license("ACME", Product.JRebel, 100);
    // Discards any earlier message so that the next pop returns the one sent by
    // sendIdentifyMessage.
    MockMessenger.getInstance().popLastMessage();
    Configuration.updateUsageReportingAllowed(true);
    Global.sendIdentifyMessage();
    ReportMessage message = MockMessenger.getInstance().popLastMessage();
    // The name comes from the stored activation's company, the JRebel seat count from the
    // five-seat licence, and the message id from the server's GUID.
    assertEquals("ACME", message.getProperties().get("$name"));
    assertEquals(5, message.getProperties().get("Seats JRebel"));
    assertEquals(Setting.getLsGuid(), message.getId());
  }

  @Test
  public void migrationsRunInOrderOnceAndThenDoNothing() {
    sql("insert into rebel_client (id, installation_guid) values (1, 'g1')");
    sql("insert into seat_reservation (id, rebel_client_id, is_active) values (1, 1, true)");
    // Three licences: perpetual has no end date, term ends in 30 days, and evaluation is flagged
    // as such.
    String license = "insert into license (id, uid, seats, valid_from, valid_until, evaluation) values (?, ?, 5, now(), ?, ?)";
    sql(license, 1, "perpetual", null, false);
    sql(license, 2, "term", DateUtils.addDays(new Date(), 30), false);
    sql(license, 3, "evaluation", null, true);

    // Run before the 2.1.1 migration, the 3 migration leaves all three licences in place.
    MigrateTo3Job.getInstance().run();
    assertEquals(Long.valueOf(3), num("select count(*) as n from license"));

    MigrateTo211Job.getInstance().run();
    // The 2.1.1 migration gives the client a user id, and the client's seat reservation the same
    // one.
    Long user = num("select rebel_user_id as n from rebel_client where id = 1");
    assertNotNull(user);
    assertEquals(user, num("select rebel_user_id as n from seat_reservation where id = 1"));
    MigrateTo3Job.getInstance().run();
    // After the 2.1.1 migration, the 3 migration removes only the perpetual licence, leaving ids 2
    // and 3 (sum 5). It records one LICENSE_PERPETUAL_REMOVAL, leaves every licence with product
    // JRebel, and marks both migrations complete.
    assertEquals(Long.valueOf(2 + 3), num("select sum(id) as n from license"));
    assertEquals(Long.valueOf(0), num("select count(*) as n from license where product is null or product <> 'JRebel'"));
    assertEquals(Long.valueOf(1), num("select count(*) as n from event where type = 'LICENSE_PERPETUAL_REMOVAL'"));
    assertEquals(Boolean.TRUE, Setting.getVersion211MigrationsComplete());
    assertEquals(Boolean.TRUE, Setting.getVersion3MigrationsComplete());

    // Rows added after both migrations are marked complete stay untouched on reruns: client 2 gets
    // no user id and perpetual licence 4 is kept, leaving three licences.
    sql("insert into rebel_client (id, installation_guid) values (2, 'g2')");
    sql(license, 4, "perpetual2", null, false);
    MigrateTo211Job.getInstance().run();
    MigrateTo3Job.getInstance().run();
    assertNull(num("select rebel_user_id as n from rebel_client where id = 2"));
    assertEquals(Long.valueOf(3), num("select count(*) as n from license"));
  }
}
