/*
 * Lists seat users on the admin users page under several filters, then blocks and unblocks a
 * managed user. The filter accepts a group id, a licence type or a product name in any letter
 * case. Block and unblock redirect back to the group's filtered list when a groupId is given, and
 * are counted as events. With one managed seat licensed, the second half checks the revocation
 * limit and the free-seat check.
 */
package admin;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.licensing.LicenseType;

import models.AccessGroup;
import models.EventType;
import models.Product;
import models.RebelUser;

import org.junit.Test;

import play.mvc.Result;

/** J11: seat users, filtered; blocking and unblocking a managed user within the seat and revocation limits. */
public class SeatUsersTest extends AdminTest {

  @Test
  public void listsUsersFilteredByGroupProductAndType() {
    AccessGroup managed = group("Managed", LicenseType.LS_MANAGED, Product.JRebel, Product.XRebel);
    AccessGroup floating = group("Floating", LicenseType.LS_FLOATING, Product.JRebel);
    seatUser("m1@example.com", managed.getToken(Product.JRebel));
    seatUser("x1@example.com", managed.getToken(Product.XRebel));
    lease("f1@example.com", floating.getToken(Product.JRebel));

    // An empty filter shows all three users.
    assertUsers("", "m1@", "x1@", "f1@");
    assertUsers(floating.getId().toString(), "f1@");
    assertUsers("managed", "m1@");
    assertUsers("FLOATING", "f1@");
    assertUsers("xrebel", "x1@");
  }

  /**
   * Checks that exactly the given emails appear among the three known addresses. Counting the
   * shown prefixes catches an extra user on the page, and the loop after the count catches a
   * missing one.
   */
  private void assertUsers(String filter, String... emails) {
    Result result = get(admin, "/users?filter=" + filter);
    assertEquals(OK, status(result));
    String page = body(result);
    int shown = 0;
    for (String email : new String[] { "m1@", "x1@", "f1@" }) {
      if (page.contains(email)) {
        shown++;
      }
    }
    // The filter text is the assertion message, so a failure names the filter.
    assertEquals(filter, emails.length, shown);
    for (String email : emails) {
      assertTrue(filter + " " + email, page.contains(email));
    }
  }

  @Test
  public void blocksAndUnblocksManagedUsers() {
    // One managed seat only, so the revocation and free-seat limits come into play later in this
    // test.
    license(Product.JRebel, "managed", 1);
    AccessGroup group = group("Managed", LicenseType.LS_MANAGED, Product.JRebel);
    RebelUser m1 = seatUser("m1@example.com", group.getToken(Product.JRebel));
    String back = "/users?filter=" + group.getId();

    // The groupId parameter decides the redirect target "back".
    Result blocked = post(admin, "/users/" + m1.getId() + "/block?groupId=" + group.getId(), form());
    assertEquals(SEE_OTHER, status(blocked));
    assertEquals(back, location(blocked));
    assertFalse(RebelUser.get(m1.getId()).getIsActive());
    assertEquals(1, events(EventType.REBEL_USER_REMOVAL));
    assertTrue(body(get(admin, back)).contains("Unblock"));

    assertEquals(back, location(post(admin, "/users/" + m1.getId() + "/unblock?groupId=" + group.getId(), form())));
    assertTrue(RebelUser.get(m1.getId()).getIsActive());
    assertEquals(1, events(EventType.REBEL_USER_UNBLOCK));

    // one managed seat: one revocation allowed, and no unblocking while the seat is taken
    RebelUser m2 = seatUser("m2@example.com", group.getToken(Product.JRebel));
    // m1 was revoked once already, and one managed seat allows one revocation, so this block is
    // refused and m1 stays active.
    Result refused = post(admin, "/users/" + m1.getId() + "/block", form());
    assertTrue(flash(refused).get("error").contains("revocation limit"));
    assertTrue(RebelUser.get(m1.getId()).getIsActive());
    // m2 is blocked through the model rather than the page, so that the unblock below is refused
    // by the seat check alone, because m1 holds the only seat.
    RebelUser.block(m2.getId());
    Result noSeat = post(admin, "/users/" + m2.getId() + "/unblock", form());
    assertTrue(flash(noSeat).get("error").contains("no free managed seats"));
    assertFalse(RebelUser.get(m2.getId()).getIsActive());
    // The refused unblock writes no event, so the count stays at 1.
    assertEquals(1, events(EventType.REBEL_USER_UNBLOCK));
  }
}
