/*
 * Track event reported as "User Blocked" that carries the user's email; addValue leaves out a null
 * email.
 */
package com.talnolio.ls.dto.reporting;

public class RebelUserRevokedEvent extends AbstractTrackEvent {

  private final String email;

  public RebelUserRevokedEvent(String email) {
    this.email = email;
  }

  @Override
  public String getName() {
    return "User Blocked";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("Email", email);
  }

}
