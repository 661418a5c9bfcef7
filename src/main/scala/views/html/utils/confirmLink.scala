/*
 * Builds an anchor that does nothing by itself. It carries the target URL, the HTTP method and the
 * confirmation text in data attributes for a script to act on.
 */
package views.html.utils

import play.twirl.api._

/** A link that asks for confirmation (message is HTML) before going to url with method; see main.js. */
object confirmLink extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template5[String,String,Symbol,Html,Html,HtmlFormat.Appendable] {

  /**
   * url and message are escaped, and method prints by its name, so 'POST gives POST. attrs and
   * content are inserted unescaped.
   */
  def apply(url: String, message: String, method: Symbol, attrs: Html, content: Html): HtmlFormat.Appendable =
    _display_(Seq[Any](format.raw("""<a href="#" data-confirm-url=""""), url, format.raw("""" data-confirm-method=""""), method.name,
      format.raw("""" data-confirm-message=""""), message, format.raw("""" """), attrs, format.raw(""">"""), content, format.raw("""</a>""")))

  def render(url: String, message: String, method: Symbol, attrs: Html, content: Html): HtmlFormat.Appendable = apply(url, message, method, attrs, content)

  def f: (String, String, Symbol, Html, Html) => HtmlFormat.Appendable = (url, message, method, attrs, content) => apply(url, message, method, attrs, content)

  def ref: this.type = this
}
