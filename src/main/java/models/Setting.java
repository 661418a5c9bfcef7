/*
 * Stores server settings as name/value string rows, one row per name, reachable only through
 * static methods. Every typed getter goes through get, which reads the row by name. Every setter
 * goes through put, which creates the row, updates it, or deletes it for a null value. Booleans,
 * ports and subnet lists are converted to and from strings on the way. Grouped settings are copied
 * into the nested SmtpSettings, FailoverSettings and MiscSettingsDto holders, which keep no link
 * back to the rows.
 */
package models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.apache.commons.lang3.StringUtils;

import play.db.ebean.Model;

/**
 * Server settings, one row per name. The static methods are the settings API.
 */
@Entity
public class Setting extends KeyedEntity {

  /**
   * These strings are the stored row names; changing one means rows saved under the old name are
   * no longer read.
   */
  private static final String LS_GUID = "lsGuid";
  private static final String FAILOVER_URL = "failoverUrl";
  private static final String PRIMARY_URL = "failover.primaryUrl";
  private static final String PRIMARY_TOKEN = "failover.primaryToken";
  private static final String USE_ZT_MAIL_SERVICE = "mail.useZTMailService";
  private static final String MAIL_CONFIGURATION_SAVED = "mail.configurationSaved";
  private static final String SMTP_HOST = "smtp.host";
  private static final String SMTP_PORT = "smtp.port";
  private static final String SMTP_USER = "smtp.user";
  private static final String SMTP_PASSWORD = "smtp.password";
  private static final String SMTP_FROM = "smtp.from";
  private static final String SMTP_SSL = "smtp.ssl";
  private static final String SMTP_TLS = "smtp.tls";
  private static final String IP_RESTRICTION_SUBNETS = "ipRestrictionSubnets";
  private static final String FORBID_OFFLINE_TOKENS = "misc.forbidOfflineTokens";
  private static final String ALLOW_USAGE_REPORTING = "misc.allowUsageReporting";
  private static final String SEND_EMAIL_WHEN_SEATS_RUNNING_OUT = "misc.sendEmailWhenSeatsRunningOut";
  private static final String VERSION_211_MIGRATIONS_STARTED = "version211MigrationsStarted";
  private static final String VERSION_211_MIGRATIONS_COMPLETE = "version211MigrationsComplete";
  private static final String VERSION_3_MIGRATIONS_COMPLETE = "version3MigrationsComplete";

  /**
   * Unique, so a lookup by name finds at most one row, which get and put rely on.
   */
  @Column(unique = true, nullable = false)
  public String name;

  public String value;

  private static Model.Finder<Long, Setting> find = new Model.Finder<>(Long.class, Setting.class);

  /**
   * Returns null both when the row is missing and when its value column is null.
   */
  private static String get(String name) {
    Setting setting = find.where().eq("name", name).findUnique();
    return setting == null ? null : setting.getValue();
  }

  // A null value removes the setting
  private static void put(String name, String value) {
    // Looks up the existing row first so a changed value updates it in place instead of inserting
    // a second row with the same name.
    Setting setting = find.where().eq("name", name).findUnique();
    // Deleting makes a later get return null, the same as for a name never set.
    if (value == null) {
      if (setting != null) {
        setting.delete();
      }
      return;
    }
    if (setting == null) {
      setting = new Setting();
      setting.setName(name);
    }
    setting.setValue(value);
    setting.save();
  }

  // Field access in static code is not intercepted by Ebean, so it goes through these
  private String getValue() {
    return value;
  }

  private void setValue(String value) {
    this.value = value;
  }

  private void setName(String name) {
    this.name = name;
  }

  /**
   * Boolean.valueOf yields true only for "true" in any letter case. Any other stored text reads as
   * false, and a missing row reads as null.
   */
  private static Boolean getBoolean(String name) {
    String value = get(name);
    return value == null ? null : Boolean.valueOf(value);
  }

  private static void putBoolean(String name, Boolean value) {
    put(name, value == null ? null : value.toString());
  }

