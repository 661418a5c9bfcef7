/*
 * Stores a user record keyed by email, with an active flag, a deletion time and an optional rename
 * target, and provides static lookups plus block and unblock transitions. Every lookup goes
 * through one shared Ebean finder, and get falls back to the newest row when an id matches more
 * than one. Blocking changes the entity in memory and saves it. Unblocking first checks each
 * active seat reservation's token against license and token seat capacity, then clears the blocked
 * state with a direct SQL update and reloads the row.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.annotation.Transactional;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.dto.reporting.DetectedUniquenessConstraintViolation;
import com.talnolio.ls.validation.NoFreeSeatLicenseException;
import com.talnolio.ls.validation.NoFreeSeatTokenException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.PersistenceException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.db.ebean.Model;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class RebelUser extends KeyedEntity {
	private static final Logger log = LoggerFactory.getLogger(RebelUser.class);

    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
	public String email;

    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
	public boolean isActive;

    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
	public Date createdAt;

    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
	public Date deletedAt;

    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
	public String renamedTo;

    /**
     * Left out of JSON output; the non-null rebel_user_id join column ties each client row to its
     * owning user.
     */
    @JsonIgnore
	@OneToMany
	@JoinColumn(name="rebel_user_id", nullable=false)
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
	public List<RebelClient> rebelClients;

	/**
	 * Shared by every static lookup below, with entity ids typed as Long.
	 */
	private static Model.Finder<Long, RebelUser> find = new Model.Finder<Long, RebelUser>(Long.class, RebelUser.class);

	public static List<RebelUser> findAll() {
		// Sorted by the created_at column, so the oldest users come first.
		return find.where().setOrderBy("created_at").findList();
	}

	public static RebelUser findByEmail(String email) {
		return findByEmail(email, true);
	}

	public static RebelUser findByEmail(String email, boolean onlyActiveUsers) {
		// findUnique returns null when nothing matches, and the single-row limit keeps duplicate
		// emails from making it throw.
		ExpressionList<RebelUser> el = find.setMaxRows(1).where().eq("email", email);
		// When onlyActiveUsers is false, blocked users match as well.
		if (onlyActiveUsers)
			el = el.eq("is_active", true);
		return el.findUnique();
	}

	public static RebelUser get(Long rebelUserId) {
        try {
            // findUnique throws PersistenceException when more than one row shares the id; an
            // unknown id returns null without reaching the catch.
            return find.where().idEq(rebelUserId).findUnique();
        } catch (PersistenceException e) {
            // In case there are non-unique values in database, return the newest one
            log.warn("WARNING! RebelUser#get(rebelUserId={}) did find a non-unique answer!!", rebelUserId);
            // Records which uniqueness rule was broken before recovering from it.
            DetectedUniquenessConstraintViolation.REBEL_USER.set();
            List<RebelUser> nonUniqueRebelUsers = find.where().idEq(rebelUserId).setOrderBy("created_at desc").findList();
            // The list is sorted by created_at descending, so index 0 is the most recently created
            // duplicate.
            return nonUniqueRebelUsers.get(0);
        }
	}

	/**
	 * Blocks the RebelUser with the given <code>rebeluserID</code>.
	 *
	 * @param rebeluserID ID of the RebelUser to block.
	 * @return the modified RebelUser instance.
	 */
	@Transactional
	public static RebelUser block(Long rebeluserID) {
		// The id is expected to exist, because the result is passed straight to block and
		// dereferenced there.
		RebelUser ru = get(rebeluserID);
		// Passing null for renamedTo means isRenamed reports false for a user blocked this way.
		block(ru, null);
		return ru;
	}

	/**
	 * Actual implementation of {@link RebelUser#block(Long)}, which sets the flag and saves the entity.
	 */
	public static void block(RebelUser ru, String renamedTo) {
		ru.setIsActive(false);
		ru.setDeletedAt(new Date());
		ru.setRenamedTo(renamedTo);
		// The save writes all three changes together, and any earlier rename target is
		// overwritten.
		ru.save();
	}

	/**
	 * Unblocks the <code>rebeluserID</code> if all of its active seat reservations still have free seats.
	 * @param rebeluserID ID of the blocked RebelUser to unblock.
	 * @return the modified RebelUser instance.
	 * @throws NoFreeSeatLicenseException if a reserved token's license has no free seats
	 * @throws NoFreeSeatTokenException if a reserved token has no unused seats
	 */
	@Transactional
	public static RebelUser unBlock(final Long rebeluserID) throws NoFreeSeatLicenseException, NoFreeSeatTokenException {

		// Only active reservations count, and only their token ids are read here.
		SqlQuery query = Ebean.createSqlQuery(
				"SELECT access_token_id from seat_reservation WHERE is_active = true AND rebel_user_id = :rebelUserId");
		query.setParameter("rebelUserId", rebeluserID);
		List<SqlRow> tokenIds = query.findList();
		List<AccessToken> accessTokens = new ArrayList<AccessToken>(tokenIds.size());

		for (SqlRow row : tokenIds) {
			// Ids with no matching token are skipped, so they neither block the unblock nor cause
			// an exception.
			AccessToken accessToken = AccessToken.findById(row.getLong("access_token_id")); // not using get() here
			if (accessToken != null) {
				accessTokens.add(accessToken);
			}
		}

		// Every check runs before the update, so any exception leaves the user blocked. For
		// example, with two tokens where the second has zero unused seats,
		// NoFreeSeatTokenException is thrown and nothing is written.
		for (AccessToken token : accessTokens) {
			AccessGroup group = token.getGroup();
			LicenseType licenseType = LicenseType.fromCode(group.getLicenseType());
			// The license check comes first, so when both the license and the token are exhausted,
			// NoFreeSeatLicenseException is the one thrown.
			if (License.getFreeSeatsCount(licenseType, token.getProduct()) <= 0) {
				throw new NoFreeSeatLicenseException();
			}
			if (token.countUnusedSeats() <= 0) {
				throw new NoFreeSeatTokenException();
			}
		}

		// This update skips the entity, so no in-memory RebelUser is changed; the final get
		// reloads the stored state to return.
		Ebean.createSqlUpdate(
				"UPDATE rebel_user SET is_active = true, deleted_at = null, renamed_to = null WHERE id = :rebelUserId")
		.setParameter("rebelUserId", rebeluserID).execute();

		return get(rebeluserID);
	}

	/**
	 * A user counts as renamed exactly when renamedTo is non-null, a state that unBlock clears.
	 */
	public boolean isRenamed() {
		return this.getRenamedTo() != null;
	}

	/**
	 * Shows only whether the user was renamed, not the rename target itself.
	 */
	public String toString() {
		return new ToStringBuilder(this)
			.append("id", getId())
			.append("email", getEmail())
			.append("isActive", getIsActive())
			.append("isRenamed", isRenamed())
			.append("createdAt", getCreatedAt())
			.append("deletedAt", getDeletedAt())
			.toString();
	}

    @PropertiesEnhancer.GeneratedAccessor
	public String getEmail()
	{
		return email;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setEmail(String email)
	{
		this.email = email;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public boolean getIsActive()
	{
		return isActive;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setIsActive(boolean isActive)
	{
		this.isActive = isActive;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public Date getCreatedAt()
	{
		return createdAt;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setCreatedAt(Date date)
	{
		this.createdAt = date;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public Date getDeletedAt()
	{
		return deletedAt;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setDeletedAt(Date date)
	{
		this.deletedAt = date;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public String getRenamedTo()
	{
		return renamedTo;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setRenamedTo(String renamedTo)
	{
		this.renamedTo = renamedTo;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public List<RebelClient> getRebelClients()
	{
		return rebelClients;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setRebelClients(List<RebelClient> list)
	{
		this.rebelClients = list;
	}
}
