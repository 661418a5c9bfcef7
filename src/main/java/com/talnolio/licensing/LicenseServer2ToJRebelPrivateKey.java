package com.talnolio.licensing;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import play.Play;

/**
 * Signs lease answers with the server's RSA private key (SHA256withRSA). No key ships: it is read
 * from the PKCS#8 DER file named by the setting rebel.ls.signingKeyFile (Play config or -D).
 */
public class LicenseServer2ToJRebelPrivateKey {

  public static final String KEY_FILE_SETTING = "rebel.ls.signingKeyFile";

  public static byte[] generateSignature(byte[] data) {
    String file = Play.application().configuration().getString(KEY_FILE_SETTING);
    if (file == null || file.isEmpty()) {
      throw new IllegalStateException("No lease signing key: set " + KEY_FILE_SETTING + " to a PKCS#8 DER RSA private key file.");
    }
    try {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(file)))));
      signature.update(data);
      return signature.sign();
    } catch (Exception e) {
      throw new IllegalStateException("Unable to sign with the lease signing key in " + file + ": " + e.getMessage(), e);
    }
  }
}
