package com.talnolio.ls.commons;

/**
 * The License Server version (kept equal to the version in pom.xml) and the version of the
 * protocol it speaks with clients.
 */
public class Version {

  private static final String VERSION = "3.0.0";
  private static final String PROTOCOL_VERSION = "1.1";

  public static String getVersion() {
    return VERSION;
  }

  public static String getProtocolVersion() {
    return PROTOCOL_VERSION;
  }
}
