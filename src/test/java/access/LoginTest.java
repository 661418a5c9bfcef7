/*
 * Drives the login form through routed fake requests, for a local account and for one resolved
 * through an LDAP domain. The local test covers a wrong password, a login that sets the remember
 * cookie, reuse of that cookie, a forged cookie and logout. The LDAP test starts an in-memory
 * UnboundID directory on a free port and registers it as a domain. It then checks that a first
 * successful login creates a local user with the domain's default role.
 */
package access;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import models.LdapDomain;
import models.LicenseServerUser;
import models.Role;

import org.junit.Test;

import play.mvc.Http;
import play.mvc.Result;
import support.AppTest;

/** J7: local (BCrypt) and LDAP login through the login form, remember-me cookie, logout. */
public class LoginTest extends AppTest {

  /**
   * Posts alternating name/value pairs as the form body.
   */
  private static Result login(String... fields) {
    return route(fakeRequest(POST, "/login").withFormUrlEncodedBody(form(fields)));
  }

  @Test
  public void localUserLogsInWithRememberCookieAndOut() {
    Result page = route(fakeRequest(GET, "/login"));
    assertEquals(OK, status(page));
    assertTrue(body(page).contains("name=\"password\""));

    Result wrong = login("email", "admin@example.com", "password", "wrong");
    assertEquals(BAD_REQUEST, status(wrong));
    assertTrue(body(wrong).contains("Invalid email or password"));
    // A failed login must not put an email into the session.
    assertNull(session(wrong).get("email"));

    Result ok = login("email", "admin@example.com", "password", "secret1", "remember", "true");
    assertEquals(SEE_OTHER, status(ok));
    assertEquals("/", location(ok));
    assertEquals("admin@example.com", session(ok).get("email"));

    Http.Cookie remember = cookie("remember", ok);
    Result back = route(fakeRequest(GET, "/").withCookies(remember));
    // The cookie alone, with no session, reaches the dashboard; the redirect location serves as
    // the failure message.
    assertEquals(location(back), OK, status(back));
    assertTrue(body(back).contains("admin@example.com"));
    // A cookie value the server did not issue is ignored and gives a 303.
    assertEquals(SEE_OTHER, status(route(fakeRequest(GET, "/").withCookies(new Http.Cookie("remember",
        "admin@example.com-forged", null, "/", null, false, false)))));

    Result out = get(admin, "/logout");
    assertEquals("/login", location(out));
    // Logout empties the whole session, after which the dashboard redirects to /login again.
    assertTrue(session(out).isEmpty());
    assertEquals("/login", location(route(fakeRequest(GET, "/"))));
  }

  @Test
  public void ldapUserLogsInThroughDomain() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // The bind account the domain searches with; it matches the username and password set below.
    config.addAdditionalBindCredentials("cn=reader", "readerpw");
    // Port 0 lets the system pick a free port, read back later with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
    ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
    // The user sits under ou=people, which userDN selects relative to baseDN.
    ldap.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: J", "sn: Doe",
        "userPassword: ldappw");
    ldap.startListening();
    try {
      LdapDomain domain = new LdapDomain();
      domain.setName("corp");
      domain.setUrl("ldap://127.0.0.1:" + ldap.getListenPort());
      domain.setBaseDN("dc=example,dc=com");
      domain.setUsername("cn=reader");
      domain.setPassword("readerpw");
      domain.setUserDN("ou=people");
      // No group roles are configured, so the login is expected to fall back to defaultRole, as
      // the assertions check.
      domain.setGroupDN("");
      // The {} placeholder takes the login, giving (uid=jdoe) here.
      domain.setUserAttribute("(uid={})");
      domain.setMemberAttribute("(member={0})");
      domain.setDefaultRole(Role.findByName("Viewer"));
      domain.save();
      String id = domain.getId().toString();

      assertTrue(body(route(fakeRequest(GET, "/login"))).contains("corp"));
      // Sending domain.id selects LDAP authentication, so a wrong password shows the LDAP error
      // text rather than the local one.
      Result wrong = login("email", "jdoe", "password", "bad", "domain.id", id);
      assertEquals(BAD_REQUEST, status(wrong));
      assertTrue(body(wrong).contains("Authentication failed."));

      Result ok = login("email", "jdoe", "password", "ldappw", "domain.id", id);
      assertEquals(SEE_OTHER, status(ok));
      // For an LDAP user the email session key holds the plain login.
      assertEquals("jdoe", session(ok).get("email"));
      LicenseServerUser user = LicenseServerUser.findByEmail("jdoe");
      assertEquals("Viewer", user.getRole().getName());
      assertEquals(domain.getId(), user.getDomain().getId());
      // Without domain.id the same credentials are checked as a local login and fail.
      assertEquals(BAD_REQUEST, status(login("email", "jdoe", "password", "ldappw")));
    } finally {
      // Passing true also closes open connections, and the finally block keeps the listener from
      // outliving a failed assertion.
      ldap.shutDown(true);
    }
  }
}
