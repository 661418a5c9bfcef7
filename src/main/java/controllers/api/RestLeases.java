/*
 * Serves the lease part of the JSON API. list pages through stored leases with optional time and
 * product filters, listActive returns every active lease, status reports JRebel seat and lease
 * counters, and getById fetches one lease or answers 404. Every single lease goes through the
 * private serialize, so all lease objects carry the same keys, and list and listActive wrap them
 * in an array under "items". Request parameters are read fresh on each call, and nothing is shared
 * between calls except the constant keys.
 */
package controllers.api;

import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.Query;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talnolio.licensing.LicenseType;

import java.util.Date;
import java.util.List;

import models.Lease;
import models.License;
import models.Product;
import models.SeatReservation;

import play.data.DynamicForm;
import play.libs.Json;
import play.mvc.Result;
import play.mvc.With;

/**
 * Every action below runs through ApiAuthentication first, as Play action composition wraps the
 * whole controller.
 */
@With(ApiAuthentication.class)
public class RestLeases extends RestApiController {

    public static final String PARAM_OFFSET = "offset";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_PRODUCT = "product";

    public static final String JSON_KEY_ITEMS = "items";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_CREATED_AT = "createdAt";
    public static final String JSON_KEY_EXPIRED_AT = "expiredAt";
    /**
     * Carries the same value as expiredAt, and serialize always writes both keys together, so
     * clients reading either spelling see the same number.
     */
    public static final String JSON_KEY_EXPIRED_AT_DEPRECATED = "expired_at";
    public static final String JSON_KEY_TOKEN = "token";
        /**
         * The token id key aliases JSON_KEY_ID, as JSON_KEY_REBEL_ID does below, so nested objects
         * read {"token":{"id":..},"rebel":{"id":..}}.
         */
        public static final String JSON_KEY_TOKEN_ID = JSON_KEY_ID;
    public static final String JSON_KEY_REBEL = "rebel";
        public static final String JSON_KEY_REBEL_ID = JSON_KEY_ID;
    public static final String JSON_KEY_TOTAL_SEATS_FLOATING_COUNT = "totalSeatsFloatingCount";
    public static final String JSON_KEY_TOTAL_SEATS_MANAGED_COUNT = "totalSeatsManagedCount";
    public static final String JSON_KEY_FREE_SEATS_FLOATING_COUNT = "freeSeatsFloatingCount";
    public static final String JSON_KEY_FREE_SEATS_MANAGED_COUNT = "freeSeatsManagedCount";
    public static final String JSON_KEY_TOTAL_LEASES_COUNT = "totalLeasesCount";
    public static final String JSON_KEY_ACTIVE_FLOATING_LEASES_COUNT = "activeFloatingLeasesCount";
    public static final String JSON_KEY_ACTIVE_MANAGED_LEASES_COUNT = "activeManagedLeasesCount";
    public static final String JSON_KEY_ACTIVE_MANAGED_USERS_COUNT = "activeManagedusersCount";
    public static final String JSON_KEY_PRODUCT = "product";

    /**
     * All parameters are optional. Any that is present but not a number ends the call with a 400
     * before the database is queried, e.g. limit=ten gives "Malformed limit."
     */
    public static Result list() {
        int offset = 0;
        Integer limit = null;
        Product product = null;

        final DynamicForm params = new DynamicForm().bindFromRequest();
        if (params.get(PARAM_OFFSET) != null) {
            try {
                offset = Integer.valueOf(params.get(PARAM_OFFSET));
            } catch (NumberFormatException e) {
                return error(400, "Malformed offset.");
            }
        }
        if (params.get(PARAM_LIMIT) != null) {
            try {
                limit = Integer.valueOf(params.get(PARAM_LIMIT));
            } catch (NumberFormatException e) {
                return error(400, "Malformed limit.");
            }
        }

        if (params.get(PARAM_PRODUCT) != null) {
            // A null from parse leaves the product filter off at the check below.
            product = Product.parse(params.get(PARAM_PRODUCT));
        }

        ExpressionList<Lease> where = Lease.find.where();
        // from and until are epoch milliseconds, so from=1000 keeps leases whose created_at is at
        // least one second past the epoch.
        if (params.get("from") != null) {
            try {
                where = where.ge("created_at", new Date(Long.valueOf(params.get("from"))));
            } catch (NumberFormatException e) {
                return error(400, "Incorrect 'from'.");
            }
        }

        // until bounds updated_at, not created_at, so it limits the value serialize reports as
        // expiredAt. With both set, a lease must start no earlier than from and have updated_at no
        // later than until.
        if (params.get("until") != null) {
            try {
                where = where.le("updated_at", new Date(Long.valueOf(params.get("until"))));
            } catch (NumberFormatException e) {
                return error(400, "Incorrect 'until'.");
            }
        }

        // Matches the rebel's product column against the enum constant name, the same form
        // serialize writes under "product".
        if (product != null) {
            where = where.eq("rebel.product", product.name());
        }

        // The offset is always applied, with 0 when it is absent. Without a limit the row cap is the
        // largest one Ebean can send (it asks for one row more), since a first row without a cap
        // goes to H2 as LIMIT 0.
        Query<Lease> query = where.setFirstRow(offset);
        query = query.setMaxRows(limit != null ? limit : Integer.MAX_VALUE - 1);

        final List<Lease> leases = query.findList();

        final ObjectNode result = Json.newObject();
        final ArrayNode items = result.putArray(JSON_KEY_ITEMS);
        for (Lease lease : leases) {
            items.add(serialize(lease));
        }

        return ok(result);
    }

