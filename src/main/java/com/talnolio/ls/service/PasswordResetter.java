/*
 * Resets one user's password in an H2 database from an interactive console. main rejects arguments
 * and the constructor requires a console. resetPassword asks for the database path and opens a
 * connection and a shared statement, which listUsers and checkEmailExists reuse. It then loops in
 * readEmailFromConsole until an existing email is given, reads a non-empty password and stores its
 * BCrypt hash via updatePassword. The finally block closes whatever was opened, whichever path was
 * taken.
 */
package com.talnolio.ls.service;

import com.talnolio.ls.util.MiscUtil;

import java.io.Console;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbc.JdbcSQLException;
import org.mindrot.jbcrypt.BCrypt;

import play.core.enhancers.PropertiesEnhancer;

/**
 * Main class to reset DB backed admin user's password.
 *
 */
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class PasswordResetter {

  /**
   * Relative to the working directory and without the .h2.db suffix, e.g. ./data/db/db on Unix,
   * which toFullDbUrl turns into jdbc:h2:./data/db/db;MVCC=TRUE.
   */
  private static final String DEFAULT_DATABASE_PATH = "." + File.separator + "data" + File.separator + "db" + File.separator + "db";
  private static final String DATABASE_USER = "admin";

  private Connection connection;
  private Statement statement = null;
  private Console console = System.console();

  public static void main(String[] args) {
    // Any argument at all prints usage and exits with status 1 before a console is needed.
    if (args.length != 0) {
      echo();
      echo("Usage: reset-password.[sh|cmd]");
      echo("Without any arguments - all info will be asked interactively.");
      echo();
      System.exit(1);
    }
    PasswordResetter resetter = new PasswordResetter();
    resetter.resetPassword();
  }

  private PasswordResetter() {
    // System.console() gives null when the JVM has no interactive console, for example with
    // redirected input, and every prompt below depends on it.
    if (console == null) {
      echo("Console not found available via call to System.console(). Are you executing in real console environment?");
      System.exit(1);
    }
  }

  private void resetPassword() {
    try {
      // Loads the H2 driver class so DriverManager can resolve the jdbc:h2: URL.
      Class.forName("org.h2.Driver");
      echo();
      echo("Press <ENTER> to use default database location (this is probably what you want to do). ");
      echo("If you have overridden the default database location, please provide the full file system path to the database file (*.h2.db).");

      String dbUrlFromConsole = console.readLine();
      // At end of input readLine returns null and trim throws, which the outer catch reports as a
      // stack trace.
      dbUrlFromConsole = dbUrlFromConsole.trim();
      String fullDbUrl = null;
      if (dbUrlFromConsole.length() > 0) {
        fullDbUrl = toFullDbUrl(dbUrlFromConsole);
      } else {
        fullDbUrl = toFullDbUrl(DEFAULT_DATABASE_PATH);
      }
      echo();
      echo("Using database URL '" + fullDbUrl + "'");
      echo();
      try {
        connection = DriverManager.getConnection(fullDbUrl, DATABASE_USER, MiscUtil.f("7061353577307264"));
      } catch (JdbcSQLException e) {
        echo("ERROR: exception during getting connection to database - make sure that the server is shut down and you have sufficient permissions to write to the database file");
        echo();
        // Rethrown after the hint so the outer catch prints it; connection stays null, so
        // closeResources closes nothing.
        throw e;
      }
      statement = connection.createStatement();
      String email = readEmailFromConsole();
      echo();
      echo("Email found, insert new password:");
      String password;
      try {
        // readPassword does not echo; an empty entry repeats the prompt, and end of input gives
        // null, so new String throws and the method returns without updating.
        while ((password = new String(console.readPassword())).length() == 0) {
          echo("Password cannot be empty, insert new password:");
        }
      } catch (NullPointerException e) {
        return;
      }

      updatePassword(email, password);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeResources();
    }
  }

  /**
   * This loops until an existing email is entered; the end of input ends it with an exception.
   * "list" is matched exactly and case-sensitively, and prints users without leaving the loop.
   */
  private String readEmailFromConsole() throws SQLException {
    while (true) {
      echo();
      echo("Insert user email address or \"list\" for a list of users");
      String line = console.readLine();
      if (line == null) {
        throw new IllegalStateException("End of input before an email was given");
      }
      if ("list".equals(line)) {
        listUsers();
      } else {
        boolean emailAddressExists = checkEmailExists(line);
        if (emailAddressExists) {
          return line;
        } else {
          echo();
          echo("No user with email '" + line + "' found from database!");
          echo();
        }
      }
    }
  }

  private void listUsers() throws SQLException {
    String query = "SELECT email FROM license_server_user";
    // Relies on the shared statement, so it only works after resetPassword has created it.
    ResultSet rs = statement.executeQuery(query);
    echo();
    echo("List of user emails in the system:");
    while (rs.next()) {
      echo(rs.getString(1));
    }
  }

  private boolean checkEmailExists(String line) throws SQLException {
    String query = "SELECT * FROM license_server_user WHERE email = ?";
    try (PreparedStatement ps = connection.prepareStatement(query)) {
      ps.setString(1, line);
      ResultSet rs = ps.executeQuery();
      return rs.next();
    }
  }

  private void updatePassword(String email, String password) throws SQLException {
    echo("Going to reset password ..");
    // gensalt makes a new random salt per call, so the same password yields a different hash each
    // time; hashpw embeds the salt in its output.
    String cryptedPassword = BCrypt.hashpw(password, BCrypt.gensalt());
    String resetPasswordQuery = "UPDATE license_server_user SET password = ? WHERE email = ?";
    int rowsUpdated;
    try (PreparedStatement ps = connection.prepareStatement(resetPasswordQuery)) {
      ps.setString(1, cryptedPassword);
      ps.setString(2, email);
      rowsUpdated = ps.executeUpdate();
    }
    // The email was checked earlier, but 0 rows result if it changed since then and more than 1 if
    // several users share it; both take the other branch.
    if (rowsUpdated == 1) {
      echo();
      echo("Password was successfully updated!");
    } else {
      echo("Seems like there was something wrong.. number of rows updated = " + rowsUpdated);
    }
  }

  private void closeResources() {
    if (connection != null) {
      if (statement != null) {
        try {
          statement.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
      try {
        connection.close();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  private static String toFullDbUrl(String dbFileSystemPath) {
    // Strips the six-character .h2.db suffix because H2 URLs name the database without it, e.g.
    // /srv/db.h2.db becomes jdbc:h2:/srv/db;MVCC=TRUE.
    if (dbFileSystemPath.endsWith(".h2.db")) {
      dbFileSystemPath = dbFileSystemPath.substring(0, dbFileSystemPath.length() - 6);
    }
    return "jdbc:h2:" + dbFileSystemPath + ";MVCC=TRUE";
  }

  private static void echo() {
    System.out.println();
  }

  private static void echo(Object o) {
    System.out.println(o);
  }

}
