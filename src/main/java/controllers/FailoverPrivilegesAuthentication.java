/*
 * Token authentication that requires the MANAGE_FAILOVER permission.
 */
package controllers;

import models.Permission;

public class FailoverPrivilegesAuthentication extends AbstractTokenAuthentication {

  public FailoverPrivilegesAuthentication() {
    super(Permission.MANAGE_FAILOVER);
  }
}
