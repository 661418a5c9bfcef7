package com.talnolio.ls.dto.reporting;

/**
 * Reported when a blocked user is unblocked; carries only the email.
 */
public class UserUnblocked extends AbstractTrackEvent {

  private final String email;

  public UserUnblocked(String email) {
    this.email = email;
  }

  @Override
  public String getName() {
    return "User Unblocked";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("Email", email);
  }

}
