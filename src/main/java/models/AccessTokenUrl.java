/*
 * Persists a group's earlier auth tokens as rows linked to that group. Each row holds when the
 * token was created and when it expired, plus a reason text, and rows are queried through the
 * public find.
 */
package models;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import play.db.ebean.Model;

/**
 * A former auth token of a group, kept when the group's token is regenerated.
 */
@Entity
public class AccessTokenUrl extends KeyedEntity {

  /**
   * Many rows may point at the same group, one for each earlier token.
   */
  @ManyToOne
  public AccessGroup group;

  public String authToken;

  /**
   * Both timestamps keep the date and the time. Neither is set automatically, unlike
   * AccessToken.createdAt, so the code that creates the row must set them.
   */
  @Temporal(TemporalType.TIMESTAMP)
  public Date createdAt;

  @Temporal(TemporalType.TIMESTAMP)
  public Date expiredAt;

  public String reason;

  public static Model.Finder<Long, AccessTokenUrl> find = new Model.Finder<>(Long.class, AccessTokenUrl.class);

  public AccessGroup getGroup() {
    return group;
  }

  public void setGroup(AccessGroup group) {
    this.group = group;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public Date getExpiredAt() {
    return expiredAt;
  }

  public void setExpiredAt(Date expiredAt) {
    this.expiredAt = expiredAt;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }
}
