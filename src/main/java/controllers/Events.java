/*
 * Renders the event history page, passing EventRepository a fixed argument of 10 and handing the
 * sort back to the view.
 */
package controllers;

import com.talnolio.ls.security.Restrict;

import models.Permission;

import play.mvc.Result;

import repositories.EventRepository;

@Restrict(Permission.VIEW_HISTORY)
public class Events extends BaseController {

  public static Result index(int page, String sortBy, String order) {
    return ok(views.html.events.index.render(
      EventRepository.page(page, 10, sortBy, order), sortBy, order));
  }
}
