/*
 * Covers user administration through HTTP: listing, creating, editing and deleting users as the
 * administrator. It also checks that a Viewer without user management is turned away from the user
 * list yet can manage its own profile, password, API key and expiry notification setting. Results
 * are confirmed against the stored LicenseServerUser rows.
 */
package access;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import models.LicenseServerUser;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

/** J13 License Server users and own profile; @Restrict: a method-level constraint overrides the class one. */
public class UsersTest extends AppTest {

  @Test
  public void administratorListsCreatesEditsAndDeletesUsers() {
    Result list = get(admin, "/configuration/users");
    assertEquals(OK, status(list));
    assertTrue(body(list).contains("admin@example.com"));
    assertEquals(OK, status(get(admin, "/configuration/users/new")));

    // The email is submitted in mixed case; the later lookups show it is stored and matched in
    // lower case.
    Result created = post(admin, "/configuration/users",
        form("email", "New@Example.com", "password", "pw1", "confirmPassword", "pw1", "role", "Viewer"));
    assertEquals("/configuration/users", location(created));
    LicenseServerUser user = LicenseServerUser.authenticate("new@example.com", "pw1");
    assertEquals("new@example.com", user.getEmail());
    assertEquals("Viewer", user.getRole().getName());
    // Creation also gives the user an API token.
    assertNotNull(user.getToken());
    // An address differing only in case counts as the same user and is refused.
    Result duplicate = post(admin, "/configuration/users",
        form("email", "NEW@example.com", "password", "pw1", "confirmPassword", "pw1", "role", "Viewer"));
    assertEquals(BAD_REQUEST, status(duplicate));
    assertTrue(body(duplicate).contains("User already exists."));
    // A create without a password fails with the required-field message.
    Result noPassword = post(admin, "/configuration/users", form("email", "other@example.com", "role", "Viewer"));
    assertEquals(BAD_REQUEST, status(noPassword));
    assertTrue(body(noPassword).contains("This field is required"));

    String uri = "/configuration/users/" + user.getId();
    Result edit = get(admin, uri);
    assertEquals(OK, status(edit));
    assertTrue(body(edit).contains("new@example.com"));
    // On edit, a password without a matching confirmation is refused.
    assertEquals(BAD_REQUEST, status(post(admin, uri,
        form("email", "new@example.com", "role", "Manager", "password", "pw2", "confirmPassword", ""))));
    // An empty password and confirmation on edit saves the other fields (here the role) and keeps
    // the old password, as the following check on "pw1" shows.
    assertEquals("/configuration/users", location(post(admin, uri,
        form("email", "new@example.com", "role", "Manager", "password", "", "confirmPassword", ""))));
    assertEquals("Manager", LicenseServerUser.authenticate("new@example.com", "pw1").getRole().getName());

    // The administrator's attempt to delete its own account answers 400.
    assertEquals(BAD_REQUEST, status(post(admin, "/configuration/users/" + admin.getId() + "/delete", form())));
    assertEquals("/configuration/users", location(post(admin, uri + "/delete", form())));
    assertNull(LicenseServerUser.findByEmail("new@example.com"));
  }

  @Test
  public void userWithoutManageUsersKeepsOwnProfileOnly() {
    LicenseServerUser viewer = user("viewer@example.com", "Viewer");
    // A signed-in user without the permission is redirected away.
    assertEquals(SEE_OTHER, status(get(viewer, "/configuration/users")));
    // An anonymous request is sent to the login page.
    assertEquals("/login", location(route(fakeRequest(GET, "/configuration/users"))));

    Result profile = get(viewer, "/configuration/profile");
    assertEquals(OK, status(profile));
    assertTrue(body(profile).contains("viewer@example.com"));

    assertEquals(BAD_REQUEST, status(post(viewer, "/configuration/profile/password",
        form("email", "viewer@example.com", "role", "Viewer", "password", "new1", "confirmPassword", ""))));
    assertEquals("/configuration/profile", location(post(viewer, "/configuration/profile/password",
        form("email", "viewer@example.com", "role", "Viewer", "password", "new1", "confirmPassword", "new1"))));
    assertNotNull(LicenseServerUser.authenticate("viewer@example.com", "new1"));

    // Generating an API key stores a token, and the response shows that same token.
    Result key = post(viewer, "/configuration/profile/api-key", form());
    String token = LicenseServerUser.findByEmail("viewer@example.com").getToken();
    assertNotNull(token);
    assertTrue(body(key).contains(token));
  }

  @Test
  public void expiryNotificationDays() {
    String uri = "/configuration/profile/notifications";
    // Enabling notifications with 7 days saves the number and redirects to the profile.
    assertEquals("/configuration/profile", location(post(admin, uri, form("needsNotifications", "true", "days", "7"))));
    assertEquals(Integer.valueOf(7), LicenseServerUser.findByEmail("admin@example.com").getDaysBeforeExpirForNotif());
    // Zero days is refused as not positive.
    Result zero = post(admin, uri, form("needsNotifications", "true", "days", "0"));
    assertEquals(BAD_REQUEST, status(zero));
    assertTrue(body(zero).contains("Number of days should be positive"));
    // Without needsNotifications the setting is cleared to null, even though days is still sent.
    post(admin, uri, form("days", "7"));
    assertNull(LicenseServerUser.findByEmail("admin@example.com").getDaysBeforeExpirForNotif());
  }
}
