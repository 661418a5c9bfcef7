/*
 * Runs LDAP domain administration against an in-memory UnboundID directory holding one group with
 * one member. It covers Active Directory defaults, connection tests with good, wrong and missing
 * passwords, saving, and editing that keeps the stored password. It also maps the directory group
 * to roles, remaps and removes that mapping, and deletes the domain. The directory listens on
 * loopback and is shut down when the test ends.
 */
package admin;

import static org.junit.Assert.*;
import static play.test.Helpers.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Map;

import models.EventType;
import models.LdapDomain;
import models.LdapGroupRole;
import models.Role;

import org.junit.Test;

import play.mvc.Result;

/** J15: LDAP domains against UnboundID's in-memory directory. */
public class LdapTest extends AdminTest {

  /**
   * Distinguished name of the only group in the directory, used both as the mapping key and in
   * page checks.
   */
  private static final String DEVS = "cn=devs,ou=Groups,dc=example,dc=com";

  @Test
  public void domainLifecycleConnectionTestAndGroupRoles() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Extra bind credentials let the application bind as cn=admin with "adminpw".
    config.addAdditionalBindCredentials("cn=admin", "adminpw");
    // Port 0 lets the OS choose a free loopback port, read back through getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
    // The base entry must be added before the entries beneath it.
    directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    directory.add("dn: ou=Groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: Groups");
    // A groupOfUniqueNames with one uniqueMember, matching the memberAttribute filter in the form.
    directory.add("dn: " + DEVS, "objectClass: groupOfUniqueNames", "cn: devs", "uniqueMember: uid=ann,dc=example,dc=com");
    directory.startListening();
    try {
      String viewer = Role.findByName("Viewer").getId().toString();
      // A complete domain form; later steps alter single fields and restore them.
      Map<String, String> domain = form("name", "Corp", "url", "ldap://127.0.0.1:" + directory.getListenPort(),
          "baseDN", "dc=example,dc=com", "username", "cn=admin", "password", "adminpw", "userDN", "OU=People",
          "groupDN", "ou=Groups", "userAttribute", "(uid={})", "groupAttribute", "cn", "memberAttribute", "(uniqueMember={0})",
          "defaultRole.id", viewer);

      assertEquals(OK, status(get(admin, "/configuration/ldap/new")));
      // The fill-with-active-directory action re-renders the form with Active Directory defaults
      // such as sAMAccountName.
      Map<String, String> fill = form("name", "Corp", "fill-with-active-directory", "");
      assertTrue(body(post(admin, "/configuration/ldap", fill)).contains("sAMAccountName"));

      assertTrue(body(post(admin, "/configuration/ldap/test", domain)).contains("Connection succeeded."));
      domain.put("password", "wrong");
      // The same form with a wrong password must report a failed connection.
      assertTrue(body(post(admin, "/configuration/ldap/test", domain)).contains("Connection failed."));
      domain.put("password", "");
      // An empty password on a new domain is refused outright rather than tried.
      assertEquals(BAD_REQUEST, status(post(admin, "/configuration/ldap/test", domain)));
      domain.put("defaultRole.id", "");
      // Saving without a default role is refused.
      assertEquals(BAD_REQUEST, status(post(admin, "/configuration/ldap", domain)));

      domain.put("password", "adminpw");
      domain.put("defaultRole.id", viewer);
      assertEquals(SEE_OTHER, status(post(admin, "/configuration/ldap", domain)));
      LdapDomain saved = LdapDomain.find.where().eq("name", "Corp").findUnique();
      assertEquals(1, events(EventType.LDAP_DOMAIN_CREATION));
      assertTrue(body(get(admin, "/configuration/ldap")).contains("Corp"));
      String edit = body(get(admin, "/configuration/ldap/" + saved.getId()));
      // The edit page lists the group read from the directory and never prints the bind password.
      assertTrue(edit.contains(DEVS));
      assertFalse(edit.contains("adminpw"));

      // editing without a password, or with the field left blank, keeps the stored one
      domain.remove("password");
      // Sending the id turns the save into an update of the stored domain.
      domain.put("id", saved.getId().toString());
      domain.put("name", "Corp2");
      assertEquals(SEE_OTHER, status(post(admin, "/configuration/ldap", domain)));
      assertEquals("adminpw", LdapDomain.find.byId(saved.getId()).getPassword());
      domain.put("password", "");
      assertEquals(SEE_OTHER, status(post(admin, "/configuration/ldap", domain)));
      assertEquals("adminpw", LdapDomain.find.byId(saved.getId()).getPassword());
      // A connection test with a blank password and an id uses the stored password and succeeds.
      assertTrue(body(post(admin, "/configuration/ldap/test", domain)).contains("Connection succeeded."));

      // Mapping the group to a role stores its name taken from the cn, "devs".
      Result mapped = post(admin, "/configuration/ldap/groups", form("domainId", saved.getId().toString(), "role", viewer, "group", DEVS));
      assertEquals(OK, status(mapped));
      LdapGroupRole groupRole = LdapGroupRole.find.where().eq("groupId", DEVS).findUnique();
      assertEquals("devs", groupRole.getGroupName());
      String manager = Role.findByName("Manager").getId().toString();
      assertEquals(OK, status(post(admin, "/configuration/ldap/groups/" + groupRole.getId(), form("role", manager))));
      assertEquals("Manager", LdapGroupRole.find.byId(groupRole.getId()).getRole().getName());
      // The answer after deletion no longer contains a table row for the group.
      assertFalse(body(post(admin, "/configuration/ldap/groups/" + groupRole.getId() + "/delete", form())).contains("<td>devs"));
      assertNull(LdapGroupRole.find.byId(groupRole.getId()));

      assertEquals(SEE_OTHER, status(post(admin, "/configuration/ldap/" + saved.getId() + "/delete", form())));
      assertNull(LdapDomain.find.byId(saved.getId()));
    } finally {
      // Passing true also closes client connections still open.
      directory.shutDown(true);
    }
  }
}
