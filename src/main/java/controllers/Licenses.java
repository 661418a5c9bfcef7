/*
 * Lists, uploads and deletes licenses, with each action guarded by its own permission. An upload
 * is parsed from the multipart license part and its signature checked. License.validateForUpload
 * and the evaluation rules then decide whether it is stored. Saving and deleting both record an
 * event, clear the FailoverDBExport cache and send an identify message through Global; uploads
 * also send a tracking event and add a default group.
 */
package controllers;

import com.talnolio.licensing.UserLicense;
import com.talnolio.licensing.validation.LicenseValidator;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.DefaultData;
import com.talnolio.ls.dto.reporting.LicenseUploadedEvent;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.service.FailoverDBExport;

import java.util.List;

import models.EventType;
import models.License;
import models.Permission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Http;
import play.mvc.Result;

import repositories.EventRepository;

import views.html.licenses.index;

public class Licenses extends BaseController {

  private static final Logger log = LoggerFactory.getLogger(Licenses.class);

  @Restrict(Permission.VIEW_LICENSES)
  public static Result index() {
    List<License> licenses = License.find.all();
    return ok(index.render(licenses));
  }

  @Restrict(Permission.UPLOAD_LICENSES)
  public static Result upload() {
    log.info("User attempting a license upload ..");
    Http.MultipartFormData.FilePart licenseFile = request().body().asMultipartFormData().getFile("license");
    if (licenseFile == null) {
      flash("error", "License file is required.");
      return redirect(routes.Licenses.index());
    }

    UserLicense lic;
    // Any failure while loading the file or checking its signature is reported as one invalid-file
    // message, with the exception logged.
    try {
      lic = UserLicense.loadInstance(licenseFile.getFile());
      LicenseValidator.create(lic).validateSignature();
    } catch (Exception e) {
      flash("error", "License file seems to be invalid.");
      log.info("License file seems to be invalid.");
      log.info("Invalid license exception was:", e);
      return redirect(routes.Licenses.index());
    }

    License license = new License(lic);
    log.info("User uploaded a license, further validation will now take place. License: {}.", license.toString());

    // A non-null error message stops the upload; its flash is followed by the common redirect
    // below.
    String error = license.validateForUpload();
    if (error != null) {
      flash("error", error);
    } else if (license.getEvaluation() && License.getTotalEnterpriseSeatsCount(license.getProduct()) > 0) {
      flash("error", "Mixed usage of enterprise and evaluation licenses is not supported.");
      return redirect(routes.Licenses.index());
    } else if (license.getEvaluation() && License.getTotalSeatsCount(license.getProduct()) > 0) {
      flash("error", "Multiple evaluation licenses are not supported.");
      return redirect(routes.Licenses.index());
    } else {
      license.save();
      flash("success", "License added.");

      EventRepository.add(EventType.LICENSE_UPLOAD, getCurrentUser(), license);
      log.info(String.format("%s was uploaded.", license.toString()));

      // The failover export cache is dropped after the license set changes, here and in delete.
      FailoverDBExport.clearCache();

      Global.sendIdentifyMessage();
      Global.sendTrackingMessage(new LicenseUploadedEvent(license));
      DefaultData.addDefaultGroup(license);
    }

    return redirect(routes.Licenses.index());
  }

  @Restrict(Permission.REMOVE_LICENSES)
  public static Result delete(Long id) {
    License license = License.find.byId(id);
    if (license == null) {
      flash("error", "License does not exist.");
    } else {
      EventRepository.add(EventType.LICENSE_REMOVAL, getCurrentUser(), license);
      log.info(String.format("%s was removed.", license.toString()));

      license.delete();
      flash("success", "License removed.");

      FailoverDBExport.clearCache();

      Global.sendIdentifyMessage();
    }
    return redirect(routes.Licenses.index());
  }

}
