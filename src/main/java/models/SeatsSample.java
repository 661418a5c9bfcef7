/*
 * Stores periodic seat-usage samples per access token, with the sampling interval kept as a
 * java.util.Calendar field constant. Static helpers run raw SQL through Ebean to aggregate the
 * hourly samples. getSumOfNewestHourSample adds up every token's value at the latest hourly
 * timestamp. getMaxSeatsUsedLastWeek takes the peak of a product's total token over a seven-day
 * window. findNewestSeatsSampleTime reports the newest sample time of any kind, and toString shows
 * the interval by name through intervalToString.
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.talnolio.ls.dto.SeatsSampleDto;
import com.talnolio.ls.util.CalendarUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sample of the number of seats in use for an access token, taken at a given interval.
 */
@Entity
public class SeatsSample extends KeyedEntity {

    private static final Logger log = LoggerFactory.getLogger(SeatsSample.class);

    @Temporal(TemporalType.TIMESTAMP)
    public Date createdAt;

    public int value;

    @ManyToOne
    public AccessToken token;

    /**
     * Holds a Calendar field constant such as Calendar.HOUR_OF_DAY; the queries below filter on it
     * and intervalToString turns it into a readable name.
     */
    public int interval;

    public static Finder<Long, SeatsSample> find = new Finder<Long, SeatsSample>(Long.class, SeatsSample.class);

    /**
     * The subquery finds the latest created_at among hourly samples, and the outer query sums
     * value over every row with exactly that timestamp, so samples from several tokens written at
     * one time add up. When no hourly sample exists, GROUP BY yields no row and a DTO with a null
     * time and zero seats is returned.
     */
    public static SeatsSampleDto getSumOfNewestHourSample() {
        String sql = "SELECT SUM(value) AS seats_sum, created_at AS sample_time " +
                "  FROM seats_sample " +
                "  WHERE interval = :interval " +
                "  AND created_at = (SELECT max(created_at) FROM seats_sample WHERE interval = :interval) " +
                "  GROUP BY created_at;";
        // A single setParameter call binds :interval, which appears in both the outer query and
        // the subquery.
        SqlRow row = Ebean.createSqlQuery(sql).setParameter("interval", Calendar.HOUR_OF_DAY).findUnique();

        if (row == null) {
            return new SeatsSampleDto(null, 0);
        }
        Integer seatsInUseSum = row.getInteger("seats_sum");
        Date sampleTimeDate = row.getDate("sample_time");
        Calendar sampleTime = Calendar.getInstance();
        sampleTime.setTime(sampleTimeDate);
        return new SeatsSampleDto(sampleTime, seatsInUseSum);
    }

    /**
     * Returns the highest hourly sample of the product's total token since midnight seven days
     * ago. For example, a call at any time on the 10th uses a window starting at 00:00 on the 3rd.
     */
    public static Integer getMaxSeatsUsedLastWeek(Product product) {
        // Truncating drops the time of day, so the window always starts at midnight.
        Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
        AccessToken totalToken = AccessToken.getTotalToken(product);
        String sql = "SELECT max(value) AS seats " +
                "FROM seats_sample " +
                "WHERE token_ID = :total_token_id " +
                "AND interval = " + Calendar.HOUR_OF_DAY + " " +
                "AND created_at >= :startDate";

        SqlQuery query = Ebean.createSqlQuery(sql).setParameter("total_token_id", totalToken.getId()).setParameter("startDate", DateUtils.addDays(today, -7));
        SqlRow row = query.findUnique();
        // MAX over no matching rows still returns one row, but with a null column, so that case is
        // reported as 0.
        if (row.get("seats") == null) {
            return 0;
        }
        return row.getInteger("seats");
    }

    /**
     * Looks at every row regardless of interval or token.
     */
    public static Calendar findNewestSeatsSampleTime() {
        String sql = "SELECT MAX(created_at) AS lastSampleTime " +
            " FROM seats_sample";

        SqlRow row = Ebean.createSqlQuery(sql).findUnique();
        Date latestSampleDate = row.getTimestamp("lastSampleTime");
        return CalendarUtil.fromDate(latestSampleDate);
    }
    
    public static int getTotalCount() {
    	return find.findRowCount();
    }
    
    public static List<SeatsSample> getAll() {
    	return find.all();
    }

    @Override
    public String toString() {

        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
        .append("createdAt", this.getCreatedAt())
        .append("value", this.getValue())
        .append("interval", intervalToString(this.getInterval()));

        // The token is optional in the output; only its id is appended, and only when a token is
        // linked.
        if (this.getToken() != null) {
            builder.append("token.id", this.getToken().getId());
        }

        return builder.toString();
    }

    /**
     * Any constant not listed keeps its decimal string, so Calendar.DAY_OF_WEEK (7) prints as "7".
     */
    private static String intervalToString(int calendarIntervalInt) {
        String str = String.valueOf(calendarIntervalInt);

        switch(calendarIntervalInt) {
        case Calendar.MILLISECOND :
            str = "millisecond";
            break;
        case Calendar.SECOND :
            str = "second";
            break;
        case Calendar.MINUTE :
            str = "minute";
            break;
        case Calendar.HOUR :
            str = "hour";
            break;
        case Calendar.DAY_OF_MONTH :
            str = "dayOfMonth";
            break;
        case Calendar.MONTH :
            str = "month";
            break;
        case Calendar.HOUR_OF_DAY :
            str = "hourOfDay";
            break;
        case Calendar.YEAR :
            str = "year";
            break;
        }

        return str;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getValue() {
        return value;
    }

    public AccessToken getToken() {
        return token;
    }

    public int getInterval() {
        return interval;
    }

}
