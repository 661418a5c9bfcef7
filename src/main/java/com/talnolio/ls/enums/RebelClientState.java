package com.talnolio.ls.enums;

/**
 * State of a client machine in the managed-seat confirmation flow; the code is what
 * rebel_client.state stores.
 */
public enum RebelClientState {
  NEW(0), PENDING(1), ACTIVATED(2), CONFIRMED(3), TIMED_OUT(4);

  private final Integer code;

  RebelClientState(Integer code) {
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }

  /**
   * Null for a null or unknown code.
   */
  public static RebelClientState fromCode(Integer code) {
    for (RebelClientState state : values()) {
      if (state.code.equals(code)) {
        return state;
      }
    }
    return null;
  }
}
