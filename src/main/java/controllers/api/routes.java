/*
 * Holds one shared instance of a Reverse class for each of the five API controllers, in three
 * parallel groups: the top-level fields, javascript and ref. The fields are static final and
 * created when their class initializes, so all callers share them. Java initializes the nested
 * groups only when they are first used.
 */
package controllers.api;

public class routes {
  
  public static final controllers.api.ReverseAdminCommands AdminCommands = new controllers.api.ReverseAdminCommands();
  public static final controllers.api.ReverseRestStatistics RestStatistics = new controllers.api.ReverseRestStatistics();
  public static final controllers.api.ReverseRestAccessTokens RestAccessTokens = new controllers.api.ReverseRestAccessTokens();
  public static final controllers.api.ReverseRestLeases RestLeases = new controllers.api.ReverseRestLeases();
  public static final controllers.api.ReverseRestRebels RestRebels = new controllers.api.ReverseRestRebels();

  /**
   * Lists the same five controllers in the same order as the top-level fields, taken from the
   * javascript package.
   */
  public static class javascript {
    
    public static final controllers.api.javascript.ReverseAdminCommands AdminCommands = new controllers.api.javascript.ReverseAdminCommands();
    public static final controllers.api.javascript.ReverseRestStatistics RestStatistics = new controllers.api.javascript.ReverseRestStatistics();
    public static final controllers.api.javascript.ReverseRestAccessTokens RestAccessTokens = new controllers.api.javascript.ReverseRestAccessTokens();
    public static final controllers.api.javascript.ReverseRestLeases RestLeases = new controllers.api.javascript.ReverseRestLeases();
    public static final controllers.api.javascript.ReverseRestRebels RestRebels = new controllers.api.javascript.ReverseRestRebels();
  }

  /**
   * The same five controllers again, from the ref package.
   */
  public static class ref {
    
    public static final controllers.api.ref.ReverseAdminCommands AdminCommands = new controllers.api.ref.ReverseAdminCommands();
    public static final controllers.api.ref.ReverseRestStatistics RestStatistics = new controllers.api.ref.ReverseRestStatistics();
    public static final controllers.api.ref.ReverseRestAccessTokens RestAccessTokens = new controllers.api.ref.ReverseRestAccessTokens();
    public static final controllers.api.ref.ReverseRestLeases RestLeases = new controllers.api.ref.ReverseRestLeases();
    public static final controllers.api.ref.ReverseRestRebels RestRebels = new controllers.api.ref.ReverseRestRebels();
  }

}
