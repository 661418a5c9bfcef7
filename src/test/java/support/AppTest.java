package support;

import static play.test.Helpers.*;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.DefaultData;

import java.util.HashMap;
import java.util.Map;

import models.LicenseServerUser;
import models.Role;

import org.junit.After;
import org.junit.Before;

import play.mvc.Http;
import play.mvc.Result;
import play.test.FakeApplication;
import play.test.FakeRequest;

/**
 * Starts the application as the program joins it (real Global, in-memory H2 with the shipped schema),
 * behind the licence checks: tests put activation state, users and data in place themselves.
 */
public abstract class AppTest {

  protected FakeApplication app;
  protected LicenseServerUser admin;

  /** Extra configuration for a test class. */
  protected Map<String, Object> config() {
    return new HashMap<String, Object>();
  }

  /** Whether the test runs as an activated server (ActivationStore's test switch). */
  protected boolean activated() {
    return true;
  }

  @Before
  public void startApp() {
    Map<String, Object> conf = new HashMap<String, Object>(inMemoryDatabase());
    conf.put("rebel.ls.dataDir", "target/test-data/" + System.nanoTime());
    conf.putAll(config());
    app = fakeApplication(conf, new Global());
    start(app);
    ActivationStore.setDisabledForTest(activated());
    // the misc switches are cached in static fields: a fresh database has all of them off
    Configuration.updateOfflineTokensDisallowed(false);
    Configuration.updateUsageReportingAllowed(false);
    Configuration.updateSendEmailWhenSeatsRunningOut(false);
    DefaultData.loadProduction();
    admin = user("admin@example.com", "Administrator");
  }

  @After
  public void stopApp() {
    stop(app);
  }

  /** A local License Server user with the given role. */
  protected static LicenseServerUser user(String email, String roleName) {
    LicenseServerUser user = new LicenseServerUser(email, "secret1", Role.findByName(roleName));
    user.save();
    return user;
  }

  /** A request with a logged-in session. */
  protected static FakeRequest as(LicenseServerUser user, String method, String uri) {
    return fakeRequest(method, uri).withSession("email", user.getEmail());
  }

  protected static Result get(LicenseServerUser user, String uri) {
    return route(as(user, GET, uri));
  }

  protected static Result post(LicenseServerUser user, String uri, Map<String, String> form) {
    return route(as(user, POST, uri).withFormUrlEncodedBody(form));
  }

  protected static Map<String, String> form(String... keysAndValues) {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  protected static String body(Result result) {
    return contentAsString(result);
  }

  protected static String location(Result result) {
    return header(Http.HeaderNames.LOCATION, result);
  }
}
