package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.talnolio.ls.enums.RebelClientState;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

/**
 * Model for RebelClientConfirmation
 * 
 */
@Entity
public class RebelClientConfirmation extends KeyedEntity {
	public String confirmationToken;
	// date when confirmation token created
	public Date createdAt;
	// date when plugin activated
	public Date activatedAt;
	// reference to rebelClient
	@OneToOne
	@JoinColumn(name = "rebel_client_id", insertable = true, updatable = true)
	public RebelClient rebelClient;
	private static Finder<Long, RebelClientConfirmation> find = new Finder<Long, RebelClientConfirmation>(Long.class,
			RebelClientConfirmation.class);

	public RebelClientConfirmation() {
		super();
	}

	// constructor
	public RebelClientConfirmation(RebelClient rebelClient) {
		this.rebelClient = rebelClient;
		this.createdAt = new Date();
		generateConfirmationToken();
	}

	/**
	 * By confirmationToken returns RebelClientConfirmation object
	 * 
	 * @param token
	 * @return the matching confirmation or null
	 */
	public static RebelClientConfirmation findByToken(String token) {
		return RebelClientConfirmation.find.where().eq("confirmationToken", token)
				.findUnique();
	}

	// generate token
	private void generateConfirmationToken() {
		String authToken;
		// Draws fresh UUIDs until no stored confirmation holds the token; each try costs one count
		// query.
		do {
			authToken = UUID.randomUUID().toString();
		} while (containsAuthToken(authToken));
		this.confirmationToken = authToken;
	}

	// checks if token exist
	private boolean containsAuthToken(String authToken) {
		return RebelClientConfirmation.find.where().eq("confirmationToken", authToken)
				.findRowCount() > 0;
	}

	/**
	 * Checks if confirmation expired (10 minutes after creation)
	 * 
	 * @return true if expired
	 */
	public boolean isExpired() {
		Calendar calendar = Calendar.getInstance();
		// Requires createdAt to be set; the no-argument constructor leaves it null.
		calendar.setTime(this.createdAt);
		calendar.add(Calendar.MINUTE, 10);
		// Strictly after: created at 12:00 means expired only after 12:10, not at 12:10.
		return Calendar.getInstance().after(calendar);
	}

	/**
	 * Checks if the latest activation of an activated client expired (10 minutes after activation)
	 * 
	 * @return true if expired
	 */
	public static boolean isActivationExpired(RebelClient rebelClient) {
		// A null client is reported as not expired.
		if (rebelClient == null) {
			return false;
		}

		// Reads activated_at only from the client's newest confirmation by created_at, and only
		// while the client is in the activated state.
		SqlQuery sql = Ebean
				.createSqlQuery(
						"SELECT rcc.activated_at AS activatedAt "
								+ "FROM rebel_client_confirmation rcc "
								+ "  JOIN rebel_client rc ON rc.id = rcc.rebel_client_id "
								+ "WHERE rcc.created_at = ("
								+ "   SELECT MAX(created_at) FROM rebel_client_confirmation "
								+ " WHERE rebel_client_id = :rebel_client_id )"
								+ " AND rcc.rebel_client_id = :rebel_client_id"
								+ " AND rc.state = :activated");

		SqlRow result = sql.setParameter("rebel_client_id", rebelClient.getId())
				.setParameter("activated", RebelClientState.ACTIVATED.getCode()).findUnique();
		// No row means the client has no confirmation or is not activated; both count as not
		// expired.
		if (result == null) {
			return false;
		}

		Timestamp activatedAt = result.getTimestamp("activatedAt");

		// A newest confirmation that was never activated is not treated as expired.
		if (activatedAt == null) {
			return false;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(activatedAt);
		calendar.add(Calendar.MINUTE, 10);
		return Calendar.getInstance().after(calendar);
	}

	/**
	 * Returns collection of RebelClientConfirmation related to RebelClient
	 * 
	 * @param rebelClientId
	 * @return the confirmations of the client
	 */
	public static List<RebelClientConfirmation> getByRebelClientId(Long rebelClientId) {
		return RebelClientConfirmation.find.where().eq("rebel_client_id", rebelClientId)
				.findList();
	}

	public String getConfirmationToken() {
		return confirmationToken;
	}

	public void setActivatedAt(Date activatedAt) {
		this.activatedAt = activatedAt;
	}

	public RebelClient getRebelClient() {
		return rebelClient;
	}

}
