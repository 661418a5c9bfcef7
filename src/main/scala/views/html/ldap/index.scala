/*
 * Lists the configured LDAP domains inside the shared frame, above an Add domain button. Each row
 * shows the name, URL and the count of users linked to the domain, with an Edit link and a
 * confirmed Delete.
 */
package views.html.ldap

import play.twirl.api._
import scala.collection.JavaConversions._
import controllers.routes
import models.{ LdapDomain, LicenseServerUser }
import com.talnolio.ls.Constants._
import views.html.layout.main
import views.html.utils.confirmLink

/** LDAP domains with their user counts. */
object index extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[java.util.List[LdapDomain],HtmlFormat.Appendable] {

  /**
   * countWithDomain runs once per row. The domain name is escaped with HtmlFormat.escape before it
   * goes into the confirmation text; for example, a domain named A&B gives "Delete domain
   * A&amp;B?". Delete uses POST, with raw markup for the link's class attribute and label.
   */
  def apply(domains: java.util.List[LdapDomain]): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_LDAP, "ldap")(_display_(Seq[Any](
    format.raw("""<h2>LDAP</h2>
<p><a class="btn" href=""""), routes.LdapController.newDomain(), format.raw("""">Add domain</a></p>
<table class="table table-striped">
<thead><tr><th>Domain</th><th>URL</th><th>Users</th><th class="actions">Actions</th></tr></thead>
<tbody>
"""),
    for (d <- domains) yield Seq[Any](format.raw("<tr><td>"), d.getName, format.raw("</td><td>"), d.getUrl, format.raw("</td><td>"),
      LicenseServerUser.countWithDomain(d), format.raw("""</td><td class="actions"><a class="btn" href=""""), routes.LdapController.edit(d.getId),
      format.raw("""">Edit</a> """), confirmLink(routes.LdapController.delete(d.getId).toString, "Delete domain " + HtmlFormat.escape(d.getName).body + "?",
        'POST, format.raw("""class="btn""""), format.raw("Delete")), format.raw("</td></tr>\n")),
    format.raw("</tbody>\n</table>\n")))))

  def render(domains: java.util.List[LdapDomain]): HtmlFormat.Appendable = apply(domains)

  def f: (java.util.List[LdapDomain]) => HtmlFormat.Appendable = (domains) => apply(domains)

  def ref: this.type = this
}
