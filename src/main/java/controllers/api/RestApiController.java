/*
 * Base for REST controllers; it adds an error reply without a details field.
 */
package controllers.api;

import controllers.JsonController;

import play.mvc.Result;

public abstract class RestApiController extends JsonController {

  public static Result error(int status, String message) {
    return error(status, message, null);
  }
}
