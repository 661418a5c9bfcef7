package com.talnolio.licensing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public enum LicenseType {
  LS_FLOATING(0, "floating"),
  LS_MANAGED(1, "managed");

  private final Integer code;
  private final String name;

  LicenseType(Integer code, String name) {
    this.code = code;
    this.name = name;
  }

  public Integer getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns null for an unknown code.
   */
  public static LicenseType fromCode(Integer code) {
    for (LicenseType type : values()) {
      if (type.code.equals(code)) {
        return type;
      }
    }
    return null;
  }

  /**
   * Maps a licence's Type value: "managed" and "evaluation" are managed, anything else
   * (null, "floating", "enterprise") is floating, as License.getTotalSeatsCount counts them.
   */
  public static LicenseType fromName(String name) {
    return "managed".equals(name) || "evaluation".equals(name) ? LS_MANAGED : LS_FLOATING;
  }

  public static Collection<Integer> getCodes() {
    List<Integer> codes = new ArrayList<Integer>();
    for (LicenseType type : values()) {
      codes.add(type.code);
    }
    return codes;
  }
}
