/*
 * Holds the inputs for a return-on-investment estimate: developer count, hourly wage, redeploy
 * time, redeploys per hour and a currency. Play validation marks every field required and the four
 * numbers as at least zero when a form binds to this class, and the static finder looks rows up by
 * a Long key. The class only stores and exposes these values; no arithmetic on them is shown.
 */
package models;



import javax.persistence.Entity;

import play.core.enhancers.PropertiesEnhancer;
import play.data.validation.Constraints;
import play.db.ebean.Model;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class RoiCalculator extends KeyedEntity {

    @Constraints.Required @Constraints.Min(0)
    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public Integer devCount;

    @Constraints.Required @Constraints.Min(0)
    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public Integer hourlyWage;

    @Constraints.Required @Constraints.Min(0)
    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public Integer redeployTime;

    @Constraints.Required @Constraints.Min(0)
    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public Integer redeploysPerHour;

    @Constraints.Required
    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public String currency;

    /**
     * Shared finder keyed by Long, used for loading, listing and counting saved calculator rows.
     */
    public static Model.Finder<Long, RoiCalculator> find = new Model.Finder<>(Long.class, RoiCalculator.class);

    @PropertiesEnhancer.GeneratedAccessor
    public Integer getDevCount() {
        // Returns the boxed value as stored, so it can be null before validation has run; unboxing
        // it in arithmetic would then throw.
        return devCount;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setDevCount(Integer devCount) {
        this.devCount = devCount;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public Integer getHourlyWage() {
        return hourlyWage;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setHourlyWage(Integer hourlyWage) {
        this.hourlyWage = hourlyWage;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public Integer getRedeployTime() {
        return redeployTime;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setRedeployTime(Integer redeployTime) {
        this.redeployTime = redeployTime;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public Integer getRedeploysPerHour() {
        // Together with getRedeployTime and getDevCount, this value is at least zero only after
        // validation succeeds; callers that skip validation may see negatives.
        return redeploysPerHour;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setRedeploysPerHour(Integer redeploysPerHour) {
        this.redeploysPerHour = redeploysPerHour;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getCurrency() {
        return currency;
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setCurrency(String currency) {
        // No trimming or normalising is done, so the currency is stored exactly as supplied.
        this.currency = currency;
    }

}
