/*
 * Renders the users page as HTML: a table of users with their leases, last activity, offline
 * expiry and block or unblock buttons, wrapped in the `main` layout for the SECTION_UAG_USERS
 * section. The `users` object implements Twirl's Template3. Callers pass the user models, the
 * access groups for the filter drop-down and the selected group id to `apply`, `render` or the
 * function `f`, and all three produce the same HTML. A null selectedGroup means no group filter,
 * which changes the marked option, the action URLs and the empty-table message.
 */
package views.html.rebel_users

import play.twirl.api._
import play.twirl.api.TemplateMagic._

import play.api.templates.PlayMagic._
import models._
import controllers._
import java.lang._
import java.util._
import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Context.Implicit._
import views.html.layout._
import views.html.utils._

/**
 * The object has no fields of its own, so its output depends only on the three arguments and on
 * what the model getters return.
 */
object users extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[List[RebelUsers.RebelUserModel],List[AccessGroup],java.lang.Long,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The two clickable headers call tinysort on rows of class "sort" by their data-name and
   * data-time attributes, descending for time; every body row sets both attributes. An option in
   * the group filter gets the "selected" flag only when group.getId equals selectedGroup, so with
   * a null selectedGroup no group is marked and the "any" option shows as chosen.
   */
  def apply/*1.2*/(rebelUsers: List[RebelUsers.RebelUserModel],  groups: List[AccessGroup],  selectedGroup: java.lang.Long):play.twirl.api.HtmlFormat.Appendable = {
    // Values passed through _display_ are HTML-escaped by HtmlFormat, while format.raw emits
    // markup unescaped; the fragment sequence is joined into one Appendable.
    _display_ {import controllers._
import com.talnolio.ls.Constants._

import play.mvc.Http.Context.Implicit._


// Collections.sort reorders each user's lease list in place by its natural ordering before the row
// is written, so the lease elements must be Comparable and the caller's model keeps the new order
// afterwards. The group, product and offline-until cells each loop over that same list, so their
// entries appear in matching order; the offline cell lists only leases whose getIsOffline is true.
// data-name falls back to the name only when the email is null; a user with a null email and name
// "Ann" sorts as "Ann". Buttons appear only inside allowed(MANAGE_REBEL_USERS).
Seq[Any](format.raw("""

"""),format.raw("""
"""),_display_(/*7.2*/main(SECTION_UAG_USERS,"rebel-users")/*7.39*/ {_display_(Seq[Any](format.raw("""
  """),format.raw("""<div class="row">
    <div class="span10 boxed with-table">
        <table class="table table-striped">
            <thead>
              <tr class="two-rows">
                <th class="middle link" onclick="tinysort('.table tr.sort',"""),format.raw("""{"""),format.raw("""attr:'data-name'"""),format.raw("""}"""),format.raw(""");">User</th>
                <th class="middle no-wrap">
                    Group
                    <select id="groupsFilter">
                      <option value="">&mdash;any&mdash;</option>
                      """),_display_(/*20.24*/for((group, index) <- groups.zipWithIndex) yield /*20.66*/ {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<option value=""""),_display_(/*21.39*/group/*21.44*/.getId),format.raw("""" """),_display_(if(group.getId.equals(selectedGroup)) {_display_(Seq[Any](format.raw(""" """),format.raw("""selected """)))}),format.raw(""">"""),_display_(/*21.88*/group/*21.93*/.getNameForCharts),format.raw("""</option>
                      """)))}),format.raw("""
                    """),format.raw("""</select>
                </th>
                <th class="middle">Product</th>
                <th class="middle link" onclick="tinysort('.table tr.sort',"""),format.raw("""{"""),format.raw("""attr:'data-time', order:'desc'"""),format.raw("""}"""),format.raw(""");">Last Active<br/><span class="second-row">Last IP</span></th>
                <th class="middle">Offline until</th>
                <th class="actions middle">Actions</th>
              </tr>
            </thead>
            <tbody>
              """),_display_(if(rebelUsers.size > 0) {_display_(Seq[Any](format.raw("""
                """),_display_(/*30.18*/for((rebeluser, ruIndex) <- rebelUsers.zipWithIndex) yield /*30.70*/ {_display_(Seq[Any](format.raw("""
                  """),_display_(Collections.sort(rebeluser.getLeases())),format.raw("""
                  """),format.raw("""<tr class="sort" data-id=""""),_display_(/*32.47*/rebeluser/*32.56*/.getId),format.raw("""" data-name=""""),_display_(if(rebeluser.getEmail() == null)/*32.94*/{_display_(_display_(rebeluser.getName()))}else/*32.117*/{_display_(_display_(rebeluser.getEmail()))}),format.raw("""" data-time=""""),_display_(/*32.131*/rebeluser/*32.140*/.getLastActiveAtTime()),format.raw("""">
                    <td>
                      <span data-role="email" title=""""),_display_(/*34.56*/rebeluser/*34.65*/.getEmail()),format.raw("""">"""),_display_(/*34.69*/rebeluser/*34.78*/.getMailForCharts()),format.raw("""</span>
                      """),_display_(if(rebeluser.getName() != null)/*35.42*/ {_display_(Seq[Any](format.raw("""
                        """),format.raw("""("""),_display_(/*36.33*/rebeluser/*36.42*/.getName()),format.raw(""")
                      """)))}),format.raw("""
                    """),format.raw("""</td>
                    <td>
                    """),_display_(/*39.22*/for(lease <- rebeluser.getLeases()) yield /*39.57*/ {_display_(Seq[Any](format.raw("""
                      """),format.raw("""<span data-role="group" title=""""),_display_(/*40.52*/lease/*40.57*/.getGroup),format.raw("""">"""),_display_(/*40.62*/lease/*40.67*/.getGroupForCharts),format.raw("""</span> <span class="second-row">("""),_display_(/*40.136*/lease/*40.141*/.getProduct),format.raw(""")</span> <br>
                    """)))}),format.raw("""
                    """),format.raw("""<span class="second-row">"""),_display_(/*41.45*/rebeluser/*41.54*/.getSeatType()),format.raw("""</span>
                    </td>
                    <td>
                      """),_display_(/*44.24*/for(lease <- rebeluser.getLeases()) yield /*44.59*/ {_display_(Seq[Any](format.raw("""
                        """),_display_(/*45.26*/lease/*45.31*/.getProduct()),format.raw(""" """),format.raw("""<br>
                      """)))}),format.raw("""
                    """),format.raw("""</td>
                    <td>
                      """),_display_(/*48.24*/rebeluser/*48.33*/.getLastActiveAt()),format.raw("""
                    """),format.raw("""<br/>
                		<span class="second-row">"""),_display_(/*50.44*/rebeluser/*50.53*/.getIp()),format.raw("""</span>
                    </td>
                    <td>
                      """),_display_(/*53.24*/for(lease <- rebeluser.getLeases()) yield /*53.59*/ {_display_(Seq[Any](format.raw("""
                        """),_display_(if(lease.getIsOffline())/*54.42*/ {_display_(Seq[Any](format.raw("""
                          """),format.raw("""<span data-original-title=""""),_display_(/*55.50*/lease/*55.55*/.getExpireAtWithTime),format.raw("""">"""),_display_(/*55.84*/lease/*55.89*/.getExpireAt),format.raw("""</span> <span class="second-row">("""),_display_(/*55.160*/lease/*55.165*/.getProduct),format.raw(""")</span> <br>
                        """)))}),format.raw("""
                      """)))}),format.raw("""
                    """),format.raw("""</td>
                    <td class="actions">
                      """),_display_(allowed(Array(Permission.MANAGE_REBEL_USERS))/*59.48*/ {_display_(Seq[Any](format.raw("""
                        """),_display_(if(/*60.26*/rebeluser/*60.35*/.getIsActive() && !rebeluser.hasOfflineLease() && "managed".equals(rebeluser.getSeatType()))/*60.126*/ {_display_(Seq[Any](format.raw("""
                          """),_display_(confirmLink(if(selectedGroup == null) routes.RebelUsers.blockUser(rebeluser.getId(), "").toString else routes.RebelUsers.blockUser(rebeluser.getId(), selectedGroup.toString).toString,
                                              "Are you sure you want to block this user? <br><br>Doing this will block the selected user from using License Server licensing and free up a seat. <br><br>This procedure is available every 30 days per seat.",'POST,
                                              {_display_(Seq[Any](format.raw("""class="btn big" rel="tooltip"
                            data-original-title="Block User"
                            data-placement="bottom"""")))},{_display_(Seq[Any](format.raw("""<i class="icon-ban-circle red"></i>""")))})),format.raw("""
                        """)))}/*65.27*/ else/*65.32*/{_display_(Seq[Any](format.raw("""
                          """),_display_(if(!rebeluser.getIsActive())/*66.46*/ {if("managed".equals(rebeluser.getSeatType()))/*66.119*/ {_display_(Seq[Any](format.raw("""
                            """),_display_(confirmLink(if(selectedGroup == null) routes.RebelUsers.unBlockUser(rebeluser.getId(), "").toString else routes.RebelUsers.unBlockUser(rebeluser.getId(), selectedGroup.toString).toString,
                                                 "Are you sure you want to unblock this user?",'POST,
                                                 {_display_(Seq[Any](format.raw("""class="btn big" rel="tooltip"
                              data-original-title="Unblock User"
                              data-placement="bottom"""")))},{_display_(Seq[Any](format.raw("""<i class="icon-ok-circle green"></i>""")))})),format.raw("""
                          """)))}}),format.raw("""
                        """)))}),format.raw("""
                      """)))}),format.raw("""
                    """),format.raw("""</td>
                  </tr>
                """)))}),format.raw("""
            """)))}/*76.15*/else/*76.20*/{_display_(Seq[Any](format.raw("""
                """),_display_(if(selectedGroup == null)/*77.34*/ {_display_(Seq[Any](format.raw("""
                  """),format.raw("""<tr><td>No seats in use at the moment!</td></tr>
                """)))}/*79.20*/else/*79.25*/{_display_(Seq[Any](format.raw("""
                  """),format.raw("""<tr><td>No active seats found matching your search</td></tr>
                """)))}),format.raw("""
            """)))}),format.raw("""
          """),format.raw("""</tbody>
        </table>
    </div>
  </div>
""")))}),format.raw("""
"""))}
  }

  // Same output as apply; this is the entry point named by the Template3 interface.
  def render(rebelUsers:List[RebelUsers.RebelUserModel],groups:List[AccessGroup],selectedGroup:java.lang.Long): play.twirl.api.HtmlFormat.Appendable = apply(rebelUsers,groups,selectedGroup)

  // Exposes the template as a plain three-argument function, so it can be passed where a function
  // value is expected; each call runs apply.
  def f:((List[RebelUsers.RebelUserModel],List[AccessGroup],java.lang.Long) => play.twirl.api.HtmlFormat.Appendable) = (rebelUsers,groups,selectedGroup) => apply(rebelUsers,groups,selectedGroup)

  // Returns the singleton itself, typed as its own type.
  def ref: this.type = this

}
