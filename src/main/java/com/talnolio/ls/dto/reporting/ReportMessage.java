/*
 * Base for report messages: subclasses supply the id, name and method, and fill a property map
 * that is built on the first getProperties call.
 */
package com.talnolio.ls.dto.reporting;

import java.util.HashMap;
import java.util.Map;

public abstract class ReportMessage {

  public static enum METHOD {
    /**
     * Lowercase wire names for the two report calls.
     */
    TRACK("track"), IDENTIFY("identify");

    private String method;

    METHOD(String method) {
      this.method = method;
    }

    public String getMethod() {
      return method;
    }

  }

  private Map<String, Object> values;

  public abstract String getId();

  public abstract String getName();

  public abstract METHOD getMethod();

  protected abstract void fillValues();

  public final Map<String, Object> getProperties() {
    // The map is created before fillValues runs because addValue writes into it; later calls
    // return the same map without filling it again.
    if (values == null) {
      values = new HashMap<String, Object>();
      fillValues();
    }
    return values;
  }

  protected void addValue(String key, Object value) {
    // Null values are dropped, so missing data leaves the key out instead of storing null.
    if (value != null) {
      values.put(key, value);
    }
  }

}
