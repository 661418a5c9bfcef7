/*
 * Validates fields annotated with IPAddressRange, both through Play's validator and through bean
 * validation. On failure it returns the generic error.invalid message key.
 */
package com.talnolio.ls.validation;

import javax.validation.ConstraintValidator;

import play.data.validation.Constraints;
import play.libs.F;

/**
 * Accepts an empty value or an IPv4 range "0-255.0-255.0-255.0-255/1-32".
 */
public class IPAddressRangeValidator extends Constraints.Validator<String> implements ConstraintValidator<IPAddressRange, String> {

  /**
   * One octet from 0 to 255 without leading zeros: 255, 249, 199, 42 and 7 match, while 256 and 07
   * do not.
   */
  private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
  private static final String RANGE = OCTET + "(\\." + OCTET + "){3}/([1-9]|[12]\\d|3[0-2])";

  @Override
  public void initialize(IPAddressRange constraint) {
  }

  @Override
  public boolean isValid(String value) {
    return value == null || value.trim().isEmpty() || value.trim().matches(RANGE);
  }

  @Override
  public F.Tuple<String, Object[]> getErrorMessageKey() {
    return F.Tuple("error.invalid", new Object[] {});
  }
}
