/*
 * Defines the fixed set of permissions that Deadbolt checks, each with a readable description for
 * display. getValue returns the constant's name, so renaming a constant changes the value that
 * checks compare against, while descriptions can change freely.
 */
package models;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public enum Permission implements be.objectify.deadbolt.core.models.Permission {
    MANAGE_USERS("Manage users"),
    MANAGE_REBEL_USERS("Manage rebel users"),
    MANAGE_ROLES("Manage roles and permissions"),
    MANAGE_FAILOVER("Configure a failover server"),
    VIEW_HISTORY("View event history"),
    VIEW_REPORTS("View analytics"),
    VIEW_LICENSES("View licenses"),
    UPLOAD_LICENSES("Upload licenses"),
    REMOVE_LICENSES("Remove licenses"),
    MANAGE_ACCESS_TOKENS("Manage access tokens"),
    VIEW_ACCESS_TOKENS("View access tokens"),
    MANAGE_CONFIGURATION("Manage configuration"),
    ACCESS_REST("Access REST API"),
    MANAGE_IP_RESTRICTIONS("Manage IP restrictions");

    public final String description;

    Permission(String description) {
        this.description = description;
    }

    @Override
    public String getValue() {
        return name();
    }
}
