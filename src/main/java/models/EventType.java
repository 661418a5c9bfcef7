/*
 * Lists the kinds of recorded events, each with a fixed severity. Event stores the constant's
 * name, so constants may be reordered freely but not renamed without affecting existing rows.
 */
package models;

/**
 * Kinds of recorded events; level picks the icon of the event row. LICENSE_EXPIRE has none
 * because its row draws its own.
 */
public enum EventType {
  PRODUCT_ACTIVATION(EventLevel.INFO),
  USER_CREATION(EventLevel.INFO),
  USER_REMOVAL(EventLevel.INFO),
  ROLE_CREATION(EventLevel.INFO),
  ROLE_REMOVAL(EventLevel.INFO),
  LDAP_DOMAIN_CREATION(EventLevel.INFO),
  LDAP_DOMAIN_REMOVAL(EventLevel.INFO),
  LICENSE_UPLOAD(EventLevel.INFO),
  LICENSE_REMOVAL(EventLevel.INFO),
  LICENSE_PERPETUAL_REMOVAL(EventLevel.INFO),
  /**
   * The only constant whose level is null, so any code reading level has to handle null for it.
   */
  LICENSE_EXPIRE(null),
  LICENSE_EXPIRE_EMAIL_SENT(EventLevel.INFO),
  ACCESS_TOKEN_CREATION(EventLevel.INFO),
  ACCESS_TOKEN_REMOVAL(EventLevel.INFO),
  ACCESS_TOKEN_REGENERATION(EventLevel.INFO),
  ACCESS_TOKEN_EMAIL_SENT(EventLevel.INFO),
  FAILOVER_PRIMARY_ACTIVATION(EventLevel.INFO),
  FAILOVER_UP(EventLevel.INFO),
  FAILOVER_DOWN(EventLevel.ERROR),
  FAILOVER_PRIMARY_UP(EventLevel.INFO),
  FAILOVER_PRIMARY_DOWN(EventLevel.ERROR),
  NO_MORE_SEATS(EventLevel.WARNING),
  REBEL_USER_REMOVAL(EventLevel.INFO),
  REBEL_USER_UNBLOCK(EventLevel.INFO);

  /**
   * Set once per constant, and null only for LICENSE_EXPIRE.
   */
  public final EventLevel level;

  EventType(EventLevel level) {
    this.level = level;
  }
}
