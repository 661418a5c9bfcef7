/*
 * getSqlToExport returns the SQL built by createSql and keeps it in a static volatile cache until
 * clearCache is called, as the license-changing jobs do. createSql dumps each table in TABLES with
 * the SCRIPT command, keeps only the INSERT lines rewritten as MERGE, and puts a DELETE of all
 * licenses first. A failed build returns null and leaves the cache empty, so the next call tries
 * again.
 */
package com.talnolio.ls.service;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.db.DB;

/**
 * The data a failover needs to serve the primary's group URLs: licences, groups, tokens and their URLs, as SQL that
 * H2 runs in one execute (licences replaced, the other rows merged by id).
 */
public class FailoverDBExport {

  private static final Logger log = LoggerFactory.getLogger(FailoverDBExport.class);

  /**
   * Only these tables are exported; rows removed from the last three on this side are not removed
   * by the generated SQL, since it only merges them.
   */
  private static final String[] TABLES = { "license", "access_group", "access_token", "access_token_url" };

  private static volatile String cache;

  public static String getSqlToExport() {
    String sql = cache;
    if (sql == null) {
      sql = createSql();
      cache = sql;
    }
    return sql;
  }

  public static void clearCache() {
    cache = null;
  }

  private static String createSql() {
    Connection connection = null;
    try {
      connection = DB.getConnection();
      Statement statement = connection.createStatement();
      StringBuilder sb = new StringBuilder("DELETE FROM license;\n");
      for (String table : TABLES) {
        // SCRIPT returns one statement per line; CREATE and other non-INSERT lines are dropped, so
        // the receiving tables keep their own schema.
        ResultSet rs = statement.executeQuery("SCRIPT SIMPLE NOSETTINGS BLOCKSIZE 100000000 TABLE " + table);
        while (rs.next()) {
          String line = rs.getString(1);
          if (line.startsWith("INSERT INTO ")) {
            // Example: "INSERT INTO PUBLIC.LICENSE(...) VALUES(...)" becomes "MERGE INTO
            // PUBLIC.LICENSE(...) VALUES(...)", which updates a row with the same key instead of
            // failing on it.
            sb.append("MERGE").append(line.substring("INSERT".length())).append('\n');
          }
        }
        rs.close();
      }
      return sb.toString();
    } catch (Exception e) {
      log.error("Unable to export the database for the failover server", e);
      return null;
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Exception ignore) {
      }
    }
  }
}
