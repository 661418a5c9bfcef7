package views.html.utils

import play.twirl.api._

/** Renders a value that may be missing (e.g. a key absent from an event's JSON) as empty. */
object opt extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[Any,HtmlFormat.Appendable] {

  def apply(value: => Any): HtmlFormat.Appendable =
    try _display_(value) catch { case e: NullPointerException => HtmlFormat.empty }

  def render(value: Any): HtmlFormat.Appendable = apply(value)

  def f: (=> Any) => HtmlFormat.Appendable = (value) => apply(value)

  def ref: this.type = this
}
