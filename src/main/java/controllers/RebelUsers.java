/*
 * Serves the admin pages and client endpoints for licensed users: listing active users, blocking
 * and unblocking them, and confirming activation of a client on a new device through an emailed
 * token. The users page gets its rows from populateUsers, which merges floating leases and managed
 * seat reservations into RebelUserModel rows and sorts them by last activity. blockUser refuses to
 * act while the monthly removal limit is reached or the user holds an offline lease.
 * activateRebelClient moves a PENDING client to ACTIVATED or TIMED_OUT, and getRebelClientState is
 * the endpoint through which the client reads that state back as JSON.
 */
package controllers;

import com.avaje.ebean.Ebean;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Global;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.dto.reporting.RebelUserRevokedEvent;
import com.talnolio.ls.dto.reporting.UserUnblocked;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.util.DateUtil;
import com.talnolio.ls.validation.NoFreeSeatLicenseException;
import com.talnolio.ls.validation.NoFreeSeatTokenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.AccessGroup;
import models.AccessToken;
import models.EventType;
import models.Lease;
import models.License;
import models.Permission;
import models.Product;
import models.RebelClient;
import models.RebelClientConfirmation;
import models.RebelUser;
import models.SeatReservation;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.data.Form;
import play.mvc.Result;

import repositories.EventRepository;

/**
 * License Server controller for rebel users, access groups and rebel client activation.
 */
public class RebelUsers extends BaseController {

  private static final Logger log = LoggerFactory.getLogger(RebelUsers.class);

  /**
   * Renders the groups page with an empty AccessGroup form, the active groups, flags telling
   * whether floating and managed licenses are uploaded, and the products that have licenses.
   */
  @Restrict(Permission.VIEW_ACCESS_TOKENS)
  public static Result groups() {
    return ok(views.html.rebel_users.groups.render(Form.form(AccessGroup.class),
        AccessGroup.allActive(),
        License.isFloatingLicenseUploaded(),
        License.isManagedLicenseUploaded(), License.getProductsWithUploadedLicenses()));
  }

  /**
   * Turns one free-form filter string into a group id, or into a product plus license type pair,
   * and renders the matching users; a null or unrecognised filter shows every user.
   */
  @Restrict(Permission.VIEW_ACCESS_TOKENS)
  public static Result users(String filter) {
    Long groupId = null;

    Product product = null;
    LicenseType licenseType = null;

    if (filter != null) {
      // An all-digit filter is taken as a group id, e.g. "42" selects group 42 and leaves product
      // and license type null.
      if (StringUtils.isNumeric(filter)) {
        groupId = Long.valueOf(filter);
      } else if (Product.XRebel.name().equalsIgnoreCase(filter)) {
        product = Product.XRebel;
        licenseType = LicenseType.LS_MANAGED;
      } else if (LicenseType.LS_MANAGED.getName().equalsIgnoreCase(filter)) {
        product = Product.JRebel;
        licenseType = LicenseType.LS_MANAGED;
      } else if (LicenseType.LS_FLOATING.getName().equalsIgnoreCase(filter)) {
        product = Product.JRebel;
        licenseType = LicenseType.LS_FLOATING;
      }
    }


    // Only groupId goes back to the view, so the view can tell which group is selected; product
    // and license type only narrow the rows.
    return ok(views.html.rebel_users.users.render(populateUsers(groupId, product, licenseType), AccessGroup.allActive(),
        groupId));
  }

