/*
 * Records which user, client and access token hold a seat, with an active flag and reserve and
 * update times. Static queries list active reservations and find a user's active reservation for
 * one product. When that lookup finds duplicates, it falls back to the oldest and flags the
 * violation. Native SQL counts the seats in use per product and repoints a reservation at another
 * token without loading the entity. revoke clears the active flag and saves, leaving the row in
 * place.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.SqlUpdate;
import com.talnolio.ls.dto.reporting.DetectedUniquenessConstraintViolation;

import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PersistenceException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.db.ebean.Model;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class SeatReservation extends KeyedEntity {

  private static final Logger log = LoggerFactory.getLogger(SeatReservation.class);

  @OneToOne
  @JoinColumn(name = "rebel_user_id", updatable = true, insertable = true)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public RebelUser rebelUser;

  @OneToOne
  @JoinColumn(name = "rebel_client_id", updatable = true, insertable = true)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public RebelClient rebelClient;

  @OneToOne
  @JoinColumn(name = "access_token_id", updatable = true, insertable = true)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public AccessToken accessToken;

  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isActive;

  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Date reservedAt;

  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Date updatedAt;

  public static Model.Finder<Long, SeatReservation> find = new Model.Finder<>(Long.class, SeatReservation.class);

  /**
   * Filters only on this row's flag, so reservations of any product and of inactive users are
   * included.
   */
  public static List<SeatReservation> findAllActive() {
    return find
      .where()
        .eq("isActive", true)
        .findList();
  }

  /**
   * A null user returns null without querying. User and product are matched through the token
   * join, and is_active is qualified with the root alias t0 so it binds to this table's column.
   */
  public static SeatReservation findActive(RebelUser rebelUser, Product product) {

    if (rebelUser == null) {
      return null;
    }

    try {
      return find
          .where()
          .eq("rebel_user_id", rebelUser.getId())
          .eq("t0.is_active", true)
          .eq("accessToken.product", product)
          .findUnique();
    } catch (PersistenceException e) {
      log.warn("WARNING! SeatReservation#findActive(rebelUser={}) did find a non-unique answer!!", rebelUser);
      // Records that a duplicate active reservation was seen so it can be reported.
      DetectedUniquenessConstraintViolation.SEAT_RESERVATION.set();
      // Fall back to the oldest of the duplicate active reservations
      List<SeatReservation> nonUniqueReservations = find
          .where()
          .eq("rebel_user_id", rebelUser.getId())
          .eq("t0.is_active", true)
          .eq("accessToken.product", product)
          .setOrderBy("reservedAt")
          .findList();

      log.debug(e.getMessage());

      return nonUniqueReservations.get(0);
    }
  }

  /**
   * Counts a seat only when the reservation and its user are both active and the token is for the
   * given product. count(1) yields exactly one row, so the row is read directly. The product is
   * bound as the named parameter prod.
   */
  public static Integer getReservedSeatCount(Product product) {
    final StringBuilder sb = new StringBuilder(128)
      .append("SELECT count(1) AS activeCount ")
      .append("FROM seat_reservation sr ")
      .append("JOIN rebel_user ru ON ru.id = sr.rebel_user_id ")
      .append("JOIN access_token token ON sr.access_token_id=token.id ")
      .append("WHERE sr.is_active = true AND ru.is_active = true and token.product=:prod");

    final SqlRow activeCountQueryRow = Ebean.createSqlQuery(sb.toString())
      .setParameter("prod", product)
      .findUnique();

    return activeCountQueryRow.getInteger("activeCount");
  }

  /**
   * Writes the token id straight into the row by concatenating both numeric ids, so the in-memory
   * sr keeps its old accessToken field. Returns the number of rows updated, 1 when sr's id exists
   * and 0 otherwise. A null sr or at throws NullPointerException.
   */
  public static Integer updateAccessToken(SeatReservation sr, AccessToken at) {
    final StringBuilder sb = new StringBuilder();
    sb
      .append("UPDATE seat_reservation sr ")
      .append("SET access_token_id =  ")
      .append(at.getId())
      .append(" ")
      .append("WHERE sr.id = ")
      .append(sr.getId())
      ;

    final SqlUpdate query = Ebean.createSqlUpdate(sb.toString());
    return query.execute();
  }

  /**
   * The flag must be set before save() so that the stored row becomes inactive. findAllActive,
   * findActive and getReservedSeatCount then skip it. updatedAt is not changed here.
   */
  public void revoke() {
    setIsActive(false);
    save();
  }

  @Override
  public String toString() {
    // Appends the related user, client and token objects, so their own toString output appears
    // nested here.
    return new ToStringBuilder(this)
      .append("id", this.getId())
      .append("rebelUser", this.getRebelUser())
      .append("rebelClient", this.getRebelClient())
      .append("accessToken", this.getAccessToken())
      .append("isActive", this.getIsActive())
      .append("reservedAt", this.getReservedAt())
      .append("updatedAt", this.getUpdatedAt())
      .toString();
  }

  @PropertiesEnhancer.GeneratedAccessor
  public RebelUser getRebelUser() {
    return rebelUser;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public void setRebelUser(RebelUser rebelUser) {
    this.rebelUser = rebelUser;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public RebelClient getRebelClient() {
    return rebelClient;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public void setRebelClient(RebelClient rebelClient) {
    this.rebelClient = rebelClient;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public AccessToken getAccessToken() {
    return accessToken;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public void setAccessToken(AccessToken accessToken) {
    this.accessToken = accessToken;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public boolean getIsActive() {
    return isActive;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public void setIsActive(boolean isActive) {
    this.isActive = isActive;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public Date getReservedAt() {
    return reservedAt;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public void setReservedAt(Date reservedAt) {
    this.reservedAt = reservedAt;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public Date getUpdatedAt() {
    return updatedAt;
  }

  @PropertiesEnhancer.GeneratedAccessor
  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }
}
