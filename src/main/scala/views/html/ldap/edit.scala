/*
 * Renders the LDAP domain editor inside the shared frame: connection fields bound from the form, a
 * default role select and action buttons. For an existing domain it also shows the group-to-role
 * table. The hidden id field carries the domain id between posts. apply uses the same id to decide
 * whether to load the stored domain and draw ldapGroups.
 */
package views.html.ldap

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import controllers.routes
import models.{ LdapDomain, Role }
import org.apache.commons.lang.StringUtils
import com.talnolio.ls.Constants._
import com.talnolio.ls.service.LdapService
import views.html.layout.main
import views.html.ls_users.create.errors

/** New or existing LDAP domain; a blank password is not posted, so the stored one is kept. Group roles below for an existing domain. */
object edit extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[LdapDomain],HtmlFormat.Appendable] {

  /**
   * Unlike the activation helper, the field name is concatenated into raw markup, so it must be a
   * plain literal with no quotes. Only the bound value is escaped.
   */
  private def input(form: Form[LdapDomain], name: String, label: String) = Seq[Any](
    format.raw("<label>"), label, format.raw("</label><input type=\"text\" class=\"input-xlarge\" name=\"" + name + "\" value=\""), form(name).value, format.raw("\">\n"))

  def apply(form: Form[LdapDomain]): HtmlFormat.Appendable = {
    // The id is the bound form's string; StringUtils.isEmpty treats both null and "" as a new
    // domain with no group section.
    val id = form("id").value
    // The password input is never refilled from the form. Its onsubmit handler disables the input
    // when it is blank, and browsers leave disabled fields out of a submission. The default role
    // option is selected by comparing each role id, as a string, with defaultRole.id; the empty
    // first option posts a blank id. Each fill button submits the same form with its own name=1
    // pair added.
    _display_(main(SECTION_CONFIGURATION_LDAP, "ldap-edit")(_display_(Seq[Any](
      format.raw("<h2>LDAP domain</h2>\n"),
      errors(form),
      format.raw("""<form method="post" action=""""), routes.LdapController.saveDomain(),
      format.raw("""" onsubmit="if(!this.password.value)this.password.disabled=true">
<input type="hidden" name="id" value=""""), id, format.raw("""">
"""),
      input(form, "name", "Name"), input(form, "url", "URL (ldap://host:389)"), input(form, "baseDN", "Base DN"), input(form, "username", "Bind DN"),
      format.raw("""<label>Password</label><input type="password" class="input-xlarge" name="password">
"""),
      input(form, "userDN", "Users DN"), input(form, "groupDN", "Groups DN"), input(form, "userAttribute", "User filter ({} = login)"),
      input(form, "groupAttribute", "Group name attribute"), input(form, "memberAttribute", "Group member filter ({0} = user DN)"),
      format.raw("""<label>Default role</label><select name="defaultRole.id"><option value=""></option>"""),
      for (r <- Role.find.all()) yield Seq[Any](format.raw("<option value=\""), r.getId,
        format.raw(if (r.getId.toString == form("defaultRole.id").value) "\" selected>" else "\">"), r.getName, format.raw("</option>")),
      format.raw("""</select>
<div><button type="submit" class="btn btn-primary">Save</button> <button class="btn" data-ajax-url=""""), routes.LdapController.testConnection(),
      format.raw("""">Test connection</button> <button type="submit" class="btn" name="fill-with-active-directory" value="1">Fill for Active Directory</button>
<button type="submit" class="btn" name="fill-with-openldap" value="1">Fill for OpenLDAP</button> <a class="btn" href=""""), routes.LdapController.index(),
      format.raw("""">Cancel</a> <span class="ajax-result"></span></div>
</form>
"""),
      if (StringUtils.isEmpty(id)) "" else {
        // Reached only for a non-empty id, which toLong must parse as a number. The domain is
        // loaded from the database, not built from the form.
        val domain = LdapDomain.find.byId(id.toLong)
        // An LdapService is created for the loaded domain so ldapGroups can list its directory
        // groups. The surrounding div is the #ldap-groups element that the fragment's buttons name
        // as their data-target.
        Seq[Any](format.raw("""<div id="ldap-groups">"""), ldapGroups(domain, LdapService.createForDomain(domain)), format.raw("</div>\n"))
      }))))
  }

  def render(form: Form[LdapDomain]): HtmlFormat.Appendable = apply(form)

  def f: (Form[LdapDomain]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
