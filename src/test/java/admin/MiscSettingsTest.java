/*
 * Posts the misc settings form twice, first with all three flags set to "true" and then empty, and
 * after each post checks that the stored settings, the live Configuration lookups and the rendered
 * page agree.
 */
package admin;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.talnolio.ls.Configuration;

import models.Setting;

import org.junit.Test;

/** J19: misc settings are stored and take effect at once. */
public class MiscSettingsTest extends AdminTest {

  @Test
  public void savesForbidOfflineUsageReportingAndSeatsMail() {
    // A successful save answers with a redirect (SEE_OTHER), not a page.
    assertEquals(SEE_OTHER, status(post(admin, "/configuration/misc", form("forbidOfflineTokens", "true",
        "allowUsageReporting", "true", "sendEmailWhenSeatsRunningOut", "true"))));
    Setting.MiscSettingsDto saved = Setting.getMiscSettings();
    assertTrue(saved.getForbidOfflineTokens() && saved.getAllowUsageReporting() && saved.getSendEmailWhenSeatsRunningOut());
    assertTrue(Configuration.isOfflineTokensForbidden());
    assertTrue(Configuration.isSendEmailWhenSeatsRunningOutEnabled());
    // The page contains "checked" when at least one box is rendered ticked.
    assertTrue(body(get(admin, "/configuration/misc")).contains("checked"));

    // unchecked boxes are not posted: everything off again
    assertEquals(SEE_OTHER, status(post(admin, "/configuration/misc", form())));
    saved = Setting.getMiscSettings();
    assertFalse(saved.getForbidOfflineTokens() || saved.getAllowUsageReporting() || saved.getSendEmailWhenSeatsRunningOut());
    assertFalse(Configuration.isOfflineTokensForbidden());
    assertFalse(Configuration.isUsageReportingAllowed());
    assertFalse(body(get(admin, "/configuration/misc")).contains("checked"));
  }
}
