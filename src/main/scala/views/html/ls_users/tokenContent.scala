/*
 * Renders the user's REST API token in a code element, with a hint to pass it as ?token=, as a
 * fragment without the page layout.
 */
package views.html.ls_users

import play.twirl.api._
import models.LicenseServerUser

/** The user's REST API token (fragment; replaced after regeneration). */
object tokenContent extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[LicenseServerUser,HtmlFormat.Appendable] {

  def apply(user: LicenseServerUser): HtmlFormat.Appendable = _display_(Seq[Any](
    format.raw("<code>"), user.getToken, format.raw("</code> <span class=\"second-row\">(pass as ?token= to the REST API)</span>")))

  def render(user: LicenseServerUser): HtmlFormat.Appendable = apply(user)

  def f: (LicenseServerUser) => HtmlFormat.Appendable = (user) => apply(user)

  def ref: this.type = this
}
