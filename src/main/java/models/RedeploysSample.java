/*
 * Stores timed redeploy samples: each holds a millisecond value, a creation timestamp, an interval
 * given as a java.util.Calendar field constant, and an optional access token. Static helpers query
 * the redeploys_sample table, through the shared finder or raw SQL, for a row count, the newest
 * creation time, and the sum of day-interval values converted to hours. toString uses
 * intervalToString to show the interval as a word rather than a bare constant.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.talnolio.ls.util.CalendarUtil;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.db.ebean.Model;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class RedeploysSample extends KeyedEntity {

    private static final Logger log = LoggerFactory.getLogger(RedeploysSample.class);

    @Temporal(TemporalType.TIMESTAMP)
    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public Date createdAt;

    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public int value; // milliseconds

    @ManyToOne
    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public AccessToken token;

    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public int interval; // Calendar constant

    public static Model.Finder<Long, RedeploysSample> find = new Model.Finder<>(Long.class, RedeploysSample.class);

    public static int getTotalCount() {
        // Counts every row, whatever its interval or token.
        return find.findRowCount();
    }

    public static Calendar findNewestSampleTime() {
        // MAX always returns a single row, so findUnique gets one row even when the table is
        // empty; in that case lastSampleTime is NULL.
        SqlRow row =
                Ebean.createSqlQuery("SELECT MAX(created_at) AS lastSampleTime FROM redeploys_sample").findUnique();
        Date date = row.getTimestamp("lastSampleTime");
        return CalendarUtil.fromDate(date);
    }

    public static double getTimeSavedTotal() {
        // Calendar.DAY_OF_MONTH is 5, so this filters on interval = 5 and sums only samples
        // recorded at day granularity.
        String sql = "SELECT SUM(value) AS result FROM redeploys_sample WHERE interval = " + Calendar.DAY_OF_MONTH;
        SqlQuery query = Ebean.createSqlQuery(sql);
        SqlRow row = query.findUnique();
        // SUM over no matching rows gives NULL rather than 0, so the empty case is caught here and
        // returns 0 hours.
        if(row.get("result") == null) {
            return 0D;
        }
        else {
            long value = row.getLong("result");
            // Converts milliseconds to hours, e.g. a sum of 5,400,000 gives 5,400,000 / 3,600,000
            // = 1.5.
            return value / (1000D * 60D * 60D);
        }
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE);
        builder.append("createdAt", this.getCreatedAt());
        builder.append("value", this.getValue());
        builder.append("interval", intervalToString(this.getInterval()));
        // The token is optional, so only its id is appended, and only when one is set.
        if(this.getToken() != null) builder.append("token.id", this.getToken().getId());
        return builder.toString();
    }

    /**
     * Calendar.HOUR is the 12-hour field (10), so a stored HOUR_OF_DAY (11) does not match it and
     * prints as "11".
     */
    private static String intervalToString(int calendarConstant) {
        final String v;
        if(calendarConstant == Calendar.MILLISECOND) v = "millisecond";
        else if(calendarConstant == Calendar.SECOND) v = "second";
        else if(calendarConstant == Calendar.MINUTE) v = "minute";
        else if(calendarConstant == Calendar.HOUR) v = "hour";
        else if(calendarConstant == Calendar.DAY_OF_MONTH) v = "dayOfMonth";
        else if(calendarConstant == Calendar.MONTH) v = "month";
        else v = String.valueOf(calendarConstant); // Return the original value if we don't have a corresponding string
        // Any other constant falls back to its number, e.g. Calendar.YEAR (1) yields "1".
        return v;
    }

    // -- Ebean getters and setters

    @PropertiesEnhancer.GeneratedAccessor
    public Date getCreatedAt() {
        return createdAt;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public int getValue() {
        return value;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setValue(int value) {
        this.value = value;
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
    public int getInterval() {
        return interval;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setInterval(int interval) {
        this.interval = interval;
    }

}
