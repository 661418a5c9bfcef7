/*
 * Drives first-time setup: register the installation with a license code fetched from a remote
 * registration service (online) or pasted by hand (offline), then create the first administrator.
 * Both paths feed the decoded code into activate, which checks its signature and persists the
 * licensee details through ActivationStore. The two guard actions read that shared store on each
 * request to enforce the order activation, then admin creation, then dashboard. Validation errors
 * are attached to the bound form and re-rendered with a 400 response.
 */
package controllers;

import com.talnolio.licensing.UserLicense;
import com.talnolio.licensing.validation.LicenseValidator;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.ActivationData;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.dto.reporting.ActivationEvent;
import com.talnolio.ls.util.ValidatorUtil;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import models.LicenseServerUser;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.validation.Constraints.Email;
import play.data.validation.Constraints.Required;
import play.libs.F;
import play.libs.ws.WS;
import play.libs.ws.WSResponse;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

import views.html.activation.create;
import views.html.activation.index;
import views.html.activation.offline;
import views.html.info;

public class Activation extends PrettyController {
  private static final Logger log = LoggerFactory.getLogger(Activation.class);

  public static final String ACTIVATION_URL = "http://update.acmesoft.example/license-server/registration/v2/";

  /**
   * Guards the activation pages: a fully valid store goes to the dashboard, an activated store
   * skips ahead to admin creation, and only an unactivated store reaches the wrapped action.
   */
  public static class ValidActivationAction extends Action.Simple {
    public F.Promise<Result> call(Http.Context ctx) throws Throwable {
      if(ActivationStore.isValid())
        return F.Promise.pure((Result)redirect(routes.Dashboard.index()));

      if(ActivationStore.isActivated())
        return F.Promise.pure((Result)redirect(routes.Activation.createAdmin()));

      return delegate.call(ctx);
    }
  }

  /**
   * Guards admin creation, mirroring ValidActivationAction: valid goes to the dashboard, not yet
   * activated goes back to the activation page, so the admin form is reachable only between the
   * two states.
   */
  public static class ValidAdminAction extends Action.Simple {
    public F.Promise<Result> call(Http.Context ctx) throws Throwable {
      if(ActivationStore.isValid())
        return F.Promise.pure((Result)redirect(routes.Dashboard.index()));

      if(!ActivationStore.isActivated())
        return F.Promise.pure((Result)redirect(routes.Activation.index()));

      return delegate.call(ctx);
    }
  }

  public static class OnlineForm {
    @Required
    public String firstName;

    @Required
    public String lastName;

    @Required
    @Email
    public String email;

    @Required
    public String company;

    /**
     * Accept terms and conditions
     */
    public boolean terms;

    /**
     * Called by Play's form binding after the field constraints, so a null return means the terms
     * box was ticked and a string becomes a form-wide error.
     */
    public String validate() {
      return terms ? null : "Please accept the license agreement.";
    }

    public String getFirstName() {
      return firstName;
    }

    public void setFirstName(String firstName) {
      this.firstName = firstName;
    }

    public String getLastName() {
      return lastName;
    }

    public void setLastName(String lastName) {
      this.lastName = lastName;
    }

    public String getEmail() {
      return email;
    }

    public void setEmail(String email) {
      this.email = email;
    }

    public String getCompany() {
      return company;
    }

    public void setCompany(String company) {
      this.company = company;
    }

    public boolean getTerms() {
      return terms;
    }

    public void setTerms(boolean terms) {
      this.terms = terms;
    }
  }

  public static class OfflineForm {
    @Required
    public String code;

    public String getCode() {
      return code;
    }

    public void setCode(String code) {
      this.code = code;
    }
  }

  @With(ValidActivationAction.class)
  public static Result index() {
    return ok(index.render(Form.form(OnlineForm.class)));
  }

  @With(ValidActivationAction.class)
  public static Result offline() {
    return ok(offline.render(Form.form(OfflineForm.class)));
  }

