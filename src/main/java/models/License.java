/*
 * Models an uploaded license as a database entity, built from the data map of a signed UserLicense
 * and kept with its raw bytes for later checks. The constructor copies the licensee fields and
 * works out evaluation and managed flags, a start and end date and the seat count. The instance
 * checks decide activity, expiry and upload validity. isValid fills the transient error message
 * that validateForUpload hands back. Static queries add up seats of currently valid licenses per
 * product and type, and these sums give the free seat counts.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.Update;
import com.talnolio.licensing.LicenseType;
import com.talnolio.licensing.UserLicense;
import com.talnolio.licensing.validation.LicenseValidator;
import com.talnolio.ls.util.DateUtil;
import com.talnolio.ls.util.SeatReservationUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.data.format.Formats;
import play.db.ebean.Model;
import play.db.ebean.Transactional;

@Entity
public class License extends KeyedEntity {

	private static final Logger log = LoggerFactory.getLogger(License.class);

	public String uid;

	public String licensee;

	public String licenseeEmail;

	public String organization;

	/**
	 * Taken from the "Seats" entry; set to 1 when that entry is missing or not a number.
	 */
	public int seats;

	public Date uploadedAt;

	public Date validFrom;

	public Date validUntil;

	/**
	 * A null type counts as floating, both in getTypeAsString and in the seat queries.
	 */
	public String type;

	@Enumerated(EnumType.STRING)
	public Product product;

	public boolean evaluation;

	@Lob
	public byte[] rawLicense;

	public String orderId;

	/**
	 * We need to save this field temporarily to show it in frontend if validation fails.
	 */
	@Transient
	private String invalidityErrorMessage;

	@Transient
	private Map __licenseData;

    @Transient
	public boolean managed;

	/**
	 * Ebean finder keyed by the Long id; all static lookups below go through it.
	 */
	public static Model.Finder<Long, License> find = new Model.Finder<Long,License>(
	        Long.class, License.class
	);

	/**
	 * Used when the ORM loads rows; every field keeps its default until populated.
	 */
	public License() {}

	/**
	 * Maps the license data keys onto fields. For evaluation licenses, "validDays" wins over an
	 * explicit end date. Dates are then pinned to the start and end of their days.
	 */
	public License(UserLicense userLicense) {
		this.setUid((String)userLicense.getData().get("uid"));
		this.setLicensee((String)userLicense.getData().get("Name"));
		this.setLicenseeEmail((String)userLicense.getData().get("Email"));
		this.setOrganization((String)userLicense.getData().get("Organization"));
		this.setType((String)userLicense.getData().get("Type"));
		this.setProduct(getProduct(userLicense));
		this.setOrderId((String)userLicense.getData().get("OrderId"));
		this.setUploadedAt(new Date());

		this.setEvaluation(LicenseValidator.isEvaluation(userLicense));
		this.setManaged(LicenseValidator.isManaged(userLicense));

		// Evaluation licenses are always treated as managed, whatever the validator returned.
		if(this.getEvaluation()) {
			this.setManaged(true);
			// Counted from construction time: with validDays 30, the end becomes today plus 30
			// days and then 23:59:59 of that day.
			Integer validDays = (Integer)userLicense.getData().get("validDays");
			if(validDays != null) {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_MONTH, validDays);
				this.setValidUntil(cal.getTime());
			}
			// Reached with a null end only when "validDays" was absent.
			if(this.getValidUntil() == null) {
				this.setValidUntil((Date) userLicense.getData().get("validUntil"));
				if(this.getValidUntil() == null) {
					this.setValidUntil((Date) userLicense.getData().get("limitedUntil"));
				}
			}
		} else {
			this.setValidUntil((Date) userLicense.getData().get("validUntil"));
			if(this.getValidUntil() == null) {
				// Fall back to limitedUntil when validUntil is missing.
				this.setValidUntil((Date) userLicense.getData().get("limitedUntil"));
			}
		}

		this.setValidFrom((Date) userLicense.getData().get("validFrom"));
		if(this.getValidFrom() == null) {
			// Fall back to limitedFrom when validFrom is missing.
			this.setValidFrom((Date) userLicense.getData().get("limitedFrom"));
		}
		if(this.getValidFrom() == null) {
			// If not set, the license is already active
			this.setValidFrom(new Date());
		}

		try {
			this.setSeats(Integer.parseInt((String)userLicense.getData().get("Seats")));
		} catch (NumberFormatException e) {
			this.setSeats(1);
		}

		this.setRawLicense(userLicense.toBytes());
		this.__licenseData = userLicense.getData();

		// Covers whole days: a validUntil of 5 March 10:15 becomes 5 March 23:59:59, and a
		// validFrom on 1 March becomes 1 March 00:00:01.
		if(this.getValidFrom() != null) {
			this.setValidFrom(updateTime(this.getValidFrom(), 0, 0, 1));
		}
		if(this.getValidUntil() != null) {
			this.setValidUntil(updateTime(this.getValidUntil(), 23, 59, 59));
		}
	}

	/**
	 * Updates the hours, minutes and seconds.
	 */
	private Date updateTime(Date input, int hour, int minutes, int seconds) {
		// Uses the default time zone and keeps the input's milliseconds, since only hour, minute
		// and second are set.
		Calendar tmp = Calendar.getInstance();
		tmp.setTime(input);
		tmp.set(Calendar.HOUR_OF_DAY, hour);
		tmp.set(Calendar.MINUTE, minutes);
		tmp.set(Calendar.SECOND, seconds);
		return tmp.getTime();
	}

	/**
	 * Product.valueOf throws on an unknown name and on a null key alike; both cases land in the
	 * catch and yield the fallback product.
	 */
	protected static Product getProduct(UserLicense userLicense) {
		//Just in case someone inserts wrong product name..
		try {
			return Product.valueOf((String) userLicense.getData().get("Product"));
		}catch(Exception e){
			// fall back to JRebel
			return Product.JRebel;
		}
	}

	/**
	 * Returns true, if license is active now.
	 */
	public boolean isActive() {
		// Requires a non-null validFrom. An evaluation license that starts in the future still
		// counts as active, and a null validUntil means no end.
		Date now = new Date();
		if (getValidFrom().after(now)) {
			if(!getEvaluation()) {
				return false;
			}
		}
		if (this.getValidUntil() != null) {
			if (this.getValidUntil().before(now)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Just checks duplicate uid, rest is done by real validation
	 * as already in place
	 *
	 * @return null if no validation errors, and proper message otherwise
	 */
	public String validateForUpload() {
		// The duplicate check on uid runs first. Only a new uid goes on to the signature check,
		// whose message is left in invalidityErrorMessage. Null means the upload may proceed.
		ExpressionList list = find.where();
		if(list.eq("uid", getUid()).findRowCount() > 0) {
			return "This license has already been uploaded.";
		} else if (!isValid()) {
			return invalidityErrorMessage;
		}
		return null;
	}

	@Override
	@Transactional
	public void save() {
		// Within one transaction, every evaluation row of this product is deleted before this
		// license is written. Uploading any license of a product therefore drops that product's
		// evaluation licenses.
		Update<License> update = Ebean.createUpdate(License.class, "DELETE FROM License WHERE evaluation = ? and product=?").setParameter(1, true);
		// remove existing evaluation licenses of the same product
		update.setParameter(2, getProduct());
		update.execute();

		super.save();
	}

	public boolean isValid() {
		try {
			// Any exception while loading or checking the bytes ends in the generic message and
			// false. A loaded license that the validator does not allow gives the validator's own
			// message.
			UserLicense lic = UserLicense.loadInstance(this.getRawLicense());
			LicenseValidator validator = LicenseValidator.create(lic);
			validator.validateSignature();

			if(validator.isAllowed()) {
				return true;
			} else {
				invalidityErrorMessage = validator.getInvalidityErrorMessage();
				return false;
			}

		} catch(Exception e) {
			// Log it and show only the general error message.
			invalidityErrorMessage = "License seems to be invalid.";
			log.info("License not valid: failed loading from rawLicense.");
		}
		return false;
	}

	/**
	 * Returns true if the license has expired, false otherwise.
	 */
	public boolean isExpired() {
		// A license without an end date never expires.
		if(getValidUntil() == null) {
			return false;
		}

		Date now = new Date();
		return getValidUntil().before(now);
	}

	/**
	 * Returns true if license is about to expire during the next 2 weeks. False otherwise.
	 */
	public boolean isExpireSoon() {
		if(this.getValidUntil() == null) {
			return false;
		}
		// True for any end date before two weeks from now, so already expired licenses also report
		// true.
		Date monthFromNow = DateUtils.addWeeks(new Date(), 2);
		return this.getValidUntil().before(monthFromNow);
	}


	/**
	 * Returns true if license is active in future. False otherwise.
	 */
	public boolean isNotYetActive() {
		// Requires a non-null validFrom, as in isActive.
		Date now = new Date();
		return getValidFrom().after(now);
	}

	public String getTypeAsString() {
		if(getType() == null) {
			return "floating";
		}
		return getType();
	}

	@Override
	public void delete() {
		// Deletes the row first, then asks SeatReservationUtil to deactivate surplus reservations,
		// since this license's seats no longer count.
		super.delete();
		log.warn(String.format("Deleted license %s.", this.getUid()));
		SeatReservationUtil.deactivateSurplusReservations();
	}

	/**
	 * Compares this license with another copy. Both kinds need the same start day. An evaluation
	 * copy also needs equal seats and an end not before ours: with our end on 10 May, a mirror
	 * ending 12 May passes and one ending 9 May fails. Other licenses need equal seats and, when
	 * the mirror has an end, the same end day.
	 */
	public boolean checkIntegrityAgainst(License mirror) {
		if(this.getEvaluation()) {
			log.debug("Checking integrity of an eval license ..");
			Date validFrom = getValidFrom();
			if(DateUtil.equalByDay(validFrom, mirror.getValidFrom())
			&& mirror.getSeats() == this.getSeats()) {
				// the mirror's validUntil may be later, but not earlier

				Date validUntil = mirror.getValidUntil();
				// The evaluation branch requires the mirror to have a non-null validUntil.
				if(validUntil.before(this.getValidUntil())) {
					log.info("Eval license failing integrity check due validUntil");
					return false;
				}
				return true;
			} else {
				log.info("Eval license failing integrity check due to validFrom or seats");
				return false;
			}
		} else {
			Date validFrom = getValidFrom();
			if(DateUtil.equalByDay(validFrom, mirror.getValidFrom())) {
				if(mirror.getValidUntil() != null) {
					// validUntil is only compared when the mirror has one.
					Date validUntil = getValidUntil();
					if(!DateUtil.equalByDay(validUntil, mirror.getValidUntil())) {
						return false;
					}
				}

				if(mirror.getSeats() == this.getSeats()) {
					return true;
				}
			}
			return false;
		}
	}

	@Transient
	public Map __getLicenseData() {
		return this.__licenseData;
	}

	@Override
	public String toString() {
		// Dates print as dd.MM.yyyy. defaultString puts "None" in place of a null email,
		// organization or printed date.
		Formats.DateFormatter formatter = new Formats.DateFormatter("dd.MM.yyyy");
		return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
				.append("licenseeEmail", StringUtils.defaultString(this.getLicenseeEmail(), "None"))
				.append("type", this.getType())
				.append("product", this.getProduct())
				.append("seats", this.getSeats())
				.append("isEvaluation", this.getEvaluation())
				.append("isManaged", this.getManaged())
				.append("organization", StringUtils.defaultString(this.getOrganization(), "None"))
				.append("validFrom", StringUtils.defaultString(formatter.print(this.getValidFrom(), Locale.getDefault()), "None"))
				.append("validUntil", StringUtils.defaultString(formatter.print(this.getValidUntil(), Locale.getDefault()), "None"))
				.toString();
	}

	public static Integer getTotalSeatsCount(Product product) {
		// Floating here includes enterprise and untyped rows, so the two sums together cover every
		// type the queries match.
		return getTotalSeatsCount(LicenseType.LS_MANAGED, product) + getTotalSeatsCount(LicenseType.LS_FLOATING, product);
	}

	public static Integer getTotalFloatingSeatsCount(Product product) {
		return getTotalSeatsCount(LicenseType.LS_FLOATING, product);
	}

	public static Integer getTotalManagedSeatsCount(Product product) {
		return getTotalSeatsCount(LicenseType.LS_MANAGED, product);
	}

	/**
	 * Highest managed seat total over all products, or 0 when no product has any.
	 */
	public static int getMaxTotalManagedSeatsCount() {
		int max = 0;
		for (Product product : Product.values()) {
			Integer totalManagedSeatsCount = getTotalManagedSeatsCount(product);
			if (totalManagedSeatsCount != null && totalManagedSeatsCount > max) {
				max = totalManagedSeatsCount;
			}
		}
		return max;
	}


	public static Integer getTotalSeatsCount(LicenseType type, Product product) {
		// A row counts if it is an unexpired evaluation, whatever its start, or if it has started
		// and has no end or a future end. LS_MANAGED selects the evaluation and managed types; any
		// other type selects null, floating and enterprise. Two active floating rows of 5 and 10
		// seats give 15.
		String sql = "SELECT SUM(seats) as seatsCount FROM License " +
				"  WHERE ((evaluation = 1 AND valid_until > NOW()) " +
				"  OR (valid_from < NOW() AND (valid_until IS NULL OR valid_until > NOW())))" +
                "  AND product = :product "+
				(LicenseType.LS_MANAGED.equals(type) ? " AND (type = 'evaluation' OR type = 'managed')" : " AND (type is null OR type = 'floating' OR type = 'enterprise')");

		SqlRow row = Ebean.createSqlQuery(sql)
				.setParameter("product", product)
				.findUnique();
		// SUM yields NULL when no row matches, which becomes 0 here.
		if(row.get("seatsCount") == null) {
			return 0;
		} else {
			return row.getInteger("seatsCount");
		}
	}

	public static Integer getTotalEnterpriseSeatsCount(Product product)
	{
		// Counts every non-evaluation license of the product that has started and not ended,
		// whatever its type.
		SqlRow row = Ebean.createSqlQuery("SELECT SUM(seats) as seatsCount FROM License " +
				"  WHERE evaluation = 0 " +
				"  AND (valid_from < NOW() AND product=:product AND (valid_until IS NULL OR valid_until > NOW()))")
				.setParameter("product", product)
				.findUnique();
		if(row.get("seatsCount") == null) {
			return 0;
		} else {
			return row.getInteger("seatsCount");
		}
	}

	/**
	 * Free seats are the total minus those in use. Managed seats in use come from product
	 * reservations, floating ones from active floating leases. The result is clamped at zero: a
	 * total of 10 with 12 in use gives 0.
	 */
	public static int getFreeSeatsCount(LicenseType type, Product product) {
		Integer totalSeats = getTotalSeatsCount(type, product);
		Integer activeSeats = (LicenseType.LS_MANAGED.equals(type) ? SeatReservation.getReservedSeatCount(product) : Lease.getActiveFloatingLeasesCount());
		log.debug("getFreeSeatsCount type {} prod {} total {} active {}",type, product, totalSeats, activeSeats);
		if(totalSeats == null || activeSeats == null) {
			return 0;
		}
		return Math.max(0, totalSeats - activeSeats);
	}

	public static boolean isFloatingLicenseUploaded() {
		return find.where("type is null OR type is 'enterprise' OR type is 'floating'").findRowCount() > 0;
	}

	public static boolean isManagedLicenseUploaded() {
		return find.where("type is 'managed' OR type is 'evaluation'").findRowCount() > 0;
	}

	public static Map<Product, Set<LicenseType>> getProductsWithUploadedLicenses() {
		// Builds a map from each product to the set of license types uploaded for it.
		// Product.valueOf throws if a stored name matches no constant.
		List<SqlRow> rows = Ebean.createSqlQuery("select distinct PRODUCT, TYPE FROM LICENSE").findList();

		Map<Product, Set<LicenseType>> answer = new HashMap<Product, Set<LicenseType>>(rows.size());
		for (SqlRow row : rows) {
			Product product = Product.valueOf(row.getString("PRODUCT"));
			if (!answer.containsKey(product)) {
				answer.put(product, new HashSet<LicenseType>());
			}
			answer.get(product).add(LicenseType.fromName(row.getString("TYPE")));
		}

		return answer;
	}
	
	public static String getLatestLicenseOrderID() {
		// Sorts the rows that have an order id by uploadedAt ascending and returns the order id of
		// the first row, or null when none exist.
		List<License> licensesList = find.where().isNotNull("order_id").orderBy("uploadedAt").findList();
		log.debug("found {} licenses with OrderId", licensesList.size());
		if (licensesList.size() < 1) {
			return null;
		}
		return licensesList.get(0).getOrderId();
	}

	public static String getOldestLicenseExpireDate(Product product) {
		// Sorts the product's licenses by valid_until descending and formats the first row's end
		// date. Null comes back when the product has no license or that row has no end date.
		List<License> licensesList = find.where().eq("product", product).orderBy("valid_until desc").findList();
		if (licensesList.size() < 1) {

			return null;
		}
		License license = licensesList.get(0);
		Date validUntil = license.getValidUntil();
		return validUntil == null ? null: DateUtil.toString(validUntil);
	}

	public static boolean hasAnyLicense(Product product) {
		return find.where().eq("Product", product).findRowCount() > 0;
	}

	/**
	 * Plain field accessors. The constructor and the methods above read and write fields through
	 * them.
	 */
	@PropertiesEnhancer.GeneratedAccessor public String getUid(){ return this.uid; }
	@PropertiesEnhancer.GeneratedAccessor public void setUid(String uid){ this.uid = uid; }

	@PropertiesEnhancer.GeneratedAccessor public String getLicensee(){ return this.licensee; }
	@PropertiesEnhancer.GeneratedAccessor public void setLicensee(String licensee){ this.licensee = licensee; }

	@PropertiesEnhancer.GeneratedAccessor public String getLicenseeEmail(){ return this.licenseeEmail; }
	@PropertiesEnhancer.GeneratedAccessor public void setLicenseeEmail(String licenseeEmail){ this.licenseeEmail = licenseeEmail; }

	@PropertiesEnhancer.GeneratedAccessor public String getOrganization(){ return this.organization; }
	@PropertiesEnhancer.GeneratedAccessor public void setOrganization(String organization){ this.organization = organization; }

	@PropertiesEnhancer.GeneratedAccessor public int getSeats(){ return this.seats; }
	@PropertiesEnhancer.GeneratedAccessor public void setSeats(int seats){ this.seats = seats; }

	@PropertiesEnhancer.GeneratedAccessor public Date getUploadedAt(){ return this.uploadedAt; }
	@PropertiesEnhancer.GeneratedAccessor public void setUploadedAt(Date uploadedAt){ this.uploadedAt = uploadedAt; }

	@PropertiesEnhancer.GeneratedAccessor public Date getValidFrom(){ return this.validFrom; }
	@PropertiesEnhancer.GeneratedAccessor public void setValidFrom(Date validFrom){ this.validFrom = validFrom; }

	@PropertiesEnhancer.GeneratedAccessor public Date getValidUntil(){ return this.validUntil; }
	@PropertiesEnhancer.GeneratedAccessor public void setValidUntil(Date validUntil){ this.validUntil = validUntil; }

	@PropertiesEnhancer.GeneratedAccessor public String getType(){ return this.type; }
	@PropertiesEnhancer.GeneratedAccessor public void setType(String type){ this.type = type; }

	@PropertiesEnhancer.GeneratedAccessor public Product getProduct(){ return this.product; }
	@PropertiesEnhancer.GeneratedAccessor public void setProduct(Product product){ this.product = product; }

	@PropertiesEnhancer.GeneratedAccessor public boolean getEvaluation(){ return this.evaluation; }
	@PropertiesEnhancer.GeneratedAccessor public void setEvaluation(boolean evaluation){ this.evaluation = evaluation; }

	@PropertiesEnhancer.GeneratedAccessor public byte[] getRawLicense(){ return this.rawLicense; }
	@PropertiesEnhancer.GeneratedAccessor public void setRawLicense(byte[] rawLicense){ this.rawLicense = rawLicense; }

	@PropertiesEnhancer.GeneratedAccessor public String getOrderId(){ return this.orderId; }
	@PropertiesEnhancer.GeneratedAccessor public void setOrderId(String orderId){ this.orderId = orderId; }

	@PropertiesEnhancer.GeneratedAccessor public boolean getManaged(){ return this.managed; }
	@PropertiesEnhancer.GeneratedAccessor public void setManaged(boolean managed){ this.managed = managed; }
}
