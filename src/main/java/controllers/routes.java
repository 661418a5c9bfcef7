/*
 * Holds one shared instance of a Reverse class for each controller of the web interface, grouped
 * three ways: top-level fields, a javascript group and a ref group. Each group lists the same
 * seventeen controllers in the same order. Every field is static final and created during class
 * initialization, so callers reuse one object per controller instead of building their own. Java
 * initializes the nested javascript and ref classes separately, on first access only, so code
 * touching only routes.Assets does not create their instances.
 */
package controllers;

public class routes {
  
  /**
   * Instances are built in field order when routes is first initialized. A constructor that throws
   * here fails the whole class initialization and leaves every field unusable.
   */
  public static final controllers.ReverseAssets Assets = new controllers.ReverseAssets();
  public static final controllers.ReverseLicenses Licenses = new controllers.ReverseLicenses();
  public static final controllers.ReverseLicenseServerUsers LicenseServerUsers = new controllers.ReverseLicenseServerUsers();
  /**
   * Leases in this package is a separate entry from RestLeases in controllers.api.routes.
   */
  public static final controllers.ReverseLeases Leases = new controllers.ReverseLeases();
  public static final controllers.ReverseAccessTokens AccessTokens = new controllers.ReverseAccessTokens();
  public static final controllers.ReversePermissions Permissions = new controllers.ReversePermissions();
  public static final controllers.ReverseSettingsController SettingsController = new controllers.ReverseSettingsController();
  public static final controllers.ReverseLdapController LdapController = new controllers.ReverseLdapController();
  public static final controllers.ReverseReports Reports = new controllers.ReverseReports();
  public static final controllers.ReverseEvents Events = new controllers.ReverseEvents();
  public static final controllers.ReverseApplication Application = new controllers.ReverseApplication();
  public static final controllers.ReverseActivation Activation = new controllers.ReverseActivation();
  public static final controllers.ReverseTickets Tickets = new controllers.ReverseTickets();
  public static final controllers.ReverseCharts Charts = new controllers.ReverseCharts();
  public static final controllers.ReverseFailoverController FailoverController = new controllers.ReverseFailoverController();
  public static final controllers.ReverseRebelUsers RebelUsers = new controllers.ReverseRebelUsers();
  public static final controllers.ReverseDashboard Dashboard = new controllers.ReverseDashboard();

  /**
   * The same seventeen entries as above, each taken from controllers.javascript, in the order of
   * the top-level list, so the groups can be compared line by line.
   */
  public static class javascript {
    
    /**
     * Field names repeat the top-level ones, so routes.javascript.Assets and routes.Assets are
     * parallel objects of different types.
     */
    public static final controllers.javascript.ReverseAssets Assets = new controllers.javascript.ReverseAssets();
    public static final controllers.javascript.ReverseLicenses Licenses = new controllers.javascript.ReverseLicenses();
    public static final controllers.javascript.ReverseLicenseServerUsers LicenseServerUsers = new controllers.javascript.ReverseLicenseServerUsers();
    public static final controllers.javascript.ReverseLeases Leases = new controllers.javascript.ReverseLeases();
    public static final controllers.javascript.ReverseAccessTokens AccessTokens = new controllers.javascript.ReverseAccessTokens();
    public static final controllers.javascript.ReversePermissions Permissions = new controllers.javascript.ReversePermissions();
    public static final controllers.javascript.ReverseSettingsController SettingsController = new controllers.javascript.ReverseSettingsController();
    public static final controllers.javascript.ReverseLdapController LdapController = new controllers.javascript.ReverseLdapController();
    public static final controllers.javascript.ReverseReports Reports = new controllers.javascript.ReverseReports();
    public static final controllers.javascript.ReverseEvents Events = new controllers.javascript.ReverseEvents();
    public static final controllers.javascript.ReverseApplication Application = new controllers.javascript.ReverseApplication();
    public static final controllers.javascript.ReverseActivation Activation = new controllers.javascript.ReverseActivation();
    public static final controllers.javascript.ReverseTickets Tickets = new controllers.javascript.ReverseTickets();
    public static final controllers.javascript.ReverseCharts Charts = new controllers.javascript.ReverseCharts();
    public static final controllers.javascript.ReverseFailoverController FailoverController = new controllers.javascript.ReverseFailoverController();
    public static final controllers.javascript.ReverseRebelUsers RebelUsers = new controllers.javascript.ReverseRebelUsers();
    public static final controllers.javascript.ReverseDashboard Dashboard = new controllers.javascript.ReverseDashboard();
  }

  /**
   * The same seventeen entries again, from controllers.ref, in the same order as the other two
   * groups.
   */
  public static class ref {
    
    public static final controllers.ref.ReverseAssets Assets = new controllers.ref.ReverseAssets();
    public static final controllers.ref.ReverseLicenses Licenses = new controllers.ref.ReverseLicenses();
    public static final controllers.ref.ReverseLicenseServerUsers LicenseServerUsers = new controllers.ref.ReverseLicenseServerUsers();
    public static final controllers.ref.ReverseLeases Leases = new controllers.ref.ReverseLeases();
    public static final controllers.ref.ReverseAccessTokens AccessTokens = new controllers.ref.ReverseAccessTokens();
    public static final controllers.ref.ReversePermissions Permissions = new controllers.ref.ReversePermissions();
    public static final controllers.ref.ReverseSettingsController SettingsController = new controllers.ref.ReverseSettingsController();
    public static final controllers.ref.ReverseLdapController LdapController = new controllers.ref.ReverseLdapController();
    public static final controllers.ref.ReverseReports Reports = new controllers.ref.ReverseReports();
    public static final controllers.ref.ReverseEvents Events = new controllers.ref.ReverseEvents();
    public static final controllers.ref.ReverseApplication Application = new controllers.ref.ReverseApplication();
    public static final controllers.ref.ReverseActivation Activation = new controllers.ref.ReverseActivation();
    public static final controllers.ref.ReverseTickets Tickets = new controllers.ref.ReverseTickets();
    public static final controllers.ref.ReverseCharts Charts = new controllers.ref.ReverseCharts();
    public static final controllers.ref.ReverseFailoverController FailoverController = new controllers.ref.ReverseFailoverController();
    public static final controllers.ref.ReverseRebelUsers RebelUsers = new controllers.ref.ReverseRebelUsers();
    /**
     * The last ref entry. Each group now holds one field per controller, named the same as its
     * top-level field.
     */
    public static final controllers.ref.ReverseDashboard Dashboard = new controllers.ref.ReverseDashboard();
  }

}
