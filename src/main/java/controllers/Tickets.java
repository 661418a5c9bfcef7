/*
 * Builds and sends support tickets with the application's log files attached, and serves single
 * log files as plain text. The log directory is resolved once, when the class loads, from a system
 * property naming a log file, or else as the relative "logs" directory. index pre-fills the ticket
 * form with the user's email and with every file in that directory whose name contains ".log".
 * submit zips the logs through Ticket, then either returns the zip as a download or posts it with
 * Ticket.send and reports the outcome.
 */
package controllers;

import be.objectify.deadbolt.java.actions.SubjectPresent;

import com.talnolio.ls.Constants;
import com.talnolio.ls.commons.FileFormatter;
import com.talnolio.ls.util.ValidatorUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.Ticket;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.format.Formatters;
import play.data.validation.Constraints;
import play.libs.ws.WSResponse;
import play.mvc.Http;
import play.mvc.Result;

import views.html.tickets.index;

/**
 * Support ticket controller.
 */
@SubjectPresent
public class Tickets extends BaseController {

  private static final Logger log = LoggerFactory.getLogger(Tickets.class);
  /**
   * Set once at class load from getLogFolder, so a later change to the system property has no
   * effect on this controller.
   */
  private static final String logFolder = getLogFolder();

  /**
   * Attach the logs.
   *
   * @return Tickets view
   */
  public static Result index() {

    // The File formatter is registered before the form is filled, and submit registers it again
    // before binding, so that File values in the form can be converted.
    Formatters.register(File.class, new FileFormatter());


    final Ticket ticketEntity = new Ticket();
    // Fill user's email by default.
    ticketEntity.setEmail(getCurrentUser().getEmail());

    final Form<Ticket> form = Form.form(Ticket.class).fill(ticketEntity);

    // Attachments will be filled with default log files.
    final List<File> attachments = getFilesToAttach();

    for (int i = 0; i < attachments.size(); i++) {
      // Each log file name is written under an indexed key: with a.log and b.log, the form data
      // gets files[0]=a.log and files[1]=b.log.
      String key = "files[" + i + "]";
      form.data().put(key, attachments.get(i).getName());
    }

    return ok(index.render(form, attachments));
  }

  /**
   * Sends a ticket to the support.
   *
   * @return Tickets view
   */
  public static Result submit() {

    Formatters.register(File.class, new FileFormatter());

    final Form<Ticket> form = Form.form(Ticket.class).bindFromRequest();

    // A request carrying a "download" field skips the email check, since the zip goes back to the
    // browser instead of being sent.
    boolean isDownloadRequest = request().body().asFormUrlEncoded().containsKey("download");
    if (!isDownloadRequest) {
      String email = form.field("email").value();
      if (!Constraints.required().isValid(email) || !Constraints.email().isValid(email)) {
        ValidatorUtil.error(form, "email", "Valid e-mail required.");
      }
    }

    if (form.hasErrors()) {
      return badRequest(index.render(form, getFilesToAttach()));
    }

    final Ticket ticket = form.get();

    File zip = null;
    WSResponse response = null;
    try {
      zip = ticket.getZip(logFolder);

      if (isDownloadRequest) {
        response().setHeader("Content-Disposition", "attachment; filename=jrebel-ls-logs.zip");
        return ok(zip);
      }

      // Send.
      response = Ticket.send(zip);
    } catch (IOException e) {
      log.error("Couldn't create archive for ticket.", e);
      flash("error", "Couldn't create archive for ticket.");
      return badRequest(index.render(form, getFilesToAttach()));
    } finally {
      // Remove temporary created zip file.
      FileUtils.deleteQuietly(zip);
    }

    // A null response means Ticket.send returned nothing, which is reported as a connection
    // problem; any status other than 200 gets a different message.
    if (response == null) {
      flash("error", "Unable to connect to ZeroTurnaround. Please check your internet connection.");
      return badRequest(index.render(form, getFilesToAttach()));
    } else if (response.getStatus() != Http.Status.OK) {
      flash("error", "ZeroTurnaround support was unable to handle the request. Please try again.");
      return badRequest(index.render(form, getFilesToAttach()));
    }

    log.info("Support ticket sent to ZeroTurnaround.");
    log.debug("Ticket contents: " + ticket.toString());

    flash("success", "Ticket sent to ZeroTurnaround.");
    return redirect(routes.Tickets.index());
  }

  /**
   * Serves file from logs.
   *
   * @param name of the file to be served.
   * @return Found file.
   */
  public static Result serveFile(String name) {
    // Only the last name segment is kept, so "../conf/app.log" resolves to "app.log" inside the
    // log folder.
    File file = new File(logFolder, new File(name).getName());
    if (!file.exists()) {
      return notFound(String.format("File %s not found.", name));
    }

    return ok(file).as("text/plain");
  }

  private static List<File> getFilesToAttach() {
    File logsDirectory = new File(logFolder);
    File[] logFiles = logsDirectory.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // contains rather than endsWith also matches rotated names such as "app.log.1".
        return name.contains(".log");
      }
    });
    return logFiles != null ? Arrays.asList(logFiles) : new ArrayList<File>();
  }

  private static String getLogFolder() {
    String customLogFilePath = System.getProperty(Constants.SYSTEM_PROPERTY_LOG_FILE, null);
    if (customLogFilePath != null) {
      log.debug("Custom log file path:" + customLogFilePath);
      File customLogFile = new File(customLogFilePath);
      // Falls back to "logs" when the property is unset, the named file does not exist or it has
      // no parent; for "/var/app/server.log", the folder is "/var/app".
      if (customLogFile.exists() && customLogFile.getAbsoluteFile() != null && customLogFile.getAbsoluteFile().getParentFile() != null) {
        String logFileDirectoryPath = customLogFile.getAbsoluteFile().getParentFile().getAbsolutePath();
        log.debug("Custom log file directory path:" + logFileDirectoryPath);
        return logFileDirectoryPath;
      }
    }
    return "logs";
  }

}
