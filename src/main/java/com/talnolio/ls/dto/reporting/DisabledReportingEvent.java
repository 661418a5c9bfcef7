package com.talnolio.ls.dto.reporting;

/**
 * Reported once, just before usage reporting is switched off; carries the user who did it.
 */
public class DisabledReportingEvent extends AbstractTrackEvent {

  private final String username;

  public DisabledReportingEvent(String username) {
    this.username = username;
  }

  @Override
  public String getName() {
    return "Usage Reporting Disabled";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("User", username);
  }

}
