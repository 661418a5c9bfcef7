/*
 * Renders a chart page for one product inside the shared frame, with product tabs, a form and a
 * chart container. The form holds the interval, date range and token checkboxes. The chart
 * container is preloaded with series JSON. page does the drawing for any chart section, apply
 * fills it in for seats in use, and timeSaved calls page with its own products, routes and scale.
 * The form has no action and carries the series and CSV URLs only in data attributes, so fetching
 * is left to client script.
 */
package views.html.charts

import play.twirl.api._
import scala.collection.JavaConversions._
import java.util.Calendar
import com.fasterxml.jackson.databind.node.ObjectNode
import play.api.mvc.Call
import controllers.{ Charts, routes }
import models.Product
import com.talnolio.ls.Constants._
import com.talnolio.ls.util.{ ChartConfigurationProps, DateUtil }
import views.html.layout.main

/** Seats in use over time; page is shared with timeSaved (chart drawn by the form.chart-form hook of main.js). */
object usageHistory extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[ChartConfigurationProps,ObjectNode,HtmlFormat.Appendable] {

  /**
   * The tab whose product equals props.product is marked active. The interval option whose
   * Calendar constant equals props.interval is selected; for example, Daily has value
   * Calendar.DAY_OF_MONTH (5). Only the checkbox whose token id equals props.totalToken's id
   * starts checked. link builds each tab URL, and scale and unit go to the chart div and caption.
   * chartData is serialized to JSON text and escaped by _display_, so its quotes become entities
   * and the data-series attribute stays intact.
   */
  def page(props: ChartConfigurationProps, chartData: ObjectNode, section: String, products: Seq[Product], link: Product => Call,
      seriesUrl: Call, csvUrl: Call, scale: Int, unit: String): HtmlFormat.Appendable = _display_(main(section, "chart")(_display_(Seq[Any](
    format.raw("<h2>"), section, format.raw(" &ndash; "), props.product.name, format.raw("</h2>\n<ul class=\"nav nav-pills\">"),
    for (p <- products) yield Seq[Any](format.raw(if (p == props.product) "<li class=\"active\">" else "<li>"),
      format.raw("<a href=\""), link(p), format.raw("\">"), p.name, format.raw("</a></li>")),
    format.raw("""</ul>
<form class="chart-form form-inline" data-chart="#chart" data-series-url=""""), seriesUrl, format.raw("""" data-csv-url=""""), csvUrl, format.raw("""">
<select name="interval" class="input-small">"""),
    for ((v, l) <- Seq(Calendar.HOUR_OF_DAY -> "Hourly", Calendar.DAY_OF_MONTH -> "Daily", Calendar.MONTH -> "Monthly")) yield Seq[Any](
      format.raw("<option value=\"" + v + (if (v == props.interval) "\" selected>" else "\">")), l, format.raw("</option>")),
    format.raw("""</select>
From <input type="text" name="from" class="input-small" value=""""), DateUtil.toUiDateFormat(props.from),
    format.raw(""""> to <input type="text" name="to" class="input-small" value=""""), DateUtil.toUiDateFormat(props.to),
    format.raw(""""> <span class="second-row">(yyyy-mm-dd)</span> <a class="btn chart-csv" href="#">CSV</a>
<div>"""),
    for (t <- props.tokens) yield Seq[Any](format.raw("""<label class="checkbox inline"><input type="checkbox" class="chart-token" value=""""), t.getId,
      format.raw("\" data-label=\""), t.getGroup.getNameForCharts, format.raw(if (t.getId == props.totalToken.getId) "\" checked> " else "\"> "),
      t.getGroup.getNameForCharts, format.raw("</label>\n")),
    format.raw("""</div>
</form>
<p class="second-row">"""), unit, format.raw("""</p>
<div id="chart" style="height:400px" data-scale="""" + scale + """" data-series=""""), chartData.toString, format.raw(""""></div>
""")))))

  /**
   * Seats in use lists every available product and uses scale 1, so series values go to the chart
   * unchanged.
   */
  def apply(props: ChartConfigurationProps, chartData: ObjectNode): HtmlFormat.Appendable =
    page(props, chartData, SECTION_ANALYTICS_SEATS_IN_USE, Charts.getAvailableProducts, p => routes.Charts.usageHistory(p.name),
      routes.Charts.getSeatsInUseSeries(), routes.Charts.getSeatsInUseSeriesCSV(), 1, "Seats in use")

  def render(props: ChartConfigurationProps, chartData: ObjectNode): HtmlFormat.Appendable = apply(props, chartData)

  def f: (ChartConfigurationProps, ObjectNode) => HtmlFormat.Appendable = (props, chartData) => apply(props, chartData)

  def ref: this.type = this
}
