/*
 * Collects shared constants: the names of system properties that tune the server, numeric limits,
 * and titles for menu sections. Three lists group those titles into the analytics,
 * users-and-groups and configuration menus, each keeping the order in which its constants are
 * passed. Configuration implements this interface so it can use the property names unqualified, as
 * in its System.getProperty calls.
 */
package com.talnolio.ls;

import com.google.common.collect.Lists;

import java.util.List;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public interface Constants {
  
  public static final String SYSTEM_PROPERTY_HTTP_ADDRESS = "http.address";
  public static final String SYSTEM_PROPERTY_HTTP_PORT = "http.port";
  public static final String SYSTEM_PROPERTY_APPLICATION_CONTEXT = "application.context";
  public static final String SYSTEM_PROPERTY_HEADLESS = "ls.headless";
  public static final String SYSTEM_PROPERTY_IGNORE_DUPLICATE_INSTANCE = "rebel.ls.ignoreDuplicate";
  public static final String SYSTEM_PROPERTY_LOG_JREBEL_REQUEST_HEADERS = "rebel.ls.logHttpHeaders";
  public static final String SYSTEM_PROPERTY_SHOW_FAILOVER = "rebel.ls.failoverShow";
  /**
   * The property string must be passed exactly as spelled here for Configuration.isLogPerformance
   * to read it.
   */
  public static final String SYSTEM_PROPERTY_LOG_PERFORMANCE = "rebel.ls.logPerformace";
  public static final String SYSTEM_PROPERTY_DISABLE_CHARTS_JOBS = "rebel.ls.disableChartsJobs";
  public static final String SYSTEM_PROPERTY_LOG_FILE = "rebel.ls.logfile";
  public static final String SYSTEM_PROPERTY_FORBID_WEB_SHUTDOWN = "rebel.ls.forbidWebShutdown";
  public static final String SYSTEM_PROPERTY_DB_URL_FULL = "db.default.url";
  /**
   * These key strings match the literals that Configuration.getDataDirPath and getDatabaseFilePath
   * read from the Play configuration.
   */
  public static final String SYSTEM_PROPERTY_DATA_DIR = "rebel.ls.dataDir";
  public static final String SYSTEM_PROPERTY_CLEAN_INACTIVE_USERS = "rebel.ls.cleanInactiveUsers";
  public static final String SYSTEM_PROPERTY_DB_URL = "rebel.ls.internal.dbUrl";
  
  public static final int SECURITY_PORT = 15359;
  public static final int REBEL_CLIENT_CONFIRMATION_LIMIT = 10;
  /**
   * The value is 60 min × 60 s × 1000 ms = 3,600,000. It fits in an int, but int arithmetic that
   * multiplies it by 597 or more overflows, since 2,147,483,647 / 3,600,000 is about 596.5.
   */
  public static final int MINIMAL_SEAT_RESERVATION_TIME = 3600000;  // msec  -  one hour
  public static final int MAX_CLIENTS_PER_USER = 3;
  public static final int MAX_CLIENTS_CHECK_PERIOD = 30;
  public static final float MAX_USER_REMOVE_LIMIT = 1.0f;
    
  /**
   * The Dashboard, Licenses and Help & Support titles appear in none of the menu lists below.
   */
  public static final String SECTION_DASHBOARD = "Dashboard";
  public static final String SECTION_LICENSES = "Licenses";
  public static final String SECTION_HELP_AND_SUPPORT = "Help & Support";
  
  public static final String SECTION_ANALYTICS_SEATS_IN_USE = "Seats in Use";
  public static final String SECTION_ANALYTICS_TIME_SAVED = "Time Saved";
  public static final String SECTION_ANALYTICS_COMPOSITE_VIEW = "Composite View";
  public static final String SECTION_ANALYTICS_ROI = "ROI";
  public static final String SECTION_ANALYTICS_EVENTS_HISTORY = "Events History";
  
  public static final String SECTION_CONFIGURATION_USERS = "Users";
  public static final String SECTION_CONFIGURATION_PERMISSIONS = "Permissions";
  public static final String SECTION_CONFIGURATION_LDAP = "LDAP";
  public static final String SECTION_CONFIGURATION_MAIL_SERVICE = "Mail Service";
  public static final String SECTION_CONFIGURATION_FAILOVER = "Failover";
  public static final String SECTION_CONFIGURATION_IP_RESTRICTIONS = "IP Restrictions";
  public static final String SECTION_CONFIGURATION_MISC_SETTINGS = "Miscellaneous Settings";
  public static final String SECTION_CONFIGURATION_USER_PROFILE = "User Profile";
  public static final String SECTION_CONFIGURATION_DATABASE_BACKUP = "Database Backup";
  
  /**
   * These titles are lower-case, unlike the other section titles, so any comparison against them
   * must use the same case.
   */
  public static final String SECTION_UAG_GROUPS = "groups";
  public static final String SECTION_UAG_USERS = "users";
  public static final String SECTION_UAG_REBEL_CLIENT = "rebel client";
  
  /**
   * Lists.newArrayList returns a mutable ArrayList, so final fixes only the reference; callers can
   * still add, remove or reorder entries in these shared lists.
   */
  public static final List<String> ANALYTICS_MENU_SECTION_NAMES = Lists.newArrayList(  
      SECTION_ANALYTICS_SEATS_IN_USE,
      SECTION_ANALYTICS_TIME_SAVED,
      SECTION_ANALYTICS_COMPOSITE_VIEW,
      SECTION_ANALYTICS_ROI,
      SECTION_ANALYTICS_EVENTS_HISTORY);
  
  public static final List<String> USERS_AND_GROUPS_MENU_SECTION_NAMES = Lists.newArrayList(  
      SECTION_UAG_GROUPS,
      SECTION_UAG_USERS);

  /**
   * Nine configuration titles, listed from Users first to Database Backup last in the order given
   * here.
   */
  public static final List<String> CONFIGURATION_MENU_SECTION_NAMES = Lists.newArrayList(  
      SECTION_CONFIGURATION_USERS,
      SECTION_CONFIGURATION_PERMISSIONS,
      SECTION_CONFIGURATION_LDAP,
      SECTION_CONFIGURATION_MAIL_SERVICE,
      SECTION_CONFIGURATION_FAILOVER,
      SECTION_CONFIGURATION_IP_RESTRICTIONS,
      SECTION_CONFIGURATION_MISC_SETTINGS,
      SECTION_CONFIGURATION_USER_PROFILE,
      SECTION_CONFIGURATION_DATABASE_BACKUP);
  
}
