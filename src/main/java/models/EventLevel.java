/*
 * Severity levels that EventType constants are tagged with.
 */
package models;

public enum EventLevel {
  INFO,
  WARNING,
  ERROR
}
