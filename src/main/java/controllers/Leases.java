/*
 * Serves the license server's JSON endpoints for leases: clients create, extend and release
 * leases, and also fetch a failover URL, submit redeploy statistics, validate their connection and
 * ask for installation status. Each action reads the authenticated client, access token, product
 * and requested email from the request context args. Most refusals come back as status 200 with a
 * JSON body; only delete and statistics answer with error statuses. Creating a lease runs the
 * managed-email, reservation and token checks, removes stray leases, checks free seats for a new
 * lease and reserves a managed seat. It then either saves a new lease under a class-wide lock or
 * rewrites the existing one with SQL, and shared helpers decide seat availability and whether a
 * lease may keep running when more leases are active than the license has seats.
 */
package controllers;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlUpdate;
import com.avaje.ebean.TxCallable;
import com.avaje.ebean.TxIsolation;
import com.avaje.ebean.TxScope;
import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.Global;
import com.talnolio.ls.dto.json.FailoverUrlResponse;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.dto.json.ValidateConnectionDto;
import com.talnolio.ls.dto.reporting.NewRebelClientConfirmedEvent;
import com.talnolio.ls.dto.reporting.OfflineSeatAcquiredEvent;
import com.talnolio.ls.dto.reporting.SeatAcquiredEvent;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.security.Authenticate;
import com.talnolio.ls.service.SeatsExhaustedMailService;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.IpUtil;
import com.talnolio.ls.util.SeatReservationUtil;
import com.talnolio.ls.util.StopWatchUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import models.AccessGroup;
import models.AccessToken;
import models.EventType;
import models.Lease;
import models.License;
import models.Product;
import models.RebelClient;
import models.RebelUser;
import models.SeatReservation;
import models.Setting;
import models.Statistics;

import org.apache.commons.lang3.time.StopWatch;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.DynamicForm;
import play.data.Form;
import play.db.ebean.Transactional;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

import repositories.EventRepository;

/**
 * Every action in this class runs inside the Authenticate action. The private getters below read
 * the client, token, product and requested email from the request context args, so those entries
 * must be present before any action here runs; most actions dereference the client and token
 * without a null check.
 */
@With(Authenticate.class)
public class Leases extends JsonController {

    private static final Logger log = LoggerFactory.getLogger(Leases.class);

    // Used to identify the client
    public static final String REQUEST_PARAM_TOKEN = "token";
    // Used as installation id
    public static final String REQUEST_PARAM_INSTALLATION_GUID = "guid";
    // Used for clock skew detection; Stored in lease
    public static final String REQUEST_PARAM_CLIENT_TIME = "clientTime";
    // Passed on to the lease json of a created lease
    private static final String REQUEST_PARAM_RANDOMNESS = "randomness";
    public static final String REQUEST_PARAM_REBEL_VERSION = "rebelVersion";
    private static final String REQUEST_PARAM_CLIENT_PROTOCOL_VERSION = "clientProtocolVersion";
    // Used in the statistics
    private static final String REQUEST_PARAM_REDEPLOY_TIME = "duration";
    /**
     * Both statistics values must parse as longs, or submitStatistics answers with status 400 and
     * saves no statistics row.
     */
    private static final String REQUEST_PARAM_REDEPLOYS_COUNT = "redeploys";
    // used for offline leases
    private static final String REQUEST_PARAM_OFFLINE = "offline";
    /**
     * Parsed as an integer day count for an offline lease; if it is absent or not a number, create
     * keeps its default of one day.
     */
    private static final String REQUEST_PARAM_OFFLINE_DAYS = "offlineDays";
    public static final String REQUEST_PARAM_USERNAME = "username";
    public static final String REQUEST_PARAM_DEFINED_USER_ID = "definedUserId";
    public static final String REQUEST_PARAM_SIGNATURE = "signature";
    public static final String REQUEST_PARAM_PRODUCT = "product";

    // keys of the objects stored in the http context
    public static final String HTTP_CONTEXT_PARAM_REBEL = "rebel";
    public static final String HTTP_CONTEXT_PARAM_TOKEN = "token";
    /**
     * Written by storeLeaseIdInContext once an existing lease is found, so later code handling the
     * same request can see which lease it touched.
     */
    public static final String HTTP_CONTEXT_PARAM_LEASE_ID = "lease_id";
    /**
     * Holds the email the client asked to run as. getRequestEmail reads it, and create,
     * validateConnection and licenseStatus compare it with the email of the client's stored user.
     */
    public static final String HTTP_CONTEXT_PARAM_DEFINED_USER_ID = "definedUserId";
    /**
     * Read by getProduct; in this class it is only used in the final log lines of create.
     */
    public static final String HTTP_CONTEXT_PARAM_PRODUCT = "product";

    /**
     * Lists the caller's active leases, serialized as returned by the lookup, so a client without
     * active leases gets an empty JSON array.
     */
    public static Result all() {

        RebelClient rebel = getRebel();

        return ok(Json.toJson(Lease.findAllActiveByRebel(rebel.getId())));
    }

