/*
 * Tests managed seats across two machines. A lease with an email reserves the user's seat on
 * machine A. Machine B is refused within an hour of that reservation. Once the reservation time is
 * pushed two hours back, B goes pending and a confirmation mail with a UUID link is sent.
 * Following the link activates B; its next lease succeeds and moves the reservation, leaving A
 * with no leases. The token field, read by lease(), must be set in each test before the first
 * call.
 */
package agent;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.avaje.ebean.Ebean;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.talnolio.licensing.LicenseType;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import models.Product;
import models.RebelUser;
import models.SeatReservation;

import org.junit.Test;

/** J24: managed seats, the confirmation mail when a second machine takes the seat, the confirm link, client state. */
public class ManagedSeatsTest extends AgentTestBase {

  private String token;

  private JsonNode lease(String guid, String email) {
    // Uses the token field that the current test has set.
    return call(POST, "/jrebel/leases", "token", token, "guid", guid, "definedUserId", email, "clientTime", String.valueOf(System.currentTimeMillis()));
  }

  private static String state(String guid) {
    // client-state is queried with a guid only, without a token.
    return code(call(GET, "/jrebel/client-state", "guid", guid));
  }

  @Test
  public void secondMachineTakesTheSeatAfterMailedConfirmation() throws Exception {
    GreenMail mail = smtp();
    try {
      license(Product.JRebel, "managed", 5);
      token = group("Team", LicenseType.LS_MANAGED, Product.JRebel).getAuthToken();

      assertEquals("SUCCESS", code(lease("A", "Dev@Example.com")));
      RebelUser dev = RebelUser.findByEmail("dev@example.com");
      assertEquals("A", SeatReservation.findActive(dev, Product.JRebel).getRebelClient().getInstallationGuid());
      assertEquals("SUCCESS", code(call(POST, "/jrebel/seat-reservation", "token", token, "guid", "A", "definedUserId", "dev@example.com")));
      assertEquals("REBEL_CLIENT_CONFIRMED", state("A"));
      // An unknown guid is answered with HTTP 404.
      assertEquals(404, status(route(fakeRequest(GET, "/jrebel/client-state?guid=nobody"))));

      assertEquals("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO", code(lease("B", "dev@example.com")));
      // Moves every reservation two hours back (2 × 3,600,000 = 7,200,000 ms), past the one-hour
      // guard.
      Ebean.createSqlUpdate("UPDATE seat_reservation SET reserved_at = :at")
          .setParameter("at", new Date(System.currentTimeMillis() - 2 * 3600000L)).execute();
      assertEquals("REBEL_CLIENT_PENDING", code(lease("B", "dev@example.com")));
      assertEquals("REBEL_CLIENT_PENDING", state("B"));
      assertTrue(mail.waitForIncomingEmail(5000, 1));
      MimeMessage message = mail.getReceivedMessages()[0];
      assertEquals("dev@example.com", message.getAllRecipients()[0].toString());
      // Removes quoted-printable soft line breaks "=\r\n", so that a link split across lines is
      // whole again.
      String text = GreenMailUtil.getBody(message).replace("=\r\n", "");
      // 36 characters of hex digits and dashes, the length of a UUID in 8-4-4-4-12 form.
      Matcher link = Pattern.compile("/confirm/([0-9a-f-]{36})").matcher(text);
      assertTrue(text, link.find());

      // The result is ignored; the effect is checked through B's client state.
      route(fakeRequest(GET, "/confirm/" + link.group(1)));
      assertEquals("REBEL_CLIENT_ACTIVATED", state("B"));
      assertEquals("SUCCESS", code(lease("B", "dev@example.com")));
      assertEquals("REBEL_CLIENT_CONFIRMED", state("B"));
      assertEquals("B", SeatReservation.findActive(dev, Product.JRebel).getRebelClient().getInstallationGuid());
      // A has lost the seat, so no leases are listed for it.
      assertEquals(0, call(GET, "/jrebel/leases", "token", token, "guid", "A", "definedUserId", "dev@example.com").size());
    } finally {
      mail.stop();
    }
  }

  @Test
  public void managedRefusalsForOtherEmailOtherGroupAndBlockedUser() {
    license(Product.JRebel, "managed", 5);
    token = group("Team", LicenseType.LS_MANAGED, Product.JRebel).getAuthToken();
    assertEquals("SUCCESS", code(lease("A", "dev@example.com")));
    // The same machine with a different email is refused.
    assertEquals("EMAILS_DONT_MATCH", code(lease("A", "other@example.com")));
    String first = token;
    token = group("Team", LicenseType.LS_MANAGED, Product.JRebel).getAuthToken();
    assertEquals("STATUS_CODE_REBEL_USER_GROUP_CHANGED", code(lease("A", "dev@example.com")));
    assertEquals("STATUS_CODE_REBEL_USER_GROUP_CHANGED",
        code(call(GET, "/jrebel/license-status", "token", token, "guid", "A", "definedUserId", "dev@example.com")));
    // Back to the first group's token, so only the block can cause the refusal below.
    token = first;
    RebelUser.block(RebelUser.findByEmail("dev@example.com").getId());
    assertEquals("REBEL_USER_BLOCKED", code(lease("A", "dev@example.com")));
  }
}
