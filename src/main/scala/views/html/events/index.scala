/*
 * Renders one page of event history inside the shared frame: a table of event rows, a Date header
 * link that flips sort order, and previous and next links that keep the current sort. The Ebean
 * Page supplies the rows, the page index and the counts.
 */
package views.html.events

import play.twirl.api._
import scala.collection.JavaConversions._
import com.avaje.ebean.Page
import controllers.routes
import models.Event
import com.talnolio.ls.Constants._
import views.html.layout.main

/** One page of events (eventRow), sortable by date, with a pager. */
object index extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template3[Page[Event],String,String,HtmlFormat.Appendable] {

  def apply(page: Page[Event], sortBy: String, order: String): HtmlFormat.Appendable = {
    val events = page.getList
    // The page index is zero-based. The pager shows p + 1, and it links to p - 1 and p + 1 only
    // when hasPrev and hasNext allow.
    val p = page.getPageIndex
    // The Date header always goes back to page 0, sorted by created_at, and flips order: "desc"
    // gives "asc", and any other value gives "desc". The page count shows at least 1, so an empty
    // result reads "Page 1 of 1 (0 events)". Each row is paired with the event before it, and the
    // first row with null.
    _display_(main(SECTION_ANALYTICS_EVENTS_HISTORY, "events")(_display_(Seq[Any](
      format.raw("""<h2>Events History</h2>
<div class="boxed with-table"><table class="table table-striped">
<thead><tr><th class="link"><a href=""""), routes.Events.index(0, "created_at", if (order == "desc") "asc" else "desc"),
      format.raw("""">Date</a></th><th>Event</th><th class="actions"></th></tr></thead>
<tbody>
"""),
      if (events.isEmpty) format.raw("<tr><td colspan=\"3\">No events.</td></tr>\n") else "",
      for (i <- 0 until events.size) yield eventRow(events.get(i), if (i == 0) null else events.get(i - 1)),
      format.raw("""</tbody></table></div>
<ul class="pager">"""),
      if (page.hasPrev) Seq[Any](format.raw("""<li class="previous"><a href=""""), routes.Events.index(p - 1, sortBy, order), format.raw("""">&larr; Previous</a></li>""")) else "",
      format.raw(" <li>Page "), p + 1, " of ", math.max(1, page.getTotalPageCount), " (", page.getTotalRowCount, format.raw(" events)</li> "),
      if (page.hasNext) Seq[Any](format.raw("""<li class="next"><a href=""""), routes.Events.index(p + 1, sortBy, order), format.raw("""">Next &rarr;</a></li>""")) else "",
      format.raw("</ul>\n")))))
  }

  def render(page: Page[Event], sortBy: String, order: String): HtmlFormat.Appendable = apply(page, sortBy, order)

  def f: (Page[Event], String, String) => HtmlFormat.Appendable = (page, sortBy, order) => apply(page, sortBy, order)

  def ref: this.type = this
}
