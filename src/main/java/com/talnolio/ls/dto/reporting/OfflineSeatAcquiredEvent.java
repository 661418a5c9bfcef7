/*
 * Seat-acquired track event for offline use, named "Offline Seat Acquired"; it adds the period
 * given at construction after the parent's properties.
 */
package com.talnolio.ls.dto.reporting;

import models.Lease;

public class OfflineSeatAcquiredEvent extends SeatAcquiredEvent {

  private final int period;

  public OfflineSeatAcquiredEvent(Lease lease, int period, String email) {
    super(lease, email);
    this.period = period;
  }

  @Override
  public String getName() {
    return "Offline Seat Acquired";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("Period", period);
  }

}
