/*
 * Converts between byte arrays and Base64 text, passing null through, and fills new byte arrays
 * from one shared SecureRandom.
 */
package com.talnolio.ls.util;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

public class ByteUtil {

  private static final SecureRandom random = new SecureRandom();

  public static String bytesToBase64(byte[] bytes) {
    return bytes == null ? null : Base64.encodeBase64String(bytes);
  }

  /**
   * A null text gives null.
   */
  public static byte[] base64ToBytes(String base64) {
    return base64 == null ? null : Base64.decodeBase64(base64);
  }

  /**
   * n must not be negative, because new byte[n] throws otherwise; n of 0 gives an empty array.
   */
  public static byte[] getRandomByteArray(int n) {
    byte[] bytes = new byte[n];
    random.nextBytes(bytes);
    return bytes;
  }
}
