package models;

import com.avaje.ebean.bean.EntityBean;
import com.fasterxml.jackson.annotation.JsonBackReference;

import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import play.core.enhancers.PropertiesEnhancer;
import play.db.ebean.Model;
import play.libs.F;

@Entity
@PropertiesEnhancer.RewrittenAccessor
@PropertiesEnhancer.GeneratedAccessor
public class LdapGroupRole extends KeyedEntity implements EntityBean {
	
	public static Model.Finder<Long,LdapGroupRole> find = new Model.Finder<Long,LdapGroupRole>(
	        Long.class, LdapGroupRole.class);
	
	/**
	 * Eagerly fetches role with each row so callers avoid a separate load per result. Filters on
	 * the column name domain_id rather than a property path, and returns an empty list when no
	 * rows match.
	 */
	public static List<LdapGroupRole> findRolesForDomain(Long domainId) {
		return find
				.fetch("role")
				.where()
				.eq("domain_id",domainId)
				.findList();
	}

	@ManyToOne
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public Role role;
	
	@ManyToOne
	@JsonBackReference
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public LdapDomain domain;
	
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public String groupId;
	
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public String groupName;

	@PropertiesEnhancer.GeneratedAccessor
	public Role getRole() {
		return _ebean_get_role();
	}
	@PropertiesEnhancer.GeneratedAccessor
	public void setRole(Role role) {
		_ebean_set_role(role);
	}
	@PropertiesEnhancer.GeneratedAccessor
	public LdapDomain getDomain() {
		return _ebean_get_domain();
	}
	@PropertiesEnhancer.GeneratedAccessor
	public void setDomain(LdapDomain domain) {
		_ebean_set_domain(domain);
	}
	@PropertiesEnhancer.GeneratedAccessor
	public String getGroupId() {
		return _ebean_get_groupId();
	}
	@PropertiesEnhancer.GeneratedAccessor
	public void setGroupId(String groupId) {
		_ebean_set_groupId(groupId);
	}
	@PropertiesEnhancer.GeneratedAccessor
	public String getGroupName() {
		return _ebean_get_groupName();
	}
	@PropertiesEnhancer.GeneratedAccessor
	public void setGroupName(String groupName) {
		_ebean_set_groupName(groupName);
	}
	private static String _EBEAN_MARKER = "models.LdapGroupRole";
	public String _ebean_getMarker() {return _EBEAN_MARKER;}
	
	protected Role _ebean_get_role() {
		_ebean_intercept.preGetter("role");
		return role;
	}
	
