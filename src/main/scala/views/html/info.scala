package views.html

import play.twirl.api._
import views.html.layout.main

/** A title and a message; the message is trusted HTML written by the server. */
object info extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[String,String,HtmlFormat.Appendable] {

  def apply(title: String, message: String): HtmlFormat.Appendable = _display_(main(title, "info")(_display_(Seq[Any](
    format.raw("<h2>"), title, format.raw("</h2>\n<p>"), format.raw(message), format.raw("</p>\n")))))

  def render(title: String, message: String): HtmlFormat.Appendable = apply(title, message)

  def f: (String, String) => HtmlFormat.Appendable = (title, message) => apply(title, message)

  def ref: this.type = this
}
