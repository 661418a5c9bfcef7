package access;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.ls.commons.ActivationStore;

import models.LicenseServerUser;

import org.junit.Test;

import play.mvc.Result;
import support.AppTest;

/** J5 activation refused (licence check in force), J6 first administrator once activation data exists. */
public class ActivationTest extends AppTest {

  @Override
  protected boolean activated() {
    return false;
  }

  @Test
  public void onlineAndOfflineActivationAreRefused() {
    Result online = route(fakeRequest(POST, "/activation").withFormUrlEncodedBody(
        form("firstName", "Ann", "lastName", "Lee", "email", "ann@example.com", "company", "Co", "terms", "true")));
    assertEquals(BAD_REQUEST, status(online));
    assertTrue(body(online).contains("Unable to reach"));

    Result page = route(fakeRequest(GET, "/activation/offline"));
    assertEquals(OK, status(page));
    assertTrue(body(page).contains("name=\"code\""));
    Result offline = route(fakeRequest(POST, "/activation/offline").withFormUrlEncodedBody(form("code", "Zm9vYmFy\r\n")));
    assertEquals(BAD_REQUEST, status(offline));
    assertTrue(body(offline).contains("Invalid activation code."));

    assertFalse(ActivationStore.isActivated());
    assertEquals("/activation", location(route(fakeRequest(GET, "/activation/admin"))));
  }

  @Test
  public void firstAdministratorIsCreatedAfterActivation() throws Exception {
    LicenseServerUser.find.byId(admin.getId()).delete();
    // the test's own setup: activation data as the activation flow stores it after a valid code
    ActivationStore.store("Ann", "Lee", "ann@example.com", "Co");

    assertEquals("/activation/admin", location(route(fakeRequest(GET, "/activation"))));
    Result form = route(fakeRequest(GET, "/activation/admin"));
    assertEquals(OK, status(form));
    assertTrue(body(form).contains("ann@example.com"));

    Result mismatch = route(fakeRequest(POST, "/activation/admin").withFormUrlEncodedBody(
        form("email", "ann@example.com", "password", "pw1", "confirmPassword", "pw2", "role", "Administrator")));
    assertEquals(BAD_REQUEST, status(mismatch));
    assertTrue(body(mismatch).contains("Passwords do not match."));

    Result saved = route(fakeRequest(POST, "/activation/admin").withFormUrlEncodedBody(
        form("email", "ann@example.com", "password", "pw1", "confirmPassword", "pw1", "role", "Administrator")));
    assertEquals("/", location(saved));
    assertEquals("ann@example.com", session(saved).get("email"));
    LicenseServerUser first = LicenseServerUser.authenticate("ann@example.com", "pw1");
    assertNotNull(first.getToken());

    Result dashboard = route(fakeRequest(GET, "/").withSession("email", "ann@example.com"));
    assertEquals(OK, status(dashboard));
    assertEquals("/", location(route(fakeRequest(GET, "/activation/admin"))));
  }
}