	protected void _ebean_set_role(Role newValue) {
		// The old value is read through the intercepting getter before assignment, so the change
		// event carries the previous value and the property can be marked dirty.
		PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "role", _ebean_get_role(), newValue);
		role = newValue;
		_ebean_intercept.postSetter(evt);
	}
	
	/**
	 * Reads the field without preGetter, so no lazy load is triggered and an unloaded value may be
	 * returned.
	 */
	protected Role _ebean_getni_role() {
		return role;
	}
	
	protected void _ebean_setni_role(Role _newValue) {
		role = _newValue;
	}
	
	protected LdapDomain _ebean_get_domain() {
		_ebean_intercept.preGetter("domain");
		return domain;
	}
	
	protected void _ebean_set_domain(LdapDomain newValue) {
		PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "domain", _ebean_get_domain(), newValue);
		domain = newValue;
		_ebean_intercept.postSetter(evt);
	}
	
	protected LdapDomain _ebean_getni_domain() {
		return domain;
	}
	
	protected void _ebean_setni_domain(LdapDomain _newValue) {
		domain = _newValue;
	}
	
	protected String _ebean_get_groupId() {
		_ebean_intercept.preGetter("groupId");
		return groupId;
	}
	
	protected void _ebean_set_groupId(String newValue) {
		PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "groupId", _ebean_get_groupId(), newValue);
		groupId = newValue;
		_ebean_intercept.postSetter(evt);
	}
	
	protected String _ebean_getni_groupId() {
		return groupId;
	}
	
	protected void _ebean_setni_groupId(String _newValue) {
		groupId = _newValue;
	}
	
	protected String _ebean_get_groupName() {
		_ebean_intercept.preGetter("groupName");
		return groupName;
	}
	
	protected void _ebean_set_groupName(String newValue) {
		PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "groupName", _ebean_get_groupName(), newValue);
		groupName = newValue;
		_ebean_intercept.postSetter(evt);
	}
	
	protected String _ebean_getni_groupName() {
		return groupName;
	}
	
	protected void _ebean_setni_groupName(String _newValue) {
		groupName = _newValue;
	}
	
	/**
	 * Shallow copy: role and domain refer to the same objects as this bean, and id is set without
	 * interception.
	 */
	public Object _ebean_createCopy() {
		LdapGroupRole bean = new LdapGroupRole();
		bean._ebean_setni_id(_ebean_getni_id());
		bean.role = role;
		bean.domain = domain;
		bean.groupId = groupId;
		bean.groupName = groupName;
		return bean;
	}
	
	/**
	 * Index n must follow the order of _ebean_getFieldNames: 0 is _idGetSet, 1 id, 2 role, 3
	 * domain, 4 groupId, 5 groupName; any other index throws. Reordering one switch without the
	 * others mismatches properties.
	 */
	public Object _ebean_getField(int n,Object bean) {
		LdapGroupRole b = (LdapGroupRole)bean;
		switch (n) {
		case 0: return b._ebean_getni__idGetSet();
		case 1: return b._ebean_getni_id();
		case 2: return b.role;
		case 3: return b.domain;
		case 4: return b.groupId;
		case 5: return b.groupName;
		default:
			throw new RuntimeException("Invalid index "+n);
		}
	}
	
	public Object _ebean_getFieldIntercept(int n,Object bean) {
		LdapGroupRole b = (LdapGroupRole)bean;
		switch (n) {
		case 0: return b._ebean_get__idGetSet();
		case 1: return b._ebean_get_id();
		case 2: return b._ebean_get_role();
		case 3: return b._ebean_get_domain();
		case 4: return b._ebean_get_groupId();
		case 5: return b._ebean_get_groupName();
		default:
			throw new RuntimeException("Invalid index "+n);
		}
	}
	
	/**
	 * Writes fields directly, skipping preSetter, so these assignments are not tracked as changes;
	 * use _ebean_setFieldIntercept for tracked writes.
	 */
	public void _ebean_setField(int n,Object bean,Object value) {
		LdapGroupRole b = (LdapGroupRole)bean;
		switch (n) {
		case 0: b._ebean_setni__idGetSet((F.Tuple)value); break;
		case 1: b._ebean_setni_id((Long)value); break;
		case 2: b.role = (Role)value; break;
		case 3: b.domain = (LdapDomain)value; break;
		case 4: b.groupId = (String)value; break;
		case 5: b.groupName = (String)value; break;
		default:
			throw new RuntimeException("Invalid index "+n);
		}
	}
	
	public void _ebean_setFieldIntercept(int n,Object bean,Object value) {
		LdapGroupRole b = (LdapGroupRole)bean;
		switch (n) {
		case 0: b._ebean_set__idGetSet((F.Tuple)value); break;
		case 1: b._ebean_set_id((Long)value); break;
		case 2: b._ebean_set_role((Role)value); break;
		case 3: b._ebean_set_domain((LdapDomain)value); break;
		case 4: b._ebean_set_groupId((String)value); break;
		case 5: b._ebean_set_groupName((String)value); break;
		default:
			throw new RuntimeException("Invalid index "+n);
		}
	}
	
	/**
	 * This array's order defines the property indices used by every switch below, so entries must
	 * not be moved independently.
	 */
	public String[] _ebean_getFieldNames() {
		return new String[] {"_idGetSet","id","role","domain","groupId","groupName" };
	}
	
	public void _ebean_setEmbeddedLoaded() {
	}
	
	/**
	 * No embedded properties exist here, so this is always false.
	 */
	public boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
	}

	public Object _ebean_newInstance() {
		return new LdapGroupRole();
	} 
}
