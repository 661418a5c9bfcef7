/*
 * Sends mail over SMTP using saved settings and turns every failure into its message text instead
 * of an exception, matching MailService's result rule. A static method checks only the connection.
 */
package com.talnolio.ls.util.email;

import com.talnolio.ls.util.EmailUtil;

import javax.mail.Transport;

import models.Setting;

import org.apache.commons.mail.SimpleEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMTPMailServiceImpl extends MailService {

  private static final Logger log = LoggerFactory.getLogger(SMTPMailServiceImpl.class);

  private final Setting.SmtpSettings settings;

  public SMTPMailServiceImpl(Setting.SmtpSettings settings) {
    this.settings = settings;
  }

  @Override
  public String sendMessage(String toEmails, String subject, String text) {
    try {
      EmailUtil.sendEmail(EmailUtil.prepareEmail(settings), subject, toEmails, text);
      return SUCCESS;
    } catch (Exception e) {
      log.error("Sending mail to " + toEmails + " failed", e);
      // String.valueOf keeps the result non-null when the exception has no message; the caller
      // then gets the text "null".
      return String.valueOf(e.getMessage());
    }
  }

  /**
   * Connects (and logs in when a user is set) without sending anything.
   */
  public static String performConnectionTest(Setting.SmtpSettings settings) {
    try {
      SimpleEmail email = EmailUtil.prepareEmail(settings);
      Transport transport = email.getMailSession().getTransport();
      // connect() with no arguments takes the host, port and credentials from the session that
      // prepareEmail set up. The transport is closed right away, with nothing sent.
      transport.connect();
      transport.close();
      return SUCCESS;
    } catch (Exception e) {
      log.info("SMTP connection test failed", e);
      return String.valueOf(e.getMessage());
    }
  }
}
