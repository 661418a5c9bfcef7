/*
 * Starts a real test server on a free port and drives the Status and Shutdown console entry points
 * against it, with System.out and System.err captured into one buffer. Shutdown is tried twice and
 * must be refused each time: through Shutdown.main with "rebel.ls.forbidWebShutdown" set, and over
 * HTTP with a forwarded non-loopback client. The captured lines must show the server up twice,
 * then down after it is stopped. Shared JVM state (streams and system properties) is put back
 * after the test.
 */
package access;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.ls.Global;
import com.talnolio.ls.Shutdown;
import com.talnolio.ls.Status;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import play.test.TestServer;

/** J3 Status.main and J2 stop refused (forbidWebShutdown, non-loopback client) against a server on a free port. */
public class ServerCommandsTest {

  private final PrintStream out = System.out;
  private final PrintStream err = System.err;

  /**
   * Runs after the test even when it fails, so later tests get the real console streams and no
   * leftover properties.
   */
  @After
  public void restore() {
    System.setOut(out);
    System.setErr(err);
    System.clearProperty("http.port");
    System.clearProperty("rebel.ls.forbidWebShutdown");
  }

  @Test
  public void statusReportsServerAndShutdownIsRefused() throws Exception {
    int port = support.AppTest.freePort();
    Map<String, Object> conf = new HashMap<String, Object>(inMemoryDatabase());
    // A nanoTime suffix gives each run its own data directory.
    conf.put("rebel.ls.dataDir", "target/test-data/" + System.nanoTime());
    TestServer server = testServer(port, fakeApplication(conf, new Global()));
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    System.setErr(new PrintStream(printed, true));
    // The console commands are pointed at the test server's port through this property.
    System.setProperty("http.port", String.valueOf(port));
    server.start();
    try {
      Status.main(new String[0]);
      System.setProperty("rebel.ls.forbidWebShutdown", "true");
      Shutdown.main(new String[0]);
      System.clearProperty("rebel.ls.forbidWebShutdown");
      // Redirects are not followed, so the 303 refusal itself is observed.
      HttpURLConnection shutdown = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/shutdown").openConnection();
      shutdown.setInstanceFollowRedirects(false);
      shutdown.setRequestProperty("X-Forwarded-For", "10.1.1.1");
      assertEquals(303, shutdown.getResponseCode());
      // Still reported as running, which shows neither shutdown attempt took effect.
      Status.main(new String[0]);
    } finally {
      server.stop();
    }
    Status.main(new String[0]);
    // Carriage returns are removed and every line not starting with "License Server" is dropped,
    // leaving exactly the three status lines in order.
    assertEquals("License Server is up and running.\nLicense Server is up and running.\nLicense Server is not running.\n",
        printed.toString().replace("\r", "").replaceAll("(?m)^(?!License Server).*\n", ""));
  }
}
