/*
 * Renders the mail settings page inside the shared layout. It shows a status line, a form that
 * switches to the hosted mail service, and an SMTP form bound to SmtpSettings. Text inputs and
 * checkboxes come from two helpers that read each field's current value from the form. The Test
 * buttons carry an AJAX URL and report into the ajax-result span next to them, while Save and
 * Reset submit the same SMTP fields to different actions.
 */
package views.html.settings

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import controllers.routes
import models.Setting
import models.Setting.SmtpSettings
import com.talnolio.ls.Constants._
import views.html.layout.main
import views.html.ls_users.create.errors

/** Mail service: the hosted ZT service or an SMTP server (password shown blank; blank keeps the stored one when testing). */
object smtpIndex extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[SmtpSettings],HtmlFormat.Appendable] {

  /**
   * kind sets the input type, so the password field passes "password". Its value still comes from
   * the bound form.
   */
  private def input(form: Form[SmtpSettings], name: String, label: String, kind: String = "text") = Seq[Any](
    format.raw("<label>"), label, format.raw("</label><input type=\"" + kind + "\" name=\"" + name + "\" value=\""), form(name).value, format.raw("\">\n"))

  /**
   * A box is ticked only when the bound value equals "true", and a ticked box posts that string.
   */
  private def box(form: Form[SmtpSettings], name: String, label: String) = Seq[Any](
    format.raw("<label class=\"checkbox\"><input type=\"checkbox\" name=\"" + name + "\" value=\"true\"" + (if (form(name).value == "true") " checked> " else "> ")),
    label, format.raw("</label>\n"))

  /**
   * The status reads "none" whenever the service is not configured, whatever the hosted-service
   * flag holds; otherwise the flag picks between the two names. Reset uses formaction to send the
   * SMTP fields to the reset action instead of the save action.
   */
  def apply(form: Form[SmtpSettings]): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_MAIL_SERVICE, "mail-service")(_display_(Seq[Any](
    format.raw("<h2>Mail Service</h2>\n<p>In use: "),
    if (!Setting.isMailServiceConfigured) "none" else if (Setting.isUseZTMailService) "ZT Mail Service" else "SMTP server",
    format.raw("""</p>
<h3>ZT Mail Service</h3>
<form method="post" action=""""), routes.SettingsController.ztServiceSelected(), format.raw("""">
<button type="submit" class="btn btn-primary">Use ZT Mail Service</button> <button class="btn" data-ajax-url=""""),
    routes.SettingsController.ztTestConnection(), format.raw("""">Test</button> <span class="ajax-result"></span>
</form>
<h3>SMTP server</h3>
"""),
    errors(form),
    format.raw("""<form method="post" action=""""), routes.SettingsController.smtpSave(), format.raw("""">
"""),
    input(form, "host", "Host"), input(form, "port", "Port"), input(form, "user", "User"), input(form, "password", "Password", "password"),
    input(form, "from", "From address"), box(form, "ssl", "SSL"), box(form, "tls", "TLS"),
    format.raw("""<div><button type="submit" class="btn btn-primary">Save</button> <button class="btn" data-ajax-url=""""),
    routes.SettingsController.smtpTestConnection(), format.raw("""">Test</button> <button type="submit" class="btn" formaction=""""),
    routes.SettingsController.smtpReset(), format.raw("""">Reset</button> <span class="ajax-result"></span></div>
</form>
""")))))

  def render(form: Form[SmtpSettings]): HtmlFormat.Appendable = apply(form)

  def f: (Form[SmtpSettings]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
