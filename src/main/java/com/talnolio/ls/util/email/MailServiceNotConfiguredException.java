/*
 * Checked exception for the case where no mail transport is configured.
 */
package com.talnolio.ls.util.email;

public class MailServiceNotConfiguredException extends Exception {

  public MailServiceNotConfiguredException(String message) {
    super(message);
  }
}
