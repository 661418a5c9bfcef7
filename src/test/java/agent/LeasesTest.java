/*
 * Exercises the agent lease API end to end. Leases are created, listed, renewed, taken offline and
 * released, and their RSA signatures are checked against the base class key. Usage statistics are
 * posted against a lease. Request authentication refuses missing or wrong tokens, products and
 * emails. Further tests cover the subnet check on the first forwarded address, seat limits from
 * the licence, per-token caps, disabled tokens, the seats-running-out mail, and the failover,
 * connection and licence status queries.
 */
package agent;

import static org.junit.Assert.*;
import static support.Remote.from;
import static play.test.Helpers.*;

import com.avaje.ebean.Ebean;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.talnolio.licensing.LicenseType;

import java.security.Signature;
import java.util.Base64;

import javax.mail.internet.MimeMessage;

import models.AccessGroup;
import models.License;
import models.Product;
import models.RebelClient;
import models.RebelUser;
import models.Setting;
import models.Statistics;

import org.junit.Test;

import play.mvc.Result;

/** J23 leases, J25 statistics, J26 failover/validate/status, and the Authenticate refusals. */
public class LeasesTest extends AgentTestBase {

  private static String now() {
    return String.valueOf(System.currentTimeMillis());
  }

  private static JsonNode lease(String token, String guid, String... extra) {
    // Six fixed entries, then the extra name/value pairs. For example, four extra strings give ten
    // entries.
    String[] params = new String[6 + extra.length];
    String[] base = {"token", token, "guid", guid, "clientTime", now()};
    System.arraycopy(base, 0, params, 0, 6);
    System.arraycopy(extra, 0, params, 6, extra.length);
    return call(POST, "/jrebel/leases", params);
  }

  /**
   * Checks the SHA256withRSA signature over the text's bytes in the platform charset against the
   * Base64 "signature" field.
   */
  private static void assertSigned(String text, JsonNode json) throws Exception {
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(keys.getPublic());
    verifier.update(text.getBytes());
    assertTrue(text, verifier.verify(Base64.getDecoder().decode(json.get("signature").asText())));
  }

  @Test
  public void floatingLeaseIsCreatedListedRenewedTakenOfflineAndReleased() throws Exception {
    license(Product.JRebel, "floating", 5);
    String token = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getAuthToken();

    JsonNode created = lease(token, "g1", "randomness", "cr1", "username", "dev");
    assertEquals(created.toString(), "SUCCESS", code(created));
    assertEquals("Example Ltd", created.get("company").asText());
    assertFalse(created.get("offline").asBoolean());
    // A new lease signs the client randomness, server randomness, guid and offline flag joined by
    // ";".
    assertSigned("cr1;" + created.get("serverRandomness").asText() + ";g1;false", created);
    long id = created.get("id").asLong();

    JsonNode all = call(GET, "/jrebel/leases", "token", token, "guid", "g1");
    assertEquals(1, all.size());
    assertEquals(id, all.get(0).get("id").asLong());

    JsonNode renewed = call(PUT, "/jrebel/leases/" + id, "token", token, "guid", "g1");
    assertEquals("SUCCESS", code(renewed));
    // A renewal signs only the guid and a fresh server randomness.
    assertSigned("g1;" + renewed.get("serverRandomness").asText(), renewed);

    // The agent path with offline=true reuses the same lease id and turns it offline.
    JsonNode offline = call(POST, "/jrebel/agent/leases", "token", token, "guid", "g1", "product", "JRebel",
        "clientTime", now(), "offline", "true", "offlineDays", "3", "randomness", "cr2");
    assertEquals(offline.toString(), id, offline.get("id").asLong());
    assertTrue(offline.get("offline").asBoolean());
    // 3 offline days = 3 × 86,400,000 ms = 259,200,000 ms between validFrom and validUntil.
    assertEquals(3 * 86400000L, offline.get("validUntil").asLong() - offline.get("validFrom").asLong());

    assertEquals("SUCCESS", code(call(DELETE, "/jrebel/leases/" + id, "token", token, "guid", "g1")));
    assertEquals(0, call(GET, "/jrebel/leases", "token", token, "guid", "g1").size());
    // Routed directly so the HTTP status of the second delete can be read.
    Result again = route(request(DELETE, "/jrebel/leases/" + id, "token", token, "guid", "g1"));
    assertEquals(404, status(again));
    // Renewing a released lease answers LEASE_EXPIRED.
    assertEquals("LEASE_EXPIRED", code(call(PUT, "/jrebel/leases/" + id, "token", token, "guid", "g1")));

    // offline leases forbidden by the misc setting
    post(admin, "/configuration/misc", form("forbidOfflineTokens", "true"));
    // Once offline tokens are forbidden, an offline request is refused even though seats are free.
    assertEquals("OFFLINE_LEASES_FORBIDDEN", code(lease(token, "g2", "offline", "true")));
  }

