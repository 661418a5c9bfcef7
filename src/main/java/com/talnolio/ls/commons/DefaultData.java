package com.talnolio.ls.commons;

import com.talnolio.licensing.LicenseType;

import java.util.Arrays;
import java.util.List;

import models.AccessGroup;
import models.AccessToken;
import models.License;
import models.Permission;
import models.Product;
import models.Role;
import models.Setting;

/**
 * Data an empty server needs. Every method only adds what is missing, so it can run at every start.
 */
public class DefaultData {

  public static void loadProduction() {
    addRole("Administrator", Arrays.asList(Permission.values()));
    addRole("Manager", Arrays.asList(Permission.VIEW_HISTORY, Permission.VIEW_REPORTS, Permission.VIEW_LICENSES,
        Permission.VIEW_ACCESS_TOKENS, Permission.MANAGE_ACCESS_TOKENS, Permission.MANAGE_REBEL_USERS));
    addRole("Viewer", Arrays.asList(Permission.VIEW_HISTORY, Permission.VIEW_REPORTS, Permission.VIEW_LICENSES,
        Permission.VIEW_ACCESS_TOKENS));
    Setting.getLsGuid();
  }

  private static void addRole(String name, List<Permission> permissions) {
    if (Role.findByName(name) == null) {
      new Role(name, permissions).save();
    }
  }

  /**
   * After a licence upload: a group for the licence's type and product, unless an active group of
   * that type already has a token for the product.
   */
  public static void addDefaultGroup(License license) {
    LicenseType type = LicenseType.fromName(license.getType());
    for (AccessGroup group : AccessGroup.allActiveOfType(type)) {
      if (group.getToken(license.getProduct()) != null) {
        return;
      }
    }
    AccessGroup group = new AccessGroup();
    group.setName("Default " + license.getProduct() + " group");
    group.setLicenseType(type.getCode());
    group.generateAuthToken();
    AccessToken token = new AccessToken();
    token.setProduct(license.getProduct());
    token.setIsActive(true);
    group.getTokens().add(token);
    group.save();
  }
}
