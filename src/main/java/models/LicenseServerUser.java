/*
 * Stores a license-server user account with a bcrypt-hashed password, an optional role and LDAP
 * domain, a unique random token and expiry-notification settings, and presents it to Deadbolt as a
 * Subject. The static queries share one Ebean finder to authenticate domain-less users, look users
 * up by email, and count or list a domain's users. Both non-empty constructors default the
 * notification lead time to 30 days and draw a token, which queries the user table, so they need a
 * working database. Deadbolt roles and permissions come only from the single role reference.
 */
package models;

import be.objectify.deadbolt.core.models.Subject;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.mindrot.jbcrypt.BCrypt;

import play.data.validation.Constraints;
import play.db.ebean.Model;

@Entity
public class LicenseServerUser extends KeyedEntity implements Subject {

    @Constraints.Required
    @Constraints.Email
    public String email;
    /**
     * Holds only a bcrypt hash when set through setPassword, and JsonIgnore keeps it out of
     * serialized output.
     */
    @JsonIgnore
    @Constraints.Required
    private String password;
    @ManyToOne
    public Role role;
    @ManyToOne
    public LdapDomain domain;
    /**
     * With insertable set to false, Ebean omits this column from INSERT statements, so a value
     * assigned before the first save is not written by it.
     */
    @Column(insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date createdAt;
    public String token;
    @OneToOne(fetch = FetchType.LAZY)
    public RoiCalculator roiCalculator;
    /**
     * A null value turns notifications off (see needsNotifications).
     */
    public Integer daysBeforeExpirForNotif;
    @Column(insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date lastNotifiedAt;

    public static Model.Finder<Long, LicenseServerUser> find = new Model.Finder<Long, LicenseServerUser>(Long.class, LicenseServerUser.class);

    public LicenseServerUser() {
    }

    public LicenseServerUser(String email) {
        this.email = email;
        this.daysBeforeExpirForNotif = 30;
        generateToken();
    }

    public LicenseServerUser(String email, String password, Role role) {
        this.email = email;
        this.role = role;
        this.daysBeforeExpirForNotif = 30;
        this.setPassword(password);
        generateToken();
    }

    /**
     * Each call draws a fresh random salt, so hashing the same password twice gives different
     * strings; compare passwords with checkpw, not equals.
     */
    public void setPassword(String password) {
        this.password = BCrypt.hashpw(password, BCrypt.gensalt());
    }

    public String getPassword() {
        return password;
    }

    public static LicenseServerUser authenticate(String email, String password) {
        if (email == null) {
            return null;
        }

        // Only users with no domain match, so domain-bound accounts are never returned here;
        // findUnique expects at most one matching row.
        LicenseServerUser u = find.where().ieq("email", email.toLowerCase()).isNull("domain").findUnique();
        if (u == null) {
            return null;
        }

        // checkpw re-hashes the given password with the salt stored inside the hash and compares
        // the results.
        if (BCrypt.checkpw(password, u.getPassword())) {
            return u;
        }

        return null;
    }

    /**
     * Draws UUIDs until one is absent from the token column, running one count query per attempt.
     */
    public void generateToken() {
        do {
            this.token = UUID.randomUUID().toString();
        } while (LicenseServerUser.find.where().eq("token", this.getToken()).findRowCount() > 0);
    }

    public static Integer getTotalCount() {
        return find.findRowCount();
    }

    public static Integer countWithDomain(LdapDomain domain) {
        // Filters on the raw foreign-key column, using the id of the given domain.
        return find.where().eq("domain_id", domain.getId()).findRowCount();
    }

    public static List<LicenseServerUser> withDomain(LdapDomain domain) {
        return find.where().eq("domain_id", domain.getId()).findList();
    }

    public static LicenseServerUser findByEmail(String email) {
        if (email == null) {
            return null;
        }

        // Unlike authenticate, this matches users whether or not they have a domain, and fetching
        // role loads it together with the user.
        return find.fetch("role").where().ieq("email", email.toLowerCase()).findUnique();
    }

    @Override
    @JsonIgnore
    public List<? extends be.objectify.deadbolt.core.models.Role> getRoles() {
        // Deadbolt sees a one-element list holding this user's role.
        return Lists.newArrayList(getRole());
    }

    @Override
    @JsonIgnore
    public List<? extends Permission> getPermissions() {
        return getRole().getPermissions();
    }

    @Override
    @JsonIgnore
    public String getIdentifier() {
        // The email acts as the Deadbolt identifier.
        return getEmail();
    }

    @Override
    public String toString() {
        return "User{" +
                "email='" + email + '\'' +
                ", role=" + getRole().name +
                '}';
    }

    public boolean needsNotifications() {
        return getDaysBeforeExpirForNotif() != null;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public LdapDomain getDomain() {
        return domain;
    }

    public void setDomain(LdapDomain domain) {
        this.domain = domain;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public RoiCalculator getRoiCalculator() {
        return roiCalculator;
    }

    public void setRoiCalculator(RoiCalculator roiCalculator) {
        this.roiCalculator = roiCalculator;
    }

    public Integer getDaysBeforeExpirForNotif() {
        return daysBeforeExpirForNotif;
    }

    public void setDaysBeforeExpirForNotif(Integer daysBeforeExpirForNotif) {
        this.daysBeforeExpirForNotif = daysBeforeExpirForNotif;
    }

    public Date getLastNotifiedAt() {
        return lastNotifiedAt;
    }

    public void setLastNotifiedAt(Date lastNotifiedAt) {
        this.lastNotifiedAt = lastNotifiedAt;
    }
}
