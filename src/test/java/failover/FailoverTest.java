/*
 * Tests failover between two servers. The primary is a separate JVM process started from the test
 * classpath on a temporary data directory, seeded before it starts. The in-JVM test application
 * plays the failover, except in the first test, which calls the failover API on it as a primary.
 * Class-level state holds the primary's directory, port, URL, admin token and process, shared by
 * both tests. The second test stops and restarts that process and leaves it running for cleanUp.
 */
package failover;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.Global;
import com.talnolio.ls.Shutdown;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.DefaultData;
import com.talnolio.ls.jobs.FailoverCheckPrimaryStatusJob;
import com.talnolio.ls.jobs.FailoverStatusMonitorJob;
import com.talnolio.ls.service.FailoverManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import models.AccessGroup;
import models.Setting;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Result;
import play.test.FakeApplication;
import support.AppTest;

/**
 * J17 failover. The primary of the two-server test is this program started as a real server process on its own data
 * dir (seeded before start through the program's own models); the failover is the in-JVM test application.
 */
public class FailoverTest extends AppTest {

  /**
   * Temporary working directory of the primary process; its data subdirectory and its out.log live
   * here.
   */
  private static File dir;
  private static int port;
  private static String primaryUrl, primaryToken;
  private static Process primary;

  /**
   * Seeding must finish and the seed application must stop before the primary process is launched
   * on the same data directory.
   */
  @BeforeClass
  public static void seedAndStartPrimary() throws Exception {
    dir = Files.createTempDirectory("failover-primary").toFile();
    String dataDir = new File(dir, "data").getAbsolutePath();
    Map<String, Object> conf = new HashMap<String, Object>();
    conf.put("rebel.ls.dataDir", dataDir);
    // Puts the seed application's H2 database under dataDir/db, inside the data directory the
    // primary is later given as rebel.ls.dataDir.
    conf.put("db.default.url", "jdbc:h2:" + dataDir + "/db/db;MVCC=TRUE");
    FakeApplication seed = fakeApplication(conf, new Global());
    start(seed);
    try {
      DefaultData.loadProduction();
      // The primary's Administrator token is used to poll startup and for the failover's
      // connection settings.
      primaryToken = user("fo@example.com", "Administrator").getToken();
      ActivationStore.store("Test", "Primary", "fo@example.com", "Test");
      // Group 900 with auth token grp-900 and one JRebel access token of five users; the failover
      // must import these, and client() authenticates with grp-900.
      sql("INSERT INTO access_group (id, name, auth_token, is_active, is_deleted, license_type, is_total_token) VALUES (900, 'Team', 'grp-900', true, false, 0, false)");
      sql("INSERT INTO access_token (id, group_id, product, is_active, max_users) VALUES (900, 900, 'JRebel', true, 5)");
    } finally {
      // The seed application is stopped even if seeding throws, so no in-JVM application still
      // holds the data directory when the primary starts.
      stop(seed);
    }
    port = freePort();
    primaryUrl = "http://localhost:" + port;
    startPrimary();
  }

