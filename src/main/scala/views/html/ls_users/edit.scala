/*
 * Renders the edit page for one user, reusing the add-user error list and fields but posting to
 * update with that user's id.
 */
package views.html.ls_users

import play.twirl.api._
import play.data.Form
import controllers.routes
import controllers.LicenseServerUsers.UserForm
import models.LicenseServerUser
import com.talnolio.ls.Constants._
import views.html.layout.main

/** Edit a local user: email is posted read-only, both passwords empty keep the current one. */
object edit extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[Form[UserForm],LicenseServerUser,HtmlFormat.Appendable] {

  /**
   * The heading takes the email from the stored user rather than the form, so it stays correct
   * when the form is redisplayed with errors. The email input becomes readonly through the
   * attribute passed to create.fields.
   */
  def apply(form: Form[UserForm], user: LicenseServerUser): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_USERS, "ls-users-edit")(_display_(Seq[Any](
    format.raw("<h2>Edit user "), user.getEmail, format.raw("</h2>\n"), create.errors(form),
    format.raw("""<form method="post" action=""""), routes.LicenseServerUsers.update(user.getId), format.raw("""">
"""), create.fields(form, "readonly"), format.raw("""<div><button type="submit" class="btn btn-primary">Save</button> <a class="btn" href=""""),
    routes.LicenseServerUsers.index(), format.raw("""">Cancel</a></div>
</form>
""")))))

  def render(form: Form[UserForm], user: LicenseServerUser): HtmlFormat.Appendable = apply(form, user)

  def f: (Form[UserForm], LicenseServerUser) => HtmlFormat.Appendable = (form, user) => apply(form, user)

  def ref: this.type = this
}
