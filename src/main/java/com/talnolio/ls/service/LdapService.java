/*
 * Each instance serves one LdapDomain. loginLdapUser binds with the domain's service account and
 * searches the user by the domain's filter. It proves the password with a second bind as that user
 * and collects the DNs of groups that list the user. It then maps those groups to a role and saves
 * the matching LicenseServerUser. testConnection and getLdapGroups use the same service-account
 * bind; connections are closed right after use or in finally blocks.
 */
package com.talnolio.ls.service;

import com.talnolio.ls.dto.LdapLoginDto;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import models.LdapDomain;
import models.LdapGroupRole;
import models.LicenseServerUser;
import models.Role;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs users of an LDAP domain in by bind and keeps a LicenseServerUser for each, with the role of its directory groups.
 */
public class LdapService {

  private static final Logger log = LoggerFactory.getLogger(LdapService.class);

  private static final String GROUP_FILTER = "(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)(objectClass=posixGroup))";

  private final LdapDomain domain;

  private LdapService(LdapDomain domain) {
    this.domain = domain;
  }

  public static LdapService createForDomain(LdapDomain domain) {
    return new LdapService(domain);
  }

  private LDAPConnection connect(String bindDn, String password) throws Exception {
    LDAPURL url = new LDAPURL(domain.getUrl());
    // An ldaps URL gets a TLS socket factory; any other scheme connects without one.
    LDAPConnection connection = new LDAPConnection("ldaps".equalsIgnoreCase(url.getScheme()) ? new SSLUtil().createSSLSocketFactory() : null,
        url.getHost(), url.getPort());
    try {
      connection.bind(bindDn, password);
      return connection;
    } catch (LDAPException e) {
      connection.close();
      throw e;
    }
  }

  private LDAPConnection connect() throws Exception {
    return connect(domain.getUsername(), domain.getPassword());
  }

  private String fullDn(String dn) {
    if (StringUtils.isEmpty(domain.getBaseDN())) {
      return dn;
    }
    // Example: base "dc=corp,dc=local" and "ou=users" give "ou=users,dc=corp,dc=local"; an empty
    // DN gives the base itself, and an empty base leaves the DN as it is.
    return StringUtils.isEmpty(dn) ? domain.getBaseDN() : dn + "," + domain.getBaseDN();
  }

  public boolean testConnection() {
    try {
      connect().close();
      return true;
    } catch (Exception e) {
      log.info("LDAP connection test to {} failed: {}", domain.getUrl(), e.toString());
      return false;
    }
  }

  /**
   * @return the user, created or updated with the role of its groups, or null when the login failed
   */
  public LicenseServerUser loginLdapUser(String login, String password) {
    if (StringUtils.isEmpty(login)) {
      return null;
    }
    LdapLoginDto dto = new LdapLoginDto(login, password);
    Set<String> groups = new HashSet<String>();
    LDAPConnection connection = null;
    try {
      connection = connect();
      // The "{}" placeholder of the configured user filter takes the login as converted by
      // LdapLoginDto; with several matches only the first entry's DN is used.
      String filter = domain.getUserAttribute().replace("{}", dto.getScreenNameLdapCompatible());
      List<SearchResultEntry> users = connection.search(fullDn(domain.getUserDN()), SearchScope.SUB, filter).getSearchEntries();
      if (users.isEmpty()) {
        log.info("LDAP user {} not found in domain {}", login, domain.getName());
        return null;
      }
      dto.setUserFullDn(users.get(0).getDN());
      // The second bind, as the found user with the given password, is the password check: a wrong
      // password throws, lands in the catch and returns null.
      connect(dto.getUserFullDn(), dto.getPassword()).close();
      // Groups are searched on the service-account connection; the user's DN is filter-encoded
      // before it replaces "{0}", and group DNs are lowercased for case-insensitive matching
      // below.
      String memberFilter = domain.getMemberAttribute().replace("{0}", Filter.encodeValue(dto.getUserFullDn()));
      for (SearchResultEntry group : connection.search(fullDn(domain.getGroupDN()), SearchScope.SUB, memberFilter).getSearchEntries()) {
        groups.add(group.getDN().toLowerCase());
      }
    } catch (Exception e) {
      log.info("LDAP login of {} in domain {} failed: {}", login, domain.getName(), e.toString());
      return null;
    } finally {
      if (connection != null) {
        connection.close();
      }
    }

    Role role = domain.getDefaultRole();
    // The first mapping, in the order returned, whose group DN matches decides the role; with no
    // match the domain's default role is used, and the chosen role is applied on every login.
    for (LdapGroupRole groupRole : LdapGroupRole.findRolesForDomain(domain.getId())) {
      if (groupRole.getGroupId() != null && groups.contains(groupRole.getGroupId().toLowerCase())) {
        role = groupRole.getRole();
        break;
      }
    }

    LicenseServerUser user = LicenseServerUser.findByEmail(login);
    if (user == null) {
      user = new LicenseServerUser(login);
    } else if (user.getDomain() == null || !domain.getId().equals(user.getDomain().getId())) {
      log.info("LDAP login of {} refused: a user with this email exists outside domain {}", login, domain.getName());
      return null;
    }
    user.setRole(role);
    user.setDomain(domain);
    user.save();
    return user;
  }

  /**
   * @return group DN to group name, empty when the directory can't be read
   */
  public Map<String, String> getLdapGroups() {
    Map<String, String> groups = new LinkedHashMap<String, String>();
    LDAPConnection connection = null;
    try {
      connection = connect();
      // Only the group attribute is requested; a group lacking it is listed with its DN as its
      // name.
      for (SearchResultEntry group : connection.search(fullDn(domain.getGroupDN()), SearchScope.SUB, GROUP_FILTER, domain.getGroupAttribute()).getSearchEntries()) {
        groups.put(group.getDN(), StringUtils.defaultString(group.getAttributeValue(domain.getGroupAttribute()), group.getDN()));
      }
    } catch (Exception e) {
      log.info("Unable to list the groups of LDAP domain {}: {}", domain.getName(), e.toString());
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
    return groups;
  }
}
