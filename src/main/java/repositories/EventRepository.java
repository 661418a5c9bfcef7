/*
 * Provides static Ebean access to Event rows: saving, lookups by type, paging and counts. The add
 * methods serialize an arbitrary payload to JSON and save it with its event type and user.
 * addIfPreviousOlderThan first reads the newest event of the same type to decide whether to save.
 */
package repositories;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.Page;
import com.avaje.ebean.SqlQuery;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import models.Event;
import models.EventType;
import models.KeyedEntity;
import models.LicenseServerUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.db.ebean.Model;

public class EventRepository {

    private static final Logger log = LoggerFactory.getLogger(EventRepository.class);

    /**
     * Shared by every query below; events are keyed by Long ids.
     */
    private static Model.Finder<Long, Event> find = new Model.Finder<>(Long.class, Event.class);

    public static List<Event> findAll() {
        return find.all();
    }

    public static void save(Event event) {
        log.debug("Recorded event: " + event);
        Ebean.save(event);
    }

    /**
     * The payload is stored only as JSON and no entity is linked. A KeyedEntity argument selects
     * the other overload at compile time.
     */
    public static void add(EventType type, LicenseServerUser user, Object someObject) {
        save(new Event(type, asJson(someObject), user, null));
    }

    /**
     * Saves only when no event of this type exists or the newest one was created strictly before
     * previous. For example, newest 10:00 and previous 10:00 gives before() false, so nothing is
     * saved. The user is not part of the check.
     */
    public static void addIfPreviousOlderThan(EventType type, LicenseServerUser user, Object someObject, Date previous) {
        final Date latest = getLatestEventCreationTime(type);

        if (latest == null || latest.before(previous)) {
            save(new Event(type, asJson(someObject), user, null));
        }
    }

    public static void add(EventType type, LicenseServerUser user, KeyedEntity ke) {
        save(new Event(type, asJson(ke), user, ke));
    }

    /**
     * A serialization failure is rethrown unchecked, so the calling add saves nothing.
     */
    private static String asJson(Object obj) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (IOException e) {
            log.error("Can't serialize to json");
            throw new RuntimeException(e);
        }
    }

    public static List<Event> getAllLicenseExpirationEvents() {
        return getAllEventsOfType(EventType.LICENSE_EXPIRE);
    }

    public static List<Event> getAllEventsOfType(EventType type) {
        return find.where().eq("type", type).findList();
    }


    /**
     * Returns null when no event of this type exists.
     */
    private static Date getLatestEventCreationTime(EventType eventType) {
        final List<Event> previousEvents = find.where().eq("type", eventType).orderBy("created_at desc").setMaxRows(1).findList();
        if (previousEvents.size() > 0) {
            Event latestEvent = previousEvents.get(0);
            return latestEvent.getCreatedAt();
        }
        return null;
    }

    public static Page<Event> page(int page, int pageSize, String sortBy, String order) {
        // sortBy and order are spliced into the ORDER BY clause, so only plain identifiers and directions pass
        if (sortBy == null || !sortBy.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid sort column: " + sortBy);
        }
        if (order == null || !(order.isEmpty() || order.equalsIgnoreCase("asc") || order.equalsIgnoreCase("desc"))) {
            throw new IllegalArgumentException("Invalid sort order: " + order);
        }
        // The t0 prefix qualifies the column with the root table's alias, so it stays unambiguous
        // after the user join. An empty order leaves the database default direction.
        return find.where()
                .orderBy("t0." + sortBy + " " + order)
                .fetch("user")
                .findPagingList(pageSize).getPage(page);
    }

    public static List<Event> latest(int amount) {
        // Newest first, at most amount rows.
        return find.orderBy("created_at desc").setMaxRows(amount).findList();
    }

    public static int getRebelUserRemovedCount() {
        // Counts removal events from the last 30 days. For example, an event 30 days old gives a
        // difference of 30, which is at most 30, so it is counted; one 31 days old is not.
        String sql = "SELECT count(1) AS count FROM event WHERE type = :type AND DATEDIFF('DAY', created_at, NOW()) <= :days";
        SqlQuery sqlQuery = Ebean.createSqlQuery(sql)
                .setParameter("type", EventType.REBEL_USER_REMOVAL)
                .setParameter("days", 30);
        return sqlQuery.findUnique().getInteger("count");
    }

}
