/*
 * Checks that a JRebel lease request is refused when the server has no lease signing key. The test
 * activates the server, licenses five floating seats and makes a floating group, then posts a
 * lease request with the group's token. It expects an exception whose cause names the missing key,
 * and expects no lease row afterwards.
 */
package agent;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.licensing.LicenseType;

import models.Lease;
import models.Product;

import org.junit.Test;

import support.AppTest;

/** J23: without a signing key no lease is handed out, and the cause says so. */
public class NoSigningKeyTest extends AppTest {

  @Test
  public void leaseCreationFailsClearlyWithoutSigningKey() throws Exception {
    activate();
    license(Product.JRebel, "floating", 5);
    String token = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getAuthToken();
    try {
      route(AgentTestBase.request(POST, "/jrebel/leases", "token", token, "guid", "k1", "clientTime", "1"));
      fail("lease created without a signing key");
    } catch (RuntimeException e) {
      Throwable cause = e;
      // Walks the cause chain until it reaches an IllegalStateException or the innermost cause;
      // the message check then applies to whichever one it stopped at.
      while (cause.getCause() != null && !(cause instanceof IllegalStateException)) {
        cause = cause.getCause();
      }
      assertTrue(cause.getMessage(), cause.getMessage().contains("No lease signing key"));
    }
    assertEquals(0, Lease.find.findRowCount());
  }
}
