package models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import play.data.validation.Constraints;
import play.db.ebean.Model;

/**
 * An LDAP directory whose users may log in. url is the server (ldap://host:port or
 * ldaps://host:port), username and password the bind account, baseDN the search base that userDN
 * and groupDN are relative to.
 */
@Entity
public class LdapDomain extends KeyedEntity {

  @Constraints.Required
  public String name;

  @Constraints.Required
  public String url;

  public String baseDN;

  public String username;

  @JsonIgnore
  public String password;

  public String userDN;

  public String groupDN;

  // Filter finding a user by login, "{}" stands for the login
  public String userAttribute;

  // Attribute holding a group's name
  public String groupAttribute;

  // Filter finding the groups of a user, "{0}" stands for the user's DN
  public String memberAttribute;

  @ManyToOne
  public Role defaultRole;

  @JsonManagedReference
  @OneToMany(mappedBy = "domain", cascade = CascadeType.ALL)
  public List<LdapGroupRole> groupRoles;

  public static Model.Finder<Long, LdapDomain> find = new Model.Finder<>(Long.class, LdapDomain.class);

  // The domain's users go with it
  @Override
  public void delete() {
    for (LicenseServerUser user : LicenseServerUser.withDomain(this)) {
      user.delete();
    }
    super.delete();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getBaseDN() {
    return baseDN;
  }

  public void setBaseDN(String baseDN) {
    this.baseDN = baseDN;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getUserDN() {
    return userDN;
  }

  public void setUserDN(String userDN) {
    this.userDN = userDN;
  }

  public String getGroupDN() {
    return groupDN;
  }

  public void setGroupDN(String groupDN) {
    this.groupDN = groupDN;
  }

  public String getUserAttribute() {
    return userAttribute;
  }

  public void setUserAttribute(String userAttribute) {
    this.userAttribute = userAttribute;
  }

  public String getGroupAttribute() {
    return groupAttribute;
  }

  public void setGroupAttribute(String groupAttribute) {
    this.groupAttribute = groupAttribute;
  }

  public String getMemberAttribute() {
    return memberAttribute;
  }

  public void setMemberAttribute(String memberAttribute) {
    this.memberAttribute = memberAttribute;
  }

  public Role getDefaultRole() {
    return defaultRole;
  }

  public void setDefaultRole(Role defaultRole) {
    this.defaultRole = defaultRole;
  }

  @Override
  public String toString() {
    return "LdapDomain{id=" + getId() + ", name=" + name + ", url=" + url + ", baseDN=" + baseDN + ", username=" + username + "}";
  }
}
