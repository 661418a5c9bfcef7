/*
 * Renders an HTML fragment that shows one access group's IP restriction. For users allowed to
 * manage access tokens, it adds an inline form to change the restriction. The form never submits
 * normally: its Save button carries the group's AJAX update URL, and hidden fields resend the
 * group name, the license type and every token's state along with the new mask.
 */
package views.html.tokens

import play.twirl.api._
import scala.collection.JavaConversions._
import controllers.routes
import models.AccessGroup
import models.Permission._
import views.html.utils.allowed

/** Fragment: a group's IP restriction (CIDR), editable through AccessTokens.ajaxUpdate. */
object subnetMaskPopup extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[AccessGroup,HtmlFormat.Appendable] {

  /**
   * Token fields are numbered from zero by zipWithIndex, as tokens[0].id, tokens[0].isActive,
   * tokens[0].maxUsers, then tokens[1] and so on, so the posted data binds back into an indexed
   * list. Users without the permission see only the description text.
   */
  def apply(group: AccessGroup): HtmlFormat.Appendable = _display_(Seq[Any](
    format.raw("<h4>IP restriction of "), group.getName, format.raw("</h4>\n<p>"),
    if (group.hasSubnetMask) Seq[Any]("Only clients from ", group.getSubnetMask, " may use this group.") else "Clients from any address may use this group.",
    format.raw("""</p>
<p class="second-row">Format: 0-255.0-255.0-255.0-255/1-32, e.g. 192.168.1.0/24. Leave empty for no restriction.</p>
"""),
    allowed(Array(MANAGE_ACCESS_TOKENS))(_display_(Seq[Any](
      format.raw("""<form class="form-inline" onsubmit="return false"><input type="hidden" name="name" value=""""), group.getName,
      format.raw(""""><input type="hidden" name="licenseType" value=""""), group.getLicenseType,
      format.raw(""""><input type="text" name="subnetMask" value=""""), group.getSubnetMask, format.raw("\">\n"),
      for ((t, i) <- group.getTokens.zipWithIndex) yield Seq[Any](
        format.raw("<input type=\"hidden\" name=\"tokens[" + i + "].id\" value=\""), t.getId,
        format.raw("\"><input type=\"hidden\" name=\"tokens[" + i + "].isActive\" value=\""), t.getIsActive,
        format.raw("\"><input type=\"hidden\" name=\"tokens[" + i + "].maxUsers\" value=\""), t.getMaxUsers, format.raw("\">\n")),
      format.raw("""<button class="btn" data-ajax-url=""""), routes.AccessTokens.ajaxUpdate(group.getId),
      format.raw("""">Save</button> <span class="ajax-result"></span></form>
"""))))))

  def render(group: AccessGroup): HtmlFormat.Appendable = apply(group)

  def f: (AccessGroup) => HtmlFormat.Appendable = (group) => apply(group)

  def ref: this.type = this
}
