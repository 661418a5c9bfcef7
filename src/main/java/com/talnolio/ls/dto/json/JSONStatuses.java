/*
 * Defines the status strings that the JSON response objects put in their statusCode field.
 * Interface fields are implicitly public, static and final. The lease DTOs implement this
 * interface so they can use the constants without qualification, as their constructors do with
 * STATUS_CODE_SUCCESS.
 */
package com.talnolio.ls.dto.json;

public interface JSONStatuses {
    final static String STATUS_CODE_SUCCESS = "SUCCESS";
    final static String STATUS_CODE_SEATS_EXHAUSTED = "SEATS_EXHAUSTED";
    /**
     * The value uses the plural LEASES while the constant name is singular; only the string value
     * ends up in a response.
     */
    final static String STATUS_CODE_OFFLINE_LEASE_FORBIDDEN = "OFFLINE_LEASES_FORBIDDEN";
    final static String STATUS_CODE_SIGNATURE_ERROR = "SIGNATURE_ERROR";
    final static String STATUS_CODE_INVALID_CREDENTIALS = "INVALID_CREDENTIALS";
    final static String STATUS_CODE_MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
    final static String STATUS_CODE_MISSING_PRODUCT = "MISSING_PRODUCT";
    final static String STATUS_CODE_EMAIL_REQUIRED = "EMAIL_REQUIRED";
    final static String STATUS_CODE_INVALID_SUBNET = "INVALID_SUBNET";
    final static String STATUS_CODE_OPTIMISTIC_LOCKING_EXCEPTION = "OPTIMISTIC_LOCKING_EXCEPTION";
    final static String STATUS_CODE_LEASE_EXPIRED = "LEASE_EXPIRED";
    final static String STATUS_CODE_FAILOVER_NOT_CONFIGURED = "FAILOVER_NOT_CONFIGURED";
    final static String STATUS_CODE_FAILOVER_UNALLOWED = "FAILOVER_UNALLOWED";
    final static String STATUS_CODE_INVALID_EMAIL = "INVALID_EMAIL";
    
    // Statuses for SEAT_RESERVED process
    final static String STATUS_CODE_SEAT_RESERVED = "SEAT_RESERVED";
    /**
     * The value spells A_HOUR where the constant name says HOUR, so code that compares status
     * strings must use this exact text.
     */
    final static String STATUS_CODE_SEAT_RESERVED_LESS_THAN_HOUR_AGO = "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO";
    final static String STATUS_CODE_SEAT_RESERVED_OFFLINE_LEASE_EXISTS = "SEAT_RESERVED_OFFLINE_LEASE_EXISTS";

    // Statuses for REBEL user confirmation process
    final static String STATUS_CODE_REBEL_USER_EMAILS_DONT_MATCH = "EMAILS_DONT_MATCH";
    final static String STATUS_CODE_REBEL_USER_BLOCKED = "REBEL_USER_BLOCKED";
    final static String STATUS_CODE_REBEL_CLIENT_PENDING = "REBEL_CLIENT_PENDING";
    final static String STATUS_CODE_REBEL_CLIENT_CONFIRMED = "REBEL_CLIENT_CONFIRMED";
    final static String STATUS_CODE_REBEL_CLIENT_TIMED_OUT = "REBEL_CLIENT_TIMED_OUT";
    final static String STATUS_CODE_REBEL_CLIENT_ACTIVATED = "REBEL_CLIENT_ACTIVATED";
    final static String STATUS_CODE_REBEL_CLIENT_NEW = "REBEL_CLIENT_NEW";
    final static String STATUS_CODE_CONFIRMATION_EMAIL_FAILED = "CONFIRMATION_EMAIL_FAILED";
    final static String STATUS_CODE_REBEL_CLIENTS_LIMIT_EXCEEDED = "REBEL_CLIENTS_LIMIT_EXCEEDED";
    /**
     * Unlike the other codes, this value and the next keep the STATUS_CODE_ prefix inside the
     * string itself.
     */
    final static String STATUS_CODE_REBEL_USER_GROUP_CHANGED = "STATUS_CODE_REBEL_USER_GROUP_CHANGED";
    final static String STATUS_CODE_REBEL_USER_RENAMED = "STATUS_CODE_REBEL_USER_RENAMED";
}
