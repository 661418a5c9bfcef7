/*
 * Creates temporary directories and zips the plain files of one directory into a temporary
 * archive. Each file is stored under its bare name, without folders.
 */
package com.talnolio.ls.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class FileUtil {

  public static File getTempDir() throws IOException {
    return Files.createTempDirectory("ls-ticket").toFile();
  }

  /**
   * Zips the files directly inside dir into a new temporary zip file; the caller deletes it.
   */
  public static File pack(File dir) throws IOException {
    File zip = File.createTempFile("ls-ticket", ".zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    try {
      // Only plain files at the top level are added; nested folders and their contents are
      // skipped.
      for (File file : dir.listFiles()) {
        if (file.isFile()) {
          out.putNextEntry(new ZipEntry(file.getName()));
          FileUtils.copyFile(file, out);
          out.closeEntry();
        }
      }
    } finally {
      // Closing in finally writes the zip's central directory and releases the file, even when a
      // copy fails.
      out.close();
    }
    return zip;
  }
}
