/*
 * Wraps every framed page in the common HTML document: stylesheet and script links, a navigation
 * bar, flash alerts, then the page content. apply takes the section title and a body id, then the
 * content in a second parameter list, so views call main(section, id)(html). item and menu build
 * the navigation from permissions, and flashes reads the current request's flash scope. The bar is
 * drawn only while the session holds an email.
 */
package views.html.layout

import play.twirl.api._
import play.mvc.Http.Context.Implicit._
import controllers.routes
import models.{ License, Permission, Product }
import models.Permission._
import com.talnolio.ls.Constants._
import views.html.utils.allowed

/** Page frame: navigation (each entry only with its permission), user menu, flash messages, content. */
object main extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template3[String,String,Html,HtmlFormat.Appendable] {

  /**
   * Resolves a path under the public assets route to its URL.
   */
  def asset(file: String): String = routes.Assets.at(file).url

  /**
   * Works like asset but through the versioned assets route; the library paths passed in already
   * name their version folders.
   */
  def webjar(file: String): String = routes.Assets.versioned(file).url

  /**
   * Returns an empty Seq when allowed.permitted rejects perms, and otherwise one list item, marked
   * active when current equals section. Returning a Seq lets callers join entries with ++, so menu
   * can see when every entry was dropped.
   */
  private def item(current: String, section: String, url: Any, perms: Permission*): Seq[HtmlFormat.Appendable] =
    if (!allowed.permitted(perms.toArray)) Nil
    else Seq(_display_(Seq[Any](format.raw(if (current == section) """<li class="active">""" else "<li>"),
      format.raw("""<a href=""""), url, format.raw("""">"""), section, format.raw("</a></li>"))))

  /**
   * Draws the dropdown only if at least one entry survived the permission check, and otherwise
   * returns an empty string. The dropdown is marked active when current is among sections, so on a
   * page whose section is in that list both the dropdown and its matching entry get the active
   * class.
   */
  private def menu(current: String, label: String, sections: java.util.List[String], items: Seq[HtmlFormat.Appendable]): Any =
    if (items.isEmpty) "" else Seq[Any](format.raw(if (sections.contains(current)) """<li class="dropdown active">""" else """<li class="dropdown">"""),
      format.raw("""<a href="#" class="dropdown-toggle" data-toggle="dropdown">"""), label,
      format.raw(""" <b class="caret"></b></a><ul class="dropdown-menu">"""), items, format.raw("</ul></li>"))

