/*
 * Renders the login page inside the main layout, showing form errors and then a form posting
 * email, password, an optional LDAP domain choice and a remember flag to the authenticate route.
 * The domain list is read on every render. The submitted email and domain are written back into
 * the inputs, so a failed attempt is redisplayed as entered.
 */
package views.html

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import controllers.routes
import controllers.Application.Login
import models.LdapDomain
import views.html.layout.main
import views.html.ls_users.create.errors

/** Login form: email, password, remember, domain.id (LDAP domain select, shown only when domains exist). */
object login extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[Login],HtmlFormat.Appendable] {

  /**
   * Text values such as the email and domain names are escaped by _display_, while the format.raw
   * pieces go in as markup. A domain option is marked selected when its id, as a string, equals
   * the submitted domain.id. The blank "Local account" option posts an empty domain.id.
   */
  def apply(form: Form[Login]): HtmlFormat.Appendable = {
    // Queried on each call. An empty result hides the whole Domain select, so the post then
    // carries no domain.id field at all.
    val domains = LdapDomain.find.all()
    _display_(main("Login", "login")(_display_(Seq[Any](
      format.raw("<h2>Login</h2>\n"), errors(form),
      format.raw("""<form method="post" action=""""), routes.Application.authenticate(), format.raw("""">
<label>E-mail</label><input type="text" name="email" value=""""), form("email").value, format.raw("""">
<label>Password</label><input type="password" name="password">
"""),
      if (domains.isEmpty) "" else Seq[Any](format.raw("""<label>Domain</label><select name="domain.id"><option value="">Local account</option>"""),
        for (d <- domains) yield Seq[Any](format.raw("""<option value=""""), d.getId,
          format.raw(if (d.getId.toString == form("domain.id").value) """" selected>""" else """">"""), d.getName, format.raw("</option>")),
        format.raw("</select>\n")),
      format.raw("""<label class="checkbox"><input type="checkbox" name="remember" value="true"> Remember me</label>
<button type="submit" class="btn btn-primary">Login</button>
</form>
""")))))
  }

  def render(form: Form[Login]): HtmlFormat.Appendable = apply(form)

  def f: (Form[Login]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
