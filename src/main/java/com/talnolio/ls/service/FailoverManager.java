/*
 * One shared instance holds volatile state for both roles. On a failover,
 * isPrimaryDownWithRechecking and checkPrimaryStatus poll the primary's status route with the
 * failover token, remember whether it is down and record an event on each change.
 * doTestConnectionToPrimary probes a URL and token directly. On a primary,
 * recordHeartbeatFromFailover stamps each heartbeat, registerFailoverServer stores the failover's
 * URL, and checkFailoverHeartbeat marks the failover down after three minutes of silence.
 */
package com.talnolio.ls.service;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.FailoverEventDto;
import com.talnolio.ls.enums.PrimaryConnectionTestResult;
import com.talnolio.ls.util.NetworkUtil;

import models.EventType;
import models.Setting;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.libs.ws.WS;
import play.libs.ws.WSRequestHolder;
import play.libs.ws.WSResponse;
import play.mvc.Http;

import repositories.EventRepository;

/**
 * Failover side: knows whether the primary is up. Primary side: records the heartbeats of its failover.
 */
public class FailoverManager {

  private static final Logger log = LoggerFactory.getLogger(FailoverManager.class);

  public static final String STATUS_PATH = "/api/failover/status";
  public static final String EXPORT_PATH = "/api/failover/export";
  public static final String TEST_PATH = "/api/failover/test";
  public static final int TIMEOUT_MS = 10000;
  // a failover asks every 60 s, so three missed checks mean it is gone
  private static final long HEARTBEAT_TIMEOUT_MS = 3 * 60 * 1000;
  /**
   * Client requests between two rechecks get the remembered state; a recheck waits at most 3 s,
   * less than the 10 s of checkPrimaryStatus().
   */
  private static final long RECHECK_INTERVAL_MS = 10 * 1000;
  private static final int RECHECK_TIMEOUT_MS = 3000;

  private static final FailoverManager instance = new FailoverManager();

  /**
   * Starts false, so a failover treats the primary as up until a check fails.
   */
  private volatile boolean primaryDown;
  private volatile long lastPrimaryCheck;
  private volatile String myUrl;
  /**
   * Starts at construction time, so a freshly started primary waits the full heartbeat timeout
   * before declaring its failover down.
   */
  private volatile long lastHeartbeat = System.currentTimeMillis();
  /**
   * Set by checkFailoverHeartbeat and cleared only by registerFailoverServer; a heartbeat alone
   * doesn't clear it.
   */
  private volatile boolean failoverDown;

  private FailoverManager() {
  }

  public static FailoverManager getInstance() {
    return instance;
  }

  public static boolean isFailoverEnabled() {
    // Enabled when the configuration shows failover, when this server has a primary URL, or when a
    // failover URL is stored.
    return Configuration.showFailover() || amIFailover() || StringUtils.isNotEmpty(Setting.getFailoverUrl());
  }

  public static boolean amIFailover() {
    return Setting.getPrimaryUrl() != null;
  }

  /**
   * Called for client requests on a failover: the primary is asked again when the last answer is older than a few seconds.
   */
  public boolean isPrimaryDownWithRechecking() {
    // The own URL is only worked out inside an HTTP request; until then it stays null and an empty
    // failoverUrl is sent.
    if (myUrl == null && Http.Context.current.get() != null) {
      myUrl = NetworkUtil.getMyUrl();
    }
    long now = System.currentTimeMillis();
    // lastPrimaryCheck is set before the check so that other requests in the same window don't
    // start one of their own; at 0 the first call always checks.
    if (now - lastPrimaryCheck > RECHECK_INTERVAL_MS) {
      lastPrimaryCheck = now;
      checkPrimaryStatus(RECHECK_TIMEOUT_MS);
    }
    return primaryDown;
  }

  public void afterFailoverConfigured() {
    myUrl = NetworkUtil.getMyUrl();
    primaryDown = false;
    // Resetting the time to 0 makes the next client request check the newly configured primary at
    // once.
    lastPrimaryCheck = 0;
  }

  /**
   * Sends the heartbeat to the primary; records FAILOVER_PRIMARY_DOWN / FAILOVER_PRIMARY_UP when its state changes.
   *
   * @return true when the primary answered 200
   */
  public boolean checkPrimaryStatus() {
    return checkPrimaryStatus(TIMEOUT_MS);
  }