    /**
     * Creates new license leases
     * 
     * @return lease data or an error response if failed to obtain license
     */
    @Transactional
    public static Result create() {

        //
        // Fill-in rebel instance and bound client token (credentials)
        //
        StopWatch stopwatch = new StopWatch();
        // The stopwatch spans the whole create request, and its elapsed time appears only in the
        // final log line.
        stopwatch.start();

        // get ip
        String remoteAddress = IpUtil.clientIpFromXff(request().remoteAddress());

        log.debug("Incoming request for lease create from " + remoteAddress);

        // get rebel client
        RebelClient rebel = getRebel();

        // Reloads the client from the database so the state, user and reservation checks below see
        // changes made by other requests since the context object was built.
        rebel.refresh();

        // Fetched before the token-specific lookup so that stray active leases of this client,
        // under any token, can be removed further down.
        List<Lease> allRebelsLeases = Lease.findAllActiveByRebel(rebel.getId());

        // get token
        AccessToken token = getToken();

        // try getting lease by token and rebel
        Lease lease = Lease.findUniqueActiveByRebelClientAndAccessToken(rebel.getId(), token.getId());
        // The license type comes from the token's access group code, not from the request; it
        // selects floating or managed handling in every later check.
        AccessGroup group = token.getGroup();
        LicenseType licenseType = LicenseType.fromCode(group.getLicenseType());

        String requestEmail = getRequestEmail();

        SimpleJsonResponse resp = null;

        // For managed tokens this refuses early when the requested email differs from the client's
        // user and that user already holds an active reservation; for any other case it returns
        // null and creation continues.
        resp = checkForManagedEmailChange(rebel, requestEmail, licenseType);

        if (resp != null) {
            return ok(resp.toJson());
        }

        // Default offline period, kept when the request has no offline days value or a non-numeric
        // one.
        int offlineDays = 1;
        Lease activeManagedSeatLease = null;
        SeatReservation activeSeatReservation = null;

        // check for presence of active rebeluser and seat reservation
        RebelUser rebelUser = rebel.getRebelUser();
        if (rebelUser != null) {
            // The reservation is looked up per user and product, so it may belong to a different
            // client of the same user; that client's active lease is remembered so it can be
            // dropped once a managed seat is secured here.
            activeSeatReservation = SeatReservation.findActive(rebelUser, token.getProduct());

            if (activeSeatReservation != null) {
                log.debug("Seat reservation exists for {} ", rebelUser.getEmail());
                activeManagedSeatLease = Lease.findUniqueActiveByRebel(activeSeatReservation.getRebelClient().getId());
            }

        }

        // Records the id of the reused lease in the context; when no lease exists yet, nothing is
        // stored.
        storeLeaseIdInContext(lease);

        // A floating token is refused while the active user still holds a managed reservation for
        // the product, which keeps one active user from holding both kinds of seat for that
        // product.
        if (shouldPreventUsingFloatingToken(rebel, activeSeatReservation, licenseType)) {
            log.info("Create lease failed: rebel user emails dont match: {}", rebel.toString());

            return ok(SimpleJsonResponse.getRebelUserEmailsDontMatchResponse("").toJson());
        }

        // For managed licenses, a request made with a token other than the one on the reservation
        // is answered with the access URL of the reservation's token, so the client can switch
        // back to it.
        if (LicenseType.LS_MANAGED.equals(licenseType) && isUsingAnotherToken(token, activeSeatReservation)) {

            log.info("is using another token while creating lease");

            return ok(SimpleJsonResponse.getRebelUserGroupChangedResponse(activeSeatReservation.getAccessToken().getAccessUrl()).toJson());
        }

        // delete any other active leases of this rebel client
        for (Lease activeLease : allRebelsLeases) {
            // Lease equality decides what survives. When no lease was found for this token, every
            // active lease of the client is deleted, since none equals null.
            if (!activeLease.equals(lease)) {
                // this is a second lease for the same guid. this shouldn't have happened. delete it.
                log.debug("Will delete a non-unique active lease discovered by Leases#create (id = {})", activeLease.getId());
                Lease.deleteLease(activeLease);
            }
        }

        // A found lease is refreshed in place; otherwise a new lease must first pass the seat
        // checks.
        boolean update = lease != null;

        DynamicForm data = Form.form().bindFromRequest();
        if (!update) {
            // Seat checks run only for new leases. An existing lease is instead checked against
            // the license total, and deleted if the total is exceeded.
            if (!hasFreeSeats(rebel, token, licenseType, activeSeatReservation)) {
                log.info("Refusing to give out new lease - no free seats! (ip = {}, os_username = {})", remoteAddress, rebel.getUsername());
                return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
            }

            // create new lease
            lease = new Lease();
            // Stores the client's clock offset for skew detection: a client clock 1500 ms ahead of
            // the server gives a difference of +1500. The parameter is required on this path,
            // because parseLong throws NumberFormatException for a missing or non-numeric value.
            final long clientTime = Long.parseLong(data.get(REQUEST_PARAM_CLIENT_TIME));
            lease.setTimeDifference(clientTime - System.currentTimeMillis());
            lease.setRebel(rebel);

            lease.setToken(token);
            // The stored code lets hasValidLicenseForLeaseUpdate later count seats of the same
            // license type and product.
            lease.setLicenseType(licenseType.getCode());
        } else // update existing license
        {
            // Deletes the lease and refuses when more leases are active than the license allows
            // for its type and product.
            if (!hasValidLicenseForLeaseUpdate(lease)) {
                // no more seats
                return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
            }
            log.debug("Re-using existing lease (id = {})", lease.getId());
        }

        // Only the presence of the offline parameter matters here, not its value.
        final boolean isOfflineRequest = (data.get(REQUEST_PARAM_OFFLINE) != null);

        // update rebel access time
        Calendar now = Calendar.getInstance();

        lease.setUpdatedAt(now);

        // The client's last-activity time is written with direct SQL, not by saving the entity. It
        // runs before the offline and reservation checks, so a request refused by those checks
        // still counts as activity.
        Ebean.createSqlUpdate("UPDATE rebel_client SET last_active_at = :lastActiveAt " + "WHERE id = :rebelId")
                .setParameter("lastActiveAt", now.getTime()).setParameter("rebelId", rebel.getId()).execute();

        if (isOfflineRequest) {
            // Rebel offline client wants an offline lease
            if (Configuration.isOfflineTokensForbidden()) {
                log.info("Refusing to give out an offline lease - offline leases are forbidden for this server!");
                return ok(SimpleJsonResponse.getOfflineLeaseForbiddenResponse().toJson());
            }

            String daysParam = data.get(REQUEST_PARAM_OFFLINE_DAYS);
            if (daysParam != null) {
                try {
                    // A non-numeric value is ignored, and the default of one day stays.
                    offlineDays = Integer.valueOf(daysParam);
                } catch (NumberFormatException e) {
                }
            }
            // The lease fills its offline fields from the day count; the validity fields set here
            // are written to the database by the save or update below.
            lease.prepareOfflineLease(offlineDays);
        } else {
            // definitely not an offline lease
            lease.prepareOnlineLease();
        }

        if (LicenseType.LS_MANAGED.equals(licenseType)) {
            // A managed lease needs a successful seat reservation. On any non-SUCCESS status that
            // status is returned to the client unchanged, and create stops before the lease is
            // written below.
            SimpleJsonResponse reserveSeatResp = reserveManagedSeat(true);
            if (!reserveSeatResp.getStatusCode().equals("SUCCESS")) {
                return ok(reserveSeatResp.toJson());
            } else {
                // With the seat now held for this client, the lease of whichever client previously
                // held the reservation is removed, unless it is this very lease.
                if (activeManagedSeatLease != null && !activeManagedSeatLease.equals(lease)) {
                    Lease.deleteLease(activeManagedSeatLease);
                }
            }
        }

        // The confirmed-client tracking event fires only on the ACTIVATED to CONFIRMED transition,
        // because the next line sets the state to CONFIRMED and later requests no longer match.
        if (RebelClientState.ACTIVATED.equals(rebel.getState())) {
            Global.sendTrackingMessage(new NewRebelClientConfirmedEvent(rebelUser.getEmail(), rebel));
        }

        // Every path past this point ends with a lease response, so a client that gets a lease
        // here is always left CONFIRMED.
        rebel.updateState(RebelClientState.CONFIRMED);

        Lease leaseDiscardedDueToConcurrentRequest = null;
        if (!update) {

            // The class monitor serializes new-lease creation within this JVM, so two simultaneous
            // requests for the same client and token cannot both pass the re-check and both save.
            synchronized (Leases.class) {

                final Long rebelClientId = rebel.getId();
                final Long tokenId = token.getId();

                // READ_UNCOMMITTED lets the re-check see a lease that another request has saved
                // but not yet committed. supports() runs the lookup in the current transaction if
                // one exists.
                final TxScope txScope = TxScope.supports().setIsolation(TxIsolation.READ_UNCOMMITTED);

                final Lease concurrentLeaseRequestByTheSameGuy = Ebean.execute(txScope, new TxCallable<Lease>() {
                    @Override
                    public Lease call() {
                        return Lease.findUniqueActiveByRebelClientAndAccessToken(rebelClientId, tokenId);
                    }
                });

                // look up again inside the lock in case a concurrent request has already created the lease
                if (concurrentLeaseRequestByTheSameGuy != null) {
                    // The lease built by this request is dropped, and the other request's lease is
                    // answered instead; the dropped one is kept only to choose the log message at
                    // the end.
                    logConcurrentLeaseRequest(rebel, token, lease, concurrentLeaseRequestByTheSameGuy);
                    leaseDiscardedDueToConcurrentRequest = lease;
                    lease = concurrentLeaseRequestByTheSameGuy;
                } else {
                    // Saved while the lock is held, so the re-check of the next waiting request
                    // finds it.
                    lease.save();

                    // the link between token and rebel is written here directly;
                    // MERGE ... KEY keeps concurrent requests from creating multiple records
                    // for the same access_token and rebel
                    Ebean.createSqlUpdate(
                            "MERGE INTO access_token_rebel_client"
                                    + "(access_token_id, rebel_client_id) "
                                    + // fields
                                    "KEY(access_token_id, rebel_client_id) "
                                    + "  VALUES(:tokenId, :rebelId)")
                            .setParameter("tokenId", token.getId())
                            .setParameter("rebelId", rebel.getId())
                            .execute();

                    // Offline acquisitions always send a tracking event. Online ones send one only
                    // for floating tokens, so an online managed lease sends no seat event here.
                    if (isOfflineRequest) {
                        Global.sendTrackingMessage(new OfflineSeatAcquiredEvent(lease, offlineDays, rebelUser.getEmail()));
                    } else if (LicenseType.LS_FLOATING.equals(token.getLicenseType()) && !isOfflineRequest) {
                        Global.sendTrackingMessage(new SeatAcquiredEvent(lease, rebelUser.getEmail()));
                    }
                }
            }

        } else {
            // update lease, mark as offline if necessary
            Ebean.createSqlUpdate(
                    "UPDATE lease " + "  SET updated_at = :updatedAt, " + "offline = :offline, " + "valid_from = :validFrom, "
                            + "valid_until = :validUntil " + "  WHERE expired = 0 AND " + "rebel_id = :rebelId")
                    .setParameter("updatedAt", CalendarUtil.toDate(lease.getUpdatedAt())).setParameter("offline", lease.getOffline())
                    .setParameter("validFrom", CalendarUtil.toDate(lease.getValidFrom())).setParameter("validUntil", CalendarUtil.toDate(lease.getValidUntil()))
                    .setParameter("rebelId", rebel.getId()).execute();

        }

        // The client's randomness value is passed into the lease JSON unchanged, and may be null
        // if the parameter is absent.
        String clientRandomness = data.get(REQUEST_PARAM_RANDOMNESS);
        // On the concurrent path this is the other request's lease, so the client receives the
        // lease that is actually stored.
        JsonNode jsonResponse = lease.toLeaseCreateJson(clientRandomness);

        stopwatch.stop();

        // Three log variants tell apart reuse of an existing lease, reuse after losing the race to
        // a concurrent request, and a freshly created lease.
        if (update) {
            log.info("Leases#create is re-using an existing lease for {} (id = {}; email = {}; os_username = {}; ip = {}; offline = {}; time spent = {} ms)", getProduct(), lease.getId(), rebelUser.getEmail(), rebel.getUsername(),
                    remoteAddress, isOfflineRequest, stopwatch.getTime());
        } else if (leaseDiscardedDueToConcurrentRequest != null) {
            log.info("Leases#create is re-using an existing lease (concurrent request) for {} (id = {}; email = {}; os_username = {}; ip = {}; offline = {}; time spent = {} ms)", getProduct(),
                    lease.getId(), rebelUser.getEmail(), rebel.getUsername(), remoteAddress, isOfflineRequest, stopwatch.getTime());
        } else {
            log.info("Giving out a new lease for {} (id = {}; email = {}; os_username = {}; ip = {}; offline = {}; time spent = {} ms)", getProduct(), lease.getId(), rebelUser.getEmail(), rebel.getUsername(),
                    remoteAddress, isOfflineRequest, stopwatch.getTime());
        }

        return ok(jsonResponse);
    }

