/*
 * Renders a standalone not-found HTML page that shows the requested path and links back to the
 * dashboard, without the shared page frame; render, f and ref all delegate to apply.
 */
package views.html

import play.twirl.api._
import play.mvc.Http.RequestHeader
import controllers.routes

/** 404 page, standalone (rendered from Global.onHandlerNotFound). */
object actionNotFound extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[RequestHeader,HtmlFormat.Appendable] {

  /**
   * request.path goes through _display_ without format.raw, so it is HTML-escaped, unlike the
   * literal markup around it.
   */
  def apply(request: RequestHeader): HtmlFormat.Appendable = _display_(Seq[Any](format.raw("""<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Not found</title></head>
<body>
<h2>Page not found</h2>
<p>Nothing is found at """), request.path, format.raw(""".</p>
<p><a href=""""), routes.Dashboard.index(), format.raw("""">Go to the dashboard</a></p>
</body></html>
""")))

  def render(request: RequestHeader): HtmlFormat.Appendable = apply(request)

  def f: (RequestHeader) => HtmlFormat.Appendable = (request) => apply(request)

  def ref: this.type = this
}
