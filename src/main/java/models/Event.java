/*
 * Persists one audit record per event. The constructor stamps the creation time, the type is
 * stored by constant name, and the description is kept as raw text in a large-object column.
 * getDescription hands the description out parsed as JSON, and an event may point at a user.
 */
package models;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import play.libs.Json;

/**
 * A recorded event; description holds the JSON of the object it is about.
 */
@Entity
public class Event extends KeyedEntity {

  /**
   * Stored as the constant's name, so renaming an EventType constant would leave rows already
   * written unreadable.
   */
  @Enumerated(EnumType.STRING)
  public EventType type;

  @Lob
  public String description;

  @ManyToOne
  public LicenseServerUser user;

  @Temporal(TemporalType.TIMESTAMP)
  public Date createdAt;

  public Event() {
  }

  public Event(EventType type, String description, LicenseServerUser user, KeyedEntity entity) {
    this.type = type;
    this.description = description;
    this.user = user;
    this.createdAt = new Date();
  }

  public EventType getType() {
    return type;
  }

  /**
   * Parses the stored text again on every call, so each caller gets its own tree.
   */
  public JsonNode getDescription() {
    return Json.parse(description);
  }

  public LicenseServerUser getUser() {
    return user;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  @Override
  public String toString() {
    // Prints the simple class name plus type, description and creation time, e.g.
    // Event[type=USER_CREATION,description=...,createdAt=...]. It leaves out the user and the id.
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
      .append("type", type)
      .append("description", description)
      .append("createdAt", createdAt)
      .toString();
  }
}
