/*
 * Persists a named group that owns access tokens and token URLs and is reached from outside
 * through a random auth token, optionally limited by a subnet mask. Deleting is soft: delete sets
 * flags and saves, and the getFind, findById and findByToken lookups hide flagged rows. allActive
 * and allActiveOfType further keep only active, non-total groups, newest first. Instance helpers
 * scan the loaded tokens list to find tokens by id or product, and build the dashboard access URL
 * from the current HTTP request.
 */
package models;

import com.avaje.ebean.ExpressionList;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.util.MiscUtil;
import com.talnolio.ls.validation.IPAddressRange;

import controllers.routes;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.StringUtils;

import play.core.enhancers.PropertiesEnhancer;
import play.data.validation.Constraints;
import play.db.ebean.Model;
import play.mvc.Http;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class AccessGroup extends KeyedEntity {

  /**
   * Checked by Play form validation: it must be present and at most 254 characters long.
   */
  @Constraints.Required
  @Constraints.MaxLength(value = 254)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String name;

  /**
   * Set by generateAuthToken to a random UUID string. findByToken looks groups up by it, and
   * getAccessUrl puts it into the link.
   */
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String authToken;
  /**
   * Checked by the IPAddressRange constraint. hasSubnetMask treats both null and the empty string
   * as no mask.
   */
  @IPAddressRange
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String subnetMask;
  /**
   * Set to true by the constructor and cleared by delete. allActive and allActiveOfType return
   * only groups where it is true.
   */
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isActive;
  @Column
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isDeleted;

  /**
   * Holds a LicenseType code. A null value counts as neither floating nor managed in the two
   * isUsing methods, yet getLicenseTypeText reports it as "managed".
   */
  @Column
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Integer licenseType;

  /**
   * Marks the single aggregate group that findTotalTokenGroup fetches. The allActive lists leave
   * it out.
   */
  @Column
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isTotalToken;

  /**
   * This column is left out of inserts, so its value comes from the database side. The list
   * queries sort on its column name, created_at.
   */
  @Column(insertable = false)
  @Temporal(TemporalType.TIMESTAMP)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Date createdAt;

  /**
   * group_id is a non-null foreign key on the token rows, and CascadeType.ALL carries saves on the
   * group over to its tokens. JsonBackReference leaves the list out of JSON output.
   */
  @JsonBackReference
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "group_id", nullable = false)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public List<AccessToken> tokens;

  @JsonBackReference
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "group_id", nullable = false)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Set<AccessTokenUrl> accessTokenUrls;

  /**
   * New groups start active, not deleted and not the total group, so they appear in the active
   * lists once saved.
   */
  public AccessGroup() {
    this.setIsActive(true);
    this.setIsDeleted(false);
    this.setIsTotalToken(false);
  }

  // Soft delete: the row is kept and only flagged as deleted and inactive.
  @Override
  public void delete() {
    // Because delete is overridden, the row always stays. findById and getFind then hide it, but
    // findTotalTokenGroup does not filter on isDeleted.
    setIsDeleted(true);
    setIsActive(false);
    this.save();
  }

  public String getAccessUrl() {
    // Builds the absolute dashboard URL from the current request's host and scheme, so this works
    // only while a Play HTTP context is bound to the thread.
    String url = routes.Dashboard.index().absoluteURL(Http.Context.current().request());
    return MiscUtil.createTokenUrl(url, this.getAuthToken());
  }

  public boolean hasSubnetMask() {
    return StringUtils.isNotEmpty(this.getSubnetMask());
  }

  public boolean hasProduct(String product) {
    // Compares the product's name with the argument, ignoring case, and counts only active tokens.
    // An inactive token for that product gives false.
    for (AccessToken token : this.getTokens())
      if(product.equalsIgnoreCase(token.getProduct().name()) && token.getIsActive()) return true;
    return false;
  }

  public boolean isUsingFloatingLicense() {
    // Both isUsing checks call equals on the constant's code, so a null licenseType returns false
    // instead of throwing.
    return LicenseType.LS_FLOATING.getCode().equals(this.getLicenseType());
  }

  public boolean isUsingManagedLicense() {
    return LicenseType.LS_MANAGED.getCode().equals(this.getLicenseType());
  }

  public String getLicenseTypeText() {
    // Any value other than the floating code, null included, produces "managed".
    return LicenseType.LS_FLOATING.getCode().equals(this.getLicenseType()) ? "floating" : "managed";
  }

  public void generateAuthToken() {
    // Replaces any existing token, so links built from the old value no longer resolve through
    // findByToken.
    this.setAuthToken(UUID.randomUUID().toString());
  }

  public String getNameForCharts() {
    if(this.getIsTotalToken()) return "Total";
    // Keeps labels at 30 characters or fewer. A 40-character name becomes its first 27 characters
    // followed by "...".
    return StringUtils.abbreviate(this.getName(), 30);
  }

  public AccessToken getToken(Long id) {
    // Returns the first token whose id equals the argument, or null if none matches.
    for (AccessToken token : this.getTokens())
      if (token.getId().equals(id)) return token;
    return null;
  }

  public AccessToken getToken(Product product) {
    // Matches the product by reference and returns the first hit, or null.
    for (AccessToken token : this.getTokens())
      if (token.getProduct() == product) return token;
    return null;
  }

  /**
   * One finder is shared by all the static queries. The queries built directly on it apply their
   * own deleted filters.
   */
  private static Model.Finder<Long, AccessGroup> find = new Model.Finder<>(Long.class, AccessGroup.class);

  public static ExpressionList<AccessGroup> getFind() {
    // Leaves out only deleted groups. Inactive groups and the total group still match.
    return find.where().eq("isDeleted", false);
  }

  public static AccessGroup findById(Long id) {
    // byId loads the row whatever its flags, so deleted groups are turned into null afterwards to
    // look absent.
    AccessGroup group = find.byId(id);
    if(group != null && group.getIsDeleted()) group = null;
    return group;
  }

  public static AccessGroup findTotalTokenGroup() {
    // Expects at most one flagged row, because findUnique does not return a list.
    return find.where().eq("isTotalToken", true).findUnique();
  }

  public static List<AccessGroup> allActive(){
    return find.where().eq("isActive", true).eq("isDeleted", false).eq("isTotalToken", false).order("created_at desc").findList();
  }

  public static List<AccessGroup> allActiveOfType(LicenseType licType) {
    return find.where().eq("isActive", true).eq("isDeleted", false).eq("isTotalToken", false).eq("licenseType", licType.getCode()).order("created_at desc").findList();
  }

  public static AccessGroup findByToken(String token){
    // Built on getFind, so deleted groups never match, but an inactive group is still returned.
    return getFind().where().eq("authToken", token).findUnique();
  }

  @Override
  public String toString() {
    // Appending getTokens() prints the whole token list, which may load it from the database if it
    // is not yet loaded.
    return "AccessGroup{" +
            "id='" + getId() + '\'' +
            "name='" + getName() + '\'' +
            ", authToken='" + getAuthToken() + '\'' +
            ", subnetMask='" + getSubnetMask() + '\'' +
            ", isActive=" + getIsActive() +
            ", isDeleted=" + getIsDeleted() +
            ", licenseType=" + getLicenseType() +
            ", isTotalToken=" + getIsTotalToken() +
            ", createdAt=" + getCreatedAt() +
            ", tokens=" + getTokens() +
            '}';
  }

  /**
   * Ebean's enhancement routes these accessors through its interceptor, so it sees each read and
   * write for lazy loading and change tracking.
   */
  @PropertiesEnhancer.GeneratedAccessor public java.lang.String getName(){ return name; }

  @PropertiesEnhancer.GeneratedAccessor public void setName(java.lang.String name){ this.name = name; }

  @PropertiesEnhancer.GeneratedAccessor public java.lang.String getAuthToken(){ return authToken; }

  @PropertiesEnhancer.GeneratedAccessor public void setAuthToken(java.lang.String authToken){ this.authToken = authToken; }

  @PropertiesEnhancer.GeneratedAccessor public java.lang.String getSubnetMask(){ return subnetMask; }

  @PropertiesEnhancer.GeneratedAccessor public void setSubnetMask(java.lang.String subnetMask){ this.subnetMask = subnetMask; }

  @PropertiesEnhancer.GeneratedAccessor public boolean getIsActive(){ return isActive; }

  @PropertiesEnhancer.GeneratedAccessor public void setIsActive(boolean isActive){ this.isActive = isActive; }

  @PropertiesEnhancer.GeneratedAccessor public boolean getIsDeleted(){ return isDeleted; }

  @PropertiesEnhancer.GeneratedAccessor public void setIsDeleted(boolean isDeleted){ this.isDeleted = isDeleted; }

  @PropertiesEnhancer.GeneratedAccessor public java.lang.Integer getLicenseType(){ return licenseType; }

  @PropertiesEnhancer.GeneratedAccessor public void setLicenseType(java.lang.Integer licenseType){ this.licenseType = licenseType; }

  @PropertiesEnhancer.GeneratedAccessor public boolean getIsTotalToken(){ return isTotalToken; }

  @PropertiesEnhancer.GeneratedAccessor public void setIsTotalToken(boolean isTotalToken){ this.isTotalToken = isTotalToken; }

  @PropertiesEnhancer.GeneratedAccessor public java.util.Date getCreatedAt(){ return createdAt; }

  @PropertiesEnhancer.GeneratedAccessor public void setCreatedAt(java.util.Date createdAt){ this.createdAt = createdAt; }

  @PropertiesEnhancer.GeneratedAccessor public java.util.List<AccessToken> getTokens(){ return tokens; }

  @PropertiesEnhancer.GeneratedAccessor public void setTokens(java.util.List<AccessToken> tokens){ this.tokens = tokens; }

  @PropertiesEnhancer.GeneratedAccessor public java.util.Set<AccessTokenUrl> getAccessTokenUrls(){ return accessTokenUrls; }

  @PropertiesEnhancer.GeneratedAccessor public void setAccessTokenUrls(java.util.Set<AccessTokenUrl> accessTokenUrls){ this.accessTokenUrls = accessTokenUrls; }

}
