/*
 * Renders the access-group page: a create form, then one box per group listing its tokens per
 * product. Managers also get inline edits, e-mail, regenerate, delete and removal of deactivated
 * URLs. Whether a user manages is decided in apply by the MANAGE_ACCESS_TOKENS check, so users
 * without it see read-only values. Token inputs use indexed names, tokens[i].field, so one post
 * binds a list of tokens.
 */
package views.html.rebel_users

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import java.util.{ List, Map, Set }
import controllers.routes
import models.{ AccessGroup, AccessToken, Lease, Product }
import models.Permission._
import com.talnolio.licensing.LicenseType
import com.talnolio.ls.Constants._
import views.html.layout.main
import views.html.ls_users.create.errors
import views.html.utils.{ allowed, confirmLink }

/** Access groups: create form, and per group its URL, tokens, users in use, edit, e-mail, regenerate, delete, old URLs. */
object groups extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template5[Form[AccessGroup],List[AccessGroup],Boolean,Boolean,Map[Product,Set[LicenseType]],HtmlFormat.Appendable] {

  /**
   * One licence-type option with its code as the value. It is selected when the code, as a string,
   * equals the submitted licenseType, so a failed create keeps the chosen type.
   */
  private def option(form: Form[AccessGroup], t: LicenseType) = Seq[Any](format.raw("<option value=\""), t.getCode,
    format.raw(if (t.getCode.toString == form("licenseType").value) "\" selected>" else "\">"), t.getName, format.raw("</option>"))

  /**
   * Managed-licence groups count the token's active managed users; other groups count the token's
   * active leases.
   */
  private def inUse(g: AccessGroup, t: AccessToken): Any =
    if (g.isUsingManagedLicense) AccessToken.findActiveManagedUsersCount(t.getId) else Lease.countActiveByToken(t)

