/*
 * Records redeploy counts and durations reported by a rebel client against an access token, and
 * offers static Ebean queries over the statistics table. Range and latest-row lookups use the
 * finder, while averages and weekly totals use raw SQL that returns a single aggregate row. Both
 * weekly figures use the same window, starting at midnight seven days before today. The rebel and
 * token links are left out of JSON output.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.time.DateUtils;

/**
* Redeploy statistics reported by a client.
*/
@JsonIgnoreProperties({"rebel", "token"})
@Entity
public class Statistics extends KeyedEntity {

	@ManyToOne
	public RebelClient rebel;
	
	@ManyToOne
	@JsonManagedReference
	public AccessToken token;
	
	// Defaults to the moment the object is constructed, not when it is saved.
	@Temporal(TemporalType.TIMESTAMP)
	public Date createdAt = new Date();
	
	public long redeploys;
	
	// getTimeSavedLastWeek treats the summed duration as milliseconds.
	public long duration;
	
	public static Finder<Long, Statistics> find = new Finder<Long, Statistics>(Long.class, Statistics.class);
	
	// Both bounds are inclusive; a null token id drops the token filter and matches rows for all
	// tokens.
	public static List<Statistics> findAllBetween(Long accessTokenId, Date from, Date until) {
		ExpressionList<Statistics> exp = find.where().ge("created_at", from).le("created_at", until);
		if (accessTokenId != null) {
			exp = exp.eq("token_id", accessTokenId);
		}
		return exp.findList();
	}
	
	public static Statistics last(Long accessTokenId) {
		// Sorts newest first on Ebean's root alias t0 because token is fetched alongside, then
		// keeps the first row.
		return ModelHelper.firstRecord(find.fetch("token").where().eq("token_id", accessTokenId).orderBy("t0.created_at desc"));
	}
	
	public static Double avgRedeployTime() {
		// Averages the per-row ratio of duration to redeploys over at most 10000 rows. Rows with
		// zero redeploys are excluded so the ratio never divides by zero.
		return Ebean.createSqlQuery("select avg(duration / redeploys) as avg from (select duration, redeploys from statistics where redeploys > 0 limit 10000);").findUnique().getDouble("avg");
	}
	
	public static List<Statistics> all() {
		return find.order("created_at desc").findList();
	}
	
	public static Double redeploysPerHour() {
		// Formatting created_at as 'yyyy-MM-dd HH' and parsing it back truncates it to the hour.
		// Redeploys are averaged within each hour over at most 10000 rows, and those hourly means
		// are then averaged.
		return Ebean.createSqlQuery("select avg(avg1) as avg from (select PARSEDATETIME(FORMATDATETIME(created_at,'yyyy-MM-dd HH'),'yyyy-MM-dd HH') hour, avg(redeploys) as avg1 from (select created_at, redeploys from statistics limit 10000) group by hour);").findUnique().getDouble("avg");
	}
	
	public static int getTotalCount() {
		return find.findRowCount();
	}
	
	public static double getTimeSavedLastWeek() {
		Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
		SqlQuery sqlQuery = Ebean.createSqlQuery("SELECT SUM(duration) AS result FROM statistics WHERE created_at >= :startDate").setParameter("startDate", DateUtils.addDays(today, -7));
		SqlRow row = sqlQuery.findUnique();
		// SUM over no rows is null, so an empty week counts as 0 hours.
		if (row.get("result") == null) return 0;
		else {
		    // Converts milliseconds to hours, for example 7200000 becomes 2.0.
		    return row.getLong("result") / 3600000d;
		}
	}
	
	public static Long getRedeploysLastWeek() {
		Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
		SqlQuery sqlQuery = Ebean.createSqlQuery("SELECT SUM(redeploys) AS result FROM statistics WHERE created_at >= :startDate").setParameter("startDate", DateUtils.addDays(today, -7));
        SqlRow row = sqlQuery.findUnique();
        // SUM over no rows is null, so an empty week counts as 0 redeploys.
        if (row.get("result") == null) return 0l;
        else {
        	return row.getLong("result");
        }
	}

	public RebelClient getRebel() {
		return rebel;
	}

	public void setRebel(RebelClient rebel) {
		this.rebel = rebel;
	}

	public AccessToken getToken() {
		return token;
	}

	public void setToken(AccessToken token) {
		this.token = token;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public long getRedeploys() {
		return redeploys;
	}

	public void setRedeploys(long redeploys) {
		this.redeploys = redeploys;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

}
