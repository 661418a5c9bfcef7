/*
 * Builds the add-user page and three fragments that edit and settings reuse: an error list, a pair
 * of password inputs, and the email and role fields. apply puts the errors and fields into a form
 * posting to the save route, with a Cancel link back to the users index.
 */
package views.html.ls_users

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import controllers.routes
import controllers.LicenseServerUsers.UserForm
import models.Role
import com.talnolio.ls.Constants._
import views.html.layout.main

/** New License Server user: email, password twice, role (by name). fields/errors are shared with edit and settings. */
object create extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[UserForm],HtmlFormat.Appendable] {

  /**
   * Walks each field key and each error under it, translating the message key with its arguments
   * through Messages. An error with an empty key, a form-wide one, is shown without the "key: "
   * prefix. A form without errors renders nothing.
   */
  def errors(form: Form[_]): HtmlFormat.Appendable = _display_(for ((k, l) <- form.errors; e <- l) yield Seq[Any](
    format.raw("""<div class="alert alert-error">"""), if (k.isEmpty) "" else k + ": ",
    play.i18n.Messages.get(e.message, e.arguments.toArray: _*), format.raw("</div>\n")))

  /**
   * Both inputs are always rendered empty, so a redisplayed form never sends a password back to
   * the browser.
   */
  def passwords: HtmlFormat.Appendable = format.raw("""<label>Password</label><input type="password" name="password">
<label>Confirm password</label><input type="password" name="confirmPassword">
""")

  /**
   * emailAttrs is inserted raw into the email input tag: "" from create and "readonly" from edit.
   * Role options have no value attribute, so the posted role is the role's name. The option equal
   * to the submitted role is preselected.
   */
  def fields(form: Form[UserForm], emailAttrs: String): HtmlFormat.Appendable = _display_(Seq[Any](
    format.raw("""<label>E-mail</label><input type="text" name="email" value=""""), form("email").value, format.raw("\" " + emailAttrs + ">\n"),
    passwords, format.raw("""<label>Role</label><select name="role">"""),
    for (r <- Role.find.all()) yield Seq[Any](format.raw(if (r.getName == form("role").value) "<option selected>" else "<option>"), r.getName, format.raw("</option>")),
    format.raw("</select>\n")))

  def apply(form: Form[UserForm]): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_USERS, "ls-users-create")(_display_(Seq[Any](
    format.raw("<h2>Add user</h2>\n"), errors(form),
    format.raw("""<form method="post" action=""""), routes.LicenseServerUsers.save(), format.raw("""">
"""), fields(form, ""), format.raw("""<div><button type="submit" class="btn btn-primary">Save</button> <a class="btn" href=""""),
    routes.LicenseServerUsers.index(), format.raw("""">Cancel</a></div>
</form>
""")))))

  def render(form: Form[UserForm]): HtmlFormat.Appendable = apply(form)

  def f: (Form[UserForm]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
