/*
 * Calls the REST endpoints with an admin user's API key passed as the "token" query parameter,
 * after seeding a licence, a group, a lease and a statistics row. The checks cover JSON fields,
 * paging by offset and limit, filtering by product, 404 for unknown ids and 400 for unparsable
 * parameters. They also cover how the key check refuses a missing key, an unknown key and a user
 * without the needed permission.
 */
package admin;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.licensing.LicenseType;

import models.AccessToken;
import models.Lease;
import models.LicenseServerUser;
import models.Product;
import models.Statistics;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;

/** J27: REST API with the API key of a License Server user holding the REST permission. */
public class RestApiTest extends AdminTest {

  private JsonNode api(String path) {
    // Joins the key with "&" when the path already has a query string, else with "?". For example,
    // "/api/leases?offset=1" becomes "/api/leases?offset=1&token=<key>".
    Result result = route(fakeRequest(GET, path + (path.contains("?") ? "&" : "?") + "token=" + admin.getToken()));
    // The path is used as the assertion message, so a failure names the endpoint.
    assertEquals(path, OK, status(result));
    return Json.parse(body(result));
  }

  @Test
  public void answersLeasesStatisticsTokensRebelsAndAdmin() {
    license(Product.JRebel, "floating", 10);
    AccessToken token = group("Api", LicenseType.LS_FLOATING, Product.JRebel).getToken(Product.JRebel);
    Lease lease = lease("dev@example.com", token);
    Statistics stats = new Statistics();
    stats.setRebel(lease.getRebel());
    stats.setToken(token);
    stats.setRedeploys(7);
    stats.setDuration(1234);
    stats.save();

    assertEquals(lease.getId().longValue(), api("/api/leases").get("items").get(0).get("id").asLong());
    assertEquals(token.getId().longValue(), api("/api/leases/active").get("items").get(0).get("token").get("id").asLong());
    // Only one lease exists, so offset 1 skips it and returns no items.
    assertEquals(0, api("/api/leases?offset=1").get("items").size());
    assertEquals(1, api("/api/leases?product=JRebel&limit=5").get("items").size());
    JsonNode status = api("/api/leases/status");
    assertEquals(1, status.get("activeFloatingLeasesCount").asInt());
    // 10 licensed floating seats minus 1 active floating lease leaves 9 free.
    assertEquals(9, status.get("freeSeatsFloatingCount").asInt());
    assertEquals("JRebel", api("/api/leases/" + lease.getId()).get("product").asText());
    assertEquals(1, api("/api/statistics").get("items").size());
    assertTrue(api("/api/statistics/" + stats.getId()).toString().contains("1234"));
    assertTrue(api("/api/tokens").toString().contains("\"name\":\"Api\""));
    assertEquals("floating", api("/api/tokens/" + token.getId()).get("licenseType").asText());
    assertTrue(api("/api/rebels").toString().contains(lease.getRebel().getInstallationGuid()));
    assertTrue(api("/api/rebels/" + lease.getRebel().getId()).toString().contains("dev"));
    // The admin summary counts the single lease created above.
    assertEquals(1, api("/api/admin").get("totalLeasesCount").asInt());

    String key = "?token=" + admin.getToken();
    assertEquals(NOT_FOUND, status(route(fakeRequest(GET, "/api/leases/999999" + key))));
    assertEquals(NOT_FOUND, status(route(fakeRequest(GET, "/api/tokens/999999" + key))));
    // A non-numeric offset or from value is answered with 400 rather than ignored.
    assertEquals(BAD_REQUEST, status(route(fakeRequest(GET, "/api/leases" + key + "&offset=x"))));
    assertEquals(BAD_REQUEST, status(route(fakeRequest(GET, "/api/leases" + key + "&from=x"))));
  }

  @Test
  public void offsetWithoutLimitListsTheRowsFromTheOffset() {
    AccessToken token = group("Api", LicenseType.LS_FLOATING, Product.JRebel).getToken(Product.JRebel);
    for (String email : new String[] { "a@example.com", "b@example.com" }) {
      Statistics stats = new Statistics();
      stats.setRebel(lease(email, token).getRebel());
      stats.setToken(token);
      stats.save();
    }
    assertEquals(1, api("/api/leases?offset=1").get("items").size());
    assertEquals(1, api("/api/statistics?offset=1").get("items").size());
  }

  @Test
  public void tokenCheckRefusesMissingUnknownAndUnprivilegedTokens() {
    // This user is created with the "Viewer" name, and the endpoints below refuse that user's
    // valid key with 401.
    LicenseServerUser viewer = user("viewer@example.com", "Viewer");
    // A missing key or an unknown key gives 403. A known key without the permission gives 401
    // instead.
    assertEquals(FORBIDDEN, status(route(fakeRequest(GET, "/api/leases"))));
    assertEquals(FORBIDDEN, status(route(fakeRequest(GET, "/api/rebels?token=nope"))));
    assertEquals(UNAUTHORIZED, status(route(fakeRequest(GET, "/api/admin?token=" + viewer.getToken()))));
    assertEquals(UNAUTHORIZED, status(route(fakeRequest(GET, "/api/statistics?token=" + viewer.getToken()))));
  }
}