  /**
   * section is the page title and also the key that marks navigation entries active, so it must
   * equal one of the SECTION_ constants for anything to be highlighted.
   */
  def apply(section: String, pageId: String)(content: Html): HtmlFormat.Appendable = {
    // session and flash come from the implicit Http.Context import, so this view needs a current
    // request context. A missing email gives null, which leaves out the whole navigation bar and
    // user menu.
    val email = session.get("email")
    // The order is dashboard, licenses, three dropdowns, then help. Time saved is added only when
    // License.hasAnyLicense holds for the product checked, and then it still needs VIEW_REPORTS.
    // Failover and IP restrictions pass two permissions each to permitted. content is inserted as
    // given, while section, pageId, email and flash texts are escaped.
    _display_(Seq[Any](format.raw("""<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>License Server - """), section, format.raw("""</title>
<link rel="stylesheet" href=""""), webjar("bootstrap/2.3.2/css/bootstrap.min.css"), format.raw("""">
<link rel="stylesheet" href=""""), asset("stylesheets/main.css"), format.raw("""">
<script src=""""), webjar("jquery/1.11.3/jquery.min.js"), format.raw(""""></script>
<script src=""""), webjar("bootstrap/2.3.2/js/bootstrap.min.js"), format.raw(""""></script>
<script src=""""), webjar("flot/0.8.3/jquery.flot.min.js"), format.raw(""""></script>
<script src=""""), webjar("flot/0.8.3/jquery.flot.time.min.js"), format.raw(""""></script>
<script src=""""), asset("javascripts/main.js"), format.raw(""""></script>
</head>
<body id=""""), pageId, format.raw("""">
"""),
    if (email == null) "" else Seq[Any](format.raw("""<div class="navbar navbar-inverse navbar-fixed-top"><div class="navbar-inner"><div class="container">
<ul class="nav">"""),
      item(section, SECTION_DASHBOARD, routes.Dashboard.index()),
      item(section, SECTION_LICENSES, routes.Licenses.index(), VIEW_LICENSES),
      menu(section, "Users & Groups", USERS_AND_GROUPS_MENU_SECTION_NAMES,
        item(section, SECTION_UAG_GROUPS, routes.RebelUsers.groups(), VIEW_ACCESS_TOKENS) ++
        item(section, SECTION_UAG_USERS, routes.RebelUsers.users(""), VIEW_ACCESS_TOKENS)),
      menu(section, "Analytics", ANALYTICS_MENU_SECTION_NAMES,
        item(section, SECTION_ANALYTICS_SEATS_IN_USE, routes.Charts.usageHistory(null), VIEW_REPORTS) ++
        (if (License.hasAnyLicense(Product.JRebel)) item(section, SECTION_ANALYTICS_TIME_SAVED, routes.Charts.timeSaved("JRebel"), VIEW_REPORTS) else Nil) ++
        item(section, SECTION_ANALYTICS_ROI, routes.Reports.roiCalculator(), VIEW_REPORTS) ++
        item(section, SECTION_ANALYTICS_EVENTS_HISTORY, routes.Events.index(0, "created_at", "desc"), VIEW_HISTORY)),
      menu(section, "Configuration", CONFIGURATION_MENU_SECTION_NAMES,
        item(section, SECTION_CONFIGURATION_USERS, routes.LicenseServerUsers.index(), MANAGE_USERS) ++
        item(section, SECTION_CONFIGURATION_PERMISSIONS, routes.Permissions.index(), MANAGE_ROLES) ++
        item(section, SECTION_CONFIGURATION_LDAP, routes.LdapController.index(), MANAGE_USERS) ++
        item(section, SECTION_CONFIGURATION_MAIL_SERVICE, routes.SettingsController.smtpIndex(), MANAGE_CONFIGURATION) ++
        item(section, SECTION_CONFIGURATION_FAILOVER, routes.SettingsController.failoverIndex(), MANAGE_CONFIGURATION, MANAGE_FAILOVER) ++
        item(section, SECTION_CONFIGURATION_IP_RESTRICTIONS, routes.SettingsController.ipRestrictionsIndex(), MANAGE_CONFIGURATION, MANAGE_IP_RESTRICTIONS) ++
        item(section, SECTION_CONFIGURATION_MISC_SETTINGS, routes.SettingsController.miscSettingsIndex(), MANAGE_CONFIGURATION) ++
        item(section, SECTION_CONFIGURATION_USER_PROFILE, routes.LicenseServerUsers.settings()) ++
        item(section, SECTION_CONFIGURATION_DATABASE_BACKUP, routes.SettingsController.databaseBackup(), MANAGE_CONFIGURATION)),
      item(section, SECTION_HELP_AND_SUPPORT, routes.Tickets.index()),
      format.raw("""</ul>
<ul class="nav pull-right"><li><a href=""""), routes.LicenseServerUsers.settings(), format.raw("""">"""), email,
      format.raw("""</a></li><li><a href=""""), routes.Application.logout(), format.raw("""">Logout</a></li></ul>
</div></div></div>
""")),
    format.raw("""<div class="container">
"""), flashes, content, format.raw("""
</div>
<div id="confirm-modal" class="modal hide"><div class="modal-body"></div><div class="modal-footer"><button class="btn" data-dismiss="modal">Cancel</button> <button class="btn btn-primary confirm-ok">OK</button></div></div>
<div id="popup-modal" class="modal hide"><div class="modal-body"></div><div class="modal-footer"><button class="btn" data-dismiss="modal">Close</button></div></div>
</body>
</html>
""")))
  }

  /** flash success / error as alerts. */
  private def flashes: HtmlFormat.Appendable = _display_(Seq[Any](
    if (flash.get("success") == null) "" else Seq[Any](format.raw("""<div class="alert alert-success">"""), flash.get("success"), format.raw("</div>")),
    if (flash.get("error") == null) "" else Seq[Any](format.raw("""<div class="alert alert-error">"""), flash.get("error"), format.raw("</div>"))))

  /**
   * render takes the content as a third plain parameter and f curries it, matching apply's two
   * parameter lists.
   */
  def render(section: String, pageId: String, content: Html): HtmlFormat.Appendable = apply(section, pageId)(content)

  def f: (String, String) => (Html) => HtmlFormat.Appendable = (section, pageId) => (content) => apply(section, pageId)(content)

  def ref: this.type = this
}
