/*
 * Renders the create-role form, which posts name, description and the chosen permissions to the
 * save route, with Cancel back to the roles index.
 */
package views.html.permissions

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import controllers.routes
import models.{ Permission, Role }
import com.talnolio.ls.Constants._
import views.html.layout.main
import views.html.ls_users.create.errors

/** New role: name, description and the repeated key permissions (one per checked box). */
object create extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[Role],HtmlFormat.Appendable] {

  /**
   * Name and description are refilled from the form. One checkbox is listed per Permission value
   * in declaration order, and each starts unchecked and posts its name under the shared key
   * permissions. Three ticked boxes therefore post three permissions values.
   */
  def apply(form: Form[Role]): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_PERMISSIONS, "permissions-create")(_display_(Seq[Any](
    format.raw("<h2>Create role</h2>\n"),
    errors(form),
    format.raw("""<form method="post" action=""""), routes.Permissions.save(), format.raw("""">
<label>Name</label><input type="text" name="name" value=""""), form("name").value, format.raw("""">
<label>Description</label><input type="text" name="description" value=""""), form("description").value, format.raw("""">
<label>Permissions</label>
"""),
    for (p <- Permission.values.toSeq) yield Seq[Any](format.raw("""<label class="checkbox"><input type="checkbox" name="permissions" value="""" + p.name + """"> """),
      p.description, format.raw("</label>\n")),
    format.raw("""<div><button type="submit" class="btn btn-primary">Save</button> <a class="btn" href=""""), routes.Permissions.index(), format.raw("""">Cancel</a></div>
</form>
""")))))

  def render(form: Form[Role]): HtmlFormat.Appendable = apply(form)

  def f: (Form[Role]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
