/*
 * Renders an HTML fragment with a heading that names the token's group and product, followed by a
 * table with one row for each client using that token.
 */
package views.html.tokens

import play.twirl.api._
import scala.collection.JavaConversions._
import models.{ AccessToken, RebelClient }

/** Fragment: the unique users (rebel clients) of one token. */
object uniqueUsersPopup extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[java.util.List[RebelClient],AccessToken,HtmlFormat.Appendable] {

  /**
   * An empty list gives a single row spanning all four columns instead of data rows. A client with
   * no linked user gets an empty e-mail cell, and the last-active value is printed as it is rather
   * than in words.
   */
  def apply(rebels: java.util.List[RebelClient], token: AccessToken): HtmlFormat.Appendable = _display_(Seq[Any](
    format.raw("<h4>"), token.getGroup.getName, " - ", token.getProduct, format.raw("""</h4>
<table class="table table-striped"><thead><tr><th>User</th><th>E-mail</th><th>IP</th><th>Last active</th></tr></thead><tbody>
"""),
    if (rebels.isEmpty) format.raw("<tr><td colspan=\"4\">No users.</td></tr>\n") else "",
    for (r <- rebels) yield Seq[Any](format.raw("<tr><td>"), r.getUsername, format.raw("</td><td>"),
      if (r.getRebelUser == null) "" else r.getRebelUser.getEmail, format.raw("</td><td>"), r.getIp, format.raw("</td><td>"),
      r.getLastActiveAt, format.raw("</td></tr>\n")),
    format.raw("</tbody></table>\n")))

  def render(rebels: java.util.List[RebelClient], token: AccessToken): HtmlFormat.Appendable = apply(rebels, token)

  def f: (java.util.List[RebelClient], AccessToken) => HtmlFormat.Appendable = (rebels, token) => apply(rebels, token)

  def ref: this.type = this
}
