/*
 * Renders the profile page in three independent parts: a password change form, the REST API token
 * with a regenerate button, and a licence expiry notification form. Each form has its own Form
 * object and error list. The stored user supplies whatever the forms do not.
 */
package views.html.ls_users

import play.twirl.api._
import play.data.Form
import controllers.routes
import controllers.LicenseServerUsers.{ UserForm, NotificationForm }
import models.LicenseServerUser
import com.talnolio.ls.Constants._
import views.html.layout.main

/** Own profile: password change, REST API token, licence expiry notifications (shown from the user, see NotificationForm). */
object settings extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template3[Form[UserForm],Form[NotificationForm],LicenseServerUser,HtmlFormat.Appendable] {

  def apply(userForm: Form[UserForm], notifForm: Form[NotificationForm], user: LicenseServerUser): HtmlFormat.Appendable = {
    // After a failed notification submit, the submitted days text is shown again. Otherwise the
    // user's saved value is shown.
    val days = if (notifForm.hasErrors) notifForm("days").value else user.getDaysBeforeExpirForNotif
    // An unchecked checkbox posts no field, so a failed submit without the box ticked does not
    // read as "true" and redisplays unticked.
    val notify = if (notifForm.hasErrors) notifForm("needsNotifications").value == "true" else user.needsNotifications
    // Hidden email and role copy the user form's values, so the password post binds a whole
    // UserForm. The Regenerate button names #token-content, the paragraph holding tokenContent, as
    // its target.
    _display_(main(SECTION_CONFIGURATION_USER_PROFILE, "profile")(_display_(Seq[Any](
      format.raw("<h2>"), user.getEmail, format.raw("</h2>\n<h3>Change password</h3>\n"), create.errors(userForm),
      format.raw("""<form method="post" action=""""), routes.LicenseServerUsers.changePassword(), format.raw("""">
<input type="hidden" name="email" value=""""), userForm("email").value, format.raw("""">
<input type="hidden" name="role" value=""""), userForm("role").value, format.raw("""">
"""), create.passwords, format.raw("""<div><button type="submit" class="btn btn-primary">Save</button></div>
</form>
<h3>REST API token</h3>
<p id="token-content">"""), tokenContent(user), format.raw("""</p>
<p><button class="btn" data-ajax-url=""""), routes.LicenseServerUsers.regenerateApiKey(), format.raw("""" data-target="#token-content">Regenerate</button></p>
<h3>License expiry notifications</h3>
"""), create.errors(notifForm),
      format.raw("""<form method="post" class="form-inline" action=""""), routes.LicenseServerUsers.saveExpirationNotification(),
      format.raw(""""><label class="checkbox"><input type="checkbox" name="needsNotifications" value="true""""), format.raw(if (notify) " checked>" else ">"),
      format.raw(""" E-mail me </label> <input type="text" class="input-mini" name="days" value=""""), days,
      format.raw(""""> days before a license expires <button type="submit" class="btn btn-primary">Save</button>
</form>
""")))))
  }

  def render(userForm: Form[UserForm], notifForm: Form[NotificationForm], user: LicenseServerUser): HtmlFormat.Appendable = apply(userForm, notifForm, user)

  def f: (Form[UserForm], Form[NotificationForm], LicenseServerUser) => HtmlFormat.Appendable = (userForm, notifForm, user) => apply(userForm, notifForm, user)

  def ref: this.type = this
}
