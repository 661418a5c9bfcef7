package controllers;

import play.mvc.Controller;
import play.mvc.Results;

public abstract class PrettyController extends Controller {

  /**
   * Like Results.ok(String), but a null body (a messenger job with reporting off) gives an empty 200
   * instead of an exception.
   */
  public static Status ok(String content) {
    return content == null ? Results.ok() : Results.ok(content);
  }
}
