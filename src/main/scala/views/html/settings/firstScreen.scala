/*
 * Renders the failover overview from two stored settings read on each call: the URL of a failover
 * registered with this server, and the URL of the primary this server backs up. The two checks are
 * independent, so one page can show both a registered failover and this server's own primary.
 */
package views.html.settings

import play.twirl.api._
import controllers.routes
import models.Setting
import org.apache.commons.lang.StringUtils
import com.talnolio.ls.Constants._
import com.talnolio.ls.util.NetworkUtil
import views.html.layout.main

/** Failover state: a failover registered with this primary, this server's own primary, or how to set one up. */
object firstScreen extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template0[HtmlFormat.Appendable] {

  /**
   * Wraps a single submit button in its own POST form, so the remove actions are posted rather
   * than followed as links.
   */
  private def postButton(url: Any, label: String) = Seq[Any](format.raw("""<form method="post" class="form-inline" action=""""), url,
    format.raw(""""><button type="submit" class="btn">"""), label, format.raw("</button></form>\n"))

  def apply(): HtmlFormat.Appendable = {
    val failoverUrl = Setting.getFailoverUrl
    val primaryUrl = Setting.getPrimaryUrl
    // StringUtils.isEmpty counts both null and "" as unset. Without a primary, the page explains
    // the setup and shows this server's own URL from NetworkUtil. Otherwise it names the primary
    // and offers Edit and Remove configuration.
    _display_(main(SECTION_CONFIGURATION_FAILOVER, "failover")(_display_(Seq[Any](
      format.raw("<h2>Failover</h2>\n"),
      if (StringUtils.isEmpty(failoverUrl)) "" else Seq[Any](format.raw("<p>Failover server registered for this server: <strong>"), failoverUrl,
        format.raw("</strong></p>\n"), postButton(routes.SettingsController.deleteMyFailover(), "Remove failover server")),
      if (StringUtils.isEmpty(primaryUrl)) Seq[Any](format.raw("""<p>To make this server the failover of a primary License Server, enter the primary's URL and
the REST API token of a primary user holding the "Configure a failover server" permission.
This server's URL is <strong>"""), NetworkUtil.getMyUrl, format.raw("""</strong>.</p>
<p><a class="btn btn-primary" href=""""), routes.SettingsController.failoverEdit(), format.raw("""">Configure</a></p>
"""))
      else Seq[Any](format.raw("<p>This server is the failover of the primary server <strong>"), primaryUrl, format.raw("""</strong>.</p>
<p><a class="btn" href=""""), routes.SettingsController.failoverEdit(), format.raw("""">Edit</a></p>
"""), postButton(routes.SettingsController.failoverConfigDelete(), "Remove configuration"))))))
  }

  def render(): HtmlFormat.Appendable = apply()

  def f: () => HtmlFormat.Appendable = () => apply()

  def ref: this.type = this
}
