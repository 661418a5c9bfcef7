package models;

import com.avaje.ebean.Ebean;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.licensing.LicenseType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import play.data.validation.Constraints;
import play.db.ebean.Model;

/**
 * The entitlement of a group for one product. A null maxUsers means no limit.
 */
@Entity
public class AccessToken extends KeyedEntity {

  @ManyToOne
  public AccessGroup group;

  @Enumerated(EnumType.STRING)
  public Product product;

  public boolean isActive;

  @Constraints.Min(1)
  @Constraints.Max(999999)
  public Integer maxUsers;

  @Temporal(TemporalType.TIMESTAMP)
  public Date createdAt = new Date();

  // Clients that have used this token
  @JsonIgnore
  @ManyToMany
  @JoinTable(name = "access_token_rebel_client",
    joinColumns = @JoinColumn(name = "access_token_id"),
    inverseJoinColumns = @JoinColumn(name = "rebel_client_id"))
  public List<RebelClient> rebels;

  private static Model.Finder<Long, AccessToken> find = new Model.Finder<>(Long.class, AccessToken.class);

  public AccessToken() {
  }

  /**
   * Also returns inactive tokens; null when the group or its token for the product is missing.
   */
  public static AccessToken findByToken(String authToken, Product product) {
    AccessGroup group = AccessGroup.findByToken(authToken);
    return group == null ? null : group.getToken(product);
  }

  public static AccessToken findById(Long id) {
    return find.byId(id);
  }

  /**
   * Active seat reservations of active users on the token.
   */
  public static Integer findActiveManagedUsersCount(Long tokenId) {
    return Ebean.createSqlQuery("SELECT count(1) AS activeCount FROM seat_reservation sr"
        + " JOIN rebel_user ru ON ru.id = sr.rebel_user_id"
        + " WHERE sr.is_active = true AND ru.is_active = true AND sr.access_token_id = :tokenId")
      .setParameter("tokenId", tokenId)
      .findUnique().getInteger("activeCount");
  }

  // Number of active groups
  public static Integer getActiveAccessTokensCount() {
    return AccessGroup.allActive().size();
  }

  public static Integer getActiveAccessTokensCount(LicenseType licenseType) {
    return AccessGroup.allActiveOfType(licenseType).size();
  }

  public static AccessToken getTotalToken(Product product) {
    AccessGroup group = AccessGroup.findTotalTokenGroup();
    return group == null ? null : group.getToken(product);
  }

  // The total token of the product of the given token
  public static AccessToken findTotalToken(Long tokenId) {
    return getTotalToken(findById(tokenId).getProduct());
  }

  /**
   * The total token of the product first, then the product's tokens of the active groups.
   */
  public static List<AccessToken> getAccessTokenListForCharts(Product product) {
    List<AccessToken> list = new ArrayList<>();
    AccessToken total = getTotalToken(product);
    if (total != null) {
      list.add(total);
    }
    for (AccessGroup group : AccessGroup.allActive()) {
      AccessToken token = group.getToken(product);
      if (token != null) {
        list.add(token);
      }
    }
    return list;
  }

  /**
   * Makes sure the total-token group exists with an active token for every product.
   */
  public static void fixModel() {
    AccessGroup group = AccessGroup.findTotalTokenGroup();
    if (group == null) {
      group = new AccessGroup();
      group.setName("Total");
      group.setIsTotalToken(true);
      group.generateAuthToken();
    }
    for (Product product : Product.values()) {
      if (group.getToken(product) == null) {
        AccessToken token = new AccessToken();
        token.setGroup(group);
        token.setProduct(product);
        token.setIsActive(true);
        group.getTokens().add(token);
      }
    }
    group.save();
  }

  public LicenseType getLicenseType() {
    return LicenseType.fromCode(getGroup().getLicenseType());
  }

  /**
   * Seats of the token not in use (managed: active users, floating: active leases); may be
   * negative, Integer.MAX_VALUE without a limit.
   */
  public int countUnusedSeats() {
    if (maxUsers == null) {
      return Integer.MAX_VALUE;
    }
    int used = getLicenseType() == LicenseType.LS_MANAGED ? findActiveManagedUsersCount(getId()) : Lease.countActiveByToken(this);
    return maxUsers - used;
  }

  // The URL of the token's group
  public String getAccessUrl() {
    return getGroup().getAccessUrl();
  }

  public AccessGroup getGroup() {
    return group;
  }

  public void setGroup(AccessGroup group) {
    this.group = group;
  }

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  public boolean getIsActive() {
    return isActive;
  }

  public void setIsActive(boolean isActive) {
    this.isActive = isActive;
  }

  public Integer getMaxUsers() {
    return maxUsers;
  }

  public void setMaxUsers(Integer maxUsers) {
    this.maxUsers = maxUsers;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public List<RebelClient> getRebels() {
    return rebels;
  }

  @Override
  public String toString() {
    return "AccessToken{id=" + getId() + ", product=" + product + ", isActive=" + isActive + ", maxUsers=" + maxUsers + "}";
  }
}
