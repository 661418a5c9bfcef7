package com.talnolio.ls.util.email;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.libs.Json;
import play.libs.ws.WS;
import play.libs.ws.WSResponse;

/**
 * Sends mail through the maker's hosted mail relay: POST of {to, subject, text} as JSON to the
 * URL in rebel.ls.ztMailUrl; the connection test is a GET of the same URL. 200 means success.
 */
public class ZTMailServiceImpl extends MailService {

  private static final Logger log = LoggerFactory.getLogger(ZTMailServiceImpl.class);

  private static final long TIMEOUT_MS = 20000;

  private static String getUrl() {
    return Play.application().configuration().getString("rebel.ls.ztMailUrl");
  }

  @Override
  public String sendMessage(String toEmails, String subject, String text) {
    ObjectNode body = Json.newObject();
    body.put("to", toEmails);
    body.put("subject", subject);
    body.put("text", text);
    try {
      WSResponse response = WS.url(getUrl()).post(body).get(TIMEOUT_MS);
      return response.getStatus() == 200 ? SUCCESS : "Mail relay answered " + response.getStatus();
    } catch (Exception e) {
      log.error("Sending mail to " + toEmails + " through the mail relay failed", e);
      return String.valueOf(e.getMessage());
    }
  }

  public String performConnectionTest() {
    try {
      WSResponse response = WS.url(getUrl()).get().get(TIMEOUT_MS);
      return response.getStatus() == 200 ? SUCCESS : "Mail relay answered " + response.getStatus();
    } catch (Exception e) {
      log.info("Mail relay connection test failed", e);
      return String.valueOf(e.getMessage());
    }
  }
}
