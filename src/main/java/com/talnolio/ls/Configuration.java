/*
 * Exposes application-wide settings as static accessors drawn from three sources: persisted
 * Setting records, JVM system properties, and the Play application configuration. Most boolean
 * flags are cached lazily in static Boolean fields, where null means not yet loaded. The first
 * read fills the field, and later reads return the cached value. The update methods change only
 * the cache, while the migration setters write both the cache and the persisted setting. Data,
 * backup and database paths are recomputed from the Play configuration on every call.
 */
package com.talnolio.ls;

import com.talnolio.ls.util.MiscUtil;

import java.io.File;

import models.Setting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Configuration implements Constants {

  private static final Logger log = LoggerFactory.getLogger(Configuration.class);
  
  /**
   * Each cached flag stays null until its getter first loads it, and the update or set methods can
   * replace it afterwards.
   */
  private static Boolean forbidOfflineTokens; 
  private static Boolean allowUsageReporting;
  private static Boolean sendEmailWhenSeatsRunningOut;
  private static Boolean version211MigrationsStarted;
  private static Boolean version211MigrationsComplete;
  private static Boolean version3MigrationsComplete;
  
  /**
   * These three are filled from system properties on first read and have no setter, so a property
   * changed after that read is not seen.
   */
  private static Boolean logHttpRequests = null;
  private static Boolean logPerformance = null;
  private static Boolean disableChartsJobs = null; 
  
  
  public static boolean isOfflineTokensForbidden(){
    if (forbidOfflineTokens == null) {
      // If the Setting getter returns null, the field stays null and the next call queries Setting
      // again. The value is returned through MiscUtil.toPrimitive rather than by unboxing.
      forbidOfflineTokens = Setting.getMiscSettings().getForbidOfflineTokens();
    }
    return MiscUtil.toPrimitive(forbidOfflineTokens);
  }

  /**
   * Changes only the in-memory cache and does not write to Setting, unlike the migration setters
   * below.
   */
  public static void updateOfflineTokensDisallowed(boolean newValue) {
    forbidOfflineTokens = newValue;
  }
  
  public static boolean isUsageReportingAllowed() {
    if (allowUsageReporting == null) {
      allowUsageReporting = Setting.getMiscSettings().getAllowUsageReporting();
    }
    return MiscUtil.toPrimitive(allowUsageReporting);
  }

  public static void updateUsageReportingAllowed(boolean newValue) {
    allowUsageReporting = newValue;
  }
  
  public static boolean isSendEmailWhenSeatsRunningOutEnabled() {
    if (sendEmailWhenSeatsRunningOut == null) {
      sendEmailWhenSeatsRunningOut = Setting.getMiscSettings().getSendEmailWhenSeatsRunningOut();
    }
    return MiscUtil.toPrimitive(sendEmailWhenSeatsRunningOut);
  }

  public static void updateSendEmailWhenSeatsRunningOut(boolean newValue) {
    sendEmailWhenSeatsRunningOut = newValue;
  }
  
  
  public static boolean isLogHttpRequests() {
    if (logHttpRequests == null) {
      String argValue = System.getProperty(SYSTEM_PROPERTY_LOG_JREBEL_REQUEST_HEADERS);
      // Boolean.parseBoolean gives true only for the case-insensitive text "true", so an absent
      // property yields false and the cache never stays null.
      logHttpRequests = Boolean.parseBoolean(argValue);
    }
    return MiscUtil.toPrimitive(logHttpRequests);
  }
  
  
  public static boolean isVersion211MigrationsStarted() {
    if (version211MigrationsStarted == null) {
      version211MigrationsStarted = Setting.getVersion211MigrationsStarted();
    }
    return MiscUtil.toPrimitive(version211MigrationsStarted);
  }
  
  public static void setVersion211MigrationsStarted() {
    // The cache is set before persisting, so reads return true even if the Setting call that
    // follows throws.
    version211MigrationsStarted = true;
    Setting.setVersion211MigrationsStarted();
  }
  
  
  public static boolean isVersion211MigrationsComplete() {
    if (version211MigrationsComplete == null) {
      version211MigrationsComplete = Setting.getVersion211MigrationsComplete();
    }
    return MiscUtil.toPrimitive(version211MigrationsComplete);
  }
  
  public static void setVersion211MigrationsComplete() {
    version211MigrationsComplete = true;
    Setting.setVersion211MigrationsComplete();
  }
  
  
  public static boolean isVersion3MigrationsComplete() {
    if (version3MigrationsComplete == null) {
      version3MigrationsComplete = Setting.getVersion3MigrationsComplete();
    }
    return MiscUtil.toPrimitive(version3MigrationsComplete);
  }
  
  public static void setVersion3MigrationsComplete() {
    version3MigrationsComplete = true;
    Setting.setVersion3MigrationsComplete();
  }
  
  
  public static boolean isLogPerformance() {
    if (logPerformance == null) {
      logPerformance = Boolean.parseBoolean(System.getProperty(SYSTEM_PROPERTY_LOG_PERFORMANCE));
    }
    // The value is unboxed directly rather than through MiscUtil, since parseBoolean never
    // produces null.
    return logPerformance;
  }
  
  /**
   * Not cached: the system property is reread on every call, so a runtime change takes effect on
   * the next call.
   */
  public static boolean showFailover() {
    return Boolean.parseBoolean(System.getProperty(SYSTEM_PROPERTY_SHOW_FAILOVER));
  }
  
  public static boolean isDisableChartsJobs() {
    if (disableChartsJobs == null) {
      disableChartsJobs = Boolean.parseBoolean(System.getProperty(SYSTEM_PROPERTY_DISABLE_CHARTS_JOBS));
    }
    return disableChartsJobs;
  }
  
  public static File getDataDir() {
    String dataDirectoryPath = getDataDirPath();
    // getAbsoluteFile resolves a relative configured path against the JVM working directory.
    return new File(dataDirectoryPath).getAbsoluteFile();
  }

  public static String getDataDirPath() {
    return Play.application().configuration().getString("rebel.ls.dataDir");
  }
  
  public static File getBackupDir() {
    // Unlike getDataDir, the result is not made absolute. For example, a dataDir of "data" gives
    // "data/backup", using the platform separator.
    String backupDirPath = getDataDirPath() + File.separator + "backup";
    return new File(backupDirPath);
  }
  
  public static String getDatabaseFilePath() {
    // Appends the ".h2.db" suffix to the configured URL, so a value of "data/ls" gives
    // "data/ls.h2.db".
    return Play.application().configuration().getString("rebel.ls.internal.dbUrl") + ".h2.db";
  }
  
}
