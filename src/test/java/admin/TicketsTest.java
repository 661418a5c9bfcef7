/*
 * Sends a support ticket with a log file to a local HTTP server that records each request. The
 * static Ticket.TICKETS_URL is pointed at that server and restored after each test. The test also
 * checks email validation, the zip download that sends nothing, serving a log file (including
 * refusal of an encoded path out of the log folder) and an unreachable ticket endpoint.
 */
package admin;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import models.Ticket;

import org.junit.After;
import org.junit.Test;

import play.mvc.Result;

/** J21: support ticket with log files sent to the maker's ticket endpoint (a local server here); serving a log file. */
public class TicketsTest extends AdminTest {

  /**
   * Captured when the test instance is built, so that restoreUrl can put back the static URL the
   * test overwrites. Without the restore, later tests would post to a closed address.
   */
  private final String ticketsUrl = Ticket.TICKETS_URL;

  @After
  public void restoreUrl() {
    Ticket.TICKETS_URL = ticketsUrl;
  }

  @Test
  public void sendsTicketWithLogsAndServesLogFiles() throws Exception {
    activate();
    // A thread-safe list, so requests can be recorded from a thread other than the test's.
    List<String> received = new CopyOnWriteArrayList<String>();
    Ticket.TICKETS_URL = httpServer(received) + "/tickets/";

    String page = body(get(admin, "/support"));
    assertTrue(page.contains("admin@example.com"));
    assertTrue(page.contains("value=\"ls.log\" checked"));

    Result sent = post(admin, "/support", form("email", "admin@example.com", "message", "It broke", "files[0]", "ls.log"));
    // The response body is the assertion message, so a failed send shows the error page.
    assertEquals(body(sent), SEE_OTHER, status(sent));
    assertEquals("Ticket sent to ZeroTurnaround.", flash(sent).get("success"));
    assertEquals(1, received.size());
    String upload = received.get(0);
    assertTrue(upload.startsWith("POST /tickets/"));
    assertTrue(upload.contains("name=\"attachment\""));
    // The posted multipart carries installation.properties, the comments and the chosen log file.
    assertTrue(upload.contains("installation.properties") && upload.contains("comments") && upload.contains("ls.log"));

    assertEquals(BAD_REQUEST, status(post(admin, "/support", form("email", "not-an-address", "message", "m"))));
    // With "download" set, the logs come back as a zip and nothing is sent, so the received count
    // stays at 1.
    Result download = post(admin, "/support", form("message", "m", "download", "1", "files[0]", "ls.log"));
    assertEquals(OK, status(download));
    assertTrue(header("Content-Disposition", download).contains("jrebel-ls-logs.zip"));
    assertEquals(1, received.size());

    Result log = get(admin, "/support/logs/ls.log");
    assertEquals(OK, status(log));
    assertTrue(contentType(log).startsWith("text/plain"));
    assertEquals(NOT_FOUND, status(get(admin, "/support/logs/none.log")));
    // An encoded "../" must not reach a file outside the log folder.
    assertEquals(NOT_FOUND, status(get(admin, "/support/logs/..%2Fpom.xml")));

    // Port 1 on loopback normally has no listener, so the send fails and the form is answered with
    // 400.
    Ticket.TICKETS_URL = "http://127.0.0.1:1/tickets/";
    Result unreachable = post(admin, "/support", form("email", "admin@example.com", "message", "m"));
    assertEquals(BAD_REQUEST, status(unreachable));
  }
}
