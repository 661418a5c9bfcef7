package controllers;

import com.talnolio.ls.service.FailoverDBExport;
import com.talnolio.ls.service.FailoverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Result;
import play.mvc.With;

/**
 * Endpoints called by another server, authenticated with a token.
 */
public class FailoverController extends JsonController {

  private static final Logger log = LoggerFactory.getLogger(FailoverController.class);
  /**
   * Shared singleton, so heartbeat and registration state is visible to the rest of the server.
   */
  private static FailoverManager failoverManager = FailoverManager.getInstance();

  /**
   * Failover server uses this endpoint to check if the primary is alive.
   *
   * @return HTTP status 200 if everything is ok.
   */
  @With(FailoverPrivilegesAuthentication.class)
  public static Result answerPrimaryStatusCheck(String token, String failoverUrl) {

    log.debug("Answering to Failover#answerPrimaryStatusCheck request (failover url " + failoverUrl + ")");

    // The heartbeat is recorded before registration, so the failover URL is stored on every
    // successful check.
    failoverManager.recordHeartbeatFromFailover();
    failoverManager.registerFailoverServer(failoverUrl);

    return ok();
  }

  @With(FailoverPrivilegesAuthentication.class)
  public static Result exportDatabase(String token) {
    String sql = FailoverDBExport.getSqlToExport();
    // A null export means the dump failed. A 500 is returned so the caller never takes an empty
    // body as a valid export.
    if (sql == null) {
      return internalServerError();
    }
    log.info("SQL export successful! Sending the sql in HTTP response..");
    return ok(sql);
  }

  @With(FailoverPrivilegesAuthentication.class)
  public static Result testConnection(String token) {
    return ok();
  }
}
