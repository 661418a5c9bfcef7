/*
 * Handles sign-in, sign-out and a web-triggered shutdown. The Login form's validate step
 * authenticates either against an LDAP domain, when one is chosen, or against local users.
 * authenticate relies on that step having passed during binding, then stores the email in the
 * session and can set a remember-me cookie. shutdown checks a system property and the caller's
 * address before exiting the JVM.
 */
package controllers;

import be.objectify.deadbolt.java.actions.SubjectNotPresent;
import be.objectify.deadbolt.java.actions.SubjectPresent;

import com.talnolio.ls.Constants;
import com.talnolio.ls.security.SecurityHandler;
import com.talnolio.ls.service.LdapService;


import java.net.InetAddress;
import java.net.UnknownHostException;

import models.LdapDomain;
import models.LicenseServerUser;
import models.Role;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.libs.F;
import play.mvc.Result;

import views.html.login;

/**
 * The main set of web pages.
 */
public class Application extends PrettyController {
  private static final Logger log = LoggerFactory.getLogger(Application.class);
  
  /**
   * Login form.
   */
  public static class Login {
    public String email;
    public String password;
    public LdapDomain domain;
    public boolean remember;

    /**
     * Validate the authentication.
     *
     * @return a non-null string with a detailed message in case of error
     * or null in case of success
     */
    public String validate() {
      // A domain with an id selects LDAP login; otherwise the credentials are checked against
      // local users. Returning null tells Play binding succeeded, and any string becomes a
      // form-wide error.
      if (domain != null && domain.getId() != null) {
    	LdapDomain ldapDomain = LdapDomain.find.byId(domain.getId());
    	LdapService ldapService = LdapService.createForDomain(ldapDomain);
    	LicenseServerUser user = ldapService.loginLdapUser(email, password);
    	if (user !=  null) {
    		log.info("User {} from LDAP domain {} successfully logged in into License Server GUI with role {} and IP {}", email, ldapDomain.getName(), Role.toStringShort(user.getRole()), request().remoteAddress());
    		return null;  
    	}    		
    	else return "Authentication failed.";
      } else if (LicenseServerUser.authenticate(email, password) == null) {
    	// Only asterisks of the same length are logged in place of the password, so "abc" appears
    	// as "***".
    	log.info("GUI login failed: wrong username/password! (username='{}', password='{}', IP={})", email, toAsterisks(password), request().remoteAddress());
        return "Invalid email or password";
      }
      else {
        log.info("User {} successfully logged in into License Server GUI with IP {}", email, request().remoteAddress());
        return null;
      }
    }

    public String getEmail() {
      return email;
    }

    public void setEmail(String email) {
      this.email = email;
    }

    public String getPassword() {
      return password;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public LdapDomain getDomain() {
      return domain;
    }

    public void setDomain(LdapDomain domain) {
      this.domain = domain;
    }

    public boolean getRemember() {
      return remember;
    }

    public void setRemember(boolean remember) {
      this.remember = remember;
    }
	  
  }

  @SubjectPresent
  public static Result logout() {
    // Dropping the remember cookie as well as the session keeps the user from being signed back in
    // automatically.
    response().discardCookie("remember");
    session().clear();
    flash("success", "You've been logged out");
    return redirect(routes.Application.login());
  }

  @SubjectNotPresent
  public static Result login() {
    return ok(login.render(Form.form(Login.class)));
  }

  /**
   * Handle login form submission.
   */
  @SubjectNotPresent
  public static Result authenticate() {
    Form<Login> form = Form.form(Login.class).bindFromRequest();
    if (form.hasErrors()) {
      return badRequest(login.render(form));
    }
    else {
      // Reaching here means Login.validate already accepted these credentials during binding, so
      // the user is looked up only by email.
      String email = form.get().email;
      LicenseServerUser user = LicenseServerUser.findByEmail(email);

      if (form.get().remember) {
        response().setCookie("remember",
                SecurityHandler.Cookie.makeCookie(user.getEmail()).toString(),
                -1);
      }

      session("email", user.getEmail());
      return redirect(routes.Dashboard.index());
    }
  }

  /**
   * Shuts the server down when requested from a local or loopback address,
   * unless the system property <code>rebel.ls.forbidWebShutdown</code> is set to <code>true</code>.
   */
  public static Result shutdown() {
    String remoteAddress = lastForwardedAddress(request().remoteAddress());
    if (!"true".equals(System.getProperty(Constants.SYSTEM_PROPERTY_FORBID_WEB_SHUTDOWN))) {
      try {
        InetAddress address = InetAddress.getByName(remoteAddress);
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
          log.info("Shutdown by [" + request().remoteAddress() + "]");
          // The exit runs in a separate promise so this request can still return "Shutdown" to the
          // caller.
          F.Promise.promise(new F.Function0<Void>() {
            @Override
            public Void apply() throws Exception {
              System.exit(0);
              return null;
            }
          });
          return ok("Shutdown");
        }
      } catch (UnknownHostException ignore) {
      }
      log.error("Unauthorized shutdown from [" + request().remoteAddress() + "]");
    } else {
      log.info("Shutdown not allowed");
    }
    return redirect(routes.Dashboard.index());
  }

  private static String lastForwardedAddress(String addresses) {
    if (addresses == null) return "";
    int comma = addresses.lastIndexOf(',');
    return (comma >= 0 ? addresses.substring(comma + 1) : addresses).trim();
  }

  /**
   * Returns one asterisk per character, or "" for null, for use in log lines.
   */
  private static String toAsterisks(String input) {
    if (input == null) return "";
    final int length = input.length();
    StringBuilder str = new StringBuilder();
    for (int i = 0; i < length; i++) str.append("*");
    return str.toString();
  }
}
