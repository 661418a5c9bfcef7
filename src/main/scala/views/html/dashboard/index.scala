/*
 * Renders the dashboard inside the shared frame with a chart box per ChartAreaInfo, a table of
 * access groups and the latest events. Links are shown only under their permissions. Chart boxes
 * carry their series and time range in data attributes for client script to draw. eventRow draws
 * each event row and receives the event before it as well.
 */
package views.html.dashboard

import play.twirl.api._
import scala.collection.JavaConversions._
import java.util.{ Date, List }
import controllers.routes
import models.{ AccessGroup, Event }
import models.Permission._
import com.talnolio.ls.Constants._
import com.talnolio.ls.util.ChartAreaInfo
import views.html.layout.main
import views.html.events.eventRow
import views.html.utils.allowed

/** Dashboard: one flot chart per ChartAreaInfo (time saved in hours), latest events, active groups. */
object index extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template6[List[AccessGroup],List[Event],List[ChartAreaInfo],Date,Date,java.lang.Integer,HtmlFormat.Appendable] {

  /**
   * A chart whose key ends in TimeSaved gets " (hours)" after its title and data-scale 3600000 (ms
   * per hour); other charts get no scale. Every chart gets the same data-min and data-max, from
   * and to as epoch milliseconds. The "No groups yet." row appears only for an empty list. Each
   * group's Users link passes its id as a string and needs VIEW_ACCESS_TOKENS. eventRow gets null
   * as the previous event for row 0 and the preceding list entry otherwise, so pairing follows the
   * caller's order.
   */
  def apply(groups: List[AccessGroup], events: List[Event], charts: List[ChartAreaInfo], from: Date, to: Date, interval: java.lang.Integer): HtmlFormat.Appendable =
    _display_(main(SECTION_DASHBOARD, "dashboard")(_display_(Seq[Any](
      format.raw("<h2>Dashboard</h2>\n"),
      for (c <- charts) yield Seq[Any](format.raw("""<div class="boxed"><h4><a href=""""), c.url, format.raw("""">"""), c.title,
        if (c.key.endsWith("TimeSaved")) " (hours)" else "", format.raw("""</a></h4><div class="chart" id=""""), c.key,
        format.raw("\" data-min=\""), from.getTime, format.raw("\" data-max=\""), to.getTime,
        format.raw(if (c.key.endsWith("TimeSaved")) """" data-scale="3600000" data-series="""" else """" data-series=""""), c.series.toString, format.raw("\"></div></div>\n")),
      format.raw("""<h3>Groups</h3>
<div class="boxed with-table"><table class="table table-striped">
<thead><tr><th>Group</th><th>License type</th><th>Access URL</th><th></th></tr></thead>
<tbody>
"""),
      if (groups.isEmpty) Seq[Any](format.raw("<tr><td colspan=\"4\">No groups yet.</td></tr>\n")) else "",
      for (g <- groups) yield Seq[Any](format.raw("<tr><td>"), g.getName, format.raw("</td><td>"), g.getLicenseTypeText,
        format.raw("</td><td><code>"), g.getAccessUrl, format.raw("""</code></td><td class="actions">"""),
        allowed(Array(VIEW_ACCESS_TOKENS))(_display_(Seq[Any](format.raw("""<a href=""""), routes.RebelUsers.users(g.getId.toString), format.raw("""">Users</a>""")))),
        format.raw("</td></tr>\n")),
      format.raw("""</tbody></table></div>
<h3>Latest events</h3>
<div class="boxed with-table"><table class="table table-striped"><tbody>
"""),
      for (i <- 0 until events.size) yield eventRow(events.get(i), if (i == 0) null else events.get(i - 1)),
      format.raw("</tbody></table></div>\n"),
      allowed(Array(VIEW_HISTORY))(_display_(Seq[Any](format.raw("""<p><a href=""""), routes.Events.index(0, "created_at", "desc"), format.raw("""">All events</a></p>
"""))))))))

  def render(groups: List[AccessGroup], events: List[Event], charts: List[ChartAreaInfo], from: Date, to: Date, interval: java.lang.Integer): HtmlFormat.Appendable =
    apply(groups, events, charts, from, to, interval)

  def f: (List[AccessGroup], List[Event], List[ChartAreaInfo], Date, Date, java.lang.Integer) => HtmlFormat.Appendable =
    (groups, events, charts, from, to, interval) => apply(groups, events, charts, from, to, interval)

  def ref: this.type = this
}
