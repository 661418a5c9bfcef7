/*
 * Exercises access groups and their tokens through the administration pages. It covers creating,
 * editing, limit checks, regenerating a token with the old URL archived, deleting, and sending a
 * token URL by mail. Token URLs have no route, so they are checked through the not-found handler,
 * and event counts confirm what was audited. Stored models are re-read after each request to check
 * what was saved.
 */
package admin;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.avaje.ebean.Ebean;
import com.talnolio.licensing.LicenseType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.AccessGroup;
import models.AccessToken;
import models.AccessTokenUrl;
import models.EventType;
import models.Lease;
import models.Product;

import org.junit.Test;

import play.mvc.Result;

/** J10: groups and access tokens. */
public class GroupsTest extends AdminTest {

  @Test
  public void createEditRegenerateAndDeleteGroup() throws Exception {
    license(Product.JRebel, "floating", 5);
    // The second token entry has no product; the group is still created with exactly one token.
    Result created = post(admin, "/groups", form("name", "Team A", "licenseType", "0", "subnetMask", "",
        "tokens[0].product", "JRebel", "tokens[0].isActive", "true", "tokens[1].isActive", "true"));
    assertEquals(SEE_OTHER, status(created));
    assertEquals("/groups", location(created));
    AccessGroup group = AccessGroup.getFind().eq("name", "Team A").findUnique();
    assertEquals(1, group.getTokens().size());
    String oldToken = group.getAuthToken();
    AccessToken token = group.getTokens().get(0);

    String page = body(get(admin, "/groups"));
    assertTrue(page.contains("Team A"));
    // The list page shows the group's token as a URL path.
    assertTrue(page.contains("/" + oldToken));
    // behind an https proxy only the scheme changes, in the token URL and in the server's own URL
    String proxied = body(route(as(admin, GET, "/groups").withHeader("Host", "httpgw.example")
        .withHeader("X-Forwarded-Proto", "https")));
    assertTrue(proxied, proxied.contains("https://httpgw.example/" + oldToken));
    proxied = body(route(as(admin, GET, "/configuration/failover").withHeader("Host", "httpgw.example")
        .withHeader("X-Forwarded-Proto", "https")));
    // The "<" right after the host shows the failover page prints the server URL with no port or
    // path.
    assertTrue(proxied, proxied.contains("https://httpgw.example<"));

    // Updating the token's maxUsers to 3 answers 200 with the new name rather than redirecting.
    Result updated = post(admin, "/groups/" + group.getId(), form("name", "Team B", "subnetMask", "10.0.0.0/8",
        "tokens[0].id", token.getId().toString(), "tokens[0].isActive", "true", "tokens[0].maxUsers", "3"));
    assertEquals(body(updated), OK, status(updated));
    assertTrue(body(updated).contains("Team B"));
    assertEquals(Integer.valueOf(3), AccessToken.findById(token.getId()).getMaxUsers());
    assertTrue(body(get(admin, "/groups/" + group.getId() + "/ip-restrictions")).contains("10.0.0.0/8"));

    // Regeneration replaces the token and archives the old one as an AccessTokenUrl together with
    // the given reason.
    Result regenerated = post(admin, "/groups/" + group.getId() + "/regenerate", form("reason", "leaked"));
    assertEquals(SEE_OTHER, status(regenerated));
    String newToken = AccessGroup.findById(group.getId()).getAuthToken();
    assertNotEquals(oldToken, newToken);
    AccessTokenUrl archived = AccessTokenUrl.find.where().eq("authToken", oldToken).findUnique();
    assertEquals("leaked", archived.getReason());
    assertTrue(body(get(admin, "/groups")).contains("leaked"));

    // the group URL opened in a browser shows the token page; an archived URL or another path is not found
    Result tokenPage = unrouted("/" + newToken);
    assertEquals(OK, status(tokenPage));
    assertEquals(NOT_FOUND, status(unrouted("/" + oldToken)));
    assertEquals(NOT_FOUND, status(unrouted("/no/such/page")));
    assertNotEquals(body(tokenPage), body(unrouted("/no/such/page")));

    // The archived URL can be deleted on its own.
    assertEquals(SEE_OTHER, status(post(admin, "/tokens/old/" + archived.getId() + "/delete", form())));
    assertNull(AccessTokenUrl.find.byId(archived.getId()));

    // Deletion is soft: the finder no longer returns the group, but the raw row remains with
    // isDeleted set.
    assertEquals(SEE_OTHER, status(post(admin, "/groups/" + group.getId() + "/delete", form())));
    assertNull(AccessGroup.findById(group.getId()));
    assertTrue(Ebean.find(AccessGroup.class, group.getId()).getIsDeleted());
    assertFalse(body(get(admin, "/groups")).contains("Team B"));
    // A deleted group's token URL is no longer served.
    assertEquals(NOT_FOUND, status(unrouted("/" + newToken)));

    // Exactly one event for each of creation, regeneration and removal.
    assertEquals(1, events(EventType.ACCESS_TOKEN_CREATION));
    assertEquals(1, events(EventType.ACCESS_TOKEN_REGENERATION));
    assertEquals(1, events(EventType.ACCESS_TOKEN_REMOVAL));
  }