  /**
   * Blocks a user only after two guards pass, and in that order; after a successful block it sends
   * a tracking message and records a REBEL_USER_REMOVAL event attributed to the current admin, and
   * every path redirects back to the list with the same group filter.
   */
  @Restrict(Permission.MANAGE_REBEL_USERS)
  public static Result blockUser(Long rebelUserId, String groupId) {
    // Checked first, so a refused request changes nothing in the database.
    if (isRemoveLimitExceeded()) {
      flash("error", "Unable to block user - monthly revocation limit is exceeded.");
      return redirect(routes.RebelUsers.users(groupId));
    }

    // Refused while the user holds an offline lease for either product, because the block would
    // not reach a client that is working offline.
    if (isRebelUserUsingOfflineLease(rebelUserId, Product.JRebel) || isRebelUserUsingOfflineLease(rebelUserId, Product.XRebel)) {
      flash("error", "Unable to block user - user is currently offline.");
      return redirect(routes.RebelUsers.users(groupId));
    }


    // block returns the user entity, and its email is reused for both the tracking message and the
    // event.
    RebelUser rebelUser = RebelUser.block(rebelUserId);
    Global.sendTrackingMessage(new RebelUserRevokedEvent(rebelUser.getEmail()));
    EventRepository.add(EventType.REBEL_USER_REMOVAL, getCurrentUser(), rebelUser);
    return redirect(routes.RebelUsers.users(groupId));
  }

  /**
   * Finds the user's active seat reservation for the product and then the single active lease of
   * that reservation's client; true only when that lease exists and is offline, false when there
   * is no reservation or no lease.
   */
  private static boolean isRebelUserUsingOfflineLease(Long rebelUserId, Product product) {
    SeatReservation seatReservation = SeatReservation.findActive(RebelUser.get(rebelUserId), product);
    Lease activeLease = seatReservation != null ? Lease.findUniqueActiveByRebel(seatReservation.getRebelClient().getId()) : null;
    if (activeLease != null && activeLease.getOffline()) {
      return true;
    }
    return false;
  }

  /**
   * Unblocking can fail when no seat is free in the license or in the user's token; either failure
   * only sets a flash error, and in that case no tracking message or event is recorded.
   */
  @Restrict(Permission.MANAGE_REBEL_USERS)
  public static Result unBlockUser(Long rebelUserId, String groupId) {
    try {
      RebelUser rebelUser = RebelUser.unBlock(rebelUserId);
      Global.sendTrackingMessage(new UserUnblocked( rebelUser.getEmail() ));
      EventRepository.add(EventType.REBEL_USER_UNBLOCK, getCurrentUser(), rebelUser);
    } catch (NoFreeSeatLicenseException e) {
      flash("error", "Can't activate user: no free managed seats available");
    } catch (NoFreeSeatTokenException e) {
      flash("error", "Can't activate user: no free seats available in the token.");
    }
    return redirect(routes.RebelUsers.users(groupId));
  }

  /**
   * Polled by the client, with no permission annotation, to learn where its activation stands; an
   * unknown GUID gives 404.
   */
  public static Result getRebelClientState( String guid ) {
    RebelClient rc = RebelClient.findByGUID(guid);
    if (rc == null){
      return notFound("Rebel client is not found.");
    }

    log.debug("getRebelClientState. current state=" + rc.getState());

    // NEW and CONFIRMED both answer as confirmed; any state not listed here, PENDING included,
    // falls through to the pending response.
    if (RebelClientState.CONFIRMED.equals(rc.getState()) || RebelClientState.NEW.equals(rc.getState())) {
      SimpleJsonResponse response = SimpleJsonResponse.getRebelClientConfirmedResponse();
      return ok(response.toJson());
    } else if (RebelClientState.TIMED_OUT.equals(rc.getState())) {
      SimpleJsonResponse response = SimpleJsonResponse.getRebelClientTimedout();
      return ok(response.toJson());
    } else if (RebelClientState.ACTIVATED.equals(rc.getState())) {
      SimpleJsonResponse response = SimpleJsonResponse.getRebelClientActivatedResponse();
      return ok(response.toJson());
    } else {
      SimpleJsonResponse response = SimpleJsonResponse.getRebelClientPendingResponse();
      return ok(response.toJson());
    }
  }

