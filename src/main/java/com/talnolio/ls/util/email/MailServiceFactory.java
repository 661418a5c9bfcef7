package com.talnolio.ls.util.email;

import models.Setting;

import org.apache.commons.lang3.StringUtils;

public class MailServiceFactory {

  /**
   * The maker's mail service when it is selected, otherwise SMTP when a host is saved.
   */
  public static MailService getService() throws MailServiceNotConfiguredException {
    if (Setting.isMailServiceConfigured()) {
      if (Setting.isUseZTMailService()) {
        return new ZTMailServiceImpl();
      }
      Setting.SmtpSettings settings = Setting.getSmtpSettings();
      if (StringUtils.isNotEmpty(settings.getHost())) {
        return new SMTPMailServiceImpl(settings);
      }
    }
    throw new MailServiceNotConfiguredException("Mail Service not configured.");
  }
}
