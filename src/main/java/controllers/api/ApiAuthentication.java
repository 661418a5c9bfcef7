package controllers.api;

import controllers.AbstractTokenAuthentication;

import models.Permission;

/**
 * Token check used by the REST API. It requires the ACCESS_REST permission.
 */
public class ApiAuthentication extends AbstractTokenAuthentication {

  public ApiAuthentication() {
    super(Permission.ACCESS_REST);
  }
}