  @Test
  public void refusesBadGroupInput() {
    license(Product.JRebel, "floating", 5);
    // A license type of 7 is refused.
    assertEquals(BAD_REQUEST, status(post(admin, "/groups", form("name", "X", "licenseType", "7",
        "tokens[0].product", "JRebel", "tokens[0].isActive", "true"))));
    AccessGroup group = group("Busy", LicenseType.LS_FLOATING, Product.JRebel);
    AccessToken token = group.getTokens().get(0);
    lease("a@example.com", token);
    lease("b@example.com", token);

    // Two active leases exist, so a limit of 1 is refused and the limit stays unset (null).
    Result belowActive = post(admin, "/groups/" + group.getId(), form("name", "Busy",
        "tokens[0].id", token.getId().toString(), "tokens[0].isActive", "true", "tokens[0].maxUsers", "1"));
    assertEquals(BAD_REQUEST, status(belowActive));
    assertTrue(body(belowActive).contains("Limit can't be less than currently active users"));
    assertNull(AccessToken.findById(token.getId()).getMaxUsers());

    // A non-numeric limit is refused and leaves both leases active.
    Result notNumber = post(admin, "/groups/" + group.getId(), form("name", "Busy",
        "tokens[0].id", token.getId().toString(), "tokens[0].maxUsers", "abc"));
    assertEquals(BAD_REQUEST, status(notNumber));
    assertEquals(2, Lease.countActiveByToken(token));
  }

  @Test
  public void managedLimitSentFromThePagesCannotGoBelowReservedSeats() {
    // Same rule for a managed token, checked with the exact form each page renders: two reserved
    // seats, limit forced to 1.
    AccessGroup group = group("Managed", LicenseType.LS_MANAGED, Product.JRebel);
    AccessToken token = group.getTokens().get(0);
    seatUser("a@example.com", token);
    seatUser("b@example.com", token);
    for (String page : new String[] { "/groups", "/groups/" + group.getId() + "/ip-restrictions" }) {
      String html = body(get(admin, page));
      // Finds the element carrying this group's data-ajax-url, then the nearest "<form" before it.
      String form = html.substring(html.lastIndexOf("<form", html.indexOf("data-ajax-url=\"/groups/" + group.getId() + "\"")));
      Map<String, String> fields = new HashMap<String, String>();
      // Collects every name/value pair up to the form's closing tag, but only where name is
      // written before value.
      Matcher field = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(form.substring(0, form.indexOf("</form>")));
      while (field.find()) {
        fields.put(field.group(1), field.group(2));
      }
      // Every other field keeps its rendered value; only the limit is replaced.
      fields.put("tokens[0].maxUsers", "1");
      assertEquals(page, BAD_REQUEST, status(post(admin, "/groups/" + group.getId(), fields)));
    }
    assertNull(AccessToken.findById(token.getId()).getMaxUsers());
  }

  @Test
  public void popupsAndSendingUrlByEmail() throws Exception {
    AccessGroup group = group("Mailed", LicenseType.LS_FLOATING, Product.JRebel);
    AccessToken token = group.getTokens().get(0);
    // Adding the lease's client to the token lets the unique-users popup list it by its username
    // "dev".
    token.getRebels().add(lease("dev@example.com", token).getRebel());
    token.save();
    String users = body(get(admin, "/tokens/" + token.getId() + "/unique-users"));
    assertTrue(users, users.contains("dev"));
    // An unknown token id redirects instead of answering.
    assertEquals(SEE_OTHER, status(get(admin, "/tokens/999999/unique-users")));

    String url = "http://localhost/" + group.getAuthToken();
    // Before mail is configured, sending answers 400 with that message.
    Result notConfigured = post(admin, "/groups/send", form("token", url, "email", "dev@example.com"));
    assertEquals(BAD_REQUEST, status(notConfigured));
    assertTrue(body(notConfigured).contains("Mail Service not configured"));

    activate();
    GreenMail smtp = smtp();
    try {
      Result sent = post(admin, "/groups/send", form("token", url, "email", "dev@example.com"));
      assertEquals(body(sent), OK, status(sent));
      // Exactly one message reaches GreenMail, addressed to the recipient and containing the token
      // URL.
      assertEquals(1, smtp.getReceivedMessages().length);
      assertEquals("dev@example.com", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
      assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains(url));
      assertEquals(1, events(EventType.ACCESS_TOKEN_EMAIL_SENT));
    } finally {
      smtp.stop();
    }
    // With GreenMail stopped and an address starting with markup, sending fails, and the echoed
    // address is HTML-escaped.
    Result failed = post(admin, "/groups/send", form("token", url, "email", "<b>x@example.com"));
    assertEquals(BAD_REQUEST, status(failed));
    assertTrue(body(failed).contains("&lt;b&gt;x@example.com"));
  }

}
