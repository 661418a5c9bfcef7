package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.bean.EntityBean;
import com.talnolio.ls.util.CalendarUtil;

import java.beans.PropertyChangeEvent;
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
import play.libs.F;

@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class RedeploysSample extends KeyedEntity implements EntityBean {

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
        // Counts every row, whatever its interval.
        return find.findRowCount();
    }

    public static Calendar findNewestSampleTime() {
        // MAX over an empty table still returns one row whose value is NULL, so date below is null
        // when no samples exist.
        SqlRow row =
                Ebean.createSqlQuery("SELECT MAX(created_at) AS lastSampleTime FROM redeploys_sample").findUnique();
        Date date = row.getTimestamp("lastSampleTime");
        return CalendarUtil.fromDate(date);
    }

    public static double getTimeSavedTotal() {
        // Only daily rows (interval DAY_OF_MONTH) are summed. Samples stored at any other
        // granularity are left out of the total.
        String sql = "SELECT SUM(value) AS result FROM redeploys_sample WHERE interval = " + Calendar.DAY_OF_MONTH;
        SqlQuery query = Ebean.createSqlQuery(sql);
        SqlRow row = query.findUnique();
        // SUM over no matching rows yields NULL rather than zero, so an empty table, or one with
        // no daily rows, reports 0 hours.
        if(row.get("result") == null) {
            return 0D;
        }
        else {
            // Read as long because a sum of many int millisecond values can exceed the int range.
            long value = row.getLong("result");
            // Converts milliseconds to hours in floating point so partial hours are kept:
            // 5,400,000 ms gives 1.5.
            double hours = value / (1000D * 60D * 60D);
            return hours;
        }
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE);
        builder.append("createdAt", this.getCreatedAt());
        builder.append("value", this.getValue());
        builder.append("interval", intervalToString(this.getInterval()));
        // token is optional, and without this check a sample with no token would fail here.
        if(this.getToken() != null) builder.append("token.id", this.getToken().getId());
        return builder.toString();
    }

    /**
     * Maps the Calendar field constant held in interval to a readable name. HOUR is the 12-hour
     * field and differs from HOUR_OF_DAY. HOUR_OF_DAY and any other unlisted constant print as the
     * bare number.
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
        return v;
    }

    // -- Ebean getters and setters

    @PropertiesEnhancer.GeneratedAccessor
    public Date getCreatedAt() {
        return _ebean_get_createdAt();
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setCreatedAt(Date createdAt) {
        _ebean_set_createdAt(createdAt);
    }

    @PropertiesEnhancer.GeneratedAccessor
    public int getValue() {
        return _ebean_get_value();
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setValue(int value) {
        _ebean_set_value(value);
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
    public int getInterval() {
        return _ebean_get_interval();
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setInterval(int interval) {
        _ebean_set_interval(interval);
    }

    private static String _EBEAN_MARKER = RedeploysSample.class.getName();
    public String _ebean_getMarker() {
    return _EBEAN_MARKER;
}

    protected Date _ebean_get_createdAt(){
        // Lets the intercept load the property before the plain field is read.
        _ebean_intercept.preGetter("createdAt");
        return createdAt;
    }

    protected void _ebean_set_createdAt(Date _newValue){
        // The old value is read through the intercepted getter, so it is loaded before the change
        // event is built. The event is completed only after the new value is stored.
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "createdAt", _ebean_get_createdAt(), _newValue);
        createdAt = _newValue;
        _ebean_intercept.postSetter(evt);
    }

    /**
     * Reads the field directly, with no loading and no change tracking. The other getni and setni
     * methods behave the same way.
     */
    protected Date _ebean_getni_createdAt(){
        return createdAt;
    }

    protected void _ebean_setni_createdAt(Date _newValue){
        createdAt = _newValue;
    }

    protected int _ebean_get_value(){
        _ebean_intercept.preGetter("value");
        return value;
    }

    protected void _ebean_set_value(int _newValue){
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "value", _ebean_get_value(), _newValue);
        value = _newValue;
        _ebean_intercept.postSetter(evt);
    }

    protected int _ebean_getni_value(){
        return value;
    }

    protected void _ebean_setni_value(int _newValue){
        value = _newValue;
    }

    protected AccessToken _ebean_get_token(){
        _ebean_intercept.preGetter("token");
        return token;
    }

    protected void _ebean_set_token(AccessToken _newValue){
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "token", _ebean_get_token(), _newValue);
        token = _newValue;
        _ebean_intercept.postSetter(evt);
    }

    protected AccessToken _ebean_getni_token(){
        return token;
    }

    protected void _ebean_setni_token(AccessToken _newValue){
        token = _newValue;
    }

    protected int _ebean_get_interval(){
        _ebean_intercept.preGetter("interval");
        return interval;
    }

    protected void _ebean_set_interval(int _newValue){
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "interval", _ebean_get_interval(), _newValue);
        interval = _newValue;
        _ebean_intercept.postSetter(evt);
    }

    protected int _ebean_getni_interval(){
        return interval;
    }

    protected void _ebean_setni_interval(int _newValue){
        interval = _newValue;
    }

    /**
     * Shallow copy: the token reference is shared with this bean, and id is set without
     * interception.
     */
    public Object _ebean_createCopy(){
        RedeploysSample p = new RedeploysSample();
        p._ebean_setni_id(this._ebean_getni_id());
        p.createdAt = this.createdAt;
        p.value = this.value;
        p.token = this.token;
        p.interval = this.interval;
        return p;
    }

    /**
     * Indexes 0 and 1 are the inherited key properties, and the rest follow the order in
     * _ebean_getFieldNames. All four index switches and that array must stay aligned when a
     * property is added or moved.
     */
    public Object _ebean_getField(int n, Object _bean){
        RedeploysSample b = (RedeploysSample) _bean;
        switch (n) {
            case 0: return b._ebean_getni__idGetSet();
            case 1: return b._ebean_getni_id();
            case 2: return b.createdAt;
            case 3: return b.value;
            case 4: return b.token;
            case 5: return b.interval;
            default: throw new RuntimeException("Invalid index " + n);
        }
    }

    public Object _ebean_getFieldIntercept(int n, Object _bean){
        RedeploysSample b = (RedeploysSample) _bean;
        switch (n) {
            case 0: return b._ebean_get__idGetSet();
            case 1: return b._ebean_get_id();
            case 2: return b._ebean_get_createdAt();
            case 3: return b._ebean_get_value();
            case 4: return b._ebean_get_token();
            case 5: return b._ebean_get_interval();
            default: throw new RuntimeException("Invalid index " + n);
        }
    }

    public void _ebean_setField(int n, Object _bean, Object _value){
        RedeploysSample b = (RedeploysSample) _bean;
        switch(n) {
            case 0: b._ebean_setni__idGetSet((F.Tuple) _value);
                return;
            case 1: b._ebean_setni_id((Long) _value);
                return;
            case 2: b.createdAt = (Date) _value;
                return;
            // Casting to Integer and unboxing into the primitive field throws NullPointerException
            // if the value is null. The same applies to interval.
            case 3: b.value = (Integer) _value;
                return;
            case 4: b.token = (AccessToken) _value;
                return;
            case 5: b.interval = (Integer) _value;
                return;
            default: throw new RuntimeException("Invalid index " + n);
        }
    }

    public void _ebean_setFieldIntercept(int n, Object _bean, Object _value){
        RedeploysSample b = (RedeploysSample) _bean;
        switch(n) {
            case 0: b._ebean_set__idGetSet((F.Tuple) _value);
                return;
            case 1: b._ebean_set_id((Long) _value);
                return;
            case 2: b._ebean_set_createdAt((Date) _value);
                return;
            case 3: b._ebean_set_value((Integer) _value);
                return;
            case 4: b._ebean_set_token((AccessToken) _value);
                return;
            case 5: b._ebean_set_interval((Integer) _value);
                return;
            default: throw new RuntimeException("Invalid index " + n);
        }
    }

    public String[] _ebean_getFieldNames(){
        return new String[] { "_idGetSet", "id", "createdAt", "value", "token", "interval", };
    }

    /**
     * There are no embedded properties, so there is nothing to mark as loaded and nothing embedded
     * is ever dirty.
     */
    public void _ebean_setEmbeddedLoaded(){

    }

    public boolean _ebean_isEmbeddedNewOrDirty(){
        return false;
    }

    public Object _ebean_newInstance(){
        return new RedeploysSample();
    }

}
