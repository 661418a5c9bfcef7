/*
 * Renders the page for adding or editing one allowed IP range inside the shared layout, and posts
 * the typed range plus the range it replaces to the update action. Values are escaped on output,
 * while the raw fragments around them form the markup.
 */
package views.html.settings

import play.twirl.api._
import controllers.routes
import com.talnolio.ls.Constants._
import views.html.layout.main

/** Add (oldRange empty) or replace one IP range; rangeValue is the value shown. */
object ipRestrictionsEdit extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[String,String,HtmlFormat.Appendable] {

  /**
   * rangeValue fills the text box, and oldRange goes in a hidden field so that the update action
   * knows which entry to replace.
   */
  def apply(rangeValue: String, oldRange: String): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_IP_RESTRICTIONS, "ip-restrictions-edit")(_display_(Seq[Any](
    format.raw("""<h2>IP range</h2>
<form method="post" action=""""), routes.SettingsController.ipRestrictionsUpdate(), format.raw("""">
<label>IP range (0-255.0-255.0-255.0-255/1-32)</label><input type="text" name="subnetMask" value=""""), rangeValue, format.raw("""">
<input type="hidden" name="oldSubnetMask" value=""""), oldRange, format.raw("""">
<div><button type="submit" class="btn btn-primary">Save</button> <a class="btn" href=""""), routes.SettingsController.ipRestrictionsIndex(), format.raw("""">Cancel</a></div>
</form>
""")))))

  def render(rangeValue: String, oldRange: String): HtmlFormat.Appendable = apply(rangeValue, oldRange)

  def f: (String, String) => HtmlFormat.Appendable = (rangeValue, oldRange) => apply(rangeValue, oldRange)

  def ref: this.type = this
}
