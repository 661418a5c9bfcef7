/*
 * Holds licence data as a string-keyed map and converts it to and from Java object serialisation
 * bytes: loadInstance reads a byte array or a file, and toBytes writes the whole object back.
 */
package com.talnolio.licensing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Licence data (see validation.LicenseKeys) in Java serialised form.
 */
public class UserLicense implements Serializable {

  static final long serialVersionUID = 1L;

  private Map<String, Object> data = new HashMap<String, Object>();

  public Map<String, Object> getData() {
    return data;
  }

  /**
   * Throws IllegalArgumentException when the bytes are not licence data.
   */
  public static UserLicense loadInstance(byte[] bytes) {
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
      try {
        // A stream that holds some other serialised type fails this cast and is reported as
        // malformed, just like a read error or an unknown class.
        return (UserLicense) in.readObject();
      } finally {
        in.close();
      }
    } catch (IOException | ClassNotFoundException | ClassCastException e) {
      throw new IllegalArgumentException("Malformed licence data.", e);
    }
  }

  public static UserLicense loadInstance(File file) throws IOException {
    return loadInstance(Files.readAllBytes(file.toPath()));
  }

  public byte[] toBytes() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(this);
      // Closing the object stream before toByteArray flushes its buffered bytes into the array;
      // without it the returned bytes could be incomplete.
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