  private static void startPrimary() throws Exception {
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    // Runs the current JVM's java binary with the Surefire test classpath, falling back to
    // java.class.path. The port, data directory and flags are passed as system properties, and
    // StartupWrapper is the main class.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "--add-exports", "java.base/sun.net.www.protocol.file=ALL-UNNAMED", "-Dhttp.port=" + port,
        "-Drebel.ls.dataDir=" + new File(dir, "data").getAbsolutePath(), "-Drebel.ls.ignoreDuplicate=true",
        "-Drebel.ls.disableChartsJobs=true", "-cp", cp, "com.talnolio.ls.StartupWrapper", ".");
    // Working directory is dir, so files the primary writes relative to it land there; stdout and
    // stderr both go to out.log for the failure message below.
    primary = pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
    long end = System.currentTimeMillis() + 60000;
    // Polls every 200 ms until the primary's token test answers 200; a refused connection yields
    // -1 and simply loops. The test fails with the log contents if the process dies or 60 seconds
    // pass.
    while (httpStatus(primaryUrl + "/api/failover/test?token=" + primaryToken) != OK) {
      if (!primary.isAlive() || System.currentTimeMillis() > end) {
        fail("primary did not start: " + FileUtils.readFileToString(new File(dir, "out.log")));
      }
      Thread.sleep(200);
    }
  }

  /** J2 stop: Shutdown.main against the primary's port, as its users stop it. */
  private static void stopPrimary() throws Exception {
    // http.port is set only around Shutdown.main and then cleared, so it does not linger in this
    // JVM; the primary must then exit within 30 seconds.
    System.setProperty("http.port", String.valueOf(port));
    Shutdown.main(new String[0]);
    System.clearProperty("http.port");
    assertTrue(primary.waitFor(30, TimeUnit.SECONDS));
  }

  @AfterClass
  public static void cleanUp() throws Exception {
    // Destroys the process even if stopPrimary already ran, because the second test restarts it.
    // Waiting before deleting dir keeps the process from writing into a directory being removed.
    primary.destroy();
    primary.waitFor();
    FileUtils.deleteQuietly(dir);
  }

  private static void sql(String sql) {
    Ebean.createSqlUpdate(sql).execute();
  }

  private static int httpStatus(String url) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      // Redirects are not followed, so a redirect counts as its 3xx code rather than as the target
      // page's 200. Any exception, such as a refused connection, returns -1.
      c.setInstanceFollowRedirects(false);
      return c.getResponseCode();
    } catch (Exception e) {
      return -1;
    }
  }

  private static int events(String type) {
    // Counts events of one type by fetching their ids and taking the list size.
    return Ebean.createSqlQuery("SELECT id FROM event WHERE type = :t").setParameter("t", type).findList().size();
  }

  /** GET of a primary page after logging in through the primary's own login form. */
  private static String primaryPage(String path) throws Exception {
    HttpURLConnection login = (HttpURLConnection) new URL(primaryUrl + "/login").openConnection();
    login.setInstanceFollowRedirects(false);
    // setDoOutput makes HttpURLConnection send a POST, and it defaults to a form-encoded body; the
    // login must answer 303 for the cookie to be taken.
    login.setDoOutput(true);
    OutputStream out = login.getOutputStream();
    out.write("email=fo%40example.com&password=secret1".getBytes("UTF-8"));
    out.close();
    assertEquals(SEE_OTHER, login.getResponseCode());
    // Keeps only name=value, the part of the first Set-Cookie header before its first ';', and
    // sends it back with the page request.
    String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
    HttpURLConnection page = (HttpURLConnection) new URL(primaryUrl + path).openConnection();
    page.setRequestProperty("Cookie", cookie);
    InputStream in = page.getInputStream();
    try {
      return IOUtils.toString(in, "UTF-8");
    } finally {
      in.close();
    }
  }

  private static String client() {
    // Asks the in-JVM application for the failover answer as a JRebel client with the imported
    // group's token grp-900; callers look for FAILOVER_UNALLOWED in the body.
    return body(route(fakeRequest(GET, "/jrebel/failover?token=grp-900&guid=g1")));
  }

  @Test
  public void primaryEndpointsCheckTokenRegisterFailoverAndMonitorHeartbeats() throws Exception {
    String token = admin.getToken();
    // An unknown token gets 403, a Viewer's token gets 401 on the export, and the admin's token
    // gets 200.
    assertEquals(FORBIDDEN, status(route(fakeRequest(GET, "/api/failover/test?token=nope"))));
    String viewer = user("viewer@example.com", "Viewer").getToken();
    assertEquals(UNAUTHORIZED, status(route(fakeRequest(GET, "/api/failover/export?token=" + viewer))));
    assertEquals(OK, status(route(fakeRequest(GET, "/api/failover/test?token=" + token))));

    // status check: heartbeat + registration of the failover, FAILOVER_UP once
    String status = "/api/failover/status?token=" + token + "&failoverUrl=http://fo.example:9206";
    assertEquals(OK, status(route(fakeRequest(GET, status))));
    // The second heartbeat still leaves one FAILOVER_UP event, so the event marks the failover
    // coming up rather than each heartbeat.
    assertEquals(OK, status(route(fakeRequest(GET, status))));
    assertEquals("http://fo.example:9206", Setting.getFailoverUrl());
    assertEquals(1, events("FAILOVER_UP"));
    assertTrue(body(get(admin, "/configuration/failover")).contains("http://fo.example:9206"));

    // monitor: nothing while heartbeats come, FAILOVER_DOWN once when they stop, FAILOVER_UP when they return
    FailoverStatusMonitorJob.getInstance().run();
    assertEquals(0, events("FAILOVER_DOWN"));
    Field last = FailoverManager.class.getDeclaredField("lastHeartbeat");
    last.setAccessible(true);
    // Sets the private lastHeartbeat field ten minutes back through reflection so the monitor sees
    // heartbeats as stopped; two monitor runs must still record only one FAILOVER_DOWN.
    last.setLong(FailoverManager.getInstance(), System.currentTimeMillis() - 10 * 60 * 1000);
    FailoverStatusMonitorJob.getInstance().run();
    FailoverStatusMonitorJob.getInstance().run();
    assertEquals(1, events("FAILOVER_DOWN"));
    // The next heartbeat after the DOWN records a second FAILOVER_UP.
    assertEquals(OK, status(route(fakeRequest(GET, status))));
    assertEquals(2, events("FAILOVER_UP"));

    // the export holds the groups and tokens; it is cached until clearCache
    assertEquals(OK, status(route(fakeRequest(GET, "/api/failover/export?token=" + token))));
    // Group 901 is written with raw SQL, bypassing the pages, so the export cache is cleared
    // before the export is expected to contain it.
    sql("INSERT INTO access_group (id, name, auth_token, is_active, is_deleted, license_type, is_total_token) VALUES (901, 'Exp', 'grp-901', true, false, 0, false)");
    com.talnolio.ls.service.FailoverDBExport.clearCache();
    Result export = route(fakeRequest(GET, "/api/failover/export?token=" + token));
    assertEquals(OK, status(export));
    assertTrue(body(export), body(export).contains("'grp-901'"));
    // group changes from the pages reach the export at once
    assertEquals(OK, status(post(admin, "/groups/901", form("name", "Renamed"))));
    assertEquals(SEE_OTHER, status(post(admin, "/groups/901/regenerate", form("reason", "leaked"))));
    export = route(fakeRequest(GET, "/api/failover/export?token=" + token));
    assertTrue(body(export).contains("'Renamed'"));
    assertFalse(body(export).contains("VALUES(901, 'Renamed', 'grp-901'"));

    // Removes the failover URL that this server registered as a primary.
    assertEquals(SEE_OTHER, status(post(admin, "/configuration/failover/delete-mine", form())));
    assertNull(Setting.getFailoverUrl());
  }

  @Test
  public void failoverConfiguredAgainstRealPrimaryImportsDataAndServesOnlyWhilePrimaryDown() throws Exception {
    // GUI: connection test with the form's values
    String closed = "http://localhost:1";
    // Each connection test uses the form's URL and token: the real primary with its token
    // succeeds, a wrong token is not authorized, and a port with nothing listening fails.
    assertTrue(body(post(admin, "/configuration/failover/test", form("url", primaryUrl, "token", primaryToken))).contains("succeeded"));
    assertTrue(body(post(admin, "/configuration/failover/test", form("url", primaryUrl, "token", "bad"))).contains("not authorized"));
    assertTrue(body(post(admin, "/configuration/failover/test", form("url", closed, "token", primaryToken))).contains("failed"));
    // A non-HTTP URL is rejected with 400 and no primary URL is stored.
    assertEquals(BAD_REQUEST, status(post(admin, "/configuration/failover", form("url", "ftp://x", "token", primaryToken))));
    assertNull(Setting.getPrimaryUrl());

    // a local licence that the primary does not have is dropped by the import
    sql("INSERT INTO license (id, uid, seats, evaluation) VALUES (77, 'local', 1, false)");
    // The Host header is this failover's own address; after the status check below it is what
    // shows on the primary's failover page.
    Result save = route(as(admin, POST, "/configuration/failover").withHeader("Host", "fo.example:9206")
        .withFormUrlEncodedBody(form("url", primaryUrl, "token", primaryToken)));
    assertEquals(SEE_OTHER, status(save));
    assertEquals(primaryUrl, Setting.getPrimaryUrl());
    assertTrue(FailoverManager.amIFailover());
    assertEquals(1, events("FAILOVER_PRIMARY_ACTIVATION"));
    assertTrue(body(get(admin, "/configuration/failover")).contains(primaryUrl));

    // the save started the import of the primary's data
    AccessGroup group = null;
    // The import runs after the save returns, so this polls up to 100 times at 100 ms, about ten
    // seconds, for group grp-900.
    for (int i = 0; i < 100 && group == null; i++) {
      Thread.sleep(100);
      group = AccessGroup.findByToken("grp-900");
    }
    assertNotNull(group);
    assertEquals(1, group.getTokens().size());
    // The local licence row 77 inserted above is gone after the import.
    assertEquals(0, Ebean.createSqlQuery("SELECT id FROM license").findList().size());

    // status check against the live primary: it registers this failover; clients are refused while it is up
    FailoverCheckPrimaryStatusJob.getInstance().run();
    assertEquals(0, events("FAILOVER_PRIMARY_DOWN"));
    assertTrue(primaryPage("/configuration/failover").contains("http://fo.example:9206"));
    assertTrue(client(), client().contains("FAILOVER_UNALLOWED"));

    stopPrimary();
    // After the primary has stopped, the job records FAILOVER_PRIMARY_DOWN and clients are served.
    FailoverCheckPrimaryStatusJob.getInstance().run();
    assertEquals(1, events("FAILOVER_PRIMARY_DOWN"));
    assertFalse(client(), client().contains("FAILOVER_UNALLOWED"));

    // An empty RUNNING_PID is left in the primary's working directory; startPrimary fails the test
    // unless the primary still comes up.
    FileUtils.writeStringToFile(new File(dir, "RUNNING_PID"), ""); // as a crash during start leaves it
    startPrimary();
    // Once the primary is back, the job records FAILOVER_PRIMARY_UP and clients are refused again.
    FailoverCheckPrimaryStatusJob.getInstance().run();
    assertEquals(1, events("FAILOVER_PRIMARY_UP"));
    assertTrue(client().contains("FAILOVER_UNALLOWED"));

    // delete: no longer a failover, clients are served again
    assertEquals(SEE_OTHER, status(post(admin, "/configuration/failover/delete", form())));
    assertNull(Setting.getPrimaryUrl());
    assertFalse(client().contains("FAILOVER_UNALLOWED"));
  }
}
