/*
 * Drives activation through routed fake requests on a server that starts unactivated. The first
 * test checks that the online and offline paths both refuse and leave nothing stored. The second
 * checks that activation data written into the data directory by hand counts only when its
 * signature matches what the store computes. The third checks that, once activation data exists,
 * the first administrator can be created, is logged in at once and can open the dashboard.
 */
package access;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.licensing.UserLicense;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.commons.ActivationStore;

import java.io.File;

import models.LicenseServerUser;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import play.libs.Crypto;

import play.mvc.Result;
import support.AppTest;

/** J5 activation refused (licence check in force), J6 first administrator once activation data exists. */
public class ActivationTest extends AppTest {

  /**
   * Every test here starts without activation, so activation routes are open and other pages
   * redirect to /activation.
   */
  @Override
  protected boolean activated() {
    return false;
  }

  @Test
  public void onlineAndOfflineActivationAreRefused() {
    // The online attempt must fail with 400 and a page saying the service could not be reached;
    // the assertion depends on that text.
    Result online = route(fakeRequest(POST, "/activation").withFormUrlEncodedBody(
        form("firstName", "Ann", "lastName", "Lee", "email", "ann@example.com", "company", "Co", "terms", "true")));
    assertEquals(BAD_REQUEST, status(online));
    assertTrue(body(online).contains("Unable to reach"));

    Result page = route(fakeRequest(GET, "/activation/offline"));
    assertEquals(OK, status(page));
    // The offline page has to render an input named code, which the next POST fills.
    assertTrue(body(page).contains("name=\"code\""));
    // well-formed licence data, so the refusal comes from the signature check
    UserLicense code = new UserLicense();
    code.getData().put("firstName", "Ann");
    code.getData().put("lastName", "Lee");
    code.getData().put("Email", "ann@example.com");
    code.getData().put("Organization", "Co");
    Result offline = route(fakeRequest(POST, "/activation/offline").withFormUrlEncodedBody(
        form("code", new String(Base64.encode(code.toBytes())) + "\r\n")));
    assertEquals(BAD_REQUEST, status(offline));
    assertTrue(body(offline).contains("Invalid activation code."));

    // Neither refusal stores anything, so the administrator form still sends the browser back to
    // /activation.
    assertFalse(ActivationStore.isActivated());
    assertEquals("/activation", location(route(fakeRequest(GET, "/activation/admin"))));
  }

  @Test
  public void handWrittenActivationDataCountsOnlyWithTheStoresSignature() throws Exception {
    // Written straight into the data directory, without going through ActivationStore.store.
    File file = new File(Configuration.getDataDir(), "activation.properties");
    String values = "firstName=Ann\nlastName=Lee\nemail=ann@example.com\ncompany=Co\n";
    // A non-matching signature leaves the server unactivated, so /login still redirects to
    // /activation.
    FileUtils.writeStringToFile(file, values + "signature=0123\n");
    assertEquals("/activation", location(route(fakeRequest(GET, "/login"))));
    // Crypto.sign over the four values joined by semicolons, in the order first name, last name,
    // email, company, is the signature that makes /login reachable.
    FileUtils.writeStringToFile(file, values + "signature=" + Crypto.sign("Ann;Lee;ann@example.com;Co") + "\n");
    assertEquals(OK, status(route(fakeRequest(GET, "/login"))));
  }

  @Test
  public void firstAdministratorIsCreatedAfterActivation() throws Exception {
    // Removes the admin account the test base provides, so the first-administrator form has a user
    // to create.
    LicenseServerUser.find.byId(admin.getId()).delete();
    // the test's own setup: activation data as the activation flow stores it after a valid code
    ActivationStore.store("Ann", "Lee", "ann@example.com", "Co");

    // With activation data present, /activation forwards to the administrator form, which shows
    // the stored email.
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
    // A valid form logs the new user in at once under the email session key, and gives the account
    // an API token.
    assertEquals("/", location(saved));
    assertEquals("ann@example.com", session(saved).get("email"));
    LicenseServerUser first = LicenseServerUser.authenticate("ann@example.com", "pw1");
    assertNotNull(first.getToken());

    Result dashboard = route(fakeRequest(GET, "/").withSession("email", "ann@example.com"));
    assertEquals(OK, status(dashboard));
    // Once an administrator exists, the form is closed and redirects to the dashboard.
    assertEquals("/", location(route(fakeRequest(GET, "/activation/admin"))));
  }
}
