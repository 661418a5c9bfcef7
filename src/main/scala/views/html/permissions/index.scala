/*
 * Renders the roles grid, one row per role and one column per Permission value, with inline name
 * and description editing, a checkbox per permission and a delete action. Editing and toggling do
 * not post the page. The controls carry data-ajax-url attributes instead.
 */
package views.html.permissions

import play.twirl.api._
import scala.collection.JavaConversions._
import controllers.routes
import models.{ Permission, Role }
import com.talnolio.ls.Constants._
import views.html.layout.main
import views.html.utils.confirmLink

/** Roles by permissions: checkboxes toggle a permission, name and description are saved inline (both by ajax). */
object index extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[java.util.List[Role],HtmlFormat.Appendable] {

  /**
   * Header and body cells both walk Permission.values, so the columns line up. Each checkbox
   * carries data-params with id and permission; the &amp; reads as & once the attribute is parsed,
   * so role 7 and permission X give "id=7&permission=X". Its data-result points at span
   * role-7-result in the same row. A box is checked when the role's permissions contain that
   * value. The role name is HTML-escaped before it goes into the delete confirmation.
   */
  def apply(roles: java.util.List[Role]): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_PERMISSIONS, "permissions")(_display_(Seq[Any](
    format.raw("""<h2>Permissions</h2>
<p><a class="btn" href=""""), routes.Permissions.create(), format.raw("""">Create role</a></p>
<table class="table table-striped">
<thead><tr><th>Role</th>"""),
    for (p <- Permission.values.toSeq) yield Seq[Any](format.raw("<th>"), p.description, format.raw("</th>")),
    format.raw("""<th class="actions">Actions</th></tr></thead>
<tbody>
"""),
    for (r <- roles) yield Seq[Any](
      format.raw("""<tr><td><form onsubmit="return false"><input type="text" name="name" class="input-medium" value=""""), r.getName,
      format.raw(""""><br><input type="text" name="description" class="input-medium" value=""""), r.getDescription,
      format.raw(""""><br><button class="btn" data-ajax-url=""""), routes.Permissions.ajaxUpdate(r.getId), format.raw("""">Save</button> <span class="ajax-result"></span></form></td>"""),
      for (p <- Permission.values.toSeq) yield Seq[Any](format.raw("""<td><input type="checkbox" name="toAdd" data-result="#role-"""), r.getId,
        format.raw("""-result" data-ajax-url=""""), routes.Permissions.updatePermission(), format.raw("""" data-params="id="""), r.getId,
        format.raw("&amp;permission=" + p.name + "\""), format.raw(if (r.getPermissions.contains(p)) " checked></td>" else "></td>")),
      format.raw("""<td class="actions"><span id="role-"""), r.getId, format.raw("""-result"></span> """),
      confirmLink(routes.Permissions.delete(r.getId).toString, "Delete role " + HtmlFormat.escape(r.getName).body + "?", 'POST,
        format.raw("""class="btn""""), format.raw("Delete")),
      format.raw("</td></tr>\n")),
    format.raw("</tbody>\n</table>\n")))))

  def render(roles: java.util.List[Role]): HtmlFormat.Appendable = apply(roles)

  def f: (java.util.List[Role]) => HtmlFormat.Appendable = (roles) => apply(roles)

  def ref: this.type = this
}