  @Test
  public void usageStatisticsNeedAnActiveLeaseAndNumbers() {
    license(Product.JRebel, "floating", 5);
    String token = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getAuthToken();
    // No lease exists yet for guid s1, so statistics are refused with 409.
    assertEquals(409, status(route(request(POST, "/jrebel/statistics", "token", token, "guid", "s1", "redeploys", "4", "duration", "30"))));
    lease(token, "s1");
    assertEquals("SUCCESS", code(call(POST, "/jrebel/statistics", "token", token, "guid", "s1", "redeploys", "4", "duration", "30")));
    // A non-numeric redeploys value gives 400 and stores nothing, so one row remains.
    assertEquals(400, status(route(request(POST, "/jrebel/statistics", "token", token, "guid", "s1", "redeploys", "x", "duration", "30"))));
    assertEquals(1, Statistics.find.findRowCount());
    Statistics stats = Statistics.find.findUnique();
    assertEquals(4, stats.getRedeploys());
    assertEquals(30, stats.getDuration());
    assertEquals("s1", stats.getRebel().getInstallationGuid());
  }

  @Test
  public void authenticateRefusesBadCredentialsProductAndEmail() {
    AccessGroup group = group("Team", LicenseType.LS_FLOATING, Product.JRebel);
    String token = group.getAuthToken();
    // A missing or unknown token gives INVALID_CREDENTIALS, while a known token without a guid
    // gives MISSING_CREDENTIALS.
    assertEquals("INVALID_CREDENTIALS", code(call(GET, "/jrebel/leases", "guid", "a1")));
    assertEquals("INVALID_CREDENTIALS", code(call(GET, "/jrebel/leases", "token", "nope", "guid", "a1")));
    assertEquals("MISSING_CREDENTIALS", code(call(GET, "/jrebel/leases", "token", token)));
    assertEquals("MISSING_PRODUCT", code(call(GET, "/jrebel/agent/leases", "token", token, "guid", "a1")));
    // The product name is matched in exact case, so "jrebel" counts as missing.
    assertEquals("MISSING_PRODUCT", code(call(GET, "/jrebel/agent/leases", "token", token, "guid", "a1", "product", "jrebel")));
    // the group has no XRebel token
    assertEquals("SEATS_EXHAUSTED", code(call(GET, "/jrebel/agent/leases", "token", token, "guid", "a1", "product", "XRebel")));
    // A valid product with no leases yields an empty JSON array.
    assertEquals("[]", call(GET, "/jrebel/agent/leases", "token", token, "guid", "a1", "product", "JRebel").toString());
    assertEquals("INVALID_EMAIL", code(call(GET, "/jrebel/leases", "token", token, "guid", "a1", "definedUserId", "not-an-email")));
    String managed = group("Team", LicenseType.LS_MANAGED, Product.JRebel).getAuthToken();
    // A managed group's token needs an email (definedUserId).
    assertEquals("EMAIL_REQUIRED", code(call(GET, "/jrebel/leases", "token", managed, "guid", "a1")));
    AccessGroup.findById(group.getId()).delete();
    // After the group is deleted, its token is unknown.
    assertEquals("INVALID_CREDENTIALS", code(call(GET, "/jrebel/leases", "token", token, "guid", "a1")));
  }

  @Test
  public void subnetIsCheckedAgainstFirstForwardedAddress() throws Exception {
    license(Product.JRebel, "floating", 5);
    AccessGroup group = group("Team", LicenseType.LS_FLOATING, Product.JRebel);
    group.setSubnetMask("10.0.0.0/8");
    group.save();
    String token = group.getAuthToken();
    // A request without a forwarded address is refused under this mask.
    assertEquals("INVALID_SUBNET", code(lease(token, "n1")));
    assertEquals("INVALID_SUBNET", code(call(from("192.168.0.9, 10.1.2.3", request(GET, "/jrebel/leases", "token", token, "guid", "n1")))));
    JsonNode ok = call(from("10.1.2.3, 192.168.0.9", request(POST, "/jrebel/leases", "token", token, "guid", "n1", "clientTime", now())));
    assertEquals(ok.toString(), "SUCCESS", code(ok));
    // The client's stored ip is the first forwarded address.
    assertEquals("10.1.2.3", RebelClient.findByGUID("n1").getIp());
  }

