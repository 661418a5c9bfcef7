package com.talnolio.ls.commons;

import com.talnolio.ls.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import models.EventType;
import models.LicenseServerUser;

import org.apache.commons.io.IOUtils;

import play.libs.Crypto;
import repositories.EventRepository;

/**
 * Activation data, written only by the activation flow after a valid activation code, kept in
 * the file activation.properties in the data directory. The file holds the four values and their
 * signature (Crypto.sign over the values joined by ";"); data without a matching signature does
 * not count as activation.
 */
public class ActivationStore {

  private static final String FILE_NAME = "activation.properties";

  private static volatile ActivationData cached;
  private static volatile boolean adminExists;
  private static volatile boolean disabledForTest;

  private static File getFile() {
    return new File(Configuration.getDataDir(), FILE_NAME);
  }

  public static synchronized void store(String firstName, String lastName, String email, String company) throws IOException {
    Properties properties = new Properties();
    properties.setProperty("firstName", firstName);
    properties.setProperty("lastName", lastName);
    properties.setProperty("email", email);
    properties.setProperty("company", company);
    properties.setProperty("signature", sign(firstName, lastName, email, company));
    File file = getFile();
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      properties.store(out, null);
    } finally {
      out.close();
    }
    cached = new ActivationData(firstName, lastName, email, company);
    EventRepository.add(EventType.PRODUCT_ACTIVATION, null, cached);
  }

  private static String sign(String firstName, String lastName, String email, String company) {
    return Crypto.sign(firstName + ";" + lastName + ";" + email + ";" + company);
  }

  /**
   * Throws IllegalStateException when the server is not activated or the stored data is incomplete or unsigned.
   */
  public static ActivationData loadAndValidate() {
    ActivationData data = cached;
    if (data != null) {
      return data;
    }
    File file = getFile();
    if (!file.isFile()) {
      throw new IllegalStateException("License Server is not activated");
    }
    Properties properties = new Properties();
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      properties.load(in);
    } catch (IOException e) {
      throw new IllegalStateException("Unable to read activation information", e);
    } finally {
      IOUtils.closeQuietly(in);
    }
    data = new ActivationData(properties.getProperty("firstName"), properties.getProperty("lastName"),
        properties.getProperty("email"), properties.getProperty("company"));
    if (data.getFirstName() == null || data.getLastName() == null || data.getEmail() == null || data.getCompany() == null
        || !sign(data.getFirstName(), data.getLastName(), data.getEmail(), data.getCompany()).equals(properties.getProperty("signature"))) {
      throw new IllegalStateException("Activation information is incomplete");
    }
    cached = data;
    return data;
  }

  public static boolean isActivated() {
    try {
      loadAndValidate();
      return true;
    } catch (IllegalStateException e) {
      return false;
    }
  }

  /**
   * Activated and an administrator account exists.
   */
  public static boolean isValid() {
    if (!isActivated()) {
      return false;
    }
    if (!adminExists) {
      adminExists = LicenseServerUser.find.findRowCount() > 0;
    }
    return adminExists;
  }

  public static boolean isDisabledForTest() {
    return disabledForTest;
  }

  /**
   * For tests only: lets requests pass the activation gate in Global.
   */
  public static void setDisabledForTest(boolean disabled) {
    disabledForTest = disabled;
  }

  /**
   * Forgets the cached state and the test switch; the stored data stays.
   */
  public static void reset() {
    cached = null;
    adminExists = false;
    disabledForTest = false;
  }
}
