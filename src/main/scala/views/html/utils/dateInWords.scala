/*
 * Formats how long ago a date was in coarse words, or renders nothing for a null date.
 */
package views.html.utils

import play.twirl.api._
import java.util.Date

/** Time elapsed since date, in words ("3 hours ago"). */
object dateInWords extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Date,HtmlFormat.Appendable] {

  def apply(date: Date): HtmlFormat.Appendable = if (date == null) HtmlFormat.empty else {
    // Counts whole minutes elapsed, truncated, so a future date gives a negative count and reads
    // as "just now".
    val m = (System.currentTimeMillis - date.getTime) / 60000
    def ago(n: Long, unit: String) = n + " " + unit + (if (n == 1) "" else "s") + " ago"
    // Each unit is also truncated: 150 minutes gives "2 hours ago", 119 gives "1 hour ago", and
    // 1440 to 2879 read as "yesterday".
    _display_(
      if (m < 1) "just now"
      else if (m < 60) ago(m, "minute")
      else if (m < 1440) ago(m / 60, "hour")
      else if (m < 2880) "yesterday"
      else if (m < 43200) ago(m / 1440, "day")
      else if (m < 525600) ago(m / 43200, "month")
      else ago(m / 525600, "year"))
  }

  def render(date: Date): HtmlFormat.Appendable = apply(date)

  def f: (Date) => HtmlFormat.Appendable = (date) => apply(date)

  def ref: this.type = this
}
