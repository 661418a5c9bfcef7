package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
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
import play.libs.Json;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Lease extends KeyedEntity {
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
		// The raw Integer code is read from the field because the public
		// getLicenseType returns the enum instead.
		LeaseCreateDto leaseDto = new LeaseCreateDto(getId(), serverRandomnessBase64, signature, getOffline(), getValidFrom(), getValidUntil(), company, licenseType, orderId);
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
		
		LeaseUpdateDto leaseUpdateDto = new LeaseUpdateDto(getId(), serverRandomnessBase64, signature, licenseType);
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
		return LicenseType.fromCode(licenseType);
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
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
		Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);

		SqlQuery query = Ebean.createSqlQuery("SELECT COUNT(DISTINCT(rc.rebel_user_id)) AS result " +
				"FROM lease l " +
				"JOIN rebel_client rc ON l.rebel_id = rc.id " +
				"WHERE updated_at >= :startDate " +
				"AND rc.product = :product");
		query.setParameter("startDate", DateUtils.addDays(today, -7));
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
		Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
		
		SqlQuery query = Ebean.createSqlQuery("SELECT COUNT(DISTINCT(rc.rebel_user_id)) AS result " +
				"FROM lease l " +
				"JOIN rebel_client rc ON l.rebel_id = rc.id " +
				"WHERE updated_at >= :startDate " +
				"AND rc.product = :product");
		query.setParameter("startDate", DateUtils.addDays(today, -365));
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
		return rebel;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setRebel(RebelClient rebel) {
		this.rebel = rebel;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public AccessToken getToken() {
		return token;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setToken(AccessToken token) {
		this.token = token;
	}


	@PropertiesEnhancer.GeneratedAccessor
	public void setLicenseType(Integer licenseType) {
		this.licenseType = licenseType;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getCreatedAt() {
		return createdAt;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setCreatedAt(Calendar createdAt) {
		this.createdAt = createdAt;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getUpdatedAt() {
		return updatedAt;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setUpdatedAt(Calendar updatedAt) {
		this.updatedAt = updatedAt;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getRedeployedAt() {
		return redeployedAt;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setRedeployedAt(Calendar redeployedAt) {
		this.redeployedAt = redeployedAt;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public long getTimeDifference() {
		return timeDifference;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setTimeDifference(long timeDifference) {
		this.timeDifference = timeDifference;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getValidFrom() {
		return validFrom;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setValidFrom(Calendar validFrom) {
		this.validFrom = validFrom;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public Calendar getValidUntil() {
		return validUntil;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setValidUntil(Calendar validUntil) {
		this.validUntil = validUntil;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public boolean getOffline() {
		return offline;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public boolean getExpired() {
		return expired;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setExpired(boolean expired) {
		this.expired = expired;
	}

}
