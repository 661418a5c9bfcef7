/*
 * Wraps markup so that it renders only for the session's user, found by email, whose permissions
 * include every requested one.
 */
package views.html.utils

import play.twirl.api._
import play.mvc.Http
import models.{ LicenseServerUser, Permission }

/** Renders body only when the logged-in user's role holds every given permission. */
object allowed extends BaseScalaTemplate[HtmlFormat.Appendable,Format[HtmlFormat.Appendable]](HtmlFormat) with Template2[Array[Permission],Html,HtmlFormat.Appendable] {

  /**
   * Returns false when no user matches or the user has no role. An empty permission array then
   * allows any such user.
   */
  def permitted(permissions: Array[Permission]): Boolean = {
    val u = LicenseServerUser.findByEmail(Http.Context.current().session.get("email"))
    u != null && u.getRole != null && permissions.forall(p => u.getPermissions.contains(p))
  }

  def apply(permissions: Array[Permission])(body: => Html): HtmlFormat.Appendable =
    if (permitted(permissions)) body else HtmlFormat.empty

  /**
   * Here body is evaluated before the check, unlike in apply.
   */
  def render(permissions: Array[Permission], body: Html): HtmlFormat.Appendable = apply(permissions)(body)

  def f: (Array[Permission]) => (=> Html) => HtmlFormat.Appendable = (permissions) => (body) => apply(permissions)(body)

  def ref: this.type = this
}
