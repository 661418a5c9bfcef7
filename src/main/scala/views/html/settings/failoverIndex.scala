/*
 * Renders the form that makes this server a failover. It posts the primary server's URL and a
 * primary user's REST API token to the failover save route, with errors above and Cancel back to
 * the failover index.
 */
package views.html.settings

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import controllers.routes
import models.Setting.FailoverSettings
import com.talnolio.ls.Constants._
import views.html.layout.main
import views.html.ls_users.create.errors

/** This server as failover: the primary's URL and the REST token of a primary user allowed to configure failover. */
object failoverIndex extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Form[FailoverSettings],HtmlFormat.Appendable] {

  /**
   * Both inputs are refilled from the form, so a rejected save keeps what was typed. Test is its
   * own button carrying the test-connection route in data-ajax-url rather than a form action,
   * placed beside an ajax-result span like the inline actions on other pages.
   */
  def apply(form: Form[FailoverSettings]): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_FAILOVER, "failover-edit")(_display_(Seq[Any](
    format.raw("<h2>Failover</h2>\n"),
    errors(form),
    format.raw("""<form method="post" action=""""), routes.SettingsController.failoverSave(), format.raw("""">
<label>Primary server URL</label><input type="text" name="url" class="input-xlarge" value=""""), form("url").value, format.raw("""">
<label>Primary user's REST API token</label><input type="text" name="token" class="input-xlarge" value=""""), form("token").value, format.raw("""">
<div><button type="submit" class="btn btn-primary">Save</button> <button class="btn" data-ajax-url=""""), routes.SettingsController.failoverTestConnection(),
    format.raw("""">Test</button> <a class="btn" href=""""), routes.SettingsController.failoverIndex(), format.raw("""">Cancel</a> <span class="ajax-result"></span></div>
</form>
""")))))

  def render(form: Form[FailoverSettings]): HtmlFormat.Appendable = apply(form)

  def f: (Form[FailoverSettings]) => HtmlFormat.Appendable = (form) => apply(form)

  def ref: this.type = this
}
