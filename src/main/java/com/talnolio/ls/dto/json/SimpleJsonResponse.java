/*
 * Builds the JSON status replies the server returns. Each static factory picks one status code
 * constant inherited from JSONStatuses and, for some codes, adds an extra msg value or readable
 * statusMessage text. Every constructor path ends in the three-argument constructor, so each
 * instance carries the server version and protocol version read from Version when it is created.
 * toJson hands the object to Play's Json helper, which serializes it through Jackson, and toString
 * gives a compact dash-separated form of the same status for text output. The fields are public
 * and also have setters, so an instance can still change after a factory builds it.
 */
package com.talnolio.ls.dto.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.ls.commons.Version;

import play.libs.Json;

public class SimpleJsonResponse implements JSONStatuses {

  ///////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////

  public String statusCode;
  /**
   * Holds a value passed in with the status, such as the email given to the rebel-user, rename and
   * confirmation-mail factories; it is null for codes that take no argument.
   */
  public String msg;
  /**
   * Readable text for the client; only the group-changed and renamed factories fill it, and every
   * other factory leaves it null.
   */
  public String statusMessage;
  /**
   * The constructor fills both version fields from Version rather than from any factory argument.
   */
  public String serverVersion;
  public String serverProtocolVersion;

  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public SimpleJsonResponse(String statusCode) {
    // This is the only public constructor, so outside code can set a code but can set msg or
    // statusMessage only through the factories or the setters.
    this(statusCode, null, null);
  }

  private SimpleJsonResponse(String statusCode, String msg) {
    this(statusCode, msg, null);
  }

  /**
   * Version fields are set first and caller values after; the setters only assign fields, so this
   * order does not change the result.
   */
  private SimpleJsonResponse(String statusCode, String msg, String statusMessage) {
    setServerVersion(Version.getVersion());
    setServerProtocolVersion(Version.getProtocolVersion());
    setStatusCode(statusCode);
    setMsg(msg);
    setStatusMessage(statusMessage);
  }

  public JsonNode toJson() {
    // Serialization goes through Jackson, so the JSON property names follow the public field and
    // getter names, for example statusCode and serverProtocolVersion.
    return Json.toJson(this);
  }

  ///////////////////////////////////////////////////////////////
  // Methods
  ///////////////////////////////////////////////////////////////

  public static SimpleJsonResponse getSuccessResponse() {
    return new SimpleJsonResponse(STATUS_CODE_SUCCESS);
  }

  public static SimpleJsonResponse getSeatsExhaustedResponse() {
    return new SimpleJsonResponse(STATUS_CODE_SEATS_EXHAUSTED);
  }

  public static SimpleJsonResponse getOfflineLeaseForbiddenResponse() {
    return new SimpleJsonResponse(STATUS_CODE_OFFLINE_LEASE_FORBIDDEN);
  }
  
  public static SimpleJsonResponse getSignatureErrorResponse() {
    return new SimpleJsonResponse(STATUS_CODE_SIGNATURE_ERROR);
  }
  
  public static SimpleJsonResponse getInvalidCredentialsResponse() {
    return new SimpleJsonResponse(STATUS_CODE_INVALID_CREDENTIALS);
  }

  public static SimpleJsonResponse getMissingCredentialsResponse() {
    return new SimpleJsonResponse(STATUS_CODE_MISSING_CREDENTIALS);
  }
  
  public static SimpleJsonResponse getMissingProductResponse() {
    return new SimpleJsonResponse(STATUS_CODE_MISSING_PRODUCT);
  }
  
  public static SimpleJsonResponse getEmailRequiredResponse() {
    return new SimpleJsonResponse(STATUS_CODE_EMAIL_REQUIRED);
  }  

  public static SimpleJsonResponse getInvalidSubnetResponse() {
    return new SimpleJsonResponse(STATUS_CODE_INVALID_SUBNET);
  }
  
  public static SimpleJsonResponse getOptimisticLockingExceptionResponse() {
    return new SimpleJsonResponse(STATUS_CODE_OPTIMISTIC_LOCKING_EXCEPTION);
  }  

  public static SimpleJsonResponse getLeaseExpiredResponse() {
    return new SimpleJsonResponse(STATUS_CODE_LEASE_EXPIRED);
  }
  
  public static SimpleJsonResponse getFailoverNotConfiguredResponse() {
    return new SimpleJsonResponse(STATUS_CODE_FAILOVER_NOT_CONFIGURED);
  }