  /**
   * Handles the link from the confirmation email; an unknown token sets no flash message and
   * simply shows the dashboard.
   */
  public static Result activateRebelClient(String mailConfirmationToken) {
    log.debug("got activate rebel client request. token '{}'", mailConfirmationToken);
    RebelClientConfirmation rebelClientConfirmation = RebelClientConfirmation.findByToken(mailConfirmationToken);
    if (rebelClientConfirmation != null) {
      RebelClient rebelClient = rebelClientConfirmation.getRebelClient();
      // Expiry is checked before state, so an expired token always moves the client to TIMED_OUT,
      // whatever state it was in.
      if (rebelClientConfirmation.isExpired()) {
        rebelClient.updateState(RebelClientState.TIMED_OUT);
        flash("error", "Mail confirmation token is expired. You will need to re-activate " + rebelClient.getProduct() + " again on your new device." );
        log.warn("Mail confirmation token '{}' is expired, rebel client id = '{}'", mailConfirmationToken, rebelClient.getId());
      } else if (!RebelClientState.PENDING.equals(rebelClient.getState())) {
        flash("error", "Error while allowing " + rebelClient.getProduct() + " activation on your new device. Did you click on the link more than once?");
        log.warn("rebel client '{}' state is not 'PENDING'", rebelClient.getId());
      } else {
        // The activation time is saved on the confirmation before the client state changes, so the
        // confirmation records when the link was used.
        rebelClientConfirmation.setActivatedAt(new Date());
        rebelClientConfirmation.save();
        rebelClient.updateState(RebelClientState.ACTIVATED);
        flash("success", "Confirmation successful. Please activate " + rebelClient.getProduct() + " on your new device within 10 minutes.");
      }
    }
    return Dashboard.index();
  }

  /**
   * Builds the users table from two sources: each active floating lease gives its own row, while
   * active seat reservations are grouped by email so a managed user with several tokens gets one
   * row with several LeaseInfo entries; the combined list is sorted by RebelUserModel.compareTo.
   */
  public static List<RebelUserModel> populateUsers(Long groupId, Product product, LicenseType licenseType) {
    List<RebelUserModel> result = new ArrayList<RebelUserModel>();

    // take floating users
    List<Lease> activeLeases = Lease.findAllActive();
    for (Lease lease : activeLeases) {
      // Leases store the license type as a code, so it is compared with the floating code; managed
      // users are taken from seat reservations instead.
      if (lease.licenseType == LicenseType.LS_FLOATING.getCode()) {
        if (filter(lease.getToken(), groupId, product, licenseType)) {
          result.add(new RebelUserModel(lease));
        }
      }
    }

    // take managed users. reservations of the same user are merged by email
    Map<String, RebelUserModel> emailPlusUserMap = new HashMap<String, RebelUserModel>();
    List<SeatReservation> usages = SeatReservation.findAllActive();
    for (SeatReservation usage : usages) {
      if (filter(usage.getAccessToken(), groupId, product, licenseType)) {
        // The first reservation for an email builds the model and fixes its id, IP and last-active
        // values; later reservations for that email, e.g. a second product, only append a
        // LeaseInfo through update.
        if (emailPlusUserMap.containsKey(usage.getRebelUser().getEmail())) {
          emailPlusUserMap.get(usage.getRebelUser().getEmail()).update(usage);
        } else {
          emailPlusUserMap.put(usage.getRebelUser().getEmail(), new RebelUserModel(usage));
        }
      }
    }
    result.addAll(emailPlusUserMap.values()); // these users were already filtered

    // Sorting happens after both sources are added, so floating and managed rows are mixed by last
    // activity.
    Collections.sort(result);
    return result;
  }

  /**
   * Each criterion that is not null must match the token's group id, product or license type; null
   * criteria are skipped, so with all three null every token passes.
   */
  private static boolean filter(AccessToken accessToken, Long groupId, Product product, LicenseType licenseType) {
    if (groupId != null) {
      if (!groupId.equals(accessToken.getGroup().getId())) {
        return false;
      }
    }

    if (product != null) {
      if (!product.equals(accessToken.getProduct())) {
        return false;
      }
    }

    if (licenseType != null) {
      if (!licenseType.equals(accessToken.getLicenseType())) {
        return false;
      }
    }
    return true;
  }

