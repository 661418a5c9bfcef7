package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.annotation.Transactional;
import com.avaje.ebean.bean.EntityBean;
import com.avaje.ebean.common.BeanList;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.dto.reporting.DetectedUniquenessConstraintViolation;
import com.talnolio.ls.validation.NoFreeSeatLicenseException;
import com.talnolio.ls.validation.NoFreeSeatTokenException;

import java.beans.PropertyChangeEvent;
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
import play.libs.F;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class RebelUser extends KeyedEntity implements EntityBean {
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

    @JsonIgnore
	@OneToMany
	@JoinColumn(name="rebel_user_id", nullable=false)
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
	public List<RebelClient> rebelClients;

	private static Model.Finder<Long, RebelUser> find = new Model.Finder<Long, RebelUser>(Long.class, RebelUser.class);

	public static List<RebelUser> findAll() {
		// Oldest users come first.
		return find.where().setOrderBy("created_at").findList();
	}

	public static RebelUser findByEmail(String email) {
		return findByEmail(email, true);
	}

	public static RebelUser findByEmail(String email, boolean onlyActiveUsers) {
		// Because rows are capped at one, findUnique cannot fail on duplicate emails. It returns
		// an arbitrary match, or null when nothing matches.
		ExpressionList<RebelUser> el = find.setMaxRows(1).where().eq("email", email);
		// With the flag off, blocked users can also be returned.
		if (onlyActiveUsers)
			el = el.eq("is_active", true);
		return el.findUnique();
	}

	public static RebelUser get(Long rebelUserId) {
        try {
            return find.where().idEq(rebelUserId).findUnique();
        } catch (PersistenceException e) {
            // In case there are non-unique values in database, return the newest one
            log.warn("WARNING! RebelUser#get(rebelUserId={}) did find a non-unique answer!!", rebelUserId);
            // Records that a duplicate id was seen before falling back, so the condition is
            // reported even though the caller still gets a result.
            DetectedUniquenessConstraintViolation.REBEL_USER.set();
            // Ordering by created_at descending makes the newest duplicate come first, and that is
            // the one returned.
            List<RebelUser> nonUniqueRebelUsers = find.where().idEq(rebelUserId).setOrderBy("created_at desc").findList();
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
		// The single-user lookup is used so that duplicate ids resolve to the newest row.
		RebelUser ru = get(rebeluserID);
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

		// Every reservation is checked before the row is updated, so one failed seat check makes
		// the whole call throw and leaves the user blocked. A user with no active reservations is
		// unblocked without any checks.
		SqlQuery query = Ebean.createSqlQuery(
				"SELECT access_token_id from seat_reservation WHERE is_active = true AND rebel_user_id = :rebelUserId");
		query.setParameter("rebelUserId", rebeluserID);
		List<SqlRow> tokenIds = query.findList();
		List<AccessToken> accessTokens = new ArrayList<AccessToken>(tokenIds.size());

		for (SqlRow row : tokenIds) {
			// Reservations whose token can no longer be loaded are dropped and do not count
			// against free seats.
			AccessToken accessToken = AccessToken.findById(row.getLong("access_token_id")); // not using get() here
			if (accessToken != null) {
				accessTokens.add(accessToken);
			}
		}

		// Both limits must have at least one seat left per token. The license-wide count is
		// checked first, so a token that fails both checks reports NoFreeSeatLicenseException.
		for (AccessToken token : accessTokens) {
			AccessGroup group = token.getGroup();
			LicenseType licenseType = LicenseType.fromCode(group.getLicenseType());
			if (License.getFreeSeatsCount(licenseType, token.getProduct()) <= 0) {
				throw new NoFreeSeatLicenseException();
			}
			if (token.countUnusedSeats() <= 0) {
				throw new NoFreeSeatTokenException();
			}
		}

		// This updates the table directly rather than saving a bean. It clears renamed_to along
		// with the block fields, so isRenamed() is false afterwards.
		Ebean.createSqlUpdate(
				"UPDATE rebel_user SET is_active = true, deleted_at = null, renamed_to = null WHERE id = :rebelUserId")
		.setParameter("rebelUserId", rebeluserID).execute();

		// The update above leaves no bean with the new values, so the user is read again to return
		// the current row.
		return get(rebeluserID);
	}

	/**
	 * A user counts as renamed only while renamedTo holds a value.
	 */
	public boolean isRenamed() {
		return this.getRenamedTo() != null;
	}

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

    // Auto-generated boilerplate follows

    private static String _EBEAN_MARKER = "models.RebelUser";
	public String _ebean_getMarker()
	{
		return _EBEAN_MARKER;
    }

	protected String _ebean_get_email()
	{
		_ebean_intercept.preGetter("email");
		return email;
    }

	protected void _ebean_set_email(String newValue)
	{
		// The old value is read through the intercepting getter so that the change event carries
		// the previous value.
		PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "email", _ebean_get_email(), newValue);
		email = newValue;
		_ebean_intercept.postSetter(evt);
    }

	/**
	 * The "ni" accessors skip interception, so reads do not trigger loading and writes are not
	 * tracked as changes.
	 */
	protected String _ebean_getni_email()
	{
		return email;
    }

	protected void _ebean_setni_email(String _newValue)
	{
		email = _newValue;
    }

	protected boolean _ebean_get_isActive()
	{
		_ebean_intercept.preGetter("isActive");
		return isActive;
    }

	protected void _ebean_set_isActive(boolean newValue)
	{
		PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "isActive", _ebean_get_isActive(), newValue);
		isActive = newValue;
		_ebean_intercept.postSetter(evt);
    }

	protected boolean _ebean_getni_isActive()
	{
		return isActive;
    }

	protected void _ebean_setni_isActive(boolean _newValue)
	{
		isActive = _newValue;
    }

	protected Date _ebean_get_createdAt()
	{
		_ebean_intercept.preGetter("createdAt");
		return createdAt;
    }

	protected void _ebean_set_createdAt(Date newValue)
	{
		PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "createdAt", _ebean_get_createdAt(), newValue);
		createdAt = newValue;
		_ebean_intercept.postSetter(evt);
    }

	protected Date _ebean_getni_createdAt()
	{
		return createdAt;
    }

	protected void _ebean_setni_createdAt(Date _newValue)
	{
		createdAt = _newValue;
    }

	protected Date _ebean_get_deletedAt()
	{
		_ebean_intercept.preGetter("deletedAt");
		return deletedAt;
    }

	protected void _ebean_set_deletedAt(Date newValue)
	{
		PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "deletedAt", _ebean_get_deletedAt(), newValue);
		deletedAt = newValue;
		_ebean_intercept.postSetter(evt);
    }

	protected Date _ebean_getni_deletedAt()
	{
		return deletedAt;
    }

	protected void _ebean_setni_deletedAt(Date _newValue)
	{
		deletedAt = _newValue;
    }

	protected String _ebean_get_renamedTo()
	{
		_ebean_intercept.preGetter("renamedTo");
		return renamedTo;
    }

	protected void _ebean_set_renamedTo(String newValue)
	{
		PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "renamedTo", _ebean_get_renamedTo(), newValue);
		renamedTo = newValue;
		_ebean_intercept.postSetter(evt);
    }

	protected String _ebean_getni_renamedTo()
	{
		return renamedTo;
    }

	protected void _ebean_setni_renamedTo(String _newValue)
	{
		renamedTo = _newValue;
    }

	protected List _ebean_get_rebelClients()
	{
		_ebean_intercept.preGetter("rebelClients");
		// The collection is created empty on first access, so this getter never returns null.
		if (rebelClients == null) {
            rebelClients = new BeanList<RebelClient>();
		}
		return rebelClients;
    }

	protected void _ebean_set_rebelClients(List newValue)
	{
		// This uses the many-valued variant, passing the current list (created if missing) as the
		// old value.
		PropertyChangeEvent evt = _ebean_intercept.preSetterMany(false, "rebelClients", _ebean_get_rebelClients(), newValue);
		rebelClients = newValue;
		_ebean_intercept.postSetter(evt);
    }

	protected List _ebean_getni_rebelClients()
	{
		return rebelClients;
    }

	protected void _ebean_setni_rebelClients(List _newValue)
	{
		rebelClients = _newValue;
    }

    @PropertiesEnhancer.GeneratedAccessor
	public String getEmail()
	{
		return _ebean_get_email();
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setEmail(String email)
	{
		_ebean_set_email(email);
    }

    @PropertiesEnhancer.GeneratedAccessor
	public boolean getIsActive()
	{
		return _ebean_get_isActive();
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setIsActive(boolean isActive)
	{
		_ebean_set_isActive(isActive);
    }

    @PropertiesEnhancer.GeneratedAccessor
	public Date getCreatedAt()
	{
		return _ebean_get_createdAt();
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setCreatedAt(Date date)
	{
		_ebean_set_createdAt(date);
    }

    @PropertiesEnhancer.GeneratedAccessor
	public Date getDeletedAt()
	{
		return _ebean_get_deletedAt();
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setDeletedAt(Date date)
	{
		_ebean_set_deletedAt(date);
    }

    @PropertiesEnhancer.GeneratedAccessor
	public String getRenamedTo()
	{
		return _ebean_get_renamedTo();
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setRenamedTo(String renamedTo)
	{
		_ebean_set_renamedTo(renamedTo);
    }

    @PropertiesEnhancer.GeneratedAccessor
	public List<RebelClient> getRebelClients()
	{
		return _ebean_get_rebelClients();
    }

    @PropertiesEnhancer.GeneratedAccessor
	public void setRebelClients(List<RebelClient> list)
	{
		_ebean_set_rebelClients(list);
	}

	public Object _ebean_createCopy()
	{
		RebelUser copy = new RebelUser();
		copy._ebean_setni_id(_ebean_getni_id());
		copy.email = email;
		copy.isActive = isActive;
		copy.createdAt = createdAt;
		copy.deletedAt = deletedAt;
		copy.renamedTo = renamedTo;
		// The copy shares the same list object, so changes to the clients list show in both beans.
		copy.rebelClients = rebelClients;
		return copy;
	}

   public  Object _ebean_getField(int index, Object bean) {
        RebelUser b = (RebelUser)bean;
		// The index order must match _ebean_getFieldNames; indexes 0 and 1 are the key fields.
		switch(index) {
        case 0:
            return b._ebean_getni__idGetSet();
        case 1:
            return b._ebean_getni_id();
        case 2:
            return b.email;
        case 3:
            return b.isActive;
        case 4:
            return b.createdAt;
        case 5:
            return b.deletedAt;
        case 6:
            return b.renamedTo;
        case 7:
            return b.rebelClients;
		default:
			throw new RuntimeException("Invalid index "+index);
		}
    }

    public  Object _ebean_getFieldIntercept(int index, Object bean) {
        RebelUser b = (RebelUser)bean;
		switch(index) {
        case 0:
            return b._ebean_get__idGetSet();
        case 1:
            return b._ebean_get_id();
        case 2:
            return b._ebean_get_email();
        case 3:
            return b._ebean_get_isActive();
        case 4:
            return b._ebean_get_createdAt();
        case 5:
            return b._ebean_get_deletedAt();
        case 6:
            return b._ebean_get_renamedTo();
        case 7:
            return b._ebean_get_rebelClients();
		default:
			throw new RuntimeException("Invalid index "+index);
		}
    }

    public  void _ebean_setField(int index, Object bean, Object arg) {
        RebelUser b = (RebelUser)bean;
		switch(index) {
        case 0:
            b._ebean_setni__idGetSet((F.Tuple)arg);
            return;
        case 1:
            b._ebean_setni_id((Long)arg);
            return;
        case 2:
            b.email = (String)arg;
            return;
        case 3:
            // Unboxing the value means a null arg throws NullPointerException for this primitive
            // field.
            b.isActive = (Boolean)arg;
            return;
        case 4:
            b.createdAt = (Date)arg;
            return;
        case 5:
            b.deletedAt = (Date)arg;
            return;
        case 6:
            b.renamedTo = (String)arg;
            return;
        case 7:
            b.rebelClients = (List)arg;
            return;
		default:
			throw new RuntimeException("Invalid index "+index);
		}
    }

    public  void _ebean_setFieldIntercept(int index, Object bean, Object arg) {
        RebelUser b = (RebelUser)bean;
		switch(index) {
        case 0:
            b._ebean_set__idGetSet((F.Tuple)arg);
            return;
        case 1:
            b._ebean_set_id((Long)arg);
            return;
        case 2:
            b._ebean_set_email((String)arg);
            return;
        case 3:
            b._ebean_set_isActive((Boolean)arg);
            return;
        case 4:
            b._ebean_set_createdAt((Date)arg);
            return;
        case 5:
            b._ebean_set_deletedAt((Date)arg);
            return;
        case 6:
            b._ebean_set_renamedTo((String)arg);
            return;
        case 7:
            b._ebean_set_rebelClients((List)arg);
            return;
		default:
			throw new RuntimeException("Invalid index "+index);
		}
    }

    public  String[] _ebean_getFieldNames() {
        // The array position of each name is the index used by the get and set switches above.
        return new String[] { "_idGetSet","id","email","isActive","createdAt","deletedAt","renamedTo","rebelClients" };
    }

	public  void _ebean_setEmbeddedLoaded() {

    }

	public  boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
    }

	public Object _ebean_newInstance() {
		return new RebelUser();
    }
}
