package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;

import play.libs.Json;
import play.mvc.Result;

public abstract class JsonController extends BaseController {

  /**
   * JSON body {"error": message, "details": details}; details is left out when null.
   */
  public static Result error(int status, String message, String details) {
    ObjectNode json = Json.newObject();
    json.put("error", message);
    if (details != null) {
      json.put("details", details);
    }
    return status(status, json);
  }
}
