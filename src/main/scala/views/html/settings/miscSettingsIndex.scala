/*
 * Renders a settings form with three checkboxes bound to a MiscSettingsDto form and posts them to
 * the save action. One helper builds each box and reads the field's current value to decide
 * whether the box starts ticked.
 */
package views.html.settings

import play.twirl.api._
import play.data.Form
import controllers.routes
import models.Setting.MiscSettingsDto
import com.talnolio.ls.Constants._
import views.html.layout.main

/** Three switches; an unchecked box is absent from the post and binds as false. */
object miscSettingsIndex extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[MiscSettingsDto],HtmlFormat.Appendable] {

  /**
   * A box is ticked only when the bound value is exactly the string "true", so any other value,
   * including a missing one, leaves it clear. A ticked box posts "true" under its field name.
   */
  private def box(form: Form[MiscSettingsDto], name: String, label: String) = Seq[Any](
    format.raw("""<label class="checkbox"><input type="checkbox" name="""" + name + """" value="true""""),
    format.raw(if (form(name).value == "true") " checked>" else ">"), label, format.raw("</label>\n"))

  def apply(form: Form[MiscSettingsDto]): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_MISC_SETTINGS, "misc-settings")(_display_(Seq[Any](
    format.raw("""<h2>Miscellaneous Settings</h2>
<form method="post" action=""""), routes.SettingsController.miscSettingsSave(), format.raw("""">
"""),
    box(form, "forbidOfflineTokens", "Forbid offline seats"),
    box(form, "allowUsageReporting", "Allow anonymous usage reporting"),
    box(form, "sendEmailWhenSeatsRunningOut", "Send an e-mail when seats are running out"),
    format.raw("""<div><button type="submit" class="btn btn-primary">Save</button></div>
</form>
""")))))

  def render(form: Form[MiscSettingsDto]): HtmlFormat.Appendable = apply(form)

  def f: (Form[MiscSettingsDto]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
