/*
 * Manages license server user accounts through two sets of actions. An admin list offers create,
 * edit and delete, and a settings page lets the current user change their password, API token and
 * expiry notification days. Request data is bound into UserForm or NotificationForm; Play runs
 * each form's validate after binding, and the actions add required-field errors through
 * ValidatorUtil before checking hasErrors. The settings page renders both forms, so each settings
 * action rebuilds the one it did not bind from the stored user. Creations and removals are written
 * to EventRepository and logged.
 */
package controllers;

import be.objectify.deadbolt.java.actions.SubjectPresent;

import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.util.ValidatorUtil;

import java.util.List;
import java.util.Objects;

import models.EventType;
import models.LicenseServerUser;
import models.Permission;
import models.Role;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.data.Form;
import play.data.validation.Constraints;
import play.mvc.Result;

import repositories.EventRepository;

import views.html.ls_users.create;
import views.html.ls_users.edit;
import views.html.ls_users.index;
import views.html.ls_users.settings;
import views.html.ls_users.tokenContent;

@Restrict(Permission.MANAGE_USERS)
public class LicenseServerUsers extends BaseController {

  private static final Logger log = LoggerFactory.getLogger(LicenseServerUsers.class);

  public static Result index() {
    return ok(index.render(LicenseServerUser.find.all()));
  }

  public static Result create() {
    return ok(create.render(Form.form(UserForm.class)));
  }

  public static Result save() {
    Form<UserForm> form = Form.form(UserForm.class).bindFromRequest();
    if (LicenseServerUser.find.where().ieq("email", form.field("email").value()).findRowCount() > 0) {
      ValidatorUtil.error(form, "", "User already exists.");
    }
    // The password fields carry no constraints in UserForm, so creation requires both here;
    // whether they match is checked by validate.
    if (ValidatorUtil.isFieldEmpty(form, "password")) {
      ValidatorUtil.error(form, "password", "This field is required");
    }
    if (ValidatorUtil.isFieldEmpty(form, "confirmPassword")) {
      ValidatorUtil.error(form, "confirmPassword", "This field is required");
    }

    if (form.hasErrors()) {
      return badRequest(create.render(form));
    }

    LicenseServerUser user = form.get().toUser();
    // A fresh token is generated before the first save, so the new user is stored with one.
    user.generateToken();
    user.setEmail(user.getEmail().toLowerCase());
    user.save();

    EventRepository.add(EventType.USER_CREATION, getCurrentUser(), user);
    log.info("{} was created.", user.toString());

    flash("success", "User added.");
    return redirect(routes.LicenseServerUsers.index());
  }

  public static Result edit(Long id){
    LicenseServerUser user = LicenseServerUser.find.byId(id);
    List<LicenseServerUser> users = LicenseServerUser.find.all();
    for (LicenseServerUser u : users) {
      if(u.getId().equals(id)) {
        user = u;
        log.debug(user.getRole().toString());
      }
    }

    if (user == null) {
      flash("error", "User not found.");
      return redirect(routes.LicenseServerUsers.index());
    }

    // Users with an LDAP domain are refused, so only locally created accounts reach the edit form.
    if (user.getDomain() != null) {
      flash("error", "User made from LDAP domain can't be edited.");
      return redirect(routes.LicenseServerUsers.index());
    }

    // The form is filled with email and role only, so both password fields start empty.
    return ok(edit.render(Form.form(UserForm.class).fill(new UserForm(user)), user));
  }

  public static Result update(Long id) {
    LicenseServerUser user = LicenseServerUser.find.byId(id);

    if (user == null) {
      flash("error", "User not found.");
      return redirect(routes.LicenseServerUsers.index());
    }

    Form<UserForm> form = Form.form(UserForm.class).bindFromRequest();
    // Leaving both password fields empty keeps the current password. Filling only one of them
    // marks the other as required.
    if (ValidatorUtil.isFieldEmpty(form, "password") && ValidatorUtil.isFieldNotEmpty(form, "confirmPassword")) {
      ValidatorUtil.error(form, "password", "This field is required");
    } else if (ValidatorUtil.isFieldNotEmpty(form, "password") && ValidatorUtil.isFieldEmpty(form, "confirmPassword")) {
      ValidatorUtil.error(form, "confirmPassword", "This field is required");
    }

    if (form.hasErrors()) {
      if (ValidatorUtil.isFieldEmpty(form, "password")) {
        ValidatorUtil.error(form, "password", "This field is required");
      }
      return badRequest(edit.render(form, user));
    }

    UserForm userForm = form.get();
    String password = userForm.getPassword();
    // Only the password, when given, and the role are applied; the submitted email is not copied
    // to the user.
    if (StringUtils.isNotEmpty(password)) {
      user.setPassword(password);
    }
    user.setRole(Role.findByName(userForm.getRole()));
    user.save();

    flash("success", "User updated.");
    return redirect(routes.LicenseServerUsers.index());
  }

  public static Result delete(Long id) {
    LicenseServerUser user = LicenseServerUser.find.byId(id);
    if (user == null) {
      flash("error", "User not found.");
      return redirect(routes.LicenseServerUsers.index());
    }

    // An admin cannot delete the account they are logged in as, compared by email against the
    // request's username. In that case the list is shown again with status 400.
    if (user.getEmail().equals(request().username())) {
      return badRequest(index.render(LicenseServerUser.find.all()));
    }

    // The removal event is recorded while the user row still exists.
    EventRepository.add(EventType.USER_REMOVAL, getCurrentUser(), user);
    log.info("{} was deleted.", user.toString());

    flash("success", "User deleted.");
    user.delete();

    return redirect(routes.LicenseServerUsers.index());
  }

