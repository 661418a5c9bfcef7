/*
 * Renders the license list inside the shared frame. An upload form is shown only with
 * UPLOAD_LICENSES. Each license gets a row with licensee details, product, type, seats, validity,
 * upload date and a status label. A confirmed remove button in the row needs REMOVE_LICENSES.
 */
package views.html.licenses

import play.twirl.api._
import scala.collection.JavaConversions._
import controllers.routes
import models.License
import models.Permission._
import com.talnolio.ls.Constants._
import com.talnolio.ls.util.DateUtil
import views.html.layout.main
import views.html.utils.{ allowed, confirmLink }

/** Uploaded licenses with status, upload form and delete buttons. */
object index extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[java.util.List[License],HtmlFormat.Appendable] {

  /**
   * The checks run in a fixed order and the first true one wins: Expired, Not yet active, Expires
   * soon, then Active; if none holds, the cell is empty. So a license that is both expired and
   * expiring soon shows Expired. A license that is active and expiring soon shows Expires soon.
   */
  private def status(l: License) =
    if (l.isExpired) format.raw("""<span class="red bold">Expired</span>""")
    else if (l.isNotYetActive) format.raw("""<span class="yellow">Not yet active</span>""")
    else if (l.isExpireSoon) format.raw("""<span class="yellow bold">Expires soon</span>""")
    else if (l.isActive) format.raw("""<span class="green">Active</span>""")
    else HtmlFormat.empty

  /**
   * The multipart enctype lets the file input travel as an upload part named license. An empty
   * list gives one row spanning all 8 columns. " (evaluation)" follows the type only when
   * getEvaluation is true. Validity is shown as from - until, in the UI date format. Removal posts
   * to the delete route for that license's id, after a confirmation.
   */
  def apply(licenses: java.util.List[License]): HtmlFormat.Appendable = _display_(main(SECTION_LICENSES, "licenses")(_display_(Seq[Any](
    format.raw("<h2>Licenses</h2>\n"),
    allowed(Array(UPLOAD_LICENSES))(_display_(Seq[Any](format.raw("""<form method="post" enctype="multipart/form-data" class="form-inline" action=""""),
      routes.Licenses.upload(), format.raw(""""><input type="file" name="license"> <button type="submit" class="btn btn-primary">Upload license</button></form>
""")))),
    format.raw("""<div class="boxed with-table"><table class="table table-striped">
<thead><tr><th>Licensee</th><th>Product</th><th>Type</th><th>Seats</th><th>Valid</th><th>Uploaded</th><th>Status</th><th class="actions"></th></tr></thead>
<tbody>
"""),
    if (licenses.isEmpty) format.raw("<tr><td colspan=\"8\">No licenses uploaded.</td></tr>\n") else "",
    for (l <- licenses) yield Seq[Any](
      format.raw("<tr><td>"), l.getLicensee, format.raw("<br><span class=\"second-row\">"), l.getLicenseeEmail, " ", l.getOrganization,
      format.raw("<br>"), l.getUid, format.raw("</span></td><td>"), l.getProduct, format.raw("</td><td>"), l.getTypeAsString,
      if (l.getEvaluation) " (evaluation)" else "", format.raw("</td><td>"), l.getSeats, format.raw("</td><td>"),
      DateUtil.toUiDateFormat(l.getValidFrom), " - ", DateUtil.toUiDateFormat(l.getValidUntil), format.raw("</td><td>"),
      DateUtil.toUiDateFormat(l.getUploadedAt), format.raw("</td><td>"), status(l), format.raw("""</td><td class="actions">"""),
      allowed(Array(REMOVE_LICENSES))(confirmLink(routes.Licenses.delete(l.getId).toString, "Are you sure you want to remove this license?", 'POST,
        format.raw("""class="btn" rel="tooltip" data-original-title="Remove license""""), format.raw("""<i class="icon-trash"></i>"""))),
      format.raw("</td></tr>\n")),
    format.raw("</tbody></table></div>\n")))))

  def render(licenses: java.util.List[License]): HtmlFormat.Appendable = apply(licenses)

  def f: (java.util.List[License]) => HtmlFormat.Appendable = (licenses) => apply(licenses)

  def ref: this.type = this
}
