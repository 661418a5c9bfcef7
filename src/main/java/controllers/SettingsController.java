/*
 * Handles the administration screens for outgoing mail, failover to a primary server, IP access
 * restrictions, miscellaneous options and database backups. Most save actions bind a Play form,
 * re-render the page with a 400 response on validation errors, and otherwise write through the
 * static Setting accessors before redirecting to the matching index page. Connection tests answer
 * with short HTML snippets, or with JSON errors when binding fails, rather than full pages.
 * Failover and IP restriction actions carry their own Restrict permission in addition to the
 * class-level one.
 */
package controllers;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.DatabaseBackupResultDto;
import com.talnolio.ls.dto.FailoverEventDto;
import com.talnolio.ls.dto.reporting.DisabledReportingEvent;
import com.talnolio.ls.enums.PrimaryConnectionTestResult;
import com.talnolio.ls.jobs.EventMessengerJob;
import com.talnolio.ls.jobs.FailoverImportPrimaryDataJob;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.service.DatabaseBackupService;
import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.IpUtil;
import com.talnolio.ls.util.NetworkUtil;
import com.talnolio.ls.util.ValidatorUtil;
import com.talnolio.ls.util.email.SMTPMailServiceImpl;
import com.talnolio.ls.util.email.ZTMailServiceImpl;
import com.talnolio.ls.validation.IPAddressRangeValidator;

import java.util.ArrayList;
import java.util.List;

import models.EventType;
import models.Permission;
import models.Setting;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.DynamicForm;
import play.data.Form;
import play.mvc.Http;
import play.mvc.Result;

import repositories.EventRepository;

import views.html.settings.databaseBackup;
import views.html.settings.failoverIndex;
import views.html.settings.firstScreen;
import views.html.settings.ipRestrictionsEdit;
import views.html.settings.ipRestrictionsIndex;
import views.html.settings.miscSettingsIndex;
import views.html.settings.smtpIndex;

/**
 * Controller for Settings.
 */
@Restrict(Permission.MANAGE_CONFIGURATION)
public class SettingsController extends BaseController {

  private static final Logger log = LoggerFactory.getLogger(SettingsController.class);

  public static Result smtpIndex() {
    Setting.SmtpSettings smtpSettings = Setting.getSmtpSettings();
    // The stored password is blanked before the form is filled so it is not written into the page;
    // smtpTestConnection falls back to the stored password when the field comes back empty.
    smtpSettings.setPassword("");
    Form<Setting.SmtpSettings> form = Form.form(Setting.SmtpSettings.class).fill(smtpSettings);

    return ok(smtpIndex.render(form));
  }

  public static Result smtpSave() {
    Form<Setting.SmtpSettings> form = Form.form(Setting.SmtpSettings.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(smtpIndex.render(form));
    }
    // The mail choice is switched to SMTP and marked saved only for valid settings.
    Setting.setUseZTMailService(false);
    Setting.setMailServerConfigurationSaved();
    Setting.SmtpSettings smtpSettings = form.get();
    Setting.saveSmtpSettings(smtpSettings);
    flash("success", "SMTP settings saved successfully.");
    return redirect(routes.SettingsController.smtpIndex());
  }

  public static Result smtpReset() {
    log.info("Deleting SMTP configuration");
    Setting.resetSmtpSettings();
    flash("success", "SMTP settings were reset.");
    return redirect(routes.SettingsController.smtpIndex());
  }

  public static Result smtpTestConnection() {
    Form<Setting.SmtpSettings> formData = Form.form(Setting.SmtpSettings.class).bindFromRequest();
    if (formData.hasErrors()) {
      return badRequest(formData.errorsAsJson());
    }
    Setting.SmtpSettings smtpSettings = formData.get();
    // An empty password field means the user did not retype the hidden stored password, so the
    // saved one is used for the test.
    if (StringUtils.isEmpty(smtpSettings.getPassword())) {
      Setting.SmtpSettings originalSettings = Setting.getSmtpSettings();
      smtpSettings.setPassword(originalSettings.getPassword());
    }
    log.info("Testing SMTP connection for settings " + smtpSettings);

    String result = SMTPMailServiceImpl.performConnectionTest(smtpSettings);
    // Only the exact string "SUCCESS" counts as success; any other returned text is shown as a
    // failure.
    if ("SUCCESS".equals(result)) {
      return ok("<span class='green bold'>Connection succeeded." + "</span>");
    } else {
      return ok("<span class='red bold'>Connection failed." + "</span>");
    }
  }

  public static Result ztTestConnection() {
    log.info("Testing ZT connection");

    String result = (new ZTMailServiceImpl()).performConnectionTest();
    if ("SUCCESS".equals(result)) {
      return ok("<span class='green bold'>Connection succeeded." + "</span>");
    } else {
      return ok("<span class='red bold'>Connection failed." + "</span>");
    }
  }

