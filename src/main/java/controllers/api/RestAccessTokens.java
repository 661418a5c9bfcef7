/*
 * REST endpoints that list every access token or fetch one by id. Both use one serializer, which
 * writes the id, the group's id and name, the license type name, the product, the active flag, the
 * seat limit and the creation time in epoch milliseconds.
 */
package controllers.api;

import com.avaje.ebean.Ebean;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import models.AccessToken;

import play.libs.Json;
import play.mvc.Result;
import play.mvc.With;

/**
 * Access tokens (one per group and product), the "token" that RestLeases and RestStatistics refer to.
 */
@With(ApiAuthentication.class)
public class RestAccessTokens extends RestApiController {

    public static Result list() {
        final ObjectNode result = Json.newObject();
        final ArrayNode items = result.putArray("items");
        // Every token row is loaded, including inactive tokens and those of the total-token group,
        // with no paging or filter.
        for (AccessToken token : Ebean.find(AccessToken.class).findList()) {
            items.add(serialize(token));
        }
        return ok(result);
    }

    public static Result getById(Long id) {
        final AccessToken token = AccessToken.findById(id);
        if (token == null) {
            return error(404, "Token not found.");
        }
        return ok(serialize(token));
    }

    private static JsonNode serialize(AccessToken token) {
        final ObjectNode node = Json.newObject();
        node.put("id", token.getId());
        final ObjectNode group = node.putObject("group");
        group.put("id", token.getGroup().getId());
        group.put("name", token.getGroup().getName());
        // The null check writes JSON null when no LicenseType is found. A null maxUsers, meaning
        // no limit, is also written as JSON null.
        node.put("licenseType", token.getLicenseType() == null ? null : token.getLicenseType().getName());
        node.put("product", token.getProduct().name());
        node.put("isActive", token.getIsActive());
        node.put("maxUsers", token.getMaxUsers());
        node.put("createdAt", token.getCreatedAt().getTime());
        return node;
    }
}
