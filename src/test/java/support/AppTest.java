package support;

import static play.test.Helpers.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.DefaultData;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import models.AccessGroup;
import models.AccessToken;
import models.License;
import models.LicenseServerUser;
import models.Product;
import models.Role;
import models.Setting;

import org.apache.commons.lang3.time.DateUtils;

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

  /** Activation data as the activation flow stores it after a valid code. */
  protected static void activate() throws IOException {
    ActivationStore.store("Ann", "Admin", "owner@example.com", "Example Ltd");
  }

  /** A licence row as an upload saves it, valid since yesterday. */
  protected static License license(Product product, String type, int seats) {
    License license = new License();
    license.setUid("uid-" + System.nanoTime());
    license.setLicensee("Licensee " + type);
    license.setSeats(seats);
    license.setType(type);
    license.setProduct(product);
    license.setUploadedAt(new Date());
    license.setValidFrom(DateUtils.addDays(new Date(), -1));
    license.save();
    return license;
  }

  /** An active group with an active token for each product. */
  protected static AccessGroup group(String name, LicenseType type, Product... products) {
    AccessGroup group = new AccessGroup();
    group.setName(name);
    group.setLicenseType(type.getCode());
    group.generateAuthToken();
    for (Product product : products) {
      AccessToken token = new AccessToken();
      token.setProduct(product);
      token.setIsActive(true);
      group.getTokens().add(token);
    }
    group.save();
    return AccessGroup.findById(group.getId());
  }

  /** A started local SMTP server, saved as the mail service. */
  protected static GreenMail smtp() {
    GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
    mail.start();
    Setting.SmtpSettings smtp = new Setting.SmtpSettings();
    smtp.setHost("127.0.0.1");
    smtp.setPort(mail.getSmtp().getPort());
    smtp.setFrom("ls@example.com");
    Setting.saveSmtpSettings(smtp);
    Setting.setMailServerConfigurationSaved();
    return mail;
  }

  public static int freePort() throws IOException {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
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