  public static SimpleJsonResponse getFailoverNotAllowedResponse() {
    return new SimpleJsonResponse(STATUS_CODE_FAILOVER_UNALLOWED);
  }

  public static SimpleJsonResponse getInvalidEmailResponse() {
    return new SimpleJsonResponse(STATUS_CODE_INVALID_EMAIL);
  }

  public static SimpleJsonResponse getSeatReservedResponse() {
    return new SimpleJsonResponse(STATUS_CODE_SEAT_RESERVED);
  }

  public static SimpleJsonResponse getSeatReservedLessThanHourAgoResponse() {
    return new SimpleJsonResponse(STATUS_CODE_SEAT_RESERVED_LESS_THAN_HOUR_AGO);
  }

  public static SimpleJsonResponse getSeatReservedOfflineLeaseExistsResponse() {
    return new SimpleJsonResponse(STATUS_CODE_SEAT_RESERVED_OFFLINE_LEASE_EXISTS);
  }  
  
  /**
   * The email goes into msg so the client can see which address was involved; statusMessage stays
   * null.
   */
  public static SimpleJsonResponse getRebelUserEmailsDontMatchResponse(String emailValue) {
    return new SimpleJsonResponse(STATUS_CODE_REBEL_USER_EMAILS_DONT_MATCH, emailValue);
  }

  public static SimpleJsonResponse getRebelUserBlockedResponse(String emailValue) {
    return new SimpleJsonResponse(STATUS_CODE_REBEL_USER_BLOCKED, emailValue);
  }
  
  public static SimpleJsonResponse getRebelClientPendingResponse() {
    return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_PENDING);
  }  
  
  public static SimpleJsonResponse getRebelClientConfirmedResponse() {
    return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_CONFIRMED);
  }  

  public static SimpleJsonResponse getRebelClientActivatedResponse() {
    return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_ACTIVATED);
  }    

  public static SimpleJsonResponse getRebelClientNewResponse() {
    return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_NEW);
  }    

  public static SimpleJsonResponse getRebelClientTimedout() {
    return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENT_TIMED_OUT);
  }

  /**
   * The admin email goes into msg, as in the rebel-user email factories.
   */
  public static SimpleJsonResponse getConfirmationMailFailed(String adminEmail) {
    return new SimpleJsonResponse(STATUS_CODE_CONFIRMATION_EMAIL_FAILED, adminEmail);
  }  

  public static SimpleJsonResponse getRebelClientsLimitExceeded() {
    return new SimpleJsonResponse(STATUS_CODE_REBEL_CLIENTS_LIMIT_EXCEEDED);
  }  

  public static SimpleJsonResponse getRebelUserGroupChangedResponse(String group) {
    // msg stays null here, and the group name is spliced into statusMessage; a null group appears
    // as the text "null", because string concatenation converts null that way.
    return new SimpleJsonResponse(STATUS_CODE_REBEL_USER_GROUP_CHANGED, null, "Your seat has been moved into group " + group + " . Please re-activate with the new Group URL.");
  }
  
  public static SimpleJsonResponse getRebelUserRenamedResponse(String newEmail) {
    // The new email goes into both msg and statusMessage; with newEmail N, toString gives the code
    // followed by " - N - User renamed to N.".
    return new SimpleJsonResponse(STATUS_CODE_REBEL_USER_RENAMED, newEmail, "User renamed to " + newEmail + ".");
  }  

  ///////////////////////////////////////////////////////////////
  // Overridden Methods
  ///////////////////////////////////////////////////////////////

  @Override
  public String toString() {
    // The text starts from the status code; a null code makes the StringBuilder constructor throw
    // NullPointerException.
    StringBuilder text = new StringBuilder(getStatusCode());
    // Each optional part is appended only when it is non-null, so a plain factory response prints
    // as just its code.
    if (getMsg() != null) {
      text.append(" - ").append(getMsg());
    }
    if (getStatusMessage() != null) {
      text.append(" - ").append(getStatusMessage());
    }
    return text.toString();
  }

  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

  public String getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(String statusCode) {
    this.statusCode = statusCode;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  public void setServerVersion(String serverVersion) {
    this.serverVersion = serverVersion;
  }

  public String getServerProtocolVersion() {
    return serverProtocolVersion;
  }

  public void setServerProtocolVersion(String serverProtocolVersion) {
    this.serverProtocolVersion = serverProtocolVersion;
  }
}
