/*
 * Checks the mail settings pages for SMTP and for the maker's mail service. SMTP settings are
 * saved, tested against a local GreenMail server that is then stopped, and reset. The maker's
 * service is selected and tested, then used to send a token URL, with its endpoint pointed at a
 * recording loopback server. The recorded requests show which HTTP method and body each action
 * sent.
 */
package admin;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.talnolio.licensing.LicenseType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import models.Product;
import models.Setting;

import org.junit.Test;

import play.mvc.Result;

/** J16: SMTP settings save, test against GreenMail, reset; the maker's mail service selected and tested. */
public class MailSettingsTest extends AdminTest {

  /**
   * The HTTP server handles requests on its own thread while the test reads the list, hence a
   * thread-safe list.
   */
  private final List<String> relay = new CopyOnWriteArrayList<String>();

  @Override
  protected Map<String, Object> config() {
    Map<String, Object> conf = super.config();
    try {
      // The maker's mail URL is aimed at a local recording server under /mail; its IOException is
      // rethrown unchecked.
      conf.put("rebel.ls.ztMailUrl", httpServer(relay) + "/mail");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return conf;
  }

  @Test
  public void smtpSettingsSaveTestAndReset() {
    // Port 0 lets GreenMail take a free port on loopback.
    GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
    smtp.start();
    try {
      String port = String.valueOf(smtp.getSmtp().getPort());
      Result saved = post(admin, "/configuration/mail", form("host", "127.0.0.1", "port", port,
          "password", "pw-secret", "from", "ls@example.com"));
      assertEquals(SEE_OTHER, status(saved));
      assertTrue(Setting.isMailServiceConfigured());
      // Saving SMTP settings leaves the maker's service unselected.
      assertFalse(Setting.isUseZTMailService());
      assertEquals(Integer.valueOf(port), Setting.getSmtpSettings().getPort());
      String page = body(get(admin, "/configuration/mail"));
      assertTrue(page.contains("ls@example.com"));
      // The saved password is never rendered back on the page.
      assertFalse(page.contains("pw-secret"));
      assertEquals(BAD_REQUEST, status(post(admin, "/configuration/mail", form("host", "h", "port", "abc"))));

      assertTrue(body(post(admin, "/configuration/mail/test", form("host", "127.0.0.1", "port", port)))
          .contains("Connection succeeded."));
      // With the server stopped, the same test must report failure.
      smtp.stop();
      assertTrue(body(post(admin, "/configuration/mail/test", form("host", "127.0.0.1", "port", port)))
          .contains("Connection failed."));
    } finally {
      smtp.stop();
    }

    // Reset clears the stored host and password.
    assertEquals(SEE_OTHER, status(post(admin, "/configuration/mail/reset", form())));
    assertNull(Setting.getSmtpSettings().getHost());
    assertNull(Setting.getSmtpSettings().getPassword());
  }

  @Test
  public void makersMailServiceSelectedTestedAndUsed() throws Exception {
    assertEquals(SEE_OTHER, status(post(admin, "/configuration/mail/zt", form())));
    assertTrue(Setting.isUseZTMailService());
    // A rejected SMTP form does not switch away from the maker's service.
    assertEquals(BAD_REQUEST, status(post(admin, "/configuration/mail", form("host", "h", "port", "abc"))));
    assertTrue(Setting.isUseZTMailService());
    assertTrue(body(post(admin, "/configuration/mail/zt/test", form())).contains("Connection succeeded."));
    // Testing the service sends a GET to the relay, the first recorded request.
    assertTrue(relay.get(0).startsWith("GET /mail"));

    activate();
    String url = "http://localhost/" + group("G", LicenseType.LS_FLOATING, Product.JRebel).getAuthToken();
    assertEquals(OK, status(post(admin, "/groups/send", form("token", url, "email", "dev@example.com"))));
    // Sending a token URL posts to the relay with the recipient and URL in the body.
    assertTrue(relay.get(1).startsWith("POST /mail"));
    assertTrue(relay.get(1).contains("dev@example.com"));
    assertTrue(relay.get(1).contains(url));
  }
}
