/*
 * Renders the backup page, with the outcome of the last backup when one is given, then a form
 * posting to the backup route.
 */
package views.html.settings

import play.twirl.api._
import controllers.routes
import com.talnolio.ls.Constants._
import com.talnolio.ls.dto.DatabaseBackupResultDto
import views.html.layout.main

/** Back up the database now; result is null until a backup has run. */
object databaseBackup extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template1[DatabaseBackupResultDto,HtmlFormat.Appendable] {

  /**
   * A null result shows no message. A true getResult shows the saved file path as escaped text,
   * and false shows a generic failure alert.
   */
  def apply(result: DatabaseBackupResultDto): HtmlFormat.Appendable = _display_(main(SECTION_CONFIGURATION_DATABASE_BACKUP, "database-backup")(_display_(Seq[Any](
    format.raw("<h2>Database Backup</h2>\n"),
    if (result == null) ""
    else if (result.getResult) Seq[Any](format.raw("""<div class="alert alert-success">Backup saved to """), result.getBackupFilePath, format.raw("</div>\n"))
    else format.raw("""<div class="alert alert-error">Backup failed.</div>
"""),
    format.raw("""<form method="post" action=""""), routes.SettingsController.doDatabaseBackup(), format.raw("""">
<button type="submit" class="btn btn-primary">Back up now</button>
</form>
""")))))

  def render(result: DatabaseBackupResultDto): HtmlFormat.Appendable = apply(result)

  def f: (DatabaseBackupResultDto) => HtmlFormat.Appendable = (result) => apply(result)

  def ref: this.type = this
}
