package com.talnolio.ls.util;

import play.data.Form;

public class ValidatorUtil {

  /**
   * Adds an error to the form; the key "" makes it a global error.
   */
  public static void error(Form<?> form, String field, String message) {
    form.reject(field, message);
  }

  public static boolean isFieldEmpty(Form<?> form, String field) {
    String value = form.field(field).value();
    return value == null || value.isEmpty();
  }

  public static boolean isFieldNotEmpty(Form<?> form, String field) {
    return !isFieldEmpty(form, field);
  }
}
