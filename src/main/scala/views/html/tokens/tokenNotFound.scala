/*
 * Renders a complete standalone HTML page, not wrapped in the shared layout, telling a browser
 * visitor that the opened address is a group URL meant for the activation dialog.
 */
package views.html.tokens

import play.twirl.api._
import play.mvc.Http.RequestHeader
import controllers.routes

/** Shown when a group access URL is opened in a browser; standalone (rendered from Global.onHandlerNotFound). */
object tokenNotFound extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[RequestHeader,HtmlFormat.Appendable] {

  /**
   * Host and path are joined with no scheme, so a request for host:8080 with path /a/b shows
   * host:8080/a/b and drops any query string.
   */
  def apply(request: RequestHeader): HtmlFormat.Appendable = _display_(Seq[Any](format.raw("""<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>License Server URL</title></head>
<body>
<h2>This is a License Server group URL</h2>
<p>Paste this URL into the JRebel or XRebel activation dialog to get a license from this License Server:</p>
<p><code>"""), request.host + request.path, format.raw("""</code></p>
<p><a href=""""), routes.Dashboard.index(), format.raw("""">Go to the dashboard</a></p>
</body></html>
""")))

  def render(request: RequestHeader): HtmlFormat.Appendable = apply(request)

  def f: (RequestHeader) => HtmlFormat.Appendable = (request) => apply(request)

  def ref: this.type = this
}
