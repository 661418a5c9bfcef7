/*
 * REST endpoints that list every rebel client or fetch one by id. Each client is rendered as a
 * JSON object with its id, installation GUID, username, IP, version, product, state and last
 * activity time.
 */
package controllers.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import models.RebelClient;

import play.libs.Json;
import play.mvc.Result;
import play.mvc.With;

/**
 * Rebel clients (agent installations), the "rebel" that RestLeases and RestStatistics refer to.
 */
@With(ApiAuthentication.class)
public class RestRebels extends RestApiController {

    public static Result list() {
        final ObjectNode result = Json.newObject();
        final ArrayNode items = result.putArray("items");
        // find.all() loads every client into one list, with no paging.
        for (RebelClient rebel : RebelClient.find.all()) {
            items.add(serialize(rebel));
        }
        return ok(result);
    }

    public static Result getById(Long id) {
        final RebelClient rebel = RebelClient.find.byId(id);
        if (rebel == null) {
            return error(404, "Rebel not found.");
        }
        return ok(serialize(rebel));
    }

    private static JsonNode serialize(RebelClient rebel) {
        final ObjectNode node = Json.newObject();
        node.put("id", rebel.getId());
        node.put("installationGuid", rebel.getInstallationGuid());
        node.put("username", rebel.getUsername());
        node.put("ip", rebel.getIp());
        node.put("version", rebel.getVersion());
        // The product and the state are sent as enum constant names.
        node.put("product", rebel.getProduct().name());
        node.put("state", rebel.getState().name());
        // lastActiveAt is sent as epoch milliseconds, or as JSON null when unset.
        node.put("lastActiveAt", rebel.getLastActiveAt() == null ? null : rebel.getLastActiveAt().getTime());
        return node;
    }
}
