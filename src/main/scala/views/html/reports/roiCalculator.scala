/*
 * Renders the ROI form and, when every input parses and the chosen currency has a price, a table
 * of yearly redeploy cost, yearly seat cost and the return between them. Inputs are read from the
 * form's raw values, so the result follows what was last submitted or loaded, even when validation
 * failed.
 */
package views.html.reports

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import controllers.routes
import models.RoiCalculator
import com.talnolio.ls.Constants._
import views.html.layout.main

/** ROI inputs (save / reset) and the yearly saving they imply against the JRebel price per seat in prices. */
object roiCalculator extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[Form[RoiCalculator],java.util.Map[String,java.lang.Double],HtmlFormat.Appendable] {

  /**
   * Working hours per developer per year, used in the saving and printed under the result table.
   */
  private val hoursPerYear = 1760

  /**
   * A missing or non-numeric value, such as "" or "abc", gives None instead of an exception.
   */
  private def num(form: Form[RoiCalculator], name: String): Option[Double] =
    try Some(form(name).value.toDouble) catch { case e: Exception => None }

  /**
   * One labelled text input holding its current raw value and, when the field has an error, the
   * translated message beside it.
   */
  private def input(form: Form[RoiCalculator], name: String, label: String) = Seq[Any](
    format.raw("<label>"), label, format.raw("""</label><input type="text" name="""" + name + """" value=""""), form(name).value, format.raw("\">\n"),
    Option(form.error(name)).map(e => Seq[Any](format.raw("""<span class="help-inline text-error">"""),
      play.i18n.Messages.get(e.message, e.arguments.toArray: _*), format.raw("</span>\n"))))

  def apply(form: Form[RoiCalculator], prices: java.util.Map[String,java.lang.Double]): HtmlFormat.Appendable = {
    // A null currency falls back to USD, both for the price lookup and for which option is
    // selected.
    val currency = Option(form("currency").value).getOrElse("USD")
    // The for over Options yields None, which renders nothing, if any input fails to parse or
    // prices has no entry for the currency.
    val result = for (devs <- num(form, "devCount"); wage <- num(form, "hourlyWage"); time <- num(form, "redeployTime");
      perHour <- num(form, "redeploysPerHour"); price <- Option(prices.get(currency))) yield {
      // Redeploy minutes per year turned into money. For example, 10 developers at 50 an hour with
      // 1 redeploy of 2 minutes per hour give 10 * 50 * 1760 * 1 * 2 / 60 = 29333 after rounding.
      val saved = devs * wage * hoursPerYear * perHour * time / 60
      // At a seat price of 500 this is 5000, so ROI shows (29333.3 - 5000) * 100 / 5000, about 487
      // %. A cost that is not above zero leaves the ROI cell empty instead of dividing by it.
      val cost = devs * price
      Seq[Any](format.raw("<table class=\"table\"><tr><th>Yearly cost of developer time spent redeploying</th><td>"), "%.0f %s".format(saved, currency),
        format.raw("</td></tr><tr><th>Yearly JRebel cost</th><td>"), "%.0f %s".format(cost, currency),
        format.raw("</td></tr><tr><th>Return on investment</th><td>"), if (cost > 0) "%.0f %%".format((saved - cost) * 100 / cost) else "",
        format.raw("</td></tr></table>\n<p class=\"second-row\">Assuming " + hoursPerYear + " working hours a year.</p>\n"))
    }
    // Only global errors are listed at the top; field errors sit beside their inputs. Both buttons
    // post to the same save route and differ only in the posted button value, save or reset.
    // Currencies are listed in sorted order.
    _display_(main(SECTION_ANALYTICS_ROI, "roi")(_display_(Seq[Any](
      format.raw("<h2>ROI Calculator</h2>\n"),
      for (e <- form.globalErrors) yield Seq[Any](format.raw("""<div class="alert alert-error">"""), play.i18n.Messages.get(e.message, e.arguments.toArray: _*), format.raw("</div>\n")),
      format.raw("""<form method="post" action=""""), routes.Reports.save(), format.raw("""">
<input type="hidden" name="id" value=""""), form("id").value, format.raw("""">
"""),
      input(form, "devCount", "Developers"),
      input(form, "hourlyWage", "Hourly wage"),
      input(form, "redeployTime", "Minutes per redeploy"),
      input(form, "redeploysPerHour", "Redeploys per hour"),
      format.raw("""<label>Currency</label><select name="currency">"""),
      for (c <- prices.keySet.toSeq.sorted) yield Seq[Any](format.raw(if (c == currency) "<option selected>" else "<option>"), c, format.raw("</option>")),
      format.raw("""</select>
<div><button type="submit" name="button" value="save" class="btn btn-primary">Save</button> <button type="submit" name="button" value="reset" class="btn">Reset</button></div>
</form>
"""), result))))
  }

  def render(form: Form[RoiCalculator], prices: java.util.Map[String,java.lang.Double]): HtmlFormat.Appendable = apply(form, prices)

  def f: (Form[RoiCalculator], java.util.Map[String,java.lang.Double]) => HtmlFormat.Appendable = (form, prices) => apply(form, prices)

  def ref: this.type = this
}
