package com.talnolio.ls.util;

import java.util.List;

public class IpUtil {

  /**
   * With X-Forwarded-For trusted the remote address may be a list "client, proxy1, proxy2"; the
   * first entry is the client.
   */
  public static String clientIpFromXff(String remoteAddress) {
    if (remoteAddress == null) {
      return null;
    }
    int comma = remoteAddress.indexOf(',');
    return (comma >= 0 ? remoteAddress.substring(0, comma) : remoteAddress).trim();
  }

  /**
   * IPv4 only: an IPv6 address, a malformed address or a malformed range gives false. A range
   * without "/n" matches that single address.
   */
  public static boolean isIpInRange(String ip, String cidr) {
    if (ip == null || cidr == null) {
      return false;
    }
    String[] parts = cidr.trim().split("/", -1);
    if (parts.length > 2) {
      return false;
    }
    Long address = toLong(ip.trim());
    Long network = toLong(parts[0]);
    int prefix;
    try {
      prefix = parts.length == 2 ? Integer.parseInt(parts[1]) : 32;
    } catch (NumberFormatException e) {
      return false;
    }
    if (address == null || network == null || prefix < 0 || prefix > 32) {
      return false;
    }
    long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
    return (address & mask) == (network & mask);
  }

  public static boolean isIpInRanges(String ip, List<String> cidrs) {
    for (String cidr : cidrs) {
      if (isIpInRange(ip, cidr)) {
        return true;
      }
    }
    return false;
  }

  private static Long toLong(String ip) {
    String[] octets = ip.split("\\.", -1);
    if (octets.length != 4) {
      return null;
    }
    long result = 0;
    for (String octet : octets) {
      if (!octet.matches("\\d{1,3}")) {
        return null;
      }
      int value = Integer.parseInt(octet);
      if (value > 255) {
        return null;
      }
      result = (result << 8) | value;
    }
    return result;
  }
}