  private static boolean isRemoveLimitExceeded() {
    // remove limit equals the total number of managed seats, but is at least 1
    int usedManagedSeatLicenses = EventRepository.getRebelUserRemovedCount();
    int totalNumberOfManagedSeats = License.getMaxTotalManagedSeatsCount();
    // Multiplying by 1.0 and rounding gives back the seat count, so the limit is the seat count
    // itself.
    int blockedCountLimit = Math.round( totalNumberOfManagedSeats * 1.0F);
    if (blockedCountLimit <= 0)
      blockedCountLimit = 1;

    // Uses >=, so when the count equals the limit the next block is refused rather than allowed.
    return usedManagedSeatLicenses >= blockedCountLimit;
  }

  /**
   * Amend rebel_user table by the simple rule
   *  user with `is_active` = false  must not be visible
   * @return int users amended
   */
  public static int amendBlockedUsers() {
    // The deleted_at IS NULL condition makes the update repeatable: a second run touches no rows
    // and keeps the first deletion time.
    final String AMEND_BLOCKED = "UPDATE rebel_user" +
       " SET deleted_at = CURRENT_TIMESTAMP() " +
        "WHERE is_active = FALSE " +
        "  AND deleted_at is NULL ";

    // execute returns the number of rows changed, and that count is what the caller receives.
    int nrAmended = Ebean.createSqlUpdate(AMEND_BLOCKED).execute();
    // Logs only when rows changed, so repeated runs with nothing to amend stay quiet.
    if (nrAmended > 0) {
      log.info("Amended blocked users: " + nrAmended);
    }
    return nrAmended;
  }


  /**
   * One token or lease entry shown inside a user row: the group name, the product, whether the
   * lease is offline, and the offline expiry as a date and as a date with time.
   */
  @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
  @PropertiesEnhancer.RewrittenAccessor // by PropertyEnhancer
  public static class LeaseInfo implements Comparable<LeaseInfo> {

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public String group;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public String product;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public String expireAt;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public String expireAtWithTime;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public boolean isOffline;

    /**
     * Group and product always come from the token; with a null lease, isOffline stays false and
     * both expiry strings stay null, and for an online lease the expiry strings are also null,
     * since only offline leases show an expiry.
     */
    public LeaseInfo(AccessToken at, Lease lease) {
      setGroup(at.getGroup().getName());
      setProduct(at.getProduct().toString());
      if (lease != null) {
        setIsOffline(lease.getOffline());
        setExpireAt(lease.getOffline() ? DateUtil.toUiDateFormat(lease.getValidUntil().getTime()) : null);
        setExpireAtWithTime(lease.getOffline() ? DateUtil.toUiDateTimeFormat(lease.getValidUntil().getTime()) : null);
      }
    }

    /**
     * Orders entries alphabetically by the product's string form.
     */
    @Override
    public int compareTo(LeaseInfo another) {
      return getProduct().compareTo(another.getProduct());
    }

    /**
     * Shortens the group name to at most 40 characters for charts; a longer name keeps its first
     * 37 characters followed by "...".
     */
    public String getGroupForCharts() {
      return StringUtils.abbreviate(getGroup(), 40);
    }

