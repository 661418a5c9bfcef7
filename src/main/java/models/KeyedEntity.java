package models;

import com.avaje.ebean.bean.EntityBean;

import java.beans.PropertyChangeEvent;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import play.db.ebean.Model;
import play.libs.F;

/**
 * Base of every entity: the Long id. Written already enhanced, like its hand-enhanced subclasses
 * (field index 0 is Model's _idGetSet, 1 is id).
 */
@MappedSuperclass
public abstract class KeyedEntity extends Model implements EntityBean {

  @Id
  public Long id;

  public Long getId() { return _ebean_get_id(); }

  public void setId(Long id) { _ebean_set_id(id); }

  private static String _EBEAN_MARKER = "models.KeyedEntity";
  public String _ebean_getMarker() { return _EBEAN_MARKER; }
  // Reading the id never triggers a lazy load.
  protected Long _ebean_get_id() { return id; }
  protected void _ebean_set_id(Long newValue) { PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "id", _ebean_get_id(), newValue); this.id = newValue; _ebean_intercept.postSetter(evt); }
  protected Long _ebean_getni_id() { return id; }
  protected void _ebean_setni_id(Long _newValue) { this.id = _newValue; }
  public Object _ebean_getField(int i, Object o) { KeyedEntity b = (KeyedEntity) o; switch (i) { case 0: return b._ebean_getni__idGetSet(); case 1: return b.id; default: throw new RuntimeException("Invalid index " + i); } }
  public Object _ebean_getFieldIntercept(int i, Object o) { KeyedEntity b = (KeyedEntity) o; switch (i) { case 0: return b._ebean_get__idGetSet(); case 1: return b._ebean_get_id(); default: throw new RuntimeException("Invalid index " + i); } }
  public void _ebean_setField(int i, Object o, Object v) { KeyedEntity b = (KeyedEntity) o; switch (i) { case 0: b._ebean_setni__idGetSet((F.Tuple) v); return; case 1: b.id = (Long) v; return; default: throw new RuntimeException("Invalid index " + i); } }
  public void _ebean_setFieldIntercept(int i, Object o, Object v) { KeyedEntity b = (KeyedEntity) o; switch (i) { case 0: b._ebean_set__idGetSet((F.Tuple) v); return; case 1: b._ebean_set_id((Long) v); return; default: throw new RuntimeException("Invalid index " + i); } }
  public String[] _ebean_getFieldNames() { return new String[] { "_idGetSet", "id" }; }
}