  /**
   * Synchronized so that scheduled checks and request-triggered rechecks don't interleave their
   * state updates; with no primary URL it returns false and records no event.
   */
  private synchronized boolean checkPrimaryStatus(int timeoutMs) {
    String primaryUrl = Setting.getPrimaryUrl();
    if (primaryUrl == null) {
      return false;
    }
    boolean up;
    try {
      WSResponse response = primaryRequest(primaryUrl, STATUS_PATH, Setting.getFailoverSettings().getToken())
          .setQueryParameter("failoverUrl", StringUtils.defaultString(myUrl)).setTimeout(timeoutMs).get().get(timeoutMs);
      up = response.getStatus() == Http.Status.OK;
      if (!up) {
        log.warn("Primary {} answered the status check with HTTP {}", primaryUrl, response.getStatus());
      }
    } catch (Exception e) {
      log.warn("Primary {} did not answer the status check: {}", primaryUrl, e.toString());
      up = false;
    }
    lastPrimaryCheck = System.currentTimeMillis();
    // up equal to primaryDown means the state flipped. Example: marked down and the primary
    // answers 200, so primaryDown becomes false and FAILOVER_PRIMARY_UP is recorded once; further
    // 200 answers record nothing.
    if (up == primaryDown) {
      primaryDown = !up;
      log.info("Primary {} is {}", primaryUrl, up ? "up" : "down");
      EventRepository.add(up ? EventType.FAILOVER_PRIMARY_UP : EventType.FAILOVER_PRIMARY_DOWN, null, new FailoverEventDto(primaryUrl));
    }
    return up;
  }

  public PrimaryConnectionTestResult doTestConnectionToPrimary(String url, String token) {
    try {
      int status = primaryRequest(url, TEST_PATH, token).get().get(TIMEOUT_MS).getStatus();
      if (status == Http.Status.OK) {
        return PrimaryConnectionTestResult.OK;
      }
      // 401 and 403 mean the primary was reached but refused the token; other statuses and
      // exceptions give FAILED.
      if (status == Http.Status.UNAUTHORIZED || status == Http.Status.FORBIDDEN) {
        return PrimaryConnectionTestResult.UNAUTHORIZED;
      }
      log.info("Connection test to {} answered HTTP {}", url, status);
    } catch (Exception e) {
      log.info("Connection test to {} failed: {}", url, e.toString());
    }
    return PrimaryConnectionTestResult.FAILED;
  }

  /**
   * A GET request to the given route of the primary with the failover token.
   */
  public static WSRequestHolder primaryRequest(String primaryUrl, String path, String token) {
    // Trailing slashes are stripped, so a primary URL ending in "/" and the same URL without it
    // give one address followed by the path; a null token is sent as an empty parameter.
    return WS.url(StringUtils.stripEnd(primaryUrl, "/") + path).setQueryParameter("token", StringUtils.defaultString(token)).setTimeout(TIMEOUT_MS);
  }

  public void recordHeartbeatFromFailover() {
    lastHeartbeat = System.currentTimeMillis();
  }

  public synchronized void registerFailoverServer(String failoverUrl) {
    // An empty argument falls back to the stored URL, so a call without a URL can still revive a
    // failover marked down.
    String url = StringUtils.isEmpty(failoverUrl) ? Setting.getFailoverUrl() : failoverUrl;
    if (StringUtils.isEmpty(url)) {
      return;
    }
    // The URL is saved and FAILOVER_UP recorded only for a new URL or after the failover was
    // marked down; repeated calls with the same URL record nothing.
    if (!url.equals(Setting.getFailoverUrl()) || failoverDown) {
      Setting.saveFailoverUrl(url);
      failoverDown = false;
      log.info("Failover server {} registered", url);
      EventRepository.add(EventType.FAILOVER_UP, null, new FailoverEventDto(url));
    }
  }

  /**
   * On a primary with a registered failover: records FAILOVER_DOWN once when its heartbeats stop.
   */
  public synchronized void checkFailoverHeartbeat() {
    String url = Setting.getFailoverUrl();
    // Example: a last heartbeat 200 s ago gives 200000 ms, at least 180000, so FAILOVER_DOWN is
    // recorded and failoverDown blocks any repeat until the failover registers again.
    if (StringUtils.isEmpty(url) || failoverDown || System.currentTimeMillis() - lastHeartbeat < HEARTBEAT_TIMEOUT_MS) {
      return;
    }
    failoverDown = true;
    log.warn("No heartbeat from failover server {} since {} s", url, (System.currentTimeMillis() - lastHeartbeat) / 1000);
    EventRepository.add(EventType.FAILOVER_DOWN, null, new FailoverEventDto(url));
  }
}
