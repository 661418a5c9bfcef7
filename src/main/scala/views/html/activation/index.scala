/*
 * Renders the online activation form inside the shared frame, with a link to the offline page. The
 * form posts first and last name, email, company and a terms checkbox to the online activation
 * action. A private helper builds each labelled text field from the bound form, so typed values
 * come back after a failed submit.
 */
package views.html.activation

import play.twirl.api._
import play.data.Form
import controllers.routes
import controllers.Activation.OnlineForm
import views.html.layout.main
import views.html.ls_users.create.errors

/** Online activation: firstName, lastName, email, company, terms; link to offline activation. */
object index extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[OnlineForm],HtmlFormat.Appendable] {

  /**
   * The same name string is both the posted input name and the key read back from the form, so it
   * must match the field bound on the server for the value to be refilled. The value is escaped by
   * _display_.
   */
  private def input(form: Form[OnlineForm], name: String, label: String) = Seq[Any](format.raw("<label>"), label,
    format.raw("""</label><input type="text" name=""""), name, format.raw("""" value=""""), form(name).value, format.raw("\">\n"))

  /**
   * errors(form) lists messages above the fields. The terms checkbox is written without a checked
   * state, so after a rejected post it shows unchecked even if it was ticked.
   */
  def apply(form: Form[OnlineForm]): HtmlFormat.Appendable = _display_(main("Activation", "activation")(_display_(Seq[Any](
    format.raw("<h2>Activate License Server</h2>\n"), errors(form),
    format.raw("""<form method="post" action=""""), routes.Activation.activateOnline(), format.raw("""">
"""), input(form, "firstName", "First name"), input(form, "lastName", "Last name"), input(form, "email", "E-mail"), input(form, "company", "Company"),
    format.raw("""<label class="checkbox"><input type="checkbox" name="terms" value="true"> I accept the license agreement</label>
<button type="submit" class="btn btn-primary">Activate</button>
<a class="btn" href=""""), routes.Activation.offline(), format.raw("""">Offline activation</a>
</form>
""")))))

  def render(form: Form[OnlineForm]): HtmlFormat.Appendable = apply(form)

  def f: (Form[OnlineForm]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