    @Override
    public String toString() {
      ToStringBuilder infoBuilder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
              .append("group", getGroup())
              .append("product", getProduct())
              .append("expireAt", getExpireAt())
              .append("expireAtWithTime", getExpireAtWithTime())
              .append("isOffline", getIsOffline());
      return infoBuilder.toString();
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public String getGroup() {
      return group;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setGroup(String group) {
      this.group = group;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public String getProduct() {
      return product;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setProduct(String product) {
      this.product = product;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public String getExpireAt() {
      return expireAt;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setExpireAt(String expireAt) {
      this.expireAt = expireAt;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public String getExpireAtWithTime() {
      return expireAtWithTime;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setExpireAtWithTime(String expireAtWithTime) {
      this.expireAtWithTime = expireAtWithTime;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public boolean getIsOffline() {
      return isOffline;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setIsOffline(boolean isOffline) {
      this.isOffline = isOffline;
    }
  }


  /**
   * One row of the users table, built either from a floating lease or from a managed seat
   * reservation, holding the user's identity, the client IP, a display string and a numeric sort
   * key for last activity, and one LeaseInfo per token.
   */
  @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
  @PropertiesEnhancer.RewrittenAccessor // by PropertyEnhancer
  public static class RebelUserModel implements Comparable<RebelUserModel> {

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public Long id;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public String seatType;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public String ip;

    /**
     * Starts with one entry from the constructor and grows through update when more reservations
     * share the user's email.
     */
    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public List<LeaseInfo> leases;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public String lastActiveAt;

    /**
     * Sort key used by compareTo; Long.MAX_VALUE marks an offline lease, so those rows sort first.
     */
    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public Long lastActiveAtTime;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public String email;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public String name;

    @PropertiesEnhancer.GeneratedGetAccessor // by PropertyEnhancer
    @PropertiesEnhancer.GeneratedSetAccessor // by PropertyEnhancer
    public boolean isActive;

    /**
     * Shared by both public constructors; seatReservation is null for floating rows, and lease may
     * be null for managed rows without an active lease.
     */
    private RebelUserModel(SeatReservation seatReservation , RebelUser rebelUser, RebelClient rebelClient, AccessToken accessToken, Lease lease){
      setId(rebelUser.getId());
      setEmail(rebelUser.getEmail());
      setIsActive(rebelUser.getIsActive());
      setIp(rebelClient.getIp());
      setLeases(new ArrayList<LeaseInfo>());

      // Check if the lease belongs to the user of this seat. This can be false e.g. when the lease expired,
      // the seat was then used from another machine and the lease was used from that machine.
      if (seatReservation != null && rebelUser != null && lease != null && lease.getRebel() != null
          && !rebelUser.equals(lease.getRebel().getRebelUser())) {
        log.debug("lease is not for this RebelUser");
        lease = null;
        setLastActiveAt(DateUtil.toUiDateFormat(seatReservation.getUpdatedAt()));
        // A reservation with no update time gets 0, which places the row last in the sort.
        setLastActiveAtTime(seatReservation.getUpdatedAt() == null ? 0L : seatReservation.getUpdatedAt().getTime());
      } else {
        // The reservation's update time, when present, takes precedence over the client's own
        // last-active time.
        Date lastActiveAtDate = rebelClient.getLastActiveAt();
        if (seatReservation != null && seatReservation.getUpdatedAt() != null) {
          lastActiveAtDate = seatReservation.getUpdatedAt();
        }

        // Any lease still attached here is active, so the row shows "now" instead of a date.
        String lastActiveAtStr = lease != null ? "now" : DateUtil.toUiDateFormat(lastActiveAtDate);
        setLastActiveAt(lastActiveAtStr);
        setLastActiveAtTime(getLastActiveAtTime(seatReservation, rebelClient, lease));
      }

      log.trace("RebelUserModel. RU.id={} lease={}\nRC lastActiveAt={}\nlease is offline {}, lastActiveAtTime={}",
                rebelUser.getId(), lease, rebelClient.getLastActiveAt(), (lease == null ? false : lease.getOffline() ), getLastActiveAtTime());

      // The client's username is shown only when the group's license type code is 0; seat type
      // reads "managed" for code 1 and "floating" for any other code.
      setName(accessToken.getGroup().getLicenseType() == 0 ? rebelClient.getUsername() : null);
      setSeatType(accessToken.getGroup().getLicenseType() == 1 ? "managed" : "floating");
      getLeases().add(new LeaseInfo(accessToken, lease));
    }

    /**
     * Floating row: the user, the client and the token all come from the lease itself, with no
     * reservation.
     */
    public RebelUserModel(Lease lease) {
      this(null, lease.getRebel().getRebelUser(), lease.getRebel(), lease.getToken(), lease );
    }

    /**
     * Managed row: the active lease is looked up by the reservation's client and token, and may be
     * null.
     */
    public RebelUserModel(SeatReservation seatReservation) {
      this(seatReservation, seatReservation.getRebelUser(), seatReservation.getRebelClient(), seatReservation.getAccessToken(),
              Lease.findUniqueActiveByRebelClientAndAccessToken(seatReservation.getRebelClient().getId(), seatReservation.getAccessToken().getId()));
    }

    /**
     * True when any entry, including those added through update, is an offline lease.
     */
    public boolean hasOfflineLease() {
      for(LeaseInfo leaseInfo : getLeases()) {
        if (leaseInfo.getIsOffline()) {
          return true;
        }
      }
      return false;
    }

    /**
     * Adds the LeaseInfo for a further reservation of the same user; id, IP and last-active values
     * stay as the first reservation set them.
     */
    public void update(SeatReservation as) {
      getLeases().add(new LeaseInfo(as.getAccessToken(), Lease.findUniqueActiveByRebelClientAndAccessToken(as.getRebelClient().getId(), as.getAccessToken().getId())));
    }

    /**
     * Arguments are swapped to sort in descending order, e.g. times 2000 and 1000 put the 2000 row
     * first, and offline rows with Long.MAX_VALUE come before all others.
     */
    @Override
    public int compareTo(RebelUserModel another) {
      return another.getLastActiveAtTime().compareTo(this.getLastActiveAtTime());
    }

    /**
     * Precedence: an offline lease gives Long.MAX_VALUE, then the reservation's update time, then
     * the client's last-active time, and 0 when none of these is set.
     */
    private Long getLastActiveAtTime(SeatReservation seatReservation , RebelClient rebelClient, Lease lease) {
      if ( lease != null && lease.getOffline()) {
        return Long.MAX_VALUE;
      }
      else if(seatReservation != null && seatReservation.getUpdatedAt() != null) {
        return seatReservation.getUpdatedAt().getTime();
      }
      return rebelClient.getLastActiveAt() == null ? 0 : rebelClient.getLastActiveAt().getTime();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      RebelUserModel rum = (RebelUserModel) o;

      if (getId() == null || !getId().equals(rum.getId())) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return getId().hashCode();
    }

     @Override
    public String toString() {
      ToStringBuilder ruBuilder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
              .append("id", getId())
              .append("seatType", getSeatType())
              .append("ip", getIp())
              .append("lastActiveAt", getLastActiveAt())
              .append("lastActiveAtTime", getLastActiveAtTime())
              .append("email", getEmail())
              .append("name", getName())
              .append("isActive", getIsActive())
              .append("leases", getLeases());
      return ruBuilder.toString();
    }

    /**
     * Shortens the email for charts with the same 40-character rule as
     * LeaseInfo.getGroupForCharts.
     */
    public String getMailForCharts() {
      return StringUtils.abbreviate(getEmail(), 40);
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public Long getId() {
      return id;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setId(Long id) {
      this.id = id;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public String getSeatType() {
      return seatType;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setSeatType(String seatType) {
      this.seatType = seatType;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public String getIp() {
      return ip;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setIp(String ip) {
      this.ip = ip;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public List<LeaseInfo> getLeases() {
      return leases;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setLeases(List<LeaseInfo> leases) {
      this.leases = leases;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public String getLastActiveAt() {
      return lastActiveAt;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setLastActiveAt(String lastActiveAt) {
      this.lastActiveAt = lastActiveAt;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public Long getLastActiveAtTime() {
      return lastActiveAtTime;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setLastActiveAtTime(Long lastActiveAtTime) {
      this.lastActiveAtTime = lastActiveAtTime;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public String getEmail() {
      return email;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setEmail(String email) {
      this.email = email;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public String getName() {
      return name;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setName(String name) {
      this.name = name;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public boolean getIsActive() {
      return isActive;
    }

    @PropertiesEnhancer.GeneratedAccessor // by PropertyEnhancer
    public void setIsActive(boolean isActive) {
      this.isActive = isActive;
    }
  }

}