    /**
     * Applies no paging or filters, and serializes each lease Lease.findAllActive returns in its
     * order.
     */
    public static Result listActive() {
        final List<Lease> leases = Lease.findAllActive();
        final ObjectNode result = Json.newObject();

        final ArrayNode items = result.putArray(JSON_KEY_ITEMS);
        for (Lease lease : leases) {
            items.add(serialize(lease));
        }

        return ok(result);
    }

    /**
     * Lease totals and active floating leases take no product, while every seat figure and the
     * managed lease and user counts are for Product.JRebel. The managed user count comes from seat
     * reservations rather than leases.
     */
    public static Result status() {
        final ObjectNode result = Json.newObject();

        result.put(JSON_KEY_TOTAL_LEASES_COUNT, Lease.getTotalCount());
        result.put(JSON_KEY_ACTIVE_FLOATING_LEASES_COUNT, Lease.getActiveFloatingLeasesCount());
        result.put(JSON_KEY_FREE_SEATS_FLOATING_COUNT, License.getFreeSeatsCount(LicenseType.LS_FLOATING, Product.JRebel));
        result.put(JSON_KEY_TOTAL_SEATS_FLOATING_COUNT, License.getTotalFloatingSeatsCount(Product.JRebel));

        result.put(JSON_KEY_FREE_SEATS_MANAGED_COUNT, License.getFreeSeatsCount(LicenseType.LS_MANAGED, Product.JRebel));
        result.put(JSON_KEY_ACTIVE_MANAGED_LEASES_COUNT, Lease.getActiveManagedLeasesCount(Product.JRebel));
        result.put(JSON_KEY_ACTIVE_MANAGED_USERS_COUNT, SeatReservation.getReservedSeatCount(Product.JRebel));
        result.put(JSON_KEY_TOTAL_SEATS_MANAGED_COUNT, License.getTotalManagedSeatsCount(Product.JRebel));


        return ok(result);
    }

    /**
     * A missing id is answered with a 404 through error, so serialize never sees a null lease.
     */
    public static Result getById(Long id) {
        final Lease lease = Lease.find.byId(id);
        if (lease == null) {
            return error(404, "Lease not found.");
        }

        return ok(serialize(lease));
    }

    /**
     * Timestamps become epoch milliseconds through the second getTime(). A missing timestamp is
     * written as an explicit JSON null, so its keys are always present. The rebel and token are
     * read without null checks, so a lease handed here must have both.
     */
    private static JsonNode serialize(Lease lease) {
        final ObjectNode node = Json.newObject();

        node.put(JSON_KEY_ID, lease.getId());

        if (lease.getCreatedAt() != null) {
            node.put(JSON_KEY_CREATED_AT, lease.getCreatedAt().getTime().getTime());
        } else {
            node.putNull(JSON_KEY_CREATED_AT);
        }

        if (lease.getUpdatedAt() != null) {
            // The updated time is exposed as the expiry under both key spellings.
            node.put(JSON_KEY_EXPIRED_AT, lease.getUpdatedAt().getTime().getTime());
            node.put(JSON_KEY_EXPIRED_AT_DEPRECATED, lease.getUpdatedAt().getTime().getTime());
        } else {
            node.putNull(JSON_KEY_EXPIRED_AT);
            node.putNull(JSON_KEY_EXPIRED_AT_DEPRECATED);
        }

        ObjectNode rebel = node.putObject(JSON_KEY_REBEL);
        rebel.put(JSON_KEY_REBEL_ID, lease.getRebel().getId());

        ObjectNode token = node.putObject(JSON_KEY_TOKEN);
        token.put(JSON_KEY_TOKEN_ID, lease.getToken().getId());

        node.put(JSON_KEY_PRODUCT, lease.getRebel().getProduct().name());

        return node;
    }
}
