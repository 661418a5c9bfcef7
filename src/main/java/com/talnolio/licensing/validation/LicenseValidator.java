package com.talnolio.licensing.validation;

import com.talnolio.licensing.UserLicense;

import java.security.SignatureException;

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
   * Null when the licence may be used; otherwise the reason shown to the user. An expired licence
   * is not refused: it is kept and marked (License.isExpired, the LICENSE_EXPIRE event).
   */
  public String getInvalidityErrorMessage() {
    return null;
  }

  public static boolean isEvaluation(UserLicense license) {
    return LicenseKeys.VALUE_EVALUATION.equals(license.getData().get(LicenseKeys.KEY_TYPE));
  }

  public static boolean isManaged(UserLicense license) {
    return LicenseKeys.VALUE_MANAGED.equals(license.getData().get(LicenseKeys.KEY_TYPE));
  }
}
