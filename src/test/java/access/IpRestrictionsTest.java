/*
 * Exercises the IP restriction pages and the check they configure, sending requests marked as
 * coming from given addresses through support.Remote.from. After each step the stored list is read
 * back through Setting.getIpRestrictionSubnets, so page responses and the saved setting are
 * checked together. The second test shows that only GUI pages are restricted. The third shows that
 * a role holding just MANAGE_IP_RESTRICTIONS can open these pages but not other configuration
 * pages.
 */
package access;

import static support.Remote.from;
import static org.junit.Assert.*;
import static play.test.Helpers.*;

import java.util.Arrays;

import models.LicenseServerUser;
import models.Permission;
import models.Role;
import models.Setting;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

/** J18 IP restrictions for the GUI; the method-level @Restrict on them overrides SettingsController's class one. */
public class IpRestrictionsTest extends AppTest {

  private static final String URI = "/configuration/ip-restrictions";

  @Test
  public void administratorListsAddsEditsAndDeletesRanges() {
    assertEquals(OK, status(get(admin, URI + "/add")));
    // An empty oldSubnetMask means add rather than replace.
    Result added = post(admin, URI, form("subnetMask", "192.168.7.0/24", "oldSubnetMask", ""));
    assertEquals(OK, status(added));
    assertTrue(body(added).contains("192.168.7.0/24"));
    assertEquals(Arrays.asList("192.168.7.0/24"), Setting.getIpRestrictionSubnets());

    Result invalid = post(admin, URI, form("subnetMask", "300.1.1.1/40", "oldSubnetMask", "192.168.7.0/24"));
    // An invalid range redirects to the edit page with the rejected range and the stored one
    // URL-encoded, the slash as %2F.
    assertEquals(URI + "/edit?oldIpRange=300.1.1.1%2F40&newIpRange=192.168.7.0%2F24", location(invalid));
    Result edit = get(admin, location(invalid));
    assertEquals(OK, status(edit));
    assertTrue(body(edit).contains("value=\"300.1.1.1/40\""));

    Result lockout = route(from("192.168.7.9", as(admin, POST, URI)).withFormUrlEncodedBody(
        form("subnetMask", "192.168.8.0/24", "oldSubnetMask", "192.168.7.0/24")));
    assertTrue(body(lockout).contains("Your own IP address does not match"));
    assertEquals(Arrays.asList("192.168.7.0/24"), Setting.getIpRestrictionSubnets());
    // The same change sent without a marked address is accepted.
    post(admin, URI, form("subnetMask", "192.168.8.0/24", "oldSubnetMask", "192.168.7.0/24"));
    assertEquals(Arrays.asList("192.168.8.0/24"), Setting.getIpRestrictionSubnets());

    // The subnet to delete goes in the query string with its slash encoded; deleting the last one
    // leaves no restriction.
    Result deleted = post(admin, URI + "/delete?subnet=192.168.8.0%2F24", form());
    assertEquals(OK, status(deleted));
    assertTrue(Setting.getIpRestrictionSubnets().isEmpty());
  }

  @Test
  public void guiRequestsFromOtherAddressesAreForbidden() {
    Setting.saveIpRestrictionSubnets(Arrays.asList("192.168.7.0/24"));
    assertEquals(FORBIDDEN, status(route(from("10.1.1.1", as(admin, GET, "/configuration/users")))));
    assertEquals(FORBIDDEN, status(route(from("10.1.1.1, 127.0.0.1", as(admin, GET, "/configuration/users")))));
    assertEquals(OK, status(route(from("192.168.7.20", as(admin, GET, "/configuration/users")))));
    assertEquals(OK, status(route(from("192.168.7.20, 10.0.0.1", as(admin, GET, "/configuration/users")))));
    // A request with no marked address passes.
    assertEquals(OK, status(route(as(admin, GET, "/configuration/users"))));

    LicenseServerUser rest = LicenseServerUser.find.byId(admin.getId());
    rest.generateToken();
    rest.save();
    // The token-authenticated API and the /jrebel endpoints are not subject to the GUI
    // restriction, even from an outside address.
    assertEquals(OK, status(route(from("10.1.1.1", fakeRequest(GET, "/api/leases?token=" + rest.getToken())))));
    assertEquals(OK, status(route(from("10.1.1.1", fakeRequest(GET, "/jrebel/leases")))));
  }

  @Test
  public void methodConstraintOverridesClassConstraint() {
    // The role is saved before the user so the user row can reference it.
    LicenseServerUser keeper = new LicenseServerUser("keeper@example.com", "secret1",
        new Role("Keeper", Arrays.asList(Permission.MANAGE_IP_RESTRICTIONS)));
    keeper.getRole().save();
    keeper.save();
    assertEquals(OK, status(get(keeper, URI)));
    // Other settings pages still need the class-level permission, so this user gets a 303
    // redirect.
    assertEquals(SEE_OTHER, status(get(keeper, "/configuration/misc")));
    // A Viewer lacks the method-level permission and is redirected as well.
    assertEquals(SEE_OTHER, status(get(user("viewer@example.com", "Viewer"), URI)));
  }
}
