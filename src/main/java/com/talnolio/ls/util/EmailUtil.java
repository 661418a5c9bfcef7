/*
 * Builds a Commons Email SimpleEmail from SMTP settings and sends it: prepareEmail sets transport,
 * login, host and sender, then sendEmail adds subject, recipients and body to that email and sends
 * it.
 */
package com.talnolio.ls.util;

import java.util.Collections;

import javax.mail.internet.InternetAddress;

import models.Setting;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.commons.validator.routines.EmailValidator;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.RewrittenAccessor
@PropertiesEnhancer.GeneratedAccessor
public class EmailUtil {

  public static SimpleEmail prepareEmail(Setting.SmtpSettings settings) {
    SimpleEmail email = new SimpleEmail();
    // Null SSL or TLS flags count as off.
    boolean ssl = (Boolean) ObjectUtils.defaultIfNull(settings.getSsl(), false);
    boolean tls = (Boolean) ObjectUtils.defaultIfNull(settings.getTls(), false);
    email.setSSLOnConnect(ssl);
    email.setStartTLSEnabled(tls);
    if (settings.getPort() != null) {
      // With SSL on connect the port goes to the SSL port setting, which takes a string; otherwise
      // to the plain SMTP port.
      if (ssl) {
        email.setSslSmtpPort(settings.getPort().toString());
      } else {
        email.setSmtpPort(settings.getPort());
      }
    }
    if (StringUtils.isNotEmpty(settings.getUser())) {
      String user = settings.getUser();
      email.setAuthentication(user, settings.getPassword());
    }
    email.setHostName(settings.getHost());
    try {
      EmailValidator instance = EmailValidator.getInstance();
      // An invalid or null sender is replaced by a fixed placeholder; any exception while setting
      // sender or reply-to is swallowed and the email is returned anyway.
      String from = (instance.isValid(settings.getFrom()) ? settings.getFrom() : "noreply@sender.example");
      email.setFrom(from);
      email.setReplyTo(Collections.singleton(new InternetAddress(from)));
    } catch (Exception ignore) {
    }

    return email;
  }

  public static void sendEmail(SimpleEmail email, String subject, String recipients, String message) throws EmailException {
    email.setSubject(subject);

    for (String recipient : recipients.split(",")) {
      email.addTo(recipient.trim());
    }

    // set the message body
    email.setMsg(message);

    // send the email
    email.send();
  }
}
