/*
 * Persists a named role whose permissions are kept as one comma-separated string of Permission
 * enum constant names, converted to and from a List of Permission by the setter and the getter. A
 * static finder looks roles up by name. getName lets the class serve as a Deadbolt role. toString
 * and toStringShort give full and compact text for logs.
 */
package models;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.OneToMany;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.springframework.util.StringUtils;

import play.core.enhancers.PropertiesEnhancer;
import play.data.validation.Constraints;
import play.db.ebean.Model;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Role extends KeyedEntity implements be.objectify.deadbolt.core.models.Role {

  @PropertiesEnhancer.GeneratedSetAccessor
  @Constraints.Required
  public String name;

  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String description;

  // Comma-separated Permission names
  private String permissions = "";

  @JsonBackReference
  @OneToMany
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Set<LicenseServerUser> users;

  public static Model.Finder<Long, Role> find = new Model.Finder<>(Long.class, Role.class);

  public Role() {
    super();
  }

  /**
   * Goes through the setters so the permission list is encoded into its string form when the role
   * is built.
   */
  public Role(String name, List<Permission> permissions) {
    this.setName(name);
    this.setPermissions(permissions);
  }

  /**
   * Joins each constant's name() with commas, so a list of two permissions A and B is stored as
   * "A,B". Duplicates stay in the string, and a null list throws NullPointerException in the loop.
   */
  public void setPermissions(List<Permission> permissionList) {
    final List<String> permissions = new ArrayList<>();
    for (Permission p : permissionList) {
      permissions.add(p.name());
    }
    this.permissions = StringUtils.collectionToCommaDelimitedString(permissions);
  }

  /**
   * Splits the stored string into a set, which collapses duplicates, then maps each name back with
   * valueOf. A stored name that matches no current constant throws IllegalArgumentException.
   */
  public List<Permission> getPermissions() {
    final List<Permission> permissionList = new ArrayList<>();
    for (String permission : StringUtils.commaDelimitedListToSet(permissions)) {
      permissionList.add(Permission.valueOf(permission));
    }
    return permissionList;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * findUnique returns null when no role has the name, and throws when more than one does.
   */
  public static Role findByName(final String name) {
    return find
      .where()
      .eq("name", name)
      .findUnique();
  }

  @Override
  public String toString() {
    // A null permissions string prints as "None", and commas get a trailing space, so "A,B" shows
    // as "A, B".
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
      .append("id", this.getId())
      .append("name", name)
      .append("description", this.getDescription())
      .append("permissions",
        org.apache.commons.lang3.StringUtils.defaultString(this.permissions, "None").replaceAll(",", ", "))
      .toString();
  }

  /**
   * Static so that a null role prints "null" instead of throwing.
   */
  public static String toStringShort(Role role) {
    if (role == null) {
      return "null";
    }
    return String.format("Role[id=%d; name=%s]", role.getId(), role.name);
  }

  @PropertiesEnhancer.GeneratedAccessor
  public void setName(String name) {
    this.name = name;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public String getDescription() {
    return description;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public void setDescription(String description) {
    this.description = description;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public Set<LicenseServerUser> getUsers() {
    return users;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public void setUsers(Set<LicenseServerUser> users) {
    this.users = users;
  }

}
