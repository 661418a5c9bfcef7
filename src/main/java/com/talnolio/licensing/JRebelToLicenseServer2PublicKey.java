package com.talnolio.licensing;

public class JRebelToLicenseServer2PublicKey {

  /**
   * The public key matching the key inside the clients is not part of this source and none ships,
   * so no client signature can be verified.
   */
  public static boolean validateSignature(String signed, byte[] signature) {
    return false;
  }
}