  // Generated and stored on first use
  public static synchronized String getLsGuid() {
    // The method is synchronized so two threads in this JVM cannot both see no GUID and store
    // different ones. The lock does not reach other processes using the same database.
    String guid = get(LS_GUID);
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      put(LS_GUID, guid);
    }
    return guid;
  }

  // On a primary: the URL of the failover server registered with it
  public static String getFailoverUrl() {
    return get(FAILOVER_URL);
  }

  public static void saveFailoverUrl(String url) {
    // trimToNull turns blank input into null, which deletes the setting. For example, " a " is
    // stored as "a" and "  " removes the row.
    put(FAILOVER_URL, StringUtils.trimToNull(url));
  }

  // On a failover server: the URL of its primary, null when none is set
  public static String getPrimaryUrl() {
    return get(PRIMARY_URL);
  }

  public static FailoverSettings getFailoverSettings() {
    FailoverSettings settings = new FailoverSettings();
    // Values are read as stored, so a URL or token saved blank comes back as null.
    settings.setUrl(get(PRIMARY_URL));
    settings.setToken(get(PRIMARY_TOKEN));
    return settings;
  }

  public static void saveFailoverSettings(FailoverSettings settings) {
    put(PRIMARY_URL, StringUtils.trimToNull(settings.getUrl()));
    put(PRIMARY_TOKEN, StringUtils.trimToNull(settings.getToken()));
  }

  public static boolean isMailServiceConfigured() {
    // A missing row or any text other than "true" counts as not configured.
    return Boolean.TRUE.equals(getBoolean(MAIL_CONFIGURATION_SAVED));
  }

  public static void setMailServerConfigurationSaved() {
    putBoolean(MAIL_CONFIGURATION_SAVED, true);
  }

  public static boolean isUseZTMailService() {
    return Boolean.TRUE.equals(getBoolean(USE_ZT_MAIL_SERVICE));
  }

  public static void setUseZTMailService(boolean useZT) {
    putBoolean(USE_ZT_MAIL_SERVICE, useZT);
  }

  // A fresh copy on every call
  public static SmtpSettings getSmtpSettings() {
    SmtpSettings settings = new SmtpSettings();
    settings.setHost(get(SMTP_HOST));
    String port = get(SMTP_PORT);
    // A missing port becomes null. A stored text that is not a number makes Integer.valueOf throw,
    // but this class only ever writes Integer.toString output here.
    settings.setPort(port == null ? null : Integer.valueOf(port));
    settings.setUser(get(SMTP_USER));
    settings.setPassword(get(SMTP_PASSWORD));
    settings.setFrom(get(SMTP_FROM));
    // Unlike the misc flags, ssl and tls stay null when unset instead of becoming false.
    settings.setSsl(getBoolean(SMTP_SSL));
    settings.setTls(getBoolean(SMTP_TLS));
    return settings;
  }

  // An empty password keeps the stored one, as the form never shows it
  public static void saveSmtpSettings(SmtpSettings settings) {
    // Null fields delete their rows, so saving a holder whose host is null clears the stored host.
    put(SMTP_HOST, settings.getHost());
    put(SMTP_PORT, settings.getPort() == null ? null : settings.getPort().toString());
    put(SMTP_USER, settings.getUser());
    // isNotEmpty is also false for null, so a null password keeps the stored one as well.
    if (StringUtils.isNotEmpty(settings.getPassword())) {
      put(SMTP_PASSWORD, settings.getPassword());
    }
    put(SMTP_FROM, settings.getFrom());
    putBoolean(SMTP_SSL, settings.getSsl());
    putBoolean(SMTP_TLS, settings.getTls());
  }

  public static void resetSmtpSettings() {
    // An empty holder deletes every SMTP row except the password, which the empty-password rule
    // keeps.
    saveSmtpSettings(new SmtpSettings());
    // That is why the password row is removed separately here.
    put(SMTP_PASSWORD, null);
  }

  // A new, modifiable list; empty when there is no restriction
  public static List<String> getIpRestrictionSubnets() {
    String value = get(IP_RESTRICTION_SUBNETS);
    // Treats a missing row and stored empty text alike.
    if (StringUtils.isEmpty(value)) {
      return new ArrayList<>();
    }
    return new ArrayList<>(Arrays.asList(value.split(",")));
  }

  public static void saveIpRestrictionSubnets(List<String> subnets) {
    // An empty list joins to empty text, which is stored; a null list joins to null, which deletes
    // the row. Both read back as an empty list.
    put(IP_RESTRICTION_SUBNETS, StringUtils.join(subnets, ","));
  }

  public static MiscSettingsDto getMiscSettings() {
    MiscSettingsDto dto = new MiscSettingsDto();
    // Missing rows read as false here, so this holder never carries null.
    dto.setForbidOfflineTokens(Boolean.TRUE.equals(getBoolean(FORBID_OFFLINE_TOKENS)));
    dto.setAllowUsageReporting(Boolean.TRUE.equals(getBoolean(ALLOW_USAGE_REPORTING)));
    dto.setSendEmailWhenSeatsRunningOut(Boolean.TRUE.equals(getBoolean(SEND_EMAIL_WHEN_SEATS_RUNNING_OUT)));
    return dto;
  }

  public static void saveMiscSettings(MiscSettingsDto dto) {
    // The DTO getters return primitives that are autoboxed, so these rows are always written and
    // never deleted.
    putBoolean(FORBID_OFFLINE_TOKENS, dto.getForbidOfflineTokens());
    putBoolean(ALLOW_USAGE_REPORTING, dto.getAllowUsageReporting());
    putBoolean(SEND_EMAIL_WHEN_SEATS_RUNNING_OUT, dto.getSendEmailWhenSeatsRunningOut());
  }

  /**
   * Returns null, not false, until the matching setter has run, so callers have to treat null as
   * not done.
   */
  public static Boolean getVersion211MigrationsStarted() {
    return getBoolean(VERSION_211_MIGRATIONS_STARTED);
  }

  public static void setVersion211MigrationsStarted() {
    putBoolean(VERSION_211_MIGRATIONS_STARTED, true);
  }

  public static Boolean getVersion211MigrationsComplete() {
    return getBoolean(VERSION_211_MIGRATIONS_COMPLETE);
  }

  public static void setVersion211MigrationsComplete() {
    putBoolean(VERSION_211_MIGRATIONS_COMPLETE, true);
  }

  public static Boolean getVersion3MigrationsComplete() {
    return getBoolean(VERSION_3_MIGRATIONS_COMPLETE);
  }

  public static void setVersion3MigrationsComplete() {
    putBoolean(VERSION_3_MIGRATIONS_COMPLETE, true);
  }

  /**
   * Plain holder with no link to the rows; changes take effect only when passed to
   * saveSmtpSettings.
   */
  public static class SmtpSettings {
    public String host;
    public Integer port;
    public String user;
    public String password;
    public String from;
    public Boolean ssl;
    public Boolean tls;

    public String getHost() {
      return host;
    }

    public void setHost(String host) {
      this.host = host;
    }

    public Integer getPort() {
      return port;
    }

    public void setPort(Integer port) {
      this.port = port;
    }

    public String getUser() {
      return user;
    }

    public void setUser(String user) {
      this.user = user;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getFrom() {
      return from;
    }

    public void setFrom(String from) {
      this.from = from;
    }

    public Boolean getSsl() {
      return ssl;
    }

    public void setSsl(Boolean ssl) {
      this.ssl = ssl;
    }

    public Boolean getTls() {
      return tls;
    }

    public void setTls(Boolean tls) {
      this.tls = tls;
    }

    @Override
    public String toString() {
      // Prints every field but the password.
      return "SmtpSettings{host=" + host + ", port=" + port + ", user=" + user + ", from=" + from + ", ssl=" + ssl + ", tls=" + tls + "}";
    }
  }

  public static class FailoverSettings {
    public String url;
    public String token;

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public String getToken() {
      return token;
    }

    public void setToken(String token) {
      this.token = token;
    }

    @Override
    public String toString() {
      // Prints the url only, leaving the token out.
      return "FailoverSettings{url=" + url + "}";
    }
  }

  /**
   * The fields are primitives, so an unset flag is false rather than null.
   */
  public static class MiscSettingsDto {
    public boolean forbidOfflineTokens;
    public boolean allowUsageReporting;
    public boolean sendEmailWhenSeatsRunningOut;

    public boolean getForbidOfflineTokens() {
      return forbidOfflineTokens;
    }

    public void setForbidOfflineTokens(boolean forbidOfflineTokens) {
      this.forbidOfflineTokens = forbidOfflineTokens;
    }

    public boolean getAllowUsageReporting() {
      return allowUsageReporting;
    }

    public void setAllowUsageReporting(boolean allowUsageReporting) {
      this.allowUsageReporting = allowUsageReporting;
    }

    public boolean getSendEmailWhenSeatsRunningOut() {
      return sendEmailWhenSeatsRunningOut;
    }

    public void setSendEmailWhenSeatsRunningOut(boolean sendEmailWhenSeatsRunningOut) {
      this.sendEmailWhenSeatsRunningOut = sendEmailWhenSeatsRunningOut;
    }
  }
}
