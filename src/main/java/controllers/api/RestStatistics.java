/*
 * Exposes stored usage statistics rows over the JSON API. list returns a page of rows filtered by
 * creation time under "items", and getById returns one row or a 404. Both go through serialize,
 * which flattens a row into ids, an epoch-millisecond creation time, a redeploy count and a
 * duration in milliseconds.
 */
package controllers.api;

import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.Query;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;
import java.util.List;

import models.Statistics;

import play.data.DynamicForm;
import play.libs.Json;
import play.mvc.Result;
import play.mvc.With;

@With(ApiAuthentication.class)
public class RestStatistics extends RestApiController {

    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_CREATED_AT = "createdAt";
    public static final String JSON_KEY_REDEPLOYS = "redeploys";
    public static final String JSON_KEY_DURATION = "duration";
    public static final String JSON_KEY_REBEL = "rebel";
        public static final String JSON_KEY_REBEL_ID = JSON_KEY_ID;
    public static final String JSON_KEY_TOKEN = "token";
        public static final String JSON_KEY_TOKEN_ID = JSON_KEY_ID;

    /**
     * Paging and time parameters follow the same rules as RestLeases.list: they are optional, and
     * a non-numeric value returns 400 before any query runs.
     */
    public static Result list() {
        final ObjectNode result = Json.newObject();

        int offset = 0;
        Integer limit = null;

        final DynamicForm params = new DynamicForm().bindFromRequest();
        if (params.get("offset") != null) {
            try {
                offset = Integer.valueOf(params.get("offset"));
            } catch (NumberFormatException e) {
                return error(400, "Malformed offset.");
            }
        }
        if (params.get("limit") != null) {
            try {
                limit = Integer.valueOf(params.get("limit"));
            } catch (NumberFormatException e) {
                return error(400, "Malformed limit.");
            }
        }

        ExpressionList<Statistics> where = Statistics.find.where();
        // Unlike leases, from and until both compare created_at, so from=1000&until=2000 keeps
        // rows created within that millisecond window, ends included.
        if (params.get("from") != null) {
            try {
                where.ge("created_at", new Date(Long.valueOf(params.get("from"))));
            } catch (NumberFormatException e) {
                return error(400, "Incorrect 'from'.");
            }
        }
        if (params.get("until") != null) {
            try {
                where.le("created_at", new Date(Long.valueOf(params.get("until"))));
            } catch (NumberFormatException e) {
                return error(400, "Incorrect 'until'.");
            }
        }

        // Without a limit the row cap is the largest one Ebean can send (see RestLeases.list).
        Query<Statistics> query = where.setFirstRow(offset);
        query = query.setMaxRows(limit != null ? limit : Integer.MAX_VALUE - 1);

        final List<Statistics> stats = query.findList();

        final ArrayNode items = result.putArray("items");
        for (Statistics stat : stats) {
            items.add(serialize(stat));
        }

        return ok(result);
    }

    /**
     * Same lookup as RestLeases.getById, with a statistics-specific 404 message.
     */
    public static Result getById(Long id) {
        final Statistics stat = Statistics.find.byId(id);
        if (stat == null) {
            return error(404, "Statistics not found.");
        }

        return ok(serialize(stat));
    }

    /**
     * createdAt is read without a null check, so every row needs one. Rebel and token are left out
     * of the object entirely when absent, rather than written as null.
     */
    private static JsonNode serialize(Statistics statisticsRow) {
        final ObjectNode node = Json.newObject();

        node.put(JSON_KEY_ID, statisticsRow.getId());
        node.put(JSON_KEY_CREATED_AT, statisticsRow.getCreatedAt().getTime());
        node.put(JSON_KEY_REDEPLOYS, statisticsRow.getRedeploys());
        // A stored duration of 3 is written as 3000, which treats the stored value as seconds.
        node.put(JSON_KEY_DURATION, statisticsRow.getDuration() * 1000L); // in msec

        if (statisticsRow.getRebel() != null) {
            final ObjectNode client = node.putObject(JSON_KEY_REBEL);
            client.put(JSON_KEY_REBEL_ID, statisticsRow.getRebel().getId());
        }

        if (statisticsRow.getToken() != null) {
            final ObjectNode token = node.putObject(JSON_KEY_TOKEN);
            token.put(JSON_KEY_TOKEN_ID, statisticsRow.getToken().getId());
        }

        return node;
    }
}
