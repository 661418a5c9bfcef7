/*
 * Renders the offline activation page inside the shared frame: a text area whose code posts to the
 * offline activation action, and a link back to online activation.
 */
package views.html.activation

import play.twirl.api._
import play.data.Form
import controllers.routes
import controllers.Activation.OfflineForm
import views.html.layout.main
import views.html.ls_users.create.errors

/** Offline activation: paste the activation code. */
object offline extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[OfflineForm],HtmlFormat.Appendable] {

  /**
   * The text area is refilled from the bound form, so a rejected code stays in the box. The value
   * is escaped between the raw textarea tags, so pasted markup is shown as text, not parsed.
   */
  def apply(form: Form[OfflineForm]): HtmlFormat.Appendable = _display_(main("Activation", "activation-offline")(_display_(Seq[Any](
    format.raw("<h2>Offline activation</h2>\n"), errors(form),
    format.raw("""<form method="post" action=""""), routes.Activation.activateOffline(), format.raw("""">
<label>Activation code</label><textarea name="code" rows="8" class="span8">"""), form("code").value, format.raw("""</textarea>
<div><button type="submit" class="btn btn-primary">Activate</button>
<a class="btn" href=""""), routes.Activation.index(), format.raw("""">Online activation</a></div>
</form>
""")))))

  def render(form: Form[OfflineForm]): HtmlFormat.Appendable = apply(form)

  def f: (Form[OfflineForm]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
