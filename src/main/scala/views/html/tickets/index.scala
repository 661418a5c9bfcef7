/*
 * Renders the help and support form bound to a Ticket form inside the shared layout, with a
 * checkbox and a download link for each attachable log file. Both submit buttons post to the same
 * action, and the zip button adds download=true so the action can tell the two apart.
 */
package views.html.tickets

import play.twirl.api._
import play.data.Form
import scala.collection.JavaConversions._
import controllers.routes
import models.Ticket
import com.talnolio.ls.Constants._
import views.html.layout.main

/** Support ticket: e-mail, message and log files (checked boxes post files[] = name, which Play numbers files[i]). */
object index extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[Form[Ticket],java.util.List[java.io.File],HtmlFormat.Appendable] {

  /**
   * Each validation error of each field becomes one localized alert, and the error's arguments are
   * passed to the message lookup. After a failed post, a file's box stays ticked when any posted
   * key starting with files[ holds that file's name. For example, files[0] = server.log ticks the
   * server.log box.
   */
  def apply(form: Form[Ticket], attachments: java.util.List[java.io.File]): HtmlFormat.Appendable = _display_(main(SECTION_HELP_AND_SUPPORT, "tickets")(_display_(Seq[Any](
    format.raw("<h2>Help &amp; Support</h2>\n"),
    for ((k, l) <- form.errors; e <- l) yield Seq[Any](format.raw("""<div class="alert alert-error">"""),
      play.i18n.Messages.get(e.message, e.arguments.toArray: _*), format.raw("</div>\n")),
    format.raw("""<form method="post" action=""""), routes.Tickets.submit(),
    format.raw("""">
<label>E-mail</label><input type="text" name="email" value=""""), form("email").value, format.raw("""">
<label>Message</label><textarea name="message" rows="10" class="input-xxlarge">"""), form("message").value, format.raw("""</textarea>
<label>Attach log files</label>
"""),
    for (file <- attachments) yield Seq[Any](format.raw("""<label class="checkbox"><input type="checkbox" name="files[]" value=""""), file.getName,
      format.raw(if (form.data.exists { case (k, v) => k.startsWith("files[") && v == file.getName }) """" checked> """ else """"> """),
      format.raw("<a href=\""), routes.Tickets.serveFile(file.getName), format.raw("\">"), file.getName, format.raw("</a></label>\n")),
    format.raw("""<div><button type="submit" class="btn btn-primary">Send</button> <button type="submit" name="download" value="true" class="btn">Download zip</button></div>
</form>
""")))))

  def render(form: Form[Ticket], attachments: java.util.List[java.io.File]): HtmlFormat.Appendable = apply(form, attachments)

  def f: (Form[Ticket], java.util.List[java.io.File]) => HtmlFormat.Appendable = (form, attachments) => apply(form, attachments)

  def ref: this.type = this
}