  @With(ValidActivationAction.class)
  public static Result activateOnline() throws Exception {
    // The form is final because the map and recover callbacks below add errors to this same
    // instance and render it.
    final Form<OnlineForm> form = Form.form(OnlineForm.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(index.render(form));
    }
    else {
      OnlineForm data = form.get();
      // Sends the user details and the running version as query parameters; the response body is
      // expected to be the Base64 license code.
      F.Promise<WSResponse> wsResponse = WS.url(ACTIVATION_URL)
        .setQueryParameter("email", data.getEmail())
        .setQueryParameter("first_name", data.getFirstName())
        .setQueryParameter("last_name", data.getLastName())
        .setQueryParameter("organization", data.getCompany())
          .setQueryParameter("version", Version.getVersion())
        .get();
      F.Promise<Result> result = wsResponse.map(
        new F.Function<WSResponse, Result>() {
          public Result apply(WSResponse response) {
              // activate returns the form it was given, so errors it adds show up in f and in form
              // alike.
              Form<OnlineForm> f = activate(form, response.getBody());

              if (f.hasErrors()) {
                return badRequest(index.render(f));
              } else {
                return redirect(routes.Activation.createAdmin());
              }
          }
        }
      );

      // Handle exception
      F.Promise<Result> resultRecover = result.recover(
          new F.Function<Throwable, Result>(){
              @Override
              public Result apply(Throwable t) throws Throwable {
                  log.error("Unable to activate at Acmesoft.", t.getCause());
                  ValidatorUtil.error(form, "", "Unable to reach Acmesoft. Please try offline activation (press button below).");
                  return badRequest(index.render(form));
              }
          });

      try{
        // Blocks the request thread for at most 20000 ms; only a TimeoutException gets its own
        // page, any other exception is rethrown unchanged.
        return resultRecover.get(20000);
      }catch (Exception ex){
        if (ex instanceof TimeoutException){
          log.error("Detected timeout for activation request ", ex);
          return ok(info.render("Online activation failed.", "Cannot reach acmesoft.example. Please use <a href=\"./activation/offline\">offline activation.</a>"));
        }
        throw ex;
      }
    }
  }

  @With(ValidActivationAction.class)
  public static Result activateOffline() {
    Form<OfflineForm> form = Form.form(OfflineForm.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(offline.render(form));
    }
    else {
      OfflineForm data = form.get();
      // The regex removes only CR LF pairs from the pasted code before decoding; a lone LF is left
      // in place.
      form = activate(form, data.getCode().replaceAll("\\r\\n", ""));

      if (form.hasErrors()) {
        return badRequest(offline.render(form));
      }
      else {
        return redirect(routes.Activation.createAdmin());
      }
    }
  }

  @With(ValidAdminAction.class)
  public static Result createAdmin() {
    // Prefills the admin form with the email recorded during activation.
    ActivationData activationData = ActivationStore.loadAndValidate();
    LicenseServerUsers.UserForm userForm = new LicenseServerUsers.UserForm();
    userForm.setEmail(activationData.getEmail());

    Form<LicenseServerUsers.UserForm> form = Form.form(LicenseServerUsers.UserForm.class).fill(userForm);
    return ok(create.render(form));
  }

  @With(ValidAdminAction.class)
  public static Result saveAdmin() {
    Form<LicenseServerUsers.UserForm> form = Form.form(LicenseServerUsers.UserForm.class).bindFromRequest();
    // All checks below run before hasErrors so a single submission reports every problem at once,
    // such as a duplicate email together with a missing password.
    if (LicenseServerUser.find.where().eq("email", form.field("email").value()).findRowCount() > 0) {
      ValidatorUtil.error(form, "", "User already exists.");
    }

    if (ValidatorUtil.isFieldEmpty(form, "password")) {
      ValidatorUtil.error(form, "password", "This field is required");
    }

    if (ValidatorUtil.isFieldEmpty(form, "confirmPassword")) {
      ValidatorUtil.error(form, "confirmPassword", "This field is required");
    }

    if (form.hasErrors()) {
      return badRequest(create.render(form));
    }
    else {
      LicenseServerUser user = form.get().toUser();
      // The token is generated before save so the stored row already carries it; the session then
      // logs the new admin straight in.
      user.generateToken();
      user.save();

      session().put("email", user.getEmail());

      return redirect(routes.Dashboard.index());
    }
  }

  /**
   * Shared by both activation paths: decode Base64, load the license, check its signature, copy
   * its data into the store and send a tracking event. Any IOException is reported as a storage
   * failure and any other exception as an invalid code; in both cases the error is added to the
   * given form and nothing is rethrown.
   */
  private static <T> Form<T> activate(final Form<T> form, final String code) {
    try {
      byte[] bytes = Base64.decode(code);
      UserLicense lic = UserLicense.loadInstance(bytes);
      LicenseValidator.create(lic).validateSignature();

      String firstName = (String) lic.getData().get("firstName");
      String lastName = (String) lic.getData().get("lastName");
      // The license data keys differ in case ("firstName" versus "Email"), and the lookups must
      // match them exactly.
      String email = (String) lic.getData().get("Email");
      String company = (String) lic.getData().get("Organization");

      ActivationStore.store(firstName, lastName, email, company);
      Global.sendTrackingMessage(new ActivationEvent());
    }
    catch (IOException e) {
      ValidatorUtil.error(form, "", "Unable to store activation information.");
      log.error("Unable to store activation information.", e);
    }
    catch (Exception e) {
      ValidatorUtil.error(form, "", "Invalid activation code.");
      log.error("Unable to store activation information (unknown exception).", e);
    }

    return form;
  }
}