  /**
   * Chooses the ZT mail service and marks mail configuration as saved, which is the reverse of the
   * choice smtpSave makes with the same two calls.
   */
  public static Result ztServiceSelected() {
    Setting.setUseZTMailService(true);
    Setting.setMailServerConfigurationSaved();
    flash("success", "ZT Mail Service selected successfully.");
    return redirect(routes.SettingsController.smtpIndex());
  }

  @Restrict(Permission.MANAGE_FAILOVER)
  public static Result failoverIndex() {
    return ok(firstScreen.render());
  }

  @Restrict(Permission.MANAGE_FAILOVER)
  public static Result failoverEdit() {
    Form<Setting.FailoverSettings> form = Form.form(Setting.FailoverSettings.class);
    Setting.FailoverSettings failover = Setting.getFailoverSettings();
    form = form.fill(failover);
    return ok(failoverIndex.render(form));
  }

  @Restrict(Permission.MANAGE_FAILOVER)
  public static Result failoverSave() {
    Form<Setting.FailoverSettings> form = Form.form(Setting.FailoverSettings.class).bindFromRequest();
    if (!form.field("url").value().matches("^https?://.*")) {
      ValidatorUtil.error(form, "url", "URL should start with http:// or https://");
    }
    if (form.hasErrors()) {
      return badRequest(failoverIndex.render(form));
    }

    Setting.FailoverSettings failoverSettings = form.get();
    // The settings are stored before the manager callback, the background import job and the event
    // are triggered, and the event's URL is read back from Setting after the save.
    Setting.saveFailoverSettings(failoverSettings);
    log.debug("Saved failover settings : " + failoverSettings);
    flash("success", "Failover settings saved successfully.");
    FailoverManager.getInstance().afterFailoverConfigured();
    FailoverImportPrimaryDataJob.runAsynchronously();

    FailoverEventDto failoverEventDto = new FailoverEventDto(Setting.getPrimaryUrl());
    EventRepository.add(EventType.FAILOVER_PRIMARY_ACTIVATION, getCurrentUser(), failoverEventDto);
    return redirect(routes.SettingsController.failoverIndex());
  }

  @Restrict(Permission.MANAGE_FAILOVER)
  public static Result failoverConfigDelete() {
    // Overwrites the whole stored failover configuration with a newly constructed FailoverSettings
    // object.
    Setting.saveFailoverSettings(new Setting.FailoverSettings());
    return redirect(routes.SettingsController.failoverIndex());
  }

  @Restrict(Permission.MANAGE_FAILOVER)
  public static Result deleteMyFailover() {
    // Passes null for the failover URL only, unlike failoverConfigDelete, which replaces the
    // entire settings object.
    Setting.saveFailoverUrl(null);
    return redirect(routes.SettingsController.failoverIndex());
  }

  @Restrict(Permission.MANAGE_FAILOVER)
  public static Result failoverTestConnection() {
    Form<Setting.FailoverSettings> formData = Form.form(Setting.FailoverSettings.class).bindFromRequest();
    if (formData.hasErrors()) {
      return badRequest(formData.errorsAsJson());
    }

    Setting.FailoverSettings failoverSettings = formData.get();
    FailoverManager manager = FailoverManager.getInstance();
    PrimaryConnectionTestResult result = manager.doTestConnectionToPrimary(failoverSettings.getUrl(), failoverSettings.getToken());
    // Each of the three known results maps to its own message, and any other value throws
    // IllegalStateException.
    if (result == PrimaryConnectionTestResult.OK) {
      return ok("<span class='green bold'>Connection succeeded." + "</span>");
    } else if (result == PrimaryConnectionTestResult.FAILED) {
      return ok("<span class='red bold'>Connection failed." + "</span>");
    } else if (result == PrimaryConnectionTestResult.UNAUTHORIZED) {
      return ok("<span class='red bold'>Connection not authorized! Please check your token and privileges." + "</span>");
    } else {
      throw new IllegalStateException("unimplemented result..?");
    }

  }

  @Restrict(Permission.MANAGE_IP_RESTRICTIONS)
  public static Result ipRestrictionsIndex() {
    return ok(ipRestrictionsIndex.render(Setting.getIpRestrictionSubnets()));
  }

  @Restrict(Permission.MANAGE_IP_RESTRICTIONS)
  public static Result ipRestrictionsAdd() {
    // Two nulls render an empty edit form; when it is posted, oldSubnetMask comes back empty, so
    // ipRestrictionsUpdate treats it as an addition.
    return ok(ipRestrictionsEdit.render(null, null));
  }

  @Restrict(Permission.MANAGE_IP_RESTRICTIONS)
  public static Result ipRestrictionsEdit(String oldIpRange, String newIpRange) {
    return ok(ipRestrictionsEdit.render(oldIpRange, newIpRange));
  }

  @Restrict(Permission.MANAGE_IP_RESTRICTIONS)
  public static Result ipRestrictionsDelete(String subnet) {
    List<String> ipRestrictionSubnets = Setting.getIpRestrictionSubnets();
    // The list is changed in place and then goes through saveIpRestrictions, so removing a range
    // can still be refused there if the remaining ranges leave out the current client. A subnet
    // that is not in the list leaves the list unchanged.
    ipRestrictionSubnets.remove(subnet);
    return saveIpRestrictions(ipRestrictionSubnets);
  }

