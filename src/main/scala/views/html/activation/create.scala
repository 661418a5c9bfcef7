/*
 * Renders the form that creates the first administrator account, posting email, passwords and a
 * fixed role to the admin-saving action. apply looks up that role before drawing the page inside
 * the shared frame. It also reuses the error and password fragments of the user-creation view.
 */
package views.html.activation

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import controllers.routes
import controllers.LicenseServerUsers.UserForm
import models.{ Permission, Role }
import views.html.layout.main
import views.html.ls_users.create.{ errors, passwords }

/** First administrator: email, password twice; role is the role holding every permission. */
object create extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[UserForm],HtmlFormat.Appendable] {

  def apply(form: Form[UserForm]): HtmlFormat.Appendable = {
    // Takes the first role whose permissions contain every Permission value, loading all roles on
    // each call. If no role qualifies, the Option is None, which _display_ renders as nothing, so
    // the hidden role field posts an empty value.
    val admin = Role.find.all().find(_.getPermissions.containsAll(Permission.values.toList))
    _display_(main("Activation", "activation-admin")(_display_(Seq[Any](
      format.raw("<h2>Create administrator account</h2>\n"), errors(form),
      format.raw("""<form method="post" action=""""), routes.Activation.saveAdmin(), format.raw("""">
<input type="hidden" name="role" value=""""), admin.map(_.getName), format.raw("""">
<label>E-mail</label><input type="text" name="email" value=""""), form("email").value, format.raw("""">
"""), passwords, format.raw("""<div><button type="submit" class="btn btn-primary">Create</button></div>
</form>
""")))))
  }

  def render(form: Form[UserForm]): HtmlFormat.Appendable = apply(form)

  def f: (Form[UserForm]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
