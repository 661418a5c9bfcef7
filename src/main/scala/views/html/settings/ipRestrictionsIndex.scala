/*
 * Lists the allowed IP ranges as a table inside the shared layout, with one row per entry of the
 * given Java list. Each row has an edit link and a delete link that asks for confirmation first.
 * The rows come from the list as converted by JavaConversions, so an empty list gives a table with
 * no rows.
 */
package views.html.settings

import play.twirl.api._
import scala.collection.JavaConversions._
import controllers.routes
import com.talnolio.ls.Constants._
import views.html.layout.main
import views.html.utils.confirmLink

/** Allowed IP ranges (CIDR) for the web interface. */
object ipRestrictionsIndex extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[java.util.List[String],HtmlFormat.Appendable] {

  def apply(subnets: java.util.List[String]): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_IP_RESTRICTIONS, "ip-restrictions")(_display_(Seq[Any](
    format.raw("""<h2>IP Restrictions</h2>
<p>Only these IP ranges may open the web interface. An empty list allows everyone; localhost is always allowed; /api/ and /jrebel/ are not restricted.</p>
<p><a class="btn" href=""""), routes.SettingsController.ipRestrictionsAdd(), format.raw("""">Add range</a></p>
<table class="table table-striped"><tbody>
"""),
    for (s <- subnets) yield Seq[Any](format.raw("<tr><td>"), s, format.raw("""</td><td class="actions"><a class="btn" href=""""),
      routes.SettingsController.ipRestrictionsEdit(s, s), format.raw("""">Edit</a> """),
      confirmLink(routes.SettingsController.ipRestrictionsDelete(s).toString, "Delete range " + HtmlFormat.escape(s).body + "?", 'POST,
        format.raw("""class="btn""""), format.raw("Delete")), format.raw("</td></tr>\n")),
    format.raw("</tbody></table>\n")))))

  def render(subnets: java.util.List[String]): HtmlFormat.Appendable = apply(subnets)

  def f: (java.util.List[String]) => HtmlFormat.Appendable = (subnets) => apply(subnets)

  def ref: this.type = this
}
