/*
 * Looks up the current user by the request's username, or returns null when none.
 */
package controllers;

import models.LicenseServerUser;

public abstract class BaseController extends PrettyController {
  public static LicenseServerUser getCurrentUser() {
    return (request().username() != null) ? LicenseServerUser.findByEmail(request().username()) : null;
  }
}
