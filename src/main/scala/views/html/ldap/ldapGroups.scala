/*
 * Renders the group-to-role table for one LDAP domain and an inline form for adding a mapping. It
 * has no page frame, so it can be swapped into #ldap-groups. Each row's role select and delete
 * button, and the add button, carry their action URL in data-ajax-url. data-target and data-result
 * name the elements that receive responses.
 */
package views.html.ldap

import play.twirl.api._
import scala.collection.JavaConversions._
import controllers.routes
import models.{ LdapDomain, LdapGroupRole, Role }
import com.talnolio.ls.service.LdapService

/** Directory groups mapped to roles (content of #ldap-groups; add and delete answer with this fragment). */
object ldapGroups extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[LdapDomain,LdapService,HtmlFormat.Appendable] {

  /**
   * Builds an option for every role, selecting the one whose id equals selected's id. A null
   * selected marks no option, which is how the add form starts.
   */
  private def roles(selected: Role) = for (r <- Role.find.all()) yield Seq[Any](format.raw("<option value=\""), r.getId,
    format.raw(if (selected != null && r.getId == selected.getId) "\" selected>" else "\">"), r.getName, format.raw("</option>"))

  /**
   * Role.find.all() runs once per mapping row and once more for the add form. Directory groups
   * come from getLdapGroups as (id, name) pairs: the id is the posted value and the name is shown.
   * The hidden domainId tells the save action which domain the mapping belongs to. The form's
   * onsubmit returns false, so pressing Enter does not post the page.
   */
  def apply(domain: LdapDomain, ldapService: LdapService): HtmlFormat.Appendable = _display_(Seq[Any](
    format.raw("""<h3>Group roles</h3>
<table class="table table-striped"><tbody>
"""),
    for (g <- LdapGroupRole.findRolesForDomain(domain.getId)) yield Seq[Any](format.raw("<tr><td>"), g.getGroupName,
      format.raw(""" <span class="second-row">"""), g.getGroupId, format.raw("""</span></td><td><select name="role" data-result="#ldap-group-result" data-ajax-url=""""),
      routes.LdapController.updateGroup(g.getId), format.raw("""">"""), roles(g.getRole), format.raw("""</select></td><td class="actions"><button class="btn" data-target="#ldap-groups" data-ajax-url=""""),
      routes.LdapController.deleteGroup(g.getId), format.raw("""">Delete</button></td></tr>
""")),
    format.raw("""</tbody></table>
<span id="ldap-group-result"></span>
<form class="form-inline" onsubmit="return false"><input type="hidden" name="domainId" value=""""), domain.getId, format.raw(""""> Group <select name="group">"""),
    for ((id, name) <- ldapService.getLdapGroups) yield Seq[Any](format.raw("<option value=\""), id, format.raw("\">"), name, format.raw("</option>")),
    format.raw("""</select> Role <select name="role">"""), roles(null), format.raw("""</select> <button class="btn" data-target="#ldap-groups" data-ajax-url=""""),
    routes.LdapController.saveGroup(), format.raw("""">Add</button> <span class="ajax-result"></span></form>
""")))

  def render(domain: LdapDomain, ldapService: LdapService): HtmlFormat.Appendable = apply(domain, ldapService)

  def f: (LdapDomain, LdapService) => HtmlFormat.Appendable = (domain, ldapService) => apply(domain, ldapService)

  def ref: this.type = this
}