    /**
     * The warn line gives both ids and the absolute gap between the two leases' creation times;
     * for example, 1200 ms and 1450 ms give 250. The debug line dumps both leases in full.
     */
    private static void logConcurrentLeaseRequest(RebelClient rebel, AccessToken token, Lease lease, Lease concurrentLeaseRequestByTheSameGuy) {
        if (log.isWarnEnabled()) {
            StringBuilder msg = new StringBuilder(512);
            msg.append("Concurrent lease request by rebel.id=").append(rebel.getId())
                    .append(", token.id=").append(token.getId());

            long timeDiff = Math.abs(concurrentLeaseRequestByTheSameGuy.getCreatedAt().getTimeInMillis() - lease.getCreatedAt().getTimeInMillis());
            msg.append("; Lease creation time difference (abs ms)=").append(timeDiff);

            log.warn(msg.toString());
        }
        if (log.isDebugEnabled()) {
            StringBuilder msg = new StringBuilder(512);
            msg.append("Concurrent lease request:");
            msg.append("\nthis lease:").append(lease);
            msg.append("\nthe other lease: ").append(concurrentLeaseRequestByTheSameGuy);
            log.debug(msg.toString());
        }
    }

    /**
     * Order matters here. A disabled token is refused before any counting; then the license-wide
     * free count is checked, and only then the token's own unused seats, so a request needs room
     * both in the license pool and in the token's allowance.
     */
    private static boolean hasFreeSeats(RebelClient rebel, AccessToken token, LicenseType licenseType, SeatReservation activeSeatReservation) {
        if (!token.getIsActive()) {
            log.info("Refused {} lease acquire request: Disabled access for product (token disabled)! (requester ip = {}, os-username = {})", token.getProduct(), rebel.getIp(), rebel.getUsername());
            return false;
        }

        boolean hasSeatReservation = (activeSeatReservation != null);

        // The free count is taken before this lease exists, which is why canGetNewSeat treats zero
        // as exhausted for requests without a reservation.
        final int freeSeatsCountBeforeAcquiringLease = License.getFreeSeatsCount(licenseType, token.getProduct());
        StopWatch sw = StopWatchUtil.createAndStartStopWatch();
        // The notifications are attempted on each new-lease check, whether or not the request is
        // refused afterwards. The timing is logged only when it reaches 20 ms.
        maybeSendSeatsExhaustedNotificationToLsAdmin(licenseType, freeSeatsCountBeforeAcquiringLease, token.getProduct());
        logIfTimeExceeds(20, sw, "maybeSendSeatsExhaustedNotification took {} ms");

        if (!canGetNewSeat(licenseType, hasSeatReservation, freeSeatsCountBeforeAcquiringLease)) {
            log.info("Refused {} lease acquire request: seats exhausted! (requester ip = {}, os-username = {})", token.getProduct(), rebel.getIp(), rebel.getUsername());

            addNoMoreSeatsEvent(licenseType, token.getProduct());
            return false;
        }

        // The same rule is applied to the token's unused seat count. A pool with 5 free seats
        // still refuses when this token has 0 unused, unless the license is managed and a
        // reservation is present.
        if (!canGetNewSeat(licenseType, hasSeatReservation, token.countUnusedSeats())) {
            log.info("Refused {} lease acquire request: seats for token {} exhausted!  (requester ip = {}, os-username = {})", token.getProduct(), token.getGroup().getName(), rebel.getIp(), rebel.getUsername());

            addNoMoreSeatsEvent(licenseType, token.getProduct());
            return false;
        }

        return true;

    }

