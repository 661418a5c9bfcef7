package com.talnolio.licensing.validation;

import com.talnolio.licensing.UserLicense;

import java.security.SignatureException;
import java.util.Date;

public class LicenseValidator {

  private final UserLicense license;

  private LicenseValidator(UserLicense license) {
    this.license = license;
  }

  public static LicenseValidator create(UserLicense license) {
    return new LicenseValidator(license);
  }

  /**
   * The maker's licence-signing public key is not part of this source and none ships, so no
   * licence signature can be verified: every licence and activation code is refused.
   */
  public void validateSignature() throws SignatureException {
    throw new SignatureException("No licence-signing public key is available; the licence signature cannot be verified.");
  }

  public boolean isAllowed() {
    return getInvalidityErrorMessage() == null;
  }

  /**
   * Null when the licence may be used; otherwise the reason shown to the user.
   */
  public String getInvalidityErrorMessage() {
    Date until = (Date) license.getData().get(LicenseKeys.KEY_VALID_UNTIL);
    if (until == null) {
      until = (Date) license.getData().get(LicenseKeys.KEY_LIMITED_UNTIL);
    }
    if (until != null && until.before(new Date())) {
      return "License has expired.";
    }
    return null;
  }

  public static boolean isEvaluation(UserLicense license) {
    return LicenseKeys.VALUE_EVALUATION.equals(license.getData().get(LicenseKeys.KEY_TYPE));
  }

  public static boolean isManaged(UserLicense license) {
    return LicenseKeys.VALUE_MANAGED.equals(license.getData().get(LicenseKeys.KEY_TYPE));
  }
}
