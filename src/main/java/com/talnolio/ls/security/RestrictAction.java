/*
 * Deadbolt calls applyRestriction with the handler named by getDeadboltHandlerClass; the request
 * goes through only when the current subject's permissions contain the Permission given in the
 * Restrict annotation.
 */
package com.talnolio.ls.security;

import be.objectify.deadbolt.core.models.Subject;
import be.objectify.deadbolt.java.DeadboltHandler;
import be.objectify.deadbolt.java.actions.AbstractRestrictiveAction;

import play.libs.F;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Method annotations run first; once one has marked the request authorised, the class-level
 * constraint lets it through (AbstractRestrictiveAction.execute).
 */
public class RestrictAction extends AbstractRestrictiveAction<Restrict> {

  @Override
  public String getHandlerKey() {
    return "";
  }

  @Override
  public Class<? extends DeadboltHandler> getDeadboltHandlerClass() {
    return SecurityHandler.class;
  }

  @Override
  public F.Promise<Result> applyRestriction(Http.Context ctx, DeadboltHandler handler) throws Throwable {
    Subject subject = getSubject(ctx, handler);
    // A request with no logged-in subject fails just like one lacking the permission; either way
    // the action is marked unauthorised and the handler's failure result is returned.
    if (subject != null && subject.getPermissions().contains(configuration.value())) {
      markActionAsAuthorised(ctx);
      return delegate.call(ctx);
    }
    markActionAsUnauthorised(ctx);
    return onAuthFailure(handler, "", ctx);
  }
}
