/*
 * Renders one HTML table row for an event in an event list, optionally preceded by a date-group
 * heading row. apply compares the creation times of event and prevEvent against "now" to decide on
 * a heading. It then reads the event's level and type to pick an icon and a sentence, taking
 * details from named fields of the event's description, such as email, name, uid and seats. The
 * local userRef helper supplies the acting user's link inside those sentences. A final cell adds
 * links to related admin pages, and most of these are shown only when allowed grants the listed
 * permission. render and f both delegate to apply.
 */
package views.html.events
import play.twirl.api._
import play.twirl.api.TemplateMagic._
import com.talnolio.ls.util.DateUtil
import controllers.routes
import models.{ Permission, Event, EventType }
import org.apache.commons.lang.time.DateUtils
import java.util.Date
import views.html.utils
import views.html.utils.allowed
/**
 * A Twirl template taking (event, prevEvent). It is built on HtmlFormat, so any value passed to
 * _display_ is HTML-escaped, while text in format.raw goes out unchanged. Event descriptions,
 * emails and names are only ever passed through _display_. prevEvent should be the event rendered
 * just above this one, or null for the first row; the date headings depend on it.
 */
object eventRow extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[Event,Event,play.twirl.api.HtmlFormat.Appendable] {

/*@( event: Event, prevEvent: Event )*/
def apply/*1.2*/(event: Event, prevEvent: Event):play.twirl.api.HtmlFormat.Appendable = {
    // This block holds both the local userRef helper and the row markup. Its value is the final
    // Seq, so userRef adds no output on its own. userRef takes its own event parameter, which
    // hides the outer one inside its body.
    _display_ {{
// Links the user who caused the event, or notes that the user has been deleted.
def userRef(event: Event):play.twirl.api.HtmlFormat.Appendable = {_display_(
Seq(format.raw("""
  """),_display_(if(event.getUser == null) {_display_(Seq(format.raw("""
    """),format.raw("""deleted user
  """)))} else {_display_(Seq(format.raw("""
    """),format.raw("""<a href='"""),_display_(routes.LicenseServerUsers.edit(event.getUser.getId)),format.raw("""'>"""),_display_(event.getUser.getEmail),format.raw("""</a>
  """)))}),format.raw("""
""")))};
// The heading checks are four separate ifs, and each builds its cut-off from a fresh new Date. A
// heading appears only when prevEvent is newer than a cut-off and event is older than it. For
// example, if prevEvent is 3 hours old and event is 30 hours old, only "Yesterday" matches. A gap
// that crosses several cut-offs can match more than one check: with prevEvent 2 hours old and
// event 10 days old, both "Yesterday" and "Last Week" print. A null prevEvent makes all four
// checks false, so the first row never gets a heading.
Seq(format.raw/*1.27*/("""

"""),format.raw/*3.1*/("""
"""),_display_(/*4.2*/if(event.getCreatedAt.before(DateUtils.addDays(new Date, -1)) && prevEvent != null && prevEvent.getCreatedAt.after(DateUtils.addDays(new Date, -1)))/*4.171*/ {_display_(Seq(format.raw/*4.173*/("""
  """),format.raw/*5.3*/("""<tr>
    <td colspan="10"><em>Yesterday</em></td>
  </tr>
""")))}),format.raw/*8.2*/("""
"""),_display_(/*9.2*/if(event.getCreatedAt.before(DateUtils.addWeeks(new Date, -1)) && event.getCreatedAt.after(DateUtils.addMonths(new Date, -1)) && prevEvent != null && prevEvent.getCreatedAt.after(DateUtils.addWeeks(new Date, -1)))/*9.232*/ {_display_(Seq(format.raw/*9.234*/("""
  """),format.raw/*10.3*/("""<tr>
    <td colspan="10"><em>Last Week</em></td>
  </tr>
""")))}),format.raw/*13.2*/("""
"""),_display_(/*14.2*/if(event.getCreatedAt.before(DateUtils.addMonths(new Date, -1)) && event.getCreatedAt.after(DateUtils.addYears(new Date, -1)) && prevEvent != null && prevEvent.getCreatedAt.after(DateUtils.addMonths(new Date, -1)))/*14.233*/ {_display_(Seq(format.raw/*14.235*/("""
  """),format.raw/*15.3*/("""<tr>
    <td colspan="10"><em>Last Month</em></td>
  </tr>
""")))}),format.raw/*18.2*/("""
"""),_display_(/*19.2*/if(event.getCreatedAt.before(DateUtils.addYears(new Date, -1)) && prevEvent != null && prevEvent.getCreatedAt.after(DateUtils.addYears(new Date, -1)))/*19.176*/ {_display_(Seq(format.raw/*19.178*/("""
  """),format.raw/*20.3*/("""<tr>
    <td colspan="10"><em>Last Year</em></td>
  </tr>
""")))}),format.raw/*23.2*/("""

"""),format.raw/*25.1*/("""

"""),format.raw/*27.1*/("""<tr>
  <td title=""""),_display_(/*29.14*/DateUtil/*29.22*/.toUiDateTimeFormat(event.getCreatedAt)),format.raw/*29.61*/("""" class="actions">
    <strong>"""),_display_(/*30.14*/DateUtil/*30.22*/.toUiDateFormat(event.getCreatedAt)),format.raw/*30.57*/("""</strong><br/>
    <span class="second-row">"""),_display_(/*31.31*/utils/*31.36*/.dateInWords(event.getCreatedAt)),format.raw/*31.68*/("""</span>
  </td>
  <td class="event-row">
    """),_display_(/*34.6*/if(event.getType.level == models.EventLevel.INFO)/*34.55*/ {_display_(Seq(format.raw/*34.57*/("""
      """),format.raw/*35.7*/("""<i class="icon-ok-sign xx-big pull-left green"></i>
    """)))}),format.raw/*36.6*/("""
    """),_display_(/*37.6*/if(event.getType.level == models.EventLevel.WARNING)/*37.58*/ {_display_(Seq(format.raw/*37.60*/("""
      """),format.raw/*38.7*/("""<i class="icon-warning-sign xx-big pull-left yellow"></i>
    """)))}),format.raw/*39.6*/("""
    """),_display_(/*40.6*/if(event.getType.level == models.EventLevel.ERROR)/*40.56*/ {_display_(Seq(format.raw/*40.58*/("""
      """),format.raw/*41.7*/("""<i class="icon-exclamation-sign xx-big pull-left red"></i>
    """)))}),format.raw/*42.6*/("""

    """),_display_(/*44.6*/if(event.getType == EventType.PRODUCT_ACTIVATION)/*44.55*/ {_display_(Seq(format.raw/*44.57*/("""
      """),format.raw/*45.7*/("""<strong>Product activated</strong><br/>
      <span class="second-row">
        Product activated for
        """),_display_(/*48.10*/utils/*48.15*/.opt(event.getDescription.get("firstName").textValue)),format.raw/*48.68*/("""
        """),_display_(/*49.10*/utils/*49.15*/.opt(event.getDescription.get("lastName").textValue)),format.raw/*49.67*/(""" """),_display_(/*49.69*/utils/*49.74*/.opt/*49.78*/({_display_(Seq(format.raw/*49.80*/("""&lt;"""),_display_(/*49.85*/event/*49.90*/.getDescription.get("email").textValue),format.raw/*49.128*/("""&gt;""")))})),format.raw/*49.133*/(""" """),format.raw/*49.134*/("""at
        """),_display_(/*50.10*/utils/*50.15*/.opt(event.getDescription.get("company").textValue)),format.raw/*50.67*/(""".
      </span>
    """)))}),format.raw/*52.6*/("""
    """),format.raw/*53.5*/("""
    """),_display_(/*54.6*/if(event.getType == EventType.USER_CREATION)/*54.50*/ {_display_(Seq(format.raw/*54.52*/("""
      """),format.raw/*55.7*/("""<strong>User created</strong>
      <br/>
      <span class="second-row">
        User <a href='"""),_display_(/*58.23*/utils/*58.28*/.opt(routes.LicenseServerUsers.edit(event.getDescription.get("id").longValue))),format.raw/*58.106*/("""'>"""),_display_(/*58.109*/utils/*58.114*/.opt(event.getDescription.get("email").textValue)),format.raw/*58.163*/("""</a>
        """),_display_(/*59.10*/utils/*59.15*/.opt({_display_(Seq(format.raw/*59.21*/("""("""),_display_(/*59.23*/event/*59.28*/.getDescription.get("role").get("name").textValue)))})),format.raw/*59.80*/(""")
        was created by """),_display_(/*61.25*/userRef(event)),format.raw/*61.38*/(""".
      </span>
    """)))}),format.raw/*63.6*/("""

    """),_display_(/*65.6*/if(event.getType == EventType.USER_REMOVAL)/*65.49*/ {_display_(Seq(format.raw/*65.51*/("""
      """),format.raw/*66.7*/("""<strong>User deleted</strong>
      <br/>
      <span class="second-row">
        User """),_display_(/*69.15*/utils/*69.20*/.opt(event.getDescription.get("email").textValue)),format.raw/*69.69*/("""
        """),format.raw/*70.9*/("""was deleted by """),_display_(/*70.24*/userRef(event)),format.raw/*70.37*/(""".
      </span>
    """)))}),format.raw/*72.6*/("""
    """),format.raw/*73.5*/("""
    """),_display_(/*74.6*/if(event.getType == EventType.ROLE_CREATION)/*74.49*/ {_display_(Seq(format.raw/*74.51*/("""
      """),format.raw/*75.7*/("""<strong>Role created</strong>
      <br/>
      <span class="second-row">
        Role """),_display_(/*78.15*/utils/*78.20*/.opt({_display_(Seq(format.raw/*78.26*/("""""""),_display_(/*78.28*/event/*78.33*/.getDescription.get("name").textValue),format.raw/*78.70*/(""""""")))})),format.raw/*78.74*/(""" """),format.raw/*78.75*/("""was created by """),_display_(/*78.90*/userRef(event)),format.raw/*78.103*/(""".
      </span>
    """)))}),format.raw/*80.6*/("""

    """),_display_(/*82.6*/if(event.getType == EventType.ROLE_REMOVAL)/*82.49*/ {_display_(Seq(format.raw/*82.51*/("""
      """),format.raw/*83.7*/("""<strong>Role deleted</strong>
      <br/>
      <span class="second-row">
        Role """),_display_(/*86.15*/utils/*86.20*/.opt({_display_(Seq(format.raw/*86.26*/("""""""),_display_(/*86.28*/event/*86.33*/.getDescription.get("name").textValue),format.raw/*86.70*/(""""""")))})),format.raw/*86.74*/(""" """),format.raw/*86.75*/("""was deleted by """),_display_(/*86.90*/userRef(event)),format.raw/*86.103*/(""".
      </span>
    """)))}),format.raw/*88.6*/("""

    """),_display_(/*90.6*/if(event.getType == EventType.LDAP_DOMAIN_CREATION)/*90.57*/ {_display_(Seq(format.raw/*90.59*/("""
      """),format.raw/*91.7*/("""<strong>LDAP domain created</strong>
      <br/>
      <span class="second-row">
        LDAP domain """),_display_(/*94.22*/utils/*94.27*/.opt({_display_(Seq(format.raw/*94.33*/("""""""),_display_(/*94.35*/event/*94.40*/.getDescription.get("name").textValue),format.raw/*94.77*/(""""""")))})),format.raw/*94.81*/(""" """),format.raw/*94.82*/("""was created by """),_display_(/*94.97*/userRef(event)),format.raw/*94.110*/(""".
      </span>
    """)))}),format.raw/*96.6*/("""

    """),_display_(/*98.6*/if(event.getType == EventType.LDAP_DOMAIN_REMOVAL)/*98.57*/ {_display_(Seq(format.raw/*98.59*/("""
      """),format.raw/*99.7*/("""<strong>LDAP domain deleted</strong>
      <br/>
      <span class="second-row">
        LDAP domain """),_display_(/*102.22*/utils/*102.27*/.opt({_display_(Seq(format.raw/*102.33*/("""""""),_display_(/*102.35*/event/*102.40*/.getDescription.get("name").textValue),format.raw/*102.77*/(""""""")))})),format.raw/*102.81*/(""" """),format.raw/*102.82*/("""was deleted by """),_display_(/*102.97*/userRef(event)),format.raw/*102.110*/(""".
      </span>
    """)))}),format.raw/*104.6*/("""
    """),format.raw/*105.5*/("""
    """),_display_(/*106.6*/if(event.getType == EventType.LICENSE_UPLOAD)/*106.52*/ {_display_(Seq(format.raw/*106.54*/("""
      """),format.raw/*107.7*/("""<strong>License uploaded</strong><br/>
      <span class="second-row">
        License """),_display_(/*109.18*/utils/*109.23*/.opt({_display_(Seq(format.raw/*109.29*/("""""""),_display_(/*109.31*/event/*109.36*/.getDescription.get("uid").textValue),format.raw/*109.72*/(""""""")))})),format.raw/*109.76*/(""" """),format.raw/*109.77*/("""with 
        """),_display_(/*110.10*/utils/*110.15*/.opt(event.getDescription.get("seats").intValue)),format.raw/*110.63*/(""" """),format.raw/*110.64*/("""seats was uploaded by """),_display_(/*110.87*/userRef(event)),format.raw/*110.100*/(""".
      </span>
    """)))}),format.raw/*112.6*/("""
    """),format.raw/*113.5*/("""
    """),_display_(/*114.6*/if(event.getType == EventType.LICENSE_REMOVAL)/*114.52*/ {_display_(Seq(format.raw/*114.54*/("""
      """),format.raw/*115.7*/("""<strong>License deleted</strong><br/>
      <span class="second-row">
        License """),_display_(/*117.18*/utils/*117.23*/.opt({_display_(Seq(format.raw/*117.29*/("""""""),_display_(/*117.31*/event/*117.36*/.getDescription.get("uid").textValue),format.raw/*117.72*/(""""""")))})),format.raw/*117.76*/(""" """),format.raw/*117.77*/("""with
        """),_display_(/*118.10*/utils/*118.15*/.opt(event.getDescription.get("seats").intValue)),format.raw/*118.63*/(""" """),format.raw/*118.64*/("""seats was deleted by """),_display_(/*118.86*/userRef(event)),format.raw/*118.99*/(""".
      </span>
    """)))}),format.raw/*120.6*/("""

    """),_display_(/*122.6*/if(event.getType == EventType.LICENSE_PERPETUAL_REMOVAL)/*122.62*/ {_display_(Seq(format.raw/*122.64*/("""
    """),format.raw/*123.5*/("""<strong>License deleted</strong><br/>
      <span class="second-row">
        Perpetual license removed. Perpetual licenses no longer supported.
      </span>
    """)))}),format.raw/*127.6*/("""

    """),_display_(/*129.6*/if(event.getType == EventType.LICENSE_EXPIRE)/*129.52*/ {_display_(Seq(format.raw/*129.54*/("""
      """),format.raw/*130.7*/("""<i class="icon-exclamation-sign xx-big pull-left red"></i>
      <strong>License """),_display_(/*131.24*/utils/*131.29*/.opt({_display_(Seq(format.raw/*131.35*/("""""""),_display_(/*131.37*/event/*131.42*/.getDescription.get("uid").textValue),format.raw/*131.78*/(""""""")))})),format.raw/*131.82*/(""" """),format.raw/*131.83*/("""with
        """),_display_(/*132.10*/utils/*132.15*/.opt(event.getDescription.get("seats").intValue)),format.raw/*132.63*/(""" """),format.raw/*132.64*/("""seats has expired.</strong>
    """)))}),format.raw/*133.6*/("""

    """),_display_(/*135.6*/if(event.getType == EventType.ACCESS_TOKEN_CREATION)/*135.58*/ {_display_(Seq(format.raw/*135.60*/("""
      """),format.raw/*136.7*/("""<strong>Group created</strong>
      <br/>
      <span class="second-row">
        Group """),_display_(/*139.15*/utils/*139.20*/.opt({_display_(Seq(format.raw/*139.26*/("""""""),_display_(/*139.28*/event/*139.33*/.getDescription.get("name").textValue),format.raw/*139.70*/(""""""")))})),format.raw/*139.74*/(""" """),format.raw/*139.75*/("""was created by """),_display_(/*139.90*/userRef(event)),format.raw/*139.103*/(""".
      </span>
    """)))}),format.raw/*141.6*/("""

    """),_display_(/*143.6*/if(event.getType == EventType.ACCESS_TOKEN_REMOVAL)/*143.57*/ {_display_(Seq(format.raw/*143.59*/("""
      """),format.raw/*144.7*/("""<strong>Group deleted</strong>
      <br/>
      <span class="second-row">
        Group """),_display_(/*147.15*/utils/*147.20*/.opt({_display_(Seq(format.raw/*147.26*/("""""""),_display_(/*147.28*/event/*147.33*/.getDescription.get("name").textValue),format.raw/*147.70*/(""""""")))})),format.raw/*147.74*/(""" """),format.raw/*147.75*/("""was deleted by """),_display_(/*147.90*/userRef(event)),format.raw/*147.103*/(""".
      </span>
    """)))}),format.raw/*149.6*/("""
    """),format.raw/*150.5*/("""
    """),_display_(/*151.6*/if(event.getType == EventType.ACCESS_TOKEN_REGENERATION)/*151.62*/ {_display_(Seq(format.raw/*151.64*/("""
      """),format.raw/*152.7*/("""<strong>Group regenerated</strong>
      <br/>
      <span class="second-row">
        Group """),_display_(/*155.15*/utils/*155.20*/.opt({_display_(Seq(format.raw/*155.26*/("""""""),_display_(/*155.28*/event/*155.33*/.getDescription.get("name").textValue),format.raw/*155.70*/(""""""")))})),format.raw/*155.74*/(""" """),_display_(/*155.76*/utils/*155.81*/.opt(event.getDescription.get("accessUrl").textValue)),format.raw/*155.134*/(""" """),format.raw/*155.135*/("""was regenerated by """),_display_(/*155.155*/userRef(event)),format.raw/*155.168*/(""".
      </span>
    """)))}),format.raw/*157.6*/("""

    """),_display_(/*159.6*/if(event.getType == EventType.FAILOVER_UP)/*159.48*/ {_display_(Seq(format.raw/*159.50*/("""
      """),format.raw/*160.7*/("""<strong>Failover activated</strong>
      <br/>
      <span class="second-row">
        <a href=""""),_display_(/*163.19*/utils/*163.24*/.opt(event.getDescription.get("url").textValue)),format.raw/*163.71*/("""">Failover server</a> activated for this primary server.
      </span>
    """)))}),format.raw/*165.6*/("""
    """),format.raw/*166.5*/("""
    """),_display_(/*167.6*/if(event.getType == EventType.FAILOVER_DOWN)/*167.50*/ {_display_(Seq(format.raw/*167.52*/("""
      """),format.raw/*168.7*/("""<strong>Failover down</strong>
      <br/>
      <span class="second-row">
        Unable to reach <a href=""""),_display_(/*171.35*/utils/*171.40*/.opt(event.getDescription.get("url").textValue)),format.raw/*171.87*/("""">failover server</a>.
        Please check your failover server.
      </span>
    """)))}),format.raw/*174.6*/("""
    """),format.raw/*175.5*/("""
    """),_display_(/*176.6*/if(event.getType == EventType.FAILOVER_PRIMARY_ACTIVATION)/*176.65*/ {_display_(Seq(format.raw/*176.67*/("""
      """),format.raw/*177.7*/("""<strong>Primary activated</strong>
      <br/>
      <span class="second-row">
        <a href=""""),_display_(/*180.19*/utils/*180.24*/.opt(event.getDescription.get("url").textValue)),format.raw/*180.71*/("""">Primary server</a> 
        activated for this failover server """),_display_(/*181.45*/if(event.getUser != null)/*181.70*/ {_display_(Seq(format.raw/*181.72*/(""" """),format.raw/*181.74*/("""by """),_display_(/*181.77*/userRef(event))))}),format.raw/*181.92*/(""".
      </span>
    """)))}),format.raw/*183.6*/("""

    """),_display_(/*185.6*/if(event.getType == EventType.FAILOVER_PRIMARY_DOWN)/*185.58*/ {_display_(Seq(format.raw/*185.60*/("""
      """),format.raw/*186.7*/("""<strong>Primary down</strong>
      <br/>
      <span class="second-row">
        Unable to reach <a href=""""),_display_(/*189.35*/utils/*189.40*/.opt(event.getDescription.get("url").textValue)),format.raw/*189.87*/("""">primary server</a>.
        Please check your primary server.
      </span>
    """)))}),format.raw/*192.6*/("""
    """),format.raw/*193.5*/("""
    """),_display_(/*194.6*/if(event.getType == EventType.FAILOVER_PRIMARY_UP)/*194.57*/ {_display_(Seq(format.raw/*194.59*/("""
      """),format.raw/*195.7*/("""<strong>Primary up</strong>
      <br/>
      <span class="second-row">
        <a href=""""),_display_(/*198.19*/utils/*198.24*/.opt(event.getDescription.get("url").textValue)),format.raw/*198.71*/("""">Primary server</a> is back online.
      </span>
    """)))}),format.raw/*200.6*/("""

    """),_display_(/*202.6*/if(event.getType == EventType.NO_MORE_SEATS)/*202.50*/ {_display_(Seq(format.raw/*202.52*/("""
      """),format.raw/*203.7*/("""<strong>Not enough seats</strong>
      <br/>
      <span class="second-row">
        Developer tried to acquire a lease and there was not enough seats available. 
        You currently have """),_display_(/*207.29*/utils/*207.34*/.opt(event.getDescription.intValue)),format.raw/*207.69*/(""" """),format.raw/*207.70*/("""seats available.
      </span>
    """)))}),format.raw/*209.6*/("""

    """),_display_(/*211.6*/if(event.getType == EventType.ACCESS_TOKEN_EMAIL_SENT)/*211.60*/ {_display_(Seq(format.raw/*211.62*/("""
      """),format.raw/*212.7*/("""<strong>Email with Group sent</strong>
      <br/>
      <span class="second-row">
        An email with the Group ("""),_display_(/*215.35*/utils/*215.40*/.opt(event.getDescription.get("token").textValue)),format.raw/*215.95*/(""") was sent to """),_display_(/*215.108*/utils/*215.113*/.opt(event.getDescription.get("email").textValue)),format.raw/*215.162*/("""
      """),format.raw/*216.7*/("""</span>
    """)))}),format.raw/*217.6*/("""

    """),_display_(/*219.6*/if(event.getType == EventType.LICENSE_EXPIRE_EMAIL_SENT)/*219.62*/ {_display_(Seq(format.raw/*219.64*/("""
      """),format.raw/*220.7*/("""<strong>Email about a soon expiring license sent</strong>
      <br/>
      <span class="second-row">
        An email about a soon ("""),_display_(/*223.33*/utils/*223.38*/.opt(event.getDescription.get("validUntil").textValue)),format.raw/*223.92*/(""") expiring license (registered to """),_display_(/*223.126*/utils/*223.131*/.opt(event.getDescription.get("licensee").textValue)),format.raw/*223.183*/(""") was sent to """),_display_(/*223.196*/utils/*223.201*/.opt(event.getDescription.get("email").textValue)),format.raw/*223.250*/("""
      """),format.raw/*224.7*/("""</span>
    """)))}),format.raw/*225.6*/("""

    """),_display_(/*227.6*/if(event.getType == EventType.REBEL_USER_REMOVAL)/*227.55*/ {_display_(Seq(format.raw/*227.57*/("""
      """),format.raw/*228.7*/("""<strong>Rebel user blocked</strong>
      <br/>
      <span class="second-row">
        Rebel user with an email """),_display_(/*231.35*/utils/*231.40*/.opt({_display_(Seq(format.raw/*231.46*/("""""""),_display_(/*231.48*/event/*231.53*/.getDescription.get("email").textValue),format.raw/*231.91*/(""""""")))})),format.raw/*231.95*/(""" """),format.raw/*231.96*/("""was blocked by """),_display_(/*231.111*/userRef(event)),format.raw/*231.124*/("""
      """),format.raw/*232.7*/("""</span>
    """)))}),format.raw/*233.6*/("""

    """),_display_(/*235.6*/if(event.getType == EventType.REBEL_USER_UNBLOCK)/*235.55*/ {_display_(Seq(format.raw/*235.57*/("""
    """),format.raw/*236.5*/("""<strong>Rebel user unblocked</strong>
    <br/>
      <span class="second-row">
        Rebel user with an email """),_display_(/*239.35*/utils/*239.40*/.opt({_display_(Seq(format.raw/*239.46*/("""""""),_display_(/*239.48*/event/*239.53*/.getDescription.get("email").textValue),format.raw/*239.91*/(""""""")))})),format.raw/*239.95*/(""" """),format.raw/*239.96*/("""was unblocked by """),_display_(/*239.114*/userRef(event)),format.raw/*239.127*/("""
      """),format.raw/*240.7*/("""</span>
    """)))}),format.raw/*241.6*/("""

  """),format.raw/*243.3*/("""</td>
  <td>
    """),_display_(/*245.6*/if(event.getType == EventType.USER_CREATION || event.getType == EventType.USER_REMOVAL)/*245.92*/ {_display_(Seq(format.raw/*245.94*/("""
      """),_display_(/*246.8*/allowed(Array(Permission.MANAGE_USERS))/*246.47*/ {_display_(Seq(format.raw/*246.49*/("""
      """),format.raw/*247.7*/("""<a href=""""),_display_(/*247.17*/routes/*247.23*/.LicenseServerUsers.index),format.raw/*247.48*/("""" class="no-wrap">Manage License Server users</a>
      """)))}),format.raw/*248.8*/("""
    """)))}),format.raw/*249.6*/("""
    """),_display_(/*250.6*/if(event.getType == EventType.ROLE_CREATION || event.getType == EventType.ROLE_REMOVAL)/*250.92*/ {_display_(Seq(format.raw/*250.94*/("""
      """),_display_(/*251.8*/allowed(Array(Permission.MANAGE_ROLES))/*251.47*/ {_display_(Seq(format.raw/*251.49*/("""
      """),format.raw/*252.7*/("""<a href=""""),_display_(/*252.17*/routes/*252.23*/.Permissions.index),format.raw/*252.40*/("""" class="no-wrap">Manage roles</a>
      """)))}),format.raw/*253.8*/("""
    """)))}),format.raw/*254.6*/("""
    """),_display_(/*255.6*/if(event.getType == EventType.LICENSE_UPLOAD || event.getType == EventType.LICENSE_REMOVAL || event.getType == EventType.LICENSE_EXPIRE_EMAIL_SENT)/*255.159*/ {_display_(Seq(format.raw/*255.161*/("""
      """),_display_(/*256.8*/allowed(Array(Permission.VIEW_LICENSES))/*256.48*/ {_display_(Seq(format.raw/*256.50*/("""
      """),format.raw/*257.7*/("""<a href=""""),_display_(/*257.17*/routes/*257.23*/.Licenses.index),format.raw/*257.37*/("""" class="no-wrap">Manage licenses</a>
      """)))}),format.raw/*258.8*/("""
    """)))}),format.raw/*259.6*/("""
    """),_display_(/*260.6*/if(event.getType == EventType.LDAP_DOMAIN_CREATION || event.getType == EventType.LDAP_DOMAIN_REMOVAL)/*260.104*/ {_display_(Seq(format.raw/*260.106*/("""
      """),_display_(/*261.8*/allowed(Array(Permission.MANAGE_CONFIGURATION))/*261.55*/ {_display_(Seq(format.raw/*261.57*/("""
      """),format.raw/*262.7*/("""<a href=""""),_display_(/*262.17*/routes/*262.23*/.LdapController.index),format.raw/*262.44*/("""" class="no-wrap">Configure LDAP</a>
      """)))}),format.raw/*263.8*/("""
    """)))}),format.raw/*264.6*/("""
    """),_display_(/*265.6*/if(event.getType == EventType.LICENSE_EXPIRE || event.getType == EventType.NO_MORE_SEATS)/*265.94*/ {_display_(Seq(format.raw/*265.96*/("""
      """),format.raw/*266.7*/("""<a href=""""),_display_(/*266.17*/routes/*266.23*/.Licenses.index),format.raw/*266.37*/("""" class="no-wrap">Manage licenses</a>
    """)))}),format.raw/*267.6*/("""
    """),_display_(/*268.6*/if(event.getType == EventType.ACCESS_TOKEN_REGENERATION || event.getType == EventType.ACCESS_TOKEN_CREATION || event.getType == EventType.ACCESS_TOKEN_REMOVAL || event.getType == EventType.ACCESS_TOKEN_EMAIL_SENT)/*268.228*/ {_display_(Seq(format.raw/*268.230*/("""
      """),_display_(/*269.8*/allowed(Array(Permission.MANAGE_ACCESS_TOKENS))/*269.55*/ {_display_(Seq(format.raw/*269.57*/("""
      """),format.raw/*270.7*/("""<a href=""""),_display_(/*270.17*/routes/*270.23*/.RebelUsers.groups),format.raw/*270.40*/("""" class="no-wrap">Manage Groups</a>
      """)))}),format.raw/*271.8*/("""
    """)))}),format.raw/*272.6*/("""
    """),_display_(/*273.6*/if(event.getType == EventType.FAILOVER_PRIMARY_ACTIVATION || event.getType == EventType.FAILOVER_PRIMARY_DOWN)/*273.120*/ {_display_(Seq(format.raw/*273.122*/("""
      """),_display_(/*274.8*/allowed(Array(Permission.MANAGE_CONFIGURATION))/*274.55*/ {_display_(Seq(format.raw/*274.57*/("""
      """),format.raw/*275.7*/("""<a href=""""),_display_(/*275.17*/routes/*275.23*/.SettingsController.failoverIndex),format.raw/*275.56*/("""" class="no-wrap">Configure</a>
      """)))}),format.raw/*276.8*/("""
    """)))}),format.raw/*277.6*/("""
    """),_display_(/*278.6*/if(event.getType == EventType.REBEL_USER_REMOVAL)/*278.55*/ {_display_(Seq(format.raw/*278.57*/("""
      """),_display_(/*279.8*/allowed(Array(Permission.MANAGE_REBEL_USERS))/*279.53*/ {_display_(Seq(format.raw/*279.55*/("""
        """),format.raw/*280.9*/("""<a href=""""),_display_(/*280.19*/routes/*280.25*/.RebelUsers.users("")),format.raw/*280.45*/("""" class="no-wrap">Manage users</a>
      """)))}),format.raw/*281.8*/("""
    """)))}),format.raw/*282.6*/("""
    """),_display_(/*283.6*/if(event.getType == EventType.REBEL_USER_UNBLOCK)/*283.55*/ {_display_(Seq(format.raw/*283.57*/("""
    """),_display_(/*284.6*/allowed(Array(Permission.MANAGE_REBEL_USERS))/*284.51*/ {_display_(Seq(format.raw/*284.53*/("""
    """),format.raw/*285.5*/("""<a href=""""),_display_(/*285.15*/routes/*285.21*/.RebelUsers.users("")),format.raw/*285.41*/("""" class="no-wrap">Manage users</a>
    """)))}),format.raw/*286.6*/("""
    """)))}),format.raw/*287.6*/("""
  """),format.raw/*288.3*/("""</td>
</tr>"""))}
    }
    
  }

  // The Template2 entry point. It delegates to apply, so both must keep the same parameter list.
  def render(event:Event,prevEvent:Event): play.twirl.api.HtmlFormat.Appendable = apply(event,prevEvent)

  // The same template as a function value, for callers that take a (Event, Event) => Html. It
  // calls apply on each use.
  def f:((Event,Event) => play.twirl.api.HtmlFormat.Appendable) = (event,prevEvent) => apply(event,prevEvent)

  // Returns this singleton, typed as itself, so callers can hold the template without naming the
  // object.
  def ref: this.type = this

}