  @Test
  public void seatsRunOutByLicenceByTokenLimitAndForDisabledToken() {
    // Three licensed seats are shared by all groups. The "Limited" token is capped at one user,
    // and the third group's token is disabled.
    license(Product.JRebel, "floating", 3);
    AccessGroup limitedGroup = group("Limited", LicenseType.LS_FLOATING, Product.JRebel);
    limitedGroup.getTokens().get(0).setMaxUsers(1);
    limitedGroup.getTokens().get(0).save();
    String limited = limitedGroup.getAuthToken();
    String open = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getAuthToken();
    AccessGroup disabled = group("Team", LicenseType.LS_FLOATING, Product.JRebel);
    disabled.getTokens().get(0).setIsActive(false);
    disabled.getTokens().get(0).save();

    assertEquals("SEATS_EXHAUSTED", code(lease(disabled.getAuthToken(), "d1")));
    long a1 = lease(limited, "a1").get("id").asLong();
    assertEquals("SEATS_EXHAUSTED", code(lease(limited, "a2")));
    assertEquals("SUCCESS", code(lease(open, "b1")));
    assertEquals("SUCCESS", code(lease(open, "b2")));
    // Trace: a1 takes one seat, and b1 and b2 take the other two, so all 3 seats are used and b3
    // is refused.
    assertEquals("SEATS_EXHAUSTED", code(lease(open, "b3")));
    call(DELETE, "/jrebel/leases/" + a1, "token", limited, "guid", "a1");
    // Releasing a1 frees a seat under the limited token's cap of 1, so a2 gets it.
    assertEquals("SUCCESS", code(lease(limited, "a2")));

    // more active leases than licensed seats: renewal is refused and the lease dropped
    License.find.findUnique().delete();
    license(Product.JRebel, "floating", 2);
    long b1 = call(GET, "/jrebel/leases", "token", open, "guid", "b1").get(0).get("id").asLong();
    assertEquals("SEATS_EXHAUSTED", code(call(PUT, "/jrebel/leases/" + b1, "token", open, "guid", "b1")));
    assertEquals(0, call(GET, "/jrebel/leases", "token", open, "guid", "b1").size());
  }

  @Test
  public void seatsExhaustedMailOnlyWhenTheMiscSettingAsks() throws Exception {
    GreenMail mail = smtp();
    try {
      license(Product.JRebel, "floating", 1);
      String token = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getAuthToken();
      // Lease m1 and release it at once, so the seats-running-out setting is switched on with the
      // single seat free.
      long id = lease(token, "m1").get("id").asLong();
      call(DELETE, "/jrebel/leases/" + id, "token", token, "guid", "m1");
      post(admin, "/configuration/misc", form("sendEmailWhenSeatsRunningOut", "true"));
      // m2 takes the only seat, which uses up all seats and triggers the mail.
      assertEquals("SUCCESS", code(lease(token, "m2")));
      // Waits up to 5 s for the mail, then 300 ms more so that a second, unwanted mail would show
      // in the count.
      assertTrue(mail.waitForIncomingEmail(5000, 1));
      Thread.sleep(300);
      MimeMessage[] messages = mail.getReceivedMessages();
      assertEquals(1, messages.length);
      assertEquals("owner@example.com", messages[0].getAllRecipients()[0].toString());
      assertTrue(messages[0].getSubject(), messages[0].getSubject().contains("All JRebel seats"));
    } finally {
      mail.stop();
    }
  }

  @Test
  public void clientQueriesFailoverUrlConnectionAndLicenceStatus() {
    license(Product.JRebel, "floating", 5);
    String token = group("Team", LicenseType.LS_FLOATING, Product.JRebel).getAuthToken();
    // No failover URL has been saved yet.
    assertEquals("FAILOVER_NOT_CONFIGURED", code(call(GET, "/jrebel/failover", "token", token, "guid", "f1")));
    Setting.saveFailoverUrl("http://failover.example:8080");
    assertEquals("http://failover.example:8080", call(GET, "/jrebel/failover", "token", token, "guid", "f1").get("failoverUrl").asText());
    assertEquals("SUCCESS", code(call(POST, "/jrebel/validate-connection", "token", token, "guid", "f1")));
    // a changed email that another client's user already has moves this client to that user
    call(POST, "/jrebel/validate-connection", "token", token, "guid", "f2", "definedUserId", "b@example.com");
    call(POST, "/jrebel/validate-connection", "token", token, "guid", "f1", "definedUserId", "b@example.com");
    assertEquals(1, Ebean.find(RebelUser.class).where().eq("email", "b@example.com").findRowCount());
    assertEquals("b@example.com", RebelClient.findByGUID("f1").getRebelUser().getEmail());
    assertEquals("SUCCESS", code(call(GET, "/jrebel/license-status", "token", token, "guid", "f1")));
  }
}