    /**
     * The "soon" mail gets both the free and the total count. At 1 free seat or fewer, the
     * all-exhausted mail is sent too, since the seat about to be taken may be the last one.
     */
    private static void maybeSendSeatsExhaustedNotificationToLsAdmin(LicenseType licenseType, final int freeSeatsCountBeforeAcquiringLease, Product product) {
        SeatsExhaustedMailService.sendSeatsExhaustedSoonNotification(product, freeSeatsCountBeforeAcquiringLease, License.getTotalSeatsCount(licenseType, product));

        if (freeSeatsCountBeforeAcquiringLease <= 1) {
            SeatsExhaustedMailService.sendAllSeatsExhaustedNotification(product);
        }
    }

    private static void addNoMoreSeatsEvent(LicenseType licenseType, Product product) {
        StopWatch sw = StopWatchUtil.createAndStartStopWatch();

        // Passes the event type, the current user, the total seat count and a cutoff of one hour
        // before now to the repository, which receives the previous-event age limit.
        EventRepository.addIfPreviousOlderThan(
                EventType.NO_MORE_SEATS,
                getCurrentUser(),
                License.getTotalSeatsCount(licenseType, product),
                DateTime.now().minusHours(1).toDate());

        // Logged at info level only when recording the event took 20 ms or more.
        logIfTimeExceeds(20, sw, "addNoMoreSeatsEvent took {} ms");
    }

