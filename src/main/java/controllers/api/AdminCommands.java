package controllers.api;

import com.talnolio.ls.jobs.ServerStatusLoggerJob;

import play.mvc.Result;
import play.mvc.With;

@With(ApiAuthentication.class)
public class AdminCommands extends RestApiController {

  /**
   * Writes the server status report to the log (as Charts.execServerStatus does) and answers the
   * seat and lease counts of RestLeases.status.
   */
  public static Result index() {
    ServerStatusLoggerJob.getInstance().run();
    return RestLeases.status();
  }
}
