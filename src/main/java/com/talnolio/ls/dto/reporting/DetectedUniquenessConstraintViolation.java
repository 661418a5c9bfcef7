/*
 * Process-wide flags, one per constraint kind, raised with set and cleared with reset.
 * addSetValuesToEvent copies each raised flag into an identify event as the string "true" under
 * that flag's report name.
 */
package com.talnolio.ls.dto.reporting;

import java.util.concurrent.atomic.AtomicBoolean;

public enum DetectedUniquenessConstraintViolation {

  REBEL_USER("Uniqueness Violation RebelUser"), SEAT_RESERVATION("Uniqueness Violation SeatReservation"), LEASE("Uniqueness Violation Lease");

  private final String reportValueName;
  /**
   * AtomicBoolean lets threads set and read the flag without locking; it starts false.
   */
  private final AtomicBoolean flag = new AtomicBoolean();

  private DetectedUniquenessConstraintViolation(String reportValueName) {
    this.reportValueName = reportValueName;
  }

  public static void addSetValuesToEvent(IdentifyEvent event) {
    for (DetectedUniquenessConstraintViolation v : values()) {
      v.addIfSet(event);
    }
  }

  public void addIfSet(IdentifyEvent event) {
    boolean value = flag.get();
    // An unset flag adds nothing, so the event never carries a "false" entry.
    if (value) {
      event.addValue(reportValueName, Boolean.toString(value));
    }
  }

  public void set() {
    flag.set(true);
  }

  public void reset() {
    flag.set(false);
  }

  public boolean get() {
    return flag.get();
  }

  public String getValueName() {
    return reportValueName;
  }

}
