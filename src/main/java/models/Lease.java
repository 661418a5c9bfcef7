package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.bean.EntityBean;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.talnolio.licensing.LicenseServer2ToJRebelPrivateKey;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.dto.json.LeaseCreateDto;
import com.talnolio.ls.dto.json.LeaseUpdateDto;
import com.talnolio.ls.dto.reporting.DetectedUniquenessConstraintViolation;
import com.talnolio.ls.util.ByteUtil;
import com.talnolio.ls.util.CalendarUtil;

import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.PersistenceException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.db.ebean.Model;
import play.libs.F;
import play.libs.Json;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Lease extends KeyedEntity implements EntityBean {
	private static final Logger log = LoggerFactory.getLogger(Lease.class);
	private static final String SEPARATOR = ";";
	
	@ManyToOne
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public RebelClient rebel;
	@ManyToOne
	@JsonManagedReference
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public AccessToken token;
	@Column
	@PropertiesEnhancer.GeneratedSetAccessor
	public Integer licenseType;
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public Calendar createdAt;
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public Calendar updatedAt;
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public Calendar redeployedAt;
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public long timeDifference;
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public Calendar validFrom;
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public Calendar validUntil;
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public boolean offline;
	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public boolean expired;

	
	public static Model.Finder<Long, Lease> find = new Model.Finder<Long, Lease>(Long.class, Lease.class);

	public Lease() {
		// Each timestamp gets its own Calendar instance of the same instant, so changing one never
		// moves the others. A new lease starts online and active.
		setCreatedAt(Calendar.getInstance());
		setUpdatedAt((Calendar) getCreatedAt().clone());
		setRedeployedAt((Calendar) getCreatedAt().clone());
		setOffline(false);
		setExpired(false);
	}

	public JsonNode toLeaseCreateJson(String clientRandomness) {
		// Each call draws 8 fresh random bytes, so two responses for the same lease never sign the
		// same string. Base64 turns 8 bytes into 12 characters.
		byte[] serverRandomness = ByteUtil.getRandomByteArray(8);
		String serverRandomnessBase64 = ByteUtil.bytesToBase64(serverRandomness);
		String installationGuid = getInstallationGuidString();
		
		String validFromString = CalendarUtil.toTimestampString(getValidFrom());
		String validUntilString = CalendarUtil.toTimestampString(getValidUntil());
		String offlineString = String.valueOf(getOffline());
		String company = ActivationStore.loadAndValidate().getCompany();
		// The reported order id comes from the first license that has one. It stays null when no
		// license carries an order id.
		List<License> licenses = License.find.where().isNotNull("order_id").findList();
		
		String orderId;
		if (licenses.size() < 1) {
			orderId = null;
		} else {
			orderId = licenses.get(0).getOrderId();
		}
		log.debug("found {} licenses with OrderId", licenses.size());
		log.debug("reported OrderId is " + orderId);
		
		String signedByServer;
		if (getOffline()) {
			// The field order and the ";" separator are part of what the signature covers, so the
			// receiving side must rebuild exactly this string. Offline leases add the validity
			// window. The result looks like "clientRand;serverRand;guid;true;from;until". Online
			// leases stop after the offline flag, for example "clientRand;serverRand;guid;false".
			signedByServer = clientRandomness + SEPARATOR + serverRandomnessBase64 + SEPARATOR + installationGuid + SEPARATOR + offlineString
					+ SEPARATOR + validFromString + SEPARATOR + validUntilString;
		} else {
			signedByServer = clientRandomness + SEPARATOR + serverRandomnessBase64 + SEPARATOR + installationGuid + SEPARATOR + offlineString;
		}
		
		log.debug("String signed by server: " + signedByServer);
		byte[] signature = LicenseServer2ToJRebelPrivateKey.generateSignature(signedByServer.getBytes());
		// The raw Integer code is read through the intercepting getter because the public
		// getLicenseType returns the enum instead.
		LeaseCreateDto leaseDto = new LeaseCreateDto(getId(), serverRandomnessBase64, signature, getOffline(), getValidFrom(), getValidUntil(), company, _ebean_get_licenseType(), orderId);
		return Json.toJson(leaseDto);
	}

	private String getInstallationGuidString() {
		String installationGuid = getRebel().getInstallationGuid();
		// A missing or empty GUID is replaced by the literal text "null". This keeps the signed
		// string at a fixed field count instead of leaving an empty segment between separators.
		if (installationGuid == null || "".equals(installationGuid)) {
			installationGuid = "null";
		}
		return installationGuid;
	}


	public JsonNode toLeaseUpdateJson() {
		byte[] serverRandomness = ByteUtil.getRandomByteArray(8);
		String serverRandomnessBase64 = ByteUtil.bytesToBase64(serverRandomness);

		// The update signature covers only the installation GUID and the new server randomness, in
		// that order: "guid;serverRand".
		String signedByServer = getInstallationGuidString() + SEPARATOR + serverRandomnessBase64;
		log.debug("String signed by server : " + signedByServer);
		byte[] signature = LicenseServer2ToJRebelPrivateKey.generateSignature(signedByServer.getBytes());
		
		LeaseUpdateDto leaseUpdateDto = new LeaseUpdateDto(getId(), serverRandomnessBase64, signature, _ebean_get_licenseType());
		return Json.toJson(leaseUpdateDto);
	}	
	
	public void prepareOnlineLease() {
		// Online leases carry no validity window, so both bounds are cleared. toLeaseCreateJson
		// then signs only the four online fields.
		setOffline(false);
		setValidFrom(null);
		setValidUntil(null);
	}
	
	public void prepareOfflineLease(Integer offlineDays) {
		 Calendar validFrom = Calendar.getInstance();
		 // timeDifference is added in milliseconds to the server's current time. A value of 60000
		 // therefore starts the window one minute later.
		 validFrom.setTimeInMillis(validFrom.getTimeInMillis() + getTimeDifference());
		  
		 setOffline(true);
		 setValidFrom(validFrom);
		 setValidUntil((Calendar) validFrom.clone()); // validFrom is mutable, so we must copy it
		 // The window is counted in calendar days from validFrom. With offlineDays = 7, a lease
		 // valid from the 3rd at 10:00 ends on the 10th at 10:00. A null offlineDays fails on
		 // unboxing.
		 getValidUntil().add(Calendar.DAY_OF_MONTH, offlineDays);
	}

	/**
	 * The stored code is mapped to the enum on each call.
	 */
	public LicenseType getLicenseType() {
		return LicenseType.fromCode(_ebean_get_licenseType());
	}

	@Override
	public String toString() {
		return (new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE))
				.append("rebel", getRebel())
				.append("token", getToken())
				.append("createdAt", CalendarUtil.toStringWithTime(getCreatedAt()))
				.append("updatedAt", CalendarUtil.toStringWithTime(getUpdatedAt()))
				.append("redeployedAt", CalendarUtil.toStringWithTime(getRedeployedAt()))
				.append("timeDifference", getTimeDifference())
				.append("validFrom", CalendarUtil.toStringWithTime(getValidFrom()))
				.append("validUntil", CalendarUtil.toStringWithTime(getValidUntil()))
				.append("offline", getOffline())
				.append("expired", getExpired())
				.toString();
	}

	/**
	 * Returns all active leases for all tokens
	 * 
	 * @return
	 */
	public static List<Lease> findAllActive() {
		return find.where()
				.eq("expired", false)
				.findList();
	}

	/**
	 * Returns active lease (if exists) for right Id and right client
	 *
	 * @param leaseId
	 * @param rebelClientId
	 *
	 * @return
	 */
	public static Lease findActiveByIdAndRebel(Long leaseId, Long rebelClientId) {
		// findUnique throws when more than one row matches. The catch turns that into "newest
		// wins" instead of failing the request.
		try {
			return find.where()
					.eq("id", leaseId)
					.eq("rebel.id", rebelClientId)
					.eq("expired", false)
					.findUnique();
		} catch (PersistenceException e) {
			log.warn("WARNING! Lease#findActiveByIdAndRebel(id={}, rebelId={}) did find a non-unique answer!!", leaseId, rebelClientId);
			// This raises a process-wide marker so the duplicate can be reported elsewhere. The
			// lookup itself still succeeds.
			DetectedUniquenessConstraintViolation.LEASE.set();
			// The query is repeated with created_at descending, so index 0 is the most recently
			// created matching lease.
			List<Lease> result = find.where()
					.eq("id", leaseId)
					.eq("rebel.id", rebelClientId)
					.eq("expired", false)
					.setOrderBy("created_at desc")
					.findList();
			return result.get(0);
		}
	}

	/**
	 * Returns all active leases for rebelClientId
	 * 
	 * @param rebelClientId
	 * @return
	 */
	public static List<Lease> findAllActiveByRebel(Long rebelClientId) {
		return find.where()
				.eq("rebel.id", rebelClientId)
				.eq("expired", false)
				.findList();
	}

	/**
	 * Should return 0 or 1 lease. If returning >1, get the newest lease instead.
	 * 
	 * @param rebelClientId
	 * @return
	 */
	public static Lease findUniqueActiveByRebel(Long rebelClientId) {
		try {
			return find.where()
					.eq("rebel.id", rebelClientId)
					.eq("expired", false)
					.findUnique();
		} catch (PersistenceException e) {
			log.warn("WARNING! Lease#findUniqueActiveByRebel(rebelId={}) did find a non-unique answer!!", rebelClientId);
			// This records the duplicate for reporting before falling back to the newest lease.
			DetectedUniquenessConstraintViolation.LEASE.set();
			log.debug(e.getMessage());
			List<Lease> result = find.where()
					.eq("rebel.id", rebelClientId)
					.eq("expired", false)
					.setOrderBy("created_at desc").findList();
			return result.get(0);
		}
	}

	/**
	 * Should return 0 or 1 lease. If returning >1, get the newest lease instead.
	 *
	 * @param rebelClientId
	 * @param tokenId
	 * @return
	 */
	public static Lease findUniqueActiveByRebelClientAndAccessToken(Long rebelClientId, Long tokenId) {
		try {
			return find.where()
					.eq("rebel.id", rebelClientId)
					.eq("token.id", tokenId)
					.eq("expired", false)
					.findUnique();
		} catch (PersistenceException e) {
			log.warn("WARNING! Lease#findUniqueActiveByRebelClientAndAccessToken(rebelId={}) did find a non-unique answer!!", rebelClientId);
			DetectedUniquenessConstraintViolation.LEASE.set();
			// The same fallback rule applies here: among duplicate active leases for this client
			// and token, the newest one is returned.
			List<Lease> result = find.where()
					.eq("rebel.id", rebelClientId)
					.eq("token.id", tokenId)
					.eq("expired", false)
					.setOrderBy("created_at desc")
					.findList();
			return result.get(0);
		}
	}

	/**
	 * Counts up active leases for the specified access token.
	 * 
	 * @param dbToken
	 * @return
	 */
	public static int countActiveByToken(AccessToken dbToken) {
		// This filters on the raw column name token_id instead of the token relation path. It
		// reads dbToken.getId(), so a null dbToken throws before any query runs.
		return find.where()
				.eq("token_id", dbToken.getId())
				.eq("expired", false)
				.findRowCount();
	}
	
	/**
	 * Returns all leases for all tokens that were
	 * active at some point in the given timeframe.
	 * 
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static List<Lease> findAllBetween(Date startDate, Date endDate) {
		return findAllBetween(null, startDate, endDate);
	}

	/**
	 * Returns all leases for given token that were
	 * active at some point in the given timeframe.
	 * 
	 * @param tokenId
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static List<Lease> findAllBetween(Long tokenId, Date startDate, Date endDate) {
		// A lease counts if its lifetime overlaps the range: it was created no later than endDate
		// and updated after startDate. For a range of 1st to 5th, a lease created on the 3rd and
		// last updated on the 10th is included. A lease last updated exactly at startDate is not.
		ExpressionList<Lease> exp = find.where()
				.gt("updated_at", startDate)
				.le("created_at", endDate);
		// A null tokenId leaves the token filter off and covers all tokens.
		if (tokenId != null) {
			exp = exp.eq("token_id", tokenId);
		}
		// Results come oldest first.
		return exp.orderBy("created_at asc")
				.findList();
	}	

	/**
	 * Returns the oldest lease.
	 * @return
	 */
	public static Lease first() {
		return ModelHelper.firstRecord(find.orderBy("created_at asc"));
	}
	
	/**
	 * Returns the newest lease.
	 * @return
	 */
	public static Lease last() {
		return ModelHelper.firstRecord(find.orderBy("created_at desc"));
	}
	
	/**
	 * Returns the number of active leases, restricted to the given
	 * token if one is given.
	 * 
	 * @return
	 */
	public static Integer getActiveLeasesCountForToken(Long tokenId) {
		// A null tokenId counts active leases across all tokens.
		ExpressionList<Lease> expressionList = find.where()
				.eq("expired", false); 
		
		if (tokenId != null) {
			expressionList = expressionList.eq("token_id", tokenId);
		}
		return expressionList.findRowCount();
	}

	/**
	 * Returns the number of (active) floating JRebel leases currently in the system.
	 * Leases with offline=true and expired=false are counted.
	 *
	 * @return
	 */
	public static Integer getActiveFloatingLeasesCount() {
		return getActiveLeasesCount(LicenseType.LS_FLOATING, Product.JRebel);
	}

	/**
	 * Returns the number of (active) managed leases of the given product currently in the system.
	 * Leases with offline=true and expired=false are counted.
	 *
	 * @return
	 */
	public static Integer getActiveManagedLeasesCount(Product product) {
		return getActiveLeasesCount(LicenseType.LS_MANAGED, product);
	}


	/**
	 * Returns the number of active leases of a given license type and product.
	 *
	 * @param licenseType
	 * @return
	 */
	public static Integer getActiveLeasesCount(LicenseType licenseType, Product product) {
		// Only leases not marked expired are counted, whether or not they are offline.
		return find.where()
				.eq("expired", false)
				.eq("t0.license_type", licenseType.getCode())
				.eq("token.product", product)
				.findRowCount();
	}

	/**
	 * Returns the number of active offline leases of a given product
	 *
	 * @return
	 */
	public static Integer getActiveOfflineLeasesCount(Product product) {
		return find.where()
				.eq("expired", false)
				.eq("offline", true)
				.eq("token.product", product)
				.findRowCount();
	}


	/**
	 * Returns total number of leases in database. Does not filter for product.
	 * Does not filter for active or inactive leases either, this
	 * is the count of *all* leases ever issued by this service.
	 * 
	 * @return
	 */
	public static Integer getTotalCount() {
		return find.findRowCount();
	}
	
	/**
	 * Returns the number of unique users of the given product with leases
	 * updated in the last 7 days
	 * 
	 * @return
	 */
	public static Integer getUniqueActiveUsersLastWeek(Product product) {
		// Truncating to midnight makes the window start at the beginning of the day seven days
		// ago. It therefore covers the seven previous full days plus today so far.
		Date now = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);

		SqlQuery query = Ebean.createSqlQuery("SELECT COUNT(DISTINCT(rc.rebel_user_id)) AS result " +
				"FROM lease l " +
				"JOIN rebel_client rc ON l.rebel_id = rc.id " +
				"WHERE updated_at >= :startDate " +
				"AND rc.product = :product");
		query.setParameter("startDate", DateUtils.addDays(now, -7));
		query.setParameter("product", product);

		SqlRow result = query.findUnique();
		// COUNT normally yields a row, but the value is checked for null so callers always receive
		// a number.
		if (result.get("result") == null){
			return 0; // never return null to the caller
		} else {
			return result.getInteger("result");
		}
	}
	
	/**
	 * Returns the number of unique users of the given product with leases
	 * updated in the last 365 days
	 * 
	 * @return
	 */
	@Deprecated
	public static Integer getUniqueActiveUsersLastYear(Product product) {
		// This uses the same day-aligned start as the weekly count, going 365 days back.
		Date now = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
		
		SqlQuery query = Ebean.createSqlQuery("SELECT COUNT(DISTINCT(rc.rebel_user_id)) AS result " +
				"FROM lease l " +
				"JOIN rebel_client rc ON l.rebel_id = rc.id " +
				"WHERE updated_at >= :startDate " +
				"AND rc.product = :product");
		query.setParameter("startDate", DateUtils.addDays(now, -365));
		query.setParameter("product", product);
		
		SqlRow result = query.findUnique();
		if (result.get("result") == null) {
			return 0; // never return null to the caller
		} else {
			return result.getInteger("result");
		}
	}

	public static void deleteLease(Lease lease) {
		// A lease is never removed from the table. It is only flagged expired, and every "active"
		// query filters on expired = false. Totals and range queries still see it.
		lease.setExpired(true);
		// Setting updatedAt here marks when the lease ended. findAllBetween and releasedAt rely on
		// that value.
		lease.setUpdatedAt(Calendar.getInstance());
		lease.save();
		log.info("Expired a lease (id = {})", lease.getId());
	}
	
	/**
	 * Returns the Date a Lease was released at. A Lease whose update time
	 * equals its creation time is treated as released one minute later.
	 * 
	 * @return
	 */
	public Date releasedAt() {
		Date releasedAt = getUpdatedAt().getTime();
		// Calendar.equals compares the instant and also the calendar settings, such as the time
		// zone. An untouched lease keeps the two equal values created in the constructor.
		if (getUpdatedAt().equals(getCreatedAt())) {
			// Adding one minute gives a lease that was never updated a nonzero span. For example,
			// created and updated at 10:00 gives a release time of 10:01.
			releasedAt = DateUtils.addMinutes(releasedAt, 1);
		}
		return releasedAt;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public RebelClient getRebel() {
		return _ebean_get_rebel();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setRebel(RebelClient rebel) {
		_ebean_set_rebel(rebel);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public AccessToken getToken() {
		return _ebean_get_token();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setToken(AccessToken token) {
		_ebean_set_token(token);
	}


	@PropertiesEnhancer.GeneratedAccessor
	public void setLicenseType(Integer licenseType) {
		_ebean_set_licenseType(licenseType);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getCreatedAt() {
		return _ebean_get_createdAt();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setCreatedAt(Calendar createdAt) {
		_ebean_set_createdAt(createdAt);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getUpdatedAt() {
		return _ebean_get_updatedAt();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setUpdatedAt(Calendar updatedAt) {
		_ebean_set_updatedAt(updatedAt);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getRedeployedAt() {
		return _ebean_get_redeployedAt();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setRedeployedAt(Calendar redeployedAt) {
		_ebean_set_redeployedAt(redeployedAt);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public long getTimeDifference() {
		return _ebean_get_timeDifference();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setTimeDifference(long timeDifference) {
		_ebean_set_timeDifference(timeDifference);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getValidFrom() {
		return _ebean_get_validFrom();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setValidFrom(Calendar validFrom) {
		_ebean_set_validFrom(validFrom);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getValidUntil() {
		return _ebean_get_validUntil();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setValidUntil(Calendar validUntil) {
		_ebean_set_validUntil(validUntil);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public boolean getOffline() {
		return _ebean_get_offline();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setOffline(boolean offline) {
		_ebean_set_offline(offline);
	}

	@PropertiesEnhancer.GeneratedAccessor
	public boolean getExpired() {
		return _ebean_get_expired();
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setExpired(boolean expired) {
		_ebean_set_expired(expired);
	}

	private static String _EBEAN_MARKER = "models.Lease";

	public String _ebean_getMarker() {
		return "models.Lease";
	}

	protected RebelClient _ebean_get_rebel() {
		// preGetter lets Ebean load an unloaded property before the field is read. Reading the
		// field directly can return a stale or unloaded value.
		_ebean_intercept.preGetter("rebel");
		return rebel;
	}

	protected void _ebean_set_rebel(RebelClient rebel) {
		PropertyChangeEvent _ebean_pce;
		// The old value is read through the intercepting getter so the change event carries a
		// loaded previous value. That value is used for dirty tracking before the field is
		// replaced.
		_ebean_pce = _ebean_intercept.preSetter(true, "rebel", _ebean_get_rebel(), rebel);
		this.rebel = rebel;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	/**
	 * The "ni" accessors bypass interception. They neither trigger loading nor mark the property
	 * dirty.
	 */
	protected RebelClient _ebean_getni_rebel() {
		return rebel;
	}

	protected void _ebean_setni_rebel(RebelClient rebel) {
		this.rebel = rebel;
	}

	protected AccessToken _ebean_get_token() {
		_ebean_intercept.preGetter("token");
		return token;
	}

	protected void _ebean_set_token(AccessToken token) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "token", _ebean_get_token(), token);
		this.token = token;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected AccessToken _ebean_getni_token() {
		return token;
	}

	protected void _ebean_setni_token(AccessToken token) {
		this.token = token;
	}

	protected Integer _ebean_get_licenseType() {
		_ebean_intercept.preGetter("licenseType");
		return licenseType;
	}

	protected void _ebean_set_licenseType(Integer licenseType) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "licenseType", _ebean_get_licenseType(), licenseType);
		this.licenseType = licenseType;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected Integer _ebean_getni_licenseType() {
		return licenseType;
	}

	protected void _ebean_setni_licenseType(Integer licenseType) {
		this.licenseType = licenseType;
	}

	protected Calendar _ebean_get_createdAt() {
		_ebean_intercept.preGetter("createdAt");
		return createdAt;
	}

	protected void _ebean_set_createdAt(Calendar createdAt) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "createdAt", _ebean_get_createdAt(), createdAt);
		this.createdAt = createdAt;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected Calendar _ebean_getni_createdAt() {
		return createdAt;
	}

	protected void _ebean_setni_createdAt(Calendar createdAt) {
		this.createdAt = createdAt;
	}

	protected Calendar _ebean_get_updatedAt() {
		_ebean_intercept.preGetter("updatedAt");
		return updatedAt;
	}

	protected void _ebean_set_updatedAt(Calendar updatedAt) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "updatedAt", _ebean_get_updatedAt(), updatedAt);
		this.updatedAt = updatedAt;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected Calendar _ebean_getni_updatedAt() {
		return updatedAt;
	}

	protected void _ebean_setni_updatedAt(Calendar updatedAt) {
		this.updatedAt = updatedAt;
	}

	protected Calendar _ebean_get_redeployedAt() {
		_ebean_intercept.preGetter("redeployedAt");
		return redeployedAt;
	}

	protected void _ebean_set_redeployedAt(Calendar redeployedAt) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "redeployedAt", _ebean_get_redeployedAt(), redeployedAt);
		this.redeployedAt = redeployedAt;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected Calendar _ebean_getni_redeployedAt() {
		return redeployedAt;
	}

	protected void _ebean_setni_redeployedAt(Calendar redeployedAt) {
		this.redeployedAt = redeployedAt;
	}

	protected long _ebean_get_timeDifference() {
		_ebean_intercept.preGetter("timeDifference");
		return timeDifference;
	}

	protected void _ebean_set_timeDifference(long timeDifference) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "timeDifference", _ebean_get_timeDifference(), timeDifference);
		this.timeDifference = timeDifference;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected long _ebean_getni_timeDifference() {
		return timeDifference;
	}

	protected void _ebean_setni_timeDifference(long timeDifference) {
		this.timeDifference = timeDifference;
	}

	protected Calendar _ebean_get_validFrom() {
		_ebean_intercept.preGetter("validFrom");
		return validFrom;
	}

	protected void _ebean_set_validFrom(Calendar validFrom) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "validFrom", _ebean_get_validFrom(), validFrom);
		this.validFrom = validFrom;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected Calendar _ebean_getni_validFrom() {
		return validFrom;
	}

	protected void _ebean_setni_validFrom(Calendar validFrom) {
		this.validFrom = validFrom;
	}

	protected Calendar _ebean_get_validUntil() {
		_ebean_intercept.preGetter("validUntil");
		return validUntil;
	}

	protected void _ebean_set_validUntil(Calendar validUntil) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "validUntil", _ebean_get_validUntil(), validUntil);
		this.validUntil = validUntil;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected Calendar _ebean_getni_validUntil() {
		return validUntil;
	}

	protected void _ebean_setni_validUntil(Calendar validUntil) {
		this.validUntil = validUntil;
	}

	protected boolean _ebean_get_offline() {
		_ebean_intercept.preGetter("offline");
		return offline;
	}

	protected void _ebean_set_offline(boolean offline) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "offline", _ebean_get_offline(), offline);
		this.offline = offline;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected boolean _ebean_getni_offline() {
		return offline;
	}

	protected void _ebean_setni_offline(boolean offline) {
		this.offline = offline;
	}

	protected boolean _ebean_get_expired() {
		_ebean_intercept.preGetter("expired");
		return expired;
	}

	protected void _ebean_set_expired(boolean expired) {
		PropertyChangeEvent _ebean_pce;
		_ebean_pce = _ebean_intercept.preSetter(true, "expired", _ebean_get_expired(), expired);
		this.expired = expired;
		_ebean_intercept.postSetter(_ebean_pce);

	}

	protected boolean _ebean_getni_expired() {
		return expired;
	}

	protected void _ebean_setni_expired(boolean expired) {
		this.expired = expired;
	}

	public Object _ebean_createCopy() {
		// The copy runs the constructor and then overwrites every field. The Calendar references
		// are shared with the source, not cloned.
		Lease p = new Lease();
		p._ebean_setni_id(_ebean_getni_id());
		p.rebel = rebel;
		p.token = token;
		p.licenseType = licenseType;
		p.createdAt = createdAt;
		p.updatedAt = updatedAt;
		p.redeployedAt = redeployedAt;
		p.timeDifference = timeDifference;
		p.validFrom = validFrom;
		p.validUntil = validUntil;
		p.offline = offline;
		p.expired = expired;
		return p;
	}

	public Object _ebean_getField(int fieldIndex, Object o) {
		Lease p = (Lease)o;
		switch (fieldIndex) {
		// The indices here must match the order in _ebean_getFieldNames and the other three
		// switches. Shifting one index breaks reads and writes for every later field.
		case 0: return p._ebean_getni__idGetSet();
		case 1: return p._ebean_getni_id();
		case 2: return p.rebel;
		case 3: return p.token;
		case 4: return p.licenseType;
		case 5: return p.createdAt;
		case 6: return p.updatedAt;
		case 7: return p.redeployedAt;
		case 8: return p.timeDifference;
		case 9: return p.validFrom;
		case 10: return p.validUntil;
		case 11: return p.offline;
		case 12: return p.expired;
		default: throw new RuntimeException("Invalid index "+fieldIndex);
		}
	}

	public Object _ebean_getFieldIntercept(int fieldIndex, Object o) {
		Lease p = (Lease)o;
		switch (fieldIndex) {
		case 0: return p._ebean_get__idGetSet();
		case 1: return p._ebean_get_id();
		case 2: return p._ebean_get_rebel();
		case 3: return p._ebean_get_token();
		case 4: return p._ebean_get_licenseType();
		case 5: return p._ebean_get_createdAt();
		case 6: return p._ebean_get_updatedAt();
		case 7: return p._ebean_get_redeployedAt();
		case 8: return p._ebean_get_timeDifference();
		case 9: return p._ebean_get_validFrom();
		case 10: return p._ebean_get_validUntil();
		case 11: return p._ebean_get_offline();
		case 12: return p._ebean_get_expired();
		default: throw new RuntimeException("Invalid index "+fieldIndex);
		}
	}

	public void _ebean_setField(int fieldIndex, Object o, Object value) {
		Lease p = (Lease)o;
		switch (fieldIndex) {
		case 0: p._ebean_setni__idGetSet((F.Tuple)value); break;
		case 1: p._ebean_setni_id((Long)value); break;
		case 2: p.rebel = (RebelClient)value; break;
		case 3: p.token = (AccessToken)value; break;
		case 4: p.licenseType = (Integer)value; break;
		case 5: p.createdAt = (Calendar)value; break;
		case 6: p.updatedAt = (Calendar)value; break;
		case 7: p.redeployedAt = (Calendar)value; break;
		// The value arrives boxed as Long and is unboxed into the primitive. A null value here
		// throws.
		case 8: p.timeDifference = (Long)value; break;
		case 9: p.validFrom = (Calendar)value; break;
		case 10: p.validUntil = (Calendar)value; break;
		// Both boolean fields unbox from Boolean, so a null value throws.
		case 11: p.offline = (Boolean)value; break;
		case 12: p.expired = (Boolean)value; break;
		default: throw new RuntimeException("Invalid index "+fieldIndex);
		}
	}

	public void _ebean_setFieldIntercept(int fieldIndex, Object o, Object value) {
		Lease p = (Lease)o;
		switch (fieldIndex) {
		case 0: p._ebean_set__idGetSet((F.Tuple)value); break;
		case 1: p._ebean_set_id((Long)value); break;
		case 2: p._ebean_set_rebel((RebelClient)value); break;
		case 3: p._ebean_set_token((AccessToken)value); break;
		case 4: p._ebean_set_licenseType((Integer)value); break;
		case 5: p._ebean_set_createdAt((Calendar)value); break;
		case 6: p._ebean_set_updatedAt((Calendar)value); break;
		case 7: p._ebean_set_redeployedAt((Calendar)value); break;
		case 8: p._ebean_set_timeDifference((Long)value); break;
		case 9: p._ebean_set_validFrom((Calendar)value); break;
		case 10: p._ebean_set_validUntil((Calendar)value); break;
		case 11: p._ebean_set_offline((Boolean)value); break;
		case 12: p._ebean_set_expired((Boolean)value); break;
		default: throw new RuntimeException("Invalid index "+fieldIndex);
		}
	}

	public String[] _ebean_getFieldNames() {
		// This order defines the field index used by the get and set switches above.
		return new String[]{"_idGetSet","id","rebel","token","licenseType","createdAt","updatedAt","redeployedAt","timeDifference","validFrom","validUntil","offline","expired"} ;
	}

	public void _ebean_setEmbeddedLoaded() {
	}

	/**
	 * This returns false because Lease has no embedded properties.
	 */
	public boolean _ebean_isEmbeddedNewOrDirty() {
		return false;
	}
	
	public Object _ebean_newInstance() {
		return new Lease();
	}
}
