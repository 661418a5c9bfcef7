/*
 * Ebean entity tying a group identifier and name to a Role within an LdapDomain, plus a static
 * query for one domain's rows. Fields are public, but the enhancer annotations route property
 * access through the plain getters and setters below.
 */
package models;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import play.core.enhancers.PropertiesEnhancer;
import play.db.ebean.Model;

@Entity
@PropertiesEnhancer.RewrittenAccessor
@PropertiesEnhancer.GeneratedAccessor
public class LdapGroupRole extends KeyedEntity {
	
	/**
	 * Shared Ebean finder keyed by Long ids; the static query below builds on it.
	 */
	public static Model.Finder<Long,LdapGroupRole> find = new Model.Finder<Long,LdapGroupRole>(
	        Long.class, LdapGroupRole.class);
	
	/**
	 * Filters on the raw column "domain_id" and eagerly fetches role, so reading getRole() on each
	 * result needs no separate load; yields an empty list when nothing matches.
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
	
	/**
	 * JsonBackReference leaves this link out of serialized JSON, so the domain is not written
	 * again inside each row.
	 */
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
		return role;
	}
	@PropertiesEnhancer.GeneratedAccessor
	public void setRole(Role role) {
		this.role = role;
	}
	@PropertiesEnhancer.GeneratedAccessor
	public LdapDomain getDomain() {
		return domain;
	}
	@PropertiesEnhancer.GeneratedAccessor
	public void setDomain(LdapDomain domain) {
		this.domain = domain;
	}
	@PropertiesEnhancer.GeneratedAccessor
	public String getGroupId() {
		return groupId;
	}
	@PropertiesEnhancer.GeneratedAccessor
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	@PropertiesEnhancer.GeneratedAccessor
	public String getGroupName() {
		return groupName;
	}
	@PropertiesEnhancer.GeneratedAccessor
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