    /**
     * @return the result of reserving a managed seat
     */
    @Transactional
    public static Result reserveManagedSeat() {
        // The public endpoint passes false, marking a reservation request that is not the first.
        // create and validateConnection pass true.
        return ok(reserveManagedSeat(false).toJson());
    }

    private static SimpleJsonResponse reserveManagedSeat(boolean isFirstReserveReq) {
        log.debug("Incoming request for reserve seat. should reserve? = {}", isFirstReserveReq);

        AccessToken accessToken = getToken();
        RebelClient rebelClient = getRebel();

        // Refreshed before reserving, so the reservation logic works on the client's current
        // database state rather than the context copy.
        rebelClient.refresh();

        return SeatReservationUtil.prepareAndReserveSeat(isFirstReserveReq, accessToken, rebelClient);
    }

    /**
     * Floating: 0 free is refused and 1 is allowed. Managed with a reservation: 0 free is still
     * allowed, and -1 is refused. Managed without a reservation behaves like floating. Any other
     * license type is always refused.
     */
    private static boolean canGetNewSeat(LicenseType licenseType, boolean hasSeatReservation, int freeSeatCount) {
        boolean result;
        switch (licenseType) {
            case LS_FLOATING:
                // floating seats are exhausted when freeSeats = 0
                result = freeSeatCount > 0;
                break;
            case LS_MANAGED:
                if (hasSeatReservation) {
                    // an existing reservation may still be used when no free seats are left
                    result = freeSeatCount >= 0;
                } else {
                    result = freeSeatCount > 0;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Update active lease expiry-time
     * 
     * @return lease data
     */
    public static Result update(Long id) {

        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        String remoteAddress = IpUtil.clientIpFromXff(request().remoteAddress());
        log.debug("Incoming request for lease update " + remoteAddress);

        RebelClient rebel = getRebel();

        rebel.refresh();

        // The lookup matches both the lease id and the owning client, so a client cannot extend
        // another client's lease; a missing or expired lease gets the lease-expired JSON response.
        Lease lease = Lease.findActiveByIdAndRebel(id, rebel.getId());

        if (lease == null) {
            log.info("Unable to update, lease expired (leaseId = {}; ip =  {})", id, remoteAddress);

            return ok(SimpleJsonResponse.getLeaseExpiredResponse().toJson());
        }

        // Same over-allocation guard as in create: when active leases exceed the total seats, this
        // lease is deleted and seats-exhausted is returned.
        if (!hasValidLicenseForLeaseUpdate(lease)) {
            return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
        }

        storeLeaseIdInContext(lease);

        // update lease
        DynamicForm data = Form.form().bindFromRequest();

        Date now = new Date();

        String offline = data.get(REQUEST_PARAM_OFFLINE);
        // When the offline parameter is present, Boolean.valueOf sets offline to true only for
        // "true" in any case; any other value sets it to false.
        if (offline != null) {
            Ebean.createSqlUpdate(
                    "UPDATE lease SET updated_at = :updatedAt, offline = :offline " + "WHERE expired = 0 AND " + "rebel_id = :rebelId")
                    .setParameter("updatedAt", now).setParameter("offline", Boolean.valueOf(offline)).setParameter("rebelId", rebel.getId())
                    .execute();
        } else {
            Ebean.createSqlUpdate(
                    "UPDATE lease SET updated_at = :updatedAt " + "WHERE expired = 0 AND " + "rebel_id = :rebelId").setParameter("updatedAt", now)
                    .setParameter("rebelId", rebel.getId()).execute();
        }

        // The response is built from the lease as it was loaded before the SQL update above.
        JsonNode jsonResponse = lease.toLeaseUpdateJson();

        stopwatch.stop();

        log.debug("Updated a lease (lease.id = {}; ip = {}; time spent = {} ms)", id, remoteAddress, stopwatch.getTime());
        return ok(jsonResponse);
    }

    /**
     * Delete active lease
     * 
     * @return success response, or an error if the lease is not found
     */
    public static Result delete(Long id) {

        String remoteAddress = IpUtil.clientIpFromXff(request().remoteAddress());

        log.debug("Incoming request for deleting lease (id={}) from address {}", id, remoteAddress);

        RebelClient rebel = getRebel();

        rebel.refresh();

        Lease lease = Lease.findActiveByIdAndRebel(id, rebel.getId());
        // Called before the null check; for a missing lease it stores nothing.
        storeLeaseIdInContext(lease);
        if (lease == null) {
            log.info("Unable to delete, lease expired (leaseId = {}; ip =  {})", id, remoteAddress);
            // A missing lease gets status 404 here, while update answers the same case with a
            // status 200 lease-expired body.
            return error(404, "License lease expired.", "Lease not found. It might have expired.");
        }

        // Removal goes through Lease.deleteLease, the same helper create uses for duplicate and
        // displaced leases.
        Lease.deleteLease(lease);

        return ok(SimpleJsonResponse.getSuccessResponse().toJson());
    }

    public static Result getFailover() {

        log.debug("Incoming request for failover URL from " + IpUtil.clientIpFromXff(Http.Context.current().request().remoteAddress()));

        String failoverUrl = Setting.getFailoverUrl();

        // A null setting and an empty one both count as unconfigured, and get a dedicated JSON
        // response rather than an error status.
        if (failoverUrl != null && !"".equals(failoverUrl)) {
            FailoverUrlResponse response = new FailoverUrlResponse(failoverUrl);
            return ok(Json.toJson(response));

        } else {
            return ok(SimpleJsonResponse.getFailoverNotConfiguredResponse().toJson());
        }
    }

    /**
     * Usage statistics
     */
    public static Result submitStatistics() {

        // get ip
        String remoteAddress = IpUtil.clientIpFromXff(request().remoteAddress());

        log.debug("Incoming usage statistics from " + remoteAddress);

        // get client
        RebelClient rebel = getRebel();

        rebel.refresh();

        // Statistics require an active lease for this client and token; otherwise the request is
        // answered with status 409.
        Lease lease = Lease.findUniqueActiveByRebelClientAndAccessToken(rebel.getId(), getToken().getId());

        if (lease == null) {
            log.info("Unable to submit statistics, lease expired (Rebel = {}; ip =  {})", rebel.toString(), remoteAddress);

            return error(409, "License lease expired.", "No active leases.");
        }

        storeLeaseIdInContext(lease);

        // update redeploy time
        Date now = new Date();

        // redeployed_at is stamped before the numbers are validated, so a request later rejected
        // with 400 still updates it.
        Ebean.createSqlUpdate("UPDATE lease SET redeployed_at = ? WHERE id = ?").setParameter(1, now).setParameter(2, lease.getId()).execute();

        // update statistics
        DynamicForm data = Form.form().bindFromRequest();

        Statistics stats = new Statistics();
        try {
            // Long.valueOf throws NumberFormatException for a missing (null) value as well as a
            // non-numeric one, and both cases are caught into the 400 response.
            stats.setRedeploys(Long.valueOf(data.get(REQUEST_PARAM_REDEPLOYS_COUNT)));
            stats.setDuration(Long.valueOf(data.get(REQUEST_PARAM_REDEPLOY_TIME)));
        } catch (NumberFormatException e) {
            log.info("Unable to submit statistics, Malformed redeploys or duration (Rebel = {}; ip =  {})", rebel.toString(), remoteAddress);
            return error(400, "Statistics not updated.", "Malformed redeploys or duration.");
        }
        stats.setRebel(rebel);
        stats.setToken(getToken());
        stats.save();

        return ok(SimpleJsonResponse.getSuccessResponse().toJson());
    }

    /**
     * Validate rebel client connection
     */
    public static Result validateConnection() {

        log.debug("Connection validation request from " + Http.Context.current().request().remoteAddress());

        AccessToken token = getToken();
        RebelClient rebel = getRebel();
        String requestEmail = getRequestEmail();

        // Assumes the client already has a user; getRebelUser is dereferenced here and below
        // without a check.
        log.debug("rebel user is blocked? " + !rebel.getRebelUser().getIsActive());

        // this is ok for floating - we won't change the email if there is a reservation for managed, prepareAndReserveSeat will fail and we prevent using the
        // floating token
        String rebelUserEmail = rebel.getRebelUser().getEmail();

        // Only a non-null requested email that differs from the stored one triggers a user switch.
        // If the requested email belongs to a renamed user, the request stops with a renamed
        // response naming the current email.
        if (requestEmail != null && !requestEmail.equals(rebelUserEmail)) {
            log.debug("different email");
            // email has changed
            RebelUser requestUser = RebelUser.findByEmail(requestEmail, false);
            if (requestUser != null && requestUser.isRenamed()) {
                log.info("renamed to {}", rebelUserEmail);

                return ok(SimpleJsonResponse.getRebelUserRenamedResponse(rebelUserEmail).toJson());
            }

            // An existing user with the requested email is reused.
            RebelUser newUser = requestUser;
            // When no user exists for the requested email, a new active user is created and saved
            // for it.
            if (newUser == null) {
                newUser = new RebelUser();
                newUser.setEmail(requestEmail);
                newUser.setCreatedAt(new Date());
                newUser.setIsActive(true);

                newUser.save();
            }

            // we should block the original email if this is the only rebel client for it
            if (rebel.getRebelUser().getRebelClients().size() <= 1) {
                log.info("Blocking {} as there is only one client (changing email)", rebel.getRebelUser());
                RebelUser.block(rebel.getRebelUser(), requestEmail);
            }

            // The client is moved to the new user and saved before the seat checks, so the
            // reservation lookup below uses the new user.
            rebel.setRebelUser(newUser);
            rebel.save();
        }

        SeatReservation activeSeatReservation = SeatReservation.findActive(rebel.getRebelUser(), token.getProduct());
        LicenseType licenseType = LicenseType.fromCode(token.getGroup().getLicenseType());

        if (LicenseType.LS_MANAGED.equals(licenseType)) {
            // For managed tokens a seat must be free and then reserved before validation succeeds.
            // Any failed reservation status goes back to the client unchanged.
            if (!hasFreeSeats(rebel, token, licenseType, activeSeatReservation)) {
                log.info("won't reserve a seat: no seats available");

                return ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson());
            }

            SimpleJsonResponse reserveSeatResp = reserveManagedSeat(true);
            if (!reserveSeatResp.getStatusCode().equals("SUCCESS")) {
                return ok(reserveSeatResp.toJson());
            }
        }

        if (shouldPreventUsingFloatingToken(rebel, activeSeatReservation, licenseType)) {
            log.info("Validate connection Failed: Rebel User Emails Dont Match: {}", rebel);

            return ok(SimpleJsonResponse.getRebelUserEmailsDontMatchResponse("").toJson());
        }

        // Unlike create, which refuses a different token, validation moves the existing
        // reservation to the request's token and goes on; count is the number of rows changed.
        if (isUsingAnotherToken(token, activeSeatReservation)) {
            log.info("is using another token while activating");

            Integer count = SeatReservation.updateAccessToken(activeSeatReservation, token);

            log.debug("updated {} rows", count);
        }

        // response json data
        ValidateConnectionDto dto = new ValidateConnectionDto();

        return ok(Json.toJson(dto));
    }

    /**
     * @return the status of the License for the specified {@link RebelClient} so that the installation can continue.
     */
    public static Result licenseStatus() {
        log.debug("License status request from " + Http.Context.current().request().remoteAddress());

        DynamicForm data = Form.form().bindFromRequest();
        // The installation guid from the form, not the authenticated client, selects the client
        // whose state is reported.
        String guid = data.get(REQUEST_PARAM_INSTALLATION_GUID);
        log.debug("guid " + guid);

        RebelClient rc = RebelClient.findByGUID(guid);

        if (rc != null) {
            log.debug("current state " + rc.getState());

            SimpleJsonResponse response = null;
            // TIMED_OUT, ACTIVATED and PENDING each get a fixed answer. Any other state leaves
            // response null and falls through to the managed email check.
            switch (rc.getState()) {
                case TIMED_OUT:
                    response = SimpleJsonResponse.getRebelClientTimedout();
                    break;
                case ACTIVATED:
                    response = SimpleJsonResponse.getRebelClientActivatedResponse();
                    break;
                case PENDING:
                    response = SimpleJsonResponse.getRebelClientPendingResponse();
                    break;

            }

            if (response == null) {

                AccessToken token = getToken();
                AccessGroup group = token.getGroup();
                LicenseType licenseType = LicenseType.fromCode(group.getLicenseType());

                response = checkForManagedEmailChange(rc, getRequestEmail(), licenseType);
            }

            if (response != null) {
                return ok(response.toJson());
            }

            // From here on the authenticated client from the context is used for the reservation
            // lookup, not the client found by guid.
            RebelClient rebel = getRebel();
            RebelUser rebelUser = rebel.getRebelUser();

            AccessToken token = getToken();

            SeatReservation tempSeatReserv = SeatReservation.findActive(rebelUser, token.getProduct());

            if (isUsingAnotherToken(getToken(), tempSeatReserv)) {
                log.info("is using another token while checking license status");

                return ok(SimpleJsonResponse.getRebelUserGroupChangedResponse(tempSeatReserv.getAccessToken().getAccessUrl()).toJson());
            }
        } else {
            // An unknown guid still gets the plain validation response below.
            log.debug("Rebel client is not found.");
        }

        // response json data
        ValidateConnectionDto dto = new ValidateConnectionDto();

        return ok(Json.toJson(dto));
    }

    /**
     * These getters cast context args without checks, so a missing entry comes back as null.
     */
    private static RebelClient getRebel() {
        return (RebelClient) Http.Context.current().args.get(HTTP_CONTEXT_PARAM_REBEL);
    }

    private static AccessToken getToken() {
        return (AccessToken) Http.Context.current().args.get(HTTP_CONTEXT_PARAM_TOKEN);
    }

    private static Product getProduct() {
        return (Product) Http.Context.current().args.get(HTTP_CONTEXT_PARAM_PRODUCT);
    }

    private static String getRequestEmail() {
        return (String) Http.Context.current().args.get(HTTP_CONTEXT_PARAM_DEFINED_USER_ID);

    }

    /**
     * Null leases are ignored, so callers may call this before checking their lookup result.
     */
    private static void storeLeaseIdInContext(Lease lease) {
        if (lease != null) {
            Http.Context.current().args.put(HTTP_CONTEXT_PARAM_LEASE_ID, lease.getId());
        }
    }

    /**
     * With 10 total seats and 11 active leases of the same type and product, the lease is deleted
     * and false is returned. At 10 active leases it is kept, since equality is allowed.
     */
    private static boolean hasValidLicenseForLeaseUpdate(Lease lease) {
        long totalSeatsCount = License.getTotalSeatsCount(lease.getLicenseType(), lease.getToken().getProduct()).intValue();
        int activeSeats = Lease.getActiveLeasesCount(lease.getLicenseType(), lease.getToken().getProduct());

        log.debug("totalSeatsCount={}, activeSeats={}", totalSeatsCount, activeSeats);

        boolean canUpdate = true;
        if (activeSeats > totalSeatsCount) {
            log.info("can't update lease - totalSeatsCount={}, activeSeats={}", totalSeatsCount, activeSeats);
            canUpdate = false;
            Lease.deleteLease(lease);
        }

        return canUpdate;
    }

    /**
     * Returns true only for a floating license when a reservation exists and the user is active; a
     * blocked user may use a floating token despite holding a reservation.
     */
    private static boolean shouldPreventUsingFloatingToken(RebelClient rebel, SeatReservation activeSeatReservation, LicenseType licenseType) {
        // if LS_FLOATING && reservation != null && rebel user is active
        if (LicenseType.LS_FLOATING.equals(licenseType)) {
            log.debug("type=LS_FLOATING, activeSeatReservation={}, blocked={}", activeSeatReservation, !rebel.getRebelUser().getIsActive());

            if (activeSeatReservation != null && rebel.getRebelUser().getIsActive()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when there is no reservation; otherwise the request token is compared with the
     * reservation's token using AccessToken equality.
     */
    private static boolean isUsingAnotherToken(AccessToken tokenFromRequest, SeatReservation activeSeatReservation) {
        // prevent using a different token when one has been used before
        if (activeSeatReservation != null && !tokenFromRequest.equals(activeSeatReservation.getAccessToken())) {
            log.info("request token id {}, current token id {}", tokenFromRequest.getId(), activeSeatReservation.getAccessToken().getId());
            return true;
        }

        return false;
    }

    /**
     * Returns null, meaning the caller continues, for a non-managed type, an absent or matching
     * requested email, or no active reservation of the current user. Otherwise it returns a
     * renamed response when the requested email belongs to a renamed user, and emails-don't-match
     * carrying the stored email in all other cases.
     */
    private static SimpleJsonResponse checkForManagedEmailChange(RebelClient rebel, String requestEmail, LicenseType licenseType) {

        String rebelUserEmail = rebel.getRebelUser().getEmail();

        log.debug("rebel user is blocked={}, isRenamed={}", !rebel.getRebelUser().getIsActive(), rebel.getRebelUser().isRenamed());

        if (!LicenseType.LS_MANAGED.equals(licenseType)) {
            log.debug("is not managed");
            return null;
        }
        if (requestEmail != null && !requestEmail.equals(rebelUserEmail)) {
            log.info("emails don't match");

            SeatReservation activeSeatReservation = SeatReservation.findActive(rebel.getRebelUser(), getToken().getProduct());
            log.debug("activeSeatReservation " + activeSeatReservation);
            if (activeSeatReservation == null) {
                return null;
            }

            RebelUser requestUser = RebelUser.findByEmail(requestEmail, false);
            if (requestUser != null && requestUser.isRenamed()) {
                log.info("request email is renamed to {}", requestEmail);

                return SimpleJsonResponse.getRebelUserRenamedResponse(rebelUserEmail);
            } else {
                return SimpleJsonResponse.getRebelUserEmailsDontMatchResponse(rebelUserEmail);
            }
        }

        return null;
    }

    /**
     * Stops the watch and logs at info level only when the elapsed time reaches the threshold;
     * with 20 ms, a 19 ms run is silent and a 20 ms run is logged.
     */
    private static void logIfTimeExceeds(long threshold, StopWatch sw, String message) {
        long time = StopWatchUtil.stopAndGetTime(sw);
        if (time >= threshold) {
            log.info(message, time);
        }
    }

}