  @SubjectPresent
  public static Result settings() {
    final LicenseServerUser user = getCurrentUser();
    final Form<UserForm> form = Form.form(UserForm.class).fill(new UserForm(user));
    final Form<NotificationForm> notifForm = Form.form(NotificationForm.class).fill(new NotificationForm(user));
    return ok(settings.render(form, notifForm, user));
  }

  @SubjectPresent
  public static Result changePassword() {
    final LicenseServerUser user = getCurrentUser();
    final Form<UserForm> form = Form.form(UserForm.class).bindFromRequest();
    if (ValidatorUtil.isFieldEmpty(form, "password")) {
      ValidatorUtil.error(form, "password", "This field is required");
    }
    if (ValidatorUtil.isFieldEmpty(form, "confirmPassword")) {
      ValidatorUtil.error(form, "confirmPassword", "This field is required");
    }

    if (form.hasErrors()) {
      // The settings page needs both forms, so the notification form is rebuilt from the stored
      // user.
      Form<NotificationForm> notifForm = Form.form(NotificationForm.class).fill(new NotificationForm(user));
      return badRequest(settings.render(form, notifForm, user));
    }

    UserForm userForm = form.get();
    // Unlike update, both fields are required here, so the password is always replaced.
    user.setPassword(userForm.getPassword());
    user.save();

    flash("success", "Password saved.");
    return redirect(routes.LicenseServerUsers.settings());
  }

  @SubjectPresent
  public static Result regenerateApiKey() {
    final LicenseServerUser user = getCurrentUser();
    // Replaces the token and returns only the token fragment rather than a redirect.
    user.generateToken();
    user.save();
    return ok(tokenContent.render(user));
  }

  @SubjectPresent
  public static Result saveExpirationNotification() {
    final LicenseServerUser user = getCurrentUser();

    final Form<NotificationForm> notificationForm = Form.form(NotificationForm.class).bindFromRequest();
    final Form<UserForm> userForm = Form.form(UserForm.class).fill(new UserForm(user));

    if (notificationForm.hasErrors()) {
      return badRequest(settings.render(userForm, notificationForm, user));
    }

    // When notifications are on, validate has already proven days to be a positive integer, so
    // parsing cannot fail. For example, on with days 14 stores 14, while off stores null whatever
    // days holds.
    Integer days = notificationForm.get().getNeedsNotifications() ? Integer.parseInt(notificationForm.get().getDays()) : null;
    user.setDaysBeforeExpirForNotif(days);
    user.save();
    return redirect(routes.LicenseServerUsers.settings());
  }

  @PropertiesEnhancer.GeneratedAccessor
  @PropertiesEnhancer.RewrittenAccessor
  public static class UserForm {

    @Constraints.Required
    @Constraints.Email
    public String email;
    public String password;
    public String confirmPassword;
    @Constraints.Required
    public String role;

    public UserForm() {
    }

    /**
     * Copies only the email and the role name; the password fields stay null.
     */
    public UserForm(LicenseServerUser u) {
      setEmail(u.getEmail());
      setRole(u.getRole().getName());
    }

    public LicenseServerUser toUser() {
      // Looks up the role by its name and passes the submitted password as it stands to the
      // LicenseServerUser constructor.
      return new LicenseServerUser(getEmail(), getPassword(), Role.findByName(getRole()));
    }

    /**
     * Play calls this after binding; a non-null message becomes a form-wide error. Two missing
     * passwords match here; the actions report them as required.
     */
    public String validate() {
      if (!StringUtils.equals(getPassword(), getConfirmPassword())) {
        return "Passwords do not match.";
      }
      return null;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getEmail() {
      return email;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setEmail(String email) {
      this.email = email;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getPassword() {
      return password;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setPassword(String password) {
      this.password = password;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getConfirmPassword() {
      return confirmPassword;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setConfirmPassword(String confirmPassword) {
      this.confirmPassword = confirmPassword;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getRole() {
      return role;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setRole(String role) {
      this.role = role;
    }
  }

  @PropertiesEnhancer.GeneratedAccessor
  @PropertiesEnhancer.RewrittenAccessor
  public static class NotificationForm {

    public boolean needsNotifications;
    public String days;

    public NotificationForm() {
    }

    /**
     * A user without a day count gets no days and notifications off.
     */
    public NotificationForm(LicenseServerUser user) {
      // Objects.toString maps a null count to null and 7 to "7". Notifications are on exactly when
      // a count exists.
      setDays(Objects.toString(user.getDaysBeforeExpirForNotif(), null));
      setNeedsNotifications(getDays() != null);
    }

    public String validate() {
      // Days are checked only when notifications are on. Empty gives the missing message, 0 or -3
      // the positive message, and 2.5 or abc the integer message.
      if (getNeedsNotifications()) {
        if (StringUtils.isEmpty(getDays())) {
          return "Number of days is not inserted!";
        }
        try {
          int daysInt = Integer.parseInt(getDays());
          if (daysInt < 1) {
            return "Number of days should be positive";
          }
        } catch (NumberFormatException e) {
          return "Number of days should be integer";
        }
      }

      return null;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public boolean getNeedsNotifications() {
      return needsNotifications;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setNeedsNotifications(boolean needsNotifications) {
      this.needsNotifications = needsNotifications;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getDays() {
      return days;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setDays(String days) {
      this.days = days;
    }
  }
}
