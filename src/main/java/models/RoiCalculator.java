package models;

import com.avaje.ebean.bean.EntityBean;

import java.beans.PropertyChangeEvent;

import javax.persistence.Entity;

import play.core.enhancers.PropertiesEnhancer;
import play.data.validation.Constraints;
import play.db.ebean.Model;
import play.libs.F;

/**
 * Input values for a return-on-investment estimate. The Required and Min constraints take effect
 * when the entity is validated as form data. The setters below store any value, including null and
 * negatives.
 */
@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class RoiCalculator extends KeyedEntity implements EntityBean {

    /**
     * Boxed Integer so that a missing value stays null and Required can report it. Min(0) rejects
     * negatives but allows zero. The same rules apply to the next three fields.
     */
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

    /**
     * Presence is the only check. The code does not restrict which currency strings are accepted.
     */
    @Constraints.Required
    @PropertiesEnhancer.GeneratedGetAccessor @PropertiesEnhancer.GeneratedSetAccessor
    public String currency;

    /**
     * Finder keyed by the Long id, used for queries on this entity.
     */
    public static Model.Finder<Long, RoiCalculator> find = new Model.Finder<>(Long.class, RoiCalculator.class);

    @PropertiesEnhancer.GeneratedAccessor
    public Integer getDevCount() {
        return _ebean_get_devCount();
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setDevCount(Integer devCount) {
        _ebean_set_devCount(devCount);
    }

    @PropertiesEnhancer.GeneratedAccessor
    public Integer getHourlyWage() {
        return _ebean_get_hourlyWage();
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setHourlyWage(Integer hourlyWage) {
        _ebean_set_hourlyWage(hourlyWage);
    }

    @PropertiesEnhancer.GeneratedAccessor
    public Integer getRedeployTime() {
        return _ebean_get_redeployTime();
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setRedeployTime(Integer redeployTime) {
        _ebean_set_redeployTime(redeployTime);
    }

    @PropertiesEnhancer.GeneratedAccessor
    public Integer getRedeploysPerHour() {
        return _ebean_get_redeploysPerHour();
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setRedeploysPerHour(Integer redeploysPerHour) {
        _ebean_set_redeploysPerHour(redeploysPerHour);
    }

    @PropertiesEnhancer.GeneratedAccessor
    public String getCurrency() {
        return _ebean_get_currency();
    }

    @PropertiesEnhancer.GeneratedAccessor
    public void setCurrency(String currency) {
        _ebean_set_currency(currency);
    }

    private static String _EBEAN_MARKER = RoiCalculator.class.getName();
    public String _ebean_getMarker() {
    return _EBEAN_MARKER;
}

    /**
     * Lets the intercept load the property before the field is read.
     */
    protected Integer _ebean_get_devCount(){
        _ebean_intercept.preGetter("devCount");
        return devCount;
    }

    /**
     * The old value is read through the intercepted getter before the change event is created. The
     * event is completed after the assignment.
     */
    protected void _ebean_set_devCount(Integer _newValue){
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "devCount", _ebean_get_devCount(), _newValue);
        devCount = _newValue;
        _ebean_intercept.postSetter(evt);
    }

    /**
     * Direct field access without loading or change tracking. The other getni and setni methods
     * follow the same pattern.
     */
    protected Integer _ebean_getni_devCount(){
        return devCount;
    }

    protected void _ebean_setni_devCount(Integer _newValue){
        devCount = _newValue;
    }

    protected Integer _ebean_get_hourlyWage(){
        _ebean_intercept.preGetter("hourlyWage");
        return hourlyWage;
    }

    protected void _ebean_set_hourlyWage(Integer _newValue){
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "hourlyWage", _ebean_get_hourlyWage(), _newValue);
        hourlyWage = _newValue;
        _ebean_intercept.postSetter(evt);
    }

    protected Integer _ebean_getni_hourlyWage(){
        return hourlyWage;
    }

    protected void _ebean_setni_hourlyWage(Integer _newValue){
        hourlyWage = _newValue;
    }

    protected Integer _ebean_get_redeployTime(){
        _ebean_intercept.preGetter("redeployTime");
        return redeployTime;
    }

    protected void _ebean_set_redeployTime(Integer _newValue){
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "redeployTime", _ebean_get_redeployTime(), _newValue);
        redeployTime = _newValue;
        _ebean_intercept.postSetter(evt);
    }

    protected Integer _ebean_getni_redeployTime(){
        return redeployTime;
    }

    protected void _ebean_setni_redeployTime(Integer _newValue){
        redeployTime = _newValue;
    }

    protected Integer _ebean_get_redeploysPerHour(){
        _ebean_intercept.preGetter("redeploysPerHour");
        return redeploysPerHour;
    }

    protected void _ebean_set_redeploysPerHour(Integer _newValue){
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "redeploysPerHour", _ebean_get_redeploysPerHour(), _newValue);
        redeploysPerHour = _newValue;
        _ebean_intercept.postSetter(evt);
    }

    protected Integer _ebean_getni_redeploysPerHour(){
        return redeploysPerHour;
    }

    protected void _ebean_setni_redeploysPerHour(Integer _newValue){
        redeploysPerHour = _newValue;
    }

    protected String _ebean_get_currency(){
        _ebean_intercept.preGetter("currency");
        return currency;
    }

    protected void _ebean_set_currency(String _newValue){
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "currency", _ebean_get_currency(), _newValue);
        currency = _newValue;
        _ebean_intercept.postSetter(evt);
    }

    protected String _ebean_getni_currency(){
        return currency;
    }

    protected void _ebean_setni_currency(String _newValue){
        currency = _newValue;
    }

    /**
     * Copies id and every field value. Integer and String values are immutable, so the copy shares
     * nothing that can change under it.
     */
    public Object _ebean_createCopy(){
        RoiCalculator p = new RoiCalculator();
        p._ebean_setni_id(this._ebean_getni_id());
        p.devCount = this.devCount;
        p.hourlyWage = this.hourlyWage;
        p.redeployTime = this.redeployTime;
        p.redeploysPerHour = this.redeploysPerHour;
        p.currency = this.currency;
        return p;
    }

    /**
     * The index order matches _ebean_getFieldNames. Indexes 0 and 1 are the inherited key
     * properties, and 2 to 6 follow the declared fields. Keep every switch and the array aligned
     * when fields change.
     */
    public Object _ebean_getField(int n, Object _bean){
        RoiCalculator b = (RoiCalculator) _bean;
        switch (n) {
            case 0: return b._ebean_getni__idGetSet();
            case 1: return b._ebean_getni_id();
            case 2: return b.devCount;
            case 3: return b.hourlyWage;
            case 4: return b.redeployTime;
            case 5: return b.redeploysPerHour;
            case 6: return b.currency;
            default: throw new RuntimeException("Invalid index " + n);
        }
    }

    public Object _ebean_getFieldIntercept(int n, Object _bean){
        RoiCalculator b = (RoiCalculator) _bean;
        switch (n) {
            case 0: return b._ebean_get__idGetSet();
            case 1: return b._ebean_get_id();
            case 2: return b._ebean_get_devCount();
            case 3: return b._ebean_get_hourlyWage();
            case 4: return b._ebean_get_redeployTime();
            case 5: return b._ebean_get_redeploysPerHour();
            case 6: return b._ebean_get_currency();
            default: throw new RuntimeException("Invalid index " + n);
        }
    }

    public void _ebean_setField(int n, Object _bean, Object _value){
        RoiCalculator b = (RoiCalculator) _bean;
        switch(n) {
            case 0: b._ebean_setni__idGetSet((F.Tuple) _value);
                return;
            case 1: b._ebean_setni_id((Long) _value);
                return;
            // Every persisted field here is boxed, so a null value is stored as it is rather than
            // failing on unboxing.
            case 2: b.devCount = (Integer) _value;
                return;
            case 3: b.hourlyWage = (Integer) _value;
                return;
            case 4: b.redeployTime = (Integer) _value;
                return;
            case 5: b.redeploysPerHour = (Integer) _value;
                return;
            case 6: b.currency = (String) _value;
                return;
            default: throw new RuntimeException("Invalid index " + n);
        }
    }

    public void _ebean_setFieldIntercept(int n, Object _bean, Object _value){
        RoiCalculator b = (RoiCalculator) _bean;
        switch(n) {
            case 0: b._ebean_set__idGetSet((F.Tuple) _value);
                return;
            case 1: b._ebean_set_id((Long) _value);
                return;
            case 2: b._ebean_set_devCount((Integer) _value);
                return;
            case 3: b._ebean_set_hourlyWage((Integer) _value);
                return;
            case 4: b._ebean_set_redeployTime((Integer) _value);
                return;
            case 5: b._ebean_set_redeploysPerHour((Integer) _value);
                return;
            case 6: b._ebean_set_currency((String) _value);
                return;
            // An index outside 0 to 6 fails immediately instead of being ignored.
            default: throw new RuntimeException("Invalid index " + n);
        }
    }

    public String[] _ebean_getFieldNames(){
        return new String[] { "_idGetSet", "id", "devCount", "hourlyWage", "redeployTime", "redeploysPerHour", "currency", };
    }

    /**
     * There are no embedded properties, so there is nothing to mark as loaded and nothing embedded
     * can be dirty.
     */
    public void _ebean_setEmbeddedLoaded(){

    }

    public boolean _ebean_isEmbeddedNewOrDirty(){
        return false;
    }

    public Object _ebean_newInstance(){
        return new RoiCalculator();
    }

}
