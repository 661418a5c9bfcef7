/*
 * Renders the time-saved chart page by passing usageHistory.page its own section, routes and
 * scale. Only available products whose supportsTimeSaved is true get a tab.
 */
package views.html.charts

import play.twirl.api._
import scala.collection.JavaConversions._
import com.fasterxml.jackson.databind.node.ObjectNode
import controllers.{ Charts, routes }
import com.talnolio.ls.Constants._
import com.talnolio.ls.util.ChartConfigurationProps

/** Time saved by skipped redeploys (series values are ms, drawn in hours); products that support it only. */
object timeSaved extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[ChartConfigurationProps,ObjectNode,HtmlFormat.Appendable] {

  def apply(props: ChartConfigurationProps, chartData: ObjectNode): HtmlFormat.Appendable =
    // 3600000 is 60 × 60 × 1000, the milliseconds in an hour. It becomes the chart's data-scale
    // attribute and matches the "Hours saved" caption; for example, 7200000 ms is two hours.
    usageHistory.page(props, chartData, SECTION_ANALYTICS_TIME_SAVED, Charts.getAvailableProducts.filter(_.supportsTimeSaved),
      p => routes.Charts.timeSaved(p.name), routes.Charts.getTimeSavedSeries(), routes.Charts.getTimeSavedSeriesCSV(), 3600000, "Hours saved")

  def render(props: ChartConfigurationProps, chartData: ObjectNode): HtmlFormat.Appendable = apply(props, chartData)

  def f: (ChartConfigurationProps, ObjectNode) => HtmlFormat.Appendable = (props, chartData) => apply(props, chartData)

  def ref: this.type = this
}