  @Restrict(Permission.MANAGE_IP_RESTRICTIONS)
  public static Result ipRestrictionsUpdate() {
    DynamicForm form = Form.form().bindFromRequest();
    String ipAddressRangeString = form.get("subnetMask");
    String oldIpAddressRangeString = form.get("oldSubnetMask");

    IPAddressRangeValidator validator = new IPAddressRangeValidator();
    // On an invalid range, both values are passed back through the edit route so the user's input
    // is shown again for correction.
    if (!validator.isValid(ipAddressRangeString)) {
      flash("error", "Incorrect IP range format; required: \"0-255.0-255.0-255.0-255/1-32\" ");
      return redirect(routes.SettingsController.ipRestrictionsEdit(ipAddressRangeString, oldIpAddressRangeString));
    }

    // User has managed to pass the filters, save the settings!
    List<String> subnets = Setting.getIpRestrictionSubnets();

    // An empty old value means an addition; otherwise the old range is found by exact string match
    // and replaced at the same position, which keeps the list order.
    if (StringUtils.isEmpty(oldIpAddressRangeString)) {
      // add new subnet
      subnets.add(ipAddressRangeString);
    } else {
      // replace existing
      int index = subnets.indexOf(oldIpAddressRangeString);
      subnets.set(index, ipAddressRangeString);
    }

    return saveIpRestrictions(subnets);
  }

  /**
   * Saves the list only when the client is localhost, or when the list is empty, or when
   * IpUtil.isIpInRanges accepts the client's address for it; otherwise nothing is stored. In every
   * case the page is rendered from the stored subnets, so a refused change shows the previous
   * list.
   */
  private static Result saveIpRestrictions(List<String> ipRanges) {
    if (ipRanges == null) {
      // A null list is treated as empty, which passes the check below and stores an empty list of
      // restrictions.
      ipRanges = new ArrayList<String>();
    }
    // restriction for localhost first...
    String ipAddress = IpUtil.clientIpFromXff(Http.Context.current().request().remoteAddress());
    if (NetworkUtil.isLocalhost(ipAddress)) {
      // allow
      Setting.saveIpRestrictionSubnets(ipRanges);
      flash("success", "IP ranges updated");
    } else if (ipRanges.isEmpty() || IpUtil.isIpInRanges(ipAddress, ipRanges)) {
      // allow
      Setting.saveIpRestrictionSubnets(ipRanges);
      flash("success", "IP ranges updated");
    } else {
      flash("error", "Your own IP address does not match any of the allowed IP ranges - cannot save!");
    }
    return ok(ipRestrictionsIndex.render(Setting.getIpRestrictionSubnets()));
  }

  @Restrict(Permission.MANAGE_CONFIGURATION)
  public static Result miscSettingsIndex() {
    Setting.MiscSettingsDto misc = Setting.getMiscSettings();
    Form<Setting.MiscSettingsDto> form = Form.form(Setting.MiscSettingsDto.class).fill(misc);
    return ok(miscSettingsIndex.render(form));
  }

  @Restrict(Permission.MANAGE_CONFIGURATION)
  public static Result miscSettingsSave() {
    log.debug("Saving changes to miscSettings .. ");
    Form<Setting.MiscSettingsDto> form = Form.form(Setting.MiscSettingsDto.class).bindFromRequest();
    Setting.MiscSettingsDto dto = form.get();

    // The disabled-reporting event is sent only when reporting is currently allowed and the
    // submitted form turns it off. It runs synchronously via run(), and the check reads the
    // setting from before this save because updateUsageReportingAllowed is called later.
    if (Configuration.isUsageReportingAllowed()) {
        if (!dto.getAllowUsageReporting()) {
            new EventMessengerJob(new DisabledReportingEvent(request().username())).run();
        }
    }

    Setting.saveMiscSettings(dto);
    Configuration.updateOfflineTokensDisallowed(dto.getForbidOfflineTokens());
    Configuration.updateUsageReportingAllowed(dto.getAllowUsageReporting());
    Configuration.updateSendEmailWhenSeatsRunningOut(dto.getSendEmailWhenSeatsRunningOut());
    flash("success", "Settings saved");
    return redirect(routes.SettingsController.miscSettingsIndex());
  }

  @Restrict(Permission.MANAGE_CONFIGURATION)
  public static Result databaseBackup() {
    // A null result renders the page with no backup output; doDatabaseBackup renders the same view
    // with its result.
    return ok(databaseBackup.render(null));
  }

  @Restrict(Permission.MANAGE_CONFIGURATION)
  public static Result doDatabaseBackup() {
    DatabaseBackupService databaseBackupService = new DatabaseBackupService();
    // The backup runs synchronously within the request, and the page is rendered with the result
    // object it returns.
    DatabaseBackupResultDto result = databaseBackupService.backupDatabase();
    return ok(databaseBackup.render(result));
  }

}
