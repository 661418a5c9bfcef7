package com.talnolio.ls.commons;

import java.io.File;
import java.util.Locale;

import play.data.format.Formatters;

/**
 * Binds a file name from a form to a File; only the name is printed back.
 */
public class FileFormatter extends Formatters.SimpleFormatter<File> {

  @Override
  public File parse(String text, Locale locale) {
    return new File(text);
  }

  @Override
  public String print(File file, Locale locale) {
    return file.getName();
  }
}
