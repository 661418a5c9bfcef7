package models;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import play.db.ebean.Model;

/**
 * Base of every entity: the Long id.
 */
@MappedSuperclass
public abstract class KeyedEntity extends Model {

  @Id
  public Long id;

  public Long getId() { return id; }

  public void setId(Long id) { this.id = id; }
}
