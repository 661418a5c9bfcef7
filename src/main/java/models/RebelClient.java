/*
 * Persists one client installation per GUID, with its user, product, state code and last activity
 * time. Lookups and counts go through the static Ebean finder. findActiveCount counts a user's
 * clients of one product seen in the past 30 days. updateState writes the state column with SQL
 * and then mirrors it on the instance, and the state is held as an integer code and turned back
 * into a RebelClientState on read.
 */
package models;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.enums.RebelClientState;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.time.DateUtils;

import play.db.ebean.Model;

/**
 * One installation of a product (identified by its installation GUID) used by a rebel user.
 */
@Entity
public class RebelClient extends KeyedEntity {

  public String installationGuid;

  public String ip;

  public String username;

  // Version of the client
  public String version;

  @ManyToOne
  public RebelUser rebelUser;

  // RebelClientState code
  public Integer state;

  @Enumerated(EnumType.STRING)
  public Product product;

  @Temporal(TemporalType.TIMESTAMP)
  public Date lastActiveAt;

  public static Model.Finder<Long, RebelClient> find = new Model.Finder<>(Long.class, RebelClient.class);

  /**
   * Returns null when no row has this GUID.
   */
  public static RebelClient findByGUID(String guid) {
    return find.where().eq("installationGuid", guid).findUnique();
  }

  // Clients of the user for the product active in the last 30 days
  public static int findActiveCount(Product product, Long rebelUserId) {
    // The cutoff is computed from the current time, and ge makes it inclusive. A client last
    // active exactly 30 days ago still counts, while one last active 30 days and a minute ago does
    // not.
    return find.where()
      .eq("product", product)
      .eq("rebelUser.id", rebelUserId)
      .ge("lastActiveAt", DateUtils.addDays(new Date(), -30))
      .findRowCount();
  }

  /**
   * Counts every row of the table, with no filter on product, user or activity.
   */
  public static Integer getUniqueRebelsCount() {
    return find.findRowCount();
  }

  /**
   * Writes the state straight to the row, like the other rebel_client updates, and keeps this
   * instance in step.
   */
  public void updateState(RebelClientState newState) {
    // The raw SQL goes around Ebean's change tracking, so the row is updated by id alone. On an
    // unsaved instance the id is null and no row is updated.
    Ebean.createSqlUpdate("UPDATE rebel_client SET state = :state WHERE id = :id")
      .setParameter("state", newState.getCode())
      .setParameter("id", getId())
      .execute();
    // Mirrors the written code on this instance so getState returns the new state without a
    // reload.
    setState(newState.getCode());
  }

  public String getInstallationGuid() {
    return installationGuid;
  }

  public void setInstallationGuid(String installationGuid) {
    this.installationGuid = installationGuid;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public RebelUser getRebelUser() {
    return rebelUser;
  }

  public void setRebelUser(RebelUser rebelUser) {
    this.rebelUser = rebelUser;
  }

  /**
   * Turns the stored integer code back into the enum on every read.
   */
  public RebelClientState getState() {
    return RebelClientState.fromCode(state);
  }

  public void setState(Integer state) {
    this.state = state;
  }

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  public Date getLastActiveAt() {
    return lastActiveAt;
  }

  @Override
  public String toString() {
    return "RebelClient{id=" + getId() + ", installationGuid=" + installationGuid + ", username=" + username
      + ", ip=" + ip + ", version=" + version + ", state=" + state + ", product=" + product + "}";
  }
}
