package models;

import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.bean.EntityBean;
import com.avaje.ebean.common.BeanList;
import com.avaje.ebean.common.BeanSet;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.util.MiscUtil;
import com.talnolio.ls.validation.IPAddressRange;

import controllers.routes;

import java.beans.PropertyChangeEvent;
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
import play.libs.F;
import play.mvc.Http;

/**
 * Groups are soft-deleted. The lookups here treat rows flagged isDeleted as absent, except
 * findTotalTokenGroup.
 */
@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class AccessGroup extends KeyedEntity implements EntityBean {

  @Constraints.Required
  @Constraints.MaxLength(value = 254)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String name;

  /**
   * Random UUID string from generateAuthToken. findByToken expects at most one live group per
   * value.
   */
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String authToken;
  @IPAddressRange
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public String subnetMask;
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isActive;
  @Column
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isDeleted;

  /**
   * Nullable code compared against LicenseType codes.
   */
  @Column
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Integer licenseType;

  /**
   * Marks the aggregate group that findTotalTokenGroup expects to be unique. The active listings
   * skip it.
   */
  @Column
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public boolean isTotalToken;

  /**
   * Left out of INSERT statements, so the database supplies the creation time. A value set here
   * before the first save is not stored by that insert.
   */
  @Column(insertable = false)
  @Temporal(TemporalType.TIMESTAMP)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Date createdAt;

  /**
   * Every token row must reference a group through group_id. Saving the group cascades to its
   * tokens, and Jackson skips this list when serializing a group.
   */
  @JsonBackReference
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "group_id", nullable = false)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public List<AccessToken> tokens;

  /**
   * Same ownership rules as tokens: a non-null group_id, cascade from the group, and left out of
   * JSON output.
   */
  @JsonBackReference
  @OneToMany(cascade = CascadeType.ALL)
  @JoinColumn(name = "group_id", nullable = false)
  @PropertiesEnhancer.GeneratedGetAccessor
  @PropertiesEnhancer.GeneratedSetAccessor
  public Set<AccessTokenUrl> accessTokenUrls;

  /**
   * A new group starts active, not deleted and not the total-token group. Ebean's newInstance and
   * copy also run this constructor before overwriting the fields.
   */
  public AccessGroup() {
    this.setIsActive(true);
    this.setIsDeleted(false);
    this.setIsTotalToken(false);
  }

  // Soft delete: the row is kept and only flagged as deleted and inactive.
  @Override
  public void delete() {
    setIsDeleted(true);
    setIsActive(false);
    this.save();
  }

  /**
   * Reads the current Play request, so this only works while handling an HTTP request. The
   * dashboard URL becomes absolute using that request's host.
   */
  public String getAccessUrl() {
    String URL = routes.Dashboard.index().absoluteURL(Http.Context.current().request());
    return MiscUtil.createTokenUrl(URL, this.getAuthToken());
  }

  /**
   * Both null and the empty string mean no subnet restriction.
   */
  public boolean hasSubnetMask() {
    return StringUtils.isNotEmpty(this.getSubnetMask());
  }

  /**
   * Matches the product enum name ignoring case, so "jrebel" and "JREBEL" are equal. A matching
   * but inactive token does not count.
   */
  public boolean hasProduct(String product) {
    for (AccessToken token : this.getTokens())
      if(product.equalsIgnoreCase(token.getProduct().name()) && token.getIsActive()) return true;
    return false;
  }

  /**
   * A null licenseType is neither floating nor managed.
   */
  public boolean isUsingFloatingLicense() {
    return LicenseType.LS_FLOATING.getCode().equals(this.getLicenseType());
  }

  public boolean isUsingManagedLicense() {
    return LicenseType.LS_MANAGED.getCode().equals(this.getLicenseType());
  }

  /**
   * Any value other than the floating code, including null or an unknown code, reads as "managed".
   * isUsingManagedLicense, in contrast, returns false for those values.
   */
  public String getLicenseTypeText() {
    return LicenseType.LS_FLOATING.getCode().equals(this.getLicenseType()) ? "floating" : "managed";
  }

  /**
   * Replaces any existing token, so a URL built from the old value no longer resolves through
   * findByToken.
   */
  public void generateAuthToken() {
    this.setAuthToken(UUID.randomUUID().toString());
  }

  /**
   * The total-token group is always labelled "Total". Other names are cut to 30 characters
   * including the ellipsis, so a 40-character name becomes its first 27 characters plus "...".
   */
  public String getNameForCharts() {
    if(this.getIsTotalToken()) return "Total";
    return StringUtils.abbreviate(this.getName(), 30);
  }

  /**
   * Returns the first token with this id, or null when none matches.
   */
  public AccessToken getToken(Long id) {
    for (AccessToken token : this.getTokens())
      if (token.getId().equals(id)) return token;
    return null;
  }

  /**
   * Enum identity comparison. Returns the first token for the product, or null.
   */
  public AccessToken getToken(Product product) {
    for (AccessToken token : this.getTokens())
      if (token.getProduct() == product) return token;
    return null;
  }

  /**
   * Raw finder that also returns soft-deleted rows. Public lookups go through getFind or findById,
   * or add the filter themselves.
   */
  private static Model.Finder<Long, AccessGroup> find = new Model.Finder<>(Long.class, AccessGroup.class);

  /**
   * Hides only soft-deleted groups. Inactive groups are still returned, so findByToken can resolve
   * a token of an inactive group.
   */
  public static ExpressionList<AccessGroup> getFind() {
    return find.where().eq("isDeleted", false);
  }

  /**
   * byId also loads soft-deleted rows, so those are turned into null here. Callers cannot tell a
   * deleted group from a missing one.
   */
  public static AccessGroup findById(Long id) {
    AccessGroup group = find.byId(id);
    if(group != null && group.getIsDeleted()) group = null;
    return group;
  }

  /**
   * Unlike the other lookups, this does not filter on isDeleted. It returns null when no row
   * matches, and Ebean raises an error if more than one row has the flag.
   */
  public static AccessGroup findTotalTokenGroup() {
    return find.where().eq("isTotalToken", true).findUnique();
  }

  /**
   * Excludes the total-token group, and lists the newest first. Ordering uses the database column
   * name created_at, not the property name.
   */
  public static List<AccessGroup> allActive(){
    return find.where().eq("isActive", true).eq("isDeleted", false).eq("isTotalToken", false).order("created_at desc").findList();
  }

  /**
   * licType must not be null, since its code is read before the query runs.
   */
  public static List<AccessGroup> allActiveOfType(LicenseType licType) {
    return find.where().eq("isActive", true).eq("isDeleted", false).eq("isTotalToken", false).eq("licenseType", licType.getCode()).order("created_at desc").findList();
  }

  public static AccessGroup findByToken(String token){
    return getFind().where().eq("authToken", token).findUnique();
  }

  /**
   * Goes through the getters, so printing a group can make Ebean lazy-load its tokens.
   */
  @Override
  public String toString() {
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
   * Accessors route through the _ebean_ methods, so Ebean sees each read and write for lazy
   * loading and change tracking.
   */
  @PropertiesEnhancer.GeneratedAccessor public java.lang.String getName(){ return _ebean_get_name(); }

  @PropertiesEnhancer.GeneratedAccessor public void setName(java.lang.String name){ _ebean_set_name(name); }

  @PropertiesEnhancer.GeneratedAccessor public java.lang.String getAuthToken(){ return _ebean_get_authToken(); }

  @PropertiesEnhancer.GeneratedAccessor public void setAuthToken(java.lang.String authToken){ _ebean_set_authToken(authToken); }

  @PropertiesEnhancer.GeneratedAccessor public java.lang.String getSubnetMask(){ return _ebean_get_subnetMask(); }

  @PropertiesEnhancer.GeneratedAccessor public void setSubnetMask(java.lang.String subnetMask){ _ebean_set_subnetMask(subnetMask); }

  @PropertiesEnhancer.GeneratedAccessor public boolean getIsActive(){ return _ebean_get_isActive(); }

  @PropertiesEnhancer.GeneratedAccessor public void setIsActive(boolean isActive){ _ebean_set_isActive(isActive); }

  @PropertiesEnhancer.GeneratedAccessor public boolean getIsDeleted(){ return _ebean_get_isDeleted(); }

  @PropertiesEnhancer.GeneratedAccessor public void setIsDeleted(boolean isDeleted){ _ebean_set_isDeleted(isDeleted); }

  @PropertiesEnhancer.GeneratedAccessor public java.lang.Integer getLicenseType(){ return _ebean_get_licenseType(); }

  @PropertiesEnhancer.GeneratedAccessor public void setLicenseType(java.lang.Integer licenseType){ _ebean_set_licenseType(licenseType); }

  @PropertiesEnhancer.GeneratedAccessor public boolean getIsTotalToken(){ return _ebean_get_isTotalToken(); }

  @PropertiesEnhancer.GeneratedAccessor public void setIsTotalToken(boolean isTotalToken){ _ebean_set_isTotalToken(isTotalToken); }

  @PropertiesEnhancer.GeneratedAccessor public java.util.Date getCreatedAt(){ return _ebean_get_createdAt(); }

  @PropertiesEnhancer.GeneratedAccessor public void setCreatedAt(java.util.Date createdAt){ _ebean_set_createdAt(createdAt); }

  /**
   * Never returns null; an empty BeanList is created on first access.
   */
  @PropertiesEnhancer.GeneratedAccessor public java.util.List<AccessToken> getTokens(){ return _ebean_get_tokens(); }

  @PropertiesEnhancer.GeneratedAccessor public void setTokens(java.util.List<AccessToken> tokens){ _ebean_set_tokens(tokens); }

  /**
   * Never returns null; an empty BeanSet is created on first access.
   */
  @PropertiesEnhancer.GeneratedAccessor public java.util.Set<AccessTokenUrl> getAccessTokenUrls(){ return _ebean_get_accessTokenUrls(); }

  @PropertiesEnhancer.GeneratedAccessor public void setAccessTokenUrls(java.util.Set<AccessTokenUrl> accessTokenUrls){ _ebean_set_accessTokenUrls(accessTokenUrls); }

// Generated Code

  private static String _EBEAN_MARKER = "models.AccessGroup";
  /**
   * Field index order is shared by the name array and every switch here: 0 is _idGetSet, 1 is id,
   * 2 is name, through 11 for accessTokenUrls. A new persistent field must get the same index in
   * all of them and in the copy method. The tokens and accessTokenUrls getters replace null with
   * an empty BeanList or BeanSet. The copy shares both collection instances with the source rather
   * than copying their contents.
   */
  public String _ebean_getMarker() { return _EBEAN_MARKER; }  protected java.lang.String _ebean_get_name(){ _ebean_intercept.preGetter("name"); return name; }  protected void _ebean_set_name(java.lang.String newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"name",_ebean_get_name(),newValue); this.name = newValue; _ebean_intercept.postSetter(evt); }  protected java.lang.String _ebean_getni_name(){ return name; }  protected void _ebean_setni_name(java.lang.String _newValue){ this.name = _newValue; } protected java.lang.String _ebean_get_authToken(){ _ebean_intercept.preGetter("authToken"); return authToken; }  protected void _ebean_set_authToken(java.lang.String newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"authToken",_ebean_get_authToken(),newValue); this.authToken = newValue; _ebean_intercept.postSetter(evt); }  protected java.lang.String _ebean_getni_authToken(){ return authToken; }  protected void _ebean_setni_authToken(java.lang.String _newValue){ this.authToken = _newValue; } protected java.lang.String _ebean_get_subnetMask(){ _ebean_intercept.preGetter("subnetMask"); return subnetMask; }  protected void _ebean_set_subnetMask(java.lang.String newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"subnetMask",_ebean_get_subnetMask(),newValue); this.subnetMask = newValue; _ebean_intercept.postSetter(evt); }  protected java.lang.String _ebean_getni_subnetMask(){ return subnetMask; }  protected void _ebean_setni_subnetMask(java.lang.String _newValue){ this.subnetMask = _newValue; } protected boolean _ebean_get_isActive(){ _ebean_intercept.preGetter("isActive"); return isActive; }  protected void _ebean_set_isActive(boolean newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"isActive",_ebean_get_isActive(),newValue); this.isActive = newValue; _ebean_intercept.postSetter(evt); }  protected boolean _ebean_getni_isActive(){ return isActive; }  protected void _ebean_setni_isActive(boolean _newValue){ this.isActive = _newValue; } protected boolean _ebean_get_isDeleted(){ _ebean_intercept.preGetter("isDeleted"); return isDeleted; }  protected void _ebean_set_isDeleted(boolean newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"isDeleted",_ebean_get_isDeleted(),newValue); this.isDeleted = newValue; _ebean_intercept.postSetter(evt); }  protected boolean _ebean_getni_isDeleted(){ return isDeleted; }  protected void _ebean_setni_isDeleted(boolean _newValue){ this.isDeleted = _newValue; } protected java.lang.Integer _ebean_get_licenseType(){ _ebean_intercept.preGetter("licenseType"); return licenseType; }  protected void _ebean_set_licenseType(java.lang.Integer newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"licenseType",_ebean_get_licenseType(),newValue); this.licenseType = newValue; _ebean_intercept.postSetter(evt); }  protected java.lang.Integer _ebean_getni_licenseType(){ return licenseType; }  protected void _ebean_setni_licenseType(java.lang.Integer _newValue){ this.licenseType = _newValue; } protected boolean _ebean_get_isTotalToken(){ _ebean_intercept.preGetter("isTotalToken"); return isTotalToken; }  protected void _ebean_set_isTotalToken(boolean newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"isTotalToken",_ebean_get_isTotalToken(),newValue); this.isTotalToken = newValue; _ebean_intercept.postSetter(evt); }  protected boolean _ebean_getni_isTotalToken(){ return isTotalToken; }  protected void _ebean_setni_isTotalToken(boolean _newValue){ this.isTotalToken = _newValue; } protected java.util.Date _ebean_get_createdAt(){ _ebean_intercept.preGetter("createdAt"); return createdAt; }  protected void _ebean_set_createdAt(java.util.Date newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetter(true,"createdAt",_ebean_get_createdAt(),newValue); this.createdAt = newValue; _ebean_intercept.postSetter(evt); }  protected java.util.Date _ebean_getni_createdAt(){ return createdAt; }  protected void _ebean_setni_createdAt(java.util.Date _newValue){ this.createdAt = _newValue; } protected java.util.List<AccessToken> _ebean_get_tokens(){ _ebean_intercept.preGetter("tokens"); if (tokens==null){ tokens= new BeanList<AccessToken>(); } return tokens; }  protected void _ebean_set_tokens(java.util.List<AccessToken> newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetterMany(false,"tokens",_ebean_get_tokens(),newValue); this.tokens = newValue; _ebean_intercept.postSetter(evt); }  protected java.util.List<AccessToken> _ebean_getni_tokens(){ return tokens; }  protected void _ebean_setni_tokens(java.util.List<AccessToken> _newValue){ this.tokens = _newValue; } protected java.util.Set<AccessTokenUrl> _ebean_get_accessTokenUrls(){ _ebean_intercept.preGetter("accessTokenUrls"); if (accessTokenUrls==null){ accessTokenUrls= new BeanSet<AccessTokenUrl>(); } return accessTokenUrls; }  protected void _ebean_set_accessTokenUrls(java.util.Set<AccessTokenUrl> newValue){ PropertyChangeEvent evt = _ebean_intercept.preSetterMany(false,"accessTokenUrls",_ebean_get_accessTokenUrls(),newValue); this.accessTokenUrls = newValue; _ebean_intercept.postSetter(evt); }  protected java.util.Set<AccessTokenUrl> _ebean_getni_accessTokenUrls(){ return accessTokenUrls; }  protected void _ebean_setni_accessTokenUrls(java.util.Set<AccessTokenUrl> _newValue){ this.accessTokenUrls = _newValue; } public Object _ebean_createCopy() { AccessGroup p = new AccessGroup(); p._ebean_setni_id(_ebean_getni_id()); p.name = this.name; p.authToken = this.authToken; p.subnetMask = this.subnetMask; p.isActive = this.isActive; p.isDeleted = this.isDeleted; p.licenseType = this.licenseType; p.isTotalToken = this.isTotalToken; p.createdAt = this.createdAt; p.tokens = this.tokens; p.accessTokenUrls = this.accessTokenUrls; return p; } public Object _ebean_getField(int _ebean_i, Object o) { AccessGroup b = (AccessGroup)o; switch(_ebean_i){case 0: return b._ebean_getni__idGetSet();case 1: return b._ebean_getni_id();case 2: return b.name;case 3: return b.authToken;case 4: return b.subnetMask;case 5: return b.isActive;case 6: return b.isDeleted;case 7: return b.licenseType;case 8: return b.isTotalToken;case 9: return b.createdAt;case 10: return b.tokens;case 11: return b.accessTokenUrls;default: throw new RuntimeException("Invalid index " + _ebean_i); } }  public Object _ebean_getFieldIntercept(int _ebean_i, Object o) { AccessGroup b = (AccessGroup)o; switch(_ebean_i){case 0: return b._ebean_get__idGetSet();case 1: return b._ebean_get_id();case 2: return b._ebean_get_name();case 3: return b._ebean_get_authToken();case 4: return b._ebean_get_subnetMask();case 5: return b._ebean_get_isActive();case 6: return b._ebean_get_isDeleted();case 7: return b._ebean_get_licenseType();case 8: return b._ebean_get_isTotalToken();case 9: return b._ebean_get_createdAt();case 10: return b._ebean_get_tokens();case 11: return b._ebean_get_accessTokenUrls();default: throw new RuntimeException("Invalid index " + _ebean_i); } } public void _ebean_setField(int _ebean_i, Object o, Object v){ AccessGroup b = (AccessGroup)o; switch(_ebean_i){case 0: b._ebean_setni__idGetSet((F.Tuple)v);return;case 1: b._ebean_setni_id((java.lang.Long)v);return;case 2: b.name = (java.lang.String)v;return;case 3: b.authToken = (java.lang.String)v;return;case 4: b.subnetMask = (java.lang.String)v;return;case 5: b.isActive = (java.lang.Boolean)v;return;case 6: b.isDeleted = (java.lang.Boolean)v;return;case 7: b.licenseType = (java.lang.Integer)v;return;case 8: b.isTotalToken = (java.lang.Boolean)v;return;case 9: b.createdAt = (java.util.Date)v;return;case 10: b.tokens = (java.util.List)v;return;case 11: b.accessTokenUrls = (java.util.Set)v;return;default: throw new RuntimeException("Invalid index " + _ebean_i); } }  public void _ebean_setFieldIntercept(int _ebean_i, Object o, Object v){ AccessGroup b = (AccessGroup)o; switch(_ebean_i){case 0: b._ebean_set__idGetSet((F.Tuple)v);return;case 1: b._ebean_set_id((java.lang.Long)v);return;case 2: b._ebean_set_name((java.lang.String)v);return;case 3: b._ebean_set_authToken((java.lang.String)v);return;case 4: b._ebean_set_subnetMask((java.lang.String)v);return;case 5: b._ebean_set_isActive((java.lang.Boolean)v);return;case 6: b._ebean_set_isDeleted((java.lang.Boolean)v);return;case 7: b._ebean_set_licenseType((java.lang.Integer)v);return;case 8: b._ebean_set_isTotalToken((java.lang.Boolean)v);return;case 9: b._ebean_set_createdAt((java.util.Date)v);return;case 10: b._ebean_set_tokens((java.util.List)v);return;case 11: b._ebean_set_accessTokenUrls((java.util.Set)v);return;default: throw new RuntimeException("Invalid index " + _ebean_i); } } public String[] _ebean_getFieldNames() { return new String[] { "_idGetSet","id","name","authToken","subnetMask","isActive","isDeleted","licenseType","isTotalToken","createdAt","tokens","accessTokenUrls" }; } public void _ebean_setEmbeddedLoaded() { }  public boolean _ebean_isEmbeddedNewOrDirty() { return false; }  public Object _ebean_newInstance() { return new AccessGroup(); }

}