  /**
   * Only types whose flag is true get an option, and apply calls this only when one flag is true,
   * so the select is never empty. Each product key becomes row i by its position in
   * products.keySet. The row holds a tokens[i].product checkbox, a hidden tokens[i].isActive fixed
   * to true, and a tokens[i].maxUsers box. After a failed create, row i is rechecked only when the
   * submitted tokens[i].product equals this product's name.
   */
  private def createForm(form: Form[AccessGroup], floating: Boolean, managed: Boolean, products: Map[Product, Set[LicenseType]]) = Seq[Any](
    format.raw("""<h3>New group</h3>
<form method="post" class="boxed" action=""""), routes.AccessTokens.save(), format.raw("""">
<label>Name</label><input type="text" name="name" maxlength="254" value=""""), form("name").value,
    format.raw(""""><label>IP restriction (CIDR, optional)</label><input type="text" name="subnetMask" value=""""), form("subnetMask").value,
    format.raw(""""><label>License type</label><select name="licenseType">"""),
    if (floating) option(form, LicenseType.LS_FLOATING) else "", if (managed) option(form, LicenseType.LS_MANAGED) else "",
    format.raw("</select>\n"),
    for ((p, i) <- products.keySet.toSeq.zipWithIndex) yield Seq[Any](
      format.raw("<label class=\"checkbox\"><input type=\"checkbox\" name=\"tokens[" + i + "].product\" value=\""), p.name,
      format.raw(if (p.name == form("tokens[" + i + "].product").value) "\" checked> " else "\"> "), p.name,
      format.raw("</label><input type=\"hidden\" name=\"tokens[" + i + "].isActive\" value=\"true\"><input type=\"text\" name=\"tokens[" + i + "].maxUsers\" placeholder=\"Seat limit (optional)\" value=\""),
      form("tokens[" + i + "].maxUsers").value, format.raw("\">\n")),
    format.raw("""<div><button type="submit" class="btn btn-primary">Create group</button></div>
</form>
"""))

  /**
   * Without manage, Active and Seat limit are plain text and only the token table is rendered.
   * With manage, row i carries a hidden tokens[i].id, an isActive checkbox and a maxUsers box, so
   * two tokens give tokens[0] and tokens[1]. Hidden name, subnetMask and licenseType fields hold
   * the group's current values, so the Save form carries the whole group. An unticked isActive
   * sends nothing for its row. Every user sees deactivated URLs, but only managers get Delete on
   * them.
   */
  private def group(g: AccessGroup, manage: Boolean) = Seq[Any](
    format.raw("""<div class="boxed"><h4>"""), g.getName, format.raw(""" <span class="second-row">("""), g.getLicenseTypeText, ", created ", g.getCreatedAt,
    format.raw(""")</span></h4>
<p>Access URL: <code>"""), g.getAccessUrl, format.raw("""</code> &nbsp; <a href="#" data-popup=""""), routes.AccessTokens.ajaxIpRestrictionsPopup(g.getId),
    format.raw("""">IP restriction: """), if (g.hasSubnetMask) g.getSubnetMask else "none", format.raw("""</a> &nbsp; <a href=""""),
    routes.RebelUsers.users(g.getId.toString), format.raw("""">Users</a></p>
<form class="form-inline" onsubmit="return false">
<table class="table"><thead><tr><th>Product</th><th>Active</th><th>Seat limit</th><th>In use</th></tr></thead><tbody>
"""),
    for ((t, i) <- g.getTokens.zipWithIndex) yield Seq[Any](format.raw("<tr><td>"), t.getProduct, format.raw("</td><td>"),
      if (!manage) Seq[Any](if (t.getIsActive) "yes" else "no", format.raw("</td><td>"), t.getMaxUsers)
      else Seq[Any](format.raw("<input type=\"hidden\" name=\"tokens[" + i + "].id\" value=\""), t.getId,
        format.raw("\"><input type=\"checkbox\" name=\"tokens[" + i + "].isActive\" value=\"true\"" + (if (t.getIsActive) " checked" else "") +
          "></td><td><input type=\"text\" class=\"input-small\" name=\"tokens[" + i + "].maxUsers\" value=\""), t.getMaxUsers, format.raw("\">")),
      format.raw("</td><td>"), inUse(g, t), format.raw(""" <a href="#" data-popup=""""), routes.AccessTokens.ajaxUniqueUsersPopup(t.getId),
      format.raw("""">unique users</a></td></tr>
""")),
    format.raw("</tbody></table>\n"),
    if (!manage) "" else Seq[Any](
      format.raw("""<input type="text" name="name" value=""""), g.getName, format.raw(""""><input type="hidden" name="subnetMask" value=""""), g.getSubnetMask,
      format.raw(""""><input type="hidden" name="licenseType" value=""""), g.getLicenseType,
      format.raw(""""> <button class="btn" data-ajax-url=""""), routes.AccessTokens.ajaxUpdate(g.getId), format.raw("""">Save</button>
<span class="ajax-result"></span>""")),
    format.raw("</form>\n"),
    if (!manage) "" else Seq[Any](
      format.raw("""<form class="form-inline" onsubmit="return false"><input type="hidden" name="token" value=""""), g.getAccessUrl,
      format.raw(""""><input type="text" name="email" placeholder="e-mail addresses, comma separated"> <button class="btn" data-ajax-url=""""),
      routes.AccessTokens.sendToken(), format.raw("""">Send URL by e-mail</button> <span class="ajax-result"></span></form>
<form class="form-inline" method="post" action=""""), routes.AccessTokens.regenerate(g.getId),
      format.raw(""""><input type="text" name="reason" placeholder="reason"> <button type="submit" class="btn">Regenerate URL</button> """),
      confirmLink(routes.AccessTokens.delete(g.getId).toString, "Are you sure you want to delete this group?", 'POST,
        format.raw("""class="btn btn-danger""""), format.raw("Delete group")),
      format.raw("</form>\n")),
    if (g.getAccessTokenUrls.isEmpty) "" else Seq[Any](format.raw("<p>Deactivated URLs:</p><ul>\n"),
      for (u <- g.getAccessTokenUrls.toSeq) yield Seq[Any](format.raw("<li><code>"), u.getAuthToken, format.raw("</code> "),
        u.getCreatedAt, " - ", u.getExpiredAt, format.raw(" <span class=\"second-row\">"), u.getReason, format.raw("</span> "),
        if (!manage) "" else confirmLink(routes.AccessTokens.deleteOldToken(u.getId).toString, "Delete this deactivated URL?", 'POST,
          format.raw("""class="btn btn-mini""""), format.raw("Delete")), format.raw("</li>\n")),
      format.raw("</ul>\n")),
    format.raw("</div>\n"))

  /**
   * Without an uploaded floating or managed licence, a hint replaces the create form, and both are
   * wrapped by allowed with MANAGE_ACCESS_TOKENS. An empty list adds "No groups yet.".
   * allowed.permitted is evaluated once per group to choose between the editable and the read-only
   * box.
   */
  def apply(form: Form[AccessGroup], groups: List[AccessGroup], floatingUploaded: Boolean, managedUploaded: Boolean, products: Map[Product, Set[LicenseType]]): HtmlFormat.Appendable =
    _display_(main(SECTION_UAG_GROUPS, "groups")(_display_(Seq[Any](
      format.raw("<h2>Groups</h2>\n"), errors(form),
      allowed(Array(MANAGE_ACCESS_TOKENS))(_display_(
        if (floatingUploaded || managedUploaded) createForm(form, floatingUploaded, managedUploaded, products)
        else format.raw("<p>Upload a license to create groups.</p>\n"))),
      if (groups.isEmpty) format.raw("<p>No groups yet.</p>\n") else "",
      for (g <- groups) yield group(g, allowed.permitted(Array(MANAGE_ACCESS_TOKENS)))))))

  def render(form: Form[AccessGroup], groups: List[AccessGroup], floatingUploaded: Boolean, managedUploaded: Boolean, products: Map[Product, Set[LicenseType]]): HtmlFormat.Appendable =
    apply(form, groups, floatingUploaded, managedUploaded, products)

  def f: (Form[AccessGroup], List[AccessGroup], Boolean, Boolean, Map[Product, Set[LicenseType]]) => HtmlFormat.Appendable =
    (form, groups, floatingUploaded, managedUploaded, products) => apply(form, groups, floatingUploaded, managedUploaded, products)

  def ref: this.type = this
}
