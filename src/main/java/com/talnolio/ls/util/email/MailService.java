/*
 * Base type for mail senders. Subclasses implement sendMessage, and the two concrete methods build
 * fixed message texts and pass them to it, so every subclass gets both.
 */
package com.talnolio.ls.util.email;

/**
 * A way of sending mail. Each method returns "SUCCESS" when the mail was sent; any other value is
 * the reason it was not.
 */
public abstract class MailService {

  public static final String SUCCESS = "SUCCESS";

  public abstract String sendMessage(String toEmails, String subject, String text);

  /**
   * The fourth parameter, unused, is not read. The text carries the product, the GUID, the client
   * IP, the confirmation link and the admin address, and the result is whatever sendMessage
   * returns.
   */
  public String sendConfirmationMessage(String toEmail, String product, String unused, String installationGuid,
      String clientIp, String confirmationUrl, String adminEmail) {
    String text = "A new machine asks to use your " + product + " seat on the License Server.\n\n"
        + "Installation GUID: " + installationGuid + "\n"
        + "IP address: " + clientIp + "\n\n"
        + "If this is your machine, confirm it by opening this link:\n" + confirmationUrl + "\n\n"
        + "If you have questions, contact your License Server administrator: " + adminEmail + "\n";
    return sendMessage(toEmail, "Confirm your new " + product + " machine", text);
  }

  /**
   * toEmails is passed to sendMessage unchanged, so it takes whatever recipient format the
   * subclass accepts.
   */
  public String sendAccessToken(String toEmails, String groupUrl, String adminEmail) {
    String text = "Your License Server administrator has sent you this License Server URL:\n\n"
        + groupUrl + "\n\n"
        + "Enter it in your product's activation dialog. If you have questions, contact " + adminEmail + "\n";
    return sendMessage(toEmails, "Your License Server URL", text);
  }
}
