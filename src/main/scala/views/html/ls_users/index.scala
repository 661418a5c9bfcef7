/*
 * Renders the user table, one row per user with email, role, domain, formatted creation time and
 * actions, plus a link to the add form. The session from the implicit request context decides
 * which row gets no Delete button.
 */
package views.html.ls_users

import play.twirl.api._
import play.mvc.Http.Context.Implicit._
import scala.collection.JavaConversions._
import controllers.routes
import models.LicenseServerUser
import com.talnolio.ls.Constants._
import com.talnolio.ls.util.DateUtil
import views.html.layout.main
import views.html.utils.confirmLink

/** License Server users: list, add, edit (local users only), delete (not oneself). */
object index extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[java.util.List[LicenseServerUser],HtmlFormat.Appendable] {

  /**
   * A null role renders as an empty cell through Option. A null domain shows "local", and only
   * such rows get an Edit link. Delete is left out when the row's email equals the session email.
   * Otherwise the email is HTML-escaped before it is joined into the confirmation text, which
   * confirmLink receives together with POST.
   */
  def apply(users: java.util.List[LicenseServerUser]): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_USERS, "ls-users")(_display_(Seq[Any](
    format.raw("""<h2>Users</h2>
<p><a class="btn" href=""""), routes.LicenseServerUsers.create(), format.raw("""">Add user</a></p>
<table class="table table-striped">
<thead><tr><th>E-mail</th><th>Role</th><th>Domain</th><th>Created</th><th class="actions">Actions</th></tr></thead>
<tbody>
"""),
    for (u <- users) yield Seq[Any](
      format.raw("<tr><td>"), u.getEmail, format.raw("</td><td>"), Option(u.getRole).map(_.getName),
      format.raw("</td><td>"), if (u.getDomain == null) "local" else u.getDomain.getName,
      format.raw("</td><td>"), DateUtil.toUiDateFormat(u.getCreatedAt), format.raw("""</td><td class="actions">"""),
      if (u.getDomain != null) "" else Seq[Any](format.raw("""<a class="btn" href=""""), routes.LicenseServerUsers.edit(u.getId), format.raw("""">Edit</a> """)),
      if (u.getEmail == session.get("email")) "" else confirmLink(routes.LicenseServerUsers.delete(u.getId).toString,
        "Delete user " + HtmlFormat.escape(u.getEmail).body + "?", 'POST, format.raw("""class="btn""""), format.raw("Delete")),
      format.raw("</td></tr>\n")),
    format.raw("</tbody>\n</table>\n")))))

  def render(users: java.util.List[LicenseServerUser]): HtmlFormat.Appendable = apply(users)

  def f: (java.util.List[LicenseServerUser]) => HtmlFormat.Appendable = (users) => apply(users)

  def ref: this.type = this
}
